/*
 * Shows a search dialog whose text field auto-completes from the item descriptions of the item
 * group given in the arguments, or group -1 when none is given. Search passes the typed text to
 * the hosting activity through OnSearchListener and then dismisses the dialog, while Cancel only
 * dismisses it. Both buttons first refresh the auto-logoff touch timestamp. The instance is
 * retained across configuration changes, and onDestroyView clears the dialog's dismiss listener in
 * that case.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.dao.ItemOp;
import com.dalnolia.util.CustomArrayAdapter;
import com.dalnolia.util.CustomAutoCompleteTextView;

import java.util.List;

public class UsedItemSearchFilterInputDialog extends DialogFragment {

	private DialogFragment mDialog = null;
	private View mView = null;
	private AutoCompleteTextView mSearchString = null;
	private long mItemGroupId = -1;

    public static UsedItemSearchFilterInputDialog newInstance() {
    	UsedItemSearchFilterInputDialog diag = new UsedItemSearchFilterInputDialog();
        return diag;
    }

    
    public interface OnSearchListener {
    	void OnSearch(String SearchString);
    }
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDialog = this;
						        
		// The group id must be set in the arguments before onCreate, because it is read only here.
		Bundle args = mDialog.getArguments();
		if(args != null && args.containsKey("ItemGroupId"))
			mItemGroupId = args.getLong("ItemGroupId");

		// Retaining keeps mItemGroupId across configuration changes; onDestroyView checks this
		// flag.
		setRetainInstance(true);
	}
	
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog diag = super.onCreateDialog(savedInstanceState);
		if(diag != null) {
			String t = "Search";
			t = AppPreferences.getTranslation(t);
			diag.setTitle(t);
		}
		return diag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.used_items_search_input, null);
		
		Button buttonSearch = (Button)mView.findViewById(R.id.searchButton);
		buttonSearch.setText(AppPreferences.getTranslation("Search"));
		buttonSearch.setOnClickListener(mSearchClickListener);
		
		Button closeButton = (Button)mView.findViewById(R.id.closeButton);
		closeButton.setText(AppPreferences.getTranslation("Cancel"));
		closeButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				try {AutoLogoffService.setTouchTimestamp();} catch (Exception e) {e.printStackTrace();}
				mDialog.dismiss();
			}
		});
		
		TextView searchValueLabel = (TextView)mView.findViewById(R.id.searchLabel);
		searchValueLabel.setText(AppPreferences.getTranslation("Search value")+":");

		// The layout's search view must be a CustomAutoCompleteTextView, or this cast throws.
		mSearchString = (CustomAutoCompleteTextView) mView.findViewById(R.id.search);
		
		// Suggestions are loaded synchronously each time the view is created.
		List<String> keyList = ItemOp.getItemDescriptionList(mItemGroupId);
		final CustomArrayAdapter adapter = new CustomArrayAdapter(mDialog.getActivity(), 
				android.R.layout.simple_dropdown_item_1line,R.id.lbl_name, keyList);
		
		// Suggestions appear only after two characters have been typed.
		mSearchString.setThreshold(2);
		mSearchString.setAdapter(adapter);
		mSearchString.setOnFocusChangeListener(mFocusListener);
		mSearchString.requestFocus();
		
		return mView;
	}
	
	private View.OnClickListener mSearchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			try {AutoLogoffService.setTouchTimestamp();} catch (Exception e) {e.printStackTrace();}

			// The cast throws ClassCastException if the host activity does not implement
			// OnSearchListener.
			OnSearchListener activity = (OnSearchListener)mDialog.getActivity();
			
			if(activity != null)
				activity.OnSearch(mSearchString.getText().toString());
			
			mDialog.dismiss();
		}
	};
	

	private View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {	
			// AutoCompleteTextView extends EditText, so the search field passes this check, gets
			// its text selected and opens the keyboard.
			if(hasFocus && v instanceof EditText){
				((EditText)v).selectAll();	
				getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		}
	};

	@Override
	public void onDestroyView() {
	   // Stops the dialog's teardown during a configuration change from dismissing the retained
	   // fragment.
	   if (getDialog() != null && getRetainInstance())
	     getDialog().setOnDismissListener(null);
	   super.onDestroyView();
	 }
	
}
