/*
 * Submits one saved order to the inspection service. doInBackground checks the stored credentials
 * and either reuses the cached bearer token or fetches a new one with BearerTokenTask.
 * prepareOrder then turns the order into a JSON document and a PDF in a temporary directory and
 * queues both as upload parts, after which the inherited upload runs. configureConnection adds the
 * token as an Authorization header. The overridden upload hooks log the outcome, stamp the sync
 * date on success and delete the temporary files; setContext supplies the Context used for PDF
 * conversion.
 */
package com.elvobex.totalmobile.sync.submit;

import android.content.Context;
import android.util.Log;

import com.elvobex.log.ErrorLog;
import com.elvobex.log.TaggedLogger;
import com.elvobex.model.ModelItem;
import com.elvobex.model.ReportSyncInfo;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.JsonDocGenerator;
import com.elvobex.totalmobile.sync.UploadListener;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;

import com.elvobex.analytics.Analytics;
import pdf.converter.PdfConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class OrderSubmitTask extends FNCUploadTask {
    private static final TaggedLogger LOG2 = TaggedLogger.forTag("Submit");

    protected File orderFile;
    protected File outputDir;

    protected ReportSyncInfo orderRecord;
    protected TotalXML orderXml;

    /**
     * True from the start of doInBackground until onPostExecute, and reported by
     * hasActiveConnection.
     */
    private boolean submitting = false;
    private String accessToken;

    private Context context;

    public OrderSubmitTask(File file, UploadListener syncManager) {
        super(syncManager);
        orderFile = file;
        // Loaded when the task is built; prepareOrder reads a separate copy for its error count,
        // and onUploadSucceeded updates this one.
        orderRecord = ReportSyncInfo.fromFile(orderFile);
    }

    @Override
    protected void configureConnection(HttpsURLConnection connection) {
        // Uses the token chosen in doInBackground, so that method must have run before the
        // connection is configured.
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        submitting = true;
        TOTALMobilePreferences.getPreferences().getSharedPreferences();

        String username = FNCSettings.getUsername(),
                password = FNCSettings.getPassword();

        accessToken = FNCSettings.getBearerToken();
        // The expiry is read only when a token is cached; a value of 0 forces a new request below.
        long tokenExpires = accessToken != null ? FNCSettings.getTokenExpires() : 0;

        // Missing credentials stop the task with code 16 before any network call.
        if (LangUtils.isEmpty(username) || LangUtils.isEmpty(password))
            return 16;

        // If we've got a token and it's still valid (for at least 6 hours) then we'll use it
        if (LangUtils.isEmpty(accessToken) || tokenExpires == 0 || System.currentTimeMillis() > tokenExpires-(6*60*60*1000)) {
            // We need to get a token
            try {
                // get() returns once the request's doInBackground is done, while this callback
                // runs later in its onPostExecute on the main thread. This submission therefore
                // takes the token from getAccessToken, and the callback saves it with its lifetime
                // for later submissions. For example, a token that expires at T is replaced once
                // the clock passes T minus 21,600,000 ms.
                BearerTokenTask getTokenTask = new BearerTokenTask(username, password, new BearerTokenTask.TokenCallback() {
                    @Override
                    public void onResult(int resultCode, JSONObject responseObject) {
                        // If we're successful, save the token and expire info
                        if (resultCode == 0) {
                            try {
                                // expires_in is in seconds, with 86400 (one day) passed as the
                                // default. A missing field, a null response or a failed save is
                                // swallowed, which leaves the cached token unchanged.
                                int tokenSeconds = LangUtils.parseIntOrDefault(responseObject.getString("expires_in"), 86400);
                                FNCSettings.saveBearerToken(responseObject.getString("access_token"), tokenSeconds);
                            } catch (Throwable t) {
                                // Nothing needs to be done here so we'll actually ignore it
                            }
                        }
                    }
                });
                getTokenTask.start();
                int result = getTokenTask.get();
                // A failed request ends the submission with the request's own code, such as -8 for
                // a non-2xx status.
                if (result != 0) {
                    // The request failed and we cant continue so return the result from the request
                    return result;
                }

                accessToken = getTokenTask.getAccessToken();
            } catch (Throwable potentiallyOnlyCrashOnNexus) {
                return -5; // Intercepted --> Cancel
            }
        }

        int stepResult = prepareOrder();
        if (stepResult != 0) {
            return stepResult;
        }

        Analytics.logEvent("submit_pdc_submit_sent", null);
        // The inherited upload runs only after prepareOrder has returned 0, which happens once
        // both files are queued.
        return super.doInBackground(params);
    }

    @Override
    protected boolean hasActiveConnection() {
        return submitting;
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        submitting = false;

        super.onPostExecute(errorCode);
    }


    @Override
    protected void onUploadStarted() {
        Analytics.logEvent("submit_pdc_submit_complete", null);
    }

    @Override
    protected void onUploadFailed(Integer errorCode) {
        // Failure and success both end with cleanup, which closes orderXml and deletes the
        // temporary directory.
        cleanup();

        String msg = "Failed to submit order " + getOrderId() + ", result=" + errorCode;
        try {
            // If the response JSON has an errormsg field, that text replaces the numeric result in
            // the log message; any problem reading it keeps the default message.
            JSONObject o = getResponseJson();
            if (o != null && o.has("errormsg")) {
                msg = "Failed to submit order " + getOrderId() + ", msg=" + o.get("errormsg");
            }
        } catch (Throwable ex) {}

        LOG2.error(msg);

        ErrorLog.logMessage(
                "Submit",
                "AppraisalPort Submit",
                TOTALMobileConstants.LogActivityType.ActivityTypeError.getResult(),
                "OrderID=" + getOrderId() + ", User=" + TOTALMobilePreferences.getPreferences().getSharedPreferences().getString(FNCSettings.usernameKey, null) + ", Error=" + errorCode,
                true
        );
        Analytics.logEvent("submit_pdc_submit_failed", null);
    }

    @Override
    protected void onUploadSucceeded() {
        if (LOG2.isLoggable(Log.DEBUG)) LOG2.debug("processSuccess");

        // The record loaded at construction gets the current time as its last sync date and is
        // saved.
        orderRecord.setLastSyncDate(new Date().getTime());
        orderRecord.save();

        // Cleanup
        cleanup();

        ErrorLog.logMessage(
                "Submit",
                "Submit",
                TOTALMobileConstants.LogActivityType.ActivityReportSubmissionToIP.getResult(),
                "OrderID=" + getOrderId() + ", User=" + TOTALMobilePreferences.getPreferences().getSharedPreferences().getString(FNCSettings.usernameKey, null),
                false
        );
        Analytics.logEvent("submit_pdc_submit_success", null);
    }

    protected void cleanup() {
        // Tolerates a null orderXml and a missing directory, so it works however far preparation
        // got.
        if (orderXml != null) orderXml.close();
        if (outputDir != null && outputDir.exists()) FileUtil.deleteRecursively(outputDir);
    }

    protected int prepareOrder() {
        try {
            ReportSyncInfo infoFile = ReportSyncInfo.fromFile(orderFile);
            // An order whose sync record shows errors is not prepared and returns 20.
            if (infoFile.getErrorCount() > 0) {
                return 20;
            }

            // Checked before openFromPath; when it was true, the report is saved right after
            // opening.
            boolean hadXap = TotalXML.xapExists(orderFile);

            orderXml = TotalXML.openFromPath(orderFile.getAbsolutePath(), true);

            if (hadXap) {
                orderXml.saveReport();
            }

            String ipdoc = null;
            // The first group whose definition path equals the fixed identifier supplies
            // IPORDERID; if there is no such group or the value is empty, preparation stops with
            // 19.
            for (ModelItem item : orderXml.getGroups().getAllGroups()) {
                if (LangUtils.stringsEqual(item.getDefinition().getPath(), "68fbc599-0c24-4cc1-8be6-fc1d656aa1c4")) {
                    ipdoc = item.getXmlValue("IPORDERID");
                    break;
                }
            }

            if (LangUtils.isEmpty(ipdoc)) {
                return 19;
            }

            setOrderId(ipdoc);

            // The order id names the temporary directory, and its files stay there until cleanup
            // removes them.
            outputDir = new File(FilePaths.getDirectory(PathType.TempDirectory) + "/" + ipdoc);
            outputDir.mkdirs();

            // This is the JSON output
            File jsonOutputFile = new File(outputDir, getToken() + ".json");

            JsonDocGenerator jsonGen = new JsonDocGenerator(jsonOutputFile);
            if (!jsonGen.generate(orderXml)) {
                // Fail
                orderXml.close();
                return -2;
            }

            File preFile = new File(FilePaths.getDirectory(PathType.LayoutsDirectory), orderXml.getLayout().getLayout() + "/pdf/pdf_pre.html");
            File postFile = new File(FilePaths.getDirectory(PathType.LayoutsDirectory), orderXml.getLayout().getLayout() + "/pdf/pdf_post.html");
            File htmlFile = new File(outputDir, "pdf.html");

            if (htmlFile.exists()) {
                htmlFile.delete();
            }

            // Build the html for the converter
            String preString = FileUtil.readTextFile(preFile);
            // pdf.html is written as the pre template, then the raw JSON copied in 16 KB blocks,
            // then the post template, so the templates wrap the JSON document; both templates come
            // from the order layout's pdf folder.
            FileOutputStream fos = new FileOutputStream(htmlFile);
            fos.write(preString.getBytes());

            FileInputStream jfis = new FileInputStream(jsonOutputFile);
            byte[] buf = new byte[1024*16];
            int bytes;
            while ((bytes = jfis.read(buf)) > 0) {
                fos.write(buf, 0, bytes);
            }
            jfis.close();

            String postString = FileUtil.readTextFile(postFile);
            fos.write(postString.getBytes());
            fos.close();

            LOG2.debug("Start PDF conversion");
            File targetPdf = new File(outputDir, getToken() + ".pdf");
            PdfConverter converter = PdfConverter.getInstance();
            // The converter reads the HTML through a file URL and writes a PDF named after the
            // token; context is whatever setContext supplied, or null if it was never called.
            converter.convert(context, "file:///" + htmlFile.getAbsolutePath(), targetPdf);
            LOG2.debug("End PDF conversion");

            // Both files are queued for the inherited upload, each named with the token as its
            // base name.
            addChunk(new UploadPart(jsonGen.getOutputFile(), "50", getToken() + ".json", "application/json"));
            addChunk(new UploadPart(targetPdf, "3", getToken() + ".pdf", "application/pdf"));
        } catch (Throwable t) {
            // Any failure during preparation is logged, closes the order and returns -2, the same
            // code as a failed JSON generation; the temporary directory is not removed here.
            LOG2.errorWithThrowable("processXAP", t.getLocalizedMessage(), t);
            if (orderXml != null) orderXml.close();
            return -2;
        }

        return 0;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
