/*
 * Mutable holder for one record's table metadata: id, external key, table name, condition,
 * deletion and mutation dates, a sort order, and the column structure both as a list and as XML.
 * Only getCondition and setMutationDate change values on the way through; the other accessors
 * store and return them as given.
 */
package com.dalnolia.app.messages;

import com.dalnolia.app.dao.DateOp;

import java.util.ArrayList;
import java.util.Date;

public class Row {
	
	private ArrayList<Column> tableStructure;
	private long id;
	private String extKey;
	private String deletionDate;
	private String mutationDate;
	private String tableName;
	private String Condition;
	private long SortOrderToCreateStructure;
	private String tableStructureXML;

	/**
	 * The column list starts empty, never null, though setTableStructure can later replace it with
	 * any list, including null.
	 */
	public Row() {
		this.tableStructure = new ArrayList<Column>();
	}
	
	/**
	 * A null or empty condition is reported as two single quotes.
	 */
	public String getCondition() {
		if (this.Condition != null && !this.Condition.isEmpty())
			return this.Condition;
		else
			return "''";
	}

	public void setCondition(String condition) {
		this.Condition = condition;
	}

	public String getTableStructureXML() {
		return this.tableStructureXML;
	}

	public void setTableStructureXML(String val) {
		this.tableStructureXML = val;
	}

	public ArrayList<Column> getTableStructure() {
		return tableStructure;
	}

	public void setTableStructure(ArrayList<Column> structure) {
		this.tableStructure = structure;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getExtKey() {
		return extKey;
	}

	public void setExtKey(String extKey) {
		this.extKey = extKey;
	}

	public String getDeletionDate() {
		return deletionDate;
	}

	public void setDeletionDate(String date) {
		this.deletionDate = date;
	}

	public String getMutationDate() {
		return mutationDate;
	}

	/**
	 * The input is parsed and stored in database string form, so the getter returns that form
	 * rather than the input. An unparseable value, for which getDateValue returns null, is stored
	 * as DateOp.EMPTY_DATE.
	 */
	public void setMutationDate(String date) {
		Date val = DateOp.getDateValue(date);
		if (val == null) {
			val = DateOp.EMPTY_DATE;		}
		this.mutationDate = DateOp.toDbString(val);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public long getSortOrderToCreateStructure() {
		return this.SortOrderToCreateStructure;
	}

	public void setSortOrderToCreateStructure(long rowId) {
		this.SortOrderToCreateStructure = rowId;
	}
}
