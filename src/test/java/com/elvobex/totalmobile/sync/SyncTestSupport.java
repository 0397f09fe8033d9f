/*
 * Steps shared by the sync tests: starting the app, waiting on background work, creating reports
 * and inspection orders, pairing with a CloudStandIn, logging in through the portal dialog,
 * collecting FINISHED transfer broadcasts, and making scratch folders. Under Robolectric, tasks
 * post their results to the paused main looper. So await idles that looper between checks of its
 * condition, and every other helper that waits on a task goes through it.
 */
package com.elvobex.totalmobile.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvobex.model.Groups;
import com.elvobex.model.LayoutManager;
import com.elvobex.model.TotalXML;
import com.elvobex.stubs.CloudStandIn;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileApplication;
import com.elvobex.totalmobile.landing.ResourceUpdater;
import com.elvobex.totalmobile.sync.submit.LoginDialogFragment;
import com.elvobex.totalmobile.sync.total.PairingHelper;
import com.elvobex.totalmobile.sync.total.PairingStatusTask;
import com.elvobex.totalmobile.sync.total.RequestPairingTask;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the sync tests: the started app and waiting for its background tasks. */
public class SyncTestSupport
{
	public static TOTALMobileApplication startApp() throws Exception
	{
		// The Robolectric application is the app's own class, and initialize() runs on it before
		// any test uses it.
		TOTALMobileApplication app = (TOTALMobileApplication) RuntimeEnvironment.getApplication();
		app.initialize();
		return app;
	}

	/** Runs the main looper until the condition holds (tasks post their results there). */
	public static void await(Callable<Boolean> condition) throws Exception
	{
		// Fails with "timed out" after 30 seconds of wall time; the condition is checked before
		// the first idle, so one already true returns at once.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives background threads time to work between looper passes.
			Thread.sleep(10);
		}
	}

	/** A new report from the installed library's first layout, closed, as the app leaves it. */
	public static File newReport(String name) throws Exception
	{
		// When no layouts load, installs the library through ResourceUpdater so the first layout
		// exists.
		if (LayoutManager.loadLayouts() == null || LayoutManager.loadLayouts().isEmpty())
			new ResourceUpdater(RuntimeEnvironment.getApplication(), null).update(true);
		TotalXML xml = TotalXML.create(name, LayoutManager.loadLayouts().get(0));
		// Closing leaves the report as the XAP at getXapPath(name), which is returned.
		xml.close();
		return new File(TotalXML.getXapPath(name));
	}

	/**
	 * An inspection order as the portal assigns it: the order group with the portal's order id, the
	 * subject's address in the Property group, closed.
	 */
	public static File newOrder(String name, String orderId) throws Exception
	{
		TotalXML order = TotalXML.openFromPath(newReport(name).getAbsolutePath(), true);
		Groups groups = order.getGroups();
		// Adds a group of the type looked up by GUID, passing null as its parent, and stores the
		// order id in its IPORDERID field.
		groups.put(orderId, "IPORDERID", groups.addGroupUnderParent(groups.getTypeByGuid("68fbc599-0c24-4cc1-8be6-fc1d656aa1c4"), null));
		// Writes the address into the first group of the given type; get(0) throws if there is
		// none.
		groups.setFieldByGuid("12 Elm Street", "SUBPROPADDRESS", groups.getGuidsByType("6bb20afa-fea6-4096-9b31-4c2b28641558").get(0));
		order.findNode("/REPORT", null, false).setAttribute("INSPECTION", "True");
		assertTrue(order.close());
		return new File(TotalXML.getXapPath(name));
	}

	/** Pairs through the app's pairing tasks, the stand-in confirming the code as the desktop does. */
	public static void pair(CloudStandIn cloud) throws Exception
	{
		// One flag per task, so each wait sees only its own task's callback.
		final boolean[] done = new boolean[2];
		new RequestPairingTask((ok, code) -> done[0] = true).execute();
		await(() -> done[0]);
		// Confirms with the device id that RequestPairingTask stored.
		assertTrue(cloud.confirmPairing(PairingHelper.getDeviceId()));
		// The status task runs after the confirmation, so the app sees it and isPaired must then
		// be true.
		new PairingStatusTask(reason -> done[1] = true).execute();
		await(() -> done[1]);
		assertTrue(PairingHelper.isPaired());
	}

	/** Types the portal login into the shown login dialog and confirms it. */
	public static void logIn(LoginDialogFragment login, String user, String password) throws Exception
	{
		await(() -> login.getDialog() != null || login.getView() != null);
		// The fields are found under whichever root exists, and the fragment's own view is
		// preferred over the dialog window.
		View root = login.getView() != null ? login.getView() : login.getDialog().getWindow().getDecorView();
		((EditText) root.findViewById(R.id.ipUsername)).setText(user);
		((EditText) root.findViewById(R.id.ipPassword)).setText(password);
		root.findViewById(R.id.ipConfirmButton).performClick();
	}

	/** Keeps each transfer's FINISHED broadcast, as the file list receives it. */
	public static void collectFinishedTransfers(final List<Intent> finished)
	{
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Only FINISHED notifications are kept; other types sent under the same receiver
				// name are skipped.
				if (intent.getIntExtra(TransferService.NOTIFICATION_TYPE, 0) == TransferService.FINISHED)
					finished.add(intent);
			}
		}, new IntentFilter(TransferService.RECEIVER_NAME));
	}

	public static File newFolder(String name)
	{
		// The nanoTime suffix gives each call its own folder under the cache directory.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + System.nanoTime());
		dir.mkdirs();
		return dir;
	}
}
