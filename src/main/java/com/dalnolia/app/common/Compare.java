/*
 * Compares two RowIdOp.RowData lists without regard to order. Two nulls count as equal, and one
 * null or differing sizes count as unequal. Otherwise copies of both lists are sorted by row id
 * and compared element by element with equals.
 */
package com.dalnolia.app.common;

import com.dalnolia.app.dao.RowIdOp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Compare {
    public static boolean isRowIdListEqual(List<RowIdOp.RowData> list1, List<RowIdOp.RowData> list2) {
        if (list1 == null && list2 == null) {
            return true;
        }

        if ((list1 == null && list2 != null) || (list1 != null && list2 == null) || (list1.size() != list2.size())) {
            return false;
        }


        // Sorting copies leaves the callers' lists in their own order and also works when an input
        // list cannot be modified.
        list1 = new ArrayList<>(list1);
        list2 = new ArrayList<>(list2);

        Collections.sort(list1, new Comparator<RowIdOp.RowData>() {
            @Override
            public int compare(RowIdOp.RowData s1, RowIdOp.RowData s2) {
                return Long.compare(s1.getRowId(), s2.getRowId());
            }
        });

        Collections.sort(list2, new Comparator<RowIdOp.RowData>() {
            @Override
            public int compare(RowIdOp.RowData s1, RowIdOp.RowData s2) {
                return Long.compare(s1.getRowId(), s2.getRowId());
            }
        });

        return list1.equals(list2);

    }
}
