/*
 * Shows a dialog for entering the quantity and remark of a used item on a work order, prefilled
 * from ItemOp.getRow when that call returns a row. The row id and work order id are read from the
 * fragment arguments in onCreate, so they must be set before the fragment is created; otherwise
 * both stay -1. On save, the hosting activity receives the ids, the quantity text and the
 * HTML-encoded remark through UsedItemSavedListener, and then the dialog closes. Both buttons
 * refresh the auto-logoff touch timestamp before doing anything else.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.RuntimeSettingOp;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.dao.ItemOp;

public class UsedItemFragmentInputDialog extends DialogFragment {

	private DialogFragment mDialog = null;
	private View mView = null;
	private long mLoggedInUser = 0;
	private long mRowId = -1;
	private long mWorkOrderId = -1;
	private EditText mQuantity = null;
	private EditText mRemark = null;

	public static UsedItemFragmentInputDialog newInstance() {
		UsedItemFragmentInputDialog diag = new UsedItemFragmentInputDialog();
		return diag;
	}
	
	public interface UsedItemSavedListener {
		void OnUsedItemSaved(long itemId,  long workOrderId, String quantity, String remark);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The click listeners reach the fragment through this field to call dismiss and
		// getActivity.
		mDialog = this;
		// Retaining the instance keeps the ids and the user id across configuration changes;
		// onDestroyView relies on this flag.
		setRetainInstance(true);
        mLoggedInUser = AppPreferences.getLoggedInUserId();
		
		Bundle args = getArguments();
		if(args != null){
			if(args.containsKey("UsedItemId")) mRowId = args.getLong("UsedItemId");
			if(args.containsKey("WorkOrderId")) mWorkOrderId = args.getLong("WorkOrderId");
		}

	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog diag = super.onCreateDialog(savedInstanceState);
		if(diag != null) {
			String t = "Save Used Item";
			t = AppPreferences.getTranslation(t);
			diag.setTitle(t);
		}
		return diag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.used_items_input, null);
		
		Button save = (Button)mView.findViewById(R.id.itemSaveButton);
		save.setText(AppPreferences.getTranslation("Save"));
		save.setOnClickListener(mSaveClickListener);
		
		Button closeButton = (Button)mView.findViewById(R.id.closeButton);
		closeButton.setText(AppPreferences.getTranslation("Cancel"));
		closeButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				try {AutoLogoffService.setTouchTimestamp();} catch (Exception e) {e.printStackTrace();}
				mDialog.dismiss();
			}
		});
		
		mQuantity = (EditText)mView.findViewById(R.id.quantityEditText);
		mQuantity.setOnFocusChangeListener(mEditTextFocusListener);
		mQuantity.setSelectAllOnFocus(true);
		
		// Only adds the decimal flag to whatever input type the layout gives the field, so
		// decimals are refused unless the runtime setting is on, and it defaults to false.
		if(RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.UsedItemQuantityAllowDecimals, false)){
			mQuantity.setInputType(mQuantity.getInputType() | InputType.TYPE_NUMBER_FLAG_DECIMAL	);
		}
		
		mRemark = (EditText)mView.findViewById(R.id.remarkEditText);

		TextView quantityLabel = (TextView)mView.findViewById(R.id.quantityLabel);
		quantityLabel.setText(AppPreferences.getTranslation("Quantity:"));
		
		TextView remarkLabel = (TextView)mView.findViewById(R.id.remarkLabel);
		remarkLabel.setText(AppPreferences.getTranslation("Remark:"));
		
		ItemOp.RowData rd = ItemOp.getRow(mRowId,
				mLoggedInUser,mWorkOrderId);
		
		if(rd != null){ 
			//load existing screen values;
			
			TextView descriptionValue = (TextView)mView.findViewById(R.id.itemDescriptionValue);
			descriptionValue.setText(rd.getDescription());
								

			long n64 = rd.getQuantity();
			// A stored quantity of 0 leaves the field blank instead of showing "0".
			if(n64 != 0)
				mQuantity.setText(Long.toString(n64));
			
			mRemark.setText(rd.getRemark());
			
		}
		else {
			//empty 
			mQuantity.setText("");
			mRemark.setText("");
			
		}
		// Taking focus here runs mEditTextFocusListener, which selects the text and asks for the
		// soft keyboard.
		mQuantity.requestFocus();

		return mView;
	}
	
	private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			try {AutoLogoffService.setTouchTimestamp();} catch (Exception e) {e.printStackTrace();}

			// The cast throws ClassCastException if the host activity does not implement
			// UsedItemSavedListener; the null check only covers a detached fragment.
			UsedItemSavedListener activity = (UsedItemSavedListener)mDialog.getActivity();
			if(activity != null)
				activity.OnUsedItemSaved(mRowId, mWorkOrderId, mQuantity.getText().toString(), TextUtils.htmlEncode(mRemark.getText().toString()));
			mDialog.dismiss();
		}
	};
	

	private View.OnFocusChangeListener mEditTextFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {	
			if(hasFocus && v instanceof EditText){
				((EditText)v).selectAll();	
				// Forces the soft keyboard open whenever an EditText in the dialog gains focus.
				getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		}
	};

	@Override
	public void onDestroyView() {
	   // Detaching the dismiss listener while the instance is retained stops the dialog's teardown
	   // during a configuration change from dismissing the retained fragment.
	   if (getDialog() != null && getRetainInstance())
	     getDialog().setOnDismissListener(null);
	   super.onDestroyView();
	 }
	
}
