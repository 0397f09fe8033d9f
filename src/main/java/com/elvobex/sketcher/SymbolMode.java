package com.elvobex.sketcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Bundle;
import com.elvobex.analytics.Analytics;

/**
 * Mode for placing symbols on the sketch
 * 
 * 
 */
public class SymbolMode extends BaseSketchController {
	/**
	 * Constructor
	 * 
	 * @param category
	 *            the symbol category
	 * @param name
	 *            the symbol name to stamp
	 * @param stamp
	 *            if true, a long tap on an existing symbol selects it and new
	 *            symbols are not selected after placing
	 */
	public SymbolMode(String category, String name, boolean stamp) {
		super();
		symbolCategory = category;
		symbolName = name;
		stampMode = stamp;
	}

	/**
	 * Constructor
	 * 
	 * @param document
	 *            the document to draw and edit
	 * @param savedBundle
	 *            saved state from previous instance (can be null)
	 */
	public SymbolMode(dvDocument document, Bundle savedBundle) {
		super(document, savedBundle);
		// Keys must match saveState. A null bundle leaves the category and name null and stampMode
		// false.
		if (savedBundle != null) {
			this.symbolCategory = savedBundle
					.getString("dvModeSymbol.symbol.category");
			this.symbolName = savedBundle
					.getString("dvModeSymbol.symbol.name");
			this.stampMode = savedBundle.getBoolean("dvModeSymbol.stampmode");
		}
	}

	@Override
	public boolean isRotating() {
		return true;
	}

	private String symbolCategory;
	private String symbolName;
	/**
	 * Defaults to false, unlike LabelMode's true, when not set by a constructor.
	 */
	private boolean stampMode;

	@Override
	public void drawOverlay(Canvas canvas) {
		drawContent(canvas);
	}

	@Override
	public void saveState(Bundle outState) {
		super.saveState(outState);
		outState.putString("dvModeSymbol.symbol.category", symbolCategory);
		outState.putString("dvModeSymbol.symbol.name", symbolName);
		outState.putBoolean("dvModeSymbol.stampmode", stampMode);
	}

	@Override
	public void initFromContext(Context context) {
		super.initFromContext(context);
		BaseSketchController.dispatchEvent(this, "dvMode:SHT",
				context.getResources().getString(StringIds.symbolModeHint));
	}

	@Override
	public void onLongTap(Context context, PointF point, boolean book) {
		dvDocument document = getDocument();
		if (document == null)
			return;

		// In stamp mode, tapping an existing symbol selects it instead of adding another one.
		if (stampMode) {
			dvSelection sel = selectAt(point);
			if (sel != null && sel.getElement() instanceof SketchItem) {
				document.setSelection(sel);
				BaseSketchController.notifyMode(this, "dvModeSymbol:ESM");
				return;
			}
		}
		CanvasTransform t = document.getTransform();
		// Without a transform the tap cannot be mapped to document coordinates, so nothing is
		// placed.
		if (t == null)
			return;
		PointF tp = new PointF(point.x, point.y);
		t.inverseTransformPoint(tp);
		// The new symbol is marked, then PS and UAS are notified in that order.
		SketchItem e = document.createSymbol(symbolCategory, symbolName, tp);
		e.setMarked(true);
		BaseSketchController.notifyMode(this, "dvModeSymbol:PS");
		BaseSketchController.notifyMode(this, "dvModeSymbol:UAS");
		Analytics.logEvent("sketch_symbol_place", null);

		// Outside stamp mode the new symbol becomes the selection straight away.
		if (!stampMode) {
			document.setSelection(new dvSelection(e, dvSelection.Type.SYMBOL));
			BaseSketchController.notifyMode(this, "dvModeSymbol:ESM");
		}

	}

}
