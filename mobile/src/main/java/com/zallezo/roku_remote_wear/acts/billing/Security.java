/*
 * Static helper with a private constructor. verifyPurchase decodes the key and rebuilds it as an
 * RSA public key from its X.509 form. It then runs a SHA1withRSA verifier over the data's UTF-8
 * bytes against the decoded signature, logging each failure under REMOTE_WEAR.
 */
package com.zallezo.roku_remote_wear.acts.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store's key.
 */
public class Security {
	private Security() {}

	/**
	 * True only when signature (base64) is a valid SHA1withRSA signature of signedData under the
	 * base64 X.509 RSA public key. Blank arguments and any bad input give false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e("REMOTE_WEAR", "verifyPurchase: missing key, data or signature");
			return false;
		}
		try {
			// Bad base64 here throws IllegalArgumentException, which the catch below turns into
			// false.
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The bytes must match what was signed, so the data is read as UTF-8. BillingTest
			// signs UTF-8 bytes too.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
			Log.e("REMOTE_WEAR", "verifyPurchase: signature does not match");
		} catch (Exception e) {
			Log.e("REMOTE_WEAR", "verifyPurchase ERROR: ", e);
		}
		return false;
	}
}
