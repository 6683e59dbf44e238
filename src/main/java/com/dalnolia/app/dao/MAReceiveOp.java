/*
 * Deletes rows of the MAReceive table whose Date is more than 600 minutes old. It works in passes
 * of at most 100 rows, and stops once a pass deletes nothing or the watcher reports finished. It
 * returns true only when no exception escaped the loop.
 */
package com.dalnolia.app.dao;

import android.util.Log;

import com.dalnolia.app.common.LogHelper;

public class MAReceiveOp 
{
	//COLUMNS
	private enum Columns {
		RowId { @Override public String toString()  { return ("_id"); } },
		ExtKey,
		DeletionDate,
		MutationDate,
		Date,
		Message,
		Response,
		ResponseDate,
		Exception,
		ExceptionDate
	}
	
	/**
	 * Synchronized on the class, so concurrent cleanups run one after another rather than deleting
	 * from the same table at once.
	 */
	public static synchronized boolean cleanUp(CountdownWatch watcher)
	{
		Log.i(MAReceiveOp.class.getName(), "cleanUp started.");
		boolean bResult = false;
		try
		{
			String sRecictionsSelect = String.format(" SELECT %1$s FROM %2$s ", Columns.RowId.toString(), "MAReceive" );
			// The cutoff is local now minus 600 minutes: at 18:00 a row dated 07:59 is removed and
			// one dated 08:01 is kept.
			String sRestrictions = String.format(" WHERE DATETIME(%1$s) < DATETIME('now','localtime','-600 minutes') ", Columns.Date.toString() );
			// Each pass takes only the 100 highest matching ids.
			String sLimit = String.format(" ORDER BY %1$s DESC LIMIT 100", Columns.RowId.toString());

			String sSelection = String.format(" %1$s IN ( %2$s ) ", Columns.RowId.toString(), sRecictionsSelect + sRestrictions + sLimit );

			// delete in batches of 100 until nothing is left or time runs out
			int iCount = 0;
			// Being a do-while, one pass always runs, even if the watcher is already finished.
			do
			{
				iCount = SQLiteDatabaseAdapter.getDatabase().delete("MAReceive", sSelection, null);
				Log.i(MAReceiveOp.class.getName(), "cleanUp removed: " + iCount );	
			}
			while( iCount > 0 && !watcher.getIsFinished()  );
				
			// Still true when the watcher ended the loop with stale rows left.
			bResult = true;
		}
		catch(Exception e)
		{
			LogHelper.LogError("MAReceiveOp.cleanUp exception. Error thrown deleting MAReceived rows.", e);
		}

		Log.i(MAReceiveOp.class.getName(), "cleanUp finished.");
		return bResult;
	}
	
}
