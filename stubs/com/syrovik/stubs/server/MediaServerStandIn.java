/*
 * Stand-in for the media server (*.syrovik.com) the SDK's API client talks to; not the real
 * server. An HTTP server on 127.0.0.1 with an ephemeral port that keeps sessions, videos and their
 * streams, audios, images, the uploaded files and the analytics events and crash reports it
 * received in memory, and answers the SDK's endpoints with JSON built from that state: sessions
 * and tokens it made, signed upload forms it checks (file size limit included), and states that
 * advance after a video's upload or an audio's or image's confirm (PROCESSING, then READY on the
 * next read; FAILED for an empty file).
 * Point the SDK at it by setting the system property ZUrlHelper.PROPERTY_ORIGIN to origin().
 */
package com.syrovik.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syrovik.androidsdk.net.ZUrlHelper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaServerStandIn implements Closeable {
    private static final String EMB = "/v1/applications/([^/]+)/videos";
    private static final Pattern SESSION = Pattern.compile("/v1/applications/([^/]+)/session");
    private static final Pattern VIDEO_CREATE = Pattern.compile(EMB + "/videos-upload-url");
    private static final Pattern VIDEOS = Pattern.compile(EMB);
    private static final Pattern VIDEO = Pattern.compile(EMB + "/([^/]+)");
    private static final Pattern VIDEO_FILE = Pattern.compile(EMB + "/([^/]+)/(image|video\\.mp4)");
    private static final Pattern STREAMS = Pattern.compile(EMB + "/([^/]+)/streams");
    private static final Pattern STREAM = Pattern.compile(EMB + "/([^/]+)/streams/([^/]+)");
    private static final Pattern STREAM_ACTION = Pattern.compile(EMB + "/([^/]+)/streams/([^/]+)/([^/]+)");
    private static final Pattern ANALYTICS = Pattern.compile("/embed/v1/applications/([^/]+)/"
            + Pattern.quote(ZUrlHelper.URL_PATH_ANALYTICS));
    private static final String AIO = "/embed/v1/applications/([^/]+)/(audios|images)";
    private static final Pattern AIO_LIST = Pattern.compile(AIO);
    private static final Pattern AIO_ITEM = Pattern.compile(AIO + "/([^/]+)");
    private static final Pattern AIO_CONFIRM = Pattern.compile(AIO + "/([^/]+)/confirm");
    private static final Pattern MCDN = Pattern.compile("/v1/applications/([^/]+)/(audios|images)/([^/]+)/(audio\\.aac|image\\.png)");
    private static final Pattern DEBUGGER = Pattern.compile("/v1/applications/([^/]+)/debugger");

    /** A video, audio or image on the server. */
    static final class Media {
        String kind;
        String token;
        String app;
        String state = "EMPTY";
        String title = "";
        String description = "";
        String key = "";
        long submitted = System.currentTimeMillis();
        Stream original;
        byte[] file;
        boolean readWhileProcessing;
    }

    /** A stream of a video: its video file and cover image. */
    static final class Stream {
        String token;
        Media video;
        byte[] file;
        byte[] image;
        boolean confirmed;
    }

    /** A signed upload form handed out with a create: the media it fills and its signature. */
    static final class Upload {
        Media media;
        String signature;
        long maxSize;
    }

    /** One part of a multipart body. */
    static final class Part {
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, Media> media = new LinkedHashMap<>();
    private final Map<String, Stream> streams = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<JsonObject> analyticsEvents = new ArrayList<>();
    private final List<JsonObject> crashReports = new ArrayList<>();
    private long maxUploadSize = 64L * 1024 * 1024;

    private MediaServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 and an ephemeral port. */
    public static MediaServerStandIn start() throws IOException {
        return new MediaServerStandIn();
    }

    /** @return "http://127.0.0.1:port" */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** @return how many sessions the server has handed out */
    public synchronized int sessionCount() {
        return sessions.size();
    }

    /** @return the file uploaded for the media of this token, or null */
    public synchronized byte[] uploadedFile(String token) {
        Media m = media.get(token);
        return m != null ? m.file : null;
    }

    /** @return the state of the media of this token without reading it as a client would, or null */
    public synchronized String state(String token) {
        Media m = media.get(token);
        return m != null ? m.state : null;
    }

    /** Sets the largest file the upload forms handed out from now on accept. */
    public synchronized void setMaxUploadSize(long bytes) {
        maxUploadSize = bytes;
    }

    /** @return the analytics events received, oldest first */
    public synchronized List<JsonObject> analyticsEvents() {
        return new ArrayList<>(analyticsEvents);
    }

    /** @return the crash reports received, oldest first */
    public synchronized List<JsonObject> crashReports() {
        return new ArrayList<>(crashReports);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), query, body,
                        type != null ? type : "");
            }
        } catch (RuntimeException e) {
            reply = text(400, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, Map<String, String> query, byte[] body, String type) {
        Matcher m;
        if ("/upload".equals(path) && "POST".equals(method)) {
            return upload(parseMultipart(body, type));
        } else if ((m = ANALYTICS.matcher(path)).matches() && "POST".equals(method)) {
            JsonArray events = eventsOf(body);
            for (JsonElement event : events) {
                JsonElement app = event.getAsJsonObject().getAsJsonObject("tokens").get("application_token");
                if (app == null || !app.getAsString().equals(decode(m.group(1)))) {
                    return text(400, "event without this app's token: " + event);
                }
            }
            events.forEach(event -> analyticsEvents.add(event.getAsJsonObject()));
            return json(200, new JsonObject());
        } else if (DEBUGGER.matcher(path).matches() && "POST".equals(method)) {
            eventsOf(body).forEach(report -> crashReports.add(report.getAsJsonObject()));
            return json(200, new JsonObject());
        } else if ((m = SESSION.matcher(path)).matches() && "POST".equals(method)) {
            String token = newToken("sess");
            sessions.add(token);
            JsonObject session = new JsonObject();
            session.addProperty("token", token);
            session.addProperty("testing_application", false);
            session.addProperty("created", System.currentTimeMillis());
            session.addProperty("key", decode(m.group(1)));
            return json(200, session);
        } else if ((m = VIDEO_CREATE.matcher(path)).matches() && "POST".equals(method)) {
            return create("video", decode(m.group(1)), parseForm(new String(body, StandardCharsets.UTF_8)));
        } else if ((m = VIDEOS.matcher(path)).matches() && "GET".equals(method)) {
            return json(200, index(decode(m.group(1)), "video", query));
        } else if ((m = VIDEO.matcher(path)).matches()) {
            return item(method, find(m.group(1), m.group(2), "video"), body, type);
        } else if ((m = VIDEO_FILE.matcher(path)).matches() && "GET".equals(method)) {
            Media v = find(m.group(1), m.group(2), "video");
            return v == null || v.original == null ? text(404, "no such video")
                    : download(query, "image".equals(m.group(3)) ? v.original.image : v.original.file);
        } else if ((m = STREAMS.matcher(path)).matches()) {
            Media v = find(m.group(1), m.group(2), "video");
            return v == null ? text(404, "no such video") : streams(method, v, body, type);
        } else if ((m = STREAM.matcher(path)).matches() || (m = STREAM_ACTION.matcher(path)).matches()) {
            Stream s = find(m.group(1), m.group(2), "video") == null ? null : streams.get(decode(m.group(3)));
            if (s == null || !s.video.token.equals(decode(m.group(2)))) {
                return text(404, "no such stream");
            }
            return stream(method, s, m.groupCount() > 3 ? m.group(4) : "", query, body, type);
        } else if ((m = AIO_LIST.matcher(path)).matches()) {
            String kind = singular(m.group(2));
            return "POST".equals(method) ? create(kind, decode(m.group(1)), parseForm(new String(body, StandardCharsets.UTF_8)))
                    : json(200, index(decode(m.group(1)), kind, query));
        } else if ((m = AIO_ITEM.matcher(path)).matches()) {
            return item(method, find(m.group(1), m.group(3), singular(m.group(2))), body, type);
        } else if ((m = AIO_CONFIRM.matcher(path)).matches() && "POST".equals(method)) {
            return confirm(find(m.group(1), m.group(3), singular(m.group(2))));
        } else if ((m = MCDN.matcher(path)).matches() && "GET".equals(method)) {
            Media found = find(m.group(1), m.group(3), singular(m.group(2)));
            return found == null ? text(404, "no such media") : download(query, found.file);
        }
        return text(404, "no such endpoint: " + method + " " + path);
    }

    /** "audios" to "audio". */
    private static String singular(String plural) {
        return plural.substring(0, plural.length() - 1);
    }

    /** An audio or image is processed once its upload is confirmed. */
    private Reply confirm(Media m) {
        if (m == null) {
            return text(404, "no such media");
        } else if (m.file == null) {
            return text(409, "nothing uploaded");
        }
        m.state = m.file.length == 0 ? "FAILED" : "PROCESSING";
        JsonObject out = new JsonObject();
        out.add(m.kind, mediaJson(m));
        return json(200, out);
    }

    /** A new media record and the signed form to upload its file with; a video may get its original stream. */
    private Reply create(String kind, String app, Map<String, String> form) {
        Media v = newMedia(kind, app, form);
        JsonObject out = new JsonObject();
        if (!kind.equals("video")) {
            JsonObject stream = new JsonObject();
            stream.addProperty("token", newToken(kind + "stream"));
            out.add(kind + "_stream", stream);
        } else if ("true".equals(form.get("create_stream")) || "true".equals(form.get("flash_recording"))) {
            v.original = newStream(v);
            out.add("stream", streamJson(v.original));
        }
        out.add(kind, mediaJson(v));
        out.add("url_data", uploadForm(v, kind.equals("video") ? "video/mp4" : kind.equals("audio") ? "audio/aac" : "image/png"));
        return json(200, out);
    }

    private Reply item(String method, Media v, byte[] body, String type) {
        if (v == null) {
            return text(404, "no such media");
        } else if ("GET".equals(method)) {
            advance(v);
        } else if ("POST".equals(method)) {
            update(v, body, type);
        } else if ("DELETE".equals(method)) {
            media.remove(v.token);
            if (v.original != null) {
                streams.remove(v.original.token);
            }
            return json(200, new JsonObject());
        } else {
            return text(405, method);
        }
        JsonObject out = new JsonObject();
        out.add(v.kind, mediaJson(v));
        return json(200, out);
    }

    private Reply streams(String method, Media v, byte[] body, String type) {
        if ("GET".equals(method)) {
            JsonArray list = new JsonArray();
            for (Stream s : streams.values()) {
                if (s.video == v) {
                    list.add(streamJson(s));
                }
            }
            return json(200, list);
        } else if ("POST".equals(method)) {
            Stream s = newStream(v);
            if (type.startsWith("multipart/")) {
                Part file = parseMultipart(body, type).get("file");
                s.file = file != null ? file.data : null;
            }
            return json(200, streamJson(s));
        }
        return text(405, method);
    }

    private Reply stream(String method, Stream s, String action, Map<String, String> query, byte[] body, String type) {
        String call = method + " " + action;
        if ("GET ".equals(call)) {
            return json(200, streamJson(s));
        } else if ("DELETE ".equals(call)) {
            streams.remove(s.token);
            return json(200, new JsonObject());
        } else if ("GET image".equals(call) || "GET video.mp4".equals(call)) {
            return download(query, action.equals("image") ? s.image : s.file);
        } else if ("POST videoattach".equals(call) || "POST imageattach".equals(call)) {
            Part file = parseMultipart(body, type).get("file");
            if (file == null) {
                return text(400, "no file part");
            } else if (action.equals("imageattach")) {
                s.image = file.data;
            } else {
                s.file = file.data;
            }
            return json(200, streamJson(s));
        } else if ("POST confirm-video".equals(call)) {
            s.confirmed = true;
            if (s.file != null && "EMPTY".equals(s.video.state)) {
                s.video.state = "PROCESSING";
            }
            return json(200, streamJson(s));
        }
        return text(404, "no such stream action: " + call);
    }

    /** Fills the media of a signed upload form; the form's key and signature must be ones handed out. */
    private Reply upload(Map<String, Part> parts) {
        Part key = parts.get("key");
        Part signature = parts.get("X-Amz-Signature");
        Upload upload = key != null ? uploads.get(key.text()) : null;
        if (upload == null || signature == null || !upload.signature.equals(signature.text())) {
            return text(403, "unknown upload form or bad signature");
        }
        Part file = parts.get("file");
        if (file == null) {
            return text(400, "no file part");
        } else if (file.data.length > upload.maxSize) {
            return text(400, "EntityTooLarge");
        }
        uploads.remove(key.text());
        Media m = upload.media;
        m.file = file.data;
        if (m.original != null) {
            m.original.file = file.data;
        }
        if (m.kind.equals("video")) {
            m.state = file.data.length == 0 ? "FAILED" : "PROCESSING";
        }
        return new Reply(204, "text/plain", new byte[0]);
    }

    /** Processing takes one read: the first read after the upload answers PROCESSING, later ones READY. */
    private void advance(Media m) {
        if ("PROCESSING".equals(m.state)) {
            if (m.readWhileProcessing) {
                m.state = "READY";
            }
            m.readWhileProcessing = true;
        }
    }

    /** Takes title, description and key from a form, or from a JSON object, possibly wrapped under the kind's name. */
    private void update(Media m, byte[] body, String type) {
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, String> values = new HashMap<>();
        if (type.startsWith("application/json")) {
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            JsonElement inner = o.get(m.kind);
            if (inner != null && inner.isJsonPrimitive()) {
                o = JsonParser.parseString(inner.getAsString()).getAsJsonObject();
            } else if (inner != null && inner.isJsonObject()) {
                o = inner.getAsJsonObject();
            }
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    values.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } else {
            values = parseForm(text);
        }
        m.title = values.getOrDefault("title", m.title);
        m.description = values.getOrDefault("description", m.description);
        m.key = values.getOrDefault("key", m.key);
    }

    /** The media of one kind of an app, filtered by the query's title, description, key and state_string. */
    private JsonArray index(String app, String kind, Map<String, String> query) {
        JsonArray list = new JsonArray();
        for (Media m : media.values()) {
            JsonObject o = mediaJson(m);
            boolean match = m.kind.equals(kind) && m.app.equals(app);
            for (String field : new String[]{"title", "description", "key", "state_string"}) {
                match &= !query.containsKey(field) || query.get(field).equals(o.get(field).getAsString());
            }
            if (match) {
                list.add(o);
            }
        }
        return list;
    }

    /** Serves a stored file; a URL that carries auth tokens must also carry a session this server made. */
    private Reply download(Map<String, String> query, byte[] file) {
        if ((query.containsKey("client_auth") || query.containsKey("server_auth"))
                && !sessions.stream().anyMatch(query::containsValue)) {
            return text(403, "no valid session");
        }
        return file == null ? text(404, "no file") : new Reply(200, "application/octet-stream", file);
    }

    private Media find(String app, String token, String kind) {
        Media found = media.get(decode(token));
        return found != null && found.kind.equals(kind) && found.app.equals(decode(app)) ? found : null;
    }

    private Media newMedia(String kind, String app, Map<String, String> form) {
        Media m = new Media();
        m.kind = kind;
        m.token = newToken(kind);
        m.app = app;
        m.title = form.getOrDefault("title", "");
        m.description = form.getOrDefault("description", "");
        media.put(m.token, m);
        return m;
    }

    private Stream newStream(Media video) {
        Stream s = new Stream();
        s.token = newToken("stream");
        s.video = video;
        streams.put(s.token, s);
        return s;
    }

    private JsonObject uploadForm(Media m, String contentType) {
        Upload upload = new Upload();
        upload.media = m;
        upload.signature = newToken("sig");
        upload.maxSize = maxUploadSize;
        String key = m.kind + "s/" + m.token + "/" + newToken("file");
        uploads.put(key, upload);
        JsonObject fields = new JsonObject();
        fields.addProperty("key", key);
        fields.addProperty("Content-Type", contentType);
        fields.addProperty("bucket", "stand-in");
        fields.addProperty("X-Amz-Algorithm", "AWS4-HMAC-SHA256");
        fields.addProperty("X-Amz-Credential", "stand-in/" + m.app);
        fields.addProperty("X-Amz-Date", String.valueOf(System.currentTimeMillis()));
        fields.addProperty("X-Amz-Security-Token", newToken("st"));
        fields.addProperty("Policy", "key=" + key + ";content-length-range=0," + maxUploadSize);
        fields.addProperty("X-Amz-Signature", upload.signature);
        JsonObject data = new JsonObject();
        data.addProperty("url", origin() + "/upload");
        data.add("fields", fields);
        return data;
    }

    private JsonObject mediaJson(Media m) {
        JsonObject o = new JsonObject();
        o.addProperty("token", m.token);
        o.addProperty("state_string", m.state);
        o.addProperty("title", m.title);
        o.addProperty("description", m.description);
        o.addProperty("key", m.key);
        o.addProperty("submission_date", m.submitted);
        if (m.original != null) {
            o.add("original_stream", streamJson(m.original));
        }
        return o;
    }

    private JsonObject streamJson(Stream s) {
        JsonObject o = new JsonObject();
        o.addProperty("token", s.token);
        o.addProperty("video_token", s.video.token);
        o.addProperty("confirmed", s.confirmed);
        o.addProperty("has_video", s.file != null);
        o.addProperty("has_image", s.image != null);
        return o;
    }

    private String newToken(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String body) {
        return new Reply(status, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the events of a post: a JSON {"events":[...]} body, or "events=" and a URL-encoded JSON array. */
    private static JsonArray eventsOf(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.startsWith("events=")) {
            return JsonParser.parseString(decode(text.substring("events=".length()))).getAsJsonArray();
        }
        return JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("events");
    }

    /** Reads "a=1&b=2" (a query or a form body); values are decoded. */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    /** Splits a multipart/form-data body into its parts by name. */
    private static Map<String, Part> parseMultipart(byte[] body, String type) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!boundary.find()) {
            return parts;
        }
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String section : all.split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = section.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"").matcher(section);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
                continue;
            }
            Part part = new Part();
            part.data = section.substring(headersEnd + 4, section.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(name.group(1), part);
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
