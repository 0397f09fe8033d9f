package com.elvobex.util;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.ReportSyncInfo;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.sync.FileItem;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Recovery files are files moved or copied into the recovery directory.
 * This class does the work of creating, moving, listing and inspecting
 * those recovery files.
 *
 * Recovery file names have the form
 * P2ID-[p2Id]P2ID-[yyyyMMddHHmmssSSS]-[type]-[name]
 * or, without a P2ID,
 * [yyyyMMddHHmmssSSS]-[type]-[name]
 * where type is one of REP, XAP, SKI, SKE, INF, PHO.
 */
public class RecoveryFiles {
    private static final TaggedLogger log = TaggedLogger.forTag("Recovery");

    /**
     * With all set, every entry is deleted, including .nomedia; File.delete fails on non-empty
     * directories. Otherwise only dated files past the retention period go, and hidden files and
     * directories are kept.
     */
    public static void clearRecoveryFiles(boolean all) {
        // Clear expired files (or all files) from the recovery directory.
        File recoveryDirectory = new File(FilePaths.getDirectory(PathType.RecoveryDirectory));

        // Recreated here if missing so that media scanners keep skipping the recovery folder.
        File noMedia = new File(recoveryDirectory,".nomedia");
        if (!noMedia.exists()) {
            FileUtil.writeTextFileByPath("", noMedia.getAbsolutePath());
        }

        int retentionDays = TOTALMobilePreferences.getPreferences().getRecoveryTimeout();
        File[] files = recoveryDirectory.listFiles();
        if (files != null) {
            for (File recoveryFile : files) {
                if (all) {
                    recoveryFile.delete();
                } else {
                    if (!recoveryFile.isDirectory() && !recoveryFile.getName().startsWith(".")) {
                        Date fileDate = RecoveryFiles.parseRecoveryDate(recoveryFile.getName());
                        int daysBetween = DateUtils.daysBetween(fileDate, new Date());
                        // A file exactly retentionDays old is kept; only strictly older files are
                        // deleted.
                        if (daysBetween > retentionDays) {
                            recoveryFile.delete();
                        }
                    }
                }
            }
        }
    }

    public static void clearLoadSaveError(String filePath) {
        SharedPrefsUtil.removeValue(TotalXML.getXapPath(filePath), "load_save_error");
    }

    public static boolean copyFileToRecovery(String p2Id, File f, String type) {
            File moveTo = newRecoveryFile(p2Id, f.getName(), type);

            return FileUtil.copyFile(f, moveTo);
    }


    /**
     * With no calendar the current time is used. Example: p2Id "77", type "XAP" and name "a.xap"
     * give "P2ID-77P2ID-<timestamp>-XAP-a.xap".
     */
    public static String buildRecoveryFileName(String p2Id, String name, String type, Calendar cal) {
        if (cal == null) {
        	cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        }
        // Locale.US keeps the digits ASCII on any device. The formatter's zone is never set, so
        // the text is in the device's default zone, matching parseTimestamp; cal only supplies the
        // instant.
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        String timestamp = timestampFormat.format(cal.getTime());
        String newName = timestamp + "-" + type + "-" + name;
        // A null or empty p2Id leaves off the P2ID wrapper.
        if (!LangUtils.isEmpty(p2Id)) {
        	newName = "P2ID-" + p2Id + "P2ID-" + newName;
        }

        return newName;
    }

    /**
     * Expects at least four parts in the order P2ID, timestamp, type, name. The P2ID wrapper is
     * always added.
     */
    public static String buildRecoveryFileNameFromParts(String[] parts) {
    	String recoveryName = "P2ID-" + parts[0] + "P2ID-" + parts[1] + "-" + parts[2] + "-" + parts[3];

    	return recoveryName;
    }

    public static String getRecoveryFileName(File f) {
    	if (f == null) {
    		return null;
    	}
    	String[] parsed = splitRecoveryName(f);
    	return parsed[3];
    }

    /**
     * Returns "" for a null or empty path; otherwise the name part of the last path segment.
     */
    public static String getRecoveryNameFromPath(String path) {
    	String filename = "";
    	if (!LangUtils.isEmpty(path)) {
    		File f = new File(path);
        	String[] parsed = splitRecoveryName(f);
        	filename = parsed[3];
    	}
    	return filename;
    }

    /**
     * Returns 0 when nothing is stored or the stored text isn't an integer.
     */
    public static int readLoadSaveError(String filePath) {
        int result = 0;
        String value = SharedPrefsUtil.getValue(TotalXML.getXapPath(filePath), "load_save_error");

        try {
            result = Integer.parseInt(value);
        }
        catch (Exception ignored) {

        }

        return result;
    }

    /**
     * Splits on every dash: token 0 is the timestamp, token 1 the type, and the rest is rejoined
     * with dashes so names that contain dashes survive. For example, "ts-XAP-my-file.xap" gives
     * name "my-file.xap". parts[0] is always left null for the caller to fill.
     */
    private static String[] parseRecoveryName(String recoveryFile) {
    	String[] tokens = recoveryFile.split("-");
        String[] parts = new String[4];
        // the name doesn't have the timestamp-type-name form
        if (tokens == null  || tokens.length < 3) {
        	// we have to synthensize parts
        	parts[2] = "UNK";
        	// With fewer than three tokens the timestamp stays null and the whole string is used
        	// as the name.
        	parts[3] = recoveryFile;

        	return parts;
        }
        
        parts[1] = tokens[0];
        parts[2] = tokens[1];
        
        for (int i=2; i<tokens.length; i++) {
        	if (i == 2) {
        		parts[3] = tokens[i];
        	} else {
        		parts[3] = parts[3] + "-" + tokens[i];
        	}
        }

    	return parts;
    }

    public static File newRecoveryFile(String p2Id, String name, String type) {
    	File file = new File(FilePaths.getDirectory(PathType.RecoveryDirectory), buildRecoveryFileName(p2Id, name, type, null));

        return file;
    }

    public static File newRecoveryFileAt(String p2Id, String name, String type, Calendar cal) {
    	File file = new File(FilePaths.getDirectory(PathType.RecoveryDirectory), buildRecoveryFileName(p2Id, name, type, cal));

        return file;
    }
    
    /**
     * 0 when type is null or the folder can't be listed.
     */
    public static int countRecoveryFiles(String fileType) {
    	int num = 0;
        File[] files = listRecoveryFiles(fileType);
        if (files != null) {
        	num = files.length;
        }

    	return num;
    }
    
    public static Date parseRecoveryDate(String name) {
        String timeStampIn;

        if (name.startsWith("P2ID-")) {
            String[] tokens = name.split("P2ID-")[2].split("-");
            timeStampIn = tokens[0];
        } else {
            // 17 is the length of yyyyMMddHHmmssSSS; a name shorter than that makes substring
            // throw.
            timeStampIn = name.substring(0, 17);
        }

        return parseTimestamp(timeStampIn);
    }

    /**
     * Logs and returns null for text that can't be parsed.
     */
    public static Date parseTimestamp(String timeStampIn) {
        Date dateOut;
        DateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        try {
            dateOut =  timestampFormat.parse(timeStampIn);
        }
        catch (ParseException e) {
            log.exception("getRecoveryFileDate", e);
            dateOut = null;
        }
        return dateOut;
    }

    /**
     * split out the recovery name into separate strings
     * index 0 = P2ID, 1 = timestamp, 2 = type, 3 = file name
     * @param f file to parse
     * @return string array of parts
     */
    public static String[] splitRecoveryName(File f) {
    	// For P2ID names, splitting on "P2ID-" gives "", the id and the rest, e.g.
    	// "P2ID-77P2ID-ts-XAP-a.xap" gives "77" and "ts-XAP-a.xap".
    	String[] parts;
        if (!f.getName().startsWith("P2ID")) {
           	parts = parseRecoveryName(f.getName());
        } else {
        	String[] tokens = f.getName().split("P2ID-");
        	parts = parseRecoveryName(tokens[2]);
        	parts[0] = tokens[1];
        }

    	return parts;
    }
    
    /**
     * try to return just the recovery file name
     * @param  name full name of file
     * @return string recovery file name or name
     */
    public static String getRecoveryNameOrSelf(String name) {
    	// Only the last path segment of name is parsed.
    	File f = new File(name);
    	String[] parts = splitRecoveryName(f);
    	if (parts != null && parts.length >= 4) {
    		return parts[3];
    	} else {
    		return name;
    	}
    }

    /**
     * list of recovery files found for type
     * @param    type Recovery file type
     * @return array of matching recovery files
     */
    public static File[] listRecoveryFiles(final String type) {
    	return listRecoveryFilesFiltered(type, null);
    }
    
    /**
     * list of recovery files found for type
     * @param    type Recovery file type
     * @param    prefix P2ID to match, or null for any
     * @return array of matching recovery files
     */
    public static File[] listRecoveryFilesFiltered(final String type, final String prefix) {
    	File folder = new File(FilePaths.getDirectory(PathType.RecoveryDirectory));
    	
    	// A null type returns null, not every file.
    	if (type == null) {
    		return null;
    	}
    	
    	File[] list = null;
    	FilenameFilter filter = null;
    	
    	// if known type, only list those files
    	switch (type) {
		case "REP":
		case "XAP":
		case "SKI":
		case "SKE":
		case "INF":
		case "PHO":
			filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					boolean valid = false;
					String[] parts = RecoveryFiles.splitRecoveryName(new File(name));
					// 0 is P2ID 1 is recoveryDate 2 is type 3 is filename
					if (parts != null && parts.length >= 4 && LangUtils.stringsEqual(parts[2], type)) {
						if (prefix == null) {
							valid = true;
						} else if (LangUtils.stringsEqualIgnoreCase(prefix, parts[0])) {
							valid = true;
						}
					}

					return valid;
				}
			};

			break;
		default:
			break;
    	}
    	
    	// unknown type, do all
    	if (filter == null) {
    		list = folder.listFiles();
    	} else {
    		list = folder.listFiles(filter);
    	}

    	return list;
    }

    /**
     * list of recovery files found
     * @param    match substr to match
     * @return array of matching recovery files
     */
    public static File[] findRecoveryFiles(final String MATCH) {
    	File folder = new File(FilePaths.getDirectory(PathType.RecoveryDirectory));
    	// MATCH is used as a regular expression, so characters such as '.' or '[' act as regex
    	// syntax, and an invalid pattern makes matches throw.
    	final String pattern = ".*"+MATCH+".*";

        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
              return name.matches(pattern);
            }
          });
    	
    	return files;
    }

    /**
     * Move a file to the recovery folder
     * @param f the file to move
     * @param fileType the file type
     * @return true if the move was successful
     */
    public static boolean moveToRecovery(File f, String fileType, Calendar cal) {
    	return moveToRecoveryFor(f, fileType, cal, false);
    }
    
    public static boolean moveToRecoveryFor(File f, String fileType, Calendar cal, boolean copy) {
    	ReportSyncInfo info = ReportSyncInfo.fromFile(f);
        String p2Id = info.getP2Id();

        return moveToRecoveryInternal(p2Id, f, fileType, cal, copy);
    }
    
    /**
     * False for a null or missing file. Copy leaves the source in place; otherwise renameTo is
     * used, which fails across filesystems.
     */
    public static boolean moveToRecoveryInternal(String p2Id, File f, String fileType, Calendar cal, boolean copy) {
        boolean result = false;

        if (f != null) {
            if (f.exists()) {
                if (copy) {
                    result = FileUtil.copyFile(f, newRecoveryFileAt(p2Id, f.getName(), fileType, cal));
                } else {
                    result = f.renameTo(newRecoveryFileAt(p2Id, f.getName(), fileType, cal));
                }
            }
        }

        return result;
    }
    
    /**
     * True only if the archive is built and the folder then deleted; exceptions are swallowed and
     * give false.
     */
    public static boolean packageSupportXap(File inFolder) {
        boolean result = false;
        
        // Zip the folder into the support directory as folderName[support].XAP
        // (using the next available name if that file exists), then delete the folder.
        if (inFolder.isDirectory()) {
            String fileName = inFolder.getName() + "[support].XAP";
            File suppressDir = new File(FilePaths.getDirectory(PathType.SupportDirectory));
            File supportZip = new File(suppressDir, fileName);
            if (supportZip.exists()) {
            	File finalFile = FileUtil.nextAvailableFile(supportZip);
                supportZip = finalFile;
            }
            try {
                new ZipArchiver(supportZip.getAbsolutePath(), inFolder.getAbsolutePath()).createArchive();

                result = FileUtil.deleteRecursively(inFolder);
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Import a file item: its XAP is moved to the documents directory and its info file,
     * if found next to it, is moved to the info directory; otherwise the report info is updated.
     * @param newFileItem the file item to import
     * @return true if the file was imported, otherwise false
     */
    public static boolean importFileItem(FileItem newFileItem) {
        boolean imported = false;

        if (newFileItem != null && newFileItem.getXAP() != null) {
        	File documentsDir = new File(FilePaths.getDirectory(PathType.DocumentsDirectory));
        	File infoDir = new File(FilePaths.getDirectory(PathType.InfoDirectory));
        	
            // Only the file's name is used; its folder is dropped.
            String xapPath = FileUtil.getLastSegment(newFileItem.getXAP().getAbsolutePath());
            if (LangUtils.isEmpty(xapPath)) {
                return false;
            }

            // Drops the recovery prefix so that the document takes back its original name.
            String xapName = getRecoveryNameFromPath(xapPath);
        	File xapFile = new File(documentsDir, xapName);
            if (xapFile.exists()) {
                xapFile = FileUtil.nextAvailableFile(xapFile);
        	}

            // Info handling below runs only if this move succeeds.
            imported = newFileItem.getXAP().renameTo(xapFile);
            
            String xapBaseName = FileUtil.getBaseName(xapFile.getAbsolutePath());

            if (imported && xapBaseName != null && newFileItem.getInfo() != null) {
            	// getXAP() still holds the pre-move path, so the info file is looked for beside
            	// the old XAP with the same P2ID and timestamp, type INF and name base + ".info".
            	String[] parts = RecoveryFiles.splitRecoveryName(newFileItem.getXAP());
            	parts[2] = "INF";
            	parts[3] = FileUtil.removeExtension(xapName) + ".info";
            	String oldInfoName = parts[0] == null ? parts[1] + "-" + parts[2] + "-" + parts[3] : buildRecoveryFileNameFromParts(parts);
            	File oldInfo = new File(newFileItem.getXAP().getParent(), oldInfoName);
            	File newInfo = new File(infoDir, xapBaseName + ".info");
            	
                // An existing info file with the same name is replaced.
                if (newInfo.exists()) {
                	newInfo.delete();
                }
                if (oldInfo.exists()) {
                	oldInfo.renameTo(newInfo);
	            } else {
	                // no info file exists in old structure
	            	TotalXML.updateReportInfo(xapBaseName);
	            }
            }
        }

        return imported;
    }

    public static void writeLoadSaveError(String filePath, int value) {
        SharedPrefsUtil.putValue(TotalXML.getXapPath(filePath), "load_save_error", String.valueOf(value));
    }
}
