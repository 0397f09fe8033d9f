/*
 * Keeps the on-device form library in step with the archives bundled as app assets. It unpacks
 * layouts, QuickLists, sketcher files and feature levels, and each archive's version is read from
 * its asset name. That version is compared with marker files left beside the unpacked content by
 * earlier runs. update() first renames critical files and relocates .info files, then refreshes
 * feature levels on the calling thread. prepareForms then either reports at once or runs the
 * slower library work on a worker thread (or inline when sync is set), showing a progress dialog
 * when the context is an Activity. Directory MD5 digests are stored after each successful
 * expansion, so later edits to fields or layouts force a full restore.
 */
package com.elvobex.totalmobile.landing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.CriticalMap;
import com.elvobex.model.Layout;
import com.elvobex.model.LayoutManager;
import com.elvobex.model.PhotoFormDefinitions;
import com.elvobex.model.QuickList;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.features.FeatureLevelsParser;
import com.elvobex.totalmobile.features.FeatureMessagesParser;
import com.elvobex.util.AppStorage;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.util.UnZip;
import com.elvobex.xml.ParserException;
import com.elvobex.analytics.Analytics;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceUpdater {
	private static final TaggedLogger LOG = TaggedLogger.forTag("ResourceUpdate");
	
	/**
	 * Receives the outcome of prepareForms. libraryExists is checked after any rebuild, and
	 * updateAttempted reports whether feature levels were re-expanded by this instance.
	 */
	public interface UpdateListener {
		public void onUpdateComplete(boolean libraryExists, boolean updateAttempted);
	}
	
	
	/**
	 * Used for asset access, the internal directory, the progress dialog and, when it is an
	 * Activity, posting the completion callback to the UI thread.
	 */
	private Context context;
	/**
	 * May be null, in which case completion goes unreported.
	 */
	private UpdateListener listener;
	/**
	 * Set only by updateFeatureLevelsIfNeeded and never reset, so it stays true for the rest of
	 * this instance's life once feature levels have been re-expanded.
	 */
	private boolean updateAttempted = false;
	/**
	 * Overwritten by every worker run; it gates whether the MD5 digests are saved.
	 */
	private boolean updateSucceeded = true;
	
	
	public ResourceUpdater(Context context, UpdateListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	
	/**
	 * True when the installed QuickLists directory exists and holds at least one entry;
	 * expandQuickLists uses this to choose between a first install and a merge with lists already
	 * in place.
	 */
	private boolean hasQuickListFiles() {
		File quickLists = new File(FilePaths.getDirectory(PathType.QuickListsDirectory));
		return (quickLists.exists() && quickLists.listFiles().length >= 1);
	}
	
	/**
	 * Any failure while resolving the sketcher path counts as missing labels, which makes
	 * prepareForms expand the sketcher archive.
	 */
	private boolean hasSketcherLabels() {
		try {
			File file = new File(FilePaths.getDirectory(PathType.SketcherDirectory), "DefaultLabels.xml");
			return file.exists();
		} catch(Throwable t) {
			LOG.errorWithThrowable("hasSketcherLabels", "", t);
		}
		
		return false;
	}
	
	
	/////////////////////////////////////////////////////
	// MD5 Stuff
	/////////////////////////////////////////////////////
	public static boolean fieldsOutOfDate() {
		// The stored digest is written only after a successful expansion in prepareForms, so any
		// difference means the field directory changed since then.
		String fieldHash = TOTALMobilePreferences.getPreferences().getLibraryFieldsMd5();
		String fieldDirMD5 = LangUtils.getDirectoryMD5(FilePaths.getDirectory(PathType.FieldDirectory));
		return ! LangUtils.stringsEqual(fieldHash, fieldDirMD5);
	}
	
	public static boolean layoutsOutOfDate() {
		// Same comparison as fieldsOutOfDate, applied to the layouts directory and its separately
		// stored digest.
		String layoutHash = TOTALMobilePreferences.getPreferences().getLibraryLayoutsMd5();
		String layoutDirMD5 = LangUtils.getDirectoryMD5(FilePaths.getDirectory(PathType.LayoutsDirectory));
		return ! LangUtils.stringsEqual(layoutHash, layoutDirMD5);
	}
	
	/** Returns true if existing library appears to be corrupted in some way. */
	public static boolean isUpdateNeeded() {
		return (layoutsOutOfDate() || fieldsOutOfDate());
	}
	
	
	/**
	 * Returns the first name at the asset root that starts with the prefix, or null when there is
	 * none. The part after the prefix carries the archive's version.
	 */
	private String findDefaultFileStructureAsset() throws IOException {
		String retVal = null;
		String assetName = null;
		AssetManager am = context.getAssets();
		final String prefix = "defaultfilestructure";
		
		for(String asset : am.list("")) {
			if(asset.startsWith(prefix)) {
				assetName = asset;
				break;
			}
		}
		
		retVal = assetName;
		return retVal;
	}
	
	
	/**
	 * Same prefix scan as findDefaultFileStructureAsset, for the feature-levels archive.
	 */
	private String findFeatureLevelsAsset() throws IOException {
		String retVal = null;
		String assetName = null;
		AssetManager am = context.getAssets();
		final String prefix = "featurelevels";
		
		for(String asset : am.list("")) {
			if(asset.startsWith(prefix)) {
				assetName = asset;
				break;
			}
		}
		
		retVal = assetName;
		return retVal;
	}
	
	/**
	 * Same prefix scan, for the default QuickLists archive; expandQuickLists opens whatever name
	 * this returns.
	 */
	private String findDefaultQuickListsAsset() throws IOException {
		String retVal = null;
		String assetName = null;
		AssetManager am = context.getAssets();
		final String prefix = "defaultquicklists";
		
		for(String asset : am.list("")) {
			if(asset.startsWith(prefix)) {
				assetName = asset;
				break;
			}
		}
		
		retVal = assetName;
		return retVal;
	}
	
	/**
	 * Same prefix scan, for the sketcher update archive; a null result makes both
	 * hasLatestSketcherUpdate and expandSketcherUpdate do nothing.
	 */
	private String findSketcherUpdateAsset() throws IOException {
		String retVal = null;
		String assetName = null;
		AssetManager am = context.getAssets();
		final String prefix = "updatesketcherassets";
		
		for(String asset : am.list("")) {
			if(asset.startsWith(prefix)) {
				assetName = asset;
				break;
			}
		}
		
		retVal = assetName;
		return retVal;
	}
	
	
	/**
	 * Feature-level markers live in the app's internal directory rather than the library
	 * directory, because that is where expandFeatureLevelAsset unpacks the archive.
	 */
	private boolean hasLatestFeatureLevels() {
		File dir = AppStorage.getExistingInstance().getInternalDirectory(context);
		String assetName, targetVer;
		
		try {
			assetName = findFeatureLevelsAsset();
			
			// If there are no asset files of this kind, skip the check
			if(assetName == null) return true;
			
			// The version is the extension of the asset name. For example, asset "featurelevels.7"
			// and marker "levelsversion.7" match when both yield the same extension, and then no
			// re-expansion happens.
			String srcVersion = FileUtil.getExtension(assetName);
			
			File[] thisVersionList = dir.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith("levelsversion");
				}
			});
			
			// No marker means the archive was never unpacked here, so the caller must expand it.
			if(thisVersionList == null || thisVersionList.length == 0) return false;
			
			// Any single matching marker is enough, so stale markers left beside the current one
			// do no harm.
			for(File currentVersionFile : thisVersionList) {
				targetVer = FileUtil.getExtension(currentVersionFile.getName());
				if(LOG.isLoggable(Log.DEBUG)) LOG.debug("hasLatestFeatureLevelUpdate: targetVer: " + targetVer + " srcVersion: " + srcVersion);
				if(LangUtils.stringsEqual(targetVer, srcVersion)) return true;
			}
		} catch(Throwable t) {
			LOG.errorWithThrowable("hasLatestFeatureLevels", t.getLocalizedMessage(), t);
			// A failed check counts as up to date, so an error here never triggers a re-expansion.
			return true;	// ignore
		}
		
		return false;
	}
	
	/**
	 * Compares the file-structure asset's version with the "version" markers in dir, which
	 * prepareForms always passes as the library directory; expandLayouts deletes and re-creates
	 * those markers.
	 */
	private boolean hasLatestLayouts(File dir) {
		String assetName, targetVer;
		
		try {
			
			assetName = findDefaultFileStructureAsset();
			
			// If there are no asset files of this kind, skip the check
			if(assetName == null) return true;
			
			String srcVersion = FileUtil.getExtension(assetName);
			
			File[] thisVersionList = dir.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith("version");
				}
			});
			
			if(thisVersionList == null || thisVersionList.length == 0) return false;
			
			for(File currentVersionFile : thisVersionList) {
				targetVer = FileUtil.getExtension(currentVersionFile.getName());
				if(LOG.isLoggable(Log.DEBUG)) LOG.debug("hasLatestLayouts: targetVer: " + targetVer + " srcVersion: " + srcVersion);
				if(LangUtils.stringsEqual(targetVer, srcVersion)) return true;
			}
		} catch(Throwable t) {
			LOG.errorWithThrowable("hasLatestLayouts", t.getLocalizedMessage(), t);
			return true;	// ignore
		}
		
		return false;
	}
	
	/**
	 * Same version check for QuickLists, using "qlversion" markers, which expandQuickLists
	 * replaces.
	 */
	private boolean hasLatestQuickLists(File dir) {
		String assetName, targetVer;
		
		try {
			
			assetName = findDefaultQuickListsAsset();
			
			// If there are no asset files of this kind, skip the check
			if(assetName == null) return true;
			
			String srcVersion = FileUtil.getExtension(assetName);
			
			File[] thisVersionList = dir.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith("qlversion");
				}
			});
			
			if(thisVersionList == null || thisVersionList.length == 0) return false;
			
			for(File currentVersionFile : thisVersionList) {
				targetVer = FileUtil.getExtension(currentVersionFile.getName());
				if(LOG.isLoggable(Log.DEBUG)) LOG.debug("hasLatestQuickLists: targetVer: " + targetVer + " srcVersion: " + srcVersion);
				if(LangUtils.stringsEqual(targetVer, srcVersion)) return true;
			}
		} catch(Throwable t) {
			LOG.errorWithThrowable("hasLatestQuickLists", t.getLocalizedMessage(), t);
			return true;	// ignore
		}
		
		return false;
	}
	
	
	/**
	 * Same version check for the sketcher archive, using "sketchupdateversion" markers.
	 */
	private boolean hasLatestSketcherUpdate(File dir) {
		String assetName, targetVer;
		
		try {
			
			assetName = findSketcherUpdateAsset();
			
			// If there are no asset files of this kind, skip the check
			if(assetName == null) return true;
			
			String srcVersion = FileUtil.getExtension(assetName);
			
			File[] thisVersionList = dir.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String filename) {
					return filename.startsWith("sketchupdateversion");
				}
			});
			
			if(thisVersionList == null || thisVersionList.length == 0) return false;
			
			for(File currentVersionFile : thisVersionList) {
				targetVer = FileUtil.getExtension(currentVersionFile.getName());
				if(LOG.isLoggable(Log.DEBUG)) LOG.debug("hasLatestSketcherUpdate: targetVer: " + targetVer + " srcVersion: " + srcVersion);
				if(LangUtils.stringsEqual(targetVer, srcVersion)) return true;
			}
		} catch(Throwable t) {
			LOG.errorWithThrowable("hasLatestSketcherUpdate", t.getLocalizedMessage(), t);
			return true;	// ignore
		}
		
		return false;
	}
	
	
	/**
	 * The whole field directory is removed; expandLayouts recreates its content from the archive.
	 */
	private void deleteFields() {
		// nuke fields directory
		File field = new File(FilePaths.getDirectory(PathType.FieldDirectory));
		if(field.exists()) FileUtil.deleteRecursively(field);
	}
	
	/**
	 * Only subdirectories of the layouts directory are removed, and plain files directly inside it
	 * are left in place.
	 */
	private void deleteLayouts() {
		// nuke LayoutsDirectory directory
		File layouts = new File(FilePaths.getDirectory(PathType.LayoutsDirectory));
		if(layouts.exists()) {
			File[] layoutsList = layouts.listFiles();
			if(layoutsList != null) {
				for(File v : layoutsList) {
					if(v.isDirectory()) FileUtil.deleteRecursively(v);
				}
			}
		}
	}
	
	/**
	 * Unpacks over the existing internal directory without deleting old markers;
	 * hasLatestFeatureLevels accepts a match on any marker, so the new one is enough.
	 */
	private void expandFeatureLevelAsset() throws IOException {
		InputStream inputStream = context.getAssets().open(findFeatureLevelsAsset());
		File dir = AppStorage.getExistingInstance().getInternalDirectory(context);
		UnZip unzip = new UnZip(inputStream, dir.getAbsolutePath());
		unzip.extract();
		File[] dirList = dir.listFiles();
		
		if(LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("expandFeatureLevelAsset");
		}
	}
	
	
	/**
	 * Callers must run deleteLayouts and deleteFields first if the old content should not survive.
	 * Old "version" markers are deleted here so the archive's own marker becomes the one
	 * hasLatestLayouts sees.
	 */
	private void expandLayouts() throws IOException {
		InputStream inputStream = context.getAssets().open(findDefaultFileStructureAsset());
		File dir = new File(FilePaths.getDirectory(PathType.LibraryDirectory));
		if(! dir.exists()) dir.mkdirs();
		for(File v : dir.listFiles()) {
			if(v.getName().startsWith("version")) v.delete();
		}
		UnZip unzip = new UnZip(inputStream, dir.getAbsolutePath());
		unzip.extract();
		// Runs after extraction so the index is written over the freshly unpacked layouts.
		LayoutManager.writeDefaultIndex();
	}
	
	
	/**
	 * Old "sketchupdateversion" markers are removed first, then the sketcher archive is extracted
	 * into the library directory.
	 */
	private void expandSketcherUpdate() throws IOException {
		String assetName = findSketcherUpdateAsset();
		if(assetName == null) return;
		File dir = new File(FilePaths.getDirectory(PathType.LibraryDirectory));
		if(! dir.exists()) dir.mkdirs();
		for(File v : dir.listFiles()) {
			if(v.getName().startsWith("sketchupdateversion")) v.delete();
		}
		InputStream inputStream = context.getAssets().open(assetName);
		UnZip unzip = new UnZip(inputStream, dir.getAbsolutePath());
		unzip.extract();
	}
	
	
	/**
	 * Loads both lists by base name from their own directories and returns QuickList.mergeInto's
	 * result. Any exception yields false, which makes renameQuickListsByVersion skip installing
	 * the versioned copy.
	 */
	private boolean mergeQuickListFiles(File baseQuickListFile, File versionQuickListFile) {
		try {
			QuickList baseList = new QuickList("1004", FileUtil.getBaseName(baseQuickListFile.getAbsolutePath()), baseQuickListFile.getParentFile());
			QuickList versionList = new QuickList("1004", FileUtil.getBaseName(versionQuickListFile.getAbsolutePath()), versionQuickListFile.getParentFile());

			return QuickList.mergeInto(baseList, versionList);
		} catch(Exception e) {
			if(LOG.isLoggable(Log.DEBUG)) LOG.debug("mergeQuickListFiles: ex=" + e.getMessage());
		}
		
		return false;
	}

	
	/**
	 * Takes the temp-extracted versioned files in formsQuickListsDirectory and decides how each
	 * reaches the installed QuickLists directory. It records in quickListMap which names
	 * copyNewQuickLists must not copy. Files it renames or adds in the temp directory are picked
	 * up by copyNewQuickLists, which lists that directory afterwards.
	 */
	private void renameQuickListsByVersion(File formsQuickListsDirectory, Map<String, Boolean> quickListMap) {
		File quickListsDir = new File(FilePaths.getDirectory(PathType.QuickListsDirectory));
		
		File[] versionedQuickListsList = formsQuickListsDirectory.listFiles(new FileFilter(){
			@Override
			public boolean accept(File file) {
				return file.getAbsolutePath().toUpperCase().contains("-QLVERSION-");
			}
		});
		
		for(File currentVersionFile : versionedQuickListsList) {
			
			String currentVersionFileName = currentVersionFile.getName();
			// A drop list keeps its _DROP marker in both derived names.
			boolean isDrop = currentVersionFileName.toUpperCase().contains("_DROP");
			String[] filenameTokens =  currentVersionFileName.split("-QLVERSION-");
			int currentListVersion = parseQuickListVersion(currentVersionFile);
			
			// Establish the base and versioned names and files needed to decide what to install.
			String baseQuickListName = filenameTokens[0] + (isDrop ? "_DROP.XML" : ".XML");
			String newQuickListName = filenameTokens[0] + "-" + currentListVersion + (isDrop ? "_DROP.XML" : ".XML");
			File baseQuickListFile = new File(quickListsDir, baseQuickListName);
			File newVersionedQuickListFile = new File(formsQuickListsDirectory, newQuickListName);
			File newQuickListFile = new File(quickListsDir, newQuickListName);
			
			// Both names are present after a first install by expandQuickLists or an earlier
			// merge. Marking the raw versioned name true stops copyNewQuickLists from copying it
			// again.
			if(baseQuickListFile.exists() && newQuickListFile.exists()) {
				// Originals were installed before, and new QuickList files are already installed.
				quickListMap.put(currentVersionFileName, true);
			} else {
				// If the rename fails, the original temp file is used for the merge below.
				if(currentVersionFile.renameTo(newVersionedQuickListFile)) {
					currentVersionFile = newVersionedQuickListFile;		// Successfully renamed
				}
				if(baseQuickListFile.exists()) {
					// Only a successful merge installs the versioned name. Marking both names true
					// keeps copyNewQuickLists from overwriting the installed base and the fresh
					// copy with temp versions.
					if(mergeQuickListFiles(baseQuickListFile, currentVersionFile)) {
						FileUtil.copyFile(baseQuickListFile, new File(quickListsDir, newQuickListName));
						quickListMap.put(baseQuickListName, true);
						quickListMap.put(newQuickListName, true);
					}
				} else {
					// This is a new QuickList file, so go ahead and install it
					FileUtil.copyFile(currentVersionFile, new File(formsQuickListsDirectory, baseQuickListName));
				}
			}
		}
	}
	
	/**
	 * Copies each temp file whose name is absent from quickListMap or mapped to false. Drop lists,
	 * being false, are always refreshed, while installed non-drop lists are kept. A null map
	 * copies nothing.
	 */
	private void copyNewQuickLists(File formsQuickListsDirectory, Map<String, Boolean> quickListMap) {
		File quickListsDir = new File(FilePaths.getDirectory(PathType.QuickListsDirectory));
		File[] quickListsList = formsQuickListsDirectory.listFiles();
		
		for(File quickListFile : quickListsList) {
			if(quickListMap != null && (quickListMap.get(quickListFile.getName()) == null || !quickListMap.get(quickListFile.getName()))) {
				File installQuickListFile = new File(quickListsDir, quickListFile.getName());

				FileUtil.copyFile(quickListFile, installQuickListFile);
			}
		}
	}
	
	/**
	 * Returns null when the installed QuickLists directory is missing. Otherwise it maps every
	 * installed file name to true, except names ending in _DROP.XML or _DROP_SUB.XML, which map to
	 * false so they are replaced from the archive.
	 */
	private Map<String, Boolean> buildQuickListMap() {
		File quickListsDir = new File(FilePaths.getDirectory(PathType.QuickListsDirectory));
		
		if(! quickListsDir.exists()) return null;

		final HashMap<String, Boolean> retVal = new HashMap<String, Boolean>();

		File[] quickListsList = quickListsDir.listFiles();

		for(File quickListFile : quickListsList) {
			String quickListName = quickListFile.getName();

			// Drop lists are marked false; all other existing lists are marked true.
			if(	quickListName.toUpperCase().endsWith("_DROP.XML") ||
				quickListName.toUpperCase().endsWith("_DROP_SUB.XML") ) {
				retVal.put(quickListName, false);
			} else {
				retVal.put(quickListName, true);
			}
		}

		return retVal;
	}

	/**
	 * With appendSubDirs the result is the Forms/QuickLists folder inside the temp extraction
	 * root, where the QuickLists archive places its lists.
	 */
	private File getTempQuickListsDirectory(boolean appendSubDirs) {
		File retVal = null;
	
		retVal = new File(FilePaths.getDirectory(PathType.TempDirectory) + "QLTempDir");
		
		if(! appendSubDirs) return retVal;

		return new File(retVal.getAbsolutePath(), "/Forms/QuickLists");
	}
	
	/**
	 * The name must contain "-QLVERSION-" followed by the number and then "_" for drop lists or
	 * "." otherwise.
	 */
	private int parseQuickListVersion(File currentVersionFile) {
		int retVal = -1;
		boolean isDrop = currentVersionFile.getName().toUpperCase().contains("_DROP");
		String suffix = isDrop ? "_" : ".";
		
		String[] filenameTokens =  currentVersionFile.getName().split("-QLVERSION-");
		// Example: "KITCHEN-QLVERSION-12.XML" splits into "KITCHEN" and "12.XML", and the text
		// before "." gives 12. With "_DROP" the cut is at "_", so "12_DROP.XML" also gives 12.
		String versionStr = filenameTokens[1].substring(0, filenameTokens[1].indexOf(suffix));

		// Get specific version string
		try {
			retVal = Integer.parseInt(versionStr);
		} catch(Throwable t) {
			// A non-numeric version gives -1, which then appears in the versioned name, for
			// example "KITCHEN--1.XML".
			retVal = -1;
		}
		
		return retVal;
	}
	
	/**
	 * The asset stream is opened before either branch, and each branch unpacks it once.
	 */
	private void expandQuickLists() throws IOException {
		InputStream inputStream = context.getAssets().open(findDefaultQuickListsAsset());
		File dir = new File(FilePaths.getDirectory(PathType.LibraryDirectory));
		File quicklistsDir = getTempQuickListsDirectory(false);
		File quicklistQVersionFile = null;

		// Remove any existing qlversion file
		for(File v : dir.listFiles()) {
			if(v.getName().startsWith("qlversion")) v.delete();
		}

		// If the quickLists directory doesn't exist
		//     - Unzip to the quicklists directory
		//     - rename all versioned quicklist files
		if(! hasQuickListFiles()) {
			// The map may be null here when the directory does not exist; it is passed on so
			// UnZip.extractFiltered can consult the installed names.
			Map<String, Boolean> quickListMap = buildQuickListMap();
			UnZip unzip = new UnZip(inputStream, dir.getAbsolutePath());

			unzip.extractFiltered(quickListMap);
			
			// Pick up any versioned files in the quicklists directory and rename accordingly
			File formsQuickListsDirectory = new File(FilePaths.getDirectory(PathType.QuickListsDirectory));
			File[] versionedQuickListsList = formsQuickListsDirectory.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File file, String s) {
					return s.contains("-QLVERSION-");
				}
			});
			
			if(versionedQuickListsList != null && versionedQuickListsList.length > 0) {
				for(File currentVersionFile : versionedQuickListsList) {

					String currentVersionFileName = currentVersionFile.getName();
					boolean isDrop = currentVersionFile.getName().toUpperCase().contains("_DROP");
					String[] filenameTokens =  currentVersionFileName.split("-QLVERSION-");
					
					// Get specific version string
					int currentListVersion = parseQuickListVersion(currentVersionFile);
					
					String baseQuickListName  = filenameTokens[0] + (isDrop ? "_DROP.XML" : ".XML");
					String newQuickListName   = filenameTokens[0] + "-" + currentListVersion + (isDrop ? "_DROP.XML" : ".XML");
					File baseFile             = new File(currentVersionFile.getParent(), baseQuickListName);

					// On first install the versioned file becomes the base list, and a copy under
					// the numbered name is made next to it. This leaves the pair that
					// renameQuickListsByVersion later treats as already installed.
					currentVersionFile.renameTo(baseFile);
					
					// Keep both the base and the versioned file installed
					if(baseFile.exists()) FileUtil.copyFile(baseFile, new File(currentVersionFile.getParent(), newQuickListName));
				}
			}

		} else {
			// If quickLists already exist
			//     - Remove existing temp directory
			//     - Unzip QL file to temp dir
			//     - rename the versioned quick list files per listed QL version UNLESS
			//       quick list baseVersion is already set to newQLVersion to ensure
			//       no data loss
			//     - move over files from temp quicklist directory to main quicklist
			//       directory UNLESS quickListMap tells us not to.
			if(quicklistsDir.exists()) FileUtil.deleteRecursively(quicklistsDir);
			// The temp root is emptied and recreated so files from an earlier run cannot take part
			// in the merge.
			quicklistsDir.mkdirs();
			UnZip unzip = new UnZip(inputStream, quicklistsDir.getAbsolutePath());

			unzip.extract();
			
			// Get the absolute path to the quicklistVersion file
			File dirToCopy = quicklistsDir;
			// The qlversion marker is collected before the merge and copied to the library
			// directory only at the end, so hasLatestQuickLists reports the update only after the
			// lists are installed.
			File[] quicklistQVersionFileList = dirToCopy.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.startsWith("qlversion");
				}
			});
			File formsQuickListsDirectory = getTempQuickListsDirectory(true);
			// Built from the installed directory before any copy, so it reflects what existed
			// before this update.
			Map<String, Boolean> quickListMap = buildQuickListMap();
			renameQuickListsByVersion(formsQuickListsDirectory, quickListMap);
			copyNewQuickLists(formsQuickListsDirectory, quickListMap);
			
			// Copy the qlversion file into the library directory
			if(quicklistQVersionFileList != null && quicklistQVersionFileList.length > 0) {
				quicklistQVersionFile = quicklistQVersionFileList[0];
				FileUtil.copyFile(quicklistQVersionFile, new File(FilePaths.getDirectory(PathType.LibraryDirectory), quicklistQVersionFile.getName()));
			}
		}
		
		// Copy the Titan QuickList defaults out of the temp directory if they are missing
		File titanQuickListsDefaultsDir = new File(FilePaths.getDirectory(PathType.TitanQuickListsDefaultsDirectory));
		// Copies the defaults from the temp extraction only when the target is missing or empty,
		// so existing defaults are never overwritten.
		if(! titanQuickListsDefaultsDir.exists() || titanQuickListsDefaultsDir.listFiles().length == 0) { 
			quicklistsDir = getTempQuickListsDirectory(false);
			FileUtil.copyRecursively(new File(quicklistsDir.getAbsolutePath(), "/Forms/TitanQuickListsDefaults"), titanQuickListsDefaultsDir);
		}
	}
	
	
	/**
	 * For each loaded layout, moves its field-critical file to the settings-critical path named by
	 * the layout id. Layouts with no field file or a null id are skipped, and a settings file that
	 * already exists is never overwritten.
	 */
	private void renameLayoutFiles() {
		List<Layout> layouts = LayoutManager.loadLayouts();
		if(layouts == null) return;
		for(Layout layout : layouts) {
			
			File fieldCritical = new File(CriticalMap.getFieldCriticalPath(layout));
			if(! fieldCritical.exists()) continue;
			
			String layoutFilename = layout.getId();
			if(layoutFilename == null) continue;
			File settingsCritical = new File(CriticalMap.getSettingsCriticalPathByName(layoutFilename));
			if(settingsCritical.exists()) continue;
			
			fieldCritical.renameTo(settingsCritical);
		}
	}
	
	/**
	 * Each file ending in .INFO, in any letter case, found in Library/Info is copied into
	 * Documents. The library copy is deleted only if the copy reports success, so a failed copy
	 * leaves the file where it was.
	 */
	private void moveInfoFiles() {
		File documentsDir = new File(FilePaths.getDirectory(PathType.DocumentsDirectory));
		File libraryInfoDir = new File(FilePaths.getDirectory(PathType.LibraryDirectory) + "/Info");
		File[] libraryInfoList = libraryInfoDir.listFiles();
		
		if(libraryInfoList == null || libraryInfoList.length == 0) return;
		
		for(File libraryInfoFile : libraryInfoList) {
			String libraryInfoFileName = libraryInfoFile.getName();
			if(! libraryInfoFileName.toUpperCase().endsWith(".INFO")) continue;

			File newLocation = new File(libraryInfoDir, libraryInfoFileName);
			File oldLocation = new File(documentsDir, libraryInfoFileName);
			
			if(FileUtil.copyFile(newLocation, oldLocation)) {
				newLocation.delete();
			}
		}
	}
	

	
	/**
	 * Two paths lead out of here. When the library exists and every check passes, the listener is
	 * called on the caller's thread with no dialog and no worker. Otherwise the worker rebuilds
	 * whatever is outdated.
	 */
	private void prepareForms(boolean sync) {
		if(LOG.isLoggable(Log.DEBUG)) LOG.debug("prepareForms");
		
		final File libraryDir = new File(FilePaths.getDirectory(PathType.LibraryDirectory));
		
		// If library directory exists, we can avoid showing the progress dialog.
		if(libraryDir.exists()) {

			// Install default forms if needed before we determine if an update is necessary
			PhotoFormDefinitions.installDefaultForms(context);

			// If we don't need to check for updates, just bail
			if(! isUpdateNeeded() && hasLatestLayouts(libraryDir) && hasLatestQuickLists(libraryDir)
					&& hasSketcherLabels() && hasLatestSketcherUpdate(libraryDir)) {
				if(LOG.isLoggable(Log.DEBUG)) {
					LOG.debug("prepareForms: Library exists");
					LOG.debug("prepareForms: QuickLists exists");
				}

				// On this fast path the listener is called directly, even when the context is not
				// an Activity.
				if(listener != null) {
					listener.onUpdateComplete(true, updateAttempted);
				}
				return;
			}
		}
		
		// The library directory doesn't exist (or required updates have been detected)
		// so show the progress dialog.
		
		final ProgressDialog progressDialog = 
				(context instanceof Activity) 
				? ProgressDialog.show(context, null, context.getText(R.string.main_progress_description), true) 
				: null;

		// Run inline when sync is true, otherwise on a new background thread; the callback below
		// is posted only when the context is an Activity.
		final Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					final boolean libraryExists = libraryDir.exists();
					
					if(LOG.isLoggable(Log.DEBUG)) {
						if(libraryExists) LOG.debug("prepareForms: Library exists.  Update Library from assets.");
						else              LOG.debug("prepareForms: Library doesn't exist.  Expand Library from assets.");
					}
					
					// Re-evaluated here because the fast-path result is not kept. A true value
					// forces the layouts and fields to be rebuilt even when the version marker
					// matches.
					boolean forceLibraryRestore = isUpdateNeeded();
					if(forceLibraryRestore) {
						// Report the corrupt library restore
						Analytics.logEvent("library_restore_corrupt", null);
					}
					
					// fields / layouts
					if(! hasLatestLayouts(libraryDir) || forceLibraryRestore) {
						// Order matters: old layout subdirectories and fields are removed before
						// expansion, so nothing stale survives the restore.
						deleteLayouts();
						deleteFields();
						expandLayouts();
					}
					
					// QuickLists
					if( ! hasLatestQuickLists(libraryDir)) {
						expandQuickLists();
					}
					
					// Sketcher
					if(! hasSketcherLabels() || ! hasLatestSketcherUpdate(libraryDir)) {
						expandSketcherUpdate();
					}
					
					// Default Photo Forms
					PhotoFormDefinitions.installDefaultForms(context);

					updateSucceeded = true;
					
				} catch(Exception ex) {
					// Deleting the whole library on failure means the next prepareForms finds no
					// library and expands everything from scratch.
					updateSucceeded = false;
					LOG.errorWithThrowable("TOTAL", "prepareForms: exception expanding Library", ex);
					if(libraryDir.exists()) {
						// Let's remove it so it can be rebuilt next time
						FileUtil.deleteRecursively(libraryDir);
					} 
				}

				// Digests are saved only after a successful run. A failed run therefore leaves the
				// old values, or none, and the next start still detects the mismatch.
				if(updateSucceeded) {
					//////////////////////////////////////////////////////////////////////////////////
					// Keep track of the MD5 hash of our library directories. If anything changes,
					// we can detect it and handle manually.
					//////////////////////////////////////////////////////////////////////////////////
					TOTALMobilePreferences.getPreferences().setLibraryFieldsMd5(LangUtils.getDirectoryMD5(FilePaths.getDirectory(PathType.FieldDirectory)));
					TOTALMobilePreferences.getPreferences().setLibraryLayoutsMd5(LangUtils.getDirectoryMD5(FilePaths.getDirectory(PathType.LayoutsDirectory)));
				}
				
				// Back to UI thread
				Thread uiThread = new Thread() {
					@Override
					public void run() {
						
						try {
							progressDialog.dismiss();
							if(listener != null) {
								listener.onUpdateComplete(libraryDir.exists(), updateAttempted);
							}
							
						} catch(Throwable t) {
							LOG.errorWithThrowable("prepareForms", t.getLocalizedMessage(), t);
						}
					}
				};
				
				// The inner Thread is used only as a Runnable and runs on the UI thread; when the
				// context is not an Activity, the listener is not notified from this path.
				if(context instanceof Activity) {
					((Activity)context).runOnUiThread(uiThread);
				}
			}
		};
		
		// run() executes the body on the current thread, which blocks the caller until the library
		// work is done; start() runs it in the background.
		if(sync) thread.run();
		else thread.start();
	}
	
	/**
	 * Both parser caches are cleared before parsing, so results from before the new feature-level
	 * files were unpacked are not reused.
	 */
	private void updateFeatureLevels() throws ParserException {
		FeatureLevelsParser.clearCache();
		FeatureMessagesParser.clearCache();
		
		FeatureLevelsParser parser = new FeatureLevelsParser(context);
		parser.parse();
		
		FeatureMessagesParser messageParser = new FeatureMessagesParser(context);
		messageParser.parse();
		
		if(LOG.isLoggable(Log.DEBUG)) {
			LOG.debug("updateFeatureLevels");
		}
	}
	
	/**
	 * Sets updateAttempted before trying, so it is true even when extraction or parsing then
	 * fails. Those failures are only printed and do not stop update().
	 */
	private void updateFeatureLevelsIfNeeded() {
		if(! hasLatestFeatureLevels()) {
			updateAttempted = true;
			try {
				expandFeatureLevelAsset();
				updateFeatureLevels();
			} catch (IOException e) {
				e.printStackTrace();
			} catch(ParserException e) {
				e.printStackTrace();
			}
		}
	}
	

	
	
	/**
	 * Asynchronous form of update(boolean).
	 */
	public void update() {
		update(false);
	}

	
	/**
	 * Runs the file migrations and the feature-level refresh on the calling thread before
	 * prepareForms, so updateAttempted is already final when prepareForms reports it to the
	 * listener.
	 */
	public void update(boolean sync) {
		//-------------------------
		// Rename field critical files of layouts to their settings critical names
		//-------------------------
		renameLayoutFiles();
		
		//-------------------------
		// Move .info files from Library/Info to Documents
		//-------------------------
		moveInfoFiles();
		
		//-------------------------
		// Update feature levels and messages from assets if needed
		//-------------------------
		updateFeatureLevelsIfNeeded();
		
		//-------------------------
		// Finally, make sure default forms exist in the library folder
		//-------------------------
		prepareForms(sync);
	}
}
