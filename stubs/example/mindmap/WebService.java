/*
 * Stand-in for the app's web service, which can't be had here: the rapi and mindapi hosts, the
 * upload host, the content hosts (dblogs, avatar) and api.mindmap.example. JDK only, data in
 * memory. It listens on 127.0.0.2, port 80 (http) and port 443 (https, with the certificate in
 * stubs/standin.p12, which the test run trusts), and answers by the request's Host header, as
 * stubs/hosts points those hosts here. Replies that the app reads always come with status 200 and
 * carry errors in their JSON, since the app's retry interceptor fails on any other status.
 * Run, as root from the project's folder: java stubs/example/mindmap/WebService.java
 * Tests: WebService.start() and WebService.stop().
 */
package example.mindmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebService implements HttpHandler {
    static final String ADDRESS = "127.0.0.2";
    static final String KEYSTORE = "stubs/standin.p12";
    static final char[] PASSWORD = "standin".toCharArray();
    static final int PAGE_SIZE = 10;
    private static HttpServer http;
    private static HttpsServer https;

    private final List<Map<String, Object>> users = new ArrayList<>();
    private final Map<String, Map<String, Object>> sessions = new HashMap<>(); // cookie value -> user
    private final Map<Integer, Map<String, Object>> dblogs = new TreeMap<>();
    private final Map<Integer, Map<String, Object>> preIds = new HashMap<>(); // id handed out -> user
    private final Map<String, String> uploadTokens = new HashMap<>(); // token -> file it may write
    private final Map<String, byte[]> files = new HashMap<>(); // "host/path" -> content
    private int nextId = 1;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("web service stand-in on http://" + ADDRESS + " and https://" + ADDRESS);
    }

    public static synchronized void start() throws Exception {
        if (http != null) return;
        try {
            http = HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0);
            https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
        } catch (BindException e) {
            // Another stand-in serves already, e.g. one started in another Robolectric sandbox.
            stop();
            System.err.println("WebService: " + ADDRESS + " is taken, the server there answers");
            return;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        WebService service = new WebService();
        http.createContext("/", service);
        https.createContext("/", service);
        http.start();
        https.start();
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath().substring(1);
        String method = ex.getRequestMethod();
        InputStream in = ex.getRequestBody();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();
        Map<String, Object> user = sessions.get(cookie(ex));
        try {
            switch (host) {
            case "rapi.mindmap.example":
                String text = new String(body, StandardCharsets.UTF_8);
                send(ex, 200, rapi(ex, method, path, text.isEmpty() ? null : parse(text), user));
                break;
            case "mindapi.mindmap.example":
                if (path.equals("search")) {
                    send(ex, 200, map("data", search(query(ex.getRequestURI().getRawQuery()))));
                } else {
                    send(ex, 404, map("msg", "no such url"));
                }
                break;
            case "upload.qiniu.com":
                send(ex, 200, putb64(path, ex.getRequestHeaders().getFirst("Authorization"), body));
                break;
            case "api.mindmap.example":
                if (path.equals("img/upload")) {
                    send(ex, 200, upload(ex, body));
                } else if (path.equals("register/extra")) {
                    send(ex, 200, extra(user, body));
                } else {
                    send(ex, 404, map("msg", "no such url"));
                }
                break;
            default:
                byte[] file = files.get(host + "/" + path);
                if (file == null && host.equals("dblogs.mindmap.example") && path.matches("\\d+")
                        && dblogs.containsKey(Integer.parseInt(path))) {
                    file = new byte[0]; // a dblog without content
                }
                // dblog.html, a file:// page, reads the content by XMLHttpRequest
                ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                ex.sendResponseHeaders(file == null ? 404 : 200, file == null || file.length == 0 ? -1 : file.length);
                if (file != null && file.length > 0) ex.getResponseBody().write(file);
                ex.close();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 200, error(4, "wrong params format"));
        }
    }

    @SuppressWarnings("unchecked")
    private Object rapi(HttpExchange ex, String method, String path, Object in, Map<String, Object> user) {
        Map<?, ?> params = in instanceof Map ? (Map<?, ?>) in : new HashMap<>();
        if (path.equals("user/session/via_email")) {
            Map<String, Object> found = find("email", params.get("email"));
            if (found == null || !found.get("password").equals(params.get("password"))) {
                return ok(new HashMap<>()); // no user_info: the app's "email or password wrong"
            }
            return ok(map("user_info", profile(newSession(ex, found))));
        }
        if (path.equals("user/register/via_email")) {
            String email = (String) params.get("email");
            String nick = (String) params.get("nick_name");
            String password = (String) params.get("password");
            if (email == null || nick == null || password == null) return error(4, "wrong params format");
            if (find("email", email) != null) return error(1, "该邮箱已注册"); // email taken
            if (find("nick_name", nick) != null) return error(1, "该昵称已被使用"); // nick name taken
            Map<String, Object> u = map("_id", users.size() + 1, "email", email, "nick_name", nick,
                    "password", password, "sex", -1, "mobile_number", "", "avatar_ver", 0, "created_at", now());
            users.add(u);
            return ok(profile(newSession(ex, u)));
        }
        Matcher m = Pattern.compile("dblogs/(\\d+)").matcher(path);
        Integer id = m.matches() ? Integer.valueOf(m.group(1)) : null;
        Map<String, Object> dblog = id == null ? null : dblogs.get(id);
        if (method.equals("GET") && id != null) {
            return dblog == null ? error(-504, "no such dblog")
                    : ok(map("faved", false, "followed", false, "dblog", withAuthor(dblog)));
        }
        if (user == null) return error(3, "authorization failed");
        if (path.equals("dblogs/pre_id")) {
            preIds.put(nextId, user);
            return ok(nextId++);
        }
        m = Pattern.compile("qiniu/upload_token/dblogs/(\\d+)").matcher(path);
        if (m.matches()) {
            int key = Integer.parseInt(m.group(1));
            boolean own = preIds.get(key) == user || dblogs.containsKey(key) && dblogs.get(key).get("user_id").equals(user.get("_id"));
            if (!own) return error(7, "no right");
            String token = UUID.randomUUID().toString();
            uploadTokens.put(token, "dblogs.mindmap.example/" + key);
            return ok(List.of(map("upload_token", token, "key", "" + key)));
        }
        if (method.equals("POST") && path.equals("dblogs")) {
            id = ((Number) params.get("_id")).intValue();
            if (preIds.get(id) != user) return error(4, "no such pre id");
            preIds.remove(id);
            dblog = map("_id", id, "user_id", user.get("_id"), "created_at", now(), "digest", "");
            dblog.putAll((Map<String, Object>) params);
            dblog.put("updated_at", now());
            dblogs.put(id, dblog);
            return ok(id);
        }
        if (method.equals("PUT") && dblog != null) {
            if (!dblog.get("user_id").equals(user.get("_id"))) return error(7, "no right");
            dblog.putAll((Map<String, Object>) params);
            dblog.put("_id", id);
            dblog.put("updated_at", now());
            return map("code", 0);
        }
        return error(-404, "no such url");
    }

    /** The dblogs having the tag, newest first, one page. */
    private List<Object> search(Map<String, String> q) {
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> d : dblogs.values()) {
            for (Object tag : (List<?>) d.get("tags")) {
                if (tag.toString().equalsIgnoreCase(q.get("tags").trim())) {
                    found.add(0, withAuthor(d));
                    break;
                }
            }
        }
        int from = Math.min(found.size(), Integer.parseInt(q.get("page")) * PAGE_SIZE);
        return found.subList(from, Math.min(found.size(), from + PAGE_SIZE));
    }

    /** putb64/<size>/key/<url-safe base64 of the key>: stores the base64 body under the token's file. */
    private Object putb64(String path, String authorization, byte[] body) {
        String[] p = path.split("/");
        String key = new String(Base64.getUrlDecoder().decode(p[3]), StandardCharsets.UTF_8);
        String file = uploadTokens.get(String.valueOf(authorization).replaceFirst("^UpToken ", ""));
        if (file == null || !file.endsWith("/" + key)) return map("error", "bad token");
        files.put(file, Base64.getDecoder().decode(new String(body, StandardCharsets.US_ASCII).trim()));
        return map("key", key);
    }

    /** img/upload: a multipart form with the fields type and token and the image file. */
    private Object upload(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split > 0 && name.find()) {
                parts.put(name.group(1), part.substring(split + 4, part.length() - 2));
            }
        }
        if (parts.get("image") == null) return map("error", "no image");
        String file = parts.get("type") + ".mindmap.example/" + UUID.randomUUID();
        files.put(file, parts.get("image").getBytes(StandardCharsets.ISO_8859_1));
        return map("url", "http://" + file);
    }

    /** register/extra: a form with sex, mobile, device and maybe latlng for the signed-in user. */
    private Object extra(Map<String, Object> user, byte[] body) {
        if (user == null) return error(3, "authorization failed");
        Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
        user.put("sex", Integer.parseInt(form.get("sex")));
        user.put("mobile_number", form.get("mobile"));
        user.put("device", form.get("device"));
        user.put("latlng", form.get("latlng"));
        return map("code", 0);
    }

    private Map<String, Object> newSession(HttpExchange ex, Map<String, Object> u) {
        String sess = UUID.randomUUID().toString();
        sessions.put(sess, u);
        ex.getResponseHeaders().add("Set-Cookie", "_dblog_sess=" + sess + "; Path=/");
        return u;
    }

    private static String cookie(HttpExchange ex) {
        for (String c : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            Matcher m = Pattern.compile("_dblog_sess=([^;\\s]+)").matcher(c);
            if (m.find()) return m.group(1);
        }
        return null;
    }

    private Map<String, Object> find(String field, Object value) {
        for (Map<String, Object> u : users) {
            if (u.get(field).equals(value)) return u;
        }
        return null;
    }

    private Map<String, Object> profile(Map<String, Object> u) {
        Map<String, Object> p = new LinkedHashMap<>(u);
        p.remove("password");
        int count = 0;
        for (Map<String, Object> d : dblogs.values()) {
            if (d.get("user_id").equals(u.get("_id"))) count++;
        }
        p.put("dblogs_count", count);
        return p;
    }

    private Map<String, Object> withAuthor(Map<String, Object> dblog) {
        Map<String, Object> u = find("_id", dblog.get("user_id"));
        Map<String, Object> d = new LinkedHashMap<>(dblog);
        d.put("user_info", map("_id", u.get("_id"), "nick_name", u.get("nick_name"), "sex", u.get("sex"),
                "avatar_ver", u.get("avatar_ver")));
        return d;
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static Map<String, Object> ok(Object data) {
        return map("code", 0, "data", data);
    }

    private static Map<String, Object> error(int code, String msg) {
        return map("code", code, "msg", msg);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void send(HttpExchange ex, int status, Object reply) throws IOException {
        byte[] out = write(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // JSON, as much as the app sends and reads

    static String write(Object o) {
        StringBuilder sb = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() == 0 ? "{" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
            }
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (o instanceof List) {
            for (Object v : (List<?>) o) sb.append(sb.length() == 0 ? "[" : ",").append(write(v));
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        if (!(o instanceof String)) return String.valueOf(o);
        for (char c : ((String) o).toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
        }
        return "\"" + sb + "\"";
    }

    static Object parse(String s) {
        return value(s, new int[] {0});
    }

    private static Object value(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        char c = s.charAt(at[0]++);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
                if (s.charAt(at[0]) == '}' || s.charAt(at[0]) == ']') {
                    at[0]++;
                    return c == '{' ? m : l;
                }
                if (s.charAt(at[0]) == ',') at[0]++;
                Object v = value(s, at);
                if (c == '{') {
                    while (s.charAt(at[0]) != ':') at[0]++;
                    at[0]++;
                    m.put((String) v, value(s, at));
                } else {
                    l.add(v);
                }
                while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (char d; (d = s.charAt(at[0]++)) != '"';) {
                if (d == '\\') {
                    d = s.charAt(at[0]++);
                    int i = "bfnrt".indexOf(d);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
                        at[0] += 4;
                    } else if (i >= 0) {
                        d = "\b\f\n\r\t".charAt(i);
                    }
                }
                sb.append(d);
            }
            return sb.toString();
        }
        int start = at[0] - 1;
        while (at[0] < s.length() && ",}] \n\r\t".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String word = s.substring(start, at[0]);
        if (word.equals("null")) return null;
        if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
        return word.matches("-?\\d+") ? (Number) Long.valueOf(word) : (Number) Double.valueOf(word);
    }
}
