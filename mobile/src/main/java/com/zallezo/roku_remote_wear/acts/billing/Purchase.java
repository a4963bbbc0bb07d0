/*
 * Parses the JSON once, in the constructor, and keeps productId as the SKU plus packageName and
 * developerPayload as final fields. The item type comes from the caller, not from the JSON.
 * Inventory files each purchase under getSku and filters on getItemType.
 */
package com.zallezo.roku_remote_wear.acts.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as the store reports it: its signed JSON and the fields the app checks.
 */
public class Purchase {
	private final String itemType;
	private final String sku;
	private final String packageName;
	private final String developerPayload;

	/**
	 * Throws JSONException when the data is not a JSON object. Missing fields read as empty
	 * strings, except productId, which is required.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		sku = json.getString("productId");
		packageName = json.optString("packageName");
		developerPayload = json.optString("developerPayload");
	}

	public String getItemType() { return itemType; }

	public String getSku() { return sku; }

	public String getPackageName() { return packageName; }

	public String getDeveloperPayload() { return developerPayload; }
}
