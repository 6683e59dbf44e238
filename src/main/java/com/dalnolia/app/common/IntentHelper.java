/*
 * Builds an Intent that opens Google Maps directions to a destination, which is added to the URL
 * as an encoded query parameter.
 */
package com.dalnolia.app.common;

import android.content.Intent;
import android.net.Uri;

public class IntentHelper {
    private static final String GOOGLE_MAPS_URL = "https://www.google.com/maps/dir/?api=1";

    public static Intent getNavigationIntent(String destination) {
        Uri gmmIntentUri = Uri.parse(GOOGLE_MAPS_URL).buildUpon()
                .appendQueryParameter("destination", destination)
                .build();
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // NEW_TASK lets the intent be started from a context that is not an Activity.
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return mapIntent;
    }
}
