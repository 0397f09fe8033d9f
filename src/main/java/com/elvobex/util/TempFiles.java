package com.elvobex.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.elvobex.log.TaggedLogger;

import java.io.File;

/**
 * Files selected by the user are copied to our temp directory so that we can work with them.
 *
 * This class contains utilities to help cleanup and work with this temporary file system.
 */
public class TempFiles {
    private static final TaggedLogger log = TaggedLogger.forTag("TempFiles");

    /**
     * Cleans the temp directory.  This is done by deleting any files in the directory
     */
    public static void clearTempDirectory() {
        // Subfolders are removed recursively and files deleted singly; failures are ignored, and a
        // missing folder lists as null and does nothing.
        String tempDirPath = FilePaths.getDirectory(PathType.TempDirectory);
        File tempDir = new File(tempDirPath);
        File[] fileList = tempDir.listFiles();
        if (fileList != null
                && fileList.length != 0) {
            for (int i = 0; i < fileList.length; i++) {
                File f = fileList[i];
                if (f.isDirectory()) {
                    FileUtil.deleteRecursively(f);
                } else {
                    // Just delete files at this level.
                    f.delete();
                }
            }
        }
    }

    /**
     * This is a utility for copying a file to the temp directory.  Because users can
     * select various files, this method lets us know exactly what the file will be called.
     *
     * The temp directory path and the suffix are added to the file name.
     *
     * If we pass a Uri to this method referencing a file and it cannot be copied, a null value
     * will be returned.
     * @param context Application context
     * @param uri Uri referencing a file the user has selected
     * @param suffixToAdd Any suffix we want to be added to the filename
     * @return File object for the file after it has been copied
     */
    public static File createTempFileFromUri(Context context, Uri uri, String suffixToAdd) {
        // Stays null if context or uri is null, the cursor has no row, the name is rejected or the
        // copy fails.
        File newFile = null;
        if (context != null
                && uri != null) {

            String tempDirPath = FilePaths.getDirectory(PathType.TempDirectory);

            // Look up filename for copying and then copy out of the user space and into the
            // temporary directory
            Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);
            if (returnCursor == null) {
                return null;
            }

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (returnCursor.moveToFirst()) {
                // Exceptions thrown here are logged only at debug level.
                try {
                    String displayName = returnCursor.getString(nameIndex);
                    if (displayName != null) {
                        // Keeps only the last path segment of the provider's display name, so
                        // "../x.pdf" becomes "x.pdf".
                        displayName = new File(displayName).getName();
                    }
                    String extension = FileUtil.getExtension(displayName);
                    String nameWithoutExtension = FileUtil.removeExtension(displayName);
                    boolean success;

                    // The suffix goes between the name and the extension.
                    nameWithoutExtension += suffixToAdd;

                    String fileName = nameWithoutExtension + "." + extension;
                    // Rejects names that would point at the folder itself, at its parent or into a
                    // subfolder.
                    if (".".equals(fileName) || "..".equals(fileName)
                            || fileName.indexOf('/') >= 0 || fileName.indexOf(File.separatorChar) >= 0) {
                        newFile = null;
                    } else {
                        // Plain concatenation, so tempDirPath must end with a separator.
                        newFile = new File(tempDirPath + fileName);
                        success = FileUtil.copyUriToFile(context, uri, newFile);
                        if (!success) {
                            newFile = null;
                        }
                    }
                } catch (Throwable t) {
                    if (log.isLoggable(Log.DEBUG)) {
                        log.debugFormat("createTempFileFromUri", t);
                    }
                }
            }
            // Closed whether or not a row was found.
            returnCursor.close();
        }

        return newFile;
    }
}
