/*
 * Caches the key, description and image views of one row in the item-group selection list. Each
 * getter searches the row by id once and reuses the result afterwards; filling the views is left
 * to the caller.
 */
package com.dalnolia.gui.businessObjects;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;

public class SelectItemGroupListItemHolder {

	private TextView itemGroupExtKeyValue = null;
	private TextView itemGroupDescriptionValue = null;

	private ImageView imageView = null;

	private View mRow;

	public SelectItemGroupListItemHolder(View row) {
		mRow = row;
	}

	public TextView getItemGroupExtKeyValue() {
		// Repeats the lookup only while the cached view is still null.
		if (null == itemGroupExtKeyValue) {
			itemGroupExtKeyValue = (TextView) mRow.findViewById(R.id.itemGroupExtKeyValue);
		}
		return itemGroupExtKeyValue;
	}	

	public TextView getItemGroupDescriptionValue() {
		if (null == itemGroupDescriptionValue) {
			itemGroupDescriptionValue = (TextView) mRow.findViewById(R.id.itemGroupDescriptionValue);
		}
		return itemGroupDescriptionValue;
	}	

	public ImageView getImage() {
		if (null == imageView) {
			imageView = (ImageView) mRow.findViewById(R.id.img);
		}
		return imageView;
	}	

}
