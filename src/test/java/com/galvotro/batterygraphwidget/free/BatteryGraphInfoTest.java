/*
 * Feeds battery-change intents to BatteryGraphInfo and checks both what it stores and what it
 * starts. The history table is read back sorted by time, and the widget views come from the shadow
 * AppWidgetManager. Before each test, each provider from HomeScreen.providers is bound to ids 1, 2
 * and 3 in manifest order, so the tests expect three widgets.
 */
package com.galvotro.batterygraphwidget.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Battery history and redraws, with one widget of each size placed (ids 1 to 3). */
@RunWith(RobolectricTestRunner.class)
public class BatteryGraphInfoTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager widgets;

	@Before
	public void placeWidgets() throws Exception {
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = 1;
		for (AppWidgetProviderInfo info : HomeScreen.providers(app)) {
			widgets.addInstalledProvider(info);
			widgets.bindAppWidgetId(id++, info.provider);
		}
	}

	private void receive(int level, int voltage) {
		// Only level and voltage vary. Temperature is fixed at 300 tenths, the status is
		// discharging, and HomeScreen.battery sets the scale to 100.
		new BatteryGraphInfo().onReceive(app, HomeScreen.battery(level, voltage, 300, BatteryManager.BATTERY_STATUS_DISCHARGING));
	}

	/** Each row as time, level and voltage, oldest first. */
	private List<long[]> history() {
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		Cursor cur = db.query(DatabaseHelper.batterystatTable, null, null, null, null, null, DatabaseHelper.colTime);
		List<long[]> rows = new ArrayList<long[]>();
		while (cur.moveToNext()) {
			// Columns are read by position, so the table must keep time, level and voltage as its
			// first three columns.
			rows.add(new long[] { cur.getLong(0), cur.getLong(1), cur.getLong(2) });
		}
		cur.close();
		db.close();
		return rows;
	}

	@Test
	public void eachReadingIsRecordedAndRedrawsEveryWidget() {
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		// This first start comes before any reading. UpdateServiceTest shows that the service
		// registers its battery receiver then, which is what lets the broadcast below arrive.
		service.onStartCommand(new Intent(app, UpdateService.class), 0, 1);
		app.sendBroadcast(HomeScreen.battery(42, 3900, 300, BatteryManager.BATTERY_STATUS_DISCHARGING));
		// runStarts hands the service every start the reading queued, so all three widgets are
		// drawn.
		HomeScreen.runStarts(app, service);
		assertEquals(1, history().size());
		for (int id = 1; id <= 3; id++) {
			assertEquals("42%", ((TextView) widgets.getViewFor(id).findViewById(R.id.level)).getText().toString());
		}
	}

	@Test
	public void sameLevelRefreshesTheNewestRowAndANewLevelAddsOne() throws Exception {
		receive(80, 4000);
		long firstSeen = history().get(0)[0];
		// The sleep makes a second row's time differ from the first. A kept time therefore proves
		// that the row was refreshed and not replaced.
		Thread.sleep(5);
		receive(80, 3990);
		assertEquals(1, history().size());
		assertEquals(firstSeen, history().get(0)[0]);
		assertEquals(3990, history().get(0)[2]);

		Thread.sleep(5);
		receive(79, 3980);
		assertEquals(2, history().size());
		assertEquals(79, history().get(1)[1]);
	}

	@Test
	public void fullChargeWipesTheHistory() throws Exception {
		// Levels 98 and 99 each add a row. Reaching 100 must leave only the 100 row.
		receive(98, 4100);
		Thread.sleep(5);
		receive(99, 4150);
		Thread.sleep(5);
		receive(100, 4200);
		assertEquals(1, history().size());
		assertEquals(100, history().get(0)[1]);
	}

	@Test
	public void configurationChangeForcesARedrawOfEveryWidget() {
		new BatteryGraphInfo().onReceive(app, new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		Set<Integer> forced = new HashSet<Integer>();
		Intent start;
		// The loop drains every queued start. Each must carry force=1, and together they must
		// cover ids 1 to 3 with none missing.
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(1, start.getIntExtra("force", 0));
			forced.add(start.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}
		assertEquals(Set.of(1, 2, 3), forced);
	}
}
