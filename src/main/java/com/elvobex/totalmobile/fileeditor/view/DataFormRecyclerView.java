/*
 * Builds one data form of a report as sections of cells, shows it as an expandable list and writes
 * edits back to the report's TotalXML. The load methods parse sections from the form's XML, from
 * the critical items, or from a group definition's rules. prepare then reads cell values and runs
 * the show rules. refresh wraps a DataFormRecyclerAdapter in an expandable item manager, or passes
 * the shown cells to a walker when one is set. Cell callbacks commit the touched cell and schedule
 * the rules again, and save writes every cell and flushes.
 */
package com.elvobex.totalmobile.fileeditor.view;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps;
import com.elvobex.model.CriticalMap;
import com.elvobex.model.DataFormMapping;
import com.elvobex.model.Definition;
import com.elvobex.model.IDefinition;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType;
import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.ModelItem;
import com.elvobex.model.ModelNode;
import com.elvobex.model.PhotoFormDefinitions;
import com.elvobex.model.QuickListItem;
import com.elvobex.model.TotalXML;
import com.elvobex.model.forms.DataFormMappingParser;
import com.elvobex.model.forms.FormElementsParser;
import com.elvobex.model.forms.FormXmlParser;
import com.elvobex.totalmobile.fileeditor.GroupToggleState;
import com.elvobex.totalmobile.fileeditor.ImageProcessTask;
import com.elvobex.totalmobile.fileeditor.PhotoViewActivity;
import com.elvobex.totalmobile.fileeditor.ReportWalker;
import com.elvobex.totalmobile.fileeditor.form.EditableFormField;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.form.FormSection;
import com.elvobex.totalmobile.fileeditor.form.MapFormField;
import com.elvobex.totalmobile.fileeditor.form.PhotoCell;
import com.elvobex.totalmobile.fileeditor.form.ScriptedCell;
import com.elvobex.totalmobile.fileeditor.form.TextCell;
import com.elvobex.totalmobile.fileeditor.formcell.BaseFormCell;
import com.elvobex.totalmobile.fileeditor.formcell.MapFormCell;
import com.elvobex.totalmobile.fileeditor.formcell.PhotoCellHolder;
import com.elvobex.totalmobile.fileeditor.formcell.SectionHeaderHolder;
import com.elvobex.totalmobile.fileeditor.formcell.TextFieldCell;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.FormFragment;
import com.elvobex.totalmobile.fileeditor.geocode.CompGeoCodeBase;
import com.elvobex.util.FilePaths;
import com.elvobex.util.ImageTools;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.util.UIUtils;
import com.elvobex.webservice.GeoCode;
import com.elvobex.widget.GroupMenuViewSwitcher;
import com.elvobex.xml.ParserException;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The data form of a checklist screen: the sections and cells that FormXmlParser builds for one
 * DataFormMapping, shown as an expandable list through DataFormRecyclerAdapter. Cells are loaded
 * from and saved to the report's TotalXML; show rules and the filter decide which rows appear.
 */
public class DataFormRecyclerView extends RecyclerView implements BaseFormCell.FormCellListener,
        PhotoCellHolder.PhotoActionListener, TextFieldCell.EditListener, MapFormCell.MapCellListener,
        SectionHeaderHolder.SectionHeaderListener, ImageProcessTask.ImageProcessListener {
    private static final TaggedLogger LOG = TaggedLogger.forTag("DataFormRecyclerView");

    /**
     * Bundle key under which saveState keeps the layout manager's state for restoreState.
     */
    private static final String STATE_KEY = "DATAFORM_VIEW_STATE";
    /**
     * Request codes for the camera and the gallery; handleActivityResult tells the two results
     * apart by them.
     */
    private static final int REQUEST_TAKE_PHOTO = 3;
    private static final int REQUEST_CHOOSE_PHOTO = 4;

    /**
     * Filter applied together with each section's and cell's show rule. displayName is its label:
     * TYPE_ERROR shows as Errors.
     */
    public enum FilterType {
        TYPE_ALL("All"),
        TYPE_EMPTY("Empty"),
        TYPE_UNTOUCHED("Untouched"),
        TYPE_ERROR("Errors");

        private final String displayName;

        FilterType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Implemented by the host screen, which starts activities for this view and checks
     * permissions. Results must come back through handleActivityResult or onActivityResult.
     * Without a handler, photo actions are reported as disabled.
     */
    public interface ActivityRequestHandler {
        void startActivityForResultFrom(DataFormRecyclerView view, Intent intent, int requestCode);

        boolean hasPermission(String permission);
    }

    /**
     * The report that cells read from and save to. Each load sets it, and clear leaves it in
     * place.
     */
    private TotalXML xml;
    private DataFormMapping mapping;
    /**
     * null before a load, after a parse error and after clear; most methods then return early.
     */
    private List<FormSection> sections;
    /**
     * Kept across loads: load and loadForm reuse it, while loadFiltered and setFilter replace it.
     */
    private FilterType filter = FilterType.TYPE_ALL;
    private Comps comps;
    /**
     * The comp number the form reads and writes, or -1 when there is none; load resets it and
     * loadForm sets it.
     */
    private int compNumber = -1;
    /**
     * Only loadRoomForm reads it, as the first section's code, so it must be set before that call.
     */
    private String roomName;
    private boolean includeRoomsInCriticalItems = true;

    private DataFormRecyclerAdapter adapter;
    private RecyclerViewExpandableItemManager expandManager;
    /**
     * When set, refresh passes the shown cells to it instead of building rows.
     */
    private ReportWalker walker;

    private ActivityRequestHandler activityRequestHandler;
    private QuickListView.QuickListHandler quickListHandler;
    private FormFragment.GeoCodeCallback geoCodeListener;
    private TextFieldCell.EditListener cellTextChangedListener;
    private GroupMenuViewSwitcher.GroupsMenuListener groupsListener;

    // The cell whose quick list or photo request is open
    private BaseFormCell quickListCell;
    /**
     * Set when a photo request starts, and cleared by onProcessed once the photo is stored.
     */
    private PhotoCellHolder photoCell;
    /**
     * The file is created before the camera opens, for the camera intent to target.
     */
    private File pendingPhotoFile;

    // Show rules are evaluated again a little after typing stops
    private Runnable pendingFilter = new NoOpRunnable();

    public DataFormRecyclerView(Context context) {
        super(context);
        setLayoutManager(new AlaLayoutManager(context));
    }

    public DataFormRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new AlaLayoutManager(context));
    }

    /*
        LOADING (may run off the main thread)
     */

    public boolean load(TotalXML xml, DataFormMapping mapping) {
        this.comps = null;
        this.compNumber = -1;
        return parse(xml, mapping);
    }

    private boolean parse(TotalXML xml, DataFormMapping mapping) {
        // xml and mapping are stored before parsing because parseCriticalItems reads mapping's
        // form type. They stay set even when parsing fails.
        this.xml = xml;
        this.mapping = mapping;
        try {
            Map<String, ElementDefinition> elements = loadFormElements(xml);
            // Critical-item forms collect fields from many forms. Any other form is parsed from
            // its file under the layout directory, with compNumber as the parser's index.
            if (mapping.isFormType(FormElementType.FormType.FORMTYPE_DATACRITICALITEMS)) {
                sections = parseCriticalItems(xml, elements);
            } else {
                FormXmlParser parser = new FormXmlParser(layoutDirectory(xml) + mapping.getForm(), elements,
                        mapping.getFormType(), compNumber, null);
                sections = parser.parse();
                // Sections that share a label with a Property group section are then swapped for
                // that group's section.
                bindGroupSections(xml, sections);
            }
        } catch (ParserException e) {
            // On failure sections become null and prepare is skipped, so refresh and save do
            // nothing until a load succeeds.
            LOG.errorWithThrowable("load", String.valueOf(mapping), e);
            sections = null;
            return false;
        }
        prepare();
        return true;
    }

    private void prepare() {
        // Runs section settings, then cell values, then rules and filter, in that order. No rows
        // are built here; refresh builds them.
        for (FormSection section : sections) {
            section.loadSetting();
        }
        reloadCells();
        applyFilters();
    }

    public boolean loadForm(TotalXML xml, DataFormMapping mapping) {
        return load(xml, mapping);
    }

    public boolean loadForm(TotalXML xml, DataFormMapping mapping, Comps comps, int compNumber) {
        // Set before parse, since parse passes compNumber to the form parser.
        this.comps = comps;
        this.compNumber = compNumber;
        return parse(xml, mapping);
    }

    public boolean loadFiltered(TotalXML xml, DataFormMapping mapping, FilterType filterType) {
        // Set before load, so prepare's applyFilters already uses the new filter.
        this.filter = filterType;
        return load(xml, mapping);
    }

    public boolean loadRoomForm(TotalXML xml, DataFormMapping mapping, int roomNumber, Definition room) {
        this.xml = xml;
        this.mapping = mapping;
        // Sections start empty, so a missing features map returns false with an empty list rather
        // than null. comps and compNumber are not reset here.
        sections = new ArrayList<FormSection>();
        Map<String, ElementDefinition> features = xml.getGroups().getFeatures();
        if (features == null) {
            return false;
        }
        // The parser gets no file path; here it is used only through createField, with roomNumber
        // as its index.
        FormXmlParser parser = new FormXmlParser(null, features, mapping.getFormType(), roomNumber, null);
        sections.addAll(groupSections(parser, features, room, roomNumber));
        if (!LangUtils.isEmpty(roomName) && !sections.isEmpty()) {
            sections.get(0).setCode(roomName);
        }
        prepare();
        return true;
    }

    /**
     * A group's sections and their elements come from its definition's rules.
     */
    private static List<FormSection> groupSections(FormXmlParser parser, Map<String, ElementDefinition> features,
                                                   Definition group, int number) {
        // Makes one section per rule, in rule order. The rule's key makes the section, its value
        // becomes the setting key, its identifier the group id, and number the index. Each guid in
        // values adds the field for that feature, so a definition with three rules gives three
        // sections.
        List<FormSection> result = new ArrayList<FormSection>();
        for (IDefinition.DefinitionRule rule : group.getRules()) {
            FormSection section = new FormSection(rule.key);
            section.setSettingKey(rule.value);
            section.setGroupId(rule.identifier);
            section.setIndex(number);
            for (String guid : rule.values) {
                parser.createField(section, features.get(guid));
            }
            result.add(section);
        }
        return result;
    }

    /**
     * A form's section that the report's Property group also has (the same name) is that group's
     * section, its cells bound to the group's elements as the group's form binds them.
     */
    private static void bindGroupSections(TotalXML xml, List<FormSection> sections) {
        ModelNode property = xml.getGroups().findRootGroup();
        Map<String, ElementDefinition> features = xml.getGroups().getFeatures();
        if (property == null || features == null) {
            return;
        }
        // A missing or non-numeric Property number gives the default 0.
        int number = LangUtils.parseIntOrDefault(property.getNumber(), 0);
        FormXmlParser parser = new FormXmlParser(null, features, FormElementType.FormType.FORMTYPE_DATAGROUPS, number, null);
        for (FormSection group : groupSections(parser, features, (Definition) property.getDefinition(), number)) {
            // Every section with an equal label is replaced, so two form sections with the same
            // name both become the group's section. Sections with no match keep their parsed
            // fields.
            for (int i = 0; i < sections.size(); i++) {
                if (LangUtils.stringsEqual(sections.get(i).getLabel(), group.getLabel())) {
                    sections.set(i, group);
                }
            }
        }
    }

    // Used by ReportWalker, on its own thread
    public void setup(TotalXML xml, DataFormMapping mapping) {
        // The result is dropped; after a parse error sections are null, so the walker's refresh
        // logs nothing.
        load(xml, mapping);
    }

    public void setupComp(TotalXML xml, DataFormMapping mapping, Comps comps, int compNumber) {
        loadForm(xml, mapping, comps, compNumber);
    }

    public void setupGroup(TotalXML xml, DataFormMapping mapping, int groupNumber, Definition group) {
        loadRoomForm(xml, mapping, groupNumber, group);
    }

    public void setWalker(ReportWalker walker) {
        this.walker = walker;
    }

    public void setIncludeRoomsInCriticalItems(boolean include) {
        this.includeRoomsInCriticalItems = include;
    }

    private static String layoutDirectory(TotalXML xml) {
        // The path ends in a slash so that callers can append relative paths such as
        // Data/Index.xml.
        return FilePaths.getDirectory(PathType.LayoutsDirectory) + xml.getLayout().getLayout() + "/";
    }

    private static Map<String, ElementDefinition> loadFormElements(TotalXML xml) throws ParserException {
        Map<String, ElementDefinition> elements =
                new FormElementsParser(FilePaths.getDirectory(PathType.FieldDirectory) + "FormElements.xml").parse();
        // The layout's own FormElements.xml, when present, is merged into the shared definitions
        // parsed first.
        File layoutElements = new File(layoutDirectory(xml) + "Field/FormElements.xml");
        if (layoutElements.exists()) {
            FormElementsParser.putAll(elements, new FormElementsParser(layoutElements.getAbsolutePath()).parse());
        }
        return elements;
    }

    /**
     * The critical fields of every data form (or the layout's own CriticalItems.xml), in the order
     * and selection that EditCriticalItemsDialogFragment stores in the layout's CriticalMap.
     */
    private List<FormSection> parseCriticalItems(TotalXML xml, Map<String, ElementDefinition> elements)
            throws ParserException {
        CriticalMap criticalMap = CriticalMap.fromLayout(xml.getLayout());
        // The map is loaded only when its file exists, but it is passed to every parser and to the
        // final sort either way.
        if (criticalMap.exists()) {
            criticalMap.load();
        }
        String baseDir = layoutDirectory(xml);
        List<FormSection> result = new ArrayList<FormSection>();
        File itemsFile = new File(baseDir + "Data/CriticalItems.xml");
        // A layout's own CriticalItems.xml is used alone; otherwise every form listed in
        // Data/Index.xml is scanned.
        if (itemsFile.exists()) {
            FormXmlParser parser = new FormXmlParser(itemsFile.getAbsolutePath(), elements,
                    mapping.getFormType(), -1, criticalMap, true);
            parser.setFiltered(true);
            result = parser.parse();
        } else {
            List<DataFormMapping> forms = new DataFormMappingParser(baseDir + "Data/Index.xml").parse();
            // A fixed OrderInfo form is inserted first, so its fields are gathered before those of
            // the indexed forms.
            forms.add(0, new DataFormMapping("1444bb32-bd2d-4814-8426-473c034eca39",
                    "Assignment", "OrderInfo/OrderInfo.xml"));
            for (DataFormMapping form : forms) {
                // Entries without a form path, and comparable form types, are skipped.
                if (LangUtils.isEmpty(form.getForm()) || FormElementType.FormType.isComparable(form.getFormType())) {
                    continue;
                }
                // Every parser uses the critical form's own type rather than each form's. Each
                // resulting section gets the form's text as its code.
                FormXmlParser parser = new FormXmlParser(baseDir + form.getForm(), elements,
                        mapping.getFormType(), -1, criticalMap, true);
                parser.setFiltered(true);
                for (FormSection section : parser.parse()) {
                    section.setCode(form.getText());
                    result.add(section);
                }
            }
        }
        // Rooms and groups are added before duplicates are removed and the result is sorted, so
        // they share one ordering with the form fields.
        if (includeRoomsInCriticalItems) {
            addCriticalGroups(xml, criticalMap, xml.getGroups().getAllGroups(), result);
        }
        FormSection.removeDuplicateCells(result);
        return FormSection.sortBy(result, criticalMap);
    }

    // The critical fields of each room and group, titled with its name
    private static void addCriticalGroups(TotalXML xml, CriticalMap criticalMap, List<ModelItem> groups,
                                          List<FormSection> result) {
        // Walks the group tree depth first. A group numbered above 0 with a Definition adds its
        // non-empty sections, titled with its name. Its children are visited whether or not it
        // qualified, while a group numbered 0 or with an unparsable number adds nothing itself.
        Map<String, ElementDefinition> features = xml.getGroups().getFeatures();
        for (ModelItem group : groups) {
            int number = LangUtils.parseIntOrDefault(group.getNumber(), 0);
            if (features != null && number > 0 && group.getDefinition() instanceof Definition) {
                FormXmlParser parser = new FormXmlParser(null, features,
                        FormElementType.FormType.FORMTYPE_DATAGROUPS, number, criticalMap);
                parser.setFiltered(true);
                for (FormSection section : groupSections(parser, features, (Definition) group.getDefinition(), number)) {
                    if (!section.getCells().isEmpty()) {
                        section.setCode(group.getName());
                        result.add(section);
                    }
                }
            }
            addCriticalGroups(xml, criticalMap, group.getChildren(), result);
        }
    }

    /*
        RULES AND FILTERS
     */

    /**
     * Runs every section's and cell's show rule and the current filter. True when a row came or
     * went.
     */
    private boolean applyFilters() {
        boolean changed = false;
        if (sections == null || xml == null) {
            return false;
        }
        for (FormSection section : sections) {
            // |= evaluates every right-hand call, so each section and cell updates its shown state
            // even after a change has been found.
            changed |= section.applyFilter(xml, filter);
            for (FormCellData cell : section.getCells()) {
                changed |= cell.matchesFilter(xml, filter);
            }
        }
        return changed;
    }

    public void setFilter(FilterType filterType) {
        this.filter = filterType;
        invalidateForm();
    }

    /**
     * Counts the visible cells of active sections only, headers excluded. Active sections with 3
     * and 4 visible cells plus an inactive one with 5 give 7.
     */
    public int getRowCount() {
        int rows = 0;
        if (sections != null) {
            for (FormSection section : sections) {
                rows += section.isActive() ? section.countVisibleCells() : 0;
            }
        }
        return rows;
    }

    /**
     * Counts shown cells with an error in every section, active or not.
     */
    public int countErrors() {
        int errors = 0;
        if (sections != null) {
            for (FormSection section : sections) {
                for (FormCellData cell : section.getCells()) {
                    if (cell.isShown() && cell.hasError()) {
                        errors++;
                    }
                }
            }
        }
        return errors;
    }

    /*
        SHOWING
     */

    /**
     * Shows the loaded form. With a walker set, the shown cells are handed to it instead.
     */
    public void refresh() {
        if (sections == null) {
            return;
        }
        // Rules run first, so both the walker and the list see current visibility.
        applyFilters();
        // With a walker no adapter is built; each shown cell is logged in section order.
        if (walker != null) {
            for (FormSection section : sections) {
                for (FormCellData cell : section.getCells()) {
                    if (cell.isShown()) {
                        walker.logItem(xml, cell);
                    }
                }
            }
            return;
        }
        // Any previous adapter and item manager are released before new ones are made.
        release();
        // No saved state goes to the manager, so syncExpanded sets each group's expansion from its
        // section's visibility.
        expandManager = new RecyclerViewExpandableItemManager(null);
        adapter = new DataFormRecyclerAdapter(this, LayoutInflater.from(getContext()), sections);
        setAdapter(expandManager.createWrappedAdapter(adapter));
        expandManager.attachRecyclerView(this);
        syncExpanded();
    }

    public void refreshForm() {
        refresh();
    }

    public void onFormLoaded() {
        refresh();
    }

    public void resume() {
        invalidateForm();
    }

    /**
     * Re-runs the rules and redraws every row, keeping the loaded cells.
     */
    public void invalidateForm() {
        // Without an adapter only the rules run; nothing is drawn.
        applyFilters();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            syncExpanded();
        }
    }

    public void reloadCells() {
        if (sections == null || xml == null) {
            return;
        }
        for (FormSection section : sections) {
            for (FormCellData cell : section.getCells()) {
                // Reads each cell's value from the report; reload then reruns the rules and
                // redraws.
                cell.loadFrom(xml);
            }
        }
    }

    public void reload() {
        reloadCells();
        invalidateForm();
    }

    public void refreshFields() {
        reload();
    }

    public void refreshGroups() {
        reload();
    }

    private void syncExpanded() {
        // Needs both adapter and expandManager; callers reach it only after refresh has created
        // them. Group positions follow section order.
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            if (adapter.getGroup(group).isVisible()) {
                expandManager.expandGroup(group);
            } else {
                expandManager.collapseGroup(group);
            }
        }
    }

    /**
     * Matches by identity. Returns -1 when the section is not in the adapter or no adapter exists.
     */
    private int groupPositionOf(FormSection section) {
        for (int group = 0; adapter != null && group < adapter.getGroupCount(); group++) {
            if (adapter.getGroup(group) == section) {
                return group;
            }
        }
        return -1;
    }

    private void refreshCell(final FormCellData cell) {
        // Posted, so the redraw runs on the view's thread after the current callback. The adapter
        // is checked at run time, since it may have been released by then.
        post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyChildChanged(cell);
                }
            }
        });
    }

    /*
        SAVING AND CLEARING
     */

    public void save() {
        if (sections == null || xml == null) {
            return;
        }
        // Focus is cleared first, so no field keeps focus while the cells are written. The report
        // is flushed once, after all cells.
        endEditing();
        for (FormSection section : sections) {
            for (FormCellData cell : section.getCells()) {
                cell.saveTo(xml);
            }
        }
        xml.flush();
    }

    public void saveData() {
        save();
    }

    public void clear() {
        // The pending rule run is cancelled and the adapter detached. xml, mapping and the pending
        // photo fields stay as they were.
        cancelPending();
        release();
        sections = null;
        quickListCell = null;
    }

    public void clearForm() {
        clear();
    }

    public void release() {
        // The adapter is detached from the view before the item manager is released.
        setAdapter(null);
        if (expandManager != null) {
            expandManager.release();
            expandManager = null;
        }
        adapter = null;
    }

    public void cancelPending() {
        // Only one rule run can be pending, since scheduleFilter removes the previous one before
        // posting.
        removeCallbacks(pendingFilter);
    }

    public void endEditing() {
        View focused = findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    public void saveState(Bundle outState) {
        if (getLayoutManager() != null) {
            outState.putParcelable(STATE_KEY, getLayoutManager().onSaveInstanceState());
        }
    }

    public void restoreState(Bundle savedState) {
        if (savedState == null || getLayoutManager() == null) {
            return;
        }
        Parcelable state = savedState.getParcelable(STATE_KEY);
        if (state != null) {
            getLayoutManager().onRestoreInstanceState(state);
        }
    }

    public void restoreFormState(Bundle savedState) {
        restoreState(savedState);
    }

    /*
        COMPS AND ROOMS
     */

    public void setCompNumber(int compNumber) {
        // Re-points the loaded sections and cells without parsing again. isCompLoaded(n) is then
        // true after setCompNumber(n) whenever a form is loaded.
        this.compNumber = compNumber;
        setIndex(compNumber);
    }

    public boolean isCompLoaded(int compNumber) {
        return sections != null && this.compNumber == compNumber;
    }

    public void setRoomNumber(int roomNumber) {
        // Unlike setCompNumber, the number is not stored; only the loaded cells change index.
        setIndex(roomNumber);
    }

    /** The comp or room, by number, that the loaded form's sections and cells read and write. */
    private void setIndex(int number) {
        if (sections != null) {
            for (FormSection section : sections) {
                section.setIndex(number);
                for (FormCellData cell : section.getCells()) {
                    cell.setIndex(number);
                }
            }
        }
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setGroupsListener(GroupMenuViewSwitcher.GroupsMenuListener listener) {
        this.groupsListener = listener;
    }

    /*
        GEOCODING
     */

    public void applyGeoCode(GeoCode code) {
        if (sections == null || code == null) {
            return;
        }
        for (FormSection section : sections) {
            for (FormCellData cell : section.getCells()) {
                // Only map fields take the code, with the current comps and compNumber. The report
                // is then saved and flushed, and the rows are redrawn.
                if (cell instanceof MapFormField) {
                    ((MapFormField) cell).applyGeoCode(code, false, comps, compNumber);
                }
            }
        }
        save();
        invalidateForm();
    }

    public void setGeoCode(GeoCode code) {
        applyGeoCode(code);
    }

    public void onGeoCodeChanged(GeoCode code) {
        applyGeoCode(code);
    }

    // The geocoder has written new values into the report
    public void onGeocodeFinished(List<CompGeoCodeBase> geocodes) {
        reload();
    }

    public void onGeocodeCancelled(List<CompGeoCodeBase> geocodes) {
        // Cancelling reloads the same way finishing does.
        reload();
    }

    public void onFormCallback() {
        reload();
    }

    public void setGeoCodeListener(FormFragment.GeoCodeCallback listener) {
        this.geoCodeListener = listener;
    }

    // The address is geocoded on the map screen
    @Override
    public void onGeocodeClicked(MapFormCell cell) {
        if (geoCodeListener != null && cell.getModel() instanceof MapFormField) {
            // The report is saved first, so the other screen works from the values entered so far.
            save();
            geoCodeListener.onGeoCodeLocated(((MapFormField) cell.getModel()).buildGeoCode(), null, false);
        }
    }

    // The address is taken from where the device is (the reverse-geocode screen)
    @Override
    public void onCurrentLocationClicked(MapFormCell cell) {
        if (geoCodeListener != null) {
            save();
            geoCodeListener.onGeoCodeLocated(null, null, true);
        }
    }

    /*
        HANDLERS
     */

    public void setActivityReuquestHandler(ActivityRequestHandler handler) {
        this.activityRequestHandler = handler;
    }

    public void setQuickListHandler(QuickListView.QuickListHandler handler) {
        this.quickListHandler = handler;
    }

    public void setCellTextChangedListener(TextFieldCell.EditListener listener) {
        this.cellTextChangedListener = listener;
    }

    /*
        EDITING
     */

    /**
     * Turns quick entries such as "today" into their value, then writes the cell to the report.
     */
    private void commit(FormCellData cell) {
        if (cell == null || xml == null) {
            return;
        }
        // Only calendar fields are rewritten. The report is not flushed here; save or a later
        // flush writes it.
        if (cell instanceof EditableFormField) {
            EditableFormField field = (EditableFormField) cell;
            if (field.isCalendar()) {
                field.setValue(field.getSummary());
            }
        }
        cell.saveTo(xml);
    }

    /**
     * Runs the show rules again; rows that came or went are redrawn.
     */
    private void scheduleFilter(long delay) {
        // Each call replaces the pending run. With a 500 ms delay, edits at 0, 200 and 400 ms lead
        // to a single run at 900 ms.
        removeCallbacks(pendingFilter);
        pendingFilter = new Runnable() {
            @Override
            public void run() {
                // Rows are redrawn only when some section or cell changed its shown state and an
                // adapter exists.
                if (applyFilters() && adapter != null) {
                    adapter.notifyDataSetChanged();
                    syncExpanded();
                }
            }
        };
        postDelayed(pendingFilter, delay);
    }

    @Override
    public void onFieldEdited(ScriptedCell cell) {
        if (cell == null || xml == null) {
            return;
        }
        // The cell is saved before any listener hears of it, so listeners read the new value from
        // the report. The cell's own listener goes before the external one.
        cell.saveTo(xml);
        if (cell.getEditListener() != null) {
            cell.getEditListener().onFieldEdited(cell);
        }
        if (cellTextChangedListener != null) {
            cellTextChangedListener.onFieldEdited(cell);
        }
        scheduleFilter(500);
    }

    public void autoFill() {
        if (sections == null) {
            return;
        }
        for (FormSection section : sections) {
            for (FormCellData cell : section.getCells()) {
                // Only shown, writable, editable cells with an empty value take their help text as
                // value. Each is written to the report without a flush.
                if (cell instanceof EditableFormField && cell.isShown() && !cell.isReadOnly()
                        && LangUtils.isEmpty(cell.getSummary())) {
                    ((EditableFormField) cell).setValue(cell.getHelpText());
                    cell.saveTo(xml);
                }
            }
        }
        invalidateForm();
    }

    @Override
    public void onCellClicked(BaseFormCell cell) {
        // The clicked cell is committed and its row redrawn later on the view's thread; then the
        // holder is told that editing ended.
        commit(cell.getModel());
        refreshCell(cell.getModel());
        cell.onEditEnd();
    }

    @Override
    public void onCellResized(BaseFormCell cell) {
    }

    @Override
    public int getExpandedHeight(BaseFormCell cell, boolean willExpand) {
        // The full height of this view is offered, whether the cell expands or collapses.
        return getHeight();
    }

    @Override
    public void onExpandChanged(BaseFormCell cell, boolean expanded) {
        // Only a collapse commits. Calendar rows are redrawn because commit may have changed their
        // value, and the rules run on the next pass of the message queue.
        if (!expanded) {
            FormCellData model = cell.getModel();
            commit(model);
            if (model instanceof EditableFormField && ((EditableFormField) model).isCalendar()) {
                refreshCell(model);
            }
            scheduleFilter(0);
        }
    }

    // A check was ticked or cleared
    @Override
    public void onFocusChanged(BaseFormCell cell, boolean selected) {
        commit(cell.getModel());
        scheduleFilter(0);
    }

    // The quick-list icon (or a date field) was tapped
    @Override
    public void onCellRemoved(BaseFormCell cell) {
        FormCellData model = cell.getModel();
        // Non-editable and read-only cells ignore the tap. Calendar fields get a date picker and
        // other fields the quick list.
        if (!(model instanceof EditableFormField) || model.isReadOnly()) {
            return;
        }
        EditableFormField field = (EditableFormField) model;
        if (field.isCalendar()) {
            showDatePicker(field);
        } else {
            openQuickList(cell, field);
        }
    }

    // The delete icon cleared the text
    @Override
    public void onCellMoved(BaseFormCell cell) {
        commit(cell.getModel());
        scheduleFilter(0);
    }

    private void showDatePicker(final EditableFormField field) {
        // The picker opens on today's date, not on the field's current value.
        Calendar today = Calendar.getInstance();
        new NoStopDatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // set keeps the current time of day. The month is zero-based as the picker gives
                // it, so the third month arrives as 2.
                Calendar date = Calendar.getInstance();
                date.set(year, month, day);
                field.onDateChanged(date);
                // The cell is written to the report but not flushed.
                field.saveTo(xml);
                refreshCell(field);
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    /*
        QUICK LISTS
     */

    private void openQuickList(BaseFormCell cell, EditableFormField field) {
        // Without a handler nothing opens and no cell is remembered.
        if (quickListHandler == null) {
            return;
        }
        quickListCell = cell;
        String formCode = xml.getMajorForm();
        // A missing major form becomes empty, so the suffix test below never meets null.
        if (formCode == null) {
            formCode = "";
        }
        // "XUAD" and "X" share one list
        if (formCode.endsWith("UAD")) {
            formCode = formCode.substring(0, formCode.length() - 3);
        }
        Intent extras = new Intent();
        extras.putExtra("fieldform", formCode);
        extras.putExtra("formcaption", mapping == null ? null : mapping.getText());
        extras.putExtra("fieldname", field.getHint());
        extras.putExtra("fieldcaption", field.getHelpText());
        extras.putExtra("fieldseed", field.getSummary());
        // Text cells open for multiline entry with a single pick; other editable fields allow
        // several picks.
        extras.putExtra("multiline", field instanceof TextCell);
        extras.putExtra("allowmultiselect", !(field instanceof TextCell));
        extras.putExtra("readonly", field.isReadOnly());
        quickListHandler.onOpenSelection(cell, extras, true);
    }

    public String getQuickListText() {
        // Returns the current text of the cell that opened the list, or null when none is open.
        if (quickListCell == null || quickListCell.getModel() == null) {
            return null;
        }
        return quickListCell.getModel().getSummary();
    }

    public void clearQuickList() {
        quickListCell = null;
    }

    /**
     * A pick from the quick list: the chosen items, joined level by level, go into the cell that
     * opened it.
     */
    @SuppressWarnings("unchecked")
    public void onResult(Intent data) {
        if (data == null || quickListCell == null) {
            return;
        }
        List<QuickListItem> items = (List<QuickListItem>) data.getSerializableExtra("resultvalue");
        if (items == null) {
            return;
        }
        // The cell is captured before any clearing, since a final result sets quickListCell to
        // null.
        BaseFormCell cell = quickListCell;
        cell.insertText(PhotoFormView.joinPicks(items));
        commit(cell.getModel());
        // An interim result keeps the cell as the target, so later picks go to the same field.
        // Only a final result clears it, redraws, reruns the rules and tells the handler.
        if (!QuickListView.ResultMode.RESULTMODE_INTERIM.name().equals(data.getStringExtra("resultmode"))) {
            quickListCell = null;
            refreshCell(cell.getModel());
            scheduleFilter(0);
            if (quickListHandler != null) {
                quickListHandler.onRefresh();
            }
        }
    }

    /*
        SECTION HEADERS
     */

    @Override
    public void onToggleExpanded(SectionHeaderHolder holder) {
        FormSection section = holder.getElement();
        // Only sections found in the adapter can toggle; null and unmatched sections both return
        // early.
        int group = groupPositionOf(section);
        if (section == null || group < 0) {
            return;
        }
        section.setVisible(!section.isVisible());
        // For a section with a setting key, the new state is saved in GroupToggleState at once. A
        // section without one keeps the state only in memory.
        if (!LangUtils.isEmpty(section.getSettingKey())) {
            GroupToggleState.getInstance().setEnabled(section.getSettingKey(), section.isVisible());
            GroupToggleState.getInstance().save();
        }
        if (section.isVisible()) {
            expandManager.expandGroup(group);
        } else {
            expandManager.collapseGroup(group);
        }
        // The header row is redrawn to show its new state.
        expandManager.notifyGroupItemChanged(group);
    }

    @Override
    public void onHeaderClick(SectionHeaderHolder holder) {
        onToggleExpanded(holder);
    }

    @Override
    public void onDeleteClick(SectionHeaderHolder holder) {
        if (groupsListener != null && holder.getElement() != null) {
            // Saves before the listener removes the group, so edits in its cells reach the report
            // first. The section's index is the group number it was built with.
            save();
            groupsListener.onGroupRemoved(holder.getElement().getIndex());
        }
    }

    @Override
    public void onAddClick(SectionHeaderHolder holder) {
        save();
    }

    /*
        PHOTOS
     */

    @Override
    public boolean isPhotoActionEnabled() {
        // Photo buttons work only when a host handler is set.
        return activityRequestHandler != null;
    }

    @Override
    public void onTakePhoto(PhotoCellHolder holder) {
        // Without camera permission nothing starts and no request is remembered.
        if (!activityRequestHandler.hasPermission(Manifest.permission.CAMERA)) {
            return;
        }
        photoCell = holder;
        // The file is created in the report's folder before the camera intent is built for it.
        pendingPhotoFile = ImageTools.newXmlImageFile(xml);
        Intent intent = ImageTools.createCameraIntent(getContext(), pendingPhotoFile);
        activityRequestHandler.startActivityForResultFrom(this, intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onChoosePhoto(PhotoCellHolder holder) {
        // The gallery returns a content Uri, which handleActivityResult copies later.
        photoCell = holder;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activityRequestHandler.startActivityForResultFrom(this, intent, REQUEST_CHOOSE_PHOTO);
    }

    @Override
    public void onRecentPhoto(PhotoCellHolder holder) {
        onChoosePhoto(holder);
    }

    @Override
    public void onExpandPhoto(PhotoCellHolder holder) {
        File file = photoFile(holder);
        if (file != null) {
            getContext().startActivity(new Intent(getContext(), PhotoViewActivity.class).putExtra("PhotoView.imagePath", file.getAbsolutePath()));
        }
    }

    @Override
    public void onSharePhoto(PhotoCellHolder holder) {
        File file = photoFile(holder);
        if (file != null) {
            UIUtils.sharePhoto(getContext(), file, null, null);
        }
    }

    private static File photoFile(PhotoCellHolder holder) {
        BasePhotoItem photo = holder.getModel() instanceof PhotoCell ? ((PhotoCell) holder.getModel()).getPhoto() : null;
        // Only a locked photo yields a file; otherwise expand and share do nothing.
        return photo != null && photo.isLocked() ? photo.getFile() : null;
    }

    @Override
    public void onPhotoRemoved(PhotoCellHolder holder) {
        // The cell's value is reset and the report flushed at once.
        if (holder.getModel() != null && xml != null) {
            holder.getModel().reset(xml);
            xml.flush();
            refreshCell(holder.getModel());
        }
    }

    /*
        ACTIVITY RESULTS AND CONFIGURATION
     */

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, and results arriving with no photo request pending, are ignored.
        if (resultCode != Activity.RESULT_OK || photoCell == null) {
            return;
        }
        if (requestCode == REQUEST_CHOOSE_PHOTO && data != null && data.getData() != null) {
            // The gallery's answer is copied into the report's folder as the Photos screen's Choose does
            ImageProcessTask.processFromIntent(getContext(), data, ImageTools.newXmlImageFile(xml), this);
        } else if (requestCode == REQUEST_TAKE_PHOTO && pendingPhotoFile != null) {
            // The camera has already written into pendingPhotoFile, so it goes straight to
            // onProcessed.
            onProcessed(true, pendingPhotoFile);
        }
    }

    @Override
    public boolean onProcessed(boolean processedOK, File photo) {
        // On failure the request fields stay set and false is returned.
        if (!processedOK) {
            return false;
        }
        // The file in the report's folder goes to a photo of the report, as a photo form's slot takes it
        PhotoCell cell = (PhotoCell) photoCell.getModel();
        // A cell without a photo takes the first empty slot of the report's first Adhoc photo
        // form.
        if (cell.getPhoto() == null) {
            cell.setPhoto(xml.getForms().getFormsOfType(PhotoFormDefinitions.FormDef.FormType.Adhoc).get(0).fillFirstEmpty(null));
        }
        // Only the file name is stored, so the file must lie in the report's folder; both photo
        // paths create it there.
        cell.getPhoto().setName(photo.getName());
        commit(cell);
        xml.flush();
        refreshCell(cell);
        // The request fields are cleared only after the photo is stored.
        photoCell = null;
        pendingPhotoFile = null;
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    public void handleConfigurationChange(Configuration configuration) {
        if (adapter != null) {
            // Every row is redrawn for the new configuration; the rules are not rerun.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        handleConfigurationChange(configuration);
    }
}
