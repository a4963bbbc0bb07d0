/*
 * Sets up what the phone provides. bindStore makes the billing bind intent resolve and connect to
 * a StoreStandIn, and setWifi sets the Wi-Fi state the app reads. idleUntil pumps the main looper
 * so that work posted from other threads completes.
 */
package com.zallezo.roku_remote_wear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.vending.billing.StoreStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

/** The parts of a phone that Android and the device give the app: the store's billing service and Wi-Fi. */
public class PhoneHost {
	/** Binds the store stand-in for the app's billing intent, as the installed store would be. */
	public static StoreStandIn bindStore() {
		Application app = RuntimeEnvironment.getApplication();
		// The store offers instant_watch_edition, the SKU that BillingTest expects in the buy
		// intent.
		StoreStandIn store = new StoreStandIn(app, "instant_watch_edition");
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName name = new ComponentName("com.android.vending", "StoreStandIn");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = name.getPackageName();
		info.serviceInfo.name = name.getClassName();
		// Registering the resolve info lets package-manager queries for the intent find a service.
		// The next line makes binding that intent connect to store.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, store);
		return store;
	}

	public static void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are the detailed state, type Wi-Fi, subtype 0, always available, and
		// connected as given.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** Runs the main looper until the condition holds (worker threads post their results there), for at most ten seconds. */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each pass, so a condition that is already true returns
		// at once. Otherwise the looper idles and the thread sleeps 20 ms, for up to about 500
		// passes. On timeout it returns quietly, and the caller's assertions then fail.
		for (long end = System.currentTimeMillis() + 10000; !condition.call() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
