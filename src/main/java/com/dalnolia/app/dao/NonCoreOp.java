/*
 * Reads and soft-deletes data for user-defined "non core" tables spread over four kinds of table.
 * NCTable holds per-table settings (NumberOfColumns, StandAlone), and NCTableStructure lists each
 * table's columns with their _id and ColumnType. NCColumnContent stores one Value per
 * (NCTableStructureId, RowId), and NC_<tableName> holds whole rows. Most lookups first fetch
 * structure ids from NCTableStructure, then filter NCColumnContent with an "IN (...)" list of
 * them. Reads keep only rows whose DeletionDate sorts before a fixed cutoff, while cleanUpOrphans
 * marks rows by setting DeletionDate to the current local time. All methods are static and share
 * the database handle from SQLiteDatabaseAdapter.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dalnolia.app.common.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class NonCoreOp {

	/**
	 * Result holder used by most methods here: name is usually a column name, and value is a cell
	 * value, a structure _id or a column type, depending on the caller.
	 */
	public static class NameValuePair {
		private String name = null;
		private String value = null;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Used by getRowFromNCTableStructure to reject a row whose value could not be paired with
		 * a column name or came back null.
		 */
		public boolean isValid() {
			if ((name == null) || (value == null)) {
				return false;
			} else {
				return true;
			}
		}
	}

	// get all content of a row from a non core table
	public static List<NameValuePair> getRow(String tableName, long rowId) {
		// Reads the first live row of NC_<tableName> whose _id is rowId. Because the projection is
		// null, every column of that table becomes one pair, bookkeeping columns included. The
		// list is empty when no row matches or the query throws.
		List<NameValuePair> nonCoreTableRow = new ArrayList<NonCoreOp.NameValuePair>();
		// SQLite's DATETIME(NULL) is NULL and the comparison is then not true, so a row with a
		// NULL DeletionDate is excluded as well.
		String whereClause = "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')"
				+ " AND _id = " + rowId;
		Cursor cursor = null;
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"NC_" + tableName, null,
					whereClause, null, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				String[] colums = cursor.getColumnNames();
				for (String column : colums) {
					NameValuePair row = new NameValuePair();
					row.setName(column);
					row.setValue(cursor.getString(cursor.getColumnIndex(column)));
					nonCoreTableRow.add(row);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return nonCoreTableRow;
	}

	/**
	 * Returns true when the number of live NCColumnContent values for rowId equals the number of
	 * live columns of the table. For example, with three live structure rows and three matching
	 * values it returns true, and with two values it returns false. If the count query throws,
	 * rowCount stays 0.
	 */
	public static Boolean isNCColumnContentRowComplete(String tableName,
			long rowId) {
		RowIdOp.ListRowData rowsFromNonCoreTable = RowIdOp.getRowList(
				"NCTableStructure", "TableName = " + DatabaseUtils.sqlEscapeString(tableName)
						+ " AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')");
		int rowCount = 0;
		String whereClause = "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000') AND RowID = " + rowId
				+ " AND NCTableStructureId IN (";
		// Builds the id list from the structure rows; ids 4, 7 and 9 give "IN (4, 7, 9)". The
		// closing parenthesis is appended only on the last element.
		for (int i = 0; i < rowsFromNonCoreTable.size(); i++) {
			whereClause += rowsFromNonCoreTable.get(i).getRowId();
			if (i < rowsFromNonCoreTable.size() - 1) {
				whereClause += ", ";
			}
			if (i == rowsFromNonCoreTable.size() - 1) {
				whereClause += ")";
			}
		}
		Cursor cursor = null;
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().rawQuery(
					"SELECT COUNT(_id) FROM NCColumnContent WHERE "
							+ whereClause, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				rowCount = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (rowCount == rowsFromNonCoreTable.size()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns a row as column-name/value pairs by joining NCColumnContent to NCTableStructure in
	 * memory. It returns null when the table's NumberOfColumns exceeds the number of values found,
	 * or when any pair lacks a name or value. For example, NumberOfColumns 3 with only two stored
	 * values gives null.
	 */
	public static List<NameValuePair> getRowFromNCTableStructure(
			String tableName, long rowId) {
		List<NameValuePair> rowFromNonCoreTable = new ArrayList<NonCoreOp.NameValuePair>();
		// Each entry maps ColumnName to the structure _id held as a string, so content rows can be
		// matched back to names below.
		List<NameValuePair> rowFromTableStructure = new ArrayList<NonCoreOp.NameValuePair>();
		/* get columns of table from NCTableStructure */
		String WhereClause = "TableName = ? AND "
				+ "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
		Cursor cursor = null;
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"NCTableStructure",
					new String[] { "_id", "ColumnName" },
					WhereClause, new String[] { tableName }, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				do {
					NameValuePair nvp1 = new NameValuePair();
					nvp1.setName(cursor.getString(cursor
							.getColumnIndex("ColumnName")));
					nvp1.setValue(cursor.getString(cursor
							.getColumnIndex("_id")));
					rowFromTableStructure.add(nvp1);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		/* get values of the row from NCColumnContent */
		String whereClause = "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000') AND RowID = " + rowId
				+ " AND NCTableStructureId IN (";
		for (int i = 0; i < rowFromTableStructure.size(); i++) {
			whereClause += rowFromTableStructure.get(i).getValue();
			if (i < rowFromTableStructure.size() - 1) {
				whereClause += ", ";
			}
			if (i == rowFromTableStructure.size() - 1) {
				whereClause += ")";
			}
		}
		// The earlier cursor is already closed in the finally block, so the variable is reused for
		// the content query.
		cursor = null;
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"NCColumnContent",
					new String[] { "Value", "NCTableStructureId" },
					whereClause, null, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				do {
					NameValuePair nvp1 = new NameValuePair();
					nvp1.setValue(cursor.getString(cursor
							.getColumnIndex("Value")));
					String ncTableStructureId = cursor.getString(cursor
							.getColumnIndex("NCTableStructureId"));

					// Ids are compared as strings read from both cursors. A content row whose
					// NCTableStructureId matches no live structure row keeps a null name, and
					// isValid later rejects it.
					for (NameValuePair nvp2 : rowFromTableStructure) {
						if (nvp2.getValue().equals(ncTableStructureId)) {
							nvp1.setName(nvp2.getName());
						}
					}
					rowFromNonCoreTable.add(nvp1);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		/* get table details - number of columns */
		int noOfColumns = 0;
		// This NCTable lookup has no DeletionDate filter, unlike the structure and content
		// queries.
		WhereClause = "TableName = ?";
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"NCTable",
					new String[] { "NumberOfColumns" },
					WhereClause, new String[] { tableName }, null, null, null);
			cursor.moveToFirst();
			if (cursor != null) {
				noOfColumns = cursor.getInt(cursor
						.getColumnIndex("NumberOfColumns"));
			}
			cursor.close();
		} catch (Exception trace) {
			try {
				cursor.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			trace.printStackTrace();
		}
		/* check that all columns are present and complete */
		if (noOfColumns > rowFromNonCoreTable.size())
			return null;
		// Any value that is null in the database, or any unmatched column, makes the whole row
		// unusable.
		for (NameValuePair singlePair : rowFromNonCoreTable) {
			if (!singlePair.isValid()) {
				return null;
			}
		}
		return rowFromNonCoreTable;
	}

	/**
	 * Returns two pairs, MutationDate and DeletionDate, holding the latest of each over all
	 * content values of the row. Only structure rows are filtered for liveness; content rows are
	 * not, so values already marked deleted contribute to MAX(DeletionDate).
	 */
	public static List<NameValuePair> getRecentDatesFromNCColumnContent(
			String tableName, long rowId) {
		List<NameValuePair> recentDates = new ArrayList<NameValuePair>();
		RowIdOp.ListRowData rowsFromNonCoreTable = RowIdOp.getRowList(
				"NCTableStructure", "TableName = " + DatabaseUtils.sqlEscapeString(tableName)
						+ " AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')");
		String whereClause = "RowID = " + rowId + " AND NCTableStructureId IN (";
		for (int i = 0; i < rowsFromNonCoreTable.size(); i++) {
			whereClause += rowsFromNonCoreTable.get(i).getRowId();
			if (i < rowsFromNonCoreTable.size() - 1) {
				whereClause += ", ";
			}
			if (i == rowsFromNonCoreTable.size() - 1) {
				whereClause += ")";
			}
		}
		Cursor cursor = null;
		try {
			// An aggregate without GROUP BY always yields one row in SQLite, so both pairs are
			// added even when no content matches, with null values in that case.
			cursor = SQLiteDatabaseAdapter.getDatabase().rawQuery(
					"SELECT MAX(MutationDate) AS MutationDate, MAX(DeletionDate) AS DeletionDate FROM NCColumnContent WHERE "
							+ whereClause, new String[] {});
			if ((cursor != null) && (cursor.moveToFirst())) {
				NameValuePair pair1 = new NameValuePair();
				pair1.setName("MutationDate");
				pair1.setValue(cursor.getString(cursor
						.getColumnIndex("MutationDate")));
				recentDates.add(pair1);
				NameValuePair pair2 = new NameValuePair();
				pair2.setName("DeletionDate");
				pair2.setValue(cursor.getString(cursor
						.getColumnIndex("DeletionDate")));
				recentDates.add(pair2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return recentDates;
	}

	/**
	 * Finds the live structure _id for a table/column pair. If several rows match, the loop keeps
	 * the last one read. If none matches or the query fails, it returns 0.
	 */
	public static Long getNCTableStructureId(String tableName, String columnName) {
		Long id = 0L;
		String whereClause = "TableName = ? AND ColumnName = ? AND "
				+ "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
		Cursor cursor = null;
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"NCTableStructure", new String[] { "_id" },
					whereClause, new String[] { tableName, columnName }, null, null, null);

			if ((cursor != null) && (cursor.moveToFirst())) {
				do {
					id = cursor.getLong(cursor.getColumnIndex("_id"));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return id;
	}

	/**
	 * Returns the TableName owning a live structure id, or an empty string when none is found.
	 */
	public static String getTableName(long ncTableStructureId) {
		String tableName = "";
		String whereClause = "_id = " + ncTableStructureId + " AND "
				+ "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
		Cursor cursor = null;
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"NCTableStructure",
					new String[] { "TableName" }, whereClause, null,
					null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				tableName = cursor.getString(cursor
						.getColumnIndex("TableName"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return tableName;
	}

	/**
	 * Reads NCTable.StandAlone case-insensitively: "Yes" or "YES" gives true, and any other stored
	 * text gives false. When no NCTable row exists or the read throws, the default true is kept.
	 */
	public static boolean isTableStandAlone(String tableName) {
		boolean isStandAlone = true;
		String whereClause = "TableName = ?";
		Cursor cursor = null;
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"NCTable",
					new String[] { "StandAlone" }, whereClause,
					new String[] { tableName }, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				isStandAlone = Boolean.valueOf(cursor.getString(cursor
						.getColumnIndex("StandAlone"))
						.toLowerCase().equals("yes") ? "True" : "False")
						.booleanValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return isStandAlone;
	}

	/**
	 * Lists the live columns of a table as ColumnName to structure _id (as a string), in query
	 * order. It is the same lookup that getRowFromNCTableStructure performs first.
	 */
	public static List<NameValuePair> getNCTableStructureRows(String tableName) {
		List<NameValuePair> nonCoreTableStructure = new ArrayList<NonCoreOp.NameValuePair>();
		String whereClause = "TableName = ? AND "
				+ "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
		Cursor cursor = null;
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"NCTableStructure",
					new String[] { "_id", "ColumnName" },
					whereClause, new String[] { tableName }, null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				do {
					NameValuePair nameValuePair = new NonCoreOp.NameValuePair();
					nameValuePair.setName(cursor.getString(cursor
							.getColumnIndex("ColumnName")));
					nameValuePair.setValue(cursor.getString(cursor
							.getColumnIndex("_id")));
					nonCoreTableStructure.add(nameValuePair);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return nonCoreTableStructure;
	}

	/**
	 * Returns NCTable.NumberOfColumns for the table, or 0 when the lookup throws, for example when
	 * no row matches.
	 */
	public static int getNumberOfColumns(String tableName) {
		int noOfColumns = 0;
		{
			Cursor cursor = null;
			try {
				String whereClause = "TableName = ?";
				cursor = SQLiteDatabaseAdapter.getDatabase().query(
						"NCTable",
						new String[] { "NumberOfColumns" }, whereClause,
						new String[] { tableName }, null, null, null);
				cursor.moveToFirst();
				if (cursor != null) {
					noOfColumns = cursor.getInt(cursor
							.getColumnIndex("NumberOfColumns"));
				}
				cursor.close();
			} catch (Exception trace) {
				try {
					cursor.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				trace.printStackTrace();
			}
		}
		return noOfColumns;
	}

	/**
	 * The id arrives as a string and is concatenated into the clause. The result is the ColumnType
	 * of a live structure row, or an empty string.
	 */
	public static String getNCTableStructureDataType(String nCTableStructureId) {
		String dataType = "";
		String whereClause = "_id = " + nCTableStructureId + " AND "
				+ "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
		Cursor cursor = null;
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"NCTableStructure",
					new String[] { "ColumnType" }, whereClause, null,
					null, null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				dataType = cursor.getString(cursor
						.getColumnIndex("ColumnType"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return dataType;
	}

	/**
	 * Pairs each live column name with its ColumnType rather than with its id.
	 */
	public static List<NameValuePair> getNCColumnNamesAndTypes(String tableName) {
		List<NameValuePair> columnNameAndTypes = new ArrayList<NonCoreOp.NameValuePair>();
		String whereClause = "TableName = ? AND "
				+ "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
		Cursor cursor = null;
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"NCTableStructure",
					new String[] { "ColumnType",
							"ColumnName" }, whereClause, new String[] { tableName }, null, null,
					null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				do {
					NameValuePair nameValuePair = new NonCoreOp.NameValuePair();
					nameValuePair.setName(cursor.getString(cursor
							.getColumnIndex("ColumnName")));
					nameValuePair.setValue(cursor.getString(cursor
							.getColumnIndex("ColumnType")));
					columnNameAndTypes.add(nameValuePair);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return columnNameAndTypes;
	}

	/*
	 * update fields in non core table
	 */
	public static boolean updateValue(String tableName, String columnName,
			long rowId, String value) {
		// The structure id is resolved first; an unknown column yields id 0 in the clause. The
		// result is true only when updateRow returns a positive count, and false when it throws.
		String whereClause = "NCTableStructureId" + " = "
				+ getNCTableStructureId(tableName, columnName) + " AND " + "RowId"
				+ " = " + rowId + " AND "
				+ "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
		try {
			return SQLiteDatabaseAdapter.updateRow("NCColumnContent", whereClause,
					new String[] { "Value" }, new String[] { value }) > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void insertValue(String tableName, String columnName,
			long rowId, String value) {
		// The column is resolved through getNCTableStructureId, so an unknown column is written
		// with NCTableStructureId 0. The three values are passed as strings in the same order as
		// the column names.
		long nonCoreTableStructureId = getNCTableStructureId(tableName,
				columnName);
		try {
			SQLiteDatabaseAdapter.insertRow("NCColumnContent", new String[] {
					"NCTableStructureId", "RowId", "Value" }, new String[] {
					String.valueOf(nonCoreTableStructureId), String.valueOf(rowId),
					value });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs the same structure-id lookup as getNCTableStructureId inline, with the last
	 * matching row winning, then reads the live Value for that id and rowId.
	 */
	public static String getValue(String tableName, String columnName, long rowId) {
		long nonCoreTableStructureId = 0L;
		String whereClause = "TableName = ? AND ColumnName = ? AND "
				+ "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
		Cursor cursor = null;
		try {
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"NCTableStructure", new String[] { "_id" },
					whereClause, new String[] { tableName, columnName }, null, null, null);

			if ((cursor != null) && (cursor.moveToFirst())) {
				do {
					nonCoreTableStructureId = cursor.getLong(cursor
							.getColumnIndex("_id"));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// The value stays empty when no content row matches, because the read then throws and the
		// catch leaves it unchanged.
		String value = "";
		cursor = null;
		try {
			String ncWhereClause = "NCTableStructureId = "
					+ nonCoreTableStructureId + " AND RowId = "
					+ rowId + " AND "
					+ "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')";
			cursor = SQLiteDatabaseAdapter.getDatabase().query("NCColumnContent",
					new String[] { "Value" }, ncWhereClause, null, null,
					null, null);

			cursor.moveToFirst();
			if (cursor != null) {
				value = cursor.getString(cursor
						.getColumnIndex("Value"));
			}
			cursor.close();
		} catch (Exception trace) {
			try {
				cursor.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			trace.printStackTrace();
		}

		return value;
	}

	// ******************************************************************************************************************************
	// NOTE: the following method only marks the NC records as deleted
	// without actually disturbing the links if any with core tables
	// ******************************************************************************************************************************
	public static synchronized boolean cleanUpOrphans(CountdownWatch watch) {
		// Marking is done in steps, and a step that throws sets isSuccess to false but lets later
		// steps run. Being static synchronized, only one thread at a time can run this method in
		// this class. The watch is checked before each UPDATE, so a finished watch stops a marking
		// loop early.
		Cursor cursor = null;
		boolean isSuccess = true;
		// processed in steps, each failing step is logged

		// NCColumnContent records that have not been deleted and no longer
		// have a reference in the NCTableStructure
		List<RowIdOp.RowData> ncTableStructureDeleteList = new ArrayList<RowIdOp.RowData>();
		// STEP 1
		try {
			// STEP 1 seeds the delete list with live content rows whose NCTableStructureId no
			// longer exists in NCTableStructure at all, deleted or not. The returned list replaces
			// the empty one, and later orphans are appended to it.
			ncTableStructureDeleteList = RowIdOp
					.getRowList("NCColumnContent",
							"DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')"
									+ " AND NCTableStructureId not in (select _id from NCTableStructure)");
		} catch (Exception trace) {
			LogHelper.LogError(
					"Error thrown at NonCoreOp.cleanUpOrphans STEP 1", trace);
			isSuccess = false;
		}

		// get all the NC tables that are not stand-alone
		List<String> ncTableNameList = new ArrayList<String>();
		// STEP 2
		try {
			// Only the exact text 'No' selects a table here, whereas isTableStandAlone compares
			// case-insensitively.
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"NCTable",
					new String[] { "TableName" },
					"StandAlone='No'", null, null,
					null, null);
			if ((cursor != null) && (cursor.moveToFirst())) {
				do {
					ncTableNameList.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			LogHelper.LogError(
					"Error thrown at NonCoreOp.cleanUpOrphans STEP 2",
					ex);
			isSuccess = false;
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// Tables are processed one by one, and a failure in one table's steps is logged and does
		// not stop the next table.
		for (String tableName : ncTableNameList) {
			// get all the references of this table from NCTableStructure
			List<RowIdOp.RowData> ncTableStructureRowList = new ArrayList<RowIdOp.RowData>();
			// STEP 3
			try {
				// No DeletionDate filter is applied here, so content tied to deleted structure
				// rows is also checked for orphans.
				ncTableStructureRowList = RowIdOp.getRowList(
						"NCTableStructure",
						"TableName=" + DatabaseUtils.sqlEscapeString(tableName));
			} catch (Exception trac) {
				LogHelper.LogError(
						"Error thrown at NonCoreOp.cleanUpOrphans STEP 3",
						trac);
				isSuccess = false;
			}
			// if an ncTableStructureRowList is there then proceed
			if (!ncTableStructureRowList.isEmpty()) {
				// *********************************************************************************************************
				// collect the NCColumnContent rows of this table whose RowId
				// is not present in the core table
				// *********************************************************************************************************
				try {
					StringBuilder whereClause = new StringBuilder();
					whereClause
							.append("DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')");
					// A content row is an orphan when its RowId is not any _id of the core table,
					// whether that core row is live or not.
					whereClause.append(" AND RowId NOT IN (SELECT _id from "
							+ tableName + ")");
					whereClause.append(" AND NCTableStructureId IN (");
					for (int i = 0; i < ncTableStructureRowList.size(); i++) {
						whereClause.append(ncTableStructureRowList.get(i).getRowId());
						if (i < ncTableStructureRowList.size() - 1) {
							whereClause.append(", ");
						}
						if (i == ncTableStructureRowList.size() - 1) {
							whereClause.append(")");
						}
					}
					// generate orphan lists
					RowIdOp.ListRowData nonCoreColumnContentOrphanRowList = RowIdOp
							.getRowList(
									"NCColumnContent",
									whereClause.toString());
					ncTableStructureDeleteList
							.addAll(nonCoreColumnContentOrphanRowList);

				} catch (Exception trac) {
					LogHelper.LogError(
							"Error thrown at NonCoreOp.cleanUpOrphans STEP 4",
							trac);
					isSuccess = false;
				}
			}
			// ****************************************************************************************************************
			// mark the matching rows of the non core table as deleted
			// ****************************************************************************************************************
			try {
				// NC_ rows are marked unless a live core row shares their _id, which is a stricter
				// test than the one used for content rows above.
				String notInLiveCoreRows = " AND _id NOT IN (SELECT _id from "
						+ tableName
						+ " WHERE DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000'))";
				// Ids are read from NC_ + tableName and checked against the core table, so the two
				// tables must share _id values.
				RowIdOp.ListRowData ncThresholdRowList = RowIdOp
						.getRowList(
								"NC_" + tableName,
								"DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')"
										+ notInLiveCoreRows);
				for (RowIdOp.RowData ncThresholdRow : ncThresholdRowList) {
					// This break leaves only the current table's loop, so later tables still run
					// their queries but stop before updating.
					if (watch.getIsFinished()) {
						break;
					}
					String updSql = "UPDATE NC_"
							+ tableName + " SET DeletionDate"
							+ "=DATETIME('now','localtime') " + "WHERE "
							+ "_id = " + ncThresholdRow.getRowId();
					SQLiteDatabaseAdapter.getDatabase().execSQL(updSql);
				}
			} catch (Exception trac) {
				LogHelper.LogError(
						"Error thrown at NonCoreOp.cleanUpOrphans STEP 4",
						trac);
				isSuccess = false;
			}
		}
		// ***********************************************************************************************************************
		// mark all the collected orphan NCColumnContent rows as deleted
		// ***********************************************************************************************************************
		for (RowIdOp.RowData ncTableStructureReferenceRow : ncTableStructureDeleteList) {
			if (watch.getIsFinished()) {
				break;
			}
			String updSql = "UPDATE NCColumnContent SET DeletionDate"
					+ "=DATETIME('now','localtime') " + "WHERE _id"
					+ " = " + ncTableStructureReferenceRow.getRowId();
			SQLiteDatabaseAdapter.getDatabase().execSQL(updSql);
		}
		// The result is false if any logged step failed, even when the rows from other steps were
		// marked.
		return isSuccess;
	}
}
