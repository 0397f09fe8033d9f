/*
 * Models a photo form whose slots are numbered comparables: the XML node keeps the first comp
 * number in FIRSTCOMP and the slot count in COMPSLOTS, and each photo item is labelled with its
 * comp number. assignNumbers writes a new first number, turns a "##" placeholder in the form name
 * into a range and relabels every item, while sortBySlot orders a list of these forms by their
 * first comp.
 */
package com.elvobex.model;

import com.elvobex.xml.XMLNode;
import com.elvobex.xml.XmlUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CompSlots extends FormModel {
    /**
     * Sorts the given list in place by ascending FIRSTCOMP and returns that same list; every
     * element must be a CompSlots, or the cast in the comparator throws ClassCastException.
     */
    public static List<FormModel> sortBySlot(List<FormModel> comps) {
        Collections.sort(comps, new Comparator<FormModel>() {
            @Override
            public int compare(FormModel lhs, FormModel rhs) {
                if (((CompSlots)lhs).getFirstComp() < ((CompSlots)rhs).getFirstComp()) {
                    return -1;
                } else if (((CompSlots)lhs).getFirstComp() > ((CompSlots)rhs).getFirstComp()) {
                    return 1;
                }
                return 0;
            }
        });
        return comps;
    }

    protected CompSlots(TotalXML xml, PhotoFormDefinitions.FormDef formDef, XMLNode node) {
        super(xml, formDef, node);
    }

    protected void setSlotCount(int count) {
        node.setAttribute("COMPSLOTS", Integer.toString(count));
        node.setDirty(true);
    }

    @Override
    protected BasePhotoItem createItem(int index) {
        // Index 0 gets the first comp number, so with FIRSTCOMP 5 the item at index 2 is labelled
        // "7"; index must also lie within the form definition's photo list.
        int compNumber = getFirstComp() + index;
        String description = Integer.toString(compNumber);
        PhotoFormDefinitions.FormDef.PhotoSlot photoDef = formDef.getPhotos().get(index);
        return new FormPhotoItem(xml, this, photoDef, description);
    }

    public int getFirstComp() {
        return XmlUtil.parseInt(node.getAttribute("FIRSTCOMP"), 0);
    }

    public int getSlotCount() {
        // With no COMPSLOTS attribute this falls back to the negated photo count, the same value
        // the numbering constructor stores, which is why assignNumbers takes Math.abs of it.
        return XmlUtil.parseInt(node.getAttribute("COMPSLOTS"), -formDef.getPhotoCount());
    }

    /**
     * Comp slots can't be cleared here; the method always returns false and removes nothing.
     */
    @Override
    public boolean clearItem(BasePhotoItem item) {
        return false;
    }

    public void assignNumbers(int firstComp) {
        setFirstComp(firstComp);
        // Replace the ## placeholder with the comp range
        String header = getFormDef().getFormName();
        if (header.contains("##")) {
            // Example: firstComp 12 with COMPSLOTS -4 turns "Comps ##" into "Comps 12-15".
            header = header.replaceAll("##", firstComp + "-" + (firstComp + Math.abs(getSlotCount()) - 1));
            setDescription(header);
        }
        List<BasePhotoItem> items = getItems();
        // Items take consecutive numbers from firstComp, matching the labels createItem derives
        // from FIRSTCOMP.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setValue(Integer.toString(firstComp + i));
        }
    }

    protected void setFirstComp(int firstComp) {
        node.setAttribute("FIRSTCOMP", Integer.toString(firstComp));
        node.setDirty(true);
    }

    protected CompSlots(TotalXML xml, PhotoFormDefinitions.FormDef formDef, XMLNode node,
                        int compNum) {
        super(xml, formDef, node, compNum);
        // A newly numbered slot form stores its photo count as a negative COMPSLOTS value, e.g. -3
        // for three photos.
        int slotCount = -formDef.getPhotoCount();
        setSlotCount(slotCount);
    }
}
