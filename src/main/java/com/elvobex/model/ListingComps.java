/*
 * Binds the shared Comps logic to listing comparables: XML paths under /REPORT/LISTINGS, the C and
 * CC prefixes and the Listings photo form type. Deleting or moving a listing is passed on to the
 * report's photo forms so their photos follow the listings.
 */
package com.elvobex.model;

import com.elvobex.xml.XMLNode;

import java.lang.ref.WeakReference;

public class ListingComps extends Comps {

    public ListingComps(TotalXML totalXml, WeakReference<TotalXML.TotalXMLListener> listener, XMLNode node) {
        super(totalXml, listener, node);
    }

    @Override
    protected String getCompPath() {
        return "/REPORT/LISTINGS/LISTING";
    }

    @Override
    protected String getCompNodeName() {
        return "LISTING";
    }

    @Override
    protected String getParentPath() {
        return "/REPORT/LISTINGS";
    }

    @Override
    public String getFormPrefix() {
        return "C";
    }

    @Override
    public PhotoFormDefinitions.FormDef.FormType getPhotoFormType() {
        return PhotoFormDefinitions.FormDef.FormType.Listings;
    }

    @Override
    public CompFormType getCompFormType() {
        return CompFormType.Listings;
    }

    @Override
    public String getFieldPrefix() {
        return "CC";
    }

    @Override
    public boolean isPhotoSyncEnabled() {
        // Photo sync is on only when the report has listing slots.
        return totalXml.hasListingSlots();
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
