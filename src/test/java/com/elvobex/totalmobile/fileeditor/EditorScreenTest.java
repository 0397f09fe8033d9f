/*
 * Base class for Robolectric tests that drive the file editor through its screens as a user would.
 * Before each test it starts the app with its library, creates and closes a report named Elm
 * Street from the first layout, starts FileEditorActivity on it and waits for the content
 * fragment. After each test it clears and unsets the current report. Static helpers let other
 * tests open a report from the landing list, wait on conditions while running the main looper, lay
 * a window out, and answer camera intents and dialogs. Most helpers idle the main looper after
 * acting, so posted work runs before the next step.
 */
package com.elvobex.totalmobile.fileeditor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvobex.totalmobile.AppStart;
import com.elvobex.model.Layout;
import com.elvobex.model.LayoutManager;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.landing.LandingActivity;
import com.elvobex.totalmobile.landing.LandingActivityTest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import java.util.concurrent.Callable;

/** A new report opened in the file editor, driven through its screens as a user would. */
public abstract class EditorScreenTest {

    /**
     * Set by openNewReport; subclasses drive the editor through this controller and the activity
     * below.
     */
    protected ActivityController<FileEditorActivity> controller;
    protected FileEditorActivity activity;

    @Before
    public void openNewReport() throws Exception {
        AppStart.withLibrary();
        Layout layout = LayoutManager.loadLayouts().get(0);
        // The report is closed before the editor starts, so the editor opens it by name, the way
        // the file list does.
        TotalXML.create("Elm Street", layout).close();
        controller = Robolectric.buildActivity(FileEditorActivity.class,
                FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Elm Street")).setup();
        activity = controller.get();
        // Runs the main looper until the content frame holds a fragment; tests begin only after
        // that.
        await(() -> content() != null);
    }

    /** From the launcher: the report's row in the list, then its Edit option; the editor it starts. */
    public static FileEditorActivity openFromLauncher(String report) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launch intent starts LandingActivity as the launcher would, and setup()
        // takes it through create to resume.
        return openFrom(Robolectric.buildActivity(LandingActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get(), report);
    }

    /** The report's row in the landing screen's list, then its Edit option; the editor it starts. */
    public static FileEditorActivity openFrom(LandingActivity landing, String report) throws Exception {
        ListView reports = landing.findViewById(android.R.id.list);
        // The adapter may be set or filled later, so this waits until the list has at least one
        // row.
        await(() -> reports.getAdapter() != null && reports.getAdapter().getCount() > 0);
        // populateItems makes the ListView create its child views, which findText then searches.
        shadowOf(reports).populateItems();
        // findText returns the text view. Climbing parents until the direct child of the list
        // gives the row whose index the item click needs.
        View row = LandingActivityTest.findText(reports, report);
        while (row.getParent() != reports) row = (View) row.getParent();
        shadowOf(reports).performItemClick(reports.indexOfChild(row));
        // performClick returns true only when a click listener handled it, so the assert fails
        // when the Edit option in that row has no listener.
        assertTrue(row.findViewById(R.id.file_option_edit).performClick());
        await(() -> shadowOf(landing).peekNextStartedActivity() != null);
        // The intent the landing screen started is taken off its queue and used to build the
        // editor. visible() attaches the window, so its views count as shown.
        FileEditorActivity editor = Robolectric.buildActivity(FileEditorActivity.class,
                shadowOf(landing).getNextStartedActivity()).setup().visible().get();
        await(() -> editor.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        return editor;
    }

    @After
    public void closeReport() {
        // Leaves no open report behind for the next test; the current report is cleared and then
        // unset.
        if (TotalXML.getCurrent() != null) {
            TotalXML.getCurrent().clear();
            TotalXML.setCurrent(null);
        }
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // 30-second deadline. Each pass runs the queued main-looper tasks, then sleeps 10 ms so
        // background threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            // Checked before each idle, so a condition still false after 30 s fails with "timed
            // out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the condition holds runs whatever the work that satisfied it has
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the editor's save to end, written to the XAP: its toast says so. */
    public static void awaitSaved() throws Exception {
        // Robolectric keeps the toasts shown during the test, so a saved toast shown before this
        // call also ends the wait at once.
        await(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.fileeditor_options_menu_filesaved)));
    }

    /** Lays the window out on a 1080 x 4000 screen, as a frame would, and runs what that posts. */
    public static void layOut(View root) {
        // Idle first so pending view changes apply, then EXACTLY specs force a 1080 x 4000 layout,
        // then idle again for work the layout posts.
        shadowOf(Looper.getMainLooper()).idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens a screen from the sidebar and waits for it. */
    protected <T extends Fragment> T open(int sidebarId, Class<T> screen) throws Exception {
        click(activity.findViewById(sidebarId));
        // Waits until the content frame holds an instance of the requested class, and returns it
        // cast to that class.
        await(() -> screen.isInstance(content()));
        return screen.cast(content());
    }

    /** The Form screen's tab menu is ready once the button names the tab shown. */
    public static void awaitTabs(FileEditorActivity activity) throws Exception {
        await(() -> {
            // The custom view and its tab text may not exist yet; either one missing counts as not
            // ready.
            View bar = activity.getSupportActionBar().getCustomView();
            TextView tab = bar == null ? null : bar.findViewById(R.id.data_menu_sections_list_text);
            return tab != null && tab.getText().length() > 0;
        });
    }

    protected static void click(View v) {
        assertNotNull(v);
        // performClick is false when no listener is set, so a button that does nothing fails the
        // test here.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at position of a list, bound by the list's adapter as the screen binds it. */
    protected static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row instead of reusing one; the row is
        // not added to the list.
        return list.getAdapter().getView(position, null, list);
    }

    /** The system camera as Robolectric has it: it takes the intent, the test writes the picture. */
    protected void acceptCameraIntents() {
        // Grants the camera permission and registers an activity for ACTION_IMAGE_CAPTURE, so a
        // query for the capture intent finds a camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Answers the camera intent the screen started with a width x height picture. */
    protected void returnPhoto(int width, int height) throws Exception {
        // The latest startActivityForResult call; null fails the test when the screen started no
        // capture.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        // EXTRA_OUTPUT is the content URI the screen asked the camera to write the picture to.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider's roots (xml/provider_paths): "internal" is the files folder, "app_files" the external one.
        String[] parts = output.getPath().split("/", 3);
        // Any root name other than internal is taken as the external files folder.
        File root = "internal".equals(parts[1]) ? activity.getFilesDir() : activity.getExternalFilesDir(null);
        try (OutputStream out = new FileOutputStream(new File(root, parts[2]))) {
            // A blank bitmap of the requested size, written as a JPEG at quality 90 into the file
            // the screen named.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK with an empty data intent back to the activity, then idles so the
        // screen handles it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the latest dialog's text field and presses its positive button. */
    protected static void answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // null presses the positive button without typing. Otherwise the dialog's view must be an
        // EditText, or the cast throws.
        if (text != null)
            ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
