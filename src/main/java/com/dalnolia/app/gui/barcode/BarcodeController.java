package com.dalnolia.app.gui.barcode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;

/**
 * Stand-in for the device's barcode scanner: the reader it opens is a dialog where a code is
 * typed, and OK hands the code to the listener as if it had been scanned. It decodes nothing.
 */
public class BarcodeController {

    public interface BarcodeListener {
        /** Returns true to keep reading; false stops reading until resumeReader. */
        boolean onScanned(String... barcodes);
    }

    private ReaderDialog mReader = null;

    public void openReader(FragmentManager fragmentManager, BarcodeListener listener) {
        closeReader();
        mReader = new ReaderDialog();
        mReader.mController = this;
        mReader.mListener = listener;
        mReader.show(fragmentManager, ReaderDialog.class.getName());
    }

    /** Safe to call when no reader is open, also after the state was saved. */
    public void closeReader() {
        ReaderDialog reader = mReader;
        mReader = null;
        // A reader not yet attached dismisses itself in onStart.
        if (reader != null && reader.getFragmentManager() != null) {
            reader.dismissAllowingStateLoss();
        }
    }

    public void pauseReader() {
        setReading(false);
    }

    public void resumeReader() {
        setReading(true);
    }

    private void setReading(boolean reading) {
        if (mReader != null && mReader.mCodeInput != null) {
            mReader.mCodeInput.setEnabled(reading);
            if (reading) {
                mReader.mCodeInput.setText("");
            }
        }
    }

    public static class ReaderDialog extends DialogFragment {
        private BarcodeController mController = null;
        private BarcodeListener mListener = null;
        private EditText mCodeInput = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mCodeInput = new EditText(getActivity());
            mCodeInput.setSingleLine(true);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(AppPreferences.getTranslation(R.string.App_ItemListFragment_ScanBarcodeBtn))
                    .setView(mCodeInput)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // OK must not close the reader by itself: the listener decides.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCodeEntered();
                        }
                    });
                }
            });
            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Closed before it was attached, or recreated without its controller.
            if (mController == null || mController.mReader != this) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (mController != null && mController.mReader == this) {
                mController.mReader = null;
            }
        }

        private void onCodeEntered() {
            String text = mCodeInput.getText().toString().trim();
            if (!mCodeInput.isEnabled() || text.length() == 0) {
                return;
            }
            // Several codes may be typed at once, separated by commas or spaces.
            boolean keepReading = mListener.onScanned(text.split("[,\\s]+"));
            if (mController.mReader == this) {
                mController.setReading(keepReading);
            }
        }
    }
}
