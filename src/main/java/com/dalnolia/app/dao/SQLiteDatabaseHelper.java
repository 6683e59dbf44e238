package com.dalnolia.app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app database. It creates only the tables used before the back office's structure
 * arrives; the start-up task creates and updates all others from that structure, which must list
 * these four as well.
 */
public class SQLiteDatabaseHelper extends SQLiteOpenHelper
{
	// The file DatabaseUtils.performDatabaseExport copies.
	private static final String DATABASE_NAME = "SmartWorkMADB";
	private static final int DATABASE_VERSION = 1;

	private static final String TEXT = " varchar DEFAULT '' NOT NULL, ";
	private static final String DATE = " numeric DEFAULT '1900-01-01T00:00:00.000' NOT NULL, ";
	private static final String COMMON = "(_id integer primary key autoincrement not null, ExtKey" + TEXT + "DeletionDate" + DATE + "MutationDate" + DATE;

	public SQLiteDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table " + DatabaseUtils.SYNC_TABLE + COMMON + "TableName" + TEXT
				+ "SortOrderToExecuteInSyncProcess integer DEFAULT -1 NOT NULL, Condition varchar DEFAULT '' NOT NULL)");
		db.execSQL("create table " + DatabaseUtils.MOBILE_DATABASE_STRUCTURE_TABLE + COMMON + "TableName" + TEXT + "TableStructure" + TEXT
				+ "SortOrderToCreateStructure integer DEFAULT -1 NOT NULL)");
		db.execSQL("create table " + DatabaseUtils.MASEND_TABLE + COMMON + "Date" + DATE + "Message" + TEXT + "SendAttempt" + DATE
				+ "Response" + TEXT + "ResponseDate" + DATE + "Exception" + TEXT + "ExceptionDate numeric DEFAULT '1900-01-01T00:00:00.000' NOT NULL)");
		db.execSQL("create table " + DatabaseUtils.MARECEIVE_TABLE + COMMON + "Date" + DATE + "Message" + TEXT
				+ "Response" + TEXT + "ResponseDate" + DATE + "Exception" + TEXT + "ExceptionDate numeric DEFAULT '1900-01-01T00:00:00.000' NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Nothing to do: the structure follows the back office (see SyncOp).
	}
}
