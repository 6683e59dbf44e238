/*
 * Shows a label/value pair from a layout inflated into a caller-supplied parent, optionally
 * forcing both texts onto single lines. loadView must run first: until then getEstimatedHeight
 * returns 0 and dataBind does nothing.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnolia.R;

public class ExtStorageViewPresenter {

	private View mRootView=null;
	private TextView mExtColLabel=null;
	private TextView mExtColValue=null;
	private boolean mCompactDisplay=false;
	
	public ExtStorageViewPresenter(boolean compactDisplay){
		mCompactDisplay=compactDisplay;
	}
	
	public View loadView(Context context,ViewGroup rootViewGroup){
		LayoutInflater inflater=LayoutInflater.from(context);
		// With a non-null parent, inflate attaches the layout and returns the parent, so the
		// lookups below search within it.
		mRootView=inflater.inflate(R.layout.ext_storage_list,rootViewGroup);
		mExtColLabel=(TextView)mRootView.findViewById(R.id.extColLabel);
		mExtColValue=(TextView)mRootView.findViewById(R.id.extColValue);
		if(mCompactDisplay){
			mExtColLabel.setSingleLine();
			mExtColValue.setSingleLine();
		}
		return(mRootView);
	}
	
	public int getEstimatedHeight(){
		if(mRootView!=null){
			// Measures with no size limit to report the natural height.
			mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			return(mRootView.getMeasuredHeight());
		}
		return(0);
	}
	
	public void dataBind(String extColLabel,String extColValue){
		if(mExtColLabel!=null){
			// Null texts are shown as empty.
			mExtColLabel.setText(extColLabel==null?"":extColLabel);
		}
		if(mExtColValue!=null){
			mExtColValue.setText(extColValue==null?"":extColValue);
		}
	}
}
