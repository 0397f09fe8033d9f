/*
 * Static helpers for java.io files and '/'-separated path strings: copying, recursive copy and
 * delete, reading and writing text, splitting paths into name parts, making file names unique or
 * legal, and reading content Uris through a ContentResolver. Most methods report failure as false
 * or null instead of throwing, and log or print the error. The only shared state is the logger and
 * the table of characters that are illegal in file names.
 */
package com.elvobex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.elvobex.log.TaggedLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

public class FileUtil {
    private final static TaggedLogger LOG = TaggedLogger.forTag("FileUtil");

    /**
     * Characters that sanitizeFileName turns into spaces: both path separators, control
     * characters, and shell and wildcard symbols.
     */
    private final static char[] INVALID_CHARS = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };

    /**
     * Opens the file in append mode and writes the text plus a line separator. Any Throwable,
     * including one from createNewFile, makes the result false.
     */
    public static boolean appendText(String text, File file) {
        boolean result = true;
        try  {
            if (!file.exists()) file.createNewFile();

            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
            out.println(text);
            out.close();
        } catch (Throwable e) {
            result = false;

            LOG.exception("appendTextToFile", e);
        }

        return result;
    }

    /**
     * Overwrites dst. The result is true only if no exception occurred and, after the streams are
     * closed, dst exists with the same length as src.
     */
    public static boolean copyFile(File src, File dst) {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("copy: " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());

        boolean result = true;
        InputStream in = null;
        OutputStream out = null;

        final int COPY_BUFFER_SIZE = 4096;

        try {
            in = new BufferedInputStream(new FileInputStream(src), COPY_BUFFER_SIZE * 2);
            out = new BufferedOutputStream(new FileOutputStream(dst), COPY_BUFFER_SIZE * 2);

            byte[] data = new byte[COPY_BUFFER_SIZE];
            int read = 0;
            // read returns -1 at end of stream. It never returns 0 here because the buffer is not
            // empty, so "> 0" ends the loop only at the end of the stream.
            while ((read = in.read(data)) > 0) {
                out.write(data, 0, read);
            }
        } catch (Throwable e) {
            result = false;

            e.printStackTrace();
        } finally {
            // Closing out flushes the buffered output. This runs before the length check below, so
            // that check sees the full file.
            if (in != null) try { in.close(); } catch (Throwable e) {}
            if (out != null) try { out.close(); } catch (Throwable e) {}
        }

        // Example: a 10,000-byte src copied fully gives true, but a dst that ends up at 8,192
        // bytes gives false even though no exception was thrown.
        return result ? (!dst.exists() || dst.length() != src.length() ? false : true) : result;
    }

    /**
     * A plain file goes straight to copyFile. A directory is created at dst and each child is
     * copied under the same name. With "&=", one failed child makes the result false, but the
     * remaining children are still copied. listFiles returning null is treated as an empty
     * directory.
     */
    public static boolean copyRecursively(File srcFile, File dstFile) {
        boolean result = true;
        if (!srcFile.isDirectory()) return copyFile(srcFile, dstFile);
        if (!dstFile.exists()) dstFile.mkdirs();
        File[] data = srcFile.listFiles();
        if (data != null) {
            for (File file : data) {
                result &= copyRecursively(file, new File(dstFile, file.getName()));
            }
        }
        return result;
    }

    /**
     * Only Uris with an authority, such as content Uris, are copied; anything else, or a null
     * argument, gives false. outFile is truncated and filled in 1 KB chunks. An IOException while
     * copying gives false, but errors while closing are only printed and the result stays true.
     */
    static boolean copyUriToFile(Context context, Uri uri, File outFile) {
        if (context == null || uri == null || outFile == null) {
            return false;
        }

        if (uri.getAuthority() != null) {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                if (!outFile.exists()) {
                    outFile.createNewFile();
                }

                inputStream = context.getContentResolver().openInputStream(uri);
                fileOutputStream = new FileOutputStream(outFile);
                byte[] buffer = new byte[1024];
                int n = inputStream.read(buffer);
                while (n != -1) {
                    fileOutputStream.write(buffer, 0, n);
                    n = inputStream.read(buffer);
                }

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * A missing path counts as deleted (true). Children are deleted depth first and their results
     * are ignored, so the overall result is that of deleting dir itself, which fails while any
     * child remains. For a plain file listFiles gives null, so only the file is deleted.
     */
    public static boolean deleteRecursively(File dir) {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("deleteDirectory: " + dir);

        if (!dir.exists()) return true;

        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteRecursively(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }

        return dir.delete();
    }

    public static boolean deletePath(String fullPath) {
        return deleteRecursively(new File(fullPath));
    }

    public static boolean exists(String fullPath) {
        return new File(fullPath).exists();
    }

    /**
     * Uses decimal units. Examples: 999 gives "999 Bytes", 1,500 gives "2 kB" after rounding,
     * 249,600 gives "250 kB" because it is still under 250.0 before rounding, and 1,500,000 gives
     * "1.5 MB" with the locale's decimal mark.
     */
    public static String formatSize(long bytes) {
        float fbytes = (float) bytes;
        float kbytes = fbytes / 1000.0f;

        return kbytes < 1.0f
                ? String.format(Locale.getDefault(), "%1$d Bytes", bytes)
                : kbytes < 250.0f
                ? String.format(Locale.getDefault(), "%1$d kB", Math.round(kbytes))
                : String.format(Locale.getDefault(), "%1$.1f MB", (fbytes / 1000000.0f));
    }

    /**
     * A dot counts only if it comes after the last '/'. "a/b.txt" gives "txt", "a.d/file" gives
     * "", a name with no dot gives "", and ".bashrc" gives "bashrc".
     */
    public static String getExtension(String fullPath) {
        if (fullPath == null) return null;

        int idx = fullPath.lastIndexOf(".");
        return idx > fullPath.lastIndexOf("/") ? fullPath.substring(idx + 1) : "";
    }

    /**
     * Uses the same dot-after-last-slash rule as getExtension: "a.d/file" is returned unchanged
     * and "dir/x.tar.gz" becomes "dir/x.tar".
     */
    public static String removeExtension(String fullPath) {
        if (fullPath == null) return null;

        int idx = fullPath.lastIndexOf(".");
        if (idx > fullPath.lastIndexOf("/")) fullPath = fullPath.substring(0, idx);

        return fullPath;
    }

    /**
     * Returns the text after the last '/', or the whole string if there is none. A trailing slash
     * gives "".
     */
    public static String getLastSegment(String fullPath) {
        if (fullPath == null) return null;

        return fullPath.substring(fullPath.lastIndexOf("/") + 1);
    }

    /**
     * Strips the extension first, then the directories: "dir/photo.jpg" gives "photo".
     */
    public static String getBaseName(String fullPath) {
        if (fullPath == null) return null;

        fullPath = removeExtension(fullPath);
        return fullPath.substring(fullPath.lastIndexOf("/") + 1);
    }

    public static String getFileName(String fullPath) {
        return getFileNameWithSeparator(fullPath, false);
    }

    /**
     * Splits on only one separator. In windows mode a path that uses forward slashes is returned
     * whole.
     */
    public static String getFileNameWithSeparator(String fullPath, boolean windows) {
        if (fullPath == null) return null;

            final String separator = windows ? "\\" : "/";

            int lastIdx = fullPath.lastIndexOf(separator);

            if(lastIdx == -1)
                return fullPath;

            return fullPath.substring(lastIdx + 1);
        }

    /**
     * Returns null when there is no '/'. "/file" gives "" and "a/b/" gives "a/b".
     */
    public static String getParentPath(String fullPath) {
        if (fullPath == null) return null;

        String result = null;
        int idx = fullPath.lastIndexOf("/");

        if (idx != -1) {
            result = fullPath.substring(0, idx);
        }

        return result;
    }

    /**
     * Reads the MediaStore DATA column of the first result row. Returns null when context is null,
     * the query returns no cursor, there are no rows, or the column is absent. Once a cursor
     * exists it is always closed.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (context == null) return null;

        String result = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, projection, null, null, null);
        if (cursor == null) return null;

        if (cursor.moveToFirst()) {
            try {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                result = cursor.getString(columnIndex);
            } catch (Throwable e) {
                if (LOG.isLoggable(Log.DEBUG))
                    LOG.debugFormat("getRealPathFromURI", e);
            }
        }

        cursor.close();

        return result;
    }

    /**
     * Every line gets a '\n', so "\r\n" endings become "\n" and a final newline is added even if
     * the file had none; an empty file gives "". Returns null if the file is null, missing or
     * fails to read. Uses FileReader's default charset.
     */
    public static String readTextFile(File file) {
        String result = null;

        if (file!=null && file.exists()) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append('\n');
                }
                result = sb.toString();
            } catch (FileNotFoundException e ) {
                LOG.error("readTextFile: FileNotFoundException: " + "message=" + e.getMessage());
            } catch (IOException e) {
                LOG.error("readTextFile: IOException: " + "message=" + e.getMessage());
            } finally {
                try {
                    // br stays null if opening the file throws. The NullPointerException catch
                    // covers that case.
                    br.close();
                } catch (IOException e) {
                    LOG.error("readTextFile (finally): IOException: " + "message=" + e.getMessage());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * replace swaps every occurrence at once, so each loop runs at most once per character.
     * "a/b:c" becomes "a b c". A null fileName throws.
     */
    public static String sanitizeFileName(String fileName) {
        for (char c : INVALID_CHARS) {
            while (fileName.indexOf(c) > -1) {
                fileName = fileName.replace(c, ' ');
            }
        }
        return fileName;
    }

    /**
     * Reports failure only through renameTo's false result; nothing is thrown for a failed rename.
     */
    public static boolean renameFile(String path, String newPath) {
        return new File(path).renameTo(new File(newPath));
    }

    /**
     * Appends or increments a "-N" suffix until the name does not exist: /d/report.pdf tries
     * report-1.pdf first, /d/report-3.pdf starts at report-4.pdf, and my-file.txt keeps "my-file"
     * because "file" is not a number and tries my-file-1.txt. The file is not created, only named.
     */
    public static File nextAvailableFile(File file) {
        String extension = getExtension(file.getAbsolutePath());
        String baseName = removeExtension(file.getAbsolutePath());

        int nextNumber = 1;

        int idx = baseName.lastIndexOf('-');
        if (idx != -1) {
            try {
                String numberStr = baseName.substring(idx + 1);
                nextNumber = Integer.parseInt(numberStr) + 1;
                baseName = baseName.substring(0, idx);
            } catch (NumberFormatException e) {
                // Not a number.
            }
        }

        while (true) {
            file = new File(baseName + "-" + nextNumber + (extension.isEmpty() ? "" : "." + extension));
            if (!file.exists()) {
                return file;
            }
            ++nextNumber;
        }
    }

    /**
     * Creates or truncates the file and writes with the default charset. true is returned from the
     * try, but the finally block still flushes and closes first; an IOException there is only
     * printed and does not change the result. A missing parent directory causes an IOException and
     * false.
     */
    public static boolean writeTextFile(String text, File file) {
        FileWriter writer = null;

        try {
            writer = new FileWriter(file);
            writer.write(text);

            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    public static boolean writeTextFileByPath(String text, String fullPath) {
        return writeTextFile(text, new File(fullPath));
    }
}
