package com.syrovik.androidsdk.net;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.syrovik.androidsdk.ISyrovik;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.models.auth.SessionModel;

import java.util.Map;

import okhttp3.HttpUrl;

/**
 * ZUrlHelper
 * Functionality to help params and URLs building and managing.
 */
public class ZUrlHelper {

    public static final String SERVICE_AUDIOS = "audios";
    public static final String SERVICE_IMAGES = "images";
    public static final String SERVICE_VIDEOS = "videos";
    public static final String SERVICE_STREAMS = "streams";
    public static final String SERVICE_SESSION = "session";
    public static final String SERVICE_CONFIRM = "confirm";

    /**
     * Every host is built as a prefix plus URL_PART_BASE over https, for example URL_PREFIX_NEW +
     * URL_PART_BASE.
     */
    public static final String SCHEME = "https";
    /** Scheme of the live-stream ingest URL, see {@link #prepareIngestUrl}. */
    public static final String SCHEME_INGEST = "rtmp";
    public static final String URL_PART_BASE = "syrovik.com";
    public static final String URL_PREFIX_NEW = "api-us-east-1.";
    public static final String URL_PREFIX_NEW_R1 = "api-eu-west-1.";
    public static final String URL_PREFIX_DEFAULT = "embed.";
    public static final String URL_PREFIX_DEFAULT_R1 = "embed-eu-west-1.";
    public static final String URL_PREFIX_PLAYBACK = "video-cdn.";
    public static final String URL_PREFIX_PLAYBACK_R1 = "embed-cdn-eu-west-1.";
    /**
     * App tokens starting with this text use the *_R1 host prefixes; all other tokens use the
     * default prefix. The check is case-sensitive.
     */
    public static final String URL_PREFIX_SWITCHER = "r1";

    /**
     * This value contains a slash, so it must be added with addPathSegments. addPathSegment would
     * encode the slash into a single segment.
     */
    public static final String URL_PATH_ANALYTICS = "scitylana/kcart";
    public static final String URL_PATH_IMAGE_ATTACH = "imageattach";
    public static final String URL_PATH_IMAGE_DOWNLOAD = "image";
    public static final String URL_PATH_IMAGE = "image.png";
    public static final String URL_PATH_VIDEO_ATTACH = "videoattach";
    public static final String URL_PATH_VIDEO_CONFIRM = "confirm-video";
    public static final String URL_PATH_VIDEO_CREATE = "videos-upload-url";
    public static final String URL_PATH_BIND_STREAM = "recordersubmit";
    public static final String URL_PATH_VIDEO_DOWNLOAD = "video.mp4";
    public static final String URL_PATH_AUDIO_DOWNLOAD = "audio.aac";
    public static final String URL_PATH_DEBUGGER = "debugger";


    public static final String URL_PREFIX_PLAYBACK_AUDIO_IMAGE = "media-cdn.";
    public static final String URL_PREFIX_PLAYBACK_AUDIO_IMAGE_R1 = "media-cdn-eu-west-1.";

    public static final String SUBMIT_URI_PART = "/recordersubmit/";

    /**
     * System property that points every base URL at another origin, e.g. a local stand-in of the
     * media server ("http://127.0.0.1:8080"). Unset, the hosts above are used over https.
     */
    public static final String PROPERTY_ORIGIN = "syrovik.server.origin";

    /**
     * Starts a base URL on the given host, or on the origin of {@link #PROPERTY_ORIGIN} when set.
     */
    private static HttpUrl.Builder startUrl(@NonNull String host) {
        HttpUrl origin = HttpUrl.parse(System.getProperty(PROPERTY_ORIGIN, ""));
        if (origin == null) {
            return new HttpUrl.Builder().scheme(SCHEME).host(host);
        }
        return new HttpUrl.Builder().scheme(origin.scheme()).host(origin.host()).port(origin.port());
    }

    /**
     * Returns the token of the stored session, requesting and storing a new session if none is stored
     */
    @NonNull
    @WorkerThread
    private static String getSessionToken(@NonNull final ISyrovik iSyrovik) {
        // The cast throws ClassCastException for any ISyrovik that is not a Syrovik.
        Syrovik syrovik = (Syrovik) iSyrovik;

        SessionModel session = syrovik.prefs().getSession();

        // With no stored session, a new one is fetched synchronously. blockingGet blocks the
        // calling thread, which is why this method is @WorkerThread. It rethrows the error after
        // it is logged.
        if (session == null) {
            session = syrovik.apiRx()
                    .auth()
                    .getSession()
                    .doOnError(throwable -> ZLog.e(throwable, "getSession"))
                    .blockingGet();
            // The stored session carries the current session key. Later calls read it from prefs
            // without a network round trip.
            session.setSessionKey(syrovik.getSessionKey());
            syrovik.prefs().putSession(session);
        }

        return session.getToken();
    }

    @WorkerThread
    public static void appendAuthTokens(@NonNull final HttpUrl.Builder builder,
                                        @NonNull final ISyrovik syrovik) {

        // A session token is added only when at least one auth token is set. With neither set, no
        // session is fetched and no auth parameters are added. The order is session, then
        // client_auth, then server_auth, and both auth tokens may appear.
        final boolean hasUserTokens = !TextUtils.isEmpty(syrovik.getClientAuthToken());
        final boolean hasServerTokens = !TextUtils.isEmpty(syrovik.getServerAuthToken());

        if (hasUserTokens || hasServerTokens) {
            appendSessionToken(builder, syrovik);
        }

        if (hasUserTokens) {
            appendClientAuthToken(builder, syrovik.getClientAuthToken());
        }

        if (hasServerTokens) {
            appendServerAuthToken(builder, syrovik.getServerAuthToken());
        }
    }

    public static void appendClientAuthToken(@NonNull HttpUrl.Builder builder,
                                             @Nullable String clientAuthToken) {
        // The builder holds the added parameter; the URL returned by build() is not used.
        builder.addQueryParameter("client_auth", clientAuthToken).build();
    }

    public static void appendPackageName(@NonNull HttpUrl.Builder builder,
                                         @NonNull String packageName) {
        builder.addQueryParameter("appname", packageName);
    }

    public static void appendServerAuthToken(@NonNull HttpUrl.Builder builder,
                                             @Nullable String serverAuthToken) {
        builder.addQueryParameter("server_auth", serverAuthToken).build();
    }

    @WorkerThread
    public static void appendSessionToken(@NonNull HttpUrl.Builder builder,
                                          @NonNull final ISyrovik syrovik) {
        String sessionToken = getSessionToken(syrovik);
        // The query parameter name comes from the session key, not a fixed string. Getting the
        // token may block on a network request.
        builder.addQueryParameter(syrovik.getSessionKey(), sessionToken).build();
    }

    // ACTION on AUDIO

    public static HttpUrl.Builder prepareActionOnAudioUrl(@NonNull String appToken,
                                                          @NonNull String audioToken) {

        ZLog.d("prepareActionOnAudioUrl:%s", audioToken);
        // This yields …/embed/v1/applications/{app}/audios/{audio} on the AIO host.
        return prepareCreateAudioUrl(appToken).addPathSegment(audioToken);
    }

    // ACTION on IMAGE

    public static HttpUrl.Builder prepareActionOnImageUrl(@NonNull String appToken,
                                                          @NonNull String imageToken) {

        ZLog.d("prepareActionOnAudioUrl:%s", imageToken);
        return prepareCreateImageUrl(appToken).addPathSegment(imageToken);
    }

    // ACTION ON STREAM

    public static HttpUrl.Builder prepareActionOnStreamUrl(@NonNull String appToken,
                                                           @NonNull String videoToken,
                                                           @NonNull String streamToken) {

        ZLog.d("prepareActionOnStreamUrl:%s", videoToken, streamToken);
        // Streams sit under the video base host, for example
        // /v1/applications/{app}/videos/{video}/streams/{stream}.
        return prepareCreateStreamUrl(appToken, videoToken).addPathSegment(streamToken);
    }

    // LIVE INGEST

    /**
     * The RTMP URL a live stream is published to: the stream's own URL
     * (…/v1/applications/{app}/videos/{video}/streams/{stream} on the video base host) over rtmp,
     * so its host and port follow {@link #PROPERTY_ORIGIN} like every other URL. With the default
     * hosts no port is written and RTMP's own (1935) applies.
     */
    @NonNull
    public static String prepareIngestUrl(@NonNull String appToken,
                                          @NonNull String videoToken,
                                          @NonNull String streamToken) {
        String url = prepareActionOnStreamUrl(appToken, videoToken, streamToken).build().toString();
        return SCHEME_INGEST + url.substring(url.indexOf(':'));
    }

    // ACTION on VIDEO

    public static HttpUrl.Builder prepareActionOnVideoUrl(@NonNull String appToken,
                                                          @NonNull String videoToken) {

        ZLog.d("prepareActionOnVideoUrl:%s", videoToken);
        return prepareVideosUrl(appToken).addPathSegment(videoToken);
    }

    // ANALYTICS

    public static HttpUrl.Builder prepareAnalyticsUrl(@NonNull String appToken) {
        ZLog.d("prepareAnalyticsUrl:%s", appToken);
        // Analytics is built on the AIO base, which uses the api-* hosts rather than the embed
        // host.
        return prepareBaseAIOUrl(appToken).addPathSegments(URL_PATH_ANALYTICS);
    }

    // AUDIO

    /**
     * Audios base url creation
     *
     * @param appToken user application token
     * @return builder for URL creation
     */
    public static HttpUrl.Builder prepareAudiosUrl(@NonNull String appToken) {
        return prepareBaseAIOUrl(appToken)
                .addPathSegment(SERVICE_AUDIOS);
    }


    /**
     * The AIO base is /embed/v1/applications/{app} on the api-* hosts, and audios, images and
     * analytics build on it. For example, app token "r1abc" selects URL_PREFIX_NEW_R1. The token
     * is one encoded segment, so a slash in it is not split.
     */
    public static HttpUrl.Builder prepareBaseAIOUrl(@NonNull String appToken) {
        //Direct all R1 app tokens to EU datacenter
        String urlPrefix = appToken.startsWith(URL_PREFIX_SWITCHER) ? URL_PREFIX_NEW_R1 : URL_PREFIX_NEW;
        HttpUrl.Builder builder = startUrl(urlPrefix + URL_PART_BASE);
        return builder
                .addPathSegment("embed")
                .addPathSegment("v1")
                .addPathSegment("applications")
                .addPathSegment(appToken);
    }

    // VIDEO

    public static HttpUrl.Builder prepareBaseVideoUrl(@NonNull String appToken) {
        // The video base is /v1/applications/{app} on the embed* hosts, with no leading "embed"
        // segment. Videos, streams and session build on it.
        ZLog.d("prepareBaseDefaultUrl:%s", appToken);
        //Direct all R1 app tokens to EU datacenter
        String urlPrefix = appToken.startsWith(URL_PREFIX_SWITCHER) ?
                URL_PREFIX_DEFAULT_R1 : URL_PREFIX_DEFAULT;
        HttpUrl.Builder builder = startUrl(urlPrefix + URL_PART_BASE);
        return builder
                .addPathSegment("v1")
                .addPathSegment("applications")
                .addPathSegment(appToken);
    }

    /**
     * This appends URL_PATH_BIND_STREAM after …/streams/{stream}.
     */
    public static HttpUrl.Builder prepareBindStreamUrl(@NonNull String appToken,
                                                       @NonNull String videoToken,
                                                       @NonNull String streamToken) {
        ZLog.d("prepareBindStreamUrl:%s", videoToken, streamToken);
        return prepareActionOnStreamUrl(appToken, videoToken, streamToken)
                .addPathSegment(URL_PATH_BIND_STREAM);
    }

    /**
     * Confirmation url creation
     *
     * @param appToken   user application token
     * @param audioToken unique audio token id
     * @return a builder for confirmation URL creation
     */
    public static HttpUrl.Builder prepareConfirmAudioUrl(@NonNull String appToken,
                                                         @NonNull String audioToken) {

        ZLog.d("prepareActionOnAudioUrl:%s", audioToken);
        // Audio confirmation targets the audio itself: …/audios/{audio}/confirm.
        return prepareActionOnAudioUrl(appToken, audioToken)
                .addPathSegment(SERVICE_CONFIRM);
    }

    /**
     * Confirmation url creation
     *
     * @param appToken     user application token
     * @param imageToken unique image token id
     * @return a builder for confirmation URL creation
     */
    public static HttpUrl.Builder prepareConfirmImageUrl(@NonNull String appToken,
                                                         @NonNull String imageToken) {

        ZLog.d("prepareActionOnImageUrl:%s", imageToken);
        return prepareActionOnImageUrl(appToken, imageToken)
                .addPathSegment(SERVICE_CONFIRM);
    }

    public static HttpUrl.Builder prepareConfirmVideoUrl(@NonNull String appToken,
                                                         @NonNull String videoToken,
                                                         @NonNull String streamToken) {

        ZLog.d("prepareConfirmVideoUrl:%s", videoToken);
        // Video confirmation is per stream: …/streams/{stream}/confirm-video, unlike audio and
        // image, which confirm on the item.
        return prepareActionOnStreamUrl(appToken, videoToken, streamToken)
                .addPathSegment(URL_PATH_VIDEO_CONFIRM);
    }

    /**
     * Audios base url creation
     *
     * @param appToken user application token
     * @return builder for URL creation
     */
    public static HttpUrl.Builder prepareCreateAudioUrl(@NonNull String appToken) {
        // This returns the same URL as prepareAudiosUrl and prepareIndexAudiosUrl.
        return prepareAudiosUrl(appToken);
    }

    /**
     * Images base url creation
     *
     * @param appToken user application token
     * @return builder for URL creation
     */
    public static HttpUrl.Builder prepareCreateImageUrl(@NonNull String appToken) {
        return prepareImagesUrl(appToken);
    }

    public static HttpUrl.Builder prepareCreateStreamUrl(@NonNull String appToken,
                                                         @NonNull String videoToken) {
        ZLog.d("prepareCreateStreamUrl:%s", videoToken);
        return prepareActionOnVideoUrl(appToken, videoToken).addPathSegment(SERVICE_STREAMS);
    }

    public static HttpUrl.Builder prepareCreateVideoUrl(@NonNull String appToken) {
        // The upload-URL request goes to …/videos/videos-upload-url on the video base host.
        return prepareVideosUrl(appToken)
                .addPathSegment(URL_PATH_VIDEO_CREATE);
    }

    /**
     * This always uses the default embed host, even for tokens that start with
     * URL_PREFIX_SWITCHER.
     */
    public static HttpUrl.Builder prepareDebuggerUrl(@NonNull String appToken) {
        ZLog.d("prepareDebuggerUrl:%s", appToken);
        HttpUrl.Builder builder = startUrl(URL_PREFIX_DEFAULT + URL_PART_BASE);
        return builder
                .addPathSegment("v1")
                .addPathSegment("applications")
                .addPathSegment(appToken)
                .addPathSegments(URL_PATH_DEBUGGER);
    }

    /**
     * The stream-level image is …/streams/{stream}/image; prepareDownloadImageUrl gives the
     * video-level …/videos/{video}/image.
     */
    public static HttpUrl.Builder prepareDownloadImageFromStreamUrl(@NonNull String appToken,
                                                                    @NonNull String videoToken,
                                                                    @NonNull String streamToken) {
        ZLog.d("prepareDownloadImageFromStreamUrl:%s", videoToken, streamToken);
        return prepareActionOnStreamUrl(appToken, videoToken, streamToken)
                .addPathSegment(URL_PATH_IMAGE_DOWNLOAD);
    }

    public static HttpUrl.Builder prepareDownloadImageUrl(@NonNull String appToken,
                                                          @NonNull String videoToken) {
        ZLog.d("prepareDownloadImageUrl:%s", videoToken);
        return prepareActionOnVideoUrl(appToken, videoToken)
                .addPathSegment(URL_PATH_IMAGE_DOWNLOAD);
    }

    public static HttpUrl.Builder prepareDownloadVideoFromStreamUrl(@NonNull String appToken,
                                                                    @NonNull String videoToken,
                                                                    @NonNull String streamToken) {
        ZLog.d("prepareDownloadVideoFromStreamUrl:%s %s", videoToken, streamToken);
        return prepareActionOnStreamUrl(appToken, videoToken, streamToken)
                .addPathSegment(URL_PATH_VIDEO_DOWNLOAD);
    }

    public static HttpUrl.Builder prepareDownloadVideoUrl(@NonNull String appToken,
                                                          @NonNull String videoToken) {
        ZLog.d("prepareDownloadVideoUrl:%s", videoToken);
        return prepareActionOnVideoUrl(appToken, videoToken)
                .addPathSegment(URL_PATH_VIDEO_DOWNLOAD);
    }

    public static HttpUrl.Builder prepareImageAttachStreamUrl(@NonNull String appToken,
                                                              @NonNull String videoToken,
                                                              @NonNull String streamToken) {
        ZLog.d("prepareImageAttachStreamUrl:%s", videoToken, streamToken);
        return prepareActionOnStreamUrl(appToken, videoToken, streamToken)
                .addPathSegment(URL_PATH_IMAGE_ATTACH);
    }

    /**
     * Images base url creation
     *
     * @param appToken user application token
     * @return builder for URL creation
     */
    public static HttpUrl.Builder prepareImagesUrl(@NonNull String appToken) {
        return prepareBaseAIOUrl(appToken)
                .addPathSegment(SERVICE_IMAGES);
    }

    /**
     * Audios index url creation
     *
     * @param appToken user application token
     * @return builder for URL creation
     */
    public static HttpUrl.Builder prepareIndexAudiosUrl(@NonNull String appToken) {
        return prepareAudiosUrl(appToken);
    }

    /**
     * Images index url creation
     *
     * @param appToken user application token
     * @return builder for URL creation
     */
    public static HttpUrl.Builder prepareIndexImagesUrl(@NonNull String appToken) {
        return prepareImagesUrl(appToken);
    }

    public static HttpUrl.Builder prepareIndexStreamUrl(@NonNull String appToken,
                                                        @NonNull String videoToken) {
        ZLog.d("prepareIndexStreamUrl:%s", videoToken);
        // The stream index URL is identical to the stream create URL.
        return prepareCreateStreamUrl(appToken, videoToken);
    }

    /**
     * Videos index url creation
     *
     * @param appToken user application token
     * @return builder for URL creation
     */
    public static HttpUrl.Builder prepareIndexVideosUrl(@NonNull String appToken) {
        return prepareVideosUrl(appToken);
    }

    /**
     * Preparation of the main endpoint url for playback
     *
     * @param appToken    user application token
     * @param audioToken  audio token
     * @param parameters additional playback parameters
     * @return builder for URL creation
     */
    public static HttpUrl.Builder preparePlaybackAudioUrl(@NonNull String appToken, @NonNull String audioToken, @Nullable Map<String, String> parameters) {
        //Direct all R1 app tokens to EU datacenter
        String urlPrefix = appToken.startsWith(URL_PREFIX_SWITCHER) ?
                URL_PREFIX_PLAYBACK_AUDIO_IMAGE_R1 : URL_PREFIX_PLAYBACK_AUDIO_IMAGE;
        // Audio and image playback share the media-cdn prefixes. Video playback uses
        // URL_PREFIX_PLAYBACK or URL_PREFIX_PLAYBACK_R1.
        HttpUrl.Builder builder = startUrl(urlPrefix + URL_PART_BASE);
        builder.addPathSegment("v1")
                .addPathSegment("applications")
                .addPathSegment(appToken)
                .addPathSegment(SERVICE_AUDIOS)
                .addPathSegment(audioToken)
                .addPathSegment(URL_PATH_AUDIO_DOWNLOAD);

        // A null map adds no query. A null value becomes the text "null", so {"k": null} gives
        // k=null. Parameter order follows the map's iteration order.
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder;
    }

    /**
     * Preparation of the main endpoint url for playback
     *
     * @param appToken    user application token
     * @param imageToken  image token
     * @param parameters additional playback parameters
     * @return builder for URL creation
     */
    public static HttpUrl.Builder preparePlaybackImageUrl(@NonNull String appToken, @NonNull String imageToken, @Nullable Map<String, String> parameters) {
        //Direct all R1 app tokens to EU datacenter
        String urlPrefix = appToken.startsWith(URL_PREFIX_SWITCHER) ?
                URL_PREFIX_PLAYBACK_AUDIO_IMAGE_R1 : URL_PREFIX_PLAYBACK_AUDIO_IMAGE;
        HttpUrl.Builder builder = startUrl(urlPrefix + URL_PART_BASE);
        builder.addPathSegment("v1")
                .addPathSegment("applications")
                .addPathSegment(appToken)
                .addPathSegment(SERVICE_IMAGES)
                .addPathSegment(imageToken)
                .addPathSegment(URL_PATH_IMAGE);

        // The parameter handling is the same as for audio playback: null map means no query, and
        // null values become "null".
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder;
    }

    /**
     * Preparation of the main endpoint url for playback
     *
     * @param appToken    user application token
     * @param videoToken  video token
     * @param parameters additional playback parameters
     * @return builder for URL creation
     */
    public static HttpUrl.Builder preparePlaybackUrl(@NonNull String appToken, @NonNull String videoToken, @Nullable Map<String, String> parameters) {
        //Direct all R1 app tokens to EU datacenter
        String urlPrefix = appToken.startsWith(URL_PREFIX_SWITCHER) ?
                URL_PREFIX_PLAYBACK_R1 : URL_PREFIX_PLAYBACK;
        // The path ends in URL_PATH_VIDEO_DOWNLOAD, the same file name the download builders use.
        HttpUrl.Builder builder = startUrl(urlPrefix + URL_PART_BASE);
        builder.addPathSegment("v1")
                .addPathSegment("applications")
                .addPathSegment(appToken)
                .addPathSegment(SERVICE_VIDEOS)
                .addPathSegment(videoToken)
                .addPathSegment(URL_PATH_VIDEO_DOWNLOAD);

        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder;
    }

    /**
     * Get session url
     */
    public static HttpUrl.Builder prepareSessionUrl(@NonNull String appToken) {
        // The session endpoint is …/v1/applications/{app}/session on the embed host, routed by the
        // same "r1" rule.
        return prepareBaseVideoUrl(appToken)
                .addPathSegment(SERVICE_SESSION);
    }

    public static HttpUrl.Builder prepareVideoAttachStreamUrl(@NonNull String appToken,
                                                              @NonNull String videoToken,
                                                              @NonNull String streamToken) {
        ZLog.d("prepareVideoAttachStreamUrl:%s", videoToken, streamToken);
        return prepareActionOnStreamUrl(appToken, videoToken, streamToken)
                .addPathSegment(URL_PATH_VIDEO_ATTACH);
    }

    /**
     * Videos base url creation
     *
     * @param appToken user application token
     * @return builder for URL creation
     */
    public static HttpUrl.Builder prepareVideosUrl(@NonNull String appToken) {
        // The videos base is shared by video create, index, action, stream and download URLs.
        return prepareBaseVideoUrl(appToken)
                .addPathSegment(SERVICE_VIDEOS);
    }


}
