package com.dalnolia.app.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.simon.ws.WsService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Only one run is active at a time, tracked by the busy and queued flags in CacheStore under
 * MASendStateLock. A request made during a run only sets the queued flag, and the run repeats its
 * cycle. Runs go through a single-thread executor.
 */
public class MASendAsyncTask extends AsyncTask<Void, Integer, Void> {
	// cache states keys:
	// instance key for AsyncTask:
    private static final String CACHE_KEY_ASYNC_TASK = "MASendAsyncTask.instance"; 

	// is busy key:
    private static final String CACHE_KEY_IS_BUSY = "MASendAsyncTask.isBusy";
	// is queued:
    private static final String CACHE_KEY_IS_QUEUED = "MASendAsyncTask.isQueued";
	// locks:
	private final static Object MASendStateLock = new Object(); 
    // define executor to run it in a serial mode:
    private final static ExecutorService MASendExecutor = Executors.newSingleThreadExecutor(); 
    
    /**
     * Held weakly so the task does not keep the caller's Context alive. When it is null, no dialog
     * is used.
     */
    private WeakReference<Context> mRefContext = null;
    private ProgressDialog mProgDlg = null;
    private List<RowIdOp.RowData> mDataSource = null;
    
    private MASendAsyncTask() {
        mRefContext = null;
        mProgDlg = null;
    }
    
    private MASendAsyncTask(Context context) {
        this();
        if (context != null)
            mRefContext = new WeakReference<Context>(context);
    }

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();

        if (mRefContext != null) {
            try {
                Context context = mRefContext.get();
                if (context != null) {
                	mProgDlg = new ProgressDialog(context);
                	mProgDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                	mProgDlg.setCancelable(false);
                	mProgDlg.setCanceledOnTouchOutside(false);
                    // The dialog is only built here. It is shown on the first progress update, and
                    // only when there are messages to send.
                    mProgDlg.closeOptionsMenu();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        try {
            // 0 resets and shows the dialog. Any other value is the count of messages reached so
            // far: with 3 rows the values are 1, 2 and 3.
            int iRec = values[0].intValue();
            if (mProgDlg != null && mDataSource != null && mDataSource.size() > 0) {
                if (iRec == 0) {
                	mProgDlg.setMax(mDataSource.size());
                	mProgDlg.setProgress(0);
                    if (!mProgDlg.isShowing()) {
                    	mProgDlg.show();
                    }
                } else {
                	mProgDlg.setProgress(iRec);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Async task. Runs in dedicated thread.
     * Steps are:
     * 1. Reset the queued flag; if somebody sets it again while this task runs, the task will run again at the end.
     * 2. If cancelled or no internet connection - return.
     * 3. Load the messages to send from DB.
     * 4. Send them one by one; stop sending on the first failure or on cancellation.
     * 5. If an exception was thrown in 3. or 4. log it.
     * 6. If the queued flag was set during the operation - loop from 1.
     */
	@Override
	protected Void doInBackground(Void... params) {
        try {
            Thread.currentThread().setName("MASendAsync" + Long.toString(Thread.currentThread().getId()));
        } catch (Exception ignored) {
        }

        // Each pass clears the queued flag first. A request that comes in during a pass sets it
        // again, and the whole load-and-send cycle repeats on this same thread.
        do {
        	// step 1:
			synchronized (MASendStateLock) {
				// reset the scheduled state:
				setIsQueued(false);
			}

			// The queued flag is already cleared here, so a request queued before an early return
			// for cancellation or no connection is dropped.
			if (isCancelled()) return null;
			
			// step 2:
			if (!DeviceFeatureManager.isConnected()) return null;

			try {
				// step 3:
				mDataSource = MaSendOp.getRowIdList(false);

	            // execute progress bar:
		        if (mProgDlg != null) {
		        	publishProgress(0);
		        }
		        
	            int iRec = 0;
	            // step 4:
	            for (RowIdOp.RowData rowRecord : mDataSource) {
	            	if (mProgDlg != null) {
		    	        // Raised before the send, so the bar shows the message being sent.
		    	        publishProgress(++iRec);
	            	}
	            	
	            	// if send has failed stop sending the remaining messages (leave them in DB):
	            	if (!MaSendOp.sendOneMessageToBO(rowRecord.getRowId()))
	            		break;
	            	
	            	// check if cancelled:
	            	if (isCancelled())
	            		break;
	            }
			} catch (Exception e) {
				// An exception ends only this pass. The queued check below still decides whether
				// to loop.
				LogHelper.LogError("Error while sending MASend messages to WCF.", e);
			}
		// step 6: if the queue is flagged again loop from 1:
        } while (getIsQueued());

        return null;
	}

    @Override
    protected void onCancelled() {
    	super.onCancelled();
    	// unlock:
        synchronized (MASendStateLock) {
            // Both flags are cleared so a later start can create a new task. Queued requests are
            // dropped.
            setIsBusy(false);
            setIsQueued(false);

        	if (mProgDlg != null) {
	            try {
	    			mProgDlg.dismiss();
	            } catch (Exception e) {
	            }
        	}
        }
    }

    @Override
    protected void onPostExecute(Void result) {
		WsService.scheduleSanityCheck();
		// unlock:
        synchronized (MASendStateLock) {
            // This method and startMASendAsyncTask both run on the main thread, so they cannot
            // interleave. A request made after doInBackground's last queued check is started
            // below, without a context, so that run shows no dialog.
            setIsBusy(false);
        }
        
        if (mProgDlg != null) {
            try {
    			mProgDlg.dismiss();
            } catch (Exception e) {
            }
        }
        
        // check if a new run was requested during task execution:
		if (getIsQueued()) {
        	// don't pass the context:
			startMASendAsyncTask(null);
        }
    }

    /**
     * Run MA Send operation on a background thread in execution queue. 
     * Thread safe - synchronized by static locks.
     * @param forceStart Ignored.
     */
    public static void startMASendAsyncTask(final boolean forceStart) {
    	// forceStart has no effect.
    	startMASendAsyncTask(null);
    }
    
    public static void startMASendAsyncTask() {
    	startMASendAsyncTask(null);
    }
    
    /**
     * Run MA Send operation on a background thread in execution queue.
     * Thread safe - synchronized by static locks.
     */
    public static synchronized void startMASendAsyncTask(final Context context) {
    	
        WsService.scheduleSanityCheck();
        // the logic is:
        // - if task is busy - only flag it as queued; the running task will run again at its end. 
        // - if task is not busy then start it. 
        final Thread mainThread = Looper.getMainLooper().getThread();
        // Calls from other threads are posted to the UI handler, so the flag checks and AsyncTask
        // creation always happen on the main thread. If posting throws, the request is lost.
        if (mainThread.getId() != Thread.currentThread().getId()) {
            // the execution is not on the main thread - force it there:
            try {
                AppContext.getUIHandler().post(new UIThreadTask(context));
            } catch (Exception ignored) {
            }
        } else {
        	boolean startTask = true;
			synchronized (MASendStateLock) {
				if (getIsBusy()) {
					// during the task run if somebody requests new run, just set the flag:
					setIsQueued(true);
					// don't start a new task in this case:
					startTask = false;
				} else {
					// ... otherwise, start a new task:
					setIsBusy(true);
					// reset the queue flag:
					setIsQueued(false);
				}
			}

        	if (startTask) {
	        	// The executor is static final, so after shutdown no new run can ever start in
	        	// this process.
	        	if (!MASendExecutor.isShutdown()) {
	    			MASendAsyncTask maSendAsyncTask = new MASendAsyncTask(context);
	    			// save task WEAK reference:
	    			CacheStore.setWeak(CACHE_KEY_ASYNC_TASK, maSendAsyncTask);
	    			// run task on the serial task executor:
	    			maSendAsyncTask.executeOnExecutor(MASendExecutor, new Void[0]);
	        	}
        	}
        }
    }
    
    /**
     * The timeout is in seconds. 0 or less returns without waiting. cancel(false) does not
     * interrupt, so a running task stops at its next isCancelled check, after the message it is
     * sending.
     */
    public static synchronized void shutdownMASendAsyncTask(long shutdownWaitTimeout) {
    	if (MASendExecutor != null) {
    		// shutdown the task executor:
    		if (!MASendExecutor.isShutdown())
    			MASendExecutor.shutdown();
    		
    		// cancel running task:
    		MASendAsyncTask task = CacheStore.getWeak(CACHE_KEY_ASYNC_TASK, null);
    		if (task != null)
    			task.cancel(/*mayInterruptIfRunning*/false);
    		
    		// wait a certain period:
        	if (shutdownWaitTimeout > 0) {
				try {
					MASendExecutor.awaitTermination(shutdownWaitTimeout, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
    	}
    }
    
    /**
     * Is the task running in the background.
     */
    private static boolean getIsBusy() {
        // Returns false when the flag has never been set.
        return CacheStore.get(CACHE_KEY_IS_BUSY, Boolean.FALSE);
    }
    private static void setIsBusy(boolean value) {
    	CacheStore.set(CACHE_KEY_IS_BUSY, value);
    }
    
    /**
     * Is the task scheduled to run in the future (when current run is complete)?
     */
    private static boolean getIsQueued() {
        return CacheStore.get(CACHE_KEY_IS_QUEUED, Boolean.FALSE);
    }
    private static void setIsQueued(boolean value) {
    	CacheStore.set(CACHE_KEY_IS_QUEUED, value);
    }
  

    /**
     * Keeps the context weakly until the post runs. If it was collected by then, the task starts
     * without a dialog.
     */
    private static class UIThreadTask implements Runnable {
    	public UIThreadTask(Context context) {
    		mWeakContext = new WeakReference<Context>(context);
    	}
    	
		@Override
		public void run() {
	    	MASendAsyncTask.startMASendAsyncTask(mWeakContext.get());
		}

		private WeakReference<Context> mWeakContext = null;
    }
}
