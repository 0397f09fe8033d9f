/*
 * A file item for the "total" service that reads its remote path, date and size from server JSON
 * and builds the delete, download and upload tasks for a file. Each factory method takes the
 * FileItem stored in the Bundle under the transfer_fileitem key, not this object, and applies
 * flags from the same Bundle, which default to false.
 */
package com.elvobex.totalmobile.sync.total;

import android.content.Context;
import android.os.Bundle;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.sync.DateUtils;
import com.elvobex.totalmobile.sync.DeleteListener;
import com.elvobex.totalmobile.sync.DownloadListener;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SyncConnection;
import com.elvobex.totalmobile.sync.UploadListener;
import com.elvobex.util.LangUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileFileItem extends FileItem
{
	public MobileFileItem(File f)
	{
		super(f);
	}

	/**
	 * Requires "path", "modified" and "size", all read as strings; size must parse as a long.
	 * Fields are set in order, so a failure on a later key leaves the earlier ones assigned.
	 */
	protected void parseRemote(JSONObject root) throws JSONException
	{
		_remotePath = root.getString("path");
		_remoteLastModified = DateUtils.parseHttpDate(root.getString("modified"));
		_remoteSize = Long.parseLong(root.getString("size"));
	}

	@Override
	public boolean equals(FileItem item)
	{
		// Only another MobileFileItem can match, by name ignoring case, so an item of a different
		// FileItem subclass with the same name is unequal.
		if(!(item instanceof MobileFileItem))
			return false;

		return LangUtils.stringsEqualIgnoreCase(getName(), item.getName());
	}

	@Override
	public SyncConnection getDeleter(Context context, Bundle b, DeleteListener listener)
	{
		FileItem fileItem=(FileItem)b.get("com.elvobex.totalmobile.transfer_fileitem");
		return new FileDeleteTask(fileItem.getRemotePath(), listener);
	}

	@Override
	public SyncConnection getDownloader(Context context, Bundle b, DownloadListener listener)
	{
		FileItem fileItem=(FileItem)b.get("com.elvobex.totalmobile.transfer_fileitem");

		TempFileSyncTask st=new TempFileSyncTask(fileItem.getRemotePath(), true, listener);
		st.setTimeout(1000L);
		// The Bundle's overwrite flag is passed to setMergeXml.
		st.setMergeXml(b.getBoolean("com.elvobex.totalmobile.transfer_overwrite", false));
		st.setOpenFile(b.getBoolean("com.elvobex.totalmobile.transfer_openfile", false));
		return st;
	}

	@Override
	public SyncConnection getUploader(Context context, Bundle b, UploadListener listener)
	{
		FileItem fileItem=(FileItem)b.get("com.elvobex.totalmobile.transfer_fileitem");
		// The upload sends the item's XAP value, with a throttle of 1000 ms.
		FileUploadTask st=new XapUploadTask(fileItem.getXAP(), listener);
		st.setThrottleMillis(1000L);
		st.setOverwrite(b.getBoolean("com.elvobex.totalmobile.transfer_overwrite", false));
		return st;
	}

	@Override
	public void setRemoteInfo(String data)
	{
		// Null or empty data clears the remote fields; malformed JSON is ignored, leaving whatever
		// parseRemote assigned before it failed.
		if(LangUtils.isEmpty(data))
		{
			clearRemote();
			return;
		}

		try
		{
			parseRemote(new JSONObject(data));
		}
		catch(Throwable e)
		{
		}
	}

    //---------------------------------

	public MobileFileItem(FileItem item)
	{
		super(item);
	}

	@Override
	public FileItem clone()
	{
		return new MobileFileItem(this);
	}

	public MobileFileItem(JSONObject json) throws JSONException
	{
		parseRemote(json);
	}

	@Override
	public boolean canDeleteRemote()
	{
		return true;
	}

	@Override
	public boolean canDownload()
	{
		return true;
	}

	@Override
	public boolean canShare()
	{
		return true;
	}

	@Override
	public boolean canUpload()
	{
		return true;
	}

	@Override
	public int downloadTitleResource()
	{
		return R.string.action_download;
	}

	@Override
	public String serviceId()
	{
		return "total";
	}

	@Override
	public int uploadTitleResource()
	{
		return R.string.action_upload;
	}
}
