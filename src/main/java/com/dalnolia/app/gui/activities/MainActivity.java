/*
 * Main screen that splits work between a web back-office pane and an in-the-field pane, switched
 * by a two-tab bar. onCreate uses the logged-in user's role and the last startup duration to
 * decide three things: which tab starts selected, which panes get fragments, and whether the tab
 * bar is shown at all. Hosted fragments drive navigation through onFragmentRequest, which swaps
 * the fragment tagged MAIN_FRAGMENT_TAG in the field container, pops back stacks, toggles per-tab
 * progress spinners or switches tabs. Each swap is covered by a loading screen that is hidden on a
 * later posted UI pass. A sync broadcast receiver is registered only while resumed, and each
 * resume or matching broadcast may raise a cleanup dialog that closes the activity when dismissed.
 */
package com.dalnolia.app.gui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.common.IOnActivityResult;
import com.dalnolia.app.common.SimonFilePickerController;
import com.dalnolia.app.dao.DataCleanupOp;
import com.dalnolia.app.dao.MenuAuthorization;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.fragments.BackOfficeFragment;
import com.dalnolia.app.gui.fragments.InitialSyncFragment;
import com.dalnolia.app.gui.fragments.PlanningCalendarFragment;
import com.dalnolia.app.gui.fragments.workOrder.WorkOrderMainFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.interfaces.IFragmentController;
import com.dalnolia.app.tasks.MAStartUpAsyncTask;
import com.dalnolia.app.tasks.SyncDataTask;
import com.dalnolia.simon.ws.WsService;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements IFragmentController, ISyncDataTaskObserver, SimonFilePickerController.ActivityResultListener
{
    /**
     * Tab positions follow the order in which onCreate adds the tabs: back office first, in the
     * field second.
     */
    private static final int TAB_INDEX_OFFICE = 0;
    private static final int TAB_INDEX_MOBILE = 1;
    /**
     * Tag for whichever fragment currently fills the in-the-field container; onBackPressed and the
     * NavigationBack request look it up to route back presses.
     */
    private static final String MAIN_FRAGMENT_TAG = "MainActivity_MAIN_TAG";

    private TabLayout mTabLayout = null;
    private TabLayout.Tab mTabBackOffice = null;
    private TabLayout.Tab mTabInTheField = null;

    private View mViewInTheField = null;
    private View mViewOffice = null;
    private View mLoadingScreen = null;

    /**
     * Holds the cleanup dialog without keeping it alive; while it still refers to a dialog,
     * notifyDataCleanup will not show another one.
     */
    private WeakReference<DialogAlertFragment> mWeakCleanupDlg = new WeakReference<>(null);

    static
    {
        // Runs once when the class loads, before any instance inflates a layout, so AppCompat can
        // load vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.app_main_layout );

        boolean useBackOffice;

        mViewInTheField = findViewById( R.id.app_main_fragment_container );
        mViewOffice = findViewById( R.id.app_web_view_fragment_container );
        mTabLayout = (TabLayout) findViewById( R.id.tabBar );

        mLoadingScreen =  findViewById( R.id.app_loading_screen );
        ProgressBar progressBar = (ProgressBar) mLoadingScreen.findViewById( R.id.app_loading_screen_progress_bar );

        if (progressBar != null)
        {
            // Tints the spinner with the primary dark colour; MULTIPLY blends that colour with the
            // drawable's own pixels instead of replacing them.
            progressBar.getIndeterminateDrawable().setColorFilter( getResources().getColor( R.color.appColorPrimaryDark ),
                                                                   PorterDuff.Mode.MULTIPLY );
        }

        //calc back-office rule
        long startupTime = MAStartUpAsyncTask.getLastExecutionInMilliseconds();
        // Back office starts first only when a startup duration was recorded (above 0) and did not
        // exceed the configured threshold. For example, with a threshold of 3000, a 2500 ms
        // startup picks the back office, while 0 or 4000 does not.
        useBackOffice = startupTime > 0 && startupTime <= ConfigFileUtils.getSlowStartupThreshold();

        // Each tab gets its own inflated custom view, so its title and tabProgress spinner can be
        // changed independently. Passing the tab layout as parent with attach false gives correct
        // layout params without adding the view.
        View customTabView = LayoutInflater.from( this )
                                           .inflate( R.layout.app_tab_layout, mTabLayout, false );

        TextView tabTitle = (TextView) customTabView.findViewById( R.id.tabTitle );
        tabTitle.setText( AppPreferences.getTranslation( R.string.App_MainActivity_BackOffice_Title ) );

        mTabBackOffice = mTabLayout.newTab();
        mTabBackOffice.setCustomView( customTabView );

        // Adding the back-office tab first is what puts it at TAB_INDEX_OFFICE.
        mTabLayout.addTab( mTabBackOffice );

        customTabView = LayoutInflater.from( this )
                                      .inflate( R.layout.app_tab_layout, mTabLayout, false );

        tabTitle = (TextView) customTabView.findViewById( R.id.tabTitle );
        tabTitle.setText( AppPreferences.getTranslation( R.string.App_MainActivity_InTheField_Title ) );

        mTabInTheField = mTabLayout.newTab();
        mTabInTheField.setCustomView( customTabView );

        mTabLayout.addTab( mTabInTheField );

        // Selecting a tab switches the visible pane and tells any BackOfficeFragment whether it is
        // on screen. Reselecting or unselecting does nothing.
        mTabLayout.addOnTabSelectedListener( new TabLayout.OnTabSelectedListener()
        {
            public void onTabSelected( TabLayout.Tab tab )
            {
                if (tab.getPosition() == TAB_INDEX_OFFICE)
                {
                    //first show web-office
                    mViewOffice.setVisibility( View.VISIBLE );
                    mViewInTheField.setVisibility( View.GONE );

                    // The lookup is by container id, so only a BackOfficeFragment there is
                    // touched. Users given no office pane in onCreate have nothing in that
                    // container and get null.
                    Fragment webOfficeFragment = getSupportFragmentManager().findFragmentById( R.id.app_web_view_fragment_container );
                    if (webOfficeFragment != null && webOfficeFragment instanceof BackOfficeFragment)
                    {
                        webOfficeFragment.setUserVisibleHint( true );
                        BackOfficeFragment backOffice = (BackOfficeFragment) webOfficeFragment;
                        backOffice.loadSimonCloud();
                    }
                }
                else
                {
                    mViewInTheField.setVisibility( View.VISIBLE );
                    mViewOffice.setVisibility( View.GONE );

                    Fragment webOfficeFragment = getSupportFragmentManager().findFragmentById( R.id.app_web_view_fragment_container );
                    if (webOfficeFragment != null && webOfficeFragment instanceof BackOfficeFragment)
                    {
                        // The fragment stays attached; only its visibility hint and its
                        // container's visibility change.
                        webOfficeFragment.setUserVisibleHint( false );
                    }
                }

                // Every real tab switch, in either direction, starts a data sync and schedules a
                // web-service sanity check.
                SyncDataTask.executeTask();
                WsService.scheduleSanityCheck( );
            }

            public void onTabUnselected( TabLayout.Tab tab )
            {
            }

            public void onTabReselected( TabLayout.Tab tab )
            {
            }
        } );

        //calculate which tab should be active
        TabLayout.Tab initialTab;
        // The user row decides everything below. License managers are tested first, so a user who
        // is also a back-office user takes the license-manager branch.
        UserOp.RowData userRow = UserOp.getRow( AppPreferences.getLoggedInUserId() );

        if (userRow.isLicenseManager() )
        {
            // After a slow or unrecorded startup, a license manager starts in the field, and the
            // office tab only gets an icon.
            if (useBackOffice)
            {
                initialTab = mTabLayout.getTabAt( TAB_INDEX_OFFICE );

                //also show web-office
                mViewOffice.setVisibility( View.VISIBLE );
                mViewInTheField.setVisibility( View.GONE );
            }
            else
            {
                initialTab = mTabLayout.getTabAt( TAB_INDEX_MOBILE );

                mViewInTheField.setVisibility( View.VISIBLE );
                mViewOffice.setVisibility( View.GONE );

                //show web-office icon image
                mTabLayout.getTabAt( TAB_INDEX_OFFICE ).setIcon( R.drawable.app_ic_connection_online);
            }
        }
        else if (userRow.isBackOfficeUser() )
        {
            // for back-office user
            initialTab = mTabLayout.getTabAt( TAB_INDEX_OFFICE );

            //also show web-office
            mViewOffice.setVisibility( View.VISIBLE );
            mViewInTheField.setVisibility( View.GONE );
        }
        else
        {
            // for mobile user
            initialTab = mTabLayout.getTabAt( TAB_INDEX_MOBILE );

            mViewInTheField.setVisibility( View.VISIBLE );
            mViewOffice.setVisibility( View.GONE );
        }
        // TabLayout already selected the first tab when it was added, so selecting the office tab
        // here is a reselection that skips onTabSelected; that is why each branch above sets pane
        // visibility itself. The tab bar is then shown only to license managers and to mobile
        // users with office access; others see a single pane.
        initialTab.select();

        //show or hide tab bar
        if (userRow.isLicenseManager() ||
            (userRow.isMobileUser() && MenuAuthorization.hasOfficeAccess( userRow ) ))
             mTabLayout.setVisibility( View.VISIBLE );
        else
            mTabLayout.setVisibility( View.GONE );

        FragmentManager fragmentManager = getSupportFragmentManager();
        // One transaction installs both panes, so they are committed together.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (userRow.isLicenseManager() || userRow.isMobileUser() )
        {
            // The MAHelp row count picks the start fragment: any count above 0 opens the planning
            // calendar. A count of 0 opens InitialSyncFragment, which the Navigation handler later
            // replaces with the calendar.
            long rowCount = SQLiteDatabaseAdapter.countTableRows( "MAHelp" );

            Fragment mainFragment;
            if (rowCount > 0)
                mainFragment = PlanningCalendarFragment.newInstance();
            else
                mainFragment = new InitialSyncFragment();

            // The tag lets onBackPressed and the navigation handlers find the current field
            // fragment.
            transaction.replace( R.id.app_main_fragment_container, mainFragment, MAIN_FRAGMENT_TAG );
        }

        // Office access alone is enough here, so a mobile user with office access gets both panes.
        if (userRow.isLicenseManager() || userRow.isBackOfficeUser() || MenuAuthorization.hasOfficeAccess( userRow ))
        {
            BackOfficeFragment backOffice = new BackOfficeFragment();
            transaction.replace( R.id.app_web_view_fragment_container, backOffice );

            //give backOffice the visibility depending on the selected tab
            if (mTabLayout.getSelectedTabPosition() == TAB_INDEX_OFFICE)
                backOffice.setUserVisibleHint( true );
            else
                backOffice.setUserVisibleHint( false );
        }

        transaction.commit();

        // The receiver is only created here; onResume registers it and onPause unregisters it, so
        // onSyncDataReceived runs only while the activity is in the foreground.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver( this );
    }

    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;

    @Override
    protected void onResume( )
    {
        super.onResume();
        // Reapplied on every resume and configuration change, so the app culture from
        // AppPreferences overrides whatever configuration the resources currently carry.
        setLicenseLocale();

        // Runs before the receiver is registered, so a cleanup flagged while the activity was
        // paused is still shown when it returns.
        notifyDataCleanup( );

        if (mSyncDataReceiver != null)
            mSyncDataReceiver.registerReceiver( this );
    }

    @Override
    protected void onPause( )
    {
        super.onPause();
        if (mSyncDataReceiver != null)
            mSyncDataReceiver.unregisterReceiver( this );
    }

    @Override
    protected void onDestroy( )
    {
        super.onDestroy();
        if (mSyncDataReceiver != null)
            mSyncDataReceiver.unregisterReceiver( this );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setLicenseLocale();
    }

    public interface OnBackPressed
    {
        void onBackPressed();
    }

    @Override
    public void onBackPressed( )
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Back goes to the tagged main fragment first. If it acts as a controller, it handles the
        // press itself; otherwise its child back stack is popped, then the activity back stack.
        // Only when both are empty does the default behaviour close the activity; with no tagged
        // fragment the default applies at once.
        Fragment fragment = fragmentManager.findFragmentByTag( MAIN_FRAGMENT_TAG );

        if (fragment instanceof IFragmentController)
        {
            ((IFragmentController)fragment).onFragmentRequest( fragment, RequestType.NavigationBack, null );
        }
        else if (fragment != null)
        {
            FragmentManager childFM = fragment.getChildFragmentManager();
            if (childFM != null && childFM.getBackStackEntryCount() > 0)
            {
                childFM.popBackStack();
            }
            else if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                getSupportFragmentManager().popBackStack();
            }
            else
            {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void setLicenseLocale()
    {
        // Sets both the JVM default locale and the base context's resource configuration to the
        // app culture, so formatting and resource lookups agree. Any exception leaves the current
        // locale unchanged.
        try
        {
            Locale appLocale = AppPreferences.AppCultureInfo();
            Locale.setDefault(appLocale);

            Configuration config = getBaseContext().getResources().getConfiguration();
            config.setLocale(appLocale);
            getBaseContext().getResources().updateConfiguration(config,
                                                                getBaseContext().getResources().getDisplayMetrics());
        }
        catch (Exception ex)
        {

        }
    }

    private void notifyDataCleanup()
    {
        // The dialog is shown only when DataCleanupOp reports that cleanup is needed and no
        // earlier dialog is still referenced, so repeated resumes and broadcasts do not stack
        // dialogs.
        if (DataCleanupOp.needsCleanup() && mWeakCleanupDlg.get() == null)
        {
            DialogAlertFragment dlg = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small,
                                                                      new DialogFragmentListener()
            {
                @Override
                public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle dialogData)
                {
                    // Any dismissal of the dialog finishes the activity.
                    finish();
                    return true;
                }

                @Override
                public void onDialogViewCreated(DialogFragment dialogFragment)
                {
                    DialogAlertFragment dlg = (DialogAlertFragment) dialogFragment;
                    dlg.getDialogTitle().setText( AppPreferences.getTranslation( R.string.App_DataCleanup_Notification_Title) );
                    dlg.getDialogMessage().setText( AppPreferences.getTranslation( R.string.App_DataCleanup_Notification_Message) );
                    dlg.getDialogPositiveButton()
                       .setText( AppPreferences.getTranslation( R.string.App_DataCleanup_Notification_Button) );
                    // With the negative button hidden, the single translated button is the only
                    // action offered.
                    dlg.getDialogNegativeButton().setVisibility( View.GONE );
                 }
            });

            // Stored before show, so a broadcast that arrives right after already sees the pending
            // dialog.
            mWeakCleanupDlg = new WeakReference<>(dlg);
            dlg.show( getSupportFragmentManager(), DialogAlertFragment.class.getSimpleName() );
        }
    }

    @Override
    public void onFragmentRequest(Fragment sender, RequestType requestType, Bundle arguments)
    {
        // Progress requests toggle the tabProgress spinner on the sender's tab. A
        // BackOfficeFragment sender updates the office tab; every other sender updates the
        // in-the-field tab.
        if (requestType == RequestType.TabProgressShow || requestType == RequestType.TabProgressHide)
        {
            int visibility = (requestType == RequestType.TabProgressShow) ? View.VISIBLE : View.GONE;
            if (sender instanceof BackOfficeFragment)
            {
                View progress = mTabBackOffice.getCustomView()
                                              .findViewById( R.id.tabProgress );
                progress.setVisibility( visibility );
            }
            else
            {
                View progress = mTabInTheField.getCustomView()
                                              .findViewById( R.id.tabProgress );
                progress.setVisibility( visibility );
            }
        }

        if (requestType == RequestType.ExitActivity)
        {
            finish();
        }

        if (requestType == RequestType.SwitchTab)
        {
            try
            {
                int currentTab = mTabLayout.getSelectedTabPosition();
                // SwitchTab flips to the other of the two tabs; a position of -1 means nothing is
                // selected and is ignored. The new selection fires the tab listener, which swaps
                // panes and starts a sync.
                if (currentTab > -1)
                {
                    if (currentTab == TAB_INDEX_OFFICE)
                        mTabLayout.getTabAt( TAB_INDEX_MOBILE ).select();
                    else
                        mTabLayout.getTabAt( TAB_INDEX_OFFICE ).select();
                }
            }
            catch (Exception e)
            {
            }
        }

        if (requestType == RequestType.Navigation)
        {
            // Each Navigation case covers its fragment swap with the loading screen. Hiding is
            // posted to the field view, so it is queued behind the commit rather than run at once.
            showLoadingScreen();

            // InitialSyncFragment sends no arguments. It is always replaced by the calendar, with
            // no back-stack entry, so back cannot return to it.
            if (sender instanceof InitialSyncFragment)
            {
                if (requestType == RequestType.Navigation)
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace( R.id.app_main_fragment_container, PlanningCalendarFragment.newInstance(), MAIN_FRAGMENT_TAG );
                    transaction.commit();

                    mViewInTheField.post( new Runnable()
                    {
                        @Override
                        public void run( )
                        {
                            hideLoadingScreen();
                        }
                    } );
                }
            }
            else
            {
                // Senders other than InitialSyncFragment must pass a non-null arguments bundle
                // that holds the target class name.
                String navigationTarget = arguments.getString( RequestTypeArgs.NavigationTargetClassName.toString() );
                // The calendar also replaces the field fragment without a back-stack entry, so it
                // becomes the new root of the field pane.
                if (navigationTarget.equals( PlanningCalendarFragment.class.getName() ))
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    transaction.replace( R.id.app_main_fragment_container, PlanningCalendarFragment.newInstance(), MAIN_FRAGMENT_TAG );
                    transaction.commit();

                    mViewInTheField.post( new Runnable()
                    {
                        @Override
                        public void run( )
                        {
                            hideLoadingScreen();
                        }
                    } );
                }
                else if (navigationTarget.equals( WorkOrderMainFragment.class.toString() ) )
                {
                    // The start option is parsed by enum name from the bundle, and valueOf throws
                    // if the string matches no constant. The work order always opens in the Open
                    // state.
                    long woId = arguments.getLong( IOnWorkOrderAction.WoBundleKeys.RowId.toString() );
                    IOnWorkOrderAction.WoStartOptions options = IOnWorkOrderAction.WoStartOptions.valueOf( arguments.getString( IOnWorkOrderAction.WoBundleKeys.StartOption.toString() ) );
                    WorkOrderMainFragment workOrderFragment = WorkOrderMainFragment.newInstance( woId,
                                                                                                 WorkOrderMainFragment.WorkOrderFragmentState.Open.toString(),
                                                                                                 options);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    transaction.replace( R.id.app_main_fragment_container, workOrderFragment, MAIN_FRAGMENT_TAG);
                    // Unlike the calendar, a work order is pushed onto the back stack under its
                    // simple class name, so back returns to the previous field fragment.
                    transaction.addToBackStack( WorkOrderMainFragment.class.getSimpleName() );
                    transaction.commit();

                    mViewInTheField.post( new Runnable()
                    {
                        @Override
                        public void run( )
                        {
                            hideLoadingScreen();
                        }
                    } );
                }
                else
                {
                    try
                    {
                        Bundle navigationArguments = arguments.getBundle( RequestTypeArgs.NavigationTargetArguments.toString() );
                        // Any other target is built by reflection, so the named class must be a
                        // Fragment with a public no-argument constructor. Optional nested
                        // arguments are handed to it as-is.
                        Class<?> classType = Class.forName( navigationTarget );

                        Fragment fragment = (Fragment) classType.getConstructor().newInstance();
                        if (navigationArguments != null)
                            fragment.setArguments( navigationArguments );

                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        transaction.replace( R.id.app_main_fragment_container, fragment, MAIN_FRAGMENT_TAG );
                        // The entry is named after the full class name, so a NavigationBack
                        // request can later pop to it by that name.
                        transaction.addToBackStack( navigationTarget );
                        transaction.commit();

                        mViewInTheField.post( new Runnable()
                        {
                            @Override
                            public void run( )
                            {
                                hideLoadingScreen();
                            }
                        } );
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (requestType == RequestType.NavigationBack)
        {
            showLoadingScreen();

            // Without a target name, back pops the first non-empty stack: the tagged fragment's
            // child stack, then the activity stack. The activity closes only when both are empty.
            boolean popSuccess = false;
            String navigationTarget = null;
            if (arguments != null)
                navigationTarget = arguments.getString( RequestTypeArgs.NavigationTargetClassName.toString(), null );

            if (navigationTarget == null)
            {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag( MAIN_FRAGMENT_TAG );

                if (fragment != null)
                {
                    FragmentManager childFM = fragment.getChildFragmentManager();
                    if (childFM != null && childFM.getBackStackEntryCount() > 0)
                    {
                        childFM.popBackStack();
                        popSuccess = true;
                    }
                }

                if (!popSuccess && getSupportFragmentManager().getBackStackEntryCount() > 0)
                {
                    getSupportFragmentManager().popBackStack();
                    popSuccess = true;
                }

                if (!popSuccess)
                    finish();
            }
            else
            {
                boolean exclusive = arguments.getBoolean( RequestTypeArgs.NavigationBackExclusiveTargetClassName.toString(), false );
                // With a target name, the activity stack is popped to that named entry. Exclusive
                // true passes 0 and keeps the entry itself; false passes POP_BACK_STACK_INCLUSIVE
                // and removes it too. The names match those given to addToBackStack above.
                getSupportFragmentManager().popBackStack( navigationTarget, exclusive ? 0 : FragmentManager.POP_BACK_STACK_INCLUSIVE );
            }

            // Posted after every back path, including the one that finishes the activity, so the
            // loading screen never stays up after a handled back request.
            mViewInTheField.post( new Runnable()
            {
                @Override
                public void run( )
                {
                    hideLoadingScreen();
                }
            } );
        }
    }

    public void onSyncDataReceived(String message)
    {
        // Only the DataCleanup message, compared ignoring case, triggers the dialog check; all
        // other sync messages are ignored.
        if ("DataCleanup".equalsIgnoreCase(message))
        {
            notifyDataCleanup();
        }
    }

    /**
     * Single listener slot: setting a new listener replaces the previous one, and null stops
     * forwarding.
     */
    private IOnActivityResult mOnActivityResultListener = null;

    @Override
    public void setActivityResultListener( IOnActivityResult listener )
    {
        mOnActivityResultListener = listener;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // super still dispatches results for requests that fragments started; the registered
        // listener then receives every result as well.
        super.onActivityResult( requestCode, resultCode, data );
        if (mOnActivityResultListener != null)
            mOnActivityResultListener.onActivityResult( requestCode, resultCode, data );
    }

    public void showLoadingScreen()
    {
        // Public, so code outside this class can raise the same overlay; the navigation paths
        // above pair each show with a posted hide.
        mLoadingScreen.setVisibility( View.VISIBLE );
    }

    public void hideLoadingScreen()
    {
        mLoadingScreen.setVisibility( View.GONE );
    }
}
