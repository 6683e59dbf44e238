/*
 * Survey row presenter contract: loadView gets a weakly held context and adapter plus a callback
 * for next-level actions, and dataBind binds a RowIdOp row with its list position and
 * navigate-back flag.
 */
package com.dalnolia.app.gui.fragments.survey.interfaces;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.gui.fragments.survey.BaseListFragment;

import java.lang.ref.WeakReference;

public interface ISurveyListViewPresenter {
    View loadView(WeakReference<Context> weakContext, WeakReference<BaseListFragment.SurveyPresenterListAdapter> weakAdapter, IOnSurveyAction nextLevelAction);
    void dataBind(RowIdOp.RowData dataRow, Boolean navigateBack, int position);
    public ImageView getSelected();
}
