package com.syrovik.androidsdk;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Room;

import com.google.gson.Gson;
import com.syrovik.androidsdk.analytics.AnalyticsManager;
import com.syrovik.androidsdk.callbacks.IAnalyticsManager;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.db.IDatabase;
import com.syrovik.androidsdk.db.impl.room.SyrovikDatabase;
import com.syrovik.androidsdk.fileselector.FileSelectorConfig;
import com.syrovik.androidsdk.net.Api;
import com.syrovik.androidsdk.net.ApiRx;
import com.syrovik.androidsdk.net.ZHttpClient;
import com.syrovik.androidsdk.net.services.analitics.AnalyticsService;
import com.syrovik.androidsdk.net.services.analitics.AnalyticsServiceRx;
import com.syrovik.androidsdk.net.services.audios.AudiosService;
import com.syrovik.androidsdk.net.services.audios.AudiosServiceRX;
import com.syrovik.androidsdk.net.services.audios.AudiosServiceRawRx;
import com.syrovik.androidsdk.net.services.auth.AuthService;
import com.syrovik.androidsdk.net.services.auth.AuthServiceRx;
import com.syrovik.androidsdk.net.services.auth.IAuthServiceRx;
import com.syrovik.androidsdk.net.services.images.ImageServiceRx;
import com.syrovik.androidsdk.net.services.images.ImagesService;
import com.syrovik.androidsdk.net.services.images.ImagesServiceRawRx;
import com.syrovik.androidsdk.net.services.streams.StreamsService;
import com.syrovik.androidsdk.net.services.streams.StreamsServiceRawRx;
import com.syrovik.androidsdk.net.services.streams.StreamsServiceRx;
import com.syrovik.androidsdk.net.services.videos.VideosService;
import com.syrovik.androidsdk.net.services.videos.VideosServiceRawRx;
import com.syrovik.androidsdk.net.services.videos.VideosServiceRx;
import com.syrovik.androidsdk.net.uploading.IUploadingHandler;
import com.syrovik.androidsdk.net.uploading.UploadingConfig;
import com.syrovik.androidsdk.net.uploading.impl.UploadingHandler;
import com.syrovik.androidsdk.player.PlayerConfig;
import com.syrovik.androidsdk.preferences.IPreferences;
import com.syrovik.androidsdk.preferences.Preferences;
import com.syrovik.androidsdk.qr.QrScannerConfig;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.ui.activities.CameraRecorderActivity;
import com.syrovik.androidsdk.ui.activities.PlayerActivity;
import com.syrovik.androidsdk.ui.activities.ScreenRecorderActivity;
import com.syrovik.androidsdk.widgets.cameraview.CameraDescriptor;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The SDK's entry point: one instance per application. It keeps the settings in
 * {@link Preferences} and builds the API services for the stored app token, rebuilding them when
 * the token changes.
 */
public class Syrovik implements ISyrovik {
    /**
     * Name of the query parameter that carries the session token on signed URLs.
     */
    private static final String SESSION_KEY = "session";

    private static Syrovik instance;

    private final Context context;
    private final IPreferences prefs;
    /**
     * One Gson and one HTTP client are shared by every set of services built.
     */
    private final Gson gson = new Gson();
    private final OkHttpClient client;
    private final AppForeground appForeground;

    /**
     * The app token the services below were built with.
     */
    private String servicesAppToken;
    /**
     * These four are rebuilt together in buildServices and are read only under the instance lock.
     */
    private Api api;
    private ApiRx apiRx;
    private IAnalyticsManager analyticsManager;
    private PlayerConfig playerConfig;
    private RecorderConfig recorderConfig;
    private FileSelectorConfig fileSelectorConfig;
    /**
     * Guarded by getCamera's lock.
     */
    private final Map<String, CameraDescriptor> cameras = new HashMap<>();
    private final QrScannerConfig qrScannerConfig = QrScannerConfig.getDefault();
    private IDatabase database;

    private Syrovik(@NonNull Context context) {
        this.context = context;
        prefs = new Preferences(context);
        client = ZHttpClient.getDefaultClient(context);
        // Built before any service, because AnalyticsManager is given it.
        appForeground = new AppForeground(context);
        // The analytics loop ends on a tick that finds the app in the background; it starts
        // again when the app comes back.
        appForeground.addListener(new AppForeground.Listener() {
            @Override
            public void onBecameForeground() {
                // analyticsManager() first rebuilds the services if the token changed, so sending
                // starts with the current token.
                analyticsManager().startSending();
            }

            @Override
            public void onBecameBackground() {
            }
        });
    }

    /**
     * @return the instance of the application the context belongs to
     */
    @NonNull
    public static synchronized Syrovik getInstance(@NonNull Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity. Another application context gets a fresh instance with new
        // services, cameras and configs.
        if (instance == null || instance.context != appContext) {
            instance = new Syrovik(appContext);
        }
        return instance;
    }

    @NonNull
    public IPreferences prefs() {
        return prefs;
    }

    @NonNull
    public String getAppToken() {
        return prefs.getAppToken();
    }

    /**
     * Stores the app token; the stored session belongs to the previous token and is dropped.
     */
    public void setAppToken(@Nullable String appToken) {
        // Null is stored as empty. Setting the same token again keeps the session.
        String token = appToken != null ? appToken : "";
        if (!token.equals(getAppToken())) {
            prefs.putSession(null);
        }
        // The services pick up the new token on their next use, when buildServices compares it
        // with servicesAppToken.
        prefs.putAppToken(token);
    }

    @NonNull
    @Override
    public String getClientAuthToken() {
        return prefs.getClientAuthToken();
    }

    @NonNull
    @Override
    public String getServerAuthToken() {
        return prefs.getServerAuthToken();
    }

    @NonNull
    @Override
    public String getSessionKey() {
        return SESSION_KEY;
    }

    /**
     * What is known of one camera (its zoom range), kept for as long as the application runs.
     */
    @NonNull
    public synchronized CameraDescriptor getCamera(@NonNull String cameraId) {
        // Check and put run under the instance lock, so each id has one descriptor.
        CameraDescriptor camera = cameras.get(cameraId);
        if (camera == null) {
            camera = new CameraDescriptor(cameraId);
            cameras.put(cameraId, camera);
        }
        return camera;
    }

    /**
     * The QR scanner screen's settings; an app sets its callback and closing rule on this object.
     */
    @NonNull
    public QrScannerConfig getQrScannerConfig() {
        return qrScannerConfig;
    }

    @NonNull
    public synchronized Api api() {
        // Each access first compares the stored token, so a setAppToken takes effect on the next
        // call.
        buildServices();
        return api;
    }

    @NonNull
    public synchronized ApiRx apiRx() {
        buildServices();
        return apiRx;
    }

    @NonNull
    public IAuthServiceRx getAuthRepository() {
        // Goes through apiRx() so the auth service matches the current token. Do not keep the
        // result across token changes.
        return apiRx().auth();
    }

    @NonNull
    @Override
    public synchronized IAnalyticsManager analyticsManager() {
        buildServices();
        return analyticsManager;
    }

    /**
     * @return the player's settings, the defaults until changed through {@link PlayerConfig.Builder}
     */
    @NonNull
    public synchronized PlayerConfig getPlayerConfig() {
        // Built on first use under the instance lock.
        if (playerConfig == null) {
            playerConfig = PlayerConfig.getDefault(context);
        }
        return playerConfig;
    }

    /**
     * @return the recorders' settings, the defaults until changed through {@link RecorderConfig.Builder}
     */
    @NonNull
    public synchronized RecorderConfig getRecorderConfig() {
        if (recorderConfig == null) {
            recorderConfig = RecorderConfig.getDefault(context);
        }
        return recorderConfig;
    }

    /**
     * Opens the player screen on the video of the given token.
     */
    public void startPlayer(@NonNull String token) {
        // The facade holds the application context, so the screen starts in a new task.
        Intent intent = new Intent(context, PlayerActivity.class)
                .putExtra("ARG_TOKEN", new String[]{token})
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * @return the SDK's database, where the upload queue stores recordings for later
     */
    @NonNull
    public synchronized IDatabase getDatabase() {
        if (database == null) {
            // Built once per instance, on first use.
            database = Room.databaseBuilder(context, SyrovikDatabase.class, SyrovikDatabase.NAME).build();
        }
        return database;
    }

    /**
     * @return the process-wide upload queue, working with this instance's services
     */
    @NonNull
    public IUploadingHandler getUploadingHandler() {
        // Taken once so all four services come from the same build and carry the same token.
        ApiRx rx = apiRx();
        return UploadingHandler.getInstance(context, getDatabase(), rx.videos(), rx.streams(), rx.audios(), rx.images());
    }

    /**
     * @return the settings the upload queue works with
     */
    @NonNull
    public UploadingConfig getUploadingConfig() {
        return getUploadingHandler().getConfig();
    }

    /**
     * Opens the camera recorder with {@link #getRecorderConfig()}: the video recorder, or photo
     * capture when the config is in image-only mode.
     */
    public void startCameraRecorder() {
        // The image-only flag is copied into the intent, so a later config change does not reach a
        // recorder already open.
        context.startActivity(new Intent(context, CameraRecorderActivity.class)
                .putExtra("ARG_IMAGE_MODE_ONLY", getRecorderConfig().isImageOnlyMode())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Opens the screen recorder, which asks for screen-capture consent, records the screen and
     * hands the recording to the upload queue.
     *
     * @param callback the recorder callback to use from now on, or null to keep the one of
     *                 {@link #getRecorderConfig()}
     */
    public void startScreenRecorder(@Nullable IRecorderCallback callback) {
        // The callback replaces the config's callback for later recordings too, not only this one.
        if (callback != null) {
            getRecorderConfig().setCallback(callback);
        }
        context.startActivity(new Intent(context, ScreenRecorderActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * @return the file selector's settings, the defaults until changed through {@link FileSelectorConfig.Builder}
     */
    @NonNull
    public synchronized FileSelectorConfig getFileSelectorConfig() {
        if (fileSelectorConfig == null) {
            fileSelectorConfig = FileSelectorConfig.getDefault(context);
        }
        return fileSelectorConfig;
    }

    private void buildServices() {
        // Needs no lock of its own: api(), apiRx() and analyticsManager() are synchronized, and
        // they are its only callers.
        String appToken = getAppToken();
        // A non-null api means the services are built. A changed token, for example from "" to a
        // real token, rebuilds them.
        if (api != null && appToken.equals(servicesAppToken)) {
            return;
        }
        servicesAppToken = appToken;

        AuthService auth = new AuthService(context, appToken, client, gson);
        VideosService videos = new VideosService(context, appToken, client, gson, this);
        StreamsService streams = new StreamsService(context, appToken, client, gson);
        AnalyticsService analytics = new AnalyticsService(context, appToken, client, gson);
        AudiosService audios = new AudiosService(context, appToken, client, gson, this);
        ImagesService images = new ImagesService(context, appToken, client, gson, this);

        // Api and ApiRx wrap the same service objects, so both views use one token.
        api = new Api(auth, videos, streams, analytics, audios, images);
        apiRx = new ApiRx(new AuthServiceRx(auth, gson), new VideosServiceRx(videos, gson),
                new StreamsServiceRx(streams, gson), new AnalyticsServiceRx(analytics, gson),
                new AudiosServiceRX(audios, gson), new ImageServiceRx(images, gson),
                new AudiosServiceRawRx(audios, gson), new VideosServiceRawRx(videos, gson),
                new StreamsServiceRawRx(streams, gson), new ImagesServiceRawRx(images, gson));

        // The old manager is stopped before it is replaced, so sending for the old token stops.
        if (analyticsManager != null) {
            analyticsManager.stopSending();
        }
        // It is given appForeground so its loop can end on a tick that finds the app in the
        // background.
        analyticsManager = new AnalyticsManager(context, analytics, appToken, appForeground);
    }
}
