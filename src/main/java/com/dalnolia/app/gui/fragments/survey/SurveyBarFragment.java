/*
 * Provides the survey screens' top bar. It shows a title, a hamburger button that forwards a click
 * to a weakly held callback, and back and completed icons that finish the host activity. A
 * connectivity icon reflects the device's connection and the web socket state. Three broadcast
 * receivers are created in onCreateView, registered in onResume and unregistered in onPause and
 * again in onDestroyView, and they report back through the observer callbacks. Incoming sync data
 * spins the connectivity icon; while it spins, mAnimationRunning holds off every other icon
 * update, and the spin's end or cancel restores the state icon.
 */
package com.dalnolia.app.gui.fragments.survey;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.broadcasts.DeviceConnectivityBroadcastReceiver;
import com.dalnolia.app.broadcasts.IDeviceConnectivityObserver;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.IWebSocketStateObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.broadcasts.WebSocketStateBroadcastReceiver;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.AppAboutFragment;
import com.dalnolia.app.gui.interfaces.IFragmentController;
import com.dalnolia.app.gui.interfaces.IOnUserAction;
import com.dalnolia.app.tasks.SyncDataTask;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.util.WsClient;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;

public class SurveyBarFragment extends Fragment implements ISyncDataTaskObserver, IDeviceConnectivityObserver, IWebSocketStateObserver {
    private ImageView mConnectivityIcon;
    private ImageView mSurveyCompletedIcon;
    /**
     * Kept so onDestroyView can cancel the completed icon's pulse, which repeats forever once
     * started.
     */
    private ObjectAnimator mCompletedIconAnimator = null;

    /**
     * The three receivers are built in onCreateView and set back to null in onDestroyView, which
     * is why onPause and onDestroyView check them for null.
     */
    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;
    private DeviceConnectivityBroadcastReceiver mConnectivityReceiver = null;
    private WebSocketStateBroadcastReceiver mWebSocketStateReceiver = null;

    /**
     * Argument keys; the constructor always fills both, so onCreateView can read them without a
     * missing-key case.
     */
    private static final String ARG_TITLE = "surveyBarTitle";
    private static final String ARG_SHOW_HAMBURGER_ICON = "showHamburgerIcon";

    /**
     * Starts as an empty reference rather than null, so get() can be called at any time; onAttach
     * replaces it when a controller is found.
     */
    private WeakReference<IFragmentController> mController = new WeakReference<>(null);

    /**
     * Simple is animation running helper.
     */
    private boolean mAnimationRunning = false;
    /**
     * Supplies the help dialog with the about screen and returns null for both the video links and
     * the video title.
     */
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {
        @Override
        public Fragment getAboutController() {
            return AppAboutFragment.newInstance();
        }

        @Override
        public String[] getYoutubeLinks() {
            return null;
        }

        @Override
        public String getYoutubeTitle() {
            return null;
        }
    };


    /**
     * Installs an empty title and a visible hamburger, so a fragment built without newInstance
     * still has arguments for onCreateView.
     */
    public SurveyBarFragment() {
        // Default arguments.
        Bundle args = new Bundle();
        args.putString(SurveyBarFragment.ARG_TITLE, "");
        args.putBoolean(SurveyBarFragment.ARG_SHOW_HAMBURGER_ICON, true);
        setArguments(args);
    }


    /**
     * Set only by newInstance and not stored in the arguments, so a fragment built by the no-arg
     * constructor keeps an empty reference and its hamburger clicks do nothing.
     */
    WeakReference<IOnUserAction> mWeakNavMenuCallback = new WeakReference<IOnUserAction>(null);


    /**
     * Reuses the constructor's default bundle and overwrites both keys, then keeps the callback
     * only weakly.
     */
    public static SurveyBarFragment newInstance(String param, IOnUserAction callback,boolean showHamburgerIcon) {
        SurveyBarFragment fragment = new SurveyBarFragment();
        Bundle args = fragment.getArguments();
        args.putString(SurveyBarFragment.ARG_TITLE, param);
        args.putBoolean(SurveyBarFragment.ARG_SHOW_HAMBURGER_ICON,showHamburgerIcon);
        fragment.setArguments(args);
        fragment.mWeakNavMenuCallback = new WeakReference<>(callback);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Save the reference to the controller.
        if (getParentFragment() instanceof IFragmentController) {
            mController = new WeakReference<>((IFragmentController) getParentFragment());
        } else if (context instanceof IFragmentController) {
            mController = new WeakReference<>((IFragmentController) context);
        } else if (getActivity() instanceof IFragmentController) {
            mController = new WeakReference<>((IFragmentController) getActivity());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.app_survey_bar, container, false);

        // Set the bar title.
        String title = (String) getArguments().get(ARG_TITLE);
        // A null or blank title leaves the layout's own text in place.
        if (StringUtils.isNotBlank(title)) {
            TextView tView = (TextView) rootView.findViewById(R.id.toolbar_title);
            if (tView != null) {
                tView.setText(title);
            }
        }

        // Set the hamburger icon click listener.
        ImageView icon = (ImageView) rootView.findViewById(R.id.hamburger_icon);
        if (icon != null) {
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback may already have been collected, in which case the click is
                    // ignored; otherwise it receives a UserClick action whose bundle maps the
                    // UserClick name to "NavigationMenu".
                    IOnUserAction action = mWeakNavMenuCallback.get();
                    if (action != null) {
                        Bundle actionArgs = new Bundle();
                        actionArgs.putString(IOnUserAction.UserActionType.UserClick.toString(), "NavigationMenu");
                        action.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, actionArgs);
                    }
                }
            });
        }

        // Set the backarrow icon click listener.
        ImageView backIcon = (ImageView) rootView.findViewById(R.id.back_icon);
        if (backIcon != null) {
            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        // Hide the hamburger icon, since the caller specifies if the fragment should display the menu.
        if (!(boolean) getArguments().get(ARG_SHOW_HAMBURGER_ICON)) {
            icon.setVisibility(View.GONE);
        }

        // Set the connectivity icon click listener and save the reference for further use.
        mConnectivityIcon = (ImageView) rootView.findViewById(R.id.connectivity_icon);
        // The tag records the online drawable id at creation; refreshConnectivityIcon changes only
        // the image and never this tag.
        mConnectivityIcon.setTag(R.drawable.app_ic_connection_online);
        // onTouch is called for every touch event of a gesture, so a tap (down then up) starts the
        // sync and sanity check twice but opens the dialog only once, on ACTION_UP; returning true
        // consumes the gesture so the up event arrives here.
        mConnectivityIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Trigger a sync and a web socket sanity check.
                SyncDataTask.executeTask();
                WsService.scheduleSanityCheck();

                // Show the help dialog.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final DialogHelpFragment dialogHelpFragment = DialogHelpFragment.newInstance(mHelpDialogListener);
                    dialogHelpFragment.show(getChildFragmentManager(), DialogHelpFragment.class.getName());
                }
                return true;
            }
        });

        // Set the finished icon click listener and start its animation.
        mSurveyCompletedIcon = (ImageView) rootView.findViewById(R.id.survey_completed_icon);
        // Finishes the activity on the first touch event, without waiting for the finger to lift.
        mSurveyCompletedIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getActivity().finish();
                return true;
            }
        });

        // The pulse runs from creation onward, whether or not the icon is currently visible.
        startAnimation(mSurveyCompletedIcon);

        // Create the broadcast receivers.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);
        mConnectivityReceiver = new DeviceConnectivityBroadcastReceiver(this);
        mWebSocketStateReceiver = new WebSocketStateBroadcastReceiver(this);


        return rootView;
    }



    /**
     * Depends on onCreateView having run, since that is where mSurveyCompletedIcon is assigned.
     */
    public void showFinishedIcon() {
        mSurveyCompletedIcon.setVisibility(View.VISIBLE);
    }

    public void hideFinishedIcon() {
        mSurveyCompletedIcon.setVisibility(View.GONE);
    }


    /**
     * Only end values are given, so each axis animates from its current scale to 1.2; with a scale
     * of 1.0 and REVERSE mode the icon grows from 1.0 to 1.2 in 310 ms and shrinks back in another
     * 310 ms, a 620 ms pulse.
     */
    private void startAnimation(ImageView icon) {
        PropertyValuesHolder pvhX, pvhY;

        pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.2f);
        pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.2f);

        ObjectAnimator objAnim = ObjectAnimator.ofPropertyValuesHolder(icon, pvhX, pvhY);
        objAnim.setDuration(310);
        objAnim.setRepeatCount(ValueAnimator.INFINITE);
        objAnim.setRepeatMode(ValueAnimator.REVERSE);
        objAnim.setInterpolator(new FastOutSlowInInterpolator());
        objAnim.start();
        mCompletedIconAnimator = objAnim;
    }



    @Override
    public void onResume() {
        super.onResume();

        // Update the icon and register and the broadcast receivers.
        refreshConnectivityIcon(null);
        mSyncDataReceiver.registerReceiver(getActivity());
        mConnectivityReceiver.registerReceiver(getActivity());
        mWebSocketStateReceiver.registerReceiver();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Cleanup.
        if (mSyncDataReceiver != null) {
            // Unregistering here keeps callbacks from reaching the fragment while it is not
            // resumed; the matching registration is in onResume.
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
        if (mConnectivityReceiver != null) {
            mConnectivityReceiver.unregisterReceiver(getActivity());
        }
        if (mWebSocketStateReceiver != null) {
            mWebSocketStateReceiver.unregisterReceiver();
        }
    }


    @Override
    public void onDestroyView() {
        // Cleanup.
        if (mCompletedIconAnimator != null) {
            mCompletedIconAnimator.cancel();
            mCompletedIconAnimator = null;
        }
        if (mSyncDataReceiver != null) {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
        // Nulling each receiver makes a later onPause skip it and lets onCreateView build fresh
        // ones.
        mSyncDataReceiver = null;
        if (mConnectivityReceiver != null) {
            mConnectivityReceiver.unregisterReceiver(getActivity());
        }
        mConnectivityReceiver = null;
        if (mWebSocketStateReceiver != null) {
            mWebSocketStateReceiver.unregisterReceiver();
        }
        mWebSocketStateReceiver = null;

        // Cleanup runs before super so the views and activity are still in place during it.
        super.onDestroyView();
    }


    @Override
    public void onSyncDataReceived(String data) {
        // Animate the connectivity icon and refresh the icon.
        if (!mAnimationRunning) {
            mAnimationRunning = true;

            // Before onCreateView there is no icon, so the flag is cleared again and nothing is
            // animated.
            if (mConnectivityIcon == null) {
                mAnimationRunning = false;
                return;
            }

            // The data drawable is shown for the whole spin, because refreshConnectivityIcon
            // leaves the image alone while the flag is set.
            mConnectivityIcon.setImageResource(R.drawable.app_ic_connection_data);

            // rotationBy is relative, so each spin adds 360 degrees to the accumulated rotation,
            // which looks the same as starting from zero.
            mConnectivityIcon.animate()
                    .rotationBy(360)
                    .setDuration(1000)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The flag must be cleared before refreshing, since
                            // refreshConnectivityIcon skips the update while it is set.
                            mAnimationRunning = false;

                            refreshConnectivityIcon(null);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            // A cancelled spin is treated like a finished one so the flag can
                            // never stay stuck at true.
                            mAnimationRunning = false;

                            refreshConnectivityIcon(null);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    })
                    .withLayer()
                    .start();
        }
    }

    @Override
    public void onDeviceConnectivityChanged(boolean connected) {
        // The connected value from the broadcast is used as-is, so no fresh device query is made.
        refreshConnectivityIcon(connected);
    }

    @Override
    public void onWebSocketStateChanged() {
        // A web socket change does not say whether the device is connected, so that state is
        // queried.
        refreshConnectivityIcon(null);
    }


    /**
     * Update the connectivity icon according to the current connectivity state of the device.
     *
     * @param deviceConnected Whether the device is connected, or null to query the current state.
     */
    private void refreshConnectivityIcon(Boolean deviceConnected) {
        // Broadcasts or animation callbacks can arrive before the view exists; they are ignored
        // until mConnectivityIcon is set.
        if (mConnectivityIcon == null) {
            return;
        }

        // Null means the caller does not know the device state, so it is read from
        // DeviceFeatureManager.
        if (deviceConnected == null) {
            deviceConnected = DeviceFeatureManager.isConnected();
        }

        // Connected with the socket open gives online, connected with it closed gives error, and
        // not connected gives offline whatever the socket state.
        int connectivityDrawable;
        if (deviceConnected) {
            if (WsClient.getIsOpen()) {
                connectivityDrawable = R.drawable.app_ic_connection_online;
            } else {
                connectivityDrawable = R.drawable.app_ic_connection_error;
            }
        } else {
            connectivityDrawable = R.drawable.app_ic_connection_offline;
        }

        // Do not update the icon if animation is running.
        if (!mAnimationRunning) {
            mConnectivityIcon.setImageResource(connectivityDrawable);
        }
    }
}
