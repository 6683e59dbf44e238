/*
 * Contract for a list item presenter: inflate a view from a context, bind one RowIdOp row with a
 * navigate-back flag, and expose its selection image.
 */
package com.dalnolia.app.gui.fragments.survey.interfaces;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dalnolia.app.dao.RowIdOp;

public interface IListViewPresenter {
    public View loadView(Context appCcontext);

    public void dataBind(RowIdOp.RowData dataRow, Boolean navigateBack);

    public ImageView getSelected();
}
