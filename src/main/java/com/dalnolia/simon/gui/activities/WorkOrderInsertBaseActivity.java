/*
 * Provides the shared date and time range picker for work-order entry screens. Two tappable date
 * labels open a calendar dialog, and two spinners offer 96 quarter-hour slots from 00:00 to 23:45.
 * All state lives in one CustomerSelectionData object, whose start and end Calendars every handler
 * changes in place. When a change leaves the start not strictly before the end, the other bound is
 * moved so the configured default work-order length lies between them, and the opposite spinner is
 * shifted by the matching number of slots, wrapping around the day. The date labels are redrawn
 * through onDismiss, either when a calendar dialog closes or directly from the time handlers.
 */
package com.dalnolia.simon.gui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.GeneralSettingsOp;
import com.dalnolia.gui.services.AutoLogoffService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Subclasses must assign mCustomerSelectionData and supply a layout with labelFrom, labelTo,
 * startDateSpinner, endDateSpinner, startTimeSpinner and endTimeSpinner before this onCreate goes
 * past super.onCreate, because it uses both at once. It also acts as the dismiss listener for its
 * own calendar dialogs, and mActivity is cast to this class for that, so mActivity has to refer to
 * an instance of it.
 */
public class WorkOrderInsertBaseActivity extends BaseFragmentActivity implements DialogInterface.OnDismissListener
{
    /**
     * Selection shared by all handlers below. It is null until a subclass sets it, and onCreate
     * and every listener use it without a null check.
     */
    protected CustomerSelectionData mCustomerSelectionData = null;

    /**
     * Number of 15-minute spinner slots between start and end. The 8 slots (two hours) are only
     * the initial value; onCreate replaces it with the default work-order length divided by 15, so
     * a 60-minute length gives 4.
     */
    private int mPositionDifference = 8;

    /**
     * Mutable holder for the work order being entered: the time range, filter texts, chosen
     * location details, and the work-order id and description. The constructor fills every field,
     * so no getter returns null right after construction. The Calendars are handed out by
     * reference, so the activity's handlers change them in place.
     */
    public static class CustomerSelectionData
    {
        private Calendar mStartDate;
        private Calendar mEndDate;
        /**
         * Boxed flag, so a caller may store null here; the constructor starts it at true.
         */
        private Boolean mNewWorkOrder;
        private String mFilterWorkOrderIdentification;
        private String mFilterWorkOrderDescription;
        private String mFilterAddress;
        private String mFilterCity;
        private String mFilterName;
        private String mFilterCustomerName;
        /**
         * Zero after construction, as is mWorkOrderId.
         */
        private long mLocationId;
        private String mLocationName;
        private String mLocationAddress;
        private String mLocationCity;
        private String mLocationZipcode;
        private String mLocationPhoneNumber;
        private String mLocationEmailAddress;
        private String mWorkOrderDescription;
        private long mWorkOrderId;

        /**
         * Builds the default range from the stored planning_selection_date preference. The start
         * takes that value's hour, day, month and year, with minutes, seconds and milliseconds
         * zeroed. The end gets the same hour and day, plus the default work-order length in
         * minutes. For example, a stored 14:40 with a 60-minute length gives 14:00 to 15:00, and a
         * stored 23:10 with 120 minutes gives 23:00 to 01:00 the next day, because add carries
         * into the date. The constructor is package-private, so only classes in this package can
         * create one.
         */
        CustomerSelectionData()
        {
            Date date = DateOp.getDateValue(
                    AppPreferences.sharedPreferences().getString("planning_selection_date", ""));

            mStartDate = Calendar.getInstance();
            mStartDate.set(Calendar.SECOND, 0);
            mStartDate.set(Calendar.MILLISECOND, 0);
            mStartDate.set(Calendar.MINUTE, 0);
            mStartDate.set(Calendar.HOUR_OF_DAY, date.getHours());

            mStartDate.set(Calendar.DAY_OF_MONTH, date.getDate());
            // Date.getMonth counts from 0, which matches Calendar.MONTH, so it is used unchanged.
            mStartDate.set(Calendar.MONTH, date.getMonth());
            // Date.getYear counts years from 1900, hence the +1900.
            mStartDate.set(Calendar.YEAR, date.getYear() + 1900);

            mEndDate = Calendar.getInstance();
            mEndDate.set(Calendar.SECOND, 0);
            mEndDate.set(Calendar.MILLISECOND, 0);
            mEndDate.set(Calendar.MINUTE, 0);

            // Copies the already-set start hour, so both Calendars share hour, day, month and year
            // before the length is added.
            mEndDate.set(Calendar.HOUR_OF_DAY, mStartDate.get(Calendar.HOUR_OF_DAY));
            mEndDate.set(Calendar.DAY_OF_MONTH, date.getDate());
            mEndDate.set(Calendar.MONTH, date.getMonth());
            mEndDate.set(Calendar.YEAR, date.getYear() + 1900);

            // Using add rather than set lets minutes past 59 carry into the hour and the day.
            mEndDate.add(Calendar.MINUTE, GeneralSettingsOp.getRow().getDefaultWorkorderLength());

            // Every other field gets a non-null empty or zero default, so the filter and location
            // getters can be used before anything is filled in.
            setIsNewWorkOrder(true);
            setFilterWorkOrderDescription("");
            setFilterWorkOrderIdentification("");
            setFilterAddress("");
            setFilterCity("");
            setFilterName("");
            setFilterCustomerName("");
            setLocationId(0);
            setLocationName("");
            setLocationAddress("");
            setLocationCity("");
            setLocationZipcode("");
            setLocationPhoneNumber("");
            setLocationEmailAddress("");
            setWorkOrderDescription("");
            setWorkOrderId(0);
        }

        /**
         * Returns the stored instance itself. The handlers in this activity call set and add on it
         * directly, and that is how the selection gets changed.
         */
        public Calendar getStartDate()
        {
            return mStartDate;
        }

        /**
         * Keeps the given reference, so later in-place edits made through getStartDate act on that
         * same object.
         */
        public void setStartDate(Calendar _startDate)
        {
            mStartDate = _startDate;
        }

        public Calendar getEndDate()
        {
            return mEndDate;
        }

        public void setEndDate(Calendar _endDate)
        {
            mEndDate = _endDate;
        }

        public Boolean getIsNewWorkOrder()
        {
            return mNewWorkOrder;
        }

        public void setIsNewWorkOrder(Boolean _newWorkOrder)
        {
            mNewWorkOrder = _newWorkOrder;
        }

        public String getFilterWorkOrderIdentification()
        {
            return mFilterWorkOrderIdentification;
        }

        public void setFilterWorkOrderIdentification(String _filterWorkOrderIdentification)
        {
            mFilterWorkOrderIdentification = _filterWorkOrderIdentification;
        }

        public String getFilterWorkOrderDescription()
        {
            return mFilterWorkOrderDescription;
        }

        public void setFilterWorkOrderDescription(String _filterWorkOrderDescription)
        {
            mFilterWorkOrderDescription = _filterWorkOrderDescription;
        }

        public String getFilterAddress()
        {
            return mFilterAddress;
        }

        public void setFilterAddress(String _filterAddress)
        {
            mFilterAddress = _filterAddress;
        }

        public String getFilterCity()
        {
            return mFilterCity;
        }

        public void setFilterCity(String _filterCity)
        {
            mFilterCity = _filterCity;
        }

        public String getFilterName()
        {
            return mFilterName;
        }

        public void setFilterName(String _filterName)
        {
            mFilterName = _filterName;
        }

        public String getFilterCustomerName()
        {
            return mFilterCustomerName;
        }

        public void setFilterCustomerName(String _filterCustomerName)
        {
            mFilterCustomerName = _filterCustomerName;
        }

        public long getLocationId()
        {
            return mLocationId;
        }

        public void setLocationId(long _locationId)
        {
            mLocationId = _locationId;
        }

        public String getLocationName()
        {
            return mLocationName;
        }

        public void setLocationName(String _locationName)
        {
            mLocationName = _locationName;
        }

        public String getLocationAddress()
        {
            return mLocationAddress;
        }

        public void setLocationAddress(String _locationAddress)
        {
            mLocationAddress = _locationAddress;
        }

        public String getLocationCity()
        {
            return mLocationCity;
        }

        public void setLocationCity(String _locationCity)
        {
            mLocationCity = _locationCity;
        }

        public String getLocationZipcode()
        {
            return mLocationZipcode;
        }

        public void setLocationZipcode(String _locationZipcode)
        {
            mLocationZipcode = _locationZipcode;
        }

        public String getLocationPhoneNumber()
        {
            return mLocationPhoneNumber;
        }

        public void setLocationPhoneNumber(String _locationPhoneNumber)
        {
            mLocationPhoneNumber = _locationPhoneNumber;
        }

        public String getLocationEmailAddress()
        {
            return mLocationEmailAddress;
        }

        public void setLocationEmailAddress(String _locationEmailAddress)
        {
            mLocationEmailAddress = _locationEmailAddress;
        }

        public String getWorkOrderDescription()
        {
            return mWorkOrderDescription;
        }

        public void setWorkOrderDescription(String _workOrderDescription)
        {
            mWorkOrderDescription = _workOrderDescription;
        }

        public long getWorkOrderId()
        {
            return mWorkOrderId;
        }

        public void setWorkOrderId(long _workOrderId)
        {
            mWorkOrderId = _workOrderId;
        }
    };

    /**
     * Opens a calendar dialog on the current start date. Picking a different day moves the start
     * to that day and keeps its time of day. If the start is then no longer before the end, the
     * end is pushed forward.
     */
    protected View.OnClickListener mStartDateClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(final View view)
        {
            try
            {
                // Records the touch for the auto logoff service first. Any exception it raises is
                // only printed, so the dialog still opens.
                AutoLogoffService.setTouchTimestamp();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            // Inflated with a null parent because the view goes into the dialog, not into the
            // activity layout.
            LinearLayout l1 = (LinearLayout) getLayoutInflater().inflate(R.layout.datepicker_dialog, null);
            CalendarView calendarView = (CalendarView) l1.findViewById(R.id.calendarView);
            calendarView.setDate(mCustomerSelectionData.getStartDate().getTimeInMillis());
            alert.setView(l1);
            final AlertDialog dialog = alert.create();
            // Tapping outside closes the dialog without a day change. That dismissal still reaches
            // onDismiss, which only redraws the unchanged labels.
            dialog.setCanceledOnTouchOutside(true);
            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener()
            {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
                {
                    // Work happens only when the picked day differs from the stored one; otherwise
                    // nothing changes and the dialog stays open.
                    if (year != mCustomerSelectionData.getStartDate().get(Calendar.YEAR) ||
                            month != mCustomerSelectionData.getStartDate().get(Calendar.MONTH) ||
                            dayOfMonth != mCustomerSelectionData.getStartDate().get(Calendar.DAY_OF_MONTH))
                    {
                        // Only the date parts change here. The hour and minute still come from the
                        // start time spinner.
                        mCustomerSelectionData.getStartDate().set(Calendar.YEAR, year);
                        mCustomerSelectionData.getStartDate().set(Calendar.MONTH, month);
                        mCustomerSelectionData.getStartDate().set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // verify if start date and end dates are coherent
                        if(mCustomerSelectionData.getStartDate().after(mCustomerSelectionData.getEndDate()) ||
                                mCustomerSelectionData.getStartDate().compareTo(mCustomerSelectionData.getEndDate()) == 0) {
                            // The end becomes a full copy of the start date and time before the
                            // length is added. It therefore moves to whatever day the start now
                            // lies on, plus any day carried by the addition.
                            mCustomerSelectionData.getEndDate().set(Calendar.YEAR, mCustomerSelectionData.getStartDate().get(Calendar.YEAR));
                            mCustomerSelectionData.getEndDate().set(Calendar.MONTH, mCustomerSelectionData.getStartDate().get(Calendar.MONTH));
                            mCustomerSelectionData.getEndDate().set(Calendar.DAY_OF_MONTH, mCustomerSelectionData.getStartDate().get(Calendar.DAY_OF_MONTH));
                            mCustomerSelectionData.getEndDate().set(Calendar.HOUR_OF_DAY, mCustomerSelectionData.getStartDate().get(Calendar.HOUR_OF_DAY));
                            mCustomerSelectionData.getEndDate().set(Calendar.MINUTE, mCustomerSelectionData.getStartDate().get(Calendar.MINUTE));
                            mCustomerSelectionData.getEndDate().add(Calendar.MINUTE, GeneralSettingsOp.getRow().getDefaultWorkorderLength());

                            // The end spinner is moved mPositionDifference slots past the start
                            // spinner's position, wrapping around the 96 slots. For example, start
                            // slot 90 (22:30) plus 8 is 98, which wraps to 2 (00:30). When the end
                            // spinner reports this selection, its own listener sets the end hour
                            // and minute from that slot.
                            Spinner startTimeSpinner = (Spinner)(mActivity.findViewById(R.id.startTimeSpinner));
                            int selectedPosition = startTimeSpinner.getSelectedItemPosition();

                            Spinner endTimeSpinner = (Spinner)(mActivity.findViewById(R.id.endTimeSpinner));
                            selectedPosition += mPositionDifference;
                            if (endTimeSpinner.getCount() <= selectedPosition)
                                selectedPosition -= endTimeSpinner.getCount();
                            endTimeSpinner.setSelection(selectedPosition);
                        }

                        // dismiss the dialog after a short delay
                        Handler handler = new Handler();
                        // Closes the dialog 200 ms after the change and ignores any exception from
                        // dismiss. The dismissal triggers onDismiss, which redraws both date
                        // labels.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    dialog.dismiss();
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }, 200);
                    }
                }
            });

            // Registering the activity as the dismiss listener is what refreshes the labels after
            // each dialog, whether it was closed by a day change or by an outside tap.
            dialog.setOnDismissListener((WorkOrderInsertBaseActivity)mActivity);
            dialog.show();
        }
    };

    /**
     * Maps the selected slot to a time of day and keeps the start's date. Slot i gives hour i/4
     * and minute (i%4)*15, so slot 37 is 09:15. The end is adjusted only when the start is not
     * strictly before it.
     */
    protected AdapterView.OnItemSelectedListener mStartTimeSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            // update startDate hour/minute based on given parameter
            mCustomerSelectionData.getStartDate().set(Calendar.HOUR_OF_DAY, i/4);
            mCustomerSelectionData.getStartDate().set(Calendar.MINUTE, (i%4) * 15);

            // verify if start date and end dates are coherent
            if(mCustomerSelectionData.getStartDate().after(mCustomerSelectionData.getEndDate()) ||
                    mCustomerSelectionData.getStartDate().compareTo(mCustomerSelectionData.getEndDate()) == 0) {

                // Only hour and minute are copied, so the end keeps its own day. The added length
                // may carry it into the next day: start slot 92 (23:00) with 120 minutes puts the
                // end at 01:00 the following day.
                mCustomerSelectionData.getEndDate().set(Calendar.HOUR_OF_DAY, mCustomerSelectionData.getStartDate().get(Calendar.HOUR_OF_DAY));
                mCustomerSelectionData.getEndDate().set(Calendar.MINUTE, mCustomerSelectionData.getStartDate().get(Calendar.MINUTE));
                mCustomerSelectionData.getEndDate().add(Calendar.MINUTE, GeneralSettingsOp.getRow().getDefaultWorkorderLength());

                // Uses the same wrap-around shift as the start date dialog: slot 92 plus 8 is 100,
                // which wraps to slot 4 (01:00). The labels are redrawn below only in this branch,
                // because only here can the end's day change.
                Spinner startTimeSpinner = (Spinner)(mActivity.findViewById(R.id.startTimeSpinner));
                int selectedPosition = startTimeSpinner.getSelectedItemPosition();

                Spinner endTimeSpinner = (Spinner)(mActivity.findViewById(R.id.endTimeSpinner));
                selectedPosition += mPositionDifference;
                if (endTimeSpinner.getCount() <= selectedPosition)
                    selectedPosition -= endTimeSpinner.getCount();
                endTimeSpinner.setSelection(selectedPosition);

                // update displayed startDate and endDate
                onDismiss(null);
            }
        }

        // With no selection, the start time stays as it is.
        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {
        }
    };

    /**
     * Sets the labels and the two date texts from mCustomerSelectionData. Both spinners then get
     * the same 96-slot list and are positioned from the current start and end times. After that,
     * each Calendar is rewritten to its slot boundary, so the stored time matches what the spinner
     * shows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get number of time slices difference between start/end date, based on settings
        mPositionDifference = GeneralSettingsOp.getRow().getDefaultWorkorderLength() / 15;

        // The label texts come from AppPreferences translations keyed by the English words From
        // and Until.
        TextView fromLabel = ((TextView)(mActivity.findViewById(R.id.labelFrom)));
        fromLabel.setText(AppPreferences.getTranslation("From"));

        // These TextViews act as date buttons: they show the formatted date and open the calendar
        // dialogs when clicked.
        TextView startDateSpinner = ((TextView)(mActivity.findViewById(R.id.startDateSpinner)));
        startDateSpinner.setText(DateOp.uiFormatDateWithDayOfWeekNoYear(mCustomerSelectionData.getStartDate().getTime()));
        startDateSpinner.setOnClickListener(mStartDateClickListener);

        TextView toLabel = ((TextView)(mActivity.findViewById(R.id.labelTo)));
        toLabel.setText(AppPreferences.getTranslation("Until"));

        TextView endDateSpinner = ((TextView)(mActivity.findViewById(R.id.endDateSpinner)));
        endDateSpinner.setText(DateOp.uiFormatDateWithDayOfWeekNoYear(mCustomerSelectionData.getEndDate().getTime()));
        endDateSpinner.setOnClickListener(mEndDateClickListener);

        // The slot index is hour*4 + minute/15, from 0 for 00:00 up to 95 for 23:45, and every
        // handler converts between slots and times with this rule. Hours below 10 get a leading
        // zero, so entries read like 07:15.
        List<String> timesList = new ArrayList<String>();
        for( int hour=0; hour<24; ++hour)
        {
            timesList.add((hour<10?"0"+hour:hour) + ":00");
            timesList.add((hour<10?"0"+hour:hour) + ":15");
            timesList.add((hour<10?"0"+hour:hour) + ":30");
            timesList.add((hour<10?"0"+hour:hour) + ":45");
        }

        Spinner startTimeSpinner = (Spinner)(mActivity.findViewById(R.id.startTimeSpinner));
        ArrayAdapter<String> startDataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, timesList);
        startDataAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
        startTimeSpinner.setAdapter(startDataAdapter);
        // The listener is already attached when the initial selection below is made, so it
        // receives that position too.
        startTimeSpinner.setOnItemSelectedListener(mStartTimeSelectedListener);

        // Minutes are truncated to the quarter hour below: 14:40 gives 14*4 + 40/15 = 58, which is
        // 14:30, and the two lines after it store 14:30 back into the start.
        int selectedPosition = mCustomerSelectionData.getStartDate().get(Calendar.HOUR_OF_DAY)*4 + mCustomerSelectionData.getStartDate().get(Calendar.MINUTE)/15;
        startTimeSpinner.setSelection(selectedPosition);

        // update startdate based on selected time position on the spinner slider

        mCustomerSelectionData.getStartDate().set(Calendar.HOUR_OF_DAY, selectedPosition/4);
        mCustomerSelectionData.getStartDate().set(Calendar.MINUTE, (selectedPosition%4) * 15);

        //Time (to)
        Spinner endTimeSpinner = (Spinner)(mActivity.findViewById(R.id.endTimeSpinner));
        ArrayAdapter<String> endDataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, timesList);
        endDataAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
        endTimeSpinner.setAdapter(endDataAdapter);
        endTimeSpinner.setOnItemSelectedListener(mEndTimeSelectedListener);

        // The end position uses the same rule. Only the end's time is aligned; its date is left as
        // it is.
        selectedPosition = mCustomerSelectionData.getEndDate().get(Calendar.HOUR_OF_DAY)*4 + mCustomerSelectionData.getEndDate().get(Calendar.MINUTE)/15;

        // wrap the position around past the end of the day
        if (endTimeSpinner.getCount() <= selectedPosition)
            selectedPosition -= endTimeSpinner.getCount();

        endTimeSpinner.setSelection(selectedPosition);

        // update enddate based on selected time position on the spinner slider
        mCustomerSelectionData.getEndDate().set(Calendar.HOUR_OF_DAY, selectedPosition/4);
        mCustomerSelectionData.getEndDate().set(Calendar.MINUTE, (selectedPosition%4) * 15);
    }

    /**
     * Redraws both date labels from the current Calendars. The dialog argument is never read, so
     * the time listeners call this with null after moving the other bound.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // refresh the displayed start and end dates
        TextView startDateSpinner = ((TextView)(mActivity.findViewById(R.id.startDateSpinner)));
        startDateSpinner.setText(DateOp.uiFormatDateWithDayOfWeekNoYear(mCustomerSelectionData.getStartDate().getTime()));

        TextView endDateSpinner = ((TextView)(mActivity.findViewById(R.id.endDateSpinner)));
        endDateSpinner.setText(DateOp.uiFormatDateWithDayOfWeekNoYear(mCustomerSelectionData.getEndDate().getTime()));
    }

    /**
     * Mirror of the start date dialog. A newly picked day is stored in the end, and if the start
     * is then not strictly before it, the start is pulled back to the end's date and time minus
     * the default length.
     */
    protected View.OnClickListener mEndDateClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(final View view)
        {
            try
            {
                AutoLogoffService.setTouchTimestamp();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            LinearLayout l1 = (LinearLayout) getLayoutInflater().inflate(R.layout.datepicker_dialog, null);
            CalendarView calendarView = (CalendarView) l1.findViewById(R.id.calendarView);
            // The calendar opens on the stored end day.
            calendarView.setDate(mCustomerSelectionData.getEndDate().getTimeInMillis());
            alert.setView(l1);

            final AlertDialog dialog = alert.create();
            dialog.setCanceledOnTouchOutside(true);

            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener()
            {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
                {
                    if (year != mCustomerSelectionData.getEndDate().get(Calendar.YEAR) ||
                            month != mCustomerSelectionData.getEndDate().get(Calendar.MONTH) ||
                            dayOfMonth != mCustomerSelectionData.getEndDate().get(Calendar.DAY_OF_MONTH))
                    {
                        // Only the date parts change. The end's time still follows the end time
                        // spinner.
                        mCustomerSelectionData.getEndDate().set(Calendar.YEAR, year);
                        mCustomerSelectionData.getEndDate().set(Calendar.MONTH, month);
                        mCustomerSelectionData.getEndDate().set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // verify if start date and end dates are coherent
                        if(mCustomerSelectionData.getStartDate().after(mCustomerSelectionData.getEndDate()) ||
                                mCustomerSelectionData.getStartDate().compareTo(mCustomerSelectionData.getEndDate()) == 0) {

                            // The start becomes a copy of the end's date and time before the
                            // length is subtracted, so it can land on the previous day. For
                            // example, an end at 01:00 with 120 minutes puts the start at 23:00
                            // the day before.
                            mCustomerSelectionData.getStartDate().set(Calendar.YEAR, mCustomerSelectionData.getEndDate().get(Calendar.YEAR));
                            mCustomerSelectionData.getStartDate().set(Calendar.MONTH, mCustomerSelectionData.getEndDate().get(Calendar.MONTH));
                            mCustomerSelectionData.getStartDate().set(Calendar.DAY_OF_MONTH, mCustomerSelectionData.getEndDate().get(Calendar.DAY_OF_MONTH));
                            mCustomerSelectionData.getStartDate().set(Calendar.HOUR_OF_DAY, mCustomerSelectionData.getEndDate().get(Calendar.HOUR_OF_DAY));
                            mCustomerSelectionData.getStartDate().set(Calendar.MINUTE, mCustomerSelectionData.getEndDate().get(Calendar.MINUTE));
                            mCustomerSelectionData.getStartDate().add(Calendar.MINUTE, -GeneralSettingsOp.getRow().getDefaultWorkorderLength());

                            // The start spinner is moved back mPositionDifference slots from the
                            // end spinner's position and wraps below zero: slot 4 (01:00) minus 8
                            // is -4, which becomes 92 (23:00).
                            Spinner endTimeSpinner = (Spinner)(mActivity.findViewById(R.id.endTimeSpinner));
                            int selectedPosition = endTimeSpinner.getSelectedItemPosition();

                            Spinner startTimeSpinner = (Spinner)(mActivity.findViewById(R.id.startTimeSpinner));
                            selectedPosition -= mPositionDifference;
                            if (selectedPosition < 0)
                                selectedPosition += startTimeSpinner.getCount();
                            startTimeSpinner.setSelection(selectedPosition);
                        }

                        // dismiss the dialog after a short delay
                        Handler handler = new Handler();
                        // Uses the same delayed close as the start dialog and ignores exceptions
                        // from dismiss. The dismissal reaches onDismiss, which redraws both
                        // labels.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    dialog.dismiss();
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }, 200);
                    }
                }
            });

            // Registering the activity as the dismiss listener refreshes the labels however this
            // dialog closes.
            dialog.setOnDismissListener((WorkOrderInsertBaseActivity)mActivity);
            dialog.show();
        }
    };

    /**
     * Sets the end's hour and minute from the slot with the same i/4 and (i%4)*15 rule and leaves
     * its date alone. If the start is then not strictly before the end, the start is pulled back
     * by the default length and the start spinner is shifted to match.
     */
    protected AdapterView.OnItemSelectedListener mEndTimeSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
        {
            // update enddate hour/minute based on given parameter
            mCustomerSelectionData.getEndDate().set(Calendar.HOUR_OF_DAY, i/4);
            mCustomerSelectionData.getEndDate().set(Calendar.MINUTE, (i%4) * 15);

            // verify if start date and end dates are coherent
            if(mCustomerSelectionData.getStartDate().after(mCustomerSelectionData.getEndDate()) ||
                    mCustomerSelectionData.getStartDate().compareTo(mCustomerSelectionData.getEndDate()) == 0) {
                // Only hour and minute are copied onto the start, which keeps its own day before
                // the subtraction. The subtraction may carry it to the previous day.
                mCustomerSelectionData.getStartDate().set(Calendar.HOUR_OF_DAY, mCustomerSelectionData.getEndDate().get(Calendar.HOUR_OF_DAY));
                mCustomerSelectionData.getStartDate().set(Calendar.MINUTE, mCustomerSelectionData.getEndDate().get(Calendar.MINUTE));
                mCustomerSelectionData.getStartDate().add(Calendar.MINUTE, -GeneralSettingsOp.getRow().getDefaultWorkorderLength());

                // Wraps like the end date dialog: end slot 2 (00:30) minus 8 is -6, which wraps to
                // 90 (22:30).
                Spinner endTimeSpinner = (Spinner)(mActivity.findViewById(R.id.endTimeSpinner));
                int selectedPosition = endTimeSpinner.getSelectedItemPosition();

                Spinner startTimeSpinner = (Spinner)(mActivity.findViewById(R.id.startTimeSpinner));
                selectedPosition -= mPositionDifference;
                if (selectedPosition < 0)
                    selectedPosition += startTimeSpinner.getCount();
                startTimeSpinner.setSelection(selectedPosition);

                // update displayed startDate and endDate
                onDismiss(null);
            }
        }

        // With no selection, the end time stays as it is.
        @Override
        public void onNothingSelected(AdapterView<?> adapterView)
        {


        }
    };
}
