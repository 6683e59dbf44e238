package com.dalnolia.app.dao;

import android.database.Cursor;

import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.util.XmlHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the synced RuntimeSetting table: one row per setting, found by its Key column.
 */
public class RuntimeSettingOp
{
	/**
	 * The constant names are the stored keys.
	 */
	public enum RuntimeSettingKeys
	{
		HtmlAccordingSimon2, ItemPriceData, ItemPriceShow, MACalendarDaysRange, MASuppressAskSignature,
		MASuppressCalendarCreateNewPlanning, MASuppressCalendarWeekView, MASuppressViewPlanningColleagues,
		MenuAuthorizationData, MenuAuthorizationShow, PlanBoardContentRectangle, UsedItemQuantityAllowDecimals, VATStrategy
	}

	/**
	 * The constant names are the stored values of the VATStrategy setting.
	 */
	public enum VATStrategy
	{
		NoVATUsed, DefinedPriceIsExcludingVAT, DefinedPriceIsIncludingVAT
	}

	private static final String TABLE_NAME = DatabaseUtils.RUNTIME_SETTING_TABLE;
	private static final String[] CURSOR_COLUMNS = { SQLiteDatabaseAdapter.KEY_ROWID, "MutationDate", "Value" };
	private static final String CACHE_KEY = "com.dalnolia.app.dao.RuntimeSettingOp.";

	public static class RowData
	{
		private long mRowId;
		private String mMutationDate = "";
		private String mValue = "";

		private RowData()
		{
		}

		public long getRowId() { return mRowId; }
		public String getMutationDate() { return mMutationDate; }
		public String getValue() { return mValue; }

		/**
		 * A missing setting has row id 0, so it is both new and empty.
		 */
		public boolean getIsNew() { return mRowId == 0; }
		public boolean getIsEmpty() { return mRowId == 0; }

		private void readData(Cursor cursor)
		{
			mRowId = cursor.getLong(cursor.getColumnIndex(CURSOR_COLUMNS[0]));
			mMutationDate = StringUtils.defaultString(cursor.getString(cursor.getColumnIndex(CURSOR_COLUMNS[1])));
			mValue = StringUtils.defaultString(cursor.getString(cursor.getColumnIndex(CURSOR_COLUMNS[2])));
		}
	}

	/**
	 * Read on every call. Never null: a missing or deleted setting, or a failed query, gives an
	 * empty row with value "".
	 */
	public static RowData getRow(RuntimeSettingKeys key)
	{
		RowData row = new RowData();
		Cursor cursor = null;
		try
		{
			cursor = SQLiteDatabaseAdapter.getDatabase().query(TABLE_NAME, CURSOR_COLUMNS,
					"Key = ? AND " + DatabaseUtils.GENERIC_NOT_DELETED, new String[] { key.name() }, null, null, SQLiteDatabaseAdapter.KEY_ROWID + " DESC");
			if (cursor != null && cursor.moveToFirst())
				row.readData(cursor);
		}
		catch (Exception ex)
		{
			LogHelper.LogError("RuntimeSettingOp.getRow exception.", ex);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return row;
	}

	/**
	 * "Yes" and "No" in any case; any other value, or no setting, gives the default.
	 */
	public static boolean getYesNoValue(RuntimeSettingKeys key, boolean defaultValue)
	{
		return getYesNoValue(key, defaultValue, false);
	}

	/**
	 * With useCache the value last read for this key is used, so screens that ask often do not
	 * query each time; the two-argument form always reads and refreshes that value.
	 */
	public static boolean getYesNoValue(RuntimeSettingKeys key, boolean defaultValue, boolean useCache)
	{
		RowData row = useCache ? (RowData) CacheStore.get(CACHE_KEY + key.name()) : null;
		if (row == null)
		{
			row = getRow(key);
			CacheStore.set(CACHE_KEY + key.name(), row);
		}

		String value = row.getValue().trim();
		if (value.equalsIgnoreCase("Yes"))
			return true;
		if (value.equalsIgnoreCase("No"))
			return false;
		return defaultValue;
	}

	/**
	 * The PlanBoardContentRectangle layout: Row elements, each with a Table (empty for literal
	 * text), a Value (a column of that table, or the text) and an optional NewLine (1, true or yes).
	 */
	public static class PlanBoardFormat
	{
		private final List<PlanBoardFormatRow> mRows = new ArrayList<PlanBoardFormatRow>();

		private PlanBoardFormat()
		{
		}

		public List<PlanBoardFormatRow> getRows() { return mRows; }

		/**
		 * Null for blank or unparsable text.
		 */
		public static PlanBoardFormat fromXmlString(String xml)
		{
			if (StringUtils.isBlank(xml))
				return null;

			Document document = XmlHelper.parseXml(xml);
			if (document == null)
				return null;

			PlanBoardFormat format = new PlanBoardFormat();
			NodeList rows = XmlHelper.getElements("Row", document.getDocumentElement());
			for (int i = 0; rows != null && i < rows.getLength(); i++)
			{
				Element row = (Element) rows.item(i);
				String newLine = XmlHelper.getElementData(XmlHelper.getElement("NewLine", row)).trim();
				format.mRows.add(new PlanBoardFormatRow(
						XmlHelper.getElementData(XmlHelper.getElement("Table", row)).trim(),
						XmlHelper.getElementData(XmlHelper.getElement("Value", row)),
						newLine.equals("1") || newLine.equalsIgnoreCase("true") || newLine.equalsIgnoreCase("yes")));
			}
			return format;
		}
	}

	public static class PlanBoardFormatRow
	{
		private final String mTable;
		private final String mValue;
		private final boolean mNewLine;

		private PlanBoardFormatRow(String table, String value, boolean newLine)
		{
			mTable = table;
			mValue = value;
			mNewLine = newLine;
		}

		public String getTable() { return mTable; }
		public String getValue() { return mValue; }
		public boolean getNewLine() { return mNewLine; }
	}
}
