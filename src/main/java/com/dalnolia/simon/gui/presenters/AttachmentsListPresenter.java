/*
 * Shows one attachment row in a list and opens that attachment when its button is tapped. loadView
 * inflates the row layout and keeps its child views and the Context, and dataBind does nothing
 * until loadView has run. dataBind looks up the attachment by row id, picks an icon from the file
 * extension, and fills in the name, description and selection marker. The looked-up row and the
 * Context are shared with the click listener. The listener copies the stored file to a file named
 * after the display name, offers it to viewer apps through a FileProvider URI, and otherwise shows
 * a warning dialog.
 */
package com.dalnolia.simon.gui.presenters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.common.LogHelper;
import com.dalnolia.app.dao.AttachmentsOp;
import com.dalnolia.app.dao.RowIdOp;
import com.dalnolia.gui.services.AutoLogoffService;
import com.dalnolia.simon.gui.activities.AttachmentsActivity;
import com.dalnolia.util.CustomAlertDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;

public class AttachmentsListPresenter implements IListViewPresenter {

    /**
     * Child views of the inflated row; all are null until loadView runs.
     */
    private View mRowView = null;
    private TextView mFileName = null;
    private TextView mDescription = null;
    private ImageView mSelectedIV = null;
    private ImageButton mAttachmentButton = null;

    /**
     * Context passed to loadView; it is used for resources, the package manager and dialogs, and
     * it is cast to Activity when a viewer is launched.
     */
    private Context ctx = null;

    /**
     * Attachment row loaded by the latest dataBind and read by the click listener, so a tap always
     * acts on the last bound record.
     */
    private AttachmentsOp.RowData row = null;

    /**
     * Lets list code create one presenter per row view without knowing the concrete class.
     */
    public static class Factory implements IListViewPresenterFactory {
        public IListViewPresenter newInstance() {
            return new AttachmentsListPresenter();
        }
    }

    /**
     * Opens the bound attachment: it copies the stored file, checks for a viewer, and then either
     * launches a chooser or warns the user.
     */
    private final View.OnClickListener mAttachmentClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Runs on every click, even when the row is missing or new and nothing else happens.
            AutoLogoffService.setTouchTimestamp();
            // New rows and unbound presenters are ignored.
            if ((row != null) && (!row.getIsNew())) {
                // The stored file is named by row.getData(), and its copy gets row.getFileName(),
                // so a viewer sees the user-facing name and extension. Both live in the same
                // Attachments folder.
                File attachedFile = new File(ConfigFileUtils.getConfigFolder() + "/" + "Attachments/" + row.getData());
                File copiedFile = new File(ConfigFileUtils.getConfigFolder() + "/" + "Attachments", row.getFileName());

                // Any earlier copy is removed first. If the stored file is missing or the copy
                // fails, copiedFile then does not exist and the missing-file branch below runs.
                if (copiedFile.exists()) {
                    copiedFile.delete();
                }

                if (attachedFile.exists()) {
                    FileChannel src = null;
                    FileChannel dst = null;

                    try {
                        src = new FileInputStream(attachedFile).getChannel();
                        dst = new FileOutputStream(copiedFile).getChannel();
                        // Copies the whole file in one transferTo call, from offset 0 to the
                        // source size.
                        src.transferTo(0, src.size(), dst);
                        src.close();
                        dst.close();
                    } catch (IOException ioe) {
                        LogHelper.LogError("Attachments copy to original name failed.", ioe);
                    } finally {
                        // Both channels are closed again here in case an exception skipped the
                        // closes above; errors while closing are ignored.
                        try {
                            if (src != null && src.isOpen())
                                src.close();
                        } catch (Exception e) {
                        }

                        try {
                            if (dst != null && dst.isOpen())
                                dst.close();
                        } catch (Exception e) {
                        }
                    }
                }
                // The copy exists only if the stored file was there and the copy was at least
                // created.
                if (copiedFile.exists()) {
                    Uri path = FileProvider.getUriForFile(ctx, "com.dalnolia.provider", copiedFile);

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, path);
                    // Lets the chosen app read the content URI without access to the app's private
                    // folder.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent intentMore = Intent.createChooser(intent, AppPreferences.getTranslation("Open File"));
                    // Stores the stored and display names of the opened attachment in static
                    // fields of AttachmentsActivity before the viewer starts.
                    AttachmentsActivity.encryptedFileName = row.getData();
                    AttachmentsActivity.fileName = row.getFileName();
                    boolean showMessage = true;
                    // Checks for a matching default activity before launching, because the chooser
                    // alone would not tell the code that none exists.
                    List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (list != null && list.size() > 0) {
                        // Warning stays off only if the launch succeeds. If
                        // ActivityNotFoundException is thrown, the warning dialog is shown and the
                        // copy is kept.
                        try {
                            ((Activity) ctx).startActivityForResult(intentMore, 1);
                            showMessage = false;
                        } catch (ActivityNotFoundException ex) {
                        }
                    } else {
                        // This is the same path as copiedFile. The copy is removed when no app
                        // can view it.
                        File decryptedFile = new File(ConfigFileUtils.getConfigFolder() + "/" + "Attachments/" + row.getFileName());

                        if (decryptedFile.exists()) {
                            decryptedFile.delete();
                        }
                    }
                    // Reached when no viewer matched or the launch failed.
                    if (showMessage) {
                        CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(ctx);
                        alert.setMessage(AppPreferences.getTranslation("Unable to open this file, make sure you have an application installed that can open it."));
                        alert.setTitle(AppPreferences.getTranslation("Warning"));
                        alert.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alert.show();
                    }
                } else {
                    // A missing stored file sets a deletion date on the attachment row before the
                    // user is told to request it again.
                    AttachmentsOp.setDeletionDate(row.getRowId());
                    CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(ctx);
                    alert.setMessage(AppPreferences.getTranslation("File was missing or corrupt. Ask your BackOffice program to add the attachment again."));
                    alert.setTitle(AppPreferences.getTranslation("Warning"));
                    alert.setNegativeButton(AppPreferences.getTranslation("Close"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                }
            }
        }
    };

    /**
     * Recognised extensions. Lookup in dataBind uses the constant names through valueOf, not the
     * text returned by toString.
     */
    public static enum FileType {
        DOC(".doc"),
        DOCX(".docx"),
        XLS(".xls"),
        XLSX(".xlsx"),
        TXT(".txt"),
        JPG(".jpg"),
        PDF(".pdf"),
        PNG(".png"),
        ZIP(".zip"),
        JPEG(".jpeg"),
        UNKNOWN("unknown");

        private final String text;


        FileType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * Must run before dataBind. It inflates with no parent and caches the child views for reuse
     * across bindings.
     */
    public View loadView(Context context) {
        ctx = context;
        mRowView = LayoutInflater.from(context).inflate(R.layout.attachments_screen_list, null);

        mFileName = (TextView) mRowView.findViewById(R.id.fileName);
        mDescription = (TextView) mRowView.findViewById(R.id.description);
        mSelectedIV = (ImageView) mRowView.findViewById(R.id.selectedImage);
        mAttachmentButton = (ImageButton) mRowView.findViewById(R.id.attachmentButton);

        return mRowView;
    }

    /**
     * A null record hides the row. Otherwise the attachment is reloaded by row id, and a row that
     * cannot be found is also hidden.
     */
    public void dataBind(RowIdOp.RowData record, Boolean selected) {

        if (mRowView == null)
            return;

        if (record == null) {
            mRowView.setVisibility(View.INVISIBLE);
        } else {
            row = AttachmentsOp.getRow(record.getRowId());
            if (row != null) {
                mAttachmentButton.setOnClickListener(mAttachmentClickListener);
                mAttachmentButton.setFocusable(false);
                mAttachmentButton.setFocusableInTouchMode(false);

                FileType fileExtention;

                // Takes the text after the last dot and upper-cases it. For example, "Report.pdf"
                // gives "PDF" and so FileType.PDF, while "notes" has no dot, so lastIndexOf gives
                // -1, the whole name "NOTES" is used, valueOf throws and the result is UNKNOWN.
                try {
                    fileExtention = FileType.valueOf(row.getFileName().substring(row.getFileName().lastIndexOf(".") + 1).toUpperCase(Locale.ROOT));
                } catch (Exception exception) {
                    fileExtention = FileType.UNKNOWN;
                }

                // Word, Excel, text, image, PDF and zip types each have their own icon, with
                // images shared by JPG, JPEG and PNG. Anything else gets the generic attachments
                // icon.
                switch (fileExtention) {
                    case DOC:
                        mAttachmentButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.attachments_word));
                        break;
                    case DOCX:
                        mAttachmentButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.attachments_word));
                        break;
                    case XLS:
                        mAttachmentButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.attachments_excel));
                        break;
                    case XLSX:
                        mAttachmentButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.attachments_excel));
                        break;
                    case TXT:
                        mAttachmentButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.attachments_text));
                        break;
                    case JPG:
                        mAttachmentButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.attachments_image));
                        break;
                    case PDF:
                        mAttachmentButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.attachments_pdf));
                        break;
                    case ZIP:
                        mAttachmentButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.attachments_zip));
                        break;
                    case PNG:
                        mAttachmentButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.attachments_image));
                        break;
                    case JPEG:
                        mAttachmentButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.attachments_image));
                        break;
                    case UNKNOWN:
                        mAttachmentButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.attachments));
                        break;
                }

                mFileName.setText(row.getFileName());

                // The description is hidden when it is empty or consists of exactly two
                // single-quote characters.
                if (row.getDescription().isEmpty() || row.getDescription().equals("''")) {
                    mDescription.setVisibility(View.GONE);
                } else {
                    mDescription.setText(row.getDescription());
                    mDescription.setVisibility(View.VISIBLE);
                }

                // Only the selected case marks the row view as selected.
                if (selected) {
                    mSelectedIV.setVisibility(View.VISIBLE);
                    mRowView.setSelected(true);
                } else {
                    mSelectedIV.setVisibility(View.INVISIBLE);
                }
            } else {
                mRowView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns the selection marker image inflated by loadView, or null before then.
     */
    public ImageView getSelected() {
        return mSelectedIV;
    }
}
