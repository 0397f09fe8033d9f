/*
 * A custom view that draws a width-choice button: a rounded box whose fill or soft glow depends on
 * selection, with an optional text label and a horizontal line stroked at the pen width. Width and
 * colors come from XML attributes at construction. The width and selection setters trigger a
 * redraw only when the value changes.
 */
package com.elvobex.totalmobile.fileeditor.draw;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elvobex.model.Drawing;
import com.elvobex.totalmobile.R;
import com.elvobex.totalmobile.ResourceIds;
import com.elvobex.util.LangUtils;

public class DrawingWidthButton extends View {
    private Paint paint;
    private float density;
    private int penWidth;
    private int inset;

    private boolean selected;
    private int selectedFillColor;
    private int fillColor;
    private int selectedStrokeColor;
    private int unselectedStrokeColor;

    private String label;

    public DrawingWidthButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // scaledDensity turns dp-like sizes into pixels: with density 2, the inset below is 8 px.
        density = context.getResources().getDisplayMetrics().scaledDensity;
        if (attrs != null) {
            // Attributes are read by position, so indices 0 to 4 must match the order of the
            // quintResourceIds array. Without attrs, the colors and penWidth keep their zero
            // defaults.
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.quintResourceIds,
                    defStyle, R.style.Widget_DrawingWidthButton);
            penWidth = a.getInteger(0, Drawing.Line.DEFAULT_WIDTH);
            selectedFillColor = a.getColor(4, Color.GREEN);
            fillColor = a.getColor(1, Color.WHITE);
            selectedStrokeColor = a.getColor(2, Color.BLACK);
            unselectedStrokeColor = a.getColor(3, Color.BLACK);
            a.recycle();
        }

        inset = (int)(density * 4);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    public int getPenWidth() {
        return penWidth;
    }

    public boolean getSelected() {
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect r = new Rect();
        getDrawingRect(r);
        RectF rf = new RectF(r);

        RectF drawn = new RectF(r);
        drawn.inset(inset, inset);

        paint.setStyle(Paint.Style.FILL);

        MaskFilter innerShadow;
        // A selected button fills the whole view. An unselected one gets a white outer glow around
        // the inset box, with a blur radius of inset / 2 (integer division).
        if (selected) {
            // Draw background fill
            paint.setColor(selectedFillColor);
            paint.setMaskFilter(null);
            canvas.drawRoundRect(rf, 6.0f, 6.0f, paint);
        }
        else {
            // Draw shadow cues
            innerShadow = new BlurMaskFilter(inset / 2, BlurMaskFilter.Blur.OUTER);
            paint.setColor(Color.WHITE);
            paint.setMaskFilter(innerShadow);
            canvas.drawRoundRect(drawn, 6.0f, 6.0f, paint);
        }

        // A thin dark outer blur outlines the inset box in both states.
        innerShadow = new BlurMaskFilter(density * 1, BlurMaskFilter.Blur.OUTER);
        paint.setColor(0xCC505050);
        paint.setMaskFilter(innerShadow);
        canvas.drawRoundRect(drawn, 6.0f, 6.0f, paint);

        // The center is taken before r is inset. Since the inset is symmetric, the center stays
        // the same.
        int x = r.centerX();
        int y = r.centerY();

        r.inset(inset, inset);

        // Draw background fill
        paint.setColor(fillColor);
        paint.setMaskFilter(null);
        // The fill is drawn over the inset box after the blurs, so only their outer halo stays
        // visible.
        canvas.drawRoundRect(drawn, 6.0f, 6.0f, paint);

        // Draw line preview
        int inset = (int)(r.width() * 0.8 / 2.0);
        // The local inset shadows the field and spans 80% of the inner width. For an inner width
        // of 100, it is 40, so the line runs from x - 40 to x + 40.
        int x1 = x - inset;
        int x2 = x + inset;

        // With centered alignment, the label is centered on x1. x1 then moves right by the label
        // width plus a 3 * density gap, so the line starts after the text.
        if (!LangUtils.isEmpty(label)) {
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(14 * density);
            paint.setStrokeWidth(1);
            paint.setColor(selected ? selectedStrokeColor : unselectedStrokeColor);
            paint.setStyle(Paint.Style.FILL);

            Rect bounds = new Rect();
            paint.getTextBounds(label, 0, label.length(), bounds);
            canvas.drawText(label, x1, y + bounds.height() / 2, paint);

            x1 += bounds.width() + (int)(3 * density);
        }

        // The style goes back to STROKE because the label step set FILL. Round caps add half the
        // pen width at each end.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(selected ? selectedStrokeColor : unselectedStrokeColor);
        paint.setStrokeWidth(penWidth);
        canvas.drawLine(x1, y, x2, y, paint);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPenWidth(int penWidth) {
        if (this.penWidth != penWidth) {
            this.penWidth = penWidth;
            this.paint.setStrokeWidth(penWidth);

            invalidate();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // The view is redrawn only when the flag changes. getSelected reads this flag.
        if (this.selected != selected) {
            this.selected = selected;

            invalidate();
        }
    }
}
