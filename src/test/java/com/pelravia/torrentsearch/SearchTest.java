/*
 * Robolectric tests of searching: the rows and caption each site produces, earlier queries coming
 * back as suggestions, loading the next page on scroll, keeping results across recreation, and
 * proxy mode's caption and magnet links.
 */
package com.pelravia.torrentsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * One row as App.row joins it: name, size, seeders, leechers and age; both sites list this
     * torrent first.
     */
    static final String KALI = "Kali Linux 2024.2 installer | 2.48 GiB | 3945 | 684 | 2021-07-02";

    @Test
    public void aSearchListsTheChosenSitesRows() throws Exception {
        App app = new App(new Intent());
        app.search("linux");
        assertEquals("linux", app.activity().getTitle().toString());
        // The default site shows its first page, 30 of the 35 results, as a range, while kickass
        // below reports only the count.
        assertEquals("1-30 of 35 results", app.caption());
        assertEquals(KALI, app.rows().get(0));

        App.prefs().edit().putString("searchprovider", "kickass").commit();
        app = new App(new Intent());
        app.search("linux");
        assertEquals("25 results", app.caption());
        assertEquals(KALI, app.rows().get(0));
    }

    @Test
    public void earlierQueriesComeBackAsSuggestions() throws Exception {
        App app = new App(new Intent());
        app.search("linux");
        Uri uri = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        App.waitFor(() -> {
            // Asks the suggestion provider for queries matching "lin" through the selection
            // argument, polling until the earlier "linux" is the first suggestion.
            try (Cursor cursor = app.activity().getContentResolver().query(uri, null, " ?", new String[] {"lin"}, null)) {
                return cursor.moveToFirst() && "linux".equals(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        });
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPage() throws Exception {
        App app = new App(new Intent());
        app.search("linux");
        // Reaching position 29, the last row of the first page, fetches page two, after which the
        // caption drops the range and all 35 rows are in the adapter.
        app.list().smoothScrollToPosition(29);
        App.waitFor(() -> app.caption().equals("35 results"));
        assertEquals(35, app.list().getAdapter().getItemCount());
    }

    @Test
    public void rotationKeepsTheResults() throws Exception {
        App app = new App(new Intent());
        app.search("linux");
        List<String> rows = app.rows();
        app.controller.recreate();
        App.idle();
        assertEquals("linux", app.activity().getTitle().toString());
        assertEquals("1-30 of 35 results", app.caption());
        assertEquals(rows, app.rows());

        // A fetch started before recreation still delivers its 2 results to the recreated
        // activity.
        CountDownLatch held = App.holdFetches();
        app.submit("mint");
        app.controller.recreate();
        App.release(held);
        assertEquals("2 results", app.caption());
    }

    @Test
    public void proxyModeMarksTheCaptionAndDecodesMagnetLinks() throws Exception {
        App.prefs().edit().putBoolean("useProxy", true).commit();
        App app = new App(new Intent());
        app.search("linux");
        // In proxy mode the caption is wrapped in asterisks and magnet links come back decoded,
        // with plain spaces in the dn name.
        assertEquals("*1-30 of 35 results*", app.caption());
        assertTrue(app.magnet(0).endsWith("&dn=Kali Linux 2024.2 installer"));
    }
}
