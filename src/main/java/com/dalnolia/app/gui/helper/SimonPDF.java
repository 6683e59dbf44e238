/*
 * Downloads a work order PDF from a REST service, writes it to one fixed file in the config
 * folder, and opens it in an external viewer. load() checks connectivity and the work order row,
 * shows a cancellable loading dialog, starts a GET task with this object as its observer, and
 * posts a timeout. The task reports back through the observer callbacks: post-processing turns the
 * JSON byte list into the file, and the finished callback checks the status and opens the file if
 * it exists. Every exit of the finished and failed callbacks dismisses the loading dialog. The
 * parent fragment and loading dialog are held weakly, so each UI step is skipped once they are
 * gone.
 */
package com.dalnolia.app.gui.helper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.common.DeviceFeatureManager;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.RuntimeSettingOp;
import com.dalnolia.app.dao.WorkOrderOp;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentResult;
import com.dalnolia.app.gui.dialogs.DialogAlertFragmentSize;
import com.dalnolia.app.gui.dialogs.DialogFragmentListener;
import com.dalnolia.app.gui.fragments.DialogProgressFragment;
import com.dalnolia.app.tasks.IAsyncTaskObserver;
import com.dalnolia.app.tasks.SimonRestAsyncTask;
import com.dalnolia.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimonPDF implements IAsyncTaskObserver
{
    /**
     * Appended to the config folder path, so every download overwrites the same file and the
     * finished callback can find it again without passing the path around.
     */
    private final static String WORKORDER_PDF_STORAGE_PATH = "/TmpDigitalPresentation.pdf";
    /**
     * Used only to look up the work order row; the URL carries that row's id, not this value.
     */
    private long mPlanningId;
    /**
     * Kept so the timeout runnable and the loading dialog's cancel button can cancel the running
     * request; stays null until load() starts one.
     */
    private SimonRestAsyncTask mSimonRestAsyncTask = null;

    /**
     * Weak so a pending task or timeout does not keep the fragment alive; every dialog or activity
     * launch checks it for null first.
     */
    WeakReference<Fragment> mParentFragmentController;
    /**
     * Assigned only in showLoadingDialog() when a parent fragment exists.
     */
    WeakReference<DialogAlertFragment> mPDFLoadingDialog;

    public SimonPDF(long planningId, Fragment parentFragmentController)
    {
        mParentFragmentController = new WeakReference<>(parentFragmentController);
        mPlanningId = planningId;
    }

    @Override
    public void onAsyncTaskFinished(String taskId, Object... result)
    {
        // No payload means nothing to check or open, so only the loading dialog is closed.
        if(result == null || result.length == 0)
        {
            hideLoadingDialog();
            return;
        }

        String response = "";
        try
        {
            response = result[0].toString();
            // A status of 0 marks a failed request; the cast also throws when the result is not a
            // JSONObject, which lands in the catch below.
            if(((JSONObject) result[0]).getInt("status") == 0)
            {
                LogHelper.LogError("Pdf rest response returns false. Raw response: " + response);
                hideLoadingDialog();
                return;
            }
        }
        catch (Exception ex)
        {
            LogHelper.LogError("Error reading rest response data when async is finished. Raw response: " +
                    response, ex);
            hideLoadingDialog();
            return;
        }

        // The file exists only if post-processing wrote it; on a write error that step deletes it,
        // so a failed write never reopens a stale PDF from an earlier run.
        File pdf = new File(ConfigFileUtils.getConfigFolder() + WORKORDER_PDF_STORAGE_PATH);
        if(pdf.exists())
            show(pdf);

        hideLoadingDialog();
    }

    public void onAsyncTaskBackgroundPostProcessing(String taskId, Object... result)
    {
        // Kept outside the try so the raw text can be logged whichever step fails.
        String response = "";
        try
        {
            response = result[0].toString();
            JSONObject data = ((JSONObject) result[0]);
            // The PDF arrives as a JSON array of integers, one per byte.
            JSONArray pdfByteList = data.getJSONArray("data");

            byte[] pdfByteArray = new byte[pdfByteList.length()];
            // Each integer is narrowed to a byte, so a value like 200 becomes -56; values already
            // in -128..127 pass unchanged. A non-integer entry throws a ClassCastException and
            // ends in the outer catch.
            for(int index = 0; index < pdfByteList.length(); ++index)
                pdfByteArray[index] = (byte) ((Integer) pdfByteList.get(index)).intValue();

            // When the setting is off, the array holds Base64 text rather than raw PDF bytes, so
            // it is turned into a string and decoded; with the setting on, the bytes are written
            // as they are. load() uses the same setting to pick the endpoint.
            if(!RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.HtmlAccordingSimon2, false))
                pdfByteArray = Base64.decode(new String(pdfByteArray));

            FileOutputStream pdfWriter = null;
            try
            {
                File pdfFile = new File(ConfigFileUtils.getConfigFolder() + WORKORDER_PDF_STORAGE_PATH);
                pdfWriter = new FileOutputStream(pdfFile);
                pdfWriter.write(pdfByteArray);
            }
            catch (Exception ex)
            {
                LogHelper.LogError("Problem when converting byte[] to File. Raw response: "
                        + response, ex);
                // Removes a partly written file so the finished callback will not open it.
                new File(ConfigFileUtils.getConfigFolder() + WORKORDER_PDF_STORAGE_PATH).delete();
                notifyPDFAsyncTaskFailed();
            }
            finally
            {
                // Runs on success and on failure; if the stream was never opened there is nothing
                // to close, and an error from close() reaches the outer catch.
                if(pdfWriter != null)
                    pdfWriter.close();
            }
        }
        catch (Exception ex)
        {
            LogHelper.LogError("Error reading rest response data. Raw response: " +
                    response, ex);
            // Same cleanup as the inner catch, for errors in parsing or decoding before any file
            // was opened.
            new File(ConfigFileUtils.getConfigFolder() + WORKORDER_PDF_STORAGE_PATH).delete();
            notifyPDFAsyncTaskFailed();
        }
    }

    public void onAsyncTaskProgress(String taskId, String progress)
    {

    }

    /**
     * The loading dialog is dismissed after the failure alert is queued, so the user is left
     * seeing the alert.
     */
    public void onAsyncTaskFailed(String taskId, String errorMessage)
    {
        LogHelper.LogError("Error in onAsyncTaskFailed. Message: " + errorMessage);
        notifyPDFAsyncTaskFailed();

        hideLoadingDialog();
    }

    /**
     * Entry point for a download: with no connection it shows an alert and returns; with no valid
     * row it returns without any dialog.
     */
    public void load()
    {
        String ipAddress = AppPreferences.getLocalIpAddress();
        // A null address or the literal "Unavailable" counts as offline, as does the device
        // feature check.
        if(!DeviceFeatureManager.isConnected() || ipAddress == null || ipAddress.equals("Unavailable"))
        {
            DialogAlertFragment noInternetDialog = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener()
            {
                @Override
                public boolean onDismissDialogFragment(DialogFragment dialog, Bundle result)
                {
                    return true;
                }

                @Override
                public void onDialogViewCreated(DialogFragment dialog)
                {
                    // Shows a title, message and one close button; the custom layout and negative
                    // button are hidden.
                    final DialogAlertFragment noInternetDialog = (DialogAlertFragment)dialog;
                    noInternetDialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFNoInternetDialogTitle));
                    noInternetDialog.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFMessageNoInternet));
                    noInternetDialog.getCustomDialogLayout().setVisibility(View.GONE);
                    noInternetDialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFButtonClose));
                    noInternetDialog.getDialogNegativeButton().setVisibility(View.GONE);
                }
            });

            Fragment parent = mParentFragmentController.get();
            if(parent != null)
                noInternetDialog.show(parent.getChildFragmentManager(), DialogAlertFragment.class.getName());

            return;
        }

        WorkOrderOp.RowData row = WorkOrderOp.getRow(mPlanningId);
        // A missing row or a row id of 0 or less skips the request.
        if(row != null && row.getRowId() > 0)
        {
            // Shown before the task starts so that the cancel button and the timeout always have a
            // dialog to dismiss.
            showLoadingDialog();
            // The setting picks between the two PDF endpoints, matching how post-processing later
            // decodes the payload.
            if(RuntimeSettingOp.getYesNoValue(RuntimeSettingOp.RuntimeSettingKeys.HtmlAccordingSimon2, false))
                mSimonRestAsyncTask = SimonRestAsyncTask.executeGET("/workorder/" + row.getRowId() + "/pdf", this);
            else
                mSimonRestAsyncTask = SimonRestAsyncTask.executeGET("/workorder/" + row.getRowId() + "/digitalpresentation/pdf", this);
            //Set timeout for loading pdf to prevent the infinite loading dialog
            int pdfTimeout = AppContext.getContext().getResources().getInteger(R.integer.app_pdf_max_seconds);
            // The runnable holds this helper weakly; if it has been collected by the time the
            // delay ends, the check is dropped.
            final WeakReference<SimonPDF> simonPDF = new WeakReference<>(this);
            // The delay is the resource value in seconds times 1000; for example, 30 gives 30000
            // ms.
            AppContext.getUIHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    SimonPDF pdf = simonPDF.get();
                    if(pdf == null)
                        return;

                    if(pdf.mSimonRestAsyncTask != null)
                    {
                        // A task that has already finished is left alone, because the finished
                        // callback has already handled the dialog and the result.
                        if(pdf.mSimonRestAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
                        {
                            // cancel(true) also requests an interrupt of the running work; the
                            // failure alert follows.
                            pdf.mSimonRestAsyncTask.cancel(true);
                            pdf.hideLoadingDialog();
                            pdf.notifyPDFAsyncTaskFailed();
                        }
                    }
                    else
                    {
                        // No task was created, so the user is told the load failed instead of
                        // waiting indefinitely.
                        pdf.hideLoadingDialog();
                        pdf.notifyPDFAsyncTaskFailed();
                    }
                }
            }, pdfTimeout * 1000);
        }
    }

    private void show(File pdfFile)
    {
        // The authority string must match a FileProvider declared for the app, or the call cannot
        // build the content URI.
        Uri pdfUri = FileProvider.getUriForFile(AppContext.getContext(), "com.dalnolia.provider", pdfFile);

        Intent openPDFIntent = new Intent(Intent.ACTION_VIEW);
        openPDFIntent.setDataAndType(pdfUri, "application/pdf");
        // Lets the viewer app read the content URI even though the file sits in private app
        // storage.
        openPDFIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            Fragment parent = mParentFragmentController.get();
            if(parent != null)
                parent.startActivity(openPDFIntent);
        }
        catch (ActivityNotFoundException exception)
        {
            // Thrown by startActivity when no installed app handles ACTION_VIEW for the PDF type.
            LogHelper.LogError("There is no PDF reader on this phone", exception);
            notifyPDFReaderNotAvailable();
        }
    }

    private void showLoadingDialog()
    {
        DialogAlertFragment loadingDialog = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener()
        {
            @Override
            public boolean onDismissDialogFragment(DialogFragment dialog, Bundle result)
            {
                // Only a dismissal carrying a button result is handled; other dismissals just
                // close the dialog.
                if(result != null && result.containsKey(DialogAlertFragmentResult.getBundleKey()))
                {
                    String dialogButton = result.getString(DialogAlertFragmentResult.getBundleKey(),
                            DialogAlertFragmentResult.Unknown.name());

                    // The positive button is labelled as cancel here, so pressing it closes the
                    // dialog and aborts the request.
                    if(DialogAlertFragmentResult.valueOf(dialogButton) == DialogAlertFragmentResult.Positive)
                    {
                        hideLoadingDialog();
                        if(mSimonRestAsyncTask != null)
                            mSimonRestAsyncTask.cancel(true);
                    }
                }

                return true;
            }

            @Override
            public void onDialogViewCreated(DialogFragment dialog)
            {
                final DialogAlertFragment loadingDialog = (DialogAlertFragment)dialog;
                loadingDialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFProgressDialogTitle));
                // The standard body is hidden and a progress fragment is placed in the custom body
                // area below.
                loadingDialog.getDialogBody().setVisibility(View.GONE);
                loadingDialog.getCustomDialogLayout().setBackgroundColor(Color.TRANSPARENT);
                loadingDialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFButtonCancel));
                loadingDialog.getDialogNegativeButton().setVisibility(View.GONE);

                String loadingTitle = AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFMessageDownload);
                String loadingBody = AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFMessageSlowConnection);

                FragmentTransaction fragmentTransaction = loadingDialog.getChildFragmentManager().beginTransaction();
                DialogProgressFragment fragment = DialogProgressFragment.newInstance(loadingTitle, loadingBody);
                // replace() with a fixed tag keeps a single progress fragment in the container.
                fragmentTransaction.replace(loadingDialog.getCustomDialogBody().getId(), fragment, DialogProgressFragment.class.getName());
                fragmentTransaction.commit();
            }
        });

        Fragment parent = mParentFragmentController.get();
        if(parent != null)
        {
            // Unlike the alert dialogs, which use the child fragment manager, this one is shown
            // through the parent's own fragment manager.
            loadingDialog.show(parent.getFragmentManager(), DialogAlertFragment.class.getSimpleName());
            mPDFLoadingDialog = new WeakReference<>(loadingDialog);
        }
    }

    private void hideLoadingDialog()
    {
        // Reads the weak reference set by showLoadingDialog(); a dialog that has already been
        // collected is skipped.
        DialogAlertFragment dialog = mPDFLoadingDialog.get();
        if(dialog != null)
            dialog.dismiss();
    }

    /**
     * Shows a one-button alert on the parent fragment; it is used for timeouts, task failures and
     * write or parse errors.
     */
    private void notifyPDFAsyncTaskFailed()
    {
        DialogAlertFragment asyncFailedDialog = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener()
        {
            @Override
            public boolean onDismissDialogFragment(DialogFragment dialog, Bundle result)
            {
                return true;
            }

            @Override
            public void onDialogViewCreated(DialogFragment dialog)
            {
                final DialogAlertFragment asyncFailedDialog = (DialogAlertFragment)dialog;
                asyncFailedDialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFLoadFailedDialogTitle));
                asyncFailedDialog.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFMessageLoadPDFFailed));
                asyncFailedDialog.getCustomDialogLayout().setVisibility(View.GONE);
                asyncFailedDialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFButtonClose));
                asyncFailedDialog.getDialogNegativeButton().setVisibility(View.GONE);
            }
        });

        Fragment parent = mParentFragmentController.get();
        if(parent != null)
            asyncFailedDialog.show(parent.getChildFragmentManager(), DialogAlertFragment.class.getName());
    }

    /**
     * Like the failure alert, but it has retry and close buttons.
     */
    private void notifyPDFFailedAuthentication()
    {
        DialogAlertFragment asyncRetryFailedDialog = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener()
        {
            @Override
            public boolean onDismissDialogFragment(DialogFragment dialog, Bundle result)
            {
                if(result != null && result.containsKey(DialogAlertFragmentResult.getBundleKey()))
                {
                    String dialogButton = result.getString(DialogAlertFragmentResult.getBundleKey(),
                            DialogAlertFragmentResult.Unknown.name());

                    // A positive result (retry) restarts the whole sequence, including the
                    // connectivity check and a new loading dialog.
                    if(DialogAlertFragmentResult.valueOf(dialogButton) == DialogAlertFragmentResult.Positive)
                    {
                        load();
                    }
                }

                return true;
            }

            @Override
            public void onDialogViewCreated(DialogFragment dialog)
            {
                final DialogAlertFragment asyncRetryFailedDialog = (DialogAlertFragment)dialog;
                asyncRetryFailedDialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFLoadFailedDialogTitle));
                asyncRetryFailedDialog.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFMessageFailedAuthentication));
                asyncRetryFailedDialog.getCustomDialogLayout().setVisibility(View.GONE);
                asyncRetryFailedDialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFButtonRetry));
                asyncRetryFailedDialog.getDialogNegativeButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFButtonClose));
            }
        });

        Fragment parent = mParentFragmentController.get();
        if(parent != null)
            asyncRetryFailedDialog.show(parent.getChildFragmentManager(), DialogAlertFragment.class.getName());
    }

    /**
     * Called from show() when no viewer is installed; the downloaded file is left in place.
     */
    private void notifyPDFReaderNotAvailable()
    {
        DialogAlertFragment readerUnavailableDialog = DialogAlertFragment.newInstance(DialogAlertFragmentSize.Small, new DialogFragmentListener()
        {
            @Override
            public boolean onDismissDialogFragment(DialogFragment dialog, Bundle result)
            {
                return true;
            }

            @Override
            public void onDialogViewCreated(DialogFragment dialog)
            {
                final DialogAlertFragment readerUnavailableDialog = (DialogAlertFragment)dialog;
                readerUnavailableDialog.getDialogTitle().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFNoReaderDialogTitle));
                readerUnavailableDialog.getDialogMessage().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFMessageNoPDFReader));
                readerUnavailableDialog.getCustomDialogLayout().setVisibility(View.GONE);
                readerUnavailableDialog.getDialogPositiveButton().setText(AppPreferences.getTranslation(R.string.App_WorkOrderFragment_PDFButtonClose));
                readerUnavailableDialog.getDialogNegativeButton().setVisibility(View.GONE);
            }
        });

        Fragment parent = mParentFragmentController.get();
        if(parent != null)
            readerUnavailableDialog.show(parent.getChildFragmentManager(), DialogAlertFragment.class.getName());
    }
}
