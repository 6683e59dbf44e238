/*
 * Hosts the back-office web app in a WebView driven by SimonJsBridge, whose load callbacks this
 * fragment implements. Each resume calls loadSimonCloud, which checks connectivity and builds the
 * URL from the license data with a SmartToken appended. It loads that URL unless the WebView
 * already shows a back-office page. While loading, a progress bar is shown and the attached
 * IFragmentController is asked to show or hide the tab progress. A failure or timeout blanks the
 * page and opens a dialog offering retry, plus exit or switch tab depending on the user's role.
 */
package com.dalnolia.app.gui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.common.LicenseManager;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.common.SimonJsBridge;
import com.dalnolia.app.common.SmartToken;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.app.gui.interfaces.IFragmentController;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("unused")
public class BackOfficeFragment
        extends Fragment
        implements SimonJsBridge.SimonJsBridgeLoadCallback  {

    /**
     * Created in onCreateView; loadSimonCloud and the load callbacks use these views and the
     * bridge without null checks.
     */
    private WebView mWebView = null;
    private ProgressBar mWebViewProgress = null;
    private SimonJsBridge mSimonBridge = null;
    /**
     * Kept so a new error dialog can close a previous one that is still showing.
     */
    private AlertDialog mLoadErrorDialog = null;
    /**
     * Starts empty and is filled in onAttach only when the host context implements
     * IFragmentController. Every use checks for null, so controller requests are dropped when
     * there is none.
     */
    private WeakReference<IFragmentController> mWeakController =
            new WeakReference<IFragmentController>(null);

    public BackOfficeFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(
                             @NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_fragment_backoffice, container, false);
        mWebView = (WebView) view.findViewById(R.id.webSimon);
        mWebViewProgress = (ProgressBar) view.findViewById(R.id.webSimonProgress);
        // The bridge reports progress, completion, failure and timeout back through this
        // fragment's callback methods.
        mSimonBridge = new SimonJsBridge(mWebView, this);

        // Cookies and cache are wiped each time the view is created, so a new view starts without
        // stored web state from earlier loads.
        mSimonBridge.clearSessionCookies();
        mSimonBridge.clearAllCookies();
        mSimonBridge.clearCache();

        return view;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        if (context instanceof IFragmentController) {

            mWeakController = new WeakReference<>((IFragmentController)context);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; loadSimonCloud itself avoids reloading a page that already belongs
        // to the back office.
        loadSimonCloud ();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroyView() {

        try {

            if (mWebView != null) {

                // The WebView is detached from its parent before destroy, so the view tree no
                // longer refers to the destroyed view.
                if (mWebView.getParent () != null &&
                        mWebView.getParent () instanceof ViewGroup) {

                    ((ViewGroup) mWebView.getParent ()).removeView (mWebView);
                }

                mWebView.destroy ();
            }
        }
        catch (Exception ex) {
            // Ignore, just cleaning up anyway
        }

        super.onDestroyView();
    }

    /**
     * Returns "" when there is no license or it is not valid. Otherwise it returns the back-office
     * URL, optionally followed by the SmartToken as an encoded query parameter. With base U and
     * token "a b", true gives U + "?SimonSmartToken=a%20b" and false gives U.
     */
    private String getSimonOfficeUrl (boolean withSmartToken) {

        LicenseManager.LicenseData license = AppContext.getLicenseData();
        String smartToken = "";

        if (license == null || !license.getIsValid ()) {

            return "";
        }
        else if (withSmartToken) {

            smartToken = String.format("?%1$s=%2$s",
                    "SimonSmartToken",
                    Uri.encode(SmartToken.readToken()));

            return license.getBackOfficeURL() + smartToken;
        }
        else {

            return license.getBackOfficeURL ();
        }

    }

    public void loadSimonCloud () {

        // Without a connection no load is attempted; only the no-internet dialog is offered.
        if (!DeviceFeatureManager.isConnected()) {

            displayLoadError(
                    AppPreferences.getTranslation(R.string.App_WebApp_LoadFailed_NoInternet_Title),
                    AppPreferences.getTranslation(R.string.App_WebApp_LoadFailed_NoInternet_Message));

            return;
        }

        // targetUrl, with the token, is what gets loaded. originUrl, without it, is the prefix
        // used to recognise a page already loaded from the back office.
        final String targetUrl = getSimonOfficeUrl(true);
        final String originUrl = getSimonOfficeUrl(false);

        // An empty URL means there is no valid license: show a blank page and make sure the tab
        // progress is hidden.
        if (StringUtils.isEmpty(targetUrl)) {

            mSimonBridge.loadEmpty();

            IFragmentController controller = mWeakController.get();
            if (controller != null) {

                controller.onFragmentRequest(this, IFragmentController.RequestType.TabProgressHide, null);
            }
        }
        else if (StringUtils.isBlank(mWebView.getUrl()) ||
                !mWebView.getUrl().startsWith(originUrl)) {

            // Reached when nothing is loaded yet or the current page is outside the back office.
            // Otherwise the current page stays and no progress is shown.
            mWebViewProgress.setVisibility(View.VISIBLE);
            mWebViewProgress.bringToFront();
            mSimonBridge.loadUrl(targetUrl);

            IFragmentController controller = mWeakController.get();
            if (controller != null) {

                controller.onFragmentRequest(this, IFragmentController.RequestType.TabProgressShow, null);
            }
        }
    }

    /**
     * Percentages are ignored; the bar stays visible until finish, failure or timeout.
     */
    @Override
    public void onLoadProgress(String url, int percentageCompleted) {
    }

    @Override
    public void onLoadFinished(String url) {

        // Success ends the load, so the local bar and the tab progress are both hidden.
        mWebViewProgress.setVisibility(View.GONE);

        IFragmentController controller = mWeakController.get();

        if (controller != null) {

            controller.onFragmentRequest(this, IFragmentController.RequestType.TabProgressHide, null);
        }
    }

    @Override
    public void onLoadFailed(String url, int statusCode, String description) {

        // The WebView is switched to an empty page before the error is reported.
        mSimonBridge.loadEmpty();
        LogHelper.LogError(String.format("Error loading simon web app. \nUrl: %1$s \nDescription: %2$s", url, description));
        mWebViewProgress.setVisibility(View.GONE);

        IFragmentController controller = mWeakController.get();

        if (controller != null) {

            controller.onFragmentRequest(this, IFragmentController.RequestType.TabProgressHide, null);
        }

        String title;
        String message;

        // 500 and 503 get the server-error text, and 408 reuses the text that onLoadTimeout shows.
        // Any other status, for example 404, gets the generic load-failure text.
        switch (statusCode) {

            case 503:
            case 500: {
                title = AppPreferences.getTranslation(R.string.App_WebApp_LoadFailed_SimonError_Title);
                message = AppPreferences.getTranslation(R.string.App_WebApp_LoadFailed_SimonError_Message);
                break;
            }

            case 408: {
                title = AppPreferences.getTranslation(R.string.App_WebApp_LoadTimeout_Title);
                message = AppPreferences.getTranslation(R.string.App_WebApp_LoadTimeout_Message);
                break;
            }

            default: {
                title = AppPreferences.getTranslation(R.string.App_WebApp_LoadFailed_Title);
                message = AppPreferences.getTranslation(R.string.App_WebApp_LoadFailed_Message);
                break;
            }
        }

        displayLoadError (title, message);
    }

    @Override
    public void onLoadTimeout(String url) {

        mSimonBridge.loadEmpty();
        LogHelper.LogError(String.format("Timeout loading simon web app. \nUrl: %1$s", url));
        mWebViewProgress.setVisibility(View.GONE);

        IFragmentController controller = mWeakController.get();
        if (controller != null) {

            controller.onFragmentRequest(this, IFragmentController.RequestType.TabProgressHide, null);
        }

        String title = AppPreferences.getTranslation(R.string.App_WebApp_LoadTimeout_Title);
        String message = AppPreferences.getTranslation(R.string.App_WebApp_LoadTimeout_Message);
        displayLoadError (title, message);
    }

    private void displayLoadError (
                                   String title,
                                   String message) {

        // Errors that arrive while the fragment or its tab is not visible are dropped without a
        // dialog; onResume calls loadSimonCloud again later.
        if (!isVisible () || !getUserVisibleHint()) {

            return;
        }

        // Back office users that are not license managers get an exit button instead of a tab switch
        UserOp.RowData loggedInUser = UserOp.getRow (AppPreferences.getLoggedInUserId());
        // A user record that cannot be found gets the switch-tab button.
        boolean showExitButton = loggedInUser != null &&
                loggedInUser.isBackOfficeUser() &&
                !loggedInUser.isLicenseManager();

        String alertButtonMessage;

        // Declared final so the negative button's listener can capture the choice.
        final boolean exitOnClose;
        if (showExitButton) {

            exitOnClose = true;
            alertButtonMessage = AppPreferences.getTranslation(R.string.App_WebApp_LoadFailed_ButtonExit);
        }
        else {

            exitOnClose = false;
            alertButtonMessage = AppPreferences.getTranslation(R.string.App_WebApp_LoadFailed_ButtonSwitch);
        }

        // Only one load error dialog is shown at a time; an open one is replaced by the new one.
        if (mLoadErrorDialog != null && mLoadErrorDialog.isShowing()) {

            mLoadErrorDialog.dismiss();
        }

        // Not cancelable, so the back key and taps outside do not close it; the user must choose
        // retry or the second button.
        mLoadErrorDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setIcon (R.drawable.ma_header_logo_icon96x96)
                .setTitle(title)
                .setMessage(message)

                .setPositiveButton(
                        AppPreferences.getTranslation(R.string.App_WebApp_LoadFailed_ButtonRetry),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick (DialogInterface dialog, int which) {
                                dialog.dismiss ();
                                // Retry runs the whole load again, including the connectivity
                                // check, and may open a new error dialog.
                                loadSimonCloud ();
                            }
                        })

                .setNegativeButton (alertButtonMessage,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick (DialogInterface dialog, int which) {

                                dialog.dismiss();
                                IFragmentController controller = mWeakController.get ();

                                if (controller != null) {

                                    // The user's role, fixed when the dialog was built, decides
                                    // the request: ExitActivity for the exit button, SwitchTab
                                    // otherwise. Without a controller the click only dismisses.
                                    if (exitOnClose) {

                                        controller.onFragmentRequest(
                                                BackOfficeFragment.this,
                                                IFragmentController.RequestType.ExitActivity,
                                                null);
                                    }
                                    else {

                                        controller.onFragmentRequest(
                                                BackOfficeFragment.this,
                                                IFragmentController.RequestType.SwitchTab,
                                                null);
                                    }
                                }
                            }
                        })
                .show();
    }
}
