package com.dalnolia.app.gui.fragments.survey;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalnolia.R;
import com.dalnolia.app.common.ImageProcessing;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.gui.activities.SurveyActivity;
import com.dalnolia.app.gui.fragments.survey.interfaces.IListViewPresenter;
import com.dalnolia.app.gui.fragments.survey.interfaces.IListViewPresenterFactory;
import com.dalnolia.app.gui.fragments.survey.interfaces.ISurveyListViewPresenter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseListFragment extends ListFragment implements View.OnClickListener
{
	//////////////
	//////////////
	/**
	 * The provider of data for the Adapter.
	 */
	public interface ListItemChangedListener
	{
		/**
		 * The list item changed. Needs to tell the provider its selected.
		 * @param rowId The unique Id of the record that needs updating.
		 * @param scrollToSelected True when the change came from a click in the list itself.
		 */
		public void onListItemChanged(long rowId, boolean scrollToSelected);
	}
	
	//////////////
	//////////////
	/**
	 * Extend tbe ListView.Adapter to enable re-load of record when on-the-fly time changes are made.
	 */
	public class PresenterListAdapter extends ArrayAdapter<RowIdOp.RowData>
	{
		//the factory must be supplied at construction
		private IListViewPresenterFactory mFactory = null; 
	
		public PresenterListAdapter(Context context, int resource, List<RowIdOp.RowData> objects, IListViewPresenterFactory factory) 
		{
			super(context, resource, R.id.userName, objects);
			mFactory = factory;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup vg)
		{
			if(isEmpty() == false)
			{
				IListViewPresenter presenter = null;
				View view = convertView;
				if(convertView == null)
				{
					// The presenter rides on the view's tag, so a recycled convertView brings its
					// presenter along and no new one is built.
					presenter = mFactory.newInstance(); 
					view = presenter.loadView(getContext());
					view.setTag(presenter);
				}
				else
				{
					presenter = (IListViewPresenter)convertView.getTag();
				}
				
				RowIdOp.RowData rowData = this.getItem(position);
				presenter.dataBind(rowData, (position == mCurrentSelectedPosition));
				if(position == mCurrentSelectedPosition)
				{
					mCurrentSelectedImage = presenter.getSelected();
				}
				
				syncSetRowState(view, rowData.getMutationDate(), rowData.getRowId());
				
				return view;
			}
			// With an empty adapter this hands back convertView unchanged, which can be null.
			return convertView; //might be empty...but stops errors.
		}

	}; 
	
	//////////////////////////
	//////////////////////////
	/**
	 * Extend tbe ListView.Adapter to enable re-load of record when on-the-fly time changes are made.
	 */
	public class SurveyPresenterListAdapter extends ArrayAdapter<RowIdOp.RowData>
	{
		private SurveyBodyListPresenter.Factory mFactory = null; //the factory must be supplied at construction
	
		public SurveyPresenterListAdapter(Context context, int resource, List<RowIdOp.RowData> objects, SurveyBodyListPresenter.Factory factory) 
		{
			super(context, resource, R.id.userName, objects);
			mFactory = factory;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup vg)
		{
			if(isEmpty() == false)
			{
				RowIdOp.RowData rowData = this.getItem(position);
				//a fresh presenter and view are created for every row instead of reusing the view tag
				ISurveyListViewPresenter presenter = mFactory.newInstance(rowData.getRowId());
				// Context and adapter are passed as weak references, so the presenter does not
				// keep either of them reachable.
				View view = presenter.loadView( new WeakReference<>(getContext()), new WeakReference<>(SurveyPresenterListAdapter.this), (SurveyActivity)mActivity);
				presenter.dataBind(rowData, (position == mCurrentSelectedPosition), position);
				if(position == mCurrentSelectedPosition)
				{
					mCurrentSelectedImage = presenter.getSelected();
				}
				
				syncSetRowState(view, rowData.getMutationDate(), rowData.getRowId());
				
				return view;
			}
			return convertView; //might be empty...but stops errors.
		}
				
		//rows are rendered per index, so the view type is ignored and views are not recycled by type
		@Override public int getItemViewType(int p){return -1;}
				
		/**
		 * Hides the previous selection marker and shows the new one. The cast below means this
		 * adapter only works inside a SurveyBodyListFragment.
		 */
		public void raiseListItemChanged(int p,  ImageView selectedImage, int scrollTop)
		{
			mCurrentSelectedPosition = p;
			if(mCurrentSelectedImage != null){
				mCurrentSelectedImage.setVisibility(View.INVISIBLE);
			}
			mCurrentSelectedImage = selectedImage;
			if(mCurrentSelectedImage != null){
				mCurrentSelectedImage.setVisibility(View.VISIBLE);
			}
			((SurveyBodyListFragment)BaseListFragment.this).mScrollTop = scrollTop;
			mActivity.invalidateOptionsMenu(); //update button states
		}
	};
	
	///////
	///////
	//propertys
	private List<ListItemChangedListener> mItemChangedListeners = null;

	public List<RowIdOp.RowData> mDataVector = null;
	protected List<RowIdOp.RowData> mDataVectorPrev = null; //data vector of the previous sync
	public int mCurrentSelectedPosition = 0;
	public int mScrollTop = 0; 
	ImageView mCurrentSelectedImage = null;
	private Date mOldSyncDate = null;
	private Date mNewSyncDate = null;
	
	protected FragmentActivity mActivity = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		mActivity = this.getActivity();
		this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE); //simplest approach
		this.getListView().setScrollbarFadingEnabled(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if(savedInstanceState!=null)
		{
			// getLong gives 0 for a missing key, and onSaveInstanceState only writes non-null
			// dates, so 0 maps back to null here.
			this.mCurrentSelectedPosition = savedInstanceState.getInt("CurrentSelectedPosition");
			long dateValue = savedInstanceState.getLong("OldSyncDateDataVector");
			if(dateValue > 0){this.mOldSyncDate = new Date(dateValue);}
			dateValue = savedInstanceState.getLong("NewSyncDateDataVector");
			if(dateValue > 0){this.mNewSyncDate = new Date(dateValue);}
		}

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putInt("CurrentSelectedPosition", mCurrentSelectedPosition);
		if(mOldSyncDate != null) {outState.putLong("OldSyncDateDataVector", mOldSyncDate.getTime());}
		if(mNewSyncDate != null) {outState.putLong("NewSyncDateDataVector", mNewSyncDate.getTime());}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		//whatever list item was clicked on will become the selected row if it wasn't already.
		if(mCurrentSelectedImage != null){
			mCurrentSelectedImage.setVisibility(View.INVISIBLE);
		}
		mCurrentSelectedPosition = position;
		//remember the top offset of the clicked row
		this.mScrollTop = v.getTop(); 

		// Only rows tagged with an IListViewPresenter can update the marker here; a row without
		// such a tag hides the old marker and shows no new one.
		IListViewPresenter presenter = null;
		if(v.getTag() instanceof IListViewPresenter){
			presenter = (IListViewPresenter)v.getTag();
		}
		if(presenter != null){
			mCurrentSelectedImage = presenter.getSelected();
			if(mCurrentSelectedImage != null){
				mCurrentSelectedImage.setVisibility(View.VISIBLE);
			}
		}
		// True marks the change as coming from this list, so no scroll is triggered.
		raiseListItemChanged(mCurrentSelectedPosition, true);
	}
	
	public void registerListItemChangedListener(ListItemChangedListener listener)
	{
		if(listener == null) return;
		
		if(mItemChangedListeners == null){
			mItemChangedListeners = new ArrayList<ListItemChangedListener>();
		}
		// Registering the same listener twice has no effect.
		if(mItemChangedListeners.contains(listener) == false){
			mItemChangedListeners.add(listener);
		}
	}
	
	//////////
	//////////
	// The actual item that changed
	// item index is 0 based always
	protected void raiseListItemChanged(int p, boolean localNotify)
	{
		// Out-of-range positions, a missing data vector or no listeners make this a silent no-op.
		if(mItemChangedListeners == null || mItemChangedListeners.size() == 0) return;
		if(mDataVector == null) return;
		if(p < 0 || p >= mDataVector.size()) return;

		RowIdOp.RowData data = mDataVector.get(p);
		if(data != null){
			//let the listeners know which row changed
			try
			{
				// An exception from one listener stops the loop, so the listeners after it are not
				// told.
				for(ListItemChangedListener listener : mItemChangedListeners)
				{
					listener.onListItemChanged(data.getRowId(), localNotify);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			//scroll to the selected item only when the change did not come from a click in this list
			if(!localNotify){
				// setSelection scrolls the list so that the row at p is shown.
				getListView().setSelection(p);
			}
		}
	}
	
	protected final void syncStoreDate(List<RowIdOp.RowData> data)
	{
		//keep note of when the list was last synced for display puposes in the base class
		if(mNewSyncDate != null){
			// Only a ListRowData carries a max mutation date; for any other list mNewSyncDate
			// stays as it was, so old and new dates end up equal.
			mOldSyncDate = new Date(mNewSyncDate.getTime()); //take a copy of the date
		}
		if(data instanceof RowIdOp.ListRowData){
			mNewSyncDate = ((RowIdOp.ListRowData)data).getMaxMutationDate();
		}
	}
	
	protected final void syncStoreDataVector(List<RowIdOp.RowData> data)
	{
		if(data != null){
			// This copies mDataVector, not data, so it must run before mDataVector is replaced if
			// the copy is to hold the previous sync's rows.
			mDataVectorPrev = new ArrayList<RowIdOp.RowData>(mDataVector);
		}
	}
	
	private final void syncSetRowState(View view, String dataString, long rowId)
	{
		// Nothing is highlighted until a second sync has happened, because mOldSyncDate is only
		// set when a previous mNewSyncDate exists.
		if(mOldSyncDate == null) return;
		
		//syncStoreDate should have been called before this is called!
		if(view != null && dataString != null){
			Date d = DateOp.getDateValue(dataString);
			// Only rows whose mutation date is strictly later than the previous sync date get a
			// marker; a row stamped exactly at that date is left plain.
			if(d != null && d.compareTo(mOldSyncDate) > 0){
				//the boolean value tells us if the row whose id matches rowId was updated(false) or inserted(true)
				boolean selectInsert = true;
				
				//see if the updated row also appeared in mDataVectorPrev. If so then it is an update
				for(RowIdOp.RowData row : mDataVectorPrev){
					if(row.getRowId() == rowId){ selectInsert = false; break; }
				}
				
				//save the old background
				Drawable dw = view.getBackground();
				if(dw == null){
					// A view with no background is treated as white so that it can still be
					// layered.
					int color = ImageProcessing.convertHexToInt("#FFFFFF");
					dw = new ColorDrawable(color);
				}
				if(dw instanceof ColorDrawable){
					// The row's own colour stays as the bottom layer and the inserted or updated
					// drawable is drawn over it; any other kind of background is set back
					// unchanged, without a marker.
					LayerDrawable ld = new LayerDrawable(new Drawable[] { (ColorDrawable)dw, selectInsert ? getResources().getDrawable(R.drawable.insertedrow) : getResources().getDrawable(R.drawable.updatedrow) });
					view.setBackgroundDrawable(ld);
				}
				else {
					view.setBackgroundDrawable(dw);
				}
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		//release drawables and child views of the fragment's view hierarchy
		if(this.getView() != null){
			unbindDrawables(this.getView());
		}
		else if( (this.getListView()) != null){
			unbindDrawables(this.getListView());
		}
		super.onDestroyView();
	}
	
	private void unbindDrawables(View view) 
	{
		if(view == null) return;
		
		if (view.getBackground() != null) {
			// Detaching the callback stops the drawable from holding a reference back to the view.
			view.getBackground().setCallback(null);
		}
		if(view instanceof ImageView){
			((ImageView)view).setImageBitmap(null);
		}
		else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				unbindDrawables(vg.getChildAt(i));
			}
			// An AdapterView throws if removeAllViews is called on it, so its children are unbound
			// but left in place.
			if(!(view instanceof AdapterView<?>)){ // in particular a ListView
				vg.removeAllViews();
			}
		}
	}

	@Override
	public void onClick(View v) {
	}
};
