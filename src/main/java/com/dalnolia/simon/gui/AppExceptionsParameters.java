/*
 * Holds three public boolean flags, all false by default, with no logic of its own.
 */
package com.dalnolia.simon.gui;

public class AppExceptionsParameters 
{
	public boolean skipWorkOrderSurveyOrphans = false;
	public boolean forceUserToFinishSurvey = false;
	public boolean showExtraSurveyButton = false;
}
