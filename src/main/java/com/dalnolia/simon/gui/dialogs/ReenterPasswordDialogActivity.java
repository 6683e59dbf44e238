/*
 * Prompts the logged-in user for their password in a non-cancelable dialog and sends each outcome
 * to another dialog. A correct password resets the stored "wrongPasswordCounter", clears the
 * auto-logoff "reenter password shown" flag and closes the prompt. A wrong one increments the
 * counter and opens AutoWrongPasswordDialogActivity with the new count. The exit button hands
 * control to ReenterPasswordConfirmCloseDialogActivity, which can start this prompt again on
 * cancel. onResume closes the prompt once AppContext.goToExit has been raised.
 */
package com.dalnolia.simon.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.UserOp;
import com.dalnolia.gui.services.AutoLogoffService;

public class ReenterPasswordDialogActivity extends Activity {
	/**
	 * Kept so onResume can dismiss the dialog before finishing the activity.
	 */
	private AlertDialog mDialog = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog.Builder builder= new AlertDialog.Builder(this);
		builder.setMessage(AppPreferences.getTranslation("Please enter the password!")).setCancelable(false).setTitle(AppPreferences.getTranslation("Password:")).setIcon(R.drawable.ma_header_logo_icon96x96);

		final EditText input=new EditText(this);
		input.setLines(1);
		input.setWidth(50);
		input.setPadding(20, 0, 100,20);
		// The password variation masks the typed characters.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setView(input);
		builder.setPositiveButton(AppPreferences.getTranslation("Enter Password"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							AutoLogoffService.setTouchTimestamp();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The input is trimmed first, so leading or trailing spaces are not part
						// of the checked password.
						if(UserOp.checkPassword(AppPreferences.getLoggedInUserId(), input.getText().toString().trim())){
							AppPreferences.updateSharedPreferences("wrongPasswordCounter", 0);
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
							AutoLogoffService.setIsReenterPasswordShown(false);
							finish();
						}
						else{
							// The flag stays true because the prompt is being replaced by the
							// wrong-password dialog, not unlocked.
							AutoLogoffService.setIsReenterPasswordShown(true);
							input.setText("");
							// The stored count is incremented and then persisted and passed on as
							// the same value; for example, a stored 2 becomes 3 in both places.
							int wrongPasswordCounter = AppPreferences.sharedPreferences().getInt("wrongPasswordCounter", 0) + 1;
							AppPreferences.updateSharedPreferences("wrongPasswordCounter", wrongPasswordCounter);
							Intent intenta = new Intent();
							intenta.setClass(AppContext.getContext(), AutoWrongPasswordDialogActivity.class);
							intenta.putExtra("ErrorMessage", AppPreferences.getTranslation("Wrong Password!"));
							intenta.putExtra("wrongPasswordCounter",wrongPasswordCounter);
							startActivity(intenta);
							finish();
						}

					}
				});
		builder.setNegativeButton(AppPreferences.getTranslation("Exit Simon-app"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent();
						i.setClass(AppContext.getContext(), ReenterPasswordConfirmCloseDialogActivity.class);
						i.putExtra("ErrorMessage", AppPreferences.getTranslation("Are you sure you want to exit? Any unsaved data will be lost!"));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						finish();
					}
				});
        // populate class variable
		AlertDialog dialog=builder.create();
		// This asks for the keyboard to open as soon as the dialog appears; it has to be set on
		// the window before show().
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mDialog = dialog;
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// goToExit is set by ReenterPasswordConfirmCloseDialogActivity.logOutUser; the dialog is
		// dismissed first so it is not left attached to a finishing activity.
		if (AppContext.goToExit) {
			if (mDialog != null)
				mDialog.dismiss();

			finish();
		}
	}
}
