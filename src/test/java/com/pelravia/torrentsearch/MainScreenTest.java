/*
 * Robolectric tests of the main screen before and without results: the welcome card and theme at
 * launch, a launch that only opens the search field, and the error card for a search that finds
 * nothing.
 */
package com.pelravia.torrentsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensOnTheWelcomeCardInTheChosenTheme() throws Exception {
        App app = new App(new Intent());
        assertEquals(app.activity().getString(R.string.welcome), app.cardText());
        // LightTheme is the default; a new App built after darktheme is stored starts in
        // DarkTheme.
        assertEquals(R.style.LightTheme, app.activity().getThemeResId());
        assertTrue(app.menu().findItem(R.id.search).isVisible());
        // Sort stays hidden while no results are listed.
        assertFalse(app.menu().findItem(R.id.action_sort).isVisible());

        App.prefs().edit().putBoolean("darktheme", true).commit();
        assertEquals(R.style.DarkTheme, new App(new Intent()).activity().getThemeResId());
    }

    @Test
    public void aSearchStartOpensTheFieldWithoutSearching() throws Exception {
        // The "start" extra set to ACTION_SEARCH expands the search field but runs no search, so
        // no RESULTS fragment exists and the welcome card stays.
        App app = new App(new Intent().putExtra("start", Intent.ACTION_SEARCH));
        assertTrue(app.menu().findItem(R.id.search).isActionViewExpanded());
        assertNull(app.activity().getSupportFragmentManager().findFragmentByTag("RESULTS"));
        assertEquals(app.activity().getString(R.string.welcome), app.cardText());
    }

    @Test
    public void aSearchWithNoResultsShowsTheErrorAndBackReturns() throws Exception {
        App app = new App(new Intent());
        app.search("nothing matches this");
        assertEquals("No results, maybe your ISP is blocking us", app.cardText());

        // Back removes the error card and shows the list again.
        app.activity().onBackPressed();
        App.idle();
        assertNull(app.cardText());
        assertTrue(app.list().isShown());
    }
}
