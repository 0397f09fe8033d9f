/*
 * Turns user input (long taps, hardware keys, typed lengths, swipe vectors, direction keys and
 * measured distances with an angle) into walls of one wall type in a dvDocument, always extending
 * from the document cursor. A wall starts in addWall or the placeWall helpers, its moving end is
 * tracked by currentWall and currentWallForward, and finishWall commits it by joining it to a
 * touching end or closing its area. Each edit is usually followed by updatePopPoints, which runs
 * the PopPointFinder visitor over the document to rebuild the snap candidates, and then by a
 * notifyMode event. lastWall survives the commit so deleteLastWall can walk back along the chain.
 * In trace mode, handleExistingWall copies the walls of an existing area between two vertices, and
 * the shared static traceAreas set records which areas were already traced.
 */
package com.elvobex.sketcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.elvobex.util.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract wall drawing mode. Subclasses should choose a wall type.
 */
public abstract class AbstractWallMode extends BaseSketchController {
    /**
     * Area that new walls join. addWall sets it and updatePopPoints uses it as the finder's own
     * area; finishWall clears it once an area closes, and setDocument, setTraceMode and
     * deleteLastWall also reset it.
     */
    private dvArea currentArea;

    // Dragging state:
    //  - In the middle of an edit, these are the wall and the end of the
    //    wall that we are extending.
    //  - At the end of an edit, these are the wall and the end of the
    //    wall that we just extended.
    private Wall currentWall;
    /**
     * True when getEnd(true) is the moving end. addWall sets it to false when the new wall is put
     * in front of the area's first vertex.
     */
    private boolean currentWallForward;

    // Same as the above, but these persist after an edit is finished.
    private Wall lastWall;
    /**
     * Read only by deleteLastWall, which keeps getEnd(!lastWallForward) as the fixed end and
     * removes the wall.
     */
    private boolean lastWallForward;

    // Pop points:
    private List<dvPopPoint> popPoints;

    // Display strings.
    String shownHint;
    /**
     * Loaded by loadHints. updateHint picks one of them, and shownHint holds the one last
     * dispatched so that only changes are sent.
     */
    String activeHint;
    String snapHint;
    String defaultHint;

    /**
     * Posted by initFromContext and setAnimating; removed again by setAnimating(false).
     */
    private Runnable redrawTask = new RedrawTask();

    /**
     * Invalidates the view and reposts itself every 100 ms while pulseAnimation exists. onStart
     * nulls the animation, so the loop ends on the next run.
     */
    private class RedrawTask implements Runnable {
        @Override
        public void run() {
            getView().invalidate();
            if (pulseAnimation != null) getView().postDelayed(this, 100);
        }
    }
    /**
     * Used only as a clock: drawCrosshairOverlay reads its alpha as a radius factor, never as
     * transparency.
     */
    private Animation pulseAnimation;
    /**
     * Filled again by getTransformation on every crosshair draw.
     */
    private Transformation pulseTransform = new Transformation();
    /**
     * Created lazily on the first pulse draw, so getWallColor is read only once.
     */
    private Paint pulsePaint;

    /**
     * Resets only the keypad flags. Unlike the other constructor, it restores no edit state.
     */
    protected AbstractWallMode() {
        initPaints();
    }

    /**
     * Filters the wall ends that count as touching, and sets the type of every area this mode
     * creates, so walls of other types are never extended or joined.
     */
    protected abstract dvArea.WallType getWallType();

    /**
     * Restores the ids written by saveState, so the keys must stay the same in both. Each
     * direction flag is read only when its matching uuid was saved, and the found items are cast
     * to dvArea or Wall.
     */
    protected AbstractWallMode(dvDocument document, Bundle savedState) {
        super(document, savedState);
        initPaints();

        if (savedState != null) {
            String currentAreaUuid = savedState.getString("dvModeWall.currentAreaUuid");
            if (currentAreaUuid != null) currentArea = (dvArea) document.findItem(currentAreaUuid);

            String lastEndUuid = savedState.getString("dvModeWall.currentWallUuid");
            if (lastEndUuid != null) {
                currentWall = (Wall) document.findItem(lastEndUuid);
                currentWallForward = savedState.getBoolean("dvModeWall.currentWallDir");
            }

            String lastWallUuid = savedState.getString("dvModeWall.lastWallUuid");
            if (lastWallUuid != null) {
                lastWall = (Wall) document.findItem(lastWallUuid);
                lastWallForward = savedState.getBoolean("dvModeWall.lastWallDir");
            }
        }
    }

    /**
     * Adds a wall from begin to end and makes it the dragged wall. It first chooses the vertex at
     * begin to build from: a new area when nothing is there, otherwise an existing end. It then
     * either appends the wall after that end or prepends it before the area's first vertex, and it
     * updates both the current and the last wall state.
     */
    private void addWall(PointF begin, PointF end, float bulge) {
        dvDocument document = getDocument();
        if (document == null) return;
        Set<Wall.WallEnd> ends = document.getWallEndsAt(begin, getWallType());
        Wall.WallEnd existingEnd = null;
        // A new area starts only when no end of this wall type lies at begin, unless the trace
        // rules below say otherwise.
        boolean createArea = ends.isEmpty();
        // In trace mode with ends present, only an end that is a vertex of an already traced area
        // may be continued.
        if (BaseSketchController.traceMode && !ends.isEmpty()) {
            if (BaseSketchController.traceAreas != null && !BaseSketchController.traceAreas.isEmpty()) {
                // Prefer an end that belongs to an area already traced.
                search:
                for (dvArea area : BaseSketchController.traceAreas) {
                    for (Wall.WallEnd areaEnd : area.iterateVertices()) {
                        if (ends.contains(areaEnd)) {
                            createArea = false;
                            existingEnd = areaEnd;
                            break search;
                        }
                    }
                }
            } else {
                // No area has been traced yet, so a fresh area starts even though ends exist at
                // begin.
                createArea = true;
            }
        }

        if (createArea) // Create a new area starting at the begin point.
        {
            dvArea area;
            if (BaseSketchController.traceMode) {
                // The static set is created lazily and is shared through BaseSketchController.
                // deleteLastWall nulls it again when a trace is fully undone.
                if (BaseSketchController.traceAreas == null) BaseSketchController.traceAreas = new HashSet<>();
                area = document.createArea(getWallType());
                BaseSketchController.traceAreas.add(area);
            } else {
                area = document.createArea(getWallType());
            }
            // The new area's first vertex is the point holder at begin. The wall below then
            // attaches to it.
            PointHolder holder = document.getOrCreatePointHolder(begin);
            existingEnd = new Wall.WallEnd(area, holder);
            area.setFirstVertex(existingEnd);
        } else if (existingEnd == null)
            existingEnd = ends.iterator().next(); // Just take one of the ends that exist.

        dvArea area = existingEnd.getArea();
        Wall.WallEnd endPoint = new Wall.WallEnd(area, document.getOrCreatePointHolder(end));

        Wall wall;
        boolean currentWallForward;
        // If the chosen end already has a wall on its forward side, the new wall runs from end
        // back to it. end then becomes the area's first vertex and the backward end is the one
        // that moves.
        if (!existingEnd.hasNoWall(true)) {
            wall = document.createWall(endPoint, existingEnd, bulge, true);
            area.setFirstVertex(endPoint);
            currentWallForward = false;
        } else {
            wall = document.createWall(existingEnd, endPoint, bulge, true);
            currentWallForward = true;
        }

        // Both the current and the last state are set, so deleteLastWall can still undo this wall
        // after finishWall has cleared currentWall.
        this.currentArea = area;
        this.currentWall = wall;
        this.currentWallForward = currentWallForward;
        this.lastWall = wall;
        this.lastWallForward = currentWallForward;
        // The cursor follows the moving end. Later snaps, pop points and placeWallAtAngle calls
        // measure from here.
        document.setCursor(end);

        // Internal areas are marked modified on every added wall. External areas are marked only
        // when finishWall closes them outside trace mode.
        if (this.currentArea.getWallType() == dvArea.WallType.INTERNAL) {
            this.currentArea.setModified(true);
        }

        document.refreshArea(area);
    }

    /**
     * Turning the keypad on also resets the walk direction to positive. Direction keys later
     * change only positiveDirection, so each enableKeypad call starts again from positive.
     */
    private void setKeypadMode(boolean newKeypadMode) {
        // The argument sets the direction and the keypad state, so repeated calls to
        // enableKeypad keep the keypad on.
        this.positiveDirection = newKeypadMode;
        this.keypadActive = newKeypadMode;

        // onModeChanged and handleExistingWall send the same event when they change keypad state
        // or direction.
        BaseSketchController.notifyMode(this, "dvModeWall:TKC");
    }

    /**
     * Angle in degrees: an Offset is built from the angle and scaled to wallLength. With no
     * dragged wall, a new wall starts at the cursor. Otherwise the dragged end moves by that
     * offset from where it already is, so two calls with length 2 move it 4 away. wallBulge is
     * used only when a new wall is created.
     */
    private void placeWallAtAngle(double value, float wallLength, float wallBulge) {
        dvDocument document = getDocument();
        if (document == null) return;

        if (currentWall == null) {
            Offset dirVec = new Offset((float) value);
            dirVec.scale(wallLength);

            PointF endPoint = document.getCursor();
            endPoint.offset(dirVec.x, dirVec.y);
            addWall(document.getCursor(), endPoint, wallBulge);
        } else {
            Wall.WallEnd end = currentWall.getEnd(currentWallForward);
            Offset dirVec = new Offset((float) value);
            dirVec.scale(wallLength);
            PointF newPt = end.getPoint();
            newPt.offset(dirVec.x, dirVec.y);

            document.setWallEndPoint(end, newPt);
            document.setCursor(newPt);
        }
    }

    /**
     * Counterpart of placeWallAtAngle for an absolute target. The snap helpers call it with zero
     * bulge, so a snapped new wall is straight, and moving an existing end keeps its bulge.
     */
    private void placeWallTo(PointF endPoint, float bulge) {
        dvDocument document = getDocument();
        if (document == null) return;

        if (currentWall == null)
            addWall(document.getCursor(), endPoint, bulge);
        else {
            document.setWallEndPoint(currentWall.getEnd(currentWallForward), endPoint);
            document.setCursor(endPoint);
        }
    }

    /**
     * Pulls the dragged end onto the area's start when they are close. A forward-dragged wall
     * compares with getFirstVertex and a backward one with findStartVertex, so the far end of the
     * chain is used either way. With autoCloseLength 0.5 and an end 0.3 from the start, the end
     * and the cursor jump to the start. The end is only moved, and finishWall later finds the two
     * ends at the same point and closes or joins them.
     */
    private void snapEndToLength(dvDocument document) {
        if (currentWall != null && autoCloseLength > 0) {
            Wall.WallEnd end = currentWall.getEnd(currentWallForward);
            PointF beginPoint = end.getPoint();
            PointF startPoint = currentWallForward ? currentWall.getArea().getFirstVertex().getPoint()
              : currentWall.getArea().findStartVertex().getPoint();

            // Compute the distance between the dragged wall end and the start of this area.
            Offset distance = new Offset(beginPoint, startPoint);
            // The distance is rounded to two decimals before the comparison, so 0.004 counts as 0.
            // An autoCloseLength of 0 or less turns auto-closing off.
            float distanceFromStart = GeometryMath.roundTo(distance.length(), 2);

            // If it's within the auto-close distance, assume you want to close the area.
            if (distanceFromStart <= autoCloseLength) {
                // setWallEndPoint moves the end, and the cursor must follow it for the later pop
                // point and hint updates.
                document.setWallEndPoint(end, startPoint);
                document.setCursor(startPoint);
            }
        }
    }

    /**
     * Commits the dragged wall. If another end of this wall type lies at its moving end, the wall
     * is either closed into its area or joined to that end. The method then decides whether the
     * area stays current, or is selected and reported when it closes as an external area. Calling
     * it with no dragged wall does nothing.
     */
    private void finishWall() {
        dvDocument document = getDocument();
        if (document == null) return;

        Wall finishedWall = currentWall;
        if (finishedWall != null) {
            Wall.WallEnd currentWallEnd = finishedWall.getEnd(currentWallForward);
            // getWallEndsAt includes the wall's own end, which the next line removes, so only
            // foreign ends remain.
            Set<Wall.WallEnd> otherEnds = document.getWallEndsAt(currentWallEnd.getPoint(), getWallType());
            otherEnds.remove(currentWallEnd);

            boolean closedArea = false;
            if (!otherEnds.isEmpty()) {
                Log.i("Sketcher", "combine open vertex: test");
                // With several foreign ends at the point, the one picked depends on set order.
                Wall.WallEnd otherEnd = otherEnds.iterator().next();

                // When the ends belong to different areas, try to close the current area first.
                if (currentWallEnd.getArea() != otherEnd.getArea()) {
                    // Ends from two areas are tried as a closure of the current area first. For
                    // ends of the same area the join below always runs.
                    closedArea = completeArea(finishedWall.getArea());
                }

                // If the area wasn't closed, join the two ends.
                if (!closedArea) {
                    Log.i("Sketcher", "combine open vertex: do it");
                    joinWalls(currentWallEnd, otherEnd);
                }
            }

            // Cleared before the checks below, so lastWall is the only reference to the finished
            // wall from here on.
            currentWall = null;

            if (!closedArea) {
                // A second closure attempt, after a join or when no foreign end was found. A
                // success keeps currentArea on the finished wall's area for the checks below.
                if (completeArea(finishedWall.getArea())) currentArea = finishedWall.getArea();
            }

            // An area still open stays current, so the next wall continues it.
            if (finishedWall.getArea().isOpen()) {
                currentArea = finishedWall.getArea();
            } else if (currentArea.getWallType() == dvArea.WallType.EXTERNAL) {
                dvArea area = currentArea;
                document.setSelection(new dvSelection(area, dvSelection.Type.AREA));
                if (!BaseSketchController.traceMode) currentArea.setModified(true);
                currentArea = null;
                // Trace mode reports a closed area with its own event and does not mark it
                // modified.
                String event = BaseSketchController.traceMode ? "dvModeWall:TAC" : "dvModeWall:AC";
                BaseSketchController.dispatchEvent(this, event, area);
            } else {
                currentArea = null;
            }

            document.refreshArea(finishedWall.getArea());
        }
    }

    /**
     * Undo step: removes lastWall, moves the cursor to its fixed end, and makes the wall on the
     * far side of that end the new lastWall. Repeated calls therefore walk back along the chain,
     * and lastWallForward is left as is. When no earlier wall exists, the area and, in trace mode,
     * the traced area set are dropped.
     */
    private void deleteLastWall() {
        dvDocument document = getDocument();
        Wall oldSegment = lastWall;
        if (oldSegment != null) {
            Wall.WallEnd end = oldSegment.getEnd(!lastWallForward);
            Wall newSegment = end.getWall(!lastWallForward);
            document.setCursor(end.getPoint());
            document.removeWall(lastWall);
            lastWall = newSegment;
            currentWall = null;
            if (newSegment == null) {
                currentArea = null;
                if (BaseSketchController.traceMode) {
                    BaseSketchController.traceAreas = null;
                }
            }
            updatePopPoints();

            BaseSketchController.notifyMode(this, "dvModeWall:SURL");
        }
    }

    /**
     * Runs after a long-tap action. handleExistingWall turns keypadActive off beforehand, so after
     * a traced walk this does nothing, and otherwise enableKeypad resets the direction to
     * positive.
     */
    private void resumeKeypad() {
        if (this.keypadActive) {
            enableKeypad();
        }
    }

    /**
     * Linear scan that compares squared distances, so no square root is needed, and then checks
     * the best one against radius squared. With radius 10, a best point 8 away gives 64 < 100 and
     * is returned, while one exactly 10 away gives null.
     */
    private dvPopPoint findNearestPopPoint(PointF point, float radius) {
        if (popPoints == null) return null;
        dvDocument document = getDocument();
        if (document == null) return null;

        // Find the nearest pop point and its distance.
        float minDistSq = Float.POSITIVE_INFINITY;
        dvPopPoint bestPoint = null;
        for (dvPopPoint p : popPoints) {
            PointF pPos = p.getPosition();
            Offset distanceVec = new Offset(point, pPos);
            float distSq = distanceVec.lengthSquared();
            if (distSq < minDistSq) {
                bestPoint = p;
                minDistSq = distSq;
            }
        }

        return minDistSq < radius * radius ? bestPoint : null;
    }

    /**
     * Rebuilds the edit state from the cursor after a document switch. An end of this wall type at
     * the cursor gives the area, isFreeEnd gives the direction, and the wall on the other side
     * becomes lastWall. If isFreeEnd throws, the area is kept and lastWall stays as setDocument
     * left it.
     */
    private void loadLastWall() {
        dvDocument document = getDocument();

        PointF pos = document.getCursor();
        Set<Wall.WallEnd> walls = document.getWallEndsAt(pos, getWallType());
        if (!walls.isEmpty()) {
            Wall.WallEnd end = walls.iterator().next();
            currentArea = end.getArea();
            try {
                lastWallForward = end.isFreeEnd();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            }
            lastWall = end.getWall(!lastWallForward);
        } else {
            currentArea = null;
            lastWall = null;
        }
    }

    /**
     * Takes the smallest y that is still greater than the cursor's y, keeps the cursor's x, and
     * places a straight wall there. With the cursor at (0,0) and candidates at y 5, 3 and -2, the
     * wall goes to (0,3). The wall is axis-aligned and ends level with the candidate, not on it.
     */
    private void snapDown(List<PointF> points) {
        dvDocument document = getDocument();
        if (document == null) return;
        PointF originPt = document.getCursor();
        float bestY = Float.POSITIVE_INFINITY;

        for (PointF pt : points) {
            if (pt.y > originPt.y && pt.y < bestY)
                bestY = pt.y;
        }

        // If we found a snappable point, use it.
        if (!Float.isInfinite(bestY)) {
            PointF dstPt = new PointF(originPt.x, bestY);
            placeWallTo(dstPt, 0.0f);
            BaseSketchController.notifyMode(this, "dvModeWall:SUMP");
        }
    }

    /**
     * Mirror of snapRight: the largest x below the cursor's x, with the cursor's y kept. The event
     * is sent only when a candidate was found.
     */
    private void snapLeft(List<PointF> points) {
        dvDocument document = getDocument();
        PointF startPt = document.getCursor();
        float bestX = Float.NEGATIVE_INFINITY;
        for (PointF pt : points) {
            if (pt.x < startPt.x && pt.x > bestX)
                bestX = pt.x;
        }

        // If we found a snappable point, let's use it.
        if (!Float.isInfinite(bestX)) {
            PointF dstPt = new PointF(bestX, startPt.y);
            placeWallTo(dstPt, 0.0f);
            BaseSketchController.notifyMode(this, "dvModeWall:SUMP");
        }
    }

    /**
     * Takes the smallest x greater than the cursor's x, keeps the cursor's y, and places the wall
     * there. No notification is sent when every candidate lies at or left of the cursor.
     */
    private void snapRight(List<PointF> points) {
        dvDocument document = getDocument();
        if (document == null) return;
        PointF startPt = document.getCursor();
        float bestX = Float.POSITIVE_INFINITY;

        for (PointF pt : points) {
            if (pt.x > startPt.x && pt.x < bestX)
                bestX = pt.x;
        }

        // If we found a snappable point, use it.
        if (!Float.isInfinite(bestX)) {
            PointF dstPt = new PointF(bestX, startPt.y);
            placeWallTo(dstPt, 0.0f);
            BaseSketchController.notifyMode(this, "dvModeWall:SUMP");
        }
    }

    /**
     * Mirror of snapDown: the largest y that is still below the cursor's y, with x kept.
     */
    private void snapUp(List<PointF> points) {
        dvDocument document = getDocument();
        if (document == null) return;
        PointF originPt = document.getCursor();
        float bestY = Float.NEGATIVE_INFINITY;

        for (PointF pt : points) {
            if (pt.y < originPt.y && pt.y > bestY)
                bestY = pt.y;
        }

        // If we found a snappable point, use it.
        if (!Float.isInfinite(bestY)) {
            PointF dstPt = new PointF(originPt.x, bestY);
            placeWallTo(dstPt, 0.0f);
            BaseSketchController.notifyMode(this, "dvModeWall:SUMP");
        }
    }

    /**
     * Maps the angle to one of eight 45 degree sectors. Adding 27.5 before the truncating division
     * puts the boundaries at 17.5, 62.5 and so on: 17 gives 44.5/45 = 0 (right), 18 gives 1
     * (diagonal), 80 gives 107.5/45 = 2 (down), and 350 gives 8 % 8 = 0. Diagonal sectors run two
     * snaps. The second one reads the cursor moved by the first and moves the same wall's end
     * again, so the result is one wall ending at the first snap's axis value combined with the
     * second's.
     */
    private void snapToAngle(float angle) {
        dvDocument document = getDocument();
        if (document == null) return;
        final float snapAngle = 45.0f;
        int m = (int) ((angle + 27.5f) / snapAngle) % 8;
        ArrayList<PointF> points = new ArrayList<PointF>();
        if (popPoints != null) {
            for (dvPopPoint pop : popPoints) {
                points.add(pop.getPosition());
            }
        }

        // No pop points means nothing to snap to, so no wall is placed.
        if (points.size() == 0) return;

        switch (m) {
            case 0: // Horizontal right
                snapRight(points);
                break;
            case 2: // Vertical down
                snapDown(points);
                break;
            case 4: // Horizontal left
                snapLeft(points);
                break;
            case 6: // Vertical up
                snapUp(points);
                break;
            case 1: // 45 degree right down
                snapRight(points);
                snapDown(points);
                break;
            case 3: // 135 degree left down
                snapDown(points);
                snapLeft(points);
                break;
            case 5: // 225 degree left up
                snapLeft(points);
                snapUp(points);
                break;
            case 7: // 315 degree right up
                snapUp(points);
                snapRight(points);
                break;
        }
    }

    /**
     * Keypad state for trace mode. On a long tap, handleExistingWall is chosen over
     * handleFreshWall while it is true. getModeType and getDirection report it together with
     * positiveDirection.
     */
    private boolean keypadActive = false;
    /**
     * Compared with area.isClockwise() in handleExistingWall to pick which way around the source
     * area walls are copied.
     */
    private boolean positiveDirection = true;

    /**
     * Called by both constructors. It resets only the two keypad flags, to off and positive.
     */
    private void initPaints() {
        this.keypadActive = false;
        this.positiveDirection = true;
    }

    /**
     * Read once, when drawCrosshairOverlay creates pulsePaint.
     */
    protected abstract int getWallColor();

    /**
     * The priority is a dragged wall first, then any pop points, then the default. It runs on
     * every overlay draw, so the equality check keeps the event from being sent each frame.
     */
    protected void updateHint() {
        if (getDocument() != null) {
            String hint;

            if (currentWall != null) hint = activeHint;
            else if (popPoints != null && !popPoints.isEmpty())
                hint = snapHint;
            else
                hint = defaultHint;

            if (!LangUtils.stringsEqual(hint, shownHint)) {
                shownHint = hint;
                BaseSketchController.dispatchEvent(this, "dvMode:SHT", hint);
            }
        }
    }

    /**
     * True when the typed length label parses to a positive value. setAngle, onVectorInput and
     * rotateWall apply the same test before placing a measured wall.
     */
    public boolean hasSnapLength() {
        dvDocument document = getDocument();
        Float l = getUnitFormatter().parseValue(document.getLengthString());
        if (l != null && l > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pop points are drawn after the base content, so they appear above the walls, using the
     * document transform.
     */
    @Override
    protected void drawContent(Canvas canvas) {
        super.drawContent(canvas);
        dvDocument document = getDocument();
        if (document != null) {
            if (popPoints != null) {
                for (dvPopPoint p : popPoints)
                    p.draw(canvas, document.getTransform());
            }
        }
    }

    /**
     * The crosshair is drawn first, then content and pop points over it. The hint is refreshed
     * last.
     */
    @Override
    public void drawOverlay(Canvas canvas) {
        drawCrosshairOverlay(canvas);
        drawContent(canvas);
        updateHint();
    }

    /**
     * Dropping the animation stops the RedrawTask loop and the crosshair pulse until
     * initFromContext creates it again.
     */
    @Override
    public void onStart(Context context) {
        super.onStart(context);
        pulseAnimation = null;
    }

    public void enableKeypad() {
        setKeypadMode(true);
    }

    /**
     * Writes the keys that the restoring constructor reads. The current wall keys are saved only
     * while a wall is being dragged.
     */
    @Override
    public void saveState(Bundle savedState) {
        super.saveState(savedState);
        if (currentArea != null) savedState.putString("dvModeWall.currentAreaUuid", currentArea.getGuid());
        if (currentWall != null) {
            savedState.putString("dvModeWall.currentWallUuid", currentWall.getGuid());
            savedState.putBoolean("dvModeWall.currentWallDir", currentWallForward);
        }
        if (lastWall != null) {
            savedState.putString("dvModeWall.lastWallUuid", lastWall.getGuid());
            savedState.putBoolean("dvModeWall.lastWallDir", lastWallForward);
        }
    }

    /**
     * Sets the mode up for a view: pop points, hints, the pulse animation, the auto-close
     * distance, and the start of the redraw loop.
     */
    @Override
    public void initFromContext(Context context) {
        super.initFromContext(context);
        updatePopPoints();
        BaseSketchController.notifyMode(this, "dvMode:SSB");
        loadHints(context);

        // Values above 1 are allowed because the result is read as a radius factor, not applied as
        // transparency. INFINITE repeats forever, and REVERSE makes it swing 0.5 to
        // 1.25 and back every 2 seconds.
        pulseAnimation = new AlphaAnimation(0.5f, 1.25f);
        pulseAnimation.setDuration(2000);
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.start();

        // Preference value converted to the formatter's unit. snapEndToLength compares against it,
        // and 0 or less turns auto-close off.
        autoCloseLength = getUnitFormatter().scaleToUnit(dvPreferences.getAutoCloseLength(this.getView().getContext()));

        // Start animating.
        getView().post(redrawTask);
    }

    /**
     * The dragged wall gets its measure, an angle marker at its fixed corner, and a length label
     * for external walls. Every other wall is drawn by the base class.
     */
    @Override
    protected void drawWall(Wall wall, CanvasTransform transform, Canvas canvas) {
        dvDocument document = getDocument();
        if (document == null) return;

        // Draws the line and label.
        if (wall == currentWall) {
            drawWallMeasure(wall, transform, canvas, currentWallForward, false);

            // Highlight the angle.
            Wall.WallEnd otherEnd = wall.getEnd(!currentWallForward);
            PointHolder connPt = otherEnd.getCorner();
            Set<Wall> connWalls = document.getWallsForPoint(connPt);
            ArrayList<Wall> filteredSet = new ArrayList<Wall>();
            for (Wall w : connWalls) {
                if (w.getArea() == wall.getArea()) {
                    filteredSet.add(w);
                }
            }

            // An angle is marked only when exactly two walls of this area meet at the fixed
            // corner. A lone wall or a junction of three or more gets no marker.
            if (filteredSet.size() == 2) {
                Wall w1 = filteredSet.get(0);
                Wall w2 = w1 == wall ? filteredSet.get(1) : w1;

                // e1 is the dragged wall's far end and e2 the neighbour's far end. The marker
                // spans the vectors from the corner to each.
                Wall.WallEnd e1 = wall.getOtherEnd(otherEnd);
                Wall.WallEnd e2 = w2.getOtherEnd(otherEnd);
                if (e1 != null && e2 != null) {
                    PointHolder v1 = e1.getCorner();
                    PointHolder v2 = e2.getCorner();
                    Offset u = new Offset(connPt.getPoint(), v1.getPoint());
                    Offset v = new Offset(connPt.getPoint(), v2.getPoint());
                    drawAngleMarker(transform, connPt.getPoint(), u, v, canvas);
                }
            }

            if (wall.getWallType() == dvArea.WallType.EXTERNAL) {
                // Draw wall length label
                drawWallLabel(wall, transform, canvas);
            }
        } else {
            super.drawWall(wall, transform, canvas);
        }
    }

    /**
     * The old document is read before super replaces it. Passing the same document again therefore
     * keeps the edit state, and only a different one triggers the reset.
     */
    @Override
    public void setDocument(dvDocument document) {
        dvDocument owner = getDocument();
        super.setDocument(document);
        if (document != owner) {
            popPoints = null;
            currentArea = null;
            currentWall = null;
            lastWall = null;

            loadLastWall();
            updatePopPoints();
        }
    }

    /**
     * Enabling trace drops the drag, the current area and the keypad, but keeps lastWall for undo.
     * Disabling changes nothing here.
     */
    @Override
    public void setTraceMode(boolean enableTrace) {
        super.setTraceMode(enableTrace);
        if (enableTrace) {
            currentArea = null;
            currentWall = null;
            keypadActive = false;
            positiveDirection = true;
        }
    }

    /**
     * True while a wall is being dragged or after pop points were computed, even an empty list. It
     * is always false with no document.
     */
    @Override
    public boolean isRotating() {
        boolean rotating = false;
        dvDocument document = getDocument();
        if (document != null) {
            rotating = false;
            rotating |= currentWall != null;
            rotating |= popPoints != null;
        }
        return rotating;
    }

    @Override
    public boolean isWallMode() {
        return true;
    }

    /**
     * Unlike getDirection, it reports 1 or -1 only in trace mode with the keypad on, and 0
     * otherwise.
     */
    @Override
    public int getModeType() {
        return BaseSketchController.traceMode && keypadActive ? (positiveDirection ? 1 : -1) : 0;
    }

    /**
     * Shown by handleExistingWall when no untraced area touches both points. The OK button has no
     * listener and only closes the dialog, and a touch outside closes it too.
     */
    void showHelpDialog() {
        Context context = getView().getContext();
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle(StringIds.traceHelpTitle).setMessage(StringIds.traceHelpMessage)
          .setPositiveButton(android.R.string.ok, null).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Picks by enclosed area through getArea. The caller must pass a non-empty set, because
     * Collections.max throws on an empty one.
     */
    dvArea pickLargestArea(Set<dvArea> areas) {
        if (areas.size() == 1) {
            return areas.iterator().next();
        }

        return Collections.max(areas, new Comparator<dvArea>() {
            @Override
            public int compare(dvArea first, dvArea second) {
                return Float.compare(first.getArea(), second.getArea());
            }
        });
    }

    /**
     * Unlabeled areas are preferred. With A labeled (20) and B unlabeled (5), B wins. When every
     * area is labeled, the largest of all wins.
     */
    dvArea pickAreaForWall(Set<dvArea> areas) {
        if (areas.size() == 1) return areas.iterator().next();

        // Prefer areas without a label.
        Set<dvArea> goodAreas = new HashSet<dvArea>();
        for (dvArea area : areas) {
            if (area.getLabel() == null) goodAreas.add(area);
        }

        if (goodAreas.isEmpty()) return pickLargestArea(areas);
        else return pickLargestArea(goodAreas);
    }

    /**
     * Plus and Enter commit the dragged wall; Minus and Delete undo the last wall. Every other key
     * is ignored.
     */
    @Override
    public void onKeysPressed(Context context, DistoKeys keys) {
        switch (keys) {
            case PLUS_KEY:
            case ENTER_KEY: {
                if (currentWall != null) {
                    finishWall();
                    updatePopPoints();
                    BaseSketchController.notifyMode(this, "dvModeWall:SUAL");
                }
                break;
            }

            case MINUS_KEY:
            case DELETE_KEY:
                deleteLastWall();
                break;
        }
    }

    /**
     * Sends the new scale as display text: converted for non-metric units, then rounded to the
     * user's dimension precision.
     */
    @Override
    public void onScaleChanged(float scale) {
        MetricUnit formatter = new MetricUnit();
        formatter.setPrecision(dvPreferences.getDimensionRounding(getView().getContext()));
        float value = scale;
        if (!dvPreferences.getUnits(getView().getContext()).equals(dvPreferences.Units.METRIC)) {
            value = formatter.scaleToUnit(value);
        }
        String str = Float.toString(formatter.roundToPrecision(value));
        BaseSketchController.dispatchEvent(this, "dvModeWall:RDL", str);
    }

    /**
     * A measured length arrives with a direction. It is scaled to units, rounded, and placed at
     * the direction's angle minus 90. Auto-close then runs, and the wall is committed only if the
     * commit-line preference is set; otherwise it stays draggable.
     */
    @Override
    public void onLeDirections(Context context, float newScale, DistoLeDirections directions) {
        MetricUnit formatter = new MetricUnit();
        formatter.setPrecision(dvPreferences.getDimensionRounding(getView().getContext()));
        float m = formatter.roundToPrecision(formatter.scaleToUnit(newScale));
        placeWallAtAngle(directions.getAngle() - 90, m, 0.0f);
        dvDocument document = getDocument();
        snapEndToLength(document);
        if (dvPreferences.isDistoCommitLine(context)) {
            finishWall();
            updatePopPoints();
            BaseSketchController.notifyMode(this, "dvModeWall:SUAL");
        } else {
            BaseSketchController.notifyMode(this, "dvModeWall:SUMP");
        }
    }

    @Override
    public void onUnitsChanged(Context context, int newScaleRaw, DistoUnits units, DistoDirections directions) {
        // Same flow as onLeDirections, but the value is rounded before it is scaled to the unit,
        // and the formatter is made from the reported units.
        float newScale = units.toStandardValue(newScaleRaw);
        MeasurementUnit formatter = createUnitFormatter(units);
        float m = formatter.scaleToUnit(formatter.roundToPrecision(newScale));
        placeWallAtAngle(directions.getAngle() - 90, m, 0.0f);
        dvDocument document = getDocument();
        snapEndToLength(document);
        if (dvPreferences.isDistoCommitLine(context)) {
            finishWall();
            updatePopPoints();
            BaseSketchController.notifyMode(this, "dvModeWall:SUAL");
        } else {
            BaseSketchController.notifyMode(this, "dvModeWall:SUMP");
        }
    }

    /**
     * Finds the vertex under a view point. The point is copied and mapped into document space. The
     * hit radius of 0.08 inch is turned into pixels, so xdpi 320 gives 25.6, and then multiplied
     * by the inverse x scale, so 0.5 gives 12.8 document units. The nearest vertex found is looked
     * up as a point holder with zero tolerance.
     */
    protected PointHolder findVertexAt(dvDocument document, PointF point) {
        CanvasTransform transform = document.getTransform();
        if (transform == null) return null;

        // inverseTransformPoint works in place, so the copy keeps the caller's point unchanged.
        point = new PointF(point.x, point.y);
        transform.inverseTransformPoint(point);

        // Hit radius is 0.08 inches.
        DisplayMetrics metrics = CanvasTransform.getDisplayMetrics();
        float hitterR = 0.08f * metrics.xdpi;
        hitterR *= CanvasTransform.getScaleX(transform.getInverseCombined());

        NearestVertexFinder finder = new NearestVertexFinder(point, hitterR);
        document.accept(finder);

        PointF bestVertexPos = finder.getNearest();
        if (bestVertexPos == null) return null;
        else return document.findPointHolder(bestVertexPos, 0);
    }

    /**
     * Like findVertexAt but for pop points. It also returns null when the display metrics are
     * missing.
     */
    protected dvPopPoint findPopPointAt(PointF point) {
        dvDocument document = getDocument();
        if (document == null) return null;
        CanvasTransform transform = document.getTransform();
        if (transform == null) return null;

        if (CanvasTransform.getDisplayMetrics() == null) {
            Log.e("Sketch", "dvModeWall.findPopPoint: dvTransform.getDisplayMetrics is null and we don't like it.");
            return null;
        }

        point = new PointF(point.x, point.y);
        transform.inverseTransformPoint(point);

        // Hit radius is 0.08 inches.
        float hitterR = 0.08f * CanvasTransform.getDisplayMetrics().xdpi;
        // The radius becomes a vector from Offset.copyDiagonal, and each axis is scaled by the
        // inverse transform's scale. Its length is the final radius, so uneven x and y scaling are
        // both counted.
        Offset r = Offset.copyDiagonal();
        r.scale(hitterR);
        Offset scale = CanvasTransform.getScale(transform.getInverseCombined());
        hitterR = new Offset(r.x * scale.x, r.y * scale.y).length();

        return findNearestPopPoint(point, hitterR);
    }

    /**
     * Must run before the first updateHint, because updateHint only chooses among these three
     * strings.
     */
    protected void loadHints(Context context) {
        Resources resources = context.getResources();
        activeHint = resources.getString(StringIds.hintActiveWall);
        snapHint = resources.getString(StringIds.hintPopPoints);
        defaultHint = resources.getString(StringIds.hintDefault);
    }

    /**
     * On an empty spot, a long tap in trace mode first tries a vertex. With no vertex it tries a
     * pop point, then selection when nothing is dragged, then auto-close. Every path except the
     * object tap ends in finishWall and updatePopPoints, so a wall created or moved by the tap is
     * committed at once.
     */
    @Override
    public void onLongTap(Context context, PointF viewPoint, boolean objectTap) {
        super.onLongTap(context, viewPoint, objectTap);
        if (objectTap) {
            selectAndNotify(context, viewPoint);
        } else {
            dvDocument document = getDocument();
            if (document == null) return;

            PointHolder vertexAt = null;
            String modeEvent = null;
            String modeAction = null;

            // First: test for vertex.
            if (BaseSketchController.traceMode) {
                vertexAt = findVertexAt(document, viewPoint);
                if (vertexAt != null) {
                    if (keypadActive)
                        modeAction = handleExistingWall(document, vertexAt);
                    else
                        modeAction = handleFreshWall(document, vertexAt);
                }
            }

            // Then, test for popPoints.
            if (vertexAt == null) {
                dvPopPoint result = findPopPointAt(viewPoint);
                if (result != null) {
                    // The label is cleared because the pop point, not a typed length, fixes the
                    // end.
                    document.setLengthString("");
                    if (currentWall != null) {
                        document.setWallEndPoint(currentWall.getEnd(currentWallForward), result.getPosition());
                        document.setCursor(result.getPosition());
                        modeAction = "dvModeWall:SUMP";
                    } else {
                        // With no dragged wall, a new wall runs from the cursor to the pop point,
                        // and finishWall below commits it.
                        addWall(document.getCursor(), result.getPosition(), 0.0f);
                        modeAction = "dvModeWall:SUAL";
                    }
                } else if (currentWall == null) {
                    // Select the object under the tap.
                    dvSelection sel = selectAt(viewPoint);
                    if (sel != null) {
                        if (sel.getType() == dvSelection.Type.AREA) {
                            document.setSelection(sel);
                            modeEvent = "dvMode:OAO";
                        } else if (sel.getType() == dvSelection.Type.SYMBOL) {
                            document.setSelection(sel);
                            modeEvent = "dvMode:ORDPM";
                        } else if (sel.getType() == dvSelection.Type.LABEL) {
                            document.setSelection(sel);
                            modeEvent = "dvMode:ORPM";
                        } else if (sel.getType() == dvSelection.Type.WALL_START || sel.getType() == dvSelection.Type.WALL_END) {
                            document.setSelection(sel);
                            modeEvent = "dvMode:OALPM";
                        } else if (sel.getType() == dvSelection.Type.WALL_MID) {
                            document.setSelection(sel);
                            modeEvent = "dvMode:OAM";
                        }
                    }
                } else {
                    // No pop point was hit while dragging: only the auto-close check runs before
                    // the commit.
                    snapEndToLength(document);
                    modeAction = "dvModeWall:SUAL";
                }
            }

            finishWall();
            updatePopPoints();
            if (modeAction != null) {
                BaseSketchController.notifyMode(this, modeAction);
                resumeKeypad();
            }
            if (modeEvent != null) BaseSketchController.notifyMode(this, modeEvent);
        }
    }

    /**
     * Draws to a tapped vertex. With nothing dragged, a new wall runs from the cursor unless the
     * vertex sits at the cursor, which returns null and adds no wall. Otherwise the dragged end
     * moves to the vertex. Unlike the pop-point path, the cursor is not moved here.
     */
    private String handleFreshWall(dvDocument document, PointHolder vertexAt) {
        String modeAction;
        document.setLengthString("");
        if (currentWall == null) {
            float length = GeometryMath.distance(document.getCursor(), vertexAt.getPoint());
            if (GeometryMath.isNearZero(length)) return null;
            addWall(document.getCursor(), vertexAt.getPoint(), 0.0f);
            modeAction = "dvModeWall:SUAL";
        } else {
            document.setWallEndPoint(currentWall.getEnd(currentWallForward), vertexAt.getPoint());
            modeAction = "dvModeWall:SUMP";
        }
        return modeAction;
    }

    /**
     * Copies the walls of an existing area from the cursor's vertex to the tapped vertex. Each
     * wall becomes a new wall, built with addWall and committed with finishWall. When no point
     * holder sits exactly at the cursor, nothing is copied and the cursor only jumps to the
     * target. The keypad is switched off first.
     */
    private String handleExistingWall(dvDocument document, PointHolder vertexAt) {
        this.keypadActive = false;
        BaseSketchController.notifyMode(this, "dvModeWall:TKC");

        PointHolder originHolder = document.findPointHolder(document.getCursor(), 0);
        if (originHolder != null) {
            document.setLengthString("");

            // Get all areas from this vertex.
            Set<dvArea> startAreas = document.getAreasForPoint(originHolder);

            // Find an area that also touches the existing vertex. In some scenarios this COULD be 0.
            Set<dvArea> availableAreas = document.getAreasForPoint(vertexAt);
            // Only areas that touch both the origin and the target can be walked.
            availableAreas.retainAll(startAreas);

            // Remove any areas we have already traced.
            if (BaseSketchController.traceAreas != null) availableAreas.removeAll(BaseSketchController.traceAreas);

            // If we end up with no areas, there's nothing we can do. Display a popup.
            if (availableAreas.isEmpty()) {
                showHelpDialog();
                return null;
            }

            dvArea area = pickAreaForWall(availableAreas);
            // The area is walked in stored order when its winding matches the chosen direction. A
            // clockwise area with the direction positive gives true; a counter-clockwise one gives
            // false.
            boolean areaForward = area.isClockwise() == this.positiveDirection;

            // Create (or reuse) the current area.
            if (currentArea == null) {
                // A new dvArea of the source's wall type is made and added to traceAreas, so it
                // counts as traced.
                currentArea = new dvArea(area.getWallType());
            }

            // Store this trace area.
            if (BaseSketchController.traceAreas == null) BaseSketchController.traceAreas = new HashSet<dvArea>();
            BaseSketchController.traceAreas.add(currentArea);

            // Build a list.
            List<Wall> wallList = new ArrayList<Wall>();
            for (Wall seg : area.iterateWalls()) {
                // Adding at index 0 reverses the stored order, so walls a, b, c become c, b, a.
                if (!areaForward)
                    wallList.add(0, seg);
                else
                    wallList.add(seg);
            }

            boolean originFound = false;
            boolean destinationFound = false;

            // Find our origin point in the area.
            for (Wall wall : wallList) {
                // The origin must match the wall's start in the walking direction. Copying starts
                // from that wall.
                if (originHolder.isSamePoint(wall.getEndPoint(!areaForward))) {
                    originFound = true;
                }

                // Once the origin is found, just start dumping in walls until we hit the destination vertex.
                if (originFound) {
                    // The bulge sign flips when walking backwards because the copy runs from the
                    // source wall's other end.
                    addWall(wall.getEnd(!areaForward).getPoint(), wall.getEnd(areaForward).getPoint(), wall.getBulge() * (areaForward ? 1 : -1));
                    // Committing each copy before the next addWall lets that call find the
                    // previous copy's end at its begin point.
                    finishWall();
                    if (vertexAt.isSamePoint(wall.getEndPoint(areaForward))) {
                        destinationFound = true;
                        break;
                    }
                }
            }

            // If the origin wasn't found, give up.
            if (!originFound) return null;

            // Wrap around to the start of the list to reach the destination.
            if (!destinationFound) {
                // The target lies before the origin in list order, so the walk continues from the
                // list's start.
                for (Wall wall : wallList) {
                    addWall(wall.getEnd(!areaForward).getPoint(), wall.getEnd(areaForward).getPoint(), wall.getBulge() * (areaForward ? 1 : -1));
                    finishWall();
                    if (vertexAt.isSamePoint(wall.getEndPoint(areaForward))) {
                        destinationFound = true;
                        break;
                    }
                }
            }

            // The destination couldn't be reached; fail.
            if (!destinationFound) return null;
        }

        // Reached after a walk completes or when no holder was found at the cursor. Every failure
        // above returned null before this point.
        document.setCursor(vertexAt.getPoint());

        return "dvModeWall:SUAL";
    }

    /**
     * Handles an input key. The key may extend the length label, commit, backspace, change the
     * keypad direction, or set an angle. Each key is compared against integer resources in
     * separate checks.
     */
    @Override
    public void onModeChanged(Context context, int newMode) {
        dvDocument document = getDocument();
        if (document != null) {
            String wallLabelText = appendInputKey(context, newMode);
            if (wallLabelText != null) document.setLengthString(wallLabelText);

            Resources resources = context.getResources();

            if (resources.getInteger(Dimens.keyCommit) == newMode) {
                if (currentWall != null) {
                    snapEndToLength(document);
                    finishWall();
                    updatePopPoints();
                    BaseSketchController.notifyMode(this, "dvModeWall:SUAL");
                } else {
                    BaseSketchController.notifyMode(this, "dvModeWall:ACMC");
                }
            }

            if (resources.getInteger(Dimens.keyBackspace) == newMode) {
                // This does a little dance, where if there is text, then it will backspace, and if
                // there is no text, it removes the wall.
                int length = wallLabelText.length();
                if (length > 0) {
                    // Chop off the last letter.
                    document.setLengthString(wallLabelText.substring(0, length - 1));
                } else {
                    deleteLastWall();
                }
            }

            // While the keypad is on, direction keys set the walk direction instead of angles.
            // Otherwise angleForResource gives a negative value for keys that are not angle keys,
            // and those are skipped.
            if (this.keypadActive) {
                if (resources.getInteger(Dimens.keyDirectionPositive) == newMode)
                    positiveDirection = true;
                else if (resources.getInteger(Dimens.keyDirectionNegative) == newMode)
                    positiveDirection = false;
                BaseSketchController.notifyMode(this, "dvModeWall:TKC");
            } else {
                float angle = angleForResource(context, newMode);
                if (angle >= 0) {
                    setAngle(angle);
                }
            }

            if (resources.getInteger(Dimens.keyEnableKeypad) == newMode) {
                enableKeypad();
            }
        }
    }

    /**
     * A direction key's or the angled-wall dialog's angle: a positive length in the label places a
     * wall of that length and clears the label. Without one, the wall snaps to the nearest pop
     * point in that direction.
     */
    public void setAngle(float angle) {
        dvDocument document = getDocument();
        if (document == null) return;
        // The same positive-length test as hasSnapLength.
        Float l = getUnitFormatter().parseValue(document.getLengthString());
        if (l != null && l > 0) {
            placeWallAtAngle(angle, l, 0);
            document.setLengthString("");
            BaseSketchController.notifyMode(this, "dvModeWall:SUMP");
        } else {
            snapToAngle(angle);
        }
        // Pop points are rebuilt on both paths, since either may have moved the cursor.
        updatePopPoints();
    }

    /** The keypad walk direction: 0 while the keypad is off, else 1 or -1. */
    public int getDirection() {
        return keypadActive ? (positiveDirection ? 1 : -1) : 0;
    }

    /**
     * Angle of the wall at the current area's open end, used as the base for rotateWall. At the
     * first vertex, the first wall's chord is reversed, so 30 becomes -150 and then 210. Elsewhere
     * the chord of the wall on the backward side of the start vertex is used. It returns 0 with no
     * document or no area.
     */
    public float getWallAngle() {
        dvDocument document = getDocument();
        dvArea area = getCurrentArea();

        if (document == null || area == null) return 0.0f;

        float angle = 0;

        // Find the angle.
        if (document.getCursor().equals(area.getFirstVertex().getPoint())) {
            float inAngle = area.getFirstWall().getChord().angle();
            // Reverse the angle.
            angle = inAngle - 180;
            if (angle < 0) angle += 360;
        } else {
            Wall aWall = area.findStartVertex().getWall(false);
            angle = aWall.getChord().angle();
        }
        return angle;
    }

    public dvArea getCurrentArea() {
        return currentArea;
    }

    @Override
    public void onVectorInput(Context context, Offset vector) {
        // Swipes are ignored unless the preference enables them.
        if (!dvPreferences.isSwipeEnabled(context)) return;

        dvDocument document = getDocument();
        if (document != null) {
            Float l = getUnitFormatter().parseValue(document.getLengthString());
            if (l != null && l > 0) {
                // The angle is rounded to a multiple of 45 by the same sector rule as snapToAngle.
                // 100 gives (int)127.5 = 127, and 127 / 45 = 2 gives 90; 10 gives 37 / 45 = 0.
                placeWallAtAngle((int) (vector.angle() + 27.5f) / 45 * 45.0f,
                  l, 0);
                document.setLengthString("");
                BaseSketchController.notifyMode(this, "dvModeWall:SUMP");
            } else {
                snapToAngle(vector.angle());
            }

            updatePopPoints();
        }
    }

    /**
     * Places a wall of the typed length at the current wall angle plus amount, then commits it.
     * With no positive length in the label, nothing happens. One wrap handles negatives: 10 plus
     * -30 gives -20, which becomes 340.
     */
    public void rotateWall(float amount) {
        dvDocument document = getDocument();
        if (document != null) {
            float angle = getWallAngle() + amount;
            if (angle < 0) angle += 360.0f;
            Float l = getUnitFormatter().parseValue(document.getLengthString());
            if (l != null && l > 0) {
                placeWallAtAngle(angle, l, 0);
                document.setLengthString("");
                snapEndToLength(document);
                finishWall();
                updatePopPoints();
                BaseSketchController.notifyMode(this, "dvModeWall:SUAL");
            }
        }
    }

    /**
     * Rebuilds the snap candidates around the cursor. The finder gets the current area and the
     * vertex at the cursor, and a null vertex yields no reflection or close point. Visiting comes
     * before addJumpPoints because the jump distances are collected during the visit.
     */
    public void updatePopPoints() {
        dvDocument document = getDocument();

        if (document != null) {
            PopPointFinder finder = new PopPointFinder(currentArea, document.getCursor(),
              document.findVertex(document.getCursor(), currentArea));
            document.accept(finder);
            finder.addJumpPoints();
            popPoints = finder.getPoints();
        }
    }

    /**
     * PopPointFinder is a visitor that scans a set of walls and generates candidate popping points, discarding
     * anything that would intersect a wall.
     */
    private class PopPointFinder extends SketchVisitor {
        /**
         * The area being drawn. Its walls give axis points and limit the blocked test, while other
         * areas give intersections.
         */
        private dvArea ownArea;
        private PointF origin;
        /**
         * Nearest distance of a vertex projected onto the axis lines through the origin, one per
         * direction. Float.MAX_VALUE means none was seen, and addJumpPoints checks that before
         * adding.
         */
        private float upDist = Float.MAX_VALUE;
        private float downDist = Float.MAX_VALUE;
        private float rightDist = Float.MAX_VALUE;
        private float leftDist = Float.MAX_VALUE;
        private PointF upPoint;
        private PointF downPoint;
        private PointF rightPoint;
        private PointF leftPoint;
        private Wall.WallEnd wallEnd;
        /**
         * Kept unique by position. addCandidate resolves clashes by type ordinal.
         */
        private ArrayList<dvPopPoint> candidates = new ArrayList<dvPopPoint>();

        /**
         * Reflection and close-area points are added here, before the visit, so later candidates
         * at the same spot compete with them in addCandidate.
         */
        public PopPointFinder(dvArea ownArea, PointF origin, Wall.WallEnd wallEnd) {
            this.ownArea = ownArea;
            this.origin = origin;
            this.wallEnd = wallEnd;
            this.upDist = Float.MAX_VALUE;
            this.downDist = Float.MAX_VALUE;
            this.rightDist = Float.MAX_VALUE;
            this.leftDist = Float.MAX_VALUE;

            if (this.wallEnd != null) {
                addReflectionPoint();
                addCloseAreaPoint();
            }
        }

        /**
         * For a vertex of the own area, offers the two points where its coordinates cross the axes
         * through the origin. Origin (0,0) and vertex (3,4) give (3,0) and (0,4). A point is
         * skipped when the vertex already lies on that axis, because it would be the vertex
         * itself.
         */
        private void addAxisPoints(PointF point) {
            PointF intersectPoint = new PointF(point.x, origin.y);
            if (!GeometryMath.isNearZero(point.y - origin.y)) {
                addUnlessBlocked(new dvPopPoint(intersectPoint, dvPopPoint.PopPointType.POPPOINT_90DEGREE), point);
            }

            intersectPoint = new PointF(origin.x, point.y);
            if (!GeometryMath.isNearZero(point.x - origin.x)) {
                addUnlessBlocked(new dvPopPoint(intersectPoint, dvPopPoint.PopPointType.POPPOINT_90DEGREE), point);
            }
        }

        /**
         * Offers the area's far vertex as a closing target when the cursor's end is open. The free
         * direction picks getFirstVertex or findStartVertex. This point skips the blocked test.
         */
        private void addCloseAreaPoint() {
            if (wallEnd.hasOpenEnd()) {
                boolean forward;
                try {
                    forward = wallEnd.isFreeEnd();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return;
                }
                boolean validPoint = true;
                Wall.WallEnd closeVertex;
                if (forward) {
                    closeVertex = ownArea.getFirstVertex();
                } else {
                    closeVertex = ownArea.findStartVertex();
                }

                if (closeVertex != null) {
                    // When the close vertex shares the current wall, only offer it for a curved wall.
                    if (closeVertex.getWall(forward) == wallEnd.getWall(!forward)) {
                        Wall segment = wallEnd.getWall(!forward);
                        if (segment != null) {
                            validPoint = !GeometryMath.isNearZero(segment.getBulge());
                        }
                    }

                    if (validPoint) {
                        addCandidate(new dvPopPoint(closeVertex.getPoint(),
                          dvPopPoint.PopPointType.POPPOINT_CLOSE_AREA));
                    }
                }
            }
        }

        /**
         * Projects the vertex onto both axis lines through the origin and keeps the closest
         * projection in each direction. With origin (0,0) and vertices (2,5) and (1,3), the down
         * point is (0,3) at distance 3. A positive y difference counts as down. Vertices of every
         * area take part.
         */
        private void trackJumpCandidates(PointF point) {
            PointF intersectPoint;
            float distance;

            intersectPoint = new PointF(origin.x, point.y);
            distance = point.y - origin.y;
            if (!GeometryMath.isNearZero(distance)) {
                if (distance > 0) {
                    if (distance < downDist) {
                        downDist = distance;
                        downPoint = intersectPoint;
                    }
                } else {
                    distance = -distance;
                    if (distance < upDist) {
                        upDist = distance;
                        upPoint = intersectPoint;
                    }
                }
            }

            intersectPoint = new PointF(point.x, origin.y);
            distance = point.x - origin.x;
            if (!GeometryMath.isNearZero(distance)) {
                if (distance > 0) {
                    if (distance < rightDist) {
                        rightDist = distance;
                        rightPoint = intersectPoint;
                    }
                } else {
                    distance = -distance;
                    if (distance < leftDist) {
                        leftDist = distance;
                        leftPoint = intersectPoint;
                    }
                }
            }
        }

        /**
         * The reach point is the vertex or wall end the candidate was derived from. isBlocked
         * tests the paths from the candidate to it and to the origin.
         */
        private void addUnlessBlocked(dvPopPoint popPoint, PointF reachPoint) {
            if (!isBlocked(ownArea, popPoint, reachPoint, origin))
                addCandidate(popPoint);
        }

        /**
         * At the same position, a candidate whose type has a larger ordinal replaces the old one.
         * An equal or smaller one is dropped.
         */
        private void addCandidate(dvPopPoint popPoint) {
            dvPopPoint existingPopPoint = findDuplicate(popPoint);
            if (existingPopPoint != null) {
                // In the event of a conflict, we retain the more important bit.
                boolean overwrite = popPoint.getTypeOrdinal() > existingPopPoint.getTypeOrdinal();
                if (overwrite) {
                    candidates.remove(existingPopPoint);
                    existingPopPoint = null;
                }
            }

            if (existingPopPoint == null) {
                candidates.add(popPoint);
            }
        }

        /**
         * Offers a point that mirrors the current wall across its neighbour, when the cursor's end
         * is open and an earlier wall exists.
         */
        private void addReflectionPoint() {
            if (wallEnd.hasOpenEnd()) {
                boolean forward;
                try {
                    forward = wallEnd.isFreeEnd();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return;
                }
                Wall.WallEnd reflectedEnd = wallEnd.getNeighborEnd(!forward);
                if (reflectedEnd != null) {
                    Wall segA = wallEnd.getWall(!forward);
                    Wall segB = reflectedEnd.getWall(!forward);

                    // Reflect the far point of segA along segB.
                    if (segB != null) {
                        // Compute the bend angle.
                        Wall.WallEnd endB = segB.getEnd(!forward);
                        Offset bVec = new Offset(reflectedEnd.getPoint(), endB.getPoint());
                        Offset yVec = new Offset(reflectedEnd.getPoint(), wallEnd.getPoint());
                        // The dot and cross products are taken between the vectors from the shared
                        // corner to the neighbour's far end and to the cursor's end.
                        float dotValue = GeometryMath.dot(bVec, yVec);
                        float crossValue = GeometryMath.cross(bVec, yVec);

                        // Do a dot test to remove candidates lying flush with the end.
                        if (dotValue < -0.001f && !GeometryMath.isNearZero(crossValue)) {
                            PointF near = segA.getEndPoint(forward);
                            PointF mid = segA.getEndPoint(!forward);
                            PointF far = endB.getPoint();
                            // GeometryMath.reflectPoint gets segA's end on the free side, its
                            // other end, and segB's far point. The result is tested against the
                            // cursor's end.
                            near = GeometryMath.reflectPoint(near, mid, far);
                            addUnlessBlocked(new dvPopPoint(near,
                              dvPopPoint.PopPointType.POPPOINT_REFLECTION), wallEnd.getPoint());
                        }
                    }
                }
            }
        }

        /**
         * Math.round(99.6) / 100 gives 1.0, which fails; a distance of 0.994 rounds to 0.99 and
         * passes.
         */
        private boolean isAtPoint(Wall.WallEnd end, PointF target) {
            // Treat ends within one unit of the target, rounded to two decimals, as the same vertex.
            return (Math.round(100 * GeometryMath.distance(end.getPoint(), target)) / 100.0f) < 1;
        }

        /**
         * Tests the line from origin through origin+direction against each wall's end points.
         * Every hit that is not blocked becomes an intersection candidate.
         */
        private void addIntersections(dvArea area, PointF origin, Offset direction) {
            PointF farPt = new PointF(origin.x, origin.y);
            farPt.offset(direction.x, direction.y);

            for (Wall seg : area.iterateWalls()) {
                PointF intersection = new PointF();
                if (GeometryMath.lineIntersect(origin, farPt, seg.getEndPoint(false),
                  seg.getEndPoint(true), intersection)) {
                    addUnlessBlocked(new dvPopPoint(intersection, dvPopPoint.PopPointType.POPPOINT_INTERSECTION), origin);
                }
            }
        }

        /**
         * A candidate is blocked when it sits at the start point or on a wall end of testArea, or
         * when its path to the end point or to the start point crosses a wall of testArea. Walls
         * that touch the path's own end are skipped for that path, since they would always meet it
         * there. A null testArea applies only the start-point test.
         */
        private boolean isBlocked(dvArea testArea, dvPopPoint candidate, PointF endPoint, PointF startPoint) {
            boolean blocked = false;

            // A candidate at the start point is blocked.
            float distance = GeometryMath.distance(candidate.getPosition(), startPoint);
            if (GeometryMath.isNearZero(distance)) {
                blocked = true;
            } else if (testArea != null) {
                for (Wall seg : testArea.iterateWalls()) {
                    if (isAtPoint(seg.getEnd(false), candidate.getPosition()) ||
                      isAtPoint(seg.getEnd(true), candidate.getPosition())) {
                        blocked = true;
                    } else {
                        if (!isAtPoint(seg.getEnd(false), endPoint) && !isAtPoint(seg.getEnd(true), endPoint))
                            blocked = GeometryMath.segmentIntersect(seg.getEndPoint(false), seg.getEndPoint(true),
                              candidate.getPosition(), endPoint, null);
                        if (!blocked && !isAtPoint(seg.getEnd(false), startPoint) && !isAtPoint(seg.getEnd(true), startPoint)) {
                            blocked = GeometryMath.segmentIntersect(seg.getEndPoint(false), seg.getEndPoint(true), candidate.getPosition(), startPoint, null);
                        }
                    }

                    // One crossing decides. The break also keeps a later wall from resetting
                    // blocked to false.
                    if (blocked) break;
                }
            }

            return blocked;
        }

        /**
         * Returns the first candidate whose x and y both differ by a near-zero amount.
         */
        private dvPopPoint findDuplicate(dvPopPoint popPoint) {
            for (dvPopPoint pp : candidates) {
                Offset diffVec = new Offset(popPoint.getPosition(), pp.getPosition());
                if (GeometryMath.isNearZero(diffVec.x) && GeometryMath.isNearZero(diffVec.y)) {
                    return pp;
                }
            }

            return null;
        }

        /**
         * Called once per wall, so a vertex shared by two walls is seen twice. addCandidate drops
         * the repeated axis points, and the jump minimums are unaffected.
         */
        @Override
        protected void onGroup(Wall wall) {
            if (wall.getArea() == ownArea) {
                addAxisPoints(wall.getEndPoint(true));
                addAxisPoints(wall.getEndPoint(false));
            }

            trackJumpCandidates(wall.getEndPoint(true));
            trackJumpCandidates(wall.getEndPoint(false));
        }

        @Override
        protected void onArea(dvArea area) {
            if (area != ownArea) {
                // Figure out where axis-aligned lines from the origin intersect this area.
                addIntersections(area, origin, new Offset(1.0f, 0.0f));
                addIntersections(area, origin, new Offset(0.0f, 1.0f));
            }
        }

        /**
         * Adds at most one jump point per direction, without the blocked test. At a shared spot, a
         * candidate with a higher type ordinal still wins.
         */
        public void addJumpPoints() {
            if (upDist < Float.MAX_VALUE)
                addCandidate(new dvPopPoint(upPoint, dvPopPoint.PopPointType.POPPOINT_JUMPPOINT));
            if (downDist < Float.MAX_VALUE)
                addCandidate(new dvPopPoint(downPoint, dvPopPoint.PopPointType.POPPOINT_JUMPPOINT));
            if (rightDist < Float.MAX_VALUE)
                addCandidate(new dvPopPoint(rightPoint, dvPopPoint.PopPointType.POPPOINT_JUMPPOINT));
            if (leftDist < Float.MAX_VALUE)
                addCandidate(new dvPopPoint(leftPoint, dvPopPoint.PopPointType.POPPOINT_JUMPPOINT));
        }

        /**
         * Returns the candidate list itself, which updatePopPoints stores as popPoints.
         */
        public List<dvPopPoint> getPoints() {
            return candidates;
        }
    }

    /**
     * Draws the pulsing cursor marker and then the base crosshair on top. The marker radius is
     * 0.75 of the combined x scale. With scale 40, r is 30: the faint outer circle swings between
     * 15 and 37.5, and the solid inner circle stays at 15.
     */
    @Override
    protected void drawCrosshairOverlay(Canvas canvas) {
        dvDocument document = getDocument();
        if (document != null) {
            CanvasTransform transform = document.getTransform();
            if (transform != null) {
                PointF pt = document.getCursor();
                transform.overlayTransformPoint(pt);
                float baseR = CanvasTransform.getScaleX(transform.getCombinedMatrix());
                float r = baseR * 0.75f;

                if (pulseAnimation != null) {
                    if (pulsePaint == null) {
                        pulsePaint = new Paint();
                        pulsePaint.setAntiAlias(true);
                        pulsePaint.setColor(getWallColor());
                    }

                    // The animation's alpha swings between 0.5 and 1.25 over time and is used as
                    // the outer circle's radius factor.
                    pulseAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), pulseTransform);
                    float scale = pulseTransform.getAlpha();
                    pulsePaint.setAlpha(65);
                    canvas.drawCircle(pt.x, pt.y, scale * r, pulsePaint);
                    pulsePaint.setAlpha(204);
                    canvas.drawCircle(pt.x, pt.y, r * 0.5f, pulsePaint);
                }
            }
        }
        super.drawCrosshair(canvas, false);
    }

    /**
     * Starting posts the redraw loop, which keeps running only while pulseAnimation exists.
     * Stopping removes any pending post.
     */
    public void setAnimating(boolean animating) {
        if (animating) getView().post(redrawTask);
        else getView().removeCallbacks(redrawTask);
    }
}
