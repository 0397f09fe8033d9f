/*
 * Describes one form element type: a name, an element type, an ordered list of fields and a string
 * map of element-level settings, where boolean settings are kept as "True"/"False" text. Each
 * nested field keeps a raw attribute map and typed input settings beside it, and the typed
 * settings are re-derived whenever an attribute is stored through addAttributes or setAttribute.
 * Copies get their own field objects and maps, so a cloned definition can be edited without
 * touching its source.
 */
package com.elvobex.model;

import com.elvobex.util.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ElementDefinition
{
	/**
	 * These are the shared key strings for the values map and the field attribute maps. They are
	 * public and not final, so a lookup uses whatever value each one holds at that moment.
	 */
	public static String validationBarColorKey = "ValidationBarColor";
	public static String transparentColor = "transparent";
	public static String clearColor = "#00000000";
	public static String tagKey = "Tag";
	public static String valueKey = "Value";
	public static String checkedKey = "Checked";
	public static String checked1Key = "Checked1";
	public static String checked2Key = "Checked2";
	public static String addressKey = "Address";
	public static String address2Key = "Address2";
	public static String cityKey = "City";
	public static String stateKey = "State";
	public static String zipKey = "Zip";
	public static String countyKey = "County";
	public static String latitudeKey = "Latitude";
	public static String longitudeKey = "Longitude";
	public static String captionKey = "Caption";
	public static String keyboardKey = "Keyboard";
	public static String autoCapitalizationKey = "AutoCapitalization";
	public static String quickListKey = "QuickList";
	public static String showCountyKey = "ShowCounty";
	public static String criticalKey = "Critical";

	public static String autoCorrectionKey = "AutoCorrection";
	public static String allowLineReturnsKey = "AllowLineReturns";
	public static String quickListFieldKey = "QLField";
	public static String groupIdKey = "GroupID";

	public static String multiLineKey = "MultiLine";
	public static String inputHintKey = "InputHint";
	public static String validationKey = "Validation";
	public static String validationMessageKey = "ValidationMessage";
	public static String formatKey = "Format";

	public static String showKey = "Show";
	public static String requiredKey = "Required";
	public static String allowMultiMaterialKey = "AllowMultiMaterial";
	public static String repeatingKey = "Repeating";
	public static String noTitleKey = "NoTitle";
	public static String valueValidationKey = "ValueValidation";
	public static String validationLabelColorKey = "ValidationLabelColor";

	/**
	 * Each ElementField copies these defaults when it is constructed, so changing them later
	 * affects only fields created afterwards.
	 */
	public static FormElementType.KeyboardType defaultKeyboardType = FormElementType.KeyboardType.KEYBOARDTYPE_DEFAULT;
	public static FormElementType.AutocapitalizationType defaultAutocapitalizationType = FormElementType.AutocapitalizationType.AUTOCAPTYPE_NONE;
	public static FormElementType.QuicklistType defaultQuickListType = FormElementType.QuicklistType.QUICKLISTTYPE_NONE;
	public static boolean defaultAutoCorrection = true;

	private List<ElementField> fields = new ArrayList<ElementField>();
	private Map<String, String> values = new HashMap<String, String>();
	private String name;
	private FormElementType.ElementType elementType;
	
	public ElementDefinition()
	{
	}
	
	@Override
	public final ElementDefinition clone()
	{
		return new ElementDefinition(this);
	}
	
	/**
	 * Each field is cloned separately, so the two definitions share no ElementField objects. The
	 * values map is copied, so later setValue calls on either side stay separate.
	 */
	public ElementDefinition(ElementDefinition other)
	{
		name = other.name;
		elementType = other.elementType;
		fields = new ArrayList<ElementField>();
		for (ElementField field : other.fields)
			fields.add(field.clone());
		values = new HashMap<String, String>(other.values);
	}

	public final void prepare(String sectionXml)
	{
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final FormElementType.ElementType getElementType()
	{
		return elementType;
	}
	
	/**
	 * This is a linear search in insertion order, so with duplicate names the first field added
	 * wins. It returns null when nothing matches, and every stored field must have a non-null name
	 * because equals is called on it.
	 */
	public ElementField findField(String name)
	{
		for (ElementField field : fields)
			if (field.name.equals(name))
				return field;
		return null;
	}
	
	/**
	 * This returns the internal list itself, so adding or removing through it changes this
	 * definition directly.
	 */
	public List<ElementField> getFields()
	{
		return fields;
	}
	
	/**
	 * The result is true only when the stored text matches "True" in any case, so "yes", "1" or
	 * "False" all read as false.
	 */
	public boolean getBoolean(String key)
	{
		return LangUtils.stringsEqualIgnoreCase("True", values.get(key));
	}
	
	/**
	 * A key stored with a null value still counts as present, so the default is skipped and the
	 * answer comes from getBoolean.
	 */
	public boolean getBooleanOrDefault(String key, boolean defaultValue)
	{
		if (!values.containsKey(key))
			return defaultValue;
		return getBoolean(key);
	}

	public String getValue(String key)
	{
		return values.get(key);
	}
	
	public boolean hasValue(String key)
	{
		return values.containsKey(key);
	}
	
	public final boolean isCritical()
	{
		return getBoolean(criticalKey);
	}

	public void setBoolean(String key, boolean value)
	{
		values.put(key, value ? "True" : "False");
	}
	
	public final void setName(String name)
	{
		this.name = name;
	}
	
	public final void setElementType(FormElementType.ElementType elementType)
	{
		this.elementType = elementType;
	}
	
	public void setValue(String key, String value)
	{
		values.put(key, value);
	}
	
	public ElementField addField(ElementField field)
	{
		fields.add(field);
		return field;
	}
	
	/**
	 * Builds a field with the default typed settings and no attributes, appends it to the end of
	 * the list and returns it for further setup.
	 */
	public ElementField createField(String name, String defaultValue)
	{
		ElementField field = new ElementField(name, defaultValue);
		addField(field);
		return field;
	}
	
	/**
	 * The typed settings change only through applyAttribute, which keeps them matching the
	 * attribute map.
	 */
	public static class ElementField
	{
		private String name;
		private String value;
		private Map<String, String> attributes = new HashMap<String, String>();
		private FormElementType.KeyboardType keyboardType = defaultKeyboardType;
		private FormElementType.AutocapitalizationType autocapitalizationType = defaultAutocapitalizationType;
		private boolean autoCorrection = defaultAutoCorrection;
		private FormElementType.QuicklistType quickListType = defaultQuickListType;

		public ElementField(String name, String defaultValue)
		{
			this.value = defaultValue;
			this.name = name;
		}

		/**
		 * The given map goes through addAttributes, so its entries are copied into this field's
		 * own map and the typed settings are derived from them.
		 */
		public ElementField(String name, String defaultValue, Map<String, String> attributes)
		{
			this.value = defaultValue;
			this.name = name;
			addAttributes(attributes);
		}

		/**
		 * The clone gets a fresh attribute map filled from this one and re-derives its typed
		 * settings from it. The result matches this field as long as the static defaults have not
		 * changed since this field was built.
		 */
		@Override
		public ElementField clone()
		{
			return new ElementField(name, value, attributes);
		}

		public FormElementType.AutocapitalizationType getAutocapitalizationType()
		{
			return autocapitalizationType;
		}

		public boolean isAutoCorrection()
		{
			return autoCorrection;
		}

		public String getCaption()
		{
			return attributes.get(captionKey);
		}

		public String getValue()
		{
			return value;
		}

		public FormElementType.KeyboardType getKeyboardType()
		{
			return keyboardType;
		}

		public FormElementType.QuicklistType getQuickListType()
		{
			return quickListType;
		}

		public String getName()
		{
			return name;
		}

		// Keeps the typed settings in step with the raw attribute map
		private void applyAttribute(String name, String value)
		{
			// Keys other than these four are only kept in the map. For AutoCorrection, any text
			// except "True" in any case turns correction off, so "yes" gives false.
			if (keyboardKey.equals(name))
				keyboardType = FormElementType.KeyboardType.fromString(value);
			else if (autoCapitalizationKey.equals(name))
				autocapitalizationType = FormElementType.AutocapitalizationType.fromString(value);
			else if (autoCorrectionKey.equals(name))
				autoCorrection = LangUtils.stringsEqualIgnoreCase("True", value);
			else if (quickListKey.equals(name))
				quickListType = FormElementType.QuicklistType.fromString(value);
		}

		public void addAttributes(Map<String, String> attributes)
		{
			this.attributes.putAll(attributes);
			for (Map.Entry<String, String> entry : attributes.entrySet())
				applyAttribute(entry.getKey(), entry.getValue());
		}

		public void setAttribute(String name, String value)
		{
			attributes.put(name, value);
			applyAttribute(name, value);
		}

		public String getAttribute(String name)
		{
			return attributes.get(name);
		}

		public boolean isAttributeTrue(String name)
		{
			return LangUtils.stringsEqualIgnoreCase("True", getAttribute(name));
		}

		/**
		 * The default is used only when the key is absent, and a present key with any value other
		 * than "True" gives false.
		 */
		public boolean getBooleanAttribute(String key, boolean defaultValue)
		{
			if (!attributes.containsKey(key))
				return defaultValue;
			return isAttributeTrue(key);
		}
	}
}
