/*
 * Models an order file that is only ever submitted: the upload path builds an OrderSubmitTask from
 * the XAP of the item carried in the transfer bundle, while download, remote delete and remote
 * info are switched off. Items match by case-insensitive name, and only against items of this
 * class.
 */
package com.elvobex.totalmobile.sync.submit;

import android.content.Context;
import android.os.Bundle;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.sync.DeleteListener;
import com.elvobex.totalmobile.sync.DownloadListener;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SyncConnection;
import com.elvobex.totalmobile.sync.UploadListener;
import com.elvobex.util.LangUtils;

import java.io.File;

/**
 * File item of the "fnc" service: an inspection order that is only ever submitted (uploaded) to
 * the portal, never listed, downloaded or deleted there.
 */
public class FNCFileItem extends FileItem
{
	public FNCFileItem(File file)
	{
		super(file);
	}

	public FNCFileItem(FileItem item)
	{
		super(item);
	}

	@Override
	public FileItem clone()
	{
		// Keeps the subclass type on copies.
		return new FNCFileItem(this);
	}

	@Override
	public boolean equals(FileItem item)
	{
		// Names match ignoring case, so "Order.xap" equals "ORDER.XAP"; an item of any other class
		// never matches, even with the same name.
		return (item instanceof FNCFileItem) && LangUtils.stringsEqualIgnoreCase(getName(), item.getName());
	}

	@Override
	public SyncConnection getUploader(Context context, Bundle b, UploadListener listener)
	{
		// Reads the item from the bundle's transfer key rather than using this instance; a bundle
		// without one cannot yield a task.
		FileItem fileItem = (FileItem)b.get("com.elvobex.totalmobile.transfer_fileitem");
		OrderSubmitTask task = new OrderSubmitTask(fileItem.getXAP(), listener);
		task.setContext(context);
		return task;
	}

	@Override
	public SyncConnection getDownloader(Context context, Bundle b, DownloadListener listener) { return null; }

	@Override
	public SyncConnection getDeleter(Context context, Bundle b, DeleteListener listener) { return null; }

	@Override
	public boolean canDeleteRemote() { return false; }

	@Override
	public boolean canDownload() { return false; }

	@Override
	public boolean canShare() { return true; }

	@Override
	public boolean canUpload() { return true; }

	@Override
	public int downloadTitleResource() { return R.string.action_download; }

	@Override
	public int uploadTitleResource() { return R.string.action_submit; }

	@Override
	public void setRemoteInfo(String data) { }

	@Override
	public String serviceId() { return "fnc"; }
}
