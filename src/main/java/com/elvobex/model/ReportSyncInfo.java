/*
 * Keeps per-report sync state in a Java properties file in the info directory, named after the
 * report. open or the two-argument constructor locates that file and loads it; a missing file
 * yields default values, while a read error makes the load return false. Six getters (the two sync
 * dates, the two server modification dates, P2ID and report ID) reload from disk when the file is
 * newer than at the last load. The other getters and every setter work only in memory until save
 * rewrites the whole file.
 */
package com.elvobex.model;

import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class ReportSyncInfo {

    /**
     * Modification time of the info file at the last successful load; 0 when no file existed.
     */
    private long infoModified;
    private String p2Id;
    private String reportId;
    private long lastSyncDate;
    private long lastSyncDateTitan;

    private boolean hasPreviousChanges;

    private long serverModDate, serverModDateTitan;
    private long chunkedUploadStartDate;
    private String chunkedUploadFileId;
    private long chunkedUploadOffset;
    private boolean inspection;
    private long errorCount;
    private String serviceId;
    private String formCode;
    private String formDescription;
    private String dueDate;
    private String appointmentDate;
    private String appointmentTime;

    /**
     * Both stay null after the no-argument constructor until open runs, and refreshIfStale needs
     * infoFile, so open must come before any refreshing getter.
     */
    private File reportFile;
    private File infoFile;

    public ReportSyncInfo() {
    }

    private void refreshIfStale() {
        // File.lastModified gives 0 for a missing file, so with no file (infoModified 0) nothing
        // reloads; a file changed after the load, e.g. time 900 against 500, triggers load.
        if (infoModified < infoFile.lastModified())
            load();
    }

    public static boolean deleteInfo(String reportFile) {
        // The static helpers name the file by appending .info to the string exactly as passed,
        // unlike infoFileForReport.
        File infoFile = infoFileFor(reportFile);
        // Returns File.delete's result, so false means an existing file stayed in place.
        if (infoFile.exists())
            return infoFile.delete();
        return true; // nothing to delete
    }

    public static boolean hasInfo(String reportFile) {
        return infoFileFor(reportFile).exists();
    }

    public static ReportSyncInfo fromFile(File reportFile) {
        // Returns null only when an existing info file cannot be read; a report without one gets
        // an object holding defaults.
        ReportSyncInfo info = new ReportSyncInfo();
        if (!info.open(reportFile))
            return null;
        return info;
    }

    private boolean load() {
        if (infoFile.exists()) {
            BufferedInputStream in = null;
            Properties props = new Properties();
            try {
                in = new BufferedInputStream(new FileInputStream(infoFile), 4096);
                props.load(in);
                // Absent keys fall back to defaults: empty IDs, 0 for dates and counts, -1 for the
                // upload offset, and null for the service, form, due and appointment values.
                this.p2Id = props.getProperty("P2ID", "");
                this.reportId = props.getProperty("ReportID", "");
                this.lastSyncDate = Long.parseLong(props.getProperty("LastSyncDate", "0"));
                this.serverModDate = Long.parseLong(props.getProperty("ServerModDate", "0"));
                this.lastSyncDateTitan = Long.parseLong(props.getProperty("LastSyncDateTitan", "0"));
                this.serverModDateTitan = Long.parseLong(props.getProperty("ServerModDateTitan", "0"));
                this.hasPreviousChanges = Boolean.parseBoolean(props.getProperty("HasPreviousChangesTitan", "false"));
                this.chunkedUploadStartDate = Long.parseLong(props.getProperty("ChunkedUploadStartDate", "0"));
                this.chunkedUploadFileId = props.getProperty("ChunkedUploadFileID", null);
                this.chunkedUploadOffset = Long.parseLong(props.getProperty("ChunkedUploadOffset", "-1"));
                this.serviceId = props.getProperty("ServiceID");
                this.formCode = props.getProperty("FormCode");
                this.formDescription = props.getProperty("FormDescription");
                this.dueDate = props.getProperty("DueDate");
                this.appointmentDate = props.getProperty("AppointmentDate");
                this.appointmentTime = props.getProperty("AppointmentTime");
                // Any casing of true counts, matching the lowercase value save writes.
                this.inspection = LangUtils.stringsEqualIgnoreCase(props.getProperty("Inspection"), "true");
                this.errorCount = Long.parseLong(props.getProperty("Errors", "0"));
                // Recorded only after every key parsed, so a failed load keeps the old stamp and
                // the next refreshing getter tries again.
                this.infoModified = infoFile.lastModified();
                return true;
            } catch (Throwable t) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable t1) {
                    }
                }
            }
        }
        else {
            // With no file, only the sync, upload and inspection fields are reset, and the load
            // still counts as successful.
            this.infoModified = 0;
            this.p2Id = "";
            this.reportId = "";
            this.lastSyncDate = 0;
            this.serverModDate = 0;
            this.lastSyncDateTitan = 0;
            this.serverModDateTitan = 0;
            this.hasPreviousChanges = false;
            this.chunkedUploadFileId = null;
            this.chunkedUploadOffset = -1;
            this.chunkedUploadStartDate = 0;
            this.inspection = false;
            return true;
        }
        return false;
    }

    public static File infoFileFor(String reportFile) {
        return new File(FilePaths.getDirectory(PathType.InfoDirectory), reportFile + ".info");
    }

    private File infoFileForReport(File reportFile) {
        // The report's absolute path goes through FileUtil.getFileName and
        // FileUtil.removeExtension before .info is appended, so infoFileFor reaches the same file
        // only when given the name in that reduced form.
        String reportName = FileUtil.getFileName(reportFile.getAbsolutePath());
        reportName = FileUtil.removeExtension(reportName);
        reportName += ".info";
        return new File(FilePaths.getDirectory(PathType.InfoDirectory), reportName);
    }

    public void setChunkedUploadOffset(long uploadOffset) {
        // Setters change memory only; nothing reaches disk until save.
        this.chunkedUploadOffset = uploadOffset;
    }

    public void setChunkedUploadStartDate(long chunkedUploadStartDate) {
        this.chunkedUploadStartDate = chunkedUploadStartDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setErrorCount(long errorCount) {
        this.errorCount = errorCount;
    }

    public void setFormCode(String formCode) {
        this.formCode = formCode;
    }

    public void setFormDescription(String formDescription) {
        this.formDescription = formDescription;
    }

    public void setHasPreviousChanges(boolean hasPreviousChanges) {
        this.hasPreviousChanges = hasPreviousChanges;
    }

    public void setInspection(boolean inspection) {
        this.inspection = inspection;
    }

    public void setLastSyncDate(long lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public void setLastSyncDateTitan(long lastSyncDateTitan) {
        this.lastSyncDateTitan = lastSyncDateTitan;
    }

    public void setP2Id(String p2Id) {
        this.p2Id = p2Id;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public void setServerModDate(long serverModDate) {
        this.serverModDate = serverModDate;
    }

    public void setServerModDateTitan(long serverModDateTitan) {
        this.serverModDateTitan = serverModDateTitan;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getChunkedUploadFileId() {
        return chunkedUploadFileId;
    }

    public long getChunkedUploadOffset() {
        return chunkedUploadOffset;
    }

    public long getChunkedUploadStartDate() {
        return chunkedUploadStartDate;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public File getReportFile() {
        return reportFile;
    }

    public long getLastSyncDate() {
        refreshIfStale();
        return this.lastSyncDate;
    }

    public long getLastSyncDateTitan() {
        refreshIfStale();
        return lastSyncDateTitan;
    }

    public String getP2Id() {
        refreshIfStale();
        return this.p2Id;
    }

    public String getReportId() {
        refreshIfStale();
        return this.reportId;
    }

    public long getServerModDate() {
        refreshIfStale();
        // A stored 0 means no server date, so the last sync date is returned instead:
        // ServerModDate 0 with LastSyncDate 500 returns 500.
        return serverModDate != 0 ? serverModDate : this.getLastSyncDate();
    }

    public long getServerModDateTitan() {
        refreshIfStale();
        // Same fallback, against the Titan sync date.
        return this.serverModDateTitan != 0 ? this.serverModDateTitan : getLastSyncDateTitan();
    }

    public String getServiceId() {
        return serviceId;
    }

    /**
     * True for a report of the FNC service: one from the inspection portal or an inspection order,
     * as SyncServiceRegistry gives both an FNC file item.
     */
    public boolean isFncService() {
        return "fnc".equals(getServiceId()) || isInspection();
    }

    public boolean isHasPreviousChanges() {
        return hasPreviousChanges;
    }

    public boolean open(File reportFile) {
        this.reportFile = reportFile;
        // The report file is kept for getReportFile, and the info file is derived from the
        // report's name.
        this.infoFile = infoFileForReport(reportFile);
        return load();
    }

    public boolean isInspection() {
        return inspection;
    }

    public boolean save() {
        // Writes every field to infoFile, which open or the two-argument constructor must have
        // set.
        Properties props = new Properties();
        // Null IDs are left out and read back as empty strings by load.
        if (this.p2Id != null)
            props.put("P2ID", this.p2Id);
        if (this.reportId != null)
            props.put("ReportID", this.reportId);
        // Numbers are written as decimal text for load's Long.parseLong.
        props.put("LastSyncDate", this.lastSyncDate + "");
        props.put("ServerModDate", Long.toString(this.serverModDate));
        props.put("LastSyncDateTitan", Long.toString(this.lastSyncDateTitan));
        props.put("ServerModDateTitan", Long.toString(this.serverModDateTitan));
        props.put("HasPreviousChangesTitan", Boolean.toString(this.hasPreviousChanges));
        props.put("ChunkedUploadStartDate", Long.toString(this.chunkedUploadStartDate));
        props.put("ChunkedUploadOffset", Long.toString(this.chunkedUploadOffset));
        // Null optional values are left out of the file, and load reads them back as null or its
        // default.
        if (this.chunkedUploadFileId == null)
            props.remove("ChunkedUploadFileID");
        else
            props.put("ChunkedUploadFileID", this.chunkedUploadFileId);
        if (this.formCode == null)
            props.remove("FormCode");
        else
            props.put("FormCode", this.formCode);
        if (this.formDescription == null)
            props.remove("FormDescription");
        else
            props.put("FormDescription", this.formDescription);
        if (this.dueDate == null)
            props.remove("DueDate");
        else
            props.put("DueDate", this.dueDate);
        if (this.appointmentDate == null)
            props.remove("AppointmentDate");
        else
            props.put("AppointmentDate", this.appointmentDate);
        if (this.appointmentTime == null)
            props.remove("AppointmentTime");
        else
            props.put("AppointmentTime", this.appointmentTime);
        props.put("Inspection", this.inspection ? "true" : "false");
        props.put("Errors", Long.toString(this.errorCount));
        if (this.serviceId != null)
            props.put("ServiceID", serviceId);

        BufferedOutputStream out = null;
        // Any failure to open or write returns false without reporting the cause.
        try {
            // The file is rewritten whole, and infoModified is not updated, so a later refreshing
            // getter may reload the values just written.
            out = new BufferedOutputStream(new FileOutputStream(infoFile), 4096);
            props.save(out, "");
            return true;
        } catch (Throwable t) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable t1) {
                }
            }
        }

        return false;
    }



    public void setAppointmentDate(String appointmentDate) {
        this.appointmentDate = appointmentDate;
    }

    public void setAppointmentTime(String appointmentTime) {
        this.appointmentTime = appointmentTime;
    }

    public void setChunkedUploadFileId(String chunkedUploadFileId) {
        this.chunkedUploadFileId = chunkedUploadFileId;
    }

    public ReportSyncInfo(File reportFile, File infoFile) {
        this.reportFile = reportFile;
        // A null infoFile is derived from the report. load's result is discarded, so use fromFile
        // when a read failure must be detected.
        this.infoFile = infoFile != null ? infoFile : infoFileForReport(reportFile);
        load();
    }
}
