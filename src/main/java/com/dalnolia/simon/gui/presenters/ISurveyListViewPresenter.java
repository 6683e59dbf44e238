/*
 * Survey row contract like the list presenter, but loadView receives weak references to the
 * context and adapter so the presenter does not keep them alive, and dataBind also receives the
 * row position.
 */
package com.dalnolia.simon.gui.presenters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.simon.gui.activities.BaseListFragment;

import java.lang.ref.WeakReference;

public interface ISurveyListViewPresenter{

	ImageView getSelected();
	View loadView(WeakReference<Context> weakContext,WeakReference<BaseListFragment.SurveyPresenterListAdapter> weakListAdapter);
	void dataBind(RowIdOp.RowData rowData,Boolean firstTimeBinding,int position);
}
