/*
 * Opens the extended storage of items 1 and 3 and expects one row each, holding the "Supplier"
 * label and that item's supplier name. It then opens the screen without a row id, which makes the
 * screen finish. text() flattens a row into one string so the asserts need no view ids.
 */
package com.dalnolia.simon.gui.activities;

import android.widget.ListView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.dao.ExtStorageTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backoffice.BackOffice;

import static com.dalnolia.simon.gui.activities.OldInterface.*;
import static org.junit.Assert.*;

/** The extended storage of an item, labelled by the ExtSchema rows; no row id closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class ExtStorageActivityTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void showsEachItemsFieldsAndClosesWithoutRow() throws Exception {
        bo = begin(1);
        // Each pair is a row id of the item's extended storage and the supplier name that row must
        // show.
        String[][] items = { { "1", "Seals and Co" }, { "3", "Pump Trading" } };
        for (String[] item : items) {
            ExtStorageActivity a = open(ExtStorageActivity.class, ExtStorageActivity.INTENT_PARAMETER_STORAGE_TABLE_NAME,
                    ExtStorageTable.ItemExtStorage.toString(), ExtStorageActivity.INTENT_PARAMETER_STORAGE_ROW_ID, Long.parseLong(item[0]));
            ListView list = ((ExtStorageFragmentList) a.getSupportFragmentManager().findFragmentById(R.id.fragExtStorageList)).getListView();
            assertEquals(1, list.getAdapter().getCount());
            // A null convertView makes the adapter inflate a fresh row view.
            android.view.View row = list.getAdapter().getView(0, null, list);
            assertTrue(text(row).contains("Supplier"));
            assertTrue(text(row).contains(item[1]));
        }
        // No row id extra is passed, which makes the screen finish at once.
        ExtStorageActivity none = open(ExtStorageActivity.class, ExtStorageActivity.INTENT_PARAMETER_STORAGE_TABLE_NAME,
                ExtStorageTable.ItemExtStorage.toString());
        assertTrue(none.isFinishing());
    }

    /**
     * Walks the view tree depth first. A TextView gives its text, each child of a ViewGroup adds
     * its own text and then '|', and any other view gives "". For example, a group with TextViews
     * "Supplier" and "Pump Trading" gives "Supplier|Pump Trading|".
     */
    static String text(android.view.View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(text(((android.view.ViewGroup) v).getChildAt(i))).append('|');
        return b.toString();
    }
}
