/*
 * Shows undeleted, unfinished work orders in a scrollable grid, with per-column search, sorting
 * and paging, and hands row selections and the add action to a controller. onCreateView builds the
 * column list, the header and search controllers and the adapter, then loads the first page
 * synchronously. Later pages are queried on a pool thread when scrolling nears the end. Rows are
 * appended to the list the fragment shares with the adapter, on the UI thread. loadDataSource
 * turns the search filters and sort column into one SQL query that returns only row ids, and the
 * adapter reads each row's details again when it binds that row.
 */
package com.dalnolia.app.gui.fragments.planning;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.common.ActivityHelper;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.CustomerOp;
import com.dalnolia.app.dao.DatabaseUtils;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.ExtSchema;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.GridHeaderController;
import com.dalnolia.app.gui.fragments.GridSearchController;
import com.dalnolia.app.gui.fragments.GridSettingsControllerFragment;
import com.dalnolia.app.gui.fragments.MainOverlayFragment;
import com.dalnolia.app.gui.helper.GridColumn;
import com.dalnolia.app.gui.helper.GridSettings;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WorkOrderListFragment extends Fragment implements ISyncDataTaskObserver,
		IOnUserAction {

	/**
	 * Builds the fragment with no arguments; all setup happens in onAttach and onCreateView.
	 */
	public static WorkOrderListFragment newInstance() {
		return new WorkOrderListFragment();
	}

	/**
	 * Holds the receiver for row-select and add actions weakly, so this fragment does not keep
	 * that receiver alive. It stays empty until onAttach finds a match, and every use first checks
	 * get() for null, except the grid settings callback.
	 */
	private WeakReference<IOnUserAction> mOnUserActionController = new WeakReference<>(
			null);

	/**
	 * Picks the action controller in a fixed order: the parent fragment first, then the attaching
	 * context, then the activity. Only the first that implements IOnUserAction is kept. If none
	 * does, the earlier reference stays, so actions are silently dropped.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (getParentFragment() instanceof IOnUserAction) {
			mOnUserActionController = new WeakReference<>(
					(IOnUserAction) getParentFragment());
		} else if (context instanceof IOnUserAction) {
			mOnUserActionController = new WeakReference<>(
					(IOnUserAction) context);
		} else if (getActivity() instanceof IOnUserAction) {
			mOnUserActionController = new WeakReference<>(
					(IOnUserAction) getActivity());
		}
	}

	/**
	 * Default column definitions, each a dot-joined "Table.Column.Type.Visibility" string.
	 * GridSettings combines them with GRID_COLUMNS_VERSION when it loads the stored grid settings.
	 * The table and column parts later become cell tags and search-filter keys, so they must match
	 * the names used in loadDataSource and WorkOrderRowHolder.
	 */
	private static final String[] GRID_COLUMNS = new String[]{
			"WorkOrder.Identification."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"WorkOrder.IdentificationUsedByClient."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"WorkOrder.WorkDescription."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"WorkOrder.LocationName."
					+ GridColumn.ColumnType.TextViewNumeric + "."
					+ GridColumn.Visibility.Show,
			"WorkOrder.LocationIdentification."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"WorkOrder.LocationAddress."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"WorkOrder.LocationAddress2."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"WorkOrder.LocationZipCode."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"WorkOrder.LocationCity."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"WorkOrder.LocationPhoneNumber."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"WorkOrder.ExtraPhoneNumber."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"Customer.Name."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"Customer.Address."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"Customer.Address2."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"Customer.Zipcode."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"Customer.City."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"Customer.Region."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
			"Customer.Identification."
					+ GridColumn.ColumnType.TextView + "."
					+ GridColumn.Visibility.Show,
	};
	/**
	 * Passed with GRID_COLUMNS to GridSettings.loadGridSettings; the extra-column version below is
	 * passed the same way for the ExtStorage columns.
	 */
	private static final int GRID_COLUMNS_VERSION = 1;
	private static final int GRID_EXTRA_COLUMNS_VERSION = 0;

	/**
	 * Last scroll state reported by the RecyclerView. The load callback reads it to decide whether
	 * to refresh the list at once or wait until scrolling stops.
	 */
	private int mCurrentListViewScrollingState;
	private ArrayList<GridColumn> mGridColumns = null;
	private GridHeaderController mGridHeaderController = null;
	private GridSearchController mGridSearchController = null;

	/**
	 * Guards against running two background page loads at once. It is set under the fragment's
	 * monitor in loadDataAsync and cleared on the worker thread once the query returns.
	 */
	private Boolean mIsLoadingData = false;
	/**
	 * Paging cycle: Idle, then DataRequested when a load is started near the list end, then either
	 * straight back to Idle or to DataReceived if the user is still scrolling. DataReceived turns
	 * back into Idle once scrolling stops and the adapter has been notified.
	 */
	enum DataProviderState {
		Idle,
		DataRequested,
		DataReceived
	}
	private volatile DataProviderState mDataProviderState = DataProviderState.Idle;
	private RecyclerView mRecyclerView = null;
	private WorkOrderAdapter mAdapter = null;
	/**
	 * One list object shared with the adapter for the fragment's lifetime. Reloads clear and
	 * refill it in place instead of replacing it, so the adapter always sees the current rows.
	 */
	private List<RowIdOp.RowData> mDataSource = new ArrayList<>();
	private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Setup order matters: the columns must exist before the header and search controllers,
		// and both controllers must exist before the adapter and before loadDataSource, which
		// reads their filter and sort state.
		View view = inflater.inflate(
				R.layout.app_fragment_work_order_list,
				container,
				false);

		ImageView settingsIcon = view.findViewById(R.id.settings_icon);
		settingsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelpFragment
						.newInstance(mHelpDialogListener)
						.show(getChildFragmentManager(), DialogHelpFragment.class.getName());
			}
		});

		// Initialize grid and grid header and grid searchController
		mGridColumns = GridSettings.loadGridSettings(
				getResources().getString(R.string.App_WorkOrderListFragment_TableName),
				GRID_COLUMNS,
				GRID_COLUMNS_VERSION);

		// Add extra columns from ExtStorage
		mGridColumns.addAll(GridSettings.loadExtStorageGridSettings(
				getResources().getString(R.string.App_WorkOrderListFragment_TableName),
				ExtSchema.GetMASchema(ExtStorageTable.WorkOrderExtStorage),
				GRID_EXTRA_COLUMNS_VERSION));

		// Reorder columns
		mGridColumns = GridSettings.orderGridColumns(mGridColumns);

		// Both controllers get the same column list instance, so sort and search state refer to
		// the same Table.Column names the cells are tagged with.
		mGridHeaderController = GridHeaderController.newInstance(mGridColumns, mGridHeaderListener);
		mGridSearchController = GridSearchController.newInstance(mGridColumns, getActivity(), mGridSearchListener);

		TextView title = view.findViewById(R.id.title);
		title.setText(AppPreferences.getTranslation(R.string.App_WorkOrderListFragment_Title));

		LinearLayout header = view.findViewById(R.id.gridHeaderBar);
		header.addView(mGridHeaderController.createGridHeader(
				inflater,
				container));

		LinearLayout search = view.findViewById(R.id.gridSearchBar);
		search.addView(mGridSearchController.createGridSearchBar(
				inflater,
				container));

		final View shadowBarTop = view.findViewById(R.id.gridShadowBarTop);
		final View shadowBarBottom = view.findViewById(R.id.gridShadowBarBottom);

		mRecyclerView = view.findViewById(R.id.gridList);
		// The adapter gets the shared data list and the search controller's current filter map;
		// notifyDataSetChanged later hands it a fresh filter map after each reload.
		mAdapter = new WorkOrderAdapter(
				mDataSource,
				mGridColumns,
				mGridSearchController.getFilterList());
		mAdapter.setUserActionListener(this);

		RecyclerView.LayoutManager lm = new LinearLayoutManager(getActivity());

		mRecyclerView.setLayoutManager(lm);
		mRecyclerView.setAdapter(mAdapter);
		// Keeps the top and bottom shadow bars in step with the scroll position and triggers the
		// paged loading.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();

				if (layoutManager instanceof LinearLayoutManager) {
					LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;

					// An empty list hides both shadows, since there is nothing to scroll past.
					if (linearManager.getItemCount() == 0) {
						shadowBarTop.setVisibility(View.GONE);
						shadowBarBottom.setVisibility(View.GONE);
					} else {
						int lastVisiblePost =
								linearManager.findLastCompletelyVisibleItemPosition();

						// The bottom shadow shows only while the last item is not fully visible.
						// For example, with 40 items and item 39 fully shown it is hidden.
						if (lastVisiblePost == mRecyclerView.getAdapter().getItemCount() - 1) {
							shadowBarBottom.setVisibility(View.GONE);
						} else {
							shadowBarBottom.setVisibility(View.VISIBLE);
						}

						// The top shadow shows only while item 0 is not fully visible, meaning
						// content lies above.
						if (linearManager
								.findFirstCompletelyVisibleItemPosition() == 0) {
							shadowBarTop.setVisibility(View.GONE);
						} else {
							shadowBarTop.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				mCurrentListViewScrollingState = newState;

				// Loads are only started when scrolling settles, and only from Idle, so no second
				// request begins while one is pending or its result is waiting to be shown.
				if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (mDataProviderState == DataProviderState.Idle) {
						RecyclerView.LayoutManager layoutManager =
								mRecyclerView.getLayoutManager();
						if (layoutManager instanceof LinearLayoutManager) {
							LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;

							int lastVisiblePost =
									linearManager.findLastCompletelyVisibleItemPosition();

							// Starts the next page once the last fully visible row is within half
							// a page of the end. For example, with a page size of 50 and 50 rows
							// loaded, reaching row 25 meets 25 >= 50 - 25 and starts a load.
							if (lastVisiblePost >= mRecyclerView.getAdapter().getItemCount() -
									(ActivityHelper.getMaxGridRows() / 2)) {
								mDataProviderState = DataProviderState.DataRequested;
								// Load more data
								loadDataAsync(mDataAsyncLoadedCallback);
							}
						}
					}

					// Rows that arrived during scrolling were already appended by loadDataAsync
					// but not announced. The adapter is told here, once the list is idle, and the
					// cycle returns to Idle.
					if (mDataProviderState == DataProviderState.DataReceived) {
						mRecyclerView.getAdapter().notifyDataSetChanged();
						mDataProviderState = DataProviderState.Idle;
					}
				}
			}
		});

		// First data load is done synchronously
		mDataSource.clear();
		// The first page uses offset 0 and runs on the UI thread inside onCreateView, so the grid
		// has rows as soon as it is shown.
		mDataSource.addAll(loadDataSource(0));
		if (mDataSource.size() == 0) {
			shadowBarTop.setVisibility(View.GONE);
			shadowBarBottom.setVisibility(View.GONE);
		}

		TextView add = view.findViewById(R.id.addText);
		add.setText(AppPreferences.getTranslation(R.string.App_WorkOrderListFragment_AddBtn));

		// The add bar sends a UserClick action with "ADD" as its data and this class's simple name
		// as the origin. Nothing is sent if the weak controller reference is empty.
		view.findViewById(R.id.addBar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extras = new Bundle();
				extras.putString(IOnUserAction.UserActionArgs.ActionOrigin.toString(), WorkOrderListFragment.class.getSimpleName());
				extras.putString(IOnUserAction.UserActionArgs.ActionData.toString(), "ADD");

				IOnUserAction controller = mOnUserActionController.get();
				if (controller != null) {
					controller.onUserActionExecuted(
							UserActionType.UserClick,
							extras);
				}
			}
		});

		// The receiver is only created here; onResume registers it, which relies on onCreateView
		// having run first.
		mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

		return view;
	}

	/**
	 * Runs on the UI thread after a background page has been appended to mDataSource. If the list
	 * is idle it is refreshed now and the cycle returns to Idle. Otherwise DataReceived defers the
	 * refresh to the next idle scroll state in onScrollStateChanged.
	 */
	private Runnable mDataAsyncLoadedCallback = new Runnable() {
		@Override
		public void run() {
			// If user is not scrolling, notify
			if (mCurrentListViewScrollingState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				// Inform UI new data is available
				mRecyclerView.getAdapter().notifyDataSetChanged();
				mDataProviderState = DataProviderState.Idle;
			} else {
				// Notify on scrollState changed.
				mDataProviderState = DataProviderState.DataReceived;
			}
		}
	};

	/**
	 * Loads the next page on AsyncTask's thread pool and appends it on the UI thread before
	 * running the callback. The offset is the adapter's item count when the call is made. The
	 * query runs off the UI thread, but the append and callback are posted to the UI handler,
	 * where mDataSource and the RecyclerView may be changed.
	 */
	private void loadDataAsync(final Runnable onCompleteCallback) {
		// If already loading data, it will be ignored (first check)
		if (mIsLoadingData)
			return;

		// The unsynchronized check above is a cheap early exit; this check under the fragment's
		// monitor ensures only one caller flips the flag from false to true.
		synchronized (this) {
			// Second check (in case many attempts to load data at once)
			if (mIsLoadingData)
				return;

			mIsLoadingData = true;
		}

		// Captured on the calling thread before the worker starts. It becomes both the SQL OFFSET
		// and the expected list size for the stale-page check below.
		final int offset = mRecyclerView.getAdapter().getItemCount();

		// Execute in another thread
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// The query runs before the flag is cleared, so while it is in flight further
				// calls return immediately.
				final List<RowIdOp.RowData> rows = loadDataSource(offset);

				synchronized (WorkOrderListFragment.this) {
					// The flag is cleared before the append is posted. A load started in that gap
					// reads the old item count and asks for the same offset again. Whichever page
					// is appended first changes the size, so the other fails the size check and is
					// dropped, e.g. both use offset 50 and the second sees size 100.
					mIsLoadingData = false;
				}

				// Try to call the onCompleteCallback
				try {
					// If posting to the UI handler throws, the exception is swallowed, so neither
					// the page nor the callback arrives; mDataProviderState then stays
					// DataRequested.
					AppContext.getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							// The page is appended on the UI thread; a reload that changed the
							// list in the meantime makes this page stale
							if (mDataSource.size() == offset) {
								mDataSource.addAll(rows);
							}
							if (onCompleteCallback != null) {
								onCompleteCallback.run();
							}
						}
					});
				} catch (Exception e) {
					// Ignore
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sync broadcasts are only received while the fragment is resumed; onPause unregisters
		// again.
		mSyncDataReceiver.registerReceiver(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mSyncDataReceiver != null)
			mSyncDataReceiver.unregisterReceiver(getActivity());
	}

	/**
	 * Unregisters as well and drops the receiver, so a later onPause sees null and skips the call.
	 */
	@Override
	public void onDestroyView() {
		if (mSyncDataReceiver != null)
			mSyncDataReceiver.unregisterReceiver(getActivity());
		mSyncDataReceiver = null;

		super.onDestroyView();
	}

	/**
	 * Full reload after a sort, search or sync change. The shared list is refilled from offset 0,
	 * which also makes any in-flight page fail its size check. The adapter is notified both before
	 * and after it receives the search controller's current filter map, so rows are rebound with
	 * the highlighting for the new filters.
	 */
	private void notifyDataSetChanged() {
		mDataSource.clear();
		mDataSource.addAll(loadDataSource(0));

		mAdapter.notifyDataSetChanged();
		mAdapter.setFilterList(mGridSearchController.getFilterList());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The header controller reports sort changes here and gets the fragment's root view through
	 * getView; a sort change triggers a full reload from the first row.
	 */
	private GridHeaderController.GridHeaderListener mGridHeaderListener = new GridHeaderController.GridHeaderListener() {
		@Override
		public View getView() {
			return WorkOrderListFragment.this.getView();
		}

		@Override
		public void onColumnSort() {
			notifyDataSetChanged();
		}
	};

	/**
	 * The search controller is wired the same way; each search reloads from the first row with the
	 * new filters.
	 */
	private GridSearchController.GridSearchListener mGridSearchListener = new GridSearchController.GridSearchListener() {
		@Override
		public View getView() {
			return WorkOrderListFragment.this.getView();
		}

		@Override
		public void onSearch() {
			notifyDataSetChanged();
		}
	};

	/**
	 * Builds and runs the list query and returns only W.[_id] and W.[MutationDate] for each row.
	 * Despite its name, pageIndex is a row offset: loadDataAsync passes the current item count,
	 * e.g. 50, to fetch rows 50 onwards. Any query error is logged and an empty list is returned,
	 * so callers never get null.
	 */
	public List<RowIdOp.RowData> loadDataSource(int pageIndex) {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(String.format("SELECT W.[_id], W.[MutationDate] "));
		// The aliases W, L, C and WES set up here must match the table abbreviations chosen in the
		// filter and sort sections below. The joins are LEFT joins, so work orders with no
		// location, customer or ExtStorage row are still listed.
		stringBuilder.append(String.format("FROM [%s] W ", "WorkOrder"));
		stringBuilder.append("LEFT JOIN [Location] L ON L.[_id] = W.[LocationId] ");
		stringBuilder.append("LEFT JOIN [Customer] C ON C.[_id] = L.[CustomerId] ");
		stringBuilder.append(String.format("LEFT JOIN [%s] WES ON WES.[_id] = W.[_id] ", ExtStorageTable.WorkOrderExtStorage.toString()));
		stringBuilder.append(" WHERE ");

		// Reuses the shared valid-id condition, rewriting its "_id" to "W.[_id]" so it refers to
		// the work order alias and not to a joined table's id.
		stringBuilder.append(DatabaseUtils.GENERIC_VALID_ID.replace(
				"_id",
				"W.[_id]"));
		stringBuilder.append(" AND ");
		// Keeps only rows whose DeletionDate lies before the fixed cutoff literal, again rewritten
		// to the work order alias.
		stringBuilder.append("DATETIME(DeletionDate) < DATETIME('1925-01-01T00:00:00.000')".replace(
				"DeletionDate",
				"W.[DeletionDate]"));

		// Restricts the list to work orders whose ReportedFinishedUserId is zero.
		stringBuilder.append(" AND W.[ReportedFinishedUserId] = 0");

		// Apply search filter
		if (mGridSearchController.getFilterList() != null &&
				!mGridSearchController.getFilterList().isEmpty()) {
			// Filter keys have the form "Table.Column.Type"; entries with an empty value add no
			// condition.
			for (Map.Entry<String, String> filterItem :
					mGridSearchController.getFilterList().entrySet()) {
				String columnPath = filterItem.getKey();
				String columnValue = filterItem.getValue();

				if (columnValue.length() > 0) {
					String table = "", column = "", type = "";
					// Missing parts stay empty strings. An empty type falls through to the default
					// single LIKE condition.
					String[] parts = columnPath.split("\\.");

					if (parts.length > 0)
						table = parts[0];
					if (parts.length > 1)
						column = parts[1];
					if (parts.length > 2)
						type = parts[2];

					// Replace table abbreviation in column
					if (table.equals("WorkOrder"))
						table = "W";
					else if (table.equals("Location"))
						table = "L";
					else if (table.equals("Customer"))
						table = "C";
					else if (table.equals(ExtStorageTable.WorkOrderExtStorage.toString()))
						table = "WES";

					// Filter based on data; quotes in user input are escaped for the SQL literal
					switch (type) {
						case "TextView":
							// Every word of the search string gets its own LIKE condition,
							// so words match independently of each other and of their order
							for (String filterItemPart : columnValue.split("\\s+")) {
								// For example, "main st" on WorkOrder.LocationAddress adds two
								// conditions, W.[LocationAddress] LIKE '%main%' AND
								// W.[LocationAddress] LIKE '%st%'.
								stringBuilder.append(
										" AND " + table + ".[" + column + "]" +
												" LIKE '%" + filterItemPart.replace("'", "''") + "%'");
							}
							break;

						// Matches the whole selected day. The start is the parsed date itself and
						// the end is the same day at 23:59:59.999. If parsing or formatting fails,
						// the error is logged and both bounds stay the raw input text.
						case "DateTime":
							String fromValue = columnValue;
							String toValue = columnValue;

							try {
								Date selectedDate = DateOp.getDateValue(columnValue);

								fromValue = DateOp.toDbString(selectedDate);

								Calendar calendar = Calendar.getInstance();
								calendar.setTime(selectedDate);
								calendar.set(Calendar.HOUR_OF_DAY, 23);
								calendar.set(Calendar.MINUTE, 59);
								calendar.set(Calendar.SECOND, 59);
								calendar.set(Calendar.MILLISECOND, 999);

								toValue = DateOp.toDbString(calendar.getTime());
							} catch (Exception e) {
								LogHelper.LogError("Error when filtering based on DateTime", e);
							}

							// Both bounds go through DATETIME on the column and on the literal, so
							// the comparison is done on date-time values rather than raw column
							// text.
							stringBuilder.append(" AND DATETIME(" + table + ".[" + column + "]) >= DATETIME('" + fromValue.replace("'", "''") + "')");
							stringBuilder.append(" AND DATETIME(" + table + ".[" + column + "]) <= DATETIME('" + toValue.replace("'", "''") + "')");
							break;

						default:
							// Used for the non-TextView, non-DateTime types: the whole value,
							// including spaces, must appear as one substring.
							stringBuilder.append(" AND " + table + ".[" + column + "] LIKE '%" + columnValue.replace("'", "''") + "%'");
							break;
					}
				}
			}
		}

		// Apply sort filter
		if (!StringUtils.isNotBlank(mGridHeaderController.getSortOn())) {
			// With no sort column set, rows come back in id order.
			stringBuilder.append(" ORDER BY W.[_id] ASC ");
		} else {
			String sortTable = "";
			String sortColumn = "";

			String[] parts = mGridHeaderController.getSortOn().split("\\.");

			// A sort key needs at least two dot-separated parts. With fewer, both names stay empty
			// and no ORDER BY clause is added at all.
			if (parts.length > 1) {
				sortTable = parts[0];
				sortColumn = parts[1];
			}

			if (!sortTable.isEmpty() && !sortColumn.isEmpty()) {
				// Unlike the filter mapping, any table other than the ExtStorage table, Location
				// or Customer maps to W here.
				if (sortTable.equals(ExtStorageTable.WorkOrderExtStorage.toString()))
					sortTable = "WES";
				else if (sortTable.equals("Location"))
					sortTable = "L";
				else if (sortTable.equals("Customer"))
					sortTable = "C";
				else
					sortTable = "W";

				// A sort direction of 0 sorts descending and any other value ascending; COLLATE
				// NOCASE ignores letter case. The trailing W.[_id] gives every row a fixed place,
				// so successive OFFSET pages neither repeat nor skip rows that share a sort value.
				stringBuilder.append(String.format(
						" ORDER BY %1$s.[%2$s] COLLATE NOCASE %3$s, W.[_id] ASC ",
						sortTable,
						sortColumn,
						(mGridHeaderController.getSortDirection() == 0 ? "DESC" : "ASC")));
			}
		}

		// Every call returns at most ActivityHelper.getMaxGridRows() rows, starting pageIndex rows
		// into the sorted result.
		stringBuilder.append(String.format(" LIMIT %d ", ActivityHelper.getMaxGridRows()));
		stringBuilder.append(" OFFSET " + Integer.toString(pageIndex));

		// Execute query
		try {
			// A null result is turned into an empty list below, the same as a thrown exception.
			RowIdOp.ListRowData rows = RowIdOp.getRowListCustom(stringBuilder.toString());
			if (rows != null) {
				return rows;
			}
		} catch (Exception e) {
			LogHelper.LogError("WorkOrderListFragment exception while building data source", e);
		}

		return new RowIdOp.ListRowData();
	}

	/**
	 * Only sync broadcasts for the WorkOrder table, compared ignoring case, cause a reload; other
	 * tables are ignored.
	 */
	@Override
	public void onSyncDataReceived(String tableName) {
		if ("WorkOrder".equalsIgnoreCase(tableName)) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Called by the adapter's row click listener. Only RowSelect actions with non-null extras and
	 * a non-zero row id are passed on to the controller. A zero id is the placeholder tag
	 * onCreateViewHolder sets before a row is bound.
	 */
	@Override
	public void onUserActionExecuted(UserActionType actionType,
									 Bundle extras) {
		if (extras == null)
			return;

		if (actionType == UserActionType.RowSelect) {
			long rowId = extras.getLong(UserActionType.RowSelect.toString());

			if (rowId == 0)
				return;

			IOnUserAction controller = mOnUserActionController.get();
			if (controller != null) {
				controller.onUserActionExecuted(
						actionType,
						extras);
			}
		}
	}

	/**
	 * Adapter over the fragment's shared row list. Each row's cells are built from the visible
	 * grid columns and found again by tag. Binding re-reads the work order, its location and its
	 * customer from the database using the row id the query returned.
	 */
	private static class WorkOrderAdapter extends RecyclerView.Adapter<WorkOrderRowHolder> {
		private List<RowIdOp.RowData> mDataSource;
		private ArrayList<GridColumn> mGridColumns;
		private HashMap<String, String> mFilterList;

		private WeakReference<IOnUserAction> mWeakUserActionListener = new WeakReference<>(null);

		public void setUserActionListener(IOnUserAction listener) {
			mWeakUserActionListener = new WeakReference<>(listener);
		}

		public WorkOrderAdapter(final List<RowIdOp.RowData> rowData,
								final ArrayList<GridColumn> columns,
								final HashMap<String, String> filterList) {
			mDataSource = rowData;
			mGridColumns = columns;
			mFilterList = filterList;

			// Row ids double as stable item ids through getItemId.
			setHasStableIds(true);

			// The three row colors are resolved once here instead of on every bind.
			mColorRow = AppContext.getContext().getResources().getColor(
					R.color.appColorListRow);
			mColorRowAlt = AppContext.getContext().getResources().getColor(
					R.color.appColorListRowAlt);
			mColorRowFilter = AppContext.getContext().getResources().getColor(
					R.color.appColorListRowFiltered);
		}

		private int mColorRow;
		private int mColorRowAlt;
		private int mColorRowFilter;

		@Override
		@NonNull
		public WorkOrderRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			LinearLayout rowLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.app_grid_row, parent, false);

			// A placeholder id of 0 so that the click handler's cast to long works even before the
			// row is bound.
			rowLayout.setTag((long) 0);

			for (GridColumn gridColumn : mGridColumns) {
				if (gridColumn.isVisible()) {
					TextView textView;

					LinearLayout rowItemLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
							.inflate(R.layout.app_grid_row_item, parent, false);

					// Cell width comes from the stored column setting; height is the fixed grid
					// row height.
					rowItemLayout.setLayoutParams(new LinearLayout.LayoutParams(gridColumn.getWidth(), (int) parent.getResources().getDimension(R.dimen.app_grid_row_height)));
					rowItemLayout.setTag(gridColumn.getTableName() + "." + gridColumn.getColumnName());

					switch (gridColumn.getColumnType()) {
						// An ImageView column only gets its tag and scaling here; nothing in this
						// adapter sets an image on it.
						case ImageView:
							ImageView imageView = new ImageView(parent.getContext());
							imageView.setTag(gridColumn.getColumnName());
							imageView.setAdjustViewBounds(true);
							imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							rowItemLayout.addView(imageView);
							break;
						case TextView:
						// Numeric text columns are laid out the same as plain text columns.
						case TextViewNumeric:
							textView = new TextView(parent.getContext());

							textView.setSingleLine();
							textView.setEllipsize(TextUtils.TruncateAt.END);
							textView.setTag(gridColumn.getColumnName());
							textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									parent.getResources().getDimension(R.dimen.app_font_size));
							textView.setTextColor(
									parent.getResources().getColor(R.color.appColorPrimaryDark));
							textView.setGravity(Gravity.CENTER_VERTICAL);

							rowItemLayout.addView(textView);
							break;
						case DateTime:
							textView = new TextView(parent.getContext());

							textView.setSingleLine();
							textView.setEllipsize(TextUtils.TruncateAt.END);
							textView.setTag(gridColumn.getColumnName());
							textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									parent.getResources().getDimension(R.dimen.app_font_size));
							textView.setTextColor(
									parent.getResources().getColor(R.color.appColorPrimaryDark));
							textView.setGravity(Gravity.CENTER_VERTICAL);

							rowItemLayout.addView(textView);
							break;
						// Builds the delete cell from an icon centered in a full-size
						// RelativeLayout.
						case Delete:
							RelativeLayout relativeLayout = new RelativeLayout(parent.getContext());
							relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

							TypedArray typedArray = AppContext.getContext().obtainStyledAttributes(R.style.AppTheme_ImageView, new int[]{
									android.R.attr.minWidth,
									android.R.attr.minHeight,
							});
							// A missing attribute yields 0, and the minimum size is only applied
							// when both width and height are positive.
							int minWidth = typedArray.getLayoutDimension(0, 0);
							int minHeight = typedArray.getLayoutDimension(1, 0);
							typedArray.recycle();

							ImageView deleteIcon = new ImageView(parent.getContext());

							// Delete icon centered in the cell, using the theme's minimum size if set
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
							if (minWidth > 0 && minHeight > 0) {
								deleteIcon.setMinimumHeight(minHeight);
								deleteIcon.setMinimumWidth(minWidth);
							}
							deleteIcon.setLayoutParams(layoutParams);

							deleteIcon.setImageResource(R.drawable.app_ic_delete);

							relativeLayout.addView(deleteIcon);
							rowItemLayout.addView(relativeLayout);
							break;
					}

					rowLayout.addView(rowItemLayout);
				}
			}

			return new WorkOrderRowHolder(rowLayout);
		}

		@Override
		public void onBindViewHolder(@NonNull WorkOrderRowHolder holder, int position) {
			// Set data
			long rowId = mDataSource.get(position).getRowId();
			holder.itemView.setTag(rowId);

			// Set background for filtered rows
			holder.itemView.setBackgroundColor(position % 2 == 0 ? mColorRow : mColorRowAlt);
			// Even positions reset every cell to the plain cell drawable and get no filter
			// highlight. Filter coloring is applied on odd positions only.
			if (position % 2 == 0) {
				for (int i = 0; i < ((ViewGroup) holder.itemView).getChildCount(); i++) {
					View childView = ((ViewGroup) holder.itemView).getChildAt(i);

					int paddingTop = childView.getPaddingTop();
					int paddingBottom = childView.getPaddingBottom();
					int paddingLeft = childView.getPaddingLeft();
					int paddingRight = childView.getPaddingRight();

					// Setting a background resource can replace a view's padding with the
					// drawable's own, so the padding is read first and written back afterwards.
					childView.setBackgroundResource(R.drawable.app_grid_table_cell);

					childView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				}
			} else if (mFilterList != null) {
				for (HashMap.Entry<String, String> filterItem : mFilterList.entrySet()) {
					String tableAndColumn = filterItem.getKey();
					String filterValue = filterItem.getValue();
					String[] parts = tableAndColumn.split("\\.");

					// Each filter key must have at least two dot-separated parts; the first two
					// form the cell tag set in onCreateViewHolder. Hidden columns have no cell and
					// are skipped.
					LinearLayout cellLayout = holder.itemView.findViewWithTag(parts[0] + "." + parts[1]);

					if (cellLayout != null) {
						// Save padding
						int paddingTop = cellLayout.getPaddingTop();
						int paddingBottom = cellLayout.getPaddingBottom();
						int paddingLeft = cellLayout.getPaddingLeft();
						int paddingRight = cellLayout.getPaddingRight();

						// A cell whose filter value is not empty is tinted. A cell whose filter
						// was cleared gets the plain drawable back, since a recycled view may
						// still carry the tint.
						if (!filterValue.isEmpty()) {
							cellLayout.setBackgroundColor(mColorRowFilter);
						} else {
							cellLayout.setBackgroundResource(R.drawable.app_grid_table_cell);

							// Restore padding
							cellLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
						}
					}
				}
			}

			// Assign userAction for edit by click
			if (mWeakUserActionListener.get() != null) {
				// The listener is only attached while the fragment listener is alive at bind time.
				// It reads the id from the view tag at click time, so it reports the row currently
				// bound to the view.
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						long rowId = (long) v.getTag();
						IOnUserAction instance = mWeakUserActionListener.get();

						if (instance != null) {
							Bundle extras = new Bundle();
							extras.putLong(UserActionType.RowSelect.toString(), rowId);
							extras.putString(IOnUserAction.UserActionArgs.ActionOrigin.toString(), WorkOrderListFragment.class.getSimpleName());
							instance.onUserActionExecuted(
									UserActionType.RowSelect,
									extras);
						}
					}
				});
			}

			// Set data
			WorkOrderOp.RowData row = WorkOrderOp.getRowWithWorkOrderId(rowId);

			// Set ExtStorage data
			// Check if row extra data
			if (row.getRowExtStorage() != null && row.getRowExtStorage().hasSimonMAData()) {
				// Recycled holders may still show a previous row's ExtStorage values, so those
				// cells are emptied before this row's values are written.
				clearExtStorageCells(holder);

				Iterator<Map.Entry<String, String>> iterator =
						row.getRowExtStorage().getSimonUIMaData().entrySet().iterator();

				List<ExtSchema> extSchemas = ExtSchema.GetMASchema(ExtStorageTable.WorkOrderExtStorage);

				while (iterator.hasNext()) {
					Map.Entry<String, String> item = iterator.next();

					String uiColLabel = item.getKey();
					String uiValue = item.getValue();
					String columnName = "";

					// ExtStorage data is keyed by UI label and mapped to a database column through
					// the schema. An unmatched label leaves columnName empty, so no cell tagged
					// with it is found and the value is skipped.
					for (ExtSchema extSchema : extSchemas) {
						if (extSchema.uiColLabel.equals(uiColLabel)) {
							columnName = extSchema.dbColName;
							break;
						}
					}

					// Add extra data
					if (!uiValue.isEmpty()) {
						String reference = row.getRowExtStorage().rowStorageTable.name() + "." + columnName;

						LinearLayout cellLayout = holder.itemView.findViewWithTag(reference);

						if (cellLayout != null) {
							TextView cellValue = cellLayout.findViewWithTag(columnName);

							if (cellValue != null) {
								cellValue.setText(uiValue);
							}
						}
					}
				}
			} else {
				// A row with no ExtStorage data empties those cells in the same way as
				// clearExtStorageCells, so no recycled values remain.
				for (GridColumn column : mGridColumns) {
					if (column.getTableName().equals(ExtStorageTable.WorkOrderExtStorage.toString())) {
						String reference = column.getTableName() + "." + column.getColumnName();

						LinearLayout cellLayout = holder.itemView.findViewWithTag(reference);

						if (cellLayout != null) {
							TextView cellValue = cellLayout.findViewWithTag(column.getColumnName());

							if (cellValue != null) {
								cellValue.setText("");
							}
						}
					}
				}
			}

			// Holder fields are null for hidden columns, so each write is guarded. Spaces and
			// single quotes are stripped from both ends of every value.
			if (holder.tvExtraPhoneNumber != null)
				holder.tvExtraPhoneNumber.setText(StringUtils.strip(row.getExtraPhoneNumber(), " '"));
			if (holder.tvIdentification != null)
				holder.tvIdentification.setText(StringUtils.strip(row.getIdentification(), " '"));
			if (holder.tvIdentificationUsedByClient != null)
				holder.tvIdentificationUsedByClient.setText(StringUtils.strip(row.getIdentificationUsedByClient(), " '"));
			if (holder.tvLocationAddress != null)
				holder.tvLocationAddress.setText(StringUtils.strip(row.getLocationAddress(), " '"));
			if (holder.tvLocationAddress2 != null)
				holder.tvLocationAddress2.setText(StringUtils.strip(row.getLocationAddress2(), " '"));
			if (holder.tvLocationCity != null)
				holder.tvLocationCity.setText(StringUtils.strip(row.getLocationCity(), " '"));
			if (holder.tvLocationIdentification != null)
				holder.tvLocationIdentification.setText(StringUtils.strip(row.getLocationIdentification(), " '"));
			if (holder.tvLocationName != null)
				holder.tvLocationName.setText(StringUtils.strip(row.getLocationName(), " '"));
			if (holder.tvLocationPhoneNumber != null)
				holder.tvLocationPhoneNumber.setText(StringUtils.strip(row.getLocationPhoneNumber(), " '"));
			if (holder.tvLocationZipCode != null)
				holder.tvLocationZipCode.setText(StringUtils.strip(row.getLocationZipCode(), " '"));
			if (holder.tvWorkDescription != null)
				holder.tvWorkDescription.setText(StringUtils.strip(row.getWorkDescription(), " '"));

			// Get customer data based on location
			if (row.getLocationId() > 0) {
				LocationOp.RowData location = LocationOp.getRow(row.getLocationId());
				CustomerOp.RowData customer =
						location != null && location.getRowId() > 0 && location.getCustomerId() > 0 ?
						CustomerOp.getRow(location.getCustomerId()) : null;

				if (holder.tvCustomerName != null)
					holder.tvCustomerName.setText(customer == null ? "" : StringUtils.strip(customer.getName(), " '"));
				if (holder.tvCustomerAddress != null)
					holder.tvCustomerAddress.setText(customer == null ? "" : StringUtils.strip(customer.getAddress(), " '"));
				if (holder.tvCustomerAddress2 != null)
					holder.tvCustomerAddress2.setText(customer == null ? "" : StringUtils.strip(customer.getAddress2(), " '"));
				if (holder.tvCustomerZipcode != null)
					holder.tvCustomerZipcode.setText(customer == null ? "" : StringUtils.strip(customer.getZipcode(), " '"));
				if (holder.tvCustomerCity != null)
					holder.tvCustomerCity.setText(customer == null ? "" : StringUtils.strip(customer.getCity(), " '"));
				if (holder.tvCustomerRegion != null)
					holder.tvCustomerRegion.setText(customer == null ? "" : StringUtils.strip(customer.getRegion(), " '"));
				if (holder.tvCustomerIdentification != null)
					holder.tvCustomerIdentification.setText(customer == null ? "" : StringUtils.strip(customer.getIdentification(), " '"));
			} else {
				if (holder.tvCustomerName != null)
					holder.tvCustomerName.setText("");
				if (holder.tvCustomerAddress != null)
					holder.tvCustomerAddress.setText("");
				if (holder.tvCustomerAddress2 != null)
					holder.tvCustomerAddress2.setText("");
				if (holder.tvCustomerZipcode != null)
					holder.tvCustomerZipcode.setText("");
				if (holder.tvCustomerCity != null)
					holder.tvCustomerCity.setText("");
				if (holder.tvCustomerRegion != null)
					holder.tvCustomerRegion.setText("");
				if (holder.tvCustomerIdentification != null)
					holder.tvCustomerIdentification.setText("");
			}
		}

		/**
		 * Empties the value view of every ExtStorage column cell present in this row, using the
		 * same two-level tag lookup as binding.
		 */
		private void clearExtStorageCells(WorkOrderRowHolder holder) {
			for (GridColumn column : mGridColumns) {
				if (column.getTableName().equals(ExtStorageTable.WorkOrderExtStorage.toString())) {
					LinearLayout cellLayout = holder.itemView.findViewWithTag(
							column.getTableName() + "." + column.getColumnName());
					if (cellLayout != null) {
						TextView cellValue = cellLayout.findViewWithTag(column.getColumnName());
						if (cellValue != null) {
							cellValue.setText("");
						}
					}
				}
			}
		}

		/**
		 * Only stores the new map; the caller must notify the adapter for rows to be rebound with
		 * it.
		 */
		public void setFilterList(HashMap<String, String> filterList) {
			this.mFilterList = filterList;
		}

		@Override
		public int getItemCount() {
			return mDataSource.size();
		}

		@Override
		public long getItemId(int position) {
			return mDataSource.get(position).getRowId();
		}
	}

	/**
	 * Caches the value views of the standard columns once per created row. A field stays null when
	 * its column is hidden, because findViewWithTag finds nothing.
	 */
	private static class WorkOrderRowHolder extends RecyclerView.ViewHolder {
		public TextView tvIdentification;
		public TextView tvIdentificationUsedByClient;
		public TextView tvWorkDescription;
		public TextView tvLocationName;
		public TextView tvLocationIdentification;
		public TextView tvLocationAddress;
		public TextView tvLocationAddress2;
		public TextView tvLocationZipCode;
		public TextView tvLocationCity;
		public TextView tvLocationPhoneNumber;
		public TextView tvExtraPhoneNumber;
		public TextView tvCustomerName;
		public TextView tvCustomerAddress;
		public TextView tvCustomerAddress2;
		public TextView tvCustomerZipcode;
		public TextView tvCustomerCity;
		public TextView tvCustomerRegion;
		public TextView tvCustomerIdentification;

		public WorkOrderRowHolder(View itemView) {
			super(itemView);

			// WorkOrder.Identification and Customer.Identification both use the inner tag
			// "Identification". The search is therefore limited to the owning cell, as it is for
			// the customer columns below.
			LinearLayout identificationCell = itemView.findViewWithTag("WorkOrder.Identification");
			if (identificationCell != null) {
				tvIdentification = identificationCell.findViewWithTag("Identification");
			}
			// These inner tags are looked up across the whole row, and findViewWithTag returns the
			// first match in view order.
			tvIdentificationUsedByClient = itemView.findViewWithTag("IdentificationUsedByClient");
			tvWorkDescription = itemView.findViewWithTag("WorkDescription");
			tvLocationName = itemView.findViewWithTag("LocationName");
			tvLocationIdentification = itemView.findViewWithTag("LocationIdentification");
			tvLocationAddress = itemView.findViewWithTag("LocationAddress");
			tvLocationAddress2 = itemView.findViewWithTag("LocationAddress2");
			tvLocationZipCode = itemView.findViewWithTag("LocationZipCode");
			tvLocationCity = itemView.findViewWithTag("LocationCity");
			tvLocationPhoneNumber = itemView.findViewWithTag("LocationPhoneNumber");
			tvExtraPhoneNumber = itemView.findViewWithTag("ExtraPhoneNumber");

			LinearLayout container;
			container = itemView.findViewWithTag("Customer.Name");
			if (container != null) {
				tvCustomerName = container.findViewWithTag("Name");
			}
			container = itemView.findViewWithTag("Customer.Address");
			if (container != null) {
				tvCustomerAddress = container.findViewWithTag("Address");
			}
			container = itemView.findViewWithTag("Customer.Address2");
			if (container != null) {
				tvCustomerAddress2 = container.findViewWithTag("Address2");
			}
			container = itemView.findViewWithTag("Customer.Zipcode");
			if (container != null) {
				tvCustomerZipcode = container.findViewWithTag("Zipcode");
			}
			container = itemView.findViewWithTag("Customer.City");
			if (container != null) {
				tvCustomerCity = container.findViewWithTag("City");
			}
			container = itemView.findViewWithTag("Customer.Region");
			if (container != null) {
				tvCustomerRegion = container.findViewWithTag("Region");
			}
			container = itemView.findViewWithTag("Customer.Identification");
			if (container != null) {
				tvCustomerIdentification = container.findViewWithTag("Identification");
			}
		}
	}

	/**
	 * Supplies the settings icon's help dialog with its translated title, its translated link
	 * list, and a grid settings fragment for this table and its ExtStorage table.
	 */
	private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
		@Override
		public String getYoutubeTitle() {
			return AppPreferences.getTranslation(R.string.App_WorkOrderListSettings_HelpLabel);
		}

		@Override
		public String[] getYoutubeLinks() {
			return new String[]{
					AppPreferences.getTranslation(R.string.App_WorkOrderListSettings_Youtube),
			};
		}

		@Override
		public Fragment getGridSettingsController() {
			return GridSettingsControllerFragment.newInstance(
					AppPreferences.getTranslation(R.string.App_WorkOrderListSettings_SettingsLabel),
					AppPreferences.getTranslation(R.string.App_WorkOrderListSettings_GridSettings),
					getResources().getString(R.string.App_WorkOrderListFragment_TableName),
					ExtStorageTable.WorkOrderExtStorage.toString(),
					new GridSettingsControllerFragment.GridSettingsUpdatedListener() {
						@Override
						public void onGridSettingsUpdated() {
							Bundle extras = new Bundle();
							extras.putString(MainOverlayFragment.OverlayBundleKeys.Origin.toString(), getResources().getString(R.string.App_WorkOrderListFragment_TableName));
							extras.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
							extras.putString(MainOverlayFragment.OverlayBundleKeys.Callback.toString(), MainOverlayFragment.OverlayActionTypes.OpenGridSettingsDialog.toString());

							IOnUserAction controller = mOnUserActionController.get();
							controller.onUserActionExecuted(
									UserActionType.UserClick,
									extras);
						}
					});
		}
	};
}
