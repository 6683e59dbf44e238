/*
 * Lets one user review and correct the reported travel and work times of a work order against the
 * registered ones, then save them. onCreate reads the ids from the intent extras, loads the time
 * sheet row into mTimeData and builds a 5-minute list of day times. init then rounds the reported
 * times and fills the date and time spinners. Their listeners write each pick straight back into
 * mTimeData and keep start before end and work start no earlier than travel end. In each time
 * pair, the first listener to run keeps the 5-minute list; the other spinner is rebuilt in steps
 * of the configured rounding from a stored minute offset. Save stores derived minutes through
 * TimeSheetOp, Reset restores the registered times and reruns init, and a dialog edits the
 * travel-back end.
 */
package com.dalnolia.simon.gui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.GeneralSettingsOp;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.dao.TimeSheetOp;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Activity and dismiss listener in one: the travel-back dialog reports its closing through
 * onDismiss. All editable state sits in the fields below and in mTimeData, which every listener
 * reads and changes in place until Save passes it to TimeSheetOp.
 */
public class TimeRegistrationActivity extends BaseFragmentActivity implements DialogInterface.OnDismissListener {

	//INPUT
	private long					mWorkOrderId		= 0;
	/**
	 * Keys taken from the intent extras in onCreate; with mWorkOrderId they select the time sheet
	 * row, and the work order and user ids are passed back to TimeSheetOp on save.
	 */
	private long					mUserId				= 0;
	private long					mPlanningId			= 0;
	/**
	 * When false, the action bar shows no home button and onBackPressed ignores the back key, so
	 * Save is the only way off the screen that this class provides.
	 */
	private boolean					mAllowCancel		= true;
	/**
	 * Labels for every 5-minute slot of a day, "00:00" to "23:55"; index i stands for
	 * i*TIME_REGISTRATION_MIN_VALUE minutes after midnight. init puts one adapter over it on both
	 * time spinners of a pair.
	 */
	private List<String>			mListMin			= new ArrayList<>();;
	/**
	 * Step in minutes that spans are rounded to; onCreate overwrites it from the general settings,
	 * so the 5 here only holds until then. Many slot formulas divide 60 and 1440 by it, so they
	 * assume a positive value that divides 60.
	 */
	private int						TIME_REGISTRATION_ROUNDING		= 5;
	/**
	 * Finest step of the time lists in minutes; it is not reassigned anywhere in this class.
	 * Rounding to it uses 5/2 = 2 as threshold, so minute remainders 0 and 1 round down and 2 to 4
	 * round up.
	 */
	private int						TIME_REGISTRATION_MIN_VALUE 	= 5;
	/**
	 * True until the first travel time listener runs; that first call, from the start or the end
	 * spinner, decides mTravelSelectedStart. Reset sets both first-selection flags back to true.
	 */
	private boolean					mFirstTravelSelection			= true;
	private boolean					mFirstWorkSelection				= true;
	/**
	 * Null until a time listener has run. For travel, true means the start spinner keeps the
	 * 5-minute list and the end spinner gets a list in TIME_REGISTRATION_ROUNDING steps; false
	 * swaps the roles. mWorkSelectedStart does the same for the work pair. The cross-pair code in
	 * the time listeners treats null the same as true.
	 */
	private Boolean					mTravelSelectedStart			= null;
	private Boolean					mWorkSelectedStart				= null;
	/**
	 * Minute offset, from 0 to TIME_REGISTRATION_ROUNDING-1, at which a rebuilt coarse work list
	 * starts: entry i then means offset + i*TIME_REGISTRATION_ROUNDING minutes. It also seeds the
	 * travel-back time list. mTravelSelectionOffset plays the same part for the travel pair.
	 */
	private int						mWorkSelectionOffset			= 0;
	private int						mTravelSelectionOffset			= 0;
	/**
	 * Working copy of the time sheet row. The reported times are what the user edits; the
	 * registered times are the reference for the date lists and the target of Reset.
	 */
	private TimeSheetOp.RowData		mTimeData						= null;

	/**
	 * False hides the work and travel-back sections. Work times are then neither shown nor
	 * rounded, their minutes are not derived on save, and init's travel-only minimum-span rule
	 * applies.
	 */
	private boolean					mShowWorkTimes = true;

	/**
	 * Builds the screen in a set order: keys, settings, data, static labels, the 5-minute list,
	 * then init. init has to run after mListMin is filled, because it gives that list to the time
	 * spinners, and after mTimeData is loaded, because every step reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_registration_screen);

		//1. Get the keys passed on to this activity.
		mWorkOrderId	= this.getIntent().getExtras().getLong("WorkOrderId");
		// These extras are read without a null check, so the starting intent must carry a bundle;
		// a missing long key reads as 0 and a missing AllowCancel as false.
		mUserId 		= this.getIntent().getExtras().getLong("UserId");
		mPlanningId 	= this.getIntent().getExtras().getLong("PlanningId");
		mAllowCancel	= this.getIntent().getExtras().getBoolean("AllowCancel");
		// ShowWorkTimes is optional: without the key the work section stays visible, while a
		// missing AllowCancel turns cancelling off.
		if(getIntent().getExtras().containsKey("ShowWorkTimes"))
			mShowWorkTimes	= this.getIntent().getExtras().getBoolean("ShowWorkTimes");
		else
			mShowWorkTimes = true;

		//load time registration settings
		TIME_REGISTRATION_ROUNDING = GeneralSettingsOp.getRow().getTimeRegistrationRounding();

		//2. Configure states for action bar buttons.
		mActionBar.setTitle(AppPreferences.getTranslation("Time Registration"));
		// Up navigation is offered only when cancelling is allowed, in line with onBackPressed.
		mActionBar.setDisplayHomeAsUpEnabled(mAllowCancel);

		// Hiding both layouts here keeps the work and travel-back controls out of reach; the code
		// below also skips their labels and totals under the same flag.
		if(!mShowWorkTimes) {
			findViewById(R.id.layoutWorkTimes).setVisibility(View.GONE);
			findViewById(R.id.layoutTravelBackTimes).setVisibility(View.GONE);
		}

		((ImageButton)findViewById(R.id.ibSaveData)).setOnClickListener(mSaveClickListener);
		((ImageButton)findViewById(R.id.ibReset)).setOnClickListener(mResetClickListener);
		((ImageButton)findViewById(R.id.ibTravelBack)).setOnClickListener(mTravelBackClickListener);

		//3. Initialize fields and controls using the specified key.
		//3.1. Load user information
		UserOp.RowData userData = UserOp.getRow(mUserId);

		//3.2. Load time sheet information
		mTimeData = TimeSheetOp.getRow(mWorkOrderId, mUserId);
		// A missing or new stored row is replaced by one built from the three ids. Everything
		// below uses mTimeData without a further null check.
		if((mTimeData == null) || (mTimeData.getIsNew())) {
			mTimeData = TimeSheetOp.RowData.getTimeSheetData(mWorkOrderId, mUserId, mPlanningId);
		}

		// For the logged-in user, while the registered work time is not collected yet, the
		// registered work start, end and minutes, the registered travel minutes and the reported
		// work fields are refreshed from freshly built data. The travel start and end times stay
		// as loaded.
		if((mUserId == AppPreferences.getLoggedInUserId()) && (mTimeData.getIsRegisteredWorkTimeCollected() == false)) {
			TimeSheetOp.RowData signedData = TimeSheetOp.RowData.getTimeSheetData(mWorkOrderId, mUserId, mPlanningId);
			if(signedData != null) {
				mTimeData.setRegisteredWorkedStart(signedData.getRegisteredWorkedStart());
				mTimeData.setRegisteredWorkedEnd(signedData.getRegisteredWorkedEnd());
				mTimeData.setRegisteredTravelMinutes(signedData.getRegisteredTravelMinutes());
				mTimeData.setRegisteredWorkedMinutes(signedData.getRegisteredWorkedMinutes());

				mTimeData.setReportedWorkedStart(signedData.getReportedWorkedStart());
				mTimeData.setReportedWorkedEnd(signedData.getReportedWorkedEnd());
				mTimeData.setReportedWorkedMinutes(signedData.getReportedWorkedMinutes());
			}
		}

		//4. Configure output to screen
		((TextView) findViewById(R.id.userName)).setText(userData.getName());
		((TextView) findViewById(R.id.rounding)).setText(AppPreferences.getTranslation("Rounded to:")+" "+TIME_REGISTRATION_ROUNDING+" "+AppPreferences.getTranslation("Minutes"));
		((TextView) findViewById(R.id.travelTimeLabel)).setText(AppPreferences.getTranslation("Travel Time:"));
		((TextView) findViewById(R.id.workTimeLabel)).setText(AppPreferences.getTranslation("Work Time:"));
		((TextView) findViewById(R.id.travelBackLabel)).setText(AppPreferences.getTranslation("Travel Back Time"));
		// The travel-back total is shown whether or not work is shown, although its layout is
		// hidden in the latter case.
		TextView travel_back_minutes = (TextView) findViewById(R.id.travelBackMinutes);
		travel_back_minutes.setText(DateOp.uiMillisToTimeString(TimeUnit.MINUTES.toMillis(mTimeData.getReportedTravelBackMinutes())));
		travel_back_minutes.setVisibility(View.VISIBLE);

		((TextView) mActivity.findViewById(R.id.travelTimeStartDateRegistered)).setText(DateOp.uiFormatDateWithDayAndMonth(mTimeData.getRegisteredTravelStart()));
		((TextView) mActivity.findViewById(R.id.travelTimeStartTimeRegistered)).setText(DateOp.ui24HTimeString(mTimeData.getRegisteredTravelStart()));
		((TextView) mActivity.findViewById(R.id.travelTimeEndDateRegistered)).setText(DateOp.uiFormatDateWithDayAndMonth(mTimeData.getRegisteredTravelEnd()));
		((TextView) mActivity.findViewById(R.id.travelTimeEndTimeRegistered)).setText(DateOp.ui24HTimeString(mTimeData.getRegisteredTravelEnd()));
		// Registered work dates and times are filled only when the work section is visible.
		if(mShowWorkTimes) {
			((TextView) mActivity.findViewById(R.id.workTimeStartDateRegistered)).setText(DateOp.uiFormatDateWithDayAndMonth(mTimeData.getRegisteredWorkedStart()));
			((TextView) mActivity.findViewById(R.id.workTimeStartTimeRegistered)).setText(DateOp.ui24HTimeString(mTimeData.getRegisteredWorkedStart()));
			((TextView) mActivity.findViewById(R.id.workTimeEndDateRegistered)).setText(DateOp.uiFormatDateWithDayAndMonth(mTimeData.getRegisteredWorkedEnd()));
			((TextView) mActivity.findViewById(R.id.workTimeEndTimeRegistered)).setText(DateOp.ui24HTimeString(mTimeData.getRegisteredWorkedEnd()));
		}

		// Fills mListMin with 1440/TIME_REGISTRATION_MIN_VALUE = 288 labels. min is reset to 0
		// exactly when it reaches 60, so with the step of 5 the sequence runs 00:55, 01:00, …,
		// 23:55; the == 60 test fits only steps that divide 60.
		int hour	= 0;
		int min		= 0;
		mListMin 	= new ArrayList<>();
		for(int i = 0; i < 1440/TIME_REGISTRATION_MIN_VALUE; i++)
		{
			if(min == 60){
				min = 0;
				hour = hour + 1; 
			}			
			mListMin.add((hour<10?("0"+hour):(hour))+":"+(min<10?("0"+min):(min)));
			min 	+= TIME_REGISTRATION_MIN_VALUE;
		}	

		// init rounds the reported times and fills every spinner. The registered totals written
		// after it are plain end-minus-start differences and are not rounded.
		init();

		((TextView) findViewById(R.id.labelTravelTimeTotal)).setText(AppPreferences.getTranslation("Traveled"));
		((TextView) mActivity.findViewById(R.id.travelTimeTotalRegistered)).setText(DateOp.uiMillisToTimeString(mTimeData.getRegisteredTravelEnd().getTime() - mTimeData.getRegisteredTravelStart().getTime()));

		// Registered work total and travel-back minutes are only written when the work section is
		// shown.
		if(mShowWorkTimes) {
			((TextView) findViewById(R.id.labelWorkTimeTotal)).setText(AppPreferences.getTranslation("Worked"));
			((TextView) mActivity.findViewById(R.id.workTimeTotalRegistered)).setText(DateOp.uiMillisToTimeString(mTimeData.getRegisteredWorkedEnd().getTime() - mTimeData.getRegisteredWorkedStart().getTime()));
			((TextView) findViewById(R.id.travelBackMinutes)).setText(DateOp.uiMillisToTimeString(TimeUnit.MINUTES.toMillis(mTimeData.getReportedTravelBackMinutes())));
		}
	}

	/**
	 * Redraws the reported totals each time the activity resumes, from the current contents of
	 * mTimeData.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		this.refreshTotals();
	}

	/**
	 * Every interaction first records a touch for AutoLogoffService, and any failure there is
	 * ignored so it cannot block the screen. super.onBackPressed is not called, so when cancelling
	 * is not allowed the back key does nothing.
	 */
	@Override
	public void onBackPressed() {
		try{ AutoLogoffService.setTouchTimestamp(); } catch(Exception e) {};

		if(mAllowCancel == true) {
			this.finish();
		}
	}

	/**
	 * Normalises the reported times and rebuilds all date and time spinners from them; onCreate
	 * calls it once and Reset again. Travel runs first and work second, because the work start is
	 * lifted to the travel end when it lies before it. Each time is first cut to whole minutes and
	 * rounded to the nearest 5 minutes, then the end is moved so the span is a whole multiple of
	 * TIME_REGISTRATION_ROUNDING. Both time pairs end up on the 5-minute list, whatever a listener
	 * had rebuilt before.
	 */
	public void init()
	{
		//TRAVEL TIMES
		//sanitize the information
		//1. All times should be rounded to the nearest value according to TIME_REGISTRATION_ROUNDING
		Calendar _reported		= Calendar.getInstance(); 

		_reported.setTime(mTimeData.getReportedTravelStart());
		_reported.set(Calendar.SECOND, 0);
		_reported.set(Calendar.MILLISECOND, 0);
		// Nearest 5 minutes: a remainder r below 2 is subtracted, otherwise 5-r is added. Example:
		// 10:06 has r=1 and becomes 10:05; 10:07 has r=2 and becomes 10:10. Calendar.add carries
		// into hour and day, so 23:58 becomes 00:00 of the next day.
		int minTravelStart =  _reported.get(Calendar.MINUTE)%(TIME_REGISTRATION_MIN_VALUE);
		_reported.add(Calendar.MINUTE, minTravelStart<(TIME_REGISTRATION_MIN_VALUE/2)?-minTravelStart:TIME_REGISTRATION_MIN_VALUE-minTravelStart);
		mTimeData.setReportedTravelStart(_reported.getTime());

		// == compares the two Date references, so this is true only when both getters return the
		// same object, not merely the same instant. It is read before the reported end is rounded
		// below.
		boolean equals = (mTimeData.getRegisteredTravelEnd() == mTimeData.getReportedTravelEnd());
		_reported.setTime(mTimeData.getReportedTravelEnd());
		_reported.set(Calendar.SECOND, 0);
		_reported.set(Calendar.MILLISECOND, 0);
		int minTravelEnd = _reported.get(Calendar.MINUTE)%(TIME_REGISTRATION_MIN_VALUE);
		_reported.add(Calendar.MINUTE, minTravelEnd<(TIME_REGISTRATION_MIN_VALUE/2)?-minTravelEnd:TIME_REGISTRATION_MIN_VALUE-minTravelEnd);
		// Snaps the travel span to TIME_REGISTRATION_ROUNDING by moving only the end. Example with
		// rounding 15 and start 08:00: end 09:20 gives 80 minutes, remainder 5 < 7, so the end
		// becomes 09:15; end 09:25 gives 85, remainder 10, so the end becomes 09:30.
		int minutes = (int) ((_reported.getTimeInMillis() - mTimeData.getReportedTravelStart().getTime())/1000/60);
		minutes = minutes%(TIME_REGISTRATION_ROUNDING);
		_reported.add(Calendar.MINUTE, minutes<(TIME_REGISTRATION_ROUNDING/2)?-minutes:TIME_REGISTRATION_ROUNDING-minutes);
		mTimeData.setReportedTravelEnd(_reported.getTime());

		// On travel-only screens, when the reported end is the registered end object, the reported
		// span must not have fewer rounding steps than the registered one. Example with rounding
		// 15: registered 08:00–08:03 expects ceil(3/15) = 1 step; the reported end rounds to 08:05
		// and then down to 08:00, giving 0 steps, so one step is added and the end becomes 08:15.
		// A zero-length registration still expects one step.
		if(equals == true && !mShowWorkTimes)
		{
			int travelended = (int) ((mTimeData.getRegisteredTravelEnd().getTime() - mTimeData.getRegisteredTravelStart().getTime())/1000/60);
			double expectedSelection = Math.ceil(((double) travelended/TIME_REGISTRATION_ROUNDING));

			if(expectedSelection == 0)
				expectedSelection += 1;

			int rounding = (int) ((mTimeData.getReportedTravelEnd().getTime() - mTimeData.getReportedTravelStart().getTime())/1000/60);
			rounding = rounding/(TIME_REGISTRATION_ROUNDING);

			if(rounding < expectedSelection)
			{
				for(int i=0; i < expectedSelection - rounding; i++)
				{
					_reported.add(Calendar.MINUTE, TIME_REGISTRATION_ROUNDING);
				}

				mTimeData.setReportedTravelEnd(_reported.getTime());	
			}
		}
		
		// Reference for the date spinners: the registered travel start date combined with the
		// reported start clock time, rounded to 5 minutes. Because only the date differs from the
		// reported start, the difference between the two is a whole number of days.
		Calendar _outTravelStart   	= Calendar.getInstance();
		Calendar _inTravelStart   	= Calendar.getInstance();
		Date _dateTravelStart 		= null; 

		_inTravelStart.setTime(mTimeData.getRegisteredTravelStart());
		_outTravelStart.setTime(mTimeData.getReportedTravelStart());
		_inTravelStart.set(Calendar.SECOND, 0);
		_inTravelStart.set(Calendar.MILLISECOND, 0);
		_inTravelStart.set(Calendar.MINUTE, _outTravelStart.get(Calendar.MINUTE));
		_inTravelStart.set(Calendar.HOUR_OF_DAY, _outTravelStart.get(Calendar.HOUR_OF_DAY));
		minTravelStart =  _inTravelStart.get(Calendar.MINUTE)%(TIME_REGISTRATION_MIN_VALUE);
		_inTravelStart.add(Calendar.MINUTE, minTravelStart<(TIME_REGISTRATION_MIN_VALUE/2)?-minTravelStart:TIME_REGISTRATION_MIN_VALUE-minTravelStart);
		_dateTravelStart = _inTravelStart.getTime();

		Calendar _outTravelEnd   	= Calendar.getInstance();
		Calendar _inTravelEnd   	= Calendar.getInstance();
		Date _dateTravelEnd 		= null; 

		// Same for the end: the registered end date with the reported end clock time, rounded to 5
		// minutes and then snapped so its span from the start reference is a multiple of the
		// rounding, as was done to the reported end.
		_inTravelEnd.setTime(mTimeData.getRegisteredTravelEnd());
		_outTravelEnd.setTime(mTimeData.getReportedTravelEnd());
		_inTravelEnd.set(Calendar.SECOND, 0);
		_inTravelEnd.set(Calendar.MILLISECOND, 0);
		_inTravelEnd.set(Calendar.MINUTE, _outTravelEnd.get(Calendar.MINUTE));
		_inTravelEnd.set(Calendar.HOUR_OF_DAY, _outTravelEnd.get(Calendar.HOUR_OF_DAY));
		minTravelEnd = _inTravelEnd.get(Calendar.MINUTE)%(TIME_REGISTRATION_MIN_VALUE);
		_inTravelEnd.add(Calendar.MINUTE, minTravelEnd<(TIME_REGISTRATION_MIN_VALUE/2)?-minTravelEnd:TIME_REGISTRATION_MIN_VALUE-minTravelEnd);
		minutes = (int) ((_inTravelEnd.getTimeInMillis() - _dateTravelStart.getTime())/1000/60);
		minutes = minutes%(TIME_REGISTRATION_ROUNDING);
		_inTravelEnd.add(Calendar.MINUTE, minutes<(TIME_REGISTRATION_ROUNDING/2)?-minutes:TIME_REGISTRATION_ROUNDING-minutes);
		_dateTravelEnd = _inTravelEnd.getTime();
		
		// Shows the reported totals as soon as the travel values are final; it is called again
		// once the work values are done.
		refreshTotals();

		//DATE TRAVEL START
		List<String> travelDates = new ArrayList<>();
		// Labels for the day before, the day of and the day after the registered travel start.
		// Calendar is lenient by default, so day 0 or day 32 rolls into the neighbouring month.
		// The date listeners rely on this order: position 0 is one day earlier, 1 the registered
		// day, 2 one day later.
		Calendar startDate = Calendar.getInstance();
		startDate.setTime(mTimeData.getRegisteredTravelStart());
		startDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH) - 1);
		travelDates.add(DateOp.uiFormatDateWithDayAndMonth(startDate.getTime()));
		startDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH) + 1);
		travelDates.add(DateOp.uiFormatDateWithDayAndMonth(startDate.getTime()));
		startDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH) + 1);
		travelDates.add(DateOp.uiFormatDateWithDayAndMonth(startDate.getTime()));
		Spinner spinner = (Spinner)mActivity.findViewById(R.id.travelTimeStartDateSpinner);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, travelDates);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		// Index of the day the reported start falls on: whole days from the reference, truncated
		// toward zero, plus one. The same day gives 1 and exactly one day earlier gives 0; values
		// outside 0..2 are clamped before use.
		int travelStartDate = (int) ((mTimeData.getReportedTravelStart().getTime() - _dateTravelStart.getTime())/(1000*60*60*24)) + 1;
		spinner.setOnItemSelectedListener(mTravelStartDateClickListener);
		
		//DATE TRAVEL END
		travelDates = new ArrayList<>();
		startDate = Calendar.getInstance();
		startDate.setTime(mTimeData.getRegisteredTravelEnd());
		startDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH) - 1);
		travelDates.add(DateOp.uiFormatDateWithDayAndMonth(startDate.getTime()));
		startDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH) + 1);
		travelDates.add(DateOp.uiFormatDateWithDayAndMonth(startDate.getTime()));
		startDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH) + 1);
		travelDates.add(DateOp.uiFormatDateWithDayAndMonth(startDate.getTime()));
		spinner = (Spinner)mActivity.findViewById(R.id.travelTimeEndDateSpinner);
		dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, travelDates);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		int travelEndDate = (int) ((mTimeData.getReportedTravelEnd().getTime() - _dateTravelEnd.getTime())/(1000*60*60*24)) + 1;
		spinner.setOnItemSelectedListener(mTravelEndDateClickListener);
		
		spinner = (Spinner)mActivity.findViewById(R.id.travelTimeEndDateSpinner);
		// Clamps both indices into the three-entry list; the end selection is applied before the
		// start selection.
		if(travelEndDate < 0)
			travelEndDate = 0;
		// The listeners are already attached, so the date listeners may run for these selections
		// and set the reported dates again from the registered dates with the selected offset.
		spinner.setSelection(travelEndDate>2?2:travelEndDate);
		spinner = (Spinner)mActivity.findViewById(R.id.travelTimeStartDateSpinner);
		if(travelStartDate < 0)
			travelStartDate = 0;
		spinner.setSelection(travelStartDate>2?2:travelStartDate);

		//TRAVEL TIME START
		dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, mListMin);
		// Both travel time spinners share this one adapter over mListMin.
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner = (Spinner)mActivity.findViewById(R.id.travelTimeStartTimeSpinner);
		spinner.setAdapter(dataAdapter);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(mTimeData.getReportedTravelStart());
		// Slot of a clock time in the 5-minute list: hour*12 + minute/5. Example: 10:35 gives 120
		// + 7 = 127, labelled "10:35"; a minute that is not a multiple of 5 falls to the slot
		// below it.
		spinner.setSelection(calendar.get(Calendar.HOUR_OF_DAY)*(60/TIME_REGISTRATION_MIN_VALUE) + calendar.get(Calendar.MINUTE)/TIME_REGISTRATION_MIN_VALUE);
		spinner.setOnItemSelectedListener(mStartTravelTimeSelectedListener);

		//TRAVEL END TIME
		spinner = (Spinner)mActivity.findViewById(R.id.travelTimeEndTimeSpinner);
		spinner.setAdapter(dataAdapter);
		calendar = Calendar.getInstance();
		calendar.setTime(mTimeData.getReportedTravelEnd());
		spinner.setSelection(calendar.get(Calendar.HOUR_OF_DAY)*(60/TIME_REGISTRATION_MIN_VALUE) + calendar.get(Calendar.MINUTE)/TIME_REGISTRATION_MIN_VALUE);
		spinner.setOnItemSelectedListener(mEndTravelTimeSelectedListener);

		// The work block repeats the travel steps on the work times and adds one rule: the
		// reported work start may not lie before the reported travel end.
		if(mShowWorkTimes) {
			//WORK TIMES
			//sanitize the information
			//1. All times should be rounded to the nearest value according to TIME_REGISTRATION_ROUNDING
			_reported.setTime(mTimeData.getReportedWorkedStart());
			_reported.set(Calendar.SECOND, 0);
			_reported.set(Calendar.MILLISECOND, 0);
			int minWorkStart =  _reported.get(Calendar.MINUTE)%(TIME_REGISTRATION_MIN_VALUE);
			_reported.add(Calendar.MINUTE, minWorkStart<(TIME_REGISTRATION_MIN_VALUE/2)?-minWorkStart:TIME_REGISTRATION_MIN_VALUE-minWorkStart);
			mTimeData.setReportedWorkedStart(_reported.getTime());

			//2. Corner case scenario. Reported start worked time is lower than travel end time. Need to set it to travel end time.
			if(mTimeData.getReportedWorkedStart().getTime() < mTimeData.getReportedTravelEnd().getTime()) {
				mTimeData.setReportedWorkedStart(mTimeData.getReportedTravelEnd());
			}

			// Same reference comparison as for travel, taken before the reported work end is
			// rounded.
			equals = (mTimeData.getRegisteredWorkedEnd() == mTimeData.getReportedWorkedEnd());
			_reported.setTime(mTimeData.getReportedWorkedEnd());
			_reported.set(Calendar.SECOND, 0);
			_reported.set(Calendar.MILLISECOND, 0);
			int minWorkEnd = _reported.get(Calendar.MINUTE)%(TIME_REGISTRATION_MIN_VALUE);
			_reported.add(Calendar.MINUTE, minWorkEnd<(TIME_REGISTRATION_MIN_VALUE/2)?-minWorkEnd:TIME_REGISTRATION_MIN_VALUE-minWorkEnd);
			minutes = (int) ((_reported.getTimeInMillis() - mTimeData.getReportedWorkedStart().getTime())/1000/60);
			minutes = minutes%(TIME_REGISTRATION_ROUNDING);
			_reported.add(Calendar.MINUTE, minutes<(TIME_REGISTRATION_ROUNDING/2)?-minutes:TIME_REGISTRATION_ROUNDING-minutes);
			mTimeData.setReportedWorkedEnd(_reported.getTime());

			// Same minimum-steps rule as for travel, applied to the work span: the reported end
			// moves out by whole rounding steps until it covers ceil(registered minutes /
			// rounding) steps, and at least one.
			if(equals == true)
			{
				int travelended = (int) ((mTimeData.getRegisteredWorkedEnd().getTime() - mTimeData.getRegisteredWorkedStart().getTime())/1000/60);
				double expectedSelection = Math.ceil(((double) travelended/TIME_REGISTRATION_ROUNDING));

				if(expectedSelection == 0)
					expectedSelection += 1;

				int rounding = (int) ((mTimeData.getReportedWorkedEnd().getTime() - mTimeData.getReportedWorkedStart().getTime())/1000/60);
				rounding = rounding/(TIME_REGISTRATION_ROUNDING);

				if(rounding < expectedSelection)
				{
					for(int i=0; i < expectedSelection - rounding; i++)
					{
						_reported.add(Calendar.MINUTE, TIME_REGISTRATION_ROUNDING);
					}

					mTimeData.setReportedWorkedEnd(_reported.getTime());	
				}
			}
			
			// Work references differ from the travel ones: they keep the registered clock times,
			// rounded to 5 minutes, and the end is snapped to a whole number of rounding steps
			// from the rounded registered start.
			Calendar _inWorkStart   	= Calendar.getInstance();
			Date _dateWorkStart 		= null; 

			_inWorkStart.setTime(mTimeData.getRegisteredWorkedStart());
			_inWorkStart.set(Calendar.SECOND, 0);
			_inWorkStart.set(Calendar.MILLISECOND, 0);
			minWorkStart =  _inWorkStart.get(Calendar.MINUTE)%(TIME_REGISTRATION_MIN_VALUE);
			_inWorkStart.add(Calendar.MINUTE, minWorkStart<(TIME_REGISTRATION_MIN_VALUE/2)?-minWorkStart:TIME_REGISTRATION_MIN_VALUE-minWorkStart);
			_dateWorkStart = _inWorkStart.getTime();

			Calendar _inWorkEnd   	= Calendar.getInstance();
			Date _dateWorkEnd 		= null; 

			_inWorkEnd.setTime(mTimeData.getRegisteredWorkedEnd());
			_inWorkEnd.set(Calendar.SECOND, 0);
			_inWorkEnd.set(Calendar.MILLISECOND, 0);
			minWorkEnd = _inWorkEnd.get(Calendar.MINUTE)%(TIME_REGISTRATION_MIN_VALUE);
			_inWorkEnd.add(Calendar.MINUTE, minWorkEnd<(TIME_REGISTRATION_MIN_VALUE/2)?-minWorkEnd:TIME_REGISTRATION_MIN_VALUE-minWorkEnd);
			minutes = (int) ((_inWorkEnd.getTimeInMillis() - _dateWorkStart.getTime())/1000/60);
			minutes = minutes%(TIME_REGISTRATION_ROUNDING);
			_inWorkEnd.add(Calendar.MINUTE, minutes<(TIME_REGISTRATION_ROUNDING/2)?-minutes:TIME_REGISTRATION_ROUNDING-minutes);
			_dateWorkEnd = _inWorkEnd.getTime();

			// Work totals are redrawn now that the reported work times are final.
			refreshTotals();

			//DATE WORK START
			List<String> workDates = new ArrayList<>();
			// Three work start dates around the registered work start, in the same minus-one,
			// same-day, plus-one order that the work date listeners decode.
			Calendar startDateTime = Calendar.getInstance();
			startDateTime.setTime(mTimeData.getRegisteredWorkedStart());
			startDateTime.set(Calendar.DAY_OF_MONTH, startDateTime.get(Calendar.DAY_OF_MONTH) - 1);
			workDates.add(DateOp.uiFormatDateWithDayAndMonth(startDateTime.getTime()));
			startDateTime.set(Calendar.DAY_OF_MONTH, startDateTime.get(Calendar.DAY_OF_MONTH) + 1);
			workDates.add(DateOp.uiFormatDateWithDayAndMonth(startDateTime.getTime()));
			startDateTime.set(Calendar.DAY_OF_MONTH, startDateTime.get(Calendar.DAY_OF_MONTH) + 1);
			workDates.add(DateOp.uiFormatDateWithDayAndMonth(startDateTime.getTime()));
			spinner = (Spinner)mActivity.findViewById(R.id.workTimeStartDateSpinner);
			ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<>(this, R.layout.spinner_item, workDates);
			dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter1);
			// Index as for travel: whole days between the reported start and the reference,
			// truncated toward zero, plus one, then clamped to 0..2.
			int workStartDate = (int) ((mTimeData.getReportedWorkedStart().getTime() - _dateWorkStart.getTime())/(1000*60*60*24)) + 1;
			spinner.setOnItemSelectedListener(mWorkStartDateClickListener);
			
			//DATE WORK END
			workDates = new ArrayList<>();
			startDate = Calendar.getInstance();
			startDate.setTime(mTimeData.getRegisteredWorkedEnd());
			startDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH) - 1);
			workDates.add(DateOp.uiFormatDateWithDayAndMonth(startDate.getTime()));
			startDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH) + 1);
			workDates.add(DateOp.uiFormatDateWithDayAndMonth(startDate.getTime()));
			startDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH) + 1);
			workDates.add(DateOp.uiFormatDateWithDayAndMonth(startDate.getTime()));
			spinner = (Spinner)mActivity.findViewById(R.id.workTimeEndDateSpinner);
			dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, workDates);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
			int workEndDate = (int) ((mTimeData.getReportedWorkedEnd().getTime() - _dateWorkEnd.getTime())/(1000*60*60*24)) + 1;
			spinner.setOnItemSelectedListener(mWorkEndDateClickListener);

			spinner = (Spinner)mActivity.findViewById(R.id.workTimeEndDateSpinner);
			if(workEndDate < 0)
				workEndDate = 0;
			// Work end is selected before work start, as in the travel case.
			spinner.setSelection(workEndDate>2?2:workEndDate);
			spinner = (Spinner)mActivity.findViewById(R.id.workTimeStartDateSpinner);
			if(workStartDate < 0)
				workStartDate = 0;
			spinner.setSelection(workStartDate>2?2:workStartDate);

			//WORK TIME START
			dataAdapter1 = new ArrayAdapter<>(this, R.layout.spinner_item, mListMin);
			// A second adapter over the same mListMin is shared by both work time spinners.
			dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner = (Spinner)mActivity.findViewById(R.id.workTimeStartTimeSpinner);
			spinner.setAdapter(dataAdapter1);
			Calendar calendarWorkStart = Calendar.getInstance();
			calendarWorkStart.setTime(mTimeData.getReportedWorkedStart());
			// Same slot formula as for travel, hour*12 + minute/5, on the reported work start.
			spinner.setSelection(calendarWorkStart.get(Calendar.HOUR_OF_DAY)*(60/TIME_REGISTRATION_MIN_VALUE) + calendarWorkStart.get(Calendar.MINUTE)/TIME_REGISTRATION_MIN_VALUE);
			spinner.setOnItemSelectedListener(mStartWorkTimeSelectedListener);

			//WORK END TIME
			spinner = (Spinner)mActivity.findViewById(R.id.workTimeEndTimeSpinner);
			spinner.setAdapter(dataAdapter1);
			Calendar calendarWorkEnd = Calendar.getInstance();
			calendarWorkEnd.setTime(mTimeData.getReportedWorkedEnd());
			spinner.setSelection(calendarWorkEnd.get(Calendar.HOUR_OF_DAY)*(60/TIME_REGISTRATION_MIN_VALUE) + calendarWorkEnd.get(Calendar.MINUTE)/TIME_REGISTRATION_MIN_VALUE);
			spinner.setOnItemSelectedListener(mEndWorkTimeSelectedListener);
		}
	}

	/**
	 * Redraws the reported travel total and, when work is shown, the work total and travel-back
	 * label, all from mTimeData. Negative travel-back minutes are stored back as 0 before display;
	 * this is the only write the method makes.
	 */
	private void refreshTotals() {
		((TextView) mActivity.findViewById(R.id.travelTimeTotal)).setText(DateOp.uiMillisToTimeString(mTimeData.getReportedTravelEnd().getTime() - mTimeData.getReportedTravelStart().getTime()));

		if(mShowWorkTimes) {
			((TextView) mActivity.findViewById(R.id.workTimeTotal)).setText(DateOp.uiMillisToTimeString(mTimeData.getReportedWorkedEnd().getTime() - mTimeData.getReportedWorkedStart().getTime()));

			if(mTimeData.getReportedTravelBackMinutes() < 0) {
				mTimeData.setReportedTravelBackMinutes(0);
			}
			((TextView) findViewById(R.id.travelBackMinutes)).setText(DateOp.uiMillisToTimeString(TimeUnit.MINUTES.toMillis(mTimeData.getReportedTravelBackMinutes())));
		}
	}

	/**
	 * Moves the reported travel start to the picked day while keeping its clock time, then
	 * restores the order. If the start now lies after the end, the end takes the same date and the
	 * end date spinner moves; if that still leaves the start later, the end also takes the start's
	 * clock time and the end time spinner follows the start time spinner.
	 */
	private OnItemSelectedListener mTravelStartDateClickListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			try{ AutoLogoffService.setTouchTimestamp(); } catch(Exception e) { e.printStackTrace(); };

			Calendar _data			= Calendar.getInstance();
			Calendar _calendarSel	= Calendar.getInstance();

			_data.setTime(mTimeData.getRegisteredTravelStart());

			// Maps the position to a date relative to the registered travel start, matching the
			// labels from init; any other position keeps the registered day.
			switch (position) {
			case 0:
				_data.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH) - 1);
				break;
			case 1:
				break;
			case 2:
				_data.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH) + 1);
				break;
			default:
				break;
			}

			_calendarSel.setTime(mTimeData.getReportedTravelStart());
			// Only year, month and day are replaced, so the clock time picked in the time spinner
			// stays.
			_calendarSel.set(Calendar.YEAR, _data.get(Calendar.YEAR));
			_calendarSel.set(Calendar.MONTH, _data.get(Calendar.MONTH));
			_calendarSel.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH));
			mTimeData.setReportedTravelStart(_calendarSel.getTime());

			if(mTimeData.getReportedTravelStart().after(mTimeData.getReportedTravelEnd()))
			{
				Calendar _calendarSync = Calendar.getInstance();
				_calendarSync.setTime(mTimeData.getReportedTravelEnd());
				_calendarSync.set(Calendar.YEAR, _data.get(Calendar.YEAR));
				_calendarSync.set(Calendar.MONTH, _data.get(Calendar.MONTH));
				_calendarSync.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH));
				mTimeData.setReportedTravelEnd(_calendarSync.getTime());
				// Date.getDay returns the day of the week, so moveDays is 0 when registered start
				// and end fall on the same weekday and -1 otherwise; the end list is centred on
				// the registered end, hence the shift. Example: registered start Monday and end
				// Tuesday, start position 2 (Tuesday) selects end position 1, again Tuesday.
				int moveDays = mTimeData.getRegisteredTravelStart().getDay() == mTimeData.getRegisteredTravelEnd().getDay() ? 0 : -1;
				Spinner spinner = (Spinner)mActivity.findViewById(R.id.travelTimeEndDateSpinner);				
				// The end date listener stays attached here, so it may run for this change as
				// well.
				spinner.setSelection(position + moveDays);

				if(mTimeData.getReportedTravelStart().after(mTimeData.getReportedTravelEnd())) {
					_calendarSync.set(Calendar.HOUR_OF_DAY, _calendarSel.get(Calendar.HOUR_OF_DAY));
					_calendarSync.set(Calendar.MINUTE, _calendarSel.get(Calendar.MINUTE));		
					mTimeData.setReportedTravelEnd(_calendarSync.getTime());

					Spinner spinnerStart = (Spinner)mActivity.findViewById(R.id.travelTimeStartTimeSpinner);
					Spinner spinnerEnd = (Spinner)mActivity.findViewById(R.id.travelTimeEndTimeSpinner);
					int pos = 0;
					// Carries the start slot into the end list, whose length can differ after a
					// rebuild. Example: 288 five-minute start slots and 96 fifteen-minute end
					// slots give a factor of 3, so start index 100 maps to end index 33. With
					// equal lengths the index is copied unchanged.
					if(spinnerStart.getCount() > spinnerEnd.getCount())
					{
						pos = spinnerStart.getSelectedItemPosition()/(spinnerStart.getCount()/spinnerEnd.getCount());
					}
					else
					{
						pos = spinnerStart.getSelectedItemPosition()*(spinnerStart.getCount()/spinnerEnd.getCount());
					}
					spinnerEnd.setSelection(pos);
				}
			}
			refreshTotals();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Moves the reported travel end to the picked day, keeps start before end by moving the start
	 * date and, if needed, its clock time, and then keeps the work start from lying before the new
	 * travel end.
	 */
	private OnItemSelectedListener mTravelEndDateClickListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			try{ AutoLogoffService.setTouchTimestamp(); } catch(Exception e) { e.printStackTrace(); };

			Calendar _data			= Calendar.getInstance();
			Calendar _calendarSel	= Calendar.getInstance();

			_data.setTime(mTimeData.getRegisteredTravelEnd());

			switch (position) {
			case 0:
				_data.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH) - 1);
				break;
			case 1:
				break;
			case 2:
				_data.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH) + 1);
				break;
			default:
				break;
			}

			_calendarSel.setTime(mTimeData.getReportedTravelEnd());
			_calendarSel.set(Calendar.YEAR, _data.get(Calendar.YEAR));
			_calendarSel.set(Calendar.MONTH, _data.get(Calendar.MONTH));
			_calendarSel.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH));
			mTimeData.setReportedTravelEnd(_calendarSel.getTime());

			if(mTimeData.getReportedTravelStart().after(mTimeData.getReportedTravelEnd()))
			{
				//change travel start
				Calendar _calendarSync = Calendar.getInstance();
				_calendarSync.setTime(mTimeData.getReportedTravelStart());
				_calendarSync.set(Calendar.YEAR, _data.get(Calendar.YEAR));
				_calendarSync.set(Calendar.MONTH, _data.get(Calendar.MONTH));
				_calendarSync.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH));
				mTimeData.setReportedTravelStart(_calendarSync.getTime());
				// Mirror of the start date case: the start list is centred on the registered
				// start, so when registered start and end fall on different weekdays the picked
				// position is shifted one entry right. Example: registered start Monday and end
				// Tuesday, end position 0 (Monday) selects start position 1, also Monday.
				int moveDays = mTimeData.getRegisteredTravelStart().getDay() == mTimeData.getRegisteredTravelEnd().getDay() ? 0 : 1;
				Spinner spinnerStartDate = (Spinner)mActivity.findViewById(R.id.travelTimeStartDateSpinner);
				// The start date listener is set to null while the selection changes, without
				// animation, and attached again right after.
				spinnerStartDate.setOnItemSelectedListener(null);
				spinnerStartDate.setSelection(moveDays + position, false);
				spinnerStartDate.setOnItemSelectedListener(mTravelStartDateClickListener);

				if(mTimeData.getReportedTravelStart().after(mTimeData.getReportedTravelEnd())) {
					_calendarSync.set(Calendar.HOUR_OF_DAY, _calendarSel.get(Calendar.HOUR_OF_DAY));
					_calendarSync.set(Calendar.MINUTE, _calendarSel.get(Calendar.MINUTE));		
					mTimeData.setReportedTravelStart(_calendarSync.getTime());

					Spinner spinnerStart = (Spinner)mActivity.findViewById(R.id.travelTimeStartTimeSpinner);
					Spinner spinnerEnd = (Spinner)mActivity.findViewById(R.id.travelTimeEndTimeSpinner);
					int pos = 0;
					if(spinnerStart.getCount() > spinnerEnd.getCount())
					{
						// Here the end slot is carried into the start list, with the same count
						// ratio as in the start date listener.
						pos = spinnerEnd.getSelectedItemPosition()/(spinnerStart.getCount()/spinnerEnd.getCount());
					}
					else
					{
						pos = spinnerEnd.getSelectedItemPosition()*(spinnerStart.getCount()/spinnerEnd.getCount());
					}
					spinnerStart.setSelection(pos);
				}
			}

			//also change the start date for work
			if(mShowWorkTimes && (mTimeData.getReportedTravelEnd().after(mTimeData.getReportedWorkedStart())))
			{
				//change work start date
				Calendar _calendarSync = Calendar.getInstance();
				// The work start takes the date picked for the travel end, keeping its own clock
				// time.
				_calendarSync.setTime(mTimeData.getReportedWorkedStart());
				_calendarSync.set(Calendar.YEAR, _data.get(Calendar.YEAR));
				_calendarSync.set(Calendar.MONTH, _data.get(Calendar.MONTH));
				_calendarSync.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH));
				mTimeData.setReportedWorkedStart(_calendarSync.getTime());
				Spinner spinnerStart = (Spinner)mActivity.findViewById(R.id.workTimeStartDateSpinner);

				// Uses the same position in the work date list, which follows the same minus-one,
				// same-day, plus-one order around the registered work start.
				spinnerStart.setSelection(position + 0);

				if(mTimeData.getReportedTravelEnd().after(mTimeData.getReportedWorkedStart()))
				{
					// If the work start is still earlier, it also takes the travel end's clock
					// time.
					_calendarSync.set(Calendar.HOUR_OF_DAY, _calendarSel.get(Calendar.HOUR_OF_DAY));
					_calendarSync.set(Calendar.MINUTE, _calendarSel.get(Calendar.MINUTE));		
					mTimeData.setReportedWorkedStart(_calendarSync.getTime());

					Spinner spinnerStartTime = (Spinner)mActivity.findViewById(R.id.workTimeStartTimeSpinner);
					Spinner spinnerEnd = (Spinner)mActivity.findViewById(R.id.travelTimeEndTimeSpinner);
					int pos = 0;
					// Converts the travel end slot into the work start list. Example: 96 work
					// start slots and 288 travel end slots give a factor of 3, so travel end index
					// 120 maps to 40. With equal lengths the index is copied.
					if(spinnerStartTime.getCount() < spinnerEnd.getCount())
					{
						pos = spinnerEnd.getSelectedItemPosition()/(spinnerEnd.getCount()/spinnerStartTime.getCount());
					}
					else
					{
						pos = spinnerEnd.getSelectedItemPosition()*(spinnerStartTime.getCount()/spinnerEnd.getCount());
					}

					spinnerStartTime.setSelection(pos);
				}
			}

			refreshTotals();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Same scheme as the travel start date listener, for the work pair. Afterwards, if the new
	 * work start lies before the travel end, the travel end moves to the picked date and, if
	 * needed, to the work start's clock time.
	 */
	private OnItemSelectedListener mWorkStartDateClickListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			try{ AutoLogoffService.setTouchTimestamp(); } catch(Exception e) { e.printStackTrace(); };

			Calendar _data			= Calendar.getInstance();
			Calendar _calendarSel	= Calendar.getInstance();

			_data.setTime(mTimeData.getRegisteredWorkedStart());

			switch (position) {
			case 0:
				_data.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH) - 1);
				break;
			case 1:
				break;
			case 2:
				_data.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH) + 1);
				break;
			default:
				break;
			}

			_calendarSel.setTime(mTimeData.getReportedWorkedStart());
			_calendarSel.set(Calendar.YEAR, _data.get(Calendar.YEAR));
			_calendarSel.set(Calendar.MONTH, _data.get(Calendar.MONTH));
			_calendarSel.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH));
			mTimeData.setReportedWorkedStart(_calendarSel.getTime());

			if(mTimeData.getReportedWorkedStart().after(mTimeData.getReportedWorkedEnd()))
			{
				Calendar _calendarSync = Calendar.getInstance();
				_calendarSync.setTime(mTimeData.getReportedWorkedEnd());
				_calendarSync.set(Calendar.YEAR, _data.get(Calendar.YEAR));
				_calendarSync.set(Calendar.MONTH, _data.get(Calendar.MONTH));
				_calendarSync.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH));
				mTimeData.setReportedWorkedEnd(_calendarSync.getTime());
				// Weekday comparison as in the travel case: -1 shifts the picked position one
				// entry left in the end list when the registered work start and end fall on
				// different weekdays.
				int moveDays = mTimeData.getRegisteredWorkedStart().getDay() == mTimeData.getRegisteredWorkedEnd().getDay() ? 0 : -1;

				Spinner spinnerEndDate = (Spinner)mActivity.findViewById(R.id.workTimeEndDateSpinner);
				// The work end date listener is set to null for this selection change and attached
				// again right after.
				spinnerEndDate.setOnItemSelectedListener(null);
				spinnerEndDate.setSelection(position + moveDays, false);
				spinnerEndDate.setOnItemSelectedListener(mWorkEndDateClickListener);

				if(mTimeData.getReportedWorkedStart().after(mTimeData.getReportedWorkedEnd())) {
					_calendarSync.set(Calendar.HOUR_OF_DAY, _calendarSel.get(Calendar.HOUR_OF_DAY));
					_calendarSync.set(Calendar.MINUTE, _calendarSel.get(Calendar.MINUTE));		
					mTimeData.setReportedWorkedEnd(_calendarSync.getTime());

					Spinner spinnerStart = (Spinner)mActivity.findViewById(R.id.workTimeStartTimeSpinner);
					Spinner spinnerEnd = (Spinner)mActivity.findViewById(R.id.workTimeEndTimeSpinner);
					int pos = 0;
					if(spinnerStart.getCount() > spinnerEnd.getCount())
					{
						pos = spinnerStart.getSelectedItemPosition()/(spinnerStart.getCount()/spinnerEnd.getCount());
					}
					else
					{
						pos = spinnerStart.getSelectedItemPosition()*(spinnerStart.getCount()/spinnerEnd.getCount());
					}
					spinnerEnd.setSelection(pos);
				}
			}

			// The travel end date spinner takes the same position as the picked work start date.
			if(mTimeData.getReportedTravelEnd().after(mTimeData.getReportedWorkedStart()))
			{
				Calendar _calendarSync = Calendar.getInstance();
				_calendarSync.setTime(mTimeData.getReportedTravelEnd());
				_calendarSync.set(Calendar.YEAR, _data.get(Calendar.YEAR));
				_calendarSync.set(Calendar.MONTH, _data.get(Calendar.MONTH));
				_calendarSync.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH));
				mTimeData.setReportedTravelEnd(_calendarSync.getTime());				

				Spinner spinner = (Spinner)mActivity.findViewById(R.id.travelTimeEndDateSpinner);				
				spinner.setSelection(position + 0);

				if(mTimeData.getReportedTravelEnd().after(mTimeData.getReportedWorkedStart())) {
					_calendarSync.set(Calendar.HOUR_OF_DAY, _calendarSel.get(Calendar.HOUR_OF_DAY));
					_calendarSync.set(Calendar.MINUTE, _calendarSel.get(Calendar.MINUTE));		
					mTimeData.setReportedTravelEnd(_calendarSync.getTime());

					Spinner spinnerStart = (Spinner)mActivity.findViewById(R.id.workTimeStartTimeSpinner);
					Spinner spinnerEnd = (Spinner)mActivity.findViewById(R.id.travelTimeEndTimeSpinner);
					int pos = 0;
					// Converts the work start slot into the travel end list with the same count
					// ratio as above.
					if(spinnerStart.getCount() > spinnerEnd.getCount())
					{
						pos = spinnerStart.getSelectedItemPosition()/(spinnerStart.getCount()/spinnerEnd.getCount());
					}
					else
					{
						pos = spinnerStart.getSelectedItemPosition()*(spinnerStart.getCount()/spinnerEnd.getCount());
					}

					spinnerEnd.setSelection(pos);
				}
			}

			refreshTotals();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Same scheme as the travel end date listener, for the work pair; after it the travel-back
	 * minutes are reset to 0.
	 */
	private OnItemSelectedListener mWorkEndDateClickListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			try{ AutoLogoffService.setTouchTimestamp(); } catch(Exception e) { e.printStackTrace(); };

			Calendar _data			= Calendar.getInstance();
			Calendar _calendarSel	= Calendar.getInstance();

			_data.setTime(mTimeData.getRegisteredWorkedEnd());

			switch (position) {
			case 0:
				_data.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH) - 1);
				break;
			case 1:
				break;
			case 2:
				_data.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH) + 1);
				break;
			default:
				break;
			}

			_calendarSel.setTime(mTimeData.getReportedWorkedEnd());
			_calendarSel.set(Calendar.YEAR, _data.get(Calendar.YEAR));
			_calendarSel.set(Calendar.MONTH, _data.get(Calendar.MONTH));
			_calendarSel.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH));
			mTimeData.setReportedWorkedEnd(_calendarSel.getTime());

			if(mTimeData.getReportedWorkedStart().after(mTimeData.getReportedWorkedEnd()))
			{
				Calendar _calendarSync = Calendar.getInstance();
				_calendarSync.setTime(mTimeData.getReportedWorkedStart());
				_calendarSync.set(Calendar.YEAR, _data.get(Calendar.YEAR));
				_calendarSync.set(Calendar.MONTH, _data.get(Calendar.MONTH));
				_calendarSync.set(Calendar.DAY_OF_MONTH, _data.get(Calendar.DAY_OF_MONTH));
				mTimeData.setReportedWorkedStart(_calendarSync.getTime());

				// +1 shifts the picked end position one entry right in the start list when the
				// registered work start and end fall on different weekdays.
				int moveDays = mTimeData.getRegisteredWorkedStart().getDay() == mTimeData.getRegisteredWorkedEnd().getDay() ? 0 : 1;

				Spinner spinnerStartDate = (Spinner)mActivity.findViewById(R.id.workTimeStartDateSpinner);
				// The work start date listener stays attached here.
				spinnerStartDate.setSelection(moveDays + position);

				if(mTimeData.getReportedWorkedStart().after(mTimeData.getReportedWorkedEnd())) {
					_calendarSync.set(Calendar.HOUR_OF_DAY, _calendarSel.get(Calendar.HOUR_OF_DAY));
					_calendarSync.set(Calendar.MINUTE, _calendarSel.get(Calendar.MINUTE));		
					mTimeData.setReportedWorkedStart(_calendarSync.getTime());

					Spinner spinnerStart = (Spinner)mActivity.findViewById(R.id.workTimeStartTimeSpinner);
					Spinner spinnerEnd = (Spinner)mActivity.findViewById(R.id.workTimeEndTimeSpinner);
					int pos = 0;
					if(spinnerStart.getCount() > spinnerEnd.getCount())
					{
						// Carries the end slot into the start list by the ratio of the two list
						// lengths.
						pos = spinnerEnd.getSelectedItemPosition()/(spinnerStart.getCount()/spinnerEnd.getCount());
					}
					else
					{
						pos = spinnerEnd.getSelectedItemPosition()*(spinnerStart.getCount()/spinnerEnd.getCount());
					}
					spinnerStart.setSelection(pos);
				}
			}

			// Totals are redrawn before the travel-back minutes are cleared; the travel-back label
			// is written again separately below.
			refreshTotals();

			// travel back end should be refreshed after work end
			mTimeData.setReportedTravelBackMinutes(0);
			((TextView) findViewById(R.id.travelBackMinutes)).setText(DateOp.uiMillisToTimeString(TimeUnit.MINUTES.toMillis(mTimeData.getReportedTravelBackMinutes())));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Handles a pick in the travel start time spinner. In fine mode the start spinner holds the
	 * 5-minute list: index i sets the start to i*5 minutes after midnight on its current date, and
	 * the end spinner is rebuilt in rounding steps from the new minute offset, with the end
	 * snapped to whole steps. In coarse mode the start spinner holds a rebuilt list and index i
	 * means offset + i*rounding minutes.
	 */
	private OnItemSelectedListener mStartTravelTimeSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Local step sizes for the slot formulas: MIN_VALUE_N is the step of this spinner's
			// list and ROUNDING_N that of the partner's; the coarse branch swaps them.
			int TIME_REGISTRATION_ROUNDING_N = 0;
			int TIME_REGISTRATION_MIN_VALUE_N = 0;
			int selectionOffset = 0;

			// The first call into either travel time listener gives its own spinner the fine
			// 5-minute list for good, until Reset. init's first selections can lead to that call
			// without a user pick.
			if(mFirstTravelSelection)
			{
				mFirstTravelSelection = false;
				mTravelSelectedStart = true;
			}


			if(mTravelSelectedStart)
			{
				TIME_REGISTRATION_MIN_VALUE_N = TIME_REGISTRATION_MIN_VALUE;
				TIME_REGISTRATION_ROUNDING_N = TIME_REGISTRATION_ROUNDING;			

				// selectionOffset is still 0 here, so pos is position*5. Example: position 100
				// gives 500 minutes, hour 8 and minute 20, so the start becomes 08:20 on its
				// current date.
				int pos  = selectionOffset + (position * TIME_REGISTRATION_MIN_VALUE_N);
				int _hour = pos / 60;
				int _min = pos%60;

				Calendar _selection = Calendar.getInstance();
				_selection.setTime(mTimeData.getReportedTravelStart());	
				_selection.set(Calendar.HOUR_OF_DAY, _hour);
				_selection.set(Calendar.MINUTE, _min);	
				mTimeData.setReportedTravelStart(_selection.getTime());

				// Offset of the new start within the rounding grid. Example with rounding 15: 500
				// % 15 = 5, so the rebuilt end list reads 00:05, 00:20, 00:35 and onward.
				pos = position * TIME_REGISTRATION_MIN_VALUE;
				selectionOffset = pos%TIME_REGISTRATION_ROUNDING;

				// The end list is rebuilt when the offset changed, and on every pick whenever the
				// rounding differs from 5; with rounding 5 and an unchanged offset the current end
				// list stays.
				if(selectionOffset != mTravelSelectionOffset || TIME_REGISTRATION_MIN_VALUE != TIME_REGISTRATION_ROUNDING) {
					mTravelSelectionOffset = selectionOffset;
					selectionOffset = mTravelSelectionOffset;

					int hour	= 0;
					int min		= selectionOffset;
					List<String> list = new ArrayList<>();
					// Builds 1440/rounding labels starting at the offset. Because the offset
					// pushes min past 60, the wrap subtracts 60 rather than resetting to 0. With
					// rounding 15 and offset 5 this gives 96 labels from 00:05 to 23:50.
					for(int i = 0; i < 1440/TIME_REGISTRATION_ROUNDING; i++) {							
						if(min >= 60){
							min = min - 60;
							hour = hour + 1; 
						}							
						list.add((hour<10?("0"+hour):(hour)) + ":" + (min<10?("0"+min):(min)));
						min 	+= TIME_REGISTRATION_ROUNDING;
					}

					Spinner endTimeSpinner = (Spinner)mActivity.findViewById(R.id.travelTimeEndTimeSpinner);
					ArrayAdapter<String> dataAdapter1;
					dataAdapter1 = new ArrayAdapter<>(mActivity, R.layout.spinner_item, list);
					dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					endTimeSpinner.setAdapter(dataAdapter1);

					// Snaps the end so the span from the new start is a whole number of steps,
					// rounding the remainder to the nearer side. Example with rounding 15: start
					// 08:20 and end 09:10 give 50 minutes, remainder 5 < 7, so the end moves to
					// 09:05; its index 9*4 + 5/15 = 36 labels 5 + 36*15 = 545 minutes, 09:05.
					Calendar _subtractEnd = Calendar.getInstance();
					_subtractEnd.setTime(mTimeData.getReportedTravelEnd());
					int mins = (int) ((_subtractEnd.getTimeInMillis() - mTimeData.getReportedTravelStart().getTime())/1000/60);
					mins = mins%TIME_REGISTRATION_ROUNDING;
					_subtractEnd.add(Calendar.MINUTE, mins<TIME_REGISTRATION_ROUNDING/2?-mins:TIME_REGISTRATION_ROUNDING-mins);
					mTimeData.setReportedTravelEnd(_subtractEnd.getTime());
					endTimeSpinner.setSelection(_subtractEnd.get(Calendar.HOUR_OF_DAY) * (60/TIME_REGISTRATION_ROUNDING) + _subtractEnd.get(Calendar.MINUTE)/TIME_REGISTRATION_ROUNDING);
				}
			}
			else
			{
				// Coarse mode: the start spinner was rebuilt by the end listener, so index i maps
				// to mTravelSelectionOffset + i*rounding minutes. Example with rounding 15 and
				// offset 5: index 33 gives 500 minutes, 08:20.
				TIME_REGISTRATION_MIN_VALUE_N = TIME_REGISTRATION_ROUNDING;
				TIME_REGISTRATION_ROUNDING_N = TIME_REGISTRATION_MIN_VALUE;			

				selectionOffset  = mTravelSelectionOffset;
				int pos  = selectionOffset + (position * TIME_REGISTRATION_MIN_VALUE_N);
				int _hour = pos / 60;
				int _min = pos%60;

				Calendar _selection = Calendar.getInstance();
				_selection.setTime(mTimeData.getReportedTravelStart());	
				_selection.set(Calendar.HOUR_OF_DAY, _hour);
				_selection.set(Calendar.MINUTE, _min);	
				mTimeData.setReportedTravelStart(_selection.getTime());
			}

			//check if the end time is lower than the start time should sync the end time with the start
			Calendar _check = Calendar.getInstance();
			_check.setTime(mTimeData.getReportedTravelStart());
			if(mTimeData.getReportedTravelStart().after(mTimeData.getReportedTravelEnd()))
			{
				Calendar _selection = Calendar.getInstance();
				_selection.setTime(mTimeData.getReportedTravelEnd());	
				_selection.set(Calendar.HOUR_OF_DAY, _check.get(Calendar.HOUR_OF_DAY));
				_selection.set(Calendar.MINUTE, _check.get(Calendar.MINUTE));
				mTimeData.setReportedTravelEnd(_selection.getTime());


				// Index of the synced end in the end spinner's list. Fine mode with rounding 15,
				// position 100 and offset 5: (500-5)/15 = 33, labelled 08:20 in the coarse list.
				// Coarse mode with rounding 15: (33*15 + 5)/5 = 100 in the 5-minute list.
				int pos = TIME_REGISTRATION_MIN_VALUE_N<TIME_REGISTRATION_ROUNDING_N?(position*TIME_REGISTRATION_MIN_VALUE_N - selectionOffset)/TIME_REGISTRATION_ROUNDING_N:(position*TIME_REGISTRATION_MIN_VALUE_N + selectionOffset)/TIME_REGISTRATION_ROUNDING_N;
				Spinner endTimeSpinner = (Spinner)mActivity.findViewById(R.id.travelTimeEndTimeSpinner);					
				endTimeSpinner.setSelection(pos);					
			}

			refreshTotals();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Mirror of the start listener for the travel end spinner. In fine mode the start spinner is
	 * rebuilt and the start is moved to whole steps. Afterwards the work start is pushed forward
	 * when the new travel end passes it.
	 */
	private OnItemSelectedListener mEndTravelTimeSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			int TIME_REGISTRATION_ROUNDING_N = 0;
			int TIME_REGISTRATION_MIN_VALUE_N = 0;
			int selectionOffset = 0;

			if(mFirstTravelSelection)
			{
				mFirstTravelSelection = false;
				mTravelSelectedStart = false;
			}

			if(!mTravelSelectedStart)
			{
				TIME_REGISTRATION_MIN_VALUE_N = TIME_REGISTRATION_MIN_VALUE;
				TIME_REGISTRATION_ROUNDING_N = TIME_REGISTRATION_ROUNDING;

				int pos  = selectionOffset + (position * TIME_REGISTRATION_MIN_VALUE_N);
				int _hour = pos / 60;
				int _min = pos%60;

				Calendar _selection = Calendar.getInstance();
				_selection.setTime(mTimeData.getReportedTravelEnd());	
				_selection.set(Calendar.HOUR_OF_DAY, _hour);
				_selection.set(Calendar.MINUTE, _min);	
				mTimeData.setReportedTravelEnd(_selection.getTime());

				pos = position*TIME_REGISTRATION_MIN_VALUE;
				// Offset of the picked end within the rounding grid, stored for the rebuilt start
				// list and later coarse picks.
				selectionOffset = pos%TIME_REGISTRATION_ROUNDING_N;

				if(selectionOffset != mTravelSelectionOffset || TIME_REGISTRATION_MIN_VALUE != TIME_REGISTRATION_ROUNDING) {
					mTravelSelectionOffset = selectionOffset;
					selectionOffset = mTravelSelectionOffset;

					int hour	= 0;
					int min		= selectionOffset;
					List<String> list = new ArrayList<>();

					for(int i = 0; i < 1440/TIME_REGISTRATION_ROUNDING_N; i++) {							
						if(min >= 60){
							min = min - 60;
							hour = hour + 1; 
						}							
						list.add((hour<10?("0"+hour):(hour)) + ":" + (min<10?("0"+min):(min)));
						min 	+= TIME_REGISTRATION_ROUNDING_N;
					}

					Spinner startTimeSpinner = (Spinner)mActivity.findViewById(R.id.travelTimeStartTimeSpinner);
					ArrayAdapter<String> dataAdapter1;
					dataAdapter1 = new ArrayAdapter<>(mActivity, R.layout.spinner_item, list);
					dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					startTimeSpinner.setAdapter(dataAdapter1);
					// The start listener is removed for the selection change below and attached
					// again afterwards.
					startTimeSpinner.setOnItemSelectedListener(null);

					// Moves the start rather than the end so the span becomes whole steps: a small
					// remainder moves the start later, a large one earlier. Example with rounding
					// 15 and start 08:00: end 09:20 gives 80 minutes, remainder 5 < 7, so the
					// start moves to 08:05 and the span is 75; end 09:25 gives remainder 10, so
					// the start moves to 07:55 and the span is 90.
					Calendar _subtractStart = Calendar.getInstance();
					_subtractStart.setTime(mTimeData.getReportedTravelStart());
					int mins = (int) ((mTimeData.getReportedTravelEnd().getTime() - _subtractStart.getTimeInMillis())/1000/60);
					mins = mins%TIME_REGISTRATION_ROUNDING;
					_subtractStart.add(Calendar.MINUTE, mins<TIME_REGISTRATION_ROUNDING/2?mins:-(TIME_REGISTRATION_ROUNDING-mins));
					mTimeData.setReportedTravelStart(_subtractStart.getTime());
					startTimeSpinner.setSelection(_subtractStart.get(Calendar.HOUR_OF_DAY) * (60/TIME_REGISTRATION_ROUNDING) + _subtractStart.get(Calendar.MINUTE)/TIME_REGISTRATION_ROUNDING, false);
					startTimeSpinner.setOnItemSelectedListener(mStartTravelTimeSelectedListener);
				}
			}
			else
			{
				// Coarse mode: the end spinner holds the list the start listener rebuilt, so index
				// i maps to mTravelSelectionOffset + i*rounding minutes.
				TIME_REGISTRATION_MIN_VALUE_N = TIME_REGISTRATION_ROUNDING;
				TIME_REGISTRATION_ROUNDING_N = TIME_REGISTRATION_MIN_VALUE;			

				selectionOffset  = mTravelSelectionOffset;
				int pos  = selectionOffset + (position * TIME_REGISTRATION_MIN_VALUE_N);
				int _hour = pos / 60;
				int _min = pos%60;

				Calendar _selection = Calendar.getInstance();
				_selection.setTime(mTimeData.getReportedTravelEnd());	
				_selection.set(Calendar.HOUR_OF_DAY, _hour);
				_selection.set(Calendar.MINUTE, _min);	
				mTimeData.setReportedTravelEnd(_selection.getTime());
			}

			//check if the end time is lower than the start time should sync the start time with the end
			Calendar _check = Calendar.getInstance();
			_check.setTime(mTimeData.getReportedTravelEnd());
			if(mTimeData.getReportedTravelStart().after(mTimeData.getReportedTravelEnd()))
			{
				Calendar _selection = Calendar.getInstance();
				_selection.setTime(mTimeData.getReportedTravelStart());	
				_selection.set(Calendar.HOUR_OF_DAY, _check.get(Calendar.HOUR_OF_DAY));
				_selection.set(Calendar.MINUTE, _check.get(Calendar.MINUTE));
				mTimeData.setReportedTravelStart(_selection.getTime());

				// Same index conversion as in the start listener, applied to the start spinner,
				// whose listener is detached for the change.
				int pos = TIME_REGISTRATION_MIN_VALUE_N<TIME_REGISTRATION_ROUNDING_N?(position*TIME_REGISTRATION_MIN_VALUE_N - selectionOffset)/TIME_REGISTRATION_ROUNDING_N:(position*TIME_REGISTRATION_MIN_VALUE_N + selectionOffset)/TIME_REGISTRATION_ROUNDING_N;
				Spinner startTimeSpinner = (Spinner)mActivity.findViewById(R.id.travelTimeStartTimeSpinner);					
				startTimeSpinner.setOnItemSelectedListener(null);
				startTimeSpinner.setSelection(pos, false);
				startTimeSpinner.setOnItemSelectedListener(mStartTravelTimeSelectedListener);
			}

			//keep the work start from lying before the travel end
			if(mShowWorkTimes && (mTimeData.getReportedTravelEnd().after(mTimeData.getReportedWorkedStart())))
			{	
				// When the work end spinner holds the fine list, the work start spinner holds a
				// coarse one, so it moves forward by whole steps: divisionsDifference is the gap
				// rounded up. Example with rounding 15: a 20-minute gap gives 1 + 1 = 2 steps, and
				// the work start minute becomes the travel end minute plus 20 % 15 = 5.
				if(mWorkSelectedStart != null && mWorkSelectedStart == false)
				{
					int timeDifference = (int) ((mTimeData.getReportedTravelEnd().getTime() - mTimeData.getReportedWorkedStart().getTime())/1000/60);
					int divisionsDifference = timeDifference/TIME_REGISTRATION_ROUNDING;
					int modulusDifference = timeDifference%TIME_REGISTRATION_ROUNDING;
					modulusDifference = modulusDifference==0?0:1;
					divisionsDifference += modulusDifference;

					Calendar _selection = Calendar.getInstance();
					_selection.setTime(mTimeData.getReportedWorkedStart());	
					_selection.set(Calendar.HOUR_OF_DAY, _check.get(Calendar.HOUR_OF_DAY));
					_selection.set(Calendar.MINUTE, _check.get(Calendar.MINUTE) + timeDifference%TIME_REGISTRATION_ROUNDING);
					mTimeData.setReportedWorkedStart(_selection.getTime());

					Spinner startTimeSpinner = (Spinner)mActivity.findViewById(R.id.workTimeStartTimeSpinner);
					startTimeSpinner.setSelection(startTimeSpinner.getSelectedItemPosition() + divisionsDifference);
				}
				else
				{
					// Otherwise the work start takes the travel end's clock time. With the travel
					// end on the fine list, the same index fits the work start's 5-minute list; in
					// coarse mode it becomes (position*rounding + offset)/5.
					Calendar _selection = Calendar.getInstance();
					_selection.setTime(mTimeData.getReportedWorkedStart());	
					_selection.set(Calendar.HOUR_OF_DAY, _check.get(Calendar.HOUR_OF_DAY));
					_selection.set(Calendar.MINUTE, _check.get(Calendar.MINUTE));
					mTimeData.setReportedWorkedStart(_selection.getTime());

					Spinner startTimeSpinner = (Spinner)mActivity.findViewById(R.id.workTimeStartTimeSpinner);
					if(TIME_REGISTRATION_MIN_VALUE_N == TIME_REGISTRATION_MIN_VALUE)
					{
						startTimeSpinner.setSelection(position);
					}
					else
					{
						startTimeSpinner.setSelection((TIME_REGISTRATION_MIN_VALUE_N*position + selectionOffset)/TIME_REGISTRATION_ROUNDING_N);
					}
				}
			}

			refreshTotals();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Work-pair copy of the travel start time listener, driven by mFirstWorkSelection,
	 * mWorkSelectedStart and mWorkSelectionOffset. Afterwards it pulls the travel end back when it
	 * now lies after the new work start.
	 */
	private OnItemSelectedListener mStartWorkTimeSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			int TIME_REGISTRATION_ROUNDING_N = 0;
			int TIME_REGISTRATION_MIN_VALUE_N = 0;
			int selectionOffset = 0;

			if(mFirstWorkSelection)
			{
				mFirstWorkSelection = false;
				mWorkSelectedStart = true;
			}

			if(mWorkSelectedStart)
			{
				TIME_REGISTRATION_MIN_VALUE_N = TIME_REGISTRATION_MIN_VALUE;
				TIME_REGISTRATION_ROUNDING_N = TIME_REGISTRATION_ROUNDING;			

				int pos  = selectionOffset + (position * TIME_REGISTRATION_MIN_VALUE_N);
				int _hour = pos / 60;
				int _min = pos%60;

				Calendar _selection = Calendar.getInstance();
				_selection.setTime(mTimeData.getReportedWorkedStart());	
				_selection.set(Calendar.HOUR_OF_DAY, _hour);
				_selection.set(Calendar.MINUTE, _min);	
				mTimeData.setReportedWorkedStart(_selection.getTime());

				// Offset of the new work start within the rounding grid; the work end list and the
				// travel-back time list are both built from it.
				pos = TIME_REGISTRATION_MIN_VALUE_N*position;
				selectionOffset = pos%TIME_REGISTRATION_ROUNDING;

				if(selectionOffset != mWorkSelectionOffset || TIME_REGISTRATION_MIN_VALUE != TIME_REGISTRATION_ROUNDING)
				{
					mWorkSelectionOffset = selectionOffset;
					selectionOffset = mWorkSelectionOffset;

					int hour	= 0;
					int min		= selectionOffset;
					List<String> list = new ArrayList<>();
					for(int i = 0; i < 1440/TIME_REGISTRATION_ROUNDING_N; i++)
					{							
						if(min >= 60)
						{
							min = min - 60;
							hour = hour + 1; 
						}							
						list.add((hour<10?("0"+hour):(hour)) + ":" + (min<10?("0"+min):(min)));
						min 	+= TIME_REGISTRATION_ROUNDING_N;
					}

					Spinner endTimeSpinner = (Spinner)mActivity.findViewById(R.id.workTimeEndTimeSpinner);
					ArrayAdapter<String> dataAdapter1;
					dataAdapter1 = new ArrayAdapter<>(mActivity, R.layout.spinner_item, list);
					dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					endTimeSpinner.setAdapter(dataAdapter1);
					// The work end listener is removed while the end is snapped and selected, then
					// attached again.
					endTimeSpinner.setOnItemSelectedListener(null);

					// Snaps the work end to whole rounding steps from the new start, as the travel
					// start listener does for the travel end.
					Calendar _addEnd = Calendar.getInstance();
					_addEnd.setTime(mTimeData.getReportedWorkedEnd());
					int mins = (int) ((_addEnd.getTimeInMillis() - mTimeData.getReportedWorkedStart().getTime())/1000/60);
					mins = mins%TIME_REGISTRATION_ROUNDING;
					_addEnd.add(Calendar.MINUTE, mins<TIME_REGISTRATION_ROUNDING/2?-mins:TIME_REGISTRATION_ROUNDING-mins);
					mTimeData.setReportedWorkedEnd(_addEnd.getTime());
					endTimeSpinner.setSelection(_addEnd.get(Calendar.HOUR_OF_DAY) * (60/TIME_REGISTRATION_ROUNDING) + _addEnd.get(Calendar.MINUTE)/TIME_REGISTRATION_ROUNDING, false);
					endTimeSpinner.setOnItemSelectedListener(mEndWorkTimeSelectedListener);
				}
			}
			else
			{
				// Coarse mode: index i maps to mWorkSelectionOffset + i*rounding minutes on the
				// work start's current date.
				TIME_REGISTRATION_MIN_VALUE_N = TIME_REGISTRATION_ROUNDING;
				TIME_REGISTRATION_ROUNDING_N = TIME_REGISTRATION_MIN_VALUE;			

				selectionOffset  = mWorkSelectionOffset;
				int pos  = selectionOffset + (position * TIME_REGISTRATION_MIN_VALUE_N);
				int _hour = pos / 60;
				int _min = pos%60;

				Calendar _selection = Calendar.getInstance();
				_selection.setTime(mTimeData.getReportedWorkedStart());	
				_selection.set(Calendar.HOUR_OF_DAY, _hour);
				_selection.set(Calendar.MINUTE, _min);	
				mTimeData.setReportedWorkedStart(_selection.getTime());
			}

			//check if the end time is lower than the start time should sync the end time with the start
			Calendar _check = Calendar.getInstance();
			_check.setTime(mTimeData.getReportedWorkedStart());
			if(mTimeData.getReportedWorkedStart().after(mTimeData.getReportedWorkedEnd()))
			{
				Calendar _selection = Calendar.getInstance();
				_selection.setTime(mTimeData.getReportedWorkedEnd());	
				_selection.set(Calendar.HOUR_OF_DAY, _check.get(Calendar.HOUR_OF_DAY));
				_selection.set(Calendar.MINUTE, _check.get(Calendar.MINUTE));
				mTimeData.setReportedWorkedEnd(_selection.getTime());

				// Converts this spinner's index into the work end list; see the travel start
				// listener for worked numbers.
				int pos = TIME_REGISTRATION_MIN_VALUE_N<TIME_REGISTRATION_ROUNDING_N?(position*TIME_REGISTRATION_MIN_VALUE_N - selectionOffset)/TIME_REGISTRATION_ROUNDING_N:(position*TIME_REGISTRATION_MIN_VALUE_N + selectionOffset)/TIME_REGISTRATION_ROUNDING_N;
				Spinner endTimeSpinner = (Spinner)mActivity.findViewById(R.id.workTimeEndTimeSpinner);					
				endTimeSpinner.setOnItemSelectedListener(null);
				endTimeSpinner.setSelection(pos, false);
				endTimeSpinner.setOnItemSelectedListener(mEndWorkTimeSelectedListener);
			}

			// The travel end must not pass the work start. If the travel end spinner holds the
			// fine list, the travel end takes the work start's clock time; otherwise it moves back
			// by the gap rounded up to whole steps.
			if(mTimeData.getReportedTravelEnd().after(mTimeData.getReportedWorkedStart()))
			{
				if(mTravelSelectedStart != null && mTravelSelectedStart == false)
				{
					Calendar _selection = Calendar.getInstance();
					_selection.setTime(mTimeData.getReportedTravelEnd());	
					_selection.set(Calendar.HOUR_OF_DAY, _check.get(Calendar.HOUR_OF_DAY));
					_selection.set(Calendar.MINUTE, _check.get(Calendar.MINUTE));
					mTimeData.setReportedTravelEnd(_selection.getTime());

					Spinner startTimeSpinner = (Spinner)mActivity.findViewById(R.id.travelTimeEndTimeSpinner);
					// Uses this listener's own position: with the work start on the fine list the
					// same 5-minute index fits the travel end list; in coarse mode it is converted
					// to (position*rounding + offset)/5.
					if(TIME_REGISTRATION_MIN_VALUE_N == TIME_REGISTRATION_MIN_VALUE)
					{
						startTimeSpinner.setSelection(position);
					}
					else
					{
						startTimeSpinner.setSelection((TIME_REGISTRATION_MIN_VALUE_N*position + selectionOffset)/TIME_REGISTRATION_ROUNDING_N);
					}
				}
				else
				{
					// Example with rounding 15: a 20-minute gap gives 2 steps back, and the travel
					// end minute becomes the work start minute minus 5. Calendar's lenient set
					// borrows from the hour when that goes below zero.
					int timeDifference = (int) ((mTimeData.getReportedTravelEnd().getTime() - mTimeData.getReportedWorkedStart().getTime())/1000/60);
					int divisionsDifference = timeDifference/TIME_REGISTRATION_ROUNDING;
					int modulusDifference = timeDifference%TIME_REGISTRATION_ROUNDING;
					modulusDifference = modulusDifference==0?0:1;
					divisionsDifference += modulusDifference;

					Calendar _selection = Calendar.getInstance();
					_selection.setTime(mTimeData.getReportedTravelEnd());	
					_selection.set(Calendar.HOUR_OF_DAY, _check.get(Calendar.HOUR_OF_DAY));
					_selection.set(Calendar.MINUTE, _check.get(Calendar.MINUTE) - timeDifference%TIME_REGISTRATION_ROUNDING);
					mTimeData.setReportedTravelEnd(_selection.getTime());

					Spinner startTimeSpinner = (Spinner)mActivity.findViewById(R.id.travelTimeEndTimeSpinner);
					startTimeSpinner.setSelection(startTimeSpinner.getSelectedItemPosition() - divisionsDifference);
				}
			}

			refreshTotals();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Work-pair copy of the travel end time listener. In fine mode the work start spinner is
	 * rebuilt and the start moved to whole steps; at the end the travel-back minutes are cleared,
	 * since they count from the work end.
	 */
	private OnItemSelectedListener mEndWorkTimeSelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			int TIME_REGISTRATION_ROUNDING_N = 0;
			int TIME_REGISTRATION_MIN_VALUE_N = 0;
			int selectionOffset = 0;

			if(mFirstWorkSelection)
			{
				mFirstWorkSelection = false;
				mWorkSelectedStart = false;
			}

			if(!mWorkSelectedStart)
			{
				TIME_REGISTRATION_MIN_VALUE_N = TIME_REGISTRATION_MIN_VALUE;
				TIME_REGISTRATION_ROUNDING_N = TIME_REGISTRATION_ROUNDING;

				int pos  = selectionOffset + (position * TIME_REGISTRATION_MIN_VALUE_N);
				int _hour = pos / 60;
				int _min = pos%60;

				Calendar _selection = Calendar.getInstance();
				_selection.setTime(mTimeData.getReportedWorkedEnd());	
				_selection.set(Calendar.HOUR_OF_DAY, _hour);
				_selection.set(Calendar.MINUTE, _min);
				mTimeData.setReportedWorkedEnd(_selection.getTime());

				pos = position*TIME_REGISTRATION_MIN_VALUE;
				// Offset of the picked work end within the rounding grid, stored for the rebuilt
				// start list and the travel-back dialog.
				selectionOffset = pos%TIME_REGISTRATION_ROUNDING_N;

				if(selectionOffset != mWorkSelectionOffset || TIME_REGISTRATION_MIN_VALUE != TIME_REGISTRATION_ROUNDING)
				{
					mWorkSelectionOffset = selectionOffset;
					selectionOffset = mWorkSelectionOffset;

					int hour	= 0;
					int min		= selectionOffset;
					List<String> list = new ArrayList<>();
					for(int i = 0; i < 1440/TIME_REGISTRATION_ROUNDING_N; i++)
					{							
						if(min >= 60)
						{
							min = min - 60;
							hour = hour + 1; 
						}							
						list.add((hour<10?("0"+hour):(hour)) + ":" + (min<10?("0"+min):(min)));
						min 	+= TIME_REGISTRATION_ROUNDING_N;
					}

					Spinner startTimeSpinner = (Spinner)mActivity.findViewById(R.id.workTimeStartTimeSpinner);
					ArrayAdapter<String> dataAdapter1;
					dataAdapter1 = new ArrayAdapter<>(mActivity, R.layout.spinner_item, list);
					dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					startTimeSpinner.setAdapter(dataAdapter1);
					Calendar _addStart = Calendar.getInstance();
					_addStart.setTime(mTimeData.getReportedWorkedStart());
					int mins = (int) ((mTimeData.getReportedWorkedEnd().getTime() - _addStart.getTimeInMillis())/1000/60);
					mins = mins%TIME_REGISTRATION_ROUNDING;
					// Moves the work start, not the end: a remainder below half a step moves it
					// later, a larger one earlier, as in the travel end listener.
					_addStart.add(Calendar.MINUTE, mins<TIME_REGISTRATION_ROUNDING/2?mins:-(TIME_REGISTRATION_ROUNDING-mins));
					mTimeData.setReportedWorkedStart(_addStart.getTime());
					// The work start listener stays attached for this selection.
					startTimeSpinner.setSelection(_addStart.get(Calendar.HOUR_OF_DAY) * (60/TIME_REGISTRATION_ROUNDING) + _addStart.get(Calendar.MINUTE)/TIME_REGISTRATION_ROUNDING);
				}
			}
			else
			{
				TIME_REGISTRATION_MIN_VALUE_N = TIME_REGISTRATION_ROUNDING;
				TIME_REGISTRATION_ROUNDING_N = TIME_REGISTRATION_MIN_VALUE;			

				selectionOffset  = mWorkSelectionOffset;
				int pos  = selectionOffset + (position * TIME_REGISTRATION_MIN_VALUE_N);

				int _hour = pos / 60;
				int _min = pos%60;

				Calendar _selection = Calendar.getInstance();
				_selection.setTime(mTimeData.getReportedWorkedEnd());	
				_selection.set(Calendar.HOUR_OF_DAY, _hour);
				_selection.set(Calendar.MINUTE, _min);
				mTimeData.setReportedWorkedEnd(_selection.getTime());
			}

			//check if the end time is lower than the start time should sync the start time with the end
			Calendar _check = Calendar.getInstance();
			_check.setTime(mTimeData.getReportedWorkedEnd());
			if(mTimeData.getReportedWorkedStart().after(mTimeData.getReportedWorkedEnd()))
			{
				Calendar _selection = Calendar.getInstance();
				_selection.setTime(mTimeData.getReportedWorkedStart());	
				_selection.set(Calendar.HOUR_OF_DAY, _check.get(Calendar.HOUR_OF_DAY));
				_selection.set(Calendar.MINUTE, _check.get(Calendar.MINUTE));
				mTimeData.setReportedWorkedStart(_selection.getTime());

				// Index of the synced start in the work start list, with the same conversion as
				// the other time listeners.
				int pos = TIME_REGISTRATION_MIN_VALUE_N<TIME_REGISTRATION_ROUNDING_N?(position*TIME_REGISTRATION_MIN_VALUE_N - selectionOffset)/TIME_REGISTRATION_ROUNDING_N:(position*TIME_REGISTRATION_MIN_VALUE_N + selectionOffset)/TIME_REGISTRATION_ROUNDING_N;
				Spinner startTimeSpinner = (Spinner)mActivity.findViewById(R.id.workTimeStartTimeSpinner);					
				startTimeSpinner.setSelection(pos);
			}

			refreshTotals();

			// travel back end should be refreshed after work end
			mTimeData.setReportedTravelBackMinutes(0);
			((TextView) findViewById(R.id.travelBackMinutes)).setText(DateOp.uiMillisToTimeString(TimeUnit.MINUTES.toMillis(mTimeData.getReportedTravelBackMinutes())));
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	//Save the information...
	private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			try{ AutoLogoffService.setTouchTimestamp(); } catch(Exception e) { e.printStackTrace(); };

			// Reported minutes are derived from the edited end and start at save time; integer
			// division drops any partial minute. Work minutes are only written when the work
			// section is shown, and mShowWorkTimes is passed along to the update.
			if(mShowWorkTimes)
				mTimeData.setReportedWorkedMinutes((mTimeData.getReportedWorkedEnd().getTime() - mTimeData.getReportedWorkedStart().getTime())/1000/60);
			mTimeData.setReportedTravelMinutes((mTimeData.getReportedTravelEnd().getTime() - mTimeData.getReportedTravelStart().getTime())/1000/60);
			TimeSheetOp.updateTimeSheetInformation(mWorkOrderId, mUserId, mTimeData, mShowWorkTimes);

			// RESULT_OK is set only on this path; onBackPressed finishes without setting a result.
			TimeRegistrationActivity.this.setResult(RESULT_OK);
			mActivity.finish();
		}
	};

	//Reset the reported times to the registered ones...
	private View.OnClickListener mResetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			try{ AutoLogoffService.setTouchTimestamp(); } catch(Exception e) { e.printStackTrace(); };
			//Just reset all information.
			mTimeData.setReportedTravelEnd(mTimeData.getRegisteredTravelEnd());
			// Work times keep their edited values when the work section is hidden.
			mTimeData.setReportedTravelStart(mTimeData.getRegisteredTravelStart());
			if(mShowWorkTimes) {
				mTimeData.setReportedWorkedEnd(mTimeData.getRegisteredWorkedEnd());
				mTimeData.setReportedWorkedStart(mTimeData.getRegisteredWorkedStart());
			}
			// Clears the pair modes and offsets, so the next time picks decide again which spinner
			// holds the fine list. init then rounds once more and puts every spinner back on the
			// 5-minute list.
			mWorkSelectionOffset = 0;
			mTravelSelectionOffset = 0;
			mWorkSelectedStart = null;
			mTravelSelectedStart = null;
			mFirstWorkSelection = true;
			mFirstTravelSelection = true;

			init();
		}
	};

	/**
	 * Opens a dialog for the end of the travel back, measured from the reported work end. Its
	 * spinners change mTimeData's travel-back end directly; Save turns it into minutes, Back
	 * stores the minutes seen when the dialog opened, and any close triggers onDismiss, which
	 * redraws the label on the main screen.
	 */
	private View.OnClickListener mTravelBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			try{ AutoLogoffService.setTouchTimestamp(); } catch(Exception e) { e.printStackTrace(); }

			// Taken before any edit so that Back can store it again; both branches of Back end up
			// storing this same value.
			final long previous_minutes = mTimeData.getReportedTravelBackMinutes();

			CustomAlertDialogBuilder dialogBuilder = new CustomAlertDialogBuilder(TimeRegistrationActivity.this.mActivity);
			LayoutInflater inflater = LayoutInflater.from(TimeRegistrationActivity.this.mActivity);
			@SuppressLint("InflateParams") final View dialoglayout = inflater.inflate(R.layout.travel_back_time_dialog, null);

			// Each text view is looked up with a null check, so the dialog still opens if the
			// layout lacks any of them.
			TextView textView = (TextView) dialoglayout.findViewById(R.id.travelBackStartLabel);
			if(textView != null) {
				textView.setText(AppPreferences.getTranslation("Travel Back Start"));
			}
			textView = (TextView) dialoglayout.findViewById(R.id.travelBackEndLabel);
			if(textView != null) {
				textView.setText(AppPreferences.getTranslation("Travel Back End"));
			}

			textView = (TextView) dialoglayout.findViewById(R.id.travelBackStartDate);
			if(textView != null) {
				textView.setText(DateOp.uiFormatDateWithDayAndMonth(mTimeData.getReportedWorkedEnd()));
			}
			textView = (TextView) dialoglayout.findViewById(R.id.travelBackStartTime);
			if(textView != null) {
				textView.setText(DateOp.ui24HTimeString(mTimeData.getReportedWorkedEnd()));
			}
			textView = (TextView) dialoglayout.findViewById(R.id.travelBackTimeTotal);
			if(textView != null) {
				textView.setText(DateOp.uiMillisToTimeString(TimeUnit.MINUTES.toMillis(mTimeData.getReportedTravelBackMinutes())));
			}

			// Two dates: the reported work end day and the day after. Setting DATE to its own
			// DAY_OF_MONTH leaves the first one unchanged.
			List<String> travelDates = new ArrayList<>();
			Calendar startDate = Calendar.getInstance();
			startDate.setTime(mTimeData.getReportedWorkedEnd());
			startDate.set(Calendar.DATE, startDate.get(Calendar.DAY_OF_MONTH));
			travelDates.add(DateOp.uiFormatDateWithDayAndMonth(startDate.getTime()));
			startDate.set(Calendar.DATE, startDate.get(Calendar.DAY_OF_MONTH) + 1);
			travelDates.add(DateOp.uiFormatDateWithDayAndMonth(startDate.getTime()));
			Spinner spinner = (Spinner) dialoglayout.findViewById(R.id.travelBackEndDateSpinner);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(TimeRegistrationActivity.this.mActivity, R.layout.spinner_item, travelDates);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);

			Calendar calendarEnd = Calendar.getInstance();
			calendarEnd.setTime(mTimeData.getReportedTravelBackEnd());

			Calendar calendarWorkEnd = Calendar.getInstance();
			calendarWorkEnd.setTime(mTimeData.getReportedWorkedEnd());

			// Index 0 when the travel-back end has the same day of month as the work end,
			// otherwise 1; only the day number is compared, not month or year.
			spinner.setSelection(calendarEnd.get(Calendar.DAY_OF_MONTH) == calendarWorkEnd.get(Calendar.DAY_OF_MONTH) ? 0 : 1);
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
					try{ AutoLogoffService.setTouchTimestamp(); } catch(Exception e) { e.printStackTrace(); };

					Calendar calendarEnd = Calendar.getInstance();
					calendarEnd.setTime(mTimeData.getReportedTravelBackEnd());

					Calendar calendarWorkEnd = Calendar.getInstance();
					calendarWorkEnd.setTime(mTimeData.getReportedWorkedEnd());

					// Position 0 pulls the travel-back end back one day when it lies on another
					// date, but never before the work end: if a day earlier would precede it, the
					// end becomes the work end and the time spinner jumps to slot
					// hour*(60/rounding) + minute/rounding. Position 1 pushes the end one day
					// forward when it lies on the work end's date.
					if(position == 0) {
						if (calendarEnd.get(Calendar.DATE) != calendarWorkEnd.get(Calendar.DATE)) {
							calendarEnd.add(Calendar.DATE, -1);
							if (calendarEnd.after(calendarWorkEnd) || calendarEnd.equals(calendarWorkEnd)) {
								mTimeData.setReportedTravelBackEnd(calendarEnd.getTime());
							} else {
								int _pos = calendarWorkEnd.get(Calendar.HOUR_OF_DAY) * (60 / TIME_REGISTRATION_ROUNDING) + calendarWorkEnd.get(Calendar.MINUTE) / TIME_REGISTRATION_ROUNDING;
								Spinner timeSpinner = (Spinner) dialoglayout.findViewById(R.id.travelBackEndTimeSpinner);
								timeSpinner.setSelection(_pos);
								mTimeData.setReportedTravelBackEnd(calendarWorkEnd.getTime());
							}
						}
					}
					else {
						if (calendarEnd.get(Calendar.DATE) == calendarWorkEnd.get(Calendar.DATE)) {
							calendarEnd.add(Calendar.DATE, 1);
							mTimeData.setReportedTravelBackEnd(calendarEnd.getTime());
						}
					}

					TextView textView = (TextView) dialoglayout.findViewById(R.id.travelBackTimeTotal);
					if (textView != null) {
						textView.setText(DateOp.uiMillisToTimeString(TimeUnit.MINUTES.toMillis(mTimeData.getReportedTravelBackMinutes())));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Local list that hides the field of the same name: 1440/rounding labels starting at
			// mWorkSelectionOffset, the same grid as a rebuilt work list. Example with rounding 15
			// and offset 5: 00:05, 00:20, …, 23:50.
			List<String> mListMin = new ArrayList<>();
			int hour	= 0;
			int min		= mWorkSelectionOffset;
			for(int i = 0; i < 1440/TIME_REGISTRATION_ROUNDING; i++)
			{							
				if(min >= 60)
				{
					min = min - 60;
					hour = hour + 1; 
				}							
				mListMin.add((hour<10?("0"+hour):(hour))+":"+(min<10?("0"+min):(min)));
				min 	+= TIME_REGISTRATION_ROUNDING;
			}

			dataAdapter = new ArrayAdapter<>(TimeRegistrationActivity.this.mActivity, R.layout.spinner_item, mListMin);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner = (Spinner) dialoglayout.findViewById(R.id.travelBackEndTimeSpinner);
			spinner.setAdapter(dataAdapter);

			Calendar reportedCalendar = Calendar.getInstance();
			reportedCalendar.setTime(mTimeData.getReportedTravelBackEnd());

			// Selects the travel-back end's slot with the rounding formula; the offset is not part
			// of the index.
			spinner.setSelection(reportedCalendar.get(Calendar.HOUR_OF_DAY)*(60/TIME_REGISTRATION_ROUNDING) + reportedCalendar.get(Calendar.MINUTE)/TIME_REGISTRATION_ROUNDING);
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
					try {
						AutoLogoffService.setTouchTimestamp();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Slot to clock time on the offset grid. Example with rounding 15 and offset
					// 5: position 34 gives 5 + 510 = 515 minutes, 08:35. The date comes from the
					// current travel-back end, and a result before the work end is replaced by the
					// work end.
					int hour = (mWorkSelectionOffset + TIME_REGISTRATION_ROUNDING * position) / 60;
					int min = (mWorkSelectionOffset + position * TIME_REGISTRATION_ROUNDING) % 60;

					Calendar calendarEnd = Calendar.getInstance();
					calendarEnd.setTime(mTimeData.getReportedTravelBackEnd());
					calendarEnd.set(Calendar.HOUR_OF_DAY, hour);
					calendarEnd.set(Calendar.MINUTE, min);

					Calendar calendarWorkEnd = Calendar.getInstance();
					calendarWorkEnd.setTime(mTimeData.getReportedWorkedEnd());

					if (calendarEnd.after(calendarWorkEnd) || calendarEnd.equals(calendarWorkEnd)) {
						mTimeData.setReportedTravelBackEnd(calendarEnd.getTime());
					} else {
						int _pos = calendarWorkEnd.get(Calendar.HOUR_OF_DAY) * (60 / TIME_REGISTRATION_ROUNDING) + calendarWorkEnd.get(Calendar.MINUTE) / TIME_REGISTRATION_ROUNDING;
						Spinner spinner = (Spinner) dialoglayout.findViewById(R.id.travelBackEndTimeSpinner);
						spinner.setSelection(_pos);
						mTimeData.setReportedTravelBackEnd(calendarWorkEnd.getTime());
					}

					TextView textView = (TextView) dialoglayout.findViewById(R.id.travelBackTimeTotal);
					if (textView != null) {
						textView.setText(DateOp.uiMillisToTimeString(TimeUnit.MINUTES.toMillis(mTimeData.getReportedTravelBackMinutes())));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			dialogBuilder.setView(dialoglayout);

			// Set dialog properties
			dialogBuilder.setCancelable(true);
			// The dialog can be cancelled by the back key or a touch outside as well as closed by
			// its two buttons.
			dialogBuilder.setTitle(AppPreferences.getTranslation("Travel Back Time"));
			dialogBuilder.setPositiveButton(AppPreferences.getTranslation("Save"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Whole minutes from the reported work end to the travel-back end;
					// refreshTotals later stores a negative result as 0.
					mTimeData.setReportedTravelBackMinutes((mTimeData.getReportedTravelBackEnd().getTime() - mTimeData.getReportedWorkedEnd().getTime())/1000/60);

					dialog.dismiss();
				}
			});
			dialogBuilder.setNegativeButton(AppPreferences.getTranslation("Back"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Back stores the minutes captured when the dialog opened; the travel-back end
					// changed by the spinners is not restored.
					if(previous_minutes == 0)
					{
						mTimeData.setReportedTravelBackMinutes(0);
					}
					else
					{
						mTimeData.setReportedTravelBackMinutes(previous_minutes);
					}
					dialog.dismiss();
				}
			});

			AlertDialog travelBackTimeDlg = dialogBuilder.create();
			travelBackTimeDlg.setCanceledOnTouchOutside(true);
			// The dismiss listener is the activity held in mActivity, cast to this class. It runs
			// for Save, Back, the back key and outside touches, since each of these closes the
			// dialog.
			travelBackTimeDlg.setOnDismissListener((TimeRegistrationActivity)TimeRegistrationActivity.this.mActivity);
			travelBackTimeDlg.show();
		}
	};

	/**
	 * Shows the travel-back minutes stored in mTimeData once the dialog has closed; the travel and
	 * work totals are left as they are.
	 */
	@Override
	public void onDismiss(DialogInterface dlgInterface) {
		((TextView) findViewById(R.id.travelBackMinutes)).setText(DateOp.uiMillisToTimeString(TimeUnit.MINUTES.toMillis(mTimeData.getReportedTravelBackMinutes())));
	}
}
