/*
 * Robolectric test on a large screen, where the details pane sits beside the list in a
 * LinearLayout and opens by its layout weight going from 0 to 1.
 */
package com.pelravia.torrentsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class TwoPaneTest {

    @Test
    public void detailsShowBesideTheListAndBackCollapsesThem() throws Exception {
        App app = new App(new Intent());
        app.search("linux");
        View pane = app.activity().findViewById(R.id.details_container);
        assertEquals(0f, ((LinearLayout.LayoutParams) pane.getLayoutParams()).weight, 0);

        app.tap(1);
        assertEquals(1f, ((LinearLayout.LayoutParams) pane.getLayoutParams()).weight, 0);
        assertTrue(app.list().isShown());
        // The tapped row stays visible and is marked activated while its details are open.
        assertTrue(app.list().getLayoutManager().findViewByPosition(1).isActivated());

        String magnet = app.magnet(1);
        // Tapping the row whose details are already open starts its magnet link instead.
        app.tap(1);
        assertEquals(magnet, App.started().getDataString());

        // The pane stays open across recreation, and back sets its weight back to 0 and clears the
        // row's activated state.
        app.controller.recreate();
        App.idle();
        pane = app.activity().findViewById(R.id.details_container);
        assertEquals(1f, ((LinearLayout.LayoutParams) pane.getLayoutParams()).weight, 0);

        app.activity().onBackPressed();
        App.idle();
        assertEquals(0f, ((LinearLayout.LayoutParams) pane.getLayoutParams()).weight, 0);
        assertFalse(app.list().getLayoutManager().findViewByPosition(1).isActivated());
    }
}
