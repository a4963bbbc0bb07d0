/*
 * Runs the watch app's main activity under Robolectric with a phone peer registered, then prints
 * its visible text, any toasts shown and the messages recorded as sent. It can be launched from
 * main, which runs its own single test through JUnitCore, and the test walks the view tree
 * depth-first to print each line.
 */
package com.zallezo.roku_remote_wear;

import android.view.*;
import android.widget.*;
import com.google.android.gms.wearable.Wearable;
import org.junit.Test;
import org.junit.runner.*;
import org.junit.runner.notification.Failure;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** Starts the watch app under Robolectric as Android would, with a phone node, and prints its screen. Not a test (README). */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Runs this class's test through JUnitCore, prints every failure trace to stderr and exits
	 * with 0 on success or 1 otherwise.
	 */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		// The peer is added before the activity is built, so the app already sees a connected
		// phone during setup.
		Wearable.addPeer("phone", true, "roku_remote_mobile");
		// setup() takes the activity through create, start and resume before its decor view is
		// printed.
		print("Screen:", Robolectric.buildActivity(MainAct.class).setup().get().getWindow().getDecorView());
		for (Toast toast : Shadow.<ShadowApplication>extract(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
		}
		// Wearable.sent holds the messages recorded during setup, printed in order.
		for (String message : Wearable.sent) System.out.println("Sent: " + message);
	}

	private static void print(String title, View view) {
		if (title != null) System.out.println(title);
		// Only TextViews that are shown and have non-empty text are printed; other views are only
		// searched for children.
		if (view instanceof TextView && view.isShown() && ((TextView)view).getText().length() > 0) {
			// Buttons are wrapped in brackets, e.g. "  [OK]", to tell them apart from plain text.
			System.out.println((view instanceof Button ? "  [" : "  ") + ((TextView)view).getText() + (view instanceof Button ? "]" : ""));
		}
		// The loop condition checks for a ViewGroup, so a leaf view runs zero iterations; children
		// are printed depth-first with no title.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) print(null, ((ViewGroup)view).getChildAt(i));
	}
}
