/*
 * Dialog-fragment base that sizes its dialog window from the screen class and passes results to a
 * listener. onAttach records the screen-size flags, and onStart and onConfigurationChanged then
 * call updateSize, which scales the window to a fraction of the display on large and extra-large
 * screens only. Subclasses report through sendResultAndDismiss or sendResultMaybeDismiss, which
 * call the ResultListener before any dismissal, while onPause tells the same listener through
 * onDismiss2. A fragment restored from saved state dismisses itself at once in onCreate.
 */
package com.elvobex.sketcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import com.elvobex.util.DeviceUtils;

// This is an abstract class that all the Sketch Fragments can extend to add
// some consistency.
public abstract class BaseSketchFragment extends DialogFragment {
    public interface ResultListener {
        void onDismiss2();
        void onResult(int type, int id, Intent data);
    }

    /**
     * Optional; every call site checks for null, so with no listener results are dropped and
     * dismissal still happens.
     */
    protected ResultListener resultListener;
    protected boolean shouldResize = true;
    protected SketchCallbacks sizeProvider;

    protected boolean isXLarge;
    protected boolean isLarge;
    protected boolean isSmallScreen;
    protected View view;

    /**
     * onDismiss2 runs on every pause, not only when the dialog is dismissed, so a listener may
     * receive it more than once.
     */
    @Override
    public void onPause(){
        if(resultListener != null){
            resultListener.onDismiss2();
        }
        super.onPause();
    }

    protected boolean dispatchKey(String key, boolean defaultVal) {
        /*
         * If our Activity implements FeatureGate, do a test to see
         * if it is enabled. Otherwise, return true.
         */
        boolean retval = true;
        FragmentActivity activity = this.getActivity();
        // A detached fragment answers false whatever defaultVal is, unlike the true returned for
        // an activity without the gate.
        if (activity == null) return false;
        if (activity instanceof SketcherFragment.FeatureGate)
            retval = ((SketcherFragment.FeatureGate)activity).isFeatureEnabled(key, defaultVal);

        return retval;
    }

    /**
     * The listener sees the result before dismiss() starts tearing the dialog down.
     */
    protected final void sendResultAndDismiss(int type, int id, Intent data){
        if(resultListener != null){
            resultListener.onResult(type, id, data);
        }
        dismiss();
    }

    protected final void sendResultMaybeDismiss(int type, int id, Intent data, boolean dismiss){
        if(resultListener != null){
            resultListener.onResult(type, id, data);
        }
        if(dismiss){
            dismiss();
        }
    }

    public void setResultListener(ResultListener listener){
        resultListener = listener;
    }

    public void setSizeProvider(SketchCallbacks listener){
        sizeProvider = listener;
    }

    /**
     * The window size is a fraction of the display. For example, an extra-large screen in
     * landscape at 1920x1200 uses 0.5 and 0.7, giving 960x840, while large portrait keeps the
     * defaults 0.8 and 0.6. Screens that are neither large nor extra-large return without touching
     * the layout.
     */
    protected void updateSize(Dialog dialog){
        if(dialog != null && getActivity() != null && shouldResize){
            Log.d("Sketch", "SketcherDialogFragment: updateSize: isXLarge=" + isXLarge);
            Configuration config = getResources().getConfiguration();
            int orientation = config.orientation;
            int newWidth = 1;
            int newHeight = 1;
            float wAdjust = 0.8f;
            float hAdjust = 0.6f;
            if(isXLarge){
                if(orientation == Configuration.ORIENTATION_PORTRAIT){
                    wAdjust = 0.6f;
                } else {
                    wAdjust = 0.5f;
                    hAdjust = 0.7f;
                }
            } else if(isLarge){
                if(orientation != Configuration.ORIENTATION_PORTRAIT){
                    wAdjust = 0.5f;
                    hAdjust = 0.8f;
                }
            } else {
                return;
            }
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            newWidth = (int) (metrics.widthPixels * wAdjust);
            newHeight = (int) (metrics.heightPixels * hAdjust);
            dialog.getWindow().setLayout(newWidth, newHeight);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A recreated dialog is not kept around
        if(savedInstanceState != null){
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onAttach(Activity a){
        super.onAttach(a);
        // These flags must be set here because onStart reads them through updateSize; shouldResize
        // is off only when isNormalScreen is true.
        isXLarge = DeviceUtils.isXLargeScreen(a);
        isLarge = DeviceUtils.isLargeScreen(a);
        isSmallScreen = DeviceUtils.isNormalScreen(a);
        shouldResize = !isSmallScreen;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // Recomputes the layout so the size fractions follow the new orientation.
        updateSize(getDialog());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart(){
        updateSize(getDialog());
        super.onStart();
    }
}
