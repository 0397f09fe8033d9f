/*
 * Holds a keyed quick-list entry: a short name, a value that may be rich text, and a list of
 * sub-fields kept sorted by key. Items and fields order by their integer key. Two items are equal
 * when both short name and value match, ignoring case.
 */
package com.elvobex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class QuickListItem implements Comparable<QuickListItem>, Serializable {
	private static final long serialVersionUID = 1L;

	public static class Field implements Comparable<Field>, Serializable {
		private static final long serialVersionUID = 1L;
		private int _key;
		private String _fieldName;
		private String _value;

		public Field(int key, String fieldName, String value) {
			this._key = key;
			this._fieldName = fieldName;
			this._value = value;
		}

		@Override
		public int compareTo(Field field) {
			// The int keys widen to double exactly. The comparison gives ascending key order
			// without the overflow that subtraction could cause; key 2 against key 5 is negative.
			return Double.compare(_key, field._key);
		}

		public String getFieldName() {
			return _fieldName;
		}

		public String getValue() {
			return _value;
		}
	}

	private int _key;
	private String _shortName;
	private String _value;
	private ArrayList<Field> _multifield;

	public QuickListItem(int key, String shortName, String value) {
		_multifield = new ArrayList<Field>();
		_key = key;
		_shortName = shortName;
		_value = value;
	}

	public void addFields(ArrayList<Field> fields) {
		// Null discards the existing fields. Otherwise the new fields are appended and the whole
		// list is re-sorted by key.
		if (fields == null)
			_multifield = new ArrayList<Field>();
		else {
			_multifield.addAll(fields);
			Collections.sort(_multifield);
		}
	}

	public void clearFields() {
		this._multifield.clear();
	}

	@Override
	public int compareTo(QuickListItem right) {

		return Double.compare(_key, right.getKey());
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof QuickListItem) {
			return matchesItem((QuickListItem) other);
		}
		return super.equals(other);
	}

	public ArrayList<Field> getFields() {
		return _multifield;
	}

	public int getKey() {
		return _key;
	}

	public String getShortName() {
		return _shortName;
	}

	public String getValue() {
		return _value;
	}

	public String getDisplayValue(boolean richText) {

		return richText == true ? _value : QuickList.extractRtfText(_value);
	}

	public boolean isShortName(String shortName) {
		// Throws if this item's short name is null; the argument may be null and simply does not
		// match.
		return _shortName.equalsIgnoreCase(shortName);
	}

	public boolean matches(String shortName, String value) {
		return _shortName.equalsIgnoreCase(shortName) && _value.equalsIgnoreCase(value);
	}

	public boolean matchesItem(QuickListItem item) {
		return matches(item._shortName, item._value);
	}

	public void removeFields(ArrayList<Field> remove) {
		for (Field field : remove) {
			// Field does not override equals, so only the same Field instances are removed.
			_multifield.remove(field);
		}
	}

	public void setFields(ArrayList<Field> fields) {
		if (fields == null)
			_multifield = new ArrayList<Field>();
		else {
			// Takes the caller's list itself and sorts it in place, so later changes by the caller
			// show up here.
			_multifield = fields;
			Collections.sort(_multifield);
		}
	}

	protected void setKey(int key) {
		_key = key;

	}

	public void setShortName(String shortName) {
		_shortName = shortName;
	}

	@Override
	public String toString() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

}
