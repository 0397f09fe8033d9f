/*
 * Drives the notes screen's field pad under Robolectric. openFieldPad opens the notes, switches to
 * the pad tab and forces its slide-in to finish, and stroke feeds one straight finger drag as
 * touch events. Each test then saves and closes the editor and builds a new activity to check what
 * was written to disk. The inherited activity field is replaced after reopening, so later lookups
 * through it go to the reopened editor. The size of getPaths() is read as the number of strokes on
 * the current page.
 */
package com.elvobex.totalmobile.fileeditor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.elvobex.model.TotalXML;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.FileEditorActivity;
import com.elvobex.totalmobile.fileeditor.EditorScreenTest;
import com.elvobex.totalmobile.fileeditor.fragment.NotesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The field pad of the notes: strokes drawn with a finger, undone, and kept after reopening. */
@RunWith(RobolectricTestRunner.class)
public class FieldNoteDrawHelperTest extends EditorScreenTest {

    /**
     * The pad is returned only once it is shown, has a drawing width above zero and the page info
     * label has text, which the tests take to mean the page is loaded.
     */
    private DrawingView openFieldPad() throws Exception {
        open(R.id.sidebar_menu_notes, NotesFragment.class);
        click(activity.findViewById(R.id.fieldpad_tab_button));
        DrawingView pad = activity.findViewById(R.id.drawing);
        // The tab slides in and the page loads when the slide ends; Robolectric draws no frames,
        // so the slide is run to its end here.
        View tabs = pad;
        // Climbs from the pad through its parents to the nearest ViewAnimator, the container whose
        // in-animation carries the tab slide.
        while (!(tabs instanceof ViewAnimator))
            tabs = (View) tabs.getParent();
        Animation slide = ((ViewAnimator) tabs).getInAnimation();
        if (slide != null) {
            // The first call starts the animation's clock at 0, and the second, 10000 ms later,
            // lies past its end, so the animation reports that it ended and the page load tied to
            // that end can run.
            slide.getTransformation(0, new Transformation());
            slide.getTransformation(10000, new Transformation());
        }
        TextView pageInfo = activity.findViewById(R.id.pageinfo);
        await(() -> pad.isShown() && pad.getDrawingWidth() > 0 && pageInfo.getText().length() > 0);
        return pad;
    }

    /**
     * Sends one down, ten evenly spaced moves and one up. For 20,20 to 120,120 the moves land at
     * 30,30, then 40,40, up to 120,120, stamped 10 ms apart, with the up at 120 ms. Idling the
     * main looper afterwards runs work the pad posted, so callers can read getPaths() at once.
     */
    private static void stroke(DrawingView pad, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStrokeIsDrawnUndoneRedrawnAndKeptAfterReopening() throws Exception {
        DrawingView pad = openFieldPad();

        stroke(pad, 20, 20, 120, 120);
        assertEquals(1, pad.getPaths().size());
        // Undo through the options menu removes the only stroke, and a new stroke brings the count
        // back to one.
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        assertEquals(0, pad.getPaths().size());
        stroke(pad, 30, 100, 150, 40);
        assertEquals(1, pad.getPaths().size());

        // Kept after reopening: the page's stroke and its saved image come back.
        assertTrue(activity.findViewById(R.id.sidebar_menu_saveandclose).performClick());
        // Save and close must finish the activity before a fresh one is built for the report named
        // in the intent.
        await(() -> activity.isFinishing());
        activity = Robolectric.buildActivity(FileEditorActivity.class,
                FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Elm Street")).setup().get();
        await(() -> content() != null);
        DrawingView reopened = openFieldPad();
        assertEquals(1, reopened.getPaths().size());
        // Besides the stroke coming back, page 1's image file must exist on disk.
        assertTrue(TotalXML.getCurrent().getFieldNotes().getImageFile(1).exists());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void aStrokeIsSavedWithThePensWidthAtDensityOneAndAHalf() throws Exception {
        stroke(openFieldPad(), 20, 20, 120, 120);

        assertTrue(activity.findViewById(R.id.sidebar_menu_saveandclose).performClick());
        await(() -> activity.isFinishing());
        activity = Robolectric.buildActivity(FileEditorActivity.class,
                FileEditorActivity.newReportIntent(RuntimeEnvironment.getApplication(), null, "Elm Street")).setup().get();
        await(() -> content() != null);
        // The plist sits in the same folder as page 1's image. At hdpi the density is 1.5, and the
        // text, read as UTF-8, must hold the stroke's width attribute with the value 3.
        File plist = new File(TotalXML.getCurrent().getFieldNotes().getImageFile(1).getParentFile(), "fieldnote.plist");
        String saved = new String(Files.readAllBytes(plist.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains(" Width=\"3\">"));
    }
}
