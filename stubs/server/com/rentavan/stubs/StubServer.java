/*
 * Local replacement of the app's web services (test-only stand-in, JDK HTTP server): the JSON API of
 * api.rentavan.com, register.do, the tracks' GeoJSON files, upload.do, liveTracking.do and the chart, thumbnail
 * and avatar images. Every reply is computed from the request and the data in StubStore. It listens on
 * 127.0.0.1:443 (TLS with the keystore named by -Dstubs.keystore, password "changeit") and 127.0.0.1:80; the hosts
 * the app names reach it through stubs/hosts (-Djdk.net.hosts.file). Seed data: -Dstubs.seed, else
 * stubs/server/seed.txt below the working directory.
 */
package com.rentavan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every path the app calls from one handler, which builds each reply while holding the
 * store's lock, so requests are served one at a time and the store needs no locking of its own.
 * start() guards itself with a system property, so a second call in the same JVM returns at once.
 * A port that is already taken is only logged, and whatever server holds it keeps answering. JSON
 * replies come from the small Json writer, and request values from Params, which keeps every value
 * sent for a name.
 */
public final class StubServer implements HttpHandler {

    private static final String STARTED = "stubs.server.started";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int DEFAULT_LIMIT = 15;
    private static final int RECOMMENDATION_LIMIT = 50;

    private final StubStore store = new StubStore();
    private byte[] png;

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls return at once. */
    public static void start() throws Exception {
        // The lock on the system properties makes the check of STARTED and the later setProperty
        // one step, so two threads cannot both bind the ports.
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            StubServer stub = new StubServer();
            stub.store.load(new File(System.getProperty("stubs.seed", "stubs/server/seed.txt")));
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream keys = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.p12"));
            try {
                keyStore.load(keys, PASSWORD);
            } finally {
                keys.close();
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD);
            ssl.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create();
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            stub.listen(https, 443);
            stub.listen(HttpServer.create(), 80);
            System.setProperty(STARTED, "true");
        }
    }

    private void listen(HttpServer server, int port) throws IOException {
        try {
            server.bind(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this);
            server.start();
            System.out.println("StubServer listening on 127.0.0.1:" + port);
        } catch (BindException e) {
            System.err.println("StubServer: port " + port + " in use, the server already there answers: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    /** A reply: status, content type and body. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(Object value) {
        return text(200, "application/json", Json.write(value));
    }

    private static Reply error(int status, String message) {
        return text(status, "text/plain", message);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            synchronized (store) {
                reply = route(exchange);
            }
        } catch (IllegalArgumentException e) {
            reply = error(400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        // A length of -1 tells the JDK server to send no body. This covers HEAD requests and the
        // empty reply of a live position update.
        exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Params query = Params.ofQuery(exchange.getRequestURI().getRawQuery());
        boolean post = exchange.getRequestMethod().equals("POST");
        if (path.equals("/json.do")) {
            return api(query);
        } else if (path.equals("/register.do") && post) {
            return register(Params.ofQuery(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        } else if (path.equals("/upload.do") && post) {
            return upload(exchange.getRequestHeaders().getFirst("Content-Type"), readAll(exchange.getRequestBody()));
        } else if (path.equals("/liveTracking.do")) {
            return liveTracking(query);
        } else if (path.startsWith("/files/geojson/") && path.endsWith(".js")) {
            return geoJson(path);
        } else if (path.startsWith("/charts/") && path.endsWith(".png")) {
            return chart(path);
        } else if (path.startsWith("/avatars/") && path.endsWith(".png")) {
            String name = path.substring("/avatars/".length(), path.length() - ".png".length());
            return store.users.containsKey(name) ? image() : error(404, "no avatar " + name);
        }
        return error(404, "not found: " + path);
    }

    // ---- json.do

    private Reply api(Params q) {
        // Any non-empty key is accepted; only a missing key is refused.
        if (q.last("key").isEmpty()) {
            return error(403, "missing key");
        }
        String method = q.last("method");
        if (method.equals("authenticateUser")) {
            StubStore.User user = store.userForHash(q.last("authenticateHash"));
            if (user == null) {
                return json(Json.obj("data", Json.obj()));
            }
            return json(Json.obj("data", Json.obj("username", user.name, "preferredTrackType", user.preferredTrackType,
                    "isNetCheckEnabled", user.netCheckEnabled)));
        } else if (method.equals("trackDetail")) {
            StubStore.Track track = store.tracks.get(q.last("fileId"));
            return track == null ? error(404, "unknown track " + q.last("fileId")) : json(Json.obj("data", trackJson(track)));
        } else if (method.equals("recommendationsTracksBbox")) {
            return recommendations(q);
        } else if (method.equals("listTracksBbox")) {
            return listTracks(q);
        } else if (method.equals("listNotepad") || method.equals("doNotepad")) {
            return notepad(q, method.equals("doNotepad"));
        }
        return error(400, "unknown method " + method);
    }

    private Map<String, Object> trackJson(StubStore.Track t) {
        Map<String, Object> json = Json.obj("fileId", t.fileId, "trackname", t.name, "createdDate", t.createdDate,
                "username", t.username, "avatarUrl", "www.rentavan.com/avatars/" + t.username + ".png",
                "countUserTracks", store.countPublicTracks(t.username), "lat", t.lat, "lon", t.lon,
                "status", t.status, "property", t.property, "length", round(t.length, 100),
                "totalAscent", round(t.ascent, 10), "totalDescent", round(t.descent, 10),
                "minHeight", round(t.minHeight, 10), "maxHeight", round(t.maxHeight, 10),
                "countTrackpoints", t.points, "startAddress", t.startAddress, "description", t.description);
        json.put("trackTypes", t.types);
        json.put("trackAttributes", t.attributes);
        json.put("trackClassifications", t.classifications);
        json.put("trackRoads", t.roads);
        json.put("trackRoadbeds", t.roadbeds);
        json.put("trackCharacters", t.characters);
        return json;
    }

    private static double round(double value, int factor) {
        return Math.round(value * factor) / (double) factor;
    }

    private List<Object> tracksJson(List<StubStore.Track> tracks) {
        List<Object> list = new ArrayList<Object>();
        for (StubStore.Track track : tracks) {
            list.add(trackJson(track));
        }
        return list;
    }

    private Reply recommendations(Params q) {
        final double lat = q.number("lat", Double.NaN);
        final double lon = q.number("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return error(400, "lat and lon required");
        }
        Set<String> types = q.all("trackTypes");
        List<StubStore.Track> found = new ArrayList<StubStore.Track>();
        for (StubStore.Track track : store.tracks.values()) {
            if (track.status == StubStore.PUBLIC && (types.isEmpty() || !Collections.disjoint(types, track.types))) {
                found.add(track);
            }
        }
        // Sorts nearest first by StubStore.distanceKm from the asked point, before the limit cuts
        // the list.
        Collections.sort(found, (a, b) -> Double.compare(StubStore.distanceKm(lat, lon, a.lat, a.lon),
                StubStore.distanceKm(lat, lon, b.lat, b.lon)));
        // A limit of zero or below gives subList(0, 0) or a negative end, unlike listTracks, which
        // falls back to DEFAULT_LIMIT.
        int limit = (int) q.number("limit", RECOMMENDATION_LIMIT);
        return json(Json.obj("data", Json.obj("tracks", tracksJson(found.subList(0, Math.min(limit, found.size()))))));
    }

    private Reply listTracks(Params q) {
        String bbox = q.last("BBOX");
        double[] box = null;
        if (!bbox.isEmpty() && !bbox.equals("null")) {
            String[] c = bbox.split(",");
            if (c.length != 4) {
                throw new IllegalArgumentException("BBOX needs 4 values: " + bbox);
            }
            box = new double[4];
            for (int i = 0; i < 4; i++) {
                box[i] = Params.parse("BBOX", c[i]);
            }
        }
        StubStore.User viewer = store.userForHash(q.last("authenticateHash"));
        String user = q.last("searchUsername");
        String text = q.text("searchText").toLowerCase(Locale.ROOT);
        List<StubStore.Track> found = new ArrayList<StubStore.Track>();
        for (StubStore.Track t : store.tracks.values()) {
            boolean visible = t.status == StubStore.PUBLIC || (viewer != null && viewer.name.equals(t.username));
            // between takes the two corners in either order, so a box sent as
            // maxLon,maxLat,minLon,minLat matches the same tracks as minLon,minLat,maxLon,maxLat.
            boolean inBox = box == null || (between(t.lon, box[0], box[2]) && between(t.lat, box[1], box[3]));
            boolean hasText = text.isEmpty() || (t.name + " " + t.description + " " + t.startAddress)
                    .toLowerCase(Locale.ROOT).contains(text);
            if (visible && inBox && hasText && (user.isEmpty() || user.equalsIgnoreCase(t.username))
                    && q.inRange("minLength", "maxLength", t.length)
                    && q.inRange("minHeight", null, t.minHeight) && q.inRange(null, "maxHeight", t.maxHeight)
                    && q.inRange("minTotalAscent", "maxTotalAscent", t.ascent)
                    && q.inRange("minTotalDescent", "maxTotalDescent", t.descent)
                    && (q.last("property").isEmpty() || q.number("property", 0) == t.property)
                    && q.anyOf("trackTypes", t.types) && q.anyOf("trackAttributes", t.attributes)
                    && q.anyOf("trackClassifications", t.classifications) && q.anyOf("trackRoads", t.roads)
                    && q.anyOf("trackRoadbeds", t.roadbeds) && q.anyOf("trackCharacters", t.characters)) {
                found.add(t);
            }
        }
        store.newestFirst(found);
        int limit = (int) q.number("limit", DEFAULT_LIMIT);
        limit = limit > 0 ? limit : DEFAULT_LIMIT;
        int page = Math.max(1, (int) q.number("resultPage", 1));
        // Worked example: 20 matches, limit 15 and page 2 give from 15 and to 20, with hasNextPage
        // false. Page 3 clamps from and to to 20 and gives an empty page.
        int from = Math.min((page - 1) * limit, found.size());
        int to = Math.min(from + limit, found.size());
        return json(Json.obj("data", Json.obj("countTracks", found.size(), "hasNextPage", to < found.size(),
                "tracks", tracksJson(found.subList(from, to)))));
    }

    private static boolean between(double value, double a, double b) {
        return value >= Math.min(a, b) && value <= Math.max(a, b);
    }

    private Reply notepad(Params q, boolean change) {
        StubStore.User user = store.userForHash(q.last("authenticateHash"));
        if (user == null) {
            return json(Json.obj("data", Json.obj()));
        }
        if (change) {
            String fileId = q.last("fileId");
            if (!store.tracks.containsKey(fileId)) {
                return error(404, "unknown track " + fileId);
            }
            String action = q.last("action");
            if (action.equals("add")) {
                // The list check keeps a favourite from being added twice when "add" is repeated.
                if (!user.favourites.contains(fileId)) {
                    user.favourites.add(fileId);
                }
            } else if (action.equals("remove")) {
                user.favourites.remove(fileId);
            } else {
                return error(400, "unknown action " + action);
            }
        }
        List<StubStore.Track> favourites = new ArrayList<StubStore.Track>();
        for (String fileId : user.favourites) {
            favourites.add(store.tracks.get(fileId));
        }
        return json(Json.obj("data", Json.obj("tracks", tracksJson(favourites))));
    }

    // ---- register.do, upload.do, liveTracking.do

    private Reply register(Params form) {
        String name = form.text("username").trim();
        String email = form.text("email").trim();
        String password = form.text("password");
        String field = null;
        String message = null;
        if (!name.matches("[A-Za-z0-9._-]{3,30}")) {
            field = "username";
            message = "The user name needs 3 to 30 letters, digits, '.', '_' or '-'.";
        } else if (store.userNamed(name) != null) {
            field = "username";
            message = "The user name " + name + " is already taken.";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            field = "email";
            message = "Please enter a valid e-mail address.";
        } else if (store.userWithEmail(email) != null) {
            field = "email";
            message = "The e-mail address " + email + " is already registered.";
        } else if (password.length() < 4) {
            field = "password";
            message = "The password needs at least 4 characters.";
        } else if (!password.equals(form.text("passwordRepeat"))) {
            field = "password";
            message = "The passwords do not match.";
        }
        if (field != null) {
            return json(Json.obj("registration", Json.obj("error", Json.obj(field, message))));
        }
        String type = form.text("preferredTrackType");
        store.addUser(name, password, type.isEmpty() ? "biking" : type, email, false);
        return json(Json.obj("registration", Json.obj("success", "User " + name + " registered.")));
    }

    private Reply upload(String contentType, byte[] body) {
        Params parts = Params.ofMultipart(contentType, body);
        StubStore.User user = store.userForHash(parts.last("authenticateHash"));
        if (user == null) {
            return text(200, "text/html", "<!DOCTYPE html>\n<html><head><title>Login</title></head>"
                    + "<body><form action=\"login.do\" method=\"post\">Please log in.</form></body></html>\n");
        }
        StubStore.Track track = new StubStore.Track();
        track.name = parts.last("filename").trim();
        track.types = new ArrayList<String>(parts.all("trackTypes"));
        List<double[]> points = new ArrayList<double[]>();
        String[] lines = parts.last("formFile").split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String[] v = lines[i].split(",");
            // Skips blank lines and a header line starting with "Latitude" in the first line only.
            // Each other line is read as latitude, longitude and an optional elevation, which
            // defaults to 0.
            if (lines[i].trim().isEmpty() || (i == 0 && lines[i].startsWith("Latitude"))) {
                continue;
            }
            try {
                points.add(new double[] {Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim()),
                        v.length > 2 && !v[2].trim().isEmpty() ? Double.parseDouble(v[2].trim()) : 0});
            } catch (RuntimeException e) {
                return text(200, "text/plain", "ERROR android [bad track point in line " + (i + 1) + "]");
            }
        }
        if (track.name.isEmpty()) {
            return text(200, "text/plain", "ERROR android [missing track name]");
        } else if (track.types.isEmpty()) {
            return text(200, "text/plain", "ERROR android [missing track type]");
        } else if (points.size() < 2) {
            return text(200, "text/plain", "ERROR android [a track needs at least 2 points]");
        }
        track.fileId = store.newFileId();
        track.username = user.name;
        track.status = (int) parts.number("status", StubStore.PUBLIC);
        track.createdDate = StubStore.now();
        track.description = parts.last("fileDescription").isEmpty() ? null : parts.last("fileDescription");
        track.attributes = new ArrayList<String>(parts.all("trackAttributes"));
        track.classifications = new ArrayList<String>(parts.all("trackClassifications"));
        track.roads = new ArrayList<String>(parts.all("trackRoads"));
        track.roadbeds = new ArrayList<String>(parts.all("trackRoadbeds"));
        track.characters = new ArrayList<String>(parts.all("trackCharacters"));
        // The start address is the first point's coordinates, since no address lookup is done
        // here.
        track.startAddress = String.format(Locale.US, "%.5f, %.5f", points.get(0)[0], points.get(0)[1]);
        track.segments.add(points);
        store.addTrack(track);
        return text(200, "text/plain", "OK android [fileId=" + track.fileId + "]");
    }

    private Reply liveTracking(Params q) {
        String name = q.last("username");
        if (q.last("authenticateHash").isEmpty()) {
            // the shared viewer link: the user's last position
            StubStore.User user = store.userNamed(name);
            Map<String, String> position = user == null ? null : user.livePosition;
            return position == null ? error(404, "no live position of " + name) : json(position);
        }
        StubStore.User user = store.userForHash(q.last("authenticateHash"));
        if (user == null || !user.name.equals(name)) {
            return error(403, "login failed");
        }
        double lat = q.number("latitude", Double.NaN);
        double lon = q.number("longitude", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return error(400, "latitude and longitude required");
        }
        Map<String, String> position = new LinkedHashMap<String, String>();
        position.put("username", user.name);
        position.put("latitude", String.valueOf(lat));
        position.put("longitude", String.valueOf(lon));
        for (String key : new String[] {"locationTimestamp", "requestTimestamp", "accuracy", "ele", "speed", "offset"}) {
            position.put(key, q.last(key));
        }
        user.livePosition = position;
        return new Reply(200, "text/plain", new byte[0]);
    }

    // ---- files and images

    private Reply geoJson(String path) {
        String[] p = path.substring("/files/geojson/".length()).split("/");
        String fileId = p[p.length - 1].substring(0, p[p.length - 1].length() - ".js".length());
        StubStore.Track track = store.tracks.get(fileId);
        // The file must sit under three one-character folders spelling the start of its id. For
        // example, fileId "abc123" is only found at /files/geojson/a/b/c/abc123.js.
        if (track == null || p.length != 4 || fileId.length() < 3 || !(p[0] + p[1] + p[2]).equals(fileId.substring(0, 3))) {
            return error(404, "no track file " + path);
        }
        List<Object> lines = new ArrayList<Object>();
        for (List<double[]> segment : track.segments) {
            List<Object> line = new ArrayList<Object>();
            for (double[] point : segment) {
                // GeoJSON wants longitude first, so each stored point of latitude, longitude and
                // elevation is written as longitude, latitude, elevation.
                line.add(Json.list(point[1], point[0], point[2]));
            }
            lines.add(line);
        }
        // the app reads one member before "geometry" and one before "coordinates"
        Map<String, Object> feature = Json.obj("type", "Feature", "geometry", Json.obj("type", "MultiLineString",
                "coordinates", lines), "properties", Json.obj("fileId", track.fileId, "name", track.name));
        return text(200, "application/json", Json.write(Json.obj("type", "FeatureCollection",
                "features", Json.list(feature))));
    }

    /** /charts/ab/map/abcdef_map.png and /charts/ab/mapThumb/abcdef_mapThumb.png of a known track. */
    private Reply chart(String path) throws IOException {
        String[] p = path.substring("/charts/".length()).split("/");
        String file = p[p.length - 1];
        String fileId = file.lastIndexOf('_') > 0 ? file.substring(0, file.lastIndexOf('_')) : "";
        // Example: /charts/ab/map/abcdef_map.png splits into "ab", "map" and the file. The id
        // "abcdef" must start with "ab", and the file name must repeat the folder "map".
        boolean known = p.length == 3 && store.tracks.containsKey(fileId) && fileId.startsWith(p[0])
                && file.equals(fileId + "_" + p[1] + ".png");
        return known ? image() : error(404, "no chart " + path);
    }

    /** One plain PNG, a solid colour, drawn once. */
    private Reply image() throws IOException {
        // Every known chart, map thumbnail and avatar gets this same 16 by 16 solid PNG, so the
        // picture shows nothing of the track or the user. It is drawn on the first request and
        // then kept.
        if (png == null) {
            BufferedImage picture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setColor(new Color(0x3F7FBF));
            g.fillRect(0, 0, 16, 16);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", out);
            png = out.toByteArray();
        }
        return new Reply(200, "image/png", png);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Request parameters in order, each name with all its values (raw, as sent). */
    static final class Params {
        private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
        private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

        private void add(String name, String value) {
            if (!values.containsKey(name)) {
                values.put(name, new ArrayList<String>());
            }
            values.get(name).add(value);
        }

        static Params ofQuery(String raw) {
            Params params = new Params();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (!pair.isEmpty()) {
                        params.add(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
                    }
                }
            }
            return params;
        }

        /** The parts of a multipart/form-data body; a file part's value is its content as UTF-8 text. */
        static Params ofMultipart(String contentType, byte[] body) {
            Params params = new Params();
            int at = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (at < 0) {
                throw new IllegalArgumentException("multipart/form-data with a boundary expected");
            }
            String boundary = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
            // ISO-8859-1 keeps one char per byte, so part contents can be turned back into bytes
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
                if (!name.find()) {
                    continue;
                }
                String content = part.substring(headerEnd + 4);
                content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
                params.add(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            return params;
        }

        /** The last value given for the name, percent-decoded with '+' kept (login hashes are sent unencoded). */
        String last(String name) {
            List<String> list = values.get(name);
            // Turning '+' into %2B before decoding keeps a literal plus in a hash. text() decodes
            // '+' as a space instead, as form fields need.
            return list == null ? "" : decode(list.get(list.size() - 1).replace("+", "%2B"));
        }

        /** The last value as form text, '+' meaning a space. */
        String text(String name) {
            List<String> list = values.get(name);
            return list == null ? "" : decode(list.get(list.size() - 1));
        }

        Set<String> all(String name) {
            Set<String> set = new LinkedHashSet<String>();
            if (values.containsKey(name)) {
                for (String value : values.get(name)) {
                    set.add(decode(value));
                }
            }
            return set;
        }

        double number(String name, double fallback) {
            String value = last(name);
            // A value that is present but not a number throws IllegalArgumentException, which
            // handle turns into a 400 reply.
            return value.isEmpty() ? fallback : parse(name, value);
        }

        static double parse(String name, String value) {
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad number for " + name + ": " + value);
            }
        }

        boolean inRange(String min, String max, double value) {
            // A missing bound counts as unbounded, and passing null for a name skips that side.
            // listTracks uses this to check minHeight and maxHeight against different track
            // values.
            return (min == null || value >= number(min, -Double.MAX_VALUE))
                    && (max == null || value <= number(max, Double.MAX_VALUE));
        }

        /** True when no value is given for the name, or one of them is among the track's keys. */
        boolean anyOf(String name, List<String> keys) {
            Set<String> wanted = all(name);
            return wanted.isEmpty() || !Collections.disjoint(wanted, keys);
        }

        private static String decode(String value) {
            try {
                return URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return value;
            }
        }
    }

    /** A minimal JSON writer: maps keep their key order. */
    static final class Json {
        static Map<String, Object> obj(Object... keysAndValues) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return map;
        }

        static List<Object> list(Object... values) {
            List<Object> list = new ArrayList<Object>();
            Collections.addAll(list, values);
            return list;
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(out, value);
            return out.toString();
        }

        private static void write(StringBuilder out, Object value) {
            if (value instanceof Map) {
                out.append('{');
                String separator = "";
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(separator);
                    write(out, String.valueOf(entry.getKey()));
                    out.append(':');
                    write(out, entry.getValue());
                    separator = ",";
                }
                out.append('}');
            } else if (value instanceof Iterable) {
                out.append('[');
                String separator = "";
                for (Object item : (Iterable<?>) value) {
                    out.append(separator);
                    write(out, item);
                    separator = ",";
                }
                out.append(']');
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                out.append('"');
            } else {
                out.append(value); // numbers, booleans, null
            }
        }
    }
}
