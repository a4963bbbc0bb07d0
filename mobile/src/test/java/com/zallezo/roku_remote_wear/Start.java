/*
 * main hands this class to JUnitCore so the Robolectric runner still builds the environment, then
 * prints each failure's trace to stderr and exits with 0 or 1. The peer, store and Wi-Fi are set
 * before buildActivity so they are in place when MainAct starts. Discovery is awaited through its
 * toast before anything prints.
 */
package com.zallezo.roku_remote_wear;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.wearable.Wearable;
import com.zallezo.roku_remote_wear.acts.MainAct;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the phone app under Robolectric, its host here, as Android would start its launcher activity,
 * with a watch node, the store and Wi-Fi in place, and prints what the screen shows. Not a test (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Wearable.addPeer("watch", true, "roku_remote_watch");
		PhoneHost.bindStore();
		PhoneHost.setWifi(true);
		Activity act = Robolectric.buildActivity(MainAct.class).setup().get();
		// Android delivers the sticky connectivity broadcast as soon as the receiver registers
		act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Discovery reports in a toast that ends in "found", such as "2 Roku devices found".
		// String.valueOf turns a missing toast into "null", so the check does not throw.
		PhoneHost.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("found"));
		print("Screen:", act.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			print("Dialog: " + Shadow.<org.robolectric.shadows.ShadowAlertDialog>extract(dialog).getTitle(), dialog.getWindow().getDecorView());
		}
		for (Toast toast : Shadow.<org.robolectric.shadows.ShadowApplication>extract(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
	}

	private static void print(String title, View view) {
		if (title != null) System.out.println(title);
		// Prints only visible TextViews that have text, with Buttons in brackets, so an OK button
		// prints as "  [OK]".
		if (view instanceof TextView && view.isShown() && ((TextView)view).getText().length() > 0) {
			System.out.println((view instanceof Button ? "  [" : "  ") + ((TextView)view).getText() + (view instanceof Button ? "]" : ""));
		}
		// Walks depth first through the children with a null title, so only the top call prints a
		// heading. A view that is not a ViewGroup ends the walk.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) print(null, ((ViewGroup)view).getChildAt(i));
	}
}
