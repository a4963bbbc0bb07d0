/*
 * Finds Rokus on the local network by sending an SSDP M-SEARCH for roku:ecp and collecting replies
 * until a receive times out. Each reply with a uuid and a location becomes a RokuDevice, named
 * from the friendlyName in the device's description XML. refreshRokus merges these with stored
 * devices: stored names override discovered ones for the same uuid, and stored entries without a
 * uuid are added. It then sorts the list by name and replaces App.rokus. It does blocking network
 * I/O, so it belongs off the main thread.
 */
package com.zallezo.roku_remote_wear;

import android.app.Activity;
import android.util.Log;

import com.zallezo.roku_remote_wear.db.RokuDbAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RokuFinder {
    private String getFriendlyName(String friendlyUrl, String uuid) {
    	// This default is kept when the fetch or parse fails, or when the tag is not found after
    	// position 0.
    	String friendlyName = "Roku - " + uuid;
        try {
        	URL url = new URL(friendlyUrl);
        	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        	
        	urlConnection.setRequestMethod("GET");
        	
        	BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        	
        	StringBuilder responseBuilder = new StringBuilder();
        	String line = null;
        	try {
        		line = in.readLine();
                while (line != null) {
                	// Lines are joined without separators, so the tag search works on a single
                	// string.
                	responseBuilder.append(line);
                	line = in.readLine();
                }
            } finally {
            	in.close();
            }
        	
        	String response = responseBuilder.toString();
        	
        	int nameStart = response.indexOf("<friendlyName>");
        	
        	if (nameStart > 0) {
        		int nameEnd = response.indexOf("</friendlyName>", nameStart+"<friendlyName>".length());
        		friendlyName = response.substring(nameStart+"<friendlyName>".length(), nameEnd).trim();
        	}
        } catch (Exception e) {
        	Log.e("REMOTE_WEAR", "getFriendlyName", e);
        }
        return friendlyName;
    }
    
    private List<RokuDevice> discoverDevices() {
    	List<RokuDevice> list = new ArrayList<RokuDevice>();
        DatagramSocket c = null;
        try
        {
            c = new DatagramSocket();
            // Each receive waits up to 2 seconds, so the search ends after 2 seconds pass with no
            // reply.
            c.setSoTimeout(2000);

            byte[] sendData;
            // Replies longer than 1024 bytes are truncated to the buffer size.
            byte[] receiveData = new byte[1024];

            String req =
                "M-SEARCH * HTTP/1.1\n" +
                "Host: 239.255.255.250:1900\n" +
                "Man: \"ssdp:discover\"\n" +
                "ST: roku:ecp\n";

            sendData = req.getBytes();
            // The target defaults to the SSDP multicast group on port 1900 unless the ssdp.address
            // system property overrides it.
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, 
                    InetAddress.getByName(System.getProperty("ssdp.address", "239.255.255.250")), 1900);
            c.send(sendPacket);

            boolean loop = true;

            // Collect answers until the receive timeout ends the search
            while (true == loop)
            {
                DatagramPacket receivePacket =
                    new DatagramPacket(receiveData, receiveData.length);
                try
                {
                    c.receive(receivePacket);
                }
                catch (IOException e)
                {
                    // Any IOException, including the timeout, ends the loop; replies already
                    // parsed stay in the list.
                    loop = false;
                    continue;
                }

                String response = new String(receivePacket.getData(), 0, receivePacket.getLength());
                parseResponse(list, response);
            }
        }
        catch (Exception ex)
        {
            Log.e("REMOTE_WEAR", "RokuFinder.findRokus Error: ", ex);
        }
        finally
        {
            if (c != null) c.close();
        }
        return list;
    }
    
    private void parseResponse(List<RokuDevice> list, String response) {
    	if (response != null && response.length() > 0) {
            // Headers are matched in a lowercase copy, but values are cut from the original. ASCII
            // keeps the same length under US lowercasing, so the indices line up.
            String responseInLowerCase = response.toLowerCase(Locale.US);
            
            String uuid = null;
            String location = null;
            String friendlyName = null;

            int uuIDStart = responseInLowerCase.indexOf("uuid:roku:ecp:");
            if (uuIDStart > 0) {
            	uuid = response.substring(uuIDStart+"uuid:roku:ecp:".length(), response.indexOf('\r', uuIDStart+"uuid:roku:ecp:".length())).trim();
            }
            
            int locationStart = responseInLowerCase.indexOf("location:");
            if (locationStart > 0) {
            	location = response.substring(locationStart+"location:".length(), response.indexOf('\r', locationStart+"location:".length())).trim();
            }
            
            if (uuid != null && location != null) {
    			// The name is fetched synchronously, so later replies wait in the socket buffer
    			// during this request.
    			friendlyName = getFriendlyName(location, uuid);
    			list.add(new RokuDevice(uuid, location, friendlyName));
    		}
        }
    }
    
    public void refreshRokus(Activity activity) {
    	try {
			List<RokuDevice> devices = discoverDevices();
			List<RokuDevice> dbDevices = new ArrayList<RokuDevice>();
			
			RokuDbAdapter adapter = new RokuDbAdapter(activity);
			// If the database read fails, dbDevices stays empty and the adapter is still closed.
			try {
				adapter.open();
	            dbDevices = adapter.getRokus();
			} catch (Exception e) {
				Log.e("REMOTE_WEAR", "RokuFinder.addRokus.db", e);
			} finally {
				adapter.close();
			}
			
			for (RokuDevice d : devices) {
				for (RokuDevice dbd : dbDevices) {
					// Matching is by uuid through RokuDevice.equals, and a stored non-null name
					// replaces the discovered one.
					if (d.equals(dbd)) {
						if (dbd.getFriendlyName() != null) {
							d.setFriendlyName(dbd.getFriendlyName());
						}
					}
				}
			}
			
			for (RokuDevice dbd : dbDevices) {
				// Stored entries without a uuid never match a discovered device, so they are added
				// separately.
				if (dbd.getUuid() == null) {
					devices.add(dbd);
				}
			}

			// Sorts by friendly name through RokuDevice.compareTo.
			Collections.sort(devices);
			((App)activity.getApplication()).rokus.clear();
			((App)activity.getApplication()).rokus.addAll(devices);
    	} catch (Exception e) {
    		// A failure before the clear leaves App.rokus unchanged.
    		Log.e("REMOTE_WEAR", "RokuFinder.addRokus Error: ", e);
    	}
    }
}
