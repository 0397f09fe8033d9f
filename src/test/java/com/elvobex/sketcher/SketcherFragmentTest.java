/*
 * Opens the sketcher fragment as the report editor would, on a sketch path in a temporary folder,
 * and drives it through keypad releases, dialog results and taps mapped from document points to
 * screen pixels. The report side is a dynamic proxy: open installs a recording one whose method
 * names collect in hostCalls, while silentHost gives DistoLaserTest a host that only answers.
 * Checks read the first page of DocumentManager, and the save test reopens the file in a cleared
 * manager to prove what was written. AsyncTasks run inline on the calling thread, set in setUp
 * before any fragment exists.
 */
package com.elvobex.sketcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.elvobex.totalmobile.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The sketcher screen as the editor opens it on a report's sketch file: keypad walls, the dialogs'
 * results, pages, undo and redo, saving and reopening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SketcherFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppCompatActivity activity;
    private File sketch;
    /**
     * Names of every host method called, in call order, including calls on the nested proxies that
     * host returns.
     */
    private final List<String> hostCalls = new ArrayList<>();
    /** Held here: the fragment keeps its host only weakly. */
    private SketchCallbacks callbacks;

    @Before
    public void setUp() throws Exception {
        // Runnable::run executes each AsyncTask on the calling thread, so tasks the fragment
        // starts finish within the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DocumentManager.getInstance().clear();
        // Only a path; the file does not exist until saveToPath writes it.
        sketch = new File(tmp.newFolder("report"), "sketch.xml");
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private SketcherFragment open() {
        // Each open makes a new recording proxy, all writing into the same hostCalls.
        callbacks = (SketchCallbacks) host(SketchCallbacks.class);
        return show(activity, sketch, callbacks);
    }

    /** Shows a sketcher on the sketch file; the caller keeps host, which the fragment holds weakly. */
    static SketcherFragment show(AppCompatActivity activity, File sketch, SketchCallbacks host) {
        SketcherFragment fragment = new SketcherFragment();
        // Callbacks and file arguments are set before the transaction, so the fragment has them
        // when commitNow creates it.
        fragment.setCallbacks(host);
        Bundle args = new Bundle();
        args.putString("filePath", sketch.getPath());
        args.putString("description", "Test report");
        fragment.setFileArguments(args);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, SketcherFragment.class.getName()).commitNow();
        idle();
        return fragment;
    }

    /** A report side that answers every call with false, 0 or null. */
    static SketchCallbacks silentHost() {
        return (SketchCallbacks) Proxy.newProxyInstance(SketchCallbacks.class.getClassLoader(),
                new Class<?>[]{SketchCallbacks.class}, (proxy, method, args) -> {
                    Class<?> r = method.getReturnType();
                    // Boolean and int get their zero values, since null could not unbox to them;
                    // every other return type, void included, gets null.
                    return r == boolean.class ? false : r == int.class ? 0 : null;
                });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private dvDocument page() {
        return DocumentManager.getInstance().getDocument(0);
    }

    /** A length typed on the keypad, a direction key, then the commit key. */
    private void wall(SketcherFragment fragment, String length, int directionKey) {
        for (char c : length.toCharArray()) {
            fragment.onRelease(c);
        }
        fragment.onRelease(activity.getResources().getInteger(directionKey));
        fragment.onRelease(activity.getResources().getInteger(R.integer.keyCommit));
        idle();
    }

    private dvArea drawRoom(SketcherFragment fragment) {
        wall(fragment, "30", R.integer.direction0);
        wall(fragment, "20", R.integer.direction90);
        wall(fragment, "30", R.integer.direction180);
        wall(fragment, "20", R.integer.direction270);
        assertEquals(1, page().getAreas().size());
        return page().getAreas().get(0);
    }

    /** Taps the drawing where the document point (x, y) shows. */
    private void tap(SketcherFragment fragment, float x, float y) {
        float[] pt = {x, y};
        // Document coordinates go through the page's combined matrix to reach view pixels, the
        // space MotionEvent uses.
        page().getTransform().getCombinedMatrix().mapPoints(pt);
        long t = SystemClock.uptimeMillis();
        dvView view = fragment.getDrawingView();
        // Down and up at the same point 50 ms apart make a single tap, not a drag or long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt[0], pt[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pt[0], pt[1], 0));
        idle();
    }

    private static String texts(android.view.View view) {
        // Depth-first: each TextView adds its text and a '|' separator, and each ViewGroup adds
        // its children in child order, so a search sees the whole dialog's text.
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) out.append(((android.widget.TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Counts labels on the first page whose text matches exactly.
     */
    private int countLabels(String text) {
        int count = 0;
        for (SketchElement e : page().getItems()) {
            if (e instanceof dvLabel && text.equals(((dvLabel) e).getText())) count++;
        }
        return count;
    }

    /** The report side: records the calls, answers with empty values (one structure type). */
    private Object host(Class<?> type) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // The name is recorded before any answer, so every call counts, whatever it returns.
            hostCalls.add(method.getName());
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            // listSymbolRefs answers with one SymbolRef, category "Dwelling/Level 1" and name
            // "level1"; it is checked before the generic List case, which would otherwise give an
            // empty list.
            if (method.getName().equals("listSymbolRefs")) {
                SketchCallbacks.SymbolRef level = new SketchCallbacks.SymbolRef();
                level.category = "Dwelling/Level 1";
                level.name = "level1";
                List<SketchCallbacks.SymbolRef> refs = new ArrayList<>();
                refs.add(level);
                return refs;
            }
            if (List.class.isAssignableFrom(r)) return new ArrayList<>();
            // An interface return yields another recording proxy of that type, so chained calls
            // land in hostCalls too; anything else gets null.
            if (r.isInterface()) return host(r);
            return null;
        });
    }

    @Test
    public void drawsLabelsSavesAndReopensTheSketch() {
        SketcherFragment fragment = open();
        assertNotNull(fragment.getDrawingView());

        dvArea room = drawRoom(fragment);
        assertFalse(room.isOpen());
        // 30 by 20 = 600, within a tolerance of 1.
        assertEquals(600f, room.getArea(), 1f);

        // Area type dialog's reply.
        Intent type = new Intent()
                .putExtra("outAreaId", room.getGuid())
                .putExtra("outAreaLabel", "Garage")
                .putExtra("outAreaCategory", "Garage")
                .putExtra("outAreaCalcMode", dvArea.CalcMode.NON_LIVING);
        // Request code 1 carries the area type reply; the area id picks the room by guid, and its
        // calc mode and label are applied.
        fragment.onResult(1, Activity.RESULT_OK, type);
        assertEquals(dvArea.CalcMode.NON_LIVING, room.getCalcMode());
        assertEquals("Garage", room.getAreaLabel().getText());

        // A label picked from the labels list, placed inside the room, is reported to the host.
        fragment.onResult(4, Activity.RESULT_OK, new Intent().putExtra("label", "Kitchen")
                .putExtra("labelId", "82d234ed-ce7d-40b1-892a-cff96461888a").putExtra("labelstamp", false));
        android.graphics.RectF bounds = room.getBounds();
        // The centre of the room's bounds lies inside the room; tap converts it to screen pixels.
        tap(fragment, bounds.centerX(), bounds.centerY());
        assertEquals(1, countLabels("Kitchen"));
        assertTrue(hostCalls.toString(), hostCalls.contains("attachLabel"));

        // Undo takes back the label, redo puts it back.
        fragment.undo();
        assertEquals(0, countLabels("Kitchen"));
        fragment.redo();
        assertEquals(1, countLabels("Kitchen"));

        // A symbol from the picker, placed beside the label.
        String category = dvSymbolsManager.getInstance().getCategories(activity).first();
        String symbol = dvSymbolsManager.getInstance().getSymbolNames(activity, category).get(0);
        fragment.onResult(3, Activity.RESULT_OK, new Intent().putExtra("category", category)
                .putExtra("name", symbol).putExtra("symbolstamp", false));
        // 3 units in from the bounds' top-left corner: inside the room and away from the label at
        // the centre.
        tap(fragment, bounds.left + 3, bounds.top + 3);
        int symbols = 0;
        for (SketchElement e : page().getItems()) {
            if (e instanceof SketchItem) symbols++;
        }
        assertEquals(1, symbols);

        // The summary lists the area under its type.
        fragment.showInfoDialog();
        idle();
        SketchSummaryFragment summary = (SketchSummaryFragment)
                activity.getSupportFragmentManager().findFragmentByTag("DialogFragmentInfo");
        // The area's type must appear somewhere in the summary dialog's text.
        assertTrue(texts(summary.getDialog().getWindow().getDecorView()).contains("Garage"));
        summary.dismiss();
        idle();

        // A second page (the pages dialog's "new page" reply) becomes the current one.
        fragment.onResult(2, 2, new Intent());
        assertEquals(2, DocumentManager.getInstance().getCount());

        // saveToPath writes the XML plus one image per page, sketch1.png and sketch2.png beside
        // it.
        assertTrue(fragment.saveToPath(sketch.getPath()));
        assertTrue(sketch.exists());
        assertTrue(new File(sketch.getParentFile(), "sketch1.png").exists());
        assertTrue(new File(sketch.getParentFile(), "sketch2.png").exists());

        // Cleared before reopening, so the two pages can only come from the saved file.
        DocumentManager.getInstance().clear();
        open();
        assertEquals(2, DocumentManager.getInstance().getCount());
        // The first page holds the room; the new second page is empty.
        assertEquals(1, page().getAreas().size());
        assertEquals("Garage", page().getAreas().get(0).getAreaLabel().getText());
    }

    @Test
    public void routesEachDialogResultToItsHandler() {
        SketcherFragment fragment = open();
        // The mode right after opening, before any dialog result.
        assertEquals("ExternalWallMode", fragment.getModeName());

        // Angled-wall dialog (8): the typed length is laid at the chosen angle.
        fragment.onRelease('1');
        // '1' then '2' types 12; code 8 with angle 90 lays a single wall of chord length 12 and
        // clears the typed length.
        fragment.onRelease('2');
        fragment.onResult(8, Activity.RESULT_OK, new Intent().putExtra("Angle", "90"));
        assertEquals("", page().getLengthString());
        int walls = 0;
        for (SketchElement e : page().getItems()) {
            if (e instanceof Wall) {
                walls++;
                assertEquals(12f, ((Wall) e).getChordLength(), 0.01f);
            }
        }
        assertEquals(1, walls);

        // Mode chooser (10), ad-hoc label (7), symbol picker (3).
        fragment.onResult(10, Activity.RESULT_OK, new Intent().putExtra("outMode", 2));
        // Code 10 with outMode 2 switches to selection; codes 7 and 3 then switch to label and
        // symbol modes.
        assertEquals("SelectionMode", fragment.getModeName());
        fragment.onResult(7, Activity.RESULT_OK, new Intent().putExtra("label", "Note").putExtra("labelId", ""));
        assertEquals("LabelMode", fragment.getModeName());
        fragment.onResult(3, Activity.RESULT_OK, new Intent().putExtra("category", "Doors").putExtra("name", "Door"));
        assertEquals("SymbolMode", fragment.getModeName());

        // A cancelled dialog changes nothing.
        fragment.onResult(10, Activity.RESULT_CANCELED, null);
        // A cancelled result with a null intent leaves the mode as it was, without the intent
        // being read.
        assertEquals("SymbolMode", fragment.getModeName());
    }
}
