/*
 * Maps each PathType to an absolute directory (or, for a few types, file) path under the app
 * storage root, and creates the directory on disk when it is missing. getAreaTypesPath builds on
 * getDirectory to find the area-types XML, either inside one layout's folder or in the shared
 * sketcher folder. Every path comes from AppStorage.getExistingInstance(), so storage must be set
 * up before any call. Asking for the settings directory can also rename its folder on disk,
 * depending on the showElogs flag.
 */
package com.elvobex.util;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Layout;
import com.elvobex.totalmobile.TOTALMobileConstants;

import java.io.File;

public class FilePaths {
    static {
        TaggedLogger.forTag("FilePath");
    }

    /**
     * Inspection layouts keep their own copy: with storage path /s and layout "A" the result is
     * /s/Library/Layouts/A/Sketcher/AreaTypes.xml. Other layouts share
     * /s/Library/Sketcher/AreaTypes.xml. The getDirectory calls create Layouts/ or Sketcher/ as a
     * side effect, but not the layout's own subfolder or the XML file.
     */
    public static String getAreaTypesPath(Layout layout) {
        String result;

        if (layout.isInspection()) {
            File areaTypesXml = new File(getDirectory(PathType.LayoutsDirectory), layout.getLayout() + "/Sketcher/AreaTypes.xml");
            result = areaTypesXml.getAbsolutePath();
        } else {
            File sketcherDir = new File(getDirectory(PathType.SketcherDirectory));
            File areaTypesXml = new File(sketcherDir, "AreaTypes.xml");
            result = areaTypesXml.getAbsolutePath();
        }
        return result;
    }

    /**
     * A type with no case here leaves result null, so nothing is created and null is returned.
     */
    public static String getDirectory(PathType pType) {
        String result = null;

        AppStorage storage = AppStorage.getExistingInstance();

        String path = storage.getPath();

        String documentsPath = path + "/Documents/";
        String infoPath = path + "/Library/";
        String imageCachePath = path + "/images/";

        switch (pType) {
            // InfoDirectory falls through and shares the Documents folder.
            case InfoDirectory:
            case DocumentsDirectory: result = documentsPath; break;
            case RecoveryDirectory: result = documentsPath + "alaRecovery/"; break;
            // Unlike its neighbours this path has no trailing slash, so callers that append a name
            // must add the separator themselves.
            case SupportDirectory: result = documentsPath + "alaRecovery/support"; break;
            case Logs: result = path + "/logs/"; break;
            // Library and Forms paths are returned without creating the directories
            case LibraryDirectory: return infoPath;
            case SettingsDirectory: {
                String settingsPath = infoPath + ".settings/";
                String hiddenPath = infoPath + "hidden.settings/";
                // The settings folder is named hidden.settings while the flag is on and .settings
                // while it is off. The rename runs only when the target is missing and the source
                // exists, so existing settings move across and an existing target is never
                // overwritten.
                if (TOTALMobileConstants.showElogs) {
                    if (!FileUtil.exists(hiddenPath) && FileUtil.exists(settingsPath)) FileUtil.renameFile(settingsPath, hiddenPath);
                    result = hiddenPath;
                } else {
                    if (!FileUtil.exists(settingsPath) && FileUtil.exists(hiddenPath)) FileUtil.renameFile(hiddenPath, settingsPath);
                    result = settingsPath;
                }
            } break;
            case LayoutsDirectory: result = infoPath + "Layouts/"; break;
            case FormsDirectory: return infoPath + "Forms/";
            case FieldDirectory: result = infoPath + "Forms/Field/"; break;
            case BlankReportTemplate: result = infoPath + "Info/BlankReport.xml"; break;
            case QuickListsDirectory: result = infoPath + "Forms/QuickLists/"; break;
            case TitanQuickListsDirectory: result = infoPath + "Forms/TitanQuickLists/"; break;
            case TitanQuickListsDefaultsDirectory: result = infoPath + "Forms/TitanQuickListsDefaults/"; break;
            case SketcherDirectory: result = infoPath + "Sketcher/"; break;
            case ImageCache: result = imageCachePath; break;
            case SyncDirectory: result = infoPath + "Sync/"; break;
            case TempDirectory: result = path + "/temp/"; break;
            case FeaturesDirectory: {
                // Uses the internal storage path rather than the main storage root. The slash is
                // added only when missing, so "/a" and "/a/" both give "/a/FeatureLevels/".
                String featuresPath = storage.getInternalPath();
                if (!featuresPath.endsWith("/")) featuresPath+="/";
                featuresPath += "FeatureLevels/";
                result = featuresPath;
            } break;
        }

        // mkdirs also creates any missing parents. Its result is not checked, so the path is
        // returned even if creation fails.
        if (result != null) {
            File file = new File(result);

            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return result;
    }
}
