/*
 * Runs only the local preparation part of an order submission. doInBackground calls the inherited
 * prepareOrder and stops there, with no token request and no upload, while the upload listener is
 * told when the task starts and when it finishes.
 */
package com.elvobex.totalmobile.sync.submit;

import com.elvobex.totalmobile.sync.UploadListener;
import com.elvobex.util.FileUtil;

import java.io.File;

public class FileSubmitTask extends OrderSubmitTask {
    private UploadListener syncManager;

    public FileSubmitTask(File file, UploadListener syncManager) {
        super(file, syncManager);
        this.syncManager = syncManager;
    }

    @Override
    public String getToken() {
        // The file name without its extension becomes the base name of the generated .json and
        // .pdf files.
        return FileUtil.removeExtension(orderFile.getName());
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int error = super.prepareOrder();
        if (error != 0) return error;

        return 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        syncManager.onFileUploadStart(this);
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        // The inherited onPostExecute is not called, so here only orderXml is closed and the
        // listener receives the code.
        syncManager.onFileUploadDone(this, errorCode);
        if (orderXml != null) orderXml.close();
    }
}
