/*
 * Retained dialog for typing a remark: Save trims the text and hands it to the hosting activity
 * through RemarkSavedListener, while Cancel just closes. Both buttons first refresh the
 * auto-logoff touch timestamp, and both dismiss through mDialog, which onCreate sets to this
 * fragment.
 */
package com.dalnolia.simon.gui.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.gui.services.AutoLogoffService;

public class RemarkFragmentInputDialog extends DialogFragment {
    private DialogFragment mDialog = null;
    private View mView = null;
    private EditText mRemark = null;

    private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /*Save the remark*/
            try {
                AutoLogoffService.setTouchTimestamp();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The host activity must implement RemarkSavedListener or this cast throws
            // ClassCastException; a null activity, as when the fragment is detached, skips the
            // callback but still dismisses.
            RemarkSavedListener activity = (RemarkSavedListener) mDialog.getActivity();
            if (activity != null)
                activity.OnRemarkSaved(mRemark.getText().toString().trim());
            mDialog.dismiss();
        }
    };

    public static RemarkFragmentInputDialog newInstance() {
        return new RemarkFragmentInputDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDialog = this;
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog can be null when the fragment is shown embedded rather than as a dialog,
        // so the title is only set when one exists.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog != null) {
            dialog.setTitle(AppPreferences.getTranslation("Remark"));
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.remark_input_dialog, null);

        Button btn = mView.findViewById(R.id.saveButton);
        btn.setText(AppPreferences.getTranslation("Save"));
        btn.setOnClickListener(mSaveClickListener);

        btn = mView.findViewById(R.id.closeButton);
        btn.setText(AppPreferences.getTranslation("Cancel"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AutoLogoffService.setTouchTimestamp();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mDialog.dismiss();
            }
        });

        mRemark = mView.findViewById(R.id.remarkEditText);

        return mView;
    }

    @Override
    public void onDestroyView() {
        // DialogFragment registers itself as its dialog's dismiss listener; clearing that on a
        // retained instance keeps the dialog's teardown during a configuration change from
        // dismissing and removing this fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    public interface RemarkSavedListener {
        public void OnRemarkSaved(String remark);
    }
}
