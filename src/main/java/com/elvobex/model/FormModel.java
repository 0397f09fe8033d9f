/*
 * Wraps one FORM element of the report XML as a photo form. The element comes from one of two
 * places. It can come from an existing report, where FIELDS children that the form definition does
 * not name are removed. Or it is built fresh from the definition and appended to a parent. In both
 * cases the item list is created last, one item per photo the definition counts, through
 * createItem, which subclasses replace. getItems rebuilds that list whenever its size no longer
 * matches the definition, while findItem and findItems read the cached list as it stands.
 */
package com.elvobex.model;

import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.preferences.RegionPref;
import com.elvobex.util.LangUtils;
import com.elvobex.xml.XMLNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FormModel extends FormItem {
    /**
     * Supplies photo slots, field names and codes; the items, the FIELDS filter and the attributes
     * of new forms all derive from it.
     */
    protected PhotoFormDefinitions.FormDef formDef;
    protected List<BasePhotoItem> items = null;

    protected FormModel(TotalXML totalXml, PhotoFormDefinitions.FormDef formDef, XMLNode node) {
        super(totalXml, node);
        this.formDef = formDef;
        // With a null node no filtering happens, but the item list is still built from the
        // definition alone.
        if (node != null)
            filterFields(node);
        items = createItems();
    }

    protected FormModel(TotalXML totalXml, PhotoFormDefinitions.FormDef formDef, XMLNode parent, int index) {
        super(totalXml, new XMLNode("FORM"));

        this.formDef = formDef;

        // NUM records the position the caller passes, and MAJOR starts as False for every newly
        // built form.
        node.setAttribute("NUM", Integer.toString(index));
        node.setAttribute("DESC", formDef.getFormName());
        node.setAttribute("MAJOR", "False");

        if (TOTALMobilePreferences.getPreferences().getRegion() == RegionPref.Canada) {
            node.setAttribute("FORMCODE", formDef.getFormCode());
            String seccode = formDef.getSectionCode();
            // In the Canada region a section code containing '%' is stored doubled around '?',
            // e.g. A% becomes A%?A%; filterFields applies the same rewrite to loaded forms.
            if (seccode.indexOf('%') != -1)
                node.setAttribute("SECCODE", seccode + "?" + seccode);
            else
                node.setAttribute("SECCODE", seccode);
        }
        else {
            // Other regions pick the code variants by whether the report is a special form.
            node.setAttribute("FORMCODE", formDef.getFormCodeVariant(totalXml.isSpecialForm()));
            node.setAttribute("SECCODE", formDef.getSectionCodeVariant(totalXml.isSpecialForm()));
        }

        XMLNode fieldsNode = new XMLNode("FIELDS");
        XMLNode photosNode = new XMLNode("FORMPHOTOS");

        for (PhotoFormDefinitions.FormDef.PhotoSlot photo : formDef.getPhotos()) {
            // Each photo slot gets an empty element named after it; only SingleLine and MultiLine
            // fields get elements, filled with their defaults, so fields of other types are absent
            // from a new form.
            fieldsNode.addChild(new XMLNode(photo.getFieldName()));
            for (PhotoFormDefinitions.FormDef.FieldDef field : photo.getFields()) {
                if (field.getType() == PhotoFormDefinitions.FormDef.FieldDef.FieldType.MultiLine ||
                    field.getType() == PhotoFormDefinitions.FormDef.FieldDef.FieldType.SingleLine)
                {
                    XMLNode e = new XMLNode(field.getFieldName()) ;
                    e.setValue(field.getDefaultValue());
                    fieldsNode.addChild(e);
                }
            }
            // Every slot gets a PHOTO with its number and empty FILENAME and FILETYPE children.
            XMLNode photoNode = new XMLNode("PHOTO");
            photoNode.setAttribute("NUM", Integer.toString(photo.getNum()));
            photoNode.addChild(new XMLNode("FILENAME"));
            photoNode.addChild(new XMLNode("FILETYPE"));
            photosNode.addChild(photoNode);
        }

        node.addChild(fieldsNode);
        node.addChild(photosNode);
        parent.addChild(node);
        // Items are created only after the finished node has joined the parent.
        items = createItems();
    }

    @Override
    protected void delete() {
        // Items are cleared first, while the form still exists, and only then does the base delete
        // run.
        for (BasePhotoItem item : getItems())
            item.clear();
        super.delete();
    }

    protected BasePhotoItem createItem(int i) {
        // Index i selects the slot from the definition's photo list, so that list must hold at
        // least getItemCount() slots.
        return new FormPhotoItem(xml, this, formDef.getPhotos().get(i), null);
    }

    protected List<BasePhotoItem> createItems() {
        List<BasePhotoItem> ret = new ArrayList<>();
        // Called from both constructors, so an override runs before any subclass constructor body
        // and must not rely on subclass fields.
        for (int i = 0; i < getItemCount(); i++)
            ret.add(createItem(i));
        return ret;
    }

    public PhotoFormDefinitions.FormDef getFormDef() {
        return formDef;
    }

    public int getItemCount() {
        return formDef.getPhotoCount();
    }

    public BasePhotoItem findItem(String photoId) {
        // Returns the first item whose label equals photoId, or null; it uses the cached list
        // without the size check getItems does.
        for (BasePhotoItem item : items)
            if (LangUtils.stringsEqual(item.getLabel(), photoId))
                return item;
        return null;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    public List<BasePhotoItem> getItems() {
        // Rebuilt when the definition's count differs, e.g. 4 cached items against 5 photos yields
        // 5 new items; the old item objects are dropped, not reused.
        if (items == null || items.size() != getItemCount())
            items = createItems();
        return items;
    }

    public List<BasePhotoItem> findItems(String photoId) {
        // Same match as findItem, but collects every item with that label, giving an empty list
        // when none match.
        List<BasePhotoItem> ret = new ArrayList<>();
        for (BasePhotoItem item : items)
            if (LangUtils.stringsEqual(item.getLabel(), photoId))
                ret.add(item);
        return ret;
    }

    protected void filterFields(XMLNode node) {
        // Nonmatching nodes are gathered first and removed after the loop, so the child list is
        // not changed while it is being iterated.
        List<XMLNode> deleteList = new ArrayList<>();
        Set<String> fieldNames = formDef.getFieldNames();
        XMLNode fields = node.childNamed("FIELDS", true);
        for (XMLNode fieldNode : fields.getChildren()) {
            // XML names are upper-cased before the lookup, so the case used in the report does not
            // matter.
            if (!fieldNames.contains(fieldNode.getName().toUpperCase()))
                deleteList.add(fieldNode);
        }
        for (XMLNode fieldNode : deleteList)
            fields.removeChild(fieldNode);

        if (TOTALMobilePreferences.getPreferences().getRegion() == RegionPref.Canada) {
            String seccode = formDef.getSectionCode();
            if (seccode.indexOf('%') != -1)
                node.setAttribute("SECCODE", seccode + "?" + seccode);
        }
    }

    public boolean isMajorForm() {
        return PhotoFormDefinitions.FormDef.FormType.isMajor(formDef.getFormType());
    }

    /**
     * The adhoc (unassigned) photos always show one empty slot after the last photo, so the
     * section grows and shrinks with its photos.
     */
    public boolean isDynamic() {
        return PhotoFormDefinitions.FormDef.FormType.isAdhoc(formDef.getFormType());
    }

    @Override
    public String toString() {
        return this.getDescription();
    }

    public BasePhotoItem fillFirstEmpty(String invalidPhototext) {
        // Takes the first item that is unlocked and has an empty label, stores invalidPhototext as
        // its value and returns it; null when every item is locked or labelled.
        for (BasePhotoItem item : getItems()) {
            if (!item.isLocked() && LangUtils.isEmpty(item.getLabel())) {
                item.setValue(invalidPhototext);
                return item;
            }
        }
        return null;
    }

    public boolean clearItem(BasePhotoItem item) {
        // Clears by setting a null value and always reports success.
        item.setValue(null);
        return true;
    }
}
