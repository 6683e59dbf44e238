/*
 * Lists the surveys of the work order given by the "WorkOrderId" extra and enables the save action
 * only once every mandatory survey is completed. The list lives in SurveysFragmentList, which is
 * redisplayed whenever onDataReceived is called; the notifier is started in onResume and paused in
 * onPause. Back, home and save all go through confirmFinishActivity, which drops two cached survey
 * entries before closing.
 */
package com.dalnolia.simon.gui.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.gui.ActivityLauncher;
import com.dalnolia.app.gui.IActivityLauncher;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.simon.ws.WsUINotifier;
import com.dalnolia.app.common.ImageProcessing;

public class SurveysActivity extends BaseFragmentActivity
implements WsService.DataReceivedListener {
   
   /**
    * Found from the layout in onCreate; onPrepareOptionsMenu reads its mDataVector directly to
    * count completed surveys.
    */
   SurveysFragmentList listFrag = null;
    long mWorkOrderId = 0L;
    private final WsUINotifier mUINotifier = new WsUINotifier(this, "WorkOrderSurvey");
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.survey_list_screen);


		mWorkOrderId = getIntent().getLongExtra("WorkOrderId", 0L);
		// A missing extra reads as 0, which closes the activity before the title or list is set
		// up.
		if (mWorkOrderId <= 0) {
			mActivity.finish();
			return;
		}

		mActionBar.setTitle(AppPreferences.getTranslation("Survey's on Workorder"));
		mActionBar.setDisplayHomeAsUpEnabled(true);


		listFrag = (SurveysFragmentList)mFragmentManager.findFragmentById(R.id.fragList);
		if (listFrag != null) {
			listFrag.displayScreen(mWorkOrderId);
		}


	}

   @Override
    protected void onResume() {
        // Forces onPrepareOptionsMenu to recount completion each time the screen returns, for
        // example after a survey was answered.
        mActivity.invalidateOptionsMenu();
        super.onResume();
        mUINotifier.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUINotifier.pause();
    }
	
   @Override
    protected void onDestroy() {
       // Puts the save icon back to full opacity, since onPrepareOptionsMenu may have left it
       // dimmed to 60.
       if (mActivityMenu != null) {
           MenuItem menuItem = mActivityMenu.findItem(R.id.save_icon);
           if (menuItem != null) {
               ImageProcessing.adjustDrawableOpacity(menuItem.getIcon(), 255);
           }
       }

        super.onDestroy();
        mUINotifier.stop();
    }
	
	@Override
	public void onBackPressed() {
		// refresh auto-logoff counter
		AutoLogoffService.setTouchTimestamp();

		confirmFinishActivity();
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retval = super.onCreateOptionsMenu(menu);
        MenuItem saveIconMenuItem = menu.findItem(R.id.save_icon);
        saveIconMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveIconMenuItem.setVisible(true);

        MenuItem extraSurveyIconMenuItem = menu.findItem(R.id.survey_extra_icon);
        if (AppContext.appExceptionsParameters.showExtraSurveyButton) {
            extraSurveyIconMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            extraSurveyIconMenuItem.setVisible(true);
        }
        else {
            extraSurveyIconMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            extraSurveyIconMenuItem.setVisible(false);
        }
        return retval;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveIconMenuItem = menu.findItem(R.id.save_icon);
        ImageProcessing.adjustDrawableOpacity(saveIconMenuItem.getIcon(), 60);
        saveIconMenuItem.setEnabled(false);
        // Only mandatory surveys count. Example: 3 mandatory with 2 completed leaves save disabled
        // and dimmed; 3 of 3 enables it, and so does a list with no mandatory surveys, since 0
        // equals 0.
        int mandatory = 0;
        int completed = 0;
        for (RowIdOp.RowData rowDataId : listFrag.mDataVector) {
            SurveyOp.RowIdData surveyRow = (SurveyOp.RowIdData)rowDataId;
            if (surveyRow.getIsMandatory()) {
                mandatory++;
                if (surveyRow.getIsCompleted()) {
                    completed++;
                }
            }
        }
        if (mandatory == completed && saveIconMenuItem != null) {
            saveIconMenuItem.setEnabled(true);
            ImageProcessing.adjustDrawableOpacity(saveIconMenuItem.getIcon(), 255);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AutoLogoffService.setTouchTimestamp();
            confirmFinishActivity();
        }
        else if (item.getItemId() == R.id.save_icon) {
            AutoLogoffService.setTouchTimestamp();
            confirmFinishActivity();
        }
        else if (item.getItemId() == R.id.survey_extra_icon) {
            ActivityLauncher l = new ActivityLauncher();
            Bundle extras = new Bundle();
            extras.putLong("WorkOrderId", mWorkOrderId);

            // Opens the extra-survey screen for the same work order; this screen stays open
            // underneath.
            l.LaunchActivity(mActivity, IActivityLauncher.LaunchActivity.EXTRASURVEYACTION, extras, new int[0]);
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        // Items handled above return false rather than true.
        return false;
    }

    /**
     * Clears the per-session cache entries, including the title map that SurveyQuestionActivity
     * reads, so the next session builds them again.
     */
    private void confirmFinishActivity() {        
        CacheStore.remove("PredefinedSurveyDataList");
        CacheStore.remove("CustomSurveyTitles");
        mActivity.finish();
    }

    @Override
    public void onDataReceived(String tableName) {
        if (listFrag != null) {
            listFrag.displayScreen(mWorkOrderId);
        }
    }

}
