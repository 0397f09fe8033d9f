/*
 * Runs in the background to list the Drive reports from the last 30 days as DriveFileItem objects
 * and hands them to an AggregateListener. It fetches an access token through DriveApi, calls
 * fetchFileList on the QA or production host depending on the showElogs flag, and can pad the run
 * to a minimum duration. When it can, it then starts a silent quick-lists sync.
 */
package com.elvobex.totalmobile.sync.drive;

import android.content.Context;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.AggregateListener;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileList extends SyncTask
{
	private static final TaggedLogger _log = TaggedLogger.forTag("DriveFileList");
	private AggregateListener _listener;
	private long _minTime;

	private List<FileItem> _files;

	public List<FileItem> getFile() { return _files; }

	public FileList(Context context, AggregateListener listener)
	{
		this(context, listener, 0L);
	}

	/**
	 * minTime is in milliseconds, and 0 disables padding.
	 */
	public FileList(Context context, AggregateListener listener, long minTime)
	{
		super();

		_listener = listener;
		_minTime = minTime;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		// With no stored credentials the task returns 0 and _files stays null, so the listener
		// receives a null list.
		if (!DriveApi.hasCredentials())
			return 0; // no stored credentials, nothing to list
		
		String accessToken;

		try
		{
			accessToken = DriveApi.getAccessToken();
		}
		catch (SyncException e)
		{
			return e.getErrorCode();
		}
		
		int result = 0;

		try
		{
			_files = new ArrayList<FileItem>();

			long start = System.currentTimeMillis();

			String url;
			if (TOTALMobileConstants.showElogs)
			{
				url = "https://files-qa.example";
			}
			else
				{
				url = "https://files.example";
			}
			url = DriveApi.host(url);

			JSONArray files = DriveApi.fetchFileList(url, accessToken, 30);

			// Pads short runs: with minTime 1000 and a fetch taking 300 ms, it sleeps 700 ms
			// before parsing.
			if (_minTime > 0)
			{
				long elapsed = System.currentTimeMillis() - start;
				if (elapsed < _minTime)
					Thread.sleep(_minTime - elapsed);
			}

			JSONObject json;
			for (int i = 0; i < files.length(); i++)
			{
				try
				{
					// An entry that fails to parse is skipped, and the rest of the list is still
					// built.
					json = (JSONObject) files.getJSONObject(i);
					_files.add(new DriveFileItem(json));
				}
				catch (Throwable t)
				{
				}
			}
		} catch (Throwable t)
		{
			_log.exception("FileList", t);
			result = -1;
		}

		// This runs after both success and failure of the list fetch, but not on the early returns
		// above.
		if (QuickListsTask.canSync())
			QuickListsTask.runSilently(null);

		return result;
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		if (_listener != null)
			_listener.onAggregateDone(result, _files);
	}
}
