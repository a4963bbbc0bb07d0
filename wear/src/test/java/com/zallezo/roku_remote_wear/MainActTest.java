package com.zallezo.roku_remote_wear;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals("[phone /check-iap ]", Wearable.sent.toString());
    }
}
