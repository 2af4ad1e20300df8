// Stand-in Spot REST server for development and tests: `java stubs/server/SpotServer.java PORT [data.json]`.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
public class SpotServer {

    static final String PREFIX = "/reporters/v3";
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final SecureRandom RANDOM = new SecureRandom();

    static Map<String, Object> data;
    static final Map<String, Map<String, Object>> reporters = new LinkedHashMap<>();
    static final List<Map<String, Object>> reports = new ArrayList<>();
    static final Map<String, Upload> photos = new HashMap<>();
    static int nextReporterId = 8001, nextReportId = 50001;

    record Upload(String filename, String type, byte[] bytes) {}

    static class Http extends RuntimeException {
        final int code;
        Http(int code, String message) { super(message); this.code = code; }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path file = args.length > 1 ? Path.of(args[1])
                : Path.of(SpotServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("data.json");
        data = (Map<String, Object>) Json.parse(Files.readString(file));
        for (Object r : list("reporters")) reporters.put(str(((Map<String, Object>) r).get("id")), (Map<String, Object>) r);
        for (Object r : list("reports")) {
            Map<String, Object> report = (Map<String, Object>) r;
            reports.add(report);
            Object color = report.remove("photo_color");
            if (color != null) photos.put(str(report.get("id")), new Upload("photo.jpg", "image/jpeg", placeholder(str(color))));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SpotServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("SpotServer listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    // ================
    // Routing
    // ================

    static void handle(HttpExchange ex) {
        try (ex) {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            System.err.println(method + " " + ex.getRequestURI());
            try {
                if (!path.startsWith(PREFIX + "/")) throw new Http(404, "Not found");
                path = path.substring(PREFIX.length());
                Matcher m;
                synchronized (SpotServer.class) {
                    if (method.equals("GET") && (m = match("/photos/([^/]+)/\\w+\\.\\w+", path)) != null) {
                        Upload photo = photos.get(m.group(1));
                        if (photo == null) throw new Http(404, "Not found");
                        send(ex, 200, photo.type(), photo.bytes());
                    } else if (method.equals("POST") && path.equals("/reporters.json")) {
                        json(ex, 201, createReporter(body));
                    } else if (method.equals("PUT") && (m = match("/reporters/([^/]+)\\.json", path)) != null) {
                        json(ex, 200, updateReporter(ex, m.group(1), body));
                    } else if (method.equals("GET") && (m = match("/reporters/([^/]+)/reports/sync\\.json", path)) != null) {
                        sync(ex, m.group(1));
                    } else if (method.equals("POST") && path.equals("/reports.json")) {
                        json(ex, 201, createReport(ex, body));
                    } else if (method.equals("GET") && (m = match("/reports/([^/]+)\\.json", path)) != null) {
                        Map<String, Object> reporter = auth(ex);
                        Map<String, Object> report = findReport(m.group(1));
                        if (!visible(report, reporter)) throw new Http(404, "Not found");
                        json(ex, 200, output(ex, report));
                    } else if (method.equals("PUT") && (m = match("/reports/([^/]+)/mark_objectionable\\.json", path)) != null) {
                        json(ex, 200, flagReport(ex, m.group(1)));
                    } else if (method.equals("GET") && path.equals("/address.json")) {
                        auth(ex);
                        json(ex, 200, Map.of("address", address(query(ex))));
                    } else {
                        throw new Http(404, "Not found");
                    }
                }
            } catch (Http e) {
                if (e.code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Spot\"");
                json(ex, e.code, Map.of("status_message", e.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                json(ex, 400, Map.of("status_message", "Bad request: " + e));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    static Map<String, Object> auth(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) throw new Http(401, "Authentication required.");
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        for (Map<String, Object> reporter : reporters.values()) {
            if (credentials.length == 2 && credentials[0].equals(reporter.get("username")) && credentials[1].equals(reporter.get("password"))) {
                if (Boolean.TRUE.equals(reporter.get("banned"))) throw new Http(403, banMessage());
                return reporter;
            }
        }
        throw new Http(401, "Invalid credentials.");
    }

    static String banMessage() {
        return str(data.getOrDefault("banned_message", "This reporter has been blocked."));
    }

    // ================
    // Reporters
    // ================

    static Map<String, Object> createReporter(byte[] body) {
        Map<String, Object> posted = new LinkedHashMap<>((Map<String, Object>) parseBody(body).get("reporter"));
        String token = rememberToken(posted);
        for (Map<String, Object> reporter : reporters.values()) {
            if (token != null && token.equals(rememberToken(reporter)) && Boolean.TRUE.equals(reporter.get("banned"))) throw new Http(403, banMessage());
        }
        String id = String.valueOf(nextReporterId++);
        Map<String, Object> reporter = new LinkedHashMap<>();
        reporter.put("id", id);
        reporter.put("username", "reporter" + id);
        reporter.put("password", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()));
        reporter.put("created_at", now());
        merge(reporter, posted);
        reporters.put(id, reporter);
        return reporterOutput(reporter);
    }

    static Map<String, Object> updateReporter(HttpExchange ex, String id, byte[] body) {
        Map<String, Object> posted = (Map<String, Object>) parseBody(body).get("reporter");
        Map<String, Object> reporter = reporters.get(id);
        if (reporter == null) throw new Http(404, "Not found");
        // Credentials, unless the device identifies itself by its remember token
        String token = rememberToken(reporter);
        if (ex.getRequestHeaders().containsKey("Authorization") || token == null || !token.equals(rememberToken(posted))) {
            if (auth(ex) != reporter) throw new Http(401, "Invalid credentials.");
        } else if (Boolean.TRUE.equals(reporter.get("banned"))) {
            throw new Http(403, banMessage());
        }
        merge(reporter, posted);
        return reporterOutput(reporter);
    }

    static void merge(Map<String, Object> reporter, Map<String, Object> posted) {
        for (Map.Entry<String, Object> e : posted.entrySet()) {
            if (!List.of("id", "username", "password", "banned", "created_at").contains(e.getKey())) reporter.put(e.getKey(), e.getValue());
        }
        reporter.putIfAbsent("favorites", new ArrayList<>());
        reporter.put("updated_at", now());
    }

    static Map<String, Object> reporterOutput(Map<String, Object> reporter) {
        Map<String, Object> out = new LinkedHashMap<>(reporter);
        out.remove("banned");
        return out;
    }

    static String rememberToken(Map<String, Object> reporter) {
        Object device = reporter == null ? null : reporter.get("device");
        return device instanceof Map ? (String) ((Map<String, Object>) device).get("remember_token") : null;
    }

    // ================
    // Sync
    // ================

    static void sync(HttpExchange ex, String id) throws Exception {
        Map<String, Object> reporter = auth(ex);
        if (!id.equals(reporter.get("id"))) throw new Http(401, "Invalid credentials.");
        Map<String, String> query = query(ex);
        Instant since = query.containsKey("timestamp") ? time(query.get("timestamp")) : null;
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "300"));

        List<Map<String, Object>> sorted = new ArrayList<>(reports);
        sorted.sort(Comparator.comparing((Map<String, Object> r) -> time(r.get("updated_at"))).reversed());
        List<Object> updated = new ArrayList<>();
        int own = 0, others = 0;
        for (Map<String, Object> report : sorted) {
            if (since != null && !time(report.get("updated_at")).isAfter(since)) continue;
            if (!visible(report, reporter) || updated.size() >= perPage) continue;
            boolean mine = id.equals(report.get("reporter_id"));
            if (mine ? own++ < limit : others++ < limit) updated.add(output(ex, report));
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("service_categories", data.get("service_categories"));
        result.put("services", data.get("services"));
        result.put("alerts", data.get("alerts"));
        result.put("reports", updated);
        result.put("places", data.get("places"));
        result.putAll((Map<String, Object>) data.getOrDefault("sync", Map.of()));
        ex.getResponseHeaders().set("Sync-Last-Updated", sorted.isEmpty() ? now() : str(sorted.get(0).get("updated_at")));
        json(ex, 200, result);
    }

    // ================
    // Reports
    // ================

    static boolean visible(Map<String, Object> report, Map<String, Object> reporter) {
        return report != null && (Boolean.TRUE.equals(report.get("shared")) || Objects.equals(report.get("reporter_id"), reporter.get("id")));
    }

    static Map<String, Object> findReport(String id) {
        for (Map<String, Object> report : reports) {
            if (id.equals(str(report.get("id")))) return report;
        }
        throw new Http(404, "Not found");
    }

    static Map<String, Object> createReport(HttpExchange ex, byte[] body) {
        Map<String, Object> reporter = auth(ex);
        Map<String, Upload> files = new HashMap<>();
        Map<String, Object> form = multipart(ex, body, files);
        Map<String, Object> in = (Map<String, Object>) form.getOrDefault("report", new LinkedHashMap<>());

        Map<String, Object> service = null;
        for (Object s : list("services")) {
            if (str(((Map<String, Object>) s).get("id")).equals(in.get("service_id"))) service = (Map<String, Object>) s;
        }
        if (service == null) throw new Http(422, in.get("service_id") == null ? "Service is required." : "Unknown service " + in.get("service_id") + ".");

        Map<String, Object> location = new LinkedHashMap<>();
        if (in.get("location") instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) in.get("location")).entrySet()) {
                String value = str(e.getValue()).trim();
                if (value.isEmpty() || value.equals("null")) continue;
                if (e.getKey().equals("coordinates")) {
                    String[] latLng = value.split(",");
                    location.put("coordinates", List.of(Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())));
                } else {
                    location.put(e.getKey(), value);
                }
            }
        }
        if (!location.containsKey("coordinates") && !location.containsKey("address")) throw new Http(422, "Location is required.");

        // Details, typed by the service's detail definitions
        Map<String, Object> details = new LinkedHashMap<>();
        if (in.get("details") instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) in.get("details")).entrySet()) {
                Object value = e.getValue();
                String kind = "";
                for (Object d : (List<Object>) service.getOrDefault("detail_definitions", List.of())) {
                    if (e.getKey().equals(((Map<String, Object>) d).get("name"))) kind = str(((Map<String, Object>) d).get("kind"));
                }
                if (kind.equals("Boolean")) value = Boolean.parseBoolean(str(value));
                if (kind.equals("Number") && str(value).matches("-?\\d+")) value = Long.parseLong(str(value));
                details.put(e.getKey(), value);
            }
        }

        String id = String.valueOf(nextReportId++), now = now();
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("id", id);
        report.put("ticket", "FW-" + id);
        report.put("service_id", service.get("id"));
        report.put("reporter_id", reporter.get("id"));
        report.put("status", "submitted");
        report.put("reported_via", "Android");
        if (in.get("description") != null) report.put("description", in.get("description"));
        report.put("location", location);
        if (!details.isEmpty()) report.put("details", details);
        if (in.get("contact") instanceof Map) report.put("contact", in.get("contact"));
        report.put("shared", "true".equals(in.get("shared")));
        report.put("hidden", false);
        for (String key : List.of("created_at", "submitted_at", "updated_at", "status_updated_at")) report.put(key, now);
        reports.add(report);

        Upload photo = files.get("report[photo]");
        if (photo != null && photo.bytes().length > 0) photos.put(id, photo);
        return output(ex, report);
    }

    static Map<String, Object> flagReport(HttpExchange ex, String id) {
        Map<String, Object> reporter = auth(ex);
        Map<String, Object> report = findReport(id);
        if (!visible(report, reporter)) throw new Http(404, "Not found");
        if (Objects.equals(report.get("reporter_id"), reporter.get("id"))) throw new Http(403, "You can't flag your own report.");
        List<Object> flaggedBy = (List<Object>) report.computeIfAbsent("flagged_by", k -> new ArrayList<>());
        if (!flaggedBy.contains(reporter.get("id"))) flaggedBy.add(reporter.get("id"));
        report.put("hidden", true);
        report.put("updated_at", now());
        return output(ex, report);
    }

    // Copy of a stored report as the app gets it, with absolute URLs of its photo variants
    static Map<String, Object> output(HttpExchange ex, Map<String, Object> report) {
        Map<String, Object> out = new LinkedHashMap<>(report);
        out.remove("flagged_by");
        out.putIfAbsent("short_url", base(ex) + PREFIX + "/reports/" + report.get("id") + ".json");
        Upload photo = photos.get(str(report.get("id")));
        if (photo != null) {
            String ext = photo.filename().contains(".") ? photo.filename().substring(photo.filename().lastIndexOf('.')) : ".jpg";
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("title", "Submitted Photo");
            for (String variant : List.of("image", "thumb", "thumb_large", "preview")) {
                p.put(variant + "_url", base(ex) + PREFIX + "/photos/" + report.get("id") + "/" + variant + ext);
            }
            out.put("photos", List.of(p));
        }
        return out;
    }

    // ================
    // Address lookup
    // ================

    static String address(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("lat")), lng = Double.parseDouble(query.get("lng"));
        double best = ((Number) data.getOrDefault("address_radius_meters", 200L)).doubleValue();
        String result = "INVALID";
        for (Object a : list("addresses")) {
            Map<String, Object> address = (Map<String, Object>) a;
            double aLat = ((Number) address.get("lat")).doubleValue(), aLng = ((Number) address.get("lng")).doubleValue();
            double dLat = Math.toRadians(aLat - lat), dLng = Math.toRadians(aLng - lng);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(aLat)) * Math.pow(Math.sin(dLng / 2), 2);
            double meters = 2 * 6371000 * Math.asin(Math.sqrt(h));
            if (meters <= best) {
                best = meters;
                result = str(address.get("address"));
            }
        }
        return result;
    }

    // ================
    // HTTP helpers
    // ================

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static Map<String, Object> parseBody(byte[] body) {
        try {
            Map<String, Object> json = (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
            if (json.get("reporter") instanceof Map) return json;
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Http(422, "Expected {\"reporter\": {...}}.");
    }

    // Parses a multipart/form-data body: fields named a[b][c] become nested maps, files go to files
    static Map<String, Object> multipart(HttpExchange ex, byte[] body, Map<String, Upload> files) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/form-data") || !b.find()) throw new Http(422, "Expected multipart/form-data.");
        String s = new String(body, StandardCharsets.ISO_8859_1), delimiter = "--" + b.group(1);
        Map<String, Object> form = new LinkedHashMap<>();
        int pos = s.indexOf(delimiter);
        while (pos >= 0 && !s.startsWith("--", pos + delimiter.length())) {
            int start = s.indexOf("\r\n", pos) + 2, end = s.indexOf("\r\n" + delimiter, start);
            if (start < 2 || end < 0) break;
            int split = s.indexOf("\r\n\r\n", start);
            String headers = s.substring(start, split), content = s.substring(split + 4, end);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers), filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher contentType = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
            if (name.find()) {
                if (filename.find()) {
                    files.put(name.group(1), new Upload(filename.group(1), contentType.find() ? contentType.group(1) : "application/octet-stream",
                            content.getBytes(StandardCharsets.ISO_8859_1)));
                } else {
                    List<String> keys = new ArrayList<>();
                    Matcher key = Pattern.compile("^[^\\[]+|\\[([^\\]]*)\\]").matcher(name.group(1));
                    while (key.find()) keys.add(key.group(1) != null ? key.group(1) : key.group());
                    Map<String, Object> node = form;
                    for (String k : keys.subList(0, keys.size() - 1)) {
                        if (!(node.get(k) instanceof Map)) node.put(k, new LinkedHashMap<String, Object>());
                        node = (Map<String, Object>) node.get(k);
                    }
                    node.put(keys.get(keys.size() - 1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;
        }
        return form;
    }

    static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    static void json(HttpExchange ex, int code, Object body) throws java.io.IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ================
    // Data helpers
    // ================

    static List<Object> list(String key) {
        return (List<Object>) data.getOrDefault(key, new ArrayList<>());
    }

    static String str(Object value) {
        return value == null ? null : value.toString();
    }

    static String now() {
        return ISO.format(Instant.now());
    }

    // Reads ISO 8601 dates as the app writes them: 2026-12-01T10:00:00Z, +0000 or -06:00
    static Instant time(Object value) {
        String s = str(value).trim().replace(' ', '+').replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
        return OffsetDateTime.parse(s).toInstant();
    }

    static byte[] placeholder(String color) throws Exception {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.decode(color), 640, 480, Color.decode(color).darker().darker()));
        g.fillRect(0, 0, 640, 480);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // ================
    // JSON
    // ================

    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object value = j.value();
            j.ws();
            if (j.i < s.length()) throw new IllegalArgumentException("Trailing characters at " + j.i);
            return value;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                i++;
                Map<String, Object> map = c == '{' ? new LinkedHashMap<>() : null;
                List<Object> list = c == '[' ? new ArrayList<>() : null;
                ws();
                if (s.charAt(i) == (c == '{' ? '}' : ']')) { i++; return c == '{' ? map : list; }
                while (true) {
                    if (map != null) {
                        ws();
                        String key = string();
                        ws();
                        if (s.charAt(i++) != ':') throw new IllegalArgumentException("Expected : at " + i);
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                    ws();
                    char d = s.charAt(i++);
                    if (d == (c == '{' ? '}' : ']')) return c == '{' ? map : list;
                    if (d != ',') throw new IllegalArgumentException("Expected , at " + i);
                }
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("Unexpected character at " + i);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        String string() {
            if (s.charAt(i++) != '"') throw new IllegalArgumentException("Expected string at " + i);
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        static void write(StringBuilder b, Object value) {
            if (value instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    b.append(sep);
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (value instanceof List) {
                b.append('[');
                String sep = "";
                for (Object item : (List<?>) value) {
                    b.append(sep);
                    write(b, item);
                    sep = ",";
                }
                b.append(']');
            } else if (value instanceof String) {
                quote(b, (String) value);
            } else {
                b.append(value);
            }
        }

        static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
