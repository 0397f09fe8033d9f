/*
 * Cursor placement mode for the sketch. A long tap either selects an element or places the
 * document cursor, snapping it first to a nearby vertex, then to a projection onto a nearby wall,
 * then to the grid. Direction keys, unit and direction input, and drag vectors move the cursor by
 * a parsed or derived length, and each such move notifies CURSOR_MOVE. Taps are converted from
 * screen to document coordinates through the document's CanvasTransform before any lookup. When
 * the dragging flag is set, pinch, pause and resume end the drag, and a double tap repositions the
 * cursor.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;

public class CursorMode extends BaseSketchController {
	/**
	 * Constructor
	 * 
	 * @param document
	 *            the document to draw and edit
	 * @param savedBundle
	 *            saved state from previous instance
	 */
	public CursorMode(dvDocument document, Bundle savedBundle) {
		super(document, savedBundle);
	}

	public CursorMode() {
	}

	@Override
	public boolean isRotating() {
		return true;
	}

	@Override
	public boolean isWallMode() {
		return true;
	}

	private boolean dragging = false;

	@Override
	public void drawOverlay(Canvas canvas) {
		getDocument();
		drawContent(canvas);
	}

	@Override
	public void initFromContext(Context context) {
		super.initFromContext(context);
		// After base initialization, the mode change is announced and the cursor hint string is
		// dispatched.
		BaseSketchController.notifyMode(this, "dvMode:SSB");
		BaseSketchController.dispatchEvent(this, "dvMode:SHT",
				context.getResources().getString(StringIds.cursorModeHint));
	}

	public void placePoint(Context context, PointF pt) {
		dvDocument document = getDocument();
		if (document == null)
			return;
		CanvasTransform t = document.getTransform();
		if (t == null)
			return;
		PointF tp = new PointF(pt.x, pt.y);
		t.inverseTransformPoint(tp);

		// The snap radius is 0.15 inch. xdpi turns inches into screen pixels, and the inverse
		// transform's x scale turns those pixels into document units, so the tolerance stays the
		// same on screen at any zoom.
		float dx = 0.15f
				* CanvasTransform.getDisplayMetrics().xdpi
				* CanvasTransform.getScaleX(t.getInverseCombined());
		NearestVertexFinder nvf = new NearestVertexFinder(tp, dx);
		document.accept(nvf);
		PointF vertex = nvf.getNearest();

		Wall curve = null;
		PointF proj = null;

		// Walls are collected within the same radius. A projection onto the first wall is only
		// computed when no vertex was found, because a vertex takes priority.
		WallCollector wc = new WallCollector(tp, dx, 0);
		document.accept(wc);
		if (wc.getWalls().size() > 0) {
			// The first collected wall is cast to Wall. Any other type would throw
			// ClassCastException.
			curve = (Wall) wc.getWalls().get(0);
			if (vertex == null)
				proj = curve.projectOnto(tp);
		}
		// A wider 2-inch radius, converted the same way, is used for grid snapping.
		dx = 2.0f
				* CanvasTransform.getDisplayMetrics().xdpi
				* CanvasTransform.getScaleX(t.getInverseCombined());
		PointF ds = getView().snapToGrid(t, tp, dx);
		// The cursor is chosen in this order: nearest vertex, then wall projection, then grid
		// point, then the raw transformed tap.
		if (vertex != null) {
			document.setCursor(vertex);
		} else if (proj != null) {
			if (ds != null) {

				// On a horizontal wall (chord angle exactly 0 or 180) only x takes the grid value,
				// so the point stays on the wall; on a vertical wall only y does. Any other angle
				// keeps the pure projection.
				float a = curve.getChord().angle();
				if (a == 0.0f || a == 180.0f)
					proj.x = ds.x;
				else if (a == 90.0f || a == 270.0f)
					proj.y = ds.y;

			}
			document.setCursor(proj);
		} else if (ds != null) {
			document.setCursor(ds);
		} else {
			document.setCursor(tp);
		}

		// Report the side of the nearest wall, if any
		String sideInfo = null;
		// sideInfo stays null when no wall was near, even if the cursor snapped to a vertex or the
		// grid.
		if (curve != null) {
			sideInfo = (curve.getWallType() == dvArea.WallType.INTERNAL) ? "internal"
					: "external";
		}
		BaseSketchController.dispatchEvent(this, "CURSOR_PLACE", sideInfo);
	}

	@Override
	public void onUnitsChanged(Context context, int n, DistoUnits units,
			DistoDirections dirs) {
		dvDocument document = getDocument();
		if (document == null)
			return;
		// n is converted to a standard value, rounded to the formatter's step and scaled into its
		// unit before it becomes the move length.
		float extent = units.toStandardValue(n);
		MeasurementUnit f = createUnitFormatter(units);
		extent = f.roundToStep(extent);
		extent = f.scaleToUnit(extent);
		// The direction angle is shifted by -90. For example, a direction of 90 gives an Offset
		// angle of 0.
		float angle = -90.0f;
		angle += dirs.getAngle();
		Offset v = new Offset(angle);
		v.scale(extent);
		PointF pt = document.getCursor();
		pt.offset(v.x, v.y);
		document.setCursor(pt);
		BaseSketchController.notifyMode(this, "CURSOR_MOVE");
	}

	@Override
	protected void selectAndNotify(Context context, PointF point) {

		dvDocument document = getDocument();
		if (document == null)
			return;

		// The result is set on the document even when it is null, which clears any earlier
		// selection. A label hit dispatches the label element itself, any other hit notifies
		// dvMode:AFC, and a miss notifies dvMode:AFS.
		dvSelection sel = selectAtPoint(point, true);
		document.setSelection(sel);
		if (sel != null) {
			if (sel.getType() == dvSelection.Type.LABEL) {
				BaseSketchController.dispatchEvent(this, "dvModeSelect:LF", sel.getElement());
			} else {
				BaseSketchController.notifyMode(this, "dvMode:AFC");
			}
		} else {
			BaseSketchController.notifyMode(this, "dvMode:AFS");
		}

	}

	@Override
	public void onModeChanged(Context context, int mode) {
		Resources res = context.getResources();

		dvDocument document = getDocument();
		if (document == null)
			return;

		// When appendInputKey returns null, the stored length string is left as it is.
		String labelText = appendInputKey(context, mode);
		if (labelText != null)
			document.setLengthString(labelText);
		// A non-negative angle marks a direction key. The cursor moves by the typed length, or by
		// the preference snapping length when the text is unparsable or zero, and the typed text
		// is then cleared.
		float angle = angleForResource(context, mode);
		if (angle >= 0.0f) {
			Float f = getUnitFormatter().parseValue(
					document.getLengthString());
			if (f == null || f == 0.0f)
				f = dvPreferences.getSnappingLength(context);

			Offset v = new Offset(angle);
			v.scale(f);
			PointF pt = document.getCursor();
			pt.offset(v.x, v.y);
			document.setCursor(pt);
			document.setLengthString("");
			BaseSketchController.notifyMode(this, "CURSOR_MOVE");
		}
		if (res.getInteger(Dimens.wallModeKey) == mode)
			BaseSketchController.notifyMode(this, "dvModeWall:ACMW");

		// Backspace trims one character (for example, "12.5" becomes "12.") and refreshes the
		// selection status. An empty string is left unchanged.
		if (res.getInteger(Dimens.backspaceKey) == mode) {
			int n = labelText.length();
			if (n > 0) {
				n--;
				document.setLengthString(labelText.substring(0, n));
				updateSelectionStatus();
			}
		}

		if (res.getInteger(Dimens.wallTextModeKey) == mode)
			BaseSketchController.notifyMode(this, "dvModeWall:ACMWTT");
	}

	@Override
	public void onVectorInput(Context context, Offset vector) {
		dvDocument document = getDocument();
		if (document == null)
			return;

		Float f = getUnitFormatter().parseValue(
				document.getLengthString());
		// Vector input only moves the cursor when a positive length has been typed.
		if (f == null || f <= 0.0f)
			return;

		// The angle is shifted by 27.5 and truncated to a multiple of 45. For example, 30 becomes
		// 57.5 and then 45, and 10 becomes 37.5 and then 0. The cursor then moves the typed length
		// in that snapped direction.
		int n = 45;
		float r = f;
		float a = vector.angle() + 27.5f;
		int a1 = n * ((int) a / n);
		Offset v = new Offset(a1);
		v.scale(r);
		PointF pt = document.getCursor();
		pt.offset(v.x, v.y);
		document.setCursor(pt);
		document.setLengthString("");
		BaseSketchController.notifyMode(this, "CURSOR_MOVE");
	}

	@Override
	public boolean onPinchScale(Context context, PointF a, PointF b, PointF c,
			PointF d) {
		boolean handled = false;
		if (dragging) {
			endDrag();
			handled = true;
		}
		// The non-short-circuit | ensures the superclass pinch handling always runs, even when a
		// drag was just ended.
		return super.onPinchScale(context, a, b, c, d) | handled;
	}

	@Override
	public boolean onDoubleTap(Context context, PointF a, PointF b) {

		// While dragging, a double tap moves the cursor straight to point b in document
		// coordinates instead of falling through to the superclass.
		if (dragging) {
			dvDocument document = getDocument();
			if (document == null)
				return false;
			PointF pt = new PointF(b.x, b.y);
			document.getTransform().inverseTransformPoint(pt);
			document.setCursor(pt);
			return true;
		}
		return super.onDoubleTap(context, a, b);
	}

	@Override
	public void onPause(Context context) {
		// While dragging, pausing only ends the drag, and the superclass onPause is not called.
		if (dragging) {
			endDrag();
		} else {
			super.onPause(context);
		}
	}

	@Override
	public void onLongTap(Context context, PointF point, boolean book) {
		// The superclass handler runs first. Then book selects the element under the point;
		// otherwise the cursor is placed there.
		super.onLongTap(context, point, book);
		if (book == true)
			selectAndNotify(context, point);
		else
			placePoint(context, point);
	}

	@Override
	public void onResumeView(Context context) {
		if (dragging)
			endDrag();
		super.onResumeView(context);

	}

	/**
	 * Clears the flag, redraws the view and reports CURSOR_DRAG. It does nothing when no drag is
	 * active, so callers may invoke it unconditionally.
	 */
	private void endDrag() {
		if (dragging) {
			dragging = false;
			getView().invalidate();
			BaseSketchController.notifyMode(this, "CURSOR_DRAG");
		}

	}

}
