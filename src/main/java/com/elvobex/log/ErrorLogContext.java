package com.elvobex.log;

import android.content.Context;

import java.io.File;

/**
 * Defines an context interface for use with {@link ErrorLog};
 * This abstract class can be implemented to
 * allow the expansion of context information
 * depending on the application.
 * To override the default behavior, simply
 * override this class and pass an instance of your
 * derived class to {@link #setInstance(ErrorLogContext)}
 */
public abstract class ErrorLogContext {
	/**
	 * Null until setInstance is called. While it is null, ErrorLog builds, sends and saves
	 * nothing.
	 */
	private static ErrorLogContext instance;
	public static ErrorLogContext getInstance() {
		return instance;
	}
	/**
	 * Can be replaced at any time. Passing null stops all ErrorLog output.
	 */
	public static void setInstance(ErrorLogContext newInstance) {
		instance = newInstance;
	}
	
	private static Context appContext;
	/**
	 * Reads the static field, so every instance returns the same context.
	 */
	public Context getAppContext() { return appContext; }
	/**
	 * Only the first context is kept; later calls are ignored.
	 */
	public static void setAppContext(Context context) {
		if (appContext == null)
			appContext = context;
	}
	
	/**
	 * Get the context string associated with the given code.
	 * Use this override to give this context code
	 * app-specific meaning.
	 * 
	 * @param i The context code associated with the context string.
	 * @return A custom description for the given context
	 * code.
	 */
	public abstract String getContextCode(int i);
	
	
	/**
	 * Returns a string defining the product id,
	 * this context is instantiated for.
	 * @return The product id for this
	 * {@link ErrorLogContext}
	 */
	public abstract String getProductId();
	
	/**
	 * Returns the customer number, if any.
	 * @return The current customer number.
	 */
	public abstract String getCustomerNumber();
	
	/**
	 * @return The product update number.
	 */
	public abstract String getProductUpdateNumber();

	/**
	 * @return The serial number for this device.
	 */
	public abstract String getSerialNumber();
	
	/**
	 * @return The serial number for the device
	 * being logged against.
	 */
	public abstract String getServerSerialNumber();
	
	/**
	 * Holds queued .ulg files and the debug copies. ErrorLog creates it when saving if it does not
	 * exist.
	 */
	public abstract File getLogDirectory();
}
