/*
 * Gives tests an application whose initialize has run and whose resource update has been applied
 * with true, returned ready for loading layouts and reports.
 */
package com.elvobex.totalmobile;

import com.elvobex.totalmobile.landing.ResourceUpdater;

import org.robolectric.RuntimeEnvironment;

/** The app as the tests start it: initialised, with the library its first start installs. */
public class AppStart
{
	public static TOTALMobileApplication withLibrary()
	{
		TOTALMobileApplication app = (TOTALMobileApplication) RuntimeEnvironment.getApplication();
		app.initialize();
		new ResourceUpdater(app, null).update(true);
		return app;
	}
}
