/*
 * Shows customer locations as a paged list, grouped under customer header rows. Filters come from
 * the customer selection data in CacheStore, and rows are fetched with a cursor of the highest
 * customer and location id loaded so far. The first page holds 100 rows; each further 50 rows are
 * fetched when scrolling reaches the next load point. Customers in the "CollapsedCustomers"
 * preference set are inserted as header-only rows in id order when no filter is active. Each
 * collapsed id is taken off the in-memory list once it has been inserted.
 */
package com.dalnolia.simon.gui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.AbsListView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.simon.gui.presenters.CustomerLocationListPresenter;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomerLocationFragmentList extends 
												BaseListFragment 
												implements AbsListView.OnScrollListener {
	/**
	 * List position of the first visible item that triggers the next fetch; it moves forward by
	 * mLoadInterval after each fetch.
	 */
	private int mNextLoadPoint = 50;
	private int mLoadInterval = 50;
	/**
	 * Used only while the list is empty: 2 × 50 = 100 rows.
	 */
	private int mInitialLoadAmount = mLoadInterval * 2;
	/**
	 * Together with mHighestLoadedCustomerId, this is the cursor passed to
	 * LocationOp.getRowIdList, so each fetch continues after the last loaded row.
	 */
	private long mHighestLoadedLocationId = 0;
	private long mHighestLoadedCustomerId = 0;
	/**
	 * Kept sorted ascending, because checkCollapsedCustomers stops at the first id not below the
	 * given customer.
	 */
	private List<Long> mCollapsedCustomers = new ArrayList<Long>();
	private PresenterListAdapter mListAdapter = null;
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnScrollListener(this);		
	}

	public void displayScreen() {
				// Rebuilds the collapsed list from preferences on each display, so ids taken off
				// by an earlier pass come back.
				Set<String> sSet = AppPreferences.sharedPreferences().getStringSet("CollapsedCustomers", new HashSet<String>());
				mCollapsedCustomers = new ArrayList<Long>();
				for (String s : sSet) {
					mCollapsedCustomers.add(Long.valueOf(s));
				}
				Collections.sort(mCollapsedCustomers);
		mNextLoadPoint = mLoadInterval;
		mHighestLoadedLocationId = 0;
		mHighestLoadedCustomerId = 0;

		syncStoreDataVector(mDataVector);
		// A fresh empty list makes loadLocations fetch the initial 100 rows and start a new header
		// sequence.
		mDataVector = new ArrayList<RowIdOp.RowData>();
		
	    loadLocations();
		WorkOrderInsertBaseActivity.CustomerSelectionData selectionData = (WorkOrderInsertBaseActivity.CustomerSelectionData)CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
		if (mDataVector.size() == 0) {
			// The "no results" notice appears only when at least one filter field is set; an empty
			// unfiltered list shows nothing.
			if (!(selectionData.getFilterAddress().isEmpty() && selectionData.getFilterCity().isEmpty() && 
						selectionData.getFilterName().isEmpty() && selectionData.getFilterCustomerName().isEmpty())) {
				CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(getActivity());
				alertDialogBuilder.setTitle(AppPreferences.getTranslation("No Results"));
				alertDialogBuilder.setMessage(AppPreferences.getTranslation("The entered filter options give no results."));
				alertDialogBuilder.setNegativeButton(AppPreferences.getTranslation("Ok"), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
				        dialog.cancel();
			        }
				});
	    
				alertDialogBuilder.show();
			}
		}

	    mListAdapter = new PresenterListAdapter(getActivity(), R.layout.customer_location_list, mDataVector, new CustomerLocationListPresenter.Factory());
		setListAdapter(mListAdapter);

		// Reports the saved position as the current item after the list is rebuilt.
		raiseListItemChanged(mCurrentSelectedPosition, false);
	}
	
	// Adds the collapsed customers sorted before the given customer id as header rows
	private void checkCollapsedCustomers(long customerId)
	{
		// Matching ids are gathered first and removed afterwards, because removing inside the
		// for-each would throw ConcurrentModificationException. For example, with [3, 7, 12] and
		// customer 10, headers for 3 and 7 are added and [12] remains.
		List<Long> remvList = new ArrayList<Long>();
		for (Long l : mCollapsedCustomers) {
			if (l >= customerId) {
				break;
			} else {
				remvList.add(l);
			}
		}
		for (Long l : remvList) {
			// Moves the cursor past each inserted collapsed customer, so later rows from a
			// different customer get their own header.
			mHighestLoadedCustomerId = l;
			WorkOrderInsertBaseActivity.CustomerSelectionData selectionData = (WorkOrderInsertBaseActivity.CustomerSelectionData)CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
			addCustomer(l, selectionData);
			mCollapsedCustomers.remove(l);
		}		
	}
	
	private void loadLocations() {
		// 100 rows on the first fetch and 50 on each later one.
		int amount = mDataVector.isEmpty() ? mInitialLoadAmount : mLoadInterval;
		WorkOrderInsertBaseActivity.CustomerSelectionData selectionData = (WorkOrderInsertBaseActivity.CustomerSelectionData)CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
		List<LocationOp.ListRowData> list = LocationOp.getRowIdList(mHighestLoadedCustomerId, mHighestLoadedLocationId, 
																	selectionData.getFilterAddress(),
																	selectionData.getFilterCity(),
																	selectionData.getFilterName(),
																	selectionData.getFilterCustomerName(),
																	amount);

		if (list != null && list.size() > 0) {
			
			if (mDataVector.isEmpty()) {
				long customerId = list.get(0).getCustomerId();
				// Without filters, collapsed customers sorted before the first fetched customer
				// are inserted ahead of it. With a filter, the first customer is taken out of the
				// saved collapsed set instead.
				if (selectionData.getFilterAddress().isEmpty() && selectionData.getFilterCity().isEmpty() && 
					selectionData.getFilterName().isEmpty() && selectionData.getFilterCustomerName().isEmpty()) {
					checkCollapsedCustomers(customerId);
				} else {
					Set<String> sSet = new HashSet<String>(AppPreferences.sharedPreferences().getStringSet("CollapsedCustomers", new HashSet<String>()));
					if (sSet.contains(String.valueOf(customerId))) {
						sSet.remove(String.valueOf(customerId));
						AppPreferences.updateSharedPreferences("CollapsedCustomers", sSet);
					}
				}
				// If collapsed headers were just added, the list is no longer empty and this
				// header is skipped here. The loop below then adds it, because the first row's
				// customer differs from the cursor customer.
				if (mDataVector.isEmpty()) {
					mHighestLoadedCustomerId = customerId;
					addCustomer(customerId, selectionData);
				}
			}
			
			// When the last row still belongs to the current customer, every row does, because
			// rows arrive in customer order, so they are appended with no new headers.
			if (list.get(list.size() - 1).getCustomerId() == mHighestLoadedCustomerId) {
				mDataVector.addAll(list);
				mHighestLoadedLocationId = list.get(list.size() - 1).getRowId();
			} else {
				// A header is inserted each time the customer id changes, after any collapsed
				// customers sorted before that customer.
				for (LocationOp.ListRowData data : list) {
					long customerId = data.getCustomerId(); 
					if (customerId == mHighestLoadedCustomerId) {
						mDataVector.add(data);
					} else {
						if (selectionData.getFilterAddress().isEmpty() && selectionData.getFilterCity().isEmpty() && 
							selectionData.getFilterName().isEmpty() && selectionData.getFilterCustomerName().isEmpty()) {
							checkCollapsedCustomers(customerId);
						} else {
							Set<String> sSet = new HashSet<String>(AppPreferences.sharedPreferences().getStringSet("CollapsedCustomers", new HashSet<String>()));
							if (sSet.contains(String.valueOf(customerId))) {
								sSet.remove(String.valueOf(customerId));
								AppPreferences.updateSharedPreferences("CollapsedCustomers", sSet);
							}
						}
						addCustomer(customerId, selectionData);
						mDataVector.add(data);
						mHighestLoadedCustomerId = customerId;
					}
				}
				// The cursor moves to the last fetched row, so the next fetch starts after it.
				mHighestLoadedLocationId = list.get(list.size() - 1).getRowId();
				mHighestLoadedCustomerId = list.get(list.size() - 1).getCustomerId();
			}
		} else if (mCollapsedCustomers.isEmpty() == false && selectionData.getFilterAddress().isEmpty() && selectionData.getFilterCity().isEmpty() && 
					selectionData.getFilterName().isEmpty() && selectionData.getFilterCustomerName().isEmpty()) {
			// With no rows returned, all remaining collapsed ids are added as headers.
			checkCollapsedCustomers(Long.MAX_VALUE);
		}

		// Still null during the first load from displayScreen, because the adapter is created only
		// after that load.
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	
	
	// Customer header rows are stored with a negative row id
	private void addCustomer(long l, WorkOrderInsertBaseActivity.CustomerSelectionData selectionData) {
		// Example: customer 42 becomes row id -42. An id that is already zero or negative stays as
		// it is.
		if (l > 0) {
			l = -l;
		}
		mDataVector.add(RowIdOp.getNewRowData(l));
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The top visible item is remembered as the current position and is restored by
		// displayScreen.
		mCurrentSelectedPosition = firstVisibleItem;
		// Example: with the load point at 50, scrolling so that item 50 is first visible moves the
		// point to 100 and fetches 50 more rows.
		if (firstVisibleItem >= mNextLoadPoint) {
			mNextLoadPoint += mLoadInterval;
			loadLocations();
			raiseListItemChanged(mCurrentSelectedPosition, false);
		}
	}
}
