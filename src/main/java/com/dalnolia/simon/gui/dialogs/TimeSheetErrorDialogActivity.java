/*
 * Asks the user to confirm deleting every row of the TimeSheet table, using the "ErrorMessage"
 * extra as the text. Proceed runs the delete and returns RESULT_OK with "terminate" set to 1, but
 * only if the delete succeeded. A failed delete or Cancel finishes without setting a result, so
 * the caller receives the default canceled result.
 */
package com.dalnolia.simon.gui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;

public class TimeSheetErrorDialogActivity extends Activity {


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

			AlertDialog.Builder builder= new AlertDialog.Builder(this);
	    
	builder.setMessage(this.getIntent().getExtras().getString("ErrorMessage")).setCancelable(false).setTitle(AppPreferences.getTranslation("Confirm")).setIcon(R.drawable.ma_header_logo_icon96x96);
		
		builder.setPositiveButton(AppPreferences.getTranslation("Proceed"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// execSQL reports failure with android.database.SQLException, which is
							// the type caught here.
							SQLiteDatabaseAdapter.getDatabase().execSQL("DELETE FROM TimeSheet");

						} catch(SQLException excep) {
							// Returning right after finish() stops execution from reaching the
							// success result below.
							finish();
							return;
							
						}
							

						// This result is returned only when the delete succeeded.
						Intent i = new Intent();
						i.putExtra("terminate", 1);
						setResult(RESULT_OK, i);
						finish();
						

					}
				});

		   builder.setNegativeButton(AppPreferences.getTranslation("Cancel"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							finish();

						}
					});
	   
		builder.show();
	}

}
