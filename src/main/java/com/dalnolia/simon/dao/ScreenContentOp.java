package com.dalnolia.simon.dao;

import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;

public class ScreenContentOp {
	/**
	 * Count the number of Rows in the ScreenContent table.
	 * 
	 * @return int Count of all records in the ScreenContent
	 */
	public static int CountTableRows() {
		// Any exception is logged and reported as 0, so 0 also means the count failed.
		try{
			return SQLiteDatabaseAdapter.countTableRows("ScreenContent");
		}catch(Exception e){
			LogHelper.LogError("Error thrown at ScreenContentOp.CountTableRows ",e);
		}
		return 0;
 
	}

}
