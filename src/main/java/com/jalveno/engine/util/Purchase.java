package com.jalveno.engine.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, as the store reports it: the purchase-data JSON string (productId,
 * purchaseToken, orderId, ...) and the store's signature over it. BillingHelper builds one only
 * after the signature has been verified.
 */
public class Purchase {
	private final String sku;
	private final String token;
	private final String originalJson;
	private final String signature;

	/**
	 * @throws JSONException if the data is not JSON or lacks productId or purchaseToken.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		this.sku = o.getString("productId");
		this.token = o.getString("purchaseToken");
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	/** The token the store wants back to consume this purchase. */
	public String getToken() {
		return token;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
