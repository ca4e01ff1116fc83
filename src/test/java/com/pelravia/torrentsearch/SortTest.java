/*
 * Robolectric tests of sorting from the action bar: each choice refetches the results ordered by
 * that column, choosing the same column again flips the order, a new search keeps it, and a sort
 * request during a running search is refused with a toast.
 */
package com.pelravia.torrentsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SortTest {

    private static List<Integer> leechers(App app) {
        List<Integer> leechers = new ArrayList<>();
        for (int i = 0; i < app.list().getChildCount(); i++)
            leechers.add(Integer.parseInt(App.text(app.list().getChildAt(i), R.id.textViewLeechers)));
        return leechers;
    }

    /**
     * Item 1 of the sort dialog is the leechers column; the refetch is done once a caption shows
     * again.
     */
    private static void sortByLeechers(App app) {
        app.click(R.id.action_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        App.waitFor(() -> !app.caption().isEmpty());
    }

    @Test
    public void sortRefetchesInTheColumnsOrderAndFlipsItOnTheSameColumn() throws Exception {
        App app = new App(new Intent());
        app.search("linux");
        assertTrue(app.menu().findItem(R.id.action_sort).isVisible());

        sortByLeechers(app);
        List<Integer> descending = leechers(app);
        // The first choice of a column sorts descending, so the largest leecher count, 895, comes
        // first.
        assertEquals(895, (int) descending.get(0));
        for (int i = 1; i < descending.size(); i++)
            assertTrue(descending.get(i - 1) >= descending.get(i));

        sortByLeechers(app);
        List<Integer> ascending = leechers(app);
        for (int i = 1; i < ascending.size(); i++)
            assertTrue(ascending.get(i - 1) <= ascending.get(i));

        // A new search for the same query keeps the ascending leechers order.
        app.search("linux");
        assertEquals(ascending, leechers(app));
    }

    @Test
    public void sortWaitsForTheRunningSearch() throws Exception {
        App app = new App(new Intent());
        CountDownLatch held = App.holdFetches();
        app.submit("linux");
        // While the held search runs, sort only shows a toast and opens no dialog; the search
        // still completes once released.
        app.click(R.id.action_sort);
        assertEquals("Please wait for current search to finish...", ShadowToast.getTextOfLatestToast());
        assertNull(app.activity().getSupportFragmentManager().findFragmentByTag("SortDialog"));
        App.release(held);
        assertEquals("1-30 of 35 results", app.caption());
    }
}
