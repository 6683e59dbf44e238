/*
 * Shows an editor for one survey answer whose widgets depend on the answer format type, and
 * converts between those widgets and an AnswerUserData value. onCreateView inflates the layout,
 * and displayScreen must come after it, because it looks up the format's sub-view inside
 * mFragmentView, makes it visible and preloads any earlier answer through setAnswer. getAnswer
 * reads the widgets back into a new AnswerGiven, writing dates as year-month-day and date-times
 * with a "T" and hour:minute. Only the widget fields for the current format type are assigned, so
 * getAnswer and setAnswer rely on the format data that displayScreen recorded.
 */
package com.dalnolia.simon.gui.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.InfoReqOp.AnswerData;
import com.dalnolia.app.dao.InfoReqOp.AnswerFormatData;
import com.dalnolia.app.dao.InfoReqOp.AnswerFormatType;
import com.dalnolia.app.dao.InfoReqOp.AnswerGiven;
import com.dalnolia.app.dao.InfoReqOp.AnswerUserData;
import com.dalnolia.simon.gui.activities.helpers.ActivityHelper;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class SurveyAnswerValueFragment extends BaseListFragment {

    private View mFragmentView = null;

    /**
     * Container of the active format's widgets, chosen in displayScreen; stays null until then.
     */
    private View mFormatView = null;
    /**
     * Only the widget fields matching the current format type are looked up; the rest stay null.
     */
    private EditText mValueChar = null;
    private EditText mValueIntegral = null;
    private EditText mValueFractional = null;
    private DatePicker mValueDate = null;
    private TimePicker mValueTime = null;

    /**
     * Read by getAnswer for the ext key, so getAnswer needs displayScreen to have run first.
     */
    private AnswerData mAnswerData = null;
    private AnswerFormatData mFormatData = null;
    private AnswerGiven mCurrentAnswer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.survey_answer_value, container, false);
        return mFragmentView;
    }

    /**
     * Picks the user data stored under the first id of currentAnswer, when that id is not -1, and
     * hands it with the format to the private overload; answerData must not be null because
     * getFormat is called on it.
     */
    public void displayScreen(AnswerData answerData, AnswerGiven currentAnswer) {
        mAnswerData = answerData;
        mCurrentAnswer = currentAnswer;
        AnswerUserData answerUserData = null;
        if( mCurrentAnswer != null ) {
            int aId = mCurrentAnswer.getIdAt(0);
            if( aId != -1 ) {
                answerUserData = (AnswerUserData)mCurrentAnswer.getAnswer(aId);
            }
        }
        displayScreen(answerData.getFormat(), answerUserData);
    }

    /**
     * Records the format data and returns at once when it or its type is missing, leaving the
     * widgets untouched.
     */
    private void displayScreen(AnswerFormatData answerFormatData, AnswerUserData answerUserData) {
        mFormatData = answerFormatData;
        if( mFormatData == null || mFormatData.getFormatType() == null )
            return;

        switch(mFormatData.getFormatType()) {
        case Character:
            mFormatView = mFragmentView.findViewById(R.id.formatCharacter);
            mValueChar = (EditText)mFormatView.findViewById(R.id.valueChar);
            // A missing or non-positive max length means no length filter and an empty hint;
            // otherwise input is capped and the hint names the limit, e.g. max length 40 turns
            // "xxx" into "40".
            if( mFormatData.getMaxLength() == null || mFormatData.getMaxLength() <= 0 ) {
                mValueChar.setHint("");
            } else {
                ActivityHelper.setMaxLengthFilter(mValueChar, mFormatData.getMaxLength());
                mValueChar.setHint(AppPreferences.getTranslation("The maximum allowed length is xxx characters.").replace("xxx", mFormatData.getMaxLength().toString()));
            }
            break;
        case Numeric:
            mFormatView = mFragmentView.findViewById(R.id.formatNumber);
            mValueIntegral = (EditText)mFormatView.findViewById(R.id.valueIntegral);
            // Each part's digit count both caps input length and builds a zero-filled hint, e.g.
            // beforeDecPos 5 and afterDecPos 2 give hints "00000" and "00"; a missing or
            // non-positive count hides that part.
            if( mFormatData.getBeforeDecPos() == null || mFormatData.getBeforeDecPos() <= 0 ) {
                mValueIntegral.setVisibility(View.GONE);
            } else {
                ActivityHelper.setMaxLengthFilter(mValueIntegral, mFormatData.getBeforeDecPos());
                mValueIntegral.setHint(StringUtils.repeat("0", mFormatData.getBeforeDecPos()));
            }
            mValueFractional = (EditText)mFormatView.findViewById(R.id.valueFractional);
            if( mFormatData.getAfterDecPos() == null || mFormatData.getAfterDecPos() <= 0 ) {
                mValueFractional.setVisibility(View.GONE);
            } else {
                ActivityHelper.setMaxLengthFilter(mValueFractional, mFormatData.getAfterDecPos());
                mValueFractional.setHint(StringUtils.repeat("0", mFormatData.getAfterDecPos()));
            }
            break;
        case Date:
        case DateTime:
            mFormatView = mFragmentView.findViewById(R.id.formatDate);
            mValueDate = (DatePicker)mFormatView.findViewById(R.id.valueDate);
            formatDatePicker(mValueDate);
            // Only DateTime shows the time picker, in 24-hour mode; for Date, mValueTime stays
            // null.
            if( mFormatData.getFormatType() == AnswerFormatType.DateTime) {
                mValueTime = (TimePicker) mFormatView.findViewById(R.id.valueTime);
                mValueTime.setIs24HourView(true);
                mValueTime.setVisibility(View.VISIBLE);
            }
            break;
        default:
            break;
        }
        mFormatView.setVisibility(View.VISIBLE);
        // Preloading must follow the lookups above, since setAnswer writes into the widget fields
        // assigned there.
        if( answerUserData  != null )
            setAnswer(answerUserData);
    }

    /**
     * Builds a fresh AnswerGiven on each call holding one entry under id 1, tagged with the
     * question's ext key; with no known format the user data is left unset.
     */
    public AnswerGiven getAnswer() {
        int aId = 1;
        AnswerGiven answerGiven = new AnswerGiven( aId );
        AnswerUserData ud = new AnswerUserData();
        ud.setOriginalExtKey( mAnswerData.getExtKey() );
        if( mFormatData != null && mFormatData.getFormatType() != null ) switch(mFormatData.getFormatType()) {
        case Character:
            ud.setUserData(mValueChar.getText().toString());
            break;
        case Numeric:
            // The integral and fractional texts are stored as two separate values, matching the
            // order setAnswer reads them back.
            ud.setUserData(mValueIntegral.getText().toString(), mValueFractional.getText().toString());
            break;
        case Date:
            // Clearing focus makes the picker take any value still being typed into its text field
            // before it is read.
            mValueDate.clearFocus();
            // DatePicker months are 0-based, hence the +1, e.g. month index 2 and day 5 give the
            // suffix "-03-05".
            ud.setUserData(mValueDate.getYear()+"-"+String.format("%02d",mValueDate.getMonth()+1)+"-"+String.format("%02d",mValueDate.getDayOfMonth()));
            break;
        case DateTime:
            mValueDate.clearFocus();
            mValueTime.clearFocus();
            // Same date text plus "T" and a zero-padded 24-hour time, e.g. hour 9 and minute 5
            // give "T09:05".
            ud.setUserData(mValueDate.getYear()+"-"+String.format("%02d",mValueDate.getMonth()+1)+"-"+String.format("%02d",mValueDate.getDayOfMonth())+"T"+String.format("%02d",mValueTime.getCurrentHour())+":"+String.format("%02d",mValueTime.getCurrentMinute()));
            break;
        default:
            break;
        }
        answerGiven.putAnswer( aId, ud );
        return answerGiven;
    }

    /**
     * Fills the widgets set up by displayScreen; returns silently on null data, an unknown format
     * or an empty value list.
     */
    public void setAnswer(AnswerUserData answerUserData) {
        if( answerUserData == null )
            return;
        String[] pList = answerUserData.getUserData();
        if (mFormatData == null || mFormatData.getFormatType() == null || pList == null || pList.length == 0)
            return;
        switch(mFormatData.getFormatType()) {
        case Character:
            mValueChar.setText(pList[0]);
            break;
        case Numeric:
            // Value 0 is the integral part and value 1 the fractional part; each is applied only
            // when present.
            if( pList[0] != null )
                mValueIntegral.setText(pList[0]);
            if( pList.length > 1 && pList[1] != null )
                mValueFractional.setText(pList[1]);
            break;
        case Date: {
                // Parsed through DateOp and moved into the picker via Calendar, whose MONTH is
                // 0-based like DatePicker's; an unparsable value leaves the picker as it was.
                Date origDate = DateOp.getDateValue(pList[0]);
                if (origDate != null) {
                    Calendar cd1 = Calendar.getInstance();
                    cd1.setTime(origDate);
                    mValueDate.updateDate( cd1.get(Calendar.YEAR), cd1.get(Calendar.MONTH), cd1.get(Calendar.DAY_OF_MONTH) );
                }
            }
            break;
        case DateTime:
            // DateOp only gates the value here; the fields are taken by splitting the string on
            // "T", "-" and ":", e.g. "...-03-05T09:05" gives month index 2, day 5, hour 9 and
            // minute 5.
            if( !StringUtils.isEmpty(pList[0]) ) {
                Date origDate = DateOp.getDateValue(pList[0]);
                if( origDate != null ) {
                    try {
                        String[] dtArrays = pList[0].split("T");
                        String[] dates = dtArrays[0].split("-");
                        // The date is applied before the time part is parsed, so a value with no
                        // time part still moves the date picker.
                        mValueDate.updateDate( Integer.parseInt(dates[0]), Integer.parseInt(dates[1])-1, Integer.parseInt(dates[2]) );
                        String[] times = dtArrays[1].split(":");
                        mValueTime.setCurrentHour(Integer.parseInt(times[0]));
                        mValueTime.setCurrentMinute(Integer.parseInt(times[1]));
                    } catch (Exception ex) {
                        // malformed value: leave the pickers as they are
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * setCalendarViewShown exists from API 11, so older versions are left with their default
     * picker look.
     */
    public void formatDatePicker(DatePicker datePicker){
        if (Build.VERSION.SDK_INT >= 11) {
            datePicker.setCalendarViewShown(false);
        }
    }
}
