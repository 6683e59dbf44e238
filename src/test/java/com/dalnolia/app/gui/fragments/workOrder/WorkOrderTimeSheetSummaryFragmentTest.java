/*
 * Runs a team time-sheet flow on the summary block of work order 1 after it is stopped without
 * finishing. The test adds two colleagues through the user list dialog, deletes one colleague's
 * sheet and extends the other's through the editor and its confirmation. It then finishes the work
 * order and reads the InsertTimeSheetAction message the back-office stub received. Two private
 * helpers find views inside the summary's RecyclerView and its dialogs, and both need the list
 * already laid out. The second test opens the editor, recreates the activity and checks that the
 * work order screen gets a view again.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.dao.TimeSheetOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.fragments.TimeSheetManagementConfirmationFragment;
import com.dalnolia.app.gui.fragments.TimeSheetManagementFragment;
import com.dalnolia.app.gui.fragments.UserListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** Team time sheets on the summary page; colleagues added, one deleted, one edited, all sent at the end. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderTimeSheetSummaryFragmentTest {
    private WorkOrderAtHand w;

    @After
    public void stop() { if (w != null) w.stop(); }

    @Test
    public void colleaguesAddedEditedDeletedAndSentAtTheEnd() throws Exception {
        w = WorkOrderAtHand.begin();
        // Stops the work order with the "not finished" choice, which leaves the time-sheet summary
        // block reachable from the side bar.
        WorkOrderAtHand.stop(w.open(1), R.id.rbNotFinish);
        WorkOrderMainFragment summary = w.main();
        WorkOrderTimeSheetSummaryFragment sheets = WorkOrderAtHand.block(summary, R.string.App_WorkOrderSideBar_TimeSheet_Summary);
        // Number of the own user's rows on work order 1; the colleagues' row counts and the sent
        // message are all measured against it.
        int own = TimeSheetOp.getRowIdList(1, 1, "").size();
        assertTrue(own > 0);

        // Each add returns the names its picker showed: the first picker leaves out the user whose
        // sheet already exists, and the second leaves out the colleague just added.
        assertFalse(addColleague(sheets, "Bram de Wit").contains("Anna Visser"));
        assertFalse(addColleague(sheets, "Carla Jansen").contains("Bram de Wit"));
        // Adding a colleague gives user ids 2 and 3 as many rows as the own sheet.
        assertEquals(own, TimeSheetOp.getRowIdList(1, 2, "").size());
        assertEquals(own, TimeSheetOp.getRowIdList(1, 3, "").size());

        WorkOrderAtHand.click(group(sheets, "Carla Jansen").findViewById(R.id.llDeleteTimeSheet));
        // The delete confirmation is found under the full class name, while the other dialogs here
        // use the simple name as their tag.
        WorkOrderAtHand.click(WorkOrderAtHand.dialog(sheets.getChildFragmentManager(), DialogAlertFragment.class.getName()).getDialogPositiveButton());
        assertEquals(0, TimeSheetOp.getRowIdList(1, 3, "").size());
        // The header lookup returns null once the deleted colleague's group is gone from the
        // laid-out rows.
        assertNull(group(sheets, "Carla Jansen"));

        // Bram's sheet gets a work block of two rounding steps after his first block
        WorkOrderAtHand.click(group(sheets, "Bram de Wit").findViewById(R.id.llEditTimeSheet));
        // The editor is the TimeSheetManagementFragment nested inside the alert dialog's own child
        // manager.
        Fragment editor = WorkOrderAtHand.dialog(sheets.getChildFragmentManager(), DialogAlertFragment.class.getSimpleName())
                .getChildFragmentManager().findFragmentByTag(TimeSheetManagementFragment.class.getSimpleName());
        // The view tagged 0 is the first block row; its separator carries the icon that inserts a
        // block after it.
        View add = ((View) editor.getView().findViewWithTag(0)).findViewById(R.id.ivSeparatorAdd);
        // MotionEvent times use the uptime clock, so down time and event time are both taken from
        // SystemClock.uptimeMillis.
        long t = SystemClock.uptimeMillis();
        // A bare ACTION_DOWN at (5, 5) is dispatched to the add icon instead of a click.
        add.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        WorkOrderAtHand.click(editor.getView().findViewById(R.id.cvAddBlockWorkOption));
        // The editor is looked up again after the block was added, so the next click reaches the
        // fragment the dialog holds now.
        editor = WorkOrderAtHand.dialog(sheets.getChildFragmentManager(), DialogAlertFragment.class.getSimpleName())
                .getChildFragmentManager().findFragmentByTag(TimeSheetManagementFragment.class.getSimpleName());
        WorkOrderAtHand.click(editor.getView().findViewById(R.id.btnPositive));
        // Saving opens a confirmation dialog in the editor's own child manager, not in the
        // summary's.
        DialogAlertFragment confirm = WorkOrderAtHand.dialog(editor.getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
        View totals = confirm.getChildFragmentManager().findFragmentByTag(TimeSheetManagementConfirmationFragment.class.getSimpleName()).getView();
        assertTrue(((TextView) totals.findViewById(R.id.tvUserName)).getText().toString().contains("Bram de Wit"));
        WorkOrderAtHand.click(confirm.getDialogPositiveButton());
        // Only the edited colleague gains one row; the own sheet is not rechecked here.
        assertEquals(own + 1, TimeSheetOp.getRowIdList(1, 2, "").size());

        // nothing went to the back office yet: the sheets go with the end of the work order
        assertTrue(w.bo.getReceived("InsertTimeSheetAction").isEmpty());
        // Finishing goes through the Finish block's button, which is reached from the same main
        // fragment.
        WorkOrderAtHand.click(((WorkOrderFinishFragment) WorkOrderAtHand.block(summary, R.string.App_WorkOrderSideBar_FinishWorkOrder)).getView().findViewById(R.id.btnFinish));
        // Picks the InsertTimeSheetAction message that carries user 2's rows.
        String sent = w.sent("InsertTimeSheetAction", "<UserId>2</UserId>");
        assertNotNull(sent);
        assertTrue(sent.contains("<UserId>1</UserId>"));
        // The deleted colleague has no rows left, so user 3 must be absent from the message.
        assertFalse(sent.contains("<UserId>3</UserId>"));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences; for example 4 rows give 5 parts.
        assertEquals(own + 1, sent.split("<UserId>2</UserId>", -1).length - 1);
    }

    @Test
    public void aRotationWithTheEditorOpenRebuildsTheScreen() throws Exception {
        w = WorkOrderAtHand.begin();
        // The same setup as the first test brings up the summary block.
        WorkOrderAtHand.stop(w.open(1), R.id.rbNotFinish);
        WorkOrderTimeSheetSummaryFragment sheets = WorkOrderAtHand.block(w.main(), R.string.App_WorkOrderSideBar_TimeSheet_Summary);
        WorkOrderAtHand.click(group(sheets, "Anna Visser").findViewById(R.id.llEditTimeSheet));
        // the restored editor builds its view again before the screen goes back to the calendar
        w.recreate();
        assertNotNull(w.main().getView());
    }

    /** Add colleague: the user list, the colleague's row chosen and confirmed. Returns the names the list showed. */
    private static List<String> addColleague(WorkOrderTimeSheetSummaryFragment sheets, String name) throws Exception {
        // The add button opens a DialogAlertFragment whose child manager holds the
        // UserListFragment, tagged with its full class name.
        WorkOrderAtHand.click(sheets.getView().findViewById(R.id.llAddColleague));
        DialogAlertFragment d = WorkOrderAtHand.dialog(sheets.getChildFragmentManager(), DialogAlertFragment.class.getSimpleName());
        RecyclerView users = d.getChildFragmentManager().findFragmentByTag(UserListFragment.class.getName()).getView().findViewById(R.id.userList);
        List<String> shown = new ArrayList<>();
        // Reads only the rows the RecyclerView has laid out, so the chosen user must be among
        // them.
        for (int i = 0; i < users.getChildCount(); i++) shown.add(((TextView) users.getChildAt(i).findViewById(R.id.loginUserName)).getText().toString());
        // If the name is not shown, indexOf gives -1 and getChildAt(-1) gives no row to click.
        WorkOrderAtHand.click(users.getChildAt(shown.indexOf(name)));
        // Choosing the row alone adds nothing; the positive button confirms it.
        WorkOrderAtHand.click(d.getDialogPositiveButton());
        return shown;
    }

    /** The group header of this user in the summary list, or null. */
    private static View group(WorkOrderTimeSheetSummaryFragment sheets, String name) {
        // The summary list holds one item per row, each with a group header view.
        RecyclerView list = sheets.getView().findViewById(R.id.rvTimeSheetSummaryList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.llTimeSheet_Summary_Group);
            // Only items whose header is visible count, and the name must match the header text
            // exactly.
            if (row.getVisibility() == View.VISIBLE && name.equals(((TextView) row.findViewById(R.id.tvTimeSheetUserName)).getText().toString())) return row;
        }
        return null;
    }
}
