/*
 * Resets, by reflection, static state that a Robolectric run keeps from one test to the next, so
 * each test begins as a fresh process would. Robolectric calls onSetupApplicationState before each
 * test. It sets each listed singleton field to null, writes -1 back into DeviceUtils' screen
 * caches, and empties FileProvider's path cache. coldStart runs the same reset on demand and also
 * sets the application's initialized field to false.
 */
package com.elvobex.totalmobile;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Before each test: what a new process starts without and Robolectric keeps from one test to the
 * next (static fields of classes it does not reset): the local broadcast receivers of earlier
 * tests' screens, the open report, the storage root and state read once from an earlier test's
 * data folder, the file provider's path cache, and the screen size answers DeviceUtils keeps.
 * Registered in META-INF/services; runs inside the test's sandbox.
 */
public class NewProcessState implements TestEnvironmentLifecyclePlugin
{
	/**
	 * Each pair is a class name and one of its static fields, set to null before every test. If a
	 * class or field here is renamed in the app, Class.forName or getDeclaredField throws, and
	 * setup fails instead of passing silently.
	 */
	private static final String[][] SINGLETONS = {
			{ "androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance" },
			{ "com.elvobex.model.TotalXML", "current" },
			{ "com.elvobex.util.AppStorage", "instance" },
			{ "com.elvobex.util.ScopedStorage", "instance" },
			{ "com.elvobex.totalmobile.migration.LegacyMigration", "instance" },
			{ "com.elvobex.totalmobile.properties.AppPropertiesStore", "instance" },
			{ "com.elvobex.model.PhotoFormDefinitions", "instance" },
			{ "com.elvobex.totalmobile.fileeditor.GroupToggleState", "instance" },
			{ "com.elvobex.totalmobile.fileeditor.geocode.CompGeofencingController", "instance" },
			{ "com.elvobex.sketcher.SketcherFragment", "displayMetrics" } };
	/**
	 * These are int fields of DeviceUtils. -1 is the value each one is reset to before every test.
	 */
	private static final String[] SCREEN_CACHES = { "normalScreenCache", "largeScreenCache", "xlargeScreenCache", "compactCache" };

	@Override
	public void onSetupApplicationState()
	{
		try
		{
			for (String[] s : SINGLETONS)
			{
				Field field = Class.forName(s[0]).getDeclaredField(s[1]);
				field.setAccessible(true);
				// The null receiver makes Field.set address the static field itself rather than an
				// instance field.
				field.set(null, null);
			}
			for (String cache : SCREEN_CACHES)
			{
				Field field = Class.forName("com.elvobex.util.DeviceUtils").getDeclaredField(cache);
				field.setAccessible(true);
				field.setInt(null, -1);
			}
			// The map is cleared in place, so the field keeps its own map object while losing
			// every cached path from earlier tests.
			Field paths = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
			paths.setAccessible(true);
			((Map<?, ?>) paths.get(null)).clear();
		}
		catch (ReflectiveOperationException e)
		{
			// Wrapped as an unchecked exception, because the plugin method cannot throw checked
			// exceptions, so any missing class or field stops the test.
			throw new IllegalStateException(e);
		}
	}

	/** A new process that an outside app's intent starts: also the application not set up yet. */
	public static void coldStart(android.app.Application app) throws ReflectiveOperationException
	{
		// A new plugin instance does the same reset, since the class keeps no instance state.
		new NewProcessState().onSetupApplicationState();
		Field initialized = TOTALMobileApplication.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(app, false);
	}
}
