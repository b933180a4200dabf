/*
 * Streams camera and microphone media over RTMP through three paths: a bare CameraView, the
 * recorder screen's start/stop button, and a LiveStreamer fed directly. The checks read the tags
 * that RtmpIngestStandIn received. setUp registers a fake back camera, an H.264 encoder and a
 * microphone source for every test. Each test then points ZUrlHelper's origin property at the
 * ingest, drives preview frames and clicks, and uses await to poll while idling the main looper.
 * Helpers at the bottom build byte arrays and filter received tags by type.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pedro.encoder.video.FormatVideoEncoder;
import com.syrovik.androidsdk.ApiTestBase;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.callbacks.RecorderCallback;
import com.syrovik.androidsdk.livestreaming.LiveStreamer;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.ui.activities.CameraRecorderActivity;
import com.syrovik.stubs.server.RtmpIngestStandIn;
import com.syrovik.stubs.server.RtmpIngestStandIn.Publication;
import com.syrovik.stubs.server.RtmpIngestStandIn.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Live streaming from the recorder screen, CameraView and LiveStreamer to the RTMP ingest stand-in
 * (which passes the API calls on to the media-server stand-in). The device plays a Camera1 back
 * camera, a microphone giving 20 ms of PCM a read and an H.264 encoder whose first picture is a key
 * frame with its parameter sets.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamingTest extends ApiTestBase {

    /**
     * Annex B start code; the fake encoder puts it before every NAL unit it writes, and
     * LiveStreamer is expected to replace it with a 4-byte length.
     */
    static final byte[] START = {0, 0, 0, 1};
    static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80};
    static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    /** What CameraView reported. */
    static class Events extends RecorderCallback {
        /**
         * Plain counters and a last-error slot, so each test can assert exactly one start and one
         * stop and no error.
         */
        int started;
        int stopped;
        Throwable error;

        @Override
        public void streamingStarted() {
            started++;
        }

        @Override
        public void streamingStopped() {
            stopped++;
        }

        @Override
        public void error(@NonNull Throwable throwable) {
            // Only the latest error is kept; a later one overwrites an earlier one.
            error = throwable;
        }
    }

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    int pictures;

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Reset on every configure, so each new stream's first output is a key
                        // frame with parameter sets; the second stream in the recorder test
                        // depends on this.
                        pictures = 0;
                    }

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Post-increment: the first call sees 0 and is the key frame, and every
                        // later call is a non-key picture.
                        boolean key = pictures++ == 0;
                        if (key) {
                            out.put(START).put(SPS).put(START).put(PPS);
                        }
                        // Each picture NAL is two bytes, the type plus one byte taken from the
                        // input, so its FLV length prefix is 0,0,0,2. Key-frame output is
                        // 4+7+4+4+4+2 = 25 bytes.
                        out.put(START).put((byte) (key ? 0x65 : 0x41)).put(in.get());
                    }
                }));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Blocks each read for 20 ms, which paces the audio encoder in real time
                    // instead of letting it spin.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reports the full requested size as read, so the caller's buffer counts as filled
                // whatever it already held.
                return sizeInBytes;
            }
        });
    }


    @Test
    public void cameraViewStreamsCameraAndMicrophoneToTheIngest() throws Exception {
        try (RtmpIngestStandIn ingest = RtmpIngestStandIn.start()) {
            // Set before the view exists, so the streaming URL is built against the local ingest.
            System.setProperty(ZUrlHelper.PROPERTY_ORIGIN, ingest.origin());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            CameraView view = new CameraView(activity);
            activity.setContentView(view);
            Events events = new Events();
            view.setRecorderCallback(events);
            view.setAudioSampleRate(44100);
            view.setAudioBitrate(64000);
            assertTrue(view.start());
            assertTrue(view.controller instanceof Camera1Impl);
            // The Camera1 instance is fetched by reflection so the test can invoke its preview
            // callback directly.
            Camera camera = ReflectionHelpers.getField(view.controller, "camera");
            Size size = view.controller.videoSize;
            // One NV21 preview frame takes 1.5 bytes per pixel; for a 640x480 preview that is
            // 460800 bytes.
            byte[] frame = new byte[size.getWidth() * size.getHeight() * 3 / 2];

            view.startStream("app1", "video1", "stream1");
            assertTrue(view.isStreaming());
            assertEquals(1, events.started);
            await(() -> ingest.publications().size() == 1 && "stream1".equals(ingest.publications().get(0).streamName()));
            Publication stream = ingest.publications().get(0);
            // Feeds frames every 10 ms, at most 200 times (about 2 s), and stops early once four
            // video tags have arrived.
            for (int i = 0; i < 200 && count(stream, RtmpIngestStandIn.VIDEO) < 4; i++) {
                shadowOf(camera).invokePreviewCallback(frame);
                Thread.sleep(10);
            }
            await(() -> count(stream, RtmpIngestStandIn.VIDEO) >= 4 && count(stream, RtmpIngestStandIn.AUDIO) >= 3);
            view.stopStream();
            assertFalse(view.isStreaming());
            assertEquals(1, events.stopped);
            await(stream::ended);

            // The RTMP app path is built from the application and video ids, and the stream name
            // carries the third id.
            assertEquals("v1/applications/app1/videos/video1/streams", stream.app());
            // the camera is mounted at 90 degrees: the stream is announced upright
            assertEquals((double) size.getHeight(), stream.metadata().get("width"));
            assertEquals((double) size.getWidth(), stream.metadata().get("height"));
            assertEquals(44100d, stream.metadata().get("audiosamplerate"));
            List<Tag> video = tags(stream, RtmpIngestStandIn.VIDEO);
            // The first video tag is the AVC sequence header. It holds version 1, bytes 1 to 3 of
            // SPS, the NAL length-size and SPS-count bytes, then the two-byte SPS length 7.
            assertArrayEquals(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0xc0, 0x1e, 0xff, 0xe1, 0, SPS.length),
                    Arrays.copyOf(video.get(0).data, 13));
            // 0x17,1 marks a key-frame picture and zero composition time. 0,0,0,2 is the length
            // that replaced the start code, followed by the IDR NAL type.
            assertArrayEquals(bytes(0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65), Arrays.copyOf(video.get(1).data, 10));
            // The second picture is a non-key frame (0x27) with the non-IDR NAL type.
            assertArrayEquals(bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41), Arrays.copyOf(video.get(2).data, 10));
            List<Tag> audio = tags(stream, RtmpIngestStandIn.AUDIO);
            // AAC-LC, 44.1 kHz, stereo
            assertArrayEquals(bytes(0xaf, 0, 0x12, 0x10), audio.get(0).data);
            // After the AAC sequence header, audio tags carry raw frames (packet type 1); only
            // their two header bytes are checked.
            assertArrayEquals(bytes(0xaf, 1), Arrays.copyOf(audio.get(1).data, 2));
            assertNull(events.error);
        }
    }

    @Test
    public void recorderStreamsWhileRecordingAndBindsTheStreamOnStopAndAtMaxDuration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions and both system features are granted so the recorder activity can open
        // the camera and the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // Copy-on-write, so callbacks may append while await's condition and the final assertion
        // read the list.
        List<String> events = new CopyOnWriteArrayList<>();
        RecorderConfig.Builder config = new RecorderConfig.Builder(syrovik.getRecorderConfig()).startDelay(0)
                .isLiveStreaming(true).callback(new RecorderCallback() {
                    @Override
                    public void streamingStarted() {
                        events.add("started");
                    }

                    @Override
                    public void streamingStopped() {
                        events.add("stopped");
                    }

                    @Override
                    public void error(@NonNull Throwable throwable) {
                        events.add("error " + throwable);
                    }
                });
        // The ingest is given the media server's origin so it can pass stream API calls on to it;
        // bound() later reads the result back from that server.
        try (RtmpIngestStandIn ingest = RtmpIngestStandIn.start(server.origin())) {
            System.setProperty(ZUrlHelper.PROPERTY_ORIGIN, ingest.origin());
            syrovik.startCameraRecorder();
            Activity activity = Robolectric.buildActivity(CameraRecorderActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            // Runs posted main-thread work, such as camera setup, before the views are read.
            ShadowLooper.idleMainLooper();
            CameraView view = activity.findViewById(R.id.cv_camera);
            TextView time = activity.findViewById(R.id.tv_time_status);

            // the user starts and stops a stream; then one runs until the maximum duration
            Publication first = streamed(ingest, view, activity, 0);
            assertEquals("0:00", time.getText().toString());
            activity.findViewById(R.id.v_start_stop).performClick();
            // Both conditions are needed: the RTMP session must close, and the media server must
            // report the stream confirmed.
            await(() -> first.ended() && bound(first));
            assertFalse(view.isStreaming());
            // The time label is cleared when streaming stops.
            assertEquals("", time.getText().toString());

            config.maxDuration(2000);
            Publication second = streamed(ingest, view, activity, 1);
            // the countdown's clock: past the maximum duration, no tap
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            await(() -> second.ended() && bound(second));
            assertFalse(view.isStreaming());
            assertEquals("", time.getText().toString());
            // Each stream, whether stopped by tap or by duration, reports exactly one start and
            // one stop, in order.
            assertEquals(Arrays.asList("started", "stopped", "started", "stopped"), events);
        }
    }

    /** Taps start and feeds preview frames until the ingest has the n-th stream's media. */
    private Publication streamed(RtmpIngestStandIn ingest, CameraView view, Activity activity, int n)
            throws Exception {
        activity.findViewById(R.id.v_start_stop).performClick();
        // Publications accumulate over the ingest's life, so index n is the n-th stream; a
        // non-null name shows its publish arrived.
        await(() -> ingest.publications().size() > n && ingest.publications().get(n).streamName() != null);
        Publication stream = ingest.publications().get(n);
        Camera camera = ReflectionHelpers.getField(view.controller, "camera");
        Size size = view.controller.videoSize;
        // Two video tags suffice here: the sequence header and the first key frame.
        for (int i = 0; i < 200 && count(stream, RtmpIngestStandIn.VIDEO) < 2; i++) {
            // A new zero-filled frame is sized from the controller's current video size on each
            // call.
            shadowOf(camera).invokePreviewCallback(new byte[size.getWidth() * size.getHeight() * 3 / 2]);
            Thread.sleep(10);
        }
        await(() -> count(stream, RtmpIngestStandIn.VIDEO) >= 2 && count(stream, RtmpIngestStandIn.AUDIO) >= 2);
        assertTrue(view.isStreaming());
        return stream;
    }

    /** Whether the media server has the stream the ingest got confirmed for its video. */
    private boolean bound(Publication stream) {
        // The lookup path is app plus stream name, for example
        // /v1/applications/app1/videos/video1/streams/stream1.
        String path = "/" + stream.app() + "/" + stream.streamName();
        try (InputStream in = new URL(server.origin() + path).openStream()) {
            // A plain substring test on the JSON body; any read failure counts as not bound, so
            // await keeps polling.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"confirmed\":true");
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void liveStreamerDropsOutputBeforeStartAndReportsARefusedConnection() throws Exception {
        int closedPort;
        // Binds an ephemeral loopback port and closes it at once, leaving a port number that
        // nothing listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        LiveStreamer refused = new LiveStreamer(FormatVideoEncoder.SURFACE);
        refused.startStream("rtmp://127.0.0.1:" + closedPort + "/live/s1");
        // The failure is detected only through the logged callback name under the "Syrovik" tag.
        await(() -> ShadowLog.getLogsForTag("Syrovik").stream()
                .anyMatch(log -> log.msg.startsWith("onConnectionFailedRtmp")));
        refused.stopStream();

        try (RtmpIngestStandIn ingest = RtmpIngestStandIn.start()) {
            LiveStreamer streamer = new LiveStreamer(FormatVideoEncoder.SURFACE);
            // the encoder gives its parameter sets once, when it starts before the stream: they are kept
            streamer.onSpsPps(ByteBuffer.wrap(SPS), ByteBuffer.wrap(PPS));
            // Sent before startStream, so picture 1 and audio frame 1 must not reach the ingest.
            streamer.getVideoData(annexB(0x65, 1), info(0));
            streamer.getAacData(ByteBuffer.wrap(bytes(0x21, 1)), info(0));

            streamer.startStream("rtmp://127.0.0.1" + ingest.origin().substring(ingest.origin().lastIndexOf(':')) + "/live/s2");
            // Timestamps are microseconds: 21000 is 21 ms, and the picture at 33000 is 33 ms.
            streamer.getAacData(ByteBuffer.wrap(bytes(0x21, 2)), info(21_000));
            streamer.getVideoData(annexB(0x65, 2), info(33_000));
            // Exactly four tags are expected, the two sequence headers plus one media frame of
            // each kind.
            await(() -> ingest.publications().size() == 1 && ingest.publications().get(0).tags().size() == 4);
            streamer.stopStream();

            List<String> sent = ingest.publications().get(0).tags().stream()
                    .map(tag -> Arrays.toString(tag.data)).collect(Collectors.toList());
            // Expected order is audio header, audio frame 2, video header holding the full SPS and
            // PPS with their lengths, then key picture 2.
            assertEquals(Arrays.asList(
                    Arrays.toString(bytes(0xaf, 0, 0x12, 0x10)),
                    Arrays.toString(bytes(0xaf, 1, 0x21, 2)),
                    Arrays.toString(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0xc0, 0x1e, 0xff, 0xe1, 0, SPS.length,
                            0x67, 0x42, 0xc0, 0x1e, 0xda, 0x02, 0x80, 1, 0, PPS.length, 0x68, 0xce, 0x3c, 0x80)),
                    Arrays.toString(bytes(0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 2))), sent);
        }
    }

    private static ByteBuffer annexB(int nalType, int picture) {
        // The picture byte numbers each frame, so a dropped frame is told apart from a sent one in
        // the output.
        return ByteBuffer.wrap(bytes(0, 0, 0, 1, nalType, picture));
    }

    private static MediaCodec.BufferInfo info(long ptsUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, size 0, given timestamp, no flags; the data comes from the buffer itself.
        info.set(0, 0, ptsUs, 0);
        return info;
    }

    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Ints let literals above 0x7f be written without casts; only the low 8 bits are kept.
            out[i] = (byte) values[i];
        }
        return out;
    }

    static List<Tag> tags(Publication stream, int type) {
        // Keeps arrival order, so index 0 of each type is that type's first tag.
        return stream.tags().stream().filter(tag -> tag.type == type).collect(Collectors.toList());
    }

    static int count(Publication stream, int type) {
        return tags(stream, type).size();
    }

    /** Waits up to 10 s, running the main looper meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s limit. Idling the main looper each round lets
        // callbacks posted to the main thread run while the test thread waits.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more after the loop; if it is still false, the test fails
        // with no message.
        assertTrue(condition.getAsBoolean());
    }
}
