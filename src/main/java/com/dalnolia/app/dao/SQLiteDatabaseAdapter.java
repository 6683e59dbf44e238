/*
 * Wraps one shared, lazily opened SQLite database in static helpers for inserting, updating,
 * deleting, counting and looking up rows, and for inspecting the schema. Every helper reaches the
 * database through getDatabase, which opens it through the helper class on first use and reuses it
 * afterwards. Rows are addressed by the _id column, and some tables are also looked up by a
 * SimonGUID column. Most helpers catch exceptions, log them and return a fallback value such as
 * -1, 0, false, null or "" instead of throwing.
 */
package com.dalnolia.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Instances hold no state: the constructor ignores its Context, and every member is static.
 */
public class SQLiteDatabaseAdapter {
	// Database fields
	public static final String KEY_ROWID = "_id";
	/**
	 * Stays null until the first getDatabase call; after that, every helper shares this one
	 * handle.
	 */
	private static SQLiteDatabase database = null;

	// Database Helper (manages version)
	public static SQLiteDatabaseHelper dbHelper = null;

	public SQLiteDatabaseAdapter(Context context) {
	}

	// Lazily creates the helper and opens a writable database
	private static synchronized void openDB() throws SQLException {
		// The helper is built from AppContext's context rather than a caller's, so static callers
		// need no Context.
		if (dbHelper == null)
			dbHelper = new SQLiteDatabaseHelper(AppContext.getContext());
		if (database == null)
			database = dbHelper.getWritableDatabase();
	}

	// Close the database
	private static synchronized void closeDB() {
		if (dbHelper != null)
			dbHelper.close();
		if (database != null)
			database.close();
	}

	/**
	 * Shares the class lock with openDB, so concurrent first calls open the database only once.
	 */
	public synchronized static SQLiteDatabase getDatabase() {
 		if (database == null)
 			openDB();

		return database;
	}

	/**
	 * Names and values are paired by index and stored as strings. Returns the new rowid, or -1 on
	 * failure, which matches what SQLiteDatabase.insert itself reports on error.
	 */
	public static long insertRow(String tableName, String[] fieldNames,
			String[] fieldValues) {
		ContentValues args;
		long rowId;
		try {
			// Throws when fieldValues is shorter than fieldNames; the catch below turns that into
			// -1.
			args = createContentValues(fieldNames, fieldValues);

			rowId = getDatabase().insert(tableName, null, args);
		} catch (Exception e) {
 			LogHelper.LogError("Error thrown when insertRow", e);
			rowId = -1;
		}
		return rowId;
	}

	/**
	 * Returns true when at least one row changed, and false when no row has that _id or an
	 * exception occurs.
	 */
	public static boolean updateRow(String tableName, long rowId,
			String[] fieldNames, String[] fieldValues) {
		ContentValues args;
		int affected;
		boolean result = false;
		try {
			args = createContentValues(fieldNames, fieldValues);

			// The id is concatenated as a number, for example rowId 42 gives the clause _id=42.
			affected = getDatabase().update(tableName, args, KEY_ROWID + "="
					+ rowId, null);
			result = affected > 0;
		} catch (Exception e) {
 			LogHelper.LogError("Error thrown when updateRow", e);
		}
		return result;
	}

	/**
	 * sWhere is passed as written with no bound arguments, so a null clause updates every row.
	 * Returns the affected count, or 0 on error.
	 */
	public static int updateRow(String tableName, String sWhere,
			String[] fieldNames, String[] fieldValues) {
		ContentValues args;
		int affected;

		try {
			args = createContentValues(fieldNames, fieldValues);

			affected = getDatabase().update(tableName, args, sWhere, null);
		} catch (Exception e) {
 			LogHelper.LogError("Error thrown when updateRow", e);
			affected = 0;
		}
		return affected;
	}

	public static boolean deleteRow(String tableName, long rowId) {
		boolean result = false;
		try {
			result = getDatabase().delete(tableName, KEY_ROWID + "=" + rowId,
					null) > 0;
		} catch (Exception e) {
 			LogHelper.LogError("Error thrown when deleteRow", e);
		}
		return result;
	}

	/**
	 * The name is concatenated into the SQL. Because of "if exists", dropping a missing table
	 * still returns true.
	 */
	public static boolean deleteTable(String tableName) {
		try {
			String sSql = "drop table if exists " + tableName;
			getDatabase().execSQL(sSql);
			return true;
		} catch (SQLException e) {
			LogHelper.LogError("Error thrown when deleteTable", e);
			return false;
		}
	}

	/**
	 * Returns -1 if the query fails and 0 for an empty table. The table must have an _id column.
	 */
	public static int countTableRows(String tableName) {
		Cursor c = null;
		int count = -1;

		try {
			c = getDatabase().query(tableName, new String[] { KEY_ROWID },
					null, null, null, null, null);
			// The result of moveToFirst is ignored, because getCount does not depend on the cursor
			// position.
			c.moveToFirst();
			count = c.getCount();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return count;
	}

	/*
	 * Counts the rows that have a DeletionDate before 1925.
	 */
	public static int countTableRowsCondtioned(String tableName) {
		// Failure leaves 0 here, unlike countTableRows(String), which returns -1.
		Cursor c = null;
		int count = 0;

		try {

			// DATETIME on a null or unparsable DeletionDate yields NULL, so such rows are not
			// counted.
			c = getDatabase().query(tableName,
					new String[] { KEY_ROWID },
					"DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')",
					null, null, null, null);

			if (c.moveToFirst())
				count = c.getCount();

			c.close();
		} catch (Exception e) {
			if (c != null) {
				try {
					c.close();
				} catch (Exception es) {
					es.printStackTrace();
				}
			}

			try {

				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return count;
	}

	/**
	 * A null whereClause counts all rows. Both no match and failure return 0.
	 */
	public static int countTableRows(String tableName, String whereClause) {

		int rowsCount = 0;

		Cursor c = null;

		try {

			c = getDatabase().query(tableName,
					new String[] { SQLiteDatabaseAdapter.KEY_ROWID },
					whereClause, null, null, null, null);

			if (c.moveToFirst())
				rowsCount = c.getCount();

			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return rowsCount;
	}

	/**
	 * Returns true only when the database's user tables are exactly as many as the list and each
	 * of their names matches a list entry, ignoring case. A null or empty list returns false.
	 */
	public static boolean checkDatabaseIntegrity(String listOfTables[]) {
		boolean result = false;
		if (listOfTables == null || listOfTables.length == 0)
			return result;

		Cursor c = null;

		if (listOfTables != null) {
			try {
				// Using '?' as the escape makes the underscore literal rather than a LIKE
				// wildcard. For example, android_metadata is excluded but androidx would not be.
				c = getDatabase().query(
						true,
						"sqlite_master",
						new String[] { "name" },
						"(type='table') AND (name not like 'sqlite?_%' escape '?') "
								+ "AND (name not like 'android?_%' escape '?') "
								+ "AND (name not like 'NC?_%' escape '?')",
						null, null, null, null, null);

				// With no user tables, moveToFirst fails and result stays false.
				if (c != null && c.moveToFirst()) {
					int count = c.getCount();

					// Returning here still runs the finally block, so the cursor is closed.
					if (listOfTables.length != count)
						return result;

					boolean cursorExists = false;
					while (true) {
						boolean isFound = false;
						try {
							String tableName = c.getString(0);

							for (String listOfTable : listOfTables) {
								if (tableName.equalsIgnoreCase(listOfTable)) {
									isFound = true;
									break;
								}
							}
						} catch (Exception e) {
							result = false;
							LogHelper.LogError("Error thrown [checkDatabaseIntegrity]", e);
							break;
						}

						// The first database table missing from the list ends the loop with result
						// still false.
						if (!isFound)
							break;

						try {
							cursorExists = c.moveToNext();
						} catch (Exception e) {
							result = false;
							LogHelper.LogError("Error thrown [checkDatabaseIntegrity]", e);
							break;
						}

						// every table in the database was found in the list
						if (!cursorExists) {
							result = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				LogHelper.LogError("Error thrown [checkDatabaseIntegrity]", e);
			} finally {
				if (c != null)
					c.close();
			}
		}

		return result;
	}

	/**
	 * Runs a query over all columns only to read their names. Returns null on error.
	 */
	public static String[] getColumnNames(String tblName) {
		Cursor c = null;
		String[] colNames = null;
		StringBuilder sb;

		try {
			sb = new StringBuilder();
			c = getDatabase().query(tblName, null, null, null, null, null, null);

			if (c != null) {
				int colCount = c.getColumnCount();
				for (int i = 0; i < colCount; i++) {
					sb.append(c.getColumnName(i));
					sb.append("::::");
				}

			}

			// split drops the trailing separator, so columns _id and Name give "_id::::Name::::"
			// and then ["_id", "Name"]. With no columns, the result is a single empty string.
			colNames = sb.toString().split("::::");

		} catch (Exception e) {
			LogHelper.LogError("Error thrown when getColumnNames", e);
		} finally {
			if (c != null)
				c.close();
		}
		return colNames;
	}

	// This is used for checking if row exists in db.
	public static boolean getRowExists(String sTable, long rowId) {
		Cursor c = null;
		boolean exists = false;
		try {
			c = getDatabase().query(sTable, new String[] { KEY_ROWID },
					KEY_ROWID + " = " + Long.toString(rowId), null, null, null,
					null);
			if (c.moveToFirst()) {
				if (c.getLong(0) == rowId)
					exists = true;
			}
		} catch (Exception e) {
 			LogHelper.LogError("SQLiteDatabaseAdapter.getRowExists error.", e);
		} finally {
			try {
				if (c != null)
					c.close();
			} catch (Exception ex) {
			}
		}
		return exists;
	}

	public static boolean getRowExists(String sTable, String sSimonGUID) {

		return getSimonId(sTable, sSimonGUID) != -1;
	}

	/**
	 * The GUID is bound as a parameter. Returns the first matching _id, or -1 when there is no
	 * match or an error occurs.
	 */
	public static long getSimonId(String sTable, String sSimonGUID) {
		Cursor c = null;
		long iId = -1;
		try {
			c = getDatabase().query(sTable, new String[] { KEY_ROWID },
					"SimonGUID = ?", new String[] { sSimonGUID }, null, null,
					null);
			if (c.moveToFirst())
				iId = c.getLong(0);
		} catch (Exception e) {
 			LogHelper.LogError("SQLiteDatabaseAdapter.getRowExists error.", e);
		} finally {
			try {
				if (c != null)
					c.close();
			} catch (Exception ex) {
			}
		}
		return iId;
	}

	public static String getSimonGUID(String sTable, long rowId) {
		Cursor c = null;
		String sSimonGUID = null;
		try {
            c = getDatabase().query(sTable, new String[] { "SimonGUID" },
                    " _id = ? ", new String[] { Long.toString(rowId) }, null,
                    null, null);

            if (c!=null && c.moveToFirst())
                sSimonGUID = c.getString(0);

        } catch (Exception e) {
 			LogHelper.LogError("Error thrown when getSimonGUID", e);
		} finally {
			try {
				if (c != null)
					c.close();
			} catch (Exception ex) {
			}
		}
		// Both null and empty are normalized to "", so callers never receive null.
		if (StringUtils.isEmpty(sSimonGUID))
			sSimonGUID = "";

		return sSimonGUID;
	}

	/**
	 * Reads CleanupDate from DataCleanup for the named table. With several matches, the first row
	 * the cursor yields wins, since no ORDER BY is given.
	 */
	public static String getCleanupDate(String tableName) {
		Cursor c = null;
		// Returned unchanged when no row matches or the query fails.
		String dateValue = "1900-01-01 00:00:00.000";
		try {
 			c = getDatabase().query("DataCleanup",
					new String[] { "CleanupDate" },
					" TableName = ? AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')",
					new String[] { tableName }, null, null, null);

			if (c != null && c.moveToFirst())
				dateValue = c.getString(0);

		} catch (Exception e) {
 			LogHelper
					.LogError(
							String.format(
									"Error when getting CleanupDate for table %s",
									tableName), e);
		} finally {
			if (c != null)
				try {
					c.close();
				} catch (Exception e) {
				}
		}

		return dateValue;
	}

	/**
	 * getRowId returns the smallest _id at or below -100000. If that is -100005, the result is
	 * min(-100005, -100000) - 1 = -100006. If there is none, getRowId gives -1, then min(-1,
	 * -100000) - 1 = -100001, so the ids handed out keep descending from -100001.
	 */
	public static long getNextNegativeRowId(String tblName) {
		 long maxValue = getRowId(tblName, String.format(" _id <= %d ", -100000L));
		 maxValue = Math.min(maxValue, -100000L) - 1;

		return maxValue;
	}

	/**
	 * sWhere is raw SQL. Ascending order makes this the smallest matching _id, or -1 when none
	 * matches or the query fails.
	 */
	public static long getRowId(String tblName, String sWhere) {
		Cursor c = null;
		long rowId = -1;
 		try {

 			c = getDatabase().query(tblName, new String[] { KEY_ROWID },
					sWhere, null, null, null, KEY_ROWID + " ASC");

			if (c != null && c.moveToFirst()) {
				rowId = c.getLong(0);
			}
		} catch (Exception e) {
 			LogHelper.LogError("SQLiteDatabaseAdapter.getRowId inner exception.",
					e);
		} finally {
			try {
				if (c != null)
					c.close();
			} catch (Exception ex) {
				LogHelper.LogError(
						"SQLiteDatabaseAdapter.getRowId outer exception.", ex);
			}
		}

		return rowId;
	}

	// This will create a new content value
	public static ContentValues createContentValues(String[] fieldNames,
			String[] fieldValues) {
		// Entries past fieldNames.length in fieldValues are ignored. A repeated name keeps its
		// last value, because ContentValues replaces on put.
		ContentValues values = new ContentValues();

		for (int i = 0; i < fieldNames.length; i++) {
			values.put(fieldNames[i], fieldValues[i]);
		}
		return values;
	}

	/**
	 * Checks the name list returned by SyncOp.getDbStructureTables, not the live database. The
	 * comparison lowercases both sides in the default locale.
	 */
	public static boolean doesTableExist(String sTableName) {
		if (sTableName == null)
			return false;
 		String[] arrTables = SyncOp.getDbStructureTables();
		for (String table : arrTables) {
			if (table.toLowerCase(Locale.getDefault()).equals(sTableName.toLowerCase(Locale.getDefault())))
				return true;
		}
		return false;
	}

	public static List<String> getPragmaColumnNames(String tableName) {
		List<String> columnNames = new ArrayList<String>();

		Cursor c = null;
		try {
			// PRAGMA arguments cannot be bound, so the name is quoted as a literal
			String query = "PRAGMA table_info('" + tableName.replace("'", "''") + "')";
 			// For example, the name a'b becomes 'a''b', so a quote inside the name cannot end the
 			// literal.
 			c = getDatabase().rawQuery(query, null);
			// table_info returns no rows for an unknown table, so the list stays empty there and
			// on errors.
			while (c != null && c.moveToNext()) {
				columnNames.add(c.getString(c.getColumnIndex("name")));
			}
		} catch (Exception e) {
 			LogHelper.LogError("Exception executing getDbColumnNames (PRAGMA table_info)",
					e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
 		return columnNames;
	}

	/**
	 * Checks if the table contains the columns listed and search for only the
	 * table name given.
	 * 
	 * 
	 * @param tableName
	 * @param columnNames
	 * @return true if all columns exist in the database.
	 */
	public static boolean hasColumns(String tableName, String... columnNames) {
		if (StringUtils.isBlank(tableName))
			return false;

		if (columnNames == null || columnNames.length == 0)
			return false;

		boolean isMoreColumns = false;

		List<String> columnsInDb = getPragmaColumnNames(tableName);
		// An empty column list means the table is missing or unreadable, so no column can match.
		if (columnsInDb.size() > 0) {
			isMoreColumns = true;
		} else {
			return false;
		}

		// Stops at the first absent column. For example, with database columns [_id, Name], asking
		// for ("name", "Age") finds name ignoring case, misses Age, and returns false.
		for (String colName : columnNames) {
			boolean isColumnsExist = false;
			for (String dbcol : columnsInDb) {
				if (dbcol.equalsIgnoreCase(colName)) {
					isColumnsExist = true;
					break;
				}
			}

			if (isMoreColumns && isColumnsExist)
				isMoreColumns = true;
			else
				isMoreColumns = false;

			if (!isMoreColumns)
				break;
		}

		return isMoreColumns;
	}

}
