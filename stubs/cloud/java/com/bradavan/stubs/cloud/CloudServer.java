package com.bradavan.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the product's cloud web API (the server behind CloudRecognitionInfo.getWebApiUrl()),
 * which cannot be had here. A small JDK HTTP server over a folder of JSON and files, answering the
 * paths CloudRecognitionService and CloudRenderingService call, in the JSON they parse:
 * {"result":{"success":..,"code":..,"message":..},"data":..}. Every answer is computed from the
 * request and the folder; nothing is canned. Errors: HTTP 200 with result success false and code
 * 400/404 (HTTP 500 on a fault); unknown paths and missing files get HTTP 404. The signed headers
 * (Date, Authorization) are not checked.
 *
 * Folder layout (<root>):
 *   markers/<id>.json      a marker held by the cloud; every key is optional:
 *                          markerCustomData (""), markerUpdateDate ("yyyy-MM-dd'T'HH:mm:ss", default
 *                          the file's modification time), cacheEnabled (true), arLogoEnabled (false),
 *                          publishedFrom / publishedTo (date or "null", the default), markerDatabase
 *                          ({"id","code","customData","cloud"} or absent), scenes (links:
 *                          [{"sceneId":"s1","patternCode":0,"cacheEnabled":true}], pattern 0 = none).
 *   markers/<id>.dat       the marker descriptor bytes; sent Base64 as markerDescriptor.
 *   scenes/<sceneId>.json  the scene script JSON, sent as the text sceneJSON; its modification time
 *                          is the scene's updateDate.
 *   calibration/<model>.dat the (encrypted) calibration bytes of a device model, sent Base64 as
 *                          "data"; spaces in the file name are ignored, as the caller drops them.
 *   models/<code>.json     a deep model: id, quantized, height, width, channel, batch, listClass and
 *                          "file" (a name under files/); url and hash (MD5) are computed.
 *   media/<id>.json        a media element: {"file": name under files/}; fileUrl and fileHash computed.
 *   files/...              the files that the URLs name, served at <base>/files/...
 *
 * Find rules: a descriptor matches a published marker by the share of equal characters at the same
 * positions of its markerDescriptor (longer length as base); "find" answers the best match of at
 * least 0.9 (else data null), "findsimilar" the ids scoring at least 0.5, best first. Both search
 * only the databases named in dbCode (all when dbCode is empty).
 *
 * Sync: of the ids sent, those not held or not published go to toDelete, those whose held update
 * date is after the date sent go to toUpdate (most recently accessed first); held, published,
 * cache-enabled markers not sent go to toDownload (newest first). toUpdate plus toDownload is capped
 * at maxCapacity, updates first.
 *
 * Run by hand: java -cp <test classes>:<android-all jar> com.bradavan.stubs.cloud.CloudServer
 * <root folder> [port], then point the app at it with -Dbradavan.webapi.url=<base URL>.
 */
public class CloudServer implements HttpHandler {

    private static final String WS_DATE = "yyyy-MM-dd'T'HH:mm:ss";
    private final File _root;
    private HttpServer _server;

    public CloudServer(File root) {
        _root = root;
    }

    /** Binds 127.0.0.1; port 0 takes a free port. */
    public void start(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this);
        _server.start();
    }

    /** Without a trailing slash, as callers append "/ar/...". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    public void stop() {
        if (_server != null)
            _server.stop(0);
        _server = null;
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(new File(args.length > 0 ? args[0] : "."));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Cloud web API stand-in serving " + server._root.getAbsolutePath() + " at "
                + server.getBaseUrl() + " (run the app with -Dbradavan.webapi.url=" + server.getBaseUrl() + ")");
    }

    /** An answer with result success false and the given code. */
    private static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            if (path.startsWith("/files/")) {
                File f = file("files", path.substring(7));
                if (f == null || !f.isFile())
                    send(ex, 404, null, null);
                else
                    send(ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
                return;
            }
            List<String> p = new ArrayList<String>();
            for (String s : path.split("/"))
                if (!s.isEmpty())
                    p.add(s);
            Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String route = String.join("/", p.subList(0, Math.min(p.size(), 3)));
            Object data;
            if (route.equals("ar/reco/markers") && p.size() == 3 && "find".equals(query))
                data = find(form, false);
            else if (route.equals("ar/reco/markers") && p.size() == 3 && "findsimilar".equals(query))
                data = find(form, true);
            else if (route.equals("ar/reco/markers") && p.size() == 3 && "sync".equals(query))
                data = sync(form);
            else if (route.equals("ar/reco/markers") && p.size() == 4
                    && ("deviceInfo".equals(query) || "deviceCompleteInfo".equals(query)))
                data = found(marker(p.get(3), "deviceCompleteInfo".equals(query)), "marker " + p.get(3));
            else if (route.startsWith("ar/camera/") && p.size() == 3)
                data = calibration(p.get(2));
            else if (route.equals("api/deep/models") && p.size() == 4)
                data = deepModel(p.get(3));
            else if (route.equals("ar/scenes") && p.size() == 2)
                data = scenes(parse(query));
            else if (route.startsWith("ar/media/") && p.size() == 3)
                data = media(p.get(2));
            else {
                send(ex, 404, answer(false, 404, "no such path: " + path, null), "application/json; charset=utf-8");
                return;
            }
            send(ex, 200, answer(true, 200, "OK", data), "application/json; charset=utf-8");
        } catch (Fail f) {
            send(ex, 200, answer(false, f.code, f.getMessage(), null), "application/json; charset=utf-8");
        } catch (Exception e) {
            send(ex, 500, answer(false, 500, String.valueOf(e), null), "application/json; charset=utf-8");
        }
    }

    private static byte[] answer(boolean success, int code, String message, Object data) throws IOException {
        try {
            JSONObject result = new JSONObject().put("success", success).put("code", code).put("message", message);
            return new JSONObject().put("result", result).put("data", data == null ? JSONObject.NULL : data)
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        ex.close();
    }

    /** Form or query text ("a=1&b=2&") into a map; a bare word maps to "". */
    private static Map<String, String> parse(String text) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (text != null)
            for (String pair : text.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return map;
    }

    private static String need(Map<String, String> form, String key) throws Fail {
        String value = form.get(key);
        if (value == null)
            throw new Fail(400, "missing " + key);
        return value;
    }

    private static Object found(Object data, String what) throws Fail {
        if (data == null)
            throw new Fail(404, what + " not found");
        return data;
    }

    /** A file under <root>/<folder>, or null when the name leaves that folder. */
    private File file(String folder, String name) throws IOException {
        File dir = new File(_root, folder).getCanonicalFile();
        File f = new File(dir, name).getCanonicalFile();
        return f.getPath().startsWith(dir.getPath() + File.separator) ? f : null;
    }

    private JSONObject stored(String folder, String id) throws Exception {
        File f = file(folder, id + ".json");
        return f == null || !f.isFile() ? null : new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private String fileUrl(String name) throws IOException {
        return getBaseUrl() + "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20").replace("%2F", "/");
    }

    private static String md5(File f) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String wsDate(long time) {
        return new SimpleDateFormat(WS_DATE).format(new Date(time));
    }

    private static Date wsDate(String text) throws Exception {
        return text == null || text.equals("null") ? null : new SimpleDateFormat(WS_DATE).parse(text);
    }

    private List<String> markerIds() {
        List<String> ids = new ArrayList<String>();
        String[] names = new File(_root, "markers").list();
        if (names != null)
            for (String n : names)
                if (n.endsWith(".json"))
                    ids.add(n.substring(0, n.length() - 5));
        Collections.sort(ids);
        return ids;
    }

    /** The marker as getMarkerFromJSON reads it, or null when not held. */
    private JSONObject marker(String id, boolean descriptor) throws Exception {
        JSONObject s = stored("markers", id);
        if (s == null)
            return null;
        File dat = file("markers", id + ".dat");
        JSONObject m = new JSONObject();
        m.put("markerId", id);
        m.put("markerDescriptor", descriptor && dat != null && dat.isFile() ? Base64.getEncoder().encodeToString(Files.readAllBytes(dat.toPath())) : "");
        m.put("markerCustomData", s.optString("markerCustomData", ""));
        m.put("markerUpdateDate", s.optString("markerUpdateDate", wsDate(file("markers", id + ".json").lastModified())));
        m.put("cacheEnabled", s.optBoolean("cacheEnabled", true));
        m.put("arLogoEnabled", s.optBoolean("arLogoEnabled", false));
        m.put("publishedFrom", s.optString("publishedFrom", "null"));
        m.put("publishedTo", s.optString("publishedTo", "null"));
        m.put("markerDatabase", s.has("markerDatabase") ? s.get("markerDatabase") : JSONObject.NULL);
        m.put("markerScenes", markerScenes(id, s, null, null));
        return m;
    }

    private static boolean published(JSONObject m) throws Exception {
        Date now = new Date();
        Date from = wsDate(m.getString("publishedFrom"));
        Date to = wsDate(m.getString("publishedTo"));
        return (from == null || !from.after(now)) && (to == null || !to.before(now));
    }

    private static double score(String a, String b) {
        int same = 0;
        for (int i = 0; i < Math.min(a.length(), b.length()); i++)
            if (a.charAt(i) == b.charAt(i))
                same++;
        return Math.max(a.length(), b.length()) == 0 ? 0 : (double) same / Math.max(a.length(), b.length());
    }

    /** find: the best marker or null; findsimilar: the ids of similar markers. */
    private Object find(Map<String, String> form, boolean similar) throws Exception {
        String descriptor = need(form, "descriptor");
        String dbCode = form.containsKey("dbCode") ? form.get("dbCode") : "";
        List<String> databases = Arrays.asList(dbCode.split(","));
        final Map<String, Double> scores = new HashMap<String, Double>();
        Map<String, JSONObject> markers = new HashMap<String, JSONObject>();
        for (String id : markerIds()) {
            JSONObject m = marker(id, true);
            JSONObject db = m.optJSONObject("markerDatabase");
            if (!published(m) || (!dbCode.isEmpty() && (db == null || !databases.contains(db.optString("code")))))
                continue;
            double s = score(descriptor, m.getString("markerDescriptor"));
            if (s >= (similar ? 0.5 : 0.9)) {
                scores.put(id, s);
                markers.put(id, m);
            }
        }
        List<String> ids = new ArrayList<String>(scores.keySet());
        Collections.sort(ids, (a, b) -> scores.get(b).compareTo(scores.get(a)));
        if (similar)
            return new JSONArray(ids);
        return ids.isEmpty() ? null : markers.get(ids.get(0));
    }

    private static List<String> list(String joined) {
        return joined == null || joined.isEmpty() ? new ArrayList<String>() : Arrays.asList(joined.split(", "));
    }

    private JSONObject sync(Map<String, String> form) throws Exception {
        int capacity = Integer.parseInt(need(form, "maxCapacity"));
        List<String> ids = list(form.get("ids"));
        List<String> updates = list(form.get("updateDates"));
        List<String> accesses = list(form.get("lastAccessDates"));
        SimpleDateFormat sent = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        JSONArray toDelete = new JSONArray();
        List<String> toUpdate = new ArrayList<String>();
        final Map<String, Date> order = new HashMap<String, Date>();
        for (int i = 0; i < ids.size(); i++) {
            JSONObject m = marker(ids.get(i), false);
            if (m == null || !published(m)) {
                toDelete.put(ids.get(i));
                continue;
            }
            Date held = wsDate(m.getString("markerUpdateDate"));
            if (i >= updates.size() || (held != null && held.after(sent.parse(updates.get(i))))) {
                toUpdate.add(ids.get(i));
                order.put(ids.get(i), i < accesses.size() ? sent.parse(accesses.get(i)) : new Date(0));
            }
        }
        Collections.sort(toUpdate, (a, b) -> order.get(b).compareTo(order.get(a)));
        List<String> toDownload = new ArrayList<String>();
        for (String id : markerIds()) {
            JSONObject m = marker(id, false);
            if (!ids.contains(id) && published(m) && m.getBoolean("cacheEnabled")) {
                toDownload.add(id);
                Date held = wsDate(m.getString("markerUpdateDate"));
                order.put(id, held == null ? new Date(0) : held);
            }
        }
        Collections.sort(toDownload, (a, b) -> order.get(b).compareTo(order.get(a)));
        List<String> update = toUpdate.subList(0, Math.min(toUpdate.size(), Math.max(capacity, 0)));
        List<String> download = toDownload.subList(0, Math.min(toDownload.size(), Math.max(capacity - update.size(), 0)));
        return new JSONObject().put("toDelete", toDelete).put("toUpdate", new JSONArray(update))
                .put("toDownload", new JSONArray(download));
    }

    /** The scenes a marker links, filtered by pattern code and scene id when given. */
    private JSONArray markerScenes(String markerId, JSONObject marker, Integer patternCode, String sceneId) throws Exception {
        JSONArray scenes = new JSONArray();
        JSONArray links = marker.optJSONArray("scenes");
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject link = links.getJSONObject(i);
            String id = link.getString("sceneId");
            int code = link.optInt("patternCode", 0);
            File f = file("scenes", id + ".json");
            if ((patternCode != null && code != patternCode) || (sceneId != null && !sceneId.equals(id)) || f == null || !f.isFile())
                continue;
            scenes.put(new JSONObject().put("markerId", markerId).put("patternCode", code).put("sceneId", id)
                    .put("sceneJSON", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                    .put("updateDate", wsDate(f.lastModified()))
                    .put("cacheEnabled", link.optBoolean("cacheEnabled", marker.optBoolean("cacheEnabled", true))));
        }
        return scenes;
    }

    /** mfId (with pCode) and sceneId filter; no filter gives every linked scene. */
    private JSONArray scenes(Map<String, String> query) throws Exception {
        String markerId = query.get("mfId");
        Integer patternCode = markerId != null && query.containsKey("pCode") ? Integer.valueOf(query.get("pCode")) : null;
        JSONArray scenes = new JSONArray();
        for (String id : markerId != null ? Collections.singletonList(markerId) : markerIds()) {
            JSONObject marker = stored("markers", id);
            JSONArray found = marker == null ? new JSONArray() : markerScenes(id, marker, patternCode, query.get("sceneId"));
            for (int i = 0; i < found.length(); i++)
                scenes.put(found.get(i));
        }
        return scenes;
    }

    private String calibration(String model) throws Exception {
        String[] names = new File(_root, "calibration").list();
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i].replace(" ", "").equals(model + ".dat"))
                return Base64.getEncoder()
                        .encodeToString(Files.readAllBytes(new File(new File(_root, "calibration"), names[i]).toPath()));
        throw new Fail(404, "device " + model + " not calibrated");
    }

    private JSONObject deepModel(String code) throws Exception {
        JSONObject model = (JSONObject) found(stored("models", code), "model " + code);
        File f = file("files", model.getString("file"));
        found(f != null && f.isFile() ? f : null, "model file " + model.getString("file"));
        model.put("code", code).put("url", fileUrl(model.getString("file"))).put("hash", md5(f));
        model.remove("file");
        return model;
    }

    private JSONObject media(String id) throws Exception {
        JSONObject media = (JSONObject) found(stored("media", id), "media " + id);
        File f = file("files", media.getString("file"));
        found(f != null && f.isFile() ? f : null, "media file " + media.getString("file"));
        return new JSONObject().put("id", id).put("fileUrl", fileUrl(media.getString("file"))).put("fileHash", md5(f));
    }
}
