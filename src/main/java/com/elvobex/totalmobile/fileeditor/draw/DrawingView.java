/*
 * Implements an Android view where the user draws freehand strokes in a model coordinate space and
 * pans and zooms it with two fingers. Touch events go to TouchGestureTracker, which calls back
 * this view's GestureListener methods. Single-pointer callbacks build currentStroke from points
 * mapped through the inverse of transform, then commit it to paths. Two-finger callbacks rebuild
 * transform from a snapshot taken when the gesture starts. onDraw paints a screen-sized cache
 * bitmap, fully repainting it only when invalidateCache has set needsRedraw. The static
 * renderBitmap and computeBounds export the same strokes to a standalone bitmap.
 */
package com.elvobex.totalmobile.fileeditor.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.elvobex.model.Drawing.Line;
import com.elvobex.sketcher.CanvasTransform;
import com.elvobex.sketcher.GeometryMath;
import com.elvobex.sketcher.Offset;
import com.elvobex.totalmobile.R;
import com.elvobex.widget.PullEffect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View implements TouchGestureTracker.GestureListener {
    /**
     * RGB_565 has no alpha channel, so every render into the cache or an exported bitmap first
     * fills it with an opaque colour.
     */
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.RGB_565;
    private TouchGestureTracker gestureController;

    private int penColor = Color.BLACK;
    private int penWidth = 3;
    private Paint strokePaint;
    /**
     * Screen-sized cache that holds the rendered drawing. A null cacheCanvas tells onDraw to
     * allocate a new cache bitmap at the current view size.
     */
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    /**
     * Committed strokes in model coordinates. setPaths and getPaths share this exact list with
     * callers, so undo and new strokes change the caller's list too.
     */
    private List<Line> paths = new ArrayList<Line>();

    private boolean needsRedraw = true;
    private Bitmap backgroundBitmap;

    /**
     * Size of the drawing in model units, centred on the model origin. onSizeChanged sets it to
     * the view size and setDrawingSize overrides it; it feeds the minimum scale, the pan clamping
     * and fitToContent.
     */
    private float drawingWidth, drawingHeight;
    private boolean gridVisible = false;
    /**
     * Scratch arrays reused by drawGrid on every full redraw, so no arrays are allocated per
     * frame.
     */
    private float[] gridSpacing = new float[2];
    private float[] gridOrigin = new float[2];
    private Paint gridMajorPaint;
    private Paint gridMinorPaint;

    private float minScale = .25f;
    private float maxScale = 4f;
    /**
     * Scratch point, so onScrollStart can inverse-map touch points without changing the caller's
     * PointF objects.
     */
    private PointF tmpPoint = new PointF();
    private DrawingMatrices transform;
    /**
     * Holds the nine values of the matrix captured at the start of a two-finger gesture. Index 0
     * is its x scale.
     */
    private float[] matrixValues = new float[9];
    /**
     * Non-null only while a two-finger gesture is in progress. canFling and onScrollTo check it so
     * they do not commit a stroke during a pinch.
     */
    private DrawingMatrices gestureStartTransform;
    private Offset startSpan;
    /**
     * Set when a two-finger gesture begins and cleared only in onUp, so onScrollStart cannot start
     * drawing after one of the two fingers lifts.
     */
    private boolean multiTouchActive = false;
    private Line currentStroke;
    private boolean boundsClamped = true;
    private DisplayMetrics displayMetrics;
    private boolean touchEnabled = true;
    private boolean scaleLocked = false;

    private PullEffect topGlow;
    private PullEffect bottomGlow;
    private PullEffect leftGlow;
    private PullEffect rightGlow;

    private DelayedFlag tapTimer = new DelayedFlag();

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Bounds of the strokes and the background bitmap in model space.
     */
    private RectF getDrawingBoundingBox() {
        return computeBounds(paths, backgroundBitmap);
    }

    /**
     * Besides requesting a redraw, dropping cacheCanvas makes the next onDraw allocate a new cache
     * bitmap at the current view size.
     */
    private void invalidateCache() {
        needsRedraw = true;
        cacheCanvas = null;
        invalidate();
    }

    /**
     * Grid lines are drawn in screen pixels. Major lines are densityDpi model units apart and
     * minor lines a tenth of that.
     */
    private void drawGrid(Canvas canvas) {
        if (!gridVisible) {
            return;
        }

        // The identity matrix lets the lines be drawn at fixed pixel widths at any zoom. The saved
        // matrix is put back at the end.
        Matrix srcMatrix = canvas.getMatrix();
        canvas.setMatrix(new Matrix());

        double gridStep = displayMetrics.densityDpi;
        RectF canvasRect = getRect();
        // get canvas's rect in model-space
        RectF modelRect = new RectF();
        transform.getInverseMatrix().mapRect(modelRect, canvasRect);

        // starting point
        gridOrigin[0] = (float) (modelRect.left - gridStep - modelRect.left % gridStep);
        gridOrigin[1] = (float) (modelRect.top - gridStep - modelRect.top % gridStep);

        // transform back to canvas space
        transform.getMatrix().mapPoints(gridOrigin);
        // mapVectors applies only the scale, not the translation, so this gives the minor spacing
        // in pixels.
        gridSpacing[0] = gridSpacing[1] = (float) ((gridStep / 10));
        transform.getMatrix().mapVectors(gridSpacing);

        // Pass 0 draws minor lines and pass 1 draws major ones. Lines packed closer than 7 px are
        // skipped. For example, with densityDpi 160 at scale 0.25, minor spacing is 4 px, so only
        // the major lines (40 px apart) are drawn.
        int startIndex = 0;
        if (gridSpacing[0] < 7 || gridSpacing[1] < 7) {
            startIndex = 1;
        }
        if (gridSpacing[0] * 10 < 7 || gridSpacing[1] * 10 < 7) {
            startIndex = 2;
        }

        for (int pass = startIndex; pass < 2; pass++) {

            float x, y;
            int count;
            x = gridOrigin[0];
            // count cycles 0 to 9, so every tenth line from the origin is major. In pass 0, lines
            // with count 0 are also drawn minor and are then overdrawn by pass 1.
            for (count = 0; x <= canvasRect.right; x += gridSpacing[0]) {
                if (count == 0 && pass == 1) {
                    canvas.drawLine(x, canvasRect.top, x, canvasRect.bottom, gridMajorPaint);
                } else if (pass == 0) {
                    canvas.drawLine(x, canvasRect.top, x, canvasRect.bottom, gridMinorPaint);
                }
                count = ++count % 10;
            }
            y = gridOrigin[1];
            for (count = 0; y <= canvasRect.bottom; y += gridSpacing[1]) {
                if (count == 0 && pass == 1) {
                    canvas.drawLine(canvasRect.left, y, canvasRect.right, y, gridMajorPaint);
                } else if (pass == 0) {
                    canvas.drawLine(canvasRect.left, y, canvasRect.right, y, gridMinorPaint);
                }
                count = ++count % 10;
            }
        }

        canvas.setMatrix(srcMatrix);
    }

    /**
     * Returns null when the bounds have zero width or height, for example when there are no
     * strokes and no background. The content is only translated, never scaled, so anything larger
     * than the output is cropped. When the background is reused, strokes are drawn into that
     * bitmap itself and it is returned.
     */
    public static Bitmap renderBitmap(List<Line> lines,
                                      Bitmap background,
                                      float width,
                                      float height,
                                      boolean useBackgroundBitmap) {
        // Reuse of the background is only possible when a background exists.
        useBackgroundBitmap = useBackgroundBitmap && background != null;
        RectF bounds = computeBounds(lines, background);
        if (bounds.width() == 0 || bounds.height() == 0) {
            return null;
        }

        RectF destRect;
        // A zero size in either dimension makes the output exactly as big as the content bounds.
        if (width == 0 || height == 0) {
            destRect = new RectF(0, 0, bounds.width(), bounds.height());
        } else {
            destRect = new RectF(0, 0, width, height);
        }
        PointF srcCenter = GeometryMath.centerOf(bounds);
        PointF destCenter = GeometryMath.centerOf(destRect);
        // The translation is built from the content centre and the output centre, so the content
        // is centred in the output.
        Offset offset = new Offset(srcCenter, destCenter);
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setTranslate(offset.x, offset.y);

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        Bitmap image;
        if (useBackgroundBitmap) {
            image = background;
        } else {
            image = Bitmap.createBitmap((int) destRect.width(), (int) destRect.height(), BITMAP_CONFIG);
        }

        Canvas canvas = new Canvas(image);
        canvas.setMatrix(matrix);

        if (!useBackgroundBitmap) {
            if (background != null) {
                canvas.drawARGB(255, 21, 21, 21);
                // The background is placed centred on the model origin, matching the box
                // computeBounds gives it.
                PointF bitmapOffset = new PointF(-(background.getWidth() / 2), -(background.getHeight() / 2));
                canvas.drawBitmap(background, bitmapOffset.x, bitmapOffset.y, paint);
            } else {
                canvas.drawARGB(255, 255, 255, 255);
            }
        }

        for (Line line : lines) {
            line.draw(canvas, paint);
        }

        return image;
    }

    /**
     * A background bitmap is centred on the model origin, so its box seeds the bounds; otherwise
     * the first point of the first line does. Without a background, the first line must have at
     * least one point. For example, a 200x100 background plus a point at (150, 0) gives (-100,
     * -50, 150, 50). Odd sizes lose half a pixel to integer division.
     */
    public static RectF computeBounds(List<Line> lines, Bitmap background) {
        // An empty result makes renderBitmap return null.
        if (lines.size() == 0 && background == null) {
            return new RectF(0, 0, 0, 0);
        }

        Line.Point2 topLeft, bottomRight;
        if (background != null) {
            final int halfWidth = background.getWidth() / 2;
            final int halfHeight = background.getHeight() / 2;
            topLeft = new Line.Point2(-halfWidth, -halfHeight);
            bottomRight = new Line.Point2(halfWidth, halfHeight);
        } else {
            Line.Point2 firstPoint = lines.get(0).getPoints().get(0);
            topLeft = new Line.Point2(firstPoint.x, firstPoint.y);
            bottomRight = new Line.Point2(firstPoint.x, firstPoint.y);
        }

        for (Line line : lines) {
            for (Line.Point2 point : line.getPoints()) {
                if (point.x < topLeft.x) {
                    topLeft.x = point.x;
                }
                if (point.x > bottomRight.x) {
                    bottomRight.x = point.x;
                }
                if (point.y < topLeft.y) {
                    topLeft.y = point.y;
                }
                if (point.y > bottomRight.y) {
                    bottomRight.y = point.y;
                }
            }
        }

        return new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }

    private void init() {
        gestureController = new TouchGestureTracker(getContext(), this);
        setFocusable(true);

        strokePaint = new Paint();
        strokePaint.setDither(true);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xFF000000);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(3);

        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // densityDpi sets the grid step, and scaledDensity converts pen widths between dp and
        // pixels.
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        gridMajorPaint = new Paint();
        gridMajorPaint.setStrokeWidth(2f);
        gridMajorPaint.setColor(getResources().getColor(R.color.drawing_gridMajor));
        gridMinorPaint = new Paint();
        // A stroke width of 0 draws hairlines that stay one pixel wide at any zoom.
        gridMinorPaint.setStrokeWidth(0f);
        gridMinorPaint.setColor(getResources().getColor(R.color.drawing_gridMinor));

        CanvasTransform.setDisplayMetrics(displayMetrics);

        initTransform();

        // All four edge effects use the same drawables; onDraw rotates the canvas so each one
        // appears on its own edge.
        topGlow = new PullEffect(getContext().getResources().getDrawable(R.drawable.overscroll_edge), getContext().getResources().getDrawable(R.drawable.overscroll_glow));
        bottomGlow = new PullEffect(getContext().getResources().getDrawable(R.drawable.overscroll_edge), getContext().getResources().getDrawable(R.drawable.overscroll_glow));
        leftGlow = new PullEffect(getContext().getResources().getDrawable(R.drawable.overscroll_edge), getContext().getResources().getDrawable(R.drawable.overscroll_glow));
        rightGlow = new PullEffect(getContext().getResources().getDrawable(R.drawable.overscroll_edge), getContext().getResources().getDrawable(R.drawable.overscroll_glow));
    }

    private void initTransform() {
        transform = new DrawingMatrices();
    }

    /**
     * Raises minScale to the larger of the two view/drawing ratios, so at minimum zoom the drawing
     * covers the view on both axes. Right after onSizeChanged, both ratios are 1, so minScale
     * becomes at least 1. The value is never lowered here.
     */
    private void clampMinScale() {
        float minWHFill = Math.max(getWidth() / drawingWidth, getHeight() / drawingHeight);
        if (minScale < minWHFill) {
            minScale = minWHFill;
        }
    }

    /**
     * Commits the in-progress stroke when no two-finger gesture is active. Returns true only when
     * a stroke was committed.
     */
    @Override
    public boolean canFling() {
        if (currentStroke != null && gestureStartTransform == null) {
            paths.add(currentStroke);
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onPathsChanged();
            }
            currentStroke = null;
            // Stops the 200 ms timer so the next stroke starts with a cleared flag.
            tapTimer.cancel();
            invalidateCache();

            return true;
        }
        return false;
    }

    @Override
    public boolean isLongPressEnabled() {
        return false;
    }

    @Override
    public boolean isScaleEnabled() {
        return false;
    }

    @Override
    public void onDown(PointF p) {
    }

    /**
     * Adds a dot: a segment from the touch point up by a quarter of scaledDensity model units.
     * With round caps, it draws as a round mark. p is mapped into model space in place, so the
     * caller's point is changed.
     */
    @Override
    public void onScaleTo(PointF p, boolean isSlopCrossed) {
        if (!touchEnabled) {
            return;
        }

        currentStroke = new Line(penColor, penWidth);
        transform.mapPointInverse(p);
        currentStroke.moveTo(p.x, p.y);
        currentStroke.lineTo(p.x, p.y - displayMetrics.scaledDensity * .25f);
        paths.add(currentStroke);
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onPathsChanged();
        }
        currentStroke = null;
        invalidateCache();
    }

    /**
     * The first call creates the stroke, starts the tap timer and moves to the inverse-mapped
     * start point. Every call appends a quadratic segment to the end point. Only invalidate is
     * called, so onDraw paints the growing stroke over the existing cache without a full repaint.
     */
    @Override
    public boolean onScrollStart(PointF startPoint, PointF endPoint) {
        // multiTouchActive stays true until onUp, so a pinch cannot turn into a stroke.
        if (multiTouchActive || !touchEnabled) {
            return false;
        }

        if (currentStroke == null) {
            currentStroke = new Line(penColor, penWidth);
            tapTimer.schedule();

            tmpPoint.x = startPoint.x;
            tmpPoint.y = startPoint.y;
            transform.mapPointInverse(tmpPoint);
            currentStroke.moveTo(tmpPoint.x, tmpPoint.y);
        }
        tmpPoint.x = endPoint.x;
        tmpPoint.y = endPoint.y;
        transform.mapPointInverse(tmpPoint);
        currentStroke.quadTo(tmpPoint.x, tmpPoint.y);
        invalidate();

        return true;
    }

    /**
     * For a drag, the stroke in progress is dropped only while fewer than 200 ms have passed since
     * it started; after that, false is returned. Otherwise the stroke ends with a line to the
     * inverse-mapped point (changing the caller's point) and is committed, unless a two-finger
     * gesture holds the snapshot.
     */
    @Override
    public boolean onScrollTo(PointF point, boolean isDrag) {
        if (isDrag) {
            if (tapTimer.isReady()) {
                return false;
            }
            currentStroke = null;
            tapTimer.cancel();
            return true;
        }

        if (currentStroke != null) {
            if (gestureStartTransform == null) {
                transform.mapPointInverse(point);
                currentStroke.lineTo(point.x, point.y);
                paths.add(currentStroke);
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onPathsChanged();
                }
                currentStroke = null;
                tapTimer.cancel();
                invalidateCache();
            }
        }
        return true;
    }

    /**
     * Pinch-zoom and pan. Refused once a single-finger stroke has run for 200 ms. The first call
     * of a gesture snapshots the transform and finger span. Later calls recompute from that
     * snapshot, so errors do not build up over move events.
     */
    @Override
    public boolean onTwoFingerDown(PointF start1, PointF start2, PointF end1, PointF end2) {
        if (!touchEnabled) {
            return false;
        }

        if (tapTimer.isReady()) {
            return false;
        }

        float scaleFactor;
        float scale;
        PointF scaleCenter;
        if (gestureStartTransform == null) {
            gestureStartTransform = new DrawingMatrices(transform);
            gestureStartTransform.getMatrix().getValues(matrixValues);
            startSpan = new Offset(start1, start2);
            multiTouchActive = true;
        }

        Offset endSpan = new Offset(end1, end2);
        // The spread ratio is halved around 1 to damp zooming. For example, fingers moving from
        // 100 px apart to 200 px apart give a ratio of 2 and a factor of 1.5.
        scaleFactor = 0.5f * ((float) Math.sqrt(endSpan.lengthSquared()
                / startSpan.lengthSquared()) - 1.0f) + 1.0f;

        // Starting x scale. It is used unchanged when the scale is locked.
        scale = matrixValues[0];
        // currently, this center point is in canvas space, with respect to the current canvas
        // translation. Convert it to canvas space by converting it to model space by applying
        // the inverse of the matrix from the beginning of the gesture, then applying current matrix.
        scaleCenter = GeometryMath.midpoint(start1, start2);
        // The starting midpoint becomes a model-space anchor that is kept under the fingers'
        // current midpoint.
        gestureStartTransform.mapPointInverse(scaleCenter);
        if (!scaleLocked) {
            scale = matrixValues[0] * scaleFactor;
            // Shrinks or grows the factor so the resulting scale lands exactly on the limit. For
            // example, a start scale of 3 with factor 1.5 gives 4.5 > 4, so the factor becomes 1.5
            // * 4 / 4.5 ≈ 1.333 and the scale becomes 4.
            if (scale > maxScale) {
                scaleFactor *= maxScale / scale;
                scale = matrixValues[0] * scaleFactor;
            } else if (scale < minScale) {
                scaleFactor *= minScale / scale;
                scale = matrixValues[0] * scaleFactor;
            }
            // set transform to the one at the beginning of gesture, then scale that transform
            // to handle the canvas scaling and translation through the entire gesture
            Matrix m = new Matrix(gestureStartTransform.getMatrix());
            transform.setMatrix(m);

            m = new Matrix(transform.getMatrix());
            m.postScale(scaleFactor, scaleFactor);
            transform.setMatrix(m);

            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onScaleChanged(scale);
            }
        }

        // The offset moves the anchor, mapped through the current transform, onto the current
        // finger midpoint.
        Matrix m = new Matrix(transform.getMatrix());
        PointF p = GeometryMath.midpoint(end1, end2);
        transform.mapPoint(scaleCenter);
        Offset offset = new Offset(scaleCenter, p);
        // xOffset and yOffset are where the model origin would land on screen. The drawing spans
        // ±half its size around that origin, so the origin must stay between halfWidth and width -
        // halfWidth. For example, a view width of 1000, drawing width of 1000 and scale 2 give a
        // range of 0 to 1000; an xOffset of 1100 gives maxOffsetX = -100, which pulls the offset
        // back by 100 and the left glow.
        if (boundsClamped) {
            // A local array keeps the gesture-start values in the field intact for later move
            // events.
            float[] matrixValues = new float[9];
            transform.getMatrix().getValues(matrixValues);
            float xOffset = matrixValues[2] + offset.x;
            float yOffset = matrixValues[5] + offset.y;
            // drawingWidth is how big image would be at scale 1 (full size)
            // halfWidth is how big each half would be, then multiply by scale to get current big
            int halfWidth = (int) ((drawingWidth / 2f) * scale);
            int width = getWidth();
            int leftBounds = halfWidth;
            int rightBounds = width - halfWidth;
            int halfHeight = (int) ((drawingHeight / 2f) * scale);
            int height = getHeight();
            int topBounds = halfHeight;
            int bottomBounds = height - halfHeight;

            float tempOffset;
            float maxOffsetX, maxOffsetY, minOffsetX, minOffsetY;
            tempOffset = leftBounds - xOffset;
            maxOffsetX = Math.max(tempOffset, rightBounds - xOffset);
            minOffsetX = Math.min(tempOffset, rightBounds - xOffset);
            tempOffset = topBounds - yOffset;
            maxOffsetY = Math.max(tempOffset, bottomBounds - yOffset);
            minOffsetY = Math.min(tempOffset, bottomBounds - yOffset);

            if (maxOffsetX < 0) {
                leftGlow.onPull(.03f);
                offset.x += maxOffsetX;
            } else {
                leftGlow.release();
            }
            if (minOffsetX > 0) {
                rightGlow.onPull(.03f);
                offset.x += minOffsetX;
            } else {
                rightGlow.release();
            }
            if (maxOffsetY < 0) {
                topGlow.onPull(.03f);
                offset.y += maxOffsetY;
            } else {
                topGlow.release();
            }
            if (minOffsetY > 0) {
                bottomGlow.onPull(.03f);
                offset.y += minOffsetY;
            } else {
                bottomGlow.release();
            }
        }

        m.postTranslate(offset.x, offset.y);
        transform.setMatrix(m);
        // A full repaint is needed because every cached pixel moves with the new transform.
        invalidateCache();


        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return gestureController.onTouchEvent(e);
    }

    /**
     * Clearing the snapshot makes the next two-finger event start a fresh gesture.
     * multiTouchActive stays set until onUp.
     */
    @Override
    public void onTwoFingerUp() {
        gestureStartTransform = null;
        startSpan = null;
        topGlow.release();
        bottomGlow.release();
        leftGlow.release();
        rightGlow.release();
    }

    @Override
    public void onUp() {
        multiTouchActive = false;
    }

    @Override
    public void onFling(Offset direction) {
    }

    @Override
    public void onLongPress(PointF point) {

    }

    /**
     * Frees the cache bitmap's pixels. The background bitmap is only dereferenced, not recycled.
     */
    @Override
    protected void onDetachedFromWindow() {
        backgroundBitmap = null;
        cacheCanvas = null;
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }

        // While no matrix is set, the model origin is placed at the view centre. setTranslate
        // replaces the whole matrix.
        if (!transform.isMatrixSet()) {
            int transX = getWidth() / 2;
            int transY = getHeight() / 2;
            Matrix m = new Matrix(transform.getMatrix());
            m.setTranslate(transX, transY);
            transform.setMatrix(m);
        }

        if (cacheCanvas == null) {
            cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), BITMAP_CONFIG);
            cacheCanvas = new Canvas(cacheBitmap);
        }

        // With the transform on the cache canvas, strokes can be drawn in model coordinates;
        // drawGrid switches to screen space temporarily.
        cacheCanvas.setMatrix(transform.getMatrix());
        // When no full repaint is pending, the cache keeps its earlier content and only the
        // in-progress stroke is drawn over it.
        if (needsRedraw) {
            needsRedraw = false;
            if (backgroundBitmap != null) {
                cacheCanvas.drawARGB(255, 21, 21, 21);
                PointF bitmapOffset = new PointF(-(backgroundBitmap.getWidth() / 2), -(backgroundBitmap.getHeight() / 2));
                cacheCanvas.drawBitmap(backgroundBitmap, bitmapOffset.x, bitmapOffset.y, strokePaint);
            } else {
                cacheCanvas.drawARGB(255, 255, 255, 255);
            }
            drawGrid(cacheCanvas);
            for (Line stroke : paths) {
                stroke.draw(cacheCanvas, strokePaint);
            }
        }
        if (currentStroke != null) {
            currentStroke.draw(cacheCanvas, strokePaint);
        }
        // The cache already contains the transform, so it is copied unscaled at the view's origin.
        canvas.drawBitmap(cacheBitmap, 0, 0, strokePaint);

        // Each edge effect is drawn on a saved, rotated canvas. draw returning true means it is
        // still animating, so another frame is requested.
        if (!topGlow.isFinished()) {
            final int restoreCount = canvas.save();
            final int width = getWidth();

            topGlow.setSize(width, getHeight() / 4);
            if (topGlow.draw(canvas)) {
                invalidate();
            }

            canvas.restoreToCount(restoreCount);
        }
        if (!bottomGlow.isFinished()) {
            final int restoreCount = canvas.save();
            final int width = getWidth();
            final int height = getHeight();

            canvas.translate(-width, height);
            canvas.rotate(180, width, 0);
            bottomGlow.setSize(width, height / 4);
            if (bottomGlow.draw(canvas)) {
                invalidate();
            }

            canvas.restoreToCount(restoreCount);
        }
        if (!leftGlow.isFinished()) {
            final int restoreCount = canvas.save();
            final int height = getHeight();

            canvas.rotate(270f);
            canvas.translate(-height * 2, 0);
            leftGlow.setSize(getHeight() * 2, getWidth());
            if (leftGlow.draw(canvas)) {
                invalidate();
            }

            canvas.restoreToCount(restoreCount);
        }
        if (!rightGlow.isFinished()) {
            final int restoreCount = canvas.save();
            final int width = getWidth();
            final int height = getHeight();

            canvas.rotate(90f);
            canvas.translate(-height / 2f, -width);
            rightGlow.setSize(height * 2, width);
            if (rightGlow.draw(canvas)) {
                invalidate();
            }

            canvas.restoreToCount(restoreCount);
        }


    }

    /**
     * The drawing size is reset to the view size on every resize, replacing any earlier
     * setDrawingSize value, and then the minimum scale is raised to fit.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawingWidth = w;
        drawingHeight = h;
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onViewSizeChanged(w, h, oldw, oldh);
        }
        clampMinScale();
    }

    /**
     * With considerPaths true, or when the content bounds are empty, the drawing's rectangle
     * centred on the origin is fitted; otherwise the content bounds are fitted. Both the transform
     * and the scale lock are reset. A listener must already be set, since it is used here without
     * a null check.
     */
    public void fitToContent(boolean considerPaths) {
        RectF destRect = getRect();
        RectF srcRect;
        RectF boundingBox = getDrawingBoundingBox();
        if (considerPaths || (boundingBox.width() <= 0 && boundingBox.height() <= 0)) {
            int drawingHalfWidth = (int) (drawingWidth / 2f);
            int drawingHalfHeight = (int) (drawingHeight / 2f);
            srcRect = new RectF(-drawingHalfWidth, -drawingHalfHeight, drawingHalfWidth, drawingHalfHeight);
        } else {
            srcRect = boundingBox;
        }

        initTransform();
        setScaleLock(false);
        Offset scaleSpan = new Offset(srcRect.width(), srcRect.height());
        Offset dest = new Offset(destRect.width(), destRect.height());
        // The view size is mapped through the inverse of the freshly reset transform.
        transform.applyInverse(dest);

        // take the view dimensions and scale it so that the src rect can fit in it
        float minScale = Float.MAX_VALUE;
        if (scaleSpan.x > 0) {
            minScale = dest.x / scaleSpan.x;
        }
        if (scaleSpan.y > 0) {
            float scaleTall = dest.y / scaleSpan.y;
            if (scaleTall < minScale) {
                minScale = scaleTall;
            }
        }
        if (minScale > maxScale) {
            minScale = maxScale;
        } else if (minScale < this.minScale) {
            minScale = this.minScale;
        }
        listenerRef.get().onScaleChanged(minScale);

        Matrix m = new Matrix();
        m.reset();
        m.setScale(minScale, minScale);
        // setScale followed by postConcat applies the scale before the existing transform.
        m.postConcat(transform.getMatrix());
        transform.setMatrix(m);

        PointF srcCenter = GeometryMath.centerOf(srcRect);
        PointF destCenter = GeometryMath.centerOf(destRect);
        // The view centre is mapped into the scaled model space, so the translation, applied
        // first, is in model units and moves the source centre there.
        transform.mapPointInverse(destCenter);

        Offset offset = new Offset(srcCenter, destCenter);

        m = new Matrix();
        m.reset();
        m.setTranslate(offset.x, offset.y);
        m.postConcat(transform.getMatrix());
        transform.setMatrix(m);

        invalidateCache();
    }

    /**
     * Returns a new bitmap; the background, if present, is copied into it rather than drawn on.
     */
    public Bitmap getBitmap() {
        return renderDrawing(false);
    }

    public Bitmap getDrawingBackground() {
        return backgroundBitmap;
    }

    public float getDrawingHeight() {
        return drawingHeight;
    }

    public float getDrawingWidth() {
        return drawingWidth;
    }

    public List<Line> getPaths() {
        return paths;
    }

    public int getPenColor() {
        return penColor;
    }

    /**
     * Returns the stroke width in dp units at 'standard' density of 160dpi
     */
    public int getPenWidth() {
        // Truncates toward zero. For example, at scaledDensity 2.625, setPenWidth(5) stores 13 px,
        // and this returns 13 / 2.625 = 4.95, truncated to 4.
        return (int) (penWidth / displayMetrics.scaledDensity);
    }

    public RectF getRect() {
        return new RectF(0, 0, getWidth(), getHeight());
    }

    public boolean getScaleLock() {
        return scaleLocked;
    }

    /**
     * Creates the transform on first use.
     */
    public DrawingMatrices getTransform() {
        if (transform == null) {
            initTransform();
        }
        return transform;
    }

    /**
     * Held weakly, so the caller must keep its own reference to the listener or the callbacks
     * stop.
     */
    public void setDrawingViewListener(DrawingViewListener viewListener) {
        listenerRef = new WeakReference<DrawingViewListener>(viewListener);
    }

    public void setDrawingBackground(Bitmap drawingBackground) {
        backgroundBitmap = drawingBackground;
        invalidateCache();
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onBackgroundChanged();
        }
    }

    public void setGrid(boolean enabled) {
        if (gridVisible != enabled) {
            gridVisible = enabled;
            invalidateCache();
        }
    }

    /**
     * Ignored when below the current minimum; capped at 10.
     */
    public void setMaxScale(float maxScale) {
        if (maxScale < minScale) {
            return;
        }
        int maxMaxScale = 10;
        if (maxScale > maxMaxScale) {
            this.maxScale = maxMaxScale;
        } else {
            this.maxScale = maxScale;
        }
    }

    /**
     * Ignored when above the current maximum. Floored at 0.25, then raised further if needed so
     * the drawing covers the view.
     */
    public void setMinScale(float minScale) {
        if (minScale > maxScale) {
            return;
        }

        if (minScale < .25f) {
            this.minScale = .25f;
        } else {
            this.minScale = minScale;
        }
        clampMinScale();
    }

    /**
     * Stores the caller's list itself; later strokes and undo change it.
     */
    public void setPaths(List<Line> paths) {
        this.paths = paths;
        invalidateCache();
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    /**
     * Pass in the desired thickness in dp units at a 'standard' 160 density
     */
    public void setPenWidth(int widthDp) {
        // Stored in pixels and truncated. For example, 5 dp at scaledDensity 2.625 gives 13 px.
        penWidth = (int) (widthDp * displayMetrics.scaledDensity);
    }

    public void setScaleLock(boolean scaling) {
        scaleLocked = scaling;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /**
     * minScale is replaced by the fill ratio without the 0.25 floor. For example, a 1080x1920 view
     * with a 2160x3840 drawing gives 0.5.
     */
    public void setDrawingSize(float width, float height) {
        drawingWidth = width;
        drawingHeight = height;
        minScale = Math.max(getWidth() / drawingWidth, getHeight() / drawingHeight);
        invalidateCache();
    }

    /**
     * The size is set first, so fitToContent clamps against the new minimum scale.
     */
    public void loadDrawing(float width, float height, List<Line> paths) {
        setDrawingSize(width, height);
        this.paths = paths;
        needsRedraw = true;
        fitToContent(true);
    }

    /**
     * Removes the most recently committed stroke; does nothing when there are none.
     */
    public void undo() {
        if (paths.size() > 0) {
            paths.remove(paths.size() - 1);
            if (listenerRef != null && listenerRef.get() != null) {
                listenerRef.get().onPathsChanged();
            }
            invalidateCache();
        }
    }

    /**
     * The output is drawingWidth by drawingHeight, with the drawing centred in it.
     */
    public Bitmap renderDrawing(boolean includeBackground) {
        return renderBitmap(paths, backgroundBitmap, drawingWidth, drawingHeight, includeBackground);
    }

    // - Inner classes and interfaces below ------------------------------------------------------

    /**
     * Shim class that just sets a boolean to true after a brief delay. Cancel by calling
     * cancel().
     */
    private static class DelayedFlag extends Handler {
        /**
         * Posted on the looper of the thread that created the view; sets the flag after the delay.
         */
        private Runnable flagSetter = new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        };
        private boolean ready = false;

        /**
         * Removes a pending posting and clears the flag, so isReady is false until the next
         * schedule fires.
         */
        public void cancel() {
            removeCallbacks(flagSetter);
            ready = false;
        }

        public boolean isReady() {
            return ready;
        }

        public void schedule() {
            // 200 ms after this call, isReady turns true unless cancel runs first.
            postDelayed(flagSetter, 200);
        }
    }

    /**
     * Callbacks are invoked synchronously from within the view's own methods.
     */
    public interface DrawingViewListener {
        public void onViewSizeChanged(int w, int h, int oldw, int oldh);

        public void onPathsChanged();

        public void onScaleChanged(float newScale);

        public void onBackgroundChanged();
    }

    /**
     * Null until setDrawingViewListener is called. Most callers check both the reference and its
     * referent before use.
     */
    private WeakReference<DrawingViewListener> listenerRef;

}
