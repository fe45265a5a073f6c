/*
 * Checks how UpdateService draws widget 5 from the history that BatteryGraphInfo records. This
 * covers its texts, status icon, graph size and pixel colours, its tap action, the per-widget
 * options read from default preferences, and how it treats starts without extras or without an id.
 * Each draw puts one reading through BatteryGraphInfo.onReceive and then starts the service for id
 * 5, and the view is read back from the shadow AppWidgetManager. setUp runs the first start, which
 * must come before the others.
 */
package com.galvotro.batterygraphwidget.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

/** Drawing a 4x1 widget (id 5) from the recorded history, and the service that does it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateServiceTest {
	private static final int ID = 5;
	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager widgets;
	private UpdateService service;

	@Before
	public void placeWidget() throws Exception {
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.addInstalledProvider(HomeScreen.providers(app).get(0));
		// The id is bound straight to the BatteryGraphWidget component rather than through the
		// provider info.
		widgets.bindAppWidgetId(ID, new ComponentName(app, BatteryGraphWidget.class));
		service = Robolectric.buildService(UpdateService.class).create().get();
		// This first start registers the battery receiver and draws nothing; the last test checks
		// both.
		service.onStartCommand(new Intent(app, UpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID), 0, 1);
	}

	private View draw(int level, int status) {
		// Voltage 4100 mV and temperature 312 tenths are fixed. Only level and status vary.
		new BatteryGraphInfo().onReceive(app, HomeScreen.battery(level, 4100, 312, status));
		service.onStartCommand(new Intent(app, UpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID), 0, 2);
		return widgets.getViewFor(ID);
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static int icon(View widget) {
		// The icon is identified by the drawable resource it was created from.
		return shadowOf(((ImageView) widget.findViewById(R.id.batteryicon)).getDrawable()).getCreatedFromResId();
	}

	private static Bitmap graph(View widget) {
		return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.graph)).getDrawable()).getBitmap();
	}

	@Test
	public void drawsTheNewestReadingAndOpensSettingsOnTap() {
		View widget = draw(55, BatteryManager.BATTERY_STATUS_CHARGING);
		assertEquals("55%", text(widget, R.id.level));
		// The voltage text ends with a space.
		assertEquals("4100mV ", text(widget, R.id.voltage));
		// 312 tenths gives 31.2 °C.
		assertEquals("31.2\u00B0C", text(widget, R.id.temperature));
		assertEquals(R.drawable.ic_widget_charging, icon(widget));
		assertEquals(320, graph(widget).getWidth());
		// In portrait, the graph bitmap is 320 x 100. In landscape, it is 424 x 74.
		assertEquals(100, graph(widget).getHeight());

		widget.findViewById(R.id.widget).performClick();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		assertEquals(ID, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals("file:///bogus" + ID, settings.getDataString());
	}

	@Test
	public void statusIconFollowsChargingAndLowLevel() {
		// Charging shows the charging icon even at 15%. The low icon appears at 20% when not
		// charging, while 21% discharging does not get it.
		assertEquals(R.drawable.ic_widget_charging, icon(draw(15, BatteryManager.BATTERY_STATUS_CHARGING)));
		assertEquals(R.drawable.ic_widget_discharging, icon(draw(21, BatteryManager.BATTERY_STATUS_DISCHARGING)));
		assertEquals(R.drawable.ic_widget_low_battery, icon(draw(20, BatteryManager.BATTERY_STATUS_NOT_CHARGING)));
	}

	@Test
	public void optionsChooseScaleVisibilityAndTapAction() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("temperature_scale_" + ID, "f").putString("action_" + ID, "stats").commit();
		View widget = draw(60, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// 31.2 × 9 / 5 + 32 = 88.16, shown to one decimal as 88.2.
		assertEquals("88.2\u00B0F", text(widget, R.id.temperature));
		widget.findViewById(R.id.widget).performClick();
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(app).getNextStartedActivity().getAction());

		for (String option : new String[] { "icon_", "level_", "voltage_", "temperature_" }) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(option + ID, false).commit();
		}
		widget = draw(60, BatteryManager.BATTERY_STATUS_DISCHARGING);
		for (int view : new int[] { R.id.batteryicon, R.id.level, R.id.voltage, R.id.temperature }) {
			assertEquals(View.GONE, widget.findViewById(view).getVisibility());
		}
		// A hidden voltage is also left with empty text.
		assertEquals("", text(widget, R.id.voltage));
	}

	@Test
	public void graphLineIsColouredByLevelOverFillAndBackground() {
		// One reading draws a flat line at height 100 - level on the 320 x 100 graph.
		int[][] cases = { { 5, 0xFFFF0000 }, { 20, 0xFFF5EE1B }, { 50, 0xFF00DD00 } };
		for (int[] c : cases) {
			SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
			// Emptying the history leaves each case a single reading and so a flat line.
			db.delete(DatabaseHelper.batterystatTable, null, null);
			db.close();
			Bitmap graph = graph(draw(c[0], BatteryManager.BATTERY_STATUS_DISCHARGING));
			assertEquals(c[1], graph.getPixel(160, 100 - c[0]));
		}
		Bitmap graph = graph(widgets.getViewFor(ID));
		// The last case drew level 50 at y 50. Above it, y 10 shows the background colour, and
		// below it, y 90 shows the fill colour.
		assertEquals(0x40000000, graph.getPixel(160, 10));
		assertEquals(0x88000000, graph.getPixel(160, 90));
		// The corner pixel is transparent while corners are on.
		assertEquals(0, graph.getPixel(0, 0));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("corner_" + ID, false).commit();
		// force=1 makes the service redraw without a new reading, so the corner setting takes
		// effect.
		service.onStartCommand(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID).putExtra("force", 1), 0, 3);
		assertEquals(0x40000000, graph(widgets.getViewFor(ID)).getPixel(0, 0));
	}

	@Test
	public void graphIsSizedPerOrientation() {
		// Switching to landscape resources changes the graph size.
		RuntimeEnvironment.setQualifiers("+land");
		Bitmap graph = graph(draw(70, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals(424, graph.getWidth());
		assertEquals(74, graph.getHeight());
	}

	@Test
	public void firstStartRegistersLaterStartsDrawAndBadStartsAreSkipped() {
		Intent reading = HomeScreen.battery(40, 3900, 300, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertFalse(shadowOf(app).getReceiversForIntent(reading).isEmpty());
		assertNull(widgets.getViewFor(ID));

		// A start without extras and a start with force but no id each log a message and draw
		// nothing.
		service.onStartCommand(new Intent(), 0, 2);
		service.onStartCommand(new Intent().putExtra("force", 1), 0, 3);
		assertNull(widgets.getViewFor(ID));
		assertTrue(ShadowLog.getLogsForTag("BatteryGraphWidget").stream().anyMatch(l -> l.msg.equals("Extras is null")));
		assertTrue(ShadowLog.getLogsForTag("BatteryGraphWidget").stream().anyMatch(l -> l.msg.contains("invalid widget ID")));

		// The broadcast reaches the receiver that the first start registered. Its queued start
		// then draws the widget.
		app.sendBroadcast(reading);
		HomeScreen.runStarts(app, service);
		assertEquals("40%", text(widgets.getViewFor(ID), R.id.level));

		service.onDestroy();
		// onDestroy unregisters the battery receiver.
		assertTrue(shadowOf(app).getReceiversForIntent(reading).isEmpty());
	}
}
