/*
 * Lets the user pick a name, category and calculation mode for a sketch area, plus the level or
 * structure it belongs to, across six pages of one ViewAnimator, and sends the choice back as
 * Intent extras through sendResultMaybeDismiss. Area names are kept per category in an
 * AreaTypeStore loaded for dataKey. refreshList flattens that store into header and area rows,
 * while the edit, type-list and add-type pages change the store and save it before the list is
 * rebuilt. Toolbar callbacks act on whichever page the animator shows, and switchPage refreshes
 * the toolbar once a slide-in animation ends. setArea and setDataKey must be called before the
 * view is built, because setupViews reads both; onDestroy calls returnResult unless the resumed
 * flag records that a result already went out or the state was saved.
 */
package com.elvobex.sketcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.elvobex.model.IDefinition;
import com.elvobex.model.IGroups;
import com.elvobex.model.ModelItem;
import com.elvobex.util.LangUtils;
import com.elvobex.widget.GroupMenuViewSwitcher;
import com.elvobex.widget.PopupToolbarView;
import com.elvobex.widget.PopupToolbarView.MenuButtonDef;
import com.elvobex.widget.SelectableAdapter;
import com.elvobex.widget.SwipeActionLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Acts as delegate for both the popup toolbar and the group switcher, so every button press and
 * group assignment comes back into this class. The page shown by viewAnimator decides what each
 * callback does.
 */
public class DialogFragmentAreaType extends BaseSketchFragment
        implements PopupToolbarView.ToolbarListener, GroupMenuViewSwitcher.GroupAssignListener {
    private ListView areaListView;
    private ListView typeListView;
    private ViewAnimator viewAnimator;

    /**
     * Adapter position of the chosen area row, or -1 for none. With an existing area it starts at
     * 1, the row right under the "current item" header that refreshList puts at position 0.
     */
    private int selectedIndex;
    /**
     * returnResult sends no selection when this is DELETE.
     */
    private Mode mode;
    /**
     * Set once a result has been sent, the dialog was closed with Back, or the state was saved, so
     * onDestroy does not call returnResult a second time; onStart clears it again.
     */
    private boolean resumed;
    private boolean editMode = false;
    /**
     * Passed back unchanged as the outSaveUndo extra.
     */
    private boolean saveUndo = true;

    // For setting results.
    private String dataKey;
    /**
     * Guid of the area being edited. It is non-null only after setArea accepted the area, and a
     * non-null value makes refreshList add the current-area header and row at positions 0 and 1.
     */
    private String areaId;
    /**
     * Holds the area label text, which refreshList shows as the current row's label; originalLabel
     * holds the area name and fills that row's category slot.
     */
    private String originalCategory;
    private String originalLabel;
    private dvArea.CalcMode originalCalcMode;
    /**
     * Calc mode returned as outAreaCalcMode. It is set by the page-0 toggles or taken from a
     * selected row, and kept apart from editCalcMode so edits on page 1 do not change it.
     */
    private dvArea.CalcMode selectedCalcMode;
    /**
     * Symbol whose name is returned as outParentUnit and whose category fills the structure label
     * in the header.
     */
    private SketchCallbacks.SymbolRef selectedType;

    /**
     * Rebuilt from dataKey on every full refreshList, so whatever addArea, removeArea or
     * addCategory saved shows up at the next rebuild.
     */
    private AreaTypeStore store;
    /**
     * Category names for the type list. This stays null until loadTypeNames runs, and
     * hasMultipleTypes dereferences it, so the type-list page must not be reached any other way.
     */
    private List<String> typeNames;

    //++++++++++ Views +++++++++++++++
    private ToggleButton livingButton;
    /**
     * Together with livingButton, these hold the four calc-mode toggles of whichever panel
     * setupCalcButtons bound last: the page-0 header panel or the page-1 edit panel.
     */
    private ToggleButton nonLivingButton;
    private ToggleButton subtractButton;
    private ToggleButton noCalcButton;

    private GroupMenuViewSwitcher groupSwitcher;

    //++++++++++ Edit Views +++++++++++
    private EditText typeInput;
    private TextView typeView;

    //++++++++++ State +++++++++++++++
    private dvArea.CalcMode editCalcMode;
    /**
     * Row opened on the edit page; null means saveEdit adds a new area rather than replacing one.
     * editCalcMode, the calc mode shown on that page, is seeded from this row.
     */
    private AreaRow editingItem;
    /**
     * While true, a tap on an area row opens it for editing instead of selecting it, and the row
     * hints are hidden.
     */
    private boolean addMode = false;
    /**
     * Level label built by chooseGroupForRoom, returned as outNewLevelInstanceId; it stays empty
     * when no room was assigned.
     */
    private String newLevelInstanceId = "";
    private PopupToolbarView toolbar;
    /**
     * Host callbacks, held through a WeakReference that does not keep them reachable.
     */
    private WeakReference<SketchCallbacks> parentRef;

    /**
     * Area passed to setArea. setupViews reads its guid and label, and chooseGroupForRoom and
     * confirmSelection change its floor and calc mode in place.
     */
    private dvArea area;

    /**
     * Each show helper prepares its target page's controls before switching, so the page is
     * already filled while it slides in.
     */
    private void showTypeEntryPage() {
        switchPage(5, true);
    }

    private void showAreaListPage() {
        setupHeader();
        switchPage(0, true);
    }

    /**
     * Type list is page 2; showTypeListPage reloads its rows and leaves edit mode first.
     */
    private void showNewTypePage() {
        showTypeListPage();
        switchPage(2, true);
    }

    private void showTypeNamePage(boolean firstTime) {
        setupTypeNameEditor(firstTime);
        switchPage(1, true);
    }

    /**
     * The Back button's caption is changed before the switch, since the add-type page shares the
     * one toolbar with every other page.
     */
    private void showAddTypePage() {
        View v = toolbar.getButton(MenuButtonDef.Back);
        if (v != null) {
            ((TextView) v).setText(getString(StringIds.addTypeBack));
        }
        switchPage(3, true);
    }

    private void showEditPage() {
        showEditAreaPage();
        switchPage(1, true);
    }

    private void showGroupPage() {
        showGroupSelectPage();
        switchPage(4, true);
    }

    /**
     * Holds the host callbacks through a WeakReference, which does not keep them reachable; the
     * area and data key are supplied later through setters.
     */
    public DialogFragmentAreaType(SketchCallbacks callbacks) {
        parentRef = new WeakReference<SketchCallbacks>(callbacks);
    }

    // Pages: 0 area list, 1 area edit, 2 type list, 3 add type, 4 group select, 5 structure type entry
    private void switchPage(final int page, boolean animate) {
        // Moves the animator to the given page, choosing slide animations from the current and
        // target page; pairs not listed below get no animation.
        FragmentActivity activity = getActivity();
        int curPage = viewAnimator.getDisplayedChild();
        Animation ina = null;
        Animation outa = null;
        // The area name field sits on page 1, so the soft keyboard is hidden for any other target
        // page. Without this, the keyboard would stay up over the list after saving or backing
        // out.
        EditText v = (EditText) view.findViewById(ResourceIds.areaNameInput);
        Activity a = getActivity();

        if (v != null && a != null) {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (page != 1) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }

        // Going deeper (0 to 1 or 4, 1 to 2, 2 to 3, 4 to 5) slides forward, and returning slides
        // back. For example, 2 to 1 loads backIn and backOut, while 0 to 2 matches nothing and
        // switches instantly.
        if (animate && activity != null) {
            if (curPage == 0) {
                if (page == 1 || page == 4) {
                    ina  = AnimationUtils.loadAnimation(activity, AnimIds.forwardIn);
                    outa = AnimationUtils.loadAnimation(activity, AnimIds.forwardOut);
                }
            } else if (curPage == 1) {
                if (page == 0) { //Back
                    ina  = AnimationUtils.loadAnimation(activity, AnimIds.backIn);
                    outa = AnimationUtils.loadAnimation(activity, AnimIds.backOut);
                } else if (page == 2) {
                    ina  = AnimationUtils.loadAnimation(activity, AnimIds.forwardIn);
                    outa = AnimationUtils.loadAnimation(activity, AnimIds.forwardOut);
                }
            } else if (curPage == 2) { //type
                if (page == 1) {
                    ina  = AnimationUtils.loadAnimation(activity, AnimIds.backIn);
                    outa = AnimationUtils.loadAnimation(activity, AnimIds.backOut);
                } else if (page == 3) {
                    ina  = AnimationUtils.loadAnimation(activity, AnimIds.forwardIn);
                    outa = AnimationUtils.loadAnimation(activity, AnimIds.forwardOut);
                }
            } else if (curPage == 3) { //add
                ina  = AnimationUtils.loadAnimation(activity, AnimIds.backIn);
                outa = AnimationUtils.loadAnimation(activity, AnimIds.backOut);
            } else if (curPage == 4) {
                // group
                if (page == 0) { //Back
                    ina  = AnimationUtils.loadAnimation(activity, AnimIds.backIn);
                    outa = AnimationUtils.loadAnimation(activity, AnimIds.backOut);
                } else if (page == 5) {
                    ina  = AnimationUtils.loadAnimation(activity, AnimIds.forwardIn);
                    outa = AnimationUtils.loadAnimation(activity, AnimIds.forwardOut);
                }
            } else if (curPage == 5) { //add
                ina  = AnimationUtils.loadAnimation(activity, AnimIds.backIn);
                outa = AnimationUtils.loadAnimation(activity, AnimIds.backOut);
            }
        }

        // Toolbar setup runs only from this end-of-animation listener, so an unanimated switch
        // leaves the toolbar as it was and the caller must refresh the buttons itself.
        if (ina != null) {
            ina.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // setupToolbar hands Done and Edit back to the toolbar first, and
                    // updateMenuButtons_ then applies the states for the new page; page 2
                    // overrides these with its type-list rules.
                    setupToolbar(view);
                    updateMenuButtons_();

                    switch (page) {
                        case 0: {
                            updateMenuButtons_();
                            break;
                        }
                        case 1: {
                            updateMenuButtons_();
                            break;
                        }
                        case 2: {
                            updateToolbarButtons();
                            break;
                        }
                        case 3: {
                            // Once the add-type page has slid in, the keyboard is raised for the
                            // new category field so typing can start at once.
                            EditText v = (EditText) view.findViewById(ResourceIds.newTypeInput);
                            Activity a = getActivity();
                            if (a != null) {
                                InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(v, 0);
                            }
                            break;
                        }
                        case 5: {
                            updateMenuButtons_();
                            break;
                        }
                        default:
                            updateMenuButtons_();
                            break;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
        }
        // Passing null clears the previous pair, so an earlier animation is not replayed on an
        // unanimated switch.
        viewAnimator.setInAnimation(ina);
        viewAnimator.setOutAnimation(outa);
        viewAnimator.setDisplayedChild(page);
    }

    /**
     * With reset false this only redraws the existing rows, for example after add mode changes the
     * row hints. With reset true it reloads the store and builds a new adapter.
     */
    private void refreshList(boolean reset) {
        if (!reset) {
            BaseAdapter adapter = getRowAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // A full rebuild needs a Context for the adapter and the store, so it is skipped while the
        // fragment is detached.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        AreaRowAdapter adapter = new AreaRowAdapter(activity, LayoutIds.areaRow);
        AreaRow row;

        if (areaId != null) {
            String title = null;
            // The header over the current area reads "selected" when structure types are optional
            // and "current" otherwise.
            if (sizeProvider.isStructureTypeOptional()) {
                title = getString(StringIds.selectedItemHeader);
            } else {
                title = getString(StringIds.currentItemHeader);
            }
            row = new AreaRow(true, null, title, null);
            row.selected = false;
            adapter.addRow(row);
            // This row starts selected, which matches the index 1 that initState gives
            // selectedIndex.
            row = new AreaRow(false, originalLabel, originalCategory, originalCalcMode);
            row.selected = true;
            adapter.addRow(row);
        }

        // Example with categories Bedrooms and Common Areas and an existing area: the rows are
        // current header, current row, COMMON AREAS header, its areas, BEDROOMS header, its areas.
        // Categories other than Common Areas follow the store map's iteration order.
        store = new AreaTypeStore(activity, dataKey);
        // Common areas are listed first
        String common = "Common Areas";
        // Common Areas is listed right after the current rows, and the loop below skips it so it
        // does not appear twice.
        AreaTypeStore.Category cat = store.getCategories().get(common);
        if (cat != null) {
            row = new AreaRow(true, null, common, null);
            adapter.addRow(row);

            for (Map.Entry<String, AreaTypeStore.Area> area : cat.areas.entrySet()) {
                row = new AreaRow(false, common, area.getKey(), area.getValue().calcMode);
                adapter.addRow(row);
            }
        }

        for (Map.Entry<String, AreaTypeStore.Category> categoryEntry : store.getCategories().entrySet()) {
            if (!categoryEntry.getKey().equals(common)) {
                row = new AreaRow(true, null, categoryEntry.getKey(), null);
                adapter.addRow(row);

                for (Map.Entry<String, AreaTypeStore.Area> e : categoryEntry
                        .getValue().areas.entrySet()) {
                    row = new AreaRow(false, categoryEntry.getKey(), e.getKey(),
                            e.getValue().calcMode);
                    adapter.addRow(row);
                }
            }
        }

        // The new adapter replaces the old one, so row selection flags that were not set here are
        // lost.
        areaListView.setAdapter(adapter);
    }

    /**
     * Clears every row's flag, then marks only the row at index. An index of -1 therefore clears
     * all, and position 0, which refreshList always fills with a header, is never marked.
     */
    private void updateSelection(int index) {
        AreaRowAdapter adapter = getRowAdapter();
        for (int i = 0; i < adapter.getCount(); ++ i) {
            AreaRow row = (AreaRow) adapter.getItem(i);
            row.selected = false;
        }
        if (index > 0) {
            AreaRow row = (AreaRow) adapter.getItem(index);
            row.selected = true;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the type-list toolbar. With two or more categories, Done is shown and Done and Edit are
     * pointed at this page's edit mode, replacing the toolbar's listener until setupToolbar
     * restores it.
     */
    private void updateToolbarButtons() {
        boolean multiTypes = hasMultipleTypes();
        View done = toolbar.getButton(MenuButtonDef.Done);
        View edit = toolbar.getButton(MenuButtonDef.Edit);

        if (multiTypes) {
            int[] btnStates = PopupToolbarView.getDefaultMenuButtonState();
            btnStates[MenuButtonDef.Done.getIndex()] = View.VISIBLE;
            btnStates[MenuButtonDef.Edit.getIndex()] = View.GONE;
            toolbar.setButtonStates(btnStates);
            if (done != null) {
                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEditMode(false);
                    }
                });
            }
            if (edit != null) {
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEditMode(true);
                    }
                });
            }
        } else {
            // With one category or none there is nothing to edit, so Done is hidden, or edit mode
            // is left, which hides it too. Edit is hidden in both cases.
            if (!editMode) {
                done.setVisibility(View.GONE);
            } else {
                setEditMode(false);
            }
            edit.setVisibility(View.GONE);
        }
    }

    /**
     * Derives the button states from the displayed page. Example on page 0 with addMode false and
     * a sizeProvider that has no changes: Done and Add are GONE, Ok is VISIBLE and Edit is GONE.
     */
    private void updateMenuButtons_() {
        int[] btnStates = PopupToolbarView.getDefaultMenuButtonState();

        switch (viewAnimator.getDisplayedChild()) {
            case 0: {
                // Add mirrors Done and Ok is their opposite. Edit follows Ok unless the provider
                // reports no changes.
                btnStates[MenuButtonDef.Done.getIndex()] = addMode ? View.VISIBLE : View.GONE;
                btnStates[MenuButtonDef.Add.getIndex()] = btnStates[MenuButtonDef.Done.getIndex()];
                btnStates[MenuButtonDef.Ok.getIndex()] = addMode ? View.GONE : View.VISIBLE;
                btnStates[MenuButtonDef.Edit.getIndex()] = ((sizeProvider != null) && !sizeProvider.hasChanges())
                        ? View.GONE : btnStates[MenuButtonDef.Ok.getIndex()];
                break;
            }
            case 2: {
                btnStates[MenuButtonDef.Edit.getIndex()] = View.VISIBLE;
                btnStates[MenuButtonDef.Done.getIndex()] = View.GONE;
                btnStates[MenuButtonDef.Add.getIndex()] = View.GONE;
                btnStates[MenuButtonDef.Ok.getIndex()] = View.GONE;
                break;
            }
            case 1:
            case 3: {
                btnStates[MenuButtonDef.Done.getIndex()] = View.VISIBLE;
                btnStates[MenuButtonDef.Add.getIndex()] = View.GONE;
                btnStates[MenuButtonDef.Ok.getIndex()] = View.GONE;
                btnStates[MenuButtonDef.Edit.getIndex()] = View.GONE;
                break;
            }
            case 4: {
                //Group
                btnStates[MenuButtonDef.Done.getIndex()] = View.GONE;
                btnStates[MenuButtonDef.Add.getIndex()] = View.GONE;
                btnStates[MenuButtonDef.Ok.getIndex()] = View.GONE;
                btnStates[MenuButtonDef.Edit.getIndex()] = View.VISIBLE;
                break;
            }
            case 5: {
                btnStates[MenuButtonDef.Done.getIndex()] = View.GONE;
                btnStates[MenuButtonDef.Add.getIndex()] = View.GONE;
                btnStates[MenuButtonDef.Ok.getIndex()] = View.VISIBLE;
                btnStates[MenuButtonDef.Edit.getIndex()] = View.GONE;
                break;
            }
            default:
                break;
        }

        // Can run before setupToolbar has found a toolbar; the states are then just dropped.
        if (toolbar != null) {
            toolbar.setButtonStates(btnStates);
        }
    }

    /**
     * Fills in the selection before the first refreshList. LIVING is used when setArea did not set
     * a mode, and index 1 points at the current-area row when there is an area id.
     */
    private void initState() {
        if (selectedCalcMode == null) {
            selectedCalcMode = dvArea.CalcMode.LIVING;
        }
        selectedIndex = areaId != null ? 1 : -1;
    }

    /**
     * Returns null until setupViews has found the list view; refreshList(false) depends on this
     * check.
     */
    private AreaRowAdapter getRowAdapter() {
        ListView listView = this.areaListView;
        if (listView == null) {
            return null;
        }
        return (AreaRowAdapter) listView.getAdapter();
    }

    /**
     * Rebinds the shared calc-button fields to the page-0 panel so later updateCalcButtons(false)
     * calls draw selectedCalcMode there.
     */
    private void setupHeader() {
        setupCalcButtons(view.findViewById(ResourceIds.calcModePanel), false);

        final View back = toolbar.getButton(MenuButtonDef.Back);
        if (back != null) {
            ((TextView)back).setText(getString(StringIds.areaListBack));
        }

        TextView t = (TextView) view.findViewById(ResourceIds.structureLabel);
        if (t != null) {
            if (selectedType != null) {
                t.setText(selectedType.category);
            }
            // Tapping the structure label opens the group page, where the level or structure is
            // picked.
            t.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGroupPage();
                }
            });
        }
    }

    /**
     * Binds one listener to all four toggles in panel v. editType decides whether a tap writes
     * editCalcMode (edit page) or selectedCalcMode (header), and an unknown id falls back to
     * LIVING.
     */
    private void setupCalcButtons(View v, final boolean editType) {
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int id = v.getId();
                if (editType) {
                    if (id == ResourceIds.livingButton) {
                        editCalcMode = dvArea.CalcMode.LIVING;
                    } else if (id == ResourceIds.nonLivingButton) {
                        editCalcMode = dvArea.CalcMode.NON_LIVING;
                    } else if (id == ResourceIds.subtractButton) {
                        editCalcMode = dvArea.CalcMode.SUBTRACT;
                    } else if (id == ResourceIds.noCalcButton) {
                        editCalcMode = dvArea.CalcMode.NO_CALC;
                    } else {
                        editCalcMode = dvArea.CalcMode.LIVING;
                    }
                } else {
                    if (id == ResourceIds.livingButton) {
                        selectedCalcMode = dvArea.CalcMode.LIVING;
                    } else if (id == ResourceIds.nonLivingButton) {
                        selectedCalcMode = dvArea.CalcMode.NON_LIVING;
                    } else if (id == ResourceIds.subtractButton) {
                        selectedCalcMode = dvArea.CalcMode.SUBTRACT;
                    } else if (id == ResourceIds.noCalcButton) {
                        selectedCalcMode = dvArea.CalcMode.NO_CALC;
                    } else {
                        selectedCalcMode = dvArea.CalcMode.LIVING;
                    }
                }
                parentRef.get().attachFiles(DocumentManager.getInstance(), null);
                // Redraws right away, since a ToggleButton flips its own checked state on a tap,
                // and only updateCalcButtons keeps exactly one button checked.
                updateCalcButtons(editType);
            }
        };

        //---- View ----
        livingButton = (ToggleButton) v.findViewById(ResourceIds.livingButton);
        nonLivingButton = (ToggleButton) v.findViewById(ResourceIds.nonLivingButton);
        subtractButton = (ToggleButton) v.findViewById(ResourceIds.subtractButton);
        noCalcButton = (ToggleButton) v.findViewById(ResourceIds.noCalcButton);

        //---- Bind event ----
        livingButton.setOnClickListener(l);
        nonLivingButton.setOnClickListener(l);
        subtractButton.setOnClickListener(l);
        noCalcButton.setOnClickListener(l);

        // Initial selection
        updateCalcButtons(editType);
    }

    /**
     * Unchecks all four toggles in black, then checks the one that matches the mode in white text.
     * Example: selectedCalcMode SUBTRACT with editTime false gives the subtract button checked and
     * white.
     */
    protected void updateCalcButtons(boolean editTime) {
        if (livingButton == null) {
            // The button fields are null until a panel has been bound by setupCalcButtons.
            return; // view not loaded
        }

        //---- Reset ----
        livingButton.setChecked(false);
        livingButton.setTextColor(Color.BLACK);
        nonLivingButton.setChecked(false);
        nonLivingButton.setTextColor(Color.BLACK);
        subtractButton.setChecked(false);
        subtractButton.setTextColor(Color.BLACK);
        noCalcButton.setChecked(false);
        noCalcButton.setTextColor(Color.BLACK);

        ToggleButton selected = null;

        if (editTime) {
            if (editCalcMode != null) {
                switch(editCalcMode) {
                    case LIVING: {
                        selected = livingButton;
                        break;
                    }
                    case NON_LIVING: {
                        selected = nonLivingButton;
                        break;
                    }
                    case SUBTRACT: {
                        selected = subtractButton;
                        break;
                    }
                    case NO_CALC: {
                        selected = noCalcButton;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // A null edit mode checks the living button but leaves selected null, so that
                // button keeps black text.
                livingButton.setChecked(true);
            }
        } else {
            // Select by state
            if (selectedCalcMode != null) {
                switch(selectedCalcMode) {
                    case LIVING: {
                        selected = livingButton;
                        break;
                    }
                    case NON_LIVING: {
                        selected = nonLivingButton;
                        break;
                    }
                    case SUBTRACT: {
                        selected = subtractButton;
                        break;
                    }
                    case NO_CALC: {
                        selected = noCalcButton;
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        if (selected != null) {
            //---- Set Checked ----
            selected.setChecked(true);
            selected.setTextColor(Color.WHITE);
        }
    }

    /**
     * Rebuilds the type list from typeNames, fixes the toolbar for the new count and rebuilds the
     * area list, so the headers of added or removed categories update.
     */
    protected void reloadTypes() {
        if (getActivity() == null) {
            return;
        }

        AreaTypeAdapter adapter = new AreaTypeAdapter(getActivity());
        adapter.setItems(getTypeNames(), true);
        typeListView.setAdapter(adapter);
        updateToolbarButtons();
        refreshList(true);
    }

    private void showTypeListPage() {
        // Leaves edit mode before the rows are rebuilt, so they come up without delete actions.
        setEditMode(false);
        final View back = toolbar.getButton(MenuButtonDef.Back);
        if (back != null) {
            ((TextView)back).setText(getString(StringIds.typeListBack));
        }

        AreaTypeAdapter adapter = new AreaTypeAdapter(getActivity());
        adapter.setItems(getTypeNames(), true);
        typeListView.setAdapter(adapter);

        reloadTypes();
    }

    /**
     * Binds the name field and the category label on the edit page. Tapping the label loads the
     * category names and opens the type list.
     */
    private void setupTypeNameEditor(boolean firstTime) {
        final View back = toolbar.getButton(MenuButtonDef.Back);
        if (back != null) {
            ((TextView)back).setText(getString(StringIds.editAreaBack));
        }

        typeInput = (EditText) view.findViewById(ResourceIds.areaNameInput);
        typeView = (TextView) view.findViewById(ResourceIds.areaTypeLabel);

        typeInput.requestFocus();
        //---- events ----
        typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTypeNames();
            }
        });
        // If the label shows a category that typeNames no longer contains, for example one just
        // removed on the type list, it falls back to the default label. This check is skipped
        // while typeNames is null.
        String saveType = typeView.getText().toString();

        String defaultLabel = getString(StringIds.defaultAreaType);
        if (saveType != null && !saveType.equals(defaultLabel)) {
            //Verify area type exists...
            if (typeNames != null && !typeNames.contains(saveType)) {
                typeView.setText(defaultLabel);
            }
        }

        // A first-time setup starts a blank area: empty name, LIVING, and the default category.
        if (firstTime) {
            typeInput.setText(null);
            //Default calc type
            editCalcMode = dvArea.CalcMode.LIVING;
            typeView.setText(getString(StringIds.defaultAreaType));
        }

        // Rebinds the shared calc-button fields to the edit panel with editType true.
        setupCalcButtons(view.findViewById(ResourceIds.editCalcModePanel), true);
    }

    /**
     * Starts from blank defaults and then copies the name, category and calc mode of editingItem;
     * a null item keeps the new-area defaults.
     */
    private void showEditAreaPage() {
        setupTypeNameEditor(true);
        if (editingItem != null) {
            typeInput.setText(editingItem.label);
            typeView.setText(editingItem.category);
            editCalcMode = editingItem.calcMode;
        } else {
            editCalcMode = dvArea.CalcMode.LIVING;
            typeInput.setText(null);
            typeView.setText(getString(StringIds.defaultAreaType));
        }
        updateCalcButtons(true);
    }

    /**
     * Handles Ok on the structure-type page. When types are required and the field is empty, an
     * alert is shown and the page stays; otherwise the typed name is matched to a symbol and its
     * level is selected in the group switcher.
     */
    private void confirmSelection() {
        EditText itemName = (EditText) view.findViewById(ResourceIds.structureTypeInput);
        if (itemName == null) {
            return;
        }
        String type = itemName.getText().toString();
        if (!sizeProvider.isStructureTypeOptional() && LangUtils.isEmpty(type)) {
            new AlertDialog.Builder(getContext())
                .setTitle("Type Required")
                .setMessage("Please enter a structure type to add a new structure")
                .setPositiveButton("OK", null)
                .setCancelable(true).create().show();
            return;
        }
        SketchCallbacks.SymbolRef targetType = sizeProvider.findSymbolRef(type);
        if (targetType != null && !LangUtils.isEmpty(targetType.name)) {
            IGroups g = sizeProvider.getCanvasView().getGroups();
            // A level label is built only when the symbol name maps to exactly one GUID and a
            // group instance is selected; zero or several matches leave the group selection
            // unchanged.
            List<String> types = g.listIds(targetType.name, IGroups.GroupIdType.GUID);
            String curInstance = groupSwitcher.getSelectedGroupInstance();
            if (!LangUtils.isEmpty(curInstance) && types != null && types.size() == 1) {
                ModelItem item = g.findRecord(types.get(0));
                String levelLabel = sizeProvider.buildAreaLabel(area, curInstance, item);
                if (!LangUtils.isEmpty(levelLabel)) {
                    // When types are required and the level group does not exist yet, a LIVING
                    // area becomes NON_LIVING. selectedCalcMode follows the area so the returned
                    // mode agrees.
                    if (!sizeProvider.isStructureTypeOptional() && !g.exists(levelLabel)) {
                        if (area.getCalcMode() == dvArea.CalcMode.LIVING) {
                            //Set to non-living by default
                            area.setCalcMode(dvArea.CalcMode.NON_LIVING);
                        }
                        selectedCalcMode = area.getCalcMode();
                        updateCalcButtons(false);
                    }
                    selectedType = targetType;
                    groupSwitcher.setSelectedGroupForArea(levelLabel);
                    groupSwitcher.refreshTree();
                }
            }
            TextView t = (TextView) view.findViewById(ResourceIds.structureLabel);
            if (t != null && selectedType != null) {
                t.setText(selectedType.category);
            }
        }
        // Every path that passes the required-type check returns to the group page, whether or not
        // a symbol matched.
        showGroupPage();
    }

    /**
     * Reloads the group tree from its delegate so groups created since the last visit appear.
     */
    private void showGroupSelectPage() {
        if (groupSwitcher != null) {
            groupSwitcher.reloadFromDelegate();
        }
        final View back = toolbar.getButton(MenuButtonDef.Back);
        if (back != null) {
            ((TextView)back).setText(getString(StringIds.groupSelectBack));
        }
    }

    /**
     * Copies the category keys into a new list that addType and removeType change in place, then
     * opens the type list.
     */
    private void loadTypeNames() {
        typeNames = new ArrayList<String>(store.getCategories().keySet());
        typeView.getText().toString();

        showNewTypePage();
    }

    protected boolean hasMultipleTypes() {
        return typeNames.size() > 1;
    }

    protected Iterable<String> getTypeNames() {
        return typeNames;
    }

    private void selectType(String type) {
        if (!LangUtils.isEmpty(type)) {
            typeView.setText(type);
        }
        showTypeNamePage(false);
    }

    /**
     * Saves the new category to the store before updating the in-memory list. Sorting keeps
     * typeNames alphabetical after the append; onDone has already ruled out duplicates.
     */
    private void addType(String name) {
        store.addCategory(name);
        store.save(dataKey);
        typeNames.add(name);
        Collections.sort(typeNames);
        reloadTypes();
    }

    /**
     * Drops the category from the store and from typeNames, then rebuilds both lists.
     */
    private void removeType(String name) {
        store.removeCategory(name);
        store.save(dataKey);
        typeNames.remove(name);
        reloadTypes();
    }

    /**
     * Writes the edit page back to the store. An empty name leaves without saving, a new item is
     * added, and an existing item is removed and re-added only when something changed.
     */
    private void saveEdit() {
        String oldArea = editingItem == null ? null : editingItem.label;
        String oldCat = editingItem == null ? null : editingItem.category;

        String area = typeInput.getText().toString().trim();
        String cat = typeView.getText().toString().trim();
        dvArea.CalcMode calcMode = editCalcMode;
        String label = null;

        if (LangUtils.isEmpty(area)) {
            showAreaListPage();
            return;
        }

        if (oldArea == null) {
            // Nothing is saved and no row is selected afterwards when addArea returns false.
            if (store.addArea(cat, area, calcMode)) {
                store.save(dataKey);
                label = area;
            }
        } else if (!LangUtils.isEmpty(oldCat)) {
            AreaTypeStore.Category category = store.getCategories().get(oldCat);
            if (category != null) {
                AreaTypeStore.Area areaObj = category.areas.get(oldArea);
                // A replacement also happens when the stored entry is missing. Example: renaming
                // "Den" to "Study" in the same category removes "Den" and adds "Study" with the
                // edited calc mode.
                if (!oldArea.equals(area)
                    || !oldCat.equals(cat)
                    || (areaObj == null || (areaObj.calcMode != calcMode))) {
                    store.removeArea(oldCat, oldArea);
                    store.addArea(cat, area, calcMode);
                    store.save(dataKey);
                    label = area;
                }
            }
        }
        if (originalCategory != null && originalCategory.equals(oldArea)) {
            originalLabel = cat;
            originalCategory = area;
            originalCalcMode = calcMode;
        }
        // Rebuilds the list before switching to it, so the saved name has a row to select.
        refreshList(true);
        showAreaListPage();

        if (label != null) {
            // Add mode must be off before selectByName, or selectItem would open the row for
            // editing instead of selecting it. selectByName selects the first row whose label
            // matches, so a name in several categories picks the earliest one.
            setAddMode(false);
            // The old index names no row after the rebuild; left set, selecting the same position
            // again would clear the selection.
            selectedIndex = -1;
            selectByName(label);
            areaListView.setItemChecked(selectedIndex, true);
            // smoothScrollToPosition needs API level 8.
            if (Integer.valueOf(Build.VERSION.SDK) >= 8) {
                areaListView.smoothScrollToPosition(selectedIndex);
            }
        }
        // Cleared so that the next Add starts a new area rather than replacing this one.
        editingItem = null;
    }

    /**
     * Finds the toolbar, makes this fragment its delegate and sets the default button states, with
     * Edit shown only when the provider has changes or there is no provider.
     */
    private void setupToolbar(View v) {
        toolbar = (PopupToolbarView) v.findViewById(ResourceIds.toolbar);
        if (toolbar == null) {
            return;
        }
        toolbar.setDelegate(this);
        // The type list page points Done and Edit at its edit mode; each page switch gives them
        // back to the delegate.
        toolbar.getButton(MenuButtonDef.Done).setOnClickListener(toolbar);
        toolbar.getButton(MenuButtonDef.Edit).setOnClickListener(toolbar);
        int[] btnStates = PopupToolbarView.getDefaultMenuButtonState();

        if ((sizeProvider != null) && !sizeProvider.hasChanges()) {
            btnStates[MenuButtonDef.Edit.getIndex()] = View.GONE;
        } else {
            btnStates[MenuButtonDef.Edit.getIndex()] = View.VISIBLE;
        }
        toolbar.setButtonStates(btnStates);
    }

    /**
     * Builds the page state in order: initState before refreshList so the index is ready, and
     * setupToolbar before showAreaListPage because setupHeader uses the toolbar. The area must be
     * non-null and listSymbolRefs must return at least one entry.
     */
    private void setupViews(View v) {
        initState();
        viewAnimator = (ViewAnimator) v.findViewById(ResourceIds.viewAnimator);
        areaListView = (ListView)v.findViewById(ResourceIds.areaList);
        typeListView = (ListView)v.findViewById(ResourceIds.typeList);

        setupToolbar(v);
        showAreaListPage();
        refreshList(true);

        updateCalcButtons(false);

        //Select existing type if we have one
        String typeName = sizeProvider.lookupText(area.getGuid());
        if (LangUtils.isEmpty(typeName)) {
            typeName = sizeProvider.lookupText(area.getLabel());
        }

        //Find the selected type
        List<SketchCallbacks.SymbolRef> types = sizeProvider.listSymbolRefs();
        for (SketchCallbacks.SymbolRef type : types) {
            if (LangUtils.stringsEqualIgnoreCase(typeName, type.name)) {
                selectedType = type;
                break;
            }
        }
        if (selectedType == null) {
            selectedType = types.get(0);
        }

        //Select level and room if possible
        IGroups g = sizeProvider.getCanvasView().getGroups();
        String selectedGroup = g.getLabel(area.getGuid());
        if (LangUtils.isEmpty(selectedGroup)) {
            selectedGroup = g.getLabel(area.getLabel());
        }
        if (LangUtils.isEmpty(selectedGroup)) {
            selectedGroup = sizeProvider.getAreaText(area, selectedType.name);
        }

        groupSwitcher = (GroupMenuViewSwitcher) v.findViewById(ResourceIds.groupSwitcher);
        groupSwitcher.setSelectLevelMode(true);
        groupSwitcher.setToolbarView(toolbar);
        groupSwitcher.setGroupMenuDelegate(sizeProvider.getCanvasView());
        groupSwitcher.setGroupAssignListener(this);
        groupSwitcher.reloadFromDelegate();
        groupSwitcher.setSelectedGroupForArea(selectedGroup);
        groupSwitcher.refreshTree();
        setupHeader();
        updateMenuButtons_();
    }

    /**
     * Headers have no store entry and are ignored. The list is rebuilt only when the store reports
     * a removal.
     */
    private void removeRow(AreaRow row) {
        if (row == null || row.isHeader) {
            return;
        }

        if (store.removeArea(row.category, row.label)) {
            store.save(dataKey);
            refreshList(true);
        }
    }

    /**
     * Acts only on page 0. In add mode the tapped row opens for editing; otherwise tapping the
     * selected row again clears the selection, and tapping another row selects it and takes its
     * calc mode.
     */
    private void selectItem(int pos) {
        AreaRow row;

        if (viewAnimator.getDisplayedChild() != 0) {
            return;
        }

        if (addMode) {
            editItem(pos);
            setAddMode(false);
            return;
        }

        if (pos == selectedIndex) {
            selectedIndex = -1;
        } else {
            row = (AreaRow)getRowAdapter().getItem(pos);
            if (row != null) {
                selectedIndex = pos;
                selectedCalcMode = row.calcMode;

                // A living area on a level that does not exist yet becomes non-living
                if (!sizeProvider.isStructureTypeOptional()
                        && !sizeProvider.getCanvasView().getGroups().exists(selectedType.name)
                        && row.calcMode == dvArea.CalcMode.LIVING) {
                    selectedCalcMode = dvArea.CalcMode.NON_LIVING;
                }

                updateCalcButtons(false);
            }
        }
        updateSelection(selectedIndex);
    }

    /**
     * Selects the first row whose label matches, header rows included, and stops there.
     */
    private void selectByName(String label) {
        int count = getRowAdapter().getCount();
        for (int i = 0; i < count; ++ i ) {
            AreaRow row = (AreaRow)getRowAdapter().getItem(i);
            if (row.label.equals(label)) {
                selectItem(i);
                break;
            }
        }
    }

    /**
     * Does nothing when the mode is unchanged. It renames the Add button, swaps Done and Add with
     * Ok and Edit, and redraws the rows so their hints hide or show.
     */
    private void setAddMode(boolean enable) {
        if (addMode == enable) {
            return;
        }
        addMode = enable;

        int[] btnStates = PopupToolbarView.getDefaultMenuButtonState();
        if (enable) {
            toolbar.setButtonText(MenuButtonDef.Add, "Add");
            btnStates[MenuButtonDef.Done.getIndex()] = View.VISIBLE;
            btnStates[MenuButtonDef.Add.getIndex()] = View.VISIBLE;
            btnStates[MenuButtonDef.Ok.getIndex()] = View.GONE;
            btnStates[MenuButtonDef.Edit.getIndex()] = View.GONE;
        } else {
            toolbar.setButtonText(MenuButtonDef.Add, "Structure");
            btnStates[MenuButtonDef.Done.getIndex()] = View.GONE;
            btnStates[MenuButtonDef.Add.getIndex()] = View.GONE;
            btnStates[MenuButtonDef.Ok.getIndex()] = View.VISIBLE;
            btnStates[MenuButtonDef.Edit.getIndex()] = View.VISIBLE;
        }
        toolbar.setButtonStates(btnStates);
        refreshList(false);
    }

    /**
     * Edit mode of the type list. Add stays visible in both states, and the rows are redrawn so
     * each TypeItemView picks up the new mode.
     */
    private void setEditMode(boolean enable) {
        if (editMode == enable) {
            return;
        }
        editMode = enable;

        int[] btnStates = PopupToolbarView.getDefaultMenuButtonState();
        if (enable) {
            btnStates[MenuButtonDef.Done.getIndex()] = View.VISIBLE;
            btnStates[MenuButtonDef.Add.getIndex()] = View.VISIBLE;
            btnStates[MenuButtonDef.Ok.getIndex()] = View.GONE;
            btnStates[MenuButtonDef.Edit.getIndex()] = View.GONE;
        } else {
            btnStates[MenuButtonDef.Done.getIndex()] = View.GONE;
            btnStates[MenuButtonDef.Add.getIndex()] = View.VISIBLE;
            btnStates[MenuButtonDef.Ok.getIndex()] = View.GONE;
            btnStates[MenuButtonDef.Edit.getIndex()] = View.GONE;
        }
        toolbar.setButtonStates(btnStates);
        AreaTypeAdapter adapter = (AreaTypeAdapter) typeListView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Position must name an area row: header rows carry a null calc mode and have no store entry
     * to edit.
     */
    public void editItem(int position) {
        editingItem = (AreaRow) getRowAdapter().getItem(position);
        editCalcMode = editingItem.calcMode;

        showEditPage();
    }

    /**
     * With finish true the resumed flag is set first, so onDestroy does not send a second result.
     * Request code 1 is used for both the OK and the cancel result.
     */
    private void returnResult(boolean finish) {
        if (finish) {
            resumed = true;
        }

        Intent i;
        if (selectedIndex != -1 && mode != Mode.DELETE) {
            AreaRow row = (AreaRow) getRowAdapter().getItem(selectedIndex);
            i = new Intent();
            i.putExtra("outAreaId", areaId);
            i.putExtra("outAreaLabel", row.label);
            i.putExtra("outAreaCategory", row.category);
            i.putExtra("outAreaCalcMode", selectedCalcMode);
            i.putExtra("outSaveUndo", saveUndo);
            i.putExtra("outParentUnit", selectedType.name);
            i.putExtra("outNewLevelInstanceId", newLevelInstanceId);
            // Category matching ignores case. A later putExtra replaces the earlier one:
            // "Carports" or "Garages" become "Garages", and a label containing "basement" under
            // Common Areas, such as "Finished Basement", becomes "Basement".
            String areaName = row.label.toLowerCase();
            String areaType = row.category == null ? "" : row.category.toLowerCase();
            if (areaType.equals("carports") || areaType.equals("garages")) {
                // Carports and garages share one category
                i.putExtra("outAreaCategory", "Garages");
            }

            if (areaName.contains("basement") && areaType.equals("common areas")) {
                // Basements among the common areas get their own category
                i.putExtra("outAreaCategory", "Basement");
            }
            sendResultMaybeDismiss(1, Activity.RESULT_OK, i, finish);
        } else {
            sendResultMaybeDismiss(1, Activity.RESULT_CANCELED, null, finish);
        }
    }

    /**
     * A full-window, frameless Holo Light style is applied only when the dialog is not being
     * resized.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!shouldResize) {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
    }

    /**
     * Once the state has been saved, onDestroy must not call returnResult, so resumed is set here.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        resumed = true;
        super.onSaveInstanceState(savedState);
    }

    /**
     * When resizing, the layout is built into a non-cancelable AlertDialog with no title;
     * otherwise the base dialog is used and onCreateView supplies the content.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (shouldResize) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            view = getActivity().getLayoutInflater().
                inflate(LayoutIds.dialogAreaType, null);
            setupViews(view);
            builder.setView(view);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * When resizing, the view already lives inside the AlertDialog built in onCreateDialog, so the
     * base class handles this call.
     */
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container,
            Bundle savedInstanceState) {
        if (shouldResize) {
            return super.onCreateView(inflator, container, savedInstanceState);
        }
        view = inflator.inflate(LayoutIds.dialogAreaType, null);
        setupViews(view);
        return view;
    }

    /**
     * Clears resumed so that a dialog shown again after a state save calls returnResult from
     * onDestroy once more.
     */
    @Override
    public void onStart() {
        resumed = false;
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Edit turns on add mode on the area list and passes the press to the switcher on the group
     * page.
     */
    @Override
    public void onEdit() {
        switch (viewAnimator.getDisplayedChild()) {
            case 0: {
                setAddMode(true);
                break;
            }
            case 4: {
                if (groupSwitcher != null) {
                    groupSwitcher.onEditClicked();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Leaving without Ok or Back still reports the current selection, or a cancel when nothing is
     * selected.
     */
    @Override
    public void onDestroy() {
        if (!resumed) {
            returnResult(false);
        }
        super.onDestroy();
    }

    /**
     * Back on the list closes the dialog, and setting resumed makes onDestroy skip returnResult.
     * Back on the group page commits the switcher first, and the add-type page clears its field
     * before returning to the type list.
     */
    @Override
    public void onBack() {
        switch (viewAnimator.getDisplayedChild()) {
            case 0: {
                dismiss();
                resumed = true;
                break;
            }
            case 1: {
                showAreaListPage();
                break;
            }
            case 2: {
                showTypeNamePage(false);
                break;
            }
            case 3: {
                EditText editText = (EditText) view.findViewById(ResourceIds.newTypeInput);
                if (editText != null) {
                    editText.setText(null);
                }

                showNewTypePage();
                break;
            }
            case 4: {
                if (groupSwitcher != null) {
                    groupSwitcher.onDoneClicked();
                }
                showAreaListPage();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Done on the add-type page adds the trimmed name only if it is non-empty and not already in
     * typeNames, then clears the field either way and returns to the type list.
     */
    @Override
    public void onDone() {
        switch (viewAnimator.getDisplayedChild()) {
            case 0: {
                setAddMode(false);
                break;
            }
            case 1: {
                saveEdit();
                break;
            }
            case 3: {
                EditText editText = (EditText) view.findViewById(ResourceIds.newTypeInput);
                if (editText != null) {
                    String type = editText.getText().toString().trim();
                    if (type.length() > 0 && !typeNames.contains(type)) {
                        addType(type);
                    }
                    editText.setText(null);
                }

                showNewTypePage();
                break;
            }
            case 4: {
                if (groupSwitcher != null) {
                    groupSwitcher.onDoneClicked();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ok on the structure-type page confirms the typed type; on every other page it returns the
     * selection and closes.
     */
    @Override
    public void onOk() {
        switch (viewAnimator.getDisplayedChild()) {
            case 0: {
                returnResult(true);
                break;
            }
            case 5: {
                confirmSelection();
                break;
            }
            default: {
                returnResult(true);
                break;
            }
        }
    }

    /**
     * Add opens a blank area editor from the list, or the new-category page from the type list;
     * other pages ignore it.
     */
    @Override
    public void onAdd() {
        switch (viewAnimator.getDisplayedChild()) {
            case 0: {
                showTypeNamePage(true);
                break;
            }
            case 2: {
                showAddTypePage();
                break;
            }
        }
    }

    /**
     * Accepts only included areas with external walls and returns false otherwise. The area field
     * is stored even when it is rejected, but areaId and the original values are then left
     * unchanged.
     */
    public boolean setArea(dvArea ar) {
        area = ar;
        if (area != null && area.isIncluded() && area.getWallType() == dvArea.WallType.EXTERNAL) {
            this.areaId = area.getGuid();
            if (area.getAreaLabel() != null) {
                this.originalCategory = area.getAreaLabel().getText();
            }
            this.originalCalcMode = area.getCalcMode();
            this.selectedCalcMode = area.getCalcMode() != null ? area.getCalcMode() : dvArea.CalcMode.LIVING;
            this.originalLabel = area.getName();
            return true;
        }
        return false;
    }

    public void setSaveUndo(boolean saveUndo) {
        this.saveUndo = saveUndo;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    private enum Mode {
        SELECT, DELETE
    }

    /**
     * Reacts only to category-three definitions. With optional types the selection is confirmed at
     * once; otherwise the structure-type entry page is shown first.
     */
    @Override
    public void onGroupLinked(int page, IDefinition symbolInfo) {
        if (symbolInfo.isCategoryThree()) {
            if (sizeProvider.isStructureTypeOptional()) {
                confirmSelection();
            } else {
                showTypeEntryPage();
            }
        }
    }

    /**
     * Copies the room's level name and number onto the area and picks the symbol whose name equals
     * the parent's instance guid. It then returns the level label that returnResult later sends.
     */
    @Override
    public String chooseGroupForRoom(String uid, ModelItem item) {
        IGroups g = sizeProvider.getCanvasView().getGroups();
        String level = g.resolve("LEVELNAME", item.getInstanceGuid());
        String number = g.resolve("LEVELNUMBER", item.getInstanceGuid());
        boolean didSetNumber = false;
        int levelNumber = 0;
        if (area != null) {
            if (!LangUtils.isEmpty(level)) {
                dvArea.applyFloorName(area, level);
            }
            // A null or non-numeric number throws, and the floor is then left unchanged. Example:
            // "2" sets floor 2.
            try {
                levelNumber = Integer.parseInt(number);
                didSetNumber = true;
            } catch (Throwable ignore) {
            }
            if (didSetNumber) {
                area.setFloor(levelNumber);
            }
            // A room in a group that does not exist yet makes a LIVING area NON_LIVING when
            // structure types are required.
            if (!sizeProvider.isStructureTypeOptional() && !g.exists(item.getInstanceGuid())
                    && area.getCalcMode() == dvArea.CalcMode.LIVING) {
                //Set to non-living by default
                area.setCalcMode(dvArea.CalcMode.NON_LIVING);
            }
        }
        String groupLabel = item.getParent().getInstanceGuid();
        List<SketchCallbacks.SymbolRef> types = sizeProvider.listSymbolRefs();
        // There is no break, so the last matching symbol wins.
        for (SketchCallbacks.SymbolRef type : types) {
            if (LangUtils.stringsEqual(type.name, groupLabel)) {
                selectedType = type;
            }
        }
        // Reruns setArea so the id and original calc mode reflect the changes above before the
        // list is rebuilt.
        setArea(area);
        refreshList(true);
        newLevelInstanceId = sizeProvider.buildAreaLabel(area, uid, item);
        return newLevelInstanceId;
    }

    /**
     * Adapter for the category names on the type list. Row views read the outer editMode when they
     * are drawn.
     */
    private class AreaTypeAdapter extends SelectableAdapter {
        private LayoutInflater inflater;
        private ArrayList<String> items;

        public AreaTypeAdapter(Context context) {
            this.inflater = (LayoutInflater) context.
                getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<String>();
        }

        /**
         * Values are cast to String, so anything else fails here. With replace false the items are
         * appended.
         */
        public void setItems(Iterable<?> values, boolean replace) {
            if (replace) {
                items.clear();
            }
            for (Object item : values) {
                items.add((String)item);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Recycled views are reused as they are, since every row is a TypeItemView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = new TypeItemView(inflater.getContext(), inflater, this);
            }
            ((TypeItemView)view).update(position, editMode);
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class TypeItemView extends SwipeActionLayout {
            private String typeName;

            public TypeItemView(Context context, LayoutInflater inflater,
                    SelectableAdapter adapter) {
                super(context, inflater, adapter, false);
            }

            @Override
            public void update(int position, boolean pickMode) {
                super.update(position, pickMode);
                typeName = items.get(position);
                this.setTag(typeName);
                setText(typeName.toString());
            }

            /**
             * A tap on the panel removes the category from the store and from the list.
             */
            @Override
            public void onPanelClick(View v) {
                super.onPanelClick(v);
                removeType(typeName);
            }

            /**
             * Outside edit mode this action picks the category and returns to the edit page.
             */
            @Override
            public void onDeleteClick(View v) {
                super.onDeleteClick(v);
                if (!editMode) {
                    selectType(typeName);
                }
            }
        }
    }

    /**
     * Mixed list of header and area rows. Each view's id records its kind, so a recycled view of
     * the wrong kind is replaced.
     */
    private class AreaRowAdapter extends SelectableAdapter {
        private ArrayList<AreaRow> rows = new ArrayList<AreaRow>();
        private Context context;
        private int viewId;
        private LayoutInflater inflater;

        public AreaRowAdapter(Context context, int viewId) {
            this.context = context;
            this.viewId = viewId;
            this.inflater = (LayoutInflater) context.
                getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        public void addRow(AreaRow row) {
            rows.add(row);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            AreaRow row = rows.get(position);
            // A header needs a view with the header id and an area row needs one with viewId; any
            // other recycled view is discarded and a new one is inflated.
            if (view == null
                    || (row.isHeader && view.getId() != ResourceIds.listHeader)
                    || (!row.isHeader && view.getId() != viewId)) {
                if (row.isHeader) {
                    view = LayoutInflater.from(context).inflate(
                            LayoutIds.listHeader, parent, false);
                    view.setId(ResourceIds.listHeader);
                    ((TextView) view).setText(row.label.toUpperCase());
                } else {
                    view = new AreaRowView(context, inflater, this);
                    ((AreaRowView) view).update(position, addMode);
                    view.setId(viewId);
                }
            } else {
                if (row.isHeader) {
                    ((TextView) view).setText(row.label.toUpperCase());
                } else {
                    ((AreaRowView) view).update(position, addMode);
                    view.setId(viewId);
                }
            }
            return view;
        }

        /**
         * Headers are disabled so the list view does not treat them as clickable;
         * areAllItemsEnabled must then return false.
         */
        @Override
        public boolean isEnabled(int position) {
            AreaRow row = rows.get(position);
            return !row.isHeader;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Swipe row for one area. Its hint marks the selected row, and its panel action deletes
         * the area.
         */
        private class AreaRowView extends SwipeActionLayout {
            private int rowIndex;
            private AreaRow row;

            public AreaRowView(Context context, LayoutInflater inflater,
                    SelectableAdapter adapter) {
                super(context, inflater, adapter, true, false);
            }

            @Override
            public void update(int position, boolean editMode) {
                super.update(position, editMode);
                row = rows.get(position);
                rowIndex = position;
                setTag(row.label);

                setText(row.label);

                View rowView = findViewById(SwipeActionLayout.hintId);
                // The hint shows only on the selected row, and is hidden on every row in add mode.
                if (editMode) {
                    rowView.setVisibility(View.INVISIBLE);
                } else if (row.selected) {
                    rowView.setVisibility(View.VISIBLE);
                } else {
                    rowView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPanelClick(View v) {
                super.onPanelClick(v);
                removeRow(row);
            }

            /**
             * When another row already shows its delete state, the tap does not also select this
             * row.
             */
            @Override
            public void onDeleteClick(View v) {
                if (getDeleteItem() == -1) {
                    selectItem(rowIndex);
                }
                super.onDeleteClick(v);
            }
        }
    }

    /**
     * One list entry. Header rows use label as their title and leave category and calcMode null.
     */
    private class AreaRow {
        public boolean selected;

        public AreaRow(boolean isHeader, String category, String label,
            dvArea.CalcMode calcMode) {
            this.isHeader = isHeader;
            this.category = category;
            this.label = label;
            this.calcMode = calcMode;
        }
        public boolean isHeader;
        public String category;
        public String label;
        public dvArea.CalcMode calcMode;
    }
}
