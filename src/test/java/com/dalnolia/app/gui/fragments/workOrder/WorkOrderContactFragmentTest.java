/*
 * Robolectric tests on a landscape tablet-sized screen that open a work order, take its Contacts
 * block and click its call controls. The dial helper clicks a control, waits, reads the next
 * activity the application started, checks that it is a dial intent and returns its data string.
 * Work order 1 offers a work-order number, a location number and a contact row. Work order 2 has
 * no work-order number, so that call row is hidden and only its contact row is dialled.
 */
package com.dalnolia.app.gui.fragments.workOrder;

import android.content.Intent;
import android.view.View;

import com.dalnolia.R;
import com.dalnolia.app.gui.fragments.workOrder.interfaces.IOnWorkOrderAction.WoStartOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The work-order and location buttons and a contact row dial their numbers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-land")
public class WorkOrderContactFragmentTest {
    /**
     * The work order opened by the running test; null until a test opens one, so the cleanup
     * closes only what was opened.
     */
    private OpenWorkOrder w;

    @After
    public void stop() { if (w != null) w.close(); }

    @Test
    public void dialsTheChosenNumber() throws Exception {
        w = OpenWorkOrder.open(1, WoStartOptions.NotWorkOnWorkOrder);
        View block = w.block("Contacts").getView();
        assertEquals("tel:06-11111111", dial(block.findViewById(R.id.llWorkOrderCall)));
        assertEquals("tel:030-1234567", dial(block.findViewById(R.id.llLocationCall)));
        // Contact rows are found by a tag equal to the number they dial, so the tag and the
        // dialled number must match.
        assertEquals("tel:06-11111111", dial(block.findViewById(R.id.contactList).findViewWithTag("06-11111111")));
    }

    @Test
    public void withoutAnExtraNumberOnlyTheLocationIsOffered() throws Exception {
        w = OpenWorkOrder.open(2, WoStartOptions.NotWorkOnWorkOrder);
        View block = w.block("Contacts").getView();
        assertEquals(View.GONE, block.findViewById(R.id.llWorkOrderCall).getVisibility());
        assertEquals("tel:06-22222222", dial(block.findViewById(R.id.contactList).findViewWithTag("06-22222222")));
    }

    /**
     * Returns the tel: URI carried by the dial intent that the click started; if the click started
     * nothing, getNextStartedActivity gives null and the test fails with an exception.
     */
    private String dial(View button) throws Exception {
        button.performClick();
        // The pause lets a click handled after performClick returns still start its activity
        // before the intent is read.
        OpenWorkOrder.settle(200);
        Intent intent = shadowOf(w.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        return intent.getDataString();
    }
}
