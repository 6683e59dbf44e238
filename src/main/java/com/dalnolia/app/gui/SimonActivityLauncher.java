/*
 * Maps each LaunchActivity value to a screen: it builds an Intent for the target activity, copies
 * any extras and flags into it and starts it from the given context. STARTUP reads a shared
 * preference to pick between two start screens or to ask the user. AFTERWORKORDER asks whether to
 * finish the work order before it chooses the target. The extras-less overload passes null extras,
 * and every branch that builds an Intent from the arguments skips null extras and a null flags
 * array.
 */
package com.dalnolia.app.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.gui.activities.UserLoginActivity;
import com.dalnolia.simon.gui.activities.HomeActivity;
import com.dalnolia.simon.gui.activities.PlanningCalendarActivity;
import com.dalnolia.simon.gui.activities.WorkOrderDetailsActivity;
import com.dalnolia.simon.gui.activities.WorkOrderFinishedActivity;
import com.dalnolia.simon.gui.dialogs.AskLogoffWarningDialogActivity;
import com.dalnolia.util.CustomAlertDialogBuilder;

import org.apache.commons.lang.StringUtils;

public class SimonActivityLauncher implements IActivityLauncher {


    @Override
    public void LaunchActivity(final Context context, final LaunchActivity launchWhat, int... flags) {
        LaunchActivity(context, launchWhat, null, flags);
    }


    @Override
    public void LaunchActivity(final Context context, final LaunchActivity launchWhat, final Bundle extras, int... flags) {
        try {
            // Any value without a case, such as EXTRASURVEYACTION, falls to default and opens
            // nothing.
            switch (launchWhat) {
                case STARTUP:
                    final String isOnSimon2Interface = AppPreferences.sharedPreferences().getString(AppPreferences.KeyNames.IsOnSimon2Interface.toString(), null);
                    // Example: null, "", "  " and "no" all give the default HomeActivity, "YES"
                    // gives UserLoginActivity, and any other non-blank text such as "Maybe" shows
                    // the choice dialog.
                    if ((isOnSimon2Interface != null) && (!StringUtils.isBlank(isOnSimon2Interface)) && (!isOnSimon2Interface.equalsIgnoreCase("No"))) {
                        if (isOnSimon2Interface.equalsIgnoreCase("Yes")) {
                            // Launch SIMON 2 interface
                            launchStartUpActivity(context, true);
                        } else {
                            // Not decided yet: let the user choose
                            multiChoiceStartup(context);
                        }
                    } else {
                        // Launch default interface
                        launchStartUpActivity(context, false);
                    }
                    break;
                case AFTERLOGIN:
                    Intent toplanningcalendarIntent = new Intent().setClass(context, PlanningCalendarActivity.class);
                    if (extras != null)
                        toplanningcalendarIntent.putExtras(extras);
                    // flags is the varargs array; it is empty when no flags are given and null
                    // only when a caller passes null explicitly.
                    if (flags != null) {
                        for (int flag : flags)
                            toplanningcalendarIntent.addFlags(flag);
                    }
                    // Set after putExtras, so it overrides any ReadOnly value carried in the
                    // extras.
                    toplanningcalendarIntent.putExtra("ReadOnly", false);

                    context.startActivity(toplanningcalendarIntent);
                    break;
                case BEFORELOGOFF:
                    // Opens the logoff warning screen; unlike AFTERLOGIN, no ReadOnly extra is
                    // added.
                    Intent logoutIntent = new Intent().setClass(context, AskLogoffWarningDialogActivity.class);
                    if (extras != null)
                        logoutIntent.putExtras(extras);
                    if (flags != null) {
                        for (int flag : flags)
                            logoutIntent.addFlags(flag);
                    }

                    context.startActivity(logoutIntent);
                    break;
                case AFTERWORKORDER:
                    // This branch only builds and shows the dialog. The Intent is started later
                    // from a button's listener, so exceptions thrown there fall outside this try
                    // block.
                    CustomAlertDialogBuilder dialogBuilder = new CustomAlertDialogBuilder(context);
                    dialogBuilder.setMessage(AppPreferences.getTranslation("Do you want to finish this workorder?"));
                    dialogBuilder.setTitle(AppPreferences.getTranslation("Finish WorkOrder?"));
                    dialogBuilder.setNegativeButton(AppPreferences.getTranslation("No"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {


                            // Same Intent as AFTERLOGIN, built inside the listener from the
                            // captured final extras and flags.
                            Intent toplanningcalendarIntent = new Intent().setClass(context, PlanningCalendarActivity.class);
                            if (extras != null)
                                toplanningcalendarIntent.putExtras(extras);
                            if (flags != null) {
                                for (int flag : flags)
                                    toplanningcalendarIntent.addFlags(flag);
                            }
                            toplanningcalendarIntent.putExtra("ReadOnly", false);

                            context.startActivity(toplanningcalendarIntent);
                        }
                    });
                    dialogBuilder.setPositiveButton(AppPreferences.getTranslation("Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent iNew = new Intent()
                                    .setClass(context, WorkOrderFinishedActivity.class);
                            if (extras != null)
                                iNew.putExtras(extras);
                            if (flags != null) {
                                for (int flag : flags)
                                    iNew.addFlags(flag);
                            }
                            // PlanningId comes from shared preferences, 0 when absent, and
                            // overwrites any PlanningId in the extras because it is put after
                            // them.
                            iNew.putExtra("PlanningId", AppPreferences.sharedPreferences().getLong("PlanningId", 0L));
                            context.startActivity(iNew);
                        }
                    });
                    dialogBuilder.show();
                    break;
                case WORKORDERDETAILS:
                    Intent woDetailsIntent = new Intent().setClass(context, WorkOrderDetailsActivity.class);
                    if (extras != null)
                        woDetailsIntent.putExtras(extras);
                    if (flags != null) {
                        for (int flag : flags)
                            woDetailsIntent.addFlags(flag);
                    }

                    context.startActivity(woDetailsIntent);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Failures are printed and swallowed; the caller gets no sign that no screen was
            // opened.
            ex.printStackTrace();
        }

    }

    // Let the user choose which startup activity to launch
    private void multiChoiceStartup(final Context context) {

        CharSequence[] items = new String[2];
        items[0] = AppPreferences.getTranslation(R.string.App_Startup_Choice_Simon1);
        items[1] = AppPreferences.getTranslation(R.string.App_Startup_Choice_Simon2);

        // The dialog cannot be dismissed by back or an outside touch, and -1 leaves no item
        // preselected, so the user must tap one of the two entries to continue.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(AppPreferences.getTranslation(R.string.App_Startup_DialogTitle))
                .setIcon(R.drawable.ma_header_logo_icon96x96)
                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // Index 0 is the first entry and opens the default HomeActivity; any other
                        // index, here only 1, opens UserLoginActivity. The choice is used for this
                        // launch only and is not written back to the preference here.
                        if (item == 0) {
                            // Launch default interface
                            launchStartUpActivity(context, false);
                        } else {
                            // Launch SIMON 2 interface
                            launchStartUpActivity(context, true);
                        }
                        dialog.dismiss();
                    }
                })
                .create();

        alertDialog.setIcon(R.drawable.ma_header_logo_icon96x96);
        alertDialog.show();


    }


    /**
     * Used by both the STARTUP branch and the choice dialog; the new Intent carries no extras or
     * flags, so any passed to LaunchActivity are not forwarded.
     */
    private void launchStartUpActivity(final Context context, final boolean isSimon2) {

        if (isSimon2) {
            // Goto UserLoginActivity
            context.startActivity(new Intent(context, UserLoginActivity.class));
        } else {
            // Goto HomeActivity
            context.startActivity(new Intent(context, HomeActivity.class));
        }
    }

}
