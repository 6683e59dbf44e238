/*
 * Each test opens the read-only work order details of planning 1 through screen() and clicks one
 * action-bar icon. The send and receive queue icons start list screens, and a click on position 1
 * opens a details screen checked against the database. The connectivity icon shows a dialog with
 * the unsent count and starts a sync. The help icon shows the screen help together with the
 * generic help.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.dao.MaSendOp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import stubs.backoffice.BackOffice;

import static com.dalnolia.simon.gui.activities.ExtStorageActivityTest.text;
import static com.dalnolia.simon.gui.activities.OldInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 55-57: the action-bar icons of the older screens (message queues, connectivity, help). */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentActivityTest {
    private BackOffice bo;

    /**
     * debugMode is static, so it is switched off again for the tests that follow.
     */
    @After
    public void stop() { AppContext.debugMode = false; if (bo != null) bo.stop(); }

    private WorkOrderDetailsActivity screen() throws Exception {
        // Keeps the back office stub in the field so stop() can end it, and opens the details
        // screen read-only.
        bo = begin(1);
        return open(WorkOrderDetailsActivity.class, "PlanningId", 1L, "ReadOnly", true);
    }

    @Test
    public void sendQueueListsMessagesAndShowsDetails() throws Exception {
        WorkOrderDetailsActivity a = screen();
        // Debug mode is switched on before the queue icon is clicked.
        AppContext.debugMode = true;
        MaSendOp.insertMASendRow("<Message>first</Message>", new Date());
        MaSendOp.insertMASendRow("<Message>second</Message>", new Date());
        shadowOf(a).clickMenuItem(R.id.masend_icon);
        Intent i = shadowOf(a).getNextStartedActivity();
        MaSendActivity list = Robolectric.buildActivity(MaSendActivity.class, i).setup().get();
        ListView lv = ((MaSendFragmentList) list.getSupportFragmentManager().findFragmentById(R.id.fragMaSendList)).getListView();
        // The list shows one row per id that getRowIdList(true) returns, including the two rows
        // inserted above.
        assertEquals(MaSendOp.getRowIdList(true).size(), lv.getAdapter().getCount());
        String top = text(lv.getAdapter().getView(0, null, lv));
        // text() ends each child's text with '|', so "|id|" matches the row id as a whole field
        // and not as part of a longer number.
        assertTrue(top, top.contains("|" + MaSendOp.getRowIdListForDisplay(true).get(0).getRowId() + "|"));
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(MaSendDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen is built from the Intent the list started, so its row comes only from
        // the extras the list put in.
        MaSendDetailsActivity d = Robolectric.buildActivity(MaSendDetailsActivity.class, details).setup().get();
        assertTrue(text(d.findViewById(R.id.EditText5)).contains("first"));
    }

    @Test
    public void receiveQueueListsSyncedMessagesAndShowsDetails() throws Exception {
        WorkOrderDetailsActivity a = screen();
        AppContext.debugMode = true;
        shadowOf(a).clickMenuItem(R.id.mareceive_icon);
        Intent i = shadowOf(a).getNextStartedActivity();
        MaReceiveActivity list = Robolectric.buildActivity(MaReceiveActivity.class, i).setup().get();
        ListView lv = ((MaReceiveFragmentList) list.getSupportFragmentManager().findFragmentById(R.id.fragMaReceiveList)).getListView();
        assertTrue(lv.getAdapter().getCount() > 1);
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 0);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(MaReceiveDetailsActivity.class.getName(), details.getComponent().getClassName());
        MaReceiveDetailsActivity d = Robolectric.buildActivity(MaReceiveDetailsActivity.class, details).setup().get();
        // Position 1 in the list matches the second row of MAReceive in _id DESC order, so the
        // list shows the newest messages first.
        long id = com.dalnolia.app.dao.RowIdOp.getRowList("MAReceive", null, "_id DESC").get(1).getRowId();
        assertEquals(Long.toString(id), text(d.findViewById(R.id.EditText1)));
        assertTrue(text(d.findViewById(R.id.EditText5)).startsWith("<Message>"));
    }

    @Test
    public void connectivityIconSyncsAndShowsBufferCounts() throws Exception {
        WorkOrderDetailsActivity a = screen();
        MaSendOp.insertMASendRow("<Message>waiting</Message>", new Date());
        shadowOf(a).clickMenuItem(R.id.connectivity_icon);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Both fields are joined, because the count and the word "unsent" may sit in either of the
        // two fields.
        String shown = text(d.findViewById(R.id.wcfTotal)) + text(d.findViewById(R.id.wcfSendFailed));
        assertTrue(shown, shown.contains(MaSendOp.getRowIdList(true).size() + " messages") && shown.contains("unsent"));
        // The click also starts a sync, which shows up at the back office stub as SyncData within
        // 10000 ms.
        assertNotNull(bo.awaitReceived("SyncData", 10000));
    }

    @Test
    public void helpIconShowsScreenAndGenericHelp() throws Exception {
        WorkOrderDetailsActivity a = screen();
        shadowOf(a).clickMenuItem(R.id.help_icon);
        // Gathers the text of every view in the dialog, so both help texts are found wherever they
        // sit in the layout.
        String shown = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Touch the connection icon"));
        assertTrue(shown, shown.contains("Travel, arrival and start of work") && shown.contains("Touch the car"));
    }
}
