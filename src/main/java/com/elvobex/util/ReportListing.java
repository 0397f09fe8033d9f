package com.elvobex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Returns a list of report directories
 */
public class ReportListing {

    /**
     * Generates a list of report directories in the Documents directory, sorted alphabetically
     *
     * @param ignoreCase - set to true for case-insensitive sort
     * @return List<String>
     */
    public static List<String> listReports(boolean ignoreCase) {
        List<String> dirList = new ArrayList<String>();
        File dir = new File(FilePaths.getDirectory(PathType.DocumentsDirectory));
        File[] list = dir.listFiles();

        // listFiles() returns null if the directory is missing or unreadable; the result is then
        // an empty list.
        if ((list != null) && (list.length != 0)) {
            // Construct a list of subdirectories
            for (File entry: list) {
                // Ignore files that start with a period
                if (entry.getName().startsWith(".")) {
                    continue;
                }

                // An entry is a report if it is a directory holding report.xml, or a file ending
                // in .xap in any case.
                boolean foundReport = false;

                if (entry.isDirectory()) {
                    // Look for a report.xml file inside this subdirectory
                    File f = new File(entry.getAbsolutePath() + File.separator + "report.xml");

                    if (f.exists()) {
                        foundReport = true;
                    }
                } else {
                    if (entry.getAbsolutePath().toUpperCase().endsWith(".XAP"))
                        foundReport = true;
                }

                if (foundReport) {
                    // Add the directory (or .xap file) name to the list
                    String entryName = entry.getName();

                    // If a XAP, remove the extension
                    if (entryName.toUpperCase().endsWith(".XAP")) {
                        // For example, "Smith.xap" becomes "Smith". A directory "Smith" alongside
                        // it would add a duplicate name.
                        entryName = FileUtil.removeExtension(FileUtil.getFileName(entryName));
                    }

                    dirList.add(entryName);
                }
            }

            // Alphabetical, ignore case sort if requested
            if (ignoreCase) {
                Collections.sort(dirList, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        // toLowerCase uses the default locale.
                        return lhs.toLowerCase().compareTo(rhs.toLowerCase());
                    }
                });
            } else {
                // Natural order puts uppercase first, so "Zeta" sorts before "alpha".
                Collections.sort(dirList);
            }
        }

        return dirList;
    }
}
