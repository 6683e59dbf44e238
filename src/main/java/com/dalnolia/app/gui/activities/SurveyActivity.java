package com.dalnolia.app.gui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.InfoReqOp;
import com.dalnolia.app.dao.InfoReqOp.AnswerData;
import com.dalnolia.app.dao.InfoReqOp.AnswerUserData;
import com.dalnolia.app.dao.InfoReqOp.AnswerUserTableData;
import com.dalnolia.app.dao.InfoReqOp.InfoReqData;
import com.dalnolia.app.dao.InfoReqOp.TableDataColumn;
import com.dalnolia.app.dao.InfoReqOp.TableDataRow;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.fragments.MainOverlayFragment;
import com.dalnolia.app.gui.fragments.survey.SurveyAnswerValueFragment;
import com.dalnolia.app.gui.fragments.survey.SurveyBarFragment;
import com.dalnolia.app.gui.fragments.survey.SurveyBodyListFragment;
import com.dalnolia.app.gui.fragments.survey.interfaces.IOnSurveyAction;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.util.List;

/**
 * Responsible to do the processing for the activity that will be used to execute
 * the survey.
 * 
 */
public class SurveyActivity extends AppCompatActivity implements IOnUserAction, IOnSurveyAction 
{
	/*
	 * The database id from the WorkOrderSurvey table that is being
	 * processed by this activity.
	 */
	private long mWorkOrderSurveyId;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.app_fragment_survey);

		// Gets the arguments passed to this activity.
		Bundle bundle = getIntent().getExtras();

		// -1 marks "no id". When the intent has no extras, the activity stops after setting the
		// layout and no fragments are added.
		this.mWorkOrderSurveyId = -1;

		if (bundle != null)
		{
			// Sets the work order informationrequired record identifier.
			this.mWorkOrderSurveyId = bundle.getLong("workOrderSurveyId");
		}

		// Do not proceed if there is not a work order id passed to this activity.
		if (this.mWorkOrderSurveyId == -1)
		{
			// Stops the execution of this activity.
			return;
		}

		// Gets the work order survey
		SurveyOp.RowData workOrderSurvey = SurveyOp.getRow(this.mWorkOrderSurveyId);

		// Just proceed if there is a work order informationrequired record.
		if (workOrderSurvey != null && !workOrderSurvey.getIsNew())
		{
			// Bodies are loaded only when the survey has no result rows yet. Reopening a survey
			// keeps the answers saved earlier instead of reloading them.
			if (SurveyResultOp.getRowIdList(this.mWorkOrderSurveyId).isEmpty())
			{
				// Loads the surveys bodies.
				SurveyResultOp.loadSurveyBodies(workOrderSurvey.getSurveyId(), mWorkOrderSurveyId);
			}

			// All three fragments go in one transaction. checkSurveyFinished later finds the bar
			// fragment through the fragment_action_bar container.
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

			fragmentTransaction.replace(R.id.fragment_action_bar, SurveyBarFragment.newInstance(workOrderSurvey.getSurveyName(), this, false));

			fragmentTransaction.replace(R.id.app_main_overlay_container, MainOverlayFragment.newInstance(this));

			// Sets the body.
			fragmentTransaction.replace(R.id.fragList, SurveyBodyListFragment.newInstance(this.mWorkOrderSurveyId));

			fragmentTransaction.commit();
		}
	}

	/**
	 * The finish icon is re-evaluated every time the activity returns to the foreground.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// This runs on every resume, including the first one after onCreate.
		checkSurveyFinished();
	}


	/**
	 * Responsible for checking if the survey is already finished, so it shows the button to finish
	 * if the survey is complete.
	 */
	public void checkSurveyFinished()
	{
		// This relies on the bar fragment placed in onCreate being in the action bar container.
		SurveyBarFragment surveyBarFragment = (SurveyBarFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_action_bar);

		// No bar fragment is present when onCreate added no fragments.
		if (surveyBarFragment == null)
		{
			return;
		}

		// Shows the finish icon only if all mandatory answers are provided.
		if (SurveyResultOp.areMandatoryQuestionsAnswered(this.mWorkOrderSurveyId))
		{
			// Shows the tick.
			surveyBarFragment.showFinishedIcon();
		}
		else
		{
			// The icon is hidden again if a mandatory answer is removed.
			surveyBarFragment.hideFinishedIcon();
		}
	}

	@Override
	public void onUserActionExecuted(UserActionType userActionType, Bundle data)
	{
		// Every action needs a data bundle. Without one it is ignored.
		if (data == null)
		{
			// Just proceeds if bundle of data is not null.
			return;
		}

		// Only user clicks are handled. Other action types are ignored.
		if (userActionType == UserActionType.UserClick)
		{
			if (data != null)
			{
				// Gets the value of the on user action executed.
				String actionResult =  data.getString(UserActionType.UserClick.toString());
				String overlayAction = data.getString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString());
				// The literal "Back" closes the activity with RESULT_OK.
				if (actionResult != null && actionResult.equals("Back"))
				{
					// Closes the activity in the result.
					setResult(RESULT_OK);
					finish();
				}
				else if (overlayAction != null && overlayAction.equals(MainOverlayFragment.OverlayActionTypes.CloseDialog.toString()))
				{
					// Gets the bundle of data that containts the action to be taken.
					data.getString(MainOverlayFragment.OverlayBundleKeys.Callback.toString());
				}
			}
		}
	}

	@Override
	public void notifyParent(SurveyActionType surveyActionType, Bundle data)
	{
		switch (surveyActionType)
		{
			case OpenQuestionAnswerValueDialog:
				// The open question's answer travels under the closed-question key. A missing key
				// yields null.
				final AnswerData openQuestionAnswer = data.containsKey(SurveyBundleKeys.AnswerDataClosedQuestion.toString()) ? (AnswerData)data.getSerializable(SurveyBundleKeys.AnswerDataClosedQuestion.toString()) : null;
				final TableDataColumn openTable = data.containsKey(SurveyBundleKeys.AnswerDataTable.toString()) ? (TableDataColumn)data.getSerializable(SurveyBundleKeys.AnswerDataTable.toString()) : null;
				// If the RowId key is missing, this reads 0.
				final long openSurveyResultId = data.getLong(SurveyBundleKeys.RowId.toString());

				// Small is the fallback. valueOf throws on a missing or unknown name, and the
				// catch keeps the fallback.
				DialogAlertFragmentSize size = DialogAlertFragmentSize.Small;
				try
				{
					size =  DialogAlertFragmentSize.valueOf(data.getString(MainOverlayFragment.OverlayBundleKeys.DialogSize.toString()));
				}
				catch (Exception e)
				{
					// Could not get size.
				}

				DialogAlertFragment dialogAlertFragment = DialogAlertFragment.newInstance(size, new DialogFragmentListener() {
					@Override
					public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle dialogData)
					{
						// Just proceeds if there is data passed.
						if (dialogData != null && dialogData.containsKey(DialogAlertFragmentResult.getBundleKey()))
						{
							// Gets the result of the dialog.
							DialogAlertFragmentResult result =  DialogAlertFragmentResult.valueOf(dialogData.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
							// An unknown result string falls back to Unknown. Only Positive saves,
							// and the dialog closes in every case.
							if (result == DialogAlertFragmentResult.Positive)
							{
								// Gets the answer given by the user.
								final String[] userDataGiven = ((SurveyAnswerValueFragment)((DialogAlertFragment) dialogFragment).getChildFragmentManager().findFragmentByTag(SurveyAnswerValueFragment.class.getName())).getAnswerValue();

								// Saves the answer given by the user.
								processAnswerGivenOpenQuestion(openSurveyResultId, openQuestionAnswer, userDataGiven);
							}
						}

						// Allows the dialog to be closed.
						return true;
					}


					@Override
					public void onDialogViewCreated(DialogFragment dialogFragment)
					{
						// Defines the title.
						((DialogAlertFragment) dialogFragment).getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentTitle_InputDialog));
						((DialogAlertFragment) dialogFragment).getDialogBody().setVisibility(View.GONE);
						((DialogAlertFragment) dialogFragment).getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
						((DialogAlertFragment) dialogFragment).getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentButton_Save));
						((DialogAlertFragment) dialogFragment).getDialogIcon().setVisibility(View.GONE);
						((DialogAlertFragment) dialogFragment).getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentButton_Cancel));

						// Opens the fragment that is defined to be responsible to capture the answer data.
						SurveyResultOp.RowData surveyResultRowData = SurveyResultOp.getRow(openSurveyResultId);
						// The current value is read back so the input fragment opens prefilled.
						InfoReqOp.AnswerGiven answerGiven = InfoReqOp.AnswerGiven.fromXmlString(surveyResultRowData.getOriginalInfoReqData(), surveyResultRowData.getInformationProvided());
						// Open questions always keep their answer in slot 0, the same slot
						// processAnswerGivenOpenQuestion writes. When nothing is stored yet,
						// userData is null.
						final AnswerUserData answerUserData = (AnswerUserData) answerGiven.getAnswer(0);
						String[] userData = answerUserData != null ? answerUserData.getUserData() : null;
						SurveyAnswerValueFragment surveyAnswerValueFragment = SurveyAnswerValueFragment.newInstance(openQuestionAnswer, openTable, userData);

						FragmentTransaction openAnswerFragmentTransaction =  ((DialogAlertFragment) dialogFragment).getChildFragmentManager().beginTransaction();
						// The tag must stay the class name, because the dismiss handler finds the
						// fragment by this same tag.
						openAnswerFragmentTransaction.replace(((DialogAlertFragment)dialogFragment).getCustomDialogBody().getId(), surveyAnswerValueFragment, SurveyAnswerValueFragment.class.getName());
						openAnswerFragmentTransaction.commit();
					}
				}
				);

				// All three dialogs are shown under the same tag.
				dialogAlertFragment.show(getSupportFragmentManager(), DialogAlertFragment.class.getSimpleName());

				break;

			// This asks the body list to redraw itself from the stored results.
			case RefreshView:
				((SurveyBodyListFragment)getSupportFragmentManager().findFragmentById(R.id.fragList)).displayScreen();
				break;

			case OpenClosedQuestionAnswerValueDialog:
				// Reuses the data passed to this method.
				data.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.OpenSurveyAnswerValueDialog.toString());
				// Defines where to display the dialog.
				data.putString(MainOverlayFragment.OverlayBundleKeys.Callback.toString(), SurveyActionType.OpenClosedQuestionAnswerValueDialog.toString());

				final AnswerData closedQuestionAnswer = data.containsKey(SurveyBundleKeys.AnswerDataClosedQuestion.toString()) ? (AnswerData)data.getSerializable(SurveyBundleKeys.AnswerDataClosedQuestion.toString()) : null;
				final TableDataColumn table = data.containsKey(SurveyBundleKeys.AnswerDataTable.toString()) ? (TableDataColumn)data.getSerializable(SurveyBundleKeys.AnswerDataTable.toString()) : null;
				// InfoReq is required here. processAnswerGivenClosedQuestion reads its selection
				// type.
				final InfoReqData infoReqData = (InfoReqData) data.getSerializable(SurveyBundleKeys.InfoReq.toString());
				final long surveyResultId = data.getLong(SurveyBundleKeys.RowId.toString());

				DialogAlertFragmentSize sizeDialog = DialogAlertFragmentSize.Small;
				try
				{
					sizeDialog =  DialogAlertFragmentSize.valueOf(data.getString(MainOverlayFragment.OverlayBundleKeys.DialogSize.toString()));
				}
				catch (Exception e)
				{
					// Could not get size.
				}

				DialogAlertFragment dialogClosedQuestion = DialogAlertFragment.newInstance(sizeDialog, new DialogFragmentListener() {
					@Override
					public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle dialogData)
					{
						// Just proceeds if there is data passed.
						if (dialogData != null && dialogData.containsKey(DialogAlertFragmentResult.getBundleKey()))
						{
							// Gets the result of the dialog.
							DialogAlertFragmentResult result =  DialogAlertFragmentResult.valueOf(dialogData.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
							if (result == DialogAlertFragmentResult.Positive)
							{
								// Gets the answer given by the user.
								final String[] userDataGiven = ((SurveyAnswerValueFragment)((DialogAlertFragment) dialogFragment).getChildFragmentManager().findFragmentByTag(SurveyAnswerValueFragment.class.getName())).getAnswerValue();

								// Saves the answer given by the user.
								processAnswerGivenClosedQuestion(surveyResultId, infoReqData, closedQuestionAnswer, userDataGiven);
							}
						}

						// Allows the dialog to be closed.
						return true;
					}


					@Override
					public void onDialogViewCreated(DialogFragment dialogFragment)
					{
						// Defines the title.
						((DialogAlertFragment) dialogFragment).getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentTitle_InputDialog));
						((DialogAlertFragment) dialogFragment).getDialogBody().setVisibility(View.GONE);
						((DialogAlertFragment) dialogFragment).getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
						((DialogAlertFragment) dialogFragment).getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentButton_Save));
						((DialogAlertFragment) dialogFragment).getDialogIcon().setVisibility(View.GONE);
						((DialogAlertFragment) dialogFragment).getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentButton_Cancel));

						SurveyResultOp.RowData surveyResultRowData = SurveyResultOp.getRow(surveyResultId);
						InfoReqOp.AnswerGiven answerGiven = InfoReqOp.AnswerGiven.fromXmlString(surveyResultRowData.getOriginalInfoReqData(), surveyResultRowData.getInformationProvided());
						// The slot is looked up by the answer's text, so closedQuestionAnswer must
						// be present in the bundle.
						final AnswerUserData answerUserData = (AnswerUserData) answerGiven.getAnswer(answerGiven.getId(closedQuestionAnswer.getText()));
						String[] userData = answerUserData != null ? answerUserData.getUserData() : null;

						// Opens the fragment that is defined to be responsible to capture the answer data.
						SurveyAnswerValueFragment surveyAnswerValueFragment = SurveyAnswerValueFragment.newInstance(closedQuestionAnswer, table, userData);

						FragmentTransaction openAnswerFragmentTransaction =  ((DialogAlertFragment) dialogFragment).getChildFragmentManager().beginTransaction();
						openAnswerFragmentTransaction.replace(((DialogAlertFragment)dialogFragment).getCustomDialogBody().getId(), surveyAnswerValueFragment, SurveyAnswerValueFragment.class.getName());
						openAnswerFragmentTransaction.commit();
					}
				}
				);

				dialogClosedQuestion.show(getSupportFragmentManager(), DialogAlertFragment.class.getSimpleName());

				break;

			case OpenTableAnswerValueDialog:
				// Reuses the data passed to this method.
				final AnswerData tableData = data.containsKey(SurveyBundleKeys.AnswerDataClosedQuestion.toString()) ? (AnswerData)data.getSerializable(SurveyBundleKeys.AnswerDataClosedQuestion.toString()) : null;
				final TableDataColumn selectedColumn = data.containsKey(SurveyBundleKeys.AnswerDataTable.toString()) ? (TableDataColumn)data.getSerializable(SurveyBundleKeys.AnswerDataTable.toString()) : null;
				final InfoReqData infoReqTableData = (InfoReqData) data.getSerializable(SurveyBundleKeys.InfoReq.toString());
				// Missing position, row and column keys default to 0.
				final int position = data.getInt(SurveyBundleKeys.Position.toString(), 0);
				final int rowIndex =  data.getInt(SurveyBundleKeys.TableRowId.toString(), 0);
				final int columnIndex =  data.getInt(SurveyBundleKeys.TableColumnId.toString(), 0);

				DialogAlertFragmentSize sizeDialogTable = DialogAlertFragmentSize.Small;
				try
				{
					sizeDialogTable =  DialogAlertFragmentSize.valueOf(data.getString(MainOverlayFragment.OverlayBundleKeys.DialogSize.toString()));
				}
				catch (Exception e)
				{
					// Could not get size.
				}

				DialogAlertFragment dialogTable = DialogAlertFragment.newInstance(sizeDialogTable, new DialogFragmentListener() {
					@Override
					public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle dialogData)
					{
						// Just proceeds if there is data passed.
						if (dialogData != null && dialogData.containsKey(DialogAlertFragmentResult.getBundleKey()))
						{
							// Gets the result of the dialog.
							DialogAlertFragmentResult result =  DialogAlertFragmentResult.valueOf(dialogData.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
							if (result == DialogAlertFragmentResult.Positive)
							{
								// Gets the answer given by the user.
								final String[] userDataGiven = ((SurveyAnswerValueFragment)((DialogAlertFragment) dialogFragment).getChildFragmentManager().findFragmentByTag(SurveyAnswerValueFragment.class.getName())).getAnswerValue();

								// Saves the answer given by the user.
								processAnswerGivenTable(position, columnIndex, rowIndex, infoReqTableData, selectedColumn, userDataGiven);
							}
						}

						// Allows the dialog to be closed.
						return true;
					}


					@Override
					public void onDialogViewCreated(DialogFragment dialogFragment)
					{
						// Defines the title.
						((DialogAlertFragment) dialogFragment).getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentTitle_InputDialog));
						((DialogAlertFragment) dialogFragment).getDialogBody().setVisibility(View.GONE);
						((DialogAlertFragment) dialogFragment).getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
						((DialogAlertFragment) dialogFragment).getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentButton_Save));
						((DialogAlertFragment) dialogFragment).getDialogIcon().setVisibility(View.GONE);
						((DialogAlertFragment) dialogFragment).getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_SurveyFragmentButton_Cancel));

						// Opens the fragment that is defined to be responsible to capture the answer data.
						// Gets the survey result row shown at the given position of the list.
						SurveyResultOp.RowIdData itemValues = (SurveyResultOp.RowIdData) ((ListView)((LinearLayout)((FrameLayout)SurveyActivity.this.findViewById(R.id.fragList)).
								findViewById(R.id.surveyScreenLayout)).
								findViewById(android.R.id.list)).getItemAtPosition(position);

						// The column count is needed for the flat slot index.
						List<TableDataColumn> columns = infoReqTableData.getTableDefinition().getTableColumns();

						// The survey result row comes from the list item at the given position,
						// not from a RowId key.
						SurveyResultOp.RowData surveyResultRowData = SurveyResultOp.getRow(itemValues.getRowId());
						InfoReqOp.AnswerGiven answerGiven = InfoReqOp.AnswerGiven.fromXmlString(surveyResultRowData.getOriginalInfoReqData(), surveyResultRowData.getInformationProvided());
						// Table answers live in one flat slot list, row by row. The slot is row
						// index times column count plus column index, so with 3 columns, row 1,
						// column 2 is slot 5. This must match the slot that
						// processAnswerGivenTable writes.
						final AnswerUserTableData answerUserTableData = (AnswerUserTableData) answerGiven.getAnswer((rowIndex * columns.size()) + columnIndex);
						String[] userData = answerUserTableData != null ? answerUserTableData.getUserData() : null;

						FragmentTransaction openAnswerFragmentTransaction =  ((DialogAlertFragment) dialogFragment).getChildFragmentManager().beginTransaction();
						SurveyAnswerValueFragment surveyAnswerValueFragment = SurveyAnswerValueFragment.newInstance(tableData, selectedColumn, userData);
						openAnswerFragmentTransaction.replace(((DialogAlertFragment)dialogFragment).getCustomDialogBody().getId(), surveyAnswerValueFragment, SurveyAnswerValueFragment.class.getName());
						openAnswerFragmentTransaction.commit();
					}
				}
				);

				dialogTable.show(getSupportFragmentManager(), DialogAlertFragment.class.getSimpleName());

				break;

			default:
				break;
		}
	}

	/**
	 * Child notifications are accepted and ignored.
	 */
	@Override
	public void notifyChild(SurveyActionType surveyActionType, Bundle data)
	{
		// No use for now.
	}

	/**
	 * Responsible to process the action when a closed question is answered.
	 * @param surveyResultId  {@link Long} with database id from the table SurveyResult of the surveyResult record that is being processed.
	 * @param closedQuestion {@link InfoReqData} instance.
	 * @param answer {@link AnswerData} instance registered to servey result.
	 * @param userDataGiven {@link String} array with the user data given for the closed question.
	 */
	public void processAnswerGivenClosedQuestion(long surveyResultId, InfoReqData closedQuestion, AnswerData answer, String... userDataGiven)
	{
		// Creates the user answer.
		AnswerUserData answerUserData = new AnswerUserData();
		// The option's text and key are stored with the answer. The text is what getId is given
		// when looking up an existing slot.
		answerUserData.setOriginalText(answer.getText());
		answerUserData.setOriginalExtKey(answer.getExtKey());
		answerUserData.setUserData(userDataGiven);

		SurveyResultOp.RowData surveyResultRowData = SurveyResultOp.getRow(surveyResultId);
		InfoReqOp.AnswerGiven answerGiven = InfoReqOp.AnswerGiven.fromXmlString(surveyResultRowData.getOriginalInfoReqData(), surveyResultRowData.getInformationProvided());
		// This is -1 when no stored answer carries this text yet.
		int index = answerGiven.getId(answer.getText());

		// Sets the answer to the answer given.
		if (closedQuestion.getAllowMultipleAnswersType() ==  InfoReqData.AllowMultipleSelectionType.SeveralChoices)
		{
			// With several choices, an answer whose text already has a slot overwrites that slot.
			// A new answer is keyed by its own row id, so each chosen option keeps its own entry.
			answerGiven.putAnswer(index == -1 ? answer.getRowId() : index, answerUserData);
		}
		else
		{
			// Every other selection type keeps a single answer in slot 0, so a new choice replaces
			// the previous one.
			answerGiven.putAnswer(0, answerUserData);
		}

		// Saves the result.
		saveAnswer(true, surveyResultRowData, answerGiven);

		// Refreshes the view.
		((SurveyBodyListFragment)getSupportFragmentManager().findFragmentById(R.id.fragList)).displayScreen();
	}

	/**
	 * Responsible to get the view with a given position in a given {@link ListView}.
	 * @param position {@link Integer} with the position to get the view.
	 * @param listView {@link ListView} to consider to get the view at the given position.
	 * @return The view at the given position in the given {@link ListView}, or null if
	 * can not find the view at the given position in the given {@link ListView}.
	 */
	public View getViewByPosition(int position, ListView listView) {
		// These are positions in the adapter, not child indexes.
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		// This is the last visible position. For example, if the first visible item is 10 and
		// there are 5 children, the last is 14.
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (position < firstListItemPosition || position > lastListItemPosition ) {
			// Rows that are off screen have no child view, so the adapter builds a detached view
			// with no recycled view supplied.
			return listView.getAdapter().getView(position, null, listView);
		} else {
			// Visible rows are children offset by the first visible position. Position 12 with the
			// first at 10 gives child 2.
			final int childIndex = position - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	/**
	 * Responsible to process the action when an open question is answered.
	 * @param surveyResultId  {@link Long} with database id from the table SurveyResult of the surveyResult record that is being processed.
	 * @param openQuestion {@link AnswerData} instance.
	 * @param userDataGiven {@link String} array with the user data given for the open question.
	 */
	public void processAnswerGivenOpenQuestion(long surveyResultId, AnswerData openQuestion, String... userDataGiven)
	{
		// Does not need to process anything else if there are nothing to be saved as
		// user data given.
		if (userDataGiven == null)
		{
			return;
		}

		// Creates the user answer.
		AnswerUserData answerUserData = new AnswerUserData();
		answerUserData.setOriginalText(openQuestion.getText());
		answerUserData.setOriginalExtKey(openQuestion.getExtKey());

		// Nothing is saved when the question has no format or format type, or when no values were
		// given.
		if (openQuestion.getFormat() == null || openQuestion.getFormat().getFormatType() == null || userDataGiven == null || userDataGiven.length == 0)
		{
			return;
		}

		answerUserData.setUserData(userDataGiven);

		// The row is reloaded so the stored answers are merged rather than replaced wholesale.
		SurveyResultOp.RowData surveyResultRowData = SurveyResultOp.getRow(surveyResultId);
		InfoReqOp.AnswerGiven answerGiven = InfoReqOp.AnswerGiven.fromXmlString(surveyResultRowData.getOriginalInfoReqData(), surveyResultRowData.getInformationProvided());

		// Sets the answer to the answer given.
		answerGiven.putAnswer(0, answerUserData);

		// Saves the result.
		saveAnswer(true, surveyResultRowData, answerGiven);
		// Refreshes the view.
		((SurveyBodyListFragment)getSupportFragmentManager().findFragmentById(R.id.fragList)).displayScreen();
	}

	/**
	 * Responsible to process the action when a option in a table question is selected.
	 * @param position {@link Integer} with the index of the result of the executed informmation
	 * requires to be processed.
	 * @param columnId {@link Integer} with the index of the column that contains the information
	 * required that is being processed.
	 * @param itemId {@link Integer} with the item being processed.
	 * @param infoReq {@link InfoReqData} instance with the informationrequired to be processed.
	 * @param selectedColumn {@link TableDataColumn} instance that has the value selected by the user.
	 * @param userDataGiven {@link String} array with the user data given for the table.
	 */
	public void processAnswerGivenTable(int position, int columnId, int itemId, InfoReqData infoReq, TableDataColumn selectedColumn, String... userDataGiven)
	{
		// Does not need to process anything else if there are nothing to be saved as
		// user data given.
		if (userDataGiven == null)
		{
			return;
		}

		// The list is found through the body fragment's layout. The position refers to this list.
		final ListView listView = (ListView)((LinearLayout)((FrameLayout)findViewById(R.id.fragList)).
				findViewById(R.id.surveyScreenLayout)).
				findViewById(android.R.id.list);

		// Each list position maps to one survey result row id.
		SurveyResultOp.RowIdData itemValue = (SurveyResultOp.RowIdData)listView.getItemAtPosition(position);

		getViewByPosition(position, listView);

		List<TableDataColumn> columns = infoReq.getTableDefinition().getTableColumns();
		List<TableDataRow> rows = infoReq.getTableDefinition().getTableRows();

		// Creates the user answer.
		AnswerUserTableData answerUserData = new AnswerUserTableData();
		// rows.get and columns.get throw if the indexes fall outside the table definition.
		answerUserData.setRowText(rows.get(itemId).getText());
		answerUserData.setRowExtKey(rows.get(itemId).getExtKey());
		answerUserData.setColumnText(columns.get(columnId).getText());
		answerUserData.setColumnExtKey(columns.get(columnId).getExtKey());
		answerUserData.setUserData(userDataGiven);

		SurveyResultOp.RowData surveyResultRowData = SurveyResultOp.getRow(itemValue.getRowId());
		InfoReqOp.AnswerGiven answerGiven = InfoReqOp.AnswerGiven.fromXmlString(surveyResultRowData.getOriginalInfoReqData(), surveyResultRowData.getInformationProvided());

		// This uses the same flat slot layout as the dialog that reads the stored value back:
		// itemId is the row and columnId the column. With 4 columns, row 2, column 1 lands in slot
		// 9.
		answerGiven.putAnswer((itemId * columns.size()) + columnId, answerUserData);

		// Saves the result.
		saveAnswer(isTableFinished(surveyResultRowData, answerGiven), surveyResultRowData, answerGiven);
		// Refreshes the list view.
		((SurveyBodyListFragment)getSupportFragmentManager().findFragmentById(R.id.fragList)).displayScreen();
	}

	/**
	 * Responsible to execute the saving of the given.
	 * @param isFinished Flag that indicates if the informationrequired is finished.
	 * @param surveyResultRowData {@link com.dalnolia.app.dao.SurveyResultOp.RowData} instance to be saved.
	 * @param answerGiven {@link com.dalnolia.app.dao.InfoReqOp.AnswerGiven} instance with the answer given
	 * to be saved.
	 */
	private void saveAnswer(boolean isFinished, SurveyResultOp.RowData surveyResultRowData, InfoReqOp.AnswerGiven answerGiven)
	{
		// An empty answer set is stored as the dedicated empty-answer XML. Otherwise the answers
		// are serialized using the question type of the original definition.
		surveyResultRowData.setInformationProvided(answerGiven.size() == 0 ? InfoReqOp.AnswerGiven.getXmlEmptyAnswer() : answerGiven.toXmlString(surveyResultRowData.getOriginalInfoReqData().getQType()));

		// Open and closed questions always pass true here. Only tables pass a computed flag.
		surveyResultRowData.saveData(isFinished);
	}

	/**
	 * Responsible to check if a table definition is finished.
	 * @param surveyResultRowData {@link SurveyResultOp.RowData} instance to be processed.
	 * @param answerGiven {@link com.dalnolia.app.dao.InfoReqOp.AnswerGiven} with the data given
	 * of the survey result row.
	 * @return True, if a table is finished, otherwise false.
	 */
	private boolean isTableFinished(SurveyResultOp.RowData surveyResultRowData, InfoReqOp.AnswerGiven answerGiven)
	{
		// Selection types that no branch below handles are reported as finished.
		boolean isTableFinished = true;

		// Just finishes if it is not needed to check if the table is finished or not.
		if (surveyResultRowData.getOriginalInfoReqData().getAllowMultipleAnswersType() == InfoReqData.AllowMultipleSelectionType.OneChoiceOrNoChoice ||
				surveyResultRowData.getOriginalInfoReqData().getAllowMultipleAnswersType() == InfoReqData.AllowMultipleSelectionType.SeveralChoicesOrNoChoice)
		{
			isTableFinished = true;
		}
		else if (surveyResultRowData.getOriginalInfoReqData().getAllowMultipleAnswersType() == InfoReqData.AllowMultipleSelectionType.OneChoice ||
				surveyResultRowData.getOriginalInfoReqData().getAllowMultipleAnswersType() == InfoReqData.AllowMultipleSelectionType.SeveralChoices)
		{
			// For table types each row needs at least one answer. The loop stops at the first row
			// without one. An empty row list leaves the result true.
			if (surveyResultRowData.getOriginalInfoReqData().getQType() == InfoReqOp.QuestionType.Table || surveyResultRowData.getOriginalInfoReqData().getQType() == InfoReqOp.QuestionType.ValueTable)
			{
				// Needs to check if ALL rows are answered.
				for (TableDataRow row : surveyResultRowData.getOriginalInfoReqData().getTableDefinition().getTableRows())
				{
					if (isTableFinished)
					{
						 // A row counts as answered when any stored answer carries its text.
						 isTableFinished = answerGiven.containsRowAnswer(row.getText());
					}
					else
					{
						// Breaks the loop - No use to keep looping.
						isTableFinished = false;
						// One unanswered row is enough to leave the table unfinished.
						break;
					}
				}
			}
			else
			{
				// Non-table questions with a required choice are finished once at least one answer
				// exists.
				isTableFinished = answerGiven.size() >= 1;
			}
		}
		else if (surveyResultRowData.getOriginalInfoReqData().getAllowMultipleAnswersType() == InfoReqData.AllowMultipleSelectionType.AllValues ||
				surveyResultRowData.getOriginalInfoReqData().getAllowMultipleAnswersType() == InfoReqData.AllowMultipleSelectionType.AllValuesOrNoValue)
		{
			// Needs to check if ALL rows are answered. Just finished if every data was given.
			if (answerGiven.size() == 0 && surveyResultRowData.getOriginalInfoReqData().getAllowMultipleAnswersType() == InfoReqData.AllowMultipleSelectionType.AllValuesOrNoValue)
			{
				isTableFinished = true;
			}
			else
			{
				// Every cell must hold an answer. For example, 2 rows by 3 columns needs exactly 6
				// answers.
				isTableFinished = answerGiven.size() == (surveyResultRowData.getOriginalInfoReqData().getTableDefinition().getTableRows().size() * surveyResultRowData.getOriginalInfoReqData().getTableDefinition().getTableColumns().size());
			}
		}

		return isTableFinished;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 1 with RESULT_OK triggers a refresh.
		if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				// Refreshes the list view.
				final ListView listView = (ListView)((LinearLayout)((FrameLayout)findViewById(R.id.fragList)).
						findViewById(R.id.surveyScreenLayout)).
						findViewById(android.R.id.list);

				// The rows are redrawn first, then the finish icon is checked against the saved
				// answers.
				listView.invalidateViews();

				// Checks if the survey is closed.
				checkSurveyFinished();
			}
		}
	}
}
