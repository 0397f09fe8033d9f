/*
 * Robolectric tests of what a file-list refresh syncs besides reports. Each test starts the app,
 * points the "syncurl" preference at a new CloudStandIn, and pairs with it before running. Quick
 * lists travel as zip files: the cloud master comes down, and the local delta goes up and is then
 * deleted. Preferences travel as a JSON file, and a newer timestamp on the cloud copy makes it
 * win. A separate settings refresher reads a sharing kill flag from TFMSettings.json. Results
 * reach the test only through the main looper, so every wait goes through SyncTestSupport.await.
 */
package com.elvobex.totalmobile.sync;

import static com.elvobex.totalmobile.sync.SyncTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.elvobex.model.QuickList;
import com.elvobex.stubs.CloudStandIn;
import com.elvobex.stubs.SettingsStandIn;
import com.elvobex.totalmobile.TOTALMobileApplication;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.total.PairingHelper;
import com.elvobex.util.FilePaths;
import com.elvobex.util.PathType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Quick lists and preferences synced with the cloud on each list refresh; the remote kill switch. */
@RunWith(RobolectricTestRunner.class)
public class CloudSettingsSyncTest
{
	private TOTALMobileApplication app;
	private CloudStandIn cloud;
	private TOTALMobilePreferences prefs;
	/**
	 * Starts at -9 so a wait can tell when the listener has reported; the kill-switch test puts it
	 * back to -9 before its second refresh.
	 */
	private final int[] status = { -9 };
	/** The refresher holds its listener weakly. */
	private final SettingsManager.SettingsListener listener = s -> status[0] = s;

	@Before
	public void setUp() throws Exception
	{
		app = SyncTestSupport.startApp();
		prefs = TOTALMobilePreferences.getPreferences();
		cloud = (CloudStandIn) new CloudStandIn(SyncTestSupport.newFolder("cloud")).start();
		// commit() writes synchronously, so the URL is stored before pairing starts.
		prefs.getSharedPreferences().edit().putString("syncurl", cloud.url()).commit();
		SyncTestSupport.pair(cloud);
	}

	@After
	public void tearDown()
	{
		cloud.stop();
	}

	/**
	 * Builds an in-memory zip with one UTF-8 text entry. Closing the ZipOutputStream at the end of
	 * the try block writes the rest of the archive, so the bytes read after it form a complete
	 * zip.
	 */
	private static byte[] zip(String entry, String text) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out))
		{
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	/**
	 * Starts one AggregateFiles refresh whose listener only sets a flag, then pumps the main
	 * looper until that listener has run.
	 */
	private void refreshList() throws Exception
	{
		final boolean[] done = new boolean[1];
		new AggregateFiles(app, (result, items) -> done[0] = true, 0).start();
		await(() -> done[0]);
	}

	@Test
	public void quickListsSyncBothWays() throws Exception
	{
		File master = cloud.file(".quicklist-master.zip");
		Files.write(master.toPath(), zip("zoning.xml", "<QUICKLIST NAME=\"Zoning\"/>"));
		// Cuts the master's time to whole seconds, e.g. 1234567 ms becomes 1234000, so the final
		// check against getLastQlSync has no sub-second remainder.
		master.setLastModified(master.lastModified() / 1000 * 1000);
		File delta = QuickList.getDeltaFile();
		delta.getParentFile().mkdirs();
		// These bytes are kept to check that the upload sent the delta unchanged.
		byte[] local = zip("VIEW.XML", "<QUICKLIST NAME=\"View\"/>");
		Files.write(delta.toPath(), local);

		refreshList();
		File listed = new File(FilePaths.getDirectory(PathType.QuickListsDirectory), "ZONING.XML");
		File sent = cloud.file(".quicklist-delta.zip");
		// One refresh must unpack the master's entry into the quick-lists directory under an
		// upper-case name, put the delta on the cloud, and remove the local delta.
		await(() -> listed.exists() && sent.exists() && !delta.exists());
		assertArrayEquals(local, Files.readAllBytes(sent.toPath()));
		await(() -> prefs.getLastQlSync() >= master.lastModified());
		// the local change is put back over the downloaded master
		assertTrue(new File(FilePaths.getDirectory(PathType.QuickListsDirectory), "VIEW.XML").exists());
	}

	/** Refreshes the list and waits for the settings sync it starts (AsyncTask's serial executor runs it first). */
	private void sync() throws Exception
	{
		refreshList();
		// The serial executor runs tasks one at a time in queue order, so this countdown runs only
		// after every task queued before it.
		CountDownLatch synced = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(synced::countDown);
		synced.await();
	}

	@Test
	public void preferencesSyncBothWays() throws Exception
	{
		// commit() makes both values visible to the next refresh; the host is checked again after
		// later syncs.
		prefs.getSharedPreferences().edit().putBoolean("allcaps", true).putString("inspectionporthost", "portal.example").commit();
		refreshList();
		File remote = cloud.file(".settings\\preferences.android.json");
		// Waits until the uploaded preferences file holds the key just set.
		await(() -> remote.exists() && new String(Files.readAllBytes(remote.toPath()), StandardCharsets.UTF_8).contains("allcaps"));

		// pairing again, a second later, rewrites the file; the two syncs after it keep the portal host
		Thread.sleep(1000);
		SyncTestSupport.pair(cloud);
		sync();
		// The first sync after pairing again is done once the remote file carries the new pairing
		// GUID; the second sync reads that file back.
		await(() -> new String(Files.readAllBytes(remote.toPath()), StandardCharsets.UTF_8).contains(PairingHelper.getPairingGuid()));
		sync();
		assertEquals("portal.example", prefs.getInspectionPortHost());

		// changed from the desktop: a newer file comes down and is applied
		Files.write(remote.toPath(), "{\"autocorrect\":{\"type\":\"Boolean\",\"value\":true}}".getBytes(StandardCharsets.UTF_8));
		// Dates the file a minute ahead and cuts it to seconds, e.g. now = 1000500 ms gives
		// 1060000, so it is newer than the device's copy.
		remote.setLastModified((System.currentTimeMillis() + 60000) / 1000 * 1000);
		// Proves the value starts false, so the await below shows that the download applied it.
		assertFalse(prefs.isAutoCorrect());
		refreshList();
		await(() -> prefs.isAutoCorrect());
	}

	@Test
	public void killSwitchFromTheSettingsFileIsKept() throws Exception
	{
		SettingsStandIn server = (SettingsStandIn) new SettingsStandIn(SyncTestSupport.newFolder("settings")).start();
		try
		{
			prefs.getSharedPreferences().edit().putString("settings.url", server.url() + "settings/").commit();
			SettingsManager.createRefresher(listener).start();
			await(() -> status[0] != -9);
			assertEquals(1, status[0]);		// no settings file on the server
			assertFalse(prefs.isKillSharing());

			Files.write(new File(server.folder, "TFMSettings.json").toPath(), "{\"KillPDCSharing\":true}".getBytes(StandardCharsets.UTF_8));
			// Resets the sentinel so the wait sees the second refresher's report and not the
			// first's.
			status[0] = -9;
			SettingsManager.createRefresher(listener).start();
			await(() -> status[0] != -9);
			// With the file present, the refresher reports 0 and copies its flag into the
			// preferences.
			assertEquals(0, status[0]);
			assertTrue(prefs.isKillSharing());
		}
		finally
		{
			server.stop();
		}
	}
}
