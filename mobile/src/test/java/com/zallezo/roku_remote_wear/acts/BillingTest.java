/*
 * Checks MainAct's billing flow against StoreStandIn and a watch peer. Each test starts after
 * MainAct has sent its first two purchase-state messages and the Upgrade menu has been tapped, so
 * the buy intent has already been requested. Security is tested on its own with a freshly
 * generated RSA key pair.
 */
package com.zallezo.roku_remote_wear.acts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.StoreStandIn;
import com.google.android.gms.wearable.Wearable;
import com.zallezo.roku_remote_wear.PhoneHost;
import com.zallezo.roku_remote_wear.R;
import com.zallezo.roku_remote_wear.acts.billing.Security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private MainAct act;

	@Before
	public void startWithStoreAndWatch() throws Exception {
		Wearable.reset();
		Wearable.addPeer("watch", true, "roku_remote_watch");
		PhoneHost.bindStore();
		act = Robolectric.buildActivity(MainAct.class).setup().get();
		awaitIapMessages(2);
		shadowOf(act).clickMenuItem(R.id.mnuUpgrade);
	}

	private static void awaitIapMessages(int count) throws Exception {
		PhoneHost.idleUntil(() -> Wearable.sent.size() >= count);
		// The count must be exact, not at least, so an extra message fails the test. Every message
		// must report false.
		assertEquals(count, Wearable.sent.size());
		for (String message : Wearable.sent) assertEquals("watch /update-iap false", message);
	}

	@Test
	public void startRefreshesPurchasesAndUpgradeOpensTheStoresBuyIntent() {
		// The buy request goes through an intent sender; the test unwraps it to the intent the
		// store built.
		RoboIntentSender sender = (RoboIntentSender)shadowOf(act).getLastIntentSenderRequest().intentSender;
		Intent buy = shadowOf(sender.getPendingIntent()).getSavedIntent();
		assertEquals(StoreStandIn.PURCHASE_ACTION, buy.getAction());
		assertEquals("instant_watch_edition", buy.getStringExtra("sku"));
	}

	@Test
	public void everyBuyResultEndsInAPurchaseRefresh() throws Exception {
		Intent[] results = {
			null,
			new Intent().putExtra("RESPONSE_CODE", 1),
			new Intent().putExtra("RESPONSE_CODE", 0),
			new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"instant_watch_edition\",\"packageName\":\"com.zallezo.roku_remote_wear\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"),
		};
		// Pairs by index: no data, code 1 with cancel, code 0 without purchase data, and code 0
		// with purchase data.
		int[] codes = {Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_OK};
		for (int i = 0; i < results.length; i++) {
			act.onActivityResult(15075, codes[i], results[i]);
			// Each result adds two more false messages, so the totals are 4, 6, 8 and 10. None of
			// the four results marks the item bought.
			awaitIapMessages(4 + 2 * i);
		}
	}

	@Test
	public void verifyPurchaseChecksTheSignatureAgainstTheKey() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update("{\"productId\":\"x\"}".getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		assertTrue(Security.verifyPurchase(publicKey, "{\"productId\":\"x\"}", signature));
		// The same signature over different data must fail, and an empty key is rejected before
		// any crypto runs.
		assertFalse(Security.verifyPurchase(publicKey, "{\"productId\":\"y\"}", signature));
		assertFalse(Security.verifyPurchase("", "{\"productId\":\"x\"}", signature));
	}
}
