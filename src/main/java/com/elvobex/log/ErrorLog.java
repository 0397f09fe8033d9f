package com.elvobex.log;

import android.content.Context;
import android.util.Log;

import com.elvobex.xml.XMLNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds ELog records from the global ErrorLogContext. Each record is sent on a background thread,
 * or saved as a .ulg file for sendQueuedLogs to send later.
 */
public class ErrorLog {

	/**
	 * Serializable because queued records are stored with ObjectOutputStream and read back in
	 * sendQueuedLogs. Changing the fields or serialVersionUID can make files already queued
	 * unreadable.
	 */
	public static class ELog implements Serializable {
		private final static long serialVersionUID = 1L;
		public String	logType;
		public String	productID;
		public String	customerNumber;
		public String	username;
		public String	currentProductUpdateNumber;
				/** Serial number, followed by an "-", and then device info. */
		public String	machineName;
		public String	serialNumberLocalMachine;
		public String	serialNumberServerMachine;
		public String	customContextCode;
		public String	customMessageText;
				/** Format: ModuleName.MethodName */
		public String	sourceModuleName;

		public String	stackTraceErrorModule;
		public String	stackTraceErrorMethod;
		public String	stackTraceMessageText;
		public String	exceptionErrorMessage;
		public String	baseExceptionMessage;
		public String	logCreationDate;
		/**
		 * Records are only created through createLog.
		 */
		private ELog() {}
	}
	

	/**
	 * Generate an ELog record, that contains context about an event that
	 * occurred, or the result of an exception.
	 * 
	 * @param moduleName The module generating the event.
	 * @param methodName The method generating the event.
	 * @param contextCode The product specific code defining the specific event.
	 * @param customMessageText The informational message accompanying this error.
	 * @param exceptionErrorMessage The text describing the exception, if  this log is
	 * generated in response to a thrown exception.
	 * @param isLogTypeOne Whether or not this is a type 1 log, or the default
	 * of type 2.
	 * 
	 * @return An {@link ErrorLog.ELog} object containing the encapsulated event,
	 * or null if no global {@link ErrorLogContext} is set.
	 */
	public static ELog createLog(String moduleName, String methodName,
			int contextCode, String customMessageText,
			String exceptionErrorMessage, boolean isLogTypeOne) {
		// Every entry point needs the global context. Without it nothing is built, sent or saved.
		ErrorLogContext servicesContext = ErrorLogContext.getInstance();
		if (servicesContext == null) {
			Log.e("ErrorLog", "Cannot log without a global ErrorLogContext");
			return null;
		}

		ELog logObject = new ELog();
		logObject.logType = (isLogTypeOne ? "1" : "2");
		logObject.productID = servicesContext.getProductId();
		// A null customer number is sent as "0".
		logObject.customerNumber = (servicesContext.getCustomerNumber() == null ? "0" : servicesContext.getCustomerNumber());
		logObject.username = "";
		logObject.currentProductUpdateNumber = servicesContext.getProductUpdateNumber();
		// Example: serial S, manufacturer M, model X and release 10 give "S-M-X-10".
		logObject.machineName = servicesContext.getSerialNumber() + "-" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "-" + android.os.Build.VERSION.RELEASE;
		logObject.serialNumberLocalMachine = servicesContext.getSerialNumber();
		logObject.serialNumberServerMachine = servicesContext.getServerSerialNumber();
		// Stored as the text the context returns. writeDebugFile later parses this text back as an
		// integer.
		logObject.customContextCode = servicesContext.getContextCode(contextCode);
		logObject.customMessageText = customMessageText;
		logObject.sourceModuleName = moduleName + "." + methodName;
		logObject.stackTraceErrorModule = "";
		logObject.stackTraceErrorMethod = "";
		logObject.stackTraceMessageText = "";
		logObject.exceptionErrorMessage = exceptionErrorMessage;
		logObject.baseExceptionMessage = "";

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
		logObject.logCreationDate = sdf.format(new Date());

		return logObject;
	}
	
	/**
	 * Transmits an {@link ErrorLog.ELog} object to the error logging service.
	 * 
	 * @param theLog The log object to send.
	 * @return The response returned by the server, if any.
	 */
	private static XMLNode sendLog(final ELog theLog) {
		XMLNode response = null;
		// Web method parameters.
		java.util.Map<String,String> params = new java.util.HashMap<String,String>();
		params.put("strLogTypeID", theLog.logType);
		params.put("strProductID", theLog.productID);
		params.put("strCustomerNumber", theLog.customerNumber);
		params.put("strUserName", theLog.username);
		params.put("strUpdateNumber", theLog.currentProductUpdateNumber);
		params.put("strMachineID", theLog.machineName);
		params.put("strMachineSerial", theLog.serialNumberLocalMachine);
		params.put("strServerSerial", theLog.serialNumberServerMachine);
		params.put("strContextCode", theLog.customContextCode);
		params.put("strMessage", theLog.customMessageText);
		params.put("strSourceModuleName", theLog.sourceModuleName);
		params.put("strStackTraceModuleName", theLog.stackTraceErrorModule);
		params.put("strStackTraceMethodName", theLog.stackTraceErrorMethod);
		params.put("strStackTrace", theLog.stackTraceMessageText);
		params.put("strExceptionMessage", theLog.exceptionErrorMessage);
		params.put("strBaseException", theLog.baseExceptionMessage);
		params.put("strLogDate", theLog.logCreationDate);
		params.put("_Username", "eLogger");
		params.put("_Password", "YOUR_PASSWORD");
		try {
			// Failures are only logged and null is returned. The caller cannot tell a failed send
			// from an empty response.
			response = com.elvobex.webservice.GeocodeClient.fetchXml(
					System.getProperty("elog.url", "https://logging.example/elogsvc/logging.asmx"), "InserteLog", params, true);
		} catch (Throwable t) {
			Log.e("ErrorLog", "insertLog: " + t.getMessage(), t);
		}
		return response;
	}
	
	/**
	 * Depending on the network availability, either send a log
	 * object to the remote server, or write it to file for later
	 * retrieval when the network is available.
	 * 
	 * @param theLog The e-log object to write.
	 * @param forceFile Whether to force saving the log to file.
	 */
	public static void dispatch(final ELog theLog, boolean forceFile) {
		ErrorLogContext servicesContext = ErrorLogContext.getInstance();
		if (servicesContext == null) {
			Log.e("ErrorLog", "Cannot log without a global ErrorLogContext");
			return;
		}

		try {
			// Sends only when online and not forced. Otherwise the record goes to disk for
			// sendQueuedLogs.
			if (com.elvobex.util.DeviceUtils.isNetworkConnected(servicesContext.getAppContext()) == true && forceFile == false) {
				// The upload runs off the caller's thread, so dispatch returns before it finishes.
				new Thread() {
					@Override
					public void run() {
						sendLog(theLog);
					}
				}.start();
			} else {
				saveToFile(theLog);
			}
		} catch (Throwable t) {
			Log.e("ErrorLog", "ErrorLog.logWithMessage", t);
		}
	}
	
	/**
	 * Create and dispatch a type 1 {@link ErrorLog.ELog} object from an exception.
	 * The stack trace text is limited to 1024 characters.
	 * @param contextCode The product specific code defining the specific event.
	 * @param moduleName The module generating the event.
	 * @param methodName The method generating the event.
	 * @param message A custom message describing the error.
	 * @param exception The exception that was thrown, if any.
	 * @param forceFile Whether this log should be saved to disk, rather than
	 * transmitted immediately.
	 */
	public static ELog createLogFromException(int contextCode,
			String moduleName, String methodName,
			String message, Throwable exception, boolean forceFile) {
		// Example: "Cam", "open", "failed" gives "Cam.open: failed".
		String unifiedMessage = moduleName + "." + methodName + ": " + message;
		
		String longMessage = "";

		if (exception != null) {
			StackTraceElement[] stack = exception.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				// One frame per line. Only the direct cause's frames follow "Cause:"; deeper
				// causes are left out.
				longMessage += "\n" + stack[i].toString();
			}
			if (exception.getCause() != null) {
				longMessage += "\nCause:\n";
				stack = exception.getCause().getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					longMessage += "\n" + stack[i].toString();
				}
			}
		}
		// The full trace is built first, then cut to its first 1024 characters.
		if (longMessage.length() > 1024)
			longMessage = longMessage.substring(0, 1024);
		// The trace text goes out as exceptionErrorMessage, always as a type 1 log.
		return buildAndLog(moduleName, methodName,
				contextCode,
				unifiedMessage, longMessage, true, forceFile);
	}
	

	/**
	 * Create and send an {@link ErrorLog.ELog} object
	 * from an exception, with context code -1.
	 * See {@link #createLogFromException(int, String, 
	 * String, String, Throwable, boolean)}.
	 * 
	 * @param moduleName The module name. Usually a class name, or package-class combination
	 * @param methodName The method in which the error occurred. Usually a method name in the class that threw the exception.
	 * @param message A custom message describing the error.
	 * @param exception The exception that was thrown.
	 */
	public static void logException(String moduleName, String methodName, String message, Throwable exception) {
		// Uses context code -1. Whether a debug copy is also written depends on the text the
		// context returns for -1.
		createLogFromException(-1, moduleName, methodName, message, exception, false);
	}
	
	/**
	 * Creates a log, dispatches it and writes a debug copy.
	 * @param moduleName The module generating the event.
	 * @param methodName The method generating the event.
	 * @param contextCode The product specific code defining the specific event.
	 * @param customMessageText The informational message accompanying this event.
	 * @param exceptionErrorMessage The text describing the exception, if any.
	 * @param isLogTypeOne Whether or not this is a type 1 log.
	 * @param forceFile Whether to force saving the log to file.
	 * @return The generated and encapsulated log
	 * @see #createLog(String, String, int, String, String, boolean)
	 * @see #dispatch(ELog, boolean)
	 */
	public static ELog buildAndLog(String moduleName, String methodName,
			int contextCode, String customMessageText, String exceptionErrorMessage,
			boolean isLogTypeOne, boolean forceFile) {
		// Null means there is no global context. In that case nothing is dispatched and no debug
		// copy is written.
		ELog theLog = createLog(moduleName, methodName, contextCode, customMessageText, exceptionErrorMessage, isLogTypeOne);
		if (theLog == null)
			return null;
		dispatch(theLog, forceFile);
		
		// Also write a copy to the debug directory for certain context codes.
		writeDebugFile(theLog);
		return theLog;
	}
	/**
	 * Convenience method to send a short message and
	 * have that message formatted into an {@link ErrorLog.ELog} object.
	 * 
	 * @param moduleName The module generating the event.
	 * @param methodName The method generating the event.
	 * @param contextCode The product specific code defining the specific event.
	 * @param customMessageText The informational message.
	 * @param isLogTypeOne Whether or not this is a type 1 log.
	 * @return The generated and encapsulated log
	 * @see #buildAndLog(String, String, int, String, String, boolean, boolean)
	 */
	public static ELog logMessage(String moduleName, String methodName,
		int contextCode, String customMessageText, boolean isLogTypeOne) {
		// No exception text is attached. The record is sent or queued according to network state.
		return buildAndLog(moduleName, methodName, contextCode,
				customMessageText, null, isLogTypeOne, false);
	}
	/**
	 * Write an error log to disk.
	 * @param logToQueue The log to write.
	 */
	private static void saveToFile(ELog logToQueue) {
		ObjectOutputStream oos = null;

		try {
			// Names are stamped to the second, so logs saved in the same second need the suffixes
			// below.
			String dateStamp = new SimpleDateFormat("yyMMddhhmmss").format(new Date());

			// Only reached from dispatch, after the context was checked to be non-null.
			File logDir = ErrorLogContext.getInstance().getLogDirectory();
			if (!logDir.exists()) {
				logDir.mkdirs();
			}

			File logFile = new File(logDir, dateStamp + ".ulg");
			// Moves to the next suffix only while the current name exists. Example: if stamp.ulg
			// and stamp-1.ulg exist, the result is stamp-2.ulg.
			for (int x = 1; x <= 10; x++) {
				if (logFile.exists()) {
					logFile = new File(logDir, dateStamp + "-" + x + ".ulg");
				}
			}

			// All eleven names are already taken within this second, so this record is dropped.
			if (logFile.exists()) {
				return;
			}

			oos = new ObjectOutputStream(new FileOutputStream(logFile, false));
			oos.writeObject(logToQueue);
		} catch (Throwable t) {
		} finally {
			try {
				if (oos != null) oos.close();
			} catch (Throwable t) {}
		}
	}

	/**
	 * Check for logs saved to disk and transmit them to the remote server.
	 * @param context The context calling this method.
	 */
	public static void sendQueuedLogs(final Context context) {
		try {
			// no need for the thread kickoff if there's no files to process,
			// OR if there's no data connection active right now
			if (com.elvobex.util.DeviceUtils.isNetworkConnected(context) == false)
				return;
			// listFiles returns null if the directory is missing or cannot be read.
			File[] files = ErrorLogContext.getInstance().getLogDirectory().listFiles();
			if (files == null || files.length == 0)
				return;
			new Thread() {
				@Override
				public void run() {
					ObjectInputStream ois = null;
					
					for (File file : files) {
						// Only queued records are sent. The debug .txt copies in the same
						// directory are skipped.
						if (file.getName().endsWith(".ulg")) {
							// Checked again for each file so a lost connection stops the batch.
							// The remaining files wait for the next call.
							if (com.elvobex.util.DeviceUtils.isNetworkConnected(context) == false)
								return;
							try {
								ois = new ObjectInputStream(new FileInputStream(file));
								ELog theLog = (ELog) ois.readObject();
								ois.close();
								ois = null;
								// The file is kept for the next call when sendLog returns no
								// response, since that is how a failed send is reported.
								if (sendLog(theLog) != null)
									file.delete();
								// Half-second pause between uploads.
								Thread.sleep(500);
							} catch (InterruptedException ie) {
								return;
							} catch (Throwable t) {
								Log.e("ErrorLog", "sendQueue", t);
							} finally {
								try {
									if (ois != null) {
										ois.close();
									}
									ois = null;
								} catch (Throwable t) {}
							}
						}
					}
				}
			}.start();
		} catch (Throwable t) {}
	}

	private static void writeDebugFile(ELog elog)
	{
		File debugELogFile = null;
		File logDir = ErrorLogContext.getInstance().getLogDirectory();
		// customContextCode must be integer text, or NumberFormatException reaches the caller.
		// Only codes -1 and 200 get a debug copy.
		if (Integer.valueOf(elog.customContextCode).intValue() == -1)
			debugELogFile = new File(logDir, "debugElog-1.txt");
		else if (Integer.valueOf(elog.customContextCode).intValue() == 200)
			debugELogFile = new File(logDir, "debugElog200.txt");
		if (debugELogFile == null)
			return;
		// Gson writes the record's fields as JSON.
		String debug = new com.google.gson.Gson().toJson(elog);
		com.elvobex.util.LangUtils.writeStringToFile(debug, debugELogFile);
	}

}
