/*
 * Models one photo entry as a PHOTO element under its parent form's XML node, matched by the NUM
 * attribute. It reads and writes that element's FILENAME, FILETYPE and ASSOCIATION children and
 * the fields defined by its photo slot. getOrCreateNode finds the element lazily and caches it.
 * Most reads pass false, so when no element exists they return null or do nothing. setName and
 * setRawValue pass true and create it. Writes set the dirty flag only on the child nodes they
 * change.
 */
package com.elvobex.model;

import com.elvobex.model.PhotoFormDefinitions.FormDef;
import com.elvobex.util.LangUtils;
import com.elvobex.xml.XMLNode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Photo extends BasePhotoItem
{
	/**
	 * Slot number that selects the PHOTO element through its NUM attribute; getIndex refreshes it
	 * from the XML.
	 */
	private int														number;
	private FormDef.PhotoSlot		photoDef;
	/**
	 * Held weakly, so getSection returns null once the form has been collected.
	 */
	protected WeakReference<FormModel> parent;
	protected TotalXML										xml;
	/**
	 * Stays null until a lookup succeeds; after that the cached element is reused and never looked
	 * up again.
	 */
	private XMLNode												node;

	private Photo()
	{
	}

	protected Photo(TotalXML xml, FormModel parent, PhotoFormDefinitions.FormDef.PhotoSlot photoDef, int number)
	{
		this.photoDef = photoDef;
		this.xml = xml;
		this.number = number;
		this.parent = new WeakReference<FormModel>(parent);
		// Lookup without creation, so a photo that has no XML yet leaves node null.
		this.node = getOrCreateNode(false);
	}

	/**
	 * A failed lookup with create false stores null, so the next call searches again. For example,
	 * number 3 matches a PHOTO child with NUM="3".
	 */
	private XMLNode getOrCreateNode(boolean create)
	{
		if(this.node == null)
		{
			Map<String, String> attrs = new HashMap<String, String>();
			attrs.put("NUM", Integer.toString(this.number));

			this.node = getSection().getNode().findMatchingChild("PHOTO", attrs, create);
		}
		return this.node;
	}

	protected void setNumber(int n)
	{
		// The field is updated first so that, if no element is cached yet, the lookup uses the new
		// number. If an element is cached, its NUM attribute is rewritten instead.
		this.number = n;
		XMLNode photoNode = getOrCreateNode(false);
		if(photoNode != null)
		{
			photoNode.setAttribute("NUM", Integer.toString(n));
		}
	}

	@Override
	public void clear()
	{
		applyDefaults(true);
	}

	@Override
	public String getLabel()
	{
		return getText("ASSOCIATION");
	}

	@Override
	public String getName()
	{
		String name = null;
		
		// Returns null when either the PHOTO element or its FILENAME child is missing.
		XMLNode node = this.getOrCreateNode(false);
		XMLNode fileNameNode = null;
		
		if(node != null)
		{
			fileNameNode = node.childNamed("FILENAME", false);
		}

		if(fileNameNode != null)
		{
			name = fileNameNode.getValue();
		}
		
		return name;
	}

	@Override
	public FormModel getSection()
	{
		return this.parent.get();
	}

	@Override
	public File getFile()
	{
		return this.xml.getAttachmentFile(this);
	}

	@Override
	public FormDef.PhotoSlot getType()
	{
		return this.photoDef;
	}

	@Override
	public int getIndex()
	{
		XMLNode photoNode = getOrCreateNode(false);
		if(photoNode != null)
		{
			// Re-reads NUM so that renumbering done directly in the XML is picked up. A
			// non-numeric NUM makes parseInt throw NumberFormatException.
			this.number = Integer.parseInt(photoNode.getAttribute("NUM"));
		}
		return this.number;
	}
	
	@Override
	public String getText(String name)
	{
		XMLNode photo = getOrCreateNode(false);
		if(photo == null) return null;
		XMLNode field = photo.childNamed(name, false);
		if(field == null) return null;
		return field.getValue();
	}

	@Override
	public String getValue()
	{
		return formatValue(getSourceFieldDef());
	}
	
	@Override
	public PhotoFormDefinitions.FormDef.FieldDef getSourceFieldDef()
	{
		// Returns the first SingleLine or MultiLine field in slot order, skipping QuickNote
		// fields, or null if the slot has neither.
		for(PhotoFormDefinitions.FormDef.FieldDef fd : this.photoDef.getFields())
		{
			if(fd.getType() == PhotoFormDefinitions.FormDef.FieldDef.FieldType.MultiLine
			|| fd.getType() == PhotoFormDefinitions.FormDef.FieldDef.FieldType.SingleLine)
			{
				return fd;
			}
		}
		
		return null;
	}

	@Override
	public String getDisplayValue()
	{
		XMLNode node = getOrCreateNode(false);
		if(node == null) return null;
		return node.childNamed("FILETYPE", true).getValue();
	}

	@Override
	public String formatValue(PhotoFormDefinitions.FormDef.FieldDef field)
	{
		String result = null;
		
		// FieldDef does not override equals, so contains matches only the same instance held in
		// this slot's list.
		if(field != null && this.photoDef.getFields().contains(field))
		{
			XMLNode node = this.getOrCreateNode(false);
			
			if(node != null)
			{
				result = node.childNamed(field.getFieldName(), true).getValue();
			}
		}
		
		return result;
	}

	@Override
	public boolean isLocked()
	{
		// A photo counts as locked as soon as a non-empty file name is stored.
		return LangUtils.isEmpty(getName()) == false;
	}

	@Override
	public void setValue(String value)
	{
		// Writes the ASSOCIATION child that getLabel reads back.
		setValues("ASSOCIATION", value);
	}

	@Override
	public void setName(String newName)
	{
		XMLNode photoNode = getOrCreateNode(true);
		// The old name is read before it is overwritten, so removePhoto still sees the previous
		// file. This runs only when a non-empty name is replaced by a different one, including
		// null. For example, changing "a.jpg" to "b.jpg" removes the old photo first.
		String oldName = getName();
		
		if(LangUtils.isEmpty(oldName) == false && LangUtils.stringsEqual(oldName, newName) == false)
		{
			this.xml.removePhoto(this);
		}

		// A FILENAME child is created only for a non-empty name. Clearing the name nulls an
		// existing child and never adds a new one.
		XMLNode fileNameNode = photoNode.childNamed("FILENAME", LangUtils.isEmpty(newName) == false);
		if(fileNameNode != null)
		{
			fileNameNode.setValue(newName);
			fileNameNode.setDirty(true);
		}
		
		if(LangUtils.isEmpty(newName) == false)
		{
			XMLNode fileTypeNode = photoNode.childNamed("FILETYPE", true);
			fileTypeNode.setValue(BasePhotoItem.getFileExtension(newName));
			fileTypeNode.setDirty(true);
		}
		else
		{
			XMLNode fileTypeNode = photoNode.childNamed("FILETYPE", false);
			if(fileTypeNode != null)
			{
				photoNode.removeChildNode(fileTypeNode, true);
			}
		}
	}

	@Override
	public void setValues(String fieldName, String value)
	{
		XMLNode photo = getOrCreateNode(false);
		if(photo == null) return;
		XMLNode field = photo.childNamed(fieldName, true);
		// Leaves the dirty flag untouched when the value is unchanged.
		if(LangUtils.stringsEqual(field.getValue(), value) == false)
		{
			field.setValue(value);
			field.setDirty(true);
		}
	}
	
	@Override
	public void setDisplayValue(String value)
	{
		// With no text field in the slot, assign receives null and does nothing.
		assign(this.getSourceFieldDef(), value);
	}

	@Override
	protected void setRawValue(String value)
	{
		XMLNode node = getOrCreateNode(true);
		XMLNode fileTypeNode = node.childNamed("FILETYPE", true);
		if(LangUtils.stringsEqual(fileTypeNode.getValue(), value) == false)
		{
			fileTypeNode.setValue(value);
			fileTypeNode.setDirty(true);
		}
	}

	@Override
	public boolean assign(PhotoFormDefinitions.FormDef.FieldDef field, String value)
	{
		// The result is true only when a field of this slot, other than a QuickNote field,
		// actually changed value.
		boolean result = false;
		
		if(field != null
		&& this.photoDef.getFields().contains(field)
		&& field.getType() != PhotoFormDefinitions.FormDef.FieldDef.FieldType.QuickNote)
		{
			XMLNode node = this.getOrCreateNode(false);

			if(node != null)
			{
				XMLNode fieldNode = node.childNamed(field.getFieldName(), true);
				if(LangUtils.stringsEqual(fieldNode.getValue(), value) == false)
				{
					fieldNode.setValue(value);
					fieldNode.setDirty(true);
					result = true;
				}
			}
		}
		
		return result;
	}

	@Override
	protected BasePhotoItem copyFrom(BasePhotoItem toCopy)
	{
		if(toCopy == null) this.resetToDefaults();
		return this;
	}

	@Override
	public boolean clearInSection()
	{
		return getSection().clearItem(this);
	}

	@Override
	public FormDef.FieldDef getFieldDef()
	{
		return null;
	}

	public void resetToDefaults()
	{
		this.applyDefaults(false);
	}
	
	protected void applyDefaults(boolean clear)
	{
		// Clearing the name first may remove the stored photo and drops FILETYPE. Then every
		// non-QuickNote field is reset to its default, and only changed fields are marked dirty.
		this.setName(null);
		
		XMLNode node = this.getOrCreateNode(false);
		if(node == null) return;
		XMLNode fieldNode;
		
		for(int i = 0; i < this.photoDef.getFields().size(); ++i)
		{
			FormDef.FieldDef field = this.photoDef.getFields().get(i);
			if(field.getType() == FormDef.FieldDef.FieldType.QuickNote) continue;
			
			fieldNode = node.childNamed(field.getFieldName(), true);
			if(LangUtils.stringsEqual(fieldNode.getValue(), field.getDefaultValue()) == false)
			{
				fieldNode.setValue(field.getDefaultValue());
				fieldNode.setDirty(true);
			}
		}
	}
}
