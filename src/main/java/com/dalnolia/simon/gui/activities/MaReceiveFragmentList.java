/*
 * Builds the received-message list. Row ids are read from the "MAReceive" table with the newest
 * first, and each item loads its full row only when drawn. The item at the current selected
 * position shows a selection image, and all others hide theirs. Each displayScreen call replaces
 * the data and the adapter, then raises the item-changed event again for the kept selection
 * position so any listener follows the list.
 */
package com.dalnolia.simon.gui.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.messages.MAReceiveDAO;
import com.dalnolia.gui.businessObjects.MAReceiveScreenListItemHolder;

import java.util.List;

public class MaReceiveFragmentList extends BaseListFragment{
    
    public void displayScreen() {

    	// Receives the old vector before it is replaced; on the first call this is whatever the
    	// base class starts with.
    	syncStoreDataVector(mDataVector);
    	
        // "_id DESC" puts the highest id first, so position 0 is the newest row.
        mDataVector = RowIdOp.getRowList("MAReceive", null, "_id DESC");
        syncStoreDate(mDataVector);
    	
    	CustomListAdapter customListAdapter = new CustomListAdapter(getActivity(),
    			R.layout.mareceive_screen_list, R.id.userName, mDataVector);
    	
    	setListAdapter(customListAdapter);
    	
    	// Passes false as the long-click argument, so this is reported as a plain selection.
    	raiseListItemChanged(mCurrentSelectedPosition, false);
    }
    
    /**
     * Holds only row ids; full rows are fetched per item in getView.
     */
    private class CustomListAdapter extends ArrayAdapter<RowIdOp.RowData>{
		
		private List<RowIdOp.RowData> rowDataListIds = null;
		
		public CustomListAdapter(Context context, int resourceId, int textViewResourceId, List<RowIdOp.RowData> rowDataListIds) {
			
			super(context, resourceId, textViewResourceId, rowDataListIds);
			
            this.rowDataListIds = rowDataListIds;
		}
		
		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			
			View vi = convertView;
			
			LayoutInflater inflater = (LayoutInflater) 
					AppContext.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			// With a null or empty list the given view is returned unchanged, which is null when
			// none was recycled.
			if(rowDataListIds != null && rowDataListIds.size() > 0){
				
				MAReceiveScreenListItemHolder  holder;
				
				// A new view gets its holder stored in its tag; a recycled view reuses that
				// holder, so tag and layout stay paired.
				if(convertView == null) {
					
					vi = inflater.inflate(R.layout.mareceive_screen_list, null);					
					holder = new MAReceiveScreenListItemHolder(vi);				
					vi.setTag(holder);
				}
				else{
					holder = (MAReceiveScreenListItemHolder)vi.getTag();
				}
				
				// One DAO lookup per drawn item, repeated each time an item scrolls back into
				// view.
				holder.dataBind(MAReceiveDAO.getMAReceiveRow(rowDataListIds.get(position).getRowId()));
				
		        if(position == mCurrentSelectedPosition){
		        	
		      	 // Kept in the inherited mCurrentSelectedImage field so the selected item's image
		      	 // can be reached outside this method.
		      	 mCurrentSelectedImage = holder.getSelected();
		      	
		      	 if(mCurrentSelectedImage != null )
		      		 mCurrentSelectedImage.setVisibility(View.VISIBLE);	
		       } 
		       else{
		      	 
		      	 // Hiding is needed because a recycled view may still show the image from the item
		      	 // that used it before.
		      	 ImageView img = holder.getSelected();
		      	 
		      	 if(img != null){     		 
		      		 img.setVisibility(View.INVISIBLE);	      		 
		      	 }     	 
		       }
			}			
			return vi;
		}		
    }
}
