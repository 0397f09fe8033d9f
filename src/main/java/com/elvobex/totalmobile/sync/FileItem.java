/*
 * Represents one report file that may exist on the device, on a remote service, or both, and
 * derives its sync state from timestamps. The local side is the _xap file; the remote side is
 * _remotePath with its date and size. The name, description, length and date getters prefer the
 * local side. A local change means the file's modification time is later than the last sync date
 * in its ReportSyncInfo. A remote change means the stored server date differs from the listed
 * remote date. Subclasses supply the service-specific permissions, connections and identity.
 */
package com.elvobex.totalmobile.sync;

import android.content.Context;
import android.os.Bundle;

import com.elvobex.model.ReportSyncInfo;
import com.elvobex.model.TotalXML;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;
import com.elvobex.util.RecoveryFiles;

import java.io.File;
import java.io.Serializable;

public abstract class FileItem implements Serializable {

    public enum RemoteState {
        RemoteSynced,
        RemoteModified
    }

    public enum LocalState {
        LocalSynced,
        LocalModified,
        LocalUploaded,
    }

    private static final long serialVersionUID = 2L;
    /**
     * Loaded on the first getInfo call; because it is transient, it is null after deserialization
     * and is read again from the file.
     */
    protected transient ReportSyncInfo _info;
    protected transient ProgressListener _progressListener;
    /**
     * Non-zero means a transfer is in progress; transient fields come back as 0 after
     * deserialization.
     */
    protected transient float _progress = 0;
    private File _xap;
    protected String _remotePath;
    protected long _remoteLastModified = 0;
    protected long _remoteSize = 0;

    protected FileItem() {
    }

    @Override
    public abstract FileItem clone();

    public void clearLastSync() {

        // Resetting to 0 makes hasChangedLocally true for any file with a positive modification
        // time, so the item shows as modified.
        if (isLocal() && getInfo().getLastSyncDate() != 0) {
            getInfo().setLastSyncDate(0L);
            getInfo().save();
        }
    }

    protected void clearLocal() {

        _xap = null;
        // Dropping the info too forces getInfo to read it again for whatever file is set next.
        _info = null;
    }

    protected void clearRemote() {
        _remotePath = null;
    }

    public abstract boolean canDeleteRemote();

    public abstract boolean canDownload();

    public abstract boolean canShare();

    public abstract boolean canUpload();

    public abstract boolean equals(FileItem o);

    public abstract SyncConnection getDownloader(Context context, Bundle extras, DownloadListener callback);

    public abstract SyncConnection getUploader(Context context, Bundle extras, UploadListener callback);

    public abstract SyncConnection getDeleter(Context context, Bundle extras, DeleteListener callback);

    public String getDescription() {

        if (isLocal()) {
            return FileUtil.removeExtension(_xap.getName());
        } else {
            return FileUtil.removeExtension(_remotePath);
        }
    }

    public abstract int downloadTitleResource();

    public ReportSyncInfo getInfo() {

        // Remote-only items have no sync info, so callers check isLocal before dereferencing the
        // result.
        if (!isLocal()) {
            return null;
        }

        if (_info == null) {
            _info = ReportSyncInfo.fromFile(_xap);
        }

        return _info;
    }

    public LocalState getLocalState() {

        if (hasChangedLocally()) {
            return LocalState.LocalModified;
        } else {
            return LocalState.LocalSynced;
        }
    }

    public String getName() {

        if (isLocal()) {
            return _xap.getName();
        } else {
            return _remotePath;
        }
    }

    public float getProgress() {
        return _progress;
    }

    public String getRemotePath() {
        return _remotePath;
    }

    public RemoteState getRemoteState() {

        if (hasChangedRemotely()) {
            return RemoteState.RemoteModified;
        } else {
            return RemoteState.RemoteSynced;
        }
    }

    public File getXAP() {
        return _xap;
    }

    public boolean hasChangedLocally() {

        if (!isLocal()) {
            return false;
        }

        File xap = _xap;
        long lastMod = xap.lastModified();

        // For example, a file modified at 2000 with a last sync of 1500 counts as changed; at 1500
        // it does not.
        return lastMod > getInfo().getLastSyncDate();
    }

    public boolean hasChangedRemotely() {

        if (!isRemote()) {
            return false;
        }

        // A remote-only item has no stored server date to compare, so it reports no change here.
        if (!isLocal()) {
            return false;
        }

        long serverLastMod = lastModifiedRemote();
        long lastSynced = getInfo().getServerModDate();

        // Any difference counts, not only a newer server date: stored 3000 against a listed 2500
        // is still modified.
        return lastSynced != serverLastMod;
    }

    public abstract int uploadTitleResource();

    public boolean isExpanded() {
        return TotalXML.documentExists(getDescription());
    }

    public boolean isInError() {
        return RecoveryFiles.readLoadSaveError(getDescription()) != 0;
    }

    public boolean isLocal() {
        return _xap != null;
    }

    public boolean isRemote() {
        return !LangUtils.isEmpty(_remotePath);
    }

    public boolean isTransferring() {
        return _progress != 0;
    }

    public long lastModified() {

        if (isLocal()) {
            // An unchanged local file reports the server date saved at its last sync, not the
            // file's own time.
            if (hasChangedLocally()) {
                return lastModifiedLocal();
            } else {
                return getInfo().getServerModDate();
            }
        } else {
            return lastModifiedRemote();
        }
    }

    public long lastModifiedLocal() {
        return _xap.lastModified();
    }

    public long lastModifiedRemote() {
        return _remoteLastModified;
    }

    public long length() {

        if (isLocal()) {
            return lengthLocal();
        } else {
            return lengthRemote();
        }
    }

    public long lengthLocal() {

        if (isLocal()) {
            return _xap.length();
        }

        return 0;
    }

    public long lengthRemote() {
        return _remoteSize;
    }

    public void setLocalInfo(File file) {
        _xap = file;
    }

    public void setProgress(float value) {

        // The listener fires only when the value changes, so repeated equal updates notify once.
        boolean changed = value != _progress;
        _progress = value;

        if (changed && _progressListener != null) {
            _progressListener.onProgress(value);
        }
    }

    public abstract void setRemoteInfo(String uri);

    public void setProgressListener(ProgressListener listener) {
        _progressListener = listener;
    }

    public abstract String serviceId();

    public void setXAP(File file) {
        _xap = file;
    }

    @Override
    public String toString() {
        return FileUtil.removeExtension(getName());
    }

    public void updateLastModifiedRemote(long value) {
        _remoteLastModified = value;
    }

    /**
     * Only the remote fields are copied; the local file and its cached info stay as they are.
     */
    public void updateRemoteInfo(FileItem otherItem) {

        _remotePath = otherItem._remotePath;
        _remoteLastModified = otherItem._remoteLastModified;
        _remoteSize = otherItem._remoteSize;
    }


    public FileItem(File xap) {
        _xap = xap;
    }

    public FileItem(File xap, File cachedInfo) {

        _xap = xap;

        // With a cached info file the sync info is built now; otherwise getInfo loads it later
        // from the XAP.
        if (cachedInfo != null) {
            _info = new ReportSyncInfo(xap, cachedInfo);
        }
    }

    public FileItem(FileItem subject) {

        _xap = subject._xap;
        _remotePath = subject._remotePath;
        _remoteLastModified = subject._remoteLastModified;
        _remoteSize = subject._remoteSize;
        // The copy shares the same ReportSyncInfo object as the source, so state set through one
        // is seen by the other.
        _info = subject._info;
    }

    public interface ProgressListener {

        void onProgress(float progress);
    }
}
