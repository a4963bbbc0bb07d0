/*
 * Runs the watch-side remote: each button press sends its tag text to the chosen phone node on
 * path /control-roku. On resume the Google API client connects, and onConnected registers for the
 * roku_remote_mobile capability and queries reachable nodes. handleNodes stores the chosen node in
 * phoneNode and asks the phone for purchase status. onPause removes the listener and disconnects,
 * so this cycle repeats on every resume. Ambient callbacks swap between the remote and a clock
 * layout, and the activity registers itself in App so the listener service can reach it.
 */
package com.zallezo.roku_remote_wear;

import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.DelayedConfirmationView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class MainAct extends WearableActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, CapabilityApi.CapabilityListener  {

    private GoogleApiClient client;
    private Node phoneNode;
    private String pendingCommand;
    private DelayedConfirmationView confirmView;
    private View delayLayout, remoteLayout, ambientLayout;
    private TextView timeText;
    private long lastTouchTime;
    public App app;

    // Prefers a nearby node; otherwise falls back to the last node seen.
    private Node findConnectedNode(Set<Node> nodes) {
        // Starts null, so a null or empty set yields null. With nodes A (not nearby), B (nearby),
        // C the loop stops at B; with no nearby node it ends holding the last one iterated.
        Node node = null;
        if(nodes != null) {
            Iterator<Node> iterator = nodes.iterator();
            do {
                if (!iterator.hasNext()) {
                    return node;
                }
                node = iterator.next();
            } while (!node.isNearby());
        }
        return node;
    }

    private void handleNodes(CapabilityInfo result) {
        Set<Node> nodes = result.getNodes();
        // An empty result clears the target so sendMessage reports the phone as missing; any
        // non-empty result also triggers a purchase check with the newly chosen node.
        if(nodes.isEmpty()) {
            phoneNode = null;
        } else{
            phoneNode = findConnectedNode(nodes);
            checkIap();
        }
    }

    private void sendMessage(String path) {
        if(phoneNode == null) {
            Toast.makeText(this, R.string.phone_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // The payload is the bytes of pendingCommand, so callers set it first; only a failed send
        // status is reported, success is silent.
        Wearable.MessageApi.sendMessage(client,
                phoneNode.getId(), path, pendingCommand.getBytes())
                .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                    @Override
                    public void onResult(MessageApi.SendMessageResult sendResult) {
                        if (!sendResult.getStatus().isSuccess()) {
                            Toast.makeText(MainAct.this, R.string.error_phone, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void checkIap() {
        // An empty command makes the purchase check carry no payload; the listener service handles
        // /update-iap, which sets the purchase flag.
        pendingCommand = "";
        sendMessage("/check-iap");
    }

    @Override
    public void onConnectionSuspended(int i) {
        phoneNode = null;
    }

    @Override
    public void onEnterAmbient(Bundle bundle) {
        super.onEnterAmbient(bundle);
        // When the keep-screen-on preference is set, the remote layout stays visible in ambient
        // mode; otherwise a clock replaces it, formatted as hour, minutes and a lowercased marker,
        // e.g. 3:07 pm.
        if(!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("WATCH_SCREEN_ON", false)) {
                ambientLayout.setVisibility(View.VISIBLE);
                remoteLayout.setVisibility(View.GONE);
                timeText.setText((new SimpleDateFormat("h:mm a")).format(new Date()).toLowerCase());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        phoneNode = null;
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo result) {
        handleNodes(result);
    }

    public void showToast(final String msg) {
        // Posts to the UI thread since the listener service calls this to report errors from the
        // phone.
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              Toast.makeText(MainAct.this, msg, Toast.LENGTH_SHORT).show();
                          }
                      }
        );
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        timeText.setText((new SimpleDateFormat("h:mm a")).format(new Date()).toLowerCase());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Wearable.CapabilityApi.addCapabilityListener(client, this, "roku_remote_mobile");
        // Queries reachable nodes once so phoneNode is filled without waiting for a capability
        // change; later changes arrive through onCapabilityChanged.
        Wearable.CapabilityApi.getCapability(client, "roku_remote_mobile",
                CapabilityApi.FILTER_REACHABLE)
                .setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
                    @Override
                    public void onResult(CapabilityApi.GetCapabilityResult result) {
                        if (result.getStatus().isSuccess()) {
                            handleNodes(result.getCapability());
                        }
                    }
                });
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        remoteLayout.setVisibility(View.VISIBLE);
        ambientLayout.setVisibility(View.GONE);
    }

    public void controlRoku(View v) {
        if(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("WATCH_VIBRATE_TOUCH", true)) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
        }

        // The view's tag is the command text sent to the phone, so each remote button needs a tag.
        pendingCommand = v.getTag().toString();
        // Without the purchase, a delayed confirmation is required once five minutes have passed since start.
        if(!app.instantWatchPurchased &&
                new Date().getTime() - lastTouchTime > 300000) {
            // lastTouchTime is set only in onCreate, so 300000 ms counts from activity creation: a
            // press at 200000 ms sends at once, one at 400000 ms shows the 5000 ms countdown.
            delayLayout.setVisibility(View.VISIBLE);
            remoteLayout.setVisibility(View.GONE);
            confirmView.setListener(new DelayedConfirmationView.DelayedConfirmationListener() {
                @Override
                public void onTimerFinished(View v) {
                    // Sends only after the countdown runs out undisturbed, then returns to the
                    // remote.
                    sendMessage("/control-roku");
                    remoteLayout.setVisibility(View.VISIBLE);
                    delayLayout.setVisibility(View.GONE);
                }

                @Override
                public void onTimerSelected(View v) {
                    // Tapping during the countdown cancels: nothing is sent and the view is reset
                    // for the next press.
                    remoteLayout.setVisibility(View.VISIBLE);
                    delayLayout.setVisibility(View.GONE);
                    confirmView.reset();
                }
            });
            confirmView.start();
        } else {
            sendMessage("/control-roku");
        }
    }

    public void applyScreenFlag() {
        // Posted to the UI thread because WearRemoteListener calls this from the listener service
        // when the WATCH_SCREEN_ON preference changes.
        MainAct.this.runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   if(PreferenceManager.getDefaultSharedPreferences(MainAct.this)
                                                           .getBoolean("WATCH_SCREEN_ON", false)) {
                                                       getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                   } else {
                                                       getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                   }
                                               }
                                           });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();
        // Registering here lets WearRemoteListener reach this activity.
        app.mainActivity = this;

        setContentView(R.layout.main_act);
        confirmView = (DelayedConfirmationView) findViewById(R.id.dConfTrial);
        // The countdown length for the trial confirmation started in controlRoku.
        confirmView.setTotalTimeMs(5000);

        delayLayout = findViewById(R.id.lytDelay);
        remoteLayout = findViewById(R.id.lytRemote);
        ambientLayout = findViewById(R.id.lytAmbient);
        timeText = (TextView)findViewById(R.id.txtTime);
        timeText.getPaint().setAntiAlias(false);

        setAmbientEnabled();

        // Lets the screen turn on when the activity is launched, e.g. by /start-remote from the
        // phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        client = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        lastTouchTime = new Date().getTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Disconnecting drops the capability listener and connection, so onResume must reconnect
        // and onConnected registers again.
        if (client.isConnected()) {
            Wearable.CapabilityApi.removeCapabilityListener(client, this, "roku_remote_mobile");
            client.disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Reapplies the screen flag on each resume so a preference saved while paused takes
        // effect.
        applyScreenFlag();
        super.onResume();
        if (!client.isConnected()) {
            client.connect();
        }
    }
}
