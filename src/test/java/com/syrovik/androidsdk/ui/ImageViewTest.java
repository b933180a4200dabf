/*
 * Drives ImageViewActivity through loading an image by token, using the server inherited from
 * ApiTestBase. One test uploads a real PNG first and expects the decoded bitmap. Another passes an
 * unknown token and expects the error dialog. The third destroys the screen before the server
 * replies and expects no stray RxJava error. Loading completes off the main thread, so the tests
 * poll with idleUntil, which alternates main-looper idles with short sleeps.
 */
package com.syrovik.androidsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.syrovik.androidsdk.ApiTestBase;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.ui.activities.ImageViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * The image viewer as an app opens it, against the media-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewTest extends ApiTestBase {

    /**
     * The token travels as a plain string extra. setup() returns the resumed activity while its
     * load may still be in flight.
     */
    private static ImageViewActivity open(String token) {
        return Robolectric.buildActivity(ImageViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageViewActivity.class).putExtra("ARG_TOKEN", token))
                .setup().get();
    }

    /**
     * Polls at most 500 times with a 10 ms sleep each, about five seconds, before the final assert
     * fails. The sleep lets background threads post their results, and idle() then runs what they
     * posted.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void anUploadedImageIsShown() throws Exception {
        // A 7 by 5 RGB image, black because new pixels are zero, is written as PNG into the cache
        // dir so the upload reads a real file.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        // await blocks until the upload finishes. The first result's media token is what the
        // viewer is opened with.
        String token = await(syrovik.apiRx().images().create(png, null)).get(0).getMedia().getToken();

        ImageViewActivity activity = open(token);
        ImageView image = activity.findViewById(R.id.iv_image);
        idleUntil(() -> image.getDrawable() != null);

        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Width 7 and height 5 match the uploaded image, so the bitmap was decoded from those
        // bytes and not from some other drawable.
        assertEquals(7, bitmap.getWidth());
        assertEquals(5, bitmap.getHeight());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_progress).getVisibility());
        assertEquals(1, server.sessionCount());
    }

    @Test
    public void anUnknownTokenShowsTheErrorDialog() throws Exception {
        ImageViewActivity activity = open("unknown");
        // Waits for any dialog at all; the cast below then requires it to be an androidx
        // AlertDialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Comparing against the image_error string shows which error path was taken, not just that
        // some dialog appeared.
        assertEquals(activity.getString(R.string.image_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.pb_progress).getVisibility());
        assertNull(((ImageView) activity.findViewById(R.id.iv_image)).getDrawable());
    }

    @Test
    public void leavingBeforeTheAnswerFailsNothing() throws Exception {
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        // RxJava sends errors with no subscriber left to receive them to this global handler.
        // Collecting them here turns a late delivery after destroy into a visible test failure.
        RxJavaPlugins.setErrorHandler(failures::add);
        try {
            // the stand-in answers once the screen is gone
            synchronized (server) {
                Robolectric.buildActivity(ImageViewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                        ImageViewActivity.class).putExtra("ARG_TOKEN", "unknown")).setup().pause().stop().destroy();
            }
            // Up to 200 rounds of idle plus a 10 ms sleep, about two seconds, stopping early as
            // soon as a failure is captured.
            for (int i = 0; i < 200 && failures.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(Collections.emptyList(), failures);
        } finally {
            // Reset in finally so the collecting handler does not carry into later tests, even
            // when the assertion fails.
            RxJavaPlugins.reset();
        }
    }
}
