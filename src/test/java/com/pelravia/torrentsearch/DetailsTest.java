/*
 * Robolectric tests of the details screen that tapping a result opens, each after a "linux" search
 * on the default site: the header and fetched description, the reading-mode toggle, sharing and
 * opening links, the dialog when no app takes a link, one-click download, and leaving by back or
 * up. The WebView is read through its Robolectric shadow, which keeps the last loadUrl and
 * loadDataWithBaseURL calls.
 */
package com.pelravia.torrentsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    static final String UBUNTU_PAGE = "https://tpb.party/torrent/2/ubuntu-22-04-server-amd64-linux";
    static final String UBUNTU_DESCRIPTION = "Ubuntu 22.04 Server amd64 Linux, as released. Checksums are in the files.";

    private App app;

    @Before
    public void search() throws Exception {
        app = new App(new Intent());
        app.search("linux");
    }

    private ShadowWebView webView() {
        return shadowOf((WebView) app.activity().findViewById(R.id.webView1));
    }

    private String fetched() {
        // The description comes from a fetch off the main thread, so this idles the main looper
        // until loadDataWithBaseURL has been called.
        App.waitFor(() -> webView().getLastLoadDataWithBaseURL() != null);
        return webView().getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aTapShowsTheHeaderAndTheSitesDescription() {
        app.tap(1);
        assertEquals("Ubuntu 22.04 Server amd64 Linux | 8.62 GiB | 3731 | 519 | 2020-10-02",
                App.row(app.activity().findViewById(R.id.linearLayout)));
        assertEquals(UBUNTU_DESCRIPTION, fetched());

        app.activity().onBackPressed();
        App.idle();
        app.tap(0);
        String kali = fetched();
        // Row 0 gets no description: the HTML holds the nodetails text and a link to the torrent's
        // page instead.
        assertTrue(kali.contains(app.activity().getString(R.string.nodetails)));
        assertTrue(kali.contains("<a href=\"https://tpb.party/torrent/15/kali-linux-2024-2-installer\">"));
    }

    @Test
    public void readingModeToggleLoadsThePageOrTheDescription() throws Exception {
        app.tap(1);
        fetched();
        app.click(R.id.action_readingmode);
        assertEquals(UBUNTU_PAGE, webView().getLastLoadedUrl());

        // With fetches held, toggling back leaves the page URL as the last one loaded; the
        // description load kept here must be replaced once the fetch runs, which assertNotSame
        // checks.
        CountDownLatch held = App.holdFetches();
        app.click(R.id.action_readingmode);
        assertEquals(UBUNTU_PAGE, webView().getLastLoadedUrl());
        ShadowWebView.LoadDataWithBaseURL shown = webView().getLastLoadDataWithBaseURL();
        App.release(held);
        assertNotSame(shown, webView().getLastLoadDataWithBaseURL());
        assertEquals(UBUNTU_DESCRIPTION, fetched());

        app.click(R.id.action_readingmode);
        // Two toggles while the fetch is held end in page mode; after the fetch completes, the
        // page URL is still the last URL loaded.
        held = App.holdFetches();
        app.click(R.id.action_readingmode);
        app.click(R.id.action_readingmode);
        App.release(held);
        assertEquals(UBUNTU_PAGE, webView().getLastLoadedUrl());
    }

    @Test
    public void shareSendsTheLinkAndHidesEmptyOnes() {
        String magnet = app.magnet(1);
        app.tap(1);
        // The default site's rows carry no torrent file link, so only the magnet share item
        // applies.
        assertFalse(app.menu().findItem(R.id.share_torrent).isVisible());
        app.click(R.id.share_magnet);
        Intent share = App.started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(magnet, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theHeaderOpensTheOtherLinkWhenThePreferredOneIsEmpty() {
        String magnet = app.magnet(1);
        app.tap(1);
        // A header click opens the preferred link, a torrent file by default; that link is empty
        // here, so a toast announces the magnet link and an ACTION_VIEW intent for it is started
        // instead.
        app.activity().findViewById(R.id.linearLayout).performClick();
        assertEquals("No torrent file available, trying magnet link", ShadowToast.getTextOfLatestToast());
        Intent view = App.started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(magnet, view.getDataString());
    }

    @Test
    public void withNoAppForTheLinkTheDialogOffersTheOther() throws Exception {
        // Switches to kickass, whose rows carry both links, and reruns the setup search on it.
        App.prefs().edit().putString("searchprovider", "kickass").commit();
        search();
        String magnet = app.magnet(0);
        // From here startActivity only succeeds for intents some activity resolves, and only the
        // magnet link is registered, so opening the torrent file fails, the noactivity dialog
        // shows with nothing started, and its positive button then opens the magnet link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(magnet)), new ResolveInfo());
        app.tap(0);
        app.activity().findViewById(R.id.linearLayout).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity().getString(R.string.noactivity), shadowOf(dialog).getMessage());
        assertNull(App.started());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(magnet, App.started().getDataString());
    }

    @Test
    public void oneClickDownloadSwapsTapAndLongPress() {
        // With one-click download a tap starts the magnet link at once and a long press opens the
        // details instead.
        App.prefs().edit().putBoolean("oneclickdownload", true).commit();
        View row = app.list().getLayoutManager().findViewByPosition(1);
        row.performClick();
        assertEquals(app.magnet(1), App.started().getDataString());

        row.performLongClick();
        App.idle();
        assertEquals(UBUNTU_DESCRIPTION, fetched());
    }

    @Test
    public void backAndUpCloseTheDetails() {
        // Back must bring the list back with the caption it had; up (android.R.id.home) must also
        // take the WebView off the screen.
        String caption = app.caption();
        app.tap(1);
        fetched();
        app.activity().onBackPressed();
        App.waitFor(() -> app.list() != null && app.list().isShown());
        assertEquals(caption, app.caption());

        app.tap(1);
        fetched();
        shadowOf(app.activity()).clickMenuItem(android.R.id.home);
        App.waitFor(() -> app.list() != null && app.list().isShown());
        assertNull(app.activity().findViewById(R.id.webView1));
    }
}
