/*
 * Drives MobileRemoteListener directly with hand-built MessageEvents from a "watch" node. It
 * checks what the listener sends back through Wearable.sent or to a RokuStandIn. Wearable state is
 * static, so setUp resets it and adds the watch peer before each test.
 */
package com.zallezo.roku_remote_wear;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roku.RokuStandIn;

@RunWith(RobolectricTestRunner.class)
public class MobileRemoteListenerTest {
	private MobileRemoteListener listener;

	@Before
	public void setUp() {
		Wearable.reset();
		Wearable.addPeer("watch", true, "roku_remote_watch");
		listener = Robolectric.buildService(MobileRemoteListener.class).create().get();
	}

	/**
	 * Builds a message event from node "watch" whose data is the string's bytes.
	 */
	private void receive(final String path, final String data) {
		listener.onMessageReceived(new MessageEvent() {
			public String getPath() { return path; }
			public byte[] getData() { return data.getBytes(); }
			public String getSourceNodeId() { return "watch"; }
		});
	}

	@Test
	public void controlRokuSendsTheKeyOrReportsNoRokuSelected() throws Exception {
		receive("/control-roku", "Up");
		// With no SEL_DEV_URL set, the listener answers the watch on /err instead of reaching a
		// Roku.
		assertEquals("[watch /err 1]", Wearable.sent.toString());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("SEL_DEV_URL", "127.0.0.2").commit();
		RokuStandIn roku = RokuStandIn.start("127.0.0.1", "Living Room");
		try {
			receive("/control-roku", "Up");
			// The key arrives asynchronously, so the test polls until the Roku records one.
			PhoneHost.idleUntil(() -> !roku.keys.isEmpty());
			assertEquals("[127.0.0.2 Up]", roku.keys.toString());
		} finally {
			roku.stop();
		}
	}

	@Test
	public void checkIapAnswersThePurchaseState() throws Exception {
		PhoneHost.bindStore();
		receive("/check-iap", "");
		PhoneHost.idleUntil(() -> !Wearable.sent.isEmpty());
		assertEquals("[watch /update-iap false]", Wearable.sent.toString());
	}
}
