/*
 * A custom View that draws a single SymbolShape as a black stroked outline, scaled uniformly to
 * fit the view and centered in it. It registers itself as the symbol's listener, so a change to
 * the symbol calls postInvalidate, which may be called from any thread, and the view redraws.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import com.elvobex.util.DeviceUtils;

public class dvSymbolView extends View implements SymbolShape.SymbolListener {

    /**
     * These objects are reused on every onDraw call rather than allocated per frame.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SymbolShape symbol;
    private Rect bounds = new Rect();
    private PointF center = new PointF();
    private PointF origin = new PointF();
    private PointF sourcePoint = new PointF();
    private Offset offset = new Offset();

    public dvSymbolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DeviceUtils.enableHardwareLayer(this);
    }

    /**
     * symbolData must be non-null; this view becomes its listener.
     */
    public void setSymbolData(SymbolShape symbolData) {
        this.symbol = symbolData;
        this.symbol.setListener(this);
    }

    @Override
    public void onChanged(SymbolShape src) {
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (symbol != null && symbol.getPath() != null) {
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);

            getDrawingRect(bounds);
            center.set(bounds.exactCenterX(), bounds.exactCenterY());
            BoundingBox symBox = symbol.getBounds();
            PointF centerSym = symBox.getCenter();
            // Uses the smaller of the two ratios so the whole symbol fits: a 200x100 view and a
            // 50x50 symbol give min(4, 2) = 2.
            float scale = Math.min(bounds.width()/symBox.getWidth(), bounds.height()/symBox.getHeight());

            // Scale around origin == center of bounds, then drop the symbol there
            Matrix matrix = canvas.getMatrix();
            // The view center is mapped through the canvas's current matrix, so the positioning
            // below works in the same coordinates as that matrix.
            origin.set(center.x, center.y);
            GeometryMath.mapPoint(matrix, origin);

            matrix.postScale(scale, scale);

            // The symbol's center is mapped through the scaled matrix, and the translation moves
            // that mapped point onto the mapped view center.
            sourcePoint.set(centerSym.x, centerSym.y);
            GeometryMath.mapPoint(matrix, sourcePoint);
            offset.setFromPoints(sourcePoint, origin);
            matrix.postTranslate(offset.x, offset.y);

            // save and restore keep the replaced matrix from affecting anything drawn on this
            // canvas afterwards.
            canvas.save();
            canvas.setMatrix(matrix);
            canvas.drawPath(symbol.getPath(), paint);
            canvas.restore();
        }
    }
}
