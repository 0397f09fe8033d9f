/*
 * BaseAdapter base storing one selected position, starting at -1, shared by subclasses and rows.
 */
package com.elvobex.widget;

import android.widget.BaseAdapter;

public abstract class SelectableAdapter extends BaseAdapter {
	private int selectedPosition = -1;
	
	public int getSelectedPosition() {
		return selectedPosition;
	}
	
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
}
