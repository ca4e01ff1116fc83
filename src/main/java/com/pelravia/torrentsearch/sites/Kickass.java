/*
 * Scrapes a search result page into Torrent objects, and falls back to proxy mode when the direct
 * attempt gives nothing. Search calls attempt, which builds the URL from the terms, the page and
 * Site's sort arrays, then loads it through loadDoc until rows appear. Search then walks each
 * table row: the first cell gives the name and the details, magnet and torrent links, and later
 * cells give size, age, seeds and leeches in that order. Once set, the proxy flag stays on the
 * instance, changes getName and makes recoverProxiedMagnetUrl unwrap magnet links.
 */
package com.pelravia.torrentsearch.sites;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelravia.torrentsearch.Torrent;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class Kickass extends Site
{
    @Override
    public String getName() { return "kickass" + (proxy? " proxy" : ""); }

    Kickass(Context context)
    {
        super(context);
    }

    private Elements attempt(String searchTerms, int page) throws Exception
    {
        Elements results;
        int attempts = 0;

        try {
            // With terms "ubuntu", page 2, sortColumn 2 and sortOrder 1 this gives
            // /usearch/ubuntu/2/?field=size&sorder=asc; an index outside the arrays throws and
            // ends as the no-results exception.
            searchUrl = String.format(getDomain() + "/usearch/%s/%d/?field=%s&sorder=%s", searchTerms, page,
                    sortColumns[sortColumn], sortOrders[sortOrder]);

            // The page is loaded at most four times, and loading stops as soon as the running
            // total is above zero.
            do {
                attempts++;
                Document doc = loadDoc(searchUrl);
                Elements rows = doc.select("tbody tr");
                // One row is subtracted for the header, when there are rows. The count is added
                // to, not replaced. Search resets it only on page 1, so later pages add to the
                // running total.
                totalResults += Math.max(rows.size() - 1, 0);
                results = rows;
            } while (attempts <= 3 && totalResults == 0);

            // A load failure and an empty result both end in the same catch, so callers see one
            // message either way.
            if (totalResults == 0) {
                throw new Exception();
            }
        } catch (Exception ex) {
            throw new Exception("No results, maybe your ISP is blocking us");
        }
        return results;
    }

    @Override
    public void Search(String searchTerms, int page) throws Exception
    {
        this.searchTerms = searchTerms;
        torrents = new ArrayList<>();

        if (page == 1) {
            totalResults = 0;
        }

        Elements results = new Elements();
        // A failed direct attempt leaves no results, so the proxy attempt below still runs.
        try {
            results = attempt(searchTerms, page);
        } catch (Exception e) {
            if (proxy)
                throw e;
        }

        // Reached only in direct mode, because a proxy-mode failure was rethrown above; if this
        // second attempt fails, the exception goes to the caller with proxy left set.
        if (results.size() <= 0 & !proxy)
        {
            proxy = true;
            results = attempt(searchTerms, page);
        }

        if (results != null && results.size() > 0) {
            for (Element element : results) {
                Elements tds = element.select("td");
                boolean fileName = true;
                ArrayList<String> row = new ArrayList<>();

                // Rows with no td cells add no torrent.
                if (tds.size() > 0) {
                    try {
                        String downloadLink = "",
                               magnetLink = "",
                               statsLink = "";
                        for (Element tdElement : tds) {
                            if (fileName) {
                                // Links are told apart by class and title, and any other link in
                                // the cell is ignored; a link that is missing leaves its string
                                // empty.
                                for (Element link : tdElement.select("div a")) {
                                    if (link.attr("Class").contains("cellMainLink")) {
                                        row.add(link.text());
                                        statsLink = link.attr("href");
                                    } else if (link.attr("title").equals("Torrent magnet link")) {
                                        magnetLink = link.attr("href");
                                    } else if (link.attr("title").equals("Download torrent file")) {
                                        downloadLink = link.attr("href");
                                    }
                                }
                            } else {
                                row.add(tdElement.text());
                            }

                            fileName = false;
                        }

                        // If fewer than five texts were collected, row.get throws and the empty
                        // catch drops just that row, so one malformed row never fails the whole
                        // search.
                        Torrent tor = new Torrent();
                        tor.setStrName(row.get(0));
                        tor.setStrSize(row.get(1));
                        tor.setStrAge(row.get(2));
                        tor.setStrSeed(row.get(3));
                        tor.setStrLeech(row.get(4));
                        tor.setTorrentUrl(downloadLink);
                        tor.setMagnetUrl(recoverProxiedMagnetUrl(magnetLink));
                        // buildTorrentURL prefixes getDomain to the link as scraped.
                        tor.setStrDetailsUrl(buildTorrentURL(statsLink));
                        torrents.add(tor);
                    } catch (Exception ex) { }
                }
            }
        }
    }

    /**
     * Rebuilds state through Site's Parcel constructor; proxy is not among the parcelled fields,
     * so a restored instance starts with it false.
     */
    private Kickass(Parcel in)
    {
        super(in);
    }

    public static final Parcelable.Creator<Kickass> CREATOR = new Parcelable.Creator<Kickass>()
    {
        public Kickass createFromParcel(Parcel in) { return new Kickass(in); }

        public Kickass[] newArray(int size)
        {
            return new Kickass[size];
        }
    };

    /***
     * Return the torrent details from the details link passed
     *
     * @param detailsUrl Link to the torrent details page
     * @return The html of the torrent details
     */
    public String getDetails(String detailsUrl)
    {
        String details = "";

        try {
            // Get the details from the details url
            Document doc = loadDoc(detailsUrl);

            // Only the first element with id desc and class textcontent is used, and it is
            // returned as inner HTML; a failed load or no match returns the empty string.
            Elements elements = doc.select("div#desc.textcontent");
            if (elements != null && elements.size() > 0)
                details = elements.get(0).html();

        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }

        return details;
    }

    @Override
    public String getDomain() { return "https://kickass.onl"; }
}
