/*
 * Contract for a list row: loadView creates the row view once, dataBind then fills it per row, and
 * getSelected may return null.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dalnolia.app.dao.RowIdOp;

public interface IListViewPresenter {

	ImageView getSelected();
	View loadView(Context context);
	void dataBind(RowIdOp.RowData rowData,Boolean firstTimeBinding);
}
