package com.elvobex.totalmobile.sync;

import android.app.Activity;

import java.io.File;

/**
 * A sync service that can be registered with {@link SyncServiceRegistry}.
 * **/
public interface SyncService
{
	/**
	 * Gates both hasActiveService and getEnabledServiceClasses in the registry.
	 */
	boolean isAvailable();
	boolean handleFile(Activity ctx, File file);
	Class<? extends SyncTask> getActivityClass();
	SyncServiceRegistry.ServiceActionHandler getActionHandler();
}
