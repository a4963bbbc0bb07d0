/*
 * Feeds messages straight into WearRemoteListener and checks what each path does: launch MainAct,
 * store a preference and apply it to the open window, set the app's purchase flag, or show an
 * error toast. Every message goes through receive, which creates a fresh service, so tests share
 * only the application, its preferences and the Wearable state cleared before each test.
 */
package com.zallezo.roku_remote_wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.WindowManager;
import com.google.android.gms.wearable.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WearRemoteListenerTest {
	private final App app = (App) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Clears the Wearable state, such as the recorded peers and sent messages, so one test's
		// state does not leak into the next.
		Wearable.reset();
	}

	@Test
	public void startRemoteStartsMainAct() {
		receive("/start-remote", "");
		assertEquals(MainAct.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void savePrefStoresItAndKeepsScreenOn() {
		// The activity is built before the message arrives, so its window can be checked for the
		// keep-screen-on flag.
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		// Payload is "key|value": here the key WATCH_SCREEN_ON with the value true.
		receive("/save-pref", "WATCH_SCREEN_ON|true");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("WATCH_SCREEN_ON", false));
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void updateIapSetsPurchase() {
		// Both payloads are sent in turn to show the flag is set from each message, not just
		// switched on once.
		receive("/update-iap", "true");
		assertTrue(app.instantWatchPurchased);
		receive("/update-iap", "false");
		assertFalse(app.instantWatchPurchased);
	}

	@Test
	public void errToastsSelectRokuOrError() {
		// MainAct is running when the error messages arrive; code "1" should give the select-Roku
		// text and "2" the error text.
		Robolectric.buildActivity(MainAct.class).setup();
		receive("/err", "1");
		assertEquals(app.getString(R.string.select_roku), ShadowToast.getTextOfLatestToast());
		receive("/err", "2");
		assertEquals(app.getString(R.string.error_roku), ShadowToast.getTextOfLatestToast());
	}

	private static void receive(final String path, final String data) {
		// A new service is created on every call, so no listener state carries over between
		// messages.
		Robolectric.buildService(WearRemoteListener.class).create().get().onMessageReceived(new MessageEvent() {
			public String getPath() { return path; }
			// The payload string becomes bytes in the platform's default charset.
			public byte[] getData() { return data.getBytes(); }
			public String getSourceNodeId() { return null; }
		});
	}
}
