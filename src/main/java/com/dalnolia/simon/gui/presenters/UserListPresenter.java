/*
 * Builds and fills one row of a user list. loadView inflates the row layout and keeps its name,
 * address, picture and selection-marker views. dataBind, which does nothing until loadView has
 * run, looks the user up by row id, shows name, address and picture, and colours the row light
 * grey when LicenseInfoOp reports that id as unlicensed. A null row or an unknown user hides the
 * row.
 */
package com.dalnolia.simon.gui.presenters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.dao.LicenseInfoOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.UserOp;

@SuppressLint("InflateParams")
public class UserListPresenter implements IListViewPresenter {
	
	private View mRowView = null;
	private TextView mUserNameTB = null;
	private TextView mUserAddressTB = null;
	private ImageView mUserPictureIV = null;
	private ImageView mSelectedIV = null;
	
	public UserListPresenter() {
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View loadView(Context context) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		mRowView = inflater.inflate(R.layout.login_screen_list, null);
		mUserNameTB = (TextView)mRowView.findViewById(R.id.userName);
		mUserAddressTB = (TextView)mRowView.findViewById(R.id.userAddress);
		mUserPictureIV = (ImageView)mRowView.findViewById(R.id.img);
		mSelectedIV = (ImageView)mRowView.findViewById(R.id.selectedImage);
		
		return mRowView;
	}
	
	@Override
	public void dataBind(RowIdOp.RowData row, Boolean bSelected) {
		
		if (mRowView == null)
			return;

		if(row == null){
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}
		
		UserOp.RowData data = UserOp.getRow(row.getRowId());
		if (data == null){
			mRowView.setVisibility(View.INVISIBLE);
			return;
		}
		// The license check uses the same row id as the user lookup.
		if (LicenseInfoOp.isLicensed(row.getRowId()) == false) 
			mRowView.setBackgroundResource(R.color.lightGrey);
		else
	    	mRowView.setBackgroundResource(R.color.white);	
		
        mUserNameTB.setText(data.getName());
        mUserAddressTB.setText(data.getAddress());
        mUserPictureIV.setImageBitmap(data.getPicture());
        
        // The selected state shows the marker image and marks the row view as selected.
        if(bSelected){
        	mSelectedIV.setVisibility(View.VISIBLE);
        	mRowView.setSelected(true);
        }
        else
        	mSelectedIV.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public ImageView getSelected() {
		return mSelectedIV;
	}
	
	
	/**
	 * Gives every row its own presenter instance and views.
	 */
	public static class Factory implements IListViewPresenterFactory {

		public Factory() {
		}

		@Override
		public IListViewPresenter newInstance() {
			return new UserListPresenter();
		}
	}

}
