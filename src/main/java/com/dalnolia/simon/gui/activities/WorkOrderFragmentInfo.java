/*
 * Shows one work order in a fragment: its identification, description, location contact details,
 * planned dates, manual status, registered actions and attachment count, plus compact
 * extended-storage panels for the work order, its location and its customer. onCreateView inflates
 * the layout, wires the buttons and posts mRunLoadFragment. That runnable adds a child fragment
 * for each section whose row has MA data and hides the other sections. displayScreen loads
 * mWorkOrderRow, fills the views and then posts mRunDisplayFragment, which fills the child
 * fragments. Both runnables go through the same Handler, so each runs after the code that posted
 * it returns and in the order they were posted. The manual status dialog stores a new status
 * locally and queues an update message to be sent.
 */
package com.dalnolia.simon.gui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.dao.AttachmentsOp;
import com.dalnolia.app.dao.ConfigurationInfoOp;
import com.dalnolia.app.dao.CustomerOp;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.dao.LocationOp;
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
import java.util.HashMap;
import java.util.List;

public class WorkOrderFragmentInfo extends Fragment {

    /**
     * Root view inflated in onCreateView; every view lookup goes through it, so displayScreen and
     * the listeners only work after onCreateView has run.
     */
    private View mView = null;
    /**
     * Work order loaded by displayScreen(rowId); the runnables and the click listeners read it,
     * and most of them dereference it without a null check.
     */
    private WorkOrderOp.RowData mWorkOrderRow = null;
    /**
     * Spinner position saved by the last successful "Set Status" in this fragment; null until
     * then, after which the dialog preselects it instead of looking up the row's stored status.
     */
    private Integer mPreviousManualStatusIndex = null;

    /**
     * Compact child fragments for the three extended-storage sections; each stays null unless
     * mRunLoadFragment showed its section, and mRunDisplayFragment skips the null ones.
     */
    private ExtStorageFragmentList mWorkOrderExtStorageFragment = null;
    private ExtStorageFragmentList mLocationExtStorageFragment = null;
    private ExtStorageFragmentList mCustomerExtStorageFragment = null;

    /**
     * Created on the thread that builds the fragment, so posted runnables run later on that
     * thread's message queue, after the current lifecycle or display call has returned.
     */
    private final Handler mUIHandler = new Handler();

    /**
     * Manual status button, kept so displayScreen(rowId, true) can disable it.
     */
    private ImageButton mSetStatus = null;

    /**
     * Builds the three extended-storage sections once. It reads mWorkOrderRow.getLocationId()
     * without a null check, so displayScreen must have set the work order before this runnable
     * runs.
     */
    private Runnable mRunLoadFragment = new Runnable() {

        @Override
        public void run() {
            View layout;
            TextView header;
            LinearLayout.LayoutParams params;

            layout = mView.findViewById(R.id.workOrderExtInfo);

            // The work order section is shown only when the row has an extended-storage record
            // that holds MA data; otherwise the whole section is hidden and its fragment field
            // stays null.
            if(mWorkOrderRow != null && mWorkOrderRow.getRowExtStorage() != null &&
                    mWorkOrderRow.getRowExtStorage().hasMAData()) {
                layout.findViewById(R.id.btnWorkOrderExtStorage).setOnClickListener(mExtStorageListener);

                header = (TextView) layout.findViewById(R.id.workOrderExtInfoLabel);
                header.setText(AppPreferences.getTranslation("WorkOrder extended storage"));

                mWorkOrderExtStorageFragment = ExtStorageFragmentList.newCompactInstance(getActivity());
                // Width 0 with weight 1 lets the frame take the free width of its LinearLayout
                // row; the height is the fragment's estimated compact height plus 4 pixels, for
                // example an estimate of 120 gives a frame 124 pixels tall.
                params = new LinearLayout.LayoutParams(0, mWorkOrderExtStorageFragment
                        .getCompactDisplayEstimatedHeight()+4, 1.0f);
                ((FrameLayout) layout.findViewById(R.id.workOrderExtFrame)).setLayoutParams(params);

                // commit() schedules the add instead of performing it at once;
                // mRunDisplayFragment, posted later, fills the fragment's content.
                getFragmentManager().beginTransaction().add(R.id.workOrderExtFrame, mWorkOrderExtStorageFragment).
                        commit();

            } else {
                layout.setVisibility(View.GONE);
            }

            // The location is looked up through the work order's location id; a missing row or a
            // row id of 0 or less counts as no location and hides this section.
            LocationOp.RowData locationRow = LocationOp.getRow(mWorkOrderRow.getLocationId());
            layout = mView.findViewById(R.id.locationExtInfo);
            if(locationRow != null && locationRow.getRowId() > 0 &&
                locationRow.getRowExtStorage() != null && locationRow.getRowExtStorage().hasMAData()) {

                layout.findViewById(R.id.btnLocationExtStorage).setOnClickListener(mExtStorageListener);

                header = (TextView) layout.findViewById(R.id.locationExtInfoLabel);
                header.setText(AppPreferences.getTranslation("Location extended storage"));

                mLocationExtStorageFragment = ExtStorageFragmentList.newCompactInstance(getActivity());
                params = new LinearLayout.LayoutParams(0, mLocationExtStorageFragment
                        .getCompactDisplayEstimatedHeight()+4, 1.0f);
                ((FrameLayout) layout.findViewById(R.id.locationExtFrame)).setLayoutParams(params);

                getFragmentManager().beginTransaction().add(R.id.locationExtFrame, mLocationExtStorageFragment).
                        commit();

            } else {
                layout.setVisibility(View.GONE);
            }

            // This reads locationRow even when the location section above was hidden. Without a
            // location row there is no customer, so the customer section is hidden.
            CustomerOp.RowData customerRow = locationRow == null ? null : CustomerOp.getRow(locationRow.getCustomerId());
            layout = mView.findViewById(R.id.customerExtInfo);
            if(customerRow != null && customerRow.getRowId() > 0 &&
                customerRow.getRowExtStorage() != null && customerRow.getRowExtStorage().hasMAData()) {

                layout.findViewById(R.id.btnCustomerExtStorage).setOnClickListener(mExtStorageListener);

                header = (TextView) layout.findViewById(R.id.customerExtInfoLabel);
                header.setText(AppPreferences.getTranslation("Customer extended storage"));

                mCustomerExtStorageFragment = ExtStorageFragmentList.newCompactInstance(getActivity());
                params = new LinearLayout.LayoutParams(0, mCustomerExtStorageFragment
                        .getCompactDisplayEstimatedHeight()+4, 1.0f);
                ((FrameLayout) layout.findViewById(R.id.customerExtFrame)).setLayoutParams(params);

                getFragmentManager().beginTransaction().add(R.id.customerExtFrame, mCustomerExtStorageFragment).
                        commit();

            } else {
                layout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Fills each child fragment that mRunLoadFragment created with the row of its table. It uses
     * id 0 when there is no current work order, and reaches the customer through the work order's
     * location.
     */
    private Runnable mRunDisplayFragment = new Runnable() {

        @Override
        public void run() {

            if(mWorkOrderExtStorageFragment != null) {
                if (mWorkOrderRow != null) {
                    mWorkOrderExtStorageFragment.displayScreen(ExtStorageTable.WorkOrderExtStorage, mWorkOrderRow.getRowId());
                } else {
                    // No current workorder, display an empty entry.
                    mWorkOrderExtStorageFragment.displayScreen(ExtStorageTable.WorkOrderExtStorage, 0);
                }
            }

            if(mLocationExtStorageFragment != null) {
                if (mWorkOrderRow != null) {
                    mLocationExtStorageFragment.displayScreen(ExtStorageTable.LocationExtStorage, mWorkOrderRow.getLocationId());
                } else {
                    // No current workorder, display an empty entry.
                    mLocationExtStorageFragment.displayScreen(ExtStorageTable.LocationExtStorage, 0);
                }
            }

            if(mCustomerExtStorageFragment != null) {
                if (mWorkOrderRow != null) {
                    // No null check here: the customer fragment exists only because
                    // mRunLoadFragment found this location row when it created the fragment.
                    LocationOp.RowData row = LocationOp.getRow(mWorkOrderRow.getLocationId());
                    mCustomerExtStorageFragment.displayScreen(ExtStorageTable.CustomerExtStorage, row.getCustomerId());
                } else {
                    // No current workorder, display a null customer.
                    mCustomerExtStorageFragment.displayScreen(ExtStorageTable.CustomerExtStorage, 0);
                }
            }
        }
    };

    /**
     * Called when the user clicks a phone button. Starts the dialer activity
     * and preloads the correct phone number.
     */
    private View.OnClickListener mPhoneClickListener = new View.OnClickListener() {

        // The tag holds the number that displayScreen put on the button; when there is no number
        // the button is hidden, so a null tag leaves the click without effect.
        @Override
        public void onClick(View view) {

            // Resets the AutoLogOffTimer
            try {
                AutoLogoffService.setTouchTimestamp();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // load this phone number in the dialer activity
            if (view.getTag() != null) {
                // Any exception from starting the dialer, such as ActivityNotFoundException when
                // no app handles ACTION_DIAL, is printed and the click is dropped.
                try {
                    final String telephoneNumber = (String) view.getTag();
                    final Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + telephoneNumber));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Offers the configured "ManualStatus" values in a spinner dialog. Position 0 is a blank entry
     * meaning no status (sort order "0"), and positions 1..n match entries 0..n-1 of
     * configInfoList. Saving updates the local row, queues an update message for sending and
     * refreshes the status label.
     */
    private View.OnClickListener mManualStatusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resets the AutoLogOffTimer
            try {
                AutoLogoffService.setTouchTimestamp();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no configured statuses the else branch shows a warning instead of the dialog.
            final List<RowIdOp.RowData> configInfoList = ConfigurationInfoOp
                    .getRowIdList("ManualStatus");

            if (configInfoList.size() > 0) {

                final CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(getActivity());
                alert.setTitle(AppPreferences.getTranslation("Set Status on WorkOrder"));

                // Generate a view from our XML.
                final LayoutInflater factory = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View textEntryView = factory.inflate(
                        R.layout.customer_location_description_dialog, null);

                // display the current manual status in the spinner
                final List<String> dropdownList = new ArrayList<String>();
                // This list runs parallel to dropdownList: index i holds the sort order of the
                // value shown at spinner position i, with "0" for the blank entry.
                final List<String> configInfoSortOrderList = new ArrayList<String>();
                dropdownList.add(""); // Choose none
                configInfoSortOrderList.add("0"); // Choose none
                for (final RowIdOp.RowData rowData : configInfoList) {
                    final ConfigurationInfoOp.RowData configRowData = ConfigurationInfoOp
                            .getRow(rowData.getRowId());
                    dropdownList.add(configRowData.getValue());
                    configInfoSortOrderList.add(configRowData.getSortOrder());
                }

                // the dropdown menu
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        getActivity(), R.layout.spinner_item, dropdownList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner spConfigInfo = (Spinner) textEntryView.findViewById(R.id.configInfoSpinner);
                spConfigInfo.setAdapter(adapter);

                // select as default not chooses, or if one was previous chosen; select that
                spConfigInfo.setSelection(mPreviousManualStatusIndex == null ?
                                configInfoSortOrderList.indexOf(mWorkOrderRow.getManualStatus()) :
                                mPreviousManualStatusIndex
                );

                alert.setView(textEntryView);

                alert.setNegativeButton(AppPreferences.getTranslation("Cancel"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert.setPositiveButton(AppPreferences.getTranslation("Set Status"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Shifts the spinner position back to a configInfoList index.
                                // Position 0 gives -1 and therefore sort order "0" (clear status);
                                // position 2 gives index 1.
                                final int itemPos = spConfigInfo.getSelectedItemPosition();
                                final int configInfoPos = itemPos - 1;
                                String configInfoSortOrder;
                                if (configInfoPos >= 0) {
                                    final RowIdOp.RowData rowData = configInfoList
                                            .get(configInfoPos);
                                    final ConfigurationInfoOp.RowData configInfoRow = ConfigurationInfoOp
                                            .getRow(rowData.getRowId());
                                    // The sort order is read again from its configuration row
                                    // rather than taken from configInfoSortOrderList.
                                    configInfoSortOrder = configInfoRow
                                            .getSortOrder();
                                } else {
                                    configInfoSortOrder = "0";
                                }

                                // Save the SortOrder
                                if (!configInfoSortOrder.isEmpty() && !configInfoSortOrder.equals("")) {
                                    final List<String> messageList = new ArrayList<String>();
                                    // The local table is updated first, then an update message for
                                    // the same row id and sort order is built, wrapped with the
                                    // current time as an XML date and inserted into the send
                                    // table. The send task starts only after the insert, so the
                                    // message is already queued when the task runs.
                                    WorkOrderOp.updateLocalWorkOrderManualStatus(
                                            mWorkOrderRow.getRowId(),
                                            configInfoSortOrder);
                                    messageList.add(WorkOrderOp.composeWorkOrderTableUpdateMessageManualStatus(
                                                    mWorkOrderRow.getRowId(),
                                                    configInfoSortOrder));

                                    // Remembered only after a save, so the next open of the dialog
                                    // preselects this choice.
                                    mPreviousManualStatusIndex = itemPos;
                                    Date now = new Date();
                                    final String message = MASendDAO
                                            .composeUpdateTableMessage(
                                                    DateOp
                                                            .toXmlString(now),
                                                    messageList, null);
                                    MaSendOp
                                            .insertMASendRow(message, now);

                                    MASendAsyncTask.startMASendAsyncTask(false);
                                }

                                // The chosen text is shown in the status label, and the label is
                                // hidden when the blank entry was chosen.
                                final String itemString = dropdownList.get(itemPos);

                                // Display the configuration info value as text field
                                final TextView workOrderManualStatus = (TextView) mView.findViewById(R.id.currentWorkOrderStatus);
                                if (!itemString.equals("")) {
                                    workOrderManualStatus.setText(itemString);
                                    workOrderManualStatus.setVisibility(View.VISIBLE);
                                } else {
                                    workOrderManualStatus.setVisibility(View.GONE);

                                }
                                dialog.dismiss();
                            }
                        });
                alert.show();

            } else {
                // Display a warning to the user if there are no manual
                // statuses configured.
                final CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(getActivity());
                // Shown when no "ManualStatus" configuration rows exist; the user can only close
                // it.
                alert.setTitle(AppPreferences.getTranslation("Warning"));
                alert
                        .setMessage(AppPreferences.getTranslation("Use Simons office program to insert settable status information."));

                alert.setNegativeButton(AppPreferences.getTranslation("Close"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert.show();
            }
        }

    };

    /**
     * Opens planning information for the current work order, passing its row id as the
     * "WorkOrderId" extra; this requires displayScreen to have loaded the row.
     */
    private View.OnClickListener mPlanningInformationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent planningInformation = new Intent().setClass(AppContext.getContext(), PlanningInformationActivity.class);
            planningInformation.putExtra("WorkOrderId", mWorkOrderRow.getRowId());
            WorkOrderFragmentInfo.this.startActivity(planningInformation);

        }
    };

    /**
     * Shared by the three extended-storage buttons: the clicked button's id picks the table name
     * and row id passed as extras to ExtStorageActivity. The customer id is resolved through the
     * work order's location row.
     */
    private View.OnClickListener mExtStorageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(AppContext.getContext(), ExtStorageActivity.class);

            if(view.getId() == R.id.btnWorkOrderExtStorage) {
                intent.putExtra("com.dalnolia.ExtStorageTable",
                        ExtStorageTable.WorkOrderExtStorage.toString());
                intent.putExtra("com.dalnolia.ExtStorageRowId", mWorkOrderRow.getRowId());
            } else if(view.getId() == R.id.btnLocationExtStorage) {
                intent.putExtra("com.dalnolia.ExtStorageTable",
                        ExtStorageTable.LocationExtStorage.toString());
                intent.putExtra("com.dalnolia.ExtStorageRowId", mWorkOrderRow.getLocationId());
            } else if(view.getId() == R.id.btnCustomerExtStorage) {
                LocationOp.RowData locationRow = LocationOp.getRow(mWorkOrderRow.getLocationId());
                intent.putExtra("com.dalnolia.ExtStorageTable",
                        ExtStorageTable.CustomerExtStorage.toString());
                intent.putExtra("com.dalnolia.ExtStorageRowId", locationRow.getCustomerId());
            }

            startActivity(intent);
        }
    };

    /**
     * Inflates the layout and wires the buttons, then defers building the extended-storage
     * sections until displayScreen has had a chance to load the work order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.workorder_info_frag, container, false);

        final ImageButton btnManualStatus = (ImageButton) mView.findViewById(R.id.manualStatus);
        btnManualStatus.setOnClickListener(mManualStatusListener);
        mSetStatus = btnManualStatus;

        final ImageButton btnPlanningInformation = (ImageButton) mView
                .findViewById(R.id.planningInformation);
        btnPlanningInformation
                .setOnClickListener(mPlanningInformationListener);

        // Without phone support both dial buttons stay in the layout but are disabled, and no
        // click listener is attached.
        if (DeviceFeatureManager.isPhoneAvailable()) {

            final ImageButton phone1 = (ImageButton) mView.findViewById(R.id.workOrderDetailsTelephone1);
            phone1.setOnClickListener(mPhoneClickListener);
            final ImageButton phone2 = (ImageButton) mView.findViewById(R.id.workOrderDetailsTelephone2);
            phone2.setOnClickListener(mPhoneClickListener);

        } else {
            // If not available telephone, disable these
            mView.findViewById(R.id.workOrderDetailsTelephone1)
                    .setEnabled(false);
            mView.findViewById(R.id.workOrderDetailsTelephone2)
                    .setEnabled(false);
        }

        // Runs only after onCreateView returns and the current message finishes, so a
        // displayScreen call made in between has already set mWorkOrderRow when the runnable reads
        // it.
        mUIHandler.post(mRunLoadFragment);

        return mView;
    }

    /**
     * Display the work order with the given rowId.
     *
     * @param rowId
     *            The work order's rowId.
     *
     * @param disableStatusSet
     *            Whether setting status on this workorder is disabled
     */
    public void displayScreen(final long rowId, boolean disableStatusSet) {

        // Disabling is never undone here: once a call passes true, later calls with false leave
        // the button disabled and not clickable.
        this.displayScreen(rowId);

        if (disableStatusSet) {
            mSetStatus.setEnabled(false);
            mSetStatus.setClickable(false);
        }
    }

    /**
     * Display the work order with the given rowId.
     *
     * @param rowId
     *            The work order's rowId.
     */
    public void displayScreen(final long rowId) {

        // The fields below are read without a null check, so rowId must name an existing work
        // order.
        mWorkOrderRow = WorkOrderOp.getRow(rowId);

        ((TextView) mView.findViewById(R.id.workOrderLabel)).setText(AppPreferences
                .getTranslation("Workorder:"));
        ((TextView) mView.findViewById(R.id.workOrderValue)).setText(mWorkOrderRow.getIdentification());

        ((TextView) mView.findViewById(R.id.clientIdentificationLabel)).setText(AppPreferences
                .getTranslation("Client Identification:"));
        ((TextView) mView.findViewById(R.id.clientIdentificationValue)).setText(mWorkOrderRow.getIdentificationUsedByClient());

        ((TextView) mView.findViewById(R.id.descriptionValue)).setText(mWorkOrderRow.getWorkDescription());

        //Display work order details
        ((TextView)mView.findViewById(R.id.addressLabel)).setText(AppPreferences.getTranslation("Address:"));
        ((TextView)mView.findViewById(R.id.nameValue)).setText(mWorkOrderRow.getLocationName());
        ((TextView)mView.findViewById(R.id.addressValue)).setText(mWorkOrderRow.getLocationAddress());
        ((TextView)mView.findViewById(R.id.cityValue)).setText(mWorkOrderRow.getLocationCity());

        final TextView txtEmailValue = (TextView) mView.findViewById(R.id.emailValue);
        // The e-mail line comes from the location row and is shown only when that row exists and
        // has a non-empty address.
        final LocationOp.RowData locationRow = LocationOp.getRow(mWorkOrderRow.getLocationId());
        if(locationRow != null && locationRow.getEmailAddress() != null && locationRow.getEmailAddress().length() > 0) {
            txtEmailValue.setVisibility(View.VISIBLE);
            txtEmailValue.setText(locationRow.getEmailAddress());
        } else {
            txtEmailValue.setVisibility(View.GONE);
        }

        ((TextView)mView.findViewById(R.id.plannedStartValue)).setText(DateOp.RegionalSettingsTextFormatter.formatDateWithDayOfWeek(mWorkOrderRow.getPlannedStart()));
        ((TextView)mView.findViewById(R.id.plannedEndValue)).setText(DateOp.RegionalSettingsTextFormatter.formatDateWithDayOfWeek(mWorkOrderRow.getPlannedEnd()));

        final TextView phone1Label = (TextView)mView.findViewById(R.id.tel1Label);
        final ImageButton phone1Value = (ImageButton) mView.findViewById(R.id.workOrderDetailsTelephone1);
        // A number counts as present when it is not null, not empty and not just two single
        // quotes. The button's tag then carries the number for mPhoneClickListener.
        if (mWorkOrderRow.getLocationPhoneNumber() != null && !mWorkOrderRow.getLocationPhoneNumber().equals("") && !mWorkOrderRow.getLocationPhoneNumber().equals("''")) {
            phone1Label.setVisibility(View.VISIBLE);
            phone1Value.setVisibility(View.VISIBLE);
            phone1Label.setPadding(0, 0, 5, 0);
            phone1Value.setTag(mWorkOrderRow.getLocationPhoneNumber());
            phone1Label.setText(mWorkOrderRow.getLocationPhoneNumber());

        } else {
            phone1Label.setVisibility(View.GONE);
            phone1Value.setVisibility(View.GONE);
        }

        // Same rule as the first number, applied to the extra phone number, with wider padding
        // that separates it from the first one.
        final TextView phone2Label = (TextView)mView.findViewById(R.id.tel2Label);
        final ImageButton phone2Value = (ImageButton) mView.findViewById(R.id.workOrderDetailsTelephone2);
        if (mWorkOrderRow.getExtraPhoneNumber() != null && !mWorkOrderRow.getExtraPhoneNumber().equals("") && !mWorkOrderRow.getExtraPhoneNumber().equals("''")) {
            phone2Label.setVisibility(View.VISIBLE);
            phone2Value.setVisibility(View.VISIBLE);
            phone2Label.setPadding(5, 0, 10, 0);
            phone2Value.setTag(mWorkOrderRow.getExtraPhoneNumber());
            phone2Label.setText(mWorkOrderRow.getExtraPhoneNumber());
        } else {
            phone2Label.setVisibility(View.GONE);
            phone2Value.setVisibility(View.GONE);
        }

        final TextView txtCurrentWorkOrderStatus = (TextView) mView.findViewById(R.id.currentWorkOrderStatus);

        // Status "0" means none and hides the label. Otherwise the configuration rows are scanned
        // for a matching sort order; if none matches, the label keeps its earlier visibility and
        // text.
        if (!mWorkOrderRow.getManualStatus().equals("0")) {

            final List<RowIdOp.RowData> configInfoList = ConfigurationInfoOp
                    .getRowIdList("ManualStatus");

            for (final RowIdOp.RowData rowData : configInfoList) {
                final ConfigurationInfoOp.RowData configRowData = ConfigurationInfoOp
                        .getRow(rowData.getRowId());
                if (configRowData.getSortOrder().equals(mWorkOrderRow.getManualStatus())) {
                    txtCurrentWorkOrderStatus.setVisibility(View.VISIBLE);
                    txtCurrentWorkOrderStatus.setText(configRowData.getValue());
                }
            }
        } else {
            txtCurrentWorkOrderStatus.setVisibility(View.GONE);

        }

        ((TextView)mView.findViewById(R.id.memoActionsLabel)).setText(AppPreferences.getTranslation("Registered actions:"));
        ((TextView)mView.findViewById(R.id.memoActionsValue)).setText(PlanningOp.getMemoActionsText(rowId));

        // Attachments are counted with both the work order id and the location id as filter keys;
        // only the size of the returned id list is shown.
        HashMap<String, Long> params = new HashMap<String, Long>();
        params.put("WorkOrder", mWorkOrderRow.getRowId());
        params.put("Location", mWorkOrderRow.getLocationId());
        ((TextView)mView.findViewById(R.id.attachmentsAmount)).setText(String.valueOf(AttachmentsOp.getRowIdList(params).size()));

        // Posted last so the child fragments are filled after the text fields. When this call
        // follows onCreateView, it runs after mRunLoadFragment has created them.
        mUIHandler.post(mRunDisplayFragment);
    }
}
