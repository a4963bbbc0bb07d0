/*
 * Background listener that serves requests from a paired watch. A "/control-roku" message is
 * passed to a non-interactive RemoteCommander as a key name, and failures go back on "/err". A
 * "/check-iap" message sets the verification key, binds the Play billing service and, once setup
 * succeeds, loads owned in-app purchases on a worker thread. The inventory result is posted back
 * through a Handler, and onInventoryResult then sets App.instantWatchPurchased and reports it on
 * "/update-iap". The flags billingSupported and disposed, and billingService, are shared between
 * the binder callbacks, the worker thread and the message handler.
 */
package com.zallezo.roku_remote_wear;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zallezo.roku_remote_wear.acts.billing.BillingException;
import com.zallezo.roku_remote_wear.acts.billing.BillingResult;
import com.zallezo.roku_remote_wear.acts.billing.Inventory;
import com.zallezo.roku_remote_wear.acts.billing.Purchase;
import com.zallezo.roku_remote_wear.acts.billing.SkuDetails;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MobileRemoteListener extends WearableListenerService {
	private App app;
	
	private BillingHelper billingHelper = new BillingHelper();
	
	private GoogleApiClient apiClient;
	/**
	 * Filled asynchronously from the connected-nodes callback; until it is set, sendToWatch sends
	 * nothing.
	 */
	private Node remoteNode;
	
	private ServiceConnection serviceConnection;
	private IInAppBillingService billingService;
	
	/**
	 * Becomes true only after isBillingSupported returns 0; while it is true, bindBillingService
	 * does not bind again.
	 */
	boolean billingSupported = false;
	/**
	 * Set once in unbindBillingService and never cleared, so after destruction canUseBilling stays
	 * false.
	 */
	boolean disposed = false;
	
	private String publicKey = null;

	/**
	 * Pages through owned purchases using API version 3 and the continuation token. A non-zero
	 * service code is returned at once, and a reply missing any of the three lists gives -1002.
	 * Each entry (the value named sku holds the purchase data string) is checked against
	 * publicKey. Verified entries go into inv, and failures only set a flag, so the remaining
	 * entries and pages are still read and -1003 is returned at the end.
	 */
	private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		String continueToken = null;
		boolean verificationFailed = false;

		do {
			Bundle owned = billingService.getPurchases(3, getApplicationContext().getPackageName(), itemType, continueToken);

			int response = billingHelper.responseCodeFromBundle(owned);
			if (response != 0) {
				return response;
			}
			if (!owned.containsKey("INAPP_PURCHASE_ITEM_LIST") || !owned.containsKey("INAPP_PURCHASE_DATA_LIST") || !owned.containsKey("INAPP_DATA_SIGNATURE_LIST")) return -1002;

			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String sku = purchaseDataList.get(i);
				String signature = signatureList.get(i);

				if (com.zallezo.roku_remote_wear.acts.billing.Security.verifyPurchase(publicKey, sku, signature)) {
					Purchase purchase = new Purchase(itemType, sku,signature);
					inv.addPurchase(purchase);
				} else {
					verificationFailed = true;
				}
			}
			// A null or empty token ends the loop.
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));

		if (verificationFailed) return -1003;
		return 0;
	}

	/**
	 * Builds the SKU list from owned SKUs plus any extras not already present. An empty list
	 * returns 0 without calling the service. A reply without DETAILS_LIST returns its response
	 * code, or -1002 if that code is 0.
	 */
	private int queryDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.addAll(inv.getAllOwnedSkus(itemType));
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}
		if (skuList.size() == 0) return 0;
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle skuDetails = billingService.getSkuDetails(3, getApplicationContext().getPackageName(), itemType, querySkus);

		if (!skuDetails.containsKey("DETAILS_LIST")) {
			int response = billingHelper.responseCodeFromBundle(skuDetails);
			if (response != 0) {
				return response;
			} else {
				return -1002;
			}
		}

		ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		for (String thisResponse : responseList) {
			SkuDetails d = new SkuDetails(itemType, thisResponse);
			inv.addSkuDetails(d);
		}
		return 0;
	}

	/**
	 * Always returns an Inventory, which may be partly filled. Non-zero codes stop the query
	 * early, exceptions are logged, and neither reaches the caller.
	 */
	private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
		Inventory inv = new Inventory();
		if (!canUseBilling() || !isBillingReady()) return inv;
		
		try {
			int r = queryPurchases(inv, "inapp");
			if (r != 0) return inv;
			if (querySkuDetails) {
				r = queryDetails("inapp", inv, moreItemSkus);
				if (r != 0) return inv;
			}
			
		} catch (Exception e) {
			Log.e("REMOTE_WEAR", "queryInventory ERROR: ", e);
		}
		
		return inv;
	}
	
	private void refreshBilling() {
		// The key has to be set before binding, because a successful setup goes straight on to the
		// inventory load, which verifies signatures with it.
		setPublicKey(billingHelper.getFullKey());
		bindBillingService();
	}
	
	private void onSetupResult(BillingResult result) {
		// Success starts the inventory load; any failure code only shows a toast.
		if (result.isSuccess()) reloadInventory();
		else Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
	}

	private void onInventoryResult(BillingResult result, Inventory inv) {
		// If the purchase exists but fails the package, SKU or payload check, the flag keeps its
		// previous value. It is set to false only when the result fails or no such purchase
		// exists.
		if (result.isSuccess() && inv != null && inv.getPurchase("instant_watch_edition") != null) {
			Purchase purchase = inv.getPurchase("instant_watch_edition");
			
			// Accept the purchase only for this package, the expected item and the expected payload
			if (getPackageName().equals(purchase.getPackageName()) && "instant_watch_edition".equals(purchase.getSku())
					&& BillingHelper.getSecret().equals(purchase.getDeveloperPayload())) {
				app.instantWatchPurchased = true;
			}
		} else {
			app.instantWatchPurchased = false;
		}
		
		// The flag is sent as the text "true" or "false" in every case.
		sendToWatch("/update-iap", "" + app.instantWatchPurchased);
	}

	private void sendToWatch(String path, String msg) {
		// The message is encoded in the platform default charset, and the callback ignores the
		// send result.
		if (remoteNode != null)
			Wearable.MessageApi.sendMessage(apiClient, remoteNode.getId(), path, msg.getBytes()).setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
				@Override
				public void onResult(MessageApi.SendMessageResult sendMessageResult) {
					if (sendMessageResult.getStatus().isSuccess()) {
					}
				}
			});
	}
	
	private void refreshInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus) {
		// The Handler is bound to the calling thread's looper, so onInventoryResult runs on that
		// thread and not on the worker.
		final Handler handler = new Handler();
		
		if (!canUseBilling() || !isBillingReady()) return;
		
		new Thread(new Runnable() {
			public void run() {
				// Starts as success (code 0); only a BillingException replaces it.
				BillingResult result = new BillingResult(0, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventorySync(querySkuDetails, moreSkus);
				} catch (BillingException ex) {
					result = ex.getResult();
				}

				// After unbindBillingService has run, the result is dropped and not delivered.
				if (!disposed) {
					final BillingResult resultCopy = result;
					final Inventory invCopy = inv;
					handler.post(new Runnable() {
						public void run() { 
							onInventoryResult(resultCopy, invCopy); 
						}
					});
				}
			}
		}).start();
	}
	
	private Inventory queryInventorySync(boolean querySkuDetails, List<String> moreItemSkus) throws BillingException {
		return queryInventory(querySkuDetails, moreItemSkus, null);
	}
	
	private void reloadInventory() {
		loadInventory();
	}
	
	private void setPublicKey(String p) {
        publicKey = p;
    }
	
	private void bindBillingService() {
        // Nothing happens once disposed, or when a previous connection already confirmed support.
        if (!canUseBilling()) return;
        
        if (billingSupported) {
        	return;
        }
        
        serviceConnection = new ServiceConnection() {
        	@Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (disposed) return;
                billingService = IInAppBillingService.Stub.asInterface(service);

                String packageName = getApplicationContext().getPackageName();
                try {
                    // Checks in-app support with API version 3. A non-zero code is reported as it
                    // is and leaves billingSupported false.
                    int response = billingService.isBillingSupported(3, packageName, "inapp");
                    if (response != 0) {
                    	onSetupResult(new BillingResult(response, null));
                    	return;
                    }
                    // Must be set before onSetupResult(0) below, because the inventory load it
                    // triggers checks isBillingReady.
                    billingSupported = true;
                }
                catch (RemoteException e) {
                	// A failing binder call is reported as -1001.
                	onSetupResult(new BillingResult(-1001, null));
        			Log.e("REMOTE_WEAR", "queryInventory ERROR: ", e);
        			return;
                }
                
                onSetupResult(new BillingResult(0, null));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package means only that package's billing
        // service can be bound.
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> intentServices = getApplicationContext().getPackageManager().queryIntentServices(serviceIntent, 0);
        if (intentServices.isEmpty()) {
        	// With no matching service, code 3 ("Billing Unavailable" in describeResponse) is
        	// reported.
        	onSetupResult(new BillingResult(3, null));
        } else {
        	getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
	}
	
	private void unbindBillingService() {
		// Clears the state even if no bind happened; from here on every billing entry point
		// returns early.
		billingSupported = false;
		if (serviceConnection != null) {
			getApplicationContext().unbindService(serviceConnection);
		}
		disposed = true;
		serviceConnection = null;
        billingService = null;
	}
	
	/**
	 * Returns whether billing is still usable, and shows a toast when the service has been
	 * disposed.
	 */
	private boolean canUseBilling() {
		if (disposed) {
            Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
        }
        return !disposed;
	}
	
	/**
	 * Returns whether setup succeeded, and shows a toast when it has not.
	 */
	private boolean isBillingReady() {
		if (!billingSupported) {
            Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
        }
        return billingSupported;
	}
	
	private void loadInventory() {
		refreshInventoryAsync(true, null);
    }
	
	@Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // connect is asynchronous, so the node lookup below may run before the connection
        // finishes.
        if (!apiClient.isConnected()) {
        	apiClient.connect();
        }
        
        // The sender is resolved in a callback, so remoteNode keeps its previous value until this
        // completes.
        Wearable.NodeApi.getConnectedNodes(apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult nodes) {
            	for (Node node : nodes.getNodes()) {
            		if (node.getId().equals(messageEvent.getSourceNodeId())) {
            			remoteNode = node;
            			break;
            		}
            	}
            }
        });
        
        // The payload, decoded with the default charset, becomes the last path segment of the ECP
        // URL; for example "Home" becomes ".../keypress/Home".
        String request = new String(messageEvent.getData());
        if (messageEvent.getPath().equals("/control-roku")) {
        	RemoteCommander commander = new RemoteCommander(this, false);
        	String errorCode = commander.sendKeypress(request);
        	
        	// A non-interactive commander returns "1" only when no Roku is selected; HTTP failures
        	// are reported later as "2" through sendError.
        	if (errorCode != null) {
        		sendError(errorCode);
        	}
        } else if (messageEvent.getPath().equals("/check-iap")) {
        	refreshBilling();
        }
    }
	
	public void sendError(String errorCode) {
        sendToWatch("/err", errorCode);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		app = (App) getApplication();
		// The client is built here but connected lazily in onMessageReceived.
		apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
	}

	@Override
	public void onDestroy() {
		try {
			if (apiClient.isConnected()) {
	    		// Cleanup errors are logged and not thrown, so unbindBillingService below still
	    		// runs.
	    		Wearable.CapabilityApi.removeCapabilityListener(apiClient, this, "roku_remote_watch");
	        	apiClient.disconnect();
	        }
		} catch (Exception e) {
			Log.e("REMOTE_WEAR", "MobileRemoteListener.onDestroy", e);
		}
		unbindBillingService();
		super.onDestroy();
	}
}
