/*
 * Shows the data form of one room (group) inside a FormFragment, with an action-bar button that
 * opens a popup for choosing the group. A selection comes from the popup through onGroupAssigned,
 * or from startup through initDataFormMapping and refreshRooms. Either way it ends in
 * selectRoomDataFormMapping, which sets the groups mapping, records the room in selectedRoom,
 * selectedRoomNumber and the state bundle, relabels the button through updateMenus, and starts
 * LoadRoomDataFormTask. The task hides and clears the form, loads it in the background, then shows
 * it and replays saved view state and any activity result held back by onActivityResult. It then
 * sets pendingRefresh, the flag that other callbacks use to tell whether a form has finished
 * loading. presetRoom stores a room in the state bundle and marks the fragment as opened from the
 * sketcher, which makes the room button ignore taps.
 */
package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.elvobex.analytics.Analytics;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.DataFormMapping;
import com.elvobex.model.Definition;
import com.elvobex.model.IDefinition;
import com.elvobex.model.Groups;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.LangUtils;
import com.elvobex.util.UIUtils;
import com.elvobex.webservice.GeoCode;
import com.elvobex.widget.GroupMenuViewSwitcher;
import com.elvobex.widget.GroupsSource;
import com.elvobex.widget.PopupToolbarView;

/**
 * Fragment that shows the data form of the selected room (group), with a popup menu in the
 * action bar to pick the room.
 *
 * @see FormFragment
 */
public class RoomsFragment extends FormFragment implements GroupMenuViewSwitcher.GroupsMenuListener {

    /**
     * Every debug call below checks isLoggable first, so the message strings are only built when
     * debug logging is on.
     */
    private static final TaggedLogger LOG = TaggedLogger.forTag("GroupsFragment");

    /**
     * One-based number of the room whose form is shown; -1, or any value below 1, means no room is
     * selected. Several checks compare it with countRooms() to notice that the room has since
     * disappeared.
     */
    private int selectedRoomNumber = -1;

    /**
     * Group definition for selectedRoomNumber; both are set together in selectRoomDataFormMapping
     * and cleared together when the shown room is removed.
     */
    private Definition selectedRoom;
    /**
     * Replaced by each createPopup call; positionPopup and dismissPopup act on whichever instance
     * was built last.
     */
    private PopupWindow popupWindow;
    private GroupMenuViewSwitcher menuSwitcher;
    /**
     * Handed to the switcher in createPopup, so a delegate set through setMenuDelegate only
     * reaches the menu at the next popup build.
     */
    private GroupsSource menuDelegate;
    /**
     * True after a successful presetRoom, or after restoring a saved state that holds the sketcher
     * key. While true, taps on the room button are ignored and its arrow icon is hidden.
     */
    private boolean fromSketcher = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //save the state
        if (state == null) {
            // The bundle is only created when none exists, so entries already in it are kept.
            state = new Bundle();
        }

        if (savedInstanceState != null) {
            // Saved entries are merged over the existing ones, so a restored room number replaces
            // one stored earlier.
            state.putAll(savedInstanceState);
            if (savedInstanceState.containsKey("DATAFORM_FRAGMENT_FROM_SKETCHER")) {
                fromSketcher = true;
            }
        }

        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onCreateView");
        }
        // A fragment returning from the back stack reuses its built view, keeping the loaded form
        // instead of inflating a new one.
        if (rootView != null) {
            return rootView;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The name comes from presetRoom; when it is empty the form's room name is left as it is.
        if (dataFormView != null && !LangUtils.isEmpty(state.getString("DATAFORM_FRAGMENT_ROOM_NAME"))) {
            dataFormView.setRoomName(state.getString("DATAFORM_FRAGMENT_ROOM_NAME"));
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //keep the result until the form is loaded
        if (!pendingRefresh) {
            // requestCode is parked in roomNumber and resultCode in formIndex; onPostExecute of
            // the load task passes them to handleActivityResult once the form is ready and then
            // resets roomNumber to -1.
            this.roomNumber = requestCode;
            this.formIndex = resultCode;
            this.intent = data;
        } else {
            // Once a form has loaded, results go straight to it.
            if (dataFormView != null) {
                dataFormView.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public String getScreenName() {
        return "Rooms";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onDestroy");
        }
    }

    @Override
    public void onPause() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onPause");
        }

        //dismiss the popup
        dismissPopup();

        //hide the soft keyboard
        if (hasFromSketcher()) {
            // The keyboard is only hidden for a fragment opened from the sketcher, and
            // hideKeyboard3 acts only when the focused view is a TextView.
            hideKeyboard3();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onResume");
        }
        // The action bar is rebuilt half a second later. isVisible() is checked when the delay ends, not
        // when the task is posted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    setupActionBar();
                }
            }
        }, 500);
        if (dataFormView != null) {
            // Registered on every resume so the form's group callbacks reach this fragment.
            dataFormView.setGroupsListener(this);
        }

        //the selected room no longer exists
        if (selectedRoomNumber > TotalXML.getInstance().getGroups().countRooms()) {
            // For example, with selectedRoomNumber 4 and only 3 rooms left, the form is cleared
            // and the no-rooms message is shown; with -1 the test is false and the fields are only
            // refreshed.
            selectedRoomNumber = -1;
            if (dataFormView != null) {
                dataFormView.clearForm();
            }
            onNoGroupsAvailable();
        } else {
            //refresh the form fields
            if (dataFormView != null) {
                dataFormView.refreshFields();
            }
        }

        super.onResume();
    }

    @Override
    protected void stopLoading() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("stopLoading");
        }

        // Returns the action bar to a plain title bar, with the custom room button off and an
        // empty title. updateMenus calls this when there are no rooms and the properties hide the
        // rooms menu.
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }

        if (!actionBar.isShowing()) {
            actionBar.show();
        }

        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onSaveInstanceState");
        }

        // Only a true flag is written and the key is otherwise removed, because onCreate treats the
        // key's presence as true and never reads its value. Writing false would still restore the
        // fragment as opened from the sketcher.
        if (fromSketcher) {
            outState.putBoolean("DATAFORM_FRAGMENT_FROM_SKETCHER", true);
        } else {
            outState.remove("DATAFORM_FRAGMENT_FROM_SKETCHER");
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets up action bar to display the 'data menu' spinner as well as the proper backgrounds.
     */
    @SuppressWarnings("deprecation")
    private void setupActionBar() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("setupActionBar");
        }

        // Without an action bar nothing is set up, and no later label update can find the custom
        // view.
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }

        if (!actionBar.isShowing()) {
            actionBar.show();
        }

        // The custom room button takes the place of the title.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = getLayoutInflater();
        if (inflater == null) {
            return;
        }

        // A fresh custom view is inflated on each call, replacing the old one. Any label set
        // earlier is lost, which is why updateMenus runs at the end to relabel it.
        View view = inflater.inflate(R.layout.action_bar_rooms_menu, null);
        View sectionsList = view.findViewById(R.id.data_menu_sections_list);
        // The button starts with the normal background; setDataMenuSectionsListText may switch it
        // to the green one.
        sectionsList.setBackgroundDrawable(getResources().getDrawable(R.drawable.popupfield_bg));

        sectionsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View anchor) {
                // While the fragment is in sketcher mode, taps on the button are ignored.
                if (!fromSketcher) {
                    // setMenuOpen and defaultHeight come from the superclass. When the call
                    // returns true, the list opens after defaultHeight milliseconds; otherwise it
                    // opens at once.
                    if (setMenuOpen(false)) {
                        showDataMenuSectionsListDelayed(anchor, defaultHeight);
                    } else {
                        showDataMenuSectionsList(anchor);
                    }
                }
            }
        });
        actionBar.setCustomView(view);
        updateMenus();
    }

    /**
     * Shows the popup listing the groups (rooms).
     *
     * @param anchor the view on the action bar to anchor the menu
     */
    private void showDataMenuSectionsList(final View anchor) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("showDataMenuSectionsList");
        }

        // A tap while the popup is showing only closes it, so the button toggles the list.
        if (dismissPopup()) {
            return;
        }

        // A new popup is built on each opening, so the menu reloads from the current delegate.
        createPopup();

        final boolean noRooms = TotalXML.getInstance().getGroups().countRooms() < 1;

        // The root view is captured now and used for sizing when the delayed positioning runs.
        final View view = getView();
        // Editing ends and the keyboard is hidden before the popup is positioned 100 ms later.
        dataFormView.endEditing();
        hideKeyboard();

        new Handler().postDelayed(new Runnable() {
            public void run() {
                positionPopup(anchor, view, noRooms);
            }
        }, 100);
    }

    private void showDataMenuSectionsListDelayed(final View anchor, int delayTime) {
        new Handler().postDelayed(new Runnable() {

            public void run() {
                showDataMenuSectionsList(anchor);
            }
        }, delayTime);
    }

    private void positionPopup(View actionBarView, View view, boolean noRooms) {
        // On screens DeviceUtils does not report as normal, or when there is no root view, the
        // size comes from the display. For example, portrait 1080x1920 gives 675x960, and
        // landscape 1920x1080 gives 960x900. Otherwise the popup matches the root view's size.
        if (!DeviceUtils.isNormalScreen(getContext()) || view == null) {
            Context context = getContext();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int orientation = context.getResources().getConfiguration().orientation;
            //portrait
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                int width = (int) ((double) metrics.widthPixels / 1.6);
                popupWindow.setWidth(width);
                popupWindow.setHeight(metrics.heightPixels / 2);
            } else {
                //landscape
                int width = (int) ((double) metrics.widthPixels / 2);
                popupWindow.setWidth(width);
                popupWindow.setHeight((int) ((double) metrics.heightPixels / 1.2));
            }
        } else {
            popupWindow.setWidth(view.getWidth());
            popupWindow.setHeight(view.getHeight());
        }

        // popupWindow must already exist here; the caller creates it first.
        popupWindow.showAsDropDown(actionBarView);
    }

    private void updateMenus() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("updateMenus");
        }

        // Returns early when the fragment is not attached or the model is not loaded.
        if (getActivity() == null || TotalXML.getInstance() == null) {
            return;
        }

        // Ensures a popup exists even before the list is first opened.
        if (popupWindow == null) {
            createPopup();
        }

        if (TotalXML.getInstance().getGroups().countRooms() > 0) {
            // The room's own label is shown only while the groups mapping (the key from
            // createGroupsMapping) is active and a room is selected; otherwise the generic
            // rooms-list text is shown.
            if (dataFormMapping != null &&
                    dataFormMapping.getKey().equals("8fc236d3-194b-429a-8879-b0a22a888ad9") &&
                    selectedRoom != null) {
                String name = TotalXML.getInstance().getGroups().getDescriptionByNum(selectedRoomNumber);
                // The group description falls back to the definition's name when it is empty or
                // equals "other" ignoring case. For example, a description of "Other" for room 2
                // shows selectedRoom.getName(). The fallback is skipped for numbers below 1.
                if ((LangUtils.isEmpty(name) || name.compareToIgnoreCase("other") == 0) && selectedRoomNumber > 0) {
                    name = selectedRoom.getName();
                }
                setDataMenuSectionsListText(name, false);
            } else {
                setDataMenuSectionsListText(getString(R.string.dataform_section_rooms_list), false);
            }
        } else {
            // With no rooms, the properties decide between a plain title bar and the green
            // no-rooms button.
            if (TotalXML.getInstance().getProperties().hidesRoomsMenu()) {
                stopLoading();
            } else {
                setDataMenuSectionsListText(getString(R.string.dataform_section_rooms_list_norooms), true);
            }
        }
    }

    private boolean dismissPopup() {
        // Returns true only when a visible popup was actually closed; showDataMenuSectionsList
        // relies on this to toggle.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }

    @Override
    public boolean onDispatchTouch(MotionEvent event) {
        // createPopup makes the popup neither focusable nor outside-touchable, so it does not
        // close itself on outside taps. Here a touch outside its content closes it and is
        // consumed.
        if (popupWindow != null && popupWindow.isShowing() && UIUtils.isTouchOutsideView(event, popupWindow.getContentView())) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }


    @Override
    public void onSelectedGroupChanged(String description) {
        // Only the button label changes; no form is loaded here.
        setDataMenuSectionsListText(description, false);
    }

    @Override
    public boolean isDataLoaded() {
        //make sure action bar items are visible
        setActionBarItemsVisible(true);
        // Each query also closes the popup; the result itself is the superclass's.
        dismissPopup();
        return super.isDataLoaded();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The action bar is rebuilt 500 ms after the change. Unlike the onResume task, this one
        // does not check isVisible().
        new Handler().postDelayed(new Runnable() {
            public void run() {
                setupActionBar();
            }
        }, 500);

        // The popup is closed at once, since its size came from the old orientation's metrics or
        // view size.
        dismissPopup();
    }


    @Override
    protected void onAnimationFinished(boolean isOpening, boolean isStatic) {

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onAnimationEnded: enter=" + isOpening + ", isLoaded=" + pendingRefresh);
        }

        // On the first opening, before any form has loaded, the form is initialised. A Throwable
        // is printed and swallowed so it does not escape the animation callback.
        if (isOpening && !pendingRefresh) {
            try {
                initDataForm();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (isOpening) {
            setupActionBar();
            setActionBarItemsVisible(true);
            refreshRooms();
        }
    }

    @Override
    public void onDataReset() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onLayoutChanged");
        }
        // The current form values are saved before the visibility update.
        cancelPendingAnimations();
        updateIfVisible();
    }

    public void updateIfVisible() {
        if (!isAdded()) {
        }
    }

    @Override
    public void cancelPendingAnimations() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("save: dfv == null ?" + (dataFormView == null));
        }
        // Saves the form's current values when a form view exists; nothing else happens here.
        if (dataFormView != null) {
            dataFormView.save();
        }
    }

    private void hideKeyboard3() {
        View view = getView();
        if (view != null) {
            // Acts only when the focused view is a TextView, which includes edit fields, and the
            // fragment still has an activity.
            View editText = view.findFocus();
            Context context = getActivity();
            if (editText instanceof TextView && context != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    public void setMenuDelegate(GroupsSource delegate) {
        this.menuDelegate = delegate;
    }


    public boolean hasFromSketcher() {
        return fromSketcher;
    }

    public boolean presetRoom(int roomNumber, String roomName) {
        // Accepts only positive room numbers and an existing state bundle. For example, roomNumber
        // 0 returns false and leaves sketcher mode off. On success, the number and name are picked
        // up later by initDataFormMapping and onCreateView.
        if (roomNumber > 0 && state != null) {
            state.putInt("DATAFORM_FRAGMENT_ROOM_NUMBER", roomNumber);
            state.putString("DATAFORM_FRAGMENT_ROOM_NAME", roomName);
            fromSketcher = true;
            return true;
        }
        return false;
    }

    /**
     * Updates the menus and shows the no rooms message when there are no groups associated with
     * the file.
     */
    public void onNoGroupsAvailable() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onNoGroupsAvailable");
        }

        updateMenus();
        if (dataFormView != null) {
            // The form is cleared only while the groups mapping is active.
            if (dataFormMapping != null && LangUtils.stringsEqual(dataFormMapping.getKey(), "8fc236d3-194b-429a-8879-b0a22a888ad9")) {
                dataFormView.clearForm();
            }
        }

        showLoadingMessage(getString(R.string.rooms_norooms), true);
        // The stored number is reset so a later initDataFormMapping does not select a room from an
        // earlier preset.
        state.putInt("DATAFORM_FRAGMENT_ROOM_NUMBER", -1);
    }

    private void initDataFormMapping() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("initDataFormMapping");
        }

        // The stored number comes from presetRoom, a restored state, or an earlier selection; it
        // defaults to -1.
        int roomNumber = state.getInt("DATAFORM_FRAGMENT_ROOM_NUMBER", -1);
        int roomCount = TotalXML.getInstance().getGroups().countRooms();
        // The no-rooms message is shown, but the selection steps below still run.
        if (roomCount < 1) {
            onNoGroupsAvailable();
        }
        // With no current selection, a stored number is used first, and room 1 is the fallback
        // when rooms exist. For example, a fragment preset to room 3 opens room 3, and one with
        // nothing stored and 2 rooms opens room 1.
        if (selectedRoomNumber <= 0 && roomNumber > -1) {
            DataFormMapping mapping = createGroupsMapping();
            Definition room = getRoom(roomNumber);
            if (mapping != null) {
                selectRoomDataFormMapping(roomNumber, room, mapping);
                updateMenus();
                return;
            }
        } else if (selectedRoomNumber <= 0 && roomCount > 0) {
            DataFormMapping mapping = createGroupsMapping();
            Definition room = getRoom(1);
            if (mapping != null) {
                selectRoomDataFormMapping(1, room, mapping);
                updateMenus();
                return;
            }
        }
        // Otherwise the current room is loaded again with the current mapping;
        // selectRoomDataFormMapping returns at once when that mapping is null.
        selectRoomDataFormMapping(selectedRoomNumber, selectedRoom, dataFormMapping);
        updateMenus();
    }

    private Definition getRoom(int i) {
        // Groups are numbered from 1, so 0 and negative numbers give null without a lookup.
        if (i <= 0) {
            return null;
        }
        return TotalXML.getInstance().getGroups().getGroup(i);
    }

    /**
     * Creates the mapping used for the groups form.
     */
    private DataFormMapping createGroupsMapping() {
        // Each call returns a new mapping. Its key is what updateMenus, onNoGroupsAvailable and
        // onGroupRemoved compare against to tell that the groups form is shown.
        return new DataFormMapping("8fc236d3-194b-429a-8879-b0a22a888ad9", "Groups", "");
    }

    /**
     * Loads the selected room's form in the background. onPreExecute hides and clears the form,
     * doInBackground loads it, and onPostExecute shows it and finishes the deferred work.
     */
    private class LoadRoomDataFormTask extends BaseTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            if (LOG.isLoggable(Log.DEBUG)) {
                LOG.debug("LoadRoomDataFormTask.doInBackground");
            }

            // Exactly one parameter, the room number, is expected.
            if (params.length != 1) {
                return Boolean.FALSE;
            }

            int roomNum = params[0];
            // The fields are read when the task runs, so they reflect the latest selection rather
            // than the one at submit time.
            if (dataFormMapping != null && selectedRoom != null && roomNum > -1) {
                return dataFormView.loadRoomForm(TotalXML.getInstance(), dataFormMapping, roomNum, selectedRoom);
            } else {
                return Boolean.FALSE;
            }

        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (LOG.isLoggable(Log.DEBUG)) {
                LOG.debug("LoadRoomDataFormTask.onPostExecute");
            }

            // When isDetached() is true, the task cancels itself and touches no views.
            if (isDetached()) {
                cancel(true);
                return;
            }

            // On failure the loading message stays, and pendingRefresh stays false.
            if (success) {
                dataFormView.onFormLoaded();
                dataFormView.setVisibility(View.VISIBLE);
                // The superclass's saved state is replayed into the first loaded form only, then
                // dropped so later loads do not restore stale values.
                if (savedInstanceState != null) {
                    dataFormView.restoreState(savedInstanceState);
                    savedInstanceState = null;
                }
                // roomNumber holds a requestCode kept by onActivityResult, and -1 means nothing is
                // pending.
                if (roomNumber > -1) {
                    dataFormView.handleActivityResult(roomNumber, formIndex, intent);
                    roomNumber = -1;
                    intent = null;
                }
                showLoadingMessage(null, false);
                // From now on, activity results go straight to the form, and onAnimationFinished
                // refreshes instead of initialising again.
                pendingRefresh = true;
            }
        }

        @Override
        protected void onPreExecute() {
            if (cancelIfDetached()) {
                return;
            }

            if (LOG.isLoggable(Log.DEBUG)) {
                LOG.debug("LoadRoomDataFormTask.onPreExecute");
            }

            // The loading layout becomes visible while the form view is hidden.
            if (getView() != null) {
                View loadingLayout = getView().findViewById(R.id.loading_layout);
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            }

            dataFormView.setVisibility(View.GONE);
            dataFormView.clearForm();
            // Until this load finishes, activity results are held back instead of reaching a
            // half-built form.
            pendingRefresh = false;
            try {
                // If the loading text cannot be fetched, the error is logged and the task is
                // cancelled before doInBackground.
                showLoadingMessage(getString(R.string.loading), true);
            } catch (Exception e) {
                LOG.errorWithThrowable("LoadRoomDataFormTask", e.getLocalizedMessage(), e);
                cancel(true);
            }
        }
    }

    private void initDataForm() {
        initDataFormMapping();
    }

    private void setActionBarItemsVisible(boolean visible) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("setActionBarItemsVisible");
        }

        // Nothing changes while the fragment is not visible.
        if (!isVisible()) {
            return;
        }

        if (getActionBar() == null) {
            return;
        }

        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        // Also switches the bar to custom-view mode, so the room button replaces the title.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        View view = actionBar.getCustomView();
        if (view != null) {
            if (visible) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void setDataMenuSectionsListText(final String text, final boolean isGreenButton) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("setDataMenuSectionsListText");
        }

        if (getActionBar() == null) {
            return;
        }
        // The custom view is installed by setupActionBar; before that, label updates are dropped.
        View view = getActionBar().getCustomView();
        if (view == null) {
            return;
        }

        TextView textView = (TextView) view
                .findViewById(R.id.data_menu_sections_list_text);
        if (textView != null) {
            // The background is applied to the text's parent, so the whole button changes colour.
            ViewGroup textBottom = (ViewGroup) textView.getParent();
            View bottomIcon = view.findViewById(R.id.data_menu_sections_list_image);

            // The green style is used for the no-rooms button: white centred text with the arrow
            // hidden.
            if (isGreenButton) {

                if (textBottom != null) {
                    textBottom.setBackgroundDrawable(getActivity().getResources().
                            getDrawable(R.drawable.popupfield_green_bg));
                }

                if (bottomIcon != null) {
                    bottomIcon.setVisibility(View.INVISIBLE);
                }

                textView.setTextColor(Color.WHITE);
                textView.setGravity(Gravity.CENTER_HORIZONTAL |
                        Gravity.CENTER_VERTICAL);
            } else {

                if (textBottom != null) {
                    textBottom.setBackgroundDrawable(getActivity().getResources().
                            getDrawable(R.drawable.popupfield_bg));
                }

                if (bottomIcon != null) {
                    // The arrow is hidden in sketcher mode, where the button ignores taps.
                    bottomIcon.setVisibility(fromSketcher ? View.INVISIBLE : View.VISIBLE);
                }

                textView.setTextColor(getActivity().getResources().
                        getColor(R.color.popup_menu_text));
                textView.setGravity(Gravity.LEFT |
                        Gravity.CENTER_VERTICAL);
            }
            textView.setText(text);
        }
    }

    private void setFormMapping(DataFormMapping mapping) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("setFormMapping");
        }
        // The label is refreshed at once because updateMenus reads the mapping key.
        this.dataFormMapping = mapping;
        updateMenus();
    }

    @Override
    public void onGroupIndexChanged(int i) {
        //log the group type change
        Groups source = TotalXML.getInstance().getGroups();
        // An index with no group skips the analytics and naming steps, but the form's groups are
        // still refreshed.
        Definition group = source.getGroup(i);

        if (group != null) {
            // A group typed as a room logs the room event; any other type logs the group event.
            if (LangUtils.stringsEqualIgnoreCase(group.getAttribute(Definition.KEY_TYPE), Definition.TYPE_ROOM)) {
                Analytics.AnalyticsParams params = new Analytics.AnalyticsParams();
                params.put("group_description", group.getName());
                Analytics.logEvent("rooms_add_room", params.build());
                //also set the room name by the room guid if the room name is blank
                String guid = source.getRoomField(i, "INSTANCEGUID");
                // With an empty guid the room name is left untouched.
                if (!LangUtils.isEmpty(guid)) {
                    String roomName = source.resolve("ROOM_NAME", guid);
                    if (LangUtils.isEmpty(roomName)) {
                        // The group's name becomes the room name only when no ROOM_NAME is
                        // resolved for that guid, so a name that already exists is kept.
                        source.setFieldByGuid(group.getName(), "ROOM_NAME", guid);
                    }
                }
            } else {
                Analytics.AnalyticsParams params = new Analytics.AnalyticsParams();
                params.put("group_description", group.getName());
                Analytics.logEvent("groups_add_group", params.build());
            }
        }
        if (dataFormView != null) {
            // The form's group list is refreshed whatever the group's type.
            dataFormView.refreshGroups();
        }
    }

    @Override
    public void onGeoCodeChanged(GeoCode geoCode) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onGeoCodeResult");
        }
        super.onGeoCodeChanged(geoCode);
        // The action-bar items are shown again after the superclass handles the geocode.
        setActionBarItemsVisible(true);
    }

    @Override
    public void onGroupRemoved(int previousIndex) {

        if (dataFormMapping != null && LangUtils.stringsEqual(dataFormMapping.getKey()
                , "8fc236d3-194b-429a-8879-b0a22a888ad9")) {
            // If the current room was removed, the form is cleared, the selection is reset, and
            // room 1 is selected. If an earlier room was removed, the current number shifts down
            // by one. For example, viewing room 3 when room 1 is removed leaves selectedRoomNumber
            // at 2. Removing a later room changes nothing.
            if (selectedRoomNumber == previousIndex) {
                if (dataFormView != null) {
                    dataFormView.clearForm();
                }
                selectedRoomNumber = -1;
                selectedRoom = null;
                state.putInt("DATAFORM_FRAGMENT_ROOM_NUMBER", -1);
                updateMenus();
                // selectRoom clamps to the remaining count and returns when no rooms are left, so
                // the form then stays cleared.
                selectRoom(1);
            } else if (previousIndex < selectedRoomNumber) {
                selectedRoomNumber -= 1;
                if (dataFormView != null) {
                    // The form is told the new number so it keeps addressing the same room.
                    dataFormView.setRoomNumber(selectedRoomNumber);
                }
            }
        }
        if (dataFormView != null) {
            dataFormView.refreshGroups();
        }
    }

    @Override
    public void onGroupAssigned(int newIndex, IDefinition definition) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onRoomSelected: roomNumber=" + newIndex);
        }
        // The popup closes before the new room's form starts loading.
        dismissPopup();
        DataFormMapping mapping = createGroupsMapping();

        if (mapping == null) {
            return;
        }
        // The stored number is written here and again inside selectRoomDataFormMapping.
        state.putInt("DATAFORM_FRAGMENT_ROOM_NUMBER", newIndex);
        selectRoomDataFormMapping(newIndex, (Definition) definition, mapping);
    }


    /**
     * Select the room group in the action bar group list, limited to the number of rooms.
     *
     * @param roomNum the room (group) number to select
     */
    private void selectRoom(final int roomNum) {
        final int roomCount = TotalXML.getInstance().getGroups().countRooms();
        // With no rooms, nothing is selected.
        if (roomCount < 1) {
            return;
        }

        int select = roomNum;
        // A number past the end is clamped to the last room. For example, roomNum 5 with 3 rooms
        // selects room 3.
        if (roomCount < select) {
            select = roomCount;
        }

        Definition room = TotalXML.getInstance().getGroups().getGroup(select);
        if (room != null) {
            onGroupAssigned(select, room);
        }
    }

    /**
     * Recreates the popup and selects the first room when no valid room is selected.
     */
    private void refreshRooms() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("refreshRooms");
        }

        // The popup is rebuilt so the menu reflects the current groups.
        createPopup();

        // Room 1 is loaded when nothing is selected but rooms exist, or when the selection is past
        // the end. For example, selectedRoomNumber 4 with 2 rooms loads room 1.
        boolean select = selectedRoomNumber < 1 && TotalXML.getInstance().getGroups().countRooms() > 0;
        boolean refresh = selectedRoomNumber > 0 && selectedRoomNumber > TotalXML.getInstance().getGroups().countRooms();
        //if there are no rooms selected then select first room if available
        if (select || refresh) {
            final int room = 1;
            Definition definition = getRoom(room);
            selectRoomDataFormMapping(room, definition, createGroupsMapping());
        }
    }

    private void selectRoomDataFormMapping(int newIndex, Definition room, DataFormMapping mapping) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("selectRoomDataFormMapping");
        }
        if (mapping == null) {
            return;
        }

        // The order matters. The mapping is set first so updateMenus sees the groups key.
        // selectedRoom and selectedRoomNumber change before the second updateMenus so the label
        // shows the new room. The stored number is updated last.
        setFormMapping(mapping);
        // dataFormView must be set here; this line has no null check.
        dataFormView.clearForm();
        selectedRoom = room;
        selectedRoomNumber = newIndex;
        updateMenus();
        state.putInt("DATAFORM_FRAGMENT_ROOM_NUMBER", newIndex);

        // A room whose path equals this fixed value shows the no-fields message and closes the
        // quick list panel, without starting a load.
        if (selectedRoom.getPath().equalsIgnoreCase("a9f98354-70fa-4e87-8d3f-43f6d4d2fb31")) {
            showLoadingMessage(getString(R.string.unit_no_fields), true);
            closeQuickListPanel();
        } else if (LangUtils.stringsEqualIgnoreCase(TotalXML.getInstance().getGroups().getRoomField(newIndex, "INSTANCEGUID"), "h4e5e11f-9ee0-4b66-9596-c0e5547c6e00")) {
            showLoadingMessage(getString(R.string.unassigned_labels_no_fields), true);
            closeQuickListPanel();
        } else {
            // The form is loaded for selectedRoomNumber, which was just set to newIndex.
            new LoadRoomDataFormTask().executeTask(new Integer[]{selectedRoomNumber});
        }
    }

    @Override
    public String getScreenTitle() {
        String title;
        // The room label is used whenever a room number is set. Before any selection, the
        // mapping's text is used, and "Rooms" when there is no mapping either.
        if (selectedRoomNumber > -1) {
            title = TotalXML.getInstance().getGroups().getRoomLabel(TotalXML.getInstance(), selectedRoomNumber);
        } else if (dataFormMapping != null) {
            title = dataFormMapping.getText();
        } else {
            title = "Rooms";
        }
        return title;
    }

    //create a popup for groups
    private void createPopup() {
        // Each call builds a new view, switcher and popup, and replaces the references held in
        // menuSwitcher and popupWindow.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.groups_menu_popup_vs, null);

        menuSwitcher = (GroupMenuViewSwitcher) view.findViewById(R.id.groups_popup_view_switcher);
        // The delegate is set before reloadFromDelegate, so the menu content comes from the
        // current menuDelegate.
        menuSwitcher.setGroupMenuDelegate(menuDelegate);
        menuSwitcher.reloadFromDelegate();
        menuSwitcher.setGroupsMenuListener(this);

        PopupToolbarView toolbarView = (PopupToolbarView) view.findViewById(R.id.popup_menu_view);
        configureMenuButtons(toolbarView);

        // The toolbar and the switcher are linked both ways, so toolbar buttons act on the
        // switcher and the switcher can update the toolbar.
        toolbarView.setDelegate(menuSwitcher);
        menuSwitcher.setToolbarView(toolbarView);

        popupWindow = new PopupWindow(view);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.gpw_popup_title_bg));
        // Touchable but not focusable, with the soft keyboard kept hidden while it shows;
        // onDispatchTouch handles outside taps.
        popupWindow.setTouchable(true);
        popupWindow.setClippingEnabled(true);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Configure the menu buttons of the popup toolbar.
     *
     * @param menuView the menu view
     */
    private void configureMenuButtons(final PopupToolbarView menuView) {
        //customize the back button to read Cancel
        View view = menuView.getButton(PopupToolbarView.MenuButtonDef.Back);
        // The button is cast to TextView, so the layout must supply a TextView for Back.
        if (view != null) {
            ((TextView) view).setText("Cancel");
        }

        //apply default button states and update values as appropriate
        int[] buttonState = PopupToolbarView.getDefaultMenuButtonState();
        // Of the five buttons set here, only Edit is shown; any button not listed keeps its
        // default state.
        buttonState[PopupToolbarView.MenuButtonDef.Back.getIndex()] = View.GONE;
        buttonState[PopupToolbarView.MenuButtonDef.Edit.getIndex()] = View.VISIBLE;
        buttonState[PopupToolbarView.MenuButtonDef.Add.getIndex()] = View.GONE;
        buttonState[PopupToolbarView.MenuButtonDef.Done.getIndex()] = View.GONE;
        buttonState[PopupToolbarView.MenuButtonDef.Ok.getIndex()] = View.GONE;

        menuView.setButtonStates(buttonState);
    }
}
