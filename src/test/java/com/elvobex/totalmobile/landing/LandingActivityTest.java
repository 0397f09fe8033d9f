package com.elvobex.totalmobile.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elvobex.totalmobile.AppStart;
import com.elvobex.totalmobile.NewProcessState;
import com.elvobex.model.Layout;
import com.elvobex.sketcher.SketcherFragment;
import com.elvobex.stubs.CloudStandIn;
import com.elvobex.stubs.DriveStandIn;
import com.elvobex.model.LayoutManager;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferenceActivity;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.FileEditorActivity;
import com.elvobex.totalmobile.sync.FileItem;
import com.elvobex.totalmobile.sync.FileItemList;
import com.elvobex.totalmobile.sync.SyncConstants.SyncMethod;
import com.elvobex.totalmobile.sync.SyncTestSupport;
import com.elvobex.totalmobile.sync.TransferService;
import com.elvobex.totalmobile.sync.drive.DriveApi;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.PathType;
import com.elvobex.util.RecoveryFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

/**
 * The landing screen as a new user meets it: started from the launcher, with the reports found in
 * Documents and the sidebar, and the jobs started from it.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    /**
     * TestName lets setUp read the running test's method name.
     */
    @Rule
    public TestName name = new TestName();
    private Application app;
    private ActivityController<LandingActivity> controller;
    private LandingActivity activity;
    private DriveStandIn drive;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (name.getMethodName().startsWith("drive")) {
            // A start after an earlier one stored a testing sync URL (this machine): Drive is offered.
            drive = (DriveStandIn) new DriveStandIn(SyncTestSupport.newFolder("drive")).start();
            // The account that the drive test logs in with; any other password is refused.
            drive.addAccount("appraiser", "secret");
            System.setProperty("drive.url", drive.origin());
            // These values are committed before the library install and the launch, so the first
            // screen already reads them.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tos", true)
                    .putString("syncurl", drive.origin() + "/cloud/&testing=true").commit();
        }
        // The library the first start installs (its prompt and progress are not what these test).
        AppStart.withLibrary();
        // Start from an empty Documents folder: no reports.
        File documents = new File(FilePaths.getDirectory(PathType.DocumentsDirectory));
        // Deleting and recreating the folder leaves it empty, so each test controls which reports
        // exist.
        FileUtil.deleteRecursively(documents);
        documents.mkdirs();
    }

    @After
    public void tearDown() {
        if (drive != null) {
            drive.stop();
            System.clearProperty("drive.url");
        }
    }

    private static void newReport(String name) throws Exception {
        // The report is created with the first layout and closed at once, so only its file
        // remains.
        TotalXML.create(name, LayoutManager.loadLayouts().get(0)).close();
    }

    private void launch() throws Exception {
        // The intent comes from the package manager, so the assertion proves LandingActivity is
        // the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LandingActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start and resume. The controller is kept so that tests can pause,
        // stop and restart the activity.
        controller = Robolectric.buildActivity(LandingActivity.class, launch).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Advancing the clock by one second lets delayed posts run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Like the geocode tests' wait but without a final idle: a 30-second wall-clock budget, with
     * an idle and a 10 ms sleep on each pass.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    private ListView fileList() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** The list's row of a report, after the list shows count rows. */
    private View row(String report, int count) throws Exception {
        // populateItems makes the ListView create its child views, which getChildAt needs. Rows
        // are searched only after the adapter holds exactly count items; null comes back when no
        // row shows the name.
        await(() -> fileList().getAdapter() != null && fileList().getAdapter().getCount() == count);
        shadowOf(fileList()).populateItems();
        for (int i = 0; i < count; i++)
            if (findText(fileList().getChildAt(i), report) != null)
                return fileList().getChildAt(i);
        return null;
    }

    /** Taps a report's row, then its Open option. */
    private void tapOpen(String report, int count) throws Exception {
        // The tap expands the row's options. performClick returns true only when a click listener
        // ran, so the assertion proves Open has one.
        shadowOf(fileList()).performItemClick(fileList().indexOfChild(row(report, count)));
        assertTrue(row(report, count).findViewById(R.id.file_option_edit).performClick());
        idle();
    }

    private static FileEditorActivity editor(Intent intent) throws Exception {
        // The recorded intent must target the editor before it is built.
        assertEquals(FileEditorActivity.class.getName(), intent.getComponent().getClassName());
        FileEditorActivity editor = Robolectric.buildActivity(FileEditorActivity.class, intent).setup().get();
        // The editor counts as loaded once its content frame holds a fragment.
        await(() -> editorContent(editor) != null);
        return editor;
    }

    private static Fragment editorContent(FileEditorActivity editor) {
        return editor.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void clickSidebar(int id) {
        // The sliding menu is opened and the looper idled, so the sidebar item is attached before
        // it is clicked.
        activity.getSlidingMenu().showMenu(false);
        idle();
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /**
     * A depth-first search for the first TextView whose text equals the given text. contentEquals
     * compares characters, so styled text also matches. Returns null when nothing matches.
     */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void startsWithTheReportsInDocumentsAndTheSidebar() throws Exception {
        newReport("Elm Street");
        launch();

        await(() -> fileList().getAdapter() != null && fileList().getAdapter().getCount() == 1);
        shadowOf(fileList()).populateItems();
        assertNotNull(findText(fileList(), "Elm Street"));

        assertFalse(activity.getSlidingMenu().isMenuShowing());
        // The drawer button of the toolbar opens the sidebar.
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
        // The drawer toggle is the toolbar's ImageButton, so every ImageButton child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        idle();
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        assertEquals("Settings", ((TextView) activity.findViewById(R.id.sidebar_settings)).getText().toString());
    }

    @Test
    public void smartStartRefusesAnEmptyNameAndCreatesTheNamedReport() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_newfile);
        await(() -> content() instanceof SmartStartFragment);

        // With no name entered, Create shows a refusal and the screen stays on Smart Start.
        shadowOf(activity).clickMenuItem(R.id.action_create);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.file_empty_new_text), shadowOf(refusal).getMessage().toString());
        assertTrue(content() instanceof SmartStartFragment);

        // A report with the typed name already exists, so Create shows the already-exists message
        // instead.
        newReport("Elm Street");
        ((EditText) activity.findViewById(R.id.report_description_value)).setText("Elm Street");
        shadowOf(activity).clickMenuItem(R.id.action_create);
        assertEquals(app.getString(R.string.file_exists_new_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(content() instanceof SmartStartFragment);

        ((EditText) activity.findViewById(R.id.street_value)).setText("12 Maple Court");
        ((EditText) activity.findViewById(R.id.zip_value)).setText("30301");
        ((EditText) activity.findViewById(R.id.report_description_value)).setText("Maple Court");
        shadowOf(activity).clickMenuItem(R.id.action_create);
        // Robolectric records the started editor instead of running it, so the intent is read
        // here.
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The layout sent to the editor is the first one LayoutManager loads.
        assertEquals(LayoutManager.loadLayouts().get(0).getId(), ((Layout) editor.getSerializableExtra("layout")).getId());
        await(() -> content() instanceof FilesFragment);

        // The editor creates the named report from the chosen form, with the address, in Documents.
        FileEditorActivity editorScreen = Robolectric.buildActivity(FileEditorActivity.class, editor).setup().get();
        await(() -> editorScreen.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        assertTrue(new File(TotalXML.getXapPath("Maple Court")).exists());
        assertEquals("12 Maple Court", TotalXML.getCurrent().getFieldValue("SUBPROPADDRESS"));
        assertEquals("30301", TotalXML.getCurrent().getFieldValue("SUBZIP"));
    }

    @Test
    public void backFromSmartStartReturnsToTheListWithTheSidebarUsable() throws Exception {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_newfile);
        await(() -> content() instanceof SmartStartFragment);
        // Sliding is disabled while Smart Start is shown and enabled again after Back.
        assertFalse(activity.getSlidingMenu().isSlidingEnabled());

        activity.onBackPressed();
        await(() -> content() instanceof FilesFragment);
        assertTrue(activity.getSlidingMenu().isSlidingEnabled());
    }

    @Test
    public void sidebarSortsByDateOrNameAndTheChoiceIsKept() throws Exception {
        newReport("Beta");
        newReport("Alpha");
        // The timestamps are in epoch milliseconds: Alpha's is older than Beta's. Date-descending
        // sorting therefore puts Beta first, and name-ascending sorting puts Alpha first.
        new File(TotalXML.getXapPath("Alpha")).setLastModified(1000000000000L);
        new File(TotalXML.getXapPath("Beta")).setLastModified(1500000000000L);
        launch();

        clickSidebar(R.id.sidebar_sort_date_des);
        await(() -> fileList().getAdapter().getCount() == 2 && "Beta".equals(firstReport()));

        // A new launch keeps the date sort, so Beta is still first.
        launch();
        await(() -> fileList().getAdapter().getCount() == 2 && "Beta".equals(firstReport()));
        clickSidebar(R.id.sidebar_sort_name_asc);
        await(() -> "Alpha".equals(firstReport()));
    }

    private String firstReport() {
        // The item's description is the report's name.
        return ((FileItem) fileList().getAdapter().getItem(0)).getDescription();
    }

    @Test
    public void aChangedSettingIsKeptOverARestart() throws Exception {
        launch();
        clickSidebar(R.id.sidebar_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(TOTALMobilePreferenceActivity.class.getName(), settings.getComponent().getClassName());

        TOTALMobilePreferenceActivity screen = Robolectric.buildActivity(TOTALMobilePreferenceActivity.class, settings).setup().get();
        CheckBoxPreference allCaps = (CheckBoxPreference) screen.findPreference("allcaps");
        assertFalse(allCaps.isChecked());
        // Clicking the preference's row toggles the checkbox from unchecked to checked.
        clickPreference(screen, "allcaps");
        assertTrue(allCaps.isChecked());

        // The next start reads the stored settings again.
        TOTALMobilePreferences.initialize(app);
        assertTrue(TOTALMobilePreferences.getPreferences().isAllCaps());
    }

    /** Starts with the one report in the list and taps its row, which opens the row's options. */
    private void launchAndTapTheReport(String name) throws Exception {
        newReport(name);
        launch();
        await(() -> fileList().getAdapter() != null && fileList().getAdapter().getCount() == 1);
        shadowOf(fileList()).populateItems();
        shadowOf(fileList()).performItemClick(0);
    }

    /** Taps the settings screen's row of the preference. */
    private static void clickPreference(TOTALMobilePreferenceActivity screen, String key) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        // Items are matched by identity with the Preference object, and every matching position is
        // clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == screen.findPreference(key))
                shadowOf(list).performItemClick(i);
    }

    @Test
    public void sendLogAttachesTodaysLogHoldingTheAppsLines() throws Exception {
        // Open the report from the list and save it in the editor.
        launchAndTapTheReport("Elm Street");
        assertTrue(fileList().getChildAt(0).findViewById(R.id.file_option_edit).performClick());
        FileEditorActivity editor = Robolectric.buildActivity(FileEditorActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        await(() -> editor.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        // setValue takes the value first and the field name second.
        TotalXML.getCurrent().setValue("Brown", "BORROWER");
        assertTrue(editor.findViewById(R.id.sidebar_menu_save).performClick());
        // Saving finishes after the click, so the test waits until the report is no longer
        // modified.
        await(() -> !TotalXML.getCurrent().isModified());

        clickSidebar(R.id.sidebar_settings);
        TOTALMobilePreferenceActivity settings = Robolectric.buildActivity(TOTALMobilePreferenceActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Today's log is named "LOG_" plus the date in yyyy-MM-dd form plus ".log".
        File log = new File(FilePaths.getDirectory(PathType.Logs),
                "LOG_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
        // logcat hands the lines on as they come: the log is sent again until they have reached it.
        String[] sent = { "" };
        await(() -> {
            clickPreference(settings, "sendlog");
            // The recorded intent is a chooser; its EXTRA_INTENT holds the actual send intent.
            Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            // The first stream must be today's log file.
            Uri attached = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
            assertEquals(log.getName(), attached.getLastPathSegment());
            try (InputStream in = app.getContentResolver().openInputStream(attached)) {
                sent[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The loop sends again until the attachment holds the marker the test looks for.
            return sent[0].contains("/T4M:");
        });
        // The final attachment equals the log file on disk, both read as UTF-8.
        assertEquals(sent[0], new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aboutOpensFromTheSidebar() throws Exception {
        launch();
        clickSidebar(R.id.sidebar_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        assertTrue(about.isShowing());
    }

    @Test
    public void aDeletedReportIsRestoredFromDeletedFiles() throws Exception {
        deleteTheReport("Elm Street");
        clickSidebar(R.id.sidebar_deleted_files);
        await(() -> content() instanceof DeletedFilesFragment2);
        // The deleted report is the only entry, at position 0.
        ListView deleted = (ListView) activity.findViewById(R.id.file_list);
        shadowOf(deleted).populateItems();
        shadowOf(deleted).performItemClick(0);
        // The Restore button is found by its text anywhere in the window after the row is tapped.
        View restore = findText(activity.getWindow().getDecorView(), "Restore");
        assertNotNull(restore);
        restore.performClick();
        await(() -> TotalXML.fileExists("Elm Street"));
    }

    /** The one report in the list, deleted with its row's Delete option. */
    private void deleteTheReport(String name) throws Exception {
        launchAndTapTheReport(name);
        // Tapping the row made its options visible, which the assertion checks before Delete is
        // clicked.
        View options = fileList().getChildAt(0).findViewById(R.id.expandable);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertTrue(options.findViewById(R.id.file_option_delete).performClick());
        idle();
        // The positive button confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !TotalXML.fileExists(name));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletRemoveAllEmptiesDeletedFiles() throws Exception {
        deleteTheReport("Elm Street");
        clickSidebar(R.id.sidebar_deleted_files);
        Dialog deleted = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DeletedFilesFragment.class.getName())).getDialog();
        View removeAll = findText(deleted.getWindow().getDecorView(), "Remove All");
        assertTrue(removeAll.isShown());
        removeAll.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Once Remove All is confirmed, no recovery files remain.
        assertTrue(FileItemList.getRecoveryFileList().isEmpty());
    }

    @Test
    public void driveAccountLogsInAndDriveIsChosenInSyncOptions() throws Exception {
        launch();
        clickSidebar(R.id.sidebar_almlogin);
        Dialog account = ((AccountFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AccountFragment.class.getName())).getDialog();
        TextView error = (TextView) account.findViewById(R.id.login_error_text);
        ((EditText) account.findViewById(R.id.driveUsername)).setText("appraiser");
        EditText password = (EditText) account.findViewById(R.id.drivePassword);
        password.setText("guess");
        // The Done action on the password field submits the login.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.account_login_invalid_credentials), error.getText().toString());
        // A refused login stores no credentials.
        assertFalse(DriveApi.hasCredentials());

        password.setText("secret");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The method reference serves as the Callable that await polls.
        await(DriveApi::hasCredentials);
        // The stand-in's account has no support contract: the overview shows it as expired.
        TextView membership = (TextView) account.findViewById(R.id.accountSupportMembership);
        await(() -> membership.isShown());
        assertEquals(app.getString(R.string.account_login_contract_expired), membership.getText().toString());

        // The sync options (offered with the testing sync URL) switch the sync to the Drive account.
        assertEquals(app.getString(R.string.sidebar_sync_options),
                ((TextView) activity.findViewById(R.id.sidebar_cloudconnection)).getText().toString());
        clickSidebar(R.id.sidebar_cloudconnection);
        Dialog options = ((SyncOptionsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SyncOptionsFragment.class.getName())).getDialog();
        ((Spinner) options.findViewById(R.id.sync_using_spinner)).setSelection(SyncMethod.TitanDrive.ordinal());
        idle();
        assertTrue(DriveApi.isTitanDriveActive());
    }

    @Test
    public void closedReportsShowDateAndSizeAndTheOneOpenInTheEditorShowsOpen() throws Exception {
        newReport("Elm Street");
        newReport("Oak Street");
        launch();
        for (String report : new String[] { "Elm Street", "Oak Street" }) {
            View row = row(report, 2);
            // Closed reports show no "report open" label and a visible size.
            assertFalse(app.getString(R.string.landing_fileitem_reportopen).contentEquals(
                    ((TextView) row.findViewById(R.id.report_modified)).getText()));
            assertEquals(View.VISIBLE, row.findViewById(R.id.report_size).getVisibility());
        }

        tapOpen("Oak Street", 2);
        editor(shadowOf(activity).getNextStartedActivity());
        // The landing screen started again (from the launcher) while the editor holds the report.
        launch();
        assertNotNull(findText(row("Oak Street", 2), app.getString(R.string.landing_fileitem_reportopen)));
        // The open report's size is INVISIBLE, while the closed report keeps its size shown.
        assertEquals(View.INVISIBLE, row("Oak Street", 2).findViewById(R.id.report_size).getVisibility());
        assertEquals(View.VISIBLE, row("Elm Street", 2).findViewById(R.id.report_size).getVisibility());
    }

    /** Runs the transfer the landing screen started, as the system runs the service. */
    private void runTransfer() throws Exception {
        // A one-element array lets the lambda keep the service intent it finds.
        Intent[] request = new Intent[1];
        await(() -> (request[0] = shadowOf(app).getNextStartedService()) != null);
        // Robolectric only records started services, so the service is built and onStartCommand is
        // called directly with flags 0 and start id 1.
        Robolectric.buildService(TransferService.class, request[0]).create().get().onStartCommand(request[0], 0, 1);
    }

    @Test
    public void uploadedReportsDeletedFromBothOrSketchedLeaveTheLandingScreenWorking() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        CloudStandIn cloud = (CloudStandIn) new CloudStandIn(SyncTestSupport.newFolder("cloud")).start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("syncurl", cloud.url()).commit();
            SyncTestSupport.pair(cloud);
            newReport("Elm Street");
            newReport("Oak Street");
            launch();
            // row is called here only to wait until both reports are listed.
            row("Elm Street", 2);
            // List edit mode turns row taps into selections, which the "2 selected" text confirms.
            clickSidebar(R.id.sidebar_listedit);
            shadowOf(fileList()).performItemClick(0);
            shadowOf(fileList()).performItemClick(1);
            assertNotNull(findText(activity.getWindow().getDecorView(), "2 selected"));

            assertTrue(activity.findViewById(R.id.action_upload).performClick());
            runTransfer();
            runTransfer();
            await(() -> cloud.file("Elm Street.XAP").exists() && cloud.file("Oak Street.XAP").exists());

            // The upload gave each a project id with dashes (a UUID), which names its recovery copies.
            launch();
            // After relaunching, the test waits until the first item is marked remote, meaning the
            // uploads are known.
            await(() -> fileList().getAdapter().getCount() == 2 && ((FileItem) fileList().getAdapter().getItem(0)).isRemote());
            shadowOf(fileList()).performItemClick(fileList().indexOfChild(row("Elm Street", 2)));
            assertTrue(row("Elm Street", 2).findViewById(R.id.file_option_delete).performClick());
            await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof DeleteConfirmPrompt);
            // The neutral button is the choice that, as the wait below checks, removes both the
            // local file and the cloud copy.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            runTransfer();
            await(() -> !TotalXML.fileExists("Elm Street") && !cloud.file("Elm Street.XAP").exists());

            // Only Oak Street is left, so the list now has one row.
            tapOpen("Oak Street", 1);
            FileEditorActivity editor = editor(shadowOf(activity).getNextStartedActivity());
            // The landing screen is paused and stopped, as when the editor is in front.
            controller.pause().stop();
            assertTrue(editor.findViewById(R.id.sidebar_menu_sketch).performClick());
            await(() -> editorContent(editor) instanceof SketcherFragment && ((SketcherFragment) editorContent(editor)).isDataLoaded());
            assertTrue(editor.findViewById(R.id.sidebar_menu_form).performClick());
            await(() -> !(editorContent(editor) instanceof SketcherFragment));
            assertTrue(editor.findViewById(R.id.sidebar_menu_saveandclose).performClick());
            await(editor::isFinishing);
            // Sketching left exactly one recovery file of type SKE.
            assertEquals(1, RecoveryFiles.countRecoveryFiles("SKE"));

            // Back on the landing screen, which clears expired recovery copies as it resumes, and
            // on the next start.
            controller.restart().resume();
            assertEquals(View.VISIBLE, row("Oak Street", 1).findViewById(R.id.report_size).getVisibility());
            launch();
            assertNotNull(row("Oak Street", 1));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void theShareTargetStartingTheProcessCopiesTwoSentFilesIntoTheChosenReportsWorkfile() throws Exception {
        newReport("Elm Street");
        newReport("Oak Street");
        // A new process: nothing of this one's set-up is left.
        NewProcessState.coldStart(app);
        // Two text files in a temporary folder are sent together as a multiple-item share.
        File sent = Files.createTempDirectory("sent").toFile();
        File bid = new File(sent, "bid.txt");
        File plat = new File(sent, "plat.txt");
        FileUtil.writeTextFileByPath("bid", bid.getAbsolutePath());
        FileUtil.writeTextFileByPath("plat", plat.getAbsolutePath());
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(bid), Uri.fromFile(plat))));
        // The sending intent is made explicit by setting the class of the activity that resolves
        // it.
        send.setClassName(app, app.getPackageManager().resolveActivity(send, 0).activityInfo.name);

        AddToWorkfileActivity target = Robolectric.buildActivity(AddToWorkfileActivity.class, send).setup().get();
        ListView reports = (ListView) target.findViewById(R.id.file_list);
        shadowOf(reports).populateItems();
        assertEquals(2, reports.getAdapter().getCount());
        // List order is not fixed, so Oak Street's position is looked up from the first row's
        // text.
        int oak = findText(reports.getChildAt(0), "Oak Street") != null ? 0 : 1;
        shadowOf(reports).performItemClick(oak);
        // The share target finishes after copying into the chosen report.
        await(target::isFinishing);

        TotalXML oakStreet = TotalXML.open("Oak Street", true);
        assertEquals(2, oakStreet.getWorkfile().getWorkFileCount());
        oakStreet.clear();
        try (ZipFile xap = new ZipFile(TotalXML.getXapPath("Oak Street"))) {
            // Both sent files appear under Workfile/ inside the report's XAP archive.
            assertNotNull(xap.getEntry("Workfile/bid.txt"));
            assertNotNull(xap.getEntry("Workfile/plat.txt"));
        }
    }

    @Test
    public void rollBackOpensAReportFlaggedWithALoadErrorFromItsXap() throws Exception {
        newReport("Elm Street");
        // A session that died opening the report left its working copy, flagged.
        TotalXML crashed = TotalXML.open("Elm Street", true);
        // The auto-saved working copy holds BORROWER. The load error flag then marks the report as
        // failed while opening.
        crashed.setValue("Jane Doe", "BORROWER");
        crashed.autoSave();
        RecoveryFiles.writeLoadSaveError("Elm Street", 1);
        launch();
        // The row shows the in-error label instead of a date.
        assertNotNull(findText(row("Elm Street", 1), app.getString(R.string.landing_fileitem_reportinerror)));

        tapOpen("Elm Street", 1);
        AlertDialog loadError = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.fileeditor_loaderror_title), shadowOf(loadError).getTitle().toString());
        assertEquals("Roll Back", loadError.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button, labelled Roll Back, discards the working copy.
        loadError.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent[] open = new Intent[1];
        // Only an intent that names a component counts, so the test waits for the editor's intent.
        await(() -> (open[0] = shadowOf(activity).getNextStartedActivity()) != null && open[0].getComponent() != null);
        editor(open[0]);
        assertEquals("Elm Street", TotalXML.getCurrent().getReportDescription());
        // The report is opened from its XAP, so the working copy's BORROWER is gone.
        assertNull(TotalXML.getCurrent().getFieldValue("BORROWER"));
        assertEquals(1, new File(FilePaths.getDirectory(PathType.SupportDirectory)).list().length);
    }
}
