package com.elvobex.model;

import com.elvobex.util.LangUtils;

import java.util.Arrays;

/**
 * A photo item whose label is a group number. It keeps that group's PHOTO field, a ';'-separated
 * list of photo names, in step with its own name.
 */
public class PhotoNode extends FormPhotoItem {
    protected PhotoNode(TotalXML context, FormModel model, PhotoFormDefinitions.FormDef.PhotoSlot slot) {
        super(context, model, slot, null);
    }

    /**
     * Only an exact entry is removed, so removing "b" from "a;b;c" leaves "a;c".
     */
    private String removePhotoName(String photoNames, String photoName) {
        if (LangUtils.isEmpty(photoNames)) {
            return photoNames;
        }
        // Without a match, photoNames comes back unchanged.
        boolean removed = false;
        StringBuilder kept = new StringBuilder();
        for (String entry : photoNames.split(";")) {
            if (entry.equals(photoName)) {
                removed = true;
            } else {
                if (kept.length() > 0) {
                    kept.append(';');
                }
                kept.append(entry);
            }
        }
        return removed ? kept.toString() : photoNames;
    }

    protected void loadFromGroups() {
        // look for photo name on room number group fields
        setValue(xml.getGroups().findRoomNumByPhoto(getName()));
    }

    @Override
    public void setName(String name) {
        Groups groupsData = xml.getGroups();
        int groupNum = LangUtils.parseIntOrDefault(getLabel(), 0);
        if (LangUtils.isEmpty(name)) {
            String oldPhotoNames = groupsData.getRoomField(groupNum, "PHOTO");
            oldPhotoNames = removePhotoName(oldPhotoNames, getName());
            groupsData.setValueByNum(groupNum, "PHOTO", oldPhotoNames);
        } else {
            String photoNames = groupsData.getRoomField(groupNum, "PHOTO");
            if (!LangUtils.isEmpty(getName()) && !getName().equals(name)) {
                // drop the previous photo name from groups photo field
                photoNames = removePhotoName(photoNames, getName());
                groupsData.setValueByNum(groupNum, "PHOTO", photoNames);
            }
            if (LangUtils.isEmpty(photoNames)) {
                //add photo name to groups photo field
                groupsData.setValueByNum(groupNum, "PHOTO", name);
            } else if (!Arrays.asList(photoNames.split(";")).contains(name)) {
                photoNames += ";" + name;
                //add photo name to groups photo field
                groupsData.setValueByNum(groupNum, "PHOTO", photoNames);
            }
        }

        super.setName(name);
    }

    @Override
    public BasePhotoItem copyFrom(BasePhotoItem arg) {
        super.copyFrom(arg);
        // exchange values with the source item
        String oldValue = getLabel();
        setValue(arg.getLabel());
        arg.setValue(oldValue);
        return this;
    }

    @Override
    protected void clearFields(boolean isSaveAs) {
        // remove this photo from the group's PHOTO field
        if (!LangUtils.isEmpty(getLabel())) {
            Groups groupsData = xml.getGroups();
            int groupNum = Integer.parseInt(getLabel());
            String oldPhotoNames = xml.getGroups().getRoomField(Integer.parseInt(getLabel()), "PHOTO");
            oldPhotoNames = removePhotoName(oldPhotoNames, getName());
            groupsData.setValueByNum(groupNum, "PHOTO", oldPhotoNames);
        }
        super.clearFields(isSaveAs);
    }

}
