/*
 * Caches the child views of one received-message list row and fills them from a MAReceiveRow. Each
 * getter looks its view up in the row by id on first use and keeps it, so binding a reused row
 * skips repeated searches. dataBind goes through those getters, and getSelected meets the
 * IRowSelected contract with the row's selection image.
 */
package com.dalnolia.gui.businessObjects;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.messages.MAReceiveRow;

public class MAReceiveScreenListItemHolder implements IRowSelected {

	private TextView maReceiveMessageId = null;
	private TextView maReceiveMessageDate = null;
	private TextView maReceiveMessageBody = null;

	private ImageView selected = null;

	/**
	 * The row layout given to the constructor; every lookup searches below this view.
	 */
	private View mRow;

	public MAReceiveScreenListItemHolder(View row) {
		mRow = row;
	}

	public TextView getMAReceiveMessageId() {
		// The lookup runs only while the field is null; if the id is absent, the search repeats on
		// each call.
		if (null == maReceiveMessageId) {
			maReceiveMessageId = (TextView) mRow
					.findViewById(R.id.maReceiveMessageId);
		}
		return maReceiveMessageId;
	}

	public TextView getMAReceiveMessageDate() {
		if (null == maReceiveMessageDate) {
			maReceiveMessageDate = (TextView) mRow
					.findViewById(R.id.maReceiveMessageDate);
		}
		return maReceiveMessageDate;
	}

	public TextView getMAReceiveMessageBody() {
		if (null == maReceiveMessageBody) {
			maReceiveMessageBody = (TextView) mRow
					.findViewById(R.id.maReceiveMessageBody);
		}
		return maReceiveMessageBody;
	}

	/**
	 * Copies id, date and message text into the three text views; rd must not be null, since it is
	 * dereferenced directly.
	 */
	public void dataBind(MAReceiveRow rd) {
		getMAReceiveMessageId().setText(rd.getMAReceiveMessageID());
		getMAReceiveMessageDate().setText(rd.getMAReceiveDate());
		getMAReceiveMessageBody().setText(rd.getMAReceiveMessage());
	}

	@Override
	public ImageView getSelected() {
		if (null == selected) {
			selected = (ImageView) mRow.findViewById(R.id.selectedImage);
		}
		return selected;
	}

}
