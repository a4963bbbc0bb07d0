/*
 * Sends a Roku ECP keypress as an HTTP POST to port 8060 of the device stored under SEL_DEV_URL,
 * using an AsyncTask. In interactive mode the context is cast to MainAct for toasts and ad or
 * rating prompts. Otherwise it is cast to MobileRemoteListener, and errors go back to the watch as
 * codes, so the context must match the mode.
 */
package com.zallezo.roku_remote_wear;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.zallezo.roku_remote_wear.acts.MainAct;

import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteCommander {
	private Context context;
	
	private boolean interactive;
	
    public RemoteCommander(Context context, boolean interactive) {
        this.context = context;
        this.interactive = interactive;
    }
    
    public String sendKeypress(String command) {
    	String errorCode = null;
    	
    	String selectedRokuUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("SEL_DEV_URL", null);
    	
    	if (selectedRokuUrl == null) {
    		if (interactive) {
    			Toast.makeText(context, context.getResources().getString(R.string.select_roku), Toast.LENGTH_SHORT).show();
    		} else {
    			errorCode = "1";
    		}
    	} else {
    		String commandUrl = "http://" + selectedRokuUrl + ":8060/keypress/" + command;
    		new SendCommandTask().execute(commandUrl);
    	}
    	
    	return errorCode;
    }
    
    private class SendCommandTask extends AsyncTask<String, Void, Integer> {
    	@Override
        protected Integer doInBackground(String... strings) {
            // 101 is kept when the connection fails before a status is read, and it counts as an
            // error in handleResult.
            int responseCode = 101;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(strings[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setConnectTimeout(2000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);

                // Reading the status sends the request; no body is written.
                responseCode = urlConnection.getResponseCode();
            } catch (Exception e) {
                Log.e("REMOTE_WEAR", "sendCommand", e);
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            
            // The ad wait is triggered only after a 200 in interactive mode.
            if (responseCode == 200 && interactive) {
            	((MainAct)context).waitForInterstitialAd();
            }
            
            return responseCode;
        }

        protected void handleResult(Integer result) {
        	// Every non-200 status, including 101, counts as a failure: it shows a toast with the
        	// code, or sends "2" to the watch.
        	if (result == 200) {
        		if (interactive) {
        			((MainAct)context).showRatingOrAd();
        		}
        	} else {
        		if (interactive) {
        			Toast.makeText(context, context.getResources().getString(R.string.error_roku_msg, result), Toast.LENGTH_SHORT).show();
        		} else {
        			((MobileRemoteListener)context).sendError("2");
        		}
        	}
        }
        
        @Override
        protected void onPostExecute(Integer result) {
        	handleResult(result);
        }
    }
}
