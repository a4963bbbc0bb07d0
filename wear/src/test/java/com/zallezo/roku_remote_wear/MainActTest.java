/*
 * Robolectric tests of the watch activity MainAct, driving it through its views and checking what
 * lands in Wearable's static sent log, which layouts are visible, toasts and vibration. Wearable
 * keeps peers, listeners and sent messages in static fields, so setUp resets them before each
 * test, and start clears the message the launch itself sends. A phone is a peer with id "phone"
 * advertising "roku_remote_mobile"; without it a press toasts phone_not_found instead of sending.
 * Delayed sends are driven by idling the main looper for five seconds.
 */
package com.zallezo.roku_remote_wear;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.*;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.wearable.Wearable;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {
    @Before
    public void setUp() {
        Wearable.reset();
    }

    @Test
    public void startSendsCheckIapToPhone() {
        Wearable.addPeer("phone", true, "roku_remote_mobile");
        Robolectric.buildActivity(MainAct.class).setup();
        // Launching sends /check-iap with empty data, which the log records as "phone /check-iap "
        // with a trailing space.
        assertEquals("[phone /check-iap ]", Wearable.sent.toString());
    }

    @Test
    public void pressVibratesAndSendsOrToastsWithoutPhone() {
        MainAct act = start(true);
        press(act, "Up");
        assertTrue(shadowOf(act.getSystemService(Vibrator.class)).isVibrating());
        assertEquals("[phone /control-roku Up]", Wearable.sent.toString());
        // Dropping the phone peer means the second activity, built by start(false), finds no node
        // to send to.
        Wearable.reset();
        press(start(false), "Up");
        assertEquals(act.getString(R.string.phone_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(Wearable.sent.isEmpty());
    }

    @Test
    public void afterFiveMinutesPressWaitsFiveSecondsUnlessTapped() {
        MainAct act = start(true);
        // Zeroing lastTouchTime makes the next press go through the confirmation screen: lytDelay
        // shows and nothing is sent until the countdown ends.
        ReflectionHelpers.setField(act, "lastTouchTime", 0L);
        press(act, "Up");
        assertShown(act, R.id.lytDelay, R.id.lytRemote);
        assertTrue(Wearable.sent.isEmpty());
        idle5s();
        assertEquals("[phone /control-roku Up]", Wearable.sent.toString());
        assertShown(act, R.id.lytRemote, R.id.lytDelay);
        press(act, "Down");
        // Tapping the confirmation view cancels the pending Down: after five more seconds the log
        // still holds only Up.
        act.findViewById(R.id.dConfTrial).performClick();
        idle5s();
        assertEquals("[phone /control-roku Up]", Wearable.sent.toString());
        assertShown(act, R.id.lytRemote, R.id.lytDelay);
    }

    @Test
    public void ambientShowsClockUnlessScreenKeptOn() {
        MainAct act = start(true);
        act.onEnterAmbient(null);
        assertShown(act, R.id.lytAmbient, R.id.lytRemote);
        String time = ((TextView) act.findViewById(R.id.txtTime)).getText().toString();
        // Expects a 12-hour time with lowercase am or pm, such as "9:05 am"; the text itself is
        // the failure message.
        assertTrue(time, time.matches("\\d{1,2}:\\d\\d [ap]m"));
        act.onExitAmbient();
        assertShown(act, R.id.lytRemote, R.id.lytAmbient);
        // With WATCH_SCREEN_ON true, entering ambient keeps the remote shown instead of the clock.
        PreferenceManager.getDefaultSharedPreferences(act).edit().putBoolean("WATCH_SCREEN_ON", true).commit();
        act.onEnterAmbient(null);
        assertShown(act, R.id.lytRemote, R.id.lytAmbient);
    }

    private static MainAct start(boolean phone) {
        if (phone) Wearable.addPeer("phone", true, "roku_remote_mobile");
        MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
        // Clears the /check-iap sent at launch, so tests compare only what their presses send.
        Wearable.sent.clear();
        return act;
    }

    private static void press(MainAct act, String key) {
        // Remote keys are found by view tag inside lytRemote, such as the tag "Up".
        act.findViewById(R.id.lytRemote).findViewWithTag(key).performClick();
    }

    private static void idle5s() {
        // Runs main-looper tasks due within five seconds, such as a countdown that
        // DelayedConfirmationView.start posted with postDelayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static void assertShown(MainAct act, int shown, int hidden) {
        // The hidden layout must be GONE, not INVISIBLE.
        assertEquals(View.VISIBLE, act.findViewById(shown).getVisibility());
        assertEquals(View.GONE, act.findViewById(hidden).getVisibility());
    }
}
