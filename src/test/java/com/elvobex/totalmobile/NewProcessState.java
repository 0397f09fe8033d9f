package com.elvobex.totalmobile;

import android.os.AsyncTask;

import com.elvobex.totalmobile.sync.SyncExecutor;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Before each test: what a new process starts without and Robolectric keeps from one test to the
 * next (static fields of classes it does not reset): the local broadcast receivers of earlier
 * tests' screens, the open report, the storage root and state read once from an earlier test's
 * data folder, the file provider's path cache, and the screen size answers DeviceUtils keeps.
 * Registered in META-INF/services; runs inside the test's sandbox. It first waits for the earlier
 * test's background work to end: a result that it posts after Robolectric has emptied the main
 * looper runs while Robolectric sets this test up, before the app is, and reads the storage root
 * cleared here.
 */
public class NewProcessState implements TestEnvironmentLifecyclePlugin
{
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
	private static final String[] SCREEN_CACHES = { "normalScreenCache", "largeScreenCache", "xlargeScreenCache", "compactCache" };

	@Override
	public void onSetupApplicationState()
	{
		try
		{
			awaitBackgroundWork();
			for (String[] s : SINGLETONS)
			{
				Field field = Class.forName(s[0]).getDeclaredField(s[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
			for (String cache : SCREEN_CACHES)
			{
				Field field = Class.forName("com.elvobex.util.DeviceUtils").getDeclaredField(cache);
				field.setAccessible(true);
				field.setInt(null, -1);
			}
			Field paths = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
			paths.setAccessible(true);
			((Map<?, ?>) paths.get(null)).clear();
		}
		catch (ReflectiveOperationException | InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Until no thread runs the app's code or a task of its pools, for at most 20 seconds; the log
	 * reader and the laser's connection (and its stand-in), which wait for input until closed, aside.
	 */
	private static void awaitBackgroundWork() throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (backgroundWorkRunning() && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	private static boolean backgroundWorkRunning()
	{
		for (Executor pool : new Executor[] { AsyncTask.THREAD_POOL_EXECUTOR, SyncExecutor.executor })
			if (((ThreadPoolExecutor) pool).getActiveCount() > 0)
				return true;
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey() != Thread.currentThread() && runsAppCode(thread.getValue()))
				return true;
		return false;
	}

	/** Whether a stack holds the app's code, a reader that waits for input aside. */
	private static boolean runsAppCode(StackTraceElement[] stack)
	{
		boolean app = false;
		for (StackTraceElement frame : stack)
		{
			String name = frame.getClassName();
			if (name.startsWith("com.elvobex.totalmobile.logging.LogWriter") || name.equals("java.io.PipedInputStream"))
				return false;
			app |= name.startsWith("com.elvobex.");
		}
		return app;
	}

	/** A new process that an outside app's intent starts: also the application not set up yet. */
	public static void coldStart(android.app.Application app) throws ReflectiveOperationException
	{
		new NewProcessState().onSetupApplicationState();
		Field initialized = TOTALMobileApplication.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.set(app, false);
	}
}
