/*
 * Replaces the item factory so each slot becomes a PhotoNode seeded from the report's groups;
 * updatePhotos later reloads every item from them.
 */
package com.elvobex.model;

import com.elvobex.xml.XMLNode;

/**
 * A FormModel whose items are PhotoNodes filled from the groups
 */
public class PhotoFormModel extends FormModel {

    protected PhotoFormModel(TotalXML totalXml, PhotoFormDefinitions.FormDef formDef, XMLNode node) {
        super(totalXml, formDef, node);
    }

    protected PhotoFormModel(TotalXML totalXml, PhotoFormDefinitions.FormDef formDef, XMLNode parent, int index) {
        super(totalXml, formDef, parent, index);
    }

    @Override
    protected BasePhotoItem createItem(int i) {
        BasePhotoItem item = new PhotoNode(xml, this, formDef.getPhotos().get(i));
        // The value starts as the room number the groups assign to a photo with this item's name.
        item.setValue(xml.getGroups().findRoomNumByPhoto(item.getName()));
        return item;
    }

    protected void updatePhotos() {
        // The cast holds because createItem here only makes PhotoNodes; getItems may rebuild the
        // list first.
        for (BasePhotoItem item : getItems())
            ((PhotoNode) item).loadFromGroups();
    }
}
