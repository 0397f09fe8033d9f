/*
 * Holds app-wide mutable flags for logging, debug, test mode and version strings, plus the enum of
 * activity-log type codes. Each LogActivityType carries a fixed integer code, and a static block
 * indexes every constant by that code once the enum class loads. The codes are not contiguous:
 * they run -1 to 26, then sit in a 200 block and in six-digit groups.
 */
package com.elvobex.totalmobile;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * This contains constants used by many of the classes in the com.elvobex.totalmobile namespace.
 */

public class TOTALMobileConstants {

	/**
	 * Read by the settings screen: when false, the show-elogs preference is removed from the
	 * advanced category.
	 */
	public static boolean showElogs = false;
	public static boolean debugEnabled = false;
	public static boolean testMode = false;
	// Drive (Titan) quick lists are used when the sync method is Drive.
	public static boolean TITAN_ENABLED = true;
	public static String appVersion = "0.0";
	public static String buildNumber = "0";

	public enum LogActivityType {
		ActivityTypeError(-1),
		ActivityTypeGeneric(0),
		ActivityTypeNewFile(1),
		ActivityTypeSaveFile(2),
		ActivityTypeSaveCopy(3),
		ActivityTypeUploadFiles(4),
		ActivityTypeTypeSketchSaved(5),
		ActivityTypeEmailXAP(6),
		ActivityTypeEmailPDF(7),
		ActivityTypeFileRecovery(8),
		ActivityTypeMapHit(9),
		ActivityTypeVoiceRecording(10),
		ActivityTypeFieldPadDrawing(11),
		ActivityTypeCompSaved(12),
		ActivityTypeMakeDirty(13),
		ActivityTypeSaveAs(14),
		ActivityTypeFieldNotes(15),
		ActivityTypeTOU(16),
		ActivityTypeEmailContents(17),
		ActivityTypeVersionChange(18),
		ActivityTypeNavigation(19),
		ActivityTypeUNUSED1(20),
		ActivityTypeSketch(21),
		ActivityTypeDISTO(22),
		ActivityTypeDownloadFiles(23),
		ActivityTypeUndeleteFile(24),
		ActivityTypeReportTime(25),
		ActivityReportSubmissionToIP(26),
		ActivityCrash(200),
		ActivityTypePhotoNotSavedToXAP(201),
		ActivityTypePhotoNotSavedToRecovery(202),
		ActivityTypeTitanReportDownload(204),
		//Open File
		ActivityTypeOpenOpenReportWithoutFlags(211601),
		ActivityTypeUploadOpenReportWithoutFlags(211602),
		ActivityTypeDownloadOpenReportWithoutFlags(211603),
		ActivityTypeDeleteOpenReportWithoutFlags(211604),
		ActivityTypeShareOpenReportWithoutFlags(211605),
		ActivityTypeSubmitOpenReportWithoutFlags(211606),
		ActivityTypeOpenRollbackOpenReportWithOpenFlag(211607),
		ActivityTypeOpenReopenOpenReportWithOpenFlag(211608),
		ActivityTypeOpenCancelOpenReportWithOpenFlag(211609),
		ActivityTypeDeleteCancelDeleteOpenReportWithOpenFlag(211610),
		ActivityTypeDeleteDeleteOpenReportWithOpenFlag(211611),
		ActivityTypeOpenRollbackOpenReportWithSaveFlag(211612),
		ActivityTypeOpenReopenOpenReportWithSaveFlag(211613),
		ActivityTypeOpenCancelOpenReportWithSaveFlag(211614),
		ActivityTypeDeleteCancelDeleteOpenReportWithSaveFlag(211615),
		ActivityTypeDeleteDeleteOpenReportWithSaveFlag(211616),
		//Smart-Start
		ActivityTypeSmartStartCreateUsingForm(212101),
		ActivityTypeSmartStartCreateUsingReport(212102);

		/**
		 * Declared above the static block so it is built before the block fills it; Java runs
		 * static initializers in text order, and a null map there would throw.
		 */
		private static final SparseArray<LogActivityType> activityTypesByCode = new SparseArray<LogActivityType>();
		private int _result;

		/**
		 * An enum constructor cannot reach this non-constant static map, so the map is filled in
		 * the static block instead.
		 */
		LogActivityType(int result) {
			_result = result;
		}

		public int getResult() {
			return _result;
		}

		static {
			// The codes must stay distinct: a repeated code would replace the earlier constant in
			// the map.
			for (LogActivityType activityTypeType : EnumSet.allOf(LogActivityType.class))
				activityTypesByCode.put(activityTypeType.getResult(), activityTypeType);
		}
	}
}
