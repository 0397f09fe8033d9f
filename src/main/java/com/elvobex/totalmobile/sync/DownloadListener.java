/*
 * Receives a download connection's start, byte progress and completion with open, overwrite and
 * server-date details.
 */
package com.elvobex.totalmobile.sync;

public interface DownloadListener {
	public void onFileDownloadDone( SyncConnection transfer, int result, boolean openFile, boolean overwrite, long serverModifiedDate) ;
	public void onFileDownloadProgress( SyncConnection transfer, long byteSize, float progress ) ;
	public void onFileDownloadStart( SyncConnection transfer ) ;
}
