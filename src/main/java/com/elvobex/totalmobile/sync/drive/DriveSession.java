/*
 * Holds the signed-in drive session as one cached instance: the token, its expiry in epoch millis,
 * the account ids and the customer and support details. A session is built from a login JSON
 * response (fillFromJson, then save) or read back from SharedPreferences by the first getInstance
 * call. save writes every field under the DriveApi keys and replaces the cached instance, so
 * fromJson and clear both change what getInstance returns afterwards. updateFromPreference patches
 * single fields when a stored key changes. The expiry checks compare stored times against the
 * device clock.
 */
package com.elvobex.totalmobile.sync.drive;

import android.content.SharedPreferences;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.util.LangUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveSession
{
	/**
	 * Null until load or save runs; getInstance loads it lazily on first use.
	 */
	private static DriveSession instance;
	
	private int passportId;
	private int accountId;
	private String token;
	private String email;
	private String customerNumber;
	private String userDisplayName;
	private String supportHours;
	private String supportPhoneNumber;
	private String supportContractName;
	private String ucExpirationDate;
	/**
	 * Epoch millis; 0 means no known expiry, which isNearExpiry treats as already expired.
	 */
	private long expirationTime = 0;

	private boolean accountOwnsSeat;
	private boolean isBeta;

	public static final String noValue = null;
	public static final String noDate = null;

	@SuppressWarnings("unused")
	private static final TaggedLogger LOG = TaggedLogger.forTag(DriveSession.class.toString());

	/**
	 * True once now is within 30 seconds of expiry; e.g. expiry 100000 and now 70001 gives true.
	 * Any failure, such as preferences not being reachable, yields false.
	 */
	public static boolean isNearExpiry()
	{
		boolean result = false;
		try {
			DriveSession sesh = DriveSession.getInstance();
			long expiry = sesh.getExpirationTime();
			long now = System.currentTimeMillis();
			if (now > expiry - 30000)
				result = true;
		} catch (Throwable e) {
		}
		return result;
	}
	
	public static void clear() {
		// A fresh session has a null token, zero ids, false flags and an expiry of 0; on Android,
		// putString with null removes the key, so a later load reads the defaults.
		save(new DriveSession());
	}

	/**
	 * Any JSONException from a missing required key is thrown before save, so the stored session
	 * and the cached instance stay unchanged.
	 */
	public static final DriveSession fromJson(JSONObject j)
			throws JSONException
	{
		DriveSession s = new DriveSession();
		fillFromJson(s, j);
		save(s);
		return s;
	}

	public static DriveSession getInstance()
	{
		if (instance == null)
			load();
		return instance;
	}

	/**
	 * Reads the date in the default time zone with no fraction or zone; parse may stop after the
	 * seconds, ignoring any trailing text. Returns -1 for null or unparsable text.
	 */
	private long parseDate(String text)
	{
		SimpleDateFormat fmt;
		fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		long millis = -1;
		try {
			millis = fmt.parse(text).getTime();
		} catch (Exception e) {
		}
		return millis;
	}

	/**
	 * Replaces the cached instance with the stored values and discards setter changes that were
	 * never saved.
	 */
	public static void load() {
		instance = fromPreferences(TOTALMobilePreferences.getPreferences().getSharedPreferences());
	}

	private static final DriveSession fromPreferences(SharedPreferences p)
	{
		DriveSession s = new DriveSession();

		// The defaults mean a fresh install reads as a null token, expiry 0, zero ids, empty
		// strings and a null contract date.
		s.token = p.getString(DriveApi.tokenKey, null);
		s.expirationTime = p.getLong(DriveApi.tokenExpiresKey, 0);
		s.accountId = p.getInt(DriveApi.titanAccountIdKey, 0);
		s.accountOwnsSeat = p.getBoolean(DriveApi.ownsSeatKey, false);
		s.passportId = p.getInt(DriveApi.passportIdKey, 0);
		s.isBeta = p.getBoolean(DriveApi.isBetaKey, false);
		s.email = p.getString(DriveApi.emailKey, "");
		s.customerNumber = p.getString(DriveApi.customerNumberKey, "");
		s.userDisplayName = p.getString(DriveApi.displayNameKey, "");
		s.supportHours = p.getString(DriveApi.supportHoursKey, "");
		s.supportPhoneNumber = p.getString(DriveApi.supportPhoneKey, "");
		s.supportContractName = p.getString(DriveApi.supportContractKey, "");
		s.ucExpirationDate = p.getString(DriveApi.contractExpirationKey, null);

		return s;
	}

	private static void fillFromJson(DriveSession s, JSONObject j)
			throws JSONException {
		// Token, AccountID and AccountOwnsSeat are required; getString and getInt throw
		// JSONException when they are absent.
		s.token = j.getString("Token");
		s.expirationTime = parseExpirationTime(j);
		s.accountId = j.getInt("AccountID");
		s.accountOwnsSeat = j.getBoolean("AccountOwnsSeat");
		// CustomerInfo is optional. When it is present, IsBeta, Email, UserDisplayName,
		// SupportPhoneNumber, SupportContractName and UCExpirationDate are required, while
		// PassportID, CustomerNumber and SupportHours may be absent.
		if (j.has("CustomerInfo")) {
			JSONObject info = j.getJSONObject("CustomerInfo");

			if (info.has("PassportID"))
				s.passportId = info.getInt("PassportID");

			s.isBeta = info.getBoolean("IsBeta");
			s.email = info.getString("Email");
			try {
				// The number is read as a double and truncated to whole digits, e.g. 12345.0
				// becomes "12345"; a missing or non-numeric value leaves the field null.
				double d = info.getDouble("CustomerNumber");
				Long l = Double.valueOf(d).longValue();
				s.customerNumber = Long.toString(l);
			} catch (Throwable e) {
			}
			s.userDisplayName = info.getString("UserDisplayName");
			try {
				// A missing SupportHours leaves the field null instead of failing the whole parse.
				s.supportHours = info.getString("SupportHours");
			} catch (Throwable e) {
			}
			s.supportPhoneNumber = info.getString("SupportPhoneNumber");
			s.supportContractName = info.getString("SupportContractName");
			s.ucExpirationDate = info.getString("UCExpirationDate");
		}
	}

	/**
	 * Only a ParseException falls back to Minutes; a missing ExpirationTime key throws
	 * JSONException out of this method.
	 */
	private static long parseExpirationTime(JSONObject j)
			throws JSONException {
		long expirationTime = 0;
		boolean haveExpirationTime = false;
		try {
			String t = j.getString("ExpirationTime");
			// Cuts the fraction to the three digits SSS expects, e.g. ".1234567" becomes ".123",
			// while the zone suffix after it is kept.
			t = t.replaceFirst("(\\.\\d{3})\\d+", "$1");
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			expirationTime = fmt.parse(t).getTime();
			haveExpirationTime = true;
		} catch (ParseException e) {
			// fall through to set expiration based on "Minutes"
		}
		
		if (!haveExpirationTime) {
			// Minutes is required on this path; 15 is passed as the fallback, and e.g. "30" gives
			// now + 1,800,000 ms.
			String m = j.getString("Minutes");
			int n = LangUtils.parseIntOrDefault(m, 15);
			long now = System.currentTimeMillis();
			expirationTime = now + n * 60 * 1000;
		}
		
		return expirationTime;
	}

	/**
	 * Sets the cached instance before committing, so it is replaced even when commit returns
	 * false.
	 */
	protected static boolean save(DriveSession sesh) {
		TOTALMobilePreferences prefs = TOTALMobilePreferences.getPreferences();

		SharedPreferences p = prefs.getSharedPreferences();
		SharedPreferences.Editor e = p.edit();

		e.putString(DriveApi.tokenKey, sesh.getToken());
		e.putLong(DriveApi.tokenExpiresKey, sesh.getExpirationTime());
		e.putInt(DriveApi.titanAccountIdKey, sesh.getAccountId());
		e.putBoolean(DriveApi.ownsSeatKey, sesh.getAccountOwnsSeat());
		e.putInt(DriveApi.passportIdKey, sesh.getPassportId());
		e.putBoolean(DriveApi.isBetaKey, sesh.isBeta());
		e.putString(DriveApi.emailKey, sesh.getEmail());
		e.putString(DriveApi.customerNumberKey, sesh.getCustomerNumber());
		e.putString(DriveApi.displayNameKey, sesh.getUserDisplayName());
		e.putString(DriveApi.supportPhoneKey, sesh.getSupportPhoneNumber());
		e.putString(DriveApi.supportHoursKey, sesh.getSupportHours());
		e.putString(DriveApi.supportContractKey, sesh.getSupportContractName());
		e.putString(DriveApi.contractExpirationKey, sesh.getUcExpirationDate());
		DriveSession.instance = sesh;
		
		return e.commit();
	}

	public void setPassportId(int value) {
		this.passportId = value;
	}

	public void setAccountId(int value) {
		this.accountId = value;
	}

	public void setToken(String value) {
		this.token = value;
	}

	public void setExpirationTime(long value) {
		this.expirationTime = value;
	}

	public void setUcExpirationDate(String value) {
		this.ucExpirationDate = value;
	}

	public void setUserDisplayName(String value) {
		this.userDisplayName = value;
	}

	/**
	 * Uses the same defaults as fromPreferences. Other keys, including email, customer number and
	 * the support fields, leave the session unchanged.
	 */
	public void updateFromPreference(SharedPreferences p, String key)
	{
		if (LangUtils.stringsEqual(key, DriveApi.tokenKey))
			setToken(p.getString(key, null));
		else if (LangUtils.stringsEqual(key, DriveApi.tokenExpiresKey))
			setExpirationTime(p.getLong(key, 0));
		else if (LangUtils.stringsEqual(key, DriveApi.titanAccountIdKey))
			setAccountId(p.getInt(key, 0));
		else if (LangUtils.stringsEqual(key, DriveApi.ownsSeatKey))
			setAccountOwnsSeat(p.getBoolean(key, false));
		else if (LangUtils.stringsEqual(key, DriveApi.passportIdKey))
			setPassportId(p.getInt(key, 0));
		else if (LangUtils.stringsEqual(key, DriveApi.isBetaKey))
			setBeta(p.getBoolean(key, false));
		else if (LangUtils.stringsEqual(key, DriveApi.displayNameKey))
			setUserDisplayName(p.getString(key, ""));
		else if (LangUtils.stringsEqual(key, DriveApi.contractExpirationKey))
			setUcExpirationDate(p.getString(key, null));
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public String getEmail() {
		return email;
	}

	public int getPassportId() {
		return passportId;
	}

	public String getSupportContractName() {
		return supportContractName;
	}

	public String getSupportHours() {
		return supportHours;
	}

	public String getSupportPhoneNumber() {
		return supportPhoneNumber;
	}

	public int getAccountId() {
		return accountId;
	}

	public String getToken() {
		return token;
	}

	public long getExpirationTime() {
		return this.expirationTime;
	}

	public String getUcExpirationDate() {
		return ucExpirationDate;
	}

	public String getUserDisplayName() {
		return userDisplayName;
	}

	public boolean getAccountOwnsSeat() {
		return accountOwnsSeat;
	}

	public boolean isBeta() {
		return isBeta;
	}

	/**
	 * True when the contract name is empty, or when the date is missing or unparsable (parseDate
	 * gives -1), or when the date has already passed.
	 */
	public boolean isUcExpired() {
		String nextExpiration = this.getUcExpirationDate();
		long uc = parseDate(nextExpiration);
		return LangUtils.isEmpty(this.getSupportContractName()) ||
				uc < 0 || uc < System.currentTimeMillis();
	}
	
	public void setAccountOwnsSeat(boolean ok) {
		this.accountOwnsSeat = ok;
	}

	public void setBeta(boolean ok) {
		this.isBeta = ok;
	}
}
