/*
 * Runs a REST call off the UI thread either to log in or to fetch the HTML digital presentation of
 * a work order or work order survey, then shows that HTML in a full-screen dialog. onPreExecute
 * creates a progress dialog and a one-second timer whose ticks travel through publishProgress to
 * onProgressUpdate, which shows the dialog on tick 0 and, once ticks pass mMaxWaitTime, cancels
 * the task and offers a retry. doInBackground stores the decoded HTML in mResponse, and
 * onPostExecute displays it. The context is held weakly, so every UI step is skipped when it is
 * null or already collected.
 */
package com.dalnolia.gui.asyncTasks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.common.RestClient;
import com.dalnolia.util.CustomAlertDialogBuilder;
import com.dalnolia.util.XmlHelper;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Async task for use with this app.
 */
public class MARestAsyncTask extends AsyncTask<Void, Integer, Void> {

	public enum Action {
		LOGIN,
		WORKORDERDIGITALPRESENTATION,
		WORKORDERSURVEYDIGITALPRESENTATION
	}
	private Action mAction;
	private String mUser = "";
	private String mPassword = "";
	
	private String mProgDlgMessage = "";
	private String mResponse = "";
	/**
	 * Counted in timer ticks of one second each; with 15 the first tick over the limit is tick 16,
	 * about sixteen seconds after start.
	 */
	private int mMaxWaitTime = 15;
	
	private String mId = "";
	private WeakReference<Context> mRefContext = null;
	private ProgressDialog mProgDlg = null;
	private Timer mTimer = null;
	/**
	 * Incremented on the timer thread after every tick, whether or not a progress dialog exists.
	 */
	private int mTimerTick = 0;
	
	/**
	 * Constructor for logging in.
	 * @param user
	 * @param pw
	 */
	public MARestAsyncTask(String user, String pw) {
		
		// No context is stored here, so mRefContext stays null and onPreExecute creates neither a
		// progress dialog nor a timer.
		mAction = Action.LOGIN; 
		mUser = user;
		mPassword = pw;
	}
	
	/**
	 * Constructor for another things.
	 * @param id
	 * @param action
	 * @param ctx
	 */
	public MARestAsyncTask(String id, Action action, Context ctx) {
		
		// A null context leaves mRefContext null, which each UI step checks before use.
		if (ctx != null)
			mRefContext = new WeakReference<Context>(ctx);
		mAction = action;
		mId = id;
		
		// Chooses the progress text by action, passing it through the translation lookup.
		switch (mAction) {
		
		case LOGIN: {
			mProgDlgMessage = AppPreferences.getTranslation("Getting WorkOrder DigitalPresentation data.");
			break;
		}
		case WORKORDERDIGITALPRESENTATION: {
			mProgDlgMessage = AppPreferences.getTranslation("Getting WorkOrder DigitalPresentation data.");
			break;
		}
		case WORKORDERSURVEYDIGITALPRESENTATION: {
			mProgDlgMessage = AppPreferences.getTranslation("Getting WorkOrderSurvey DigitalPresentation data.");
			break;
		}
		}
	}
	
	private void showDigitalPresentation() {
		
		try {
			// Null once the context has been garbage collected, in which case nothing is shown.
			Context ctx = mRefContext.get();
			if (ctx == null)
				return;

			LayoutInflater inflater = LayoutInflater.from(ctx);
			View dpView = inflater.inflate(R.layout.webview, null);
			WebView dpWebView = (WebView) dpView.findViewById(R.id.webview);
			
			// Keep from the <html tag on, dropping the last character.
			mResponse = mResponse.substring(mResponse.indexOf("<html"), mResponse.length() - 1);
			dpWebView.getSettings().setBuiltInZoomControls(true);
			dpWebView.loadDataWithBaseURL(null, mResponse, "text/html", "UTF-8", null);
						
			CustomAlertDialogBuilder dpAlert = new CustomAlertDialogBuilder(ctx);
			dpAlert.setTitle(AppPreferences.getTranslation("Digital Presentation"));
			dpAlert.setView(dpView);

			dpAlert.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					dialog.dismiss();
				}
			});
			
			Dialog dialog = dpAlert.create();
			dialog.show();
		
			// Adjusted once the dialog is showing so its window stretches to full screen width and
			// height.
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;  
			dialog.getWindow().setAttributes(lp);
		} 
		catch(Exception e) {	
			// Any failure while building or showing the dialog is only logged.
			LogHelper.LogError("MARestAsyncTask show DigitalPresentation exception", e);
		}
	}
	
	@Override
	protected void onPreExecute()   {
		    
		    super.onPreExecute();
		    
		    if (mRefContext != null) {
			    
			    try {
			    	final Context ctx = mRefContext.get();
				    if (ctx != null) {
				    	
					    mProgDlg = new ProgressDialog(ctx);
					    mProgDlg.setMessage(mProgDlgMessage);
					    mProgDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					    // Cancelling by back or outside touch only closes the dialog; no cancel
					    // listener is attached, so the task and timer are not stopped here.
					    mProgDlg.setCancelable(true);
					    mProgDlg.setCanceledOnTouchOutside(true);
					    
					    mProgDlg.closeOptionsMenu();    
					    
					    mTimer = new Timer();

					    // Starts with no delay and repeats every 1000 ms, so tick 0 arrives at
					    // once; publishProgress hands each tick over to onProgressUpdate on the UI
					    // thread.
					    mTimer.scheduleAtFixedRate(new TimerTask() {
							      @Override
							      public void run() {
										if( mProgDlg != null) {
											publishProgress(mTimerTick); 
										}	
										mTimerTick++;
								      }
					    }
					    , 0, 1000);
				    }
			    }
			    catch(Exception e) {
			    	e.printStackTrace();
			    }
		    }
	}	

	@Override
	protected void onPostExecute(Void result)   {
		
		if (mProgDlg != null) {
			// The presentation is shown only when doInBackground stored a non-empty response; the
			// dialog and timer are closed first in that case.
			if (mResponse != null && !mResponse.isEmpty()) {
				try { mProgDlg.dismiss(); } catch(Exception e) { }
							
				if (mTimer != null) {
					try { mTimer.cancel(); } catch(Exception e) { }
				}
				
				showDigitalPresentation();
			}
		}
		else {
			// Without a progress dialog only the timer is stopped, if one was started.
			if (mTimer != null) {
				try { mTimer.cancel(); } catch(Exception e) { }
			}
		}
	}	
	
	@Override
	protected void onCancelled(){
	    // Runs instead of onPostExecute after cancel, such as the timeout in onProgressUpdate, so
	    // it closes the dialog and timer itself.
	    super.onCancelled();
	    
	    if (mProgDlg != null) {
	    	try { mProgDlg.dismiss(); } catch(Exception e) { }
	    }
	    
		if (mTimer != null) {
			try { mTimer.cancel(); } catch(Exception e) { }
		}
	}	
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		
	    super.onProgressUpdate(progress);
	    
	    try {
		    // The tick count, i.e. seconds since start: ticks 0 through 15 move the bar, tick 16
		    // exceeds the default limit of 15.
		    int prog = progress[0];	    

		    if (prog > mMaxWaitTime) {

				// Cancelling with interrupt keeps onPostExecute from running for this instance;
				// the dialog and timer are then closed by hand.
				cancel(true);
				
				if (mProgDlg != null) {
					try { mProgDlg.dismiss(); } catch(Exception e) { }
				}
				
				if (mTimer != null) {
					try { mTimer.cancel(); } catch(Exception e) { }
				}
				
				// Loading took longer than the max wait time: offer to try again or to close.
				if (mRefContext != null) {
					final Context ctx = mRefContext.get();
					
					if (ctx != null) {
						CustomAlertDialogBuilder dlg = new CustomAlertDialogBuilder(ctx);
						dlg.setTitle(AppPreferences.getTranslation("Confirm"));
						dlg.setCancelable(true);
						dlg.setMessage(AppPreferences.getTranslation("Loading is taking too long, the internet-connection might be bad."));
						dlg.setPositiveButton(AppPreferences.getTranslation("Try Again"), new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// A fresh task is needed because an AsyncTask instance can execute
								// only once; it reuses the same id, action and context.
								MARestAsyncTask atask = new MARestAsyncTask(mId, mAction, ctx);
								atask.execute();
								dialog.dismiss();
							}
						});
						dlg.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								dialog.dismiss();
							}
						});
						dlg.show();
					}
				}
			}
			else {

			    if (mProgDlg != null) {
		    	   // The first tick sets the bar's maximum to the wait limit and shows the dialog,
		    	   // so it appears almost as soon as the task starts.
		    	   if (prog == 0) {
				       mProgDlg.setMax(mMaxWaitTime);
				       mProgDlg.setProgress(0);
					   if (!mProgDlg.isShowing())
						   mProgDlg.show(); 
						
		    		}
				    else {
				       mProgDlg.setProgress(prog);
				    }
			    }
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		String restUrl = RestClient.getRestUrl();
		SharedPreferences pref = AppPreferences.sharedPreferences();
		// Reads the stored token from preferences; an empty default means no token has been saved.
		String token = pref.getString("restToken", "");
		
		switch(mAction) {
		
			case LOGIN: {	
				try {
					// Tries the login without credentials first and falls back to user name and
					// password only when that yields an empty token.
					token = RestClient.login(restUrl);
					if (StringUtils.isEmpty(token))
						token = RestClient.login(restUrl, mUser, mPassword);
					
				} catch (Exception excp) {
					LogHelper.LogError("MARestAsyncTask login exception.", excp);		
				}
				break;
			}

			case WORKORDERSURVEYDIGITALPRESENTATION: {
				// Nothing is fetched for an empty id, and mResponse stays empty so onPostExecute
				// shows nothing.
				if (StringUtils.isNotEmpty(mId)) {
					if (StringUtils.isEmpty(token))
						token = RestClient.login(restUrl);
					
					if (StringUtils.isNotEmpty(token)) {
						// For id 42 this requests restUrl +
						// "/workordersurvey/42/digitalpresentation".
						RestClient client = new RestClient(restUrl + "/workordersurvey/" + mId + "/digitalpresentation", RestClient.MethodType.HTTP_GET_XML);
						client.AddHeader("Simon-token", token);
						RestClient.ResponseData response = client.Execute();
						
						try {
							Document responseXml = XmlHelper.parseXml(response.getResponse());					
							Element root = responseXml.getDocumentElement();
							Element data = XmlHelper.getElement("data", root);
							// The text of the "data" element under the root holds the payload as
							// Base64.
							String base64coded = XmlHelper.getElementData(data);	
							byte[] base64decoded = Base64.decode(base64coded, Base64.DEFAULT);
							// Decoded twice: the first pass yields Base64 text, the second the
							// HTML bytes, turned into a string with the platform default charset.
							String htmlStr = new String(Base64.decode(base64decoded, Base64.DEFAULT));
							mResponse = htmlStr;
						}
						catch(Exception e) {
							// Parse or decode failures are logged and leave mResponse empty, so no
							// presentation is shown.
							LogHelper.LogError("MARestAsyncTask get WorkOrderSurveyDigitalPresentation exception", e);	
						}
					}
				}
				break;
			}
			case WORKORDERDIGITALPRESENTATION: {

				if (StringUtils.isNotEmpty(mId)) {
					if (StringUtils.isEmpty(token))
						token = RestClient.login(restUrl);
					
					if (StringUtils.isNotEmpty(token)) {
						// Same steps as the survey case, but against the
						// "/workorder/{id}/digitalpresentation" path.
						RestClient client = new RestClient(restUrl + "/workorder/" + mId + "/digitalpresentation", RestClient.MethodType.HTTP_GET_XML);
						client.AddHeader("Simon-token", token);
						RestClient.ResponseData response = client.Execute();
						
						try {
							Document responseXml = XmlHelper.parseXml(response.getResponse());					
							Element root = responseXml.getDocumentElement();
							Element data = XmlHelper.getElement("data", root);
							String base64coded = XmlHelper.getElementData(data);	
							byte[] base64decoded = Base64.decode(base64coded, Base64.DEFAULT);
							String htmlStr = new String(Base64.decode(base64decoded, Base64.DEFAULT));
							mResponse = htmlStr;
						}
						catch(Exception e) {
							LogHelper.LogError("MARestAsyncTask get WorkOrderDigitalPresentation exception", e);	
						}
					}
				}
				break;
			}
		}
		
		// The result travels in mResponse rather than in the return value.
		return null;
	}
}
