/*
 * Binds the shared Comps logic to rental comparables: XML paths under /REPORT/RENTALS, the R and
 * RC prefixes and the Rentals photo form type. Deleting or moving a rental is passed on to the
 * report's photo forms so their photos follow the rentals.
 */
package com.elvobex.model;

import com.elvobex.xml.XMLNode;

import java.lang.ref.WeakReference;

public class RentalComps extends Comps {

    public RentalComps(TotalXML totalXml, WeakReference<TotalXML.TotalXMLListener> listener, XMLNode node) {
        super(totalXml, listener, node);
    }

    @Override
    protected String getCompPath() {
        return "/REPORT/RENTALS/RENTAL";
    }

    @Override
    protected String getCompNodeName() {
        return "RENTAL";
    }

    @Override
    protected String getParentPath() {
        return "/REPORT/RENTALS";
    }

    @Override
    public String getFormPrefix() {
        return "R";
    }

    @Override
    public PhotoFormDefinitions.FormDef.FormType getPhotoFormType() {
        return PhotoFormDefinitions.FormDef.FormType.Rentals;
    }

    @Override
    public CompFormType getCompFormType() {
        return CompFormType.Rentals;
    }

    @Override
    public String getFieldPrefix() {
        return "RC";
    }

    @Override
    public boolean isPhotoSyncEnabled() {
        // Photo sync is on only when the report has rental slots.
        return totalXml.hasRentalSlots();
    }

    @Override
    public int deleteComp(int compNum) {
        int index = super.deleteComp(compNum);
        // An index of -1 means the base deletion failed, and the photo forms are then left
        // untouched.
        if (index != -1)
            totalXml.getForms().removeAndTrim(compNum, index, getPhotoFormType());
        return index;
    }

    @Override
    public final boolean moveComp(int i, int j) {
        boolean ret = super.moveComp(i, j);
        // Photos are moved only after the base move succeeded.
        if (ret)
            totalXml.getForms().movePhotos(getPhotoFormType(), i, j);
        return ret;
    }
}
