package com.galvotro.batterygraphwidget.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened by the home screen when placing a widget or by a tap on it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private PreferenceActivity placeFirst() throws Exception {
		// The first provider is placed but not confirmed, so its screen stays open for the test.
		return (PreferenceActivity) HomeScreen.place(app, HomeScreen.providers(app).get(0)).get();
	}

	@Test
	public void placingEachSizeRecordsTheWidgetAndAsksForItsDrawing() throws Exception {
		for (AppWidgetProviderInfo info : HomeScreen.providers(app)) {
			ActivityController<?> controller = HomeScreen.place(app, info);
			Activity activity = (Activity) controller.get();
			int id = HomeScreen.widgetId(activity);
			PreferenceScreen root = ((PreferenceActivity) activity).getPreferenceScreen();
			assertEquals("Free Version", root.getPreference(0).getTitle());
			assertEquals("Action", root.getPreference(1).getTitle());
			assertNotNull(activity.findViewById(R.id.cancel_button));
			// When opened for placing, the screen shows a cancel button and the ad view.
			assertNotNull(activity.findViewById(R.id.ad));

			activity.findViewById(R.id.ok_button).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
			Cursor rows = db.query(DatabaseHelper.widgetTable, null, "WidgetId = ?", new String[] { String.valueOf(id) }, null, null, null);
			assertTrue(rows.moveToFirst());
			// After OK, the new row's second column holds 0.
			assertEquals(0, rows.getInt(1));
			rows.close();
			db.close();

			HomeScreen.close(controller);
			// The start for this widget is read after the activity has been closed.
			assertEquals(id, shadowOf(app).getNextStartedService().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		}
	}

	@Test
	public void cancelLeavesTheWidgetCancelledButRefreshes() throws Exception {
		Activity activity = placeFirst();
		activity.findViewById(R.id.cancel_button).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		// Cancelling still queues a start for the widget, but without the force extra, unlike the
		// reopened case.
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(HomeScreen.widgetId(activity), refresh.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertFalse(refresh.hasExtra("force"));
	}

	@Test
	public void startWithoutWidgetIdFinishes() {
		// With no widget id, the activity finishes cancelled before building either the preference
		// screen or the ad view.
		Activity activity = Robolectric.buildActivity(Preferences.class, new Intent()).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertNull(((PreferenceActivity) activity).getPreferenceScreen());
		assertNull(activity.findViewById(R.id.ad));
	}

	@Test
	public void reopenedSettingsForceARedraw() {
		// With this data, as sent by a tap on a drawn widget, the screen leaves out the cancel
		// button.
		Intent tap = new Intent(app, Preferences.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
				.setData(Uri.parse("file:///bogus7"));
		Activity activity = Robolectric.buildActivity(Preferences.class, tap).setup().get();
		assertNull(activity.findViewById(R.id.cancel_button));
		assertNotNull(activity.findViewById(R.id.ad));
		activity.findViewById(R.id.ok_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// OK on a reopened screen queues a start with force=1 so that the widget redraws.
		assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("force", 0));

		// Back and Home are both consumed (true). Each finishes the screen and queues a forced
		// redraw, while any other key is passed on (false).
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME }) {
			activity = Robolectric.buildActivity(Preferences.class, tap).setup().get();
			assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
			assertTrue(activity.isFinishing());
			assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("force", 0));
		}
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void freeEditionLocksTheOptionsAndLinksToTheStore() throws Exception {
		PreferenceActivity activity = placeFirst();
		PreferenceScreen root = activity.getPreferenceScreen();
		// In the free edition, entries 1 to 3 are disabled and only entry 0, the store link, stays
		// active.
		for (int i = 1; i <= 3; i++) {
			assertFalse(root.getPreference(i).isEnabled());
		}
		Preference store = root.getPreference(0);
		assertTrue(store.isEnabled());
		store.getOnPreferenceClickListener().onPreferenceClick(store);
		assertEquals(Uri.parse("market://details?id=com.galvotro.batterygraphwidget"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void colorEntryStoresThePickedColor() throws Exception {
		PreferenceActivity activity = placeFirst();
		// Colour settings are stored per widget under the prefix followed by the widget id.
		String key = "fill_color_" + HomeScreen.widgetId(activity);
		Preference fill = activity.findPreference(key);
		fill.getOnPreferenceClickListener().onPreferenceClick(fill);

		// The picker opens on the default, 50% black: a preview, then a label and a slider for
		// each of alpha, red, green and blue, then OK.
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		// The first child of the content frame is the dialog's LinearLayout. Its children are 0
		// preview, 1 alpha label, 2 alpha slider, 3 red label, 4 red slider and so on, with OK
		// last.
		ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(0x80, ((SeekBar) layout.getChildAt(2)).getProgress());
		((SeekBar) layout.getChildAt(4)).setProgress(0x40);
		// Slider moves are not saved. Only OK stores the colour.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(key));
		layout.getChildAt(layout.getChildCount() - 1).performClick();
		assertEquals(0x80400000, PreferenceManager.getDefaultSharedPreferences(app).getInt(key, 0));
		assertFalse(picker.isShowing());
	}
}
