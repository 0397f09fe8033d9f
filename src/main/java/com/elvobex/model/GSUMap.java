/*
 * A HashMap from String keys to NameValue pairs, where each pair holds a public name and value and
 * two pairs are equal when both fields agree.
 */
package com.elvobex.model;

import com.elvobex.util.LangUtils;

import java.util.HashMap;

public class GSUMap extends HashMap<String, GSUMap.NameValue>
{
	private static final long serialVersionUID = 1L;

	public static class NameValue
	{
		public String name;
		public String value;

		public NameValue() {}

		public NameValue(String name, String value) 
		{
			this.name = name;
			this.value = value;
		}

		@Override
		public boolean equals(Object other)
		{
			if(this == other) 
				return true;

			if(!(other instanceof NameValue)) 
				return false;

			NameValue otherNV = (NameValue) other;
			return LangUtils.stringsEqual(name, otherNV.name) && LangUtils.stringsEqual(value, otherNV.value);
		}

		@Override
		public int hashCode()
		{
			// A null field counts as 0, and the name hash is multiplied by 31 before the value
			// hash is added, so a pair with both fields null hashes to 0.
			int result = (name == null) ? 0 : name.hashCode();
			return 31 * result + ((value == null) ? 0 : value.hashCode());
		}
	}
}
