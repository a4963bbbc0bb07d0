/*
 * Helpers for the billing code: this class caches two decoded key strings, turns raw billing
 * response codes into ints and readable text, shows a blocking spinner dialog, and stores the
 * licence-acceptance flag in the default shared preferences. MobileRemoteListener calls getFullKey
 * to get the public key it uses for purchase checks, and calls getSecret to get the payload it
 * compares against.
 */
package com.zallezo.roku_remote_wear;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class BillingHelper {
	//Keys
	private static String skA = "";
	private static String skB = "";
	
	// Undoes the XOR obfuscation of a stored string
	private static String xorDecrypt(String txt, int key) {
		// Each char is XORed with the low 16 bits of key, so applying the same key again gives
		// back the input.
		char[] c = txt.toCharArray();
		for (int i = 0;i < c.length;i++) {
			c[i] ^= key;
		}
		return String.valueOf(c);
	}
	
	public static String getSecretKey() {
		// The decoded value is stored, so later calls return the cached string without decoding
		// again.
		if (skA.equals("")) {
			skA = xorDecrypt("", 3);
		}
		return skA;
	}
	
	public static String getSecret() {
		if (skB.equals("")) {
			skB = xorDecrypt("", 7);
		}
		return skB;
	}
	
	public int responseCodeFromIntent(Intent data) {
        // A missing code counts as 0. An Integer is returned as it is, a Long is narrowed to int,
        // and any other type gives -7.
        Object responseCode = data.getExtras().get("RESPONSE_CODE");
        return responseCode == null ? 0 : responseCode instanceof Integer ? (Integer)responseCode : responseCode instanceof Long ? (int)((long)(Long)responseCode) : -7;
    }
	
	public int responseCodeFromBundle(Bundle intent) {
        Object responseCode = intent.get("RESPONSE_CODE");
        return responseCode == null ? 0 : responseCode instanceof Integer ? (Integer)responseCode : responseCode instanceof Long ? (int)((long)(Long)responseCode) : -7;
    }
	
	/**
	 * Codes of -1000 and below index the second table by -1000 - response, so -1003 gives index 3,
	 * "-1003:Purchase signature verification failed". Codes 0 to 8 index the first table, and
	 * anything else gives "<code>:Unknown".
	 */
	public String describeResponse(int response) {
        String[] billingHelperResponseDescriptions = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned".split("/");
        String[] iabHelperResponseDescriptions = "0:OK/-1001:Remote exception during initialization/-1002:Bad response received/-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/-1010:Invalid consumption attempt".split("/");
        String message;
        if (response <= -1000) {
            int index = -1000 - response;
            if(index >= 0 && index < iabHelperResponseDescriptions.length) message = iabHelperResponseDescriptions[index];
            else message = String.valueOf(response) + ":Unknown IAB Helper Error";
        }
        else if(response >= 0 && response < billingHelperResponseDescriptions.length) {
            message = billingHelperResponseDescriptions[response];
        }
        else {
            message = String.valueOf(response) + ":Unknown";
        }

        return message;
    }
	
	public ProgressDialog showProgress(Context activity, String progressTitle, String progressMessage) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setIcon(0);
        progress.setTitle(progressTitle);
        progress.setMessage(progressMessage);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner cannot be cancelled by the user, so the caller must dismiss the returned
        // dialog.
        progress.setCancelable(false);
        progress.show();
        return progress;
    }
	
	public void dismissDialog(AlertDialog dialog) {
        if(dialog != null) dialog.dismiss();
    }
	
	public void setEulaAccepted(Context context, boolean accepted) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();

		
		edit.putBoolean("EULA", accepted);
		// commit writes synchronously, so isEulaAccepted sees the new value as soon as this
		// returns.
		edit.commit();
	}
	
	public boolean isEulaAccepted(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Defaults to false when the flag was never stored.
		return settings.getBoolean("EULA", false);
	}
	
	public String getFullKey() {
		// Joins the app prefix and the decoded key; MobileRemoteListener.refreshBilling passes the
		// result to Security.verifyPurchase as its public key.
		return App.getKeyPrefix() + BillingHelper.getSecretKey() + "";
	}
}
