/*
 * Shows the last step of planning work and saves it. onCreate reads the shared
 * CustomerSelectionData object from CacheStore before the base class's onCreate runs, then fills
 * the location views and the description field from it. The save listener builds one or two
 * row-update messages and wraps them into a single update-table message stored through MaSendOp.
 * It then starts MASendAsyncTask and opens PlanningCalendarActivity, either directly or after an
 * information dialog the user can turn off through a shared preference. For a new work order the
 * description is editable and required, and the prefix button appends a configured text to it; for
 * an existing one only a planning row is sent and the description stays read-only.
 */
package com.dalnolia.simon.gui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.ConfigurationInfoOp;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.PlanningOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This activity shows the data for the planning you are about to save, you can
 * still go back and change stuff, if something has to be changed here.
 */
public class WorkOrderInsertFinalizeActivity extends WorkOrderInsertBaseActivity
{
    /**
     * Location views, assigned once in onCreate and then shown, hidden or filled from the cached
     * selection data; nothing else in this class reads them afterwards.
     */
    private TextView mLocationName = null;
    private TextView mLocationAddress = null;
    private TextView mLocationZipcodeCity = null;
    private TextView mLocationPhoneNumber = null;
    private TextView mLocationEmail = null;
    /**
     * Editable only for a new work order; the save listener reads it and the prefix dialog appends
     * to it.
     */
    private EditText mDescriptionEdit = null;
    /**
     * Visible only for a new work order, so the prefix dialog is reachable only in that mode.
     */
    private ImageButton mBtnPrefix = null;

    /**
     * Validates, composes and queues the outgoing message, then navigates to the calendar. Nothing
     * is queued when a new work order has an empty description.
     */
    private View.OnClickListener mSaveClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try
            {
                // Resets the auto-logoff timer on every save tap; any exception is only printed,
                // so a failure here never blocks the save.
                AutoLogoffService.setTouchTimestamp();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            StringBuilder message = new StringBuilder();
            String messageType = null;
            // Raw list of row messages handed to MASendDAO.composeUpdateTableMessage in insertion
            // order: the work order row first, then the planning row for a new order, or only the
            // planning row for an existing one.
            List rowMessages = new ArrayList();

            if (mCustomerSelectionData.getIsNewWorkOrder())
            {
                String description = mDescriptionEdit.getText().toString();
                // Trimming makes a whitespace-only description count as empty; the early return
                // leaves the cache and the MASend table untouched.
                if (description.trim().isEmpty())
                {
                    CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(mActivity);

                    alert.setTitle(AppPreferences.getTranslation("Warning"));
                    alert.setMessage(AppPreferences.getTranslation("Work Description is mandatory, please provide this!"));
                    alert.setNegativeButton(AppPreferences.getTranslation("Ok"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.cancel();
                        }
                    });
                    alert.show();

                    return;
                }
                else
                {
                    // we save the entered description to the cache store
                    mCustomerSelectionData.setWorkOrderDescription(description);
                    // Writes the typed description back under the same key onCreate reads, so the
                    // cached selection data matches what is sent.
                    CacheStore.set("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData", mCustomerSelectionData);
                }

                String userIdString = Long.toString(AppPreferences.getLoggedInUserId());

                // temporary work order id: "||" + user id zero-padded to 6 digits + timestamp
                String tempWOIdPrefix = "||";
                // Pads the user id with leading zeros to six digits, e.g. id 42 gives "42", four
                // zeros, and "||000042". An id of six or more digits gets no zeros and is not
                // shortened. The row id becomes "temp" plus this prefix plus the current time from
                // DateOp.toXmlString.
                for (int i = 0; i < (6 - userIdString.length()); i++)
                    tempWOIdPrefix += "0";
                tempWOIdPrefix += userIdString;

                String tempWOId = "" + tempWOIdPrefix + DateOp.toXmlString(new Date());

                // New work order row, keyed by the temporary id, carrying the description and
                // every location field from the selection data; the location id is sent as its
                // decimal string.
                rowMessages.add(WorkOrderOp.composeSingleTableUpdateMessage(
                        "temp" + tempWOId,
                        description,
                        Long.toString(mCustomerSelectionData.getLocationId()),
                        mCustomerSelectionData.getLocationName(),
                        mCustomerSelectionData.getLocationAddress(),
                        mCustomerSelectionData.getLocationCity(),
                        mCustomerSelectionData.getLocationZipcode(),
                        mCustomerSelectionData.getLocationPhoneNumber(),
                        mCustomerSelectionData.getLocationEmailAddress()
                ));

                // Planning row for the new order, with work order id 0L because no real id exists
                // yet. The start and end come from getTime() on the selected dates, so a null
                // start or end date throws here.
                rowMessages.add(PlanningOp.composeSingleTableUpdateMessage(
                        0L,
                        mCustomerSelectionData.getStartDate().getTime(),
                        mCustomerSelectionData.getEndDate().getTime()
                ));

                // This type separates the combined insert from the existing-order path, which
                // leaves the type null.
                messageType = "InsertWorkorderWithPlannings";

                // User Message
                message.append(AppPreferences.getTranslation("You just inserted and planned a NEW workorder."));
                message.append("\n");
                message.append("\n");
                message.append(AppPreferences.getTranslation("The backoffice has been notified and will automatically insert both the workorder and the planning."));
                message.append("\n");
                message.append("\n");
                message.append(AppPreferences.getTranslation("The regular Sync-process will sync the planning to your device!"));
                message.append("\n");
                message.append("\n");
                message.append(AppPreferences.getTranslation("Please be patient, this requires an active internet connection."));
                message.append("\n");
                message.append("\n");
                message.append(AppPreferences.getTranslation("Wait in your planning screen for the planning to arrive!"));
            }
            else
            {
                // Existing work order: only a planning row is sent, keyed by the real work order
                // id, with the same start and end values as above.
                rowMessages.add(PlanningOp.composeSingleTableUpdateMessage(
                        mCustomerSelectionData.getWorkOrderId(),
                        mCustomerSelectionData.getStartDate().getTime(),
                        mCustomerSelectionData.getEndDate().getTime()
                ));

                // Explicitly null so composeUpdateTableMessage gets no type for a plain planning
                // update.
                messageType = null;

                // User Message
                message.append(AppPreferences.getTranslation("You just planned an existing WorkOrder."));
                message.append("\n");
                message.append("\n");
                message.append(AppPreferences.getTranslation("The backoffice has been notified and will automatically insert this planning."));
                message.append("\n");
                message.append("\n");
                message.append(AppPreferences.getTranslation("The regular Sync-process will sync the planning to your device!"));
                message.append("\n");
                message.append("\n");
                message.append(AppPreferences.getTranslation("Please be patient, this requires an active internet connection."));
                message.append("\n");
                message.append("\n");
                message.append(AppPreferences.getTranslation("Wait in your planning screen for the planning to arrive!"));
            }

            // we now insert an MAsend instruction in the MASend table...
            Date tmpDate = new Date();
            // One Date instance supplies both the XML timestamp inside the message and the row's
            // own date, so the two always agree.
            MaSendOp.insertMASendRow(
                    MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(tmpDate), rowMessages, messageType),
                    tmpDate
            );
            // Starts the background sender right after the row is stored, so the queued message is
            // picked up at once.
            MASendAsyncTask.startMASendAsyncTask(false);

            // Same preference key written by the dialog's Ok handler below; it defaults to false,
            // so the information dialog appears until the user ticks "Do not show again".
            if (AppPreferences.sharedPreferences()
                    .getBoolean("com.dalnolia.simon.gui.activities.WorkOrderSearchPlanWorkOrderActivity.doNotShowWarning", false))
            {
                Intent intent = new Intent().setClass(mActivity, PlanningCalendarActivity.class);
                intent.putExtra("ReadOnly", AppPreferences.sharedPreferences().getBoolean("calendarReadOnly", false));
                // FLAG_ACTIVITY_CLEAR_TOP finishes the activities stacked above an existing
                // PlanningCalendarActivity, so the planning screens above it are removed from the
                // back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                mActivity.startActivity(intent);
            }
            else
            {

                CustomAlertDialogBuilder customAlertDialogBuilder = new CustomAlertDialogBuilder(mActivity);
                // The message and checkbox label are set on views of this inflated layout, and the
                // Ok handler later reads the checkbox from the same instance, hence the final
                // reference.
                final LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_message_checkbox, null);
                customAlertDialogBuilder.setView(linearLayout);
                // Not cancelable, so the Ok button is the only way out of this dialog and the only
                // path to the calendar in this branch.
                customAlertDialogBuilder.setCancelable(false);

                customAlertDialogBuilder.setTitle(AppPreferences.getTranslation("Information"));
                ((TextView) linearLayout.findViewById(R.id.message)).setText(message);
                ((TextView) linearLayout.findViewById(R.id.checkBoxText)).setText(AppPreferences.getTranslation("Do not show again"));

                customAlertDialogBuilder.setNegativeButton(AppPreferences.getTranslation("Ok"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The checkbox is read when Ok is pressed, so its final state counts.
                        boolean doNotShowAgain = ((CheckBox) linearLayout.findViewById(R.id.checkBox)).isChecked();

                        if (doNotShowAgain)
                        {
                            // Only ever sets the flag to true; leaving the box unticked never
                            // resets an earlier true value.
                            AppPreferences.updateSharedPreferences("com.dalnolia.simon.gui.activities.WorkOrderSearchPlanWorkOrderActivity.doNotShowWarning", true);
                        }

                        Intent intent = new Intent().setClass(mActivity, PlanningCalendarActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The calendar's read-only mode follows the "calendarReadOnly" preference,
                        // defaulting to false, exactly as in the direct branch above.
                        intent.putExtra("ReadOnly", AppPreferences.sharedPreferences().getBoolean("calendarReadOnly", false));

                        mActivity.startActivity(intent);
                    }
                });

                customAlertDialogBuilder.create().show();
            }

        }
    };

    /**
     * Lets the user pick one configured description text and append it to the description field.
     */
    private View.OnClickListener mPrefixClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try
            {
                AutoLogoffService.setTouchTimestamp();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // Row ids of the configuration entries stored under "WorkOrderDescription"; an empty
            // list leads to the warning branch below.
            List<RowIdOp.RowData> listRowId = ConfigurationInfoOp.getRowIdList("WorkOrderDescription");

            if (listRowId.size() > 0)
            {
                CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(mActivity);

                alert.setTitle(AppPreferences.getTranslation("Work Order Description"));

                final View layout = getLayoutInflater().inflate(R.layout.customer_location_description_dialog, null);

                final List<String> listConfigInfo = new ArrayList<String>();
                // One getRow lookup per id keeps listConfigInfo in the same order as the row ids,
                // so a spinner position indexes straight into this list.
                for (RowIdOp.RowData aListRowId : listRowId)
                    listConfigInfo.add(ConfigurationInfoOp.getRow(aListRowId.getRowId()).getValue());

                final Spinner spConfigInfo;
                ArrayAdapter<String> adapterType = new ArrayAdapter<String>(mActivity, R.layout.spinner_item, listConfigInfo);
                adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spConfigInfo = (Spinner) layout.findViewById(R.id.configInfoSpinner);
                spConfigInfo.setAdapter(adapterType);
                alert.setView(layout);

                alert.setNegativeButton(AppPreferences.getTranslation("Cancel"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                });
                alert.setPositiveButton(AppPreferences.getTranslation("Save"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        int selectedPosition = spConfigInfo.getSelectedItemPosition();
                        // The selected text is appended to the end of the current text with no
                        // separator, e.g. "Leak" and "Check pump" give "LeakCheck pump". A null or
                        // empty entry leaves the field unchanged.
                        String description = listConfigInfo.get(selectedPosition);
                        if (description != null && !description.equals(""))
                            mDescriptionEdit.setText(mDescriptionEdit.getText() + description);
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
            else
            {
                // Reached when no description entries are configured; only a warning is shown and
                // the field is not changed.
                CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(mActivity);

                alert.setTitle(AppPreferences.getTranslation("Warning"));
                alert.setMessage(AppPreferences.getTranslation("No description-prefixes present. Use the BackOffice to insert them."));
                alert.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        }
    };


    /**
     * This onCreate gets the mCustomerSelectionData object out of the cache again.
     * Then it prepares the different options and shows already gathered Values in the GUI elements
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Both the content view and mCustomerSelectionData are set before super.onCreate runs;
        // mActionBar and mActivity are used only after it.
        setContentView(R.layout.workorder_insert_finalize_screen);

        // we are at the last screen, so we try to reload and use the mCustomerSelectionData object from the cache
        // so we can update the db with it

        Object obj = CacheStore.get("com.dalnolia.simon.activities.WorkOrderInsertBaseActivity.CustomerSelectionData");
        // A missing cache entry leaves this null, and the later getIsNewWorkOrder call throws; an
        // object of another type fails on this cast.
        mCustomerSelectionData = (CustomerSelectionData) obj;

        super.onCreate(savedInstanceState);

        mActionBar.setTitle(AppPreferences.getTranslation("Plan Work"));
        mActionBar.setSubtitle(AppPreferences.getTranslation("Overview and save"));
        mActionBar.setDisplayHomeAsUpEnabled(true);

        ImageButton ib = (ImageButton) mActivity.findViewById(R.id.ibSave);
        ib.setOnClickListener(mSaveClickListener);
        mBtnPrefix = (ImageButton) mActivity.findViewById(R.id.ibPrefix);
        mBtnPrefix.setOnClickListener(mPrefixClickListener);

        ((TextView) findViewById(R.id.labelLocation)).setText(AppPreferences.getTranslation("Location") + ":");
        ((TextView) findViewById(R.id.labelDescription)).setText(AppPreferences.getTranslation("WorkOrder Description") + ":");

        mLocationName = (TextView) findViewById(R.id.locationName);
        mLocationAddress = (TextView) findViewById(R.id.locationAddress);
        mLocationZipcodeCity = (TextView) findViewById(R.id.locationZipcodeCity);
        mLocationPhoneNumber = (TextView) findViewById(R.id.locationPhoneNumber);
        mLocationEmail = (TextView) findViewById(R.id.locationEmail);

        mDescriptionEdit = (EditText) findViewById(R.id.editDescription);

        // Focusability decides whether the description can be edited: editable for a new work
        // order, display-only for an existing one.
        if (mCustomerSelectionData.getIsNewWorkOrder())
        {
            mDescriptionEdit.setFocusable(true);
            mDescriptionEdit.setFocusableInTouchMode(true);

            mBtnPrefix.setVisibility(View.VISIBLE);
        }
        else
        {
            mDescriptionEdit.setFocusable(false);
            mDescriptionEdit.setFocusableInTouchMode(false);

            mBtnPrefix.setVisibility(View.GONE);
        }

        // The cached description is shown in both modes, so text typed before a round trip back to
        // earlier screens reappears here.
        mDescriptionEdit.setText(mCustomerSelectionData.getWorkOrderDescription());

        // Both branches apply the same display rules. A field counts as empty when it is null, ""
        // or the two-character string ''. An empty name, phone number or email hides its view, and
        // an empty zipcode is dropped from the zipcode and city line.
        if (mCustomerSelectionData.getLocationId() == 0)
        {
            if (mCustomerSelectionData.getLocationName() != null && !mCustomerSelectionData.getLocationName().isEmpty() && !mCustomerSelectionData.getLocationName().equals("''"))
            {
                mLocationName.setVisibility(View.VISIBLE);
                mLocationName.setText(mCustomerSelectionData.getLocationName());
            }
            else
            {
                mLocationName.setVisibility(View.GONE);
            }

            // The address is set with no emptiness check, so a '' value is shown as it is.
            mLocationAddress.setText(mCustomerSelectionData.getLocationAddress());
            String zipCodeCity = "";
            // Zipcode "1234 AB" with city "Springfield" gives "1234 AB Springfield"; zipcode ''
            // gives just "Springfield".
            if (mCustomerSelectionData.getLocationZipcode() != null && !mCustomerSelectionData.getLocationZipcode().isEmpty() && !mCustomerSelectionData.getLocationZipcode().equals("''"))
                zipCodeCity += mCustomerSelectionData.getLocationZipcode() + " ";
            // The city is appended without a check, so a null city shows as the text "null"
            // through string concatenation.
            zipCodeCity += mCustomerSelectionData.getLocationCity();
            mLocationZipcodeCity.setText(zipCodeCity);
            if (mCustomerSelectionData.getLocationPhoneNumber() != null && !mCustomerSelectionData.getLocationPhoneNumber().isEmpty() && !mCustomerSelectionData.getLocationPhoneNumber().equals("''"))
            {
                mLocationPhoneNumber.setVisibility(View.VISIBLE);
                mLocationPhoneNumber.setText(mCustomerSelectionData.getLocationPhoneNumber());
            }
            else
            {
                mLocationPhoneNumber.setVisibility(View.GONE);
            }

            if (mCustomerSelectionData.getLocationEmailAddress() != null && !mCustomerSelectionData.getLocationEmailAddress().isEmpty() && !mCustomerSelectionData.getLocationEmailAddress().equals("''"))
            {
                mLocationEmail.setVisibility(View.VISIBLE);
                mLocationEmail.setText(mCustomerSelectionData.getLocationEmailAddress());
            }
            else
            {
                mLocationEmail.setVisibility(View.GONE);
            }
        }
        else
        {
            // Non-zero location id: the same empty-field rules as the branch above decide
            // visibility and the zipcode and city text.
            if (mCustomerSelectionData.getLocationName() != null && !mCustomerSelectionData.getLocationName().isEmpty() && !mCustomerSelectionData.getLocationName().equals("''"))
            {
                mLocationName.setVisibility(View.VISIBLE);
                mLocationName.setText(mCustomerSelectionData.getLocationName());
            }
            else
            {
                mLocationName.setVisibility(View.GONE);
            }

            mLocationAddress.setText(mCustomerSelectionData.getLocationAddress());
            String zipCodeCity = "";
            if (mCustomerSelectionData.getLocationZipcode() != null && !mCustomerSelectionData.getLocationZipcode().isEmpty() && !mCustomerSelectionData.getLocationZipcode().equals("''"))
                zipCodeCity += mCustomerSelectionData.getLocationZipcode() + " ";
            // As above, the city is always appended after the optional zipcode and its trailing
            // space.
            zipCodeCity += mCustomerSelectionData.getLocationCity();
            mLocationZipcodeCity.setText(zipCodeCity);
            if (mCustomerSelectionData.getLocationPhoneNumber() != null && !mCustomerSelectionData.getLocationPhoneNumber().isEmpty() && !mCustomerSelectionData.getLocationPhoneNumber().equals("''"))
            {
                mLocationPhoneNumber.setVisibility(View.VISIBLE);
                mLocationPhoneNumber.setText(mCustomerSelectionData.getLocationPhoneNumber());
            }
            else
            {
                mLocationPhoneNumber.setVisibility(View.GONE);
            }

            if (mCustomerSelectionData.getLocationEmailAddress() != null && !mCustomerSelectionData.getLocationEmailAddress().isEmpty() && !mCustomerSelectionData.getLocationEmailAddress().equals("''"))
            {
                mLocationEmail.setVisibility(View.VISIBLE);
                mLocationEmail.setText(mCustomerSelectionData.getLocationEmailAddress());
            }
            else
            {
                mLocationEmail.setVisibility(View.GONE);
            }
        }
    }
}
