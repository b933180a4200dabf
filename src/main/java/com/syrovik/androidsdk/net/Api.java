/*
 * Bundles one instance of each of six service interfaces (analytics, audios, auth, images,
 * streams, videos) so callers reach them all through a single object. Each is handed in by the
 * constructor, kept in its own field and returned unchanged by its accessor. Only the constructor
 * assigns the fields, so an accessor gives back the same instance for the object's whole life.
 */
package com.syrovik.androidsdk.net;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.services.analitics.IAnalyticsService;
import com.syrovik.androidsdk.net.services.audios.IAudiosService;
import com.syrovik.androidsdk.net.services.auth.IAuthService;
import com.syrovik.androidsdk.net.services.images.IImagesService;
import com.syrovik.androidsdk.net.services.streams.IStreamsService;
import com.syrovik.androidsdk.net.services.videos.IVideosService;

/**
 * Api
 * Wraps up all services in one composition
 */
public class Api {

    private IAuthService authService;
    private IVideosService videosService;
    private IStreamsService streamsService;
    private IAnalyticsService analyticsService;
    private IAudiosService audiosService;
    private IImagesService imagesService;

    public Api(@NonNull IAuthService authService, @NonNull IVideosService videosService, @NonNull IStreamsService streamsService,
               @NonNull IAnalyticsService analyticsService, @NonNull IAudiosService audiosService, @NonNull IImagesService imagesService) {
        this.authService = authService;
        this.videosService = videosService;
        this.streamsService = streamsService;
        this.analyticsService = analyticsService;
        this.audiosService = audiosService;
        this.imagesService = imagesService;
    }

    public IAnalyticsService analytics() {
        return analyticsService;
    }

    public IAudiosService audios() {
        return audiosService;
    }

    public IAuthService auth() {
        return authService;
    }

    public IImagesService images() {
        return imagesService;
    }

    public IStreamsService streams() {
        return streamsService;
    }

    public IVideosService videos() {
        return videosService;
    }
}
