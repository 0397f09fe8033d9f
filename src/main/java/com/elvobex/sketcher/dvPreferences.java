/*
 * Reads and writes the app's settings in the default SharedPreferences, turning stored string
 * choices into enums, colors, integers and floats, with a fixed fallback when a key is missing or
 * holds a string no branch recognizes. Every key goes through prefKey, so one static prefix set
 * through setPrefix namespaces all reads and writes; changing it points all later calls at a
 * different set of keys. The unit-dependent getters (getAutoCloseLength, getSnappingLength,
 * createFormatter) first call getUnits and then dispatch to a per-unit reader. createFormatter
 * also applies getDimensionRounding and getDistoRoundPrecision to the formatter it builds.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import com.elvobex.util.LangUtils;

/**
 * A simple class to provide consistent access to the various SharedPreferences.
 */
public class dvPreferences {

    /**
     * Namespace prefix shared by every key this class reads or writes; null means keys are used
     * unchanged.
     */
    private static String prefix = null;

    /**
     * Builds the stored key name: with prefix "p" the key "prefGridKey" becomes "p.prefGridKey",
     * and with a null prefix "prefGridKey" is returned as is.
     */
    public static String prefKey(String key) {
        if (prefix != null) {
            return prefix + "." + key;
        }
        return key;
    }

    /**
     * The field is static, so the new prefix applies to every later call in the process, from any
     * caller.
     */
    public static void setPrefix(String prefix) {
        dvPreferences.prefix = prefix;
    }

    public static String getPrefix() {
        return prefix;
    }

    /**
     * These enums are the parsed forms of stored strings; the stored strings differ from the enum
     * names (for example "ALPHA" or "UNITS_METERS"), so the getters map each one explicitly.
     */
    public enum SortMode {SORT_MODE_ALPHA, SORT_MODE_MANUAL}
    public enum StartupMode {DRAW_MODE, MODIFY_MODE, CURSOR_MODE}
    public enum PlaceCursorMode {RETURN_TO_WALL_MODE, RETURN_TO_WALL_MODE_ON_DRAG, STAY_IN_MOVE_MODE}
    public enum Units {DECIMAL_FEET, FEET_INCHES, METRIC}

    /***********************************************************************************************
     * Mode Settings
     **********************************************************************************************/
    public static StartupMode getStartupMode(Context context) {
        // Result kept when the stored string matches none of the three strings checked below.
        StartupMode mode = StartupMode.DRAW_MODE;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a string choice; the default used for a missing key is the same as the
        // fallback, so both cases give DRAW_MODE.
        String startupMode = _prefs.getString(prefKey("prefModesStartupKey"), "MODES_STARTUP_DRAW");

        if (startupMode.equals("MODES_STARTUP_DRAW")) {
            mode = StartupMode.DRAW_MODE;
        } else if (startupMode.equals("MODES_STARTUP_MODIFY")) {
            mode = StartupMode.MODIFY_MODE;
        } else if (startupMode.equals("MODES_STARTYP_PLACECURSOR")) {
            mode = StartupMode.CURSOR_MODE;
        }

        return mode;
    }

    public static PlaceCursorMode getPlaceCursorMode(Context context) {
        // Result for a stored string that matches none of the three checked values; a missing key
        // instead reads as "MODES_PLACE_CURSOR_RETURN" and gives RETURN_TO_WALL_MODE.
        PlaceCursorMode mode = PlaceCursorMode.STAY_IN_MOVE_MODE;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String placeCursorMode = _prefs.getString(prefKey("prefModesPlaceCursorKey"), "MODES_PLACE_CURSOR_RETURN");

        if (placeCursorMode.equals("MODES_PLACE_CURSOR_RETURN")) {
            mode = PlaceCursorMode.RETURN_TO_WALL_MODE;
        } else if (placeCursorMode.equals("MODES_PLACE_CURSOR_RETURN_ON_DRAG")) {
            mode = PlaceCursorMode.RETURN_TO_WALL_MODE_ON_DRAG;
        } else if (placeCursorMode.equals("MODES_PLACE_CURSOR_STAY")) {
            mode = PlaceCursorMode.STAY_IN_MOVE_MODE;
        }

        return mode;
    }

    public static boolean isSwipeEnabled(Context context) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // True when the key has never been written.
        return _prefs.getBoolean(prefKey("prefSwipeKey"), true);
    }

    /**
     * Any value other than SORT_MODE_ALPHA, including null, is stored as "MANUAL"; commit() writes
     * to storage synchronously on the calling thread.
     */
    public void setLabelSortMode(Context context, SortMode sortMode) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(prefKey("prefLabelSortMode"), sortMode == SortMode.SORT_MODE_ALPHA ?
                "ALPHA" :
                "MANUAL"
        );
        editor.commit();
    }

    /**
     * Only a stored value equal to "MANUAL" gives manual sorting; a missing key or any other
     * string gives alphabetical.
     */
    public SortMode getLabelSortMode(Context context) {
        SortMode result = SortMode.SORT_MODE_ALPHA;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefSortMode = _prefs.getString(prefKey("prefLabelSortMode"), "ALPHA");
        if (LangUtils.stringsEqual(prefSortMode, "MANUAL")) {
            result = SortMode.SORT_MODE_MANUAL;
        }
        return result;
    }


    /***********************************************************************************************
     * Drawing Settings
     **********************************************************************************************/
    public static boolean isAutoZoom(Context context) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when unset, unlike the other drawing flags here, which default to
        // true.
        return _prefs.getBoolean(prefKey("prefAutoZoomKey"), false);
    }

    public static boolean isDistanceToCloseShown(Context context) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return _prefs.getBoolean(prefKey("prefDistanceToCloseShowKey"), true);
    }

    public static boolean isNewAreaLabelsShown(Context context) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return _prefs.getBoolean(prefKey("prefShowNewAreaLabels"), true);
    }

    public static boolean isHeaderTextShown(Context context) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return _prefs.getBoolean(prefKey("prefShowHeaderText"), true);
    }

    public static boolean isGridShown(Context context) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return _prefs.getBoolean(prefKey("prefGridKey"), true);
    }

    public static boolean isDisabled(Context context) {
        return false;
    }

    public static int getDistanceToCloseColor(Context context) {
        // Result kept when the stored string matches none of the four color choices; a missing key
        // also gives blue through the getString default.
        int color = Color.BLUE;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The result is an android.graphics.Color int, ready for Paint.setColor.
        String colorString = _prefs.getString(prefKey("prefDistanceToCloseColorKey"), "DISTANCE_TO_CLOSE_COLOR_BLUE");
        if (colorString.equals("DISTANCE_TO_CLOSE_COLOR_BLACK")) {
            color = Color.BLACK;
        } else if (colorString.equals("DISTANCE_TO_CLOSE_COLOR_BLUE")) {
            color = Color.BLUE;
        } else if (colorString.equals("DISTANCE_TO_CLOSE_COLOR_GREEN")) {
            color = Color.GREEN;
        } else if (colorString.equals("DISTANCE_TO_CLOSE_COLOR_RED")) {
            color = Color.RED;
        }
        return color;
    }

    /***********************************************************************************************
     * Distance Settings
     **********************************************************************************************/
    public static boolean isDistoReconnectOnStart(Context context) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // True when the key has never been written.
        return _prefs.getBoolean(prefKey("prefDistoReconnectOnStart"), true);
    }

    /**
     * Returns an empty string when nothing has been saved; saveLastUsedDisto writes the same key,
     * so the two methods round-trip a selection.
     */
    public static String getLastUsedDisto(Context context) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return _prefs.getString(prefKey("prefLastUsedDisto2"), "");
    }

    public static void saveLastUsedDisto(Context context, String selection) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = _prefs.edit();
        // Same key that getLastUsedDisto reads; commit() writes synchronously.
        editor.putString(prefKey("prefLastUsedDisto2"), selection);
        editor.commit();
    }

    /**
     * Maps the stored choice to an integer step: NONE 0, SMIDGE 5, TENTH 10, QUARTER 25, HALF 50,
     * WHOLE 100. createFormatter passes the result to MeasurementUnit.setStepSize.
     */
    public static int getDistoRoundPrecision(Context context) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String round = _prefs.getString(prefKey("prefDistoRoundPrecisionStandard"), "DISTOROUND_TENTH");

        if ("DISTOROUND_NONE".equals(round)) return 0;
        else if ("DISTOROUND_SMIDGE".equals(round)) return 5;
        else if ("DISTOROUND_TENTH".equals(round)) return 10;
        else if ("DISTOROUND_QUARTER".equals(round)) return 25;
        else if ("DISTOROUND_HALF".equals(round)) return 50;
        else if ("DISTOROUND_WHOLE".equals(round)) return 100;

        // A string that matches none of the six choices gives 10, the same as the TENTH default
        // used for a missing key.
        return 10;
    }

    public static boolean isDistoCommitLine(Context context) {
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return _prefs.getBoolean(prefKey("prefDistoCommitLine"), true);
    }

    /***********************************************************************************************
     * Units Settings
     **********************************************************************************************/
    public static Units getUnits(Context context) {
        // Result kept when the stored string is not recognized; note the metric choice is stored
        // as "UNITS_METERS".
        Units result = Units.DECIMAL_FEET;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String unitsKey = _prefs.getString(prefKey("prefUnitsKey"), "UNITS_DECIMAL_FEET");
        if  (unitsKey.equals("UNITS_DECIMAL_FEET")) {
            result = Units.DECIMAL_FEET;
        } else if (unitsKey.equals("UNITS_FEET_INCHES"))  {
            result = Units.FEET_INCHES;
        } else if (unitsKey.equals("UNITS_METERS")) {
            result = Units.METRIC;
        }
        return result;
    }

    /**
     * Picks the formatter class from getUnits (DECIMAL_FEET gives FeetUnit, FEET_INCHES gives
     * FeetInchesFormat, METRIC gives MetricUnit), then sets its precision and step size from two
     * more preference reads. Each call returns a new object, so a caller holding an older
     * formatter does not see later setting changes.
     */
    public static MeasurementUnit createFormatter(Context context) {
        MeasurementUnit result = null;
        Units units = getUnits(context);
        switch(units) {
            case DECIMAL_FEET:
                result = new FeetUnit();
                break;
            case FEET_INCHES:
                result = new FeetInchesFormat();
                break;
            case METRIC:
                result = new MetricUnit();
                break;
            // getUnits only returns the three values above, so this branch only guards against
            // enum constants added later.
            default:
                result = new FeetUnit();
                break;
        }

        // For example, with "ROUND_ONE" and "DISTOROUND_QUARTER" stored, the formatter gets
        // precision 1 and step size 25.
        result.setPrecision(getDimensionRounding(context));
        result.setStepSize(getDistoRoundPrecision(context));

        return result;
    }

    /**
     * Maps "ROUND_ZERO" to 0 and "ROUND_ONE" (also the missing-key default) to 1.
     */
    public static int getDimensionRounding(Context context) {
        int result = 1;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String roundValue = _prefs.getString(prefKey("prefDimensionRounding"), "ROUND_ONE");

        if (roundValue.equals("ROUND_ZERO")) {
            result = 0;
        } else if (roundValue.equals("ROUND_ONE")) {
            result = 1;
        } else {
            result = 2;
        }
        return result;
    }



    /***********************************************************************************************
     * Snapping Settings
     **********************************************************************************************/
    public static float getSnappingAngle(Context context) {
        // Angle in degrees; 45 is kept both for a missing key and for a stored string that matches
        // none of the six choices.
        float result = 45;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String angleString = _prefs.getString(prefKey("prefSnappingAngleDegreesKey"), "SNAPPING_ANGLE_DEGREES_45");

        if (angleString.equals("SNAPPING_ANGLE_DEGREES_5")) {
            result = 5;
        } else if (angleString.equals("SNAPPING_ANGLE_DEGREES_10")) {
            result = 10;
        } else if (angleString.equals("SNAPPING_ANGLE_DEGREES_22_5")) {
            // The only choice that is not a whole number of degrees.
            result = 22.5f;
        } else if (angleString.equals("SNAPPING_ANGLE_DEGREES_45")) {
            result = 45;
        } else if (angleString.equals("SNAPPING_ANGLE_DEGREES_90")) {
            result = 90;
        } else if (angleString.equals("SNAPPING_ANGLE_DEGREES_180")) {
            result = 180;
        }

        return result;
    }

    /**
     * Reads the auto-close key with the same "SNAPPING_LENGTH_DECIMAL_FEET_*" string values used
     * for the snapping length; the key differs, so the two settings are independent. Unrecognized
     * strings keep 0.1.
     */
    public static float getAutoCloseDecimalFeet(Context context) {
        float result = 0.1f;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String angleString = _prefs.getString(prefKey("prefAutoCloseDecimalFeetKey"), "SNAPPING_LENGTH_DECIMAL_FEET_0_10");

        if (angleString.equals("SNAPPING_LENGTH_DECIMAL_FEET_0_10")) {
            result = 0.10f;
        } else if (angleString.equals("SNAPPING_LENGTH_DECIMAL_FEET_0_25")) {
            result = 0.25f;
        } else if (angleString.equals("SNAPPING_LENGTH_DECIMAL_FEET_0_50")) {
            result = 0.5f;
        } else if (angleString.equals("SNAPPING_LENGTH_DECIMAL_FEET_1_00")) {
            result = 1.0f;
        }
        return result;
    }

    public static float getAutoCloseFeetInches(Context context) {
        // Kept for a missing key or an unrecognized stored string.
        float result = 0.25f;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String angleString = _prefs.getString(prefKey("prefAutoCloseFeetInchesKey"), "SNAPPING_LENGTH_FEET_INCHES_QUARTER");
        if (angleString.equals("SNAPPING_LENGTH_FEET_INCHES_INCH")) {
            result = 0.10f;
        } else if (angleString.equals("SNAPPING_LENGTH_FEET_INCHES_QUARTER")) {
            result = 0.25f;
        } else if (angleString.equals("SNAPPING_LENGTH_FEET_INCHES_HALF")) {
            result = 0.50f;
        } else if (angleString.equals("SNAPPING_LENGTH_FEET_INCHES_ONE")) {
            result = 1.00f;
        }
        return result;
    }

    public static float getAutoCloseMeters(Context context) {
        // Kept for a missing key or an unrecognized stored string.
        float result = 0.01f;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String angleString = _prefs.getString(prefKey("prefAutoCloseMetersKey"), "SNAPPING_LENGTH_METERS_0_01");
        if (angleString.equals("SNAPPING_LENGTH_METERS_0_01")) {
            result = 0.01f;
        } else if (angleString.equals("SNAPPING_LENGTH_METERS_0_10")) {
            result = 0.10f;
        } else if (angleString.equals("SNAPPING_LENGTH_METERS_0_25")) {
            result = 0.25f;
        } else if (angleString.equals("SNAPPING_LENGTH_METERS_0_50")) {
            result = 0.50f;
        } else if (angleString.equals("SNAPPING_LENGTH_METERS_1_00")) {
            result = 1.00f;
        }
        return result;
    }

    /**
     * Returns the auto-close length for the current units. Every switch branch assigns, so the
     * initial 0.01 is never returned. For example, FEET_INCHES with nothing stored returns 0.25,
     * from the getAutoCloseFeetInches default.
     */
    public static float getAutoCloseLength(Context context) {
        float result = 0.01f;
        Units units = getUnits(context);
        switch(units) {
            case DECIMAL_FEET:
                result = getAutoCloseDecimalFeet(context);
                break;
            case FEET_INCHES:
                result = getAutoCloseFeetInches(context);
                break;
            case METRIC:
                result = getAutoCloseMeters(context);
                break;
            default:
                result = getAutoCloseDecimalFeet(context);
                break;
        }
        return result;
    }

    public static float getSnappingLengthDecimalFeet(Context context) {
        // Kept for a missing key or an unrecognized stored string; the choices mirror
        // getAutoCloseDecimalFeet but are read from a different key.
        float result = 0.1f;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String angleString = _prefs.getString(prefKey("prefSnappingLengthDecimalFeetKey"), "SNAPPING_LENGTH_DECIMAL_FEET_0_10");
        if (angleString.equals("SNAPPING_LENGTH_DECIMAL_FEET_0_10")) {
            result = 0.10f;
        } else if (angleString.equals("SNAPPING_LENGTH_DECIMAL_FEET_0_25")) {
            result = 0.25f;
        } else if (angleString.equals("SNAPPING_LENGTH_DECIMAL_FEET_0_50")) {
            result = 0.5f;
        } else if (angleString.equals("SNAPPING_LENGTH_DECIMAL_FEET_1_00")) {
            result = 1.0f;
        }
        return result;
    }

    public static float getSnappingLengthFeetInches(Context context) {
        // Kept for a missing key or an unrecognized stored string; the remaining choices give
        // 0.25, 0.5 and 1.0.
        float result = 0.25f;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String angleString = _prefs.getString(prefKey("prefSnappingLengthFeetInchesKey"), "SNAPPING_LENGTH_FEET_INCHES_QUARTER");
        if (angleString.equals("SNAPPING_LENGTH_FEET_INCHES_INCH")) {
            // one inch in feet
            result = 0.0833f;

        } else if (angleString.equals("SNAPPING_LENGTH_FEET_INCHES_QUARTER")) {
            result = 0.25f;
        } else if (angleString.equals("SNAPPING_LENGTH_FEET_INCHES_HALF")) {
            result = 0.50f;
        } else if (angleString.equals("SNAPPING_LENGTH_FEET_INCHES_ONE")) {
            result = 1.00f;
        }
        return result;
    }

    public static float getSnappingLengthMeters(Context context) {
        // Kept for a missing key or an unrecognized stored string.
        float result = 0.01f;
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String angleString = _prefs.getString(prefKey("prefSnappingLengthMetersKey"), "SNAPPING_LENGTH_METERS_0_01");
        if (angleString.equals("SNAPPING_LENGTH_METERS_0_01")) {
            result = 0.01f;
        } else if (angleString.equals("SNAPPING_LENGTH_METERS_0_10")) {
            result = 0.10f;
        } else if (angleString.equals("SNAPPING_LENGTH_METERS_0_25")) {
            result = 0.25f;
        } else if (angleString.equals("SNAPPING_LENGTH_METERS_0_50")) {
            result = 0.50f;
        } else if (angleString.equals("SNAPPING_LENGTH_METERS_1_00")) {
            result = 1.00f;
        }
        return result;
    }

    /**
     * Same dispatch as getAutoCloseLength, but over the snapping-length readers. For example,
     * METRIC with "SNAPPING_LENGTH_METERS_0_25" stored returns 0.25.
     */
    public static float getSnappingLength(Context context) {
        float result = 0.01f;
        Units units = getUnits(context);
        switch(units) {
            case DECIMAL_FEET:
                result = getSnappingLengthDecimalFeet(context);
                break;
            case FEET_INCHES:
                result = getSnappingLengthFeetInches(context);
                break;
            case METRIC:
                result = getSnappingLengthMeters(context);
                break;
            default:
                result = getSnappingLengthDecimalFeet(context);
                break;
        }
        return result;
    }

    public static boolean isCompactLayout(Context context) {
        // Unlike the other getters, this accepts a null context and then returns false without
        // touching preferences.
        if (context != null) {
            SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return _prefs.getBoolean(prefKey("prefUseCompactLayout"), false);
        }
        return false;
    }
}
