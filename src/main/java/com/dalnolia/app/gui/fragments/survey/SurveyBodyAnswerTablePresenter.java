/*
 * Shows one survey question as a list row and keeps the user's answer in step with taps on it.
 * loadView inflates the row layout once and caches its child views. dataBind is then called for
 * each list position: it loads the stored result row, parses its XML answer into mCurrentAnswer
 * and rebuilds the table through fillTable. Closed and check-list questions become one tappable
 * row per possible answer, while Table and ValueTable questions become a grid of checkboxes or
 * value buttons. Each edit goes through saveCurrentAnswer, which writes mCurrentAnswer back to the
 * row data, while isTableFinished decides whether the header turns green.
 */
package com.dalnolia.app.gui.fragments.survey;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.InfoReqOp.AnswerData;
import com.dalnolia.app.dao.InfoReqOp.AnswerFormatType;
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
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.gui.activities.SurveyActivity;
import com.dalnolia.app.gui.fragments.MainOverlayFragment.OverlayBundleKeys;
import com.dalnolia.app.gui.fragments.MainOverlayFragment.OverlayDialogSizes;
import com.dalnolia.app.gui.fragments.survey.BaseListFragment.SurveyPresenterListAdapter;
import com.dalnolia.app.gui.fragments.survey.interfaces.IOnSurveyAction;
import com.dalnolia.app.gui.fragments.survey.interfaces.IOnSurveyAction.SurveyActionType;
import com.dalnolia.app.gui.fragments.survey.interfaces.IOnSurveyAction.SurveyBundleKeys;
import com.dalnolia.app.gui.fragments.survey.interfaces.ISurveyListViewPresenter;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Reused presenter whose fields hold the views of the inflated row and the state of the question
 * bound last, so each dataBind call replaces them and every click listener reads the current
 * values.
 */
public class SurveyBodyAnswerTablePresenter implements ISurveyListViewPresenter {

	// region members
	private WeakReference<Context> mRefContext = null;
	/**
	 * Held weakly and checked for null before use; after a tap the adapter is told that the item
	 * changed.
	 */
	private WeakReference<SurveyPresenterListAdapter> mListAdapter = null;
	/**
	 * Stays null until loadView runs, and dataBind returns at once while it is null.
	 */
	private View mRowView = null;
	private ImageView mSelectedImg = null;
	private ImageView mQuestionTypeImg = null;
	private TextView mDesc = null;
	private TableLayout mTableLayout = null;
	/**
	 * Receives dialog-opening and refresh requests through notifyParent; each listener skips the
	 * call when the reference has been cleared.
	 */
	WeakReference<IOnSurveyAction> mParentController;
	/**
	 * Result row of the bound question, set in dataBind and read later by the click listeners and
	 * by saveCurrentAnswer.
	 */
	SurveyResultOp.RowData mRowData = null;
	/**
	 * Parsed answer being edited; the listeners change it in place and saveCurrentAnswer turns it
	 * back into XML.
	 */
	private AnswerGiven mCurrentAnswer = null;
	/**
	 * Looked up through the survey row in dataBind on each bind.
	 */
	private String mSurveyExtKey = null;
	
	// endregion

	// region interface implementation
	@Override
	public View loadView(WeakReference<Context> refContext,
			WeakReference<SurveyPresenterListAdapter> listAdapter,
			IOnSurveyAction parentController) {

		// cache information
		mRefContext = refContext;
		// Both references are stored without being dereferenced, so a cleared context surfaces
		// only when a later call reads it.
		mListAdapter = listAdapter;

		// get views
		LayoutInflater inflater = LayoutInflater.from(mRefContext == null ? null : mRefContext.get());
		// Inflated with no parent root; the caller attaches the returned view to the list.
		mRowView = inflater.inflate(R.layout.app_fragment_survey_body_answer_table, null);
		mSelectedImg = (ImageView) mRowView.findViewById(R.id.selectedImage);
		mQuestionTypeImg = (ImageView) mRowView.findViewById(R.id.ivQuestionType);
		mDesc = (TextView) mRowView.findViewById(R.id.desc);
		mTableLayout = (TableLayout) mRowView.findViewById(R.id.tableLayout);
		
		// cache parent view
		mParentController = new WeakReference<IOnSurveyAction>(parentController);

		// The adapter places this view in the list and later binds data to it through dataBind.
		return mRowView;
	}

    @Override
	public void dataBind(RowIdOp.RowData rowData, Boolean isSelected, final int position) {
		// dataBind called before loadView does nothing.
		if (mRowView == null) {
			return;
		}
		
		final Context context = mRefContext == null ? null : mRefContext.get();
		// A null row hides the view but keeps its place in the list, and clears mRowData.
		if (rowData == null) {
			mRowData = null;
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}
		//set tag for view
		mRowView.setTag(rowData.getRowId());
		
		// The view is hidden when no result row exists for the id.
		mRowData = SurveyResultOp.getRow(rowData.getRowId());		
		if (mRowData == null) {
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}	
		mSurveyExtKey = SurveyOp.getRow(mRowData.getWorkOrderSurveyId()).getExtKey();
		
		// With no stored answer the empty-answer XML is parsed, so mCurrentAnswer is set on every
		// path that gets past this point.
		if (!StringUtils.isEmpty(mRowData.getInformationProvided())) {
			mCurrentAnswer = AnswerGiven.fromXmlString(mRowData.getOriginalInfoReqData(), mRowData.getInformationProvided());
		} else {
			mCurrentAnswer = AnswerGiven.fromXmlString(mRowData.getOriginalInfoReqData(), AnswerGiven.getXmlEmptyAnswer());
		}
		
		// Mandatory or conditional questions get a white background and all others whitegrey.
		if (mRowData.getIsMandatory() || mRowData.getIsConditional()) {
			mRowView.setBackgroundColor(context.getResources().getColor(R.color.white));
		} else {
			mRowView.setBackgroundColor(context.getResources().getColor(R.color.whitegrey));
		}
		
		final InfoReqData infoReq = mRowData.getOriginalInfoReqData();
		mDesc.setText(infoReq.getQText());
		
        // Table types count as complete when isTableFinished says so, other types when at least
        // one answer exists. A table that is complete with no answers, such as one allowing
        // OneChoiceOrNoChoice, gets the empty-answer XML saved, so its stored value is no longer
        // empty.
        if ((infoReq.getQType() == QuestionType.Table || infoReq.getQType() == QuestionType.ValueTable) ? isTableFinished() : mCurrentAnswer.size() != 0) {
			mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.green));
			if (mCurrentAnswer.size() == 0) {
				String answer = AnswerGiven.getXmlEmptyAnswer();
				mRowData.setInformationProvided(answer);
				mRowData.saveData(true);
			}
		}

		// set background color
        if ((infoReq.getQType() == QuestionType.Table || infoReq.getQType() == QuestionType.ValueTable) ? isTableFinished() : mCurrentAnswer.size() != 0) {
			mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.green));
		} else {
			mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.actionBarGrey));
		}
		
		// The view is reused across positions, so rows from the previous binding must be removed
		// before the table is filled again.
		mTableLayout.removeAllViews();
		fillTable(infoReq, position, rowData.getRowId());
		// Selection both marks the row view and shows the selected image.
		if (isSelected) {
			mRowView.setSelected(true);
			mSelectedImg.setVisibility(View.VISIBLE);
		} else {
			mRowView.setSelected(false);
			mSelectedImg.setVisibility(View.INVISIBLE);
		}
	
	}
	
	/**
	 * Builds the table content by question type. ClosedQuestion and CheckList share one path and
	 * Table and ValueTable another, while any other type leaves the table empty. position and
	 * rowId are captured by the listeners and passed on to the controller.
	 */
	private void fillTable(final InfoReqData infoReq, final int position, final long rowId) {
		
		// fill table
		Context myContext = null;
		if (mRefContext != null) {
			myContext = mRefContext.get();
		}
		
		switch (infoReq.getQType()) {
		case ClosedQuestion : 
		case CheckList : {
			for (int i = 0; i < infoReq.getPossibleAnswers().size(); i++) {
				final AnswerData data = infoReq.getPossibleAnswers().get(i);															
				// The dialog size is Small by default, Large for Date and FullScreen for DateTime;
				// it only changes when the answer allows a remark and has a format.
				OverlayDialogSizes overlaySize = OverlayDialogSizes.Small;
				View row = LayoutInflater.									
			            from(myContext).
			            inflate(R.layout.app_survey_answer_list,
			            		null);				
				TextView title = (TextView) row.findViewById(R.id.desc);
				title.setText(data.getText());
				TextView rowIdTV = (TextView) row.findViewById(R.id.rowId);
				ImageView answerType = (ImageView) row.findViewById(R.id.ivAnswerType);
				TextView remark = (TextView) row.findViewById(R.id.remark);
				// The format icon is shown only for answers that allow a remark.
				if (data.getAllowRemark() != null && data.getAllowRemark() == true) {
                                    answerType.setVisibility(View.VISIBLE);
					if (data.getFormat() != null) {
						AnswerFormatType formatType = data.getFormat().getFormatType();
						switch (formatType) {
							case Numeric : {
                                                            answerType.setImageResource(R.drawable.app_ic_survey_type_numeric);
								break;
							}
							case Character : {
                                                            answerType.setImageResource(R.drawable.app_ic_survey_type_character);
								break;
							}
							case Date : {
								overlaySize = OverlayDialogSizes.Large;
                                                            answerType.setImageResource(R.drawable.app_ic_survey_type_date);
								break;
							}
							case DateTime : {
								overlaySize = OverlayDialogSizes.FullScreen;
                                                            answerType.setImageResource(R.drawable.app_ic_survey_type_datetime);
								break;
							}
						default:
							break;
						}				
					}
				}
				
				
                        // Set again on every pass, always to the same closed-question icon.
                        mQuestionTypeImg.setImageResource(R.drawable.app_ic_survey_closed_question);
				// The separator is hidden under the last answer only; with three answers, i == 2
				// hides it.
				if (i == infoReq.getPossibleAnswers().size() - 1) {
					row.findViewById(R.id.seperator).setVisibility(View.INVISIBLE);
				} else {
					row.findViewById(R.id.seperator).setVisibility(View.VISIBLE);
				}
				final OverlayDialogSizes finalSize = overlaySize;
				// Each tap toggles a Boolean tag on the answer row view, and that tag is the row's
				// selection state.
				row.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// A missing tag counts as not selected.
						boolean selected = v.getTag() == null ? false : (boolean) v.getTag();
						RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.layout);
						Context context = null;
						if (mRefContext != null) {
							context = mRefContext.get();
						}
						// Deselecting removes the answer found by its text and saves, passing
						// isTableFinished as the save flag.
						if (selected) {
							int answerId = mCurrentAnswer.getId(data.getText());
							mCurrentAnswer.removeAnswer(answerId);;
                            saveCurrentAnswer(isTableFinished());
							v.setTag(false);
						} else {
							v.setTag(true);
						}
						// For single-choice types, every other selected answer row is untagged and
						// turned white. Only the view changes here; the stored answer is replaced
						// because single choices always go into slot 0.
						if (infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.OneChoice || infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.OneChoiceOrNoChoice) {
							for (int i = 0; i < mTableLayout.getChildCount(); i++) {
								TableRow row = (TableRow) mTableLayout.getChildAt(i);
								// Each TableRow holds exactly one child, the inflated answer row,
								// so child 0 is the view that carries the tag.
								View layout_row = row.getChildAt(0);
								boolean selectedRow = false;
								if (!layout_row.equals(v)) {
									selectedRow = layout_row.getTag() == null ? false : (boolean) layout_row.getTag();
									if (selectedRow) {
										layout_row.setTag(false);
										layout = (RelativeLayout) layout_row.findViewById(R.id.layout);
										layout.setBackgroundColor(Color.WHITE);
									}
								}
							}
						}
						
						// A new selection is stored at once unless the question is a
						// ClosedQuestion whose answer allows a remark; that case opens a value
						// dialog instead.
						if (!selected) {
							int answerId = mCurrentAnswer.getId(data.getText());
							if (data.getAllowRemark() == null || data.getAllowRemark() == false || infoReq.getQType() != QuestionType.ClosedQuestion) {
								AnswerUserData answerUserData = new AnswerUserData();
								answerUserData.setOriginalText(data.getText());
								answerUserData.setOriginalExtKey(data.getExtKey());
								if (infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.SeveralChoices || infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.SeveralChoicesOrNoChoice) {
									// For multiple choice, an answer already stored keeps its id
									// and a new one goes into the slot of its row id; getId
									// returning -1 with row id 3 stores it at 3.
									int index = answerId == -1 ? data.getRowId() : answerId;
									mCurrentAnswer.putAnswer(index, answerUserData);
								} else {
									// For single choice the answer goes into slot 0, so it
									// overwrites any earlier choice.
									mCurrentAnswer.putAnswer(0, answerUserData);
								}
                                saveCurrentAnswer(true);
								if (mRefContext != null) {
									context = mRefContext.get();
								}
								if (mCurrentAnswer.size() == 0) {
									mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.actionBarGrey));
								} else {
									mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.green));
								}
							} else {
								// No answer is stored here. The result row id is cached under a
								// fixed key, and the dialog gets the size, the answer data, the
								// question, the position and the row id.
								IOnSurveyAction controller = mParentController.get();
								if (controller != null) {
									CacheStore.setWeak("com.dalnolia.app.gui.fragments.survey.interfaces.IListViewPresenter.RepositionRowId", mRowData.getRowId());
									Bundle arguments = new Bundle();
									arguments.putString(OverlayBundleKeys.DialogSize.toString(), finalSize.toString());
									arguments.putSerializable(SurveyBundleKeys.AnswerDataClosedQuestion.toString(), data);
									arguments.putSerializable(SurveyBundleKeys.InfoReq.toString(), infoReq);
									arguments.putInt(SurveyBundleKeys.Position.toString(), position);
									arguments.putLong(OverlayBundleKeys.RowId.toString(), rowId);
									controller.notifyParent(SurveyActionType.OpenClosedQuestionAnswerValueDialog, arguments);
								}
							}
						}	
						
						if (mRefContext != null) {
							context = mRefContext.get();
						}
						// The header colour is worked out again from the answer count after each
						// tap, including the dialog path.
						if (mCurrentAnswer.size() == 0) {
							mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.actionBarGrey));
						} else {
							mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.green));
						}
						// Exceptions from the adapter are printed and swallowed, so the
						// RefreshView notice below is still sent.
						if (mListAdapter != null) {
							SurveyPresenterListAdapter adapter = null;
							try {
								adapter = mListAdapter.get();
								if (adapter != null) {
									adapter.raiseListItemChanged(position, getSelected(), mRowView.getTop());
									adapter.notifyDataSetChanged();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}	
						}
						// Last of all, the parent is asked to refresh the view for this row id.
						IOnSurveyAction controller = mParentController.get();
						if (controller != null) {
							Bundle arguments = new Bundle();
							arguments.putLong(OverlayBundleKeys.RowId.toString(), rowId);
							controller.notifyParent(SurveyActionType.RefreshView, arguments);
						}							
					}
				});
				
				// Initial state: answers found in mCurrentAnswer are tagged selected, highlighted,
				// and show their user data as a remark.
				if (mCurrentAnswer != null) {
					int answerId = mCurrentAnswer.getId(data.getText());
					RelativeLayout layout = (RelativeLayout) row.findViewById(R.id.layout);
					if (answerId != -1) {
						row.setTag(true);
						layout.setBackgroundColor(myContext.getResources().getColor(R.color.surveyselection));
						AnswerUserData answerData = (AnswerUserData) mCurrentAnswer.getAnswer(answerId);
						String[] strData = answerData == null ? null : answerData.getUserData();
						if (strData != null) {
							remark.setVisibility(View.VISIBLE);
	                                                // The remark text depends on the format. Numeric
	                                                // joins two parts with a comma, so {"12","5"} shows
	                                                // "12,5", while Date and DateTime go through the
	                                                // DateOp formatters.
	                                                AnswerFormatType formatType = data.getFormat().getFormatType();
	                                                switch (formatType) {
		    						case DateTime : {
		    							remark.setText(DateOp.uiFormatDateTimeStringWithDayOfWeek(DateOp.toXmlString(DateOp.getDateValue(strData[0]))));
		    							break;
		    						}
		    						case Numeric : {
		    							String strNumber = strData[0];
		    							if (strData.length > 1) {
		    								strNumber = strData[0] + "," + strData[1]; 
		    							}
		    							remark.setText(strNumber);
		    							break;
		    						}
		    						case Character : {
		    							remark.setText(strData[0]);
		    							break;
		    						}
		    						case Date : {
		    							remark.setText(DateOp.uiFormatDateWithDayOfWeek(DateOp.getDateValue(strData[0])));
		    							break;
		    						}
	                                                }                                                
						} else {
							remark.setVisibility(View.INVISIBLE);
						}	
					} else {
						row.setTag(false);
						layout.setBackgroundColor(Color.WHITE);
					}	
				}
				// Each answer row is wrapped in its own TableRow, which the single-choice loop in
				// the click handler depends on.
				TableRow tableRow = new TableRow(myContext);
				tableRow.addView(row);			
				mTableLayout.addView(tableRow);			
			}				
			break;
		}
		case ValueTable : 
		case Table : {
			// ValueTable shows the value-table icon and Table the checklist icon.
			if (infoReq.getQType() == QuestionType.ValueTable) {
				mQuestionTypeImg.setImageResource(R.drawable.app_ic_survey_valuetable);
			} else {
				mQuestionTypeImg.setImageResource(R.drawable.app_ic_survey_checklist);
			}
			List<TableDataColumn> tableColumns = infoReq.getTableDefinition().getTableColumns();
			final List<TableDataRow> tableRows = infoReq.getTableDefinition().getTableRows();
			LayoutInflater inflater = LayoutInflater.from(myContext);
			//fill first row with an empty corner cell and the column titles
			TableRow row = new TableRow(myContext);
			row.setGravity(Gravity.CENTER);
			View cell = new View(myContext);
			row.addView(cell);
			for (int i = 0; i < tableColumns.size(); i++) {
				cell = inflater.inflate(R.layout.app_table_layout_columntext, null);
				TextView tv = (TextView) cell.findViewById(R.id.text);
				TableDataColumn column = tableColumns.get(i);
				tv.setText(column.getText());
				row.addView(cell);
			}
			mTableLayout.addView(row);
			for (final TableDataRow tempRow : tableRows) {
				row = new TableRow(myContext);
				row.setGravity(Gravity.CENTER);
				// Each data row starts with its title cell, so answer cells begin at child index
				// 1.
				cell = inflater.inflate(R.layout.app_table_layout_text, null);
				TextView tv = (TextView) cell.findViewById(R.id.text);
				tv.setText(tempRow.getText());
				row.addView(cell);
				View tableCell = null;
				for (int i = 0; i < tableColumns.size(); i++) {
					// Final copy of the column list so the listeners can read it.
					final List<TableDataColumn> columns = tableColumns;
					if (infoReq.getQType() == QuestionType.ValueTable) {
						tableCell = inflater.inflate(R.layout.app_table_layout_entry_value, null);
						ImageButton ib = (ImageButton) tableCell.findViewById(R.id.ibType);
                                                AnswerFormatType formatType = tableColumns.get(i).getFormat().getFormatType();
                                                OverlayDialogSizes overlaySize = OverlayDialogSizes.Small;
                                                // Same size mapping as the closed-question path:
                                                // Date opens Large, DateTime FullScreen, others
                                                // Small.
                                                switch (formatType) {
                                                case Numeric : {
                                                        ib.setImageResource(R.drawable.app_ic_survey_type_numeric);
                                                        break;
                                                }
                                                case Character : {
                                                        ib.setImageResource(R.drawable.app_ic_survey_type_character);
                                                        break;
                                                }
                                                case Date : {
                                                        overlaySize = OverlayDialogSizes.Large;
                                                        ib.setImageResource(R.drawable.app_ic_survey_type_date);
                                                        break;
                                                }
                                                case DateTime : {
                                                        overlaySize = OverlayDialogSizes.FullScreen;
                                                        ib.setImageResource(R.drawable.app_ic_survey_type_datetime);
                                                        break;
                                                }
                                                default : {
                                                        break;
                                                }
                                                }
                        		// tag row id
                        		ib.setTag(R.id.TAG_ROW_ID, tempRow.getRowId());
                        		// tag column id
                        		ib.setTag(R.id.TAG_COLUMN_ID, i);
                                        final OverlayDialogSizes finalOverlaySize = overlaySize;
						// A value button asks the parent to open a dialog with the column
						// definition, the question, the table row id, the column index and the
						// position; the ids are read back from the button's tags.
						ib.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								CacheStore.setWeak("com.dalnolia.app.gui.fragments.survey.interfaces.IListViewPresenter.RepositionRowId", mRowData.getRowId());
								// TAG_ROW_ID holds the TableDataRow's id, while TAG_COLUMN_ID
								// holds the loop index i.
								int tableRowId = (int) v.getTag(R.id.TAG_ROW_ID);
								int tableColumnId = (int) v.getTag(R.id.TAG_COLUMN_ID);
								IOnSurveyAction controller = mParentController.get();
								if (controller != null) {
									Bundle arguments = new Bundle();
									arguments.putString(OverlayBundleKeys.DialogSize.toString(), finalOverlaySize.toString());
									arguments.putSerializable(SurveyBundleKeys.AnswerDataTable.toString(), columns.get(tableColumnId));
									arguments.putSerializable(SurveyBundleKeys.InfoReq.toString(), infoReq);
									arguments.putInt(SurveyBundleKeys.TableRowId.toString(), tableRowId);
									arguments.putInt(SurveyBundleKeys.TableColumnId.toString(), tableColumnId);
									arguments.putInt(SurveyBundleKeys.Position.toString(), position);
									controller.notifyParent(SurveyActionType.OpenTableAnswerValueDialog, arguments);
								}							
							}
						});
						// check, if table has answer
						Object storedAnswer = mCurrentAnswer.getAnswer(tempRow.getRowId() * tableColumns.size() + tableColumns.get(i).getRowId());
						if (storedAnswer != null && storedAnswer instanceof AnswerUserTableData) {
							ib.setBackgroundResource(R.drawable.table_value_selected);
							TextView tvAnswer = (TextView) tableCell.findViewById(R.id.textAnswer);
							if (tvAnswer != null) {
								String[] tableData = ((AnswerUserTableData) storedAnswer).getUserData();
								// Two-part data is shown as a decimal with an empty whole part
								// shown as 0, so {"", "5"} gives "0.5" and {"12", ""} gives "12".
								// For a single part that parses as a date, "T" becomes a line
								// break, putting date and time on separate lines.
								if (tableData != null && tableData.length > 0) {
									StringBuilder answer = new StringBuilder();
									if (tableData.length > 1) {
										if (tableData[0] == null || tableData[0].length() <= 0) {
											answer.append("0");
										} else {
											answer.append(tableData[0]);
										}
										if (tableData[1] != null && tableData[1].length() > 0) {
											answer.append(".");
											answer.append(tableData[1]);											
										}
									} else {
										if (tableData[0] != null && tableData[0].length() > 0) {
											Date date = DateOp.getDateValue(tableData[0]);
											if (date != null) {
												answer.append(tableData[0].replace("T", System.getProperty("line.separator")));
											} else {
												answer.append(tableData[0]);
											}
										}										
									}
									tvAnswer.setVisibility(View.VISIBLE);
									tvAnswer.setText(answer.toString());
								}								
							}
						} else {
							// Cells with no stored answer get the default background.
							ib.setBackgroundResource(R.drawable.table_value_default);
						}	
						row.addView(tableCell);
					} else {
						// e.g. check list
						tableCell = inflater.inflate(R.layout.app_table_layout_entry_checkbox, null);	
						// Checkbox variant; the listener and the tags sit on the cell, and the
						// checkbox only mirrors its state.
						final CheckBox cb = (CheckBox) tableCell.findViewById(R.id.checkbox);
						// on click listener
						View.OnClickListener listener = new View.OnClickListener() {
									
							@Override
							public void onClick(View v) {
								 
								int tableRowId = (int) v.getTag(R.id.TAG_ROW_ID);
								int tableColumnId = (int) v.getTag(R.id.TAG_COLUMN_ID);
								// TAG_SELECTED_ID holds the cell's selection state, and a missing
								// tag counts as false.
								boolean selected = v.getTag(R.id.TAG_SELECTED_ID) == null ? false : (boolean) v.getTag(R.id.TAG_SELECTED_ID);
								if (selected) {
									// Deselecting removes the answer found by row and column text
									// and saves.
									int answerId = mCurrentAnswer.getIdForTable(tableRows.get(tableRowId).getText(), columns.get(tableColumnId).getText());
									mCurrentAnswer.removeAnswer(answerId);
                                    saveCurrentAnswer(isTableFinished());
									v.setTag(R.id.TAG_SELECTED_ID, false);
									cb.setChecked(false);
								} else {
									v.setTag(R.id.TAG_SELECTED_ID, true);
									cb.setChecked(true);
								}
								// check if only one selection is allowed
								// then deselect all other selected cells of this row
								if (infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.OneChoice || infoReq.getAllowMultipleAnswersType() == AllowMultipleSelectionType.OneChoiceOrNoChoice) {
									TableRow selectedRow = null;
									// The table row id is used both as the index into tableRows
									// and, plus one for the header, as the child index in
									// mTableLayout.
									selectedRow = (TableRow) mTableLayout.getChildAt(tableRowId + 1);
									boolean selectedCell = false;
									// Index 0 is the row title, so cell j matches column j - 1;
									// each other selected cell is unchecked and its answer removed
									// and saved.
									for (int j = 1; j < selectedRow.getChildCount(); j++) {
										View layout = selectedRow.getChildAt(j);
										if (!layout.equals(v)) {
											selectedCell = layout.getTag(R.id.TAG_SELECTED_ID) == null ? false : (boolean) layout.getTag(R.id.TAG_SELECTED_ID);
											if (selectedCell) {
												layout.setTag(R.id.TAG_SELECTED_ID, false);
												CheckBox otherCb = (CheckBox) layout.findViewById(R.id.checkbox);
												otherCb.setChecked(false);
												int answerId = mCurrentAnswer.getIdForTable(tableRows.get(tableRowId).getText(), columns.get(j - 1).getText());
												mCurrentAnswer.removeAnswer(answerId);
                                                saveCurrentAnswer(isTableFinished());
											}
										}
									}
								}
								
								if (!selected) {
									// store answer				
									int index = tableRowId * columns.size() + tableColumnId;
									AnswerUserTableData answerUserData = new AnswerUserTableData();
									answerUserData.setRowText(tableRows.get(tableRowId).getText());
									answerUserData.setRowExtKey(tableRows.get(tableRowId).getExtKey());
									answerUserData.setColumnText(columns.get(tableColumnId).getText());
									answerUserData.setColumnExtKey(columns.get(tableColumnId).getExtKey());
									mCurrentAnswer.putAnswer(index, answerUserData);
                                    saveCurrentAnswer(isTableFinished());
								}
								Context context = null;
								if (mRefContext != null) {
									context = mRefContext.get();
								}
								// The header turns green only when isTableFinished holds.
								if (!isTableFinished()) {
									mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.actionBarGrey));
								} else {
									mRowView.findViewById(R.id.rowHeader).setBackgroundColor(context.getResources().getColor(R.color.green));
								}
								// Unlike the answer-list path, only raiseListItemChanged is called
								// here, with no dataset change or RefreshView notice.
								if (mListAdapter != null) {
									SurveyPresenterListAdapter adapter = null;
									try {
										adapter = mListAdapter.get();
										if (adapter != null) {
											adapter.raiseListItemChanged(position, getSelected(), mRowView.getTop());
										}					
									} catch (Exception ex) {
										ex.printStackTrace();
									}	
								}
							}
						};
						// The listener is attached to the whole cell, so tapping anywhere on it
						// toggles the selection.
						tableCell.setOnClickListener(listener);					
						// tag row id
						tableCell.setTag(R.id.TAG_ROW_ID, tempRow.getRowId());
						// tag column id
						tableCell.setTag(R.id.TAG_COLUMN_ID, i);
						row.addView(tableCell);
						
						// Initial state: a cell is tagged and checked when an answer exists for
						// its row and column text.
						if (mCurrentAnswer != null) {
							int answerId = mCurrentAnswer.getIdForTable(tempRow.getText(), tableColumns.get(i).getText());
							if (answerId != -1) {
								tableCell.setTag(R.id.TAG_SELECTED_ID, true);
								cb.setChecked(true);
							} else {
								tableCell.setTag(R.id.TAG_SELECTED_ID, false);
								cb.setChecked(false);
							}
						}
					}					
				}
				// The row is added after all its cells, so the row index in mTableLayout matches
				// the header offset the listener relies on.
				mTableLayout.addView(row);
			}				
			break;
		}
		default:
			break;
		}	
	}
	
	@Override
	public ImageView getSelected() {
		return mSelectedImg;
	}
	
	/**
	 * Hides the calendar view on HONEYCOMB and later, where setCalendarViewShown exists; older
	 * versions are left as they are.
	 */
	public void formatDatePicker(DatePicker datePicker) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePicker.setCalendarViewShown(false);
		}
	}
	
	/**
	 * Writes the empty-answer XML when nothing is answered, otherwise mCurrentAnswer serialised
	 * for the question type. The flag goes straight to saveData, and callers pass either true or
	 * isTableFinished. The context is cast to SurveyActivity so it can check whether the survey is
	 * finished.
	 */
	private void saveCurrentAnswer(boolean save) {
		String answer = null;
		if (mCurrentAnswer.size() == 0) {
			answer = AnswerGiven.getXmlEmptyAnswer();
		} else {
			answer = mCurrentAnswer.toXmlString(mRowData.getOriginalInfoReqData().getQType());
		}
		mRowData.setInformationProvided(answer);
		mRowData.saveData(save);
		if (mRefContext != null) {
			((SurveyActivity)mRefContext.get()).checkSurveyFinished();
		}
	
	}
	
	/**
	 * Completion rules: OneChoiceOrNoChoice and SeveralChoicesOrNoChoice are always complete.
	 * OneChoice and SeveralChoices need an answer in every table row for table types, or at least
	 * one answer otherwise. AllValues needs rows × columns answers, and AllValuesOrNoValue also
	 * accepts none. Any other setting counts as complete.
	 */
	private boolean isTableFinished() {
		boolean isFinished = true;
		AllowMultipleSelectionType allowedMultiSel = mRowData.getOriginalInfoReqData().getAllowMultipleAnswersType();
		if (allowedMultiSel == AllowMultipleSelectionType.OneChoiceOrNoChoice || allowedMultiSel == AllowMultipleSelectionType.SeveralChoicesOrNoChoice) {
			return true;
		} else if (allowedMultiSel == AllowMultipleSelectionType.OneChoice || allowedMultiSel == AllowMultipleSelectionType.SeveralChoices) {
			if (mRowData.getOriginalInfoReqData().getQType() == QuestionType.Table || mRowData.getOriginalInfoReqData().getQType() == QuestionType.ValueTable) {
				List<TableDataRow> rows = mRowData.getOriginalInfoReqData().getTableDefinition().getTableRows();
				for (TableDataRow row : rows) {
					// Stops at the first table row with no answer.
					if (isFinished) {
						isFinished = mCurrentAnswer.containsRowAnswer(row.getText());
					} else {
						break;
					}
				}
			} else {
				isFinished = mCurrentAnswer.size() < 1 ? false : true;
			}			
		} else if (allowedMultiSel == AllowMultipleSelectionType.AllValues || allowedMultiSel == AllowMultipleSelectionType.AllValuesOrNoValue) {
			if (mCurrentAnswer.size() == 0 && allowedMultiSel == AllowMultipleSelectionType.AllValuesOrNoValue) {
				return true;
			} else {
				// With 3 rows and 2 columns, exactly 6 answers are needed; 5 or 7 are not
				// complete.
				int elementsCountFull = mRowData.getOriginalInfoReqData().getTableDefinition().getTableRows().size() * mRowData.getOriginalInfoReqData().getTableDefinition().getTableColumns().size();
				isFinished = mCurrentAnswer.size() == elementsCountFull ? true : false;
			}
		}
		return isFinished;
	}

	//endregion
}
