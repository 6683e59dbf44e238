/*
 * Shows the location and customer address block of one planned work order, plus a table of extra
 * key/value data for each of the two. onCreateView reads the planning id from the arguments and
 * walks from the work order row to its location row and then to the location's customer row. It
 * fills the fixed text views and builds the extra-data tables, and hides the customer section when
 * there is no customer. While the fragment is resumed, a sync broadcast receiver calls
 * onSyncDataReceived, which reloads the rows for the named data set. It redraws a section only
 * when the mutation date it stored for that section differs from the fresh row's date.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.broadcasts.ISyncDataTaskObserver;
import com.dalnolia.app.broadcasts.SyncDataTaskBroadcastReceiver;
import com.dalnolia.app.dao.CustomerOp;
import com.dalnolia.app.dao.ExtStorage;
import com.dalnolia.app.dao.ExtStorageTable;
import com.dalnolia.app.dao.LocationOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogHelpFragment;
import com.dalnolia.app.gui.dialogs.HelpDialogFragmentListener;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;

import java.lang.ref.WeakReference;
import java.util.Map;

public class WorkOrderAddressInfoFragment extends Fragment implements ISyncDataTaskObserver {
    /**
     * Arguments key for the planning id; the constructor first stores the key text itself under
     * it, and newInstance then replaces that with the long id that onCreateView and
     * onSyncDataReceived cast back.
     */
    private static final String ARG_PLANNING_ID = "planningId";

    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause; onDestroyView
     * drops it so the next onCreateView builds a new one.
     */
    private SyncDataTaskBroadcastReceiver mSyncDataReceiver = null;

    /**
     * Shows the help dialog as a child fragment, tagged with the dialog's class name, with
     * mHelpDialogListener supplying its content.
     */
    private View.OnClickListener mSettingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogHelpFragment f = DialogHelpFragment.newInstance(mHelpDialogListener);
            f.show(getChildFragmentManager(), DialogHelpFragment.class.getName());
        }
    };
    /**
     * Gives the help dialog a translated title and an array holding exactly one translated video
     * link, both read from AppPreferences each time the dialog asks.
     */
    private HelpDialogFragmentListener mHelpDialogListener = new HelpDialogFragmentListener() {

        @Override
        public String getYoutubeTitle() {
            return AppPreferences.getTranslation(R.string.App_AddressInfoSettings_HelpLabel);
        }

        @Override
        public String[] getYoutubeLinks() {
            return new String[]{AppPreferences.getTranslation(R.string.App_AddressInfoSettings_Youtube)};
        }
    };

    /**
     * Held weakly so the fragment does not keep its controller alive; newInstance sets it from the
     * caller, and onAttach replaces it when the hosting context implements IOnWorkOrderAction.
     */
    WeakReference<IOnWorkOrderAction> mParentController = new WeakReference<>(null);
    /**
     * Mutation date of the work order row seen in onCreateView; the WorkOrder sync branch redraws
     * the location fields only when a fresh row reports a different date.
     */
    private String mWorkOrderMutationDate = "";

    /**
     * Set by setCustomerValue; the empty start value differs from any non-empty date, so a
     * Customer sync that arrives before any customer was drawn still passes the change test.
     */
    private String mCustomerMutationDate = "";

    /**
     * Creates the arguments bundle up front so that newInstance can add the planning id to it
     * through getArguments.
     */
    public WorkOrderAddressInfoFragment() {
        Bundle args = new Bundle();
        args.putString(ARG_PLANNING_ID, ARG_PLANNING_ID);
        setArguments(args);
    }

    /**
     * Stores the controller weakly and puts the planning id into the existing arguments bundle,
     * which the framework keeps when it re-creates the fragment; the controller field is restored
     * only through onAttach.
     */
    public static WorkOrderAddressInfoFragment newInstance(long planningId,
                                                           IOnWorkOrderAction parentController) {
        WorkOrderAddressInfoFragment fragment = new WorkOrderAddressInfoFragment();
        fragment.mParentController = new WeakReference<>(parentController);

        Bundle args = fragment.getArguments();
        args.putLong(ARG_PLANNING_ID, planningId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements IOnWorkOrderAction overrides the reference; otherwise the
        // controller passed to newInstance stays.
        if (context instanceof IOnWorkOrderAction) {
            mParentController = new WeakReference<>((IOnWorkOrderAction) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.app_fragment_block_address_info, container, false);
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleAddressInfo));

        TextView title1 = (TextView) v.findViewById(R.id.titleLocation);
        title1.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleLocation));

        TextView title2 = (TextView) v.findViewById(R.id.titleCustomer);
        title2.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_BlockTitleCustomer));

        // The cast needs a long under this key, so the fragment must have been built through
        // newInstance; the constructor alone leaves a String here.
        long planningId = (long) getArguments().get(ARG_PLANNING_ID);

        // Each row of the chain is looked up by an id taken from the row before it: work order by
        // planning id, location by the work order's location id, customer by the location's
        // customer id.
        WorkOrderOp.RowData worOrderRow = WorkOrderOp.getRow(planningId);
        if(worOrderRow != null) {
            // Recorded so that later WorkOrder syncs can tell whether the row changed.
            mWorkOrderMutationDate = worOrderRow.getMutationDate();
        }

        // If there is no work order, or its location id is zero or less, no section is filled and
        // the layout's default contents stay.
        if(worOrderRow != null && worOrderRow.getLocationId() > 0) {
            this.setLocationValue(v, worOrderRow);

            LocationOp.RowData locationRow = LocationOp.getRow(worOrderRow.getLocationId());
            // A location row with a positive id gets its extra-data table; whether the customer
            // section shows then depends on the location's customer id.
            if(locationRow != null && locationRow.getRowId() > 0) {

                this.setExtLocationValue(v, locationRow);

                // Customer fields and the customer extra-data table are filled only for an
                // existing customer row; a missing customer id or row hides the customer container
                // and the separator above it.
                if(locationRow.getCustomerId() > 0) {
                    CustomerOp.RowData customerRow = CustomerOp.getRow(locationRow.getCustomerId());
                    if (customerRow != null && customerRow.getRowId() != 0) {
                        setCustomerValue(v, customerRow);
                        setExtCustomerValue(v, customerRow);
                    }else{
                        v.findViewById(R.id.vLocationCustomerSeparator).setVisibility(View.GONE);
                        v.findViewById(R.id.contentCustomerContainer).setVisibility(View.GONE);
                    }

                }else {
                    v.findViewById(R.id.vLocationCustomerSeparator).setVisibility(View.GONE);
                    v.findViewById(R.id.contentCustomerContainer).setVisibility(View.GONE);
                }
            }
        }

        ImageView settings = (ImageView) v.findViewById(R.id.settings_icon);
        // The settings icon opens the help dialog through mSettingsClickListener.
        settings.setOnClickListener(mSettingsClickListener);

        // The receiver is built here but registered only in onResume, so sync callbacks arrive
        // only while the fragment is resumed.
        mSyncDataReceiver = new SyncDataTaskBroadcastReceiver(this);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Relies on onCreateView having created the receiver, and registers it against the hosting
        // activity.
        mSyncDataReceiver.registerReceiver(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause that comes after onDestroyView has released the receiver.
        if(mSyncDataReceiver != null) {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
    }

    @Override
    public void onDestroyView() {
        // The receiver is unregistered again here before being dropped, because the view is going
        // away.
        if(mSyncDataReceiver != null) {
            mSyncDataReceiver.unregisterReceiver(getActivity());
        }
        // Cleared so that the next onCreateView creates a receiver bound to the new view.
        mSyncDataReceiver = null;
        super.onDestroyView();
    }

    @Override
    public void onSyncDataReceived(String dataName) {
        if("WorkOrder".equalsIgnoreCase(dataName)) {
            long planningId = (long) getArguments().get(ARG_PLANNING_ID);
            WorkOrderOp.RowData worOrderRow = WorkOrderOp.getRow(planningId);

            if(worOrderRow != null && worOrderRow.getLocationId() > 0) {
                // The comparison is always against the date recorded in onCreateView, because that
                // is the only place mWorkOrderMutationDate is assigned; a differing date redraws
                // the location fields and re-checks the customer.
                if(mWorkOrderMutationDate != null && ! mWorkOrderMutationDate.equals(worOrderRow.getMutationDate())){
                    this.setLocationValue(getView(), worOrderRow);

                    LocationOp.RowData locationRow = LocationOp.getRow(worOrderRow.getLocationId());
                    if(locationRow != null && locationRow.getRowId() > 0) {
                        if(locationRow.getCustomerId() > 0) {
                            CustomerOp.RowData customerRow = CustomerOp.getRow(locationRow.getCustomerId());
                            if (customerRow != null && customerRow.getRowId() != 0) {
                                // The customer section may have been hidden when the view was
                                // first drawn, so it is made visible again before it is filled;
                                // this branch does not rebuild the customer extra-data table.
                                getView().findViewById(R.id.vLocationCustomerSeparator).setVisibility(View.VISIBLE);
                                getView().findViewById(R.id.contentCustomerContainer).setVisibility(View.VISIBLE);
                                setCustomerValue(getView(), customerRow);
                            }else {
                                // The customer is gone, or the location has no customer id, so the
                                // customer container and its separator are hidden.
                                getView().findViewById(R.id.vLocationCustomerSeparator).setVisibility(View.GONE);
                                getView().findViewById(R.id.contentCustomerContainer).setVisibility(View.GONE);
                            }
                        }else {
                            getView().findViewById(R.id.vLocationCustomerSeparator).setVisibility(View.GONE);
                            getView().findViewById(R.id.contentCustomerContainer).setVisibility(View.GONE);
                        }

                    }
                }
            }
        } else if("Customer".equalsIgnoreCase(dataName)) {
            // Customer branch: redraws only the customer text fields, and only when the customer's
            // mutation date differs from the one setCustomerValue recorded.
            long planningId = (long) getArguments().get(ARG_PLANNING_ID);

            WorkOrderOp.RowData worOrderRow = WorkOrderOp.getRow(planningId);
            if (worOrderRow != null && worOrderRow.getLocationId() > 0) {

                LocationOp.RowData locationRow = LocationOp.getRow(worOrderRow.getLocationId());
                if(locationRow != null && locationRow.getCustomerId() > 0) {
                    CustomerOp.RowData customerRow = CustomerOp.getRow(locationRow.getCustomerId());
                    if(customerRow != null && customerRow.getRowId() != 0){
                        if(mCustomerMutationDate != null && ! mCustomerMutationDate.equals(customerRow.getMutationDate())){
                            setCustomerValue(getView(), customerRow);
                        }
                    }
                }
            }
        } else if(ExtStorageTable.LocationExtStorage.toString().equalsIgnoreCase(dataName)) {
            // Location extended-storage branch: reloads the location row through the work order so
            // that its extended storage can be compared.
            long planningId = (long) getArguments().get(ARG_PLANNING_ID);
            WorkOrderOp.RowData worOrderRow = WorkOrderOp.getRow(planningId);
            if (worOrderRow != null && worOrderRow.getLocationId() > 0) {
                LocationOp.RowData locationRow = LocationOp.getRow(worOrderRow.getLocationId());

                // Compares against the storage's mutation date, or against null when the location
                // has no storage. For example, a stored "" and a null storage give "".equals(null)
                // false, so the rebuild runs and setExtLocationValue hides the empty table.
                if(locationRow != null && mLocationExtStorageMutationDate != null && ! mLocationExtStorageMutationDate.equals(locationRow.getRowExtStorage() != null ? locationRow.getRowExtStorage().getMutationDate() : null)){
                    setExtLocationValue(getView(), locationRow);
                }
            }
        } else if(ExtStorageTable.CustomerExtStorage.toString().equalsIgnoreCase(dataName)) {
            long planningId = (long) getArguments().get(ARG_PLANNING_ID);
            WorkOrderOp.RowData worOrderRow = WorkOrderOp.getRow(planningId);
            if (worOrderRow != null && worOrderRow.getLocationId() > 0) {
                LocationOp.RowData locationRow = LocationOp.getRow(worOrderRow.getLocationId());
                if (locationRow != null && locationRow.getCustomerId() > 0) {
                    CustomerOp.RowData customerRow = CustomerOp.getRow(locationRow.getCustomerId());
                    if(customerRow != null && customerRow.getRowId() != 0){
                        // Same test for the customer's extended storage; a different date rebuilds
                        // the customer extra-data table.
                        if(mCustomerExtStorageMutationDate != null && ! mCustomerExtStorageMutationDate.equals(customerRow.getRowExtStorage() != null ? customerRow.getRowExtStorage().getMutationDate() : null)){
                            setExtCustomerValue(getView(), customerRow);
                        }                    }
                    }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        View v = getView();

        final int maxWidth = getResources().getDimensionPixelSize(R.dimen.app_workorder_info_description_max_width);
        TableLayout location = (TableLayout) v.findViewById(R.id.tlAddressInfoOwnColumnLocation);
        // The table exists only after extended data was drawn, so a missing table is skipped.
        if (location != null) {
            int childCount = location.getChildCount();
            // Only TableRow children are touched, and in each one only the first cell.
            for (int i = 0; i < childCount; ++i) {
                View curView = location.getChildAt(i);
                if (curView instanceof TableRow) {
                    TableRow row = (TableRow) curView;
                    // The first cell of each row holds the description label
                    View td = row.getChildAt(0);
                    if (td instanceof TextView) {
                        ((TextView) td).setMaxWidth(maxWidth);
                    }
                }
            }
        }

        // Same treatment for the customer table, which is also absent when the customer had no
        // extended data.
        TableLayout customer = (TableLayout) v.findViewById(R.id.tlAddressInfoOwnColumnCustomer);
        if (customer != null) {
            int childCount = customer.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                View curView = customer.getChildAt(i);
                if (curView instanceof TableRow) {
                    TableRow row = (TableRow) curView;
                    View td = row.getChildAt(0);
                    if (td instanceof TextView) {
                        ((TextView) td).setMaxWidth(maxWidth);
                    }
                }
            }
        }
    }

    /**
     * Fills the location views from fields carried on the work order row itself, not on the
     * location row. A field equal to the two-character string of two single quotes counts as empty
     * and its view is hidden. Any other value shows the view and sets its text, so a redraw from a
     * sync can bring back views that were hidden before.
     */
    private void setLocationValue(View v, WorkOrderOp.RowData worOrderRow){

        if(worOrderRow != null && worOrderRow.getLocationId() > 0) {
            String locationIdentification;
            TextView tvLocationIdentification = (TextView) v.findViewById(R.id.tvLocationIdentification);
            locationIdentification = worOrderRow.getLocationIdentification();

            // The two-quote marker means there is no identification, so the view is hidden rather
            // than showing the marker.
            if(locationIdentification.equals("'" + "'")) {
                tvLocationIdentification.setVisibility(View.GONE);
            } else {
                tvLocationIdentification.setVisibility(View.VISIBLE);
                tvLocationIdentification.setText(locationIdentification);
            }

            TextView tvLocationName = (TextView) v.findViewById(R.id.tvLocationName);
            String locationName = worOrderRow.getLocationName();
            if (locationName.equals("'" + "'")) {
                tvLocationName.setVisibility(View.GONE);
            } else {
                tvLocationName.setVisibility(View.VISIBLE);
                tvLocationName.setText(locationName);
            }

            TextView tvLocationAddress = (TextView) v.findViewById(R.id.tvLocationAddress);
            String locationAddress = worOrderRow.getLocationAddress();
            if (locationAddress.equals("'" + "'")) {
                tvLocationAddress.setVisibility(View.GONE);
            } else {
                tvLocationAddress.setVisibility(View.VISIBLE);
                tvLocationAddress.setText(locationAddress);
            }

            TextView tvLocationAddress2 = (TextView) v.findViewById(R.id.tvLocationAddress2);
            String locationAddress2 = worOrderRow.getLocationAddress2();
            if (locationAddress2.equals("'" + "'")) {
                tvLocationAddress2.setVisibility(View.GONE);
            } else {
                tvLocationAddress2.setVisibility(View.VISIBLE);
                tvLocationAddress2.setText(locationAddress2);
            }

            TextView tvLocationZipCode = (TextView) v.findViewById(R.id.tvLocationZipCode);
            String locationZipcode = worOrderRow.getLocationZipCode();

            if (locationZipcode.equals("'" + "'")) {
                tvLocationZipCode.setVisibility(View.GONE);
            } else {
                tvLocationZipCode.setVisibility(View.VISIBLE);
                tvLocationZipCode.setText(locationZipcode);
            }

            // The separator between zip code and city shows a single space, and only when there is
            // a zip code.
            if((locationZipcode != null && ! locationZipcode.equals("'" + "'"))) {
                TextView tverLocationZipcodeSeparator = (TextView) v.findViewById(R.id.tvLocationZipcodeSeparator);
                tverLocationZipcodeSeparator.setVisibility(View.VISIBLE);
                tverLocationZipcodeSeparator.setText(" ");
            } else {
                v.findViewById(R.id.tvLocationZipcodeSeparator).setVisibility(View.GONE);
            }
            TextView tvLocationCity = (TextView) v.findViewById(R.id.tvLocationCity);
            String locationCity = worOrderRow.getLocationCity();

            if (locationCity.equals("'" + "'")) {
                tvLocationCity.setVisibility(View.GONE);
            } else {
                tvLocationCity.setVisibility(View.VISIBLE);
                tvLocationCity.setText(locationCity);
            }

            TextView tvLocationRegion = (TextView) v.findViewById(R.id.tvLocationRegion);
            String locationRegion = worOrderRow.getLocationRegion();

            if (locationRegion.equals("'" + "'")) {
                tvLocationRegion.setVisibility(View.GONE);
            } else {
                tvLocationRegion.setVisibility(View.VISIBLE);
                tvLocationRegion.setText(locationRegion);
            }
        }
    }

    /**
     * Applies the same hide-or-show rule to the customer fields, and records the customer mutation
     * date for the Customer sync check; it acts only for a positive row id.
     */
    private void setCustomerValue(View v, CustomerOp.RowData customerRow){
        if(customerRow != null && customerRow.getRowId() > 0) {
            // Stored before the fields are filled, so a later Customer sync with the same date
            // skips the redraw.
            mCustomerMutationDate = customerRow.getMutationDate();

            String customerIdentification;
            TextView tvCustomerIdentification = (TextView) v.findViewById(R.id.tvCustomerIdentification);
            customerIdentification = customerRow.getIdentification();

            if (customerIdentification.equals("'" + "'")) {
                tvCustomerIdentification.setVisibility(View.GONE);
            } else {
                tvCustomerIdentification.setVisibility(View.VISIBLE);
                tvCustomerIdentification.setText(customerIdentification);
            }

            TextView tvCustomerName = (TextView) v.findViewById(R.id.tvCustomerName);
            String customerName = customerRow.getName();
            if (customerName.equals("'" + "'")) {
                tvCustomerName.setVisibility(View.GONE);
            } else {
                tvCustomerName.setVisibility(View.VISIBLE);
                tvCustomerName.setText(customerName);
            }

            TextView tvCustomerAddress = (TextView) v.findViewById(R.id.tvCustomerAddress);
            String customerAddress = customerRow.getAddress();
            if (customerAddress.equals("'" + "'")) {
                tvCustomerAddress.setVisibility(View.GONE);
            } else {
                tvCustomerAddress.setVisibility(View.VISIBLE);
                tvCustomerAddress.setText(customerAddress);
            }

            TextView tvCustomerAddress2 = (TextView) v.findViewById(R.id.tvCustomerAddress2);
            String customerAddress2 = customerRow.getAddress2();
            if (customerAddress2.equals("'" + "'")) {
                tvCustomerAddress2.setVisibility(View.GONE);
            } else {
                tvCustomerAddress2.setVisibility(View.VISIBLE);
                tvCustomerAddress2.setText(customerAddress2);
            }

            TextView tvCustomerCity = (TextView) v.findViewById(R.id.tvCustomerCity);
            String customerCity = customerRow.getCity();

            if (customerCity.equals("'" + "'")) {
                tvCustomerCity.setVisibility(View.GONE);
            } else {
                tvCustomerCity.setVisibility(View.VISIBLE);
                tvCustomerCity.setText(customerCity);
            }

            TextView tvCustomerRegion = (TextView) v.findViewById(R.id.tvCustomerRegion);
            String customerRegion = customerRow.getRegion();

            if (customerRegion.equals("'" + "'")) {
                tvCustomerRegion.setVisibility(View.GONE);
            } else {
                tvCustomerRegion.setVisibility(View.VISIBLE);
                tvCustomerRegion.setText(customerRegion);
            }

            // The two-quote marker is first turned into an empty string, so the marker test below
            // does not match and the view is shown with empty text. The empty-string check after
            // that hides the zip view and its separator again. Example: "''" becomes "", and both
            // are hidden; "1234" is shown and followed by a one-space separator.
            TextView tvCustomerZipCode = (TextView) v.findViewById(R.id.tvCustomerZipCode);
            String customerZipcode = "";
            if (!customerRow.getZipcode().equals("'" + "'")) {
                customerZipcode = customerRow.getZipcode();
            }

            if (customerZipcode.equals("'" + "'")) {
                tvCustomerZipCode.setVisibility(View.GONE);
            } else {
                tvCustomerZipCode.setVisibility(View.VISIBLE);
                tvCustomerZipCode.setText(customerZipcode);
            }

            if((customerZipcode != null && ! customerZipcode.equals(""))) {
                TextView tverCustomerZipcodeSeparator = (TextView) v.findViewById(R.id.tvCustomerZipcodeSeparator);
                tverCustomerZipcodeSeparator.setVisibility(View.VISIBLE);
                tverCustomerZipcodeSeparator.setText(" ");
            } else {
                // Hides the zip view that the check above may have just shown with empty text.
                tvCustomerZipCode.setVisibility(View.GONE);
                v.findViewById(R.id.tvCustomerZipcodeSeparator).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mutation date of the location extended storage last drawn by setExtLocationValue; it stays
     * unchanged when the storage is missing or empty.
     */
    private String mLocationExtStorageMutationDate = "";

    /**
     * Rebuilds the location extra-data table from the storage's UI map. Each entry gets one row: a
     * bold key on one line, capped at the description width and ellipsized at the end, then the
     * value filling the rest of the row. With no storage or no data, the container and its label
     * are hidden instead.
     */
    private void setExtLocationValue(View v, LocationOp.RowData locationRow){

        if(locationRow != null && locationRow.getRowId() > 0) {
            LinearLayout llOwnColumnsContainerAddressInfo = (LinearLayout) v.findViewById(R.id.ownColumnsContainerLocation);
            ExtStorage locationLtStorage = locationRow.getRowExtStorage();
            if ((locationLtStorage != null) && locationLtStorage.hasMAData()) {
                // Stored only when there is data to show, so the sync check compares against the
                // last drawn table.
                mLocationExtStorageMutationDate = locationRow.getRowExtStorage().getMutationDate();

                llOwnColumnsContainerAddressInfo.setVisibility(View.VISIBLE);

                TextView ownColumnsLabelAddressInfo1 = (TextView) v.findViewById(R.id.tvOwnColumnsLabelLocation);
                ownColumnsLabelAddressInfo1.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AddressInfoOwnColumnsLocation));
                ownColumnsLabelAddressInfo1.setVisibility(View.VISIBLE);
                // Cleared first so that a rebuild after a sync replaces the old table instead of
                // adding a second one.
                llOwnColumnsContainerAddressInfo.removeAllViews();

                TableLayout tableLayout = new TableLayout(getActivity());
                // This id lets onConfigurationChanged find the table again to re-apply the width
                // cap.
                tableLayout.setId(R.id.tlAddressInfoOwnColumnLocation);
                int spacerHorizontal = getResources().getDimensionPixelOffset(R.dimen.app_spacer_horizontal);
                int spacerVertical = getResources().getDimensionPixelOffset(R.dimen.app_spacer_vertical);
                tableLayout.setPadding(spacerHorizontal, spacerVertical, spacerHorizontal, spacerVertical);
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT
                );
                tableLayout.setLayoutParams(params);
                Map<String, String> uiMaData = locationLtStorage.getUIMaData();

                TextView tv;
                // Rows appear in the map's iteration order.
                for (Map.Entry<String, String> entry : uiMaData.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    TableRow tr = new TableRow(getActivity());
                    TableRow.LayoutParams trParams = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT
                    );
                    tr.setLayoutParams(trParams);
                    tv = new TextView(getActivity());

                    tv.setLayoutParams(new TableRow.LayoutParams(

                            TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT
                    ));
                    tv.setText(key);

                    final int maxWidth = getResources().getDimensionPixelSize(R.dimen.app_workorder_info_description_max_width);
                    tv.setMaxWidth(maxWidth);
                    tv.setMaxLines(1);
                    tv.setEllipsize(TextUtils.TruncateAt.END);

                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_font_size));
                    tv.setTypeface(null, Typeface.BOLD);
                    tr.addView(tv);

                    tv = new TextView(getActivity());
                    // A zero width with weight 1 makes the value cell take the row width left over
                    // after the key column.
                    tv.setLayoutParams(new TableRow.LayoutParams(
                            0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f
                    ));
                    tv.setPadding(getResources().getDimensionPixelSize(R.dimen.app_spacer_horizontal), 0, 0, 0);
                    // Unlike the fixed fields, a two-quote value is shown as "-" instead of being
                    // hidden, so every key keeps a visible row.
                    if (value.equals("'" + "'")) {
                        value = "-";
                    }

                    tv.setText(value);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_font_size));

                    tr.addView(tv);
                    tableLayout.addView(tr);

                }
                llOwnColumnsContainerAddressInfo.addView(tableLayout);

            } else {
                llOwnColumnsContainerAddressInfo.setVisibility(View.GONE);
                TextView ownColumnsLabelAddressInfo = (TextView) v.findViewById(R.id.tvOwnColumnsLabelLocation);
                ownColumnsLabelAddressInfo.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Mutation date of the customer extended storage last drawn by setExtCustomerValue; it is
     * compared in the customer extended-storage sync branch.
     */
    private String mCustomerExtStorageMutationDate = "";

    /**
     * Customer counterpart of setExtLocationValue: it writes into the customer container and label
     * and gives the table the id that onConfigurationChanged looks up.
     */
    private void setExtCustomerValue(View v, CustomerOp.RowData customerRow){

        if(customerRow != null && customerRow.getRowId() > 0) {
            LinearLayout llOwnColumnsContainerAddressInfo = (LinearLayout) v.findViewById(R.id.ownColumnsContainerCustomer);
            ExtStorage customerExtStorage = customerRow.getRowExtStorage();
            if ((customerExtStorage != null) && customerExtStorage.hasMAData()) {
                mCustomerExtStorageMutationDate = customerRow.getRowExtStorage().getMutationDate();

                llOwnColumnsContainerAddressInfo.setVisibility(View.VISIBLE);
                TextView ownColumnsLabelAddressInfo = (TextView) v.findViewById(R.id.tvOwnColumnsLabelCustomer);
                ownColumnsLabelAddressInfo.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_AddressInfoOwnColumnsCustomer));
                ownColumnsLabelAddressInfo.setVisibility(View.VISIBLE);
                // Cleared first so that a CustomerExtStorage sync replaces the table instead of
                // stacking a second one.
                llOwnColumnsContainerAddressInfo.removeAllViews();

                TableLayout tableLayout = new TableLayout(getActivity());
                tableLayout.setId(R.id.tlAddressInfoOwnColumnCustomer);
                int spacerHorizontal = getResources().getDimensionPixelOffset(R.dimen.app_spacer_horizontal);
                int spacerVertical = getResources().getDimensionPixelOffset(R.dimen.app_spacer_vertical);
                tableLayout.setPadding(spacerHorizontal, spacerVertical, spacerHorizontal, spacerVertical);
                TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT
                );
                tableLayout.setLayoutParams(params);
                Map<String, String> uiMaData = customerExtStorage.getUIMaData();

                TextView tv;
                for (Map.Entry<String, String> entry : uiMaData.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    TableRow tr = new TableRow(getActivity());
                    TableRow.LayoutParams trParams = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT
                    );
                    tr.setLayoutParams(trParams);
                    tv = new TextView(getActivity());

                    tv.setLayoutParams(new TableRow.LayoutParams(

                            TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT
                    ));
                    tv.setText(key);

                    final int maxWidth = getResources().getDimensionPixelSize(R.dimen.app_workorder_info_description_max_width);
                    tv.setMaxWidth(maxWidth);
                    tv.setMaxLines(1);
                    tv.setEllipsize(TextUtils.TruncateAt.END);

                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_font_size));
                    tv.setTypeface(null, Typeface.BOLD);
                    tr.addView(tv);

                    tv = new TextView(getActivity());
                    // The value cell takes the remaining width, as in the location table.
                    tv.setLayoutParams(new TableRow.LayoutParams(
                            0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f
                    ));
                    tv.setPadding(getResources().getDimensionPixelSize(R.dimen.app_spacer_horizontal), 0, 0, 0);
                    // An empty customer value is shown as "-" so that its key row stays visible.
                    if (value.equals("'" + "'")) {
                        value = "-";
                    }

                    tv.setText(value);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_font_size));

                    tr.addView(tv);
                    tableLayout.addView(tr);

                }
                llOwnColumnsContainerAddressInfo.addView(tableLayout);

            } else {
                // Without extended data, the customer container and its label are hidden, and the
                // stored date is kept.
                llOwnColumnsContainerAddressInfo.setVisibility(View.GONE);
                TextView ownColumnsLabelAddressInfo = (TextView) v.findViewById(R.id.tvOwnColumnsLabelCustomer);
                ownColumnsLabelAddressInfo.setVisibility(View.GONE);
            }
        }

    }
}
