/*
 * Exercises the drawing modes directly on a document and view, without a fragment: start wires a
 * mode the way the fragment does, type feeds keypad codes through onModeChanged, and the tests
 * then check areas, labels, symbols, serialization, undo and keypad limits. setUp scales the
 * document by 20 on both axes, so a tap at pixel (200, 200) lands at document point (10, 10);
 * every asserted position follows from its tap point this way. XML round trips go through
 * DocumentManager: writeToString serializes its documents, clear empties it, and readDocumentInto
 * or readDocumentFromString fill it again.
 */
package com.elvobex.sketcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Looper;

import com.elvobex.totalmobile.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SketchDocumentTest {
    private Context context;
    private dvDocument document;
    private dvView view;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Display metrics reach CanvasTransform before the document and view are created.
        CanvasTransform.setDisplayMetrics(context.getResources().getDisplayMetrics());
        DocumentManager.getInstance().clear();
        // Cleared first so the new document is the manager's only one, which writeToString and the
        // later index-0 lookups rely on.
        document = DocumentManager.getInstance().createDocument(context);
        view = new dvView(context, null);
        view.setDocument(document);
        Matrix feetToPixels = new Matrix();
        // Twenty pixels per document unit on both axes: pixel (400, 200) maps to (20, 10), and a
        // drag of (80, 60) pixels moves an item by (4, 3).
        feetToPixels.setScale(20, 20);
        document.getTransform().setBaseMatrix(feetToPixels);
    }

    /** Wires a mode the way SketcherFragment.setModeInternal does: view, deselect, then the mode. */
    private <T extends BaseSketchController> T start(T mode) {
        view.setMode(mode);
        document.setSelection(null);
        mode.setView(view);
        mode.setDocument(document);
        // Initialised last, once the view and document are set; returning T lets callers keep the
        // concrete mode type.
        mode.initFromContext(context);
        return mode;
    }

    /** Types a length on the keypad, then a direction key, then (optionally) commit. */
    private void type(BaseSketchController mode, String length, int directionKey, boolean commit) {
        for (char c : length.toCharArray()) {
            // A char widens to its character value, which serves as the keypad code for that
            // digit.
            mode.onModeChanged(context, c);
        }
        // Direction and commit codes come from integer resources, so the test uses the same values
        // as the keypad.
        mode.onModeChanged(context, context.getResources().getInteger(directionKey));
        // Without commit the length still goes with the direction; CursorMode relies on this to
        // move the cursor without drawing.
        if (commit) {
            mode.onModeChanged(context, context.getResources().getInteger(R.integer.keyCommit));
        }
    }

    /**
     * Keeps document order, so get(0) is the earliest matching item.
     */
    private static <T> List<T> itemsOf(dvDocument doc, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (SketchElement item : doc.getItems()) {
            if (type.isInstance(item)) found.add(type.cast(item));
        }
        return found;
    }

    private static void assertPoint(float x, float y, PointF actual) {
        assertEquals(x, actual.x, 0.001f);
        assertEquals(y, actual.y, 0.001f);
    }

    /**
     * Committed walls along 0, 90, 180 and 270 return to the start and close one 30 by 20 area of
     * 600; the assertion makes each caller begin from exactly one area.
     */
    private dvArea drawExterior30x20() {
        ExternalWallMode walls = start(new ExternalWallMode());
        type(walls, "30", R.integer.direction0, true);
        type(walls, "20", R.integer.direction90, true);
        type(walls, "30", R.integer.direction180, true);
        type(walls, "20", R.integer.direction270, true);
        List<dvArea> areas = document.getAreas();
        assertEquals(1, areas.size());
        return areas.get(0);
    }

    private SketchItem placeDoor(PointF at) throws InterruptedException {
        // The picker loads the library shape first; its lines are parsed in the background.
        SymbolShape shape = dvSymbolsManager.getInstance().getSymbol(context, "Doors", "Door");
        // Polls up to 500 times 10 ms, five seconds, idling the main looper each time so the
        // background parse can deliver its lines; if they never arrive the loop just ends and
        // placement runs anyway.
        for (int i = 0; i < 500 && shape.getLines() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SymbolMode symbols = start(new SymbolMode("Doors", "Door", false));
        // The long tap places the symbol at the tap point divided by the view's scale.
        symbols.onLongTap(context, at, false);
        // Assumes no earlier symbol on the page; with one present, get(0) would return the older
        // item.
        return itemsOf(document, SketchItem.class).get(0);
    }

    @Test
    public void documentDrawnThroughTheModesIsMeasuredWrittenAndReadBack() throws Exception {
        dvArea area = drawExterior30x20();
        assertTrue(!area.isOpen());
        // 30 times 20 gives 600; with nothing inside subtracting from it, the living total equals
        // the area.
        assertEquals(600f, area.getArea(), 0.01f);
        assertEquals(600f, document.getLivingArea(area), 0.01f);
        assertEquals("600 Sq ft", area.getDimensionLabel().getText());
        assertEquals("First Floor", area.getAreaLabel().getText());

        // The cursor is moved by typed length, then an interior wall is drawn from it.
        type(start(new CursorMode()), "15", R.integer.direction0, false);
        type(start(new InternalWallMode()), "20", R.integer.direction90, true);
        assertEquals(2, document.getAreas().size());

        // Pixel (100, 100) is (5, 5) in document units, inside the 30 by 20 room.
        start(new LabelMode("Kitchen", "kitchen", false)).onLongTap(context, new PointF(100, 100), false);
        SketchItem door = placeDoor(new PointF(400, 200));
        // Scaling x by 2 doubles the scaled width of a door about 3 wide and leaves its height as
        // is; the flip changes neither size.
        door.setScaleX(2f);
        door.setHorizontalFlip(true);
        float width = door.getScaledWidth(), height = door.getScaledHeight();
        assertEquals(2 * door.getWidth(), width, 0.001f);
        assertEquals(3f, door.getWidth(), 0.1f);
        assertEquals(door.getHeight(), height, 0.001f);

        // Serializes every document in the manager; clearing before the read proves the copy comes
        // only from the XML.
        String xml = dvXML.writeToString(dvXML.Destination.FILE);
        DocumentManager.getInstance().clear();
        dvXML.readDocumentInto(new StringReader(xml), context, null);
        assertEquals(1, DocumentManager.getInstance().getCount());
        dvDocument copy = DocumentManager.getInstance().getDocument(0);

        List<dvArea> areas = copy.getAreas();
        assertEquals(2, areas.size());
        // Area order after reading is not relied on, so the exterior is picked by its wall type.
        dvArea exterior = areas.get(0).getWallType() == dvArea.WallType.EXTERNAL ? areas.get(0) : areas.get(1);
        assertEquals(600f, exterior.getArea(), 0.01f);
        assertEquals(600f, copy.getLivingArea(exterior), 0.01f);
        // The area's guid and its dimension label's guid survive the round trip.
        assertEquals(area.getGuid(), exterior.getGuid());
        assertEquals(area.getDimensionLabel().getGuid(), exterior.getDimensionLabel().getGuid());
        assertEquals("First Floor", exterior.getAreaLabel().getText());

        List<String> texts = new ArrayList<>();
        for (dvLabel label : itemsOf(copy, dvLabel.class)) texts.add(label.getText());
        assertTrue(texts.toString(), texts.contains("Kitchen"));

        // Width and height captured before writing are compared, so both the scale and the flip
        // must be stored.
        SketchItem door2 = itemsOf(copy, SketchItem.class).get(0);
        assertEquals(width, door2.getScaledWidth(), 0.01f);
        assertEquals(height, door2.getScaledHeight(), 0.01f);
        assertTrue(door2.isHorizontalFlip());
        assertTrue(!door2.isVerticalFlip());
        // Loading ends with notifications turned back on.
        assertTrue(dvDocument.isEventsEnabled());
    }

    @Test
    public void undoAndRedoRestoreTheStatesBeforeAndAfterAMove() throws Exception {
        drawExterior30x20();
        SketchItem door = placeDoor(new PointF(200, 200));
        dvUndoManager undo = new dvUndoManager();
        // The first snapshot records the page right after the door lands at (10, 10).
        undo.addSnapshot("place", document, "SelectionMode", null);

        SelectionMode select = start(new SelectionMode());
        // The long tap selects the door; tap then double tap drag it from (200, 200) to (280,
        // 260), 80 by 60 pixels, moving it by (4, 3) to (14, 13).
        select.onLongTap(context, new PointF(200, 200), false);
        assertEquals(door, document.getSelection().getElement());
        select.onTap(context, new PointF(200, 200));
        select.onDoubleTap(context, new PointF(200, 200), new PointF(280, 260));
        assertPoint(14, 13, door.getPosition());
        undo.addSnapshot("move", document, "SelectionMode", null);

        // undo returns the earlier entry as serialized source with its uuid; reading it back and
        // finding it by that uuid gives the pre-move page.
        SymbolEntry before = undo.undo();
        dvXML.readDocumentFromString(before.getSource(), context, null);
        dvDocument restored = DocumentManager.getInstance().findDocument(before.getUuid());
        assertNotNull(restored);
        assertPoint(10, 10, itemsOf(restored, SketchItem.class).get(0).getPosition());

        // redo returns the later entry, restoring the moved door and the single area.
        SymbolEntry after = undo.redo();
        dvXML.readDocumentFromString(after.getSource(), context, null);
        restored = DocumentManager.getInstance().findDocument(after.getUuid());
        assertPoint(14, 13, itemsOf(restored, SketchItem.class).get(0).getPosition());
        assertEquals(1, restored.getAreas().size());
    }

    @Test
    public void copiedSymbolIsPastedWhereThePastePopupIsTapped() throws Exception {
        // No walls are drawn here, so the door is the only symbol before pasting.
        SketchItem door = placeDoor(new PointF(200, 200));
        SelectionMode select = start(new SelectionMode());
        // Copy only; the paste happens when onSelected receives the popup's tap point, pixel (300,
        // 300) becoming (15, 15).
        select.copyItem(door, false);
        // The selection popup hands its tap point to the mode's listener.
        select.onSelected(new PointF(300, 300));
        List<SketchItem> symbols = itemsOf(document, SketchItem.class);
        assertEquals(2, symbols.size());
        // The pasted copy comes second in document order and becomes the selection.
        assertPoint(15, 15, symbols.get(1).getPosition());
        assertEquals(symbols.get(1), document.getSelection().getElement());
    }

    @Test
    public void areasDrawnInTraceModeRemainTracedAfterIt() {
        drawExterior30x20();
        ExternalWallMode walls = start(new ExternalWallMode());
        // Trace mode is on only for this second loop, a 10 by 10 square.
        walls.setTraceMode(true);
        type(walls, "10", R.integer.direction0, true);
        type(walls, "10", R.integer.direction90, true);
        type(walls, "10", R.integer.direction180, true);
        type(walls, "10", R.integer.direction270, true);
        walls.setTraceMode(false);

        // After trace mode is off the square stays traced, 10 times 10 = 100, and also counts
        // among the document's areas, giving two with the exterior.
        assertTrue(walls.hasTraceAreas());
        assertEquals(1, document.getTracedAreas().size());
        assertEquals(100f, document.getTracedAreas().get(0).getArea(), 0.01f);
        assertEquals(2, document.getAreas().size());
    }

    @Test
    public void closedLoopInsideAnAreaIsSubtractedFromTheLivingTotal() {
        dvArea outer = drawExterior30x20();
        CursorMode cursor = start(new CursorMode());
        // Two uncommitted moves shift the cursor 5 along direction0 and 5 along direction90, so
        // the 10 by 10 square drawn next lies inside the 30 by 20 room.
        type(cursor, "5", R.integer.direction0, false);
        type(cursor, "5", R.integer.direction90, false);
        ExternalWallMode walls = start(new ExternalWallMode());
        type(walls, "10", R.integer.direction0, true);
        type(walls, "10", R.integer.direction90, true);
        type(walls, "10", R.integer.direction180, true);
        type(walls, "10", R.integer.direction270, true);

        List<dvArea> areas = document.getAreas();
        assertEquals(2, areas.size());
        // Picked by identity, since the order of areas is not fixed.
        dvArea inner = areas.get(0) == outer ? areas.get(1) : areas.get(0);
        assertEquals(dvArea.CalcMode.SUBTRACT, inner.getCalcMode());
        assertEquals("-100 Sq ft", inner.getDimensionLabel().getText());
        // The inner square is marked SUBTRACT and labelled negative, so the outer area's living
        // total is 600 - 100 = 500.
        assertEquals(500f, document.getLivingArea(outer), 0.01f);
    }

    @Test
    public void keypadAcceptsOnlyLengthsUpTo2000() {
        ExternalWallMode walls = start(new ExternalWallMode());
        type(walls, "2500", R.integer.keyBackspace, false);
        // "2500" is refused at its last digit, and backspace then drops one character.
        assertEquals("25", document.getLengthString());
        // "10'6" parses as 10 + 6/12 = 10.5; with no number before the mark the result is null.
        assertEquals(10.5f, new FeetInchesFormat().parseValue("10'6"), 0.001f);
        assertEquals(null, new FeetInchesFormat().parseValue("'6"));
    }

    @Test
    public void undoHistoryKeepsTenSnapshotsAndANewRecordDropsRedo() {
        dvUndoManager undo = new dvUndoManager();
        // Twelve snapshots go into a history that keeps ten.
        for (int i = 0; i < 12; i++) {
            undo.addSnapshot("step" + i, document, "SelectionMode", null);
        }
        int undos = 0;
        while (undo.undo() != null) undos++;
        // Ten kept states allow nine steps back; the loop ends when undo returns null.
        assertEquals(9, undos);
        assertTrue(undo.canRedo());
        // Recording after undoing drops everything on the redo side.
        undo.addSnapshot("new", document, "SelectionMode", null);
        assertTrue(!undo.canRedo());
    }

    @Test
    public void notesAreReadAgainAfterAFileCutOffInsideANote() {
        start(new LabelMode("Kitchen", "kitchen", false)).onLongTap(context, new PointF(100, 100), false);
        String xml = dvXML.writeToString(dvXML.Destination.FILE);
        // A copy of the file cut off just after the note's start tag, then the whole file.
        try {
            // The cut ends at the first '>' after "<Note", so the reader meets an unclosed note;
            // any RuntimeException from that read is swallowed, and the full read that follows
            // must still yield the label.
            dvXML.readDocumentInto(new StringReader(xml.substring(0, xml.indexOf(">", xml.indexOf("<Note")) + 1)), context, null);
        } catch (RuntimeException cutOff) {
        }
        dvXML.readDocumentInto(new StringReader(xml), context, null);
        // Passing shows the failed read left nothing that stopped the next one from loading the
        // note.
        assertEquals("Kitchen", itemsOf(DocumentManager.getInstance().getDocument(0), dvLabel.class).get(0).getText());
    }

    /**
     * The guid attribute cannot be parsed, and the read must end in a RuntimeException instead of
     * loading the sketch.
     */
    @Test(expected = RuntimeException.class)
    public void sketchWithAMalformedGuidIsRefused() {
        dvXML.readDocumentInto(new StringReader(
                "<SketchDocument><Sketch1 Guid=\"not-a-guid\"/></SketchDocument>"), context, null);
    }
}
