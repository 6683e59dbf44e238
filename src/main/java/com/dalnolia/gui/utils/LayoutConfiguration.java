/*
 * Scales a factor given for a 480-pixel short side to the current display's shorter side.
 */
package com.dalnolia.gui.utils;

import android.app.Activity;
import android.view.Display;

public class LayoutConfiguration {
	
	private static int width; 
	private static int height;

	public static double calculateZoomFactor(Activity activity, double factorRelativeTo480Width) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();

		// For example, 720x1280 with factor 1.5 gives 720*1.5/480 = 2.25.
		return (width<height?width:height) * factorRelativeTo480Width / 480;	
	}
	
}
