package com.elvobex.totalmobile.landing;

import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.util.LangUtils;

import java.util.Comparator;

/**
 *  Compares two file items based on their description.
 *
 */
public class FileItemDescriptionComparator
    implements Comparator<FileItem> {
    /**
     * Null items and empty descriptions sort first. When both sides are such, the result is 0.
     */
    @Override
    public int compare(FileItem lhs, FileItem rhs) {
        //  Null objects and empty descriptions to the start of list
        if(lhs == null || (LangUtils.isEmpty(lhs.getDescription()))) return (rhs == null || LangUtils.isEmpty(rhs.getDescription())) ? 0 : (-1);
        if(rhs == null || (LangUtils.isEmpty(rhs.getDescription()))) return 1;

        //  Take into account descriptions with different cases
        return lhs.getDescription().toLowerCase().compareTo(rhs.getDescription().toLowerCase());
    }
}
