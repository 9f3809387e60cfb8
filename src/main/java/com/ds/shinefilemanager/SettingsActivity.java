/*
 * Keeps the show-hidden choice in the default shared preferences and mirrors it in static fields,
 * so other screens read it without a Context. loadAppSettings has to run before isShowHidden is
 * read, or the field keeps its start value of false. The screen's one checkbox writes the
 * preference, the field and the reload flag together on each toggle.
 */
package com.ds.shinefilemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The show-hidden-files setting, kept in the app's preferences. isShowHidden is what
 * MainActivity's listing filter reads; isReloadRequire asks MainActivity to reload the folder.
 */
public class SettingsActivity extends BaseActivity {
    private static final String KEY_SHOW_HIDDEN = "show_hidden";
    public static boolean isShowHidden = false;
    public static boolean isReloadRequire = false;

    /**
     * A missing preference reads as false, matching the field's start value.
     */
    public static void loadAppSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        isShowHidden = prefs.getBoolean(KEY_SHOW_HIDDEN, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckBox showHidden = new CheckBox(this);
        showHidden.setText(R.string.l_show_hidden);
        showHidden.setChecked(isShowHidden);
        showHidden.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Constants.Logger("show hidden " + isChecked);
                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit()
                        .putBoolean(KEY_SHOW_HIDDEN, isChecked).apply();
                isShowHidden = isChecked;
                // Set on every toggle, even one that goes back to the earlier value; nothing in
                // this class clears it.
                isReloadRequire = true;
            }
        });
        // The checkbox is the whole content view, full width and as tall as its text.
        setContentView(showHidden, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
