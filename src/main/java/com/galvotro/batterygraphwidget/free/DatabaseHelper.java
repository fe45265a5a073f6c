/*
 * Opens the app's SQLite database and creates its two tables. The package-private constants give
 * the table and column names used by the receiver and provider. Column order in batterystat
 * matters, because BatteryGraphInfo reads Time and Level by index.
 */
package com.galvotro.batterygraphwidget.free;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	static final String batterystatTable = "batterystat";
	static final String widgetTable = "widget";
	static final String dbName = "com.galvotro.batterygraphwidget.free.db";
	static final String colTime = "Time";
	static final String colLevel = "Level";
	static final String colVoltage = "Voltage";
	static final String colTemperature = "Temperature";
	static final String colStatus = "Status";
	static final String colId = "WidgetId";
	static final String colInitialized = "Initialized";
	
	public DatabaseHelper(Context context) {
		// Schema version 1: onCreate runs only when the database file does not exist yet.
		super(context, dbName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No primary key or uniqueness constraint, so rows with equal Time values are accepted.
		// Rows are told apart only by the Time the receiver writes.
		String statTableFormat = "CREATE TABLE %s (%s %s, %s %s, %s %s, %s %s, %s %s);";
		String statTableString = String.format(statTableFormat, batterystatTable,
				colTime, "INTEGER",
				colLevel, "INTEGER",
				colVoltage, "INTEGER",
				colTemperature, "INTEGER",
				colStatus, "INTEGER");
		db.execSQL(statTableString);
		// One row per widget id, which BatteryGraphWidget deletes and counts to decide whether
		// UpdateService is still needed.
		String widgetTableFormat = "CREATE TABLE %s (%s %s, %s %s);";
		String widgetTableString = String.format(widgetTableFormat, widgetTable,
				colId, "INTEGER",
				colInitialized, "INTEGER");
		db.execSQL(widgetTableString);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
