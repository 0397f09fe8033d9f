package com.elvobex.totalmobile.logging;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.util.DateUtils;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.PathType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Singleton instance used to redirect the logcat to a local log file.
 */
public class LogWriter extends TaggedLogger {

    /** Maximum number of bytes to buffer before flushing to a file. */
    private static final int MAX_BUFFER = 16384;

    /** Runnable that does the work. */
    private static Runnable logcatReader = new Runnable() {
        // Runs on its own thread and ends silently on any Throwable. The local logcatReader inside
        // run() shadows this field.
        @Override
        public void run() {
            Process c = null;
            BufferedReader logcatReader = null;
            try {
                // Each read line carries a "-v time" timestamp prefix.
                c = Runtime.getRuntime().exec("logcat -v time");
                logcatReader = new BufferedReader(new InputStreamReader(c.getInputStream()));
                // Matches any line containing "/T4M", so only those lines reach the file.
                Pattern pattern = Pattern.compile("^.*/T4M.*");
                // readLine blocks, so clearing running takes effect only after the next logcat
                // line arrives or the stream ends.
                while (running) {
                    // Read next line from logcat
                    String clip = logcatReader.readLine();
                    // When null, we're done reading from logcat
                    if (clip == null)
                        break;
                    // Check line against our pattern to see if we want it in the file
                    if (pattern.matcher(clip).matches()) {
                        // readLine strips the line terminator, so one is appended for each kept
                        // line.
                        synchronized (LogWriter.class) {
                            buffer.append(clip);
                            buffer.append(System.getProperty("line.separator"));
                            // Flush log periodically
                            if (buffer.length() >= MAX_BUFFER)
                                flush();
                        }
                    }
                }
            } catch (Throwable e) {
            } finally {
                if (c != null)
                    c.destroy();
                try {
                    if (logcatReader != null)
                        logcatReader.close();
                } catch (Throwable ignore) {
                }
            }
        }

    };

    /**
     * Deletes old log files.
     */
    public static void deleteOldLogs() {
        File logsDirectory = new File(FilePaths.getDirectory(PathType.Logs));

        // Only files named with the "LOG_" prefix from getLogFile are considered.
        File[] expiredFiles =  logsDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                boolean accept = false;
                if (filename.startsWith("LOG_")) {
                    // Get the file modified date and compare it to the expire days
                    File logFile = new File(dir, filename);
                    Date lastModified = new Date(logFile.lastModified());

                    // A file goes only when its age exceeds getLogExpireDays(). A file exactly
                    // that many days old is kept.
                    if (DateUtils.daysBetween(lastModified, new Date()) > TOTALMobilePreferences.getPreferences().getLogsTimeout()) {
                        accept = true;
                    }
                }
                return accept;
            }
        });

        // listFiles returns null when the directory is missing or unreadable.
        if (expiredFiles != null && expiredFiles.length != 0) {
            for (File f : expiredFiles) {
                // The delete result is ignored. A file that fails to delete is picked up again on
                // the next call.
                f.delete();
            }
        }

    }

    // True as long as we keep writing
    private static boolean running = true;

    // Singleton thread
    private static Thread thread;

    // Buffer filled by logcat messages until it hits max size or is flushed manually or by ending logging
    private static StringBuilder buffer;

    /**
     * Terminates the logging process and flushes any buffered data.
     */
    public static final void stopWriting() {
        // Cleared first so the reader loop exits at its next check.
        running = false;

        try {
            flush();
            // thread is set only by startWriting, so this needs a prior start. join waits until
            // the reader leaves its loop.
            thread.interrupt();
            thread.join();
        }
        catch (InterruptedException ignore) {
            ignore.printStackTrace();
        }

        // Writes lines appended between the first flush and the end of the reader thread.
        flush();
    }

    /**
     * Flushes log buffer into the log file.
     *
     * @return Boolean true if buffer was written out to a file.
     */
    public static final synchronized boolean flush() {
        // buffer is null until startWriting, so there is nothing to write.
        if (buffer == null)
            return false;

        boolean result = FileUtil.appendText(buffer.toString(), getTodayLogFile());
        // On a failed append the text is kept for the next flush. The buffer can then grow past
        // MAX_BUFFER.
        if (result)
            buffer.setLength(0);
        return result;
    }

    /**
     * Gets a <code>File</code> for today's log file.
     *
     * @return File for today's log.
     */
    public static File getTodayLogFile() {
        // The day is taken at flush time, so a buffer filled across midnight goes wholly into the
        // new day's file.
        return getLogFile(Calendar.getInstance());
    }

    /**
     * Gets the log file for the given day, creating it if it does not exist.
     *
     * @param cal Day of the log file.
     * @return File for that day's log.
     */
    private static File getLogFile(Calendar cal) {
        // Zero-padded year-month-day keeps file names in date order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The directory string is joined without a separator, so it must already end in one.
        String result = FilePaths.getDirectory(PathType.Logs) + "LOG_" + sdf.format(cal.getTime()) + ".log";
        File logFile = new File(result);

        try {
            // Creation errors are swallowed. The returned File may not exist.
            if (!logFile.exists())
                logFile.createNewFile();
        }
        catch (Throwable ignore) {}

        return logFile;
    }

    /**
     * Gets the youngest available log files.
     * @param numberOfLogs Number of logs to find.
     * @return Array of <code>File</code>s for most recent logs found.
     */
    public static File[] getRecentLogFiles(int numberOfLogs) {
        // numberOfLogs must be at least 1, or result[0] throws. Slot 0 is today and slot i is i
        // days back. A slot stays null if that day's file does not exist.
        File[] result = new File[numberOfLogs];
        result[0] = getTodayLogFile();
        int youngerFiles = numberOfLogs - 1;
        Calendar current = Calendar.getInstance();
        for (int i = 1; i <= youngerFiles; i++) {
            // Calendar.add rolls over month and year boundaries.
            current.add(Calendar.DATE, -1);
            File file = getLogFile(current);
            if (file.exists())
                result[i] = file;
        }
        return result;
    }

    /**
     * Starts writing to this instance's log file.
     */
    public static final void startWriting() {
        // Already running: keep the current thread and buffer.
        if (buffer != null && thread != null && thread.isAlive())
            return;

        // Writes out anything left from a previous run before the buffer is replaced.
        if (buffer != null)
            flush();

        // Must be reset before the new thread starts, or its loop would exit at once.
        running = true;
        buffer = new StringBuilder();
        thread = new Thread(logcatReader);
        thread.start();
    }

    protected LogWriter() {
        super(null);
    }

}
