/*
 * Keeps paging state for rental comparables on the form node. FIRSTRENTAL holds the first rental
 * shown, RENTALSLOTS holds the number of slots, and each setter marks the node dirty.
 */
package com.elvobex.model;

import com.elvobex.xml.XMLNode;
import com.elvobex.xml.XmlUtil;

public class RentalPager extends CompSlots {

    public RentalPager(TotalXML totalXml, PhotoFormDefinitions.FormDef formDef, XMLNode node) {
        super(totalXml, formDef, node);
    }

    public RentalPager(TotalXML totalXml, PhotoFormDefinitions.FormDef formDef, XMLNode node, int index) {
        super(totalXml, formDef, node, index);
    }

    @Override
    protected void setSlotCount(int nSlots) {
        node.setAttribute("RENTALSLOTS", Integer.toString(nSlots));
        node.setDirty(true);
    }

    @Override
    public int getFirstComp() {
        // Defaults to 0 when FIRSTRENTAL is absent.
        return XmlUtil.parseInt(node.getAttribute("FIRSTRENTAL"), 0);
    }

    @Override
    public int getSlotCount() {
        // Without a RENTALSLOTS value the count falls back to the definition's photo count, e.g. 6
        // photos give 6 slots.
        return XmlUtil.parseInt(node.getAttribute("RENTALSLOTS"), formDef.getPhotoCount());
    }

    @Override
    protected void setFirstComp(int n) {
        node.setAttribute("FIRSTRENTAL", Integer.toString(n));
        node.setDirty(true);
    }
}
