/*
 * Robolectric tests of FileEditorActivity. Each test creates reports through TotalXML and starts
 * the editor with an intent, either its own new-report intent or a view or send intent from
 * another app. It then acts through the sidebar, dialogs or broadcasts. Afterwards it reopens
 * saved reports by name to check what reached storage. Setup installs the library, grants location
 * permissions and takes the first layout. Teardown clears and unsets the current report.
 * savedOwner reads BORROWER from the stored copy, which is how most tests tell a saved change from
 * a discarded one.
 */
package com.elvobex.totalmobile.fileeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.elvobex.totalmobile.AppStart;
import com.elvobex.model.BasePhotoItem;
import com.elvobex.model.FormManager;
import com.elvobex.model.FormModel;
import com.elvobex.model.Layout;
import com.elvobex.model.LayoutManager;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.NewProcessState;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.TOTALMobilePreferences;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.AssignmentFragment;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.DataFormFragment;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.PhotosFragment;
import com.elvobex.totalmobile.landing.LandingActivityTest;
import com.elvobex.util.FilePaths;
import com.elvobex.util.FileUtil;
import com.elvobex.util.PathType;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;

/**
 * The file editor as the landing screen starts it: a report opened from the file list, the
 * sidebar menu, and the file actions of the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FileEditorActivityTest {

    private Layout layout;
    /**
     * Set by start; the launcher test sets only activity, through openFromLauncher.
     */
    private ActivityController<FileEditorActivity> controller;
    private FileEditorActivity activity;

    @Before
    public void setUp() throws Exception {
        AppStart.withLibrary();
        // Granted before any editor starts, so any location permission check it makes passes
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        layout = LayoutManager.loadLayouts().get(0);
    }

    @After
    public void tearDown() {
        if (TotalXML.getCurrent() != null) {
            TotalXML.getCurrent().clear();
            TotalXML.setCurrent(null);
        }
    }

    /** A saved report holding BORROWER=owner, closed, as the file list shows it. */
    private static void newReport(String name, Layout layout, String owner) throws Exception {
        TotalXML xml = TotalXML.create(name, layout);
        xml.setValue(owner, "BORROWER");
        xml.close();
    }

    private static String savedOwner(String name) throws Exception {
        // Reopens the report by name to read what was stored, and clears this copy before
        // returning the value.
        TotalXML xml = TotalXML.open(name, true);
        String owner = xml.getFieldValue("BORROWER");
        xml.clear();
        return owner;
    }

    private void start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(FileEditorActivity.class, intent).setup();
        activity = controller.get();
        // Either condition ends the wait, because an import the editor refuses finishes the
        // activity and never shows a content fragment.
        EditorScreenTest.await(() -> activity.isFinishing() || content() != null);
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void clickMenu(int id) throws Exception {
        // performClick is false when the sidebar item has no listener, which fails the test.
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a report name into the name dialog that the menu item opens, and confirms it. */
    private void nameReport(int menuId, String name) throws Exception {
        // The menu item opens the name dialog; its field is found by id in the latest dialog, and
        // the positive button submits the name.
        clickMenu(menuId);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fileeditor_saveas_name)).setText(name);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void opensTheReportChosenInTheListAndMovesBetweenItsScreens() throws Exception {
        newReport("Elm Street", layout, "Jones");

        start(FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Elm Street"));

        assertEquals("Elm Street", TotalXML.getCurrent().getReportDescription());
        // Jones comes from the stored report, which shows the editor loaded the saved data rather
        // than a blank report.
        assertEquals("Jones", TotalXML.getCurrent().getFieldValue("BORROWER"));

        clickMenu(R.id.sidebar_menu_form);
        EditorScreenTest.await(() -> content() instanceof DataFormFragment);
        clickMenu(R.id.sidebar_menu_assignment);
        EditorScreenTest.await(() -> content() instanceof AssignmentFragment);
    }

    @Test
    public void theMenuBarsButtonsCarryTheirWordsAndATapOnAWordOpensItsScreen() throws Exception {
        newReport("Elm Street", layout, "Jones");
        activity = EditorScreenTest.openFromLauncher("Elm Street");
        View window = activity.getWindow().getDecorView();
        // Laid out at 1080 x 4000, so isShown and window locations reflect a drawn window.
        EditorScreenTest.layOut(window);
        View bar = activity.findViewById(R.id.menubar_frame);
        for (String word : new String[] { "Order", "Form", "Comps", "Directions", "Photos", "Sketch", "Rooms",
                "Critical Items", "Workfile", "Notes", "Voice Note", "Text Note", "Save" }) {
            // Every word must be on a view inside the menu bar that is actually shown.
            View label = LandingActivityTest.findText(bar, word);
            assertTrue(word, label != null && label.isShown());
        }
        // a finger on the word Photos reaches the button under it
        View photos = LandingActivityTest.findText(bar, "Photos");
        int[] at = new int[2];
        photos.getLocationInWindow(at);
        // Centre of the label in window coordinates: a label at (200, 40) sized 100 x 30 gives
        // (250, 55).
        float x = at[0] + photos.getWidth() / 2f, y = at[1] + photos.getHeight() / 2f;
        // The touch starts and ends at the same point; the content changing to Photos shows it
        // reached the button under the word.
        SketchHostTest.touch(window, x, y, x, y);
        EditorScreenTest.await(() -> content() instanceof PhotosFragment);
    }

    @Test
    public void saveKeepsAFieldChangeInTheReportFile() throws Exception {
        newReport("Oak Lane", layout, "Jones");
        start(FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Oak Lane"));

        // Changed on the open report directly, so only the save path is under test.
        TotalXML.getCurrent().setValue("Brown", "BORROWER");
        clickMenu(R.id.sidebar_menu_save);
        // The save is awaited through its toast before the stored copy is read.
        EditorScreenTest.awaitSaved();

        assertEquals("Brown", savedOwner("Oak Lane"));
    }

    @Test
    public void saveAsMakesASecondReportUnderTheNewName() throws Exception {
        newReport("Pine Road", layout, "Jones");
        start(FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Pine Road"));
        TotalXML.getCurrent().setValue("Brown", "BORROWER");

        nameReport(R.id.sidebar_menu_save_as, "Pine Road 2");
        // The new name appears on the open report only after the save completes, so the test waits
        // for it.
        EditorScreenTest.await(() -> "Pine Road 2".equals(TotalXML.getCurrent().getReportDescription()));

        // The original stays with Jones: the change went only into the new report.
        assertTrue(TotalXML.reportExists("Pine Road"));
        assertEquals("Brown", savedOwner("Pine Road 2"));
        assertEquals("Jones", savedOwner("Pine Road"));
    }

    @Test
    public void saveAsRefusesTheNameOfAnotherReport() throws Exception {
        newReport("Ash Court", layout, "Jones");
        newReport("Birch Court", layout, "Smith");
        start(FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Ash Court"));

        nameReport(R.id.sidebar_menu_save_as, "Birch Court");

        // The name is refused, so the editor keeps its report and Birch Court keeps its owner,
        // Smith.
        assertEquals("Ash Court", TotalXML.getCurrent().getReportDescription());
        assertEquals("Smith", savedOwner("Birch Court"));
    }

    @Test
    public void fileOptionsRenamesTheReport() throws Exception {
        newReport("Spruce Row", layout, "Jones");
        start(FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Spruce Row"));

        nameReport(R.id.sidebar_menu_fileoptions, "Spruce Court");

        assertEquals("Spruce Court", TotalXML.getCurrent().getReportDescription());
        // A rename, not a copy: the old name is gone and its data now lives under the new name.
        assertFalse(TotalXML.reportExists("Spruce Row"));
        assertEquals("Jones", savedOwner("Spruce Court"));
    }

    @Test
    public void discardClosesWithoutKeepingTheChanges() throws Exception {
        newReport("Cedar Way", layout, "Jones");
        start(FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Cedar Way"));
        TotalXML.getCurrent().setValue("Brown", "BORROWER");

        // Discard asks for confirmation first; the positive button confirms it.
        clickMenu(R.id.sidebar_discard);
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        // After confirming, the editor finishes with no current report, and the stored owner is
        // still Jones.
        assertTrue(activity.isFinishing());
        assertNull(TotalXML.getCurrent());
        assertEquals("Jones", savedOwner("Cedar Way"));
    }

    @Test
    public void saveAndCloseWritesTheReportAndCloses() throws Exception {
        newReport("Maple Drive", layout, "Jones");
        start(FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Maple Drive"));
        TotalXML.getCurrent().setValue("Brown", "BORROWER");

        clickMenu(R.id.sidebar_menu_saveandclose);
        // Save and close finishes the activity only after it writes, so the stored owner below
        // must be Brown.
        EditorScreenTest.await(() -> activity.isFinishing());

        assertNull(TotalXML.getCurrent());
        assertEquals("Brown", savedOwner("Maple Drive"));
    }

    @Test
    public void importsAndOpensAXapHandedInByAnotherApp() throws Exception {
        newReport("Field Copy", layout, "Jones");
        // The XAP is copied to the cache folder as an outside app's file, and the report is then
        // deleted, so only an import can bring it back.
        File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Field Copy.XAP");
        assertTrue(FileUtil.copyFile(new File(TotalXML.getXapPath("Field Copy")), outside));
        TotalXML.deleteReport("Field Copy");
        // the mail app starts the process here
        NewProcessState.coldStart(RuntimeEnvironment.getApplication());

        // A file URI opened with ACTION_VIEW, the way a mail app opens an attachment.
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside)));

        // The import brings back the report under its name, Field Copy, with the owner it held.
        assertEquals("Field Copy", TotalXML.getCurrent().getReportDescription());
        assertEquals("Jones", TotalXML.getCurrent().getFieldValue("BORROWER"));
    }

    @Test
    public void importsUnderAFreeNameWhenTheReportNameIsTaken() throws Exception {
        newReport("Twin Oaks", layout, "Jones");
        File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Twin Oaks.XAP");
        assertTrue(FileUtil.copyFile(new File(TotalXML.getXapPath("Twin Oaks")), outside));
        // The kept report is changed to Smith after its XAP was copied, so the two now hold
        // different owners.
        TotalXML kept = TotalXML.open("Twin Oaks", true);
        kept.setValue("Smith", "BORROWER");
        kept.close();

        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside)));

        // The import takes another name instead of overwriting: it loads the XAP's Jones, while
        // Twin Oaks keeps Smith.
        assertFalse("Twin Oaks".equals(TotalXML.getCurrent().getReportDescription()));
        assertEquals("Jones", TotalXML.getCurrent().getFieldValue("BORROWER"));
        assertEquals("Smith", savedOwner("Twin Oaks"));
    }

    @Test
    public void importsAXapSentAsAStream() throws Exception {
        newReport("Sent Report", layout, "Jones");
        // A content URI whose stream Robolectric's resolver serves from the report's XAP bytes.
        Uri uri = Uri.parse("content://mail.example/attachment/1");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new FileInputStream(TotalXML.getXapPath("Sent Report")));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_STREAM, uri);

        start(send);

        // With only a stream and no file name, the import names the report Imported Report.
        assertEquals("Imported Report", TotalXML.getCurrent().getReportDescription());
        assertEquals("Jones", TotalXML.getCurrent().getFieldValue("BORROWER"));
    }

    @Test
    public void refusesToImportAFileThatIsNotAXap() throws Exception {
        File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        // A plain text file, named without the XAP extension.
        FileUtil.writeTextFileByPath("text", outside.getAbsolutePath());

        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside)));

        // Refused: the editor finishes and no report is open.
        assertTrue(activity.isFinishing());
        assertNull(TotalXML.getCurrent());
    }

    @Test
    public void shareAsXapStartsAnEmailCarryingTheReportFile() throws Exception {
        newReport("Willow Bend", layout, "Jones");
        start(FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Willow Bend"));

        clickMenu(R.id.sidebar_menu_share);
        // In the share dialog the positive button chooses XAP; the next test uses the negative
        // button for PDF.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        EditorScreenTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The send intent is wrapped in a chooser and carries the XAP through the app's
        // FileProvider authority.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elvobex.totalmobile.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("Willow Bend.XAP"));
        // The read grant flag must be set, or the receiving app could not open the content URI.
        assertFalse((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0);
    }

    @Test
    public void shareAsPdfStartsAnEmailCarryingAPdfOfTheReport() throws Exception {
        // a report made with its address, as Smart Start makes it
        TotalXML.createWithAddress("Birch Lane", layout, "12 Elm Street", "Springfield", "IL", "62701").close();
        start(FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Birch Lane"));

        clickMenu(R.id.sidebar_menu_share);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        EditorScreenTest.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("Birch Lane.pdf"));
        // The PDF lands in the temp directory's pdf folder, and its text must hold the street
        // address the report was created with.
        File pdf = new File(FilePaths.getDirectory(PathType.TempDirectory), "pdf/Birch Lane.pdf");
        try (PDDocument document = Loader.loadPDF(pdf)) {
            assertTrue(new PDFTextStripper().getText(document).contains("12 Elm Street"));
        }
    }

    @Test
    public void aPhotoFromTheCameraFillsTheSlotItWasTakenFor() throws Exception {
        newReport("Photo Lane", layout, "Jones");
        start(FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Photo Lane"));
        // a room photo form, as the photos screen adds it
        FormManager manager = TotalXML.getCurrent().getForms();
        // getRoomForm gives two codes; findFormByCodes looks up that photo form's definition, and
        // addForm adds it to the report.
        String[] room = TOTALMobilePreferences.getPreferences().getRoomForm();
        FormModel form = manager.addForm(manager.getPhotoFormDefinitions().findFormByCodes(room[0], room[1]));
        // The form's index among the report's forms is the formnum the broadcast carries.
        int formNum = manager.getForms().indexOf(form);

        // Sent as the camera would: the form index, photo slot, item number, caption and picture
        // file.
        Intent photo = new Intent("com.elvobex.camera.TAKE_FORM_PHOTO");
        photo.putExtra("com.elvobex.intent.extra.formnum", formNum);
        photo.putExtra("com.elvobex.intent.extra.photonum", 0);
        photo.putExtra("com.elvobex.intent.extra.itemnum", 1);
        photo.putExtra("com.elvobex.intent.extra.itemname", "Front");
        photo.putExtra("com.elvobex.intent.extra.targetphoto", Uri.fromFile(new File("/sdcard/DCIM/img_0001.jpg")));
        activity.sendBroadcast(photo);
        // Idling the main looper delivers the broadcast before the next one is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // the next slot keeps its own caption
        photo.putExtra("com.elvobex.intent.extra.photonum", 1);
        photo.putExtra("com.elvobex.intent.extra.itemname", "Rear");
        photo.putExtra("com.elvobex.intent.extra.targetphoto", Uri.fromFile(new File("/sdcard/DCIM/img_0002.jpg")));
        activity.sendBroadcast(photo);
        shadowOf(Looper.getMainLooper()).idle();

        // Slot 0 takes its name from the target file and its value from the caption; slot 1 gets
        // the second caption without changing slot 0.
        BasePhotoItem slot = form.getItems().get(0);
        assertEquals("img_0001.jpg", slot.getName());
        assertEquals("Front", slot.getValue());
        assertEquals("Rear", form.getItems().get(1).getValue());
    }
}
