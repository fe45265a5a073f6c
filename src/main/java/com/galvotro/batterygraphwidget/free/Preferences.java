/*
 * Configuration and settings screen for one app widget instance, chosen by the widget id in the
 * launching intent. onCreate reads that id, presets a canceled result, builds the preference tree
 * from createPreferenceHierarchy, and then picks one of two layouts by whether the intent carries
 * a data Uri. The configure path records the widget in the database; the other path forces an
 * immediate redraw. Every preference key ends in the widget id, so several widgets keep separate
 * settings in the default SharedPreferences, and leaving the screen through pause, back or the
 * buttons asks UpdateService to refresh that same id.
 */
package com.galvotro.batterygraphwidget.free;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * Activity used both as the widget's first-time configuration step and as its later settings
 * screen. mAppWidgetId is shared by every listener and lifecycle method below, and it must be set
 * before any preference key is built.
 */
public class Preferences extends PreferenceActivity {

    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras or lacks the id, which makes
     * onCreate finish at once.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Captured at construction so the anonymous listeners can hand the activity to DatabaseHelper
     * and ColorPickerDialog as a Context without qualifying this.
     */
    private Context context = this;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Get the Intent that started us
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Set the result to RESULT_CANCELED.
        Intent resultValue = new Intent();
        // The id goes into the result so the host can match it. Until an OK handler replaces it,
        // leaving reports RESULT_CANCELED, which tells the widget host that configuration was
        // abandoned.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, resultValue);

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The return is needed so no preference keys are built with an invalid id suffix and
            // no layout is inflated.
            finish();
            return;
        }

        // Must run before findPreference below, which searches only the screen attached here.
        setPreferenceScreen(createPreferenceHierarchy());

        Preference tsPref = findPreference("temperature_scale_" + mAppWidgetId);
        // Ties the scale list to the temperature checkbox: for widget 5, unchecking
        // "temperature_5" disables "temperature_scale_5".
        tsPref.setDependency("temperature_" + mAppWidgetId);

        // A data Uri selects the settings layout with a single OK button; no Uri selects the
        // configuration layout with OK and Cancel. Both layouts must contain ok_button and the ad
        // view that is looked up after this branch.
        Uri data = intent.getData();
        if (data != null) {
            this.setContentView(R.layout.preferences);

            Button ok = (Button) findViewById(R.id.ok_button);
            ok.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // force=1 goes both to the service and into the result, unlike the plain
                    // refresh sent from onPause.
                    Intent updateIntent = new Intent(Preferences.this, UpdateService.class);
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    updateIntent.putExtra("force", 1);
                    startService(updateIntent);

                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    resultValue.putExtra("force", 1);
                    setResult(RESULT_OK, resultValue);

                    // Close the activity
                    finish();
                }
            });
        }
        else {
            this.setContentView(R.layout.configuration);

            Button ok = (Button) findViewById(R.id.ok_button);
            Button cancel = (Button) findViewById(R.id.cancel_button);

            ok.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Add a row for this widget to the widget table
                    DatabaseHelper dbHelper = new DatabaseHelper(context);
                    // A new helper and connection are opened per click and closed right after the
                    // insert.
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("WidgetId", mAppWidgetId);
                    // The row holds only the widget id and Initialized set to 0.
                    values.put("Initialized", 0);
                    db.insert("widget", null, values);
                    db.close();

                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    resultValue.putExtra("force", 1);
                    // Replaces the canceled result set in onCreate so the host keeps the new
                    // widget.
                    setResult(RESULT_OK, resultValue);

                    // Close the activity
                    finish();
                }
            });

            cancel.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Ask the service to update the widget
                    Intent updateIntent = new Intent(Preferences.this, UpdateService.class);
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    // Cancel only asks for an unforced refresh and finishes. The result stays
                    // RESULT_CANCELED from onCreate, and no row is added to the widget table.
                    startService(updateIntent);

                    // Close the activity
                    finish();
                }
            });
        }

        // Create the adView
        AdRequest request = new AdRequest();
        // Marks the emulator as a test device so it receives test ads. The AdView is found after
        // setContentView, so R.id.ad must exist in whichever layout was chosen.
        request.addTestDevice(AdRequest.TEST_EMULATOR);
        AdView adv = (AdView) findViewById(R.id.ad);
        adv.loadAd(request);
    }

    /**
     * Builds the tree in code rather than from XML so each key can carry the widget id. Order: a
     * clickable purchase entry, then the Action, Appearance (with a nested Colors screen) and
     * Options categories, all three disabled before returning.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // "Unlock"
        {
            // Sits outside the categories, so it stays enabled after the disabling at the end and
            // remains the only tappable entry.
            Preference marketPref = new Preference(this);
            marketPref.setTitle("Free Version");
            marketPref.setSummary("You are using the free version of this widget. If you wish to change any of the options below, please click here to purchase the full version.");
            marketPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the store listing through ACTION_VIEW; returning true marks the click
                    // as handled.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.galvotro.batterygraphwidget"));
                    startActivity(marketIntent);                   
                    return true;
                }
            });
            root.addPreference(marketPref);
        }
        
        // Action Category
        PreferenceCategory actionPrefCat = new PreferenceCategory(this);
        actionPrefCat.setTitle("Action");
        root.addPreference(actionPrefCat);
        {
            // Action
            ListPreference actionPref = new ListPreference(this);
            actionPref.setEntries(R.array.actions);
            actionPref.setEntryValues(R.array.actions_values);
            actionPref.setDialogTitle("Widget tap action");
            // Key per widget: id 12 stores its tap action under "action_12", and "config" is used
            // until a value is saved.
            actionPref.setKey("action_" + mAppWidgetId);
            actionPref.setTitle("Widget tap action");
            actionPref.setSummary("What to do when the user taps the widget");
            actionPref.setDefaultValue("config");
            actionPrefCat.addPreference(actionPref);
        }

        // Appearance Category
        PreferenceCategory appearancePrefCat = new PreferenceCategory(this);
        appearancePrefCat.setTitle("Appearance");
        root.addPreference(appearancePrefCat);
        {
            // Colors
            PreferenceScreen colors = getPreferenceManager().createPreferenceScreen(this);
            // Nested screen whose children open ColorPickerDialog instead of editing a value
            // themselves.
            colors.setKey("colors_screen_" + mAppWidgetId);
            colors.setTitle("Colors");
            colors.setSummary("Change the graph colors");
            appearancePrefCat.addPreference(colors);
            {
                // Background
                Preference colorPref = new Preference(this);
                colorPref.setTitle("Background");
                colorPref.setSummary("Color of the graph background");
                colorPref.setKey("background_color_" + mAppWidgetId);
                colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Preferences.this.getBaseContext());
                        // Reads the saved color or, on first use, the hardcoded default, and
                        // passes it to the dialog as its starting color.
                        int color = settings.getInt("background_color_" + mAppWidgetId, Color.parseColor("#40000000"));
                        ColorPickerDialog cpd = new ColorPickerDialog(context, new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void colorChanged(int color) {
                                // Writes only when the dialog reports a final choice; colorUpdate
                                // is left empty, so intermediate values are not stored. commit
                                // writes synchronously.
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("background_color_" + mAppWidgetId, color);
                                editor.commit();
                            }
                            @Override
                            public void colorUpdate(int color) {}
                        }, color);
                        cpd.show();
                        // Returning true consumes the click, so the preference does nothing
                        // further on its own.
                        return true;
                    }
                });
                colors.addPreference(colorPref);

                // Fill
                colorPref = new Preference(this);
                colorPref.setTitle("Fill");
                colorPref.setSummary("Color of the filled area of the graph (under the line)");
                colorPref.setKey("fill_color_" + mAppWidgetId);
                colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Preferences.this.getBaseContext());
                        // Fallback used only while nothing is saved under fill_color for this
                        // widget.
                        int color = settings.getInt("fill_color_" + mAppWidgetId, Color.parseColor("#80000000"));
                        ColorPickerDialog cpd = new ColorPickerDialog(context, new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void colorChanged(int color) {
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("fill_color_" + mAppWidgetId, color);
                                editor.commit();
                            }
                            @Override
                            public void colorUpdate(int color) {}
                        }, color);
                        cpd.show();
                        return true;
                    }
                });
                colors.addPreference(colorPref);

                // Good
                colorPref = new Preference(this);
                colorPref.setTitle("Good");
                colorPref.setSummary("Color of the line when the battery level is \"good\"");
                colorPref.setKey("good_color_" + mAppWidgetId);
                colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Preferences.this.getBaseContext());
                        int color = settings.getInt("good_color_" + mAppWidgetId, Color.parseColor("#FF00DD00"));
                        ColorPickerDialog cpd = new ColorPickerDialog(context, new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void colorChanged(int color) {
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("good_color_" + mAppWidgetId, color);
                                editor.commit();
                            }
                            @Override
                            public void colorUpdate(int color) {}
                        }, color);
                        cpd.show();
                        return true;
                    }
                });
                colors.addPreference(colorPref);

                // Warn
                colorPref = new Preference(this);
                colorPref.setTitle("Warn");
                colorPref.setSummary("Color of the line when the battery level is \"warn\"");
                colorPref.setKey("warn_color_" + mAppWidgetId);
                colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Preferences.this.getBaseContext());
                        int color = settings.getInt("warn_color_" + mAppWidgetId, Color.parseColor("#FFF5EE1B"));
                        ColorPickerDialog cpd = new ColorPickerDialog(context, new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void colorChanged(int color) {
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("warn_color_" + mAppWidgetId, color);
                                editor.commit();
                            }
                            @Override
                            public void colorUpdate(int color) {}
                        }, color);
                        cpd.show();
                        return true;
                    }
                });
                colors.addPreference(colorPref);

                // Critical
                colorPref = new Preference(this);
                colorPref.setTitle("Critical");
                colorPref.setSummary("Color of the line when the battery level is \"critical\"");
                colorPref.setKey("critical_color_" + mAppWidgetId);
                colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Preferences.this.getBaseContext());
                        // Each color entry keeps its fallback only in its own listener, so
                        // changing a default means editing this literal.
                        int color = settings.getInt("critical_color_" + mAppWidgetId, Color.parseColor("#FFFF0000"));
                        ColorPickerDialog cpd = new ColorPickerDialog(context, new ColorPickerDialog.OnColorChangedListener() {
                            @Override
                            public void colorChanged(int color) {
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("critical_color_" + mAppWidgetId, color);
                                editor.commit();
                            }
                            @Override
                            public void colorUpdate(int color) {}
                        }, color);
                        cpd.show();
                        return true;
                    }
                });
                colors.addPreference(colorPref);
            }

            // Line Thickness
            ListPreference lineThicknessPref = new ListPreference(this);
            lineThicknessPref.setEntries(R.array.line_thickness);
            lineThicknessPref.setEntryValues(R.array.line_thickness_values);
            lineThicknessPref.setDialogTitle("Line thickness");
            lineThicknessPref.setKey("line_thickness_" + mAppWidgetId);
            lineThicknessPref.setTitle("Line thickness");
            lineThicknessPref.setSummary("Thickness of the graph line");
            // Stored as a string like other ListPreference values, so whatever reads it must parse
            // "3.0" itself.
            lineThicknessPref.setDefaultValue("3.0");
            appearancePrefCat.addPreference(lineThicknessPref);

            // Corner
            CheckBoxPreference cornerPref = new CheckBoxPreference(this);
            cornerPref.setTitle("Rounded corners");
            cornerPref.setSummary("Draw the widget with rounded corners");
            cornerPref.setKey("corner_" + mAppWidgetId);
            // Checked means rounded corners; this default applies until the user saves a choice
            // for this widget.
            cornerPref.setDefaultValue(true);
            appearancePrefCat.addPreference(cornerPref);
        }
        
        // Options Category
        PreferenceCategory optionsPrefCat = new PreferenceCategory(this);
        optionsPrefCat.setTitle("Options");
        root.addPreference(optionsPrefCat);
        {
            // Icon
            CheckBoxPreference iconPref = new CheckBoxPreference(this);
            iconPref.setTitle("Show Status Icon");
            iconPref.setSummary("Show the battery status icon");
            iconPref.setKey("icon_" + mAppWidgetId);
            iconPref.setDefaultValue(true);
            optionsPrefCat.addPreference(iconPref);

            // Level
            CheckBoxPreference levelPref = new CheckBoxPreference(this);
            levelPref.setTitle("Show Battery Level");
            levelPref.setSummary("Show the battery level (percentage)");
            levelPref.setKey("level_" + mAppWidgetId);
            levelPref.setDefaultValue(true);
            optionsPrefCat.addPreference(levelPref);

            // Voltage
            CheckBoxPreference voltagePref = new CheckBoxPreference(this);
            voltagePref.setTitle("Show Voltage");
            voltagePref.setSummary("Show the battery voltage");
            voltagePref.setKey("voltage_" + mAppWidgetId);
            voltagePref.setDefaultValue(true);
            optionsPrefCat.addPreference(voltagePref);

            // Temperature
            CheckBoxPreference temperaturePref = new CheckBoxPreference(this);
            temperaturePref.setTitle("Show Temperature");
            temperaturePref.setSummary("Show the battery temperature");
            // Key referenced by setDependency in onCreate; renaming it requires changing both
            // places.
            temperaturePref.setKey("temperature_" + mAppWidgetId);
            temperaturePref.setDefaultValue(true);
            optionsPrefCat.addPreference(temperaturePref);

            // Temperature Scale
            ListPreference temperatureScalePref = new ListPreference(this);
            temperatureScalePref.setEntries(R.array.temperature_scales);
            temperatureScalePref.setEntryValues(R.array.temperature_scales_values);
            temperatureScalePref.setDialogTitle("Temperature Scale");
            temperatureScalePref.setKey("temperature_scale_" + mAppWidgetId);
            temperatureScalePref.setTitle("Temperature Scale");
            temperatureScalePref.setSummary("Show the battery temperature in Fahrenheit or Celsius");
            // Entry values come from temperature_scales_values; "c" is the value used before one
            // is chosen.
            temperatureScalePref.setDefaultValue("c");
            optionsPrefCat.addPreference(temperatureScalePref);
        }

        // Disable everything
        actionPrefCat.setEnabled(false);
        appearancePrefCat.setEnabled(false);
        optionsPrefCat.setEnabled(false);

        return root;
    }

    /*
     * This method gets called when the user is done with this activity.
     */
    public void onPause() {
        // Ask the service to update the widget
        Intent updateIntent = new Intent(this, UpdateService.class);
        // Runs each time the activity leaves the foreground, including after the finish() calls in
        // the button handlers. So OK produces a forced request followed by this unforced one.
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        startService(updateIntent);

        // The service request is sent before the superclass pause, while mAppWidgetId is still the
        // id read in onCreate.
        super.onPause();
    }
    
    /**
     * Home and Back both start a forced update and finish. Returning true consumes those keys, and
     * any other key returns false without reaching the superclass handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        
        // Catch the home button: force an update and close this activity
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent updateIntent = new Intent(Preferences.this, UpdateService.class);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            updateIntent.putExtra("force", 1);
            startService(updateIntent);
            finish();
        }
        // Catch the back button: force an update and close this activity
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent updateIntent = new Intent(Preferences.this, UpdateService.class);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            updateIntent.putExtra("force", 1);
            startService(updateIntent);
            // Back bypasses the default handling, so the host receives the result already set:
            // RESULT_CANCELED unless an OK handler ran.
            finish();
        }
        else {
            // Only Home and Back are claimed; false reports every other key as not handled here.
            result = false;
        }

        return result;
    }
    
}
