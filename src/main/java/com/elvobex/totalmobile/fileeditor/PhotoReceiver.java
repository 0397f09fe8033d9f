package com.elvobex.totalmobile.fileeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.FormManager;
import com.elvobex.model.FormModel;
import com.elvobex.model.PhotoFormDefinitions;
import com.elvobex.model.TotalXML;

import java.io.File;

/**
 * Fills a photo slot in the open report when the camera broadcasts TAKE_FORM_PHOTO.
 */
public class PhotoReceiver extends BroadcastReceiver {

    private void updatePhotoItem(Context context, TotalXML xml, int formNum, int photoNum, int itemNum, String itemName, Uri targetPhoto) {

        FormManager formManager = xml.getForms();
        // A missing formnum extra defaults to -1 and is ignored here, as is any out-of-range
        // index.
        if (formNum < 0 || formNum >= formManager.getForms().size()) {
            return;
        }
        if (!(formManager.getForms().get(formNum) instanceof FormModel)) {
            // Don't run the rest if the entry in this position of the array is not a FormModel
            return;
        }

        FormModel form = (FormModel)formManager.getForms().get(formNum);

        if (form != null) {
            // A missing photonum (-1), an out-of-range photonum, or a photo URI with no path ends
            // handling without changes.
            if (targetPhoto == null || targetPhoto.getPath() == null || photoNum < 0 || photoNum >= form.getItems().size()) {
                return;
            }
            BasePhotoItem photoItem = form.getItems().get(photoNum);
            if (photoItem == null) {
                return;
            }
            File image = new File(targetPhoto.getPath());
            photoItem.setName(image.getName());
            // value stores itemNum as text and displayValue stores the item name.
            photoItem.setValue(Integer.toString(itemNum));
            photoItem.setDisplayValue(itemName);

            // Only interior forms add another interior photo
            if (form.getFormDef().getFormType() == PhotoFormDefinitions.FormDef.FormType.SubjectInterior) {
                // True only for the last slot. With 4 items, photoNum 3 triggers a new interior
                // form.
                if (photoNum >= form.getItems().size() - 1) {
                    // The last photo was just used. Let's add another one.
                    sendAddPhotoFormBroadcast(context, xml, form, itemNum);
                }
            }
        }
    }

    private void sendAddPhotoFormBroadcast(Context context, TotalXML xml, FormModel form, int formOrder) {

        // A missing itemnum extra arrives as -1, so no form is added.
        if (formOrder < 0) {
            return;
        }

        FormModel newForm = xml.getForms().addInteriorForm(form.getFormDef(), formOrder);
        // This is kind of a hack. We're getting the index of this form so we can tell the modified form collection where to put it.
        int formNum = xml.getForms().getForms().indexOf(newForm);

        // The new form is filled starting from its first photo slot.
        int firstPhoto = 0;

        // Tell the receiver which form and photo to add
        Intent addFormIntent = new Intent("com.elvobex.camera.BROADCAST_ADD_PHOTO_FORM");
        addFormIntent.putExtra("com.elvobex.intent.extra.formnum", formNum);
        addFormIntent.putExtra("com.elvobex.intent.extra.photonum", firstPhoto);
        context.sendBroadcast(addFormIntent);
    }

    /**
     * Handles photo broadcasts from the camera.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an open report the broadcast is dropped.
        TotalXML xml =  TotalXML.getActiveInstance();

        if (xml == null || !xml.isOpen()) {
            return;
        }

        // Initialize our variables
        int formNum = intent.getIntExtra("com.elvobex.intent.extra.formnum", -1);
        int photoNum = intent.getIntExtra("com.elvobex.intent.extra.photonum", -1);
        int itemNum = intent.getIntExtra("com.elvobex.intent.extra.itemnum", -1);
        String itemName = intent.getStringExtra("com.elvobex.intent.extra.itemname");

        Parcelable tempParcel = intent.getParcelableExtra("com.elvobex.intent.extra.targetphoto");
        // instanceof is false for null, so a missing target photo also ends handling.
        if (!(tempParcel instanceof Uri)) {
            return;
        }
        Uri targetPhoto = (Uri)tempParcel;


        // Only this action updates the form, even though extras are read for any action.
        if ("com.elvobex.camera.TAKE_FORM_PHOTO".equals(intent.getAction())) {
            updatePhotoItem(context, xml, formNum, photoNum, itemNum, itemName, targetPhoto);
        }
    }
}
