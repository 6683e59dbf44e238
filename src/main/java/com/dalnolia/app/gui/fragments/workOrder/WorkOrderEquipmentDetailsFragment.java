/*
 * Shows a read-only detail view of one piece of equipment on a work order. newInstance stores a
 * work-order-equipment row id in the arguments. onCreateView uses that id to find the equipment
 * row, then fills the picture, the fixed text fields and the dates. It then adds extra key/value
 * rows built from the equipment's extended storage. A parent controller is kept weakly, taken from
 * newInstance or replaced by the host context in onAttach.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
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
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.EquipmentOp;
import com.dalnolia.app.dao.ExtStorage;
import com.dalnolia.app.dao.WorkOrderEquipmentOp;
import com.dalnolia.app.gui.interfaces.IOnUserAction;

import java.lang.ref.WeakReference;
import java.util.Map;

public class WorkOrderEquipmentDetailsFragment extends Fragment {

    /**
     * The constructor puts a string placeholder under this key, and newInstance supplies a fresh
     * bundle holding the long row id that onCreateView casts to Long.
     */
    private static final String ARG_ROW_ID = "rowId";
    // weak reference for safety
    WeakReference<IOnUserAction> mParentController;

    /**
     * Starts with an empty weak reference, so get() gives null rather than the field itself being
     * null.
     */
    public WorkOrderEquipmentDetailsFragment() {

        // Required empty public constructor
        mParentController = new WeakReference<>(null);

        Bundle args = new Bundle();
        args.putString(ARG_ROW_ID, "rowId");
        setArguments(args);
    }

    /**
     * Builds a new arguments bundle, which replaces the constructor's bundle and its placeholder
     * entirely.
     */
    public static WorkOrderEquipmentDetailsFragment newInstance(long lrowId, IOnUserAction parentController) {

        WorkOrderEquipmentDetailsFragment fragment = new WorkOrderEquipmentDetailsFragment();

        // keep only a weak reference to the parent controller
        fragment.mParentController = new WeakReference<>(parentController);

        Bundle args = new Bundle();
        args.putLong(ARG_ROW_ID, lrowId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * When the host context implements IOnUserAction, it replaces the controller passed to
     * newInstance. Otherwise the newInstance controller stays.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Check if parent implements the remote interface
        if (context instanceof IOnUserAction) {
            // set the remote listener
           mParentController = new WeakReference<>((IOnUserAction)context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //  To get the right equipment data get then rowID from the workorder equipment table
        WorkOrderEquipmentOp.RowData workOrderEquipment = WorkOrderEquipmentOp.getRow((Long) getArguments().get(ARG_ROW_ID));

        //  get the data of the equipment itself
        EquipmentOp.RowData equipmentData = EquipmentOp.getRow(workOrderEquipment.getEquipmentId());

        View rootview = inflater.inflate(R.layout.app_fragment_edit_equipment, container, false);

        final ImageView ivEquipment = (ImageView) rootview.findViewById(R.id.ivEquipment);
        final ImageView ivNoImage = (ImageView) rootview.findViewById(R.id.ivNoImage);

        // Exactly one of the two image views is visible. A default picture shows the no-image
        // placeholder instead of a bitmap.
        if (!equipmentData.getIsPictureDefault()) {
            ivEquipment.setVisibility(View.VISIBLE);
            ivNoImage.setVisibility(View.GONE);
            ivEquipment.setImageBitmap(equipmentData.getPicture());
        }
        else{
            ivEquipment.setVisibility(View.GONE);
            ivNoImage.setVisibility(View.VISIBLE);
        }

        TextView tvIdentificationHeader = (TextView)rootview.findViewById(R.id.tvIdentificationLabel);
        tvIdentificationHeader.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_EquipmentDetailsDialogIdentification));
        TextView tvIdentification = (TextView)rootview.findViewById(R.id.tvIdentification);
        // Every text field uses the same rule: an empty value, or the literal two single quotes ''
        // stored as text, shows "-". For example, an identification of '' is shown as "-", and
        // "AB12" is shown as is.
        tvIdentification.setText(!TextUtils.isEmpty(equipmentData.getIdentification()) && !equipmentData.getIdentification().equals("''") ?  equipmentData.getIdentification() : "-");

        TextView tvSerialNumberHeader = (TextView)rootview.findViewById(R.id.tvSerialNumberLabel);
        tvSerialNumberHeader.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_EquipmentDetailsDialogSerialNumber));
        TextView tvEquipmentSerialNumber = (TextView)rootview.findViewById(R.id.tvSerialNumber);
        tvEquipmentSerialNumber.setText(!TextUtils.isEmpty(equipmentData.getSerialNumber()) && !equipmentData.getSerialNumber().equals("''") ?  equipmentData.getSerialNumber() : "-");

        TextView tvDescriptionHeader = (TextView)rootview.findViewById(R.id.tvDescriptionLabel);
        tvDescriptionHeader.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_EquipmentDetailsDialogDescription));
        TextView tvEquipmentDescription = (TextView)rootview.findViewById(R.id.tvDescription);
        tvEquipmentDescription.setText(!TextUtils.isEmpty(equipmentData.getDescription()) && !equipmentData.getDescription().equals("''") ?  equipmentData.getDescription() : "-");

        TextView tvInstallationDateLabel = (TextView)rootview.findViewById(R.id.tvInstallationDateLabel);
        tvInstallationDateLabel.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_EquipmentDetailsDialogInstallationDate));
        TextView tvInstallationDate = (TextView)rootview.findViewById(R.id.tvInstallationDate);

        //  a date in 1900 is treated as no date
        if (!TextUtils.isEmpty(equipmentData.getInstallationDate()) && !equipmentData.getInstallationDate().contains("1900")){
            // Reached only for a non-empty string without "1900". The string is parsed with
            // DateOp.getDateValue and shown with its day of week. The test matches "1900" anywhere
            // in the string, so "1900-01-01" shows "-".
            tvInstallationDate.setText(DateOp.uiFormatDateWithDayOfWeek(DateOp.getDateValue(equipmentData.getInstallationDate())));
        }
        else{
            tvInstallationDate.setText("-");
        }

        TextView tvLastVisitDateLabel = (TextView)rootview.findViewById(R.id.tvLastVisitDateLabel);
        tvLastVisitDateLabel.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_EquipmentDetailsDialogLastVisitDate));
        TextView tvLastVisitDate = (TextView)rootview.findViewById(R.id.tvLastVisitDate);

        // The last visit date follows the same empty-or-1900 rule as the installation date.
        if (!TextUtils.isEmpty(equipmentData.getLastVisitDate()) && !equipmentData.getLastVisitDate().contains("1900")){
            tvLastVisitDate.setText(DateOp.uiFormatDateWithDayOfWeek(DateOp.getDateValue(equipmentData.getLastVisitDate())));
        }
        else{
            tvLastVisitDate.setText("-");
        }

        TextView tvManufacturerLabel = (TextView)rootview.findViewById(R.id.tvManufacturerLabel);
        tvManufacturerLabel.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_EquipmentDetailsDialogManufacturer));
        TextView tvManufacturer = (TextView)rootview.findViewById(R.id.tvManufacturer);
        tvManufacturer.setText(!TextUtils.isEmpty(equipmentData.getManufacturer()) && !equipmentData.getManufacturer().equals("''") ?  equipmentData.getManufacturer() : "-");

        TextView tvTypeIdentification = (TextView)rootview.findViewById(R.id.tvTypeIdentificationLabel);
        tvTypeIdentification.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_EquipmentDetailsDialogTypeIdentification));

        TextView tvEquipmentType = (TextView)rootview.findViewById(R.id.tvTypeIdentification);
        tvEquipmentType.setText(!TextUtils.isEmpty(equipmentData.getTypeIdentification()) && !equipmentData.getTypeIdentification().equals("''") ? equipmentData.getTypeIdentification() : "-");

        TextView tvTypeDescriptionLabel = (TextView)rootview.findViewById(R.id.tvTypeDescriptionLabel);
        tvTypeDescriptionLabel.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_EquipmentDetailsDialogTypeDescription));

        TextView tvEquipmentTypeDescription = (TextView)rootview.findViewById(R.id.tvTypeDescription);
        tvEquipmentTypeDescription.setText(!TextUtils.isEmpty(equipmentData.getTypeDescription()) && !equipmentData.getTypeDescription().equals("''") ? equipmentData.getTypeDescription() : "-");

        TextView tvContractInfoLabel = (TextView)rootview.findViewById(R.id.tvContractInfoLabel);
        tvContractInfoLabel.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_EquipmentDetailsDialogContractInfo));
        TextView tvEquipmentContractInfo = (TextView)rootview.findViewById(R.id.tvContractInfo);
        tvEquipmentContractInfo.setText(!TextUtils.isEmpty(equipmentData.getContractInfo()) && !equipmentData.getContractInfo().equals("''") ? equipmentData.getContractInfo() : "-");


        // own columns from the extended storage
        LinearLayout ownColumnsContainer = (LinearLayout)rootview.findViewById(R.id.ownColumnsContainer);
        TextView header = (TextView)rootview.findViewById(R.id.tvOwnColumnsLabel);

        // read from the Table with extstorage of simon data
        ExtStorage storage = equipmentData.getRowExtStorage();

        // The extra rows appear only when extended storage exists and reports Simon MA data.
        // Otherwise the container and its header are hidden.
        if (storage != null && storage.hasSimonMAData()){

            ownColumnsContainer.setVisibility(View.VISIBLE);
            header.setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_EquipmentDetailsDialogOwnColumns));
            header.setVisibility(View.VISIBLE);
            // get the data to show
            Map<String,String> valuesToShow = storage.getSimonUIMaData();

            // Each entry adds two views, a bold key and then its value, in the map's own iteration
            // order.
            for (Map.Entry<String,String> entry : valuesToShow.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                // An empty value is shown as "-", the same as the fixed fields.
                if (value.isEmpty()){
                    value = "-";
                }

                TextView tvKey = new TextView(getActivity());
                tvKey.setText(key);
                // getDimension already returns pixels, so the size is set in PX to avoid scaling
                // it a second time.
                tvKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_font_size));
                tvKey.setTypeface(null, Typeface.BOLD);
                // The padding dimension is cut to an int and used on all four sides of both the
                // key and the value.
                Float padding = getResources().getDimension(R.dimen.app_spacer_horizontal);
                tvKey.setPadding(padding.intValue(), padding.intValue(),padding.intValue(),padding.intValue());
                ownColumnsContainer.addView(tvKey);

                TextView tvValue = new TextView(getActivity());
                tvValue.setText(value);
                tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.app_font_size));
                tvValue.setPadding(padding.intValue(), padding.intValue(),padding.intValue(),padding.intValue());
                ownColumnsContainer.addView(tvValue);
            }
        }
        else{

            // The header is hidden along with the container, so no empty section label is left.
            ownColumnsContainer.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
        }
        return rootview;
    }
}
