/*
 * Connects a WebView file-input request to the system content chooser and back.
 * StartFileChooserIntent stores the WebView's callback and launches a chooser for any openable
 * file type under request code 101. The hosting activity must forward its results to
 * onActivityResult, which hands the chosen Uri to the stored callback once and then drops it.
 */
package com.dalnolia.app.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

public class SimonFilePickerController implements IOnActivityResult {
    private ValueCallback<Uri[]> mCallback = null;
    private static final int FILE_CHOOSER_REQUEST = 101;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On cancel, or when no file comes back, the callback receives null.
        if(requestCode == FILE_CHOOSER_REQUEST) {
            try {
                Uri result = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
                if(mCallback != null) {
                    // The field is cleared before the callback runs, so a second result for the
                    // same request finds nothing to deliver.
                    ValueCallback<Uri[]> callback = mCallback;
                    mCallback = null;
                    callback.onReceiveValue(result != null ? new Uri[]{result} : null);
                }
            } catch (Exception e) {
                LogHelper.LogError("SimonFilePickerController onActivityResult error", e);
            }
        }
    }
    
    public void StartFileChooserIntent(ValueCallback<Uri[]> callback, Activity activity) {
        // Replaces any callback still waiting from an earlier call.
        mCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        try {
            activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILE_CHOOSER_REQUEST);
        } catch(Exception e) {
            LogHelper.LogError("SimonFilePickerController StartFileChooserIntent error", e);
        }
    }

    /**
     * Implemented by an activity that passes its activity results on to the registered listener.
     */
    public interface ActivityResultListener {
        void setActivityResultListener(IOnActivityResult listener);
    }
}
