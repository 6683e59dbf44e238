/*
 * Connects a WebView to native code in both directions and reports page-load progress. The
 * constructor configures the view, exposes this object to page scripts as SimonBridge, and
 * installs clients whose progress, finish and error events feed the raise methods. Page scripts
 * call postMessage with a JSON envelope, which becomes a local broadcast with action
 * SimonJsBridge, and native code answers through postMessageToWebApp, which calls
 * window.postMessage in the page. loadUrl arms a 30-second timeout on a main-looper handler that a
 * finished or failed load cancels, and load callbacks fire only when the reported URL matches the
 * view's current URL.
 */
package com.dalnolia.app.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import com.dalnolia.app.AppContext;
import com.dalnolia.app.gui.fragments.BackOfficeFragment;

import java.lang.ref.WeakReference;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimonJsBridge {
    /**
     * Broadcast action and extra keys used by postMessage; receivers read the event source and
     * data strings under these keys.
     */
    public final static String SIMON_BRIDGE_INTENT_ACTION = "SimonJsBridge";
    public final static String SIMON_BRIDGE_EVENT_SOURCE_KEY = "eventSource";
    public final static String SIMON_BRIDGE_EVENT_DATA_KEY = "eventData";
    private static final String SIMON_BRIDGE_NAME = "SimonBridge";
    /**
     * Milliseconds between loadUrl and a timeout report.
     */
    private final static int SIMON_BRIDGE_LOAD_TIMEOUT = 30000;
    private static final String SIMON_BRIDGE_EMPTY_URL = "about:blank";

    /**
     * Weak references, so the bridge and its pending timeout message do not keep the view or the
     * load callback alive; every use checks for a cleared reference.
     */
    private WeakReference<WebView> mWeakWebView;
    private WeakReference<SimonJsBridgeLoadCallback> mWeakCallback;
    private LoadTimeoutHandler mTimeoutHandler;
    private SimonFilePickerController mSimonFilePickerController;

    @SuppressLint("SetJavaScriptEnabled")
    public SimonJsBridge(WebView webView, SimonJsBridgeLoadCallback loadCallback) {
        mWeakCallback = new WeakReference<>(loadCallback);
        mWeakWebView = new WeakReference<>(webView);
        mTimeoutHandler = new LoadTimeoutHandler(this);
        mSimonFilePickerController = new SimonFilePickerController();

        // File input from page forms works only when the callback is a BackOfficeFragment whose
        // activity implements ActivityResultListener; otherwise the activity never forwards
        // results to the picker.
        if (mWeakCallback.get() instanceof BackOfficeFragment) {
            FragmentActivity activity = ((BackOfficeFragment) mWeakCallback.get()).getActivity();
            //USAGE OF FILE INPUT INTO SYSTEM INTENT
            if (activity instanceof SimonFilePickerController.ActivityResultListener) {
                ((SimonFilePickerController.ActivityResultListener) activity).setActivityResultListener(mSimonFilePickerController);
            }
        }

        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts can then call SimonBridge.postMessage; only methods annotated with
        // JavascriptInterface can be reached this way.
        webView.addJavascriptInterface(this, SIMON_BRIDGE_NAME);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                System.out.println(String.format("Progress changed: %s", view.getUrl()));

                super.onProgressChanged(view, newProgress);
                // Progress is passed on only for the URL the view currently shows; see
                // raiseLoadProgress.
                raiseLoadProgress(view.getUrl(), newProgress);
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                return super.onJsAlert(view, url, message, result);
            }

            // Returning true tells the WebView the callback will be answered; returning false
            // leaves the file request to the WebView's default handling.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                SimonJsBridgeLoadCallback callback = mWeakCallback.get();
                if (!(callback instanceof BackOfficeFragment))
                    return false;
                mSimonFilePickerController.StartFileChooserIntent(filePathCallback,((BackOfficeFragment) callback).getActivity());
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @SuppressLint("NewApi")
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP error statuses, such as a 404 response, go to the older error overload so
                // they reach raiseLoadFailed the same way network errors do.
                onReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
            }

            @SuppressLint("NewApi")
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Passes the platform error code and description to the same older overload, so
                // both paths share one failure report.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                System.out.println(String.format("\nErrorCode: %s \nDescription: %s \nUrl: %s", errorCode, description, failingUrl));

                super.onReceivedError(view, errorCode, description, failingUrl);
                raiseLoadFailed(failingUrl, errorCode, description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                System.out.println(String.format("Page finished: %s", url));

                super.onPageFinished(view, url);
                // Ends the pending timeout; the callback hears about the finished load only if the
                // URL matches the current one.
                raiseLoadFinished(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are turned on only from API 22 up.
        if (Build.VERSION.SDK_INT > 21)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    public void clearSessionCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
    }

    /**
     * Removes persistent and session cookies for every site, not only those of this view.
     */
    public void clearAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeSessionCookie();
    }

    public void clearCache() {
        try {
            // HTML Cache
            WebView webView = mWeakWebView.get();
            if (webView != null) {
                webView.clearCache(true);
                webView.clearFormData();
                webView.clearMatches();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stored form data
        try {
            // Form data is also cleared in the database, separately from the view's own
            // clearFormData, and whether or not the view still exists.
            WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(AppContext.getContext());
            webViewDatabase.clearFormData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the blank page without arming a timeout.
     */
    public void loadEmpty() {
        WebView webView = mWeakWebView.get();
        if (webView != null)
            webView.loadUrl(SIMON_BRIDGE_EMPTY_URL);
    }

    public void loadUrl(String url) {
        WebView webView = mWeakWebView.get();
        if (webView != null) {
            webView.loadUrl(url);
            SimonJsBridgeLoadCallback callback = mWeakCallback.get();
            if (callback != null) {
                // Only one timeout waits at a time, since loading a new URL cancels the one from
                // the previous call; the message carries the requested URL for raiseLoadTimeout.
                // No timeout is armed when the callback is gone.
                mTimeoutHandler.removeMessages(LoadTimeoutHandler.WHAT_TIMEOUT);
                mTimeoutHandler.sendMessageDelayed(mTimeoutHandler.obtainMessage(LoadTimeoutHandler.WHAT_TIMEOUT, url), SIMON_BRIDGE_LOAD_TIMEOUT);
            }
        }
    }

    /**
     * Static, with a weak reference back to the bridge, so a queued timeout message does not keep
     * the bridge alive; it runs on the main looper whatever thread calls loadUrl.
     */
    private static class LoadTimeoutHandler extends Handler {
        static final int WHAT_TIMEOUT = 10;

        WeakReference<SimonJsBridge> mWeakBridge = null;
        LoadTimeoutHandler(SimonJsBridge bridge) {
            super(Looper.getMainLooper());
            mWeakBridge = new WeakReference<>(bridge);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.what == WHAT_TIMEOUT) {
                SimonJsBridge bridge = mWeakBridge.get();
                if (bridge != null)
                    bridge.raiseLoadTimeout((String) msg.obj);
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Called from page script on a WebView background thread, not on the UI thread.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        final JSONObject messageObject;
        try {
            // Blank or malformed text is dropped without a broadcast.
            messageObject = !StringUtils.isNotBlank(message) ? null : new JSONObject(message);
        } catch (Exception ignored) {
            return;
        }

        if (messageObject == null) {
            return;
        }

        Bundle intentExtras = new Bundle();

        // optString turns a non-string source into text, so a number 7 becomes "7"; a missing or
        // empty source rejects the message.
        String source = messageObject.has(SIMON_BRIDGE_EVENT_SOURCE_KEY) ?
                messageObject.optString(SIMON_BRIDGE_EVENT_SOURCE_KEY) : null;

        if (StringUtils.isEmpty(source)) {
            System.out.println(
                    "Wrong message structure. Should be: { eventSource: \"...\", eventData: ... } \n" + message);
            return;
        }

        String data = null;
        // Example: {"eventSource":"menu","eventData":{"id":3}} gives the data {"id":3}, and a
        // number 5 gives "5"; with no eventData key the extra is left out.
        if (messageObject.has(SIMON_BRIDGE_EVENT_DATA_KEY)) {
            Object dataObject = messageObject.opt(SIMON_BRIDGE_EVENT_DATA_KEY);
            if (dataObject instanceof JSONObject) {
                JSONObject dataJson = (JSONObject) dataObject;
                data = dataJson.toString();
            } else if (dataObject instanceof JSONArray) {
                JSONArray dataJson = (JSONArray) dataObject;
                data = dataJson.toString();
            } else
                data = dataObject.toString();
        }

        intentExtras.putString(SIMON_BRIDGE_EVENT_SOURCE_KEY, source);
        if (data != null)
            intentExtras.putString(SIMON_BRIDGE_EVENT_DATA_KEY, data);

        Intent broadcast = new Intent(SIMON_BRIDGE_INTENT_ACTION);
        broadcast.putExtras(intentExtras);

        // Delivered only inside this app's process, to receivers registered for the SimonJsBridge
        // action.
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(broadcast);
    }

    /**
     * eventData is stored as a string, so the page receives its text rather than a nested object.
     */
    public void postMessageToWebApp(String eventSource, String eventData) {
        WebView webView = mWeakWebView.get();
        if (webView == null)
            return;

        LogHelper.LogDebug(eventSource + "\n" + eventData);
        // Example: source a and data b are sent as the JSON text
        // {"eventSource":"a","eventData":"b"}, quoted as one string literal, so the page's message
        // handler gets a string it must parse.
        JSONObject msg = new JSONObject();
        try {
            msg.put("eventSource", eventSource);
            msg.put("eventData", eventData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // pass the JSON text as an escaped JavaScript string literal
        webView.evaluateJavascript(String.format("window.postMessage(%s, '*');", JSONObject.quote(msg.toString())), null);
    }

    private void raiseLoadFinished(String url) {
        WebView webView = mWeakWebView.get();
        SimonJsBridgeLoadCallback callback = mWeakCallback.get();

        if (callback != null) {
            // The timeout is cancelled whenever the callback exists, even when the finished URL is
            // not the current one; the URL comparison ignores case.
            mTimeoutHandler.removeMessages(LoadTimeoutHandler.WHAT_TIMEOUT);

            if (webView != null && url != null && url.equalsIgnoreCase(webView.getUrl()))
                callback.onLoadFinished(url);
        }
    }

    private void raiseLoadFailed(String url, int errorCode, String description) {
        WebView webView = mWeakWebView.get();
        SimonJsBridgeLoadCallback callback = mWeakCallback.get();

        if (callback != null) {
            // As in raiseLoadFinished, the timeout is cancelled before the URL check, so a failure
            // report for another URL also ends it.
            mTimeoutHandler.removeMessages(LoadTimeoutHandler.WHAT_TIMEOUT);

            if (webView != null && url != null && url.equalsIgnoreCase(webView.getUrl()))
                callback.onLoadFailed(url, errorCode, description);
        }
    }

    /**
     * Progress does not affect the pending timeout.
     */
    private void raiseLoadProgress(String url, int newProgress) {
        WebView webView = mWeakWebView.get();
        SimonJsBridgeLoadCallback callback = mWeakCallback.get();

        if (callback != null)
            if (webView != null && url != null && url.equalsIgnoreCase(webView.getUrl()))
                callback.onLoadProgress(url, newProgress);
    }

    private void raiseLoadTimeout(String url) {
        WebView webView = mWeakWebView.get();
        SimonJsBridgeLoadCallback callback = mWeakCallback.get();

        if (callback != null) {
            // Reported when the view still shows about:blank or the requested URL; if the view has
            // moved on to another page, the timeout is dropped and nothing is reported.
            if (webView != null && (SIMON_BRIDGE_EMPTY_URL.equalsIgnoreCase(webView.getUrl()) || (url != null && url.equalsIgnoreCase(webView.getUrl())))) {
                mTimeoutHandler.removeMessages(LoadTimeoutHandler.WHAT_TIMEOUT);
                callback.onLoadTimeout(url);
            }
        }
    }

    /**
     * Implemented by the owner of the view; an implementation that is a BackOfficeFragment also
     * turns on the file chooser.
     */
    public interface SimonJsBridgeLoadCallback {
        void onLoadProgress(String url, int newProgress);
        void onLoadFinished(String url);
        void onLoadFailed(String url, int errorCode, String description);
        void onLoadTimeout(String url);
    }
}
