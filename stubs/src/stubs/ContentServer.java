// Stand-in for the app's content server (the real one cannot be had here).
// JDK only: serves the /api/streams* calls from stubs/data/content.json and the
// placeholder files in stubs/files/ under /uploads/, /media/ and /pages/.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContentServer {
    private static final String[] ITEM_TEXT_KEYS = {"title", "subtitle", "content", "extra1", "extra2",
            "extra3", "extra4", "extra5", "extra6", "extra7", "extra10"};
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,15})-(\\d{0,15})");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path filesDir;
    private final List<Map<String, Object>> streams;
    private final String base;

    private ContentServer(int port) throws IOException {
        Path root = Files.isDirectory(Path.of("stubs", "data")) ? Path.of("stubs") : Path.of(".");
        filesDir = root.resolve("files");
        Map<String, Object> data = map(Json.parse(Files.readString(root.resolve("data/content.json"))));
        streams = maps(data.get("streams"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-content-server");
            t.setDaemon(true); // never keeps a test JVM alive
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/api/", this::api);
        http.createContext("/uploads/", ex -> file(ex, "/uploads/"));
        http.createContext("/media/", ex -> file(ex, "/media/"));
        http.createContext("/pages/", ex -> file(ex, "/pages/"));
        http.createContext("/", ex -> send(ex, 404, "text/plain; charset=UTF-8", bytes("not found")));
        http.start();
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and returns the running server. */
    public static ContentServer start(int port) {
        try {
            return new ContentServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stub content server on " + s.base);
    }

    // ---------------------------------------------------------------- API

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        Object value;
        boolean ok = true;
        int status = 200;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                throw new IllegalArgumentException("POST required");
            }
            if (!List.of("/api/streams", "/api/streams/search", "/api/streams/search/extra1",
                    "/api/streams/search/extra6", "/api/streams/vector").contains(path)) {
                status = 404;
                throw new IllegalArgumentException("unknown API " + path);
            }
            Map<String, Object> p = project(ex);
            if (p == null) value = List.of(); // another project: nothing to show
            else if (path.equals("/api/streams")) value = all();
            else if (path.equals("/api/streams/vector")) value = vector(p.get("vector"));
            else if (path.equals("/api/streams/search")) value = search(text(p, "searchString"));
            else value = byExtra(path.endsWith("extra1") ? "extra1" : "extra6", text(p, "searchString"));
        } catch (RuntimeException e) { // IllegalArgumentException: bad params; anything else is a bug here
            ok = false;
            status = status != 200 ? status : e instanceof IllegalArgumentException ? 400 : 500;
            value = status == 500 ? "server error: " + e : "bad request: " + e.getMessage();
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("result", ok ? "success" : "error");
        reply.put("value", value);
        send(ex, status, "application/json; charset=UTF-8", bytes(Json.write(reply)));
    }

    /** Decodes the form field params = [{"idProject": ..., ...}]; returns that object, or null for another project. */
    private static Map<String, Object> project(HttpExchange ex) throws IOException {
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(ct == null ? "" : ct);
        Charset cs = m.find() && Charset.isSupported(m.group(1)) ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        String params = null;
        for (String pair : new String(ex.getRequestBody().readAllBytes(), cs).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), cs).equals("params")) {
                params = URLDecoder.decode(pair.substring(eq + 1), cs);
            }
        }
        if (params == null) throw new IllegalArgumentException("missing form field params");
        Object parsed = Json.parse(params);
        if (!(parsed instanceof List) || ((List<?>) parsed).isEmpty()) {
            throw new IllegalArgumentException("params must be [{...}]");
        }
        Map<String, Object> p = map(((List<?>) parsed).get(0));
        if (p.get("idProject") == null) throw new IllegalArgumentException("missing idProject");
        return "1".equals(id(p.get("idProject"))) ? p : null;
    }

    private static String text(Map<String, Object> p, String key) {
        Object v = p.get(key);
        if (!(v instanceof String)) throw new IllegalArgumentException("missing " + key);
        return (String) v;
    }

    private List<Object> all() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : streams) {
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> it : maps(s.get("items"))) items.add(item(it));
            out.add(group(s, items));
        }
        return out;
    }

    private List<Object> search(String q) {
        List<Object> out = new ArrayList<>();
        if (q.isBlank()) return out;
        for (Map<String, Object> s : streams) {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> it : maps(s.get("items"))) {
                for (String key : new String[] {"title", "content"}) {
                    String t = str(it.get(key));
                    int i = 0;
                    while (i + q.length() <= t.length() && !t.regionMatches(true, i, q, 0, q.length())) i++;
                    if (i + q.length() > t.length()) continue;
                    // snippet: whole words, up to about 60 characters, starting about 20 before the match
                    int start = Math.max(0, i - 20), space = t.indexOf(' ', start);
                    if (start > 0 && space >= 0 && space < i) start = space + 1;
                    int end = Math.min(t.length(), Math.max(start + 60, i + q.length()));
                    space = t.lastIndexOf(' ', end);
                    if (end < t.length() && space >= i + q.length()) end = space;
                    Map<String, Object> hit = new LinkedHashMap<>();
                    hit.put("idItem", it.get("id"));
                    hit.put("title", str(it.get("title")));
                    hit.put("foundString", t.substring(start, end));
                    found.add(hit);
                    break;
                }
            }
            if (!found.isEmpty()) out.add(group(s, found));
        }
        return out;
    }

    private List<Object> byExtra(String key, String q) {
        List<Object> out = new ArrayList<>();
        if (q.isEmpty()) return out;
        for (Map<String, Object> s : streams) {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> it : maps(s.get("items"))) if (q.equals(str(it.get(key)))) found.add(item(it));
            if (!found.isEmpty()) out.add(group(s, found));
        }
        return out;
    }

    private List<Object> vector(Object v) {
        if (!(v instanceof List)) throw new IllegalArgumentException("vector must be an array of [idStream, idItem]");
        List<Object> out = new ArrayList<>();
        for (Object pair : (List<?>) v) {
            if (!(pair instanceof List) || ((List<?>) pair).size() != 2) {
                throw new IllegalArgumentException("vector entry must be [idStream, idItem]");
            }
            String sid = id(((List<?>) pair).get(0)), iid = id(((List<?>) pair).get(1));
            for (Map<String, Object> s : streams) {
                if (!id(s.get("id")).equals(sid)) continue;
                for (Map<String, Object> it : maps(s.get("items"))) {
                    if (!id(it.get("id")).equals(iid)) continue;
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("idItem", it.get("id"));
                    r.put("idStream", s.get("id"));
                    r.put("result", item(it));
                    out.add(r);
                }
            }
        }
        return out;
    }

    private static Map<String, Object> group(Map<String, Object> stream, List<Object> items) {
        Map<String, Object> ps = new LinkedHashMap<>();
        ps.put("idProductstreamContainer", stream.get("id"));
        ps.put("name", str(stream.get("name")));
        Map<String, Object> g = new LinkedHashMap<>();
        g.put("productstream", ps);
        g.put("productitems", items);
        return g;
    }

    /** Builds the full ITEM reply: every key present, file names turned into URLs on this server. */
    private Map<String, Object> item(Map<String, Object> d) {
        Map<String, Object> items = new LinkedHashMap<>();
        items.put("idProductitems", d.get("id"));
        for (String k : ITEM_TEXT_KEYS) items.put(k, str(d.get(k)));
        items.put("timestampPublish", d.getOrDefault("timestampPublish", 0L));
        List<Object> pictures = new ArrayList<>(), urls = new ArrayList<>(), attachments = new ArrayList<>();
        for (Object f : list(d.get("pictures"))) {
            String u = base + "/uploads/" + f;
            pictures.add(obj("pathOriginal", u, "pathProcessed", u, "pathThumbnail", u));
        }
        for (Map<String, Object> u : maps(d.get("urls"))) {
            urls.add(obj("url", base + "/pages/" + str(u.get("url")), "caption", str(u.get("caption"))));
        }
        for (Map<String, Object> a : maps(d.get("attachments"))) {
            String u = base + "/media/" + str(a.get("file"));
            attachments.add(obj("path", u, "url", u, "caption", str(a.get("caption"))));
        }
        List<Object> locations = new ArrayList<>(), contacts = new ArrayList<>();
        for (Map<String, Object> l : maps(d.get("locations"))) {
            locations.add(obj("location", str(l.get("location")), "caption", str(l.get("caption"))));
        }
        for (Map<String, Object> c : maps(d.get("contacts"))) {
            contacts.add(obj("name", str(c.get("name")), "email", str(c.get("email")), "phone", str(c.get("phone"))));
        }
        return obj("items", items, "pictures", pictures, "urls", urls, "attachments", attachments,
                "locations", locations, "contacts", contacts);
    }

    // ---------------------------------------------------------------- files

    private void file(HttpExchange ex, String prefix) throws IOException {
        String method = ex.getRequestMethod();
        if (!method.equals("GET") && !method.equals("POST") && !method.equals("HEAD")) {
            send(ex, 405, "text/plain; charset=UTF-8", bytes("method not allowed"));
            return;
        }
        String name = ex.getRequestURI().getPath().substring(prefix.length());
        if (prefix.equals("/pages/") && FILE_NAME.matcher(name).matches()) name = "page.html";
        Path f = filesDir.resolve(name);
        if (!FILE_NAME.matcher(name).matches() || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain; charset=UTF-8", bytes("not found"));
            return;
        }
        byte[] all = Files.readAllBytes(f);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String type = contentType(name);
        Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")).trim());
        if (!m.matches()) { send(ex, 200, type, all); return; }
        long from = Long.parseLong(m.group(1)), to = m.group(2).isEmpty() ? all.length - 1 : Long.parseLong(m.group(2));
        to = Math.min(to, all.length - 1);
        if (from >= all.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(all, (int) from, part, 0, part.length);
        send(ex, 206, type, part);
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "mp4": return "video/mp4";
            case "mp3": return "audio/mpeg";
            case "srt": return "application/x-subrip; charset=UTF-8";
            case "html": return "text/html; charset=UTF-8";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static String str(Object o) { return o == null ? "" : o.toString(); }

    /** Ids compare by their text: 101, 101.0 and "101" are the same id. */
    private static String id(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) return Long.toString(((Double) o).longValue());
        return str(o).trim();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("expected a JSON object");
        return (Map<String, Object>) o;
    }

    private static List<?> list(Object o) { return o instanceof List ? (List<?>) o : List.of(); }

    private static List<Map<String, Object>> maps(Object o) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object e : list(o)) out.add(map(e));
        return out;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw p.error("trailing text");
            return v;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON " + what + " at " + i);
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private char peek() {
            ws();
            if (i >= s.length()) throw error("ends too early");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) throw error("expected '" + c + "'");
            i++;
        }

        private Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek() == '}') { i++; return m; }
                do {
                    if (peek() != '"') throw error("expected a key");
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (comma('}'));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek() == ']') { i++; return l; }
                do l.add(value()); while (comma(']'));
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            }
            Matcher m = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw error("unexpected '" + c + "'");
            i = m.end();
            if (m.group(2) == null && m.group(3) == null) {
                try { return Long.parseLong(m.group()); } catch (NumberFormatException big) { /* falls through */ }
            }
            return Double.parseDouble(m.group());
        }

        private boolean comma(char close) {
            char c = peek();
            i++;
            if (c == ',') return true;
            if (c == close) return false;
            throw error("expected ',' or '" + close + "'");
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                if (i >= s.length()) throw error("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c < 0x20) throw error("control character in string");
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw error("unterminated string");
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw error("bad \\u escape");
                        try {
                            b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException x) {
                            throw error("bad \\u escape");
                        }
                        i += 4;
                        break;
                    case '"': case '\\': case '/': b.append(e); break;
                    default: throw error("bad escape");
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                b.append(v);
            } else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object e : (List<?>) v) { b.append(sep); write(e, b); sep = ","; }
                b.append(']');
            } else {
                b.append('"');
                for (char c : v.toString().toCharArray()) {
                    switch (c) {
                        case '"': b.append("\\\""); break;
                        case '\\': b.append("\\\\"); break;
                        case '\n': b.append("\\n"); break;
                        case '\r': b.append("\\r"); break;
                        case '\t': b.append("\\t"); break;
                        default:
                            if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                            else b.append(c);
                    }
                }
                b.append('"');
            }
        }
    }
}
