/*
 * Keeps paging state for listing comparables on the form node. FIRSTLISTING holds the first
 * listing shown, LISTINGSLOTS holds the number of slots, and each setter marks the node dirty.
 */
package com.elvobex.model;

import com.elvobex.xml.XMLNode;
import com.elvobex.xml.XmlUtil;

public class ListingPager extends CompSlots {

    public ListingPager(TotalXML totalXml, PhotoFormDefinitions.FormDef formDef, XMLNode node) {
        super(totalXml, formDef, node);
    }

    public ListingPager(TotalXML totalXml, PhotoFormDefinitions.FormDef formDef, XMLNode node, int index) {
        super(totalXml, formDef, node, index);
    }

    @Override
    protected void setSlotCount(int nSlots) {
        node.setAttribute("LISTINGSLOTS", Integer.toString(nSlots));
        node.setDirty(true);
    }

    @Override
    public int getFirstComp() {
        // Defaults to 0 when FIRSTLISTING is absent.
        return XmlUtil.parseInt(node.getAttribute("FIRSTLISTING"), 0);
    }

    @Override
    public int getSlotCount() {
        // Without a LISTINGSLOTS value the count falls back to the definition's photo count, e.g.
        // 6 photos give 6 slots.
        return XmlUtil.parseInt(node.getAttribute("LISTINGSLOTS"), formDef.getPhotoCount());
    }

    @Override
    protected void setFirstComp(int n) {
        node.setAttribute("FIRSTLISTING", Integer.toString(n));
        node.setDirty(true);
    }
}
