/*
 * Callback for a finished aggregation: result code plus gathered items.
 */
package com.elvobex.totalmobile.sync;

import java.util.List;

public interface AggregateListener {
	public void onAggregateDone( int result, List<FileItem> fileItems ) ;
}
