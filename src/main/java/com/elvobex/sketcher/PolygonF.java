/*
 * A point list treated as a polygon ring, counted as closed when its first and last points
 * coincide. Containment sums GeometryMath.windingSide over consecutive edges, and overlap first
 * tests every edge pair for intersection, then checks whether either ring holds the other's first
 * point.
 */
package com.elvobex.sketcher;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;

public class PolygonF extends ArrayList<PointF> {

    /**
     * Needs at least one point, since get(0) is read whenever the ring is not closed; a single
     * point becomes a closed two-point ring.
     */
    public void closeRing() {
        if (!isClosed()) {
            add( get(0) );
        }
    }

    public RectF getBounds() {

        BoundingBox bb = new BoundingBox();

        for (PointF pf : this)
            bb.extend(pf);

        return bb.toRectF();

    }

    /**
     * Open rings always report false; a nonzero winding total means the point is inside.
     */
    public boolean containsPoint(PointF pt) {

        boolean contains = false;

        if (isClosed()) {

            PointF ppt = null;
            int winding = 0;

            for (PointF cpt : this) {
                if (ppt != null) {
                    winding += GeometryMath.windingSide(ppt, cpt, pt);
                }
                ppt = cpt;
            }

            contains = (winding != 0);

        }

        return contains;

    }

    public boolean isClosed() {
        // Lists of fewer than two points never count as closed.
        return (size() > 1) ? (get(0).x == get(size() - 1).x && get(0).y == get(size() - 1).y) : false;
    }

    public boolean overlaps(PolygonF polygon) {

        boolean overlap = false;

        if (isClosed() && polygon.isClosed()) {

            PointF intersection = new PointF();

            PointF ppt1 = null;
            for (PointF cpt1 : this) {

                if (ppt1 != null) {

                    PointF ppt2 = null;
                    for (PointF cpt2 : polygon) {

                        if (ppt2 != null) {
                            // Each pass overwrites overlap, but the break straight after keeps the
                            // first true result.
                            overlap = GeometryMath.segmentIntersect(ppt1, cpt1, ppt2, cpt2, intersection);
                        }

                        if (overlap)
                            break;

                        ppt2 = cpt2;

                    }

                }

                if (overlap)
                    break;

                ppt1 = cpt1;

            }

        }

        // Guards polygon.get(0) and get(0) against an empty polygon.
        if (polygon.size() > 0 && size() > 0) {
            // Edge tests miss one ring lying wholly inside the other, so a vertex of each is also
            // tested for containment.
            if (!overlap) {
                overlap = containsPoint(polygon.get(0));
            }
            if (!overlap) {
                overlap = polygon.containsPoint(get(0));
            }
        }

        return overlap;

    }

}
