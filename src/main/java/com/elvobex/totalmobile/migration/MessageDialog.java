/*
 * Builds an alert dialog whose title and message come from resource IDs, with one positive button
 * labeled from standard_ok that closes it; showMessage creates and shows one in a single call.
 */
package com.elvobex.totalmobile.migration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elvobex.totalmobile.R;

public class MessageDialog extends AlertDialog {

    public MessageDialog(Context context, int titleResId, int messageResId) {
        super(context);
        setTitle(titleResId);
        setMessage(getContext().getResources().getString(messageResId));
        // Use "standard" button text
        String ok = getContext().getString(R.string.standard_ok);
        // Only the positive slot is filled, so the dialog shows a single button, and its handler
        // closes this dialog whichever argument it receives.
        setButton(BUTTON_POSITIVE, ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    public static void showMessage(Context context, int titleResId, int messageResId) {
        MessageDialog dialog = new MessageDialog(context, titleResId, messageResId);
        dialog.show();
    }

}
