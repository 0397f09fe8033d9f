/*
 * Static 2D helpers for the sketcher: rounding, applying Android matrices to points, vectors and
 * rects, dot and cross products, distances and nearest points on segments and arcs, line and
 * segment intersection, circles through three points, reflection, winding-count tests and grid
 * snapping. An arc is given by its two endpoints plus a bulge, and every arc method first rebuilds
 * its circle through circleThroughArc, which runs arcMidpoint into circumcircle. Near-zero checks
 * all go through isNearZero's single absolute threshold of 0.001. The class holds no state.
 */
package com.elvobex.sketcher;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

public class GeometryMath {

    /**
     * Scales by 10^count, rounds to the nearest int and scales back. For example,
     * roundTo(3.14159f, 2) turns 314.159 into 314 and returns 3.14. Math.round on a float
     * saturates at the int range, so a very large value*10^count clamps.
     */
    public static float roundTo(float value, int count) {
        float f = (float) Math.pow(10d, count);
        return Math.round(value * f) / f;
    }

    /**
     * Uses mapVectors, so the matrix's translation is ignored and only scale, rotation and skew
     * apply; the Offset is updated in place.
     */
    public static void mapVector(Matrix matrix, Offset a) {
        float[] floats = {a.x, a.y};
        matrix.mapVectors(floats);
        a.x = floats[0];
        a.y = floats[1];
    }

    public static float dot(Offset a, Offset b) {
        return a.x * b.x + a.y * b.y;
    }

    /**
     * The z part of the 3D cross product. Its sign tells on which side of one vector the other
     * lies, and it is zero for parallel vectors.
     */
    public static float cross(Offset a, Offset b) {
        return a.x * b.y - a.y * b.x;
    }

    // [a,b] is line/segment, c is target point
    public static float distanceToSegment(PointF a, PointF b, PointF c) {
        Offset vecAC = new Offset(c, a), vecAB = new Offset(a, b);
        // A near-zero squared length means both ends coincide; returning early there also keeps
        // the division below from blowing up.
        float lengthAB = vecAB.lengthSquared();
        if (isNearZero(lengthAB))
            return vecAC.length(); //A == B
        float distanceToA = -dot(vecAB, vecAC) / lengthAB; // distance to A as value from [0..1]
        if (distanceToA < 0f)
            distanceToA = 0f; // in front of A, so clamp distance to A
        else if (distanceToA > 1f)
            distanceToA = 1f; // in front of B, so clamp distance to B
        // Adds the clamped fraction of the segment to vecAC, which gives the vector between c and
        // its nearest point on the segment; that vector's length is the distance.
        return new Offset(vecAC.x + vecAB.x * distanceToA, vecAC.y + vecAB.y * distanceToA).length();
    }

    public static float distance(PointF a, PointF b) {
        return new Offset(a, b).length();
    }

    /**
     * Points within the arc's angular span are measured radially to the circle, as |radius -
     * distance to center|, and other points are measured to the nearer endpoint. Start and end
     * swap when bulge is not positive, so the span test always runs in one rotational direction.
     */
    public static float distanceToArc(PointF p1, PointF p2, float bulge, PointF c) {
        WeightedPoint circle = circleThroughArc(p1, p2, bulge);
        PointF start = bulge > 0 ? p1 : p2, end = bulge > 0 ? p2 : p1;
        Offset vecStart = new Offset(circle, start), vecEnd = new Offset(circle, end),
                vecTarget = new Offset(circle, c);
        // Check if point is within arc span
        boolean insideSpan = !(cross(vecStart, vecEnd) > 0 ? (cross(vecStart, vecTarget) > 0f && cross(vecEnd, vecTarget) < 0f) : (cross(vecEnd, vecTarget) < 0f || cross(vecStart, vecTarget) > 0f));
        if (insideSpan)
            return Math.abs(circle.weight - vecTarget.length());
        else { // Choose closest endpoint
            Offset vecTo1 = new Offset(c, p1), vecTo2 = new Offset(c, p2);
            // Compares squared lengths and takes only one square root, at the end.
            return (float) Math.sqrt(Math.min(vecTo1.lengthSquared(), vecTo2.lengthSquared()));
        }
    }

    /**
     * Signed sweep in degrees, positive when ccw is false and negative when it is true, wrapping
     * by one full turn. Start 350 and end 10 with ccw false make end 370, giving 20. Start 10 and
     * end 350 with ccw true make end -10, giving -20. Equal angles give 0, or -360 when ccw is
     * true.
     */
    public static float angleDelta(float start, float end, boolean ccw) {
        if (start > end) {
            if (!ccw)
                end += 360f;
        } else {
            if (ccw)
                end -= 360f;
        }
        return end - start;
    }

    /**
     * Treats both pairs as infinite lines. Parallel lines count as a hit only when collinear, and
     * then hit is left unchanged. Otherwise hit, when given, is set at parameter s along a1→a2.
     */
    public static boolean lineIntersect(PointF a1, PointF a2, PointF b1, PointF b2, PointF hit) {
        Offset a = new Offset(a1, a2), b = new Offset(b1, b2),
                c = new Offset(a1, b1);
        float aCrossBSq = cross(a, b);
        if (isNearZero(aCrossBSq))
            return isNearZero(cross(a, c));
        if (hit != null) {
            float s = cross(b, new Offset(b1, a1)) / aCrossBSq;
            hit.set(a1.x + s * a.x, a1.y + s * a.y);
        }
        return true;
    }

    public static boolean segmentIntersect(PointF a1, PointF a2, PointF b1, PointF b2, PointF hit) {
        Offset a = new Offset(a1, a2), b = new Offset(b1, b2);
        float aCrossBSq = cross(a, b);
        // Collinear case: b1 equal to a1 returns at once, which also avoids dividing by c's zero
        // length below. Otherwise the segments' extents along c are compared as intervals.
        if (isNearZero(aCrossBSq)) {
            // Check overlap if collinear, otherwise they don't overlap
            Offset c = new Offset(a1, b1);
            if (isNearZero(c.lengthSquared()))
                return true; // b1 == a1, so they overlap and are on same line
            if (isNearZero(cross(a, c))) {
                // Get the differences between all points and find if there is overlap
                Offset d = new Offset(a1, b2);
                float s0 = dot(a, c) / c.lengthSquared();
                float s1 = dot(d, c) / c.lengthSquared();
                float smin = Math.min(0f, s0), smax = Math.max(0f, s0), tmin = Math.min(1f, s1), tmax = Math.max(1f, s1);
                return !(tmin > smax || smin > tmax);
            }
            return false;
        } else {
            Offset c = new Offset(b1, a1);
            float s = cross(b, c) / aCrossBSq;
            float t = cross(a, c) / aCrossBSq;
            // Lets the parameters overshoot [0,1] by 0.001, so segments that meet at or very near
            // an endpoint still count as a hit.
            float tolerance = .001f;
            if (s < -tolerance || s > 1f + tolerance || t < -tolerance || t > 1f + tolerance)
                return false; // intersects, but not on actual segments
            else {
                if (hit != null) // there's a good intersection
                    hit.set(a1.x + s * a.x, a1.y + s * a.y);
                return true;
            }
        }
    }

    /**
     * The threshold is absolute and is not scaled to the inputs. Cross products and squared
     * lengths passed here are in squared units, so the test changes with the drawing's scale.
     */
    public static boolean isNearZero(float value) {
        return Math.abs(value) < 0.001f;
    }

    public static void mapPoint(Matrix matrix, PointF a) {
        float[] floats = {a.x, a.y};
        matrix.mapPoints(floats);
        a.x = floats[0];
        a.y = floats[1];
    }

    /**
     * Maps the left-top and right-bottom corners as two points. Unlike Matrix.mapRect it takes no
     * bounding box, so under rotation or a flip the edges can come out unordered.
     */
    public static void mapRect(Matrix matrix, RectF a) {
        float[] floats = {a.left, a.top, a.right, a.bottom};
        matrix.mapPoints(floats);
        a.left = floats[0];
        a.top = floats[1];
        a.right = floats[2];
        a.bottom = floats[3];
    }

    public static PointF midpoint(PointF a, PointF b) {
        return new PointF((a.x + b.x) * 0.5f, (a.y + b.y) * 0.5f);
    }

    public static PointF centerOf(RectF a) {
        return midpoint(new PointF(a.left, a.top), new PointF(a.right, a.bottom));
    }

    /**
     * Moves the chord's midpoint by bulge along the chord's unit perpendicular. Bulge is therefore
     * the signed distance of the arc's middle from the chord, and its sign picks the side.
     */
    public static PointF arcMidpoint(PointF p1, PointF p2, float bulge) {
        PointF result = midpoint(p1, p2);
        Offset toCenter = new Offset(p1, p2).perpendicular();
        toCenter.normalize();
        result.offset(toCenter.x * bulge, toCenter.y * bulge);
        return result;
    }

    public static WeightedPoint circleThroughArc(PointF p1, PointF p2, float bulge) {
        return circumcircle(p1, arcMidpoint(p1, p2, bulge), p2);
    }

    /**
     * Solves the two perpendicular-bisector equations, for p1–p2 and p2–p3, with Cramer's rule.
     * The radius is passed as the weight, which the arc methods read as circle.weight.
     */
    public static WeightedPoint circumcircle(PointF p1, PointF p2, PointF p3) {
        Offset v1 = new Offset(p2, p1), v2 = new Offset(p2, p3);
        Offset m1 = new Offset((p2.x + p1.x) / 2f, (p2.y + p1.y) / 2f);
        Offset m2 = new Offset((p2.x + p3.x) / 2f, (p2.y + p3.y) / 2f);
        float neg_k1 = dot(v1, m1), k2 = dot(v2, m2);
        // Collinear points, including an arc with zero bulge, make this zero, and the float
        // divisions then yield infinite or NaN coordinates.
        float v1CrossV2 = cross(v2, v1);
        float x = (v1.y * k2 - v2.y * neg_k1) / v1CrossV2;
        float y = (neg_k1 * v2.x - k2 * v1.x) / v1CrossV2;
        PointF center = new PointF(x, y);
        float r = distance(p1, center);
        return new WeightedPoint(center, r);
    }

    /**
     * Projects c onto the infinite line through p1 and p2, so the result can lie beyond either
     * point.
     */
    public static PointF projectOntoLine(PointF p1, PointF p2, PointF c) {
        Offset proj = projectVector(new Offset(p1, c), new Offset(p1, p2));
        return new PointF(p1.x + proj.x, p1.y + proj.y);
    }

    /**
     * Finds the point on the arc nearest to c. A target inside the span is pushed out to the
     * circle along its ray from the center; otherwise the nearer endpoint is chosen, and ties go
     * to p2. When no projection happens, the returned object is the caller's own p1 or p2, and a
     * target exactly at the center also returns p1.
     */
    public static PointF arcEndpoint(PointF p1, PointF p2, float bulge, PointF c) {
        WeightedPoint circle = circleThroughArc(p1, p2, bulge);
        PointF start = bulge > 0 ? p1 : p2, end = bulge > 0 ? p2 : p1;
        Offset vecStart = new Offset(circle, start), vecEnd = new Offset(circle, end),
                vecTarget = new Offset(circle, c);
        // Check if target (point C) is within arc span
        boolean insideSpan = !(cross(vecStart, vecEnd) > 0 ? (cross(vecStart, vecTarget) > 0f && cross(vecEnd, vecTarget) < 0f) : (cross(vecEnd, vecTarget) < 0f || cross(vecStart, vecTarget) > 0f));
        if (insideSpan) {
            if (vecTarget.lengthSquared() != 0f) { // Make sure target isn't circle center
                vecTarget.normalize();
                vecTarget.scale(circle.weight);
                p1 = new PointF(vecTarget.x + circle.x, vecTarget.y + circle.y);
            }
        } else {
            Offset vecTo1 = new Offset(c, p1), vecTo2 = new Offset(c, p2);
            if (!(vecTo1.lengthSquared() < vecTo2.lengthSquared()))
                p1 = p2;
        }
        return p1;
    }

    /**
     * Returns the projection of a onto b as a new Offset and leaves the caller's a untouched. A
     * zero-length b divides by zero.
     */
    public static Offset projectVector(Offset a, Offset b) {
        float scaleFactor = dot(a, b) / b.lengthSquared();
        a = new Offset(b.x * scaleFactor, b.y * scaleFactor);
        return a;
    }

    // Mirrors c across the perpendicular bisector of [a,b]
    public static PointF reflectPoint(PointF a, PointF b, PointF c) {
        Offset vecAB = new Offset(a, b);
        Offset perpAB = vecAB.perpendicular();
        Offset vecAC = new Offset(a, c);
        Offset along = projectVector(vecAC, vecAB);
        Offset across = projectVector(vecAC, perpAB);
        // vecAC splits into along plus across. Stepping back from b by along while keeping across
        // mirrors c: a=(0,0), b=(4,0) and c=(1,2) give (3,2).
        return new PointF(b.x - along.x + across.x, b.y - along.y + across.y);
    }

    // Returns the sign from (a -> b) whether c lies to left or right
    public static int windingSide(PointF a, PointF b, PointF c) {
        Offset v1 = new Offset(a, b), v2 = new Offset(a, c);
        // Edge test for a winding number. An upward edge (a at or below c's y, b above it) gives 1
        // when cross(a→b, a→c) is non-negative. A downward edge gives -1 when that cross is
        // negative. The half-open y test keeps a vertex shared by two edges from being counted
        // twice.
        if ((a.y <= c.y) && (b.y > c.y)) {
            if (cross(v1, v2) >= 0f)
                return 1;
        } else if ((a.y > c.y) && (b.y <= c.y)) {
            if (cross(v1, v2) < 0)
                return -1;
        }
        return 0;
    }

    // Counts signed crossings of the arc with a horizontal ray from c towards +x
    public static int countCircleLineHits(PointF p1, PointF p2, float bulge, PointF c) {
        WeightedPoint circle = circleThroughArc(p1, p2, bulge);
        float r = circle.weight;
        Offset span = new Offset(p1, p2);
        // Holds dy² first, then is reused for the half-chord sqrt(r² - dy²) on the ray's line. A
        // tangent, where dy² equals r², counts no hits because the test is strict.
        float extentX = (c.y - circle.y) * (c.y - circle.y);
        if (extentX < r * r) { // do any intersect?
            extentX = (float) Math.sqrt(r * r - extentX);
            PointF int1 = new PointF(circle.x - extentX, c.y), int2 = new PointF(circle.x + extentX, c.y);
            int count = 0;
            // A crossing counts only to the right of c and only on the arc's side of the chord,
            // where the cross sign agrees with the bulge sign. The left and right circle crossings
            // contribute opposite signs, and a negative bulge swaps them.
            if (int1.x > c.x && ((bulge >= 0) == (cross(span, new Offset(p1, int1)) >= 0f)))
                count += (bulge >= 0) ? 1 : -1;
            if (int2.x > c.x && ((bulge >= 0) == (cross(span, new Offset(p1, int2)) >= 0f)))
                count += (bulge >= 0) ? -1 : 1;
            return count;
        }
        return 0;
    }

    public static float sweepAngle(Offset v1, Offset v2) {
        // Lifts a negative difference by one turn: v1 at 30 and v2 at 10 give -20, then 340.
        float angle = v2.angle() - v1.angle();
        return angle < 0f ? angle + 360f : angle;
    }

    public static float snapToGrid(float x, float gridSize) {
        // Rounds to the nearest multiple: x=7 on grid 5 gives round(1.4)=1, so 5, and x=7.5 gives
        // round(1.5)=2, so 10.
        return gridSize * Math.round(x / gridSize);
    }

    // Next grid line after x, skipping the one x already lies on
    public static float ceilToGrid(float x, float gridSize) {
        float v = (float) Math.ceil(x / gridSize);
        // With x=7 on grid 5, ceil(1.4)=2 is not within 0.001 of 1.4, so floor gives 1 and the
        // result is 10. With x=10, ceil(2)=2 matches and the result is 15. A quotient just below a
        // line, such as 9.999/5=1.9998, counts as on it and also gives 15.
        v = isNearZero(v - x / gridSize) ? v : (float) Math.floor(x / gridSize);
        return gridSize * (v + 1f);
    }

    // Previous grid line before x, skipping the one x already lies on
    public static float floorToGrid(float x, float gridSize) {
        float v = (float) Math.floor(x / gridSize);
        // With x=7 on grid 5, floor 1 is not within 0.001 of 1.4, so ceil gives 2 and the result
        // is 5. With x=10, the quotient 2 matches and the result is also 5.
        v = isNearZero(x / gridSize - v) ? v : (float) Math.ceil(x / gridSize);
        return gridSize * (v - 1f);
    }
}
