/*
 * Immutable pair whose isSuccess reads only the code, so the message never affects the outcome.
 */
package com.zallezo.roku_remote_wear.acts.billing;

/**
 * Outcome of a billing call: the store's response code (0 is success, negative codes are the
 * app's own errors) and an optional message.
 */
public class BillingResult {
	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() { return response == 0; }
}
