/*
 * Models a sketched room or region as a linked chain of Wall.WallEnd vertices joined by Wall
 * objects, entered through firstVertex. Each end's outgoing wall, getWall(true), leads to that
 * wall's far end, getEnd(true), and a walk stops either on returning to firstVertex or at a
 * missing wall or end. The inner VertexIterator and WallIterator perform that walk. Bounds, area,
 * centroid, point containment and Path or polygon export are built on them, and open chains get an
 * extra closing segment from the dangling vertex back to firstVertex. Editing methods relink ends
 * and walls in place, while copyBoundary and copyExcluding rebuild the chain for a new area.
 * Attaching or updating the area label recomputes the floor number through applyFloorName.
 */
package com.elvobex.sketcher;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.elvobex.sketcher.Wall.WallEnd;
import com.elvobex.util.LangUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class dvArea extends SketchElement {

    /**
     * Entry point into the linked chain, where every walk begins. removeVertex moves it forward
     * when the vertex it names is removed. getBounds, copyBoundary, copyExcluding and the cleanup
     * passes dereference it without a null check.
     */
    private Wall.WallEnd firstVertex;
    private WallType wallType;
    private CalcMode calcMode;
    private dvLabel areaLabel;
    private dvLabel dimensionLabel;

    private String name;
    /**
     * Set to 100 by init and replaced by applyFloorName whenever an area label is attached or its
     * text is updated through setLabel.
     */
    private int floor;
    /**
     * A stored flag set by callers. isOpen() derives openness from the vertex links instead, and
     * nothing in this class keeps the two in step.
     */
    private boolean closed;
    private boolean locked;
    private boolean hatched;
    private boolean included = true;
    private boolean autoCreated;
    private boolean shared;

    public enum CalcMode {
        LIVING(1, "Living Area"), NON_LIVING(2, "Non-Living Area"), SUBTRACT(3, "Subtract From Living"), NO_CALC(4, "No-Calc Area");

        private CalcMode(int position, String friendlyName) {
            _position = position;
            _friendlyName = friendlyName;
        }

        public String getFriendlyName() {
            return _friendlyName;
        }

        private int _position;
        private String _friendlyName;

        /**
         * Linear search by display text. For example, "Subtract From Living" yields SUBTRACT, and
         * text matching no constant yields null.
         */
        public static CalcMode fromFriendlyName(String friendlyName) {
            for (CalcMode value : CalcMode.values()) {
                if (LangUtils.stringsEqual(friendlyName, value.getFriendlyName())) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum WallType {
        EXTERNAL, INTERNAL
    }

    /**
     * Assigns a new GUID, then applies defaults through init: LIVING mode, floor 100 and the given
     * wall type.
     */
    public dvArea(WallType wallType) {
        generateGuid();
        init(wallType);
    }

    /**
     * Widens the running min and max corners in place to take in point. Both PointF arguments are
     * mutated, and nothing is returned.
     */
    private void expandBounds(PointF point, PointF inouMin, PointF inoutMax) {
        if (point.x < inouMin.x) {
            inouMin.x = point.x;
        }
        if (point.x > inoutMax.x) {
            inoutMax.x = point.x;
        }
        if (point.y < inouMin.y) {
            inouMin.y = point.y;
        }
        if (point.y > inoutMax.y) {
            inoutMax.y = point.y;
        }
    }

    /**
     * Runs three tests, cheapest first. First, the bounding box must contain the other's box.
     * Second, no pair of walls may cross; walls are taken as straight segments between their end
     * points, so bulges are ignored. Finally, the smaller area's first vertex must lie inside the
     * larger one. Once no walls cross, that single vertex tells whether the boundary is inside or
     * outside.
     */
    public static boolean containsArea(dvArea larger, dvArea smaller) {
        if (!larger.getBounds().contains(smaller.getBounds())) {
            return false;
        }

        for (Wall wall0 : larger.iterateWalls()) {
            for (Wall wall1 : smaller.iterateWalls()) {
                if (GeometryMath.segmentIntersect(
                        wall0.getEndPoint(false),
                        wall0.getEndPoint(true),
                        wall1.getEndPoint(false),
                        wall1.getEndPoint(true),
                        null)) {
                    return false;
                }
            }
        }

        return larger.containsPoint(smaller.getFirstVertex().getPoint());
    }

    /**
     * Tests vertices only: each wall's far end plus the first vertex, which also covers the start
     * of an open chain. Edges of the smaller area can still cross the larger boundary between
     * vertices.
     */
    public static boolean containsVertices(dvArea larger, dvArea smaller) {
        for (Wall wall : smaller.iterateWalls()) {
            if (!larger.containsPoint(wall.getEndPoint(true))) {
                return false;
            }
        }
        return larger.containsPoint(smaller.getFirstVertex().getPoint());
    }

    /**
     * Maps "first floor" through "seventh floor", compared in lower case, to 1 through 7, stores
     * the result and returns it. For example, "Second Floor" gives 2, and an empty name gives 0.
     */
    public static int applyFloorName(dvArea area, String name) {
        if (LangUtils.isEmpty(name)) {
            area.setFloor(0);
            return area.getFloor();
        }

        name = name.toLowerCase();
        int newFloor = 0;
        name = name.toLowerCase();
        if ("first floor".equals(name)) {
            newFloor = 1;
        } else if ("second floor".equals(name)) {
            newFloor = 2;
        } else if ("third floor".equals(name)) {
            newFloor = 3;
        } else if ("fourth floor".equals(name)) {
            newFloor = 4;
        } else if ("fifth floor".equals(name)) {
            newFloor = 5;
        } else if ("sixth floor".equals(name)) {
            newFloor = 6;
        } else if ("seventh floor".equals(name)) {
            newFloor = 7;
        } else if (area.getCalcMode() == CalcMode.LIVING) {
            newFloor = 1;
        } else if (area.getCalcMode() == CalcMode.SUBTRACT) {
            newFloor = area.getFloor();
        }

        area.setFloor(newFloor);
        return area.getFloor();
    }

    /**
     * Computes the shoelace sum over the walls' end points, halved, taking cross as x0·y1 − x1·y0.
     * Walls count as chords, so bulges add nothing. For the square (0,0),(10,0),(10,10),(0,10),
     * the terms 0 + 100 + 100 + 0 = 200 give 100. An open chain also gets the segment from its
     * dangling vertex back to firstVertex, so the sum still describes a closed polygon.
     */
    private float signedArea() {
        float totalCross = 0;
        for (Wall wall : iterateWalls()) {
            Offset p0 = new Offset(wall.getEndPoint(false));
            Offset p1 = new Offset(wall.getEndPoint(true));
            totalCross += GeometryMath.cross(p0, p1);
        }
        if (isOpen()) {
            Wall.WallEnd startVertex = findStartVertex();
            Wall.WallEnd endVertex = getFirstVertex();
            if (startVertex != null && endVertex != null) {
                PointF start = startVertex.getPoint();
                PointF end = endVertex.getPoint();
                Offset p0 = new Offset(start);
                Offset p1 = new Offset(end);
                totalCross += GeometryMath.cross(p0, p1);
            } else {
                // Not enough data available for a closed boundary
                return 0;
            }
        }
        return totalCross / 2;
    }

    /**
     * True when the shoelace sum is positive, which on the y-down canvas runs clockwise.
     */
    public boolean isClockwise() {
        return signedArea() > 0;
    }

    public void setAutoCreated(boolean autoCreated) {
        this.autoCreated = autoCreated;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public final void setClosed(boolean closed) {
        this.closed = closed;
    }

    public final boolean isClosed() {
        return closed;
    }

    /**
     * Becomes false as soon as an attached label is disabled. Absent labels don't count against
     * the area, so an area with no labels returns true.
     */
    public boolean hasValidLabels() {
        boolean bRet = true;
        if (dimensionLabel != null) {
            bRet = bRet & dimensionLabel.isEnabled();
        }
        if (areaLabel != null) {
            bRet = bRet & areaLabel.isEnabled();
        }
        return bRet;
    }

    /**
     * Seeds the box with the first vertex, then grows it with each wall's two end points and its
     * midpoint. The midpoint lets a curved wall widen the box past its chord when getMidpoint lies
     * on the arc.
     */
    public RectF getBounds() {
        PointF inoutMin = new PointF(firstVertex.getPoint().x, firstVertex.getPoint().y);
        PointF inoutMax = new PointF(firstVertex.getPoint().x, firstVertex.getPoint().y);
        for (Wall wall : iterateWalls()) {
            expandBounds(wall.getEndPoint(false), inoutMin, inoutMax);
            expandBounds(wall.getEndPoint(true), inoutMin, inoutMax);
            expandBounds(wall.getMidpoint(), inoutMin, inoutMax);
        }
        return new RectF(inoutMin.x, inoutMin.y, inoutMax.x, inoutMax.y);
    }

    public CalcMode getCalcMode() {
        return calcMode;
    }

    public String getName() {
        return name;
    }

    public dvLabel getDimensionLabel() {
        return dimensionLabel;
    }

    /**
     * Scans every document held by the DocumentManager singleton, not only the one owning this
     * area. Returns loose labels (getArea() == null) whose render position passes containsPoint.
     * Labels owned by any area, this one's included, are skipped.
     */
    public List<dvLabel> collectLabels() {
        List<dvLabel> labels = new ArrayList<>();
        DocumentManager mgr = DocumentManager.getInstance();
        for (int iDoc = 0; iDoc < mgr.getCount(); ++iDoc) {
            dvDocument doc = mgr.getDocument(iDoc);
            for (SketchElement item : doc.getItems()) {
                if (item instanceof dvLabel) {
                    dvLabel label = (dvLabel) item;
                    if (label.getArea() == null) {
                        PointF pos = label.getRenderPosition();
                        if (containsPoint(pos)) {
                            labels.add(label);
                        }
                    }
                }
            }
        }
        return labels;
    }

    /**
     * For an open chain, follows getNeighborEnd(true) until it reaches a vertex with no outgoing
     * wall; that dangling end is what the geometry methods join back to firstVertex. Closed areas
     * and a null firstVertex return firstVertex unchanged.
     */
    public Wall.WallEnd findStartVertex() {
        // Find dangling start
        WallEnd ret = firstVertex;
        // The isOpen guard matters here: in a closed ring every vertex has an outgoing wall, so
        // the loop below would never end.
        if (isOpen() && firstVertex != null) {
            Wall.WallEnd start = firstVertex;
            while (start.getWall(true) != null) {
                start = start.getNeighborEnd(true);
            }
            ret = start;
        }
        return ret;
    }

    public int getFloor() {
        return floor;
    }

    public dvLabel getAreaLabel() {
        return areaLabel;
    }

    public Wall.WallEnd getFirstVertex() {
        return firstVertex;
    }

    public Wall getFirstWall() {
        if (firstVertex != null) {
            return firstVertex.getWall(true);
        }
        return null;
    }

    /**
     * Each call to iterator() starts a fresh walk from the current firstVertex, so the Iterable
     * stays usable after the chain is edited.
     */
    public Iterable<Wall.WallEnd> iterateVertices() {
        return new Iterable<Wall.WallEnd>() {
            @Override
            public Iterator<Wall.WallEnd> iterator() {
                return new VertexIterator(firstVertex);
            }
        };
    }

    /**
     * Counts the walls the walk yields. For example, a four-vertex ring gives 4, and an open chain
     * of three vertices started at its first vertex gives 2.
     */
    public int countWalls() {
        int nWalls = 0;
        Iterable<Wall> walls = iterateWalls();
        if (walls == null) {
            return 0;
        }
        for (Wall wall : walls) {
            if (wall != null) {
                ++nWalls;
            }
        }
        return nWalls;
    }

    public boolean isIncluded() {
        return included;
    }

    public WallType getWallType() {
        return wallType;
    }

    public Iterable<Wall> iterateWalls() {
        return new Iterable<Wall>() {
            @Override
            public Iterator<Wall> iterator() {
                return new WallIterator(firstVertex);
            }
        };
    }

    public boolean isInternalOrLabelled() {
        return (getWallType() == WallType.INTERNAL) || areaLabel != null;
    }

    /**
     * Sets the defaults used at construction. Floor 100 stays until a label's text is applied
     * through applyFloorName.
     */
    protected void init(WallType wallType) {
        calcMode = CalcMode.LIVING;
        this.wallType = wallType;
        floor = 100;
    }

    /**
     * The >= test treats a zero sum as positive. Degenerate areas, and open areas missing an end
     * (where signedArea returns 0), pass here while isClockwise rejects them.
     */
    public boolean hasPositiveArea() {
        float area = signedArea();
        return area >= 0;
    }

    public boolean isHatched() {
        return hatched;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * An area with no vertices counts as open; otherwise the first vertex's hasOpenEnd decides.
     */
    public boolean isOpen() {
        return firstVertex == null || firstVertex.hasOpenEnd();
    }

    /**
     * The new ends are built on the same corner objects returned by getCorner(), whereas
     * copyExcluding wraps each point in a new PointHolder. Walking stops before the wall whose far
     * end is the first vertex, and that wall is then copied as the closing wall.
     */
    public dvArea copyBoundary() {
        // Copies geometry only: the new area keeps the constructor defaults of LIVING mode, floor
        // 100 and no labels.
        dvArea areaCopy = new dvArea(wallType);
        WallEnd startVertex0 = firstVertex;
        WallEnd startVertex1 = new WallEnd(areaCopy, startVertex0.getCorner());
        areaCopy.setFirstVertex(startVertex1);
        Wall wall = startVertex0.getWall(true);
        WallEnd end0 = startVertex1;
        // Stops at the wall returning to the original first vertex, or at a missing wall in an
        // open chain. In the latter case wall is null, and no closing wall is made below.
        while (wall != null && wall.getEnd(true) != startVertex0) {
            WallEnd end1 = wall.getEnd(true);
            final WallEnd end1copy = new WallEnd(areaCopy, end1.getCorner());
            Wall newWall = new Wall(areaCopy, end0, end1copy, wall.getBulge());
            end0.setWall(true, newWall);
            end1copy.setWall(false, newWall);
            wall = end1.getWall(true);
            end0 = end1copy;
        }
        if (wall != null) {
            // End point loops back to starting end point
            Wall newWall = new Wall(areaCopy, end0, startVertex1, wall.getBulge());
            end0.setWall(true, newWall);
            startVertex1.setWall(false, newWall);
        }
        return areaCopy;
    }

    /**
     * Expects a closed ring, since it follows getWall(true).getEnd(true) without null checks.
     * Visits the first vertex first and every other vertex once, removing each one whose
     * isStraightJoint holds.
     */
    public void removeSpikes() {
        WallEnd start = firstVertex;

        Wall.WallEnd endVertex = start.getWall(true).getEnd(true);
        boolean wrapped = false;
        for (WallEnd end = firstVertex.getWall(true).getEnd(true); ; end = end.getWall(true).getEnd(true)) {
            // When end reaches firstVertex, start is the last vertex before it, so that vertex is
            // handled and the loop then breaks. The comparison uses the current firstVertex, which
            // removeVertex moves forward if the first vertex itself was removed.
            wrapped = wrapped || (end == firstVertex);
            if (start.isStraightJoint()) {
                // Straight joint
                removeVertex(start);
            }
            start = end;
            if (wrapped) {
                // This point has been processed, so we can terminate now
                break;
            }
        }
    }

    /**
     * Spike removal runs first, so straight joints are already gone when the corner-joint pass
     * starts.
     */
    public void cleanup() {
        removeSpikes();
        removeCollinear();
    }

    /**
     * Removes corner joints around a closed ring, using the same wrap-around walk and precondition
     * as removeSpikes.
     */
    public void removeCollinear() {
        WallEnd start = firstVertex;

        boolean removedLast = false;
        boolean wrapped = false;
        for (WallEnd end = firstVertex.getWall(true).getEnd(true); ; end = end.getWall(true).getEnd(true)) {
            wrapped = wrapped || (end == firstVertex);
            boolean startIsCollinear = false;
            // A vertex right after a removed corner joint is dropped if it is a straight joint,
            // and then skips the corner test. The flag is cleared either way, so the pairing
            // reaches only one following vertex.
            if (removedLast) {
                if (start.isStraightJoint()) {
                    removeVertex(start);
                    startIsCollinear = true;
                }
                removedLast = false;
            }
            if (!startIsCollinear && start.isCornerJoint()) {
                removeVertex(start);
                removedLast = true;
            }
            start = end;
            if (wrapped) {
                // This point has been processed, so we can terminate now
                break;
            }
        }
    }

    /**
     * Splices end out of the chain. Its incoming wall is stretched to end at the following vertex
     * and keeps its own bulge, while its outgoing wall is unlinked. For example, in a→b→c with b
     * removed, wall a–b becomes a→c. Both walls must exist, and end's own links are left
     * untouched.
     */
    public void removeVertex(WallEnd end) {
        Wall wall0 = end.getWall(false);
        Wall wall1 = end.getWall(true);
        Wall.WallEnd startNext = wall1.getEnd(true);
        wall0.setEnd(true, startNext);
        startNext.setWall(false, wall0);
        if (end == firstVertex) {
            firstVertex = startNext;
        }
    }

    /**
     * Reverses only open chains; a closed area returns unchanged. Walks outgoing walls from
     * firstVertex, swapping each vertex's incoming and outgoing walls and each wall's two ends.
     * The last vertex visited, the former dangling end, then becomes firstVertex. A null
     * firstVertex stays null.
     */
    public void reverseOrientation() {
        if (!isOpen()) {
            return;
        }
        WallEnd start = firstVertex;
        WallEnd newStart = start;
        while (start != null) {
            Wall wall = start.getWall(true);
            // nextStart must be read before the swap. Afterwards getWall(true) returns the old
            // incoming wall, and the walk would turn back.
            WallEnd nextStart = (wall != null) ? wall.getEnd(true) : null;
            // Toggle next and wall
            start.setWall(true, start.getWall(false));
            start.setWall(false, wall);
            if (wall != null) {
                // Toggle end / nextStart
                wall.setEnd(true, wall.getEnd(false));
                wall.setEnd(false, nextStart);
            }
            newStart = start;
            start = nextStart;
        }
        setFirstVertex(newStart);
    }

    public void setLabelsVisible(boolean visible) {
        if (dimensionLabel != null) {
            dimensionLabel.setEnabled(visible);
        }
        if (areaLabel != null) {
            areaLabel.setEnabled(visible);
        }
    }

    /**
     * Internal areas get neither labels nor a name. The first call creates the area label above
     * the anchor (negative y offset) and an empty dimension label below it, which
     * setDimensionLabel hides; later calls only rewrite the area label's text. Both paths
     * recompute the floor from the label text: setAreaLabel does it on creation, and
     * applyFloorName is called directly on update.
     */
    public void setLabel(dvDocument document, String areaText, String areaName) {
        if (getWallType() == WallType.INTERNAL) {
            return;
        }

        // Set area label
        name = areaName;
        if (areaLabel == null) {
            setAreaLabel(document.createLabel(this, new PointF(0.0f, -document.getLabelSize(dvDocument.LabelSize.SIZE_ANGLELABEL_OFFSET)), areaText, null));
            setDimensionLabel(document.createLabel(this, new PointF(0.0f, document.getLabelSize(dvDocument.LabelSize.SIZE_ANGLELABEL_OFFSET)), "", null));
        } else {
            document.setLabelText(getAreaLabel(), areaText);
            if (getAreaLabel() != null) {
                dvArea.applyFloorName(this, getAreaLabel().getText());
            }
        }
    }

    public void setCalcMode(CalcMode calcMode) {
        this.calcMode = calcMode;
    }

    @Override
    public void setOrder(int order) {
        // Pushes the drawing order down to every wall so the walls stay in step with their area.
        super.setOrder(order);
        for (Wall wall : iterateWalls()) {
            wall.setOrder(order);
        }
    }

    protected void setName(String name) {
        this.name = name;
    }

    /**
     * Any dimension label attached here is hidden; updateDimensionText still keeps its text
     * current.
     */
    public void setDimensionLabel(dvLabel dimLabel) {
        dimensionLabel = dimLabel;
        if (dimLabel != null) {
            dimLabel.setVisible(false);
        }
    }

    public void setHatched(boolean hatched) {
        this.hatched = hatched;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    /**
     * Attaching a label recomputes the floor from its text; for example, "Third Floor" sets floor
     * 3.
     */
    public void setAreaLabel(dvLabel label) {
        areaLabel = label;
        if (areaLabel != null) {
            dvArea.applyFloorName(this, areaLabel.getText());
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setFirstVertex(WallEnd vertex) {
        this.firstVertex = vertex;
    }

    /**
     * Including the area turns on each wall's label. Excluding it only clears the flag and leaves
     * the wall labels as they are.
     */
    public void setIncluded(boolean included) {
        if (included) {
            this.included = true;
            for (Wall wall : iterateWalls()) {
                wall.setLabelVisible(included);
            }
        } else {
            this.included = false;
        }
    }

    /**
     * Walks the chain checking that each vertex and wall reports this area, and that each wall
     * starts at the vertex it leaves from and has a far end. The walk stops on returning to
     * firstVertex or at a vertex with no outgoing wall. In the open case no wall may enter
     * firstVertex. In the closed case firstVertex's incoming wall must end at firstVertex. No
     * vertices counts as consistent.
     */
    public boolean isConsistent() {
        if (firstVertex == null) {
            return true;
        }
        WallEnd start = firstVertex;
        WallEnd end = null;
        while (start != null) {
            if (!LangUtils.objectsEqual(start.getArea(), this)) {
                return false;
            }
            Wall wall = start.getWall(true);
            if (wall != null) {
                end = wall.getEnd(true);
                if (!LangUtils.objectsEqual(wall.getArea(), this)) {
                    return false;
                }
                if (!LangUtils.objectsEqual(wall.getEnd(false), start)) {
                    return false;
                }
                if (wall.getEnd(true) == null) {
                    // Unexpected end vertex
                    return false;
                }
            } else {
                end = null;
            }
            if (end != null && end != firstVertex) {
                // Still in the loop
                start = end;
                continue;
            } else {
                break;
            }
        }

        if (end == null) {
            // Verify dangling end
            return firstVertex.getWall(false) == null;
        }
        if (!LangUtils.objectsEqual(end, firstVertex)) {
            return false;
        }

        if (firstVertex.getWall(false) == null) {
            // Unexpected, wall is missing!
            return false;
        }
        if (!LangUtils.objectsEqual(firstVertex.getWall(false).getEnd(true), firstVertex)) {
            return false;
        }
        return true;
    }

    /**
     * Open areas show empty text. Closed areas show getArea(), negated for SUBTRACT, so 120
     * becomes -120 before units.formatArea formats it.
     */
    public void updateDimensionText(dvDocument document, MeasurementUnit units) {
        if (dimensionLabel == null) {
            return;
        }

        if (isOpen()) {
            document.setLabelText(dimensionLabel, "");
        } else {
            float dimensionValue = getArea();

            // Subtracted areas get a minus sign
            if (getCalcMode() == CalcMode.SUBTRACT) {
                dimensionValue = -dimensionValue;
            }

            document.setLabelText(dimensionLabel, units.formatArea(dimensionValue));
        }
    }

    /**
     * Passes allowCurves as true, so an open area is measured with its closing segment instead of
     * yielding 0.
     */
    public float getArea() {
        return computeArea(true);
    }

    /**
     * Computes the shoelace sum over wall chords. Each curved wall adds its circular segment,
     * ½·r²·(θ − sin θ), where r is the weight of the circumcircle through both ends and the arc
     * midpoint and θ is the sweep in radians. For example, a 180° sweep gives θ = π and sin θ = 0,
     * so the segment adds ½·π·r². With allowCurves false an open area returns 0; otherwise an open
     * chain is closed from its dangling vertex to firstVertex.
     */
    public float computeArea(boolean allowCurves) {
        if (isOpen() && !allowCurves) {
            return 0.0f;
        }
        float area = 0.0f;
        float correction = 0.0f;
        for (Wall wall : iterateWalls()) {
            PointF wallS = wall.getEndPoint(false);
            PointF wallE = wall.getEndPoint(true);
            area += GeometryMath.cross(new Offset(wallS), new Offset(wallE));
            if (wall.isCurved()) {
                WeightedPoint circle = GeometryMath.circumcircle(wallS, wallE, wall.getArcMidpoint());
                double arcDegrees = Math.toRadians(wall.getSweepAngle());
                // Correction is ½ (θ - sin(θ)) r²
                correction += circle.weight * 0.5 * circle.weight * (arcDegrees - Math.sin(arcDegrees));
            }
        }
        if (isOpen()) {
            PointF wallS = findStartVertex().getPoint();
            PointF wallE = getFirstVertex().getPoint();
            area += GeometryMath.cross(new Offset(wallS), new Offset(wallE));
        }
        // Math.abs makes a straight-walled area measure the same for either winding direction.
        return Math.abs(area / 2.0f + correction);
    }

    /**
     * Computes the polygon centroid from the chords: Σ(x0+x1)·cross and Σ(y0+y1)·cross, divided by
     * 6 × signedArea, with the same closing segment for open chains; bulges are ignored. For the
     * 10×10 square, the two non-zero terms give (3000, 3000) / 600 = (5, 5). A near-zero area
     * would make that division meaningless, so the average vertex position is used instead.
     */
    public PointF getCentroid() {
        float areaMultiplier = signedArea() * 6.0f;
        if (GeometryMath.isNearZero(areaMultiplier)) {
            // Find average vertex position
            PointF centroid = new PointF();
            int nHits = 0;
            for (WallEnd endA : iterateVertices()) {
                ++nHits;
                PointF end = endA.getPoint();
                centroid.offset(end.x, end.y);
            }
            return new PointF(centroid.x / nHits, centroid.y / nHits);
        } else {
            PointF unscaledResult = new PointF();
            for (Wall wall : iterateWalls()) {
                Offset v1 = new Offset(wall.getEndPoint(false));
                Offset v2 = new Offset(wall.getEndPoint(true));
                float dPoint = GeometryMath.cross(v1, v2);
                unscaledResult.x += (v1.x + v2.x) * dPoint;
                unscaledResult.y += (v1.y + v2.y) * dPoint;
            }
            if (isOpen()) {
                Offset v1 = new Offset(findStartVertex().getPoint());
                Offset v2 = new Offset(getFirstVertex().getPoint());
                float dPoint = GeometryMath.cross(v1, v2);
                unscaledResult.x += (v1.x + v2.x) * dPoint;
                unscaledResult.y += (v1.y + v2.y) * dPoint;
            }
            return new PointF(unscaledResult.x / areaMultiplier, unscaledResult.y / areaMultiplier);
        }
    }

    @Override
    public dvArea clone() {
        // A null exclusion matches no wall, so the whole chain, the attributes and the labels are
        // copied.
        return copyExcluding(null);
    }

    /**
     * Makes a deep copy: each corner point is wrapped in a new PointHolder, and new labels are
     * created with the same position, text and key. Name, closed, included, shared and autoCreated
     * are not copied.
     */
    public dvArea copyExcluding(Wall excluded) {
        dvArea areaCopy = new dvArea(getWallType());
        areaCopy.setCalcMode(getCalcMode());
        areaCopy.setFloor(getFloor());
        areaCopy.setLocked(isLocked());
        areaCopy.setHatched(isHatched());
        // setAreaLabel reruns applyFloorName, so the floor copied above may be replaced by the
        // value derived from the label text.
        if (getAreaLabel() != null) {
            areaCopy.setAreaLabel(dvLabel.create(areaCopy, getAreaLabel().getPosition(), getAreaLabel().getText(), getAreaLabel().getKey()));
        }
        if (getDimensionLabel() != null) {
            areaCopy.setDimensionLabel(dvLabel.create(areaCopy, getDimensionLabel().getPosition(), getDimensionLabel().getText(), getDimensionLabel().getKey()));
        }
        WallEnd startVertex0 = getFirstVertex();
        WallEnd startVertex1 = new WallEnd(areaCopy, new PointHolder(startVertex0.getCorner().getPoint()));
        areaCopy.setFirstVertex(startVertex1);

        WallEnd end0 = startVertex1;
        Wall wall = startVertex0.getWall(true);
        // The walk also stops at the excluded wall. The closing wall below then runs from the last
        // copied end back to the copy of the first vertex and borrows the excluded wall's bulge;
        // walls after it are left out. For example, ring v0→v1→v2→v3→v0 excluding v1→v2 gives
        // v0→v1 and v1→v0.
        while (wall != null && wall.getEnd(true) != getFirstVertex() && wall != excluded) {
            WallEnd end1 = wall.getEnd(true);
            final WallEnd end1copy = new WallEnd(areaCopy, new PointHolder(end1.getCorner().getPoint()));
            Wall newWall = new Wall(areaCopy, end0, end1copy, wall.getBulge());
            end0.setWall(true, newWall);
            end1copy.setWall(false, newWall);
            wall = end1.getWall(true);
            end0 = end1copy;
        }
        if (wall != null) {
            // End point loops back to starting end point
            WallEnd end1 = startVertex1;
            Wall newWall = new Wall(areaCopy, end0, end1, wall.getBulge());
            end0.setWall(true, newWall);
            end1.setWall(false, newWall);
        }
        return areaCopy;
    }

    /**
     * Moves to the first wall's start, appends a line or an arc per wall, then closes the path,
     * which for an open area draws the gap back to the start. An area with no walls yields an
     * empty path.
     */
    public Path toPath() {
        Path path = new Path();
        for (Wall wall : iterateWalls()) {
            if (path.isEmpty()) {
                PointF end0 = wall.getEndPoint(false);
                path.moveTo(end0.x, end0.y);
            }

            if (wall.isCurved()) {
                // The arc lies on the circle around the wall's center, with its radius measured to
                // the start point. Path.arcTo takes degrees and adds a connecting line when its
                // start differs from the current point. The lineTo afterwards puts the pen exactly
                // on the wall's end point.
                PointF center = wall.getArcCenter();
                PointF end0 = wall.getEndPoint(false);
                float radius = GeometryMath.distance(center, end0);
                RectF rect = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);

                path.arcTo(rect, wall.getRadiusToStart(), wall.getSweepAngle());

                PointF end1 = wall.getEndPoint(true);
                path.lineTo(end1.x, end1.y);
            } else {
                PointF end0 = wall.getEndPoint(true);
                path.lineTo(end0.x, end0.y);
            }
        }
        path.close();
        return path;
    }

    /**
     * Uses vertices only, so curved walls become straight edges between their ends.
     */
    public PolygonF toPolygon() {
        PolygonF polygon = new PolygonF();
        for (WallEnd vertex : iterateVertices()) {
            polygon.add(vertex.getPoint());
        }
        polygon.closeRing();
        return polygon;
    }

    public boolean containsWall(Wall wall) {
        for (Wall testWall : iterateWalls()) {
            if (testWall == wall) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums winding contributions: windingSide for straight walls and countCircleLineHits for
     * curved ones. Open chains add a straight segment from the dangling vertex back to
     * firstVertex. Any nonzero total counts as inside, so the result does not depend on the
     * boundary's direction.
     */
    public boolean containsPoint(PointF point) {
        int nWinds = 0;
        for (Wall wall : iterateWalls()) {
            PointF end0 = wall.getEndPoint(false);
            PointF end1 = wall.getEndPoint(true);
            if (wall.isCurved()) {
                nWinds += GeometryMath.countCircleLineHits(end0, end1, wall.getBulge(), point);
            } else {
                nWinds += GeometryMath.windingSide(end0, end1, point);
            }
        }

        if (isOpen()) {
            nWinds += GeometryMath.windingSide(findStartVertex().getPoint(), firstVertex.getPoint(), point);
        }
        return nWinds != 0;
    }

    /**
     * Yields the start vertex, then each far end of the outgoing walls. It stops before the
     * enclosing area's firstVertex comes round again, or when a wall or end is missing; a
     * four-vertex ring yields v0 to v3. Calling next() past the end returns null rather than
     * throwing.
     */
    private class VertexIterator implements Iterator<Wall.WallEnd> {

        public VertexIterator(Wall.WallEnd startVertex) {
            current = startVertex;
        }

        @Override
        public Wall.WallEnd next() {
            WallEnd ret = current;
            if (current != null && current.getWall(true) != null && current.getWall(true).getEnd(true) != firstVertex) {
                current = current.getWall(true).getEnd(true);
            } else {
                current = null;
            }

            return ret;
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("VertexIterator cannot remove");
        }

        private Wall.WallEnd current;
    }

    /**
     * Begins with the wall leaving the start vertex and ends after the wall whose far end is
     * firstVertex or null; a null start vertex yields nothing. As with VertexIterator, calling
     * next() past the end returns null.
     */
    private class WallIterator implements Iterator<Wall> {

        public WallIterator(Wall.WallEnd startVertex) {
            if (startVertex != null) {
                // Start with wall emanating from starting vertex
                current = startVertex.getWall(true);
            } else {
                current = null;
            }
        }

        @Override
        public Wall next() {
            Wall ret = current;
            if (current != null && current.getEnd(true) != null && current.getEnd(true) != firstVertex) {
                current = current.getEnd(true).getWall(true);
            } else {
                current = null;
            }
            return ret;
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("WallIterator cannot remove");
        }

        private Wall current;
    }
}
