/*
 * Drives a work-order survey from the survey block into SurveyActivity and checks what
 * SurveyResultOp stores for each answer. The first test adds WorkOrderSurveyFragment to a bare
 * FragmentActivity and clicks the row tagged 4. It reuses the intent that click recorded to build
 * SurveyActivity, then answers a value table, a numeric question, a picture and a sketch. The
 * second test opens survey 2 directly and checks that a remark on a closed answer adds a follow-up
 * question. The static helpers below serve both tests: views and answer work inside
 * SurveyActivity, while openQuestion and save carry a SurveyQuestionActivity from its start to its
 * result.
 */
package com.dalnolia.app.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import com.dalnolia.R;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.dao.SurveySetup;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.fragments.workOrder.WorkOrderSurveyFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A work-order survey opened from the survey block and answered in SurveyActivity. */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
    private BackOffice bo;

    /**
     * The null check covers a test that failed before SurveySetup.begin returned.
     */
    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void valueTablePictureAndSketchAnswersAreStored() throws Exception {
        bo = SurveySetup.begin();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its views exist before settle lets the
        // loading finish.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, WorkOrderSurveyFragment.newInstance(1, null)).commitNow();
        SurveySetup.settle(200);
        RecyclerView grid = host.findViewById(R.id.surveyList);
        assertEquals(3, grid.getAdapter().getItemCount());
        View row = null;
        // Rows are matched by a Long tag of 4, not by position, so an Integer tag would not match.
        // Only rows laid out as children are searched, and if none matches, row stays null.
        for (int i = 0; i < grid.getChildCount(); i++) if (Long.valueOf(4).equals(grid.getChildAt(i).getTag())) row = grid.getChildAt(i);
        row.performClick();
        // The click starts the survey for a result, and the intent Robolectric recorded becomes
        // SurveyActivity's launch intent, so its extras are exactly those the app sent.
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(4, open.getLongExtra("workOrderSurveyId", 0));

        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, open).setup().get();
        SurveySetup.settle(200);
        ListView list = survey.findViewById(android.R.id.list);
        assertEquals(4, list.getCount());
        assertFalse(SurveyResultOp.areMandatoryQuestionsAnswered(4));
        assertEquals(View.GONE, survey.findViewById(R.id.survey_completed_icon).getVisibility());
        // value table, the mandatory question: a bar value for both rows
        List<View> cells = views(survey.getViewByPosition(0, list), R.id.ibType);
        assertEquals(2, cells.size());
        cells.get(0).performClick();
        answer(survey, "2", "5");
        // One of the two table rows answered is not yet enough for the mandatory check on survey
        // 4.
        assertFalse(SurveyResultOp.areMandatoryQuestionsAnswered(4));
        views(survey.getViewByPosition(0, list), R.id.ibType).get(1).performClick();
        // An empty fractional part is accepted, and with both rows filled the mandatory check
        // passes.
        answer(survey, "1", "");
        assertTrue(SurveyResultOp.areMandatoryQuestionsAnswered(4));
        String table = SurveyResultOp.getRow(((RowIdOp.RowData) list.getItemAtPosition(0)).getRowId()).getInformationProvided();
        assertTrue(table, table.contains("Inlet") && table.contains("Outlet"));
        // numeric open question
        views(survey.getViewByPosition(3, list), R.id.valueIntegral).get(0).performClick();
        answer(survey, "65", "5");
        assertEquals(View.VISIBLE, survey.findViewById(R.id.survey_completed_icon).getVisibility());
        assertTrue(SurveyResultOp.getRow(((RowIdOp.RowData) list.getItemAtPosition(3)).getRowId()).getInformationProvided().contains("65"));

        // picture: the camera writes the file the app named (as on a device, the public folders lie under external storage)
        SurveySetup.installCamera();
        SurveyQuestionActivity question = openQuestion(survey, list, 1);
        views(question.findViewById(android.R.id.list), R.id.ibPicture).get(0).performClick();
        SurveySetup.takePicture(question);
        save(survey, question);
        assertTrue(stored(list, 1).contains("<Picture>"));

        // sketch: a stroke on the drawing board
        question = openQuestion(survey, list, 2);
        // The drawing board is the first child of sketchContainer, and the down, move and up
        // events make one stroke from (5,5) to (40,30).
        View board = ((ViewGroup) question.findViewById(R.id.sketchContainer)).getChildAt(0);
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, 30, 0));
        save(survey, question);
        assertTrue(stored(list, 2).contains("<Sketch>"));
    }

    @Test
    public void closedAnswerWithRemarkBringsItsFollowUp() throws Exception {
        bo = SurveySetup.begin();
        // The id is put as a long (2L), the type the first test reads back with getLongExtra.
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, new Intent().putExtra("workOrderSurveyId", 2L)).setup().get();
        SurveySetup.settle(200);
        ListView list = survey.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        // The second ibType-free answer layout is the "poor" answer, and the loop walks up its
        // parents to the nearest view that has a click listener.
        View poor = views(survey.getViewByPosition(0, list), R.id.layout).get(1);
        while (!poor.hasOnClickListeners()) poor = (View) poor.getParent();
        poor.performClick();
        SurveySetup.settle(100);
        // The remark dialog is found by the simple class name tag; typing "Slow" and confirming
        // stores it with the answer.
        DialogAlertFragment dialog = (DialogAlertFragment) survey.getSupportFragmentManager().findFragmentByTag(DialogAlertFragment.class.getSimpleName());
        ((EditText) dialog.getCustomDialogBody().findViewById(R.id.valueChar)).setText("Slow");
        dialog.getDialogPositiveButton().performClick();
        SurveySetup.settle(100);
        assertTrue(stored(list, 0).contains("Slow"));
        // The list grows from 2 to 3 rows with the follow-up question, and survey 2 still has an
        // unanswered mandatory question.
        assertEquals(3, list.getCount());
        assertFalse(SurveyResultOp.areMandatoryQuestionsAnswered(2));
    }

    /**
     * Reads the stored answer text of the survey-result row behind a list position.
     */
    static String stored(ListView list, int position) {
        return SurveyResultOp.getRow(((RowIdOp.RowData) list.getItemAtPosition(position)).getRowId()).getInformationProvided();
    }

    /**
     * Clicks the question-type icon, takes the intent recorded as started for a result, and builds
     * SurveyQuestionActivity from it.
     */
    static SurveyQuestionActivity openQuestion(SurveyActivity survey, ListView list, int position) throws Exception {
        survey.getViewByPosition(position, list).findViewById(R.id.ibQuestionType).performClick();
        Intent intent = shadowOf(survey).getNextStartedActivityForResult().intent;
        SurveyQuestionActivity question = Robolectric.buildActivity(SurveyQuestionActivity.class, intent).setup().get();
        SurveySetup.settle(100);
        return question;
    }

    /**
     * Robolectric does not pass results between activities by itself. The question must finish on
     * its positive button, and its result code and intent are then handed to SurveyActivity, with
     * a new intent naming SurveyQuestionActivity standing for the request.
     */
    static void save(SurveyActivity survey, SurveyQuestionActivity question) throws Exception {
        question.findViewById(R.id.btnPositive).performClick();
        assertTrue(question.isFinishing());
        Intent request = new Intent(survey, SurveyQuestionActivity.class);
        shadowOf(survey).receiveResult(request, shadowOf(question).getResultCode(), shadowOf(question).getResultIntent());
        SurveySetup.settle(100);
    }

    /**
     * Depth-first search that returns, in pre-order, every view with the id, the root included.
     * Unlike findViewById, which stops at the first match, it finds all of them; it returns an
     * empty list when none match.
     */
    static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), id));
        return found;
    }

    /**
     * Settles first so the dialog opened by the previous click is attached, and settles again
     * after confirming so the answer is saved before the caller checks it.
     */
    static void answer(SurveyActivity survey, String integral, String fraction) throws Exception {
        SurveySetup.settle(100);
        DialogAlertFragment dialog = (DialogAlertFragment) survey.getSupportFragmentManager().findFragmentByTag(DialogAlertFragment.class.getSimpleName());
        View body = dialog.getCustomDialogBody();
        ((EditText) body.findViewById(R.id.valueIntegral)).setText(integral);
        ((EditText) body.findViewById(R.id.valueFractional)).setText(fraction);
        dialog.getDialogPositiveButton().performClick();
        SurveySetup.settle(100);
    }
}
