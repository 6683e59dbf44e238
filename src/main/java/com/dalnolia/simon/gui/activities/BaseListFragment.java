/*
 * Shows database rows in a single-choice list through presenter objects that inflate and bind each
 * row view, and reports the selected row id to registered listeners. When new rows arrive,
 * syncStoreDataVector and syncStoreDate keep the previous rows and the previous and current sync
 * dates. Each adapter's getView then passes every row through syncSetRowState, which overlays an
 * inserted or updated marker on rows changed since the previous load. The selected position, the
 * visible selection image and the scroll top are shared between both adapters and the click
 * handler. The selection and both sync dates survive recreation through the saved-instance bundle.
 */
package com.dalnolia.simon.gui.activities;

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
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.presenters.IListViewPresenter;
import com.dalnolia.simon.gui.presenters.IListViewPresenterFactory;
import com.dalnolia.simon.gui.presenters.ISurveyListViewPresenter;
import com.dalnolia.simon.gui.presenters.SurveyBodyListPresenter;
import com.dalnolia.app.common.ImageProcessing;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseListFragment extends ListFragment implements View.OnClickListener
{
	public interface ListItemChangedListener
	{
		/**
		 * Receives the database row id of the item, not its list position; dataChanged is true for
		 * a user click.
		 */
		void onListItemChanged(long rowId, boolean dataChanged);
	}

	public class PresenterListAdapter extends ArrayAdapter<RowIdOp.RowData> 
	{
		private IListViewPresenterFactory mFactory = null;
		
		/**
		 * The resource ids reach only the base ArrayAdapter's default views, because getView below
		 * builds each row through the factory's presenter instead.
		 */
		public PresenterListAdapter(Context context, int textviewid, List<RowIdOp.RowData> objects, IListViewPresenterFactory factory )
		{
			super( context, textviewid, R.id.userName,objects );
			mFactory = factory;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// With no items this hands back whatever view was offered, which may be null.
			if(isEmpty()){return convertView;}
			IListViewPresenter pres_control = null;
			View view = null; 
			
			// A fresh view keeps its presenter in the tag, so a recycled convertView finds its
			// presenter again without another factory call.
			if(convertView==null)
			{
				pres_control = mFactory.newInstance();
				view = pres_control.loadView(getContext());
				view.setTag(pres_control);
			}
			else
			{
				pres_control = (IListViewPresenter)convertView.getTag();
				view=convertView;
			}
			// Bind the widget
			
			RowIdOp.RowData row = getItem(position);  
			final boolean bSelected = (position == mCurrentSelectedPosition);
			pres_control.dataBind(row,bSelected);
			// Records the selection image of the selected row so onListItemClick can hide it when
			// another row is clicked.
			if (position == mCurrentSelectedPosition)
				mCurrentSelectedImage  = pres_control.getSelected(); 
			// Runs on every bind, recycled views included, so a highlight left from an earlier row
			// is stripped or rebuilt for this one.
			syncSetRowState(view, row.getMutationDate(), row.getRowId()); 
			return view;
		}
		
		
	}
	
	
	
		private List<ListItemChangedListener> mItemChangedListeners = null;
		/**
		 * Rows currently shown; raiseListItemChanged maps a position to a row id through this
		 * list.
		 */
		public List<RowIdOp.RowData> mDataVector = null;
		/**
		 * Snapshot of the rows before the last refresh; a highlighted row whose id is absent here
		 * counts as inserted, otherwise as updated.
		 */
		protected List<RowIdOp.RowData> mDataVectorPrev = null;
		public int mCurrentSelectedPosition = 0;
		public int mScrollTop = 0;
		ImageView mCurrentSelectedImage=null;
		/**
		 * Largest mutation date of the previous load; only rows mutated after it get a marker.
		 */
		private Date mOldSyncDate = null;
		private Date mNewSyncDate = null;
		protected FragmentActivity mActivity=null;

	    public void onActivityCreated(Bundle savedInstanceState)
	    {
	        super.onActivityCreated(savedInstanceState);
	        mActivity=getActivity();
	        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        getListView().setScrollbarFadingEnabled(false);
	    }

		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			// Bundle.getLong returns 0 for a missing key, so the greater-than-zero checks leave a
			// date null when it was never saved.
			if(savedInstanceState!=null)
			{
				mCurrentSelectedPosition = savedInstanceState.getInt("CurrentSelectedPosition");
				long res,resNew;
				res = savedInstanceState.getLong("OldSyncDateDataVector");
				if(res>0)
					mOldSyncDate = new Date(res);
				resNew = savedInstanceState.getLong("NewSyncDateDataVector");
				if(resNew>0)
					mNewSyncDate = new Date(resNew);
			}
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) 
		{
			super.onSaveInstanceState(outState);
			outState.putInt("CurrentSelectedPosition", mCurrentSelectedPosition);
			if(mOldSyncDate!=null)
				outState.putLong("OldSyncDateDataVector", mOldSyncDate.getTime());
			if(mNewSyncDate!=null)
				outState.putLong("NewSyncDateDataVector", mNewSyncDate.getTime());
		}
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{
			AutoLogoffService.setTouchTimestamp();
			// Hides the marker of the previously selected row before the new one is shown.
			if (mCurrentSelectedImage != null)
				mCurrentSelectedImage.setVisibility(View.INVISIBLE);
			mCurrentSelectedPosition = position;
			//save scrollbar position
			mScrollTop = v.getTop();
			// reset UI
			if (v.getTag() instanceof IListViewPresenter) 
			{
				IListViewPresenter pres_control = (IListViewPresenter)v.getTag();
				if(pres_control!=null)
				{
					mCurrentSelectedImage = pres_control.getSelected();
				    if (mCurrentSelectedImage != null)
				    	mCurrentSelectedImage.setVisibility(View.VISIBLE);
				}
			}
		    // dataChanged is true, so raiseListItemChanged does not call setSelection on a row the
		    // user has just tapped.
		    raiseListItemChanged(mCurrentSelectedPosition,true);
		}

		@Override
		public void onClick(View v){}

		public void registerListItemChangedListener(ListItemChangedListener listener)
		{
			// Null listeners are ignored and a listener already in the list is not added twice.
			if (listener == null)
				return;

			if (mItemChangedListeners == null)
				mItemChangedListeners = new ArrayList<BaseListFragment.ListItemChangedListener>();

			if (!mItemChangedListeners.contains(listener))
				mItemChangedListeners.add(listener);
		}

		protected void raiseListItemChanged(int index, boolean dataChanged)
		{
			if (mItemChangedListeners == null || mItemChangedListeners.size() == 0)
				return;

			// A position outside mDataVector, or an empty or missing list, notifies nobody.
			if (mDataVector == null || index < 0 || index >= mDataVector.size())
				return;

    		RowIdOp.RowData row = mDataVector.get(index);
			if (row != null)
			{
				// The try encloses the whole loop, so when one listener throws, the listeners
				// after it are not called for this change.
				try
				{
					for (ListItemChangedListener listener : mItemChangedListeners)
						listener.onListItemChanged(row.getRowId(), dataChanged);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Only changes raised without user data, for example a programmatic selection,
				// scroll the list to the row.
				if (dataChanged == false)
					getListView().setSelection(index);
			}
		}
	    
		/**
		 * The previous current date becomes the old date before the new maximum is read; for
		 * example a load with maximum T1 and then one with T2 leaves old T1 and new T2, so rows
		 * mutated after T1 are marked. A row list that is not a ListRowData leaves mNewSyncDate as
		 * it was.
		 */
		protected final void syncStoreDate(List<RowIdOp.RowData> rows)
		{
			if(mNewSyncDate!=null)
				mOldSyncDate = new Date(mNewSyncDate.getTime());
			if (rows instanceof RowIdOp.ListRowData)
				mNewSyncDate = ((RowIdOp.ListRowData)rows).getMaxMutationDate();
		}
		
		/**
		 * Copies mDataVector as it stands, so it has to run before mDataVector is replaced with
		 * rows; nothing is copied when either list is null.
		 */
		protected final void syncStoreDataVector(List<RowIdOp.RowData> rows)
		{
			if(rows!=null && mDataVector!=null)
				mDataVectorPrev= new ArrayList<RowIdOp.RowData>(mDataVector);
		}
		
		private final void syncSetRowState(View v,String xmlmuttextdate,long rowId)
		{
			final String normalrowcolor = "#FFFFFF";
			
			// A two-layer background with a color at the bottom is a marker set earlier, so it is
			// reduced back to the plain color before deciding again.
			if(v!=null && v.getBackground() instanceof LayerDrawable)
			{
				LayerDrawable oldlayers=(LayerDrawable)v.getBackground();
				if(oldlayers.getNumberOfLayers()==2 && oldlayers.getDrawable(0) instanceof ColorDrawable)
					v.setBackgroundDrawable(oldlayers.getDrawable(0));
			}
			// Without an old sync date, as on the first load, no row is marked.
			if(mOldSyncDate==null || v==null || xmlmuttextdate==null)
				return;
			Date xmlmutdate=DateOp.getDateValue(xmlmuttextdate);
			if(xmlmutdate==null)
				return;
			// A mutation at or before the old sync date counts as already seen.
			if(xmlmutdate.compareTo(mOldSyncDate)<=0)
				return;
			
			boolean newrow=true;
			// A row id found in the previous snapshot makes the row an update; for example id 7 in
			// both loads gets the updated marker, while new id 9 gets the inserted one.
			if(mDataVectorPrev!=null)
			for(RowIdOp.RowData row : mDataVectorPrev )
				if(row.getRowId()==rowId)
					 newrow=false;
			
			//update the view changing its functionality at runtime
			Drawable normalback=v.getBackground();
			// A view without a background is marked over plain white.
			if(normalback==null)
				normalback = new ColorDrawable(ImageProcessing.convertHexToInt(normalrowcolor));
			if(normalback instanceof ColorDrawable)
			{
				Drawable[] layers = new Drawable[2];  //order from bottom to top
				layers[0] = (ColorDrawable)normalback;
				if(newrow==false)
					layers[1] = getResources().getDrawable(R.drawable.updatedrow);
				else
					layers[1] = getResources().getDrawable(R.drawable.insertedrow);
				LayerDrawable layerDrawable = new LayerDrawable(layers);
				v.setBackgroundDrawable(layerDrawable);
			}
			else
			{
				// Backgrounds other than a plain color are left as they are, with no marker added.
				v.setBackgroundDrawable(normalback);
			}
		}
		
		@Override
		public void onDestroyView() 
		{
			// The fragment root is preferred; the list view is walked only when there is no root
			// view.
			if(getView()!= null){
				unbindDrawables(getView());
			}
			else if(getListView()!=null){
				unbindDrawables(getListView());
			}
			super.onDestroyView();
		}
		
		private void unbindDrawables(View view)
		{
			if(view == null)
				return;
			// Clearing background callbacks and image bitmaps lets the drawables drop their
			// references to the destroyed views.
			if(view.getBackground() != null)
				view.getBackground().setCallback(null);
			
			if(view instanceof ImageView)
				((ImageView)view).setImageBitmap(null);
			else if(view instanceof ViewGroup)
			{
				ViewGroup viewgroup = (ViewGroup)view;
				
				for(int child_index = 0; child_index < viewgroup.getChildCount();child_index++)
				{
					unbindDrawables(viewgroup.getChildAt(child_index));
				}
				// AdapterView throws UnsupportedOperationException from removeAllViews, so its
				// children are only unbound, not removed.
				if(view instanceof AdapterView == false)
					viewgroup.removeAllViews();
			}	
		}
		
////////////////////////////////////////
/*********Presenter*******/
//////////////////////////////////////
public class SurveyPresenterListAdapter extends ArrayAdapter<RowIdOp.RowData> 
{
	/**
	 * Presenter factory that takes the row id, so every row view gets a presenter built for its
	 * own row.
	 */
	private SurveyBodyListPresenter.Factory mFactory = null;
	public SurveyPresenterListAdapter(Context context, int textviewid, List<RowIdOp.RowData> objects, SurveyBodyListPresenter.Factory factory ) 
	{
		super( context, textviewid, R.id.userName,objects );
		mFactory = factory;
	}
	
	/**
	 * -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the ListView never offers these views back as
	 * convertView, matching getView building a new presenter each time.
	 */
	public int getItemViewType (int position) 
	{
	    return -1;  //views are not recycled
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(isEmpty()){return convertView;}
		ISurveyListViewPresenter pres_control = null;
		View view = null; 
		
		//always create a new presenter to load view 
		{
			long rowid = getItem(position).getRowId();
			pres_control = mFactory.newInstance(rowid);
			// Context and adapter are passed as weak references, so the presenter does not keep
			// either alive once the list is gone.
			view = pres_control.loadView(new WeakReference<>(getContext()),new WeakReference<>(this));
		}
		RowIdOp.RowData row = getItem(position);  
		final boolean bSelected = (position == mCurrentSelectedPosition);
		pres_control.dataBind(row,bSelected,position);
		if (position == mCurrentSelectedPosition)
			mCurrentSelectedImage  = pres_control.getSelected();
		syncSetRowState(view, row.getMutationDate(), row.getRowId());  
		return view;
	}

	/**
	 * Moves the selection to a row chosen inside a presenter: the old image is hidden, the new one
	 * shown and the scroll offset stored. The enclosing fragment has to be a
	 * SurveyBodiesFragmentList or the cast throws, and a selection image must already be recorded.
	 */
	public void raiseListItemChanged(int position, ImageView selected, int scrolltop)
	{
		mCurrentSelectedPosition = position;
		mCurrentSelectedImage.setVisibility(View.INVISIBLE);
		mCurrentSelectedImage = selected;
	    mCurrentSelectedImage.setVisibility(View.VISIBLE);
	    ((SurveyBodiesFragmentList)BaseListFragment.this).mScrollTop=scrolltop;
		// Rebuilds the options menu so its items match the new selection.
		mActivity.invalidateOptionsMenu();
	}
	
}

	}
