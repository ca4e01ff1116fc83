/*
 * Unit tests of the two site parsers, Piratebay and Kickass, on HTML given in each test: each
 * anonymous subclass overrides loadDoc so every fetch, whatever the URL, parses that HTML and
 * counts a load. Search fills getTotalResults and getTorrents, setSortColumn and getSortOrder keep
 * the sort state, and searchUrl holds the URL a search built.
 */
package com.pelravia.torrentsearch.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.pelravia.torrentsearch.Torrent;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The parsers' rules, on pages given here in place of the sites'. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Number of loadDoc calls, so a test can count the fetches, retries included.
     */
    private int loads;

    private Document load(String html) {
        loads++;
        return Jsoup.parse(html);
    }

    private Site piratebay(String html) {
        return new Piratebay(context) {
            @Override
            Document loadDoc(String url) { return load(html); }
        };
    }

    private Site kickass(String html) {
        return new Kickass(context) {
            @Override
            Document loadDoc(String url) { return load(html); }
        };
    }

    /**
     * Fields in a fixed order: name, size, age, seeders, leechers, torrent URL, magnet URL,
     * details URL.
     */
    private static List<String> fields(Torrent torrent) {
        return Arrays.asList(torrent.getStrName(), torrent.getStrSize(), torrent.getStrAge(), torrent.getStrSeed(),
                torrent.getStrLeech(), torrent.getTorrentUrl(), torrent.getMagnetUrl(), torrent.getStrDetailsUrl());
    }

    @Test
    public void piratebayTakesTheCountFromTheHeadingAndDropsRowsWithoutBothLinks() throws Exception {
        // The total, 45, comes from the heading's "approx 45 found"; the row without a magnet link
        // is dropped, and the kept row has a null torrent URL, with size and age taken from its
        // font text.
        Site site = piratebay("<h2>Displaying hits from 0 to 30 (approx 45 found)</h2><div id=main-content><table><tbody>"
                + "<tr><td>Video</td><td><a href=https://tpb.party/torrent/1/a>A film</a><a href=magnet:?xt=1>M</a>"
                + "<font>Uploaded 03-12 2019, Size 1.2 GiB, ULed by x</font></td><td>10</td><td>2</td></tr>"
                + "<tr><td>Video</td><td><a href=https://tpb.party/torrent/2/b>No magnet</a>"
                + "<font>Uploaded 03-12 2019, Size 1 GiB, ULed by x</font></td><td>1</td><td>0</td></tr></tbody></table></div>");
        site.Search("film", 1);
        assertEquals(45, site.getTotalResults());
        assertEquals(1, site.getTorrents().size());
        assertEquals(Arrays.asList("A film", "1.2 GiB", "03-12 2019", "10", "2", null, "magnet:?xt=1",
                "https://tpb.party/torrent/1/a"), fields(site.getTorrents().get(0)));
    }

    @Test
    public void piratebayRetriesThenTriesTheProxyAndFailsOnAHeadingItCannotRead() {
        // Search cannot read a count from this heading, so it throws the blocked-ISP message after
        // 8 loads in all.
        Site site = piratebay("<h2>Displaying hits (approx 1,234 found)</h2>");
        Exception e = assertThrows(Exception.class, () -> site.Search("film", 1));
        assertEquals("No results, maybe your ISP is blocking us", e.getMessage());
        assertEquals(8, loads);
    }

    @Test
    public void kickassCountsTheRowsBelowTheHeaderAndPrefixesDetailsLinks() throws Exception {
        String row = "<tr><td><div><a class=cellMainLink href=/a-t1.html>A film</a><a title='Torrent magnet link' "
                + "href=magnet:?xt=1></a><a title='Download torrent file' href=https://kickass.onl/1.torrent></a></div></td>"
                + "<td>1.2 GiB</td><td>2019-03-12</td><td>10</td><td>2</td></tr>";
        // Kickass's total is the number of rows below the header row, 2 here, and its relative
        // details link gets the site's address put in front.
        Site site = kickass("<table><tbody><tr><th>name</th></tr>" + row + row + "</tbody></table>");
        site.Search("film", 1);
        assertEquals(2, site.getTotalResults());
        assertEquals(Arrays.asList("A film", "1.2 GiB", "2019-03-12", "10", "2", "https://kickass.onl/1.torrent",
                "magnet:?xt=1", "https://kickass.onl/a-t1.html"), fields(site.getTorrents().get(1)));

        // A table with only the header row, or a page without a table, makes Search throw.
        assertThrows(Exception.class, () -> kickass("<table><tbody><tr><th>name</th></tr></tbody></table>").Search("film", 1));
        assertThrows(Exception.class, () -> kickass("<p>Blocked</p>").Search("film", 1));
    }

    @Test
    public void eachSiteSendsTheColumnAndOrderItsWay() throws Exception {
        Site piratebay = piratebay("<h2>(approx 1 found)</h2>");
        Site kickass = kickass("<table><tbody><tr><th>name</th></tr><tr><td>x</td></tr></tbody></table>");
        for (Site site : Arrays.asList(piratebay, kickass)) {
            // On both sites a first choice of column 1 sets order 0 and choosing it again flips
            // the order to 1.
            site.setSortColumn(1, false);
            assertEquals(0, site.getSortOrder());
            site.setSortColumn(1, false);
            assertEquals(1, site.getSortOrder());
            site.Search("a film", 1);
        }
        // Piratebay puts page minus one and a code for column and order in the path; Kickass names
        // the field and the order in the query string.
        assertEquals("https://tpb.party/search/a film/0/10/0", piratebay.searchUrl);
        assertEquals("https://kickass.onl/usearch/a film/1/?field=leechers&sorder=asc", kickass.searchUrl);

        // A new column resets the order to 0, and page 2 appears as 1 in the path.
        piratebay.setSortColumn(2, false);
        assertEquals(0, piratebay.getSortOrder());
        piratebay.Search("a film", 2);
        assertEquals("https://tpb.party/search/a film/1/5/0", piratebay.searchUrl);
        piratebay.setSortColumn(3, false);
        // Passing true when the column is chosen again leaves the order at 0 instead of flipping
        // it.
        piratebay.setSortColumn(3, true);
        assertEquals(0, piratebay.getSortOrder());
        piratebay.Search("a film", 1);
        assertEquals("https://tpb.party/search/a film/0/3/0", piratebay.searchUrl);
    }

    @Test
    public void onlyProxiedMagnetLinksAreDecoded() {
        Site site = piratebay("");
        String proxied = "https://proxy.test/get?url=magnet%3A%3Fxt%3Durn%3Abtih%3A1%26dn%3DA+film";
        // Without proxy mode the link comes back unchanged; with it, the percent escapes and the
        // plus sign are decoded, leaving the magnet link itself.
        assertEquals(proxied, site.recoverProxiedMagnetUrl(proxied));
        site.proxy = true;
        assertEquals("magnet:?xt=urn:btih:1&dn=A film", site.recoverProxiedMagnetUrl(proxied));
    }
}
