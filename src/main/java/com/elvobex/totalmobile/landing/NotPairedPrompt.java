/*
 * Shows an AlertDialog saying the app is not paired, with a title and message chosen by the
 * Action, and offers to connect now or later. Connect now dismisses the dialog and, when showElogs
 * is set, opens the sync options; otherwise it opens the cloud connection dialog fragment. Both
 * paths check the network first and show NotConnectedDialog if it is down. The callback given to
 * the constructor is handed to whichever fragment opens, cast to SyncOptionsListener where it
 * implements that interface.
 */
package com.elvobex.totalmobile.landing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.util.DeviceUtils;

public class NotPairedPrompt extends AlertDialog
{
    /**
     * Picks which title and message the constructor sets.
     */
    public enum Action
    {
        ACTION_REFRESH,
        ACTION_DOWNLOAD,
        ACTION_UPLOAD
    }

    /**
     * Null when the context is not a FragmentActivity; Connect now then opens nothing after the
     * network check.
     */
    private FragmentManager fragmentManager;
    private CloudConnectionFragment.CloudStateListener callback;

    /*************************************************
     *
     * Constructor
     *
     *************************************************/
    public NotPairedPrompt(Context context, Action action, CloudConnectionFragment.CloudStateListener callback) {
        super(context);

        this.callback = callback;

        if (context instanceof FragmentActivity)
            this.fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();

        // Set up the custom title and message
        if (action==Action.ACTION_REFRESH) {
            // A null action matches none of the branches, which leaves the dialog without a title
            // or message.
            setTitle(R.string.notpaired_refresh_title);
            setMessage(getContext().getResources().getString(R.string.notpaired_refresh_msg));
        }
        else if (action==Action.ACTION_DOWNLOAD) {
            setTitle(R.string.notpaired_download_title);
            setMessage(getContext().getResources().getString(R.string.notpaired_download_msg));
        }

        else if (action==Action.ACTION_UPLOAD) {
            setTitle(R.string.notpaired_upload_title);
            setMessage(getContext().getResources().getString(R.string.notpaired_upload_msg));
        }

        // Configure the BUTTONS

        // Connect now
        setButton(AlertDialog.BUTTON_POSITIVE, getContext().getResources().getString(R.string.notpaired_connectnow), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This prompt is dismissed before either connect path shows its own dialog.
                dismiss();
                if (TOTALMobileConstants.showElogs)
                    connectWithPairing();
                else
                    connectWithFragment();
            }
        });

        // Later (dismiss)
        setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.notpaired_connectlater), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    private void connectWithFragment() {

        // Make sure connected
        if (!DeviceUtils.isNetworkConnected(getContext())) {
            NotConnectedDialog.showDialog(getContext());
            return;
        }

        // Launch the CloudConnection fragment
        if(this.fragmentManager != null) {
            // The callback becomes the fragment's state listener and, when it also implements
            // SyncOptionsListener, its sync manager.
            CloudConnectionFragment fragment = CloudConnectionFragment.newInstance(this.callback);
            if (this.callback instanceof SyncOptionsFragment.SyncOptionsListener)
                fragment.setSyncManager((SyncOptionsFragment.SyncOptionsListener) this.callback);
            fragment.show(this.fragmentManager, CloudConnectionFragment.class.getName());
        }
    }

    /*************************************************
     *
     * PUBLIC: show
     *
     *************************************************/
    public static void show(Activity context, Action action, CloudConnectionFragment.CloudStateListener callback) {
        // Needs an Activity, so the fragment manager is found when that activity is a
        // FragmentActivity.
        new NotPairedPrompt(context, action, callback).show();
    }


    /*************************************************
     *
     * PRIVATE: connectWithPairing
     *
     *************************************************/
    private void connectWithPairing() {

        // Make sure connected
        if (!DeviceUtils.isNetworkConnected(getContext()))
            NotConnectedDialog.showDialog(getContext());

        // Show the sync options
        else if (this.fragmentManager != null) {
            CloudConnectionFragment.CloudStateListener listener = NotPairedPrompt.this.callback;
            // A callback that is not a SyncOptionsListener is passed on as null.
            SyncOptionsFragment.SyncOptionsListener cloudListener = (listener instanceof SyncOptionsFragment.SyncOptionsListener) ? (SyncOptionsFragment.SyncOptionsListener) listener : null;
            SyncOptionsFragment.showSyncOptions(fragmentManager, getContext(), cloudListener);
        }
    }
}
