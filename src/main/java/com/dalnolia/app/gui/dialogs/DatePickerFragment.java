/*
 * Shows a date-picker dialog whose starting date and optional minimum date travel in the arguments
 * as strings: newInstance writes them with DateOp.toDbString, and onCreateView reads them back
 * with DateOp.getDateValue. mPickerCalendar holds the selection. onCreateView seeds it,
 * onViewCreated raises it to the picker's minimum and starts the picker with this class as change
 * listener, and onDateChanged copies every change into it. OK sends the selection to the listener
 * as the same kind of string, and the listener's answer decides whether the dialog closes. Cancel
 * just closes it.
 */
package com.dalnolia.app.gui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang.StringUtils;

public class DatePickerFragment extends DialogFragment implements View.OnClickListener, DatePicker.OnDateChangedListener {

    public static final String ARG_DATE_PICKER_DATE = "DatePickerFragment_Date";
    public static final String ARG_DATE_PICKER_MIN_DATE = "DatePickerFragment_MinDate";

    private String mDialogId = null;
    private DatePicker mDatePicker = null;
    /**
     * Holds the selected date between picker changes and the OK click, and is built from
     * AppPreferences.AppCultureInfo().
     */
    private Calendar mPickerCalendar = new GregorianCalendar(AppPreferences.AppCultureInfo());
    /**
     * Starts as an empty reference, so get() returns null until setListener is called. The
     * fragment therefore never keeps its listener alive.
     */
    private WeakReference<DialogFragmentListener> mDialogListener = new WeakReference<DialogFragmentListener>(null);

    public static DatePickerFragment newInstance(Date initialDate) {

        Bundle args = new Bundle();
        args.putString(ARG_DATE_PICKER_DATE, DateOp.toDbString(initialDate));

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static DatePickerFragment newInstance(Date initialDate, Date minDate) {

        Bundle args = new Bundle();
        args.putString(ARG_DATE_PICKER_DATE, DateOp.toDbString(initialDate));
        args.putString(ARG_DATE_PICKER_MIN_DATE, DateOp.toDbString(minDate));

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    //region Listener
    public void setListener(DialogFragmentListener listener) {
        mDialogListener = new WeakReference<>(listener);
    }
    //endregion

    //region Fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_fragment_date_picker, container, false);
        mDatePicker = view.findViewById(R.id.ctrlDatePicker);

        // Now is the fallback when there are no arguments or the date string is blank.
        mPickerCalendar.setTime(new Date());

        Bundle arguments = getArguments();
        if (arguments != null) {

            String dateString = arguments.getString(ARG_DATE_PICKER_DATE);
            if (StringUtils.isNotBlank(dateString)) {
                mPickerCalendar.setTime(DateOp.getDateValue(dateString));
            }

            String dateMinString = arguments.getString(ARG_DATE_PICKER_MIN_DATE);
            if (StringUtils.isNotBlank(dateMinString)) {
                Date minDate = DateOp.getDateValue(dateMinString);
                if (minDate != null) {
                    // This must run in onCreateView because onViewCreated reads getMinDate back to
                    // decide whether to raise the selection.
                    mDatePicker.setMinDate(minDate.getTime());
                }
            }
        }

        Button datePickerOk = view.findViewById(R.id.datePickerOk);
        datePickerOk.setText(AppPreferences.getTranslation(R.string.App_DatePicker_Button_Ok));
        datePickerOk.setOnClickListener(this);

        Button datePickerCancel = view.findViewById(R.id.datePickerCancel);
        datePickerCancel.setText(AppPreferences.getTranslation(R.string.App_DatePicker_Button_Cancel));
        datePickerCancel.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A date before the minimum starts on the minimum's day, the earliest the picker shows.
        Calendar minCalendar = Calendar.getInstance();
        // getMinDate returns the limit set above, or the picker's own default when no minimum was
        // passed.
        minCalendar.setTimeInMillis(mDatePicker.getMinDate());
        // Example: if the minimum is three days after the starting date, the calendar is moved to
        // the minimum's year, month and day before init, so the picker and the returned value
        // agree.
        if (mPickerCalendar.before(minCalendar))
            onDateChanged(mDatePicker, minCalendar.get(Calendar.YEAR), minCalendar.get(Calendar.MONTH), minCalendar.get(Calendar.DAY_OF_MONTH));
        // Passing this as the listener makes every later change flow through onDateChanged into
        // mPickerCalendar.
        mDatePicker.init(mPickerCalendar.get(Calendar.YEAR),
                    mPickerCalendar.get(Calendar.MONTH),
                    mPickerCalendar.get(Calendar.DAY_OF_MONTH), this);
    }

    @Override
    public void onClick(View v) {

        boolean shouldDismiss = true;

        // Cancel, and any other view, skips building a result and only dismisses.
        if (v.getId() == R.id.datePickerOk) {

            Bundle bundle = new Bundle();
            bundle.putString(ARG_DATE_PICKER_DATE,
                                DateOp.toDbString(mPickerCalendar.getTime()));

            DialogFragmentListener listener = mDialogListener.get();
            if (listener != null) {

                // Returning false keeps the dialog open. With no live listener the dialog closes
                // and the date goes nowhere.
                shouldDismiss = listener.onDismissDialogFragment(this, bundle);
            }
        }

        if (shouldDismiss) {

            dismiss();
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // Only year, month and day are replaced, so the time of day stays as seeded in
        // onCreateView.
        mPickerCalendar.set(Calendar.YEAR, year);
        mPickerCalendar.set(Calendar.MONTH, monthOfYear);
        mPickerCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    }

    //endregion


}
