/*
 * Returns the help text stored in MAHelp for an activity name. It gives the first matching row's
 * HelpContent, or an empty string when nothing matches or an error occurs.
 */
package com.dalnolia.dao.impl;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;

public class MAHelpDAO {

	public static String getMAHelpData(String className){
		String mContent = "";
		Cursor c = null;
		try {
			c = SQLiteDatabaseAdapter.getDatabase().query("MAHelp", new String[] {"HelpContent"}, "ActivityName = ?", new String[] {className}, null, null, null);
			// Only the first matching row is read, and the cursor is closed in the finally block.
			final boolean movedToFirst = c.moveToFirst();
			if (c != null && movedToFirst){
				try {
					mContent = c.getString(c.getColumnIndex("HelpContent"));
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			LogHelper.LogError("Error when getMAHelpData", e);
		} finally {
			if (c != null)
				c.close();
		}
		return mContent;
	}
	
}
