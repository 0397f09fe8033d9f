package com.elvobex.util;

import android.util.Log;

import com.elvobex.log.TaggedLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Handles ZIP operations
 */
public class ZipArchiver {
    private static final TaggedLogger LOG = TaggedLogger.forTag("Zip");
    /**
     * Names are matched against bare file or directory names at every depth, not against paths.
     */
    private List<String> excludedNames;
    private String archivePath;
    private String sourceDirectory;

    public ZipArchiver(String path, String dir) {
        this.archivePath = path;
        this.sourceDirectory = dir;
        excludedNames = new ArrayList<String>();

        // Some logging
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("File Name = " + this.archivePath);
            LOG.debug("Directory = " + this.sourceDirectory);
        }
    }

    /**
     * Get the file name from a full path
     */
    private String getFileName(String path) {
        // Splits on the platform separator, so "a/b/c.txt" gives "c.txt".
        int chsPos = path.lastIndexOf(File.separator);

        if (chsPos == -1) {
            return path;
        }

        return path.substring(chsPos + 1);
    }

    /**
     * Zip a directory
     */
    private void addDirectory(String dir2zip, String path, ZipOutputStream os) {
        // Create a file object for the current directory
        File f = new File(dir2zip);

        // Get a listing of the directory content
        String[] fileList = f.list();

        byte[] data = new byte[4096];

        BufferedInputStream bis = null;

        // Loop through dirList, and zip the files
        for (int i = 0; i < fileList.length; i++) {
            if (!excludedNames.contains(fileList[i])) {
                f = new File(dir2zip, fileList[i]);

                // If the File object is a directory, call this
                // function again to add its content recursively
                if (f.isDirectory()) {
                    String filePath = f.getPath();
                    String newPath = getFileName(f.getAbsolutePath());

                    // Entry names always use "/", whatever the platform separator is. For example,
                    // the root "" plus "photos" gives "photos", and its files become
                    // "photos/x.jpg". Directories get no entry of their own, so empty ones do not
                    // appear in the archive.
                    addDirectory(filePath, path + (path.length() > 0 ? "/" : "") + newPath, os);
                } else {
                    // If we reached here, the File object f was not
                    // a directory

                    // Create a FileInputStream on top of f
                    try {
                        bis = new BufferedInputStream(new FileInputStream(f), 8192);

                        // Create a new zip entry
                        if (LOG.isLoggable(Log.DEBUG)) {
                            LOG.debug("entry: " + path + (path.length() > 0 ? "/" : "") + getFileName(f.getPath()));
                        }

                        ZipEntry anEntry = new ZipEntry(path + (path.length() > 0 ? "/" : "") + getFileName(f.getPath()));
                        int bytesRead;

                        anEntry.setTime(f.lastModified()); // Get the file time

                        // The level set before putNextEntry applies to that entry.
                        os.setLevel(Deflater.BEST_COMPRESSION);
                        os.putNextEntry(anEntry);

                        // Read data and write using ZipOutputStream object
                        while ((bytesRead = bis.read(data)) != -1) {
                            os.write(data, 0, bytesRead);
                        }

                    } catch (Throwable ex) {
                        // A failing file is logged and skipped, and the loop goes on, so the
                        // archive can lack files without the caller knowing.
                        LOG.errorWithThrowable("zipDir", "dir2zip=" + dir2zip, ex);
                    } finally {
                        try {
                            if (bis != null) {
                                bis.close();
                            }

                            // Closing the entry even after a read error lets the next putNextEntry
                            // start cleanly.
                            os.closeEntry();

                        } catch (Exception e) {
                            LOG.errorWithThrowable("zipDir", "dir2zip=" + dir2zip, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Add an excluded name
     *
     * @param excluded - the filename to exclude
     */
    public void addExclusion(String excluded) {
        excludedNames.add(excluded);
    }

    /**
     * Removes the generated archive
     */
    public void deleteArchive() {
        if (archivePath != null) {
            if (LOG.isLoggable(Log.DEBUG)) {
                LOG.debug("delete: " + this.archivePath);
            }

            File f = new File(this.archivePath);

            if (f.exists()) {
                // The result of delete() is ignored.
                f.delete();
            }
        }
    }

    /**
     * Perform creation of ZIP archive
     */
    public void createArchive() throws FileNotFoundException {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("process: " + this.sourceDirectory);
        }

        ZipOutputStream os = null;

        try {
            // Only a failure to open the archive file reaches the caller; per-file errors are
            // logged inside addDirectory.
            os = new ZipOutputStream(new FileOutputStream(this.archivePath));

            // Begin archiving
            addDirectory(this.sourceDirectory, "", os);
        } finally {
            // Clean up the resources
            if (os != null) {
                try {
                    // close() writes the ZIP central directory. If it fails, this is only logged,
                    // and the file may not be readable as an archive.
                    os.close();
                } catch (Exception ex) {
                    LOG.warn("process: Unable to close outputstream for " + this.archivePath);
                }
            }
        }
    }
}
