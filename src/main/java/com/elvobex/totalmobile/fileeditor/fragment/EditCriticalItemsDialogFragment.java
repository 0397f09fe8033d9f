/*
 * Shows a layout's critical items in a dialog with two tabs: an expandable list of fields grouped
 * by section, where each field can be ticked as critical, and a drag-sort list that reorders the
 * sections. onCreate picks the layout, and onCreateView loads the element definitions and the
 * sections before it builds both lists, because both adapters read the same criticalItems list.
 * Ticking a field and dropping a section both write into criticalMapping and set the changed flag.
 * Done saves the mapping only when the flag is set, and onDestroy passes the flag to the
 * registered listener.
 */
package com.elvobex.totalmobile.fileeditor.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.CriticalItem;
import com.elvobex.model.CriticalMap;
import com.elvobex.model.DataFormMapping;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.Layout;
import com.elvobex.model.TotalXML;
import com.elvobex.model.forms.DataFormMappingParser;
import com.elvobex.model.forms.FormElementsParser;
import com.elvobex.model.forms.FormXmlParser;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.form.FormSection;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FilePaths;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.xml.ParserException;
import com.mobeta.android.dslv.DragSortListView;
import com.elvobex.widget.SelectableAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configure items on a dialog that allow reordering and filtering.
 * Items can include DataForm fields and Comps.
 */
public class EditCriticalItemsDialogFragment extends DialogFragment implements DragSortListView.DropListener, View.OnClickListener {

    private final static TaggedLogger log = TaggedLogger.forTag("EditCriticalItemsDialogFragment");

    /**
     * Drag-sort list on the order tab; this fragment is its DropListener, so each drag ends in
     * drop(from, to).
     */
    private DragSortListView orderListView;

    /**
     * Expandable field list; findFieldsByName and toggleField cast its adapter to
     * FieldExpandableListAdapter, so it must keep that adapter type.
     */
    private ExpandableListView fieldListView;
    /**
     * Holds the two tabs; onClick maps the fields tab to child 0 and the order tab to child 1.
     */
    private ViewSwitcher viewSwitcher;

    /**
     * Built in loadData with a fixed id and the text "Critical Items"; only its form type is read,
     * and it is passed to every FormXmlParser.
     */
    private DataFormMapping customizations;

    /**
     * Element definitions from the default FormElements.xml merged with the layout's own file;
     * every FormXmlParser in this class receives this map.
     */
    private Map<String, ElementDefinition> formElements;
    /**
     * Restored from saved state or taken from the active TotalXML in onCreate; its getLayout()
     * value names the directory that critical items are loaded from.
     */
    private Layout layout;

    /**
     * Set in onCreateView; updateTabColors does nothing while it is still null.
     */
    private View rootView;

    /**
     * Set to true by toggleField and drop, and cleared by Cancel and clearChanged. It decides
     * whether Done saves and is the value onDestroy reports.
     */
    private boolean changed = false;
    /**
     * Per-layout mapping from a cell description to a CriticalItem, plus section positions written
     * by updateFieldOrder; loaded in loadData and saved by saveCriticalItems.
     */
    private CriticalMap criticalMapping = null;

    /**
     * One list shared by both adapters, so its order is what both tabs display and what
     * updateFieldOrder records.
     */
    private List<FormSection> criticalItems; // reorder items
    /**
     * Computed in onAttach; it selects the dialog size ratios and how the group indicator is
     * placed.
     */
    private boolean xLargeScreen;
    /**
     * Taken from the activity in onAttach or set through setChangeListener; called once from
     * onDestroy.
     */
    private CriticalItemsChangeListener listener;

    /**
     * Walks every cell of every section the adapter holds and collects the cells whose label
     * equals name, ignoring case. It returns an empty list when name is empty, when the list or
     * its adapter is not set up yet, or when the items are null. For example, a "Zoning" cell in
     * two different sections yields both cells.
     */
    private ArrayList<FormCellData> findFieldsByName(String name) {
        ArrayList<FormCellData> cells = new ArrayList<FormCellData>();

        if (!LangUtils.isEmpty(name) && fieldListView != null &&
                fieldListView.getExpandableListAdapter() != null) {

            FieldExpandableListAdapter expAdapter =
                    (FieldExpandableListAdapter) fieldListView.getExpandableListAdapter();
            if (expAdapter.getItems() == null) {
                return cells;
            }

            for (FormSection section : expAdapter.getItems()) {
                List<FormCellData> sectionCells = section.getCells();
                for (FormCellData cell : sectionCells) {
                    // Calling equalsIgnoreCase on name means a cell with a null label just fails
                    // to match and throws nothing.
                    if (name.equalsIgnoreCase(cell.getLabel())) {
                        cells.add(cell);
                    }
                }
            }
        }

        return cells;
    }

    /**
     * Must run after loadData, because the adapter is built around criticalItems and its
     * constructor assigns that same list back to the field.
     */
    private void setupFieldList(View view) {
        fieldListView = (ExpandableListView) view.findViewById(R.id.fieldList);

        FieldExpandableListAdapter adapter =
                new FieldExpandableListAdapter(getActivity(), criticalItems);
        fieldListView.setAdapter(adapter);

        fieldListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                    int childPosition, long id) {

                // With the feature off, the click is consumed and a feature dialog is shown; no
                // tick changes and changed stays as it was.
                if (!FeatureManager.getInstance().isFeatureEnabled("criticalitems.fields")) {
                    FeatureManager.getInstance().showFeatureDialog(getActivity(), "criticalitems.fields");
                    return true;
                }

                // The tick on screen flips here; toggleField then records the opposite of the
                // stored state, which is the state this tick was drawn from, so both agree.
                CheckedTextView textView = (CheckedTextView) view.findViewById(R.id.child);
                textView.toggle();

                toggleField(groupPosition, childPosition);

                return true;
            }
        });

        fieldListView.setVerticalFadingEdgeEnabled(false);

        // Expand by default
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            fieldListView.expandGroup(i);
        }
    }

    /**
     * The adapter reads criticalItems directly, so it lists the sections in their current order,
     * including after drops.
     */
    private void setupOrderList(View view) {
        orderListView = (DragSortListView) view.findViewById(R.id.drag_sort_list);
        orderListView.setAdapter(new ReorderListAdapter(getActivity()));
        orderListView.setDropListener(this);
    }

    /**
     * fieldListView is assigned inside setupFieldList, so that call has to come before the layout
     * listener below is attached to it.
     */
    private void setupViews(View view) {
        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);

        setupFieldList(view);
        setupOrderList(view);

        // Widths are only known after layout, so indicator bounds are set here. The listener runs
        // on every layout pass and does nothing when isDetached() is true or getActivity() is null.
        fieldListView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        boolean detached = isDetached();
                        boolean noActivity = getActivity() == null;

                        if (!detached && !noActivity) {
                            // Size the group indicator from the collapse icon width
                            Resources resources = getResources();
                            Drawable drawable =
                                    resources.getDrawable(R.drawable.ic_group_collapse);
                            // The indicator width is the pixel width of the collapse icon's
                            // bitmap.
                            int indicatorWidth = ((BitmapDrawable) drawable).getBitmap().getWidth();

                            if (xLargeScreen) {
                                // On extra-large screens the indicator is placed at the right edge
                                // with a 10 px margin: a view 800 px wide with a 32 px icon gives
                                // bounds 758 to 790.
                                fieldListView.setIndicatorBounds(fieldListView.getWidth() - indicatorWidth - 10,
                                        fieldListView.getWidth() - 10);
                            } else {
                                // On other screens the placement is left to DeviceUtils, with the
                                // same 10 px margin.
                                int viewWidth = fieldListView.getWidth();
                                DeviceUtils.setIndicatorPosition(fieldListView, viewWidth,
                                        indicatorWidth, 10);
                            }
                        }
                    }
                });

        LinearLayout container = (LinearLayout) view.findViewById(R.id.list_container);

        // Prevent background clicks
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            }
        });

        // Cancel button
        View button = view.findViewById(R.id.cancel_button);
        // Each button is looked up by id, and a view that is not found simply gets no handler.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Clearing the flag means onDestroy reports no change. Nothing is saved, but edits
                    // stay in the in-memory mapping.
                    EditCriticalItemsDialogFragment.this.changed = false;
                    dismiss();
                }
            });
        }

        // Done button
        button = view.findViewById(R.id.done_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Saves only when something changed; dismiss then leads to onDestroy, which
                    // reports the same flag to the listener.
                    if (EditCriticalItemsDialogFragment.this.changed) {
                        saveCriticalItems();
                    }
                    dismiss();
                }
            });
        }

        // Both tab buttons send their clicks to this fragment's onClick, which chooses the tab
        // from the view id.
        View tabButton = view.findViewById(R.id.tab_button_fields);
        if (tabButton != null) {
            tabButton.setOnClickListener(EditCriticalItemsDialogFragment.this);
        }

        tabButton = view.findViewById(R.id.tab_button_order);
        if (tabButton != null) {
            tabButton.setOnClickListener(EditCriticalItemsDialogFragment.this);
        }
    }

    /**
     * Returns a list of data form mappings for known forms, including form/Xml.
     *
     * @param baseDir layout/accType directory
     * @return list of mappings
     * @throws ParserException
     */
    private List<DataFormMapping> loadDataForms(String baseDir) throws ParserException {
        // baseDir must end with a separator, since the relative path is appended to it directly.
        String path = baseDir + "Data/Index.xml";
        List<DataFormMapping> dataForms = new ArrayList<DataFormMapping>();

        DataFormMappingParser parser = new DataFormMappingParser(path);
        dataForms = parser.parse();
        // Inserting at index 0 puts the Assignment form first, and the Comparables entry is
        // appended last, after every form parsed from Index.xml.
        dataForms.add(0, new DataFormMapping("1444bb32-bd2d-4814-8426-473c034eca39",
                "Assignment", "OrderInfo/OrderInfo.xml"));
        dataForms.add(new DataFormMapping("48dbc79c-2241-4c20-8799-35b23bb7ffeb",
                "Comparables", "Comps/Sales.xml"));

        return dataForms;
    }

    private void loadCriticalItems() throws ParserException {
        // A CriticalItems.xml in the layout's Data directory wins; when it is absent, sections are
        // built from the layout's data forms instead.
        File itemsFile = new File(FilePaths.getDirectory(PathType.LayoutsDirectory),
                layout.getLayout() + "/Data/CriticalItems.xml");
        if (!itemsFile.exists()) {
            loadCriticalFields();
        } else {
            loadCriticalItemsFile(itemsFile);
        }
    }

    /**
     * Parses the single critical-items file into sections, unfiltered and enabled, then sorts
     * them.
     */
    private void loadCriticalItemsFile(File itemsFile) throws ParserException {
        // The field is set to an empty list before parsing, so if parsing throws, loadData keeps
        // this empty list instead of null.
        criticalItems = new ArrayList<FormSection>();

        FormXmlParser parser = new FormXmlParser(itemsFile.getAbsolutePath(), formElements,
                customizations.getFormType(), -1, criticalMapping, true);
        parser.setFiltered(false);
        parser.setEnabled(true);
        criticalItems = parser.parse();

        // Sorting is given criticalMapping, the same mapping that updateFieldOrder writes section
        // positions into.
        FormSection.sortBy(criticalItems, criticalMapping);
    }

    private void loadCriticalFields() throws ParserException {
        // Get path and summary forms to load for this layout
        String baseDir = FilePaths.getDirectory(PathType.LayoutsDirectory) +
                layout.getLayout() + "/";
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("loadCriticalFields: " + baseDir);
        }
        // If this throws, criticalItems has not been assigned yet, and loadData falls back to an
        // empty list.
        List<DataFormMapping> dataForms = loadDataForms(baseDir);
        criticalItems = new ArrayList<FormSection>(dataForms.size());
        // This local list of sections shadows the field of the same name; the parsers below are
        // given this.formElements, the definitions map.
        List<FormSection> formElements = null;
        String sectionLabel;

        for (DataFormMapping dataForm : dataForms) {
            // Data forms with no form path are skipped, because nothing can be parsed for them.
            if (LangUtils.isEmpty(dataForm.getForm())) {
                continue;
            }

            String fullPath = baseDir + dataForm.getForm();

            // The Comparables entry that loadDataForms appends is skipped here. The match is by
            // text, ignoring case, so any Index.xml entry with that text is skipped too.
            if ("Comparables".equalsIgnoreCase(dataForm.getText())) {
                continue;
            }

            FormXmlParser formParser = new FormXmlParser(fullPath, this.formElements,
                    customizations.getFormType(), -1, criticalMapping, true);
            formParser.setFiltered(false);

            formElements = formParser.parse();
            for (FormSection section : formElements) {
                sectionLabel = section.getTitle(TotalXML.getActiveInstance());
                // The form's text becomes the section code, which both list headers show as the
                // first caption.
                section.setCode(dataForm.getText());
                section.setLabel(sectionLabel);

                // Sections are added form by form, so when a later form fails to parse, the
                // sections added before the failure remain.
                criticalItems.add(section);
            }
        }

        // Sections from all forms are sorted together against criticalMapping, so saved positions
        // can mix sections from different forms.
        FormSection.sortBy(criticalItems, criticalMapping);
    }

    private void loadData() {
        // Built on every load; only its form type is read by the parsers.
        customizations = new DataFormMapping("55a9a63b-22c3-437a-b885-f36062ab090c", "Critical Items", "");

        criticalMapping = CriticalMap.fromLayout(layout);
        // A mapping with no stored data is used empty, so every field starts from its read-only
        // default.
        if (criticalMapping.exists()) {
            criticalMapping.load();
        }

        // Element definitions must load first, since both item loaders pass formElements to their
        // parsers; if they fail, no items are loaded.
        try {
            loadFormElements();
            loadCriticalItems();
        } catch (ParserException e) {
            if (log.isLoggable(Log.DEBUG)) {
                log.debug("loadData: Load failed, layout=" + layout);
            }
            e.printStackTrace();
            // Only a null list is replaced, so adapters never receive null; a partly built or
            // empty list from the loaders is kept as it is.
            if (criticalItems == null) {
                criticalItems = new ArrayList<FormSection>();
            }
        }
    }

    /**
     * Starts from the default FormElements.xml in the field directory, then merges the layout's
     * own file when it exists, using FormElementsParser.putAll.
     */
    private void loadFormElements() throws ParserException {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("loadFormElements");
        }

        formElements = new HashMap<String, ElementDefinition>();

        FormElementsParser elementsParser = null;

        // Load the default FormElements file.
        String fullPath = FilePaths.getDirectory(PathType.FieldDirectory) + "FormElements.xml";
        elementsParser = new FormElementsParser(fullPath);
        formElements = elementsParser.parse();

        // Load the layout specific FormElements file.
        TotalXML activeTotalXML = TotalXML.getActiveInstance();
        // This local shadows the layout field, so the layout-specific file here comes from the
        // active TotalXML's layout.
        Layout layout = activeTotalXML.getLayout();
        File layoutElements = new File(FilePaths.getDirectory(PathType.LayoutsDirectory),
                layout.getLayout() + "/Field/FormElements.xml");
        if (layoutElements.exists()) {
            if (log.isLoggable(Log.DEBUG)) {
                log.debug("loadFormElements: found layout FormElements");
            }
            elementsParser = new FormElementsParser(layoutElements.getAbsolutePath());
            Map<String, ElementDefinition> fileElements = elementsParser.parse();
            FormElementsParser.putAll(formElements, fileElements);
        }
    }

    //
    // UI Interactions
    //
    private void notifyAdaptersChanged() {
        // Both adapters read the same list, so after a reorder both views have to refresh.
        if (orderListView != null && orderListView.getAdapter() != null) {
            ((BaseAdapter) orderListView.getAdapter()).notifyDataSetChanged();
        }
        if (fieldListView != null && fieldListView.getAdapter() != null) {
            ((BaseExpandableListAdapter) fieldListView.getExpandableListAdapter()).notifyDataSetChanged();
        }
    }

    private void saveCriticalItems() {
        // The mapping is normally set in loadData; this rebuilds it from the layout only if it is
        // still null.
        if (criticalMapping == null) {
            criticalMapping = CriticalMap.fromLayout(layout);
        }
        // Called only from Done, and only when changed is true.
        criticalMapping.save();
    }

    private void requestDialogWindowFeature() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Window.requestFeature has to be called before the window content is set, which
                // is why onCreateView calls this before it returns its view.
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
    }

    //
    // Reordering
    //
    private void updateFieldOrder() {
        FormSection section;
        // Every section's position is rewritten, not only the moved one. After [A, B, C] becomes
        // [C, A, B], C gets 0, A gets 1 and B gets 2, each under its section's setting key.
        for (int idx = 0; idx < criticalItems.size(); idx++) {
            section = criticalItems.get(idx);
            criticalMapping.putOrder(section.getSettingKey(), idx);
        }
    }

    private void updateTabColors(int childIdx) {
        if (rootView == null) {
            return;
        }

        int logoColor;

        // Negative indexes leave the colours unchanged, and so does any index other than 0 or 1.
        if (childIdx < 0) {
            return;
        }

        TextView fieldsButton = (TextView) rootView.findViewById(R.id.tab_button_fields);
        TextView orderButton = (TextView) rootView.findViewById(R.id.tab_button_order);

        logoColor = getResources().getColor(R.color.app_logo_light);
        int logoColorLight = getResources().getColor(R.color.app_logo_light);
        int whiteColor = getResources().getColor(R.color.app_white_bg_trans);

        // The active tab gets white text on the logo colour, and the inactive tab gets
        // logo-coloured text on the translucent white background.
        if (childIdx == 0) {
            fieldsButton.setTextColor(Color.WHITE);
            fieldsButton.setBackgroundColor(logoColorLight);

            orderButton.setTextColor(logoColor);
            orderButton.setBackgroundColor(whiteColor);
        } else if (childIdx == 1) {
            fieldsButton.setTextColor(logoColor);
            fieldsButton.setBackgroundColor(whiteColor);

            orderButton.setTextColor(Color.WHITE);
            orderButton.setBackgroundColor(logoColorLight);
        }
    }

    /**
     * Lets a caller drop pending changes: clearing the flag before Done skips the save, and
     * onDestroy then reports false.
     */
    public void clearChanged() {
        changed = false;
    }

    //
    // Switch the displayed tab, optionally animated.
    //
    private void showTab(final int newChildIdx, boolean animate) {
        int curChildIdx = viewSwitcher.getDisplayedChild();
        // Asking for the tab that is already shown returns before colours or animations are
        // touched.
        if (curChildIdx == newChildIdx) {
            return;
        }

        updateTabColors(newChildIdx);

        Animation moveLeftInAnim = null;
        Animation moveLeftOutAnim = null;

        if (animate) {
            // Moving forward from child 0 slides in from the right, and moving back to 0 from
            // child 1 or 2 slides in from the left. onClick only ever requests 0 or 1.
            if (curChildIdx == 0) {
                moveLeftInAnim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.right_in);
                moveLeftOutAnim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.left_out);
            } else if (curChildIdx == 1) {
                if (newChildIdx == 0) {
                    moveLeftInAnim = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.left_in);
                    moveLeftOutAnim = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.right_out);
                } else if (newChildIdx == 2) {
                    moveLeftInAnim = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.right_in);
                    moveLeftOutAnim = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.left_out);
                }
            } else if (curChildIdx == 2) {
                moveLeftInAnim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.left_in);
                moveLeftOutAnim = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.right_out);
            }

            // When no branch matched, the animations stay null and the switch happens without
            // them.
            viewSwitcher.setInAnimation(moveLeftInAnim);
            viewSwitcher.setOutAnimation(moveLeftOutAnim);
        }

        viewSwitcher.setDisplayedChild(newChildIdx);
    }

    //
    // Toggle the critical status of a field and of all fields sharing its label.
    //
    private void toggleField(int groupPosition, int childPosition) {
        // The flag is set before any mapping change, so Done will save even if the steps below
        // only put the one cell.
        changed = true;

        // Determine if new critical status is true or false
        FieldExpandableListAdapter adapter =
                (FieldExpandableListAdapter) fieldListView.getExpandableListAdapter();
        FormCellData cellData = adapter.getChild(groupPosition, childPosition);
        FormSection section = adapter.getGroup(groupPosition);
        String sectionKey = section.getSettingKey();

        // The current state comes from the mapping when it has an entry for the description, and
        // otherwise from the cell's read-only flag. The new state is its negation.
        boolean status =
            criticalMapping.hasItem(cellData.getDescription()) ?
                criticalMapping.isCriticalItem(cellData.getDescription()) :
                    cellData.isReadOnly();

        // If there are multiple items with the same name, select them all.
        CriticalItem item = new CriticalItem(sectionKey, !status);
        // Matching is by label, across all sections, while the mapping is keyed by description.
        ArrayList<FormCellData> cellList = findFieldsByName(cellData.getLabel());

        if (!cellList.isEmpty()) {
            for (FormCellData cell : cellList) {
                criticalMapping.put(cell.getDescription(), item);
            }

            // The redraw updates the ticks of the other cells that share the label.
            adapter.notifyDataSetChanged();
        }

        // Add the specific field
        criticalMapping.put(cellData.getDescription(), item);
    }

    private void updateSize(Dialog dialog) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("updateSize: isXLarge=" + xLargeScreen);
        }

        // Other screens use full width and 95% height.
        float widthRatio = 1f;
        float heightRatio = 0.95f;

        if (xLargeScreen) {
            int orientation = getResources().getConfiguration().orientation;
            // An extra-large screen in portrait uses 75% of each side, so a 1200 by 1920 display
            // gives a 900 by 1440 window. In landscape it uses 85% width and 80% height.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                widthRatio = 0.75f;
                heightRatio = 0.75f;
            } else {
                widthRatio = 0.85f;
                heightRatio = 0.8f;
            }
        }

        // Needs the fragment to be attached, since getActivity() is dereferenced here.
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int width = (int) (displayMetrics.widthPixels * widthRatio);
        int height = (int) (displayMetrics.heightPixels * heightRatio);

        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setLayout(width, height);
            }
        }
    }

    //
    // Activity interaction
    //
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onActivityCreated");
        }

        super.onActivityCreated(savedInstanceState);
        // A dialog recreated from saved state is dismissed at once instead of being shown again.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        } else {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);

        // The screen class is captured here, before onCreateView, so updateSize and the layout
        // listener can use it.
        xLargeScreen = DeviceUtils.isXLargeScreen(activity);

        // An activity that implements the interface becomes the listener; setChangeListener can
        // replace it later.
        if (activity instanceof CriticalItemsChangeListener) {
            listener = (CriticalItemsChangeListener) activity;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The window is resized on rotation and again in onResume.
        updateSize(getDialog());

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If we're being restored from a previous state, then
        // get the restored data.
        if (savedInstanceState != null) {
            // Reads the "layout" entry from the saved bundle when there is one; when that is
            // absent, the active TotalXML supplies the layout below.
            layout = (Layout) savedInstanceState.getSerializable("layout");
        }

        // Load data from the TotalXML instance
        if (layout == null) {
            TotalXML activeTotalXML = TotalXML.getActiveInstance();
            layout = activeTotalXML.getLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated with no parent; the dialog window size is set separately by updateSize.
        rootView = inflater.inflate(R.layout.edit_critical_items_fragment_content, null);

        requestDialogWindowFeature();
        // Data must load before setupViews, because the adapters built there wrap criticalItems.
        loadData();
        setupViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onDestroy");
        }

        // Runs on every destroy, so the listener also hears false after Cancel and after the
        // dismissal of a restored dialog.
        if (listener != null) {
            listener.onCriticalItemsChanged(changed);
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        // Only the two tab ids are handled; clicks from any other view are ignored.
        switch (view.getId()) {
            case R.id.tab_button_fields: {
                showTab(0, true);
                break;
            }

            case R.id.tab_button_order: {
                showTab(1, true);
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onResume");
        }

        // Sizes the window on each resume, before the dialog is shown again.
        updateSize(getDialog());
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onStop");
        }

        super.onStop();
    }

    //
    // Support for DragSortListView
    //
    @Override
    public void drop(int from, int to) {
        // With the feature off, the drop is ignored and a feature dialog is shown; the list and
        // the flag stay unchanged.
        if (!FeatureManager.getInstance().isFeatureEnabled("criticalitems.order")) {
            FeatureManager.getInstance().showFeatureDialog(getActivity(), "criticalitems.order");
            return;
        }

        // Remove then insert moves one section. [A, B, C] with drop(0, 2) becomes [B, C] and then
        // [B, C, A].
        FormSection section = criticalItems.remove(from);
        criticalItems.add(to, section);

        // Positions are written to the mapping before the flag and the refresh, so a save sees the
        // new order.
        updateFieldOrder();
        changed = true;
        notifyAdaptersChanged();
    }

    //
    // ExpandableListViewAdapter
    //
    private class FieldExpandableListAdapter extends BaseExpandableListAdapter {

        private Activity activity;

        public FieldExpandableListAdapter(Activity activity, List<FormSection> sections) {
            this.activity = activity;
            // Assigns the given list to the fragment's field; setupFieldList passes that same list
            // back in.
            criticalItems = sections;
        }

        @Override
        public FormCellData getChild(int groupPosition, int childPosition) {
            FormSection section = criticalItems.get(groupPosition);
            List<FormCellData> cells = section.getCells();
            return cells.get(childPosition);
        }

        public List<FormSection> getItems() {
            return criticalItems;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which matches hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {

            FormCellData formCellData = getChild(groupPosition, childPosition);

            LayoutInflater inflater = activity.getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.child_item_edit, null);
            }

            CheckedTextView textView =
                    (CheckedTextView) convertView.findViewById(R.id.child);

            // The row shows the help text, while matching uses the label and the mapping key is
            // the description.
            textView.setText(formCellData.getHelpText());
            // A mapping entry decides the tick; without one, read-only cells start ticked. This is
            // the same rule toggleField uses to compute the current state.
            if (criticalMapping.hasItem(formCellData.getDescription())) {
                textView.setChecked(criticalMapping.isCriticalItem(formCellData.getDescription()));
            } else {
                textView.setChecked(formCellData.isReadOnly());
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return criticalItems.get(groupPosition).getCells().size();
        }

        @Override
        public FormSection getGroup(int groupPosition) {
            return criticalItems.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return criticalItems.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {

            final FormSection section = getGroup(groupPosition);
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) activity
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dataform_group_header, null);
            }

            View sectionHeader =
                    convertView.findViewById(R.id.dataform_group_header);

            TextView caption1TextView =
                    (TextView) convertView.findViewById(R.id.dataform_group_header_caption1);
            // The first caption is hidden when the section has no code, and is shown with the code
            // otherwise.
            if (LangUtils.isEmpty(section.getCode())) {
                caption1TextView.setVisibility(View.GONE);
            } else {
                caption1TextView.setVisibility(View.VISIBLE);
                caption1TextView.setText(section.getCode());
            }

            TextView caption2TextView =
                    (TextView) convertView.findViewById(R.id.dataform_group_header_caption2);
            caption2TextView.setText(section.getTitle(TotalXML.getActiveInstance()));

            ImageView indicator =
                    (ImageView) convertView.findViewById(R.id.group_toggle_indicator);

            // Expanded groups show the collapse icon; this is the icon whose width sizes the
            // indicator bounds in setupViews.
            int indicatorDrawable = R.drawable.ic_group_expand;
            if (fieldListView.isGroupExpanded(groupPosition)) {
                indicatorDrawable = R.drawable.ic_group_collapse;
            }
            indicator.setImageDrawable(convertView.getContext().getResources().getDrawable(
                    indicatorDrawable));

            // The listener is set on every bind and captures the current groupPosition, so a
            // recycled header toggles the group it now shows.
            sectionHeader.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (log.isLoggable(Log.DEBUG)) {
                        log.debug("onTouch");
                    }

                    // Only a finger lift toggles the group, and that event is consumed.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (fieldListView.isGroupExpanded(groupPosition)) {
                            fieldListView.collapseGroup(groupPosition);
                        } else {
                            fieldListView.expandGroup(groupPosition);
                        }
                        return true;
                    }
                    return false;
                }
            });

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * One row per section in list order, numbered from 1.
     */
    private class ReorderListAdapter extends SelectableAdapter {

        private LayoutInflater inflater;

        public ReorderListAdapter(Context context) {
            inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public FormSection getItem(int position) {
            return criticalItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return criticalItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.reorder_critical_drag_sort_listitem, null);
            }

            TextView orderCaption =
                    (TextView) convertView.findViewById(R.id.numerical_order);
            if (orderCaption != null) {
                // The number is position plus one, so the first row shows "1", and numbers follow
                // the list order after each drop.
                orderCaption.setText((position + 1) + "");
            }

            FormSection section = getItem(position);
            if (section != null) {

                TextView caption1TextView = (TextView)
                        convertView.findViewById(R.id.dataform_group_header_caption1);
                if (caption1TextView != null) {
                    if (LangUtils.isEmpty(section.getCode())) {
                        caption1TextView.setVisibility(View.GONE);
                    } else {
                        caption1TextView.setVisibility(View.VISIBLE);
                        caption1TextView.setText(section.getCode());
                    }
                }

                TextView caption2TextView = (TextView)
                        convertView.findViewById(R.id.dataform_group_header_caption2);
                String title = section.getTitle(TotalXML.getActiveInstance());
                // The second caption is set only when the title is non-empty.
                if (caption2TextView != null && !LangUtils.isEmpty(title)) {
                    caption2TextView.setText(title);
                }
            }

            return convertView;
        }
    }

    //
    // Listener interface to notify target of CriticalItems changes.
    //
    public void setChangeListener(CriticalItemsChangeListener listener) {
        this.listener = listener;
    }

    public interface CriticalItemsChangeListener {

        /**
         * Called once from onDestroy; true means a field was toggled or a section was moved, and
         * no Cancel or clearChanged cleared the flag afterwards.
         */
        void onCriticalItemsChanged(boolean changed);
    }
}
