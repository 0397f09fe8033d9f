/*
 * Custom view that draws the sketch and routes input to the current controller. Each touch event
 * goes first to a TouchGestureDetector, which calls back the gesture methods here. These methods,
 * like the Disto measurement callbacks, forward to the controller held in mode and do nothing, or
 * return false, while it is null. onDraw centres the document's overlay on the first draw, runs a
 * pending mode refresh and draws a unit-dependent grid. It then lets the controller draw and
 * finally notifies the document.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.elvobex.util.DeviceUtils;

public class dvView extends View implements TouchGestureDetector.GestureListener, DistoListener
{
	private TouchGestureDetector distoHelper;
	/**
	 * Null until setMode is called; every callback checks it before forwarding.
	 */
	private BaseSketchController mode;
	private dvDocument document;

	private boolean gridVisible = true;
	/**
	 * gridSpacing aligns the grid origin in model units, gridScaleFactor is the model length of
	 * one minor step, and majorInterval is the number of minor steps per major line.
	 */
	private double gridSpacing;
	private int majorInterval;
	private double gridScaleFactor;
	private Paint majorGridPaint, minorGridPaint;

	/**
	 * These arrays are reused on every draw and hold screen coordinates after mapping.
	 */
	private float[] gridOrigin = new float[2];
	private float[] gridStep = new float[2];

	private RectF visibleBounds = new RectF();
	/**
	 * When set, only minor lines are hidden; major lines still draw.
	 */
	private boolean gridSuspended = false;

	public dvView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initView();
	}

	/**
	 * Units and grid visibility are read from preferences only here, so later preference changes
	 * take effect only in a new view. Imperial uses spacing 10, every 10th line major and a 1.0
	 * step; metric uses GRID_SPACING_METERS, every 5th line major and a 3.28084 step.
	 */
	protected void initView()
	{
		DeviceUtils.enableHardwareLayer(this);
		distoHelper = new TouchGestureDetector(getContext(), this);
		document = null;

		gridVisible = dvPreferences.isGridShown(getContext());
		majorGridPaint = new Paint();
		majorGridPaint.setStrokeWidth(2);
		majorGridPaint.setColor(getResources().getColor(ColorIds.gridMajor));
		minorGridPaint = new Paint();
		minorGridPaint.setStrokeWidth(0);
		minorGridPaint.setColor(getResources().getColor(ColorIds.gridMinor));
		gridSpacing = 10;
		majorInterval = 10;
		gridScaleFactor = 1.0f;
		if(dvPreferences.getUnits(getContext()) == dvPreferences.Units.METRIC)
		{
			gridSpacing = GRID_SPACING_METERS;
			majorInterval = 5;
			gridScaleFactor = 3.2808399200439453;
		}
	}

	public void setDocument(dvDocument doc)
	{
		document = doc;
	}

	public void setMode(BaseSketchController mode)
	{
		this.mode = mode;
	}

	@Override
	public void onDistoMeasurement(int measurement, DistoUnits units, DistoDirections direction)
	{
		if(mode != null)
		{
			mode.onUnitsChanged(getContext(), measurement, units, direction);
		}
	}

	@Override
	public void onDistoDistance(float distance)
	{
		if(mode != null)
		{
			mode.onScaleChanged(distance);
		}
	}

	@Override
	public void onDistoLeMeasurement(float measurement, DistoLeDirections direction)
	{
		if(mode != null)
		{
			mode.onLeDirections(getContext(), measurement, direction);
		}
	}

	@Override
	public void onDistoKey(DistoKeys key)
	{
		if(mode != null)
		{
			mode.onKeysPressed(getContext(), key);
		}
	}

	@Override
	public void onLongPress(PointF location)
	{
		if(mode != null)
		{
			mode.onHapticSelect(getContext(), location);
		}
	}

	@Override
	public void onGestureDown(PointF location)
	{
		if(mode != null)
		{
			mode.onTap(getContext(), location);
		}
	}

	@Override
	public void onGestureEnd()
	{
		if(mode != null)
		{
			mode.onResumeView(getContext());
		}
	}

	/**
	 * Returns the controller's onDoubleTap result, so the controller decides whether the drag was
	 * consumed.
	 */
	@Override
	public boolean onDrag(PointF delta, PointF location)
	{
		if(mode != null)
		{
			return mode.onDoubleTap(getContext(), delta, location);
		}

		return false;
	}

	@Override
	public boolean canTap()
	{
		if(mode != null)
		{
			return mode.isRotating();
		}

		return false;
	}

	@Override
	public void onDragEnd(PointF location, boolean wasCancelled)
	{
		if(mode != null)
		{
			mode.onPause(getContext());
		}
	}

	@Override
	public void onFling(Offset off)
	{
		if(mode != null)
		{
			mode.onVectorInput(getContext(), off);
		}
	}

	/**
	 * Built from getLeft and getTop, so the rectangle is in the parent's coordinates.
	 */
	protected RectF getRect()
	{
		float left   = getLeft();
		float top    = getTop();
		return new RectF(left, top, left+getWidth(), top+getHeight());
	}

	@Override
	public boolean onPinch(PointF pt1, PointF pt2, PointF prev1, PointF prev2)
	{
		if(mode != null)
		{
			return mode.onPinchScale(getContext(), pt1, pt2, prev1, prev2);
		}

		return false;
	}

	@Override
	public void onPinchEnd()
	{
		if(mode != null)
		{
			mode.resetPinch(getContext());
		}
	}

	@Override
	public boolean canLongPress()
	{
		if(mode != null)
		{
			return mode.isWallMode();
		}

		return false;
	}

	@Override
	public void onDoubleTap(PointF delta, boolean hasPointers)
	{
		if(mode != null)
		{
			mode.onLongTap(getContext(), delta, hasPointers);
		}
	}

	public void resumeGrid()
	{
		gridSuspended = false;
	}

	/**
	 * Maps the view rectangle into model space to find the visible area, picks an aligned origin,
	 * and maps the origin and one step back to screen space. Minor lines are dropped below 8
	 * scaled pixels per step and the method returns early when major spacing also falls below 16.
	 */
	public void drawGrid(Canvas canvas)
	{
		if(document == null || !gridVisible)
		{
			return;
		}

		CanvasTransform dt = document.getTransform();
		RectF r = getRect();
		Matrix inv = dt.getInverseCombined();
		inv.mapRect(visibleBounds, r);

		// Minimum on-screen distance between grid lines, in scaled pixels
		float minSpace = (float) (CanvasTransform.getDisplayMetrics().scaledDensity * 8.0);
		float majorSpace = minSpace * 2;

		float left = visibleBounds.left;
		float top  = visibleBounds.top;

		// Example: left 23 and spacing 10 give 23-10-3 = 10. Left -23 gives -23-10+3 = -30, since
		// Java's % keeps the sign. Either way the origin is a multiple of spacing at or before the
		// visible edge.
		gridOrigin[0] = (float) (left - gridSpacing - left % gridSpacing);
		gridOrigin[1] = (float) (top  - gridSpacing - top  % gridSpacing);

		dt.getCombinedMatrix().mapPoints(gridOrigin);

		gridStep[0] = (float) gridScaleFactor;
		gridStep[1] = (float) gridScaleFactor;

		dt.getCombinedMatrix().mapVectors(gridStep);

		boolean showMinor = !gridSuspended;
		// Example with scaledDensity 2: minSpace 16 and majorSpace 32. A 5 px step hides the minor
		// lines, but 5*10 = 50 keeps imperial majors.
		if(gridStep[0] < minSpace || gridStep[1] < minSpace)
		{
			showMinor = false;
		}

		boolean showMajor = true;
		if(((gridStep[0] * majorInterval) < majorSpace) || ((gridStep[1] * majorInterval) < majorSpace))
		{
			showMajor = false;
		}

		if(!(showMinor || showMajor))
		{
			return;
		}

		float countX = gridOrigin[0];
		int i = 0;
		// The counter restarts every majorInterval steps, so the first line and every
		// majorInterval-th one after it use the major paint, even when showMajor is false.
		while(countX <= r.right)
		{
			if(i == 0)
			{
				canvas.drawLine(countX, r.top, countX, r.bottom, majorGridPaint);
			}
			else if(showMinor)
			{
				canvas.drawLine(countX, r.top, countX, r.bottom, minorGridPaint);
			}
			countX += gridStep[0];
			i = (i + 1) % majorInterval;
		}
		float countY = gridOrigin[1];
		int j = 0;
		while(countY <= r.bottom)
		{
			if(j == 0)
			{
				canvas.drawLine(r.left, countY, r.right, countY, majorGridPaint);
			}
			else if(showMinor)
			{
				canvas.drawLine(r.left, countY, r.right, countY, minorGridPaint);
			}
			countY += gridStep[1];
			j = (j + 1) % majorInterval;
		}
	}

	/**
	 * Only modelPos is read. Each coordinate is rounded to the nearest multiple of one formatter
	 * unit; with factor 3.28084, x = 5 gives round(1.524) = 2, which maps to 6.56168.
	 */
	public PointF snapToGrid(CanvasTransform dt, PointF modelPos, float screenGrid)
	{
		MeasurementUnit f = dvPreferences.createFormatter(getContext());
		float modelGrid    = f.scaleToUnit(1.0f);
		float modelX        = Math.round(modelPos.x / modelGrid) * modelGrid;
		float modelY        = Math.round(modelPos.y / modelGrid) * modelGrid;
		return new PointF(modelX, modelY);
	}

	public void suspendGrid()
	{
		gridSuspended = true;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		boolean mapModeChanged = false;
		if(document != null)
		{
			CanvasTransform dt = document.getTransform();

			if(!dt.hasOverlay())
			{
				int width  = getWidth();
				int height = getHeight();
				int left   = getLeft();
				int top    = getTop();
				int cx     = left + width/2;
				int cy     = top + height/2;

				// Place the overlay at the view center
				Matrix m = new Matrix(dt.getOverlayMatrix());
				m.setTranslate(cx, cy);
				dt.setOverlayMatrix(m);
				mapModeChanged = true;
			}

			// A pending refresh is delivered once and then cleared, so later frames do not repeat
			// it.
			if(document.isModeRefreshPending())
			{
				BaseSketchController.notifyMode(mode, "dvMode:AF");
				document.setModeRefreshPending(false);
			}

			drawGrid(canvas);
		}

		if(mode != null)
		{
			// The controller is told about a newly placed overlay before it draws.
			if(mapModeChanged)
			{
				BaseSketchController.notifyMode(mode, "dvMode:TI");
			}
			mode.drawOverlay(canvas);
		}

		if(document != null)
		{
			document.onViewDrawn();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The view's default handling runs only when the detector did not consume the event.
		boolean isDisto = distoHelper.onTouchEvent(event);

		if(!isDisto)
		{
			isDisto = super.onTouchEvent(event);
		}

		return isDisto;
	}

	private static final double GRID_SPACING_METERS = 16.404199600219727; // 5 meters, in feet
}
