/*
 * Scrapes a search result page into Torrent objects, with a direct attempt first and a single
 * proxy-mode retry. attempt loads the page and reads the total from its heading, and Search turns
 * each table row into a Torrent. This class differs from Kickass in several ways: pages are sent
 * zero-based, the sort is one numeric code from sortValue, the total is replaced rather than added
 * to, and size and age are both cut by regex from one text line. Details links are used as
 * scraped, because buildTorrentURL is overridden to return its argument.
 */
package com.pelravia.torrentsearch.sites;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelravia.torrentsearch.Torrent;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class Piratebay extends Site
{
    @Override
    public String getName() { return "thepiratebay" + (proxy? " proxy" : ""); }

    Piratebay(Context context)
    {
        super(context);
    }

    private Elements attempt(String searchTerms, int page) throws Exception
    {
        Elements results;
        int attempts = 0;

        try {
            // The site counts pages from zero, so page 1 sorted by seeders descending gives
            // /search/ubuntu/0/7/0.
            searchUrl = String.format(getDomain() + "/search/%s/%d/%d/0", searchTerms, page - 1,
                    sortValue(sortColumn, sortOrder));

            do {
                attempts++;
                Document doc = loadDoc(searchUrl);

                // totalResults is replaced on each try; an unreadable heading sets it to zero and
                // triggers another load, up to four loads in all.
                setTotalResults(doc.select("body h2").text());
                results = doc.select("div#main-content tbody tr");
            } while (attempts <= 3 && totalResults == 0);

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

        Elements results = new Elements();
        // A failed direct attempt leaves no results, so the proxy attempt below still runs.
        try {
            results = attempt(searchTerms, page);
        } catch (Exception e) {
            if (proxy)
                throw e;
        }

        if (results.size() <= 0 & !proxy)
        {
            proxy = true;
            results = attempt(searchTerms, page);
        }

        if (results != null && results.size() > 0) {
            for (Element element : results) {
                Elements tds = element.select("td");
                ArrayList<String> row = new ArrayList<>();

                if (tds.size() > 0) {
                    try {
                        String magnetLink = "", detailsLink = "";
                        // index numbers the cells from 1. Cell 1 is skipped, cell 2 adds the title
                        // and its font line, and each later cell adds its text, so row holds name,
                        // font line, seeds and leeches.
                        int index = 1;
                        for (Element tdElement : tds) {
                            if (index != 1)
                            {
                                if (index == 2)
                                {
                                    // Title and both links
                                    Elements links = tdElement.select("a");
                                    row.add(links.get(0).text());
                                    detailsLink = links.get(0).attr("href");
                                    // The second anchor is taken as the magnet link; a cell with
                                    // fewer than two anchors or no font element throws, and the
                                    // empty catch drops the row.
                                    magnetLink = links.get(1).attr("href");
                                    row.add(tdElement.select("font").get(0).text());
                                } else {
                                    row.add(tdElement.text());
                                }
                            }
                            index++;
                        }

                        Torrent tor = new Torrent();
                        tor.setStrName(row.get(0));
                        // Size and age are both cut out of the one font line kept at row index 1.
                        tor.setStrSize(getSize(row.get(1)));
                        tor.setStrAge(getAge(row.get(1)));
                        tor.setStrSeed(row.get(2));
                        tor.setStrLeech(row.get(3));
                        tor.setMagnetUrl(recoverProxiedMagnetUrl(magnetLink));
                        tor.setStrDetailsUrl(buildTorrentURL(detailsLink));
                        torrents.add(tor);
                    } catch (Exception ex) { }
                }
            }
        }
    }

    private String getAge(String str)
    {
        // The lazy group stops at the first comma after "Uploaded "; when nothing matches, group
        // throws and Search drops the row.
        Pattern r = Pattern.compile("Uploaded (.*?),");
        Matcher m = r.matcher(str);
        m.find();
        return m.group(1);
    }

    private String getSize(String str)
    {
        // For a line containing "Size 700 MiB, ULed by" this yields "700 MiB".
        Pattern r = Pattern.compile("Size (.*?),");
        Matcher m = r.matcher(str);
        m.find();
        return m.group(1);
    }

    private void setTotalResults(String str)
    {
        // The count sits between the last "(" and the last " found", so "(approx 123 found)" gives
        // "approx 123", which becomes "123" after the replace and trim. A missing " found" makes
        // end -1, so subSequence throws and the total becomes zero.
        int start = str.lastIndexOf("(");
        int end = str.lastIndexOf(" found");

        try {
            String result = str.subSequence(start + 1, end).toString()
                    .replace("approx", "") // Remove approx text
                    .trim(); // Trim any whitespace
            totalResults = Integer.parseInt(result);

        } catch (Exception e) {
            totalResults = 0;
            e.printStackTrace();
        }
    }

    private Piratebay(Parcel in)
    {
        super(in);
    }

    public static final Parcelable.Creator<Piratebay> CREATOR = new Parcelable.Creator<Piratebay>()
    {
        public Piratebay createFromParcel(Parcel in) { return new Piratebay(in); }

        public Piratebay[] newArray(int size)
        {
            return new Piratebay[size];
        }
    };

    /***
     * Return the torrent details from the details link passed
     *
     * @param detailsUrl Link to the torrent details page
     * @return The text of the torrent details
     */
    public String getDetails(String detailsUrl)
    {
        String details = "";

        try {
            // Get the details from the details url
            Document doc = loadDoc(detailsUrl);

            // Returns the plain text of the first pre element, or the empty string when loading
            // fails or no such element exists.
            Elements elements = doc.select("pre");
            if (elements != null && elements.size() > 0)
                details = elements.get(0).text();

        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }

        return details;
    }

    /***
     * Translate the sort values from the app into the format used by thepiratebay
     *
     * @param column The sorting column
     * @param order Acending or descending sorting
     * @return The site's sort code
     */
    private int sortValue(int column, int order)
    {
        // Columns 0 to 3 map to 7, 9, 5 and 3, and any other value falls back to 7; with order 1
        // one is added, so column 2 ascending gives 6.
        int val;
        switch (column) {
            case 1:
                val = 9;  // Sort by Leechers
                break;
            case 2:
                val = 5;  // Sort by Size
                break;
            case 3:
                val = 3; // Sort by Date
                break;
            case 0:
            default:
                val = 7;  // Sort by Seeders
        }

        if (order == 1)
            val = val + 1;

        return val;
    }

    /**
     * Returns the scraped href unchanged instead of prefixing the domain.
     */
    @Override
    String buildTorrentURL(String torrentUrlPath)
    {
        return torrentUrlPath;
    }

    @Override
    public String getDomain() { return "https://tpb.party"; }
}
