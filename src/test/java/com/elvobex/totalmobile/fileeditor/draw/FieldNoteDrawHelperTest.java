package com.elvobex.totalmobile.fileeditor.draw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.fileeditor.EditorScreenTest;
import com.elvobex.totalmobile.fileeditor.fragment.NotesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The field pad of the notes: strokes drawn with a finger and undone. */
@RunWith(RobolectricTestRunner.class)
public class FieldNoteDrawHelperTest extends EditorScreenTest {

    private DrawingView openFieldPad() throws Exception {
        open(R.id.sidebar_menu_notes, NotesFragment.class);
        click(activity.findViewById(R.id.fieldpad_tab_button));
        DrawingView pad = activity.findViewById(R.id.drawing);
        await(() -> pad.isShown() && pad.getWidth() > 0 && pad.getDrawingWidth() > 0);
        return pad;
    }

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
    public void aStrokeIsDrawnUndoneAndRedrawn() throws Exception {
        DrawingView pad = openFieldPad();

        stroke(pad, 20, 20, 120, 120);
        assertEquals(1, pad.getPaths().size());
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        assertEquals(0, pad.getPaths().size());
        stroke(pad, 30, 100, 150, 40);
        assertEquals(1, pad.getPaths().size());
    }
}
