package com.pelravia.torrentsearch.sites;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.pelravia.torrentsearch.Torrent;
import com.pelravia.torrentsearch.settings.Settings;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public abstract class Site implements Parcelable
{
    /**
     * Indexed by sortColumn (0 to 3) and sortOrder (0 descending, 1 ascending). Piratebay maps the
     * same numbers through sortValue.
     */
    final String[] sortColumns = {"seeders", "leechers", "size", "time_add"};
    final String[] sortOrders = {"desc", "asc"};
    String searchTerms, searchUrl = "";
    int totalResults, sortOrder, sortColumn;
    private int timeout;
    ArrayList<Torrent> torrents = new ArrayList<>();
    public boolean proxy;
    public abstract String getName();
    public abstract String getDomain();

    /**
     * Any name other than "kickass", including null, gives Piratebay.
     */
    public static Site getInstance(String siteName, Context context)
    {
        Site site;

        if ("kickass".equals(siteName)) {
            site = new Kickass(context);
        } else {
            site = new Piratebay(context);  // Default
        }
        return site;
    }

    Site(Context context)
    {
        Settings settings = new Settings(context);
        // proxy and searchUrl are not parcelled. An instance rebuilt from a Parcel starts with
        // proxy false and searchUrl empty.
        proxy = settings.getProxy();
    }

    Site(Parcel in)
    {
        // The read order must match writeToParcel exactly.
        searchTerms = in.readString();
        totalResults = in.readInt();
        timeout = in.readInt();
        sortOrder = in.readInt();
        sortColumn = in.readInt();
        in.readTypedList(torrents, Torrent.CREATOR);
    }

    public ArrayList<Torrent> getTorrents() { return torrents; }

    public int getTotalResults() {
        return totalResults;
    }

    public int getSortColumn() { return sortColumn; }

    public int getSortOrder() { return sortOrder; }

    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }

    public void setSortColumn(int sortColumn, boolean newOrderNeeded)
    {
        // Reverse the order if the app is resorting with current field
        if (this.sortColumn == sortColumn && !newOrderNeeded) {
            // If using the last field then toggle the order, if changing fields reset to defaul order
            this.sortOrder = (this.sortOrder + 1) % 2;
        } else {
            this.sortColumn = sortColumn;
            this.sortOrder = 0; // Reset to default sort order, descending
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(searchTerms);
        out.writeInt(totalResults);
        out.writeInt(timeout);
        out.writeInt(sortOrder);
        out.writeInt(sortColumn);
        out.writeTypedList(torrents);
    }

    public abstract void Search(String query, int page) throws Exception;

    Document loadDoc(String url) throws IOException, URISyntaxException
    {
        // A one-element array lets the handler assign the result. SyncHttpClient runs the handler
        // before get returns, so doc[0] is set by the return.
        final Document[] doc = new Document[1];
        SyncHttpClient httpClient = new SyncHttpClient();
        httpClient.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36");
        // 3 retries with a 3000 ms timeout.
        httpClient.setMaxRetriesAndTimeout(3, 3000);
        httpClient.setLoggingLevel(Log.ERROR);

        // Rebuild the url so its parts are properly escaped
        URL input = new URL(url);
        // The multi-argument URI constructor quotes illegal characters, so "/search/foo bar/0/7/0"
        // is sent as "foo%20bar".
        URI uri = new URI(input.getProtocol(), input.getUserInfo(),
                input.getHost(), input.getPort(), input.getPath(),
                input.getQuery(), input.getRef());
        URL output = uri.toURL();
        String safeUrl = output.toString();

        // The response handler needs a Looper on the calling thread. Preparing only when none
        // exists avoids the exception a second prepare would throw.
        if (Looper.myLooper() == null)
            Looper.prepare();

        httpClient.get(safeUrl, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                // A failed request yields an empty document, so callers see zero rows rather than
                // an exception.
                doc[0] = new Document("");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String htmlResponse) {
                doc[0] = Jsoup.parse(htmlResponse);
            }
        });

        return doc[0];
    }

    /**
     * Returns the full torrent url for the details of the torrent
     * @param torrentUrlPath The ending path of the torrent details
     * @return The full torrent url for the details of the torrent
     */
    String buildTorrentURL(String torrentUrlPath)
    {
        // Expects a relative path such as "/abc.html", giving the domain plus that path.
        return getDomain() + torrentUrlPath;
    }

    String recoverProxiedMagnetUrl(String magnetLink)
    {
        // Only proxied links are decoded. For example, a link whose query holds "magnet%3A%3F..."
        // becomes the text from "magnet:?" onward. If decoding fails, or no magnet prefix is
        // found, the link is returned unchanged.
        if (this.proxy) {
            try {
                // Handle special encoded magnets
                String magnet = URLDecoder.decode(magnetLink, "UTF-8");

                // Strip out anything before the original magnet link embedded in the parameter
                int start = TextUtils.indexOf(magnet.toLowerCase(), "magnet:?");

                if (start > -1)
                    magnetLink = magnet.subSequence(start, magnet.length()).toString();

            } catch (Exception e) { }
        }

        return magnetLink;
    }

    /***
     * Return the torrent details from the details link passed
     *
     * @param torrentUrl Link to the torrent details page
     * @return The details of the torrent
     */
    public abstract String getDetails(String torrentUrl);

}
