/*
 * Displays an item group's description and picture in a list row, with a selection marker.
 * loadView inflates the row and keeps its views; dataBind does nothing before that, and afterwards
 * looks the group up by row id in ItemGroupOp. A null row or an unknown group leaves the row
 * invisible but still taking space, and the boolean flag decides whether the marker shows.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.dao.ItemGroupOp;
import com.dalnolia.app.dao.RowIdOp;

public class ItemGroupListPresenter implements IListViewPresenter {

	private View mRowView=null;
	private ImageView mGroupImageIV=null;
	private TextView mGroupDescriptionTV=null;
	private ImageView mSelectedIV=null;
	
	@Override
	public ImageView getSelected() {
		return(mSelectedIV);
	}
	
	@Override
	public View loadView(Context context) {

		LayoutInflater inflater=LayoutInflater.from(context);
		mRowView=inflater.inflate(R.layout.item_groups_list,null);
		mGroupDescriptionTV=(TextView)mRowView.findViewById(R.id.groupDescriptionValue);
		mGroupImageIV=(ImageView)mRowView.findViewById(R.id.groupImage);
		mSelectedIV=(ImageView)mRowView.findViewById(R.id.selectedImage);
		
		return(mRowView);
	}

	@Override
	public void dataBind(RowIdOp.RowData rowData,Boolean firstTimeBinding) {
		
		if(mRowView==null){
			return;
		}
		if(rowData==null){
			mRowView.setVisibility(View.INVISIBLE);
		}else{
			ItemGroupOp.RowData itemGroup=ItemGroupOp.getRow(rowData.getRowId());
			if(itemGroup!=null){
				
				mRowView.setVisibility(View.VISIBLE);
				mGroupDescriptionTV.setText(itemGroup.getDescription());
				mGroupImageIV.setImageBitmap(itemGroup.getPicture());
				// When the flag is true the marker is shown and the row view is marked selected;
				// otherwise only the marker is hidden.
				if(firstTimeBinding){
					mSelectedIV.setVisibility(View.VISIBLE);
					mRowView.setSelected(true);
				}else{
					mSelectedIV.setVisibility(View.INVISIBLE);
				}
			}else{
				mRowView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Each call builds a new presenter, since one instance holds the views of a single row.
	 */
	public static class Factory implements IListViewPresenterFactory{
		@Override
		public IListViewPresenter newInstance() {
			return(new ItemGroupListPresenter());
		}
	}
}
