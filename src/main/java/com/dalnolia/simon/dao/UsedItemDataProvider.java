/*
 * Supplies a paged, filtered list of item groups and their items from SQLite, with groups that can
 * be collapsed. The constructor takes the collapsed-group list from CacheStore and loads the first
 * page synchronously. loadDataAsync fetches the next page on a pool thread and merges it on the UI
 * thread, and toggleGroup flips a group's collapsed state and reloads from that group's row. Every
 * load builds its SQL with getSelectDataSet, which unions item rows with group rows and sorts them
 * by group, then by item. RowData turns each cursor row into an entry whose id is negative for
 * groups.
 */
package com.dalnolia.simon.dao;

import android.database.Cursor;
import android.os.AsyncTask;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.ItemGroupOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UsedItemDataProvider {
    private int mPageSize = 25;
    /**
     * Volatile so that the unsynchronized first check in loadDataAsync sees the value cleared by
     * the pool thread.
     */
    private volatile boolean mIsLoadingData = false;

    /**
     * Ids of groups whose item rows are left out of the query; the group rows themselves are still
     * returned.
     */
    private ArrayList<Long> mCollapsedGroups = new ArrayList<>();
    private Long mFilterGroupId;
    private String mFilterString;
    /**
     * Rows in display order; the async path appends to it only on the UI thread, and toggleGroup
     * truncates and refills it in place.
     */
    private List<RowIdOp.RowData> mDataSet = new ArrayList<>();
    /**
     * Per-row cache flag set on a row whose next row in the list is a group row.
     */
    public static final String LAST_IN_GROUP_ROW_CACHE_KEY = "UsedItemDataProvider.LastInGroup";
    public static final String CLOSED_GROUPS_CACHE_STORE_KEY =
            "UsedItemDataProvider.ClosedGroups";

    public UsedItemDataProvider(int pageSize, String filterString, long filterGroupId) {
        // When nothing is cached, a new empty list is created and stored under the key;
        // toggleGroup later changes this list in place and does not store it again.
        mCollapsedGroups = (ArrayList<Long>)
                CacheStore.get(CLOSED_GROUPS_CACHE_STORE_KEY);
        if (mCollapsedGroups == null) {
            mCollapsedGroups = new ArrayList<>();
            CacheStore.set(CLOSED_GROUPS_CACHE_STORE_KEY, mCollapsedGroups);
        }

        mFilterGroupId = null;
        mFilterString = null;

        // A blank filter is kept as null, so getFilterString returns "" and the query adds no LIKE
        // terms.
        if (!StringUtils.isBlank(filterString))
            mFilterString = filterString;

        // Any negative id means no group filter, and getFilterGroupId then reports -1.
        if (filterGroupId >= 0)
            mFilterGroupId = filterGroupId;

        mPageSize = pageSize;
        mDataSet = new ArrayList<>();
        // The first page is loaded on the calling thread, so the list already holds up to
        // mPageSize rows when the constructor returns.
        loadData(0, mDataSet);
    }

    public String getFilterString() {
        return mFilterString == null ? "" : mFilterString;
    }

    public long getFilterGroupId() {
        return mFilterGroupId == null ? -1 : mFilterGroupId;
    }

    public List<RowIdOp.RowData> getDataSet() {
        return mDataSet;
    }

    /**
     * Builds a UNION ALL of item rows and group rows; with pReturnCount true it wraps them in
     * COUNT(*) and leaves out the ORDER BY.
     */
    private String getSelectDataSet(boolean pReturnCount) {
        StringBuilder pUsedItemSQL = new StringBuilder();
        StringBuilder pGroupSQL = new StringBuilder();
        StringBuilder pAllSQL = new StringBuilder();

        // Get used items.
        pUsedItemSQL.append(" SELECT ");
        // Both halves of the union must produce the same columns in the same order: GroupId,
        // GroupSortOrder, RowId, ItemId, ItemSortOrder, MutationDate, Description, IsGroup.
        pUsedItemSQL.append(String.format(" G.[%1$s] AS 'GroupId'",
                ItemGroupOp.Columns.RowId.toString()));
        pUsedItemSQL.append(String.format(",G.[%1$s] AS 'GroupSortOrder'",
                ItemGroupOp.Columns.SortOrder.toString()));
        pUsedItemSQL.append(String.format(",I.[%1$s] AS 'RowId'",
                ItemOp.ItemColumns.RowId.toString()));
        pUsedItemSQL.append(String.format(",I.[%1$s] AS 'ItemId'",
                ItemOp.ItemColumns.RowId.toString()));
        pUsedItemSQL.append(String.format(",I.[%1$s] AS 'ItemSortOrder'",
                ItemOp.ItemColumns.SortOrder.toString()));
        pUsedItemSQL.append(String.format(",I.[%1$s] AS 'MutationDate'",
                ItemOp.ItemColumns.MutationDate.toString()));
        pUsedItemSQL.append(String.format(",I.[%1$s] AS 'Description'",
                ItemOp.ItemColumns.Description.toString()));
        pUsedItemSQL.append(String.format(",0 AS 'IsGroup'"));
        pUsedItemSQL.append(String.format(" FROM [%1$s] G ", "ItemGroup"));
        pUsedItemSQL.append(String.format(" INNER JOIN [%1$s] I ", "Item"));
        pUsedItemSQL.append(String.format(" ON I.[%1$s] = G.[%2$s]",
                ItemOp.ItemColumns.ItemGroupId.toString(),
                ItemGroupOp.Columns.RowId.toString())
        );
        // A group passes if its DeletionDate is at or before the fixed cutoff; an item must be
        // strictly before it.
        pUsedItemSQL.append(" WHERE DATETIME(G.[DeletionDate]) <= DATETIME('1925-01-01 00:00:00')");
        pUsedItemSQL.append("   AND DATETIME(I.[DeletionDate]) < DATETIME('1925-01-01 00:00:00')");
        // Collapsed ids 3 and 8 give "NOT IN (3,8)", so only the items of those groups drop out.
        if (mCollapsedGroups.size() > 0)
            pUsedItemSQL.append(String.format(" AND G.[%1$s] NOT IN (%2$s)",
                    ItemGroupOp.Columns.RowId.toString(),
                    StringUtils.join(mCollapsedGroups, ",")));
        if (mFilterGroupId != null)
            pUsedItemSQL.append(String.format(" AND G.[%1$s] = %2$s",
                            ItemGroupOp.Columns.RowId.toString(),
                            Long.toString(mFilterGroupId)));
        if (!StringUtils.isBlank(mFilterString)) {
            // Every space-separated word must match somewhere: "ab cd" gives ((... LIKE '%ab%'
            // ...) AND (... LIKE '%cd%' ...)). Two spaces in a row give an empty word whose
            // pattern '%%' matches any non-null value.
            final String[] pFilterStringAr = mFilterString.split(" ");
            pUsedItemSQL.append(" AND (");
            for (final String fs : pFilterStringAr) {
                // Doubling single quotes keeps each word inside its SQL string literal.
                String fs2 = "%" + fs.replace("'", "''") + "%";
                pUsedItemSQL.append("(");
                pUsedItemSQL.append(String.format("    G.[%1$s] LIKE '%2$s' ",
                        ItemGroupOp.Columns.Description.toString(), fs2));
                pUsedItemSQL.append(String.format(" OR G.[%1$s] LIKE '%2$s' ",
                        ItemGroupOp.Columns.ExtKey.toString(), fs2));
                pUsedItemSQL.append(String.format(" OR I.[%1$s] LIKE '%2$s' ",
                        ItemOp.ItemColumns.Description.toString(), fs2));
                pUsedItemSQL.append(String.format(" OR I.[%1$s] LIKE '%2$s' ",
                        ItemOp.ItemColumns.ExtKey.toString(), fs2));
                pUsedItemSQL.append(") AND ");
            }
            // Removes the trailing " AND " (five characters) left after the last word.
            pUsedItemSQL.replace(pUsedItemSQL.length() - 5, pUsedItemSQL.length(), "");
            pUsedItemSQL.append(")");
        }

        // Group rows use 0 for ItemId and ItemSortOrder and 1 for IsGroup, so they share the sort
        // keys of their group's items.
        pGroupSQL.append(" SELECT ");
        pGroupSQL.append(String.format(" G.[%1$s] AS 'GroupId'",
                ItemGroupOp.Columns.RowId.toString()));
        pGroupSQL.append(String.format(",G.[%1$s] AS 'GroupSortOrder'",
                ItemGroupOp.Columns.SortOrder.toString()));
        pGroupSQL.append(String.format(",G.[%1$s] AS 'RowId'",
                ItemGroupOp.Columns.RowId.toString()));
        pGroupSQL.append(",0 AS 'ItemId'");
        pGroupSQL.append(",0 AS 'ItemSortOrder'");
        pGroupSQL.append(String.format(",G.[%1$s] AS 'MutationDate'",
                ItemGroupOp.Columns.MutationDate.toString()));
        pGroupSQL.append(String.format(",G.[%1$s] AS 'Description'",
                ItemGroupOp.Columns.Description.toString()));
        pGroupSQL.append(",1 AS 'IsGroup'");
        pGroupSQL.append(String.format(" FROM [%1$s] G ", "ItemGroup"));
        pGroupSQL.append(" WHERE DATETIME(G.[DeletionDate]) <= DATETIME('1925-01-01 00:00:00')");
        if (mFilterGroupId != null)
            pGroupSQL.append(String.format(" AND G.[%1$s] = %2$s",
                            ItemGroupOp.Columns.RowId.toString(),
                            Long.toString(mFilterGroupId)));
        // A group row is kept if every word matches the group's Description or ExtKey, or if the
        // EXISTS subquery finds an item row whose DeletionDate is before the cutoff and whose
        // Description or ExtKey matches every word.
        if (!StringUtils.isBlank(mFilterString)) {
            final String[] pFilterStringAr = mFilterString.split(" ");
            pGroupSQL.append(" AND (");
            pGroupSQL.append("(");        // nested AND
            for (final String fs : pFilterStringAr) {
                String fs2 = "%" + fs.replace("'", "''") + "%";
                pGroupSQL.append("(");    // nested OR
                pGroupSQL.append(String.format("    G.[%1$s] LIKE '%2$s'",
                        ItemGroupOp.Columns.Description.toString(), fs2));
                pGroupSQL.append(String.format(" OR G.[%1$s] LIKE '%2$s'",
                        ItemGroupOp.Columns.ExtKey.toString(), fs2));
                pGroupSQL.append(") AND ");
            }   // nested AND
            // Same five-character trim as above; the ")" that follows closes the group's own
            // all-words clause before OR EXISTS.
            pGroupSQL.replace(pGroupSQL.length() - 5, pGroupSQL.length(), "");
            pGroupSQL.append(")");
            pGroupSQL.append(String.format(" OR EXISTS (SELECT * FROM [%1$s] I ", "Item"));
            pGroupSQL.append(String.format(" WHERE I.[%1$s] = G.[%2$s]",
                    ItemOp.ItemColumns.ItemGroupId.toString(),
                    ItemOp.ItemColumns.RowId.toString()));
            pGroupSQL.append(" AND DATETIME(I.[DeletionDate]) < DATETIME('1925-01-01 00:00:00')");
            pGroupSQL.append(" AND (");
            pGroupSQL.append("(");
            for (final String fs : pFilterStringAr) {
                String fs2 = "%" + fs.replace("'", "''") + "%";
                pGroupSQL.append("(");    // nested OR
                pGroupSQL.append(String.format("I.[%1$s] LIKE '%2$s' ",
                        ItemOp.ItemColumns.Description.toString(), fs2));
                pGroupSQL.append(String.format("  OR  I.[%1$s] LIKE '%2$s'",
                        ItemOp.ItemColumns.ExtKey.toString(), fs2));
                pGroupSQL.append(") AND ");
            }   // nested AND
            // The four closing parentheses then close the all-words clause, the item AND clause,
            // EXISTS and the outer AND, in that order.
            pGroupSQL.replace(pGroupSQL.length() - 5, pGroupSQL.length(), "");
            pGroupSQL.append(")");
            pGroupSQL.append(")");
            pGroupSQL.append(")");
            pGroupSQL.append(")");
        }

        // The outer select keeps only the columns RowData reads, while the ORDER BY can still use
        // the subquery's sort columns.
        pAllSQL.append(pReturnCount ? "SELECT COUNT(*) FROM " : "SELECT [RowId], [MutationDate], [Description], [IsGroup] FROM ");
        pAllSQL.append("(");
        pAllSQL.append(pUsedItemSQL);
        pAllSQL.append(" UNION ALL ");
        pAllSQL.append(pGroupSQL);
        pAllSQL.append(")");
        if (!pReturnCount)
            pAllSQL.append(" ORDER BY GroupSortOrder, GroupId, ItemSortOrder, ItemId ");
        return pAllSQL.toString();
    }

    /**
     * Appends up to mPageSize rows, starting at result offset pStartIndex, to pDataSet and flags
     * the row before each group row as last in its group.
     */
    private void loadData(int pStartIndex, List<RowIdOp.RowData> pDataSet) {
        Cursor pCursor = null;
        try {
            StringBuilder pLimitedSql = new StringBuilder(getSelectDataSet(false));
            // For example, with a page size of 25 and 50 rows already loaded, this appends " LIMIT
            // 25 OFFSET 50".
            pLimitedSql.append(" LIMIT ").append(Integer.toString(mPageSize))
                    .append(" OFFSET ").append(Integer.toString(pStartIndex));
            pCursor = SQLiteDatabaseAdapter.getDatabase().rawQuery(pLimitedSql.toString(), null);
            if (pCursor != null && pCursor.moveToFirst()) {
                do {
                    final RowData rd = new RowData();
                    rd.readData(pCursor);
                    pDataSet.add(rd);

                    // Save the last item index [i] in group where the next item [i+1]
                    // is of different group.
                    if (rd.getIsGroup()) {
                        // The row just before a new group row ends the previous group; a group row
                        // read first in pDataSet has no such row inside this list.
                        int index = pDataSet.size() - 2;
                        if (index >= 0) {
                            pDataSet.get(index).setCacheData(LAST_IN_GROUP_ROW_CACHE_KEY, true);
                        }
                    }
                } while (pCursor.moveToNext());
            }
        } catch (Exception ex) {
            // Errors are only logged, so rows added before the failure stay in pDataSet.
            LogHelper.LogError("UsedItemDataProvider.loadData error.", ex);
        } finally {
            if (pCursor != null) {
                pCursor.close();
            }
        }
    }

    /**
     * Starts at most one background page load at a time and returns at once if one is already
     * running.
     */
    public void loadDataAsync(final Runnable onCompleteCallback) {
        if (mIsLoadingData) {
            return;
        }

        // The lock makes the test and the set a single step, so two callers cannot both start a
        // load.
        synchronized (this) {
            if (mIsLoadingData) {
                return;
            }

            mIsLoadingData = true;
        }

        // Captured on the calling thread; it is both the query offset and the size the list must
        // still have when the page is merged.
        final int pStartIndex = mDataSet.size();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // This runs on a pool thread and fills a separate list. The rows join the list that
                // getDataSet returns on the UI thread.
                final List<RowIdOp.RowData> pPage = new ArrayList<>();
                loadData(pStartIndex, pPage);
                synchronized (UsedItemDataProvider.this) {
                    // Cleared before the merge is posted, so a new load can start first; the size
                    // check below keeps a stale page out.
                    mIsLoadingData = false;
                }

                try {
                    AppContext.getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // If the list changed length meanwhile (for example through
                            // toggleGroup), the page is dropped because its offset no longer fits.
                            if (mDataSet.size() == pStartIndex) {
                                // loadData could not see the previous page, so this marks the last
                                // row already in the list when the new page begins with a group
                                // row.
                                if (pStartIndex > 0 && !pPage.isEmpty()
                                        && ((RowData) pPage.get(0)).getIsGroup()) {
                                    mDataSet.get(pStartIndex - 1)
                                            .setCacheData(LAST_IN_GROUP_ROW_CACHE_KEY, true);
                                }
                                mDataSet.addAll(pPage);
                            }
                            // The callback runs whether or not the page was merged.
                            if (onCompleteCallback != null) {
                                onCompleteCallback.run();
                            }
                        }
                    });
                } catch (Exception ex) {
                }
            }
        });
    }

    public void toggleGroup(final long groupId) {
        // groupId is boxed, so this is remove(Object); false means the id was absent, and it is
        // then added, which collapses the group.
        if (!mCollapsedGroups.remove(groupId)) {
            mCollapsedGroups.add(groupId);
        }

        // Finds the group's row by its negated id. If it is absent, i ends at the list size and
        // nothing is cleared.
        int i = 0;
        for (final RowIdOp.RowData rd : mDataSet) {
            if (rd.getRowId() == -groupId) {
                break;
            }
            i++;
        }
        mDataSet.subList(i, mDataSet.size()).clear();
        // Reloads one page on the calling thread from the group row's own index; that row is still
        // returned because collapsing filters only item rows.
        loadData(i, mDataSet);
    }

    //
    // RowData class
    //
    public static class RowData extends RowIdOp.RowData {
        /**
         * These names match the column aliases of the outer select in getSelectDataSet.
         */
        protected enum Columns {
            RowId,
            Description,
            IsGroup,
        }

        private String mDescription = "";
        private boolean mIsGroup = false;

        public String getDescription() {
            return mDescription;
        }

        public boolean getIsGroup() {
            return mIsGroup;
        }

        @Override
        protected void readData(Cursor pCursor) {
            super.readData(pCursor);
            int i = pCursor.getColumnIndex(Columns.Description.toString());
            if (i != -1) {
                mDescription = pCursor.getString(i);
            }

            i = pCursor.getColumnIndex(Columns.IsGroup.toString());
            if (i != -1) {
                mIsGroup = pCursor.getInt(i) > 0;
            }

            // Encode group IDs as negative values.
            i = pCursor.getColumnIndex(Columns.RowId.toString());
            if (i != -1) {
                if (mIsGroup) {
                    setRowId(pCursor.getLong(i) * -1);
                } else {
                    setRowId(pCursor.getLong(i));
                }
            }
        }
    }

}
