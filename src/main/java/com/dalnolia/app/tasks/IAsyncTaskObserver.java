package com.dalnolia.app.tasks;

/**
 * The sender is the task's simple class name. Cancellation also arrives through onAsyncTaskFailed,
 * with an empty message.
 */
public interface IAsyncTaskObserver {
	/**
	 * Callback method when task is successfully finished.
	 * @param sender The name of the AsyncTask class that sends the notification.
	 * @param args Some arguments passed by the sender.
	 */
	void onAsyncTaskFinished(String sender, Object... args);
	
	/**
	 * In this callback method the receiver class will execute some code related to the status change notification of the sender.
	 * This method should execute on the main UI thread! 
	 * @param sender The name of the AsyncTask class that sends the notification.
	 * @param progress The progress description.
	 */
	void onAsyncTaskProgress(String sender, String progress);
	
	/**
	 * Callback method when task has failed or was cancelled. 
	 * @param sender The name of the AsyncTask class that sends the notification.
	 * @param errMessage The error message.
	 */
	void onAsyncTaskFailed(String sender, String errMessage);

	/**
	 * Callback method that allow the receiver to execute some code before this async task object is destroyed. 
	 * @param sender The name of the AsyncTask class that sends the notification.
	 * @param args Some arguments passed by the sender.
	 */
	void onAsyncTaskBackgroundPostProcessing(String sender, Object... args);
}
