/*
 * Stands in for the Play Store's in-app billing service, which can't be had here.
 *
 * It answers as a store where nothing gets paid: the buy screen it hands out is never paid, so
 * nothing becomes owned through it. Only a test's own call to addOwnedPurchase makes an item
 * owned, with purchase data and a signature the test brings (the store signs nothing).
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.ActivityThread;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

public final class StandInStore implements IInAppBillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** The action of the store's buy screen, which the BUY_INTENT opens. */
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

	private static final StandInStore INSTANCE = new StandInStore();

	/** The sku of each getBuyIntent call, in order. */
	public final List<String> buyRequests = new CopyOnWriteArrayList<>();

	/** How many times getPurchases was called. */
	public volatile int purchaseQueries = 0;

	private final List<Owned> owned = new ArrayList<>();

	private static final class Owned {
		final String sku, data, signature, token;

		Owned(String sku, String data, String signature, String token) {
			this.sku = sku;
			this.data = data;
			this.signature = signature;
			this.token = token;
		}
	}

	private StandInStore() {
	}

	public static StandInStore getInstance() {
		return INSTANCE;
	}

	/**
	 * Makes an item owned, as the test says (for a test's own use only). Its purchase token, for
	 * consumePurchase, is the data's "purchaseToken" field.
	 */
	public synchronized void addOwnedPurchase(String sku, String purchaseDataJson, String signature) {
		String token;
		try {
			token = new JSONObject(purchaseDataJson).optString("purchaseToken", null);
		} catch (JSONException | NullPointerException e) {
			token = null;
		}
		owned.add(new Owned(sku, purchaseDataJson, signature, token));
	}

	/** Forgets owned items, buy requests and the query count. */
	public synchronized void reset() {
		owned.clear();
		buyRequests.clear();
		purchaseQueries = 0;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always RESULT_OK whatever the arguments; the Play service answers a non-zero code for an
		// API version or type it does not support.
		return RESULT_OK;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		purchaseQueries++;
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		// Every owned item is listed, whatever the type or continuation token, and no continuation
		// token is returned; the Play service lists only the asked type and may page it.
		for (Owned o : owned) {
			skus.add(o.sku);
			data.add(o.data);
			signatures.add(o.signature);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	/** Hands out the buy screen; it is never paid, so the item does not become owned. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Owned items are not checked here, where the Play service answers ITEM_ALREADY_OWNED (7)
		// for one.
		buyRequests.add(sku);
		Bundle b = new Bundle();
		Application app = ActivityThread.currentApplication();
		if (app == null) {
			b.putInt("RESPONSE_CODE", RESULT_ERROR);
			return b;
		}
		Intent buyScreen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending");
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<Owned> it = owned.iterator(); it.hasNext();) {
			String token = it.next().token;
			if (token != null && token.equals(purchaseToken)) {
				it.remove();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}
}
