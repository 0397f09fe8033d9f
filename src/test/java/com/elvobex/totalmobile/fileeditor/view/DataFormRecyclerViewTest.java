/*
 * Tests of the data form view, built on a test layout written to disk beside the installed
 * library. ELEMENTS defines six fields with captions, quick lists, show rules and a validation
 * pattern. FORM places them in one Property section. setUp writes those files, creates a report
 * for the layout and shows the Property tab in a DataFormRecyclerView inside a bare activity.
 * Helpers lay the view out at a fixed size so rows exist as children, find a row's cell by field
 * key, and type or tap as a user does. The tests then check the report's values, the show rules,
 * date shorthand, filters and reopening from disk.
 */
package com.elvobex.totalmobile.fileeditor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvobex.totalmobile.AppStart;
import com.elvobex.model.DataFormMapping;
import com.elvobex.model.Layout;
import com.elvobex.model.QuickListItem;
import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.form.EditableFormField;
import com.elvobex.totalmobile.fileeditor.form.FormCellData;
import com.elvobex.totalmobile.fileeditor.formcell.BaseFormCell;
import com.elvobex.totalmobile.fileeditor.formcell.CheckCell;
import com.elvobex.totalmobile.fileeditor.formcell.TextFieldCell;
import com.elvobex.util.FilePaths;
import com.elvobex.util.PathType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A data form tab as the form fragments drive it: the view loads a layout's form for a report,
 * shows its rows, and edits made in the rows reach the report.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFormRecyclerViewTest {
    /**
     * Each GUID binds one report field with a caption. OWNER has a single-pick quick list,
     * INSPDATE a calendar, and PROPZIP must match five digits. POOLSIZE shows only while POOL
     * equals 'X'. POOLHEATER's rule joins two parts with && (escaped as &amp;&amp; in the XML
     * attribute), and the first test asserts the row stays hidden until POOLSIZE has a value.
     */
    private static final String ELEMENTS = "<FormElements>"
            + "<FormElement GUID='owner' Type='Text'><Field Name='Value' Field='OWNER'>"
            + "<Property Name='Caption' Value='Owner'/><Property Name='QuickList' Value='Single'/></Field></FormElement>"
            + "<FormElement GUID='pool' Type='Check'><Field Name='Checked' Field='POOL'>"
            + "<Property Name='Caption' Value='Pool'/></Field></FormElement>"
            + "<FormElement GUID='poolsize' Type='Text'><Property Name='Show' Value=\"EQUALS:FORM.POOL,'X'\"/>"
            + "<Field Name='Value' Field='POOLSIZE'><Property Name='Caption' Value='Pool size'/></Field></FormElement>"
            + "<FormElement GUID='heater' Type='Text'><Property Name='Show' Value=\"EQUALS:FORM.POOL,'X'&amp;&amp;!!!!EMPTY:FORM.POOLSIZE\"/>"
            + "<Field Name='Value' Field='POOLHEATER'><Property Name='Caption' Value='Pool heater'/></Field></FormElement>"
            + "<FormElement GUID='date' Type='Text'><Field Name='Value' Field='INSPDATE'>"
            + "<Property Name='Caption' Value='Inspected'/><Property Name='QuickList' Value='Calendar'/></Field></FormElement>"
            + "<FormElement GUID='zip' Type='Text'><Field Name='Value' Field='PROPZIP'>"
            + "<Property Name='Caption' Value='Zip'/><Property Name='Validation' Value='[0-9]{5}'/></Field></FormElement>"
            + "</FormElements>";
    /**
     * One section lists the element GUIDs, and the rows appear in this order.
     */
    private static final String FORM = "<Form><Sections><Section Name='Property' GUID='s1'><FormElements>"
            + "<FormElement GUID='owner'/><FormElement GUID='pool'/><FormElement GUID='poolsize'/><FormElement GUID='heater'/>"
            + "<FormElement GUID='date'/><FormElement GUID='zip'/></FormElements></Section></Sections></Form>";

    private Activity activity;
    private File layoutDir;
    private Layout layout;
    private TotalXML xml;
    private DataFormMapping mapping;
    private DataFormRecyclerView view;

    /**
     * mkdirs creates nested folders such as Field and Data before the file is written.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    @Before
    public void setUp() throws Exception {
        AppStart.withLibrary();
        // a layout of its own beside the installed library, with its own form elements
        layoutDir = new File(FilePaths.getDirectory(PathType.LayoutsDirectory), "FormsTest");
        // FormElements.xml defines the fields; Data/Property.xml is the form that the mapping
        // below loads.
        write(new File(layoutDir, "Field/FormElements.xml"), ELEMENTS);
        write(new File(layoutDir, "Data/Property.xml"), FORM);
        write(new File(layoutDir, "Data/Index.xml"),
                "<DataLayout><Tabs><Tab Key='tab' Text='Property' Form='Property.xml'/></Tabs></DataLayout>");
        // The remaining layout files are minimal: an order info form with no sections and a report
        // with no forms.
        write(new File(layoutDir, "OrderInfo/OrderInfo.xml"), "<Form><Sections/></Form>");
        write(new File(layoutDir, "BlankReport.xml"), "<REPORT><FORMS/></REPORT>");
        layout = new Layout("Forms Test", "TEST", "", "", "", "FormsTest", "forms-test", "", false, false);
        xml = TotalXML.create("forms test", layout);
        // Made current so that code reading the current report sees this one.
        TotalXML.setCurrent(xml);
        // The tab key "tab" matches the Key in Index.xml.
        mapping = new DataFormMapping("tab", "Property", "Data/Property.xml");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        showForm();
    }

    @After
    public void tearDown() {
        // The first test replaces xml with the reopened report, so the report closed here is
        // always the latest one.
        xml.close();
    }

    private void showForm() {
        // A new view each call, so showing the form after a reopen builds its rows from the
        // reloaded report.
        view = new DataFormRecyclerView(activity);
        activity.setContentView(view);
        // load returns false when the form cannot be loaded for the report.
        assertTrue(view.load(xml, mapping));
        view.refresh();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // With no real window, the view is measured and laid out by hand at 1080 by 4000. That is
        // tall enough for every row to attach as a child, which cell() needs.
        view.measure(1080, 4000);
        view.layout(0, 0, 1080, 4000);
        // A second idle runs work posted during the layout pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BaseFormCell row(String key) {
        return cell(view, key);
    }

    /** The cell the form shows for the field key, or null. */
    public static BaseFormCell cell(RecyclerView view, String key) {
        // A null view gives null. Only attached children are scanned, so a row hidden by its show
        // rule also gives null, and the tests rely on that.
        for (int i = 0; view != null && i < view.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = view.getChildViewHolder(view.getChildAt(i));
            if (holder instanceof BaseFormCell) {
                FormCellData model = ((BaseFormCell) holder).getModel();
                // Because && binds tighter than ||, this matches either an editable field or a
                // rule element whose key equals the given key.
                if (model instanceof EditableFormField && key.equals(((EditableFormField) model).getKey())
                        || model instanceof com.elvobex.totalmobile.fileeditor.form.FormElementRule
                        && key.equals(((com.elvobex.totalmobile.fileeditor.form.FormElementRule) model).getKey())) {
                    return (BaseFormCell) holder;
                }
            }
        }
        return null;
    }

    private void tap(CheckCell cell) {
        // Down and up at the same moment and at (5, 5) make a tap inside the check cell.
        long now = SystemClock.uptimeMillis();
        cell.cellView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.cellView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private void type(String key, String text) {
        TextFieldCell cell = (TextFieldCell) row(key);
        // Focus comes first and endEditing last, as when a user leaves the field, so the typed
        // value is committed to the report.
        cell.editText.requestFocus();
        cell.editText.setText(text);
        view.endEditing();
        idle();
    }

    @Test
    public void editsAreSavedAndShownAgainAfterReopening() throws Exception {
        TextFieldCell owner = (TextFieldCell) row("OWNER");
        assertEquals("Owner", ((TextView) owner.cellView.findViewById(R.id.form_cell_label)).getText().toString());
        // POOL is still empty, so the size row's rule keeps it out.
        assertNull("hidden by its show rule until the pool is ticked", row("POOLSIZE"));

        type("OWNER", "Smith");
        tap((CheckCell) row("POOL"));
        assertNotNull("the show rule brings the row in", row("POOLSIZE"));
        assertNull("its rule's second part is negated: no pool size yet", row("POOLHEATER"));
        type("POOLSIZE", "20x40");
        assertNotNull(row("POOLHEATER"));

        // a pick from the owner's quick list
        final Intent[] opened = new Intent[1];
        view.setQuickListHandler(new RecordingHandler(opened));
        // Removing the owner's cell makes the view open the owner's quick list through the
        // handler. The handler records the intent, whose caption extra is checked next.
        view.onCellRemoved(row("OWNER"));
        assertEquals("Owner", opened[0].getStringExtra("fieldcaption"));
        ArrayList<QuickListItem> picked = new ArrayList<QuickListItem>();
        picked.add(new QuickListItem(1, "Jones", "Jones"));
        // A final result carrying the picked item "Jones" replaces the typed "Smith".
        view.onResult(new Intent().putExtra("resultvalue", picked).putExtra("resultmode", "RESULTMODE_FINAL"));
        idle();

        // view.save writes the rows into the report; xml.save(true) then writes the report to disk
        // before it is closed and reopened.
        view.save();
        assertEquals("Jones", xml.getFieldValue("OWNER"));
        assertEquals("X", xml.getFieldValue("POOL"));
        assertTrue(xml.save(true));
        xml.close();

        xml = TotalXML.open("forms test", true);
        showForm();
        assertEquals("Jones", ((TextFieldCell) row("OWNER")).editText.getText().toString());
        // POOL was saved as "X", so after reloading, the size row's show rule brings it in again.
        assertNotNull(row("POOLSIZE"));
    }

    @Test
    public void quickDateEntryBecomesADate() {
        // Dates are stored and shown in MM/dd/yyyy form.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        type("INSPDATE", "today");
        assertEquals(format.format(Calendar.getInstance().getTime()), xml.getFieldValue("INSPDATE"));

        // a weekday after "this": its next date, never today
        type("INSPDATE", "this friday");
        Calendar friday = Calendar.getInstance();
        // The do-while adds at least one day, so on a Friday the expected date is the Friday of
        // the next week.
        do friday.add(Calendar.DAY_OF_MONTH, 1); while (friday.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY);
        assertEquals(format.format(friday.getTime()), xml.getFieldValue("INSPDATE"));

        // "+3" means three days from today; Calendar.add carries the count over month and year
        // ends.
        type("INSPDATE", "+3");
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        assertEquals(format.format(later.getTime()), xml.getFieldValue("INSPDATE"));
        // The cell's own text is replaced by the formatted date as well.
        assertEquals(format.format(later.getTime()), ((TextFieldCell) row("INSPDATE")).editText.getText().toString());
    }

    @Test
    public void emptyAndErrorFiltersShowOnlyMatchingFields() {
        type("OWNER", "Smith");
        // "12" fails the zip's five-digit pattern, so PROPZIP has an error.
        type("PROPZIP", "12");
        view.save();

        view.setFilter(DataFormRecyclerView.FilterType.TYPE_ERROR);
        idle();
        // The error filter leaves a single row: the zip.
        assertEquals(1, view.getRowCount());
        assertNotNull("a zip that fails its pattern", row("PROPZIP"));
        assertNull(row("OWNER"));

        view.setFilter(DataFormRecyclerView.FilterType.TYPE_EMPTY);
        idle();
        // The empty filter hides the filled OWNER and the invalid but non-empty PROPZIP, and keeps
        // the empty date and the unticked pool.
        assertNull(row("OWNER"));
        assertNull(row("PROPZIP"));
        assertNotNull(row("INSPDATE"));
        assertNotNull(row("POOL"));

        view.setFilter(DataFormRecyclerView.FilterType.TYPE_ALL);
        idle();
        assertNotNull(row("OWNER"));
        // Going back to all rows does not clear the zip's error.
        assertFalse(view.countErrors() == 0);
    }

    @Test
    public void aSectionWithoutElementsLeavesTheOtherSectionsShown() throws Exception {
        // A Title section with no form elements is put before Property; the Property rows must
        // still appear.
        write(new File(layoutDir, "Data/Titled.xml"),
                FORM.replace("<Sections>", "<Sections><Section Name='Title' GUID='s0'/>"));
        mapping = new DataFormMapping("tab", "Property", "Data/Titled.xml");
        showForm();
        assertNotNull(row("OWNER"));
    }

    /**
     * A quick-list handler that records only the intent of the selection it is asked to open.
     * runOnUiThread runs the code at once, so the view's callbacks finish within the test's own
     * call.
     */
    private static class RecordingHandler implements QuickListView.QuickListHandler {
        private final Intent[] opened;

        RecordingHandler(Intent[] opened) {
            this.opened = opened;
        }

        @Override
        public void onOpenSelection(QuickListView.QuickListSource source, Intent intent, boolean showQuickList) {
            opened[0] = intent;
        }

        @Override
        public void onFieldResult(Intent resultIntent) {
        }

        @Override
        public void onResult(Intent resultIntent) {
        }

        @Override
        public void onEditItem(Intent resultIntent) {
        }

        @Override
        public void setBusy(boolean complete) {
        }

        @Override
        public void onOpenField(String fieldName, String fieldCaption) {
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void runOnUiThread(Runnable runnable) {
            runnable.run();
        }

        @Override
        public void onCloseRequested() {
        }
    }
}
