/*
 * Declares the listener through which the transfer prompts report a cancel or a ready transfer
 * intent.
 */
package com.elvobex.totalmobile.landing;

import android.content.Intent;

public abstract class TransferPromptBase {

    public static interface TransferPromptListener {
        void onCancel();

        void onTransferReady(Intent xapIntent);

    }
}
