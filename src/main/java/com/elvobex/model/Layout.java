/*
 * Describes a form layout through identifying strings, inspection, units and indexed flags, and an
 * ordered list of Level entries. Levels are appended through addLevel. matches compares two
 * layouts by their eight string fields alone. clone goes through the copy constructor, so a clone
 * and its source share one level list.
 */
package com.elvobex.model;

import com.elvobex.util.LangUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class Layout implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;

	
	/**
	 * Starts as an empty list; the copy constructor replaces it with the source's list object.
	 */
	private ArrayList<Level> _levels = new ArrayList<Level>();
	private String _name;
	private String _formCode;
	private String _formSize;
	private String _owner;
	private String _region;
	private String _layout;
	private String _id;
	private String _messageId;
	private boolean _inspection;
	private boolean _hasUnits;
	private boolean _indexed;
	

	public Layout(String name, String formCode, String formSize, String owner, String region,
			String layout, String id, String messageId, boolean inspection, boolean hasUnits)
	{
		_name = name;
		_formCode = formCode;
		_formSize = formSize;
		_owner = owner;
		_region = region;
		_layout = layout;
		_id = id;
		_messageId = messageId;
		_inspection = inspection;
		_hasUnits = hasUnits;
	}

	/**
	 * Copies name, form code and size, owner, region, layout, id, message id and the inspection
	 * and units flags by assignment. _levels becomes the same list object, so a level added to
	 * either layout appears in both.
	 */
	public Layout(Layout layout)
	{
		_name = layout._name;
		_formCode = layout._formCode;
		_formSize = layout._formSize;
		_owner = layout._owner;
		_region = layout._region;
		_layout = layout._layout;
		_id = layout._id;
		_messageId = layout._messageId;
		_inspection = layout._inspection;
		_hasUnits = layout._hasUnits;
		_levels = layout._levels;
	}
	
	public Layout()
	{
		
	}

	/**
	 * Returns false for null. Otherwise it is true only when all eight string fields agree under
	 * stringsEqual. The flags and levels are ignored, so two layouts differing only in isIndexed
	 * or their levels still match.
	 */
	public boolean matches(Layout toComp)
	{
		if(toComp == null)
			return false;
		
		return 
				LangUtils.stringsEqual(_name, toComp.getName()) &&
				LangUtils.stringsEqual(_id, toComp.getId()) &&
				LangUtils.stringsEqual(_formCode, toComp.getFormCode()) &&
				LangUtils.stringsEqual(_formSize, toComp.getFormSize()) &&
				LangUtils.stringsEqual(_owner, toComp.getOwner()) &&
				LangUtils.stringsEqual(_region, toComp.getRegion()) &&
				LangUtils.stringsEqual(_layout, toComp.getLayout()) &&
				LangUtils.stringsEqual(_messageId, toComp.getMessageId());
	}
	
	public String getFormCode()
	{
		return _formCode;
	}
	
	public String getFormSize()
	{
		return _formSize;
	}

	public String getId()
	{
		return _id;
	}

	public String getLayout()
	{
		return _layout;
	}
	
	public ArrayList<Level> getLevels()
	{
		return _levels;
	}

	public String getMessageId()
	{
		return _messageId;
	}

	public String getName()
	{
		return _name;
	}

	public String getOwner()
	{
		return _owner;
	}

	public String getRegion()
	{
		return _region;
	}
	
	/**
	 * Gives the same result as isInspection.
	 */
	public boolean isInspectionSet()
	{
		return isInspection();
	}

	
	public boolean isInspection()
	{
		return _inspection;
	}
	
	/**
	 * Shows the layout by its name, which can be null when the no-argument constructor was used.
	 */
	public String toString()
	{
		return _name;
	}

	public void setFormCode(String formCode)
	{
		_formCode = formCode;
	}

	public void setFormSize(String formSize)
	{
		_formSize = formSize;
	}

	public void setId(String id)
	{
		_id = id;
	}

	public void setInspection(boolean inspection)
	{
		_inspection = inspection;
	}
	
	public void setIndexed(boolean indexed)
	{
		_indexed = indexed;
	}
	
	public boolean isIndexed()
	{
		return _indexed;
	}
	
	public void setLayout(String layout)
	{
		this._layout = layout;
	}

	public void setName(String name)
	{
		this._name = name;
	}
	
	public void setOwner(String owner)
	{
		this._owner = owner;
	}
	
	public void setRegion(String region)
	{
		this._region = region;
	}
	
	/**
	 * Creates the list when it is null, then appends, so levels keep insertion order. On a clone
	 * this also changes the source's levels.
	 */
	public void addLevel(Level l)
	{
		if(_levels == null)
			_levels = new ArrayList<Level>();
		
		_levels.add(l);
	}
	
	/**
	 * Returns a new Layout built by the copy constructor, sharing this layout's level list.
	 */
	public Layout clone()
	{
		return new Layout(this);
	}

	/**
	 * A single level entry with public, mutable description, OS and value strings. It implements
	 * Serializable because Layout keeps these entries in a serializable field.
	 */
	public static class Level implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String desc;
		
		public String OS;
		
		public String value;
		
		public Level(String desc, String OS, String value)
		{
			this.desc = desc;
			this.OS = OS;
			this.value = value;
		}
	}
}
