/*
 * Provides the shared drawing, hit-testing and editing behaviour for the sketch modes of a
 * floor-plan editor; its input hooks such as onTap and onKeysPressed are left empty. Rendering
 * runs through DrawPass visitors that walk the document once per phase (fills, walls and labels,
 * point markers, symbols) and call back into the draw methods, which share scratch points and
 * paints owned by the controller. Hit testing gathers walls, areas, labels and symbols near a
 * point into dvSelection candidates and picks one by type, cycling past the current selection.
 * Area completion closes, subtracts or splits areas and merges wall chains through joinWalls. The
 * static trace flag and trace-area set are shared by every controller, and setView followed by
 * initFromContext must run before anything that formats lengths, names areas or shows the popup.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;

import com.elvobex.util.LangUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Abstract, so only subclasses are instantiated; it also acts as the SelectionPopup listener, so a
 * choice in the popup created by initFromContext comes back through onSelected as a paste at the
 * tapped pixel.
 */
public abstract class BaseSketchController implements SelectionPopup.SelectionListener {
    /**
     * Static, so one listener set serves every controller instance; setListener clears it before
     * adding, leaving at most one entry, and dispatchEvent walks it in insertion order.
     */
    private static LinkedHashSet<SketchListener> listeners;
    /**
     * Reusable points that spare the draw methods an allocation per frame: A to D hold the
     * crosshair arm ends, E the transformed point for circles and vertex markers, F and G the two
     * transformed wall ends. Their values last only until the next draw call that uses the same
     * slot.
     */
    private PointF scratchA;
    private PointF scratchB;
    private PointF scratchC;
    private PointF scratchD;
    private PointF scratchE;
    private PointF scratchF;
    private PointF scratchG;
    /**
     * Baseline path reused by drawWallLabel for the length text; it is reset before each use.
     */
    private Path scratchPath;
    /**
     * Pixel bounds of the last wall length text, measured with dimensionPaint and used to stretch
     * the label path.
     */
    private Rect textBounds;
    /**
     * Screen-space direction of the wall being labelled; first used to decide whether to swap the
     * ends, then rebuilt from the offset ends and scaled to the text width.
     */
    private Offset wallDirection;
    /**
     * Bounds and rectangle of the label text in pixels from drawLabel; labelRect is converted to
     * document units at the end of drawLabel and stored as the label's shape.
     */
    private Rect labelBounds;
    private RectF labelRect;
    /**
     * Copy of the document transform taken at the first pinch event; each later event scales
     * relative to this copy rather than to the last frame. It is non-null from the first pinch
     * event until resetPinch, which is what isPinching reports.
     */
    private CanvasTransform pinchTransform;
    private dvDocument document;
    private dvView view;
    /**
     * Created on first use by drawWallMeasure, which resets its flags, style, width and colour on
     * every call, so earlier settings do not carry over.
     */
    Paint lineStrokePaint;
    /**
     * Wall length and bulge text paint, created by the DrawPass constructor and resized on every
     * traversal from the document's wall label size; drawAngleMarker also reads its size.
     */
    protected Paint dimensionPaint;
    /**
     * Lazily created by drawDimension: a line paint for ticks and split lines, and a centred text
     * paint for the value.
     */
    private Paint dimensionLinePaint;
    private Paint dimensionTextPaint;
    /**
     * Text size for dimension values, set by drawAngleMarker before it calls drawDimensions; it
     * stays 0 until then.
     */
    private float dimensionTextSize;
    /**
     * Dashed leader line paint for drawAngleMarker, created on its first call; its width and dash
     * pattern are reset on each call from the current scale.
     */
    private Paint dashPaint;
    /**
     * Label text paints chosen by getLabelPaint: linked labels belong to an area, the others are
     * split by isFlagged. All three, like areaPaint, are created once by the first DrawPass and
     * are null before it.
     */
    private Paint linkedLabelPaint;
    private Paint hiddenLabelPaint;
    private Paint labelPaint;
    private Paint areaPaint;
    /**
     * Wall stroke paints replaced with fresh objects by every DrawPass constructor; the highlight
     * and outline draws change their colour or width and restore it afterwards because the next
     * wall reuses the same object.
     */
    private Paint externalWallPaint;
    private Paint internalWallPaint;
    /**
     * Created by drawCrosshair on first use; its stroke width follows the current zoom on each
     * call.
     */
    Paint crosshairPaint;
    /**
     * Outline and fill for the angle arc or right-angle square in drawAngleMarker, created on
     * first use with a fixed 3 px outline.
     */
    private Paint arcStrokePaint;
    private Paint arcFillPaint;
    /**
     * Red centred paint for angle values in drawAngleMarker, recreated by each DrawPass and sized
     * from the document's angle label size.
     */
    protected Paint textPaint;
    /**
     * Heading drawn at the top left in trace mode; set from resources in initFromContext.
     */
    private String title;
    /**
     * Straight baseline for drawTextOnPath in drawLabel, rotated with the label.
     */
    private Path labelPath;
    /**
     * Built-in area names in order, filled by initFromContext; nextAreaName returns the one after
     * the highest already used.
     */
    private List<String> wallLabelTexts;
    /**
     * Popup shown on a long press; created by initFromContext, so onHapticSelect needs that call
     * first.
     */
    private SelectionPopup selectionPopup;
    /**
     * Fallback name once every built-in name is taken; the literal is replaced by the localized
     * string in initFromContext.
     */
    private String defaultAreaName;
    /**
     * True while a pinch is scaling the view; drawWallLabel then draws nothing, labels lose their
     * modal marker, and DrawPass skips symbols when the document has 10 or more.
     */
    boolean paused;
    /**
     * Visitors kept between frames and rebound to the new canvas by beginPass; secondaryPass
     * exists only after the first frame drawn in trace mode.
     */
    DrawPass primaryPass;
    OverlayPass secondaryPass;
    /**
     * Gates only the modal marker in DrawPass.onLabel; label text itself is drawn either way.
     */
    boolean showLabels;
    /**
     * Diamond path rebuilt for each vertex marker, and the purple fill used for it.
     */
    private Path markerPath;
    private Paint markerPaint;
    /**
     * Anti-aliased bold 80 px paint for the trace heading.
     */
    private Paint titlePaint;
    /**
     * Search radius in document units used by completeArea to find host walls near the open ends;
     * converted from the stored preference with the unit formatter.
     */
    protected float autoCloseLength;
    /**
     * Weak, so this controller does not keep the callbacks alive; each use checks get() for null.
     */
    protected WeakReference<SketchCallbacks> callbackRef;
    /**
     * Formats and parses lengths; set in initFromContext and null before it, so wall labels and
     * dimensions need that call.
     */
    protected MeasurementUnit unitFormatter;
    /**
     * Static and shared by all controllers: getLayerMode, drawContent, completeArea and joinWalls
     * all branch on it.
     */
    protected static boolean traceMode;
    /**
     * Static set of areas taking part in tracing; the restoring constructor replaces it,
     * setTraceMode and resetTraceMode null it, and joinWalls removes merged areas from it.
     */
    protected static Set<dvArea> traceAreas;

    static {
        // The listener set and trace flag are created once per class load, not per controller.
        listeners = new LinkedHashSet<>();
        traceMode = false;
    }

    /**
     * Builds a controller with no document; setDocument and setView must follow before drawing or
     * hit testing, since those methods fetch both through getDocument and getView.
     */
    protected BaseSketchController() {
        scratchA = new PointF();
        scratchB = new PointF();
        scratchC = new PointF();
        scratchD = new PointF();
        scratchE = new PointF();
        scratchF = new PointF();
        scratchG = new PointF();
        scratchPath = new Path();
        textBounds = new Rect();
        wallDirection = new Offset();
        labelBounds = new Rect();
        labelRect = new RectF();
        labelPath = new Path();
        wallLabelTexts = new ArrayList<>();
        defaultAreaName = "Undefined Area";
        paused = false;
        showLabels = true;
        markerPath = new Path();
        markerPaint = new Paint();
        titlePaint = new Paint();
        initPaints();
    }

    /**
     * Builds a controller over a document and restores the trace set saved by saveState. The
     * bundle must not be null, since getStringArray is called on it directly. The trace set is
     * static, so creating a controller replaces the set seen by every other controller.
     */
    protected BaseSketchController(dvDocument document, Bundle state) {
        scratchA = new PointF();
        scratchB = new PointF();
        scratchC = new PointF();
        scratchD = new PointF();
        scratchE = new PointF();
        scratchF = new PointF();
        scratchG = new PointF();
        scratchPath = new Path();
        textBounds = new Rect();
        wallDirection = new Offset();
        labelBounds = new Rect();
        labelRect = new RectF();
        labelPath = new Path();
        wallLabelTexts = new ArrayList<>();
        defaultAreaName = "Undefined Area";
        paused = false;
        showLabels = true;
        markerPath = new Path();
        markerPaint = new Paint();
        titlePaint = new Paint();

        this.document = document;
        initPaints();
        // If trace mode is already on, the document is moved to order 2, the same value
        // getLayerMode returns while tracing.
        if (traceMode) {
            this.document.setCurrentOrder(2);
        }
        traceAreas = new HashSet<>();
        String[] traceUuids = state.getStringArray("dvMode.traceAreaUuids");
        // A missing or empty array leaves the trace set empty; uuids that findItem cannot resolve
        // are skipped.
        if (traceUuids != null && traceUuids.length > 0) {
            int length = traceUuids.length;
            for (int index = 0; index < length; index++) {
                dvArea lookup = (dvArea) document.findItem(traceUuids[index]);
                if (lookup != null) {
                    traceAreas.add(lookup);
                    this.document.removeArea(lookup);
                    // re-add the area so it lands on the trace layer
                    this.document.addArea(lookup, new Offset());
                }
            }
        }
    }

    /**
     * Styles the two paints that do not depend on zoom. The title paint's 80 px size matches the y
     * of 80 at which drawContent places the heading, so its baseline sits one text height below
     * the top edge.
     */
    private void initPaints() {
        markerPaint.setColor(ColorPalette.PURPLE);
        markerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextAlign(Paint.Align.LEFT);
        titlePaint.setColor(ColorPalette.RED_QUARTER);
        titlePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        titlePaint.setTextSize(80.0F);
    }

    /**
     * Sends an event that carries no data; listeners receive an empty string as the payload.
     */
    protected static void notifyMode(BaseSketchController from, String event) {
        dispatchEvent(from, event, "");
    }

    /**
     * Delivers the event synchronously to each registered listener in insertion order; a null
     * entry, which setListener(null) would add, is skipped.
     */
    protected static void dispatchEvent(BaseSketchController from, String event, Object ex) {
        for (SketchListener listener : listeners) {
            if (listener != null) {
                listener.onModeEvent(from, event, ex);
            }
        }
    }

    /**
     * Replaces every registered listener with this one; being static, the change applies to all
     * controllers.
     */
    public static void setListener(SketchListener listener) {
        listeners.clear();
        listeners.add(listener);
    }

    /**
     * Extra drawing hook with no content here.
     */
    public void drawOverlay(Canvas canvas) {
    }

    public void onStart(Context context) {
    }

    /**
     * For a DrawPass, walks the document four times, setting the phase before each walk so each
     * callback draws only its share: phase 0 area fills, phase 1 walls and labels, phase 2 point
     * and midpoint markers, phase 3 symbols. Later phases paint over earlier ones, and the
     * crosshair goes in after the fills so walls and labels cover it. With no document nothing is
     * drawn.
     */
    private void drawLayer(DrawPass pass, Canvas canvas) {
        dvDocument reg = getDocument();
        if (reg != null) {
            pass.setPhase(0);
            reg.accept(pass);
            drawCrosshairOverlay(canvas);
            pass.setPhase(1);
            reg.accept(pass);
            pass.setPhase(2);
            reg.accept(pass);
            pass.setPhase(3);
            reg.accept(pass);
        }
    }

    /**
     * Asks the document for its traced areas rather than consulting the static traceAreas set;
     * true when that collection exists and is non-empty.
     */
    public boolean hasTraceAreas() {
        return getDocument().getTracedAreas() != null && getDocument().getTracedAreas().size() > 0;
    }

    /**
     * Sets only the flag; unlike setTraceMode it leaves the document's current order and the trace
     * set untouched.
     */
    static void setTraceModeFlag(boolean tf) {
        traceMode = tf;
    }

    public boolean isTraceMode() {
        return traceMode;
    }

    /**
     * Returns the editable labels whose padded text box contains p, or null when there is no
     * document or transform. The probe point and radius arrive in document units and are converted
     * to pixels, because label boxes are measured from paints whose sizes are in pixels.
     */
    private Set<dvLabel> findLabelsNear(final PointF p, final float radius) {
        dvDocument document = getDocument();
        if (document == null) {
            return null;
        } else {
            CanvasTransform trans = document.getTransform();
            if (trans == null) {
                return null;
            } else {
                final PointF point = new PointF(p.x, p.y);
                trans.overlayTransformPoint(point);
                // Document radius to pixels via the x scale of the combined matrix; for example a
                // radius of 0.5 at a scale of 40 becomes 20 px.
                final float _EDGE_RADIUS = radius * CanvasTransform.getScaleX(trans.getCombinedMatrix());
                // Visitor local to this call; only onLabel is overridden, so the walk passes over
                // every other element.
                class LabelFinder extends SketchVisitor {
                    PointF origin;
                    float radius;
                    CanvasTransform transform;
                    HashSet<dvLabel> hits;
                    int order;

                    public LabelFinder(PointF p, float radius, int order, CanvasTransform trans) {
                        this.origin = p;
                        this.radius = radius;
                        this.transform = trans;
                        this.hits = new HashSet<>();
                        this.order = order;
                    }

                    @Override
                    public void onLabel(dvLabel label) {
                        // A positive order restricts hits to that layer; the 0 that getLayerMode
                        // returns outside trace mode accepts labels on any layer.
                        if (this.order > 0 && this.order != label.getOrder()) {
                            return;
                        }

                        if (label.isEditable()) {
                            PointF labelPos = label.getRenderPosition();
                            this.transform.overlayTransformPoint(labelPos);
                            Rect textBounds = new Rect();
                            Paint textPaint = getLabelPaint(label);
                            // With no paint yet, textBounds stays empty and the box shrinks to a
                            // square of twice the radius around the render position.
                            if (textPaint != null) {
                                textPaint.getTextBounds(label.getText(), 0, label.getText().length(), textBounds);
                            }

                            RectF textRect = new RectF(textBounds);
                            // Text bounds are relative to the baseline origin, so the box is
                            // centred horizontally on the render position, matching the centred
                            // label paints, with the baseline at its y; then it grows by the
                            // radius on every side.
                            textRect.offset(labelPos.x - textRect.width() * 0.5F, labelPos.y);
                            textRect.inset(-this.radius, -this.radius);
                            PointF pt;
                            // An unrotated label tests the probe point directly; for a rotated one
                            // the probe point is turned by the opposite angle about the label
                            // position, which matches testing it against the rotated box.
                            if (label.getRotation() == 0.0F) {
                                pt = this.origin;
                            } else {
                                // test against the unrotated label box
                                Matrix m = new Matrix();
                                m.postRotate(-label.getRotation(), labelPos.x, labelPos.y);
                                pt = new PointF(this.origin.x, this.origin.y);
                                GeometryMath.mapPoint(m, pt);
                            }

                            if (textRect.contains(pt.x, pt.y)) {
                                this.hits.add(label);
                            }
                        }
                    }

                    public Set<dvLabel> getHits() {
                        return this.hits;
                    }
                }
                LabelFinder finder = new LabelFinder(point, _EDGE_RADIUS, this.getLayerMode(), trans);
                document.accept(finder);
                return finder.getHits();
            }
        }
    }

    /**
     * Turns trace mode off and drops the trace set without touching the document's order;
     * setTraceMode, by contrast, also updates the document and the view.
     */
    static void resetTraceMode() {
        traceMode = false;
        traceAreas = null;
    }

    /**
     * Finds where an open external area's chain starts or ends on a vertex that already has walls
     * on both sides. The first vertex is tried before the start vertex; when the first one
     * matches, the area's orientation is reversed before that vertex is returned. Returns null for
     * internal or closed areas or when neither end matches.
     */
    private Wall.WallEnd findOpenWallEnd(dvArea area) {
        dvDocument document = getDocument();
        if (area.getWallType() != dvArea.WallType.EXTERNAL) {
            return null;
        }

        if (!area.isOpen()) {
            return null;
        }

        // findVertex is asked about this area's first point; the vertex found must have walls on
        // both its true and false sides to count.
        Wall.WallEnd start = document.findVertex(area.getFirstVertex().getPoint(), area, false);
        if (start != null && start.getWall(true) != null && start.getWall(false) != null) {
            area.reverseOrientation();
            return start;
        }

        Wall.WallEnd end = document.findVertex(area.findStartVertex().getPoint(), area, true);
        if (end != null && end.getWall(true) != null && end.getWall(false) != null) {
            return end;
        }

        return null;
    }

    /**
     * Splits at start, a vertex with walls on both sides: the wall on start's false side is
     * re-pointed at a new vertex on the same corner, the run from the area's old first vertex to
     * that new vertex is passed to createAreaFromWallEnd, and start becomes the area's first
     * vertex. joinWalls then receives start and the area's start vertex and links them only when
     * both are open and share a corner.
     */
    private dvArea detachWallArea(Wall.WallEnd start) {
        dvArea startArea = start.getArea();
        dvDocument document = getDocument();
        Wall.WallEnd first = startArea.getFirstVertex();
        Wall end = start.getWall(false);
        Wall.WallEnd newVert = new Wall.WallEnd(startArea, start.getCorner());
        end.setEnd(true, newVert);
        newVert.setWall(false, end);
        dvArea areaA = document.createAreaFromWallEnd(first);
        start.setWall(false, null);
        startArea.setFirstVertex(start);
        this.joinWalls(startArea.findStartVertex(), start);
        return areaA;
    }

    /**
     * Bulge for a new wall between first and second that follows w's arc: the gap between w's
     * radius and the distance from the arc centre to the new chord's midpoint, signed like w's
     * bulge and flipped when the new chord runs against w's chord. Example: radius 5, a midpoint 3
     * from the centre and a positive bulge give 2; if the dot product of w's chord with
     * first-to-second is negative the result is -2.
     */
    private float computeWallOffset(Wall w, PointF first, PointF second) {
        PointF center = w.getArcCenter();
        float dist = Math.abs(w.getRadius() - GeometryMath.distance(GeometryMath.midpoint(first, second), center)) * Math.signum(w.getBulge());
        Offset secondWall = new Offset(first, second);
        return GeometryMath.dot(w.getChord(), secondWall) < 0.0F ? -dist : dist;
    }

    /**
     * Builds a closed copy of the open area whose ends are firstVert and endVert by walking the
     * host walls from currentWall, near the last end, round to startWall, near the first end, in
     * the direction ccwcg selects. Each host wall visited becomes a new wall on the copy with
     * matching curvature, ending on a fresh vertex at the host corner; reaching startWall closes
     * the copy to its first vertex. Returns null when the walls or the ends belong to different
     * areas, the area is already closed, the walk runs out of walls, or the result fails
     * isConsistent.
     */
    private dvArea buildAreaLoop(Wall startWall, Wall currentWall, Wall.WallEnd firstVert, Wall.WallEnd endVert, boolean ccwcg) {
        if (!LangUtils.objectsEqual(startWall.getArea(), currentWall.getArea())) {
            return null;
        } else if (!LangUtils.objectsEqual(firstVert.getArea(), endVert.getArea())) {
            return null;
        } else {
            dvArea tempArea = firstVert.getArea();
            if (!tempArea.isOpen()) {
                return null;
            } else {
                // The walk works on this copy and its vertices; completeArea receives the copy and
                // chooses between the two directions by size.
                dvArea area = tempArea.copyBoundary();
                Wall.WallEnd curVert = area.findStartVertex();
                boolean skipOnce = false;
                // When both ends of the drawn chain are near the same host wall, the check
                // compares the chain's first-to-last direction with that wall's direction for this
                // walk. Example: first (0,0), last (4,0) and a wall from (0,1) to (5,1) give a dot
                // product of 20, so skipOnce is set and the walk goes round the host instead of
                // closing straight away; a negative product closes on the first pass.
                if (startWall == currentWall) {
                    PointF p1 = area.getFirstVertex().getPoint();
                    PointF p2 = area.findStartVertex().getPoint();
                    PointF q1 = currentWall.getEnd(!ccwcg).getPoint();
                    PointF q2 = currentWall.getEnd(ccwcg).getPoint();
                    // walk the whole loop once when the open span runs along the wall
                    if (!((p2.x - p1.x) * (q2.x - q1.x) + (p2.y - p1.y) * (q2.y - q1.y) < 0.0D)) {
                        skipOnce = true;
                    }
                } else {
                    skipOnce = false;
                }

                // Each pass either closes the loop or appends one host wall and moves to the next
                // wall on the ccwcg side of the vertex just reached; skipOnce is cleared after the
                // first append so startWall can end the walk when it comes round again.
                while (true) {
                    if (currentWall == startWall && !skipOnce) {
                        Wall wall = currentWall;
                        Wall.WallEnd end = area.getFirstVertex();
                        float offset = this.computeWallOffset(wall, curVert.getPoint(), end.getPoint());
                        wall = new Wall(area, curVert, end, offset);
                        curVert.setWall(true, wall);
                        end.setWall(false, wall);
                        // The closing wall is in place; an inconsistent area from the walk is
                        // rejected rather than returned.
                        if (!area.isConsistent()) {
                            return null;
                        }

                        return area;
                    }

                    if (currentWall == null) {
                        return null;
                    }

                    skipOnce = false;
                    Wall newWall = currentWall;
                    // The host wall's ccwcg end gives the corner to copy, and the wall beyond it
                    // on the same side is the next one to follow.
                    Wall.WallEnd inEnd = currentWall.getEnd(ccwcg);
                    Wall.WallEnd outEnd = new Wall.WallEnd(area, inEnd.getCorner());
                    float offset = this.computeWallOffset(newWall, curVert.getPoint(), outEnd.getPoint());
                    newWall = new Wall(area, curVert, outEnd, offset);
                    curVert.setWall(true, newWall);
                    outEnd.setWall(false, newWall);
                    currentWall = inEnd.getWall(ccwcg);
                    curVert = outEnd;
                }
            }
        }
    }

    /**
     * Names a freshly completed area or, when it is internal or already labelled, only refreshes
     * it. Naming attaches the name and category, writes dimension text with the formatter from
     * preferences, applies the new-label visibility preference and sends dvMode:SAT; this branch
     * needs a view. In both cases labels are relinked to their areas and dvMode:AUAL follows with
     * the area; with no document nothing happens.
     */
    private void updateAreaLabel(dvArea area, String name, String category) {
        dvDocument document = getDocument();
        if (document == null) {
            return;
        }

        if (!area.isInternalOrLabelled() && area.getWallType() == dvArea.WallType.EXTERNAL) {
            area.setLabel(document, name, category);
            area.updateDimensionText(document, dvPreferences.createFormatter(this.getView().getContext()));
            area.setLabelsVisible(dvPreferences.isNewAreaLabelsShown(this.getView().getContext()));
            dispatchEvent(this, "dvMode:SAT", area);
        } else {
            document.refreshArea(area);
        }

        this.relinkLabels();
        dispatchEvent(this, "dvMode:AUAL", area);
    }

    /**
     * Default overlay for the cursor: the crosshair with its translucent circle. drawLayer calls
     * it after the fills, and drawContent again on top in trace mode.
     */
    protected void drawCrosshairOverlay(Canvas canvas) {
        this.drawCrosshair(canvas, true);
    }

    /**
     * Draws a cross at the document cursor, each arm reaching 0.75 document units from it, and
     * with justCircle also a circle. Each arm end is transformed on its own so the cross follows
     * zoom and rotation. Example at an x scale of 40: stroke 12 px, arms 30 px each way, circle
     * radius 0.75 × 40 × 0.7 = 21 px.
     */
    protected void drawCrosshair(Canvas canvas, boolean justCircle) {
        dvDocument document = this.getDocument();
        if (document != null) {
            CanvasTransform trans = document.getTransform();
            if (trans != null) {
                if (this.crosshairPaint == null) {
                    this.crosshairPaint = new Paint();
                    this.crosshairPaint.setAntiAlias(true);
                    this.crosshairPaint.setColor(Color.BLACK);
                }

                this.crosshairPaint.setStrokeWidth(CanvasTransform.getScaleX(trans.getCombinedMatrix()) * 0.3F);
                PointF pt = document.getCursor();
                this.scratchA.x = pt.x - 0.75F;
                this.scratchA.y = pt.y;
                trans.overlayTransformPoint(this.scratchA);
                this.scratchB.x = pt.x + 0.75F;
                this.scratchB.y = pt.y;
                trans.overlayTransformPoint(this.scratchB);
                canvas.drawLine(this.scratchA.x, this.scratchA.y, this.scratchB.x, this.scratchB.y, this.crosshairPaint);
                this.scratchC.x = pt.x;
                this.scratchC.y = pt.y - 0.75F;
                trans.overlayTransformPoint(this.scratchC);
                this.scratchD.x = pt.x;
                this.scratchD.y = pt.y + 0.75F;
                trans.overlayTransformPoint(this.scratchD);
                canvas.drawLine(this.scratchC.x, this.scratchC.y, this.scratchD.x, this.scratchD.y, this.crosshairPaint);
                if (justCircle) {
                    // The paint is reused for the lines on the next call, so its alpha is restored
                    // to opaque right after the circle.
                    this.crosshairPaint.setAlpha(90);
                    trans.overlayTransformPoint(pt);
                    float circRad = CanvasTransform.getScaleX(trans.getCombinedMatrix()) * 0.75F;
                    canvas.drawCircle(pt.x, pt.y, circRad * 0.7F, this.crosshairPaint);
                    this.crosshairPaint.setAlpha(255);
                }
            }
        }
    }

    /**
     * Same geometry as drawWall but in the shadow colour; the shared wall paint's colour is saved
     * and restored around each draw so later walls keep their normal colour. External walls also
     * get their length label.
     */
    protected void drawWallHighlight(Wall w, CanvasTransform overlay, Canvas canvas) {
        int oldColor;
        if (w.isCurved()) {
            if (w.getWallType() == dvArea.WallType.EXTERNAL) {
                oldColor = this.externalWallPaint.getColor();
                this.externalWallPaint.setColor(ColorPalette.SHADOW_BLACK);
                this.drawWallArc(w, overlay, canvas, this.externalWallPaint);
                this.externalWallPaint.setColor(oldColor);
            } else {
                oldColor = this.internalWallPaint.getColor();
                this.internalWallPaint.setColor(ColorPalette.SHADOW_BLACK);
                this.drawWallArc(w, overlay, canvas, this.internalWallPaint);
                this.internalWallPaint.setColor(oldColor);
            }
        } else {
            w.moveEnd(false, this.scratchG);
            overlay.overlayTransformPoint(this.scratchG);
            w.moveEnd(true, this.scratchF);
            overlay.overlayTransformPoint(this.scratchF);
            if (w.getWallType() == dvArea.WallType.EXTERNAL) {
                oldColor = this.externalWallPaint.getColor();
                this.externalWallPaint.setColor(ColorPalette.SHADOW_BLACK);
                canvas.drawLine(this.scratchG.x, this.scratchG.y, this.scratchF.x, this.scratchF.y, this.externalWallPaint);
                this.externalWallPaint.setColor(oldColor);
            } else {
                oldColor = this.internalWallPaint.getColor();
                this.internalWallPaint.setColor(ColorPalette.SHADOW_BLACK);
                canvas.drawLine(this.scratchG.x, this.scratchG.y, this.scratchF.x, this.scratchF.y, this.internalWallPaint);
                this.internalWallPaint.setColor(oldColor);
            }
        }

        if (w.getWallType() == dvArea.WallType.EXTERNAL) {
            this.drawWallLabel(w, overlay, canvas);
        }
    }

    /**
     * Entry point for a frame: draws the whole document with the primary pass, then in trace mode
     * veils it with white at alpha 200 of 255 and draws the secondary pass on top, so the trace
     * walls and markers stand out, followed by the heading and the cursor. Both passes are created
     * on first use and reused afterwards; the heading text comes from initFromContext.
     */
    protected void drawContent(Canvas canvas) {
        if (this.primaryPass == null) {
            this.primaryPass = new DrawPass(canvas);
        } else {
            this.primaryPass.beginPass(canvas);
        }

        this.drawLayer(this.primaryPass, canvas);
        if (traceMode) {
            canvas.drawARGB(200, 255, 255, 255);
            if (this.secondaryPass == null) {
                this.secondaryPass = new OverlayPass(canvas);
            } else {
                this.secondaryPass.beginPass(canvas);
            }

            this.drawLayer(this.secondaryPass, canvas);
            canvas.drawText(this.title, 0.0F, 80.0F, this.titlePaint);
            this.drawCrosshairOverlay(canvas);
        }
    }

    /**
     * Curved walls are drawn as arcs and straight ones as lines between the end points given by
     * moveEnd, in the paint for their wall type; external walls are followed by their length
     * label.
     */
    protected void drawWall(Wall w, CanvasTransform overlay, Canvas canvas) {
        if (w.isCurved()) {
            if (w.getWallType() == dvArea.WallType.EXTERNAL) {
                this.drawWallArc(w, overlay, canvas, this.externalWallPaint);
            } else {
                this.drawWallArc(w, overlay, canvas, this.internalWallPaint);
            }
        } else {
            w.moveEnd(false, this.scratchG);
            overlay.overlayTransformPoint(this.scratchG);
            w.moveEnd(true, this.scratchF);
            overlay.overlayTransformPoint(this.scratchF);
            if (w.getWallType() == dvArea.WallType.EXTERNAL) {
                canvas.drawLine(this.scratchG.x, this.scratchG.y, this.scratchF.x, this.scratchF.y, this.externalWallPaint);
            } else {
                canvas.drawLine(this.scratchG.x, this.scratchG.y, this.scratchF.x, this.scratchF.y, this.internalWallPaint);
            }
        }

        if (w.getWallType() == dvArea.WallType.EXTERNAL) {
            this.drawWallLabel(w, overlay, canvas);
        }
    }

    /**
     * Highlights a wall being measured with a stroke of 13 × the overlay scale. Curved walls get
     * the arc plus, unless alt2, an arrowhead tangent to the arc at the end alt1 picks; with alt2
     * they instead show a dashed line from the arc midpoint to the chord midpoint, the chord
     * itself, the absolute bulge as text and a dot at the arc midpoint. Straight walls are
     * coloured by their chord angle and get either a midpoint dot (alt2) or an arrowhead at the
     * end alt1 picks.
     */
    protected void drawWallMeasure(Wall w, CanvasTransform overlay, Canvas canvas, boolean alt1, boolean alt2) {
        if (this.lineStrokePaint == null) {
            this.lineStrokePaint = new Paint();
        }

        this.lineStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.lineStrokePaint.setStyle(Paint.Style.STROKE);
        // Example: an overlay x scale of 2 gives a 26 px stroke and point circles of 24 px radius.
        float scale = CanvasTransform.getScaleX(overlay.getOverlayMatrix());
        float pointSize = scale * 12.0F;
        this.lineStrokePaint.setStrokeWidth(2.0F * scale * 6.5F);
        PointF p1 = w.getEndPoint(false);
        overlay.overlayTransformPoint(p1);
        PointF p2 = w.getEndPoint(true);
        overlay.overlayTransformPoint(p2);
        PointF mid = w.getMidpoint();
        overlay.overlayTransformPoint(mid);
        PointF midSpan = w.getChordMidpoint();
        overlay.overlayTransformPoint(midSpan);
        Paint circlePaint = new Paint();
        circlePaint.setColor(ColorPalette.BLUE_B);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        Paint fillPaint = new Paint();
        fillPaint.setColor(ColorPalette.RED_F);
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        if (w.isCurved()) {
            this.lineStrokePaint.setColor(-578780929);
            this.drawWallArc(w, overlay, canvas, this.lineStrokePaint);
            PointF center = w.getArcCenter();
            overlay.overlayTransformPoint(center);
            this.lineStrokePaint.setStyle(Paint.Style.FILL);
            PointF ctrl;
            if (!alt1) {
                w.getEndPoint(true);
                ctrl = p1;
            } else {
                w.getEndPoint(false);
                ctrl = p2;
            }

            // A vector perpendicular to the radius at the chosen end, that is along the arc's
            // tangent there, sized to three stroke widths; the flips for the first end and for a
            // negative bulge pick which way along the tangent the head is drawn.
            Offset offset = new Offset(center, ctrl).perpendicular();
            offset.normalize();
            offset.scale(this.lineStrokePaint.getStrokeWidth() * 3.0F);
            if (!alt1) {
                offset.invert();
            }

            if (w.getBulge() < 0.0F) {
                offset.invert();
            }

            if (!alt2) {
                this.drawArrowHead(ctrl, offset, canvas, this.lineStrokePaint);
            }

            this.lineStrokePaint.setStyle(Paint.Style.STROKE);
            if (alt2) {
                Paint _paint = new Paint(this.lineStrokePaint);
                _paint.setColor(Color.GRAY);
                float _size = _paint.getStrokeWidth() * 3.0F;
                _paint.setPathEffect(new DashPathEffect(new float[]{_size, _size}, 0.0F));
                canvas.drawLine(mid.x, mid.y, midSpan.x, midSpan.y, _paint);
                _paint.setColor(ColorPalette.DARK_GREEN);
                canvas.drawLine(p1.x, p1.y, p2.x, p2.y, _paint);
                PointF _pt = GeometryMath.midpoint(mid, midSpan);
                float bulge = w.getBulge();
                float _bulgeSize = bulge < 0.0F ? -bulge : bulge;
                canvas.drawText(this.unitFormatter.formatLength(_bulgeSize), _pt.x, _pt.y, this.getDimensionPaint());
                this.drawPointCircle(w.getMidpoint(), pointSize, overlay, canvas, circlePaint);
            }
        } else {
            // The rounded chord angle picks the colour: 0 or 180 for horizontal, 90 or 270 for
            // vertical, the four diagonals, and any other angle. Example: 89.6 rounds to 90 and
            // gets the teal paint.
            int ang = Math.round(w.getChord().angle());
            if (ang != 0 && ang != 180) {
                if (ang != 90 && ang != 270) {
                    if (ang != 45 && ang != 135 && ang != 225 && ang != 315) {
                        this.lineStrokePaint.setColor(ColorPalette.FREE_ANGLE);
                    } else {
                        this.lineStrokePaint.setColor(ColorPalette.DARK_RED);
                    }
                } else {
                    this.lineStrokePaint.setColor(ColorPalette.TEAL);
                }
            } else {
                this.lineStrokePaint.setColor(ColorPalette.GREEN_200);
            }

            canvas.drawLine(p1.x, p1.y, p2.x, p2.y, this.lineStrokePaint);
            if (alt2) {
                this.drawPointCircle(w.getMidpoint(), pointSize, overlay, canvas, circlePaint);
            } else {
                this.lineStrokePaint.setStyle(Paint.Style.FILL);
                // The head's sides are four stroke widths long, so at an overlay scale of 1 they
                // measure 52 px.
                Offset vec = w.getReverseChord();
                vec.normalize();
                vec.scale(this.lineStrokePaint.getStrokeWidth() * 4.0F);
                if (!alt1) {
                    vec.invert();
                    this.drawArrowHead(p1, vec, canvas, this.lineStrokePaint);
                    w.getEndPoint(true);
                } else {
                    this.drawArrowHead(p2, vec, canvas, this.lineStrokePaint);
                    w.getEndPoint(false);
                }

                this.lineStrokePaint.setStyle(Paint.Style.STROKE);
            }
        }
    }

    /**
     * Draws a label's text centred on its render position along a baseline reaching width/1.8 to
     * each side, so text 90 px wide gets a 100 px path, rotated about the position when the label
     * is rotated. The unrotated text box is then converted back to document units and stored as
     * the label's shape. The paint comes from getLabelPaint, so a DrawPass must have been created
     * first.
     */
    protected void drawLabel(dvLabel label, CanvasTransform overlay, Canvas canvas, boolean isModal) {
        PointF pt = label.getRenderPosition();
        overlay.overlayTransformPoint(pt);
        Paint paint = this.getLabelPaint(label);
        paint.getTextBounds(label.getText(), 0, label.getText().length(), this.labelBounds);
        this.labelRect.set(labelBounds);
        this.labelRect.offset(pt.x - labelRect.width() * 0.5F, pt.y);
        this.labelPath.reset();
        this.labelPath.moveTo(pt.x - labelRect.width() / 1.8F, pt.y);
        this.labelPath.lineTo(pt.x + labelRect.width() / 1.8F, pt.y);
        if (label.getRotation() != 0.0F) {
            Matrix m = new Matrix();
            m.postRotate(label.getRotation(), pt.x, pt.y);
            this.labelPath.transform(m);
        }

        canvas.drawTextOnPath(label.getText(), this.labelPath, 0.0F, 0.0F, paint);
        // Modal labels get a small marker left of the text, placed by padLabelRect.
        if (isModal) {
            this.drawLabelHighlight(label, pt, overlay, canvas, this.padLabelRect(overlay, this.labelRect));
        }

        overlay.inverseTransformRect(this.labelRect);
        label.setShape(new BoundingBox(this.labelRect));
    }

    /**
     * Outlines rect and adds a circle of radius height/3.5 at its centre, in opaque red with a
     * stroke of 3 units scaled by the overlay, rotated about the label position like the label
     * text.
     */
    protected void drawLabelHighlight(dvLabel label, PointF pt, CanvasTransform overlay, Canvas canvas, RectF rect) {
        Path circlePath = new Path();
        circlePath.moveTo(rect.left, rect.top);
        circlePath.lineTo(rect.right, rect.top);
        circlePath.lineTo(rect.right, rect.bottom);
        circlePath.lineTo(rect.left, rect.bottom);
        circlePath.close();
        circlePath.addCircle(rect.centerX(), rect.centerY(), rect.height() / 3.5F, Path.Direction.CCW);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(255, 255, 0, 0));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(overlay.scaleLength(3.0F));
        if (label.getRotation() != 0.0F) {
            Matrix m = new Matrix();
            m.postRotate(label.getRotation(), pt.x, pt.y);
            circlePath.transform(m);
        }

        canvas.drawPath(circlePath, paint);
    }

    /**
     * Copies the point into scratchE before transforming, so the caller's point stays in document
     * units; the radius is already in pixels.
     */
    protected void drawPointCircle(PointF point, float radius, CanvasTransform overlay, Canvas canvas, Paint paint) {
        this.scratchE.set(point.x, point.y);
        overlay.overlayTransformPoint(this.scratchE);
        canvas.drawCircle(this.scratchE.x, this.scratchE.y, radius, paint);
    }

    /**
     * Stores the guids of the trace areas, skipping null entries, under the key the restoring
     * constructor reads, plus the trace flag. With no trace set the array key is left out, so that
     * constructor restores nothing.
     */
    public void saveState(Bundle outState) {
        if (traceAreas != null) {
            ArrayList<String> uuids = new ArrayList<>();
            Iterator<dvArea> iterator = traceAreas.iterator();
            while (iterator.hasNext()) {
                SketchElement item = iterator.next();
                if (item != null) {
                    uuids.add(item.getGuid());
                }
            }

            outState.putStringArray("dvMode.traceAreaUuids", uuids.toArray(new String[uuids.size()]));
        }

        outState.putBoolean("dvMode.inTraceMode", traceMode);
    }

    /**
     * Draws a dimension for the span from start to start+uLocal, given in pixels, with value v
     * formatted by the unit formatter. Ticks are drawn at both ends perpendicular to the span,
     * reaching one document unit's worth of pixels each way. The text is centred on the span's
     * midpoint at dimensionTextSize; the line is either drawn whole beside the text or split
     * around it.
     */
    protected void drawDimension(CanvasTransform transform, PointF start, Offset uLocal, double v, Canvas canvas) {
        if (this.dimensionLinePaint == null) {
            this.dimensionLinePaint = new Paint();
            this.dimensionLinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            this.dimensionLinePaint.setColor(ColorPalette.LIGHT_GRAY);
        }

        if (this.dimensionTextPaint == null) {
            this.dimensionTextPaint = new Paint();
            this.dimensionTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            this.dimensionTextPaint.setColor(ColorPalette.BLACK);
            this.dimensionTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        this.dimensionLinePaint.setStrokeWidth(CanvasTransform.getScaleX(transform.getOverlayMatrix()) * 4.0F);
        this.dimensionTextPaint.setTextSize(this.dimensionTextSize);
        PointF end = new PointF(start.x + uLocal.x, start.y + uLocal.y);
        float endCapSize = CanvasTransform.getScaleX(transform.getCombinedMatrix()) * 1.0F;
        Offset endCap = new Offset(-uLocal.y, uLocal.x);
        endCap.normalize();
        endCap.scale(endCapSize);
        canvas.drawLine(start.x - endCap.x, start.y - endCap.y, start.x + endCap.x, start.y + endCap.y, this.dimensionLinePaint);
        canvas.drawLine(end.x - endCap.x, end.y - endCap.y, end.x + endCap.x, end.y + endCap.y, this.dimensionLinePaint);
        String lineText = this.unitFormatter.formatLength((float) v);
        Rect textBounds = new Rect();
        this.dimensionTextPaint.getTextBounds(lineText, 0, lineText.length(), textBounds);
        float w = textBounds.height();
        float textWidth = this.dimensionTextPaint.measureText(lineText);
        PointF textLoc = GeometryMath.midpoint(start, end);
        RectF textRect = new RectF(textLoc.x - textWidth / 2.0F, textLoc.y - w / 2.0F, textLoc.x + textWidth / 2.0F, textLoc.y + w / 2.0F);
        textRect.inset(-5.0F, -5.0F);
        boolean collision = false;
        // A span too short to clear the text, with an end inside the text box grown by 5 px, gets
        // its text moved three tick lengths to one side and its line drawn in full.
        if (textRect.contains(start.x, start.y) || textRect.contains(end.x, end.y)) {
            collision = true;
        }

        if (collision) {
            textLoc.offset(endCap.x * 3.0F, endCap.y * 3.0F);
            canvas.drawText(lineText, textLoc.x, textLoc.y + w / 2.0F, this.dimensionTextPaint);
            canvas.drawLine(start.x, start.y, end.x, end.y, this.dimensionLinePaint);
        } else {
            // split the dimension line around the text box
            PointF pTemp = new PointF();
            // Finds where the span crosses the top edge of the text box, ordering the ends by y,
            // or else the left edge, ordering by x. Example: span (0,100) to (200,100) with a box
            // from x 80 to 120 and y 92 to 108 misses the top edge and meets the left edge at
            // (80,100); with start.x < end.x, drawArrow draws 0 to 80 and 120 to 200. If neither
            // edge is crossed only the text is drawn.
            PointF p1 = new PointF(textRect.left, textRect.top);
            boolean hasPoint = GeometryMath.segmentIntersect(start, end, p1, new PointF(textRect.right, textRect.top), pTemp);
            boolean isFirst = start.y < end.y;
            if (!hasPoint) {
                hasPoint = GeometryMath.segmentIntersect(start, end, p1, new PointF(textRect.left, textRect.bottom), pTemp);
                isFirst = start.x < end.x;
            }

            if (hasPoint) {
                if (isFirst) {
                    this.drawArrow(start, pTemp, end, canvas, this.dimensionLinePaint);
                } else {
                    this.drawArrow(end, pTemp, start, canvas, this.dimensionLinePaint);
                }
            }

            canvas.drawText(lineText, textLoc.x, textLoc.y + w / 2.0F, this.dimensionTextPaint);
        }
    }

    /**
     * Loads context-dependent settings and must run after setView, since it reads the view's
     * context. The unit formatter, popup, heading, auto-close length, the three built-in area
     * names and the fallback name all come from here; the names are appended to wallLabelTexts.
     */
    public void initFromContext(Context context) {
        this.unitFormatter = dvPreferences.createFormatter(this.getView().getContext());
        this.selectionPopup = new SelectionPopup(this.getView(), this);
        this.title = context.getString(StringIds.traceTitle);
        this.autoCloseLength = this.getUnitFormatter().scaleToUnit(dvPreferences.getAutoCloseLength(this.getView().getContext()));
        this.wallLabelTexts.add(context.getString(StringIds.areaNameFirst));
        this.wallLabelTexts.add(context.getString(StringIds.areaNameSecond));
        this.wallLabelTexts.add(context.getString(StringIds.areaNameThird));
        this.defaultAreaName = context.getString(StringIds.areaNameUndefined);
    }

    /**
     * Draws start to mid, then reflects mid through the midpoint of start and end and draws from
     * there to end, leaving a gap centred on the span. mid is changed in place and holds the
     * reflected point afterwards.
     */
    protected void drawArrow(PointF start, PointF mid, PointF end, Canvas canvas, Paint paint) {
        canvas.drawLine(start.x, start.y, mid.x, mid.y, paint);
        PointF center = GeometryMath.midpoint(start, end);
        mid.x = mid.x + (center.x - mid.x) * 2.0F;
        mid.y = mid.y + (center.y - mid.y) * 2.0F;
        canvas.drawLine(mid.x, mid.y, end.x, end.y, paint);
    }

    /**
     * Collects every selectable thing near a screen pixel. The pixel is converted to document
     * units, and the search radius of 0.08 inch of screen is converted with the inverse
     * transform's per-axis scale. Walls within that radius add their area and an end, midpoint or
     * nearer-end selection; with no walls, the areas under the point are added smallest first,
     * skipping internal open areas. Labels and symbols near the point follow. With no transform
     * the list is empty.
     */
    protected ArrayList<dvSelection> collectSelections(dvDocument document, PointF pixel) {
        CanvasTransform transform = document.getTransform();
        ArrayList<dvSelection> selectionList = new ArrayList<>();
        if (transform == null) {
            return selectionList;
        }

        PointF selectionCenter = new PointF(pixel.x, pixel.y);
        transform.inverseTransformPoint(selectionCenter);
        // xdpi is pixels per inch, so a 320 dpi screen gives 25.6 px.
        float radius = CanvasTransform.getDisplayMetrics().xdpi * 0.08F;
        Offset vec = Offset.copyDiagonal();
        vec.scale(radius);
        Offset scale = CanvasTransform.getScale(transform.getInverseCombined());
        float radiusRange = new Offset(vec.x * scale.x, vec.y * scale.y).length();
        WallCollector wallCollector = new WallCollector(selectionCenter, radiusRange, this.getLayerMode());
        document.accept(wallCollector);
        List<Wall> candidateWalls = wallCollector.getWalls();
        if (candidateWalls != null && candidateWalls.size() > 0) {
            // An area can appear once per nearby wall, since each candidate wall adds its own area
            // selection.
            for (Wall cw : candidateWalls) {
                float lensq1 = GeometryMath.distance(cw.getEndPoint(false), selectionCenter);
                float lensq2 = GeometryMath.distance(cw.getEndPoint(true), selectionCenter);
                float lensq3 = GeometryMath.distance(cw.getMidpoint(), selectionCenter);
                if (cw.getArea() != null) {
                    selectionList.add(new dvSelection(cw.getArea(), dvSelection.Type.AREA));
                }

                // The start wins only when within range and strictly nearer than both the end and
                // the midpoint; the end wins when within range and nearer than the midpoint.
                // Example with range 4: distances 3, 3 and 5 fail the first test on the tie and
                // pick the end. A vertex hit also adds the neighbouring wall that shares it.
                if (lensq1 < radiusRange && lensq1 < lensq2 && lensq1 < lensq3) {
                    selectionList.add(new dvSelection(cw, dvSelection.Type.WALL_START));
                    Wall opp = cw.getNeighbor(false);
                    if (opp != null) {
                        selectionList.add(new dvSelection(opp, dvSelection.Type.WALL_END));
                    }
                } else if (lensq2 < radiusRange && lensq2 < lensq3) {
                    selectionList.add(new dvSelection(cw, dvSelection.Type.WALL_END));
                    Wall opp = cw.getNeighbor(true);
                    if (opp != null) {
                        selectionList.add(new dvSelection(opp, dvSelection.Type.WALL_START));
                    }
                } else if (lensq3 < radiusRange) {
                    // A midpoint hit adds both the midpoint and the start of the same wall;
                    // outside every range the nearer end is still added.
                    selectionList.add(new dvSelection(cw, dvSelection.Type.WALL_MID));
                    selectionList.add(new dvSelection(cw, dvSelection.Type.WALL_START));
                } else if (lensq1 < lensq2) {
                    selectionList.add(new dvSelection(cw, dvSelection.Type.WALL_START));
                } else {
                    selectionList.add(new dvSelection(cw, dvSelection.Type.WALL_END));
                }
            }
        } else {
            Set<dvArea> areaList = document.getAreasAtPoint(selectionCenter, this.getLayerMode());
            List<dvArea> areas = new ArrayList<>(areaList);
            // Ascending by area size, so the innermost area comes first among the areas.
            Collections.sort(areas, new Comparator<dvArea>() {
                @Override
                public int compare(dvArea A, dvArea B) {
                    return A.getArea() > B.getArea() ? 1 : -1;
                }
            });
            for (dvArea area : areas) {
                boolean isInternal = area.getWallType() == dvArea.WallType.INTERNAL;
                boolean isOpen = area.isOpen();
                if (isInternal && isOpen) {
                    continue;
                }

                selectionList.add(new dvSelection(area, dvSelection.Type.AREA));
            }
        }

        Set<dvLabel> labelSet = this.findLabelsNear(selectionCenter, radiusRange);
        if (labelSet != null) {
            for (dvLabel l : labelSet) {
                selectionList.add(new dvSelection(l, dvSelection.Type.LABEL));
            }
        }

        SymbolCollector symbolCollector = new SymbolCollector(selectionCenter, radiusRange, this.getLayerMode());
        document.accept(symbolCollector);
        for (SketchItem cit : symbolCollector.getSymbols()) {
            selectionList.add(new dvSelection(cit, dvSelection.Type.SYMBOL));
        }

        return selectionList;
    }

    /**
     * Symbols draw themselves; the trailing 0 is passed to SketchItem.draw as is.
     */
    protected void drawSymbol(SketchItem sym, CanvasTransform overlay, Canvas canvas) {
        sym.draw(canvas, overlay, 0);
    }

    public void setShowLabels(boolean show) {
        this.showLabels = show;
    }

    /**
     * Draws external walls at 8 × the overlay scale, restoring the shared paint's width
     * afterwards; internal walls keep their normal stroke. External walls also get their length
     * label.
     */
    protected void drawWallOutline(Wall w, CanvasTransform overlay, Canvas canvas) {
        float outlineWidth = CanvasTransform.getScaleX(overlay.getOverlayMatrix()) * 2.0F;
        float oldWidth;
        if (w.isCurved()) {
            if (w.getWallType() == dvArea.WallType.EXTERNAL) {
                oldWidth = this.externalWallPaint.getStrokeWidth();
                this.externalWallPaint.setStrokeWidth(outlineWidth * 4.0F);
                this.drawWallArc(w, overlay, canvas, this.externalWallPaint);
                this.externalWallPaint.setStrokeWidth(oldWidth);
            } else {
                this.drawWallArc(w, overlay, canvas, this.internalWallPaint);
            }
        } else {
            w.moveEnd(false, this.scratchG);
            overlay.overlayTransformPoint(this.scratchG);
            w.moveEnd(true, this.scratchF);
            overlay.overlayTransformPoint(this.scratchF);
            if (w.getWallType() == dvArea.WallType.EXTERNAL) {
                oldWidth = this.externalWallPaint.getStrokeWidth();
                this.externalWallPaint.setStrokeWidth(outlineWidth * 4.0F);
                canvas.drawLine(this.scratchG.x, this.scratchG.y, this.scratchF.x, this.scratchF.y, this.externalWallPaint);
                this.externalWallPaint.setStrokeWidth(oldWidth);
            } else {
                canvas.drawLine(this.scratchG.x, this.scratchG.y, this.scratchF.x, this.scratchF.y, this.internalWallPaint);
            }
        }

        if (w.getWallType() == dvArea.WallType.EXTERNAL) {
            this.drawWallLabel(w, overlay, canvas);
        }
    }

    public void setDocument(dvDocument document) {
        this.document = document;
    }

    /**
     * Places and draws a wall's length beside it, then stores the label's centre in document units
     * and its text on the wall. Nothing is drawn for walls of areas that are not included, for
     * hidden labels, or while paused.
     */
    protected void drawWallLabel(Wall w, CanvasTransform overlay, Canvas canvas) {
        if (w.getArea().isIncluded()) {
            if (!w.isLabelVisible()) {
                return;
            }

            if (this.paused) {
                return;
            }

            PointF start = this.scratchG;
            w.moveEnd(false, start);
            overlay.overlayTransformPoint(start);
            PointF end = this.scratchF;
            w.moveEnd(true, end);
            overlay.overlayTransformPoint(end);
            this.wallDirection.setFromPoints(start, end);
            // keep the label text reading left to right
            if (this.wallDirection.x < 0.0F) {
                PointF swap = end;
                end = start;
                start = swap;
            }

            // For arcs the baseline is shifted from the chord midpoint to the arc midpoint, so the
            // text follows the bulge rather than the chord.
            if (w.isCurved()) {
                PointF arcPos = w.getChordMidpoint();
                overlay.overlayTransformPoint(arcPos);
                PointF chordPos = w.getMidpoint();
                overlay.overlayTransformPoint(chordPos);
                Offset arcOffset = new Offset(arcPos, chordPos);
                start.offset(arcOffset.x, arcOffset.y);
                end.offset(arcOffset.x, arcOffset.y);
            }

            // The text sits 1.5 text heights to one side of the wall: the positive perpendicular
            // for closed areas without positive area, the negative one otherwise. Example: 20 px
            // text moves 30 px.
            float dist = w.getLength();
            float wallTextHeight = this.dimensionPaint.getTextSize();
            Offset delta = this.wallDirection.perpendicular();
            delta.normalize();
            delta.scale(1.5F * wallTextHeight);
            dvArea area = w.getArea();
            if (!area.isOpen() && !area.hasPositiveArea()) {
                start.offset(delta.x, delta.y);
                end.offset(delta.x, delta.y);
            } else {
                start.offset(-delta.x, -delta.y);
                end.offset(-delta.x, -delta.y);
            }

            String distText = this.unitFormatter.formatLength(dist);
            this.dimensionPaint.getTextBounds(distText, 0, distText.length(), this.textBounds);
            // The baseline is lengthened by the text width at each end so the centred text does
            // not run off the path on short walls.
            this.wallDirection.setFromPoints(start, end);
            this.wallDirection.normalize();
            this.wallDirection.scale(this.textBounds.width());
            start.offset(-this.wallDirection.x, -this.wallDirection.y);
            end.offset(this.wallDirection.x, this.wallDirection.y);
            this.scratchPath.reset();
            this.scratchPath.moveTo(start.x, start.y);
            this.scratchPath.lineTo(end.x, end.y);
            canvas.drawTextOnPath(distText, this.scratchPath, 0.0F, wallTextHeight * 0.5F, this.dimensionPaint);
            PointF labelCenter = GeometryMath.midpoint(start, end);
            // Converted back with the inverse of the combined matrix, so the stored centre is in
            // document units.
            GeometryMath.mapPoint(overlay.getInverseCombined(), labelCenter);
            w.setLabelPosition(labelCenter);
            w.setLabelText(distText);
        }
    }

    /**
     * Held weakly; the caller must keep its own reference or the callbacks disappear and the
     * checks on get() skip them.
     */
    public void setCallbacks(SketchCallbacks callbacks) {
        this.callbackRef = new WeakReference<>(callbacks);
    }

    /**
     * Called at the first pinch event; onResumeView clears it through resumeDrawing.
     */
    protected void pauseDrawing() {
        this.paused = true;
    }

    /**
     * Switches trace mode for all controllers: the trace set is dropped, the document moves to
     * order 2 when enabling and 1 when disabling, and finishTrace runs on disabling. Needs both a
     * document and a view.
     */
    public void setTraceMode(boolean enabled) {
        traceMode = enabled;
        traceAreas = null;
        this.document.setCurrentOrder(enabled ? 2 : 1);
        if (!enabled) {
            this.document.finishTrace();
        }
        this.getView().invalidate();
    }

    public void setView(dvView view) {
        this.view = view;
    }

    /**
     * Marks the angle at pt between u and v, both in document units, and labels it. Angles other
     * than 0, 90 and 180 get a dashed leader, a filled pie arc, the value at two thirds of the
     * radius and both projected dimensions; a right angle gets a small filled square. The turn and
     * its complement are then written on opposite sides of the vertex in every case.
     */
    protected void drawAngleMarker(CanvasTransform overlay, PointF pt, Offset u, Offset v, Canvas canvas) {
        if (this.dashPaint == null) {
            this.dashPaint = new Paint();
            this.dashPaint.setColor(Color.RED);
            this.dashPaint.setStyle(Paint.Style.STROKE);
            this.dashPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }

        if (this.arcStrokePaint == null) {
            this.arcStrokePaint = new Paint();
            this.arcStrokePaint.setColor(ColorPalette.RED_HALF);
            this.arcStrokePaint.setStrokeWidth(3.0F);
            this.arcStrokePaint.setStyle(Paint.Style.STROKE);
            this.arcStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }

        if (this.arcFillPaint == null) {
            this.arcFillPaint = new Paint();
            this.arcFillPaint.setColor(ColorPalette.RED_FAINT);
            this.arcFillPaint.setStyle(Paint.Style.FILL);
            this.arcFillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }

        PointF origPt = new PointF(pt.x, pt.y);
        Offset origU = new Offset(u);
        Offset origV = new Offset(v);
        overlay.overlayTransformPoint(origPt);
        overlay.overlayVector(origU);
        overlay.overlayVector(origV);
        Offset labelVec = new Offset(origV);
        labelVec.normalize();
        labelVec.negate();
        // The sweep is measured from u to the reverse of v; anything over 180 is replaced by the
        // other side of the corner, starting where the first sweep ended. Example: a sweep of 270
        // from 10 becomes 90 starting at 280.
        float startAngle = u.angle();
        float sweepAngle = GeometryMath.sweepAngle(u, v.negated());
        if (sweepAngle > 180.0F) {
            startAngle += sweepAngle;
            sweepAngle = 360.0F - sweepAngle;
        }

        // Values rounded to two places decide the case, so 89.999 is treated as a right angle, and
        // 0 and 180 draw no marker.
        float roundedSweep = GeometryMath.roundTo(sweepAngle, 2);
        // The text size is capped at dimensionPaint's size; when that is smaller the arc radius
        // becomes 3.5 text sizes instead of 90 px. Example: a 20 px dimension paint gives 20 px
        // text and a 70 px radius.
        this.dimensionTextSize = 25.714285F;
        float inset;
        if (25.714285F > this.dimensionPaint.getTextSize()) {
            this.dimensionTextSize = this.dimensionPaint.getTextSize();
            inset = this.dimensionTextSize * 3.5F;
        } else {
            inset = 90.0F;
        }

        // Angles are formatted with a FeetUnit whatever the user's unit setting.
        MeasurementUnit unitFormat = new FeetUnit();
        if (roundedSweep != 90.0F && roundedSweep != 0.0F && roundedSweep != 180.0F) {
            double midAngle = (startAngle + sweepAngle / 2.0) * Math.PI / 180.0;
            Offset markerVec = new Offset((float) Math.cos(midAngle), (float) Math.sin(midAngle));
            Paint _textPaint = new Paint(this.textPaint);
            _textPaint.setTextSize(this.dimensionTextSize);
            _textPaint.setTextAlign(Paint.Align.CENTER);
            labelVec.scale(1.4F * inset);
            // The dashed leader runs from the vertex along the reverse of v for 1.4 radii, with
            // dashes five times the line width.
            PointF lineEnd = new PointF(origPt.x + labelVec.x, origPt.y + labelVec.y);
            float _trimSize = CanvasTransform.getScaleX(overlay.getOverlayMatrix()) * 2.0F;
            this.dashPaint.setStrokeWidth(_trimSize);
            float _size = _trimSize * 5.0F;
            this.dashPaint.setPathEffect(new DashPathEffect(new float[]{_size, _size}, 0.0F));
            canvas.drawLine(origPt.x, origPt.y, lineEnd.x, lineEnd.y, this.dashPaint);
            RectF rect = new RectF(origPt.x - inset, origPt.y - inset, origPt.x + inset, origPt.y + inset);
            canvas.drawArc(rect, startAngle, sweepAngle, true, this.arcFillPaint);
            canvas.drawArc(rect, startAngle, sweepAngle, false, this.arcStrokePaint);
            markerVec.scale(inset * 2.0F / 3.0F);
            PointF textPos = new PointF(origPt.x, origPt.y);
            textPos.offset(markerVec.x, markerVec.y);
            Rect _bounds = new Rect();
            // Half the height of the digit 8 is added so the angle text is vertically centred on
            // its point.
            _textPaint.getTextBounds("8", 0, 1, _bounds);
            textPos.offset(0.0F, (float) _bounds.height() / 2.0F);
            canvas.drawText(unitFormat.formatRounded(roundedSweep), textPos.x, textPos.y, _textPaint);
            this.drawDimensions(overlay, origPt, origU, labelVec, canvas);
        } else if (roundedSweep == 90.0F) {
            // right angle: draw a square corner marker
            Offset perpVec = new Offset(origU);
            Offset sideVec = new Offset(origV);
            perpVec.normalize();
            sideVec.normalize();
            // Each side is radius/√2 long, so a 90 px radius gives a square about 63.6 px on a
            // side.
            perpVec.scale(inset / (float) Math.sqrt(2.0));
            sideVec.scale(inset / (float) Math.sqrt(2.0));
            Path path = new Path();
            path.moveTo(origPt.x + perpVec.x, origPt.y + perpVec.y);
            path.lineTo(origPt.x + perpVec.x + sideVec.x, origPt.y + perpVec.y + sideVec.y);
            path.lineTo(origPt.x + sideVec.x, origPt.y + sideVec.y);
            canvas.drawPath(path, this.arcStrokePaint);
            path.lineTo(origPt.x, origPt.y);
            path.close();
            canvas.drawPath(path, this.arcFillPaint);
        }

        // The two angle labels sit on opposite sides of the vertex along the bisector of the
        // u-to-v turn, 2.5 text sizes out, each written along a path six text sizes long
        // perpendicular to it; one shows the turn and the other 360 minus it.
        float totalAngle = GeometryMath.sweepAngle(u, v);
        float _num = GeometryMath.roundTo(totalAngle, 2);
        Matrix rotMatrix = new Matrix();
        rotMatrix.setRotate(totalAngle / 2.0F);
        Offset labelVec1 = new Offset(origU);
        labelVec1.normalize();
        GeometryMath.mapVector(rotMatrix, labelVec1);
        Offset axis = labelVec1.perpendicular();
        axis.scale(this.textPaint.getTextSize() * 3.0F);
        labelVec1.scale(this.textPaint.getTextSize() * 2.5F);
        PointF labelPos1 = new PointF(origPt.x, origPt.y);
        labelPos1.offset(labelVec1.x, labelVec1.y);
        PointF labelPos2 = new PointF(origPt.x, origPt.y);
        labelPos2.offset(-labelVec1.x, -labelVec1.y);
        Path path1 = new Path();
        path1.moveTo(labelPos1.x + axis.x, labelPos1.y + axis.y);
        path1.lineTo(labelPos1.x - axis.x, labelPos1.y - axis.y);
        Path path2 = new Path();
        path2.moveTo(labelPos2.x - axis.x, labelPos2.y - axis.y);
        path2.lineTo(labelPos2.x + axis.x, labelPos2.y + axis.y);
        String lbl_num0 = unitFormat.formatRounded(_num);
        String lbl_num1 = unitFormat.formatRounded(360.0F - _num);
        canvas.drawTextOnPath(lbl_num0, path1, 0.0F, 0.0F, this.textPaint);
        canvas.drawTextOnPath(lbl_num1, path2, 0.0F, 0.0F, this.textPaint);
    }

    /**
     * Category last stored for this area name; with no view there is no context to load it from,
     * so the empty string is returned.
     */
    protected final String resolveCategory(String areaName) {
        if (this.getView() == null) {
            return "";
        } else {
            return AreaTypeStore.loadLast(this.getView().getContext()).getCategoryForArea(areaName);
        }
    }

    /**
     * Sends dvMode:SSB while a length is being typed or nothing is selected, and dvMode:HSB
     * otherwise; with no document nothing is sent.
     */
    protected void updateSelectionStatus() {
        dvDocument document = this.getDocument();
        if (document != null) {
            if (document.getLengthString().length() > 0) {
                notifyMode(this, "dvMode:SSB");
            } else if (document.getSelection() == null) {
                notifyMode(this, "dvMode:SSB");
            } else {
                notifyMode(this, "dvMode:HSB");
            }
        }
    }

    protected dvDocument getDocument() {
        return this.document;
    }

    /**
     * Draws two dimensions for the vector u starting at start, both in pixels: one for the part of
     * u relative to v's perpendicular and one for the part relative to v. Lengths are converted
     * back to document units with the inverse scales before formatting. Each dimension is pushed
     * two document units' worth of pixels off the geometry, and the side it lands on depends on
     * the sweep between the vectors.
     */
    protected void drawDimensions(CanvasTransform transform, PointF start, Offset u, Offset v, Canvas canvas) {
        Offset uPrime = GeometryMath.projectVector(u, v);
        Offset vPrime = GeometryMath.projectVector(u, v.perpendicular());
        double dist2 = CanvasTransform.getScaleX(transform.getInverseCombined()) * vPrime.length();
        double dist1 = CanvasTransform.getScaleY(transform.getInverseCombined()) * uPrime.length();
        Offset uMax;
        // The span along v runs to whichever reaches further: the projection, when it is longer
        // than v and points the same way within 0.001, or v itself.
        if (uPrime.length() > v.length() && Math.abs(v.angle() - uPrime.angle()) < 0.001F) {
            uMax = new Offset(uPrime);
        } else {
            uMax = new Offset(v);
        }

        float _space = CanvasTransform.getScaleX(transform.getCombinedMatrix()) * 2.0F;
        Offset offsetU = new Offset(uMax);
        offsetU.normalize();
        offsetU.scale(_space);
        Offset offsetV = new Offset(vPrime);
        offsetV.normalize();
        offsetV.scale(_space);
        uMax.x += offsetU.x;
        uMax.y += offsetU.y;
        PointF pt1 = new PointF(start.x + uMax.x, start.y + uMax.y);
        if (GeometryMath.sweepAngle(v, u) < 180.0F) {
            pt1.offset(vPrime.x, vPrime.y);
            vPrime.negate();
        }

        this.drawDimension(transform, pt1, vPrime, dist2, canvas);
        PointF pt2 = new PointF(start.x + u.x + offsetV.x, start.y + u.y + offsetV.y);
        if (GeometryMath.sweepAngle(uPrime, u) < 90.0F) {
            pt2.offset(-uPrime.x, -uPrime.y);
        } else {
            uPrime.negate();
        }

        this.drawDimension(transform, pt2, uPrime, dist1, canvas);
    }

    /**
     * Linked labels use linkedLabelPaint; free labels use labelPaint when flagged and
     * hiddenLabelPaint otherwise. All three are null until a DrawPass is built.
     */
    protected Paint getLabelPaint(dvLabel label) {
        if (label.getArea() != null) {
            return this.linkedLabelPaint;
        } else {
            return !label.isFlagged() ? this.hiddenLabelPaint : this.labelPaint;
        }
    }

    /**
     * Metric takes priority over inches, and neither gives plain feet. Rounding precision comes
     * from preferences through the view's context.
     */
    protected MeasurementUnit createUnitFormatter(DistoUnits units) {
        MeasurementUnit formatter;
        if (units.isMetric()) {
            formatter = new MetricUnit();
        } else if (units.isInches()) {
            formatter = new FeetInchesFormat();
        } else {
            formatter = new FeetUnit();
        }
        formatter.setPrecision(dvPreferences.getDimensionRounding(this.getView().getContext()));
        return formatter;
    }

    /**
     * Finishes an area after drawing and reports whether it was closed against a host area. Three
     * cases are tried in order: an open external chain ending on a vertex with walls on both sides
     * is split off and named; a closed loop is either subtracted from an area containing it or
     * given the next default name; otherwise, outside trace mode, a chain whose ends lie near
     * walls of one other area is closed along that area's walls. Only the last case can return
     * true.
     */
    public boolean completeArea(dvArea area) {
        dvDocument document = this.getDocument();
        boolean splitHost = false;
        if (document == null) {
            return false;
        }

        if (area != null && area.getFirstVertex() != null && area.findStartVertex() != null) {
            Wall.WallEnd first = area.getFirstVertex();
            Wall.WallEnd last = area.findStartVertex();
            Wall.WallEnd openEnd = this.findOpenWallEnd(area);
            // Splitting at a shared vertex marks the area auto-created and shared and names it as
            // a small non-living area with no category.
            if (openEnd != null) {
                this.detachWallArea(openEnd);
                area.setAutoCreated(true);
                area.setShared(true);
                this.updateAreaLabel(area, this.getView().getContext().getString(StringIds.nonLivingSmall), null);
            } else if (first == last && !area.isOpen()) {
                // a closed loop drawn inside another area is subtracted from it
                Set<dvArea> containing = document.getAreasAtPoint(area.getFirstVertex().getPoint(), this.getLayerMode());
                boolean inside = false;
                if (containing != null && containing.size() > 0) {
                    for (dvArea outer : containing) {
                        // The first containing area that fully holds the loop lends its floor; the
                        // loop then becomes a subtraction labelled accordingly.
                        if (dvArea.containsArea(outer, area)) {
                            area.setAutoCreated(true);
                            area.setShared(false);
                            area.setFloor(outer.getFloor());
                            inside = true;
                            break;
                        }
                    }
                }

                if (inside) {
                    area.setCalcMode(dvArea.CalcMode.SUBTRACT);
                    this.updateAreaLabel(area, this.getView().getContext().getString(StringIds.subtractedArea), null);
                    document.refreshArea(area);
                } else {
                    String name = this.nextAreaName();
                    this.updateAreaLabel(area, name, this.resolveCategory(name));
                }
            } else if (!traceMode) {
                // Areas with walls within autoCloseLength of each end; the host must be near both
                // ends and must not be the area being completed. If several qualify, the first one
                // the set iterator yields is used.
                List<Wall> firstWalls = document.getWallsNear(first.getPoint(), area, this.autoCloseLength);
                List<Wall> lastWalls = document.getWallsNear(last.getPoint(), area, this.autoCloseLength);
                Set<dvArea> firstAreas = new HashSet<>();
                for (Wall wall : firstWalls) {
                    firstAreas.add(wall.getArea());
                }
                Set<dvArea> lastAreas = new HashSet<>();
                for (Wall wall : lastWalls) {
                    lastAreas.add(wall.getArea());
                }
                Set<dvArea> common = new HashSet<>(firstAreas);
                common.retainAll(lastAreas);
                common.remove(area);
                if (!common.isEmpty()) {
                    dvArea host = common.iterator().next();
                    if (host != null && host.getFirstWall() != null) {
                        Wall hostWall = host.getFirstWall();
                        // A host whose first wall is both preceded and followed by the same wall
                        // is rejected.
                        if (hostWall.getEnd(true).getWall(true) == hostWall.getEnd(false).getWall(false)) {
                            return false;
                        }
                    }

                    Wall startWall = null;
                    for (Wall wall : firstWalls) {
                        if (wall.getArea() == host) {
                            startWall = wall;
                            break;
                        }
                    }
                    if (startWall == null) {
                        return false;
                    }

                    Wall endWall = null;
                    for (Wall wall : lastWalls) {
                        if (wall.getArea() == host) {
                            endWall = wall;
                            break;
                        }
                    }
                    if (endWall == null) {
                        return false;
                    }

                    // Each end is snapped onto its host wall before the loops are built, so the
                    // new walls meet the host exactly.
                    PointF startPoint = startWall.projectOnto(first.getPoint());
                    PointF endPoint = endWall.projectOnto(last.getPoint());
                    document.setWallEndPoint(first, startPoint);
                    document.setWallEndPoint(last, endPoint);
                    // Loops are built both ways round the host; the smaller one becomes the new
                    // area.
                    dvArea forward = this.buildAreaLoop(startWall, endWall, first, last, true);
                    dvArea backward = this.buildAreaLoop(startWall, endWall, first, last, false);
                    if (forward == null && backward == null) {
                        return false;
                    }

                    // A missing loop counts as infinitely large. Example: with no forward loop,
                    // forwardSize is Double.MAX_VALUE, so backward becomes smaller and larger is
                    // null; the sum then far exceeds the host's size, which leads to the branch
                    // that sets larger to null before any use.
                    double backwardSize = Double.MAX_VALUE;
                    double forwardSize;
                    if (forward == null) {
                        forwardSize = Double.MAX_VALUE;
                    } else {
                        forwardSize = forward.getArea();
                    }
                    if (backward != null) {
                        backwardSize = backward.getArea();
                    }

                    double hostSize = host.getArea();
                    dvArea smaller;
                    dvArea larger = backward;
                    double smallerSize;
                    if (forwardSize <= backwardSize) {
                        smaller = forward;
                        smallerSize = forwardSize;
                    } else {
                        smaller = backward;
                        larger = forward;
                        smallerSize = backwardSize;
                    }

                    // Loops of 0.01 square units or less are treated as empty.
                    if (smallerSize > 0.01) {
                        // both halves together cover the host area: the host keeps the larger part
                        if (!host.isOpen() && forwardSize + backwardSize < hostSize * 1.001) {
                            larger.cleanup();
                            document.replaceArea(host, larger);
                            document.refreshArea(host);
                            splitHost = true;
                        } else {
                            larger = null;
                        }

                        smaller.cleanup();
                        document.replaceArea(area, smaller);
                        WeakReference<SketchCallbacks> reference = this.callbackRef;
                        if (reference != null && reference.get() != null) {
                            this.callbackRef.get().selectArea(host);
                        }

                        String name;
                        if (!splitHost) {
                            name = this.getView().getContext().getString(StringIds.nonLivingSmall);
                        } else {
                            // When the host was split the name follows the size converted with
                            // FeetUnit: under 260 small, under 400 medium, otherwise large; for
                            // example 300 gives medium.
                            float size = new FeetUnit().convertArea(area.getArea());
                            if (size < 260.0F) {
                                name = this.getView().getContext().getString(StringIds.nonLivingSmall);
                            } else if (size < 400.0F) {
                                name = this.getView().getContext().getString(StringIds.nonLivingMedium);
                            } else {
                                name = this.getView().getContext().getString(StringIds.nonLivingLarge);
                            }
                        }

                        area.setCalcMode(dvArea.CalcMode.NON_LIVING);
                        this.updateAreaLabel(area, name, this.resolveCategory(name));
                        // A split links the new area to the host through its guid; otherwise the
                        // link is cleared.
                        if (larger == null) {
                            area.setLabel(null);
                        } else {
                            area.setLabel(host.getGuid());
                        }
                        area.setAutoCreated(true);
                        area.setShared(true);
                        area.setFloor(host.getFloor());
                        return true;
                    }

                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Returns the name after the highest built-in name already in use. For example, if the second
     * name is in use the third is returned, if the third is in use the default name is returned,
     * and if none is in use the first is returned. Every area in DocumentManager is counted, not just
     * this document's.
     */
    protected final String nextAreaName() {
        int index = -1;
        for (dvArea area : DocumentManager.getInstance().getAllAreas()) {
            if (area.getAreaLabel() != null) {
                String name = area.getAreaLabel().getText();
                // indexOf gives -1 for names outside the built-in list, so custom names never
                // raise the index.
                index = Math.max(index, this.wallLabelTexts.indexOf(name));
            }
        }
        index++;
        return index >= this.wallLabelTexts.size() ? this.defaultAreaName : this.wallLabelTexts.get(index);
    }

    /**
     * Links each label and symbol on the current layer to the external area holding its footprint
     * by storing that area's guid. Items with no footprint or no such area keep whatever link they
     * had; with no document or item list nothing changes.
     */
    protected void relinkLabels() {
        dvDocument document = this.getDocument();
        if (document == null) {
            return;
        }

        ArrayList<SketchElement> items = document.getItems();
        if (items == null) {
            return;
        }

        for (SketchElement item : items) {
            if (item != null && item.getOrder() == this.getLayerMode()) {
                if (item instanceof dvLabel) {
                    dvLabel label = (dvLabel) item;
                    PolygonF footprint = label.toPolygon();
                    if (footprint != null) {
                        SketchElement owner = document.findExternalAreaForPolygon(footprint, this.getLayerMode());
                        if (owner != null) {
                            label.setLabel(owner.getGuid());
                        }
                    }
                }

                if (item instanceof SketchItem) {
                    SketchItem symbol = (SketchItem) item;
                    PolygonF footprint = symbol.getPolygon();
                    if (footprint != null) {
                        SketchElement owner = document.findExternalAreaForPolygon(footprint, this.getLayerMode());
                        if (owner != null) {
                            symbol.setLabel(owner.getGuid());
                        }
                    }
                }
            }
        }
    }

    /**
     * Trace mode works on layer 2; outside it the value 0 tells the collectors to accept any
     * layer, while relinkLabels compares it with item orders exactly.
     */
    protected int getLayerMode() {
        return traceMode ? 2 : 0;
    }

    /**
     * Picks the hit under a pixel, cycling past the current selection on repeated taps.
     */
    protected dvSelection selectAt(PointF pt) {
        return this.selectAtPoint(pt, true);
    }

    /**
     * Gathers candidates with collectSelections and lets pickSelection choose one; null with no
     * document or no candidates.
     */
    protected dvSelection selectAtPoint(PointF pixel, boolean useCurrent) {
        dvDocument document = this.getDocument();
        if (document == null) {
            return null;
        } else {
            return this.pickSelection(document, pixel, this.collectSelections(document, pixel), useCurrent);
        }
    }

    /**
     * Pastes the items held by ShapeRegistry at the chosen pixel. When the first item is an area
     * and there are several items, that area's top-left corner anchors the paste: each copy is
     * placed at the target and then moved by its source's offset from the anchor, so the group
     * keeps its layout. A single item, or a group not led by an area, is selected as each item is
     * pasted; an anchored paste selects the first pasted area at the end. Nothing happens when the
     * registry is empty or there is no document.
     */
    @Override
    public void onSelected(PointF pixel) {
        List<SketchElement> items = ShapeRegistry.getInstance().getAll();
        if (items.size() == 0) {
            return;
        }

        dvDocument document = this.getDocument();
        if (document == null) {
            return;
        }

        PointF target = new PointF(pixel.x, pixel.y);
        document.getTransform().inverseTransformPoint(target);
        boolean firstIsArea = items.get(0) instanceof dvArea;
        dvArea firstPasted = null;
        // with several items the first area anchors the relative placement of the rest
        dvArea anchor;
        if (firstIsArea && items.size() > 1) {
            anchor = (dvArea) items.get(0);
        } else {
            anchor = null;
        }

        RectF anchorBounds;
        if (anchor != null) {
            anchorBounds = anchor.getBounds();
        } else {
            anchorBounds = null;
        }

        // The target is snapped to the grid once, at the first area, with a radius of two inches
        // of screen converted into document units; later items reuse that target.
        boolean snapped = false;
        for (SketchElement item : items) {
            if (item instanceof dvArea) {
                dvArea source = (dvArea) item;
                RectF bounds;
                if (item != anchor) {
                    bounds = source.getBounds();
                } else {
                    bounds = anchorBounds;
                }

                if (!snapped) {
                    float snapRadius = CanvasTransform.getDisplayMetrics().xdpi * 2.0F * CanvasTransform.getScaleX(document.getTransform().getInverseCombined());
                    PointF snap = this.getView().snapToGrid(document.getTransform(), target, snapRadius);
                    if (snap != null) {
                        target = snap;
                    }
                    snapped = true;
                }

                dvArea copy = source.clone();
                // Copies without a name get the next built-in one and fresh dimension text; each
                // copy takes the new-label visibility preference.
                if (copy.getAreaLabel() == null) {
                    String name = this.nextAreaName();
                    copy.setLabel(document, name, this.resolveCategory(name));
                    copy.updateDimensionText(document, dvPreferences.createFormatter(this.getView().getContext()));
                }
                copy.setLabelsVisible(dvPreferences.isNewAreaLabelsShown(this.getView().getContext()));
                document.addArea(copy, new Offset(bounds.left, bounds.top, target.x, target.y));
                if (anchor != null && firstPasted == null) {
                    firstPasted = copy;
                }

                if (anchor == null) {
                    document.setSelection(new dvSelection(copy, dvSelection.Type.AREA));
                    notifyMode(this, "dvModeSelect:SUPA");
                    notifyMode(this, "dvMode:OAO");
                } else {
                    // Shifts the copy by its source's offset from the anchor's top-left corner.
                    document.moveArea(copy, new Offset(anchorBounds.left, anchorBounds.top, bounds.left, bounds.top));
                    copy.setModified(true);
                }

                dispatchEvent(this, "dvModeWall:AC", copy);
                // With callbacks present, the update event carries the copy and the text looked up
                // for the source's guid.
                SketchCallbacks callbacks = this.callbackRef != null ? this.callbackRef.get() : null;
                if (callbacks != null) {
                    dispatchEvent(this, "dvModeWall:AU", new Object[]{copy, callbacks.lookupText(source.getGuid())});
                }
            } else if (item instanceof SketchItem) {
                SketchItem source = (SketchItem) item;
                SketchItem copy = source.clone();
                // Symbols are added at the target and labels by their render position's offset to
                // the target; both then move by their source position relative to the anchor when
                // there is one.
                document.addSymbol(copy, target);
                copy.setModified(true);
                if (anchor != null) {
                    PointF pos = source.getPosition();
                    document.moveSymbol(copy, new Offset(anchorBounds.left, anchorBounds.top, pos.x, pos.y), true);
                } else {
                    document.setSelection(new dvSelection(copy, dvSelection.Type.SYMBOL));
                    notifyMode(this, "dvModeSelect:SUPS");
                    notifyMode(this, "dvMode:ORDPM");
                }
            } else if (item instanceof dvLabel) {
                dvLabel source = (dvLabel) item;
                dvLabel copy = source.clone();
                copy.setModified(true);
                document.addLabel(copy, new Offset(source.getRenderPosition(), target));
                if (anchor != null) {
                    PointF pos = source.getRenderPosition();
                    document.moveLabel(copy, new Offset(anchorBounds.left, anchorBounds.top, pos.x, pos.y), true);
                } else {
                    document.setSelection(new dvSelection(copy, dvSelection.Type.LABEL));
                    notifyMode(this, "dvModeSelect:SUPL");
                    notifyMode(this, "dvMode:OPM");
                }
                dispatchEvent(this, "dvModeSelect:LN", copy);
            }
        }

        if (anchor != null) {
            document.setSelection(new dvSelection(firstPasted, dvSelection.Type.AREA));
            notifyMode(this, "dvModeSelect:SUPA");
            notifyMode(this, "dvMode:OAO");
        }
    }

    /**
     * Sorts the hits by selection type in enum order, keeping collection order within a type since
     * Collections.sort is stable, and returns the first, or with useCurrent the hit after the
     * current selection. Example: with three hits and the current selection at index 2, index 0 is
     * chosen. Returns null for no hits; a current selection not among the hits gives the first.
     */
    protected dvSelection pickSelection(dvDocument document, PointF position, ArrayList<dvSelection> hits, boolean useCurrent) {
        dvSelection sel = null;
        if (hits.size() > 0) {
            Collections.sort(hits, new Comparator<dvSelection>() {
                @Override
                public int compare(dvSelection a, dvSelection b) {
                    return a.getType().compareTo(b.getType());
                }
            });
            int index = 0;
            if (useCurrent) {
                // cycle to the hit after the current selection
                dvSelection current = document.getSelection();
                if (current != null) {
                    int found = -1;
                    for (int i = 0; i < hits.size() && found < 0; ++i) {
                        if (current.matches(hits.get(i))) {
                            found = i;
                        }
                    }

                    if (found != -1) {
                        found++;
                        index = found % hits.size();
                    }
                }
            }

            sel = hits.get(index);
        }

        return sel;
    }

    protected MeasurementUnit getUnitFormatter() {
        return this.unitFormatter;
    }

    protected dvView getView() {
        return this.view;
    }

    protected Paint getDimensionPaint() {
        return this.dimensionPaint;
    }

    /**
     * Maps an input code to a compass angle by comparing it with integer resources, returning -1
     * for a code that matches none.
     */
    protected float angleForResource(Context ctx, int code) {
        Resources res = ctx.getResources();
        if (res.getInteger(IntegerIds.direction270) == code) {
            return 270.0F;
        } else if (res.getInteger(IntegerIds.direction0) == code) {
            return 0.0F;
        } else if (res.getInteger(IntegerIds.direction90) == code) {
            return 90.0F;
        } else if (res.getInteger(IntegerIds.direction180) == code) {
            return 180.0F;
        } else if (res.getInteger(IntegerIds.direction315) == code) {
            return 315.0F;
        } else if (res.getInteger(IntegerIds.direction225) == code) {
            return 225.0F;
        } else if (res.getInteger(IntegerIds.direction45) == code) {
            return 45.0F;
        } else {
            return res.getInteger(IntegerIds.direction135) == code ? 135.0F : -1.0F;
        }
    }

    /**
     * Selects whatever is under the pixel, clearing the selection on a miss, and reports
     * dvMode:AFS for a miss or dvMode:AFC for a hit.
     */
    protected void selectAndNotify(Context context, PointF pixel) {
        dvDocument document = this.getDocument();
        if (document != null) {
            dvSelection sel = this.selectAt(pixel);
            document.setSelection(sel);
            if (sel == null) {
                notifyMode(this, "dvMode:AFS");
            } else {
                notifyMode(this, "dvMode:AFC");
            }
        }
    }

    /**
     * Returns the typed length with the key's character appended, or unchanged when the key is not
     * one of the twelve input keys, the result does not parse, or its value falls outside -2000 to
     * 2000. With no document it returns null.
     */
    protected String appendInputKey(Context context, int key) {
        Resources res = context.getResources();
        dvDocument document = this.getDocument();
        String input;
        if (document != null) {
            input = new String(document.getLengthString());
            int dot = input.indexOf('.');
            // Input with three digits after the point is frozen: for "12.34" the tail from the dot
            // is ".34", length 3, so another key may still be added; "12.345" has a tail of length
            // 4 and is returned unchanged.
            if (dot > -1 && input.substring(dot).length() > 3) {
                return input;
            }

            String base = new String(input);
            if (res.getInteger(IntegerIds.inputKey1) == key || res.getInteger(IntegerIds.inputKey2) == key || res.getInteger(IntegerIds.inputKey3) == key
                    || res.getInteger(IntegerIds.inputKey4) == key || res.getInteger(IntegerIds.inputKey5) == key
                    || res.getInteger(IntegerIds.inputKey6) == key || res.getInteger(IntegerIds.inputKey7) == key
                    || res.getInteger(IntegerIds.inputKey8) == key || res.getInteger(IntegerIds.inputKey9) == key
                    || res.getInteger(IntegerIds.inputKey10) == key || res.getInteger(IntegerIds.inputKey11) == key
                    || res.getInteger(IntegerIds.inputKey12) == key) {
                // the key value is the character to append
                String candidate = base + (char) key;
                Float value = this.getUnitFormatter().parseValue(candidate);
                if (value != null) {
                    float parsed = value;
                    // A candidate that parses outside ±2000 is dropped and the previous input
                    // kept.
                    if (parsed >= -2000.0F && parsed <= 2000.0F) {
                        input = candidate;
                    }
                }
            }
        } else {
            input = null;
        }
        return input;
    }

    /**
     * Builds the modal marker box in document units: 0.75 wide and 0.5 tall, ending 0.25 left of
     * the label and centred on its height, then converts it back to pixels. Example: a label whose
     * left edge is at x 10 and which spans y 2 to 3 gives x 9 to 9.75 and y 2.25 to 2.75.
     */
    protected RectF padLabelRect(CanvasTransform overlay, RectF labelRect) {
        RectF rect = new RectF(labelRect);
        overlay.inverseTransformRect(rect);
        float left = rect.left;
        rect.right = left - 0.25F;
        rect.left = left - 1.0F;
        float mid = rect.top + (rect.bottom - rect.top) / 2.0F;
        rect.top = mid - 0.25F;
        rect.bottom = mid + 0.25F;
        overlay.overlayTransformRect(rect);
        return rect;
    }

    /**
     * Long-press feedback, then the popup at the pixel; the popup comes from initFromContext.
     */
    public void onHapticSelect(Context context, PointF pixel) {
        this.getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        this.selectionPopup.show(pixel);
    }

    /**
     * Scales and moves the view from a two-finger gesture, always starting from the transform
     * saved at the first event so steps do not compound. The first event also pauses drawing and
     * the grid; onResumeView and resetPinch undo this later. Returns false with no document.
     */
    public boolean onPinchScale(Context context, PointF firstStart, PointF lastStart, PointF firstEnd, PointF lastEnd) {
        dvDocument document = this.getDocument();
        if (document != null) {
            CanvasTransform transform = document.getTransform();
            Offset startSpan = new Offset(firstStart, lastStart);
            // The finger spread is damped by half: scale = (endSpan/startSpan - 1) × 0.5 + 1, so
            // fingers moving from 100 px to 200 px apart give 1.5.
            float scaleStart = ((float) Math.sqrt(new Offset(firstEnd, lastEnd).lengthSquared() / startSpan.lengthSquared()) - 1.0F) * 0.5F + 1.0F;
            if (this.pinchTransform == null) {
                this.pinchTransform = new CanvasTransform(transform);
                this.pauseDrawing();
                this.getView().suspendGrid();
            }

            // The start midpoint in the saved transform's space; after scaling it is mapped again
            // and the overlay is translated so that point lands on the current finger midpoint,
            // which also pans the view.
            PointF scaleCenter = GeometryMath.midpoint(firstStart, lastStart);
            this.pinchTransform.inverseOverlayPoint(scaleCenter);
            transform.setOverlayMatrix(new Matrix(this.pinchTransform.getOverlayMatrix()));
            Matrix scaleGesture = new Matrix(transform.getOverlayMatrix());
            scaleGesture.postScale(scaleStart, scaleStart);
            transform.setOverlayMatrix(scaleGesture);
            Matrix gestureMatrix = new Matrix(transform.getOverlayMatrix());
            PointF endCenter = GeometryMath.midpoint(firstEnd, lastEnd);
            PointF center1 = new PointF(scaleCenter.x, scaleCenter.y);
            transform.basePoint(center1);
            Offset endGesture = new Offset(center1, endCenter);
            gestureMatrix.postTranslate(endGesture.x, endGesture.y);
            transform.setOverlayMatrix(gestureMatrix);
            document.setTransform(transform);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Links two open vertices on the same corner. Within one area, the wall on end1 is re-pointed
     * to end2 so the chain closes there. Across areas, end1's area is merged into end2's: its
     * vertices and walls move over, its orientation is reversed if the open sides do not line up,
     * the walls are linked, and the emptied area is removed from the document and the trace set.
     * In trace mode only two trace areas are merged. Nothing happens without a document or unless
     * both vertices are open at one corner.
     */
    protected void joinWalls(Wall.WallEnd end1, Wall.WallEnd end2) {
        dvDocument document = this.getDocument();
        if (document == null) {
            return;
        }

        if (!end1.hasOpenEnd() || !end2.hasOpenEnd()) {
            return;
        }

        if (!LangUtils.objectsEqual(end1.getCorner(), end2.getCorner())) {
            return;
        }

        if (end1.getArea() == end2.getArea()) {
            Wall workingWall1;
            // The open sides must face each other, one end lacking its true-side wall and the
            // other its false-side wall; any other combination leaves the chain as it is.
            if (end1.hasNoWall(true)) {
                if (!end2.hasNoWall(false)) {
                    return;
                }

                workingWall1 = end1.getWall(false);
                workingWall1.setEnd(true, end2);
                end2.setWall(false, workingWall1);
            } else if (end1.hasNoWall(false)) {
                if (!end2.hasNoWall(true)) {
                    return;
                }

                workingWall1 = end1.getWall(true);
                workingWall1.setEnd(false, end2);
                end2.setWall(true, workingWall1);
                // Closing on this side makes end2 the area's first vertex.
                end2.getArea().setFirstVertex(end2);
            }
        } else {
            dvArea area1 = end2.getArea();
            dvArea area2 = end1.getArea();
            // in trace mode only areas of the trace set are merged
            if (!traceMode || traceAreas != null && traceAreas.contains(area1) && traceAreas.contains(area2)) {
                // Vertices and their true-side walls are reassigned before linking, so after the
                // join each piece refers to area1.
                for (Wall.WallEnd oldEnd : area2.iterateVertices()) {
                    oldEnd.setArea(area1);
                    if (oldEnd.getWall(true) != null) {
                        oldEnd.getWall(true).setArea(area1);
                    }
                }

                Wall workingWall;
                if (end2.hasNoWall(false)) {
                    if (!end1.hasNoWall(true)) {
                        // Reversal flips end1's sides; if the needed side is still taken
                        // afterwards the method returns without linking.
                        area2.reverseOrientation();
                        if (!end1.hasNoWall(true)) {
                            return;
                        }
                    }

                    workingWall = end1.getWall(false);
                    workingWall.setEnd(true, end2);
                    end2.setWall(false, workingWall);
                    area1.setFirstVertex(area2.getFirstVertex());
                } else if (end2.hasNoWall(true)) {
                    if (!end1.hasNoWall(false)) {
                        area2.reverseOrientation();
                        if (!end1.hasNoWall(false)) {
                            return;
                        }

                        // In this branch, after reversal end1 must also be area2's first vertex.
                        if (!LangUtils.objectsEqual(end1, area2.getFirstVertex())) {
                            return;
                        }
                    }

                    workingWall = end1.getWall(true);
                    workingWall.setEnd(false, end2);
                    end2.setWall(true, workingWall);
                }

                // The merged area is emptied before removal.
                area2.setFirstVertex(null);
                document.removeArea(area2);
                if (traceAreas != null) {
                    traceAreas.remove(area2);
                }
            }
        }

        end2.getArea().isConsistent();
    }

    /**
     * Drops the pinch snapshot so the next gesture takes a new one; drawing is resumed separately
     * by onResumeView.
     */
    public void resetPinch(Context context) {
        this.pinchTransform = null;
    }

    protected void resumeDrawing() {
        this.paused = false;
    }

    /**
     * Draws a curved wall as the arc of the circle through its two ends and its arc midpoint, all
     * in pixels; the bulge sign picks which way the sweep runs from the start end to the other.
     */
    protected void drawWallArc(Wall w, CanvasTransform overlay, Canvas canvas, Paint paint) {
        PointF p1 = w.getEndPoint(false);
        overlay.overlayTransformPoint(p1);
        PointF p2 = w.getEndPoint(true);
        overlay.overlayTransformPoint(p2);
        PointF p0 = w.getMidpoint();
        overlay.overlayTransformPoint(p0);
        WeightedPoint wt = GeometryMath.circumcircle(p1, p2, p0);
        PointF center = new PointF(wt.x, wt.y);
        float radius = wt.weight;
        RectF rect = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        float theta0 = new Offset(center, p1).angle();
        canvas.drawArc(rect, theta0, GeometryMath.angleDelta(theta0, new Offset(center, p2).angle(), w.getBulge() > 0.0F), false, paint);
    }

    /**
     * Only external areas for which isOpen() is true get the translucent fill; areaPaint comes
     * from the DrawPass constructor.
     */
    protected void drawAreaFill(dvArea area, CanvasTransform overlay, Canvas canvas) {
        if (area.getWallType() == dvArea.WallType.EXTERNAL) {
            if (!area.isOpen()) {
                return;
            }

            this.drawAreaPath(area, overlay, canvas, this.areaPaint);
        }
    }

    public void onLongTap(Context context, PointF pixel, boolean snap) {
        notifyMode(this, "dvMode:HSBM");
    }

    /**
     * Builds the area outline in document units and maps it to pixels with the combined matrix.
     */
    protected void drawAreaPath(dvArea area, CanvasTransform overlay, Canvas canvas, Paint paint) {
        Path path = area.toPath();
        path.transform(overlay.getCombinedMatrix());
        canvas.drawPath(path, paint);
    }

    /**
     * Undoes a pinch pause: drawing and the grid resume and the view is redrawn.
     */
    public void onResumeView(Context context) {
        this.resumeDrawing();
        this.getView().resumeGrid();
        this.getView().invalidate();
    }

    /**
     * Fills a triangle with its tip at p2 and two sides as long as ray, at ±30° from ray's
     * direction, a 60° head. Example: a 52 px ray gives 52 px sides.
     */
    protected void drawArrowHead(PointF p2, Offset ray, Canvas canvas, Paint paint) {
        float angle0 = ray.angle();
        float size = ray.length();
        Offset vec1 = new Offset(angle0 + 30.0F);
        Offset vec2 = new Offset(angle0 - 30.0F);
        vec1.scale(size);
        vec2.scale(size);
        Path path = new Path();
        path.moveTo(p2.x, p2.y);
        path.lineTo(p2.x + vec1.x, p2.y + vec1.y);
        path.lineTo(p2.x + vec2.x, p2.y + vec2.y);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Diamond with half-diagonal size around the vertex in pixels; a size of 15 gives a marker 30
     * px across.
     */
    public void drawVertexMarker(PointF point, Canvas canvas, CanvasTransform overlay, float size) {
        this.scratchE.set(point.x, point.y);
        overlay.overlayTransformPoint(this.scratchE);
        // diamond centred on the vertex
        this.markerPath.reset();
        this.markerPath.moveTo(-size, 0.0F);
        this.markerPath.lineTo(0.0F, size);
        this.markerPath.lineTo(size, 0.0F);
        this.markerPath.lineTo(0.0F, -size);
        this.markerPath.close();
        this.markerPath.offset(this.scratchE.x, this.scratchE.y);
        canvas.drawPath(this.markerPath, this.markerPaint);
    }

    protected boolean isPinching() {
        return this.pinchTransform != null;
    }

    /**
     * True unless some trace area is external and has at least one wall; a null or empty set
     * counts as empty.
     */
    public boolean isTraceEmpty() {
        if (traceAreas != null && !traceAreas.isEmpty()) {
            for (dvArea area : traceAreas) {
                if (area.getWallType() == dvArea.WallType.EXTERNAL && area.iterateWalls().iterator().hasNext()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Defaults for subclasses: snapping on, no locked areas, not a wall mode, not rotating, mode
     * type 0.
     */
    public boolean isSnapEnabled() {
        return true;
    }

    public boolean isAreaLocked(dvArea area) {
        return false;
    }

    public boolean isWallMode() {
        return false;
    }

    public boolean isRotating() {
        return false;
    }

    public int getModeType() {
        return 0;
    }

    /**
     * Input callbacks with no default behaviour; onDoubleTap reports the tap as unhandled.
     */
    public void onKeysPressed(Context context, DistoKeys key) {
    }

    public void onScaleChanged(float newScale) {
    }

    public void onLeDirections(Context context, float symbolAngle, DistoLeDirections dirSame) {
    }

    public void onUnitsChanged(Context context, int uniqueKey, DistoUnits units, DistoDirections directions) {
    }

    public void onModeChanged(Context context, int uniqueKey) {
    }

    public void onTap(Context context, PointF pixel) {
    }

    public void onVectorInput(Context context, Offset vec) {
    }

    public boolean onDoubleTap(Context context, PointF pixel, PointF vector) {
        return false;
    }

    public void onPause(Context context) {
    }

    /**
     * Receives each event sent through notifyMode or dispatchEvent, with the sending controller
     * and an optional payload.
     */
    public interface SketchListener {
        void onModeEvent(BaseSketchController controller, String event, Object payload);
    }

    /**
     * Gathers symbols whose containsPoint accepts the origin within the radius, both in document
     * units; a positive layer restricts the search to that order.
     */
    private class SymbolCollector extends SketchVisitor {
        PointF origin;
        float radius;
        Set<SketchItem> symbols;
        int layer;

        public SymbolCollector(PointF p, float radius, int order) {
            this.origin = p;
            this.radius = radius;
            this.symbols = new HashSet<>();
            this.layer = order;
        }

        @Override
        void onSketchItem(SketchItem item) {
            if (this.layer > 0 && this.layer != item.getOrder()) {
                return;
            }

            if (item.containsPoint(this.origin, this.radius)) {
                this.symbols.add(item);
            }
        }

        public Set<SketchItem> getSymbols() {
            return this.symbols;
        }
    }

    /**
     * Finds the nearest wall end or wall midpoint within radius of a point. Distances are compared
     * squared: a radius of 2 gives a limit of 4, so a point 1.5 away (2.25) is accepted. Ties keep
     * the point found first, and PointHolder items are passed over.
     */
    protected static class NearestVertexFinder extends SketchVisitor {
        private PointF origin;
        private float limitSq;
        private PointF nearest;
        private float bestSq;

        public NearestVertexFinder(PointF p, float radius) {
            this.origin = p;
            this.limitSq = radius * radius;
            this.nearest = null;
            this.bestSq = Float.POSITIVE_INFINITY;
        }

        /**
         * Returns whether p became the new nearest point.
         */
        private boolean considerPoint(PointF p) {
            float candidateSq = new Offset(this.origin, p).lengthSquared();
            if (candidateSq < this.limitSq && candidateSq < this.bestSq) {
                this.nearest = p;
                this.bestSq = candidateSq;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onGroup(Wall group) {
            this.considerPoint(group.getEndPoint(true));
            this.considerPoint(group.getEndPoint(false));
            this.considerPoint(group.getMidpoint());
        }

        public PointF getNearest() {
            return this.nearest;
        }

        @Override
        public void onPointHolder(PointHolder item) {
        }
    }

    /**
     * Collects walls lying within radius of a point, measuring to the arc for curved walls and to
     * the segment for straight ones. A positive layer limits the walls to that order.
     */
    protected static class WallCollector extends SketchVisitor {
        PointF origin;
        float radius;
        /**
         * Ordered by distance; only its head is guaranteed nearest, so iterating it does not visit
         * walls in distance order.
         */
        PriorityQueue<WallCollector.WallDistance> queue;
        int layer;

        WallCollector(PointF p, float radius, int order) {
            new ArrayList<>();
            this.origin = p;
            this.radius = radius;
            this.queue = new PriorityQueue<>(5, new WallCollector.DistanceComparator());
            this.layer = order;
        }

        @Override
        void onGroup(Wall g) {
            if (this.layer > 0 && this.layer != g.getOrder()) {
                return;
            }

            float dist;
            if (g.isCurved()) {
                dist = GeometryMath.distanceToArc(g.getEndPoint(false), g.getEndPoint(true), g.getBulge(), this.origin);
            } else {
                dist = GeometryMath.distanceToSegment(g.getEndPoint(false), g.getEndPoint(true), this.origin);
            }

            if (dist < this.radius) {
                this.queue.add(new WallCollector.WallDistance(g, dist));
            }
        }

        /**
         * Copies the walls in queue iteration order; collectSelections handles each wall on its
         * own, so it does not depend on this order.
         */
        public List<Wall> getWalls() {
            List<Wall> list = new ArrayList<>();
            for (WallCollector.WallDistance wd : this.queue) {
                list.add(wd.wall);
            }
            return list;
        }

        /**
         * Nearer walls first; equal distances compare as equal.
         */
        private static class DistanceComparator implements Comparator<WallCollector.WallDistance> {
            @Override
            public int compare(WallCollector.WallDistance lhs, WallCollector.WallDistance rhs) {
                float lhsDistance = lhs.distance;
                float rhsDistance = rhs.distance;
                if (lhsDistance < rhsDistance) {
                    return -1;
                }
                if (lhsDistance > rhsDistance) {
                    return 1;
                }
                return 0;
            }
        }

        /**
         * Pairs a wall with its distance for the queue.
         */
        private static class WallDistance {
            public Wall wall;
            public float distance;

            public WallDistance(Wall group, float distance) {
                this.wall = group;
                this.distance = distance;
            }
        }
    }

    /**
     * Draws one layer per phase. The other callbacks read transform, so onDocumentAdded, which runs
     * before them in a traversal, sets it.
     */
    protected class DrawPass extends SketchVisitor {
        /**
         * Set by onDocumentAdded at the start of each traversal and used by the other callbacks.
         */
        protected CanvasTransform transform;
        /**
         * Radius in pixels for the point and midpoint dots, 6 × the overlay scale.
         */
        private float markerRadius;
        protected Canvas canvas;
        /**
         * Fill for point holders and stroke for wall midpoints, both resized each traversal.
         */
        private Paint fillPaint;
        private Paint strokePaint;
        protected int phase;

        /**
         * Creates the pass and the controller paints the draw methods need: label, dimension and
         * area paints only if missing, but wall and angle-text paints anew each time, so building
         * the overlay pass replaces paints the primary pass also uses.
         */
        public DrawPass(Canvas canvas) {
            this.canvas = canvas;
            this.fillPaint = new Paint();
            this.fillPaint.setColor(ColorPalette.RED_F);
            this.fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            this.strokePaint = new Paint();
            this.strokePaint.setColor(ColorPalette.BLUE_B);
            this.strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            if (areaPaint == null) {
                areaPaint = new Paint();
                areaPaint.setAntiAlias(true);
                areaPaint.setColor(ColorPalette.GRAY_TRANSLUCENT);
            }

            if (linkedLabelPaint == null) {
                linkedLabelPaint = new Paint();
                linkedLabelPaint.setColor(ColorPalette.DARK_GRAY);
                linkedLabelPaint.setAntiAlias(true);
                linkedLabelPaint.setTextAlign(Paint.Align.CENTER);
            }

            if (hiddenLabelPaint == null) {
                hiddenLabelPaint = new Paint();
                hiddenLabelPaint.setColor(ColorPalette.NAVY);
                hiddenLabelPaint.setAntiAlias(true);
                hiddenLabelPaint.setTextAlign(Paint.Align.CENTER);
            }

            if (labelPaint == null) {
                labelPaint = new Paint();
                labelPaint.setColor(ColorPalette.BLUE_DARK);
                labelPaint.setAntiAlias(true);
                labelPaint.setTextAlign(Paint.Align.CENTER);
            }

            if (dimensionPaint == null) {
                dimensionPaint = new Paint();
                dimensionPaint.setColor(ColorPalette.DARK_GRAY);
                dimensionPaint.setAntiAlias(true);
                dimensionPaint.setTextAlign(Paint.Align.CENTER);
            }

            internalWallPaint = new Paint();
            internalWallPaint.setColor(Color.BLACK);
            internalWallPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            internalWallPaint.setStyle(Paint.Style.STROKE);
            externalWallPaint = new Paint();
            externalWallPaint.setColor(Color.BLACK);
            externalWallPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            externalWallPaint.setStyle(Paint.Style.STROKE);
            textPaint = new Paint();
            textPaint.setColor(Color.RED);
            textPaint.setAntiAlias(true);
            textPaint.setTextAlign(Paint.Align.CENTER);
            this.phase = 0;
        }

        @Override
        void onArea(dvArea area) {
            if (this.phase == 0) {
                BaseSketchController.this.drawAreaFill(area, this.transform, this.canvas);
            }
        }

        /**
         * Resizes the paints to the current zoom. Example at an overlay scale of 2: external walls
         * and point fills 11 px, internal walls 4 px, dots 12 px radius, and each text size is the
         * document's label size doubled.
         */
        @Override
        void onDocumentAdded(dvDocument document) {
            this.transform = document.getTransform();
            float scale = CanvasTransform.getScaleX(this.transform.getOverlayMatrix());
            float pointSize = 5.5F * scale;
            this.fillPaint.setStrokeWidth(pointSize);
            externalWallPaint.setStrokeWidth(pointSize);
            internalWallPaint.setStrokeWidth(2.0F * scale);
            this.strokePaint.setStrokeWidth(pointSize);
            linkedLabelPaint.setTextSize(document.getLabelSize(dvDocument.LabelSize.SIZE_AREALABEL) * scale);
            hiddenLabelPaint.setTextSize(document.getLabelSize(dvDocument.LabelSize.SIZE_DETACHEDLABEL) * scale);
            labelPaint.setTextSize(document.getLabelSize(dvDocument.LabelSize.SIZE_DETACHEDLABEL) * scale);
            dimensionPaint.setTextSize(document.getLabelSize(dvDocument.LabelSize.SIZE_WALLLABEL) * scale);
            textPaint.setTextSize(document.getLabelSize(dvDocument.LabelSize.SIZE_ANGLELABEL) * scale);
            this.markerRadius = scale * 6.0F;
        }

        /**
         * Editable labels are drawn in phase 1; the modal marker is added only when labels are
         * shown, drawing is not paused, the label is visible and the callbacks allow deleting its
         * area or, for a free label, editing it.
         */
        @Override
        void onLabel(dvLabel l) {
            if (this.phase == 1 && l.isEditable()) {
                boolean isModal = false;
                if (showLabels && !paused && l.isVisible()) {
                    WeakReference<SketchCallbacks> reference = BaseSketchController.this.callbackRef;
                    if (reference != null && reference.get() != null) {
                        if (l.getArea() != null) {
                            isModal = BaseSketchController.this.callbackRef.get().canDeleteArea(l.getArea());
                        } else {
                            isModal = BaseSketchController.this.callbackRef.get().canEditLabel(l);
                        }
                    }
                }

                BaseSketchController.this.drawLabel(l, this.transform, this.canvas, isModal);
            }
        }

        @Override
        void onPointHolder(PointHolder item) {
            if (this.phase == 2) {
                BaseSketchController.this.drawPointCircle(item.getPoint(), this.markerRadius, this.transform, this.canvas, this.fillPaint);
            }
        }

        /**
         * Symbols are drawn in phase 3; while paused the cut-off is fewer than 10 symbols in the
         * document.
         */
        @Override
        void onSketchItem(SketchItem item) {
            if (this.phase == 3) {
                // while paused only small drawings redraw their symbols
                if (!paused || document.getSymbolCount() < 10) {
                    BaseSketchController.this.drawSymbol(item, this.transform, this.canvas);
                }
            }
        }

        /**
         * Walls are drawn in phase 1 and their midpoint dots in phase 2.
         */
        @Override
        void onGroup(Wall w) {
            if (this.phase == 1) {
                BaseSketchController.this.drawWall(w, this.transform, this.canvas);
            } else if (this.phase == 2) {
                BaseSketchController.this.drawPointCircle(w.getMidpoint(), this.markerRadius, this.transform, this.canvas, this.strokePaint);
            }
        }

        /**
         * Rebinds the pass to a new frame's canvas and resets the phase; paint sizes are refreshed
         * when the walk reaches onDocumentAdded.
         */
        public void beginPass(Canvas canvas) {
            this.canvas = canvas;
            this.phase = 0;
        }

        public void setPhase(int phase) {
            this.phase = phase;
        }
    }

    /**
     * Trace overlay pass: draws only the walls of trace areas and the snap markers, leaving out
     * area fills, labels and symbols.
     */
    protected class OverlayPass extends DrawPass {
        private float symbolSize;

        public OverlayPass(Canvas canvas) {
            super(canvas);
        }

        @Override
        void onDocumentAdded(dvDocument document) {
            super.onDocumentAdded(document);
            // Half-diagonal of the vertex diamonds, 15 × the overlay scale.
            this.symbolSize = CanvasTransform.getScaleX(this.transform.getOverlayMatrix()) * 15.0F;
        }

        /**
         * Draws a diamond for each point holder not on layer 2 while snapping is on; it does not
         * check the phase, so it draws in each of drawLayer's four phases.
         */
        @Override
        void onPointHolder(PointHolder item) {
            if (BaseSketchController.this.isSnapEnabled() & item.getOrder() != 2) {
                BaseSketchController.this.drawVertexMarker(item.getPoint(), this.canvas, this.transform, this.symbolSize);
            }
        }

        /**
         * A wall is drawn only when some trace area contains it; with no trace set nothing is
         * drawn.
         */
        @Override
        void onGroup(Wall w) {
            Set<dvArea> areas = BaseSketchController.traceAreas;
            if (areas != null) {
                for (dvArea area : areas) {
                    if (area.containsWall(w)) {
                        super.onGroup(w);
                        break;
                    }
                }
            }
        }

        @Override
        void onArea(dvArea area) {
        }

        @Override
        void onLabel(dvLabel item) {
        }

        @Override
        void onSketchItem(SketchItem item) {
        }
    }
}
