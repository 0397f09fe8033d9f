/*
 * Tests the form tabs by hosting each FormFragment in a bare AppCompatActivity whose content frame
 * carries the dataform_formlayout id, on a report newly created from the Residential layout.
 * show() adds a fragment and lays the window out repeatedly until the wanted field's cell exists,
 * and row() finds cells by field key. The quick-list tests work the list through touches and list
 * clicks and read values back from the TotalXML. The last tests close that report and reopen it
 * through the full FileEditorActivity from the launcher. tearDown deletes the saved critical items
 * file and closes the report, so no state carries over between tests.
 */
package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.elvobex.totalmobile.AppStart;
import com.elvobex.model.CriticalItem;
import com.elvobex.model.CriticalMap;
import com.elvobex.model.LayoutManager;
import com.elvobex.model.QuickListItem;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.EditorScreenTest;
import com.elvobex.totalmobile.fileeditor.FileEditorActivity;
import com.elvobex.totalmobile.fileeditor.form.EditableFormField;
import com.elvobex.totalmobile.fileeditor.fragment.EditCriticalItemsDialogFragment;
import com.elvobex.totalmobile.fileeditor.formcell.BaseFormCell;
import com.elvobex.totalmobile.fileeditor.formcell.TextFieldCell;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerViewTest;
import com.elvobex.totalmobile.sync.SyncTestSupport;
import com.elvobex.util.FilePaths;
import com.elvobex.util.PathType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The form tabs of a new report from the shipped library, as the editor shows them: the first data
 * tab's fields and quick list (including an entry the user adds), and the critical items the user chose.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFormFragmentTest {
    private AppCompatActivity activity;
    private FormFragment fragment;
    private TotalXML xml;

    @Before
    public void setUp() throws Exception {
        // This is called first, because the next line looks up a layout by name.
        AppStart.withLibrary();
        xml = TotalXML.create("neighborhood", LayoutManager.getLayoutByName("Residential"));
        // The report is made current so that code reading TotalXML.getCurrent(), rather than a
        // report passed to it, sees this one.
        TotalXML.setCurrent(xml);

        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The bare activity gets a support action bar before any fragment is added.
        activity.setSupportActionBar(new Toolbar(activity));
        FrameLayout content = new FrameLayout(activity);
        // The container takes the id that show() adds every fragment into.
        content.setId(R.id.dataform_formlayout);
        activity.setContentView(content);
    }

    private void show(FormFragment tab, String key) throws Exception {
        fragment = tab;
        // Every fragment gets the class's default arguments before it is attached.
        fragment.setArguments(FormFragment.createDefaultArguments());
        // commitNow attaches the fragment synchronously, so its view exists when the wait loop
        // starts.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.dataform_formlayout, fragment).commitNow();
        // The loop lays out and sleeps 10 ms up to 300 times, at least three seconds in all, and
        // stops once the key's cell appears. It never fails by itself, so a cell that never shows
        // is caught by the callers' asserts.
        for (int i = 0; i < 300 && row(key) == null; i++) {
            settle();
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        // This removes the file written by CriticalMap.save in the critical items test, so later
        // tests start with no chosen items.
        new File(CriticalMap.getSettingsCriticalPath(xml.getLayout())).delete();
        xml.close();
    }

    private void settle() {
        // A layout pass is what lets the recycler view create and bind its cells. That is why
        // settle follows every action that changes the form.
        EditorScreenTest.layOut(activity.getWindow().getDecorView());
    }

    private BaseFormCell row(String key) {
        // show() loops while this returns null, so a cell not yet built reads as null.
        return DataFormRecyclerViewTest.cell(fragment.dataFormView, key);
    }

    // a tap on the field's quick-list icon
    private void openQuickList(TextFieldCell cell) {
        // Both events share one time stamp and the point x 1, y 5, and a down followed by an up at
        // one spot makes a tap.
        long now = SystemClock.uptimeMillis();
        cell.editText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 5, 0));
        cell.editText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 5, 0));
        settle();
    }

    private void pick(String shortName) {
        ListView list = fragment.quickListView.findViewById(R.id.quicklistitems);
        // Entries are matched by short name rather than by position, and items that are not
        // QuickListItem are passed over.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof QuickListItem && shortName.equals(((QuickListItem) item).getShortName())) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        // This is reached only when no row matched, so a missing entry fails with its name.
        throw new AssertionError(shortName + " is not in the quick list");
    }

    @Test
    public void quickListValuesAndAnAddedEntryArePicked() throws Exception {
        // an entry with a slash in its value and a field of its own, as the desktop program writes it
        File qlFile = new File(FilePaths.getDirectory(PathType.QuickListsDirectory), "NBRHDLOCATION.XML");
        // The shipped quick list file is read whole as UTF-8 and written back with one extra Entry
        // placed just before the closing QLForm tag.
        String ql = new String(Files.readAllBytes(qlFile.toPath()), "UTF-8");
        Files.write(qlFile.toPath(), ql.replace("</QLForm>", "<Entry key=\"4\" shortName=\"N-BSLASH-A\" value=\"N-BSLASH-A\">"
                + "<Field key=\"1\" Fieldname=\"NBRHDGROWTH\" value=\"Stable\"/></Entry></QLForm>").getBytes("UTF-8"));
        // The tab is shown only after the file was changed, so it loads the altered list.
        show(new DataFormFragment(), "NBRHDLOCATION");
        TextFieldCell location = (TextFieldCell) row("NBRHDLOCATION");
        assertNotNull("the first tab of the shipped layout shows its fields", location);
        assertNotNull(row("CENSUSTRACT"));

        openQuickList(location);
        pick("Suburban");
        // Picking an entry writes its value into the report itself, which getFieldValue reads
        // back.
        assertEquals("Suburban", xml.getFieldValue("NBRHDLOCATION"));

        openQuickList((TextFieldCell) row("NBRHDLOCATION"));

        fragment.quickListView.findViewById(R.id.quicklist_additem).performClick();
        settle();
        // The add dialog is taken as the latest dialog Robolectric recorded, straight after the
        // click.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.quicklist_shortname)).setText("Exurban");
        ((EditText) dialog.findViewById(R.id.quicklist_text)).setText("Exurban");
        // The positive button stores the new entry in the quick list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        pick("Exurban");
        assertEquals("Exurban", xml.getFieldValue("NBRHDLOCATION"));
        assertTrue(((TextFieldCell) row("NBRHDLOCATION")).editText.getText().toString().contains("Exurban"));
        // Adding an entry rewrites the file, and this check shows that the slashed entry's nested
        // Field survived the rewrite.
        assertTrue("the slashed entry keeps its field", new String(Files.readAllBytes(qlFile.toPath()), "UTF-8").contains("NBRHDGROWTH"));

        // the same short name added again with new text, and Replace chosen: the tab opened again has the new text
        openQuickList((TextFieldCell) row("NBRHDLOCATION"));
        fragment.quickListView.findViewById(R.id.quicklist_additem).performClick();
        settle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.quicklist_text)).setText("Exurban fringe");
        ((EditText) dialog.findViewById(R.id.quicklist_shortname)).setText("Exurban");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // A second dialog appears because the short name already exists, and its neutral button is
        // the Replace choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The fragment is removed and a new one shown, so the list is loaded again rather than
        // read from the view still open.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        show(new DataFormFragment(), "NBRHDLOCATION");
        openQuickList((TextFieldCell) row("NBRHDLOCATION"));
        pick("Exurban");
        // The same short name now yields the new text, so Replace changed the stored value.
        assertEquals("Exurban fringe", xml.getFieldValue("NBRHDLOCATION"));
    }

    @Test
    public void typingInTheFieldFiltersItsQuickList() throws Exception {
        show(new DataFormFragment(), "NBRHDLOCATION");
        TextFieldCell location = (TextFieldCell) row("NBRHDLOCATION");
        openQuickList(location);
        // Typing Ru narrows the open quick list, and of the shipped entries only Rural remains.
        location.editText.setText("Ru");
        settle();

        ListView list = fragment.quickListView.findViewById(R.id.quicklistitems);
        assertEquals(1, list.getCount());
        assertEquals("Rural", ((QuickListItem) list.getItemAtPosition(0)).getShortName());
    }

    @Test
    public void aQuickListEntryIsDeletedInEditMode() throws Exception {
        show(new DataFormFragment(), "NBRHDLOCATION");
        openQuickList((TextFieldCell) row("NBRHDLOCATION"));
        // Edit mode gives each row its delete controls.
        fragment.quickListView.findViewById(R.id.quicklist_listedit).performClick();
        settle();

        ListView list = fragment.quickListView.findViewById(R.id.quicklistitems);
        // This count from before the delete is compared with the count afterwards.
        int entries = list.getCount();
        View rural = null;
        // Only the list's created child views are searched, so Rural must be on screen without
        // scrolling.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_name);
            if (name != null && "Rural".contentEquals(name.getText())) {
                rural = list.getChildAt(i);
            }
        }
        assertNotNull(rural);
        // Delete and then confirm are clicked on the same captured row view, with a settle after
        // each.
        rural.findViewById(R.id.item_delete).performClick();
        settle();
        rural.findViewById(R.id.item_confirm_delete).performClick();
        settle();

        for (int i = 0; i < list.getCount(); i++) {
            assertFalse("Rural".equals(((QuickListItem) list.getItemAtPosition(i)).getShortName()));
        }
        assertEquals(entries - 1, list.getCount());
    }

    @Test
    public void assignmentTabShowsTheOrderForm() throws Exception {
        // AssignmentFragment is also a FormFragment, so show() handles it the same way as the data
        // tab.
        show(new AssignmentFragment(), "LENDER");
        assertNotNull(row("LENDER"));
        assertNotNull(row("DUEDATE"));
        assertNotNull("the address parts", row("SUBCITY"));
    }

    @Test
    public void criticalItemsShowTheChosenFields() throws Exception {
        // what EditCriticalItemsDialogFragment stores for the fields the user chose
        CriticalMap chosen = CriticalMap.fromLayout(xml.getLayout());
        // The two items are keyed the way the dialog stores them, and the strings are used as they
        // stand.
        chosen.put("e-location", new CriticalItem("s-nbhd", true));
        chosen.put("e-lender", new CriticalItem("s-order", true));
        // The map is saved to the layout's critical settings path, which is the file that tearDown
        // deletes.
        chosen.save();

        show(new CriticalItemsFragment(), "NBRHDLOCATION");
        assertNotNull(row("NBRHDLOCATION"));
        assertNotNull(row("LENDER"));
        // A row count of exactly two means that only the chosen fields are shown.
        assertEquals(2, fragment.dataFormView.getRowCount());
    }

    /** The report of setUp, closed, opened from the launcher's list; the editor on its tab screen. */
    private FileEditorActivity openFromLauncher(int sidebarId) throws Exception {
        // The current report is cleared before closing, so nothing reads the closed report as
        // current.
        TotalXML.setCurrent(null);
        xml.close();
        FileEditorActivity editor = EditorScreenTest.openFromLauncher("neighborhood");
        // performClick returns true only when a click listener ran, so this assert proves the
        // sidebar item is wired.
        assertTrue(editor.findViewById(sidebarId).performClick());
        // This runs the main looper's pending work, so whatever the click posted has finished
        // before the editor is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** The Critical items screen's editor, opened from the screen's menu. */
    private static EditCriticalItemsDialogFragment editCriticalItems(FileEditorActivity editor) throws Exception {
        shadowOf(editor).clickMenuItem(R.id.action_edit);
        String tag = EditCriticalItemsDialogFragment.class.getName();
        // The dialog fragment is tagged with its class name and may be added after the menu click
        // returns, which is why this waits.
        SyncTestSupport.await(() -> editor.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (EditCriticalItemsDialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void eachFormsSubjectGroupKeepsItsCriticalOrderAndTheOrderFormsAddressReachesTheJson() throws Exception {
        FileEditorActivity editor = openFromLauncher(R.id.sidebar_menu_criticalitems);
        // The test waits until the content frame holds the critical items fragment before using
        // its menu.
        SyncTestSupport.await(() -> editor.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CriticalItemsFragment);
        // the Assignment form's Subject group, first, moved down to second; Done, and the editor opened again
        EditCriticalItemsDialogFragment dialog = editCriticalItems(editor);
        // This moves position 0 to position 1.
        dialog.drop(0, 1);
        assertTrue(dialog.getView().findViewById(R.id.done_button).performClick());
        // The Done click's posted work is allowed to finish before the editor is opened again.
        shadowOf(Looper.getMainLooper()).idle();
        // A new dialog is opened, so the order read here is the saved order and not the first
        // dialog's state.
        ListView order = editCriticalItems(editor).getView().findViewById(R.id.drag_sort_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < order.getCount(); i++) {
            // Rows are built straight from the adapter, so every position is read even when it is
            // off screen.
            View row = order.getAdapter().getView(i, null, order);
            rows.append(((TextView) row.findViewById(R.id.dataform_group_header_caption1)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.dataform_group_header_caption2)).getText()).append(", ");
        }
        // Each row contributes its two captions joined by a space and followed by a comma and a
        // space, so the trailing separator belongs to the expected text.
        assertEquals("Assignment Order, Assignment Subject, Neighborhood Location, Site Subject, Site Site, Improvements General, ",
                rows.toString());

        // the address typed in the Assignment's Subject group is in the report's JSON
        assertTrue(editor.findViewById(R.id.sidebar_menu_assignment).performClick());
        EditorScreenTest.layOut(editor.getWindow().getDecorView());
        SyncTestSupport.await(() -> DataFormRecyclerViewTest.cell(editor.findViewById(R.id.dataform_view), "SUBPROPADDRESS") != null);
        ((TextFieldCell) DataFormRecyclerViewTest.cell(editor.findViewById(R.id.dataform_view), "SUBPROPADDRESS")).editText.setText("302 Walnut Way");
        // Share leads to a dialog whose negative button is clicked. The chooser intent that
        // follows is taken as the sign that the export was written.
        assertTrue(editor.findViewById(R.id.sidebar_menu_share).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The chooser may start late, so the started activities are polled until one has
        // ACTION_CHOOSER.
        SyncTestSupport.await(() -> {
            Intent started = shadowOf(editor).getNextStartedActivity();
            return started != null && Intent.ACTION_CHOOSER.equals(started.getAction());
        });
        // The JSON is read from the pdf subfolder of the temp directory, under the report's name.
        File json = new File(FilePaths.getDirectory(PathType.TempDirectory), "pdf/neighborhood.json");
        assertTrue(new String(Files.readAllBytes(json.toPath()), "UTF-8").contains("302 Walnut Way"));
    }

    @Test
    public void theSiteFormsHintsReadWords() throws Exception {
        FileEditorActivity editor = openFromLauncher(R.id.sidebar_menu_form);
        EditorScreenTest.awaitTabs(editor);
        // This opens the tab menu popup from the action bar's custom view.
        assertTrue(editor.getSupportActionBar().getCustomView().findViewById(R.id.data_menu_sections_list).performClick());
        ListView tabs = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // Position 1 of the popup list is the tab that holds the Site fields checked below.
        assertTrue(tabs.getAdapter().getView(1, null, tabs).performClick());
        SyncTestSupport.await(() -> {
            // Layout runs on every poll, because cells appear only after a layout pass.
            EditorScreenTest.layOut(editor.getWindow().getDecorView());
            return DataFormRecyclerViewTest.cell(editor.findViewById(R.id.dataform_view), "UTILELECOTHER") != null;
        });
        // The two fields put their hints on different view ids, form_cell_text and CellText, so
        // each hint is read from its own view.
        assertEquals("Zoning description", ((TextView) DataFormRecyclerViewTest.cell(editor.findViewById(R.id.dataform_view), "ZONINGDESC")
                .cellView.findViewById(R.id.form_cell_text)).getHint().toString());
        assertEquals("Other electricity", ((TextView) DataFormRecyclerViewTest.cell(editor.findViewById(R.id.dataform_view), "UTILELECOTHER")
                .cellView.findViewById(R.id.CellText)).getHint().toString());
    }
}
