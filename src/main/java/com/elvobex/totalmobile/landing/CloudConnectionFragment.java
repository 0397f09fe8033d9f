/*
 * Runs the flow that pairs the device with the cloud service, or breaks an existing pairing. Once
 * the activity is created, it shows a working panel and then either offers disconnect (already
 * paired), checks the pairing status (access token present) or requests a pairing code. Task
 * callbacks switch among four panels (connect with a four-digit code, disconnect, success,
 * working). pairingState records the step, and leaving while a code is shown starts an abort. On
 * screens that are not normal size, it shows as a sized AlertDialog; otherwise it is full screen.
 * The showElogs constant changes the header, hides cancel and reopens sync options on destroy.
 */
package com.elvobex.totalmobile.landing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elvobex.analytics.Analytics;
import com.elvobex.log.TaggedLogger;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.sync.total.AbortPairingTask;
import com.elvobex.totalmobile.sync.total.BreakPairingTask;
import com.elvobex.totalmobile.sync.total.PairingHelper;
import com.elvobex.totalmobile.sync.total.PairingStatusTask;
import com.elvobex.totalmobile.sync.total.RequestPairingTask;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FilePaths;
import com.elvobex.util.PathType;

import java.io.File;
import java.lang.ref.WeakReference;

public class CloudConnectionFragment extends DialogFragment implements PairingStatusTask.PairingStatusCallback,
        RequestPairingTask.PairingCallback, BreakPairingTask.BreakPairingListener,
        AbortPairingTask.AbortPairingListener {
    private final static TaggedLogger LOG = TaggedLogger.forTag("CloudConnectionFragment");

    /**
     * NONE is also the value pairingState starts with.
     */
    private final static int PAIRINGSTATE_NONE = 0;
    /**
     * INPROGRESS means the code panel is shown and status is being polled; it is the only state
     * that makes onDestroy start an abort.
     */
    private final static int PAIRINGSTATE_INPROGRESS = 1;
    private final static int PAIRINGSTATE_SUCCESS = 2;
    /**
     * REQUESTING is set while a code request runs, so destroying the fragment then does not abort
     * anything.
     */
    private final static int PAIRINGSTATE_REQUESTING = 3;
    private int pairingState;
    /**
     * Set by newInstance or, when still null, from the activity in onAttach; onStop calls it only
     * while the referent is alive.
     */
    private WeakReference<CloudStateListener> listener;
    /**
     * Only read in onDestroy, where it is handed to SyncOptionsFragment.showSyncOptions when
     * showElogs is on.
     */
    private SyncOptionsFragment.SyncOptionsListener syncManager;
    /**
     * Set by onDestroy. After that, onPairingStatus and onPairingRequested return at once without
     * touching views.
     */
    private boolean destroyed = false;
    /**
     * Inflated in onCreateDialog (dialog mode) or onCreateView (full screen); every panel method
     * dereferences it, so none may run before one of those.
     */
    private View contentView;
    private View currentStatusView;
    /**
     * Decided in onAttach, which runs before onCreate, onCreateDialog and onCreateView, so all
     * three branch on the final value.
     */
    private boolean showAsDialog = false;

    private void showDisconnectInterface() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("displayBreakPairingInterface");
        hideAllStatusViews();
        currentStatusView = contentView.findViewById(R.id.cloud_disconnect);
        currentStatusView.setVisibility(View.VISIBLE);
        setHeaderTitle("Cloud Disconnect");

        if (!TOTALMobileConstants.showElogs) {
            TextView disconnectText = (TextView) contentView.findViewById(R.id.disconnect_message);
            if (disconnectText != null)
                disconnectText.setText(R.string.cloud_disconnect_message);
        }

        // Disconnect shows the working panel and runs BreakPairingTask; its onBreakFinished
        // callback then closes the fragment.
        contentView.findViewById(R.id.pairbreak_disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showWorkingInterface();

                BreakPairingTask breakPairingTask = new BreakPairingTask(CloudConnectionFragment.this);
                breakPairingTask.execute();
            }
        });

        View cancelButton = contentView.findViewById(R.id.pairbreak_cancel);
        // With showElogs there is no cancel button; the header back control set in onResume is the
        // way out.
        if (TOTALMobileConstants.showElogs) {
            cancelButton.setVisibility(View.GONE);
        } else {
            ((View)cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dismiss();
                }
            });
        }

        // NONE here means leaving this view does not trigger the abort in onDestroy.
        pairingState = PAIRINGSTATE_NONE;
    }

    private void showPairingInterface() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("displayPairingInterface");
        // Each pending status result calls this again, so the guard keeps the panel and its abort
        // listener from being rebuilt on every poll.
        if (pairingState == PAIRINGSTATE_INPROGRESS) {
            // Already showing pairing state
            return;
        }

        hideAllStatusViews();
        currentStatusView = contentView.findViewById(R.id.cloud_connect);
        currentStatusView.setVisibility(View.VISIBLE);
        setHeaderTitle("Cloud Connect");

        // Abort shows the working panel and runs AbortPairingTask, whose onAbortFinished callback
        // closes the fragment.
        contentView.findViewById(R.id.pair_abort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showWorkingInterface();

                AbortPairingTask abortPairingTask = new AbortPairingTask(CloudConnectionFragment.this);
                abortPairingTask.execute();
            }
        });

        pairingState = PAIRINGSTATE_INPROGRESS;
    }

    private void showSuccessInterface() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("displayBreakPairingInterface");
        hideAllStatusViews();
        currentStatusView = contentView.findViewById(R.id.cloud_success);
        currentStatusView.setVisibility(View.VISIBLE);
        setHeaderTitle("Cloud Connect");

        contentView.findViewById(R.id.pairsuccess_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
        pairingState = PAIRINGSTATE_SUCCESS;
    }

    /**
     * pairingState is left unchanged, so the state of the panel shown before still decides whether
     * onDestroy aborts.
     */
    private void showWorkingInterface() {
        hideAllStatusViews();
        currentStatusView = contentView.findViewById(R.id.cloud_working);
        currentStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * Every show method calls this first, so exactly one of the four panels is visible after it.
     */
    private void hideAllStatusViews() {
        contentView.findViewById(R.id.cloud_connect).setVisibility(View.GONE);
        contentView.findViewById(R.id.cloud_disconnect).setVisibility(View.GONE);
        contentView.findViewById(R.id.cloud_success).setVisibility(View.GONE);
        contentView.findViewById(R.id.cloud_working).setVisibility(View.GONE);
    }

    public static CloudConnectionFragment newInstance(CloudStateListener listener) {
        CloudConnectionFragment f = new CloudConnectionFragment();
        f.setListener(listener);
        return f;
    }

    /**
     * Spreads a four-character code over four views, for example "4821" as "4", "8", "2", "1";
     * null or any other length is logged and leaves the views unchanged.
     */
    private void setDigits(String simpleDigitText) {
        if (simpleDigitText==null || simpleDigitText.length()!=4) {
            LOG.errorIn("setDigits","Invalid digit string");
            return;
        }

        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("setDigits");
        TextView digit1 = ((TextView) contentView.findViewById(R.id.sync_pairing_digit1));
        digit1.setText(simpleDigitText.substring(0, 1));
        TextView digit2 = ((TextView) contentView.findViewById(R.id.sync_pairing_digit2));
        digit2.setText(simpleDigitText.substring(1, 2));
        TextView digit3 = ((TextView) contentView.findViewById(R.id.sync_pairing_digit3));
        digit3.setText(simpleDigitText.substring(2, 3));
        TextView digit4 = ((TextView) contentView.findViewById(R.id.sync_pairing_digit4));
        digit4.setText(simpleDigitText.substring(3, 4));
    }

    /**
     * With showElogs the title passed in is ignored and the sync options title is shown instead; a
     * layout without the header view is skipped.
     */
    private void setHeaderTitle(CharSequence syncHeaderTitle) {
        final TextView sync_options_header = (TextView) contentView.findViewById(R.id.cloudConnectHeaderTitle);
        if (sync_options_header != null) {
            if (TOTALMobileConstants.showElogs) {
                sync_options_header.setText(R.string.sync_options_title);
            } else {
                sync_options_header.setText(syncHeaderTitle);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dialog mode builds its own AlertDialog around the content view and makes it
        // non-cancelable, so back presses and outside touches do not close it; full-screen mode
        // takes the default dialog and gets its view from onCreateView.
        if (showAsDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            contentView = inflater.inflate(R.layout.sync_cloudconnection, null);
            builder.setView(contentView);
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * Sizes only dialog mode: portrait uses 80% by 60% of the screen and landscape 60% by 90%. A
     * 1080x1920 portrait screen gives 864x1152, and 1920x1080 landscape gives 1152x972.
     */
    private void resizeDialog(Dialog dialog) {
        if (dialog == null || getActivity() == null ||
                isDetached() || !showAsDialog)
            return;

        float x = 0.6f;
        float y = 0.6f;

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            x = 0.8f;
            y = 0.6f;
        } else {
            x = 0.6f;
            y = 0.9f;
        }

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int width = (int)(metrics.widthPixels * x);
        int height = (int)(metrics.heightPixels *y);
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(width, height);
    }

    // PairingStatusTask.PairingStatusCallback interface method
    @Override
    public synchronized void onPairingStatus(int pairingStatus) {
        // A result arriving after onDestroy has run is dropped.
        if (destroyed) return;

        // 0: pairing is complete; 4 and 17: pairing is still pending
        if (pairingStatus == 0 || pairingStatus == 4 || pairingStatus == 17) {
            if (pairingStatus == 0) {
                // The connect event is logged once for each status result of 0.
                Analytics.logEvent("sync_connect", null);
                // Delete any existing default labels file
                File possibleSwitchboardFile = new File(FilePaths.getDirectory(PathType.SketcherDirectory),"DefaultLabels.xml");
                // The delete result is ignored, and a file that does not exist is simply left
                // alone.
                possibleSwitchboardFile.delete();

                // The state is set to SUCCESS before dismiss so that onDestroy does not abort a pairing that
                // has already completed.
                if (TOTALMobileConstants.showElogs) {
                    pairingState = PAIRINGSTATE_SUCCESS;
                    dismiss();
                }
                else
                    showSuccessInterface();
            }
            else {
                showPairingInterface();
                // On this path the digits come from the device id rather than a returned pairing
                // code, and it must be four characters for setDigits to show them.
                setDigits(PairingHelper.getDeviceId());

                // Each pending result starts one new status task, so polling goes on until another
                // status arrives or the fragment is destroyed and the destroyed check stops it.
                PairingStatusTask pairingStatusTask = new PairingStatusTask(this, 2000L);
                pairingStatusTask.execute();
            }
        } else if (PairingHelper.hasAccessToken()) {
            // No pairing here, but has access token so request pairing
            pairingState = PAIRINGSTATE_REQUESTING;
            // REQUESTING is set before the task starts, so onDestroy during the request starts no
            // abort.
            RequestPairingTask requestPairingTask = new RequestPairingTask(this);
            requestPairingTask.execute();
        } else {
            // Other unexpected state
            LOG.errorIn("setupContent", "Unexpected return value from 'pairingStatus'" + pairingStatus);
            // Any other status, when there is no access token, shows an error dialog whose OK also
            // calls dismiss.
            new AlertDialog.Builder(this.getActivity())
                    .setTitle(R.string.syncconfig_statuserror_title)
                    .setMessage(R.string.syncconfig_statuserror_text)
                    .setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The second call closes this fragment after the error dialog itself
                            // has closed.
                            dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }

    // RequestPairingTask.PairingCallback interface method
    @Override
    public void onPairingRequested(boolean completed, String pairingCode) {
        if (destroyed) return;

        // A failed request shows the same status error dialog as an unexpected status, and its OK
        // also closes the fragment.
        if (!completed) {
            new AlertDialog.Builder(this.getActivity())
                    .setTitle(R.string.syncconfig_statuserror_title)
                    .setMessage(getString(R.string.syncconfig_statuserror_text))
                    .setPositiveButton(R.string.standard_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            // Successful request
            showPairingInterface();
            // pairingCode must be four characters, or setDigits logs an error and the digit views
            // stay as they were.
            setDigits(pairingCode);
            // Start polling the pairing status
            PairingStatusTask pairingStatusTask = new PairingStatusTask(this, 2000L);
            pairingStatusTask.execute();
        }
    }

    // BreakPairingTask.BreakPairingListener interface
    @Override
    public void onBreakFinished() {
        // The event is logged before the destroyed check, so a disconnect is recorded even when
        // the fragment has already gone.
        Analytics.logEvent("sync_disconnect", null);

        if (destroyed) return;
        // dismissAllowingStateLoss lets the dismissal go ahead after the state has been saved
        // instead of throwing, since task callbacks can arrive late.
        dismissAllowingStateLoss();
    }

    // AbortPairingTask.AbortPairingListener interface method
    @Override
    public void onAbortFinished() {
        // Unlike the other callbacks this has no destroyed check; it closes the fragment whenever
        // an abort finishes.
        dismissAllowingStateLoss();
    }



    public interface CloudStateListener {
        public void onCloudStopped();
    }

    public void setListener(CloudStateListener listener) {
        // Held weakly so this fragment does not keep the listener alive; onStop checks for a cleared
        // reference.
        this.listener = new WeakReference<>(listener);
    }

    public void setSyncManager(SyncOptionsFragment.SyncOptionsListener theSyncManager) {
        syncManager = theSyncManager;
    }

    /**
     * contentView already exists here, so the working panel and header are shown before any task
     * starts; the three branches match paired, not paired with a token, and no token.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onActivityCreated");

        showWorkingInterface();
        setHeaderTitle("Communicating With The Cloud");
        if (PairingHelper.isPaired()) {
            showDisconnectInterface();
        } else {
            if (PairingHelper.hasAccessToken()) {
                // This first status check is built without the 2000L argument that later checks
                // pass.
                PairingStatusTask pairingStatusTask = new PairingStatusTask(this);
                pairingStatusTask.execute();
            }
            else {
                pairingState = PAIRINGSTATE_REQUESTING;
                RequestPairingTask requestPairingTask = new RequestPairingTask(this);
                requestPairingTask.execute();
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // Normal-size screens get the full-screen layout, and every other screen size gets the
        // sized dialog.
        showAsDialog = !DeviceUtils.isNormalScreen(activity);

        // A listener supplied through newInstance takes precedence; the activity is used only when
        // none was set.
        if (listener==null && activity instanceof CloudStateListener) {
            CloudStateListener theListener = (CloudStateListener)activity;
            listener = new WeakReference<>(theListener);
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle has to be called before super.onCreate builds the dialog for it to take effect.
        if (!showAsDialog) {
            // If we don't show as dialog, set this to full screen
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (!showAsDialog) {
            contentView = inflater.inflate(R.layout.sync_cloudconnection, null);
            return contentView;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onPause() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onDestroy");
        // Only INPROGRESS aborts; success, disconnect, requesting and none all leave the pairing
        // as it is.
        if (pairingState==PAIRINGSTATE_INPROGRESS) {
            // Abort pairing in this case
            AbortPairingTask abortPairingTask = new AbortPairingTask(CloudConnectionFragment.this);
            abortPairingTask.execute();
        }
        destroyed = true;
        // With showElogs, closing this fragment reopens the sync options screen.
        if (TOTALMobileConstants.showElogs)
            SyncOptionsFragment.showSyncOptions(getFragmentManager(), getContext(), syncManager);
        super.onDestroy();
    }

    // called when activity is visible to the user
    @Override
    public void onStart() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onStop");
        if (listener != null && listener.get() != null) {
            listener.get().onCloudStopped();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        if (LOG.isLoggable(Log.DEBUG)) LOG.debug("onResume");

        // With showElogs, the header becomes a back control with a chevron, and tapping it calls
        // dismiss.
        if (TOTALMobileConstants.showElogs) {
            View sync_options_header = contentView.findViewById(R.id.cloudConnectHeaderTitle);
            ((TextView) sync_options_header).setText(R.string.sync_options_title);
            ((TextView) sync_options_header).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chevron_left, 0, 0, 0);
            ((TextView) sync_options_header).setCompoundDrawablePadding(
                    getResources().getDimensionPixelSize(R.dimen.sync_cloud_nav_button));
            sync_options_header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // The dialog window exists by resume time, so the size is applied here and again after
        // each configuration change.
        resizeDialog(getDialog());
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // A rotation picks the other pair of ratios for the new orientation.
        resizeDialog(getDialog());
        super.onConfigurationChanged(configuration);
    }

}
