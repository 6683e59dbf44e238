/*
 * Displays the startup "Please wait" screen with a title, a message, a logo and a spinner, all
 * sized from stored preferences. The running instance is published through a static field so other
 * code can reach it. Every size is multiplied by a zoom factor that is parsed from
 * "factorBasedon480Widht" and then adjusted by LayoutConfiguration.calculateZoomFactor. A
 * non-numeric factor leaves the zoom at 1.0. A non-numeric size preference stops the sizing at
 * that point, and the remaining views keep their layout defaults.
 */
package com.dalnolia.simon.gui.dialogs;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.gui.utils.LayoutConfiguration;
import com.dalnolia.app.common.ImageProcessing;

public class StartUpProgressDialog extends Activity {

	/** This field is used to save the instance of this Dialog. */
	public static Activity startupProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Assigned before any layout work, so the reference exists even if sizing fails later;
		// nothing in this class resets it.
		startupProgressDialog = this;

		try {
            setContentView(R.layout.indeterminate_dialog);

			// Using the Zoom Factor
			double zoomFactor = 1.0;
			try {
				// For example, a stored "1.5" parses to 1.5 before calculateZoomFactor adjusts it;
				// if parsing fails, calculateZoomFactor is skipped and the zoom stays 1.0.
				zoomFactor = Double.parseDouble(AppPreferences.sharedPreferences().getString("factorBasedon480Widht", "1.0"));
				zoomFactor = LayoutConfiguration.calculateZoomFactor(this, zoomFactor);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			// Setting the Title
			Typeface tf;
            TextView textView;
            ViewGroup.LayoutParams lp;
            int headerSize;
            tf = Typeface.createFromAsset(getAssets(), "MyriadPro-Bold.ttf");
        	textView = (TextView) this.findViewById(R.id.dialogTitle);
            textView.setText(AppPreferences.getTranslation("Initial SetUp"));
            textView.setTextColor(ImageProcessing.convertHexToInt("#FFFFFF"));

        	headerSize = Integer.parseInt(AppPreferences.sharedPreferences().getString("detailsScreenFontSize", "15"));
            // The font size is in scaled pixels; for example, the default 15 with a zoom of 1.5
            // gives 22.5.
            textView.setTextSize((float) (headerSize * zoomFactor));
	        textView.setTypeface(tf);
	        // The width is in pixels, so with a zoom of 1.5 the title is 375 wide.
	        textView.setWidth((int) (250*zoomFactor));

	        // Setting the Message
            tf = Typeface.createFromAsset((this).getAssets(), "MyriadPro-Light.ttf");
        	textView = (TextView) this.findViewById(R.id.dialogMessage);
            textView.setText(AppPreferences.getTranslation("Please wait..."));
            textView.setTextColor(ImageProcessing.convertHexToInt("#FFFFFF"));

        	headerSize = Integer.parseInt(AppPreferences.sharedPreferences().getString("detailsScreenFontSize", "15"));
            textView.setTextSize((float) (headerSize * zoomFactor));
	        textView.setTypeface(tf);
            // The message box is narrower than the title: 200 times the zoom, so 300 at a zoom of
            // 1.5.
            textView.setWidth((int) (200*zoomFactor));

            // Setting Logo dims
            ImageView logo = (ImageView) this.findViewById(R.id.logo_home_screen);
            lp = logo.getLayoutParams();
            headerSize = Integer.parseInt(AppPreferences.sharedPreferences().getString("listItemImageSize", "100"));
            // The cast happens before the 60% scaling, so integer division truncates; for example,
            // size 100 with zoom 1.5 gives (int)150 * 60 / 100 = 90 pixels.
            lp.height = (int) (headerSize * zoomFactor) * 60 / 100;
            lp = logo.getLayoutParams();
            headerSize = Integer.parseInt(AppPreferences.sharedPreferences().getString("listItemImageSize", "100"));
            // The width uses the same formula as the height, so the logo is square at 60% of the
            // scaled image size.
            lp.width = (int) (headerSize * zoomFactor) * 60 / 100;

            // Setting ProgressBar dims
            ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
            lp = progressBar.getLayoutParams();
            headerSize = Integer.parseInt(AppPreferences.sharedPreferences().getString("listItemImageSize", "100"));
            // The spinner is sized exactly like the logo, 60% of the scaled "listItemImageSize" on
            // both sides.
            lp.height = (int) (headerSize * zoomFactor) * 60 / 100;
            lp = progressBar.getLayoutParams();
            headerSize = Integer.parseInt(AppPreferences.sharedPreferences().getString("listItemImageSize", "100"));
            lp.width = (int) (headerSize * zoomFactor) * 60 / 100;

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}


}
