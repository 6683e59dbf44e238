/*
 * Opens the home screen on a new database and takes its InitialSyncDialog by tag. After the sync
 * starts, the test runs the WsService that home started and waits until its client is open. It
 * interrupts and then continues, expects the table counter to reach the User table, and sets an
 * MAHelp row, after which home is started again and the dialog is gone.
 */
package com.dalnolia.simon.gui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.dalnolia.R;
import com.dalnolia.app.AppContext;
import com.dalnolia.app.dao.SyncOp;
import com.dalnolia.simon.ws.WsService;
import com.dalnolia.util.WsClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** On a new database the home screen shows the initial sync, which follows the synced tables and closes on MAHelp. */
@RunWith(RobolectricTestRunner.class)
public class InitialSyncDialogTest {
    @After
    public void stop() { OldInterface.bo.stop(); }

    @Test
    public void followsTheSyncAndClosesOnMaHelp() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, OldInterface.start()).setup().get();
        // The dialog is a fragment that the home screen adds under this tag.
        InitialSyncDialog dialog = (InitialSyncDialog) home.getSupportFragmentManager().findFragmentByTag("InitialSyncDialog");
        assertTrue(dialog.getDialog().isShowing());
        OldInterface.awaitSync();
        // the service the home screen started relays the sync's tables
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!service.getComponent().getClassName().equals(WsService.class.getName())) service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // as on a device, the network state is a sticky broadcast the service's receiver gets at once
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric only records started services, so the recorded Intent is run here by hand.
        Robolectric.buildService(WsService.class, service).create().startCommand(0, 1);
        // Polls 100 times for 100 each, until the client reports the connection open.
        for (int i = 0; i < 100 && !WsClient.getIsOpen(); i++) OldInterface.settle(100);

        // Interrupt, then Continue: the sync goes on
        dialog.getView().findViewById(R.id.interruptButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Continue leaves goToExit false and the dialog open.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(AppContext.goToExit);
        assertTrue(dialog.getDialog().isShowing());

        // Changing a User row gives the sync something to send for that table.
        OldInterface.bo.setValue("User", 2, "Address", "Kerkstraat 7, Gouda");
        // The counter is 1-based: if "User" is at index 4 of 9 names, the text to expect is "5/9".
        int user = SyncOp.getInitialSyncTableNames().indexOf("User") + 1;
        TextView amount = (TextView) dialog.getView().findViewById(R.id.tableAmount);
        for (int i = 0; i < 100 && !amount.getText().toString().startsWith(user + "/"); i++) OldInterface.settle(100);
        assertEquals(user + "/" + SyncOp.getInitialSyncTableNames().size(), amount.getText().toString());

        // Setting this MAHelp row ends the sync: home is started again and the dialog is
        // dismissed.
        OldInterface.bo.setValue("MAHelp", 1, "ActivityName", "GenericHelpInfo");
        Intent back = OldInterface.next(home, 10000);
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertNull(dialog.getDialog());
    }
}
