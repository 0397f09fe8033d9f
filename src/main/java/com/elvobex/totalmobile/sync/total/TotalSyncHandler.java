/*
 * Plugs the paired cloud account into the app's sync services. It reports itself available only
 * while a pairing GUID is saved, and it sends a chosen file through SendFileHelper and always
 * reports it as handled. It names FileList as its activity class and supplies no action handler.
 */
package com.elvobex.totalmobile.sync.total;

import android.app.Activity;

import com.elvobex.totalmobile.sync.SendFileHelper;
import com.elvobex.totalmobile.sync.SyncService;
import com.elvobex.totalmobile.sync.SyncServiceRegistry;
import com.elvobex.totalmobile.sync.SyncTask;

import java.io.File;

public class TotalSyncHandler implements SyncService
{

    //region Overrides SyncService

    @Override
    public boolean isAvailable()
    {
        // Available only when paired
        return PairingHelper.isPaired();
    }

    @Override
    public boolean handleFile(Activity contextActivity, File file)
    {
        SendFileHelper.sendFile(contextActivity, file);
        return true;
    }

    @Override
    public Class<? extends SyncTask> getActivityClass()
    {
        return FileList.class;
    }

    @Override
    public SyncServiceRegistry.ServiceActionHandler getActionHandler()
    {
        return null;
    }

    //endregion

}
