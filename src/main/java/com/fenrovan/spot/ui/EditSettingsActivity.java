/*
 * Shows the app's preference screen from an XML resource under an app-compat toolbar and keeps
 * each text preference's summary showing its current value. It registers itself for
 * shared-preference changes in onCreate and unregisters in onDestroy, so the listener is attached
 * only while the activity exists. The server host seen at open is kept in oldServer. On leaving
 * through Up, a checked soft-reset box triggers Spot.instance.reinitialize(true) only if that host
 * is unchanged, and the box is then cleared.
 */
package com.fenrovan.spot.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.google.common.base.AppCompatPreferenceActivity;

public class EditSettingsActivity
    extends AppCompatPreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private AppCompatDelegate mDelegate;

  private String oldServer;

  private AppCompatDelegate getDelegate() {
    if (mDelegate == null) {
      mDelegate = AppCompatDelegate.create(this, null);
    }
    return mDelegate;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    setupActionBar();

    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    sharedPreferences.registerOnSharedPreferenceChangeListener(this);

    this.oldServer = Spot.settings.getUnexpandedHost();
    // The soft-reset box is unchecked on every open, so a checked value stored from an earlier
    // visit cannot trigger a reset without the user ticking it again.
    clearSoftResetCheckbox();
    updateEditTextPreferenceSummary("pref_host");
  }

  @Override
  protected void onDestroy() {
    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  private void setupActionBar() {
    // When the action_bar_root view exists, the toolbar layout is inflated into it at index 0 so
    // it sits above the preference list and becomes the support action bar. Otherwise whatever
    // action bar getSupportActionBar returns, if any, is configured.
    ViewGroup root = findViewById(R.id.action_bar_root);
    if (root != null) {
      LayoutInflater inflater = getLayoutInflater();
      View contentView = inflater.inflate(
          R.layout.activity_settings_app_bar_layout, root, /* attachToRoot= */ false);
      root.addView(contentView, 0 /* index */);
      Toolbar toolbar = findViewById(R.id.my_toolbar);
      setSupportActionBar(toolbar);
    }
    ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayShowTitleEnabled(true);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayUseLogoEnabled(false);
      ab.setTitle("Settings");
    }
  }

  private void clearSoftResetCheckbox() {
    Preference softReset = findPreference("soft_reset");
    if (softReset instanceof CheckBoxPreference) {
      CheckBoxPreference checkBoxPref = (CheckBoxPreference) softReset;
      checkBoxPref.setChecked(false);
    }
  }

  /**
   * Keys that are not text preferences are skipped, which lets onSharedPreferenceChanged pass
   * every changed key; a null or empty value shows the unexpanded host from Spot.settings instead,
   * so clearing pref_host displays that host rather than a blank summary.
   */
  public void updateEditTextPreferenceSummary(String prefKey) {
    Preference pref = findPreference(prefKey);
    if (pref instanceof EditTextPreference) {
      EditTextPreference editTextPref = (EditTextPreference) pref;
      String value = editTextPref.getText();
      if (value != null && value.length() != 0)
        pref.setSummary(value);
      else
        pref.setSummary(Spot.settings.getUnexpandedHost());
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items other than Up are consumed without action.
    int id = item.getItemId();
    if (id == android.R.id.home) {
      // Check for a soft reset request
      Preference softReset = findPreference("soft_reset");
      if (softReset instanceof CheckBoxPreference) {
        CheckBoxPreference checkBoxPref = (CheckBoxPreference) softReset;
        if (checkBoxPref.isChecked() && oldServer.equals(Spot.settings.getUnexpandedHost())) {
          Spot.instance.reinitialize(true);
        }
        checkBoxPref.setChecked(false);
      }
      finish();
    }
    // Consume event...
    return true;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    updateEditTextPreferenceSummary(key);
  }
}
