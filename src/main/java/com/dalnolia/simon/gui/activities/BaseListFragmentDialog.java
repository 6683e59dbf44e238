/*
 * Base dialog fragment holding a row list bound through presenters, with the same view recycling
 * as the list fragment's adapter. The adapter marks the row at mCurrentSelectedPosition by
 * recording its selection image and its view in fields that subclasses can read.
 */
package com.dalnolia.simon.gui.activities;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalnolia.R;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.simon.gui.presenters.IListViewPresenter;
import com.dalnolia.simon.gui.presenters.IListViewPresenterFactory;

import java.util.List;

public class BaseListFragmentDialog extends DialogFragment
{
	public class PresenterListAdapter extends ArrayAdapter<RowIdOp.RowData> 
	{
		private IListViewPresenterFactory mFactory = null;
		
		public PresenterListAdapter(Context context, int textviewid, List<RowIdOp.RowData> objects, IListViewPresenterFactory factory )
		{
			super( context, textviewid, R.id.userName,objects );
			mFactory = factory;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if(isEmpty()){return convertView;}
			IListViewPresenter pres_control = null;
			View view = null; 
			
			// A new view stores its presenter in the tag; a recycled view reuses the presenter
			// found there.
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
			
			final boolean bSelected = (position == mCurrentSelectedPosition);
			pres_control.dataBind(getItem(position),bSelected);
			if (position == mCurrentSelectedPosition)
			{
				mCurrentSelectedImage  = pres_control.getSelected();
				// Keeps the bound view of the selected row so the selection can later be moved
				// away from it.
				mPreviousSelectedView = view;
			}
			return view;
		}
		
		
	}
	protected List<RowIdOp.RowData> mDataVector = null;
	protected DialogFragment mDialog = null;
	protected View mView = null;
	protected int mCurrentSelectedPosition = 0;
	ImageView mCurrentSelectedImage = null;
	View mPreviousSelectedView = null;

}
