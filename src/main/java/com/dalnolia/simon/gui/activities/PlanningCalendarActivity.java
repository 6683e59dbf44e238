/*
 * Shows a paged planning calendar in which each page is one day column drawn as hour rows, with a
 * scrollable hour-label bar on the left and a header row of day names above. Static fields are
 * shared by the activity, the day fragments, the pager adapter and the static touch and scroll
 * listeners: row height, days per screen, the shared vertical scroll offset, the selected schedule
 * text and a single data provider. onCreate builds the hour bar and pager, onResume starts the
 * provider and refreshes the pages, and onPause and onDestroy stop it again. Each fragment loads
 * its day's plannings and binds them once the activity reports the day as visible, retrying every
 * second until then and again whenever a matching refresh broadcast arrives. Changing row height
 * or schedule display restarts the activity with FLAG_ACTIVITY_CLEAR_TOP so the layout is rebuilt
 * from the stored preferences.
 */
package com.dalnolia.simon.gui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.CalendarOp;
import com.dalnolia.app.dao.ConfigurationInfoOp;
import com.dalnolia.app.dao.CustomerOp;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.LicenseInfoOp;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.RuntimeSettingOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.UserScheduleOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.fragments.PlanningCalendarDataProvider;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.app.tasks.SyncDataTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.dialogs.DummyActivity;
import com.dalnolia.simon.gui.presenters.PlanningListPresenter;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;
import com.dalnolia.util.BlinkAnimation;
import com.dalnolia.util.CustomAlertDialogBuilder;
import com.dalnolia.util.CustomScrollView;
import com.dalnolia.util.CustomViewPager;
import com.dalnolia.util.ScrollViewListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PlanningCalendarActivity extends BaseFragmentActivity implements WsService.DataReceivedListener 
{
	/**
	 * Day columns per screen: 1 in day view, mDaysPerViewMax in week view. Being static, the
	 * chosen mode outlives an activity restart and is read by the fragments and the adapter.
	 */
	private static      int  	                  mDaysPerViewCurrent = 1;
	/**
	 * Set to 1 or 5 in onCreate from the suppress-week-view runtime setting; toggleCalendar
	 * switches to this value.
	 */
	private static      int  	                  mDaysPerViewMax = 5;
	/**
	 * Offscreen page limit used by isDayVisible; every assignment in this class sets it to 1.
	 */
	private static 		int                       mOffscreenPageLimitCurrent = 1;
	/**
	 * Minutes covered by one row. A start minute m is turned into m / mMinutesPerBlock of a row,
	 * so with 60 a time of 8:30 sits 8.5 rows down.
	 */
	private static      int  	                  mMinutesPerBlock = 60;
	/**
	 * Base row height in pixels, read from the calendar_block_height dimension in onCreate.
	 */
	private static      int                       mBlockHeight = 100;
	/**
	 * Actual row height: base height times the stored row-height step (1 to 3). For example, a
	 * base of 100 with step 2 gives 200-pixel rows.
	 */
	private static      int                       mBlockHeightCurrent = 100;
	/**
	 * Width of the hour-label bar. It is used as the pager's left margin and is subtracted from
	 * the display width when column widths are computed.
	 */
	private static      int                       mTimesBarWidth = 75;
	/**
	 * Vertical scroll offset shared by every day page and the hour bar, so pages that are created
	 * or swapped keep the same visible hours.
	 */
	private static      int                       mCurrentScrollY = 0;
	
	/**
	 * Preference written by toggleCalendar when the calendar is in read-only mode; it is true when
	 * switching to day view and false when switching to week view.
	 */
	public  static final 		   String CALENDAR_TOGGLE_MODE_DAY_READ_ONLY = "calendarToggleModeDayReadOnly";
	/**
	 * Same as the read-only key above, but written when the calendar is not read-only.
	 */
	public  static final 		   String CALENDAR_TOGGLE_MODE_DAY           = "calendarToggleModeDay";
	/**
	 * Stored row-height step (1 = small, 2 = medium, 3 = large) that multiplies mBlockHeight.
	 */
	public  static final 		   String CALENDAR_ROW_HEIGHT  	         = "calendarRowHeight";
	/**
	 * Stored flag that turns on drawing of the user's schedule blocks behind the plannings.
	 */
	public  static final 		   String CALENDAR_SHOW_SCHEDULE  	         = "calendarShowSchedule";
	/**
	 * Read-only flag copied from the launching intent's "ReadOnly" extra on each onCreate. It
	 * controls the header, the background, the finish icons and the planning dialog.
	 */
	public  static final 		   String CALENDAR_READ_ONLY                 = "calendarReadOnly";
	
	private CustomViewPager mPager;   
	/**
	 * Toggle menu item. It is kept static so toggleCalendar can swap its icon between the day and
	 * week images.
	 */
	private static MenuItem              mToggleSelector;
	private static FragmentManager       mSupportFragmentManager;
	/**
	 * Hour-bar scroll view. It is kept static so the static scroll listener and the adapter can
	 * keep it in step with the day pages.
	 */
	private static CustomScrollView      mTimesBarScroll;
	private FragmentAdapter              mDayAdapter;
	/**
	 * Loaded from CALENDAR_SHOW_SCHEDULE in onCreate; when true, buildGrid draws schedule blocks.
	 */
	private static Boolean               mShowSchedule = false;
	/**
	 * Unavailability reason of the schedule block under the last touch-down. It is shown as a
	 * toast on a short tap and cleared by a move, a long press or after the toast.
	 */
	private static String                mSelectedText;
	/**
	 * Height of the day-name header, used both for the hour bar's corner block and for each
	 * fragment's header so the rows line up.
	 */
	private static int                   mDaysBarHeight = 170;
	
	/**
	 * One provider shared by all fragments and activity instances; reached through getDataProvider
	 * so a missing or stopped instance is handled.
	 */
	private static PlanningCalendarDataProvider mDataProvider = null;
	
	/**
	 * Time of the last ACTION_DOWN on a day or schedule view. The empty-spot listener uses it to
	 * tell a long press of at least 0.5 s from a tap.
	 */
	private static Date                  mTouchDownTime;
	
	/**
	 * Notifier built with this activity and the same two table names that onDataReceived checks;
	 * it is started in onResume, paused in onPause and stopped in onDestroy.
	 */
	private final WsUINotifier   mUINotifier = new WsUINotifier(this, 
			"User",
			"LicenseInfo");
	/**
	 * Reacts only to "User" and "LicenseInfo" updates. If the logged-in user no longer has a
	 * license, it starts the send task with false, sets the two exit flags and opens DummyActivity
	 * in a new task; other tables are ignored.
	 */
	@Override
	public void onDataReceived(String tableName){
		if(tableName.equals("User") || tableName.equals("LicenseInfo")){
			//Deactivate user if no license is found..
			if (!LicenseInfoOp.isLicensed(AppPreferences.getLoggedInUserId())){
				MASendAsyncTask.startMASendAsyncTask(false);
				AppContext.goToExit = true;
				AppContext.licenseDeactivatedExit = true;
				Intent dummy = new Intent().setClass(AppContext.getContext(), DummyActivity.class);
				dummy.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(dummy);
			}
		}
	}
	
	/**
	 * Reads the runtime setting and the size resources, builds 25 labelled hour blocks, and
	 * applies the read-only header. It then creates the adapter and opens the pager on today's
	 * page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_fragment_pager);
        // Check if calendar is suppressed
        if (RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressCalendarWeekView, false, true)){
        	// With the week view suppressed, both values are forced to 1, so only the single-day
        	// layout can appear.
        	mDaysPerViewMax = 1;
        	mDaysPerViewCurrent = 1;
        }
        else{
        	// Only the maximum is reset here; mDaysPerViewCurrent keeps its static value, so a
        	// week view chosen earlier survives a restart.
        	mDaysPerViewMax = 5;
        }
        mActionBar.setDisplayHomeAsUpEnabled(true);
        
        /**
         *  Make sure mDataProvider is stopped
         */
        if (mDataProvider != null)
        {
        	// The static provider may still be running from an earlier instance of this activity,
        	// so it is stopped before being replaced.
        	mDataProvider.stop();
        }
        mDataProvider = new PlanningCalendarDataProvider();

        mOffscreenPageLimitCurrent = 1;
        // Relative sizes for scaling UI i.e calendar_row_heights.. this prevents skewed scaling...
        mBlockHeight = (int)this.getResources().getDimension(R.dimen.calendar_block_height);
        mTimesBarWidth = (int)getResources().getDimension(R.dimen.calendar_times_bar_width);
        mDaysBarHeight = (int)getResources().getDimension(R.dimen.calendar_days_bar_height);
        // The preference defaults to step 1, so without a saved choice the rows use the base
        // height.
        mBlockHeightCurrent = mBlockHeight * AppPreferences.sharedPreferences()
				.getInt(CALENDAR_ROW_HEIGHT, 1);
        mShowSchedule = AppPreferences.sharedPreferences()
				.getBoolean(CALENDAR_SHOW_SCHEDULE, false);
        
        Date now = new Date();
      
        // Scrolls to the row of the current hour. Integer division drops the minutes: at 14:30
        // with 100-pixel rows, 870 / 60 = 14, so the offset is 1400.
        mCurrentScrollY = (((now.getHours() * 60) + now.getMinutes())/mMinutesPerBlock) * mBlockHeightCurrent;
		
        mTimesBarScroll = (CustomScrollView)findViewById(R.id.timesBarScroll);
        final LinearLayout timeBar = (LinearLayout) findViewById(R.id.timesBar);
        timeBar.setBackgroundColor(getResources().getColor(R.color.white));
        
        RelativeLayout layoutReadOnlyMessage = (RelativeLayout) findViewById(R.id.readOnlyBar);
        
        ImageView ivPlanningIcon = (ImageView)findViewById(R.id.ivPlanningIcon);
        
        LinearLayout timesBarCornerBlock = ((LinearLayout) findViewById(R.id.timesBarCornerBlock));
        timesBarCornerBlock.setLayoutParams(new LinearLayout.LayoutParams(mTimesBarWidth, mDaysBarHeight));
        timesBarCornerBlock.setBackgroundColor(getResources().getColor(R.color.white));
        
        // Runs from 0 to 1440 / 60 = 24 inclusive, so 25 blocks labelled 0 to 24 are added.
        for (int i = 0; i <= 1440 / mMinutesPerBlock; i++) {
            RelativeLayout block = new RelativeLayout(mActivity);
            
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);  
            
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mBlockHeightCurrent);
            
            block.setBackgroundResource(R.drawable.calendar_border);
            // Block ids equal their loop index, so block i can refer to block i - 1 through its
            // id.
            if (i > 0) {
                params.addRule(RelativeLayout.BELOW, timeBar.getChildAt(i-1).getId());
            }
            
            TextView timeLabelTextView = new TextView(mActivity);
            
            // setTextSize takes scaled pixels, so the pixel dimension is divided by the display
            // density to pass a density-independent size.
            timeLabelTextView.setTextSize(
                    this.getResources().getDimension(R.dimen.simon_text_size)
                    / this.getResources().getDisplayMetrics().density);
            timeLabelTextView.setText(String.valueOf(i));
            block.setId(i);
            block.addView(timeLabelTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            timeBar.addView(block, params);
        }
        
        
        // Tapping the hour bar cycles the row-height step and reopens this activity on top of
        // itself.
        timeBar.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				int nextRowHeight = AppPreferences.sharedPreferences().getInt(CALENDAR_ROW_HEIGHT, 1) + 1;
				// Steps go 1 → 2 → 3 → 1; any stored value above 3 also wraps to 1.
				nextRowHeight = nextRowHeight > 3 ? 1 : nextRowHeight; // Cycle heightsteps...
				AppPreferences.updateSharedPreferences(CALENDAR_ROW_HEIGHT, nextRowHeight);
				
				// The current read-only flag is passed on because onCreate overwrites
				// CALENDAR_READ_ONLY from this extra.
				Intent intent = new Intent(AppContext.getContext(), PlanningCalendarActivity.class);
				intent.putExtra("ReadOnly", AppPreferences.sharedPreferences().getBoolean(CALENDAR_READ_ONLY, false));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
			}
        });              
        
        // The launching intent must carry an extras bundle; if the "ReadOnly" key is absent,
        // getBoolean gives false.
        AppPreferences.updateSharedPreferences(CALENDAR_READ_ONLY, getIntent().getExtras().getBoolean("ReadOnly"));
        
        final TextView tvReadOnly = ((TextView)findViewById(R.id.readOnlyMessage));
        // In read-only mode, the planning icon and the message bar are shown, the title becomes
        // "View Planning" and the message blinks without end.
        if (AppPreferences.sharedPreferences().getBoolean(CALENDAR_READ_ONLY, false)){
        	ivPlanningIcon.setVisibility(View.VISIBLE);
        	layoutReadOnlyMessage.setVisibility(View.VISIBLE);
        	mActionBar.setTitle(AppPreferences.getTranslation("View Planning"));
        	
        	tvReadOnly.setVisibility(View.VISIBLE);
        	tvReadOnly.setText(AppPreferences.getTranslation("Read-only mode"));
        	
        	BlinkAnimation anim = new BlinkAnimation();
        	anim.setRepeatCount(BlinkAnimation.INFINITE);
        	tvReadOnly.startAnimation(anim);
        }
        else{
        	layoutReadOnlyMessage.setVisibility(View.GONE);
        	ivPlanningIcon.setVisibility(View.GONE);
        	mActionBar.setTitle(AppPreferences.getTranslation("Planning"));
        	tvReadOnly.setVisibility(View.GONE);
        	
        }
        
        mSupportFragmentManager = getSupportFragmentManager();
        
        // The adapter remembers this days-per-view value, and refreshScreen compares it with the
        // current one to decide whether to rebuild.
        mDayAdapter = new FragmentAdapter(getSupportFragmentManager(), mDaysPerViewCurrent);
  
        mPager = (CustomViewPager)findViewById(R.id.pager);
        
        mPager.setAdapter(mDayAdapter);
        mPager.setOffscreenPageLimit(mOffscreenPageLimitCurrent);
        
        // Opening on today's index rather than 0 leaves earlier days available to swipe back to.
        int page = getDataProvider().getIndexOfDate(DateOp.getTODAY());
        mPager.setCurrentItem(page, false); // Default to current page so there will be previous fragments loaded..
        
        RelativeLayout.LayoutParams viewPagerParams  = (RelativeLayout.LayoutParams)mPager.getLayoutParams();
        // The left margin equals the hour-bar width, so day columns start to the right of the hour
        // labels.
        viewPagerParams.setMargins(mTimesBarWidth,
                					0,
                					0,
                					0);
        mPager.setLayoutParams(viewPagerParams);
        
        // Check if paging is suppressed
        if (RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressCalendarWeekView, false, true)){
        	// When the week view is suppressed, swiping between days is disabled as well.
        	mPager.setPagingDisabled();
        }
        
    }
	
	/**
	 * Marks this screen as current, runs a data sync, starts the provider, and rebuilds or
	 * refreshes the pages before starting the notifier.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AppContext.currentActivity = "PlanningCalendarActivity";
		SyncDataTask.executeTask();
		if (mSupportFragmentManager == null){
			mSupportFragmentManager = getSupportFragmentManager();
		}
		getDataProvider().start();
		refreshScreen();
		mUINotifier.start();
	}
	
	/**
	 * Lazily creates the shared provider and restarts it if it has been stopped. It is
	 * synchronized on the class, so concurrent callers get the same instance.
	 */
	private synchronized static PlanningCalendarDataProvider getDataProvider(){
		if (mDataProvider == null){
			mDataProvider = new PlanningCalendarDataProvider();
		}
		else if (!mDataProvider.isRunning()){
			mDataProvider.start();
		}
		return mDataProvider;
	}
	
	/**
	 * Stops the provider and pauses the notifier while the screen is not in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		getDataProvider().stop();
		mUINotifier.pause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDataProvider().stop();
		mUINotifier.stop();
	}
	
	/**
	 * Item ids 99 (settings) and 100 (colleagues) must match the cases in onOptionsItemSelected.
	 * The colleagues item is added only when that action is not suppressed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, 99, Menu.NONE, AppPreferences.getTranslation("Settings"));
		
        // Check if planning colleagues action is suppressed
		if (!RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressViewPlanningColleagues, false, true)){
			menu.add(0, 100, Menu.NONE, AppPreferences.getTranslation("Planning Colleagues"));
        }
        
        // The toggle item is looked up rather than added here, so it must already be in the menu
        // once super.onCreateOptionsMenu returns.
        mToggleSelector = menu.findItem(R.id.togglecalendar_icon);
        // Check if calendar switch is suppressed
        if (!RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressCalendarWeekView, false, true)){
            mToggleSelector.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	mToggleSelector.setVisible(true);
        }
        else{
            mToggleSelector.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        	mToggleSelector.setVisible(false);
        }
        
        // The icon shows the mode the toggle will switch to: the week icon while in day view, and
        // the day icon while in week view.
        if (1 == mDaysPerViewCurrent) {
        	mToggleSelector.setIcon(R.drawable.calendar_toggle_week);
    	}
    	else {
    		mToggleSelector.setIcon(R.drawable.calendar_toggle_day);
    	}
      
		return true;
	}
	
	/**
	 * Handles the colleagues screen, the settings dialog and the day/week toggle. Every item is
	 * then passed on to super.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 100:
            	Intent planningColleaguesIntent = new Intent(AppContext.getContext(), PlanningColleaguesActivity.class);
                mActivity.startActivity(planningColleaguesIntent);
                break;
            case 99:
            	CustomAlertDialogBuilder settings = new CustomAlertDialogBuilder(this);
                settings.setTitle(AppPreferences.getTranslation("Settings"));
                LayoutInflater inflater = getLayoutInflater();
                final View layout = inflater.inflate(R.layout.calendar_settings_dialog, null);
                
                final TextView labelRowHeight = ((TextView)layout.findViewById(R.id.labelRowHeight));
                labelRowHeight.setText(AppPreferences.getTranslation("Row Height") + ":");
                final TextView labelScheduleType = ((TextView)layout.findViewById(R.id.labelScheduleType));
                labelScheduleType.setText(AppPreferences.getTranslation("Schedule") + ":");
                
                List<String> spinnerArrayRowHeight = new ArrayList<String>();
                spinnerArrayRowHeight.add(AppPreferences.getTranslation("Small"));
                spinnerArrayRowHeight.add(AppPreferences.getTranslation("Medium"));
                spinnerArrayRowHeight.add(AppPreferences.getTranslation("Large"));
                List<String> spinnerArrayScheduleType = new ArrayList<String>();
                spinnerArrayScheduleType.add(AppPreferences.getTranslation("On"));
                spinnerArrayScheduleType.add(AppPreferences.getTranslation("Off"));
                
                final ArrayAdapter<CharSequence> adapterRowHeight = new ArrayAdapter(this, R.layout.spinner_item, spinnerArrayRowHeight);
                adapterRowHeight.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner spRowHeight = (Spinner)layout.findViewById(R.id.rowHeightSpinner);
                spRowHeight.setAdapter(adapterRowHeight);
                int defaultRowHeight = AppPreferences.sharedPreferences().getInt(CALENDAR_ROW_HEIGHT, 1);
                // Spinner positions 0 to 2 map to row-height steps 1 to 3, so the stored step
                // minus one is preselected.
                spRowHeight.setSelection(defaultRowHeight - 1);
                
                final ArrayAdapter<CharSequence> adapterScheduleType = new ArrayAdapter(this, R.layout.spinner_item, spinnerArrayScheduleType);
                adapterScheduleType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner spScheduleType = (Spinner)layout.findViewById(R.id.scheduleTypeSpinner);
                spScheduleType.setAdapter(adapterScheduleType);
                Boolean defaultScheduleType = AppPreferences.sharedPreferences().getBoolean(CALENDAR_SHOW_SCHEDULE, false);
                // "On" is at position 0 and "Off" at position 1.
                spScheduleType.setSelection(defaultScheduleType ? 0 : 1);
                
                settings.setView(layout);
                
                settings.setNegativeButton(AppPreferences.getTranslation("Cancel"),
                                           new android.content.DialogInterface.OnClickListener() {
                                               public void onClick(DialogInterface dialog,
                                                                   int whichButton) {
                                                   dialog.cancel();
                                               }
                                           });
                settings.setPositiveButton(AppPreferences.getTranslation("Save"),
                                           new android.content.DialogInterface.OnClickListener() {
                                               public void onClick(DialogInterface dialog,int whichButton) { 
                                              	 	// Converts the spinner position back to a step, so
                                              	 	// position 2 ("Large") becomes 3.
                                              	 	int rowHeight = spRowHeight.getSelectedItemPosition() + 1;
                                              	 	boolean scheduleIsOn = spScheduleType.getSelectedItemPosition() == 0 ? true : false;
                                              	 	
                                              	 	// The activity is restarted only when a value
                                              	 	// actually changed; otherwise Save just closes the
                                              	 	// dialog.
                                              	 	if (rowHeight != AppPreferences.sharedPreferences().getInt(CALENDAR_ROW_HEIGHT, 1) || 
                                             	 			scheduleIsOn != AppPreferences.sharedPreferences().getBoolean(CALENDAR_SHOW_SCHEDULE, false)){
                                             	 		
                                             	 		AppPreferences.updateSharedPreferences(CALENDAR_ROW_HEIGHT, rowHeight);
                                                      	AppPreferences.updateSharedPreferences(CALENDAR_SHOW_SCHEDULE, scheduleIsOn);
                                                      	
                                                   		Intent intent = new Intent(AppContext.getContext(), PlanningCalendarActivity.class);
                                        				intent.putExtra("ReadOnly", AppPreferences.sharedPreferences().getBoolean(CALENDAR_READ_ONLY, false));
                                        				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        				mActivity.startActivity(intent);
                                              	 	}
                                              	 	
                                              	 	dialog.dismiss();
                                               }
                                           });  
                
                settings.show();
                break;
            case R.id.togglecalendar_icon:
            	toggleCalendar();
                break;
        

        }

        // Every item, including those handled above, is also given to the base class.
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Rebuilds the pager when the days-per-view value has changed since the adapter was built;
	 * otherwise it only notifies the existing adapter. Any exception is logged as a warning.
	 */
	private void refreshScreen(){
		try{
			if (mDayAdapter.getDaysPerView() != mDaysPerViewCurrent){
				
				// This forces the viewpager to refresh itself
				
				mPager.setAdapter(null);
				// ViewPager fields are set by reflection so the new adapter opens on today's page
				// with a limit of 1. If reflection fails, the error is ignored and the adapter
				// swap still happens.
				int page = getDataProvider().getIndexOfDate(DateOp.getTODAY());
				try{
					Field mRestoredCurItem = ViewPager.class.getDeclaredField("mRestoredCurItem");
					mRestoredCurItem.setAccessible(true);
					mRestoredCurItem.set(mPager, page);
					
					Field mOffscreenPageLimit = ViewPager.class.getDeclaredField("mOffscreenPageLimit");
					mOffscreenPageLimit.setAccessible(true);
					mOffscreenPageLimit.set(mPager, 1);
				}
				catch (Exception exe){};
				
				// A new adapter is needed because getItemPosition reports every page as unchanged,
				// so notifyDataSetChanged would keep the old page widths.
				mDayAdapter = new FragmentAdapter(getSupportFragmentManager(), mDaysPerViewCurrent);
				mPager.setAdapter(mDayAdapter);
			}
			else{
				// With POSITION_UNCHANGED, this picks up a changed day count but keeps the
				// existing fragments; their content is refreshed by their own bind tasks.
				mDayAdapter.notifyDataSetChanged();
			}
		}
		catch (Exception exe){
			LogHelper.LogWarn("Error thrown at PlanningCalendarActivity.refreshScreen", exe);
		}
	}
	
	/**
	 * Switches between one day and mDaysPerViewMax days per screen. It stores the resulting
	 * day-mode flag under the read-only or the normal key, then rebuilds the pager.
	 */
	private void toggleCalendar() {
		
        if (1 == mDaysPerViewCurrent) { // toggling day to week
        	mDaysPerViewCurrent = mDaysPerViewMax;
        	mOffscreenPageLimitCurrent = 1;
        	mToggleSelector.setIcon(R.drawable.calendar_toggle_day);
        	if (AppPreferences.sharedPreferences().getBoolean(CALENDAR_READ_ONLY, false)){
        		AppPreferences.updateSharedPreferences(CALENDAR_TOGGLE_MODE_DAY_READ_ONLY, false);
    		}
    		else{
    			AppPreferences.updateSharedPreferences(CALENDAR_TOGGLE_MODE_DAY, false);
    		}

    	}
    	else { // toggling week to day
    		mOffscreenPageLimitCurrent = 1;
    		mDaysPerViewCurrent = 1;
    		mToggleSelector.setIcon(R.drawable.calendar_toggle_week);
    		if (AppPreferences.sharedPreferences().getBoolean(CALENDAR_READ_ONLY, false)){
        		AppPreferences.updateSharedPreferences(CALENDAR_TOGGLE_MODE_DAY_READ_ONLY, true);
    		}
    		else{
    			AppPreferences.updateSharedPreferences(CALENDAR_TOGGLE_MODE_DAY, true);
    		}
    	}
    	
    	// Keep current scrollposition when toggling view.
    	mCurrentScrollY = mTimesBarScroll.getScrollY();
    	// The scroll position saved on the line above is applied to the new pages by the adapter's
    	// startUpdate and finishUpdate.
    	refreshScreen();
	}

	/**
	 * One day column of the pager. Its position index selects the date from the provider; the
	 * fragment loads that day's plannings and draws them over an optional schedule background.
	 */
	public static class CalendarFragment extends Fragment {
	    
		private RelativeLayout mDayLayout;
	    private Calendar mDay;
	    private int mDayIndex;
	    private int mDayOffsetFromToday;
	    private ViewGroup mViewGroup;
	    /**
	     * Retry delay for the bind task while the day is not visible, and the delay after a
	     * refresh broadcast.
	     */
	    private int mDelayTaskMilliseconds = 1000;
	    private View mView;
		private List<CalendarOp.RowData> mDataSource = null;
		/**
		 * Guards against registering the receiver twice, since both onCreateView and onResume
		 * register it.
		 */
		boolean mIsRegistered = false;
		
	    /**
	     * The index is stored in the arguments so a fragment recreated by the state adapter gets
	     * the same day back.
	     */
	    static CalendarFragment newInstance(int num) {
	        CalendarFragment f = new CalendarFragment();

	        Bundle args = new Bundle();
	        args.putInt("index", num);
	        f.setArguments(args);

	        return f;
	    }
	    
	    /**
	     * Binds data only when the fragment is attached and the activity reports its index as
	     * visible. Otherwise it reposts itself every second until one of those changes; once
	     * isAdded is false, it stops reposting.
	     */
	    private final Runnable mDataBindTask = new Runnable(){
			public void run()
			{
				if (isAdded()){
					boolean isOnScreen = false;
					if (getActivity() != null && getActivity() instanceof PlanningCalendarActivity){
						isOnScreen = ((PlanningCalendarActivity)getActivity()).isDayVisible(mDayIndex);
					}
					if (isOnScreen){
						mDataSource = getDataProvider().loadData(DateOp.toShortString(mDay.getTime()));
						dataBind();
					}
					else{
						// Removing pending copies first keeps at most one bind task queued for
						// this view.
						mView.removeCallbacks(mDataBindTask);
						mView.postDelayed(mDataBindTask, mDelayTaskMilliseconds );
					}
				}
			}
		};
		
		/**
		 * Reacts to "calendar_refresh" broadcasts whose "DAY" extra equals this fragment's day in
		 * short-string form, scheduling a reload one second later. The extra must be present,
		 * since equals is called on it.
		 */
		private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
			  @Override
			  public void onReceive(Context context, Intent intent) {
				  if (isAdded()){
					  String value = intent.getExtras().getString("DAY");
					  String dayStr = DateOp.toShortString(mDay.getTime());
					  if (value.equals(dayStr)){
						mView.removeCallbacks(mDataBindTask);
						mView.postDelayed(mDataBindTask, mDelayTaskMilliseconds );
					  }
				  }
			  }
		};
		
		/**
		 * Registers with the local broadcast manager for "calendar_refresh"; repeated calls do
		 * nothing while already registered.
		 */
		private void registerReceiver(){
			if (mIsRegistered){
				return;
			}
			mIsRegistered = true;
			LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver((mMessageReceiver),
						new IntentFilter("calendar_refresh"));
		}
		
		private void unregisterReceiver(){
			mIsRegistered = false;
		    LocalBroadcastManager.getInstance(AppContext.getContext()).unregisterReceiver(mMessageReceiver);
		}
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        Bundle args = getArguments();
	        // Without arguments the fragment falls back to index 1.
	        mDayIndex = args != null ? args.getInt("index") : 1;
	        // Signed day distance from today; for example, index 12 with today at index 10 gives
	        // 2.
	        mDayOffsetFromToday = mDayIndex - getDataProvider().getIndexOfDate(DateOp.getTODAY());
	        mDay = Calendar.getInstance();
	        Date date = getDataProvider().getDayAtIndex(mDayIndex);
	        mDay.setTime(date);
	        // Initial load; the bind task reloads the data again before drawing.
	        mDataSource = getDataProvider().loadData(DateOp.toShortString(mDay.getTime()));
	    }

	    @Override
		public void onPause() {
			// Unregistered while paused, so broadcasts for this day are only handled while the
			// fragment is resumed.
			unregisterReceiver();
	    	super.onPause();
		}

		@Override
		public void onResume() {
			registerReceiver();
	    	super.onResume();
		}

		@Override
	    public void onConfigurationChanged(Configuration newConfig) {      
	       // Redraws because column and item widths are computed from the display width, which can
	       // change with the configuration.
	       dataBind();
	       super.onConfigurationChanged(newConfig);
	    }

		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
	        mView = inflater.inflate(R.layout.calendar_fragment_pager_list, container, false);

	        mDayLayout = (RelativeLayout)mView.findViewById(R.id.dayLayout);
	        // The day body is exactly 24 rows high, one row per hour.
	        mDayLayout.getLayoutParams().height = mBlockHeightCurrent * 24;

	        mViewGroup = container;
	        
	        LinearLayout textViewLayout = (LinearLayout)mView.findViewById(R.id.text);
	        
	        textViewLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDaysBarHeight));
	        
	        textViewLayout.setTag(R.string.calendarDayIndex, mDayIndex);
	        
	        // Today's header is highlighted in light orange; all other days get a white header.
	        if (mDayIndex == getDataProvider().getIndexOfDate(DateOp.getTODAY())){
	        	textViewLayout.setBackgroundColor(getResources().getColor(R.color.lightOrange));
	        }
	        else{
	        	textViewLayout.setBackgroundColor(getResources().getColor(R.color.white));
	        }

	        ((TextView)mView.findViewById(R.id.day)).setText(DateOp.uiDayOfTheWeekShort(mDay.getTime()));
	        ((TextView)mView.findViewById(R.id.date)).setText(DateOp.uiFormatDateWithDayAndMonth(mDay.getTime()));
	        
	        // Days from yesterday to five days ahead are queued to bind right away; others wait
	        // one second. For example, an offset of -2 or 6 takes the delayed path.
	        if (mDayOffsetFromToday >= -1 && mDayOffsetFromToday <= 5) {
	        	mView.removeCallbacks(mDataBindTask);
	        	mView.post(mDataBindTask);
	        }
	        else {
	        	mView.removeCallbacks(mDataBindTask);
	        	mView.postDelayed(mDataBindTask, mDelayTaskMilliseconds );
	        }
	        registerReceiver();
	        return mView;
	    }
	    
		/**
		 * Clears the day layout and sets its height and background. When schedules are on, it
		 * draws the schedule blocks, then attaches the empty-spot touch listener unless creating
		 * plannings is suppressed.
		 */
		private void buildGrid(){
		  
            mDayLayout.getLayoutParams().height = mBlockHeightCurrent * 24;
            mDayLayout.removeAllViews();
            
            if (AppPreferences.sharedPreferences().getBoolean(CALENDAR_READ_ONLY, false)){
            	mDayLayout.setBackgroundResource(R.drawable.calendar_border_transparent_grey);
            }
            else{
            	mDayLayout.setBackgroundResource(R.drawable.calendar_border_transparent);
            }
			
			List<RelativeLayout> scheduleLayouts = new ArrayList<RelativeLayout>();
			
			if (mShowSchedule){
				List<UserScheduleOp.RowData> scheduleForDay = getDataProvider().getSchedule(DateOp.toShortString(mDay.getTime()));
				RelativeLayout.LayoutParams scheduleParams;
				// First draw standard workweek if found
				boolean standardWeekFound = false;
				// First pass: checks whether the logged-in user has a schedule row of their own
				// that is part of the standard work week.
				for ( UserScheduleOp.RowData row : scheduleForDay){ 
					if (row.getIsPartOfStandardWorkWeek() && row.getUserId() == AppPreferences.getLoggedInUserId()){
						standardWeekFound = true;
					}
				}
				for ( UserScheduleOp.RowData row : scheduleForDay){
					// Skips rows belonging to other users, and skips shared rows (user id 0) that
					// are part of the standard week when the user already has their own.
					if ((row.getUserId() != 0 && row.getUserId() != AppPreferences.getLoggedInUserId()) ||
							(row.getUserId() == 0 && row.getIsPartOfStandardWorkWeek() && standardWeekFound)){
						continue;
					}
					
					// Add schedule layout
					RelativeLayout scheduleBlock = new RelativeLayout(AppContext.getContext());
					scheduleBlock.setBackgroundColor(Color.parseColor(row.getColor()));
					
					Date from = DateOp.getDateValue(row.getDateFrom());
					Date to = DateOp.getDateValue(row.getDateTo());
					
					float offsetFromAdjustement = 0;
					// The minute fraction is 1 / (60 / m) = m / 60, so a start at 15 minutes adds
					// 0.25 of a row.
					if (from.getMinutes() > 0)
					{
						// Adjust block view according to minutes...
						offsetFromAdjustement = 1f / ((float)mMinutesPerBlock / (float)from.getMinutes());
					}
					
					float offsetToAdjustement = 0;
					if (to.getMinutes() > 0)
					{
						// Adjust block view according to minutes...
						offsetToAdjustement = 1f / ((float)mMinutesPerBlock / (float)to.getMinutes());
					}
					
					
					
					// For example, 8:15 to 12:00 with 100-pixel rows gives offsetFrom = 8.25 × 100
					// = 825, offsetTo = 1200 and a height of 375.
					int offsetFrom = (int)((offsetFromAdjustement + from.getHours()) * mBlockHeightCurrent);
					int offsetTo = (int)((offsetToAdjustement + to.getHours()) * mBlockHeightCurrent);
					int height = 0;
					
					height = offsetTo - offsetFrom;  
					
					int width = 0;
					
				    try{
				    	WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						@SuppressWarnings("deprecation")
						int displayWidth = display.getWidth();
						width = displayWidth;
					}
					catch (Exception exe){
						LogHelper.LogError("CalendarFragment.dataBind error when getting display width.", exe);
					}
					
				    // The full display width minus the hour bar is shared among the visible days.
				    // For example, (1080 − 75) / 5 = 201 pixels per day in week view.
				    int columnWidth = ((width - mTimesBarWidth) / mDaysPerViewCurrent);
				    
				    scheduleParams =  new RelativeLayout.LayoutParams(columnWidth, height);
				    scheduleParams.setMargins(0,
				    							offsetFrom,
				    							0,
				    							0);
				    
				    // A separate transparent layout with the same size and position carries the
				    // reason text and the touch listener, so the colored block itself has no
				    // listener.
				    RelativeLayout scheduleTouchLayout = new RelativeLayout(AppContext.getContext());
				    scheduleTouchLayout.setLayoutParams(scheduleParams);
				    scheduleTouchLayout.setTag(R.string.calendarScheduleText, row.getReasonWhyUnavailable());
				    scheduleTouchLayout.setOnTouchListener(mScheduleTouchListener);
				    scheduleLayouts.add(scheduleTouchLayout);
				    
				    mDayLayout.addView(scheduleBlock, scheduleParams);
				}
			}
			
			// The day index tag lets the empty-spot listener compute the tapped date.
			mDayLayout.setTag(R.string.calendarDayIndex, mDayIndex); // Meta data
			
			if (!RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressCalendarCreateNewPlanning, false, true)){
				mDayLayout.setOnTouchListener(mEmptySpotTouchListener);
			}
			
			// Touch layouts are added after all colored blocks so they sit on top. Their listener
			// returns false, so the gesture falls through to the day layout's listener, which
			// shows the toast.
			if (mShowSchedule){
				for (RelativeLayout layout : scheduleLayouts){
					mDayLayout.addView(layout);
				}
			}
			
		}
	    
		/**
		 * Rebuilds the grid and places one inflated view per planning, positioned by start and end
		 * time and by overlap column. It does nothing when the fragment is not attached to an
		 * activity.
		 */
		public void dataBind(){
			if (getActivity() == null){
				return;
			}
			buildGrid();
			
			RelativeLayout.LayoutParams workOrderParams;
			
			final RelativeLayout fragmentLayout = mDayLayout;
			List<CalendarOp.RowData> dataList = mDataSource;

			if(dataList != null && !dataList.isEmpty())
			{
				int width = 0;
			    try{
			    	WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					@SuppressWarnings("deprecation")
					int displayWidth = display.getWidth();
					width = displayWidth;
				    
				}
				catch (Exception exe){
					LogHelper.LogError("CalendarFragment.dataBind error when getting display width.", exe);
				}
				
				RelativeLayout view;
				TextView tvAddress, tvAddressName, tvIdentification, tvDescription;
				
				List<ConfigurationInfoOp.RowData> manualStatusList = getDataProvider().getManualStatusList();
				
				for (CalendarOp.RowData dataItem : dataList) {
					
					// Overlap columns are capped at 10 in day view and 4 in week view. Items in a
					// higher column are dropped, and the divisor is clamped to the same cap.
					int noOverlapping = dataItem.getOverlappingCounter();
					if (1 == mDaysPerViewCurrent){
						if (dataItem.getColumnIndex() >= 10){
							continue;
						}
						if (noOverlapping > 10){
							noOverlapping = 10;
						}
					}
					else{
						if (dataItem.getColumnIndex() >= 4){
							continue;
						}
						if (noOverlapping > 4){
							noOverlapping = 4;
						}
					}
					
					float offsetStartAdjustement = 0;
					if (dataItem.getPlannedStart().getMinutes() > 0)
					{
						// Adjust block view according to minutes...
						offsetStartAdjustement = 1f / ((float)mMinutesPerBlock / (float)dataItem.getPlannedStart().getMinutes());
					}
					
					float offsetEndAdjustement = 0;
					if (dataItem.getPlannedEnd().getMinutes() > 0)
					{
						// Adjust block view according to minutes...
						offsetEndAdjustement = 1f / ((float)mMinutesPerBlock / (float)dataItem.getPlannedEnd().getMinutes());
					}
					
					// Only the day of month is compared. A planning that began on an earlier day
					// starts at the top (offset 0).
					int offset = 0;
					if (dataItem.getPlannedStart().getDate() == mDay.getTime().getDate())
					{
						// Planning started today.
						offset = (int) ((offsetStartAdjustement + dataItem.getPlannedStart().getHours()) * mBlockHeightCurrent);
					}
					
					int height;
					// A planning that does not end on this day of the month runs to the bottom of
					// the 24-row column.
					if (dataItem.getPlannedEnd().getDate() == mDay.getTime().getDate()){
						// Planning ended today.
						height = (int) ((offsetEndAdjustement + dataItem.getPlannedEnd().getHours()) * mBlockHeightCurrent) - offset;
					} else {
						// Planning went on for one or more days
						height = (24 * mBlockHeightCurrent) - offset;
					}
					
					// For example, in day view with a usable width of 1005 and 2 overlaps, each
					// column is 502 pixels wide, and an item with width quota 2 spans 1004.
					int columnWidth = ((width - mTimesBarWidth) / mDaysPerViewCurrent) / noOverlapping;
					int itemWidth = dataItem.getWidthQuota() * columnWidth;
					
					// The left margin is the item's overlap column times the column width, counted
					// from the day layout's left edge.
					int leftOffset = fragmentLayout.getLeft() + (columnWidth*dataItem.getColumnIndex());

					view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.calendar_item, mViewGroup, false);
					
					boolean workOrderIsNotWorkedOn = false;
					
					WorkOrderOp.RowData workOrderRow = getDataProvider().getWorkOrder(dataItem.getWorkOrderId());
					GradientDrawable drawable = (GradientDrawable)getResources().getDrawable(R.drawable.calendar_background);
					
					// Check if this have work order status 'not worked on'
					MemoOp.RowData rowMemo = MemoOp.getRow("Planning", String.valueOf(dataItem.getPlanningId()), "WorkOrderStatus");
					// Color order: yellow when the planning's memo marks the work order as not
					// worked on, grey when a user has reported it finished, and green otherwise.
					if(rowMemo != null && rowMemo.getMemoValue() != null && rowMemo.getMemoValue().equals(PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder.toString())) {
						view.setBackgroundDrawable(drawable);
						drawable.setColor(getResources().getColor(R.color.calendarPlanningYellow));
						workOrderIsNotWorkedOn = true;
					}
					else if (workOrderRow.getReportedFinishedUserId() != 0){
						view.setBackgroundDrawable(drawable);
						drawable.setColor(getResources().getColor(R.color.calendarPlanningGrey));
					}
					else{
						view.setBackgroundDrawable(drawable);
						drawable.setColor(getResources().getColor(R.color.calendarPlanningGreen));
					}
					
					workOrderParams =  new RelativeLayout.LayoutParams(itemWidth, height);
					
					workOrderParams.setMargins(leftOffset,
												offset,
												0,
												0);

					StringBuilder address  =  new StringBuilder();
					address.append(dataItem.getLocationCity());
					address.append(", ");
					// The zip code is added only when it is non-empty and is not the two-character
					// text ''.
					if(dataItem.getLocationZipCode().length() > 0 && !dataItem.getLocationZipCode().equalsIgnoreCase("''"))
					{
						address.append(dataItem.getLocationZipCode());
						address.append(" ");
					}
					address.append(dataItem.getLocationAddress());
					
					tvAddress = (TextView) view.findViewById(R.id.address);
					tvAddress.setText(address.toString());
					
					tvAddressName =  (TextView) view.findViewById(R.id.addressName);
					// The customer name is shown only when the location's customer record is not
					// empty; otherwise the view stays hidden.
					if (tvAddressName != null){
						tvAddressName.setVisibility(View.GONE);
						LocationOp.RowData location = getDataProvider().getLocation(dataItem.getLocationId());
						CustomerOp.RowData customer = getDataProvider().getCustomer(location.getCustomerId()); 
						if (!customer.getIsEmpty()){
							tvAddressName.setText(customer.getName());
							tvAddressName.setVisibility(View.VISIBLE);
						}
					}
						
					tvIdentification = (TextView) view.findViewById(R.id.identification);
					tvIdentification.setText(dataItem.getWorkOrderIdentification());
					
					tvDescription = (TextView) view.findViewById(R.id.description);
					tvDescription.setText(dataItem.getWorkDescription());

					ImageView ivIcon = (ImageView)view.findViewById(R.id.ivWorkOrderIcon);
					// The finish icon appears only outside read-only mode, for work orders not
					// marked "not worked on", and when the memo actions contain the translated
					// "FinishedWorkOrder" text.
					if (!AppPreferences.sharedPreferences().getBoolean(CALENDAR_READ_ONLY, false)){
						if (!workOrderIsNotWorkedOn && WorkOrderOp.getMemoActionsText(workOrderRow.getRowId()).contains(AppPreferences.getTranslation("FinishedWorkOrder"))){
							ivIcon.setVisibility(View.VISIBLE);
	
							// Counts mandatory surveys that are not completed and have at least
							// one question. Any such survey switches the icon to the survey image
							// instead of the finished image.
							int mandatorySurveysNotCompleted = 0;
							List<RowIdOp.RowData> surveyIdList = SurveyOp.getRowIdList(workOrderRow.getRowId());
							for (RowIdOp.RowData surveyId : surveyIdList) {
								
								SurveyOp.RowData survey = SurveyOp.getRow(surveyId.getRowId());
								if (survey.getIsMandatory() && !survey.getIsCompleted() && survey.getNoQuestions() > 0) {
									mandatorySurveysNotCompleted++;
								}
								
							}
							if (mandatorySurveysNotCompleted > 0) {
								ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.mo_survey_small));
							} else {
								ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.mo_work_finished_small));
							}
						}
						else{
							ivIcon.setVisibility(View.GONE);
						}
					}
					else{
						ivIcon.setVisibility(View.GONE);
					}
					
					ImageView ivManualStatusIcon = (ImageView)view.findViewById(R.id.ivManualStatusIcon);
					
					// With a manual status set, the first configuration row whose sort order
					// matches it supplies the icon. If no row matches or its bitmap is null, the
					// icon keeps its state from the inflated layout.
					if (workOrderRow.getManualStatus() != null && !workOrderRow.getManualStatus().isEmpty()){
						// Only the first matching status is used.
						for ( ConfigurationInfoOp.RowData statusRow : manualStatusList){
							if (statusRow.getSortOrder().equals(workOrderRow.getManualStatus())){
								Bitmap bmp = statusRow.getBinaryDataRow().getBinaryContent();
								if (bmp != null){
									ivManualStatusIcon.setVisibility(View.VISIBLE);
									ivManualStatusIcon.setImageBitmap(bmp);
								}
								break;
							}
						}
					}
					else{
						ivManualStatusIcon.setVisibility(View.GONE);
					}
					
					// The planning id is stored as a Long; the click listener casts the tag back
					// to Long.
					view.setTag(dataItem.getPlanningId());
					view.setOnClickListener(mPlanningClickListener);
					
					fragmentLayout.addView(view, workOrderParams);
				}
			}
		}
	}

	/**
	 * Shared by every day page. It updates that page's overflow arrows, records the offset and
	 * moves the hour bar to the same position.
	 */
	private static final ScrollViewListener mScrollViewListener = new ScrollViewListener()
	{
		@Override
		public void onScrollChanged(CustomScrollView scrollView,
				int x, int y, int oldx, int oldy)
		{
			CheckScrollViewOverflow(scrollView, y);
			mCurrentScrollY = y;
			
			mTimesBarScroll.scrollTo(x, y);
		}
	};
	
	/**
	 * On touch-down it records the time and picks this block's reason text if none is selected
	 * yet. It returns false so the day layout's listener handles the rest of the gesture.
	 */
	private static final View.OnTouchListener mScheduleTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event){
			try{
				AutoLogoffService.setTouchTimestamp();
			}
			catch (Exception exe){
				exe.printStackTrace();
			}
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				mTouchDownTime = new Date();

				if (mSelectedText == null || mSelectedText.isEmpty())
				{
					// No text already selected, select this one.
					mSelectedText = (String)v.getTag(R.string.calendarScheduleText);
				}
			}
			
			return false;
		}
	};
	
	/**
	 * Opens a non-cancelable dialog showing the tapped planning through PlanningListPresenter, in
	 * read-only form when the calendar is read-only.
	 */
	private static final View.OnClickListener mPlanningClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	try{
				AutoLogoffService.setTouchTimestamp();
			}
			catch (Exception exe){
				exe.printStackTrace();
			}
        	
    		// The tag is set in dataBind from getPlanningId, so the cast expects a Long.
    		long planningId = (Long)v.getTag();
        	
			CustomAlertDialogBuilder option = new CustomAlertDialogBuilder(v.getContext());
			option.setTitle(AppPreferences.getTranslation("Planning"));
			option.setCancelable(false);
			
			PlanningListPresenter planningListPresenter = new PlanningListPresenter();
			View planningView = planningListPresenter.loadView(v.getContext());
			planningListPresenter.dataBind(RowIdOp.getNewRowData(planningId), false, AppPreferences.sharedPreferences().getBoolean(CALENDAR_READ_ONLY, false));
			
			option.setView(planningView);
			
			option.setNegativeButton(AppPreferences.getTranslation("Back"), new DialogInterface.OnClickListener()
					{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			}
			);
		
			option.show();
        }
	};
	
	/**
	 * Tells a long press from a tap on a day column. A long press opens work-order creation at the
	 * touched time, and a tap shows any selected schedule reason. It returns true so the day
	 * layout receives the whole gesture.
	 */
	private static final View.OnTouchListener mEmptySpotTouchListener = new View.OnTouchListener()
	{
		
		@Override
		public boolean onTouch(View v, MotionEvent event){
			try{
				AutoLogoffService.setTouchTimestamp();
			}
			catch (Exception exe){
				exe.printStackTrace();
			}
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				mTouchDownTime = new Date();
			}
			else
			if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// Any movement cancels the schedule text selection, so scrolling over a block does
				// not show its toast.
				mSelectedText = "";
			}
			else
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				Date touchUpTime = new Date();
				float diff = (float) (touchUpTime.getTime() - mTouchDownTime.getTime()) / (float)1000 ;
				
				// Held for at least half a second: a new work order is created at the touched
				// time.
				if (diff >= 0.5F)
				{
					mSelectedText = ""; //clear already selected text (shown via toast).
					
					int dayIndex = (Integer) v.getTag(R.string.calendarDayIndex);
					Calendar time = Calendar.getInstance();
					Date date = getDataProvider().getDayAtIndex(dayIndex);
					time.setTime(date);
					// Pixels per minute of the day. For example, a 2400-pixel column gives 2400 /
					// 1440 ≈ 1.667, so a touch at y = 1230 adds 738 minutes, which is 12:18 on
					// that day.
					float offset = (float) v.getMeasuredHeight() / (float) 1440; // 1440 = 24 * 60
					time.add(Calendar.MINUTE, (int) (event.getY() / offset));
					
					// The computed time is stored in preferences and then read back as the
					// "SelectionDate" extra of the new-work-order screen.
					AppPreferences.updateSharedPreferences("planning_selection_date", DateOp.toDbString(time.getTime()));
					Intent intent = new Intent(AppContext.getContext(), WorkOrderInsertActivity.class);
					intent.putExtra("SelectionDate", AppPreferences.sharedPreferences().getString("planning_selection_date", null));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AppContext.getContext().startActivity(intent);
				}
				else
				{
					if (mSelectedText != null && !mSelectedText.isEmpty()){
						Toast.makeText(AppContext.getContext(), mSelectedText, Toast.LENGTH_SHORT).show();
					}
					mSelectedText = "";
				}
			}
			
			return true;
		}
	};
	
	/**
	 * Shows the top or bottom arrow of a page when a planning view lies wholly above or below the
	 * visible range starting at y.
	 */
	private static void CheckScrollViewOverflow(CustomScrollView scrollView, int y)
	{
		RelativeLayout rl = (RelativeLayout) scrollView.getChildAt(0);
		boolean hasHigherContent = false, hasLowerContent = false;
		// The day layout holds no hour blocks, so every child is checked below.
		if (rl.getChildCount() > 0){ // Check if any views are displayed on screen.
			for(int i = 0; i < rl.getChildCount(); i++)
			{
				// getTag without a key reads the plain tag, which only planning views set.
				// Schedule views use keyed tags, so they return null here.
				if (rl.getChildAt(i).getTag() != null){ // Skip schedule views		
					View v = rl.getChildAt(i);
					// Views with a top and bottom of 0 have not been laid out yet, so they are
					// ignored.
					if (v.getBottom() != 0 || v.getTop() != 0){ // Calendar item views with content...
						if (v.getBottom() < y)
						{
							hasHigherContent = true;
						}
						if (v.getTop() > y + scrollView.getHeight())
						{
							hasLowerContent = true;
						}
					}
				}
			}
		}
		
		View scrollParent = (View) scrollView.getParent();
		 ImageView ivTop = (ImageView) scrollParent.findViewById(R.id.scrollViewOverflowTop);
		 ImageView ivBottom = (ImageView) scrollParent.findViewById(R.id.scrollViewOverflowBottom);
		 
		 if(hasHigherContent)
		 {
			 ivTop.setVisibility(View.VISIBLE);
		 } else
		 {
			 ivTop.setVisibility(View.GONE);
		 }

		 if(hasLowerContent)
		 {
			 ivBottom.setVisibility(View.VISIBLE);
		 } else
		 {
			 ivBottom.setVisibility(View.GONE);
		 }
	}
	
		
	/**
	 * Supplies one CalendarFragment per day index, with a count taken from the provider. Each
	 * page's width is a fraction of the pager, and its update hooks keep every page's scroll view
	 * and the hour bar on the same vertical offset.
	 */
	public static class FragmentAdapter extends FragmentStatePagerAdapter {
		int mDaysPerView = 1;
		
		public FragmentAdapter(FragmentManager fm, int daysPerView) {
			super(fm);
			mDaysPerView = daysPerView;
		}
		
		public int getDaysPerView(){
			return mDaysPerView;
		}
		
		@Override 
		public float getPageWidth(int position) {
			
	        // Each page takes 1/n of the pager width, so 5 days per view gives 0.2 and five days
	        // fit on one screen.
	        return 1f/mDaysPerView;
	    }
		
	    @Override
	    public Fragment getItem(int position) {
	        return CalendarFragment.newInstance(position);
	    }

	    @Override
	    public int getCount() {
	        return getDataProvider().getDayCount();
	    }
	    
	    /**
	     * Before pages are added or removed, every existing page is moved to the shared offset.
	     * Each page must contain a CustomScrollView with id scrollView.
	     */
	    public void startUpdate (ViewGroup container){
	    	super.startUpdate(container);
	    	for (int i=0; i<container.getChildCount(); i++) {
        		((CustomScrollView)container.getChildAt(i).findViewById(R.id.scrollView)).scrollTo(0, mCurrentScrollY);
        	}
	    }
	    
	    /**
	     * After pages change, it collects the current pages' scroll views, attaches the shared
	     * listener and updates their arrows. It then gives the hour bar a new listener bound to
	     * this list.
	     */
	    public void finishUpdate (ViewGroup container){
	    	super.finishUpdate(container);
	    	
	    	final List<CustomScrollView> scrollViews = new ArrayList<CustomScrollView>();
	    	for (int i=0; i<container.getChildCount(); i++) {
        		scrollViews.add((CustomScrollView)container.getChildAt(i).findViewById(R.id.scrollView));
			}
	    	
	    	// LinkedScrollview 
	    	for (int i=0; i < scrollViews.size(); i++){
	    		CustomScrollView csv = scrollViews.get(i);
		    	// Scrolling any page moves the hour bar through the shared listener, and the hour
		    	// bar's listener below scrolls every collected page.
		    	csv.setScrollViewListener(mScrollViewListener);
	    		CheckScrollViewOverflow(csv, mCurrentScrollY);
	    	}
	    	// Each call replaces the hour bar's listener, so it always scrolls the pages present
	    	// after the latest update.
	    	mTimesBarScroll.setScrollViewListener(new ScrollViewListener()
			{
				@Override
				public void onScrollChanged(CustomScrollView scrollView,
						int x, int y, int oldx, int oldy)
				{
					mCurrentScrollY = y;
					
					for (int i=0; i < scrollViews.size(); i++){
						scrollViews.get(i).scrollTo(x, mCurrentScrollY);
					}
				}
			});
	    	
	    	 // Applies the shared offset to the hour bar so it matches the pages after a rebuild.
	    	 mTimesBarScroll.scrollTo(0, mCurrentScrollY);
	    }
	    
	    @Override
	    public int getItemPosition(Object object)
	    {
	        // Reporting every page as unchanged makes notifyDataSetChanged keep existing
	        // fragments, which is why refreshScreen swaps adapters to change the layout.
	        return POSITION_UNCHANGED;
	    }

	}

	/**
	 * Treats every position above the current item as visible, as well as positions within the
	 * offscreen limit below it. With the limit at 1, this means every position at or after the
	 * current page; for example, with page 10 current, 10 and 11 are visible and 9 is not.
	 */
	public boolean isDayVisible(int position) {
		boolean visible = false;
		int selectedPosition = mPager.getCurrentItem(); // mPager is the view
														// pager.
		if (position > selectedPosition) { // Selected position + all higher
											// positions
			visible = true;
		} else if (position > (selectedPosition - mOffscreenPageLimitCurrent)) { // Selected
																		// position
																		// +
																		// offscreen
																		// positions
			visible = true;
		}
		return visible;
	}


}
