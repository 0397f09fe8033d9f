/*
 * Keeps a base matrix and an overlay matrix, plus the combined matrix that applies base first and
 * overlay second, and the inverses of all three. Points, rectangles and vectors are mapped between
 * coordinate spaces by passing one of these matrices to GeometryMath. Each setter copies its
 * argument, then recomputes the inverses before the combined pair, because the combined inverse is
 * built from the two single inverses. A process-wide DisplayMetrics is also kept here so drawing
 * code can read screen density from it.
 */
package com.elvobex.sketcher;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * Holds a base and an overlay matrix, their combination and their inverses.
 */
public class CanvasTransform
{
    /**
     * Static and shared by every instance. It stays null until setDisplayMetrics is called, so any
     * code that reads scaledDensity from it needs that call first.
     */
    private static DisplayMetrics displayMetrics;

    /**
     * Reads the raw matrix cells. MSCALE_X and MSCALE_Y equal the scale factors only while the
     * matrix has no rotation or skew; a 90 degree rotation, for example, leaves both near zero.
     */
    public static Offset getScale(Matrix matrix)
    {
        float[] values = new float[9];
        matrix.getValues(values);
        return(new Offset(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]));
    }

    public static float getScaleX(Matrix matrix)
    {
        float[] values = new float[9];
        matrix.getValues(values);
        return(values[Matrix.MSCALE_X]);
    }

    public static float getScaleY(Matrix matrix)
    {
        float[] values = new float[9];
        matrix.getValues(values);
        return(values[Matrix.MSCALE_Y]);
    }

    /**
     * Uses only the overlay's horizontal scale cell, so a length of 5 under an overlay scaled by 2
     * comes back as 10. The base matrix plays no part.
     */
    public final float scaleLength(float length)
    {
        float[] values = new float[9];
        this.overlayMatrix.getValues(values);
        return length *= values[Matrix.MSCALE_X];
    }

    /**
     * These getters hand out the live internal matrices. Editing one does not refresh the inverses
     * or the combined matrix; only setBaseMatrix and setOverlayMatrix do that.
     */
    public final Matrix getInverseCombined()
    {
        return this.inverseCombined;
    }

    public final Matrix getCombinedMatrix()
    {
        return this.combinedMatrix;
    }

    public final Matrix getBaseMatrix() { return this.baseMatrix; }
    public final Matrix getOverlayMatrix() { return this.overlayMatrix; }

    public final Boolean hasOverlay() { return this.hasOverlay; }

    /**
     * Maps view coordinates back through the inverse of base-then-overlay, reversing
     * overlayTransformPoint. The result goes into the passed point.
     */
    public final void inverseTransformPoint(PointF point)
    {
        GeometryMath.mapPoint(this.inverseCombined, point);
        return;
    }

    public final void inverseTransformRect(RectF rect)
    {
        GeometryMath.mapRect(this.inverseCombined, rect);
        return;
    }

    public final void inverseOverlayPoint(PointF point)
    {
        GeometryMath.mapPoint(this.inverseOverlay, point);
        return;
    }

    /**
     * Applies the combined matrix, so the point goes through the base and then the overlay.
     */
    public final void overlayTransformPoint(PointF point)
    {
        GeometryMath.mapPoint(this.combinedMatrix, point);
        return;
    }

    public final void overlayTransformRect(RectF rect)
    {
        GeometryMath.mapRect(this.combinedMatrix, rect);
        return;
    }

    public final void inverseBasePoint(PointF point)
    {
        GeometryMath.mapPoint(this.inverseBase, point);
        return;
    }

    public final void basePoint(PointF point)
    {
        GeometryMath.mapPoint(this.baseMatrix, point);
        return;
    }

    /**
     * Undoes only the overlay, while overlayVector applies both base and overlay, so the two are
     * exact opposites only when the base is identity.
     */
    public final void inverseOverlayVector(Offset point)
    {
        GeometryMath.mapVector(this.inverseOverlay, point);
        return;
    }

    public final void overlayVector(Offset point)
    {
        GeometryMath.mapVector(this.combinedMatrix, point);
        return;
    }

    public final void baseVector(Offset point)
    {
        GeometryMath.mapVector(this.baseMatrix, point);
        return;
    }

    public static DisplayMetrics getDisplayMetrics() { return CanvasTransform.displayMetrics; }

    /**
     * SketchItem.draw reads scaledDensity from the value stored here, so this must be called
     * before any item is drawn.
     */
    public static void setDisplayMetrics(DisplayMetrics metrics)
    {
        CanvasTransform.displayMetrics = metrics;
    }

    private Matrix inverseBase;
    private Matrix inverseOverlay;
    private Matrix inverseCombined;
    private Matrix baseMatrix;
    private Matrix overlayMatrix;
    private Matrix combinedMatrix;
    private Boolean hasOverlay;

    /**
     * Copies the argument so later edits by the caller have no effect. The inverses are refreshed
     * before updateCombined because that method reads inverseBase and inverseOverlay.
     */
    public final void setBaseMatrix(Matrix matrix)
    {
        this.baseMatrix = new Matrix(matrix);
        this.updateInverses();
        this.updateCombined();
        return;
    }

    public final void setOverlayMatrix(Matrix matrix)
    {
        this.overlayMatrix = new Matrix(matrix);
        // Any overlay that is set marks hasOverlay, even an identity matrix.
        this.hasOverlay = true;
        this.updateInverses();
        this.updateCombined();
        return;
    }

    /**
     * postConcat applies its argument after the existing matrix, so the combined matrix maps base
     * then overlay, and its inverse must undo overlay first, then base. Example: with base scale 2
     * and overlay translate 10, x=1 becomes 2 and then 12; the inverse takes 12 to 2 and then back
     * to 1.
     */
    protected final void updateCombined()
    {
        this.combinedMatrix = new Matrix(this.baseMatrix);
        this.combinedMatrix.postConcat(this.overlayMatrix);
        this.inverseCombined = new Matrix(this.inverseOverlay);
        this.inverseCombined.postConcat(this.inverseBase);
        return;
    }

    /**
     * If a matrix is singular, such as a zero scale, invert returns false and leaves the fresh
     * identity in place, so inverse mapping passes points through that step unchanged.
     */
    protected final void updateInverses()
    {
        this.inverseBase = new Matrix();
        this.baseMatrix.invert(this.inverseBase);

        this.inverseOverlay = new Matrix();
        this.overlayMatrix.invert(this.inverseOverlay);
        return;
    }

    /**
     * Both matrices start as identity, so every mapping leaves its input unchanged until a setter
     * runs.
     */
    public CanvasTransform()
    {
        this.baseMatrix = new Matrix();
        this.overlayMatrix = new Matrix();
        this.hasOverlay = false;

        this.updateInverses();
        this.updateCombined();
        return;
    }

    public CanvasTransform(CanvasTransform copy)
    {
        this.baseMatrix = new Matrix(copy.getBaseMatrix());
        this.overlayMatrix = new Matrix(copy.getOverlayMatrix());
        // hasOverlay becomes true here whatever the source reports.
        this.hasOverlay = true;

        this.updateInverses();
        this.updateCombined();
        return;
    }
}
