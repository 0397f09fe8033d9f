package com.elvobex.sketcher;

import android.os.Bundle;

/**
 * Wall mode using the INTERNAL wall type and a dark green colour.
 */
public class InternalWallMode extends AbstractWallMode {

	/**
	 * Constructor
	 * 
	 * @param document
	 *            the document to edit
	 * @param b
	 *            saved state from previous instance
	 */
	public InternalWallMode(dvDocument document, Bundle b) {
		super(document, b);
	}

	public InternalWallMode() {
	}

	/**
	 * Refuses every area, whatever is passed.
	 */
	@Override
	public boolean completeArea(dvArea area) {
		return false;

	}

	@Override
	protected dvArea.WallType getWallType() {
		return dvArea.WallType.INTERNAL;
	}

	@Override
	protected int getWallColor() {
		return ColorPalette.GREEN_DARK;
	}

}
