/*
 * Binds the shared Comps logic to sales comparables: XML paths under /REPORT/SALESCOMP, the G and
 * GC prefixes and the Comparables photo form type. Deleting or moving a comparable is passed on to
 * the report's photo forms so their photos follow the comparables.
 */
package com.elvobex.model;

import com.elvobex.xml.XMLNode;

import java.lang.ref.WeakReference;

public class SalesComps extends Comps {

    public SalesComps(TotalXML totalXml, WeakReference<TotalXML.TotalXMLListener> listener, XMLNode node) {
        super(totalXml, listener, node);
    }

    @Override
    protected String getCompPath() {
        return "/REPORT/SALESCOMP/COMPS";
    }

    @Override
    protected String getCompNodeName() {
        return "COMPS";
    }

    @Override
    protected String getParentPath() {
        return "/REPORT/SALESCOMP";
    }

    @Override
    public String getFormPrefix() {
        return "G";
    }

    @Override
    public PhotoFormDefinitions.FormDef.FormType getPhotoFormType() {
        return PhotoFormDefinitions.FormDef.FormType.Comparables;
    }

    @Override
    public CompFormType getCompFormType() {
        return CompFormType.Sales;
    }

    @Override
    public String getFieldPrefix() {
        return "GC";
    }

    @Override
    public boolean isPhotoSyncEnabled() {
        // Photo sync is always enabled for sales comparables, whatever slots the report has.
        return true;
    }

    @Override
    public int deleteComp(int compNum) {
        // An index of -1 means the base deletion failed; the Comparables type named here is the
        // same value getPhotoFormType returns.
        int index = super.deleteComp(compNum);
        if (index != -1)
            totalXml.getForms().removeAndTrim(compNum, index, PhotoFormDefinitions.FormDef.FormType.Comparables);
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
