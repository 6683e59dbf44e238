/*
 * Writes the attachment file of row 1 into the config folder's Attachments directory and opens the
 * attachments screen for WorkOrder 1 and Location 1. It then clicks that row's button twice. While
 * the file exists, a chooser wraps a VIEW intent for a registered viewer, and the deletion date
 * keeps its 1900 year. Once the file is deleted, a dialog shows and the deletion date is no longer
 * a 1900 one.
 */
package com.dalnolia.simon.gui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import com.dalnolia.R;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.dao.AttachmentsOp;
import com.dalnolia.app.dao.RowIdOp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import stubs.backoffice.BackOffice;

import static com.dalnolia.simon.gui.activities.OldInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The work order's attachment opens in a viewer; once its file is gone it gets a deletion date. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsActivityTest {
    private BackOffice bo;

    @After
    public void stop() { if (bo != null) bo.stop(); }

    @Test
    public void attachmentOpensOrIsMarkedMissing() throws Exception {
        bo = begin(1);
        AttachmentsOp.RowData row = AttachmentsOp.getRow(1);
        // on a device both lie on the one external storage; Robolectric gives two folders
        ShadowEnvironment.setExternalStorageDirectory(ConfigFileUtils.getConfigFolder().getParentFile().toPath());
        File dir = new File(ConfigFileUtils.getConfigFolder(), "Attachments");
        dir.mkdirs();
        // The name on disk is the row's data value, so the screen finds the file under the name it
        // reads from the database.
        File stored = new File(dir, row.getData());
        try (FileOutputStream out = new FileOutputStream(stored)) { out.write("Oven 1: replace seal".getBytes()); }
        // The screen reads its owners from the "DataOwners" extra, keyed by table name with the
        // row id as value.
        HashMap<String, Long> owners = new HashMap<>();
        owners.put("WorkOrder", 1L);
        owners.put("Location", 1L);
        AttachmentsActivity a = open(AttachmentsActivity.class, "DataOwners", owners);
        ListView list = ((AttachmentsFragmentList) a.getSupportFragmentManager().findFragmentById(R.id.fragAttachmentsList)).getListView();
        settle(300);
        // Two attachments belong to these owners. The test does not rely on their order, so the
        // loop below finds the position of row id 1.
        assertEquals(2, list.getCount());
        int at = 0;
        while (((RowIdOp.RowData) list.getItemAtPosition(at)).getRowId() != 1) at++;

        // a viewer app is installed for the file
        Intent view = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(a, "com.dalnolia.provider", new File(dir, "notes.txt")));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "example.viewer";
        viewer.activityInfo.name = "Viewer";
        // Robolectric resolves an intent only if it equals the one registered here. That is why
        // the URI is built through the same FileProvider authority and file the screen uses.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(view, viewer);
        list.getChildAt(at).findViewById(R.id.attachmentButton).performClick();
        // The screen starts a chooser, and the VIEW intent it wraps travels in EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent opened = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getData().toString().endsWith("notes.txt"));
        // Opening an existing file leaves the deletion date in the year 1900.
        assertEquals("1900", AttachmentsOp.getRow(1).getDeletionDate().substring(0, 4));

        // With the stored file gone, the same click shows a dialog and stamps the row with a
        // deletion date.
        assertTrue(stored.delete());
        list.getChildAt(at).findViewById(R.id.attachmentButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AttachmentsOp.getRow(1).getDeletionDate().startsWith("1900"));
    }
}
