/*
 * Lists the users returned by UserOp.getRowIdListWithAdmin in a RecyclerView, leaves out the ids
 * passed to newInstance, and keeps the list current by listening for sync broadcasts. The excluded
 * ids travel as a comma-joined string in the arguments. onCreateView parses them, builds the
 * adapter over mUserDataSource and fills that list through loadDataSource. The adapter and
 * loadDataSource share that one list object, so each reload changes it in place and is followed by
 * notifyDataSetChanged. A tapped row is highlighted, its id is stored in mSelectedUserId, and a
 * RowSelect action carrying the id is sent to this fragment's own onUserActionExecuted.
 */
package com.dalnolia.app.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.dao.LicenseInfoOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserListFragment extends Fragment implements Serializable, IOnUserAction, IOnWorkOrderAction, ISyncDataTaskObserver {

	/**
	 * Holds the excluded user ids joined by commas, for example "3,7".
	 */
	private static final String ARG_EXCLUDED_USER_IDS = "jsonExcludedUserIds";

	private UserListAdapter mAdapter;
	private RecyclerView mRecyclerView;
	private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;
	/**
	 * The adapter keeps a reference to this exact list, so loadDataSource clears and refills it
	 * instead of replacing it.
	 */
	private final List<RowIdOp.RowData> mUserDataSource = new ArrayList<>();
	private List<Long> mExcludedUserIds = new ArrayList<>();
	WeakReference<IOnUserAction> mParentController = new WeakReference<>(null);
	
	/**
	 * Written by a row tap; it stays 0 until a row is tapped.
	 */
	public long mSelectedUserId;
	public long getSelectedUserId() {
		return mSelectedUserId;
	}

	public UserListFragment() {
		Bundle b = new Bundle();
		// The placeholder value is the key string itself, which does not parse as a long, so an
		// instance built without newInstance excludes nobody.
		b.putString(ARG_EXCLUDED_USER_IDS, ARG_EXCLUDED_USER_IDS);
		setArguments(b);
	}

	public static UserListFragment newInstance(IOnUserAction parentController, List<Long> excludedUserIds) {
		UserListFragment fragment = new UserListFragment();
		fragment.mParentController = new WeakReference<>(parentController);
		Bundle args = fragment.getArguments();
		// An empty list joins to an empty string, which also yields no exclusions after parsing.
		args.putString(ARG_EXCLUDED_USER_IDS, StringUtils.join(excludedUserIds, ','));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_fragment_user_list, container, false);

		String jsonExcludedUserIds = (String) this.getArguments().get(ARG_EXCLUDED_USER_IDS);
		String[] stringValues = jsonExcludedUserIds.split(",");
		// Tokens that do not parse as a long are skipped. The list is appended to on each view
		// creation, so it can hold duplicates, which filter the same.
		for(String strValue : stringValues) {
			try {
				mExcludedUserIds.add(Long.parseLong(strValue.trim()));
			} catch (NumberFormatException e) {
				// not an id, skip it
			}
		}

		mRecyclerView = view.findViewById(R.id.userList);

		// The adapter reports row taps to this fragment, not to mParentController.
		mAdapter = new UserListAdapter(mUserDataSource);
		mAdapter.setUserActionListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView.setAdapter(mAdapter);

		loadDataSource();
        // The receiver is created here so it exists before onResume, which uses it without a null
        // check.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

        return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so sync updates are handled while
		// the fragment is resumed.
		mSyncDataReceiver.registerReceiver(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();

		if(mSyncDataReceiver != null)
			mSyncDataReceiver.unregisterReceiver(getActivity());
	}

	@Override
	public void onDestroyView() {
		if(mSyncDataReceiver != null)
			mSyncDataReceiver.unregisterReceiver(getActivity());
		// The receiver is dropped with the view; onCreateView creates a fresh one when the view is
		// rebuilt.
		mSyncDataReceiver = null;
		super.onDestroyView();
	}
	
	@Override
	public void notifyParent(WoActionType woActionType, Bundle actionResult) {
	}

	@Override
	public void notifyChild(WoActionType woActionType, Bundle actionResult) {
	}

	@Override
	public void onUserActionExecuted(UserActionType actionType, Bundle actionResult) {
	}

	@Override
	public void onSyncDataReceived(String pTable) {
		// License changes only alter icons that onBindViewHolder reads anew, so a rebind is
		// enough. User changes need the list reloaded first.
		if(pTable.equalsIgnoreCase("LicenseInfo"))
			mAdapter.notifyDataSetChanged();
		else if(pTable.equalsIgnoreCase("User")) {
			loadDataSource();
			mAdapter.notifyDataSetChanged();
		}
	}
	
    private void loadDataSource(){

		// The list is cleared first so a reload never appends to the old rows; on a null or empty
		// result it stays empty.
		mUserDataSource.clear();

		List<RowIdOp.RowData> users = UserOp.getRowIdListWithAdmin();
		if(users != null && users.size() > 0) {

			if(mExcludedUserIds != null && mExcludedUserIds.size() > 0) {

				// delete excluded users from the list
				for (int i = 0; i < mExcludedUserIds.size(); i++) {
					for (int j = 0; j < users.size(); j++) {
						if (users.get(j).getRowId() == mExcludedUserIds.get(i))
							users.remove(j);
					}
				}
				mUserDataSource.addAll(users);
			}
			else
				mUserDataSource.addAll(users);

        }
    }

	private static class UserListRowHolder extends RecyclerView.ViewHolder {

		private long mDisplayedRowId = 0L;
        
        public ImageView imageActive;
        public ImageView imageUser;
        public ImageView imageUserType;
        public TextView textUserName;

		public UserListRowHolder(View view) {
			super(view);

            imageUser = view.findViewById(R.id.loginUserImg);
            imageActive = view.findViewById(R.id.loginUserActiveImg);
            imageUserType = view.findViewById(R.id.loginUserTypeImg);
            textUserName = view.findViewById(R.id.loginUserName);
		}
	}

	private class UserListAdapter extends RecyclerView.Adapter<UserListRowHolder> {

		private List<RowIdOp.RowData> mAdapterDataSource;
		private WeakReference<IOnUserAction> mWeakUserActionListener = new WeakReference<>(null);
		private View mLastSelectedRow;
		private int mColorRow;
		private int mColorRowAlt;
		private int mColorHighlightedRow;

		public UserListAdapter(List<RowIdOp.RowData> dataSource) {
			mAdapterDataSource = dataSource;
			// Stable ids come from getItemId, which returns the row id, so RecyclerView can keep a
			// view tied to the same user across notifyDataSetChanged.
			setHasStableIds(true);

			// Row colours are resolved once here and reused for every bind and selection change.
			mColorRow = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
			mColorRowAlt = AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
			mColorHighlightedRow = AppContext.getContext().getResources().getColor(R.color.appColorListHighlightedRow);
		}

		public void setUserActionListener(IOnUserAction listener) {
			mWeakUserActionListener = new WeakReference<>(listener);
		}

		@NonNull
		@Override
		public UserListRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.app_userlogin_row, parent, false);
			// The tag starts as 0L so it is always a Long; onBindViewHolder overwrites it with the
			// row id.
			v.setTag(0L);

			UserListRowHolder vh = new UserListRowHolder(v);
			return vh;
		}

		@Override
		public void onBindViewHolder(@NonNull UserListRowHolder holder, final int position) {
			// Binding always resets the background to the alternating colour, so a highlighted row
			// that is scrolled away and rebound loses its highlight while mSelectedUserId keeps
			// the id.
			final long rowId = mAdapterDataSource.get(position).getRowId();
			// The click handler reads the id back from this tag, so a tap on a view rebound for
			// another row reports the new row's id.
			holder.itemView.setTag(rowId);

			// set row background color
			holder.itemView.setBackgroundColor(position % 2 == 0 ? mColorRow : mColorRowAlt);

			// The handler is attached only when a listener exists at bind time. Inside it the weak
			// reference is checked again, because it may have been cleared since.
			if(mWeakUserActionListener.get() != null) {

				holder.itemView.setOnClickListener(new View.OnClickListener() {
					// Listener
					@Override
					public void onClick(View view) {
						long rowId = (long) view.getTag();

						IOnUserAction actionListener = mWeakUserActionListener.get();
						if (actionListener != null) {
							Bundle b = new Bundle();
							b.putLong(UserActionType.RowSelect.toString(), rowId);
							actionListener.onUserActionExecuted(UserActionType.RowSelect, b);
						}

						// set highlighted color and deactivate last row color
						holder.itemView.setBackgroundColor(mColorHighlightedRow);
						// The previous row's colour is recomputed from its current adapter
						// position, using the same even/odd rule as binding.
						if(mLastSelectedRow != null)
							mLastSelectedRow.setBackgroundColor(mRecyclerView.getChildAdapterPosition(mLastSelectedRow) % 2 == 0 ? mColorRow : mColorRowAlt);

						mSelectedUserId = rowId;

						// to reset the last row color next time
						mLastSelectedRow = holder.itemView;
					}
				});
            }

			// display additional data
			UserOp.RowData user = UserOp.getRow(rowId);

			holder.textUserName.setText(user.getName());
			holder.imageUser.setImageBitmap(user.getPicture());

			// Only the BackOffice type, compared ignoring case, gets the back-office icon; any
			// other type shows the mobile icon.
			if(user.getType().equalsIgnoreCase(UserOp.UserType.BackOffice.toString()))
				holder.imageUserType.setImageResource(R.drawable.app_user_backoffice);
			else
				holder.imageUserType.setImageResource(R.drawable.app_user_mobile);

			// License state is looked up on each bind, which is why a LicenseInfo sync needs only
			// a rebind.
			if(LicenseInfoOp.isLicensed(rowId))
				holder.imageActive.setImageResource(R.drawable.app_license_ok);
			else
				holder.imageActive.setImageResource(R.drawable.app_license_not_ok);
		}

		@Override
		public int getItemCount() {
			// Reads the shared list directly, so the count follows loadDataSource once
			// notifyDataSetChanged is called.
			return mAdapterDataSource.size();
		}

		@Override
		public long getItemId(int position) {
			return mAdapterDataSource.get(position).getRowId();
		}
	}
}
