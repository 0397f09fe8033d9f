/*
 * Binds one photo slot of a form to the section's XML. The constructor locates the PHOTO node
 * whose NUM matches the slot, the field node holding the photo's name, and the FIELDS and
 * QUICKNOTES containers, and the getters and setters then read or write those nodes. Ordinary
 * fields are children of FIELDS named after each field definition, while quick notes are QUICKNOTE
 * children matched by their FIELDNAME attribute. The photo file itself is reached through the
 * shared document object, and the section is held weakly, so getSection can return null once
 * nothing else keeps it.
 */
package com.elvobex.model;

import com.elvobex.util.LangUtils;
import com.elvobex.xml.XMLNode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class FormPhotoItem extends BasePhotoItem
{
    protected TotalXML xml;
    /**
     * The reference is weak so this item does not keep its section alive, which means getSection
     * and clearInSection depend on the section still being reachable.
     */
    protected WeakReference<FormModel> documentRef;
    private XMLNode photoNode;
    private XMLNode fieldsNode;
    private XMLNode fieldNode;
    private XMLNode quickNotesNode;
    private PhotoFormDefinitions.FormDef.PhotoSlot photoSlot;
    private String displayName;

    @Override
    public String getLabel()
    {
        return displayName;
    }

    /**
     * Reads the node that stores the photo name and lower-cases it, so "IMG_01.JPG" is reported as
     * "img_01.jpg", while a null value stays null.
     */
    @Override
    public String getName()
    {
        String fieldValue = fieldNode.getValue();
        return fieldValue == null ? null : fieldValue.toLowerCase();
    }

    @Override
    public FormModel getSection()
    {
        return documentRef.get();
    }

    @Override
    public PhotoFormDefinitions.FormDef.PhotoSlot getType()
    {
        return photoSlot;
    }

    /**
     * Parses the NUM attribute back into a number, so "3" gives 3. A non-numeric attribute makes
     * parseInt throw NumberFormatException.
     */
    @Override
    public int getIndex()
    {
        return Integer.parseInt(photoNode.getAttribute("NUM"));
    }

    @Override
    public String getText(String input)
    {
        return null;
    }

    /**
     * Returns the slot's first QuickNote definition, or null when the slot has none.
     * getSourceFieldDef does the same for the first SingleLine or MultiLine definition.
     */
    @Override
    public PhotoFormDefinitions.FormDef.FieldDef getFieldDef()
    {
        for (PhotoFormDefinitions.FormDef.FieldDef fieldDef : photoSlot.getFields())
            if (fieldDef.getType() == PhotoFormDefinitions.FormDef.FieldDef.FieldType.QuickNote)
                return fieldDef;
        return null;
    }

    @Override
    public String getValue()
    {
        return formatValue(getSourceFieldDef());
    }

    @Override
    public PhotoFormDefinitions.FormDef.FieldDef getSourceFieldDef()
    {
        for (PhotoFormDefinitions.FormDef.FieldDef fieldDef : photoSlot.getFields())
            if (fieldDef.getType() == PhotoFormDefinitions.FormDef.FieldDef.FieldType.MultiLine || fieldDef.getType() == PhotoFormDefinitions.FormDef.FieldDef.FieldType.SingleLine)
                return fieldDef;
        return null;
    }

    /**
     * The display value is the FILETYPE text, which is the same node that setRawValue writes.
     */
    @Override
    public String getDisplayValue()
    {
        return photoNode.childNamed("FILETYPE", true).getValue();
    }

    /**
     * Only definitions belonging to this slot are read, and any other gives null. Ordinary fields
     * are found by element name under FIELDS, and quick notes by attribute under QUICKNOTES, so a
     * note named "Damage" is read from the QUICKNOTE whose FIELDNAME is "Damage".
     */
    @Override
    public String formatValue(PhotoFormDefinitions.FormDef.FieldDef fieldDef)
    {
        if (fieldDef == null || !photoSlot.getFields().contains(fieldDef))
            return null;
        if (fieldDef.getType() != PhotoFormDefinitions.FormDef.FieldDef.FieldType.QuickNote)
            return fieldsNode.childNamed(fieldDef.getFieldName(), true).getValue();
        Map<String, String> findAttrs = new HashMap<String, String>();
        findAttrs.put("FIELDNAME", fieldDef.getFieldName());
        return quickNotesNode.findMatchingChild("QUICKNOTE", findAttrs, true).getValue();
    }

    /**
     * The slot counts as locked once it has a non-empty photo name.
     */
    @Override
    public boolean isLocked()
    {
        return !LangUtils.isEmpty(getName());
    }

    /**
     * Changes only the in-memory label returned by getLabel, and nothing is written to the XML.
     */
    @Override
    public void setValue(String value)
    {
        this.displayName = value;
    }

    @Override
    public void setValues(String value, String fileValue)
    {
    }

    /**
     * The old photo is removed only when the name really changes, and before the new name is
     * written, so the removal still sees this item under its previous name. FILENAME is kept equal
     * to the name, and FILETYPE is set and marked dirty on every call, even when it is unchanged.
     */
    @Override
    public void setName(String name)
    {
        if (!LangUtils.stringsEqual(fieldNode.getValue(), name))
        {
            xml.removePhoto(this);
            fieldNode.setValue(name);
            fieldNode.setDirty(true);
        }

        XMLNode fileNameNode = photoNode.childNamed("FILENAME", true);
        if (!LangUtils.stringsEqual(fileNameNode.getValue(), name))
        {
            fileNameNode.setValue(name);
            fileNameNode.setDirty(true);
        }

        XMLNode fileTypeNode = photoNode.childNamed("FILETYPE", true);
        fileTypeNode.setValue(getFileExtension(name));
        fileTypeNode.setDirty(true);
    }

    /**
     * Writes to the slot's first single-line or multi-line field, and does nothing if the slot has
     * none, because assign rejects a null definition.
     */
    @Override
    public void setDisplayValue(String value)
    {
        assign(getSourceFieldDef(), value);
    }

    @Override
    protected void setRawValue(String value)
    {
        XMLNode fileTypeNode = photoNode.childNamed("FILETYPE", true);

        if (!LangUtils.stringsEqual(fileTypeNode.getValue(), value))
        {
            fileTypeNode.setValue(value);
            fileTypeNode.setDirty(true);
        }
    }

    /**
     * Returns true only when a node's value actually changed. A null definition, a definition from
     * another slot, or an equal value leaves the XML and the dirty flags untouched.
     */
    @Override
    public boolean assign(PhotoFormDefinitions.FormDef.FieldDef fieldDef, String value)
    {
        boolean isSet = false;
        if (fieldDef != null && photoSlot.getFields().contains(fieldDef))
        {
            if (fieldDef.getType() != PhotoFormDefinitions.FormDef.FieldDef.FieldType.QuickNote)
            {
                XMLNode fieldNode = fieldsNode.childNamed(fieldDef.getFieldName(), true);
                if (!LangUtils.stringsEqual(fieldNode.getValue(), value))
                {
                    fieldNode.setValue(value);
                    fieldNode.setDirty(true);
                    isSet = true;
                }
            }
            else
            {
                Map<String, String> findAttrs = new HashMap<String, String>();
                findAttrs.put("FIELDNAME", fieldDef.getFieldName());
                XMLNode predec = quickNotesNode.findMatchingChild("QUICKNOTE", findAttrs, true);
                if (!LangUtils.stringsEqual(predec.getValue(), value))
                {
                    predec.setValue(value);
                    predec.setDirty(true);
                    isSet = true;
                }
            }
        }
        return isSet;
    }

    // Swaps file type, file name and all field values with the other item
    @Override
    protected BasePhotoItem copyFrom(BasePhotoItem other)
    {
        // The other item must be a FormPhotoItem, because the casts below throw otherwise. A null
        // source clears this item without removing its photo file.
        if (other == null)
        {
            clearQuietly();
            return this;
        }

        String tempValue = getDisplayValue();
        setRawValue(other.getDisplayValue());
        other.setRawValue(tempValue);

        tempValue = fieldNode.getValue();
        fieldNode.setValue(((FormPhotoItem) other).fieldNode.getValue());
        ((FormPhotoItem) other).fieldNode.setValue(tempValue);
        fieldNode.setDirty(true);
        ((FormPhotoItem) other).fieldNode.setDirty(true);

        XMLNode ourFileNameNode = photoNode.childNamed("FILENAME", true);
        XMLNode otherFileNameNode = ((FormPhotoItem) other).photoNode.childNamed("FILENAME", true);
        tempValue = ourFileNameNode.getValue();
        ourFileNameNode.setValue(otherFileNameNode.getValue());
        otherFileNameNode.setValue(tempValue);
        ourFileNameNode.setDirty(true);
        otherFileNameNode.setDirty(true);

        // Fields are paired by position, so the other slot needs at least as many definitions as
        // this one. Only our field's type chooses the branch, so the other side's node is looked
        // up the same way.
        for (int i = 0; i < photoSlot.getFields().size(); i++)
        {
            PhotoFormDefinitions.FormDef.FieldDef field = photoSlot.getFields().get(i);
            PhotoFormDefinitions.FormDef.FieldDef otherField = ((FormPhotoItem) other).photoSlot.getFields().get(i);
            if (field.getType() != PhotoFormDefinitions.FormDef.FieldDef.FieldType.QuickNote)
            {
                XMLNode ourNode = fieldsNode.childNamed(field.getFieldName(), true);
                XMLNode otherNode = ((FormPhotoItem) other).fieldsNode.childNamed(otherField.getFieldName(), true);
                tempValue = ourNode.getValue();
                ourNode.setValue(otherNode.getValue());
                otherNode.setValue(tempValue);
                ourNode.setDirty(true);
                otherNode.setDirty(true);
            }
            else
            {
                Map<String, String> findAttrs = new HashMap<String, String>();
                findAttrs.put("FIELDNAME", field.getFieldName());
                XMLNode ourNode = quickNotesNode.findMatchingChild("QUICKNOTE", findAttrs, true);
                // Reusing the map replaces the FIELDNAME entry, so this second lookup matches the
                // other item's field name rather than ours.
                findAttrs.put("FIELDNAME", otherField.getFieldName());
                XMLNode otherNode = ((FormPhotoItem) other).quickNotesNode.findMatchingChild("QUICKNOTE", findAttrs, true);
                tempValue = ourNode.getValue();
                ourNode.setValue(otherNode.getValue());
                otherNode.setValue(tempValue);
                ourNode.setDirty(true);
                otherNode.setDirty(true);
            }

        }
        return this;
    }

    @Override
    public File getFile()
    {
        return xml.getAttachmentFile(this);
    }

    /**
     * Needs the weakly held section to still exist, because a null from getSection makes this call
     * throw.
     */
    @Override
    public boolean clearInSection()
    {
        return getSection().clearItem(this);
    }

    @Override
    public void clear()
    {
        clearFields(true);
    }

    /**
     * Resets the slot like clear does but keeps the stored photo file, and copyFrom uses it when
     * the source is null.
     */
    public void clearQuietly()
    {
        clearFields(false);
    }

    /**
     * Ordinary fields go back to their definition's default and quick notes are emptied to null.
     * Each node, FILETYPE included through setRawValue, is marked dirty only when its content
     * changes.
     */
    protected void clearFields(boolean includePhoto)
    {
        if (includePhoto)
            xml.removePhoto(this);
        setRawValue(null);

        if (!LangUtils.isEmpty(fieldNode.getValue()))
        {
            fieldNode.setValue(null);
            fieldNode.setDirty(true);
        }

        XMLNode fileNameNode = photoNode.childNamed("FILENAME", true);
        if (!LangUtils.isEmpty(fileNameNode.getValue()))
        {
            fileNameNode.setValue(null);
            fileNameNode.setDirty(true);
        }

        for (int i = 0; i < photoSlot.getFields().size(); i++)
        {
            PhotoFormDefinitions.FormDef.FieldDef field = photoSlot.getFields().get(i);
            if (field.getType() != PhotoFormDefinitions.FormDef.FieldDef.FieldType.QuickNote)
            {
                XMLNode fieldNode = fieldsNode.childNamed(field.getFieldName(), true);
                if (!LangUtils.stringsEqual(fieldNode.getValue(), field.getDefaultValue()))
                {
                    fieldNode.setValue(field.getDefaultValue());
                    fieldNode.setDirty(true);
                }
            }
            else
            {
                Map<String, String> findAttrs = new HashMap<String, String>();
                findAttrs.put("FIELDNAME", field.getFieldName());
                XMLNode predec = quickNotesNode.findMatchingChild("QUICKNOTE", findAttrs, true);
                if (!LangUtils.isEmpty(predec.getValue()))
                {
                    predec.setValue(null);
                    predec.setDirty(true);
                }
            }
        }
    }

    private FormPhotoItem()
    {

    }

    /**
     * Picks the PHOTO child of FORMPHOTOS whose NUM equals the slot number, so slot 3 matches the
     * PHOTO with NUM "3". The slot's own field name selects the FIELDS child that stores the photo
     * name, which getName, setName and isLocked all read.
     */
    protected FormPhotoItem(TotalXML xml, FormModel section, PhotoFormDefinitions.FormDef.PhotoSlot photoSlot, String displayName)
    {
        Map<String, String> findAttrs = new HashMap<String, String>();
        findAttrs.put("NUM", Integer.toString(photoSlot.getNum()));
        photoNode = section.getNode().childNamed("FORMPHOTOS", true).findMatchingChild("PHOTO", findAttrs, true);
        fieldsNode = section.getNode().childNamed("FIELDS", true);
        fieldNode = fieldsNode.childNamed(photoSlot.getFieldName(), true);
        quickNotesNode = section.getNode().childNamed("QUICKNOTES", true);
        this.photoSlot = photoSlot;
        this.displayName = displayName;
        this.xml = xml;
        this.documentRef = new WeakReference<FormModel>(section);
    }
}
