/*
 * Declares what each photo entry of a form section provides: its name, its raw, formatted and
 * display values, its file, its field definitions, its section and its lock state. The only
 * concrete code is the static getFileExtension, which turns a photo file name into an uppercase
 * type name; all other behaviour belongs to subclasses.
 */
package com.elvobex.model;

import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;

import java.io.File;

/**
 * The base of a form section's photo items
 */
public abstract class BasePhotoItem {

    /**
     * Maps a photo file name to an uppercase type name, with JPG turned into JPEG. For example,
     * "a.jpg" gives "JPEG" and "b.png" gives "PNG". An empty name gives null, and a null extension
     * from FileUtil is passed through.
     */
    public static String getFileExtension(String photoFile) {
        if (LangUtils.isEmpty(photoFile))
            return null;
        String extension = FileUtil.getExtension(photoFile);
        // The compare ignores case, so "jpg" and "Jpg" also become "JPEG".
        if ("JPG".equalsIgnoreCase(extension))
            extension = "JPEG";
        else if (extension != null)
            extension = extension.toUpperCase();
        return extension;
    }

    public abstract void clear();

    public abstract String getName();

    public abstract String getLabel();

    public abstract PhotoFormDefinitions.FormDef.PhotoSlot getType();

    public abstract int getIndex();
    public abstract FormModel getSection();
    public abstract PhotoFormDefinitions.FormDef.FieldDef getFieldDef();
    public abstract String getText(String tag);
    /**
     * Protected, so only subclasses and this package can copy one item's state into another; what
     * gets copied is decided by each subclass.
     */
    protected abstract BasePhotoItem copyFrom(BasePhotoItem from);
    public abstract String getValue();
    public abstract void setValue(String text);
    /**
     * Protected counterpart of the public setValue, kept out of reach of other packages.
     */
    protected abstract void setRawValue(String value);

    /**
     * Get the string that should be displayed for this field
     */
    public abstract String getDisplayValue();

    public abstract void setName(String newText);

    public abstract void setValues(String name, String value);

    public abstract PhotoFormDefinitions.FormDef.FieldDef getSourceFieldDef();
    public abstract File getFile();

    /**
     * Takes a field definition and a value and reports success as a boolean; the meaning of
     * success is set by each subclass.
     */
    public abstract boolean assign(PhotoFormDefinitions.FormDef.FieldDef fieldDef, String value);

    public abstract boolean isLocked();
    public abstract boolean clearInSection();
    public abstract void setDisplayValue(String newText);
    public abstract String formatValue(PhotoFormDefinitions.FormDef.FieldDef fieldDef);

}
