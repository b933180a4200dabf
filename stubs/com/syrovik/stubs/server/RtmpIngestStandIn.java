/*
 * Stand-in for the media server's RTMP live ingest (the host the SDK publishes live streams to);
 * not the real server. An RTMP server on 127.0.0.1 with an ephemeral port that answers the
 * handshake, connect, createStream and publish (deleteStream ends a publication) and keeps what
 * each publisher sent: app, stream name, onMetaData and every audio and video message.
 * The SDK builds the ingest URL on the same origin as its API URLs, so a connection that does not
 * open with the RTMP handshake is relayed to an HTTP origin given at start (the media-server
 * stand-in); setting ZUrlHelper.PROPERTY_ORIGIN to origin() then points both at this machine.
 */
package com.syrovik.stubs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An acceptor daemon thread hands each accepted socket to its own daemon thread, which reads one
 * byte: 3 starts an RTMP Session, and any other byte, when a backend origin was given, starts a
 * byte relay with one pump thread per direction. A Session completes the handshake, then
 * reassembles chunks into messages and dispatches on message type. A connect command adds a new
 * Publication to the shared list, and later audio, video, metadata and publish messages fill it in
 * under that Publication's own lock.
 */
public final class RtmpIngestStandIn implements Closeable {

    public static final int AUDIO = 8;
    public static final int VIDEO = 9;

    /** One audio or video message: FLV tag type, timestamp (ms) and body. */
    public static final class Tag {
        public final int type;
        public final int timestamp;
        public final byte[] data;

        Tag(int type, int timestamp, byte[] data) {
            this.type = type;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    /** What one publishing connection sent. */
    public static final class Publication {
        private String app;
        private String streamName;
        private final Map<String, Object> metadata = new LinkedHashMap<>();
        private final List<Tag> tags = new ArrayList<>();
        private boolean ended;

        public synchronized String app() {
            return app;
        }

        /** The name given to publish; null until then. */
        public synchronized String streamName() {
            return streamName;
        }

        public synchronized Map<String, Object> metadata() {
            return new LinkedHashMap<>(metadata);
        }

        /** Audio and video messages in the order they came. */
        public synchronized List<Tag> tags() {
            return new ArrayList<>(tags);
        }

        /** deleteStream came, or the connection closed. */
        public synchronized boolean ended() {
            return ended;
        }
    }

    /** A message being read from one chunk stream. */
    private static final class Chunk {
        int timestamp;
        int delta;
        int length;
        int type;
        boolean extended;
        byte[] body;
        int filled;
    }

    private final ServerSocket server;
    private final URI backend;
    private final List<Publication> publications = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private RtmpIngestStandIn(String httpOrigin) throws IOException {
        backend = httpOrigin != null ? URI.create(httpOrigin) : null;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "RtmpIngestStandIn");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts an ingest on 127.0.0.1 and an ephemeral port. */
    public static RtmpIngestStandIn start() throws IOException {
        return new RtmpIngestStandIn(null);
    }

    /** Starts an ingest that relays other (HTTP) connections to this origin, e.g. the media server's. */
    public static RtmpIngestStandIn start(String httpOrigin) throws IOException {
        return new RtmpIngestStandIn(httpOrigin);
    }

    /** @return "http://127.0.0.1:port", the value for ZUrlHelper.PROPERTY_ORIGIN */
    public String origin() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** @return every publication begun so far, oldest first */
    public synchronized List<Publication> publications() {
        return new ArrayList<>(publications);
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
            // closed already
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread session = new Thread(() -> serve(client), "RtmpIngestStandIn-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream raw = socket.getInputStream();
            int first = raw.read();
            if (first == 3) {
                new Session(new DataInputStream(new BufferedInputStream(raw)),
                        new BufferedOutputStream(socket.getOutputStream())).run();
            } else if (first >= 0 && backend != null) {
                relay(first, socket);
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    /** Passes a non-RTMP connection on to the backend and back, byte for byte. */
    private void relay(int first, Socket client) throws IOException {
        try (Socket upstream = new Socket(backend.getHost(), backend.getPort())) {
            OutputStream toBackend = upstream.getOutputStream();
            toBackend.write(first);
            Thread up = new Thread(() -> pump(client, upstream), "RtmpIngestStandIn-relay");
            up.setDaemon(true);
            up.start();
            pump(upstream, client);
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // either side closed
        }
    }

    /** One RTMP connection after its first byte (C0). */
    private final class Session {
        private final DataInputStream in;
        private final OutputStream out;
        private final Map<Integer, Chunk> chunks = new HashMap<>();
        private int chunkSize = 128;
        private Publication publication;

        Session(DataInputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void run() throws IOException {
            byte[] c1 = new byte[1536];
            in.readFully(c1);
            byte[] s1 = new byte[1536];
            random.nextBytes(s1);
            System.arraycopy(new byte[8], 0, s1, 0, 8);
            out.write(3);
            out.write(s1);
            out.write(c1);
            out.flush();
            in.readFully(new byte[1536]);
            try {
                while (true) {
                    handle(readMessage());
                }
            } finally {
                if (publication != null) {
                    synchronized (publication) {
                        publication.ended = true;
                    }
                }
            }
        }

        private void handle(Chunk message) throws IOException {
            if (message.type == 1) {
                chunkSize = ByteBuffer.wrap(message.body).getInt() & 0x7fffffff;
            } else if (message.type == AUDIO || message.type == VIDEO) {
                if (publication != null) {
                    synchronized (publication) {
                        publication.tags.add(new Tag(message.type, message.timestamp, message.body));
                    }
                }
            } else if (message.type == 18) {
                List<Object> values = readValues(message.body);
                if (!values.isEmpty() && "@setDataFrame".equals(values.get(0))) {
                    values.remove(0);
                }
                if (publication != null && values.size() > 1 && "onMetaData".equals(values.get(0))
                        && values.get(1) instanceof Map) {
                    synchronized (publication) {
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) values.get(1)).entrySet()) {
                            publication.metadata.put((String) e.getKey(), e.getValue());
                        }
                    }
                }
            } else if (message.type == 20) {
                command(readValues(message.body));
            }
        }

        private void command(List<Object> values) throws IOException {
            String name = String.valueOf(values.get(0));
            double transaction = values.size() > 1 && values.get(1) instanceof Double ? (Double) values.get(1) : 0;
            if ("connect".equals(name)) {
                Map<?, ?> properties = values.size() > 2 && values.get(2) instanceof Map
                        ? (Map<?, ?>) values.get(2) : new HashMap<>();
                publication = new Publication();
                publication.app = String.valueOf(properties.get("app"));
                synchronized (RtmpIngestStandIn.this) {
                    publications.add(publication);
                }
                write(2, 5, 0, ByteBuffer.allocate(4).putInt(2_500_000).array());
                write(2, 6, 0, ByteBuffer.allocate(5).putInt(2_500_000).put((byte) 2).array());
                Map<String, Object> server = new LinkedHashMap<>();
                server.put("fmsVer", "FMS/3,0,1,123");
                server.put("capabilities", 31d);
                write(3, 20, 0, amf("_result", transaction, server,
                        status("NetConnection.Connect.Success", "Connection succeeded.")));
            } else if ("createStream".equals(name)) {
                write(3, 20, 0, amf("_result", transaction, null, 1d));
            } else if ("publish".equals(name) && publication != null && values.size() > 3) {
                synchronized (publication) {
                    publication.streamName = String.valueOf(values.get(3));
                }
                write(5, 20, 1, amf("onStatus", 0d, null,
                        status("NetStream.Publish.Start", values.get(3) + " is now published.")));
            } else if ("deleteStream".equals(name) || "FCUnpublish".equals(name)) {
                if (publication != null) {
                    synchronized (publication) {
                        publication.ended = true;
                    }
                }
            } else if (transaction > 0) {
                // releaseStream, FCPublish and the like
                write(3, 20, 0, amf("_result", transaction, null));
            }
        }

        private Map<String, Object> status(String code, String description) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("level", "status");
            info.put("code", code);
            info.put("description", description);
            return info;
        }

        private Chunk readMessage() throws IOException {
            while (true) {
                int first = in.readUnsignedByte();
                int format = first >>> 6;
                int id = first & 0x3f;
                if (id < 2) {
                    id = 64 + in.readUnsignedByte() + (id == 1 ? 256 * in.readUnsignedByte() : 0);
                }
                Chunk chunk = chunks.computeIfAbsent(id, key -> new Chunk());
                boolean starts = chunk.body == null;
                if (format == 3) {
                    if (chunk.extended) {
                        in.readInt();
                    }
                    if (starts) {
                        chunk.timestamp += chunk.delta;
                    }
                } else {
                    int time = in.readUnsignedShort() << 8 | in.readUnsignedByte();
                    if (format <= 1) {
                        chunk.length = in.readUnsignedShort() << 8 | in.readUnsignedByte();
                        chunk.type = in.readUnsignedByte();
                    }
                    if (format == 0) {
                        in.readInt(); // message stream id
                    }
                    chunk.extended = time == 0xffffff;
                    if (chunk.extended) {
                        time = in.readInt();
                    }
                    chunk.delta = format == 0 ? 0 : time;
                    chunk.timestamp = format == 0 ? time : chunk.timestamp + time;
                }
                if (starts) {
                    chunk.body = new byte[chunk.length];
                    chunk.filled = 0;
                }
                int part = Math.min(chunkSize, chunk.length - chunk.filled);
                in.readFully(chunk.body, chunk.filled, part);
                chunk.filled += part;
                if (chunk.filled == chunk.length) {
                    Chunk done = new Chunk();
                    done.type = chunk.type;
                    done.timestamp = chunk.timestamp;
                    done.body = chunk.body;
                    chunk.body = null;
                    return done;
                }
            }
        }

        /** Writes a message in chunks of 128 bytes (the size this side never changes). */
        private void write(int chunkStream, int type, int streamId, byte[] body) throws IOException {
            out.write(chunkStream);
            out.write(new byte[]{0, 0, 0, (byte) (body.length >> 16), (byte) (body.length >> 8),
                    (byte) body.length, (byte) type, (byte) streamId, 0, 0, 0});
            for (int at = 0; at < body.length; at += 128) {
                if (at > 0) {
                    out.write(0xc0 | chunkStream);
                }
                out.write(body, at, Math.min(128, body.length - at));
            }
            out.flush();
        }
    }

    /** AMF0 encoding of numbers, strings, null and string-keyed maps (objects). */
    private static byte[] amf(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object value : values) {
            writeValue(out, value);
        }
        return out.toByteArray();
    }

    private static void writeValue(ByteArrayOutputStream out, Object value) {
        if (value instanceof Double) {
            out.write(0);
            out.write(ByteBuffer.allocate(8).putDouble((Double) value).array(), 0, 8);
        } else if (value instanceof String) {
            out.write(2);
            writeString(out, (String) value);
        } else if (value instanceof Map) {
            out.write(3);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                writeString(out, (String) e.getKey());
                writeValue(out, e.getValue());
            }
            out.write(new byte[]{0, 0, 9}, 0, 3);
        } else {
            out.write(5);
        }
    }

    private static void writeString(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /** AMF0 decoding: number, boolean, string, object, null, undefined, ECMA and strict arrays. */
    static List<Object> readValues(byte[] body) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(body);
        List<Object> values = new ArrayList<>();
        while (buffer.hasRemaining()) {
            values.add(readValue(buffer));
        }
        return values;
    }

    private static Object readValue(ByteBuffer buffer) throws IOException {
        int marker = buffer.get() & 0xff;
        if (marker == 0) {
            return buffer.getDouble();
        } else if (marker == 1) {
            return buffer.get() != 0;
        } else if (marker == 2) {
            return readString(buffer);
        } else if (marker == 3 || marker == 8) {
            if (marker == 8) {
                buffer.getInt();
            }
            Map<String, Object> map = new LinkedHashMap<>();
            while (true) {
                String key = readString(buffer);
                if (key.isEmpty() && buffer.get(buffer.position()) == 9) {
                    buffer.get();
                    return map;
                }
                map.put(key, readValue(buffer));
            }
        } else if (marker == 5 || marker == 6) {
            return null;
        } else if (marker == 10) {
            List<Object> list = new ArrayList<>();
            for (int n = buffer.getInt(); n > 0; n--) {
                list.add(readValue(buffer));
            }
            return list;
        }
        throw new IOException("AMF0 marker " + marker + " is not read");
    }

    private static String readString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getShort() & 0xffff];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
