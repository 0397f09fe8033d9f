/*
 * Holds the enums that form definitions are parsed into, each with static helpers that map
 * definition strings to constants. Two of them also map constants back to strings. Parsing never
 * fails: every fromString ends in a default constant, so a misspelt or absent attribute quietly
 * becomes the default. Round trips hold for AutocapitalizationType and QuicklistType, because each
 * toLabel result parses back to the same constant. Only ElementType ignores case when parsing.
 */
package com.elvobex.model;

/**
 * The element, form and input types of the data-form definitions.
 */
public class FormElementType
{
	public enum ElementType 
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
		public static ElementType fromString(String value)
		{
			// A null value fails every equalsIgnoreCase test without throwing, so it runs through
			// all the branches to the final else.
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

	public enum FormType 
	{
		FORMTYPE_ORDERINFO,
		FORMTYPE_DATANEIGHBORHOOD,
		FORMTYPE_DATASITE,
		FORMTYPE_DATAEXTERIOR,
		FORMTYPE_DATAIMPROVEMENTS,
		FORMTYPE_DATAGROUPS,
		FORMTYPE_DATACRITICALITEMS,
		FORMTYPE_SALESCOMP,
		FORMTYPE_RENTALCOMP,
		FORMTYPE_LISTINGCOMP,
		FORMTYPE_DATACUSTOM,
		FORMTYPE_SKETCHER;
	
		/**
		 * True only for the sales, rental and listing comparable types. Null and every other type give
		 * false, so any new comparable type must be added here.
		 */
		public static boolean isComparable(FormType formType)
		{
			// Reference comparison is exact for enum constants and cannot throw on a null
			// argument.
			if(formType == FormType.FORMTYPE_SALESCOMP ||
					formType == FormType.FORMTYPE_RENTALCOMP ||
					formType == FormType.FORMTYPE_LISTINGCOMP)
				return true;
			else
				return false;
	
		}
	
	}

	public enum AutocapitalizationType
	{
		AUTOCAPTYPE_NONE,
		AUTOCAPTYPE_WORDS,
		AUTOCAPTYPE_SENTENCES,
		AUTOCAPTYPE_ALLCHARACTERS;
	
		/**
		 * Matching is case-sensitive; null or any unrecognised string yields AUTOCAPTYPE_NONE.
		 */
		public static AutocapitalizationType fromString(String type)
		{
			// There is no branch for "None"; it reaches AUTOCAPTYPE_NONE through the final else. A
			// differently cased string such as "words" goes the same way.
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
		public static String toLabel(AutocapitalizationType type)
		{
			// Every constant has a case, so the trailing null is reached only when a constant is
			// added without one.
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

	public enum KeyboardType
	{
		KEYBOARDTYPE_DEFAULT,
		KEYBOARDTYPE_NUMBERSANDPUNCTUATION,
		KEYBOARDTYPE_URL,
		KEYBOARDTYPE_NUMBERPAD,
		KEYBOARDTYPE_PHONEPAD,
		KEYBOARDTYPE_NAMEPHONEPAD,
		KEYBOARDTYPE_EMAILADDRESS,
		KEYBOARDTYPE_DECIMALPAD,
		KEYBOARDTYPE_ALPHABET,
		KEYBOARDTYPE_DATE,
		KEYBOARDTYPE_ADDRESS;
	
		/**
		 * Case-sensitive. The accepted label for KEYBOARDTYPE_EMAILADDRESS is "Email", not
		 * "EmailAddress". Null, "Default" and any unknown string all yield KEYBOARDTYPE_DEFAULT.
		 */
		public static KeyboardType fromString(String type)
		{
			// Example: "email" in lower case and "EmailAddress" both fall through to
			// KEYBOARDTYPE_DEFAULT, because only the exact string "Email" selects
			// KEYBOARDTYPE_EMAILADDRESS.
			if("Default".equals(type))
				return KEYBOARDTYPE_DEFAULT;
			else if("NumbersAndPunctuation".equals(type))
				return KEYBOARDTYPE_NUMBERSANDPUNCTUATION;
			else if("URL".equals(type))
				return KEYBOARDTYPE_URL;
			else if("NumberPad".equals(type))
				return KEYBOARDTYPE_NUMBERPAD;
			else if("PhonePad".equals(type))
				return KEYBOARDTYPE_PHONEPAD;
			else if("NamePhonePad".equals(type))
				return KEYBOARDTYPE_NAMEPHONEPAD;
			else if("Email".equals(type))
				return KEYBOARDTYPE_EMAILADDRESS;
			else if("DecimalPad".equals(type))
				return KEYBOARDTYPE_DECIMALPAD;
			else if("Alphabet".equals(type))
				return KEYBOARDTYPE_ALPHABET;
			else if("Date".equals(type))
				return KEYBOARDTYPE_DATE;
			else if("Address".equals(type))
				return KEYBOARDTYPE_ADDRESS;
			else
				return KEYBOARDTYPE_DEFAULT;
		}
	
	}

	public enum QuicklistType 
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
		public static QuicklistType fromString(String type)
		{
			// Example: "single" in lower case fails the case-sensitive match and yields
			// QUICKLISTTYPE_NONE.
			if("Single".equals(type))
				return QuicklistType.QUICKLISTTYPE_SINGLE;
			else if("Double".equals(type))
				return QuicklistType.QUICKLISTTYPE_DOUBLE;
			else if("Calendar".equals(type))
				return QuicklistType.QUICKLISTTYPE_CALENDAR;
			else if("Map".equals(type))
				return QuicklistType.QUICKLISTTYPE_MAP;
			else
				return QuicklistType.QUICKLISTTYPE_NONE;
		}
	
		/**
		 * A null argument throws NullPointerException at the switch. The trailing null is reached only
		 * by a constant without a case.
		 */
		public static String toLabel(QuicklistType type)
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

	/**
	 * There is no fromString or toLabel for this enum, so its ordinal is its only numeric form:
	 * ADDRESS1 is 1, ZIP is 5 and COUNTY is 8.
	 */
	public enum AddressComponentType
	{
		/**
		 * Declared first, so its ordinal is 0; reordering the constants shifts every ordinal.
		 */
		ADDRESSCOMPONENTTYPE_NONE,
		ADDRESSCOMPONENTTYPE_ADDRESS1,
		ADDRESSCOMPONENTTYPE_ADDRESS2,
		ADDRESSCOMPONENTTYPE_CITY,
		ADDRESSCOMPONENTTYPE_STATE,
		ADDRESSCOMPONENTTYPE_ZIP,
		ADDRESSCOMPONENTTYPE_LATITUDE,
		ADDRESSCOMPONENTTYPE_LONGITUDE,
		ADDRESSCOMPONENTTYPE_COUNTY
		
	}

}
