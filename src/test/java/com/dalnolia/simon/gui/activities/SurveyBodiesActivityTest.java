/*
 * Drives the older survey screens end to end on the data SurveySetup.begin loads. The first test
 * goes through the survey list of work order 1, the bodies of one survey, the value dialog, an
 * open numeric answer, a camera picture and a coloured sketch in SurveyQuestionActivity. Its save
 * icon then completes the survey and sends the answers to the back office stub. The second test
 * sets a date answer through the CalendarView in the answer dialog and reads it back from the
 * stored survey result. row() and views() find the views to tap, whether or not the list has laid
 * them out.
 */
package com.dalnolia.simon.gui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;

import com.dalnolia.R;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.SurveyResultOp;
import com.dalnolia.app.dao.SurveySetup;
import com.dalnolia.simon.gui.dialogs.ColorPickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.backoffice.BackOffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A survey answered in the older screens and completed from the save icon. */
@RunWith(RobolectricTestRunner.class)
public class SurveyBodiesActivityTest {
    /**
     * Set by each test; the null check in stop() covers a test that fails before begin returns.
     */
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void answeredSurveyIsCompletedAndSent() throws Exception {
        bo = SurveySetup.begin();
        SurveysActivity surveys = Robolectric.buildActivity(SurveysActivity.class, new Intent().putExtra("WorkOrderId", 1L)).setup().get();
        SurveySetup.settle(200);
        ListView surveyList = surveys.findViewById(android.R.id.list);
        // Work order 1 has three surveys; the third row starts the survey whose id the next
        // assertion checks.
        assertEquals(3, surveyList.getCount());
        surveyList.getAdapter().getView(2, null, surveyList).findViewById(R.id.ibSurveyStart).performClick();
        Intent open = shadowOf(surveys).getNextStartedActivity();
        // The start button passes the survey's id in the Intent; survey 4 has the four questions
        // below.
        assertEquals(4, open.getLongExtra("WorkOrderSurveyId", 0));

        SurveyBodiesActivity bodies = Robolectric.buildActivity(SurveyBodiesActivity.class, open).setup().get();
        SurveySetup.settle(200);
        ListView list = bodies.findViewById(android.R.id.list);
        assertEquals(4, list.getCount());
        // Save starts disabled while the survey's questions are still unanswered.
        assertFalse(shadowOf(bodies).getOptionsMenu().findItem(R.id.save_icon).isEnabled());

        // value table in SurveyAnswerValueDialog: both rows
        for (int r = 0; r < 2; r++) {
            // The first row holds one ibType button per table row; views() finds them all, and r
            // picks each in turn. row() is called again on each pass after the dialog has changed
            // the list.
            views(row(list, 0), R.id.ibType).get(r).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.valueIntegral)).setText(r == 0 ? "2" : "1");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SurveySetup.settle(100);
        }
        // Once both value rows are answered, the mandatory check for survey 4 passes, before the
        // open and media questions are filled in.
        assertTrue(SurveyResultOp.areMandatoryQuestionsAnswered(4));
        // numeric open question, saved in its row
        View open7 = row(list, 3);
        ((EditText) open7.findViewById(R.id.valueIntegral)).setText("65");
        // The row's own save button stores the typed number; the final check looks for 65 in the
        // sent messages.
        open7.findViewById(R.id.ibSave).performClick();
        // picture from the camera
        SurveySetup.installCamera();
        // The question-type button starts SurveyQuestionActivity; its Intent is taken from the
        // bodies screen's shadow and the screen is built by hand.
        row(list, 1).findViewById(R.id.ibQuestionType).performClick();
        SurveyQuestionActivity question = Robolectric.buildActivity(SurveyQuestionActivity.class, shadowOf(bodies).getNextStartedActivity()).setup().get();
        SurveySetup.settle(100);
        // The first ibPicture in the question's list starts the camera that installCamera
        // provided; takePicture then feeds a picture back to the question screen.
        views(question.findViewById(android.R.id.list), R.id.ibPicture).get(0).performClick();
        SurveySetup.takePicture(question);
        question.findViewById(R.id.save).performClick();
        // Saving must finish the question screen and return to the bodies list.
        assertTrue(question.isFinishing());
        // sketch, in a colour from ColorPickerDialog
        row(list, 2).findViewById(R.id.ibQuestionType).performClick();
        question = Robolectric.buildActivity(SurveyQuestionActivity.class, shadowOf(bodies).getNextStartedActivity()).setup().get();
        SurveySetup.settle(100);
        // Menu.FIRST is the id of the question screen's first option, which must open
        // ColorPickerDialog.
        shadowOf(question).clickMenuItem(android.view.Menu.FIRST);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        ((ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getChildAt(3).performClick();
        // The click above goes to the fourth child of the second child of the picker's root
        // layout; choosing that swatch must close the dialog.
        assertFalse(picker.isShowing());
        // The sketch board is the container's first child; the three events draw one stroke from
        // (5,5) to (40,30).
        View board = ((ViewGroup) question.findViewById(R.id.sketchContainer)).getChildAt(0);
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, 30, 0));
        question.findViewById(R.id.save).performClick();
        assertTrue(question.isFinishing());

        // The handler is called directly with a RoboMenuItem that carries the save icon's id.
        bodies.onOptionsItemSelected(new RoboMenuItem(R.id.save_icon));
        assertTrue(bodies.isFinishing());
        // awaitReceived waits up to 20 s for the first answer; the loop then idles up to 50 × 100
        // ms until four have arrived, as many as the list has rows.
        assertNotNull(bo.awaitReceived("AnswerToInformationRequest", 20000));
        for (int i = 0; i < 50 && bo.getReceived("AnswerToInformationRequest").size() < 4; i++) SurveySetup.settle(100);
        String all = "";
        for (BackOffice.Received r : bo.getReceived("AnswerToInformationRequest")) all += r.body;
        assertEquals(4, bo.getReceived("AnswerToInformationRequest").size());
        // The joined bodies must contain the value-table text, the number 65, a Sketch element and
        // a Picture element.
        assertTrue(all, all.contains("Outlet") && all.contains("65") && all.contains("<Sketch>") && all.contains("<Picture>"));
        assertTrue(SurveyOp.getRow(4).getIsCompleted());
    }

    @Test
    public void dateAnswerComesFromTheCalendar() throws Exception {
        bo = SurveySetup.begin();
        // Survey 2 is opened straight on its bodies, without the list screen.
        SurveyBodiesActivity bodies = Robolectric.buildActivity(SurveyBodiesActivity.class, new Intent().putExtra("WorkOrderSurveyId", 2L)).setup().get();
        SurveySetup.settle(200);
        ListView list = bodies.findViewById(android.R.id.list);
        // Row 1 is a date question; tapping its value opens the answer dialog, which holds a
        // CalendarView.
        row(list, 1).findViewById(R.id.valueDateTime).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar date = Calendar.getInstance();
        // The chosen day is set on the CalendarView in milliseconds, and the stored answer must
        // contain it in year-month-day form.
        date.set(2027, Calendar.MARCH, 15);
        ((CalendarView) dialog.findViewById(R.id.valueDate)).setDate(date.getTimeInMillis());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SurveySetup.settle(100);
        // The list item is a RowData whose row id is the survey result's id; its
        // InformationProvided field holds the stored answer.
        String stored = SurveyResultOp.getRow(((RowIdOp.RowData) list.getItemAtPosition(1)).getRowId()).getInformationProvided();
        assertTrue(stored, stored.contains("2027-03-15"));
    }

    /**
     * Returns the laid-out child when the position is visible, else a fresh view from the adapter.
     * For example, position 3 with first visible 0 and 3 children gives 3 - 0 < 3, which is false,
     * so the adapter builds the row.
     */
    static View row(ListView list, int position) {
        int first = list.getFirstVisiblePosition();
        return position - first < list.getChildCount() ? list.getChildAt(position - first) : list.getAdapter().getView(position, null, list);
    }

    /**
     * Depth-first search for every view with the id, the root included; a row with two value
     * entries yields both ibType buttons in layout order.
     */
    static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), id));
        return found;
    }
}
