/*
 * Fills a fixed form of seven label and read-only field pairs from one sent-message row read
 * through MaSendOp.getRowForDisplay. The row id is shown as decimal text. The four dates are
 * formatted with DateOp.toXmlString, and the message and response texts are shown as stored. Views
 * are found through the hosting activity, so the form ids must be reachable from its window when
 * displayScreen runs. If the row lookup returns null, every field gets an empty string while the
 * translated labels still show.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;

public class MaSendFragmentDetails extends Fragment{
	
	/**
	 * Fetched from getActivity on the first displayScreen call and reused afterwards.
	 */
	private Activity mActivity = null;
	/**
	 * Holds the inflated layout; displayScreen does not read it.
	 */
	private View mView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
    	       
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.masend_details_screen_frag, container, false);       
         
        return mView;
    }

	public void displayScreen(long rowId) {
		
		if(mActivity == null)
			mActivity = this.getActivity();
		
		// May return null, for example when the hosting activity passes 0 before any selection;
		// every field handles that case.
		MaSendOp.RowData masendDetailsRow = MaSendOp.getRowForDisplay(rowId);
		
		((TextView)mActivity.findViewById(R.id.tv1)).setText(AppPreferences.getTranslation("Row Id:"));
	    EditText et1 = ((EditText)mActivity.findViewById(R.id.EditText1));		
	    // The row id is a long, so it is turned to text; an id of 42 shows as "42".
	    et1.setText((masendDetailsRow != null ) ? Long.toString(masendDetailsRow.getRowId()) : "");
	    setEditTextState(et1);
	    
	    ((TextView)mActivity.findViewById(R.id.tv2)).setText(AppPreferences.getTranslation("Deletion Date:"));
	    EditText et2 = ((EditText)mActivity.findViewById(R.id.EditText2));
	    // Date formatting runs only when the row exists, so a null row never reaches toXmlString.
	    et2.setText((masendDetailsRow != null ) ? DateOp.toXmlString(masendDetailsRow.getDeletionDate()) : "");
	    setEditTextState(et2);
	    
	    ((TextView)mActivity.findViewById(R.id.tv3)).setText(AppPreferences.getTranslation("Mutation Date:"));
	    EditText et3 = ((EditText)mActivity.findViewById(R.id.EditText3));
	    et3.setText((masendDetailsRow != null ) ? DateOp.toXmlString(masendDetailsRow.getMutationDate()) : "");
	    setEditTextState(et3);
	    
	    ((TextView)mActivity.findViewById(R.id.tv4)).setText(AppPreferences.getTranslation("Date:"));
	    EditText et4 = ((EditText)mActivity.findViewById(R.id.EditText4));
	    et4.setText((masendDetailsRow != null ) ? DateOp.toXmlString(masendDetailsRow.getDate()) : "");
	    setEditTextState(et4);
	    
	    ((TextView)mActivity.findViewById(R.id.tv5)).setText(AppPreferences.getTranslation("Message:"));
	    EditText et5 = ((EditText)mActivity.findViewById(R.id.EditText5));
	    et5.setText((masendDetailsRow != null ) ? masendDetailsRow.getMessage() : "");
	    setEditTextState(et5);
	    
	    ((TextView)mActivity.findViewById(R.id.tv6)).setText(AppPreferences.getTranslation("Response:"));
	    EditText et6 = ((EditText)mActivity.findViewById(R.id.EditText6));
	    // The response text is shown exactly as the row returns it.
	    et6.setText((masendDetailsRow != null ) ? masendDetailsRow.getWcfResponse() : "");
	    setEditTextState(et6);
	    
	    ((TextView)mActivity.findViewById(R.id.tv7)).setText(AppPreferences.getTranslation("Response Date:"));
	    EditText et7 = ((EditText)mActivity.findViewById(R.id.EditText7));
	    et7.setText((masendDetailsRow != null ) ? DateOp.toXmlString(masendDetailsRow.getWcfResponseDate()) : "");
	    // The lock is applied again on every redraw, after the new text is set.
	    setEditTextState(et7);
	}
	

	/**
	 * Makes the EditText read-only so it cannot be edited.
	 */
	private void setEditTextState(EditText editText)
	{
		// Disabling stops input. Clearing selection, clicks and focus also keeps the field from
		// taking focus, while its text stays visible.
		editText.setEnabled(false);
		editText.setSelected(false);
		editText.setClickable(false);
		editText.setFocusable(false);
	}
}
