/*
 * Maps preference keys to an integer flag of 0 or 1. It is filled on construction with a fixed set
 * of keys, plus the entries that DriveApi.keysWithValue(0) returns.
 */
package com.elvobex.totalmobile.preferences;

import com.elvobex.totalmobile.sync.drive.DriveApi;

import java.util.HashMap;
import java.util.Map;

public class IgnoreKeysMap extends HashMap<String, Integer> {

    /**
     * Defaults are in place as soon as the map is built, so lookups work right away.
     */
    public IgnoreKeysMap() {
        putDefaults();
    }

    private void putDefaults() {

        put("last_preferences_change", 0);
        put("tos", 0);
        put("pairingcode", 1);
        put("pairingguid", 1);
        put("customernumber", 1);
        put("statusguid", 1);
        put("whatsnew.796", 0);
        put("lastqlsync", 0);
        put("upgrades", 0);
        put("last_features_update", 0);
        put("pdc.killsharing", 0);
        put("inspectionporthost", 0);
        put("pref_camera_picturesize_back_key", 0);
        put("pref_upgrade_version", 0);
        put("pref_video_quality_back_key", 0);
        put("pref_video_quality_front_key", 0);
        put("pref_camera_hdr_plus_key", 0);
        put("pref_flash_supported_back_camera", 0);
        put("pref_camera_grid_lines", 0);
        put("pref_camera_countdown_duration_key", 0);
        put("pref_camera_exposure_compensation_key", 0);
        put("prefUseCompactLayout", 0);
        put("key_show_elogs", 0);

        Map<String, Integer> driveIgnore = DriveApi.keysWithValue(0);
        // putAll runs last, so a Drive key that repeats one of the fixed keys takes the Drive
        // value.
        this.putAll(driveIgnore);
    }
}
