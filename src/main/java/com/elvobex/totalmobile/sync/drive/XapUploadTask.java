/*
 * Uploads a XAP report to Drive, first making sure its contents and project id are ready, then
 * delegating the transfer to the parent upload task. processXap saves any open copy of the report
 * and, when the sync metadata has no usable P2Id, takes the report's id or assigns a new one so
 * both agree. doInBackground aborts with -2 if that preparation fails and resets the
 * chunked-upload fields, since this path always sends the file whole. beforeUpload then copies
 * server details from the response into the ReportSyncInfo, marks whether someone else changed the
 * file since the last sync, and saves it.
 */
package com.elvobex.totalmobile.sync.drive;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.ReportSyncInfo;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.sync.UploadListener;
import com.elvobex.util.LangUtils;

import java.io.File;

import org.json.JSONObject;

public class XapUploadTask extends DriveFileUploadTask {

    private static final TaggedLogger log = TaggedLogger.forTag("XAPUpload");
    private ReportSyncInfo metadata;

    public XapUploadTask(File file, UploadListener listener) {
        super(file, listener);
        // Metadata is loaded once here, so every later step reads and saves the same
        // ReportSyncInfo object.
        metadata = ReportSyncInfo.fromFile(getFile());
    }

    private boolean processXap() {
        try {
            if (TotalXML.xapExists(getFile())) {
                TotalXML openXap = TotalXML.openFromPath(getFile().getAbsolutePath(), true);
                // Unsaved edits in an open copy must reach disk before upload, otherwise the
                // server would receive stale content; a failed save stops the upload.
                if (!openXap.fullFlushAndSave(true)) {
                    log.warn("Attempt to upload open XAP failed to save. Abort.");
                    return false;
                }
                openXap.close();
            }

            if (LangUtils.isEmpty(metadata.getP2Id()) || metadata.getP2Id().startsWith("9999999999")) {
                // No real P2ID in the metadata yet: take the report's or assign a new one.
                if (log.isLoggable(Log.DEBUG))
                    log.debug("processXAP: assign new P2ID");

                TotalXML reportFile = TotalXML.openFromPath(getFile().getAbsolutePath(), true);
                // An id with the 9999999999 prefix is handled the same as an empty one, so the
                // report gets a fresh id that is written back to disk before upload.
                if (LangUtils.isEmpty(reportFile.getProjectId()) || reportFile.getProjectId().startsWith("9999999999")) {
                    reportFile.assignNewProjectId(metadata);
                    reportFile.flush();
                    reportFile.saveReport();
                } else {
                    metadata.setP2Id(reportFile.getProjectId());
                    metadata.save();
                }

                // Runs after either branch, so metadata always ends up with the project id now
                // stored in the report.
                metadata.setP2Id(reportFile.getProjectId());
                metadata.save();

                reportFile.close();
            }
            return true;
        } catch (Throwable error) {
            log.exception("processXAP", error);
            return false;
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (!processXap()) {
            // -2 is returned before the parent runs, so no network traffic happens when
            // preparation fails.
            return -2;
        }
        if (log.isLoggable(Log.INFO)) {
            log.info("Non-chunked upload of " + getToken());
        }
        metadata.setChunkedUploadStartDate(0L);
        metadata.setChunkedUploadFileId(null);
        metadata.setChunkedUploadOffset(0L);
        metadata.save();
        return super.doInBackground(params);
    }

    @Override
    protected void beforeUpload() {
        try {
            // see if there were previous modifications before File Write
            JSONObject res = getResponseObject().getJSONObject("Result");
            if (res != null) {
                if (res.has("PreviousLastFileWriteTime")) {
                    long previousWhen = DriveApi.parseHttpDate(res.getString("PreviousLastFileWriteTime"));
                    // Compares the server's previous write time with the last one this device saw,
                    // for example 2000 versus a stored 1000 marks previous changes, while equal
                    // values clear the flag.
                    metadata.setHasPreviousChanges(previousWhen != metadata.getServerModDateTitan());
                }
                if (res.has("ReportID")) {
                    metadata.setReportId(res.getString("ReportID"));
                }
                if (res.has("MajorFormDescription")) {
                    metadata.setFormDescription(res.getString("MajorFormDescription"));
                }
                metadata.setLastSyncDateTitan(System.currentTimeMillis());
                if (res.has("LastFileWriteTime")) {
                    // Update the report info date
                    metadata.setServerModDateTitan(DriveApi.parseHttpDate(res.getString("LastFileWriteTime")));
                }
            }

        } catch (Throwable error) {
            log.exception("processSuccess", error);
        }
        // These resets and the save run even when parsing threw, so no stale chunked-upload state
        // survives an upload.
        metadata.setChunkedUploadFileId(null);
        metadata.setChunkedUploadOffset(0);
        metadata.setChunkedUploadStartDate(0);
        metadata.save();
    }
}
