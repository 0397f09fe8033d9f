/*
 * Declares the two sync method values inside a holder class.
 */
package com.elvobex.totalmobile.sync;

public class SyncConstants
{
	/**
	 * Reordering constants changes ordinal() values.
	 */
	public enum SyncMethod {
	   TitanDrive,
	   TotalForMobileCloud
	}
}
