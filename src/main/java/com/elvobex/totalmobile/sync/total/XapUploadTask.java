/*
 * Uploads a report file, first preparing it and keeping resumable-upload progress in a
 * ReportSyncInfo record. doInBackground runs processXap, which saves any open copy and makes sure
 * a project id is set, and returns -2 if that fails. It then picks a one-shot, new resumable or
 * resumed upload before handing off to the base task. The chunk and completion callbacks keep the
 * stored offset, file id and start date current, so a later task for the same file can continue.
 */
package com.elvobex.totalmobile.sync.total;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.ReportSyncInfo;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.sync.DateUtils;
import com.elvobex.totalmobile.sync.UploadListener;
import com.elvobex.util.LangUtils;

import java.io.File;
import java.util.Date;

public class XapUploadTask extends FileUploadTask
{
	private static final TaggedLogger log	= TaggedLogger.forTag("XAPUpload");
	
	/**
	 * Loaded once in the constructor and saved after every change, so its chunk state outlives
	 * this task.
	 */
	private ReportSyncInfo metadata;
	
	public XapUploadTask(File file, UploadListener uploadListener)
	{
		super(file, uploadListener);
		metadata	= ReportSyncInfo.fromFile(getFile());
	}
	
	private boolean processXap()
	{
		try
		{
			// An open copy is fully flushed and saved first, so the upload carries its latest
			// content; a failed save aborts with false.
			if(TotalXML.xapExists(getFile()))
			{
				TotalXML xml	= TotalXML.openFromPath(getFile().getAbsolutePath(), true);
	
				if(!xml.fullFlushAndSave(true))
				{
					log.warn("Attempt to upload open XAP failed to save. Abort.");
					return false;
				}
	
				xml.close();
			}

			// An empty id, or one starting with the ten-nines prefix, counts as unset: the XML's
			// own id is used if it is usable, otherwise a new one is assigned and the report
			// saved.
			if(LangUtils.isEmpty(metadata.getP2Id()) || metadata.getP2Id().startsWith("9999999999"))
			{
				if(log.isLoggable(Log.DEBUG))
					log.debug("processXAP: assign new P2ID");
				
				TotalXML xml	= TotalXML.openFromPath(getFile().getAbsolutePath(), true);
				if(!LangUtils.isEmpty(xml.getProjectId()) && !xml.getProjectId().startsWith("9999999999"))
				{
					metadata.setP2Id(xml.getProjectId());
					metadata.save();
				}
				else
				{
					xml.assignNewProjectId(metadata);
					xml.flush();
					xml.saveReport();
				}
	
				metadata.setP2Id(xml.getProjectId());
				metadata.save();
	
				xml.close();
			}
			
			return true;
		}
		catch(Throwable t)
		{
			log.exception("processXAP", t);
			return false;
		}
	}
		
	@Override
	protected void onCommitError(int code)
	{
		// Clearing the start date to 0 makes the next run's age check pass, so it starts a fresh
		// session instead of resuming.
		metadata.setChunkedUploadFileId(null);
		metadata.setChunkedUploadOffset(0);
		metadata.setChunkedUploadStartDate(0);
		metadata.save();
	}
	
	@Override
	protected void onChunkCommitted(long offset, String fileId)
	{
		// Saved after each chunk so an interrupted upload can resume from this offset and file id.
		metadata.setChunkedUploadOffset(offset);
		metadata.setChunkedUploadFileId(fileId);
		metadata.save();
	}
	
	@Override
	protected void onUploadComplete()
	{
		metadata.setLastSyncDate(new Date().getTime());
		
		try
		{
			// A missing or unparsable "modified" value leaves the stored server date unchanged;
			// the chunk state is still cleared.
			metadata.setServerModDate(DateUtils.parseHttpDate(getResponse().getString("modified")));
		}
		catch(Throwable t)	{ }
		
		metadata.setChunkedUploadFileId(null);
		metadata.setChunkedUploadOffset(0);
		metadata.setChunkedUploadStartDate(0);
		metadata.save();
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		if(!processXap())
			return -2;
		
		// 512*1024 is 524,288 bytes; smaller files go in one request and any leftover chunk state
		// is wiped.
		if(getFile().length() < 512*1024)
		{
			if(log.isLoggable(Log.INFO))
				log.info("Non-chunked upload of " + getToken());
			
			metadata.setChunkedUploadStartDate(0);
			metadata.setChunkedUploadFileId(null);
			metadata.setChunkedUploadOffset(0);
			metadata.save();
		}
		else if((new Date().getTime() - metadata.getChunkedUploadStartDate()) >= 23*60*60*1000 || metadata.getChunkedUploadStartDate() <= getFile().lastModified())
		{
			if(log.isLoggable(Log.INFO))
				log.info("Start resumable upload of " + getToken());

			metadata.setChunkedUploadStartDate(new Date().getTime());
			metadata.setChunkedUploadFileId(null);
			metadata.setChunkedUploadOffset(0);
			metadata.save();
			setFileId(0, null);
		}
		else
		{
			if(log.isLoggable(Log.INFO))
				log.info("Resume upload of " + getToken());

			// Resumes from the saved offset and file id of the still-fresh session.
			setFileId(metadata.getChunkedUploadOffset(), metadata.getChunkedUploadFileId());
		}
		
		return super.doInBackground(params);
	}	
}
