package com.dalnolia.util;

import android.app.AlertDialog;
import android.content.Context;

/** Builder for the app's alert dialogs; SurveyAnswerValueDialog extends it. */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

	public CustomAlertDialogBuilder(Context context) {
		super(context);
	}
}
