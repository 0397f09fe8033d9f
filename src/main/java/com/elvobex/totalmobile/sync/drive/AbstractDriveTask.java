/*
 * Base background task whose work method always throws AbstractMethodError, so subclasses must
 * override doInBackground.
 */
package com.elvobex.totalmobile.sync.drive;

import android.os.AsyncTask;

public class AbstractDriveTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Defers to implementing classes
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        throw new AbstractMethodError();
    }
}
