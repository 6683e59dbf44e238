/*
 * Keeps per-day calendar rows for the logged-in user's planning and rebuilds them on one
 * background thread. loadData stores an empty placeholder list for a day and queues a
 * PlanningCalendarTask. That task reads the day's planning rows, lays them out in non-overlapping
 * columns through DepthList and fills each row's overlap counter and width quota. It then replaces
 * the map entry with the finished list and sends a local EVENT_CALENDAR_REFRESH broadcast carrying
 * the day. Sync broadcasts for the Planning, WorkOrder and UserSchedule tables queue a
 * PlanningCalendarUpdateTask, which reads rows changed since the stored mutation date, works out
 * the days they touch and queues fresh day loads for them. start seeds those stored dates and
 * registers the receiver, and stop unregisters it, shuts the executor down and drops the
 * placeholders of day loads that never ran.
 */
package com.dalnolia.app.gui.fragments;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.CalendarOp;
import com.dalnolia.app.dao.ConfigurationInfoOp;
import com.dalnolia.app.dao.CustomerOp;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.RuntimeSettingOp;
import com.dalnolia.app.dao.SyncOp;
import com.dalnolia.app.dao.UserScheduleOp;
import com.dalnolia.app.dao.WorkOrderOp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as the sync observer: the SyncDataTaskBroadcastReceiver built in the constructor reports
 * table names through onSyncDataReceived once start has registered it.
 */
public class PlanningCalendarDataProvider implements
		ISyncDataTaskObserver {
	
	/**
	 * Action of the local broadcast sent after each day load; its DAY extra is the day key in
	 * DateOp short-string form.
	 */
	public static final String EVENT_CALENDAR_REFRESH = "calendar_refresh";

	/**
	 * Static, so every provider instance shares one queue; with a single thread, tasks run
	 * strictly in submission order, and day loads queued by an update task run only after that
	 * task returns.
	 */
	private static ExecutorService mTaskExecutor = Executors
			.newFixedThreadPool(1);
	// day range
	final private Date mToday = DateOp.getTODAY();
	/**
	 * Day window around mToday; the constructor may replace both values with the
	 * MACalendarDaysRange setting.
	 */
	private int mRangePastDays = 7;
	private int mRangeFutureDays = 56;
	// cache schedule (key string(date), value list of schedule)
	private ConcurrentMap<String, List<UserScheduleOp.RowData>> mCacheDaySchedule = new ConcurrentHashMap<String, List<UserScheduleOp.RowData>>();
	// cache workOrders (key long(id), value RowData)
	private ConcurrentMap<Long, WorkOrderOp.RowData> mCacheWorkOrders = new ConcurrentHashMap<Long, WorkOrderOp.RowData>();
	// cache locations (key long(id), value RowData)
	private ConcurrentMap<Long, LocationOp.RowData> mCacheLocations = new ConcurrentHashMap<Long, LocationOp.RowData>();
	// cache customers (key long(id), value RowData)
	private ConcurrentMap<Long, CustomerOp.RowData> mCacheCustomers = new ConcurrentHashMap<Long, CustomerOp.RowData>();
	// main data (key String(date), value list)
	private Map<String, List<CalendarOp.RowData>> mDataSourceSet = new ConcurrentHashMap<String, List<CalendarOp.RowData>>();
	// sync state
	private String prevPlanningDate = null;
	/**
	 * Like prevPlanningDate, these hold the latest mutation date already handled per table, in
	 * DateOp.toDbString form; they stay null until start seeds them from SyncOp, and they move
	 * forward only after a non-empty update batch finishes without interruption.
	 */
	private String prevWorkOrderDate = null;
	private String prevUserScheduleDate = null;
	/**
	 * Created once in the constructor and registered or unregistered by start and stop; it is not
	 * rebuilt anywhere.
	 */
	private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;
	/**
	 * Loaded lazily by getManualStatusList and then kept for the provider's lifetime.
	 */
	private List<ConfigurationInfoOp.RowData> mManualStatusList = null;
	/**
	 * Keeps start from running twice; stop clears it, so a later start registers again and
	 * re-queues the update tasks.
	 */
	private boolean mIsRunning = false;

	/**
	 * Reads the day range first so that the preload below and all index math use it, then queues
	 * loads for the first days starting at today.
	 */
	public PlanningCalendarDataProvider() {
	        // read config from db
	        String calendarDays = RuntimeSettingOp.getRow(RuntimeSettingOp.RuntimeSettingKeys.MACalendarDaysRange).getValue();
	        if (StringUtils.isNotBlank(calendarDays)) {
                try {        
                    // split takes a regular expression in which a bare | means alternation, hence
                    // the quote; a value such as 14|28 gives 14 past and 28 future days. A value
                    // without a second part throws inside the try and keeps the defaults 7 and 56.
                    String daysRange[] = calendarDays.split(Pattern.quote("|"));
                    int pastDays = Integer.parseInt(daysRange[0]);
                    int futureDays = Integer.parseInt(daysRange[1]);
                    
                    // A negative value on either side keeps both defaults, not only the bad one.
                    if (pastDays >= 0 && futureDays >= 0) {
                        mRangePastDays = pastDays; 
                        mRangeFutureDays = futureDays;
                    }
                } catch (Exception e){
                    // malformed value, keep the defaults
                }
            }
	        // load data
	        Calendar theDay = Calendar.getInstance();

	        // Preloads today through today+4; with a future range of 3 it loads today through
	        // today+3, and with 0 nothing is preloaded, not even today.
	        for (int x=0 ; x < Math.min(5, mRangeFutureDays) ; x++) {
	            // build current day
	            theDay.setTime(mToday);
	            theDay.add(Calendar.DATE, x);
	            // task
	            loadData(DateOp.toShortString(theDay.getTime()));
	        }
	        
	        // the sync receiver
	        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);
	}

	/**
	 * Index 0 is the first past day, so with the defaults (7 past, 56 future) index 7 is today and
	 * index 63 is today+56.
	 */
	public Date getDayAtIndex(int indexOfDate) {
		Calendar theDay = Calendar.getInstance();

		theDay.setTime(mToday);
		theDay.add(Calendar.DATE, indexOfDate - mRangePastDays);

		return theDay.getTime();
	}

	public int getIndexOfDate(Date date) {
		// Adding each instant's zone offset compares local wall-clock times, so a daylight-saving
		// change between the two dates does not shift the difference by an hour.
		long diffInMillisec = date.getTime() + TimeZone.getDefault().getOffset(date.getTime())
				- mToday.getTime() - TimeZone.getDefault().getOffset(mToday.getTime());
		// convert truncates toward zero: a date one and a half days after mToday counts as 1,
		// which gives index mRangePastDays + 1.
		long diffInDays = TimeUnit.DAYS.convert(diffInMillisec, TimeUnit.MILLISECONDS);

		return (int) (diffInDays + mRangePastDays);
	}

	/**
	 * Past days, today and future days; with the defaults 7 + 1 + 56 = 64.
	 */
	public int getDayCount() {
		return mRangePastDays + 1 + mRangeFutureDays;
	}

	/**
	 * Rebuilds the single-thread pool after stop has shut it down and set the field to null, so
	 * loadData and the update tasks keep working after a restart.
	 */
	public synchronized ExecutorService getTaskExecutor() {
		if (mTaskExecutor == null || mTaskExecutor.isShutdown()) {
			mTaskExecutor = Executors.newFixedThreadPool(1);	// one thread
		}

		return mTaskExecutor;
	}

	// Cached data
	public WorkOrderOp.RowData getWorkOrder(long workOrderId) {
		// Only ComputeDepthList fills these caches, so a row is found only after a day that uses
		// it has been loaded.
		WorkOrderOp.RowData result = mCacheWorkOrders.get(workOrderId);
		
		// An unknown id yields a fresh row from newRow instead of null, so callers need no null
		// check.
		if (result == null) {
			result = WorkOrderOp.newRow();
		}
		
		return result;
	}

	/**
	 * Same fallback as getWorkOrder: a missing id gives a new row.
	 */
	public LocationOp.RowData getLocation(long locationId) {
		LocationOp.RowData result = mCacheLocations.get(locationId);
		
		if (result == null) {
			result = LocationOp.newRow();
		}
		
		return result;
	}

	/**
	 * Same fallback as getWorkOrder: a missing id gives a new row.
	 */
	public CustomerOp.RowData getCustomer(long customerId) {
		CustomerOp.RowData result = mCacheCustomers.get(customerId);
		
		if (result == null) {
			result = CustomerOp.newRow();
		}
		
		return result;
	}

	/**
	 * The key is the short date string; before that day's load has run, the result is a new empty
	 * list that is not stored.
	 */
	public List<UserScheduleOp.RowData> getSchedule(String theDay) {
		List<UserScheduleOp.RowData> result = mCacheDaySchedule.get(theDay);
		
		if (result == null) {
			result = new ArrayList<UserScheduleOp.RowData>();
		}
		
		return result;
	}

	/**
	 * synchronized so that concurrent first calls read the ManualStatus rows once; the list is not
	 * reloaded afterwards.
	 */
	public synchronized List<ConfigurationInfoOp.RowData> getManualStatusList() {
		if (mManualStatusList == null) {
			mManualStatusList = ConfigurationInfoOp.getRowList("ManualStatus");
		}
		
		return mManualStatusList;
	}

	/**
	 * Callback from SyncDataTaskBroadcastReceiver
	 */
	public void onSyncDataReceived(String tableName) {
		// only planning, workorder or user schedule
		if (tableName.equalsIgnoreCase("Planning")
				|| tableName.equalsIgnoreCase("WorkOrder")
				|| tableName.equalsIgnoreCase("UserSchedule")) {

			// Other table names are ignored; the update runs on the shared single thread, behind
			// any day loads already queued.
			getTaskExecutor().execute(
					new PlanningCalendarUpdateTask(tableName, this));
		}
	}

	/**
	 * Background (worker) task for updating the data
	 */
	private static class PlanningCalendarUpdateTask implements Runnable {
		/**
		 * run compares this case-sensitively with Planning, WorkOrder and UserSchedule.
		 */
		private String mTableName = "";
		/**
		 * A weak reference, so a queued task does not keep a discarded provider from being
		 * collected.
		 */
		private WeakReference<PlanningCalendarDataProvider> weakProvider = null;

		public PlanningCalendarUpdateTask(String tableName,
				PlanningCalendarDataProvider provider) {
			mTableName = tableName;
			weakProvider = new WeakReference<PlanningCalendarDataProvider>(
					provider);
		}

		public void run() {
			PlanningCalendarDataProvider provider = weakProvider.get();
			// The provider may have been collected while the task waited in the queue.
			if (provider == null) {
				return;
			}

			if (mTableName.equals("Planning")) {
				// planning
				try {
					// Collects every day key that must be reloaded; a set, so a day touched by
					// several rows is queued once.
					Set<String> cleanDateSet = new HashSet<String>();

					// Planning rows whose mutation date is later than the stored one; each entry
					// carries a row id and its mutation date.
					List<RowIdOp.RowData> rowIdList = PlanningOp
							.getUpdatedRowIdList(provider.prevPlanningDate);

					// Thread.interrupted also clears the flag; it is true when stop calls
					// shutdownNow while this task runs, and returning leaves prevPlanningDate
					// unchanged so the same rows are read again next time.
					if (Thread.interrupted()) {
						// stopped
						return;
					}

					// Latest mutation date in the batch; it stays null only when the list is
					// empty, and then the stored date is left alone.
					Date max = null;
					// looking for max date
					for (RowIdOp.RowData rowId : rowIdList) {
						if (max == null) {
							max = DateOp.getDateValue(rowId.getMutationDate());
						} else {
							if (DateOp.getDateValue(rowId.getMutationDate()).after(max)) {
								max = DateOp.getDateValue(rowId.getMutationDate());
							}
						}
						// clean all range days
						PlanningOp.RowData planningRow = PlanningOp.getRow(rowId.getRowId());
						// The days of the row's current start and end are added, so every day it
						// now appears on is rebuilt.
						Calendar start = Calendar.getInstance();
						start.setTime(DateOp.getDateValue(planningRow.getPlannedStarted()));
						Calendar stop = Calendar.getInstance();
						stop.setTime(DateOp.getDateValue(planningRow.getPlannedEnd()));
						// fill days
						cleanDateSet.add(DateOp.toShortString(start.getTime()));
						// Steps one day at a time until the day of month matches the end's: a row
						// from the 30th to the 2nd adds the 30th, the 31st if the month has one,
						// the 1st and the 2nd, while a same-day row adds only its start day.
						while (start.get(Calendar.DATE) != stop.get(Calendar.DATE)) {
							start.add(Calendar.DATE, 1);
							cleanDateSet.add(DateOp.toShortString(start.getTime()));
						}
					}

					// looking for existing rows
					if (Thread.interrupted()) {
						// stopped
						return;
					}
					// looking for data
					for (List<CalendarOp.RowData> data : provider.mDataSourceSet.values()) {
						// Also adds the days where the changed planning is shown now, read from
						// the loaded calendar rows, so a planning moved to another day is rebuilt
						// on its old day too.
						for (RowIdOp.RowData rowId : rowIdList) {
							for (CalendarOp.RowData planningInfo : data) {
								if (rowId.getRowId() == planningInfo.getPlanningId()) {
									Calendar start = Calendar.getInstance();
									start.setTime(planningInfo.getPlannedStart());
									Calendar stop = Calendar.getInstance();
									stop.setTime(planningInfo.getPlannedEnd());
									// fill days
									cleanDateSet.add(DateOp.toShortString(start.getTime()));	
									while (start.get(Calendar.DATE) != stop.get(Calendar.DATE)) {
										start.add(Calendar.DATE, 1);
										cleanDateSet.add(DateOp.toShortString(start.getTime()));
									}	
								}
							}
						}
					}
					// clean (interrupted)
					if (Thread.interrupted()) {
						// stopped
						return;
					}
					// clean!
					if (!rowIdList.isEmpty()) {
						// These tasks skip loadData's placeholder check, so a changed day that was
						// never loaded is loaded and stored as well; they run after this task on
						// the single thread.
						for (String date : cleanDateSet) {
							provider.getTaskExecutor().execute(
									new PlanningCalendarTask(date, provider));
						}

						// Planning ids stored as strings under this preference key are left out of
						// the memo cleanup below; a missing key gives an empty set.
						Set<String> planningIdsToSkipNotWorked = AppPreferences.sharedPreferences().getStringSet(
								"com.dalnolia.app.dao.PlanningOp.PlanningIdsToSkipNotWorked", new HashSet<String>());
						
						// For each other changed planning whose WorkOrderStatus memo holds
						// NotWorkedOnWorkOrder, the planning's memo rows are deleted through
						// MemoOp.deleteRowList.
						for (RowIdOp.RowData rowIdRow : rowIdList) {
							if (!planningIdsToSkipNotWorked.contains(String.valueOf(rowIdRow.getRowId()))) {
								MemoOp.RowData memoRow = MemoOp.getRow("Planning", String.valueOf(rowIdRow.getRowId()), "WorkOrderStatus");
								if (memoRow != null) {
									if (memoRow.getMemoValue() != null) {
										if (memoRow.getMemoValue().equals(PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder.toString())) {
											// delete
											MemoOp.deleteRowList("Planning", String.valueOf(rowIdRow.getRowId()));
										}
									}
								}
							}
						}

						// clean (interrupted)
						if (Thread.interrupted()) {
							// stopped
							return;
						}
						// Update prevPlanningDate.
						provider.prevPlanningDate = DateOp.toDbString(max);
					}

				} catch (Exception e) {
					// Failures are only logged; the stored date keeps its old value, so the rows
					// are read again on the next sync.
					LogHelper.LogError(
							"PlanningCalendarDataProvider.PlanningCalendarUpdateTask PlanningTable error",
							e);
				}
			}

			// The branches are separate if blocks, but each task carries one table name, so at
			// most one of them runs.
			if (mTableName.equals("WorkOrder")) {
				// work order
				try {
					// Same handling of the stored date as the Planning branch: read changes after
					// prevWorkOrderDate, track the latest mutation date, and advance only after a
					// non-empty, uninterrupted batch.
					List<RowIdOp.RowData> rowIdList = WorkOrderOp
							.getUpdatedRowIdList(provider.prevWorkOrderDate);

					Set<String> cleanDateSet = new HashSet<String>();

					// clean (interrupted)
					if (Thread.interrupted()) {
						// stopped
						return;
					}

					Date max = null;
					// looking for max date
					for (RowIdOp.RowData rowId : rowIdList) {
						if (max == null) {
							max = DateOp.getDateValue(rowId.getMutationDate());
						} else {
							if (DateOp.getDateValue(rowId.getMutationDate()).after(max)) {
								max = DateOp.getDateValue(rowId.getMutationDate());
							}
						}
					}

					// looking for existing rows
					if (Thread.interrupted()) {
						// stopped
						return;
					}
					// looking for data
					for (List<CalendarOp.RowData> data : provider.mDataSourceSet.values()) {
						for (RowIdOp.RowData rowId : rowIdList) {
							for (CalendarOp.RowData planningInfo : data) {
								// Only days that already hold a loaded calendar row for the
								// changed work order are rebuilt; a change whose rows are not
								// loaded adds no day, yet the stored date still moves on.
								if (rowId.getRowId() == planningInfo.getWorkOrderId()) {
									Calendar start = Calendar.getInstance();
									start.setTime(planningInfo.getPlannedStart());
									Calendar stop = Calendar.getInstance();
									stop.setTime(planningInfo.getPlannedEnd());
									// fill days
									cleanDateSet.add(DateOp.toShortString(start.getTime()));	
									while (start.get(Calendar.DATE) != stop.get(Calendar.DATE)) {
										start.add(Calendar.DATE, 1);
										cleanDateSet.add(DateOp.toShortString(start.getTime()));
									}	
								}
							}
						}
					}
					// clean (interrupted)
					if (Thread.interrupted()) {
						// stopped
						return;
					}
					// clean!
					if (!rowIdList.isEmpty()) {
						// Queued loads run after this task on the single thread; work order
						// changes do no memo cleanup.
						for (String date : cleanDateSet) {
							provider.getTaskExecutor().execute(
									new PlanningCalendarTask(date, provider));
						}
						// clean (interrupted)
						if (Thread.interrupted()) {
							// stopped
							return;
						}
						// Update prevWorkOrderDate.
						provider.prevWorkOrderDate = DateOp.toDbString(max);
					}

				} catch (Exception e) {
					LogHelper.LogError(
							"PlanningCalendarDataProvider.PlanningCalendarUpdateTask WorkOrderTable error",
							e);
				}
			}

			if (mTableName.equals("UserSchedule")) {
				// user schedule
				try {
					// Schedule rows changed after prevUserScheduleDate, with the same rules for
					// the stored date as the other branches.
					List<RowIdOp.RowData> rowIdList = UserScheduleOp.getUpdatedRowIdList(provider.prevUserScheduleDate);

					Set<String> cleanDateSet = new HashSet<String>();

					// clean (interrupted)
					if (Thread.interrupted()) {
						// stopped
						return;
					}

					Date max = null;
					// looking for max date
					for (RowIdOp.RowData rowId : rowIdList) {
						if (max == null) {
							max = DateOp.getDateValue(rowId.getMutationDate());
						} else {
							if (DateOp.getDateValue(rowId.getMutationDate()).after(max)) {
								max = DateOp.getDateValue(rowId.getMutationDate());
							}
						}
						// only days outside the standard work week
						UserScheduleOp.RowData row = UserScheduleOp.getRow(rowId.getRowId());
						if (row != null) {
							// Only rows outside the standard work week are rebuilt, and only on
							// their DateFrom day; standard-week rows and ids that getRow returns
							// no row for add no day, though their mutation dates still count
							// toward max.
							if (!row.getIsPartOfStandardWorkWeek()) {
								// add
								cleanDateSet.add(DateOp.toShortString(DateOp.getDateValue(row.getDateFrom())));
							}
						}

					}

					// clean (interrupted)
					if (Thread.interrupted()) {
						// stopped
						return;
					}

					// clean!
					if (!rowIdList.isEmpty()) {
						for (String date : cleanDateSet) {
							provider.getTaskExecutor().execute(
									new PlanningCalendarTask(date, provider));
						}
						// clean (interrupted)
						if (Thread.interrupted()) {
							// stopped
							return;
						}
						// Update prevUserScheduleDate.
						provider.prevUserScheduleDate = DateOp.toDbString(max);
					}

				} catch (Exception e) {
					LogHelper.LogError(
							"PlanningCalendarDataProvider.PlanningCalendarUpdateTask UserScheduleTable error",
							e);
				}
			}

		}
	}

	static class ScreenRefreshTask implements Runnable {

		public void run() {
		}
	}

	public boolean isRunning() {
		return mIsRunning;
	}

	/**
	 * Synchronized on this provider so start and stop cannot interleave; a second start while
	 * running does nothing.
	 */
	public void start() {
		synchronized (this) {
			if (!mIsRunning) {
				mIsRunning = true;

				Log.i(PlanningCalendarDataProvider.class.getSimpleName(),
						"start provider.");

				// Each stored date is seeded from the table's sync mutation date only while it is
				// null; after a stop the values reached so far are reused.
				if (prevWorkOrderDate == null) {
					prevWorkOrderDate = SyncOp.getRow(
							"WorkOrder").getMutationDate();
				}
				if (prevPlanningDate == null) {
					prevPlanningDate = SyncOp.getRow(
							"Planning").getMutationDate();
				}
				if (prevUserScheduleDate == null) {
					prevUserScheduleDate = SyncOp.getRow(
							"UserSchedule").getMutationDate();
				}

				// add the monitor
				mSyncDataReceiver.registerReceiver(AppContext.getContext());
				// initial update of each table
				getTaskExecutor().execute(
						new PlanningCalendarUpdateTask(
								"WorkOrder", this));
				// The three initial updates run one after another on the single thread, in the
				// order they are queued here: WorkOrder, Planning, then UserSchedule.
				getTaskExecutor().execute(
						new PlanningCalendarUpdateTask(
								"Planning", this));
				getTaskExecutor().execute(
						new PlanningCalendarUpdateTask(
								"UserSchedule", this));
			}
		}
	}

	/**
	 * shutdownNow interrupts the running task, which the update tasks notice through
	 * Thread.interrupted, and returns the tasks that never started.
	 */
	public void stop() {
		synchronized (this) {
			Log.i(PlanningCalendarDataProvider.class.getSimpleName(), "stop provider.");
			mSyncDataReceiver.unregisterReceiver(AppContext.getContext());
			// Dropped update tasks are simply discarded; their changes are picked up on the next
			// start, because the stored dates did not move.
			for (Runnable task : getTaskExecutor().shutdownNow()) {
				// a dropped day load leaves its placeholder, so forget the day to let loadData queue it again
				if (task instanceof PlanningCalendarTask) {
					PlanningCalendarDataProvider provider = ((PlanningCalendarTask) task).mWeakProvider.get();
					if (provider != null) {
						provider.mDataSourceSet.remove(((PlanningCalendarTask) task).mDay);
					}
				}
			}
			mTaskExecutor = null;
			mIsRunning = false;
		}
	}

	/**
	 * Asynchronously load data for one day. This method returns immediately by
	 * returning the list in which items will be queued/retrieved after data
	 * loaded.
	 */
	public synchronized List<CalendarOp.RowData> loadData(String theDay) {
		// The method is synchronized, so two callers asking for the same unseen day cannot both
		// queue a load.
		List<CalendarOp.RowData> result = null;

		try {
			// A stored list is returned as is: the placeholder while the load is pending, or the
			// finished list afterwards.
			result = mDataSourceSet.get(theDay);
			if (result != null) { // already exists
				return result;
			}

			// The placeholder stays empty, because PlanningCalendarTask later puts a new list
			// under the same key; a caller holding it sees no rows and must call loadData again
			// after the EVENT_CALENDAR_REFRESH broadcast for this day.
			result = new ArrayList<CalendarOp.RowData>();
			mDataSourceSet.put(theDay, result);

			// If queuing throws, the error is logged and the placeholder is still kept and
			// returned.
			getTaskExecutor().execute(
					new PlanningCalendarTask(theDay, this));

		} catch (Exception e) {
			LogHelper.LogError("PlanningCalendarDataProvider.loadData error", e);
		}
		return result;
	}

	/**
	 * Loads one day; the day string is both the query argument and the key it writes back under.
	 */
	private static class PlanningCalendarTask implements Runnable {
		/**
		 * stop reads this to remove the placeholder of a day whose load was dropped.
		 */
		private String mDay = "";
		private WeakReference<PlanningCalendarDataProvider> mWeakProvider = null;

		public PlanningCalendarTask(String day,
				PlanningCalendarDataProvider provider) {
			mDay = day;
			mWeakProvider = new WeakReference<PlanningCalendarDataProvider>(provider);
		}

		public void run() {

			// ComputeDepthList also fills the work order, location, customer and schedule caches
			// along the way.
			DepthList depthList = ComputeDepthList(mDay);
			// add items in cell object
			if (depthList.size() == 0) {
				try {
					PlanningCalendarDataProvider provider = mWeakProvider.get();		
					if (provider != null) {
						// An empty day still replaces the placeholder and broadcasts, so listeners
						// hear about days without planning as well.
						provider.mDataSourceSet.put(mDay, new ArrayList<CalendarOp.RowData>());
						sendLocalNotification(mDay);
					}
				} catch (Exception e) {
					LogHelper.LogError("PlanningCalendarDataProvider.PlanningCalendarTask depthList == 0 error",e);
				}
			} else {
				// Counters must come before width quotas, since ComputeWidthQuota skips rows whose
				// counter equals the column count and copies counters from the rows it overlaps.
				ComputeOverlappingCounter(depthList);
				ComputeWidthQuota(depthList);
				// add items in cell object
				PlanningCalendarDataProvider provider = mWeakProvider.get();
				if (provider != null) {
					// add
					provider.mDataSourceSet.put(mDay, depthList.toSingleList());	
					sendLocalNotification(mDay);
				}
			}
		}

		/**
		 * Returns an empty DepthList when the provider is gone; on an exception it returns the
		 * rows added before the failure, and the day's schedule is then not cached.
		 */
		private DepthList ComputeDepthList(String theDay) {
			DepthList depthList = new DepthList();
			PlanningCalendarDataProvider provider = mWeakProvider.get();
			if (provider == null) {
				return depthList;
			}

			try {
				// Planning rows for the day and the logged-in user; each id is then read as a
				// calendar row.
				List<RowIdOp.RowData> rowIdList = PlanningOp
						.getRowIdList(theDay, AppPreferences.getLoggedInUserId());
				for (RowIdOp.RowData rowId : rowIdList) {
					// Calendar row of the planning
					CalendarOp.RowData row = CalendarOp.getRow(rowId.getRowId());
					// Build and sort depth list.
					depthList.addPlanning(row);
					// Cached row
					WorkOrderOp.RowData workOrderRow = WorkOrderOp.getRow(row
							.getWorkOrderId());
					// Empty rows are not cached, so getWorkOrder keeps returning a fresh row for
					// them.
					if (!workOrderRow.getIsEmpty()) {
						provider.mCacheWorkOrders.put(row.getWorkOrderId(),
								workOrderRow);
					}
					// Cached row
					LocationOp.RowData locationRow = LocationOp.getRow(row
							.getLocationId());
					if (!locationRow.getIsEmpty()) {
						provider.mCacheLocations.put(row.getLocationId(),
								locationRow);
					}
					// Cached row
					if (locationRow.getCustomerId() > 0) {
						// A customer is looked up only when the location has a positive customer
						// id.
						CustomerOp.RowData customerRow = CustomerOp
								.getRow(locationRow.getCustomerId());
						if (!customerRow.getIsEmpty()) {
							provider.mCacheCustomers.put(
									locationRow.getCustomerId(), customerRow);
						}
					}
				}
				// Build schedule
				List<UserScheduleOp.RowData> userSchedule = UserScheduleOp
						.getRows(AppPreferences.getLoggedInUserId(),
								theDay, "");
				// Stored under the same day key as mDataSourceSet, which getSchedule reads.
				provider.mCacheDaySchedule.put(theDay, userSchedule);
			} catch (Exception e) {
				LogHelper.LogError(
						"PlanningCalendarDataProvider.ComputeDepthList error",
						e);
			}
			return depthList;
		}

		/**
		 * Treats column i as depth i+1 and raises each row's counter to the highest depth among
		 * itself and the rows in later columns that overlap it. Example: A 9-11 in column 0, B
		 * 10-12 in column 1 and C 10:30-11:30 in column 2 all end at 3, and a lone row in column 0
		 * gets at least 1.
		 */
		private void ComputeOverlappingCounter(DepthList depthList) {
			try {
				for (int depth = depthList.size(); depth > 0; --depth) {			// Start at most depth PlanningList.
					PlanningList depthRows = depthList.get(depth-1);
					for (CalendarOp.RowData rowDepth : depthRows) {
						// Update OverlappingCounter of rowDepth if needed.
						if (rowDepth.getOverlappingCounter() < depth) {
							rowDepth.setOverlappingCounter(depth);
						}
						// Loop back on each depth list.
						for (int i = depth - 1; i > 0; --i) {
							PlanningList dependingList = depthList.get(i-1);
							for (CalendarOp.RowData dependingRow : dependingList) {
								// Overlap an upper depth row.
								if (rowDepth.isOverlapping(dependingRow)) {
									// Update OverlappingCounter of the upper depth row if needed.
									if (dependingRow.getOverlappingCounter() < depth) {
										dependingRow.setOverlappingCounter(depth);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				LogHelper.LogError(
						"PlanningCalendarDataProvider.ComputeOverlappingCounter error",
						e);
			}
		}

		/**
		 * Gives each row a width in columns: 1 by default, or the distance from its column to the
		 * first later column holding a row it overlaps. With 3 columns, a row in column 0 whose
		 * first overlap is in column 2 gets quota 2 and takes that row's counter if it is larger;
		 * rows whose counter equals the column count, or that overlap nothing later, keep 1.
		 */
		private void ComputeWidthQuota(DepthList depthList) {
			try {
				for (int depth = 0; depth < depthList.size(); ++depth) {			// Start at least depth PlanningList.
					PlanningList depthRows = depthList.get(depth);
					for (CalendarOp.RowData rowDepth : depthRows) {
						//  Reset WidthQuota.
						rowDepth.setWidthQuota(1);
						// Check OverlappingCounter only if needed.
						if (rowDepth.getOverlappingCounter() != depthList.size()) {
							// Ends the column scan at the first column holding an overlapping row,
							// so only the nearest such row sets the quota.
							boolean stop = false;
							// Loop on dependent depth list until stop is true (to avoid several dependent rows).
							for (int d = depth + 1; (d < depthList.size()) && !stop; ++d) {
								PlanningList dependentList = depthList.get(d);
								for (CalendarOp.RowData dependentRow : dependentList) {
									// WidthQuota needed if depend an deepest depth row.
									if (rowDepth.isOverlapping(dependentRow)) {
										// Update WidthQuota.
										rowDepth.setWidthQuota(d - rowDepth.getColumnIndex());
										// Take over the larger overlapping counter.
										if (dependentRow.getOverlappingCounter() > rowDepth.getOverlappingCounter()) {
											rowDepth.setOverlappingCounter(dependentRow.getOverlappingCounter());
										}
										stop = true;
										break;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				LogHelper.LogError(
						"PlanningCalendarDataProvider.ComputeWidthQuota error",
						e);
			}
		}
		
		/**
		 * Runs on the worker thread; LocalBroadcastManager delivers the intent only to receivers
		 * inside this app's process.
		 */
		private void sendLocalNotification(String theDay) {
			// send notification to fragment
			try {
				Intent intent = new Intent(EVENT_CALENDAR_REFRESH);
				intent.putExtra("DAY", theDay);
				
				LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
			} catch (Exception e) {
				LogHelper.LogError("PlanningCalendarDataProvider EVENT_CALENDAR_REFRESH broadcast error",e);
			}
		}
	}

	/**
	 * Each element is a column: calendar rows that do not overlap one another, kept in the order
	 * they were added.
	 */
	private static class DepthList extends ArrayList<PlanningList> {

		/**
		 * First-fit placement: the row goes into the lowest column holding no row it overlaps,
		 * otherwise into a new column at the end, and its column index is recorded on it. Example:
		 * A 9-11 goes to column 0, B 10-12 to column 1, and D 13-14 back to column 0.
		 */
		public void addPlanning(CalendarOp.RowData planningRow) {
			// A new column is needed unless an existing one takes the row.
			boolean addColumn = true;
			// Try to add planningRow in an existing column list.
			try {
				// Loop on columns.
				for (int colIndex = 0; colIndex < this.size(); ++colIndex) {
					PlanningList rows = this.get(colIndex);
					// Try to add in an existing column.
					if (!rows.isOverlapping(planningRow)) {
						// Add planning to depth list.
						planningRow.setColumnIndex(colIndex);
						rows.add(planningRow);
						// Quit loop on column.
						addColumn = false;
						break;
					}
				}
			// Last try to create a new column.
			if (addColumn) {
				// Create a new column list.
				PlanningList rows = new PlanningList();
	
				// The new column's index equals the current size, taken before the column is
				// appended.
				planningRow.setColumnIndex(this.size());
				// Save planning in the new list.
				rows.add(planningRow);
				// Save planning in the depth list.
				this.add(rows);
			}
			} catch (Exception e) {
				LogHelper.LogError("PlanningCalendarDataProvider.DepthList.addPlanning error", e);
			}
		}

		public List<CalendarOp.RowData> toSingleList() {
			List<CalendarOp.RowData> result = new ArrayList<CalendarOp.RowData>();
			for (PlanningList dataList : this) {
				result.addAll(dataList);
			}
			return result;
		}
	}

	private static class PlanningList extends ArrayList<CalendarOp.RowData> {

		/**
		 * True as soon as one row in the column overlaps planningRow; an empty list returns false.
		 */
		public boolean isOverlapping(CalendarOp.RowData planningRow) {
			boolean overlapping = false;
			for (CalendarOp.RowData row : this) {
				overlapping = row.isOverlapping(planningRow);
				if (overlapping) {
					break;
				}
			}
			return overlapping;
		}
	}

}
