package com.elvobex.totalmobile;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Before each test: what a new process starts without and Robolectric keeps from one test to the
 * next (static fields of classes it does not reset): the local broadcast receivers of earlier
 * tests' screens, the open report, and state read once from an earlier test's data folder.
 * Registered in META-INF/services; runs inside the test's sandbox.
 */
public class NewProcessState implements TestEnvironmentLifecyclePlugin
{
	private static final String[][] SINGLETONS = {
			{ "androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance" },
			{ "com.elvobex.model.TotalXML", "current" },
			{ "com.elvobex.model.PhotoFormDefinitions", "instance" },
			{ "com.elvobex.totalmobile.fileeditor.GroupToggleState", "instance" },
			{ "com.elvobex.totalmobile.fileeditor.geocode.CompGeofencingController", "instance" } };

	@Override
	public void onSetupApplicationState()
	{
		try
		{
			for (String[] s : SINGLETONS)
			{
				Field field = Class.forName(s[0]).getDeclaredField(s[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
