/*
 * Looks up the translation stored for a tag and language in the Translations table and falls back
 * to a caller-supplied default when there is none. translate calls the private getRow, which
 * always returns a RowData and leaves its row id at 0 when nothing matched; translate uses that id
 * to choose between the stored text and the default.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.common.LogHelper;

/**
 * Translation objects Data Access Object.  operations for the Translations table.
 */
public class TranslationsOp
{

	public enum TranslationsColumns
	{
		RowId {
			@Override
			public String toString()
			{
				return "_id";
			}
		},
		MutationDate,
		Tag,
		TagTranslation,
		Language,
	}

	
	
	
	/**
	 * For example, with no row for the tag in the given language, getRow leaves the row id at 0,
	 * so defValue is returned and the miss is logged. A matched row returns its TagTranslation,
	 * even when that value is null.
	 */
	public static String translate(String tag, String defValue, String language){
		String retVal = defValue;
		TranslationsOp.RowData row = getRow(tag, language);
		if (row != null && row.getRowId() > 0){
			retVal = row.getTagTranslation();
		}
		else{
			String log = "Translation missing for " +tag + " - " + defValue;
			LogHelper.printTranslationLog(log);
		}
		return retVal;
	}
	
	
	
	
	
	
	private static RowData getRow(String tag, String language){
		TranslationsOp.RowData rowData = new TranslationsOp.RowData();

		// Tag and language are bound through ? placeholders in whereArgs rather than being joined
		// into the SQL text.
		String where = TranslationsColumns.Tag.toString() + " = ? AND " + TranslationsColumns.Language + " = ?";
		String[] whereArgs = new String[] { tag, language };
		
		
		Cursor cursor = null;
		try
		{
			cursor = SQLiteDatabaseAdapter.getDatabase().query(
					"Translations", RowData.CURSOR_COLUMNS_TRANSLATIONS, where, 
					whereArgs, null, null, null);

			// Only the first matching row is read when several rows share the tag and language.
			if (cursor != null && cursor.moveToFirst())
			{
				rowData.readData(cursor);
			}
			cursor.close();
		}
		catch (Exception ex)
		{
			LogHelper.LogError("Error thrown when getRow", ex);
		}
		finally
		{
			// The cursor is already closed when the try block finishes, so this closes it only
			// when an exception stopped the try early.
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		
		return rowData;
	}
	
	
	
	public static class RowData
	{
		private static final String[] CURSOR_COLUMNS_TRANSLATIONS = {
		
			TranslationsColumns.RowId.toString(),
			TranslationsColumns.MutationDate.toString(),
			TranslationsColumns.Tag.toString(),
			TranslationsColumns.TagTranslation.toString(),
			TranslationsColumns.Language.toString(),
		
		};
		
		
		private long mRowId;
		private String mMutationDate;
		private String mTag;
		private String mTagTranslation;
		private String mLanguage;
		
		public long getRowId(){return mRowId;}
		private void  setRowId(long rowId){mRowId = rowId;}
		
		public String getMutationDate(){return mMutationDate;}
		private void  setMutationDate(String mutationDate){mMutationDate = mutationDate;}
		
		public String getTag(){return mTag;}
		private void  setTag(String tag){mTag = tag;}
		
		public String getTagTranslation(){return mTagTranslation;}
		private void  setTagTranslation(String tagTranslation){mTagTranslation = tagTranslation;}
		
		public String getLanguage(){return mLanguage;}
		private void  setLanguage(String language){mLanguage = language;}
		
		
		
		
		
		
		
		
		/**
		 * There is no -1 check on the column index; each column read here is listed in
		 * CURSOR_COLUMNS_TRANSLATIONS, so the query always returns it.
		 */
		private void readData(Cursor cursor)
		{
			setRowId(cursor
					.getLong(cursor.getColumnIndex(TranslationsColumns.RowId.toString())));

			setMutationDate(cursor.getString(cursor
					.getColumnIndex(TranslationsColumns.MutationDate.toString())));
			
			setTag(cursor.getString(cursor
					.getColumnIndex(TranslationsColumns.Tag.toString())));
			
			setTagTranslation(cursor.getString(cursor
					.getColumnIndex(TranslationsColumns.TagTranslation.toString())));

			setLanguage(cursor.getString(cursor
					.getColumnIndex(TranslationsColumns.Language.toString())));

		}
		
		
	}
	
	
}
