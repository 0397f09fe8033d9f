/*
 * Groups form cells into sections and manages their visibility, ordering and script-driven
 * activation. Static helpers sort sections by a critical map's group order and drop duplicate
 * cells across sections. Each section owns its cells and registers itself as their listener, keeps
 * a weak reference to an optional parent and weak references to dependent sections, and holds an
 * optional parsed rule. applyFilter evaluates that rule against the report; on the transition from
 * active to inactive it resets the section's cells and removes the related group entries. isActive
 * then reports a child as active only while its parent is active and visible.
 */
package com.elvobex.totalmobile.fileeditor.form;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.CriticalMap;
import com.elvobex.model.FormElementType;
import com.elvobex.model.IGroups;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.fileeditor.GroupToggleState;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerView;
import com.elvobex.util.LangUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FormSection {
    private static final TaggedLogger logger = TaggedLogger.forTag("FormCellSection");

    /**
     * Sorts in place and returns the same list; Collections.sort is stable, so sections with equal
     * group order keep their relative order, and a null map leaves the list untouched.
     */
    public static List<FormSection> sortBy(List<FormSection> sections, final CriticalMap criticalMap) {
        if(criticalMap != null) {
            Collections.sort(sections, new Comparator<FormSection>() {
                @Override
                public int compare(FormSection lhs, FormSection rhs) {
                    int order1 = criticalMap.getGroupOrder(lhs.getSettingKey());
                    int order2 = criticalMap.getGroupOrder(rhs.getSettingKey());
                    // Ordering is explicit rather than a subtraction of the two values, which
                    // avoids integer overflow for extreme order values.
                    if(order1 == order2) {
                        return 0;
                    }
                    return order1 > order2 ? 1 : -1;
                }
            });
        }

        return sections;
    }

    /**
     * Removes duplicates / copies in multiple sections
     */
    public static List<FormSection> removeDuplicateCells(List<FormSection> sections) {
        if(sections == null) {
            return null;
        }

        // These lists span all sections, so the first occurrence in list order wins and later
        // copies are removed even when they sit in a different section. For example, a cell
        // described "Roof" in the first section keeps its place, and another "Roof" in the third
        // section is dropped.
        ArrayList<String> labelsAdded = new ArrayList<String>();
        ArrayList<String> keysAdded = new ArrayList<String>();
        ArrayList<FormCellData> cellsRemoved = new ArrayList<FormCellData>();
        for(FormSection frm : sections) {
            // The section carrying this fixed setting key is neither checked nor recorded, so its
            // cells never cause removals elsewhere.
            if(LangUtils.stringsEqual(frm.getSettingKey(), "b28d1177-a345-4f12-ba2c-1f5330146d52")) {
                continue;
            }

            for(FormCellData cell : frm.getCells()) {
                // Skip groups
                if(cell.getFormType() == FormElementType.FormType.FORMTYPE_DATAGROUPS) {
                    continue;
                }

                // First do key checks
                if(cell instanceof ScriptedCell) {
                    final ScriptedCell sc = (ScriptedCell) cell;
                    if(keysAdded.contains(sc.getKey())) {
                        cellsRemoved.add(cell);
                        continue;
                    }
                    else {
                        keysAdded.add(sc.getKey());
                    }
                }
                else {
                    if(labelsAdded.contains(cell.getDescription())) {
                        cellsRemoved.add(cell);
                        continue;
                    }
                    else {
                        labelsAdded.add(cell.getDescription());
                    }
                }
            }

            // Removal happens after the scan of each section so the cell list is not modified
            // while it is being iterated.
            for(FormCellData removed : cellsRemoved) {
                frm.removeCell(removed);
            }
            cellsRemoved.clear();
        }

        return sections;
    }

    private String label;
    private String titleRef;
    private String code;
    private int index;
    /**
     * Held weakly so a child does not keep its parent alive; once the parent is collected the
     * section behaves as a top-level one.
     */
    private WeakReference<FormSection> parent;

    private String groupId;

    private List<FormCellData> cells;
    private long rowId = -1L;
    private boolean visible = true;
    private String settingKey = null;
    private String script;
    /**
     * Sections whose cell counts feed this section's display; held weakly and skipped once
     * collected.
     */
    private List<WeakReference<FormSection>> dependents = new ArrayList<WeakReference<FormSection>>();

    private RuleParser.Rule scriptRunner = null;
    /**
     * Starts false, so a top-level section is inactive until applyFilter runs at least once.
     */
    private boolean evaluated = false;
    /**
     * Makes the first applyFilter call report no change, whatever the evaluation result.
     */
    private boolean firstPass = true;

    public FormSection(String label) {
        this.label = label;
        this.cells = new ArrayList<FormCellData>();
    }

    public FormSection() {
        this.cells = new ArrayList<FormCellData>();
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setVisible(boolean visible) {
        if(hasParent()) {
            // Sections with a parent are always visible
            this.visible = true;
        }
        else {
            this.visible = visible;
        }
    }

    public void setSettingKey(String value) {
        this.settingKey = value;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void loadSetting() {
        if(!LangUtils.isEmpty(settingKey)) {
            // Visibility comes from the shared toggle state for this key; a section with a parent
            // is still forced visible by setVisible.
            setVisible(GroupToggleState.getInstance().isEnabled(settingKey));
        }
    }

    @Deprecated
    public void setIndex(int index) {
        this.index = index;
    }

    public void setParent(FormSection parent) {
        if(parent == null) {
            this.parent = null;
        }
        else {
            this.parent = new WeakReference<FormSection>(parent);
        }
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setScript(String script) {
        this.script = script;
        // The script is parsed once here and reused on every applyFilter call; the raw text is
        // kept only for logging.
        scriptRunner = RuleParser.parse(script);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTitleRef(String titleRef) {
        this.titleRef = titleRef;
    }

    public void addCell(FormCellData cellData) {
        if(cellData != null) {
            cells.add(cellData);
            // Registering the section as listener is what lets PhotoCell.getPath build its
            // section-based path.
            cellData.setListener(this);
        }
    }

    public void insertCellAfter(FormCellData anchor, FormCellData nCellData) {
        int index = cells.indexOf(anchor);
        // If the anchor is not in this section, the new cell is appended at the end instead.
        if(index != -1) {
            cells.add(index+1, nCellData);
        }
        else {
            cells.add(nCellData);
        }
        nCellData.setListener(this);
    }

    public void addDependent(FormSection sect) {
        dependents.add(new WeakReference<FormSection>(sect));
    }

    public List<FormCellData> findCells(TotalXML xml, String val) {
        List<FormCellData> recievers = new ArrayList<FormCellData>();

        for(FormCellData cell : cells) {
            String value = cell.getDisplayValue(xml);
            if(!LangUtils.isEmpty(value)) {
                // val must be non-null whenever any cell has a non-empty display value; cells with
                // empty display values never match.
                if(val.equals(value)) {
                    recievers.add(cell);
                }
            }
        }

        return recievers;
    }

    public void clearDependents() {
        dependents.clear();
    }

    public boolean applyFilter(TotalXML xml, DataFormRecyclerView.FilterType filterType) {
        boolean changed = false;
        boolean lastEval = evaluated;
        try {
            // Without a rule the section counts as always active.
            if(scriptRunner == null) {
                evaluated = true;
            }
            else {
                evaluated = scriptRunner.evaluate(xml, getIndex());
                // Cleanup runs only on the true-to-false transition, not on every false result, so
                // cells are not reset again on each pass while the section stays inactive.
                if(!evaluated && lastEval) {
                    // The section became inactive: reset its cells and drop its group entries
                    for(FormCellData cell : getCells()) {
                        cell.reset(xml);
                    }
                    if(hasGroupId()) {
                        // The group entry at this section's index is the parent for the lookup;
                        // every GUID entry of this section's group type under it is removed.
                        String groupId = xml.getGroups().getIdAt(getIndex());
                        List<String> listIds = xml.getGroups().getIdsByTypeAndParent(getGroupId(), groupId, IGroups.GroupIdType.GUID);
                        for(String removeId : listIds) {
                            xml.getGroups().removeById(removeId);
                        }
                    }

                    xml.flush();
                }
            }
        }
        catch(Throwable t) {
            logger.warn("doEval exception: script: " + script);
            logger.warn("doEval exception: " + t);
            // A failing script leaves the section active, so its cells stay reachable instead of
            // being hidden by an error.
            evaluated = true;
        }

        if(firstPass) {
            firstPass = false;
        }
        else {
            // For example, a section that was active and now evaluates false returns true so the
            // caller can refresh the form.
            changed = lastEval != evaluated;
        }
        return changed;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle(TotalXML xml) {
        if(!LangUtils.isEmpty(titleRef)) {
            String title1 = null;
            // For example, "GROUP.Name" reads the "Name" field of the room at this section's
            // index, while any other reference is read as a report field.
            if(titleRef.startsWith("GROUP.")) {
                title1 = xml.getGroups().getRoomFieldValue(getIndex(), titleRef.substring(6)); // 6 == GROUP.
            }
            else {
                title1 = xml.getFieldValue(titleRef);
            }
            // An empty resolved title falls back to the static label.
            if(!LangUtils.isEmpty(title1)) {
                return title1;
            }
        }
        return getLabel();
    }

    public List<FormCellData> getCells() {
        return cells;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSettingKey() {
        return settingKey;
    }

    public long getRowId() {
        return rowId;
    }

    @Deprecated
    public int getIndex() {
        return index;
    }

    public FormSection getParent() {
        if(parent != null) {
            return parent.get();
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public int countVisibleCells() {
        if(cells == null || cells.size() == 0) {
            return 0;
        }

        int vti = 0;
        for(FormCellData cell : cells) {
            if(cell.isShown()) {
                vti++;
            }
        }
        return vti;
    }

    public int countVisibleDependents() {
        int vti = 0;
        for(WeakReference<FormSection> sect : dependents) {
            // A dependent is counted only if it is still reachable, active and shows at least one
            // cell.
            if(sect.get() != null && sect.get().isActive() && sect.get().countVisibleCells() > 0) {
                vti++;
            }
        }
        return vti;
    }

    public boolean hasDependents() {
        return dependents.size() > 0;
    }

    public boolean isVisible() {
        if(hasParent()) {
            return true;
        }
        else {
            return visible;
        }
    }

    public boolean hasGroupId() {
        return !LangUtils.isEmpty(groupId);
    }

    public boolean hasParent() {
        return parent != null && parent.get() != null;
    }

    public boolean isChildOf(FormSection section) {
        return parent != null && section != null && parent.get() == section;
    }

    public boolean isActive() {
        if(hasParent()) {
            // A child's own rule result is ignored; it follows the parent's activity and
            // visibility, recursively up the chain.
            return parent.get().isActive() && parent.get().isVisible();
        }
        else {
            return evaluated;
        }
    }

    public void removeCell(FormCellData c) {
        cells.remove(c);
        // Clearing the listener detaches the cell from this section so it no longer reports to it.
        c.setListener(null);
    }
}
