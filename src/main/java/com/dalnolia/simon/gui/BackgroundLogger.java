/*
 * Uploads the app's log files from the config Logs folder to the server on a single background
 * thread, then deletes them. A FileObserver set up by initBackgroundLogger calls start() whenever
 * a file with "log" in its name is created. start() spawns the thread only if none is running, and
 * run() calls HandleLogs repeatedly, one file per call, until it reports nothing left. Each file
 * is renamed to logBeingSent.txt, its lines are wrapped into LogEntry XML and sent as a
 * LogInformation command, and it is deleted on a valid response. startSync is the blocking
 * variant: it also picks up the current log file and waits up to 30 s. All state is static and
 * shared by these entry points, with loggingThread guarded by mThreadSync.
 */
package com.dalnolia.simon.gui;

import android.os.FileObserver;

import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.WcfOp;
import com.dalnolia.app.messages.MASendDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BackgroundLogger implements Runnable {
	
	/**
	 * Lock for loggingThread; startSync also waits on it, waking every 500 ms to check whether the
	 * thread has ended.
	 */
	private final static Object mThreadSync = new Object();
	
	private static Thread loggingThread = null;
	private static FileObserver observer = null;
	/**
	 * Substring a log file name must contain to be sent; startSync widens it to "log.txt" so the
	 * live log also matches, and a successful send restores "log.txt.".
	 */
	private static String initiallyLookFor = "log.txt.";
	private static File directory = null;
	/**
	 * Send attempts since the last success or empty file; HandleLogs stops sending once it reaches
	 * 2, and run() resets it when the thread ends.
	 */
	private static int wcfResponceTries = 0;
	
	private static boolean isEnabled()
	{
		boolean disabled = ConfigFileUtils.getIsLoggerDisabled();
		return !disabled;
	}

	// FORCE START ASYNC
	public static void start()
	{
		if( !isEnabled() )
			return;
		
		synchronized( mThreadSync )
		{
			// Only one sending thread exists at a time; calls made while one runs do nothing.
			if( loggingThread == null )
			{
				loggingThread = new Thread(new BackgroundLogger());
				loggingThread.start();
			}
		}
	}
	
	// FORCE START SYNC
	public static void startSync()
	{
		LogHelper.ShutdownLogger();
		
		if( !isEnabled() )
			return;
		
		synchronized( mThreadSync )
		{
			if( loggingThread == null )
			{
				// Set only when no thread is running, so a pass already under way keeps its
				// pattern; "log.txt" also matches the live log file, not only names containing
				// "log.txt.".
				initiallyLookFor = "log.txt";
				start();
			}
			
			// Waits up to 30 s for the thread to finish, subtracting the measured wall-clock time
			// after each wake; wait() releases mThreadSync, so run() can take it to clear
			// loggingThread.
			long timeout = TimeUnit.SECONDS.toMillis( 30L );
			long theTime = new Date().getTime();
			
			while( timeout > 0 && loggingThread != null )
			{
				try { mThreadSync.wait( 500L ); } catch( InterruptedException ie ) { }

				long now = new Date().getTime();
				long elapsedTime = now - theTime;
				theTime = now;
				timeout -= elapsedTime;
			}
			
			if( loggingThread != null )
			{
				try
				{
					loggingThread.interrupt();
				}
				catch( Exception ex ) {}
				
				// The thread clears loggingThread itself in run() when it ends, so a later start()
				// creates a fresh one only after that.
			}
		}
	}
	
	// STOP OBSERVER
	public static void stop()
	{
		try 
		{
			// If initObserver never ran, observer is null and the resulting exception is
			// swallowed.
			observer.stopWatching();
		}
		catch( Exception e ) {}
	}
	
	public static boolean isRunning()
	{
		return loggingThread != null;
	}
	
	public static void initBackgroundLogger()
	{
		if( isEnabled() )
			initObserver();
	}

	@Override
	public void run() 
	{
		try
		{
			// HandleLogs sends at most one file per call and returns true once nothing is left,
			// the device is offline or two attempts have been made, so this loops file by file.
			while( !HandleLogs( LogHelper.GetLogFileSize() ) ) {}
		}
		catch( Exception e )
		{
			// Any failure while sending discards every log file.
			deleteAllLogs();
		}
		finally
		{
			synchronized( mThreadSync ) 
			{
				// Cleared under the lock so that start() and startSync's wait loop see that the
				// thread has ended.
				loggingThread = null;	
			}

			wcfResponceTries = 0;
		}
	}

	private static boolean HandleLogs( long maxSize )
	{
		try
		{
			// When offline, or after two sends without success, return true to end the pass.
			if( DeviceFeatureManager.isConnected() && wcfResponceTries < 2 )
			{
				String lookFor = initiallyLookFor;
				
				directory = new File( ConfigFileUtils.getConfigFolder().getPath() + "/Logs");
				File[] files = directory.listFiles();
				
				// A file left over from an earlier failed send is resent before any new log.
				for(File file : files)
				{
					if( file.getName().contains("logBeingSent.txt") )
					{
						lookFor = "logBeingSent.txt";
						break;
					}
				}

				files = directory.listFiles();
				boolean done = true;
				
				for(File file : files)
				{
					if( file.getName().contains(lookFor) )
					{
						// Files of maxSize bytes or more are deleted without being sent.
						if( file.length() < maxSize )
						{
							File newFile;
							BufferedReader reader = null;
							
							// Renamed to logBeingSent.txt first, so a failed send is picked up
							// again on the next call.
							if(!lookFor.contains("logBeingSent.txt"))
							{
								File temp = new File(directory, "logBeingSent.txt");
								
								file.renameTo(temp);
								newFile = temp;
							}
							else
								newFile = file;
							
							String xmlLogs = "";
							String temp = "";
							
							try
							{
								reader = new BufferedReader(new FileReader(newFile));
								String line = "";
								
								// Each line containing <LogDate> starts a new entry and closes the
								// previous one; other lines are appended without line breaks. E.g.
								// lines "<LogDate>a", "b", "<LogDate>c" give
								// <LogEntry><LogDate>ab</LogStackTrace></LogEntry><LogEntry><LogDate>c</LogStackTrace></LogEntry>.
								while((line = reader.readLine()) != null)
								{
									if(line.contains("<LogDate>"))
									{
										if( !temp.equals("") )
										{
											temp = temp + "</LogStackTrace></LogEntry>";
											xmlLogs = xmlLogs + temp;
										}
										
										temp = "<LogEntry>" + line;
									}
									else
										temp = temp + line;
								}
							}
							catch (Exception e) {}
							finally
							{
								if ( reader != null )
								{
									try
									{
										reader.close();
									}
									catch (Exception e) { } 	
								}
							}

							// Closes the last entry, which no following <LogDate> line closed.
							if( !temp.equals("") )
							{
								temp = temp + "</LogStackTrace></LogEntry>";
								xmlLogs = xmlLogs + temp;
							}
								
							WcfOp.CommandResponse commandResponse = null;
							
							// Counted before sending, so two sends without a valid response end
							// the pass with the file kept for later.
							wcfResponceTries++;
							
							if( !xmlLogs.equals("") )
								commandResponse = WcfOp.sendCommandMessage( MASendDAO.composeLogFileXMLMessage(DateOp.toXmlString(new Date()), xmlLogs), WcfOp.CommandType.LogInformation );
							else
							{
								// An empty file is deleted and the attempt counter reset.
								if( lookFor.contains("logBeingSent.txt") || lookFor.contains("log.txt"))
								{
									newFile.delete();
									wcfResponceTries = 0;
								}
								
								commandResponse = null;
							}
							
							if( commandResponse != null && commandResponse.IsValid() )
							{
								// After a successful startSync pass the pattern returns to
								// "log.txt.".
								if(initiallyLookFor.equals("log.txt"))
									initiallyLookFor = "log.txt.";
								
								newFile.delete();
								wcfResponceTries = 0;
							}
								
							// Returning false makes run() call again for the next file.
							done = false;
							break;
						}
						else
							file.delete();
					}
				}
				
				return done;
			}
			
			return true;
		}
		catch( Throwable t )
		{
			// pass any failure on unchanged so run() can clean up the logs
			throw sneakyThrow( t );
		}
	}

	private static void initObserver() 
	{
		// Stops the previous observer so that repeated initialisation does not leave two watching.
		if(observer != null)
			observer.stopWatching();
		
		// The log files are written to (and sent from) the Logs folder.
		String configFolderName = ConfigFileUtils.getConfigFolder().getPath() + "/Logs";
		
		// Any file created in the Logs folder with "log" in its name triggers a send pass.
		// start() does nothing while one is running.
		observer = new FileObserver( configFolderName, FileObserver.CREATE ) 
		{
		    public void onEvent(int event, String newFile) 
		    {
		        if( newFile != null && newFile.contains("log") )
		        	start();
		    }
		};
		
		observer.startWatching();
	}
	
	private void deleteAllLogs()
	{
		try
		{
			File configFolder = new File( ConfigFileUtils.getConfigFolder().getPath() + "/Logs" );
			
			for(File file : configFolder.listFiles())
			{
				// Deletes every file in Logs whose name contains "log", including
				// logBeingSent.txt.
				if(file.getName().contains("log"))
					file.delete();
			}
		}
		catch(Exception e){}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		// The unchecked cast is erased at runtime, so the original Throwable, checked or not, is
		// rethrown without being wrapped or declared.
		throw (T) thrown;
	}

}
