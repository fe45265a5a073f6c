/*
 * Renders a home-screen battery widget. The first start only registers a receiver for battery and
 * configuration broadcasts. Each later start reads a widget id and a force flag from the intent,
 * builds RemoteViews and pushes them through AppWidgetManager. buildUpdate loads stored battery
 * samples, draws a level-over-time graph whose line is split into colored pieces by level band,
 * and fills the icon and text views from the newest row. Graph bitmaps are cached per widget id
 * and orientation and redrawn only when needed. Per-widget preferences, keyed by name plus widget
 * id, choose colors, line width, corners, visible fields, temperature scale and click action.
 */
package com.galvotro.batterygraphwidget.free;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class UpdateService extends Service {
	/**
	 * Registered on the first onStart for battery and configuration broadcasts; being null also
	 * marks that this first start has not happened yet.
	 */
	private BatteryGraphInfo mBI = null;  
	/**
	 * Widget being rendered. It is set from each start intent and read throughout buildUpdate, so
	 * one service instance handles one widget at a time.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * A value of 1 forces a full redraw. It comes from the intent's "force" extra, is raised
	 * inside buildUpdate when no cached bitmap exists or the widget row is uninitialized, and is
	 * cleared once the graph is redrawn.
	 */
	private int mForceUpdate = 0;
	/**
	 * Newest level last drawn for each widget id; compared with the newest stored level to skip
	 * redrawing an unchanged graph.
	 */
	private Map<Integer, Integer> mCurrentLevels = new HashMap<Integer, Integer>();
	/**
	 * Finished graph bitmaps per widget id, kept apart by orientation because each orientation has
	 * its own pixel size.
	 */
	private Map<Integer, Bitmap> mPortraitBitmapCache = new HashMap<Integer, Bitmap>();
	private Map<Integer, Bitmap> mLandscapeBitmapCache = new HashMap<Integer, Bitmap>();
	/**
	 * Points at whichever cache the current orientation selected in buildUpdate; the redrawn
	 * bitmap is stored through it.
	 */
	private Map<Integer, Bitmap> cache = mPortraitBitmapCache;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The first start only creates and registers the receiver and returns without updating any
		// widget; later starts do the update.
		if (mBI == null) {
			mBI = new BatteryGraphInfo();
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			mIntentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			registerReceiver(mBI, mIntentFilter);
		} else {
			Bundle extras = intent.getExtras(); 
			if (extras != null) {
				// A missing id extra yields INVALID_APPWIDGET_ID, which is logged and skipped
				// below.
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				mForceUpdate = extras.getInt("force", 0);
				
				if (AppWidgetManager.INVALID_APPWIDGET_ID == mAppWidgetId) {
					Log.d("BatteryGraphWidget", "Error updating widget, invalid widget ID");
				}
				else {
					RemoteViews updateViews = null;
					
					try {
						// Exceptions while building are logged and this update is skipped, so one
						// failed render does not end the service.
						updateViews = buildUpdate(this);
					}
					catch (Exception e) {
						Log.e("BatteryGraphWidget", "Unhandled exception in buildUpdate()", e);
					}
					
					// buildUpdate returns null when the manager has no provider info for the id.
					if (updateViews != null) {
						try {
							AppWidgetManager manager = AppWidgetManager.getInstance(this);
							
							if ((manager != null) && (updateViews != null)) {
								manager.updateAppWidget(mAppWidgetId, updateViews);
							}

						} 
						catch (Exception e) {
							Log.e("BatteryGraphWidget", "Failed to update widget", e);
						}
					}
				}
			}
			else {
				Log.d("BatteryGraphWidget", "Extras is null");
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			if (mBI != null) {
				unregisterReceiver(mBI);
			}
		}
		catch (Exception e) {
			Log.e("BatteryGraphWidget", "Failed to unregister BroadcastReceiver", e);
		}
	}
	
	/**
	 * Masks a bitmap to a rectangle with 6-pixel rounded corners, returning a new bitmap and
	 * leaving the input as it was.
	 */
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), 
				bitmap.getHeight(), 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 6;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the rounded rectangle was painted, so the corners
		// turn transparent; the rectangle's color matters only for its opaque alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	/**
	 * Builds the whole RemoteViews for mAppWidgetId, or returns null when the widget has no
	 * provider info. It reads and may change mForceUpdate, mCurrentLevels and cache.
	 */
	private RemoteViews buildUpdate(Context context) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		Bitmap bitmap = null;
		
		// Get AppWidgetManager
		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		// Get AppWidgetProviderInfo
		AppWidgetProviderInfo appWidgetInfo = manager.getAppWidgetInfo(mAppWidgetId); 
		if (appWidgetInfo == null) {
			Log.d("BatteryGraphWidget", "We got a null appWidgetInfo!");
			updateViews = null;
		}
		else {
			/* Calculate the size of widget based on the minimum width and height and the density of the device */
			final float scale = getResources().getDisplayMetrics().density;
			// Converts the minimum size to dp and counts 74-dp cells. Example: a minWidth of 294
			// px at density 1.5 gives ceil(196) + 2 = 198, and 198 / 74 = 2 cells by integer
			// division.
			int xscale = (int) (Math.ceil(appWidgetInfo.minWidth / scale) + 2) / 74;
			int yscale = (int) (Math.ceil(appWidgetInfo.minHeight / scale) + 2) / 74;
			int xp = 0;
			int yp = 0;

			switch (this.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				// Portrait uses 80 by 100 dp per cell; with 2 cells at density 1.5, xp = 2 * 80 *
				// 1.5 + 0.5 = 240.5, which truncates to 240.
				xp = (int) ((xscale * 80 * scale) + 0.5f);
				yp = (int) ((yscale * 100 * scale) + 0.5f);

				cache = mPortraitBitmapCache;
				// A missing cached bitmap forces a redraw; the blank bitmap made here is replaced
				// during that redraw.
				bitmap = cache.get(mAppWidgetId);
				if (bitmap == null) {
					mForceUpdate = 1;
					bitmap = Bitmap.createBitmap(xp, yp, Bitmap.Config.ARGB_8888);
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				// Landscape uses 106 by 74 dp per cell.
				xp = (int) ((xscale * 106 * scale) + 0.5f);
				yp = (int) ((yscale * 74 * scale) + 0.5f);

				cache = mLandscapeBitmapCache;
				bitmap = cache.get(mAppWidgetId);
				if (bitmap == null) {
					mForceUpdate = 1;
					bitmap = Bitmap.createBitmap(xp, yp, Bitmap.Config.ARGB_8888);
				}
				break;
			}

			int currentLevel = 0;
			int lastLevel = 0;
			int lastVoltage = 0;
			int lastTemperature = 0;
			// If the table is empty, the unknown status matches no case in the icon switch below, so
			// the layout's own icon stays and the level shows as 0%.
			int lastStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
			
			DatabaseHelper dbHelper = new DatabaseHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Columns are read by index: 0 time, 1 level, 2 voltage, 3 temperature, 4 status.
			// Ordering by Time makes the list run from oldest to newest.
			Cursor cur = db.query("batterystat", null, null, null, null, null, "Time", null);
			List<BatteryStat> baselist = new ArrayList<BatteryStat>();
			
			if (cur.moveToFirst()) {
				while (cur.isAfterLast() == false) {
					baselist.add(new BatteryStat(cur.getLong(0), cur.getInt(1)));
					cur.moveToNext();
				}
			}

			// The newest row supplies the current level and the values shown as text.
			if (cur.moveToLast()) {
				currentLevel = cur.getInt(1);
				lastLevel = cur.getInt(1);
				lastVoltage = cur.getInt(2);
				lastTemperature = cur.getInt(3);
				lastStatus = cur.getInt(4);
			}

			if ((cur != null) && (!cur.isClosed())) {
				cur.close();
				cur = null;
			}
			
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			
			{
				// Column 1 of the widget row is an initialized flag. The first update that finds
				// it at 0 forces a redraw and sets it to 1, so later updates can reuse the cache.
				String where = "WidgetId = " + mAppWidgetId;
				
				cur = db.query("widget", null, where, null, null, null, null);
				
				if (cur.getCount() == 1) {
					if (cur.moveToFirst()) {
						if (cur.getInt(1) == 0) {
							mForceUpdate = 1;
							
							ContentValues values = new ContentValues();
							
							values.put("WidgetId", mAppWidgetId);
							values.put("Initialized", 1);
							
							db.update("widget", values, where, null);
						}
					}
				}
			}
			
			cur.close();
			cur = null;
			db.close();
			db = null;
			dbHelper.close();
			dbHelper = null;
			
			// Redraw when forced, when this widget has no remembered level, when the newest level
			// changed, or when no bitmap exists; otherwise the cached bitmap is shown unchanged.
			if ((mForceUpdate == 1) || 
					(mCurrentLevels.get(mAppWidgetId) == null) || 
					(currentLevel != mCurrentLevels.get(mAppWidgetId)) || 
					(bitmap == null)) {
				double lfactor;
				double tfactor;
				long timeSub;
				
				int fflevel;
				int flevel;
				int pixel;
				float level;
				
				bitmap = Bitmap.createBitmap(xp, yp, Bitmap.Config.ARGB_8888);
				mForceUpdate = 0;
				mCurrentLevels.put(mAppWidgetId, currentLevel);
				
				/* Paint to fill color background */
				Paint fill = new Paint();
				fill.setAntiAlias(true);
				fill.setStyle(Paint.Style.FILL_AND_STROKE);
				fill.setStrokeWidth(1 * scale);
				fill.setColor(sp.getInt("fill_color_" + mAppWidgetId, 0x88000000));

				/* Paint for background of graph and bar */
				Paint background = new Paint();
				background.setAntiAlias(true);
				background.setStyle(Paint.Style.FILL_AND_STROKE);
				background.setStrokeWidth(1 * scale);
				background.setColor(sp.getInt(
						"background_color_" + mAppWidgetId, 0x40000000));

				// Line width is stored as a string in dp. For example, "3.0" at density 1.5 gives
				// 4.5 px.
				float lineThickness = Float.parseFloat(sp.getString(
						"line_thickness_" + mAppWidgetId, "3.0")) * scale;

				/* Paint for line in good status */
				Paint good = new Paint();
				good.setAntiAlias(true);
				good.setStyle(Paint.Style.STROKE);
				good.setStrokeWidth(lineThickness);
				good.setStrokeJoin(Paint.Join.ROUND);
				good.setStrokeCap(Paint.Cap.BUTT);
				good.setColor(sp.getInt("good_color_" + mAppWidgetId,
						0xFF00DD00));
				good.setMaskFilter(new BlurMaskFilter(1 * scale,
						BlurMaskFilter.Blur.SOLID));

				/* Paint for line in warn status */
				Paint warn = new Paint();
				warn.setAntiAlias(true);
				warn.setStyle(Paint.Style.STROKE);
				warn.setStrokeWidth(lineThickness);
				warn.setStrokeJoin(Paint.Join.ROUND);
				warn.setStrokeCap(Paint.Cap.BUTT);
				warn.setColor(sp
						.getInt("warn_color_" + mAppWidgetId, 0xFFF5EE1B));
				warn.setMaskFilter(new BlurMaskFilter(1 * scale,
						BlurMaskFilter.Blur.SOLID));

				/* Paint for line in critical status */
				Paint critical = new Paint();
				critical.setAntiAlias(true);
				critical.setStyle(Paint.Style.STROKE);
				critical.setStrokeWidth(lineThickness);
				critical.setStrokeJoin(Paint.Join.ROUND);
				critical.setStrokeCap(Paint.Cap.BUTT);
				critical.setColor(sp.getInt("critical_color_" + mAppWidgetId,
						0xFFFF0000));
				critical.setMaskFilter(new BlurMaskFilter(1 * scale,
						BlurMaskFilter.Blur.SOLID));

				Canvas canvas = new Canvas(bitmap);
				canvas.setDensity(Bitmap.DENSITY_NONE);

				if (baselist.size() > 0) {
					tfactor = 1.0;
					timeSub = baselist.get(0).getTime();
					
					BatteryStat largest = baselist.get(baselist.size() - 1);
					
					if (baselist.size() == 1) {
						// tfactor is time units per pixel. With a single sample it goes unused,
						// because that sample is placed at xp.
						tfactor = (double) (largest.getTime() / xp);
					} else {
						// Example: samples spanning 3,600,000 over xp = 240 give 15,000 per pixel,
						// so a sample 1,800,000 after the first lands at x = 120.
						tfactor = (double) (largest.getTime() - timeSub) / xp;
					}
					// Levels 0 to 100 map to y from yp down to 0; at yp = 200, level 50 sits at y
					// = 100. Points are clamped to y >= 2 so a full battery's line is not cut off
					// at the top edge.
					lfactor = yp / 100.0;
					flevel = (int) (baselist.get(0).getLevel() * lfactor);
					Path fillpath = new Path();
					Path backpath = new Path();

					fillpath.setFillType(Path.FillType.EVEN_ODD);
					backpath.setFillType(Path.FillType.EVEN_ODD);

					// Each path starts at x = -2, outside the left edge, at the first sample's
					// height, so the line enters from beyond the border.
					fflevel = yp - flevel;
					if (fflevel < 2) {
						fillpath.moveTo(-2, 2);
						backpath.moveTo(-2, 2);
					} else {
						fillpath.moveTo(-2, yp - flevel);
						backpath.moveTo(-2, yp - flevel);
					}

					for (BatteryStat batteryStat : baselist) {
						if (baselist.size() == 1) {
							pixel = xp;
						} else {
							pixel = (int) ((batteryStat.getTime() - timeSub) / tfactor);
						}

						level = (float) (yp - (batteryStat.getLevel() * lfactor));
						if (level < 2) {
							level = 2;
						}
						
						fillpath.lineTo(pixel, level);
						backpath.lineTo(pixel, level);
					}
					
					// Closing through the bottom corners makes fillpath the area under the curve;
					// backpath closes through the top corners to cover the area above it.
					fillpath.lineTo(xp, yp);
					fillpath.lineTo(0, yp);
					fillpath.close();

					backpath.lineTo(xp, 0);
					backpath.lineTo(0, 0);
					backpath.close();

					/* Fill the area below the graph */
					canvas.drawPath(fillpath, fill);

					/* Draw background for bars and chart */
					canvas.drawPath(backpath, background);

					/* Draw a line which is colored according to the battery status */
					Path currentPath = new Path();

					fflevel = yp - flevel;
					if (fflevel < 2) {
						currentPath.moveTo(-2, 2);
					} else {
						currentPath.moveTo(-2, yp - flevel);
					}

					ListIterator<BatteryStat> li = baselist.listIterator();
					BatteryStat currentBatteryStat = li.next();

					// Walks the samples once. When the next sample is in a different level band,
					// the piece so far, ending at the last sample of the old band, is drawn in
					// that band's paint. A new piece then starts at that same point, so the pieces
					// join and the connecting segment takes the new band's color.
					while (true) {
						if (baselist.size() == 1) {
							pixel = xp;
						} else {
							pixel = (int) ((currentBatteryStat.getTime() - timeSub) / tfactor);
						}

						/* Adjust if the last segment of the graph is on the
						 * far right of the x axis. In some cases it could be skewed.
						 */
						if (li.hasNext() == false) {
							// Within 2 px of the right edge, the last point is pushed to xp + 2 so
							// the butt-capped line runs past the edge.
							if (pixel > xp - 2) {
								pixel = xp + 2;
							}
						}

						level = (float) (yp - (currentBatteryStat.getLevel() * lfactor));
						if (level < 2) {
							level = 2;
						}

						currentPath.lineTo(pixel, level);

						if (li.hasNext() == false)
							break;

						int currentStatus = currentBatteryStat.getStatus();
						currentBatteryStat = li.next();
						if (currentBatteryStat.getStatus() != currentStatus) {
							switch (currentStatus) {
							case BatteryGraphWidget.LEVEL_GOOD:
								canvas.drawPath(currentPath, good);
								break;
							case BatteryGraphWidget.LEVEL_WARN:
								canvas.drawPath(currentPath, warn);
								break;
							default:
								canvas.drawPath(currentPath, critical);
								break;
							}
							currentPath = new Path();
							
							currentPath.moveTo(pixel, level);
						}
					}

					// getStatus returns only LEVEL_GOOD, LEVEL_WARN or LEVEL_CRITICAL, so the last piece
					// is always drawn.
					switch (currentBatteryStat.getStatus()) {
					case BatteryGraphWidget.LEVEL_GOOD:
						canvas.drawPath(currentPath, good);
						break;
					case BatteryGraphWidget.LEVEL_WARN:
						canvas.drawPath(currentPath, warn);
						break;
					case BatteryGraphWidget.LEVEL_CRITICAL:
						canvas.drawPath(currentPath, critical);
						break;
					}
				}
				
				/* Round corners if option is set */
				if (sp.getBoolean("corner_" + mAppWidgetId, true)) {
					bitmap = getRoundedCornerBitmap(bitmap);
				}
				
				// A later update with the same level and orientation reuses this bitmap.
				cache.put(mAppWidgetId, bitmap);
			}

			updateViews.setImageViewBitmap(R.id.graph, bitmap);
			
			if (sp != null) {
				// lastStatus holds BatteryManager status constants from the newest row. A level of
				// 20 or less picks the low-battery icon: 20 gives the low icon and 21 the
				// discharging icon.
				switch (lastStatus) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
					updateViews.setImageViewResource(R.id.batteryicon, R.drawable.ic_widget_charging);
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				case BatteryManager.BATTERY_STATUS_FULL:
					if (lastLevel <= 20) {
						updateViews.setImageViewResource(R.id.batteryicon, R.drawable.ic_widget_low_battery);
					} else {
						updateViews.setImageViewResource(R.id.batteryicon, R.drawable.ic_widget_discharging);
					}
					break;
				}
				
				updateViews.setTextViewText(R.id.level, Integer.toString(lastLevel) + "%");
			}

			// Any action other than "config" or "stats" leaves the widget without a click handler.
			String action = sp.getString("action_" + mAppWidgetId, "config");

			if (action.equals("config")) {
				try {
					Intent defineIntent = new Intent(context,
							Preferences.class);
					defineIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
					defineIntent.putExtra(
							AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
					// PendingIntent treats intents that differ only in extras as equal, so the
					// per-widget data URI keeps each widget's configure intent apart. Without it,
					// widgets would share one PendingIntent carrying the first widget's id.
					defineIntent.setData(Uri.parse("file:///bogus"
							+ mAppWidgetId));

					PendingIntent pendingIntent = PendingIntent
							.getActivity(context, 0, defineIntent, 0);
					updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
				} catch (Exception e) {
					Log.e("BatteryGraphWidget", "Error Settings Intents", e);
				}
			} else if (action.equals("stats")) {
				/* Show a battery usage view */
				try {
					Intent defineIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
					PendingIntent pendingIntent = PendingIntent
							.getActivity(context, 0, defineIntent, 0);
					updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
				} catch (Exception e) {
					Log.e("BatteryGraphWidget", "Error setting intent", e);
				}
			}

			// Every display toggle defaults to shown.
			if (!sp.getBoolean("icon_" + mAppWidgetId, true)) {
				updateViews.setViewVisibility(R.id.batteryicon, View.GONE);
			} else {
				updateViews.setViewVisibility(R.id.batteryicon, View.VISIBLE);
			}

			if (!sp.getBoolean("level_" + mAppWidgetId, true)) {
				updateViews.setViewVisibility(R.id.level, View.GONE);
			} else {
				updateViews.setViewVisibility(R.id.level, View.VISIBLE);
			}

			if (!sp.getBoolean("voltage_" + mAppWidgetId, true)) {
				updateViews.setViewVisibility(R.id.voltage, View.GONE);
				updateViews.setTextViewText(R.id.voltage, "");
			}
			else {
				updateViews.setViewVisibility(R.id.voltage, View.VISIBLE);
				// Voltage is shown as the stored value with an "mV" suffix.
				updateViews.setTextViewText(R.id.voltage, lastVoltage + "mV ");
			}

			if (!sp.getBoolean("temperature_" + mAppWidgetId, true)) {
				updateViews.setViewVisibility(R.id.temperature, View.GONE);
				updateViews.setTextViewText(R.id.temperature, "");
			}
			else {
				String tempScale = sp.getString("temperature_scale_" + mAppWidgetId, "c");
				String scale_text = "C";
				float temp = 0;
				
				if (tempScale.equals("f")) {
					// Temperature is treated as tenths of a degree Celsius: 315 gives 31.5 °C, or
					// 31.5 * 1.8 + 32 = 88.7 °F, which is rounded to one decimal by multiplying by
					// 10, rounding and dividing back.
					temp = (float)lastTemperature / 10 * 1.8f + 32;
					float p = (float)Math.pow(10, 1.0);
					float t = Math.round(temp * p);
					temp = t / p;
					scale_text = "F";
				}
				else {
					temp = (float)lastTemperature / 10;
				}
				
				updateViews.setViewVisibility(R.id.temperature, View.VISIBLE);
				updateViews.setTextViewText(R.id.temperature, temp + "\u00B0" + scale_text);
			}
		}

		return updateViews;
	}

	/**
	 * One history sample of time and level. Status is derived from the level alone: 28 and above
	 * is LEVEL_GOOD, 13 to 27 is LEVEL_WARN, and below 13 is LEVEL_CRITICAL.
	 */
	private class BatteryStat {
		private final long time;
		private final int level;
		
		public BatteryStat(long time, int level) {
			this.time = time;
			this.level = level;
		}
		
		public long getTime() {
			return time;
		}

		public int getLevel() {
			return level;
		}
		
		public int getStatus() {
			return level >= 28 ? BatteryGraphWidget.LEVEL_GOOD : level >= 13 ? BatteryGraphWidget.LEVEL_WARN : BatteryGraphWidget.LEVEL_CRITICAL;
		}
	}
}
