/*
 * Keeps the active TotalXML Groups tree in step with the sketch canvas. The sketcher calls these
 * callbacks when labels and areas are placed, edited, moved, renamed, selected or removed, and
 * each handler creates, relinks, renames or deletes the matching group records. Labels map to room
 * groups, either under the group linked to their enclosing area or under a fixed fallback parent
 * GUID. Areas map to level groups whose number, name, calc type and area fields are rewritten from
 * the area. Most paths branch on whether the active layout is an inspection layout, and the
 * activity is reached through a weak reference shared by all handlers.
 */
package com.elvobex.totalmobile.fileeditor;

import android.content.res.Configuration;
import android.util.Log;
import android.widget.PopupWindow;

import com.elvobex.analytics.Analytics;
import com.elvobex.analytics.Analytics.AnalyticsParams;
import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Definition;
import com.elvobex.model.Groups;
import com.elvobex.model.IGroups;
import com.elvobex.model.ModelItem;
import com.elvobex.model.ModelNode;
import com.elvobex.model.TotalXML;
import com.elvobex.sketcher.DocumentManager;
import com.elvobex.sketcher.MeasurementUnit;
import com.elvobex.sketcher.SketchCallbacks;
import com.elvobex.sketcher.SketchElement;
import com.elvobex.sketcher.SketcherFragment;
import com.elvobex.sketcher.dvArea;
import com.elvobex.sketcher.dvDocument;
import com.elvobex.sketcher.dvLabel;
import com.elvobex.sketcher.dvPreferences;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.widget.GroupsSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Our implementation of {@link SketchCallbacks}.
 */
public class SketchCallbackImpl implements SketchCallbacks, GroupsSource {

	/**
	 * Debug messages below are guarded by isLoggable, so their strings are only built when debug
	 * logging is enabled.
	 */
	private static final TaggedLogger LOG = TaggedLogger.forTag("SketcherDelegateImpl");

	/**
	 * Held weakly so these callbacks do not keep the activity alive; several handlers check get()
	 * for null before using it.
	 */
	private WeakReference<FileEditorActivity> activityRef;

	/**
	 * Non-null only while the recent-sketch popup is showing; its dismiss listener sets this back
	 * to null, so onConfigurationChanged acts only on an open popup.
	 */
	private RecentSketchPopup popup;

	//--------------------------------------------------------------------------

	public SketchCallbackImpl(FileEditorActivity activity) {
		activityRef = new WeakReference<FileEditorActivity>(activity);
	}

	//--------------------------------------------------------------------------
	//Create a Group under the Area (parentGuid) with the type matching the Label

	private String findOrCreateRoomGroup(dvLabel label, dvArea area) {
		// Returns null when the area has no linked group, because a room group needs that group as
		// its parent.
		Groups groups = TotalXML.getActiveInstance().getGroups();

		String parentGuid = groups.getGuidForArea(area);
		if (LangUtils.isEmpty(parentGuid)) { return null; }

		// Scans the area's room children and takes the first whose TYPEGUID equals the label key
		// and whose LABELGUID is this label's GUID (ignoring case) or is empty, so an unclaimed
		// group of the same type is reused rather than duplicated.
		for (String id : groups.getChildGuidsByField(parentGuid, Definition.KEY_TYPE, Definition.TYPE_ROOM)) {
			String typeGuid = groups.getValue("TYPEGUID", id);
			String labelGuid = groups.getValue("LABELGUID", id);

			if (typeGuid.equals(label.getKey()) && LangUtils.stringsEqualIgnoreCase(labelGuid, label.getGuid())) {
				return id;                                //we got a Group matching the Label's TypeGuid and Guid
			}

			if (typeGuid.equals(label.getKey()) && LangUtils.isEmpty(labelGuid)) {
				if (LOG.isLoggable(Log.DEBUG)) { LOG.debug("didPlaceLabel: found existing Group for " + label.getText()); }
				return id;
			}
		}

		if (LOG.isLoggable(Log.DEBUG)) { LOG.debug("didPlaceLabel: create new Group for " + label.getText()); }
		// When the label key names no known type, a throwaway Definition is built from the label
		// text and a fixed path so the group can still be created.
		Definition type = groups.getTypeByGuid(label.getKey());
		if (type == null) {
			type = new Definition();
			type.setName(label.getText());
			type.setPath("704625a4-de7f-466b-a540-3ee32640c5ba");
		}

		AnalyticsParams params = new AnalyticsParams();
		params.put("label_text", label.getText());
		Analytics.logEvent("sketch_add_sketch_room", params.build());

		// A new room group is only created after the scan finds no reusable one, and each creation
		// logs one analytics event carrying the label text.
		return groups.addGroupUnderParent(type, parentGuid);
	}

	//--------------------------------------------------------------------------

	private void assignPlacedItems(SketcherFragment frag, List<SketchElement> newItems) {
		// An empty batch returns before listSymbolRefs walks the Groups tree.
		if (newItems.size() == 0) { return; }
		// Fetched once per batch; the first ref's name is the fallback room id for any area whose
		// own lookup returns nothing.
		List<SketchCallbacks.SymbolRef> refs = listSymbolRefs();

		for (SketchElement itm : newItems) {
			if (itm instanceof dvArea) {
				dvArea area = (dvArea) itm;
				lockArea(area);
				// lookupText gives the PARENT of the area's linked group; when that is empty the
				// first symbol ref is used, and if both are empty renameArea returns without doing
				// anything.
				String label = lookupText(itm.getGuid());
				if (LangUtils.isEmpty(label) && refs.size() > 0) {
					label = refs.get(0).name;
				}
				renameArea(area, label, null);
			} else if (itm instanceof dvLabel) {
				dvLabel newItem = (dvLabel) itm;
				// Labels outside every area are attached with no area, and an area's own dimension
				// and area labels are skipped because they belong to the area rather than to a
				// room.
				dvArea area = frag.findAreaForLabel(newItem);
				if (area == null) {
					attachLabel(newItem, null);
				} else if (newItem != area.getDimensionLabel() && newItem != area.getAreaLabel()) {
					attachLabel(newItem, area);
				}
			}
		}
	}

	//--------------------------------------------------------------------------

	private void setLabelGuid(String groupGuid, dvLabel label) {
		Groups groups = TotalXML.getActiveInstance().getGroups();
		// Writes the LABELGUID link through groups.put with the same argument order
		// createRoomGroup uses, tying the label to the given group.
		groups.put(label.getGuid(), "LABELGUID", groupGuid);
	}

	//--------------------------------------------------------------------------

	/**
	 * Method to create a Group matching the Type of the Label under
	 * the given parent and link the Label to it
	 */

	private String createRoomGroup(dvLabel label, String parentGuid) {
		// Uses the same type lookup, fallback Definition and analytics event as
		// findOrCreateRoomGroup, but takes an explicit parent and also writes the label link
		// before returning the new group GUID.
		Groups groups = TotalXML.getActiveInstance().getGroups();

		if (LOG.isLoggable(Log.DEBUG)) { LOG.debug("didPlaceLabel: create new Group for " + label.getText()); }
		Definition type = groups.getTypeByGuid(label.getKey());
		if (type == null) {
			type = new Definition();
			type.setName(label.getText());
			type.setPath("704625a4-de7f-466b-a540-3ee32640c5ba");
		}

		AnalyticsParams params = new AnalyticsParams();
		params.put("label_text", label.getText());
		Analytics.logEvent("sketch_add_sketch_room", params.build());

		String groupGuid = groups.addGroupUnderParent(type, parentGuid);
		groups.put(label.getGuid(), "LABELGUID", groupGuid);
		return groupGuid;
	}

	//--------------------------------------------------------------------------

	private void deleteGroupForItem(SketchElement item) {
		// Null items are ignored; the group is found through the item's GUID, and nothing is
		// removed when no group is linked.
		if (item == null) { return; }
		Groups groups = TotalXML.getActiveInstance().getGroups();

		String groupGuid = groups.getLabel(item.getGuid());
		if (!LangUtils.isEmpty(groupGuid)) {
			if (LOG.isLoggable(Log.DEBUG)) { LOG.debug("deleteGroupFromItem: area=" + item.getGuid()); }
			// The inspection flag of the active layout is passed to removeGroup, so both layout
			// kinds go through this single delete path.
			groups.removeGroup(groupGuid, TotalXML.getActiveInstance().getLayout().isInspection());
		}
	}

	//--------------------------------------------------------------------------

	private String getLabelGroupId(dvLabel label) {
		if (label == null) { return null; }
		return TotalXML.getActiveInstance().getGroups().getLabel(label.getGuid());
	}

	//--------------------------------------------------------------------------

	private String getParentOfGroup(String groupGuid) {
		Groups groups = TotalXML.getActiveInstance().getGroups();
		// Two-step lookup: the linked group first, then that group's PARENT value; null when
		// nothing is linked.
		String label = groups.getLabel(groupGuid);
		if (!LangUtils.isEmpty(label)) {
			return groups.getValue("PARENT", label);
		}
		return null;
	}

	//--------------------------------------------------------------------------

	private boolean isBasementArea(dvArea area) {
		// Case-insensitive substring test on the area name, so "Finished Basement" counts; an area
		// with a null name never does.
		return area.getName() != null && area.getName().toLowerCase().contains("basement");
	}

	//--------------------------------------------------------------------------

	private boolean isSubtractArea(dvArea area) {
		return area.getCalcMode() == dvArea.CalcMode.SUBTRACT;
	}

	//--------------------------------------------------------------------------

	private boolean isLivingArea(dvArea area) {
		return area.getCalcMode() == dvArea.CalcMode.LIVING;
	}

	//--------------------------------------------------------------------------

	private boolean isLinkedGroup(String groupId) {
		TotalXML xml = TotalXML.getActiveInstance();
		// An empty id or no active instance means not linked; otherwise inspection layouts check
		// the forms for a room and other layouts check for a saved area.
		if (LangUtils.isEmpty(groupId) || xml == null) { return false; }
		if (xml.getLayout().isInspection()) {
			return xml.getForms().hasRoom(groupId);
		} else {
			return xml.getGroups().hasSavedAreaForLabel(groupId);
		}
	}

	//--------------------------------------------------------------------------

	private void relinkGroup(String groupGuid, String parentGuid) {
		TotalXML.getActiveInstance().getGroups().changeParent(groupGuid, parentGuid);
	}

	//--------------------------------------------------------------------------

	private void linkGroupToArea(String referenceGuid, dvArea area) {
		linkGroupIfPresent(referenceGuid, TotalXML.getActiveInstance().getGroups().getGuidForArea(area));
	}

	//--------------------------------------------------------------------------

	private void linkGroupIfPresent(String referenceGuid, String parentGuid) {
		// Only a null parent skips the move; the area-based lookup in linkGroupToArea returns null
		// when an area has no group.
		if (parentGuid != null) {
			TotalXML.getActiveInstance().getGroups().changeParent(referenceGuid, parentGuid);
		}
	}

	//--------------------------------------------------------------------------

	/**
	 * Method to remove orphan Groups in the Groups tree.
	 */

	private void cleanupOrphanGroups() {
		Groups groups = TotalXML.getActiveInstance().getGroups();

		// For each group of the first fixed type, child ids of the second fixed type are gathered
		// and any id that containsId no longer reports is removed by id.
		for (String pid : groups.getGuidsByType("a9f98354-70fa-4e87-8d3f-43f6d4d2fb31")) {
			List<String> areas
				= groups.getIdsByTypeAndParent("f6201a44-8979-4674-83f5-db104354f215", pid, IGroups.GroupIdType.GUID);

			if (areas != null) {
				for (int i = 0; i < areas.size(); i++) {
					String guid = areas.get(i);
					if (!groups.containsId(guid)) {
						groups.removeById(guid);
					}
				}
			}
		}
	}

	//--------------------------------------------------------------------------

	private List<SketchElement> removeLinkedItems(List<SketchElement> items) {
		// Works on a copy so the loop over the caller's list is never modified while iterating.
		List<SketchElement> sanitized = new ArrayList<SketchElement>(items);

		TotalXML xml = TotalXML.getActiveInstance();

		int cnt = xml.getGroups().countRooms();
		// Rooms are addressed by 1-based number; a room whose LABELGUID matches an incoming
		// element drops that element from the copy, so already-linked items are not attached
		// again.
		for (int i = 1; i <= cnt; i++) {
			String labelGuid = xml.getGroups().getRoomField(i, "LABELGUID");
			if (!LangUtils.isEmpty(labelGuid)) {
				boolean found = false;
				for (SketchElement e : items) {
					if (LangUtils.stringsEqualIgnoreCase(labelGuid, e.getGuid())) {
						sanitized.remove(e);
						found = true;
						break;
					}
				}
				if (!found) {
					// A room with a LABELGUID but no matching element is deleted, and i is reset
					// to 0 so the next pass starts again at room 1 after the numbering changes;
					// e.g. with rooms 1 to 3 and no match for room 2, room 2 is deleted and the
					// scan restarts at room 1.
					TotalXML.getActiveInstance().getGroups().deleteGroupByNum(i, false);
					i = 0;
				}
			}
		}

		return sanitized;
	}

	//--------------------------------------------------------------------------

	/**
	 * Method to synchronize Labels with the Area on the canvas.
	 */

	private void syncLabelsWithArea(dvArea area) {
		List<dvLabel> labels = area.collectLabels();
		Groups groups = TotalXML.getActiveInstance().getGroups();

		// The area's own group GUID is looked up by the area GUID, and label groups whose PARENT
		// equals it are treated as belonging to this area.
		String parentGroupGuid = groups.getGuidForLabel(area.getGuid());

		// An open area cannot hold rooms, so label groups currently under it are moved to the
		// fixed fallback parent.
		if (area.isOpen()) {
			for (dvLabel lab : labels) {
				String guid = getLabelGroupId(lab);
				String parent = groups.getValue("PARENT", guid);
				if (LangUtils.stringsEqualIgnoreCase(parentGroupGuid, parent)) {
					linkGroupIfPresent(guid, "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00");
				}
			}
		} else if (area.getCalcMode() != dvArea.CalcMode.SUBTRACT) {
			for (dvLabel label : labels) {
				String instance = getLabelGroupId(label);
				if (instance == null || LangUtils.stringsEqualIgnoreCase(groups.getValue("PARENT", instance), "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00")) {
					linkGroupToArea(instance, area);
				}
			}
		}
	}

	//--------------------------------------------------------------------------

	/**
	 * Method to update fields of a Level in the Groups tree.
	 */

	private void updateLevelFields(String guid, dvArea area) {
		// Does nothing for an empty GUID or a null area, so callers may pass the result of a
		// failed lookup.
		if (LangUtils.isEmpty(guid) || area == null) { return; }
		TotalXML xml = TotalXML.getActiveInstance();
		Groups groups = xml.getGroups();

		// A basement always gets level 0 and below-grade YES whatever its floor; e.g. a floor-2
		// area named "Main" writes "2" and "NO".
		if (!isBasementArea(area)) {
			groups.setFieldByGuid(Integer.toString(area.getFloor()), "LEVELNUMBER", guid);
			groups.setFieldByGuid("NO", "LEVELBELOWGRADE", guid);
		} else {
			groups.setFieldByGuid("0", "LEVELNUMBER", guid);
			groups.setFieldByGuid("YES", "LEVELBELOWGRADE", guid);
		}

		updateLevelCalcType(guid, area);
		updateLevelName(guid, area);

		// LEVELAREA is only written when the auto-update preference is on and the layout is an
		// inspection layout.
		if (TOTALMobilePreferences.getPreferences().isTotalAreaAutoUpdate()
			&& xml.getLayout().isInspection())
		{
			MeasurementUnit prefs = dvPreferences.createFormatter(activityRef.get());
			float value = prefs.convertArea(area.getArea());
			// The area is converted with the activity's unit preferences and rounded to a whole
			// number with %.0f, e.g. 152.6 becomes "153", in the default locale.
			groups.setFieldByGuid(String.format("%.0f", value ), "LEVELAREA", guid);
		}
	}

	private void updateLevelCalcType(String guid, dvArea area) {
		Groups groups = TotalXML.getActiveInstance().getGroups();
		// Writes the caption that Groups gives for the area's calc mode, not the enum name.
		if (groups == null || area == null) { return; }
		groups.setFieldByGuid((groups.getCalcModeCaption(area.getCalcMode())), "LEVELCALCTYPE", guid);
	}

	private void updateLevelName(String guid, dvArea area) {
		Groups groups = TotalXML.getActiveInstance().getGroups();
		// Areas without an area label keep their existing LEVELNAME.
		if (groups == null || area.getAreaLabel() == null) { return; }
		groups.setFieldByGuid(area.getAreaLabel().getText(), "LEVELNAME", guid);
	}

	private void updateLevelArea(dvArea area) {
		TotalXML xml = TotalXML.getActiveInstance();
		// Same gate as updateLevelFields, plus the area must have a label to search for.
		if (!TOTALMobilePreferences.getPreferences().isTotalAreaAutoUpdate()
			|| !xml.getLayout().isInspection()
			|| LangUtils.isEmpty(area.getLabel()))
		{
			return;
		}

		DocumentManager dms = DocumentManager.getInstance();
		// Searches each open document for an element with the area's label; the first area found
		// ends the search even when it has no linked group.
		for (int i = 0; i < dms.getCount(); i++) {
			dvDocument dm = dms.getDocument(i);
			SketchElement ele = dm.findItem(area.getLabel());
			if (ele != null && ele instanceof dvArea) {
				String guid = xml.getGroups().getLabel(ele.getGuid());
				if (!LangUtils.isEmpty(guid)) {
					// Uses the document's living-area figure for that area, rounded to a whole
					// number with %.0f, without unit conversion.
					String val = String.format("%.0f", dm.getLivingArea((dvArea) ele));
					xml.getGroups().setFieldByGuid(val, "LEVELAREA", guid);
				}
				break;
			}
		}
	}

	private void updateRoomName(String guid, dvLabel label) {
		if (LangUtils.isEmpty(guid)) { return; }

		TotalXML.getActiveInstance().getGroups().setFieldByGuid(label.getText(), "ROOM_NAME", guid);
	}

	//-- SketchCallbacks----------------------------------------------------------

	@Override
	public void attachFiles(DocumentManager manager, List<File> loaded) {
		// Hands saved sketch files to the activity; when the activity is gone they are dropped.
		if (activityRef.get() != null) {
			activityRef.get().onSketchSaved(manager, loaded);
		}
	}


	@Override
	public String getTitle() {
		// Inspection layouts keep UserSketchLabels.xml under their own layout folder's Sketcher
		// directory; other layouts share one copy in the sketcher directory.
		if (TotalXML.getActiveInstance().getLayout().isInspection()) {
			File lnk = new File(FilePaths.getDirectory(PathType.LayoutsDirectory),
				TotalXML.getActiveInstance().getLayout().getLayout() + "/Sketcher/UserSketchLabels.xml");
			return lnk.getAbsolutePath();
		} else {
			return new File(FilePaths.getDirectory(PathType.SketcherDirectory),
				"UserSketchLabels.xml").getAbsolutePath();
		}
	}

	@Override
	public void editLabel(dvLabel label, dvArea selectedArea) {
		// Labels without a GUID have no group record, so there is nothing to update.
		if (label == null || LangUtils.isEmpty(label.getGuid())) { return; }

		TotalXML xml = TotalXML.getActiveInstance();
		if (LOG.isLoggable(Log.DEBUG)) { LOG.debug("didUpdateLabel: text=" + label.getText() + ", instance=" + label.getGuid()); }

		String removed = null;
		String instance = getLabelGroupId(label);
		if (selectedArea != null) {
			// removed holds the current parent of the label's group and is only read on the path
			// where an area is selected.
			removed = getParentOfGroup(label.getGuid());
		}

		// Outside any area an inspection layout deletes the label's group, while other layouts
		// park the group under the fallback parent.
		if (selectedArea == null) {
			if (canUndo()) {
				removeLabel(label);
			} else if (!LangUtils.isEmpty(instance)) {
				linkGroupIfPresent(instance, "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00");
			}
			return;
		}

		// Moving into an open area parks a group that is not already under the fallback parent.
		if (!LangUtils.stringsEqualIgnoreCase("h4e5e11f-9ee0-4b66-9596-c0e5547c6e00", removed) && selectedArea.isOpen()) {
			linkGroupIfPresent(instance, "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00");
		}

		// An unlinked label is handed to attachLabel, which decides where its group is created.
		if (LangUtils.isEmpty(instance)) {
			attachLabel(label, selectedArea);
			return;
		}

		// Subtract and open areas cannot own rooms: inspection layouts delete the group, other
		// layouts park it; closed areas adopt it as a child.
		if (isSubtractArea(selectedArea) || selectedArea.isOpen()) {
			if (xml.getLayout().isInspection()) {
				removeLabel(label);
				return;
			} else {
				linkGroupIfPresent(instance, "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00");
			}
		} else {
			linkGroupToArea(instance, selectedArea);
		}

		updateRoomName(instance, label);
		// Flushed only when this full path completes; the early returns above leave saving to the
		// methods they call or skip it.
		TotalXML.getActiveInstance().flush();
	}

	@Override
	public String resolveName(String labelGuid) {
		return TotalXML.getActiveInstance().getGroups().getPathForLabel(labelGuid);
	}

	@Override
	public IGroups getGroups() {
		return TotalXML.getActiveInstance().getGroups();
	}

	@Override
	public void moveLabel(dvLabel label, dvArea selectedArea) {
		Groups groups = TotalXML.getActiveInstance().getGroups();

		//Actions for case when Label is not attached to a Group
		if (LangUtils.isEmpty(groups.getLabel(label.getGuid()))) {
			String areaId = null;
			if (selectedArea != null) {
				areaId = groups.getLabel(selectedArea.getGuid());
			}

			if (LangUtils.isEmpty(areaId)) {
				areaId = "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00";
			}

			String areaGuid = createRoomGroup(label, areaId);
			updateRoomName(areaGuid, label);            //Set the name on the Room item
		}

		if (activityRef.get() != null) {
			// The room is offered to the activity only while the "sketch.roomlink" feature is on,
			// which defaults to true.
			if (activityRef.get().isFeatureEnabled("sketch.roomlink", true)) {
				activityRef.get().addRoom(label.getGuid(), label.getText());
			}
		}
	}

	@Override
	public void removeLabel(dvLabel label) {
		if (LOG.isLoggable(Log.DEBUG)) { LOG.debug("didDeleteLabel: instance=" + label.getGuid()); }

		deleteGroupForItem(label);
	}

	public void setAreaLabelGuid(dvArea area, String groupGuid) {
		Groups groups = TotalXML.getActiveInstance().getGroups();
		groups.put(area.getGuid(), "LABELGUID", groupGuid);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// dismiss clears the field through the dismiss listener, then save builds and shows a
		// fresh popup for the new configuration.
		if (popup != null) {
			popup.dismiss();
			save();
		}
	}

	@Override
	public boolean isReadOnly() {
		// The sketch is read-only whenever the feature manager reports the active layout as not
		// enabled.
		return !FeatureManager.getInstance().isLayoutEnabled(TotalXML.getActiveInstance().getLayout());
	}

	@Override
	public void onAreaSelected(dvArea area) {
		FileEditorActivity activity = activityRef.get();
		// Needs a live activity, an area label for the room text, and the "sketch.roomlink"
		// feature.
		if (activity != null && area.getAreaLabel() != null && activity.isFeatureEnabled("sketch.roomlink", true)) {
			activity.addRoom(area.getGuid(), area.getAreaLabel().getText());
		}
	}

	@Override
	public void clearSelection() {
		if (activityRef.get() != null) {
			activityRef.get().clearSelection();
		}
	}

	@Override
	public boolean canUndo() {
		// True exactly for inspection layouts; editLabel, renameArea and selectArea use it as
		// their inspection switch.
		return TotalXML.getActiveInstance().getLayout().isInspection();
	}

	@Override
	public String getAreaText(dvArea area, String roomGuid) {
		//We do a lookup into the Groups tree.  We want to return the GUID
		//of the Level, which is below the Room (roomGuid)

		Groups groups = TotalXML.getActiveInstance().getGroups();

		//Each Area's guid is stored in the LABELGUID field of its Level

		List<String> levels = groups.getIdsByTypeAndParent("f6201a44-8979-4674-83f5-db104354f215", roomGuid, IGroups.GroupIdType.GUID);
		// Reuses a level under the room that has no linked area, whose LEVELNUMBER parses to the
		// area's floor and whose LEVELNAME equals the area label text (case-sensitive); e.g. floor
		// 1 labelled "Main" matches a level holding "1" and "Main".
		for (String gid : levels) {
			String areaId = groups.getValue("LABELGUID", gid);
			if (LangUtils.isEmpty(areaId)) {
				int level = -1;
				String levelStr = groups.resolve("LEVELNUMBER", gid);
				String levelLabel = groups.resolve("LEVELNAME", gid);
				boolean success = false;
				// A missing or non-numeric level number makes parseInt throw, and that level is
				// skipped instead of failing the lookup.
				try {
					level = Integer.parseInt(levelStr);
					success = true;
				} catch (Throwable ignore) {
				}
				if (success) {
					if (level == area.getFloor()) {
						if (area.getAreaLabel() != null
							&& LangUtils.stringsEqual(levelLabel, area.getAreaLabel().getText()))
						{
							if (LOG.isLoggable(Log.DEBUG)) { LOG.debug("acquireLevelInUnit: Attach to existing Level"); }
							return gid;
						}
					}
				}
			}
		}

		if (LOG.isLoggable(Log.DEBUG)) { LOG.debug("acquireLevelInUnit: Create a new Level for the Area"); }
		// No match means a new level is added under the room and given the area's label text, when
		// there is one, and its floor number.
		Definition levelType = groups.getTypeByGuid("f6201a44-8979-4674-83f5-db104354f215");
		String areaId = groups.addGroupUnderParent(levelType, roomGuid);        //Add a new Level under the Room
		if (area.getAreaLabel() != null) {
			groups.setFieldByGuid(area.getAreaLabel().getText(), "LEVELNAME", areaId);
		}
		groups.setFieldByGuid(Integer.toString(area.getFloor()), "LEVELNUMBER", areaId);
		return areaId;
	}

	@Override
	public String getSketchName() {
		return FilePaths.getAreaTypesPath(TotalXML.getActiveInstance().getLayout());
	}

	@Override
	public void onAreaRemoved(dvArea area) {
		deleteGroupForItem(area);
		updateLevelArea(area);
	}

	@Override
	public String buildAreaLabel(dvArea area, String roomGuid, ModelItem levelGroup) {
		// Returns null at once when the level group has no instance GUID.
		if (LangUtils.isEmpty(levelGroup.getInstanceGuid())) { return null; }

		IGroups groups = getGroups();

		String areaGuid = area.getGuid();

		String onlyLabel = groups.getValue("PARENT", roomGuid);

		String levelInst = levelGroup.getInstanceGuid();
		String rev = levelGroup.getParent() != null ? levelGroup.getParent().getInstanceGuid() : null;
		// When the level GUID is unknown to Groups, the room takes the area link; if the level has
		// a parent, that parent is reparented to the room and the level and the room's PARENT
		// entry are removed, returning the room GUID, otherwise null.
		if (!groups.containsId(levelInst)) {
			groups.put(area.getGuid(), "LABELGUID", roomGuid);
			if (levelGroup.getParent() != null) {
				groups.put(rev, "PARENT", roomGuid);
				groups.removeById(levelInst);
				groups.removeByName(onlyLabel);
				return roomGuid;
			} else {
				return null;
			}
		} else {
			// Otherwise the room's LABELGUID is cleared and the area is linked to the existing
			// level, whose GUID is returned.
			groups.put("", "LABELGUID", roomGuid);
			groups.put(areaGuid, "LABELGUID", levelGroup.getInstanceGuid());
			return levelGroup.getInstanceGuid();
		}
	}

	@Override
	public boolean isModified() {
		// Reports true when there is no active instance and for every non-inspection layout;
		// hasChanges uses the same rule.
		if (TotalXML.getActiveInstance() == null) {
			return true;
		}
		return !TotalXML.getActiveInstance().getLayout().isInspection();
	}

	@Override
	public String translateKey(String val) {
		return TotalXML.getActiveInstance().getFieldValue(val);
	}

	@Override
	public boolean canEditLabel(dvLabel label) {
		// Labels and areas may only be edited or deleted while isLinkedGroup accepts their own
		// GUID as a group id.
		return isLinkedGroup(label.getGuid());
	}

	@Override
	public boolean canDeleteArea(dvArea area) {
		return isLinkedGroup(area.getGuid());
	}

	@Override
	public void onFragmentItems(SketcherFragment frag, List<SketchElement> newItems) {
		// Pruning runs first so stale room groups are deleted and already-linked elements are
		// skipped before the rest are attached.
		assignPlacedItems(frag, removeLinkedItems(newItems));
	}

	@Override
	public void renameArea(dvArea selArea, String roomId, String labelInstanceGuid) {
		// Without a room id there is no parent to link under, so nothing changes.
		if (LangUtils.isEmpty(roomId)) {
			if (LOG.isLoggable(Log.DEBUG)) { LOG.debug("didUpdateArea: Without a parent we don't know what to do"); }
			return;
		}
		Groups groups = TotalXML.getActiveInstance().getGroups();

		String groupGuid = groups.getGuidForArea(selArea);

		// Inspection layouts delete the group of an area that is neither living nor basement; for
		// those two kinds only the name is refreshed after linking.
		if (canUndo()) {
			if (!isLivingArea(selArea) && !isBasementArea(selArea)) {
				deleteGroupForItem(selArea);
			} else {
				// A non-empty labelInstanceGuid skips linking and field updates, and only the
				// shared cleanup and sync below run.
				if (LangUtils.isEmpty(labelInstanceGuid)) {
					if (!LangUtils.isEmpty(groupGuid)) {
						relinkGroup(groupGuid, roomId);
					} else {
						groupGuid = getAreaText(selArea, roomId);
						setAreaLabelGuid(selArea, groupGuid);
					}
					updateLevelName(groupGuid, selArea);
				}
			}
		} else {
			// Other layouts relink an existing level under the room or acquire one through
			// getAreaText, then rewrite all level fields.
			if (LangUtils.isEmpty(labelInstanceGuid)) {
				if (!LangUtils.isEmpty(groupGuid)) {
					relinkGroup(groupGuid, roomId);
				} else {
					groupGuid = getAreaText(selArea, roomId);
					setAreaLabelGuid(selArea, groupGuid);
				}
				updateLevelFields(groupGuid, selArea);
			}
		}

		// Cleanup runs before the label sync so that labels are only linked to groups that survive
		// it.
		cleanupOrphanGroups();

		syncLabelsWithArea(selArea);
		updateLevelArea(selArea);
	}

	@Override
	public void lockArea(dvArea selArea) {
		// Locking only re-links the area's labels; group fields are left as they are.
		syncLabelsWithArea(selArea);
	}

	@Override
	public void save() {
		// Lists recent sketches for the active project; choosing one loads that file into the
		// sketcher fragment.
		popup = new RecentSketchPopup(activityRef.get().getApplicationContext(), TotalXML.getActiveInstance().getProjectId());
		popup.setOnSketchSelectedListener(new RecentSketchPopup.OnSketchSelectedListener() {
			@Override
			public void onSketchSelected(File selected) {
				activityRef.get().getSketcherFragment().canHandleFeature(TotalXML.getActiveInstance().getSketchPath());
				activityRef.get().getSketcherFragment().loadDocument(selected);
			}
		});
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popup = null;
			}
		});
		popup.show(activityRef.get().findViewById(R.id.content_frame));
	}

	@Override
	public SketchCallbacks.SymbolRef findSymbolRef(String category) {
		SketchCallbacks.SymbolRef ref = null;

		Groups groups = TotalXML.getActiveInstance().getGroups();

		ModelNode root = groups.findRootGroup();
		if (root != null) {
			// Needs a root group whose definition has the fixed child type; otherwise the method
			// returns null without adding anything.
			Definition def = (Definition) root.getDefinition().getChild("4489f20f-a4c3-4539-9d87-e55eb5ec5e44");
			if (def != null) {
				String newGuid = groups.addGroupUnderParent(def, root.getInstanceGuid());
				// STRUCTURETYPE is only written for enabled layouts, so on other layouts the new
				// group keeps its default type.
				if (FeatureManager.getInstance().isLayoutEnabled(TotalXML.getActiveInstance().getLayout())) {
					groups.setFieldByGuid(category, "STRUCTURETYPE", newGuid);
				}
				List<String> guids = groups
					.getIdsByTypeAndParent("a9f98354-70fa-4e87-8d3f-43f6d4d2fb31", newGuid, IGroups.GroupIdType.GUID);

				// The ref names the first child of the fixed type under the new group and carries
				// its full path as the category; no such child means a null result.
				if (guids != null && !guids.isEmpty()) {
					ref = new SketchCallbacks.SymbolRef();
					ref.name = guids.get(0);
					ref.category = groups.getFullPath(guids.get(0));
					groups.getValue("TYPEGUID", guids.get(0));
				}
				cleanupOrphanGroups();
			}
		}
		return ref;
	}

	@Override
	public void attachLabel(dvLabel label, dvArea createIn) {
		// Labels without a key map to no type and are ignored.
		if (LangUtils.isEmpty(label.getKey())) { return; }

		TotalXML xml = TotalXML.getActiveInstance();

		if (createIn == null) {
			// Outside any area, non-inspection layouts create a named room group under the
			// fallback parent, while inspection layouts create nothing.
			if (!xml.getLayout().isInspection()) {
				String groupGuid = createRoomGroup(label, "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00");
				updateRoomName(groupGuid, label);            //Set the name on the Room item
			} else {
				LOG.debug("didPlaceLabel: no parent, ignoring");
			}
		} else {
			// Subtract and open areas put the room group under the fallback parent on
			// non-inspection layouts, and this early return skips the flush.
			if (isSubtractArea(createIn) || createIn.isOpen()) {
				if (!xml.getLayout().isInspection()) {
					createRoomGroup(label, "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00");
				}
				return;
			}

			//We check if the label is already attached to a Group and exit if so
			if (!LangUtils.isEmpty(getLabelGroupId(label))) { return; }

			if (LOG.isLoggable(Log.DEBUG)) { LOG.debug("didPlaceLabel: text=" + label.getText() + ", instance=" + label.getGuid()); }

			// Stops when the area has no linked group, since findOrCreateRoomGroup then returns
			// null.
			String roomParentGuid = findOrCreateRoomGroup(label, createIn);
			if (LangUtils.isEmpty(roomParentGuid)) { return; }

			setLabelGuid(roomParentGuid, label);
			updateRoomName(roomParentGuid, label);        //Set the name on the Room GroupID
		}

		xml.flush();
	}

	@Override
	public String lookupText(String guid) {
		// Same two-step lookup as getParentOfGroup, returning the PARENT of the group linked to
		// the given GUID, or null.
		String label = TotalXML.getActiveInstance().getGroups().getLabel(guid);
		if (!LangUtils.isEmpty(label)) {
			return TotalXML.getActiveInstance().getGroups().getValue("PARENT", label);
		}
		return null;
	}

	// Form-based layouts have no structure groups, so an area needs no structure type there.
	@Override
	public boolean isStructureTypeOptional() {
		return TotalXML.getActiveInstance().getLayout().isInspection();
	}

	@Override
	public boolean isAreaVisible(dvArea area) {
		// An area counts as visible when Groups holds an area label for it.
		return TotalXML.getActiveInstance().getGroups().hasAreaLabel(area);
	}

	@Override
	public List<SketchCallbacks.SymbolRef> listSymbolRefs() {
		List<SymbolRef> guids = new ArrayList<SymbolRef>();

		Groups groups = TotalXML.getActiveInstance().getGroups();

		//Only the first location is used
		List<String> locs = groups.getIdsByTypeAndParent("6bb20afa-fea6-4096-9b31-4c2b28641558", null, IGroups.GroupIdType.GUID);
		if (locs.size() < 1) { return guids; }

		// Templates are read only under that first location, and an empty result returns the empty
		// list.
		List<String> templates = groups.getIdsByTypeAndParent("4489f20f-a4c3-4539-9d87-e55eb5ec5e44", locs.get(0),
			IGroups.GroupIdType.GUID);
		if (templates.size() < 1) { return guids; }

		for (String strGuid : templates) {
			List<String> levels = groups.getIdsByTypeAndParent("a9f98354-70fa-4e87-8d3f-43f6d4d2fb31", strGuid, IGroups.GroupIdType.GUID);

			List<SymbolRef> refs = new ArrayList<SymbolRef>();

			// Each ref's name is a child group GUID and its category that group's full path.
			for (String lvlGuid : levels) {
				SymbolRef ref = new SymbolRef();
				ref.name = lvlGuid;
				ref.category = groups.getFullPath(lvlGuid);
				groups.getValue("TYPEGUID", lvlGuid);
				refs.add(ref);
			}

			String type = groups.resolve("STRUCTURETYPE", strGuid);
			// Dwelling refs are inserted at index 0, so later dwelling templates come first; e.g.
			// templates A (garage), B and C (dwellings) yield C's refs, then B's, then A's.
			if (LangUtils.stringsEqualIgnoreCase(type, "DWELLING")) {
				guids.addAll(0, refs);          //Add Dwelling structure types at the top
			} else {
				guids.addAll(refs);
			}
		}
		return guids;
	}

	@Override
	public void selectArea(dvArea selArea) {
		Groups groups = TotalXML.getActiveInstance().getGroups();

		String groupGuid = groups.getGuidForArea(selArea);

		// Mirrors renameArea without any relinking: inspection layouts drop non-living,
		// non-basement area groups or refresh the name, and other layouts rewrite fields only for
		// an already linked group.
		if (canUndo()) {
			if (!isLivingArea(selArea) && !isBasementArea(selArea)) {
				deleteGroupForItem(selArea);
			} else {
				if (!LangUtils.isEmpty(groupGuid)) {
					updateLevelName(groupGuid, selArea);
				}
			}
		} else {
			if (!LangUtils.isEmpty(groupGuid)) {
				updateLevelFields(groupGuid, selArea);
			}
		}

		cleanupOrphanGroups();

		syncLabelsWithArea(selArea);
		updateLevelArea(selArea);
	}

	@Override
	public boolean hasChanges() {
		if (TotalXML.getActiveInstance() == null) {
			return true;
		}
		return !TotalXML.getActiveInstance().getLayout().isInspection();
	}

	@Override
	public boolean isLabelVisible(dvLabel label) {
		// A label is shown only while it is linked to a group.
		return !LangUtils.isEmpty(getLabelGroupId(label));
	}

	@Override
	public GroupsSource getCanvasView() {
		// Returns this object, so canvas group lookups go through getGroups on the active
		// instance.
		return this;
	}
}
