/*
 * Shows the help text resource in one TextView with 32 pixels of padding on each side, set as the
 * whole content view.
 */
package com.zallezo.roku_remote_wear.acts;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zallezo.roku_remote_wear.R;

public class HelpAct extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView help = new TextView(this);
		help.setPadding(32, 32, 32, 32);
		help.setText(R.string.help_text);
		setContentView(help);
	}
}
