/*
 * Opens planning 1 through OpenWorkOrder without starting work, registers a viewer activity for
 * content-scheme VIEW intents, and moves external storage so that FileProvider can share files
 * under the config folder. Clicking the first attachment must start a chooser whose inner intent
 * points at Attachments/notes.txt, and the copied bytes are compared, including those of another
 * work order's attachment. After the second attachment's stored file is deleted, clicking it must
 * start nothing, show an alert and set its DeletionDate.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dalnolia.R;
import com.dalnolia.app.common.ConfigFileUtils;
import com.dalnolia.app.dao.AttachmentsOp;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction.WoStartOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A synced attachment is copied under its own name and offered to a viewer; a missing file is marked deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-land")
public class WorkOrderAttachmentFragmentTest {
    /**
     * Set by OpenWorkOrder.open; stop() closes it only if open succeeded.
     */
    private OpenWorkOrder w;

    @After
    public void stop() { if (w != null) w.close(); }

    @Test
    public void opensAFileAndMarksAMissingOne() throws Exception {
        w = OpenWorkOrder.open(1, WoStartOptions.NotWorkOnWorkOrder);
        ShadowPackageManager pm = shadowOf(w.activity.getPackageManager());
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // The component and its VIEW filter for the content scheme give the attachment's intent an
        // activity to resolve to.
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        pm.addIntentFilterForActivity(viewer, filter);

        // as on a device, the public Simon folder lies under the external storage root that the
        // FileProvider shares (Robolectric keeps them apart); its roots are cached statically
        ShadowEnvironment.setExternalStorageDirectory(ConfigFileUtils.getConfigFolder().getParentFile().toPath());
        // sCache is private and static; clearing it makes FileProvider read its roots again with
        // the new storage path.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        RecyclerView list = w.block("Attachments").getView().findViewById(R.id.attachmentList);
        // The list shows two attachment rows, tagged 1L and 2L.
        assertEquals(2, list.getChildCount());
        View notes = list.findViewWithTag(1L), wiring = list.findViewWithTag(2L);

        notes.performClick();
        // getNextStartedActivity returns the recorded intent and removes it, so the later null
        // check sees only what the second click started.
        Intent chooser = shadowOf(w.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real VIEW intent in EXTRA_INTENT; its data is the FileProvider
        // Uri.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertTrue(uri.toString(), uri.toString().endsWith("/Attachments/notes.txt"));
        assertEquals("Oven 1: replace seal next visit.\n", new String(Files.readAllBytes(new File(ConfigFileUtils.getConfigFolder(), "Attachments/notes.txt").toPath()), StandardCharsets.UTF_8));
        // another work order's attachment, whose encoded name would hold a '/', is stored too
        assertEquals("Boiler: pump left, valve right.\n", new String(Files.readAllBytes(new File(ConfigFileUtils.getConfigFolder(), "Attachments/" + AttachmentsOp.getRow(3).getData()).toPath()), StandardCharsets.UTF_8));

        // the stored file of the second attachment is gone
        assertTrue(new File(ConfigFileUtils.getConfigFolder(), "Attachments/" + AttachmentsOp.getRow(2).getData()).delete());
        // The stored file is gone, so this click must not offer it to a viewer.
        wiring.performClick();
        OpenWorkOrder.settle(300);
        assertNull(shadowOf(w.activity.getApplication()).getNextStartedActivity());
        assertNotNull(OpenWorkOrder.dialog(w.main.getChildFragmentManager()));
        // rows returns one count row, so "[1]" means one match; a NULL DeletionDate fails the
        // comparison, so only a written date counts.
        assertEquals("[1]", OpenWorkOrder.rows("SELECT COUNT(*) FROM Attachments WHERE _id = 2 AND DeletionDate > '1925'").toString());
    }
}
