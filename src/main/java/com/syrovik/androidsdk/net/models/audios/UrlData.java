/*
 * Holds the url_data section of an audio response: a URL string and a MediaFields object read from
 * fields. Each is null when its key is missing.
 */
package com.syrovik.androidsdk.net.models.audios;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.common.MediaFields;

public class UrlData {

    @SerializedName("url")
    private String url;
    @SerializedName("fields")
    private MediaFields fields;

    public MediaFields getFields() {
        return fields;
    }

    public String getUrl() {
        return url;
    }

    public void setFields(MediaFields fields) {
        this.fields = fields;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
