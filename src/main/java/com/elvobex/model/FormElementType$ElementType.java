package com.elvobex.model;

public enum FormElementType$ElementType 
{
	ELEMENTTYPE_TEXT,
	ELEMENTTYPE_CHECK,
	ELEMENTTYPE_CHECKTEXT,
	ELEMENTTYPE_DOUBLECHECKTEXT,
	ELEMENTTYPE_TEXTAREA,
	ELEMENTTYPE_ADDRESS,
	ELEMENTTYPE_PHOTO,
	ELEMENTTYPE_PHOTO_NOTES,
	ELEMENTTYPE_DROPLIST,
	ELEMENTTYPE_MULTIPHOTO,
	ELEMENTTYPE_INFO;

	/**
	 * Case-insensitive, unlike the other fromString methods in this package. Null or unknown
	 * values fall back to ELEMENTTYPE_TEXT, so a bad value reads the same as "Text".
	 */
	public static FormElementType$ElementType fromString(String value)
	{
		if("Text".equalsIgnoreCase(value))
			return ELEMENTTYPE_TEXT;
		else if("Check".equalsIgnoreCase(value))
			return ELEMENTTYPE_CHECK;
		else if("CheckText".equalsIgnoreCase(value))
			return ELEMENTTYPE_CHECKTEXT;
		else if("DoubleCheckText".equalsIgnoreCase(value))
			return ELEMENTTYPE_DOUBLECHECKTEXT;
		else if("TextArea".equalsIgnoreCase(value))
			return ELEMENTTYPE_TEXTAREA;
		else if("Address".equalsIgnoreCase(value))
			return ELEMENTTYPE_ADDRESS;
		else if("Photo".equalsIgnoreCase(value))
			return ELEMENTTYPE_PHOTO;
		else if("PhotoNotes".equalsIgnoreCase(value))
			return ELEMENTTYPE_PHOTO_NOTES;
		else if("DropList".equalsIgnoreCase(value))
			return ELEMENTTYPE_DROPLIST;
		else if("MultiPhoto".equalsIgnoreCase(value))
			return ELEMENTTYPE_MULTIPHOTO;
		else if("Info".equalsIgnoreCase(value))
			return ELEMENTTYPE_INFO;
		else
			return ELEMENTTYPE_TEXT;
	}

}
