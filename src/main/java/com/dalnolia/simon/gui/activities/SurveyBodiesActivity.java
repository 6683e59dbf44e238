/*
 * Lists the questions of one work-order survey and controls how the user leaves it. onCreate
 * finishes at once unless the intent carries a positive WorkOrderSurveyId whose survey row exists
 * and is not new; otherwise it titles the action bar and creates the survey bodies on the first
 * visit. onResume and each EVENT_REFRESH_VIEW local broadcast rebuild the menu and reload the list
 * fragment; the receiver is registered only between onResume and onPause. Save always, and back or
 * home when forceUserToFinishSurvey is set, go through confirmFinishActivity, which completes and
 * sends the survey only when every mandatory question is completed.
 */
package com.dalnolia.simon.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.gui.ActivityLauncher;
import com.dalnolia.app.gui.IActivityLauncher;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.util.CustomAlertDialogBuilder;
import com.dalnolia.app.common.ImageProcessing;

import java.util.List;

public class SurveyBodiesActivity extends BaseFragmentActivity {
	
	/**
	 * Static, so one processor is shared by every instance; it is passed unchanged to
	 * SurveyOp.performCompleteSurvey.
	 */
	public static SurveyOp.IProcessSurveyRows iProcessSurveyRows = null;
	
	private long mWorkOrderSurveyId = 0;
	private SurveyBodiesFragmentList listFrag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey_body_list_screen);
		// A missing extra reads as 0, so any non-positive id ends the activity before the views
		// are touched.
		mWorkOrderSurveyId = getIntent().getLongExtra("WorkOrderSurveyId", 0);
		if( mWorkOrderSurveyId <= 0 ) {
			mActivity.finish();
			return;
		}
		SurveyOp.RowData rowData = SurveyOp.getRow(mWorkOrderSurveyId);
		if( rowData == null || rowData.getIsNew() ) {
			mActivity.finish();
			return;
		}
		mActionBar.setTitle(rowData.getSurveyName());
		mActionBar.setSubtitle(AppPreferences.getTranslation(rowData.getCompletion()));
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// load the survey bodies if none exist yet for this work order survey
		if( SurveyResultOp.getRowIdList(mWorkOrderSurveyId).isEmpty() ){
			SurveyResultOp.loadSurveyBodies(rowData.getSurveyId(), mWorkOrderSurveyId);
		}

		// Whenever the list's scroll state changes, the soft keyboard is hidden and the focused
		// view cleared, taking focus out of any row being edited.
		listFrag = (SurveyBodiesFragmentList)mFragmentManager.findFragmentById(R.id.fragList);
		listFrag.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				InputMethodManager inputMethodManager =  (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getCurrentFocus() != null) {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					getCurrentFocus().clearFocus();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	/**
	 * Action for local broadcasts that trigger a menu rebuild and list reload while this activity
	 * is resumed.
	 */
	public static String EVENT_REFRESH_VIEW = "refresh_view";
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilding the menu re-runs onPrepareOptionsMenu, so the save button follows the
			// refreshed completion state.
			mActivity.invalidateOptionsMenu();
			listFrag.displayScreen(mWorkOrderSurveyId);
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		mActivity.invalidateOptionsMenu();
		listFrag.displayScreen(mWorkOrderSurveyId);
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(EVENT_REFRESH_VIEW));
	}

	@Override
	public void onBackPressed() {
		AutoLogoffService.setTouchTimestamp();
		// Without forceUserToFinishSurvey, back leaves at once without completing the survey.
		if( AppContext.appExceptionsParameters.forceUserToFinishSurvey ) {
			confirmFinishActivity();
		} else {
			mActivity.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The save button is always shown as an action; the extra-survey button appears only when
		// showExtraSurveyButton is set.
		boolean r = super.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.save_icon);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setVisible(true);
		MenuItem extraItem = menu.findItem(R.id.survey_extra_icon);
		if( AppContext.appExceptionsParameters.showExtraSurveyButton ) {
			extraItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			extraItem.setVisible(true);
		} else {
			extraItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			extraItem.setVisible(false);
		}
		return r;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.save_icon);
		// Save is enabled only when mandatory questions are answered, and its icon is dimmed to
		// alpha 60 of 255 while disabled.
		boolean mandatoryAnswered = SurveyResultOp.areMandatoryQuestionsAnswered(mWorkOrderSurveyId);
		if( item != null ) {
			item.setEnabled(mandatoryAnswered);
			if( !mandatoryAnswered ) {
				ImageProcessing.adjustDrawableOpacity(item.getIcon(), 60);
			} else {
				ImageProcessing.adjustDrawableOpacity(item.getIcon(), 255);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			AutoLogoffService.setTouchTimestamp();
			if( AppContext.appExceptionsParameters.forceUserToFinishSurvey ) {
				confirmFinishActivity();
			} else {
				mActivity.finish();
			}
			return false;
		} else if (item.getItemId() == R.id.save_icon) {
			AutoLogoffService.setTouchTimestamp();
			confirmFinishActivity();
			return false;
		} else if (item.getItemId() == R.id.survey_extra_icon) {
			ActivityLauncher launcher = new ActivityLauncher();
			Bundle args = new Bundle();
			// The extra-survey action receives the work order of this survey, read again from
			// SurveyOp.
			args.putLong("WorkOrderId", SurveyOp.getRow(mWorkOrderSurveyId).getWorkOrderId());
			launcher.LaunchActivity(mActivity, IActivityLauncher.LaunchActivity.EXTRASURVEYACTION, args, new int[0]);
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * ANDs the completion flag of each mandatory row, so an empty list or one with no mandatory
	 * rows counts as complete; e.g. three mandatory rows with one incomplete give false.
	 */
	private void confirmFinishActivity() {
		boolean mandatoryCompleted = true;
		List<RowIdOp.RowData> rows = SurveyResultOp.getRowIdList(mWorkOrderSurveyId);
		for( int i=0, iLen=rows.size(); i<iLen; i++ ) {
			SurveyResultOp.RowIdData r = (SurveyResultOp.RowIdData) rows.get(i);
			if( r.getIsMandatory() ) {
				mandatoryCompleted = (mandatoryCompleted && r.getIsCompleted());
			}
		}
		if( mandatoryCompleted ) {
			// Sending starts only when completion succeeded, but the activity finishes either way.
			boolean success = SurveyOp.performCompleteSurvey(mWorkOrderSurveyId, iProcessSurveyRows);
			if( success ) MASendAsyncTask.startMASendAsyncTask();
			mActivity.finish();
		} else {
			// With mandatory rows incomplete, a dialog keeps the user here only under
			// forceUserToFinishSurvey; otherwise the activity closes without completing.
			if( AppContext.appExceptionsParameters.forceUserToFinishSurvey ) {
				CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder( mActivity );
				builder.setTitle(AppPreferences.getTranslation("Confirm"));  
				builder.setCancelable(true);
				builder.setMessage(AppPreferences.getTranslation("You cannot go back, provide all mandatory questions with an answer!"));  
				builder.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
					}  
				});
				builder.show();
			} else {
				mActivity.finish();
			}
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so no refresh reaches a paused activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Restores the save icon to full opacity, so a dimmed state set in onPrepareOptionsMenu
		// does not stay on its drawable.
		if( mActivityMenu != null ) {
			MenuItem item = mActivityMenu.findItem(R.id.save_icon);
			if( item != null )
				ImageProcessing.adjustDrawableOpacity(item.getIcon(), 255);
		}
		super.onDestroy();
	}
}
