/*
 * Shows a planning calendar as a fixed hour column beside a ViewPager of day pages. Each page
 * draws an hour grid, optional schedule blocks and planning items placed by their start and end
 * times. View state sits in static fields shared by the outer fragment, the adapter, the pages and
 * static listeners, so a second live instance overwrites them. A cached data provider supplies
 * days, rows and lookups; it is started in onResume and stopped on pause, view destruction and
 * destroy. Zoom buttons store a preference and then navigate to a fresh calendar instance, which
 * reads it again.
 */
package com.dalnolia.app.gui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.BinaryDataOp;
import com.dalnolia.app.dao.CalendarOp;
import com.dalnolia.app.dao.ConfigurationInfoOp;
import com.dalnolia.app.dao.CustomerOp;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.ExtStorage;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.MemoOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.RuntimeSettingOp;
import com.dalnolia.app.dao.SurveyOp;
import com.dalnolia.app.dao.UserScheduleOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.planning.PlanWorkOrderFragment;
import com.dalnolia.app.gui.fragments.workOrder.WorkOrderMainFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.interfaces.IFragmentController;
import com.dalnolia.app.gui.interfaces.IOnUserAction;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.app.tasks.SyncDataTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.util.CustomScrollView;
import com.dalnolia.util.CustomViewPager;
import com.dalnolia.util.ScrollViewListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Acts as the IOnUserAction target of its own overlay fragment and as an IFragmentController for
 * its children. It intercepts back-navigation requests to ask for confirmation and forwards every
 * other request to the controller found in onCreateView.
 */
public class PlanningCalendarFragment extends Fragment implements IOnUserAction, IFragmentController {

    /**
     * Argument key read in onCreateView. When true, the calendar uses the read-only preference
     * keys, hides the positive button of the planning details dialog and hides the work-order
     * status icon on items.
     */
    public static final String ARG_CALENDAR_READ_ONLY = "PlanningCalendarFragment.ReadOnly";
    public static final String ARG_CALENDAR_DIALOG_FRAGMENT_ID = "PlanningCalendarFragment.DialogFragmentId";
    /**
     * Shared-preference key for the zoom level of the editable calendar, from 1 to 3. The level is
     * multiplied by mBlockHeight to get the hour row height, so level 2 with a 100 px base gives
     * 200 px rows.
     */
    public static final String CALENDAR_ROW_HEIGHT = "calendarRowHeight";
    public static final String CALENDAR_ROW_HEIGHT_READ_ONLY = "calendarRowHeightReadOnly";
    /**
     * Preference key that selects one day per page when true and mDaysPerViewMax days when false.
     * It defaults to true, so a fresh install opens in day mode.
     */
    public static final String CALENDAR_TOGGLE_MODE_DAY = "calendarToggleModeDay";
    public static final String CALENDAR_TOGGLE_MODE_DAY_READ_ONLY = "calendarToggleModeDayReadOnly";
    /**
     * Preference key for showing user schedule blocks behind the grid. It is read once in onCreate
     * with a default of true.
     */
    public static final String CALENDAR_SHOW_SCHEDULE = "calendarShowSchedule";
    /**
     * Controller that receives navigation requests. It is static so the static click and touch
     * listeners can reach it. It starts empty, so get() returns null and every request is skipped
     * until onCreateView finds a controller.
     */
    private static WeakReference<IFragmentController> mFragmentController = new WeakReference<>(null);
    /**
     * CacheStore key under which one PlanningCalendarDataProvider is kept, so the same provider
     * and its loaded data survive across fragment instances.
     */
    private static final String CALENDAR_CACHED_DATA_PROVIDER = "PlanningCalendarDataProvider";
    /**
     * Child fragment manager of the newest instance, set in onCreateView and again in onResume.
     * The static dialog methods show their dialogs through it.
     */
    private static FragmentManager mSupportFragmentManager;
    private static CustomViewPager mPager;
    /**
     * Minutes covered by one grid row. With 60, the day has 1440 / 60 = 24 rows, and a minute
     * value m becomes the fraction m / 60 of a row.
     */
    private static int mMinutesPerBlock = 60;
    /**
     * Base row height in pixels. The value here is overwritten in onCreate from a dimension
     * resource, and mBlockHeightCurrent holds the base multiplied by the zoom level.
     */
    private static int mBlockHeight = 100;
    private static int mBlockHeightCurrent = 100;
    private static int mDaysPerViewCurrent = 1;
    /**
     * Days shown per page in week mode. onCreate lowers it to 1 when the runtime setting
     * suppresses week view, which makes both modes show a single day.
     */
    private static int mDaysPerViewMax = 5;
    private static int mTimesBarWidth = 75;
    private static int mDaysBarHeight = 170;
    private static int mOffscreenPageLimitCurrent = 1;
    /**
     * Vertical scroll offset shared by the times bar and every page's scroll view. Zero means
     * unset, and onCreateView then computes a start position from the current time.
     */
    private static int mCurrentScrollY = 0;
    private static CustomScrollView mTimesBarScroll;
    /**
     * Page index to restore after the calendar is rebuilt. refreshScreen uses it once and sets it
     * back to null, so later refreshes keep the pager's own position.
     */
    private static Integer mSelectedDayIndex = null;
    /**
     * Time of the last ACTION_DOWN on an empty hour block. ACTION_UP measures the length of the
     * press against it.
     */
    private static Date mTouchDownTime;
    private static Boolean mShowSchedule = false;
    private static String mSelectedText;
    /**
     * Static read-only flag. onCreateView resets it to false and then applies the argument, so
     * each new instance starts editable unless it is told otherwise.
     */
    private static boolean mCalendarReadOnly = false;

    /**
     * Help content for the menu button of the planning details dialog. It is static because the
     * static planning click listener uses it.
     */
    private static HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_PlanningDetailsSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{AppPreferences.getTranslation(R.string.App_PlanningDetailsSettings_Youtube)};
        }
    };

    /**
     * Creates an instance without arguments, so it is editable. Navigation requests pass such
     * instances as the requesting fragment, while the target's arguments travel in the request
     * bundle.
     */
    public static PlanningCalendarFragment newInstance() {
        PlanningCalendarFragment fragment = new PlanningCalendarFragment();
        return fragment;
    }

    /**
     * Help content for the main bar. Title and link switch with the read-only flag at the moment
     * they are requested, not when the listener is built.
     */
    private HelpDialogFragmentListener mMainBarHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public String getYoutubeTitle() {
            if (mCalendarReadOnly) {
                return AppPreferences.getTranslation(R.string.App_MainBarPlanningCalendarSettings_HelpReadOnlyLabel);
            } else {
                return AppPreferences.getTranslation(R.string.App_MainBarPlanningCalendarSettings_HelpLabel);
            }
        }

        @Override
        public String[] getYoutubeLinks() {
            if (mCalendarReadOnly) {
                return new String[]{AppPreferences.getTranslation(R.string.App_MainBarPlanningCalendarSettings_YoutubeReadOnly)};
            } else {
                return new String[]{AppPreferences.getTranslation(R.string.App_MainBarPlanningCalendarSettings_Youtube)};
            }
        }

        @Override
        public Fragment getOptionalController() {
            // Offers a colleagues controller fragment unless the runtime setting suppresses the
            // colleagues view; null means the main bar gets no extra controller.
            if (!RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressViewPlanningColleagues, false)) {
                return PlanningColleaguesControllerFragment.newInstance();
            }
            return null;
        }
    };

    /**
     * Builds the screen in a fixed order: it picks the controller (parent fragment, then context,
     * then activity, keeping the old reference if none matches), applies read-only mode and row
     * height, adds the main bar and overlay, then the hour column. Finally it creates the pager
     * with the current day mode.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set the controller. It can be the parent fragment, the context or the activity.
        if (getParentFragment() instanceof IFragmentController)
            mFragmentController = new WeakReference<IFragmentController>((IFragmentController) getParentFragment());
        else if (getContext() instanceof IFragmentController)
            mFragmentController = new WeakReference<IFragmentController>((IFragmentController) getContext());
        else if (getActivity() instanceof IFragmentController)
            mFragmentController = new WeakReference<IFragmentController>((IFragmentController) getActivity());


        // Reset before the arguments are read so that a flag left by an earlier instance in the
        // static field does not carry over.
        mCalendarReadOnly = false;
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_CALENDAR_READ_ONLY)) {
            mCalendarReadOnly = args.getBoolean(ARG_CALENDAR_READ_ONLY);
        }

        if (!mCalendarReadOnly) {
            mBlockHeightCurrent = mBlockHeight * AppPreferences.sharedPreferences().getInt(CALENDAR_ROW_HEIGHT, 1);
        } else {
            mBlockHeightCurrent = mBlockHeight * AppPreferences.sharedPreferences().getInt(CALENDAR_ROW_HEIGHT_READ_ONLY, 1);
        }
        View rootView = inflater.inflate(R.layout.app_fragment_planning_calendar_main, container, false);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        String mainBarTitle = AppPreferences.getTranslation(R.string.App_Title_PlanningCalendar);
        if (mCalendarReadOnly) {
            mainBarTitle = AppPreferences.getTranslation(R.string.App_Title_PlanningCalendarReadOnly);
        }

        // The main bar gets the read-only flag and the mode-dependent help listener. The overlay
        // gets this fragment, so overlay button callbacks come back through onUserActionExecuted.
        fragmentTransaction.replace(R.id.fragment_calendar_action_bar, MainBarFragment.newInstance(mainBarTitle, null,
                false, mCalendarReadOnly, mMainBarHelpDialogListener));

        fragmentTransaction.replace(R.id.app_main_overlay_container,
                MainOverlayFragment.newInstance(this));
        fragmentTransaction.commit();

        FloatingActionButton addCalendarItemFab = (FloatingActionButton) rootView.findViewById(R.id.fabAddPlanning);
        addCalendarItemFab.setOnClickListener(mFabClickListener);

        // The same runtime setting also decides in buildGrid whether empty hour blocks get the
        // press-to-plan listener, so both ways of creating a planning are hidden together.
        if (RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressCalendarCreateNewPlanning, false, true)) {
            ((FloatingActionButton) rootView.findViewById(R.id.fabAddPlanning)).setVisibility(View.GONE);
        }

        // Start the grid at the current time.
        Date currentDate = new Date();
        int currentHour = currentDate.getHours();
        int currentMin = currentDate.getMinutes();
        // Worked example at 14:35: 14 * 60 + 35 = 875 minutes; 875 / 60 = 14 by integer division;
        // with 100 px rows the grid scrolls to 1400, the top of the 14:00 row.
        int currentHourInMinutes = currentHour * 60 + currentMin;

        // The scroll is computed only when the shared offset is zero. A day/week toggle keeps its
        // saved offset, while an hour zoom sets it to zero so the position is computed again at
        // the new row height.
        if (mCurrentScrollY == 0)
            mCurrentScrollY = (currentHourInMinutes / mMinutesPerBlock) * mBlockHeightCurrent;

        mTimesBarScroll = (CustomScrollView) rootView.findViewById(R.id.timesBarScroll);
        mTimesBar = (LinearLayout) rootView.findViewById(R.id.timesBar);
        mTimesBar.setBackgroundColor(getResources().getColor(R.color.white));

        LinearLayout timesBarCornerBlock = (LinearLayout) rootView.findViewById(R.id.timesBarCornerBlock);
        // The corner block gets the same width as the hour column and the same height as each
        // page's day header, so hour row 0 lines up with grid row 0 of every page.
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(mTimesBarWidth, mDaysBarHeight);
        timesBarCornerBlock.setLayoutParams(headerLayoutParams);
        timesBarCornerBlock.setBackgroundColor(getResources().getColor(R.color.appColorGridHeader));


        ImageView zoomDays = (ImageView) timesBarCornerBlock.findViewById(R.id.zoomDays);
        // The day/week toggle is hidden when week view is suppressed. Otherwise its icon shows the
        // stored mode for the current read-only state.
        if (RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressCalendarWeekView, false)) {
            zoomDays.setVisibility(View.GONE);
        } else {
            zoomDays.setVisibility(View.VISIBLE);
            zoomDays.setClickable(true);

            if (AppPreferences.sharedPreferences().getBoolean(
                    mCalendarReadOnly ? CALENDAR_TOGGLE_MODE_DAY_READ_ONLY : CALENDAR_TOGGLE_MODE_DAY, true))
                zoomDays.setImageResource(R.drawable.app_ic_calendar_toggle_day);
            else
                zoomDays.setImageResource(R.drawable.app_ic_calendar_toggle_week);
            zoomDays.setOnClickListener(mZoomDaysClickListener);
        }

        // Match the height of the timesBarCornerBlock.
        LinearLayout timesBarBottomBlock = (LinearLayout) rootView.findViewById(R.id.timesBarBottomBlock);
        LinearLayout.LayoutParams bottomHeaderLayoutParams = (LinearLayout.LayoutParams) timesBarBottomBlock.getLayoutParams();
        bottomHeaderLayoutParams.width = mTimesBarWidth;

        bottomHeaderLayoutParams.height = mDaysBarHeight;
        // A negative top margin equal to the block's own height pulls it up over the area above it
        // instead of adding space below the hour column.
        bottomHeaderLayoutParams.topMargin = -bottomHeaderLayoutParams.height;
        timesBarBottomBlock.setLayoutParams(bottomHeaderLayoutParams);

        ImageView zoomHours = (ImageView) timesBarBottomBlock.findViewById(R.id.zoomHours);
        zoomHours.setClickable(true);

        String rowHeightKey = mCalendarReadOnly ? CALENDAR_ROW_HEIGHT_READ_ONLY : CALENDAR_ROW_HEIGHT;
        // Stored levels other than 1, 2 or 3 leave the icon from the layout unchanged.
        if (AppPreferences.sharedPreferences().getInt(rowHeightKey, 1) == 1)
            zoomHours.setImageResource(R.drawable.app_ic_calendar_row_height_1);
        else if (AppPreferences.sharedPreferences().getInt(rowHeightKey, 1) == 2)
            zoomHours.setImageResource(R.drawable.app_ic_calendar_row_height_2);
        else if (AppPreferences.sharedPreferences().getInt(rowHeightKey, 1) == 3)
            zoomHours.setImageResource(R.drawable.app_ic_calendar_row_height_3);

        zoomHours.setOnClickListener(mZoomHoursClickListener);
        // Adds 24 hour rows labelled 0 to 23, each with its index as view id. Each row uses
        // mBlockHeightCurrent, the same height as the page grid, so labels stay aligned with the
        // hour blocks.
        for (int i = 0; i <= (1440 / mMinutesPerBlock) - 1; i++) {
            ViewGroup.LayoutParams layoutParams;
            LinearLayout block = new LinearLayout(getActivity());
            layoutParams = new LinearLayout.LayoutParams(mTimesBarWidth, mBlockHeightCurrent);
            block.setBackgroundResource(R.drawable.calendar_border);
            TextView hourText = new TextView(getActivity());

            // getDimension returns pixels, while the one-argument setTextSize expects scaled
            // pixels, so dividing by the display density converts the value back before it is
            // applied.
            hourText.setTextSize(getResources().getDimension(R.dimen.app_font_size) / getResources().getDisplayMetrics().density);
            hourText.setText(String.valueOf(i));

            block.setId(i);
            block.addView(hourText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mTimesBar.addView(block, layoutParams);
        }

        // Reads the same preference as the toggle icon above, so the pager layout and the icon
        // always agree on the mode.
        boolean calendarToggleModeDay = (
                mCalendarReadOnly ? AppPreferences.sharedPreferences().getBoolean(CALENDAR_TOGGLE_MODE_DAY_READ_ONLY, true) : AppPreferences.sharedPreferences().getBoolean(CALENDAR_TOGGLE_MODE_DAY, true)
        );

        // Day mode shows one day with two pages kept off screen on each side. Week mode shows
        // mDaysPerViewMax days and keeps that many pages off screen, so neighbouring days are
        // ready when the user swipes.
        if (calendarToggleModeDay) {
            mOffscreenPageLimitCurrent = 2;
            mDaysPerViewCurrent = 1;
        } else {
            mDaysPerViewCurrent = mDaysPerViewMax;
            mOffscreenPageLimitCurrent = mDaysPerViewCurrent;
        }

        mSupportFragmentManager = getChildFragmentManager();
        // The adapter remembers the days per view it was built with. refreshScreen compares that
        // value with mDaysPerViewCurrent to decide between a new adapter and a plain refresh.
        mDayAdapter = new FragmentAdapter(mSupportFragmentManager, mDaysPerViewCurrent);
        mPager = (CustomViewPager) rootView.findViewById(R.id.pager);
        mPager.setAdapter(mDayAdapter);
        mPager.setOffscreenPageLimit(mOffscreenPageLimitCurrent);
        // Opens on today's index from the provider; getDataProvider also restarts the cached
        // provider if it is stopped.
        mPager.setCurrentItem(getDataProvider().getIndexOfDate(DateOp.getTODAY()), false);

        if (RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressCalendarWeekView, false, true)) {
            mPager.setPagingDisabled();
        }

        // In read-only mode, the hour column and the pager both get a bottom margin of the corner
        // radius. The existing LayoutParams objects are changed in place, so the margins apply at
        // the next layout pass.
        if (mCalendarReadOnly) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTimesBarScroll.getLayoutParams();
            params.bottomMargin = (int) getResources().getDimension(R.dimen.app_layout_corner_radius);
            ViewGroup.MarginLayoutParams pagerParams = (ViewGroup.MarginLayoutParams) mPager.getLayoutParams();
            pagerParams.bottomMargin = (int) getResources().getDimension(R.dimen.app_layout_corner_radius);
        }

        return rootView;
    }

    /**
     * The host activity must be a MainActivity, because the cast fails with a ClassCastException
     * for any other host.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hide the activity's loading screen once the view has been created.
        ((MainActivity) getActivity()).hideLoadingScreen();
    }

    /**
     * Replaced by refreshScreen when the days per view change, because an adapter's page width is
     * fixed when it is built.
     */
    private FragmentAdapter mDayAdapter;


    /**
     * Runs before onCreateView. It resets the mode to one day with an off-screen limit of 2, which
     * onCreateView then overrides from preferences. It also loads the pixel sizes and the
     * show-schedule preference.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressCalendarWeekView, false, true)){
            mDaysPerViewMax = 1;
        }

        mDaysPerViewCurrent = 1;
        mOffscreenPageLimitCurrent = 2;

        mBlockHeight = (int) getResources().getDimension(R.dimen.calendar_block_height);
        mTimesBarWidth = (int) getResources().getDimension(R.dimen.calendar_times_bar_width);
        mDaysBarHeight = (int) getResources().getDimension(R.dimen.app_calendar_days_bar_height);

        mShowSchedule = AppPreferences.sharedPreferences().getBoolean(CALENDAR_SHOW_SCHEDULE, true);
    }

    /**
     * Creates one CalendarFragment per provider day index and keeps every visible page's vertical
     * scroll in step with the hour column through the shared static offset.
     */
    public static class FragmentAdapter extends FragmentStatePagerAdapter {

        int mDaysPerView = 1;

        public int getDaysPerView() {
            return mDaysPerView;
        }

        public FragmentAdapter(FragmentManager fm, int daysPerView) {
            super(fm);
            this.mDaysPerView = daysPerView;
        }

        @Override
        public float getPageWidth(int position) {

            // Each page takes 1 / days-per-view of the pager width; with 5 days every page is 0.2
            // wide, so five days fit side by side.
            float f = 1f / (float) mDaysPerView;
            return (f);
        }

        /**
         * Before the pager adds or removes pages, each existing page is scrolled to the shared
         * offset. Every pager child must contain a CustomScrollView with the scrollView id, or the
         * cast or the scrollTo call fails.
         */
        @Override
        public void startUpdate(ViewGroup container) {

            super.startUpdate(container);


            // Update scroll position.
            for (int i = 0; i < container.getChildCount(); i++) {
                CustomScrollView l = (CustomScrollView) container.getChildAt(i).findViewById(R.id.scrollView);
                l.scrollTo(0, mCurrentScrollY);
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);

            // The scroll views are collected after each update. Each gets the shared listener and
            // has its overflow arrows refreshed, and the hour column gets a new listener that
            // moves exactly this set of pages. Pages added later are included at the next
            // finishUpdate.
            final List<CustomScrollView> scrollViews = new ArrayList<CustomScrollView>();

            for (int i = 0; i < container.getChildCount(); i++) {
                CustomScrollView l = (CustomScrollView) container.getChildAt(i).findViewById(R.id.scrollView);
                scrollViews.add(l);
            }

            for (int i = 0; i < scrollViews.size(); i++) {
                CustomScrollView scrollView = scrollViews.get(i);

                scrollView.setScrollViewListener(mScrollViewListener);
                checkScrollViewOverflow(scrollView, mCurrentScrollY);
            }

            // Scrolling the hour column stores the offset and moves each page. A page's own
            // listener then moves the hour column back to the same offset, and View.scrollTo
            // reports no change when the offset is already equal, so the calls stop there.
            mTimesBarScroll.setScrollViewListener(new ScrollViewListener() {
                @Override
                public void onScrollChanged(CustomScrollView scrollView, int l, int t, int oldl, int oldt) {
                    mCurrentScrollY = t;
                    for (int i = 0; i < scrollViews.size(); i++) {
                        CustomScrollView l1 = scrollViews.get(i);
                        l1.scrollTo(l, mCurrentScrollY);
                    }
                }
            });

            // Set scroll position for times bar.
            mTimesBarScroll.scrollTo(0, mCurrentScrollY);
        }

        @Override
        public Fragment getItem(int i) {
            // The position is passed on as the day index, and the page turns it into a date
            // through the provider.
            return CalendarFragment.newInstance(i);
        }

        @Override
        public int getCount() {
            return getDataProvider().getDayCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged in refreshScreen discard and recreate every
            // page, so each day reloads its rows.
            return POSITION_NONE;
        }
    }

    /**
     * Synchronized lazy lookup of the provider in CacheStore. A newly created provider is stored
     * without an explicit start call here, while an existing one that was stopped is restarted, so
     * any page calling this after onPause starts it again.
     */
    private static synchronized PlanningCalendarDataProvider getDataProvider() {
        PlanningCalendarDataProvider dataProvider = (PlanningCalendarDataProvider) CacheStore.get(CALENDAR_CACHED_DATA_PROVIDER);
        if (dataProvider == null) {
            dataProvider = new PlanningCalendarDataProvider();
            CacheStore.set(CALENDAR_CACHED_DATA_PROVIDER, dataProvider);
        } else if (!dataProvider.isRunning()) {
            dataProvider.start();
        }
        return dataProvider;
    }

    /**
     * One page of the pager for a single day. onCreate turns the index into mDay and loads that
     * day's rows. onCreateView draws the empty grid at once and binds items later. A local
     * broadcast for its own date reloads and redraws it.
     */
    public static class CalendarFragment extends Fragment {

        private Calendar mDay;
        private int mDayIndex;
        private View mView;
        private ViewGroup mViewGroup;
        /**
         * Null until onCreate loads it. dataBind draws no items while it is null or empty.
         */
        private List<CalendarOp.RowData> mDataSource = null;

        /**
         * Stores the index under "index", which onCreate reads back.
         */
        static CalendarFragment newInstance(int i) {

            CalendarFragment f = new CalendarFragment();
            // Supply index input as an argument.
            Bundle args = new Bundle();
            args.putInt("index", i);
            f.setArguments(args);
            return f;
        }

        /**
         * The flag stops a second registration when both onResume and the delayed runnable in
         * onCreateView try to register.
         */
        private void registerReceiver() {
            if (mIsRegistered)
                return;
            mIsRegistered = true;
            LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(mMessageReceiver, new IntentFilter("calendar_refresh"));
        }

        private void unregisterReceiver() {
            mIsRegistered = false;
            LocalBroadcastManager.getInstance(AppContext.getContext()).unregisterReceiver(mMessageReceiver);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments the page falls back to index 1.
            mDayIndex = getArguments() != null ? getArguments().getInt("index") : 1;

            mDay = Calendar.getInstance();
            mDay.setTime(getDataProvider().getDayAtIndex(mDayIndex));
            // Rows are keyed by the day's short date string. The delayed runnable in onCreateView
            // loads them again before the first bind.
            mDataSource = getDataProvider().loadData(DateOp.toShortString(mDay.getTime()));
        }

        /**
         * The refresh receiver is registered only while the page is resumed, so broadcasts never
         * redraw a paused page.
         */
        @Override
        public void onPause() {
            unregisterReceiver();
            super.onPause();
        }

        @Override
        public void onResume() {
            registerReceiver();
            super.onResume();
        }

        /**
         * Rebuilds the grid and every item, because all widths come from the current display width
         * divided by days and columns.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            dataBind();
            super.onConfigurationChanged(newConfig);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            Log.i(PlanningCalendarFragment.class.getSimpleName(), "onCreateView start - " + DateOp.toShortString(this.mDay.getTime()));

            mView = inflater.inflate(R.layout.app_calendar_fragment_pager_list, container, false);
            this.mViewGroup = container;
            LinearLayout textView = (LinearLayout) mView.findViewById(R.id.text);

            // The header height equals the corner block of the hour column, so the hour rows below
            // line up across the column and the pages.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    mDaysBarHeight);

            textView.setLayoutParams(params);
            textView.setTag(R.string.calendarDayIndex, mDayIndex);

            if (mDayIndex == 0) {
                textView.setBackgroundColor(getResources().getColor(R.color.appColorGridHeader));
            } else {
                textView.setBackgroundColor(getResources().getColor(R.color.appColorGridHeader));
            }
            TextView tvDay = (TextView) mView.findViewById(R.id.day);
            tvDay.setText(DateOp.uiDayOfTheWeekShort(mDay.getTime(), AppPreferences.AppCultureInfo()));

            TextView tvDate = (TextView) mView.findViewById(R.id.date);
            tvDate.setText(DateOp.uiFormatDateWithDayAndMonth(mDay.getTime(), AppPreferences.AppCultureInfo()));
            // The empty grid is drawn at once. The runnable reloads and binds the data 500 ms
            // later, with dataBind(false) because the grid already exists. It binds only when
            // there is at least one row, and registers the receiver only on a page still resumed.
            buildGrid();

            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDataSource = getDataProvider().loadData(DateOp.toShortString(mDay.getTime()));
                    if (isResumed())
                        registerReceiver();
                    if (mDataSource != null && !mDataSource.isEmpty())
                        dataBind(false);
                }
            }, 500);

            Log.i(PlanningCalendarFragment.class.getSimpleName(), "onCreateView end - " + DateOp.toShortString(this.mDay.getTime()));
            return mView;
        }

        /**
         * Clears the day layout and first adds schedule rectangles, then the 24 hour blocks, so
         * the blocks are drawn over the schedule colours. Each hour block is placed below the
         * previous one through a BELOW rule.
         */
        private void buildGrid() {
            RelativeLayout layout = (RelativeLayout) mView.findViewById(R.id.dayLayout);
            layout.removeAllViews();
            layout.setBackgroundColor(Color.WHITE);

            if (mShowSchedule) {
                List<UserScheduleOp.RowData> lstSchedule = getDataProvider().getSchedule(DateOp.toShortString(mDay.getTime()));
                // First pass: notes whether the logged-in user has an own standard-work-week row.
                // If so, the general rows with user id 0 that are part of the standard week are
                // skipped, and the user's own rows replace them.
                boolean addedWorkingSchema = false;
                for (UserScheduleOp.RowData row : lstSchedule) {
                    if (row.getIsPartOfStandardWorkWeek() && row.getUserId() == AppPreferences.getLoggedInUserId()) {
                        addedWorkingSchema = true;
                    }
                }
                for (UserScheduleOp.RowData row : lstSchedule) {
                    if ((row.getUserId() == 0 || row.getUserId() == AppPreferences.getLoggedInUserId()) &&
                            !(row.getUserId() == 0 && row.getIsPartOfStandardWorkWeek() && addedWorkingSchema == true)) {
                        RelativeLayout scheduleLayout = new RelativeLayout(AppContext.getContext());
                        // Color.parseColor throws IllegalArgumentException for a string it cannot
                        // parse, so every schedule row needs a valid colour.
                        int color = Color.parseColor(row.getColor());
                        scheduleLayout.setBackgroundColor(color);
                        // Only reasons longer than two characters are shown, centred in the
                        // rectangle.
                        if (row.getReasonWhyUnavailable().length() > 2) {
                            TextView tv = new TextView(getContext());
                            tv.setText(row.getReasonWhyUnavailable());
                            scheduleLayout.addView(tv);
                            RelativeLayout.LayoutParams scheduleLayoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
                            scheduleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            tv.setLayoutParams(scheduleLayoutParams);
                        }
                        Date dateFrom = DateOp.getDateValue(row.getDateFrom());
                        Date dateTo = DateOp.getDateValue(row.getDateTo());
                        float minuteCorrectionStart = 0;
                        float minuteCorrectionEnd = 0;
                        // Worked example from 08:30 to 17:15 with 60-minute, 100 px rows: the
                        // start fraction is 1 / (60 / 30) = 0.5, so y = 8.5 * 100 = 850. The end
                        // fraction is 0.25, giving 1725, so the height is 875.
                        if (dateFrom.getMinutes() > 0) {
                            minuteCorrectionStart = (1 / ((float) mMinutesPerBlock / dateFrom.getMinutes()));
                        }
                        if (dateTo.getMinutes() > 0) {
                            minuteCorrectionEnd = (1 / ((float) mMinutesPerBlock / dateTo.getMinutes()));
                        }
                        int y = (int) ((dateFrom.getHours() + minuteCorrectionStart) * mBlockHeightCurrent);
                        int destHeight = (int) ((dateTo.getHours() + minuteCorrectionEnd) * mBlockHeightCurrent) - y;
                        int displaywidth = 0;
                        try {
                            WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
                            Display display = wm.getDefaultDisplay();
                            displaywidth = display.getWidth();
                        } catch (Exception ex) {
                            LogHelper.LogError("CalendarFragment.dataBind error when getting display width.", ex);
                        }
                        // Worked example: a 1080 px display minus a 75 px hour column leaves 1005
                        // px. In week mode with 5 days each rectangle is 201 px wide; in day mode
                        // it uses all 1005 px.
                        int destWidth = (displaywidth - mTimesBarWidth) / (mDaysPerViewCurrent);
                        RelativeLayout.LayoutParams scheduleLayoutParams = new RelativeLayout.LayoutParams(destWidth, destHeight);
                        scheduleLayoutParams.setMargins(0, y, 0, 0);
                        scheduleLayout.setLayoutParams(scheduleLayoutParams);
                        layout.addView(scheduleLayout, scheduleLayoutParams);
                    }
                }
            }

            // Index of the last schedule view, or -1 when none was added. Hour block i is then
            // found at arrayLength + i. For example, with two schedule views arrayLength is 1, and
            // block 1 goes below child 2, which is block 0.
            int arrayLength = layout.getChildCount() - 1;

            for (int i = 0; i <= (1440 / mMinutesPerBlock) - 1; i++) {
                LinearLayout block = new LinearLayout(getContext());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        mBlockHeightCurrent);
                block.setBackgroundResource(R.drawable.calendar_border);
                // Keyed tags that the empty-spot touch listener reads to work out the date and
                // hour. Keyed tags leave the plain getTag() null, which the overflow check relies
                // on.
                block.setTag(R.string.calendarBlockIndex, i);
                block.setTag(R.string.calendarDayIndex, mDayIndex);

                if (!RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.MASuppressCalendarCreateNewPlanning, false, true)) {
                    block.setOnTouchListener(mEmptySpotTouchListener);
                }

                if (i > 0) {
                    layoutParams.addRule(RelativeLayout.BELOW, layout.getChildAt(arrayLength + i).getId());
                }

                // The id is generated before the block is added, so the next block's BELOW rule
                // can refer to it.
                block.setId(View.generateViewId());
                layout.addView(block, layoutParams);
            }
        }

        /**
         * Full redraw: rebuilds the grid and then draws the items.
         */
        public void dataBind() {
            dataBind(true);
        }

        /**
         * Returns at once when detached. Otherwise it optionally rebuilds the grid, stops when
         * there are no rows, reads the custom content format and then inflates and places one item
         * view per row.
         */
        public void dataBind(boolean buildGrid) {

            if (getActivity() == null)
                return;

            Log.i(PlanningCalendarFragment.class.getSimpleName(), "dataBind start - " + DateOp.toShortString(this.mDay.getTime()));

            if (buildGrid) {
                buildGrid();
            }

            RelativeLayout layout = (RelativeLayout) mView.findViewById(R.id.dayLayout);
            if (mDataSource == null || mDataSource.isEmpty()) {
                // Nothing to do
                Log.i(PlanningCalendarFragment.class.getSimpleName(), "dataBind end - " + DateOp.toShortString(this.mDay.getTime()));
                return;
            }

            // A stored value of "''" is treated like no value. Custom content is used only when
            // the parsed format has at least one row; otherwise the default address, name,
            // identification and description fields are filled.
            RuntimeSettingOp.RowData row = RuntimeSettingOp.getRow(RuntimeSettingOp.RuntimeSettingKeys.PlanBoardContentRectangle);
            String tempXmlString = "";
            if (row != null && row.getRowId() > 0 && !row.getValue().equals("''"))
                tempXmlString = row.getValue();
            RuntimeSettingOp.PlanBoardFormat format = RuntimeSettingOp.PlanBoardFormat.fromXmlString(tempXmlString);

            boolean custom = false;
            if (format != null && format.getRows().size() > 0)
                custom = true;


            if (custom) {
                // Check which joins we need for calculating the work orders.
                boolean addCustomer = false;
                boolean addLocation = false;
                for (RuntimeSettingOp.PlanBoardFormatRow r : format.getRows()) {
                    if (r.getTable().equalsIgnoreCase("Location")) {
                        if (addCustomer) break;
                        addLocation = true;
                    } else if (r.getTable().equalsIgnoreCase("Customer")) {
                        if (addLocation) break;
                        addCustomer = true;
                    }
                }
            }

            for (CalendarOp.RowData data : mDataSource) {

                // Handle the layout of the columns.
                int x;
                int y;
                int destWidth;
                int destHeight;
                int displaywidth = 0;
                // Overlapping items share the width in columns. Day mode allows up to 10 columns
                // and multi-day mode up to 4. Rows whose column index is at or past the limit are
                // not drawn, and the column count is the overlap count capped at that limit.
                int overlapping = data.getOverlappingCounter();
                int cols = 10;
                int colsTemp = cols;
                int colsAllowed = 0;

                if (1 == mDaysPerViewCurrent) {
                    colsAllowed = 10;
                    if (data.getColumnIndex() < colsAllowed) {
                        colsTemp = cols = overlapping > colsAllowed ? colsAllowed : overlapping;
                    } else {
                        //overflow
                        continue;
                    }
                } else {
                    colsAllowed = 4;
                    if (data.getColumnIndex() < colsAllowed) {
                        colsTemp = cols = overlapping > colsAllowed ? colsAllowed : overlapping;
                    } else {
                        //overflow
                        continue;
                    }
                }

                try {
                    WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    displaywidth = display.getWidth();
                } catch (Exception ex) {
                    LogHelper.LogError("CalendarFragment.dataBind error when getting display width.", ex);
                }

                // Minutes become a fraction of a row as in buildGrid; for example, a start at
                // 09:45 gives 9.75 rows, or 975 px with 100 px rows.
                float minuteCorrectionStart = 0;
                float minuteCorrectionEnd = 0;
                if (data.getPlannedStart().getMinutes() > 0) {
                    minuteCorrectionStart = (1 / ((float) mMinutesPerBlock / data.getPlannedStart().getMinutes()));
                }
                if (data.getPlannedEnd().getMinutes() > 0) {
                    minuteCorrectionEnd = (1 / ((float) mMinutesPerBlock / data.getPlannedEnd().getMinutes()));
                }
                // Only the day of the month is compared. A planning that started on another day is
                // drawn from the top of the grid, and one ending on another day runs down to the
                // bottom of row 24.
                if (data.getPlannedStart().getDate() == mDay.getTime().getDate()) {
                    y = (int) ((data.getPlannedStart().getHours() + minuteCorrectionStart) * mBlockHeightCurrent);
                } else {
                    y = 0;
                }
                if (data.getPlannedEnd().getDate() == mDay.getTime().getDate()) {
                    int planningEndOnCurrentDay = (int) ((data.getPlannedEnd().getHours() + minuteCorrectionEnd) * mBlockHeightCurrent);
                    destHeight = planningEndOnCurrentDay - y;
                } else {
                    int planningEndOnNextDays = mBlockHeightCurrent * 24;
                    destHeight = planningEndOnNextDays - y;
                }
                // Worked example: 1005 px in day mode with 3 columns gives 335 px per column.
                // Column index 1 starts at the layout's left plus 335, and a width quota of 2
                // makes the item 670 px wide.
                destWidth = (displaywidth - mTimesBarWidth) / mDaysPerViewCurrent;
                destWidth = destWidth / (colsTemp);
                x = layout.getLeft() + (destWidth * data.getColumnIndex());
                destWidth = destWidth * data.getWidthQuota();

                RelativeLayout book = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.app_calendar_item, mViewGroup, false);

                WorkOrderOp.RowData workOrderRow = getDataProvider().getWorkOrder(data.getWorkOrderId());

                //Background
                GradientDrawable bgShape = (GradientDrawable) getResources().getDrawable(R.drawable.calendar_background);

                boolean isFinished = false;

                // Colour rule: a Planning memo set to the not-worked status gives yellow and
                // counts as finished. Otherwise a non-zero reported-finished user gives grey, and
                // everything else is green.
                MemoOp.RowData memoRow = MemoOp.getRow("Planning", String.valueOf(data.getPlanningId()), "WorkOrderStatus");

                if (memoRow != null && memoRow.getMemoValue() != null && memoRow.getMemoValue().equals(PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder.toString())) {
                    bgShape.setColor(getResources().getColor(R.color.calendarPlanningYellow));
                    book.setBackgroundDrawable(bgShape);
                    isFinished = true;
                } else if (workOrderRow.getReportedFinishedUserId() != 0) {
                    bgShape.setColor(getResources().getColor(R.color.calendarPlanningGrey));
                    book.setBackgroundDrawable(bgShape);
                } else {
                    bgShape.setColor(getResources().getColor(R.color.appCalendarPlanningGreen));
                    book.setBackgroundDrawable(bgShape);
                }

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(destWidth, destHeight);
                layoutParams.setMargins(x, y, 0, 0);

                // The default fields are made invisible rather than gone, so they keep their place
                // in the item layout while the custom text view shows the composed content.
                if (custom) {
                    // Hide the defaults.
                    ((TextView) book.findViewById(R.id.defaultAddress)).setVisibility(View.INVISIBLE);
                    ((TextView) book.findViewById(R.id.defaultAddressName)).setVisibility(View.INVISIBLE);
                    ((TextView) book.findViewById(R.id.defaultIdentification)).setVisibility(View.INVISIBLE);
                    ((TextView) book.findViewById(R.id.defaultDescription)).setVisibility(View.INVISIBLE);

                    TextView template = (TextView) book.findViewById(R.id.customPlanningContent);

                    template.setVisibility(View.VISIBLE);

                    LocationOp.RowData location = getDataProvider().getLocation(data.getLocationId());
                    template.setText(customPlanBoardContent(format, workOrderRow, location, getDataProvider().getCustomer(location.getCustomerId())));

                } else {

                    StringBuilder address = new StringBuilder();
                    address.append(data.getLocationCity()).append(", ");

                    // The zip code is added only when it is non-empty and not "''", giving the
                    // form city, comma, optional zip, then street address.
                    if (data.getLocationZipCode().length() > 0 && !data.getLocationZipCode().equalsIgnoreCase("''"))
                        address.append(data.getLocationZipCode()).append(" ");

                    address.append(data.getLocationAddress());

                    ((TextView) book.findViewById(R.id.defaultAddress)).setText(address.toString());

                    TextView tvLocationName = (TextView) book.findViewById(R.id.defaultAddressName);

                    // The customer name row is shown only when the customer is not empty and has a
                    // non-blank name; otherwise the row stays gone.
                    if (tvLocationName != null) {
                        tvLocationName.setVisibility(View.GONE);
                        LocationOp.RowData location = getDataProvider().getLocation(data.getLocationId());
                        CustomerOp.RowData customer = getDataProvider().getCustomer(location.getCustomerId());
                        if (!customer.getIsEmpty() && customer.getName().length() > 0) {
                            tvLocationName.setVisibility(View.VISIBLE);
                            tvLocationName.setText(customer.getName());
                        }
                    }

                    ((TextView) book.findViewById(R.id.defaultIdentification)).setText(data.getWorkOrderIdentification());
                    ((TextView) book.findViewById(R.id.defaultDescription)).setText(data.getWorkDescription());
                }

                ImageView ivWorkOrderIcon = (ImageView) book.findViewById(R.id.ivWorkOrderIcon);
                if (!mCalendarReadOnly) {
                    // The status icon is shown only in the editable calendar, for items not marked
                    // not-worked whose memo actions text contains the translated finished label.
                    // It shows the survey image when at least one mandatory, uncompleted survey
                    // with questions exists, and the finished image otherwise.
                    if (isFinished || !WorkOrderOp.getMemoActionsText(workOrderRow.getRowId()).contains(AppPreferences.getTranslation("FinishedWorkOrder"))) {
                        ivWorkOrderIcon.setVisibility(View.GONE);
                    } else {
                        boolean hasSurveys = false;
                        int mandatorySurveyCount = 0;
                        List<RowIdOp.RowData> lstSurveyRowIds = SurveyOp.getRowIdList(workOrderRow.getRowId());
                        for (RowIdOp.RowData surveyRowIdRow : lstSurveyRowIds) {
                            SurveyOp.RowData surveyRow = SurveyOp.getRow(surveyRowIdRow.getRowId());
                            if (surveyRow.getIsMandatory() && !surveyRow.getIsCompleted() && surveyRow.getNoQuestions() > 0) {
                                mandatorySurveyCount += 1;
                                hasSurveys = true;
                            }
                        }
                        ivWorkOrderIcon.setVisibility(View.VISIBLE);

                        if (hasSurveys) {
                            ivWorkOrderIcon.setImageDrawable(getResources().getDrawable(R.drawable.mo_survey_small));
                        } else {
                            ivWorkOrderIcon.setImageDrawable(getResources().getDrawable(R.drawable.mo_work_finished_small));
                        }
                    }
                } else {
                    ivWorkOrderIcon.setVisibility(View.GONE);
                }

                ImageView ivManualStatusIcon = (ImageView) book.findViewById(R.id.ivManualStatusIcon);
                // Every ManualStatus configuration row whose sort order equals the work order's
                // manual status sets the icon from its stored bitmap, so the last matching row
                // that has a bitmap wins. Without a match the icon keeps its layout default.
                if (workOrderRow.getManualStatus() == null || workOrderRow.getManualStatus().isEmpty()) {
                    ivManualStatusIcon.setVisibility(View.GONE);
                } else {
                    List<RowIdOp.RowData> lstStatusRowIds = ConfigurationInfoOp.getRowIdList("ManualStatus");
                    for (RowIdOp.RowData configInfoRowIdData : lstStatusRowIds) {
                        ConfigurationInfoOp.RowData configInfoRow = ConfigurationInfoOp.getRow(configInfoRowIdData.getRowId());
                        String sortOrder = configInfoRow.getSortOrder();
                        if (sortOrder.equals(workOrderRow.getManualStatus())) {
                            Bitmap bitmap = BinaryDataOp.getRow("ConfigurationInfo", configInfoRow.getRowId()).getBinaryContent();
                            if (bitmap != null) {
                                ivManualStatusIcon.setVisibility(View.VISIBLE);
                                ivManualStatusIcon.setImageBitmap(bitmap);
                            }
                        }
                    }
                }

                // The planning id is kept as the plain tag. The click listener reads it back as a
                // long, and the overflow check counts only views that carry such a tag.
                book.setTag(data.getPlanningId());
                book.setOnClickListener(mPlanningClickListener);
                layout.addView(book, layoutParams);
            }

            Log.i(PlanningCalendarFragment.class.getSimpleName(), "dataBind end - " + DateOp.toShortString(this.mDay.getTime()));
        }

        /**
         * Builds the custom item text by walking the format rows in order. A row without a table
         * adds its literal value; other rows add the named field from the work order, location or
         * customer, with "''" treated as empty. Unknown field names add nothing, and each row
         * marked for a new line adds one.
         */
        private String customPlanBoardContent(RuntimeSettingOp.PlanBoardFormat format, WorkOrderOp.RowData workOrderRow,
                                              LocationOp.RowData locationRow, CustomerOp.RowData customerRow) {

            StringBuilder final_line = new StringBuilder("");

            for (RuntimeSettingOp.PlanBoardFormatRow row : format.getRows()) {
                if (TextUtils.isEmpty(row.getTable())) {
                    final_line.append(row.getValue());
                } else if (workOrderRow != null && workOrderRow.getRowId() > 0) {
                    if (row.getTable().equals("WorkOrder")) {
                        switch (row.getValue()) {
                            case "Identification":
                                final_line.append(workOrderRow.getIdentification().equals("''") ? "" : workOrderRow.getIdentification());
                                break;
                            case "IdentificationUsedByClient":
                                final_line.append(workOrderRow.getIdentificationUsedByClient().equals("''") ? "" : workOrderRow.getIdentificationUsedByClient());
                                break;
                            case "ExtraPhoneNumber":
                                final_line.append(workOrderRow.getExtraPhoneNumber().equals("''") ? "" : workOrderRow.getExtraPhoneNumber());
                                break;
                            case "WorkDescription":
                                final_line.append(workOrderRow.getWorkDescription().equals("''") ? "" : workOrderRow.getWorkDescription());
                                break;
                        }

                    } else if (row.getTable().equals("Location")) {
                        // Location fields come from the work order's copied location columns,
                        // except the e-mail address, which needs the separate location row.
                        switch (row.getValue()) {
                            case "Identification":
                                final_line.append(workOrderRow.getLocationIdentification().equals("''") ? "" : workOrderRow.getLocationIdentification());
                                break;
                            case "Name":
                                final_line.append(workOrderRow.getLocationName().equals("''") ? "" : workOrderRow.getLocationName());
                                break;
                            case "Address":
                                final_line.append(workOrderRow.getLocationAddress().equals("''") ? "" : workOrderRow.getLocationAddress());
                                break;
                            case "City":
                                final_line.append(workOrderRow.getLocationCity().equals("''") ? "" : workOrderRow.getLocationCity());
                                break;
                            case "Zipcode":
                                final_line.append(workOrderRow.getLocationZipCode().equals("''") ? "" : workOrderRow.getLocationZipCode());
                                break;
                            case "PhoneNumber":
                                final_line.append(workOrderRow.getLocationPhoneNumber().equals("''") ? "" : workOrderRow.getLocationPhoneNumber());
                                break;
                            case "EmailAddress":
                                if (locationRow != null && locationRow.getRowId() > 0) {
                                    final_line.append(locationRow.getEmailAddress().equals("''") ? "" : locationRow.getEmailAddress());
                                }
                                break;
                        }
                    } else if (row.getTable().equals("Customer")) {
                        if (customerRow != null && customerRow.getRowId() > 0) {
                            switch (row.getValue()) {
                                case "Identification":
                                    final_line.append(customerRow.getIdentification().equals("''") ? "" : customerRow.getIdentification());
                                    break;
                                case "Name":
                                    final_line.append(customerRow.getName().equals("''") ? "" : customerRow.getName());
                                    break;
                                case "Address":
                                    final_line.append(customerRow.getAddress().equals("''") ? "" : customerRow.getAddress());
                                    break;
                                case "City":
                                    final_line.append(customerRow.getCity().equals("''") ? "" : customerRow.getCity());
                                    break;
                                case "Zipcode":
                                    final_line.append(customerRow.getZipcode().equals("''") ? "" : customerRow.getZipcode());
                                    break;
                                case "PhoneNumber":
                                    final_line.append(customerRow.getPhoneNumber().equals("''") ? "" : customerRow.getPhoneNumber());
                                    break;
                                case "EmailWorkOrderAddress":
                                    final_line.append(customerRow.getEmailWorkOrderAddress().equals("''") ? "" : customerRow.getEmailWorkOrderAddress());
                                    break;
                            }
                        }

                    } else if (row.getTable().equals(ExtStorageTable.WorkOrderExtStorage.toString())) {
                        // For extended-storage tables, the value of the first entry whose key
                        // equals the row's value is appended; when no key matches, nothing is
                        // added.
                        ExtStorage workOrderExtStorage = workOrderRow.getRowExtStorage();
                        if (workOrderExtStorage != null && workOrderExtStorage.hasMAData()) {
                            for (Map.Entry<String, String> entry : workOrderExtStorage.getUIMaData().entrySet()) {
                                if (entry.getKey().equals(row.getValue())) {
                                    final_line.append(entry.getValue());
                                    break;
                                }
                            }
                        }
                    } else if (row.getTable().equals(ExtStorageTable.LocationExtStorage.toString())) {
                        ExtStorage locationRowExtStorage = locationRow.getRowExtStorage();
                        if (locationRowExtStorage != null && locationRowExtStorage.hasMAData()) {
                            for (Map.Entry<String, String> entry : locationRowExtStorage.getUIMaData().entrySet()) {
                                if (entry.getKey().equals(row.getValue())) {
                                    final_line.append(entry.getValue());
                                    break;
                                }
                            }
                        }
                    } else if (row.getTable().equals(ExtStorageTable.CustomerExtStorage.toString())) {
                        ExtStorage customerRowExtStorage = customerRow.getRowExtStorage();
                        if (customerRowExtStorage != null && customerRowExtStorage.hasMAData()) {
                            for (Map.Entry<String, String> entry : customerRowExtStorage.getUIMaData().entrySet()) {
                                if (entry.getKey().equals(row.getValue())) {
                                    final_line.append(entry.getValue());
                                    break;
                                }
                            }
                        }
                    }
                }
                if (row.getNewLine()) {
                    final_line.append('\n');
                }

            }

            return final_line.toString();
        }

        boolean mIsRegistered = false;
        /**
         * Reloads and fully redraws only when the broadcast's "DAY" extra equals this page's short
         * date string. Other pages ignore the same broadcast, and a page that is not added ignores
         * it as well.
         */
        private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                if (!isAdded())
                    return;

                Bundle b = intent.getExtras();
                String day = b.getString("DAY");
                String current = DateOp.toShortString(mDay.getTime());
                if (!day.equals(current))
                    return;

                mDataSource = getDataProvider().loadData(DateOp.toShortString(mDay.getTime()));
                dataBind();
            }
        };
    }

    private LinearLayout mTimesBar;

    /**
     * Cycles the row zoom level, stores it under the key for the current mode and updates the
     * icon. It then asks the controller to navigate to a new calendar instance with the same
     * read-only flag and without a back-stack entry, so the new height is used when the hour
     * column and the grid are built again.
     */
    private View.OnClickListener mZoomHoursClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            LinearLayout zoomHoursBlock = (LinearLayout) getView().findViewById(R.id.timesBarBottomBlock);
            ImageView imageView = (ImageView) zoomHoursBlock.findViewById(R.id.zoomHours);

            int rowHeight = 0;

            if (!mCalendarReadOnly) {
                rowHeight = AppPreferences.sharedPreferences().getInt(CALENDAR_ROW_HEIGHT, 1);

                // Cycle the zoom level through 1..3.
                rowHeight = (rowHeight % 3) + 1;
                AppPreferences.updateSharedPreferences(CALENDAR_ROW_HEIGHT, rowHeight);
            } else {
                rowHeight = AppPreferences.sharedPreferences().getInt(CALENDAR_ROW_HEIGHT_READ_ONLY, 1);

                // Cycle the zoom level through 1..3.
                rowHeight = (rowHeight % 3) + 1;
                AppPreferences.updateSharedPreferences(CALENDAR_ROW_HEIGHT_READ_ONLY, rowHeight);
            }

            if (rowHeight == 1)
                imageView.setImageResource(R.drawable.app_ic_calendar_row_height_1);
            else if (rowHeight == 2)
                imageView.setImageResource(R.drawable.app_ic_calendar_row_height_2);
            else if (rowHeight == 3)
                imageView.setImageResource(R.drawable.app_ic_calendar_row_height_3);

            // The offset is cleared because a pixel offset measured at the old row height would
            // point at a different hour; onCreateView then computes it again from the current
            // time.
            mCurrentScrollY = 0;
            // The current page is saved so refreshScreen in the new instance opens the same day.
            mSelectedDayIndex = mPager.getCurrentItem();

            IFragmentController controller = mFragmentController.get();

            if (controller != null) {
                Bundle args = new Bundle();
                args.putBoolean(ARG_CALENDAR_READ_ONLY, mCalendarReadOnly);

                Bundle bundle = new Bundle();
                bundle.putBundle(IFragmentController.RequestTypeArgs.NavigationTargetArguments.toString(), args);
                bundle.putBoolean(IFragmentController.RequestTypeArgs.NavigationAvoidBackStack.toString(), true);
                bundle.putString(IFragmentController.RequestTypeArgs.NavigationTargetClassName.toString(), PlanningCalendarFragment.class.getName());
                controller.onFragmentRequest(PlanningCalendarFragment.this, RequestType.Navigation, bundle);
            }
        }
    };

    /**
     * Flips between day and week mode for the current read-only state and renavigates like the
     * hour zoom. The scroll offset is kept, because row heights do not change.
     */
    private View.OnClickListener mZoomDaysClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            LinearLayout zoomDaysBlock = (LinearLayout) getView().findViewById(R.id.timesBarCornerBlock);
            ImageView imageView = (ImageView) zoomDaysBlock.findViewById(R.id.zoomDays);


            boolean calendarToggleModeDay;

            if (!mCalendarReadOnly) {
                calendarToggleModeDay = !AppPreferences.sharedPreferences().getBoolean(CALENDAR_TOGGLE_MODE_DAY, true);
                AppPreferences.updateSharedPreferences(CALENDAR_TOGGLE_MODE_DAY, calendarToggleModeDay);
            } else {
                calendarToggleModeDay = !AppPreferences.sharedPreferences().getBoolean(CALENDAR_TOGGLE_MODE_DAY_READ_ONLY, true);
                AppPreferences.updateSharedPreferences(CALENDAR_TOGGLE_MODE_DAY_READ_ONLY, calendarToggleModeDay);
            }

            if (calendarToggleModeDay) {
                imageView.setImageResource(R.drawable.app_ic_calendar_toggle_day);
            } else {
                imageView.setImageResource(R.drawable.app_ic_calendar_toggle_week);
            }

            mCurrentScrollY = mTimesBarScroll.getScrollY();
            mSelectedDayIndex = mPager.getCurrentItem();

            IFragmentController controller = mFragmentController.get();

            if (controller != null) {

                Bundle args = new Bundle();
                args.putBoolean(ARG_CALENDAR_READ_ONLY, mCalendarReadOnly);

                Bundle bundle = new Bundle();
                bundle.putBundle(IFragmentController.RequestTypeArgs.NavigationTargetArguments.toString(), args);
                bundle.putBoolean(IFragmentController.RequestTypeArgs.NavigationAvoidBackStack.toString(), true);
                bundle.putString(IFragmentController.RequestTypeArgs.NavigationTargetClassName.toString(), PlanningCalendarFragment.class.getName());
                controller.onFragmentRequest(PlanningCalendarFragment.this, RequestType.Navigation, bundle);
            }
        }
    };

    /**
     * A page scroll refreshes that page's arrows, stores the shared offset and moves the hour
     * column; the hour column's listener then moves the other pages.
     */
    private static final ScrollViewListener mScrollViewListener = new ScrollViewListener() {
        @Override
        public void onScrollChanged(CustomScrollView scrollView, int l, int t, int oldl, int oldt) {

            checkScrollViewOverflow(scrollView, t);

            mCurrentScrollY = t;
            mTimesBarScroll.scrollTo(l, t);
        }
    };

    /**
     * Shows the up arrow when some planning item lies entirely above the visible window and the
     * down arrow when one lies entirely below it. Both arrows are looked up in the scroll view's
     * parent.
     */
    private static void checkScrollViewOverflow(CustomScrollView scrollView, int t) {

        RelativeLayout timesBarScrollViewChild = (RelativeLayout) scrollView.getChildAt(0);

        boolean upArrow = false;
        boolean downArrow = false;

        // Only check when all child views are created.
        if (timesBarScrollViewChild.getChildCount() > ((1440 / mMinutesPerBlock) - 1)) {
            for (int y = 0; y < timesBarScrollViewChild.getChildCount(); y++) {
                // Only planning items have a plain tag, because hour blocks use keyed tags and
                // schedule views have none, so the arrows react to items alone.
                if (timesBarScrollViewChild.getChildAt(y).getTag() != null) {
                    View actualView = timesBarScrollViewChild.getChildAt(y);

                    // Ignore view which is not yet set on the screen.
                    if (actualView.getBottom() == 0 && actualView.getTop() == 0)
                        continue;

                    // Check if there's something a bit higher, than what we see at the moment.
                    if (actualView.getBottom() < t) {
                        upArrow = true;
                    }

                    // Check if there's something further down, than what we see at the moment.
                    if (actualView.getTop() > t + scrollView.getHeight()) {
                        downArrow = true;
                    }
                }
            }
        }

        // Set visibility of arrows.
        View parent = (View) scrollView.getParent();
        ImageView upArrowIV = (ImageView) parent.findViewById(R.id.scrollViewOverflowTop);
        ImageView downArrowIV = (ImageView) parent.findViewById(R.id.scrollViewOverflowBottom);

        if (upArrow) {
            upArrowIV.setVisibility(View.VISIBLE);
        } else {
            upArrowIV.setVisibility(View.GONE);
        }

        if (downArrow) {
            downArrowIV.setVisibility(View.VISIBLE);
        } else {
            downArrowIV.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a large details dialog for the tapped planning. A positive answer either starts the
     * not-worked flow or asks the controller to open the work order with the chosen start option.
     */
    private static final View.OnClickListener mPlanningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                AutoLogoffService.setTouchTimestamp();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The cast unboxes the Long tag set in dataBind; any view with another tag type would
            // throw here.
            final long planningRowId = (long) v.getTag();

            DialogFragmentListener planningDetailsDialogListener = new DialogFragmentListener() {
                @Override
                public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle resultBundle) {

                    if (resultBundle != null && resultBundle.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                        DialogAlertFragmentResult dialogAlertFragmentResult = DialogAlertFragmentResult.valueOf(resultBundle.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
                        if (dialogAlertFragmentResult == DialogAlertFragmentResult.Positive) {

                            PlanningDetailsFragment planningDetailsFragment = (PlanningDetailsFragment) ((DialogAlertFragment) dialogFragment).getChildFragmentManager().findFragmentByTag(PlanningDetailsFragment.class.getName());
                            IFragmentController controller;

                            // Choosing not to work requires a reason. An empty reason opens a
                            // warning and reports false to the dialog; otherwise a confirmation
                            // dialog follows before anything is saved.
                            switch (planningDetailsFragment.getSelectedStartOption()) {
                                case NotWorkOnWorkOrder:

                                    String notWorkReason = planningDetailsFragment.getNotWorkReason();

                                    if (TextUtils.isEmpty(notWorkReason)) {
                                        openReasonMandatoryWarningDialog();
                                        return false;
                                    } else {
                                        openReasonNotWorkConfirmationDialog(notWorkReason, planningRowId);
                                    }
                                    break;

                                default:
                                    controller = mFragmentController.get();

                                    Bundle bundle = new Bundle();
                                    bundle.putString(IOnWorkOrderAction.WoBundleKeys.StartOption.toString(), planningDetailsFragment.getSelectedStartOption().toString());
                                    bundle.putLong(IOnWorkOrderAction.WoBundleKeys.RowId.toString(), planningRowId);
                                    bundle.putString(IFragmentController.RequestTypeArgs.NavigationTargetClassName.toString(), WorkOrderMainFragment.class.toString());

                                    if (controller != null) {
                                        controller.onFragmentRequest(newInstance(), RequestType.Navigation, bundle);
                                    }
                                    break;

                            }
                        }
                        return true;
                    }
                    return true;
                }

                @Override
                public void onDialogViewCreated(DialogFragment dialogFragment) {
                    final DialogAlertFragment dlgFrag = (DialogAlertFragment) dialogFragment;

                    dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_Title));

                    dlgFrag.getDialogIcon().setImageResource(R.drawable.app_ic_menu_work_order_info);
                    dlgFrag.getDialogIcon().setVisibility(View.VISIBLE);
                    dlgFrag.getDialogBody().setVisibility(View.GONE);
                    WorkOrderOp.RowData workOrderRowData = WorkOrderOp.getRow(planningRowId);

                    // The confirm button appears only when no user has reported the work order
                    // finished; read-only mode hides it again further down in any case.
                    if (workOrderRowData.getReportedFinishedUserId() == 0) {
                        dlgFrag.getDialogPositiveButton().setVisibility(View.VISIBLE);
                        dlgFrag.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_ButtonConfirm));
                    } else {
                        dlgFrag.getDialogPositiveButton().setVisibility(View.GONE);
                    }

                    dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_ButtonCancel));
                    dlgFrag.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);

                    dlgFrag.getDialogMenuButton().setVisibility(View.VISIBLE);
                    dlgFrag.getDialogMenuButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelpFragment helpDialog = DialogHelpFragment.newInstance(mHelpDialogListener);
                            helpDialog.show(dlgFrag.getChildFragmentManager(), DialogHelpFragment.class.getName());
                        }
                    });

                    if (mCalendarReadOnly) {
                        dlgFrag.getDialogPositiveButton().setVisibility(View.GONE);
                    }

                    // The details fragment is added under its class name, which is the tag
                    // onDismissDialogFragment uses to find it again.
                    FragmentTransaction ft = dlgFrag.getChildFragmentManager().beginTransaction();
                    PlanningDetailsFragment planningDetailsFragment = PlanningDetailsFragment.newInstance(planningRowId, mCalendarReadOnly);
                    ft.replace(dlgFrag.getCustomDialogBody().getId(), planningDetailsFragment, PlanningDetailsFragment.class.getName());
                    ft.commit();
                }
            };

            DialogAlertFragment dialog = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Large, planningDetailsDialogListener);

            dialog.show(mSupportFragmentManager, DialogAlertFragment.class.getSimpleName());
        }
    };

    /**
     * Starts planning at the pressed hour when a touch on an empty hour block is released after
     * 0.5 seconds or more. It returns true for every event, so the block keeps receiving the rest
     * of the gesture after ACTION_DOWN.
     */
    private static final View.OnTouchListener mEmptySpotTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            try {
                AutoLogoffService.setTouchTimestamp();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchDownTime = new Date();
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                mSelectedText = "";
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                Date now = new Date();
                long dateDiff = now.getTime() - mTouchDownTime.getTime();
                float seconds = dateDiff / 1000f;

                if (seconds >= .5) {
                    mSelectedText = "";

                    int blockIndex = (int) view.getTag(R.string.calendarBlockIndex);
                    int dayIndex = (int) view.getTag(R.string.calendarDayIndex);

                    Calendar startDate = Calendar.getInstance();
                    startDate.setTime(getDataProvider().getDayAtIndex(dayIndex));
                    // Worked example: block 9 with 60-minute rows gives 9 * (60 / 60) = 9, so the
                    // planning starts at hour 9 of the page's date. Only the hour is set; the
                    // other fields stay as returned by the provider.
                    startDate.set(Calendar.HOUR_OF_DAY, blockIndex * (60 / mMinutesPerBlock));
                    startPlanWorkOrderWorkflow(startDate.getTime());
                } else {
                    if (mSelectedText != null && !mSelectedText.isEmpty()) {
                        Toast.makeText(AppContext.getContext(), mSelectedText,
                                Toast.LENGTH_SHORT).show();
                    }
                    mSelectedText = "";
                }
            }
            return true;
        }
    };

    /**
     * On page 0 the new planning starts now. On other pages it starts at the page's date plus the
     * current hour and minute; at 14:35 the calendar date gets 14 hours and 35 minutes added.
     */
    private View.OnClickListener mFabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Date startDate = new Date();

            if (mPager.getCurrentItem() > 0) {
                Calendar date = Calendar.getInstance();
                date.setTime(getDataProvider().getDayAtIndex(mPager.getCurrentItem()));
                date.add(Calendar.HOUR, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                date.add(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE));
                startDate = date.getTime();
            }

            startPlanWorkOrderWorkflow(startDate);
        }
    };

    /**
     * The provider is stopped here, on pause and on destroy; onResume starts it again, and any
     * getDataProvider call on a stopped provider restarts it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(PlanningCalendarFragment.class.getSimpleName(), "onDestroyView - stop provider");
        getDataProvider().stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(PlanningCalendarFragment.class.getSimpleName(), "onPause - stop provider");
        getDataProvider().stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(PlanningCalendarFragment.class.getSimpleName(), "onDestroy - stop provider");
        getDataProvider().stop();
    }

    /**
     * Records this screen as the current one, starts the provider, starts a data sync, picks up
     * the child fragment manager again and redraws the pager.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppContext.currentActivity = PlanningCalendarFragment.class.getSimpleName();
        getDataProvider().start();
        SyncDataTask.executeTask();
        mSupportFragmentManager = getChildFragmentManager();
        refreshScreen();
    }

    /**
     * Page choice: a saved index comes first, then the pager's current item, then today. The
     * adapter is replaced only when its days per view differ from the current mode; otherwise
     * notifyDataSetChanged recreates all pages. Exceptions are logged as warnings.
     */
    private void refreshScreen() {
        try {
            int index = getDataProvider().getIndexOfDate(DateOp.getTODAY());
            if (mSelectedDayIndex != null) {
                index = mSelectedDayIndex;
                mSelectedDayIndex = null;
            } else if (mPager != null) {
                index = mPager.getCurrentItem();
            }

            //need to pass this info to adapter to reloading before setting item
            if (mDayAdapter.getDaysPerView() != mDaysPerViewCurrent) {
                mDayAdapter = new FragmentAdapter(mSupportFragmentManager, mDaysPerViewCurrent);
                this.mPager.setAdapter(mDayAdapter);
                mPager.setOffscreenPageLimit(mOffscreenPageLimitCurrent);
            } else {
                mDayAdapter.notifyDataSetChanged();
            }
            // If we change the adapter we reset the current item, so I keep a copy
            this.mPager.setCurrentItem(index, false);
        } catch (Exception ex) {
            LogHelper.LogWarn("Error thrown at PlanningCalendarFragment.refreshScreen", ex);
        }
    }

    /**
     * A back request first asks for confirmation, unless the controller is itself a dialog
     * fragment. On a positive answer, the request is sent on to the controller after 50 ms through
     * the UI handler. Every other request type is forwarded unchanged.
     */
    @Override
    public void onFragmentRequest(Fragment fragment, RequestType type, Bundle bundle) {
        if (type.equals(RequestType.NavigationBack) && !(mFragmentController.get() instanceof DialogAlertFragment)) {
            DialogFragmentListener calendarLeaveDialogListener = new DialogFragmentListener() {

                @Override
                public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle resultBundle) {

                    // This path expects a non-null result bundle, while the other dialog listeners
                    // check for null first.
                    DialogAlertFragmentResult dialogAlertFragmentResult = DialogAlertFragmentResult.valueOf(resultBundle.getString(DialogAlertFragmentResult.getBundleKey(), DialogAlertFragmentResult.Unknown.name()));
                    if (dialogAlertFragmentResult == DialogAlertFragmentResult.Positive) {
                        Runnable r = new Runnable() {
                            public void run() {
                                IFragmentController controller = mFragmentController.get();

                                if (controller != null) {
                                    controller.onFragmentRequest(newInstance(), RequestType.NavigationBack, null);
                                }
                            }
                        };
                        AppContext.getUIHandler().postDelayed(r, 50);
                    }
                    return true;
                }

                /**
                 * Called in the DialogAlertFragment.OnViewCreated method
                 * Used tot set the custom Text for your dialog.
                 *
                 * @param dialogFragment the completely initialised DialogAlertFragment instance
                 */
                @Override
                public void onDialogViewCreated(DialogFragment dialogFragment) {

                    final DialogAlertFragment dlgFrag = (DialogAlertFragment) dialogFragment;

                    dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_PlanningCalendarFragment_ExitDialog_Title));
                    dlgFrag.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_PlanningCalendarFragment_ExitDialog_Message));
                    dlgFrag.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_PlanningCalendarFragment_ExitDialog_OKBtn));
                    dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_PlanningCalendarFragment_ExitDialog_Cancel));
                }
            };

            DialogAlertFragment dlg = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, calendarLeaveDialogListener);
            dlg.show(getChildFragmentManager(), DialogAlertFragment.class.getName());
        } else {
            IFragmentController controller = mFragmentController.get();
            if (controller != null) {
                controller.onFragmentRequest(fragment, type, bundle);
            }
        }
    }

    /**
     * Shows the entered reason for confirmation. On a positive answer, it sets the not-worked
     * status with the HTML-encoded reason, closes the planning's times and queues the update, then
     * starts the send task.
     */
    private static void openReasonNotWorkConfirmationDialog(final String reason, final long planningRowId) {

        DialogAlertFragment.newInstance(DialogAlertFragmentSize.Medium, new DialogFragmentListener() {

            @Override
            public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle resultBundle) {

                if (resultBundle != null &&
                        resultBundle.containsKey(DialogAlertFragmentResult.getBundleKey())) {
                    DialogAlertFragmentResult dialogAlertFragmentResult =
                            DialogAlertFragmentResult.valueOf(
                                    resultBundle.getString(
                                            DialogAlertFragmentResult.getBundleKey(),
                                            DialogAlertFragmentResult.Unknown.name()));

                    if (dialogAlertFragmentResult == DialogAlertFragmentResult.Positive) {

                        setWorkOrderStatus(PlanningOp.StatusWorkOrder.NotWorkedOnWorkOrder, "NotWorkedOnWorkOrder", TextUtils.htmlEncode(reason), planningRowId);

                        Date reasonConfirmDate = new Date();
                        updateFinishedPlanning(PlanningOp.getRow(planningRowId), reasonConfirmDate);
                        MASendAsyncTask.startMASendAsyncTask(false);
                    }
                }
                return true;
            }

            @Override
            public void onDialogViewCreated(DialogFragment dialogFragment) {
                final DialogAlertFragment dlgFrag = (DialogAlertFragment) dialogFragment;

                dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_NotWorkDialogTitle));

                dlgFrag.getDialogBody().setVisibility(View.GONE);
                dlgFrag.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);

                dlgFrag.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_NotWork_Confirm));

                dlgFrag.getDialogIcon().setVisibility(View.GONE);
                dlgFrag.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_NotWork_Cancel));

                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_NotWork_Reason_Message));
                sb.append("\n\n");
                sb.append(reason);
                sb.append("\n\n");
                sb.append(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_NotWork_Reason_Message2));
                sb.append("\n\n");
                sb.append(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_NotWork_Reason_Message3));

                int start = sb.toString().indexOf(reason);
                int end = start + reason.length();
                // The bold-italic span covers the reason's characters, so the user's text stands
                // out from the translated messages around it.
                sb.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);


                dlgFrag.getDialogMessage().setText(sb);
            }
        }).show(mSupportFragmentManager, DialogAlertFragment.class.getSimpleName());
    }

    /**
     * Shows a single-button warning that a reason is required; its dismissal only closes it.
     */
    private static void openReasonMandatoryWarningDialog() {

        DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener() {

            /**
             * Called in the DialogAlertFragment.OnViewCreated method
             * Used tot set the custom Text for your dialog.
             *
             * @param dialogFragment the completely initialised DialogAlertFragment instance
             */
            @Override
            public void onDialogViewCreated(DialogFragment dialogFragment) {
                final DialogAlertFragment dlgFrag = (DialogAlertFragment) dialogFragment;

                dlgFrag.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_NotWork_DialogTitle));

                dlgFrag.getDialogBody().setVisibility(View.GONE);
                dlgFrag.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);

                dlgFrag.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_NotWork_Confirm));

                dlgFrag.getDialogIcon().setVisibility(View.GONE);
                dlgFrag.getDialogNegativeButton().setVisibility(View.GONE);
                dlgFrag.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_PlanningDetailsFragment_NotWork_Reason_Mandatory_Message));

            }

            @Override
            public boolean onDismissDialogFragment(DialogFragment dialogFragment, Bundle resultBundle) {
                return true;
            }

        }).show(mSupportFragmentManager, DialogAlertFragment.class.getSimpleName());
    }

    /**
     * A "Back" click pops the back stack. A positive overlay callback naming
     * UpdatePlanningCalendarZoom opens the first page in a new calendar instance. Enum valueOf
     * throws IllegalArgumentException for any other callback name.
     */
    @Override
    public void onUserActionExecuted(UserActionType type, Bundle bundle) {


        if (type == IOnUserAction.UserActionType.UserClick && bundle != null) {
            String callback = bundle.getString(UserActionType.UserClick.toString());
            if (callback != null && callback.equals("Back")) {
                getFragmentManager().popBackStack();
            }

            callback = bundle.getString(MainOverlayFragment.OverlayBundleKeys.CallbackType.toString());

            if (callback != null && callback.equals(MainOverlayFragment.OverlayBundleKeys.PositiveButtonText.toString())) {
                callback = bundle.getString(MainOverlayFragment.OverlayBundleKeys.Callback.toString());

                if (callback != null) {
                    MainOverlayFragment.OverlayActionTypes actions = MainOverlayFragment.OverlayActionTypes.valueOf(callback);

                    switch (actions) {
                        case UpdatePlanningCalendarZoom:
                            mSelectedDayIndex = 0;
                            updateUIZoomSettings();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the controller to navigate to a new calendar instance, which reads the zoom preferences
     * again; nothing happens without a controller.
     */
    private void updateUIZoomSettings() {
        IFragmentController controller = mFragmentController.get();

        Bundle bundle = new Bundle();
        bundle.putString(IFragmentController.RequestTypeArgs.NavigationTargetClassName.toString(), PlanningCalendarFragment.class.toString());

        if (controller != null) {
            controller.onFragmentRequest(newInstance(), RequestType.Navigation, bundle);
        }
    }

    /**
     * Without a date and on a page after the first, the start is today plus the page index in
     * days; with no date otherwise, it is now. The date goes to the planning screen as a
     * database-format string under its state key.
     */
    static void startPlanWorkOrderWorkflow(Date date) {

        IFragmentController controller = mFragmentController.get();

        if (controller != null) {

            if (date == null && mPager.getCurrentItem() > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, mPager.getCurrentItem());
                date = calendar.getTime();
            }

            if (date == null)
                date = new Date();

            Bundle stateBundle = new Bundle();
            String startDate = DateOp.toDbString(date);
            stateBundle.putString("PlanWorkOrderFragment_Plan_Date", startDate);

            Bundle bundle = new Bundle();
            bundle.putString(IFragmentController.RequestTypeArgs.NavigationTargetClassName.toString(), PlanWorkOrderFragment.class.getName());
            bundle.putBundle(IFragmentController.RequestTypeArgs.NavigationTargetArguments.toString(), stateBundle);
            controller.onFragmentRequest(newInstance(), RequestType.Navigation, bundle);
        }
    }

    /**
     * Does nothing when the current status is unknown or already contains the requested status
     * name. Otherwise it stores the new status, queues a result message with the reason and starts
     * sending. Exceptions are only printed.
     */
    private static void setWorkOrderStatus(PlanningOp.StatusWorkOrder status, String statusMessage, String reason, long planningRowId) {
        try {
            String statusString = status.name();
            long workOrderRowId = PlanningOp.getWorkOrderId(planningRowId);
            String currentWoStatus = PlanningOp.getWorkOrderStatus(planningRowId);
            if (currentWoStatus == null || currentWoStatus.contains(statusString)) {
                return;
            }

            PlanningOp.updateWorkOrderStatus(planningRowId, status);
            Date now = new Date();
            String messageString = MASendDAO.composePlanningResultInformationXMLMessage(DateOp.toXmlString(now), statusMessage, workOrderRowId, 0, planningRowId, reason);
            MaSendOp.insertMASendRow(messageString, now);
            MASendAsyncTask.startMASendAsyncTask(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the planning's end time locally and queues a table update message stamped with
     * updatedOn. The end is now, or five minutes after the planned start when the planning is not
     * new and has not started yet. It is never less than five minutes after the start.
     */
    private static void updateFinishedPlanning(PlanningOp.RowData planningRow, Date updatedOn) {
        List<String> lstUpdatedTables = new ArrayList<>();
        Date now = new Date();

        Calendar endCal = Calendar.getInstance();

        // get the planned dates
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(DateOp.getDateValue(planningRow.getPlannedStarted()));

        // If the planning isn't new and hasn't started yet, end it 5 minutes after the planned start.
        if (planningRow != null && !planningRow.getIsNew() && now.before(startCal.getTime())) {
            endCal.setTime(startCal.getTime());
            endCal.add(Calendar.MINUTE, 5);

        }

        long minutesBetweenPlannedStartAndNow = (endCal.getTimeInMillis() - startCal.getTimeInMillis()) / 60000;

        // Ensure at least 5 minutes between start and end.
        if (minutesBetweenPlannedStartAndNow < 5) {
            endCal.setTime(startCal.getTime());
            endCal.add(Calendar.MINUTE, 5);
        }

        PlanningOp.updateLocalPlanningTimes(planningRow.getRowId(), endCal.getTime());

        String updateTableXmlString = PlanningOp.composePlanningTableUpdateMessage(planningRow.getRowId(), endCal.getTime());
        lstUpdatedTables.add(updateTableXmlString);

        String updateTableMessage = MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(updatedOn), lstUpdatedTables, null);
        MaSendOp.insertMASendRow(updateTableMessage, updatedOn);
    }
}
