package com.elvobex.totalmobile.sync;

/**
 * Reordering constants changes ordinal() values.
 */
public enum SyncConstants$SyncMethod {
   TitanDrive,
   TotalForMobileCloud
}
