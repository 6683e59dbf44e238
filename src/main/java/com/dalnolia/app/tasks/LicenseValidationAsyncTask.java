package com.dalnolia.app.tasks;

import android.os.AsyncTask;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LicenseManager;
import com.dalnolia.app.common.LogHelper;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;

/**
 * Async task to validate application license 
 */
public class LicenseValidationAsyncTask extends AsyncTask<Void, String, Void> {
	/**
	 * Passed as the sender to observers and used as the prefix of the worker thread's name.
	 */
	public final static String OBSERVER_SENDER_NAME = LicenseValidationAsyncTask.class.getSimpleName();
	
	// notification observer:
	private WeakReference<IAsyncTaskObserver> mWeakObserver = null;
	
	/**
	 * Starts as an empty reference, so get() can be called without a null check.
	 */
	private LicenseValidationAsyncTask() {
		mWeakObserver = new WeakReference<IAsyncTaskObserver>(null);
	}
	
	/**
	 * Create a new instance of this class and execute it in the background.
	 * Calling this static public method is preferred as it allows to decouple task creation from execution.  
	 */
	public final static synchronized LicenseValidationAsyncTask execute() {
		return execute((IAsyncTaskObserver) null);
	}
	/**
	 * The observer is held weakly. If it is collected, its callbacks are skipped without notice.
	 * Validations run one at a time on the serial executor.
	 */
	public final static synchronized LicenseValidationAsyncTask execute(IAsyncTaskObserver observer) {
		// create instance:
		LicenseValidationAsyncTask task = new LicenseValidationAsyncTask();
		// store the observer (as weak reference):
		task.mWeakObserver = new WeakReference<IAsyncTaskObserver>(observer);
		// execute in background on serial execution mode:
	    task.executeOnExecutor(SERIAL_EXECUTOR);
		// return the task:
	    return task;
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		
		// Several progress values are joined with single spaces.
		String progressText = StringUtils.join(values, " ");
		// get observer:
		IAsyncTaskObserver taskObserver = mWeakObserver.get();
		// notify:
		if (taskObserver != null)
			taskObserver.onAsyncTaskProgress(OBSERVER_SENDER_NAME, progressText);
	}
	
	/**
	 * Called directly on the UI thread, so the observer gets the validating text before the
	 * background work begins. The observer receives that text twice.
	 */
	@Override
	protected void onPreExecute() {
		// start notification:
		onProgressUpdate(AppPreferences.getTranslation(R.string.App_Startup_LicenseValidation_ValidatingText));
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			Thread.currentThread().setName(OBSERVER_SENDER_NAME + Long.toString(Thread.currentThread().getId()));
		} catch (Exception ignored) {
		}

		// check if cancelled:
		if (isCancelled()) return null;
		
		// Failures are only logged here. Success or failure is decided in onPostExecute from the
		// reloaded license data.
		try {
			// start task process:
        	publishProgress(AppPreferences.getTranslation(R.string.App_Startup_LicenseValidation_ValidatingText));
        	// force a license validation:
			LicenseManager.getLicenseData();
		} catch (Exception e) {
			LogHelper.LogError("License validation error.", e);
		}

		return null;
	}
	
	/**
	 * The license data is reloaded even when no observer is left, so AppContext always ends up
	 * with the latest data.
	 */
	@Override
	protected void onPostExecute(Void result) {
		// update application context license data:
		LicenseManager.LicenseData licenseData = AppContext.reloadLicenseData();
		// get observer:
		IAsyncTaskObserver taskObserver = mWeakObserver.get();
		if (taskObserver != null) {
			if (licenseData != null && licenseData.getIsValid()) {
				// notify success:
				taskObserver.onAsyncTaskFinished(OBSERVER_SENDER_NAME);
			} else {
				// notify error:
				String errMessage;
				// A null license or a blank error message falls back to the translated
				// invalid-license text.
				if (licenseData != null && StringUtils.isNotBlank(licenseData.getErrMessage())) {
					errMessage = licenseData.getErrMessage();
				} else {
					errMessage = AppPreferences.getTranslation(R.string.App_Startup_LicenseValidation_InvalidLicense);
				}
				
				taskObserver.onAsyncTaskFailed(OBSERVER_SENDER_NAME, errMessage);
			}
		}
	}

	/**
	 * Reported as a failure with an empty message. onPostExecute is not called for a cancelled
	 * task.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// notify cancellation:
		IAsyncTaskObserver taskObserver = mWeakObserver.get();
		if (taskObserver != null)
			taskObserver.onAsyncTaskFailed(OBSERVER_SENDER_NAME, "");
	}
}
