package com.elvobex.sketcher;

import android.graphics.Color;
import android.os.Bundle;

/**
 * Wall mode that differs from the base only in EXTERNAL wall type and blue colour.
 */
public class ExternalWallMode extends AbstractWallMode {

	/**
	 * Constructor
	 * 
	 * @param document
	 *            the document to edit
	 * @param b
	 *            saved state from previous instance
	 */
	public ExternalWallMode(dvDocument document, Bundle b) {
		super(document, b);
	}

	public ExternalWallMode() {
	}

	@Override
	protected dvArea.WallType getWallType() {
		return dvArea.WallType.EXTERNAL;
	}

	@Override
	protected int getWallColor() {
		return Color.BLUE;
	}

}
