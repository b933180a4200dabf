/*
 * Tests the SDK's video, stream, auth, preference, URL and crash-report APIs against the local
 * server that ApiTestBase starts, along with the syrovik instance. The preferences test shows the
 * SDK set up with the app token app1. Rx services are awaited with blockingGet or the inherited
 * await. Callback-based services are bridged into a Single through SingleRequestCallback, which
 * the call and parse helpers also use. Some tests build their own OkHttpClient to control the
 * answers or to watch the connection pool.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.callbacks.SingleRequestCallback;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.VideoReadyForStreamingModel;
import com.syrovik.androidsdk.net.models.ZRecordingModelConverter;
import com.syrovik.androidsdk.net.models.auth.SessionModel;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.crashtracking.CrashInfo;
import com.syrovik.androidsdk.net.models.videos.VideoModel;
import com.syrovik.androidsdk.net.services.streams.IStreamsService;
import com.syrovik.androidsdk.net.services.streams.IStreamsServiceRx;
import com.syrovik.androidsdk.net.services.videos.IVideosServiceRx;
import com.syrovik.androidsdk.net.services.crashtracking.CrashTrackingService;
import com.syrovik.androidsdk.net.services.crashtracking.CrashTrackingServiceRx;
import com.syrovik.androidsdk.net.services.videos.VideosService;
import com.syrovik.androidsdk.net.services.videos.VideosServiceRx;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.preferences.IPreferences;
import com.syrovik.androidsdk.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import io.reactivex.Single;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class VideoApiTest extends ApiTestBase {

    @Test
    public void sessionIsFetchedAndStoredOnceForSignedUrls() {
        SessionModel session = syrovik.apiRx().auth().getSession().blockingGet();
        assertNotNull(session.getToken());
        assertEquals(1, server.sessionCount());

        // Once a client auth token is set, the URLs built below are signed with session and
        // client_auth parameters.
        syrovik.prefs().putClientAuthToken("client1");
        String video = syrovik.apiRx().videos().getVideoUrl("v1").blockingGet();
        String image = syrovik.apiRx().videosRaw().getImageUrl("v1").blockingGet();
        String stored = syrovik.prefs().getSession().getToken();
        // The count rises from 1 to 2 across two signed URLs. So one newly fetched session serves
        // both the video and the image URL, and both carry the token stored in preferences.
        assertEquals(2, server.sessionCount());
        assertTrue(video, video.endsWith("/videos/v1/video.mp4?session=" + stored + "&client_auth=client1"));
        assertTrue(image, image.endsWith("/videos/v1/image?session=" + stored + "&client_auth=client1"));
    }

    @Test
    public void preferencesPersistAcrossUses() {
        IPreferences prefs = syrovik.prefs();
        prefs.putClientAuthToken("c");
        prefs.putServerAuthToken("s");
        prefs.putSession(new SessionModel(true, "t", 5L, "k"));
        HashMap<String, String> args = new HashMap<>(map("a", "1"));
        prefs.putExtraArgs(args);
        prefs.putUploadingHandlerConfig(new UploadingConfig.Builder().useWifiOnly(true).syncInterval(60000L).build());

        // A fresh Preferences over the same application reads back what was written, which shows
        // the values are persisted rather than held by the first instance.
        IPreferences again = new Preferences(RuntimeEnvironment.getApplication());
        // app1 is the token the base setup gave the SDK.
        assertEquals("app1", Syrovik.getInstance(RuntimeEnvironment.getApplication()).getAppToken());
        assertEquals("c", again.getClientAuthToken());
        assertEquals("s", again.getServerAuthToken());
        assertEquals(new SessionModel(true, "t", 5L, "k"), again.getSession());
        assertEquals(args, again.getExtraArgs());
        assertTrue(again.getUploadingHandlerConfig().getShouldUseWifiOnly());
        assertEquals(60000L, again.getUploadingHandlerConfig().getSyncInterval());

        // Changing the app token drops the stored session, even when it is read through the other
        // Preferences object.
        syrovik.setAppToken("app2");
        assertNull("a session belongs to its app token", again.getSession());
    }

    @Test
    public void videoCreateUploadReadUpdateDestroy() throws Exception {
        File file = file("clip.mp4", 5000);
        IVideosServiceRx videos = syrovik.apiRx().videos();
        // The first update already carries the created video's token, and the last one carries the
        // full 5000 bytes.
        List<MediaRequest> progress = await(videos.create(file, map("title", "first")));
        String token = progress.get(0).getMedia().getToken();
        assertEquals(5000L, progress.get(progress.size() - 1).getProgress());
        // The server received the file byte for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.uploadedFile(token));

        // The server answers PROCESSING on the first read and READY on the next, and the test
        // relies on that order.
        assertEquals("PROCESSING", videos.get(token).blockingGet().getStateString());
        assertEquals("READY", videos.get(token).blockingGet().getStateString());
        List<ContentModel> found = videos.index(map("title", "first")).blockingGet();
        assertEquals(1, found.size());
        assertEquals(token, found.get(0).getToken());
        assertEquals("second", videos.update(token, map("title", "second")).blockingGet().getTitle());
        // The cast holds because get returns a VideoModel here; update(model) then sends the
        // changed model.
        VideoModel model = (VideoModel) videos.get(token).blockingGet();
        model.setDescription("described");
        assertEquals("described", videos.update(model).blockingGet().getDescription());
        // The raw update sends a JSON string and returns the answer as text, and a raw get then
        // shows the change.
        assertTrue(syrovik.apiRx().videosRaw().update(token, "{\"title\":\"third\"}").blockingGet().contains("\"third\""));
        assertTrue(syrovik.apiRx().videosRaw().get(token).blockingGet().contains("\"third\""));

        // With a server auth token set, the playback URL is signed and opening it downloads the
        // 5000 uploaded bytes.
        syrovik.prefs().putServerAuthToken("server1");
        try (InputStream in = new URL(videos.getVideoUrl(token).blockingGet()).openStream()) {
            assertEquals(5000, in.readAllBytes().length);
        }

        // Create without a file still yields a video that has an original stream token.
        assertNotNull(videos.create(Map.of("title", "plain")).blockingGet().getOriginalStream().getToken());
        // The streaming variant returns a video together with a stream model whose token is the
        // video's original stream.
        VideoReadyForStreamingModel live = videos.createReadyForStreaming(null).blockingGet();
        assertEquals(live.getVideoModel().getOriginalStream().getToken(), live.getStreamModel().getToken());

        videos.destroy(token).blockingAwait();
        // After destroy, a get fails, and statusOf reads 404 from the thrown error.
        assertEquals(404, statusOf(() -> videos.get(token).blockingGet()));
    }

    @Test
    public void streamsCreateAttachBindGetIndexDestroy() throws Exception {
        String video = syrovik.apiRx().videos().create(null).blockingGet().getToken();
        File clip = file("part.mp4", 3000);
        File cover = file("cover.jpg", 700);
        IStreamsServiceRx streams = syrovik.apiRx().streams();
        // One stream is created with a file and arguments, the other empty. The empty one gets its
        // video and image attached afterwards.
        String stream = streams.create(video, clip, map("quality", "hd")).blockingGet().getToken();
        String empty = streams.create(video).blockingGet().getToken();

        // attachVideo reports bytes sent, and the last value equals the 3000-byte file.
        List<Long> sent = await(streams.attachVideo(video, empty, clip));
        assertEquals(Long.valueOf(3000L), sent.get(sent.size() - 1));
        await(streams.attachImage(video, empty, cover));
        // bind comes after both attachments. The get below then reports confirmed, has_video and
        // has_image.
        streams.bind(video, empty).blockingAwait();

        // The callback API of the same SDK is used for the reads, and call turns each callback
        // into a blocking Single.
        IStreamsService calls = syrovik.api().streams();
        String got = call(cb -> calls.get(video, empty, cb));
        assertTrue(got, got.contains("\"confirmed\":true") && got.contains("\"has_video\":true") && got.contains("\"has_image\":true"));
        String index = call(cb -> calls.index(video, null, cb));
        assertTrue(index.contains(stream) && index.contains(empty));
        assertEquals(700, call(cb -> calls.downloadImage(video, empty, cb)).length());
        // Asking SingleRequestCallback for InputStream hands back the body stream itself, which
        // try-with-resources closes after the 700 bytes are read.
        try (InputStream in = Single.<InputStream>create(e -> calls.downloadImage(video, empty,
                new SingleRequestCallback<>(e, new Gson(), InputStream.class))).blockingGet()) {
            assertEquals(700, in.readAllBytes().length);
        }

        streams.destroy(video, empty).blockingAwait();
        // After destroy, the callback path also fails with 404.
        assertEquals(404, statusOf(() -> call(cb -> calls.get(video, empty, cb))));
    }

    @Test
    public void r1AppTokensSwitchHostsWhenNoOriginIsSet() {
        // With no origin property set, the helper builds the public hosts.
        System.clearProperty(ZUrlHelper.PROPERTY_ORIGIN);
        syrovik.setAppToken("r1abc");
        // The expected URLs show regional hosts for the lowercase r1abc token. The image URL for
        // R1abc and the debugger URL show hosts without a region.
        assertEquals("https://embed-eu-west-1.syrovik.com/v1/applications/r1abc/videos/v/video.mp4",
                syrovik.apiRx().videos().getVideoUrl("v").blockingGet());
        assertEquals("https://api-eu-west-1.syrovik.com/embed/v1/applications/r1abc/audios",
                ZUrlHelper.prepareAudiosUrl("r1abc").build().toString());
        assertEquals("https://embed-cdn-eu-west-1.syrovik.com/v1/applications/r1abc/videos/v/video.mp4",
                ZUrlHelper.preparePlaybackUrl("r1abc", "v", null).build().toString());
        assertEquals("https://media-cdn.syrovik.com/v1/applications/R1abc/images/i/image.png",
                ZUrlHelper.preparePlaybackImageUrl("R1abc", "i", null).build().toString());
        assertEquals("https://embed.syrovik.com/v1/applications/r1abc/debugger",
                ZUrlHelper.prepareDebuggerUrl("r1abc").build().toString());
    }

    @Test
    public void authTokensAreAppendedOnlyWhenSet() {
        IVideosServiceRx videos = syrovik.apiRx().videos();
        // Without any auth token, the URL has no query string.
        assertFalse(videos.getVideoUrl("v").blockingGet().contains("?"));
        assertEquals("no session without auth tokens", 0, server.sessionCount());

        syrovik.prefs().putServerAuthToken("srv");
        // A server token alone gives session followed by server_auth.
        String serverOnly = videos.getVideoUrl("v").blockingGet();
        String session = syrovik.prefs().getSession().getToken();
        assertTrue(serverOnly, serverOnly.endsWith("?session=" + session + "&server_auth=srv"));

        syrovik.prefs().putClientAuthToken("cli");
        String both = videos.getVideoUrl("v").blockingGet();
        // Adding a client token puts client_auth between the two and reuses the same session
        // token.
        assertTrue(both, both.endsWith("?session=" + session + "&client_auth=cli&server_auth=srv"));
    }

    @Test
    public void failedUploadReachesTheErrorDelegate() throws Exception {
        List<String> failed = new CopyOnWriteArrayList<>();
        List<String> completed = new CopyOnWriteArrayList<>();
        ((VideosService) syrovik.api().videos()).setUploadFailedDelegate((name, e) -> failed.add(name));
        ((VideosService) syrovik.api().videos()).setUploadCompleteDelegate((token, name) -> completed.add(name));
        // A 100-byte limit makes the server refuse the 500-byte file, so the create fails and the
        // completion delegate must stay empty.
        server.setMaxUploadSize(100);
        try {
            await(syrovik.apiRx().videos().create(file("long.mp4", 500), null));
            fail("the upload was refused, the create succeeded");
        } catch (Exception expected) {
            assertTrue("a refused upload is not complete: " + completed, completed.isEmpty());
        }
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.mp4");
        try {
            await(syrovik.apiRx().videos().create(missing, null));
            fail("upload of a missing file succeeded");
        } catch (Exception expected) {
            // The failure list holds only missing.mp4, the name this delegate received.
            assertEquals(List.of("missing.mp4"), failed);
        }
    }

    @Test
    public void anUnreadableCreateAnswerFailsTheUpload() throws Exception {
        // The interceptor answers every request with 200 and a video object without fields,
        // without reaching any server.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), "{\"video\":{}}")).build()).build();
        // The services are built by hand around this client instead of the SDK instance's own.
        VideosServiceRx videos = new VideosServiceRx(new VideosService(RuntimeEnvironment.getApplication(), "app1",
                client, new Gson(), syrovik), new Gson());
        try {
            await(videos.create(file("clip.mp4", 100), null));
            fail("an answer without the upload form succeeded");
        } catch (Exception expected) {
            // the waiting upload ends with the error
        }
    }

    @Test
    public void answersAreClosedSoTheirConnectionIsReused() {
        OkHttpClient client = new OkHttpClient();
        Gson gson = new Gson();
        new CrashTrackingServiceRx(new CrashTrackingService(RuntimeEnvironment.getApplication(), "app1", client, gson), gson)
                .postCrashInfo(new CrashInfo.Builder().message("m").build()).blockingAwait();
        // One idle connection in the pool means the crash post's answer was closed and its
        // connection released.
        assertEquals(1, client.connectionPool().idleConnectionCount());
        IVideosServiceRx videos = new VideosServiceRx(new VideosService(RuntimeEnvironment.getApplication(), "app1",
                client, gson, syrovik), gson);
        // After a 404 on the same client the count stays at one, so the error path closes its
        // answer too.
        assertEquals(404, statusOf(() -> videos.get("none").blockingGet()));
        assertEquals(1, client.connectionPool().idleConnectionCount());
    }

    @Test
    public void videoParsesWrappedOrBare() {
        String video = "{\"token\":\"v1\",\"state_string\":\"READY\",\"title\":\"t\",\"submission_date\":1700000000000,"
                + "\"original_stream\":{\"token\":\"s1\"}}";
        // The same video JSON is tried bare, wrapped in a video key, and wrapped with an extra
        // sibling key, and all three must parse alike.
        for (String body : new String[]{"{\"video\":" + video + "}", video,
                "{\"video\":" + video + ",\"effect_profile\":\"sepia\"}"}) {
            VideoModel model = parse(body, VideoModel.class);
            assertEquals("v1", model.getToken());
            assertEquals("READY", model.getStateString());
            // The JSON's submission_date comes back through getDate.
            assertEquals(1700000000000L, model.getDate());
            assertEquals("s1", model.getOriginalStream().getToken());
            // A round trip through ZRecordingModelConverter keeps the nested original stream.
            VideoModel back = ZRecordingModelConverter.fromJson(ZRecordingModelConverter.toJson(model), VideoModel.class);
            assertEquals("s1", back.getOriginalStream().getToken());
        }
    }

    /** Parses a 200 answer as the SDK's Rx adapters do. */
    private <T> T parse(String body, Type type) {
        // The built Response, with a placeholder URL, goes straight to onResponse with a null
        // Call, so no request is made.
        Response response = new Response.Builder().request(new Request.Builder().url("http://h/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
        return Single.<T>create(e -> new SingleRequestCallback<T>(e, new Gson(), type).onResponse(null, response)).blockingGet();
    }

    /** Runs a callback-based call and returns the answer's body. */
    private static String call(Function<Callback, Call> request) {
        // The request function receives the callback that completes the Single with the body as a
        // String, and blockingGet waits for it.
        return Single.<String>create(e -> request.apply(new SingleRequestCallback<>(e, new Gson(), String.class))).blockingGet();
    }
}
