/*
 * Two HashMaps, filled by addPurchase and addSkuDetails and read by SKU. getAllOwnedSkus scans the
 * purchases and keeps those whose item type equals the one asked for.
 */
package com.zallezo.roku_remote_wear.acts.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the item details read from the store, each kept by SKU. A later entry
 * for the same SKU replaces the earlier one.
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<>();
	private final Map<String, SkuDetails> skuDetails = new HashMap<>();

	public void addPurchase(Purchase purchase) { purchases.put(purchase.getSku(), purchase); }

	public void addSkuDetails(SkuDetails details) { skuDetails.put(details.getSku(), details); }

	/** Returns the purchase of that SKU, or null when it is not owned. */
	public Purchase getPurchase(String sku) { return purchases.get(sku); }

	/** Returns the SKUs owned of the given item type ("inapp" or "subs"). */
	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<>();
		for (Purchase p : purchases.values()) {
			// A null type matches only purchases with a null type, and the result follows HashMap
			// order. With inapp A and subs B owned, "inapp" gives [A] and null gives [].
			if (itemType == null ? p.getItemType() == null : itemType.equals(p.getItemType())) result.add(p.getSku());
		}
		return result;
	}
}
