/*
 * Keeps the device list in a SQLite table and turns rows into DeviceInfo objects. getDevices reads
 * every row ordered by id, and the grouping and emptiness checks build on it. updateDevice writes
 * every column from the object on each save. The helper creates the table on first open of the
 * database.
 */
package com.velnevel.iVMS.data.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnevel.iVMS.app.CustomApplication;
import com.velnevel.iVMS.entity.DeviceGroup;
import com.velnevel.iVMS.entity.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The locally stored devices, kept in SQLite.
 */
public class DeviceManager {
	private static final String TABLE = "device";
	/**
	 * Order matters: getDevices reads cursor fields by these positions, 0 to 10.
	 */
	private static final String[] COLUMNS = { "_id", "name", "ip", "port",
			"user_name", "password", "serial", "type", "channel_count",
			"push_state", "cloud" };

	private static DeviceManager instance;

	private Context context;
	private DatabaseHelper helper;

	private DeviceManager(Context context) {
		this.context = context;
		helper = new DatabaseHelper(context);
	}

	// A new application instance (a restarted process under test) opens its own database.
	public static synchronized DeviceManager getInstance() {
		if (instance == null || instance.context != CustomApplication.getInstance()) {
			instance = new DeviceManager(CustomApplication.getInstance());
		}
		return instance;
	}

	public synchronized List<DeviceInfo> getDevices() {
		List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
		// Ordered by _id, so devices come back in the order they were first stored.
		Cursor cursor = helper.getReadableDatabase().query(TABLE, COLUMNS,
				null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				DeviceInfo device = new DeviceInfo();
				device.setId(cursor.getInt(0));
				device.setName(cursor.getString(1));
				device.setIp(cursor.getString(2));
				device.setPort(cursor.getInt(3));
				device.setUserName(cursor.getString(4));
				device.setPassword(cursor.getString(5));
				device.setSerial(cursor.getString(6));
				device.setType(cursor.getInt(7));
				device.setChannelCount(cursor.getInt(8));
				device.setPushState(cursor.getInt(9));
				// The cloud column holds 0 or 1; any value other than 1 reads as a local device.
				device.setCloudDevice(cursor.getInt(10) == 1);
				devices.add(device);
			}
		} finally {
			cursor.close();
		}
		return devices;
	}

	public boolean hasDevices() {
		// Reads every row through getDevices and is true when at least one is stored.
		return !getDevices().isEmpty();
	}

	/**
	 * Local devices first, then cloud devices.
	 */
	public List<DeviceGroup> getDeviceGroups() {
		DeviceGroup local = new DeviceGroup();
		DeviceGroup cloud = new DeviceGroup();
		for (DeviceInfo device : getDevices()) {
			(device.isCloudDevice() ? cloud : local).getDevices().add(device);
		}
		List<DeviceGroup> groups = new ArrayList<DeviceGroup>();
		// The list always has two groups, local then cloud, even when either is empty.
		groups.add(local);
		groups.add(cloud);
		return groups;
	}

	/**
	 * Inserts the device when its id is 0 or not stored (the new id is set on it), else updates
	 * the row. The flag callers pass does not change what is stored.
	 */
	public synchronized boolean updateDevice(DeviceInfo device, boolean flag) {
		ContentValues values = new ContentValues();
		values.put("name", device.getName());
		values.put("ip", device.getIp());
		values.put("port", device.getPort());
		values.put("user_name", device.getUserName());
		values.put("password", device.getPassword());
		values.put("serial", device.getSerial());
		values.put("type", device.getType());
		values.put("channel_count", device.getChannelCount());
		values.put("push_state", device.getPushState());
		values.put("cloud", device.isCloudDevice() ? 1 : 0);
		SQLiteDatabase db = helper.getWritableDatabase();
		// An id of 0 or less skips the update, and an id not in the table makes update return 0;
		// both fall through to insert a new row.
		if (device.getId() > 0 && db.update(TABLE, values, "_id = ?",
				new String[] { String.valueOf(device.getId()) }) > 0) {
			return true;
		}
		long id = db.insert(TABLE, null, values);
		// insert returns -1 on failure, and the device then keeps its old id.
		if (id < 0) {
			return false;
		}
		device.setId((int) id);
		return true;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Database file devices.db at version 1; onCreate builds the table the first time it
			// is opened.
			super(context, "devices.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// name is NOT NULL, so a device without a name cannot be stored; the other defaults
			// cover inserts that omit a column.
			db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT NOT NULL, ip TEXT, port INTEGER, user_name TEXT, "
					+ "password TEXT, serial TEXT, type INTEGER NOT NULL DEFAULT 0, "
					+ "channel_count INTEGER NOT NULL DEFAULT 1, "
					+ "push_state INTEGER NOT NULL DEFAULT 0, "
					+ "cloud INTEGER NOT NULL DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
