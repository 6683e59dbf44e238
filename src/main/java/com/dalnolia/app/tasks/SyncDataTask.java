package com.dalnolia.app.tasks;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.util.XmlHelper;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.dao.WcfOp;
import com.dalnolia.app.messages.BoPushRowManager;
import com.dalnolia.app.messages.MASendDAO;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Runs on its own thread. At most one instance is registered at a time, through a weak CacheStore
 * entry.
 */
public class SyncDataTask implements Runnable
{
	public static final String BROADCAST_INTENT_ACTION_NAME = SyncDataTask.class.getName();
	public static final String BROADCAST_INTENT_EXTENDED_DATA_TABLE_NAME = "TableName";
    private static final String CACHE_STORE_INSTANCE_KEY = SyncDataTask.class.getName();

    public static final boolean isInitialSyncCompleted()
    {
        boolean result = false;
        try {
            // Initial sync counts as complete once MAHelp has at least one row. Any exception,
            // such as a missing table, gives false.
            result = SQLiteDatabaseAdapter.countTableRows("MAHelp") > 0;
        }
        catch (Exception ex)
        {
            //do nothing
        }
        return result;
    }

    /**
     * Starts this task if it is not already started. If it's already started for some reason it does nothing.
     */
    public static void executeTask()
    {
        synchronized(SyncDataTask.class)
        {
            SyncDataTask task = (SyncDataTask) CacheStore.getWeak(CACHE_STORE_INSTANCE_KEY, null);
            // A new task is not started while the app is exiting.
            if(task == null && !AppContext.goToExit)
            {
                task = new SyncDataTask();
                CacheStore.setWeak(CACHE_STORE_INSTANCE_KEY, task);

                Thread backgroundThread = new Thread(task);
                backgroundThread.start();
            }
        }
    }

    /**
     * Stops this task only after it's been started. If the task is not started it does nothing.
     */
    public static void stopTask()
    {
        synchronized(SyncDataTask.class)
        {
            SyncDataTask task = (SyncDataTask) CacheStore.getWeak(CACHE_STORE_INSTANCE_KEY, null);
            if(task != null)
            {
                // The flag is checked only between tables, so the table in progress finishes
                // first.
                task.cancel();
            }
        }
    }

    private volatile boolean mCancelRequested = false;

    private SyncDataTask() { }

    /**
     * Requests the task to stop before its next synchronization step.
     */
    public void cancel()
    {
        mCancelRequested = true;
    }


    @Override
	public void run()
	{
        try
        {
            // One table per iteration. The loop stops on cancel, exit, a missing context, lost
            // connectivity, or when the server reports no more data.
            while(true)
            {
                if(mCancelRequested) break;
                if(AppContext.goToExit) break;
                if(AppContext.getContext() == null) break;//App is terminated
                if(!DeviceFeatureManager.isConnected()) break;//Device has no internet connection
                if(!SyncOne()) break;
            }
        }
        catch(Exception ex)
        {
	        LogHelper.LogDebug("SyncDataTask exception.", ex);
        }
        //Make sure to clean up the instance at task termination
        finally
        {
            synchronized(SyncDataTask.class)
            {
                SyncDataTask task = (SyncDataTask) CacheStore.getWeak(SyncDataTask.class.getName());
                // Removes the entry only if it still refers to this instance, so a newer task's
                // entry is kept.
                if(task != null && task == this)
                {
                    CacheStore.removeWeak(SyncDataTask.class.getName());
                }
            }
        }
    }

    //Send the data for one table to CA, save the response to local db then send broadcast.
    //Return true if there are more data to sync, false otherwise
    private boolean SyncOne()
    {
        //build the request message for this execution
        String requestMessage = MASendDAO.composeSyncDataMessage(new Date()); //MATransactionDate now

        WcfOp.CommandResponse response = WcfOp.sendCommandMessage(requestMessage, WcfOp.CommandType.SyncData);

        boolean syncRequired = false;
        if (response != null)
        {
             // Taken even from an invalid response, so an invalid response with syncRequired set
             // makes the loop send the request again at once.
             syncRequired = response.getSyncRequired();
        }
        //make sure the response is not null and process it
        if (response != null && response.IsValid() && response.getContentElem() != null)
        {
            String responseText;
            String tableName = "";
            try
            {
                // The content is Base64-encoded text, decoded with the platform default charset.
                byte[] actualData = Base64.decode(XmlHelper.getElementData(response.getContentElem()), Base64.DEFAULT);
                responseText = new String(actualData);
                // If "<TableName>" is absent, indexOf gives -1, so startPos is -1 + 11 = 10.
                // tableName stays empty unless a closing tag appears after position 10.
                int startPos = responseText.indexOf("<TableName>") + "<TableName>".length();
                int endPos = responseText.indexOf("</TableName>", startPos);
                if (endPos > startPos)
                {
                    tableName = responseText.substring(startPos, endPos);
                }

                try
                {
                    if (tableName.length() > 0 && tableName.equals("Planning") && AppPreferences.getLoggedInUserId() != 0)
                    {
                        // Runs synchronously with the text before the rows are applied, and again
                        // with null afterwards, only for a logged-in user (id not 0). Its
                        // exceptions are ignored so notifications never stop synchronization.
                        new PlanningOp.PlanningNotificationTask(responseText).run();
                    }
                }
                catch (Exception ex)
                {
                    //do nothing
                }

                // Empty text counts as success. On failure no broadcast is sent, and the loop
                // continues if the server still requires sync.
                boolean processingFailed = StringUtils.isNotEmpty(responseText) ? !BoPushRowManager.performBoPushRowLogic(responseText) : false;
                if (processingFailed)
                {
                    LogHelper.LogError("Processing WCF SyncData reponse failed. Message:\n" + responseText);
                    return syncRequired;
                }

                if(tableName.length() > 0)
                {
                    //broadcast the updated table name so a running Activity can react to it
                    Intent broadcastIntent = new Intent(BROADCAST_INTENT_ACTION_NAME);
                    broadcastIntent.putExtra(BROADCAST_INTENT_EXTENDED_DATA_TABLE_NAME, tableName);
                    // A local broadcast stays inside this process.
                    LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(broadcastIntent);
                }
            }
            catch (Exception ex)
            {
                LogHelper.LogError("Error processing WCF SyncData.", ex);
                return syncRequired;
            }

            try
            {
                if (tableName.length() > 0 && tableName.equals("Planning") && AppPreferences.getLoggedInUserId() != 0)
                {
                    new PlanningOp.PlanningNotificationTask(null).run();
                }
            }
            catch (Exception ex)
            {
                //do nothing
            }
        }
        else
        {
            LogHelper.LogCommDebug("Invalid response received when sending the WCF SyncData command.\n" + (response != null ? response.getRawData() : ""));
        }

        return syncRequired;
    }
}
