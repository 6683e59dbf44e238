/*
 * Reads and filters rows of the Attachments table, and deletes attachment files from the
 * Attachments folder under the config folder. RowData.readData fills a row from a cursor using
 * CURSOR_COLUMNS. The getRow overloads return a RowData with RowId 0 when no row matches or the
 * query fails, and callers detect this with getIsEmpty. The list queries build SQL text by hand
 * and hand it to RowIdOp. cleanUp marks old rows deleted and then deletes each row's file, while
 * cleanUpOrphans deletes files whose name matches no Data value; both stop early once the
 * CountdownWatch reports it is finished.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.common.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/*
    Available methods:

    READ operations:
    getRow                      Get one row of data.

    DELETE operations
    setDeletionDate              Sets deletion date.
    cleanUp                    	marks attachments older than the cleanup threshold as deleted and deletes their files
    cleanUpFile                 delete the file of one attachment
    cleanUpOrphans              delete attachment files without a matching row
*/

public class AttachmentsOp
{
	/**
	 * Substrings searched for in Description to tell history attachments apart, as English and
	 * Dutch pairs; getRowIdListWithSort always tests all four together.
	 */
	public static final String ATTACHMENT_WORKORDER_HISTORY_EN = "Work Orderer History:";
	public static final String ATTACHMENT_WORKORDER_HISTORY_NL = "Werkbon Historie:";
	public static final String ATTACHMENT_SURVEY_HISTORY_EN = "Questionnaire History:";
	public static final String ATTACHMENT_SURVEY_HISTORY_NL = "Vragenlijst Historie:";

	/**
	 * Each constant's name doubles as its SQL column name, except RowId, whose toString gives
	 * "_id".
	 */
	public enum Columns
	{
		RowId { public String toString() { return "_id"; } },
		ExtKey,
		DeletionDate,
		MutationDate,
		DataOwner,
		DataRowId,
		Description,
		FileName,
		Data
	}

	public AttachmentsOp()
	{
	}

	public static class RowData
	{
		private long mRowId;
		private String mExtKey;
		private String mDeletionDate;
		private String mMutationDate;
		private String mDataOwner;
		private long mDataRowId;
		private String mDescription;
		private String mFileName;
		private String mData;

		public long getRowId() { return mRowId; }
		private void setRowId(long value) { mRowId = value; }

		public String getExtKey() { return mExtKey; }
		private void setExtKey(String value) { mExtKey = value; }

		public String getDeletionDate() { return mDeletionDate; }
		private void setDeletionDate(String value) { mDeletionDate = value; }

		public String getMutationDate() { return mMutationDate; }
		private void setMutationDate(String value) { mMutationDate = value; }

		public String getDataOwner() { return mDataOwner; }
		private void setDataOwner(String value) { mDataOwner = value; }

		public long getDataRowId() { return mDataRowId; }
		private void setDataRowId(long value) { mDataRowId = value; }

		public String getDescription() { return mDescription; }
		private void setDescription(String value) { mDescription = value; }

		public String getFileName() { return mFileName; }
		private void setFileName(String value) { mFileName = value; }

		public String getData() { return mData; }
		private void setData(String value) { mData = value; }

		/**
		 * A row counts as new while RowId is 0, the value a RowData keeps until readData fills it.
		 */
		public boolean getIsNew()
		{
			return getRowId() == 0;
		}

		/**
		 * Equality looks only at RowId, so any row whose RowId is 0 counts as empty; this is how
		 * getRow signals that nothing was found.
		 */
		public boolean getIsEmpty()
		{
			return equals( new RowData() );
		}

		private RowData()
		{
		}

		/**
		 * Equality and hashCode both depend on RowId alone, which keeps them consistent in
		 * hash-based collections.
		 */
		@Override
		public boolean equals( Object other )
		{
			if((other == null) || !(other instanceof RowData)) return false;
			if (other == this) return true;
			if (other.getClass() != getClass()) return false;
			final RowData rowOther = (RowData)other;
			EqualsBuilder equalsBuilder = new EqualsBuilder();
			equalsBuilder.append(getRowId(), rowOther.getRowId());
			return equalsBuilder.isEquals();
		}

		@Override
		public int hashCode()
		{
			HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
			hashCodeBuilder.append(getRowId());
			return hashCodeBuilder.toHashCode();
		}

		/**
		 * Looks up each column by name, so the cursor must carry every column in CURSOR_COLUMNS;
		 * for a missing column getColumnIndex returns -1.
		 */
		private void readData(Cursor cursor)
		{
			setRowId( cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString())) );
			setExtKey( cursor.getString(cursor.getColumnIndex(Columns.ExtKey.toString())) );
			setDeletionDate( cursor.getString(cursor.getColumnIndex(Columns.DeletionDate.toString())) );
			setMutationDate( cursor.getString(cursor.getColumnIndex(Columns.MutationDate.toString())) );
			setDataOwner( cursor.getString(cursor.getColumnIndex(Columns.DataOwner.toString())) );
			setDataRowId( cursor.getLong(cursor.getColumnIndex(Columns.DataRowId.toString())) );
			setDescription( cursor.getString(cursor.getColumnIndex(Columns.Description.toString())) );
			setFileName( cursor.getString(cursor.getColumnIndex(Columns.FileName.toString())) );
		    setData( cursor.getString(cursor.getColumnIndex(Columns.Data.toString())) );
		}

		/**
		 * Projection that both getRow overloads pass to query, matching the columns readData
		 * reads.
		 */
		private static final String[] CURSOR_COLUMNS =
			{
				Columns.RowId.toString(),
				Columns.ExtKey.toString(),
				Columns.DeletionDate.toString(),
				Columns.MutationDate.toString(),
				Columns.DataOwner.toString(),
				Columns.DataRowId.toString(),
		        Columns.Description.toString(),
				Columns.FileName.toString(),
				Columns.Data.toString()
		};
	}

 	/**
 	 * Fetches by primary key; rowId is a long, so it is concatenated directly. The result is never
 	 * null: it is an empty RowData when nothing matches or when an exception is logged.
 	 */
 	public static RowData getRow( long rowId )
	{
		Cursor cursor = null;
		RowData rowData = new RowData();
		String sqlWhere = Columns.RowId.toString() + " = " + Long.toString(rowId);
		try
		{
			cursor = SQLiteDatabaseAdapter.getDatabase().query( "Attachments", RowData.CURSOR_COLUMNS, sqlWhere, null, null, null, null );
			if( (cursor != null) && cursor.moveToFirst() )
			{
				rowData.readData( cursor );
			}
		}
		catch( Exception ex )
		{
			LogHelper.LogError( "AttachmentsOp.getRow(id) error.", ex );
		}
		finally
		{
            if( cursor != null )
				cursor.close();
		}
		return rowData;
	}

 	/**
 	 * Finds the row whose Data column equals the file name, which is bound as a query parameter;
 	 * cleanUpOrphans uses this to test whether a file on disk still has a row. Only the first
 	 * match is read.
 	 */
 	public static RowData getRow( String encryptedFileName )
	{
		Cursor cursor = null;
		RowData rowData = new RowData();
		String sqlWhere = Columns.Data.toString() + " = ?";
		try
		{
			cursor = SQLiteDatabaseAdapter.getDatabase().query( "Attachments", RowData.CURSOR_COLUMNS, sqlWhere, new String[] { encryptedFileName }, null, null, null );
			if( (cursor != null) && cursor.moveToFirst() )
			{
				rowData.readData( cursor );
			}
		}
		catch( Exception ex )
		{
			LogHelper.LogError( "AttachmentsOp.getRow(encryptedFileName) error.", ex );
		}
		finally
		{
			if( cursor != null )
				cursor.close();
		}
		return rowData;
	}

    /**
     * ORs together one (DataRowId, DataOwner) condition per map entry, with owner as key and row
     * id as value, doubling single quotes in the owner. For example, {"Job": 5} gives ((DataRowId
     * = 5 AND DataOwner = 'Job')). An empty map leaves the where text empty. Results are ordered
     * by RowId, newest first.
     */
    public static List<RowIdOp.RowData> getRowIdList(Map<String, Long> attachments)
    {
        String sqlWhere = "";
        for(Map.Entry<String, Long> key : attachments.entrySet())
        {
        	if(!sqlWhere.isEmpty())
        		sqlWhere += " OR ";
        	sqlWhere += "(" + Columns.DataRowId.toString() + " = " + Long.toString(key.getValue())
					+ " AND " + Columns.DataOwner.toString() + " = '" + key.getKey().replace("'", "''") + "')";
        }

        if(!sqlWhere.isEmpty())
        	sqlWhere = "(" + sqlWhere + ")";

    	return RowIdOp.getRowList( "Attachments", sqlWhere, Columns.RowId.toString() + " DESC" );
    }

	/**
	 * Same query with both history flags off.
	 */
	public static List<RowIdOp.RowData> getRowIdListWithSort(Map<String, Long> attachments, String sort,
			String order, String sortDirection, HashMap<String, String> col)
	{
		return getRowIdListWithSort(attachments, sort, order, sortDirection, col, false, false);
	}

	/**
	 * Builds one SELECT of _id and MutationDate over live rows, adding filters in this order:
	 * valid id, not deleted, owner pairs, optional history include or exclude, per-column filters
	 * from col, then ordering. Returns null when the query throws.
	 */
	public static List<RowIdOp.RowData> getRowIdListWithSort( Map<String, Long> attachments, String sort,
			String order, String sortDirection, HashMap<String, String> col, boolean filterOnattsToShowOnlyHistory,
			boolean filterOutHistoryAttachments)
	{
		StringBuilder builder = new StringBuilder();
	    builder.append("SELECT A.[_id], A.[MutationDate] ");

		builder.append("FROM [Attachments] A ");

		builder.append(" WHERE ");

		builder.append( DatabaseUtils.GENERIC_VALID_ID.replace("_id","A.[_id]"));

		// Rows whose DeletionDate lies before this 1925 literal count as not deleted;
		// setDeletionDate replaces the value with the current time, which moves a row out of these
		// queries.
		builder.append(" AND " + "DATETIME(A.[DeletionDate]) < DATETIME('1925-01-01T00:00:00.000')");

		String sqlWhere = "";
		for( Map.Entry<String, Long> key : attachments.entrySet())
        {
            if( !sqlWhere.isEmpty() )
            	sqlWhere += " OR ";
            sqlWhere += "(" + Columns.DataRowId.toString() + " = " + Long.toString( key.getValue() )
            		+ " AND " + Columns.DataOwner.toString() + " = '" + key.getKey().replace("'", "''") + "')";
        }
		if( !sqlWhere.isEmpty() ) builder.append(" AND " + "(" + sqlWhere + ")" );

		// The two flags add opposite conditions, so with both true no Description can match and
		// the result is empty.
		if(filterOnattsToShowOnlyHistory)
		{
			builder.append(" AND ");
			builder.append("(A.[Description] LIKE '%"+ATTACHMENT_WORKORDER_HISTORY_NL+"%'");
			builder.append(" OR A.[Description] LIKE '%"+ATTACHMENT_WORKORDER_HISTORY_EN+"%'");
			builder.append(" OR A.[Description] LIKE '%"+ATTACHMENT_SURVEY_HISTORY_NL+"%'");
			builder.append(" OR A.[Description] LIKE '%"+ATTACHMENT_SURVEY_HISTORY_EN+"%')" );
		}

		if(filterOutHistoryAttachments)
		{
			builder.append(" AND ");
			builder.append("(A.[Description] NOT LIKE '%"+ATTACHMENT_WORKORDER_HISTORY_NL+"%'");
			builder.append(" AND A.[Description] NOT LIKE '%"+ATTACHMENT_WORKORDER_HISTORY_EN+"%'");
			builder.append(" AND A.[Description] NOT LIKE '%"+ATTACHMENT_SURVEY_HISTORY_NL+"%'");
			builder.append(" AND A.[Description] NOT LIKE '%"+ATTACHMENT_SURVEY_HISTORY_EN+"%')" );
		}

		// Entries whose value is empty add no condition. Table "Attachments" becomes the alias A,
		// and any other table name is quoted as given.
		if(col != null)
		{
		for (Map.Entry<String, String> entry : col.entrySet())
		{
		    // key format: Table.Column.Type
		    String cx = entry.getKey();
		    String val = entry.getValue();
		    if(val.length() > 0)
		    {
		    	// Missing key parts become empty strings, and an empty type falls to the default
		    	// LIKE branch.
		    	String[] cxs = cx.split("\\.");

		        String table = cxs.length > 0 ? cxs[0] : "";
		        String cn = cxs.length > 1 ? cxs[1] : "";
		        String typ = cxs.length > 2 ? cxs[2] : "";

		        if(table.equals("Attachments"))
					table = "A";

		        String column = quoteIdentifier(table) + "." + quoteIdentifier(cn);

		        switch(typ)
		        {
		        // Makes a date filter cover a whole day: a value parsed as 14 March gives a start
		        // of DateOp's string for that parsed time and an end of 23:59:59.999 on the same
		        // day. If parsing throws, the error is logged and the raw text serves as both
		        // bounds.
		        case("DateTime"):

		        	String StartDate = val;
		    		try
		    		{
		    			Date dvStart = DateOp.getDateValue(val);
		    			StartDate = DateOp.toDbString(dvStart);

		    			Calendar endDate = Calendar.getInstance();
		    	        endDate.setTime(dvStart);
		    	        endDate.set(Calendar.HOUR_OF_DAY, 23);
		    	        endDate.set(Calendar.MINUTE, 59);
		    	        endDate.set(Calendar.SECOND, 59);
		    	        endDate.set(Calendar.MILLISECOND, 999);

		    			val = DateOp.toDbString(endDate.getTime());

		    		}
		    		catch(Exception ex)
		    		{
		    			LogHelper.LogError("Error when filtering based on DateTime", ex);
		    		}

		    		builder.append(" AND " + "DATETIME(" + column + ") >= DATETIME('"+StartDate.replace("'", "''")+"')" );
		    		builder.append(" AND " + "DATETIME(" + column + ") <= DATETIME('"+val.replace("'", "''")+"')" );

		    		break;
		        // Splits the text on whitespace and requires every word to appear, in any order:
		        // "pump room" adds LIKE '%pump%' and LIKE '%room%'.
		        case("TextView"):
		        	String[] parts = val.split("\\s+");
		        	for(String p:parts){
		        		builder.append(" AND " + column + " LIKE '%"+p.replace("'", "''")+"%'" );
					}
					break;
		        // Any other type matches the whole value as one substring.
		        default:
					builder.append(" AND " + column + " LIKE '%"+val.replace("'", "''")+"%'" );
		        }
		    }
		}
		}

		// Ordering requires both sort and order to be non-empty, yet only order names the column,
		// prefixed with alias A. The direction is kept only when it reads DESC or ASC, ignoring
		// case; otherwise it is left out and SQLite's default ascending order applies.
		if(!sort.isEmpty() && !order.isEmpty())
		{
			String direction = "";
			if(sortDirection != null)
			{
				String trimmedDirection = sortDirection.trim();
				if(trimmedDirection.equalsIgnoreCase("DESC"))
					direction = "DESC";
				else if(trimmedDirection.equalsIgnoreCase("ASC"))
					direction = "ASC";
			}
			builder.append(" ORDER BY A." + quoteIdentifier(order) + " " + direction);
		}

		List<RowIdOp.RowData> result = new ArrayList<RowIdOp.RowData>();
		try
		{
			result = RowIdOp.getRowListCustom(builder.toString());
		}
		catch(Exception ex)
		{
			LogHelper.LogError("AttachmentsOp.getRowIdListWithSort exception while collecting attachment rowid list", ex);
			result = null;
		}

        return result;
	}

	/**
	 * Wraps a name in double quotes and doubles any inner ones, so Da"ta becomes "Da""ta".
	 */
	private static String quoteIdentifier(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Lists each distinct DataOwner among valid, undeleted rows in ascending order. Returns an
	 * empty list when there are none and null when the query fails.
	 */
	public static ArrayList<String> getDistinctDataOwner()
	{
		StringBuilder builder = new StringBuilder();
	    builder.append("SELECT DISTINCT A.[DataOwner] ");

		builder.append("FROM [Attachments] A ");

		builder.append(" WHERE ");

		builder.append( DatabaseUtils.GENERIC_VALID_ID.replace("_id","A.[_id]"));

		builder.append(" AND " + "DATETIME(A.[DeletionDate]) < DATETIME('1925-01-01T00:00:00.000')");

		builder.append(" ORDER BY A.[DataOwner] ");

		ArrayList<String> result = new ArrayList<String>();
		Cursor cursor = null;
		try
		{
			cursor = SQLiteDatabaseAdapter.getDatabase().rawQuery(builder.toString(), null);

			if( (cursor != null) && cursor.moveToFirst() )
			{
				do
				{
					// Column 0 is DataOwner, the only selected column.
					result.add( cursor.getString(0) );
				} while( cursor.moveToNext() );
			}
		}
		catch(Exception ex)
		{
			LogHelper.LogError("AttachmentOp.getDistinctDataOwner exception while collecting data owner list", ex);
			result = null;
		}
		finally
		{
			if( cursor != null )
				cursor.close();
		}

        return result;
	}

	/**
	 * Stamps DeletionDate with the local current time, after which the row fails the before-1925
	 * test used by the list queries. Errors are logged, not thrown.
	 */
	public static void setDeletionDate( long rowId )
	{
		try
        {
			String sqlQuery = "UPDATE Attachments SET "+ Columns.DeletionDate.toString() +"=DATETIME('now','localtime')" +
                    " WHERE "+Columns.RowId.toString()+"="+rowId;
			SQLiteDatabaseAdapter.getDatabase().execSQL(sqlQuery);
		}
		catch(Exception ex)
		{
			LogHelper.LogError("Error thrown at AttachmentOp.setDeletionDate",ex);
		}
	}

	/**
	 * Picks up to 500 undeleted rows, oldest MutationDate first, whose MutationDate is at or
	 * before date('now', minus the settings' threshold hours). That date has no time part, so a
	 * threshold of 48 compares against midnight two days back. Each picked row is marked deleted
	 * and its file removed. Returns true when the work is done or the watch runs out, and false on
	 * failure. Because the method is synchronized on the class, it never runs at the same time as
	 * cleanUpFile or cleanUpOrphans.
	 */
	public static synchronized boolean cleanUp( CountdownWatch watch )
	{
		try
        {
			String sqlSelect = " SELECT " + Columns.RowId.toString() + " FROM Attachments WHERE " +
                    "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')" +
                    " AND " + Columns.MutationDate.toString() + " <= date('now','-" +
                    GeneralSettingsOp.getRow().getWorkorderAndPlanningsCleanupThresholdInHours() + " hours')" +
                    " ORDER BY " + Columns.MutationDate.toString() + " LIMIT 500 ";

            LogHelper.LogDebug( "Attachment cleanUp. Select Query: " + sqlSelect);

			List<RowIdOp.RowData> result = new ArrayList<RowIdOp.RowData>();
			try
			{
				result = RowIdOp.getRowListCustom(sqlSelect);
			}
			catch(Exception ex)
			{
				LogHelper.LogError("AttachmentsOp.cleanUp exception while collecting attachment rowid list", ex);
				return false;
			}
            LogHelper.LogDebug("Attachment cleanUp. Number of attachments found: " + result.size());
			for(RowIdOp.RowData rowId : result)
			{
				// The watch is checked before each row, so any row that is started gets both
				// steps. Rows not reached stay undeleted and are picked again on a later run.
				if( watch.getIsFinished() ) return true;
				LogHelper.LogDebug("Attachment cleanUp. Setting DeletionDate for: " + rowId.getRowId());
				setDeletionDate( rowId.getRowId() );

				LogHelper.LogDebug("Attachment cleanUp. Storage Delete for: " + rowId.getRowId());
				// getRow filters only by id, so the row just marked deleted is still read back to
				// supply its Data file name.
				cleanUpFile( getRow(rowId.getRowId()) );
			}
		}
		catch(Exception ex)
		{
			LogHelper.LogError("Error thrown at AttachmentOp.cleanUp",ex);
			return false;
		}

		return true;
	}

	/**
	 * Deletes the file named by the row's Data under the config folder's Attachments directory.
	 * Returns true only if that file existed and was deleted; a null row, a missing file or an
	 * exception gives false.
	 */
	public static synchronized boolean cleanUpFile( RowData row )
	{
		boolean result = false;
		if( row == null ) return result;
		try
        {
            LogHelper.LogDebug("Attachment cleanUpFile. Storage Delete for: " + row.getData());
            File file = new File(ConfigFileUtils.getConfigFolder() + "/Attachments/" + row.getData());
            result = false;
            if (file.exists()) result = file.delete();
            LogHelper.LogDebug("Attachment cleanUpFile. Storage Delete success?: " + result);
		}
		catch(Exception ex)
		{
			LogHelper.LogError("Error thrown at AttachmentsOp.cleanUpFile",ex);
		}

		return result;
	}

	/**
	 * Deletes each file in the Attachments folder that no row names in Data. Rows already marked
	 * deleted still count as matches, because getRow ignores DeletionDate. Returns false if any
	 * deletion fails or an exception occurs; a missing folder or an empty folder gives true. The
	 * loop stops once the watch finishes.
	 */
	public static synchronized boolean cleanUpOrphans( CountdownWatch watch )
	{
		boolean result = true;
		try
		{
		    LogHelper.LogDebug("Attachment cleanUpOrphans called");
			File folder = new File(ConfigFileUtils.getConfigFolder().getPath() + "/Attachments");
			if(folder.exists())
			{
				File[] files = folder.listFiles();
				if(files != null && files.length > 0 )
				{
	                LogHelper.LogDebug("Attachment cleanUpOrphans. files found: " + files.length);
					for (File file : files)
					{
						if(watch.getIsFinished()) break;
                        if(getRow(file.getName()).getIsEmpty())
						{
                            LogHelper.LogDebug("Attachment cleanUpOrphans. orphan found: " + file.getName());
                            // The delete is evaluated before the &&, so each orphan is still
                            // deleted after an earlier failure, and any single failure keeps the
                            // result false.
                            result = file.delete() && result;
						}
					}
				}
				else
				{
					LogHelper.LogDebug("Attachment cleanUpOrphans. NO files found");
				}
			}
		}
		catch(Exception ex)
		{
			LogHelper.LogError("Error thrown at AttachmentsOp.cleanUpOrphans",ex);
			result = false;
		}

		return result;
	}
}
