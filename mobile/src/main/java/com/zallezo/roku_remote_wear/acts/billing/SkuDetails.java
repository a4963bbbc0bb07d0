/*
 * Keeps only productId from the JSON, the key that Inventory files the details under. Throws
 * JSONException when productId is absent.
 */
package com.zallezo.roku_remote_wear.acts.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the store says about one item on sale. Only its SKU is read.
 */
public class SkuDetails {
	private final String sku;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		sku = new JSONObject(jsonSkuDetails).getString("productId");
	}

	public String getSku() { return sku; }
}
