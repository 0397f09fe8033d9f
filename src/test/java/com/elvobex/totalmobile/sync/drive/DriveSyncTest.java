/*
 * Runs the app's Drive sync against a DriveStandIn server that setUp starts for each test with one
 * account, reached through the "drive.url" system property, which tearDown clears. Transfers call
 * TransferService.onStartCommand directly and then wait on the shared finished list of
 * completed-transfer intents, so they must run one after another. logIn must come before any
 * transfer or quick-list sync: it gets a token, stores the credentials and selects TitanDrive.
 */
package com.elvobex.totalmobile.sync.drive;

import static com.elvobex.totalmobile.sync.SyncTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;


import com.elvobex.stubs.DriveStandIn;
import com.elvobex.totalmobile.TOTALMobileApplication;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.AggregateFiles;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SyncConstants;
import com.elvobex.totalmobile.sync.SyncTestSupport;
import com.elvobex.totalmobile.sync.TransferService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drive account, reports and quick lists against the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest
{
	private TOTALMobileApplication app;
	private DriveStandIn drive;
	/**
	 * Completed-transfer intents in arrival order; transfer() reads the entry at the size it saw
	 * before starting, so overlapping transfers could return another request's result.
	 */
	private final List<Intent> finished = new ArrayList<>();
	// the quick-list tasks hold their callbacks weakly
	private DriveQuickListTask.QuickListCallback callback;
	private QuickListsTask.QuickListsListener listener;

	@Before
	public void setUp() throws Exception
	{
		app = SyncTestSupport.startApp();
		drive = (DriveStandIn) new DriveStandIn(SyncTestSupport.newFolder("drive")).start();
		drive.addAccount("appraiser", "secret");
		System.setProperty("drive.url", drive.origin());
		// A static flag, so tearDown must reset it or it stays on for later tests in the same JVM.
		TOTALMobileConstants.showElogs = true;
		SyncTestSupport.collectFinishedTransfers(finished);
	}

	@After
	public void tearDown()
	{
		drive.stop();
		System.clearProperty("drive.url");
		TOTALMobileConstants.showElogs = false;
	}

	/** Logs in as the account dialog does: token, then the credentials are kept. */
	private void logIn() throws Exception
	{
		DriveSession session = DriveApi.getToken("appraiser", "secret");
		assertEquals("appraiser", session.getUserDisplayName());
		// commit() writes synchronously, unlike apply(), so the credentials are stored before the
		// sync method changes and before any transfer reads them.
		TOTALMobilePreferences.getPreferences().getSharedPreferences().edit()
				.putString(DriveApi.usernameKey, "appraiser").putString(DriveApi.passwordKey, "secret").commit();
		DriveApi.setSyncMethod(SyncConstants.SyncMethod.TitanDrive);
		assertTrue(DriveApi.isTitanDriveActive());
	}

	/**
	 * Returns the TRANSFER_RESULT of the first intent finished after the start, or
	 * Integer.MIN_VALUE if that intent has none; with two intents already collected, for example,
	 * it waits for a third and reads index 2.
	 */
	private int transfer(Intent request) throws Exception
	{
		int before = finished.size();
		Robolectric.buildService(TransferService.class).create().get().onStartCommand(request, 0, 1);
		await(() -> finished.size() > before);
		return finished.get(before).getIntExtra(TransferService.TRANSFER_RESULT, Integer.MIN_VALUE);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		try
		{
			DriveApi.getToken("appraiser", "guess");
			fail();
		}
		catch (SyncException e)
		{
			assertEquals(22, e.getErrorCode());
		}
		assertFalse(DriveApi.hasCredentials());
	}

	@Test
	public void reportGoesUpIsListedAndComesBack() throws Exception
	{
		logIn();
		File xap = SyncTestSupport.newReport("Jones");
		assertEquals(0, transfer(TransferService.createUploadIntent(app, new DriveFileItem(xap), true)));
		byte[] sent = Files.readAllBytes(xap.toPath());

		final List<List<FileItem>> lists = new ArrayList<>();
		// Only the first delivered list is checked; with one uploaded report it must hold exactly
		// that report.
		new AggregateFiles(app, (rc, items) -> lists.add(items), 0).start();
		await(() -> !lists.isEmpty());
		assertEquals(1, lists.get(0).size());
		DriveFileItem listed = (DriveFileItem) lists.get(0).get(0);
		assertEquals(xap.getName(), listed.getName());

		// "keep both": the local report stays and the download takes the next free name
		File documents = xap.getParentFile();
		assertEquals(0, transfer(TransferService.createDownloadIntent(app, listed, false, true)));
		assertArrayEquals(sent, Files.readAllBytes(xap.toPath()));
		// The original and the downloaded copy; upper-casing lets the extension match .xap in any
		// case.
		assertEquals(2, documents.list((d, n) -> n.startsWith("Jones") && n.toUpperCase().endsWith(".XAP")).length);
		// the screen gets back the choices it asked for
		Intent done = finished.get(finished.size() - 1);
		// The defaults are the opposite of the expected values, so an intent missing either extra
		// fails here.
		assertTrue(done.getBooleanExtra(TransferService.TRANSFER_OPEN_FILE, false));
		assertFalse(done.getBooleanExtra(TransferService.TRANSFER_OVERWRITE, true));

		// "replace": downloaded over the local report
		Files.write(xap.toPath(), new byte[] { 1, 2, 3 });
		assertEquals(0, transfer(TransferService.createDownloadIntent(app, listed, true, false)));
		assertArrayEquals(sent, Files.readAllBytes(xap.toPath()));
	}

	@Test
	public void quickListDatabasesAreListedAndAListIsSynced() throws Exception
	{
		logIn();
		drive.putQuickList("Residential", "Zoning", new JSONObject().put("Items", new org.json.JSONArray().put("R1").put("R2")));

		final List<List<String>> names = new ArrayList<>();
		callback = (result, lists) -> names.add(lists);
		new DriveQuickListTask(callback).fetch();
		await(() -> !names.isEmpty());
		assertEquals("Residential", names.get(0).get(0));

		DriveQuickListsAPI.saveToken("Residential");
		// An array because a lambda captures only effectively final locals; -9 differs from the
		// expected 0, so the wait ends once the listener has been called.
		final int[] rc = { -9 };
		listener = r -> rc[0] = r;
		QuickListsTask.runSilently(listener);
		await(() -> rc[0] != -9);
		assertEquals(0, rc[0]);
		File synced = new File(DriveQuickListsAPI.getQuickListsDirectory(false), "Residential/Zoning.json");
		// R2 is the second item, so finding it shows the list's contents came through and not only
		// its name.
		assertTrue(new String(Files.readAllBytes(synced.toPath())).contains("R2"));
	}
}
