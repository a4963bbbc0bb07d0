/*
 * Holds app-wide state that the screens share: the current main activity, the discovered Rokus,
 * the selection list and the ad-free purchase flag.
 */
package com.zallezo.roku_remote_wear;

import android.app.Application;

import com.zallezo.roku_remote_wear.acts.MainAct;
import com.zallezo.roku_remote_wear.acts.RokuSelection;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
	// First part of the billing public key, stored reversed
	public static String getKeyPrefix() {
		return new StringBuffer("")
				.reverse().toString();
	}

	/**
	 * MainAct sets this in onCreate and clears it in onDestroy, so it is null while no main screen
	 * exists.
	 */
	public MainAct mainActivity;
	public List<RokuDevice> rokus = new ArrayList<RokuDevice>();
	public RokuSelection rokuSelection;
	
	/**
	 * Set only when MainAct's inventory check matches package, SKU and payload. It hides the
	 * upgrade menu item and skips ads.
	 */
	public boolean instantWatchPurchased = false;
}
