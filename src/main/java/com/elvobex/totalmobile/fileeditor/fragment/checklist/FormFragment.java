/*
 * Base fragment for a data form with a quick list beside it. The quick list is either a sliding
 * panel in a ViewSwitcher or, on a large screen with the popup preference, a popup window.
 * onCreateView inflates the form layout, registers this fragment as the form view's request and
 * quick list handler, and calls initQuickListView to pick docked or sliding mode. A field's quick
 * list request reaches onOpenSelection, which feeds either the popup or the docked list. Editor
 * dialog results return through onResult(int, int, Intent) and are routed by request mode.
 * Activity results, geocode callbacks, configuration changes and pauses are passed to dataFormView
 * whenever it exists, and the state bundle is saved together with TotalXML state.
 */
package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.DataFormMapping;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.fragment.GeoCodeFragment;
import com.elvobex.totalmobile.fileeditor.fragment.QuickListAddEditFragment;
import com.elvobex.totalmobile.fileeditor.geocode.CompGeoCodeBase;
import com.elvobex.totalmobile.fileeditor.geocode.GeocodeTask;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerView;
import com.elvobex.totalmobile.fileeditor.view.QuickListPopupWindow;
import com.elvobex.totalmobile.fileeditor.view.QuickListView;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.elvobex.webservice.GeoCode;
import com.elvobex.webservice.GeoLocation;
import com.elvobex.widget.BundleFragment;

import java.util.List;

/**
 * Subclasses supply the animation hooks, and cancelPendingAnimations is called on pause and on
 * every exit animation.
 */
public abstract class FormFragment extends BundleFragment implements
        QuickListAddEditFragment.OnQuickListResultListener,
        QuickListView.QuickListHandler,
        DataFormRecyclerView.ActivityRequestHandler,
        GeoCodeFragment.GeoCodeListener, GeocodeTask.Callback {
    private static final TaggedLogger logger = TaggedLogger.forTag("FormFragment");
    protected static int defaultHeight = 350;
    protected Intent intent;
    protected int formIndex;
    protected DataFormRecyclerView dataFormView;
    protected QuickListView quickListView;
    protected GeoCode pendingGeoCode;
    protected Bundle savedInstanceState;
    protected View loadingLayout;
    /**
     * Starts at -1, the same default that createDefaultArguments puts under the room number key.
     */
    protected int roomNumber = -1;
    protected DataFormMapping dataFormMapping;
    protected View rootView;
    /**
     * onResume reloads the form only while this is true; nothing here sets it.
     */
    protected boolean pendingRefresh = false;
    /**
     * Set by initQuickListView; while true, openQuickListPanel and closeQuickListPanel return at
     * once.
     */
    private boolean quickListDocked;
    /**
     * Created lazily. Whenever it is non-null, onResult and setBusy send results and resets to the
     * popup instead of quickListView.
     */
    private QuickListPopupWindow quickListPopup;
    /**
     * The form cell text view that currently filters the docked list as the user types; the
     * listener is swapped whenever another field opens the list.
     */
    private TextView quickListField;

    public FormFragment() {
        // Required empty public constructor
    }

    /**
     * The second argument is false when called from a real animation's end and true when no
     * animation was created. The action bar is shown again only for entering transitions.
     */
    private void onPanelAnimationEnded(boolean opening, boolean finished) {
        if (logger.isLoggable(Log.DEBUG)) {
            logger.debug("animationEnded: enter=" + opening + ", isNull=" + finished);
        }
        if (opening) {
            ActionBar ab = getActionBar();
            if (ab != null && !ab.isShowing()) {
                ab.show();
            }
        }
        // The subclass hook is skipped once the fragment has no activity, or when isDetached() holds.
        if (getActivity() != null && !isDetached()) {
            onAnimationFinished(opening, finished);
        }
    }

    // Called once the fragment's transition animation has ended
    protected abstract void onAnimationFinished(boolean enter, boolean isNull);

    public boolean onDispatchTouch(MotionEvent ev) {
        return false;
    }

    /**
     * On the first call the popup is built with this source and intent; after that the same window
     * is re-anchored and given the new intent, so one popup instance is reused.
     */
    private void showQuickListPopup(QuickListView.QuickListSource source, Intent intent) {
        if (source == null || source.getView() == null) {
            return;
        }
        if (quickListPopup == null) {
            quickListPopup = new QuickListPopupWindow(getContext(), this, source, intent);
        } else {
            quickListPopup.setAnchor(source);
            quickListPopup.handleIntent(intent);
        }
        quickListPopup.showAtAnchor();
    }

    /**
     * Each call returns a new bundle with both numeric keys set to -1 and the grid flag set to
     * true.
     */
    public static Bundle createDefaultArguments() {
        Bundle defaults = new Bundle();
        defaults.putInt("PHOTOS_FRAGMENT_PHOTOFORM_NUM", -1);
        defaults.putInt("DATAFORM_FRAGMENT_ROOM_NUMBER", -1);
        defaults.putBoolean("PHOTOS_FRAGMENT_SHOW_GRID", true);
        return defaults;
    }

    /**
     * Replaces the whole state bundle, dropping any keys it held, before the subclass hook runs.
     */
    public final void resetState() {
        state = createDefaultArguments();
        onStateReset();
    }

    // Hook run after the state bundle is reset to its defaults
    public void onStateReset() {
    }

    /**
     * Only a large screen with the popup preference on creates the popup. It then tracks keyboard
     * height on the form view.
     */
    private void setupQuickListPopup() {
        if (dataFormView == null) {
            return;
        }
        if (isLargeScreen() && TOTALMobilePreferences.getPreferences().isQlPopup()) {
            if (quickListPopup == null) {
                quickListPopup = new QuickListPopupWindow(getContext(), this);
            }
            quickListPopup.watchKeyboardHeight(dataFormView);
        }
    }

    public abstract void cancelPendingAnimations();

    @Override
    public void onStart() {
        // Hides the keyboard before the superclass start runs.
        hideKeyboard();
        super.onStart();
    }

    @Override
    public void onStop() {
        // Only the focused view inside this fragment's view loses the keyboard; with no view
        // nothing is done.
        if (getView() != null) {
            hideKeyboardFrom(getView().findFocus());
        }
        super.onStop();
    }

    /**
     * Returns true only when the quick list panel is open, child 0 of the switcher, after closing
     * it through onCloseRequested. A closed panel, a missing switcher or no root view gives false.
     */
    @Override
    public boolean isDataLoaded() {
        if (rootView == null) {
            return false;
        }
        ViewSwitcher switcher = rootView.findViewById(R.id.formview_switcher);
        if (switcher != null && switcher.getDisplayedChild() == 0) {
            onCloseRequested();
            return true;
        }
        return false;
    }

    @Override
    public void onGeoCodeChanged(GeoCode code) {
        if (dataFormView != null) {
            dataFormView.onGeoCodeChanged(code);
        } else {
            // With no form view yet, the code is kept in pendingGeoCode instead of being lost.
            pendingGeoCode = code;
        }
    }

    public void onFormCallback() {
        if (dataFormView != null) {
            dataFormView.onFormCallback();
        }
    }

    @Override
    public void startActivityForResultFrom(DataFormRecyclerView dataFormRecyclerView,
                                           Intent intent, int requestCode) {
        // The requesting form view is ignored. The result comes back through onActivityResult,
        // which hands it to dataFormView.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCloseRequested() {
        // Passing false closes the panel without clearing the docked list's contents.
        setBusy(false);
    }

    public void triggerAutoFill() {
        if (dataFormView != null) {
            dataFormView.autoFill();
        }
    }

    /**
     * Needs rootView, so it must only run after onCreateView. With two children, showPrevious from
     * child 0 wraps to child 1, the closed state; if child 1 is already shown, nothing is
     * animated.
     */
    protected void closeQuickListPanel() {

        // NOTE disable sliding left panel if using docked mode
        if (quickListDocked) {
            return;
        }

        // collapse left panel
        ViewSwitcher switcher = rootView.findViewById(R.id.formview_switcher);
        if (switcher != null) {
            if (switcher.getDisplayedChild() == 1) {
                return;
            }
            if (logger.isLoggable(Log.DEBUG)) {
                logger.debug("closeQuickListPanel");
            }
            Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.right_in);
            Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.left_out);
            switcher.setInAnimation(in);
            switcher.setOutAnimation(out);
            switcher.showPrevious();
        }
    }

    /**
     * Mirror of closeQuickListPanel. showNext from child 1 wraps to child 0, the open panel; if
     * child 0 is already shown, it returns without animating.
     */
    protected void openQuickListPanel() {

        // NOTE disable sliding left panel if using docked mode
        if (quickListDocked) {
            return;
        }

        // expand left panel
        ViewSwitcher switcher = rootView.findViewById(R.id.formview_switcher);
        if (switcher != null) {
            if (switcher.getDisplayedChild() == 0) {
                return;
            }
            if (logger.isLoggable(Log.DEBUG)) {
                logger.debug("openQuickListPanel");
            }
            Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.left_in);
            Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.right_out);
            switcher.setInAnimation(in);
            switcher.setOutAnimation(out);
            switcher.showNext();
        }
    }

    @Override
    public void onOpenField(String fieldCode, String fieldValue) {
        // No op, implement in sub classes as necessary
    }

    @Override
    public void onOpenSelection(QuickListView.QuickListSource source, Intent intent,
                                boolean showQuickList) {
        // The panel is opened first. Large screen and popup preference: a popup appears only when
        // the source is not enabled now. Otherwise the docked list loads the field.
        if (showQuickList) {
            openQuickListPanel();
        }
        if (isLargeScreen() && TOTALMobilePreferences.getPreferences().isQlPopup()) {
            // A popup is shown only while the source reports it is not enabled now.
            if (!source.isEnabledNow()) {
                showQuickListPopup(source, intent);
            }
        } else {
            quickListView.loadField(intent);
            // Typing in the field the list is shown for filters the list
            if (quickListField != null) {
                // Detaching first keeps only one field feeding the list; otherwise text from an
                // earlier field would keep filtering it.
                quickListField.removeTextChangedListener(quickListView);
            }
            quickListField = source.getView() == null ? null : (TextView) source.getView().findViewById(R.id.form_cell_text);
            if (quickListField != null) {
                quickListField.addTextChangedListener(quickListView);
            }
        }
    }

    @Override
    public void onEditItem(Intent intent) {
        // The mode doubles as the dialog's request code, so onResult can tell an item edit from a
        // field result.
        launchQuickListEditor(intent, QuickListView.MODE_ITEM);
    }

    @Override
    public void onFieldResult(Intent root) {
        launchQuickListEditor(root, QuickListView.MODE_FIELD);
    }

    public void resetDataForm() {
        if (dataFormView != null) {
            dataFormView.cancelPending();
        }
    }

    protected void showLoadingMessage(String message, boolean show) {
        if (loadingLayout == null && getView() == null) {
            return;
        }
        // Prefers the view cached by onCreateView and falls back to a lookup in the fragment's
        // view. A null message leaves the current text unchanged.
        View layout = loadingLayout != null ? loadingLayout : getView().findViewById(R.id.loading_layout);
        TextView txt = layout.findViewById(R.id.loading_textview);
        if (txt != null && message != null) {
            txt.setText(message);
        }
        if (layout != null) {
            layout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (logger.isLoggable(Log.DEBUG)) {
            logger.debug("onActivityResult: requestCode=" + requestCode +
                    ", resultCode=" + resultCode);
        }
        if (dataFormView != null) {
            dataFormView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns silently when there is no FragmentManager. Existing extras win: with quick list text
     * "Oak" and a shortname of "Elm" already in the intent, shortname stays "Elm" and only an
     * empty quicklisttext becomes "Oak".
     */
    public void launchQuickListEditor(Intent root, int mode) {

        // populate the names from the data form's quick list text when not already set
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        if (dataFormView != null && !LangUtils.isEmpty(dataFormView.getQuickListText())) {
            if (LangUtils.isEmpty(root.getStringExtra("shortname"))) {
                root.putExtra("shortname", dataFormView.getQuickListText());
            }
            if (LangUtils.isEmpty(root.getStringExtra("quicklisttext"))) {
                root.putExtra("quicklisttext", dataFormView.getQuickListText());
            }
        }
        QuickListAddEditFragment df = new QuickListAddEditFragment();
        // The dialog reports back to this fragment's onResult with the mode as its request code.
        df.setListener(this);
        df.setRequestCode(mode);
        df.loadArguments(root);
        df.show(fm, "QuickListAddEditFragment");
    }

    @Override
    public void runOnUiThread(Runnable r) {
        // The runnable is dropped when the fragment has no activity.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    public void reloadDataForm() {
        if (dataFormView != null) {
            dataFormView.reload();
        }
    }

    // The report's layout changed; subclasses load their form again
    public void onDataReset() {
        // Does nothing while there is no form view.
        reloadDataForm();
    }

    @Override
    public void onResult(int request, int result, Intent data) {
        // The form view sees every result first; only the two quick list modes are then routed
        // further, and any other request code stops here.
        if (dataFormView != null) {
            dataFormView.onActivityResult(request, result, data);
        }
        if (request == QuickListView.MODE_FIELD) {
            // A popup, once created, takes the result; otherwise the docked list handles it.
            if (quickListPopup != null) {
                quickListPopup.handleNewIntent(data);
            } else {
                quickListView.onAddItemResult(data);
            }
        } else if (request == QuickListView.MODE_ITEM) {
            if (quickListPopup != null) {
                quickListPopup.handleActionIntent(data);
            } else {
                quickListView.onEditItemResult(data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu flag is set before the superclass create runs.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        TotalXML.restoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // A null bundle leaves any earlier saved state in place.
            this.savedInstanceState = savedInstanceState;
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean opening, int nextAnim) {
        if (logger.isLoggable(Log.DEBUG)) {
            logger.debug("onCreateAnimation: enter=" + opening);
        }

        if (!opening) {
            // Pending subclass animations are cancelled before any exit transition starts.
            cancelPendingAnimations();
        }

        Animation anim = super.onCreateAnimation(transit, opening, nextAnim);
        // When the superclass gives no animation, the nextAnim resource is loaded directly; a zero
        // resource means no animation at all.
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    onPanelAnimationEnded(opening, false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        } else {
            // With no animation to wait for, the end handler runs at once so the subclass hook
            // still fires.
            onPanelAnimationEnded(opening, true);
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The Auto Fill entry exists only when showElogs is on and always stays in the overflow
        // menu.
        if (TOTALMobileConstants.showElogs) {
            menu.add(Menu.NONE, R.id.autofill, Menu.NONE, "Auto Fill");
            MenuItem autofill = menu.findItem(R.id.autofill);
            autofill.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int layoutId;
        // The right-side layout needs both an extra-large screen and the pane-right preference;
        // any other case uses the default layout.
        if (DeviceUtils.isXLargeScreen(getContext()) &&
                TOTALMobilePreferences.getPreferences().isQlPaneRight()) {
            layoutId = R.layout.formview_qlright;
        } else {
            layoutId = R.layout.formview;
        }
        rootView = inflater.inflate(layoutId, null);

        // setup data form
        dataFormView = rootView.findViewById(R.id.dataform_view);
        dataFormView.setActivityReuquestHandler(this);
        dataFormView.setQuickListHandler(this);
        loadingLayout = rootView.findViewById(R.id.loading_layout);

        initQuickListView();

        // An activity that implements GeoCodeCallback becomes the form view's geocode listener;
        // other activities get none.
        if (getActivity() != null && getActivity() instanceof GeoCodeCallback) {
            dataFormView.setGeoCodeListener((GeoCodeCallback) getActivity());
        }
        return rootView;
    }

    protected void initQuickListView() {
        quickListView = rootView.findViewById(R.id.quicklist_view);
        if (quickListView != null) {
            quickListView.setQuickListHandler(this);
        }
        ViewSwitcher switcher = rootView.findViewById(R.id.formview_switcher);
        if (switcher != null) {
            // The panel starts closed, on child 1, which the open and close methods rely on.
            switcher.setDisplayedChild(1);
        }

        // Docked mode means large screen and popup preference. In that mode the sliding panel
        // methods do nothing.
        quickListDocked = isLargeScreen() && TOTALMobilePreferences.getPreferences().isQlPopup();
        if (quickListDocked) {
            setupQuickListPopup();
        }
    }

    @Override
    public void onDestroyView() {

        // detach rootView from its parent
        if (rootView != null) {
            // The view was inflated without a parent, so whatever container holds it now is looked
            // up at runtime.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popup is refreshed and closed on a configuration change, so it is not left showing.
        if (quickListPopup != null) {
            quickListPopup.refresh();
            if (quickListPopup.isShowing()) {
                quickListPopup.dismiss();
            }
        }
        if (dataFormView != null) {
            dataFormView.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        // Uses the activity as context, so it needs an attached fragment; true only when the
        // permission is granted.
        return ContextCompat.checkSelfPermission(getActivity(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.autofill) {
            triggerAutoFill();
        }
        // Auto Fill is handled here, yet the superclass still receives every item and decides the
        // return value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (logger.isLoggable(Log.DEBUG)) {
            logger.debug("onPause");
        }
        // Form work in progress and subclass animations are both stopped before the fragment
        // pauses.
        if (dataFormView != null) {
            dataFormView.cancelPending();
        }
        cancelPendingAnimations();
        super.onPause();
    }

    @Override
    public void onRefresh() {
        if (logger.isLoggable(Log.DEBUG)) {
            logger.debug("onQuickListFinished");
        }
        // Closing is a no-op in docked mode or when the panel is already closed.
        closeQuickListPanel();
    }

    @Override
    public void onGeocodeFinished(List<CompGeoCodeBase> geocodes) {
        // Results arriving after the fragment went inactive, or while isDetached() holds, are logged and
        // dropped.
        if (isInactive() || isDetached()) {
            if (logger.isLoggable(Log.WARN)) {
                logger.warn("onGeocodeFinished, Fragment not attached");
            }
            return;
        }
        if (dataFormView != null) {
            // Geocode results reach the form view only while the fragment is active and attached.
            dataFormView.onGeocodeFinished(geocodes);
        }
    }

    @Override
    public void onGeocodeStart() {
        // nothing to show while the geocoder runs
    }

    @Override
    public void onGeocodeCancelled(List<CompGeoCodeBase> geocodes) {
        // Cancellations after the fragment went inactive, or while isDetached() holds, are likewise
        // dropped.
        if (isInactive() || isDetached()) {
            if (logger.isLoggable(Log.WARN)) {
                logger.warn("onGeocodeCancelled, Fragment not attached");
            }
            return;
        }
        if (dataFormView != null) {
            dataFormView.onGeocodeCancelled(geocodes);
        }
    }

    @Override
    public void setBusy(boolean complete) {
        if (logger.isLoggable(Log.DEBUG)) {
            logger.debug("onQuickListCancel: clear=" + (complete ? "true" : "false"));
        }
        closeQuickListPanel();
        if (dataFormView != null) {
            dataFormView.clearQuickList();
        }
        if (quickListPopup == null) {
            if (complete) {
                quickListView.clear();
            }
        } else {
            quickListPopup.refresh();
            quickListPopup.setQuickListEnabled(complete);
            if (quickListPopup.isShowing()) {
                quickListPopup.dismiss();
            }
        }
    }

    @Override
    public void onResult(Intent data) {
        // Passed to the form view only when one exists.
        if (dataFormView != null) {
            dataFormView.onResult(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dataFormView != null && pendingRefresh) {
            dataFormView.reload();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (logger.isLoggable(Log.DEBUG)) {
            logger.debug("onSaveInstanceState");
        }
        if (state != null) {
            // The state bundle is written first, so form view or TotalXML entries using the same
            // key overwrite it.
            outState.putAll(state);
        }
        if (dataFormView != null) {
            dataFormView.saveState(outState);
        }
        TotalXML.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Implemented by the host activity; onCreateView registers it as the form view's geocode
     * listener.
     */
    public interface GeoCodeCallback {
        void onGeoCodeLocated(GeoCode code, GeoLocation loc, boolean flag);
    }
}
