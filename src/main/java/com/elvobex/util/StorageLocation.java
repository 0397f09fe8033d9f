/*
 * A plain set of four storage location values with no behaviour.
 */
package com.elvobex.util;

public enum StorageLocation
{
	Internal,
	External,
	Emmc,
	Unknown
}
