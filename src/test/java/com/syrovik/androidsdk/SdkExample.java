/*
 * Runs the SDK end to end in a Robolectric application against a locally started media server. The
 * URL helper is pointed at that server through a system property before any SDK call, and the
 * property is cleared in finally. The app sets an app token and uploads a 4096-byte file as a
 * video while the main looper is pumped. It then reads the video twice, opens its playback URL and
 * prints the raw JSON answer.
 */
package com.syrovik.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.common.MediaRequest;
import com.syrovik.stubs.server.MediaServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.reactivex.disposables.Disposable;
import okhttp3.OkHttpClient;

/**
 * The SDK's example, run by "mvn -B -q test -Dtest=SdkExample": an app sets its app token, creates
 * a video from a small file, uploads it and reads it back, here against the media-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // Raising OkHttp's logger to WARNING keeps lower-level client log records out of the
        // example's printed lines.
        Logger.getLogger(OkHttpClient.class.getName()).setLevel(Level.WARNING);
        // Try-with-resources shuts the server down when the run ends, whether it succeeds or
        // throws.
        try (MediaServerStandIn server = MediaServerStandIn.start()) {
            System.setProperty(ZUrlHelper.PROPERTY_ORIGIN, server.origin());
            Context context = RuntimeEnvironment.getApplication();
            Syrovik syrovik = Syrovik.getInstance(context);
            // The app token has to be set before the API calls below, since they are built for it.
            syrovik.setAppToken("example-app");

            File clip = new File(context.getCacheDir(), "clip.mp4");
            // Only the length matters here: the 4096 zero bytes are what the printed progress is
            // compared against.
            Files.write(clip.toPath(), new byte[4096]);
            Map<String, String> args = new HashMap<>();
            args.put("title", "My first clip");

            // Upload progress arrives on the main thread: this loop stands in for the app's main looper.
            List<MediaRequest> progress = new ArrayList<>();
            // Each progress update is collected. Completion or an error disposes the subscription,
            // which ends the loop below.
            Disposable upload = syrovik.apiRx().videos().create(clip, args)
                    .subscribe(progress::add, Throwable::printStackTrace);
            // Each pass runs what was posted to the main looper, then sleeps 10 ms so the upload
            // threads can advance. Without the idle, no progress update would be delivered and the
            // loop would never end.
            while (!upload.isDisposed()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The last update holds the final byte count and the created media. If nothing
            // arrived, get(-1) throws.
            MediaRequest last = progress.get(progress.size() - 1);
            String token = last.getMedia().getToken();
            System.out.println("uploaded " + last.getProgress() + " of " + clip.length() + " bytes as video " + token);

            for (int read = 0; read < 2; read++) {
                ContentModel video = syrovik.apiRx().videos().get(token).blockingGet();
                System.out.println("video " + video.getToken() + ": \"" + video.getTitle() + "\", " + video.getStateString());
            }
            String url = syrovik.apiRx().videos().getVideoUrl(token).blockingGet();
            // Opening the URL downloads the playback file, and the byte count shows what it
            // serves.
            try (InputStream in = new URL(url).openStream()) {
                System.out.println("playback URL " + url + " serves " + in.readAllBytes().length + " bytes");
            }
            System.out.println("as the server wrote it: " + syrovik.apiRx().videosRaw().get(token).blockingGet());
        } finally {
            // Clearing the property keeps the origin from leaking into other tests run in the same
            // JVM.
            System.clearProperty(ZUrlHelper.PROPERTY_ORIGIN);
        }
    }
}
