/*
 * Receives an upload connection's start, byte progress and completion with its result code.
 */
package com.elvobex.totalmobile.sync;

public interface UploadListener {
	public void onFileUploadDone( SyncConnection transfer, int result ) ;
	public void onFileUploadProgress( SyncConnection transfer, long byteSize, float progress ) ;
	public void onFileUploadStart( SyncConnection transfer ) ;
}
