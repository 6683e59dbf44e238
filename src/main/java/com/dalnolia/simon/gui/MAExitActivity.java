package com.dalnolia.simon.gui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.CountdownWatch;
import com.dalnolia.app.dao.DatabaseUtils;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.GPSOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.services.gps.GPSManager;
import com.dalnolia.app.services.gps.GPSService;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.ws.WsService;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Runs the app's exit sequence on a worker thread while a dialog ticks off six labelled steps.
 * onResume starts one MAExitTask, which stops WsService, GPSService and AutoLogoffService, cleans
 * and records GPS data, queues an MAExit message, sends pending MASend rows, cleans up and exports
 * the database, and flushes logs through BackgroundLogger. After each stage it posts message 0 to
 * mUiHandler to reveal the next checkmark, and at the end message 1, which sets
 * AppContext.goToExit and closes the activity. The public MAExitTask constructor runs the same
 * sequence without a dialog or context, optionally skipping the send and calling
 * AppContext.exitCleanup at the end.
 */
public class MAExitActivity extends Activity
{
	/**
	 * Counts the progress messages handled; each message reveals the checkmarks numbered up to
	 * this value before incrementing it.
	 */
	private int mCurrentStep = 0;
	private boolean mExitStarted = false;
	private ImageView imgStep1;
	private ImageView imgStep2;
	private ImageView imgStep3;
	private ImageView imgStep4;
	private ImageView imgStep5;
	private ImageView imgStep6;
	
    private final Handler mUiHandler = new Handler( Looper.getMainLooper() ) 
    {
        @Override
        public void handleMessage(Message message)
        {
        	if( message.what == 0 )
        	{
                // Seven progress messages arrive: the first shows none (step 0), the second shows
                // imgStep1, and the seventh shows all six.
                imgStep1.setVisibility((mCurrentStep >= 1) ? View.VISIBLE : View.INVISIBLE);
                imgStep2.setVisibility((mCurrentStep >= 2) ? View.VISIBLE : View.INVISIBLE);
                imgStep3.setVisibility((mCurrentStep >= 3) ? View.VISIBLE : View.INVISIBLE);
                imgStep4.setVisibility((mCurrentStep >= 4) ? View.VISIBLE : View.INVISIBLE);
                imgStep5.setVisibility((mCurrentStep >= 5) ? View.VISIBLE : View.INVISIBLE);
                imgStep6.setVisibility((mCurrentStep >= 6) ? View.VISIBLE : View.INVISIBLE);
                mCurrentStep++;
        	}
        	else if( message.what == 1 )
        	{
        		AppContext.goToExit = true;
        		finish();
        	}
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		String title = AppPreferences.getTranslation("Closing Application!");

		Bundle extra = getIntent().getExtras();
		if(extra != null)
		{
			String temp = extra.getString("title");
			
			if(temp != null && temp.trim().length() > 0)
				title = temp;
		}
		          
		this.setTitle(title);
		setContentView( R.layout.maexit_dialog );

        imgStep1 = (ImageView)findViewById(R.id.imgStep1);
        imgStep1.setVisibility( View.INVISIBLE );
        imgStep2 = (ImageView)findViewById(R.id.imgStep2);
        imgStep2.setVisibility( View.INVISIBLE );
        imgStep3 = (ImageView)findViewById(R.id.imgStep3);
        imgStep3.setVisibility( View.INVISIBLE );
        imgStep4 = (ImageView)findViewById(R.id.imgStep4);
        imgStep4.setVisibility( View.INVISIBLE );
        imgStep5 = (ImageView)findViewById(R.id.imgStep5);
        imgStep5.setVisibility( View.INVISIBLE );
        imgStep6 = (ImageView)findViewById(R.id.imgStep6);
        imgStep6.setVisibility( View.INVISIBLE );
        ((TextView)findViewById(R.id.tvStep1)).setText( "1. " + AppPreferences.getTranslation("Delete sent GPS rows") );
        ((TextView)findViewById(R.id.tvStep2)).setText( "2. " + AppPreferences.getTranslation("Insert <GPSInformation> row in MASend") );
        ((TextView)findViewById(R.id.tvStep3)).setText( "3. " + AppPreferences.getTranslation("Insert <MAExit> row in MASend") );
        ((TextView)findViewById(R.id.tvStep4)).setText( "4. " + AppPreferences.getTranslation("Send MASend rows to BO") );
        ((TextView)findViewById(R.id.tvStep5)).setText( "5. " + AppPreferences.getTranslation("Terminate MAListenBOThread thread") );
        ((TextView)findViewById(R.id.tvStep6)).setText( "6. " + AppPreferences.getTranslation("Perform MADB Export") );
	}

    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	// onResume runs again whenever the activity returns to the foreground; this flag keeps the
    	// exit task from starting twice.
    	if( mExitStarted )
    		return;
    	mExitStarted = true;
    	
    	final MAExitTask task = new MAExitTask( mUiHandler, this );
    	final Thread thread = new Thread( task );
    	
    	thread.start();
    }

    @Override
    public void onBackPressed()
    {
    }
    
	private static void gpsCleanup()
	{
		try 
		{
			GPSOp.deleteSentRowsFromGPSTable();
			LogHelper.LogDebug("MAExitTask: Gps sent rows deleted.");
		} 
		catch(Exception ex) 
		{
			LogHelper.LogDebug("MAExitTask: Gps sent rows deletion failed.", ex);
		}
		
	}

	private static void prepareMAExitMessage()
	{
		try 
		{
			Date n = new java.util.Date();
			MaSendOp.insertMASendRow( MASendDAO.composeMACommandRequestXMLMessage( DateOp.toXmlString( n ), "MAExit" ), n );
			LogHelper.LogDebug("MAExitTask: Insert MAExit message in MASend.");
		} 
		catch(Exception ex) 
		{
			LogHelper.LogDebug("MAExitTask: Failed to insert MAExit message in MASend.", ex);
		}
	}

	private static void dbCleanup()
	{
		try
		{
			// Runs only when AppContext.performDatabaseCleanup is set; any exception is swallowed
			// without logging.
			if(AppContext.performDatabaseCleanup)
			{
				if(DatabaseUtils.CleanUpDatabase( new CountdownWatch( "EXIT CLEANUP", 60L ) ))
					LogHelper.LogDebug("MAExitTask: DB cleanup completed.");
				else
					LogHelper.LogDebug("MAExitTask: DB cleanup failed.");
			}
			else
			{
				LogHelper.LogDebug("MAExitTask: DB cleanup not requested.");
			}
		}
		catch( Exception e ) {}
	}

	private static void dbBackup()
	{
		try{
			DatabaseUtils.performDatabaseExport( "SmartWorkMADB" );
			LogHelper.LogDebug("MAExitTask: DB export completed.");
		}
		catch( Exception e ) {
			LogHelper.LogDebug("MAExitTask: DB export failed.");
		}
	}
	
	public static class MAExitTask implements Runnable
	{
		/**
		 * Weak references, so the running task does not keep the activity or its handler alive.
		 */
		private WeakReference<Handler> mProgressHandler = null;
		private WeakReference<Context> mContext = null;

		boolean mKillOnExit = false;
		/**
		 * Pause after each stage, in ms; delay() applies it only when a context was given.
		 */
		int mDelayInMs = 5;
		
		/**
		 * Used without a dialog: no handler or context, so no progress is shown, notifications are
		 * left and stages run without pauses. With bKillOnExit true the send is skipped and
		 * AppContext.exitCleanup runs at the end.
		 */
		public MAExitTask( boolean bKillOnExit )
		{
			this.mProgressHandler = null;
			this.mKillOnExit = bKillOnExit;
		}
		
		private MAExitTask( Handler progressHandler, Context context )
		{
			this.mProgressHandler = new WeakReference<Handler>( progressHandler );
			this.mContext = new WeakReference<Context>( context );
		}

        private void reportProgress()
        {
        	if( this.mProgressHandler != null )
        	{
				try
				{
					Handler handler = this.mProgressHandler.get();
					// If the handler has been collected, get() returns null and the resulting
					// exception is swallowed.
					handler.sendEmptyMessage( 0 );
				}
				catch( Exception ex ) { }
			}
        }

        private void reportFinished()
        {
        	if( this.mProgressHandler != null )
        	{
        		try
        		{
        			Handler handler = this.mProgressHandler.get();
        			handler.sendEmptyMessage( 1 );
        		}
        		catch( Exception ex ) { }
        	}
        	
        	if( mKillOnExit )
        	{
        		AppContext.exitCleanup();
        	}
        }

		@Override
		public void run() 
		{
			try
			{
				Thread.currentThread().setName( "MAExit" + Long.toString( Thread.currentThread().getId() ) );
			}
			catch( Exception e ){}
			
			try
			{
				// Services are stopped first so they produce no new data while rows are sent and
				// the database is exported.
				try{ WsService.stopService(); } catch( Exception ex ) {}
				try{ GPSService.stopService(); } catch( Exception ex ) {}
				try{ AutoLogoffService.stop(); } catch( Exception ex ) {}
				
				reportProgress();
				delay();

	            if( mContext != null )
				{
					try
					{
						// If the context has been collected, the exception is swallowed and
						// notifications stay.
						NotificationManager mNotificationManager = (NotificationManager) mContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
						
						if( mNotificationManager != null )
							mNotificationManager.cancelAll();	
					}
					catch( Exception ex ) {}
				}

				// Each helper logs and swallows its own failure, so later steps still run.
				gpsCleanup();
				
				reportProgress();
				delay();
				
				try{ GPSManager.gpsRegisterLastPosition(); } catch( Exception ex ) {}
				
				reportProgress();
				delay();
				
				// Queued before the send below, so the MAExit message can go out with the other
				// pending rows.
				prepareMAExitMessage();
				
				reportProgress();
				delay();

				// Send to BO...
				if( !mKillOnExit )
				{
					try
					{
						if( mContext != null )
							MASendAsyncTask.startMASendAsyncTask(mContext.get());
						else
							MASendAsyncTask.startMASendAsyncTask();
					}
					catch( Exception ex ) {}
					
					delay();						
				}
				
				reportProgress();
				delay();
				
				// Shuts the send task down before database cleanup and export.
				try{ MASendAsyncTask.shutdownMASendAsyncTask( 5 ); } catch( Exception ex ) {}
				
				dbCleanup();
				
				reportProgress();
				delay();
				
				dbBackup();
				
				reportProgress();
				delay();

				// cause this to happen before reportFinished()
				try
				{
					// Stops the file observer so new log files no longer trigger start(), then
					// sends all logs, blocking up to 30 s.
					BackgroundLogger.stop();
					LogHelper.LogDebug("Exit: BackgroundLogger send logs.");
					BackgroundLogger.startSync();
				}
				catch( Exception ex ){}
			}
			catch( Exception e )
			{
				
			}
			finally
			{
				// Runs even if a step threw: the user id is set to 0, the exit is marked complete,
				// and the finish message and, if requested, exitCleanup follow.
				try{ delay(); } catch( Exception e ) {}
				
				try{ AppPreferences.setLoggedInUserId( 0 ); } catch(Exception ex){}
				
				AppContext.setSimonExitCompleted( true );
				
				reportFinished();
			}
		}
		
		private void delay()
		{
			try
			{
				if( mContext != null )
					Thread.sleep( mDelayInMs );
			}
			catch( Exception e ) {}
		}
	}
}
