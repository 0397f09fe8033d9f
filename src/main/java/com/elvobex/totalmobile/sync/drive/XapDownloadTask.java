/*
 * Downloads a XAP file into the temp directory under its base name with a .XAP extension, then
 * copies it into the documents directory once the transfer ends. The inherited resumable flag
 * doubles as the read-only switch: when set, an existing document of the same name is removed with
 * its report info and overwritten; when clear, the copy goes to the next free file name so the
 * existing document is kept. The temp file is deleted after copying, and the server modification
 * time is applied to the copy.
 */
package com.elvobex.totalmobile.sync.drive;

import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.sync.DownloadListener;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.util.FileUtil;
import com.elvobex.util.FilePaths;
import com.elvobex.util.PathType;

import java.io.File;

public class XapDownloadTask extends FileDownloadTask {

    public XapDownloadTask(FileItem metadata, boolean isReadOnly, DownloadListener listener) {
        super(
                metadata,
                // The resulting file object is not the ultimate target, but a temp file, since we will
                // need to copy the downloaded file and (maybe) rename it
                new File(
                        FilePaths.getDirectory(PathType.TempDirectory),
                        FileUtil.removeExtension(new File(metadata.getName()).getName()) + ".XAP"),
                listener);
        // setReadOnly writes the same flag, so changing it after construction alters both
        // isConnected and the overwrite choice.
        resumable = isReadOnly;
    }

    @Override
    public boolean isConnected() {
        return resumable;
    }

    @Override
    protected int finishDownload(File targetFile, long fileModTime) {
        File copy = new File(FilePaths.getDirectory(PathType.DocumentsDirectory), targetFile.getName());
        if (copy.exists()) {
            if (resumable) {
                TotalXML.deleteReportAndInfo(FileUtil.getBaseName(copy.getAbsolutePath()), true);
            } else {
                copy = FileUtil.nextAvailableFile(copy);
            }
        }
        FileUtil.copyFile(targetFile, copy);
        copy.setLastModified(fileModTime);
        targetFile.delete();
        // Always reports success, even if the copy or timestamp update fails.
        return 0;
    }

    public void setReadOnly(boolean isReadOnly) {
        resumable = isReadOnly;
    }
}
