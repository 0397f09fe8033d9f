/*
 * Places text or stamped labels at long-tapped points, converting screen taps to document
 * coordinates. Label text, id and stamp flag survive recreation through saveState and the Bundle
 * constructor, which use matching keys. In stamp mode, a long tap on an existing label selects it
 * instead of stamping; outside stamp mode, each new label is selected right after it is placed.
 * textMode, which is not saved and starts false, decides the kind of label created and the
 * analytics event logged.
 */
package com.elvobex.sketcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import com.elvobex.analytics.Analytics;

public class LabelMode extends BaseSketchController {
	/**
	 * Constructor; text mode starts off
	 * 
	 * @param label
	 *            label text to stamp
	 * @param labelId
	 *            identifier of the label
	 * @param stamp
	 *            if true, a long tap on an existing label selects it and new
	 *            labels are not selected after placing
	 */
	public LabelMode(String label, String labelId, boolean stamp) {
		super();
		this.label = label;
		this.labelId = labelId;
		this.stampMode = stamp;
	}

	/**
	 * A null bundle leaves label and labelId null and stampMode at its default of true.
	 */
	public LabelMode(dvDocument document, Bundle savedBundle) {
		super(document, savedBundle);
		if (savedBundle != null) {
			this.label = savedBundle.getString("dvModeLabel.label");
			this.labelId = savedBundle.getString("dvModeLabel.labelId");
			this.stampMode = savedBundle.getBoolean("dvModeLabel.stampmode");
		}
	}

	@Override
	public boolean isRotating() {
		return true;
	}

	private String label;
	private String labelId;

	private boolean textMode = false;

	private boolean stampMode = true;

	public void setTextMode(boolean b) {
		textMode = b;
	}

	@Override
	public void drawOverlay(Canvas canvas) {
		drawContent(canvas);
	}

	@Override
	public void saveState(Bundle outState) {
		super.saveState(outState);
		outState.putString("dvModeLabel.label", label);
		outState.putString("dvModeLabel.labelId", labelId);
		outState.putBoolean("dvModeLabel.stampmode", stampMode);
	}

	@Override
	public void initFromContext(Context context) {
		super.initFromContext(context);
		BaseSketchController.dispatchEvent(this, "dvMode:SHT",
				context.getResources().getString(StringIds.labelModeHint));
	}

	@Override
	public void onLongTap(Context context, PointF point, boolean book) {
		dvDocument document = getDocument();
		if (document == null)
			return;

		if (stampMode) {
			// Only a hit whose element is a dvLabel ends the tap here. Any other hit falls through
			// to placing a new label.
			dvSelection sel = selectAt(point);

			if (sel != null && sel.getElement() instanceof dvLabel) {
				document.setSelection(sel);
				BaseSketchController.notifyMode(this, "dvModeLabel:ELM");
				return;
			}
		}
		CanvasTransform t = document.getTransform();
		if (t == null)
			return;
		PointF tp = new PointF(point.x, point.y);
		t.inverseTransformPoint(tp);
		// The new label is locked right away, then UAL and PL are reported before any selection
		// change.
		dvLabel el = document.createFlaggedLabel(null, tp, label, labelId, textMode);
		el.setLocked(true);
		BaseSketchController.notifyMode(this, "dvModeLabel:UAL");
		BaseSketchController.dispatchEvent(this, "dvModeLabel:PL", el);
		
		if (textMode)
			Analytics.logEvent("sketch_place_text_label", null);
		else
			Analytics.logEvent("sketch_label_place", null);
		
		if (!stampMode) {
			document.setSelection(new dvSelection(el, dvSelection.Type.LABEL));
			BaseSketchController.notifyMode(this, "dvModeLabel:ELM");
		}

	}

}
