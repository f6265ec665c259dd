/*
 * Holds one billing outcome for the listeners: success means exactly response 0, and every other
 * code, whether the store's or the helper's negative ones, is a failure.
 */
package com.jalveno.engine.util;

/**
 * The outcome of a billing step: the store's response code (0 = OK, see BillingHelper for the
 * codes) and a readable message.
 */
public class BillingResult {
	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		// A null or empty message becomes "Billing response N", for example "Billing response 3",
		// so toString always has text.
		this.message = (message == null || message.isEmpty()) ? "Billing response " + response : message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == BillingHelper.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response: " + response + ")";
	}
}
