package com.elvobex.model;

public enum FormElementType$KeyboardType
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
	public static FormElementType$KeyboardType fromString(String type)
	{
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
