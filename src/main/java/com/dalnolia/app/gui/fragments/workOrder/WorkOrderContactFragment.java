/*
 * Shows the contacts of one work order as a configurable grid, with optional direct-call buttons
 * for the work order's and its location's phone numbers. onCreateView reads the work order, its
 * location and its linked equipment rows, then loads the column settings and builds the header and
 * search bars from them. It fills mDataSource with contact row ids, and ContactAdapter looks each
 * contact up again when it binds a row. Column sorts, searches, data notifications from the parent
 * and sync broadcasts for the Contact or ContactMap tables all re-query the contacts into that
 * same list and rebind it. The sync receiver is created in onCreateView, registered in onResume
 * and unregistered in onPause and onDestroyView, so onCreateView has to run before onResume.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.common.Compare;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.dao.ContactOp;
import com.dalnolia.app.dao.EquipmentOp;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.GridHeaderController;
import com.dalnolia.app.gui.fragments.GridSearchController;
import com.dalnolia.app.gui.fragments.GridSettingsControllerFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.helper.GridColumn;
import com.dalnolia.app.gui.helper.GridSettings;
import com.dalnolia.app.gui.helper.GridSpinnerValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of the Contact block for a given workOrder.
 */
public class WorkOrderContactFragment extends Fragment
		implements
			IOnWorkOrderAction,
			ISyncDataTaskObserver {
	/* Statics/Settings */
	private static final String ARG_PLANNING_ID = "planningId";
	/**
	 * Argument key. When the flag is true, the title container is hidden and onViewCreated skips
	 * its height cap.
	 */
	private static final String ARG_HIDE_HEADER = "hideHeader";
	/**
	 * Prefix for translation keys of map table names. A map table value is looked up as this
	 * prefix plus the value, and the raw value is the fallback, both when a row is bound and when
	 * spinner values are built.
	 */
	private static final String CONTACT_MAP_TABLE_TRANSLATION_TAG = "App_ContactFragment_";

	/* Data */
	private final List<RowIdOp.RowData> mDataSource = new ArrayList<>();

	/* UI */
	private RecyclerView mRecyclerView;
	/**
	 * The adapter holds a reference to the same mDataSource list. Every refresh clears and refills
	 * that list and then calls notifyDataSetChanged, which is how new data reaches the grid.
	 */
	private ContactAdapter mAdapter;

	/* Grid */
	private static final int GRID_COLUMNS_VERSION = 2;
	/**
	 * Each entry has the form Table.Column.Type.Visibility and is passed with GRID_COLUMNS_VERSION
	 * to GridSettings.loadGridSettings. The column part must match the tags that ContactRowHolder
	 * looks up, and Table.Column is the tag of each cell. Custom.PhoneIcon has no contact field;
	 * the adapter fills it only with the phone icon.
	 */
	private static final String[] GRID_COLUMNS = {
			"Contact.FullName"
					+ "." + GridColumn.ColumnType.TextView
					+ "." + GridColumn.Visibility.Show,
			"Custom.PhoneIcon"
					+ "." + GridColumn.ColumnType.ImageView
					+ "." + GridColumn.Visibility.Show,
			"Contact.Description"
					+ "." + GridColumn.ColumnType.TextView
					+ "." + GridColumn.Visibility.Hide,
			"Contact.PhoneNumber"
					+ "." + GridColumn.ColumnType.TextView
					+ "." + GridColumn.Visibility.Show,
			"Contact.EmailAddress"
					+ "." + GridColumn.ColumnType.TextView
					+ "." + GridColumn.Visibility.Show,
			"ContactMap.MapTable"
					+ "." + GridColumn.ColumnType.DropDown
					+ "." + GridColumn.Visibility.Hide,
			"ContactMap.MapTableContext"
					+ "." + GridColumn.ColumnType.TextView
					+ "." + GridColumn.Visibility.Hide,
			"Contact.Address"
					+ "." + GridColumn.ColumnType.TextView
					+ "." + GridColumn.Visibility.Hide,
			"Contact.Address2"
					+ "." + GridColumn.ColumnType.TextView
					+ "." + GridColumn.Visibility.Hide,
			"Contact.Region"
					+ "." + GridColumn.ColumnType.TextView
					+ "." + GridColumn.Visibility.Hide,
			"Contact.ZipCode"
					+ "." + GridColumn.ColumnType.TextView
					+ "." + GridColumn.Visibility.Hide,
			"Contact.City"
					+ "." + GridColumn.ColumnType.TextView
					+ "." + GridColumn.Visibility.Hide};
	/**
	 * Loaded and ordered in onCreateView. The same list goes to the header controller, the search
	 * controller, the adapter and the spinner listener, and the adapter creates a cell only for
	 * visible columns.
	 */
	private ArrayList<GridColumn> mGridColumns;

	/* Controllers */
	private GridHeaderController mGridHeaderController;
	/**
	 * Both controllers are created in onCreateView. The header supplies the sort string
	 * Table.Column and a direction, and the search supplies the filter map that is used both for
	 * queries and for cell highlighting.
	 */
	private GridSearchController mGridSearchController;

	/**
	 * DB Receiver
	 */
	private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;

	/**
	 * Onclick for direct Callbutton of workOrder
	 */
	private View.OnClickListener mWorkOrderCallListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Re-reads the work order at click time, so the dialer gets the stored value, not the
			// text built into the view. ACTION_DIAL only opens the dialer with the number filled
			// in and does not place the call.
			WorkOrderOp.RowData workOrder = WorkOrderOp.getRow((Long)getArguments().get(ARG_PLANNING_ID));
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + workOrder.getExtraPhoneNumber()));
			startActivity(intent);
		}
	};

	/**
	 * Onclick for direct Callbutton of location
	 */
	private View.OnClickListener mLocationCallListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Same as the work order listener, but it dials the location phone number stored on
			// the work order row.
			WorkOrderOp.RowData workOrder = WorkOrderOp.getRow((Long)getArguments().get(ARG_PLANNING_ID));
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + workOrder.getLocationPhoneNumber()));
			startActivity(intent);
		}
	};

	private RecyclerView.OnScrollListener mRecyclerViewScrollListener = new RecyclerView.OnScrollListener() {

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// Recomputed on every scroll, so the top and bottom bars follow whether the first and
			// last rows are fully visible.
			refreshShadowBars(getView());
		}
	};

	private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The help dialog gets mHelpDialogListener for its title, links and grid settings
			// page. It is shown through the child fragment manager, so it belongs to this
			// fragment.
			DialogHelpFragment f = DialogHelpFragment.newInstance(mHelpDialogListener);
			f.show(getChildFragmentManager(), DialogHelpFragment.class.getName());
		}
	};

	// navigation parent
	WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<>(null);

	/**
	 * Navigation helper which notifies the parent that this block is created and ready to be used
     */
	private Runnable mNavigationRunnable = new Runnable() {
		@Override
		public void run()
		{
			// notify parent
			Bundle bundle = new Bundle();
			// Origin is the untranslated sidebar string for this block, so the parent can tell
			// which block announced itself. With no parent left in the weak reference, nothing is
			// sent.
			bundle.putString(WoBundleKeys.Origin.toString(), getResources().getString(R.string.App_WorkOrderSideBar_Contact));
			IOnWorkOrderAction parent = mParentController.get();
			if (parent != null)
			{
				parent.notifyParent(WoActionType.CreateAdditionalSpace, bundle);
			}
		}
	};

	/**
	 * Creates the arguments bundle that newInstance then fills with the planning id and the header
	 * flag.
	 */
	public WorkOrderContactFragment()
	{
		// Required public no-arg constructor
		Bundle args = new Bundle();
		args.putString(ARG_PLANNING_ID, ARG_PLANNING_ID);
		args.putBoolean(ARG_HIDE_HEADER, false);
		this.setArguments(args);
	}

	/**
	 * @param planningId PlanningIdentity of the Workorder that should be shown
	 * @param hideHeader Defines if the title of the block should be hidden.
	 * @param parent Parent that receives navigation notifications
	 */
	public static WorkOrderContactFragment newInstance(long planningId, boolean hideHeader, IOnWorkOrderAction parent)
	{
		WorkOrderContactFragment newFragment = new WorkOrderContactFragment();
		// The parent is held weakly, so this fragment does not keep it alive. Because the
		// reference is not in the arguments, a fragment recreated by the system gets a parent only
		// through onAttach.
		newFragment.mParentController = new WeakReference<>(parent);
		Bundle args = newFragment.getArguments();
		// Stored as a long. Every read casts getArguments().get(ARG_PLANNING_ID) to Long.
		args.putLong(ARG_PLANNING_ID, planningId);
		args.putBoolean(ARG_HIDE_HEADER, hideHeader);
		newFragment.setArguments(args);

		return newFragment;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// A host activity that implements the interface replaces any parent passed to newInstance.
		if (context instanceof IOnWorkOrderAction)
		{
			mParentController = new WeakReference<IOnWorkOrderAction>((IOnWorkOrderAction)context);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.app_fragment_block_contact, container, false);

		// The contact query is defined by four values: the customer id of the work order's
		// location, the location id, the work order row id and the ids of the equipment rows
		// linked to the work order.
		WorkOrderOp.RowData workOrder = WorkOrderOp.getRow((Long)getArguments().get(ARG_PLANNING_ID));
		LocationOp.RowData location = LocationOp.getRow(workOrder.getLocationId());

		// get all equipment rows linked to the work order
		List<RowIdOp.RowData> workOrderGroupRowIds = EquipmentOp.getRowIdListForWorkOrder(workOrder.getRowId());

		// init objects
		mGridColumns = GridSettings.loadGridSettings(getResources().getString(R.string.App_WorkOrderSideBar_Contact), GRID_COLUMNS, GRID_COLUMNS_VERSION);
		// The ordered list is the one passed to the header, the search bar and the adapter, so
		// header cells and row cells are built from the same sequence.
		mGridColumns = GridSettings.orderGridColumns(mGridColumns);
		mGridHeaderController = GridHeaderController.newInstance(mGridColumns, mGridHeaderListener);
		mGridSearchController = GridSearchController.newInstance(mGridColumns, getActivity(), mGridSearchListener);

		// hide the title if requested
		if (getArguments().getBoolean(ARG_HIDE_HEADER))
		{
			view.findViewById(R.id.titleContainer).setVisibility(View.GONE);
		}

		// disable sorting and searching for the map table context field
		for (GridColumn col : mGridColumns)
		{
			// Any column whose name contains MapTableContext is marked neither sortable nor
			// searchable. The flags are set on the column objects in mGridColumns after the
			// controllers were created from that list.
			if (col.getColumnName().contains("MapTableContext"))
			{
				col.setSortable(false);
				col.setSearchable(false);
			}
		}

		// header
		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		tvTitle.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleContact));

		// add call buttons for work order
		if (!StringUtils.isBlank(workOrder.getExtraPhoneNumber()) && !workOrder.getExtraPhoneNumber().equals("''"))
		{
			// A number gets a button only when it is not blank (null, empty or whitespace, per
			// StringUtils.isBlank) and is not the literal two single quotes. The work order and
			// location blocks both show the same scroll view, so it appears if either number
			// qualifies.
			HorizontalScrollView hsv = (HorizontalScrollView) view.findViewById(R.id.hsvDirectCall);
			hsv.setVisibility(View.VISIBLE);

			TextView tvWorkOrder = (TextView) view.findViewById(R.id.tvWorkOrderCall);
			tvWorkOrder.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ContactWorkOrderDirectCall)
					+ "\n" + workOrder.getExtraPhoneNumber());

			// The listener goes on the whole container, so a tap anywhere on the label and number
			// dials.
			LinearLayout llCall = (LinearLayout) view.findViewById(R.id.llWorkOrderCall);
			llCall.setVisibility(View.VISIBLE);
			llCall.setOnClickListener(mWorkOrderCallListener);
		}

		// add call buttons for location
		if (!StringUtils.isBlank(workOrder.getLocationPhoneNumber()) && !workOrder.getLocationPhoneNumber().equals("''"))
		{
			// Same checks and layout as the work order button, for the location number.
			HorizontalScrollView hsv = (HorizontalScrollView) view.findViewById(R.id.hsvDirectCall);
			hsv.setVisibility(View.VISIBLE);

			TextView tvLocation = (TextView) view.findViewById(R.id.tvLocationCall);
			tvLocation.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_ContactLocationDirectCall)
					+ "\n" + workOrder.getLocationPhoneNumber());

			LinearLayout llCall = (LinearLayout) view.findViewById(R.id.llLocationCall);
			llCall.setVisibility(View.VISIBLE);
			llCall.setOnClickListener(mLocationCallListener);
		}

		// add grid header
		LinearLayout headerLayout = (LinearLayout) view.findViewById(R.id.gridHeaderBar);
		// The controllers inflate their own bars, which are added into placeholder layouts of this
		// block.
		headerLayout.addView(mGridHeaderController.createGridHeader(inflater, container));

		// add grid search bar
		LinearLayout searchLayout = (LinearLayout) view.findViewById(R.id.gridSearchBar);
		searchLayout.addView(mGridSearchController.createGridSearchBar(inflater, container));

		// draw the shadow boxes
		final View shadowBarTop = view.findViewById(R.id.gridShadowBarTop);
		// The bars are hidden here only when there are no rows. Otherwise their state changes only
		// when the list scrolls, in refreshShadowBars.
		final View shadowBarBottom = view.findViewById(R.id.gridShadowBarBottom);

		// get listdata and build grid
		mRecyclerView = (RecyclerView) view.findViewById(R.id.contactList);
		// The adapter gets the search controller's current filter map, which it uses only to
		// colour filtered cells.
		mAdapter = new ContactAdapter(mDataSource, mGridColumns, mGridSearchController.getFilterList());

		mAdapter.setContactActionListener();

		LinearLayoutManager lm = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(lm);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.addOnScrollListener(mRecyclerViewScrollListener);

		// This first load uses the unsorted getRowIdList without filters. Later refreshes use
		// getRowIdListWithSort with the header's sort and the search filters. The list is filled
		// after the adapter is attached but before the first layout, so no notify call is needed
		// here.
		mDataSource.clear();
		mDataSource.addAll(ContactOp.getRowIdList(
				location.getCustomerId(),
				workOrder.getLocationId(),
				workOrder.getRowId(),
				workOrderGroupRowIds));

		// hide bar if there is no data
		if (mDataSource.size() == 0)
		{
			// With an empty list there is nothing to scroll, so neither shadow bar applies.
			shadowBarTop.setVisibility(View.GONE);
			shadowBarBottom.setVisibility(View.GONE);
		}

		ImageView settings = (ImageView)view.findViewById(R.id.settings_icon);
		settings.setOnClickListener(mSettingsClickListener);

		//Register Receivers
		mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

		// Posting delays the parent notification until the view has been attached and the message
		// queue reaches it.
		view.post(mNavigationRunnable);

		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// limit the container height when there are more rows than shown without recycling
		int maxItems = getResources().getInteger(R.integer.app_work_order_fragment_block_grid_max_rows_without_recycle);
		// The container height is capped only when there are more rows than the integer resource
		// allows and the header is shown. The dimen resource holds a fraction of the display
		// height. For example, with heightPixels 1920 and a value of 0.5, the height becomes 960
		// px.
		if (mDataSource.size() > maxItems && !getArguments().getBoolean(ARG_HIDE_HEADER))
		{
			// value is the percentage of the display height
			TypedValue typedValue = new TypedValue();
			getResources().getValue(
					R.dimen.app_work_order_fragment_block_container_max_height_percentage,
					typedValue,
					true);

			// get size of display
			DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
			// The cast truncates toward zero, for example 1919.5 becomes 1919.
			int max = (int)(dm.heightPixels * typedValue.getFloat());

			// The height is set on the parent ViewGroup, the container this fragment's view sits
			// in, not on the fragment's own root.
			ViewGroup.LayoutParams ll = ((ViewGroup) view.getParent())
					.getLayoutParams();

			ll.height = max;
			((ViewGroup) view.getParent()).setLayoutParams(ll);
		}
	}

	@Override
	public void onResume()
	{
		// Pairs with the unregister in onPause, so sync updates arrive only while the fragment is
		// resumed.
		super.onResume();

		//Register Receiver for DB Update
		mSyncDataReceiver.registerReceiver(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mSyncDataReceiver != null)
		{
			mSyncDataReceiver.unregisterReceiver(getActivity());
		}
	}

	@Override
	public void onDestroyView()
	{
		// The receiver is dropped together with the view. The next onCreateView creates a new one
		// bound to this fragment.
		if (mSyncDataReceiver != null)
		{
			mSyncDataReceiver.unregisterReceiver(getActivity());
		}
		mSyncDataReceiver = null;

		super.onDestroyView();
	}

	/**
	 * Helper method to show and hide the bars.
	 */
	private void refreshShadowBars(View view)
	{
		// The bottom bar is hidden when the last item is fully visible, and the top bar when the
		// first item is. With 10 rows and position 9 fully visible, the bottom bar hides. When no
		// item is fully visible, both queries return -1 (NO_POSITION) and both bars show.
		View shadowBarTop = view.findViewById(R.id.gridShadowBarTop);
		View shadowBarBottom = view.findViewById(R.id.gridShadowBarBottom);

		RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
		// Only LinearLayoutManager offers these position queries, so any other manager leaves the
		// bars unchanged.
		if (!(layoutManager instanceof LinearLayoutManager))
		{
			return;
		}
		final LinearLayoutManager llm = (LinearLayoutManager) layoutManager;

		if (llm.getItemCount() == 0)
		{
			shadowBarTop.setVisibility(View.GONE);
			shadowBarBottom.setVisibility(View.GONE);
		}
		else
		{
			if (llm.findLastCompletelyVisibleItemPosition() == mRecyclerView.getAdapter().getItemCount() - 1)
				shadowBarBottom.setVisibility(View.GONE);
			else
				shadowBarBottom.setVisibility(View.VISIBLE);

			if (llm.findFirstCompletelyVisibleItemPosition() == 0)
				shadowBarTop.setVisibility(View.GONE);
			else
				shadowBarTop.setVisibility(View.VISIBLE);

		}
	}

	/* <--- ------------------------------------------------------------------------------------<|
	 *  ------------------------------------------------------------------------------------------
	 *  ---------------------------------------- RECYCLERVIEW ---------------------------------------
	 *  ------------------------------------------------------------------------------------------
	 * -----------------------------------------------------------------------------------------|> */
	private static class ContactRowHolder extends RecyclerView.ViewHolder
	{
		public TextView tvFullName;
		public ImageView ivPhone;
		public TextView tvDescription;
		public TextView tvPhoneNumber;
		public TextView tvEmailAddress;
		public TextView tvMapTable;
		public TextView tvMapTableContext;
		public TextView tvAddress;
		public TextView tvAddress2;
		public TextView tvRegion;
		public TextView tvZipCode;
		public TextView tvCity;

		public ContactRowHolder(View mItemView)
		{
			super(mItemView);

			// Each view is found by the tag that onCreateViewHolder set to the column name. Hidden
			// columns have no cell, so their lookup gives null, and every bind step therefore
			// checks its field for null.
			this.tvFullName = (TextView) mItemView.findViewWithTag("FullName");
			this.ivPhone = (ImageView) mItemView.findViewWithTag("PhoneIcon");
			this.tvDescription = (TextView) mItemView.findViewWithTag("Description");
			this.tvPhoneNumber = (TextView) mItemView.findViewWithTag("PhoneNumber");
			this.tvEmailAddress = (TextView) mItemView.findViewWithTag("EmailAddress");
			this.tvMapTable = (TextView) mItemView.findViewWithTag("MapTable");
			this.tvMapTableContext = (TextView) mItemView.findViewWithTag("MapTableContext");
			this.tvAddress = (TextView) mItemView.findViewWithTag("Address");
			this.tvAddress2 = (TextView) mItemView.findViewWithTag("Address2");
			this.tvRegion = (TextView) mItemView.findViewWithTag("Region");
			this.tvZipCode = (TextView) mItemView.findViewWithTag("ZipCode");
			this.tvCity = (TextView) mItemView.findViewWithTag("City");
		}

	}

	/**
	 * Holds only row ids and fetches the full contact for each bind. Item ids are the row ids, so
	 * RecyclerView can match rows across notifyDataSetChanged.
	 */
	private static class ContactAdapter extends RecyclerView.Adapter<ContactRowHolder>
	{
		/**
		 * The three colours are read once from the application context: even rows, odd rows, and
		 * cells whose column has a non-empty filter.
		 */
		private int mColorRow;
		private int mColorRowAlt;
		private int mColorRowFilter;

		private List<RowIdOp.RowData> mDataSource;
		private ArrayList<GridColumn> mGridColumns;
		/**
		 * Filter entries are keyed so that the first two dot-separated parts of the key name a
		 * cell tag Table.Column. setFilterList replaces the map each time the fragment reloads.
		 */
		private HashMap<String, String> mFilterList;

		public ContactAdapter(List<RowIdOp.RowData> data, ArrayList<GridColumn> gridColumns, HashMap<String, String> filterList)
		{
			mDataSource = data;
			mGridColumns = gridColumns;
			mFilterList = filterList;
			// RecyclerView requires stable ids to be set before any observer is registered, which
			// is why this is done in the constructor before setAdapter.
			setHasStableIds(true);

			mColorRow = AppContext.getContext().getResources().getColor(R.color.appColorListRow);
			mColorRowAlt = AppContext.getContext().getResources().getColor(R.color.appColorListRowAlt);
			mColorRowFilter = AppContext.getContext().getResources().getColor(R.color.appColorListRowFiltered);
		}

		@Override
		public void onBindViewHolder(@NonNull ContactRowHolder holder, int position)
		{
			final long rowId = mDataSource.get(position).getRowId();
			// Replaces the placeholder 0 that onCreateViewHolder put on the row with the row id.
			holder.itemView.setTag(rowId);
			// Positions 0, 2 and 4 get the row colour, and 1 and 3 the alternate colour.
			holder.itemView.setBackgroundColor(position % 2 == 0 ? mColorRow : mColorRowAlt);

			// cell backgrounds: reset on even rows, highlight filtered columns on odd rows
			if (position % 2 == 0)
			{
				// On even rows every cell is reset to the cell drawable. Setting a drawable
				// background can replace the view's padding with the drawable's padding, so the
				// padding is saved first and restored afterwards.
				for (int i = 0; i < ((ViewGroup)holder.itemView).getChildCount(); i++)
				{
					View view = ((ViewGroup)holder.itemView).getChildAt(i);
					int pt = view.getPaddingTop();
					int pb = view.getPaddingBottom();
					int ps = view.getPaddingLeft();
					int pe = view.getPaddingRight();

					view.setBackgroundResource(R.drawable.app_grid_table_cell);
					view.setPadding(ps, pt, pe, pb);
				}
			}
			else if (mFilterList != null)
			{
				// On odd rows each filter entry updates its cell: an empty value restores the
				// default drawable and a non-empty value paints the filter colour. Even rows never
				// show the highlight.
				for (Map.Entry<String, String> pair : mFilterList.entrySet())
				{
					String[] tag = pair.getKey().split("\\.");
					// Cells are the LinearLayouts tagged Table.Column in onCreateViewHolder, and a
					// filtered column without a visible cell is skipped.
					LinearLayout view = (LinearLayout)holder.itemView.findViewWithTag(tag[0] + "." + tag[1]);

					if (view != null)
					{
						int pt = view.getPaddingTop();
						int pb = view.getPaddingBottom();
						int ps = view.getPaddingLeft();
						int pe = view.getPaddingRight();

						if (pair.getValue().isEmpty())
						{
							view.setBackgroundResource(R.drawable.app_grid_table_cell);
							view.setPadding(ps, pt, pe, pb);
						}
						else
						{
							view.setBackgroundColor(mColorRowFilter);
						}
					}
				}
			}

			// One database lookup per bind, so scrolling re-reads contacts and sync changes appear
			// on the next rebind.
			ContactOp.RowData contact = ContactOp.getRow(rowId);

			if (holder.tvFullName != null) holder.tvFullName.setText(contact.getFullName());
			if (holder.tvDescription != null) holder.tvDescription.setText(contact.getDescription());
			if (holder.tvPhoneNumber != null) holder.tvPhoneNumber.setText(contact.getPhoneNumber());
			if (holder.tvEmailAddress != null) holder.tvEmailAddress.setText(contact.getEmailAddress());
			if (holder.tvMapTableContext != null) holder.tvMapTableContext.setText(contact.getMapTableContext());
			if (holder.tvAddress != null) holder.tvAddress.setText(contact.getAddress());
			if (holder.tvAddress2 != null) holder.tvAddress2.setText(contact.getAddress2());
			if (holder.tvRegion != null) holder.tvRegion.setText(contact.getRegion());
			if (holder.tvZipCode != null) holder.tvZipCode.setText(contact.getZipCode());
			if (holder.tvCity != null) holder.tvCity.setText(contact.getCity());

			if (holder.tvMapTable != null)
			{
				// Same prefix-plus-value lookup as the spinner values, so the grid and the filter
				// choices show the same text.
				final String TranslationTag = CONTACT_MAP_TABLE_TRANSLATION_TAG + contact.getMapTable();
				holder.tvMapTable.setText(AppPreferences.getTranslation(TranslationTag, contact.getMapTable()));
			}

			if (holder.ivPhone != null)
			{
				// Cleared first, so a recycled holder does not keep a previous contact's icon,
				// number or listener.
				holder.ivPhone.setImageDrawable(null);
				holder.ivPhone.setTag(null);
				holder.ivPhone.setOnClickListener(null);
			}

			if(DeviceFeatureManager.isPhoneAvailable())
			{
				// The icon appears only when the device reports phone support and the number is
				// non-empty. The number travels in the view tag, and the listener reads it at
				// click time.
				if (holder.ivPhone != null && !contact.getPhoneNumber().isEmpty())
				{
					holder.ivPhone.setImageResource(R.drawable.app_ic_menu_phone);
					holder.ivPhone.setTag(contact.getPhoneNumber());
					holder.ivPhone.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A cleared icon has a null tag, so nothing happens.
							if (v.getTag() != null)
							{
								try {
									String phoneNumber = (String) v.getTag();
									Intent intent = new Intent(Intent.ACTION_DIAL);
									intent.setData(Uri.parse("tel:" + phoneNumber));
									// The dialer is started from the application context, so it
									// needs NEW_TASK. Any exception is caught and only printed.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									AppContext.getContext().startActivity(intent);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					});
				}
			}

		}

		@NonNull
		@Override
		public ContactRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			// Rows are built from the columns at creation time. The row is tagged 0 until bound,
			// and each visible column becomes a cell of the column's width and the row-height
			// dimen, tagged Table.Column. Numeric, text, drop-down and date columns get a
			// single-line TextView ellipsized at the end, image columns get an ImageView, and any
			// other type gets an empty cell. The inner view is tagged with the column name for
			// ContactRowHolder.
			LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.app_grid_row, parent, false);
			layout.setTag((long)0);

			for (GridColumn col : mGridColumns)
			{
				if (col.isVisible())
				{
					LinearLayout ll = (LinearLayout) LayoutInflater.from(parent.getContext())
							.inflate(R.layout.app_grid_row_item, parent, false);
					// set layoutparams and settings
					ll.setLayoutParams(new LinearLayout.LayoutParams(
							col.getWidth(), (int)parent.getResources().getDimension(R.dimen.app_grid_row_height)));
					ll.setTag(col.getTableName() + "." + col.getColumnName());

					switch (col.getColumnType())
					{
						case TextViewNumeric:
						case TextView:
						case DropDown:
						case DateTime:
							TextView tv = new TextView(parent.getContext());
							tv.setSingleLine();
							tv.setEllipsize(TextUtils.TruncateAt.END);
							tv.setTag(col.getColumnName());
							// getDimension already returns pixels, so the size is applied in PX
							// units to avoid scaling it twice.
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimension(R.dimen.app_font_size));
							tv.setTextColor(parent.getResources().getColor(R.color.appColorPrimaryDark));
							tv.setGravity(Gravity.CENTER_VERTICAL);
							ll.addView(tv);
							break;
						case ImageView:
							ImageView img = new ImageView(parent.getContext());
							img.setTag(col.getColumnName());
							img.setAdjustViewBounds(true);
							img.setScaleType(ImageView.ScaleType.FIT_CENTER);
							ll.addView(img);
							break;
						default:
							break;
					}

					layout.addView(ll);
				}
			}

			return new ContactRowHolder(layout);
		}

		@Override
		public int getItemCount()
		{
			return mDataSource.size();
		}
		@Override
		public long getItemId(int position)
		{
			// The contact row id serves as the stable id.
			return mDataSource.get(position).getRowId();
		}

		public void setContactActionListener()
		{
		}

		public void setFilterList(HashMap<String, String> filterList)
		{
			// Only replaces the map; the caller triggers the rebind.
			mFilterList = filterList;
		}
	}
	/* ----------------------------------------- /RECYCLERVIEW ---------------------------- */

	/* <--- ------------------------------------------------------------------------------------<|
	 *  ------------------------------------------------------------------------------------------
	 *  -------------------------------------- GRID CONTROLLER --------------------------------------
	 *  ------------------------------------------------------------------------------------------
	 * -----------------------------------------------------------------------------------------|> */
	private GridHeaderController.GridHeaderListener mGridHeaderListener =
			new GridHeaderController.GridHeaderListener() {
				@Override
				public View getView() {
					// The fragment's root view, which may be null when there is no view.
					return WorkOrderContactFragment.this.getView();
				}

				@Override
				public void onColumnSort() {
					// A column sort re-queries the data with the header's new sort string and
					// direction.
					notifyDataSetChanged();
				}
			};

	private GridSearchController.GridSearchListener mGridSearchListener =
			new GridSearchController.GridSearchListener() {

				@Override
				public void onSearch() {
					// A search re-queries the data with the new filters and hands them to the
					// adapter for highlighting.
					notifyDataSetChanged();
				}

				@Override
				public View getView() {
					return WorkOrderContactFragment.this.getView();
				}

				@Override
				public HashMap<GridColumn, ArrayList<GridSpinnerValue>> getSpinnerValues()
				{
					// get workorder value for querys
					WorkOrderOp.RowData currentOrder = WorkOrderOp.getRow((Long)getArguments().get(ARG_PLANNING_ID));
					LocationOp.RowData location = LocationOp.getRow(currentOrder.getLocationId());

					// get all equipment rows linked to the work order
					List<RowIdOp.RowData> workOrderGroupRowIds = EquipmentOp.getRowIdListForWorkOrder(currentOrder.getRowId());

					ArrayList<String> maptables = ContactOp.getDistinctMapTables(location.getCustomerId(),currentOrder.getLocationId(), currentOrder.getRowId(), workOrderGroupRowIds);

					if (maptables != null && maptables.size() > 0)
					{
						HashMap<GridColumn, ArrayList<GridSpinnerValue>> spinnerValues = new HashMap<>();

						for (GridColumn col : mGridColumns)
						{
							if (col.getTableName().equals("ContactMap") &&
									col.getColumnName().equals("MapTable"))
							{
								ArrayList<GridSpinnerValue> values = new ArrayList<>();

								for (String maptable : maptables)
								{
									final String TranslationTag = CONTACT_MAP_TABLE_TRANSLATION_TAG + maptable;
									values.add(new GridSpinnerValue(AppPreferences.getTranslation(TranslationTag, maptable), maptable));
								}

								spinnerValues.put(col, values);
								break;
							}
						}

						return spinnerValues;
					}

					return null;
				}

			};

	/* ----------------------------------------- /GRID CONTROLLER ---------------------------- */

	/* <--- ------------------------------------------------------------------------------------<|
	 *  ------------------------------------------------------------------------------------------
	 *  -------------------------------------- OBSERVERS --------------------------------------
	 *  ------------------------------------------------------------------------------------------
	 * -----------------------------------------------------------------------------------------|> */

	@Override
	public void onSyncDataReceived(String table) {
		// Only the Contact and ContactMap tables, compared case-insensitively, trigger a reload.
		if (("ContactMap".equalsIgnoreCase(table))
				|| ("Contact".equalsIgnoreCase(table))) {

			// get correct sorting commands
			String[] sortData = mGridHeaderController.getSortOn().split("\\.");
			// The sort string is split at dots. For example, Contact.FullName gives table Contact
			// and column FullName. With fewer than two parts, empty strings are passed. A
			// direction of 0 means descending, anything else ascending, both with case-insensitive
			// NOCASE collation.
			String sortTable = "";
			String sortColumn = "";
			if (sortData.length > 1) {
				sortTable = sortData[0];
				sortColumn = sortData[1];
			}

			// reread maindata
			WorkOrderOp.RowData workOrder = WorkOrderOp.getRow((Long)getArguments().get(ARG_PLANNING_ID));
			LocationOp.RowData location = LocationOp.getRow(workOrder.getLocationId());
			List<RowIdOp.RowData> workOrderGroupRowIds = EquipmentOp.getRowIdListForWorkOrder(workOrder.getRowId());
			List<RowIdOp.RowData> newData = ContactOp.getRowIdListWithSort(
					location.getCustomerId(),
					workOrder.getLocationId(),
					workOrder.getRowId(),
					workOrderGroupRowIds,
					sortTable,
					sortColumn,
					mGridHeaderController.getSortDirection() == 0 ? "COLLATE NOCASE DESC" : "COLLATE NOCASE ASC",
					mGridSearchController.getFilterList());

			// The list is swapped only when a sync actually changed the row ids. The grid is
			// always rebound so that changed contact fields are shown.
			if (!Compare.isRowIdListEqual(mDataSource, newData)) {
				mDataSource.clear();
				mDataSource.addAll(newData);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/* ----------------------------------------- /OBSERVERS ---------------------------- */

	/* <--- ------------------------------------------------------------------------------------<|
	 *  ------------------------------------------------------------------------------------------
	 *  -------------------------------------- NAVIGATION ----------------------------------------
	 *  ------------------------------------------------------------------------------------------
	 * -----------------------------------------------------------------------------------------|> */
	@Override
	public void notifyParent(WoActionType type, Bundle data)
	{
		// call parent
		mParentController.get().notifyParent(type, data);
	}

	@Override
	public void notifyChild(WoActionType type, Bundle data)
	{
		// Only data-changed and data-deleted notifications reload the grid; other action types are
		// ignored.
		if (type == WoActionType.NotifyDataChanged || type == WoActionType.NotifyDataDeleted)
		{
			notifyDataSetChanged();
		}
	}
	/* ----------------------------------------- /NAVIGATION ---------------------------- */

	private void notifyDataSetChanged()
	{
		// get current sorting
		String[] sortData = mGridHeaderController.getSortOn().split("\\.");
		// Same query as the sync handler, but the list is always replaced, with no equality check,
		// and the current filter map goes to the adapter so that cell highlighting matches the
		// query.
		String sortTable = "";
		String sortColumn = "";
		if (sortData.length > 1) {
			sortTable = sortData[0];
			sortColumn = sortData[1];
		}

		// reread data
		WorkOrderOp.RowData workOrder = WorkOrderOp.getRow((Long)getArguments().get(ARG_PLANNING_ID));
		LocationOp.RowData location = LocationOp.getRow(workOrder.getLocationId());
		List<RowIdOp.RowData> workOrderGroupRowIds = EquipmentOp.getRowIdListForWorkOrder(workOrder.getRowId());
		List<RowIdOp.RowData> newData = ContactOp.getRowIdListWithSort(
				location.getCustomerId(),
				workOrder.getLocationId(),
				workOrder.getRowId(),
				workOrderGroupRowIds,
				sortTable,
				sortColumn,
				mGridHeaderController.getSortDirection() == 0 ? "COLLATE NOCASE DESC" : "COLLATE NOCASE ASC",
				mGridSearchController.getFilterList());

		mDataSource.clear();
		mDataSource.addAll(newData);

		// The adapter gets the current filter map, so its cell highlighting matches the filters
		// just used in the query.
		mAdapter.setFilterList(mGridSearchController.getFilterList());
		// notify the adapter to rebind the data
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Supplies the help dialog's translated title and link, plus a grid settings page. That page
	 * is identified by the untranslated sidebar string that onCreateView passes to
	 * loadGridSettings.
	 */
	private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
		@Override
		public String getYoutubeTitle() {
			return AppPreferences.getTranslation(R.string.App_ContactSettings_HelpLabel);
		}

		@Override
		public String[] getYoutubeLinks() {
			return new String[]{
					AppPreferences.getTranslation(R.string.App_ContactSettings_Youtube)
			};
		}

		@Override
		public Fragment getGridSettingsController() {
			// listener for grid settings controller
			GridSettingsControllerFragment.GridSettingsUpdatedListener listener = new GridSettingsControllerFragment.GridSettingsUpdatedListener() {
				@Override
				public void onGridSettingsUpdated() {
					// notify parent
					Bundle bundle = new Bundle();
					// This fragment does not rebuild its columns here; it only sends
					// NotifyGridStructureChanged to the parent, tagged with this block's origin.
					bundle.putString(IOnWorkOrderAction.WoBundleKeys.Origin.toString(), getResources().getString(R.string.App_WorkOrderSideBar_Contact));
					IOnWorkOrderAction parent = mParentController.get();
					if (parent != null)
					{
						parent.notifyParent(IOnWorkOrderAction.WoActionType.NotifyGridStructureChanged, bundle);
					}
				}
			};

			// construct control
			return GridSettingsControllerFragment.newInstance(
					AppPreferences.getTranslation(R.string.App_ContactSettings_SettingsLabel),
					AppPreferences.getTranslation(R.string.App_ContactSettings_GridSettings),
					getResources().getString(R.string.App_WorkOrderSideBar_Contact),
					null,
					listener);
		}
	};
}
