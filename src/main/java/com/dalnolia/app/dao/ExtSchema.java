/*
 * Reads the ExtSchema table, which describes the extension columns of one storage table, and turns
 * the raw stored strings of such a column into display text. GetSchema returns the definitions
 * whose DeletionDate lies before the cutoff, and GetMASchema narrows that set to rows whose
 * ViewOnMobile is Yes. Each row becomes an ExtSchema with final fields. On an instance, getUIValue
 * and getSimonUIValue parse a value according to dbDataType through getTypedValue and then format
 * it. The two methods differ only in the date formatting they call.
 */
package com.dalnolia.app.dao;

import android.database.Cursor;
import android.text.TextUtils;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExtSchema {

    /**
     * All public fields are filled once from a cursor row in the constructor.
     */
    public final long rowId;
    public final String uiColLabel;
    public final String dbStorageTableName;
    public final String dbColName;
    public final String dbDataType;
    /**
     * True only when the stored text is "Yes", ignoring case; null or any other text gives false.
     */
    public final boolean viewOnMobile;

    private enum Columns {
        RowId {
            public String toString() {
                return "_id";
            }
        },
        ExtKey, UIColLabel, DbStorageTableName, DbColName, DbDataType, ViewOnMobile;
    }

    private static final String[] CURSOR_COLUMNS =
            new String[]{Columns.RowId.toString(), Columns.ExtKey.toString(),
                    Columns.UIColLabel.toString(), Columns.DbStorageTableName.toString(),
                    Columns.DbColName.toString(), Columns.DbDataType.toString(),
                    Columns.ViewOnMobile.toString()};

    /**
     * toString returns the names stored in DbDataType, which getTypedValue compares ignoring case.
     * String and String(MAX) have no branch there, so values of those types stay raw strings.
     */
    public enum ExtDataType {
        String50 {
            public String toString() {
                return "String";
            }
        },
        StringMAX {
            public String toString() { return "String(MAX)"; }
        },
        Number {
            public String toString() {
                return "Number";
            }
        },
        Decimal {
            public String toString() {
                return "Number(2)";
            }
        },
        DateOnly {
            public String toString() {
                return "Date";
            }
        },
        DateTime {
            public String toString() {
                return "DateTime";
            }
        }


    }

    /**
     * Reads the current cursor row by column name, so the cursor must contain the columns in
     * CURSOR_COLUMNS.
     */
    protected ExtSchema(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex(Columns.RowId.toString()));
        uiColLabel = cursor.getString(cursor.getColumnIndex(Columns.UIColLabel.toString()));
        dbStorageTableName = cursor.getString(cursor.getColumnIndex(Columns.DbStorageTableName.toString()));
        dbColName = cursor.getString(cursor.getColumnIndex(Columns.DbColName.toString()));
        dbDataType = cursor.getString(cursor.getColumnIndex(Columns.DbDataType.toString()));
        viewOnMobile = "Yes".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(Columns.ViewOnMobile.toString())));
    }

    /**
     * Runs the same query as GetSchema with the added condition ViewOnMobile = 'Yes'. It returns
     * an empty list when nothing matches, and after an error it returns whatever it collected
     * before the error.
     */
    public static List<ExtSchema> GetMASchema(ExtStorageTable extStorageTable) {
        List<ExtSchema> mList = new ArrayList<ExtSchema>();
        Cursor cursor = null;
        try {
            // %1$s takes the column name and %2$s takes the storage table's text, which is placed
            // inside single quotes.
            String filterOnDbStorageTableName =  String.format(" AND %1$s = '%2$s' ", Columns.DbStorageTableName.toString(), extStorageTable.toString());
            String filterOnMobile = String.format(" AND %1$s = 'Yes' ", Columns.ViewOnMobile.toString());

            cursor = SQLiteDatabaseAdapter.getDatabase().query(
                    "ExtSchema",
                    CURSOR_COLUMNS,
                    "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')" + filterOnDbStorageTableName + filterOnMobile, null, null, null, null
            );

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    mList.add(new ExtSchema(cursor));
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            LogHelper.LogError(String.format("ExtSchema.GetSchema error for storage table: %1$s", extStorageTable.toString()), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return mList;


    }

    /**
     * Returns the definitions in the order the query yields them; errors are logged, and the rows
     * collected so far are returned.
     */
    public static List<ExtSchema> GetSchema(ExtStorageTable extStorageTable) {
            List<ExtSchema> mList = new ArrayList<ExtSchema>();
            Cursor cursor = null;
            try {
                String filterOnDbStorageTableName =  String.format(" AND %1$s = '%2$s' ", Columns.DbStorageTableName.toString(), extStorageTable.toString());
                cursor = SQLiteDatabaseAdapter.getDatabase().query(
                        "ExtSchema",
                        CURSOR_COLUMNS,
                        "DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')" + filterOnDbStorageTableName, null, null, null, null
                );

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        mList.add(new ExtSchema(cursor));
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                LogHelper.LogError(String.format("ExtSchema.GetSchema error for storage table: %1$s", extStorageTable.toString()), e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return mList;

        }


    /**
     * Converts a value by dbDataType: Date and DateTime through DateOp.getDateValue, Number to
     * Long, Number(2) to BigDecimal, and any other type unchanged as a String. A leading minus is
     * removed before trimming and applied again afterwards, so "- 12" becomes -12. Empty or null
     * input gives null, and a value that is not numeric makes parseLong or BigDecimal throw here.
     */
    private Object getTypedValue(String value) {
        Object dbTypedValue = value;
        if (!TextUtils.isEmpty(value)) {
            if ( dbDataType.equalsIgnoreCase(ExtDataType.DateOnly.toString()) )
            {
                dbTypedValue = DateOp.getDateValue(value);
            }
            else if ( dbDataType.equalsIgnoreCase(ExtDataType.DateTime.toString()) )
            {
                dbTypedValue = DateOp.getDateValue(value);
            }
            else if ( dbDataType.equalsIgnoreCase(ExtDataType.Number.toString()))
            {
                long factor = 1;
                if ( value.startsWith("-")) {
                    factor = -1;
                }
                value = (factor == -1 ? value.substring(1) : value).trim();
                dbTypedValue = factor * Long.parseLong(value);
            } else if ( dbDataType.equalsIgnoreCase(ExtDataType.Decimal.toString())) {
                Boolean isNegative = value.startsWith("-");
                value = (isNegative ? value.substring(1) : value).trim();
                BigDecimal bigDecimal = new BigDecimal(value);
                dbTypedValue = isNegative ? bigDecimal.negate() : bigDecimal;
            }

        }
        else {
            value = null;
            dbTypedValue = null;
        }
        return dbTypedValue;
    }

    /**
     * Never returns null: null input, empty input and unmatched result types all give "". Date
     * columns use uiDateString and others use uiDateTimeString. Decimals always show two fraction
     * digits in the default locale, so 1234.5 becomes "1,234.50" under a US locale.
     */
    public String getUIValue(String value) {
        String field = null;
        if (value != null) {
            Object typedValue = getTypedValue(value);
            if ( typedValue != null )
            {
                if (typedValue instanceof String) {
                    field = (String)typedValue;
                } else if (typedValue instanceof java.util.Date) {
                    java.util.Date date = (java.util.Date)typedValue;
                    if ( dbDataType.equalsIgnoreCase(ExtDataType.DateOnly.toString())) {

                        field = DateOp.uiDateString(date);
                    } else {
                        field = DateOp.uiDateTimeString(date);
                    }
                } else if ( typedValue instanceof java.lang.Long){
                    Long longObj = (Long)typedValue;
                    field = Long.toString(longObj);
                }
                else if ( typedValue instanceof java.math.BigDecimal) {
                    // Set float format to 2 decimals
                    DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
                    df.setMaximumFractionDigits(2);
                    df.setMinimumFractionDigits(2);
                    field = df.format((BigDecimal)typedValue);
                }
            }
        }

        if (field == null) {
            field = "";
        }
        return field;
    }

    /**
     * Converts values like getUIValue, but formats dates with the locale-aware DateOp helpers
     * using AppPreferences.AppCultureInfo(); decimals still follow the device's default locale.
     */
    public String getSimonUIValue(String value) {
        String field = null;
        if (value != null) {
            Object typedValue = getTypedValue(value);
            if ( typedValue != null )
            {
                if (typedValue instanceof String) {
                    field = (String)typedValue;
                } else if (typedValue instanceof java.util.Date) {
                    java.util.Date date = (java.util.Date)typedValue;
                    if ( dbDataType.equalsIgnoreCase(ExtDataType.DateOnly.toString())) {
                        field = DateOp.formatToUILocaleDate(date, AppPreferences.AppCultureInfo());
                    } else {
                        field = DateOp.formatToUILocaleDateTime(date, AppPreferences.AppCultureInfo());
                    }
                } else if ( typedValue instanceof java.lang.Long){
                    Long longObj = (Long)typedValue;
                    field = Long.toString(longObj);
                }
                else if ( typedValue instanceof java.math.BigDecimal) {
                    // Set float format to 2 decimals
                    DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
                    df.setMaximumFractionDigits(2);
                    df.setMinimumFractionDigits(2);
                    field = df.format((BigDecimal)typedValue);
                }
            }
        }

        if (field == null) {
            field = "";
        }
        return field;
    }

}
