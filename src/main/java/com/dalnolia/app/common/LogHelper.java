/*
 * Routes application logging through log4j, which is set up lazily the first time any public
 * logging or level method runs. configure does the setup in one pass. It builds a main logger that
 * writes through a rolling root appender to Logs/log.txt. In development mode it also builds
 * separate communication and GPS loggers with their own rolling files; outside development mode
 * both of those point at the main logger. Every message passes through the private Log overloads,
 * which add the app version, escape markup characters and pick the call by level, while a separate
 * synchronized path appends raw lines to Debug/MissingTranslation.txt in development mode.
 */
package com.dalnolia.app.common;

import android.text.TextUtils;

import com.dalnolia.app.AppContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class LogHelper
{
    /**
     * Created lazily by getLogFile and reused for every later translation line; it is only touched
     * inside the class-synchronized methods.
     */
    private static File mLogFile;

    /**
     * Filled from the package manager at the end of configure; it stays empty if setup throws
     * earlier, so messages then carry the prefix "(v.)".
     */
    private static String mVersionName = "";

    private static Logger mLog;
    /**
     * In development mode these are loggers of their own; otherwise configure points them at mLog,
     * so comm and GPS messages follow the main logger's level and file.
     */
    private static Logger mCommLog;
    private static Logger mGPSLog;

    /**
     * volatile so that the unsynchronized fast path in configure sees the value written inside the
     * lock.
     */
    private static volatile boolean mConfigured = false;

    /**
     * 50 * 3 * 1024 = 153600 bytes per file before rolling; with seven backups each log keeps at
     * most eight files, about 1.2 MB.
     */
    public static final long MAX_LOG_FILE_SIZE = 50L * 3 * 1024;

    private static void configure()
    {
        // Fast path: once setup has finished with mLog set, it is never repeated. A failure after
        // mLog was assigned still counts as configured.
        if(mConfigured && mLog != null)
        {
        	return;
        }
        
        // Second check under the class lock: two threads that both missed the fast path get here,
        // and only the first one finds mLog null and runs the setup.
        synchronized (LogHelper.class)
        {
            if(mLog == null)
            {
            	try
                {	
            		// Removes the appenders and settings left from any earlier configuration, so
            		// the root logger ends up with only the appender added below.
            		Logger.getRootLogger().getLoggerRepository().resetConfiguration();
            		// Must run before the appender is activated, because activation opens log.txt
            		// for appending and the previous session's lines would otherwise stay in it.
            		RenameInitialLog();
	                RollingFileAppender defaultAppender = new RollingFileAppender();
	                defaultAppender.setName("DEFAULT");
	                defaultAppender.setFile(ConfigFileUtils.getConfigFolder() + "/Logs/" + "log.txt") ;
                    defaultAppender.setMaximumFileSize(MAX_LOG_FILE_SIZE);
                    defaultAppender.setMaxBackupIndex(7);
                    // When getIsLoggerDisabled returns true the layout is plain text; otherwise
                    // each event is wrapped in LogDate, LogThread, LogLevel and LogDescription
                    // tags, which is why Log escapes markup in messages and stack frames.
                    if (ConfigFileUtils.getIsLoggerDisabled())
	                	defaultAppender.setLayout(new PatternLayout("%d [%t] - [%c] - %p : %m%n"));
	                else		
	                	defaultAppender.setLayout(new PatternLayout("<LogDate>%d</LogDate><LogThread>%t</LogThread><LogLevel>%p</LogLevel><LogDescription>%m</LogDescription><LogStackTrace>%n"));
	                defaultAppender.setAppend(true);
	                defaultAppender.setThreshold(Level.ALL);
	                defaultAppender.activateOptions();	
	                Logger.getRootLogger().addAppender(defaultAppender);
	                // This named logger has no appender of its own; its events reach log.txt
	                // through the root appender added above.
	                mLog = Logger.getLogger("Simon");
	                
	                // The starting level follows the same flag as the layout: everything when
	                // getIsLoggerDisabled is true, WARN and above otherwise; SetDebugLogLevel can
	                // change it later.
	                if(ConfigFileUtils.getIsLoggerDisabled())
	                	mLog.setLevel(Level.ALL);
	                else
	                	mLog.setLevel(Level.WARN);
	                
		            if(ConfigFileUtils.getIsDevelopmentMode())
		        	{
		                // Logger additivity keeps its default, so comm events go to commLog.txt
		                // and also up to the root appender in log.txt; the GPS logger below works
		                // the same way.
		                mCommLog = Logger.getLogger("COMMLOG");		
		                RollingFileAppender commAppender = new RollingFileAppender();
		                commAppender.setName("COMMUNICATION");
		                commAppender.setFile(ConfigFileUtils.getConfigFolder() + "/Logs/" + "commLog.txt") ;
                        commAppender.setMaximumFileSize(MAX_LOG_FILE_SIZE);           
		                commAppender.setMaxBackupIndex(7); 
		                commAppender.setLayout(new PatternLayout("%d [%t] - %p : %m%n"));
		                commAppender.setAppend(true);
		                commAppender.setThreshold(Level.ALL);
		                commAppender.activateOptions();	
		                mCommLog.addAppender(commAppender);
		                mCommLog.setLevel(Level.ALL);  
		        	}
	                else
	                	mCommLog = mLog;
		            
		            if(ConfigFileUtils.getIsDevelopmentMode())
		        	{
		                mGPSLog = Logger.getLogger("GPSLOG");		
		                RollingFileAppender GPSAppender = new RollingFileAppender();
		                GPSAppender.setName("GPS");
		                GPSAppender.setFile(ConfigFileUtils.getConfigFolder() + "/Logs/" + "gpsLog.txt") ;
                        GPSAppender.setMaximumFileSize(MAX_LOG_FILE_SIZE);              
		                GPSAppender.setMaxBackupIndex(7); 
		                GPSAppender.setLayout(new PatternLayout("%d [%t] - %p : %m%n"));
		                GPSAppender.setAppend(true);
		                GPSAppender.setThreshold(Level.ALL);
		                GPSAppender.activateOptions();	
		                mGPSLog.addAppender(GPSAppender);
		                mGPSLog.setLevel(Level.ALL);  
		        	}
	                else
	                	mGPSLog = mLog;
		            

		            
		            // Read last, so an exception earlier in setup leaves the version empty; a
		            // failure here happens after mLog is set, so configuration still counts as
		            // done.
		            mVersionName = AppContext.getContext().getPackageManager().getPackageInfo(
                            AppContext.getContext().getPackageName(), 0).versionName;
                }
                catch(Exception e)
                {
                }
            }
            // If setup threw before mLog was assigned, the flag stays false and the next logging
            // call runs the whole setup again.
            if (mLog != null)
                mConfigured = true;
        }
    }
    
    /**
     * Switches the main logger between ALL and WARN; the comm and GPS loggers are affected only
     * outside development mode, where they are the same object as mLog. A null argument fails on
     * unboxing inside the try and leaves the level unchanged.
     */
    public static void SetDebugLogLevel(Boolean _toDebug)
    {	
    	try 
    	{
    		configure();
    		if (mLog != null)
    		{	
    			if (_toDebug)
    				mLog.setLevel(Level.ALL);
    			else
    				mLog.setLevel(Level.WARN);
    		}
    	}	
    	catch(Exception e)
    	{
    	}	
    }
    
    public static boolean GetDebugLogLevel()
    {
    	configure();
		// True only when the level is exactly ALL, the value SetDebugLogLevel(true) sets; WARN or
		// an unset level give false.
		if (mLog != null && mLog.getLevel() == Level.ALL)
		{	
			return true;
		}
		else
		{	
			return false;
		}
    }
    
    public static void ShutdownLogger()
    {
        // this will close the loggers
        try
        {
            // Skips shutdown when configure never produced a logger. The fields and mConfigured
            // are not reset, so later logging calls do not run setup again.
            if (mLog != null || mCommLog != null || mGPSLog != null)
            {
                LogManager.shutdown();
            }
        }
        catch (Exception e)
        {
        }
    }
    
	//if log.txt isn't empty, this will rename it to logBeingSent.txt, logBeingSent.txt.1, logBeingSent.txt.2 and so on.
	private static void RenameInitialLog()
	{
		// When getIsLoggerDisabled is true, the existing log.txt is kept and the new appender
		// appends to it.
		if (ConfigFileUtils.getIsLoggerDisabled())
			return;
		try {			
			File file = new File(ConfigFileUtils.getConfigFolder().getPath() + "/Logs");
				
			// listFiles returns null if the Logs folder does not exist yet; the exception that
			// follows is caught by the outer handler and nothing is renamed.
			for(File fileTemp : file.listFiles()) {
				if (fileTemp.getName().equals("log.txt")) {			
					try {
						BufferedReader br = new BufferedReader(new FileReader(fileTemp));
						//if the file contains something, rename it
						if (br.readLine() != null) {
							// The directory is listed again to count the logs renamed in earlier
							// runs.
							File[] files = file.listFiles(); //get files in the logs directory
							int logBSFileCount = 0;
							
							// Any name containing logBeingSent.txt counts. With logBeingSent.txt
							// and logBeingSent.txt.1 present the count is 2, so the new name is
							// logBeingSent.txt.2.
							for(File fileTemp2 : files) {									
								if (fileTemp2.getName().contains("logBeingSent.txt")) //count the logBeingSent.txt* files
									logBSFileCount++;												
							}
							
							String newFileName = "logBeingSent.txt";
							
							if(logBSFileCount > 0) //if there are other logBeingSent.txt* files, add the number to the end
								newFileName = "logBeingSent.txt." + String.valueOf(logBSFileCount);
							
							File newFile = new File(file, newFileName);
							// The boolean result of renameTo is ignored; if the rename does not
							// happen, log.txt stays in place and the appender keeps appending to
							// it.
							fileTemp.renameTo(newFile); //rename log.txt
						}
						br.close();
					} 
					catch(Exception e) 
					{
						// A failure for this file is printed and does not end the loop.
						e.printStackTrace();
					}
				}
			}	
	    }
	    catch (Exception e)
		{
	    }
	}    

    /**
     * Each public logging method calls configure first, so the first log call in the process does
     * the setup; the methods differ only in target logger and level.
     */
    public static void LogInfo(String _message)
    {        
        configure();
        Log(mLog, Level.INFO, _message);        
    }

    public static void LogWarn(String _message)
    {        
        configure();
        Log(mLog, Level.WARN, _message);
    }
    
    public static void LogWarn(String _message, Throwable _t)
    {        
        configure();
        Log(mLog, Level.WARN, _message, _t);
    }

    public static void LogError(String _message)
    {    
        configure();
        Log(mLog,Level.ERROR, _message);        
    }

    public static void LogError(String _message, Throwable _t)
    {        
        configure();
        Log(mLog, Level.ERROR, _message, _t);
    }
    
    public static void LogDebug(String _message)
    {   
        configure();
        Log(mLog, Level.DEBUG, _message);        
    }

    public static void LogDebug(String _message, Throwable _t)
    {     
        configure();
        Log(mLog, Level.DEBUG, _message, _t);
    }
    
    public static void LogCommDebug(String _message)
    {   
        configure();
        Log(mCommLog, Level.DEBUG, _message);        
    }
    
    public static void LogCommDebug(String _message, Throwable _t)
    {        
        configure();
        Log(mCommLog, Level.DEBUG, _message, _t);
    }
    
    public static void LogCommError(String _message)
    {   
        configure();
        Log(mCommLog, Level.ERROR, _message);        
    }
    
    public static void LogCommError(String _message, Throwable _t)
    {        
        configure();
        Log(mCommLog, Level.ERROR, _message, _t);
    }
    
    public static void LogGPSDebug(String _message)
    {   
        configure();
        Log(mGPSLog, Level.DEBUG, _message);        
    }
    
    public static void LogGPSDebug(String _message, Throwable _t)
    {        
        configure();
        Log(mGPSLog, Level.DEBUG, _message, _t);
    }
    
    public static void LogGPSError(String _message)
    {   
        configure();
        Log(mGPSLog, Level.ERROR, _message);        
    }
    
    public static void LogGPSError(String _message, Throwable _t)
    {        
        configure();
        Log(mGPSLog, Level.ERROR, _message, _t);
    }

    /**
     * Escapes the frames of the throwable and of its direct cause only; deeper causes keep their
     * frames as they are. The arrays are written back with setStackTrace, so the caller's
     * throwable object itself is changed.
     */
    private static void Log(Logger _log, Level _level, String _message, Throwable _t)
    {
    	if (_log == null)
    		return;
    	
    	try
    	{
    		if(_t != null)
    		{
	    		StackTraceElement[] elements = _t.getStackTrace();
	    		for(int i = 0; i < elements.length; i++)
	    		{
	    			// Escapes markup characters in frame names, so a name containing < or & cannot
	    			// break the tag layout used outside logger-disabled mode. A native frame has no
	    			// file name.
	    			elements[i] = new StackTraceElement(TextUtils.htmlEncode(elements[i].getClassName()), TextUtils.htmlEncode(elements[i].getMethodName()),(elements[i].getFileName() == null ? null : TextUtils.htmlEncode( elements[i].getFileName())), elements[i].getLineNumber());
	    		}
	    		_t.setStackTrace(elements);
	    		
	    		Throwable temp = _t.getCause();
	    		if(temp != null)
	    		{
	    			
	    			elements = temp.getStackTrace();
	        		for(int i = 0; i < elements.length; i++)
	        		{
	        			elements[i] = new StackTraceElement(TextUtils.htmlEncode(elements[i].getClassName()), TextUtils.htmlEncode(elements[i].getMethodName()),(elements[i].getFileName() == null ? null : TextUtils.htmlEncode( elements[i].getFileName())), elements[i].getLineNumber());
	        		}
	        		temp.setStackTrace(elements);
	    		}
    		}
    		
			// Example: with an empty version name, the message a<b becomes (v.)a&lt;b before it
			// reaches the logger.
			_message = TextUtils.htmlEncode("(v." + mVersionName + ")" + _message);
	
			// Any level other than ERROR, WARN or INFO is logged as debug.
			if (_level == Level.ERROR)
	            _log.error(_message, _t);
	        else if (_level == Level.WARN)
	            _log.warn(_message, _t);
	        else if (_level == Level.INFO)
	            _log.info(_message, _t);
	        else
	            _log.debug(_message, _t);
    	}
    	catch(Exception e)
    	{
    		// Logging failures are printed to standard error and never reach the caller.
    		e.printStackTrace();
    	}
    }

    /**
     * Uses the same prefix, escaping and choice by level as the overload above, but without a
     * throwable.
     */
    private static void Log(Logger _log, Level _level, String _message)
    {
    	if (_log == null)
    		return;
    	
    	try
    	{
			_message = TextUtils.htmlEncode("(v." + mVersionName + ")" + _message);
			
            if (_level == Level.ERROR)
                _log.error(_message);
            else if (_level == Level.WARN)
                _log.warn(_message);
            else if (_level == Level.INFO)
                _log.info(_message);
            else
                _log.debug(_message);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
       
    /**
     * Builds the File once; if the Debug folder is missing, createNewFile throws, the error is
     * ignored, and the caller's write then fails inside its own catch.
     */
    private synchronized static File getLogFile(){
		//if there isn't a mLogFile already, make one
		if(mLogFile == null) {
		    mLogFile = new File(ConfigFileUtils.getConfigFolder() + "/Debug/MissingTranslation.txt");
		}
		//if the file doesn't exist in the filesystem, create one
		if(!mLogFile.exists()) {
			try {
				mLogFile.createNewFile();
			} catch(IOException e) {
			}
		}
		
		return mLogFile;					
	}    
    
    /**
     * Synchronized on the class together with getLogFile, so concurrent calls append whole lines
     * without mixing them. Outside development mode the message is dropped.
     */
    public synchronized static void printTranslationLog(String message) 
    {  
    	if (ConfigFileUtils.getIsDevelopmentMode() == true)
    	{	
	        BufferedWriter bwr = null;        
	        try{
	            //BufferedWriter for performance, true to set append to file flag
	            bwr = new BufferedWriter(new FileWriter(getLogFile(), true));       
	            bwr.append(message);
	            bwr.newLine();
	
	            bwr.flush();
	        }catch(Exception e)
	        {        	
	        }
	        finally { //always close the file
	            if(bwr != null) try {
	            	bwr.close();
	            } catch(Exception e2) {}
	        }
        
    	}
    }
    
    /**
     * Returns the fixed per-file limit of 153600 bytes, not the size of any file on disk.
     */
    public static long GetLogFileSize()
    {
    	return MAX_LOG_FILE_SIZE;
    }
}
