/*
 * A test harness that stands in for the home screen and the system. It reads the widget providers
 * from the manifest and their XML, binds widget ids, runs configure screens, and builds battery
 * intents. It also feeds queued service starts to one UpdateService instance and renders widget
 * views to bitmaps. The other tests call its static helpers. run ties them together: it places one
 * widget per provider, then for each reading sends it and drains the resulting starts before
 * writing PNGs.
 */
package com.galvotro.batterygraphwidget.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Plays the home screen and the system for the widget: places one widget of each size, runs
 * UpdateService with every start the app asks for, sends the battery readings of -Dbattery
 * (level:mV:tenths of °C:status, comma-separated) and prints what each widget shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {
	/**
	 * This rises with every place call, so each placed widget gets a new id starting at 1.
	 */
	private static int nextWidgetId = 1;

	/** Each widget provider that the manifest declares, with its appwidget-provider XML. */
	static List<AppWidgetProviderInfo> providers(Application app) throws Exception {
		List<AppWidgetProviderInfo> providers = new ArrayList<AppWidgetProviderInfo>();
		PackageManager pm = app.getPackageManager();
		int flags = PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA;
		for (ActivityInfo receiver : pm.getPackageInfo(app.getPackageName(), flags).receivers) {
			XmlResourceParser parser = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			// Receivers without appwidget-provider meta-data are not widgets and are skipped.
			if (parser == null) {
				continue;
			}
			// obtainAttributes reads the element under the parser, so it first moves to the root
			// start tag.
			while (parser.next() != XmlResourceParser.START_TAG) {
			}
			// The order of this array sets the indices 0 to 3 read below.
			TypedArray a = app.getResources().obtainAttributes(parser, new int[] {
					android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout, android.R.attr.configure });
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = new ComponentName(receiver.packageName, receiver.name);
			// Dimensions are converted to pixels, and 0 is used when an attribute is absent.
			info.minWidth = a.getDimensionPixelSize(0, 0);
			info.minHeight = a.getDimensionPixelSize(1, 0);
			info.initialLayout = a.getResourceId(2, 0);
			// The configure attribute is taken as a class name in the receiver's package. Each
			// provider is expected to declare one.
			info.configure = new ComponentName(receiver.packageName, a.getString(3));
			info.label = receiver.loadLabel(pm).toString();
			a.recycle();
			providers.add(info);
		}
		return providers;
	}

	/** Installs the provider, binds a new widget id to it and runs its configure screen. */
	static ActivityController<?> place(Application app, AppWidgetProviderInfo info) throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.addInstalledProvider(info);
		int id = nextWidgetId++;
		widgets.bindAppWidgetId(id, info.provider);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(info.configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// The controller is returned with the activity resumed, so callers can press its buttons
		// and later close it.
		return Robolectric.buildActivity(Class.forName(info.configure.getClassName()).asSubclass(Activity.class), configure).setup();
	}

	/** Lets a finished activity close, as the system does. */
	static void close(ActivityController<?> activity) {
		// This takes the activity through the remaining lifecycle steps.
		activity.pause().stop().destroy();
	}

	/** The widget id that the configure screen was opened for. */
	static int widgetId(Activity activity) {
		// This gives 0 when the intent carries no widget id.
		return activity.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
	}

	/** Places a widget, presses OK on its configure screen and lets it close; returns its id. */
	static int placeAndConfirm(Application app, AppWidgetProviderInfo info) throws Exception {
		ActivityController<?> activity = place(app, info);
		activity.get().findViewById(R.id.ok_button).performClick();
		close(activity);
		// The id is read from the activity's intent, which can still be read after destroy.
		return widgetId((Activity) activity.get());
	}

	/** Hands every service start the app has asked for, new ones included, to the one service. */
	static void runStarts(Application app, UpdateService service) {
		Intent start;
		int startId = 0;
		// Idling first runs posted work, such as delivering a sent broadcast, so its starts are
		// queued before draining.
		shadowOf(Looper.getMainLooper()).idle();
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			// startIds count from 1 on each call. The looper is idled again after each start
			// because a start can queue more.
			service.onStartCommand(start, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Intent battery(int level, int voltage, int temperature, int status) {
		// A scale of 100 makes the level a percentage.
		return new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
				.putExtra(BatteryManager.EXTRA_STATUS, status);
	}

	/** The widget view as the home screen shows it, laid out at the provider's size. */
	static Bitmap picture(View view, AppWidgetProviderInfo info) {
		Bitmap bitmap = Bitmap.createBitmap(info.minWidth, info.minHeight, Bitmap.Config.ARGB_8888);
		// Measuring EXACTLY at the provider's minimum size lays the view out as that size.
		view.measure(View.MeasureSpec.makeMeasureSpec(info.minWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(info.minHeight, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, info.minWidth, info.minHeight);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<AppWidgetProviderInfo> providers = providers(app);
		List<Integer> ids = new ArrayList<Integer>();
		for (AppWidgetProviderInfo info : providers) {
			ids.add(placeAndConfirm(app, info));
		}

		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		runStarts(app, service);
		// Each reading is level:mV:tenths of °C:status. For example, 95:4150:295:3 is 95%, 4150
		// mV, 29.5 °C and BATTERY_STATUS_DISCHARGING, and the last reading, with status 2, is
		// charging.
		String readings = System.getProperty("battery", "95:4150:295:3,80:4020:301:3,80:4010:305:3,15:3650:310:2");
		for (String reading : readings.split(",")) {
			String[] v = reading.split(":");
			// The values are not checked. A malformed reading fails the run with a parse or index
			// exception.
			app.sendBroadcast(battery(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3])));
			runStarts(app, service);
		}

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// ids and providers share an index because widgets were placed in provider order.
		for (int i = 0; i < ids.size(); i++) {
			int id = ids.get(i);
			View view = widgets.getViewFor(id);
			String file = "target/widget-" + id + ".png";
			// FileOutputStream throws if the target directory is missing.
			try (FileOutputStream out = new FileOutputStream(file)) {
				picture(view, providers.get(i)).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("widget " + id + " (" + providers.get(i).label + "): "
					+ ((TextView) view.findViewById(R.id.level)).getText() + " "
					+ ((TextView) view.findViewById(R.id.voltage)).getText() + " "
					+ ((TextView) view.findViewById(R.id.temperature)).getText() + " -> " + file);
		}
	}
}
