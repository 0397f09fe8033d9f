package com.elvobex.model;

public enum FormElementType$QuicklistType 
{
	QUICKLISTTYPE_SINGLE,
	QUICKLISTTYPE_DOUBLE,
	QUICKLISTTYPE_CALENDAR,
	QUICKLISTTYPE_MAP,
	QUICKLISTTYPE_NONE;

	/**
	 * Case-sensitive; null or unknown input gives QUICKLISTTYPE_NONE. The "None" label from
	 * toLabel has no branch here but still reaches NONE through the fallback.
	 */
	public static FormElementType$QuicklistType fromString(String type)
	{
		if("Single".equals(type))
			return FormElementType$QuicklistType.QUICKLISTTYPE_SINGLE;
		else if("Double".equals(type))
			return FormElementType$QuicklistType.QUICKLISTTYPE_DOUBLE;
		else if("Calendar".equals(type))
			return FormElementType$QuicklistType.QUICKLISTTYPE_CALENDAR;
		else if("Map".equals(type))
			return FormElementType$QuicklistType.QUICKLISTTYPE_MAP;
		else
			return FormElementType$QuicklistType.QUICKLISTTYPE_NONE;
	}

	/**
	 * A null argument throws NullPointerException at the switch. The trailing null is reached only
	 * by a constant without a case.
	 */
	public static String toLabel(FormElementType$QuicklistType type)
	{
		switch(type)
		{
		case QUICKLISTTYPE_SINGLE:
			return "Single";
		case QUICKLISTTYPE_DOUBLE:
			return "Double";
		case QUICKLISTTYPE_CALENDAR:
			return "Calendar";
		case QUICKLISTTYPE_MAP:
			return "Map";
		case QUICKLISTTYPE_NONE:
			return "None";
		}

		return null;
	}
}
