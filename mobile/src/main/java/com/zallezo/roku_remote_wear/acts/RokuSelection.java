/*
 * ArrayAdapter over the given RokuDevice list, drawn with the platform's one-line row, so each row
 * shows the device's toString().
 */
package com.zallezo.roku_remote_wear.acts;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zallezo.roku_remote_wear.RokuDevice;

import java.util.List;

/**
 * The list of discovered and saved Rokus shown by DeviceAct.
 */
public class RokuSelection extends ArrayAdapter<RokuDevice> {
	public RokuSelection(Context context, List<RokuDevice> rokus) {
		super(context, android.R.layout.simple_list_item_1, rokus);
	}
}
