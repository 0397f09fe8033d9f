/*
 * Hosts the editor for one report: it opens, imports or creates the report as the static current
 * TotalXML, then shows one screen at a time in content_frame. Menu clicks from the sliding drawer
 * and the menu bar all go through performMenuItemClicked, which swaps fragments and hands each one
 * the shared savedState bundle as its arguments. LoadDataTask runs first and sets the loading
 * flag, which blocks menu clicks until the load ends and the last or default screen is opened. The
 * save tasks write the current report from a background thread; the close path also clears the
 * current report and finishes the activity. Sketcher, rooms, comps and geocoding fragments call
 * back into this activity, which passes field, comp and sketch changes between them.
 */
package com.elvobex.totalmobile.fileeditor;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elvobex.analytics.Analytics;

import com.elvobex.log.ErrorLog;
import com.elvobex.log.TaggedLogger;
import com.elvobex.model.Comps;
import com.elvobex.model.DataFormMapping;
import com.elvobex.model.IDefinition;
import com.elvobex.model.Groups;
import com.elvobex.model.Layout;
import com.elvobex.model.LayoutManager;
import com.elvobex.model.QuickList;
import com.elvobex.model.ReportSyncInfo;
import com.elvobex.model.RoomFields;
import com.elvobex.model.TotalXML;
import com.elvobex.model.TotalXMLException;
import com.elvobex.sketcher.AreaTypeStore;
import com.elvobex.sketcher.DocumentManager;
import com.elvobex.sketcher.SketchCallbacks;
import com.elvobex.sketcher.SketcherFragment;
import com.elvobex.sketcher.dvArea;
import com.elvobex.totalmobile.LocationService;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobileApplication;
import com.elvobex.totalmobile.TOTALMobileConstants;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.features.FeatureManager;
import com.elvobex.totalmobile.fileeditor.draw.DrawingFragment;
import com.elvobex.totalmobile.fileeditor.draw.FieldNoteDrawHelper;
import com.elvobex.totalmobile.fileeditor.fragment.DirectionsFragment;
import com.elvobex.totalmobile.fileeditor.fragment.FieldNotesFragment;
import com.elvobex.totalmobile.fileeditor.fragment.GeoCodeFragment;
import com.elvobex.totalmobile.fileeditor.fragment.NotesFragment;
import com.elvobex.totalmobile.fileeditor.fragment.ReverseGeoCodeFragment;
import com.elvobex.totalmobile.fileeditor.fragment.VoiceNoteFragment;
import com.elvobex.totalmobile.fileeditor.fragment.WorkfileFragment;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.AssignmentFragment;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.CompsFragment;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.CriticalItemsFragment;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.DataFormFragment;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.FormFragment;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.PhotosFragment;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.RoomsFragment;
import com.elvobex.totalmobile.fileeditor.geocode.CompGeoCodeAdapter;
import com.elvobex.totalmobile.fileeditor.geocode.CompGeoCodeBase;
import com.elvobex.totalmobile.fileeditor.geocode.CompGeofencingController;
import com.elvobex.totalmobile.fileeditor.geocode.GeocodeTask;
import com.elvobex.totalmobile.fileeditor.menu.CustomDialogBuilder;
import com.elvobex.totalmobile.fileeditor.menu.FileMenuDialog;
import com.elvobex.totalmobile.fileeditor.menu.MenuBarFragment;
import com.elvobex.totalmobile.fileeditor.menu.MenuDef;
import com.elvobex.totalmobile.fileeditor.menu.MenuFragment;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerView;
import com.elvobex.totalmobile.sync.SharePdfTask;
import com.elvobex.util.DeviceUtils;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.ImageTools;
import com.elvobex.util.LangUtils;
import com.elvobex.util.PathType;
import com.elvobex.util.RecoveryFiles;
import com.elvobex.util.UIUtils;
import com.elvobex.webservice.GeoCode;
import com.elvobex.webservice.GeoLocation;
import com.elvobex.widget.BaseFragment;
import com.elvobex.widget.BundleFragment;
import com.elvobex.widget.GroupsSource;
import com.google.android.gms.maps.MapsInitializer;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenuDrawerLayout;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class FileEditorActivity extends SlidingFragmentActivity implements FragmentManager.OnBackStackChangedListener, MenuFragment.MenuListener, DirectionsFragment.CompSelectListener, BundleFragment.StateSaver, FormFragment.GeoCodeCallback, GeoCodeFragment.GeoCodeListener, NotesFragment.TabChangeListener, GeocodeTask.Callback, SketcherFragment.FeatureGate, TotalXML.TotalXMLListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final TaggedLogger LOG = TaggedLogger.forTag("FileEditor");
    /**
     * Assigned in onCreate before any fragment work, so every later lookup by id or tag goes
     * through this manager.
     */
    private FragmentManager fragmentManager;
    /**
     * Wall-clock time at onCreate; SaveAndFinishTask subtracts it to log how many whole seconds
     * the report was open.
     */
    private long startTime;
    /**
     * The last file-options dialog shown; kept so that tapping the dialog's title can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Bundle given as arguments to almost every content fragment. Fragments hand it back through
     * saveBundle, onLayoutChanged replaces it with defaults, and onSaveInstanceState merges it
     * into the saved state so the next screen picks up where the last one left off.
     */
    private Bundle savedState;
    protected MenuFragment menuFragment;
    protected MenuBarFragment menuBarFragment;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Set only from the "report" extra. When that path exists, loadReport opens it and saves a
     * copy under reportName, so edits go to the copy.
     */
    private String reportPath;
    /**
     * Name of the report as the storage layer knows it; updated after save-as and save-copy, and
     * used for recovery markers, log entries and the shared XAP path.
     */
    private String reportName;
    /**
     * Layout of the open report; compared with the layout a save produces to decide whether
     * onLayoutChanged must rebuild the menu and the form state.
     */
    private Layout layout;
    /**
     * Set by comp and room add or remove callbacks; the next visit to the critical items screen
     * reads it once and clears it.
     */
    private boolean dataChanged;
    /**
     * Created on the first startGeocoding call and kept, so later calls only add listeners to the
     * same task.
     */
    private GeocodeTask geoCodeTask;
    /**
     * The form screen that last became active; it gets the first chance at touch events and back
     * presses, and its pending animations are cancelled before saving.
     */
    private FormFragment currentFragment;

    /**
     * Sketcher instance built by prepareSketcherFragment; findSketcherFragment falls back to it
     * when the fragment manager holds no sketcher.
     */
    private SketcherFragment sketcherFragment;
    /**
     * Created lazily and shared by the sketcher and the rooms screens, which use it as their
     * groups menu delegate.
     */
    private SketchCallbacks sketchCallback;
    /**
     * File arguments for a new sketcher, built once from the current report's sketch path and
     * description and reused for later instances.
     */
    private Bundle sketchArgs;
    /**
     * Intent used both to start and to stop the location service, so both calls name the same
     * service.
     */
    private Intent locationIntent;

    /**
     * Handles geofence entry broadcasts for comps: it opens the comp at once when the comps screen
     * is showing, or stores it for the comps screen shown later.
     */
    private BroadcastReceiver comgeofenceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without an action are ignored before the action string is compared.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            // Only the comp geofence enter action is handled, even though the filter registered in
            // onCreate names the same action.
            if (!intent.getAction().equals("com.elvobex.totalmobile.geofence_comp_enter")) {
                return;
            }

            try {
                // The comp number defaults to -1 when the broadcast carries none; the type may be
                // null when the extra is missing.
                int compNum = intent.getIntExtra("com.elvobex.totalmobile.geofence_comp_number", -1);
                Comps.CompFormType type = (Comps.CompFormType) intent.getSerializableExtra("com.elvobex.totalmobile.geofence_comp_type");

                // The fragment shown in content_frame decides between opening the comp now and
                // deferring it.
                Fragment frag = fragmentManager.findFragmentById(R.id.content_frame);

                // With the comps screen already showing, the type is set before the comp is
                // selected so the selection resolves against the right comp form.
                if (frag instanceof CompsFragment) {

                    // launch, or switch to comp
                    ((CompsFragment) frag).setCompType(type);
                    ((CompsFragment) frag).onCompSelected(compNum);
                } else {
                    // switch to comps on startup
                    savedState.putInt("COMPS_FRAGMENT_COMPNUM", compNum);
                    // Otherwise both values go into savedState, which becomes the arguments of
                    // content fragments created later, such as the comps screen.
                    savedState.putSerializable("COMPS_FRAGMENT_COMPTYPE", type);
                }

            } catch (Throwable t) {
                // Any failure is only printed, so a bad broadcast cannot stop the receiver or the
                // activity.
                t.printStackTrace();
            }

        }
    };

    /**
     * Registered in onCreate for the form-photo broadcast and unregistered in onDestroy.
     */
    private PhotoReceiver photoReceiver = new PhotoReceiver();
    /**
     * A tab item clicked while the sliding menu was open; onMenuClosed runs it after the menu has
     * finished closing, then clears it.
     */
    private MenuDef.MenuItem pendingMenuItem = null;
    /**
     * The tab item whose screen is shown. A repeated click on it is ignored, it is saved across
     * rotation, and after loading or a failed close that screen is reopened.
     */
    private MenuDef.MenuItem lastMenuItem = null;
    /**
     * Created on the thread that builds the activity, so its posts run on the main thread.
     */
    Handler handler = new Handler();
    /**
     * Cleared when a geocode screen is opened and set again by the screen's animation-done
     * callback, so a second request during the transition is dropped.
     */
    private boolean canGeoCode = true;
    /**
     * True while LoadDataTask runs; menu clicks and the home button are ignored for that time.
     */
    private boolean loading = false;
    /**
     * Drawing state shared by the drawing, field pad and notes screens, so pages survive switching
     * between them; prepareClose saves its current page.
     */
    private FieldNoteDrawHelper drawState = new FieldNoteDrawHelper();
    /**
     * Makes onResume ask for location permission at most once per activity instance, even when it
     * is refused.
     */
    private boolean permissionRequested = false;
    /**
     * Up to three form fragments, one per class, reused by findRecentFragment so returning to a
     * screen does not build a new instance.
     */
    private ArrayDeque<FormFragment> recentFragments = new ArrayDeque<>();

    /**
     * Only marks the item in the drawer menu; nothing is opened. Used to keep Sketch highlighted
     * while a trace-mode prompt is pending.
     */
    private void highlightMenuItem(MenuDef.MenuItem l) {
        if (menuFragment != null)
            menuFragment.onItemSelected(l);
    }

    /**
     * Reports the screen to analytics and makes it the target of touch, back and geocode handling.
     */
    private void setCurrentFragment(FormFragment frag) {

        Analytics.setCurrentScreen(this, frag.getScreenName(), frag.getClass().getName());

        currentFragment = frag;
    }

    /**
     * Adds a geofence for each comp geocoded in this run. Nothing happens when geofencing is off,
     * no report is open, or the controller was not initialized in onCreate; entries that are not
     * CompGeoCodeAdapter are skipped.
     */
    private void registerGeofences(List<CompGeoCodeBase> adapters) {

        if (!TOTALMobilePreferences.getPreferences().isGeofencingEnabled())
            return;

        TotalXML xml = TotalXML.getCurrent();
        if (xml == null)
            return;

        if (adapters != null && !adapters.isEmpty()) {
            CompGeofencingController controller = CompGeofencingController.getInstance();
            if (controller == null)
                return;

            for (CompGeoCodeBase adapter : adapters) {
                if (adapter instanceof CompGeoCodeAdapter) {
                    CompGeoCodeAdapter compAdapter = (CompGeoCodeAdapter) adapter;
                    controller.addGeofenceForComp(xml, compAdapter.getFormType(), compAdapter.getCompIndex());
                }
            }
        }
    }

    /**
     * Shows or hides the menu bar frame and forces it to redraw and lay out again; returns quietly
     * when the layout has no menu bar frame.
     */
    private void setMenuBarVisible(boolean on) {

        View list = findViewById(R.id.menubar_frame);
        if (list == null)
            return;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) list.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        // GONE rather than INVISIBLE, so the content area takes over the bar's width while it is
        // hidden.
        list.setVisibility(on ? View.VISIBLE : View.GONE);
        list.invalidate();
        list.requestLayout();


    }

    /**
     * Checks a copy name: the cleaned name must be non-empty and must not belong to an existing
     * report. Each failure shows its own alert and returns false.
     */
    private boolean checkCopyFilename(String filename) {

        filename = TotalXML.cleanFilename(filename);

        if (filename == null || filename.length() == 0) {
            showOkAlert(R.string.file_empty_copy_title, R.string.file_empty_copy_text);

            return false;
        }

        boolean exists = TotalXML.exists(filename);
        if (exists) {
            showOkAlert(R.string.file_exists_title, R.string.file_exists_copy_text);
            return false;
        }

        return true;
    }

    /**
     * Shows an alert with the title, the message and an OK button that only closes it, posted to
     * the UI thread.
     */
    private void showOkAlert(final int titleId, final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(FileEditorActivity.this).setTitle(titleId).setMessage(messageId).setPositiveButton(R.string.standard_ok, null).create().show();
            }
        });
    }

    /**
     * Slides the menu bar in or out and returns the animation length in milliseconds, or 0 when
     * nothing was animated. performMenuItemClicked waits that long before committing the sketcher
     * screen; with a 300 ms animation the commit runs 300 ms later.
     */
    private long showMenuBar(boolean show, boolean animate) {


        // Read here so the hide path can also hide the action bar when the compact layout
        // preference is on.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        View menu = findViewById(R.id.menubar_frame);
        long time = 0;

        if (show) {
            // Acts only when the bar's visibility actually changes, so repeated calls do nothing
            // apart from the delayed relayout below.
            if (menu != null && menu.getVisibility() != View.VISIBLE) {
                if (animate) {
                    final Animation animation = AnimationUtils.loadAnimation(this, R.anim.left_in);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Made visible when the animation starts so the slide-in is drawn, and
                            // drawer sliding is enabled together with the bar.
                            setMenuBarVisible(true);
                            getSlidingMenu().setSlidingEnabled(true);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    time = animation.getDuration();
                    menu.startAnimation(animation);
                } else {
                    getSlidingMenu().setSlidingEnabled(true);
                    setMenuBarVisible(true);
                }

                if (getSupportActionBar() != null)
                    getSupportActionBar().show();
            }
        } else {
            if (menu != null && menu.getVisibility() == View.VISIBLE) {

                final ActionBar actionBar;
                actionBar = getSupportActionBar();

                if (animate) {
                    final Animation animation = AnimationUtils.loadAnimation(this, R.anim.left_out);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            // In compact layout the action bar hides along with the menu bar,
                            // after the slide-out ends.
                            if (prefs.getBoolean("prefUseCompactLayout", false)) {
                                if (actionBar != null)
                                    actionBar.hide();
                            }

                            // Hiding waits for the animation end so the slide-out can be seen;
                            // sliding the drawer is disabled while the bar is hidden.
                            getSlidingMenu().setSlidingEnabled(false);
                            setMenuBarVisible(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    time = animation.getDuration();

                    menu.startAnimation(animation);
                } else {

                    if (prefs.getBoolean("prefUseCompactLayout", false)) {
                        if (actionBar != null)
                            actionBar.hide();
                    }

                    getSlidingMenu().setSlidingEnabled(false);
                    setMenuBarVisible(false);
                }
            }
        }

        // Always posts a sliding menu relayout 500 ms later, after the bar's visibility has
        // settled, even when nothing changed.
        final Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            public void run() {
                SlidingMenu menu = getSlidingMenu();
                if (menu != null)
                    menu.requestLayout();
            }
        }, 500);


        return time;
    }

    /**
     * Warns about a report whose form type is not supported. An empty original form means it was
     * already converted and only OK is offered; otherwise the user chooses between Convert and
     * Stop. Called from loadReport on the load task's thread, so the dialog is built and shown
     * through runOnUiThread.
     */
    private void checkUnsupportedForm() {
        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("checkUnsupportedForm");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String title;
        String message;
        String positiveButton, negativeButton = null;

        boolean isOriginal = false;

        // An empty original form means no form type was present, which changes both the message
        // and the buttons.
        if (LangUtils.isEmpty(TotalXML.getCurrent().getOriginalForm())) {
            message = "The report did not contain a form type.\n It has been converted to a 1004 [UAD]";
            isOriginal = true;
        } else {
            message = "The " + TotalXML.getCurrent().getOriginalForm() + " form is not currently supported by " + getResources().getString(R.string.total_title) + ".\n\n If you continue, it will be converted to the 1004 UAD form.";
        }

        title = "Unsupported Form";

        builder.setTitle(title);
        builder.setMessage(message);

        if (isOriginal) {
            positiveButton = "OK";
        } else {
            positiveButton = "Convert";
            negativeButton = "Stop";
        }

        builder.setCancelable(false);

        if (isOriginal) {
            builder.setNeutralButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    // in the case of an unsupported form, clear xml
                    TotalXML.getCurrent().clear();
                    // Stop clears the report, drops it as current and saves group toggle state
                    // before the activity finishes, so nothing of the converted report is kept
                    // open.
                    TotalXML.setCurrent(null);
                    GroupToggleState.getInstance().save();
                    finish();
                }
            });
        }

        // The dialog is built on the UI thread, and its message view is centered after show, once
        // the view exists.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = builder.create();
                dialog.show();
                TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
            }
        });
    }

    /**
     * Reports the screen name of the content fragment to analytics; fragments that are not
     * BaseFragment are not reported.
     */
    private void updateScreenName() {
        Fragment f = fragmentManager.findFragmentById(R.id.content_frame);
        if ((f != null) && (f instanceof BaseFragment)) {
            String screenName = ((BaseFragment) f).getScreenName();

            if (LOG.isLoggable(Log.DEBUG)) {
                LOG.debug("onBackStackChanged: setScreenName=" + screenName);
            }
            Analytics.setCurrentScreen(this, screenName, f.getClass().getName());
        }
    }

    /**
     * Sets the drawer width as a fraction of the screen width by size class and orientation: extra
     * large uses 1/5 or 1/4, large 1/4 or 1/3, others 1/3 or 1/2. A 1080 px wide phone in portrait
     * gets 540 px.
     */
    private void updateMenuWidth() {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();

        int currrentOrientation = getResources().getConfiguration().orientation;
        boolean isLandscape = (currrentOrientation == Configuration.ORIENTATION_LANDSCAPE);

        // Landscape always takes the smaller fraction, because the screen is wider.
        int behindWidth;
        if (DeviceUtils.isXLargeScreen(this)) {
            behindWidth = isLandscape ? dm.widthPixels / 5 : dm.widthPixels / 4;
        } else if (DeviceUtils.isLargeScreen(this)) {
            behindWidth = isLandscape ? dm.widthPixels / 4 : dm.widthPixels / 3;
        } else {
            behindWidth = isLandscape ? dm.widthPixels / 3 : dm.widthPixels / 2;
        }
        SlidingMenu sm = getSlidingMenu();
        sm.setBehindWidth(behindWidth);
    }

    /**
     * Saves and closes, but first asks when the sketcher is in trace mode and not editing. Returns
     * true when the prompt was shown and the save waits for the answer, and false when
     * saveAndClose ran at once.
     */
    private boolean confirmSaveAndClose() {

        final SketcherFragment sketcher = findSketcherFragment();

        // if sketch mode is on, confirm exit
        if (sketcher != null && sketcher.isInTraceMode() && !sketcher.isEditing()) {
            // Keeps Sketch highlighted in the drawer, since the user stays there unless they
            // confirm.
            highlightMenuItem(MenuDef.MenuItem.Sketch);
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.traceModeQuitConfirmTitle).setMessage(R.string.traceModeQuitConfirmMessage).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaves trace mode before saving, so the sketch is saved outside it.
                    if (sketcher != null && sketcher.isInTraceMode()) {
                        sketcher.toggleSketchMode();
                    }
                    saveAndClose();
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();

            return true;
        }

        saveAndClose();
        return false;
    }

    /**
     * Wires the drawer to the menu fragment's open and close callbacks, adds the activity's own
     * open handlers, and turns off shadow, fade and behind-scrolling so the drawer moves flat.
     * Must run after the menu fragment exists, which is why onCreate executes pending transactions
     * first.
     */
    private void setupSlidingMenu() {

        // configure the SlidingMenu
        SlidingMenu menu = getSlidingMenu();

        menu.setCustomViewBehindListener(menuFragment);
        menu.addOnClosedListener(menuFragment);
        menu.setOnCloseListener(menuFragment);
        menu.setOnOpenListener(menuFragment);
        menu.addOnOpenedListener(menuFragment);

        // While the drawer is open the content screen is flagged as loading; onMenuClosed clears
        // the flag.
        menu.addOnOpenedListener(new SlidingMenu.OnOpenedListener() {

            @Override
            public void onOpened() {

                Fragment f = fragmentManager.findFragmentById(R.id.content_frame);

                if (f instanceof BaseFragment) {

                    BaseFragment baseFragment = (BaseFragment) f;
                    baseFragment.setLoading(true);
                }
            }
        });

        // Opening the drawer hides the soft keyboard so it does not cover the menu.
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

            @Override
            public void onOpen() {

                hideKeyboard();

            }
        });

        menu.setShadowDrawable(null);
        menu.setFadeDegree(0.f);

        menu.setTouchModeAbove(0);
        menu.setBehindScrollScale(0.f);

        menu.setFadeEnabled(false);

        // The width depends on orientation, so onConfigurationChanged calls the same method again.
        updateMenuWidth();

        setDrawerIndicatorEnabled(true);
    }

    /**
     * Returns true when a confirmation was shown and the click must wait for it, and false when
     * the click may go ahead. Clicking Sketch never asks; while the sketcher is editing, the
     * editing flag is only cleared and the click proceeds.
     */
    private boolean confirmExitTraceMode(final MenuDef.MenuItem clickedItem) {

        final SketcherFragment sketcher = findSketcherFragment();

        // if sketch mode is on, confirm exit

        if (sketcher != null && sketcher.isInTraceMode()) {

            // Clicking Sketch again while in trace mode needs no prompt.
            if (clickedItem != MenuDef.MenuItem.Sketch) {
                if (!sketcher.isEditing()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.traceModeQuitConfirmTitle).setMessage(R.string.traceModeQuitConfirmMessage).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes leaves trace mode, then replays the same click, which no longer
                            // meets trace mode.
                            if (sketcher != null && sketcher.isInTraceMode()) {
                                sketcher.toggleSketchMode();
                            }
                            performMenuItemClicked(clickedItem);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // No keeps the user on the sketcher and moves the drawer highlight
                            // back to Sketch.
                            highlightMenuItem(MenuDef.MenuItem.Sketch);
                        }
                    }).create();

                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();

                    return true;
                } else {
                    // While editing, the click proceeds without leaving trace mode; only the
                    // static editing flag is cleared.
                    SketcherFragment.setEditing(false);
                }
            }
        }

        return false;
    }

    /**
     * Offers the report as a XAP archive or a PDF. Both paths save the report before sharing;
     * Cancel only closes the dialog.
     */
    private void showShareDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.sendas_title);
        builder.setMessage(R.string.sendas_text);

        builder.setPositiveButton(R.string.sendas_xap, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // EmailTask saves the report in the background, then hands the XAP file to a share
                // chooser.
                new EmailTask().startTask();//send as XAP
            }
        });

        builder.setNegativeButton(R.string.sendas_pdf, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // The PDF path commits and saves on the UI thread before the PDF task starts, so
                // the PDF is built from the saved report.
                commitChanges();
                saveAll();
                new SharePdfTask(FileEditorActivity.this, FileEditorActivity.class, TotalXML.getCurrent()).execute();//send as PDF
            }
        });

        builder.setNeutralButton(R.string.sendas_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Asks before discarding. Confirming drops the sketch and clears the current report without
     * saving it, resets the image file prefix, saves group toggle state and finishes.
     */
    private void showDiscardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.discard_title);

        builder.setMessage(R.string.discard_text);

        builder.setPositiveButton(R.string.discard_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The sketch is discarded first, while the current report it belongs to is still
                // set.
                SketcherFragment.discardSketch();

                if (LOG.isLoggable(Log.DEBUG) && TotalXML.getCurrent() != null && TotalXML.getCurrent().getReportDescription() != null) {
                    LOG.debug("discard changes: " + TotalXML.getCurrent().getReportDescription());
                }

                TotalXML.getCurrent().clear();
                TotalXML.setCurrent(null);
                ImageTools.setFilePrefix(null);
                GroupToggleState.getInstance().save();

                Toast.makeText(getApplicationContext(), getString(R.string.file_discarded), Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        builder.setNegativeButton(R.string.standard_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    /**
     * Switches the toolbar icon between the drawer indicator and the back arrow. drawerToggle is
     * created in onCreate, so this must not run earlier.
     */
    private void setDrawerIndicatorEnabled(boolean allow) {
        drawerToggle.setDrawerIndicatorEnabled(allow);
    }

    /**
     * Releases the sketcher's static resources, but only when a sketcher instance can be found.
     */
    private void releaseSketcher() {

        SketcherFragment sketcher = findSketcherFragment();

        if (sketcher != null) {
            SketcherFragment.releaseResources();
        }
    }

    /**
     * Reports a failed load. Revert reloads with the working copy discarded first; Close finishes
     * the activity. The dialog cannot be cancelled, so one of the two must be chosen. An errorText
     * of "bad xml" is appended as ":\n\n bad xml"; a null or empty text adds nothing.
     */
    private void showLoadError(String errorText) {

        final TypedValue value = new TypedValue();
        this.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, value, true);

        new AlertDialog.Builder(FileEditorActivity.this).setIcon(value.resourceId).setTitle(R.string.fileeditor_loaderror_title).setMessage(getString(R.string.fileeditor_loaderror_text) + " " + (errorText != null && errorText.length() > 0 ? ":\n\n " + errorText : "")).setPositiveButton("Revert", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The third flag makes LoadDataTask discard the report's working copy before
                // reloading it from storage.
                new LoadDataTask(true, true, true).start();
            }
        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * Starts background geocoding of the comps once a report has loaded, with the content screen,
     * the recent screens and the activity as listeners. The activity's onGeocodeFinished then
     * registers geofences for the results.
     */
    private void startGeocoding() {

        // Without a network connection geocoding is skipped entirely.
        if (!DeviceUtils.isNetworkConnected(this))
            return;

        // The task is created once and kept, so later calls only add listeners to it.
        if (geoCodeTask == null) {
            boolean backgroundGeocode = true;
            geoCodeTask = new GeocodeTask(this, TotalXML.getCurrent());
            geoCodeTask.setValidate(backgroundGeocode);
        }

        // Set current callback
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_frame);
        // The content screen gets results directly when it implements the geocode callback.
        if (currentFragment instanceof GeocodeTask.Callback)
            geoCodeTask.addListener((GeocodeTask.Callback) currentFragment);

        // Update all callbacks
        if (recentFragments != null) {
            // Recent screens are added too, since they may be shown again while the task is still
            // running.
            for (Fragment f2 : recentFragments) {
                if (f2 instanceof GeocodeTask.Callback)
                    geoCodeTask.addListener((GeocodeTask.Callback) f2);
            }
        }

        // Null input is passed straight to the task, which decides what to geocode.
        geoCodeTask.addListener(this);
        geoCodeTask.execute((CompGeoCodeBase[]) null);

    }

    /**
     * Starts the location service with the shared intent. startService can throw
     * IllegalStateException when the app is not allowed to start services at that moment; the
     * failure is only logged.
     */
    private void startLocationService() {

        if (locationIntent == null)
            locationIntent = new Intent(this, LocationService.class);

        // The service is told it is starting before the start request is sent.
        LocationService.onStarting();

        try {
            startService(locationIntent);
        } catch (IllegalStateException e) {
            LOG.errorIn("onResume", "Caught exception trying to start location service: " + e.toString());
        }
    }

    /**
     * Enables or disables both the menu bar and drawer sliding; LoadDataTask turns them off while
     * loading and on again on success.
     */
    private void setMenusEnabled(boolean success) {
        MenuBarFragment menubar = (MenuBarFragment) fragmentManager.findFragmentByTag("MENUBAR");
        if (menubar != null) {
            menubar.setMenuEnabled(success);
        }

        getSlidingMenu().setSlidingEnabled(success);
    }

    /**
     * Stops the service and then tells it that it stopped; a failure to stop is logged, and
     * onStopped still runs.
     */
    private void stopLocationService() {
        if (locationIntent == null)
            locationIntent = new Intent(this, LocationService.class);

        try {
            stopService(locationIntent);
        } catch (IllegalStateException e) {
            LOG.errorIn("onResume", "Caught exception trying to stop location service: " + e.toString());
        }

        LocationService.onStopped();
    }

    /**
     * Reloads the data form of the content screen, for example after a level name change rewrote
     * other room fields.
     */
    private void refreshFormFragment() {
        Fragment frag = fragmentManager.findFragmentById(R.id.content_frame);
        if (frag != null && frag instanceof FormFragment) {
            FormFragment formFragment = (FormFragment) frag;
            formFragment.reloadDataForm();
        }
    }

    /**
     * Builds the file dialog. With saveAs true it asks only for a new description and saves a
     * copy; otherwise it lets the user rename and pick a layout, each change gated by its own
     * feature. The original name and layout are captured first so OK can tell what changed.
     */
    private void showFileOptionsDialog(final boolean saveAs) {

        // Captured before the dialog opens, so the comparison on OK uses the values the report had
        // when it was shown.
        final String originalLayoutName = TotalXML.getCurrent().getLayout().getLayout();
        final String originalDescription = TotalXML.getCurrent().getReportDescription();
        CustomDialogBuilder builder = new CustomDialogBuilder(this);

        final int saveText = R.string.fileeditor_options_menu_save_as;
        if (saveAs)
            builder.setTitleRes(R.string.fileeditor_options_menu_save_as);
        else
            builder.setTitleRes(R.string.fileeditor_options_menu_fileoptions);

        builder.setTitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        builder.setIconRes(R.drawable.ic_chevron_left);

        View view = getLayoutInflater().inflate(R.layout.saveas_dialog, null);
        builder.setCustomView(view);

        final EditText text = (EditText) view.findViewById(R.id.fileeditor_saveas_name);
        text.setInputType(40960);
        text.setText(TotalXML.getCurrent().getReportDescription());
        // Places the cursor after the current description so typing appends to it.
        text.setSelection(TotalXML.getCurrent().getReportDescription().length());

        final Spinner layoutSpinner = (Spinner) view.findViewById(R.id.fileeditor_saveas_layout);
        // Save-as keeps the current layout, so the layout picker and its label are hidden.
        if (saveAs) {
            layoutSpinner.setVisibility(View.GONE);
            View tv = view.findViewById(R.id.TextView02);
            if (tv != null)
                tv.setVisibility(View.GONE);
        } else {
            // Preselects the report's current layout; position 0 is used when the layout name is
            // empty or not in the list.
            final LayoutManager.LayoutAdapter adapter = LayoutManager.createAdapter(this, LayoutManager.loadLayouts());
            final String currentLayoutName = TotalXML.getCurrent().getLayout().getLayout();
            layoutSpinner.setAdapter(adapter);

            int position = 0;
            if (!LangUtils.isEmpty(currentLayoutName)) {
                for (int ndx = 0; ndx < adapter.getCount(); ndx++) {
                    Layout l = adapter.getItem(ndx);
                    if (currentLayoutName.equals(l.getLayout())) {
                        position = ndx;
                        break;
                    }
                }
            }
            layoutSpinner.setSelection(position);

            // The listener is attached on a later pass of the main thread, after the initial
            // selection has been set.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    layoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            Layout newLayout = adapter.getItem(position);

                            if (newLayout == null)
                                return;

                            String newLayoutName = newLayout.getLayout();

                            // A layout the user is not entitled to shows the feature dialog and
                            // moves the spinner back to the current layout's position, so OK
                            // cannot save it.
                            if (!LangUtils.stringsEqual(currentLayoutName, newLayoutName)) {
                                boolean allowed = FeatureManager.getInstance().isLayoutEnabled(newLayout);
                                if (!allowed) {
                                    FeatureManager.getInstance().showLayoutDialog(FileEditorActivity.this, newLayout);
                                    newLayoutName = currentLayoutName;
                                }

                                int newPosition = 0;
                                if (!LangUtils.isEmpty(newLayoutName)) {
                                    for (int ndx = 0; ndx < adapter.getCount(); ndx++) {
                                        Layout l = adapter.getItem(ndx);
                                        if (newLayoutName.equals(l.getLayout())) {
                                            newPosition = ndx;
                                            break;
                                        }
                                    }
                                }
                                layoutSpinner.setSelection(newPosition);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });
        }

        builder.setNegativeButton(R.string.existing_files_savecopy_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(saveAs ? saveText : R.string.existing_files_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final String filename = text.getText().toString().trim();
                // In save-as mode the spinner has no adapter, so this is null; only the rename
                // path reads it.
                final Layout layout = (Layout) layoutSpinner.getSelectedItem();

                // Save-as leads to performSaveCopy, which validates the name and copies the report
                // in the background.
                if (saveAs) {
                    performSaveCopy(filename);
                } else {

                    // An unchanged description and layout only produce a notice; nothing is saved.
                    if (filename.equals(originalDescription) && layout.getLayout().equals(originalLayoutName)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(FileEditorActivity.this);
                        builder.setTitle("No Changes");
                        builder.setMessage("You have not made any changes to the description or layout.");
                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        return;
                    }

                    // Renaming needs "files.rename" and changing the layout needs "files.layout";
                    // a missing feature shows its dialog and cancels the whole save.
                    boolean filenameChanged = !LangUtils.stringsEqual(filename, originalDescription);
                    boolean layoutChanged = !LangUtils.stringsEqual(layout.getLayout(), originalLayoutName);

                    if (filenameChanged) {
                        boolean allowed = FeatureManager.getInstance().isFeatureEnabled("files.rename");
                        if (!allowed) {
                            FeatureManager.getInstance().showFeatureDialog(FileEditorActivity.this, "files.rename");
                            return;
                        }
                    }

                    if (layoutChanged) {
                        boolean allowed = FeatureManager.getInstance().isFeatureEnabled("files.layout");
                        if (!allowed) {
                            FeatureManager.getInstance().showFeatureDialog(FileEditorActivity.this, "files.layout");
                            return;
                        }
                    }

                    performSaveAs(filename, layout);
                }
            }
        });
        // Kept in the field so the title click listener above can dismiss this dialog.
        dialog = builder.show();
    }

    /**
     * Returns the cached recent fragment of the same class as f, or f itself when none is cached.
     * Passing a new DataFormFragment returns the cached one if the form was shown recently, so its
     * state is kept.
     */
    private FormFragment findRecentFragment(FormFragment f) {

        if (recentFragments == null)
            return f;

        for (FormFragment fragment : recentFragments) {
            if (fragment == null)
                continue;

            if (fragment.getClass().equals(f.getClass()))
                return fragment;
        }

        return f;
    }

    /**
     * Finds the sketcher in three places, in order: by its class-name tag, as the content of
     * content_frame, and as the cached field. May return null when none of them holds one.
     */
    private SketcherFragment findSketcherFragment() {

        SketcherFragment sketchFragment = null;

        Fragment fragment = fragmentManager.findFragmentByTag(SketcherFragment.class.getName());
        if (fragment != null && fragment instanceof SketcherFragment)
            sketchFragment = (SketcherFragment) fragment;
        else {
            Fragment content = fragmentManager.findFragmentById(R.id.content_frame);
            if (content != null && content instanceof SketcherFragment)
                sketchFragment = (SketcherFragment) content;
            else
                sketchFragment = sketcherFragment;
        }

        return sketchFragment;
    }

    /**
     * Returns a sketcher that is ready to use, with the shared callbacks set. An existing one only
     * gets the callbacks; otherwise a new one is built with the file arguments and cached in
     * sketcherFragment.
     */
    private SketcherFragment prepareSketcherFragment() {

        if (sketchCallback == null) {
            sketchCallback = new SketchCallbackImpl(this);
        }

        SketcherFragment fragment = findSketcherFragment();
        if (fragment != null) {
            fragment.setCallbacks(sketchCallback);
        } else {
            fragment = new SketcherFragment();
            fragment.setCallbacks(sketchCallback);

            // Arguments are built once per activity from the report that is current at that
            // moment.
            if (sketchArgs == null) {
                sketchArgs = new Bundle();
                sketchArgs.putString("filePath", TotalXML.getCurrent().getSketchPath());
                sketchArgs.putString("description", TotalXML.getCurrent().getReportDescription());
            }

            fragment.setFileArguments(sketchArgs);
            sketcherFragment = fragment;
        }

        return fragment;
    }

    /**
     * Hides the soft keyboard using the focused view's window token; does nothing when no view has
     * focus.
     */
    private void hideKeyboard() {

        View parentView = getCurrentFocus();
        if (parentView == null) {
            return;
        }

        IBinder tokenBinder = parentView.getWindowToken();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(tokenBinder, 0);
    }

    /**
     * Treats a fragment as visible only when it is resumed, so one that is added but paused counts
     * as not visible; null is never visible.
     */
    private boolean isFragmentVisible(Fragment section) {
        if (section != null) {
            return section.isResumed();
        }
        return false;
    }

    /**
     * Geocode, reverse geocode and directions screens show maps and are the ones refreshed to pick
     * up the user's location.
     */
    private boolean isMapFragment(Fragment section) {

        return ((section instanceof GeoCodeFragment) ||
                (section instanceof ReverseGeoCodeFragment) ||
                (section instanceof DirectionsFragment));
    }

    /**
     * Opens the voice note dialog captioned with the content screen's title; runs after the
     * record-audio permission is granted, and does nothing unless the content is a BaseFragment.
     */
    private void showVoiceNote() {

        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (fragment != null && fragment instanceof BaseFragment) {
            VoiceNoteFragment audioFragment = new VoiceNoteFragment();
            BaseFragment baseFragment = (BaseFragment) fragment;
            audioFragment.setCaption(baseFragment.getScreenTitle());
            audioFragment.show(fragmentManager, VoiceNoteFragment.class.getName());
        }
    }

    /**
     * Resets what depends on the layout: default arguments, the recent-screen cache, the drawer
     * menu and the quick lists. The form shown in content_frame then reloads its data and becomes
     * the first recent entry again.
     */
    private void onLayoutChanged() {

        savedState = FormFragment.createDefaultArguments();

        // Clear recent since they may now be different.
        recentFragments.clear();

        // menu
        menuFragment.applyLayout(TotalXML.getCurrent().getLayout());

        // Quick lists are cleared because their entries may differ under the new layout.
        QuickList.clearInstances();

        // Only the shown form is reset now; other screens are rebuilt from the new state when they
        // are next opened.
        Fragment frag = fragmentManager.findFragmentById(R.id.content_frame);
        if (frag != null && frag instanceof FormFragment) {
            FormFragment formFragment = (FormFragment) frag;
            formFragment.onDataReset();
            addRecentFragment(formFragment);
        }
    }

    /**
     * Makes a report current. Restored state wins. Otherwise an existing reportPath is opened and
     * copied under reportName with the address extras; an existing reportName is opened and
     * checked for an unsupported form; and failing both, a new report is created and autosaved.
     * Runs on the load task's thread on a fresh start.
     */
    private void loadReport(Bundle savedInstanceState) throws TotalXMLException {

        // After rotation or process restore the report comes back from the saved bundle, and
        // nothing is opened again.
        if (TotalXML.restoreState(savedInstanceState)) {
            if (LOG.isLoggable(Log.DEBUG))
                LOG.debug("loadReport:" + reportName + ", restored");

            return;
        }

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("loadReport:" + reportName);

        // The address parts stay null when the intent has no extras; they are used both for the
        // copy and for a new report.
        String street = null, city = null, state = null, zip = null;

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            street = extras.getString("street");
            city = extras.getString("city");
            state = extras.getString("state");
            zip = extras.getString("zip");
        }

        // An existing report path means an existing file was chosen for a new name: it is opened,
        // then saved as a copy carrying the given address.
        if (TotalXML.exists(reportPath)) {

            TotalXML xml = TotalXML.open(reportPath, true);
            TotalXML.setCurrent(xml);
            xml.setListener(this);

            this.layout = xml.getLayout();

            // this.layout was just set to the opened report's layout, so the copy runs with the
            // same layout the report already has.
            performSaveCopyWithAddress(reportName, layout, street, city, state, zip);

        } else if (TotalXML.exists(reportName)) {

            // Opening by name edits the stored report itself rather than a copy.
            TotalXML xml = TotalXML.open(reportName, true);
            TotalXML.setCurrent(xml);

            // Fix Unsupported form
            if (xml.isUnsupportedForm())
                checkUnsupportedForm();

            this.layout = xml.getLayout();
        } else {

            try {
                TotalXML xml;
                // Any extras, even without an address, lead to createWithAddress, which then
                // receives null address parts.
                if (extras != null) {
                    xml = TotalXML.createWithAddress(reportName, layout, street, city, state, zip);
                } else {
                    xml = TotalXML.create(reportName, layout);
                }
                // The new report is autosaved before it becomes current, so it exists on storage
                // from the start.
                xml.autoSave();
                TotalXML.setCurrent(xml);
                ErrorLog.logMessage("FileEditor", "loadReport", TOTALMobileConstants.LogActivityType.ActivityTypeNewFile.getResult(), reportName, false);
            } catch (TotalXMLException e) {
                // A failed create removes whatever was written under that name, so a half-made
                // report does not show up as existing on the next try; the exception still reaches
                // the load task.
                TotalXML.delete(reportName);
                throw e;
            }
        }
    }

    /**
     * Intent for a new report: onCreate reads the description as reportName and the layout, and
     * loadReport creates the report when no report with that name exists.
     */
    public static Intent newReportIntent(Context context, Layout layout, String description) {
        Intent intent = new Intent(context, FileEditorActivity.class);
        intent.putExtra("description", description);
        intent.putExtra("layout", layout);

        return intent;
    }

    /**
     * Like newReportIntent, with address extras that loadReport passes to createWithAddress.
     */
    public static Intent newReportIntentWithAddress(Context context, Layout layout, String description, String street, String city, String state, String zip) {
        Intent intent = new Intent(context, FileEditorActivity.class);
        intent.putExtra("description", description);
        intent.putExtra("layout", layout);
        intent.putExtra("street", street);
        intent.putExtra("city", city);
        intent.putExtra("state", state);
        intent.putExtra("zip", zip);

        return intent;
    }

    /**
     * Intent that opens an existing report file: "report" becomes reportPath, and loadReport
     * copies that file to the given description with the address.
     */
    public static Intent openReportIntent(Context context, String report, String description, String street, String city, String state, String zip) {
        Intent intent = new Intent(context, FileEditorActivity.class);
        intent.putExtra("description", description);
        intent.putExtra("report", report);
        intent.putExtra("street", street);
        intent.putExtra("city", city);
        intent.putExtra("state", state);
        intent.putExtra("zip", zip);

        return intent;
    }

    /**
     * Opens the plain drawing screen, locked to portrait, sharing drawState and savedState. It is
     * used in place of the sketcher when the sketch feature is off, and is pushed with a null
     * back-stack name.
     */
    private void showDrawing() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Prepare to Change Fragments
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        DrawingFragment drawingFragment = new DrawingFragment();
        drawingFragment.setDrawingController(drawState);
        drawingFragment.setArguments(savedState);

        transaction.replace(R.id.content_frame, drawingFragment, DrawingFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commit();

        setDrawerIndicatorEnabled(true);
    }

    /**
     * Opens the field pad over the sketcher. With animate true it needs a visible sketcher,
     * otherwise it returns false and changes nothing; the sketcher is flagged loading and the pad
     * slides in. Returns true once the transaction is committed, and the back arrow replaces the
     * drawer indicator.
     */
    private boolean showFieldpad(boolean animate) {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        SketcherFragment sketchFragment = findSketcherFragment();

        // The orientation lock above is applied even when this check returns false.
        if (animate && (sketchFragment == null || !isFragmentVisible(sketchFragment)))
            return false;

        if (animate)
            sketchFragment.setLoading(true);

        // Prepare to Change Fragments
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        DrawingFragment drawingFragment = new DrawingFragment();
        drawingFragment.setDrawingController(drawState);
        drawingFragment.setArguments(savedState);

        if (animate) {
            transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
        }

        // Substitute
        transaction.replace(R.id.content_frame, drawingFragment, DrawingFragment.class.getName());
        transaction.addToBackStack(null);
        transaction.commit();

        // Disabled so the toolbar shows the back arrow and the user returns to the sketcher.
        setDrawerIndicatorEnabled(false);

        return true;

    }

    /**
     * Opens the screen or runs the action for one menu item. Both menus highlight the item first,
     * then feature gates, the loading flag and the trace-mode prompt may stop it. Screen items pop
     * the back stack and replace content_frame, tagged with the class name and a back-stack name
     * that onBackStackChanged reads. Action items show a dialog or start a task and return.
     * Finally the menu bar is shown or hidden, the tab is remembered and the transaction is
     * committed, possibly after a delay.
     */
    private void performMenuItemClicked(final MenuDef.MenuItem clickedItem) {

        // Highlighting happens before any check, so the clicked item is marked even when a gate or
        // the loading flag stops it.
        if (menuFragment != null) {
            menuFragment.selectItem(clickedItem);
        }

        if (menuBarFragment != null) {
            menuBarFragment.selectItem(clickedItem);
        }

        // Voice notes and sharing are checked up front; a missing feature shows its dialog and
        // nothing else happens.
        if (clickedItem == MenuDef.MenuItem.VoiceNote) {
            boolean allowed = FeatureManager.getInstance().isFeatureEnabled("notes.voice");
            if (!allowed) {
                FeatureManager.getInstance().showFeatureDialog(FileEditorActivity.this, "notes.voice");
                return;
            }
        } else if (clickedItem == MenuDef.MenuItem.ShareReport) {
            boolean allowed = FeatureManager.getInstance().isFeatureEnabled("files.share");
            if (!allowed) {
                FeatureManager.getInstance().showFeatureDialog(FileEditorActivity.this, "files.share");
                return;
            }
        }

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("performMenuItemClicked: position=" + clickedItem.getPosition() + ", loading=" + loading);
        }

        // Clicks during loading are dropped; LoadDataTask opens the right screen itself once
        // loading ends.
        if (loading)
            return;

        // Prepare to Change Fragments
        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        // For tab items the trace-mode prompt may hold the click, Sketch itself never prompts, and
        // clicking the tab already shown does nothing. A transaction that is never committed, as
        // on these early returns, is simply dropped.
        if (clickedItem.isTabItem()) {
            // Stop sketcher without confirming
            if (clickedItem != MenuDef.MenuItem.Sketch && confirmExitTraceMode(clickedItem))
                return;

            // Back for most fragments
            if (clickedItem == lastMenuItem) {
                return;
            }
        }

        // transitionTime stays -1 unless the sketcher branch waits for the menu bar animation; any
        // value of 0 or less commits at once.
        boolean commit = true;
        boolean showMenuBar = false;
        long transitionTime = -1;

        // ASSIGNMENT
        if (clickedItem == MenuDef.MenuItem.Assignment) {
            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: ASSIGNMENT");
            }

            AssignmentFragment assignmentFragment = (AssignmentFragment) fragmentManager.findFragmentByTag(AssignmentFragment.class.getName());

            // An assignment screen that is already resumed only becomes current again; nothing is
            // replaced.
            if (isFragmentVisible(assignmentFragment)) {
                setCurrentFragment(assignmentFragment);
                return;
            }

            // Reuses the recent instance so scroll and field state survive switching tabs.
            AssignmentFragment orderFragment = (AssignmentFragment) findRecentFragment(new AssignmentFragment());
            orderFragment.setArguments(savedState);

            // The pops are queued ahead of this transaction's commit, so the new screen ends up as
            // the only back-stack entry and the drawer indicator shows.
            clearBackStack();

            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

            transaction.replace(R.id.content_frame, orderFragment, AssignmentFragment.class.getName());
            // FRAGMENT_TOTAL_REPLACE marks a full screen swap for onBackStackChanged; other
            // branches use their own names.
            transaction.addToBackStack("FRAGMENT_TOTAL_REPLACE");
            setCurrentFragment(orderFragment);

            addRecentFragment(orderFragment);

        }
        // FORM
        else if (clickedItem == MenuDef.MenuItem.Form) {

            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: FORM");
            }

            DataFormFragment formFragment = (DataFormFragment) fragmentManager.findFragmentByTag(DataFormFragment.class.getName());

            if (isFragmentVisible(formFragment)) {
                setCurrentFragment(formFragment);
                return;
            }

            DataFormFragment dataFormFragment = (DataFormFragment) findRecentFragment(new DataFormFragment());
            dataFormFragment.setArguments(savedState);

            clearBackStack();

            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

            transaction.replace(R.id.content_frame, dataFormFragment, DataFormFragment.class.getName());
            transaction.addToBackStack("FRAGMENT_TOTAL_REPLACE");
            setCurrentFragment(dataFormFragment);

            addRecentFragment(dataFormFragment);

        }
        // COMPS
        else if (clickedItem == MenuDef.MenuItem.Comps) {

            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: COMPS");
            }

            CompsFragment compsFragment = (CompsFragment) fragmentManager.findFragmentByTag(CompsFragment.class.getName());
            // A comps screen opened from the maps is rebuilt as a normal comps screen instead of
            // being kept.
            if (isFragmentVisible(compsFragment) && !compsFragment.isFromMaps()) {
                setCurrentFragment(compsFragment);
                return;
            }

            clearBackStack();

            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

            int compNumber = -1;
            boolean isRecheck = false;

            compsFragment = CompsFragment.newInstance(savedState, compNumber, isRecheck);

            transaction.replace(R.id.content_frame, compsFragment, CompsFragment.class.getName());
            transaction.addToBackStack("FRAGMENT_TOTAL_REPLACE");

            setCurrentFragment(compsFragment);

        }
        // DIRECTIONS
        else if (clickedItem == MenuDef.MenuItem.Directions) {

            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: DIRECTIONS");
            }

            DirectionsFragment dirFragment = (DirectionsFragment) fragmentManager.findFragmentByTag(DirectionsFragment.class.getName());

            Fragment currentContent = fragmentManager.findFragmentById(R.id.content_frame);
            // While the shown comps or address screen was opened from the maps, Directions is
            // ignored so the map flow is not replaced.
            if (currentContent instanceof CompsFragment) {
                if (((CompsFragment) currentContent).isFromMaps()) {
                    return;
                }
            }

            // If in Address mode, do nothing, return
            if (currentContent instanceof GeoCodeFragment) {
                GeoCodeFragment geoCodeFragment = (GeoCodeFragment) currentContent;
                if (geoCodeFragment.isFromMaps())
                    return;
            }

            // When directions are already resumed, an empty transaction is committed and nothing
            // changes.
            if (isFragmentVisible(dirFragment)) {
                transaction.commit();
                return;
            }

            clearBackStack();

            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

            BundleFragment mapFragment = new DirectionsFragment();
            mapFragment.setArguments(savedState);

            transaction.replace(R.id.content_frame, mapFragment, DirectionsFragment.class.getName());
            transaction.addToBackStack("FRAGMENT_MAPS_REPLACE");
        }
        // PHOTOS
        else if (clickedItem == MenuDef.MenuItem.Photos) {
            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: PHOTOS");
            }

            PhotosFragment photosFragment = (PhotosFragment) fragmentManager.findFragmentByTag(PhotosFragment.class.getName());

            if (isFragmentVisible(photosFragment)) {
                setCurrentFragment(photosFragment);
                return;
            }

            clearBackStack();

            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

            // The photos fragment is reused by tag when the manager still holds it, and created
            // only when missing.
            if (photosFragment == null) {
                if (LOG.isLoggable(Log.DEBUG))
                    LOG.debug("showContentFragment: FRAGMENT IS NULL");
                photosFragment = new PhotosFragment();
            }

            photosFragment.setArguments(savedState);

            transaction.replace(R.id.content_frame, photosFragment, PhotosFragment.class.getName());
            transaction.addToBackStack("FRAGMENT_TOTAL_REPLACE");

            setCurrentFragment(photosFragment);
        }
        // SKETCH
        else if (clickedItem == MenuDef.MenuItem.Sketch) {

            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: SKETCH");
            }

            // Without the sketch feature the plain drawing screen opens instead, and Sketch still
            // becomes the remembered tab.
            boolean featureAllowed = FeatureManager.getInstance().isFeatureEnabled("sketch");
            if (!featureAllowed) {
                clearBackStack();
                showDrawing();
                setDrawerIndicatorEnabled(true);
                lastMenuItem = clickedItem;
                return;
            }

            SketcherFragment sketcherFragment = prepareSketcherFragment();

            // A sketcher that is already resumed stays; on phone and normal screens the menu bar
            // is hidden without animation to give it the full width.
            if (isFragmentVisible(sketcherFragment)) {

                if (sketcherFragment.isVisible()) {
                    transaction.commit();
                }

                if (DeviceUtils.isPhoneSizedScreen(this) || DeviceUtils.isNormalScreen(this))
                    showMenuBar(false, false);

                this.sketcherFragment = sketcherFragment;
                return;
            }

            Fragment current = fragmentManager.findFragmentById(R.id.content_frame);

            // A visible drawing screen, or a room form that was opened from the sketcher, stays in
            // place when Sketch is clicked.
            if (current instanceof DrawingFragment) {
                if (isFragmentVisible(current)) {
                    return;
                }
            }
            if (current instanceof RoomsFragment) {
                if (isFragmentVisible(current)) {
                    RoomsFragment roomsFragment = (RoomsFragment) current;
                    if (roomsFragment.hasFromSketcher()) {
                        return;
                    }
                }
            }

            clearBackStack();

            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

            transaction.replace(R.id.content_frame, sketcherFragment, SketcherFragment.class.getName());
            transaction.addToBackStack("FRAGMENT_SKETCHER_REPLACE");

            // On phone and normal screens the bar slides out and the commit waits for the
            // animation's length; larger screens keep the bar and commit at once.
            if (!DeviceUtils.isPhoneSizedScreen(this) && !DeviceUtils.isNormalScreen(this))
                transitionTime = -1;
            else
                transitionTime = showMenuBar(false, true);

            this.sketcherFragment = sketcherFragment;
        }
        // ROOMS
        else if (clickedItem == MenuDef.MenuItem.Rooms) {

            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: ROOMS");
            }

            RoomsFragment roomsFragment = (RoomsFragment) fragmentManager.findFragmentByTag(RoomsFragment.class.getName());
            if (isFragmentVisible(roomsFragment)) {
                if (!roomsFragment.hasFromSketcher()) {
                    setCurrentFragment(roomsFragment);
                    return;
                }
            }

            // The rooms screen uses the sketch callback as its groups menu delegate, so the
            // callback must exist even when no sketch has been opened.
            if (sketchCallback == null) {
                sketchCallback = new SketchCallbackImpl(this);
            }

            RoomsFragment checklistDescription = (RoomsFragment) findRecentFragment(new RoomsFragment());
            checklistDescription.setArguments(savedState);
            checklistDescription.setMenuDelegate((GroupsSource) sketchCallback);

            clearBackStack();

            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

            transaction.replace(R.id.content_frame, checklistDescription, RoomsFragment.class.getName());
            transaction.addToBackStack("FRAGMENT_TOTAL_REPLACE");

            setCurrentFragment(checklistDescription);
            addRecentFragment(checklistDescription);

        }
        // CHECKLIST
        else if (clickedItem == MenuDef.MenuItem.CriticalItems) {

            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: CRITICAL ITEMS");
            }

            // Critical items need their feature; without it the feature dialog appears and nothing
            // is replaced.
            boolean allowed = FeatureManager.getInstance().isFeatureEnabled("criticalitems");
            if (!allowed) {
                FeatureManager.getInstance().showFeatureDialog(FileEditorActivity.this, "criticalitems");
                return;
            }

            // Fetch Fragment
            CriticalItemsFragment checklistFragment = (CriticalItemsFragment) fragmentManager.findFragmentByTag(CriticalItemsFragment.class.getName());
            if (isFragmentVisible(checklistFragment)) {
                setCurrentFragment(checklistFragment);
                return;
            }

            clearBackStack();

            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

            // Create Checklist
            CriticalItemsFragment checklist = (CriticalItemsFragment) findRecentFragment(new CriticalItemsFragment());
            transaction.replace(R.id.content_frame, checklist, CriticalItemsFragment.class.getName());
            transaction.addToBackStack("FRAGMENT_TOTAL_REPLACE");
            setCurrentFragment(checklist);

            addRecentFragment(checklist);

            // Comp or room changes since the last visit reset the checklist for inspection
            // layouts; the flag is cleared either way, so it triggers at most once.
            if (dataChanged) {
                if (TotalXML.getCurrent().getLayout().isInspection()) {
                    checklist.resetList();
                }
                dataChanged = false;
            }
        }
        // WORKFILE
        else if (clickedItem == MenuDef.MenuItem.Workfile) {

            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: WORKFILE");
            }

            // Fragment setup
            Fragment workfileFragment = fragmentManager.findFragmentByTag(WorkfileFragment.class.getName());

            // Workfile and notes screens are built fresh each time; only a resumed instance is
            // kept.
            if (isFragmentVisible(workfileFragment)) {
                transaction.commit();
                return;
            }

            clearBackStack();

            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

            workfileFragment = new WorkfileFragment();
            workfileFragment.setArguments(savedState);

            transaction.replace(R.id.content_frame, workfileFragment, WorkfileFragment.class.getName());
            transaction.addToBackStack("FRAGMENT_NOTES_REPLACE");

            setDrawerIndicatorEnabled(true);
        }

        // NOTES
        else if (clickedItem == MenuDef.MenuItem.Notes) {

            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: NOTES");
            }

            // Fetch Fragment
            NotesFragment notesFragment = (NotesFragment) fragmentManager.findFragmentByTag(NotesFragment.class.getName());

            if (isFragmentVisible(notesFragment)) {
                transaction.commit();
                return;
            }

            clearBackStack();

            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);

            notesFragment = new NotesFragment();
            notesFragment.setDrawingController(drawState);
            notesFragment.setArguments(savedState);

            transaction.replace(R.id.content_frame, notesFragment, NotesFragment.class.getName());
            transaction.addToBackStack("FRAGMENT_NOTES_REPLACE");

            setDrawerIndicatorEnabled(true);
        }

        // VOICE NOTE
        else if (clickedItem == MenuDef.MenuItem.VoiceNote) {
            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: VOICENOTES");
            }

            // Without the record-audio permission a request is made, and
            // onRequestPermissionsResult opens the voice note once granted. In both the request
            // case and the case of a content screen that is not a BaseFragment, the transaction is
            // not committed.
            boolean allowed = ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
            if (!allowed) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 6969);
            } else {
                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                if (fragment != null && fragment instanceof BaseFragment) {
                    VoiceNoteFragment audioFragment = new VoiceNoteFragment();
                    BaseFragment baseFragment = (BaseFragment) fragment;
                    audioFragment.setCaption(baseFragment.getScreenTitle());
                    audioFragment.show(fragmentManager, VoiceNoteFragment.class.getName());
                    return;
                }
            }
            // Falls through to the menu bar and tab bookkeeping below without committing anything.
            commit = false;
        }
        // TEXT NOTES
        else if (clickedItem == MenuDef.MenuItem.TextNote) {
            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: TEXTNOTES");
            }

            // Typed text in a notes screen is saved before the field note dialog opens, so the
            // dialog works on current text.
            Fragment fragment = fragmentManager.findFragmentByTag(NotesFragment.class.getName());

            if ((fragment != null) && (fragment instanceof NotesFragment)) {
                NotesFragment noteListFragment = (NotesFragment) fragment;
                noteListFragment.saveFieldNoteText();
            }

            FieldNotesFragment notesFragment = new FieldNotesFragment();
            notesFragment.show(fragmentManager, FieldNotesFragment.class.getName());
            return;
        }

        // SAVE
        else if (clickedItem == MenuDef.MenuItem.Save) {
            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: SAVE");
            }

            saveReport();
            return;
        }
        // SAVEAS
        else if (clickedItem == MenuDef.MenuItem.SaveAs) {
            if (LOG.isLoggable(Log.INFO)) {
                LOG.info("peformMenuItemClicked: SAVEAS");
            }

            boolean allowed = FeatureManager.getInstance().isFeatureEnabled("files.saveas");
            if (!allowed) {
                FeatureManager.getInstance().showFeatureDialog(FileEditorActivity.this, "files.saveas");
                return;
            }

            showFileOptionsDialog(true);
            return;
        }
        // SAVECLOSE
        else if (clickedItem == MenuDef.MenuItem.SaveAndClose) {

            if (LOG.isLoggable(Log.INFO))
                LOG.info("peformMenuItemClicked: SAVECLOSE");

            // Skipped while the UI is being driven by the platform's automated monkey test.
            if (ActivityManager.isUserAMonkey())
                return;

            confirmSaveAndClose();
            return;
        }
        // FILE OPTIONS
        else if (clickedItem == MenuDef.MenuItem.FileOptions) {
            if (LOG.isLoggable(Log.INFO))
                LOG.info("peformMenuItemClicked: FILEOPTIONS");

            if (ActivityManager.isUserAMonkey())
                return;

            showFileOptionsDialog(false);
            return;
        }
        // SHARE REPORT
        else if (clickedItem == MenuDef.MenuItem.ShareReport) {
            if (LOG.isLoggable(Log.INFO))
                LOG.info("peformMenuItemClicked: SHARE");

            showShareDialog();
            return;
        }
        // DISCARD
        else if (clickedItem == MenuDef.MenuItem.DiscardChanges) {

            if (LOG.isLoggable(Log.INFO))
                LOG.info("peformMenuItemClicked: DISCARD");

            if (ActivityManager.isUserAMonkey())
                return;

            showDiscardDialog();
            return;
        } else {
            // Unknown items commit nothing but still go through the menu bar and tab bookkeeping
            // below.
            commit = false;
        }

        // The sketcher and the drawing tab of the notes hide the menu bar
        if (clickedItem != MenuDef.MenuItem.Sketch) {
            // Notes keep the bar hidden when their saved tab is 2, the drawing tab; any other tab
            // or no saved state shows it.
            if (clickedItem == MenuDef.MenuItem.Notes) {
                if (savedState == null || savedState.getInt("NOTES_FRAGMENT_TAB_NUM", -1) != 2) {
                    showMenuBar = true;
                }
            } else {
                showMenuBar = true;
            }
        }

        // Only phone-sized and normal screens hide and show the bar; larger screens always keep
        // it.
        if ((DeviceUtils.isPhoneSizedScreen(this) || DeviceUtils.isNormalScreen(this)) && showMenuBar) {
            showMenuBar(true, true);
        }

        // Only tab items are remembered, so dialogs and actions never become the screen reopened
        // after load or rotation.
        if (clickedItem.isTabItem()) {
            lastMenuItem = clickedItem;
        }

        // The keyboard is hidden before the screen changes so it does not stay over the new
        // content.
        if (commit && transitionTime <= 0) {

            hideKeyboard();

            // Commit the Transaction
            transaction.commit();

        } else if (commit) {
            hideKeyboard();
            // After the delay the transaction is committed and executed at once, so the new screen
            // appears right when the bar animation ends.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Commit the Transaction
                    transaction.commit();
                    fragmentManager.executePendingTransactions();
                }
            }, transitionTime);
        }

        // The drawer indicator is restored after every item that reaches this point.
        setDrawerIndicatorEnabled(true);
    }

    /**
     * Renames the report and/or changes its layout. An empty or unusable name keeps the current
     * one and an empty layout keeps the current layout; an unchanged pair returns at once.
     * Renaming onto another existing report is refused. On success the activity's name is updated,
     * and a different layout triggers onLayoutChanged.
     */
    private void performSaveAs(String filename, Layout layout) {

        Layout currentLayout = TotalXML.getCurrent().getLayout();
        String currentFilename = TotalXML.getCurrent().getReportDescription();

        // A null layout or one without a name falls back to the report's own layout, so only the
        // name can change.
        if (layout == null || LangUtils.isEmpty(layout.getLayout()))
            layout = TotalXML.getCurrent().getLayout();

        // check filename
        filename = TotalXML.cleanFilename(filename);

        // A name that cleans down to nothing keeps the current description.
        if (filename == null || filename.length() == 0) {
            filename = TotalXML.getCurrent().getReportDescription();
        }

        // The name compares ignoring case, so "Smith" to "smith" with the same layout saves
        // nothing.
        if ((currentLayout.matches(layout)) && (currentFilename.equalsIgnoreCase(filename)))
            return;

        // The exists check runs only when the cleaned name differs from the current one, so saving
        // under its own name never trips it.
        if ((!filename.equals(TotalXML.getCurrent().getReportDescription())) && TotalXML.exists(filename)) {

            showOkAlert(R.string.file_exists_title, R.string.file_exists_rename_text);
            return;
        }

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("performSaveAs: " + TotalXML.getCurrent().getReportDescription() + " to " + filename);
        }

        ErrorLog.logMessage("FileEditor", "performSaveAs", TOTALMobileConstants.LogActivityType.ActivityTypeSaveAs.getResult(), filename + "/" + layout, false);

        boolean saved = TotalXML.getCurrent().saveAs(filename, layout);

        // The activity's fields change only when the save succeeded; a failed save leaves name and
        // layout as they were.
        if (saved) {
            this.reportName = filename;

            if (!this.layout.matches(layout)) {
                this.layout = layout;
                this.onLayoutChanged();
            }
        }
    }

    /**
     * Copies the report under a new name with its current layout. The name is validated here, and
     * the copy runs on SaveCopyTask's background thread.
     */
    private void performSaveCopy(String filename) {

        if (!checkCopyFilename(filename))
            return;

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("performSaveCopy: " + TotalXML.getCurrent().getReportDescription() + " to " + filename);
        }

        ErrorLog.logMessage("FileEditor", "performSaveCopy", TOTALMobileConstants.LogActivityType.ActivityTypeSaveCopy.getResult(), filename, false);

        Layout layout = TotalXML.getCurrent().getLayout();

        // The third argument asks for a progress dialog, which SaveCopyTask shows in onPreExecute.
        SaveCopyTask task = new SaveCopyTask(filename, layout, true);

        task.execute();
    }

    /**
     * Synchronous copy with an address, called from loadReport on the load thread. It validates
     * the name, saves the copy, and then points the activity's name and layout at the copy.
     */
    private void performSaveCopyWithAddress(String filename, Layout layout, String street, String city, String state, String zip) {

        if (!checkCopyFilename(filename))
            return;

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("performSaveCopy: " + TotalXML.getCurrent().getReportDescription() + " to " + filename);
        }

        ErrorLog.logMessage("FileEditor", "performSaveCopy", TOTALMobileConstants.LogActivityType.ActivityTypeSaveCopy.getResult(), filename, false);

        // Runs on the calling thread, so the load task waits for the copy to finish.
        TotalXML.getCurrent().saveCopyWithAddress(filename, layout, street, city, state, zip);

        // The activity's previous layout is compared before it is overwritten below, so a change
        // is detected against the old value.
        if (!this.layout.matches(layout)) {
            this.onLayoutChanged();
        }

        this.reportName = filename;
        this.layout = layout;
    }

    /**
     * Pops every back-stack entry asynchronously; returns true when more than one entry was
     * present.
     */
    private boolean clearBackStack() {
        return popAllFromBackStack(false);
    }

    /**
     * Queues one pop per back-stack entry. The count in the loop condition does not shrink while
     * looping, because popBackStack only queues the pop; three entries queue three pops. With all
     * true the pops run at once. Returns true when there were more than one entry.
     */
    private boolean popAllFromBackStack(boolean all) {

        boolean popped = false;
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 1) {
            popped = true;
        }

        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        // Closing needs the stack empty before the save starts, so prepareClose passes true and
        // the pops execute right away.
        if (all)
            fragmentManager.executePendingTransactions();

        return popped;
    }

    /**
     * Makes closing consistent: the drawing page and the sketcher are saved, pending animations
     * stop, and every screen is removed from the back stack at once. A failure in popping is
     * logged so the save still proceeds.
     */
    private void prepareClose() {

        if (drawState != null)
            drawState.saveCurrentPageNow();

        commitChanges();
        try {

            // Screens are removed before the background save so none of them writes to the report
            // while it is saved and cleared.
            popAllFromBackStack(true);

        } catch (Throwable t) {
            LOG.errorWithThrowable("saveAndClose", "called popAllFromBackStack", t);
        }
    }

    /**
     * Stops the current screen's pending animations, then writes the sketch if it has unsaved
     * changes.
     */
    private void commitChanges() {

        if (currentFragment != null) {
            currentFragment.cancelPendingAnimations();
        }

        flushSketcher();
    }

    /**
     * Records a form screen for reuse: one entry per class, at most three, oldest dropped first.
     * With A, B, C cached, adding D leaves B, C, D; adding another B changes nothing, and B keeps
     * its place.
     */
    private void addRecentFragment(FormFragment fragment) {

        if (recentFragments == null) {
            recentFragments = new ArrayDeque<FormFragment>();
        }

        // A class already present leaves the cache unchanged; the new instance is not stored.
        for (FormFragment f : recentFragments) {
            if (f == null)
                continue;

            if (f.getClass().equals(fragment.getClass()))
                return;
        }

        // Order is important
        recentFragments.add(fragment); // Adds to end
        // Adding at the end and removing from the front keeps the three most recently added
        // classes.
        if (recentFragments.size() > 3) {
            recentFragments.removeFirst(); // Removes from beginning
        }
    }

    /**
     * Rebuilds the view of the map shown in content_frame, or of a directions fragment found by
     * tag, by detaching and reattaching it, so the user's location is drawn again.
     */
    private void refreshMapFragment() {

        Fragment visibleMap = fragmentManager.findFragmentById(R.id.content_frame);

        if (visibleMap == null)
            return;

        // A non-map content screen falls back to the directions fragment, which may be hidden
        // behind a comp.
        if (!isMapFragment(visibleMap)) {
            visibleMap = fragmentManager.findFragmentByTag(DirectionsFragment.class.getName());
            if (visibleMap == null)
                visibleMap = null;
        }

        if (visibleMap != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // The commit can throw IllegalStateException once state has been saved; the refresh is
            // then skipped and only a warning is logged.
            try {
                // Transaction to refresh User location.
                transaction.detach(visibleMap);
                transaction.attach(visibleMap);

                transaction.commit();
            } catch (IllegalStateException e) {
                LOG.warn("refreshMapFragment: Commit failed: message=" + e.getMessage());
            }
        }
    }

    /**
     * After restore, shows comps over a directions fragment when both exist, then finds the screen
     * for the last tab when content_frame holds no form screen, and gives a notes screen the
     * shared drawing state again.
     */
    private void restoreFragments(Bundle state) {

        Fragment comps = fragmentManager.findFragmentByTag(CompsFragment.class.getName());
        Fragment directions = fragmentManager.findFragmentByTag(DirectionsFragment.class.getName());

        // Both present means a comp was opened from directions; comps are shown and directions
        // hidden, as in onCompSelected.
        if (comps != null && directions != null) {

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.show(comps);
            transaction.hide(directions);
            transaction.commit();
        }

        // The fragment found here is only used to reattach drawState to a notes screen.
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (!(fragment instanceof FormFragment)) {
            if (lastMenuItem != null) {
                if (lastMenuItem == MenuDef.MenuItem.Assignment) {
                    fragment = fragmentManager.findFragmentByTag(AssignmentFragment.class.getName());
                } else if (lastMenuItem == MenuDef.MenuItem.Form) {
                    fragment = fragmentManager.findFragmentByTag(DataFormFragment.class.getName());
                } else if (lastMenuItem == MenuDef.MenuItem.Comps) {
                    fragment = fragmentManager.findFragmentByTag(CompsFragment.class.getName());
                } else if (lastMenuItem == MenuDef.MenuItem.Directions) {
                    // Directions and Sketch map to the screens that stack over them: comps and
                    // rooms.
                    fragment = fragmentManager.findFragmentByTag(CompsFragment.class.getName());
                } else if (lastMenuItem == MenuDef.MenuItem.Photos) {
                    fragment = fragmentManager.findFragmentByTag(PhotosFragment.class.getName());
                } else if (lastMenuItem == MenuDef.MenuItem.Sketch) {
                    fragment = fragmentManager.findFragmentByTag(RoomsFragment.class.getName());
                } else if (lastMenuItem == MenuDef.MenuItem.Rooms) {
                    fragment = fragmentManager.findFragmentByTag(RoomsFragment.class.getName());
                } else if (lastMenuItem == MenuDef.MenuItem.CriticalItems) {
                    fragment = fragmentManager.findFragmentByTag(CriticalItemsFragment.class.getName());
                } else if (lastMenuItem == MenuDef.MenuItem.Notes) {
                    fragment = fragmentManager.findFragmentByTag(NotesFragment.class.getName());
                }
            }
        }

        // drawState is an activity field and is not part of the restored fragment, so it must be
        // set again.
        if (fragment instanceof NotesFragment) {
            ((NotesFragment) fragment).setDrawingController(drawState);
        }
    }

    /**
     * Null-safe equality for back-stack names; a null name never matches.
     */
    private boolean tagEquals(String tag1, String tag2) {
        return tag1 != null && (tag1.compareTo(tag2) == 0);
    }

    /**
     * Runs SaveTask, which shows a progress dialog and saves without closing.
     */
    private void saveReport() {
        new SaveTask().execute();
    }

    /**
     * Only stops the current screen's pending animations; field values are not written here.
     */
    private void saveCurrentFragment() {
        if (currentFragment != null) {
            currentFragment.cancelPendingAnimations();
        }
    }

    /**
     * Runs from the save tasks' background threads: stops animations, then writes the sketch to
     * the report's sketch path.
     */
    private void saveAll() {
        saveCurrentFragment();
        saveSketch();
    }

    /**
     * Writes the sketch to the current report's sketch path when any sketcher instance can be
     * found.
     */
    private void saveSketch() {
        SketcherFragment sketcher = findSketcherFragment();
        if (sketcher != null) {
            sketcher.saveToPath(TotalXML.getCurrent().getSketchPath());
        }
    }

    // Adds the saved sketch files to the report, png files as sketch images
    private void saveSketchImages(List<File> files) {

        if (files == null)
            return;

        // One GMT timestamp is shared by every file of the batch, so the files of one save carry
        // the same time.
        GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        for (File file : files) {
            // The extension compares ignoring case; "PNG" and "png" both take the "SKI" kind,
            // every other file "SKE".
            if (LangUtils.stringsEqualIgnoreCase(FileUtil.getExtension(file.getName()), "png")) {
                RecoveryFiles.moveToRecoveryInternal(TotalXML.getCurrent().getProjectId(), file, "SKI", now, true);
            } else {
                RecoveryFiles.moveToRecoveryInternal(TotalXML.getCurrent().getProjectId(), file, "SKE", now, true);
            }
        }
    }

    /**
     * Saves the sketch only when it has unsaved changes, which is cheaper than saveSketch.
     */
    private void flushSketcher() {

        SketcherFragment sketcher = findSketcherFragment();
        if (sketcher != null) {
            sketcher.saveIfDirty();
        }
    }

    /**
     * Passes a chosen geocode to the current screen when it listens for one, then pops the geocode
     * screen and restores the drawer indicator. A null code only closes the screen.
     */
    @Override
    public void onGeoCodeChanged(GeoCode code) {

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onGeoCodeResult");

        if (code != null) {
            if (currentFragment instanceof GeoCodeFragment.GeoCodeListener)
                currentFragment.onGeoCodeChanged(code);
        }

        // The pop is queued and runs after this call returns.
        fragmentManager.popBackStack();
        setDrawerIndicatorEnabled(true);
    }

    /**
     * The file menu shown when back is pressed at the root screen: share, save and close with the
     * trace-mode prompt, or discard.
     */
    public void showOptionsMenu() {

        FileMenuDialog dialog = new FileMenuDialog(this, new FileMenuDialog.FileMenuListener() {
            @Override
            public void onShare() {
                showShareDialog();
            }

            @Override
            public void onSave() {
                confirmSaveAndClose();
            }

            @Override
            public void onDiscard() {
                showDiscardDialog();
            }
        });
        dialog.setShareVisible(true);
        dialog.show();
    }

    public FieldNoteDrawHelper getDrawData() {
        return drawState;
    }

    /**
     * Registers geofences for the comps this geocoding run produced.
     */
    @Override
    public void onGeocodeFinished(List<CompGeoCodeBase> result) {

        registerGeofences(result);
    }

    /**
     * Returns only the cached instance, which may be null even while findSketcherFragment finds
     * one.
     */
    protected SketcherFragment getSketcherFragment() {
        return sketcherFragment;
    }

    @Override
    public void onGeocodeStart() {

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onGeocodeStart");
        }
    }

    /**
     * Comp and room add, remove and clear callbacks only set dataChanged, which the critical items
     * screen consumes.
     */
    @Override
    public void onCompAdded(Comps.CompFormType type, int compNumber) {
        dataChanged = true;
    }

    /**
     * Opens the field pad from the toolbar when the drawing feature is allowed. It is posted so it
     * runs after the current menu handling; showFieldpad(true) does nothing unless the sketcher is
     * visible.
     */
    protected void openFieldpad() {

        Analytics.logEvent("sketch_open_fieldpad", null);

        boolean allowed = FeatureManager.getInstance().isFeatureEnabled("drawing");
        if (!allowed) {
            FeatureManager.getInstance().showFeatureDialog(FileEditorActivity.this, "drawing");
            return;
        }

        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                showFieldpad(true);
            }
        });
    }

    /**
     * Runs a tab item that was deferred until the drawer closed, then clears the content screen's
     * loading flag that was set when the drawer opened.
     */
    @Override
    public void onMenuClosed() {

        // Run the menu item that was clicked while the menu was open
        if (pendingMenuItem != null) {
            // Errors from the deferred click are logged so the pending item is still cleared and
            // the loading flag still reset.
            try {
                MenuDef.MenuItem clickedItem = pendingMenuItem;
                performMenuItemClicked(clickedItem);
            } catch (Throwable t) {
                LOG.errorWithThrowable("onMenuClosed", "pos=" + pendingMenuItem.getPosition(), t);
            }
            pendingMenuItem = null;
        }

        // Pairs with the drawer's opened listener, which set loading on the same content screen.
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).setLoading(false);
        }
    }

    /**
     * Opens a room form preset with the sketch room's label, on top of the sketcher. Nothing
     * happens unless the sketcher is the content, the room label maps to a number above 0, and
     * presetRoom accepts it.
     */
    protected void addRoom(String room, String label) {

        Fragment frag = fragmentManager.findFragmentById(R.id.content_frame);
        if (!(frag instanceof SketcherFragment))
            return;

        if (sketchCallback == null) {
            sketchCallback = new SketchCallbackImpl(this);
        }

        RoomsFragment roomsFragment = new RoomsFragment();
        roomsFragment.setMenuDelegate((GroupsSource) sketchCallback);
        roomsFragment.setArguments(savedState);

        // A number of 0 or less means the label has no room group, so no form opens.
        int roomNumber = TotalXML.getCurrent().getGroups().getNumByLabel(room);
        if (roomNumber <= 0)
            return;

        // presetRoom runs before the transaction, so a room that cannot be preset never replaces
        // the sketcher.
        boolean added = roomsFragment.presetRoom(roomNumber, label);
        if (!added)
            return;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, roomsFragment, RoomsFragment.class.getName());
        // FRAGMENT_ROOMS_ADD makes onBackStackChanged rebuild the options menu, and back returns
        // to the sketcher.
        transaction.addToBackStack("FRAGMENT_ROOMS_ADD");
        transaction.commit();
        setCurrentFragment(roomsFragment);

        setDrawerIndicatorEnabled(false);
    }

    // The room form that addRoom opened over the sketcher goes with the sketch selection
    protected void clearSelection() {
        // Only a room form opened from the sketcher is popped; other screens stay.
        Fragment frag = fragmentManager.findFragmentById(R.id.content_frame);
        if (frag instanceof RoomsFragment && ((RoomsFragment) frag).hasFromSketcher())
            fragmentManager.popBackStack();
    }

    /**
     * The current form screen sees touches before the views do, and it consumes an event by
     * returning true.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (currentFragment != null && currentFragment.onDispatchTouch(ev))
            return true;

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Tab changes inside notes refresh the notes screen for the new tab; other content is left
     * alone.
     */
    @Override
    public void onTabChanged(int tabPosition) {

        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (fragment instanceof NotesFragment) {
            NotesFragment noteListFragment = (NotesFragment) fragment;
            noteListFragment.refreshViews(tabPosition);
        }
    }

    /**
     * Stores the sketch documents in the report and files the saved sketch images and files with
     * the report's recovery files.
     */
    protected void onSketchSaved(DocumentManager documents, List<File> files) {

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onSketchSaved");

        TotalXML.getCurrent().setSketchDocuments(documents);
        saveSketchImages(files);
    }

    /**
     * Opens a map for a geocoded address, or an edit form for the device location. It needs the
     * geocode feature and either location permission, and it ignores requests while a previous map
     * is still animating in. The current form screen is removed and the map is pushed on the back
     * stack.
     */
    @Override
    public void onGeoCodeLocated(GeoCode code, GeoLocation location, boolean openEditForm) {

        boolean allowed = FeatureManager.getInstance().isFeatureEnabled("geocode");
        if (!allowed) {
            FeatureManager.getInstance().showFeatureDialog(FileEditorActivity.this, "geocode");
            return;
        }

        // Coarse location is checked first and fine location second; either one is enough.
        boolean permissionGranted = UIUtils.checkOrRequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, this, false);
        if (!permissionGranted) {
            permissionGranted = UIUtils.checkOrRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, this, false);
        }
        if (!permissionGranted) {
            UIUtils.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, this);
            return;
        }

        // The edit form needs the network; offline it falls back to the plain geocode map.
        if (openEditForm) {
            openEditForm = DeviceUtils.isNetworkConnected(this);
        }

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onGeoCodeAddress: canGeoCode=" + canGeoCode);

        // canGeoCode is cleared below and set again only when the new screen's animation ends, so
        // repeated taps during the transition are dropped.
        if (!canGeoCode)
            return;

        // Rate limit the ability to click back button to avoid crashes
        hideKeyboard();
        canGeoCode = false;

        if (currentFragment == null) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (fragment instanceof FormFragment) {
                currentFragment = (FormFragment) fragment;
            }
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);

        // The form screen is removed, not hidden, within the same transaction that adds the map.
        transaction.remove(currentFragment);

        // The reverse geocode form is seeded with the subject location; the plain map gets the
        // code and the location.
        if (openEditForm) {
            final ReverseGeoCodeFragment reverseGeoCodeFragment = new ReverseGeoCodeFragment();
            reverseGeoCodeFragment.setSubjectLocation(location);
            reverseGeoCodeFragment.setAnimationCallback(new GeoCodeFragment.AnimationDoneListener() {
                @Override
                public void onAnimationDone() {
                    // The callback clears itself after the first run so the screen no longer holds
                    // the activity.
                    canGeoCode = true;
                    reverseGeoCodeFragment.setAnimationCallback(null);
                }
            });
            transaction.replace(R.id.content_frame, reverseGeoCodeFragment, ReverseGeoCodeFragment.class.getName());
            transaction.addToBackStack("FRAGMENT_MAPS_ADD");
        } else {
            final GeoCodeFragment geoCodeFragment = new GeoCodeFragment();
            geoCodeFragment.setGeoCode(code, location);
            // The map is marked as from-maps when it was opened from a comps screen that came from
            // the maps, which later makes Directions do nothing.
            geoCodeFragment.setFromMaps(currentFragment instanceof CompsFragment && ((CompsFragment) currentFragment).isFromMaps());
            geoCodeFragment.setAnimationDoneListener(new GeoCodeFragment.AnimationDoneListener() {
                @Override
                public void onAnimationDone() {
                    canGeoCode = true;
                    geoCodeFragment.setAnimationDoneListener(null);
                }
            });
            transaction.replace(R.id.content_frame, geoCodeFragment, GeoCodeFragment.class.getName());
            transaction.addToBackStack("FRAGMENT_MAPS_ADD");
        }

        transaction.commit();
        setDrawerIndicatorEnabled(false);
    }

    /**
     * Passes room field edits to the sketch. A label change renames the sketch label; a calc type
     * change updates the area's calc type and stores the sketch documents; a level name change
     * derives the calc type and level number. A description change also renames the label. Sketch
     * errors are swallowed so form edits are never blocked.
     */
    @Override
    public void onRoomFieldChanged(int number, String fieldName, String fieldValue) {

        TotalXML xml = TotalXML.getCurrent();
        if (xml == null || xml.getGroups() == null)
            return;

        Groups groups = xml.getGroups();

        // The label field name depends on the room number, so it is computed and compared exactly.
        if (LangUtils.stringsEqual(RoomFields.labelFieldName(number), fieldName)) {
            try {

                SketcherFragment sketcherFragment = prepareSketcherFragment();
                if (sketcherFragment != null) {

                    String guid = groups.getRoomField(number, "LABELGUID");

                    if (!LangUtils.isEmpty(guid))
                        sketcherFragment.setLabelText(this, guid, fieldValue);
                }

            } catch (Throwable throwable) {
                // Silently mask errors
            }
        }

        // Calc types and level names only affect sketches for layouts that are not inspections.
        if (LangUtils.stringsEqualIgnoreCase("LEVELCALCTYPE", fieldName)) {

            if (!xml.getLayout().isInspection()) {
                try {

                    SketcherFragment sketcherFragment = prepareSketcherFragment();
                    if (sketcherFragment != null) {

                        String guid = groups.getRoomField(number, "LABELGUID");

                        if (!LangUtils.isEmpty(guid)) {

                            dvArea.CalcMode calcMode = xml.getGroups().parseCalcMode(fieldValue);
                            if (calcMode != null) {

                                sketcherFragment.setAreaCalcType(this, guid, calcMode);

                                TotalXML.getCurrent().setSketchDocuments(DocumentManager.getInstance());
                            }
                        }
                    }

                } catch (Throwable throwable) {
                    // Silently mask errors
                }
            }
        } else if (LangUtils.stringsEqual("LEVELNAME", fieldName) && !xml.getLayout().isInspection()) {

            // The level name decides the calc mode when one matches; the caption is written back
            // to the room's LEVELCALCTYPE.
            dvArea.CalcMode calcMode = groups.getLevelCalcMode(fieldValue);
            if (calcMode != null) {
                groups.setValueByNum(number, "LEVELCALCTYPE", groups.getCalcModeCaption(calcMode));
            }

            // The level number is stored on the room found by its instance GUID; without a GUID
            // nothing is written.
            String guid = groups.getRoomField(number, "INSTANCEGUID");
            if (!LangUtils.isEmpty(guid)) {
                dvArea area = groups.findAreaByLabel(guid);

                if (area != null) {
                    // With a matching sketch area the number comes from applying the floor name to
                    // it; otherwise it is parsed from the name alone.
                    groups.setFieldByGuid(Integer.toString(dvArea.applyFloorName(area, fieldValue)), "LEVELNUMBER", guid);
                } else {
                    groups.setFieldByGuid(Integer.toString(AreaTypeStore.parseFloorNumber(fieldValue)), "LEVELNUMBER", guid);
                }
            }

            // If current fragment is level type handle this
            refreshFormFragment();
        }

        // Descriptions always update the label through the instance GUID, whatever the layout
        // type.
        if ("DESCRIPTION".equalsIgnoreCase(fieldName)) {

            try {

                SketcherFragment sketcherFragment = prepareSketcherFragment();
                if (sketcherFragment != null) {

                    String guid = TotalXML.getCurrent().getGroups().getRoomField(number, "INSTANCEGUID");

                    sketcherFragment.setLabelText(this, guid, fieldValue);
                }
            } catch (Throwable throwable) {
                // Silently mask errors
            }
        }
    }

    /**
     * Feature gate for the sketcher; the purchase dialog appears only when asked for and when the
     * feature is missing.
     */
    @Override
    public boolean isFeatureEnabled(String feature, boolean showPurchaseScreen) {
        boolean allowed = FeatureManager.getInstance().isFeatureEnabled(feature);
        if (!allowed && showPurchaseScreen) {
            FeatureManager.getInstance().showFeatureDialog(FileEditorActivity.this, feature);
        }
        return allowed;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onActionModeStarted: title=" + mode.getTitle());
        }

        super.onActionModeStarted(mode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only results with request code 4444 go to the feature manager's purchase handling.
        if (requestCode != 1000 && requestCode == 4444) {
            FeatureManager.getInstance().onPurchaseResult(requestCode, resultCode, data);
        }
    }

    /**
     * Gives back to the content screen first, then to the current form screen; otherwise pops one
     * screen, or at the root shows the file menu instead of leaving, so closing always goes
     * through save or discard.
     */
    @Override
    public void onBackPressed() {

        Fragment content = fragmentManager.findFragmentById(R.id.content_frame);

        if (content instanceof BaseFragment) {
            if (((BaseFragment) content).onBackPressed())
                return;
        }

        if (currentFragment != null) {
            if (currentFragment.onBackPressed())
                return;
        }

        // The root entry is never popped, because the activity would then show an empty content
        // area.
        if (fragmentManager.getBackStackEntryCount() > 1)
            fragmentManager.popBackStackImmediate();
        else
            showOptionsMenu();
    }

    /**
     * Recomputes the drawer width, redraws the map, and passes the new configuration to the sketch
     * callbacks when this callback runs for a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onConfigurationChanged: orientation=" + newConfig.orientation);
        }

        updateMenuWidth();
        refreshMapFragment();

        if (sketchCallback != null)
            ((SketchCallbackImpl) sketchCallback).onConfigurationChanged(newConfig);

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the window, toolbar, drawer and menus, receivers and geofencing, then decides which
     * report to open: from saved state, a shared or opened file, or the intent's extras. A fresh
     * start loads in the background; a restore loads synchronously and then attaches in the
     * background.
     */
    @Override
    public void onCreate(Bundle inState) {

        super.onCreate(inState);
        // A report sent from another app, or a restored editor, can start the process here.
        ((TOTALMobileApplication) getApplication()).initialize();

        TaggedLogger.setAppContext(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        DeviceUtils.setLayoutNoLimits(this);

        MapsInitializer.initialize(this);

        // Menu positions are assigned before either menu fragment is created.
        MenuDef.assignMenuPositions();

        startTime = System.currentTimeMillis();

        // Both receivers are unregistered in onDestroy, which must stay paired with these calls.
        registerReceiver(comgeofenceReceiver, new IntentFilter("com.elvobex.totalmobile.geofence_comp_enter"));
        registerReceiver(photoReceiver, new IntentFilter("com.elvobex.camera.TAKE_FORM_PHOTO"));

        // Attempt to establish geofences
        if (TOTALMobilePreferences.getPreferences().isGeofencingEnabled()) {
            // The controller is only created when geofencing is on; registerGeofences returns
            // early when it is missing.
            CompGeofencingController.initialize(this);
        }

        setContentView(R.layout.fileeditor_fragmentactivity);

        setSlidingActionBarEnabled(false);

        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar);

        int textColor = getResources().getColor(R.color.app_toolbar_text);
        toolbar.setTitleTextColor(textColor);

        // Use the toolbar to toggle the activity stack
        SlidingMenuDrawerLayout slidingMenu = new SlidingMenuDrawerLayout(this, getSlidingMenu());
        drawerToggle = new ActionBarDrawerToggle(this, slidingMenu, toolbar, R.string.open_content_desc, R.string.close_content_desc);

        drawerToggle.setDrawerIndicatorEnabled(true);
        slidingMenu.setDrawerListener(drawerToggle);

        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_toolbar_back);

        // Set the Action Bar to use the Toolbar
        setSupportActionBar(toolbar);

        fragmentManager = getSupportFragmentManager();

        setBehindContentView(R.layout.menu_frame);
        // The default item is replaced by the saved one after rotation, which also becomes
        // lastMenuItem so the same screen reopens.
        MenuDef.MenuItem menuItem = MenuDef.getCurrentMenuItem();

        // Preserve MenuItem across rotation
        if (inState != null) {
            menuItem = (MenuDef.MenuItem) inState.getSerializable("savedmenuitem");
            lastMenuItem = menuItem;
        }

        // Prepare to Change Fragments
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Add in the Content and Menu fragments
        menuFragment = new MenuFragment();
        menuFragment.setSelectedItem(menuItem);

        menuBarFragment = new MenuBarFragment();
        menuBarFragment.setSelectedItem(menuItem);

        transaction.replace(R.id.menu_frame, menuFragment, "MENU");
        transaction.replace(R.id.menubar_frame, menuBarFragment, "MENUBAR");
        transaction.commit();
        // Both menu fragments must exist before setupSlidingMenu registers menuFragment as a
        // listener.
        fragmentManager.executePendingTransactions();

        // Registered after the menu transaction runs, so only content back-stack changes reach
        // onBackStackChanged.
        fragmentManager.addOnBackStackChangedListener(this);
        setupSlidingMenu();

        if (inState != null) {

            if (LOG.isLoggable(Log.DEBUG))
                LOG.debug("onCreate, restoring");

            reportName = inState.getString("description");
            layout = (Layout) inState.getSerializable("layout");
            // The restored bundle is reused as the shared fragment arguments, so screens get back
            // what they had before.
            savedState = inState;

        } else {

            if (LOG.isLoggable(Log.DEBUG))
                LOG.debug("onCreate");

            // An opened file comes in as the intent data; a shared file comes in as EXTRA_STREAM
            // of a SEND action.
            Uri uri = getIntent().getData();
            if (uri == null && "android.intent.action.SEND".equals(getIntent().getAction())) {
                uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            }
            if (uri != null) {
                // Only one report can be current at a time; with another open, the import is
                // refused and the activity ends.
                boolean reportLoading = TotalXML.getCurrent() != null;
                if (reportLoading) {
                    LOG.info("Cannot open Uri until currently opened report is closed.");
                    Resources resources = this.getResources();
                    String message = resources.getString(R.string.total_title) + ": Close the open report first.";
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                String scheme = uri.getScheme();
                // Content URIs are copied into the documents directory as "Imported Report.XAP",
                // with the next free name when that file exists; the copy's name without extension
                // becomes reportName.
                if (scheme.equals("content")) {
                    InputStream input = null;
                    OutputStream output = null;
                    try {
                        // Copy archive at uri location into local XAP file
                        input = getContentResolver().openInputStream(uri);
                        File documents = new File(FilePaths.getDirectory(PathType.DocumentsDirectory));
                        File temp = new File(documents, "Imported Report.XAP");
                        if (temp.exists())
                            temp = FileUtil.nextAvailableFile(temp);
                        output = new FileOutputStream(temp);
                        int len;
                        byte buffer[] = new byte[8192];
                        // Copies in 8 KB chunks until read returns no more bytes.
                        while ((len = input.read(buffer)) > 0) {
                            output.write(buffer, 0, len);
                        }
                        output.close();
                        input.close();
                        reportName = FileUtil.removeExtension(temp.getName());
                        Toast.makeText(this, "Content Imported", Toast.LENGTH_LONG).show();
                    } catch (Throwable t) {
                        // Any failure to read or write ends the activity; the streams are still
                        // closed in finally.
                        finish();
                        return;
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Throwable ignore) {
                            }
                        }
                        if (output != null) {
                            try {
                                output.close();
                            } catch (Throwable ignore) {
                            }
                        }
                    }
                } else if (scheme.equals("file")) {
                    // Copy archive at uri location into local XAP file
                    File source = new File(uri.getPath());
                    // File URIs must end in XAP, compared ignoring case; a report already in the
                    // documents directory is opened in place, others are copied there first under
                    // the next free name.
                    String ext = FileUtil.getExtension(source.getName());
                    if (!ext.equalsIgnoreCase("XAP")) {
                        Toast.makeText(this, "File is not a XAP", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    } else if (source.getParentFile().equals(new File(FilePaths.getDirectory(PathType.DocumentsDirectory)))) {
                        // Nothing to copy, find name or replace
                        reportName = FileUtil.removeExtension(source.getName());
                    } else {
                        File destination = new File(new File(FilePaths.getDirectory(PathType.DocumentsDirectory)), source.getName());
                        if (destination.exists())
                            destination = FileUtil.nextAvailableFile(destination);
                        boolean successful = FileUtil.copyFile(source, destination);
                        if (!successful) {
                            finish();
                            return;
                        } else {
                            Toast.makeText(this, "Report Imported", Toast.LENGTH_LONG).show();
                            reportName = FileUtil.removeExtension(destination.getName());
                        }
                    }
                } else {
                    // Schemes other than content and file are not handled; the activity ends.
                    finish();
                    return;
                }
            } else {
                // A normal launch reads the name, layout and optional report path written by the
                // intent factories above.
                reportName = getIntent().getExtras().getString("description");
                layout = (Layout) getIntent().getExtras().getSerializable("layout");
                reportPath = getIntent().getExtras().getString("report");
            }
        }
        // With neither a name nor a layout there is nothing to open or create, so the activity
        // finishes.
        if (LangUtils.isEmpty(reportName) && layout == null) {
            finish();
        }

        if ((LOG.isLoggable(Log.DEBUG))) {
            LOG.info("onCreate: Filename=" + reportName);
        }

        // The shared arguments start from defaults when nothing was restored.
        if (savedState == null) {
            savedState = FormFragment.createDefaultArguments();
        }

        // A fresh start reloads from storage in the background. A restore loads synchronously and
        // then runs the task without reloading, which only autosaves, attaches and restores the
        // menus and screen.
        if (inState == null) {
            LoadDataTask filedata = new LoadDataTask();
            filedata.start();
        } else {
            try {
                LOG.info("onCreate: Being restored, load synchronously");
                loadReport(inState);
                LoadDataTask filedata = new LoadDataTask(false, true);
                filedata.start();
            } catch (TotalXMLException e) {
                LOG.errorIn("onCreate", "Failed to load report during restore");
                finish();
            }
        }

        //Display the home button on the Action Bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // Set again here so the location service calls have an intent as soon as the first
        // onResume runs.
        locationIntent = new Intent(this, LocationService.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Leaves sketch editing, releases the sketcher and the recent-screen cache, destroys
     * geofences, unregisters both receivers and clears quick lists before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onDestroy");
        }

        SketcherFragment.setEditing(false);
        releaseSketcher();

        if (recentFragments != null) {
            recentFragments.clear();
        }

        // Destroy current and planned geofences
        CompGeofencingController.release();
        unregisterReceiver(comgeofenceReceiver);
        unregisterReceiver(photoReceiver);

        QuickList.clearInstances();

        super.onDestroy();
    }

    /**
     * Uses reflection to make icons show in the action bar's overflow menu when it is the
     * framework's MenuBuilder; any failure is logged and the menu opens without icons.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Throwable t) {
                    LOG.errorWithThrowable("onMenuOpened", t.getLocalizedMessage(), t);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Home pops one screen when there is more than one, after closing the drawer and letting the
     * screens handle back; at the root it toggles the drawer. The field pad item closes the drawer
     * and opens the pad.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {

                // During loading the home button is consumed and does nothing.
                if (loading)
                    return true;

                if (LOG.isLoggable(Log.DEBUG)) {
                    LOG.debug("onOptionsItemSelected: home: backStackCount=" + fragmentManager.getBackStackEntryCount());
                }

                // More than one entry means a pushed screen is on top, so home acts as back.
                if (fragmentManager.getBackStackEntryCount() > 1) {

                    SlidingMenu sm = getSlidingMenu();

                    if (sm != null && sm.isMenuShowing()) {
                        sm.toggle();
                    }

                    Fragment content = fragmentManager.findFragmentById(R.id.content_frame);

                    if (content instanceof BaseFragment) {
                        if (((BaseFragment) content).onBackPressed())
                            return true;
                    }

                    // The pop is immediate so the count can be checked right after; back at the
                    // root the drawer indicator returns.
                    if (currentFragment == null || !currentFragment.onBackPressed()) {
                        fragmentManager.popBackStackImmediate();
                        if (fragmentManager.getBackStackEntryCount() <= 1)
                            setDrawerIndicatorEnabled(true);
                    }
                    return true;
                } else {
                    toggle();
                    return false;
                }
            }
            case R.id.action_fieldpad:

                // The drawer closes first so the pad opens over the visible sketcher.
                showContent();
                openFieldpad();
                return true;

            default:
                return false;
        }
    }

    /**
     * Stops location updates, autosaves a modified report so unsaved edits survive, and stops
     * keeping the screen on until onResume applies the preference again.
     */
    @Override
    protected void onPause() {

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onPause");
        }

        stopLocationService();

        if (TotalXML.getCurrent() != null) {
            if (TotalXML.getCurrent().isModified())
                TotalXML.getCurrent().autoSave();
        }

        boolean activateScreen = false;
        DeviceUtils.setKeepScreenOn(this, activateScreen);

        super.onPause();
    }

    /**
     * Syncs the toggle icon with the drawer's state after the activity has been restored.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        drawerToggle.syncState();
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Handles each permission in the result: record audio opens the voice note, and either
     * location permission starts the location service; refused permissions do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            // Microphone
            if (LangUtils.stringsEqual(Manifest.permission.RECORD_AUDIO, permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                showVoiceNote();

                // Location
            else if (LangUtils.stringsEqual(Manifest.permission.ACCESS_FINE_LOCATION, permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                startLocationService();
            else if (LangUtils.stringsEqual(Manifest.permission.ACCESS_COARSE_LOCATION, permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                startLocationService();
        }
    }

    /**
     * Reapplies fragment visibility, shows the back arrow when a screen is pushed, and reattaches
     * sketch callbacks to a restored sketcher.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onRestoreInstanceState");

        if (savedInstanceState != null) {
            restoreFragments(savedInstanceState);
        }

        // More than one entry means a pushed screen, which shows the back arrow instead of the
        // drawer indicator.
        if (fragmentManager.getBackStackEntryCount() > 1)
            setDrawerIndicatorEnabled(false);

        // This code just ensures that all sketch callbacks exist even if the sketchfragment does not exist.
        SketcherFragment sketcherFragment = findSketcherFragment();
        if (sketcherFragment != null) {
            if (LOG.isLoggable(Log.DEBUG))
                LOG.debug("onRestoreInstanceState: restore SketchFragment");

            // A restored sketcher has no callbacks yet; prepareSketcherFragment sets them again.
            prepareSketcherFragment();
        }
    }

    /**
     * Starts the location service when location permission is held, or asks for it once per
     * activity; then redraws the map, reports the screen and applies the keep-screen-on
     * preference.
     */
    @Override
    protected void onResume() {

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onResume");

        boolean permissionGranted = UIUtils.checkOrRequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, this, false);
        if (!permissionGranted) {
            permissionGranted = UIUtils.checkOrRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, this, false);
        }

        // When neither permission is granted the request is made, and onRequestPermissionsResult
        // starts the service if the user allows it.
        if (permissionGranted) {
            startLocationService();
        } else if (!permissionRequested) {
            UIUtils.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, this);
            permissionRequested = true;
        }

        refreshMapFragment();// Refresh GPS

        updateScreenName();

        // Pairs with onPause, which always switches keep-screen-on off.
        boolean wakeLockEnabled = TOTALMobilePreferences.getPreferences().isKeepScreenOn();
        DeviceUtils.setKeepScreenOn(this, wakeLockEnabled);

        super.onResume();
    }

    /**
     * Saves the name, layout, current report state, shared arguments and last tab. Later puts
     * overwrite earlier ones, so keys in savedState win over any with the same name.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onSaveInstanceState");
        }

        // A fixed entry is always written, so the saved bundle holds at least one key even when
        // nothing else is set.
        outState.putString("GOOGLE_PLEASE_FIX_THIS_KEY", "GOOGLE_PLEASE_FIX_THIS_VALUE");

        if (reportName != null) {
            outState.putString("description", reportName);
        }

        if (layout != null) {
            outState.putSerializable("layout", layout);
        }

        // Lets loadReport restore the current report from this bundle instead of opening it from
        // storage again.
        TotalXML.saveState(outState);

        if (savedState != null) {
            outState.putAll(savedState);
        }

        // Read back in onCreate to highlight and reopen the same screen.
        outState.putSerializable("savedmenuitem", lastMenuItem);
        super.onSaveInstanceState(outState);
    }

    /**
     * Dispatches a drawer or menu bar click. Actions close the drawer and run at once; a tab
     * clicked while the drawer is open waits for onMenuClosed so the screen change does not run
     * during the close animation. Errors are logged, not thrown.
     */
    @Override
    public void onMenuItemSelected(MenuDef.MenuItem clickedItem) {

        SlidingMenu slidingMenu = getSlidingMenu();
        if (slidingMenu != null && clickedItem != null) {
            // Actions run at once because dialogs and tasks do not need the drawer to finish
            // closing.
            if (!clickedItem.isTabItem()) {

                pendingMenuItem = null; // clear

                // close menu
                slidingMenu.showContent();

                try {
                    performMenuItemClicked(clickedItem);
                } catch (Throwable t) {
                    LOG.errorWithThrowable("onMenuItemClicked", "pos=" + clickedItem.getPosition(), t);
                }

            } else {

                // If menu is visible close it out of the way first
                if (slidingMenu.isMenuShowing()) {
                    // The tab is stored and runs in onMenuClosed once the drawer has closed.
                    pendingMenuItem = clickedItem;
                    slidingMenu.showContent();
                } else {

                    pendingMenuItem = null; // clear

                    try {
                        performMenuItemClicked(clickedItem);
                    } catch (Throwable t) {
                        LOG.errorWithThrowable("onMenuItemClicked", "pos=" + clickedItem.getPosition(), t);
                    }
                }
            }
        }
    }

    /**
     * Keeps the toolbar icon in step with the back stack: the drawer indicator at the root, the
     * back arrow for pushed screens. A room form pushed over the sketcher rebuilds the options
     * menu, and the screen name is reported after every change.
     */
    @Override
    public void onBackStackChanged() {

        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount < 1) {
            return;
        }

        int stackIndex = fragmentManager.getBackStackEntryCount() - 1;
        String tag = fragmentManager.getBackStackEntryAt(stackIndex).getName();

        if (LOG.isLoggable(Log.DEBUG))
            LOG.debug("onBackStackChanged: backStackCount=" + backStackCount + ", tag=" + tag);

        // A count of 1 is the root screen, shown after every full replace by
        // performMenuItemClicked.
        if (backStackCount <= 1) {
            setDrawerIndicatorEnabled(true);
        } else {
            setDrawerIndicatorEnabled(false);
        }

        // Only FRAGMENT_ROOMS_ADD acts; the other back-stack names are recognised but change
        // nothing.
        if (tagEquals(tag, "FRAGMENT_TOTAL_ADD")) {
        } else if (tagEquals(tag, "FRAGMENT_ROOMS_ADD")) {
            invalidateOptionsMenu();
        } else if (tagEquals(tag, "FRAGMENT_TOTAL_REPLACE")) {
        } else if (tagEquals(tag, "FRAGMENT_MAPS_ADD")) {
        } else if (tagEquals(tag, "FRAGMENT_MAPS_REPLACE")) {
        } else if (tagEquals(tag, "FRAGMENT_NOTES_REPLACE")) {
        } else if (tagEquals(tag, "FRAGMENT_SKETCHER_REPLACE")) {
        } else if (tagEquals(tag, "FRAGMENT_QL")) {
        }

        updateScreenName();
    }

    /**
     * Logged under a group-added message and marks the data as changed for the critical items
     * screen.
     */
    @Override
    public void onRoomChanged(int roomNumber, IDefinition room) {

        FileEditorActivity.LOG.debug("onGroupAdded: " + roomNumber);
        dataChanged = true;
    }

    @Override
    public void onCompRemoved(Comps.CompFormType compType, int compNumber) {
        dataChanged = true;
    }

    /**
     * Titles go to the support action bar when there is one, and to the window otherwise.
     */
    @Override
    public void setTitle(CharSequence title) {

        //Set the Action Bar title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null)
            super.setTitle(title);
        else
            actionBar.setTitle(title);
    }

    /**
     * Fragments hand their state back here, and it becomes the arguments of the next screen built.
     */
    @Override
    public void saveBundle(Bundle savedArgs) {
        savedState = savedArgs;
    }

    /**
     * Opens a comp on top of the current screen with add rather than replace, and hides directions
     * when present, so back returns to the map with its state. The new comps screen becomes
     * current and the back arrow shows.
     */
    @Override
    public void onCompSelected(Comps.CompFormType type, int compNumber) {

        // Prepare to Change Fragments
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("openComp: compNumber=" + compNumber);
        }

        DirectionsFragment directions = (DirectionsFragment) fragmentManager.findFragmentByTag(DirectionsFragment.class.getName());

        CompsFragment compsFragment = CompsFragment.newInstanceWithType(savedState, type, compNumber, true);
        transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
        // FRAGMENT_TOTAL_ADD keeps the screen under it; restoreFragments later shows comps and
        // hides directions when both exist.
        transaction.add(R.id.content_frame, compsFragment, CompsFragment.class.getName());
        transaction.addToBackStack("FRAGMENT_TOTAL_ADD");

        if (directions != null) {
            transaction.hide(directions);
        }

        transaction.commit();
        setCurrentFragment(compsFragment);

        setDrawerIndicatorEnabled(false);
    }

    /**
     * Saves and closes. For inspection layouts it first counts checklist errors and stores the
     * count in the report's sync info, then asks before saving when there are any. Without a
     * current report it shows a save error and finishes on OK.
     */
    public void saveAndClose() {

        // Only inspection layouts are checked for errors; others save directly below.
        if (TotalXML.getCurrent() != null && TotalXML.getCurrent().getLayout().isInspection()) {

            CriticalItemsFragment fragment = (CriticalItemsFragment) fragmentManager.findFragmentByTag(CriticalItemsFragment.class.getName());

            int errorCount;
            // The open checklist counts its own errors; otherwise a temporary form view loaded
            // with the checklist mapping counts them and is released right after.
            if (fragment != null) {
                errorCount = fragment.countErrors();
            } else {

                DataFormMapping mapping = new DataFormMapping("55a9a63b-22c3-437a-b885-f36062ab090c", "Checklist", "");
                DataFormRecyclerView formRecyclerView = new DataFormRecyclerView(this);

                formRecyclerView.load(TotalXML.getCurrent(), mapping);
                errorCount = formRecyclerView.countErrors();

                formRecyclerView.release();
            }

            if (LOG.isLoggable(Log.DEBUG))
                LOG.debug("errors=" + errorCount);

            // The count is saved next to the report file whether or not it is 0.
            ReportSyncInfo syncInfo = ReportSyncInfo.fromFile(new File(TotalXML.getCurrent().getReportPath()));
            syncInfo.setErrorCount(errorCount);
            syncInfo.save();

            //Check here for empty fields
            if (errorCount > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Inspection Errors");
                builder.setMessage("There are errors in the inspection data.  Do you really want to save now?");

                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // YES saves anyway; NO leaves the user in the report with nothing saved.
                        new SaveAndFinishTask().startTask();
                    }
                });

                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                return;
            }
        }

        // A current report is saved and the activity finishes once the task ends.
        if (TotalXML.getCurrent() != null) {
            if (LOG.isLoggable(Log.DEBUG)) {
                LOG.debug("saveAndClose: " + TotalXML.getCurrent().getReportDescription());
            }
            new SaveAndFinishTask().startTask();
        } else {
            // Without a current report there is nothing to save; the event is logged and the user
            // can only close.
            Analytics.logEvent("error_NullTotalXML", null);

            AlertDialog.Builder builder = new AlertDialog.Builder(FileEditorActivity.this);
            builder.setTitle(R.string.fileeditor_saveerror_title);
            builder.setMessage(R.string.fileeditor_saveerror_text);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void onGeocodeCancelled(List<CompGeoCodeBase> adapters) {

        if (LOG.isLoggable(Log.DEBUG)) {
            LOG.debug("onGeocodeStart: adapters==empty ? " + (adapters == null || adapters.isEmpty()));
        }
    }

    @Override
    public void onRoomRemoved(int roomNumber) {
        dataChanged = true;
    }

    @Override
    public void onCompsCleared(Comps.CompFormType type) {
        dataChanged = true;
    }

    @Override
    public void onCompFieldChanged(Comps.CompFormType type, int number, String fieldName, String fieldValue) {
    }

    @Override
    public void onFieldChanged(String fieldName, String fieldValue) {

    }

    /**
     * Saves the report without closing it. onPreExecute shows a progress dialog, marks a save in
     * progress and stops animations on the UI thread; the background step writes the sketch, the
     * report and the group toggle state; the result step clears the marker on success and shows a
     * toast.
     */
    public class SaveTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(Void... params) {

            // Runs on the background thread, so the sketch is written before the report save that
            // follows.
            saveAll();
            boolean success = TotalXML.getCurrent().save(true);

            GroupToggleState state = GroupToggleState.getInstance();
            state.save();

            return success;
        }

        @Override
        protected void onPreExecute() {
            Activity activity = FileEditorActivity.this;
            progressDialog = ProgressDialog.show(activity, null, activity.getText(R.string.fileeditor_progress_saving), true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            // The save marker is written before saving and cleared only on success, so an
            // interrupted save leaves it behind; 2 is used for saves and 1 for loads.
            RecoveryFiles.writeLoadSaveError(reportName, 2);

            // Stops the current screen's animations and flushes the sketch on the UI thread before
            // the background save starts.
            commitChanges();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (success) {

                // A failed save keeps the marker and shows the error toast instead of the saved
                // toast.
                RecoveryFiles.clearLoadSaveError(reportName);
            }
            progressDialog.dismiss();

            Toast.makeText(FileEditorActivity.this, success ? R.string.fileeditor_options_menu_filesaved : R.string.fileeditor_saveerror_text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads the report in the background and then restores the menus and the last screen. The
     * flags choose whether to reload from storage, whether to show progress, and whether to
     * discard the working copy first.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog = null;
        private String errorMessage = null;
        /**
         * False when the report was already restored synchronously in onCreate; the task then only
         * autosaves and attaches.
         */
        private boolean reloadFromXml;
        private boolean showProgress;
        /**
         * True only for Revert in showLoadError, so the reload starts from the stored report.
         */
        private boolean deleteFirst;
        private long startTime;

        /**
         * A fresh start reloads with progress and keeps the working copy.
         */
        public LoadDataTask() {
            this(true, true);
        }

        public LoadDataTask(boolean reloadFromXml, boolean showProgress) {
            this.reloadFromXml = reloadFromXml;
            this.showProgress = showProgress;
            this.deleteFirst = false;
        }

        public LoadDataTask(boolean reloadFromXml, boolean showProgress, boolean deleteFirst) {
            this.reloadFromXml = reloadFromXml;
            this.showProgress = showProgress;
            this.deleteFirst = deleteFirst;
        }

        /**
         * Dismissing can throw once the window is gone; any error is ignored so the load result is
         * still handled.
         */
        private void dismissProgress() {
            try {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Throwable ignore) {

            }
        }

        /**
         * Every failure is caught and turned into false with its message, which onPostExecute
         * shows in the load error dialog.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean success = false;

            try {
                // The working copy is discarded before loadReport, so the reload reads the stored
                // report.
                if (deleteFirst) {
                    TotalXML.discardWorkingCopy(reportName);
                }

                if (reloadFromXml) {
                    loadReport(null);
                }

                // Runs after both restore and reload, so the current report is autosaved and
                // attached to this activity either way.
                TotalXML.getCurrent().autoSave();
                TotalXML.getCurrent().attach(FileEditorActivity.this, false);

                // New images are named with the report's project id.
                ImageTools.setFilePrefix(TotalXML.getCurrent().getProjectId());

                // ensure group state manager has been init
                if (!GroupToggleState.hasInstance())
                    GroupToggleState.getInstance();

                success = true;

            } catch (Throwable t) {

                this.errorMessage = t.getMessage();
                LOG.errorWithThrowable("LoadDataTask", this.errorMessage, t);
            }

            return success;
        }

        @Override
        protected void onPreExecute() {
            if (showProgress) {
                Activity activity = FileEditorActivity.this;
                progressDialog = ProgressDialog.show(activity, null, activity.getText(R.string.fileeditor_progress_loaddata), true);
            }

            // Query this before actually opening it
            TotalXML.exists(reportName);
            startTime = System.currentTimeMillis();

            // The flag and the disabled menus keep the user from changing screens while the report
            // loads.
            loading = true;
            setMenusEnabled(false);

            // The load marker is cleared only on success, so an interrupted load leaves it behind.
            RecoveryFiles.writeLoadSaveError(reportName, 1);

            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first because performMenuItemClicked returns early while loading is true.
            loading = false;

            if (success) {

                RecoveryFiles.clearLoadSaveError(reportName);

                // The drawer menu is rebuilt for the loaded report's layout before any item is
                // opened.
                menuFragment.applyLayout(TotalXML.getCurrent().getLayout());

                setMenusEnabled(true);

                try {

                    // The remembered tab reopens after rotation; otherwise the default item opens.
                    // Errors are logged so the progress dialog is still dismissed.
                    if (lastMenuItem != null) {
                        performMenuItemClicked(lastMenuItem);
                    } else {
                        performMenuItemClicked(MenuDef.getCurrentMenuItem());
                    }
                } catch (Throwable t) {
                    LOG.errorWithThrowable("LoadDataTask", "onPostExecute: called performMenuItemClicked", t);
                }

                // Track Time to Open
                long done = System.currentTimeMillis() - startTime;
                // The open time in milliseconds goes to analytics under "files_open"; 850 ms is
                // sent as "850".
                Analytics.AnalyticsParams params = new Analytics.AnalyticsParams();
                params.put("files_open", Long.toString(done));

                Analytics.logEvent("files_open", params.build());

                dismissProgress();

                // Geocoding starts only after a successful load, when the comps exist.
                startGeocoding();
            } else {

                dismissProgress();

                // A failed load shows the error with Revert and Close; the menus stay disabled.
                showLoadError(errorMessage);
            }
        }

        /**
         * Runs on the thread pool, so loading is not queued behind other tasks on the serial
         * executor.
         */
        public void start(Void... params) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /**
     * Saves the report and finishes. onPreExecute empties the back stack and marks a save; the
     * background step saves, clears the current report and logs time in report; the result step
     * finishes, or on failure shows an error and reopens the last screen.
     */
    public class SaveAndFinishTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog;
        /**
         * Start time of this save, distinct from the activity's startTime.
         */
        private long startTime;

        @Override
        protected Boolean doInBackground(Void... params) {

            // Logged before saving, so the attempt is recorded even if the save fails.
            ErrorLog.logMessage("FileEditor", "SaveAndFinish", TOTALMobileConstants.LogActivityType.ActivityTypeSaveFile.getResult(), reportName, false);

            saveAll();

            boolean success = TotalXML.getCurrent().save(true);
            // A failed save returns before the report is cleared, so it stays current and can be
            // saved again.
            if (!success) {
                LOG.errorIn("SaveAndFinish", "save failed");
                return false;
            }
            // The report is cleared and its listener dropped before it stops being current, so no
            // callback reaches this activity while it closes.
            TotalXML.getCurrent().clear();

            TotalXML.getCurrent().setListener(null);
            TotalXML.setCurrent(null);

            ImageTools.setFilePrefix(null);

            // Time in report is logged in whole seconds when the showElogs constant is false;
            // 125000 ms is logged as "125".
            if (!TOTALMobileConstants.showElogs) {
                long totalTime = System.currentTimeMillis() - FileEditorActivity.this.startTime;
                ErrorLog.logMessage("FileEditor", "TimeInReprt", TOTALMobileConstants.LogActivityType.ActivityTypeReportTime.getResult(), new Long(totalTime / 1000).toString(), false);
            }

            GroupToggleState state = GroupToggleState.getInstance();
            state.save();

            return true;
        }

        @Override
        protected void onPreExecute() {

            startTime = System.currentTimeMillis();

            Activity activity = FileEditorActivity.this;
            progressDialog = ProgressDialog.show(activity, null, activity.getText(R.string.fileeditor_progress_saving), true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);

            String filename = TotalXML.getCurrent().getReportPath();
            File recoveryFile = new File(filename);
            RecoveryFiles.writeLoadSaveError(reportName, 2);

            // Empties the back stack right away, so no screen touches the report during the
            // background save.
            prepareClose();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // The save time in milliseconds goes to analytics, and the marker is cleared only
            // after a successful save.
            if (success) {
                // Track Time to Save Report
                long done = System.currentTimeMillis() - startTime;
                Analytics.AnalyticsParams params = new Analytics.AnalyticsParams();
                params.put("files_save", Long.toString(done));

                Analytics.logEvent("files_save", params.build());

                RecoveryFiles.clearLoadSaveError(reportName);
            }

            progressDialog.dismiss();
            if (!success) {
                new AlertDialog.Builder(FileEditorActivity.this).setTitle(R.string.fileeditor_saveerror_title).setMessage(R.string.fileeditor_saveerror_text).setPositiveButton(R.string.standard_ok, null).show();
                // lastMenuItem is reset first because performMenuItemClicked ignores a click on
                // the tab already remembered; the screen must be rebuilt, since prepareClose
                // emptied the back stack.
                MenuDef.MenuItem item = lastMenuItem;
                lastMenuItem = null;
                performMenuItemClicked(item != null ? item : MenuDef.getCurrentMenuItem());
                return;
            }
            // The activity finishes only after a successful save.
            finish();
        }

        /**
         * Uses the thread pool on Honeycomb and later, otherwise the default executor; returns the
         * task so calls can be chained.
         */
        public SaveAndFinishTask startTask(Void... params) {
            if (DeviceUtils.isHoneycombOrLater())
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            else
                execute(params);

            return this;
        }

    }

    /**
     * Saves the report in the background, then offers its XAP file to a share chooser.
     */
    public class EmailTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {

            ErrorLog.logMessage("FileEditor", "EMailXAP", TOTALMobileConstants.LogActivityType.ActivityTypeEmailXAP.getResult(), reportName, false);

            saveAll();

            // The save result is not checked; the XAP path is shared after the save either way.
            TotalXML.getCurrent().save(true);

            return null;
        }

        @Override
        protected void onPreExecute() {
            Activity activity = FileEditorActivity.this;
            progressDialog = ProgressDialog.show(activity, null, activity.getText(R.string.fileeditor_progress_saving), true);
            // Animations are stopped and the sketch flushed on the UI thread before the background
            // save.
            commitChanges();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void ignored) {

            progressDialog.dismiss();

            // The XAP goes out as an EXTRA_STREAM attachment with read permission granted to the
            // receiving app.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            // The file is exposed through the app's FileProvider, whose authority is the package
            // name plus ".provider".
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(FileEditorActivity.this, getApplicationContext().getPackageName() + ".provider", new File(TotalXML.getXapPath(reportName))));
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(sendIntent, getString(R.string.send_email)));
        }

        public EmailTask startTask(Void... params) {
            if (DeviceUtils.isHoneycombOrLater())
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            else
                execute(params);

            return this;
        }
    }

    /**
     * Saves a copy under a new name in the background, then makes it the report being edited and
     * warns when its layout differs from the activity's.
     */
    public class SaveCopyTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;

        private String savePath;
        private Layout saveLayout;

        public SaveCopyTask(String savePath, Layout saveLayout, boolean showProgress) {
            this.savePath = savePath;
            this.saveLayout = saveLayout;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // After the copy the current report and its project id refer to the copy, so later
            // edits go there.
            TotalXML.getCurrent().saveCopy(savePath, saveLayout);

            ImageTools.setFilePrefix(TotalXML.getCurrent().getProjectId());

            // Written from the background thread; the UI thread reads it later for markers, logs
            // and sharing.
            reportName = savePath;

            return null;
        }

        @Override
        protected void onPreExecute() {

            dialog = ProgressDialog.show(FileEditorActivity.this, null, getString(R.string.fileeditor_progress_saving_copy), true);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void ignored) {

            if (dialog != null)
                dialog.dismiss();

            // The copy's layout is compared with the activity's layout field, and onLayoutChanged
            // runs when they differ.
            if (!saveLayout.matches(layout)) {
                onLayoutChanged();
            }

            Toast.makeText(FileEditorActivity.this.getApplicationContext(), FileEditorActivity.this.getString(R.string.file_savedas), Toast.LENGTH_SHORT).show();
        }
    }
}
