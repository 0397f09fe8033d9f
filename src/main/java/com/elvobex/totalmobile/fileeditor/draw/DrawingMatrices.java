/*
 * Keeps a transform matrix and its inverse, so points and offsets can be mapped forward or back.
 * Each setMatrix call and each constructor recomputes the inverse.
 */
package com.elvobex.totalmobile.fileeditor.draw;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.elvobex.sketcher.GeometryMath;
import com.elvobex.sketcher.Offset;

/**
 * DrawingMatrices contains xform matrices used for various operations
 * in an image drawing.
 * The inverse of the matrix is recomputed whenever the matrix is set.
 */
public class DrawingMatrices
{
    private Matrix matrix;
    private Matrix inverseMatrix;
    /**
     * False only after the no-argument constructor, until setMatrix is called. The copy
     * constructor always sets it to true.
     */
    private Boolean matrixSet;
	
    public DrawingMatrices()
    {
        matrix = new Matrix(); 
        matrixSet = false;
        updateInverse();
    }

    public final Matrix getInverseMatrix()
    {
        return inverseMatrix;
    }

    /**
     * Returns the stored instance itself, so changing it from outside does not refresh the
     * inverse.
     */
    public final Matrix getMatrix()
    {
        return matrix;
    }

    public final Boolean isMatrixSet()
    {
        return matrixSet;
    }

    public final void mapPointInverse(PointF p)
    {
        GeometryMath.mapPoint(inverseMatrix, p);    
    }

    public final void mapPoint(PointF p)
    {
        GeometryMath.mapPoint(matrix, p);
    }
	
    public final void applyInverse(Offset o)
    {
        GeometryMath.mapVector(inverseMatrix, o);	
    }
	
    public final void setMatrix(Matrix m)
    {
        // Copies the argument, so later changes to the caller's matrix do not affect this one.
        matrix = new Matrix(m);
        matrixSet = true;
        updateInverse();
    }

    protected final void updateInverse()
    {
        inverseMatrix = new Matrix();
        // If the matrix cannot be inverted, Matrix.invert leaves the target unchanged, so the
        // inverse stays the identity.
        matrix.invert(inverseMatrix);
    }

    public DrawingMatrices(DrawingMatrices dm)
    {
        matrix = new Matrix(dm.getMatrix());
        matrixSet = true;
        updateInverse();
    }
}
