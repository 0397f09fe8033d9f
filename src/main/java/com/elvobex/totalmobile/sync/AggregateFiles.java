/*
 * Gathers file listings from each class returned by SyncServiceRegistry.getEnabledServiceClasses()
 * in the background and hands the merged list to one listener. doInBackground builds one SyncTask
 * per class by reflection, giving each this object as its listener. It runs them all, then blocks
 * on each result in turn. Items reported back through onAggregateDone are appended to the shared
 * results list. onPostExecute passes the combined error code and that list to the caller's
 * listener.
 */
package com.elvobex.totalmobile.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.sync.drive.DriveApi;
import com.elvobex.totalmobile.sync.drive.DriveFileItem;
import com.elvobex.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AggregateFiles extends AsyncTask<Void, Void, Integer> implements AggregateListener {
	private static final TaggedLogger LOG = TaggedLogger.forTag( "AggregateFiles" ) ;

    private long sinceTime;
	private Context context ;
	private AggregateListener listener ;
	private List<FileItem> results = new ArrayList<>() ;
	
	/**
	 * Ignores any report with a non-zero result or a null list. Under TitanDrive sync only
	 * DriveFileItem entries are kept, so items of other types are dropped; otherwise the whole
	 * list is appended.
	 */
	@Override
	public void onAggregateDone( int result, List<FileItem> fileItems ) {
        boolean isDriveSync = (DriveApi.getSyncMethod() == SyncConstants.SyncMethod.TitanDrive);

		if( result == 0 ) {
			if( fileItems != null ) {

                if (isDriveSync) {
                    for (FileItem fileItem: fileItems) {
                        if (fileItem instanceof DriveFileItem) {
                            results.add(fileItem);
                        }
                    }

                } else {
                    results.addAll(fileItems);
                }
			}
		}
	}
	
	public AggregateFiles( Context context, AggregateListener listener, long sinceTime ) {
		this.context = context ;
		this.listener = listener ;
        this.sinceTime = sinceTime;
	}
	
	@Override
	protected Integer doInBackground( Void... params ) {
		List<SyncTask> tasks = new ArrayList<>() ;
		List<Class<? extends SyncTask>> serviceClasses = SyncServiceRegistry.getEnabledServiceClasses();
		
		for( Class<? extends SyncTask> c : serviceClasses ) {
			try {
				// Each class must declare a (Context, AggregateListener, long) constructor. One
				// that fails is logged and skipped, so it adds no items and does not affect the
				// error code.
				SyncTask t = c.getDeclaredConstructor( Context.class, AggregateListener.class, long.class ).newInstance( context, this, sinceTime ) ;
				
				tasks.add( t ) ;
				
			} catch( Throwable ex ) {
				LOG.exception( "AgregateFileList: refresh", ex ) ;
			}
		}
	
		for( SyncTask t : tasks ) {
			t.execute() ;
		}

		// The last non-zero task result wins: results 0, 3, 0 give 3, and 2 then 4 give 4. An
		// interrupt or task exception sets -5 and stops waiting on the remaining tasks.
		int error = 0 ;
		
		try	{ 
			for( AsyncTask<Void, Void, Integer> t : tasks ) {
				int val = t.get() ;
				if( val != 0 ) {
					error = val ;					
				}
			}
		} catch( InterruptedException | ExecutionException  ex ) {
			error = -5 ;
		}
		
		return error ;
	}

	/**
	 * Uses SyncExecutor.executor on Honeycomb and later and plain execute before that; returns
	 * this task.
	 */
	public AsyncTask<Void, Void, Integer> start() {
		if( DeviceUtils.isHoneycombOrLater() ) {
			return executeOnExecutor( SyncExecutor.executor, (Void[])null ) ;
		}

		return execute( (Void[])null ) ;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if( listener != null ) {
			listener.onAggregateDone( result, results ) ;
		}
	}
}
