package com.elvobex.sketcher;

import java.util.Vector;

/**
 * LIFO stack of ExtraData entries backed by a Vector.
 */
class UndoStack {

	private Vector<ExtraData> items = new Vector<ExtraData>();

	/**
	 * Removes and returns the top item.
	 * 
	 * @param discard
	 *            also add the removed item as a child of the item below it
	 */
	public ExtraData pop(boolean discard) {
		ExtraData item = null;
		int n = items.size() - 1;
		if (n >= 0) {
			item = items.get(n);
			// Merging needs an item below it, so with one item discard only removes it. An empty
			// stack returns null.
			if (discard && n > 0) {
				Vector<ExtraData> v = items;
				ExtraData a = v.get(n - 1);
				a.addChild(item);
			}
			items.remove(n);
		}
		return item;
	}

	public void push(ExtraData el) {
		items.add(el);
	}

	/**
	 * Returns null when the stack is empty.
	 */
	public ExtraData peek() {
		int n = items.size();
		if (n <= 0)
			return null;
		else
			return items.lastElement();
	}
}
