/*
 * Runs sync tasks on the shared SyncExecutor pool where the platform allows it, and otherwise
 * through AsyncTask's default execute.
 */
package com.elvobex.totalmobile.sync;

import android.os.AsyncTask;

import com.elvobex.util.DeviceUtils;

public abstract class SyncTask extends AsyncTask<Void, Void, Integer>
{
	public AsyncTask<Void, Void, Integer> execute()
	{
		if (DeviceUtils.isHoneycombOrLater())
		{
			return super.executeOnExecutor(SyncExecutor.executor, (Void[])null);
		}
		else
		{
			return super.execute((Void[])null);
		}
	}
}
