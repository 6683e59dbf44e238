/*
 * Applies rows pushed in BoSendMessage objects to the local SQLite database, records received push
 * messages in the MAReceive table, and reads those records back for display. performTableUpdate is
 * the entry point. For a SyncTable message it runs performTableInsertOrUpdateForBoPushRow on each
 * row in turn, and after each row that was written it bumps the AppContext screen counters and
 * stores that row's mutation date in the Sync table and in shared preferences under the table
 * name. Any other message type only stores the message's table-wide mutation date in the same two
 * places. Attachment rows have their Base64 data written to a file, and rows for NCTableStructure
 * and NCColumnContent also create and fill tables named with an "NC_" prefix. Most failures are
 * logged rather than thrown, so callers see them only as false, -1 or null results.
 */
package com.dalnolia.app.messages;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Base64;
import android.util.Log;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DatabaseUtils;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.NonCoreOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.dao.SyncOp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MAReceiveDAO {

	/**
	 * Wraps a name in double quotes and doubles any embedded double quote, so a table or column
	 * name taken from the message stays one SQL identifier in the CREATE TABLE text; for example
	 * a"b becomes "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Records one received push message as a new MAReceive row, with the _id taken from
	 * SyncOp.updateTableIndex on the MAReceiveLastInsertedRowId counter. Values are positional, so
	 * their order must match DatabaseUtils.MAReceiveTableColumnNames. Because the method is static
	 * synchronized, concurrent calls run one at a time, so one call's id, insert and counter
	 * update do not interleave with another call's.
	 */
	public static synchronized void insertMAReceiveRow(String bopushMessage, String date, String response)
	{
	      long id_MAReceive = SyncOp.updateTableIndex("MAReceiveLastInsertedRowId");
	      // Parsing with DateOp.getDateValue and formatting back with toDbString turns the
	      // caller's date text into the database text form, which then fills three date columns.
	      String mutationDate = DateOp.toDbString(DateOp.getDateValue(date));
	      
		  SQLiteDatabaseAdapter.insertRow("MAReceive",
			      				DatabaseUtils.MAReceiveTableColumnNames,
			      				new String[] { 
			      						Long.toString(id_MAReceive), 
			      						"''",
			      						DateOp.toDbString(DateOp.EMPTY_DATE),
			      						mutationDate,
			      						mutationDate,
			      						bopushMessage,
			      						response, 
			      						mutationDate, 
			      						"<Exception/>", 
			      						DateOp.toDbString(DateOp.EMPTY_DATE),
			      						"",
			      						
			      				}
			      				);
		  // The shared AppContext counter and last-update time for MAReceive advance once per
		  // call; the result of insertRow is not checked before this.
		  AppContext.numberOfUpdatedMAReceiveRows++;
		  AppContext.dateOfLastUpdatedMAReceive = new Date();

	}
	
	/**
	 * Writes row rowNumber of the message into the message's table, either updating an existing
	 * row or inserting a new one, and returns true only when the final database write reports
	 * success. The row's first value is the _id and must parse as a long, or NumberFormatException
	 * reaches the caller. Table-specific steps follow the write: UsedItem quantities are split,
	 * Attachments data go to files, Planning updates may delete memos, and the NC tables are
	 * created or filled.
	 */
	public static boolean performTableInsertOrUpdateForBoPushRow(BoSendMessage message, int rowNumber)
	{
		boolean rowUpdated = false;
		
		    	// get(rowNumber) throws when rowNumber is outside the row list; performTableUpdate
		    	// passes indexes from 0 to size-1.
		    	BoSendRow row = message.getBoSendRowList().get(rowNumber);
		    	String rowIdColumnValue = row.getColumnValues()[0];
		    	
		    	long rowId = Long.parseLong(rowIdColumnValue);
		    	//check if the _id exists in the target table
		    	boolean rowExists = SQLiteDatabaseAdapter.getRowExists(message.getTableName(), rowId);
		    	
		    	//otherwise a row with a Simon id (<= -100000) matching the GUID is the one to update
		    	long targetRowId = rowId;
		    	// A Simon id is looked up only when the GUID passes AppPreferences.isSimonGUID,
		    	// and the lookup result is used only when it is -100000 or lower. In every other
		    	// case rowExists stays false and the row is inserted under its own _id.
		    	if (!rowExists){
		    		String simonGUID = message.getSimonGUID(rowNumber);
		    		if (AppPreferences.isSimonGUID(simonGUID)){
		    			long simonRowId = SQLiteDatabaseAdapter.getSimonId(message.getTableName(), simonGUID);
		    			if (simonRowId <= -100000){
		    				targetRowId = simonRowId;
		    				rowExists = true;
		    			}
		    		}
		    	}
		    	
		    	// For UsedItem, whose name is matched ignoring case unlike the other tables, a
		    	// Quantity such as "12.5" becomes Quantity "12" and QuantityDecimals "5". A value
		    	// with no dot is kept as is. For "1.2.3" the split yields three parts, so Quantity
		    	// becomes "1", QuantityDecimals becomes "2" and "3" is dropped. If either column
		    	// is missing, getColumnIndex gives -1 and this step is skipped.
		    	if ("UsedItem".equalsIgnoreCase(message.getTableName())){			    		
		    		int quantityIndex = message.getColumnIndex("Quantity");
		    		int quantityDecimalsIndex = message.getColumnIndex("QuantityDecimals");
		    		if (quantityIndex!=-1 && quantityDecimalsIndex!=-1){
			    		// A null Quantity value makes split throw; the catch logs it and the row
			    		// is then written with its original values.
			    		try{
					    	String [] values = row.ColumnValues[quantityIndex].split("\\.");
					    	if (values.length>1){
					    		row.ColumnValues[quantityIndex] = values[0];
					    		row.ColumnValues[quantityDecimalsIndex] = values[1];
					    	}
			    		}catch(Exception e){
			    			LogHelper.LogError("ERROR: UsedItem splitting up quantity", e);
			    		}
		    		}
		    	}	    				    	
		    	
		    	
		    	if (rowExists) //the row already exists in the db, so it is updated
		    	  {
		    		// Attachments: the file id is the incoming _id, then ":::", then FileName, so
		    		// _id 42 with FileName a.pdf gives "42:::a.pdf" before encoding. This uses
		    		// rowId even when the row was matched through a Simon id. The Data column is
		    		// decoded from Base64, and unless the row is marked deleted, the bytes go to a
		    		// file named by the encoded id. The Data value is then replaced by that name,
		    		// or by "" for a deleted attachment, so the table holds a file reference
		    		// instead of the content.
		    		if (message.getTableName().equals("Attachments")){
		    			String fileId = rowId + ":::";
		    			Date deletionDate = null;
		    			byte[] data = null;
		    			for (int i = 0; i < message.getColumnNames().length; i++) {
		    				if (message.getColumnNames()[i].equals("DeletionDate")){
		    					String deletionDateString =  row.getColumnValues()[i];
		    					deletionDate = DateOp.getDateValue(deletionDateString);
		    				}		    					
		    				if (message.getColumnNames()[i].equals("FileName"))
		    					fileId = fileId + row.getColumnValues()[i];
		    				if (message.getColumnNames()[i].equals("Data")){
		    					data = Base64.decode(row.getColumnValues()[i], Base64.DEFAULT);
		    				}
		    			}
		    			// Date.getYear counts from 1900; only a DeletionDate in a later calendar
		    			// year than EMPTY_DATE counts as deleted, and a date in the same year as
		    			// EMPTY_DATE does not.
		    			if (deletionDate != null && deletionDate.getYear() > DateOp.EMPTY_DATE.getYear()) {
		    				fileId = "";
		    			} else {
		    				// NO_WRAP keeps the encoded name on one line, without the line breaks
		    				// DEFAULT would insert; URL_SAFE keeps '/' out of the file name.
		    				fileId = Base64.encodeToString(fileId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		    				// mkdirs creates the Attachments folder, with any missing parent
		    				// folders, the first time it is needed; its boolean result is not
		    				// checked.
		    				File file = new File(ConfigFileUtils.getConfigFolder() + "/Attachments");
		    				if (!file.exists()) {
		    					file.mkdirs();
		    				}		    			
		    				file = new File(file, fileId);
		    				try {
		    					// createNewFile does nothing when the file already exists; the
		    					// FileOutputStream below truncates and rewrites the file either
		    					// way, so a resent attachment replaces the earlier bytes.
		    					file.createNewFile();
		    				} catch (Exception e) {
		    					LogHelper.LogError("ERROR: Creating attachment file", e);
		    				}
		    				
		    				FileOutputStream f = null;
		    				try {
		    					f = new FileOutputStream(file);
		    					f.write(data);
		    				} catch(Exception e) {
		    					LogHelper.LogError("ERROR: Creating attachment file", e);
		    				} finally {
		    					try { f.close(); } catch (Exception e){};
		    				}
		    			}
		    			// Data is overwritten only after the loop above has decoded it from this
		    			// same array slot; replacing it earlier would lose the content.
		    			for (int i = 0; i < message.getColumnNames().length; i++) {
		    				if (message.getColumnNames()[i].equals("Data")){
		    					row.getColumnValues()[i] = fileId;
		    				}
		    			}
		    			
		    			try
				    	{
			    			LogHelper.LogDebug("Perform BoPush Row update");
			    			// The whole value array is written, including the incoming _id in its
			    			// first slot, to targetRowId, which differs from rowId after a Simon
			    			// match.
			    			rowUpdated = SQLiteDatabaseAdapter.updateRow(
			    						message.getTableName(),
			    						targetRowId,
			    						message.getColumnNames(),
			    						row.getColumnValues()
			    						);

		    			}catch(Exception e){
		    				LogHelper.LogError("ERROR: Perform BoPush Attachments Row update", e);
		    			}
		    		}
		    		else {
			    		// For Planning, the planned start and end that PlanningOp returns for the
			    		// target row are read before the update, because the update overwrites
			    		// them and the old values are compared afterwards.
			    		String plannedStart = "";
			    		String plannedEnd = "";
			    		if (message.getTableName().equals("Planning")) {
			    			PlanningOp.RowData planningRow = PlanningOp.getRow(targetRowId);
			    			if (planningRow != null) {
			    				plannedStart = planningRow.getPlannedStarted();
			    				plannedEnd = planningRow.getPlannedEnd();
			    			} 
			    		}
			    		
			    		
			    		try
			    		{
			    			LogHelper.LogDebug("Perform BoPush Row update");
				    		rowUpdated = SQLiteDatabaseAdapter.updateRow(
				    						message.getTableName(),
				    						targetRowId,
				    						message.getColumnNames(),
				    						row.getColumnValues()
				    						);
			    			
		
			    		}catch(Exception e){
			    			LogHelper.LogError("ERROR: Perform BoPush Row update", e);
			    		}
			    		
			    		// The follow-up steps for Planning and NCColumnContent run only after the
			    		// update reported success.
			    		if (rowUpdated) {
				    		if (message.getTableName().equals("Planning")) {
			    				String pStarted = "";
				    			String pEnded = "";	
				    			for (int i = 0; i < message.getColumnNames().length; i++) {
				    				if (message.getColumnNames()[i].equals("PlannedStart"))
				    					pStarted = row.getColumnValues()[i];
				    				if (message.getColumnNames()[i].equals("PlannedEnd"))
				    					pEnded = row.getColumnValues()[i];
				    			}
				    			// Memos are cleared when the planned window shrinks by more than
				    			// 15 seconds at either end. The old start must be over 15 s
				    			// earlier than the new start, or the old end over 15 s later than
				    			// the new end. Example: old 08:00–10:00 and new 08:30–10:00 match
				    			// the first test, so memos keyed NotWorkedOnWorkOrder for this
				    			// planning row are deleted; new 07:00–11:00 keeps them. The check
				    			// is skipped when either old value is null or empty.
				    			if (plannedStart != null && !plannedStart.isEmpty() && plannedEnd != null && !plannedEnd.isEmpty()) {
				    				Date plannedStartDate = DateOp.getDateValue(plannedStart);
				    				Date plannedEndDate = DateOp.getDateValue(plannedEnd);
				    				Date planningStartDate = DateOp.getDateValue(pStarted);
				    				Date planningEndDate = DateOp.getDateValue(pEnded);
				    				if (plannedStartDate.getTime() < planningStartDate.getTime() - (15 * 1000) || plannedEndDate.getTime() > planningEndDate.getTime() + (15 * 1000)) {
				    					// Memos are found by the "Planning" table name together
				    					// with the target row id as text, so the lookup uses the
				    					// Simon id when one was matched.
				    					List<MemoOp.RowData> list = MemoOp.getRowList("Planning", Long.toString(targetRowId));
				    					if (list != null && !list.isEmpty()) {
											for (MemoOp.RowData data : list) {
												if (data.getMemoKey().equals(PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder.toString())) {
													MemoOp.deleteRow(data.getRowId());
												}
											}
				    					}
				    				}
				    			}
		    				} 
				    		// RowId and NCTableStructureId from the updated content row locate the
				    		// NC table and its logical row; a missing column leaves 0 and a
				    		// non-numeric value throws. The row's current values come from
				    		// NonCoreOp.getRowFromNCTableStructure, and tables that are not
				    		// standalone also get the latest DeletionDate and MutationDate before
				    		// the row is written to NC_<table> under _id ncRowId.
				    		if (message.getTableName().equals("NCColumnContent")) {
		    					List<String> nameList = new ArrayList<String>();
		    					List<String> valueList = new ArrayList<String>();
		    					long nCTableStructureId = 0;
		    					long ncRowId = 0;
		    					for (int i = 0; i < message.getColumnNames().length; i++) {
		    						if (message.getColumnNames()[i].equals("RowId"))
		    							ncRowId = Long.parseLong(row.getColumnValues()[i]);
		    						if (message.getColumnNames()[i].equals("NCTableStructureId"))
		    							nCTableStructureId = Long.parseLong(row.getColumnValues()[i]);					
		    					}
		    					String tableName = NonCoreOp.getTableName(nCTableStructureId);
		    					List<NonCoreOp.NameValuePair> list = NonCoreOp.getRowFromNCTableStructure(tableName, ncRowId);
		    					// When no row data comes back, the NC table is left as it is and
		    					// rowUpdated keeps the true from the content update.
		    					if (list != null) {
		    						try {
		    							if (!NonCoreOp.isTableStandAlone(tableName)) {
		    								List<NonCoreOp.NameValuePair> columnList = NonCoreOp.getRecentDatesFromNCColumnContent(tableName, ncRowId);
		    								String deletionDate = "";
		    								String mutationDate = "";
		    								for (NonCoreOp.NameValuePair nameValuePair : columnList) {
		    									if (nameValuePair.getName().equals("MutationDate"))
		    										mutationDate = nameValuePair.getValue();
		    									if (nameValuePair.getName().equals("DeletionDate"))
		    										deletionDate = nameValuePair.getValue();
		    								}
				    						nameList.add("DeletionDate");
				    						nameList.add("MutationDate");
				    						valueList.add(deletionDate);
				    						valueList.add(mutationDate);
		    							}
			    						for (int i = 0; i < list.size(); i++) {
				    						nameList.add(list.get(i).getName());
				    						valueList.add(list.get(i).getValue());
				    					}
		    						} catch (Exception e) {
		    							LogHelper.LogError("Error thrown when updating an actual NCTable", e);
		    						}
			    					// This result replaces rowUpdated, so a failed NC table write
			    					// makes the method return false even though the
			    					// NCColumnContent row itself was updated. An SQLException
			    					// leaves the earlier true in place.
			    					try {
			    						rowUpdated = SQLiteDatabaseAdapter.updateRow("NC_" + tableName,
			    																	ncRowId, 
			    																	nameList.toArray(new String[nameList.size()]), 
			    																	valueList.toArray(new String[valueList.size()]));
			    					} catch (SQLException e) {
			    						LogHelper.LogError("Error thrown when updating an actual NCTable execSQL", e);
			    					}
		    					}
				    		}
			    		}
		    		}
		    	  } else //doing an insert here because the row _id does not exist in the db
		    	  {	    
		    		// Same file handling as the update branch, so an inserted attachment row also
		    		// stores the encoded file name, or "", in Data.
		    		if (message.getTableName().equals("Attachments")){
		    			String fileId = rowId + ":::";
		    			Date deletionDate = null;
		    			byte[] data = null;
		    			for (int i = 0; i < message.getColumnNames().length; i++) {
		    				if (message.getColumnNames()[i].equals("DeletionDate")){
		    					String deletionDateString =  row.getColumnValues()[i];
		    					deletionDate = DateOp.getDateValue(deletionDateString);
		    				}		    					
		    				if (message.getColumnNames()[i].equals("FileName"))
		    					fileId = fileId + row.getColumnValues()[i];
		    				if (message.getColumnNames()[i].equals("Data")){
		    					data = Base64.decode(row.getColumnValues()[i], Base64.DEFAULT);
		    				}
		    			}
		    			if (deletionDate != null && deletionDate.getYear() > DateOp.EMPTY_DATE.getYear()) {
		    				fileId = "";
		    			} else {
		    				fileId = Base64.encodeToString(fileId.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);			    				
		    				File file = new File(ConfigFileUtils.getConfigFolder() + "/Attachments");
		    				if (!file.exists()) {
		    					file.mkdirs();
		    				}		    			
		    				file = new File(file, fileId);
		    				try {
		    					file.createNewFile();
		    				} catch (Exception e) {
		    					LogHelper.LogError("ERROR: Creating attachment file", e);
		    				}
		    				
		    				FileOutputStream f = null;
		    				try {
		    					f = new FileOutputStream(file);
		    					f.write(data);
		    				} catch(Exception e) {
		    					LogHelper.LogError("ERROR: Creating attachment file", e);
		    				} finally {
		    					try { f.close(); } catch (Exception e){};
		    				}
		    			}
		    			for (int i = 0; i < message.getColumnNames().length; i++) {
		    				if (message.getColumnNames()[i].equals("Data")){
		    					row.getColumnValues()[i] = fileId;
		    				}
		    			}
		    			try{
			    			LogHelper.LogDebug("Perform BoPush Row insertion in MA database");
	
			    			long result = SQLiteDatabaseAdapter.insertRow(
									message.getTableName(),
									message.getColumnNames(),
									row.getColumnValues()
									);
					    	// insertRow reports failure as -1, which maps to false; any other row
					    	// id counts as success.
					    	if (result == -1) rowUpdated = false;
	        	        	else rowUpdated = true;
	
		    			}catch(Exception e){
		    				LogHelper.LogError("ERROR: Perform BoPush Attachments Row insertion in MA database", e);
		    				rowUpdated = false;    				
		    			}
		    		}
		    		else {	 
			    		try{
			    			LogHelper.LogDebug("Perform BoPush Row insertion in MA database");

			    			long result = SQLiteDatabaseAdapter.insertRow(
											message.getTableName(),
											message.getColumnNames(),
											row.getColumnValues()
											);
							   	if (result == -1) rowUpdated = false;
			        	        else rowUpdated = true;

			    		}catch(Exception e){
			    			LogHelper.LogError("ERROR: Perform BoPush Row insertion in MA database", e);
			    			rowUpdated = false;    				
			    		}
	
				    	if (rowUpdated) {
				    		// For NCTableStructure, each inserted row is one entry of the table
				    		// given by its TableName. When the stored entries for that name equal
				    		// NonCoreOp.getNumberOfColumns, NC_<name> is created. Example: for a
				    		// table declared with 3 columns, the first two inserts skip this step
				    		// and the third creates the table. Because the test is equality, an
				    		// entry arriving after the count has already matched does not rebuild
				    		// the table.
				    		if (message.getTableName().equals("NCTableStructure")) {
				    			String TableName = "";
				    			for (int i = 0; i < message.getColumnNames().length; i++) {
				    				if (message.getColumnNames()[i].equals("TableName"))
				    					TableName = row.getColumnValues()[i];
				    			}
				    			List<NonCoreOp.NameValuePair> list = NonCoreOp.getNCTableStructureRows(TableName);
				    			if (list.size() == NonCoreOp.getNumberOfColumns(TableName)) {
				    				StringBuilder sb = new StringBuilder("create table ");			    				
				    				try {
				    					// Every NC table gets an integer primary key _id. Tables
				    					// that are not standalone also get DeletionDate and
				    					// MutationDate, both NOT NULL with the text default
				    					// 1900-01-01T00:00:00.000.
				    					sb.append(quoteIdentifier("NC_" + TableName)).append("(_id integer primary key,");
				    					if (!NonCoreOp.isTableStandAlone(TableName)) {
				    						sb.append(" DeletionDate").append(" numeric").append(" DEFAULT '1900-01-01T00:00:00.000'").append(" NOT NULL").append(", ");
				    						sb.append(" MutationDate").append(" numeric").append(" DEFAULT '1900-01-01T00:00:00.000'").append(" NOT NULL").append(", ");
				    					}
					    				for (int i = 0; i < list.size(); i++) {
					    					sb.append(quoteIdentifier(list.get(i).getName())).append(" ");
					    					// Each source type maps to a SQLite type with a NOT
					    					// NULL default: bigint to integer 0, both nvarchar
					    					// forms to varchar '', datetime to numeric with the
					    					// 1900 text default, and varbinary(max) to varbinary
					    					// 0. Any other type adds the bare quoted name, which
					    					// SQLite accepts as a column with no declared type.
					    					String dataType = NonCoreOp.getNCTableStructureDataType(list.get(i).getValue());
					    					if (dataType.equals("bigint")) {
					    						sb.append("integer").append(" DEFAULT 0").append(" NOT NULL"); 
					    					} else if (dataType.equals("nvarchar(50)")) {
					    						sb.append("varchar").append(" DEFAULT ''").append(" NOT NULL");
					    					} else if (dataType.equals("nvarchar(max)")) {
					    						sb.append("varchar").append(" DEFAULT ''").append(" NOT NULL");
					    					} else if (dataType.equals("datetime")) {
					    						sb.append("numeric").append(" DEFAULT '1900-01-01T00:00:00.000'").append(" NOT NULL");
					    					} else if (dataType.equals("varbinary(max)")){
					    						sb.append("varbinary").append(" DEFAULT 0").append(" NOT NULL");
					    					} 
					    					if (i < list.size() - 1)
					    						sb.append(", ");
					    				}
				    					// The trailing comma appears when the list is empty. A
				    					// standalone table then ends in "primary key," and a table
				    					// that is not standalone ends in "NOT NULL, ", which trim
				    					// turns into "NOT NULL,". Dropping that last comma lets
				    					// the closing ");" form valid SQL.
				    					String temp = sb.toString().trim();
					    				if (temp.endsWith(","))
					    					temp = temp.substring(0, temp.length() - 1);
					    				sb = new StringBuilder(temp);
					    				sb.append(");");
					    			} catch (Exception e) {
					    				LogHelper.LogError("Error thrown when creating NCTable", e);
					    			}
				    				try {				    					
				    					// execSQL runs on the database SQLiteDatabaseAdapter
				    					// shares. A plain CREATE TABLE raises SQLException if
				    					// NC_<name> already exists; it is logged and rowUpdated
				    					// stays true.
				    					SQLiteDatabaseAdapter.getDatabase().execSQL(sb.toString());
				    				} catch (SQLException e) {
				    					LogHelper.LogError("Error thrown when creating NCTable execSQL", e);
				    				}
				    			}
				    		} else if (message.getTableName().equals("NCColumnContent")) {
			    				long ncRowId = 0;
			    				long nCTableStructureId = 0;
			    				for (int i = 0; i < message.getColumnNames().length; i++) {
			    					if (message.getColumnNames()[i].equals("RowId"))
			    						ncRowId = Long.parseLong(row.getColumnValues()[i]);
			    					if (message.getColumnNames()[i].equals("NCTableStructureId"))
			    						nCTableStructureId = Long.parseLong(row.getColumnValues()[i]);					
			    				}
			    				String tableName = NonCoreOp.getTableName(nCTableStructureId);
			    				boolean isComplete = NonCoreOp.isNCColumnContentRowComplete(tableName, ncRowId);
			    				if (isComplete) {				    					
			    					List<String> nameList = new ArrayList<String>();
			    					List<String> valueList = new ArrayList<String>();
			    					
			    					List<NonCoreOp.NameValuePair> list = NonCoreOp.getRowFromNCTableStructure(tableName, ncRowId);
				    				nameList.add("_id");
									valueList.add(String.valueOf(ncRowId));
				    				if (!NonCoreOp.isTableStandAlone(tableName)) {
				    					String deletionDate = "";
				    					String mutationDate = "";
				    					List<NonCoreOp.NameValuePair> columnList = NonCoreOp.getRecentDatesFromNCColumnContent(tableName, ncRowId);
				    					for (NonCoreOp.NameValuePair nameValuePair : columnList) {
				    						if (nameValuePair.getName().equals("MutationDate"))
				    							mutationDate = nameValuePair.getValue();
				    						if (nameValuePair.getName().equals("DeletionDate"))
				    							deletionDate = nameValuePair.getValue();		
				    					}				    					
					    				nameList.add("DeletionDate");
					    				nameList.add("MutationDate");
					    				valueList.add(deletionDate);
					    				valueList.add(mutationDate); 
				    				}
				    				for (int i = 0; i < list.size(); i++) {
					    				nameList.add(list.get(i).getName());
					    				valueList.add(list.get(i).getValue());
				    				}
				    				long rowIdentifier;
			    					try {
			    						rowIdentifier = SQLiteDatabaseAdapter.insertRow("NC_" + tableName,
			    															nameList.toArray(new String[nameList.size()]), 
			    															valueList.toArray(new String[valueList.size()]));
			    						// The NC insert result replaces rowUpdated, so -1 here
			    						// makes the method return false even though the
			    						// NCColumnContent row was stored.
			    						if (rowIdentifier == -1)
			    							rowUpdated = false;
			    						else
			    							rowUpdated = true;
			    					} catch (SQLException e) {
			    						LogHelper.LogError("Error thrown when inserting into the actual NCTable", e);
			    					}
			    				}
				    		}
				    	} 
		    		}
		    	  }	    				
	
		    	// The last-sync id recorded is rowId, the _id from the message, even when the
		    	// write went to a Simon target row.
		    	if (rowUpdated)    		
		    		SyncOp.setLastSyncRowId(message.getTableName(), rowId);		    		
	    	
	    	return rowUpdated;
	}

	/**
	 * Bumps the AppContext change counter and timestamp for the User, Planning/WorkOrder or
	 * ItemGroup screen; the Survey-related names only log. It runs once for each successfully
	 * written row, so a message with 5 written Planning rows adds 5 to
	 * numberOfUpdatedPlanningRows.
	 */
	public static void performUpdatesReceivedIconNotifications(BoSendMessage message){
		try
		{
	    	// The two survey checks are separate if statements, so a Survey message logs in both
	    	// blocks and then still goes through the else-if chain below.
	    	if (message.getTableName().equals("SurveyBody") || message.getTableName().equals("Survey")){
	    		Log.e("", "Table Name= " + message.getTableName());
	    		LogHelper.LogDebug("Perform CompleteASurvey screen updates");
	    	}	
	    	if (message.getTableName().equals("Survey") || message.getTableName().equals("WorkOrderSurvey")){
	    		Log.e("", "Table Name= " + message.getTableName());
	    		LogHelper.LogDebug("Perform Survey screen updates");
	    	}
	    	if (message.getTableName().equals("User")){
	    		LogHelper.LogDebug("Perform User screen updates");
	    		AppContext.numberOfUpdatedUserRows++;
	    		AppContext.dateOfLastUpdatedUser = new Date();	    		
	    		LogHelper.LogDebug("Perform User Screen update icon");
	    	}			    		
	    	else if (message.getTableName().equals("Planning") || message.getTableName().equals("WorkOrder")){
	    		LogHelper.LogDebug("Perform Planning screen updates");
	    		AppContext.numberOfUpdatedPlanningRows++;
	    		AppContext.dateOfLastUpdatedPlanning = new Date();	    		
	    	} else if (message.getTableName().equals("ItemGroup")) {
	    		LogHelper.LogDebug("Perform ItemGroup screen updates");
	    		AppContext.numberOfUpdatedItemGroupRows++;
	    		AppContext.dateOfLastUpdatedItemGroup = new Date();	    		
	    	}			    		
		} catch(Exception e){
			LogHelper.LogError("ERROR: Perform screen updates", e);
		}
	}			
	
	/**
	 * For a SyncTable message, stores row rowNumber's mutation date as MutationDate of the Sync
	 * row for the message's table, and in shared preferences under the table name. A -1 from the
	 * Sync lookup is passed on as is, unlike the branch in performTableUpdate that skips its
	 * update on -1. The preference is written whether or not the Sync update succeeded, and
	 * exceptions are only logged.
	 */
	public static void performSyncTableUpdate(BoSendMessage message, int rowNumber)
	{
    	try
    	{
    		LogHelper.LogDebug("Perform UPDATE Sync Table mutation date update procedure");
    		long syncRowId = getRecordIdFromSyncTable(message.getTableName());
    		if (message.getMessageType().equals("SyncTable")) {				    		
	    		performUpdateSyncTableMutationDate(syncRowId, message.getBoSendRowList().get(rowNumber).getRowMutationDate());
	    		SharedPreferences.Editor editor = AppPreferences.sharedPreferences().edit();
	            try
	            	{
	                // The removal is committed on its own first; if it throws, the error is logged
	                // and the put and commit below still run.
	                editor.remove(message.getTableName());
					editor.commit();
	            	}catch(Exception e){
						LogHelper.LogError("MAReceiveDAO.performSyncTableUpdate preference editor error.", e);
	            	}
	            editor.putString(message.getTableName(), message.getBoSendRowList().get(rowNumber).getRowMutationDate());
	            editor.commit();
    		}
    	}
    	catch(Exception e)
    	{
    		LogHelper.LogError("ERROR: Perform UPDATE Sync Table mutation date update procedure", e);
    	}
	}

	
	/**
	 * Processes one pushed message. A null message returns false. For SyncTable messages,
	 * rowUpdated is overwritten for each row, so only the last row's result is returned: results
	 * true then false return false, and an empty row list returns false. Other message types
	 * return the result of the Sync mutation date update. A User message then sets
	 * UserListSyncedFlag even when nothing was written, unless the outer catch has already
	 * returned.
	 */
	public static boolean performTableUpdate(BoSendMessage message)
	{
		boolean rowUpdated = false;
		try
		{
			LogHelper.LogDebug("Try performTableUpdate");
			if (message == null) {
	    		return rowUpdated;
	    	}
			if (message.getMessageType().equals("SyncTable"))
			{
				LogHelper.LogDebug("BoPush MESSAGE Identitfied as SyncTable message");

				// Rows run in list order. An exception escaping a row, such as a non-numeric _id,
				// jumps to the outer catch, so the remaining rows are not processed and the
				// previous row's result is returned.
				for (int i = 0; i < message.getBoSendRowList().size(); i++)
		    	{				
		    		rowUpdated = performTableInsertOrUpdateForBoPushRow(message, i);	    				    		
		    		
			    	// Counters and sync dates are advanced only for rows whose write succeeded.
			    	if (rowUpdated) {				    		
			    		performUpdatesReceivedIconNotifications(message);
						performSyncTableUpdate(message, i);
			    	}
		    	}	    	
			}
			else //for SyncTableMutationDate
			{
				LogHelper.LogDebug("BoPush MESSAGE Identitfied as SyncTableMutationDate message");

				try
		    	{
		    		LogHelper.LogDebug("Perform UPDATE Sync Table mutation date update procedure");
		    		long syncRowId = getRecordIdFromSyncTable(message.getTableName());
		    		// -1 means the Sync table has no row for this table name; nothing is written
		    		// and false is returned.
		    		if (syncRowId != -1) {
			    		rowUpdated = performUpdateSyncTableMutationDate(syncRowId, message.getTableMutationDate());
			    		if (rowUpdated) {
							SharedPreferences.Editor editor = AppPreferences.sharedPreferences().edit();
			                try
			                	{
				                // Here the removal and the new value share one try, so a failed
				                // removal also skips storing the new date.
				                editor.remove(message.getTableName());
								editor.commit();
				                editor.putString(message.getTableName(), message.getTableMutationDate());
				                editor.commit();
			                	}catch(Exception e){
									LogHelper.LogError("MAReceiveDAO.performTableUpdate preference editor error.", e);
			                	}
			    		}
		    		}
		    	}catch(Exception e){
		    		LogHelper.LogError("error: Perform UPDATE Sync Table mutation date update procedure", e);
		    	}
			}				
		}catch(Exception e){
			LogHelper.LogError("Error: Try performTableUpdate", e);
			return rowUpdated;
		}
    	try		
    		{ if (message.getTableName().equals("User")) {   			
    			AppPreferences.updateSharedPreferences("UserListSyncedFlag", true);
    		}
		}catch(Exception e){
    			LogHelper.LogError("ERROR: Perform UserListSyncedFlag", e);
		}
		return rowUpdated;
	}

	/**
	 * Converts the mutation date string and stores it as MutationDate of the given Sync table row
	 * 
	 * @param id Sync table row id
	 * @param MutationDate mutation date as string
	 * @return true if the row was updated
	 */
	public static boolean performUpdateSyncTableMutationDate (long id, String MutationDate){
		boolean result = false;
		
		// When DateOp.getDateValue yields null, false is returned without touching the Sync table;
		// otherwise the date is stored in its DateOp.toDbString form.
		Date fullDate = DateOp.getDateValue(MutationDate);
		if (fullDate == null){ return result;}			
		
		try {
			 result = SQLiteDatabaseAdapter.updateRow("Sync",
	 					id,
	 					new String[] { "MutationDate" },
	 					new String[] { DateOp.toDbString(fullDate) });			

		}
		catch (Exception e)
		{
			LogHelper.LogError("Error when performUpdateSyncTableMutationDate", e);
		}
		 
		 return result;
	}
	
	/**
	 * Finds the Sync row for a table name through a bound parameter. It returns the first matching
	 * _id, or -1 when no row matches or the query throws. String.valueOf turns a null name into
	 * the text "null", so that case queries for a table literally named null.
	 */
	public static long getRecordIdFromSyncTable(String TableName){
		long _id = -1;
		String WHERE = "TableName = ?";
		try 
		{
			 Cursor cursor = SQLiteDatabaseAdapter.getDatabase().query(
					 		"Sync",
					 		new String[] {"_id"},
					 		WHERE,
					 		new String[] {String.valueOf(TableName)},
					 		null,
					 		null,
					 		null);
			 boolean moveToFirst = cursor.moveToFirst();
			 if (cursor != null && moveToFirst){
				 try {
					 _id = cursor.getLong(cursor.getColumnIndex("_id"));
				 }catch (Exception e) {
					e.printStackTrace();
				}
			 }
			 // The cursor is closed only on this normal path; an exception thrown earlier skips
			 // the close.
			 cursor.close();
		}
		catch (Exception e)
		{
			LogHelper.LogError("Error when getRecordIdFromSyncTable", e);
		}			
			 
		 return _id;
	}

	/**
	 * Gets the MAReceive row
	 * 
	 * @param simonID
	 * @return the MAReceive row object if found, otherwise null
	 */	
	public static MAReceiveDetailsRow getMAReceiveDetailsRow(long simonID, String condition, String orderby)
	{
		// Picks one of three queries. With a condition, the row must have _id simonID and also
		// satisfy the condition text. With only orderby, there is no WHERE clause, because
		// condition is null there, so simonID is ignored and the ordering decides which row comes
		// first. Otherwise only the _id is matched. Only the first row is read. On a logged
		// exception, the object built so far is returned, which may still be empty.
		MAReceiveDetailsRow MAReceiveDetailsRowObject = new MAReceiveDetailsRow();
		Cursor cursor = null;
		try
		{
			if (condition != null){
				cursor = SQLiteDatabaseAdapter.getDatabase().query(
						"MAReceive",
						new String[] {
							"_id",
							"DeletionDate",
							"MutationDate",
							"Date",
							"Message",
							"Response",
							"ResponseDate",
							"Exception",
							"ExceptionDate",
						},
						"_id = "+simonID + " AND " + condition,
						null,
						null,
						null,
						null);
			} else if (orderby != null) {
				cursor = SQLiteDatabaseAdapter.getDatabase().query(
						"MAReceive",
						new String[] {
							"_id",
							"DeletionDate",
							"MutationDate",
							"Date",
							"Message",
							"Response",
							"ResponseDate",
							"Exception",
							"ExceptionDate",
						},
						condition,
						null,
						null,
						null,
						orderby);
			} else {
				cursor = SQLiteDatabaseAdapter.getDatabase().query(
						"MAReceive",
						new String[] {
							"_id",
							"DeletionDate",
							"MutationDate",
							"Date",
							"Message",
							"Response",
							"ResponseDate",
							"Exception",
							"ExceptionDate",
						},
						"_id = "+simonID,
						null,
						null,
						null,
						null);
			}
			
			
			boolean moveToFirst = cursor.moveToFirst();
			// The four date columns are turned into display text by
			// DateOp.RegionalSettingsTextFormatter; id, message, response and exception are copied
			// as stored.
			if ( cursor != null && moveToFirst ) {
				int index_id = cursor.getColumnIndex("_id");
				int index_deletiondate = cursor.getColumnIndex("DeletionDate");
				int index_mutationdate = cursor.getColumnIndex("MutationDate");				
				int index_date = cursor.getColumnIndex("Date");
				int index_message = cursor.getColumnIndex("Message");
				int index_response = cursor.getColumnIndex("Response");
				int index_response_date = cursor.getColumnIndex("ResponseDate");
				int index_exception = cursor.getColumnIndex("Exception");
				int index_exception_date = cursor.getColumnIndex("ExceptionDate");


					MAReceiveDetailsRowObject.setMAReceiveMessageId(cursor.getString(index_id));
					MAReceiveDetailsRowObject.setMAReceiveDeletionDate(DateOp.RegionalSettingsTextFormatter
							.formatDate(cursor.getString(index_deletiondate)));
					MAReceiveDetailsRowObject.setMAReceiveMutationDate(DateOp.RegionalSettingsTextFormatter
							.formatDate(cursor.getString(index_mutationdate)));

					MAReceiveDetailsRowObject.setMAReceiveDate(DateOp.RegionalSettingsTextFormatter
							.formatDate(cursor.getString(index_date)));
					MAReceiveDetailsRowObject.setMAReceiveMessage(cursor.getString(index_message));
					MAReceiveDetailsRowObject.setMAReceiveResponse(cursor.getString(index_response));
					MAReceiveDetailsRowObject.setMAReceiveResponseDate(DateOp.RegionalSettingsTextFormatter
							.formatDate(cursor.getString(index_response_date)));
					MAReceiveDetailsRowObject.setMAReceiveException(cursor.getString(index_exception));
					MAReceiveDetailsRowObject.setMAReceiveExceptionDate(DateOp.RegionalSettingsTextFormatter
							.formatDate(cursor.getString(index_exception_date)));
						
			}
			else MAReceiveDetailsRowObject = null;
		}
		catch (Exception e)
		{
			LogHelper.LogError("Error thrown when getMAReceiveDetailsRow", e);
		}
		// Closing in its own try after the main block means the cursor is closed after both
		// success and a logged failure; a cursor that was never opened only throws here and is
		// ignored.
		try {
			cursor.close();
		} catch (Exception e){};
		return MAReceiveDetailsRowObject;
	}
	
	/**
	 * Gets the MAReceive row
	 * 
	 * @param simonID
	 * @return the MAReceive row object if found, otherwise an empty row object
	 */	
	public static MAReceiveRow getMAReceiveRow(long simonID)
	{
		// Builds a list summary: the _id, the formatted Date, the Message and a command type from
		// BoPushRowManager.getMesssageType, which always sees the full message. A Message longer
		// than 150 characters is cut to its first 100, so 151 characters become 100 while 150 are
		// kept whole. When no row matches, the empty object is returned.
		MAReceiveRow MAReceiveRowObject = new MAReceiveRow();
		Cursor cursor = null;
		try
		{
			
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"MAReceive",
					new String[] {
						"_id",
						"Date",
						"Message",
					},
					"_id = "+simonID,
					null,
					null,
					null,
					null);
			
			boolean moveToFirst = cursor.moveToFirst();
			if ( cursor != null && moveToFirst ) {
				int index_id = cursor.getColumnIndex("_id");
				int index_date = cursor.getColumnIndex("Date");
				int index_message = cursor.getColumnIndex("Message");
					MAReceiveRowObject.setMAReceiveMessageID(cursor.getString(index_id));
					MAReceiveRowObject.setMAReceiveDate(DateOp.RegionalSettingsTextFormatter
							.formatDate(cursor.getString(index_date)));
					if (cursor.getString(index_message).length()>150)
						MAReceiveRowObject.setMAReceiveMessage(
								cursor.getString(index_message).substring(0, 100));
					else
						MAReceiveRowObject.setMAReceiveMessage(cursor.getString(index_message));
				//check command type
					MAReceiveRowObject.setMAReceiveCommandType(
							BoPushRowManager.getMesssageType(cursor.getString(index_message)));
			}
			cursor.close();
		}
		catch (Exception e)
		{
			// The close above is skipped when an exception is thrown, so the cursor is closed
			// here; a null cursor makes this close throw, and that is printed.
			try {
				cursor.close();
			} catch (Exception ed){
				ed.printStackTrace();
			}
			LogHelper.LogError("Error thrown when getMAReceiveRow", e);
		}
			 
		 return MAReceiveRowObject;
	}
	/**
	 * Returns list of MAReceive row IDs 
	 * 
	 */
	public static ArrayList<Long> getMAReceiveRowsIdList()
	{
		// Collects every MAReceive _id in the order the cursor returns them, since no ordering is
		// requested. Each id is read as text and parsed to a Long. A parse failure ends the loop
		// but keeps the ids already gathered, and an empty table or a failed query gives an empty
		// list.
		ArrayList<Long> MAReceiveRowsIdList = new ArrayList<Long>();
		
		try
		{
			Cursor cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"MAReceive",
					new String[] {
						"_id",
					},
					null,
					null,
					null,
					null,
					null);
			try{
				for(boolean isMAReceiveInList = cursor.moveToFirst(); isMAReceiveInList; isMAReceiveInList = cursor.moveToNext()){
			    {
				    if ( cursor != null && isMAReceiveInList )
				    	{
				    		int index = cursor.getColumnIndex("_id");
				    		MAReceiveRowsIdList.add(Long.parseLong(cursor.getString(index)));
				    	}				
			    }
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			cursor.close();
		}
		catch (Exception e)
		{
			LogHelper.LogError("Error thrown when getUserRowsIdList", e);
		}	  			 
		 return MAReceiveRowsIdList;
	}
}
