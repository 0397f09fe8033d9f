/*
 * Shows the assignment form: the data form mapping set in onCreate is loaded from the active
 * TotalXML instance into the inherited dataFormView by AssignmentLoadTask. The load starts when an
 * entry animation finishes and no completed load is recorded in pendingRefresh, and again on
 * onDataReset after the current form is saved. A successful load refreshes and shows the view,
 * restores saved state and applies any pending geo code. The action bar title is set after the
 * entry animation, 500 ms after resume while visible, and cleared when loading stops.
 */
package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.DataFormMapping;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.widget.BaseFragment;

public class AssignmentFragment extends FormFragment {
    private static final TaggedLogger log = TaggedLogger.forTag("AssignmentFragment");

    /**
     * Loads in three steps: onPreExecute hides and empties the form, doInBackground fills it from
     * the active TotalXML instance, and onPostExecute shows it on success.
     */
    private class AssignmentLoadTask extends BaseFragment.BaseTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Returns before touching dataFormView when the fragment is no longer attached.
            if (cancelIfDetached()) {
                return;
            }

            dataFormView.setVisibility(View.GONE);

            dataFormView.clear();

            // Marks the form as not loaded, so onAnimationFinished will start a load for any entry
            // animation that ends before this one succeeds.
            pendingRefresh = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return dataFormView.load(TotalXML.getActiveInstance(), dataFormMapping);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A fragment detached during the load is left alone and the task is cancelled, so no
            // view work runs after detach.
            if (isDetached()) {
                cancel(true);
                return;
            }

            // The loading message goes whichever way the load ended.
            showLoadingMessage(null, false);
            if (success) {
                dataFormView.refresh();
                dataFormView.setVisibility(View.VISIBLE);

                // Saved state is restored only after refresh, so it is applied to the rows that
                // were just loaded.
                dataFormView.restoreState(savedInstanceState);

                // A geo code that arrived before the form was ready is held in pendingGeoCode,
                // applied once here, and then cleared so a later load does not apply it again.
                if (pendingGeoCode != null) {
                    dataFormView.setGeoCode(pendingGeoCode);
                    pendingGeoCode = null;
                }

                // Records a finished load, so the next entry animation only hides the loading
                // message and does not reload.
                pendingRefresh = true;
            }
        }
    }

    /**
     * Util
     */

    private void setActionBarTitle(String title) {
        // With no activity, for example after detach, the title change is skipped.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.setTitle(title);
    }

    private void loadData() {
        new AssignmentLoadTask().executeTask();
    }

    /**
     * Getters
     */

    @Override
    public String getScreenName() {
        return "Assignment";
    }

    @Override
    protected void stopLoading() {
        // A null title clears the title set by onAnimationFinished and onResume.
        setActionBarTitle(null);
    }

    @Override
    public boolean isDataLoaded() {
        return super.isDataLoaded();
    }

    /**
     * Listeners
     */

    @Override
    protected void onAnimationFinished(boolean show, boolean cancelled) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onAnimationEnded: enter=" + show + ", isLaoded=" + pendingRefresh);
        }

        // On entry the form loads only if no load has finished; otherwise, and on every exit, only
        // the loading message is hidden.
        if (show) {
            if (!pendingRefresh) {
                loadData();
            } else {
                showLoadingMessage(null, false);
            }
        } else {
            showLoadingMessage(null, false);
        }

        if (show) {
            setActionBarTitle(getResources().getString(R.string.assignment_title));
        }

        // Returns the action bar to a plain title with no custom view, so a custom view left by
        // another screen is not shown here.
        final ActionBar appCompatActivity = getActionBar();
        if (appCompatActivity != null) {
            appCompatActivity.setDisplayShowCustomEnabled(false);
            appCompatActivity.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void cancelPendingAnimations() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("save: dfv == null ?" + (dataFormView == null));
        }
        if (dataFormView != null) {
            // Saves edits before onDataReset reloads, because the load task clears the view first.
            dataFormView.save();
        }
    }

    @Override
    public void onDataReset() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onLayoutChanged");
        }

        cancelPendingAnimations();
        loadData();
    }

    /**
     * Callbacks
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataFormMapping = new DataFormMapping(
                "1444bb32-bd2d-4814-8426-473c034eca39",
                "Assignment",
                "OrderInfo/OrderInfo.xml");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onCreateView");
        }

        // Reuses the existing root view, so the loaded form survives view recreation without being
        // inflated again.
        final View savedView = rootView;
        if (savedView != null) {
            return savedView;
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        // After 500 ms the title is set again, but only while the fragment is still visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    setActionBarTitle(getString(R.string.assignment_title));
                }
            }
        }, 500L);

        super.onResume();
    }

    @Override
    public String getScreenTitle() {
        return getScreenName();
    }
}
