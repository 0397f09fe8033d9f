package com.elvobex.totalmobile;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.elvobex.totalmobile.landing.ResourceUpdater;
import com.elvobex.totalmobile.logging.LogSender;
import com.elvobex.totalmobile.preferences.RegionPref;
import com.elvobex.totalmobile.sync.submit.FNCSettings;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;

import com.elvobex.analytics.Analytics;

public class TOTALMobilePreferenceActivity extends PreferenceActivity {

	/**
	 * Find the preference for the room photo.  This is necessary because we have the use of the
	 * 'room.can' for Canada
	 *
	 * @return the preference
	 */
	private ListPreference findRoomPhotoPreference() {
		Preference roomPhoto = findPreference("photo.form.room");
		// The key changes when the region is applied, so the preference may sit under either key.
		// If neither key is found, this returns null.
		if (roomPhoto == null && findPreference("photo.form.room.can") != null) {
			roomPhoto = findPreference("photo.form.room.can");
		}
		return (ListPreference) roomPhoto;
	}

	/**
	 * Find the preference for the comp photo.  This is necessary because we use the comp.can for
	 * Canada.
	 *
	 * @return the comp photo preference
	 */
	private ListPreference findCompPhotoPreference() {
		Preference compPhoto = findPreference("photo.form.comp");
		if (compPhoto == null && findPreference("photo.form.comp.can") != null) {
			compPhoto = findPreference("photo.form.comp.can");
		}
		return (ListPreference) compPhoto;

	}

	/**
	 * Fix up photo size preferences keys and entries, based on the region.
	 */
	private void updatePhotoSizePreferences() {
		// Select the current region, so the correct preferences can be set
		RegionPref region = TOTALMobilePreferences.getPreferences().getRegion();

		// Both lookups must succeed, because the calls below dereference the results without a
		// null check.
		ListPreference roomPhotoSize = findRoomPhotoPreference();
		ListPreference compPhotoSize = findCompPhotoPreference();

		// Switch the keys and entries to the region's variants
		if (TOTALMobilePreferences.getPreferences().getRegion() == RegionPref.USA) {
			// United States
			roomPhotoSize.setKey("photo.form.room");
			roomPhotoSize.setEntries(R.array.roomphotosize_us);
			roomPhotoSize.setEntryValues(R.array.roomphotosize_values_us);
			compPhotoSize.setKey("photo.form.comp");
			compPhotoSize.setEntries(R.array.compphotosize_us);
			compPhotoSize.setEntryValues(R.array.compphotosize_values_us);
		} else if (TOTALMobilePreferences.getPreferences().getRegion() == RegionPref.Canada) {
			// Canada
			roomPhotoSize.setKey("photo.form.room.can");
			roomPhotoSize.setEntries(R.array.roomphotosize_can);
			roomPhotoSize.setEntryValues(R.array.roomphotosize_values_can);
			compPhotoSize.setKey("photo.form.comp.can");
			compPhotoSize.setEntries(R.array.compphotosize_can);
			compPhotoSize.setEntryValues(R.array.compphotosize_values_can);
		}

		// Set with the real values
		roomPhotoSize.setValue(TOTALMobilePreferences.getPreferences().getRoomFormString(region));
		compPhotoSize.setValue(TOTALMobilePreferences.getPreferences().getCompFormString(region));
	}

	private void resetLibrary() {
		String libraryPath = FilePaths.getDirectory(PathType.LibraryDirectory);
		// The library directory is removed first so that ResourceUpdater rebuilds it from scratch.
		FileUtil.deletePath(libraryPath);

		ResourceUpdater resourceUpdater = new ResourceUpdater(this, null);
		resourceUpdater.update();
	}

	/**
	 * Launch the log sender to send logs.
	 */
	private void sendLog() {
		LogSender sender = new LogSender(this);
		sender.send();
	}

	/**
	 * Set up the photo resolutions, based on whether we are using the system (or internal units).
	 *
	 * @param systemUnits     Whether we are using the system.
	 * @param resetResolution Whether or not the resolution should be reset too.  Sometimes this is
	 *                        necessary because the resolutions for the system and internal unit are
	 *                        different.
	 */
	private void setResolutionEntries(boolean systemUnits, boolean resetResolution) {
		ListPreference resolution = (ListPreference) findPreference("photo.resolution2");
		if (systemUnits) {
			resolution.setEntries(R.array.photores_system);
			resolution.setEntryValues(R.array.photores_values_system);
			// The old value may not be in the new value list, so it falls back to index 1. The
			// array therefore needs at least two entries.
			if (resetResolution)
				resolution.setValueIndex(1);
		} else {
			resolution.setEntries(R.array.photores_internal);
			resolution.setEntryValues(R.array.photores_values_internal);
			if (resetResolution)
				resolution.setValueIndex(1);
		}
	}

	/**
	 * Update regions to reflect what the region preference is set to
	 */
	private void applyRegion(RegionPref region) {

		// Get the room and comp photo size preferences
		ListPreference roomPhotoSize = findRoomPhotoPreference();
		ListPreference compPhotoSize = findCompPhotoPreference();

		// Switch the keys and entries to the region's variants
		if (region == RegionPref.USA) {
			roomPhotoSize.setKey("photo.form.room");
			roomPhotoSize.setEntries(R.array.roomphotosize_us);
			roomPhotoSize.setEntryValues(R.array.roomphotosize_values_us);
			compPhotoSize.setKey("photo.form.comp");
			compPhotoSize.setEntries(R.array.compphotosize_us);
			compPhotoSize.setEntryValues(R.array.compphotosize_values_us);
		} else if (region == RegionPref.Canada) {
			// Canada
			roomPhotoSize.setKey("photo.form.room.can");
			roomPhotoSize.setEntries(R.array.roomphotosize_can);
			roomPhotoSize.setEntryValues(R.array.roomphotosize_values_can);
			compPhotoSize.setKey("photo.form.comp.can");
			compPhotoSize.setEntries(R.array.compphotosize_can);
			compPhotoSize.setEntryValues(R.array.compphotosize_values_can);
		}
		// Set with the real value for the region
		roomPhotoSize.setValue(TOTALMobilePreferences.getPreferences().getRoomFormString(region));
		compPhotoSize.setValue(TOTALMobilePreferences.getPreferences().getCompFormString(region));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		// Request code 0 is the sketcher screen started by the "sketcher" click handler.
		if (requestCode == 0) {
			if (resultCode == 1) {
				// Result 1 from the sketcher preferences closes this screen too
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DeviceUtils.setLayoutNoLimits(this);

		setContentView(R.layout.preference);

		setTitle("Settings");

		addPreferencesFromResource(R.xml.preferences);

		CheckBoxPreference photoQuickCapturePref = (CheckBoxPreference) findPreference("photo.quickcapture");
		CheckBoxPreference photoSystemCamera = (CheckBoxPreference) findPreference("photo.systemcamera");

		// Below SDK 21, quick capture and the system camera are disabled
		if ((Build.VERSION.SDK_INT < 21)) {
			if (photoQuickCapturePref != null) {
				photoQuickCapturePref.setEnabled(false);
			}

			if (photoSystemCamera != null)
				photoSystemCamera.setEnabled(false);
		} else {
			// Disable quick capture if the system camera preference is on
			if (photoQuickCapturePref != null) {
				photoQuickCapturePref.setEnabled(!TOTALMobilePreferences.getPreferences().isSystemCamera());
			}

			// Change resolution value/entries if the setting changes
			if (photoSystemCamera != null) {
				// Passing false keeps the stored resolution and only swaps the choices to match
				// the camera setting.
				setResolutionEntries(photoSystemCamera.isChecked(), false);

				photoSystemCamera.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						// The system and internal resolution lists differ, so a toggle also resets
						// the chosen value.
						setResolutionEntries((Boolean) newValue, true);

						CheckBoxPreference photoQuickCapturePref = (CheckBoxPreference) findPreference("photo.quickcapture");
						if (photoQuickCapturePref != null) {
							photoQuickCapturePref.setEnabled(!((Boolean) newValue));
							// Turning the system camera on disables and unchecks quick capture.
							// Turning it off re-enables and checks it.
							photoQuickCapturePref.setChecked(!((Boolean) newValue));
						}

						return true;
					}
				});
			}

		}

		EditTextPreference hostPref = (EditTextPreference) findPreference("inspectionporthost");
		// This is captured once when the screen opens. Later edits are compared against this
		// value, not against the previous edit.
		final String originalHost = hostPref != null ? hostPref.getText() : null;

		if (hostPref != null) {
			hostPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue != null) {
						// The comparison ignores case, so changing only the case of the host keeps
						// the credentials.
						if (!LangUtils.stringsEqualIgnoreCase(newValue.toString(), originalHost)) {
							FNCSettings.clearCredentials();
						}
					}
					return true;
				}
			});
		}

		ListPreference prefRegionPref = (ListPreference) findPreference("region");
		// Set the preference change listener, so we can set lots of other settings when region changes
		prefRegionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					// Entry values must equal RegionPref constant names. Any other name makes
					// valueOf throw IllegalArgumentException, which is not caught here.
					RegionPref region = RegionPref.valueOf((String) newValue);
					applyRegion(region);
				} catch (ClassCastException ex) {
					// Shouldn't happen - list preference values are strings
					ex.printStackTrace();
				}
				// Returning true lets the preference store the new region.
				return true;
			}
		});

		// Set up various preference click handlers
		Preference sendLogPref = findPreference("sendlog");
		if (sendLogPref != null) {
			sendLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					sendLog();
					return true;
				}
			});
		}

		Preference resetLibraryPref = findPreference("resetlibrary");
		if (resetLibraryPref != null) {
			resetLibraryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					resetLibrary();
					return true;
				}
			});
		}

		Preference sketcherPref = findPreference("sketcher");
		if (sketcherPref != null) {
			sketcherPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(TOTALMobilePreferenceActivity.this, com.elvobex.sketcher.Prefs.class);
					startActivityForResult(intent, 0);
					return true;
				}
			});
		}

		Preference qlPaneRightPref = findPreference("qlpane_right");
		if (qlPaneRightPref != null) {
			// The right-pane option needs an extra-large screen. The popup option below only needs
			// a large one.
			final boolean bLargeScreen = DeviceUtils.isXLargeScreen(this);
			if (!bLargeScreen) {
				PreferenceGroup category = (PreferenceGroup) findPreference("category_general");
				category.removePreference(qlPaneRightPref);
			}
		}

		Preference qlPopupPref = findPreference("qlpopup");
		if (qlPopupPref != null) {
			final boolean bLargeScreen = DeviceUtils.isLargeScreen(this);
			if (!bLargeScreen) {
				PreferenceGroup category = (PreferenceGroup) findPreference("category_general");
				category.removePreference(qlPopupPref);
			}
		}

		Preference showElogPref = findPreference("key_show_elogs");
		if (showElogPref != null) {
			// showElogs defaults to false, so this option is hidden unless that flag is set
			// elsewhere.
			if (!TOTALMobileConstants.showElogs) {
				PreferenceGroup category = (PreferenceGroup) findPreference("category_advanced");
				category.removePreference(showElogPref);
			}
		}

		// Set up the photo sizes
		updatePhotoSizePreferences();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Walk up from the android.R.id.list widget to the top-level layout and insert the toolbar there.
		Toolbar bar = null;
		try {
			// This assumes the list's third ancestor is a LinearLayout. Any failure here is
			// swallowed and the screen shows no toolbar.
			LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent()
					.getParent().getParent();
			bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
			// Index 0 places the toolbar above the preference list.
			root.addView(bar, 0);
		} catch (Throwable t) {
		}
		if (bar != null) {
			bar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		// The toolbar is inserted before the superclass finishes post-creation.
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Analytics.setCurrentScreen(this, "Preferences", this.getClass().toString());
	}
}
