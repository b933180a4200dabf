/*
 * Describes the sending client inside an analytics event. It holds a fixed platform string and an
 * SDK version that starts at the built-in value and can be overridden.
 */
package com.syrovik.androidsdk.net.models.analitics;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class ClientModel extends BaseApiModel {

    /**
     * Final with no setter, so every serialized client reports the same type.
     */
    @SerializedName("type")
    private final String type = "android";
    @SerializedName("sdk_version")
    private String sdkVersion = "2.4.5";

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    @Override
    public String toString() {
        return "ClientModel{" +
                "type='" + type + '\'' +
                ", sdkVersion='" + sdkVersion + '\'' +
                '}';
    }

    public String getType() {
        return type;
    }
}
