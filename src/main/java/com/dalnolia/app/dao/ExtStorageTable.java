/*
 * Names the extended-storage tables. getRow and deleteOrphanRows use each constant's name as its
 * database table name, and fromString turns a stored name back into a constant.
 */
package com.dalnolia.app.dao;

public enum ExtStorageTable {
	CustomerExtStorage, ItemExtStorage, LocationExtStorage, UserExtStorage, WorkOrderExtStorage, 
	EquipmentExtStorage;

	/**
	 * Matches ignoring case, so "itemextstorage" gives ItemExtStorage. An unknown name gives null,
	 * and a null name throws NullPointerException.
	 */
	public static ExtStorageTable fromString(final String p_tableName)
	{
		if (p_tableName.equalsIgnoreCase(CustomerExtStorage.toString()))
			return CustomerExtStorage;
		if (p_tableName.equalsIgnoreCase(ItemExtStorage.toString()))
			return ItemExtStorage;
		if (p_tableName.equalsIgnoreCase(LocationExtStorage.toString()))
			return LocationExtStorage;
		if (p_tableName.equalsIgnoreCase(UserExtStorage.toString()))
			return UserExtStorage;
		if (p_tableName.equalsIgnoreCase(WorkOrderExtStorage.toString()))
			return WorkOrderExtStorage;
		if (p_tableName.equalsIgnoreCase(EquipmentExtStorage.toString()))
			return EquipmentExtStorage;
		
		return null;
	}
}
