package com.belromex.httpReq;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.net.URI;

/**
 * The app's one Volley request queue, made on first use with the application context.
 * When the system property belromex.api.origin is set (e.g. http://127.0.0.1:8080), each request
 * goes to that origin with its own path and query; unset, URLs go out exactly as built.
 */
public class AppQueue {
    public static final String ORIGIN_PROPERTY = "belromex.api.origin";

    private static AppQueue instance;
    private final RequestQueue requestQueue;

    private AppQueue(Context context) {
        // The URL rewriter runs for every request, so the origin property is read per request and
        // may be changed while the app runs.
        this.requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(AppQueue::rewriteOrigin));
    }

    /**
     * Synchronized so two first callers cannot build two queues. Contexts passed after the first
     * call are ignored.
     */
    public static synchronized AppQueue getInstance(Context context) {
        if (instance == null) {
            instance = new AppQueue(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        this.requestQueue.add(request);
    }

    private static String rewriteOrigin(String url) {
        String origin = System.getProperty(ORIGIN_PROPERTY);
        if (origin == null || origin.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url);
        return origin + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }
}
