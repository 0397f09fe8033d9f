/*
 * Represents a form field that carries a photo item and a tag naming it. saveTo stamps the photo
 * with the element name, the tag-based display value and, for data groups, the room id. loadFrom
 * later uses the same three values to find the photo again among the report's adhoc photos. A cell
 * counts as filled only while its photo is locked, and reset or refreshPhoto can detach the photo.
 * getPath identifies the cell by its section's setting key and its position in that section.
 */
package com.elvobex.totalmobile.fileeditor.form;

import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType;
import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.PhotoFormDefinitions;
import com.elvobex.model.TotalXML;
import com.elvobex.model.UnassignedPhotos;
import com.elvobex.util.LangUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class PhotoCell extends EditableFormField {
    /**
     * Held weakly so the photo cell does not keep its comp cell alive; getOwner returns null once
     * it is collected or never set.
     */
    private WeakReference<CompCell> owner;

    private String tag;


    public PhotoCell(ElementDefinition element, FormElementType.FormType formType) {
        super(element, ElementDefinition.valueKey, formType);
        // The tag is read once at construction and is the base of the display value.
        tag = element.getValue(ElementDefinition.tagKey);
    }

    /**
     * Does nothing without a photo. Otherwise the photo is cleared, and a photo that its section
     * clears is then detached. A kept photo gets its source field's default value pushed into both this cell and
     * the photo's display value.
     */
    public void refreshPhoto() {
        if(photo == null) {
            return;
        }

        photo.clear();
        if(photo.clearInSection()) {
            photo = null;
        }

        if(photo != null) {
            final PhotoFormDefinitions.FormDef.FieldDef fdef = photo.getSourceFieldDef();
            if(fdef != null) {
                applyValue(fdef.getDefaultValue());
                photo.setDisplayValue(fdef.getDefaultValue());
            }
        }
    }

    /**
     * Without a photo, the cell takes the report's adhoc photo that saveTo labelled with this
     * cell's element, tag and, for data groups, room; an empty photo is not taken.
     */
    @Override
    public void loadFrom(TotalXML xml) {
        super.loadFrom(xml);
        if(photo == null) {
            String room = getFormType() == FormElementType.FormType.FORMTYPE_DATAGROUPS ? xml.getGroups().getIdAt(getIndex()) : null;
            // Only the first adhoc form is searched; a room of null is passed for non-group forms,
            // matching photos that saveTo stamped without a ROOM value.
            List<BasePhotoItem> found = ((UnassignedPhotos) xml.getForms().getFormsOfType(PhotoFormDefinitions.FormDef.FormType.Adhoc).get(0))
                    .findItemsByValues(new String[] { "FORMELEMENT", "TAG", "ROOM" }, new String[] { getElement().getName(), getDisplayValue(xml), room });
            photo = found.isEmpty() || !found.get(0).isLocked() ? null : found.get(0);
        }
    }

    @Override
    public void reset(TotalXML xml) {
        if(getPhoto() != null) {
            getPhoto().setName(null);
            getPhoto().clearInSection();
            // The photo is always detached on reset
            photo = null;
        }
    }

    @Override
    public FormCellData clone() {
        // Copies only element, form type and index; the photo and owner are not carried over to
        // the clone.
        final PhotoCell photoCell = new PhotoCell(element, this.getFormType());
        photoCell.setIndex(getIndex());
        return photoCell;
    }

    @Override
    public boolean isSameAs(FormCellData cellData) {
        if(!(cellData instanceof PhotoCell)) {
            return false;
        }

        return isSameAs((PhotoCell)cellData);
    }

    public boolean isSameAs(PhotoCell cellData) {
        // Photos are not compared: two cells match on case-insensitive key, index and form type
        // alone.
        if(!LangUtils.stringsEqualIgnoreCase(getKey(), cellData.getKey())) {
            return false;
        }
        if(cellData.getIndex() != getIndex()) {
            return false;
        }
        if(cellData.getFormType() != getFormType()) {
            return false;
        }

        return true;
    }

    public String getPath() {
        if(getListener() == null) {
            return getKey();
        }

        // For example, a cell at position 2 in a section keyed "abc" yields "abc:2"; without a
        // listener the plain key is used.
        return getListener().getSettingKey() + ":" + getListener().getCells().indexOf(this);
    }

    public CompCell getOwner() {
        if(owner != null) {
            return owner.get();
        }
        return null;
    }

    public void setOwner(CompCell compCell) {
        owner = new WeakReference<CompCell>(compCell);
    }

    public BasePhotoItem getPhoto() {
        return photo;
    }

    public void setPhoto(BasePhotoItem photo) {
        this.photo = photo;
    }

    private BasePhotoItem photo;

    @Override
    public String getDisplayValue(TotalXML xml) {
        if(LangUtils.isEmpty(tag)) {
            return null;
        }

        String name = tag;
        // For data groups the room field named here prefixes the tag without a separator, so tag
        // "1" with room value "Bath" gives "Bath1"; in other form types, or with an empty prefix,
        // the bare tag is returned.
        String groupRef = element.getValue("TagPrefixRef");
        if(!LangUtils.isEmpty(groupRef)) {
            String prefix = null;
            if(getFormType() == FormElementType.FormType.FORMTYPE_DATAGROUPS) {
                prefix = xml.getGroups().getRoomFieldValue(getIndex(), groupRef);
            }
            if(!LangUtils.isEmpty(prefix)) {
                name = prefix + tag;
            }
        }
        return name;
    }

    @Override
    public boolean isEmpty(TotalXML xml) {
        // If there's no photo, assume it's also ok
        if(photo == null) {
            return true;
        }
        // An unlocked photo is treated as empty, the same test loadFrom uses to reject a found
        // photo.
        return !photo.isLocked();
    }

    @Override
    public boolean hasError() {
        boolean stat = false;
        if(photo != null) {
            stat = photo.isLocked();
        }
        // An error is reported only for a shown, required cell whose photo is missing or unlocked.
        return isShown() && isRequired() && !stat;
    }

    @Override
    public boolean saveTo(TotalXML xml) {
        if(getPhoto() == null) {
            return super.saveTo(xml);
        }

        // The summary becomes the photo's caption unless the element's NoTitle value is "true" in
        // any letter case.
        if(element.getValue("NoTitle") == null ? true : !element.getValue("NoTitle").equalsIgnoreCase("true")) {
            getPhoto().setDisplayValue(getSummary());
        }

        // These values are the search keys that loadFrom matches, so they must stay in step with
        // it.
        getPhoto().setValues("TAG", getDisplayValue(xml));
        getPhoto().setValues("FORMELEMENT", getElement().getName());

        if(getFormType() == FormElementType.FormType.FORMTYPE_DATAGROUPS) {
            getPhoto().setValues("ROOM", xml.getGroups().getIdAt(getIndex()));
        }
        return super.saveTo(xml);
    }
}
