/*
 * Shows one row of a list of sent-or-pending records. loadView inflates the row and keeps its
 * views, and each later dataBind fills those same views from the MaSendOp row with the given id:
 * the id, the date, the command type's name, a sent or not-sent icon, and the selection marker.
 * dataBind does nothing until loadView has run.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.RowIdOp;

public class MaSendListPresenter implements IListViewPresenter {
	
	private View mRowView;
	private ImageView mSendIV = null;
	private TextView mMsgIdTV = null;
	private TextView mMsgDateTV = null;
	private TextView mMsgBodyTV = null;	
	private ImageView mSelectedIV = null;
	
	@Override
	public View loadView(Context context) {
		mRowView = LayoutInflater.from(context).inflate(R.layout.masend_screen_list, null);
		mSendIV = (ImageView) mRowView.findViewById(R.id.img);
		mMsgIdTV = (TextView) mRowView.findViewById(R.id.maSendMessageId);
		mMsgDateTV = (TextView) mRowView.findViewById(R.id.maSendMessageDate);
		mMsgBodyTV = (TextView) mRowView.findViewById(R.id.maSendMessageBody);
		mSelectedIV = (ImageView) mRowView.findViewById(R.id.selectedImage);
		
		return mRowView;
	}
	
	@Override
	public void dataBind(RowIdOp.RowData data, Boolean selected) {			
		if(mRowView == null)
			return;

		// A null row, or a row id that MaSendOp.getRow cannot resolve, makes the row INVISIBLE, so
		// it keeps its place in the list layout.
		if (data == null) {
			mRowView.setVisibility(View.INVISIBLE);
		} else {
			final MaSendOp.RowData rowData = MaSendOp.getRow(data.getRowId());
			if(rowData != null)
			{
				mRowView.setVisibility(View.VISIBLE);
				mMsgIdTV.setText(Long.toString(rowData.getRowId()));
				mMsgDateTV.setText(DateOp.uiDateTimeString(rowData.getDate()));
				mMsgBodyTV.setText(rowData.getCommandType().name());
				// isSent picks one of the two internet icons.
				if (rowData.isSent())
					mSendIV.setImageResource(R.drawable.masend_internet_yes);
				else
					mSendIV.setImageResource(R.drawable.masend_internet_no);
				
				// Both branches set the selected state, so a view bound again does not keep the
				// state of the row bound before.
				if(selected){
					mSelectedIV.setVisibility(View.VISIBLE);
					mRowView.setSelected(true);
				} else {
					mSelectedIV.setVisibility(View.INVISIBLE);
					mRowView.setSelected(false);
				}
			}
			else {
				mRowView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public ImageView getSelected() {
		return mSelectedIV;
	}
	
	/**
	 * Builds a new presenter for each row view, because each instance holds the views of one row.
	 */
	public static class Factory implements IListViewPresenterFactory {		
		@Override
		public IListViewPresenter newInstance() {
			return new MaSendListPresenter();
		}		
	}
}
