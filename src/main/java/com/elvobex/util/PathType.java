/*
 * Keys passed to FilePaths.getDirectory to choose a location; TempFileSyncTask uses TempDirectory
 * and DocumentsDirectory.
 */
package com.elvobex.util;

public enum PathType
{
	DocumentsDirectory,
	LibraryDirectory,
	LayoutsDirectory,
	FormsDirectory,
	FieldDirectory,
	QuickListsDirectory,
	SketcherDirectory,
	SyncDirectory,
	TempDirectory,
	InfoDirectory,
	BlankReportTemplate,
	Logs,
	ImageCache,
	RecoveryDirectory,
	SettingsDirectory,
	FeaturesDirectory,
	SupportDirectory,
	TitanQuickListsDirectory,
	TitanQuickListsDefaultsDirectory
}
