/*
 * Hosts a screen whose only wired behaviour here is its title bar. The activity inflates its
 * layout and puts a MainBarFragment with a translated title into the action bar frame. It closes
 * itself when a fragment sends a back-navigation request through the IFragmentController callback.
 */
package com.dalnolia.app.gui.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.gui.fragments.MainBarFragment;
import com.dalnolia.app.gui.interfaces.IFragmentController;

public class DataCleanupActivity extends AppCompatActivity implements IFragmentController
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_data_cleanup_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Using replace rather than add means a recreated activity that restores an earlier bar
        // fragment still ends up with one bar fragment in the frame.
        transaction.replace(R.id.actionBarFrame,
                MainBarFragment.newInstance(
                        AppPreferences.getTranslation(R.string.App_DataCleanupFragment_Title),
                        null, false, false, null));
        transaction.commit();
    }

    @Override
    public void onFragmentRequest(Fragment sender, RequestType requestType, Bundle arguments)
    {
        // Every other request type is ignored, so the bar's back action is the only request this
        // activity acts on.
        if (requestType == RequestType.NavigationBack)
        {
            finish();
        }
    }
}
