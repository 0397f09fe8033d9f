/*
 * Builds a prompt offering to download a named item, choosing its text and buttons by whether the
 * device reports a network connection at construction time. When connected, it shows a download
 * title and message with "download now" and "download later" buttons. Offline, it shows a
 * not-connected message with a single OK button. Cancelling the dialog or pressing the negative
 * button calls listener.onDismiss; only the positive button calls onDownload.
 */
package com.elvobex.totalmobile.landing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elvobex.totalmobile.R;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FileUtil;

public class DownloadPromptDialog extends AlertDialog
{
	private String  _name;

	@Override
	public void setMessage(CharSequence text)
	{
		// Treats the message as a format string and fills it with the name minus its extension, so
		// a message such as "Download %s?" shows the name without its extension.
		super.setMessage(String.format(text.toString(), FileUtil.removeExtension(_name)));
	}

	public DownloadPromptDialog(Context context, String name, final DownloadPromptListener listener)
	{
		super(context);
		boolean state = DeviceUtils.isNetworkConnected(getContext());
		// Must be set before the setMessage calls below, because the override formats the message
		// with it.
		_name = name;
		if (state)
		{
			setIcon(R.drawable.ic_toolbar_download_grey);
			setTitle(R.string.downloadprompt_title);
			setMessage(getContext().getString(R.string.downloadprompt_msg));
		}
		else
		{
			setTitle(R.string.downloadprompt_notconnected_title);
			setMessage(getContext().getString(R.string.downloadprompt_notconnected_msg));
		}
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				listener.onDismiss();
			}
		});

		// The negative button reads "download later" when connected and "OK" when offline; either
		// way it closes the dialog and calls onDismiss.
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(state ? R.string.downloadprompt_downloadlater : R.string.standard_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dismiss();
				listener.onDismiss();
			}
		});

		if (state)
		{
			setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.downloadprompt_downloadnow), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dismiss();
					listener.onDownload();
				}
			});
		}
	}

	public interface DownloadPromptListener
	{
		void onDownload();
		void onDismiss();
	}

}
