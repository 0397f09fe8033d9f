/*
 * Wraps one form entry of the report XML, reading its code, section, description and number from
 * node attributes; subclasses hand in the TotalXML and node through the protected constructor.
 * Form and section codes may carry a '?' suffix that the getters strip.
 */
package com.elvobex.model;

import com.elvobex.xml.XMLNode;
import com.elvobex.xml.XmlUtil;

public class FormItem {
    protected XMLNode node;
    protected TotalXML xml;

    /**
     * Private, so subclasses must use the protected constructor that sets xml and node.
     */
    private FormItem() {
    }

    /**
     * Everything from the first '?' on is dropped, so "ABC?x=1" gives "ABC"; a code without '?'
     * comes back unchanged.
     */
    public static String readFormCode(XMLNode node) {
        String result = node.getAttribute("FORMCODE");
        int index = result.indexOf('?');
        if (index != -1) {
            result = result.substring(0, index);
        }
        return result;
    }

    /**
     * Returns the raw SECCODE with any '?' suffix kept; getSectionCode strips it.
     */
    public static String readSectionCode(XMLNode node) {
        if (node == null) {
            return null;
        }
        return node.getAttribute("SECCODE");
    }

    public String getDescription() {
        return node.getAttribute("DESC");
    }

    public String getFormCode() {
        return readFormCode(this.node);
    }

    protected XMLNode getNode() {
        return this.node;
    }

    public int getNumber() {
        return XmlUtil.parseInt(this.node.getAttribute("NUM"), 0);
    }

    public String getSectionCode() {
        if (this.node == null) {
            return null;
        }
        String result = readSectionCode(this.node);
        int index = result.indexOf('?');
        if (index != -1) {
            result = result.substring(0, index);
        }
        return result;
    }

    /**
     * Detaches the node from its parent; with no node nothing happens.
     */
    protected void delete() {
        if (this.node == null) {
            return;
        }
        this.node.getParent().removeChild(this.node);
    }

    protected void setDescription(String description) {
        this.node.setAttribute("DESC", description);
        this.node.setDirty(true);
    }

    protected void setNumber(int number) {
        // Unlike setDescription, this leaves the node's dirty flag unchanged.
        if (this.node != null) {
            this.node.setAttribute("NUM", Integer.toString(number));
        }
    }

    @Override
    public String toString() {
        return getDescription();
    }

    protected FormItem(TotalXML xml, XMLNode node) {
        this.node = node;
        this.xml = xml;
    }

    public boolean isRepeatable() {
        return false;
    }
}
