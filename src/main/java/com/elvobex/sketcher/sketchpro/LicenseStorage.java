/*
 * Persists the sign-in ids and the fields of the last licence reply in one private preferences
 * file, and answers licence questions from them. The reply setters store each field as given, and
 * setValid also stamps the current time. hasValidLicense needs a Success result, the Valid flag
 * and an expiry that is missing, unparsable or still ahead. isCachedLicenseValid also needs that
 * stamp to be younger than the stored timeout. updateCache drops a reply that fails this check,
 * while clearLicense wipes the whole file.
 */
package com.elvobex.sketcher.sketchpro;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvobex.util.LangUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Sketch Pro sign-in (passport id, customer number) and the last licence reply of the
 * authorisation server, kept in private preferences. A licence counts only after a "Success"
 * reply marked valid and not expired; offline it holds for VerificationTimeout days after that
 * reply.
 */
public final class LicenseStorage {

    private static final String PREFS = "sketchpro";
    private static final String PASSPORT_ID = "passportId";
    private static final String CUSTOMER_NUMBER = "customerNumber";
    private static final String RESULT_CODE = "resultCode";
    private static final String WARNING_DAYS = "warningDays";
    private static final String VERIFICATION_TIMEOUT = "verificationTimeout";
    private static final String EXPIRATION_DATE = "expirationDate";
    private static final String DEMO = "demo";
    private static final String PRODUCT_CODE = "productCode";
    private static final String VALID = "valid";
    private static final String SERVER_DATE_TIME = "serverDateTime";
    private static final String VERIFIED_AT = "verifiedAt";
    /**
     * Milliseconds per day, held as a long so days * DAY_MS cannot overflow int: 30 days gives
     * 2,592,000,000, beyond Integer.MAX_VALUE.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private LicenseStorage() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * apply updates the in-memory copy at once and writes to disk in the background; a null value
     * removes the key.
     */
    private static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setPassportId(Context context, String passportId) {
        put(context, PASSPORT_ID, passportId);
    }

    public static void setCustomerNumber(Context context, String customerNumber) {
        put(context, CUSTOMER_NUMBER, customerNumber);
    }

    public static String getPassportId(Context context) {
        return prefs(context).getString(PASSPORT_ID, null);
    }

    public static String getCustomerNumber(Context context) {
        return prefs(context).getString(CUSTOMER_NUMBER, null);
    }

    public static void setResultCode(Context context, String resultCode) {
        put(context, RESULT_CODE, resultCode);
    }

    public static void setWarningDays(Context context, String days) {
        put(context, WARNING_DAYS, days);
    }

    public static void setVerificationTimeout(Context context, String days) {
        put(context, VERIFICATION_TIMEOUT, days);
    }

    public static void setExpirationDate(Context context, String date) {
        put(context, EXPIRATION_DATE, date);
    }

    public static void setDemo(Context context, boolean demo) {
        prefs(context).edit().putBoolean(DEMO, demo).apply();
    }

    public static void setProductCode(Context context, String code) {
        put(context, PRODUCT_CODE, code);
    }

    /** The reply's Valid flag; the time of the reply starts the offline grace period. */
    public static void setValid(Context context, boolean valid) {
        // One edit saves the flag together with its time stamp. Every call restarts the offline
        // period, even when valid is false.
        prefs(context).edit().putBoolean(VALID, valid)
                .putLong(VERIFIED_AT, System.currentTimeMillis()).apply();
    }

    public static void setServerDateTime(Context context, String dateTime) {
        put(context, SERVER_DATE_TIME, dateTime);
    }

    /** Signed in: the passport login stored both ids. */
    public static boolean hasCredentials(Context context) {
        return !LangUtils.isEmpty(getPassportId(context)) && !LangUtils.isEmpty(getCustomerNumber(context));
    }

    public static boolean isSignedIn(Context context) {
        return hasCredentials(context);
    }

    /** The device may ask the server for a licence once it is signed in. */
    public static boolean isLicensed(Context context) {
        return hasCredentials(context);
    }

    /** A successful authorisation is on record, valid or not by now. */
    public static boolean hasStoredLicense(Context context) {
        // The match is exact and case-sensitive; a missing code reads as null and gives false.
        return "Success".equals(prefs(context).getString(RESULT_CODE, null));
    }

    public static boolean hasValidLicense(Context context) {
        SharedPreferences p = prefs(context);
        if (!hasStoredLicense(context) || !p.getBoolean(VALID, false)) {
            return false;
        }
        // A missing or unparsable expiration date comes back null and counts as no expiry.
        Date expires = parseDate(p.getString(EXPIRATION_DATE, null));
        return expires == null || expires.getTime() > System.currentTimeMillis();
    }

    /** Valid, and verified with the server less than VerificationTimeout days ago. */
    public static boolean isCachedLicenseValid(Context context) {
        if (!hasValidLicense(context)) {
            return false;
        }
        SharedPreferences p = prefs(context);
        // The timeout is stored as text in days, and a missing key reads as "0". With "7" the
        // limit is 7 * DAY_MS = 604,800,000 ms.
        int days = LangUtils.parseIntOrDefault(p.getString(VERIFICATION_TIMEOUT, "0").trim(), 0);
        // With a timeout of 0 this holds only if the clock has moved back. A missing stamp reads
        // as 0, which makes the elapsed time the whole epoch time.
        return System.currentTimeMillis() - p.getLong(VERIFIED_AT, 0) < days * DAY_MS;
    }

    /** Drops the licence reply and keeps the sign-in. */
    public static void clearActivation(Context context) {
        prefs(context).edit().remove(RESULT_CODE).remove(WARNING_DAYS).remove(VERIFICATION_TIMEOUT)
                .remove(EXPIRATION_DATE).remove(DEMO).remove(PRODUCT_CODE).remove(VALID)
                .remove(SERVER_DATE_TIME).remove(VERIFIED_AT).apply();
    }

    /** Signs out: drops the sign-in and the licence. */
    public static void clearLicense(Context context) {
        prefs(context).edit().clear().apply();
    }

    /** Forgets a licence whose offline grace period has run out. */
    public static void updateCache(Context context) {
        // A Success reply that is now invalid, expired or past its offline period is cleared; the
        // sign-in ids stay.
        if (hasStoredLicense(context) && !isCachedLicenseValid(context)) {
            clearActivation(context);
        }
    }

    private static Date parseDate(String text) {
        if (LangUtils.isEmpty(text)) {
            return null;
        }
        // Patterns are tried in order with Locale.US, so the AM/PM marker parses alike on every
        // device. Times are read in the device's default time zone. A date-only text fails the
        // first pattern, which needs the T part, and matches the second.
        String[] formats = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "M/d/yyyy h:mm:ss a", "M/d/yyyy"};
        for (String format : formats) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
