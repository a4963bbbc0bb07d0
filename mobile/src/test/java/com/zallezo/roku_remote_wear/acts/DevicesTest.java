/*
 * Runs MainAct and DeviceAct against a RokuStandIn with two named devices and Wi-Fi on. The EULA
 * is already accepted, so no license dialog covers the screen. discover sends the connectivity
 * broadcast and waits for the toast that counts the results. press clicks a remote key found by
 * its view tag and waits for a given condition.
 */
package com.zallezo.roku_remote_wear.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallezo.roku_remote_wear.App;
import com.zallezo.roku_remote_wear.PhoneHost;
import com.zallezo.roku_remote_wear.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import roku.RokuStandIn;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	private SharedPreferences prefs;
	private RokuStandIn rokus;
	private ActivityController<MainAct> main;

	@Before
	public void setUp() throws Exception {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("EULA", true).commit();
		rokus = RokuStandIn.start("127.0.0.1", "Living Room", "Bedroom");
		PhoneHost.setWifi(true);
		main = Robolectric.buildActivity(MainAct.class).setup();
	}

	@After
	public void tearDown() {
		rokus.stop();
	}

	private void discover(final String toast) throws Exception {
		main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		PhoneHost.idleUntil(() -> ShadowToast.showedToast(toast));
	}

	private void press(String key, Callable<Boolean> done) throws Exception {
		main.get().findViewById(android.R.id.content).findViewWithTag(key).performClick();
		PhoneHost.idleUntil(done);
	}

	@Test
	public void discoveryMergesSavedNamesAndDevices() throws Exception {
		App app = (App)main.get().getApplication();
		// The options menu is built before discovery so that the title of its first item can be
		// checked once three devices are known.
		RoboMenu menu = new RoboMenu(app);
		main.get().onCreateOptionsMenu(menu);
		discover("2 Roku devices found");
		// app.rokus comes back sorted by name, not in the order the devices were started.
		assertEquals("[Bedroom, Living Room]", app.rokus.toString());

		DeviceAct devices = Robolectric.buildActivity(DeviceAct.class).setup().get();
		ListView list = devices.findViewById(R.id.lstRokus);
		// Long-presses row 0, Bedroom, and renames it Attic through the dialog. The device keeps
		// its uuid, so the new name replaces Bedroom on rediscovery.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((EditText)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Attic");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText)devices.findViewById(R.id.edtAddress)).setText("127.0.0.9");
		((EditText)devices.findViewById(R.id.edtName)).setText("Kitchen");
		// addRoku reads only the two text fields, so a null view is enough here.
		devices.addRoku(null);
		shadowOf(Looper.getMainLooper()).idle();

		discover("3 Roku devices found");
		// Three devices: the renamed Attic, the added Kitchen at its typed address, and Living
		// Room unchanged.
		assertEquals("[Attic, Kitchen, Living Room]", app.rokus.toString());
		assertEquals("127.0.0.9", app.rokus.get(1).getHost());
		assertEquals("Roku devices (3)", menu.getItem(0).getTitle().toString());
	}

	@Test
	public void selectedRokuGetsTheKeysAndTheTwentiethPressAsksForARating() throws Exception {
		discover("2 Roku devices found");
		DeviceAct devices = Robolectric.buildActivity(DeviceAct.class).setup().get();
		ListView list = devices.findViewById(R.id.lstRokus);
		// Position 1 is Living Room after sorting; selecting it finishes DeviceAct.
		list.performItemClick(null, 1, 1);
		assertTrue(devices.isFinishing());
		// Pausing and resuming MainAct makes it show the stored selection.
		main.pause().resume();
		assertEquals("Living Room", ((TextView)main.get().findViewById(R.id.txtSelRoku)).getText().toString());

		// With the count at 19, the next press is the twentieth, which must bring up the rating
		// dialog.
		prefs.edit().putInt("REMOTE_COUNT", 19).commit();
		press("Home", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The Roku records the pressed key under the selected host.
		assertEquals("[127.0.0.2 Home]", rokus.keys.toString());
		assertEquals("Rate the app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void pressWithoutRokuOrToARokuThatIsDown() throws Exception {
		// The condition is true at once, so the looper never idles and the toast must already be
		// showing.
		press("Up", () -> true);
		assertEquals("Select a Roku", ShadowToast.getTextOfLatestToast());
		// Selects an address where no Roku answers and expects the error toast.
		prefs.edit().putString("SEL_DEV_URL", "127.0.0.5").commit();
		press("Up", () -> ShadowToast.showedToast("Could not reach the Roku (error 101)"));
		assertTrue(ShadowToast.showedToast("Could not reach the Roku (error 101)"));
	}
}
