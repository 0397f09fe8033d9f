package com.elvobex.model;

public enum FormElementType$AutocapitalizationType
{
	AUTOCAPTYPE_NONE,
	AUTOCAPTYPE_WORDS,
	AUTOCAPTYPE_SENTENCES,
	AUTOCAPTYPE_ALLCHARACTERS;

	/**
	 * Matching is case-sensitive; null or any unrecognised string yields AUTOCAPTYPE_NONE.
	 */
	public static FormElementType$AutocapitalizationType fromString(String type)
	{
		if("Words".equals(type))
			return AUTOCAPTYPE_WORDS;
		else if("Sentences".equals(type))
			return AUTOCAPTYPE_SENTENCES;
		else if("AllCharacters".equals(type))
			return AUTOCAPTYPE_ALLCHARACTERS;
		else
			return AUTOCAPTYPE_NONE;
	}

	/**
	 * Returns exactly the strings fromString accepts. A null argument throws NullPointerException
	 * at the switch.
	 */
	public static String toLabel(FormElementType$AutocapitalizationType type)
	{
		switch(type)
		{
		case AUTOCAPTYPE_NONE:
			return "None";
		case AUTOCAPTYPE_WORDS:
			return "Words";
		case AUTOCAPTYPE_SENTENCES:
			return "Sentences";
		case AUTOCAPTYPE_ALLCHARACTERS:
			return "AllCharacters";
		}
		return null;
	}


}
