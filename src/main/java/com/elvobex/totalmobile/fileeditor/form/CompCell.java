/*
 * Binds a text cell to one comparable's photo item, chosen by the cell's form type (sales, rental
 * or listing) and its index. loadFrom looks the item up in the report's forms using the photo form
 * type of the matching comps collection, keeps it, and shows its formatted field value. saveTo
 * writes the edited summary back into that item and into the comps collection's field under the
 * cell's key. getHint, equality and saving all depend on the item that loadFrom or setComp stored.
 */
package com.elvobex.totalmobile.fileeditor.form;

import com.elvobex.model.Comps;
import com.elvobex.model.ElementDefinition;
import com.elvobex.model.FormElementType;
import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.TotalXML;

/**
 * Inherits text handling from TextCell, so saved and loaded values pass through its newline
 * filtering.
 */
public class CompCell extends TextCell {
    /**
     * Null until loadFrom finds an item or setComp is called; getHint dereferences it directly, so
     * it must be set before a hint is asked for.
     */
    private BasePhotoItem comp;

    public CompCell(ElementDefinition element, FormElementType.FormType formType) {
        super(element, formType);
    }

    @Override
    public boolean isSameAs(FormCellData cellData) {
        // Any non-CompCell, including null, is never considered the same.
        if(!(cellData instanceof CompCell)) {
            return false;
        }

        return hasSameComp((CompCell)cellData);
    }

    public BasePhotoItem getComp() {
        return comp;
    }

    public void setComp(BasePhotoItem comp) {
        this.comp = comp;
    }

    public boolean hasSameComp(CompCell cellData) {
        // Compares references, not contents, so two cells match only when they hold the very same
        // item object; two cells whose items are both still null also match.
        return cellData != null && this.comp == cellData.getComp();
    }

    @Override
    public String getHint() {
        return comp.getFieldDef().getFieldName();
    }

    @Override
    public void loadFrom(TotalXML xml) {
        // An index of -1 means the cell is not bound to a comparable row, so nothing is loaded and
        // any previous item stays in place.
        if(getIndex() != -1) {
            BasePhotoItem compItem = null;
            switch(getFormType()) {
                case FORMTYPE_SALESCOMP:
                    compItem = xml.getForms().getPhoto(getIndex(),
                                                       xml.getComps(Comps.CompFormType.Sales).getPhotoFormType());
                    break;
                case FORMTYPE_RENTALCOMP:
                    compItem = xml.getForms().getPhoto(getIndex(),
                                                       xml.getComps(Comps.CompFormType.Rentals).getPhotoFormType());
                    break;
                case FORMTYPE_LISTINGCOMP:
                    compItem = xml.getForms().getPhoto(getIndex(),
                                                       xml.getComps(Comps.CompFormType.Listings).getPhotoFormType());
                    break;
            }

            // When the form type is none of the three comp types, or no photo exists at that
            // index, the cell keeps its current item and value.
            if(compItem != null) {
                setComp(compItem);
                applyValue(compItem.formatValue(compItem.getFieldDef()));
            }
        }
    }

    @Override
    public boolean saveTo(TotalXML xml) {
        if(getComp() == null) {
            return false;
        }

        // Results are OR-ed, so the method reports true when either the item or the comps
        // collection accepted the summary.
        boolean status = getComp().assign(getComp().getFieldDef(), getSummary());

        if(getFormType() == FormElementType.FormType.FORMTYPE_SALESCOMP) {
            status |= xml.getComps(Comps.CompFormType.Sales).setCompField(getIndex(), getKey(), getSummary());
        }
        else if(getFormType() == FormElementType.FormType.FORMTYPE_RENTALCOMP) {
            status |= xml.getComps(Comps.CompFormType.Rentals).setCompField(getIndex(), getKey(), getSummary());
        }
        else if(getFormType() == FormElementType.FormType.FORMTYPE_LISTINGCOMP) {
            status |= xml.getComps(Comps.CompFormType.Listings).setCompField(getIndex(), getKey(), getSummary());
        }
        else {
            // For non-comp form types only the item's own assignment result is returned.
            return status;
        }

        return status;
    }
}
