/*
 * Stand-in for the desktop program that the app exchanges maps with (settings rows 5 and 6,
 * ExportPcActivity and ImportPCActivity): a small HTTP server, JDK only, that holds folders and
 * maps in memory.
 *   GET  /verify  {"status":"ok","url":"http://<the address the request came in on>:<port>/"}
 *   POST /export  stores the posted {"folders":[{"name"}],"maps":[{"_id","title","content",
 *                 "created_at","updated_at","star","gmode","tags":[...],"folder":<folder name>}]}:
 *                 folders by name, maps by the id this side gave them (a new id for "" or an
 *                 unknown one); answers {"status":"ok"}
 *   GET  /import  what it holds, in the shape ImportUtils parses: {"folders":[{"name","_id"}],
 *                 "maps":[{"_id","title","content","created_at","updated_at","pc_folder_id",
 *                 "star","gmode","tags":"[{\"tag\":...}]"}]}
 * A file given at the start is stored as an export: the body the app posts, or a file that the
 * app's file export writes ({"map":[...]}).
 *
 * Start it (the app reaches 127.0.0.1 with the connection code 127000000001):
 *   java stubs/standin/PcSide.java [file, or "" for none] [address, default 127.0.0.1] [port, default 8080]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PcSide {
    private final HttpServer server;
    /** Folder id to name, and map id to its fields ("folder" holds the folder id). */
    private final Map<String, String> folders = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> maps = new LinkedHashMap<>();

    public PcSide(File file, String address, int port) throws IOException {
        if (file != null) {
            store(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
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
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String body;
        if (path.equals("/verify")) {
            InetSocketAddress local = ex.getLocalAddress();
            body = "{\"status\":\"ok\",\"url\":" + quote("http://" + local.getAddress().getHostAddress()
                    + ":" + local.getPort() + "/") + "}";
        } else if (path.equals("/export") && ex.getRequestMethod().equals("POST")) {
            try {
                store(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = "{\"status\":\"ok\"}";
            } catch (RuntimeException e) {
                status = 400;
                body = "{\"status\":\"error\",\"message\":" + quote(String.valueOf(e.getMessage())) + "}";
            }
        } else if (path.equals("/import")) {
            body = holdings();
        } else {
            status = 404;
            body = "{\"status\":\"error\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Stores an export; nothing is stored when it is malformed. */
    @SuppressWarnings("unchecked")
    public synchronized void store(String json) {
        Map<String, Object> body = (Map<String, Object>) new Json(json).read();
        List<Object> fs = list(body.containsKey("folders") ? body.get("folders") : new ArrayList<>());
        List<Object> ms = list(body.containsKey("maps") ? body.get("maps") : body.get("map"));
        Map<String, String> newFolders = new LinkedHashMap<>(folders);
        Map<String, Map<String, Object>> newMaps = new LinkedHashMap<>(maps);
        for (Object f : fs) {
            folderId(newFolders, text(((Map<String, Object>) f).get("name")));
        }
        for (Object o : ms) {
            Map<String, Object> m = (Map<String, Object>) o;
            String id = m.get("_id") == null ? "" : text(m.get("_id"));
            if (!newMaps.containsKey(id)) {
                id = UUID.randomUUID().toString();
            }
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("folder", folderId(newFolders, text(m.get("folder"))));
            map.put("title", text(m.get("title")));
            map.put("content", text(m.get("content")));
            map.put("created_at", number(m.get("created_at")));
            map.put("updated_at", number(m.get("updated_at")));
            map.put("star", number(m.get("star")));
            map.put("gmode", number(m.get("gmode")));
            map.put("tags", tags(m.get("tags")));
            newMaps.put(id, map);
        }
        folders.putAll(newFolders);
        maps.putAll(newMaps);
    }

    /** The folders and maps held, as /import serves them. */
    @SuppressWarnings("unchecked")
    public synchronized String holdings() {
        StringBuilder sb = new StringBuilder("{\"folders\":[");
        String sep = "";
        for (Map.Entry<String, String> f : folders.entrySet()) {
            sb.append(sep).append("{\"name\":").append(quote(f.getValue()))
                    .append(",\"_id\":").append(quote(f.getKey())).append("}");
            sep = ",";
        }
        sb.append("],\"maps\":[");
        sep = "";
        for (Map.Entry<String, Map<String, Object>> e : maps.entrySet()) {
            Map<String, Object> m = e.getValue();
            StringBuilder tags = new StringBuilder("[");
            for (String t : (List<String>) m.get("tags")) {
                tags.append(tags.length() > 1 ? "," : "").append("{\"tag\":").append(quote(t)).append("}");
            }
            sb.append(sep).append("{\"_id\":").append(quote(e.getKey()))
                    .append(",\"title\":").append(quote((String) m.get("title")))
                    .append(",\"content\":").append(quote((String) m.get("content")))
                    .append(",\"created_at\":").append(m.get("created_at"))
                    .append(",\"updated_at\":").append(m.get("updated_at"))
                    .append(",\"pc_folder_id\":").append(quote((String) m.get("folder")))
                    .append(",\"star\":").append(m.get("star"))
                    .append(",\"gmode\":").append(m.get("gmode"))
                    .append(",\"tags\":").append(quote(tags.append("]").toString())).append("}");
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    /** The id of the folder with this name, which is added when there is none. */
    private static String folderId(Map<String, String> folders, String name) {
        if (name.trim().isEmpty()) {
            throw new IllegalArgumentException("a folder without a name");
        }
        for (Map.Entry<String, String> f : folders.entrySet()) {
            if (f.getValue().equals(name)) {
                return f.getKey();
            }
        }
        String id = UUID.randomUUID().toString();
        folders.put(id, name);
        return id;
    }

    /** Tags as the app posts them (["a","b"]) or as this side serves them ([{"tag":"a"}], maybe in a string). */
    @SuppressWarnings("unchecked")
    private static List<String> tags(Object o) {
        List<String> tags = new ArrayList<>();
        if (o == null) {
            return tags;
        }
        for (Object t : list(o instanceof String ? new Json((String) o).read() : o)) {
            tags.add(text(t instanceof Map ? ((Map<String, Object>) t).get("tag") : t));
        }
        return tags;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        if (!(o instanceof List)) {
            throw new IllegalArgumentException("not a list: " + o);
        }
        return (List<Object>) o;
    }

    private static String text(Object o) {
        if (o == null || o instanceof Map || o instanceof List) {
            throw new IllegalArgumentException("not a text: " + o);
        }
        return o.toString();
    }

    private static long number(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        }
        throw new IllegalArgumentException("not a number: " + o);
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers Longs or Doubles. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object read() {
            try {
                Object v = value();
                space();
                if (i == s.length()) {
                    return v;
                }
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                // falls through to the error below
            }
            throw new IllegalArgumentException("malformed JSON at " + i);
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (!take('}')) {
                    do {
                        space();
                        String k = string();
                        expect(':');
                        m.put(k, value());
                    } while (take(','));
                    expect('}');
                }
                return m;
            } else if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (!take(']')) {
                    do {
                        l.add(value());
                    } while (take(','));
                    expect(']');
                }
                return l;
            } else if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else {
                        int k = "bfnrt".indexOf(c);
                        c = k >= 0 ? "\b\f\n\r\t".charAt(k) : c;
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }

        private boolean take(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!take(c)) {
                throw new IndexOutOfBoundsException();
            }
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        File file = args.length > 0 && !args[0].isEmpty() ? new File(args[0]) : null;
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        new PcSide(file, address, port).start();
        String code = "";
        for (String part : address.split("\\.")) {
            code += String.format("%03d", Integer.parseInt(part));
        }
        System.out.println("PC side on http://" + address + ":" + port + "/, connection code " + code);
    }
}
