/*
 * Lists app.rokus through a RokuSelection that onCreate stores on App and onDestroy clears, so the
 * adapter can be reached through the application only while this screen lives. A tap stores the
 * device's name and host in the default preferences and closes the screen. A long press and the
 * add button both end in saveRoku, which writes through a RokuDbAdapter opened for that one call.
 */
package com.zallezo.roku_remote_wear.acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zallezo.roku_remote_wear.App;
import com.zallezo.roku_remote_wear.R;
import com.zallezo.roku_remote_wear.RokuDevice;
import com.zallezo.roku_remote_wear.db.RokuDbAdapter;

/**
 * Lists the Rokus: a tap selects one, a long press renames it. A Roku can be added by address.
 * Saved names and devices show after the next discovery.
 */
public class DeviceAct extends Activity {
	private App app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_act);
		app = (App)getApplication();
		app.rokuSelection = new RokuSelection(this, app.rokus);
		ListView list = (ListView)findViewById(R.id.lstRokus);
		list.setAdapter(app.rokuSelection);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { selectRoku(app.rokuSelection.getItem(position)); }
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { renameRoku(app.rokuSelection.getItem(position)); return true; }
		});
	}

	@Override
	protected void onDestroy() {
		app.rokuSelection = null;
		super.onDestroy();
	}

	private void selectRoku(RokuDevice roku) {
		// commit writes synchronously, so both values are stored before finish. The screen below
		// reads them when it resumes.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("SEL_DEV_NAME", roku.getFriendlyName()).putString("SEL_DEV_URL", roku.getHost()).commit();
		finish();
	}

	private void renameRoku(final RokuDevice roku) {
		final EditText name = new EditText(this);
		name.setText(roku.getFriendlyName());
		new AlertDialog.Builder(this).setTitle(R.string.rename).setView(name)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) { saveRoku(new RokuDevice(roku.getUuid(), roku.getLocation(), name.getText().toString())); }
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public void addRoku(View v) {
		String address = ((EditText)findViewById(R.id.edtAddress)).getText().toString().trim();
		String name = ((EditText)findViewById(R.id.edtName)).getText().toString().trim();
		// An empty address does nothing, and a blank name falls back to the address text. The null
		// uuid makes saveRoku key the row by location.
		if (address.length() > 0) saveRoku(new RokuDevice(null, address, name.length() > 0 ? name : address));
	}

	private void saveRoku(RokuDevice roku) {
		RokuDbAdapter adapter = new RokuDbAdapter(this);
		try {
			adapter.open();
			adapter.saveRoku(roku);
		} finally {
			adapter.close();
		}
	}
}
