/*
 * Builds an alert that reports one failed file transfer and lets the user retry or give up. The
 * message names the file without its extension and adds the error text when one is given. OK calls
 * onDone and Try Again calls onRetry, each after the dialog dismisses itself.
 */
package com.elvobex.totalmobile.landing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.elvobex.util.FileUtil;
import com.elvobex.util.LangUtils;

public class TransferErrorDialog extends AlertDialog {

    public static interface TransferErrorListener {
        void onRetry();
        void onDone();
    }

    public TransferErrorDialog(Context context, String fileName, int errorCode, String errorMessage, final TransferErrorListener listener) {
        super(context);

        setTitle("Transfer Error");

        // An empty error message gives the shorter sentence with no trailing detail.
        if (LangUtils.isEmpty(errorMessage)) {
            setMessage("The file \"" + FileUtil.removeExtension(fileName) + "\" failed to transfer.");
        } else {
            setMessage("The file \"" + FileUtil.removeExtension(fileName) + "\" failed to transfer: " + errorMessage);
        }

        setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TransferErrorDialog.this.dismiss();
                listener.onDone();
            }
        });

        setButton(DialogInterface.BUTTON_NEGATIVE, "Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TransferErrorDialog.this.dismiss();
                listener.onRetry();
            }
        });
    }
}
