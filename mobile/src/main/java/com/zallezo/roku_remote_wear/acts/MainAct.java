/*
 * Runs the phone-side main screen, which sends remote-control key presses, links to a paired watch
 * over the Wearable API, and sells a one-time in-app item through the Play billing service.
 * onCreate builds the API client, seeds the watch preferences, inflates the layout for the current
 * orientation, binds billing and listens for connectivity changes. onResume connects the client,
 * and onConnected keeps track of the reachable node that sendMessage targets. Billing goes from
 * binding, to isBillingSupported, to background inventory queries; their results set
 * app.instantWatchPurchased, which is then sent to the watch. A stored press counter decides when
 * an ad loads and when a rating prompt is due.
 */
package com.zallezo.roku_remote_wear.acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zallezo.roku_remote_wear.App;
import com.zallezo.roku_remote_wear.BillingHelper;
import com.zallezo.roku_remote_wear.R;
import com.zallezo.roku_remote_wear.RemoteCommander;
import com.zallezo.roku_remote_wear.RokuFinder;
import com.zallezo.roku_remote_wear.acts.billing.BillingException;
import com.zallezo.roku_remote_wear.acts.billing.BillingResult;
import com.zallezo.roku_remote_wear.acts.billing.Inventory;
import com.zallezo.roku_remote_wear.acts.billing.Purchase;
import com.zallezo.roku_remote_wear.acts.billing.Security;
import com.zallezo.roku_remote_wear.acts.billing.SkuDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * The activity itself is the connection callback and the capability listener, so the same instance
 * goes to the client builder and to add/removeCapabilityListener.
 */
public class MainAct extends android.support.v7.app.AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, CapabilityApi.CapabilityListener {

	private GoogleApiClient apiClient;
	/**
	 * The watch node that sendMessage targets. It is null when the capability has no nodes or the
	 * connection failed or was suspended, and then messages are not sent.
	 */
	private Node connectedNode;

	private Menu optionsMenu = null;
	/**
	 * onCreate stores this activity in app.mainActivity and onDestroy clears it.
	 */
	public App app;
	/**
	 * Registered in onCreate and unregistered in onDestroy. Only connectivity-change broadcasts
	 * trigger rediscovery or clearing of the device list.
	 */
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ((intent != null) && ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())))
				onConnectivityChanged();
		}
	};
	/**
	 * remoteCount matches the stored REMOTE_COUNT only after incrementRemoteCount has run in this
	 * instance. Before that it is 0, which is a multiple of both 11 and 20.
	 */
	private int lastOrientation, remoteCount = 0;
	private TextView selectedRokuText;
	/**
	 * inventoryLoaded becomes true once isBillingSupported returns 0. billingDisposed is set in
	 * unbindBillingService and never reset, so every later billing call only shows a toast.
	 */
	boolean inventoryLoaded = false, billingDisposed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((App)getApplication());
		app.mainActivity = this;
		// The client is only built here; onResume connects it and onPause disconnects it.
		apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
		initDefaultPrefs();
		// Must run before onResume, which writes to selectedRokuText.
		applyLayout();
		initBilling();
		registerConnectivityReceiver();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// The listener is added before the one-off query, so both the current reachable set and
		// later changes update connectedNode.
		Wearable.CapabilityApi.addCapabilityListener(apiClient, this, "roku_remote_watch");
		Wearable.CapabilityApi.getCapability(apiClient, "roku_remote_watch", CapabilityApi.FILTER_REACHABLE).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
			@Override
			public void onResult(CapabilityApi.GetCapabilityResult nodes) {
				// A failed query leaves connectedNode unchanged.
				if (nodes.getStatus().isSuccess()) updateConnectedNodes(nodes.getCapability());
			}
		});
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		connectedNode = null;
	}

	@Override
	public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
		updateConnectedNodes(capabilityInfo);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		connectedNode = null;
	}

	private void updateConnectedNodes(CapabilityInfo capabilityInfo) {
		Set<Node> nodes = capabilityInfo.getNodes();
		if (nodes.isEmpty())
			connectedNode = null;
		else
			connectedNode = pickConnectedNode(nodes);
	}

	public void sendMessage(final String path, String text) {
		// With no node, only the two user-started paths show a toast; others, such as /update-iap,
		// are dropped silently.
		if (connectedNode == null) {
			if ("/start-remote".equals(path) || "/save-pref".equals(path))
				Toast.makeText(this, R.string.watch_not_found, Toast.LENGTH_SHORT).show();
		} else {
			// getBytes uses the platform default charset; the watch receives the raw bytes under
			// the given path.
			Wearable.MessageApi.sendMessage(apiClient, connectedNode.getId(), path, text.getBytes()).setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
				@Override
				public void onResult(MessageApi.SendMessageResult sendMessageResult) {
					// Success and failure toasts exist only for /start-remote and /save-pref.
					if (sendMessageResult.getStatus().isSuccess()) {
						if("/start-remote".equals(path)) {
							Toast.makeText(MainAct.this, R.string.check_watch, Toast.LENGTH_SHORT).show();
						}
						else if("/save-pref".equals(path)){
							Toast.makeText(MainAct.this, R.string.pref_set_watch, Toast.LENGTH_SHORT).show();
						}
					} else if(path.equals("/start-remote")) {
						Toast.makeText(MainAct.this, R.string.error_open_watch, Toast.LENGTH_SHORT).show();
					}
					else if("/save-pref".equals(path)){
						Toast.makeText(MainAct.this, R.string.error_connect_watch, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	// Returns the first nearby node, or the last node if none is nearby
	private Node pickConnectedNode(Set<Node> nodes) {
		// Stays null for a null or empty set.
		Node result = null;
		if (nodes != null) { for (Node node : nodes) { result = node; if (node.isNearby()) break; } }
		return result;
	}

	private void applyLayout() {
		// Kept so that onConfigurationChanged re-inflates only when the orientation really
		// changes.
		lastOrientation = getResources().getConfiguration().orientation;
		// Any orientation other than portrait, including undefined, uses the landscape layout.
		setContentView(lastOrientation == Configuration.ORIENTATION_PORTRAIT?R.layout.main_act_port:R.layout.main_act_land);
		selectedRokuText = (TextView)findViewById(R.id.txtSelRoku);
	}

	// Stores the default watch preferences when they have not been set yet
	private void initDefaultPrefs() {
		// Reading with default true and then with default false tells an absent key from a stored
		// one. An absent key reads true then false, so the default is written; a stored true or
		// false skips the write.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WATCH_SCREEN_ON", true)){ if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WATCH_SCREEN_ON", false))  PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("WATCH_SCREEN_ON", false).commit(); }
		// Same absence test, but here the default written is true.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WATCH_VIBRATE_TOUCH", true)){ if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WATCH_VIBRATE_TOUCH", false))  PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("WATCH_VIBRATE_TOUCH", true).commit(); }
	}

	InterstitialAd interstitialAd;
	/**
	 * Set by the ad listener and polled by waitForInterstitialAd; loadInterstitialAd resets both
	 * before each new load.
	 */
	boolean adFailedToLoad, adClosed;

	private void loadInterstitialAd() {
		adFailedToLoad = adClosed = false;
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				adClosed = true;
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adFailedToLoad = true;
			}
		});
		// Loading is asynchronous. showInterstitialAd does nothing until isLoaded reports true.
		interstitialAd.loadAd(new AdRequest.Builder().build());
	}

	private void showInterstitialAd() { if((interstitialAd != null)&&(interstitialAd.isLoaded())) interstitialAd.show(); }

	private String publicKey = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 15075, the one startUpgrade uses, is routed to billing.
		if (requestCode == 15075) handleBuyIntentResult(requestCode, resultCode, data);
	}

	private void setPublicKey(String pk) { publicKey = pk; }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// setContentView creates fresh views, so the device label is restored from SEL_DEV_NAME,
		// or from the select prompt when none is stored.
		if(lastOrientation != newConfig.orientation) { applyLayout(); selectedRokuText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("SEL_DEV_NAME", getString(R.string.select_roku))); }
		super.onConfigurationChanged(newConfig);
	}

	private IInAppBillingService billingService;
	private ServiceConnection billingConnection;
	private int purchaseRequestCode;
	private String pendingItemType;
	private Purchase currentPurchase;

	/**
	 * When Play services are missing, it shows a dialog and returns false. A recoverable error
	 * shows the platform fix dialog; cancelling it, or closing the unsupported dialog, finishes
	 * the activity. onResume does not use the return value.
	 */
	private boolean checkPlayServices() {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (errorCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 1001);
				errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { finish(); } });
				errorDialog.show();
			} 
			else {
				new AlertDialog.Builder(this)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int id) { finish(); } })
				.setMessage(R.string.dev_no_support).setCancelable(false).setTitle(R.string.google_play).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Used as a guard before each billing step; it reports failure with a toast as well as by
	 * returning false.
	 */
	private boolean isBillingAvailable() {
		if(billingDisposed) Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		return !billingDisposed;
	}

	private boolean isInventoryLoaded() { 
		if(!inventoryLoaded) Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		return inventoryLoaded; 
	}

	/**
	 * The key has to be set before any purchase is verified. appHelper is a field initializer, so
	 * it already exists when onCreate calls this.
	 */
	private void initBilling() { setPublicKey(appHelper.getFullKey()); bindBillingService(); }

	private void bindBillingService() {
		if(isBillingAvailable()) {
			// Binding is skipped once isBillingSupported has succeeded, so a repeat call does not
			// open a second connection.
			if (!inventoryLoaded) {
				billingConnection = new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
						billingService = null;
					}
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						// A connection that arrives after unbindBillingService is ignored.
						if(!billingDisposed) {
							billingService = IInAppBillingService.Stub.asInterface(service);
							Context context = getApplicationContext();
							String packageName = context.getPackageName();
							try {
								// API version 3, in-app type. A non-zero response goes to
								// onBillingResult, which only shows the no_bill toast.
								int response = billingService.isBillingSupported(3, packageName, "inapp");
								if (response != 0) { onBillingResult(new BillingResult(response, null)); return; }
								else inventoryLoaded = true;
							} catch (RemoteException exre) {
								onBillingResult(new BillingResult(-1001, null));
								Log.e("REMOTE_WEAR", "queryInventory ERROR: ", exre);
								return;
							}
							// Success reaches onBillingResult only after inventoryLoaded is set,
							// because refreshPurchases passes through isInventoryLoaded.
							onBillingResult(new BillingResult(0, null));
						}
					}
				};

				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				// Binds only if the store billing service resolves; otherwise code 3 goes to
				// onBillingResult and shows no_bill.
				if(!getApplicationContext().getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
					getApplicationContext().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
				}
				else onBillingResult(new BillingResult(3, null));
			}
		}
	}

	private void unbindBillingService() {
		// Called from onDestroy. After this, every billing guard fails, and background inventory
		// threads skip posting their results.
		inventoryLoaded = false;
		if (billingConnection != null) { Context context = getApplicationContext(); context.unbindService(billingConnection); }
		billingDisposed = true;
		billingConnection = null;
		billingService = null;
	}

	private Inventory queryInventorySync(boolean querySkuDetails, List<String> moreItemSkus) throws BillingException { return queryInventory(querySkuDetails, moreItemSkus, null); }

	private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus, List<String> moreSubsSkus) {
		Inventory inv = new Inventory();
		// If either guard fails, an empty Inventory is returned.
		if(isBillingAvailable() && isInventoryLoaded()) {
			try {
				// Non-zero codes from the fetch helpers only stop further fetching. The partly
				// filled Inventory is returned either way, and exceptions are logged rather than
				// passed on.
				int r = fetchOwnedPurchases(inv, "inapp");
				if (r != 0) return inv;
				if (querySkuDetails) {
					r = fetchSkuDetails("inapp", inv, moreSkus);
					if (r != 0) return inv;
				}
			} catch (Exception re) { Log.e("REMOTE_WEAR", "queryInventory ERROR: ", re); }
		}
		return inv;
	}

	private void launchPurchase(Activity act, String sku, int requestCode, String payload) { launchPurchaseFlow(act, sku, requestCode, payload, "inapp"); }

	private void launchPurchaseFlow(Activity act, String sku, int requestCode, String extraData, String itemType) {
		if(isBillingAvailable() && isInventoryLoaded()) {
			try {
				Bundle buyIntentBundle = billingService.getBuyIntent(3, getApplicationContext().getPackageName(), sku, itemType, extraData);
				int response = appHelper.responseCodeFromBundle(buyIntentBundle);
				// onPurchaseResult still runs on an error, so purchases are queried again even
				// though nothing was bought.
				if (response != 0) { onPurchaseResult(new BillingResult(response, null), (Purchase)null); } 
				else {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// Kept for handleBuyIntentResult, which rejects any other request code and
					// builds the Purchase with this item type.
					purchaseRequestCode = requestCode;
					pendingItemType = itemType;
					// The three zeros are the fill-in flags mask, the flags values and the extra
					// flags.
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
				}
			} catch (IntentSender.SendIntentException exc1) { Log.e("REMOTE_WEAR", "launchPurchaseFlow ERROR1: ", exc1); onPurchaseResult(new BillingResult(-1004, null), (Purchase)null);
			} catch (RemoteException exc2) { Log.e("REMOTE_WEAR", "launchPurchaseFlow ERROR2: ", exc2); onPurchaseResult(new BillingResult(-1001, null), (Purchase)null); }
		}
	}

	private boolean handleBuyIntentResult(int requestCode, int resultCode, Intent data) {
		// Returns false only for a foreign request code. When billing is unavailable, it returns
		// true without calling onPurchaseResult.
		if (requestCode != purchaseRequestCode) return false;
		if(isBillingAvailable() && isInventoryLoaded()) {
			if (data == null) { onPurchaseResult(new BillingResult(-1002, null), (Purchase)null); return true; }
			int responseCode = appHelper.responseCodeFromIntent(data);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// OK with code 0 verifies the purchase; OK with another code passes that code on;
			// RESULT_CANCELED gives -1005; any other result code gives -1006.
			if(resultCode == RESULT_OK && responseCode == 0) {
				if (purchaseData == null || dataSignature == null) { onPurchaseResult(new BillingResult(-1008, null), (Purchase)null); return true; }
				Purchase purchase = null;
				try {
					purchase = new Purchase(pendingItemType, purchaseData, dataSignature);
					// A purchase whose signature fails against publicKey is still passed on, but
					// with -1003, so no success toast appears.
					if (!Security.verifyPurchase(publicKey, purchaseData, dataSignature)) { onPurchaseResult(new BillingResult(-1003, null), purchase); return true; }
				} catch (JSONException e) { Log.e("REMOTE_WEAR", "IAP handleActivityResult ERROR: ", e); onPurchaseResult(new BillingResult(-1002, null), (Purchase)null); return true; }
				onPurchaseResult(new BillingResult(0, null), purchase);
			} 
			else if(resultCode == RESULT_OK) {
				onPurchaseResult(new BillingResult(responseCode, null), (Purchase)null);
			} else if(resultCode == RESULT_CANCELED) {
				onPurchaseResult(new BillingResult(-1005, null), (Purchase)null);
			} else {
				onPurchaseResult(new BillingResult(-1006, null), (Purchase)null);
			}
		}
		return true;
	}

	private int fetchSkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<>();
		// Owned SKUs come first, then extra SKUs not already listed. For example, owned [a] plus
		// extra [a, b] queries [a, b].
		skuList.addAll(inv.getAllOwnedSkus(itemType));		
		if(moreSkus != null) { for(String sku : moreSkus) if(!skuList.contains(sku)) skuList.add(sku); }
		// An empty list returns 0 with no remote call, and no SKU details are added.
		if(skuList.size() == 0) return 0;
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = billingService.getSkuDetails(3, getApplicationContext().getPackageName(), itemType, querySkus);
		// When DETAILS_LIST is missing, the bundle's own code is returned, or -1002 if that code
		// is 0.
		if(!skuDetails.containsKey("DETAILS_LIST")) {
			int response = appHelper.responseCodeFromBundle(skuDetails);
			if(response != 0) return response;
			return -1002;
		}
		for(String thisResponse : skuDetails.getStringArrayList("DETAILS_LIST")) {
			SkuDetails d = new SkuDetails(itemType, thisResponse);
			inv.addSkuDetails(d);
		}
		return 0;
	}

	private int fetchOwnedPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		String continueToken = null;
		int response;
		boolean verificationFailed = false;
		// Pages through owned items, using the continuation token, until it is null or empty.
		do {
			Bundle ownedItems = billingService.getPurchases(3, getApplicationContext().getPackageName(), itemType, continueToken);
			response = appHelper.responseCodeFromBundle(ownedItems);
			if(response != 0) return response;
			// Every page must carry all three lists. The data and signature lists are read by the
			// same index.
			if(!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) return -1002;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for(int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				// Purchases that fail verification are left out but recorded, and all pages are
				// still read. For example, three items with one bad signature add two purchases
				// and return -1003.
				if(Security.verifyPurchase(publicKey, purchaseData, signature)) {
					Purchase purchase = new Purchase(itemType, purchaseData, signature);
					inv.addPurchase(purchase);
				}
				else verificationFailed = true;
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while(!TextUtils.isEmpty(continueToken));
		if(verificationFailed) return -1003;
		return 0;
	}

	private void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus) {
		// The Handler binds to the calling thread's looper, so onInventoryResult runs there and
		// not on the worker thread.
		final Handler handler = new Handler();
		if(isBillingAvailable() && isInventoryLoaded()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					BillingResult result = new BillingResult(0, "Inventory refresh successful.");
					Inventory inv = null;
					try {
						inv = queryInventorySync(querySkuDetails, moreItemSkus);
					} catch (BillingException ex) {
						result = ex.getResult();
					}
					// Results that arrive after unbindBillingService are dropped.
					if(!billingDisposed) {
						final BillingResult result_f = result;
						final Inventory inv_f = inv;
						handler.post(new Runnable() {
							@Override
							public void run() {
								onInventoryResult(result_f, inv_f);
							}
						});
					}
				}
			}).start();
		}
	}

	private void refreshPurchases() { queryPurchases(); }

	private void queryPurchases() {
		// Starts two independent queries, one that adds the upgrade SKU for details and one for
		// owned SKUs only. Each posts its own onInventoryResult, so the flag is left by whichever
		// finishes last.
		queryInventoryAsync(true, Arrays.asList("instant_watch_edition"));
		queryInventoryAsync(true, null);
	}

	/**
	 * Purchases are always queried again afterwards, so app.instantWatchPurchased is decided in
	 * onInventoryResult.
	 */
	private void onPurchaseResult(BillingResult result, Purchase purchase) {
		if(result.isSuccess()) {
			if((purchase != null) && (purchase.getSku().equals("instant_watch_edition"))) { 
				Toast.makeText(this, R.string.purch_no_ads, Toast.LENGTH_LONG).show(); 
			}
		}
		refreshPurchases();
	}

	private void onBillingResult(BillingResult result) { if(result.isSuccess()) { refreshPurchases(); } else Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show(); }

	private void onInventoryResult(BillingResult result, Inventory inv) {
		if(result.isSuccess() && (inv != null) && (inv.getPurchase("instant_watch_edition") != null)) {
			currentPurchase = inv.getPurchase("instant_watch_edition");
			// A purchase counts only if its package, SKU and developer payload match; the payload
			// is the BillingHelper.getSecret value that startUpgrade passed in. A purchase that
			// exists but fails these checks leaves the flag unchanged; the flag is cleared only on
			// a failed result or when there is no purchase.
			if(getPackageName().equals(currentPurchase.getPackageName()) && "instant_watch_edition".equals(currentPurchase.getSku()) && BillingHelper.getSecret().equals(currentPurchase.getDeveloperPayload())) { app.instantWatchPurchased = true; }
		}
		else { app.instantWatchPurchased = false; }
		// Sent to the watch as the string true or false. With no node, it is dropped without a
		// toast.
		sendMessage("/update-iap", app.instantWatchPurchased + "");
	}

	@Override 
	protected void onDestroy() {
		// The steps run in order inside one try; any exception is logged and super.onDestroy still
		// runs.
		try {
			app.mainActivity = null;
			unbindBillingService(); 
			unregisterReceiver(connectivityReceiver); 
		} 
		catch (Exception ex) { Log.e("REMOTE_WEAR", "MainAct.onDestroy", ex); }
		super.onDestroy();
	}

	private BillingHelper appHelper = new BillingHelper();

	public void openDevices(View v) { startActivity(new Intent(this, DeviceAct.class)); }

	private void startUpgrade() {
		// Owners get a restart hint instead. Otherwise the purchase uses request code 15075, which
		// onActivityResult routes back, and the secret as payload, which onInventoryResult checks
		// later.
		if(app.instantWatchPurchased) Toast.makeText(this, R.string.already_own_restart, Toast.LENGTH_LONG).show();
		else launchPurchase(this, "instant_watch_edition", 15075, BillingHelper.getSecret());
	}

	/**
	 * Cleared when SettingsAct is opened, so onPause keeps the watch connection; onResume sets it
	 * back to true.
	 */
	private boolean keepWatchLink = true;

	public void openWatchRemote(View v) { sendMessage("/start-remote", ""); }

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { getMenuInflater().inflate(R.menu.main_menu, menu); optionsMenu = menu; return true; }

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) { refreshDeviceMenu(); optionsMenu.getItem(1).setVisible(!app.instantWatchPurchased); return super.onPrepareOptionsMenu(menu); }

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuDevices: startActivity(new Intent(this, DeviceAct.class)); break;
		case R.id.mnuUpgrade: startUpgrade(); break;
		case R.id.mnuSettings: keepWatchLink = false; startActivity(new Intent(this, SettingsAct.class)); break;
		case R.id.mnuHelp: startActivity(new Intent(this, HelpAct.class)); break;
		case R.id.mnuExit: finish(); break;
		default: return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void controlRoku(View v) {
		// The counter goes up first, so shouldShowAd sees the new value: presses 11, 22 and so on
		// load an interstitial.
		incrementRemoteCount();
		// For owners, any pending ad is dropped, so waitForInterstitialAd stops at once.
		if(app.instantWatchPurchased) interstitialAd = null;
		else { if(shouldShowAd()) loadInterstitialAd(); }
		showNoNetworkToast();
		// The view's tag names the key to send.
		new RemoteCommander(this, true).sendKeypress(v.getTag().toString());
	}

	public void updateKeepScreenOn() {
		// Posted to the UI thread so it can be called from any thread; PHONE_SCREEN_ON is read on
		// each call.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(PreferenceManager.getDefaultSharedPreferences(MainAct.this).getBoolean("PHONE_SCREEN_ON", false)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// The network counts as available when Wi-Fi is connected or the MOBILE_HOTSPOT preference
		// is on, even if no Wi-Fi link exists.
		return ((networkInfo != null) && (networkInfo.isConnected())) || (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("MOBILE_HOTSPOT", false));
	}

	public void showNoNetworkToast() { if(!isNetworkAvailable()) Toast.makeText(this, R.string.no_access, Toast.LENGTH_SHORT).show(); }

	public void waitForInterstitialAd() {
		try {
			if(!app.instantWatchPurchased && !shouldAskForRating()) {
				// Blocks the calling thread for at most 20 × 500 ms = 10 s, until the ad closes,
				// fails or is dropped. Skipped for owners and when a rating prompt is due.
				for(int i = 0; interstitialAd != null && !adClosed && !adFailedToLoad && i < 20; i++) {
					Thread.sleep(500);
				}
			}
		}
		catch (Exception ex) {Log.e("REMOTE_WEAR", "MainAct.checkInterAd", ex); }
	}

	public void showRatingOrAd() {
		// A due rating prompt takes the place of the ad that round.
		if(shouldAskForRating()) showRatingDialog();
		else if(!app.instantWatchPurchased) showInterstitialAd();
	}

	@Override 
	protected void onResume() {
		super.onResume();
		showEulaIfNeeded();
		checkPlayServices();
		showNoNetworkToast();
		// Reconnects after onPause disconnected; onConnected then restores the listener and the
		// node.
		if(!apiClient.isConnected()) apiClient.connect();
		keepWatchLink = true;
		updateKeepScreenOn();
		selectedRokuText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("SEL_DEV_NAME", getString(R.string.select_roku)));
	}

	@Override 
	protected void onPause() { 
		// When keepWatchLink is false (Settings is open), the listener and the connection stay;
		// otherwise both are removed until onResume.
		if (keepWatchLink && apiClient.isConnected()) { Wearable.CapabilityApi.removeCapabilityListener(apiClient, this,"roku_remote_watch"); apiClient.disconnect(); }
		super.onPause();
	}

	private void refreshDeviceMenu() {
		// Skipped until the menu has been inflated.
		if(optionsMenu != null) { if(optionsMenu.getItem(0) != null) { optionsMenu.getItem(0).setTitle(getString(R.string.roku_devices_menu, app.rokus.size())); } }
		if(app.rokuSelection != null) { app.rokuSelection.notifyDataSetChanged(); }
	}

	private class DiscoveryTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Discovery runs off the main thread; the count toast and the menu refresh run on it
		 * afterwards.
		 */
		protected Void doInBackground(Void... params) { new RokuFinder().refreshRokus(MainAct.this); return null; }
		protected void onPostExecute(Void result) { Toast.makeText(MainAct.this, getResources().getString(R.string.roku_devices_toast, app.rokus.size()), Toast.LENGTH_SHORT).show(); refreshDeviceMenu(); }
	}

	private void registerConnectivityReceiver() { IntentFilter filter = new IntentFilter(); filter.addAction("android.net.conn.CONNECTIVITY_CHANGE"); registerReceiver(connectivityReceiver, filter); }

	/**
	 * A usable network triggers a new discovery; losing it empties app.rokus.
	 */
	private void onConnectivityChanged() { if(isNetworkAvailable()) new DiscoveryTask().execute(); else clearRokuDevices(); }

	private void clearRokuDevices() { showNoNetworkToast(); app.rokus.clear(); refreshDeviceMenu(); }

	/**
	 * Read, increment and commit at once, so the count survives restarts. For example, a stored 19
	 * becomes 20, which makes shouldAskForRating true.
	 */
	private void incrementRemoteCount() { remoteCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("REMOTE_COUNT", 0) + 1; PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("REMOTE_COUNT", remoteCount).commit(); }

	/**
	 * True on every 20th press until Yes or the don't-ask button is chosen. No leaves the prompt
	 * to appear again 20 presses later.
	 */
	private boolean shouldAskForRating() { return (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RATE_NO_ASK", false)) && ((remoteCount % 20) == 0); }

	private boolean shouldShowAd() { return (remoteCount % 11) == 0; }

	private void showEulaIfNeeded() {
		// The dialog cannot be cancelled. Declining stores refusal and finishes, so the dialog
		// shows again on the next launch.
		if(!appHelper.isEulaAccepted(this)) {
			View eulaView = LayoutInflater.from(this).inflate(R.layout.eula_dlg, null);
			TextView txtEula = (TextView)eulaView.findViewById(R.id.txtEula);
			txtEula.setText(Html.fromHtml(getString(R.string.eula_text)));
			txtEula.setMovementMethod(LinkMovementMethod.getInstance());
			new AlertDialog.Builder(this).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int id) { appHelper.setEulaAccepted(MainAct.this, true); } })
			.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int id) { appHelper.setEulaAccepted(MainAct.this, false); finish(); } })
			.setView(eulaView).setCancelable(false).setTitle(getString(R.string.eula_title)).show();
		}
	}

	private void showRatingDialog() {
		// Both Yes and the don't-ask button set RATE_NO_ASK. Yes then opens the store page, and if
		// that cannot start, no_app is shown.
		new AlertDialog.Builder(this)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				PreferenceManager.getDefaultSharedPreferences(MainAct.this).edit().putBoolean("RATE_NO_ASK", true).commit();
				try {
					Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zallezo.roku_remote_wear"));
					// NO_HISTORY keeps the store page out of the back stack once the user leaves
					// it.
					rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(rateIntent);
				}
				catch(Exception ex) { Toast.makeText(MainAct.this, R.string.no_app, Toast.LENGTH_SHORT).show(); }
			}
		}).setNeutralButton(R.string.no_ask, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int id) { PreferenceManager.getDefaultSharedPreferences(MainAct.this).edit().putBoolean("RATE_NO_ASK", true).commit(); } })
		.setNegativeButton(R.string.no, null).setTitle(R.string.rating_title).setMessage(R.string.rating_msg).show();
	}
}
