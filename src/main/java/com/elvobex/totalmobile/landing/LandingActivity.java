/*
 * Hosts the landing screen: a file list in the content area, a sliding sidebar menu behind it, and
 * a toolbar whose drawer toggle also serves as a back arrow. onCreate initialises the application,
 * places FilesFragment, builds the sidebar, and starts a ResourceUpdater either at once or after
 * the storage permission answer arrives. Smart Start and the phone-sized deleted-files list are
 * pushed onto the fragment back stack over the file list. While one is shown, the slider and its
 * handle are turned off, and handleBackPress pops it and turns them back on. Callbacks from the
 * fragments, the sidebar and the updater all land here and are routed to the menu fragment or to
 * refreshContent.
 */
package com.elvobex.totalmobile.landing;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvobex.log.ErrorLog;
import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Layout;
import com.elvobex.sketcher.sketchpro.LicenseStorage;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileApplication;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.TOTALMobilePreferenceActivity;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.remoteconfig.RemoteConfigHelper;
import com.elvobex.totalmobile.dropbox.DropboxHelper;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.totalmobile.fileeditor.FileEditorActivity;
import com.elvobex.totalmobile.migration.MessageDialog;
import com.elvobex.totalmobile.properties.AppPropertiesStore;
import com.elvobex.totalmobile.properties.LegacyStorageState;
import com.elvobex.totalmobile.sync.submit.FNCSettings;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.ImageTools;
import com.elvobex.util.LangUtils;
import com.elvobex.util.RecoveryFiles;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenuDrawerLayout;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import com.elvobex.analytics.Analytics;

/**
 * Acts as the listener for Smart Start create requests, resource update results, sidebar events,
 * file counts, deleted-file selection, permission results and the account dialog.
 */
public class LandingActivity extends SlidingFragmentActivity
        implements SmartStartFragment.FileCreateListener, ResourceUpdater.UpdateListener, SidebarFragment.SidebarListener,
                FilesFragment.CountListener, DeletedFilesFragment2.SelectionListener, ActivityCompat.OnRequestPermissionsResultCallback,
                AccountFragment.AccountDialogListener
{
    private static final TaggedLogger log = TaggedLogger.forTag("LandingActivity");

    /**
     * Created in setupSlidingMenu and null until then, which is why the count and refresh
     * callbacks check it before forwarding.
     */
    private SidebarFragment menuFragment;
    /**
     * Wraps the sliding menu so it can be handed to ActionBarDrawerToggle, which expects a
     * DrawerLayout.
     */
    private SlidingMenuDrawerLayout drawerLayout;
    /**
     * Its drawer indicator is turned off while Smart Start is shown, so the toolbar shows the back
     * arrow set in onCreate. handleBackPress turns it back on.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Assigned inside onCreate before setupSlidingMenu runs; every transaction and back-stack
     * check in this class goes through it.
     */
    private FragmentManager fragmentManager;

    /**
     * Look for version change and log
     */
    private void checkVersion() {
        String lastVersion = TOTALMobilePreferences.getPreferences().getLastRunVersion();
        // A null stored version means nothing was recorded yet, so a first run logs no change;
        // only a stored value that differs from the build number counts as a version change.
        if (lastVersion!=null && !lastVersion.equals(TOTALMobileConstants.buildNumber)) {
            if (log.isLoggable(Log.DEBUG))
                log.debug("checkVersion: new version");
            ErrorLog.logMessage(LandingActivity.class.getSimpleName(), "checkVersion", TOTALMobileConstants.LogActivityType.ActivityTypeVersionChange.getResult(), TOTALMobileConstants.buildNumber, false);
        }

        // Store latest version
        TOTALMobilePreferences.getPreferences().setLastRunVersion(TOTALMobileConstants.buildNumber);
    }

    /*************************************************
     *
     * PRIVATE: sendFeedbackEmail
     *
     *************************************************/
    private void sendFeedbackEmail() {
        // User's TOTAL account
        String account = TOTALMobilePreferences.getPreferences().getCustomerNumber();
        // A missing customer number becomes "N/A", so the subject carries an account suffix unless
        // the stored number is empty.
        if (account==null)
            account = "N/A";

        // Build message with device info
        StringBuilder message = new StringBuilder();
        // The body holds only platform name, OS release with API level, and manufacturer with
        // model, and ends with two newlines.
        message
                .append("Android")
                .append("\n")
                .append(Build.VERSION.RELEASE).append(" (").append(Build.VERSION.SDK_INT).append(")")
                .append("\n")
                .append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append("\n\n");

        // Send the Intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@support.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.total_feedback_text)
                                            + (LangUtils.isEmpty(account) ? "" : " ("+account+")"));
        intent.putExtra(Intent.EXTRA_TEXT, message.toString());
        // A chooser is shown so the user picks which app sends the message.
        startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
    }

    /*************************************************
     *
     * PRIVATE: getSlidingMenuWidth
     *
     *	Responsible for determining the proper
     *	behind/sliding menu width.
     *
     *************************************************/
    private int getSlidingMenuWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Normal-size screens give the menu 75% of the width, others 55%; a 1080-pixel-wide normal
        // screen gets 810 pixels. This width is set once at setup; updateBehindWidth uses its own
        // rule on configuration changes.
        double menuProportion = DeviceUtils.isNormalScreen(this) ? 0.75f : 0.55f;
        int availableWidth = (int) (metrics.widthPixels * menuProportion);
        return availableWidth;
    }

    /**
     * Handles the result of a file create request.
     */
    private void handleCreateResult(Bundle data) {
        // A null bundle is logged and ignored, so no editor starts and no analytics event is sent.
        if (data == null) {
            log.errorIn("handleCreateResult", "No Bundle provided in ACTIVITY_CREATE result");
            return;
        }

        Layout layout = null;
        String description = data.getString("description");
        // The default "layout" survives only when a layout arrived; otherwise it becomes "report"
        // or null below and is sent as create_from.
        String type = "layout"; // default
        // A layout takes precedence over a report name: when both are present, the layout path
        // below runs and the report name is used only for the log entry.
        layout = (Layout) data.getSerializable("layout");
        String reportName = data.getString("report");
        String street = data.getString("street");
        String city = data.getString("city");
        String state = data.getString("state");
        String zip = data.getString("zip");

        // Log activity
        if (!TOTALMobileConstants.showElogs) {
            // Elog entries are written only when showElogs is off. The kind depends on the report
            // name alone: an empty name logs a form-based create, otherwise a report-based one
            // with the name attached.
            if (LangUtils.isEmpty(reportName))
                ErrorLog.logMessage(LandingActivity.class.getSimpleName(), "handleCreateResult", TOTALMobileConstants.LogActivityType.ActivityTypeSmartStartCreateUsingForm.getResult(), "", false);
            else
                ErrorLog.logMessage(LandingActivity.class.getSimpleName(), "handleCreateResult", TOTALMobileConstants.LogActivityType.ActivityTypeSmartStartCreateUsingReport.getResult(), "Report=" + reportName, false);
        }

        // Launch the Editor for the selected layout, passing along the address the user entered
        if (layout != null)
            startActivity(FileEditorActivity.newReportIntentWithAddress(this, layout, description, street, city, state, zip));
        else if(!LangUtils.isEmpty(reportName)) {
            startActivity(FileEditorActivity.openReportIntent(this, reportName, description, street, city, state, zip));
            type = "report";
        }

        else
            type = null;

        // Log Create Activity
        Analytics.AnalyticsParams params = new Analytics.AnalyticsParams();
        // create_from is null when neither a layout nor a report name arrived, in which case no
        // editor was started.
        params.put("create_from", type);
        Analytics.logEvent("files_create", params.build());
    }

    /**
     * Checks for the main permissions used within the app (storage, network and
     * bluetooth) and requests any that have not been granted.
     *
     * @return <code>true</code> if all of the permissions were already granted; <code>false</code> if a request was made.
     */
    private boolean checkPermissions() {
        // Collects only the permissions not yet granted, so a repeat call asks only for what is
        // still missing.
        List<String> permissionsNeeded = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.INTERNET);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.BLUETOOTH);

        if (permissionsNeeded.size() > 0) {
            // The answer arrives in onRequestPermissionsResult, which then starts the resource
            // update; that handler does not look at the request code.
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 6969);
            // False tells onCreate that the resource update is left to the permission result,
            // unless an update is needed anyway.
            return false;
        }

        return true;
    }

    /**
     * Hides the soft keyboard if a view currently has the focus.
     */
    private void hideKeyboard() {
        // With no focused view there is no window token to pass, so nothing is hidden.
        View f = getCurrentFocus();
        if (f == null)
            return;
        IBinder binder = f.getWindowToken();
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(binder, 0);

    }

    /**
     * Handles the click of the BACK button.  Certain elements of the UI
     * on the Landing page should be hidden.  This method is responsible
     * for showing those elements.
     *
     * @return
     * <li><code>true</code> if we <u>handled</u> the action in this method; <code>false</code> otherwise.
     * <li>Note that if the user hits the back button and they are already on the landing page and have
     * 	not ventured back through the pages then we'll return <code>false</code> since we want this
     * 	action to get delegated further down the route.
     */
    private boolean handleBackPress() {
        // Pops only the top entry. With an empty stack nothing changes, and false lets the caller
        // fall back to default back handling or toggle().
        if(this.fragmentManager.getBackStackEntryCount() > 0) {
            // The pop is queued and carried out later on the main thread, so the count logged next
            // and fragment lookups made right after this call can still see the popped entry.
            this.fragmentManager.popBackStack();

            log.debug("onBack: stack size after pop=" + this.fragmentManager.getBackStackEntryCount());

            // Re-open the hamburger on back press
            this.drawerToggle.setDrawerIndicatorEnabled(true);
            // Shows the sidebar handle again, which showSmartStart and showDeletedFiles hide.
            setHandleVisible(true);

            // re-enable swiping on the slider menu
            getSlidingMenu().setSlidingEnabled(true);
            // Closes any keyboard the popped screen left open.
            hideKeyboard();
            return true;
        }

        return false;
    }

    /**
     * This wll look for the {@link FilesFragment} and ask it to pull
     * itself up-to-date.
     */
    private void refreshContent() {

        // Lookup the main content fragment and make the call back
        Fragment fragment = this.fragmentManager.findFragmentById(R.id.fragment_content);
        // Only FilesFragment can refresh; if another fragment holds the content area, the call
        // does nothing.
        if(fragment instanceof FilesFragment)
            ((FilesFragment) fragment).refresh();
    }

    /**
     * Sets the sliding menu size based upon the screen size and orientation. This
     * routine is called each time the configuration changes.
     */
    private void updateBehindWidth() {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The starting value of 1 is always overwritten by one of the three branches below.
        int textWidth = 1;
        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Width is a fraction of screen width chosen by size class and orientation: extra-large
        // uses 1/3.75 in landscape or 1/2.5 in portrait, large uses 1/3 or 1/2, others 1/2 or
        // 1/1.3. For example, an extra-large landscape screen 1920 pixels wide gives 512, and a
        // normal portrait screen 1080 pixels wide gives 830.
        if (DeviceUtils.isXLargeScreen(this)) {
            textWidth = isLandscape
                    ? (int) ((double)dm.widthPixels/3.75)
                    : (int) ((double)dm.widthPixels/2.5);
        }
        else if (DeviceUtils.isLargeScreen(this)) {
            textWidth = isLandscape
                    ? dm.widthPixels/3
                    : dm.widthPixels/2;
        }
        else {
            textWidth = isLandscape
                    ? dm.widthPixels/2
                    : (int) ((double)dm.widthPixels/1.3);
        }

        // Replaces the width getSlidingMenuWidth set during setup.
        getSlidingMenu().setBehindWidth(textWidth);
    }

    /*************************************************
     *
     * PRIVATE: setupSlidingMenu
     *
     *************************************************/
    private void setupSlidingMenu(Bundle savedInstanceState, SidebarFragment.SidebarListener listener) {
        // Inflates the behind layout that holds the menu_frame container the transaction below
        // fills.
        setBehindContentView(R.layout.menu_frame);
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();

        // Build our menu fragment with constants for the items in this list.
        this.menuFragment = SidebarFragment
            .newInstance(new int[] {
                R.id.sidebar_listedit,
                R.id.sidebar_settings,
                R.id.sidebar_about,
                R.id.sidebar_feedback,
                R.id.sidebar_sort_name_asc,
                R.id.sidebar_sort_date_des,
                R.id.sidebar_cloudconnection,
                R.id.sidebar_cleariplogin,
                R.id.sidebar_clearsketchpro,
                R.id.sidebar_uploadchanged,
                R.id.sidebar_downloadnew,
                R.id.sidebar_deleted_files,
                R.id.sidebar_almlogin,
            });
        this.menuFragment.addListener(listener);

        // Add the menu
        transaction.replace(R.id.menu_frame, this.menuFragment, "MENU");
        transaction.commit();

        // Determine how wide the menu should be
        int menuWidth = getSlidingMenuWidth();

        // Customize sliding menu properties
        SlidingMenu slider = getSlidingMenu();

        // The menu fragment receives the slider's drag, open and close events.
        slider.setOnDrawerDragListener(this.menuFragment);
        slider.addOnClosedListener(this.menuFragment);
        slider.setOnCloseListener(this.menuFragment);
        slider.setOnOpenListener(this.menuFragment);

        slider.setBehindWidth(menuWidth);
        // With no shadow, no fade and a behind scroll scale of zero, the menu stays fixed and
        // unshaded while the content slides over it.
        slider.setShadowDrawable(null);
        slider.setFadeDegree(0.0F);
        // TOUCHMODE_MARGIN lets a swipe open the menu only from the screen edge.
        slider.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slider.setBehindScrollScale(0.0f);
        slider.setFadeEnabled(false);
        // The action bar stays in place instead of sliding with the content.
        setSlidingActionBarEnabled(false);
    }

    private void setupHandleListener() {
        final SlidingMenu slider = getSlidingMenu();
        View handle = findViewById(R.id.sidebar_handle_container);
        // Layouts without the handle get no listener; when present, a tap toggles the menu the
        // same way the home button does.
        if(handle != null) {
            handle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle();
                }
            });
        }
    }

    private void setupViews() {
        DeviceUtils.setLayoutNoLimits(this);
        setTitle(R.string.total_title);
        setupHandleListener();
    }

    private void showDeletedFiles() {

        // Count the recovery files on disk
        int total = RecoveryFiles.countRecoveryFiles("XAP");
        // With no recovery files there is nothing to list, so a dialog says so, with the recovery
        // timeout preference formatted into its message.
        if (total < 1) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.delete_no_deleted_files_title)
                .setMessage(
                    String.format(
                        getResources().getString(R.string.delete_no_deleted_files_message),
                        TOTALMobilePreferences.getPreferences().getRecoveryTimeout()
                    )
                )
                .setNeutralButton(R.string.standard_ok, null)
                .create()
                .show();
            return;
        }

        // Normal screens push a full-screen list onto the back stack. Larger screens show a dialog
        // fragment instead, which is not on the back stack, so handleBackPress does not apply to
        // it.
        if (DeviceUtils.isNormalScreen(this)) {

            DeletedFilesFragment2 fragment = new DeletedFilesFragment2();
            fragment.setListener(this);

            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
            transaction.replace(R.id.fragment_content, fragment, DeletedFilesFragment2.class.getName());
            transaction.addToBackStack(null);
            transaction.commit();

            // Sliding and the handle stay off until handleBackPress pops this entry. Unlike
            // showSmartStart, the drawer indicator is left on.
            getSlidingMenu().setSlidingEnabled(false);
            setHandleVisible(false);

        } else {

            DeletedFilesFragment fragment = new DeletedFilesFragment();
            fragment.setListener(this);

            // Show as a dialog
            fragment.show(this.fragmentManager, DeletedFilesFragment.class.getName());
        }
    }

    /**
     * Looks the handle up on each call; layouts without it are skipped.
     */
    private void setHandleVisible(boolean visible) {
        View handle = findViewById(R.id.sidebar_handle_container);
        if (handle != null)
            handle.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Displays the Smart Start screen where the user can create a new file.
     * This is launched when the user touches the new file action.
     */
    private void showSmartStart() {
        if (log.isLoggable(Log.DEBUG))
            log.debug("showSmartStart");
        SmartStartFragment smartStart = new SmartStartFragment();
        FragmentTransaction transaction = this.fragmentManager
                .beginTransaction();
        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
        transaction.replace(R.id.fragment_content, smartStart, SmartStartFragment.class.getName());
        // The back-stack entry lets the back key, the toolbar home button and the create and
        // active callbacks remove Smart Start through handleBackPress.
        transaction.addToBackStack(null);
        transaction.commit();
        setHandleVisible(false);
        // With the indicator off, the toolbar shows the back arrow and the drawer toggle stops
        // consuming home presses, so onOptionsItemSelected sends them to handleBackPress.
        this.drawerToggle.setDrawerIndicatorEnabled(false);
    }

    /*************************************************
     *
     * PUBLIC: onDialogClosed
     *
     * @see AccountFragment.AccountDialogListener
     *
     *************************************************/
    @Override
    public void onDialogClosed() {
        refreshContent();
    }

    /*************************************************
     *
     * PUBLIC: onUpdateComplete
     *
     *	@see ResourceUpdater.UpdateListener
     *
     *************************************************/
    @Override
    public void onUpdateComplete(boolean success, boolean showAccount) {

        // Check for library update failures - display some text and exit the app
        if (!success){
            // The method goes on after this dialog is shown, so the login dialog and refresh below
            // can still run; the activity only finishes when the button is tapped.
            new AlertDialog.Builder(this)
                .setTitle(R.string.main_failed_library_title)
                .setMessage(R.string.main_failed_library_text)
                .setPositiveButton(R.string.main_failed_ok_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LandingActivity.this.finish();
                    }
                })
                .create().show();
        }

        // Display the ALM login dialog - but only the first time (in the lifetime of this app).
        if (!TOTALMobilePreferences.getPreferences().isLoginVersionShown()) {
            // The shown flag is stored right after, so this dialog appears once for as long as the
            // stored preferences last.
            AccountFragment.showAccountDialog(this, getSupportFragmentManager(), this, true);
            TOTALMobilePreferences.getPreferences().setLoginVersionShown(true);
        }

        // Refresh the content of the list if requested
        if (showAccount)
            refreshContent();
    }

    /*************************************************
     *
     * PUBLIC: onSidebarRefresh
     *
     *************************************************/
    @Override
    public void onSidebarRefresh() {
        // Calls arriving before setupSlidingMenu has run are dropped.
        if(this.menuFragment != null) {
            this.menuFragment.setDeletedFilesCount();
        }
    }

    /*************************************************
     *
     * PROTECTED: onNewFile
     *
     *************************************************/
    protected void onNewFile() {
        final SlidingMenu slidingMenu = getSlidingMenu();
        // Without a sliding menu, nothing happens.
        if(slidingMenu != null) {

            // menuOpen is the negation of isMenuShowing(), so it is true when the menu is hidden
            // and Smart Start opens at once. Otherwise the content is shown first, and Smart Start
            // waits for the close.
            boolean menuOpen = !slidingMenu.isMenuShowing();
            if (!menuOpen)
                slidingMenu.showContent();

            // Sliding is switched off before Smart Start appears and switched back on by
            // handleBackPress.
            slidingMenu.setSlidingEnabled(false);
            if (menuOpen)
                showSmartStart();
            else {
                // Wait for the menu to close before showing Smart Start
                slidingMenu.addOnClosedListener(new SlidingMenu.OnClosedListener() {
                    public void onClosed() {
                        showSmartStart();
                        // The listener removes itself, so later closes of the menu do not open
                        // Smart Start again.
                        slidingMenu.removeOnClosedListener(this);
                    }
                });
            }
        }
    }

    /*************************************************
     *
     * PUBLIC: setPendingCount
     *
     *	@see FilesFragment.CountListener
     *
     *************************************************/
    @Override
    public void setPendingCount(int count) {
        // The pending count is shown as the sidebar's download-new count.
        if(this.menuFragment != null)
            this.menuFragment.setDownloadNewCount(count);
    }

    /*************************************************
     *
     * PUBLIC: setActive
     *
     *************************************************/
    @Override
    public void setActive(boolean active) {
        // Pops any pushed screen first; the list is refreshed only when active is true.
        handleBackPress();
        if (active)
            refreshContent();
    }


    /*************************************************
     *
     * PUBLIC: onCreateRequested
     *
     *************************************************/
    @Override
    public void onCreateRequested(Bundle extras) {
        // Smart Start is popped before the editor is started, so the file list is underneath when
        // the user returns.
        handleBackPress();
        handleCreateResult(extras);
    }


    /*************************************************
     *
     * PUBLIC: onSidebarItemClick [SidebarListener]
     *
     *************************************************/
    @Override
    public void onSidebarItemClick(int itemId) {

        // Ignored entirely while the platform reports an automated monkey run.
        if (ActivityManager.isUserAMonkey())
            return;

        // Every item except Settings calls showContent() on the slider before acting.
        if (itemId != R.id.sidebar_settings)
            getSlidingMenu().showContent();

        // if Not connect then just show the message
        if (itemId == R.id.sidebar_cloudconnection && !(TOTALMobileConstants.showElogs || DeviceUtils.isNetworkConnected(this))) {
            // The block applies only when showElogs is off and there is no network. When allowed,
            // the item goes on to the switch, which has no case for it.
            new NotConnectedDialog(this).show();
            return;
        }

        // Handle sub-menu item selection
        switch(itemId) {
            // Items without a case here, such as list edit, the sorts, upload, download and ALM
            // login, get only the showContent call in this method.
            case R.id.sidebar_about: {
                AboutDialog dialog = new AboutDialog(this);
                dialog.show();
                break;
            }

            case (R.id.sidebar_cleariplogin): {
                // Credentials are cleared at once, with no confirmation step.
                FNCSettings.clearCredentials();
                break;
            }

            case (R.id.sidebar_clearsketchpro): {

                // -- Confirm they really want to clear their license

                AlertDialog.Builder builder = new AlertDialog.Builder(LandingActivity.this);
                builder.setTitle("Clear Sketch Pro License");
                builder.setMessage("Are you sure you want to clear your Sketch Pro license? \r\nThis will disable Sketch Pro features.");
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear it
                        LicenseStorage.clearLicense(LandingActivity.this);

                        // Refresh menu
                        View menuView = LandingActivity.this.menuFragment.getView();
                        // The Clear Sketch Pro row and its divider are hidden in place, so the
                        // open menu reflects the cleared license; a menu fragment with no view is
                        // skipped.
                        if (menuView != null) {
                            View clearSketchProLayout = menuView.findViewById(R.id.sidebar_clearsketchpro);
                            if (clearSketchProLayout != null)
                                clearSketchProLayout.setVisibility(View.GONE);
                            View clearDivider = menuView.findViewById(R.id.sidebar_clearsketchpro_divider);
                            if (clearDivider != null)
                                clearDivider.setVisibility(View.GONE);
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

                break;
            }

            case (R.id.sidebar_deleted_files): {
                // A Handler on the calling thread runs showDeletedFiles 400 ms later, after
                // showContent above has started closing the menu.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDeletedFiles();
                    }
                }, 400);
                break;
            }

            case R.id.sidebar_feedback: {
                sendFeedbackEmail();
                break;
            }
            case (R.id.sidebar_settings): {
                // Settings opens a separate activity, and the menu stays open as arranged above.
                Intent intent = new Intent(this, TOTALMobilePreferenceActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    /*************************************************
     *
     * PUBLIC: onActivityResult
     *
     *	Lifecycle callback for subordinate activities.
     *	We'll handle the What's New result here.
     *	Feature requests will be forwarded to the
     *	{@link FeatureManager}.
     *
     *************************************************/
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 123 is the request code onCreate uses for WhatsNewActivity; the action bar hidden there
        // is shown again whatever the result.
        if (requestCode == 123) {
            if (getSupportActionBar() != null)
                getSupportActionBar().show();
        }
        else if (requestCode == 4444) {
            // Results for 4444 are passed to FeatureManager unchanged; other request codes are
            // ignored.
            FeatureManager.getInstance().onPurchaseResult(requestCode, resultCode, intent);
        }
    }

    /*************************************************
     *
     * PUBLIC: onBackPressed
     *
     *************************************************/
    public void onBackPressed() {
        // Default back handling runs only when handleBackPress found nothing to pop.
        if(!handleBackPress())
            super.onBackPressed();
    }

    /*************************************************
     *
     * PUBLIC: onConfigurationChanged
     *
     *	Routine honored during a screen orientation
     *	change (landscape/portrait).
     *
     *************************************************/
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The width is recomputed from current resources before the superclass handles the change.
        updateBehindWidth();
        super.onConfigurationChanged(newConfig);
    }

    /*************************************************
     *
     * PUBLIC: onCreate
     *
     *************************************************/
    public void onCreate(Bundle savedInstanceState) {

        // Initialize parent
        super.onCreate(savedInstanceState);
        TaggedLogger.setAppContext(this);

        // Initialize the application
        TOTALMobileApplication app = (TOTALMobileApplication) getApplication();
        // Application setup runs before any view, preference or storage access below.
        app.initialize();

        setContentView(R.layout.landing_fragmentactivity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.app_toolbar_text));

        this.drawerLayout = new SlidingMenuDrawerLayout(this, getSlidingMenu());

        this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, toolbar,
                R.string.open_content_desc, R.string.close_content_desc);
        this.drawerToggle.setDrawerIndicatorEnabled(true);

        // The toggle listens to drawer events to update its indicator.
        drawerLayout.setDrawerListener(this.drawerToggle);
        // This arrow is what the toolbar shows whenever the drawer indicator is disabled.
        this.drawerToggle.setHomeAsUpIndicator(R.drawable.ic_toolbar_back);

        setSupportActionBar(toolbar);



        // Handle any legacy storage migration that failed in the app
        AppPropertiesStore props = AppPropertiesStore.getInstance(this);
        LegacyStorageState state = props.getLegacyStorageState();
        // The state is moved to Failed_And_Notified after the message, so it is shown once.
        if (LegacyStorageState.Failed.equals(state)) {
            MessageDialog.showMessage(this,
                    R.string.version_migration_title,
                    R.string.legacy_storage_migration_failure_text
            );
            props.setLegacyStorageState(LegacyStorageState.Failed_And_Notified);
        }

        // What's New Screen
        if (TOTALMobileConstants.debugEnabled && !TOTALMobilePreferences.getPreferences().isWhatsNew()) {

            // What's New runs only when debugEnabled is set and it has not been seen. The action
            // bar stays hidden until onActivityResult receives request 123.
            if (getSupportActionBar() != null)
                getSupportActionBar().hide();

            Intent whatsnew = new Intent(this, WhatsNewActivity.class);
            startActivityForResult(whatsnew, 123);
        }

        // Add the fragment to the main content
        FragmentTransaction transaction = (this.fragmentManager = getSupportFragmentManager()).beginTransaction();
        // fragmentManager is assigned in the line above; setupSlidingMenu and every later
        // transaction depend on that.
        FilesFragment files = new FilesFragment();
        transaction.replace(R.id.fragment_content, files, FilesFragment.class
                .getName());
        transaction.commit();

        // Look for version change
        checkVersion();

        // The FilesFragment is passed on as the sidebar listener.
        setupSlidingMenu(savedInstanceState, files);
        setupViews();

        // The update starts now when every permission is already granted or an update is needed
        // anyway. When permissions were missing, onRequestPermissionsResult starts one after the
        // user answers, in addition to any started here.
        if (checkPermissions() || (ResourceUpdater.isUpdateNeeded())){
            TOTALMobilePreferences.getPreferences().setResourceUpdateRequested(true);
            new ResourceUpdater(this, this).update();
        }
    }

    public void onDestroy() {
        if (log.isLoggable(Log.DEBUG))
            log.debug("onDestroy");
        super.onDestroy();
        // FeatureManager is disposed after the superclass teardown.
        FeatureManager.getInstance().dispose();
    }


    public void onLowMemory() {
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle consumes a home press only while its drawer indicator is enabled. While Smart
        // Start has it disabled, the press reaches the home case below.
        if(this.drawerToggle.onOptionsItemSelected(item))
            return true;

        switch(item.getItemId()) {
            case android.R.id.home: {
                // Home pops a pushed view when there is one; otherwise it calls toggle(), the same call
                // the sidebar handle makes.
                if(!handleBackPress())
                    toggle();
                return true;
            }
            case R.id.action_newfile: {
                onNewFile();
                return true;
            }
            default: {
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Aligns the toolbar indicator with the drawer state once restoration is done.
        this.drawerToggle.syncState();
        // The thumbnail help flag is set each time this activity is created.
        TOTALMobilePreferences.getPreferences().setShowThumbnailHelp(true);
        super.onPostCreate(savedInstanceState);
    }

    /**
     * This responds to the results of the permissions request in {@link #checkPermissions()}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the two storage permissions decide the outcome; denied network or Bluetooth
        // permissions do not stop the app. An empty result array, as for a cancelled request,
        // leaves granted true.
        boolean granted = true;

        for(int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            int result = grantResults[i];

            if(LangUtils.stringsEqual(Manifest.permission.WRITE_EXTERNAL_STORAGE, perm) && result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
            if (LangUtils.stringsEqual(Manifest.permission.READ_EXTERNAL_STORAGE, perm) && result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        // Without storage access the activity closes, and no update is started.
        if(granted == false) {
            finish();
            return;
        }

        // User granted the storage permissions
        TOTALMobilePreferences.getPreferences().applyStorageLocation();

        // Request the resource update now
        TOTALMobilePreferences.getPreferences().setResourceUpdateRequested(true);
        // Every result with storage granted starts an update here.
        new ResourceUpdater(this, this).update();

    }

    /*************************************************
     *
     * PUBLIC: onResume
     *
     *************************************************/
    @Override
    public void onResume() {

        // Init logging
        TaggedLogger.setAppContext(this);

        // Send any queued logs
        ErrorLog.sendQueuedLogs(this);

        // Clear image cache
        ImageTools.cleanImageCache();

        // Clear out recovery files
        RecoveryFiles.clearRecoveryFiles(false);

        // Remove never sent messages
        DropboxHelper.clearUnsentMessages();

        // Let feature manager know that we're resuming in UI
        FeatureManager.getInstance().refreshPurchases();

        // An empty hook; the cleanups above run before it, and the remote config fetch after it.
        afterResume();

        //Remote Config
        RemoteConfigHelper.fetchConfig(this);

        // The superclass resume runs last.
        super.onResume();
    }

    /*************************************************
     *
     * PROTECTED: onSaveInstanceState
     *
     *	Lifecycle callback to store off bundle.
     *
     *************************************************/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SlidingMenu slidingMenu = getSlidingMenu();
        // The menu is closed without animation before state is saved.
        if(slidingMenu != null)
            slidingMenu.showContent(false);
        super.onSaveInstanceState(outState);
    }

    /*************************************************
     *
     * PUBLIC: setSyncedCount
     *
     * @see FilesFragment.CountListener
     *
     *************************************************/
    @Override
    public void setSyncedCount(int count) {
        // The synced count is shown as the sidebar's upload-changed count.
        if(this.menuFragment != null)
            this.menuFragment.setUploadChangedCount(count);
    }

    /**
     * Called on resume.
     */
    private void afterResume() {
    }

}
