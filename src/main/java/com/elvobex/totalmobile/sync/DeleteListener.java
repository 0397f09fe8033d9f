/*
 * Receives the start and completion of a delete connection.
 */
package com.elvobex.totalmobile.sync;

public interface DeleteListener {
	public void onFileDeleteDone( SyncConnection transfer, int result ) ;
	public void onFileDeleteStart( SyncConnection transfer ) ;
}
