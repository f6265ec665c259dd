/*
 * Parses the store's purchase-data JSON once, keeping the sku for inventory lookups, the token for
 * consuming, and the raw text for toString.
 */
package com.jalveno.engine.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, from the store's purchase-data JSON string (productId, purchaseToken,
 * orderId, ...). BillingHelper builds one only after the store's signature over that data has
 * been verified.
 */
public class Purchase {
	private final String sku;
	private final String token;
	private final String originalJson;

	/**
	 * @throws JSONException if the data is not JSON or lacks productId or purchaseToken.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.sku = o.getString("productId");
		this.token = o.getString("purchaseToken");
		// The raw string is kept as received, not re-serialised from the parsed object.
		this.originalJson = jsonPurchaseInfo;
	}

	public String getSku() {
		return sku;
	}

	/** The token the store wants back to consume this purchase. */
	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
