/*
 * Plugs the drive service into the sync registry. It is available when DriveApi reports the drive
 * active, sends local files through SendFileHelper, opens FileList as its screen and supplies one
 * shared DriveErrorHandler.
 */
package com.elvobex.totalmobile.sync.drive;

import android.app.Activity;

import com.elvobex.totalmobile.sync.SendFileHelper;
import com.elvobex.totalmobile.sync.SyncService;
import com.elvobex.totalmobile.sync.SyncServiceRegistry;
import com.elvobex.totalmobile.sync.SyncTask;

import java.io.File;

public class DriveSyncProvider implements SyncService
{
	private static SyncServiceRegistry.ServiceActionHandler errorHandler = new DriveErrorHandler();

	@Override
	public boolean isAvailable()
	{
		return DriveApi.isTitanDriveActive();
	}

	@Override
	public boolean handleFile(Activity context, File file)
	{
		SendFileHelper.sendFile(context, file);
		return true;
	}

	@Override
	public Class<? extends SyncTask> getActivityClass()
	{
		return FileList.class;
	}

	@Override
	public SyncServiceRegistry.ServiceActionHandler getActionHandler()
	{
		return errorHandler;
	}
}
