/*
 * Declares the operations on a group store: reading values by group and key, with a default or by
 * resolving, finding groups by index and records by id, and listing groups. It also covers
 * removing entries by number, id or name, testing existence and ids, listing ids of a chosen kind
 * under a group path, and writing a value for a group and key.
 */
package com.elvobex.model;

import java.util.List;

public interface IGroups
{
	public String getValue(String groupVal, String keyVal);

	public String getValueOr(String groupVal, String defaultVal);

	public String resolve(String groupVal, String keyVal);

	public String getLabel(String key);

	public IDefinition getGroup(int iGroupOrPath);
	
	public int childIndexOf(IDefinition parent, int iTarget);

	public ModelItem findRecord(String id);
	
	public List<? extends ModelItem> getAllGroups();

	public List<? extends ModelItem> getTopLevelGroups();
	
	public void removeByNum(int iItem);

	public void removeById(String id);
	
	public void removeByName(String iItem);
	
	public boolean exists(String groupVal);

	public boolean isAccessoryGroup(String id);

	public List<String> listIds(String groupPath, GroupIdType idType);

	/**
	 * Selects which id form listIds returns for the groups under a path.
	 */
	public enum GroupIdType
	{
		NUM,
		GUID
	}

	
	public String getIdAt(int iIndex);
	
	public boolean containsId(String id);
	
	public void put(String groupVal, String keyVal, String value);

}
