/*
 * Shows a dialog with a TimePicker and reports the chosen time to a listener that is held weakly.
 * The starting value is a date string passed in the arguments, or the current time if there is
 * none. newInstance stores the date with DateOp.toDbString, and onCreateView parses it into
 * mPickerCalendar and wires the buttons. onViewCreated copies the calendar's hour and minute into
 * the picker, and onTimeChanged writes each change back, so the date part of the original value
 * passes through unchanged. On OK the listener receives the calendar in the same string form and
 * decides whether the dialog closes.
 */
package com.dalnolia.app.gui.dialogs;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.DateOp;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimePickerFragment
        extends DialogFragment
        implements TimePicker.OnTimeChangedListener, View.OnClickListener {

    /**
     * Bundle key used both for the starting date in the arguments and for the result bundle given
     * to the listener.
     */
    public static final String ARG_TIME_PICKER_DATE = "TimePickerFragment_Date";

    /**
     * Held weakly so the dialog does not keep its listener alive. It starts empty, and while it is
     * empty the OK button just dismisses without reporting a result.
     */
    private WeakReference<DialogFragmentListener> mDialogListener = new WeakReference<> ( null );
    private TimePicker mTimePicker = null;
    /**
     * Holds the picked value: seeded in onCreateView, read in onViewCreated and onClick, and
     * updated in onTimeChanged.
     */
    private Calendar mPickerCalendar = new GregorianCalendar(AppPreferences.AppCultureInfo());

    public static TimePickerFragment newInstance (
        Date selectedDate) {

        Bundle args = new Bundle ();
        args.putString(ARG_TIME_PICKER_DATE, DateOp.toDbString (selectedDate));

        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public void setListener(
            DialogFragmentListener dialogListener) {

        mDialogListener = new WeakReference<> ( dialogListener );
    }


    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
                     @Nullable ViewGroup container,
                     @Nullable Bundle savedInstanceState) {

        View fragment = inflater.inflate(R.layout.app_fragment_time_picker, container);

        mTimePicker = (TimePicker) fragment.findViewById(R.id.ctrlTimePicker);
        mTimePicker.setIs24HourView(is24HourFormat(AppPreferences.AppCultureInfo()));

        try {
            // getIdentifier returns 0 when the platform has no view id of that name, hence the
            // positive check. Hiding the view is best effort, and any failure is only logged.
            int toggleModeId = getResources().getIdentifier("toggle_mode", "id", "android");
            if (toggleModeId > 0) {
                View toggleModeView = mTimePicker.findViewById(toggleModeId);
                if (toggleModeView != null) {
                    toggleModeView.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception ex) {
            LogHelper.LogError("TimePickerFragment exception while trying to remove toggle mode from layout", ex);
        }

        // Defaults to now, so a missing or blank argument still gives the picker a starting time.
        mPickerCalendar.setTime(new Date ());
        Bundle args = this.getArguments();

        if (args != null) {
            String selectedDate = args.getString(ARG_TIME_PICKER_DATE);
            if (StringUtils.isNotBlank(selectedDate)) {
                mPickerCalendar.setTime(DateOp.getDateValue(selectedDate));
            }
        }

        Button btnOk = (Button) fragment.findViewById(R.id.timePickerOk);
        btnOk.setText(AppPreferences.getTranslation(R.string.App_TimePicker_Button_Ok));
        btnOk.setOnClickListener(this);

        Button btnCancel = (Button) fragment.findViewById(R.id.timePickerCancel);
        btnCancel.setText(AppPreferences.getTranslation(R.string.App_TimePicker_Button_Cancel));
        btnCancel.setOnClickListener(this);

        return  fragment;
    }

    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setHour and setMinute exist from API 23; older releases need the deprecated
        // setCurrentHour and setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePicker.setHour(mPickerCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setMinute(mPickerCalendar.get(Calendar.MINUTE));
        }
        else {
            mTimePicker.setCurrentHour(mPickerCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(mPickerCalendar.get(Calendar.MINUTE));
        }

        // Registered only after the picker has been seeded from the calendar.
        mTimePicker.setOnTimeChangedListener(this);
    }

    @Override
    public void onTimeChanged(
                      TimePicker view,
                      int hourOfDay,
                      int minute) {

        // Only these two fields change; the seconds, milliseconds and date taken from the argument
        // stay as they were.
        mPickerCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mPickerCalendar.set(Calendar.MINUTE, minute);
    }

    @Override
    public void onClick (View view) {

        boolean dismissDialog = true;

        // Any other button, such as Cancel, skips the result and always dismisses. For OK the
        // listener's return value decides; false keeps the dialog open.
        if (view.getId() == R.id.timePickerOk) {

            Bundle result = new Bundle();
            result.putString (ARG_TIME_PICKER_DATE, DateOp.toDbString(mPickerCalendar.getTime()));

            DialogFragmentListener listener = mDialogListener.get ();
            if (listener != null) {

                dismissDialog = listener.onDismissDialogFragment(this, result);
            }
        }

        if (dismissDialog) {

            dismiss();
        }
    }

    /**
     * Treats a locale as 24-hour when its long time pattern has no lowercase 'h', the 1–12 hour
     * letter. A pattern like "h:mm:ss a z" gives false, "HH:mm:ss z" gives true, and a blank
     * pattern gives false.
     */
    private boolean is24HourFormat(Locale locale) {
        String pattern = ((SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.LONG, locale)).toPattern();
        return StringUtils.isNotBlank(pattern) && pattern.indexOf('h') < 0;
    }
}
