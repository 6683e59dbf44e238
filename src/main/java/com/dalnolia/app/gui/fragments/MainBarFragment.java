/*
 * Builds the app's top toolbar from three fragment arguments (title, hamburger visibility, rounded
 * background), wires its hamburger, help, back and connectivity icons, and keeps the connectivity
 * icon current. Three broadcast receivers are created in onCreateView, registered in onResume, and
 * unregistered in onPause and onDestroyView. They call back into the observer methods, which route
 * to refreshConnectivityIcon. Incoming sync data spins the icon for one second, and
 * mAnimationRunning keeps refreshes from replacing the data image until the spin ends. Navigation,
 * help and controller callbacks are held weakly, so each click handler checks for null before use.
 */
package com.dalnolia.app.gui.fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.dalnolia.app.gui.interfaces.IFragmentController;
import com.dalnolia.app.gui.interfaces.IOnUserAction;
import com.dalnolia.app.tasks.SyncDataTask;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.util.WsClient;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;

/**
 * The main app bar
 */
public class MainBarFragment extends Fragment implements ISyncDataTaskObserver, IDeviceConnectivityObserver,
        IWebSocketStateObserver
{
    /**
     * Keys into the arguments bundle; the constructor stores a value under each one, so the
     * Boolean unboxing in onCreateView always has a value to read.
     */
    private static final String ARG_TITLE = "mainBarTitle";
    private static final String ARG_SHOW_HAMBURGER_ICON = "showHamburgerIcon";
    private static final String ARG_ROUNDED_HEADER = "roundedHeader";

    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;
    private DeviceConnectivityBroadcastReceiver mConnectivityReceiver = null;
    private WebSocketStateBroadcastReceiver mWebSocketStateReceiver = null;
    /**
     * Starts as an empty weak reference so get() returns null rather than throwing when no
     * controller was found in onAttach.
     */
    private WeakReference<IFragmentController> mController = new WeakReference<>(null);
    private WeakReference<HelpDialogFragmentListener> mSettingsHelpDialogListener = new WeakReference<>(null);
    /**
     * True only while the sync spin runs; refreshConnectivityIcon leaves the image alone while it
     * is set.
     */
    private boolean mAnimationRunning = false;
    /**
     * Assigned in onCreateView and null before then; refreshConnectivityIcon and
     * onSyncDataReceived return early while it is null.
     */
    private ImageView mConnectivityIcon;

    /**
     * Defaults are an empty title, which onCreateView treats as blank and so keeps the layout's
     * own text, a visible hamburger icon, and the plain header background.
     */
    public MainBarFragment()
    {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, "");
        args.putBoolean(ARG_SHOW_HAMBURGER_ICON, true);
        args.putBoolean(ARG_ROUNDED_HEADER, false);
        this.setArguments(args);
    }

    /**
     * Overwrites the defaults in the existing bundle. The two callbacks go into fields rather than
     * the bundle, so an instance built by the constructor alone keeps empty weak references for
     * them.
     */
    public static MainBarFragment newInstance(String barTitle, IOnUserAction navigationMenuCallback,
                                              boolean showHamburgerMenu, boolean showRoundedHeader,
                                              HelpDialogFragmentListener settingsHelpDialog)
    {
        MainBarFragment fragment = new MainBarFragment();
        Bundle args = fragment.getArguments();
        args.putString(ARG_TITLE, barTitle);
        args.putBoolean(ARG_SHOW_HAMBURGER_ICON, showHamburgerMenu);
        args.putBoolean(ARG_ROUNDED_HEADER, showRoundedHeader);
        fragment.setArguments(args);
        fragment.mWeakNavMenuCallback = new WeakReference<>(navigationMenuCallback);
        fragment.mSettingsHelpDialogListener = new WeakReference<>(settingsHelpDialog);
        return fragment;
    }

    /**
     * Fallback help content with the about screen and no videos (null links and title); used by
     * the connectivity icon and whenever no settings help listener is available.
     */
    private HelpDialogFragmentListener mConnectivityHelpDialogListener = new HelpDialogFragmentListener()
    {
        @Override
        public Fragment getAboutController()
        {
            return AppAboutFragment.newInstance();
        }

        @Override
        public String[] getYoutubeLinks()
        {
            return null;
        }

        @Override
        public String getYoutubeTitle()
        {
            return null;
        }
    };

    @Override
    public void onAttach(Context context)
    {
        // The first match wins, in this order: parent fragment, attaching context, hosting
        // activity. If none matches, mController keeps its previous reference, which is initially
        // empty.
        super.onAttach(context);
        // Check what context implements our interface
        if (this.getParentFragment() instanceof IFragmentController)
        {
            mController = new WeakReference<IFragmentController>((IFragmentController) this.getParentFragment());
        } else if (context instanceof IFragmentController)
        {
            mController = new WeakReference<IFragmentController>((IFragmentController) context);
        } else if (getActivity() instanceof IFragmentController)
        {
            mController = new WeakReference<IFragmentController>((IFragmentController) getActivity());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View inflatedView = inflater.inflate(R.layout.app_main_bar, container, false);
        // Customize
        String barTitle = (String) getArguments().get(ARG_TITLE);
        // A null or whitespace-only title leaves the layout's default title text in place.
        if (StringUtils.isNotBlank(barTitle))
        {
            TextView mainBarTitle = (TextView) inflatedView.findViewById(R.id.toolbar_title);
            if (mainBarTitle != null)
            {
                mainBarTitle.setText(barTitle);
            }
        }

        // Hamburger icon
        ImageView hamburgerIcon = (ImageView) inflatedView.findViewById(R.id.hamburger_icon);
        if (hamburgerIcon != null)
        {
            hamburgerIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The caller may have been collected; in that case the click does nothing.
                    IOnUserAction listener = mWeakNavMenuCallback.get();
                    if (listener != null)
                    {
                        Bundle args = new Bundle();
                        // The action type's string form is the key and "NavigationMenu" the value,
                        // which tells the listener which click occurred.
                        args.putString(IOnUserAction.UserActionType.UserClick.toString(), "NavigationMenu");
                        listener.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, args);
                    }
                }
            });
        }

        ImageView helpIcon = (ImageView) inflatedView.findViewById(R.id.menu_settings_icon);
        if (helpIcon != null)
        {
            helpIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Settings help dialog, falling back to the connectivity help
                    HelpDialogFragmentListener settingsListener = mSettingsHelpDialogListener != null
                            ? mSettingsHelpDialogListener.get() : null;
                    // If no settings listener was given, or it has been collected, the
                    // connectivity help dialog is shown instead.
                    if (settingsListener != null)
                    {
                        DialogHelpFragment.newInstance(settingsListener)
                                .show(getChildFragmentManager(), DialogHelpFragment.class.getName());
                    } else
                    {
                        DialogHelpFragment.newInstance(mConnectivityHelpDialogListener)
                                .show(getChildFragmentManager(), DialogHelpFragment.class.getName());
                    }
                }
            });
        }

        ImageView backIcon = (ImageView) inflatedView.findViewById(R.id.back_icon);
        if (backIcon != null)
        {
            backIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Check if we have a controller for this fragment
                    IFragmentController controller = mController.get();
                    // The back request is sent only while a controller is still reachable, but the
                    // keyboard below is hidden either way.
                    if (controller != null)
                    {
                        controller.onFragmentRequest(MainBarFragment.this,
                                IFragmentController.RequestType.NavigationBack, null);
                    }

                    // Hide the soft input if visible
                    InputMethodManager manager =
                            (InputMethodManager) MainBarFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the fragment view's window token with no flags to close the soft
                    // keyboard after navigating back.
                    manager.hideSoftInputFromWindow(MainBarFragment.this.getView().getWindowToken(), 0);
                }
            });
        }

        // Should the hamburger icon be visible ?
        Boolean showHamburger = (Boolean) getArguments().get(ARG_SHOW_HAMBURGER_ICON);
        // GONE rather than INVISIBLE, so the hidden icon takes no space in the toolbar.
        if (!showHamburger)
        {
            hamburgerIcon.setVisibility(View.GONE);
        }

        // Rounded header toolbar?
        Boolean roundedHeader = (Boolean) getArguments().get(ARG_ROUNDED_HEADER);
        if (roundedHeader)
        {
            Toolbar mainBar = (Toolbar) inflatedView.findViewById(R.id.toolbar);
            // Replaces the toolbar's default background with the rounded header drawable.
            mainBar.setBackgroundResource(R.drawable.app_layout_rounded_header_bar_background_calendar);
        }

        // Connectivity indicator
        mConnectivityIcon = (ImageView) inflatedView.findViewById(R.id.connectivity_icon);
        // The tag is set once here; the image changes made later in this class do not update it.
        mConnectivityIcon.setTag(R.drawable.app_ic_connection_online);
        // Runs on every touch event, not just taps. A tap delivers ACTION_DOWN and ACTION_UP, so
        // it starts a sync and schedules a sanity check twice but opens the help dialog once.
        // Returning true consumes the whole gesture.
        mConnectivityIcon.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Execute sync and sanity check in one go
                SyncDataTask.executeTask();
                WsService.scheduleSanityCheck();

                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    // Show the connectivity help dialog
                    DialogHelpFragment.newInstance(mConnectivityHelpDialogListener)
                            .show(getChildFragmentManager(), DialogHelpFragment.class.getName());
                }
                return true;
            }
        });

        // One set of receivers is created per view, with this fragment as their observer;
        // onDestroyView clears them so the next view gets new ones.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);
        mConnectivityReceiver = new DeviceConnectivityBroadcastReceiver(this);
        mWebSocketStateReceiver = new WebSocketStateBroadcastReceiver(this);
        return inflatedView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes first so the icon shows any state change that happened while the fragment was
        // paused and its receivers were unregistered.
        refreshConnectivityIcon(null);
        mSyncDataReceiver.registerReceiver(getActivity());
        mConnectivityReceiver.registerReceiver(getActivity());
        mWebSocketStateReceiver.registerReceiver();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Null checks are needed because onDestroyView sets these fields to null.
        if (mSyncDataReceiver != null)
        {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
        if (mConnectivityReceiver != null)
        {
            mConnectivityReceiver.unregisterReceiver(getActivity());
        }
        if (mWebSocketStateReceiver != null)
        {
            mWebSocketStateReceiver.unregisterReceiver();
        }
    }

    @Override
    public void onDestroyView()
    {
        // Unregisters, then drops each receiver before calling super, so a later onResume can only
        // use receivers from a newly created view.
        if (mSyncDataReceiver != null)
        {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
        mSyncDataReceiver = null;
        if (mConnectivityReceiver != null)
        {
            mConnectivityReceiver.unregisterReceiver(getActivity());
        }
        mConnectivityReceiver = null;
        if (mWebSocketStateReceiver != null)
        {
            mWebSocketStateReceiver.unregisterReceiver();
        }
        mWebSocketStateReceiver = null;
        super.onDestroyView();
    }

    @Override
    public void onSyncDataReceived(String json)
    {
        // Sync data received. Show a little animation
        if (!mAnimationRunning)
        {
            // The flag is set before the null check and reset inside it, so a sync arriving with
            // no view leaves the state unchanged. Syncs that arrive during a spin are ignored.
            mAnimationRunning = true;
            if (mConnectivityIcon == null)
            {
                mAnimationRunning = false;
                return;
            }
            mConnectivityIcon.setImageResource(R.drawable.app_ic_connection_data);
            // Shows the data image and rotates it a full 360 degrees over 1000 ms on a hardware
            // layer.
            mConnectivityIcon.animate().rotationBy(360).setDuration(1000).setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator)
                {
                }

                @Override
                public void onAnimationEnd(Animator animator)
                {
                    // The end and cancel paths both clear the flag before refreshing, so the
                    // refresh is not skipped and the icon returns to its online, error or offline
                    // image.
                    mAnimationRunning = false;
                    refreshConnectivityIcon(null);
                }

                @Override
                public void onAnimationCancel(Animator animator)
                {
                    mAnimationRunning = false;
                    refreshConnectivityIcon(null);
                }

                @Override
                public void onAnimationRepeat(Animator animator)
                {
                }
            }).withLayer().start();
        }
    }

    /**
     * Passes the broadcast's value straight through, so DeviceFeatureManager is not queried for
     * this update.
     */
    @Override
    public void onDeviceConnectivityChanged(boolean connected)
    {
        // Show online/offline
        refreshConnectivityIcon(connected);
    }

    @Override
    public void onWebSocketStateChanged()
    {
        // Refresh connectivity state, which will in turn get the correct icon according to the internal state
        refreshConnectivityIcon(null);
    }

    /**
     * Picks the image from two inputs. If there is no connectivity, it shows offline. If connected
     * and WsClient reports open, it shows online. If connected but the socket is closed, it shows
     * error. A null argument means "query DeviceFeatureManager".
     */
    private void refreshConnectivityIcon(Boolean hasConnectivity)
    {
        if (mConnectivityIcon == null)
        {
            return;
        }

        // Check connectivity if we don't have any information
        if (hasConnectivity == null)
        {
            hasConnectivity = DeviceFeatureManager.isConnected();
        }
        int resId = hasConnectivity ? (WsClient.getIsOpen() ? R.drawable.app_ic_connection_online :
                R.drawable.app_ic_connection_error) : R.drawable.app_ic_connection_offline;

        // During a spin the computed image is discarded; the refresh at the animation's end
        // applies the state current at that moment.
        if (!mAnimationRunning) {
            mConnectivityIcon.setImageResource(resId);
        }
    }

    // Callback notified when the hamburger menu is clicked
    WeakReference<IOnUserAction> mWeakNavMenuCallback = new WeakReference<>(null);
}
