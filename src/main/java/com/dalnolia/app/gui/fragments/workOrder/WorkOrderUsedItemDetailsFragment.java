/*
 * Shows one used item of a work order for editing its quantity, decimal part and remark, and turns
 * the edits into local database changes plus queued outgoing messages. onCreateView loads an
 * existing used-item row by id, or a new row, and lays values from a serialized InsertUsedItemRow
 * over it when one was passed. The host calls usedItemUpdate or usedItemInsert only while the view
 * exists, because both read the fields through collectUIValues. An update writes the local row
 * first and queues a message only if that write succeeds. An insert composes the message first and
 * stores the row locally only when that message carries no invalid-XML marker.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.InsertUsedItemRow;
import com.dalnolia.app.dao.ItemOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.RuntimeSettingOp;
import com.dalnolia.app.dao.UnitOfMeasureOp;
import com.dalnolia.app.dao.UsedItemOp;
import com.dalnolia.app.gui.interfaces.IOnUserAction;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class WorkOrderUsedItemDetailsFragment extends Fragment
{
	/**
	 * Argument keys for the used-item row id and its origin.
	 */
	private static final String ARG_ROW_ID = "rowId";
	private static final String ARG_ORIGIN = "origin";

	/**
	 * Argument key for a serialized InsertUsedItemRow whose values override the stored row in
	 * onCreateView.
	 */
	private static final String ARG_ROW_INSERT_USED_ITEM = "WorkOrderUsedItemDetailsFragment.InsertUsedItem";

	/**
	 * Host callback held weakly so the fragment does not keep the host alive; newInstance or
	 * onAttach can replace it.
	 */
	WeakReference<IOnUserAction> mParentController = new WeakReference<>(null);

	/**
	 * Default arguments store strings under both keys, so getLong on the row-id key returns its
	 * default 0 and onCreateView shows a new, empty used item.
	 */
	public WorkOrderUsedItemDetailsFragment()
	{
		super();

		this.mParentController = new WeakReference<>(null);

        Bundle args = new Bundle();
        args.putString(ARG_ROW_ID, ARG_ROW_ID);
        args.putString(ARG_ORIGIN, ARG_ORIGIN);
        this.setArguments(args);
	}

    /**
     * Builds a fragment for an existing used-item row; this bundle replaces the constructor's
     * defaults.
     */
    public static WorkOrderUsedItemDetailsFragment newInstance(long pRowId, String pOrigin, IOnUserAction pParentUiController)
	{

        WorkOrderUsedItemDetailsFragment fragment = new WorkOrderUsedItemDetailsFragment();
		fragment.mParentController = new WeakReference<>(pParentUiController);

        Bundle args = new Bundle();
        args.putLong(ARG_ROW_ID, pRowId);
        args.putString(ARG_ORIGIN, pOrigin);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a fragment that resumes an insert; with no row id in the bundle, onCreateView starts
     * from a new row and overlays these values.
     */
    public static WorkOrderUsedItemDetailsFragment newInstance(InsertUsedItemRow pRowUsedItem)
    {
        WorkOrderUsedItemDetailsFragment fragment = new WorkOrderUsedItemDetailsFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_ROW_INSERT_USED_ITEM, pRowUsedItem);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // A host activity that implements IOnUserAction takes precedence over the controller
        // passed to newInstance.
        if (context instanceof IOnUserAction)
        {
            this.mParentController = new WeakReference<>((IOnUserAction) context);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView;
		long rowIdUsedItem;
        InsertUsedItemRow continueUiData;
		UsedItemOp.RowData usedItem;
		ItemOp.RowData item;
		UnitOfMeasureOp.RowData unitOfMeasure;
		ImageView ivItem;

		// A missing id yields 0, which selects a new row below.
		rowIdUsedItem = this.getArguments().getLong(ARG_ROW_ID, 0);
        continueUiData = (InsertUsedItemRow)this.getArguments().getSerializable(ARG_ROW_INSERT_USED_ITEM);

		if (rowIdUsedItem > 0)
		{
			usedItem = UsedItemOp.getRow(rowIdUsedItem);
		}
		else
		{
			usedItem = UsedItemOp.newRow();
		}

		// The item comes from the resumed data when present, because a new row has no item of its
		// own.
		item = ItemOp.getRow(continueUiData != null ? continueUiData.getItemId() : usedItem.getItemId());

		rootView = inflater.inflate(R.layout.app_fragment_block_used_item_details, container, false);

		// item picture and overlay
		ivItem = (ImageView) rootView.findViewById(R.id.ivItem);
		ImageView ivNoImage = (ImageView) rootView.findViewById(R.id.ivNoImage);
		// Items that only have the default picture show the placeholder image instead.
		if (!item.getIsPictureDefault())
		{
			ivItem.setVisibility(View.VISIBLE);
			ivNoImage.setVisibility(View.GONE);

			Bitmap bitmap = item.getPicture();
			ivItem.setImageBitmap(bitmap);
		}
		else
		{
			ivItem.setVisibility(View.GONE);
			ivNoImage.setVisibility(View.VISIBLE);
		}

		((TextView)rootView.findViewById(R.id.tvExtKeyLabel)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_UsedItemDetailsDialogExtKey));
		((TextView)rootView.findViewById(R.id.tvExtKey)).setText(TextUtils.isEmpty(item.getExtKey()) ? "-" : item.getExtKey());

		((TextView)rootView.findViewById(R.id.tvBarcodeLabel)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_UsedItemDetailsDialogBarcode));
		((TextView)rootView.findViewById(R.id.tvBarcode)).setText(TextUtils.isEmpty(item.getBarcode()) ? "-" : item.getBarcode());

		((TextView)rootView.findViewById(R.id.tvDescription)).setText(!TextUtils.isEmpty(item.getDescription()) ? item.getDescription() : "-");

		((TextView)rootView.findViewById(R.id.tvQuantityLabel)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_UsedItemDetailsDialogQuantity));

		EditText etQuantity = (EditText) rootView.findViewById(R.id.etQuantity);
		// The stored quantity is shown first, and resumed data may overwrite it just below.
		etQuantity.setText(String.valueOf(usedItem.getQuantity()));

        if (continueUiData != null)
        {
            // A resumed quantity of 0 with no decimals is shown as 1.
            etQuantity.setText((continueUiData.getQuantity() == 0 && continueUiData.getQuantityDecimals() == 0 ? "1" : String.valueOf(continueUiData.getQuantity())));
        }

		etQuantity.requestFocus();

		EditText etQuantityDecimals = (EditText) rootView.findViewById(R.id.etQuantityDecimals);
		TextView tvQuantityPoint = (TextView) rootView.findViewById(R.id.tvQuantityPoint);
		if (RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.UsedItemQuantityAllowDecimals, true))
		{
			etQuantityDecimals.setVisibility(View.VISIBLE);
			tvQuantityPoint.setVisibility(View.VISIBLE);

            // Decimals are padded to two digits, e.g. 5 shows as "05" and 25 as "25", matching how
            // collectUIValues reads them back.
            short quantityDecimals = (continueUiData == null ? usedItem.getQuantityDecimals() : continueUiData.getQuantityDecimals());
            etQuantityDecimals.setText(quantityDecimals < 10 ? "0" + quantityDecimals : Short.toString(quantityDecimals));
		}
		else
		{
			etQuantityDecimals.setVisibility(View.GONE);
			tvQuantityPoint.setVisibility(View.GONE);
		}

		TextView tvUnitOfMeasure = (TextView) rootView.findViewById(R.id.tvUnitOfMeasure);

		// The unit of measure label appears only when the item references a unit id above 0.
		if (item.getUnitOfMeasureId() > 0)
		{
			unitOfMeasure = UnitOfMeasureOp.getRow(item.getUnitOfMeasureId());
			tvUnitOfMeasure.setVisibility(View.VISIBLE);
			tvUnitOfMeasure.setText(unitOfMeasure.getDescription());
		}
		else
		{
			tvUnitOfMeasure.setVisibility(View.GONE);
		}

		((TextView)rootView.findViewById(R.id.tvRemarkLabel)).setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_UsedItemDetailsDialogRemark));
		EditText etRemark = (EditText) rootView.findViewById(R.id.etRemark);
		etRemark.setText(TextUtils.isEmpty(usedItem.getRemark()) ? "" : usedItem.getRemark());

		if (continueUiData != null)
		{
		    etRemark.setText(!TextUtils.isEmpty(continueUiData.getRemark()) ? continueUiData.getRemark() : "");
		}

		// Forces the soft keyboard open for the quantity field that just took focus.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		return rootView;
	}

    /**
     * Copies the edit fields into pRow; an empty or non-numeric quantity makes Integer.parseInt
     * throw NumberFormatException to the caller.
     */
    private void collectUIValues(InsertUsedItemRow pRow)
    {
        int quantity = Integer.parseInt(((EditText)getView().findViewById(R.id.etQuantity)).getText().toString());

        EditText etQuantityDecimals = ((EditText)getView().findViewById(R.id.etQuantityDecimals));
        short quantityDecimals;
        if (etQuantityDecimals.getText().toString().isEmpty())
        {
            quantityDecimals = 0;
        }
        else
        {
            // A single digit is read as tenths, so "5" becomes 50 like "50", while two digits are
            // taken as they are, so "05" stays 5.
            if (etQuantityDecimals.getText().toString().length() < 2)
            {
                quantityDecimals = (short) (Short.parseShort(etQuantityDecimals.getText().toString()) * 10);
            }
            else
            {
                quantityDecimals = Short.parseShort(etQuantityDecimals.getText().toString());
            }
        }
        String remark = ((EditText)getView().findViewById(R.id.etRemark)).getText().toString();
        // A remark of just "-" is treated as empty.
        if (remark.equals("-"))
        {
            remark = "";
        }

        pRow.setQuantity(quantity);
        pRow.setQuantityDecimals(quantityDecimals);
        pRow.setRemark(remark);
    }

    /**
     * Returns true only when a value differs from the stored row and the local update succeeds;
     * unchanged input or a failed write returns false and queues nothing.
     */
    public boolean usedItemUpdate(long pRowId)
    {
        InsertUsedItemRow pRow = new InsertUsedItemRow();

        this.collectUIValues(pRow);

        UsedItemOp.RowData originalRow = UsedItemOp.getRow(pRowId);
        List<String> contentXML = new ArrayList<>();

        // Ignore if nothing has changed.
        if (pRow.getQuantity() != originalRow.getQuantity() ||
                pRow.getQuantityDecimals() != originalRow.getQuantityDecimals() ||
                !pRow.getRemark().equals(originalRow.getRemark()))
        {
            // The local row and its update message share this timestamp.
            Date nowDate = new Date();

            // Update the local data first...
            if (UsedItemOp.updateLocalUsedItemQuantity(originalRow.getRowId(), (int) pRow.getQuantity(), pRow.getQuantityDecimals(), pRow.getRemark(), nowDate))
            {
                // ...then queue the update message.
                contentXML.add(
                        UsedItemOp.composeUsedItemTableUpdateMessage(originalRow.getRowId(), (int) pRow.getQuantity(), pRow.getQuantityDecimals(), pRow.getRemark(), nowDate)
                );

                // Create a message wrapper.
                Date nowXmlDate = new Date();
                // The wrapper gets its own timestamp, separate from the one inside the row
                // message.
                String sXML = MASendDAO.composeUpdateTableMessage(DateOp.toXmlString(nowXmlDate), contentXML, null);

                // Send process.
                MaSendOp.insertMASendRow(sXML, nowXmlDate);

                // Starts sending queued messages right after this one is stored.
                MASendAsyncTask.startMASendAsyncTask(false);

                return true;
            }
        }

        return false;
    }


    /**
     * pRow must already carry the item and work order ids; only quantity, decimals and remark are
     * taken from the view.
     */
    public boolean usedItemInsert(InsertUsedItemRow pRow)
    {
        this.collectUIValues(pRow);

        // Rejects a missing item or work order and a quantity of exactly zero (0 with 00
        // decimals).
        if (pRow.getItemId() <= 0 || pRow.getWorkOrderId() <= 0 || (pRow.getQuantity() == 0 && pRow.getQuantityDecimals() == 0))
        {
            return false;
        }

        Date currentDate = new Date();
        pRow.setDate(DateOp.toXmlString(currentDate));

        // Each insert gets a fresh GUID.
        pRow.setSimonGUID(AppPreferences.newSimonGUID());
        List<InsertUsedItemRow> usedItemRows = new ArrayList<>();
        usedItemRows.add(pRow);

        String sUsedItemXML = MASendDAO.composeInsertUsedItemXMLMessage(DateOp.toXmlString(currentDate), usedItemRows);

        // A composed message containing the invalid-XML marker is neither queued nor stored
        // locally.
        if (!StringUtils.containsIgnoreCase(sUsedItemXML, "<InvalidXml>"))
        {
            boolean bSuccess = MaSendOp.insertMASendRow(sUsedItemXML, currentDate);
            MASendAsyncTask.startMASendAsyncTask(false);

            // The local row is stored even if queueing failed, and the return value reports only
            // the queueing result.
            UsedItemOp.insertLocalUsedItem(pRow);

            return bSuccess;
        }

        return false;
    }

}
