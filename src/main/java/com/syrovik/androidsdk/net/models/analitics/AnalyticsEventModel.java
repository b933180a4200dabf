/*
 * Bundles one analytics event as four nested JSON sections: tokens, client, media and event. Each
 * section is created once per instance and never replaced. Callers fill the sections through the
 * getters, which return the live objects, and toString chains each section's own toString for
 * logging.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class AnalyticsEventModel extends BaseApiModel {

    /**
     * Final and pre-built, so a serialized event carries all four keys even when nothing was set
     * on a section.
     */
    @SerializedName("tokens")
    private final TokensModel tokensModel = new TokensModel();

    @SerializedName("client")
    private final ClientModel clientModel = new ClientModel();

    @SerializedName("media")
    private final MediaModel mediaModel = new MediaModel();

    @SerializedName("event")
    private final EventModel eventModel = new EventModel();

    public ClientModel getClientModel() {
        return clientModel;
    }

    public EventModel getEventModel() {
        return eventModel;
    }

    public MediaModel getMediaModel() {
        return mediaModel;
    }

    public TokensModel getTokensModel() {
        return tokensModel;
    }

    @Override
    public String toString() {
        return "AnalyticsEventModel{" +
                "tokensModel=" + tokensModel +
                ", clientModel=" + clientModel +
                ", mediaModel=" + mediaModel +
                ", eventModel=" + eventModel +
                '}';
    }
}
