/*
 * Keeps the room list of a report, the ROOM nodes under /REPORT/FIELDDATA/ROOMS, as a tree of
 * groups. Each ROOM node is one group: INSTANCEGUID identifies it, TYPEGUID ties it to a
 * definition parsed from a Groups.xml file, PARENT links it to its parent group, and NUM holds its
 * 1-based position, which is renumbered after every insert or removal. The constructor repairs
 * loaded data in a fixed order before any other call. Edits made through setField feed per-room
 * values into report-level totals and summary fields. Deletion runs recursively, and after a
 * removal or a move the former parent gets back any required child groups. A weakly held listener
 * hears of added, removed and changed rooms.
 */
package com.elvobex.model;

import android.util.Log;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.forms.FormElementsParser;
import com.elvobex.model.forms.GroupXmlParser;
import com.elvobex.sketcher.AreaTypeStore;
import com.elvobex.sketcher.DocumentManager;
import com.elvobex.sketcher.dvArea;
import com.elvobex.sketcher.dvDocument;
import com.elvobex.sketcher.dvLabel;
import com.elvobex.totalmobile.TOTALMobileApplication;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.xml.ParserException;
import com.elvobex.xml.XMLNode;
import com.elvobex.xml.XmlUtil;
import com.elvobex.analytics.Analytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Groups implements IGroups
{
	private TotalXML xml;
	/**
	 * Held weakly, so this object never keeps the listener alive; each notification first checks
	 * that the referent still exists and is skipped once it has been collected.
	 */
	private WeakReference<TotalXML.TotalXMLListener> listener;
	private static final TaggedLogger log = TaggedLogger.forTag("Groups");
	/**
	 * Filled lazily by getFeatures. It stays null while loading fails, so a later call tries the
	 * load again.
	 */
	private Map<String,ElementDefinition> featureCache;

	/**
	 * The order of these steps matters. normalizeRoomCounts may drop the whole ROOMS node, and
	 * verifyGroups then recreates it through findNode with create set, seeding required groups
	 * into an empty list. sortRooms puts rooms in NUM order before anything looks them up by
	 * number. fixRoomData runs last and renumbers, so NUM matches position after every addition
	 * and removal above.
	 */
	public Groups(TotalXML xml, TotalXML.TotalXMLListener listener)
	{
		super();
		this.xml = xml;
		this.listener = new WeakReference<>(listener);
		normalizeRoomCounts();
		sortRooms();
		verifyGroups(xml.getLayout());
		convertLevelGroups();
		fixRoomData(xml);
	}

	@Override
	public boolean exists(String guid){
		return isUnderRoot(new String[]{guid});
	}
	/**
	 * A unit after the first of its building: addGroupUnderParent names it "Accessory".
	 */
	@Override
	public boolean isAccessoryGroup(String guid){
		// Both tests read attributes of the ROOM node, not child elements, and ignore case.
		// addGroupUnderParent names a unit "Accessory", and createRoomNode copies that name into
		// DESCRIPTION.
		return LangUtils.stringsEqualIgnoreCase(getValue("TYPEGUID", guid), UNIT_GUID)
				&& LangUtils.stringsEqualIgnoreCase(getValue("DESCRIPTION", guid), "Accessory");
	}
    @Override
	public void put(String value, String field, String guid){
		if(!xml.isOpen() || LangUtils.isEmpty(guid))
			return;
		if(value == null)
			value = "";
		XMLNode room = findRoomNode(guid, false);
		if(room == null)
			return;
		String oldValue = room.getAttribute(field);
		if(oldValue == null)
			oldValue = "";
		if(!oldValue.equals(value)){
			room.setAttribute(field, value);
			room.setDirty(true);
            // Totals depend on the parent, through its LEVELCALCTYPE and LEVELBELOWGRADE, so a
            // move can change whether this room is counted.
            if(LangUtils.stringsEqualIgnoreCase("PARENT", field)){
                //we changed rooms, so we need to update our room totals
                refreshRoomTotals();
            }
		}
	}
	@Override
	public final String getValue(String field, String guid){
		if(!xml.isOpen() || LangUtils.isEmpty(guid))
			return null;
		XMLNode room = findRoomNode(guid, false);
		if(room == null)
			return "";
		return room.getAttribute(field);
	}
	/**
	 * Goes through the room number, so the value lands as a child element via setField and takes
	 * part in the roll-ups. An unknown guid gives number 0, which is passed on as it is.
	 */
	public final boolean setFieldByGuid(String value, String field, String guid){
		int roomNum = getNumByGuid(guid);
		return setField(roomNum, field, value);
	}
	@Override
	public final String resolve(String field, String guid){
		if(!xml.isOpen() || LangUtils.isEmpty(guid))
			return null;
		XMLNode room = findRoomNode(guid, false);
		if(room == null)
			return null;
		XMLNode child = room.childNamed(field, false);
		if(child == null)
			return null;
		return child.getValue();
	}
	/**
	 * Scans every room in document order, whatever its parent, and compares types without regard
	 * to case.
	 */
	public List<String> getGuidsByType(String typeGuid){
		List<String> list = new ArrayList<>();
		XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(rooms == null || rooms.getChildren() == null)
			return list;
		for(int i = 0; i < rooms.getChildren().size(); i++){
			XMLNode room = rooms.getChildren().get(i);
			if(LangUtils.stringsEqualIgnoreCase(room.getAttribute("TYPEGUID"), typeGuid))
				list.add(room.getAttribute("INSTANCEGUID"));
		}
		return list;
	}
	@Override
	public List<String> listIds(String parentGuid, GroupIdType type){
		List<String> list = new ArrayList<>();
		XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(rooms == null)
			return list;
		for(XMLNode room : rooms.getChildren()){
			String roomParent = room.getAttribute("PARENT");
			if(!LangUtils.stringsEqualIgnoreCase(roomParent, parentGuid))
				continue;
			if(type == GroupIdType.NUM)
				list.add(room.getAttribute("NUM"));
			else
				list.add(room.getAttribute("INSTANCEGUID"));
		}
		return list;
	}
	/**
	 * Same scan as listIds with guid output, but a closed report or an empty parent guid returns
	 * an empty list before any lookup.
	 */
	public List<String> getChildGuids(String parentGuid){
		List<String> list = new ArrayList<>();
		if(!xml.isOpen() || LangUtils.isEmpty(parentGuid))
			return list;
		XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(rooms == null || rooms.getChildren().size() == 0)
			return list;
		for (XMLNode room : rooms.getChildren()){
			String roomParent = room.getAttribute("PARENT");
			if(LangUtils.stringsEqualIgnoreCase(parentGuid, roomParent))
				list.add(room.getAttribute("INSTANCEGUID"));
		}
		return list;
	}
	/**
	 * The test reads an attribute of each child's type definition, not of the child instance. For
	 * example, with fieldName "Type" and value "Room" it returns the children whose definitions
	 * are rooms. A definition file that fails to load or parse is swallowed, leaving the list
	 * empty or partly filled.
	 */
	public List<String> getChildGuidsByField(String guid, String fieldName, String value){
		List<String> list = new ArrayList<>();
		try{
			GroupsList groups = loadGroupsList();
			XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
			if(rooms == null)
				return list;
			for(XMLNode room : rooms.getChildren()){
				String child = room.getAttribute("PARENT");
				if(!LangUtils.stringsEqualIgnoreCase(child, guid))
					continue;
				Definition def = groups.findGroup(room.getAttribute("TYPEGUID"));
				if(def == null)
					continue;
				String fieldValue = def.getAttribute(fieldName);
				if(LangUtils.stringsEqualIgnoreCase(fieldValue, value))
					list.add(room.getAttribute("INSTANCEGUID"));
			}
		}catch(Throwable t){}
		return list;
	}
	/**
	 * Uses the same definition-attribute test as getChildGuidsByField but stops at the first
	 * match. A load failure yields false.
	 */
	public boolean hasChildWithField(String guid, String fieldName, String value){
		try{
			GroupsList groups = loadGroupsList();
			XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
			if(rooms == null)
				return false;
			for(XMLNode room : rooms.getChildren()){
				String child = room.getAttribute("PARENT");
				if(!LangUtils.stringsEqualIgnoreCase(child, guid))
					continue;
				Definition def = groups.findGroup(room.getAttribute("TYPEGUID"));
				if(def == null)
					continue;
				String fieldValue = def.getAttribute(fieldName);
				if(LangUtils.stringsEqualIgnoreCase(fieldValue, value))
					return true;
			}
		}catch(Throwable t){}
		return false;
	}
    public List<ModelItem> getAllGroups(){
        return loadGroups(false);
    }
	@Override
	public List<ModelItem> getTopLevelGroups(){
		return loadGroups(true);
	}

    /**
     * Walks definitions in Groups.xml order. The instances that getIdsByTypeAndParent matches with
     * a null parent guid become roots, and each root grows its subtree through buildGroupTree.
     * With topLevelOnly set, definitions without the top-level flag are skipped at every depth. A
     * failure is logged and the items built so far are returned.
     */
    private List<ModelItem> loadGroups(boolean topLevelOnly){
	    List<ModelItem> list = new ArrayList<>();
	    try{
		    GroupsList groups = loadGroupsList();
		    for(int i = 0; i < groups.size(); i++){
			    Definition def = groups.get(i);
			    if(topLevelOnly && !def.isAttributeTrue(Definition.KEY_TOP_LEVEL))
				    continue;
			    List<String> instanceGuids = getIdsByTypeAndParent(def.getPath(), null, GroupIdType.GUID);
			    for(String instanceGuid : instanceGuids){
				    ModelNode node = buildGroupTree(def, instanceGuid, topLevelOnly);
				    list.add(node);
			    }
		    }
	    }catch(Throwable t){
		    log.exception("getGroups", t);
	    }
	    return list;
    }

	/**
	 * Recurses through the definition's child map. For each child definition it looks up instances
	 * whose TYPEGUID is that child's path and whose PARENT is this instance, so the model tree
	 * mirrors the definitions crossed with the PARENT links.
	 */
	private ModelNode buildGroupTree(IDefinition def, String instanceGuid, boolean topLevelOnly){
		XMLNode node = findRoomNode(instanceGuid, true);
		ModelNode modelNode = new ModelNode(node, def);
		for(IDefinition child : def.getChildMap().values()){
			if(topLevelOnly && !child.isAttributeTrue(Definition.KEY_TOP_LEVEL))
				continue;
			List<String> instances = getIdsByTypeAndParent(child.getPath(), instanceGuid, GroupIdType.GUID);
			for(String id : instances){
				ModelNode childNode = buildGroupTree(child, id, topLevelOnly);
				modelNode.addChild(childNode);
			}
		}
		return modelNode;
	}
	public boolean isBathType(String typeGuid){
		Definition def = getTypeByGuid(typeGuid);
		if(def == null)
			return false;
		return def.isBathSubtype();
	}
	public boolean isKitchenType(String typeGuid){
		Definition def = getTypeByGuid(typeGuid);
		if(def == null)
			return false;
		return def.isKitchenSubtype();
	}
	/**
	 * A room counts as above grade unless its parent room has a LEVELBELOWGRADE child whose value
	 * is "yes", ignoring case. A room with no parent, or whose parent cannot be found, counts as
	 * above grade.
	 */
	private boolean isAboveGrade(XMLNode currentRoom, XMLNode rooms){
		XMLNode parentRoom = findParentRoom(currentRoom, rooms);
		if(parentRoom != null){
			XMLNode below = parentRoom.childNamed("LEVELBELOWGRADE", false);
            return !(below != null && LangUtils.stringsEqualIgnoreCase(below.getValue(), "yes"));
        }
		return true;
	}
	/**
	 * The recursive calls pass isRecursive as true, so only the outermost call restores required
	 * groups under the deleted group's former parent. That parent guid is read before anything is
	 * removed.
	 */
	private final void deleteGroup(String instanceGuid, boolean promptToDelete, boolean isRecursive){
		if(!xml.isOpen() || LangUtils.isEmpty(instanceGuid))
			return;
		if(log.isLoggable(Log.DEBUG))
			log.debug("deleteGroup: " + instanceGuid);
		XMLNode room = findRoomNode(instanceGuid, false);
		if(room == null)
			return;
		String parent = room.getAttribute("PARENT");
		//children are deleted first, bottom-most upward
		List<String> children = getChildGuids(instanceGuid);
		for(int i = 0; i < children.size(); i++){
			String child = children.get(i);
			deleteGroup(child, promptToDelete, true);
		}
		// Taken before removal because renumbering changes NUM. A missing or non-numeric NUM makes
		// parseInt throw here.
		int roomNum = Integer.parseInt(room.getAttribute("NUM"));
		if(LangUtils.isReferenceAlive(listener))
			listener.get().onRoomRemoved(roomNum);
		if(promptToDelete)
			xml.getForms().clearRoomPhotos(xml, roomNum);
		// now reset all fields we've stored in the xml that can be altered depending upon what's in the room
		clearRoomFields(room);
		// Renumbers the remaining rooms, so roomNum may now belong to a different room; the photo
		// calls below use the number captured before removal.
		removeRoomNode(room);
		updateRoomTotals(true);
		if(promptToDelete)
			xml.getForms().deleteInteriorPhotos(roomNum);
		else
			xml.getForms().clearInteriorPhoto(roomNum);
		String typeGuid = room.getAttribute("TYPEGUID");
		// Analytics errors, including a type that has no definition, are caught and ignored so the
		// deletion still completes.
		try{
			GroupsList groups = loadGroupsList();
			Definition group = groups.findGroup(typeGuid);
			if(LangUtils.stringsEqualIgnoreCase(group.getAttribute(Definition.KEY_TYPE),
					Definition.TYPE_ROOM)){
				Analytics.AnalyticsParams map = new Analytics.AnalyticsParams();
				map.put("group_description", group.getName());
				Analytics.logEvent("rooms_delete_room", map.build());
			}else{
				Analytics.AnalyticsParams map = new Analytics.AnalyticsParams();
				map.put("group_description", group.getName());
				Analytics.logEvent("groups_delete_group", map.build());
			}
		}catch(Throwable t){}
		if(!isRecursive){
			removeByName(parent);
		}
	}
	/**
	 * Renumbering keeps NUM contiguous: removing room 2 of 4 turns the old rooms 3 and 4 into 2
	 * and 3.
	 */
	private void removeRoomNode(XMLNode room){
		XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(rooms == null || rooms.getChildren().size() == 0)
			return;
		rooms.getChildren().remove(room);
		renumberRooms(rooms);
		rooms.setDirty(true);
	}
	/**
	 * Nothing happens when the new parent equals the old one, ignoring case. Otherwise the move is
	 * written as an attribute, and the old parent gets back any required child group it lost.
	 */
	public void changeParent(String instanceGuid, String parentGuid){
		String oldParent = getValue("PARENT", instanceGuid);
		if(LangUtils.stringsEqualIgnoreCase(parentGuid, oldParent))
			return;
		put(parentGuid, "PARENT", instanceGuid);
		removeByName(oldParent);
	}
	/**
	 * Depth-first and pre-order: the first item whose INSTANCEGUID matches, ignoring case, is
	 * returned, checking each item before its descendants.
	 */
	private ModelItem findGroupNode(List<ModelItem> nodes, String instanceGuid){
		ModelItem match = null;
		for(ModelItem item : nodes){
			if(LangUtils.stringsEqualIgnoreCase(item.getXmlValue("INSTANCEGUID"), instanceGuid))
				return item;
			if(match == null && item.getChildren() != null && !item.getChildren().isEmpty())
				match = findGroupNode(item.getChildren(), instanceGuid);
			if(match != null)
				break;
		}
		return match;
	}
	/**
	 * Assigns NUM as position plus one to every child of ROOMS, whatever its node name, and marks
	 * each child and its subtree dirty so the new numbers are saved.
	 */
	private void renumberRooms(XMLNode rooms){
		for(int i = 0; i < rooms.getChildren().size(); i++){
			XMLNode room = rooms.getChildren().get(i);
			room.setAttribute("NUM", Integer.toString(i+1));
			room.setDirtyAll(true);
		}
	}
	/**
	 * Opens the layout's area-type store on every call and returns null on any failure, including
	 * a missing file.
	 */
	public dvArea.CalcMode getLevelCalcMode(String levelName){
		try{
			AreaTypeStore areaTypes = new AreaTypeStore(TOTALMobileApplication.getAppContext(), FilePaths.getAreaTypesPath(xml.getLayout()));
			return areaTypes.getCalcMode(levelName);
		}catch(Throwable t){}
		return null;
	}
	/**
	 * Picks the level's calc type in priority order: the calc mode of the sketch area linked
	 * through LABELGUID, then the mode the area-type store gives for the level's LEVELNAME, then
	 * LIVING if the level sits under the building and NON_LIVING if not.
	 */
	private void initLevelCalcType(XMLNode room){
		String guid = room.getAttribute("INSTANCEGUID");
		dvArea area = findAreaByLabel(guid);
		if(area != null){
			String value = getCalcModeCaption(area.getCalcMode());
			setFieldByGuid(value, "LEVELCALCTYPE", guid);
			return;
		}
		boolean calcTypeSet = false;
		XMLNode child = room.childNamed("LEVELNAME", false);
		if(child != null && !LangUtils.isEmpty(child.getValue())){
			String name = child.getValue();
			dvArea.CalcMode mode = getLevelCalcMode(name);
			String value = getCalcModeCaption(mode);
			if(!LangUtils.isEmpty(value)){
				setFieldByGuid(value, "LEVELCALCTYPE", guid);
				calcTypeSet = true;
			}
		}
		if(!calcTypeSet){
			if(exists(guid))
				setFieldByGuid(getCalcModeCaption(dvArea.CalcMode.LIVING), "LEVELCALCTYPE", guid);
			else
				setFieldByGuid(getCalcModeCaption(dvArea.CalcMode.NON_LIVING), "LEVELCALCTYPE", guid);
		}
	}
	/**
	 * The caption is the quick-list item at the mode's ordinal in the first list of
	 * LEVELCALCTYPE_DROP; for example, a mode with ordinal 1 maps to the second item. If the list
	 * is missing or shorter than the number of CalcMode constants, the result is "", as it is for
	 * a null mode.
	 */
	public String getCalcModeCaption(dvArea.CalcMode calcMode){
		if(calcMode == null)
			return "";
		QuickList quickList = getQuickList(xml.getMajorForm(), "LEVELCALCTYPE_DROP");
		String value = "";
		if(quickList != null){
			List<QuickListItem> listItems = quickList.getList(0);
			if(listItems != null && listItems.size() >= dvArea.CalcMode.values().length){
				QuickListItem item = listItems.get(calcMode.ordinal());
				if(item != null)
					value = item.getValue();
			}
		}
		return value;
	}
	/**
	 * A friendly-name match wins. Otherwise every list of LEVELCALCTYPE_DROP is searched for an
	 * item equal to calcType, case-sensitively, and the item's position picks the enum constant by
	 * ordinal, the reverse of getCalcModeCaption. The break leaves only the inner loop, so a match
	 * in a later list overrides one found earlier.
	 */
	public dvArea.CalcMode parseCalcMode(String calcType){
		if(LangUtils.isEmpty(calcType))
			return null;
		QuickList quickList = getQuickList(xml.getMajorForm(), "LEVELCALCTYPE_DROP");
		dvArea.CalcMode mode = dvArea.CalcMode.fromFriendlyName(calcType);
		if(mode != null)
			return mode;
		if(quickList != null){
			for(int i = 0; i < quickList.getListCount(); i++){
				List<QuickListItem> listItems = quickList.getList(i);
				for(QuickListItem item : listItems){
					if(LangUtils.stringsEqual(item.getValue(), calcType)){
						mode = dvArea.CalcMode.values()[listItems.indexOf(item)];
						break;
					}
				}
			}
		}
		return mode;
	}
	/**
	 * Delegates to the area-type store's floor-number parsing and returns 0 on any failure.
	 */
	public int getCalcTypeIndex(String calcType){
		try{
			AreaTypeStore areaTypes = new AreaTypeStore(TOTALMobileApplication.getAppContext(), FilePaths.getAreaTypesPath(xml.getLayout()));
			return areaTypes.parseFloorNumber(calcType);
		}catch(Throwable t){}
		return 0;
	}
	/**
	 * For bath rooms and, separately, kitchen rooms, keeps the improvement type with the highest
	 * UpdateType rank together with that room's years. Both start at "", which ranks -1, so a room
	 * whose type is unknown also ranks -1 and never wins. For example, baths with "Updated" (rank
	 * 2) and "Remodeled" (rank 3) set DP_BATHTYP to "Remodeled". On a tie the earlier room by NUM
	 * is kept, and report fields are written only when a type was found.
	 */
	protected void updateBathAndKitchen(){
		if(log.isLoggable(Log.DEBUG))
			log.debug("updateBathAndKitchenImprovements");
		int rooms = countRooms();
		if(rooms == 0)
			return;
		String dpBathTyp = "";
		String dpBathAge = "";
		String dpKitTyp = "";
		String dpKitAge = "";
		for(int i = 1; i <= rooms; i++){
			String typeGuid = getRoomField(i, "TYPEGUID");
			String updateType = getRoomFieldValue(i, "ROOM_IMPROVEMENTTYPE");
			String updateYears = getRoomFieldValue(i, "ROOM_IMPROVEMENTYEARS");
			// The bath test comes first, so a type that is both bath and kitchen counts as bath
			// only.
			if(isBathType(typeGuid)){
				if(UpdateType.ordinalOf(updateType) > UpdateType.ordinalOf(dpBathTyp)){
					dpBathTyp = updateType;
					dpBathAge = updateYears;
				}
			}else if(isKitchenType(typeGuid)){
				if(UpdateType.ordinalOf(updateType) > UpdateType.ordinalOf(dpKitTyp)){
					dpKitTyp = updateType;
					dpKitAge = updateYears;
				}
			}
		}
		if(!LangUtils.isEmpty(dpBathTyp)){
			xml.setValue(dpBathTyp, "DP_BATHTYP");
			xml.setValue(dpBathAge, "DP_BATHAGE");
		}
		if(!LangUtils.isEmpty(dpKitTyp)){
			xml.setValue(dpKitTyp, "DP_KITTYP");
			xml.setValue(dpKitAge, "DP_KITAGE");
		}
	}
	public boolean isTypeGuid(String instanceGuid, String typeGuid){
		String type = getValue("TYPEGUID", instanceGuid);
		return LangUtils.stringsEqualIgnoreCase(type, typeGuid);
	}
	/**
	 * Matches on INSTANCEGUID. The create flag is passed straight to findNode, so a true value
	 * lets findNode create the node.
	 */
	private XMLNode findRoomNode(String guid, boolean create){
		if(LangUtils.isEmpty(guid))
			return null;
		Map<String,String> match = new HashMap<>();
		match.put("INSTANCEGUID", guid);
		return xml.findNode("/REPORT/FIELDDATA/ROOMS/ROOM", match, create);
	}
	@Override
	public final String getValueOr(String field, String parentGuid){
		if(LangUtils.isEmpty(parentGuid))
			return null;
		Map<String,String> match = new HashMap<>();
		match.put("PARENT", parentGuid);
		XMLNode room = xml.findNode("/REPORT/FIELDDATA/ROOMS/ROOM", match, false);
		if(room == null)
			return null;
		return room.getAttribute(field);
	}
    @Deprecated
    private XMLNode findRoomByNum(int roomNum, boolean create){
	    Map<String,String> match = new HashMap<>();
	    match.put("NUM", Integer.toString(roomNum));
        return xml.findNode("/REPORT/FIELDDATA/ROOMS/ROOM", match, create);
    }
	@Override
	public ModelItem findRecord(String instanceGuid){
		return findGroupNode(getAllGroups(), instanceGuid);
	}

	/**
	 * Counts rooms whose childTag element has a non-empty value, then writes the count and an "X"
	 * flag (or "") at report level. For example, two rooms with a fireplace value give
	 * AMNFIREPLACE "2" and AMNFIREPLC_YES "X". A zero count without promptToCreate leaves both
	 * fields untouched.
	 */
	private void countRoomsWith(String childTag, String fieldName, String fieldNameBool, boolean promptToCreate){
		XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(rooms == null || rooms.getChildren().size() == 0)
			return;
		int count = 0;
		for(XMLNode room : rooms.getChildren()){
			XMLNode child = room.findChild(childTag, room, false);
			if(child == null)
				continue;
			if(!LangUtils.isEmpty(child.getValue()))
				count++;
		}
		if(count > 0 || promptToCreate){
			xml.setValue(Integer.toString(count), fieldName);
			xml.setValue(count > 0 ? "X" : "", fieldNameBool);
		}
	}
	/**
	 * Non-bath rooms feed INTFLOORS; bath rooms feed INTBATHFLOOR through updateBathFloors, from
	 * the same ROOM_FLOOR element.
	 */
	private void updateFloors(boolean promptToCreate){
		NodeFilter filter = new NodeFilter(){
			@Override
			public boolean accept(XMLNode node){
				String typeGuid = node.getAttribute("TYPEGUID");
				return !isBathType(typeGuid);
			}
		};
		joinFieldValues("ROOM_FLOOR", "INTFLOORS", promptToCreate, filter);
	}

	private void updateBathFloors(boolean promptToCreate){
		NodeFilter filter = new NodeFilter(){
			@Override
			public boolean accept(XMLNode node){
				String typeGuid = node.getAttribute("TYPEGUID");
				return isBathType(typeGuid);
			}
		};
		joinFieldValues("ROOM_FLOOR", "INTBATHFLOOR", promptToCreate, filter);
	}

	private void updateFireplace(boolean promptToCreate){
		countRoomsWith("AMNFIREPLC_YES", "AMNFIREPLACE", "AMNFIREPLC_YES", promptToCreate);
	}

	/**
	 * Compares ignoring case and needs a non-null name, since equalsIgnoreCase is called on
	 * fieldName itself.
	 */
	private boolean isKitchenAppliance(String fieldName){
		return fieldName.equalsIgnoreCase("KITREFRIGERATOR") ||
		fieldName.equalsIgnoreCase("KITRANGE") ||
		fieldName.equalsIgnoreCase("KITMICROWAVE") ||
		fieldName.equalsIgnoreCase("KITWASHERDRYER") ||
		fieldName.equalsIgnoreCase("KITDISPOSAL") ||
		fieldName.equalsIgnoreCase("KITDISHWASHER") ||
				fieldName.equalsIgnoreCase("KITOTHERAPPL");
	}

	/**
	 * Each kitchen appliance field becomes a report-level "X" when any room, of any type, has a
	 * value for it. INTAPPLIANCES instead joins the text values of kitchen rooms. Any other field
	 * name does nothing here.
	 */
	private void updateAppliance(String fieldName, boolean promptToCreate){
		XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(rooms == null || rooms.getChildren().size() == 0)
			return;
		if(isKitchenAppliance(fieldName)){
			int count = 0;
			for(XMLNode room : rooms.getChildren()){
				XMLNode child = room.findChild(fieldName, room, false);
				if(child == null)
					continue;
				if(!LangUtils.isEmpty(child.getValue()))
					count++;
			}
			if(count > 0 || promptToCreate){
				xml.setValue(count > 0 ? "X" : "", fieldName);
			}
		}else if(fieldName.equalsIgnoreCase("INTAPPLIANCES")){
			NodeFilter filter = new NodeFilter(){
				@Override
				public boolean accept(XMLNode node){
					String typeGuid = node.getAttribute("TYPEGUID");
					return isKitchenType(typeGuid);
				}
			};
			joinFieldValues(fieldName, fieldName, promptToCreate, filter);
		}
	}

	private void updateBathWainscot(boolean promptToCreate){
		// INTBATHWAINSCOT is the wainscot for all bath rooms
		NodeFilter filter = new NodeFilter(){
			@Override
			public boolean accept(XMLNode node){
				String typeGuid = node.getAttribute("TYPEGUID");
				return isBathType(typeGuid);
			}
		};
		joinFieldValues("INTBATHWAINSCOT", "INTBATHWAINSCOT", promptToCreate, filter);
	}


	/**
	 * Rebuilds the three totals from scratch rather than adjusting them: they are cleared to ""
	 * and each qualifying room adds one. The increments in modifyRoomCount and
	 * modifyTotalRoomCount read that empty value as zero. If the preference is off nothing
	 * changes, and with no ROOM nodes and no promptToCreate the existing totals are kept.
	 */
	private void updateRoomTotals(boolean promptToCreate){
		//read the user's preference, return if totals should be shown/entered
		if(!TOTALMobilePreferences.getPreferences().isRoomsUpdateCount())
			return;
		XMLNode parent = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(parent == null)
			return;
		int roomCount = 0;
		List<XMLNode> children = parent.getChildren();
		for(XMLNode node : children){
			if(node.getName().equalsIgnoreCase("ROOM"))
				roomCount++;
		}
		if(roomCount == 0 && !promptToCreate)
			return;
		// totals are cleared first then filled up based upon the rooms
		xml.setValue("", "RMSAGTOTROOMS");
		xml.setValue("", "RMSAGTOTBEDROOMS");
		xml.setValue("", "RMSAGTOTBATHS");
		for(XMLNode room : parent.getChildren()){
            // get the data attached to the group id
			String typeGuid = room.getAttribute("TYPEGUID");
			// Only definitions whose "Type" attribute equals "Room" exactly, case-sensitively, are
			// counted.
			Definition def = getTypeByGuid(typeGuid);
            // must specifically be a room
			if(def == null || !LangUtils.stringsEqual(def.getAttribute("Type"), "Room"))
                continue;
			boolean roomExists = exists(room.getAttribute("INSTANCEGUID"));
			// A room counts only if it is under the building, its parent level is LIVING, its
			// ROOM_COUNT is set and its parent is not below grade. For example, two such rooms of
			// a type in the bedroom list give RMSAGTOTBEDROOMS "2" and RMSAGTOTROOMS "2".
			if(roomExists && isLivingRoom(room) && hasRoomCount(room, parent) && isAboveGrade(room, parent)){
				modifyRoomCount(typeGuid, 1);
                modifyTotalRoomCount(typeGuid, 1);
            }
		}
	}

	/**
	 * Always false for inspection layouts. Otherwise the ROOM_COUNT child is created when missing,
	 * a side effect, and any non-empty value counts, such as the "X" that createRoomNode writes.
	 */
	private boolean hasRoomCount(XMLNode room, XMLNode parent){
		if(xml.getLayout().isInspection())
			return false;
	    XMLNode countNode = room.childNamed("ROOM_COUNT", true);
	    return !LangUtils.isEmpty(countNode.getValue());
    }

	/**
	 * Reads the parent's LEVELCALCTYPE child element, not the room's own. Inspection layouts
	 * always give false, so for them updateRoomTotals clears the totals and counts nothing.
	 */
	private boolean isLivingRoom(XMLNode room){
		if(xml.getLayout().isInspection())
			return false;
		String parentGuid = room.getAttribute("PARENT");
		String parentCalcType = resolve("LEVELCALCTYPE", parentGuid);
		dvArea.CalcMode mode = parseCalcMode(parentCalcType);
		return mode != null && dvArea.CalcMode.LIVING == mode;
	}

	/**
	 * Looks only among the direct children of rooms. An empty PARENT gives null without any
	 * search.
	 */
	private XMLNode findParentRoom(XMLNode currentRoom, XMLNode rooms){
		String parentGuid = currentRoom.getAttribute("PARENT");
		if(LangUtils.isEmpty(parentGuid))
			return null;
		Map<String,String> match = new HashMap<>();
		match.put("INSTANCEGUID", parentGuid);
		return rooms.findMatchingChild("ROOM", match, false);
	}

	private void updateTrim(boolean promptToCreate){
		NodeFilter filter = new NodeFilter(){
			@Override
			public boolean accept(XMLNode node){
				String typeGuid = node.getAttribute("TYPEGUID");
				return !isBathType(typeGuid);
			}
		};
		// Bath rooms are excluded from INTTRIM, as they are from INTWALLS below.
		joinFieldValues("ROOM_TRIM", "INTTRIM", promptToCreate, filter);
	}
	private void updateWalls(boolean promptToCreate){
		NodeFilter filter = new NodeFilter(){
			@Override
			public boolean accept(XMLNode node){
				String typeGuid = node.getAttribute("TYPEGUID");
				return !isBathType(typeGuid);
			}
		};
		joinFieldValues("ROOM_WALLS", "INTWALLS", promptToCreate, filter);
	}
	private void updateTv(boolean promptToCreate){
		countRoomsWith("AMNWDSTV_YES", "AMNWDSTV_NUM", "AMNWDSTV_YES", promptToCreate);
	}
	/**
	 * Skipped for inspections, and also when no room carries the fixed instance guid that
	 * addGroupUnderParent assigns to one particular type. Rooms still holding the legacy GUID
	 * attribute get it renamed to INSTANCEGUID. Every room other than job rooms and that
	 * fixed-guid room gets the fixed guid as PARENT when it has none, and level rooms without
	 * LEVELCALCTYPE get one computed. The final renumber keeps NUM contiguous.
	 */
	private void fixRoomData(TotalXML xml){
    	if(xml.getLayout().isInspection())
    	    return;
    	XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, true);
    	if(rooms == null)
    		return;
	    Map<String,String> match = new HashMap<>();
	    match.put("INSTANCEGUID", "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00");
    	XMLNode root = rooms.findMatchingChild("ROOM", match, false);
    	if(root == null)
    	    return;
    	for(int i = 0; i < rooms.getChildren().size(); i++){
    	    XMLNode room = rooms.getChildren().get(i);
    	    String instanceGuid = room.getAttribute("GUID");
    	    if(LangUtils.isEmpty(room.getAttribute("INSTANCEGUID")) && !LangUtils.isEmpty(instanceGuid))
    	        room.renameAttribute("GUID", "INSTANCEGUID");
    	    if(LangUtils.stringsEqualIgnoreCase(room.getAttribute("TYPEGUID"), JOB_GUID) || LangUtils.stringsEqualIgnoreCase(room.getAttribute("INSTANCEGUID"), "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00"))
    	    	continue;
    	    String parentGuid = room.getAttribute("PARENT");
    	    if(LangUtils.isEmpty(parentGuid))
    	        room.setAttribute("PARENT", "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00");
    	    if(LangUtils.stringsEqual(room.getAttribute("TYPEGUID"), LEVEL_NAME_GUID)){
    	        XMLNode levelCalcType = room.childNamed("LEVELCALCTYPE", false);
	            // initLevelCalcType writes through setFieldByGuid, which finds the room by NUM, so
	            // it relies on NUM being current at this point.
	            if(levelCalcType == null || LangUtils.isEmpty(levelCalcType.getValue()))
	                initLevelCalcType(room);
            }
        }
    	if(rooms != null)
    	    renumberRooms(rooms);
	}
	/**
	 * Orders the live child list in place by NUM. A missing or unparseable NUM counts as 0 and
	 * sorts first. Collections.sort is stable, so equal numbers keep their document order. NUM
	 * values are not rewritten here.
	 */
	private void sortRooms(){
		XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(rooms == null || rooms.getChildren().size() == 0)
			return;
		Comparator<XMLNode> comparator = new Comparator<XMLNode>(){
			@Override
			public int compare(XMLNode lhs, XMLNode rhs){
				int lval = XmlUtil.parseInt(lhs.getAttribute("NUM"), 0);
				int rval = XmlUtil.parseInt(rhs.getAttribute("NUM"), 0);
				if(lval == rval)
					return 0;
				return lval < rval ? -1 : 1;
			}
		};
		Collections.sort(rooms.getChildren(), comparator);
	}
	/**
	 * emptyRooms is decided before required groups are added, so only a report that loaded with no
	 * rooms, outside inspections, gets the building and level defaults below. A required
	 * definition is added under the root only when no room of its type exists anywhere. Only
	 * file-not-found and parse errors are caught; any other exception leaves the constructor.
	 */
	private void verifyGroups(Layout layout){
		try{
			boolean emptyRooms = false;
			XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, true);
			if(rooms == null)
				return;
			if(layout.isInspection() == false && (rooms.getChildren() == null || rooms.getChildren().isEmpty()))
				emptyRooms = true;
			GroupsList groups = loadGroupsList(layout);
			for(Definition def : groups){
				// required groups are added when missing
				if(def.isAttributeTrue(Definition.KEY_REQUIRED) && !hasRoomOfType(def.getPath()))
					addGroupUnderParent(def, ModelNode.ROOT_PARENT_GUID);
			}
			if(emptyRooms)
			{
				for(XMLNode room : rooms.getChildren()){
					if(LangUtils.stringsEqualIgnoreCase(room.getAttribute("TYPEGUID"), BUILDING_GUID)){
						// The children are re-pointed before the building's INSTANCEGUID changes,
						// because listIds finds them by the old guid.
						for(String child : listIds(room.getAttribute("INSTANCEGUID"), GroupIdType.GUID))
							put(STRUCTURETYPE_JOB_ID, "PARENT", child);
						room.setAttribute("INSTANCEGUID", STRUCTURETYPE_JOB_ID);
						XMLNode structType = room.findChild("STRUCTURETYPE", room, true);
						if(structType != null)
							structType.setValue(STRUCTURETYPE_DWELLING);
						continue;
					}
					if(LangUtils.stringsEqualIgnoreCase(room.getAttribute("TYPEGUID"), LEVEL_NAME_GUID)){
						XMLNode levelName = room.findChild("LEVELNAME", room, true);
						if(levelName != null)
							levelName.setValue("First Floor");
						XMLNode levelNumber = room.findChild("LEVELNUMBER", room, true);
						if(levelNumber != null)
							levelNumber.setValue("1");
					}
				}
			}
		}catch(FileNotFoundException | ParserException t){
			log.errorWithThrowable("verifyGroups", "exception encountered: " + t.getMessage(), t);
		}
	}
	static final String BUILDING_GRADE_GUID = "4587a504-34e3-4fb8-a84d-79d70701ffb1";
	static final String LEVEL_NAME_GUID = "f6201a44-8979-4674-83f5-db104354f215";
	static final String BUILDING_GUID = "4489f20f-a4c3-4539-9d87-e55eb5ec5e44";
	static final String UNIT_GUID = "a9f98354-70fa-4e87-8d3f-43f6d4d2fb31";
	static final String JOB_GUID = "6bb20afa-fea6-4096-9b31-4c2b28641558";

	/**
	 * Passes a null parent, so a room of this type under any parent counts.
	 */
	public boolean hasRoomOfType(String typeGuid){
		return hasRoomWithTypeAndParent(typeGuid, null);
	}
	/**
	 * Only the first room findNode matches is checked, and each matched attribute is compared
	 * again exactly, case-sensitively, before true is returned.
	 */
	public boolean hasRoomWithTypeAndParent(String typeGuid, String parentGuid){
		Map<String,String> match = new HashMap<>();
		match.put("TYPEGUID", typeGuid);
		if(!LangUtils.isEmpty(parentGuid))
			match.put("PARENT", parentGuid);
		XMLNode room = xml.findNode("/REPORT/FIELDDATA/ROOMS/ROOM", match, false);
		if(room == null)
			return false;
		for(Map.Entry<String,String> entry : match.entrySet()){
			if(!LangUtils.stringsEqual(room.getAttribute(entry.getKey()), entry.getValue()))
				return false;
		}
		return true;
	}
    public GroupsList loadGroupsList() throws ParserException, FileNotFoundException{
        return loadGroupsList(xml.getLayout());
    }
    /**
     * Prefers the layout's own Field/Groups.xml and falls back to the shared one in the forms
     * directory, also when layout is null. The file is parsed again on every call, with no caching
     * here.
     */
    public static GroupsList loadGroupsList(Layout layout) throws ParserException, FileNotFoundException{
	    File file;
	    if(layout != null){
		    file = new File(FilePaths.getDirectory(PathType.LayoutsDirectory), layout.getLayout() + "/Field/Groups.xml");
		    if(!file.exists())
			    file = new File(FilePaths.getDirectory(PathType.FormsDirectory) + "Field/Groups.xml");
	    }else{
		    file = new File(FilePaths.getDirectory(PathType.FormsDirectory) + "Field/Groups.xml");
	    }
	    return parseGroupsFile(file);
    }
    /**
     * A missing file throws FileNotFoundException carrying only the bare name "Groups.xml", not
     * the full path.
     */
    private static GroupsList parseGroupsFile(File file) throws ParserException, FileNotFoundException{
        if(!file.exists()){
            String name = "Groups.xml";
            throw new FileNotFoundException(name);
        }
	    GroupXmlParser parser = new GroupXmlParser(file.getAbsolutePath(), null);
	    return parser.parse();
    }
    /**
     * Parses the shared GroupFeatures.xml and then merges the layout's own GroupFeatures.xml over
     * it when present, with the layout file parsed second. xml.getLayout() must be non-null here.
     */
    private Map<String,ElementDefinition> loadGroupElements() throws ParserException{
        if(log.isLoggable(Log.DEBUG))
            log.debug("loadGroupElements");

	    final String path = FilePaths.getDirectory(PathType.FieldDirectory);
	    FormElementsParser parser1 = new FormElementsParser(path + "GroupFeatures.xml");
	    Map<String,ElementDefinition> elements = parser1.parse();

        Layout layout = xml.getLayout();
        File file = new File(FilePaths.getDirectory(PathType.LayoutsDirectory), layout.getLayout() + "/Field/GroupFeatures.xml");
        if(file.exists()){
            if(log.isLoggable(Log.DEBUG))
                log.debug("loadGroupElements: found layout GroupFeatures");
	        FormElementsParser parser2 = new FormElementsParser(file.getAbsolutePath());
	        Map<String,ElementDefinition> elements2 = parser2.parse();
            FormElementsParser.putAll(elements, elements2);
        }
        return elements;
    }
	/**
	 * Runs only when some building-grade room exists. It turns those rooms into level groups under
	 * the first unit of the dwelling building: re-parented, retyped as level, with ROOM_NAME and
	 * ROOM_LEVEL renamed to LEVELNAME and LEVELNUMBER. It returns early without converting when no
	 * job root, dwelling building or unit can be found.
	 */
	private void convertLevelGroups(){
		if(!hasRoomOfType(BUILDING_GRADE_GUID)) // Look for level Groups to convert
			return;

		XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(rooms == null)
			return;
		if(rooms.getChildren() == null || rooms.getChildren().size() == 0)
			return;

		// drop rooms that only carry the old GUID attribute
		for(int i = 0; i < rooms.getChildren().size(); i++) {
			XMLNode node = rooms.getChildren().get(i);
			String guid = node.getAttribute("GUID");
			String instanceGuid = node.getAttribute("INSTANCEGUID");
			if (LangUtils.isEmpty(instanceGuid) && !LangUtils.isEmpty(guid))
			{
				rooms.removeChild(node);
				// Stepping the index back keeps the loop from skipping the node that slides into
				// the removed node's place.
				i--;
			}
		}
		if(rooms.getChildren().size() == 0)
			return;
		renumberRooms(rooms);

	    // The first job-type room that getIdsByTypeAndParent matches with a null parent serves as
	    // the root.
	    List<String> rootGuids = getIdsByTypeAndParent(JOB_GUID, null, GroupIdType.GUID);
	    if(rootGuids.size() == 0)
	    	return;
	    XMLNode root = findRoomNode(rootGuids.get(0), false);
	    String rootGuid = root.getAttribute("INSTANCEGUID");

	    List<String> vNodes = getIdsByTypeAndParent(BUILDING_GUID, rootGuid, GroupIdType.GUID);
	    XMLNode building = null;
	    // A single building is used when its STRUCTURETYPE is empty, which is then set to
	    // DWELLING, or already DWELLING. Among several buildings, the first whose STRUCTURETYPE
	    // equals DWELLING, ignoring case, is used.
	    if(vNodes.size() == 1){
		    String buildingGuid = vNodes.get(0);
	    	XMLNode node = findRoomNode(buildingGuid, false);
		    XMLNode structType = node.childNamed("STRUCTURETYPE", true);
		    if(LangUtils.isEmpty(structType.getValue())){
			    structType.setValue(STRUCTURETYPE_DWELLING);
			    building = node;
            }else if(LangUtils.stringsEqualIgnoreCase(STRUCTURETYPE_DWELLING, structType.getValue()))
		    	building = node;
	    }else if(vNodes.size() > 1){
	    	for(String s : vNodes){
	    		XMLNode node = findRoomNode(s, false);
	    		XMLNode child = node.childNamed("STRUCTURETYPE", false);
	    		if(child == null)
			        continue;
	    		if(LangUtils.stringsEqualIgnoreCase(STRUCTURETYPE_DWELLING, child.getValue())){
				    building = node;
				    break;
                }
		    }
	    }
	    if(building == null)
	    	return;

	    rootGuid = building.getAttribute("INSTANCEGUID");
	    vNodes = getIdsByTypeAndParent(UNIT_GUID, rootGuid, GroupIdType.GUID);
	    if(vNodes.size() == 0)
	    	return;
	    XMLNode primary = findRoomNode(vNodes.get(0), false);
	    XMLNode desc = primary.childNamed("UNITDESCRIPTION", true);
	    if(LangUtils.isEmpty(desc.getValue()))
		    desc.setValue("Primary");
	    String unitGuid = primary.getAttribute("INSTANCEGUID");
	    for(XMLNode match : rooms.getChildren()){
	    	if(!LangUtils.stringsEqualIgnoreCase(BUILDING_GRADE_GUID, match.getAttribute("TYPEGUID")))
	    		continue;
		    match.setAttribute("PARENT", unitGuid);
		    match.setAttribute("TYPEGUID", LEVEL_NAME_GUID);
		    match.setAttribute("DESCRIPTION", "Level");
		    // The children are renamed before the copy loop below, so the copies carry the new
		    // names.
		    XMLNode child = match.childNamed("ROOM_NAME", false);
		    if(child != null)
			    child.setName("LEVELNAME");
		    child = match.childNamed("ROOM_LEVEL", false);
		    if(child != null)
			    child.setName("LEVELNUMBER");
		    // copy attributes over to other units to keep data
		    for(XMLNode orig : match.getChildren()){
			    XMLNode node = new XMLNode(orig.getName());
			    node.setValue(orig.getValue());
			    root.addChild(node);
			    node = new XMLNode(orig.getName());
			    node.setValue(orig.getValue());
			    building.addChild(node);
			    node = new XMLNode(orig.getName());
			    node.setValue(orig.getValue());
			    primary.addChild(node);
            }
	    }
	    // When the primary unit ends up with more than one level, levels with no child groups and
	    // with empty LEVELNAME and LEVELNUMBER are deleted.
	    vNodes = getIdsByTypeAndParent(LEVEL_NAME_GUID, unitGuid, GroupIdType.GUID);
	    if(vNodes.size() > 1){
		    for(String s : vNodes){
			    String vName = resolve("LEVELNAME", s);
			    String vNum = resolve("LEVELNUMBER", s);
			    List<String> vNodes2 = listIds(s, GroupIdType.GUID);
			    if(vNodes2.size() == 0 && LangUtils.isEmpty(vName) && LangUtils.isEmpty(vNum))
			    	removeById(s);
		    }
	    }
	}

	@Override
	public final void removeById(String instanceGuid){
		removeGroup(instanceGuid, true);
	}

	@Override
	@Deprecated
	public final void removeByNum(int roomNum){
		removeById(getIdAt(roomNum));
	}

	@Deprecated
	public final void setValueByNum(int roomNum, String field, String value){
		put(value, field, getIdAt(roomNum));
	}

	@Override
	public void removeByName(String instanceGuid){
		if(LangUtils.isEmpty(instanceGuid))
			return;
		String typeGuid = getValue("TYPEGUID", instanceGuid);
		Definition def = getTypeByGuid(typeGuid);
		if(def == null)
			return;
		if(def.anyChildAttributeTrue(Definition.KEY_REQUIRED)){
			for(IDefinition child : def.getChildMap().values()){
				if(!child.isAttributeTrue(Definition.KEY_REQUIRED))
					continue;
				//check to see if the room still exists
				if(!hasRoomWithTypeAndParent(child.getPath(), instanceGuid))
					addGroupUnderParent(child, instanceGuid);
			}
		}
	}
    /**
     * This creates the room node, applies type-specific defaults, notifies the listener, refreshes
     * totals and then adds any required child groups under the new group. It returns the group's
     * final instance guid: the generated one, unless a type-specific default replaced it.
     */
    public final String addGroupUnderParent(IDefinition def, String parentGuid){
		if(!xml.isOpen())
			return null;
	    if(log.isLoggable(Log.DEBUG))
	        log.debug("addGroupUnderParent: " + def.getName());

		// Counts units already under the same parent: none gives "Primary", any other result gives
		// "Accessory". For example, adding a second unit to a building finds one NUM and names it
		// "Accessory".
		if(LangUtils.stringsEqualIgnoreCase(def.getPath(), UNIT_GUID)){
			//the first unit is primary, others are accessory
			List<String> vNodes = getNumsByParent(UNIT_GUID, parentGuid);
			if(vNodes != null && vNodes.size() == 0)
				def.setName("Primary");
			else
				def.setName("Accessory");
		}
		XMLNode roomNode = createRoomNode(def, parentGuid);
		// NUM was just set to countRooms() + 1, so the new room is last in the list.
		int num = Integer.parseInt(roomNode.getAttribute("NUM"));
		String guid = roomNode.getAttribute("INSTANCEGUID");
	    // For a category-three definition with no building under the parent, the new room takes
	    // the fixed STRUCTURETYPE_JOB_ID guid and gets STRUCTURETYPE DWELLING, which is written by
	    // number since the guid has changed.
	    if(def.isCategoryThree()){
		    List<String> buildingNums = getNumsByParent(BUILDING_GUID, parentGuid);
        	if(buildingNums.isEmpty()) {
        		roomNode.setAttribute("INSTANCEGUID", STRUCTURETYPE_JOB_ID);
        		setFieldByGuid(STRUCTURETYPE_DWELLING, "STRUCTURETYPE", STRUCTURETYPE_JOB_ID);
            }
        }else if(def.isCategoryTwo() && !xml.getLayout().isInspection()){
			boolean isLiving = exists(guid);
			dvArea.CalcMode calcMode = isLiving ? dvArea.CalcMode.LIVING : dvArea.CalcMode.NON_LIVING;
			String value = getCalcModeCaption(calcMode);
			setFieldByGuid(value, "LEVELCALCTYPE", guid);
		}
		if(LangUtils.stringsEqualIgnoreCase(roomNode.getAttribute("TYPEGUID"), "7bdf9ebc-d493-4c3a-8da1-30927c069f9d")){
			roomNode.setAttribute("INSTANCEGUID", "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00");
		}
		if(LangUtils.isReferenceAlive(listener))
			listener.get().onRoomChanged(num, def);
		refreshRoomTotals();
		String finalGuid = roomNode.getAttribute("INSTANCEGUID");
		// Runs after any guid replacement above, so required children receive the group's final
		// guid as their PARENT.
		removeByName(finalGuid);
		return finalGuid;
	}

	@Deprecated
	public final void deleteGroupByNum(int roomNumber, boolean promptToDelete){
		String guid = getIdAt(roomNumber);
		removeGroup(guid, promptToDelete);
	}
	/**
	 * Entry point for a top-level delete: the group and its subtree go, and the former parent then
	 * gets back any required child groups.
	 */
	public final void removeGroup(String guid, boolean promptToDelete){
		deleteGroup(guid, promptToDelete, false);
	}
	public List<String> getNumsByParent(String typeGuid, String parentGuid){
		return getIdsByTypeAndParent(typeGuid, parentGuid, GroupIdType.NUM);
	}
	/**
	 * Type and parent are both compared ignoring case. Results follow document order, which after
	 * renumbering is also NUM order.
	 */
	public List<String> getIdsByTypeAndParent(String typeGuid, String parentGuid, GroupIdType type){
		List<String> list = new ArrayList<>();
		XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(rooms == null || rooms.getChildren() == null)
			return list;
		for(int i = 0; i < rooms.getChildren().size(); i++){
			XMLNode room = rooms.getChildren().get(i);
			if(!LangUtils.stringsEqualIgnoreCase(room.getAttribute("TYPEGUID"), typeGuid))
				continue;
			if(!LangUtils.stringsEqualIgnoreCase(room.getAttribute("PARENT"), parentGuid))
				continue;
			if(type == GroupIdType.NUM)
				list.add(room.getAttribute("NUM"));
			else
				list.add(room.getAttribute("INSTANCEGUID"));
		}
		return list;
	}

	/**
	 * PHOTO is searched as plain text, so a guid contained anywhere in the attribute matches.
	 * Returns the NUM string of the first such ROOM node.
	 */
	public String findRoomNumByPhoto(String photoGuid){
		if(LangUtils.isEmpty(photoGuid))
			return null;
		XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(rooms == null)
			return null;
		for(XMLNode room : rooms.getChildren()){
			if(!room.getName().equalsIgnoreCase("ROOM"))
				continue;
			String photos = room.getAttribute("PHOTO");
			if(photos != null && photos.contains(photoGuid)){
				return room.getAttribute("NUM");
			}
		}
		return null;
	}
	/**
	 * Replaces the weak reference; the previous listener gets no further notifications.
	 */
	public void setListener(TotalXML.TotalXMLListener listener){
		this.listener = new WeakReference<>(listener);
	}
	private XMLNode createRoomNode(IDefinition def, String parentGuid){
		XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, true);
		Map<String,String> attribute = new HashMap<>();
		// countRooms() + 1 appends the room after the current last number, relying on NUM being
		// contiguous from 1.
		attribute.put("NUM", Integer.toString(countRooms() + 1));
		attribute.put("TYPEGUID", def.getPath());
		attribute.put("INSTANCEGUID", UUID.randomUUID().toString());
		if(!LangUtils.isEmpty(parentGuid))
			attribute.put("PARENT", parentGuid);
        //default this value to not allow empty room names
        if(!def.isOther())
            attribute.put("DESCRIPTION", def.getName());
        else
            attribute.put("DESCRIPTION", "Other");
		XMLNode room = XMLNode.createChild("ROOM", null, attribute, rooms);
		// Definitions flagged for inclusion get ROOM_COUNT "X" at creation, which hasRoomCount
		// later treats as counted.
		if(def.isAttributeTrue(Definition.KEY_INCLUDE_IN_ROOM_COUNT)){
            XMLNode roomCount = room.findChild("ROOM_COUNT", room, true);
            roomCount.setValue("X");
            roomCount.setDirty(true);
        }
		return room;
	}
	/**
	 * Only children named ROOM are counted. A closed report, or a missing ROOMS node (which is
	 * also logged), gives 0.
	 */
	public final int countRooms(){
		if(!xml.isOpen())
			return 0;
		int count = 0;
		XMLNode parent = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(parent == null){
			log.warn("totalRooms: /REPORT/FIELDDATA/ROOMS missing in " + xml.getReportDescription());
			return 0;
		}
		for(XMLNode room : parent.getChildren()){
			if(room.getName().equalsIgnoreCase("ROOM"))
				count++;
		}
		return count;
	}
    @Deprecated
	public int getNumByGuid(String guid){
        String num = getValue("NUM", guid);
	    return LangUtils.parseIntOrDefault(num, 0);
    }
    @Deprecated
    public final int getNumByLabel(String labelGuid){
        String guid = getLabel(labelGuid);
        return getNumByGuid(guid);
    }
    public String getGuidForLabel(String labelGuid){
        if(LangUtils.isEmpty(labelGuid))
            return null;
        return getLabel(labelGuid);
    }
    @Override
    @Deprecated
    public String getIdAt(int roomNum){
        if(roomNum < 1)
            return null;
        return getRoomField(roomNum, "INSTANCEGUID");
    }
    @Deprecated
    public String getDescriptionByNum(int roomNum){
		String guid = getIdAt(roomNum);
	    return getDescription(guid);
    }
    /**
     * Non-inspection-set layouts show units with an empty description. A CaptionValueRef on the
     * definition names a child element whose value replaces DESCRIPTION: "GROUP.LEVELNAME" loses
     * its 6-character prefix to give key "LEVELNAME", and a value "first_floor" becomes "first
     * floor" before capitalizeWords. When that value is empty, DESCRIPTION is used.
     */
    public String getDescription(String guid){
        if(LangUtils.isEmpty(guid))
            return null;
        Definition def = getTypeOfRoom(guid);
        if(def != null){
	        if(!xml.getLayout().isInspectionSet() && LangUtils.stringsEqualIgnoreCase(def.getPath(), UNIT_GUID))
                return "";
            //if this is a room with a CaptionValueRef, use that value.
            String refValue = def.getAttribute("CaptionValueRef");
            if(!LangUtils.isEmpty(refValue)){
	            String key = refValue.startsWith("GROUP.") ? refValue.substring(6) : refValue;
                String suffix = resolve(key, guid);
                if(!LangUtils.isEmpty(suffix)){
                    suffix = suffix.replace('_', ' ');
                    return ModelNode.capitalizeWords(suffix);
                }
            }
        }
        return getValue("DESCRIPTION", guid);
    }
    @Deprecated
	public final String getRoomFieldValue(int roomNum, String fieldName){
        String guid = getIdAt(roomNum);
        return resolve(fieldName, guid);
    }
    @Deprecated
	public final String getRoomField(int roomNum, String fieldName){
		if(!xml.isOpen() || roomNum < 1)
			return null;
		XMLNode room = findRoomByNum(roomNum, false);
		if(room == null)
			return "";
		return room.getAttribute(fieldName);
	}
    /**
     * Builds the full group tree and returns the first top-level item whose path is the job type.
     */
    public ModelNode findRootGroup() {
        List<ModelItem> items = getAllGroups();
        for(ModelItem item : items){
            if(item.matchesPath(JOB_GUID))
                return (ModelNode)item;
        }
        return null;
    }
    /**
     * A group has content when any child element holds a value, when, unless ignoreChildren is
     * set, any room names it as PARENT, or when its PHOTO attribute is non-empty. An unknown guid
     * gives false.
     */
    public boolean hasContent(String guid, boolean ignoreChildren){
        XMLNode room = findRoomNode(guid, false);
        if(room == null)
            return false;
        List<XMLNode> children = room.getChildren();
        if(children != null){
	        for(XMLNode child : children){
		        if(!LangUtils.isEmpty(child.getValue()))
			        return true;
	        }
        }
        if(!ignoreChildren){
            XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
            //check for child groups
            if(rooms != null && rooms.getChildren() != null){
                for(int i = 0; i < rooms.getChildren().size(); i++){
                    if(LangUtils.stringsEqualIgnoreCase(rooms.getChildren().get(i).getAttribute("PARENT"), guid))
                        return true;
                }
            }
        }
	    String photo = getValue("PHOTO", guid);
	    return !LangUtils.isEmpty(photo);
    }

	private interface NodeFilter
	{
		boolean accept(XMLNode node);
	}
	// joins the unique values of inTag from the filtered rooms into outTag
	private void joinFieldValues(String inTag, String outTag, boolean promptToCreate, NodeFilter filter){
		List<String> values = new ArrayList<String>();
		String joinedValue = null;
		XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		for(XMLNode room : rooms.getChildren()){
			if(filter != null && !filter.accept(room))
					continue;
			XMLNode child = room.findChild(inTag, room, false);
			if(child == null)
				continue;
			String roomValue = child.getValue();
			if(roomValue == null || roomValue.length() <= 0)
				continue;
			boolean found = false;
			for(String s : values) {
				if(s.equalsIgnoreCase(roomValue)) {
					found = true;
					break;
				}
			}
			if(!found)
			{
				values.add(roomValue.trim());
			}
		}
		if(values.size() > 0 || promptToCreate){
			for(String value : values){
				if(joinedValue != null)
					joinedValue = joinedValue + ", " + value;
				else
					joinedValue = value;
			}
			xml.setValue(joinedValue, outTag);
		}
	}
	@Override
	public boolean containsId(String instanceGuid){
		return hasContent(instanceGuid, false);
	}

	/**
	 * The argument is looked up as a room's INSTANCEGUID, and that room's LABELGUID is matched,
	 * ignoring case, against area guids in the open sketch documents. When none are loaded the
	 * report's sketch is read instead.
	 */
	public dvArea findAreaByLabel(String labelGuid){
		if(LangUtils.isEmpty(labelGuid))
			return null;
		String label = getValue("LABELGUID", labelGuid);
		if(LangUtils.isEmpty(label))
			return null;
		DocumentManager manager = DocumentManager.getInstance();
		if(manager == null || manager.getCount() == 0)
			manager = xml.readSketch();
		if(manager != null){
			for(int i = 0; i < manager.getCount(); i++){
				dvDocument doc = manager.getDocument(i);
				if(doc.getAreas() != null){
					for(dvArea area : doc.getAreas()){
						if(LangUtils.stringsEqualIgnoreCase(label, area.getGuid())){
							return area;
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * Only the first child of the root group that has the building type counts as the building;
	 * without one the result is false. Each guid's PARENT chain is walked upward until it reaches
	 * the building or an empty parent, and one guid that reaches it is enough. For example,
	 * bedroom → level → unit → building gives true. The guid itself is never compared, so the
	 * building alone gives false.
	 */
	public boolean isUnderRoot(String[] guid){
		boolean underRoot = false;
		if(guid == null || guid.length == 0) return false;
		String buildingGuid = null;
		ModelNode node = findRootGroup();
		if(node != null && node.getChildren() != null){
			for(int i = 0; i < node.getChildren().size(); i++){
				ModelItem child = node.getChildren().get(i);
				if(child.matchesPath(BUILDING_GUID)){
					buildingGuid = child.getInstanceGuid();
					break;
				}
			}
		}
		for(String item : guid){
			if(LangUtils.isEmpty(item) || buildingGuid == null) continue;
			//walk up the parents looking for the building
			String parentNode = item;
			while(true){
				parentNode = getValue("PARENT", parentNode);
				if(LangUtils.stringsEqualIgnoreCase(parentNode, buildingGuid)){
					underRoot = true;
					break;
				}
				if(LangUtils.isEmpty(parentNode)){
					break;
				}
			}
			if(underRoot){
				break;
			}
		}
		return underRoot;
	}
	/**
	 * Only the first room whose LABELGUID equals the label exactly decides the result: true if an
	 * interior photo exists for its number, and otherwise whatever the forms report for its
	 * instance guid.
	 */
	public boolean hasSavedAreaForLabel(String labelGuid){
		XMLNode parent = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(parent == null)
			return false;
		for(XMLNode child : parent.getChildren()){
			if(!child.getName().equalsIgnoreCase("ROOM"))
				continue;


			String room = child.getAttribute("LABELGUID");
			if(LangUtils.isEmpty(room) || !room.equals(labelGuid))
				continue;
			else{
				int num = Integer.parseInt(child.getAttribute("NUM"));
				if(xml.getForms().hasInteriorPhoto(num)){
					return true;
				}else{
					String instanceGuid = child.getAttribute("INSTANCEGUID");
					String occ = getValue("INSTANCEGUID", instanceGuid);
					return xml.getForms().hasRoom(occ);
				}
			}
		}
		return false;
	}
	/**
	 * Resolves the label to the room linked by LABELGUID and returns that room's slash-joined
	 * path.
	 */
	public String getPathForLabel(String labelGuid){
		String guid = getLabel(labelGuid);
		return getFullPath(guid);
	}
	/**
	 * The group's name after the names of its parents, e.g. "Level 1/Bedroom".
	 */
	public String getFullPath(String instanceGuid){
		if(LangUtils.isEmpty(instanceGuid))
			return null;
		String name = getDescription(instanceGuid);
		// A root group has no PARENT attribute, so the recursion gets a null guid, returns null,
		// and the path begins with the root's own name.
		String parent = getValue("PARENT", instanceGuid);
		String parentPath = getFullPath(parent);
		return LangUtils.isEmpty(parentPath) ? name : parentPath + "/" + name;
	}
	/**
	 * A sketch area's name label (or dimension label) is linked to a room by its guid.
	 */
	private static String labelGuid(dvLabel label){
		return label == null ? null : label.getGuid();
	}
	@Deprecated
	public String getRoomLabel(TotalXML xml, int roomNum){
		Groups groups = xml.getGroups();
		String type = groups.getDescriptionByNum(roomNum);
		String num = TotalXML.getActiveInstance().getGroups().getRoomFieldValue(roomNum, "ROOM_NUMBER");
		if(!LangUtils.isEmpty(type)){
			if(!LangUtils.isEmpty(num))
				type += " " + num;
		}else{
			type = "";
		}
		return type;
	}
	/**
	 * The area's own guid is used as a label guid and resolved to the instance guid of the linked
	 * room.
	 */
	public String getGuidForArea(dvArea area){
		if(area == null)
			return null;
		return getLabel(area.getGuid());
	}
	@Override
	public final String getLabel(String labelGuid){
		if(!xml.isOpen() || LangUtils.isEmpty(labelGuid))
		    return null;
		XMLNode parent = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
		if(parent == null)
			return null;
		for(XMLNode child : parent.getChildren()){
			String room = child.getAttribute("LABELGUID");
			if (room != null && room.equalsIgnoreCase(labelGuid))
				return child.getAttribute("INSTANCEGUID");
		}
		return null;
	}

	/**
	 * A trailing "UAD" is dropped before loading, so "ABCUAD" loads the lists of form "ABC". Any
	 * exception, including a null form name, is logged at debug level and gives null.
	 */
	public QuickList getQuickList(String majorForm, String listTitle){
		try {
			if (majorForm.endsWith("UAD"))
				majorForm = majorForm.substring(0, majorForm.length() - 3);
			return new QuickList(majorForm, listTitle, true);
		}catch(Exception e){
			log.debug("getQuickList: majorForm=" + majorForm + ", fieldName=" + listTitle+ ", Ex: " + e.getMessage());
			return null;
		}
	}
	static final String STRUCTURETYPE_JOB_ID = "77836AF1-7431-4633-82C8-48EDB8F1EE12";
	static final String STRUCTURETYPE_DWELLING = "DWELLING";
	/**
	 * Each group of type guids feeds one total, which is floored at 0. Bath totals accept '/' or
	 * '.' between whole and partial counts, treat an empty value as "0.0" and are always written
	 * back with '.'. The second group changes the part before the separator ("2.1" + 1 gives
	 * "3.1") and the third the part after it ("2.1" + 1 gives "2.2"). A value with no separator,
	 * such as "2", is left unchanged, and a non-numeric part makes parseInt throw.
	 */
	private void modifyRoomCount(String typeGuid, int inc){
	    if(!xml.isOpen() || LangUtils.isEmpty(typeGuid))
	        return;
	    if(log.isLoggable(Log.DEBUG))
		    log.debug("modifyRoomCount: " + typeGuid + ", increment=" + inc);
        String oldValue, prefix, newValue;
        int nVal;
        if("2f57993d-2ee7-454c-b91a-565bbd6e1116".equals(typeGuid) || "75afe423-65ac-41c8-a653-78558323ef3b".equals(typeGuid) || "633d399d-a3b9-44fb-bf4e-bf86856c9840".equals(typeGuid)){
	        //RMSAGTOTBEDROOMS
	        String valBedroom = xml.getFieldValue("RMSAGTOTBEDROOMS");
	        int count = XmlUtil.parseInt(valBedroom, 0);
	        count += inc;
	        if(count <= 0)
	            count = 0;
	        xml.setValue(Integer.toString(count), "RMSAGTOTBEDROOMS");
        }else if("6278a05a-45ae-4e0f-91d9-3f63a2871b26".equals(typeGuid) || "e14a62ee-02a1-4876-b26a-dcfa5ba2da35".equals(typeGuid) || "f38f72a9-d16d-4635-bcde-cf9932065495".equals(typeGuid)){
	        //RMSAGTOTBATHS: the part before the dot
	        oldValue = xml.getFieldValue("RMSAGTOTBATHS");
	        oldValue = (oldValue == null || oldValue.trim().length() == 0) ? "0.0" : oldValue.replace('/', '.');
            int dot = oldValue.indexOf(".");
	        if(dot > -1){
		        prefix = oldValue.substring(0, dot);
		        int val = Integer.parseInt(prefix);
		        val += inc;
		        if(val <= 0)
                    val = 0;
                newValue = Integer.toString(val) + oldValue.substring(dot);
                xml.setValue(newValue, "RMSAGTOTBATHS");
            }
        }else if("915c6dc6-9015-406d-9445-784377eac2c6".equals(typeGuid)){
            //RMSAGTOTBATHS: the part after the dot
	        oldValue = xml.getFieldValue("RMSAGTOTBATHS");
	        oldValue = (oldValue == null || oldValue.trim().length() == 0) ? "0.0" : oldValue.replace('/', '.');
            int dot = oldValue.indexOf(".");
	        if(dot != -1){
		        prefix = oldValue.substring(0, dot + 1);
		        nVal = Integer.parseInt(oldValue.substring(dot+1));
		        nVal += inc;
		        if(nVal <= 0)
			        nVal = 0;
		        newValue = prefix + nVal;
		        xml.setValue(newValue, "RMSAGTOTBATHS");
            }
        }
    }
	/**
	 * Bath types never change RMSAGTOTROOMS. The total is parsed with 0 as the fallback and
	 * floored at 0 after the increment.
	 */
	private void modifyTotalRoomCount(String typeGuid, int inc){
	    if(!xml.isOpen()) return;
	    if(isBathType(typeGuid)) return;
	    if(log.isLoggable(Log.DEBUG))
	    	log.debug("modifyTotalRoomCount: inc=" + inc);
	    String fieldName;
	    fieldName = "RMSAGTOTROOMS";
	    String oldValue = xml.getFieldValue(fieldName);
	    int count = XmlUtil.parseInt(oldValue, 0);
	    count += inc;
	    if(count <= 0)
	        count = 0;
	    xml.setValue(Integer.toString(count), fieldName);
    }
	
	/**
	 * Sends a changed room field to the report-level summary it feeds. shouldCreate is true when
	 * the room had a value before, so clearing the last value still rewrites the summary. The
	 * branches are checked in order, so in a kitchen room any field not matched by the four above
	 * goes to updateAppliance, including the fireplace and TV fields.
	 */
	private void updateField(String fieldName, String newVal, String oldVal, XMLNode room){
		String typeGuid = room.getAttribute("TYPEGUID");
		boolean shouldCreate;
		if("ROOM_FLOOR".equals(fieldName)){
			shouldCreate = !LangUtils.isEmpty(oldVal);
			updateBathFloors(shouldCreate);
			updateFloors(shouldCreate);
		}else if("ROOM_WALLS".equals(fieldName)){
			shouldCreate = !LangUtils.isEmpty(oldVal);
			updateWalls(shouldCreate);
		}else if("INTBATHWAINSCOT".equals(fieldName)){
			shouldCreate = !LangUtils.isEmpty(oldVal);
			updateBathWainscot(shouldCreate);
		}else if("ROOM_TRIM".equals(fieldName)){
			shouldCreate = !LangUtils.isEmpty(oldVal);
			updateTrim(shouldCreate);
		}else if(isKitchenType(typeGuid)){
            shouldCreate = !LangUtils.isEmpty(oldVal);
            updateAppliance(fieldName, shouldCreate);
        }else if(fieldName.equalsIgnoreCase("AMNFIREPLC_YES")){
			shouldCreate = !LangUtils.isEmpty(oldVal);
			updateFireplace(shouldCreate);
        }else if(fieldName.equalsIgnoreCase("AMNWDSTV_YES")){
			shouldCreate = !LangUtils.isEmpty(oldVal);
			updateTv(shouldCreate);
        }else if(fieldName.equalsIgnoreCase("BSMPCTFINISHED")){
			xml.setValue(newVal, fieldName);
        }
        //update room total count
        if(fieldName.equalsIgnoreCase("ROOM_COUNT") && !LangUtils.stringsEqual(oldVal, newVal))
            refreshRoomTotals();
    }
    private void refreshRoomTotals(){
        updateRoomTotals(false);
    }
    /**
     * The SOURCE attribute of the document's first child decides the path. For the three listed
     * sources, a ROOM_COUNT of "false" becomes "", and a ROOM_COUNT child is created in every room
     * that lacks one. For any other source the whole ROOMS node is removed, leaving verifyGroups
     * to recreate and seed it.
     */
    private void normalizeRoomCounts(){
        XMLNode rooms = xml.findNode("/REPORT/FIELDDATA/ROOMS", null, false);
        if(rooms == null || rooms.getChildren().size() == 0)
            return;
        if(LangUtils.stringsEqualIgnoreCase("iphone", xml.getChildren().get(0).getAttribute("SOURCE")) ||
           LangUtils.stringsEqualIgnoreCase("ipad", xml.getChildren().get(0).getAttribute("SOURCE")) ||
           LangUtils.stringsEqualIgnoreCase("android", xml.getChildren().get(0).getAttribute("SOURCE"))){
	        for(XMLNode child : rooms.getChildren()){
		        XMLNode roomCount = child.childNamed("ROOM_COUNT", true);
		        if(LangUtils.stringsEqualIgnoreCase(roomCount.getValue(), "false"))
			        roomCount.setValue("");
	        }
        }else{
	        XMLNode parent = rooms.getParent();
	        parent.removeChild(rooms);
	    }
    }

	/**
	 * Each field is blanked through setFieldByGuid rather than directly, so updateField recomputes
	 * the report summaries without this room's values. Only bath rooms clear the wainscot and only
	 * kitchen rooms clear the appliance fields.
	 */
	private void clearRoomFields(XMLNode room){
		String guid = room.getAttribute("INSTANCEGUID");
		setFieldByGuid(null, "ROOM_FLOOR", guid);
		setFieldByGuid(null, "AMNFIREPLC_YES", guid);
		setFieldByGuid(null, "AMNWDSTV_YES", guid);
		if(isBathType(room.getAttribute("TYPEGUID"))){
            setFieldByGuid(null, "INTBATHWAINSCOT", guid);
        }else if(isKitchenType(room.getAttribute("TYPEGUID"))){
            //remove kitchen appliance field values
			setFieldByGuid(null, "KITREFRIGERATOR", guid);
			setFieldByGuid(null, "KITRANGE", guid);
			setFieldByGuid(null, "KITMICROWAVE", guid);
			setFieldByGuid(null, "KITWASHERDRYER", guid);
			setFieldByGuid(null, "KITDISPOSAL", guid);
			setFieldByGuid(null, "KITDISHWASHER", guid);
			setFieldByGuid(null, "KITOTHERAPPL", guid);
            setFieldByGuid(null, "INTAPPLIANCES", guid);
        }
    }

	@Deprecated
	public final boolean setField(int roomNum, String fieldName, String newValue){
		if(!xml.isOpen())
			return false;
		if(LangUtils.isEmpty(fieldName)){
			log.warn("setValueForField: nil or empty value for fieldName.");
			return false;
		}
		if(newValue == null)
			newValue = "";
		XMLNode room = findRoomByNum(roomNum , true);
		if(room == null)
			return false;
		boolean changed = false;
		String oldValue = null;
		XMLNode node = room.findChild(fieldName, room, true);
		if(node != null){
			oldValue = node.getValue();
			if(oldValue == null)
				oldValue = "";
			changed = !oldValue.equals(newValue);
			if(changed){
				node.setValue(newValue);
				node.setDirty(true);
				if(listener != null && listener.get() != null)
					listener.get().onRoomFieldChanged(roomNum, fieldName, newValue);
				if(LangUtils.stringsEqualIgnoreCase("LEVELBELOWGRADE", fieldName)
						|| LangUtils.stringsEqualIgnoreCase("LEVELCALCTYPE", fieldName))
					refreshRoomTotals();
			}
		}
		updateField(fieldName, newValue, oldValue, room);
		if(LangUtils.stringsEqual("SUBPROPADDRESS", fieldName)
				|| LangUtils.stringsEqual("SUBCITY", fieldName)
				|| LangUtils.stringsEqual("SUBSTATE", fieldName)
				|| LangUtils.stringsEqual("SUBZIP", fieldName)
				|| LangUtils.stringsEqual("SUBCOUNTY", fieldName)
				|| LangUtils.stringsEqual("LATITUDE", fieldName)
				|| LangUtils.stringsEqual("LONGITUDE", fieldName)){
			xml.setValue(newValue, fieldName);
		}
		return changed;
	}
	@Override
	@Deprecated
    public final int childIndexOf(IDefinition def, int parentNum){
        String parentGuid = getIdAt(parentNum);
	    String guid = addGroupUnderParent(def, parentGuid);
        return getRoomNum(guid);
    }
    @Deprecated
	public final int getRoomNum(String guid){
	    if(!xml.isOpen())
		    return 0;
	    XMLNode node = findRoomNode(guid, false);
	    if(node == null)
	    	return 0;
	    String num = node.getAttribute("NUM");
	    return LangUtils.parseIntOrDefault(num, 0);
    }
	/**
	 * Collects the rooms linked to the area's guid and to its dimension label's guid, and returns
	 * true if either lies under the building.
	 */
	public boolean hasAreaLabel(dvArea area){
		List<String> guids = new ArrayList<>();
		String guid1 = getGuidForLabel(area.getGuid());
		if(!LangUtils.isEmpty(guid1))
			guids.add(guid1);
		String guid2 = getGuidForLabel(labelGuid(area.getDimensionLabel()));
		if(!LangUtils.isEmpty(guid2))
			guids.add(guid2);
		return guids.size() > 0 ? isUnderRoot(guids.toArray(new String[guids.size()])) : false;
	}
	/**
	 * Parses the definition file on every call and returns null on any failure or unknown type.
	 */
	public Definition getTypeByGuid(String typeGuid){
		if(LangUtils.isEmpty(typeGuid))
			return null;
		try{
			GroupsList groups = loadGroupsList();
			return groups.findGroup(typeGuid);
		}catch(Throwable t){}
		return null;
	}
    public Definition getTypeOfRoom(String guid){
        if(LangUtils.isEmpty(guid))
            return null;
	    return getTypeByGuid(getValue("TYPEGUID", guid));
    }
    @Override
    @Deprecated
	public Definition getGroup(int num){
	    return getTypeOfRoom(getIdAt(num));
    }
	/**
	 * A failed load is swallowed, so null is returned and the next call tries the load again.
	 */
	public Map<String,ElementDefinition> getFeatures(){
	    if(featureCache != null)
		    return featureCache;
	    try{
	        featureCache = loadGroupElements();
	    }catch(Throwable t){}
        return featureCache;
    }
	/**
	 * Declaration order sets the rank that updateBathAndKitchen compares: NoneSelected 0 up to
	 * Remodeled 3.
	 */
	public enum UpdateType{
        NoneSelected("None Selected"),
        NotUpdated("Not Updated"),
        Updated("Updated"),
        Remodeled("Remodeled");
        public String stringValue;
        UpdateType(String stringValue){
            this.stringValue = stringValue;
        }
        /**
         * Matches the display string ignoring case, so "remodeled" gives 3. Unknown, empty or null
         * input gives -1, below every constant.
         */
        public static int ordinalOf(String value){
            UpdateType[] vals = values();
            for(UpdateType val : vals){
                if(LangUtils.stringsEqualIgnoreCase(val.stringValue, value))
                    return val.ordinal();
            }
            return -1;
        }
    }
}
