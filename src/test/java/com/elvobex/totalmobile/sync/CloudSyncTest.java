/*
 * Robolectric tests of pairing with the desktop program and of moving reports through a
 * CloudStandIn server. They cover upload, the metadata check, listing, download, delete, chunked
 * upload, the files screen's download, upload and submit flows, and its transfer error dialog.
 * Each test starts a new CloudStandIn, stores its URL as "syncurl", and registers a receiver that
 * appends every FINISHED broadcast to `finished`. A transfer runs by building a TransferService
 * and calling onStartCommand directly. The intent is either one the test builds or one the files
 * screen asked the system to start. The test then pumps the main looper until a new FINISHED
 * broadcast arrives.
 */
package com.elvobex.totalmobile.sync;

import static com.elvobex.totalmobile.sync.SyncTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.elvobex.model.ReportSyncInfo;
import com.elvobex.model.TotalXML;
import com.elvobex.stubs.CloudStandIn;
import com.elvobex.stubs.PortalStandIn;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileApplication;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.EditorScreenTest;
import com.elvobex.totalmobile.fileeditor.FileEditorActivity;
import com.elvobex.totalmobile.fileeditor.formcell.TextFieldCell;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerViewTest;
import com.elvobex.totalmobile.landing.LandingActivity;
import com.elvobex.totalmobile.landing.TransferErrorDialog;
import com.elvobex.totalmobile.sync.total.AbortPairingTask;
import com.elvobex.totalmobile.sync.total.BreakPairingTask;
import com.elvobex.totalmobile.sync.total.FileMetadataTask;
import com.elvobex.totalmobile.sync.total.MobileFileItem;
import com.elvobex.totalmobile.sync.total.PairingHelper;
import com.elvobex.totalmobile.sync.total.PairingStatusTask;
import com.elvobex.totalmobile.sync.total.RequestPairingTask;
import com.elvobex.totalmobile.sync.submit.LoginDialogFragment;
import com.elvobex.util.FilePaths;
import com.elvobex.util.PathType;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Pairing with the desktop program and the transfers through the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest
{
	private TOTALMobileApplication app;
	private CloudStandIn cloud;
	/**
	 * Filled in broadcast order by the receiver from collectFinishedTransfers; transfer() reads
	 * the entry at the index equal to the size it saw before starting.
	 */
	private final List<Intent> finished = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		app = SyncTestSupport.startApp();
		cloud = (CloudStandIn) new CloudStandIn(SyncTestSupport.newFolder("cloud")).start();
		TOTALMobilePreferences.getPreferences().getSharedPreferences().edit().putString("syncurl", cloud.url()).commit();
		SyncTestSupport.collectFinishedTransfers(finished);
	}

	@After
	public void tearDown()
	{
		cloud.stop();
	}

	/**
	 * Runs RequestPairingTask and returns its code parsed as an int, or -1 when the callback
	 * passed null.
	 */
	private int requestCode() throws Exception
	{
		final String[] code = new String[1];
		final boolean[] done = new boolean[1];
		new RequestPairingTask(new RequestPairingTask.PairingCallback()
		{
			public void onPairingRequested(boolean success, String c) { code[0] = c; done[0] = true; }
		}).execute();
		await(() -> done[0]);
		return code[0] == null ? -1 : Integer.parseInt(code[0]);
	}

	private int status() throws Exception
	{
		// Integer.MIN_VALUE means "no callback yet", so any reason code, including 0, ends the
		// wait.
		final int[] status = { Integer.MIN_VALUE };
		new PairingStatusTask(new PairingStatusTask.PairingStatusCallback()
		{
			public void onPairingStatus(int reasonCode) { status[0] = reasonCode; }
		}).execute();
		await(() -> status[0] != Integer.MIN_VALUE);
		return status[0];
	}

	/** Runs one transfer request through the service and returns its FINISHED broadcast. */
	private Intent transfer(Intent request) throws Exception
	{
		// Remembering the size lets this return the broadcast for this request even though earlier
		// ones stay in the list.
		int before = finished.size();
		// A new service for each call, given start id 1.
		TransferService service = Robolectric.buildService(TransferService.class).create().get();
		service.onStartCommand(request, 0, 1);
		await(() -> finished.size() > before);
		return finished.get(before);
	}

	private static int result(Intent finishedIntent)
	{
		// Gives Integer.MIN_VALUE when the broadcast has no result extra, which fails every check
		// here.
		return finishedIntent.getIntExtra(TransferService.TRANSFER_RESULT, Integer.MIN_VALUE);
	}

	private List<FileItem> cloudList() throws Exception
	{
		final List<List<FileItem>> got = new ArrayList<>();
		new AggregateFiles(app, new AggregateListener()
		{
			public void onAggregateDone(int result, List<FileItem> items) { assertEquals(0, result); got.add(items); }
		}, 0).start();
		await(() -> !got.isEmpty());
		return got.get(0);
	}

	@Test
	public void pairsWhenTheDesktopConfirmsTheCodeAndBreaks() throws Exception
	{
		int code = requestCode();
		assertTrue(code >= 0);
		// The device id is the code padded to four digits, e.g. 42 gives "0042".
		assertEquals(String.format("%04d", code), PairingHelper.getDeviceId());
		assertEquals(4, status());		// waiting for the desktop
		assertFalse(PairingHelper.isPaired());

		assertTrue(cloud.confirmPairing(PairingHelper.getDeviceId()));
		// Once the cloud confirms, the status is 0, the device counts as paired, and a sync
		// service is active.
		assertEquals(0, status());
		assertTrue(PairingHelper.isPaired());
		assertTrue(SyncServiceRegistry.hasActiveService());
		// Kept to check that breaking the pairing also removes it on the cloud.
		String guid = PairingHelper.getPairingGuid();
		assertTrue(cloud.isPaired(guid));

		final boolean[] done = new boolean[1];
		new BreakPairingTask(() -> done[0] = true).execute();
		await(() -> done[0]);
		assertFalse(PairingHelper.isPaired());
		assertFalse(cloud.isPaired(guid));
	}

	@Test
	public void abortedRequestCannotBeConfirmed() throws Exception
	{
		requestCode();
		String code = PairingHelper.getDeviceId();
		final boolean[] done = new boolean[1];
		new AbortPairingTask(() -> done[0] = true).execute();
		await(() -> done[0]);
		// Aborting clears the device id and the access token, and the cloud then refuses the old
		// code.
		assertNull(PairingHelper.getDeviceId());
		assertFalse(PairingHelper.hasAccessToken());
		assertFalse(cloud.confirmPairing(code));
	}

	@Test
	public void uploadListChangeDownloadAndDeleteAReport() throws Exception
	{
		SyncTestSupport.pair(cloud);
		File xap = SyncTestSupport.newReport("Smith");
		MobileFileItem local = new MobileFileItem(xap);

		// upload: the stand-in holds the same bytes, and the report records the sync
		assertEquals(0, result(transfer(TransferService.createUploadIntent(app, local, false))));
		File remote = cloud.file(xap.getName());
		assertArrayEquals(Files.readAllBytes(xap.toPath()), Files.readAllBytes(remote.toPath()));
		assertTrue(ReportSyncInfo.fromFile(xap).getLastSyncDate() > 0);

		// the upload prompt's metadata check finds it; "rename" keeps both on the server
		final JSONObject[] meta = new JSONObject[1];
		new FileMetadataTask(xap.getName(), (task, rc, response) -> meta[0] = response).execute();
		await(() -> meta[0] != null);
		// The metadata's "modified" value is an HTTP date; parsed, it must equal the remote file's
		// timestamp exactly.
		assertEquals(remote.lastModified(), DateUtils.parseHttpDate(meta[0].getString("modified")));
		assertEquals(0, result(transfer(TransferService.createUploadIntent(app, local, false))));
		// The second upload of the same name is stored as "Smith (1).XAP".
		assertTrue(cloud.file("Smith (1).XAP").exists());

		// the list shows it
		FileItem listed = null;
		for (FileItem item : cloudList())
			if (item.getRemotePath().equals(xap.getName()))
				listed = item;
		assertNotNull(listed);
		assertEquals(remote.length(), listed.lengthRemote());

		// changed on the server: "replace" overwrites the local report, "rename" keeps both
		byte[] changed = Files.readAllBytes(xap.toPath());
		Files.write(remote.toPath(), changed);
		remote.setLastModified((remote.lastModified() + 60000) / 1000 * 1000);
		assertEquals(0, result(transfer(TransferService.createDownloadIntent(app, listed, true, false))));
		// The replacing download gives the local file the server's timestamp.
		assertEquals(remote.lastModified(), xap.lastModified());
		assertArrayEquals(changed, Files.readAllBytes(xap.toPath()));
		assertEquals(0, result(transfer(TransferService.createDownloadIntent(app, listed, false, false))));
		// The renaming download leaves two XAPs starting with "Smith" in the documents directory;
		// the extension is compared in upper case.
		assertEquals(2, new File(FilePaths.getDirectory(PathType.DocumentsDirectory)).list((d, n) -> n.startsWith("Smith") && n.toUpperCase().endsWith(".XAP")).length);

		// delete on the server
		assertEquals(0, result(transfer(TransferService.createDeleteIntent(app, listed))));
		assertFalse(remote.exists());
		// Deleting a file that is already gone finishes with -2 instead of 0.
		assertEquals(-2, result(transfer(TransferService.createDeleteIntent(app, listed))));

		// a stop request during an upload: its start id, the latest, is released when the upload ends
		int before = finished.size();
		TransferService service = Robolectric.buildService(TransferService.class).create().get();
		service.onStartCommand(TransferService.createUploadIntent(app, local, false), 0, 1);
		// The stop arrives as start id 2 while upload 1 runs; Android's stopSelf(id) stops the
		// service only for the latest id, so releasing id 2 is what lets the service end.
		service.onStartCommand(TransferService.createStopIntent(app, local), 0, 2);
		await(() -> finished.size() > before);
		assertEquals(2, shadowOf(service).getStopSelfId());
	}

	@Test
	public void largeReportGoesUpInChunks() throws Exception
	{
		SyncTestSupport.pair(cloud);
		File xap = SyncTestSupport.newReport("Large");
		// a 600 KB photo in the report makes its XAP larger than one chunked upload step
		TotalXML xml = TotalXML.openFromPath(xap.getAbsolutePath(), true);
		// Seed 1 gives the same bytes on every run, and random bytes stay large inside the XAP, as
		// the length check below confirms.
		byte[] photo = new byte[600 * 1024];
		new Random(1).nextBytes(photo);
		Files.write(new File(xml.getWorkingPath(), "Photo1.jpg").toPath(), photo);
		assertTrue(xml.fullFlushAndSave(true));
		xml.close();
		assertTrue(xap.length() > 600 * 1024);
		assertEquals(0, result(transfer(TransferService.createUploadIntent(app, new MobileFileItem(xap), true))));
		assertArrayEquals(Files.readAllBytes(xap.toPath()), Files.readAllBytes(cloud.file(xap.getName()).toPath()));
		assertEquals(0, new File(cloud.folder, ".partial").list().length);
	}

	/** Runs the transfer that the files screen started, as the system runs the service. */
	private void runStartedTransfer() throws Exception
	{
		// Robolectric only records services the app starts; the test takes the next one and runs
		// it itself.
		await(() -> shadowOf(app).peekNextStartedService() != null);
		Intent request = shadowOf(app).getNextStartedService();
		Robolectric.buildService(TransferService.class, request).create().get().onStartCommand(request, 0, 1);
	}

	/** The desktop program puts the portal's order on the cloud; the files list downloads it. */
	private ActivityController<LandingActivity> downloadOrder() throws Exception
	{
		SyncTestSupport.pair(cloud);
		// The order is copied to the cloud and its local report and info are deleted, so the list
		// has only the cloud entry.
		Files.copy(SyncTestSupport.newOrder("Order 77", "ORD-77").toPath(), cloud.file("Order 77.XAP").toPath());
		TotalXML.deleteReportAndInfo("Order 77", true);
		ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		ListView list = (ListView) landing.get().findViewById(android.R.id.list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Populating creates the row views, and the item click expands the first row so its
		// Download option can be clicked.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		assertTrue(list.getChildAt(0).findViewById(R.id.file_option_download).performClick());
		runStartedTransfer();
		// The same row becomes local once the download has finished.
		await(() -> ((FileItem) list.getAdapter().getItem(0)).isLocal());
		return landing;
	}

	@Test
	public void anInspectionOrderFromTheCloudIsOneRowAndUploadsAtOnce() throws Exception
	{
		ActivityController<LandingActivity> landing = downloadOrder();

		// back on the files screen, the downloaded order is the cloud entry's row; changed on the
		// cloud since, Upload replaces it at once, with no overwrite prompt
		landing.pause().resume();
		ListView list = (ListView) landing.get().findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		File remote = cloud.file("Order 77.XAP");
		// One byte makes the cloud copy differ; the await then checks that the upload replaced it
		// with the local XAP's bytes.
		Files.write(remote.toPath(), new byte[] { 1 });
		shadowOf(list).populateItems();
		assertTrue(list.getChildAt(0).findViewById(R.id.file_option_upload).performClick());
		runStartedTransfer();
		await(() -> Arrays.equals(Files.readAllBytes(new File(TotalXML.getXapPath("Order 77")).toPath()), Files.readAllBytes(remote.toPath())));
	}

	/** The "Submit" option of the files list, its row expanded as a tap expands it. */
	private static View submitOption(ListView list)
	{
		// Advances the main looper's clock by a second, so work posted with a delay runs before
		// the rows are built.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View option = list.getChildAt(i).findViewById(R.id.file_option_upload);
			// A row that can be submitted shows "Submit" on its upload option; null is returned
			// when no row does.
			if ("Submit".contentEquals(((TextView) option).getText()))
			{
				// The row is clicked only while the option is still hidden.
				if (!option.isShown())
					shadowOf(list).performItemClick(i);
				return option;
			}
		}
		return null;
	}

	/** Submits from the list, answering the portal's login dialog with the password. */
	private void submit(LandingActivity landing, ListView list, String password) throws Exception
	{
		await(() -> submitOption(list) != null);
		assertTrue(submitOption(list).performClick());
		// The first transfer ends in the portal login under tag "FNCCREDS"; after login, the next
		// started transfer is run too.
		runStartedTransfer();
		await(() -> landing.getSupportFragmentManager().findFragmentByTag("FNCCREDS") != null);
		SyncTestSupport.logIn((LoginDialogFragment) landing.getSupportFragmentManager().findFragmentByTag("FNCCREDS"), "inspector", password);
		runStartedTransfer();
	}

	@Test
	public void anInspectionOrderOffTheCloudIsSubmittedWithTheAddressAsEditedInTheSiteForm() throws Exception
	{
		PortalStandIn portal = (PortalStandIn) new PortalStandIn(SyncTestSupport.newFolder("portal")).start();
		portal.addAccount("inspector", "secret");
		// The portal host preference now names the PortalStandIn.
		TOTALMobilePreferences.getPreferences().getSharedPreferences().edit().putString("inspectionporthost", portal.host()).commit();
		ActivityController<LandingActivity> landing = downloadOrder();
		ListView list = (ListView) landing.get().findViewById(android.R.id.list);
		// the desktop program has taken the order off the cloud, as a refresh of the list finds
		assertTrue(cloud.file("Order 77.XAP").delete());
		landing.pause().resume();
		// After the refresh the row is no longer a cloud entry.
		await(() -> !((FileItem) list.getAdapter().getItem(0)).isRemote());

		// on the device its address is corrected in the Site form, and it is saved and closed
		FileEditorActivity editor = EditorScreenTest.openFrom(landing.get(), "Order 77");
		assertTrue(editor.findViewById(R.id.sidebar_menu_form).performClick());
		EditorScreenTest.awaitTabs(editor);
		assertTrue(editor.getSupportActionBar().getCustomView().findViewById(R.id.data_menu_sections_list).performClick());
		ListView tabs = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.list);
		// Clicks the entry at index 1 of the sections popup.
		assertTrue(tabs.getAdapter().getView(1, null, tabs).performClick());
		// Lays the window out so the form's cells get created.
		EditorScreenTest.layOut(editor.getWindow().getDecorView());
		await(() -> DataFormRecyclerViewTest.cell(editor.findViewById(R.id.dataform_view), "SUBPROPADDRESS") != null);
		((TextFieldCell) DataFormRecyclerViewTest.cell(editor.findViewById(R.id.dataform_view), "SUBPROPADDRESS")).editText.setText("302 Walnut Way");
		assertTrue(editor.findViewById(R.id.sidebar_menu_saveandclose).performClick());
		await(editor::isFinishing);
		runStartedTransfer();		// the stop of the row's transfers that opening it asked for

		// back on the list, its row offers Submit; a wrong password is refused, the login is
		// cleared from the sidebar
		landing.pause().resume();
		submit(landing.get(), list, "wrong");
		// The wrong password ends in a TransferErrorDialog, and its positive button is pressed
		// before the login is cleared.
		await(() -> ShadowDialog.getLatestDialog() instanceof TransferErrorDialog && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Opens the sliding menu so the clear-login option can be clicked.
		landing.get().getSlidingMenu().showMenu(false);
		assertTrue(landing.get().findViewById(R.id.sidebar_cleariplogin).performClick());

		// the right one sends the order's JSON and PDF, both with the address as edited
		submit(landing.get(), list, "secret");
		// Waits until the portal holds the order's PDF under its order id.
		await(() -> portal.documentType("ORD-77", "ORD-77.pdf") != null);
		assertTrue(new String(Files.readAllBytes(new File(portal.folder, "ORD-77/ORD-77.json").toPath()), "UTF-8").contains("302 Walnut Way"));
		try (PDDocument pdf = Loader.loadPDF(new File(portal.folder, "ORD-77/ORD-77.pdf")))
		{
			assertTrue(new PDFTextStripper().getText(pdf).contains("302 Walnut Way"));
		}
		portal.stop();
	}

	@Test
	public void transferToAStoppedServerShowsTheTransferErrorOnTheFilesScreen() throws Exception
	{
		SyncTestSupport.pair(cloud);
		File xap = SyncTestSupport.newReport("Offline");
		assertEquals(0, result(transfer(TransferService.createUploadIntent(app, new MobileFileItem(xap), true))));
		// Removes the local copy so the list holds only the cloud entry.
		TotalXML.deleteReport("Offline");

		// The files screen lists the report from the cloud; the server stops before its download.
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		ListView list = (ListView) landing.findViewById(android.R.id.list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The server stops after the list has loaded but before the download runs.
		cloud.stop();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		assertTrue(list.getChildAt(0).findViewById(R.id.file_option_download).performClick());
		Intent download = shadowOf(app).getNextStartedService();
		Robolectric.buildService(TransferService.class, download).create().get().onStartCommand(download, 0, 1);

		await(() -> ShadowDialog.getLatestDialog() instanceof TransferErrorDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button reads "Try Again"; pressing it starts a new transfer of the same
		// type as the failed download.
		assertEquals("Try Again", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(download.getExtras().get(TransferService.TRANSFER_TYPE), shadowOf(app).getNextStartedService().getExtras().get(TransferService.TRANSFER_TYPE));
	}
}
