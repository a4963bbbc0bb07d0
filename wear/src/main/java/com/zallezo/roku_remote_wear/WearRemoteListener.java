/*
 * Dispatches messages from the phone by path: /start-remote opens MainAct in a new task,
 * /save-pref stores a boolean preference, /update-iap sets the purchase flag MainAct checks, and
 * /err shows an error toast. Other paths are ignored, and calls into the activity happen only
 * while App holds one.
 */
package com.zallezo.roku_remote_wear;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearRemoteListener extends WearableListenerService {

    private App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (App) getApplication();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if(messageEvent.getPath().equals("/start-remote")) {
            Intent intent = new Intent(this, MainAct.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if(messageEvent.getPath().equals("/save-pref")) {
            // For example WATCH_VIBRATE_TOUCH|true stores true; any value other than the exact
            // text true stores false, and a payload that does not split into two parts is dropped.
            String[] p = new String(messageEvent.getData()).split("\\|");
            if(p.length == 2) {
                // commit writes synchronously, so the new value is in place before applyScreenFlag
                // reads it.
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean(p[0], "true".equals(p[1]))
                        .commit();

                if(app.mainActivity != null &&
                        "WATCH_SCREEN_ON".equals(p[0])) {
                    app.mainActivity.applyScreenFlag();
                }

            }
        } else if(messageEvent.getPath().equals("/update-iap")) {
            app.instantWatchPurchased = "true".equals(new String(messageEvent.getData()));
        } else if(messageEvent.getPath().equals("/err")) {
            if(app.mainActivity != null) {
                app.mainActivity.showToast("1".equals(new String(messageEvent.getData())) ?
                        getString(R.string.select_roku) : getString(R.string.error_roku));
            }
        }
    }
}
