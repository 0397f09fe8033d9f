/*
 * A Robolectric test of the share dialog on the files screen. A report is built with a field note
 * and a sketch, and its row's Share option is tapped. The dialog's positive button sends the XAP
 * itself, while the negative button sends a zip of the report's contents. Each choice starts a
 * chooser, and shared() unwraps the intent it carries. The test checks the FileProvider authority.
 * For the zip, it also reads the file from the temp directory to check the entry names and the
 * field data as last saved.
 */
package com.elvobex.totalmobile.sync;

import static com.elvobex.totalmobile.sync.SyncTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.landing.LandingActivity;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.PathType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The send dialog: the XAP as is, or a zip of the report's notes and pictures, shared through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class SendFileHelperTest
{
	/**
	 * Presses the given button of the latest dialog, waits for an activity start, checks that it
	 * is a chooser, and returns the intent inside it.
	 */
	private static Intent shared(Activity activity, int button) throws Exception
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Taps the report's row in the launcher's list, then its Share option, which asks how to send it. */
	private static void share(ListView list) throws Exception
	{
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		// The row is clicked only while Share is hidden; after an earlier share it may already be
		// expanded.
		if (!list.getChildAt(0).findViewById(R.id.file_option_share).isShown())
			shadowOf(list).performItemClick(0);
		assertTrue(list.getChildAt(0).findViewById(R.id.file_option_share).performClick());
	}

	@Test
	public void sharesTheXapOrAZipOfItsContentsEachTime() throws Exception
	{
		Application app = SyncTestSupport.startApp();
		File xap = SyncTestSupport.newReport("Brown");
		TotalXML xml = TotalXML.openFromPath(xap.getAbsolutePath(), true);
		FileUtil.writeTextFile("Roof leaks at the north wall.", xml.getFieldNotes().getTextFile());
		try (FileOutputStream png = new FileOutputStream(new File(xml.getWorkingPath(), "Sketch1.png")))
		{
			// These bytes are never read back; only the entry name sketch1.png is checked in the
			// zip.
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		}
		assertTrue(xml.fullFlushAndSave(true));
		xml.close();
		// The zip must contain a file with this name.
		String note = xml.getFieldNotes().getTextFile().getName();

		Activity activity = Robolectric.buildActivity(LandingActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		shadowOf(activity).clearNextStartedActivities();		// its permission request
		share(list);
		Intent send = shared(activity, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Brown.XAP", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI comes from the app's FileProvider, whose authority is the package name plus
		// ".provider", and it ends in the XAP's file name.
		assertEquals(activity.getPackageName() + ".provider", uri.getAuthority());
		assertEquals(xap.getName(), uri.getLastPathSegment());

		// the contents, twice in a session with an edit between: each zip has the field data as
		// it is then, the notes and the sketch
		for (String built : new String[] { "1975", "1982" })
		{
			// Each pass saves a different year and shares again, so a zip built on the first pass
			// would fail the field-data check on the second.
			xml = TotalXML.openFromPath(xap.getAbsolutePath(), true);
			xml.setValue(built, "YEARBUILT");
			assertTrue(xml.close());
			share(list);
			send = shared(activity, DialogInterface.BUTTON_NEGATIVE);
			Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
			assertEquals(activity.getPackageName() + ".provider", zip.getAuthority());
			Set<String> names = new HashSet<>();
			String fieldData = "";
			// The URI's last segment names the zip file in the app's temp directory.
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(FilePaths.getDirectory(PathType.TempDirectory), zip.getLastPathSegment()))))
			{
				for (ZipEntry e; (e = in.getNextEntry()) != null; )
				{
					// Names are cut to their last path part and lower-cased, so folders and letter
					// case in the zip don't matter.
					names.add(new File(e.getName()).getName().toLowerCase());
					if (e.getName().endsWith("fielddata.txt"))
						fieldData = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			assertTrue(names.toString(), names.contains(note.toLowerCase()) && names.contains("sketch1.png"));
			// On the 1975 pass, the field data must hold ": 1975" followed by CRLF.
			assertTrue(fieldData, fieldData.contains(": " + built + "\r\n"));
		}
	}
}
