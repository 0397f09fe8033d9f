package com.elvobex.log;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Wraps the Android default logger to simplify per-class/module logging.
 * 
 * The class to log for is passed in the constructor, and always shown for that
 * class/module. The tag will be prefixed with "T4M:" in all instances (and cut to
 * 23 characters), so filter your log on that basis in LogCat.
 */
public class TaggedLogger {

	/**
	 * Only isLoggable reads this value; the logging methods themselves never filter by it.
	 */
	private static int minLevel = Log.DEBUG;

	private String tag;

	/**
	 * @param type the module or class for which this logger will be used.
	 */
	public TaggedLogger(String type) {
		// Example: "CameraPreviewController" makes a 27-character tag, cut to
		// "T4M:CameraPreviewContro" (23).
		this.tag = "T4M:" + type;
		// 23 characters is the Log tag limit on older Android releases.
		if (this.tag.length() > 23)
			this.tag = this.tag.substring(0, 23);
	}

	public static final TaggedLogger forTag(String type) {
		return new TaggedLogger(type);
	}

	private static Context appContext;

	public static void setAppContext(Context context) {
		// Until this is set, showErrorDialog does nothing.
		appContext = context;
	}

	public static void setMinLevel(int level) {
		minLevel = level;
	}

	private void showErrorDialog(String method, String message, Throwable ex) {
		final Context context = appContext;
		if (context == null)
			return;
		try {
			// The dialog appears only when the "key_show_elogs" preference is true, which it is
			// not by default.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_show_elogs", false)) {
				StringBuilder buf = new StringBuilder();
				buf.append("Module: " + tag + "\n");
				buf.append("Method: " + method + "\n");
				buf.append("Message: " + message + "\n");
				if (ex != null) {
					buf.append("Ex Messge: " + ex.getMessage() + "\n");
					buf.append("Stack: ");
					// Frames are appended with no separator between them.
					for (StackTraceElement ste : ex.getStackTrace()) {
						buf.append(ste.toString());
					}
				}
				String text = buf.toString();
				// Capped at 1024 characters.
				if (text.length() > 1024) {
					text = text.substring(0, 1024);
				}
				// Any failure building or showing the dialog is caught below, so logging never
				// throws from here.
				new AlertDialog.Builder(appContext)
					.setTitle("ELog Triggered")
					.setMessage(text)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
			}
		} catch (Throwable t) { }
	}
	// /////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Log a message in the default service log, at the debug level.
	 * 
	 * @param message The message to log.
	 * @return The result of {@link android.util.Log#d(String, String)}.
	 */
	public final int debug(String message) {
		return Log.d(tag, message);
	}

	/**
	 * Log a formatted message in the default service log, at the debug level.
	 * The format is as specified by {@link java.lang.String#format(String, Object...)
	 * String.format(String, Object...)}.
	 * 
	 * @param format The format string
	 * @param args The arguments for the format string.
	 * @return The output of the formatted message, similar to
	 * {@link android.util.Log}.
	 */
	public final int debugFormat(String format, Object... args) {
		// A format that does not match args throws to the caller before anything is logged.
		return Log.d(tag, String.format(format, args));
	}

	/**
	 * Convenience method to log an exception, both to eLog and the application log.
	 * 
	 * @param contextCode The product specific code defining the specific event.
	 * @param method The name of the method (within this Logger's class) that is reporting this error
	 * @param message The message to log.
	 * @param t The Throwable to log.
	 * @param forceFile Whether the eLog should be saved to disk, rather than
	 * transmitted immediately.
	 * @return The status code returned by the
	 * underlying call to {@link android.util.Log#e(String, String, Throwable)}.
	 */
	public final int log(int contextCode, String method, String message, Throwable t, boolean forceFile) {
		// Order: the eLog record is built and dispatched first, then the logcat entry, then the
		// optional dialog.
		ErrorLog.createLogFromException(contextCode, tag, method, message, t, forceFile);
		int retVal = Log.e(tag, message, t);
		showErrorDialog(method, message, t);
		return retVal;
	}

	/**
	 * Convenience method to log a message to this Logger's tag, in the default application
	 * log and to eLog.
	 * 
	 * @param message The message to log
	 * @return The status code returned by the
	 * underlying call to {@link android.util.Log#e(String, String, Throwable)}.
	 */
	public final int error(String message) {
		// The tag doubles as the method name.
		return errorIn(tag, message);
	}

	/**
	 * Convenience method to log a message to this Logger's tag, in the default application
	 * log and to eLog.
	 * 
	 * @param method The name of the method (within this Logger's class) that is reporting this error
	 * @param message The message to log
	 * @return The status code returned by the
	 * underlying call to {@link android.util.Log#e(String, String, Throwable)}.
	 */
	public final int errorIn(String method, String message) {
		return errorWithThrowable(method, message, null);
	}

	/**
	 * Convenience method to log an exception.
	 * 
	 * @param method The name of the method (within this Logger's class) that is reporting this error
	 * @param message The message to log.
	 * @param throwable The Throwable to log.
	 * @return The status code returned by the
	 * underlying call to {@link android.util.Log#e(String, String, Throwable)}.
	 */
	public final int errorWithThrowable(String method, String message, Throwable throwable) {
		return errorFull(method, message, throwable, false);
	}

	/**
	 * Convenience method to log an exception.
	 * 
	 * @param method The name of the method (within this Logger's class) that is reporting this error
	 * @param message The message to log.
	 * @param throwable The Throwable to log.
	 * @param forceFile Whether the eLog should be saved to disk, rather than
	 * transmitted immediately.
	 * @return The status code returned by the
	 * underlying call to
	 * {@link android.util.Log#e(String, String, Throwable)}.
	 */
	public final int errorFull(String method, String message, Throwable throwable, boolean forceFile) {
		// Every error path through here uses context code -1.
		return log(-1, method, message, throwable, forceFile);
	}

	/**
	 * Convenience method to allow quick and easy exception logging.
	 * The logger's tag is used as the method name.
	 * 
	 * @param message The message to log.
	 * @param throwable The Throwable to log.
	 * @return The status code returned by the underlying call to
	 * {@link android.util.Log#e(String, String, Throwable)}.
	 */
	public final int exception(String message, Throwable throwable) {
		return errorWithThrowable(tag, message, throwable);
	}

	/**
	 * Logs a message in the default service log, at the info level.
	 * 
	 * @param message The message to log.
	 * @return The result of {@link android.util.Log#i(String, String)}.
	 */
	public final int info(String message) {
		return Log.i(tag, message);
	}

	public final boolean isLoggable(int minLevelRequired) {
		// Higher android.util.Log levels are more severe, so a level passes when it is at or above
		// minLevel. Example: Log.INFO (4) passes with the default Log.DEBUG (3).
		return minLevelRequired >= minLevel;
	}

	/**
	 * Logs a message in the default service log, at the verbose level.
	 * 
	 * @param message The message to log.
	 * @return The result of {@link android.util.Log#v(String, String)}.
	 */
	public final int verbose(String message) {
		return Log.v(tag, message);
	}

	/**
	 * Logs a message in the default service log, at the warn level.
	 * 
	 * @param message The message to log.
	 * @return The result of {@link android.util.Log#w(String, String)}.
	 */
	public final int warn(String message) {
		return Log.w(tag, message);
	}

	/**
	 * Logs a message in the default service log, at the warn level.
	 * 
	 * @param warning The message
	 * @param t The throwable to log
	 * @return The result of {@link android.util.Log#w(String, String, Throwable)}.
	 */
	public final int warnWithThrowable(String warning, Throwable t) {
		return Log.w(tag, warning, t);
	}

}
