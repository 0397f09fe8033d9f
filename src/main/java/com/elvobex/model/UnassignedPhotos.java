/*
 * Models the open-ended collection of photos not assigned to a form slot, stored as PHOTO children
 * of the UNASSIGNEDPHOTOS node. Its description and codes come from the form definition instead of
 * node attributes, every item uses the definition's first photo slot, and items are numbered from
 * 1 in list order. Clearing an item removes its node and renumbers the rest, while fillFirstEmpty
 * reuses an unlocked item or appends a new one.
 */
package com.elvobex.model;

import com.elvobex.util.LangUtils;
import com.elvobex.xml.XMLNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnassignedPhotos extends FormModel {
    @Override
    public String getDescription() {
        return formDef.getFormName();
    }

    @Override
    public String getFormCode() {
        return formDef.getFormCode();
    }

    @Override
    public String getSectionCode() {
        return formDef.getSectionCode();
    }

    @Override
    protected BasePhotoItem createItem(int index) {
        // Every item shares the first slot definition; numbering is 1-based, so index 0 becomes
        // photo 1.
        PhotoFormDefinitions.FormDef.PhotoSlot photo = formDef.getPhotos().get(0);
        return new Photo(xml, this, photo, index + 1);
    }

    protected UnassignedPhotos(TotalXML xml, PhotoFormDefinitions.FormDef formDef) {
        super(xml, formDef, xml.findNode("/TOTALXML/REPORT/PHOTOS/UNASSIGNEDPHOTOS", null, true));
        this.formDef = formDef;
    }

    @Override
    public int getItemCount() {
        // One more than the stored children, leaving room for a new photo: three PHOTO nodes give
        // a count of 4.
        return node.getChildren().size() + 1;
    }

    @Override
    protected void filterFields(XMLNode childNode) {
        return;
    }

    @Override
    public boolean clearItem(BasePhotoItem item) {
        Map<String, String> attrs = new HashMap<>();
        attrs.put("NUM", Integer.toString(item.getIndex()));
        XMLNode photo = node.findMatchingChild("PHOTO", attrs, false);
        if (photo != null) {
            node.removeChildNode(photo, true);
        }
        items.remove(item);
        int n = 1;
        // Closes the gap left by the removal: with photos 1, 2 and 3, clearing 2 renumbers the
        // remaining two as 1 and 2. Every item must be a Photo for the cast.
        for (BasePhotoItem i : items) {
            ((Photo)i).setNumber(n++);
        }
        return true;
    }

    public List<BasePhotoItem> findItemsByValues(String[] fieldCodes, String[] values) {
        int i;
        List<BasePhotoItem> out = new ArrayList<BasePhotoItem>();
        for (BasePhotoItem item : items) {
            boolean rowMatches = true;
            // Every field/value pair must match; values needs at least as many entries as
            // fieldCodes, and an empty fieldCodes array matches every item.
            for (i = 0; i < fieldCodes.length; i++) {
                String fieldCode = fieldCodes[i];
                String value = values[i];
                if (!LangUtils.stringsEqual(item.getText(fieldCode), value)) {
                    rowMatches = false;
                    break;
                }
            }
            if (rowMatches) {
                out.add(item);
            }
        }
        return out;
    }

    public List<BasePhotoItem> findItemsByValue(String fieldCode, String value) {
        return findItemsByValues(new String[] { fieldCode }, new String[] { value });
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public BasePhotoItem fillFirstEmpty(String fieldCode) {
        List<BasePhotoItem> items = getItems();
        // fieldCode is not used; the first unlocked item is returned, and only when every item is
        // locked is a new one appended at the end.
        for (BasePhotoItem i : items) {
            if (!i.isLocked()) {
                return i;
            }
        }
        int index = this.items.size();
        BasePhotoItem result = createItem(index);
        this.items.add(result);
        return result;
    }

    @Override
    protected void setNumber(int number) {
        // No-op for this collection
    }
}
