/*
 * Keeps the local "Sync" bookkeeping table and the app's SQLite schema in step with the table
 * structure that arrives in a WcfOp.StartupResponse. RowData holds one Sync row; the getRow and
 * getSyncRowList methods read such rows, and the table-name helpers turn them into ordered name
 * lists. On startup the response's structure rows drive createTable, populateSyncTable and
 * populateMobileDatabaseStructureTable. Later runs reconcile an existing database against the
 * response with dropUnusedTables, dropUnusedColumnsFromOldTables and addNewColumnsToOldTables. The
 * list of managed table names is kept in shared preferences under "changeableDatabaseTables",
 * joined with "::::", and is read back by getDbStructureTables.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;
import android.database.SQLException;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.messages.Column;
import com.dalnolia.app.messages.Row;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SyncOp
{
	/**
	 * Column names of the Sync table; each constant's toString is its own name except RowId, which
	 * maps to the "_id" key column.
	 */
	public enum Columns
	{
		RowId
		{
			@Override
			public String toString()
			{
				return "_id";
			}
		},
		
		TableName,
		SortOrderToExecuteInSyncProcess,
		MutationDate,
		Condition;
	}

	/**
	 * One Sync row; instances come only from readData or the private constructor, so callers get
	 * them through getRow or getSyncRowList.
	 */
	public static class RowData
	{
		/**
		 * Projection used for every Sync query; populateSyncTable also passes it as the insert
		 * column list, so its order must match the value arrays built there.
		 */
		private static final String[] CURSOR_COLUMNS = new String[] { Columns.RowId.toString(),
																				Columns.TableName.toString(),
																				Columns.SortOrderToExecuteInSyncProcess.toString(),
																				Columns.MutationDate.toString(),
																				Columns.Condition.toString()};
		
		
		
		public long getRowId()
		{
			return this.mRowId;
		}
		
		private void setRowId(long rowId)
		{
			this.mRowId = rowId;
		}
		
		private long mRowId;

		public String getTableName()
		{
			return this.mTableName;
		}
		
		public void setTableName(String value)
		{
			this.mTableName = value;
		}
		
		private String mTableName;

		
		public long getSortOrderToExecuteInSyncProcess()
		{
			return this.mSortOrderToExecuteInSyncProcess;
		}
		
		private void setSortOrderToExecuteInSyncProcess(long versionSortOrder)
		{
			this.mSortOrderToExecuteInSyncProcess = versionSortOrder;
		}
		
		private long mSortOrderToExecuteInSyncProcess;

		public String getMutationDate()
		{
			return this.mMutationDate;
		}
		
		public void setMutationDate(String mutationDate)
		{
			// Normalises the stored text: when getDateValue yields null, the DateOp empty date is
			// stored instead, and any parsed date is re-rendered through toDbString, so the field
			// never keeps the caller's raw format.
			mutationDate = DateOp.getDateValue(mutationDate) == null ? DateOp.toDbString(DateOp.EMPTY_DATE) : DateOp.toDbString(DateOp.getDateValue(mutationDate));
			
			this.mMutationDate = mutationDate;
		}
		
		private String mMutationDate;
		
		
		public String getCondition()
		{
			return this.mCondition;
		}
		
		public void setCondition(String condition)
		{
			this.mCondition = condition;
		}
		
		private String mCondition;

		private RowData()
		{
		}

		/**
		 * A row read from the database has a non-zero _id, so 0 means it was never loaded; getRow
		 * also returns such a row when no match exists.
		 */
		public boolean getIsNew()
		{
			return getRowId() == 0;
		}
		
		/**
		 * Because equality compares only the row id, this gives the same answer as getIsNew.
		 */
		public boolean getIsEmpty()
		{
			return equals(new RowData()); 
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == null) { return false; }
		    if (obj == this) { return true; }
			if (obj.getClass() != getClass())
			{
				return false;
			}

			RowData rhs = (RowData) obj;
			// Identity is the row id alone; table name, dates and condition are ignored, and
			// hashCode follows the same rule.
			return new EqualsBuilder().append(this.getRowId(), rhs.getRowId()).isEquals();
		}

		@Override
		public int hashCode()
		{
			return new HashCodeBuilder().append(getRowId()).toHashCode();
		}

		/**
		 * Each column is copied only when the cursor has it, so a narrower projection leaves the
		 * other fields at their defaults rather than failing.
		 */
		private void readData(Cursor cursor)
		{
			int columnIndex = cursor.getColumnIndex(Columns.RowId.toString());
			if (columnIndex != -1)
			{
				setRowId(cursor.getLong(columnIndex));
			}

			columnIndex = cursor.getColumnIndex(Columns.TableName.toString());
			if (columnIndex != -1)
			{
				setTableName(cursor.getString(columnIndex));
			}
			
			columnIndex = cursor.getColumnIndex(Columns.SortOrderToExecuteInSyncProcess.toString());
			if (columnIndex != -1)
			{
				setSortOrderToExecuteInSyncProcess(cursor.getLong(columnIndex));
			}
			
			
			columnIndex = cursor.getColumnIndex(Columns.MutationDate.toString());
			if (columnIndex != -1)
			{
				setMutationDate(cursor.getString(columnIndex));
			}
			
			
			columnIndex = cursor.getColumnIndex(Columns.Condition.toString());
			if (columnIndex != -1)
			{
				setCondition(cursor.getString(columnIndex));
			}
			
		}
	}

	/**
	 * Returns an empty RowData (row id 0) when nothing matches, and null only when the query
	 * throws, so callers must tell these two cases apart.
	 */
	public static SyncOp.RowData getRow(long rowId)
	{
		RowData row = new RowData();

		// The id is a long, so the concatenated clause can only hold digits and an optional minus
		// sign.
		final String WHERE_CLAUSE = SyncOp.Columns.RowId.toString() + "=" + rowId;
	
		Cursor cursor = null;
		try
		{
		    cursor = SQLiteDatabaseAdapter.getDatabase()
	              .query("Sync", RowData.CURSOR_COLUMNS, WHERE_CLAUSE, null, null, null, null); 
		    // Only the first matching row is read; further matches are ignored.
		    if (cursor != null && cursor.moveToFirst())
		    {
		    	row.readData(cursor);
		    }
		    
			return row;
		}
		catch(Exception ex)
		{
			LogHelper.LogError("SyncOp.getSyncRow exception.", ex);
			return null;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
	
	/**
	 * Looks the row up by table name, with the same empty-row and null-on-error results as the id
	 * overload.
	 */
	public static SyncOp.RowData getRow(String tableName)
	{
		RowData row = new RowData();

		final String WHERE_CLAUSE = SyncOp.Columns.TableName.toString() + "=?";
	
	
		Cursor cursor = null;
		try
		{
		    // The name is bound as an argument instead of being concatenated; String.valueOf turns
		    // a null name into the text "null".
		    cursor = SQLiteDatabaseAdapter.getDatabase()
	              .query("Sync", RowData.CURSOR_COLUMNS, WHERE_CLAUSE, new String[] { String.valueOf(tableName) }, null, null, null); 
		    if (cursor != null && cursor.moveToFirst())
		    {
		    	row.readData(cursor);
		    }
		    
			return row;
		}
		catch(Exception ex)
		{
			LogHelper.LogError("SyncOp.getSyncRow exception.", ex);
			return null;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
	

	/** get the list of rows in the rowdata format which is a representation of a single row*/
	public static List<RowData> getSyncRowList(String whereClause, String sortOrder)
	{
		// Setup SQL query
		List<RowData> rowDataList = new ArrayList<SyncOp.RowData>();
		{
			// Always restricts to rows passing DatabaseUtils.GENERIC_VALID_ID whose DeletionDate
			// compares earlier than the fixed 1925 cutoff; a caller's clause is ANDed onto this
			// and cannot widen it.
			String finalWhereClause = DatabaseUtils.GENERIC_VALID_ID + " AND DATETIME(DeletionDate)" + " < "
					+ "DATETIME('1925-01-01T00:00:00.000')";
			if (StringUtils.isNotBlank(whereClause))
			{
				finalWhereClause += " AND " + whereClause;
			}
			
			// With no sort order given, rows come back in sync execution order.
			String dividedSortOrder = Columns.SortOrderToExecuteInSyncProcess.toString();
			
			if (StringUtils.isNotBlank(sortOrder))
			{
				dividedSortOrder = sortOrder;
			}
			
			Cursor cursor = null;
			try
			{
			     cursor = SQLiteDatabaseAdapter.getDatabase()
			                 .query("Sync", RowData.CURSOR_COLUMNS, finalWhereClause, null, null, null, dividedSortOrder);
			     // The do/while reads the first row, already positioned by moveToFirst, before it
			     // advances; an empty result leaves the list empty.
			     if (cursor != null && cursor.moveToFirst())
			     {
	            	 do
			         {
			        	 RowData syncRowData = new RowData();
			        	 syncRowData.readData(cursor);
	            	    
			        	 // add to list
			        	 rowDataList.add(syncRowData);
			         }
			         while (cursor.moveToNext());
			     }
			}
			catch(Exception ex)
			{
				// On failure the rows read so far are still returned, so a partial list and a
				// complete one look the same to the caller.
				LogHelper.LogError("SyncOp.getSyncRowList exception.", ex);
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}

		return rowDataList;
	}
	
	public static List<RowIdOp.RowData> getRowIdList()
	{
		return RowIdOp.getRowList("Sync");
	}
	
	public static List<RowIdOp.RowData> getRowIdList(String whereClause, String sortOrder)
	{
		return RowIdOp.getRowList("Sync", whereClause, sortOrder);
	}
	
	/**
	 * Lists Sync table names in execution order, leaving out Attachments and MAHelp; each id costs
	 * a separate getRow query.
	 */
	public static List<String> getInitialSyncTableNames()
	{
		List<String> tables = new ArrayList<String>();
		String  condition = Columns.TableName.toString() + "<>'Attachments' AND "+ Columns.TableName.toString() + "<>'MAHelp'" ;
		for (RowIdOp.RowData row : getRowIdList(condition, Columns.SortOrderToExecuteInSyncProcess.toString()))
		{
			tables.add(getRow(row.getRowId()).getTableName());
		}
		
		return tables;
	}
	
	/**
	 * Same lookup as getInitialSyncTableNames but with no filter or explicit sort, copied into an
	 * array in the order RowIdOp returns the ids.
	 */
	public static String[] getAllInitialSyncTableNames()
	{
		List<String> tables = new ArrayList<String>();

			for (RowIdOp.RowData row : getRowIdList())
			{
				tables.add(getRow(row.getRowId()).getTableName());
			}
			String[] str = new String[tables.size()];        
		    for(int i = 0; i<tables.size(); i++)
		    {
		    	 str[i] = tables.get(i);
		    }
		    return str;
	}
	
	/**
	 * Creates every table of the response's structure, in the order the response lists them.
	 */
	public static void createMADatabaseStructure(WcfOp.StartupResponse startupResponse) 
	{
		ArrayList<Row> structure = startupResponse.getMobileDbStructure();
		for (int i = 0; i < structure.size(); i++) 
		{
			createTable(structure.get(i));
		}
	}

	/**
	 * Records every table of the response as a managed table; dropUnusedTables and the column
	 * reconcilers later read this list back.
	 */
	public static void saveMADBTableListToSharedPreferences(WcfOp.StartupResponse startupResponse)
	{
		setDbStructureTables(startupResponse);
	}

	/**
	 * Builds one CREATE TABLE statement from a structure row. For example, a column Qty of type
	 * int with an empty default becomes "Qty int DEFAULT -1 NOT NULL".
	 */
	public static void createTable(Row row) 
	{
		StringBuilder createTable = new StringBuilder("create table ");
		try 
		{
			createTable.append(row.getTableName());
			createTable.append("(_id integer primary key autoincrement not null,");

			// Starts at index 1 because the first structure column is replaced by the
			// autoincrement _id key added above.
			for (int i = 1; i < row.getTableStructure().size(); i++) 
			{
				createTable.append(row.getTableStructure().get(i).getName());
				createTable.append(" ");
				createTable.append(row.getTableStructure().get(i).getDataType());

				//Create Table, and for every Column make it "NOT NULL DEFAULT XXXXX" -- we dont want our tables nullable. 
				createTable.append(" DEFAULT ");

				// Type checks run in order on the lower-cased type, so any type containing "int"
				// gets -1, one containing "date" gets the DB-formatted empty date, and all other
				// types get an empty string.
				if (row.getTableStructure().get(i).getDefaultValue() == null || row.getTableStructure().get(i).getDefaultValue().equals("")) 
				{
					if (row.getTableStructure().get(i).getDataType().toLowerCase().contains("int")) 
					{
						createTable.append(-1);
					} 
					else if (row.getTableStructure().get(i).getDataType().toLowerCase().contains("varchar")) 
					{
						createTable.append("''");
					} 
					else if (row.getTableStructure().get(i).getDataType().toLowerCase().contains("date")) 
					{
						createTable.append("'");
						createTable.append(DateOp.toDbString(DateOp.EMPTY_DATE));
						createTable.append("'");
					} 
					else if (row.getTableStructure().get(i).getDataType().toLowerCase().contains("xml")) 
					{
						createTable.append("''");
					} 
					else
					{
						createTable.append("''");
					}
				} 
				else 
				{
					createTable.append(row.getTableStructure().get(i).getDefaultValue());
				}

				createTable.append(" NOT NULL");
				// The separator goes after every column but the last, so the statement closes with
				// ");" and no trailing comma.
				if (i < row.getTableStructure().size() - 1) 
				{
					createTable.append(" , ");
				}
			}

			createTable.append(");");
		} 
		catch (Exception e) 
		{
			LogHelper.LogError("Error thrown when createTable", e);
		}

		// Building and executing sit in separate try blocks: if building fails midway, execSQL
		// still runs on the partial text and its own error is logged.
		try 
		{
			SQLiteDatabaseAdapter.getDatabase().execSQL(createTable.toString());
		} 
		catch (Exception e) 
		{
			LogHelper.LogError("Error thrown when createTable execSQL", e);
		}
	}
	
	/**
	 * Creates "<table>Temporary" holding only the structure columns named in the "::::"-delimited
	 * list; repalceTableWithTempTable then moves the data across and renames it.
	 */
	public static void createTempTable(Row row, String tableName, String dbTableTempColumnList) 
	{
		
		// A leading delimiter lets every name be matched as "::::Name::::", so a name such as Id
		// cannot match inside ExtId; the list must also end with "::::" for its last name to
		// match.
		if(!dbTableTempColumnList.startsWith("::::"))
		{
			dbTableTempColumnList = "::::" + dbTableTempColumnList;
		}
		
		StringBuilder createTable = new StringBuilder("create table ");
		try 
		{
			createTable.append(tableName + "Temporary");
			createTable.append("(_id integer primary key autoincrement,");
			
			for (int i = 1; i < row.getTableStructure().size(); i++) 
			{
				// Index 0 is skipped as in createTable; _id is always present, and without NOT
				// NULL here.
				if(dbTableTempColumnList.contains("::::" + row.getTableStructure().get(i).getName() +"::::"))
				{
					createTable.append(row.getTableStructure().get(i).getName());
					createTable.append(" ");
					String type = row.getTableStructure().get(i).getDataType();
					createTable.append(row.getTableStructure().get(i).getDataType());
	
					//Create Table, and for every Column make it "NOT NULL DEFAULT XXXXX" -- we dont want our tables nullable. 
					createTable.append(" DEFAULT ");
					String defVal = row.getTableStructure().get(i).getDefaultValue();
					// Unlike createTable, an empty default becomes 0 only when the type is exactly
					// "integer", and '' for every other type.
					if(defVal.equals("") && type.equals("integer"))
					{
						defVal = "0";
					}
					else if(defVal.equals(""))
					{
						defVal = "''";
					}
					createTable.append(defVal);
	
					createTable.append(" NOT NULL");
					if (i < row.getTableStructure().size() - 1) 
					{
						createTable.append(", ");
					}
				}
			}
			// The separator depends on position in the full structure, not in the kept columns.
			// For example, with A, B, C where C is dropped, the text ends "B ... NOT NULL, ", and
			// trimming then cutting the comma closes it correctly.
			String temp = createTable.toString().trim();
			if(temp.endsWith(","))
			{
				temp = temp.substring(0, temp.length() - 1);
			}
			createTable = null;
			createTable = new StringBuilder(temp);
			createTable.append(");");
		} 
		catch (Exception e) 
		{
			LogHelper.LogError("Error thrown when createTempTable", e);
		}
		
		try 
		{
			// Only android.database.SQLException is caught here, so any other runtime error from
			// execSQL reaches the caller.
			SQLiteDatabaseAdapter.getDatabase().execSQL(createTable.toString());
		} 
		catch (SQLException e) 
		{
			LogHelper.LogError("Error thrown when createTempTable execSQL", e);
		}
	}

	/**
	 * Inserts one Sync row per entry of the response's sync content; the preference stored under
	 * the table's name, when present, becomes the row's mutation date.
	 */
	public static void populateSyncTable(WcfOp.StartupResponse startupResponse) 
	{
		ArrayList<Row> syncTableContent = startupResponse.getSyncTableContent();

		for (int i = 0; i < syncTableContent.size(); i++) 
		{
			Row row = syncTableContent.get(i);
			try 
			{
				// "Unavailable" is only the fallback for a missing key, so a table with no stored
				// value starts from the empty date.
				String tableIndex = AppPreferences.sharedPreferences().getString(row.getTableName(), "Unavailable");

				if (tableIndex.equals("Unavailable")) 
				{
					SQLiteDatabaseAdapter.insertRow("Sync",
												RowData.CURSOR_COLUMNS, 
												new String[]
														{
															Long.toString(row.getId()), 
															row.getTableName(),
															Long.toString(row.getSortOrderToCreateStructure()),
															DateOp.toDbString(DateOp.EMPTY_DATE),
															row.getCondition() 
														});
				}
				else 
				{
					// A stored value that does not parse also falls back to the empty date.
					Date createdAt = DateOp.getDateValue(tableIndex);

					if (createdAt == null) 
					{
						createdAt = DateOp.EMPTY_DATE;
					}

					// Values follow CURSOR_COLUMNS order; the structure sort order is stored as
					// the sync execution order, and each row has its own try so one failure does
					// not stop the rest.
					SQLiteDatabaseAdapter.insertRow("Sync",
							   RowData.CURSOR_COLUMNS, 
							   new String[] 
									   	{
							   				Long.toString(row.getId()), 
							   				row.getTableName(),
							   				Long.toString(row.getSortOrderToCreateStructure()), 
							   				DateOp.toDbString(createdAt),
							   				row.getCondition() 
									   	});
				}
			} 
			catch (Exception e) 
			{
				LogHelper.LogError("Error thrown when populateSyncTable", e);
			}
		}
	}
	

	/**
	 * Expects the list in the "::::A::::B::::" form that dropUnusedColumnsFromOldTables builds:
	 * replacing gives ",A,B," and dropping the first and last character gives "A,B".
	 */
	public static void repalceTableWithTempTable(String tableName, String dbTableTempColumnList) 
	{
		String temp = dbTableTempColumnList.replaceAll("::::", ",");
		String resultString = temp.substring(1, temp.length()-1);
		
		try 
		{
			// The copy must come before the drop, and the rename after it, since the original name
			// has to be free; the three statements run without a transaction, and a failure skips
			// the ones after it.
			SQLiteDatabaseAdapter.getDatabase().execSQL("INSERT INTO " + tableName + "Temporary (" + resultString + ") SELECT " + resultString + " FROM " + tableName);
			SQLiteDatabaseAdapter.getDatabase().execSQL("DROP TABLE IF EXISTS " + tableName);
			SQLiteDatabaseAdapter.getDatabase().execSQL("ALTER TABLE " + tableName + "Temporary RENAME TO " + tableName);
			
		} 
		catch (Exception e) 
		{
			LogHelper.LogError("Error thrown when repalceTableWithTempTable", e);
		}
	}
	
	/**
	 * Per-table counter in shared preferences; a table with no stored value starts at 0, so the
	 * first call stores and returns 1.
	 */
	public static long updateTableIndex(String tableName) 
	{
		long tableIndex = AppPreferences.sharedPreferences().getLong(tableName, 0);
		tableIndex = tableIndex + 1;
		
		AppPreferences.updateSharedPreferences(tableName, tableIndex);
		
		return tableIndex;
	}

	/**
	 * Drops one table and rebuilds it from the first structure row with the same name; if none
	 * matches, the table is only dropped.
	 */
	public static void updateDatabaseStructure(WcfOp.StartupResponse startupResponse, String tableName) 
	{
		try 
		{
			//Drop table
			SQLiteDatabaseAdapter.deleteTable(tableName);
		
			//Add the table
			ArrayList<Row> structure = startupResponse.getMobileDbStructure();
			for (int i = 0; i < structure.size(); i++) 
			{
				if (structure.get(i).getTableName().equals(tableName))
				{
					createTable(structure.get(i));
					break;
				}
			}
			//Populate the table
			if (tableName.equals("Sync")) 
			{
				populateSyncTable(startupResponse);
			} 
			else 
			{
				populateMobileDatabaseStructureTable(startupResponse);
			}
		}
		catch (Exception e) 
		{
			LogHelper.LogError("Error thrown when updateDatabaseStructure", e);
		}
	}
	
	/**
	 * Deletes managed tables the response no longer lists and stores back only the survivors.
	 */
	public static void dropUnusedTables(WcfOp.StartupResponse startupResponse) 
	{
		try 
		{
			String[] tables = getDbStructureTables();
			ArrayList<String> tablesToKeep = new ArrayList<String>();
			ArrayList<Row> lstDbStructure = startupResponse.getMobileDbStructure();
			boolean unusedTable = true; 
			
			for (int i = 0; i < tables.length; i++)
			{
				// Reset per table; with an empty response structure the inner loop never runs, so
				// every table is kept.
				unusedTable = false; 
				
				for (int j = 0; j < lstDbStructure.size(); j++) 
				{
					if (tables[i].equals(lstDbStructure.get(j).getTableName())) 
					{
						unusedTable = false;
						break;
						
					} 
					else
					{
						unusedTable = true;
					}
				}
				if (unusedTable == true)
				{
					SQLiteDatabaseAdapter.deleteTable(tables[i]);
				}
				else
				{
					tablesToKeep.add(tables[i]);
				}
			}
			// Only kept tables are written back, so later steps that read the stored list see no
			// dropped table.
			setDbStructureTables(tablesToKeep);
		} 
		catch (Exception e) 
		{
			LogHelper.LogError("Error thrown when dropUnusedTables", e);
		}
	}
	
	/**
	 * For each managed table, rebuilds it without the columns the response no longer lists. For
	 * example, a table with _id, Name and Old, where the structure lists only Name, yields
	 * "::::_id::::Name::::", and the copy becomes INSERT INTO XTemporary (_id,Name) SELECT
	 * _id,Name FROM X.
	 */
	public static void dropUnusedColumnsFromOldTables(WcfOp.StartupResponse startupResponse) 
	{
		try 
		{
			String[] tables = getDbStructureTables();
			
			ArrayList<Row> lstDbStructure = startupResponse.getMobileDbStructure();
		
			int i;
			ArrayList<Column> alstColumn = null;
			String syncTableName = null;
			Row syncTableRow = null;
			for(i = 0; i < tables.length; i++)
			{	
				// Every stored table must have a matching structure row, or alstColumn stays null;
				// dropUnusedTables leaves only such tables in the stored list.
				String[] columns = SQLiteDatabaseAdapter.getColumnNames(tables[i]);
				alstColumn = null;
				syncTableName = null;
				syncTableRow = null;

				for (int j = 0; j < lstDbStructure.size(); j++) 
				{
					if(lstDbStructure.get(j).getTableName().equals(tables[i]))
					{
						alstColumn = lstDbStructure.get(j).getTableStructure();
						syncTableName = lstDbStructure.get(j).getTableName();
						syncTableRow = lstDbStructure.get(j);
						break;
					}
				}
			
				int k = 0, l = 0;
				boolean flagForDeletion = false;
				boolean isColumnFound = false;
				
				// Built with a leading and a trailing delimiter, the form both createTempTable and
				// repalceTableWithTempTable expect.
				StringBuilder tempColumn =  new StringBuilder(""); 
				tempColumn.append("::::");
				for ( k = 0; k < columns.length; k++)
				{
					// _id is always kept even though the structure does not name it.
					for (l = 0; l < alstColumn.size(); l++)
					{
						if (columns[k].equals("_id") || columns[k].equals(alstColumn.get(l).getName()))
						{
							isColumnFound = true;
							break;
						}
						else
						{
							isColumnFound = false;
						}
					}
					if(isColumnFound == true)
					{
						tempColumn.append(columns[k]);
						tempColumn.append("::::");
					}
					else
					{
						flagForDeletion = true;
					}
				}
				// A table is rebuilt only when at least one of its columns is missing from the
				// structure; otherwise it is left untouched.
				if(flagForDeletion == true)
				{
					createTempTable(syncTableRow, syncTableName , tempColumn.toString());
					repalceTableWithTempTable(syncTableName, tempColumn.toString());
				}
			}	
		} 
		catch (Exception e) 
		{
			LogHelper.LogError("Error thrown when dropUnusedColumnsFromOldTables", e);
		}
	}

	/**
	 * Adds to existing tables the columns the response lists but the database lacks, and creates
	 * structure tables that are not in the stored list. Inside this method the local array Columns
	 * hides the Columns enum, so the enum cannot be used by its simple name here.
	 */
	@SuppressWarnings("unchecked")
	public static void addNewColumnsToOldTables(WcfOp.StartupResponse startupResponse)
	{
		try
		{
			String Columns[] = null;
			String[] tables = getDbStructureTables();
			
			int col = -1; 
			boolean newColumnAdd = false;
			ArrayList<Row> lstDbStructure = startupResponse.getMobileDbStructure();
		
			// MobileDatabaseStructure and Sync are skipped; updateDatabaseStructure rebuilds those
			// two whole.
			for (int i = 0; i < lstDbStructure.size(); i++)
			{
				// Add those table which should be created now
				
				if(lstDbStructure.get(i).getTableName().equals("MobileDatabaseStructure")
					||	lstDbStructure.get(i).getTableName().equals("Sync"))
				{
					continue;
				}
				// A table counts as new only after it fails to match every stored name; with an
				// empty stored list the inner loop never runs and the table is not created.
				boolean isNewTable = false;
				for (int j = 0; j < tables.length; j++)
				{
					if(tables[j].equals(lstDbStructure.get(i).getTableName()))
					{
						isNewTable = false;
						break;
					}
					else
					{
						isNewTable = true;
					}
				}
				if(isNewTable == true)
				{
					createTable(lstDbStructure.get(i));
					continue;
				}
				// The database's current column names, compared below against the structure's
				// columns by exact name.
				Columns = SQLiteDatabaseAdapter.getColumnNames(lstDbStructure.get(i).getTableName());
				ArrayList<Column> alstColumn = lstDbStructure.get(i).getTableStructure();
				if (Columns != null || alstColumn != null)
				{
					// A failure while checking the columns of one table moves on to the next table
					try
					{
						for (int j = 0; j < alstColumn.size(); j++)
						{
							
							if(Columns == null)
							{
								Columns = SQLiteDatabaseAdapter.getColumnNames(lstDbStructure.get(i).getTableName());
							}
							col = j;
							boolean isCloumnNew = false;
							for (int k = 0; k < Columns.length; k++)
							{	
								try
								{
									// The structure column Id is never added, because the table
									// already carries _id for it.
									if (Columns[k].equals(alstColumn.get(j).getName()) || alstColumn.get(j).getName().equals("Id"))
									{
										isCloumnNew = false;
										break;
									}
									else
									{
										isCloumnNew = true;
										col = j;
									}
								}
								catch(SQLException e) 
								{
									LogHelper.LogError("Error thrown when Adding new columns", e);
									
								}
							}
							if(isCloumnNew == true)
							{
								StringBuilder alterTable = new StringBuilder();
								try 
								{
									// col always equals j when this runs. The type comes from the
									// structure, but an empty default always becomes '' here,
									// unlike createTable's type-based defaults.
									alterTable.append("ALTER TABLE " + lstDbStructure.get(i).getTableName() + " ADD " + alstColumn.get(col).getName() + " " + alstColumn.get(col).getDataType());
									alterTable.append(" DEFAULT ");
									if(alstColumn.get(col).getDefaultValue().equals(""))
									{
										alterTable.append("''");
									}
									else
									{
										alterTable.append(alstColumn.get(col).getDefaultValue());
									}
									// SQLite only accepts ADD COLUMN with NOT NULL when a non-null
									// default is given, which is why DEFAULT is always written.
									alterTable.append(" NOT NULL");
									SQLiteDatabaseAdapter.getDatabase().execSQL(alterTable.toString());
								}
								catch (Exception e)
								{
									// A failed ALTER is only printed, and the loop goes on to the
									// next column.
									e.printStackTrace();
								}
							}
						}
					}
					catch (Exception e)
					{
						LogHelper.LogError("Error thrown when Adding new columns", e);
					}
				}
			}
		}
		catch (Exception e) 
		{
			LogHelper.LogError("Error thrown when addNewColumnsToOldTables", e);
		}
	}

	/**
	 * Inserts one MobileDatabaseStructure row per structure entry; the values are positional and
	 * must follow the order of DatabaseUtils.MobileDatabaseStructureTableColumnNames.
	 */
	public static void populateMobileDatabaseStructureTable(WcfOp.StartupResponse startupResponse) 
	{
		ArrayList<Row> dbStructure = startupResponse.getMobileDbStructure();
		for (int i = 0; i < dbStructure.size(); i++) 
		{
			Row row = dbStructure.get(i);
			SQLiteDatabaseAdapter.insertRow("MobileDatabaseStructure",
									DatabaseUtils.MobileDatabaseStructureTableColumnNames, 
									new String[] 
											{ 
												Long.toString(row.getId()), 
												row.getExtKey(), 
												row.getDeletionDate(), 
												row.getMutationDate(),
												row.getTableName(), 
												row.getTableStructureXML(), 
												Long.toString(row.getSortOrderToCreateStructure()) 
											});
		}
	}

	/**
	 * Builds a <Table> fragment for each Sync row that loads with a table name, with no enclosing
	 * root element; an empty Sync table gives an empty string.
	 */
	public static String getMASyncTableStructure()
	{
		StringBuilder MASyncTableStructureBuilder = new StringBuilder("");
		List<RowIdOp.RowData> syncRow = getRowIdList();
		
		if(syncRow.size()> 0)
		{
			for (RowIdOp.RowData row : syncRow)
			{
				RowData syncRowData = getRow(row.getRowId());
				if (syncRowData != null && syncRowData.getTableName() != null) 
				{
					
					MASyncTableStructureBuilder.append("<Table>");
					MASyncTableStructureBuilder.append("<TableName>");
					MASyncTableStructureBuilder.append(syncRowData.getTableName());
					MASyncTableStructureBuilder.append("</TableName>");
					MASyncTableStructureBuilder.append("<MutationDate>");
					// The space between date and time becomes "T", turning the DB text form into
					// the ISO-style form.
					MASyncTableStructureBuilder.append(syncRowData.getMutationDate().replace(" ", "T"));
					MASyncTableStructureBuilder.append("</MutationDate>");
					MASyncTableStructureBuilder.append("<RowId>");
					// Reports -1 whenever the table's mutation date is missing or empty, even if a
					// last row id is stored.
					MASyncTableStructureBuilder.append(getLastSyncRowId(syncRowData.getTableName(), DateOp.getDateValue(syncRowData.getMutationDate())));
					MASyncTableStructureBuilder.append("</RowId>");
					MASyncTableStructureBuilder.append("</Table>");
				}
			}
			return MASyncTableStructureBuilder.toString();

		}
		else
		{
			return "";
		}
	}

	/**
	 * Trims and lower-cases the name, so " Orders" and "orders" share one key.
	 */
	private static String getLastSyncRowKey(String tableName) 
	{
		return "LastSyncRowId_" + tableName.trim().toLowerCase();
	}

	/**
	 * Returns -1 both for an empty or missing date and when nothing was stored for the table.
	 */
	public static long getLastSyncRowId(String tableName, Date mutationDate)
	{
		if(mutationDate == null || mutationDate.equals(DateOp.EMPTY_DATE))
		{
			return -1;
		}
		
		long rowId = AppPreferences.sharedPreferences().getLong(getLastSyncRowKey(tableName), -1);
		return rowId;
	}

	public static void setLastSyncRowId(String tableName, long syncRowId) 
	{
		AppPreferences.updateSharedPreferences(getLastSyncRowKey(tableName), syncRowId);
	}

	/**
	 * String.split drops trailing empty strings, so the trailing "::::" written by
	 * setDbStructureTables adds no empty name; a blank value gives an empty array.
	 */
	public static String[] getDbStructureTables()
	{
		String tables = AppPreferences.sharedPreferences().getString("changeableDatabaseTables", "");
		
		if (StringUtils.isNotBlank(tables)) {
			return tables.split("::::");
		} else {
			return new String[] {};
		}
	}
	
	/**
	 * Stores every table of the response, each followed by "::::".
	 */
	private static void setDbStructureTables(WcfOp.StartupResponse startupResponse) 
	{
		ArrayList<Row> structure = startupResponse.getMobileDbStructure();
		StringBuilder tableCSV = new StringBuilder();
		for (int i = 0; i < structure.size(); i++) 
		{
			tableCSV.append(structure.get(i).getTableName());
			tableCSV.append("::::");
		}
		
		AppPreferences.updateSharedPreferences("changeableDatabaseTables", tableCSV.toString());
	}
	
	/**
	 * Same format as the response overload, used by dropUnusedTables to keep only the surviving
	 * tables.
	 */
	private static void setDbStructureTables(ArrayList<String> tables)
	{
		StringBuilder tableCSV = new StringBuilder();
		
		for (int i = 0; i < tables.size(); i++) 
		{
			tableCSV.append(tables.get(i));
			tableCSV.append("::::");
		}
		
		AppPreferences.updateSharedPreferences("changeableDatabaseTables", tableCSV.toString());
	}
	
	
}
