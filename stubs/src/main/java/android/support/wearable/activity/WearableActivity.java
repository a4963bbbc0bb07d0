// Stand-in for the Wear support library's activity: no watch device exists here (see README).
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

/** Activity with ambient-mode hooks. The watch drives ambient mode; here a caller calls them. */
public class WearableActivity extends Activity {
    /**
     * Empty here, unlike the Wear library, where it turns ambient mode on.
     */
    public final void setAmbientEnabled() {
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onUpdateAmbient() {
    }

    public void onExitAmbient() {
    }
}
