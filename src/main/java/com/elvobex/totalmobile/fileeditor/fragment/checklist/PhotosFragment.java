/*
 * Shows the photo sections of the active TotalXML document in one of two modes: a single photo
 * form bound into a PhotoFormView, or a photo grid that is either a flat grid of locked photos or
 * a list of forms with a nested grid each, chosen by gridType. A slide animation switches between
 * the modes. Photo slots are filled through camera or gallery intents; the returned image goes
 * through ImageProcessTask, and its onProcessed callback renames the slot's photo, flushes the XML
 * and refreshes thumbnails. Three background tasks share fragment fields: GridLoadTask rebuilds
 * photoItems and sets gridLoaded, FormLoadTask binds currentForm and currentPhoto into the form
 * view, and PhotoRefreshTask swaps one thumbnail. The open form number and grid visibility are
 * kept in state, and a pending camera or picker target is written in onSaveInstanceState and read
 * back in onCreate so a result that arrives after recreation still reaches its photo slot.
 */
package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elvobex.analytics.Analytics;

import com.elvobex.log.TaggedLogger;
import com.elvobex.model.CompSlots;
import com.elvobex.model.Comps;
import com.elvobex.model.FormItem;
import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.FormManager;
import com.elvobex.model.FormModel;
import com.elvobex.model.PhotoFormDefinitions;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.ImageProcessTask;
import com.elvobex.totalmobile.fileeditor.PhotoViewActivity;
import com.elvobex.totalmobile.fileeditor.fragment.PhotoReorderFragment;
import com.elvobex.totalmobile.fileeditor.fragment.QuickListAddEditFragment;
import com.elvobex.totalmobile.fileeditor.menu.PhotosMenuPopupWindow;
import com.elvobex.totalmobile.fileeditor.view.PhotoFormView;
import com.elvobex.totalmobile.preferences.PhotoActionPref;
import com.elvobex.totalmobile.preferences.PhotoGridTypePref;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.ImageTools;
import com.elvobex.util.LangUtils;
import com.elvobex.util.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the popup menu callback, the form view's listener and request handler, the reorder
 * listener and the image processing listener, so most user actions come back into this class
 * through these interface methods.
 */
public class PhotosFragment extends FormFragment implements PhotosMenuPopupWindow.PopupCallback, PhotoFormView.PhotoFormListener, PhotoFormView.ActivityRequestHandler, PhotoReorderFragment.ReorderListener, ImageProcessTask.ImageProcessListener {
    private static final TaggedLogger LOG = TaggedLogger.forTag("PhotosFragment");
    /**
     * Request codes for the camera and gallery intents; onActivityResult compares the incoming
     * request code with these two to decide whether the result must be run through
     * ImageProcessTask.
     */
    private static final int TAKE_PICTURE = 33;
    private static final int PICK_PHOTO = 44;

    private PhotoFormView photoFormView;
    private View photoGridContainer;
    private GridView allPhotosGrid;
    private ListView byFormList;

    private FormModel currentForm;
    private BasePhotoItem currentPhoto;
    /**
     * Thumbnail list for the grids, one PhotoItem per photo slot in getAllPhotos order.
     * GridLoadTask replaces it with a new list on a background thread and fills it under its own
     * lock, and getPhotoItemsForForm reads it under the same lock.
     */
    private List<PhotoItem> photoItems;
    /**
     * Fixed once in onCreate from the layout type; updateGridVisibility shows either the flat grid
     * or the grouped list based on it.
     */
    private PhotoGridTypePref gridType;

    private GridLoadTask gridLoadTask;
    private PhotosMenuPopupWindow popupMenu;

    /**
     * Set in selectInitialForm and read by getGridColumns, so column counts use the default false
     * value until a form has been selected.
     */
    private boolean isNormalOrPhoneScreen = false;
    /**
     * gridLoaded is cleared in GridLoadTask.onPreExecute and set in onPostExecute; formLoaded is
     * set by FormLoadTask and cleared when the view is created or destroyed, which lets
     * selectInitialForm run its full selection only once per view.
     */
    private boolean gridLoaded = false;
    private boolean formLoaded = false;

    /**
     * The destination file and photo slot for a pending camera or gallery request. Both are set
     * before the intent is launched; the file is cleared once the result is handed to
     * ImageProcessTask, while targetPhoto stays until onProcessed uses it.
     */
    private File targetPhotoFile;
    private BasePhotoItem targetPhoto;

    private boolean isPhone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the grid type pref
        TotalXML xml = TotalXML.getActiveInstance();
        // Inspection layouts get the flat grid of all photos; every other layout gets the list
        // grouped by form.
        gridType = xml.getLayout().isInspection() ? PhotoGridTypePref.All : PhotoGridTypePref.ByForm;

        // Restore the XML state
        TotalXML.restoreInstanceState(savedInstanceState);

        // The XML state is restored first so that getActiveInstance here can see the restored
        // document; the pending target is rebuilt only when a file path was saved.
        if (savedInstanceState != null && TotalXML.getActiveInstance() != null) {
            String photoFilePath = savedInstanceState.getString("KEY_TARGET_PHOTO_FILE");
            if (!LangUtils.isEmpty(photoFilePath)) {
                targetPhotoFile = new File(photoFilePath);

                int formNum = savedInstanceState.getInt("KEY_TARGET_PHOTOFORM");
                // The saved value is the photo's getIndex(), so a saved 3 selects items.get(2).
                int targetPhotoIdx = savedInstanceState.getInt("KEY_TARGET_PHOTO") - 1;

                FormItem targetForm = TotalXML.getActiveInstance().getForms().findForm(formNum);
                // When the saved form number no longer resolves to a FormModel, the file is
                // dropped and targetPhoto stays null, so the pending request is left without a
                // destination.
                if (targetForm instanceof FormModel) {
                    targetPhoto = ((FormModel) targetForm).getItems().get(targetPhotoIdx);
                } else {
                    targetPhotoFile = null;
                }
            }
        }

        // Also called in onCreateView and onAnimationFinished; this first call registers the menu
        // before any view exists.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onCreateView");

        // Initialize page state
        formLoaded = false;

        // The layout is inflated with no parent, so its root layout params are not taken from the
        // container.
        rootView = inflater.inflate(R.layout.photos_fragment_content, null);

        // Bind the subviews
        bindViews(rootView);

        setHasOptionsMenu(true);
        // The loading message stays up until FormLoadTask.onPostExecute or
        // GridLoadTask.onPostExecute clears it.
        showLoadingMessage(getContext().getString(R.string.loading), true);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected void stopLoading() {
        ActionBar ab = getActionBar();
        if (ab == null) {
            return;
        }

        if (!ab.isShowing()) {
            ab.show();
        }
        ab.setDisplayShowCustomEnabled(false);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onActivityResult");
        }
        // Camera and gallery results are handed to ImageProcessTask before the form view sees
        // them; any other request code, such as the viewer's 55, skips this block.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TAKE_PICTURE) {       // Handle a resize on camera picture
                onCameraResult();
            } else if (requestCode == PICK_PHOTO) {  // Handle add from image picker
                onPhotoPicked(data);
            }
        }
        // When the form view has no field views yet, the request code, result code and data are
        // parked in roomNumber, formIndex and intent; FormLoadTask.onPostExecute replays them once
        // the form is bound. Otherwise the result goes straight to the form view.
        if (photoFormView == null || !photoFormView.hasFieldViews()) {
            roomNumber = requestCode;
            formIndex = resultCode;
            intent = data;
        } else if (photoFormView != null) {
            photoFormView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public synchronized boolean onProcessed(boolean success, final File processedOutputFile) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onPostProcessImage");
        }
        if (processedOutputFile == null) {
            return false;
        }

        if (!success) {
            processedOutputFile.delete();
            UIUtils.showProcessingErrorDialog(getActivity());
            return false;
        }

        try {
            ImageTools.getExifRotation(processedOutputFile);
            targetPhoto.setName(processedOutputFile.getName());
            onPhotoUpdated(targetPhoto);
            TotalXML xml = TotalXML.getActiveInstance();
            if (xml != null) {
                // Only comparable-like form types have a Comps collection; its type is derived
                // from the photo form's type, and a null collection is skipped.
                if (PhotoFormDefinitions.FormDef.FormType.isComparableLike(targetPhoto.getSection().getFormDef().getFormType())) {
                    Comps comps = xml.getComps(Comps.CompFormType.fromPhotoFormType(targetPhoto.getSection().getFormDef().getFormType()));
                    if (comps != null)
                        comps.addMissingComps();
                }
            }
            TotalXML.getActiveInstance().flush();
        } catch (Throwable t) {
            LOG.errorWithThrowable("onPostProcessImage", "Unable to update photo view", t);
            processedOutputFile.delete();
        }

        return true;
    }

    @Override
    public void onResult(int i, int i1, Intent intent) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onDialogResult: requestCode=" + i + ", resultCode=" + i1);
        }

        photoFormView.handleActivityResult(i, i1, intent);

        if (i == 1) {
            quickListView.onAddItemResult(intent);
        } else if (i == 2) {
            quickListView.onEditItemResult(intent);
        }
    }

    @Override
    public boolean onDispatchTouch(MotionEvent ev) {
        // Consumes a touch outside a showing popup so it only dismisses the popup and does not
        // reach the views behind it.
        if (null != popupMenu && popupMenu.isShowing() && popupMenu.isOutsideTouch(ev)) {
            popupMenu.dismiss();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.action_grid_form:
                toggleGrid();
                break;
            case R.id.action_reorder_photos:
                showReorderDialog();
                break;
            default:
                processed = false;

                break;
        }

        // The menu is closed only for the two actions handled here. super.onOptionsItemSelected is still called for
        // every item.
        if (processed) {
            setMenuOpen(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isDataLoaded() {
        // Dismissing a showing popup is a side effect of this check; the loaded state itself comes
        // from the superclass.
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }

        return super.isDataLoaded();
    }

    @Override
    public void cancelPendingAnimations() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("save: pfv == null ?" + (photoFormView == null));
        }
        // Only refreshes the form view; nothing animated is stopped here.
        if (photoFormView != null) {
            photoFormView.refresh();
        }
    }

    @Override
    public void onPause() {
        // photoFormView is used without a null check, so onPause relies on bindViews having run in
        // onCreateView.
        photoFormView.onPause();
        // Stores the open form's number before super.onPause so that selectInitialForm can reopen it.
        if (currentForm != null) {
            state.putInt("PHOTOS_FRAGMENT_PHOTOFORM_NUM", currentForm.getNumber());
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onStart");
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onStop");
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Cleared so that after the view is recreated selectInitialForm picks a form again instead
        // of returning false at once.
        formLoaded = false;
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onDestroyView");
        }
        if (photoFormView != null) {
            photoFormView.clearForm();
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onResume");
        }
        // The action bar is set up after a 400 ms delay, and only if isVisible() is true by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVisible()) {
                    setupActionBar();
                    updateActionBarTitle();
                }
            }
        }, 400);
        // The form view is shown and resumed at once, independent of the delayed action bar setup
        // above.
        photoFormView.showForm();
        photoFormView.onResume();
    }

    @Override
    public void onFormsReordered() {
        // Reloads thumbnails after a reorder, keeping the grid shown or hidden as it is now.
        loadPhotoGrid(isGridShown());
    }

    @Override
    public void onDestroy() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onDestroy");
        }
        // Adapters are detached before recycleBitmaps so no row of either list still binds a
        // thumbnail that is about to be recycled.
        if (allPhotosGrid != null) {
            allPhotosGrid.setAdapter(null);
        }
        if (byFormList != null) {
            byFormList.setAdapter(null);
        }

        recycleBitmaps();

        // The running grid load is cancelled last; a replacement started by loadPhotoGrid
        // overwrites gridLoadTask without cancelling the earlier one.
        if (gridLoadTask != null) {
            gridLoadTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Load the appropriate photo grid
     */
    private void loadPhotoGrid(boolean showGrid) {
        // Starts a new GridLoadTask over every photo slot; showGrid tells the finished task
        // whether to reveal the grid container or hide it. Nothing happens without an activity or
        // an open XML document.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        List<BasePhotoItem> photos = getAllPhotos();
        if (photos == null) {
            return;
        }

        gridLoadTask = new GridLoadTask(activity, showGrid);
        gridLoadTask.executeTask(photos);
    }

    private boolean hasForms() {
        // True only when the XML has a form manager whose photo form list is non-empty; it decides
        // the popup style and the action bar title.
        TotalXML xml = TotalXML.getActiveInstance();
        boolean hasForms = false;
        if (xml == null || xml.getForms() == null) {
            hasForms = false;
        } else {
            FormManager fm = xml.getForms();
            if (fm.getPhotoForms() != null && fm.getPhotoForms().size() > 0) {
                hasForms = true;
            }
        }

        return hasForms;
    }

    private void clearForm() {
        // Drops the bound form and any target photo; the form view is cleared but keeps its
        // visibility.
        if (photoFormView != null) {
            photoFormView.clearForm();
        }
        currentForm = null;
        currentPhoto = null;
    }

    /**
     * Show or hide the grid drop down
     */
    private void toggleGrid() {
        View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }

        View loadingView = fragmentView.findViewById(R.id.loading_layout);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // The container being GONE means this toggle is about to show the grid.
        boolean gridShown = photoGridContainer.getVisibility() == View.GONE;
        if (gridShown) {

            hideKeyboard();
            // The grid slides in at once when thumbnails are ready or no load was ever started;
            // while a load is running, its progress dialog is shown instead and the container
            // stays hidden until that load finishes. state records the requested mode either way.
            if (gridLoaded || gridLoadTask == null) {
                animateFormView(true);
            } else {
                gridLoadTask.showProgressDialog();
            }
            state.putBoolean("PHOTOS_FRAGMENT_SHOW_GRID", true);
        } else {
            animateFormView(false);
            state.putBoolean("PHOTOS_FRAGMENT_SHOW_GRID", false);
        }
    }

    /**
     * Initialize all subviews
     */
    private void bindViews(View parentView) {
        // True when the screen is at least 600 dp; getThumbnailSize uses it to pick 4 columns and
        // 5 landscape rows instead of 3 and 4.
        isPhone = !DeviceUtils.isSmallerThanDp(getActivity(), 600);
        photoGridContainer = parentView.findViewById(R.id.photo_grid_container);
        allPhotosGrid = (GridView) parentView.findViewById(R.id.photo_grid_all);
        allPhotosGrid.setVerticalScrollBarEnabled(false);
        byFormList = (ListView) parentView.findViewById(R.id.photo_grid_byform);
        photoFormView = (PhotoFormView) parentView.findViewById(R.id.photoform_view);
        // The fragment handles the form view's activity requests, listener callbacks and quick
        // list requests, so results for them come back through onActivityResult and onResult.
        photoFormView.setActivityReuquestHandler(this);
        photoFormView.setPhotoFormViewListener(this);
        photoFormView.setQuickListHandler(this);
        initQuickListView();
    }

    /**
     * Toggle grid view
     */
    private void setGridShown(boolean showGrid) {
        // true goes through toggleGrid, which animates the grid in from a hidden state; false
        // makes the container visible directly with no animation, which is how
        // GridLoadTask.onPostExecute reveals a finished grid.
        if (showGrid) {
            toggleGrid();
        } else {
            photoGridContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onAnimationFinished(boolean wasGridVisible, boolean wasFormVisible) {
        if (wasGridVisible) {
            loadPhotoGrid(selectInitialForm());
            setupActionBar();
        }

        setHasOptionsMenu(true);
    }

    /**
     * Load the selected form's view and populate it with data
     */
    private void showSelectedForm() {
        // Always animates, so the grid container is hidden at once and the form view is made
        // visible when loading ends.
        loadFormView(true);
    }

    /**
     * Returns screen name
     */
    @Override
    public String getScreenName() {
        return "Photos";
    }

    /**
     * Returns default title
     */
    @Override
    public String getScreenTitle() {
        // The open form's shortened description is the title; with no form, or an empty
        // description, the plain Photos string is used.
        if (currentForm != null && !LangUtils.isEmpty(currentForm.getDescription())) {
            return shortenFormName(currentForm.getDescription(), true);
        }

        return getString(R.string.photos);
    }

    /**
     * Selects the form to show first and returns whether the grid should be shown
     */
    private boolean selectInitialForm() {
        // Runs its selection once per view; later calls return false without touching currentForm.
        if (formLoaded) {
            return false;
        }

        FormManager formManager = TotalXML.getActiveInstance().getForms();

        int lastFormNum = state.getInt("PHOTOS_FRAGMENT_PHOTOFORM_NUM");
        boolean showGrid = state.getBoolean("PHOTOS_FRAGMENT_SHOW_GRID");
        // A saved request to show the grid counts only when some form holds a locked photo.
        showGrid &= hasPhotosInAnyForm();

        isNormalOrPhoneScreen = DeviceUtils.isNormalScreen(getActivity()) || DeviceUtils.isPhoneSizedScreen(getActivity());

        // Restores the form that was open when the fragment paused; onFormDeleted stores -1 so
        // this lookup is skipped after the last form is removed.
        if (lastFormNum > -1) {
            FormItem form = formManager.findForm(lastFormNum);

            if (form instanceof FormModel) {
                currentForm = (FormModel) form;
            }
        }

        // Whether a default form still has to be loaded behind the grid or message
        boolean loadDefaultForm = false;
        // When no form holds locked photos, or a saved form was found, a form is shown. A saved
        // form loads with animation only when the grid is not to be shown; otherwise the first
        // photo form is used if getFormCount reports any (inspection layouts always report 1);
        // with no forms at all the no-photos message is shown and a default form is still looked
        // up below.
        if (!hasPhotosInAnyForm() || currentForm != null) {
            if (currentForm != null) {
                loadFormView(!showGrid);
            } else if (getFormCount() > 0) {
                currentForm = formManager.getPhotoForms().get(0);
                loadFormView(true);
                showGrid = false;
            } else if (!TotalXML.getActiveInstance().getLayout().isInspection()) {
                showLoadingMessage(getString(R.string.photos_nophotos), true);
                showGrid = false;
                loadDefaultForm = true;
            } else {
                currentForm = formManager.getFormsOfType(PhotoFormDefinitions.FormDef.FormType.Adhoc).get(0);
                loadFormView(false);
                showGrid = false;
            }
        } else {

            // Locked photos exist and no saved form was found, so the grid is forced on and a
            // default form is loaded behind it.
            showGrid = true;
            loadDefaultForm = true;
        }

        // The default form is loaded without animation, so the grid container keeps its
        // visibility: the first Adhoc form on inspection layouts, otherwise the first photo form
        // if any exist.
        if (loadDefaultForm) {
            if (TotalXML.getActiveInstance().getLayout().isInspection()) {
                currentForm = formManager.getFormsOfType(PhotoFormDefinitions.FormDef.FormType.Adhoc).get(0);
                loadFormView(false);
            } else if (formManager.getPhotoForms() != null && formManager.getPhotoForms().size() > 0) {
                currentForm = formManager.getPhotoForms().get(0);
                loadFormView(false);
            }
        }

        setupActionBar();

        return showGrid;
    }

    /**
     * Show or hide grid
     */
    private void updateGridVisibility() {
        // Does nothing once the fragment has no activity, is detached or is being removed.
        Context context = getActivity();
        if (context == null) {
            return;
        }

        if (isDetached() || isRemoving()) {
            return;
        }

        View emptyText = rootView.findViewById(R.id.empty_textview);
        emptyText.setVisibility(View.GONE);

        // Both lists are hidden first and only the one matching gridType is shown, so a grid type
        // change never leaves both visible.
        allPhotosGrid.setVisibility(View.GONE);
        byFormList.setVisibility(View.GONE);

        if (gridType == PhotoGridTypePref.All) {
            allPhotosGrid.setVisibility(View.VISIBLE);
        } else if (gridType == PhotoGridTypePref.ByForm) {
            byFormList.setVisibility(View.VISIBLE);
        }

        allPhotosGrid.setNumColumns(getGridColumns());

        // Before the first load finishes, only the running task's progress dialog is shown. After
        // it, the flat grid with no locked photos shows the empty text instead, and otherwise both
        // lists get new adapters built from photoItems, the flat one keeping only locked slots.
        if (!gridLoaded) {
            if (gridLoadTask != null) {
                gridLoadTask.showProgressDialog();
            }
        } else if (!hasMissingPhotos() && gridType == PhotoGridTypePref.All) {
            emptyText.setVisibility(View.VISIBLE);
            allPhotosGrid.setVisibility(View.GONE);
        } else if (!photoItems.isEmpty()) {
            allPhotosGrid.setAdapter(new PhotoGridAdapter(getActivity(), photoItems, false));
            byFormList.setAdapter(new PhotoGroupAdapter(getActivity(), getAllForms()));
        }
    }

    /**
     * Load the presenter with the selected photo form
     */
    private void loadFormView(boolean animate) {
        // animate hides the grid container at once and makes FormLoadTask show the form view when
        // it ends. currentForm must already be set, since the task binds it and the debug log
        // reads it.
        if (animate) {
            View gridContainer = photoGridContainer;
            if (gridContainer != null) {
                gridContainer.setVisibility(View.GONE);
            }
        }
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.info("Display Form " + currentForm.getFormCode() + "/" + currentForm.getSectionCode());
        }

        FormLoadTask loadTask = new FormLoadTask(animate);
        loadTask.executeTask();

    }

    /**
     * Opens the photo's form if it has a photo, otherwise takes or picks a photo for it.
     */
    private void handlePhotoTap(PhotoItem item, PhotoActionPref action) {
        // A locked slot opens its form with that photo as the target. For any other slot the form
        // view may handle the action itself; if it does not, a device without a camera always
        // picks from the gallery, Camera takes a photo, and anything else picks.
        BasePhotoItem photo = item.getPhoto();
        if (photo == null) {
            return;
        }

        if (photo.isLocked()) {
            FormModel form = photo.getSection();
            if (form != null) {
                openPhoto(form, photo);
            }
        } else {
            boolean defaultAction = photoFormView == null || !photoFormView.actionForPhoto(photo, action);

            if (defaultAction) {
                if (!DeviceUtils.hasCamera(getActivity())) {
                    pickPhoto(photo);
                } else if (action == PhotoActionPref.Camera) {
                    takePhoto(photo);
                } else {
                    pickPhoto(photo);
                }
            }
        }
    }

    /**
     * The picker's intent data and the prepared file go to ImageProcessTask with this fragment as
     * listener; the file is cleared so a later result cannot reuse it, while targetPhoto stays for
     * onProcessed.
     */
    private void onPhotoPicked(Intent data) {
        ImageProcessTask.processFromIntent(getActivity(), data, targetPhotoFile, PhotosFragment.this);
        targetPhotoFile = null;
    }

    /**
     * Start a background task to resize the photo
     */
    private void onCameraResult() {
        // The camera has already written into targetPhotoFile, so the task processes that file in
        // place; the field is then cleared.
        new ImageProcessTask(getActivity(),PhotosFragment.this).
                execute(targetPhotoFile);
        targetPhotoFile = null;
    }

    private void openFormById(int formNum) {
        openForm(formNum, true);
    }

    /**
     * Reopening the form that is already open only closes the grid if it is shown. Otherwise the
     * target photo is dropped and the form looked up; a missing form, or one that is not a
     * FormModel and fails the cast, is logged and nothing loads. autoShowGrid becomes
     * loadFormView's animate flag, and state records the form with the grid off.
     */
    private void openForm(int formNum, boolean autoShowGrid) {
        try {
            FormManager formManager = TotalXML.getActiveInstance().getForms();
            FormModel form = (FormModel) formManager.findForm(formNum);
            if (currentForm != null && currentForm == form){
                if (isGridShown()) {
                    toggleGrid();
                }
                return;
            }
            currentPhoto = null;
            currentForm = form;
            setBusy(true);

            if (currentForm == null) {
                LOG.errorIn("openForm", "Unable to find photo form " + formNum);
                return;
            }
        } catch (Throwable t) {
            LOG.errorWithThrowable("onCreate", "Unable to get photo form", t);
            return;
        }
        loadFormView(autoShowGrid);
        state.putInt("PHOTOS_FRAGMENT_PHOTOFORM_NUM", formNum);
        state.putBoolean("PHOTOS_FRAGMENT_SHOW_GRID", false);
    }

    /**
     * Opens a form with a specific photo as the target, so FormLoadTask uses
     * setFormDataWithTarget; state then records the form with the grid off.
     */
    private void openPhoto(FormModel form, BasePhotoItem photo) {
        try {

            currentForm = form;

            if (currentForm == null) {
                LOG.errorIn("openForm", "Unable to find photo form " + form.getNumber());
                return;
            }
            currentPhoto = photo;
        } catch (Throwable t) {
            LOG.errorWithThrowable("onCreate", "Unable to get photo form", t);
            return;
        }
        showSelectedForm();
        state.putInt("PHOTOS_FRAGMENT_PHOTOFORM_NUM", form.getNumber());
        state.putBoolean("PHOTOS_FRAGMENT_SHOW_GRID", false);
    }

    /**
     * Determine if a tap is on the left or right side of the given view. Default is left
     */
    private boolean isTouchOnLeftHalf(View v, float x, float y) {
        // Splits the view by its diagonals rather than at the midpoint. On a 200 by 200 view, a
        // touch at (150, 30) has x greater than y and x plus y of 180, below the width, so it
        // counts as left; at (150, 100) the sum is 250, not below the width but at least the
        // height, so it counts as right; at (20, 50) neither test matches and the default left
        // stays.
        int width = v.getWidth();
        int height = v.getHeight();

        boolean leftSide = true;

        if (x > y && x + y < width) {
            leftSide = true;
        } else if (x + y >= height) {
            leftSide = false;
        }

        return leftSide;
    }

    /**
     * Action in the photo grid
     */
    private void handleGridTouch(PhotoItem item, View v, float x, float y) {
        // The left region runs the preferred photo action from preferences and the right region
        // runs the other one, so a Camera preference makes a right-side tap open the gallery.
        boolean left = isTouchOnLeftHalf(v, x, y);
        PhotoActionPref camPref = TOTALMobilePreferences.getPreferences().getPhotoAction();
        PhotoActionPref opposite = camPref == PhotoActionPref.Camera ? PhotoActionPref.Gallery
                : PhotoActionPref.Camera;
        if (left) {
            handlePhotoTap(item, camPref);
        } else {
            handlePhotoTap(item, opposite);
        }
    }

    /**
     * Request code 55 matches neither TAKE_PICTURE nor PICK_PHOTO, so the viewer's result only
     * goes through the form view routing in onActivityResult.
     */
    private void openPhotoViewer(PhotoItem item) {
        Intent viewer = new Intent(getContext(), PhotoViewActivity.class);
        viewer.putExtra("PhotoView.imagePath", item.getPhoto().getFile().getAbsolutePath());
        viewer.putExtra("PhotoView.imageDesc", item.getPhoto().getValue());
        startActivityForResult(viewer, 55);
    }

    /**
     * Shorten the form name for showing when a form is open
     */
    private String shortenFormName(String fullName, boolean deductable) {
        // Remove 'Digital' and format '##'
        String reducedName = fullName.replaceAll("Digital/", "");
        reducedName = reducedName.replaceAll("Digital ", "");
        reducedName = reducedName.replaceAll("Digital", "");
        reducedName = reducedName.replaceAll("##", "#");

        if (deductable) {
            reducedName = reducedName.replaceAll("Photograph", "Photo");
            reducedName = reducedName.replaceAll("Comparable", "Comp");
            reducedName = reducedName.replaceAll("Minimal", "Min");
            reducedName = reducedName.replaceAll("Wide Format", "Wide");
            reducedName = reducedName.replaceAll("Panoramic Format", "Pano");
            reducedName = reducedName.replaceAll("Large", "Lg");
            reducedName = reducedName.replaceAll("Medium", "Md");
            reducedName = reducedName.replaceAll("Small", "Sm");
            reducedName = reducedName.replaceAll("Narrative", "Nar.");
            reducedName = reducedName.replaceAll("Addendum", "Adden.");
        }

        return reducedName;
    }

    /**
     * Retrieve all forms with photo sections
     */
    private List<FormModel> getAllForms() {
        // Returns null without an active document or form manager; PhotoGroupAdapter treats a null
        // list as zero rows.
        if (TotalXML.getActiveInstance() == null)
            return null;

        FormManager fm = TotalXML.getActiveInstance().getForms();
        if (fm == null) {
            return null;
        }

        return fm.getPhotoForms();
    }

    /**
     * Returns the number of photo forms in the active form
     */
    private int getFormCount() {
        // Inspection layouts report 1 before any form lookup; other layouts report the size of the
        // photo form list.
        TotalXML xml = TotalXML.getActiveInstance();

        if (xml.getLayout().isInspection()) return 1;

        if (xml == null || xml.getForms() == null) {
            return 0;
        }

        return xml.getForms().getPhotoForms().size();
    }

    /**
     * Returns true if any photo sections have photos
     */
    private boolean hasPhotosInAnyForm() {
        // Inspection layouts look only at Adhoc forms. The scan returns true at the first locked
        // slot, so its cost depends on where the first locked photo sits.
        FormManager fm = TotalXML.getActiveInstance().getForms();
        if (fm == null) {
            return false;
        }

        List<FormModel> photoForms;
        if (TotalXML.getActiveInstance().getLayout().isInspection()) {
            photoForms = fm.getFormsOfType(PhotoFormDefinitions.FormDef.FormType.Adhoc);
        } else {
            photoForms = fm.getPhotoForms();
        }
        if (photoForms == null) {
            return false;
        }

        for (FormModel photoForm : photoForms) {
            for (BasePhotoItem photo : photoForm.getItems()) {

                if (photo.isLocked()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Return the photo items only for the given form
     */
    private List<PhotoItem> getPhotoItemsForForm(FormModel form) {
        // Returns a new list every time. If no grid has loaded, photoItems is set to an empty list
        // as a side effect and nothing matches. Items are matched by equality of the photo's
        // section with form.
        List<PhotoItem> items = new ArrayList<>();
        if (form == null) {
            return items;
        }

        if (photoItems == null) {
            photoItems = new ArrayList<>();
            return items;
        }

        // Holding the lock on the current list keeps GridLoadTask from adding to it while this
        // copy is made.
        synchronized (photoItems) {
            for (PhotoItem item : photoItems) {
                if (item.getPhoto() != null && form.equals(item.getPhoto().getSection())) {
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Retrieve all photos from the XML
     */
    private List<BasePhotoItem> getAllPhotos() {
        // The order here, form by form and slot by slot, is the order of photoItems and so of the
        // flat grid.
        if (TotalXML.getActiveInstance() == null || !TotalXML.getActiveInstance().isOpen()) {
            return null;
        }

        List<BasePhotoItem> photos = new ArrayList<>();
        FormManager fm = TotalXML.getActiveInstance().getForms();

        if (TotalXML.getActiveInstance().getLayout().isInspection()) {
            // Inspection layouts take only the first Adhoc form's slots.
            photos.addAll(fm.getFormsOfType(PhotoFormDefinitions.FormDef.FormType.Adhoc).get(0).getItems());
        } else if (fm != null && fm.getPhotoForms() != null) {
            for (FormModel f : fm.getPhotoForms()) {
                photos.addAll(f.getItems());
            }
        }

        return photos;
    }

    /**
     * Load a thumbnail for the given photo
     */
    private Bitmap loadThumbnail(BasePhotoItem photo) {
        // The thumbnail is requested at 85 percent of getThumbnailSize, so a 300 px size asks for
        // 255 px. Returns null without an activity, without an active document or when no grid
        // image file comes back.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        Bitmap thumb = null;
        int modifiedThumbSize = (int) (getThumbnailSize() * .85);

        File thumbFile = null;
        if (TotalXML.getActiveInstance() != null) {
            thumbFile = ImageTools.getGridImage(TotalXML.getActiveInstance().getAttachmentFile(photo), modifiedThumbSize);
        }
        if (thumbFile != null) {
            thumb = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
        }

        return thumb;
    }

    /**
     * Return the default thumbnail size
     */
    private int getThumbnailSize() {
        // The isPhone flag is set in bindViews from !isSmallerThanDp(getActivity(), 600). When it is true,
        // the grid uses 4 columns and 5 landscape rows, otherwise 3 and 4.
        int numCols = isPhone ? 4 : 3;
        int numRowsLand = isPhone ? 5 : 4;

        int interSpacePort = getResources().getDimensionPixelOffset(R.dimen.photo_grid_horizontal_spacing);
        int marginTop = getResources().getDimensionPixelOffset(R.dimen.davinci_group_margin_top_main);

        // Both sizes use the larger and smaller screen sides, so the result does not depend on the
        // current orientation.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int maxDim = Math.max(dm.heightPixels, dm.widthPixels);
        int minDim = Math.min(dm.heightPixels, dm.widthPixels);

        // With isPhone true on a 1080 by 1920 screen, 8 px spacing and 16 px margin: small is
        // (1080 - (32 - 32)) / 4 = 270 and large is (1920 - (40 - 32)) / 5 = 382 after integer
        // division, so 382 is returned.
        int smallThumbSize = (minDim - (numCols * interSpacePort - marginTop * 2)) / numCols;
        int largeThumbSize = (maxDim - ((numRowsLand) * interSpacePort - marginTop * 2)) / (numRowsLand);

        int thumb = Math.max(smallThumbSize, largeThumbSize);

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("getThumbnailSize: smallThumbSize=" + smallThumbSize + ", largeThumbSize=" + largeThumbSize);
        }

        return thumb;
    }

    /**
     * Return more columns for landscape view
     */
    private int getGridColumns() {
        Configuration config = getResources().getConfiguration();
        // isNormalOrPhoneScreen is set in selectInitialForm from isNormalScreen or
        // isPhoneSizedScreen. Such screens get 4 columns in landscape and 3 otherwise. Other
        // screens get 5 in landscape, 4 in portrait, and 5 for an undefined orientation.
        int gridColumns = (isNormalOrPhoneScreen ? 3 : 5);

        if (isNormalOrPhoneScreen) {
            gridColumns = (config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3);
        } else { // other screens
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                gridColumns = 5;
            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridColumns = 4;
            }
        }

        return gridColumns;
    }

    /**
     * Returns true if any photo is locked
     */
    private boolean hasMissingPhotos() {
        // Scans all slots including null entries and returns true at the first locked one;
        // updateGridVisibility uses it to choose between the empty text and the flat grid.
        List<BasePhotoItem> photos = getAllPhotos();
        if (photos == null) {
            return false;
        }

        for (BasePhotoItem photo : photos) {
            if (photo != null && photo.isLocked()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only Comparables and SubjectInterior forms show the dialog, and both do so identically; for
     * any other type the dialog is built but never shown.
     */
    private void showReorderDialog() {
        if (currentForm == null) {
            return;
        }

        // The field being typed in keeps its text now, on its slot; losing focus after the move
        // would write it to the slot's new photo
        photoFormView.clearFocus();
        PhotoFormDefinitions.FormDef.FormType formType = currentForm.getFormDef().getFormType();
        PhotoReorderFragment dialog = new PhotoReorderFragment();
        dialog.setFormType(formType);
        dialog.setReorderListener(this);

        FragmentManager fragmentManager = getFragmentManager();
        if (formType == PhotoFormDefinitions.FormDef.FormType.Comparables) {
            if (fragmentManager != null) {
                dialog.show(fragmentManager, PhotoReorderFragment.class.getName());
            }
        } else if (formType == PhotoFormDefinitions.FormDef.FormType.SubjectInterior) {
            // Show the dialog
            if (fragmentManager != null) {
                dialog.show(fragmentManager, PhotoReorderFragment.class.getName());
            }
        }
    }

    /**
     * Refresh grids if photo is updated
     */
    @Override
    public void onPhotoUpdated(BasePhotoItem photo) {

        // A full grid reload is used when no grid has loaded yet or when the photo belongs to a
        // major form; otherwise only that photo's thumbnail is reloaded. The photo must have a
        // section, since it is read without a null check.
        if (photoItems == null || photo.getSection().isMajorForm()) {
            loadPhotoGrid(isGridShown());
            return;
        }

        PhotoRefreshTask refreshTask = new PhotoRefreshTask();
        refreshTask.execute(photo);
    }

    /**
     * Update a photo bitmap in the photo item list
     *
     * @return true if the photo was updated
     */
    private boolean updatePhotoBitmap(BasePhotoItem photo, Bitmap photoBitmap) {
        // Replaces the bitmap of the first item whose photo equals the given one and stops there;
        // false when nothing matches or there are no items.
        boolean updated = false;
        if (photoItems != null && photo != null) {
            for (PhotoItem item : photoItems) {
                if (photo.equals(item.getPhoto())) {
                    item.setBitmap(photoBitmap);
                    updated = true;
                    break;
                }
            }
        }
        return updated;
    }

    /**
     * When a photo is deleted we must reload grids
     */
    @Override
    public void onPhotoDeleted(BasePhotoItem photo) {

        // Deletions follow the same split as updates: a full reload for major forms or before the
        // first load, otherwise a single-thumbnail refresh.
        if (photoItems == null || photo.getSection().isMajorForm()) {
            loadPhotoGrid(isGridShown());
            return;
        }

        PhotoRefreshTask refreshTask = new PhotoRefreshTask();
        refreshTask.execute(photo);
    }

    /**
     * Handles a form being added to the form list view.
     *        Automatically open the form if there are none
     */
    @Override
    public void onFormAdded(FormModel newForm) {
        updateActionBarTitle();
        // When the added form is the only one, it is opened right away and the popup that added it
        // is closed.
        if (getFormCount() == 1 && newForm != null) {
            openFormById(newForm.getNumber());

            if (popupMenu != null && popupMenu.isShowing()) {
                popupMenu.dismiss();
            }
        }

        loadPhotoGrid(isGridShown());

        // The analytics parameter is the new form's form code and section code joined by a colon.
        Analytics.AnalyticsParams params = new Analytics.AnalyticsParams();
        params.put("photos_add_form_type", newForm
                .getFormCode() + ":" + newForm.getSectionCode());
        Analytics.logEvent("photos_add_form", params.build());
    }

    /**
     * Handles a form being deleted from the form list view.
     *        Automatically select a new form or show the grid
     */
    @Override
    public void onFormDeleted(boolean lastFormInList, FormModel deletedForm) {

        // Deleting the last form clears the open form, stores -1 so selectInitialForm skips the
        // lookup, hides the form view, shows the no-photos message and reloads the grid hidden.
        // Deleting a form that is not the open one only reloads the grid.
        if (lastFormInList) {
            clearForm();
            state.putInt("PHOTOS_FRAGMENT_PHOTOFORM_NUM", -1);
            if (photoFormView != null) {
                photoFormView.setVisibility(View.GONE);
            }

            showLoadingMessage(getString(R.string.photos_nophotos), true);
            updateActionBarTitle();

            loadPhotoGrid(false);
        } else if (currentForm != null && !currentForm.equals(deletedForm)) {
            loadPhotoGrid(isGridShown());
        } else {
            clearForm();
            state.putInt("PHOTOS_FRAGMENT_PHOTOFORM_NUM", -1);
            // The open form was deleted. When the grid is hidden, showGrid is true and the first
            // remaining form opens with animation; the grid reload gets the opposite flag, so it
            // keeps the grid's current visibility.
            boolean showGrid = !isGridShown();

            // Select first
            FormManager formMgr = TotalXML.getActiveInstance().getForms();
            if (formMgr != null) {
                List<FormModel> photoForms = formMgr.getPhotoForms();
                if (photoForms != null && photoForms.size() > 0 && photoForms.get(0) != null) {
                    openForm(photoForms.get(0).getNumber(), showGrid);
                }
            }

            loadPhotoGrid(!showGrid);
        }
    }

    /**
     * Listener for popup menu selection
     */
    @Override
    public void onFormSelected(int formNum) {
        // The popup is closed before opening the form so it does not stay over the form view while
        // it loads.
        if (null != popupMenu) {
            popupMenu.dismiss();
        }
        openFormById(formNum);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Column counts depend on orientation, so the grids get new adapters and columns before
        // the form view handles the change.
        updateGridVisibility();

        if (photoFormView != null) {
            photoFormView.handleConfigurationChange(newConfig);
        }

        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }

        // On extra large screens the busy state is cleared after a configuration change.
        if (DeviceUtils.isXLargeScreen(getActivity()))
            setBusy(false);
    }

    @Override
    public void onCloseRequested() {
        if (photoFormView != null) {
            photoFormView.onCloseRequested();
        }

        super.onCloseRequested();
    }

    /**
     * These handlers forward quick list and field results to the form view and drop them while it
     * is null.
     */
    @Override
    public void onEditItem(Intent data) {
        if (photoFormView != null)
            photoFormView.onEditItem(data);
    }

    @Override
    public void onFieldResult(Intent data) {
        if (photoFormView != null) {
            photoFormView.onFieldResult(data);
        }
    }

    @Override
    public void onResult(Intent data) {
        if (photoFormView != null) {
            photoFormView.onResult(data);
        }
    }

    @Override
    public void onOpenField(String fieldName, String value) {
        if (photoFormView != null) {
            photoFormView.onOpenField(fieldName, value);
        }
    }

    /**
     * Take a new photo to add to the given photo
     */
    private void takePhoto(BasePhotoItem photo) {
        // Needs an Activity context and camera permission; when the permission check returns false
        // the method stops, and the target fields are left as they were.
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) getContext();
        if (!UIUtils.checkOrRequestPermission(Manifest.permission.CAMERA, activity, true)) {
            return;
        }

        TotalXML xml = TotalXML.getActiveInstance();
        if (xml == null) {
            return;
        }

        // Store the target photo
        targetPhoto = photo;
        targetPhotoFile = ImageTools.newXmlImageFile(xml);

        xml.getForms().findFormOf(targetPhoto);

        // Open the camera
        Intent takePhotoIntent = ImageTools.createCameraIntent(getActivity(), targetPhotoFile);

        // Without an app for the camera intent a dialog is shown, and the target fields stay set
        // to the unused file.
        if (DeviceUtils.canHandleIntent(getActivity(), takePhotoIntent)) {
            Analytics.logEvent("photos_take_photo", null);
            startActivityForResult(takePhotoIntent, TAKE_PICTURE);
        } else {
            UIUtils.showNoAppDialog(getActivity());
        }
    }

    /**
     * Select an existing photo from the gallery to add to the given photo
     */
    private void pickPhoto(BasePhotoItem photo) {
        // Unlike takePhoto, no permission is checked before launching the gallery picker.
        TotalXML xml = TotalXML.getActiveInstance();
        if (xml == null) {
            return;
        }

        targetPhoto = photo;
        targetPhotoFile = ImageTools.newXmlImageFile(xml);

        Intent choosePhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (DeviceUtils.canHandleIntent(getActivity(), choosePhotoIntent)) {
            Analytics.logEvent("photos_choose_photo", null);
            startActivityForResult(choosePhotoIntent, PICK_PHOTO);
        } else {
            UIUtils.showNoAppDialog(getActivity());
        }
    }

    @Override
    public void onReorderFinished(boolean shouldResort) {
        // A resort clears and hides the form view and reloads the grid hidden; afterwards the form
        // is shown again in every case, the loading message is cleared and the form view becomes
        // visible unless the grid container is visible.
        if (shouldResort) {
            showLoadingMessage("Loading", true);
            photoFormView.setVisibility(View.GONE);
            photoFormView.clearForm();
            loadPhotoGrid(false);
        }

        photoFormView.showForm();
        showLoadingMessage(null, false);
        if (photoGridContainer.getVisibility() != View.VISIBLE) {
            photoFormView.setVisibility(View.VISIBLE);
        }

        // The popup lists forms in their order, so its model is reloaded after any reorder.
        if (popupMenu != null) {
            popupMenu.reloadModel();
        }
    }

    /**
     * Update the title of the action bar for the grid or the current form
     */
    private void updateActionBarTitle() {
        if (getActivity() == null) {
            return;
        }

        // Options are invalidated first so onPrepareOptionsMenu updates the grid toggle icon and
        // reorder item. The title then follows this order: grid shown, a form open, any photo
        // forms present, and otherwise the add-page prompt in the add-form style.
        invalidateOptions();
        if (isGridShown()) {
            setMenuTitle(getString(R.string.photos_allphotos), false);
            return;
        }
        if (currentForm != null && !isGridShown()) {
            setMenuTitle(shortenFormName(currentForm.getDescription(),true), false);
            return;
        }

        ActionBar ab = getActionBar();
        if (ab != null) {
            if (hasForms()) {
                setMenuTitle("Photos", false);
            } else {
                setMenuTitle(getString(R.string.photos_addpage), true);
            }
        }
    }

    /**
     * Sets the title of the menu
     */
    private void setMenuTitle(String title, boolean addForm) {
        // Only acts on the custom view installed by setupActionBar; without it the title stays
        // unchanged. addForm gives a green background, hides the image and centres white text;
        // otherwise the normal background, image and left-aligned menu text color are restored.
        if (getActionBar() != null) {

            View menuView = getActionBar().getCustomView();
            if (menuView == null) {
                return;
            }

            RelativeLayout holder = (RelativeLayout) menuView.findViewById(R.id.photos_menu_container);
            TextView menuTitle = (TextView) menuView.findViewById(R.id.photos_menu_text);
            View imageView = menuView.findViewById(R.id.photos_menu_image);

            if (addForm) {
                if (holder != null) {
                    holder.setBackgroundDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.popupfield_green_bg));
                }

                if (imageView != null) {
                    imageView.setVisibility(View.INVISIBLE);
                }
                if (menuTitle != null) {
                    menuTitle.setTextColor(Color.WHITE);
                    menuTitle.setGravity(Gravity.CENTER);
                }

            } else {
                if (holder != null) {
                    holder.setBackgroundDrawable(getActivity().getResources()
                            .getDrawable(R.drawable.popupfield_bg));
                }

                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                }
                if (menuTitle != null) {
                    menuTitle.setTextColor(getActivity().getResources().getColor(R.color.popup_menu_text));
                    menuTitle.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                }
            }

            if (menuTitle != null) {
                menuTitle.setText(title);
            }
        }
    }

    /**
     * Creates the options menu and adds the menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onCreateOptionsMenu");
        }
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.photos_menu, menu);

        MenuItem grid = menu.findItem(R.id.action_grid_form);
        // The grid toggle starts hidden. onPrepareOptionsMenu shows it when getFormCount() is above 0.
        if (grid != null) {
            grid.setVisible(false);
        }
    }

    /**
     * Updates the options menu based on gridview
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onPrepareOptionsMenu");
        }

        // The toggle shows the mode it switches to: the grid icon while a form is shown and the
        // list icon while the grid is shown.
        MenuItem mapItem = menu.findItem(R.id.action_grid_form);
        boolean gridShown = isGridShown();
        if (!gridShown) {
            mapItem.setIcon(R.drawable.ic_toolbar_photogrid);
            mapItem.setTitle(R.string.ab_photos_tooltip_grid);

        } else {
            mapItem.setIcon(R.drawable.ic_toolbar_list);
            mapItem.setTitle(R.string.ab_photos_tooltip_form);
        }

        // Show the grid toggle if there are photo forms
        mapItem.setVisible((getFormCount() > 0));

        MenuItem reorderItem = menu.findItem(R.id.action_reorder_photos);

        // Reorder is offered only with a form open, the grid hidden and the form type
        // SubjectInterior or Comparables, the same types showReorderDialog will show the dialog
        // for.
        if (currentForm != null && !gridShown) {
            // Enable/Disable reorder button based on the form type
            PhotoFormDefinitions.FormDef.FormType formType = currentForm.getFormDef().getFormType();
            if (formType == PhotoFormDefinitions.FormDef.FormType.SubjectInterior ||
                    formType == PhotoFormDefinitions.FormDef.FormType.Comparables) {
                reorderItem.setVisible(true);
            } else {
                reorderItem.setVisible(false);
            }
        } else {
            reorderItem.setVisible(false);
        }
    }

    /**
     * Returns true if the photo grid is showing. False if Form is showing.
     */
    public boolean isGridShown() {
        // False before bindViews has run, so callers made before the view exists treat the form as
        // showing.
        return photoGridContainer != null && photoGridContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Slides the grid container in or out
     */
    private void animateFormView(final boolean show) {
        // Showing makes the container visible before it slides down and hides the form view when
        // the slide ends; hiding makes the form view visible when the slide starts and hides the
        // container when it ends. Both update the title at the end.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (show)
            photoGridContainer.setVisibility(View.VISIBLE);

        Animation anim;
        if (show) {
            anim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_down);
        } else {
            anim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_up);
        }
        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (show) {
                    if (photoGridContainer != null) {
                        photoGridContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (photoFormView != null) {
                        photoFormView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (show) {
                    if (photoFormView != null) {
                        photoFormView.setVisibility(View.GONE);
                    }
                } else {
                    if (photoGridContainer != null) {
                        photoGridContainer.setVisibility(View.GONE);
                    }
                }

                updateActionBarTitle();
            }
        };
        anim.setAnimationListener(listener);

        if (photoGridContainer != null) {
            photoGridContainer.startAnimation(anim);
        }
    }

    /**
     * Sets up the custom ActionBar view.
     */
    private void setupActionBar() {
        // Installs a newly inflated title view on every call, so any title set on the previous
        // view is lost until updateActionBarTitle runs at the end.
        ActionBar ab = getActionBar();
        if (ab == null) {
            return;
        }
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = getLayoutInflater();
        if (inflater == null) {
            return;
        }
        View titleContainer = inflater.inflate(R.layout.action_bar_photos_menu,
                null);
        View menuContainer = titleContainer
                .findViewById(R.id.photos_menu_container);

        // On normal sized screens the menu container is stretched to the full action bar width.
        if (DeviceUtils.isNormalScreen(getActivity())) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) menuContainer.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            menuContainer.setLayoutParams(layoutParams);
        }
        if (menuContainer != null) {

            menuContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                        // When setMenuOpen(false) returns true, the popup is opened after
                        // defaultHeight milliseconds through showMenuDelayed; otherwise it opens
                        // at once.
                        if (setMenuOpen(false)) {
                            showMenuDelayed(v, defaultHeight);
                        } else {
                            showMenu(v);
                        }
                }
            });
        }

        ab.setCustomView(titleContainer);
        updateActionBarTitle();
    }

    /**
     * Show the popup menu in the view
     */
    private void showMenu(View view) {
        // The popup is created once and reused, and its selected form is refreshed on each show.
        // With no photo forms it is shown through showAt with false; otherwise through show,
        // anchored on the fragment's root view.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (popupMenu == null) {
            popupMenu = new PhotosMenuPopupWindow(activity, this);
        }

        View anchor = getView();
        popupMenu.setSelectedForm(currentForm);

        if (!hasForms()) {
            popupMenu.showAt(view, anchor, false);
        } else {
            popupMenu.show(view, anchor);
        }
    }

    /**
     * Show the action bar menu after a handler delay
     */
    private void showMenuDelayed(final View anchorView, int delay) {
        // A new Handler is created on the calling thread, so this must be called on a thread with
        // a looper, as the click handler is.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                showMenu(anchorView);
            }
        }, delay);
    }

    /**
     * Class to show progress while individual photos are loaded into grid
     */
    private class GridLoadTask extends BaseTask<List<BasePhotoItem>, Integer, Integer> {

        private Context context;
        private ProgressDialog progressDialog;
        private boolean showGrid;
        private boolean showDialog = false;

        public GridLoadTask(Context context, boolean showGrid) {
            super();
            this.context = context;
            this.showGrid = showGrid;
            // The dialog is created only if the grid is already visible or this load is meant to
            // show it, so a background refresh of a hidden grid shows no progress.
            showDialog = isGridShown() || showGrid;
        }

        @Override
        protected Integer doInBackground(List<BasePhotoItem>... params) {
            // A null list returns -1; since only a null result is skipped in onPostExecute, this
            // still marks the grid as loaded.
            if (params[0] == null) {
                return -1;
            }

            // The field is replaced with an empty list at the start, so readers during the load
            // see only the items added so far.
            photoItems = new ArrayList<>();

            ArrayList<BasePhotoItem> items = (ArrayList<BasePhotoItem>) params[0];
            int itemSize = items.size();
            int itemNum = 0;
            long startTime = System.currentTimeMillis();
            for (final BasePhotoItem photo : items) {
                itemNum++;

                // The loading dialog shows after half-a-second
                if (System.currentTimeMillis() - startTime > 500 && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showProgressDialog();
                        }
                    });
                }
                synchronized (photoItems) {
                    Bitmap thumb = loadThumbnail(photo);
                    photoItems.add(new PhotoItem(photo, thumb));
                }

                // Percent of items processed, truncated: item 3 of 8 gives 37.
                publishProgress((int) ((itemNum + .0f) / itemSize * 100));
            }
            publishProgress(100);
            return itemNum;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == null) {
                return;
            }

            // Old adapters are dropped before updateGridVisibility builds new ones from the
            // finished list.
            gridLoaded = true;
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            allPhotosGrid.setAdapter(null);
            byFormList.setAdapter(null);
            PhotosFragment.this.updateGridVisibility();

            // A load meant to show the grid makes the container visible and clears the loading
            // message; any other load hides the container.
            if (showGrid) {
                PhotosFragment.this.setGridShown(false);
                showLoadingMessage(null, false);
            } else {
                photoGridContainer.setVisibility(View.GONE);
            }

            updateActionBarTitle();
        }

        /**
         * Shows nothing when this task created no dialog.
         */
        public void showProgressDialog() {
            // Loading dialog shows only if not finished
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            // A detached fragment returns here, leaving gridLoaded unchanged and skipping the
            // superclass step.
            if (cancelIfDetached()) {
                return;
            }

            PhotosFragment.this.gridLoaded = false;

            if (showDialog) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading Photo Grid");
                progressDialog.setMax(100);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // toggleGrid flips based on the container's current visibility.
                        if (showGrid) { // If we clicked grid, go back to form
                            PhotosFragment.this.toggleGrid();
                        }
                    }
                });
            }

            super.onPreExecute();
        }
    }

    /**
     * Loads the selected form into the form view in the background
     */
    private class FormLoadTask extends BaseTask<Void, Void, Boolean> {

        private boolean animate = true;
        private ProgressDialog progressDialog = null;

        public FormLoadTask(boolean animate) {
            super();
            this.animate = animate;
        }

        @Override
        protected void onPreExecute() {
            if (cancelIfDetached()) {
                return;
            }
            showLoadingMessage(getString(R.string.loading), true);
            photoFormView.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // With a target photo the form is bound focused on that photo; otherwise the whole
            // form is bound.
            if (currentPhoto != null) {
                photoFormView.setFormDataWithTarget(TotalXML.getActiveInstance(), currentForm, currentPhoto);
            } else {
                photoFormView.setFormData(TotalXML.getActiveInstance(), currentForm);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // A saved form view state is restored once and then dropped; only a fresh load
                // clears and shows the form and sets formLoaded.
                if (savedInstanceState != null) {
                    photoFormView.restoreState(savedInstanceState);
                    savedInstanceState = null;
                } else {
                    photoFormView.clearForm();
                    photoFormView.showForm();
                    formLoaded = true;
                }

                // roomNumber above -1 means onActivityResult parked a result while the form view
                // was not ready; resetting it and the intent makes the replay happen only once.
                if (roomNumber > -1) {
                    photoFormView.handleActivityResult(roomNumber, formIndex, intent);
                    intent = null;
                    roomNumber = -1;
                }

                showLoadingMessage(null, false);
                // Without animate the form view stays hidden here, as when a form is loaded behind
                // the grid.
                if (animate) {
                    photoFormView.setVisibility(View.VISIBLE);
                }
                updateActionBarTitle();
            }

            // Post the dismiss event to ensure dialog is dismissed when shown
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Reloads the thumbnail of a single photo and refreshes the grouped list
     */
    private class PhotoRefreshTask extends BaseTask<BasePhotoItem, Void, Boolean> {

        private PhotoRefreshTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(BasePhotoItem... params) {
            // Exactly one non-null photo is required; anything else returns false and leaves the
            // grids unchanged.
            if (params == null || params.length != 1 || params[0] == null) {
                return false;
            }

            return updatePhotoBitmap(params[0], loadThumbnail(params[0]));
        }

        @Override
        protected void onPostExecute(Boolean res) {
            if (res) {
                // Both lists get new adapters built from photoItems, so they show the updated
                // PhotoItem; the flat grid's filters out unlocked slots. While a grid load runs,
                // that load's onPostExecute builds them instead.
                PhotosFragment.this.updateGridVisibility();
            }
        }
    }

    /**
     * Adapter for the grid containing a list of photos to display
     */
    private class PhotoGridAdapter extends BaseAdapter {

        private List<PhotoItem> items = new ArrayList<>();
        private LayoutInflater inflater;
        private Drawable placeholder;

        public PhotoGridAdapter(Context context, List<PhotoItem> items, boolean includeMissing) {
            inflater = LayoutInflater.from(context);
            this.items.addAll(items);
            if (!includeMissing) {
                keepLockedItems();
            }
            // The placeholder drawable comes from preferences and is shared by every empty cell of
            // this adapter.
            placeholder = TOTALMobilePreferences.getPreferences().getSplitPhotoDrawable(context);
        }

        /**
         * Removes unlocked items from the grid
         */
        private void keepLockedItems() {
            List<PhotoItem> missingItems = new ArrayList<>();

            for (PhotoItem item : items) {
                if (item.getPhoto() == null || !item.getPhoto().isLocked()) {
                    missingItems.add(item);
                }
            }

            items.removeAll(missingItems);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View rowView, ViewGroup parent) {
            // Subviews are cached as tags keyed by their own ids so reused cells skip the lookups.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.photo_grid_photoview,
                        parent, false);
                rowView.setTag(R.id.picture, rowView.findViewById(R.id.picture));
                rowView.setTag(R.id.form_cell_photoexpand, rowView.findViewById(R.id.form_cell_photoexpand));
                rowView.setTag(R.id.text, rowView.findViewById(R.id.text));
            }

            ImageView picture = (ImageView) rowView.getTag(R.id.picture);
            ImageView expandIcon = (ImageView) rowView.getTag(R.id.form_cell_photoexpand);
            TextView overlay = (TextView) rowView.getTag(R.id.text);
            overlay.setVisibility(View.VISIBLE);
            overlay.setBackgroundColor(Color.argb(170, 0, 0, 0));
            // Listeners are set again on every bind so they capture this position. ACTION_DOWN
            // returns true so the view keeps receiving the gesture and gets ACTION_UP, where the
            // action runs with the touch coordinates.
            picture.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        PhotoItem item = (PhotoItem) PhotoGridAdapter.this.getItem(position);
                        handleGridTouch(item, v, event.getX(), event.getY());
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // The expand icon opens the full-size viewer instead of taking or picking a photo.
            expandIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        PhotoItem item = (PhotoItem) PhotoGridAdapter.this.getItem(position);
                        PhotosFragment.this.openPhotoViewer(item);
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            PhotoItem item = (PhotoItem) getItem(position);

            // A cell shows its thumbnail and expand icon only when it has a bitmap and a locked
            // photo; otherwise the placeholder shows and the icon is hidden.
            if (item.getBitmap() == null || item.getPhoto() == null || !item.getPhoto().isLocked()) {
                picture.setImageDrawable(placeholder);
                expandIcon.setVisibility(View.GONE);
            } else {
                picture.setImageBitmap(item.getBitmap());
                expandIcon.setVisibility(View.VISIBLE);
            }

            // Comp photos are captioned with the comp's AD_ADDR1 value for the comp number taken
            // from the label. With no address the caption is the type's default name and the
            // number, such as the comparable default name followed by " 2" for label "2"; other
            // types get an empty name before the number.
            if (item.isCompPhoto()) {
                int compNumber = item.getFormIndex();
                TotalXML xml = TotalXML.getActiveInstance();

                String address = null;
                if (xml != null) {
                    if(item.getPhoto() != null) {
                        if (item.getPhoto().getSection() != null && item.getPhoto().getSection().getFormDef() != null)
                            address = xml.getComps(Comps.CompFormType.fromPhotoFormType(item.getPhoto().getSection().getFormDef().getFormType()))
                                    .getCompFieldValue(compNumber, "AD_ADDR1");
                    }
                }

                if (!LangUtils.isEmpty(address)) {
                    overlay.setText(address);
                } else {
                    String compName = "";
                    if (item.getFormType() == PhotoFormDefinitions.FormDef.FormType.Comparables) {
                        compName = getString(R.string.comp_defaultname);
                    } else if (item.getFormType() == PhotoFormDefinitions.FormDef.FormType.Rentals) {
                        compName = getString(R.string.rental_defaultname);
                    } else if (item.getFormType() == PhotoFormDefinitions.FormDef.FormType.Listings) {
                        compName = getString(R.string.listing_defaultname);
                    }
                    overlay.setText(compName + " " + compNumber);
                }
            } else if (LangUtils.isEmpty(item.getDescription())) {
                overlay.setVisibility(View.INVISIBLE);
            } else {
                overlay.setText(item.getDescription());
            }

            return rowView;
        }
    }

    /**
     * Adapter for the grid containing a list of photos by group (exterior, neighborhood, etc)
     */
    private class PhotoGroupAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<FormModel> forms;

        public PhotoGroupAdapter(Context context, List<FormModel> modelItems) {
            inflater = LayoutInflater.from(context);
            this.forms = modelItems;
        }

        @Override
        public int getCount() {
            return forms == null ? 0 : forms.size();
        }

        @Override
        public Object getItem(int position) {
            return forms == null ? null : forms.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int groupPosition, View rowView, ViewGroup parent) {
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.photo_grid_photogroup,
                        parent, false);
                rowView.setTag(R.id.photo_title, rowView.findViewById(R.id.photo_title));
                rowView.setTag(R.id.photo_photogrid, rowView.findViewById(R.id.photo_photogrid));
            }

            TextView formName = (TextView) rowView.getTag(R.id.photo_title);
            GridView groupGrid = (GridView) rowView.getTag(R.id.photo_photogrid);
            // Nested grids follow the same column rule as the flat grid.
            groupGrid.setNumColumns(getGridColumns());

            FormModel form = (FormModel) getItem(groupPosition);
            if (form == null) {
                return rowView;
            }
            formName.setText(shortenFormName(form.getDescription(), true));

            groupGrid.setAdapter(new PhotoGridAdapter(getActivity(), getPhotoItemsForForm(form), true));

            return rowView;
        }
    }

    /**
     * Container for a photo and its corresponding thumbnail bitmap
     */
    private class PhotoItem {
        private BasePhotoItem photo;
        private Bitmap bitmap;

        public PhotoItem(BasePhotoItem photo, Bitmap bitmap) {
            this.photo = photo;
            this.bitmap = bitmap;
        }

        public int getFormIndex() {
            // The label is the comp number, and an empty label gives -1; a non-empty label that is
            // not an integer makes Integer.parseInt throw.
            return LangUtils.isEmpty(photo.getLabel()) ? -1 : Integer.parseInt(photo.getLabel());
        }

        public PhotoFormDefinitions.FormDef.FormType getFormType() {
            if (photo.getSection() != null && photo.getSection().getFormDef() != null) {
                return photo.getSection().getFormDef().getFormType();
            }
            return null;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public BasePhotoItem getPhoto() {
            return photo;
        }

        public String getDescription() {
            return photo.getValue();
        }

        public boolean isCompPhoto() {
            // Comp photos are those whose section is a CompSlots.
            return photo.getSection() instanceof CompSlots;
        }

        public void recycle() {
            // After recycling, the field is nulled so cells show the placeholder rather than a
            // recycled bitmap.
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = null;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /**
     * Runs bitmap.recycle() on all PhotoItems and runs the garbage collector
     */
    private void recycleBitmaps() {
        // run() is called directly, so the recycling happens synchronously on the calling thread,
        // before onDestroy cancels the grid task.
        new Runnable() {

            @Override
            public void run() {

                if (photoItems == null) {
                    return;
                }

                try {
                    for (PhotoItem item : photoItems) {
                        if (item != null) {
                            item.recycle();
                        }
                    }
                    // Garbage collection is requested only after all bitmaps are recycled; any
                    // exception is logged and the remaining items are skipped.
                    System.gc();
                } catch (Throwable tr) {
                    LOG.warnWithThrowable("recycleBitmaps: exception=" + tr.getLocalizedMessage(), tr);
                }
            }
        }.run();
    }

    @Override
    public void startQuickListRequest(PhotoFormView photoFormView, Intent intent, int requestCode) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null){
            return;
        }
        QuickListAddEditFragment customPhotoAddFragment = new QuickListAddEditFragment();
        customPhotoAddFragment
                .setListener(this);

        customPhotoAddFragment.setRequestCode(requestCode);
        customPhotoAddFragment.loadArguments(intent);
        customPhotoAddFragment.show(fragmentManager, "QuickListAddEditFragment");
    }

    @Override
    public void startPhotoRequest(PhotoFormView figureFormView, Intent intent,
                                  int requestCode) {
        // The result comes back through onActivityResult, which passes it to the form view, or
        // parks it when the form view has no field views yet.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFormView != null) {
            photoFormView.saveState(outState);
        }

        // These keys are read back in onCreate to reconnect a camera or picker result with its photo
        // after the fragment is recreated.
        if (targetPhotoFile != null) {
            outState.putString("KEY_TARGET_PHOTO_FILE", targetPhotoFile.getAbsolutePath());
        }
        if (targetPhoto != null) {
            // The index is written as getIndex(). onCreate subtracts 1 from it to get the list position.
            outState.putInt("KEY_TARGET_PHOTO", targetPhoto.getIndex());
            if (targetPhoto.getSection() != null) {
                outState.putInt("KEY_TARGET_PHOTOFORM", targetPhoto.getSection().getNumber());
            }
        }
        // The XML state is saved last; onCreate restores it before reading the target keys so the
        // form lookup finds the restored forms.
        TotalXML.saveInstanceState(outState);
    }
}
