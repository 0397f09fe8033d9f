/*
 * A list of top-level Definitions searched by path. findGroup checks each entry's path
 * case-insensitively, and if it differs, searches that entry's descendants before moving to the
 * next entry. It returns the first match, or null when nothing matches or the search throws.
 */
package com.elvobex.model;

import com.elvobex.util.LangUtils;

import java.util.ArrayList;
import java.util.Map;

public class  GroupsList extends ArrayList<Definition>
{
	public Definition findGroup(String name)
	{
		Definition ret = null;

		try
		{
			for(Definition gd: this)
			{
				if(LangUtils.stringsEqualIgnoreCase(name, gd.getPath()))
				{
					ret = gd;
					break;
				}
				else
				{
					ret = findInChildren(gd, name);
					if(ret != null)
						break;
				}
			}
		}
		catch(Throwable t)
		{
			// any failure during the search means no match
		}

		return ret;
	}
	
	private Definition findInChildren(Definition parent, String findName)
	{
		// The parent's own descendant lookup is tried first; only when it returns null does the
		// search recurse into each child, in the child map's iteration order.
		Definition d2 = (Definition) parent.findDescendant(findName);
		
		if(d2 != null)
			return d2;
		else
		{
			Map<String, IDefinition> children = parent.getChildMap();
			
			for(IDefinition child: children.values())
			{
				// Each child is cast to Definition for the recursion, and any exception this
				// raises propagates up to findGroup, where it is caught and yields null.
				d2 = findInChildren((Definition) child, findName);
				if(d2 != null)
				{
					return d2;
				}
			}
		}
		
		return null;
	}
}
