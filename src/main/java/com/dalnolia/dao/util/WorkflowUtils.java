/*
 * Keeps app-wide workflow state in public static fields: preference file and key names, numeric
 * screen identifiers, the currently selected work order, survey row and survey ids, and the
 * portrait flag. Every reader sees whatever value any caller last wrote.
 */
package com.dalnolia.dao.util;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Class to save current used ids and the likes throughout the workflow.
 */
public class WorkflowUtils {

	public static final String PREFERENCE_FILENAME = "SmartWorkSetings";
	public static final String WRONG_PASSWORD_COUNTER = "wrongPasswordCounter";
	public static final String WORKORDERID = "workOrderId";
	public static final String PLANNINGID = "planningId";
	
	public static final int LOGON_SCREEN = 0;
	public static final int SURVEY_SCREEN = 1;
	public static final int ENTER_PASSWORD_SCREEN = 2;
	public static final int HOME_SCREEN = 3;
	public static final int COMPLETE_A_SURVEY_SCREEN = 4;
	public static final int OPEN_QUESTION_SCREEN = 5;
	
	/**
	 * Each selection starts at 0 until some caller stores one.
	 */
	public static long selectedWorkOrderId = 0;
	public static long selectedSurveyWorkOrderRowId = 0;
	public static long selectedSurveyId = 0;
	
	public static boolean isPortraitMode = true;
	
	/**
	 * Any value other than portrait, including landscape or undefined, sets the flag to false.
	 */
	public static void calculateScreenOrientationMode(int screenOrientation) {		
		if (screenOrientation == Configuration.ORIENTATION_PORTRAIT)
			WorkflowUtils.isPortraitMode = true;
		else
			WorkflowUtils.isPortraitMode = false;
	}
	
	public static void calculateScreenOrientationMode(Activity act) {

		// Compares the display's height with its width, so a square display counts as landscape.
		if (act.getWindowManager().getDefaultDisplay().getHeight() > act.getWindowManager().getDefaultDisplay().getWidth())
			isPortraitMode = true;
		else
			isPortraitMode = false;
	}
}
