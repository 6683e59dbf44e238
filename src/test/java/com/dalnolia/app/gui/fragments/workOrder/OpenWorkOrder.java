package com.dalnolia.app.gui.fragments.workOrder;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import com.dalnolia.AppStart;
import com.dalnolia.BehindLicense;
import com.dalnolia.R;
import com.dalnolia.app.AppPreferences;
import com.dalnolia.app.common.CacheStore;
import com.dalnolia.app.dao.SQLiteDatabaseAdapter;
import com.dalnolia.app.gui.activities.MainActivity;
import com.dalnolia.app.gui.dialogs.DialogAlertFragment;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction;
import com.dalnolia.app.gui.interfaces.IFragmentController;
import com.dalnolia.app.tasks.SyncDataTask;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.backoffice.BackOffice;

/** Test preparation: behind the license check, synced, Anna (1) logged in as the login screen does, MainActivity up. */
final class OpenWorkOrder {
    BackOffice bo;
    MainActivity activity;
    private ActivityController<MainActivity> controller;
    WorkOrderMainFragment main;

    static OpenWorkOrder loggedIn() throws Exception {
        OpenWorkOrder w = new OpenWorkOrder();
        w.bo = BehindLicense.begin();
        BehindLicense.startUp();
        awaitSync();
        AppPreferences.setLoggedInUserId(1);
        w.controller = Robolectric.buildActivity(MainActivity.class).setup();
        w.activity = w.controller.get();
        settle(300);
        awaitSync();
        return w;
    }

    /** Opens the planning as the planning details' Confirm does (PlanningCalendarFragment -> MainActivity). */
    static OpenWorkOrder open(long planningId, IOnWorkOrderAction.WoStartOptions option) throws Exception {
        OpenWorkOrder w = loggedIn();
        w.open(planningId, option, 1500);
        return w;
    }

    void open(long planningId, IOnWorkOrderAction.WoStartOptions option, long settleMs) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString(IOnWorkOrderAction.WoBundleKeys.StartOption.toString(), option.toString());
        bundle.putLong(IOnWorkOrderAction.WoBundleKeys.RowId.toString(), planningId);
        bundle.putString(IFragmentController.RequestTypeArgs.NavigationTargetClassName.toString(), WorkOrderMainFragment.class.toString());
        activity.onFragmentRequest(null, IFragmentController.RequestType.Navigation, bundle);
        settle(settleMs);
        main = (WorkOrderMainFragment) activity.getSupportFragmentManager().findFragmentByTag("MainActivity_MAIN_TAG");
    }

    /** Ends the screen (its receivers with it) and the stand-in. */
    void close() {
        if (controller != null) controller.pause().stop().destroy();
        bo.stop();
    }

    static void awaitSync() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        do settle(100);
        while (CacheStore.getWeak(SyncDataTask.class.getName(), null) != null && System.currentTimeMillis() < end);
    }

    /** Runs posted work, advancing the app's clock as time passes. */
    static void settle(long millis) throws InterruptedException {
        AppStart.settle(millis);
    }

    /** The block of a side-bar title, e.g. "Remarks". */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T block(String title) {
        return (T) main.getChildFragmentManager().findFragmentByTag("CHILD_FRAGMENT_" + title);
    }

    /** The alert dialog last shown on this fragment manager. */
    static DialogAlertFragment dialog(FragmentManager fm) {
        DialogAlertFragment d = null;
        for (Fragment f : fm.getFragments()) if (f instanceof DialogAlertFragment) d = (DialogAlertFragment) f;
        return d;
    }

    /** Presses a button of that dialog, after typing the text (if any) into its edit field. */
    static void answer(FragmentManager fm, boolean positive, String... text) throws Exception {
        settle(200);
        DialogAlertFragment d = dialog(fm);
        if (text.length > 0) ((EditText) d.getView().findViewById(R.id.etValue)).setText(text[0]);
        (positive ? d.getDialogPositiveButton() : d.getDialogNegativeButton()).performClick();
        settle(300);
    }

    /** Rows of a query on the app's database, columns joined by '|'. */
    static List<String> rows(String sql, String... args) {
        List<String> l = new ArrayList<>();
        try (Cursor c = SQLiteDatabaseAdapter.getDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : "|").append(c.getString(i));
                l.add(b.toString());
            }
        }
        return l;
    }

    /** Bodies of what the back office received of one command type. */
    List<String> received(String type) {
        List<String> l = new ArrayList<>();
        for (BackOffice.Received r : bo.getReceived(type)) l.add(r.body);
        return l;
    }

    View sideBar() { return main.getView().findViewById(R.id.fragment_work_order_side_bar); }

    Fragment sideBarFragment() { return main.getChildFragmentManager().findFragmentById(R.id.fragment_work_order_side_bar); }
}
