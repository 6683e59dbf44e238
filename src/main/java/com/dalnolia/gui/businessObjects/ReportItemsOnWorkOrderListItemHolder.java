/*
 * Caches the views of one row in the items-on-work-order list: the item key, quantity and remark
 * fields with their labels, a description and an image. Each getter finds its view under the row
 * by id the first time and keeps it for later binds. The holder sets no text, leaving that to its
 * caller.
 */
package com.dalnolia.gui.businessObjects;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;

public class ReportItemsOnWorkOrderListItemHolder {

	private TextView itemExtKeyValue = null;

	private TextView quantityLabel = null;
	private TextView quantityValue = null;

	private TextView itemDescriptionValue = null;

	private TextView remarkLabel = null;
	private TextView remarkValue = null;

	private ImageView imageView = null;

	private View mRow;

	public ReportItemsOnWorkOrderListItemHolder(View row) {
		mRow = row;
	}

	public TextView getItemExtKeyValue() {
		// Cached after the first successful lookup; while the id is missing, each call searches
		// again.
		if (null == itemExtKeyValue) {
			itemExtKeyValue = (TextView) mRow.findViewById(R.id.itemExtKeyValue);
		}
		return itemExtKeyValue;
	}

	public TextView getQuantityLabel() {
		if (null == quantityLabel) {
			quantityLabel = (TextView) mRow.findViewById(R.id.quantityLabel);
		}
		return quantityLabel;
	}	

	public TextView getQuantityValue() {
		if (null == quantityValue) {
			quantityValue = (TextView) mRow.findViewById(R.id.quantityValue);
		}
		return quantityValue;
	}

	public TextView getItemDescriptionValue() {
		if (null == itemDescriptionValue) {
			itemDescriptionValue = (TextView) mRow.findViewById(R.id.itemDescriptionValue);
		}
		return itemDescriptionValue;
	}	

	public TextView getRemarkLabel() {
		if (null == remarkLabel) {
			remarkLabel = (TextView) mRow.findViewById(R.id.remarkLabel);
		}
		return remarkLabel;
	}	

	public TextView getRemarkValue() {
		if (null == remarkValue) {
			remarkValue = (TextView) mRow.findViewById(R.id.remarkValue);
		}
		return remarkValue;
	}	

	/**
	 * Looks up the shared img id, the same one the other report and item-group row holders use.
	 */
	public ImageView getImage() {
		if (null == imageView) {
			imageView = (ImageView) mRow.findViewById(R.id.img);
		}
		return imageView;
	}	

}
