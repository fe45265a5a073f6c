/*
 * Drives the widget providers with raw AppWidgetManager broadcasts and checks the service starts
 * and stops they queue and the stored state they remove. Widgets come from HomeScreen, which runs
 * the real configure screen, so both settings and widget-table rows exist before a deletion.
 */
package com.galvotro.batterygraphwidget.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The providers' lifecycle, through the broadcasts that the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class BatteryGraphWidgetTest {
	private final Application app = RuntimeEnvironment.getApplication();


	@Test
	public void updateStartsTheServiceOncePerWidget() {
		// Ids 4 and 9 were never bound. The provider starts the service for each id it is given
		// anyway.
		new BatteryGraphWidget3x1().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 4, 9 }));
		assertEquals(4, shadowOf(app).getNextStartedService().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(9, shadowOf(app).getNextStartedService().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// Exactly one start per id, in array order, with nothing left over.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void deletingClearsSettingsAndRowsAndTheLastStopsTheService() throws Exception {
		int[] ids = new int[2];
		for (int i = 0; i < 2; i++) {
			// Placing through the configure screen and pressing OK is what adds the widget-table
			// rows counted below.
			ids[i] = HomeScreen.placeAndConfirm(app, HomeScreen.providers(app).get(1));
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		// Each widget's settings live under these prefixes followed by its id.
		String[] keys = { "action_", "background_color_", "fill_color_", "good_color_", "warn_color_", "critical_color_",
				"line_thickness_", "corner_", "icon_", "level_", "voltage_", "temperature_", "temperature_scale_" };
		for (String key : keys) {
			// The values are strings whatever their real type. Only their presence is checked.
			settings.edit().putString(key + ids[0], "set").putString(key + ids[1], "set").commit();
		}

		new BatteryGraphWidget2x1().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
		for (String key : keys) {
			assertFalse(key, settings.contains(key + ids[0]));
			assertTrue(key, settings.contains(key + ids[1]));
		}
		assertEquals(1, widgetRows());
		// Deleting one widget of two must not stop the shared UpdateService.
		assertNull(shadowOf(app).getNextStoppedService());

		new BatteryGraphWidget2x1().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[1]));
		assertEquals(0, widgetRows());
		// Deleting the last widget removes its row and stops the service.
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	private int widgetRows() {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		Cursor cur = db.query(DatabaseHelper.widgetTable, null, null, null, null, null, null);
		int count = cur.getCount();
		cur.close();
		db.close();
		return count;
	}
}
