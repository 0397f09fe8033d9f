/*
 * Downloads a file into the temp directory, then copies it into the documents directory once the
 * download is verified. The mergeXml flag is stored in the inherited overwrite field. It decides
 * whether a document with the same name is replaced or kept beside the new one.
 */
package com.elvobex.totalmobile.sync.total;

import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.sync.DownloadListener;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.PathType;

import java.io.File;

public class TempFileSyncTask extends FileDownloadTask
{
	public TempFileSyncTask(String fileName, boolean mergeXml, DownloadListener downloadListener)
	{
		super(fileName, new File(FilePaths.getDirectory(PathType.TempDirectory), fileName), downloadListener);
		this.overwrite = mergeXml;
	}
	
	@Override
	public boolean isConnected()
	{
		return overwrite;
	}
	
	@Override
	protected int verifyDownload(File file, long lastModified)
	{
		File outputFile = new File(FilePaths.getDirectory(PathType.DocumentsDirectory), file.getName());
		if(outputFile.exists())
		{
			// With overwrite set, the existing report and its info are deleted before copying;
			// otherwise nextAvailableFile supplies another target so both copies survive.
			if(overwrite)
				TotalXML.deleteReportAndInfo(FileUtil.getBaseName(outputFile.getAbsolutePath()), true);
			else
				outputFile = FileUtil.nextAvailableFile(outputFile);
		}

		FileUtil.copyFile(file, outputFile);
		// The copy takes the lastModified value handed to verifyDownload rather than the copy
		// time, then the temp file is removed and 0 is returned.
		outputFile.setLastModified(lastModified);
		
		file.delete();

		return 0;
	}
	
	public void setMergeXml(boolean mergeXml)
	{
		this.overwrite	= mergeXml;
	}
}
