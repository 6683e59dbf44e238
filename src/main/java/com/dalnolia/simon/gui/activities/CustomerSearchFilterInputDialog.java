/*
 * A retained DialogFragment that asks for a search value. The text field offers autocomplete
 * suggestions from item descriptions of the item group passed in the "ItemGroupId" argument, or -1
 * when that argument is absent. Search sends the typed text to the host activity through
 * OnSearchListener and closes the dialog. Cancel only closes it. Both buttons first record a touch
 * timestamp with AutoLogoffService.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.dao.ItemOp;

public class CustomerSearchFilterInputDialog extends DialogFragment {
    public interface OnSearchListener {
    	/**
    	 * Receives the raw text of the search field, which may be empty.
    	 */
    	void OnSearch(String sortParameter);
    }

	private DialogFragment mDialog = null;
	private View mView = null;
	private AutoCompleteTextView mSearchString = null;
	/**
	 * Stays -1 when no "ItemGroupId" argument was supplied, and that value is passed as-is to the
	 * description query.
	 */
	private long mItemGroupId = -1;

	public static CustomerSearchFilterInputDialog newInstance() {
		CustomerSearchFilterInputDialog f = new CustomerSearchFilterInputDialog();
		return f;
	}	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDialog = this;
        
        Bundle args = mDialog.getArguments();
        if (args != null) {
        	if (args.containsKey("ItemGroupId")) {
        		mItemGroupId = args.getLong("ItemGroupId");
        	}
        }
        
        // The fragment instance survives configuration changes, so the item group id and listeners
        // persist.
        setRetainInstance(true);
	}

	   @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        
		    // The title is set only when a Dialog was created.
		    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    
		    if (dialog != null) {
		        String title = AppPreferences.getTranslation("Search");
		        dialog.setTitle(title);
		    }
	        
	        return dialog;
	    }   
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.used_items_search_input, null);
		Button button = (Button)mView.findViewById(R.id.searchButton);
		button.setText(AppPreferences.getTranslation("Search"));
		button.setOnClickListener(mSearchClickListener);

		button = (Button)mView.findViewById(R.id.closeButton);
		button.setText(AppPreferences.getTranslation("Cancel"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A failure to record the touch is printed, and the dialog is still dismissed.
					AutoLogoffService.setTouchTimestamp();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mDialog.dismiss();
			}
		});

		TextView txtView = (TextView)mView.findViewById(R.id.searchLabel);
		txtView.setText(AppPreferences.getTranslation("Search value") + ":");
		
        mSearchString = (AutoCompleteTextView) mView.findViewById(R.id.search);
        // Suggestions are loaded once, when the view is created, from the item group read in
        // onCreate.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mDialog.getActivity(), android.R.layout.simple_dropdown_item_1line, ItemOp.getItemDescriptionList(mItemGroupId));
        // Suggestions appear after the first typed character.
        mSearchString.setThreshold(1);
        mSearchString.setAdapter(adapter);
        mSearchString.setOnFocusChangeListener(mFocusListener);
        mSearchString.requestFocus();

		return mView;
	}
	
	@Override
	public void onDestroyView() {
		// DialogFragment acts as its own dialog's dismiss listener. Clearing it keeps the teardown
		// of a retained instance's view from being handled as a dismissal.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}
	
    private View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {
 		@Override
 		public void onFocusChange(View v, boolean hasFocus) {
 			if (hasFocus && v instanceof EditText) {
 				((EditText)v).selectAll();
 				// Asks for the soft keyboard to show while the field has focus.
 				getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
 			}
 		}
     };
 	
 	private View.OnClickListener mSearchClickListener = new View.OnClickListener() {
 		@Override
 		public void onClick(View v) {
 			try {
 				AutoLogoffService.setTouchTimestamp();
 			} catch (Exception e) {
 				e.printStackTrace();
 			}

 			// The host activity must implement OnSearchListener, or this cast throws. With no
 			// activity attached, the search is skipped and the dialog is still dismissed.
 			OnSearchListener act = (OnSearchListener)mDialog.getActivity();
 			if (act != null) {
 				act.OnSearch(mSearchString.getText().toString());
 			}
	 			mDialog.dismiss();
		}
	};


 	
}
