/*
 * Fetches the paired account's cloud file list on a background task, optionally stretching the
 * call to a minimum duration. It keeps as MobileFileItems only the entries that are neither
 * QuickList nor settings files. onPostExecute hands the raw list to the follow-on syncs when the
 * fetch worked, and always reports the result and the kept items to the aggregate listener.
 */
package com.elvobex.totalmobile.sync.total;

import android.content.Context;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.AggregateListener;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Background task that lists the cloud files of the paired account. It returns 0 on success and
 * also when not paired (no list is built), and -1 on any failure. After a good list it starts the
 * QuickList and settings syncs, which take their own files from the same list.
 */
public class FileList extends SyncTask
{
	private static final TaggedLogger _log = TaggedLogger.forTag("CloudFileList");
	private Context _context;
	private AggregateListener _listener;
	/**
	 * Minimum duration in milliseconds; zero or less means no padding.
	 */
	private long _minTime;

	private JSONArray _cloudFiles;
	private List<FileItem> _files;

	public FileList(Context context, AggregateListener listener, long minTime)
	{
		super();

		_context = context;
		_listener = listener;
		_minTime = minTime;
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		// When not paired, both lists stay null, so the listener gets 0 with a null list and no
		// follow-on sync starts.
		if (!PairingHelper.isPaired())
			return 0;

		int result = 0;

		try
		{
			_files = new ArrayList<FileItem>();

			long start = System.currentTimeMillis();

			_cloudFiles = MobileCloudAPI.listFiles(TOTALMobilePreferences.getPreferences().getSyncUrl(false), PairingHelper.getPairingGuid());

			// Pads the fetch to at least _minTime.
			if (_minTime > 0)
			{
				long elapsed = System.currentTimeMillis() - start;
				// For example, with _minTime 1500 and a 400 ms fetch, the thread sleeps 1100 ms.
				if (elapsed < _minTime)
					Thread.sleep(_minTime - elapsed);
			}

			// QuickList and settings files are synced by their own tasks, not listed as reports.
			for (int i = 0; i < _cloudFiles.length(); i++)
			{
				// An entry without a "path" or that fails to build an item is skipped alone,
				// without failing the whole list.
				try
				{
					String path = _cloudFiles.getJSONObject(i).getString("path");
					// Settings paths use a backslash separator, so only names under ".settings\"
					// are dropped.
					if (QuickListSyncTask.isQuickListPath(path) || path.startsWith(".settings\\"))
						continue;
					_files.add(new MobileFileItem(_cloudFiles.getJSONObject(i)));
				}
				catch (Throwable t)
				{
				}
			}
		}
		catch (Throwable t)
		{
			_log.exception("FileList", t);
			// Cleared so that onPostExecute starts no sync after a failure; the listener then gets
			// -1 and the empty list.
			_cloudFiles = null;
			result = -1;
		}

		return result;
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		if (_cloudFiles != null)
		{
			QuickListSyncTask.startSync(_context, _cloudFiles);
			SettingsSyncTask.start(_cloudFiles);
		}

		if (_listener != null)
			_listener.onAggregateDone(result, _files);
	}
}
