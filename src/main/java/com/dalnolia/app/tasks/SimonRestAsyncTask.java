package com.dalnolia.app.tasks;

import android.os.AsyncTask;

import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.common.RestClient;
import com.dalnolia.app.common.RestClient.MethodType;
import com.dalnolia.app.common.RestClient.ResponseData;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * AsyncTask wrapper class for the generic REST calls that will be done by Simon.
 */

public class SimonRestAsyncTask extends AsyncTask<Void, Void, ResponseData>
{
    /**
     * The name used to identify the sender of the messages sent to the observer.
     */
    public static final String OBSERVER_SENDER_NAME = SimonRestAsyncTask.class.getSimpleName();

    /**
     * The observer called by the asynchronous task for each execution step.
     */
    private WeakReference<IAsyncTaskObserver> mWeakObserver = null;

    /**
     * Specifies the target REST address. Its final value is the root URL + this value.
     */
    private String mRelativeUrl = null;

    /**
     * Specifies the REST method type for this call.
     */
    private MethodType mMethodType = MethodType.HTTP_GET_JSON;

    /**
     * Contains the POST data of this async call to be sent for checking. If null, nothing is sent.
     */
    private JSONObject mPostData = null;

    /**
     * The hidden constructor.
     */
    private SimonRestAsyncTask()
    {
    }

    /**
     * Creates a new instance of the SimonRestAsyncTask, sets the relative URL, GET request and the "observer" then executes it on the thread pool.
     *
     * @param relativeUrl the relative REST call address. The final URL will contain the server REST value + this relativeUrl.
     * @param observer The instance that will be notified in case of state change.
     *                      It will stay alive until the execution has finished and the notification message is run.
     *                      Make sure to check for activity status (either on the observer instance or on each interface method).
     * @return The new SimonRestAsyncTask instance.
     */
    public static SimonRestAsyncTask executeGET(String relativeUrl, IAsyncTaskObserver observer)
    {
        //create new task
        SimonRestAsyncTask task = new SimonRestAsyncTask();

        //set properties
        task.mRelativeUrl = relativeUrl;
        // Only a weak reference is kept, so this task never keeps the observer alive.
        task.mWeakObserver = new WeakReference<IAsyncTaskObserver>(observer);
        task.mMethodType = MethodType.HTTP_GET_JSON;

        //run on the shared thread pool
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return task;
    }

    /**
     * Creates a new instance of the SimonRestAsyncTask, sets the relative URL, POST request and the "observer" then executes it on the thread pool.
     *
     * @param relativeUrl the relative REST call address. The final URL will contain the server REST value + this relativeUrl.
     * @param observer The instance that will be notified in case of state change.
     *                      It will stay alive until the execution has finished and the notification message is run.
     *                      Make sure to check for activity status (either on the observer instance or on each interface method).
     * @param postData The data that will be sent as POST parameters of the given REST call.
     * @return The new SimonRestAsyncTask instance.
     */
    public static SimonRestAsyncTask executePOST(String relativeUrl, JSONObject postData, IAsyncTaskObserver observer)
    {
        //create new task
        SimonRestAsyncTask task = new SimonRestAsyncTask();

        //set properties
        task.mRelativeUrl = relativeUrl;
        task.mWeakObserver = new WeakReference<IAsyncTaskObserver>(observer);
        task.mMethodType = MethodType.HTTP_POST_JSON;
        // When set, the JSON text is sent as the "data" parameter. With null, no parameter is
        // added.
        task.mPostData = postData;

        //run on the shared thread pool
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return task;
    }

    /**
     * The actual REST calling code that will be run in a separate thread.
     *
     * @param params no parameters are expected.
     * @return The response returned by the REST call.
     */
    @Override
    protected ResponseData doInBackground(Void... params)
    {
        //set a unique thread name
        try
        {
            // The name is the class name followed by the thread id, for example
            // "SimonRestAsyncTask42".
            Thread.currentThread().setName(OBSERVER_SENDER_NAME + Long.toString(Thread.currentThread().getId()));
        }
        catch (Exception ex) { }

        ResponseData responseData = null;
        String baseURL = RestClient.getRestUrl();
        // A stored blank token forces a login. If that still yields a blank token, one more login
        // is tried, but only if the server answers isOnline. With no token the result stays null,
        // and onPostExecute reports a failure with an empty message.
        String token = AppPreferences.sharedPreferences().getString("restToken", StringUtils.EMPTY);
        if(StringUtils.isBlank(token))
            token = RestClient.login(baseURL);
        if(StringUtils.isBlank(token) && RestClient.isOnline(baseURL))
            token = RestClient.login(baseURL);
        if(StringUtils.isNotEmpty(token))
        {
            // Passing true allows exactly one retry after a refused token.
            responseData = sendRequest(baseURL, token, true);
        }
        return responseData;
    }

    /**
     * Recursion is at most two calls deep, because the retry passes false.
     */
    private ResponseData sendRequest(String baseURL, String token, boolean tryReconnectOnTokenRefused)
    {
        //create the REST call instance and call the REST method
        RestClient client = new RestClient(baseURL.concat(this.mRelativeUrl), this.mMethodType);
        client.AddHeader("Simon-token", token);

        if (this.mPostData != null)
        {
            client.AddParam("data", this.mPostData.toString());
        }

        ResponseData responseData = client.Execute();

        //provide this result to the caller without UI handler, in the same AsyncTask thread
        //the callback shall be used to perform post-processing upon a successful REST response, before calling the onPostExecute/onAsyncTaskFinished method
        IAsyncTaskObserver observer = mWeakObserver.get();
        // Post-processing runs on this background thread only when the observer is alive, the
        // response is ok and the task is not cancelled. onPostExecute still reports the result in
        // every case.
        if (observer != null && responseData != null && responseData.getResponseOk() && !isCancelled())
        {
            try
            {
                // The body must be a JSON object with an int "status". If it is missing, the
                // exception is logged, post-processing is skipped and responseData is returned
                // unchanged.
                JSONObject response = new JSONObject(responseData.getResponse());
                int statusCode = response.getInt("status");
                //status 0 with error code 2 means the token was refused: log in again and retry once
                if(tryReconnectOnTokenRefused && statusCode == 0)
                {
                    // An absent errorCode reads as 0, which is treated as a normal response.
                    int errorCode = response.optInt("errorCode", 0);
                    if(errorCode == 2)
                    {
                        String newToken = RestClient.login(baseURL);
                        // The new token is stored even when blank. A blank stored token makes the
                        // next task log in again first.
                        AppPreferences.updateSharedPreferences("restToken", newToken);
                        // The retry's result replaces the first response. Post-processing for it
                        // happens inside the nested call.
                        responseData = sendRequest(baseURL, newToken, false);
                    }
                    else
                    {
                        observer.onAsyncTaskBackgroundPostProcessing(OBSERVER_SENDER_NAME, responseData.getJsonResponse());
                    }
                }
                else
                {
                    observer.onAsyncTaskBackgroundPostProcessing(OBSERVER_SENDER_NAME, responseData.getJsonResponse());
                }
            }
            catch (Exception ex)
            {
                LogHelper.LogError("AsyncTask background post processing exception.", ex);
            }
        }

        return responseData;
    }

    /**
     * Called when the background work thread has finished. Sends to the UI/main thread the work result.
     * On failure the observer receives the error message of the response, or an empty message if there is no response.
     */
    @Override
    protected void onPostExecute(ResponseData response)
    {
        IAsyncTaskObserver observer = mWeakObserver.get();

        //don't do anything if there is no observer or if the task has been cancelled
        if (observer != null && !isCancelled())
        {
            if (response != null && response.getResponseOk())
            {
                //if everything is ok, then call onAsyncTaskFinished passing the result data
                observer.onAsyncTaskFinished(OBSERVER_SENDER_NAME, response.getJsonResponse());
            }
            else
            {
                //if there is a client-side, server-side or relative URL error, call onAsyncTaskFailed
                //either we get the error message from the response or we get an empty error message
                observer.onAsyncTaskFailed(OBSERVER_SENDER_NAME, response != null ? response.getErrorMessage() : "");
            }
        }
    }
}
