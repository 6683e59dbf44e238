/*
 * Creates SQLite tables whose layout is described by stored rows in NCTable (one per table, with
 * its declared NumberOfColumns) and NCTableStructure (one per column). Both public setup methods
 * read those stored rows rather than the message values alone, so the rows are expected to be
 * saved before they run. Each method compares a table's declared column count with the number of
 * structure rows stored for its id, and calls createTable once the two match. The check runs after
 * either kind of message, so the table is created by whichever message completes the set. Most
 * database errors are logged and swallowed.
 */
package com.dalnolia.bl.MAListenBOModule;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.messages.BoSendMessage;
import com.dalnolia.app.messages.BoSendRow;

public class NonCoreManager {
	
	/**
	 * Handles NCTable rows. For example, a row with _id 7 and NumberOfColumns "3" creates its
	 * table only when 3 NCTableStructure rows have NCTableId = 7.
	 */
	public static void performNCTableSetup(BoSendMessage pMessage){
		int colId = 0;
		int colTableName = 0;
		int colNumberOfColumns = 0;
		// Finds each expected header's position. A header that is missing leaves its index at 0,
		// so the first column's value is used in its place.
		for (int loop = 0; loop < pMessage.getColumnNames().length; loop ++){
			if (pMessage.getColumnNames()[loop].equals("_id"))
				colId = loop;
			if (pMessage.getColumnNames()[loop].equals("TableName"))
				colTableName = loop;
			if (pMessage.getColumnNames()[loop].equals("NumberOfColumns"))
				colNumberOfColumns = loop;
		}
		for (BoSendRow row:pMessage.getBoSendRowList()){
			int numberOfCols = Integer.parseInt(row.getColumnValues()[colNumberOfColumns]);
			int numCols = SQLiteDatabaseAdapter.countTableRows("NCTableStructure", "NCTableId = "+Integer.parseInt(row.getColumnValues()[colId]));
			// create the table only once all of its column definitions have arrived
			if (numCols == numberOfCols){
				createTable(row.getColumnValues()[colTableName]);
			}
		}
		
	}
	
	/**
	 * Handles NCTableStructure rows. It reads the declared NumberOfColumns from NCTable by id,
	 * counts the structure rows with that id, and creates the table when they match.
	 */
	public static void performNCTableStructureSetup(BoSendMessage pMessage){
		int colNCTableId = 0;
		int colTableName = 0;
		for (int loop = 0; loop < pMessage.getColumnNames().length; loop ++){
			if (pMessage.getColumnNames()[loop].equals("NCTableId"))
				colNCTableId = loop;
			if (pMessage.getColumnNames()[loop].equals("TableName"))
				colTableName = loop;
		}
		for (BoSendRow row:pMessage.getBoSendRowList()){
			// Only tables already announced by an NCTable row with this TableName are considered.
			// A failed lookup also counts as 0 and skips the row.
			if (countNCTableRows(row.getColumnValues()[colTableName]) > 0){
				Cursor c = null;
				int numberOfColumns = 0;
				try {
					String on = "_id = "+Integer.parseInt(row.getColumnValues()[colNCTableId]);
					c = SQLiteDatabaseAdapter.getDatabase().query("NCTable", new String[] {"NumberOfColumns"}, on, null, null, null, null);
					c.moveToFirst();
					if (c != null){
						numberOfColumns = c.getInt(c.getColumnIndex("NumberOfColumns"));
					}
					c.close();
				}catch (Exception e){
					try {
						c.close();
					}catch (Exception en){
						en.printStackTrace();
					}
					e.printStackTrace();
				}
				int countRows = 0;
				try {
					c = SQLiteDatabaseAdapter.getDatabase().query("NCTableStructure", new String[] {"_id"}, "NCTableId = "+Integer.parseInt(row.getColumnValues()[colNCTableId]), null, null, null, null);
					countRows = c.getCount();
					c.close();
				}catch (Exception e){
					try {
						c.close();
					}catch (Exception en){
						en.printStackTrace();
					}
					e.printStackTrace();
				}
				// create the table only once all of its column definitions have arrived
				if (numberOfColumns == countRows){
					createTable(row.getColumnValues()[colTableName]);
				}
			}
		}
	}
	
	/**
	 * The table name is passed as a bound argument, not concatenated into the query. Any error is
	 * logged and gives 0, and the finally block closes the cursor.
	 */
	private static int countNCTableRows(String pTableName){
		Cursor c = null;
		try {
			c = SQLiteDatabaseAdapter.getDatabase().query("NCTable", new String[] {"_id"}, "TableName = ?", new String[] {pTableName}, null, null, null);
			return c.getCount();
		}catch (Exception e){
			LogHelper.LogError("Error thrown when NonCoreManager.countNCTableRows", e);
			return 0;
		}finally {
			if (c != null)
				c.close();
		}
	}
	
	/**
	 * Wraps the name in double quotes and doubles any embedded quote, so my"tab becomes "my""tab".
	 */
	private static String quoteIdentifier(String pName){
		return "\"" + pName.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Columns are matched by TableName, not by id. For example, Qty integer and Note varchar(50)
	 * for table Extra yield: create table "Extra"(_id integer primary key autoincrement not
	 * null,"Qty" integer DEFAULT -1 NOT NULL , "Note" varchar(50) DEFAULT '' NOT NULL);
	 */
	private static void createTable(String pName){
		StringBuilder query = new StringBuilder("create table ");
		try {
			query.append(quoteIdentifier(pName));
			query.append("(_id integer primary key autoincrement not null,");
			Cursor c = null;
			try{
				c = SQLiteDatabaseAdapter.getDatabase().query("NCTableStructure", new String[]{"ColumnName", "ColumnType"}, "TableName = ?", new String[]{pName}, null, null, null);
				c.moveToFirst();
				do {
					query.append(quoteIdentifier(c.getString(c.getColumnIndex("ColumnName"))));
					query.append(" ");
					query.append(c.getString(c.getColumnIndex("ColumnType")));
					query.append(" DEFAULT ");
					// The default is chosen by a substring test on the type, checked in this
					// order: "int" gives -1, "varchar" or "xml" give '', "date" gives the
					// empty-date database string, and anything else gives NULL.
					if (c.getString(c.getColumnIndex("ColumnType")).contains("int"))
						query.append(-1);
					else if (c.getString(c.getColumnIndex("ColumnType")).contains("varchar"))
						query.append("''");
					else if (c.getString(c.getColumnIndex("ColumnType")).contains("date"))
						query.append("'" + DateOp.toDbString(DateOp.EMPTY_DATE) + "'");
					else if (c.getString(c.getColumnIndex("ColumnType")).contains("xml"))
						query.append("''");
					else
						query.append("NULL");
					query.append(" NOT NULL");
					// The separator goes only between columns, so the last definition runs
					// straight into the closing parenthesis.
					if (!c.isLast())
						query.append(" , ");
				}while(c.moveToNext());
				c.close();
			} catch (Exception e) {
				try {
					c.close();
				}catch (Exception en){
					en.printStackTrace();
				}
				e.printStackTrace();
			}
		}catch (Exception e){
			LogHelper.LogError("Error thrown when NoNCoreManager.createTable", e);
		}
		// This is appended even after a failure above, so execSQL still runs on the partial
		// statement and its error is logged.
		query.append(");");
		try {
			SQLiteDatabaseAdapter.getDatabase().execSQL(query.toString());
		}catch (Exception e){
			LogHelper.LogError("Error thrown when createTable execSQL", e);
		}
	}
}
