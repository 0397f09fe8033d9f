/*
 * Turns a report into a PDF on a background thread and then offers it for sending. It writes the
 * report as JSON, wraps that JSON between the layout's pre and post HTML templates, and converts
 * the combined HTML into a PDF in a temp folder. Back on the UI thread it either shows a failure
 * toast or opens a chooser with the PDF attached. The progress dialog shown in onPreExecute is
 * dismissed in onPostExecute, so the two depend on each other.
 */
package com.elvobex.totalmobile.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.JsonDocGenerator;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.PathType;

import java.io.File;

import pdf.converter.PdfConverter;

/**
 * Builds a PDF of a report from its layout's pdf templates (pdf_pre.html, the report as JSON,
 * pdf_post.html), then opens a chooser to send it as an attachment.
 */
public class SharePdfTask extends AsyncTask<Void, Void, File>
{
	private ProgressDialog progressDialog;
	private TotalXML xml;
	private Activity activity;

	/**
	 * The Class argument is not stored.
	 */
	public SharePdfTask(Activity callback, Class<?> c, TotalXML xml)
	{
		this.activity = callback;
		this.xml = xml;
	}

	@Override
	protected void onPreExecute()
	{
		progressDialog = ProgressDialog.show(activity, null, activity.getText(R.string.fileeditor_progress_preparingsend), true);
		super.onPreExecute();
	}

	@Override
	protected File doInBackground(Void... params)
	{
		try
		{
			File outputDir = new File(FilePaths.getDirectory(PathType.TempDirectory), "pdf");
			outputDir.mkdirs();
			// The same base name from the report description is used for both the JSON and the
			// PDF, so a later report with the same description replaces these files.
			String name = FileUtil.sanitizeFileName(xml.getReportDescription());

			JsonDocGenerator json = new JsonDocGenerator(new File(outputDir, name + ".json"));
			if (!json.generate(xml))
				return null;

			// The converter input is the pre HTML, then the JSON, then the post HTML
			File templates = new File(FilePaths.getDirectory(PathType.LayoutsDirectory), xml.getLayout().getLayout() + "/pdf");
			// The combined HTML always goes to the same "pdf.html", which each run overwrites.
			File html = new File(outputDir, "pdf.html");
			FileUtil.writeTextFileByPath(FileUtil.readTextFile(new File(templates, "pdf_pre.html"))
					+ FileUtil.readTextFile(json.getOutputFile())
					+ FileUtil.readTextFile(new File(templates, "pdf_post.html")), html.getAbsolutePath());

			File pdf = new File(outputDir, name + ".pdf");
			// Deleting first means the exists check after conversion only sees a file written by
			// this run.
			pdf.delete();
			PdfConverter.getInstance().convert(activity, "file://" + html.getAbsolutePath(), pdf);
			return pdf.exists() ? pdf : null;
		}
		catch (Throwable t)
		{
			// Any error, including a failed read, write or conversion, ends as null, which
			// onPostExecute reports with the failure toast.
			return null;
		}
	}

	@Override
	protected void onPostExecute(File pdf)
	{
		progressDialog.dismiss();

		if (pdf == null)
		{
			Toast.makeText(activity, R.string.sendas_pdf_failed, Toast.LENGTH_LONG).show();
			return;
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("application/pdf");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, xml.getReportDescription());
		// The provider authority is the package name plus ".provider", the same form used when
		// sending logs.
		sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", pdf));
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.send_email)));
	}
}
