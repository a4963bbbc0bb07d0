/*
 * Exercises MainAct's start-up, layout, network and screen options, watch commands and menu.
 * start() sets EULA to true first, so the license dialog does not appear. setUp clears Wearable's
 * static peers and sent messages, so each test begins with no watch unless it adds one.
 */
package com.zallezo.roku_remote_wear.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;
import com.zallezo.roku_remote_wear.PhoneHost;
import com.zallezo.roku_remote_wear.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Wearable.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private ActivityController<MainAct> start() {
		prefs.edit().putBoolean("EULA", true).commit();
		return Robolectric.buildActivity(MainAct.class).setup();
	}

	@Test
	public void eulaDeclineClosesAndAcceptKeepsTheScreen() {
		MainAct declined = Robolectric.buildActivity(MainAct.class).setup().get();
		// With no EULA stored, the first thing shown is the license dialog.
		assertEquals("License agreement", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(declined.isFinishing());
		// Declining still writes the EULA key. Only its value, checked after accepting, tells the
		// two cases apart.
		assertTrue(prefs.contains("EULA"));

		MainAct accepted = Robolectric.buildActivity(MainAct.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(accepted.isFinishing());
		assertTrue(prefs.getBoolean("EULA", false));
	}

	@Test
	public void orientationChangeRebuildsTheLayoutWithTheName() {
		prefs.edit().putString("SEL_DEV_NAME", "Den").commit();
		ActivityController<MainAct> controller = start();
		TextView portrait = controller.get().findViewById(R.id.txtSelRoku);
		// The +land qualifier and configurationChange recreate the activity, so a new TextView
		// must show the name read again from SEL_DEV_NAME.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		TextView landscape = controller.get().findViewById(R.id.txtSelRoku);
		assertTrue(portrait != landscape);
		assertEquals("Den", landscape.getText().toString());
	}

	@Test
	public void noNetworkToastUnlessHotspotCounts() {
		PhoneHost.setWifi(false);
		start();
		assertTrue(ShadowToast.showedToast("No network: turn on Wi-Fi"));
		// Clears the first toast so that the second start is judged on its own toasts.
		ShadowToast.reset();
		// With MOBILE_HOTSPOT set, missing Wi-Fi is not reported.
		prefs.edit().putBoolean("MOBILE_HOTSPOT", true).commit();
		start();
		assertFalse(ShadowToast.showedToast("No network: turn on Wi-Fi"));
	}

	@Test
	public void phoneScreenOnKeepsTheScreenOn() {
		prefs.edit().putBoolean("PHONE_SCREEN_ON", true).commit();
		MainAct act = start().get();
		// Runs any posted work before reading the window flags.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void openWatchRemoteNeedsTheWatch() {
		MainAct act = start().get();
		// There is no peer yet, so nothing is sent and the user is told the watch is missing.
		act.openWatchRemote(null);
		assertEquals("Watch not found", ShadowToast.getTextOfLatestToast());
		Wearable.addPeer("watch", true, "roku_remote_watch");
		act.openWatchRemote(null);
		// Sent entries read node, path and data; the data is empty here.
		assertEquals("[watch /start-remote ]", Wearable.sent.toString());
		assertEquals("Check your watch", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void watchSettingGoesToTheWatch() {
		Wearable.addPeer("watch", true, "roku_remote_watch");
		ActivityController<MainAct> main = start();
		shadowOf(main.get()).clickMenuItem(R.id.mnuSettings);
		// MainAct is paused but not destroyed, so SettingsAct still finds app.mainActivity and the
		// message goes out.
		main.pause();
		SettingsAct settings = Robolectric.buildActivity(SettingsAct.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		((CheckBoxPreference)settings.findPreference("WATCH_VIBRATE_TOUCH")).setChecked(false);
		assertTrue(Wearable.sent.contains("watch /save-pref WATCH_VIBRATE_TOUCH|false"));
		assertEquals("Setting sent to the watch", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOpensHelpAndExitCloses() {
		MainAct act = start().get();
		shadowOf(act).clickMenuItem(R.id.mnuHelp);
		HelpAct help = Robolectric.buildActivity(HelpAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
		// HelpAct's only view is the TextView it sets as content.
		assertEquals(help.getString(R.string.help_text), ((TextView)((ViewGroup)help.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
		shadowOf(act).clickMenuItem(R.id.mnuExit);
		assertTrue(act.isFinishing());
	}
}
