/*
 * Confirmation dialog for deleting one row, identified by a table name and a row id. Yes calls
 * DeleteTableRow, which deletes the row locally, queues an update message for the server and
 * starts the upload. It then asks the parent IOnUserAction to close the dialog, passing the row id
 * and table name. No and the close button share callCloseDialog, which only requests closing.
 * Arguments live in the fragment's Bundle, and the parent comes from newInstance or from an
 * attaching context that implements IOnUserAction.
 */
package com.dalnolia.app.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.dao.DateOp;
import com.dalnolia.app.dao.MaSendOp;
import com.dalnolia.app.dao.UsedItemOp;
import com.dalnolia.app.gui.interfaces.IOnUserAction;
import com.dalnolia.app.messages.MASendDAO;
import com.dalnolia.app.tasks.MASendAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DialogDeleteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DialogDeleteFragment extends Fragment {
    /**
     * Bundle keys for the three arguments read back in onCreateView.
     */
    private static final String ARG_ROW_ID = "rowId";
    private static final String ARG_TABLE_NAME = "tableName";
    private static final String ARG_MESSAGE = "message";

    /**
     * Set by newInstance; onAttach replaces it when the host context implements IOnUserAction, so
     * the host takes precedence over the passed controller.
     */
    WeakReference<IOnUserAction> mParentController = new WeakReference<>(null);

    /**
     * The defaults are row id 0 and empty table name and message, so every key is present before
     * newInstance overwrites them.
     */
    public DialogDeleteFragment() {
        // Required empty public constructor
        Bundle args = new Bundle();
        args.putLong(ARG_ROW_ID, 0);
        args.putString(ARG_TABLE_NAME, "");
        args.putString(ARG_MESSAGE, "");
        setArguments(args);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DialogDeleteFragment.
     */
    public static DialogDeleteFragment newInstance(long rowId, String tableName, String message, IOnUserAction ParentController) {
        DialogDeleteFragment fragment = new DialogDeleteFragment();
        fragment.mParentController = new WeakReference<>(ParentController);

        Bundle args = fragment.getArguments();
        args.putLong(ARG_ROW_ID, rowId);
        args.putString(ARG_TABLE_NAME, tableName);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IOnUserAction) {
            mParentController = new WeakReference<>((IOnUserAction) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String tableName = (String) (getArguments().get(ARG_TABLE_NAME));
        // Unboxes the stored Long; a row id that was never set is the default 0.
        final long rowId = (long) getArguments().get(ARG_ROW_ID);
        final String message = (String) (getArguments().get(ARG_MESSAGE));
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.app_fragment_delete_warning, container, false);

        final TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        // The translation key comes from the table name with spaces turned into underscores, so
        // "Used Items" becomes "App_DeleteDialogTitle_Used_Items", with "Delete Used Items" as the
        // fallback title.
        final String tableNameKey = "App_DeleteDialogTitle_" + tableName.replace(' ','_');
        final String translation = AppPreferences.getTranslation(tableNameKey, "Delete " + tableName);
        tvTitle.setText(translation);
        final TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        // The message is shown exactly as passed, with no translation lookup.
        tvMessage.setText(message);

        final Button btnYes = (Button) view.findViewById(R.id.btnYes);
        btnYes.setText(AppPreferences.getTranslation(R.string.App_DeleteDialogButton_Yes));
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is deleted before the parent is looked up, so the deletion happens even
                // when no parent remains to be notified.
                DeleteTableRow(tableName, rowId);

                IOnUserAction parent = mParentController.get();
                if (parent != null) {
                    final Bundle bundle = new Bundle();
                    bundle.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
                    // The close request carries OpenDeleteDialog as the callback, plus the row id
                    // and the table name as Origin, which lets the receiver identify the deleted
                    // row.
                    bundle.putString(MainOverlayFragment.OverlayBundleKeys.Callback.toString(), MainOverlayFragment.OverlayActionTypes.OpenDeleteDialog.toString());
                    bundle.putLong(MainOverlayFragment.OverlayBundleKeys.RowId.toString(), rowId);
                    bundle.putString(MainOverlayFragment.OverlayBundleKeys.Origin.toString(), tableName);
                    parent.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, bundle);
                }
            }
        });

        final Button btnNo = (Button) view.findViewById(R.id.btnNo);
        btnNo.setText(AppPreferences.getTranslation(R.string.App_DeleteDialogButton_No));
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callCloseDialog();
            }
        });

        final View btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callCloseDialog();
            }
        });

        return view;
    }

    /**
     * Dispatches on the exact, case-sensitive table name. Only "Used Items" has a branch, so any
     * other name deletes nothing and queues nothing.
     */
    private void DeleteTableRow(String tableName, long rowId) {
        // List on changes for the server
        List<String> updateTableChangesList = new ArrayList<>();
        // Delete row
        switch(tableName) {
            case "Used Items":
                UsedItemOp.deleteUsedItemRowLocal(rowId);
                // Each deleted row adds one change entry, stamped with the current time.
                updateTableChangesList.add(UsedItemOp.composeUsedItemTableUpdateMessage(rowId, Calendar.getInstance().getTime()));
                break;
        }

        // The server is contacted only when at least one change was recorded.
        if(updateTableChangesList.size() > 0){
            // Put the data on the sendList to update server.
            Date currentDate = new Date();
            // One Date serves as both the message timestamp and the queued row's time, so the two
            // match.
            String TimestampString = DateOp.toXmlString(currentDate);
            String changeMessage = MASendDAO.composeUpdateTableMessage(TimestampString, updateTableChangesList, null);
            // The message is queued before the upload task starts, so the task finds it waiting.
            MaSendOp.insertMASendRow(changeMessage, currentDate); // Add changes to server's sendList.
            MASendAsyncTask.startMASendAsyncTask(false); // Start upload of the changes.
        }
    }

    /**
     * Sends a plain close request without a callback or row data, and does nothing when the parent
     * is gone.
     */
    private void callCloseDialog() {
        IOnUserAction parent = mParentController.get();
        if (parent != null) {
            final Bundle bundle = new Bundle();
            bundle.putString(MainOverlayFragment.OverlayBundleKeys.OverlayActionType.toString(), MainOverlayFragment.OverlayActionTypes.CloseDialog.toString());
            parent.onUserActionExecuted(IOnUserAction.UserActionType.UserClick, bundle);
        }
    }

}
