/*
 * Maps skus to verified purchases; BillingHelper fills one during an inventory query, and app code
 * reads it through the public lookups.
 */
package com.jalveno.engine.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items the user owns, by sku. Only purchases whose signature checked out are put here.
 */
public class Inventory {
	/**
	 * Keeps insertion order; a second purchase of the same sku replaces the first.
	 */
	private final Map<String, Purchase> purchases = new LinkedHashMap<>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	/** The purchase of this sku, or null if it is not owned. */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** Used by BillingHelper, for verified purchases only. */
	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
