/*
 * Callback through which an activity's request code, result code and returned Intent can be passed
 * on to another object.
 */
package com.dalnolia.app.common;

import android.content.Intent;

public interface IOnActivityResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
