package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.dao.ItemGroupOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.simon.dao.ItemOp;
import com.dalnolia.simon.gui.activities.ExtStorageActivity;
import com.dalnolia.simon.gui.activities.WorkOrderUsedItemsActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Presents one row of the used-items list. A row is either an item group (row id zero or below) or
 * an item. The views found in loadView are reused by every dataBind call.
 */
public class ItemListPresenter implements IListViewPresenter {
	private long mLoggedInUser = 0;
    private long mWorkOrderId = 0;
    private ArrayList<Long> mClosedGroups = new ArrayList<Long>();
	private String mSearchString = "";
	private Context mContext = null;
	
	private View mRowView;
	
	private View mItemLayout = null;
	private TextView mQuantityLabelTV = null;
	private TextView mQuantityValueTV = null;
	private TextView mItemDescriptionValueTV = null;
	private TextView mItemExtKeyValueTV = null;
	private TextView mRemarkLabelTV = null;
	private TextView mRemarkValueTV = null;
	private ImageView mItemImageIV = null;
	private ImageView mSelectedIV = null;
	private ImageView mListBranceImageIV = null;
	
	private View mItemGroupLayout = null;
	private TextView mGroupDescriptionValueTV = null;
	private TextView mGroupExtKeyValueTV = null;
	private ImageView mGroupImageIV = null;
	private ImageView mExpandCollapseImageIV = null;
	
	private View mExtLayout = null;
	private ImageButton mExtButton = null;
	private long mExtRowId = 0;
	private int mBindCount = 0;
	private TextView[] mExtLabels = new TextView[] {null, null};
	private TextView[] mExtValues = new TextView[] {null, null};
	
	
	
	@Override
	public View loadView(Context context) {
		// Read once per view. A missing cache entry becomes an empty list, so the contains()
		// checks in dataBind need no null test.
		mSearchString = WorkOrderUsedItemsActivity.searchString;
        mClosedGroups = (ArrayList<Long>)CacheStore.get("UsedItemDataProvider.ClosedGroups");
        if (mClosedGroups == null)
        	mClosedGroups = new ArrayList<Long>();		
		
		mContext = context;
		mRowView = LayoutInflater.from(context).inflate(R.layout.used_items_list, null);
		
		mItemLayout = (View)mRowView.findViewById(R.id.layoutItem);
		mQuantityLabelTV = (TextView)mRowView.findViewById(R.id.quantityLabel);
		mQuantityValueTV = (TextView)mRowView.findViewById(R.id.quantityValue);
		mItemDescriptionValueTV = (TextView)mRowView.findViewById(R.id.itemDescriptionValue);
		mItemExtKeyValueTV = (TextView)mRowView.findViewById(R.id.itemExtKeyValue);		
		mRemarkLabelTV = (TextView)mRowView.findViewById(R.id.remarkLabel);
		mRemarkValueTV = (TextView)mRowView.findViewById(R.id.remarkValue);
		mItemImageIV = (ImageView)mRowView.findViewById(R.id.itemImage);
		mSelectedIV = (ImageView)mRowView.findViewById(R.id.selectedImage);
		mListBranceImageIV = (ImageView)mRowView.findViewById(R.id.listBranchImage);		
		
		mItemGroupLayout = (View)mRowView.findViewById(R.id.layoutItemGroup);
		mGroupDescriptionValueTV = (TextView)mRowView.findViewById(R.id.groupDescriptionValue);
		mGroupExtKeyValueTV = (TextView)mRowView.findViewById(R.id.groupExtKeyValue);
		mGroupImageIV = (ImageView)mRowView.findViewById(R.id.groupImage);
		mExpandCollapseImageIV = (ImageView)mRowView.findViewById(R.id.expandCollapseIcon);
		
		mExtLayout = (View)mRowView.findViewById(R.id.itemExtLayout);
		// The extended-storage block is optional in the layout, so its children are looked up only
		// when it exists.
		if (mExtLayout != null) {
			mExtButton = (ImageButton)mExtLayout.findViewById(R.id.btnExtStorage);
			if (mExtButton != null)
				mExtButton.setOnClickListener(mExtStorageListener);
			mExtLabels[0] = (TextView)mExtLayout.findViewById(R.id.extColFirstLabel);
			mExtValues[0] = (TextView)mExtLayout.findViewById(R.id.extColFirstValue);
			mExtLabels[1] = (TextView)mExtLayout.findViewById(R.id.extColSecondLabel);
			mExtValues[1] = (TextView)mExtLayout.findViewById(R.id.extColSecondValue);
		}
		return mRowView;
	}	
	
	@Override
	public void dataBind(RowIdOp.RowData data, Boolean selected) {
		// Reset first so the extended-storage button always opens the row bound last. Group rows
		// and hidden rows leave it at 0.
		mExtRowId = 0;
		mBindCount++;
		if(mRowView == null)
			return;
				
		if (data == null) {
			mRowView.setVisibility(View.INVISIBLE);
		} else {
			// The group id is the absolute value of the row id, e.g. row id -7 binds group 7.
			if (data.getRowId() <= 0) {
				// This is an Item Group
				mRowView.setVisibility(View.VISIBLE);
				mItemLayout.setVisibility(View.GONE);
				mItemGroupLayout.setVisibility(View.VISIBLE);
				
				// Groups whose id is in the closed list show the collapsed icon; all others show
				// the expanded icon.
				if (mClosedGroups.contains(Math.abs(data.getRowId())))
					mExpandCollapseImageIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.item_group_collapsed_icon));
				else
					mExpandCollapseImageIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.item_group_expanded_icon));				
				
				mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.whitegrey));
				
				final ItemGroupOp.RowData rowData = ItemGroupOp.getRow(Math.abs(data.getRowId()));
				mGroupImageIV.setImageDrawable(null);
				final int bindCount = mBindCount;
				if (rowData != null) {
					// The ext key is hidden when it is empty or the literal two-quote string "''".
					if (!rowData.getExtKey().isEmpty() && !rowData.getExtKey().equals("''")) {
						// Every space-separated search term must occur in the key, compared
						// case-insensitively in the default locale. Each match is wrapped in <u>
						// and rendered through Html.fromHtml. If any term is missing, the plain
						// key is shown with no underlines. Example: search "ab cd" on key "ABCD"
						// gives "<u>AB</u><u>CD</u>".
						if (!mSearchString.isEmpty()) {
							String extKey = rowData.getExtKey();
							String[] strArr = mSearchString.split(" ");
							for (String s : strArr) {
								if (s.isEmpty())
									continue;
								int pos = indexOfIgnoreCase(extKey, s);

								if (pos != -1) {
									String oldString = extKey.substring(pos, pos+s.length()); 
									String replacedString = "\u0001"+extKey.substring(pos, pos+s.length())+"\u0002";
									extKey = extKey.replace(oldString, replacedString);
									
								} else {
									extKey = null;
									break;
								}							
							}
							if (extKey != null)
								mGroupExtKeyValueTV.setText(Html.fromHtml(extKey.replace("\u0001", "<u>").replace("\u0002", "</u>")));
							else
								mGroupExtKeyValueTV.setText(rowData.getExtKey());
						} else {
							mGroupExtKeyValueTV.setText(rowData.getExtKey());
						}
						
						mGroupExtKeyValueTV.setVisibility(View.VISIBLE);
						
					} else {
						mGroupExtKeyValueTV.setVisibility(View.GONE);
					}
					
					// Same matching rule as the ext key: all terms or no underlines at all.
					if (!mSearchString.isEmpty()) {
						String description = rowData.getDescription();
						String[] strArr = mSearchString.split(" ");
						for (String s : strArr) {
							if (s.isEmpty())
								continue;
							int pos = indexOfIgnoreCase(description, s);
							
							if (pos != -1) {
								String oldString = description.substring(pos, pos+s.length()); 
								String replacedString = "\u0001"+description.substring(pos, pos+s.length())+"\u0002";
								description = description.replace(oldString, replacedString);
								
							} else {
								description = null;
								break;
							}							
						}
						if (description != null)
							mGroupDescriptionValueTV.setText(Html.fromHtml(description.replace("\u0001", "<u>").replace("\u0002", "</u>")));
						else
							mGroupDescriptionValueTV.setText(rowData.getDescription());
					} else {
						mGroupDescriptionValueTV.setText(rowData.getDescription()); 
					}
					
					// The picture is fetched on a pool thread. The bitmap is then set through the
					// UI handler, because views may only be touched on the UI thread.
					final Executor exec = AsyncTask.THREAD_POOL_EXECUTOR;
					exec.execute(new Runnable() {			
						@Override
						public void run() {
							if (rowData.getPicture() != null) {
								AppContext.getUIHandler().post(new Runnable() {
									@Override
									public void run() {
										if (bindCount == mBindCount)
											mGroupImageIV.setImageBitmap(rowData.getPicture());
									}
								});
							}
						}
					});					
				}
				
				
				
			} else {
				mLoggedInUser = AppPreferences.getLoggedInUserId();
				mWorkOrderId = AppPreferences.sharedPreferences().getLong("workOrderId",  0);
				final ItemOp.RowData rowData = ItemOp.getRow(data.getRowId(), mLoggedInUser, mWorkOrderId);
				mItemImageIV.setImageDrawable(null);
				final int bindCount = mBindCount;
				// Items of a closed group, and items that cannot be found, are set to GONE so that
				// collapsing removes them from the list layout.
				if (rowData != null && !mClosedGroups.contains(rowData.getItemGroupId())) {
					mRowView.setVisibility(View.VISIBLE);
					mItemLayout.setVisibility(View.VISIBLE);
					mItemGroupLayout.setVisibility(View.GONE);
					mRowView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
									
					mExtRowId = rowData.getRowId();
					// Both columns are cleared first, so a map with one entry leaves no text from
					// the row bound before.
					LinkedHashMap<String, String> uiMaData =  rowData.getRowExtStorage().getUIMaData();
					if (uiMaData != null && uiMaData.size() > 0) {
						mExtLayout.setVisibility(View.VISIBLE);
						
						// Clear existing extended storage data
						for (int i = 0; i < 2; i++) {
							mExtLabels[i].setText("");
							mExtValues[i].setText("");
						}

						// Show two columns of extended storage data
						int i = 0;
						// At most two entries are shown, in the LinkedHashMap's insertion order.
						for (Map.Entry<String, String> entry : uiMaData.entrySet()) {
							if (mExtLabels[i] != null)
								mExtLabels[i].setText(entry.getKey());					
							
							if (mExtValues[i] != null)
								mExtValues[i].setText(entry.getValue());
							
							i++;
							if (i >= 2)
								break;
						}
						
						// The button leads to the full extended-storage screen whenever more
						// exists than the two columns show.
						if (rowData.getRowExtStorage().hasLargeMAData() || uiMaData.size() > 2)
							mExtButton.setVisibility(View.VISIBLE);
						else
							mExtButton.setVisibility(View.GONE);					
					} else {
						mExtLayout.setVisibility(View.GONE);
					}
					
					// A missing flag counts as not last, so the full branch drawable is drawn.
					Boolean lastInGroup = (Boolean)data.getCacheData("UsedItemDataProvider.LastInGroup");				
					if (lastInGroup != null && lastInGroup == true)
						mListBranceImageIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.list_branche_end));
					else
						mListBranceImageIV.setImageDrawable(mContext.getResources().getDrawable(R.drawable.list_branche_full));					
					
					// Set labels
					mQuantityLabelTV.setText(AppPreferences.getTranslation("Quantity:"));
					mRemarkLabelTV.setText(AppPreferences.getTranslation("Remark:"));
					
					// The shown quantity is the whole part plus the decimals as hundredths, with
					// the sign taken from the whole part. Example: quantity -3 with decimals 25
					// gives (3 + 0.25) × -1 = "-3.25"; decimals 5 gives 3.05.
					BigDecimal posMultiplier = rowData.getQuantity() < 0 ? new BigDecimal(-1) : new BigDecimal(1);				
					BigDecimal intQuantity = new BigDecimal(Math.abs(rowData.getQuantity()));
					BigDecimal decQuantity = new BigDecimal(rowData.getQuantityDecimals()).divide(new BigDecimal(100));			
					mQuantityValueTV.setText(intQuantity.add(decQuantity).multiply(posMultiplier).toString());
					
					// Same rule as for group rows: every term must match, or the plain description
					// is shown.
					if (!mSearchString.isEmpty()) {
						String description = rowData.getDescription();
						String[] strArr = mSearchString.split(" ");
						for (String s : strArr) {
							if (s.isEmpty())
								continue;
							int pos = indexOfIgnoreCase(description, s);
							
							if (pos != -1) {
								String oldString = description.substring(pos, pos+s.length()); 
								String replacedString = "\u0001"+description.substring(pos, pos+s.length())+"\u0002";
								description = description.replace(oldString, replacedString);			
							} else {
								description = null;
								break;
							}							
						}
						if (description != null)
							mItemDescriptionValueTV.setText(Html.fromHtml(description.replace("\u0001", "<u>").replace("\u0002", "</u>")));
						else
							mItemDescriptionValueTV.setText(rowData.getDescription());
					} else {
						mItemDescriptionValueTV.setText(rowData.getDescription());
					}
					mRemarkValueTV.setText(rowData.getRemark());
					
					if(!rowData.getExtKey().isEmpty() && !rowData.getExtKey().equals("''")){
						if (!mSearchString.isEmpty()) {
							String extKey = rowData.getExtKey();
							String[] strArr = mSearchString.split(" ");
							for (String s : strArr) {
								if (s.isEmpty())
									continue;
								int pos = indexOfIgnoreCase(extKey, s);
								if (pos != -1) {
									String oldString = extKey.substring(pos, pos+s.length()); 
									String replacedString = "\u0001"+extKey.substring(pos, pos+s.length())+"\u0002";
									extKey = extKey.replace(oldString, replacedString);			
								} else {
									extKey = null;
									break;
								}
							}
							if (extKey != null)
								mItemExtKeyValueTV.setText(Html.fromHtml(extKey.replace("\u0001", "<u>").replace("\u0002", "</u>")));
							else
								mItemExtKeyValueTV.setText(rowData.getExtKey());
						} else {
							mItemExtKeyValueTV.setText(rowData.getExtKey());
						}
						mItemExtKeyValueTV.setVisibility(View.VISIBLE);							
					} else {
						mItemExtKeyValueTV.setVisibility(View.GONE);
					}
					
					final Executor exec = AsyncTask.THREAD_POOL_EXECUTOR;
					exec.execute(new Runnable() {			
						@Override
						public void run() {
							if (rowData.getPicture() != null) {
								AppContext.getUIHandler().post(new Runnable() {
									@Override
									public void run() {
										if (bindCount == mBindCount)
											mItemImageIV.setImageBitmap(rowData.getPicture());
									}
								});
							}
						}
					});

					// Unselected rows hide the marker with INVISIBLE, so its space stays and the
					// row layout does not shift.
					if(selected){
						mSelectedIV.setVisibility(View.VISIBLE);
						mRowView.setSelected(true);
					} else {
						mSelectedIV.setVisibility(View.INVISIBLE);
					}				
				} else {
					mRowView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Opens the ItemExtStorage screen for mExtRowId, the item bound last to this view.
	 */
	private View.OnClickListener mExtStorageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AppContext.getContext(), ExtStorageActivity.class);
			intent.putExtra("com.dalnolia.ExtStorageTable", ExtStorageTable.ItemExtStorage.toString());
			intent.putExtra("com.dalnolia.ExtStorageRowId", mExtRowId);
			mContext.startActivity(intent);
		}
	};	

	private static int indexOfIgnoreCase(String text, String term) {
		String lowerTerm = term.toLowerCase(Locale.getDefault());
		for (int i = 0; i + term.length() <= text.length(); i++) {
			if (text.substring(i, i + term.length()).toLowerCase(Locale.getDefault()).equals(lowerTerm))
				return i;
		}
		return -1;
	}

	@Override
	public ImageView getSelected() {
		return mSelectedIV;
	}
	
	/**
	 * Builds a new presenter for each row view, because every instance holds the views of exactly
	 * one row.
	 */
	public static class Factory implements IListViewPresenterFactory {		
		@Override
		public IListViewPresenter newInstance() {
			return new ItemListPresenter();
		}		
	}
}
