package com.dalnolia.simon.gui.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.InfoReqOp;
import com.dalnolia.simon.gui.activities.helpers.ActivityHelper;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Builds and shows itself in the constructor with one editor matching the answer format type.
 * Callers only supply the callback.
 */
public class SurveyAnswerValueDialog extends CustomAlertDialogBuilder
{
    //CALLBACK CLASS
    public interface IAnswerCallback
    {
        /**
         * Cancel calls this with no arguments. Save passes getAnswerValue, which can be null, so
         * value arrives as null.
         */
        public void processAnswerGiven(String ... value);
    }

    //MEMBERS
    private InfoReqOp.AnswerFormatData mFormatData = null;
    private String[] mCurrentAnswerGiven = null;
    private IAnswerCallback mCurrentAnswerCallback = null;

    private Context mContext = null;

    private View mView = null; // The actual view.
    private View mFormatView = null; // Each View corresponding to a specific answer type to be displayed.
    private EditText mValueChar = null; // Character edit.
    private EditText mValueIntegral = null; // Numerical Edit: Integral part.
    private EditText mValueFractional = null; // Numerical Edit: Fractional part.
    private CalendarView mValueDate = null; // Date and DateTime edit.
    private TimePicker mValueTime = null; // DateTime edit.

    //CONSTRUCTORS WITH PARAMETER
    public SurveyAnswerValueDialog(Context context, InfoReqOp.AnswerFormatData formatData, IAnswerCallback answerCallback, String ...currentAnswerGiven)
    {
        super(context);

        mFormatData = formatData;
        mCurrentAnswerCallback = answerCallback;
        mCurrentAnswerGiven = currentAnswerGiven;
        mContext = context;

        //Inflate root view and get all fields from it.
        loadView();

        //Set it in the dialog.
        setView(mView);

        //Set Save button callback.
        setPositiveButton(AppPreferences.getTranslation("Save"), new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                // The callback can receive null when the editor is empty.
                mCurrentAnswerCallback.processAnswerGiven(getAnswerValue());
                dialog.dismiss();
            }
        });

        setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener()
        {

            public void onClick(DialogInterface dialog, int which)
            {
                mCurrentAnswerCallback.processAnswerGiven();
                dialog.dismiss();
            }
        });

        // The window size is set after show() so that the full-width layout applies to the shown
        // dialog window.
        final Dialog d = create();
        d.show();
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        //Show the keyboard once the first visible edit field gets focus.
        if ((mValueChar != null) && (mValueChar.getVisibility() == View.VISIBLE))
        {
            // Only the first visible editor, in the order text, integral, fractional, gets focus.
            // The keyboard is forced open once that editor gains focus.
            mValueChar.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if(hasFocus)
                    {
                        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            //Set focus on it and display the keyboard.
            mValueChar.requestFocus();
        }
        else if ((mValueIntegral != null) && (mValueIntegral.getVisibility() == View.VISIBLE))
        {
            // For a numeric format this is reached only when the integral field is visible,
            // meaning BeforeDecPos is above 0.
            mValueIntegral.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if(hasFocus)
                    {
                        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            //Set focus on it and display the keyboard.
            mValueIntegral.requestFocus();
        }
        else if ((mValueFractional != null) && (mValueFractional.getVisibility() == View.VISIBLE))
        {
            // Reached only when the integral field is hidden, so the fractional part is the first
            // input.
            mValueFractional.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    if(hasFocus)
                    {
                        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            //Set focus on it and display the keyboard.
            mValueFractional.requestFocus();
        }
    }

    //PRIVATE METHODS
    private void loadView()
    {
        //Inflates root view and get all fields from it.
        mView = LayoutInflater.from(mContext).inflate(R.layout.survey_answer_value, null);

        // With no format data or type, no editor is shown and every field stays null.
        if ((mFormatData != null) && (mFormatData.getFormatType() != null))
        {
            //Depending on format type we load a specific view
            switch (mFormatData.getFormatType())
            {
                case Character:
                    mFormatView = mView.findViewById(R.id.formatCharacter);
                    mValueChar = (EditText) mFormatView.findViewById(R.id.valueChar);
                    // A positive max length is both enforced by a filter and stated in the hint. A
                    // null or non-positive value means unlimited length.
                    if ((mFormatData.getMaxLength() != null) && (mFormatData.getMaxLength() > 0))
                    {
                        //There is a max length set by the service. We enforce it by using filter.
                        ActivityHelper.setMaxLengthFilter(mValueChar, mFormatData.getMaxLength());

                        //Set the hint to the value set by the service.
                        mValueChar.setHint(AppPreferences.getTranslation("The maximum allowed length is xxx characters.").replace("xxx", mFormatData.getMaxLength().toString()));
                    }
                    else // No limit imposed by the service. Unlimited length.
                    {
                        mValueChar.setHint("");
                    }
                    break;

                case Numeric:
                    mFormatView = mView.findViewById(R.id.formatNumber);
                    mValueIntegral = (EditText) mFormatView.findViewById(R.id.valueIntegral);
                    //Check max length integral part.
                    if ((mFormatData.getBeforeDecPos() != null) && (mFormatData.getBeforeDecPos() > 0))
                    {
                        ActivityHelper.setMaxLengthFilter(mValueIntegral, mFormatData.getBeforeDecPos());
                        // The hint shows one zero per allowed digit, for example BeforeDecPos 3
                        // gives "000".
                        mValueIntegral.setHint(StringUtils.repeat("0", mFormatData.getBeforeDecPos()));
                    }
                    else
                    {
                        // No way to input any value.
                        mValueIntegral.setVisibility(View.GONE);
                    }

                    // A digit count that is null or not above 0 hides the fractional part.
                    mValueFractional = (EditText) mView.findViewById(R.id.valueFractional);
                    //Check max length fractional part.
                    if ((mFormatData.getAfterDecPos() != null) && (mFormatData.getAfterDecPos() > 0))
                    {
                        ActivityHelper.setMaxLengthFilter(mValueFractional, mFormatData.getAfterDecPos());
                        mValueFractional.setHint(StringUtils.repeat("0", mFormatData.getAfterDecPos()));
                    }
                    else
                    {
                        // No way to input any value.
                        mValueFractional.setVisibility(View.GONE);
                    }
                    break;

                // The check is always true in this case, so the time picker is shown in 24-hour
                // form.
                case DateTime:
                    mFormatView = mView.findViewById(R.id.formatDate);
                    mValueDate = (CalendarView) mFormatView.findViewById(R.id.valueDate);
                    //Check time picker to decide wether to show it or not depending on the type.
                    if (mFormatData.getFormatType() == InfoReqOp.AnswerFormatType.DateTime)
                    {
                        mValueTime = (TimePicker) mFormatView.findViewById(R.id.valueTime);
                        mValueTime.setIs24HourView(true);
                        mValueTime.setVisibility(View.VISIBLE);
                    }
                    break;

                // The check is never true in this case, so the time picker keeps its layout
                // visibility and mValueTime stays null.
                case Date:
                    mFormatView = mView.findViewById(R.id.formatDate);
                    mValueDate = (CalendarView) mFormatView.findViewById(R.id.valueDate);
                    //Check time picker to decide wether to show it or not depending on the type.
                    if (mFormatData.getFormatType() == InfoReqOp.AnswerFormatType.DateTime)
                    {
                        mValueTime = (TimePicker) mFormatView.findViewById(R.id.valueTime);
                        mValueTime.setIs24HourView(true);
                        mValueTime.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            //Make it visible.
            mFormatView.setVisibility(View.VISIBLE);
            // The editors must be found before the previous answer can be written into them.
            if (mCurrentAnswerGiven != null)
            {
                //We have an answer given. We have to display it.
                setAnswer(mCurrentAnswerGiven);
            }
        }
    }
    /**
     * Returns null for an empty text field, for both numeric parts empty, or for no format. A
     * numeric answer always has two elements, either of which may be an empty string.
     */
    private String[] getAnswerValue()
    {
        String[] result = null;
        if ((mFormatData != null) && (mFormatData.getFormatType() != null))
        {
            //Depending on format type we return a specific value.
            switch (mFormatData.getFormatType())
            {
                case Character:
                    if (mValueChar.getText().length() > 0)
                    {
                        result = new String[] {mValueChar.getText().toString()};
                    }
                    break;

                case Numeric:
                    if ((mValueIntegral.getText().length() > 0) || (mValueFractional.getText().length() > 0))
                    {

                        result = new String[] {mValueIntegral.getText().toString(), mValueFractional.getText().toString()};
                    }
                    break;

                case Date:
                    Calendar selectedDateTime = Calendar.getInstance();
                    selectedDateTime.setTimeInMillis(mValueDate.getDate());
                    mValueDate.clearFocus();

                    // Calendar months start at 0, so 1 is added. Month index 2 becomes "03" and
                    // day 5 becomes "05", giving year-MM-dd in the default time zone.
                    result = new String[] {String.valueOf(selectedDateTime.get(Calendar.YEAR)) + '-' + String.format("%02d", selectedDateTime.get(Calendar.MONTH) + 1) + '-' + String.format("%02d", selectedDateTime.get(Calendar.DAY_OF_MONTH))};
                    break;

                case DateTime:
                    Calendar selectedDateTime1 = Calendar.getInstance();
                    selectedDateTime1.setTimeInMillis(mValueDate.getDate());

                    // Same date form plus 'T' and the 24-hour time, for example hour 9 and minute
                    // 5 give "T09:05".
                    result = new String[] {String.valueOf(selectedDateTime1.get(Calendar.YEAR)) + '-' + String.format("%02d", selectedDateTime1.get(Calendar.MONTH) + 1) + '-' + String.format("%02d", selectedDateTime1.get(Calendar.DAY_OF_MONTH)) + 'T' + String.format("%02d", mValueTime.getCurrentHour()) + ':' + String.format("%02d", mValueTime.getCurrentMinute())};
                    break;
            }
        }

        return result;

    }
  /**
   * A null or empty argument leaves the editors unchanged.
   */
  private void setAnswer(String ...value)
  {
      if ((mFormatData != null) && (mFormatData.getFormatType() != null))
      {
          //NULL or no parameters?
          if ((value == null) || (value.length == 0))
          {
              //Nothing to display.
          }
          else // We should have at least one parameter set.
          {
              //Depending on format type we return a specific value.
              switch (mFormatData.getFormatType())
              {
                  case Character:
                      mValueChar.setText(value[0]);
                      break;

                  case Numeric:
                      //Check if there's anything to retrieve?
                      if (value[0] != null )
                      {
                          //There's something to retrieve for integral part?
                          mValueIntegral.setText(value[0]);
                      }
                      // A missing or null second element leaves the fractional part untouched.
                      if (value.length > 1)
                      {
                          //There's something to retrieve for fractional part?
                          if (value[1] != null)
                          {

                              mValueFractional.setText(value[1]);
                          }
                      }
                      break;

                  case Date:
                      //Get the date.
                      Date currentDate = DateOp.getDateValue(value[0]);
                      // A value DateOp cannot parse leaves the calendar at its default date.
                      if (currentDate != null)
                      {
                          Calendar currentDateTime = Calendar.getInstance();
                          currentDateTime.setTime(currentDate);
                          mValueDate.setDate(currentDateTime.getTimeInMillis());
                      }
                      break;

                  case DateTime:
                      //Get the date.
                      Date currentDate1 = DateOp.getDateValue(value[0]);
                      if (currentDate1 != null)
                      {
                          Calendar currentDateTime = Calendar.getInstance();
                          currentDateTime.setTime(currentDate1);
                          // The date and the time picker are both set from the same parsed value.
                          // mValueTime is non-null only for the DateTime format.
                          mValueDate.setDate(currentDateTime.getTimeInMillis());
                          mValueTime.setCurrentHour(currentDateTime.get(Calendar.HOUR_OF_DAY));
                          mValueTime.setCurrentMinute(currentDateTime.get(Calendar.MINUTE));
                      }
                      break;
              }
          }
      }
  }

    @SuppressLint("NewApi")
    private void formatDatePicker(DatePicker datePicker)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            datePicker.setCalendarViewShown(false);
        }
    }
}
