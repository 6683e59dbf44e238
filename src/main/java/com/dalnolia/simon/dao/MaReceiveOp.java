/*
 * Reads the newest mutation date from the MAReceive table and purges stale rows in two phases: it
 * marks them with a deletion date, then deletes marked rows in batches that a countdown can cut
 * short.
 */
package com.dalnolia.simon.dao;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.CountdownWatch;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;

import java.util.Date;

public class MaReceiveOp {

	/**
	 * Falls back to DateOp.EMPTY_DATE when no row exists, the date does not parse, or the query
	 * throws; the cursor is closed in every case.
	 */
	public static Date getLastReceived() {
		Date lastReceived = DateOp.EMPTY_DATE;
		
		Cursor c = null;
		
		try {		
            c  = SQLiteDatabaseAdapter.getDatabase().query("MAReceive", new String[] { "MutationDate" }, null, null, null, null, " _id DESC LIMIT 1 ");

            if (c != null && c.moveToFirst()) {
            	String s = c.getString(0);
            	
                Date date = DateOp.getDateValue(s);
                if (date != null)
                	lastReceived = date;
            }			
         		
		}
		catch (Exception e) {
		    LogHelper.LogError("MaReceiveOp.getLastRow exception." , e);
		}		
		finally {
			if (c != null) c.close();
		}		
		
		return lastReceived;
	}	
	
	public synchronized static boolean cleanUp(CountdownWatch cdc) {
	    boolean result = false;
	    
		// Rows whose ResponseDate is over 600 minutes (10 hours) old are marked; a DeletionDate
		// before 1925 counts as not yet marked.
		try {		
			// first mark old rows as deleted
			SQLiteDatabaseAdapter.getDatabase().execSQL("UPDATE MAReceive SET DeletionDate = DATETIME('now','localtime') " +
								            	" WHERE DATETIME(ResponseDate) < DATETIME('now','localtime','-600 minutes') " +
								            	" AND DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')");

			// delete rows in batches
			String whereClause = String.format(" _id IN ( %1$s )", " SELECT _id FROM MAReceive WHERE DATETIME(DeletionDate) > DATETIME('1925-01-01T00:00:00') ORDER BY _id LIMIT 100 ");
			// Each pass deletes at most 100 marked rows, lowest _id first. True is returned even
			// when the watch stops the loop early.
			while (SQLiteDatabaseAdapter.getDatabase().delete("MAReceive", whereClause, null) > 0) {		
				if (cdc.getIsFinished()) break;
			}
	         
            result = true;
		}
		catch (Exception e) {
		    LogHelper.LogError("MAReceiveOp.cleanUp exception." , e);
		}		
	    
		return result;
	}
	
}
