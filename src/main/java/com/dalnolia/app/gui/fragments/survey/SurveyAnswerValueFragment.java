/*
 * Builds and reads the value editor for one survey answer. newInstance packs the answer,
 * value-table column and stored value into arguments. onCreateView picks the format, makes that
 * format's section of the layout visible, sets up its editors and fills them through setAnswer.
 * getAnswerValue later reads the editors back as a string array. mFormatData and the editor fields
 * are set only in onCreateView, and only the fields of the chosen format become non-null, so
 * getAnswerValue relies on the view having been created.
 */
package com.dalnolia.app.gui.fragments.survey;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.InfoReqOp.AnswerData;
import com.dalnolia.app.dao.InfoReqOp.AnswerFormatData;
import com.dalnolia.app.dao.InfoReqOp.AnswerFormatType;
import com.dalnolia.app.dao.InfoReqOp.TableDataColumn;
import com.dalnolia.simon.gui.activities.helpers.ActivityHelper;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Value editor of the newer survey screens, shown inside a DialogAlertFragment. It uses the
 * survey_answer_value layout and the rules of the older SurveyAnswerValueDialog, whose editor code
 * is private to that dialog: the format comes from the answer, or from the column of a value
 * table, and getAnswerValue returns null when nothing was entered.
 */
public class SurveyAnswerValueFragment extends Fragment
{
	private static final String ARG_ANSWER = "answerData";
	private static final String ARG_COLUMN = "tableColumn";
	private static final String ARG_VALUE = "currentValue";

	/**
	 * Null until onCreateView runs, and stays null when neither the answer nor the column has a
	 * format; every other method switches on it.
	 */
	private AnswerFormatData mFormatData = null;
	private EditText mValueChar = null;
	private EditText mValueIntegral = null;
	private EditText mValueFractional = null;
	private View mValueDate = null; // The layout may hold a CalendarView or a DatePicker.
	private TimePicker mValueTime = null;

	public static SurveyAnswerValueFragment newInstance(AnswerData answerData, TableDataColumn column, String[] currentValue)
	{
		SurveyAnswerValueFragment fragment = new SurveyAnswerValueFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_ANSWER, answerData);
		args.putSerializable(ARG_COLUMN, column);
		args.putStringArray(ARG_VALUE, currentValue);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.survey_answer_value, container, false);
		AnswerData answerData = (AnswerData) getArguments().getSerializable(ARG_ANSWER);
		TableDataColumn column = (TableDataColumn) getArguments().getSerializable(ARG_COLUMN);
		// The answer's format wins over the column's, so the column is only consulted when no
		// answer was passed.
		mFormatData = answerData != null ? answerData.getFormat() : (column != null ? column.getFormat() : null);
		if (mFormatData == null || mFormatData.getFormatType() == null)
		{
			// With no format, no section is made visible, no editor is set, and getAnswerValue
			// returns null.
			return view;
		}

		View formatView;
		EditText firstEditor = null;
		switch (mFormatData.getFormatType())
		{
			case Character:
				formatView = view.findViewById(R.id.formatCharacter);
				mValueChar = (EditText) formatView.findViewById(R.id.valueChar);
				Integer maxLength = mFormatData.getMaxLength();
				if (maxLength != null && maxLength > 0)
				{
					ActivityHelper.setMaxLengthFilter(mValueChar, maxLength);
					mValueChar.setHint(AppPreferences.getTranslation("The maximum allowed length is xxx characters.").replace("xxx", maxLength.toString()));
				}
				else
				{
					mValueChar.setHint("");
				}
				firstEditor = mValueChar;
				break;

			case Numeric:
				formatView = view.findViewById(R.id.formatNumber);
				mValueIntegral = limitDigits((EditText) formatView.findViewById(R.id.valueIntegral), mFormatData.getBeforeDecPos());
				mValueFractional = limitDigits((EditText) formatView.findViewById(R.id.valueFractional), mFormatData.getAfterDecPos());
				// Focus goes to the whole part unless limitDigits hid it. For example,
				// getBeforeDecPos of 0 hides the whole part, so the fractional part is focused
				// instead.
				firstEditor = mValueIntegral.getVisibility() == View.VISIBLE ? mValueIntegral : mValueFractional;
				break;

			// Every format type other than Character and Numeric takes this branch and gets the
			// date section.
			default:
				formatView = view.findViewById(R.id.formatDate);
				mValueDate = formatView.findViewById(R.id.valueDate);
				if (mValueDate instanceof DatePicker)
				{
					((DatePicker) mValueDate).setCalendarViewShown(false);
				}
				mValueTime = (TimePicker) formatView.findViewById(R.id.valueTime);
				mValueTime.setIs24HourView(true);
				// The time picker is shown only for DateTime; for the other date formats it stays
				// in the layout but hidden.
				mValueTime.setVisibility(mFormatData.getFormatType() == AnswerFormatType.DateTime ? View.VISIBLE : View.GONE);
				break;
		}
		formatView.setVisibility(View.VISIBLE);
		setAnswer(getArguments().getStringArray(ARG_VALUE));
		// The visibility check matters because in the numeric case both parts may have been hidden
		// by limitDigits.
		if (firstEditor != null && firstEditor.getVisibility() == View.VISIBLE)
		{
			firstEditor.requestFocus();
		}
		return view;
	}

	/**
	 * Returns null for an empty text, for both numeric parts empty, or with no format. A numeric
	 * answer has two parts, a date "yyyy-MM-dd" and a date with time "yyyy-MM-ddTHH:mm".
	 */
	public String[] getAnswerValue()
	{
		if (mFormatData == null || mFormatData.getFormatType() == null)
		{
			return null;
		}
		switch (mFormatData.getFormatType())
		{
			case Character:
				// Only one value is returned, so a non-empty text becomes a one-element array.
				return mValueChar.length() > 0 ? new String[] {mValueChar.getText().toString()} : null;

			case Numeric:
				if (mValueIntegral.length() > 0 || mValueFractional.length() > 0)
				{
					// Both parts are returned even when one is empty. For example, "12" and ""
					// give {"12", ""}.
					return new String[] {mValueIntegral.getText().toString(), mValueFractional.getText().toString()};
				}
				return null;

			default:
				// Clearing focus commits a value still being typed into the pickers.
				mValueDate.clearFocus();
				mValueTime.clearFocus();
				// Starts from the current time; only the date fields are overwritten below, and
				// the time fields are not used for the date string.
				Calendar date = Calendar.getInstance();
				if (mValueDate instanceof DatePicker)
				{
					DatePicker picker = (DatePicker) mValueDate;
					date.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				}
				else
				{
					date.setTimeInMillis(((CalendarView) mValueDate).getDate());
				}
				// Calendar months start at 0, hence the +1; %02d pads single digits, so month
				// index 0 becomes "01".
				String value = date.get(Calendar.YEAR) + "-" + String.format("%02d", date.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", date.get(Calendar.DAY_OF_MONTH));
				if (mFormatData.getFormatType() == AnswerFormatType.DateTime)
				{
					// The picker is in 24-hour mode, so the hour runs 0 to 23 and is padded like
					// the minute.
					value += "T" + String.format("%02d", mValueTime.getCurrentHour()) + ":" + String.format("%02d", mValueTime.getCurrentMinute());
				}
				return new String[] {value};
		}
	}

	/**
	 * Returns the same EditText so the call can be assigned directly to the field.
	 */
	private static EditText limitDigits(EditText editText, Integer digits)
	{
		// No digits allowed means the part cannot be entered at all.
		if (digits == null || digits <= 0)
		{
			editText.setVisibility(View.GONE);
		}
		else
		{
			ActivityHelper.setMaxLengthFilter(editText, digits);
			// The hint shows one zero per allowed digit; for example, 3 digits give the hint
			// "000".
			editText.setHint(StringUtils.repeat("0", digits));
		}
		return editText;
	}

	/**
	 * Shows a stored answer; null or empty leaves the editors unchanged, as does a date that
	 * DateOp cannot parse.
	 */
	private void setAnswer(String[] value)
	{
		if (value == null || value.length == 0)
		{
			return;
		}
		switch (mFormatData.getFormatType())
		{
			case Character:
				mValueChar.setText(value[0]);
				break;

			case Numeric:
				// Null parts are skipped so that an answer with only one part leaves the other
				// editor as it was.
				if (value[0] != null)
				{
					mValueIntegral.setText(value[0]);
				}
				if (value.length > 1 && value[1] != null)
				{
					mValueFractional.setText(value[1]);
				}
				break;

			default:
				Date storedDate = DateOp.getDateValue(value[0]);
				if (storedDate == null)
				{
					break;
				}
				Calendar date = Calendar.getInstance();
				date.setTime(storedDate);
				if (mValueDate instanceof DatePicker)
				{
					((DatePicker) mValueDate).updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
				}
				else
				{
					((CalendarView) mValueDate).setDate(date.getTimeInMillis());
				}
				// The time is copied even when the picker is hidden, since only DateTime reads it
				// back.
				mValueTime.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
				mValueTime.setCurrentMinute(date.get(Calendar.MINUTE));
				break;
		}
	}
}
