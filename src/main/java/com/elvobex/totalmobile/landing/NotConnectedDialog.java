package com.elvobex.totalmobile.landing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elvobex.totalmobile.R;

/**
 * A dialog that informs the user network is not available.
 *
 */
public class NotConnectedDialog
    extends AlertDialog {

    /**
     * Title and message come from resources; the single OK button only dismisses.
     */
    public NotConnectedDialog(Context context) {
        super(context);
        setTitle(R.string.internet_notconnected_title);
        setMessage(getContext().getResources().getString(R.string.internet_notconnected_msg));
        setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.standard_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    /**
     * Show the dialog.
     * @param context   - context to show the dialog in
     */
    public static void showDialog(Context context) {
        // Each call builds and shows a new instance, so repeated calls stack dialogs.
        new NotConnectedDialog(context).show();
    }
}
