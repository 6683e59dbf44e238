package com.dalnolia.simon.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.simon.dao.ItemOp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backoffice.BackOffice;

import static com.dalnolia.simon.gui.activities.OldInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Items picked by group, by search and from the list, quantities typed, then Save sends the sheet. */
@RunWith(RobolectricTestRunner.class)
public class WorkOrderUsedItemsActivityTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void reportedItemsAreSent() throws Exception {
        bo = begin(1);
        WorkOrderUsedItemsActivity a = open(WorkOrderUsedItemsActivity.class, "WorkOrderId", 1L, "PlanningId", 1L);
        UsedItemFragmentList list = (UsedItemFragmentList) a.getSupportFragmentManager().findFragmentById(R.id.fragUsedItemsList);
        assertEquals(7, list.mDataVector.size()); // 2 groups, 5 items

        // the group chooser narrows the list to Consumables
        a.findViewById(R.id.ibFkItemGroup).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        ItemGroupListActivity groups = Robolectric.buildActivity(ItemGroupListActivity.class, pick).setup().get();
        ListView gl = ((ItemGroupFragmentList) groups.getSupportFragmentManager().findFragmentById(R.id.fragItemGroupList)).getListView();
        tap(gl, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(groups).getResultCode());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
        assertEquals(3, list.mDataVector.size());

        // a search outside the chosen group finds nothing; after clearing it finds the one seal
        search(a, "seal");
        assertEquals(3, list.mDataVector.size());
        a.findViewById(R.id.ibClearFilter).performClick();
        search(a, "seal");
        quantity(a, "2,5", "left door");
        // another item straight from the list
        a.findViewById(R.id.ibClearFilter).performClick();
        tap(list.getListView(), 5); // Cable 3x2.5
        quantity(a, "3", "");
        assertEquals(2, ItemOp.getUsedItemCount(1, 1));
        ListView lv = list.getListView();
        lv.setSelection(0);
        settle(300);
        String shown = "";
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView q = lv.getChildAt(i).findViewById(R.id.quantityValue);
            if (q != null && q.isShown()) shown += q.getText() + " ";
        }
        assertTrue(shown, shown.startsWith("2.5"));

        a.findViewById(R.id.ibSaveData).performClick();
        String sheet = bo.awaitReceived("InsertUsedItem", 10000).body;
        assertTrue(sheet, sheet.contains("<ItemId>1</ItemId><Quantity>2</Quantity><QuantityDecimals>50</QuantityDecimals><Remark>left door"));
        assertTrue(sheet, sheet.contains("<ItemId>4</ItemId><Quantity>3</Quantity>"));
        assertNotNull(bo.awaitReceived("PlanningResult", 5000));
        assertEquals(0, ItemOp.getUsedItemCount(1, 1));
        assertTrue(a.isFinishing());
    }

    private static void search(WorkOrderUsedItemsActivity a, String text) throws Exception {
        a.findViewById(R.id.ibSearch).performClick();
        settle(200);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("UsedItemsSearchDialog");
        ((EditText) d.getView().findViewById(R.id.search)).setText(text);
        d.getView().findViewById(R.id.searchButton).performClick();
        settle(200);
    }

    private static void quantity(WorkOrderUsedItemsActivity a, String quantity, String remark) throws Exception {
        settle(200);
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("UsedItemsDialog");
        ((EditText) d.getView().findViewById(R.id.quantityEditText)).setText(quantity);
        ((EditText) d.getView().findViewById(R.id.remarkEditText)).setText(remark);
        d.getView().findViewById(R.id.itemSaveButton).performClick();
        settle(200);
    }
}
