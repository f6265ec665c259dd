/*
 * Wraps Log.d for debug logging and returns fixed tag and key strings for callers.
 */
package com.jalveno.engine;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtil {
	
	public static void log(String tag , String message) {
		Log.d(tag , message);
	}
	
	public static String getHttpConnectionTag() {
		return "HttpConnection";
	}
	
	public static String getOrderIKey() {
		return "OrderI";
	}
	
	public static String getOrderRKey() {
		return "OrderR";
	}
	
	public static String getChanceShowUnityBannerKey() {
		return "ChanceShowUnityBanner";
	}

}
