/*
 * Gathers a report's data file, locked photos, field-note files and the .mp4 and .png files of its
 * working folder into a temporary folder, zips that folder, and offers the archive through a send
 * chooser. The report is either handed in already open or opened from a file in the background,
 * and it is closed at the end only if it was not open before. A progress dialog is shown in
 * onPreExecute and dismissed in onPostExecute. doInBackground fills reportName and zipFile for
 * onPostExecute to read, and if nothing was copied or zipping failed, the chooser still opens but
 * without an attachment.
 */
package com.elvobex.totalmobile.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.elvobex.log.ErrorLog;
import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.FormModel;
import com.elvobex.model.PhotoFormDefinitions.FormDef.FormType;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.util.ZipArchiver;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class SendContentsTask extends AsyncTask<Void, Void, Boolean>
{
	private ProgressDialog progressDialog;
	private File sourceFile;
	private TotalXML contentsXml;
	private String reportName;
	
	private File zipFile;
	private Activity activity;
	
	public SendContentsTask(Activity callback, Class<?> c, TotalXML xml)
	{
		this.activity = callback;
		this.contentsXml = xml;
	}

	public SendContentsTask(Activity  callback, Class<?> c, File file)
	{
		this.activity = callback;
		this.sourceFile = file;
	}

	@Override
	protected void onPreExecute()
	{
		// Show Progress Dialog...we know when we started at least.
		progressDialog = ProgressDialog.show(activity, null, activity.getText(R.string.fileeditor_progress_preparingsend), true);
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		File contentsDir;
		int resourceCount = 0;
		boolean closeXml = false;

		// Only the File constructor leaves contentsXml null here. Any failure opening the report
		// returns FALSE, so onPostExecute shows no chooser.
		if (contentsXml == null)
		{
			try
			{
				boolean running = TotalXML.isOpen(sourceFile.getAbsoluteFile());
				contentsXml = new TotalXML(sourceFile.getAbsolutePath(), true);
				// Remembered so the report is closed at the end only when it was not already open
				// before this task opened it.
				closeXml = !running;
			}
			catch (Throwable t)
			{
				return Boolean.FALSE;
			}
		}

		reportName = contentsXml.getReportDescription();

		File inputFile = new File(contentsXml.getFilePath());
		ErrorLog.logMessage("EmailContents", "SendContents", TOTALMobileConstants.LogActivityType.ActivityTypeEmailContents.getResult(), contentsXml.getReportDescription(), false);

		// Save entered details to disk
		contentsXml.applyFileEditor();

		//Create a temp directory for our items...
		contentsDir = new File(FilePaths.getDirectory(PathType.TempDirectory), "contents/");


		// The folder and the zip name are fixed for each report, so leftovers from an earlier send
		// are removed first; otherwise stale files would end up in the archive.
		if (contentsDir.exists())
			FileUtil.deleteRecursively(contentsDir);

		contentsDir.mkdirs();

		//Now the ZIP for our email attachment...
		zipFile = new File(FilePaths.getDirectory(PathType.TempDirectory), contentsXml.getReportDescription() + ".zip");
		if (zipFile.exists())
			zipFile.delete();
		
		File fieldData; 
		// Copy data file first
		fieldData = new File(contentsXml.getWorkingPath(), "fielddata.txt");
		if (FileUtil.copyFile(fieldData, new File(contentsDir, fieldData.getName())) == true)
			resourceCount++;

		// Copy all photos
		Iterator<FormModel> i = contentsXml.getForms().getPhotoForms().iterator();
		while(i.hasNext())
		{
			FormModel form = i.next();
			List<BasePhotoItem> items = form.getItems();

			for (BasePhotoItem item : items)
			{
				// Only locked items are exported; all other items are skipped.
				if (item.isLocked() == false)
					continue;
				FormType fType = item.getSection().getFormDef().getFormType();

				// --------- Reformatting filenames ----------- //

				String value;
				if (fType == FormType.Comparables)
				{
					value = item.getValue();
					// The label is parsed as the comparable's index, and the first address line of
					// that sales comparable names the file when it is present.
					int idx = Integer.parseInt(item.getLabel());
					String addr = contentsXml.getSalesComps().getCompFieldValue(idx, "AD_ADDR1");
					// Example: label "3" with no address and value "Front" gives "Comparable 3
					// Front.jpg". An empty value gives "Comparable 3.jpg", and a value that
					// already starts with "Comp" is kept as it is.
					if (!LangUtils.isEmpty(addr))
					{
						value = addr;
					}
					else if (LangUtils.isEmpty(value))
						value = "Comparable " + item.getLabel();
					else if (!value.startsWith("Comp"))
						value = "Comparable " + item.getLabel() + " " + value;
					value += ".jpg";
				}
				else if (fType == FormType.Rentals)
				{
					value = item.getValue();
					if (LangUtils.isEmpty(value))
						value = "Rental Comparable " + item.getLabel();
					else if (!value.startsWith("Comp"))
						value = "Rental Comparable " + item.getLabel() + " " + value;
					value += ".jpg";
				}
				else if (fType == FormType.Listings)
				{
					value = item.getValue();
					if (LangUtils.isEmpty(value))
						value = "Listing Comparable " + item.getLabel();
					else if (!value.startsWith("Comp"))
						value = "Listing Comparable " + item.getLabel() + " " + value;
					value += ".jpg";
				}
				else if (fType == FormType.SubjectInterior && !LangUtils.isEmpty(item.getLabel()))
				{
					value = item.getValue();
					if (LangUtils.isEmpty(value))
						value = "Room " + item.getLabel();
					value += ".jpg";
				}
				else if (fType == FormType.Subject || fType == FormType.SubjectOther)
				{
					value = item.getValue();
					// An empty value falls back to "Subject_" plus the stored file name, with no
					// ".jpg" added; the name fallback in the last branch works the same way.
					if (LangUtils.isEmpty(value))
						value = "Subject_" + item.getName();
					else
						value += ".jpg";
				}
				else
				{
					value = item.getValue();
					if (LangUtils.isEmpty(value))
						value = item.getName();
					else
						value += ".jpg";
				}
				//--------------- END REFORMATTING -------------------//
				String filename = FileUtil.sanitizeFileName(value);
				File from = new File(contentsXml.getWorkingPath(), item.getName());
				File to = new File(contentsDir, filename);
				File subTo;
				if (to.exists())
					subTo = FileUtil.nextAvailableFile(to);
				else
					subTo = to;

				if (FileUtil.copyFile(from, subTo) == true)
					resourceCount++;
			}

		}
		int noteId = 1;
		File notes; 
		do
		{
			// Note images are numbered from 1. Each one is copied until the first id whose file
			// does not exist, so a gap in the numbering ends the loop.
			notes = contentsXml.getFieldNotes().getImageFile(noteId);
			if (notes.exists())
			{
				if (FileUtil.copyFile(notes, new File(contentsDir, notes.getName())) == true)
					resourceCount++;
			}
			noteId++;
		}
		while (notes.exists());
		
		notes = contentsXml.getFieldNotes().getTextFile();
		if (notes.exists())
		{
			if (FileUtil.copyFile(notes, new File(contentsDir, notes.getName())) == true)
				resourceCount++;
		}
		
		// Copy video
		File videoDir = new File(contentsXml.getWorkingPath());
		// The working folder is listed twice, once for .mp4 videos and once for .png images,
		// matched by extension without regard to case.
		File[] files = videoDir.listFiles();
		if (files != null)
		{
			for (File file: files)
			{
				if (file.getName().toLowerCase().endsWith(".mp4"))
				{
					if (FileUtil.copyFile(file, new File(contentsDir, file.getName())) == true)
						resourceCount++;
				}
			}
		}

		files = videoDir.listFiles();
		if (files != null)
		{
			for (File file: files)
			{
				if (file.getName().toLowerCase().endsWith(".png"))
				{
					if (FileUtil.copyFile(file, new File(contentsDir, file.getName())) == true)
						resourceCount++;
				}
			}
		}

		// resourceCount counts successful copies only. With none, no archive is made and zipFile
		// is null, so the chooser opens without an attachment.
		if (resourceCount == 0)
			zipFile = null;
		else
		{
			// Now ZIP them up
			ZipArchiver archiver = null;
			try
			{
				archiver = new ZipArchiver(zipFile.getAbsolutePath(), contentsDir.getAbsolutePath());
				archiver.createArchive();
			}
			catch (Throwable t)
			{
				// A failed archive leaves no attachment, and the partial zip is deleted if the
				// archiver was created.
				zipFile = null;
				if (archiver != null)
					archiver.deleteArchive();
			}
			finally
			{
				// The temporary folder is removed whether or not zipping succeeded.
				FileUtil.deleteRecursively(contentsDir);
			}
		}
		
		if (closeXml)
			contentsXml.close();
		// Returns TRUE even when there is no archive; only a failure to open the report returns
		// FALSE.
		return Boolean.TRUE;
	}


	@Override
	protected void onPostExecute(Boolean result)
	{
		// Hide Progress Dialog and Launch Picker.
		progressDialog.dismiss();
		if (result)
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("application/zip");


			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Report " + reportName + ".zip");

			// The zip is shared through the app's FileProvider, whose authority is the package
			// name plus ".provider", and read permission is granted to the app that receives it.
			if (zipFile != null)
			{
				Uri uri = FileProvider.getUriForFile(activity,
						activity.getApplicationContext().getPackageName() + ".provider", zipFile);
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_email)));

		}
		
	}
}
