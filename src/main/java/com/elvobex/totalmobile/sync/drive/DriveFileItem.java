/*
 * Represents one report file for Drive sync, either built from a local file or from one entry of
 * the server's report list. It keeps the remote report id, folder and P2ID next to the base
 * FileItem state, and the report id alone decides whether the item counts as remote. It works out
 * local and remote change states by comparing the file's modification time and the remote
 * timestamp with the Titan sync dates stored in the item's info. Transfers go through
 * XapDownloadTask and XapUploadTask; deleting on the server is not offered.
 */
package com.elvobex.totalmobile.sync.drive;

import android.content.Context;
import android.os.Bundle;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.sync.DeleteListener;
import com.elvobex.totalmobile.sync.DownloadListener;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SyncConnection;
import com.elvobex.totalmobile.sync.UploadListener;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveFileItem extends FileItem
{
	private String _remoteReportID;
	private String _remoteFolder;
	private String _remoteP2ID;

	public DriveFileItem(File file)
	{
		super(file);
	}

	/**
	 * Builds a remote-only item from one element of the report list; a missing required field
	 * throws JSONException.
	 */
	public DriveFileItem(JSONObject json) throws JSONException
	{
		super();

		parseRemoteInfo(json);
	}

	/**
	 * Copies the Drive fields only when the source is also a DriveFileItem; for any other FileItem
	 * they stay null.
	 */
	public DriveFileItem(FileItem other)
	{
		super(other);

		if (other instanceof DriveFileItem)
		{
			DriveFileItem other2 = (DriveFileItem)other;
			_remoteFolder = other2._remoteFolder;
			_remoteReportID = other2._remoteReportID;
			_remoteP2ID = other2._remoteP2ID;
		}
	}
	
	public String getReportId() { return _remoteReportID; }

	/**
	 * "ReportID", "P2ID" and "FileName" are required, because getString throws when a key is
	 * absent. "FolderID", "LastFileWriteTime" and "FileSize" are read only when present. FileSize
	 * arrives as a string and is parsed to a long.
	 */
	protected void parseRemoteInfo(JSONObject json) throws JSONException
	{
		_remoteReportID = json.getString("ReportID");
		_remoteP2ID = json.getString("P2ID");
		
		if (json.has("FolderID"))
			_remoteFolder = json.getString("FolderID");

		if (json.has("LastFileWriteTime"))
			_remoteLastModified = DriveApi.parseHttpDate(json.getString("LastFileWriteTime"));

		if (json.has("FileSize"))
			_remoteSize = Long.parseLong(json.getString("FileSize"));

		_remotePath = json.getString("FileName");
	}

	@Override
	public void clearLastSync()
	{
		// Only a local item has stored info to reset; the info is saved only when the Titan sync
		// date was not already 0.
		if (!isLocal())
			return;
		
		if (getInfo().getLastSyncDateTitan() != 0)
		{
			getInfo().setLastSyncDateTitan(0L);
			getInfo().save();
		}
	}

	@Override
	public boolean canDeleteRemote()
	{
		return false;
	}

	@Override
	protected void clearRemote()
	{
		// Clearing the report id makes isRemote return false from then on.
		_remoteReportID = null;
		_remoteFolder = null;

		super.clearRemote();
	}

	@Override
	public boolean equals(FileItem other)
	{
		// Two items match when both are Drive items and their names agree case-insensitively after
		// FileUtil.removeExtension.
		if (!(other instanceof DriveFileItem))
			return false;
		
		return LangUtils.stringsEqualIgnoreCase(FileUtil.removeExtension(getName()), FileUtil.removeExtension(other.getName()));
	}

	@Override
	public int downloadTitleResource()
	{
		return R.string.action_download;
	}

	@Override
	public SyncConnection getDeleter(Context context, Bundle args, DeleteListener listener)
	{
		return null;
	}

	@Override
	public FileItem.LocalState getLocalState()
	{
		// Compares the file time with the last Titan sync date: 5000 against 4000 gives
		// LocalModified, 4000 against 4000 gives LocalSynced, and 3000 against 4000 gives
		// LocalUploaded.
		long modified = getXAP().lastModified();
		long lastUpload = getInfo().getLastSyncDateTitan();
		
		if (modified == lastUpload)
			return LocalState.LocalSynced;
		
		if (modified > lastUpload)
			return LocalState.LocalModified;
		
		return LocalState.LocalUploaded;
	}

	@Override
	public FileItem.RemoteState getRemoteState()
	{
		if (hasChangedRemotely())
			return RemoteState.RemoteModified;

		// With no remote timestamp change, a recorded earlier change still reports RemoteModified.
		if (getInfo() != null)
			return getInfo().isHasPreviousChanges() ? RemoteState.RemoteModified : RemoteState.RemoteSynced;

		return RemoteState.RemoteSynced;
	}

	@Override
	public int uploadTitleResource()
	{
		return R.string.action_upload;
	}

	@Override
	public SyncConnection getDownloader(Context context, Bundle info, DownloadListener listener)
	{
		// The item to transfer comes from the bundle, not from this object; the overwrite flag is
		// passed both to the constructor and to setOverwrite.
		FileItem item = (FileItem)info.get("com.elvobex.totalmobile.transfer_fileitem");

		XapDownloadTask task = new XapDownloadTask(item, info.getBoolean("com.elvobex.totalmobile.transfer_overwrite", false), listener);
		task.setMinDuration(1000L);
		task.setOverwrite(info.getBoolean("com.elvobex.totalmobile.transfer_overwrite", false));
		task.setOpenFile(info.getBoolean("com.elvobex.totalmobile.transfer_openfile", false));

		return task;
	}

	@Override
	public SyncConnection getUploader(Context context, Bundle info, UploadListener listener)
	{
		FileItem item = (FileItem)info.get("com.elvobex.totalmobile.transfer_fileitem");

		DriveFileUploadTask task = new XapUploadTask(item.getXAP(), listener);
		task.setMinDuration(1000L);
		// The upload task's active flag is driven by the same overwrite bundle entry that the
		// downloader uses.
		task.setActive(info.getBoolean("com.elvobex.totalmobile.transfer_overwrite", false));

		return task;
	}

	@Override
	public boolean hasChangedLocally()
	{
		if (!isLocal())
			return false;

		long modified = getXAP().lastModified();
		long synced = getInfo().getLastSyncDateTitan();

		return modified > synced;
	}

	@Override
	public boolean hasChangedRemotely()
	{
		if (!isRemote())
			return false;

		if (!isLocal())
			return false;

		// Requires both sides; a change is any difference between the stored server date and the
		// current remote time, in either direction.
		return getInfo().getServerModDateTitan() != lastModifiedRemote();
	}
	

	@Override
	public boolean isRemote()
	{
		if (LangUtils.isEmpty(_remoteReportID))
			return false;

		return true;
	}

	@Override
	public long lastModified()
	{
		if (isLocal())
		{
			// A locally modified file reports its own time; otherwise the last stored server date
			// is used, so an unchanged copy shows the server's timestamp.
			return hasChangedLocally() ? lastModifiedLocal() : getInfo().getServerModDateTitan();
		}

		return lastModifiedRemote();
	}

	@Override
	public void setRemoteInfo(String json)
	{
		// A null string clears the remote fields. Parse errors are swallowed, which can leave some
		// fields already updated from the partly read object.
		if (json == null)
		{
			clearRemote();
			return;
		}

		try
		{
			JSONObject jobj = new JSONObject(json);
			parseRemoteInfo(jobj);
		}
		catch (Throwable t) { }
	}

	@Override
	public void updateRemoteInfo(FileItem other)
	{
		super.updateRemoteInfo(other);

		if (other instanceof DriveFileItem)
		{
			DriveFileItem other2 = (DriveFileItem)other;
			_remoteP2ID = other2._remoteP2ID;
			_remoteFolder = other2._remoteFolder;
			_remoteReportID = other2._remoteReportID;
		}
	}

	@Override
	public String serviceId() { return "drive"; }

	@Override
	public boolean canUpload() { return true; }

	@Override
	public boolean canDownload() { return true; }

	@Override
	public boolean canShare() { return true; }

	@Override
	public FileItem clone()
	{
		return new DriveFileItem(this);
	}
}
