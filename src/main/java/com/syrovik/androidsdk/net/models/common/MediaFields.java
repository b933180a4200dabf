/*
 * Carries the named fields of a signed media upload as they arrive in JSON: object key, content
 * type, bucket, the X-Amz signing values and a policy. Every field is a string with a plain getter
 * and setter. No method checks or combines the values, so callers read each one and pass it on.
 */
package com.syrovik.androidsdk.net.models.common;

import com.google.gson.annotations.SerializedName;

public class MediaFields {
    @SerializedName("key")
    private String key;
    /**
     * Several JSON keys contain hyphens, which a Java field name cannot, so the annotation maps
     * each hyphenated key onto a camel-case field.
     */
    @SerializedName("Content-Type")
    private String contentType;
    @SerializedName("bucket")
    private String bucket;
    @SerializedName("X-Amz-Algorithm")
    private String xAmzAlgorithm;
    @SerializedName("X-Amz-Credential")
    private String xAmzCredential;
    @SerializedName("X-Amz-Date")
    private String xAmzDate;
    @SerializedName("X-Amz-Security-Token")
    private String xAmzSecurityToken;
    @SerializedName("Policy")
    private String policy;
    @SerializedName("X-Amz-Signature")
    private String xAmzSignature;

    public String getBucket() {
        return bucket;
    }

    public String getContentType() {
        return contentType;
    }

    public String getKey() {
        return key;
    }

    public String getPolicy() {
        return policy;
    }

    /**
     * The X-Amz getters and setters keep a lowercase x after get or set, so they read as
     * getxAmz... rather than getXAmz....
     */
    public String getxAmzAlgorithm() {
        return xAmzAlgorithm;
    }

    public String getxAmzCredential() {
        return xAmzCredential;
    }

    public String getxAmzDate() {
        return xAmzDate;
    }

    public String getxAmzSecurityToken() {
        return xAmzSecurityToken;
    }

    public String getxAmzSignature() {
        return xAmzSignature;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    /**
     * The parameter is named xAmzAlg but writes xAmzAlgorithm, which serializes as
     * X-Amz-Algorithm.
     */
    public void setxAmzAlgorithm(String xAmzAlg) {
        this.xAmzAlgorithm = xAmzAlg;
    }

    public void setxAmzCredential(String xAmzCredential) {
        this.xAmzCredential = xAmzCredential;
    }

    public void setxAmzDate(String xAmzDate) {
        this.xAmzDate = xAmzDate;
    }

    public void setxAmzSecurityToken(String xAmzSecurityToken) {
        this.xAmzSecurityToken = xAmzSecurityToken;
    }

    public void setxAmzSignature(String xAmzSignature) {
        this.xAmzSignature = xAmzSignature;
    }

    @Override
    public String toString() {
        // Prints each value under its JSON key rather than its field name, for example
        // Content-Type='image/png' for contentType.
        return "AudioFields{" +
                "key='" + key + '\'' +
                ", Content-Type='" + contentType + '\'' +
                ", bucket='" + bucket + '\'' +
                ", X-Amz-Algorithm='" + xAmzAlgorithm + '\'' +
                ", X-Amz-Credential='" + xAmzCredential + '\'' +
                ", X-Amz-Date='" + xAmzDate + '\'' +
                ", X-Amz-Security-Token='" + xAmzSecurityToken + '\'' +
                ", Policy='" + policy + '\'' +
                ", X-Amz-Signature=" + xAmzSignature +
                '}';
    }
}
