/*
 * Shows a three-button dialog for a report named by its base name. One button shares the report's
 * XAP file directly, one runs SendContentsTask on that file to zip and send its contents, and one
 * just closes the dialog. sendFile only strips the extension from the given file, so both sending
 * paths rebuild the XAP path from the base name with TotalXML.getXapPath.
 */
package com.elvobex.totalmobile.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.landing.FileActionsFragment;
import com.elvobex.util.FileUtil;

import java.io.File;

public class SendFileHelper
{
	private static final TaggedLogger log = TaggedLogger.forTag("SendFile");
	
	/**
	 * Helper method to show the 'Send File' dialog with options to send the XAP or the PDF/images.
	 * **/
	public static void sendFile(Activity activity, final File file)
	{
		String baseName = FileUtil.removeExtension(file.getName());
		showSendDialog(activity, baseName);
	}
	
	public static void showSendDialog(final Activity activity, final String baseName)
	{
		// Without an activity no dialog can be shown, so the call does nothing.
		if (activity == null)
		{
			return;
		}
		
		if (log.isLoggable(Log.INFO))
		{
			log.info("EMail: file://" + TotalXML.getXapPath(baseName));
		}
		
		AlertDialog.Builder b = new AlertDialog.Builder(activity);
		b.setTitle(R.string.sendas_title);
		b.setMessage(R.string.sendas_text);
		b.setPositiveButton(R.string.sendas_xap, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, baseName + ".XAP");
				sendIntent.setType("application/zip");

				// The XAP is shared as a content URI from the FileProvider registered under the
				// package name plus ".provider", with temporary read permission for the app the
				// user picks.
				Uri uri = FileProvider.getUriForFile(activity,
						activity.getApplicationContext().getPackageName() + ".provider",
						new File(TotalXML.getXapPath(baseName)));
				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				activity.startActivity(Intent.createChooser(sendIntent, "Send"));
			}
		});


		b.setNegativeButton(R.string.sendas_pdf, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// SendContentsTask opens this XAP itself in the background, so nothing is loaded
				// here.
				new SendContentsTask(activity, FileActionsFragment.class, new File(TotalXML.getXapPath(baseName))).execute();
			}
		});
		b.setNeutralButton(R.string.sendas_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = b.create();
		// Tapping outside the dialog closes it, the same as the cancel button.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
