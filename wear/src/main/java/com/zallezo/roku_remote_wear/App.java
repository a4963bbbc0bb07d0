/*
 * Shares app-wide state: the live remote activity and the purchase flag.
 */
package com.zallezo.roku_remote_wear;

import android.app.Application;

public class App extends Application {
	public MainAct mainActivity;

	/**
	 * While false, presses made five minutes after the activity started need a delayed
	 * confirmation.
	 */
	public boolean instantWatchPurchased = false;
}
