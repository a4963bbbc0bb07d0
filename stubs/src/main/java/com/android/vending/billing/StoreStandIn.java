// Stand-in for the Play store's in-app billing service: no store runs here (see README).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store that sells the given SKUs and takes no money: nothing is bought through it, and an item
 * is owned only when a test says so with {@link #own}. Bound through Robolectric for the app's
 * billing bind intent.
 */
public class StoreStandIn extends IInAppBillingService.Stub {
    /** Action of the buy intent it hands out; nothing answers it. */
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final List<String> products;
    // sku -> {purchase data, signature}, in the order owned
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public StoreStandIn(Context context, String... products) {
        this.context = context;
        this.products = new ArrayList<>(Arrays.asList(products));
    }

    /** Makes the store report sku as owned, with this signed purchase data. */
    public synchronized void own(String sku, String purchaseData, String signature) {
        owned.put(sku, new String[] {purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // apiVersion and packageName are ignored, and any type but "inapp" gives
        // BILLING_UNAVAILABLE, "subs" included; the Play store answers OK for "subs" where
        // subscriptions are supported.
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            items.add(e.getKey());
            data.add(e.getValue()[0]);
            signatures.add(e.getValue()[1]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> asked = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (asked != null) {
            for (String sku : asked) {
                if (!products.contains(sku)) {
                    continue;
                }
                try {
                    // Each detail holds only productId and type; the store's JSON also carries
                    // price, title and description, so code reading those finds nothing here.
                    details.add(new JSONObject().put("productId", sku).put("type", type).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle reply = new Bundle();
        if (!products.contains(sku)) {
            reply.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (owned.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            Intent buy = new Intent(PURCHASE_ACTION).putExtra("sku", sku);
            reply.putInt("RESPONSE_CODE", OK);
            reply.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        }
        return reply;
    }
}
