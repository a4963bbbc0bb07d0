/*
 * Keeps one table, rokus, in rokus.db; DbHelper creates it on first use. Callers make an adapter,
 * call open, read or write, then close, as DeviceAct does. getRokus returns the rows in _id order,
 * and saveRoku updates a matching row or inserts a new one.
 */
package com.zallezo.roku_remote_wear.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zallezo.roku_remote_wear.RokuDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved Rokus: devices added by address (no uuid) and names given to discovered devices (by uuid).
 */
public class RokuDbAdapter {
	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) { super(context, "rokus.db", null, 1); }

		@Override
		public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE rokus (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, location TEXT, name TEXT)"); }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
	}

	private DbHelper helper;
	private SQLiteDatabase db;

	public RokuDbAdapter(Context context) { helper = new DbHelper(context); }

	/**
	 * getRokus and saveRoku use db, which stays null until this runs, so open must come first.
	 */
	public void open() { db = helper.getWritableDatabase(); }

	public void close() { helper.close(); }

	public List<RokuDevice> getRokus() {
		List<RokuDevice> list = new ArrayList<RokuDevice>();
		Cursor c = db.query("rokus", new String[] {"_id", "uuid", "location", "name"}, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) list.add(new RokuDevice(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Saves the device's name under its uuid, or, for a device without one, under its location.
	 */
	public void saveRoku(RokuDevice roku) {
		ContentValues values = new ContentValues();
		values.put("uuid", roku.getUuid());
		values.put("location", roku.getLocation());
		values.put("name", roku.getFriendlyName());
		// A uuid "u1" matches the rows with uuid u1. Without a uuid, only rows whose uuid is NULL
		// and whose location equals the given one match, so an added device never overwrites a
		// discovered device's row.
		String where = roku.getUuid() != null ? "uuid = ?" : "uuid IS NULL AND location = ?";
		String[] args = { roku.getUuid() != null ? roku.getUuid() : roku.getLocation() };
		// update returns the number of rows changed; zero means no match, so a new row is
		// inserted. Every matching row is updated.
		if (db.update("rokus", values, where, args) == 0) db.insert("rokus", null, values);
	}
}
