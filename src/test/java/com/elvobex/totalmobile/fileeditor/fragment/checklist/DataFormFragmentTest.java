package com.elvobex.totalmobile.fileeditor.fragment.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.elvobex.totalmobile.fileeditor.form.EditableFormField;
import com.elvobex.totalmobile.fileeditor.formcell.BaseFormCell;
import com.elvobex.totalmobile.fileeditor.formcell.TextFieldCell;
import com.elvobex.totalmobile.fileeditor.view.DataFormRecyclerViewTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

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
        AppStart.withLibrary();
        xml = TotalXML.create("neighborhood", LayoutManager.getLayoutByName("Residential"));
        TotalXML.setCurrent(xml);

        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setSupportActionBar(new Toolbar(activity));
        FrameLayout content = new FrameLayout(activity);
        content.setId(R.id.dataform_formlayout);
        activity.setContentView(content);
    }

    private void show(FormFragment tab, String key) throws Exception {
        fragment = tab;
        fragment.setArguments(FormFragment.createDefaultArguments());
        activity.getSupportFragmentManager().beginTransaction().add(R.id.dataform_formlayout, fragment).commitNow();
        for (int i = 0; i < 300 && row(key) == null; i++) {
            settle();
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        new File(CriticalMap.getSettingsCriticalPath(xml.getLayout())).delete();
        xml.close();
    }

    private void settle() {
        EditorScreenTest.layOut(activity.getWindow().getDecorView());
    }

    private BaseFormCell row(String key) {
        return DataFormRecyclerViewTest.cell(fragment.dataFormView, key);
    }

    // a tap on the field's quick-list icon
    private void openQuickList(TextFieldCell cell) {
        long now = SystemClock.uptimeMillis();
        cell.editText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 5, 0));
        cell.editText.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 5, 0));
        settle();
    }

    private void pick(String shortName) {
        ListView list = fragment.quickListView.findViewById(R.id.quicklistitems);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof QuickListItem && shortName.equals(((QuickListItem) item).getShortName())) {
                list.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError(shortName + " is not in the quick list");
    }

    @Test
    public void quickListValuesAndAnAddedEntryArePicked() throws Exception {
        show(new DataFormFragment(), "NBRHDLOCATION");
        TextFieldCell location = (TextFieldCell) row("NBRHDLOCATION");
        assertNotNull("the first tab of the shipped layout shows its fields", location);
        assertNotNull(row("CENSUSTRACT"));

        openQuickList(location);
        pick("Suburban");
        assertEquals("Suburban", xml.getFieldValue("NBRHDLOCATION"));

        openQuickList((TextFieldCell) row("NBRHDLOCATION"));

        fragment.quickListView.findViewById(R.id.quicklist_additem).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.quicklist_shortname)).setText("Exurban");
        ((EditText) dialog.findViewById(R.id.quicklist_text)).setText("Exurban");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        pick("Exurban");
        assertEquals("Exurban", xml.getFieldValue("NBRHDLOCATION"));
        assertTrue(((TextFieldCell) row("NBRHDLOCATION")).editText.getText().toString().contains("Exurban"));
    }

    @Test
    public void typingInTheFieldFiltersItsQuickList() throws Exception {
        show(new DataFormFragment(), "NBRHDLOCATION");
        TextFieldCell location = (TextFieldCell) row("NBRHDLOCATION");
        openQuickList(location);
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
        fragment.quickListView.findViewById(R.id.quicklist_listedit).performClick();
        settle();

        ListView list = fragment.quickListView.findViewById(R.id.quicklistitems);
        int entries = list.getCount();
        View rural = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.item_name);
            if (name != null && "Rural".contentEquals(name.getText())) {
                rural = list.getChildAt(i);
            }
        }
        assertNotNull(rural);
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
        show(new AssignmentFragment(), "LENDER");
        assertNotNull(row("LENDER"));
        assertNotNull(row("DUEDATE"));
        assertNotNull("the address parts", row("SUBCITY"));
    }

    @Test
    public void criticalItemsShowTheChosenFields() throws Exception {
        // what EditCriticalItemsDialogFragment stores for the fields the user chose
        CriticalMap chosen = CriticalMap.fromLayout(xml.getLayout());
        chosen.put("e-location", new CriticalItem("s-nbhd", true));
        chosen.put("e-lender", new CriticalItem("s-order", true));
        chosen.save();

        show(new CriticalItemsFragment(), "NBRHDLOCATION");
        assertNotNull(row("NBRHDLOCATION"));
        assertNotNull(row("LENDER"));
        assertEquals(2, fragment.dataFormView.getRowCount());
    }
}
