/*
 * Shows the checklist form, optionally narrowed by a FilterType picked from a dropdown on a custom
 * action bar button, with an edit action that opens EditCriticalItemsDialogFragment. onCreate
 * restores the filter or defaults it to TYPE_ALL, and each finished entry animation installs the
 * button and, when needed, runs CriticalItemsLoadTask. Picking a label maps it back to a
 * FilterType, saves the form and applies the filter to the view, while a change reported by the
 * dialog saves and reloads. pendingRefresh is shared across these paths: a load start and
 * resetList clear it, and a successful load sets it. onDataReset drops the filter and reloads the
 * whole form.
 */
package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.DataFormMapping;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.totalmobile.fileeditor.fragment.EditCriticalItemsDialogFragment;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerView.FilterType;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.elvobex.util.UIUtils;
import com.elvobex.widget.BaseFragment;

@SuppressWarnings({ "deprecation", "unused" })
public class CriticalItemsFragment extends FormFragment implements EditCriticalItemsDialogFragment.CriticalItemsChangeListener {
    private static final TaggedLogger log = TaggedLogger.forTag("CriticalItemsFragment");

    // Hides and empties the form, loads it off the main thread (filtered when filterType is set),
    // then shows it on success.
    private class CriticalItemsLoadTask extends BaseFragment.BaseTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            if (cancelIfDetached()) {
                return;
            }

            // The loading message shown here is removed in onPostExecute whatever the result.
            showLoadingMessage(getString(R.string.loading), true);

            dataFormView.setVisibility(View.GONE);

            dataFormView.clear();

            pendingRefresh = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A null filter loads the full form; any non-null filter, TYPE_ALL included, goes
            // through loadFiltered. Because onCreate defaults to TYPE_ALL, null occurs only after
            // onDataReset.
            if (filterType != null) {
                return dataFormView.loadFiltered(TotalXML.getActiveInstance(), dataFormMapping, filterType);
            } else {
                return dataFormView.load(TotalXML.getActiveInstance(), dataFormMapping);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The loading message goes whichever way the load ended.
            showLoadingMessage(null, false);
            if (success) {
                dataFormView.refresh();
                dataFormView.setVisibility(View.VISIBLE);

                // Saved state is restored after refresh, so it is applied to the rows just loaded.
                dataFormView.restoreState(savedInstanceState);

                // A geo code held until the form was ready is applied once and then cleared.
                if (pendingGeoCode != null) {
                    dataFormView.setGeoCode(pendingGeoCode);
                    pendingGeoCode = null;
                }

                // Marks the form as loaded; onAnimationFinished and resetList read this flag.
                pendingRefresh = true;
            }
        }
    }

    /**
     * State
     */

    private PopupWindow filterPopup;

    // Flag to prevent showing of multiple dialogs
    private boolean dialogShown = false;
    // Current filter. onCreate, applyFilter and onDataReset set it, onSaveInstanceState saves it,
    // and a null value means an unfiltered load with the "all" button label.
    private FilterType filterType = null;

    /**
     * Layout
     */

    private void showFilterPopup(View v) {
        // Without an activity or a layout inflater, no popup is shown.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }

        filterPopup = new PopupWindow(activity);

        final View layout = layoutInflater.inflate(R.layout.dropdown_menu_simple, null);
        final ListView listView = (ListView) layout.findViewById(R.id.list);

        listView.setAdapter(createFilterAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int pos, long row) {
                // When the filter feature is disabled, the feature dialog is shown instead, and
                // both the popup and the current filter stay as they are.
                if (!FeatureManager.getInstance().isFeatureEnabled("criticalitems.filters")) {
                    FeatureManager.getInstance().showFeatureDialog(getActivity(), "criticalitems.filters");
                    return;
                }

                // The clicked row's text is one of the buildFilterLabels display names, which
                // applyFilter maps back to a FilterType.
                String clicked = ((TextView) view).getText().toString();
                applyFilter(clicked);

                if (filterPopup != null) {
                    filterPopup.dismiss();
                }
            }
        });

        filterPopup.setContentView(layout);

        Configuration cfg = getResources().getConfiguration();
        int orientation = cfg.orientation;

        // The popup is as wide as the anchor button and drops down under it.
        filterPopup.setWidth(v.getWidth());
        filterPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setTouchable(true);
        // Making the popup focusable and outside-touchable lets a touch outside it close it
        // without a selection.
        filterPopup.setFocusable(true);
        filterPopup.setOutsideTouchable(true);
        filterPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        filterPopup.setBackgroundDrawable(activity.getResources()
            .getDrawable(R.drawable.popup_bg));

        final int offsetYActionBar = UIUtils.getActionBarHeight(activity);
        final int offsetYStatusBar = UIUtils.getStatusBarHeight(activity);

        filterPopup.showAsDropDown(v);
    }

    private void showFilterDialog() {
        // Stops a second dialog from opening; onCriticalItemsChanged resets the flag when the
        // dialog reports back.
        if (dialogShown) {
            return;
        }

        dialogShown = true;

        final FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }

        // The dialog reports back through onCriticalItemsChanged, and its class-name tag is how
        // isDataLoaded finds it again.
        final EditCriticalItemsDialogFragment ecid = new EditCriticalItemsDialogFragment();
        ecid.setChangeListener(this);

        ecid.show(fm, EditCriticalItemsDialogFragment.class.getName());
    }

    /**
     * Adapter
     */

    private ArrayAdapter<String> createFilterAdapter() {
        return new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, buildFilterLabels());
    }

    // Inspection layouts get only the TYPE_ALL and TYPE_ERROR labels; other layouts get every
    // FilterType in declaration order.
    private String[] buildFilterLabels() {
        TotalXML totalXML = TotalXML.getActiveInstance();
        if (totalXML.getLayout().isInspection()) {
            return new String[] {
                FilterType.TYPE_ALL.getDisplayName(),
                FilterType.TYPE_ERROR.getDisplayName(),
            };
        }
        String[] arr = new String[FilterType.values().length];
        int index = 0;
        for (FilterType t : FilterType.values()) {
            arr[index++] = t.getDisplayName();
        }
        return arr;
    }

    /**
     * Util
     */

    private void loadData() {
        new CriticalItemsLoadTask().executeTask();
    }

    // Does nothing while no custom view with the button text is installed, for example before
    // setupActionBarMenu runs.
    private void updateMenuButtonText(String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }

        final View actionBarView = actionBar.getCustomView();
        if (actionBarView == null) {
            return;
        }

        final TextView textView = (TextView) actionBarView.findViewById(R.id.criticalitems_menu_button_text);
        if (textView == null) {
            return;
        }

        textView.setText(title);
    }

    private void applyFilter(String clicked) {
        // Keeps the previous filter when no filter matches the clicked label
        for (FilterType t : FilterType.values()) {
            // The loop does not stop at a match, so if two types share a display name the later
            // one wins.
            if (LangUtils.stringsEqual(clicked, t.getDisplayName())) {
                filterType = t;
            }
        }
        // The button shows the prefix plus the clicked label, even when no type matched and the
        // filter stayed the same.
        updateMenuButtonText(getString(R.string.critical_items_menu_prefix) + clicked);
        // Saves edits before setFilter changes which rows the view shows.
        cancelPendingAnimations();
        dataFormView.setFilter(filterType);
    }

    // Replaces the action bar title with a freshly inflated filter button. It runs after each
    // entry animation, 500 ms after resume, and on data reset.
    private void setupActionBarMenu() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }

        // Dummy the title, since we have a custom menu button
        actionBar.setTitle("");

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Inflate the "custom view" menu button
        final LayoutInflater layoutInflater = getLayoutInflater();
        if (layoutInflater == null) {
            return;
        }

        final View menuButton = layoutInflater.inflate(R.layout.action_bar_criticalitems_menu, null);
        final View menu = menuButton.findViewById(R.id.criticalitems_menu_button);

        if (menu != null) {
            menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.popupfield_bg));
        }

        // On normal-size screens the button is stretched to full width, keeping its other layout
        // parameters when it already has them.
        if (DeviceUtils.isNormalScreen(getActivity())) {
            ViewGroup.LayoutParams params = menu.getLayoutParams();
            if (null == params) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            menu.setLayoutParams(params);
        }

        if (menu != null) {
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilterPopup(v);
                }
            });
        }

        actionBar.setCustomView(menuButton);

        // Example: with TYPE_ERROR the label is the menu prefix plus that type's display name;
        // with a null filter it is the "all" string.
        String start = (filterType != null ) ? (getString(R.string.critical_items_menu_prefix) + filterType.getDisplayName()) : getString(R.string.critical_items_menu_all);

        updateMenuButtonText(start);
    }

    /**
     * Getters
     */

    @Override
    public String getScreenTitle() {
        return getString(R.string.critical_items_voicenotename);
    }

    /**
     * Listeners
     */

    @Override
    public void onStart() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onStart");
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onStop");
        }

        super.onStop();
    }

    @Override
    public boolean isDataLoaded() {
        // Before deferring to the superclass, clears the changed flag on the open edit dialog,
        // which is found by its tag.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment existing = fm.findFragmentByTag(EditCriticalItemsDialogFragment.class.getName());
            if (existing != null && existing instanceof EditCriticalItemsDialogFragment) {
                ((EditCriticalItemsDialogFragment) existing).clearChanged();
            }
        }

        return super.isDataLoaded();
    }

    @Override
    protected void onAnimationFinished(boolean show, boolean cancelled) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onAnimationEnded: enter=" + show + ", isNull=" + cancelled);
        }

        // Each entry installs the button, then reloads when no load has finished or when a filter
        // other than TYPE_ALL is set, so a narrowed list is rebuilt on every entry.
        if (show) {
            setupActionBarMenu();
        }

        if (show) {
            if (!pendingRefresh) {
                loadData();
            } else if (filterType != null && filterType != FilterType.TYPE_ALL) {
                loadData();
            }
        } else {
            // On exit a loaded list narrowed by a filter other than TYPE_ALL is hidden and
            // emptied, while pendingRefresh stays true; the reload on the next entry refills it.
            if (pendingRefresh) {
                if (filterType != null && filterType != FilterType.TYPE_ALL) {
                    dataFormView.setVisibility(View.GONE);

                    dataFormView.clear();
                }
            }
        }
    }

    @Override
    public void onDataReset() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onLayoutChanged");
        }

        // Saves edits before the filter is dropped and the form reloads.
        cancelPendingAnimations();

        // A null filter makes the button show the "all" label and makes the task call the
        // unfiltered load.
        filterType = null;
        setupActionBarMenu();

        loadData();
    }

    /**
     * Callbacks
     */

    @Override
    public void cancelPendingAnimations() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("save: dfv == null ?" + (dataFormView == null));
        }
        if (dataFormView != null) {
            dataFormView.save();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onActivityCreated");
        }

        setHasOptionsMenu(true);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onAttach");
        }

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onCreate");
        }

        // Maps the form by the identifier and name given here, with an empty path.
        dataFormMapping = new DataFormMapping(
                "55a9a63b-22c3-437a-b885-f36062ab090c",
                "Checklist",
                "");

        setHasOptionsMenu(true);

        // Restores the filter saved under the same key by onSaveInstanceState; with nothing saved,
        // TYPE_ALL is used.
        if (savedInstanceState != null && savedInstanceState.getSerializable("CRITICALITEMS_FRAGMENT_FILTERTYPE") != null) {
            filterType = (FilterType) savedInstanceState.getSerializable("CRITICALITEMS_FRAGMENT_FILTERTYPE");
        }

        if (filterType == null) {
            filterType = FilterType.TYPE_ALL;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        TotalXML totalXML = TotalXML.getActiveInstance();
        // Inspection layouts get no options menu, so the edit action that opens the dialog is not
        // offered there.
        if (totalXML.getLayout().isInspection()) {
            if (log.isLoggable(Log.DEBUG)) {
                log.debug("onCreateOptionsMenu: isInspection, no menu");
            }
            return;
        }

        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onCreateOptionsMenu");
        }

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.critical_items_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onCreateView");
        }

        // Reuses the existing root view, so the loaded form survives view recreation.
        final View savedView = rootView;
        if (savedView != null) {
            return savedView;
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCriticalItemsChanged(boolean changed) {
        // The guard is reset whatever the outcome, but the form is saved and reloaded only when
        // the dialog reports a change.
        dialogShown = false;

        if (changed) {
            cancelPendingAnimations();
            loadData();
        }
    }

    @Override
    public void onDestroy() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onDestroy");
        }

        super.onDestroy();
    }

    // Returns the view's row count, or 0 before the view exists.
    public int getFilteredCount() {
        if (dataFormView != null) {
            return dataFormView.getRowCount();
        }

        return 0;
    }

    // Returns 0 when there is no view.
    public int countErrors() {
        return dataFormView != null ? dataFormView.countErrors() : 0;
    }

    @Override
    public void onDetach() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onDetach");
        }

        super.onDetach();
    }

    // Does nothing unless a load has finished. Otherwise it shows the loading state, hides and
    // empties the form, and clears pendingRefresh so the next entry animation reloads.
    public void resetList() {
        if (!pendingRefresh) {
            return;
        }

        showLoadingMessage(null, true);

        dataFormView.setVisibility(View.GONE);

        dataFormView.clear();

        pendingRefresh = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Only the edit action is handled here: it hides the keyboard, opens the dialog and closes
        // the menu.
        switch (item.getItemId()) {
            case R.id.action_edit:
                hideKeyboard();
                showFilterDialog();
                handled = true;
                break;
        }

        if (handled) {
            setMenuOpen(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onPause");
        }

        super.onPause();
    }

    // Undoes setupActionBarMenu: shows the action bar if it is hidden, goes back to a plain title
    // and clears it.
    @Override
    protected void stopLoading() {
        ActionBar appCompatActivity = getActionBar();
        if (appCompatActivity == null) {
            return;
        }

        if (!appCompatActivity.isShowing()) {
            appCompatActivity.show();
        }

        appCompatActivity.setDisplayShowCustomEnabled(false);
        appCompatActivity.setDisplayShowTitleEnabled(true);

        appCompatActivity.setTitle(null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onPrepareOptionsMenu");
        }
    }

    @Override
    public void onResume() {
        if (log.isLoggable(Log.DEBUG)) {
            log.debug("onResume");
        }

        // After 500 ms the filter button is rebuilt, but only while the fragment is still visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    setupActionBarMenu();
                }
            }
        }, 500L);

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The filter, which may be null, is stored under the key that onCreate reads back.
        outState.putSerializable("CRITICALITEMS_FRAGMENT_FILTERTYPE", filterType);

        super.onSaveInstanceState(outState);
    }

    /**
     * Getters
     */

    @Override
    public String getScreenName() {
        return "Critical Items";
    }
}
