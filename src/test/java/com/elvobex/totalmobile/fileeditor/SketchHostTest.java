package com.elvobex.totalmobile.fileeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elvobex.totalmobile.AppStart;
import com.elvobex.model.Groups;
import com.elvobex.model.LayoutManager;
import com.elvobex.model.TotalXML;
import com.elvobex.sketcher.AngledWallDialog;
import com.elvobex.sketcher.DocumentManager;
import com.elvobex.sketcher.ResourceIds;
import com.elvobex.sketcher.SketchElement;
import com.elvobex.sketcher.SketchItem;
import com.elvobex.sketcher.SketcherFragment;
import com.elvobex.sketcher.Wall;
import com.elvobex.sketcher.dvArea;
import com.elvobex.sketcher.dvDocument;
import com.elvobex.sketcher.dvLabel;
import com.elvobex.sketcher.dvPreferences;
import com.elvobex.sketcher.dvSelection;
import com.elvobex.sketcher.dvSymbolsManager;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.RoomsFragment;
import com.elvobex.totalmobile.fileeditor.fragment.checklist.RoomsFragmentTest;
import com.elvobex.totalmobile.landing.LandingActivityTest;
import com.elvobex.widget.PopupToolbarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The Sketch item of a report opened from the launcher's report list: the sketcher on the report's
 * sketch, driven through its keypad, drawing and dialogs on a phone screen, and tied to its rooms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SketchHostTest {

    private FileEditorActivity activity;

    @Before
    public void setUp() throws Exception {
        AppStart.withLibrary();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DocumentManager.getInstance().clear();
    }

    @After
    public void tearDown() {
        if (TotalXML.getCurrent() != null) {
            TotalXML.getCurrent().clear();
            TotalXML.setCurrent(null);
        }
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private SketcherFragment openSketch(String report) throws Exception {
        activity = launchSketch(report);
        return (SketcherFragment) content();
    }

    /**
     * From the launcher: the report's row in the list, its Edit option, then the editor's Sketch
     * item; the screen is drawn once, as a frame would.
     */
    public static FileEditorActivity launchSketch(String report) throws Exception {
        FileEditorActivity editor = EditorScreenTest.openFromLauncher(report);
        assertTrue(editor.findViewById(R.id.sidebar_menu_sketch).performClick());
        EditorScreenTest.await(() -> editor.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SketcherFragment
                && ((SketcherFragment) editor.getSupportFragmentManager().findFragmentById(R.id.content_frame)).isDataLoaded());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        draw(editor);
        return editor;
    }

    /** Draws the window as a frame on screen would. */
    private static void draw(Activity activity) {
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static dvDocument page() {
        return DocumentManager.getInstance().getDocument(0);
    }

    private static dvLabel label(String text) {
        for (SketchElement e : page().getItems()) {
            if (e instanceof dvLabel && text.equals(((dvLabel) e).getText())) return (dvLabel) e;
        }
        return null;
    }


    /** Presses the sketcher's keypad key with this label where it shows on screen. */
    private void key(String label) {
        press(activity.getWindow().getDecorView(), activity.findViewById(ResourceIds.keyboardView), label);
    }

    private static void press(View window, KeyboardView keypad, String label) {
        int[] at = new int[2];
        keypad.getLocationInWindow(at);
        for (Keyboard.Key k : keypad.getKeyboard().getKeys()) {
            if (label.contentEquals(k.label)) {
                float x = at[0] + k.x + k.width / 2f, y = at[1] + k.y + k.height / 2f;
                touch(window, x, y, x, y);
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** Types a length, then a direction arrow and OK on the keypad. */
    private void wall(String length, String direction) {
        for (char c : length.toCharArray()) key(String.valueOf(c));
        key(direction);
        key("OK");
    }

    /** A width x height ft area typed on the keypad from the cursor, clockwise; the newest area. */
    private dvArea room(String width, String height) {
        wall(width, "→");
        wall(height, "↓");
        wall(width, "←");
        wall(height, "↑");
        return page().getAreas().get(page().getAreas().size() - 1);
    }

    /** A finger put down on the screen where the sketch point (x, y) shows and lifted at (x2, y2). */
    private void drag(SketcherFragment fragment, float x, float y, float x2, float y2) {
        float[] pts = {x, y, x2, y2};
        page().getTransform().getCombinedMatrix().mapPoints(pts);
        int[] at = new int[2];
        fragment.getDrawingView().getLocationInWindow(at);
        touch(activity.getWindow().getDecorView(), pts[0] + at[0], pts[1] + at[1], pts[2] + at[0], pts[3] + at[1]);
    }

    static void touch(View window, float x, float y, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4 && (x2 != x || y2 != y); i++)
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 4, y + (y2 - y) * i / 4, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** The window of the dialog the sketcher shows under this tag. */
    private View dialog(String tag) {
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    /** Taps the row showing text in a dialog's list. */
    private static void pick(ListView list, String text) throws Exception {
        EditorScreenTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        EditorScreenTest.click(LandingActivityTest.findText(list, text));
    }

    @Test
    public void theSketchItemDrawsLinksAndSavesTheReportsSketch() throws Exception {
        TotalXML.create("Sketch Lane", LayoutManager.loadLayouts().get(0)).close();
        SketcherFragment fragment = openSketch("Sketch Lane");

        // Walls typed in on the keypad close an area.
        dvArea area = room("10", "8");
        assertFalse(area.isOpen());

        // The area type dialog's reply (a living area on the report's unit) makes it a level of the report.
        Groups groups = TotalXML.getCurrent().getGroups();
        String unit = groups.getGuidsByType("a9f98354-70fa-4e87-8d3f-43f6d4d2fb31").get(0);
        fragment.onResult(1, Activity.RESULT_OK, new Intent().putExtra("outAreaId", area.getGuid())
                .putExtra("outAreaLabel", "First Floor").putExtra("outAreaCategory", "Common Areas")
                .putExtra("outAreaCalcMode", dvArea.CalcMode.LIVING).putExtra("outParentUnit", unit));
        String level = groups.getGuidForArea(area);
        assertEquals(unit, groups.getValue("PARENT", level));

        // A label from the labels list placed in the area becomes a room of the report.
        fragment.onResult(4, Activity.RESULT_OK, new Intent().putExtra("label", "Kitchen")
                .putExtra("labelId", "82d234ed-ce7d-40b1-892a-cff96461888a").putExtra("labelstamp", false));
        drag(fragment, 7, 6, 7, 6);
        dvLabel kitchen = label("Kitchen");
        assertNotNull(kitchen);
        String room = groups.getLabel(kitchen.getGuid());
        assertNotNull(room);
        assertEquals(level, groups.getValue("PARENT", room));
        fragment.onResult(4, Activity.RESULT_OK, new Intent().putExtra("label", "Bedroom")
                .putExtra("labelId", "2f57993d-2ee7-454c-b91a-565bbd6e1116").putExtra("labelstamp", false));
        drag(fragment, 3, 3, 3, 3);

        // Leaving the sketcher saves the sketch and its picture into the report.
        assertTrue(activity.findViewById(R.id.sidebar_menu_form).performClick());
        EditorScreenTest.await(() -> !(content() instanceof SketcherFragment));
        File sketch = new File(TotalXML.getCurrent().getSketchPath());
        assertTrue(sketch.exists());
        assertTrue(new File(sketch.getParentFile(), "sketch1.png").exists());
        assertTrue(activity.findViewById(R.id.sidebar_menu_saveandclose).performClick());
        EditorScreenTest.await(() -> activity.isFinishing());

        // Reopened, the report shows the same sketch; its picture came back with it.
        DocumentManager.getInstance().clear();
        openSketch("Sketch Lane");
        assertTrue(new File(new File(TotalXML.getCurrent().getSketchPath()).getParentFile(), "sketch1.png").exists());
        assertEquals(1, page().getAreas().size());
        assertEquals(80f, page().getAreas().get(0).getArea(), 1f);
        assertNotNull(label("Kitchen"));

        // The Rooms screen still lists both rooms, under their level.
        assertTrue(activity.findViewById(R.id.sidebar_menu_rooms).performClick());
        EditorScreenTest.await(() -> content() instanceof RoomsFragment);
        View menu = RoomsFragmentTest.groupsMenu(activity);
        for (String name : new String[] {"Kitchen", "Bedroom"}) {
            assertNotNull(LandingActivityTest.findText(menu, name));
            assertEquals(level, TotalXML.getCurrent().getGroups().getValue("PARENT", TotalXML.getCurrent().getGroups().getLabel(label(name).getGuid())));
        }
    }

    @Test
    public void aRoomRenamedAndALevelsCalculationChangedInTheRoomsScreenReachTheSketch() throws Exception {
        SketcherFragment fragment = sketchWithARoom("Rename Lane");
        key("Labels");
        pick(dialog("DialogFragmentLabels").findViewById(ResourceIds.labelList), "Kitchen");
        drag(fragment, 7, 6, 7, 6);
        assertNotNull(TotalXML.getCurrent().getGroups().getLabel(label("Kitchen").getGuid()));

        // The room the label made, renamed on its form in the Rooms screen.
        assertTrue(activity.findViewById(R.id.sidebar_menu_rooms).performClick());
        EditorScreenTest.await(() -> content() instanceof RoomsFragment);
        RoomsFragment rooms = (RoomsFragment) content();
        RoomsFragmentTest.roomField(activity, rooms, RoomsFragmentTest.groupsMenu(activity), "Kitchen", "ROOM_NAME").editText.setText("Pantry");
        // The level's form shows the area's calculation; one typed there reaches the area.
        TextView calculation = RoomsFragmentTest.roomField(activity, rooms, RoomsFragmentTest.groupsMenu(activity), "Level", "LEVELCALCTYPE").editText;
        assertEquals("Living Area", calculation.getText().toString());
        calculation.setText("Non-Living Area");

        // Back in the sketch, and in the report opened again, the label reads the new name.
        assertTrue(activity.findViewById(R.id.sidebar_menu_sketch).performClick());
        EditorScreenTest.await(() -> content() instanceof SketcherFragment && ((SketcherFragment) content()).isDataLoaded());
        assertNotNull(label("Pantry"));
        assertEquals(dvArea.CalcMode.NON_LIVING, page().getAreas().get(0).getCalcMode());
        assertTrue(activity.findViewById(R.id.sidebar_menu_saveandclose).performClick());
        EditorScreenTest.await(() -> activity.isFinishing());
        DocumentManager.getInstance().clear();
        openSketch("Rename Lane");
        assertNotNull(label("Pantry"));
    }

    @Test
    public void theLabelsDialogsButtonsAddALabelOfARoomTypeThatIsPlaced() throws Exception {
        SketcherFragment fragment = sketchWithARoom("Labels Lane");
        key("Labels");
        View labels = dialog("DialogFragmentLabels");
        EditorScreenTest.click(LandingActivityTest.findText(labels, "Add"));
        ((TextView) labels.findViewById(ResourceIds.labelEditText)).setText("Pantry");
        EditorScreenTest.click(LandingActivityTest.findText(labels, "Living"));
        EditorScreenTest.click(LandingActivityTest.findText(labels, "Done"));
        pick(labels.findViewById(ResourceIds.labelList), "Pantry");
        drag(fragment, 7, 6, 7, 6);
        // Its room takes the type that the Living button selects.
        Groups groups = TotalXML.getCurrent().getGroups();
        assertEquals("82d234ed-ce7d-40b1-892a-cff96461888a", groups.getValue("TYPEGUID", groups.getLabel(label("Pantry").getGuid())));
    }

    @Test
    public void theSelectToolSelectsMovesNudgesAndDeletesAnArea() throws Exception {
        TotalXML.create("Select Lane", LayoutManager.loadLayouts().get(0)).close();
        SketcherFragment fragment = openSketch("Select Lane");
        dvArea room = room("10", "8");
        // The area type dialog that the closed area opens, left with Back, keeps its name and type.
        String name = room.getAreaLabel().getText();
        leaveAreaType();
        assertEquals(name, room.getAreaLabel().getText());

        // A label from the Labels list, placed in the room, leaves the select tool on the label.
        key("Labels");
        pick(dialog("DialogFragmentLabels").findViewById(ResourceIds.labelList), "Kitchen");
        drag(fragment, 7, 6, 7, 6);
        assertNotNull(label("Kitchen"));
        assertEquals(dvSelection.Type.LABEL, page().getSelection().getType());

        // A tap inside the room, away from its labels, selects the area and shows the select toolbar.
        drag(fragment, 2, 6, 2, 6);
        assertEquals(room, page().getSelection().getElement());
        draw(activity);
        View nudgeRight = activity.findViewById(R.id.fourthStepButton);
        assertTrue(nudgeRight.isShown());

        // Dragged, then nudged with the toolbar's arrow, the area moves; DEL on the keypad deletes it.
        drag(fragment, 2, 6, 4, 7);
        assertEquals(2f, room.getBounds().left, 0.01f);
        assertEquals(1f, room.getBounds().top, 0.01f);
        int[] at = new int[2];
        nudgeRight.getLocationInWindow(at);
        touch(activity.getWindow().getDecorView(), at[0] + 5, at[1] + 5, at[0] + 5, at[1] + 5);
        assertTrue(room.getBounds().left > 2.01f);
        key("DEL");
        assertTrue(page().getAreas().isEmpty());
        assertTrue(content() instanceof SketcherFragment);
    }

    @Test
    public void pagesUndoRedoAndTheSavedSketchCanBeReopened() throws Exception {
        TotalXML.create("Pages Lane", LayoutManager.loadLayouts().get(0)).close();
        openSketch("Pages Lane");
        TextView title = activity.findViewById(R.id.titleText);
        // Undo and redo from the keypad, the action bar's menu and the sketcher's Menu button.
        wall("10", "→");
        assertEquals(1, walls(page()));
        key("Undo");
        assertEquals(0, walls(page()));
        shadowOf(activity).clickMenuItem(R.id.menu_redo);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, walls(page()));
        EditorScreenTest.click(activity.findViewById(ResourceIds.menuButton1));
        EditorScreenTest.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(ResourceIds.resUpperS1));
        assertEquals(0, walls(page()));
        key("Redo");
        assertEquals(1, walls(page()));

        // Pages lists the one page; Add Page makes a second, current, page.
        key("Pages");
        pick(dialog("DialogFragmentPages").findViewById(R.id.pageList), "Page 1");
        key("Pages");
        EditorScreenTest.click(dialog("DialogFragmentPages").findViewById(R.id.buttonAddPage));
        assertEquals(2, DocumentManager.getInstance().getCount());
        assertEquals("Sketch 2", title.getText().toString());
        wall("6", "↓");
        key("Pages");
        pick(dialog("DialogFragmentPages").findViewById(R.id.pageList), "Page 1");
        assertEquals("Sketch 1", title.getText().toString());

        // Save and Close, then the report opened again from the launcher: both pages are there.
        assertTrue(activity.findViewById(R.id.sidebar_menu_saveandclose).performClick());
        EditorScreenTest.await(() -> activity.isFinishing());
        DocumentManager.getInstance().clear();
        openSketch("Pages Lane");
        assertEquals(2, DocumentManager.getInstance().getCount());
        assertEquals(1, walls(DocumentManager.getInstance().getDocument(0)));
        assertEquals(1, walls(DocumentManager.getInstance().getDocument(1)));
    }

    @Test
    public void theAreasSizeIsRewrittenInTheUnitsChosenInTheSettings() throws Exception {
        sketchWithARoom("Units Lane");
        dvLabel size = page().getAreas().get(0).getDimensionLabel();
        assertEquals("80 Sq ft", size.getText());
        // Meters, chosen in the sketcher's settings, go to the default preferences that the open sketch follows.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(dvPreferences.prefKey("prefUnitsKey"), "UNITS_METERS").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7.4 Sq m", size.getText());
    }

    /** A new report's sketch with a 10 x 8 ft area drawn, its area type dialog left with Back. */
    private SketcherFragment sketchWithARoom(String report) throws Exception {
        TotalXML.create(report, LayoutManager.loadLayouts().get(0)).close();
        SketcherFragment fragment = openSketch(report);
        room("10", "8");
        leaveAreaType();
        return fragment;
    }

    /** Leaves the area type dialog that a closed area opens with Back. */
    private void leaveAreaType() {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentAreaType")).getDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A button of the mode bar in the action bar. */
    private View modeBar(int id) {
        return activity.getSupportActionBar().getCustomView().findViewById(id);
    }

    /** A tap on the mode bar where it shows this word, near the word's right end. */
    private void modeBar(String word) {
        View view = LandingActivityTest.findText(activity.getSupportActionBar().getCustomView(), word);
        assertTrue(word, view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(activity.getWindow().getDecorView(), at[0] + view.getWidth() - 3, at[1] + view.getHeight() / 2f, at[0] + view.getWidth() - 3, at[1] + view.getHeight() / 2f);
    }

    private static int walls(dvDocument page) {
        int count = 0;
        for (SketchElement e : page.getItems()) {
            if (e instanceof Wall) count++;
        }
        return count;
    }

    @Test
    public void theModeBarAndTheAngleButtonDrawExteriorInteriorAndAngledWalls() throws Exception {
        TotalXML.create("Modes Lane", LayoutManager.loadLayouts().get(0)).close();
        SketcherFragment fragment = openSketch("Modes Lane");
        assertEquals(1200f, room("40", "30").getArea(), 1f);
        leaveAreaType();

        // Each mode bar button shows its word; tapped there, it sets its tool.
        assertTrue(LandingActivityTest.findText(activity.getSupportActionBar().getCustomView(), "Trace").isShown());
        modeBar("Interior");
        dvArea room = room("10", "12");
        assertEquals(dvArea.WallType.INTERNAL, room.getWallType());
        assertEquals(120f, room.getArea(), 1f);

        // A length, then the Angle button: its three keypads hold each key once; 45° shows 45, then
        // 67.5 typed on them shows in its place, and a tap on the picker draws it.
        modeBar("Exterior");
        wall("20", "↗");
        key("1");
        key("0");
        EditorScreenTest.click(activity.findViewById(R.id.default_wall_button));
        View angles = dialog(AngledWallDialog.class.getName());
        KeyboardView[] pads = {angles.findViewById(ResourceIds.resUpperO0), angles.findViewById(ResourceIds.resUpperU0), angles.findViewById(ResourceIds.resUpperT0)};
        List<String> labels = new ArrayList<>();
        for (KeyboardView pad : pads)
            for (Keyboard.Key k : pad.getKeyboard().getKeys()) labels.add(k.label.toString());
        assertEquals(18, labels.size());
        assertEquals(18, new HashSet<>(labels).size());
        press(angles, pads[0], "45°");
        TextView shown = angles.findViewById(ResourceIds.resLowerQ2);
        assertEquals("45", shown.getText().toString());
        press(angles, pads[1], "6");
        press(angles, pads[1], "7");
        press(angles, pads[2], ".");
        press(angles, pads[1], "5");
        Rect seen = new Rect();
        assertTrue(shown.isShown() && shown.getGlobalVisibleRect(seen) && seen.height() == shown.getHeight());
        assertEquals("67.5", shown.getText().toString());
        Wall last = tapThePicker(angles);
        assertEquals(10f, last.getChordLength(), 0.01f);
        assertEquals(67.5f, last.getChord().angle(), 0.01f);

        // The cursor tool, set to stay after placing the cursor: a double tap on a wall selects it and
        // shows the ruler.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(dvPreferences.prefKey("prefModesPlaceCursorKey"), "MODES_PLACE_CURSOR_STAY").commit();
        modeBar("Cursor");
        float[] pt = {11.5f, 0};
        page().getTransform().getCombinedMatrix().mapPoints(pt);
        int[] at = new int[2];
        fragment.getDrawingView().getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, pt[0] + at[0], pt[1] + at[1], 0));
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 50, MotionEvent.ACTION_UP, pt[0] + at[0], pt[1] + at[1], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40f, ((Wall) page().getSelection().getElement()).getChordLength(), 0.01f);
        assertTrue(activity.findViewById(R.id.ruler_widget).isShown());

        // The select tool, chosen on the mode bar.
        modeBar("Select");
        assertEquals(activity.getString(R.string.selectModeHint), ((TextView) activity.findViewById(R.id.projectMessage)).getText().toString());
    }

    @Test
    public void anInteriorWallTakesTheAngleTypedInTheAngleDialog() throws Exception {
        TotalXML.create("Interior Angle Lane", LayoutManager.loadLayouts().get(0)).close();
        openSketch("Interior Angle Lane");
        room("40", "30");
        leaveAreaType();
        // Interior walls open the Angle dialog mirrored; the angle typed there is the one drawn, as for exterior walls.
        modeBar("Interior");
        wall("20", "↗");
        key("1");
        key("0");
        EditorScreenTest.click(activity.findViewById(R.id.default_wall_button));
        View angles = dialog(AngledWallDialog.class.getName());
        press(angles, angles.findViewById(ResourceIds.resUpperU0), "6");
        press(angles, angles.findViewById(ResourceIds.resUpperU0), "7");
        assertEquals("67", ((TextView) angles.findViewById(ResourceIds.resLowerQ2)).getText().toString());
        Wall last = tapThePicker(angles);
        assertEquals(dvArea.WallType.INTERNAL, last.getArea().getWallType());
        assertEquals(67f, last.getChord().angle(), 0.01f);
    }

    /** Taps the Angle dialog's picker, which draws the wall at the typed angle, and gives the last wall. */
    private Wall tapThePicker(View angles) {
        View picker = angles.findViewById(ResourceIds.resLowerJ);
        int[] at = new int[2];
        picker.getLocationInWindow(at);
        touch(angles, at[0] + picker.getWidth() / 2f, at[1] + picker.getHeight() - 5, at[0] + picker.getWidth() / 2f, at[1] + picker.getHeight() - 5);
        Wall last = null;
        for (SketchElement e : page().getItems()) {
            if (e instanceof Wall) last = (Wall) e;
        }
        return last;
    }

    @Test
    public void theSummaryButtonShowsTheLivingAndNonLivingTotals() throws Exception {
        TotalXML.create("Summary Lane", LayoutManager.loadLayouts().get(0)).close();
        openSketch("Summary Lane");
        room("40", "30");
        leaveAreaType();
        // A second area, made non-living in its area type dialog.
        EditorScreenTest.click(modeBar(R.id.external_wall_button));
        wall("10", "←");
        wall("10", "↑");
        wall("10", "→");
        wall("10", "↓");
        EditorScreenTest.click(dialog("DialogFragmentAreaType").findViewById(ResourceIds.nonLivingButton));
        leaveAreaType();

        EditorScreenTest.click(activity.findViewById(R.id.calculator_button));
        View summary = dialog("DialogFragmentInfo");
        assertNotNull(LandingActivityTest.findText(summary, "Pg:1: " + page().getAreas().get(0).getAreaLabel().getText()));
        assertNotNull(LandingActivityTest.findText(summary, "1200 Sq ft"));
        assertNotNull(LandingActivityTest.findText(summary, activity.getString(R.string.non_living_area_title)));
        assertNotNull(LandingActivityTest.findText(summary, "100 Sq ft"));

        // More, on the action bar's menu, lists the other options.
        shadowOf(activity).clickMenuItem(R.id.menu_more);
        ListView options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.other_options_list);
        assertEquals("Share", options.getAdapter().getItem(1));
    }

    @Test
    public void theAreaTypeChosenInItsDialogIsAppliedWithOk() throws Exception {
        TotalXML.create("Type Lane", LayoutManager.loadLayouts().get(0)).close();
        openSketch("Type Lane");
        dvArea garage = room("20", "10");
        View types = dialog("DialogFragmentAreaType");
        pick(types.findViewById(ResourceIds.areaList), "Garage 1 Car");
        View ok = ((PopupToolbarView) types.findViewById(ResourceIds.toolbar)).getButton(PopupToolbarView.MenuButtonDef.Ok);
        assertTrue(ok.isShown());
        EditorScreenTest.click(ok);
        assertEquals("Garage 1 Car", garage.getAreaLabel().getText());
        assertEquals(dvArea.CalcMode.NON_LIVING, garage.getCalcMode());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentAreaType"));
    }

    @Test
    public void anAreaTypeAddedInItsDialogIsAppliedWithOk() throws Exception {
        TotalXML.create("New Type Lane", LayoutManager.loadLayouts().get(0)).close();
        openSketch("New Type Lane");
        dvArea loft = room("20", "10");
        View types = dialog("DialogFragmentAreaType");
        PopupToolbarView toolbar = types.findViewById(ResourceIds.toolbar);
        // Edit, then Add, opens a new area type; named and saved with Done, it is the one OK applies.
        EditorScreenTest.click(toolbar.getButton(PopupToolbarView.MenuButtonDef.Edit));
        EditorScreenTest.click(toolbar.getButton(PopupToolbarView.MenuButtonDef.Add));
        ((TextView) types.findViewById(ResourceIds.areaNameInput)).setText("Hay Loft");
        EditorScreenTest.click(toolbar.getButton(PopupToolbarView.MenuButtonDef.Done));
        View ok = toolbar.getButton(PopupToolbarView.MenuButtonDef.Ok);
        assertTrue(ok.isShown());
        EditorScreenTest.click(ok);
        assertEquals("Hay Loft", loft.getAreaLabel().getText());
    }

    @Test
    public void theSelectToolbarsTypeButtonChangesASelectedAreasType() throws Exception {
        SketcherFragment fragment = sketchWithARoom("Deck Lane");
        modeBar("Select");
        drag(fragment, 2, 6, 2, 6);
        draw(activity);
        View type = activity.findViewById(ResourceIds.areaButton);
        assertTrue(type.isShown());
        EditorScreenTest.click(type);
        View types = dialog("DialogFragmentAreaType");
        pick(types.findViewById(ResourceIds.areaList), "Deck");
        EditorScreenTest.click(((PopupToolbarView) types.findViewById(ResourceIds.toolbar)).getButton(PopupToolbarView.MenuButtonDef.Ok));

        EditorScreenTest.click(activity.findViewById(R.id.calculator_button));
        View summary = dialog("DialogFragmentInfo");
        assertNotNull(LandingActivityTest.findText(summary, "Pg:1: Deck"));
        assertNotNull(LandingActivityTest.findText(summary, activity.getString(R.string.non_living_area_title)));
        assertNull(LandingActivityTest.findText(summary, activity.getString(R.string.living_area_title)));
    }

    @Test
    public void aSymbolStarredInThePickerIsListedUnderFavoritesAndPlaced() throws Exception {
        View picker = symbolPicker("Symbol Lane");
        SketcherFragment fragment = (SketcherFragment) content();
        ListView categories = picker.findViewById(ResourceIds.categoryList);
        ListView symbols = picker.findViewById(ResourceIds.symbolList);
        String name = ((TextView) symbols.getChildAt(0).findViewById(ResourceIds.symbolName)).getText().toString();
        EditorScreenTest.click(symbols.getChildAt(0).findViewById(ResourceIds.favoriteToggle));

        // Back to the categories, then Favorites (the first row) lists the starred symbol; picked, it is placed.
        EditorScreenTest.click(picker.findViewById(ResourceIds.pickerTitle));
        assertEquals(activity.getString(R.string.favorites), categories.getAdapter().getItem(0));
        shadowOf(categories).performItemClick(0);
        assertEquals(1, symbols.getAdapter().getCount());
        assertEquals(name, symbols.getAdapter().getItem(0));
        // There its star shows, and a tap on it unstars the symbol.
        shadowOf(symbols).populateItems();
        assertTrue(((CheckedTextView) symbols.getChildAt(0).findViewById(ResourceIds.symbolName)).isChecked());
        EditorScreenTest.click(symbols.getChildAt(0).findViewById(ResourceIds.favoriteToggle));
        assertTrue(dvSymbolsManager.getInstance().getFavoriteNames().isEmpty());
        shadowOf(symbols).performItemClick(0);
        drag(fragment, 4, 4, 4, 4);
        int placed = 0;
        for (SketchElement e : page().getItems()) {
            if (e instanceof SketchItem) placed++;
        }
        assertEquals(1, placed);
    }

    /** A new report's sketch with a 20 x 16 ft area, its Symbols dialog showing the first category's symbols. */
    private View symbolPicker(String report) throws Exception {
        TotalXML.create(report, LayoutManager.loadLayouts().get(0)).close();
        openSketch(report);
        room("20", "16");
        leaveAreaType();
        key("Symbols");
        View picker = dialog("DialogFragmentSymbols");
        ListView categories = picker.findViewById(ResourceIds.categoryList);
        shadowOf(categories).populateItems();
        shadowOf(categories).performItemClick(1);
        shadowOf((ListView) picker.findViewById(ResourceIds.symbolList)).populateItems();
        return picker;
    }

    @Test
    public void aSelectedSymbolsSizeFieldsReadItsSidesAndAWidthTypedAfterItsSideHandleIsDraggedIsApplied() throws Exception {
        // A double door, 6 ft wide and 3 ft deep, picked in the Symbols dialog and placed, stays selected.
        ListView symbols = symbolPicker("Size Lane").findViewById(ResourceIds.symbolList);
        SketcherFragment fragment = (SketcherFragment) content();
        assertEquals("Double Door", symbols.getAdapter().getItem(1));
        shadowOf(symbols).performItemClick(1);
        drag(fragment, 4, 4, 4, 4);
        // Tapped, the size fields read its width and its height, each in its own field.
        drag(fragment, 4, 4, 4, 4);
        draw(activity);
        SketchItem door = (SketchItem) page().getSelection().getElement();
        assertEquals("6", ((TextView) activity.findViewById(R.id.width_text)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.height_text)).getText().toString());

        // Its right side handle dragged out makes the width current; a width typed then on the keypad is applied, the height kept.
        drag(fragment, 7, 4, 9, 4);
        key("4");
        key("OK");
        assertEquals(4f, door.getScaledWidth(), 0.01f);
        assertEquals(3f, door.getScaledHeight(), 0.01f);
    }

    @Test
    public void anAreaCopiedWithTheSelectToolIsPastedWhereTheSketchIsLongPressed() throws Exception {
        SketcherFragment fragment = sketchWithARoom("Copy Lane");
        EditorScreenTest.click(modeBar(R.id.select_button));
        drag(fragment, 2, 6, 2, 6);
        draw(activity);
        View copy = activity.findViewById(ResourceIds.labelButton);
        assertTrue(copy.isShown());
        EditorScreenTest.click(copy);

        // A finger held on the sketch brings up the paste button.
        float[] pt = {12, 4};
        page().getTransform().getCombinedMatrix().mapPoints(pt);
        int[] at = new int[2];
        fragment.getDrawingView().getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt[0] + at[0], pt[1] + at[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, pt[0] + at[0], pt[1] + at[1], 0));
        TextView paste = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(ResourceIds.firstPopupButton);
        assertEquals("Paste area", paste.getText().toString());
        EditorScreenTest.click(paste);
        assertEquals(2, page().getAreas().size());
        assertEquals(12f, page().getAreas().get(1).getBounds().left, 0.01f);
        assertEquals(80f, page().getAreas().get(1).getArea(), 1f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAreaTypeDialogsCalculationTogglesReadTheirWords() throws Exception {
        TotalXML.create("Calc Lane", LayoutManager.loadLayouts().get(0)).close();
        openSketch("Calc Lane");
        room("10", "8");
        View panel = dialog("DialogFragmentAreaType").findViewById(ResourceIds.calcModePanel);
        for (String word : new String[] {"Living", "Non-Living", "Subtract", "No Calc"})
            assertEquals(word, 1, ((TextView) LandingActivityTest.findText(panel, word)).getLineCount());
        // Checked, a toggle's word stands out from its ground.
        TextView nonLiving = panel.findViewById(ResourceIds.nonLivingButton);
        EditorScreenTest.click(nonLiving);
        Bitmap shot = Bitmap.createBitmap(nonLiving.getWidth(), nonLiving.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        nonLiving.draw(new Canvas(shot));
        assertTrue(Math.abs(Color.luminance(nonLiving.getCurrentTextColor()) - Color.luminance(shot.getPixel(4, nonLiving.getHeight() / 2))) > 0.5f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapAtAModeBarWordsEndSetsItsTool() throws Exception {
        TotalXML.create("Word Lane", LayoutManager.loadLayouts().get(0)).close();
        openSketch("Word Lane");
        modeBar("Select");
        assertEquals(activity.getString(R.string.selectModeHint), ((TextView) activity.findViewById(R.id.projectMessage)).getText().toString());
    }

    @Test
    public void newSketchFromTheMenuIsUndone() throws Exception {
        sketchWithARoom("New Lane");
        String name = page().getAreas().get(0).getAreaLabel().getText();
        EditorScreenTest.click(activity.findViewById(ResourceIds.menuButton1));
        EditorScreenTest.click(LandingActivityTest.findText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "New Sketch"));
        assertTrue(page().getAreas().isEmpty());
        key("Undo");
        assertEquals(80f, page().getAreas().get(0).getArea(), 1f);
        assertNotNull(label(name));
    }

    /** A tap on the screen where this word shows in the view. */
    private static void tapWord(View in, String word) {
        View view = LandingActivityTest.findText(in, word);
        assertTrue(word, view != null && view.isShown());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        touch(in.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    @Test
    public void theTotalsShowThisPageOrAllPagesAndClose() throws Exception {
        sketchWithARoom("Totals Lane");
        key("Pages");
        EditorScreenTest.click(dialog("DialogFragmentPages").findViewById(R.id.buttonAddPage));
        room("20", "10");
        leaveAreaType();
        EditorScreenTest.click(activity.findViewById(R.id.calculator_button));
        View summary = dialog("DialogFragmentInfo");
        assertNotNull(LandingActivityTest.findText(summary, "80 Sq ft"));
        tapWord(summary, "This Page");
        assertNull(LandingActivityTest.findText(summary, "80 Sq ft"));
        assertNotNull(LandingActivityTest.findText(summary, "200 Sq ft"));
        tapWord(summary, "All Pages");
        assertNotNull(LandingActivityTest.findText(summary, "80 Sq ft"));
        tapWord(summary, "Close");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentInfo"));
    }

    @Test
    public void theSelectionsTogglesHideAndShowAWallsDimensionAndAnAreasLabels() throws Exception {
        SketcherFragment fragment = sketchWithARoom("Toggle Lane");
        modeBar("Select");
        // A tap at a wall's start selects the wall; its Dimension toggle hides its length on the sketch, then shows it.
        drag(fragment, 0.5f, 0, 0.5f, 0);
        Wall wall = (Wall) page().getSelection().getElement();
        toggle("Dimension");
        assertFalse(wall.isLabelVisible());
        toggle("Dimension");
        assertTrue(wall.isLabelVisible());
        // A tap inside the room selects the area; its Labels toggle hides its name and size, then shows them.
        drag(fragment, 2, 6, 2, 6);
        dvArea room = page().getAreas().get(0);
        toggle("Labels");
        assertFalse(room.getAreaLabel().isEditable() || room.getDimensionLabel().isEditable());
        toggle("Labels");
        assertTrue(room.getAreaLabel().isEditable() && room.getDimensionLabel().isEditable());
    }

    /** A tap on the selection toolbar where this toggle's word shows. */
    private void toggle(String word) {
        draw(activity);
        tapWord(activity.findViewById(ResourceIds.resLowerB1), word);
    }
}
