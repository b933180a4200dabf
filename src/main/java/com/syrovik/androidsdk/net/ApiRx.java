/*
 * Bundles the Rx and raw Rx service interfaces into one object. Auth and analytics have a single
 * Rx form, while audios, images, streams and videos each have both an Rx and a raw Rx form, ten
 * services in all. Each is supplied once through the constructor and handed back unchanged by its
 * accessor, and the raw forms are reached through the methods ending in Raw.
 */
package com.syrovik.androidsdk.net;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.net.services.analitics.IAnalyticsServiceRx;
import com.syrovik.androidsdk.net.services.audios.IAudiosServiceRX;
import com.syrovik.androidsdk.net.services.audios.IAudiosServiceRawRx;
import com.syrovik.androidsdk.net.services.auth.IAuthServiceRx;
import com.syrovik.androidsdk.net.services.images.IImageServiceRx;
import com.syrovik.androidsdk.net.services.images.IImagesServiceRawRx;
import com.syrovik.androidsdk.net.services.streams.IStreamsServiceRawRx;
import com.syrovik.androidsdk.net.services.streams.IStreamsServiceRx;
import com.syrovik.androidsdk.net.services.videos.IVideosServiceRawRx;
import com.syrovik.androidsdk.net.services.videos.IVideosServiceRx;

/**
 * ApiRx
 * Wraps up all Rx and raw Rx services in one composition
 */
public class ApiRx {

    /**
     * Only the constructor assigns these fields, so every accessor returns the instance the object
     * was built with.
     */
    private IAuthServiceRx authServiceRx;
    private IVideosServiceRx videosServiceRx;
    private IStreamsServiceRx streamsServiceRx;
    private IAnalyticsServiceRx analyticsServiceRx;
    private IAudiosServiceRX audiosServiceRx;
    private IImageServiceRx imagesServiceRx;
    private IVideosServiceRawRx videosServiceRawRx;
    private IStreamsServiceRawRx streamsServiceRawRx;
    private IAudiosServiceRawRx audiosServiceRawRx;
    private IImagesServiceRawRx imagesServiceRawRx;

    public ApiRx(@NonNull IAuthServiceRx authServiceRx,
                 @NonNull IVideosServiceRx videosServiceRx,
                 @NonNull IStreamsServiceRx streamsServiceRx,
                 @NonNull IAnalyticsServiceRx analyticsServiceRx,
                 @NonNull IAudiosServiceRX audiosServiceRx,
                 @NonNull IImageServiceRx imagesServiceRx,
                 @NonNull IAudiosServiceRawRx audiosServiceRawRx,
                 @NonNull IVideosServiceRawRx videosServiceRawRx,
                 @NonNull IStreamsServiceRawRx streamsServiceRawRx,
                 @NonNull IImagesServiceRawRx imagesServiceRawRx) {
        this.authServiceRx = authServiceRx;
        this.videosServiceRx = videosServiceRx;
        this.streamsServiceRx = streamsServiceRx;
        this.analyticsServiceRx = analyticsServiceRx;
        this.audiosServiceRx = audiosServiceRx;
        this.imagesServiceRx = imagesServiceRx;
        this.videosServiceRawRx = videosServiceRawRx;
        this.streamsServiceRawRx = streamsServiceRawRx;
        this.audiosServiceRawRx = audiosServiceRawRx;
        this.imagesServiceRawRx = imagesServiceRawRx;
    }

    public IAnalyticsServiceRx analytics() {
        return analyticsServiceRx;
    }

    public IAudiosServiceRX audios() {
        return audiosServiceRx;
    }

    /**
     * audios() and audiosRaw() return two separately supplied objects; nothing here links them or
     * checks that they share state.
     */
    public IAudiosServiceRawRx audiosRaw() {
        return audiosServiceRawRx;
    }

    public IAuthServiceRx auth() {
        return authServiceRx;
    }

    public IImageServiceRx images() {
        return imagesServiceRx;
    }

    public IImagesServiceRawRx imagesRaw() {
        return imagesServiceRawRx;
    }

    public IStreamsServiceRx streams() {
        return streamsServiceRx;
    }

    public IStreamsServiceRawRx streamsRaw() {
        return streamsServiceRawRx;
    }

    public IVideosServiceRx videos() {
        return videosServiceRx;
    }

    public IVideosServiceRawRx videosRaw() {
        return videosServiceRawRx;
    }

}
