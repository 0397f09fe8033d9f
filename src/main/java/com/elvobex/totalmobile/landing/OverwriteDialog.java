package com.elvobex.totalmobile.landing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.drive.DriveFileItem;
import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;

import java.lang.ref.WeakReference;

/**
 * Handles replacing and renaming an item. Allows these options:
 *
 * 1. Rename: Rename the item only
 * 2. Replace: Replace the existing file
 * 3. Stop: Do nothing
 *
 * An optional "apply to all" check box remembers the choice for all items.
 *
 */
public class OverwriteDialog extends AlertDialog {

    /**
     * Send events to this listener.
     */
    public static interface OverwriteListener {
        /**
         * @param remember - user wants to remember action for all items
         */
        void onRename(boolean remember);

        /**
         * @param remember - user wants to remember action for all items
         */
        void onReplace(boolean remember);

        /**
         * @param remember - user wants to remember action for all items
         */
        void onStop(boolean remember);
    }

    //  Click listener for the dialog
    private DialogInterface.OnClickListener clickListener;
    //  Callback

    private WeakReference<OverwriteListener> callbackRef;

    //  File information
    private FileItem item;

    //  Holds the apply to all view
    View applyAllView;

    //  Dynamic button id
    private int renameButtonId = -1;
    /**
     * The defaults are AlertDialog's slots: rename is BUTTON_POSITIVE (-1), replace
     * BUTTON_NEGATIVE (-2), stop BUTTON_NEUTRAL (-3). setupDriveButtons may remap them.
     */
    private int stopButtonId = -3;
    private int replaceButtonId = -2;

    /**
     * With no item, the message is used unformatted and the standard buttons apply.
     */
    public OverwriteDialog(Context context, OverwriteListener oc) {
        this(context, null, oc);
    }

    public OverwriteDialog(Context context, FileItem item, OverwriteListener oc) {
        super(context);

        //  Configure how the window behaves
        configureWindow();

        //  Initialize the dialog
        initDialog(item, oc);
    }

    /**
     * The item must be stored before the buttons, the title and any setMessage call, all of which
     * read it. The listener is held weakly, so if it is collected no callback fires.
     */
    private void initDialog(FileItem item, OverwriteListener oc) {
        this.item = item;

        //  Set the callback to a weak reference
        this.callbackRef = new WeakReference<OverwriteListener>(oc);

        //  Handle back/cancel press
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(LangUtils.isReferenceAlive(callbackRef)) {
                    callbackRef.get().onStop(isApplyToAllChecked());
                }
            }
        });

        //  Build the click listener
        createClickListener();

        //  Configure buttons
        if(TOTALMobileConstants.showElogs && this.item instanceof DriveFileItem) {
            setupDriveButtons();
        } else {
            setupStandardButtons();
        }

        //  Setup title
        setupTitle();
    }

    private void createClickListener() {
        // Dismisses first, then matches which against the current ids, so a remap done in
        // setupDriveButtons is honoured. If the listener is gone, the dialog just closes.
        clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();

                if(LangUtils.isReferenceAlive(callbackRef)) {
                    if(which == renameButtonId) callbackRef.get().onRename(isApplyToAllChecked());
                    else if(which == stopButtonId) callbackRef.get().onStop(isApplyToAllChecked());
                    else if(which == replaceButtonId) callbackRef.get().onReplace(isApplyToAllChecked());
                }
            }
        };
    }

    private void configureWindow() {
        //  Don't dim the main screen
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        //  Do not allow the user to cancel the dialog by touching outside of it
        setCanceledOnTouchOutside(false);
    }

    /**
     * Each label goes to the slot its id names.
     */
    private void setupStandardButtons() {
        setButton(stopButtonId, getContext().getString(R.string.overwrite_stop), this.clickListener);
        setButton(renameButtonId, getContext().getString(R.string.overwrite_rename), this.clickListener);
        setButton(replaceButtonId, getContext().getString(R.string.overwrite_replace), this.clickListener);
    }

    /**
     * With no item, no buttons are added. A locally modified item gets a single OK mapped to stop.
     * Otherwise replace moves to the positive slot (-1) and rename to 0, which is no button slot,
     * so only Stop and Replace appear.
     */
    private void setupDriveButtons() {
        if(this.item == null) {
            return;
        }

        if (this.item.getLocalState() == FileItem.LocalState.LocalModified) {
            setButton(stopButtonId, "OK", this.clickListener);
        } else {
            replaceButtonId = -1;
            renameButtonId = 0;
            setButton(stopButtonId, getContext().getString(R.string.overwrite_stop), this.clickListener);
            setButton(replaceButtonId, getContext().getString(R.string.overwrite_replace), this.clickListener);
        }
    }

    /**
     * Mirrors the button choice in initDialog, plus the local-modified check.
     */
    private void setupTitle() {
        //  Only update the title for drive items
        if(TOTALMobileConstants.showElogs &&
                this.item instanceof DriveFileItem &&
                this.item.getLocalState() == FileItem.LocalState.LocalModified) {
            setTitle("Local Changes");
        } else {
            setTitle(R.string.overwrite_title);
        }
    }

    /**
     * @return TRUE if the user has the check box for replace all selected
     */
    public boolean isApplyToAllChecked() {
        // False whenever the checkbox is hidden.
        if(this.applyAllView == null) return false;
        return ((CheckBox)this.applyAllView.findViewById(R.id.applytoall)).isChecked();
    }

    /**
     * Set the "apply to all" view visibility
     *
     * @param visible - TRUE to show the "apply to all" check box
     */
    public void setApplyToAllVisible(boolean visible) {
        // Showing inflates a fresh checkbox, so it starts unticked. Hiding drops the reference, so
        // isApplyToAllChecked returns false afterwards.
        if (visible) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.applyAllView = inflater.inflate(R.layout.applyall, null);
            setView(this.applyAllView);
        } else {
            this.applyAllView = null;
            setView(null);
        }
    }

    /**
     * The message is a format string that gets the item name after FileUtil.removeExtension.
     * Without a named item it is used as is, so any placeholder stays literal.
     */
    @Override
    public void setMessage(CharSequence message) {
        //  If the file information is empty, don't bother with a parameter
        if(this.item == null || LangUtils.isEmpty(this.item.getName())) {
            super.setMessage(message);
        } else {
            //  Insert filename into the message
            super.setMessage(String.format(message.toString(), FileUtil.removeExtension(this.item.getName())));
        }
    }
}
