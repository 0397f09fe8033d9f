/*
 * Sorts FileItems newest first by lastModified and breaks ties by description, compared
 * case-insensitively in the default locale, with null descriptions first.
 */
package com.elvobex.totalmobile.landing;

import com.elvobex.totalmobile.sync.FileItem;

import java.util.Comparator;
import java.util.Locale;

public class FileItemComparator implements Comparator<FileItem> {
    @Override
    public int compare(FileItem lhs, FileItem rhs) {
        // First, compare by last modified
        if (lhs.lastModified()==rhs.lastModified()) {
            // Last modified is the same, so sort by description next
            if (lhs.getDescription()==null) {
                // Two null descriptions are equal; a null on the left only puts that item first.
                return (rhs.getDescription()==null)?0:-1;
            } else if (rhs.getDescription()==null) {
                return 1;
            } else {
                return lhs.getDescription().toLowerCase(Locale.getDefault()).compareTo(rhs.getDescription().toLowerCase(Locale.getDefault()));
            }
        }
        else {
            // For times 2000 and 1000 this returns -1, so the 2000 item comes first; equal times
            // never reach this line.
            return (lhs.lastModified()>=rhs.lastModified())?-1:1;
        }
    }
}
