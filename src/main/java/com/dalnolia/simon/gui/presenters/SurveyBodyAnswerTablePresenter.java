/*
 * Renders one survey question as a list row and lets the user answer it in place, keeping the
 * stored answer in step with every tap. loadView inflates the row layout once, and dataBind must
 * follow it to load the question's record, restore the answer from its stored XML and rebuild the
 * answer table for the question type. Click listeners created in fillTable edit the shared
 * mCurrentAnswer. Each edit goes through saveCurrentAnswer, which writes the XML back, saves the
 * record and broadcasts a refresh, and the listener then tells the list adapter the row changed.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.InfoReqOp.AnswerData;
import com.dalnolia.app.dao.InfoReqOp.AnswerGiven;
import com.dalnolia.app.dao.InfoReqOp.AnswerUserData;
import com.dalnolia.app.dao.InfoReqOp.AnswerUserTableData;
import com.dalnolia.app.dao.InfoReqOp.InfoReqData;
import com.dalnolia.app.dao.InfoReqOp.InfoReqData.AllowMultipleSelectionType;
import com.dalnolia.app.dao.InfoReqOp.QuestionType;
import com.dalnolia.app.dao.InfoReqOp.TableDataColumn;
import com.dalnolia.app.dao.InfoReqOp.TableDataRow;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyOp.PredefinedSurveyData;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.activities.BaseListFragment;
import com.dalnolia.simon.gui.activities.BaseListFragment.SurveyPresenterListAdapter;
import com.dalnolia.simon.gui.activities.SurveyAnswerValueDialog;
import com.dalnolia.simon.gui.activities.SurveyAnswerValueDialog.IAnswerCallback;
import com.dalnolia.simon.gui.activities.SurveyBodiesActivity;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the inflated row views and the answer state for one bound survey question; one instance is
 * tied to a single row view.
 */
public class SurveyBodyAnswerTablePresenter implements ISurveyListViewPresenter {

	/**
	 * Weak reference so the presenter does not keep the screen alive; each use re-reads it rather
	 * than caching the context.
	 */
	private WeakReference<Context> mRefContext = null;
	/**
	 * Adapter that is told through raiseListItemChanged after every answer edit, so the list can
	 * redraw this row.
	 */
	private WeakReference<BaseListFragment.SurveyPresenterListAdapter> mListAdapter = null;
	/**
	 * Predefined survey data read from the cache; null when nothing was cached, in which case
	 * predefined answers are neither saved nor listed.
	 */
	private List<PredefinedSurveyData> mPredefinedSurveyDataList = null;
	private View mRowView = null;
	private ImageView mSelectedImg = null;
	private ImageView mQuestionTypeImg = null;
	private TextView mDesc = null;
	private ImageButton mInformationButton = null;
	private TableLayout mTableLayout = null;
	/**
	 * Result record of the bound question; it carries the question definition, the stored answer
	 * XML and the mandatory and conditional flags.
	 */
	SurveyResultOp.RowData mRowData = null;
	/**
	 * In-memory answer that every click handler edits and that saveCurrentAnswer serializes. It is
	 * only built from XML while still null, so a later bind keeps the object from an earlier one.
	 */
	private AnswerGiven mCurrentAnswer = null;
	/**
	 * External key of the survey that owns the bound question, used to find that survey's entry in
	 * the predefined data.
	 */
	private String mSurveyExtKey = null;

	/**
	 * Inflates the row layout, looks up the child views that dataBind and fillTable fill in, and
	 * wires the information button. It must run before dataBind, which does nothing while mRowView
	 * is null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View loadView(WeakReference<Context> inContext, WeakReference<SurveyPresenterListAdapter> inListAdapter) {

		mRefContext = inContext;
		mListAdapter = inListAdapter;
		// The cast is unchecked because the cache returns a plain object stored under this key.
		mPredefinedSurveyDataList = (List<PredefinedSurveyData>)CacheStore.get("PredefinedSurveyDataList");
		
		// Inflated with no parent, so the caller decides where the returned view is attached.
		mRowView = LayoutInflater.from(mRefContext != null ? mRefContext.get() : null).inflate(R.layout.survey_body_answer_table,
				null);

		mSelectedImg = (ImageView) mRowView.findViewById(R.id.selectedImage);

		mQuestionTypeImg = (ImageView) mRowView.findViewById(R.id.ivQuestionType);
		mDesc = (TextView) mRowView.findViewById(R.id.desc);
		
		mInformationButton = (ImageButton) mRowView.findViewById(R.id.ibInformation);
		mTableLayout = (TableLayout)mRowView.findViewById(R.id.tableLayout);
		
		mInformationButton.setOnClickListener(mOnClickInformationBtn);
		
		return mRowView;
	}

	/**
	 * Binds a list row: loads the result record, restores the answer, colours the row and header,
	 * applies predefined answers, then rebuilds the answer table. The header is coloured twice,
	 * because savePredefinedAnswers may fill an empty answer between the two checks.
	 */
	@Override
	public void dataBind(RowIdOp.RowData rowData, Boolean isSelected, int position) {
		if (mRowView == null)
			return;

		// A null or unknown row hides the view instead of removing it, so the list keeps its
		// layout.
		if (rowData == null)
		{
			mRowData = null;
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}
		
		mRowData = SurveyResultOp.getRow(rowData.getRowId());
		
		if (mRowData == null) {
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}

		// The survey key is read on every bind because ClosedQuestionNoAnswers lists and
		// predefined answers are matched on it.
		mSurveyExtKey = SurveyOp.getRow(mRowData.getWorkOrderSurveyId()).getExtKey();

		Context context = null;
		if (mRefContext != null){
			context = mRefContext.get();
		}
		
		// Parses the stored XML against the question definition only when no answer object exists
		// yet and something was stored.
		if (mCurrentAnswer == null && !StringUtils.isEmpty(mRowData.getInformationProvided()))
			mCurrentAnswer = AnswerGiven.fromXmlString(mRowData.getOriginalInfoReqData(), mRowData.getInformationProvided());
		
		// Mandatory and conditional questions get a white row; optional ones a light grey one.
		if (mRowData.getIsMandatory() || mRowData.getIsConditional())
			mRowView.setBackgroundColor(context.getResources().getColor(R.color.white));
		else
			mRowView.setBackgroundColor(context.getResources().getColor(R.color.whitegrey));

		InfoReqData req = mRowData.getOriginalInfoReqData();
		mDesc.setText(req.getQText());

		// Tables count as complete by isTableFinished; other types as soon as one answer exists. A
		// complete but empty answer (for example OneChoiceOrNoChoice with nothing ticked) is saved
		// as the empty-answer XML, so "no choice" is recorded as given.
		if(req.getQType() == QuestionType.Table || req.getQType() == QuestionType.ValueTable ? isTableFinished() : mCurrentAnswer.size() != 0)
		{
			mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.green));
			if (mCurrentAnswer.size() == 0)
			{
				String emptyAnswer = mCurrentAnswer.getXmlEmptyAnswer();
				mRowData.setInformationProvided(emptyAnswer);
				mRowData.saveData(true);
			}
		}
		
		// Runs on every bind, but savePredefinedAnswers only writes when the answer is still
		// empty.
		if(mPredefinedSurveyDataList != null)
			savePredefinedAnswers();
		
		// The final header colour uses the same completion rule as above, now including any
		// predefined answer.
		if (req.getQType() == QuestionType.Table || req.getQType() == QuestionType.ValueTable ? isTableFinished() : mCurrentAnswer.size() != 0)
			mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.green)); 
		else
			mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.actionBarGrey));

		// Position is passed along so click handlers can report this row to the adapter.
		fillTable(req,position);
		
		// Only the selection marker is reset for an unselected row; the row's selected state is
		// set but not cleared here.
		if (isSelected) {
			mRowView.setSelected(true);
			mSelectedImg.setVisibility(View.VISIBLE);
		} else {
			mSelectedImg.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Rebuilds the answer area from scratch for the question type. Choice lists get one row per
	 * option, tables a header row plus one row per table row, and ClosedQuestionNoAnswers one row
	 * per predefined domain value. The state of each cell is restored from mCurrentAnswer, and
	 * each cell gets a click handler that edits it.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void fillTable(final InfoReqData infoReq, final int position)
	{
		Context context = null;
		if(mRefContext != null)
			context = mRefContext.get();
		
		// Cleared first because this runs on every bind and would otherwise append a second copy
		// of the table.
		mTableLayout.removeAllViews();
		
		switch (infoReq.getQType()) {
		case CheckList:
		case ClosedQuestion: {
		
			// One inflated option row per possible answer, each wrapped in its own TableRow so the
			// one-choice loop can find it as child 0 of each table child.
			for (int i = 0; i < infoReq.getPossibleAnswers().size(); i++) {
				final AnswerData data = infoReq.getPossibleAnswers().get(i);
				View v = LayoutInflater.from(context).inflate(R.layout.survey_answer_list, null);
				TextView text = (TextView)v.findViewById(R.id.desc);
				text.setText(data.getText());
				
				final TextView id = (TextView)v.findViewById(R.id.rowId);
				final CheckBox cb = (CheckBox)v.findViewById(R.id.checkbox);
				
				final ImageView imgIsEditable = (ImageView)v.findViewById(R.id.ivAnswerType);
				
				final TextView remark = (TextView)v.findViewById(R.id.remark);
				
				// Closed questions show the option id and, for options that allow a remark, an
				// icon for the remark's input format; check lists show a checkbox instead.
				if ( infoReq.getQType() == QuestionType.ClosedQuestion ) {
					cb.setVisibility(View.GONE);
					id.setVisibility(View.VISIBLE);
					
					if ( data.getAllowRemark() != null && data.getAllowRemark() == true ) {
						imgIsEditable.setVisibility(View.VISIBLE);
						if(data.getFormat() != null){
							switch (data.getFormat().getFormatType()) {
							case Numeric:
								imgIsEditable.setImageDrawable(context.getResources().getDrawable(R.drawable.format_numeric));
								break;
							case Character:
								imgIsEditable.setImageDrawable(context.getResources().getDrawable(R.drawable.format_character));
								break;
							case Date:
								imgIsEditable.setImageDrawable(context.getResources().getDrawable(R.drawable.format_date));
								break;
							case DateTime:
								imgIsEditable.setImageDrawable(context.getResources().getDrawable(R.drawable.format_datetime));
								break;
							}
						}
					}
					
					mQuestionTypeImg.setImageResource(R.drawable.surveyclosedquestion);
				}
				else{
					id.setVisibility(View.GONE);
					imgIsEditable.setVisibility(View.GONE);
					cb.setVisibility(View.VISIBLE);
					
					mQuestionTypeImg.setImageResource(R.drawable.surveychecklist);
				}
				
				// The separator is hidden under the last option only.
				if(i == infoReq.getPossibleAnswers().size() - 1)
				{
					v.findViewById(R.id.seperator).setVisibility(View.INVISIBLE);
				}
				else{
					v.findViewById(R.id.seperator).setVisibility(View.VISIBLE);
				}
				
				// Toggles an option. The option view's tag holds its selected flag (null counts as
				// unselected). Deselecting removes the stored answer right away; selecting stores
				// a new one, possibly after a value dialog.
				v.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) {
						
						boolean isChecked = false;
						if(v.getTag() != null)
							isChecked = (boolean)v.getTag();
						
						RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.layout);
						
						Context context = null;
						if(mRefContext != null)
							context = mRefContext.get();
						
						// Removal is found by the option's text, so the answer key need not be
						// known here.
						if(isChecked){
							int idInt = mCurrentAnswer.getId(data.getText());
							mCurrentAnswer.removeAnswer(idInt);
							saveCurrentAnswer(isTableFinished());
							
							v.setTag(false);
						}
						else{
							v.setTag(true);
						}
						
						// For OneChoice, every other option that is flagged selected is cleared
						// visually: tag false, checkbox off, white background.
						if(infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.OneChoice)
						{
							for(int i=0;i<mTableLayout.getChildCount();i++)
							{
								// Child 0 of each TableRow is the option view built above.
								View view = ((TableRow)mTableLayout.getChildAt(i)).getChildAt(0);
								if(!view.equals(v))
								{
									boolean viewChecked = false;
									if(view.getTag() != null)
										viewChecked = (boolean)view.getTag();
									
									if(viewChecked){
										view.setTag(false);
										((CheckBox)view.findViewById(R.id.checkbox)).setChecked(false);
										int color = Color.WHITE;
										RelativeLayout layoutLst = (RelativeLayout)view.findViewById(R.id.layout);
										layoutLst.setBackgroundColor(color);
									}
								}
							}
						}
						
						
						// Selecting an option. With SeveralChoices types each choice keeps its own
						// key, an existing id or else the option's row id; any other selection
						// type stores at key 0, which replaces the previous choice.
						if(!isChecked){
							int idInt = mCurrentAnswer.getId(data.getText());
							// Options that allow a remark on a closed question first ask for a
							// value; the answer is stored only from the dialog callback.
							if(data.getAllowRemark() != null && data.getAllowRemark() == true && infoReq.getQType() == QuestionType.ClosedQuestion){
								
								// Existing user data pre-fills the dialog when the option already
								// has an answer.
								AnswerUserData answerData = (AnswerUserData)mCurrentAnswer.getAnswer(idInt);
								String[] userData = null;
								if(answerData != null)
									userData = answerData.getUserData();
								
								Context alertContext = null;
								if(mRefContext != null){
									alertContext = mRefContext.get();
								}
								
								SurveyAnswerValueDialog dialog = new SurveyAnswerValueDialog(alertContext, data.getFormat(), new IAnswerCallback(){

									@Override
									public void processAnswerGiven(String... answerGiven) {
										AnswerUserData answerUserData = new AnswerUserData();
										answerUserData.setOriginalText(data.getText());
										answerUserData.setOriginalExtKey(data.getExtKey());
										
										// A non-empty value is stored and shown as a remark
										// formatted by the option's format: Numeric joins two
										// parts with a comma, so "12" and "5" show as "12,5". An
										// empty result hides the remark but still stores the
										// answer.
										if(answerGiven != null && answerGiven.length > 0)
										{
											answerUserData.setUserData(answerGiven);
											remark.setVisibility(View.VISIBLE);
											
											switch (data.getFormat().getFormatType()) {
											case Numeric:
												if(answerGiven.length > 1)
													remark.setText(answerGiven[0] + "," + answerGiven[1]);
												else
													remark.setText(answerGiven[0]);
												break;
											case Character:
												remark.setText(answerGiven[0]);
												break;
											case Date:
												remark.setText(DateOp.uiFormatDateWithDayOfWeek(DateOp.getDateValue(answerGiven[0])));
												break;
											case DateTime:
												remark.setText(DateOp.uiFormatDateTimeStringWithDayOfWeek(DateOp.toXmlString(DateOp.getDateValue(answerGiven[0]))));
												break;
											}
										}
										else
											remark.setVisibility(View.INVISIBLE);
										
										if(infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.SeveralChoices
											|| infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.SeveralChoicesOrNoChoice)
											mCurrentAnswer.putAnswer(idInt != -1 ? idInt : data.getRowId(), answerUserData);
										else
											mCurrentAnswer.putAnswer(0, answerUserData);
										
										saveCurrentAnswer(true);
										
									}}, userData);
								
								dialog.setTitle(data.getText());
							}
							else{
								// Options without a remark are stored immediately with the option
								// text and external key, and no user data.
								AnswerUserData answerUserData = new AnswerUserData();
								answerUserData.setOriginalText(data.getText());
								answerUserData.setOriginalExtKey(data.getExtKey());
								
								if(infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.SeveralChoices
									|| infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.SeveralChoicesOrNoChoice)
									mCurrentAnswer.putAnswer(idInt != -1 ? idInt : data.getRowId(), answerUserData);
								else
									mCurrentAnswer.putAnswer(0, answerUserData);
								
								saveCurrentAnswer(true);

								Context notNullContext = null;
								if(mRefContext != null)
									notNullContext = mRefContext.get();
								
								// Header goes grey when no answer is left, green otherwise.
								if(mCurrentAnswer.size() == 0)
								{
									mRowView.findViewById(R.id.rowHeader).setBackgroundColor(notNullContext.getResources().getColor(R.color.actionBarGrey)); 
								}
								else
								{
									mRowView.findViewById(R.id.rowHeader).setBackgroundColor(notNullContext.getResources().getColor(R.color.green)); 
								}
							}
						
							
						}
						
						// Runs for both selecting and deselecting; the header colour follows
						// whether any answer remains.
						Context notNullContext = null;
						if(mRefContext != null)
							notNullContext = mRefContext.get();
						
						if(mCurrentAnswer.size() == 0)
						{
							mRowView.findViewById(R.id.rowHeader).setBackgroundColor(notNullContext.getResources().getColor(R.color.actionBarGrey)); 
						}
						else
						{
							mRowView.findViewById(R.id.rowHeader).setBackgroundColor(notNullContext.getResources().getColor(R.color.green)); 
						}
						
						// Errors from the adapter notification are printed and swallowed so a
						// failed redraw does not undo the saved answer.
						if(mListAdapter != null)
						{
							try
							{
								SurveyPresenterListAdapter listAdapter = mListAdapter.get();
								if(listAdapter != null)
									listAdapter.raiseListItemChanged(position, getSelected(), mRowView.getTop());
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}});
				
				// Restores each option from the current answer: present means tag true, checkbox
				// ticked and the selection colour.
				if(mCurrentAnswer != null)
				{
					int idInt = mCurrentAnswer.getId(data.getText());
					RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.layout);
					if(idInt != -1)
					{
						v.setTag(true);
						cb.setChecked(true);
						
						
						Context notNullContext = null;
						if(mRefContext != null)
							notNullContext = mRefContext.get();

						layout.setBackgroundColor(notNullContext.getResources().getColor(R.color.surveyselection));
						
						AnswerUserData answerData = (AnswerUserData)mCurrentAnswer.getAnswer(idInt);
						String[] userData = null;
						if(answerData != null)
							userData = answerData.getUserData();
						
						// Only answers carrying user data on an option with a format show a remark.
						// The format decides how it is rendered, as in the dialog callback.
						if(userData != null && data.getFormat() != null)
						{
							remark.setVisibility(View.VISIBLE);
							switch (data.getFormat().getFormatType()) {
								case Numeric:
									if(userData.length > 1)
										remark.setText(userData[0] + "," + userData[1]);
									else
										remark.setText(userData[0]);
									break;
								case Character:
									remark.setText(userData[0]);
									break;
								case Date:
									remark.setText(DateOp.uiFormatDateWithDayOfWeek(DateOp.getDateValue(userData[0])));
									break;
								case DateTime:
									remark.setText(DateOp.uiFormatDateTimeStringWithDayOfWeek(DateOp.toXmlString(DateOp.getDateValue(userData[0]))));
									break;
							}
						}
						else
							remark.setVisibility(View.INVISIBLE);
					}
					else
					{
						// Options not in the answer are reset, since a reused view could carry an
						// old state.
						v.setTag(false);
						cb.setChecked(false);
						layout.setBackgroundColor(Color.WHITE);
					
					}
				}
				
				// TableRow is created with the possibly null context read above.
				TableRow row = new TableRow(context);
				row.addView(v);
				mTableLayout.addView(row);
			}
			break;
		}

		case ValueTable:
		case Table: 
		{
			// ValueTable gets its own icon; Table shares the check list icon.
			if ( infoReq.getQType() == QuestionType.ValueTable ) {
				mQuestionTypeImg.setImageResource(R.drawable.surveytable);
			}
			else{
				mQuestionTypeImg.setImageResource(R.drawable.surveychecklist);
			}
			
			final List<TableDataColumn> Columns = infoReq.getTableDefinition().getTableColumns();
			final List<TableDataRow> Rows = infoReq.getTableDefinition().getTableRows();

			// erste Zeile: Spaltenüberschriften
			TableRow firstRow = new TableRow(context);
			firstRow.setGravity(17);

			// An empty first cell keeps column headers aligned above the value cells, past the row
			// header column.
			View emptyView = new View(context);
			firstRow.addView(emptyView);
			
			for (int i = 0; i < Columns.size(); i++) {
				View v  = LayoutInflater.from(context).inflate(R.layout.table_layout_columntext, null);
				TextView ColumnTextView = (TextView)v.findViewById(R.id.text);
				TableDataColumn tdc = Columns.get(i);
				ColumnTextView.setText(tdc.getText());
				
				firstRow.addView(v);
			}
			mTableLayout.addView(firstRow);

			// jede weitere Zeile: Zeilenüberschrift, dann pro
			// Spalte eine Checkbox oder für Value Tables ein Image Button
			for (final TableDataRow dataRow : Rows) {
				// In every later row, cell 0 is the row header, so a value cell for column i sits
				// at child index i+1.
				TableRow row = new TableRow(context);
				
				row.setGravity(17);
				
				View v = LayoutInflater.from(context).inflate(R.layout.table_layout_text, null);
				TextView rowTextView = (TextView)v.findViewById(R.id.text);
				rowTextView.setText(dataRow.getText());
				row.addView(v);
				
				for (int i = 0; i < Columns.size(); i++) {
					// ValueTable cells get an image button showing the column's input format;
					// Table cells get a checkbox.
					if (infoReq.getQType() == QuestionType.ValueTable) {
						View view = LayoutInflater.from(context).inflate(R.layout.table_layout_entry, null);
						view.findViewById(R.id.checkbox).setVisibility(View.GONE);
						final ImageButton btn = (ImageButton)view.findViewById(R.id.ibType);
						btn.setVisibility(View.VISIBLE);
						
						switch (Columns.get(i).getFormat().getFormatType()) {
						case Numeric:
							btn.setImageResource(R.drawable.format_numeric);
							break;
						case Character:
							btn.setImageResource(R.drawable.format_character);
							break;
						case Date:
							btn.setImageResource(R.drawable.format_date);
							break;
						case DateTime:
							btn.setImageResource(R.drawable.format_datetime);
							break;
						}
						
						// Row id and column index are stored on the button so the shared listener
						// knows its cell.
						btn.setTag(R.id.TAG_ROW_ID, dataRow.getRowId());
						btn.setTag(R.id.TAG_COLUMN_ID, i);

						btn.setOnClickListener( new OnClickListener() {

							@Override
							public void onClick(View v) 
							{
								// The tags hold boxed integers that are unboxed here. The row id
								// is also used as an index into Rows, so row ids are expected to
								// match list positions starting at zero.
								final int RowId = (int)v.getTag(R.id.TAG_ROW_ID);
								final int ColumnId = (int)v.getTag(R.id.TAG_COLUMN_ID);
								
								// Antworten werden zeilenweise über alle Spalten durchnummeriert
								int answerId = Columns.size()*RowId+ColumnId;
								
								// Example: with 3 columns, row 2 and column 1 give answer id 7.
								AnswerUserTableData answerUserData = (AnswerUserTableData)mCurrentAnswer.getAnswer(answerId);
								
								String[] userData = null;
								if(answerUserData != null)
									userData = answerUserData.getUserData();
								
								Context alertContext = null;
								if(mRefContext != null){
									alertContext = mRefContext.get();
								}
								
								// The dialog is opened with the column's format and the cell's
								// current values.
								SurveyAnswerValueDialog dialog = new SurveyAnswerValueDialog(alertContext, Columns.get(ColumnId).getFormat(), new IAnswerCallback() {
									
									@Override
									public void processAnswerGiven(String... answerGiven) {
										// A null result means no value was given and nothing
										// changes; any other result replaces the whole cell
										// answer.
										if(answerGiven != null)
										{
											AnswerUserTableData answerUserTableData = new AnswerUserTableData();
											answerUserTableData.setRowText(Rows.get(RowId).getText());
											answerUserTableData.setRowExtKey(Rows.get(RowId).getExtKey());
											answerUserTableData.setColumnText(Columns.get(ColumnId).getText());
											answerUserTableData.setColumnExtKey(Columns.get(ColumnId).getExtKey());
											answerUserTableData.setUserData(answerGiven);
											
											Context notNullContext = null;
											if(mRefContext != null)
												notNullContext = mRefContext.get();
											
											// Marks the button as edited at once, without waiting
											// for the next rebind.
											btn.setBackgroundColor(notNullContext.getResources().getColor(R.color.actionBarGrey)); 
											
											mCurrentAnswer.putAnswer(answerId, answerUserTableData);
											// The table's completion state is passed as the flag
											// to saveData.
											saveCurrentAnswer(isTableFinished());
											
											if(mListAdapter != null)
												try
												{
													SurveyPresenterListAdapter listAdapter = mListAdapter.get();
													if(listAdapter != null)
														listAdapter.raiseListItemChanged(position, getSelected(), mRowView.getTop());
												}
												catch(Exception e)
												{
													e.printStackTrace();
												}		
										}
									}
								}, userData);
								dialog.setTitle(Rows.get(RowId).getText() + "; " + Columns.get(ColumnId).getText());
							}
						});
						
						// Same key as the click handler: row id times column count plus column
						// index.
						Object answerObj = mCurrentAnswer.getAnswer(dataRow.getRowId()*Columns.size() + i);
						
						// Filled cells show the selected background and a short text of the stored
						// value.
						if(answerObj != null && answerObj instanceof AnswerUserTableData)
						{
							btn.setBackgroundResource(R.drawable.table_value_selected);
							
							TextView textAnswer = (TextView)view.findViewById(R.id.textAnswer);
							if(textAnswer != null)
							{
								AnswerUserTableData answerUserTableData = (AnswerUserTableData)answerObj;
								
								String[] userData = answerUserTableData.getUserData();
								
								if(userData != null && userData.length > 0)
								{
									StringBuilder sb = new StringBuilder();
									
									// Two parts are read as a whole and a fraction part: "12" and
									// "5" show as "12.5", and an empty first part shows as "0", so
									// "" and "5" show as "0.5".
									if(userData.length > 1)
									{										
										if(userData[0]!= null && userData[0].length() > 0)
											sb.append(userData[0]);
										else
											sb.append("0");
										
										if(userData[1]!= null && userData[1].length() > 0)
											sb.append(".").append(userData[1]);
									}
									else if(userData[0]!= null && userData[0].length() > 0)
									{
										// A value that parses as a date has its "T" separator
										// turned into a line break, putting date and time on two
										// lines in the cell.
										if(DateOp.getDateValue(userData[0]) != null)
											sb.append(userData[0].replace("T", System.getProperty("line.separator")));
										else
											sb.append(userData[0]);
									}
								
									textAnswer.setVisibility(View.VISIBLE);
									textAnswer.setText(sb.toString());
								}				
							}
						}
						else
							btn.setBackgroundResource(R.drawable.table_value_default);
						
						row.addView(view);
					} else {
						// Plain Table cells toggle a checkbox; the selected flag lives in the
						// TAG_SELECTED_ID tag.
						View view = LayoutInflater.from(context).inflate( R.layout.table_layout_entry, null);
						view.findViewById(R.id.ibType).setVisibility(View.GONE);
						final CheckBox cb = (CheckBox)view.findViewById(R.id.checkbox);
						cb.setVisibility(View.VISIBLE);
						view.setOnClickListener(new OnClickListener() 
						{
							@Override
							public void onClick(View view) {
								
								// Tags are set after the listener is attached but before the view
								// can be clicked.
								int RowId = (int)view.getTag(R.id.TAG_ROW_ID);
								int ColumnId = (int)view.getTag(R.id.TAG_COLUMN_ID);
								
								boolean isChecked = false;
								if(view.getTag(R.id.TAG_SELECTED_ID) != null)
									isChecked = (boolean)view.getTag(R.id.TAG_SELECTED_ID);
								
								
								// Unticking finds the stored answer by row and column text and
								// removes it.
								if(isChecked)
								{
									int idInt = mCurrentAnswer.getIdForTable(Rows.get(RowId).getText(), Columns.get(ColumnId).getText());
									mCurrentAnswer.removeAnswer(idInt);
									saveCurrentAnswer(isTableFinished());
									
									view.setTag(R.id.TAG_SELECTED_ID, false);
									cb.setChecked(false);
								}
								else
								{
									view.setTag(R.id.TAG_SELECTED_ID, true);
									cb.setChecked(true);
								}
								
								// For one-choice types, ticking a cell unticks every other ticked
								// cell in the same row and removes their answers.
								if(infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.OneChoice 
									|| infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.OneChoiceOrNoChoice)
								{
									// Child 0 of the table is the header row, hence the +1.
									TableRow viewGroup = (TableRow)mTableLayout.getChildAt(RowId+1);
									// Starts at 1 to skip the row header cell, so cell i belongs
									// to column i-1.
									for(int i = 1; i< viewGroup.getChildCount(); i++)
									{
										View elem = viewGroup.getChildAt(i);
										if(!elem.equals(view))
										{
											boolean elemChecked = false;
											if(elem.getTag(R.id.TAG_SELECTED_ID) != null)
												elemChecked = (boolean)elem.getTag(R.id.TAG_SELECTED_ID);
											
											 
											if(elemChecked)
											{
												elem.setTag(R.id.TAG_SELECTED_ID, false);
												CheckBox other_cb = (CheckBox) elem.findViewById(R.id.checkbox);
												other_cb.setChecked(false);
												
												
												int idInt = mCurrentAnswer.getIdForTable(Rows.get(RowId).getText(), Columns.get(i-1).getText());
												mCurrentAnswer.removeAnswer(idInt);
												saveCurrentAnswer(isTableFinished());
											}
										}
									}
								}
								
								// Ticking stores a new table answer under the row-major id, the
								// same formula the value table uses.
								if(!isChecked)
								{

									int answerId = Columns.size()*RowId+ColumnId;
									
									AnswerUserTableData answerUserTableData = new AnswerUserTableData();
									answerUserTableData.setRowText(Rows.get(RowId).getText());
									answerUserTableData.setRowExtKey(Rows.get(RowId).getExtKey());
									answerUserTableData.setColumnText(Columns.get(ColumnId).getText());
									answerUserTableData.setColumnExtKey(Columns.get(ColumnId).getExtKey());
									
									mCurrentAnswer.putAnswer(answerId, answerUserTableData);
									saveCurrentAnswer(isTableFinished());
								}
								
								Context notNullContext = null;
								if(mRefContext != null)
									notNullContext = mRefContext.get();
									
								// Header turns green only when isTableFinished reports the table
								// complete.
								boolean isFinished = isTableFinished();
									
								if(!isFinished)
								{
									mRowView.findViewById(R.id.rowHeader).setBackgroundColor(notNullContext.getResources().getColor(R.color.actionBarGrey)); 
								}
								else
								{
									mRowView.findViewById(R.id.rowHeader).setBackgroundColor(notNullContext.getResources().getColor(R.color.green)); 
								}
								
								if(mListAdapter != null)
									try
									{
										SurveyPresenterListAdapter listAdapter = mListAdapter.get();
										if(listAdapter != null)
											listAdapter.raiseListItemChanged(position, getSelected(), mRowView.getTop());
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
							}
						});
						view.setTag(R.id.TAG_ROW_ID, dataRow.getRowId());
						view.setTag(R.id.TAG_COLUMN_ID, i);
						row.addView(view);
						
						// Restores the tick by looking up the answer by row and column text.
						if(mCurrentAnswer !=null){
							if(mCurrentAnswer.getIdForTable(dataRow.getText(), Columns.get(i).getText()) != -1)
							{
								view.setTag(R.id.TAG_SELECTED_ID, true);
								cb.setChecked(true);
							}
							else
							{
								view.setTag(R.id.TAG_SELECTED_ID, false);
								cb.setChecked(false);
							}
						}
					}
				}
				mTableLayout.addView(row);
			}
			break;			
		}
		
		// Lists the predefined domain values of this question as single-choice options; nothing is
		// shown unless predefined data exists for the survey and question.
		case ClosedQuestionNoAnswers:
		
			mTableLayout.setStretchAllColumns(true);
			
			mQuestionTypeImg.setImageResource(R.drawable.surveyclosedquestionnoanswers);
			
			if(mPredefinedSurveyDataList != null)
			for(SurveyOp.PredefinedSurveyData row : mPredefinedSurveyDataList)
			{
				// Surveys are matched by external key, then questions by the question's original
				// external key.
				if(row.getSurveyExtKey().equals(mSurveyExtKey))
				{
					for(PredefinedSurveyData.PredefinedQuestionData data : row.getPredefinedQuestions())
					{
						if(data.getQuestionExtKey().equals(mRowData.getOriginalExtKey()))
						{
							for(int i=0;i<data.getDomainValues().size();i++)
							{
								final PredefinedSurveyData.PredefinedQuestionData.DomainValue dataRow = data.getDomainValues().get(i);
								
								View view = LayoutInflater.from(context).inflate(R.layout.survey_answer_list, null);
								TextView text = (TextView)view.findViewById(R.id.desc);
								text.setText(dataRow.getDomainValueDescription());
								
								// Separator hidden only under the last domain value.
								if(i == data.getDomainValues().size() - 1)
								{
									view.findViewById(R.id.seperator).setVisibility(View.INVISIBLE);
								}
								else{
									view.findViewById(R.id.seperator).setVisibility(View.VISIBLE);
								}
								
								view.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View v) {
										
										boolean isChecked = false;
										if(v.getTag() != null)
											isChecked = (boolean)v.getTag();
										
										RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.layout);
										
										// Tapping always selects; tapping a selected value again
										// leaves it selected.
										if(!isChecked){
											v.setTag(true);
										}

										// Clears the flag and background of every other selected
										// value, since only one can be chosen.
										for(int i=0;i<mTableLayout.getChildCount();i++)
										{
											View view = ((TableRow)mTableLayout.getChildAt(i)).getChildAt(0);
											if(!view.equals(v))
											{
												boolean viewChecked = false;
												if(view.getTag() != null)
													viewChecked = (boolean)view.getTag();
												
												if(viewChecked){
													view.setTag(false);
													int color = Color.WHITE;
													RelativeLayout layoutLst = (RelativeLayout)view.findViewById(R.id.layout);
													layoutLst.setBackgroundColor(color);
												}
											}
										}
										
										// The description is stored as text and the domain value
										// id as the external key, at key 0, replacing any earlier
										// choice.
										AnswerUserData answerData = new AnswerUserData();
										answerData.setOriginalText(dataRow.getDomainValueDescription());
										answerData.setOriginalExtKey(dataRow.getDomainValueId());
										
										mCurrentAnswer.putAnswer(0, answerData);
										saveCurrentAnswer(true);
										
										if(mListAdapter != null)
											try
											{
												SurveyPresenterListAdapter listAdapter = mListAdapter.get();
												if(listAdapter != null)
													listAdapter.raiseListItemChanged(position, getSelected(), mRowView.getTop());
											}
											catch(Exception e)
											{
												e.printStackTrace();
											}
									}});
								
								// A value counts as chosen when the current answer contains its
								// description.
								if(mCurrentAnswer != null )
								{
									int idInt = mCurrentAnswer.getId(dataRow.getDomainValueDescription());
									RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.layout);
									
									if(idInt != -1)
									{
										view.setTag(true);
										
										int color = context.getResources().getColor(R.color.surveyselection);
										layout.setBackgroundColor(color);
									}
									else
									{
										view.setTag(false);
										layout.setBackgroundColor(Color.WHITE);
									}
								}

								TableRow row2 = new TableRow(context);
								row2.addView(view);
								mTableLayout.addView(row2);
							}
							
							// Stops after the first matching question; the loop over surveys still
							// continues.
							break;
						}
					}
				}
			}
			
			break;
		}
	}
	
	/**
	 * Returns the selection marker, which is also handed to the adapter on every change.
	 */
	@Override
	public ImageView getSelected() {
		return mSelectedImg;
	}
	
	/**
	 * Persists mCurrentAnswer: an empty answer becomes the empty-answer XML, any other is
	 * serialized for the question type. The flag goes straight to saveData. A refresh broadcast
	 * follows, so the surrounding screen can update.
	 */
	private void saveCurrentAnswer(boolean performSurveyEvents)
	{
		final String xmlString = mCurrentAnswer.size() == 0 ? mCurrentAnswer.getXmlEmptyAnswer() : mCurrentAnswer.toXmlString(mRowData.getOriginalInfoReqData().getQType());
		mRowData.setInformationProvided(xmlString);
		mRowData.saveData(performSurveyEvents);
		
		Context context = null;
		if(mRefContext != null)
			context = mRefContext.get();
		
		final Intent mIntent = new Intent(SurveyBodiesActivity.EVENT_REFRESH_VIEW);
		LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
	}
	
	/**
	 * Decides whether the question counts as complete for its selection type. OrNoChoice types are
	 * always complete. OneChoice and SeveralChoices need an answer in every table row, or at least
	 * one answer outside tables. AllValues needs every cell filled, and AllValuesOrNoValue accepts
	 * none at all as well. Any other type, including null, counts as complete.
	 */
	private boolean isTableFinished()
	{
		AllowMultipleSelectionType selectionType = mRowData.getOriginalInfoReqData().getAllowMultipleAnswersType();
		if(selectionType == AllowMultipleSelectionType.OneChoiceOrNoChoice || selectionType == AllowMultipleSelectionType.SeveralChoicesOrNoChoice)
			return true;
		else if(selectionType == AllowMultipleSelectionType.OneChoice || selectionType == AllowMultipleSelectionType.SeveralChoices){
			
			if(mRowData.getOriginalInfoReqData().getQType() == QuestionType.Table || mRowData.getOriginalInfoReqData().getQType() == QuestionType.ValueTable)
			{
				// jede Zeile braucht mindestens eine Antwort
				boolean isFinished = true;
				// Once a row without an answer is found the result stays false; the loop runs to
				// the end without breaking.
				for(TableDataRow rowData : mRowData.getOriginalInfoReqData().getTableDefinition().getTableRows())
				{
					if(!isFinished || !mCurrentAnswer.containsRowAnswer(rowData.getText()))
						isFinished = false;
				}
				return isFinished;
			}
			else
				return mCurrentAnswer.size() >= 1;
		}
		else if(selectionType == AllowMultipleSelectionType.AllValues ||  selectionType == AllowMultipleSelectionType.AllValuesOrNoValue)
		{
			if(mCurrentAnswer.size() == 0 && selectionType == AllowMultipleSelectionType.AllValuesOrNoValue)
				return true;
			
			// Every cell must be answered: 2 rows and 3 columns need exactly 6 answers, and 5 or 7
			// both fail.
			if(mCurrentAnswer.size() != mRowData.getOriginalInfoReqData().getTableDefinition().getTableRows().size()* mRowData.getOriginalInfoReqData().getTableDefinition().getTableColumns().size())
				return false;
			else
				return true;
		}
		
		return true;
	}
	
	/**
	 * Fills an empty answer with the predefined answer configured for this survey and question,
	 * then saves it and refreshes the activity's options menu.
	 */
	private void savePredefinedAnswers()
	{
		for(PredefinedSurveyData row : mPredefinedSurveyDataList)
		{
			if(row.getSurveyExtKey().equals(mSurveyExtKey))
			{
				for(PredefinedSurveyData.PredefinedQuestionData data : row.getPredefinedQuestions())
				{
					if(data.getQuestionExtKey().equals(mRowData.getOriginalExtKey()))
					{
						// Applies only to an empty answer, so user input is never overwritten and
						// a second bind does not store it again.
						if(mCurrentAnswer.size() == 0 && !data.getPredefinedAnswer().isEmpty())
						{
							// The predefined text is stored both as the answer text and as its
							// user data, under the question's own external key.
							AnswerUserData answerUserData = new AnswerUserData();
							answerUserData.setOriginalText(data.getPredefinedAnswer());
							answerUserData.setOriginalExtKey(data.getQuestionExtKey());
							answerUserData.setUserData(data.getPredefinedAnswer());
							
							// Key 0 is used as for single-choice answers.
							mCurrentAnswer.putAnswer(0, answerUserData);
							
							final String xmlString = mCurrentAnswer.size() == 0 ? mCurrentAnswer.getXmlEmptyAnswer() : mCurrentAnswer.toXmlString(mRowData.getOriginalInfoReqData().getQType());
							mRowData.setInformationProvided(xmlString);
							mRowData.saveData(true);
							
							// The context is cast to SurveyBodiesActivity, so this presenter must
							// be used from that activity.
							Context notNullContext = null;
							if(mRefContext != null)
								notNullContext = mRefContext.get();
							
							((SurveyBodiesActivity)notNullContext).invalidateOptionsMenu();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Hides the calendar beside the date spinners; that setter only exists from Honeycomb on,
	 * hence the version check.
	 */
	public void formatDatePicker(DatePicker datePicker)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
			datePicker.setCalendarViewShown(false);
        }
	}

	/**
	 * Shows a dialog describing the bound question: whether it is mandatory, conditional or
	 * optional, its question type and, when set, its selection type, all as translated text.
	 */
	private final OnClickListener mOnClickInformationBtn = new OnClickListener(){
		@Override
		public void onClick(View v) 
		{
			// Counts the tap as user activity for the auto-logoff timer, even when no question is
			// bound.
			AutoLogoffService.setTouchTimestamp();
			
			if(mRowData == null)
				return;
			
			Context context = null;
			
			if(mRefContext != null){
				context = mRefContext.get();
			}
			
			if(context != null)
			{
				final CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(context);
				builder.setTitle(AppPreferences.getTranslation("Information"));
				
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View dialogView =  inflater.inflate(R.layout.survey_information_dialog, null);
				
				builder.setNegativeButton(AppPreferences.getTranslation("Close"),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				
				// Mandatory wins over conditional; a question that is neither is optional.
				String type = "optional";
				
				if(mRowData.getIsMandatory())
					type = "mandatory";
				else if(mRowData.getIsConditional())
					type = "conditional";
				
				TextView completionType = (TextView)dialogView.findViewById(R.id.completionType);
				completionType.setText(AppPreferences.getTranslation("This question is") + " " + AppPreferences.getTranslation(type));
				
				TextView questionType = (TextView)dialogView.findViewById(R.id.questionType);
				questionType.setText(AppPreferences.getTranslation(mRowData.getOriginalInfoReqData().getQType().toString()));
				
				AllowMultipleSelectionType selectionType = mRowData.getOriginalInfoReqData().getAllowMultipleAnswersType();
				TextView choiceType = (TextView)dialogView.findViewById(R.id.choiceType);
				
				// Choice type and its divider stay hidden for questions without a selection type.
				if(selectionType != null){
					choiceType.setVisibility(View.VISIBLE);
					choiceType.setText(AppPreferences.getTranslation(selectionType.toString()));
					dialogView.findViewById(R.id.devider).setVisibility(View.VISIBLE);
				}
				
				builder.setView(dialogView);
				builder.create().show();
			}
		}};
}
