/*
 * Turns an error code reported for a file item into a message for the user: code 22 gets a
 * wrong-credentials text, and any other code gets null.
 */
package com.elvobex.totalmobile.sync.drive;

import android.content.Context;

import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.SyncServiceRegistry;

public class DriveErrorHandler implements SyncServiceRegistry.ServiceActionHandler
{
	@Override
	public String performAction(Context c, FileItem item, int code, String msg) {
		if (code == 22)
			return "Your username or password is not correct.";
		return null;
	}
}
