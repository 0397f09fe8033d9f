/*
 * Runs file uploads, downloads and deletes as a started service and reports them through local
 * broadcasts. onStartCommand wraps each intent and its start id into a message for one background
 * HandlerThread, so requests are dispatched one at a time in arrival order. TransferHandler routes
 * each message by its TRANSFER_TYPE extra. A handler either refuses the request, broadcasting
 * FINISHED with an error code and releasing its start id, or gets a SyncConnection from the
 * FileItem, records it in activeTransfers and starts it. The listener callbacks broadcast START,
 * PROGRESS and FINISHED, and each done callback removes the record and releases its start id.
 */
package com.elvobex.totalmobile.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.elvobex.log.ErrorLog;
import com.elvobex.log.TaggedLogger;
import com.elvobex.model.ReportSyncInfo;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.drive.DriveFileItem;
import com.elvobex.util.FileUtil;
import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.analytics.Analytics;
import com.elvobex.analytics.Analytics.AnalyticsParams;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TransferService extends Service implements DownloadListener, UploadListener, DeleteListener {
	private static final TaggedLogger LOG = TaggedLogger.forTag( "TransferService" ) ;
	
	/**
	 * Action of every local broadcast sent here; receivers register for it and read the extras
	 * below.
	 */
	public static final String RECEIVER_NAME = "com.elvobex.totmobile.transferservice.receiver" ;
	public static final String TRANSFER_FILEITEM = "com.elvobex.totalmobile.transfer_fileitem" ;
	public static final String NOTIFICATION_TYPE = "com.elvobex.totalmobile.notifcation_type" ;
	public static final String TRANSFER_TYPE = "com.elvobex.totalmobile.transfer_type" ;
	public static final String TRANSFER_RESULT = "com.elvobex.totalmobile.transfer_result" ;
	public static final String TRANSFER_OVERWRITE = "com.elvobex.totalmobile.transfer_overwrite" ;
	public static final String TRANSFER_OPEN_FILE = "com.elvobex.totalmobile.transfer_openfile" ;
	public static final String TRANSFER_DEST_FILE = "com.elvobex.totalmobile.transfer_destfile" ;
	public static final String TRANSFER_PROGRESS = "com.elvobex.totalmobile.transfer_progress" ;
	public static final String TRANSFER_BYTES = "com.elvobex.totalmobile.transfer_bytes" ;
	public static final String TRANSFER_RESPONSE_DATA = "com.elvobex.totalmobile.transfer_responsedata" ;
	
	/**
	 * Values of the TRANSFER_TYPE extra that TransferHandler switches on.
	 */
	public static final int TRANSFER_TYPE_UPLOAD = 0 ;
	public static final int TRANSFER_TYPE_DOWNLOAD = 1 ;
	public static final int TRANSFER_TYPE_DELETE = 2 ;
	public static final int TRANSFER_TYPE_STOP = 3 ;
	
	/**
	 * Values of the NOTIFICATION_TYPE extra, telling receivers which stage of a transfer a
	 * broadcast reports.
	 */
	public static final int START = 1 ;
	public static final int FINISHED = 2 ;
	public static final int PROGRESS = 4 ;
	
	/**
	 * TRANSFER_RESULT codes for requests refused before any connection starts. The done callbacks
	 * instead pass the connection's own result, where 0 means success.
	 */
	public static final int FILE_ERROR_NOT_REMOTE = 10 ;
	public static final int FILE_ERROR_NOT_LOCAL = 11 ;
	public static final int FILE_ERROR_NO_PROVIDER = 21 ;
	
	/**
	 * Links a running connection to the start id that must be passed to stopSelf when it finishes;
	 * handleStop may replace that id.
	 */
	private static class ActiveTransfer {
		public int startId ;
		public SyncConnection transfer ;
		
		public ActiveTransfer( int s, SyncConnection f ) {
			startId = s ;
			transfer = f ;
		}
	}
	
	/**
	 * Keyed by the connection's hashCode. An entry is added before start and removed by the
	 * matching done callback, which reads its startId, so each registered connection must report
	 * completion through its done callback.
	 */
	private Map<Integer, ActiveTransfer> activeTransfers = new HashMap<>() ;
	
	/**
	 * Delete request: asks the FileItem for a deleter, passing the request extras and this service
	 * as listener. If none is available, it broadcasts FINISHED with FILE_ERROR_NO_PROVIDER.
	 */
	private void handleDelete( Message msg ) {
		Intent intent = (Intent)msg.obj ;
		Bundle extras = intent.getExtras() ;

		FileItem deleteFile = (FileItem)extras.get( TRANSFER_FILEITEM ) ;
		
		SyncConnection transfer = deleteFile.getDeleter( getApplicationContext(), extras, this ) ;
		if( transfer == null ) {
			if( LOG.isLoggable( Log.DEBUG ) ) {
				LOG.error( "delete: no available deleter for: " + deleteFile.getName() ) ;
			}

			LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;
			
			Intent newIntent = new Intent( RECEIVER_NAME ) ;
			newIntent.putExtra( TRANSFER_FILEITEM, deleteFile ) ;
			newIntent.putExtra( NOTIFICATION_TYPE, FINISHED ) ;
			newIntent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_DELETE ) ;
			newIntent.putExtra( TRANSFER_RESULT, FILE_ERROR_NO_PROVIDER ) ;
			
			bm.sendBroadcast( newIntent ) ;
			
			// No callback will come for a refused request, so its start id is released here;
			// otherwise that id would never be released.
			stopSelf( msg.arg1 ) ;
			
			return ;
		}
		
		if( LOG.isLoggable( Log.DEBUG ) ) {
			LOG.debug( "delete: " + deleteFile.getName() ) ;
		}
		
		// The FileItem is attached before start so every callback can read it back from getData,
		// and the map entry exists before any done callback looks it up.
		transfer.setData( deleteFile ) ;
		activeTransfers.put( transfer.hashCode(), new ActiveTransfer( msg.arg1, transfer ) ) ;

		transfer.start() ;		
	}
	
	/**
	 * Removes a file or directory from the documents directory if it is present. The name is
	 * appended to the directory path with no separator added.
	 */
	private void deleteLocalFile(String filename) {
		String docPath = FilePaths.getDirectory( PathType.DocumentsDirectory ) ;
		File destFile = new File( docPath + filename ) ;
		
		if (destFile.exists()) {
			FileUtil.deleteRecursively( destFile ) ;
		}
	}

	/**
	 * Download request: refuses items that are not remote (FILE_ERROR_NOT_REMOTE) or that have no
	 * downloader (FILE_ERROR_NO_PROVIDER). Otherwise it registers and starts the connection.
	 */
	private void handleDownload( Message msg ) {
		Intent intent = (Intent)msg.obj ;
		Bundle extras = intent.getExtras() ;

		FileItem downloadFile = (FileItem)extras.get( TRANSFER_FILEITEM ) ;
		
		if( !downloadFile.isRemote() ) {
			if( LOG.isLoggable( Log.DEBUG ) ) {
				LOG.debug( "download: " + downloadFile.getName() + " can't be downloaded.  Not remote." ) ;
			}

			LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;
			
			Intent newIntent = new Intent( RECEIVER_NAME ) ;
			newIntent.putExtra( TRANSFER_FILEITEM, downloadFile ) ;
			newIntent.putExtra( NOTIFICATION_TYPE, FINISHED ) ;
			newIntent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_DOWNLOAD ) ;
			newIntent.putExtra( TRANSFER_RESULT, FILE_ERROR_NOT_REMOTE ) ;
			// The overwrite and open-file flags are echoed, defaulting to false, so receivers get
			// back the flags of the refused request.
			newIntent.putExtra( TRANSFER_OVERWRITE, extras.getBoolean( TRANSFER_OVERWRITE, false ) ) ;
			newIntent.putExtra( TRANSFER_OPEN_FILE, extras.getBoolean( TRANSFER_OPEN_FILE, false ) ) ;
			
			bm.sendBroadcast( newIntent ) ;
			
			stopSelf( msg.arg1 ) ;
			
			return ;
		}
		
		SyncConnection transfer = downloadFile.getDownloader( getApplicationContext(), extras, this ) ;
		if( transfer == null ) {
			if( LOG.isLoggable( Log.DEBUG ) ) {
				LOG.error( "download: no available downloader for: " + downloadFile.getName() ) ;
			}
			
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;
			
			Intent newIntent = new Intent( RECEIVER_NAME ) ;
			newIntent.putExtra( TRANSFER_FILEITEM, downloadFile ) ;
			newIntent.putExtra( NOTIFICATION_TYPE, FINISHED ) ;
			newIntent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_DOWNLOAD ) ;
			newIntent.putExtra( TRANSFER_RESULT, FILE_ERROR_NO_PROVIDER ) ;
			newIntent.putExtra( TRANSFER_OVERWRITE, extras.getBoolean( TRANSFER_OVERWRITE, false ) ) ;
			newIntent.putExtra( TRANSFER_OPEN_FILE, extras.getBoolean( TRANSFER_OPEN_FILE, false ) ) ;
			
			bm.sendBroadcast( newIntent ) ;
			
			stopSelf( msg.arg1 ) ;
			
			return ;
		}
		
		if( LOG.isLoggable( Log.DEBUG ) ) {
			LOG.debug( "download: " + downloadFile.getName() ) ;
		}
		
		transfer.setData( downloadFile ) ;
		activeTransfers.put( transfer.hashCode(), new ActiveTransfer( msg.arg1, transfer ) ) ;

		transfer.start() ;		
	}
	
	/**
	 * Builds an explicit intent for this service; the item and type extras are what handleMessage
	 * and the handlers read back.
	 */
	public static Intent createDeleteIntent( Context context, FileItem deleteFile ) {
		Intent intent = new Intent( context, TransferService.class ) ;

		intent.putExtra( TRANSFER_FILEITEM, deleteFile ) ;
		intent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_DELETE ) ;
		
		return intent ;
	}

	/**
	 * overwrite and openFile travel in the extras bundle, which is handed to getDownloader and
	 * echoed back on refusal.
	 */
	public static Intent createDownloadIntent( Context context, FileItem downloadFile, boolean overwrite, boolean openFile ) {
		Intent intent = new Intent( context, TransferService.class ) ;

		intent.putExtra( TRANSFER_FILEITEM, downloadFile ) ;
		intent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_DOWNLOAD ) ;
		intent.putExtra( TRANSFER_OVERWRITE, overwrite ) ;
		intent.putExtra( TRANSFER_OPEN_FILE, openFile ) ;
		
		return intent ;
	}
	
	public static Intent createStopIntent( Context context, FileItem stopFile ) {
		Intent intent = new Intent( context, TransferService.class ) ;
		
		intent.putExtra( TRANSFER_FILEITEM, stopFile ) ;
		intent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_STOP ) ;
		
		return intent ;
	}
	
	public static Intent createUploadIntent( Context context, FileItem uploadFile, boolean overwrite ) {
		Intent intent = new Intent( context, TransferService.class ) ;
		
		intent.putExtra( TRANSFER_FILEITEM, uploadFile ) ;
		intent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_UPLOAD ) ;
		intent.putExtra( TRANSFER_OVERWRITE, overwrite ) ;
		
		return intent ;
	}
	
	/**
	 * The stop goes through startService and the same message queue, so it is handled only after
	 * every request sent before it.
	 */
	public static void requestStop( Context context, FileItem stopFile ) {
		context.startService( createStopIntent( context, stopFile ) ) ;
	}
	
	/**
	 * Hands its start id to the matched transfer, or releases it at once. Only the first active
	 * transfer whose token matches is stopped; no match stops nothing.
	 */
	private void handleStop( Message msg ) {
		Intent intent = (Intent)msg.obj ;
		Bundle extras = intent.getExtras() ;

		FileItem stopFile = (FileItem)extras.get( TRANSFER_FILEITEM ) ;
		// Without an item there is nothing to match, so only this request's start id is released.
		if( stopFile == null ) {
			stopSelf( msg.arg1 ) ;
			return ;
		}
		
		if( LOG.isLoggable( Log.DEBUG ) ) {
			LOG.debug( "stop: " + stopFile.getName() ) ;
		}
		
		// we want to ignore the extension here
		for( ActiveTransfer a : activeTransfers.values() ) {
			// The stop item's name is compared with the connection's token, the same value
			// onFileDownloadDone turns into the destination File.
			String file1 = stopFile.getName() ;
			String file2 = a.transfer.getToken() ;
			
			if( LangUtils.stringsEqual( FileUtil.removeExtension( file1 ), FileUtil.removeExtension( file2 ) ) ) {
				// the stopped transfer's completion now releases this request's start id
				a.startId = msg.arg1 ;
				a.transfer.stop();
				return ;
			}
		}
		
		// No running transfer matched, so the request only releases its own start id.
		stopSelf( msg.arg1 ) ;
	}

	/**
	 * Upload request: refuses items that are not local (FILE_ERROR_NOT_LOCAL) or that have no
	 * uploader (FILE_ERROR_NO_PROVIDER). Otherwise it registers and starts the connection the same
	 * way downloads are started.
	 */
	private void handleUpload( Message msg ) {
		Intent intent = (Intent)msg.obj ;
		Bundle extras = intent.getExtras() ;

		FileItem uploadFile = (FileItem)extras.get( TRANSFER_FILEITEM ) ;

		if( !uploadFile.isLocal() ) {
			if( LOG.isLoggable( Log.DEBUG ) ) {
				LOG.debug( "upload: " + uploadFile.getName() + " can't be uploaded.  Not local." ) ;
			}

			LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;
			
			Intent newIntent = new Intent( RECEIVER_NAME ) ;
			newIntent.putExtra( TRANSFER_FILEITEM, uploadFile ) ;
			newIntent.putExtra( NOTIFICATION_TYPE, FINISHED ) ;
			newIntent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_UPLOAD ) ;
			newIntent.putExtra( TRANSFER_RESULT, FILE_ERROR_NOT_LOCAL ) ;
			newIntent.putExtra( TRANSFER_OVERWRITE, extras.getBoolean( TRANSFER_OVERWRITE, false ) ) ;
			
			bm.sendBroadcast( newIntent ) ;
			
			stopSelf( msg.arg1 ) ;
			
			return ;
		}
		
		SyncConnection transfer = uploadFile.getUploader( getApplicationContext(), extras, this ) ;
		if( transfer == null ) {
			if( LOG.isLoggable( Log.DEBUG ) ) {
				LOG.error( "upload: no available uploader for: " + uploadFile.getName() ) ;
			}
			
			LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;
			
			Intent newIntent = new Intent( RECEIVER_NAME ) ;
			newIntent.putExtra( TRANSFER_FILEITEM, uploadFile ) ;
			newIntent.putExtra( NOTIFICATION_TYPE, FINISHED ) ;
			newIntent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_UPLOAD ) ;
			newIntent.putExtra( TRANSFER_RESULT, FILE_ERROR_NO_PROVIDER ) ;
			newIntent.putExtra( TRANSFER_OVERWRITE, extras.getBoolean( TRANSFER_OVERWRITE, false ) ) ;
			newIntent.putExtra( TRANSFER_OPEN_FILE, extras.getBoolean( TRANSFER_OPEN_FILE, false ) ) ;
			
			bm.sendBroadcast( newIntent ) ;
			
			stopSelf( msg.arg1 ) ;
			
			return ;
		}
		
		if( LOG.isLoggable( Log.DEBUG ) ) {
			LOG.debug( "upload: " + uploadFile.getName() ) ;
		}
		
		transfer.setData( uploadFile ) ;
		activeTransfers.put( transfer.hashCode(), new ActiveTransfer( msg.arg1, transfer ) ) ;

		transfer.start() ;
	}

	/**
	 * Broadcasts START for a download; no state changes here.
	 */
	@Override
	public void onFileDownloadStart( SyncConnection transfer ) {
		if( LOG.isLoggable( Log.DEBUG ) ) {
			LOG.debug( "onFileDownloadStart: " + ((FileItem)transfer.getData()).getName() ) ;
		}
		
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;
		
		Intent intent = new Intent( RECEIVER_NAME ) ;
		intent.putExtra( TRANSFER_FILEITEM, (FileItem)transfer.getData() ) ;
		intent.putExtra( NOTIFICATION_TYPE, START ) ;
		intent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_DOWNLOAD ) ;
		
		bm.sendBroadcast( intent ) ;
	}
	
	/**
	 * On result 0, it updates and saves the report's sync info, logs the activity and an analytics
	 * event, and may remove the local report. Every result then broadcasts FINISHED and releases
	 * the transfer's start id.
	 */
	@Override
	public void onFileDownloadDone(SyncConnection transfer, int result, boolean openFile, boolean overwrite, long serverModDate) {
		if( LOG.isLoggable( Log.DEBUG ) ) {
			LOG.debug( "onFileDownloadDone: " + ((FileItem)transfer.getData()).getName() + ", " + result ) ;
		}

        FileItem fileItem = (FileItem)transfer.getData();

		String projectId = "unknown";
		
		if (result == 0) {
            // update log file info with latest sync date/time
            ReportSyncInfo syncInfo;
            // Sync info attached to the item is preferred; otherwise it comes from
            // TotalXML.updateReportInfo, using the name without its extension.
            if (fileItem.getInfo() != null) {
                syncInfo = fileItem.getInfo();
            } else {
                syncInfo = TotalXML.updateReportInfo(FileUtil.removeExtension(fileItem.getName()));
            }

            if (syncInfo != null) {
                if (transfer != null) {
                    syncInfo.setServiceId(transfer.getUrl());
                } else {
                    LOG.errorIn("onFileDownloadDone", "TransferControl IS NULL");
                }


                // Drive items with elogs shown record the Titan dates and clear the
                // previous-changes flag. All other cases record the current time as the last sync
                // date.
                if (TOTALMobileConstants.showElogs && fileItem instanceof DriveFileItem) {
                    // sync date is taken from the local XAP file when it exists
                    File xap = fileItem.getXAP();
                    if (xap == null || !xap.exists()) {
                        String reportName = FileUtil.removeExtension(fileItem.getName());
                        String xapName = reportName + ".XAP";
                        String docPath = FilePaths.getDirectory(PathType.DocumentsDirectory);
                        xap = new File(docPath, xapName);
                    }
                    // Falls back to the current time: if neither the item's XAP nor <report>.XAP
                    // in the documents directory exists, the last sync date equals now.
                    long xapLastModified = System.currentTimeMillis();
                    if (xap != null && xap.exists()) {
                        xapLastModified = xap.lastModified();
                    }

                    syncInfo.setHasPreviousChanges(false);

                    syncInfo.setLastSyncDateTitan(xapLastModified);
                    syncInfo.setServerModDateTitan(serverModDate);
                } else {
                    syncInfo.setLastSyncDate(new Date().getTime());
                    syncInfo.setServerModDate(serverModDate);
                }
                syncInfo.save();

                // projectId stays "unknown" when no sync info was found.
                projectId = syncInfo.getP2Id();
            } else {
                LOG.errorIn("onFileDownloadDone", "ReportInfo IS NULL");
            }
			
			if (getBaseContext() != null) {
				ErrorLog.logMessage("TransferService", "syncFiles", TOTALMobileConstants.LogActivityType.ActivityTypeDownloadFiles.getResult(), projectId, false);
			}

            // The file_size parameter is sent only when the item carries a report file; otherwise
            // the event is logged with null parameters.
            Bundle parameters = null;
            if (fileItem.getInfo() != null && fileItem.getInfo().getReportFile() != null) {
                AnalyticsParams params = new AnalyticsParams();
                params.put("file_size", Long.toString(fileItem.getInfo().getReportFile().length()));
                parameters = params.build();
            }
			Analytics.logEvent("sync_download", parameters);
		}
		
		// When overwrite was requested and a report of that name exists, its path in the documents
		// directory is deleted recursively.
		if (result == 0) {
			String fileName = FileUtil.removeExtension(fileItem.getName());

			if (TotalXML.reportExists(fileName)) {
				if (overwrite) {
					deleteLocalFile(fileName);
				}
			}
		}
		
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;
		
		Intent intent = new Intent( RECEIVER_NAME ) ;
		intent.putExtra( TRANSFER_FILEITEM, (FileItem)transfer.getData() ) ;
		intent.putExtra( NOTIFICATION_TYPE, FINISHED ) ;
		intent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_DOWNLOAD ) ;
		intent.putExtra( TRANSFER_RESULT, result ) ;
		intent.putExtra( TRANSFER_OVERWRITE, overwrite ) ;
		intent.putExtra( TRANSFER_OPEN_FILE, openFile ) ;
		// The connection's token is sent as the destination File.
		intent.putExtra( TRANSFER_DEST_FILE, new File( transfer.getToken() ) ) ;
		
		bm.sendBroadcast( intent ) ;
		
		// Removes the record and releases its start id. If handleStop matched this transfer, that
		// id is the stop request's id.
		stopSelf( activeTransfers.remove( transfer.hashCode() ).startId ) ;
	}
	
	@Override
	public void onFileDeleteStart( SyncConnection transfer ) {
		if( LOG.isLoggable( Log.DEBUG ) ) {
			LOG.debug( "onFileDeleteStart: " + ((FileItem)transfer.getData()).getName() ) ;
		}
		
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;
		
		Intent intent = new Intent( RECEIVER_NAME ) ;
		intent.putExtra( TRANSFER_FILEITEM, (FileItem)transfer.getData() ) ;
		intent.putExtra( NOTIFICATION_TYPE, START ) ;
		intent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_DELETE ) ;
		
		bm.sendBroadcast( intent ) ;
	}
	
	/**
	 * Broadcasts FINISHED with the connection's result and releases its start id; deletes update
	 * no sync info.
	 */
	@Override
	public void onFileDeleteDone( SyncConnection transfer, int result ) {
		if( LOG.isLoggable( Log.DEBUG ) ) {
			LOG.debug( "onFileDeleteDone: " + ((FileItem)transfer.getData()).getName() + ", " + result ) ;
		}
		
		FileItem fileItem = (FileItem)transfer.getData();
		
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;
		
		Intent intent = new Intent( RECEIVER_NAME ) ;
		intent.putExtra( TRANSFER_FILEITEM, (FileItem)transfer.getData() ) ;
		intent.putExtra( NOTIFICATION_TYPE, FINISHED ) ;
		intent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_DELETE ) ;
		intent.putExtra( TRANSFER_RESULT, result ) ;
		
		bm.sendBroadcast( intent ) ;
		
		stopSelf( activeTransfers.remove( transfer.hashCode() ).startId ) ;
	}

	/**
	 * Progress only broadcasts; the record stays in the map.
	 */
	@Override
	public void onFileDownloadProgress( SyncConnection transfer, long byteSize, float progress ) {
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;
		
		Intent intent = new Intent( RECEIVER_NAME ) ;
		intent.putExtra( TRANSFER_FILEITEM, (FileItem)transfer.getData() ) ;
		intent.putExtra( NOTIFICATION_TYPE, PROGRESS ) ;
		intent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_DOWNLOAD ) ;
		intent.putExtra( TRANSFER_PROGRESS, progress ) ;
		intent.putExtra( TRANSFER_BYTES, byteSize ) ;
		
		bm.sendBroadcast( intent ) ;
	}
	
	@Override
	public void onFileUploadStart( SyncConnection transfer ) {
		if( LOG.isLoggable( Log.DEBUG ) ) {
			LOG.debug( "onFileUploadStart: " + ((FileItem)transfer.getData()).getName() ) ;
		}
		
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;

		Intent intent = new Intent( RECEIVER_NAME ) ;
		intent.putExtra( TRANSFER_FILEITEM, (FileItem)transfer.getData() ) ;
		intent.putExtra( NOTIFICATION_TYPE, START ) ;
		intent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_UPLOAD ) ;
		
		bm.sendBroadcast( intent ) ;
	}
	
	/**
	 * Logs sync_upload analytics and the activity with a project id. It then broadcasts FINISHED
	 * and releases the start id like the other done callbacks.
	 */
	@Override
	public void onFileUploadDone( SyncConnection transfer, int result ) {
		if( LOG.isLoggable( Log.DEBUG ) ) {
			LOG.debug( "onFileUploadDone: " + ((FileItem)transfer.getData()).getName() + ", " + result ) ;
		}
        FileItem fileItem = (FileItem)transfer.getData();

        Bundle parameters = null;
        if (fileItem.getInfo() != null && fileItem.getInfo().getReportFile() != null) {
            AnalyticsParams params = new AnalyticsParams();
            params.put("file_size", Long.toString(fileItem.getInfo().getReportFile().length()));
            parameters = params.build();
        }
		Analytics.logEvent("sync_upload", parameters);

		
		String projectId;
		
		// The project id comes from the item's sync info. When that info is missing or its id is
		// empty, it comes from TotalXML.readProjectId on the name without its extension.
		if (fileItem.getInfo() == null || LangUtils.isEmpty(fileItem.getInfo().getP2Id())) {
			projectId = TotalXML.readProjectId(FileUtil.removeExtension(fileItem.getName()));
		} else {
			projectId = fileItem.getInfo().getP2Id();
		}
		
		if (getBaseContext() != null) {
			ErrorLog.logMessage("TransferService", "syncFiles", TOTALMobileConstants.LogActivityType.ActivityTypeUploadFiles.getResult(), projectId, false);
		}

		LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;

		Intent intent = new Intent( RECEIVER_NAME ) ;
		intent.putExtra( TRANSFER_FILEITEM, (FileItem)transfer.getData() ) ;
		intent.putExtra( NOTIFICATION_TYPE, FINISHED ) ;
		intent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_UPLOAD ) ;
		intent.putExtra( TRANSFER_RESULT, result ) ;
		intent.putExtra( TRANSFER_OVERWRITE, transfer.isConnected() ) ;
		
		// Response data from the connection's getName is sent only when it is non-null, so
		// receivers must handle its absence.
		if( transfer.getName() != null ) {
			intent.putExtra( TRANSFER_RESPONSE_DATA, transfer.getName() ) ;			
		}
		
		bm.sendBroadcast( intent ) ;
		
		stopSelf( activeTransfers.remove( transfer.hashCode() ).startId ) ;
	}
	
	@Override
	public void onFileUploadProgress( SyncConnection transfer, long byteSize, float progress ) {
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance( this ) ;
		
		Intent intent = new Intent( RECEIVER_NAME ) ;
		intent.putExtra( TRANSFER_FILEITEM, (FileItem)transfer.getData() ) ;
		intent.putExtra( NOTIFICATION_TYPE, PROGRESS ) ;
		intent.putExtra( TRANSFER_TYPE, TRANSFER_TYPE_UPLOAD ) ;
		intent.putExtra( TRANSFER_PROGRESS, progress ) ;
		intent.putExtra( TRANSFER_BYTES, byteSize ) ;
		
		bm.sendBroadcast( intent ) ;
	}
	
	/**
	 * Runs on the worker looper, so the handlers execute one message at a time, off the main
	 * thread.
	 */
	private final class TransferHandler extends Handler {
		public TransferHandler( Looper looper ) {
			super( looper ) ;
		}

		@Override
		public void handleMessage(Message msg) {
			Object obj = msg.obj ;
			
			// START_STICKY lets the system restart the service with a null intent; such a message
			// only releases its start id.
			if( obj == null ) {
				LOG.warn( "handleMessage: null intent" ) ;
				
				stopSelf( msg.arg1 ) ;
				
				return ;
			}
			
			Intent intent = (Intent)obj ;
			Bundle extras = intent.getExtras() ;

			if( extras == null ) {
				return ;
			}

			// getInt returns 0 when the key is missing, which is read as TRANSFER_TYPE_UPLOAD.
			int type = extras.getInt( TRANSFER_TYPE ) ;
			switch( type ) {
			case TRANSFER_TYPE_DELETE:
				handleDelete( msg ) ;
				break ;
				
			case TRANSFER_TYPE_DOWNLOAD:
				handleDownload( msg ) ;
				break ;
				
			case TRANSFER_TYPE_STOP:
				handleStop( msg ) ;
				break ;
				
			case TRANSFER_TYPE_UPLOAD:
				handleUpload( msg ) ;
				break ;
				
			// Unknown types start nothing, so the start id is released at once.
			default:
				stopSelf( msg.arg1 ) ;
				break ;
			}
		}
	}

	/**
	 * Set up once in onCreate; the looper is quit in onDestroy.
	 */
	private Looper workerLooper ;
	private TransferHandler serviceHandler ;
	
	@Override
	public void onCreate() {
		if( LOG.isLoggable( Log.DEBUG ) ) {
			LOG.debug( "onCreate" ) ;
		}
		
		// One background-priority thread serves every request for the life of the service.
		HandlerThread thread = new HandlerThread( "ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND ) ;
		thread.start() ;
		
		workerLooper = thread.getLooper() ;
		serviceHandler = new TransferHandler( workerLooper ) ;
	}
	
	@Override
	public void onDestroy() {
		if( LOG.isLoggable( Log.DEBUG ) ) {
			LOG.debug( "onDestroy" ) ;
		}
		
		// Ends the worker looper; messages still queued are not handled.
		workerLooper.quit() ;
	}
	
	/**
	 * Only queues the work: the intent and the start id travel in one message, so the handler
	 * knows which id to release.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		Message msg = serviceHandler.obtainMessage() ;
		msg.arg1 = startId ;
		msg.obj = intent ;
		serviceHandler.sendMessage( msg ) ;
		
		return START_STICKY ;
	}

	/**
	 * Returns null, so the service can only be started, not bound.
	 */
	@Override
	public IBinder onBind( Intent intent ) {
		return null ;
	}
}
