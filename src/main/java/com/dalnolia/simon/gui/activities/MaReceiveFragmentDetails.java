/*
 * Fills a fixed form of seven label and read-only field pairs from one received-message row looked
 * up by id. displayScreen finds its views through the hosting activity, not through the view it
 * inflated, so the ids tv1 to tv7 and EditText1 to EditText7 must be reachable from the activity's
 * window when it is called. The labels are always set from translations. If the row lookup returns
 * null, every field gets an empty string, so the user sees a blank form instead of an error. Each
 * field is locked right after its text is set.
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
import com.dalnolia.app.messages.MAReceiveDAO;
import com.dalnolia.app.messages.MAReceiveDetailsRow;

public class MaReceiveFragmentDetails extends Fragment{
	
	/**
	 * Fetched from getActivity on the first displayScreen call and reused by later calls.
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
        mView = inflater.inflate(R.layout.mareceive_details_screen_frag, container, false);       
         
        return mView;
    }

	public void displayScreen(long rowId) {
		
		// Only looked up once; after that the cached activity is used even if getActivity would
		// return another one.
		if(mActivity == null)
			mActivity = this.getActivity();

		// A null result is allowed here and is handled separately for each field below.
		MAReceiveDetailsRow MaReceiveDetailsRow = MAReceiveDAO.getMAReceiveDetailsRow(rowId, null, null);
		
		((TextView)mActivity.findViewById(R.id.tv1)).setText(AppPreferences.getTranslation("Row Id:"));
	    EditText et1 = ((EditText)mActivity.findViewById(R.id.EditText1));		
	    // With a null row this clears the field; with a row it shows the message id as returned by
	    // the row.
	    et1.setText((MaReceiveDetailsRow != null ) ? MaReceiveDetailsRow.getMAReceiveMessageId() : "");
	    // The same order, set text then lock, repeats for all seven pairs so a redraw can
	    // overwrite a field before it is locked again.
	    setEditTextState(et1);
	    
	    ((TextView)mActivity.findViewById(R.id.tv2)).setText(AppPreferences.getTranslation("Deletion Date:"));
	    EditText et2 = ((EditText)mActivity.findViewById(R.id.EditText2));
	    et2.setText((MaReceiveDetailsRow != null ) ? MaReceiveDetailsRow.getMAReceiveDeletionDate() : "");
	    setEditTextState(et2);
	    
	    ((TextView)mActivity.findViewById(R.id.tv3)).setText(AppPreferences.getTranslation("Mutation Date:"));
	    EditText et3 = ((EditText)mActivity.findViewById(R.id.EditText3));
	    et3.setText((MaReceiveDetailsRow != null ) ? MaReceiveDetailsRow.getMAReceiveMutationDate() : "");
	    setEditTextState(et3);
	    
	    ((TextView)mActivity.findViewById(R.id.tv4)).setText(AppPreferences.getTranslation("Date:"));
	    EditText et4 = ((EditText)mActivity.findViewById(R.id.EditText4));
	    et4.setText((MaReceiveDetailsRow != null ) ? MaReceiveDetailsRow.getMAReceiveDate() : "");
	    setEditTextState(et4);
	    
	    ((TextView)mActivity.findViewById(R.id.tv5)).setText(AppPreferences.getTranslation("Message:"));
	    EditText et5 = ((EditText)mActivity.findViewById(R.id.EditText5));
	    et5.setText((MaReceiveDetailsRow != null ) ? MaReceiveDetailsRow.getMAReceiveMessage() : "");
	    setEditTextState(et5);
	    
	    ((TextView)mActivity.findViewById(R.id.tv6)).setText(AppPreferences.getTranslation("Response:"));
	    EditText et6 = ((EditText)mActivity.findViewById(R.id.EditText6));
	    et6.setText((MaReceiveDetailsRow != null ) ? MaReceiveDetailsRow.getMAReceiveResponse() : "");
	    setEditTextState(et6);
	    
	    ((TextView)mActivity.findViewById(R.id.tv7)).setText(AppPreferences.getTranslation("Response Date:"));
	    EditText et7 = ((EditText)mActivity.findViewById(R.id.EditText7));
	    et7.setText((MaReceiveDetailsRow != null ) ? MaReceiveDetailsRow.getMAReceiveResponseDate() : "");
	    setEditTextState(et7);
	}
	

	/**
	 * Makes the EditText read-only so it cannot be edited.
	 */
	private void setEditTextState(EditText editText)
	{
		// Disabling stops input. Clearing selection, clicks and focus also keeps the field from
		// taking focus or highlighting, while its text stays visible.
		editText.setEnabled(false);
		editText.setSelected(false);
		editText.setClickable(false);
		editText.setFocusable(false);
	}
}
