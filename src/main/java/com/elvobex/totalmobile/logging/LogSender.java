/*
 * Flushes the log writer, collects up to three recent log files as content URIs and opens a
 * chooser to e-mail them as attachments, with read access granted to the app that receives them.
 */
package com.elvobex.totalmobile.logging;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Sends the recent log files (today's and the two days before) by e-mail to support.
 */
public class LogSender {

    /**
     * Three days means today's file plus the two before it.
     */
    private static final int LOG_DAYS = 3;

    private final Activity activity;

    public LogSender(Activity activity) {
        this.activity = activity;
    }

    public void send() {
        // Writes out what is buffered, so today's file is complete.
        LogWriter.flush();

        ArrayList<Uri> uris = new ArrayList<>();
        // Null or missing files are skipped, so the attachment list can be empty and the chooser
        // still opens.
        for (File file : LogWriter.getRecentLogFiles(LOG_DAYS)) {
            if (file != null && file.exists())
                uris.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file));
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@support.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "TOTAL Mobile logs");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Without this flag the receiving app could not open the provider URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Send log"));
    }
}
