/*
 * A checked exception that carries a BillingResult; every constructor ends in the (BillingResult,
 * Exception) one, which uses the result's message as the exception message.
 */
package com.jalveno.engine.util;

public class EngineException extends Exception {
	BillingResult error;

	public EngineException(BillingResult result) {
		this(result, (Exception)null);
	}
	
	public EngineException(int response, String message) {
		this(new BillingResult(response, message));
	}

	public EngineException(BillingResult result, Exception cause) {
		super(result.getMessage(), cause);
		error = result;
	}
	
	public EngineException(int response, String message, Exception cause) {
		this(new BillingResult(response, message), cause);
	}

	public BillingResult getError() {
		return error;
	}
}
