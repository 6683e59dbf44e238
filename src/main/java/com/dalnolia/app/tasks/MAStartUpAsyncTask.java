package com.dalnolia.app.tasks;

import android.os.AsyncTask;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.dao.SyncOp;
import com.dalnolia.app.dao.WcfOp;
import com.dalnolia.app.messages.MASendDAO;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * The first step in the Simon application startup process.
 * It sends the MAStartup message to the server and uses the response to create or update the structure of the MobileApp database
 * (create schema, drop unused tables and columns, add new columns to old tables, etc.).
 * At the end it adds a MAStarted message to MASend and starts sending it to the server.
 */
public class MAStartUpAsyncTask extends AsyncTask<Void, String, Void>
{
	/**
	 * The name used to identify the sender of the messages sent to the observer.
	 */
	public static final String OBSERVER_SENDER_NAME = MAStartUpAsyncTask.class.getSimpleName();

	/**
	 * The observer called by the asynchronous task for each execution step.
	 */
	private WeakReference<IAsyncTaskObserver> mWeakObserver = null;

	/**
	 * StartUp flag used internally. It tells if the MOBILEAPP can communicate with the CENTRALAPP and if the resulting DB schema is valid.
	 */
	private boolean startupOK = false;

	/**
	 * Stores the last execution length in milliseconds. The result is saved before onPostExecute() so it can be used inside it.
	 */
	private static long mLastExecutionInMilliseconds;

	/**
	 * Stores the last execution length in milliseconds. The result is saved before onPostExecute() so it can be used inside it.
	 */
	public static long getLastExecutionInMilliseconds()
	{
		// Static and shared by all runs. doInBackground resets it to 0, and it is set only when a
		// valid startup response arrives, so an offline run or one with an invalid response
		// reports 0.
		return mLastExecutionInMilliseconds;
	}

	/**
	 * Instance constructor. Empty the observer reference in order to avoid issues with previous executions.
	 */
	private MAStartUpAsyncTask()
	{
		// Starting with an empty reference means mWeakObserver.get() can always be called safely.
		// It returns null until execute sets an observer.
		mWeakObserver = new WeakReference<IAsyncTaskObserver>(null);
	}

	/**
	 * Creates a new instance of the MAStartUpAsyncTask, sets the "observer" then executes it on the thread pool.
	 *
	 * @param observer The instance that will be notified in case of state change.
	 *                      It will stay alive until the execution has finished and the notification message is run.
	 * @return The MAStartUpAsyncTask instance or the previous one if already running.
	 */
	public final static synchronized MAStartUpAsyncTask execute(IAsyncTaskObserver observer)
	{
		//check for a cached/existing instance of this task
		MAStartUpAsyncTask task = (MAStartUpAsyncTask)CacheStore.get(MAStartUpAsyncTask.class.getName());

		//if no existing task is found or the previous task has finished, execute a new one
		if (task == null || task.getStatus() == AsyncTask.Status.FINISHED)
		{
			task = new MAStartUpAsyncTask();
            // An AsyncTask instance can run only once, so each new run needs a new instance. When
            // a pending or running task is returned instead, the observer passed here is not
            // attached to it, and the earlier observer keeps getting the callbacks.
            task.mWeakObserver = new WeakReference<IAsyncTaskObserver>(observer); //set the new caller (observer)

			//run on the shared thread pool
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			//save the MAStartUpAsyncTask instance in CacheStore, so that we can tell if a MAStartUpAsyncTask is already running after an Activity destroy/re-create
			CacheStore.set(MAStartUpAsyncTask.class.getName(), task);
		}

		return task;
	}



	/**
	 * Initialization is done on the UI thread.
	 */
	@Override
	protected void onPreExecute()
	{
		//notify observer of progress
		IAsyncTaskObserver observer = mWeakObserver.get();
		// The observer is held weakly. If it has been collected, the progress message is dropped.
		if (observer != null)
		{
			observer.onAsyncTaskProgress(OBSERVER_SENDER_NAME, AppPreferences.getTranslation(R.string.App_Startup_MAStartup_Request));
		}
	}

	/**
	 * The actual code that will be run in a separate thread.
	 */
	@Override
	protected Void doInBackground(Void... params)
	{
		//set a unique thread name
		try
		{
			// The name is the class name followed by the thread id, for example
			// "MAStartUpAsyncTask42". Pool threads are reused, so the name stays on the thread
			// after this task ends.
			Thread.currentThread().setName(OBSERVER_SENDER_NAME + Long.toString(Thread.currentThread().getId()));
		}
		catch(Exception e)
		{
			//nothing too important to break our task
		}

		//server synchronization
		mLastExecutionInMilliseconds = 0;
		// Written here and read only in onPostExecute, which AsyncTask runs after doInBackground
		// returns.
		startupOK = startupMADatabaseSynchronization();
		return null;
	}

	/**
	 * Called when the background work thread has finished. Sends to the UI/main thread the work result.
	 * On failure the observer receives the bad connection message.
	 */
	@Override
	protected void onPostExecute(Void result)
	{
		//start the data synchronization only if connected and the startup succeeded
		if (DeviceFeatureManager.isConnected())
		{
			// Data synchronization starts only if the device is connected now and the startup
			// succeeded. A failed startup still reaches the failure callback below.
			if (startupOK)
			{
				SyncDataTask.executeTask();
			}
			else
			{
				LogHelper.LogCommDebug("LicenseRefresh not done due to bad internet connection");
			}
		}
		else
		{
			LogHelper.LogCommDebug("LicenseRefresh not done due to no internet connection");
		}

		// The observer gets exactly one of finished or failed. The failure text is always the
		// bad-connection text, whether the cause was connectivity, a server error or the database
		// structure.
		if (startupOK)
		{
			//call onAsyncTaskFinished
			IAsyncTaskObserver observer = mWeakObserver.get();
			if (observer != null)
			{
				observer.onAsyncTaskFinished(OBSERVER_SENDER_NAME);
			}
		}
		else
		{
			//call onAsyncTaskFailed passing the error message
			String displayedError = AppPreferences.getTranslation(R.string.App_Startup_MAStartup_BadConnection) + "\n\n" + AppPreferences.getTranslation(R.string.App_Startup_MAStartup_BadConnectionFix);
			IAsyncTaskObserver observer = mWeakObserver.get();
			if (observer != null)
			{
				observer.onAsyncTaskFailed(OBSERVER_SENDER_NAME, displayedError);
			}
		}
	}

	/**
	 * Called if we cancel the current task.
	 */
	@Override
	protected void onCancelled()
	{
		super.onCancelled();

		//call onAsyncTaskFailed with an empty message to communicate the cancellation to the observer
		IAsyncTaskObserver observer = mWeakObserver.get();
		if (observer != null)
		{
			// AsyncTask does not call onPostExecute after a cancel. The empty message is what
			// tells a cancellation apart from the non-empty startup failure text.
			observer.onAsyncTaskFailed(OBSERVER_SENDER_NAME, "");
		}
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		super.onProgressUpdate(values);

		// Several values are joined with a single space. This task always publishes one string at
		// a time, so the message is that string.
		final String message = StringUtils.join(values, " ");

		IAsyncTaskObserver observer = mWeakObserver.get();
        if (observer != null)
		{
			observer.onAsyncTaskProgress(OBSERVER_SENDER_NAME, message);
		}
	}
	/**
	 * Sends the MAStartup message to the server and creates or updates the MA database structure from its response.
	 * @return True if the MA database structure exists at the end. Returns false otherwise;
	 * in this case, the startup process must stop, so the user won't use Simon with incomplete structure/data.
     */
	private boolean startupMADatabaseSynchronization()
	{
		// Stays true unless the final structure check fails. An offline start, or one with a
		// server error, still succeeds when a structure from an earlier run exists.
		boolean result = true;

		//if there is a valid internet connection, try to do the synchronization
		WcfOp.StartupResponse response = null;
		// Offline, the server step is skipped and only the final structure check runs, so only a
		// start without an existing structure needs a connection.
		if (DeviceFeatureManager.isConnected())
		{
			publishProgress(AppPreferences.getTranslation(R.string.App_Startup_MAStartup_Request));

			//send the MAStartup message synchronously on this thread and fill local variables with the relevant info
			long executionStartInMilliseconds = System.currentTimeMillis();
			// A synchronous network call on this background thread. The measured time covers only
			// this round trip.
			response = WcfOp.sendStartupMessage();

			if (response != null && response.IsValid())
			{
				// Clamped at 0 in case the clock moves back during the call. For example, start
				// 1000 and end 900 give 0, not -100.
				mLastExecutionInMilliseconds = Math.max(System.currentTimeMillis() - executionStartInMilliseconds, 0);

				//publish local notification for DB structure synchronization
				publishProgress(AppPreferences.getTranslation(R.string.App_Startup_MAStartup_DBUpdate));

				//write in SharedPreferences the flag returned by the server's response
				AppPreferences.updateSharedPreferences(AppPreferences.KeyNames.IsOnSimon2Interface.toString(), response.getIsOnSimon2Interface());

				//create or update the MA DB structure
				if (!isDatabaseStructureCreated())
				{
					//first-time install on MA (or MA DB was deleted)
					executeStartupDatabaseOperations(response);
				}
				else
				{
					//clear indexes before structure changes
					executeIndexOperations(true);

					//check/update MA DB structure
					performStartUpDatabaseUpdateWorkflow(response);

					//recreate indexes
					executeIndexOperations(false);
				}

				//fill in the cached column names so we won't have to do reflection later on...
				com.dalnolia.app.dao.DatabaseUtils.UserColumnNames = SQLiteDatabaseAdapter.getColumnNames("User");
				com.dalnolia.app.dao.DatabaseUtils.MASendTableColumnNames = SQLiteDatabaseAdapter.getColumnNames("MASend");
				com.dalnolia.app.dao.DatabaseUtils.MAReceiveTableColumnNames = SQLiteDatabaseAdapter.getColumnNames("MAReceive");
			}
			else if (response != null) //if there is a server connection, but there is a server-side error
			{ 
				// The error text takes precedence over the exception text, and only one is
				// published. If both are empty, nothing is published here.
				if (!StringUtils.isEmpty(response.getError()))
				{
					publishProgress(response.getError());
				}
				else if (!StringUtils.isEmpty(response.getException()))
				{
					publishProgress(response.getException());
				}
			}
		}

		//verify again if the MA DB structure was created or not
		if (isDatabaseStructureCreated())
		{
			//fill in the cached column names so we won't have to do reflection later on...
			com.dalnolia.app.dao.DatabaseUtils.UserColumnNames = SQLiteDatabaseAdapter.getColumnNames("User");
			// Filled here as well so the cache is also set on the offline and server-error paths,
			// where the block above did not run.
			com.dalnolia.app.dao.DatabaseUtils.MASendTableColumnNames = SQLiteDatabaseAdapter.getColumnNames("MASend");
			com.dalnolia.app.dao.DatabaseUtils.MAReceiveTableColumnNames = SQLiteDatabaseAdapter.getColumnNames("MAReceive");

			//add a "MAStarted" message to the MASend table
			addMAStartedMessageInMASend();

			//start the MASendAsyncTask. It will send this message to the server
			MASendAsyncTask.startMASendAsyncTask(false);
		}
		else
		{
			//make sure Simon will exit by setting the result to false; user interaction is mandatory in this case, otherwise the user could try to use Simon with incomplete DB structure
			result = false;

			LogHelper.LogDebug("No internet connection during first startup or invalid/incomplete database structure detected at the end of startup. Decision: exit Simon.");
			if (response != null)
			{
				if (response.getError() != null)
				{
					LogHelper.LogDebug("WCF response error: " + response.getError());
				}
				if (response.getException() != null)
				{
					LogHelper.LogDebug("WCF response exception: " + response.getException());
				}
			}

			//we cannot use Simon, inform the user so that he can take action (refresh, check internet connection)
			String errorMessage = AppPreferences.getTranslation(R.string.App_Startup_MAStartup_BadConnection) + "\n\n" + AppPreferences.getTranslation(R.string.App_Startup_MAStartup_BadConnectionFix);
			// Sent as a progress message. onPostExecute then sends the same text again through
			// onAsyncTaskFailed.
			publishProgress(errorMessage);
		}

		return result;
	}

	/**
	 * Runs between dropping and recreating the Item index. MobileDatabaseStructure is updated
	 * before any drop or add, and the Sync table only after tables and columns are in their final
	 * shape.
	 */
	private void performStartUpDatabaseUpdateWorkflow(WcfOp.StartupResponse p_StartupResponse)
	{
		//first update the intermediary table
		SyncOp.updateDatabaseStructure(p_StartupResponse, "MobileDatabaseStructure");

		//process the unused tables and columns
		SyncOp.dropUnusedTables(p_StartupResponse);
		SyncOp.dropUnusedColumnsFromOldTables(p_StartupResponse);

		//add the new columns from the response
		SyncOp.addNewColumnsToOldTables(p_StartupResponse);

		//update the actual synchronization table
		SyncOp.updateDatabaseStructure(p_StartupResponse, "Sync");

		//save the list of the in-use tables, so later on the sync commands will send the DB states for only these tables
		SyncOp.saveMADBTableListToSharedPreferences(p_StartupResponse);

		//set the cached column names so we won't have to later do reflection on each command/message building
		com.dalnolia.app.dao.DatabaseUtils.UserColumnNames = SQLiteDatabaseAdapter.getColumnNames("User");
	}

	/**
	 * Looks at the current database if the structure tables exist there or not.
	 *
	 * @return True if the corresponding structure tables exist in the DB. False if they don't.
     */
	public static boolean isDatabaseStructureCreated()
	{
		try
		{
			// Any exception from the integrity check counts as "not created". That sends startup
			// down the first-install path, or makes it fail at the end.
			return SQLiteDatabaseAdapter.checkDatabaseIntegrity(SyncOp.getDbStructureTables());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Executes the MA database modifications resulted from the first startup and new installation:
	 * 1.Create the MA database structure
	 * 2.Restart the last inserted row ID value to 0.
	 * 3.Insert the DATABASESTRUCTURE response from the server in the intermediary table (translate response-->MA database structure)
	 * 4.Save the list of tables in SharedPreferences (it will be used in the sync/other commands)
	 * 5.Populate/update the "Sync" table
	 * @param p_response The DATABASESTRUCTURE response from the server.
	 */
	private void executeStartupDatabaseOperations(WcfOp.StartupResponse p_response)
	{
		//flag for checking if the MobileApp database was created or not
		boolean dbOK = true;
		//take all necessary steps to create the new database structure
		try
		{
			// If this throws, the remaining steps are skipped. The final
			// isDatabaseStructureCreated check in startupMADatabaseSynchronization then decides
			// whether startup fails.
			SyncOp.createMADatabaseStructure(p_response);
		}
		catch (Exception ex)
		{
			//abort synchronization if the MA database was wrongfully built!!!
			//BUT, prevent all kinds of crashes at the same time
			dbOK = false;
			publishProgress(AppPreferences.getTranslation(R.string.App_Startup_MAStartup_DBFailed));
		}

		//if the new DB structure was created successfully, continue
		if (dbOK)
		{
			//update the last inserted row in MAReceive to 0
			AppPreferences.updateSharedPreferences("MAReceiveLastInsertedRowId", 0L);

			//insert the DBSTRUCTURE tables into the intermediary table
			SyncOp.populateMobileDatabaseStructureTable(p_response);

			//save the list of the in-use tables, so later on the sync commands will send the DB states for only these tables
			SyncOp.saveMADBTableListToSharedPreferences(p_response);

			//update the "Sync" table with the tables received from the server
			SyncOp.populateSyncTable(p_response);

			//set the cached column names so we won't have to later do reflection on each command/message building
			com.dalnolia.app.dao.DatabaseUtils.UserColumnNames = SQLiteDatabaseAdapter.getColumnNames("User");
		}
	}

	/**
	 * Adds a message composed by MASendDAO into the MASend table for the MAStarted database action.
	 */
	private void addMAStartedMessageInMASend()
	{
		try
		{
			// The same Date is used for the XML transaction date and for the MASend row, so the
			// two match. A failure here is only logged, and MASendAsyncTask is still started.
			Date transactionDate = new Date();
			String request = MASendDAO.composeMACommandRequestXMLMessage(DateOp.toXmlString(transactionDate), "MAStarted");

			MaSendOp.insertMASendRow(request, transactionDate);
		}
		catch (Exception e)
		{
			LogHelper.LogError("Exception while composing and inserting MAStarted in MASend.", e);
		}
	}

	/**
	 * Executes the necessary operations on the database indexes around a structure update.
	 * @param isPriorToDeletion Specifying whether the execution of the SQL queries should consist of dropping or creating indexes.
     */
	private void executeIndexOperations(boolean isPriorToDeletion)
	{
		try
		{
			// The index on Item(ItemGroupId) is dropped before the structure update and recreated
			// afterwards. IF EXISTS and IF NOT EXISTS make both steps harmless when repeated, and
			// errors are only logged.
			String indexSQL = "";
			if (isPriorToDeletion)
			{
				//drop the index before the structure update
				indexSQL = String.format("DROP INDEX IF EXISTS %1$s", "idxItemItemGroupId");
			}
			else
			{
				indexSQL = String.format("CREATE INDEX IF NOT EXISTS %1$s ON %2$s(%3$s)", "idxItemItemGroupId", "Item", "ItemGroupId");
			}

			//execute the created query
			if (!StringUtils.isEmpty(indexSQL))
			{
				SQLiteDatabaseAdapter.getDatabase().execSQL(indexSQL);
			}
		}
		catch (Exception e)
		{
			//log the exception with a specific error message
			LogHelper.LogError("Exception while executing index operations.", e);
		}
	}
}
