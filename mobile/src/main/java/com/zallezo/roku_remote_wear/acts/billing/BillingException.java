/*
 * Checked exception that carries a failed call's BillingResult. Nothing is passed to Exception, so
 * getMessage() is null and getResult holds the detail.
 */
package com.zallezo.roku_remote_wear.acts.billing;

/**
 * A billing call that failed, with the result that tells why.
 */
public class BillingException extends Exception {
	private static final long serialVersionUID = 1L;

	private final BillingResult result;

	public BillingException(BillingResult result) {
		this.result = result;
	}

	public BillingResult getResult() { return result; }
}
