// Stand-in for the TalkingData game analytics SDK. init sends nothing; the device id is the
// ANDROID_ID, or a random id made once per process when that is unavailable.
package com.tendcloud.tenddata;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public final class TalkingDataGA {
    private static String deviceId = null;

    private TalkingDataGA() {
    }

    public static void init(Context context, String appId, String channel) {
        // Nothing is reported anywhere.
    }

    public static synchronized String getDeviceId(Context context) {
        if (deviceId == null) {
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (RuntimeException e) {
                // Fall back to a random id below.
            }
            deviceId = (androidId == null || androidId.isEmpty()) ? UUID.randomUUID().toString() : androidId;
        }
        return deviceId;
    }
}
