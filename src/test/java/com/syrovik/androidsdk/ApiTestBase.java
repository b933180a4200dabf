package com.syrovik.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrovik.androidsdk.net.ZUrlHelper;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.stubs.server.MediaServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Observable;

/**
 * Starts the media-server stand-in, points the SDK at it and sets an app token.
 */
public abstract class ApiTestBase {
    protected MediaServerStandIn server;
    protected Syrovik syrovik;

    @Before
    public void startServer() throws IOException {
        server = MediaServerStandIn.start();
        // Set before the SDK instance is fetched, so its requests reach this server. It is cleared
        // in stopServer.
        System.setProperty(ZUrlHelper.PROPERTY_ORIGIN, server.origin());
        syrovik = Syrovik.getInstance(RuntimeEnvironment.getApplication());
        syrovik.setAppToken("app1");
    }

    @After
    public void stopServer() {
        server.close();
        System.clearProperty(ZUrlHelper.PROPERTY_ORIGIN);
    }

    /** A file of the given size in the app's cache. */
    protected static File file(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < size; i++) {
                // The bytes cycle through 0 to 250, so the file is not uniform and an upload with
                // shifted or lost bytes fails the byte comparison.
                out.write(i % 251);
            }
        }
        return file;
    }

    protected static Map<String, String> map(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /** @return the HTTP status of the error the request throws */
    protected static int statusOf(Runnable request) {
        try {
            request.run();
        } catch (RuntimeException e) {
            // The request must throw a RuntimeException whose cause is a ResponseException; any
            // other cause fails with a ClassCastException.
            return ((ResponseException) e.getCause()).getStatusCode();
        }
        throw new AssertionError("no error");
    }

    /**
     * Collects what the observable emits, idling the main looper (where upload progress arrives)
     * until it terminates; rethrows its error. The main looper first stays busy for a while, as an
     * app's may while a small upload finishes: progress must still come before completion.
     */
    protected static <T> List<T> await(Observable<T> observable) throws Exception {
        // These are thread-safe, as emissions may arrive off the test thread.
        List<T> items = new CopyOnWriteArrayList<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        observable.subscribe(items::add, e -> {
            error.set(e);
            done.set(true);
        }, () -> done.set(true));
        Thread.sleep(300);
        // At most 1000 rounds of 10 ms after the initial 300 ms.
        for (int i = 0; i < 1000 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An error wins over completion; the original is kept as the cause.
        if (error.get() != null) {
            throw new Exception(error.get());
        }
        if (!done.get()) {
            throw new AssertionError("not terminated");
        }
        return items;
    }
}
