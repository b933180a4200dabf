/*
 * Exercises the SDK's audio and image services against the media server that ApiTestBase starts;
 * that base class also sets the origin property and the app token. Each media test creates an
 * upload whose progress ends at the file size, reads the item twice to see PROCESSING then READY,
 * lists it, and updates it through both the typed and the raw services. It then downloads the
 * media through its URL and destroys it, after which a get fails with 404. Two more tests check
 * that a refused upload surfaces a 400 and leaves an EMPTY item with no stored file, and that
 * disposing an image create cancels its HTTP call.
 */
package com.syrovik.androidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.net.ZHttpClient;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.audios.Audio;
import com.syrovik.androidsdk.net.models.audios.AudioDetails;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.androidsdk.net.models.images.Image;
import com.syrovik.androidsdk.net.models.images.ImageDetails;
import com.syrovik.androidsdk.net.services.audios.IAudiosServiceRX;
import com.syrovik.androidsdk.net.services.images.IImageServiceRx;
import com.syrovik.androidsdk.net.services.images.ImageServiceRx;
import com.syrovik.androidsdk.net.services.images.ImagesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;

@RunWith(RobolectricTestRunner.class)
public class MediaApiTest extends ApiTestBase {

    @Test
    public void audioCreateUploadConfirmReadUpdateDestroy() throws Exception {
        File file = file("voice.aac", 6000);
        IAudiosServiceRX audios = syrovik.apiRx().audios();
        // await idles the main looper, where progress is delivered, and collects the items until
        // the stream completes.
        List<MediaRequest> progress = await(audios.create(file, map("title", "voice")));
        // The token is read from the first emitted item.
        String token = progress.get(0).getMedia().getToken();
        assertEquals("progress up to the whole file before completion", 6000L, progress.get(progress.size() - 1).getProgress());
        // The server's stored bytes must equal the file byte for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()), server.uploadedFile(token));

        // The first read reports PROCESSING and the next READY. The second result is kept for the
        // update below.
        assertEquals("PROCESSING", audios.get(token).blockingGet().getAudio().getStateString());
        AudioDetails details = audios.get(token).blockingGet();
        assertEquals("READY", details.getAudio().getStateString());
        // The title filter returns the single item, typed as Audio.
        List<ContentModel> found = audios.index(map("title", "voice")).blockingGet();
        assertEquals(1, found.size());
        assertTrue(found.get(0) instanceof Audio);
        assertEquals(token, found.get(0).getToken());

        details.getAudio().setTitle("renamed");
        assertEquals("renamed", audios.update(details).blockingGet().getAudio().getTitle());
        // The raw service returns the body as a string, so the check is on the JSON text.
        assertTrue(syrovik.apiRx().audiosRaw().update(token, "again").blockingGet().contains("\"title\":\"again\""));

        // The client token is stored before the URL is requested, and the URL is then checked for
        // a session parameter.
        syrovik.prefs().putClientAuthToken("client1");
        String url = audios.getAudioUrl(token).blockingGet();
        assertTrue(url, url.contains("/audios/" + token + "/audio.aac?session="));
        // The download returns all 6000 bytes.
        assertEquals(6000, read(url).length);

        audios.destroy(token).blockingAwait();
        // statusOf expects a RuntimeException wrapping a ResponseException and returns its status.
        assertEquals(404, statusOf(() -> audios.get(token).blockingGet()));
    }

    @Test
    public void imageCreateUploadConfirmReadUpdateDestroy() throws Exception {
        File file = file("shot.png", 2500);
        IImageServiceRx images = syrovik.apiRx().images();
        List<MediaRequest> progress = await(images.create(file, null));
        String token = progress.get(0).getMedia().getToken();
        assertEquals(2500L, progress.get(progress.size() - 1).getProgress());

        assertEquals("PROCESSING", images.get(token).blockingGet().getImage().getStateString());
        ImageDetails details = images.get(token).blockingGet();
        assertEquals("READY", details.getImage().getStateString());
        List<ContentModel> found = images.index(null).blockingGet();
        assertTrue(found.get(0) instanceof Image);
        assertEquals(token, found.get(0).getToken());

        details.getImage().setDescription("a shot");
        assertEquals("a shot", images.update(details).blockingGet().getImage().getDescription());
        assertTrue(syrovik.apiRx().imagesRaw().update(token, "b shot").blockingGet().contains("\"description\":\"b shot\""));

        // The image URL serves back exactly the uploaded bytes.
        assertArrayEquals(Files.readAllBytes(file.toPath()), read(images.getImageUrl(token).blockingGet()));

        images.destroy(token).blockingAwait();
        assertEquals(404, statusOf(() -> images.get(token).blockingGet()));
    }

    @Test
    public void aRefusedUploadReachesTheErrorPathAndIsNotConfirmed() throws Exception {
        // The 500-byte file below exceeds this 100-byte limit.
        server.setMaxUploadSize(100);
        try {
            await(syrovik.apiRx().audios().create(file("long.aac", 500), null));
            fail("the upload was refused, the create succeeded");
        } catch (Exception e) {
            // await wraps the stream error in an Exception, so the ResponseException is its cause.
            assertEquals(400, ((ResponseException) e.getCause()).getStatusCode());
        }
        // The raw index exposes the state string as the server sent it: the item exists but stays
        // EMPTY.
        String raw = syrovik.apiRx().audiosRaw().index(null).blockingGet();
        assertTrue(raw, raw.contains("\"state_string\":\"EMPTY\""));
        String token = syrovik.apiRx().audios().index(null).blockingGet().get(0).getToken();
        // The server holds no file for the refused upload.
        assertNull(server.uploadedFile(token));
    }

    @Test
    public void disposingAnImageUploadCancelsItsRequest() throws Exception {
        // A list that can be appended to safely from whichever thread calls create.
        List<Call> calls = new CopyOnWriteArrayList<>();
        // The anonymous subclass records each Call that create returns, so it can be inspected
        // after disposal.
        ImagesService service = new ImagesService(RuntimeEnvironment.getApplication(), "app1",
                ZHttpClient.getDefaultClient(RuntimeEnvironment.getApplication()), new Gson(), syrovik) {
            @NonNull
            @Override
            public Call create(@NonNull File media, @Nullable Map<String, String> data, @NonNull Callback callback) {
                Call call = super.create(media, data, callback);
                calls.add(call);
                return call;
            }
        };
        // Subscribing and then disposing at once must already have started the call and canceled
        // it.
        new ImageServiceRx(service, new Gson()).create(file("shot.png", 2500), null).subscribe().dispose();
        assertTrue(calls.get(0).isCanceled());
    }

    private static byte[] read(String url) throws Exception {
        // Downloads through the JDK's URLConnection, not through the SDK's client.
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            return in.readAllBytes();
        }
    }
}
