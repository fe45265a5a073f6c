/*
 * Keeps a history of battery readings and triggers widget redraws. On each battery-changed
 * broadcast it writes the reading into the batterystat table, then asks UpdateService to refresh
 * every widget of the three provider classes. On a configuration change it only asks for a forced
 * refresh and stores nothing. Any exception is caught and logged, so the broadcast never fails.
 */
package com.galvotro.batterygraphwidget.free;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BatteryGraphInfo extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
				// A reading of exactly 100 clears the whole history first, so the table is empty
				// and the full-charge row becomes the first of a new graph. A missing level extra
				// defaults to 0 and never triggers the wipe.
				if (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) == 100) {
					String deleteText = "DELETE FROM " + DatabaseHelper.batterystatTable + ";";
					db.execSQL(deleteText);
				}
				// Rows are sorted by Time ascending, so moveToLast lands on the newest row. With a
				// null projection the columns come back in creation order, so index 0 is Time and
				// index 1 is Level.
				Cursor cur = db.query(DatabaseHelper.batterystatTable, null, null, null, null, null, DatabaseHelper.colTime, null);
				if (cur.moveToLast()) {
					// Same level as the latest row: refresh that row instead of adding a new one
					if (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) == cur.getInt(1)) {
						ContentValues values = new ContentValues();
						values.put(DatabaseHelper.colVoltage, intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
						values.put(DatabaseHelper.colTemperature, intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
						values.put(DatabaseHelper.colStatus, intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
						// The row is matched by its Time, which is left unchanged. Each row
						// therefore keeps the moment a level was first seen. For example, level 57
						// at t=1000 is inserted, and 57 again at t=2000 only refreshes voltage,
						// temperature and status. A later 56 adds a new row.
						db.update(DatabaseHelper.batterystatTable, values, "Time = " + cur.getLong(0), null);
					} else {
						ContentValues values = new ContentValues();
						// Wall-clock milliseconds since the epoch.
						values.put(DatabaseHelper.colTime, System.currentTimeMillis());
						values.put(DatabaseHelper.colLevel, intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
						values.put(DatabaseHelper.colVoltage, intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
						values.put(DatabaseHelper.colTemperature, intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
						values.put(DatabaseHelper.colStatus, intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
						db.insert(DatabaseHelper.batterystatTable, null, values);
					}
				} else {
					// This branch runs on an empty table: on the first run, or right after the
					// wipe at level 100.
					ContentValues values = new ContentValues();
					values.put(DatabaseHelper.colTime, System.currentTimeMillis());
					values.put(DatabaseHelper.colLevel, intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
					values.put(DatabaseHelper.colVoltage, intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
					values.put(DatabaseHelper.colTemperature, intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
					values.put(DatabaseHelper.colStatus, intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
					db.insert(DatabaseHelper.batterystatTable, null, values);
				}
				// Cursor and database are closed before any service starts, so UpdateService opens
				// its own connection.
				cur.close();
				db.close();
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				// Ids are fetched per provider class because getAppWidgetIds only returns
				// instances of the exact component given. Each widget size has to be queried
				// separately and the results merged.
				List<Integer> updateWidgets = new ArrayList<Integer>();
				for (int id : manager.getAppWidgetIds(new ComponentName(context, BatteryGraphWidget2x1.class))) {
					updateWidgets.add(id);
				}
				for (int id : manager.getAppWidgetIds(new ComponentName(context, BatteryGraphWidget3x1.class))) {
					updateWidgets.add(id);
				}
				for (int id : manager.getAppWidgetIds(new ComponentName(context, BatteryGraphWidget.class))) {
					updateWidgets.add(id);
				}
				for (int id : updateWidgets) {
					// One service start per widget, each carrying only that widget's id.
					Intent forceUpIntent = new Intent(context, UpdateService.class);
					forceUpIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
					context.startService(forceUpIntent);
				}
			} else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				// No reading is stored here. The same fan-out runs, but every intent is flagged
				// with force set to 1.
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				List<Integer> updateWidgets = new ArrayList<Integer>();
				for (int id : manager.getAppWidgetIds(new ComponentName(context, BatteryGraphWidget2x1.class))) {
					updateWidgets.add(id);
				}
				for (int id : manager.getAppWidgetIds(new ComponentName(context, BatteryGraphWidget3x1.class))) {
					updateWidgets.add(id);
				}
				for (int id : manager.getAppWidgetIds(new ComponentName(context, BatteryGraphWidget.class))) {
					updateWidgets.add(id);
				}
				for (int id : updateWidgets) {
					Intent forceUpIntent = new Intent(context, UpdateService.class);
					forceUpIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
					forceUpIntent.putExtra("force", 1);
					context.startService(forceUpIntent);
				}
			}
		} catch (Exception ex) {
			// Failures, including database errors, end here and are only logged, so no widget
			// refresh is requested for that broadcast.
			Log.e("BatteryGraphWidget", "Exception in BatteryGraphInfo", ex);
		}
	}
}
