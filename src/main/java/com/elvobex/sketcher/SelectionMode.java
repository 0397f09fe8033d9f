/*
 * Lets the user select existing walls, areas, labels and symbols in a sketch document, then move,
 * resize, rotate, delete or copy them by touch or by typed input. onTap arms a gesture by storing
 * the selected element and its starting geometry in fields. onDoubleTap then applies each pointer
 * update as an incremental move, scale or rotation. onPause ends the gesture with grid snapping,
 * label relinking or size rounding, and clears those fields. onModeChanged collects typed text
 * into the document's length string; Enter applies it as an angle or length, Backspace edits it or
 * deletes the selection, and direction keys nudge the selection. The drawing overrides read the
 * same fields, so an item in a gesture is drawn highlighted.
 */
package com.elvobex.sketcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.elvobex.util.LangUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Overrides the base controller's wall, label, area-fill and symbol drawing hooks so that the
 * selected element and any element in a gesture get their own colours, handles and measurements.
 */
public class SelectionMode extends BaseSketchController
{
    /**
     * Non-null while an area drag is armed; collectAreaParts sets it, and clearSelectionState or
     * onPinchScale clears it.
     */
    private dvArea m_DragArea;
    /**
     * Areas collected by collectAreaParts that move by the same offset as m_DragArea; empty unless
     * that area's wall type is EXTERNAL.
     */
    private List<dvArea> m_DragWallAreas;
    /**
     * Labels whose label text matches the guid of m_DragArea or of one of m_DragWallAreas; they
     * move with the area.
     */
    private List<dvLabel> m_DragLabels;
    private List<SketchItem> m_DragSymbols;
    /**
     * Document-space position of the last pointer update. Each update moves by the offset from
     * this point and then replaces it, so moves add up step by step and do not restart from the
     * tap.
     */
    private PointF m_DragStart;
    private SketchItem m_DragSymbol;
    /**
     * Becomes true only after the first real move of m_DragSymbol, so a tap alone does not draw
     * the symbol as moving.
     */
    private boolean m_DragSymbolActive = false;
    /**
     * Symbol whose handle was pressed; the fields below hold its state at the press, so each
     * update scales from the start and does not compound.
     */
    private SketchItem m_ResizedSymbol;
    private dvHandles.dvHandle m_SymbolDragHandle;
    private PointF m_SymbolCenter;
    private float m_SymbolStartScaleX;
    private float m_SymbolStartScaleY;
    private float m_SymbolOriginalWidth;
    private float m_SymbolOriginalHeight;
    /**
     * Handle distance at the press; the current pointer distance divided by this gives the scale
     * ratio.
     */
    private double m_SymbolStartLength;
    private dvLabel m_DragLabel;
    /**
     * Becomes true only after the first real move of m_DragLabel; drawLabel uses it to pick the
     * moving colour.
     */
    private boolean m_DragLabelActive = false;
    private dvLabel m_ResizedLabel;
    private dvHandles.dvHandle m_LabelDragHandle;
    /**
     * Pointer angle around the label's render position at the press; rotation of the paired
     * dimension label is measured from it.
     */
    private float m_LabelD0;
    /**
     * Offset of the area's dimension label from its area label at the press, so the pair keeps its
     * layout while rotating.
     */
    private float m_LabelOffX;
    private float m_LabelOffY;
    /**
     * Difference between the first pointer angle and the label's rotation at the press, so the
     * label keeps its angle on the first update and does not jump.
     */
    private float m_LabelAngle0;
    /**
     * Set by moveSelectedArea once the area has actually moved; drawAreaFill uses it to draw the
     * moving fill.
     */
    private boolean m_bBusy = false;
    /**
     * Both paints are created on first use and recoloured on each draw, so no Paint is allocated
     * per frame.
     */
    private Paint m_FillPaint;
    private Paint m_AreaPaint;
    /**
     * False until the first long tap; selectAtPoint passes it on to the base selection lookup.
     */
    private boolean m_bObjectCreated = false;

    public SelectionMode() {}

    public SelectionMode(dvDocument document, Bundle bundle) {
        super(document, bundle);
    }

    /**
     * Ends an area drag: closes the dragged area, drops the collected parts and resumes drawing.
     * Label and symbol gesture fields are not touched here.
     */
    private void clearSelectionState() {
        if (m_DragArea != null) {
            m_DragArea.setClosed(true);
        }
        m_bBusy = false;
        m_DragArea = null;
        m_DragWallAreas = null;
        m_DragLabels = null;
        m_DragSymbols = null;
        resumeDrawing();
    }

    /**
     * Resets every gesture field when the view resumes, so a drag or resize from before a pause
     * cannot continue.
     */
    @Override
    public void onResumeView(Context context)
    {
        super.onResumeView(context);
        clearSelectionState();
        m_DragLabel = null;
        m_DragSymbol = null;
        m_ResizedSymbol = null;
        m_ResizedLabel = null;
        BaseSketchController.notifyMode(this, "dvMode:IV");
    }

    /**
     * Returns false in this mode; the area drag does its own grid snapping in onPause.
     */
    @Override
    public boolean isSnapEnabled() {
        return false;
    }

    @Override
    public boolean isWallMode() {
        return true;
    }

    @Override
    public boolean isRotating() {
        return true;
    }

    /**
     * Removes what belongs to an area but not the area itself: areas labelled with its guid, then
     * symbols and labels tied to it. A delete event is dispatched for each label before that label
     * is removed. deleteSelected removes the area afterwards.
     */
    private void deleteArea(dvArea area) {
        dvDocument doc = getDocument();

        AreaCollector collector = new AreaCollector(area);
        doc.accept(collector);
        List<dvArea> areas = collector.getAreas();
        for (dvArea child : areas) {
            doc.removeArea(child);
        }

        LabelSymbolCollector labelSymbolCollector = new LabelSymbolCollector(area);
        doc.accept(labelSymbolCollector);
        List<dvLabel> labels = labelSymbolCollector.getLabels();
        List<SketchItem> symbols = labelSymbolCollector.getSymbols();
        for (SketchItem symbol : symbols) {
            doc.removeSymbol(symbol);
        }
        for (dvLabel label : labels) {
            BaseSketchController.dispatchEvent(this, "dvModeLabel:DL", label);
            doc.removeLabel(label);
        }
    }

    /**
     * Deletes the document item associated with the current selection.  If a wall
     * is deleted, the selection is changed to any other wall that shares a corner
     * with the deleted wall, or it set to null if no other wall shares a corner.
     */
    private void deleteSelected() {
        dvDocument doc = getDocument();
        dvSelection sel = doc.getSelection();
        // The callback reference may have been cleared, so the view can be null; each branch below
        // checks that before use.
        SketchCallbacks view = callbackRef != null ? callbackRef.get() : null;

        switch (sel.getType()) {
        case WALL_START:
        case WALL_END:
        case WALL_MID:
            // The wall is removed and a neighbouring wall selected. sel is the local object read
            // above, so it still holds the removed wall, and that wall's area is what gets
            // selected in the view.
            selectWallOtherEnd((Wall) sel.getElement(), sel.getType());
            if (view != null) {
                view.selectArea(((Wall) sel.getElement()).getArea());
            }
            break;

        case LABEL:
            // Label deletion needs the view to test visibility, so nothing happens if the callback
            // reference is gone.
            if (!LangUtils.isReferenceAlive(callbackRef)) {
                break;
            }
            dvLabel label = (dvLabel) sel.getElement();
            // A label with empty text that is not shown is deleted without asking.
            if (LangUtils.isEmpty(label.getLabel()) && !view.isLabelVisible(label)) {
                deleteLabel(label);
                break;
            }
            // Any other label needs confirmation. Deletion runs later in the positive button's
            // handler, so the selection check at the end of this method runs before the user
            // answers.
            AlertDialog.Builder builder = new AlertDialog.Builder(doc.getContext());
            builder.setTitle(StringIds.confirmDeleteTitle)
                   .setMessage(StringIds.confirmDeleteMessage)
            .setPositiveButton(StringIds.confirmDeleteTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteLabel(label);
                    dialog.dismiss();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .setCancelable(false)
            .show();
        	break;

        case AREA:
            dvArea area = (dvArea) sel.getElement();
            // Dependents go first through deleteArea, then the area itself.
            deleteArea(area);
            doc.removeArea(area);
            doc.setSelection(null);
            BaseSketchController.dispatchEvent(this,
                "dvModeSelect:SURA", area);
            break;

        case SYMBOL:
            SketchItem sketchItem = (SketchItem) sel.getElement();
            // The selection is cleared and the notification sent only if the document reports that
            // the symbol was removed.
            if (doc.removeSymbol(sketchItem)) {
                doc.setSelection(null);
                BaseSketchController.notifyMode(this, "dvModeSelect:SURS");
            }
            break;
        }
        // After any branch that leaves nothing selected, a notification tells listeners there is
        // no selection.
        if (doc.getSelection() == null) {
            BaseSketchController.notifyMode(this, "dvMode:ONM");
        }
    }

    /**
     * The selection is cleared and events fired only when the document actually removed the label,
     * so a second call for the same label does nothing.
     */
    private void deleteLabel(dvLabel label) {
        dvDocument doc = getDocument();
        if (doc.removeLabel(label)) {
            doc.setSelection(null);
            BaseSketchController.notifyMode(this, "dvModeSelect:SURL");
            BaseSketchController.dispatchEvent(this, "dvModeLabel:DL", label);
        }
    }

    /**
     * WALL_END falls through with otherEnd true; WALL_START and WALL_MID use false. The cursor
     * moves to that end's point and the neighbour at that end is preferred, with the other end as
     * a fallback. The neighbour is found before the wall is removed. The new selection keeps the
     * old selection type.
     */
    private void selectWallOtherEnd(Wall wall, dvSelection.Type type) {
        dvDocument doc = getDocument();
        boolean otherEnd = false;

        switch (type) {
        case WALL_END:
            otherEnd = true;
        case WALL_START:
        case WALL_MID:
            final Wall.WallEnd end = wall.getEnd(otherEnd);
            if (end != null) {
                doc.setCursor(end.getPoint());
            }

            Wall neighbor = wall.getNeighbor(otherEnd);
            if (neighbor == null) {
                neighbor = wall.getNeighbor(!otherEnd);
            }

            doc.removeWall(wall);
            if (neighbor != null) {
                doc.setSelection(new dvSelection(neighbor, type));
            } else {
                doc.setSelection(null);
            }
            BaseSketchController.notifyMode(this, "dvModeSelect:SURW");
        }
    }

    /**
     * Draws a boxed highlight behind label text in overlay coordinates. It measures the text,
     * centres the box horizontally on the render position, grows it by 0.4 document units, and
     * rotates it about the position by the label's rotation. It then draws shadow, fill and
     * outline, and passes the four rotated corners to the label's handle drawing. The paint
     * argument is used only to measure the text.
     */
    private void drawLabelHighlight(dvLabel label, CanvasTransform xform, Canvas canvas, Paint paint, int fillColor, boolean draft) {
        PointF pos = label.getRenderPosition();
        xform.overlayTransformPoint(pos);
        String text = label.getText();
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        RectF rect = new RectF(bounds);
        // getTextBounds is relative to the text origin, so offsetting by pos places the box on the
        // baseline. Example: text width 40 at pos.x 100 gives left 80 and right 120.
        rect.offset(pos.x - 0.5F * rect.width(), pos.y);
        if (draft) {
            rect.left = padLabelRect(xform, rect).left;
        }
        // The negative inset grows the box. With a combined x scale of 10, each side moves out by
        // 4 pixels.
        float inset = -0.4F * CanvasTransform.getScaleX(xform.getCombinedMatrix());
        rect.inset(inset, inset);
        Path path = new Path();
        path.moveTo(rect.left, rect.top);
        path.lineTo(rect.right, rect.top);
        path.lineTo(rect.right, rect.bottom);
        path.lineTo(rect.left, rect.bottom);
        path.close();
        Matrix matrix = new Matrix();
        // The matrix stays identity when rotation is 0, so mapping the corners below leaves them
        // unchanged.
        if (label.getRotation() != 0) {
            matrix.postRotate(label.getRotation(), pos.x, pos.y);
            path.transform(matrix);
        }

        // A fresh Paint is built so the shadow and colours do not change the caller's text paint.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShadowLayer(0.4F * CanvasTransform.getScaleX(xform.getCombinedMatrix()),
                             0.1F * CanvasTransform.getScaleX(xform.getCombinedMatrix()),
                             0.1F * CanvasTransform.getScaleY(xform.getCombinedMatrix()),
                             Color.BLACK);
        canvas.drawPath(path, paint);
        paint.clearShadowLayer();
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
        paint.setColor(ColorPalette.GRAY_DARK);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

        PointF p1 = new PointF(rect.left, rect.top);
        PointF p2 = new PointF(rect.right, rect.top);
        PointF p3 = new PointF(rect.left, rect.bottom);
        PointF p4 = new PointF(rect.right, rect.bottom);

        // The corners are mapped through the same rotation as the path, so handles land on the
        // visible rotated box.
        GeometryMath.mapPoint(matrix, p1);
        GeometryMath.mapPoint(matrix, p2);
        GeometryMath.mapPoint(matrix, p3);
        GeometryMath.mapPoint(matrix, p4);

        label.drawHandles(canvas, xform, p1, p2, p3, p4);
    }

    /**
     * Only the selected label gets a highlight drawn under its text. An actively dragged label
     * uses the moving colour first, then a label under handle resize or rotation, then the plain
     * selected colour.
     */
    @Override
    protected void drawLabel(dvLabel label, CanvasTransform transform, Canvas canvas, boolean draft) {
        dvDocument doc = getDocument();
        if (doc == null) {
            return;
        }

        dvSelection sel = doc.getSelection();
        // Compares the element by identity, so only this label object counts as selected.
        boolean selected = sel != null && doc.getSelection().getElement() == label;
        boolean moving = label == m_DragLabel && m_DragLabelActive;
        boolean rotating = label == m_ResizedLabel;

        if (selected) {
            int fillColor;

            if (moving) {
                fillColor = ColorPalette.PEACH;
            } else if (rotating) {
                fillColor = ColorPalette.CREAM;
            } else {
                fillColor = ColorPalette.YELLOW_LIGHT;
            }

            drawLabelHighlight(label, transform, canvas, getLabelPaint(label), fillColor, draft);
            super.drawLabel(label, transform, canvas, draft);
        } else {
            super.drawLabel(label, transform, canvas, draft);
        }
    }

    /**
     * Acts only when a wall is selected at its middle. The angle in degrees becomes a direction
     * vector, and the wall's sideOf result chooses the side. With a typed non-negative length,
     * that text is sent as the new value, negated for side -1. Without one, a side-specific
     * notification is sent. Example: a typed "5" with side -1 dispatches "-5". A side of 0 does
     * nothing.
     */
    private void rotateSelectedWall(float angle) {
        dvDocument doc = getDocument();
        if (doc == null || doc.getSelection() == null) {
            return;
        }

        dvSelection sel = doc.getSelection();
        if (sel.getType() == null ||
            !sel.getType().equals(dvSelection.Type.WALL_MID)) {
            return;
        }

        MeasurementUnit formatter = getUnitFormatter();
        // A copy of the typed text is taken before the document string is cleared below.
        String sText = new String(doc.getLengthString());
        Float value = formatter.parseValue(sText);
        // Zero counts as a value here, so "0" is dispatched and not treated as missing.
        boolean hasValue = value != null && value >= 0;

        Wall wall = (Wall) sel.getElement();
        double a = angle * Math.PI / 180.0;
        float normalX = (float) Math.cos(a);
        float normalY = (float) Math.sin(a);
        int side = wall.sideOf(new Offset(normalX, normalY));
        if (side == 1) {
            if (!hasValue) {
                BaseSketchController.notifyMode(this, "dvModeSelect:IAH");
            } else {
                doc.setLengthString("");
                updateSelectionStatus();
                BaseSketchController.dispatchEvent(this, "dvModeSelect:SAH", sText);
            }
        } else if (side == -1) {
            if (!hasValue) {
                BaseSketchController.notifyMode(this, "dvModeSelect:DAH");
            } else {
                doc.setLengthString("");
                updateSelectionStatus();
                BaseSketchController.dispatchEvent(this, "dvModeSelect:SAH", "-" + sText);
            }
        }
    }

    /**
     * Delegates the hit test to the base lookup, passing whether a long tap has happened yet, and
     * applies the result.
     */
    private void selectAtPoint(Context context, PointF point) {
        dvDocument doc = getDocument();
        if (doc != null) {
            applySelection(doc, selectAtPoint(point, m_bObjectCreated));
        }
    }

    /**
     * Stores the new selection and sends one mode notification per selection type; an unknown type
     * throws. When something is already selected, a hit on an area with fewer than 2 walls counts
     * as selecting nothing.
     */
    private void applySelection(dvDocument document, dvSelection selection) {
        if (document != null && document.getSelection() != null && selection != null) {
            SketchElement item = selection.getElement();
            if (item != null && item instanceof dvArea) {
                dvArea area = (dvArea) item;
                if (area.countWalls() < 2) {
                    selection = null;
                }
            }
        }
        document.setSelection(selection);
        if (selection == null) {
            BaseSketchController.notifyMode(this, "dvMode:ONM");
        } else {
            switch (selection.getType()) {
            case WALL_START:
            case WALL_END:
                BaseSketchController.notifyMode(this, "dvMode:OALPM");
                break;

            case WALL_MID:
                BaseSketchController.notifyMode(this, "dvMode:OAM");
                break;

            case LABEL:
                BaseSketchController.notifyMode(this, "dvMode:ORPM");
                break;

            case SYMBOL:
                BaseSketchController.notifyMode(this, "dvMode:ORDPM");
                break;

            case AREA:
                BaseSketchController.notifyMode(this, "dvMode:OAO");
                break;

            default:
                throw new IllegalArgumentException("Bad selection type");
            }
        }
        // Runs for every outcome, including an empty selection, so the status display always
        // matches the stored selection.
        updateSelectionStatus();
    }

    private boolean isWallType(dvSelection.Type type) {
        return type == dvSelection.Type.WALL_END ||
               type == dvSelection.Type.WALL_MID ||
               type == dvSelection.Type.WALL_START;
    }

    /**
     * Moves the armed area drag by one offset: each collected area, then the linked symbols and
     * labels, and finally the dragged area itself. The cursor is tested against wall points before
     * each area moves, so it is compared with the old positions. It is moved at most once even if
     * several areas share that point. m_bBusy is then set so the area draws as moving.
     */
    private void moveSelectedArea(dvDocument doc, Offset offset) {
        if (m_DragArea == null) {
            return;
        }
        dvDocument.disableEvents();

        boolean moved = false;
        for (dvArea area : m_DragWallAreas) {
            if (!moved) {
                moved = nudgeAreaWalls(doc, area, offset);
            }
            doc.moveArea(area, offset);
        }
        for (SketchItem symbol : m_DragSymbols) {
            doc.moveSymbol(symbol, offset, false);
        }
        for (dvLabel label : m_DragLabels) {
            doc.moveLabel(label, offset, false);
        }
        if (!moved) {
            nudgeAreaWalls(doc, m_DragArea, offset);
        }
        dvDocument.linker();
        doc.moveArea(m_DragArea, offset);

        m_bBusy = true;
    }

    /**
     * After base setup, announces this mode and sends the localized selection hint as an event.
     */
    @Override
    public void initFromContext(Context context) {
        super.initFromContext(context);
        BaseSketchController.notifyMode(this, "dvMode:SSB");
        String select = context.getResources().getString(StringIds.selectModeHint);
        BaseSketchController.dispatchEvent(this, "dvMode:SHT", select);
    }

    /**
     * Fills the area drag fields. For an EXTERNAL area it collects areas labelled with its guid,
     * then one further level labelled with those areas' guids. Deeper levels are not collected.
     * Other wall types get an empty list. Labels and symbols tied to the area or any collected
     * area are then gathered.
     */
    private void collectAreaParts(dvDocument doc, dvArea area) {
        m_DragArea = area;
        m_DragWallAreas = new ArrayList<>();
        if (area.getWallType() == dvArea.WallType.EXTERNAL) {
            AreaCollector wallCollector = new AreaCollector(area);
            doc.accept(wallCollector);
            m_DragWallAreas = wallCollector.getAreas();
            List<dvArea> areas = new ArrayList<>();

            for (dvArea wallArea : m_DragWallAreas) {
                wallCollector = new AreaCollector(wallArea);
                doc.accept(wallCollector);
                areas.addAll(wallCollector.getAreas());
            }
            if (!areas.isEmpty()) {
                m_DragWallAreas.addAll(areas);
            }
        }

        LabelSymbolCollector labelSymbolCollector = new LabelSymbolCollector(m_DragArea);
        if (m_DragWallAreas != null) {
            labelSymbolCollector.setAreas(m_DragWallAreas);
        }
        doc.accept(labelSymbolCollector);

        m_DragLabels = labelSymbolCollector.getLabels();
        m_DragSymbols = labelSymbolCollector.getSymbols();
    }

    /**
     * Relinks the label to the guid of the nearest area, or to null if none is found, and
     * dispatches the area found.
     */
    private void refreshLabelText(dvDocument doc, dvLabel label) {
        SketchElement item = doc.findNearestArea(label, false);
        label.setLabel(item != null ? item.getGuid() : null);
        BaseSketchController.dispatchEvent(this, "dvMode:AUAL", item);
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        drawContent(canvas);
    }

    /**
     * Chooses one of four styles. The selected wall gets its measurement, an angle marker at the
     * active corner and, for external walls, its wall label. Other walls of a different area are
     * outlined while a wall is selected. Walls of the selected wall's area are highlighted. With
     * no wall selected, every wall draws normally.
     */
    @Override
    protected void drawWall(Wall wall, CanvasTransform xform, Canvas canvas) {
        dvDocument doc = getDocument();
        if (doc == null) {
            return;
        }

        dvSelection sel = doc.getSelection();
        boolean selected = sel != null && sel.getElement() == wall;
        boolean wallSelected = sel != null && sel.getElement() instanceof Wall;
        boolean sameArea = wallSelected && ((Wall) sel.getElement()).getArea() == wall.getArea();

        if (selected) {
            // atStart is true for WALL_START and WALL_MID; only WALL_END measures from the other
            // end.
            boolean atStart = sel.getType() != dvSelection.Type.WALL_END;
            dvSelection.Type type = sel.getType();
            dvSelection.Type midType = dvSelection.Type.WALL_MID;
            drawWallMeasure(wall, xform, canvas, atStart, type == midType);
            if (sel.getType() != midType) {
                // Show the angle between this wall and the other wall of its area at the active corner
                Wall.WallEnd end = wall.getEnd(!atStart);
                PointHolder corner = end.getCorner();
                Set<Wall> walls = doc.getWallsForPoint(corner);
                List<Wall> areaWalls = new ArrayList<>();
                for (Wall other : walls) {
                    if (other.getArea() == wall.getArea()) {
                        areaWalls.add(other);
                    }
                }
                // The marker needs exactly two walls of this area at the corner; with one, or
                // three or more, no angle is drawn.
                if (areaWalls.size() == 2) {
                    Wall first = areaWalls.get(0);
                    Wall neighbor = first == wall ? areaWalls.get(1) : first;
                    Wall.WallEnd farEnd = wall.getOtherEnd(end);
                    Wall.WallEnd neighborFarEnd = neighbor.getOtherEnd(end);
                    if (farEnd != null && neighborFarEnd != null) {
                        PointHolder farCorner = farEnd.getCorner();
                        PointHolder neighborFarCorner = neighborFarEnd.getCorner();
                        // Both legs start at the shared corner and point to each wall's far
                        // corner, so the marker spans the angle between the two walls.
                        Offset leg = new Offset(corner.getPoint(), farCorner.getPoint());
                        Offset neighborLeg = new Offset(corner.getPoint(), neighborFarCorner.getPoint());
                        drawAngleMarker(xform, corner.getPoint(), leg, neighborLeg, canvas);
                    }
                }
            }
            if (wall.getWallType() == dvArea.WallType.EXTERNAL) {
                super.drawWallLabel(wall, xform, canvas);
            }
        } else if (wallSelected && !sameArea) {
            drawWallOutline(wall, xform, canvas);
        } else if (sameArea) {
            super.drawWallHighlight(wall, xform, canvas);
        } else {
            super.drawWall(wall, xform, canvas);
        }
    }

    /**
     * Handles one key press identified by a resource integer. New input is appended to the
     * document's length string, and that text is parsed both as a length by the unit formatter and
     * as an angle. Enter applies the text to the selection, Backspace edits it or deletes the
     * selection, direction keys nudge or rotate, and the wall-mode key asks to switch modes.
     */
    @Override
    public void onModeChanged(Context context, int mode) {
        Resources res = context.getResources();
        dvDocument doc = getDocument();
        if (doc == null) {
            return;
        }

        dvSelection sel = doc.getSelection();
        String entry = appendInputKey(context, mode);
        if (entry != null) {
            doc.setLengthString(entry);
        }

        boolean isDecimal = false;
        MeasurementUnit formatter = getUnitFormatter();
        String sText = new String(doc.getLengthString());
        Float value = formatter.parseValue(sText);
        float fl = 0.0F;
        // isDecimal and isFeet are both true exactly when the parsed value is positive; isInches
        // is true only for zero.
        if (value != null && value > 0) {
            isDecimal = true;
            fl = value.floatValue();
        }
        boolean isFeet = false;
        boolean isInches = false;
        if (value != null) {
            if (value > 0.0F) {
                isFeet = true;
            } else if (value == 0.0F) {
                isInches = true;
            }
        }

        boolean isValidAngle = false;
        String angleString = null;
        Float angle = null;
        try {
            angleString = sText;
            // Only the text before the first apostrophe is read as an angle. Example: "12'6" gives
            // 12, which passes the 0 to 360 check. Text that does not parse leaves the angle
            // invalid.
            if (angleString.contains("'")) {
                angleString = angleString.substring(0, angleString.indexOf("'"));
            }
            angle = Float.valueOf(angleString);
            isValidAngle = angle >= 0 && angle <= 360.0F;
        } catch (NumberFormatException e) {
            // Ignore
        }

        updateSelectionStatus();

        if (res.getInteger(Dimens.keyEnter) == mode && sel != null) {
            switch (sel.getType()) {
            // A wall selected at its middle sends the typed text unchecked; the receiver has to
            // validate it.
            case WALL_MID:
                doc.setLengthString("");
                updateSelectionStatus();
                BaseSketchController.dispatchEvent(this, "dvModeSelect:SAH", sText);
                BaseSketchController.notifyMode(this, "dvModeSelect:ACS");
                break;

            case LABEL:
                if (isValidAngle) {
                    doc.setLengthString("");
                    BaseSketchController.dispatchEvent(this, "dvModeSelect:SLR", angleString);
                }
                break;

            case SYMBOL:
                // Both checks read the same text, so a positive number such as "45" is dispatched
                // as a rotation and as a size. sText keeps the text after the document string is
                // cleared.
                if (isValidAngle) {
                    doc.setLengthString("");
                    BaseSketchController.dispatchEvent(this, "dvModeSelect:SSR", angleString);
                }
                if (isDecimal || isFeet) {
                    doc.setLengthString("");
                    BaseSketchController.dispatchEvent(this, "dvModeSelect:SSS", sText);
                }
                break;

            case WALL_START:
                if (isValidAngle) {
                    doc.setLengthString("");
                    updateSelectionStatus();
                    BaseSketchController.dispatchEvent(this, "dvModeSelect:SWA", angleString);
                }
                if (isDecimal || isFeet) {
                    doc.setLengthString("");
                    updateSelectionStatus();
                    BaseSketchController.dispatchEvent(this, "dvModeSelect:ASWLS", sText);
                }
                break;

            case WALL_END:
                if (isValidAngle) {
                    doc.setLengthString("");
                    updateSelectionStatus();
                    BaseSketchController.dispatchEvent(this, "dvModeSelect:SWA", angleString);
                }
                if (isDecimal || isFeet) {
                    doc.setLengthString("");
                    updateSelectionStatus();
                    BaseSketchController.dispatchEvent(this, "dvModeSelect:ASWLE", sText);
                }
                break;
            }
        }

        // With typed text, Backspace drops the last character. With nothing typed, it deletes the
        // current selection.
        if (res.getInteger(Dimens.keyBackspace) == mode) {
            int last = sText.length();
            if (last > 0) {
                sText = sText.substring(0, last - 1);
                doc.setLengthString(sText);
                updateSelectionStatus();
            } else if (sel != null) {
                deleteSelected();
            }
        }

        // angleForResource returns a negative value for keys that are not directions, which skips
        // this block.
        float direction = angleForResource(context, mode);
        if (direction >= 0 && sel != null) {
            // The distance is the typed positive value if there is one, otherwise the formatter's
            // step. Example: typing "3" then a direction key moves 3 units; with nothing typed
            // each press moves one step.
            float dist = isDecimal ? fl : formatter.getStep();
            Offset delta = new Offset(direction);
            delta.scale(dist);

            switch (sel.getType()) {
            case WALL_MID:
                rotateSelectedWall(direction);
                break;

            case AREA:
                // Repeats the moveSelectedArea sequence as a one-off move, without disabling
                // events or setting m_bBusy. clearSelectionState then closes the area and drops
                // the drag fields, so no drag stays armed.
                collectAreaParts(doc, (dvArea) sel.getElement());

                boolean moved = false;
                for (dvArea a : m_DragWallAreas) {
                    if (!moved) {
                        moved = nudgeAreaWalls(doc, a, delta);
                    }
                    doc.moveArea(a, delta);
                }

                for (SketchItem symbol : m_DragSymbols) {
                    doc.moveSymbol(symbol, delta, false);
                }

                for (dvLabel label : m_DragLabels) {
                    doc.moveLabel(label, delta, false);
                }

                if (!moved) {
                    nudgeAreaWalls(doc, m_DragArea, delta);
                }
                doc.moveArea(m_DragArea, delta);

                // The typed text is cleared only when it was used as the distance.
                if (isDecimal) {
                    doc.setLengthString("");
                }
                BaseSketchController.notifyMode(this, "dvModeSelect:SUM");
                clearSelectionState();
                break;

            case LABEL:
                dvLabel label = (dvLabel) sel.getElement();
                doc.moveLabel(label, delta, true);
                // An area label carries the area's dimension label with it so the two stay
                // together.
                if (label.getArea() != null && label == label.getArea().getAreaLabel()) {
                    doc.moveLabel(label.getArea().getDimensionLabel(), delta, true);
                }
                if (isDecimal) {
                    doc.setLengthString("");
                }
                final dvLabel p = label;
                final dvDocument doc2 = doc;
                // Locking, name linking and relinking to the nearest area are posted to run after
                // the current key event has been handled.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        p.setLocked(true);
                        doc2.linkAreaNames();
                        boolean value = doc2 != null;
                        if (value) {
                            refreshLabelText(doc2, p);
                        }
                        if (!value) {
                            BaseSketchController.dispatchEvent(SelectionMode.this, "dvMode:AUAL", null);
                        }
                    }
                });
                BaseSketchController.notifyMode(this, "dvModeSelect:SUM");
                BaseSketchController.notifyMode(this, "dvMode:IV");
                break;

            case SYMBOL:
                SketchItem symbol = (SketchItem) sel.getElement();
                doc.moveSymbol(symbol, delta, true);
                if (isDecimal) {
                    doc.setLengthString("");
                }
                BaseSketchController.notifyMode(this, "dvModeSelect:SUM");
                break;

            case WALL_START:
            case WALL_END:
                Wall wall = (Wall) sel.getElement();
                // The cursor is tested against the wall's points before the wall moves, so it
                // follows the wall only if it was on one of them.
                nudgeWallPoint(doc, wall, delta);
                doc.moveWall(wall, delta);
                if (isDecimal) {
                    doc.setLengthString("");
                }
                BaseSketchController.notifyMode(this, "dvModeSelect:SUM");
                break;
            }
        }

        if (res.getInteger(Dimens.keyWallMode) == mode) {
        	BaseSketchController.notifyMode(this, "dvModeWall:ACMWTT");
        }
    }

    /**
     * Tries each wall of the given area in turn and stops at the first one whose point matched the
     * cursor; returns whether the cursor moved.
     */
    protected boolean nudgeAreaWalls(dvDocument doc, dvArea m_DragArea, Offset delta) {
        boolean moved = false;
        for (Wall wall : m_DragArea.iterateWalls()) {
            moved = nudgeWallPoint(doc, wall, delta);
            if (moved) {
                break;
            }
        }
        return moved;
    }

    /**
     * Moves the cursor by delta only if it lies within 0.001 units of either wall corner or of the
     * midpoint. The result tells callers not to move it again for the same offset.
     */
    protected boolean nudgeWallPoint(dvDocument doc, Wall wall, Offset delta) {
        boolean moved = false;
        PointF point = doc.getCursor();
        if (GeometryMath.distance(point, wall.getEnd(true).getCorner().getPoint()) < 0.001F ||
            GeometryMath.distance(point, wall.getEnd(false).getCorner().getPoint()) < 0.001F ||
            GeometryMath.distance(point, wall.getMidpoint()) < 0.001F) {
            point.offset(delta.x, delta.y);
            doc.setCursor(point);
            moved = true;
        }
        return moved;
    }

    /**
     * Arms a gesture for the current selection and does nothing during a pinch. An area starts a
     * drag with all its parts. A label or symbol starts a resize or rotation when a handle is hit,
     * otherwise a drag. Drag start points are stored in document coordinates; handle hit tests use
     * the screen point.
     */
    @Override
    public void onTap(Context context, PointF point) {
        dvDocument doc = getDocument();
        if (doc != null) {
            dvSelection sel = doc.getSelection();
            if (isPinching()) {
                return;
            }
            sel = doc.getSelection();
            if (sel != null && sel.getType() == dvSelection.Type.AREA) {
                    PointF temp = new PointF(point.x, point.y);
                    // The screen point is mapped back to document space so later offsets match
                    // document geometry.
                    doc.getTransform().inverseTransformPoint(temp);
                    collectAreaParts(doc, (dvArea) sel.getElement());
                    m_DragStart = temp;
                    BaseSketchController.notifyMode(this, "dvMode:IV");
            } else if (sel != null && sel.getType() == dvSelection.Type.LABEL) {
            	dvHandles.dvHandle handle = ((dvLabel)sel.getElement()).getHandleAt(point);
            	if (handle != dvHandles.dvHandle.HANDLE_NONE) {
                    Log.d("Label", "handle="+handle);
                    m_ResizedLabel = (dvLabel) sel.getElement();
                    m_LabelDragHandle = handle;
            	    if (m_ResizedLabel.getArea() != null) {
            	        // Only when the label is its area's area label is the dimension label's
            	        // offset stored, for use while rotating.
            	        if (m_ResizedLabel == m_ResizedLabel.getArea().getAreaLabel()) {
            	            dvLabel label = m_ResizedLabel.getArea().getDimensionLabel();
            	            PointF center = m_ResizedLabel.getPosition();
            	            PointF text = label.getPosition();
            	            m_LabelOffX = text.x - center.x;
            	            m_LabelOffY = text.y - center.y;
            	        }
            	    }

                    PointF temp = new PointF(point.x, point.y);
                    doc.getTransform().inverseTransformPoint(temp);
            	    // Example: label rotation 30 and pointer angle 100 give m_LabelAngle0 70. If
            	    // the pointer then reaches 110, the rotation becomes 40, so the label turns
            	    // with the pointer without jumping.
            	    m_LabelD0 = new Offset(temp, m_ResizedLabel.getRenderPosition()).angle();
            	    m_LabelAngle0 = m_LabelD0 - m_ResizedLabel.getRotation();

            		BaseSketchController.notifyMode(this, "dvMode:IV");
            	} else {
                    PointF temp = new PointF(point.x, point.y);
                    doc.getTransform().inverseTransformPoint(temp);

                    m_DragLabel = (dvLabel) sel.getElement();
                    m_DragStart = temp;
                    BaseSketchController.notifyMode(this, "dvMode:IV");
            	}
            } else if (sel != null && sel.getType() == dvSelection.Type.SYMBOL) {
            	dvHandles.dvHandle handle = ((SketchItem)sel.getElement()).getHandleAt(point);
            	if (handle != dvHandles.dvHandle.HANDLE_NONE) {
                    Log.d("Symbol", "handle="+handle);
            		m_ResizedSymbol = (SketchItem) sel.getElement();
            		// A snapshot at the press, so each update scales from these values and not
            		// from the last update.
            		m_SymbolStartScaleX = m_ResizedSymbol.getScaleX();
            		m_SymbolStartScaleY = m_ResizedSymbol.getScaleY();
                    m_SymbolCenter = m_ResizedSymbol.getPosition();
                    m_SymbolOriginalHeight = m_ResizedSymbol.getScaledHeight();
                    m_SymbolOriginalWidth = m_ResizedSymbol.getScaledWidth();
                    m_SymbolDragHandle = handle;
                    m_SymbolStartLength = m_ResizedSymbol.getHandleDistance(handle);
            		BaseSketchController.notifyMode(this, "dvMode:IV");
            	} else {
                    PointF temp = new PointF(point.x, point.y);
                    doc.getTransform().inverseTransformPoint(temp);

                    m_DragSymbol = (SketchItem) sel.getElement();
                    m_DragStart = temp;
                    BaseSketchController.notifyMode(this, "dvMode:IV");
            	}
            } else if (sel != null) {
                isWallType(sel.getType());
            }
        }
    }

    /**
     * A fling rotates a wall selected at its middle toward the fling direction, only when swipe is
     * enabled in preferences. Other selection types ignore it.
     */
    @Override
    public void onVectorInput(Context context, Offset dest) {
        Log.d("Sketch", "handleTouchFling: angle=" + dest.angle());
        dvDocument doc = getDocument();
        if (doc == null) {
            return;
        }

        dvSelection sel = doc.getSelection();
        if (sel == null) {
            return;
        }

        switch (sel.getType()) {
        case WALL_MID:
            if (dvPreferences.isSwipeEnabled(context)) {
                rotateSelectedWall(dest.angle());
            }
            break;
        }
    }

    /**
     * Replaces the shape registry's contents with the item. For an area with includeContents, it
     * also adds the areas labelled with its guid, closing each one. It then marks every symbol and
     * locks every label in the whole document, not only the copied ones, links area names, and
     * adds the labels and symbols tied to the area. The selection is then cleared and a message
     * for the item type dispatched.
     */
    public void copyItem(SketchElement item, boolean includeContents) {
        ShapeRegistry shapes = ShapeRegistry.getInstance();
        shapes.clear();
        shapes.addItem(item);
        if (includeContents && item instanceof dvArea) {
            dvDocument doc = getDocument();
            if (doc != null) {
                dvArea area = (dvArea) item;
                AreaCollector wallCollector = new AreaCollector(area);
                doc.accept(wallCollector);
                shapes.addAreas(wallCollector.getAreas());
                List<dvArea> areas = wallCollector.getAreas();
                for (dvArea a : areas) {
                    a.setClosed(true);
                }
                // This loop covers all items in the document, so copying changes the marked and
                // locked state of items outside the copied area as well.
                for (SketchElement i : doc.getItems()) {
                    if (i instanceof SketchItem) {
                        ((SketchItem)i).setMarked(true);
                    } else if (i instanceof dvLabel) {
                        ((dvLabel)i).setLocked(true);
                    }
                }
                doc.linkAreaNames();
                LabelSymbolCollector labelSymbolCollector = new LabelSymbolCollector(area);
                doc.accept(labelSymbolCollector);
                shapes.addLabels(labelSymbolCollector.getLabels());
                shapes.addShapes(labelSymbolCollector.getSymbols());
            }
        }
        dvDocument doc = getDocument();
        if (doc != null) {
            doc.setSelection(null);
            BaseSketchController.notifyMode(this, "dvMode:ONM");
        }
        String message = null;
        if (item instanceof dvArea) {
            message = "Area copied";
        } else if (item instanceof SketchItem) {
            message = "Symbol copied";
        } else if (item instanceof dvLabel) {
            message = "Label copied";
        }
        message += ", long press to paste";
        BaseSketchController.dispatchEvent(this, "dvMode:SSBM", message);
    }

    /**
     * A pinch cancels any gesture so pinch movement is not read as a drag or resize. It does not
     * close the dragged area or reset m_bBusy, as clearSelectionState would.
     */
    @Override
    public boolean onPinchScale(Context context, PointF center, PointF stretch,
                                PointF newCenter, PointF newStretch) {
        m_DragArea = null;
        m_DragWallAreas = null;
        m_DragLabels = null;
        m_DragSymbols = null;
        m_DragStart = null;
        m_DragSymbol = null;
        m_ResizedSymbol = null;
        m_SymbolDragHandle = null;
        m_SymbolCenter = null;
        m_DragLabel = null;
        m_ResizedLabel = null;
        m_LabelDragHandle = null;
        return super.onPinchScale(context, center, stretch, newCenter, newStretch);
    }

    /**
     * Applies one pointer update to the armed gesture, checked in this order: area drag, label
     * drag, symbol drag, symbol resize, label resize. With none armed, the base class handles the
     * event. Only the first armed gesture acts.
     */
    @Override
    public boolean onDoubleTap(Context context, PointF center, PointF double_tap) {
        boolean handled = false;
        if (m_DragArea != null) {
            resetPinch(context);

            dvDocument doc = getDocument();
            if (doc == null) {
                return handled;
            }
            PointF temp = new PointF(double_tap.x, double_tap.y);
            doc.getTransform().inverseTransformPoint(temp);

            // The offset is taken from the last stored point, and the point is replaced
            // afterwards, so each update moves only by the new distance.
            Offset delta = new Offset(m_DragStart, temp);
            moveSelectedArea(doc, delta);
            m_DragStart = temp;
            handled = true;
        } else if (m_DragLabel != null) {
            dvDocument doc = getDocument();
            if (doc == null) {
                return handled;
            }
            PointF temp = new PointF(double_tap.x, double_tap.y);
            doc.getTransform().inverseTransformPoint(temp);

            Offset delta = new Offset(m_DragStart, temp);
            doc.moveLabel(m_DragLabel, delta, true);
            m_DragLabelActive = true;
            if (m_DragLabel.getArea() != null) {
                // Moving an area label also moves its dimension label by the same offset.
                if (m_DragLabel == m_DragLabel.getArea().getAreaLabel()) {
                    doc.moveLabel(m_DragLabel.getArea().getDimensionLabel(), delta, true);
                }
            }
            m_DragStart = temp;
            handled = true;
        } else if (m_DragSymbol != null) {
            dvDocument doc = getDocument();
            if (doc == null) {
                return handled;
            }
            PointF temp = new PointF(double_tap.x, double_tap.y);
            doc.getTransform().inverseTransformPoint(temp);

            Offset delta = new Offset(m_DragStart, temp);
            doc.moveSymbol(m_DragSymbol, delta, true);
            m_DragSymbolActive = true;
            m_DragStart = temp;
            handled = true;
        } else if (m_ResizedSymbol != null) {
            dvDocument doc = getDocument();
            if (doc == null) {
                return handled;
            }

        	// The resize length is measured in screen space with main, while the rotation and new
        	// centre work in document space with sub.
        	PointF main = new PointF(double_tap.x, double_tap.y);

        	PointF sub = new PointF(double_tap.x, double_tap.y);
            doc.getTransform().inverseTransformPoint(sub);

            Offset slipNew = new Offset(sub, m_ResizedSymbol.getPosition());

            String status;
        	if (m_SymbolDragHandle == dvHandles.dvHandle.HANDLE_ROTATE) {
        	    // Rotation comes from the direction between the pointer and the symbol centre,
        	    // minus 90 degrees.
        	    m_ResizedSymbol.setRotation(slipNew.angle() - 90.0F);
        	    status = "dvModeSelect:ASA";
        	} else {
                double length = m_ResizedSymbol.distanceToHandle(main, m_SymbolDragHandle);
        	    // Example: start handle distance 50 and current distance 75 give ratio 1.5, so a
        	    // start x scale of 2 becomes 3.
        	    float ratio = (float) (length / m_SymbolStartLength);
        	    float newScaleX = ratio * m_SymbolStartScaleX;
        	    boolean defined = false;
        	    // Crossing either limit, 0.25 or 20, sets defined; after that neither scale nor
        	    // position is changed on this update.
        	    if (newScaleX > 20.0F) {
        	        defined = true;
        	        newScaleX = 20.0F;
        	    }
        	    if (newScaleX < 0.25F) {
        	        defined = true;
        	        newScaleX = 0.25F;
        	    }
        	    float newScaleY = ratio * m_SymbolStartScaleY;
        	    if (newScaleY > 20.0F) {
        	        defined = true;
        	    } else if (newScaleY < 0.25F) {
        	        defined = true;
        	        newScaleY = 0.25F;
        	    }

        	    boolean checkH = m_SymbolDragHandle == dvHandles.dvHandle.HANDLE_TOPMID ||
        	    		m_SymbolDragHandle == dvHandles.dvHandle.HANDLE_BOTTOMMID;
        	    boolean checkW = m_SymbolDragHandle == dvHandles.dvHandle.HANDLE_RIGHTMID ||
				    		m_SymbolDragHandle == dvHandles.dvHandle.HANDLE_LEFTMID;
        		// Edge handles scale one axis only; corner handles and any other handle scale
        		// both.
        		if (!checkW && !checkH) {
        			checkH = true;
        			checkW = true;
        		}

        	    // Shift of the centre along the symbol's own axes, signed by the dragged handle
        	    double scaleDelta = ratio - 1.0F;
        	    // The centre moves by half the size change on each axis, with signs set by the
        	    // handle below. Example: width 4 and ratio 1.5 give dx 1.
        	    double dx = m_SymbolOriginalWidth * 0.5 * scaleDelta;
        	    double dy = m_SymbolOriginalHeight * 0.5 * scaleDelta;
        	    status = "dvModeSelect:ASND";

        	    switch (m_SymbolDragHandle) {
        	    // HANDLE_TOPLEFT falls through to negate both axes. HANDLE_TOPMID falls through to
        	    // HANDLE_BOTTOMMID, and HANDLE_LEFTMID to HANDLE_RIGHTMID, so those pairs share
        	    // the zeroing and status. Unlisted handles produce no shift and no status.
        	    case HANDLE_TOPLEFT:
        	    	dx = -dx;
        	    case HANDLE_TOPRIGHT:
        	    	dy = -dy;
        	    	break;
        	    case HANDLE_TOPMID:
        	    	dy = -dy;
        	    case HANDLE_BOTTOMMID:
        	    	status = "dvModeSelect:ASHD";
        	    	dx = 0;
        	    	break;
        	    case HANDLE_LEFTMID:
        	    	dx = -dx;
        	    case HANDLE_RIGHTMID:
        	    	status = "dvModeSelect:ASWD";
        	    	dy = 0;
        	    	break;
        	    case HANDLE_BOTTOMRIGHT:
        	    	break;
        	    case HANDLE_BOTTOMLEFT:
        	    	dx = -dx;
        	    	break;
        	    default:
        	    	dy = 0;
        	    	dx = 0;
        	    	status = null;
        	    	break;
        	    }

       			if (checkW && !defined) {
        	        m_ResizedSymbol.setScaleX(newScaleX);
       			}
       			if (checkH && !defined) {
        	        m_ResizedSymbol.setScaleY(newScaleY);
       			}

    	        if (!defined) {
                    double tilt = Math.toRadians(m_ResizedSymbol.getRotation());
        	    	// The shift is rotated from the symbol's own axes into document axes. Example:
        	    	// at 90 degrees, a shift of (1, 0) becomes (0, 1).
        	    	double rotatedX = Math.cos(tilt) * dx - Math.sin(tilt) * dy;
        	    	double rotatedY = dx * Math.sin(tilt) + dy * Math.cos(tilt);

        	    	// The centre is offset from the position stored at the press, so repeated
        	    	// updates do not drift.
        	    	PointF newCenter = new PointF(m_SymbolCenter.x + (float) rotatedX, m_SymbolCenter.y + (float) rotatedY);
        	    	m_ResizedSymbol.setPosition(newCenter);
    	        }
        	}
        	m_ResizedSymbol.setMarked(true);
        	if (status != null) {
        	    BaseSketchController.notifyMode(this, status);
        	}
            BaseSketchController.notifyMode(this, "dvMode:IV");
            BaseSketchController.dispatchEvent(this, "dvMode:URDPM", doc.getSelection());
            handled = true;
        } else if (m_ResizedLabel != null) {
            dvDocument doc = getDocument();
            if (doc == null) {
                return handled;
            }

        	PointF sub = new PointF(double_tap.x, double_tap.y);
            doc.getTransform().inverseTransformPoint(sub);

            Offset slipNew = new Offset(sub, m_ResizedLabel.getRenderPosition());
            PointF temp = new PointF(center.x, center.y);
            doc.getTransform().inverseTransformPoint(temp);

        	// Only the rotate handle changes a label here; other handles only lock it.
        	if (m_LabelDragHandle == dvHandles.dvHandle.HANDLE_ROTATE) {
        	    float angle = slipNew.angle();
        	    if (m_ResizedLabel.getArea() != null) {
        	        if (m_ResizedLabel == m_ResizedLabel.getArea().getAreaLabel()) {
        	            float delta = angle - m_LabelD0;
        	            dvLabel label = m_ResizedLabel.getArea().getDimensionLabel();
            	        // For an area label, the dimension label is placed relative to the area
            	        // label using the stored offsets and the angle swept since the press, and
            	        // gets the same rotation.
            	        doc.moveLabelByOffset(label, m_ResizedLabel.getPosition(), delta, m_LabelOffX, m_LabelOffY);
            	        label.setRotation(angle - m_LabelAngle0);
        	        }
        	    }
        	    m_ResizedLabel.setRotation(angle - m_LabelAngle0);
        	}
        	m_ResizedLabel.setLocked(true);
            BaseSketchController.notifyMode(this, "dvMode:IV");
            BaseSketchController.dispatchEvent(this, "dvMode:URDPM", doc.getSelection());
            handled = true;
        } else {
            handled = super.onDoubleTap(context, center, double_tap);
        }
        return handled;
    }

    /**
     * Ends the armed gesture; only the first armed one in the chain is finished. An area is
     * snapped, a label is relinked to the nearest area, a symbol resize has its size rounded, and
     * the matching notifications are sent.
     */
    @Override
    public void onPause(Context context) {
        if (m_DragArea != null) {
            dvDocument doc = getDocument();
            CanvasTransform xform = doc.getTransform();
            PointF point = doc.getCursor();
            // A quarter inch in pixels, turned into document units by the inverse scale. Example:
            // xdpi 160 gives 40 pixels, and an inverse scale of 0.05 gives 2 units.
            float radius = 0.25F * CanvasTransform.getDisplayMetrics().xdpi;
            radius *= CanvasTransform.getScaleX(xform.getInverseCombined());
            // The first search uses 0.001 units to find the wall point the cursor sits on; the
            // nudges during the drag keep the cursor on that point. The second search finds the
            // closest point within the quarter-inch radius.
            NearestWallPoint pt = new NearestWallPoint(point, 0.001F, m_DragArea, m_DragWallAreas);
            PointF nearest = pt.getNearest();
            NearestWallPoint pt2 = new NearestWallPoint(point, radius, m_DragArea, m_DragWallAreas);
            PointF nearest2 = pt2.getNearest();
            // A point under the cursor is snapped to the grid within two inches, and the whole
            // area moves by that correction.
            if (nearest != null) {
                radius = 2.0F * CanvasTransform.getDisplayMetrics().xdpi;
                radius *= CanvasTransform.getScaleX(xform.getInverseCombined());
                PointF loc = getView().snapToGrid(xform, nearest, radius);
                if (loc != null) {
                	Offset delta = new Offset(nearest, loc);
                    moveSelectedArea(doc, delta);
                }
            } else if (nearest2 != null) {
            	Offset delta = new Offset(nearest2, point);
                moveSelectedArea(doc, delta);
            } else {
                // With no wall point near the cursor, the top-left of the area's bounds is snapped
                // to the grid.
                RectF rect = m_DragArea.getBounds();
                PointF lower = new PointF(rect.left, rect.top);
                radius = 2.0F * CanvasTransform.getDisplayMetrics().xdpi;
                radius *= CanvasTransform.getScaleX(xform.getInverseCombined());
                PointF loc = getView().snapToGrid(xform, lower, radius);
                if (loc != null) {
                	Offset delta = new Offset(lower, loc);
                    moveSelectedArea(doc, delta);
                }
            }

            clearSelectionState();
            BaseSketchController.notifyMode(this, "dvModeSelect:SUDA");
            BaseSketchController.notifyMode(this, "dvMode:IV");

        } else if (m_DragLabel != null) {
            dvDocument doc = getDocument();
            boolean bValue = false;
            if (doc != null) {
                refreshLabelText(doc, m_DragLabel);
                bValue = true;
            }
            if (!bValue) {
                BaseSketchController.dispatchEvent(this, "dvMode:AUAL", null);
            }
            m_DragLabelActive = false;
            m_DragLabel = null;
            BaseSketchController.notifyMode(this, "dvModeSelect:SUDL");
            BaseSketchController.notifyMode(this, "dvMode:IV");
        } else if (m_DragSymbol != null) {
            m_DragSymbolActive = false;
            m_DragSymbol = null;
            BaseSketchController.notifyMode(this, "dvModeSelect:SUDS");
            BaseSketchController.notifyMode(this, "dvMode:IV");
        } else if (m_ResizedSymbol != null) {
            dvDocument doc = getDocument();
            BoundingBox box = m_ResizedSymbol.getSymbol().getBounds();
            // Scaled width and height are snapped with a 0.1 step and divided by the symbol's base
            // bounds to get scale factors again. Example: base width 2 and a snapped width of 3.1
            // give scale 1.55.
            m_ResizedSymbol.setScaleX(GeometryMath.snapToGrid(m_ResizedSymbol.getScaledWidth(), 0.1F) / box.getWidth());
            m_ResizedSymbol.setScaleY(GeometryMath.snapToGrid(m_ResizedSymbol.getScaledHeight(), 0.1F) / box.getHeight());
            m_ResizedSymbol = null;
            BaseSketchController.dispatchEvent(this, "dvMode:URDPM", doc.getSelection());
            BaseSketchController.notifyMode(this, "dvModeSelect:SUSS");
            BaseSketchController.notifyMode(this, "dvMode:UMRT");
        } else if (m_ResizedLabel != null) {
            dvDocument doc = getDocument();
            m_ResizedLabel = null;
            BaseSketchController.dispatchEvent(this, "dvMode:URDPM", doc.getSelection());
            BaseSketchController.notifyMode(this, "dvMode:UMRT");
        }
    }

    /**
     * An area in an active drag is filled with its wall type's fill colour, and a selected area
     * with its wall type's stroke colour. All other areas use the base fill.
     */
    @Override
    protected void drawAreaFill(dvArea area, CanvasTransform xform, Canvas canvas) {
        dvDocument doc = getDocument();
        if (doc == null) {
            return;
        }

        boolean moving = area == m_DragArea && m_bBusy;
        boolean selected = doc.getSelection() != null && doc.getSelection().getElement() == area;

        if (moving) {
            if (m_FillPaint == null) {
                m_FillPaint = new Paint();
                m_FillPaint.setAntiAlias(true);
            }
            m_FillPaint.setColor(ColorPalette.wallFillColor(area.getWallType()));
            super.drawAreaPath(area, xform, canvas, m_FillPaint);
        } else if (selected) {
            if (m_AreaPaint == null) {
                m_AreaPaint = new Paint();
                m_AreaPaint.setAntiAlias(true);
            }
            m_AreaPaint.setColor(ColorPalette.wallStrokeColor(area.getWallType()));
            super.drawAreaPath(area, xform, canvas, m_AreaPaint);
        } else {
            super.drawAreaFill(area, xform, canvas);
        }
    }

    /**
     * Passes 0 for normal drawing, 1 for a symbol being moved after its first move, and 2 for a
     * symbol under resize.
     */
    @Override
    protected void drawSymbol(SketchItem symbol, CanvasTransform xform, Canvas canvas) {
        int selected = 0;
        if (m_DragSymbol == symbol && m_DragSymbolActive) {
            selected = 1;
        } else if (m_ResizedSymbol == symbol) {
            selected = 2;
        }
        symbol.draw(canvas, xform, selected);
    }

    /**
     * Visitor that gathers labels and symbols tied to an area through their label text, which is
     * compared exactly and case-sensitively with area guids. setAreas must be called before the
     * document accepts the visitor for the extra areas to count.
     */
    private class LabelSymbolCollector extends SketchVisitor {
        private String m_Name;
        private List<dvLabel> m_Labels;
        private List<SketchItem> m_Symbols;
        private List<dvArea> m_Areas;

        public LabelSymbolCollector(dvArea area) {
            m_Name = area.getGuid();
            m_Labels = new ArrayList<>();
            m_Symbols = new ArrayList<>();
        }

        @Override
        void onLabel(dvLabel label) {
            String name = label.getLabel();
            if (name != null && name.compareTo(m_Name) == 0) {
                if (label.getArea() == null) {
                    m_Labels.add(label);
                }
            } else if (m_Areas != null && !m_Areas.isEmpty()) {
                for (dvArea area : m_Areas) {
                    if (name != null && name.compareTo(area.getGuid()) == 0) {
                        m_Labels.add(label);
                    }
                }
            }
        }

        @Override
        void onSketchItem(SketchItem item) {
            String name = item.getLabel();
            if (name != null && name.compareTo(m_Name) == 0) {
                m_Symbols.add(item);
            } else if (m_Areas != null && !m_Areas.isEmpty()) {
                for (dvArea area : m_Areas) {
                    if (name != null && name.compareTo(area.getGuid()) == 0) {
                        m_Symbols.add(item);
                    }
                }
            }
        }

        public List<dvLabel> getLabels() {
            return m_Labels;
        }

        public List<SketchItem> getSymbols() {
            return m_Symbols;
        }

        public void setAreas(List<dvArea> areas) {
            m_Areas = areas;
        }
    }

    /**
     * Visitor that gathers areas whose label matches the given area's guid, ignoring case.
     */
    private class AreaCollector extends SketchVisitor {
        private String m_Name;
        private List<dvArea> m_Areas = new ArrayList<>();
        private boolean m_Hatched = false;

		public AreaCollector(dvArea area) {
            m_Name = area.getGuid();
        }

        @Override
        void onArea(dvArea area) {
            if (LangUtils.stringsEqualIgnoreCase(m_Name, area.getLabel())) {
                if (!area.isHatched()) {
                    m_Areas.add(area);
                } else {
                    if (!m_Hatched) {
                        m_Areas.add(area);
                    }
                }
            }
        }

        public List<dvArea> getAreas() {
            return m_Areas;
        }
    }

    /**
     * A long press only reports on the current selection; a shorter one selects at the point. The
     * base handler runs first in both cases.
     */
    @Override
    public void onLongTap(Context context, PointF tap, boolean longPress) {
        super.onLongTap(context, tap, longPress);
        if (longPress) {
            selectAndNotify(context, tap);
        } else {
            selectAtPoint(context, tap);
        }
        // After the first long tap, later selections pass true to selectAtPoint.
        m_bObjectCreated = true;
    }

    /**
     * Sends the selected label itself as an event; for other selection types, or none, it sends a
     * mode notification instead.
     */
    @Override
    protected void selectAndNotify(Context context, PointF tap) {
        dvDocument doc = getDocument();
        if (doc != null) {
            dvSelection sel = doc.getSelection();
            if (sel != null) {
                if (sel.getType() == dvSelection.Type.LABEL) {
                    BaseSketchController.dispatchEvent(this, "dvModeSelect:LF", sel.getElement());
                } else {
                    BaseSketchController.notifyMode(this, "dvMode:AFC");
                }
            } else {
                BaseSketchController.notifyMode(this, "dvMode:AFS");
            }
        }
    }

    @Override
    public boolean isAreaLocked(dvArea area) {
        dvDocument doc = getDocument();
        if (doc != null && area != null) {
            Wall.WallEnd n1 = area.getFirstVertex();
            Wall.WallEnd n2 = area.findStartVertex();
            // Only an open area with both vertices known can be closed. The gap is rounded to 2
            // decimals and compared with autoCloseLength. If it is small enough, the end being
            // edited is moved onto the other end and the walls are joined. A wall selected at its
            // middle is not closed this way.
            if (n1 == null || n2 == null || !area.isOpen()) {
                return false;
            }
            Offset difference = new Offset(n1.getPoint(), n2.getPoint());
            // Example: a gap of 0.0449 rounds to 0.04 and closes when autoCloseLength is 0.04 or
            // more.
            float distance = GeometryMath.roundTo(difference.length(), 2);
            if (distance <= autoCloseLength) {
                dvSelection sel = doc.getSelection();
                if (sel.getType() == dvSelection.Type.WALL_START) {
                    doc.setWallEndPoint(n2, n1.getPoint());
                } else if (sel.getType() == dvSelection.Type.WALL_END) {
                    doc.setWallEndPoint(n1, n2.getPoint());
                } else {
                    return false;
                }
                joinWalls(n1, n2);
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the wall corner or midpoint nearest to a start point, within a given distance, over
     * one area and a list of further areas. Squared lengths are compared, so no square roots are
     * taken. getNearest returns null when no point lies strictly inside the distance.
     */
    private static class NearestWallPoint {
        private PointF m_Start;
        private float m_SquareDistance;
        private float m_SquareLength;
        private PointF m_Nearest;

        public NearestWallPoint(PointF point, float distance, dvArea area, List<dvArea> areas) {
            m_Start = point;
            // Example: a distance of 0.001 gives a squared limit of 0.000001.
            m_SquareDistance = distance * distance;
            m_Nearest = null;
            m_SquareLength = Float.POSITIVE_INFINITY;
            scanForEndPoints(area);
            for (dvArea wallArea : areas) {
                scanForEndPoints(wallArea);
            }
        }

        private void scanForEndPoints(dvArea area) {
            // Each wall gives three candidates: both end points and the midpoint.
            for (Wall wall : area.iterateWalls()) {
                checkDistance(wall.getEndPoint(true));
                checkDistance(wall.getEndPoint(false));
                checkDistance(wall.getMidpoint());
            }
        }

        private void checkDistance(PointF end) {
            Offset delta = new Offset(m_Start, end);
            float squareLength = delta.lengthSquared();
            // Both comparisons are strict, so for equal distances the first point found is kept.
            if (squareLength < m_SquareDistance) {
                if (squareLength < m_SquareLength) {
                    m_SquareLength = squareLength;
                    m_Nearest = end;
                }
            }
        }

        public PointF getNearest() {
            return m_Nearest;
        }
    }
}
