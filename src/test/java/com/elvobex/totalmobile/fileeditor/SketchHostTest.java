package com.elvobex.totalmobile.fileeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.elvobex.totalmobile.AppStart;
import com.elvobex.model.Groups;
import com.elvobex.model.LayoutManager;
import com.elvobex.model.TotalXML;
import com.elvobex.sketcher.DocumentManager;
import com.elvobex.sketcher.SketchElement;
import com.elvobex.sketcher.SketcherFragment;
import com.elvobex.sketcher.dvArea;
import com.elvobex.sketcher.dvDocument;
import com.elvobex.sketcher.dvLabel;
import com.elvobex.totalmobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The Sketch item of an open report: the sketcher on the report's sketch, tied to its rooms. */
@RunWith(RobolectricTestRunner.class)
public class SketchHostTest {

    private FileEditorActivity activity;

    @Before
    public void setUp() throws Exception {
        AppStart.withLibrary();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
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
        activity = Robolectric.buildActivity(FileEditorActivity.class,
                FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, report)).setup().get();
        EditorScreenTest.await(() -> content() != null);
        assertTrue(activity.findViewById(R.id.sidebar_menu_sketch).performClick());
        EditorScreenTest.await(() -> content() instanceof SketcherFragment && ((SketcherFragment) content()).isDataLoaded());
        return (SketcherFragment) content();
    }

    private static dvDocument page() {
        return DocumentManager.getInstance().getDocument(0);
    }

    private void wall(SketcherFragment fragment, String length, int directionKey) {
        for (char c : length.toCharArray()) fragment.onRelease(c);
        fragment.onRelease(activity.getResources().getInteger(directionKey));
        fragment.onRelease(activity.getResources().getInteger(R.integer.keyCommit));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(SketcherFragment fragment, float x, float y) {
        float[] pt = {x, y};
        page().getTransform().getCombinedMatrix().mapPoints(pt);
        long t = SystemClock.uptimeMillis();
        fragment.getDrawingView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt[0], pt[1], 0));
        fragment.getDrawingView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pt[0], pt[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static dvLabel label(String text) {
        for (SketchElement e : page().getItems()) {
            if (e instanceof dvLabel && text.equals(((dvLabel) e).getText())) return (dvLabel) e;
        }
        return null;
    }

    @Test
    public void theSketchItemDrawsLinksAndSavesTheReportsSketch() throws Exception {
        TotalXML.create("Sketch Lane", LayoutManager.loadLayouts().get(0)).close();
        SketcherFragment fragment = openSketch("Sketch Lane");

        // Walls typed in on the keypad close an area.
        wall(fragment, "30", R.integer.direction0);
        wall(fragment, "20", R.integer.direction90);
        wall(fragment, "30", R.integer.direction180);
        wall(fragment, "20", R.integer.direction270);
        assertEquals(1, page().getAreas().size());
        dvArea area = page().getAreas().get(0);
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
        tap(fragment, area.getBounds().centerX(), area.getBounds().centerY());
        dvLabel kitchen = label("Kitchen");
        assertNotNull(kitchen);
        String room = groups.getLabel(kitchen.getGuid());
        assertNotNull(room);
        assertEquals(level, groups.getValue("PARENT", room));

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
        assertEquals(600f, page().getAreas().get(0).getArea(), 1f);
        assertNotNull(label("Kitchen"));
    }
}
