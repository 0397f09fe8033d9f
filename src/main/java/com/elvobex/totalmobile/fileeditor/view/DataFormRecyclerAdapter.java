/*
 * Turns a list of form sections and their cells into an expandable RecyclerView list, counting
 * only sections that pass isGroupShown and cells whose isShown is true. Every position lookup
 * walks the list from its start, so group, child and flat positions follow current visibility with
 * no cached index. Stable ids live on the data objects themselves: they are drawn at random from
 * separate ranges for sections and cells and written once by assignIds. Child view types map each
 * cell data class to a numbered holder factory, and one listener object is held through five weak
 * references, one per listener role.
 */
package com.elvobex.totalmobile.fileeditor.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.fileeditor.form.BooleanFormCellData;
import com.elvobex.totalmobile.fileeditor.form.CompCell;
import com.elvobex.totalmobile.fileeditor.form.DualFormCellData;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.form.FormElementRule;
import com.elvobex.totalmobile.fileeditor.form.FormSection;
import com.elvobex.totalmobile.fileeditor.form.MapFormField;
import com.elvobex.totalmobile.fileeditor.form.PhotoCell;
import com.elvobex.totalmobile.fileeditor.form.ScriptedCell;
import com.elvobex.totalmobile.fileeditor.form.TextCell;
import com.elvobex.totalmobile.fileeditor.form.TextFormField;
import com.elvobex.totalmobile.fileeditor.formcell.BaseFormCell;
import com.elvobex.totalmobile.fileeditor.formcell.CheckCell;
import com.elvobex.totalmobile.fileeditor.formcell.DoubleCheckCell;
import com.elvobex.totalmobile.fileeditor.formcell.InfoFormCell;
import com.elvobex.totalmobile.fileeditor.formcell.MapFormCell;
import com.elvobex.totalmobile.fileeditor.formcell.PhotoCellHolder;
import com.elvobex.totalmobile.fileeditor.formcell.SectionHeaderHolder;
import com.elvobex.totalmobile.fileeditor.formcell.TextAreaCell;
import com.elvobex.totalmobile.fileeditor.formcell.TextAreaHolder;
import com.elvobex.totalmobile.fileeditor.formcell.TextFieldCell;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;

public class DataFormRecyclerAdapter
        extends AbstractExpandableItemAdapter<SectionHeaderHolder, BaseFormCell> {

    static {
        TaggedLogger.forTag("DataFormRecyclerAdapter");
    }

    /**
     * All five references wrap the one listener passed to the constructor. Once it is collected,
     * get() returns null and that null is passed on to new holders.
     */
    private WeakReference<BaseFormCell.FormCellListener> listListener;
    private WeakReference<PhotoCellHolder.PhotoActionListener> textListener;
    private WeakReference<TextFieldCell.EditListener> spinnerListener;
    private WeakReference<MapFormCell.MapCellListener> radioListener;
    private WeakReference<SectionHeaderHolder.SectionHeaderListener> expandListener;

    private LayoutInflater inflater;
    private List<FormSection> items;

    /**
     * Returns the cell's stable id, kept in lastUpdate. Null gives -1 and any stored value of 0 or
     * more is reused. Otherwise nextInt(130000) plus 150,000 writes an id from 150,000 to 279,999
     * back onto the cell.
     */
    public static long ensureChildId(FormCellData data) {
        if (data == null) return -1;

        if (data.getLastUpdate() > -1) {
            return data.getLastUpdate();
        }

        if (random == null) {
            random = new Random();
        }

        data.setLastUpdate(150000 + random.nextInt(280000 - 150000));
        return data.getLastUpdate();
    }

    /**
     * Same scheme on rowId: nextInt(139999) gives 0 to 139,998, and adding 1 keeps every generated
     * section id below 150,000, so it never equals a generated cell id.
     */
    public static long ensureGroupId(FormSection group) {
        if (group == null) return -1;

        if (group.getRowId() > -1) {
            return group.getRowId();
        }

        if (random == null) {
            random = new Random();
        }

        // 1-139,999
        group.setRowId(1 + random.nextInt(140000 - 1));
        return group.getRowId();
    }

    private static Random random;

    /**
     * The list is kept by reference, so later edits to it show on the next count. Cells added
     * afterwards get an id only when assignIds runs again.
     */
    public DataFormRecyclerAdapter(DataFormRecyclerView listener,
                                   LayoutInflater inflater,
                                   List<FormSection> items) {
        this.listListener = new WeakReference<>(listener);
        this.textListener = new WeakReference<>(listener);
        this.spinnerListener = new WeakReference<>(listener);
        this.radioListener = new WeakReference<>(listener);
        this.expandListener = new WeakReference<>(listener);

        this.inflater = inflater;
        this.items = items;
        // Ids are written before setHasStableIds(true) so getGroupId and getChildId return fixed
        // values from the first layout.
        assignIds(items);

        setHasStableIds(true);
    }

    /**
     * Example: an active section with no visible cells but two visible dependents is shown, while
     * an inactive section never is. A null section throws, and getGroup catches that.
     */
    private final boolean isGroupShown(FormSection section) {
        return section.isActive() &&
                (section.countVisibleCells() > 0 ||
                        (section.hasDependents() && section.countVisibleDependents() > 0));
    }

    /**
     * Ids go to every section and cell, shown or not, so an item keeps the same id when its
     * visibility changes. A null list is ignored.
     */
    public void assignIds(List<FormSection> sections) {

        if (sections == null) return;

        for (FormSection section : sections) {
            ensureGroupId(section);
            for (FormCellData c : section.getCells()) {
                ensureChildId(c);
            }
        }
    }

    /**
     * childPosition counts shown cells only, and rtn starts at -1 so the first shown cell is index
     * 0. With cells [shown A, hidden B, shown C], childPosition 1 returns C. Any exception, such
     * as a null group for an out-of-range position, also yields null.
     */
    public FormCellData getChild(int groupPosition, int childPosition) {
        try {
            FormSection group = getGroup(groupPosition);
            int rtn = -1;
            for (FormCellData data : group.getCells()) {
                if (data.isShown()) {
                    rtn++;
                    if (rtn == childPosition) {
                        return data;
                    }
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Counts only sections passing isGroupShown, indexed from 0. Returns null for a null list or a
     * position past the last shown section. A check that throws stops the scan and also gives
     * null.
     */
    public FormSection getGroup(int groupPosition) {

        if (items != null) {
            int rtn = -1;
            for (FormSection section : items) {
                try {
                    if (isGroupShown(section)) {
                        rtn++;
                        if (rtn == groupPosition) {
                            return section;
                        }
                    }
                } catch (Exception e) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Flat position of a cell, where each shown section header takes one slot followed by its
     * counted cells. With S1 holding A and B, then S2 holding C, the slots are S1 0, A 1, B 2, S2
     * 3, so C returns 4, because rtn is bumped for the header before its cells are compared.
     * Returns -1 when the cell is not found.
     */
    public int findFlatPosition(FormCellData cell) {
        if (items != null && cell != null) {
            int rtn = 0;
            for (FormSection section : items) {
                if (!isGroupShown(section))
                    continue;

                ++rtn;
                // A section's shown cells take slots only when isVisible() is true or the section
                // holds the cell itself, checked by contains. Otherwise only its header slot is
                // counted. Cells are then matched with isSameAs.
                if (section.isVisible() || section.getCells().contains(cell)) {
                    for (FormCellData child : section.getCells()) {
                        if (!child.isShown()) {
                            continue;
                        }
                        if (cell.isSameAs(child)) {
                            return rtn;
                        }
                        ++rtn;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Uses the same isShown test as getChild, so every index below this count resolves to a cell.
     */
    @Override
    public int getChildCount(int groupPosition) {
        FormSection group = getGroup(groupPosition);
        int rtn = 0;
        if (group.getCells() != null) {
            for (FormCellData data : group.getCells()) {
                if (data.isShown()) {
                    rtn++;
                }
            }
        }
        return rtn;
    }

    /**
     * Refreshes one row at the flat position found above. A cell that is not found gives -1, and
     * nothing is notified.
     */
    public void notifyChildChanged(FormCellData cell) {
        int flatPos = findFlatPosition(cell);
        if (flatPos > -1) {
            notifyItemChanged(flatPos);
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the value ensureChildId stored in lastUpdate.
        return getChild(groupPosition, childPosition).getLastUpdate();
    }

    @Override
    public int getGroupCount() {
        int rtn = 0;
        if (items != null) {
            for (FormSection section : items) {
                if (isGroupShown(section))
                    rtn++;
            }
        }
        return rtn;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is the rowId stored by ensureGroupId.
        return getGroup(groupPosition).getRowId();
    }

    @Override
    public void onBindChildViewHolder(BaseFormCell baseFormCell,
                  int groupPosition,
                  int childPosition,
                  int flatPosition) {
        FormCellData rule = getChild(groupPosition, childPosition);
        baseFormCell.bind(rule);
    }

    @Override
    public void onBindGroupViewHolder(SectionHeaderHolder sectionHeaderHolder,
                  int groupPosition,
                  int flatPosition) {

        FormSection section = getGroup(groupPosition);
        if (section == null) {
            return;
        }

        // The header listener is read from its weak reference on every bind and may be null once
        // it has been collected.
        sectionHeaderHolder.setListener(expandListener.get());
        sectionHeaderHolder.bindElement(section, groupPosition);
    }

    /**
     * Type numbers match those returned by getChildItemViewType. Types 5 and 10 both build a photo cell. Any other
     * type, including 0, returns null. A listener whose reference is gone is passed as null.
     */
    @Override
    public BaseFormCell onCreateChildViewHolder(ViewGroup viewGroup, int type) {
        BaseFormCell result = null;

        // Listeners are read once per holder. Type 4 also gets the map listener, types 5 and 10
        // the photo listener and type 7 the edit listener, while the rest get only the cell
        // listener.
        BaseFormCell.FormCellListener listListenerL = listListener == null ? null : listListener.get();
        PhotoCellHolder.PhotoActionListener textListenerL = textListener == null ? null : textListener.get();
        TextFieldCell.EditListener spinnerListenerL = spinnerListener == null ? null : spinnerListener.get();
        MapFormCell.MapCellListener radioListenerL = radioListener == null ? null : radioListener.get();

        switch (type) {
            case 1: {
                result = CheckCell.create(inflater, viewGroup, listListenerL);
                break;
            }
            case 2:
                // Fully qualified because the simple name TextCell already refers to the imported
                // form data class.
                result = com.elvobex.totalmobile.fileeditor.formcell.TextCell.create(inflater, viewGroup, listListenerL);
                break;
            case 3:
                result = DoubleCheckCell.create(inflater, viewGroup, listListenerL);
                break;
            case 4:
                result = MapFormCell.createMapCell(inflater, viewGroup, listListenerL, radioListenerL);
                break;
            case 5:
                result = PhotoCellHolder.createPhotoCell(inflater, viewGroup, listListenerL, textListenerL);
                break;
            case 6:
                result = TextAreaHolder.createTextAreaCell(inflater, viewGroup, listListenerL);
                break;
            case 7:
                result = TextFieldCell.create(inflater, viewGroup, listListenerL, spinnerListenerL);
                break;
            case 8:
                result = TextAreaCell.create(inflater, viewGroup, listListenerL);
                break;
            case 9:
                result = InfoFormCell.createInfoCell(inflater, viewGroup, listListenerL);
                break;
            case 10:
                result = PhotoCellHolder.createPhotoCell(inflater, viewGroup, listListenerL, textListenerL);
                break;
        }

        return result;
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // Sections with a parent get header type 11 and all others 0. onCreateGroupViewHolder
        // passes this type straight to SectionHeaderHolder.createHolder.
        FormSection section = getGroup(groupPosition);
        if (section.hasParent()) {
            return 11;
        }
        return 0;
    }

    @Override
    public SectionHeaderHolder onCreateGroupViewHolder(ViewGroup viewGroup, int viewType)
    {
        return SectionHeaderHolder.createHolder(inflater, viewGroup, viewType);
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {

        // Checks run in order and the first match wins, so a class extending one tested earlier
        // gets the earlier type. A null or unmatched cell gives 0, for which
        // onCreateChildViewHolder returns null.
        FormCellData rule = getChild(groupPosition, childPosition);
        if (rule instanceof FormElementRule) {
            return 1;
        } else if (rule instanceof BooleanFormCellData) {
            return 2;
        } else if (rule instanceof DualFormCellData) {
            return 3;
        } else if (rule instanceof MapFormField) {
            return 4;
        } else if (rule instanceof PhotoCell) {
            return 5;
        } else if (rule instanceof CompCell) {
            return 6;
        } else if (rule instanceof ScriptedCell) {
            return 7;
        } else if (rule instanceof TextCell) {
            return 8;
        } else if (rule instanceof TextFormField) {
            return 9;
        }

        return 0;
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(SectionHeaderHolder sectionHeaderHolder,
                     int groupPosition,
                     int childPosition,
                     int flatPosition,
                     boolean b) {
        // Returning false refuses any expand or collapse requested through the group header.
        return false;
    }
}
