/*
 * Manages a report's work-file attachments: each is a WORKFILE element under
 * /REPORT/ADDENDA/WORKFILES with a NUM attribute and child elements for vendor id, vendor
 * attachment id, comments, file name and file type, while the content sits in a Workfile folder
 * under the TotalXML working path. NUM is the key every lookup uses and is kept as 1..n, with
 * addWorkFile appending count + 1 and removeWorkFile shifting later entries down. WorkFile is a
 * detached copy built by toWorkFile; edits reach the XML only through updateWorkFile, and
 * copyWorkFile places file content separately from the XML entry.
 */
package com.elvobex.model;

import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;
import com.elvobex.xml.XMLNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WorkFiles {
    /**
     * Value holder for one WORKFILE entry; number mirrors the NUM attribute.
     */
    public static class WorkFile {
        private int number;
        private String vendorId;
        private String vendorAttachmentId;
        private String comments;
        private String fileName;
        private String fileType;

        public String getComments() {
            return comments;
        }
        public String getVendorAttachmentId() {
            return vendorAttachmentId;
        }
        public String getVendorId() {
            return vendorId;
        }
        public String getFileName() {
            return fileName;
        }
        public String getFileType() {
            return fileType;
        }
        public int getNum() {
            return number;
        }
        public void setComments(String comments) {
            this.comments = comments;
        }
        public void setVendorAttachmentId(String vendorAttachmentId) {
            this.vendorAttachmentId = vendorAttachmentId;
        }
        public void setVendorId(String vendorId) {
            this.vendorId = vendorId;
        }
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        public void setFileType(String fileType) {
            this.fileType = fileType;
        }
        public void setNum(int num) {
            this.number = num;
        }
    }

    private TotalXML xml;
    private XMLNode node;

    /**
     * The constructor runs loadWorkFiles, whose scan goes through getFile and so may create the
     * work file directory.
     */
    public WorkFiles(TotalXML xml, XMLNode totalNode) {
        this.xml = xml;
        this.node = totalNode;
        loadWorkFiles();
    }

    /**
     * Each field stays null when its child element is absent; any failure reading NUM is
     * swallowed, leaving number at 0.
     */
    private WorkFile toWorkFile(XMLNode workFileNode) {
        if (workFileNode == null) {
            return null;
        }
        WorkFile workFile = new WorkFile();
        try {
            workFile.setNum(Integer.parseInt(workFileNode.getAttribute("NUM")));
        } catch (Throwable e) {
        }
        XMLNode n = xml.findChild("EXTERNALVENDORID", workFileNode, false);
        if (n != null) {
            workFile.setVendorId(n.getValue());
        }
        n = xml.findChild("EXTERNALVENDORATTACHMENTID", workFileNode, false);
        if (n != null) {
            workFile.setVendorAttachmentId(n.getValue());
        }
        n = xml.findChild("COMMENTS", workFileNode, false);
        if (n != null) {
            workFile.setComments(n.getValue());
        }
        n = xml.findChild("FILENAME", workFileNode, false);
        if (n != null) {
            workFile.setFileName(n.getValue());
        }
        n = xml.findChild("FILETYPE", workFileNode, false);
        if (n != null) {
            workFile.setFileType(n.getValue());
        }
        return workFile;
    }

    /**
     * Walks the WORKFILE children and gathers the NUM of each one whose FILENAME child is absent
     * or whose file is not in the work file directory. A NUM that is missing or not an integer
     * falls back to the entry's 1-based position among WORKFILE children, e.g. the third WORKFILE
     * with NUM "x" counts as 3.
     */
    private void findMissingFiles() {
        List<Integer> toDelete = new ArrayList<Integer>();
        XMLNode wfFiles = node.findNode("/REPORT/ADDENDA/WORKFILES/", null, false);
        if (wfFiles != null) {
            if (wfFiles.getChildren() != null) {
                int count = 0;
                for (XMLNode child : wfFiles.getChildren()) {
                    if (child != null && LangUtils.stringsEqual(child.getName(), "WORKFILE")) {
                        int num;
                        try {
                            num = Integer.parseInt(child.getAttribute("NUM"));
                        } catch (NumberFormatException e) {
                            num = count + 1;
                        }
                        XMLNode fn = xml.findChild("FILENAME", child, false);
                        if (fn == null) {
                            toDelete.add(num);
                        } else {
                            // getFile creates the work file directory if needed before the
                            // existence check.
                            File file = getFile(fn.getValue());
                            if (!file.exists()) {
                                toDelete.add(num);
                            }
                        }
                        ++count;
                    }
                }
            }
        }
    }

    /**
     * Removes the file named by the entry's FILENAME from the Workfile folder; an entry without a
     * file name, or whose file is already gone, is left alone. It uses getWorkFilePath, so no
     * directory is created.
     */
    private void deleteWorkFileFile(XMLNode workFileNode) {
        if (workFileNode == null) {
            return;
        }
        XMLNode XnFileName = xml.findChild("FILENAME", workFileNode, false);
        if (XnFileName == null || LangUtils.isEmpty(XnFileName.getValue())) {
            return;
        }
        File file = new File(getWorkFilePath(), XnFileName.getValue());
        if (file.exists()) {
            file.delete();
        }
    }

    private void loadWorkFiles() {
        findMissingFiles();
    }

    /**
     * Returns the new entry's NUM, or -1 for a null work file or when the WORKFILES lookup yields
     * nothing. The number is the current WORKFILE count plus one, so with entries 1..3 the new one
     * is 4; this depends on NUM values staying contiguous, which removeWorkFile maintains.
     */
    public int addWorkFile(WorkFile workFile) {
        if (workFile == null) {
            return -1;
        }
        int num = -1;
        XMLNode workFilesNode = node.findNode("/REPORT/ADDENDA/WORKFILES/", null, true);
        if (workFilesNode != null) {
            num = getWorkFileCount() + 1;
            Map<String, String> attrs = new HashMap<String, String>();
            attrs.put("NUM", Integer.toString(num));
            // All five child elements are always created, null values included, and each is marked
            // dirty.
            XMLNode workFileNode = XMLNode.createChild("WORKFILE", null, attrs, workFilesNode);
            XMLNode.createChild("EXTERNALVENDORID", workFile.getVendorId(), null, workFileNode).setDirty(true);
            XMLNode.createChild("EXTERNALVENDORATTACHMENTID", workFile.getVendorAttachmentId(), null, workFileNode).setDirty(true);
            XMLNode.createChild("COMMENTS", workFile.getComments(), null, workFileNode).setDirty(true);
            XMLNode.createChild("FILENAME", workFile.getFileName(), null, workFileNode).setDirty(true);
            XMLNode.createChild("FILETYPE", workFile.getFileType(), null, workFileNode).setDirty(true);
        }
        return num;
    }

    /**
     * Builds an entry with a fixed vendor id, a fresh random UUID as attachment id and, when the
     * name has an extension, that extension in upper case as file type, then adds it through
     * addWorkFile. Only the XML entry is recorded; copyWorkFile is the separate call that places
     * the content. A null name returns -1.
     */
    public int addNewWorkFile(String comments, String fileName) {
        if (fileName == null) {
            return -1;
        }
        String ext = FileUtil.getExtension(fileName);
        WorkFile workFile = new WorkFile();
        // The vendor id is the same fixed string for every entry created here.
        workFile.setVendorId("bc2e628b-3905-41e8-8e86-d5ab46dcad10");
        workFile.setVendorAttachmentId(UUID.randomUUID().toString());
        workFile.setComments(comments);
        workFile.setFileName(fileName);
        if (!LangUtils.isEmpty(ext)) {
            workFile.setFileType(ext.toUpperCase());
        }
        return addWorkFile(workFile);
    }

    public boolean copyWorkFile(File sourceFile, String fileName) {
        if (sourceFile == null || LangUtils.isEmpty(fileName)) {
            return false;
        }
        File destinationFile = new File(getWorkFileDirectory(), fileName);
        // Never overwrites: an existing file of that name makes this return false without copying;
        // otherwise the result is whatever FileUtil.copyFile reports. getWorkFileDirectory has
        // already created the folder if needed.
        if (!destinationFile.exists()) {
            return FileUtil.copyFile(sourceFile, destinationFile);
        }
        return false;
    }

    /**
     * Deletes the entry with this NUM and its file, then shifts later entries down so numbering
     * stays contiguous; returns the number of entries left, or -1 when the WORKFILES node or the
     * entry is missing.
     */
    public int removeWorkFile(int num) {
        XMLNode workFilesNode = node.findNode("/REPORT/ADDENDA/WORKFILES/", null, false);
        if (workFilesNode == null) {
            return -1;
        }
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("NUM", Integer.toString(num));
        XMLNode workFileNode = node.findChildByAttributes("WORKFILE", workFilesNode, attrs, false);
        if (workFileNode == null) {
            return -1;
        }
        deleteWorkFileFile(workFileNode);
        workFilesNode.removeChild(workFileNode);
        workFilesNode.setDirty(true);
        int count = getWorkFileCount();
        int removedNum = num;
        // i runs up to count + 1, the highest NUM before the removal. Example: NUMs 1-4, remove 2:
        // count is 3, entry 3 becomes 2, entry 4 becomes 3, and 3 is returned. A NUM that is not
        // found is skipped without advancing removedNum, so later entries still close the gap.
        for (int i = removedNum + 1; i <= (count + 1); ++i) {
            attrs.clear();
            attrs.put("NUM", Integer.toString(i));
            workFileNode = node.findChildByAttributes("WORKFILE", workFilesNode, attrs, false);
            if (workFileNode != null) {
                workFileNode.setAttribute("NUM", Integer.toString(removedNum));
                workFileNode.setDirtyAll(true);
                ++removedNum;
            }
        }
        return count;
    }

    public WorkFile getWorkFile(int num) {
        XMLNode workFilesNode = node.findNode("/REPORT/ADDENDA/WORKFILES/", null, false);
        if (workFilesNode == null) {
            return null;
        }
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("NUM", Integer.toString(num));
        XMLNode workFileNode = node.findChildByAttributes("WORKFILE", workFilesNode, attrs, false);
        if (workFileNode == null) {
            return null;
        }
        return toWorkFile(workFileNode);
    }

    /**
     * Counts only children named WORKFILE; gives 0 when the WORKFILES node is missing.
     */
    public int getWorkFileCount() {
        int count = 0;
        XMLNode wfFiles = node.findNode("/REPORT/ADDENDA/WORKFILES/", null, false);
        if (wfFiles != null) {
            if (wfFiles.getChildren() != null) {
                for (XMLNode child : wfFiles.getChildren()) {
                    if (child != null) {
                        if (LangUtils.stringsEqual(child.getName(), "WORKFILE")) {
                            ++count;
                        }
                    }
                }
            }
        }
        return count;
    }

    public File getFile(String fileName) {
        return new File(getWorkFileDirectory(), fileName);
    }

    /**
     * mkdirs runs on every call, so even read paths such as getFile create the folder when it does
     * not exist yet.
     */
    public File getWorkFileDirectory() {
        File dir = new File(getWorkFilePath());
        dir.mkdirs();
        return dir;
    }

    public String getWorkFilePath() {
        // The folder is "Workfile" directly under the TotalXML working path.
        String workFolderPath = xml.getWorkingPath();
        workFolderPath = workFolderPath + "/Workfile";
        return workFolderPath;
    }

    /**
     * Entries come back in document order, one WorkFile per WORKFILE child; a missing WORKFILES
     * node gives an empty list.
     */
    public List<WorkFile> getWorkFiles() {
        List<WorkFile> result = new ArrayList<WorkFile>();
        XMLNode wfFiles = node.findNode("/REPORT/ADDENDA/WORKFILES/", null, false);
        if (wfFiles != null) {
            if (wfFiles.getChildren() != null) {
                for (XMLNode child : wfFiles.getChildren()) {
                    if (child != null && LangUtils.stringsEqual(child.getName(), "WORKFILE")) {
                        WorkFile wf = toWorkFile(child);
                        result.add(wf);
                    }
                }
            }
        }
        return result;
    }

    public boolean updateWorkFile(WorkFile workFile) {
        // A null entry or negative number is rejected; 0, which toWorkFile leaves for an
        // unreadable NUM, still passes and then matches only an entry whose NUM is 0.
        if ((workFile == null) || (workFile.getNum() < 0)) {
            return false;
        }
        XMLNode workFilesNode = node.findNode("/REPORT/ADDENDA/WORKFILES/", null, false);
        if (workFilesNode == null) {
            return false;
        }
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("NUM", Integer.toString(workFile.getNum()));
        XMLNode workFileNode = node.findChildByAttributes("WORKFILE", workFilesNode, attrs, false);
        if (workFileNode == null) {
            return false;
        }
        // Each field is written and marked dirty only when it differs from the stored value, so an
        // unchanged entry sets no dirty flags; returns true once the entry was found.
        XMLNode n = workFileNode.childNamed("EXTERNALVENDORID", true);
        if (n != null) {
            if (!LangUtils.stringsEqual(n.getValue(), workFile.getVendorId())) {
                n.setValue(workFile.getVendorId());
                n.setDirty(true);
            }
        }
        n = workFileNode.childNamed("EXTERNALVENDORATTACHMENTID", true);
        if (n != null) {
            if (!LangUtils.stringsEqual(n.getValue(), workFile.getVendorAttachmentId())) {
                n.setValue(workFile.getVendorAttachmentId());
                n.setDirty(true);
            }
        }
        n = workFileNode.childNamed("COMMENTS", true);
        if (n != null) {
            if (!LangUtils.stringsEqual(n.getValue(), workFile.getComments())) {
                n.setValue(workFile.getComments());
                n.setDirty(true);
            }
        }
        n = workFileNode.childNamed("FILENAME", true);
        if (n != null) {
            if (!LangUtils.stringsEqual(n.getValue(), workFile.getFileName())) {
                n.setValue(workFile.getFileName());
                n.setDirty(true);
            }
        }
        n = workFileNode.childNamed("FILETYPE", true);
        if (n != null) {
            if (!LangUtils.stringsEqual(n.getValue(), workFile.getFileType())) {
                n.setValue(workFile.getFileType());
                n.setDirty(true);
            }
        }
        return true;
    }
}
