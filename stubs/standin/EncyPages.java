/*
 * Stand-in for the four encyclopedia sites that EncyActivity crawls (baike.baidu.com,
 * www.baike.com, zh.wikipedia.org, en.wikipedia.org): a small page server, JDK only, that serves
 * each term's article page from a folder of HTML files, one sub-folder per site:
 *   <folder>/<host>/<term>.html
 * for the sites' address forms
 *   /search/word?word=<term>  and  /item/<term>   (baike.baidu.com; the meanings' links)
 *   /wiki/<term>                                   (the other three)
 * The term is URL-decoded as the sites read it: "+" is a space in the query and a plus sign in a
 * path. An unknown term or address gets a 404. The files must have the HTML structure the site's
 * crawler reads (AsyncBaidu, AsyncBaike, AsyncWiki).
 *
 * Start it by hand (the sites' hosts must resolve to the address, for a JVM through
 * -Djdk.net.hosts.file=stubs/hosts; port 80 needs root):
 *   java stubs/standin/EncyPages.java <folder> [address, default 127.0.0.3] [port, default 80]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class EncyPages {
    private final File folder;
    private final HttpServer server;

    public EncyPages(File folder, String address, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/", this::serve);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String term = term(ex.getRequestURI());
        File page = null;
        if (host != null && term != null) {
            File dir = new File(folder, host.replaceFirst(":\\d+$", ""));
            page = new File(dir, term + ".html").getCanonicalFile();
            if (!page.getPath().startsWith(dir.getCanonicalPath() + File.separator)) page = null;
        }
        byte[] body;
        int status;
        if (page != null && page.isFile()) {
            body = Files.readAllBytes(page.toPath());
            status = 200;
        } else {
            body = "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8);
            status = 404;
        }
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The term an address asks for, or null when it is no article address. */
    private static String term(URI uri) {
        String path = uri.getRawPath();
        if (path.equals("/search/word") && uri.getRawQuery() != null) {
            for (String param : uri.getRawQuery().split("&")) {
                if (param.startsWith("word=")) return decode(param.substring(5));
            }
        } else if (path.startsWith("/item/") || path.startsWith("/wiki/")) {
            return decode(path.substring(6).replace("+", "%2B"));
        }
        return null;
    }

    private static String decode(String s) {
        s = URLDecoder.decode(s, StandardCharsets.UTF_8);
        return s.isEmpty() ? null : s;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: EncyPages <folder> [address] [port]");
            System.exit(2);
        }
        String address = args.length > 1 ? args[1] : "127.0.0.3";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        new EncyPages(new File(args[0]), address, port).start();
        System.out.println("encyclopedia pages from " + args[0] + " on " + address + ":" + port);
    }
}
