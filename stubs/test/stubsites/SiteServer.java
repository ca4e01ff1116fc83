// Stand-in for the two torrent sites that sites/Piratebay and sites/Kickass read, which can't be
// reached here: an HTTPS server on 127.0.0.1:443 that serves both sites' search and details pages
// from catalog.tsv, matching, sorting and paging for real. The sites' names reach it through
// stubs/hosts, and its key store (made by android.sh) is the JVM's trust store: see the surefire
// argLine in pom.xml.
package stubsites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.conscrypt.Conscrypt;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

    private static final int PIRATEBAY_PAGE = 30;
    private static final int KICKASS_PAGE = 25;
    /** Site's column order: 0 seeders, 1 leechers, 2 size, 3 date. */
    private static final List<String> KICKASS_FIELDS = Arrays.asList("seeders", "leechers", "size", "time_add");

    private static final Pattern PIRATEBAY_SEARCH = Pattern.compile("/search/(.*)/(\\d+)/(\\d+)/0");
    private static final Pattern KICKASS_SEARCH = Pattern.compile("/usearch/(.*)/(\\d+)/");
    private static final Pattern PIRATEBAY_DETAILS = Pattern.compile("/torrent/(\\d+)/.*");
    private static final Pattern KICKASS_DETAILS = Pattern.compile("/.*-t(\\d+)\\.html");

    private static List<Row> catalog;
    private static boolean started;

    private static class Row {
        String id, name, date, torrent, description;
        long bytes;
        int seeders, leechers;

        long value(int column) {
            switch (column) {
                case 1: return leechers;
                case 2: return bytes;
                case 3: return Long.parseLong(date.replace("-", ""));
                default: return seeders;
            }
        }

        String size() {
            return bytes >= 1L << 30 ? String.format(Locale.ROOT, "%.2f GiB", bytes / (double) (1L << 30))
                    : String.format(Locale.ROOT, "%.1f MiB", bytes / (double) (1L << 20));
        }

        String slug() { return name.replaceAll("[^A-Za-z0-9]+", "-").toLowerCase(Locale.ROOT); }

        /**
         * Unlike a real magnet link, whose btih is the torrent's SHA-1 info hash, this one holds
         * only the name's 32-bit hashCode, zero-padded to 40 hex digits, so its first 32 digits
         * are always zero; a name whose hashCode is -1, for instance, gives 32 zeros followed by
         * ffffffff.
         */
        String magnet() {
            return String.format("magnet:?xt=urn:btih:%040x&dn=", name.hashCode() & 0xffffffffL)
                    + URLEncoder.encode(name, StandardCharsets.UTF_8);
        }
    }

    /** Starts the server once a JVM; another Robolectric sandbox finds it already answering. */
    public static synchronized void start() throws Exception {
        if (started)
            return;
        catalog = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                SiteServer.class.getResourceAsStream("catalog.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#"))
                    continue;
                String[] f = line.split("\t", -1);
                Row row = new Row();
                row.id = f[0];
                row.name = f[1];
                row.bytes = Long.parseLong(f[2]);
                row.date = f[3];
                row.seeders = Integer.parseInt(f[4]);
                row.leechers = Integer.parseInt(f[5]);
                row.torrent = f[6];
                row.description = f[7];
                catalog.add(row);
            }
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // The JDK's own TLS fails inside Robolectric, where Conscrypt is the first provider.
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create();
        try {
            server.bind(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            if (!String.valueOf(e.getMessage()).contains("in use"))
                throw e;
            started = true;
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SiteServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        started = true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String page = null;
        Matcher m;
        Row row;
        if ((m = PIRATEBAY_SEARCH.matcher(path)).matches()) {
            int code = Integer.parseInt(m.group(3));
            // Piratebay's codes: 7 seeders, 9 leechers, 5 size, 3 date; one more is ascending.
            int column = Arrays.asList(7, 9, 5, 3).indexOf(code - 1 + code % 2);
            page = piratebaySearch(m.group(1), Integer.parseInt(m.group(2)), Math.max(column, 0), code % 2 == 0);
        } else if ((m = KICKASS_SEARCH.matcher(path)).matches()) {
            int column = Math.max(KICKASS_FIELDS.indexOf(parameter(query, "field")), 0);
            page = kickassSearch(m.group(1), Integer.parseInt(m.group(2)), column, "asc".equals(parameter(query, "sorder")));
        } else if ((m = PIRATEBAY_DETAILS.matcher(path)).matches() && (row = find(m.group(1))) != null) {
            page = details(row, row.description.isEmpty() ? "" : "<pre>" + row.description + "</pre>");
        } else if ((m = KICKASS_DETAILS.matcher(path)).matches() && (row = find(m.group(1))) != null) {
            page = details(row, row.description.isEmpty() ? ""
                    : "<div id=\"desc\" class=\"textcontent\"><p>" + row.description + "</p></div>");
        }
        byte[] body = (page == null ? "Not found" : page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String details(Row row, String description) {
        return "<html><body><h1>" + row.name + "</h1>" + description + "</body></html>";
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&"))
            if (pair.startsWith(name + "="))
                return pair.substring(name.length() + 1);
        return null;
    }

    private static Row find(String id) {
        return catalog.stream().filter(row -> row.id.equals(id)).findFirst().orElse(null);
    }

    /** The rows whose names hold every term, sorted by the column, descending unless ascending. */
    private static List<Row> search(String terms, int column, boolean ascending) {
        String[] words = terms.toLowerCase(Locale.ROOT).trim().split("\\s+");
        Comparator<Row> order = Comparator.comparingLong(row -> row.value(column));
        return catalog.stream()
                .filter(row -> Arrays.stream(words).allMatch(row.name.toLowerCase(Locale.ROOT)::contains))
                .sorted(ascending ? order : order.reversed())
                .collect(Collectors.toList());
    }

    private static String piratebaySearch(String terms, int page, int column, boolean ascending) {
        List<Row> found = search(terms, column, ascending);
        if (found.isEmpty())
            return "<html><body><h2>No hits. Try adding an asterisk in your search phrase.</h2></body></html>";
        int from = Math.min(page * PIRATEBAY_PAGE, found.size());
        int to = Math.min(from + PIRATEBAY_PAGE, found.size());
        StringBuilder html = new StringBuilder("<html><body><h2><span>Search results: " + terms
                + "</span> Displaying hits from " + from + " to " + to + " (approx " + found.size() + " found)</h2>"
                + "<div id=\"main-content\"><table><thead><tr><th>Type</th><th>Name</th><th>SE</th><th>LE</th></tr></thead><tbody>");
        // Every row here gets the fixed type Software and the fixed uploader stub, whatever the
        // torrent is; the real site fills in each torrent's own category and uploader.
        for (Row row : found.subList(from, to))
            html.append("<tr><td>Software</td><td><div class=\"detName\"><a href=\"https://tpb.party/torrent/")
                    .append(row.id).append('/').append(row.slug()).append("\">").append(row.name)
                    .append("</a></div><a href=\"").append(row.magnet()).append("\">Magnet</a><font class=\"detDesc\">Uploaded ")
                    .append(row.date).append(", Size ").append(row.size()).append(", ULed by stub</font></td><td>")
                    .append(row.seeders).append("</td><td>").append(row.leechers).append("</td></tr>");
        return html.append("</tbody></table></div></body></html>").toString();
    }

    private static String kickassSearch(String terms, int page, int column, boolean ascending) {
        List<Row> found = search(terms, column, ascending);
        int from = Math.min((page - 1) * KICKASS_PAGE, found.size());
        int to = Math.min(from + KICKASS_PAGE, found.size());
        StringBuilder html = new StringBuilder("<html><body><table class=\"data\"><tbody><tr class=\"firstr\">"
                + "<th>torrent name</th><th>size</th><th>age</th><th>seed</th><th>leech</th></tr>");
        for (Row row : found.subList(from, to))
            html.append("<tr><td><div class=\"torrentname\"><a class=\"cellMainLink\" href=\"/").append(row.slug())
                    .append("-t").append(row.id).append(".html\">").append(row.name)
                    .append("</a></div><div class=\"iaconbox\"><a title=\"Torrent magnet link\" href=\"").append(row.magnet())
                    .append("\"></a>").append(row.torrent.isEmpty() ? "" : "<a title=\"Download torrent file\" href=\"https://kickass.onl/torrents/" + row.id + ".torrent\"></a>")
                    .append("</div></td><td>").append(row.size()).append("</td><td>").append(row.date).append("</td><td>")
                    .append(row.seeders).append("</td><td>").append(row.leechers).append("</td></tr>");
        return html.append("</tbody></table></body></html>").toString();
    }
}
