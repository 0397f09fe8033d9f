/*
 * Holds the combined list of local and remote report items and persists it as a serialized cache
 * file named flist.cache in the library directory. The public constructor loads that cache.
 * refreshLocal rescans the XAP files on the device and refreshRemote merges a server listing; each
 * first detaches its own side from every item and drops items left with neither side. Changed-item
 * counts and lists are read from each item's own state, and flush writes the list back. Recovery
 * lists skip the cache and are built from paired recovery files.
 */
package com.elvobex.totalmobile.sync;

import android.util.Log;

import com.elvobex.model.ReportSyncInfo;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.sync.drive.DriveFileItem;
import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.util.RecoveryFiles;
import com.elvobex.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class FileItemList extends ArrayList<FileItem> {

    private static final long serialVersionUID = 1L;

    public FileItemList() {
        load();
    }


    public static FileItemList getLocalFileList(boolean excludeExpanded) {

        FileItemList list = new FileItemList();
        // Removals are collected and applied after the loop, because removing from an ArrayList
        // inside a for-each loop throws ConcurrentModificationException.
        List<FileItem> removeList = new ArrayList<FileItem>();

        list.refreshLocal();

        for (FileItem item : list) {

            if (!item.isLocal()) {
                // We're only interested in local file items
                removeList.add(item);
            } else if (excludeExpanded && item.isExpanded()) {
                removeList.add(item);
            } else if (item.isInError()) {
                removeList.add(item);
            }
        }

        list.removeAll(removeList);
        return list;
    }


    public static FileItemList getRecoveryFileList() {
        // Passing true skips the cache load, so the list holds only recovery items.
        FileItemList list = new FileItemList(true);
        list.loadRecovery();
        return list;
    }


    private boolean isItemChangedLocal(FileItem item) {
        return item.isLocal() && item.hasChangedLocally();
    }


    private boolean isItemChangedRemote(FileItem item) {

        // Remote-only items always count as remote changes, as do items whose server date differs
        // from the stored one.
        if ((item.isRemote() && item.hasChangedRemotely()) || !item.isLocal()) {
            return true;
        }

        return false;
    }

    private void loadRecovery() {

        File[] xaps = RecoveryFiles.listRecoveryFiles("XAP");
        File[] infs = RecoveryFiles.listRecoveryFiles("INF");

        for (File xap : xaps) {

            if (xap == null) {
                continue;
            }

            File inf = null;

            // The INF partner's name is rebuilt from the XAP's split name parts and its timestamp
            // read in GMT. If no INF matches, inf stays null; with several matches, the last one
            // wins.
            String[] parts = RecoveryFiles.splitRecoveryName(xap);
            Date recoveryDate = RecoveryFiles.parseTimestamp(parts[1]);
            Calendar savedCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            savedCalendar.setTime(recoveryDate);

            String infName = RecoveryFiles.buildRecoveryFileName(
                    parts[0],
                    FileUtil.removeExtension(RecoveryFiles.getRecoveryNameFromPath(xap.getName())),
                    "INF", savedCalendar);

            for (File f : infs) {
                if (LangUtils.stringsEqual(FileUtil.removeExtension(f.getName()), infName)) {
                    inf = f;
                }
            }

            add(SyncServiceRegistry.createFileItemFor(xap, new ReportSyncInfo(xap, inf)));
        }
    }

    public void clearRemote(FileItem item) {

        if (!item.isRemote()) {
            return;
        }

        item.clearRemote();

        // An item with neither side left has nothing to show, so it leaves the list.
        if (!item.isLocal()) {
            remove(item);
        }
    }

    public FileItem find(FileItem otherItem) {

        for (FileItem item : this) {

            if (item != null && item.equals(otherItem)) {
                return item;
            }
        }

        return null;
    }


    public FileItem findForName(String name) {

        for (FileItem item : this) {

            // Drive items match ignoring extension and case; other items need the whole name to be
            // equal ignoring case.
            if (item instanceof DriveFileItem && item != null && LangUtils.stringsEqualIgnoreCase(FileUtil.removeExtension(name), FileUtil.removeExtension(item.getName()))) {
                return item;
            } else if (item != null && item.getName() != null && item.getName().equalsIgnoreCase(name)) {
                return item;
            }
        }

        return null;
    }

    public void flush() {

        File cache = new File(FilePaths.getDirectory(PathType.LibraryDirectory), "flist.cache");
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(cache));
            // Writes the whole list, including each item's non-transient fields, with Java
            // serialization; any failure is only logged.
            out.writeObject(this);
        } catch (Throwable t) {
            Log.w("TOTAL", "FileItemList.load", t);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Throwable t) {
            }
        }
    }

    public void load() {

        ObjectInputStream in = null;
        try {

            // Clearing first means that a missing cache or a failed read leaves the list empty
            // rather than holding earlier items.
            clear();
            File cache = new File(FilePaths.getDirectory(PathType.LibraryDirectory), "flist.cache");

            if (!cache.exists()) {
                return;
            }

            in = new ObjectInputStream(new FileInputStream(cache));

            try {
                // InvalidClassException is thrown when a cached class no longer matches, for
                // example after a serialVersionUID change, and the cache contents are then
                // dropped.
                addAll((FileItemList) in.readObject());
            } catch (InvalidClassException ex) {

                // Old format.  Clear
                clear();
            }

        } catch (Throwable t) {
            Log.w("TOTAL", "FileItemList.load", t);
        } finally {

            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable t) {
            }
        }
    }

    public int localChangedCount() {

        int ret = 0;

        for (int i = 0; i < size(); i++) {
            if (isItemChangedLocal(get(i))) {
                ret++;
            }
        }

        return ret;
    }

    public List<FileItem> localChangedItems() {

        List<FileItem> ret = new ArrayList<FileItem>();

        for (int i = 0; i < size(); i++) {

            FileItem item = get(i);

            if (isItemChangedLocal(item)) {
                ret.add(item);
            }
        }

        return ret;
    }


    public void refreshLocal() {

        Iterator<FileItem> it = iterator();

        while (it.hasNext()) {

            FileItem item = it.next();

            if (!item.isLocal()) {
                continue;
            }

            // First pass: every item's local side is detached, and items with no remote side are
            // removed through the iterator so the loop stays valid.
            item.clearLocal();

            if (!item.isRemote()) {
                it.remove();
            }
        }

        // Second pass: each XAP found is re-attached by name to an existing item, so a file
        // deleted from the device leaves only its remote side, or no item at all.
        File[] xaps = TotalXML.listXapFiles();

        for (File xap : xaps) {

            FileItem item = findForName(xap.getName());

            if (item != null) {
                item.setLocalInfo(xap);
            } else {

                item = SyncServiceRegistry.createFileItem(xap);

                // createFileItem may return null, and that file is then left out.
                if (item != null) {
                    add(item);
                }
            }
        }
    }


    public void refreshRemote(List<FileItem> updates) {

        Iterator<FileItem> it = iterator();

        while (it.hasNext()) {

            FileItem item = it.next();

            if (!item.isRemote()) {
                continue;
            }

            // Same two-pass scheme as refreshLocal: remote sides are cleared and items with no
            // local side are removed before the listing is merged.
            item.clearRemote();

            if (!item.isLocal()) {
                it.remove();
            }
        }

        // A null listing only clears, and clearRemote() relies on this.
        if (updates != null) {
            for (int i = 0; i < updates.size(); i++) {
                // Each entry is handled in its own try, so a failure on one is swallowed and the
                // rest are still merged.
                try {
                    FileItem remoteItem = updates.get(i);
                    FileItem localItem = find(remoteItem);

                    // A match by equals keeps the local side and takes the listed remote fields;
                    // an unmatched entry is added as a remote-only item.
                    if (localItem != null) {
                        localItem.updateRemoteInfo(remoteItem);
                    } else {
                        add(remoteItem);
                    }
                } catch (Throwable t) {
                }
            }
        }
    }

    public int remoteChangedCount() {

        int ret = 0;

        for (int i = 0; i < size(); i++) {
            if (isItemChangedRemote(get(i))) {
                ret++;
            }
        }

        return ret;
    }

    public List<FileItem> remoteChangedItems() {

        List<FileItem> ret = new ArrayList<FileItem>();

        for (int i = 0; i < size(); i++) {

            FileItem item = get(i);

            if (isItemChangedRemote(item)) {
                ret.add(item);
            }
        }

        return ret;
    }

    private FileItemList(boolean forRecovery) {
        if (!forRecovery) {
            load();
        }
    }

    public void clearRemote() {
        refreshRemote(null);
    }
}
