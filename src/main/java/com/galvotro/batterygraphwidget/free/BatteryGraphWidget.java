/*
 * Provides the shared behaviour of every widget size. onUpdate passes each widget id to
 * UpdateService, which does the drawing. onDeleted removes the per-widget preference keys and the
 * widget-table row. It then stops UpdateService once the shared widget table has no rows left.
 */
package com.galvotro.batterygraphwidget.free;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

public class BatteryGraphWidget extends AppWidgetProvider {
	public static final int LEVEL_GOOD = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_CRITICAL = 3;
	
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
	}
	
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	
	public void onDeleted(Context context, int[] appWidgetIds) {
		try {
			SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
			for (int id : appWidgetIds) {
				// Preference keys are suffixed with the widget id, so only settings of the deleted
				// widget are removed. Settings of other widgets stay.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.remove("action_" + id);
				editor.remove("background_color_" + id);
				editor.remove("fill_color_" + id);
				editor.remove("good_color_" + id);
				editor.remove("warn_color_" + id);
				editor.remove("critical_color_" + id);
				editor.remove("line_thickness_" + id);
				editor.remove("corner_" + id);
				editor.remove("icon_" + id);
				editor.remove("level_" + id);
				editor.remove("voltage_" + id);
				editor.remove("temperature_" + id);
				editor.remove("temperature_scale_" + id);
				// commit writes synchronously, once for each deleted id.
				editor.commit();
				db.delete(DatabaseHelper.widgetTable, DatabaseHelper.colId + " = " + id, null);
			}
			super.onDeleted(context, appWidgetIds);
			// The widget table is shared by all sizes, so the service stops only when no widget of
			// any size still has a row.
			Cursor cur = db.query(DatabaseHelper.widgetTable, null, null, null, null, null, null);
			if (cur.getCount() == 0) {
				Intent serviceIntent = new Intent(context, UpdateService.class);
				context.stopService(serviceIntent);
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			Log.d("BatteryGraphWidget", "Exception on delete: ", e);
		}
	}
	
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			// The service is started once per id, and this method returns without waiting for any
			// redraw.
			Intent updateIntent = new Intent(context, UpdateService.class);
			updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			context.startService(updateIntent);
		}
	}
}
