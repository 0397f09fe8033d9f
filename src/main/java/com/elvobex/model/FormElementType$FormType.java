package com.elvobex.model;

public enum FormElementType$FormType 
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
	public static boolean isComparable(FormElementType$FormType formType)
	{
		if(formType == FormElementType$FormType.FORMTYPE_SALESCOMP ||
				formType == FormElementType$FormType.FORMTYPE_RENTALCOMP ||
				formType == FormElementType$FormType.FORMTYPE_LISTINGCOMP)
			return true;
		else
			return false;

	}

}
