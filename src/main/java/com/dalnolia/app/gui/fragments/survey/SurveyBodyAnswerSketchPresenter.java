/*
 * Shows a sketch-type survey question as one list row and opens the question screen when its type
 * button is clicked. loadView inflates the row and wires the button, keeping the context and
 * adapter only as weak references. dataBind then fills the same row for any position, and does
 * nothing until loadView has run. A click passes the position, selection marker and row top offset
 * to the list adapter. It then stores the row id and row data in CacheStore and starts
 * SurveyQuestionActivity for a result. Row colours show whether the question is optional and
 * whether it is completed.
 */
package com.dalnolia.app.gui.fragments.survey;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.InfoReqOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.gui.activities.SurveyActivity;
import com.dalnolia.app.gui.activities.SurveyQuestionActivity;
import com.dalnolia.app.gui.fragments.survey.interfaces.IOnSurveyAction;
import com.dalnolia.app.gui.fragments.survey.interfaces.ISurveyListViewPresenter;

import java.lang.ref.WeakReference;

/**
 * Allows for placing a view and managing its behaviors within a ListView row.
 */
public class SurveyBodyAnswerSketchPresenter implements ISurveyListViewPresenter {
    /**
     * CacheStore key for the row id that the list should scroll back to after the question screen.
     */
    public static final String REPOSITION_ROW_ID_CACHE_STORE_KEY = "com.dalnolia.simon.gui.presenters.IListViewPresenter.RepositionRowId";

    private WeakReference<Context> mRefContext = null;
    private WeakReference<BaseListFragment.SurveyPresenterListAdapter> mListAdapter = null;
    private View mRowView = null;

    private ImageView mSelectedImg = null;
    private TextView mDesc = null;
    private ImageButton mQuestionTypeBtn = null;
    /**
     * Row currently bound to this view; null when blanked or when the lookup by row id failed.
     */
    SurveyResultOp.RowData mRowData = null;

    private final View.OnClickListener mOnClickQuestionTypeBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without bound data the click has nothing to open.
            if (mRowData == null) return;  // Sanity check
            Context ctx = null;
            if (mRefContext != null) ctx = mRefContext.get();

            if (mListAdapter != null) {
                try {
                    // The tag is the position from the last dataBind; any failure here is caught
                    // and printed, and the activity is still opened.
                    int pos = (Integer) v.getTag();

                    BaseListFragment.SurveyPresenterListAdapter listAdapter = (BaseListFragment.SurveyPresenterListAdapter) mListAdapter.get();
                    // Position, selection image and top offset let the adapter mark this row and
                    // restore its scroll place.
                    if (listAdapter != null)
                        listAdapter.raiseListItemChanged(pos, getSelected(), mRowView.getTop());
                } catch (Exception ex) {
                    ex.printStackTrace();  // TODO: log error
                }
            }

            // Queue up the row id to be repositioned within the list on return.
            CacheStore.setWeak(REPOSITION_ROW_ID_CACHE_STORE_KEY, mRowData.getRowId());
            CacheStore.setWeak("com.dalnolia.app.dao.SurveyResultOp.CurrentRowData", mRowData);

            // Requires the context to be a SurveyActivity for the cast; the result uses request
            // code 1.
            Intent intent = new Intent().setClass(ctx, SurveyQuestionActivity.class);
            ((SurveyActivity) ctx).startActivityForResult(intent, 1);
        }
    };

    @Override
    public View loadView(WeakReference<Context> refContext, WeakReference<BaseListFragment.SurveyPresenterListAdapter> listAdapter, IOnSurveyAction callback) {
        // Weak references, so this presenter does not keep the activity or adapter alive.
        mRefContext = refContext;
        mListAdapter = listAdapter;
        // Inflate the view for the fragment based on layout.
        Context ctx = null;
        if (mRefContext != null) ctx = mRefContext.get();

        // Inflated without a parent; the adapter places the returned view in the list.
        mRowView = LayoutInflater.from(ctx).inflate(R.layout.app_fragment_survey_body_list_frag, null);

        mSelectedImg = (ImageView) mRowView.findViewById(R.id.selectedImage);
        mQuestionTypeBtn = (ImageButton) mRowView.findViewById(R.id.ibQuestionType);
        mDesc = (TextView) mRowView.findViewById(R.id.desc);
        // Wired once; each click reads the tag and mRowData left by the latest dataBind.
        mQuestionTypeBtn.setOnClickListener(mOnClickQuestionTypeBtn);

        return mRowView;
    }


    @Override
    public void dataBind(RowIdOp.RowData listRowData, Boolean selected, int position) {  // can be called with null to blank out the row
        if (mRowView == null) return;  // sanity check

        // INVISIBLE rather than GONE keeps the blanked row's height.
        if (listRowData == null) {
            mRowData = null;
            mRowView.setVisibility(View.INVISIBLE);
            return;
        }

        // Full result row fetched by id; a missing one hides the row the same way as null input.
        mRowData = SurveyResultOp.getRow(listRowData.getRowId());  // Now we can actually bind real data to the view.
        if (mRowData == null) {
            mRowView.setVisibility(View.INVISIBLE);
            return;
        }
        mRowView.setVisibility(View.VISIBLE);

        Context ctx = null;
        if (mRefContext != null) ctx = mRefContext.get();

        // Example: a question that is neither mandatory nor conditional gets whitegrey, while one
        // that is mandatory, conditional or both gets white.
        if (!mRowData.getIsMandatory() && !mRowData.getIsConditional()) {
            mRowView.setBackgroundColor(ctx.getResources().getColor(R.color.whitegrey));            
        } else {            
            mRowView.setBackgroundColor(ctx.getResources().getColor(R.color.white));
        }

        if (mRowData.getIsCompleted()) {
            // Set the header color to green when the row is completed.
            mRowView.findViewById(R.id.rowHeader).setBackgroundColor(ctx.getResources().getColor(R.color.green));
        } else {            
            // Set the header color to grey when the row is not completed.
            mRowView.findViewById(R.id.rowHeader).setBackgroundColor(ctx.getResources().getColor(R.color.actionBarGrey));
        }

        InfoReqOp.InfoReqData infoReqData = mRowData.getOriginalInfoReqData();

        mDesc.setText(infoReqData.getQText());
        // This presenter always shows the sketch icon.
        mQuestionTypeBtn.setImageResource(R.drawable.app_ic_survey_sketch);
        mQuestionTypeBtn.setTag(position);
        // Keeps the button from taking focus, which in a ListView would stop row clicks.
        mQuestionTypeBtn.setFocusable(false);
        mQuestionTypeBtn.setFocusableInTouchMode(false);

        // Unboxes the Boolean selected flag.
        if (selected) {
            mRowView.setSelected(true);
            mSelectedImg.setVisibility(View.VISIBLE);
        } else {
            mRowView.setSelected(false);
            mSelectedImg.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public ImageView getSelected() {
        return mSelectedImg;
    }

    /**
     * Format the datepicker based on sdk.
     *
     * @param view The date picker view.
     */
    public void formatDatePicker(DatePicker view) {
        // setCalendarViewShown exists only from API 11; older devices keep the default picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setCalendarViewShown(false);
        }
    }
}
