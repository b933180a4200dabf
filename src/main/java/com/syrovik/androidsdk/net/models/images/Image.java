/*
 * Models an image record exchanged with the API as JSON, with one private field per key and a
 * getter and setter for each. It implements ContentModel, so its title, description, key, token,
 * state string and date accessors are the ones shared with other content types, and getDate reads
 * the submission date. Instances come from Gson, either through fromJson or as nested values in
 * other models. No method validates or derives any field.
 */
package com.syrovik.androidsdk.net.models.images;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.DeviceInfo;

public class Image extends BaseApiModel implements ContentModel {
    /**
     * Counters and ratings are ints and stay 0 when the JSON omits them.
     */
    @SerializedName("facebook_likes") private int facebookLikes;
    @SerializedName("moderation_reason") private String moderationReason;
    /**
     * creation_auth_session_id is stored as an opaque string; this class does not resolve it to
     * any session object.
     */
    @SerializedName("creation_auth_session_id") private String creationAuthSessionId;
    @SerializedName("state_string") private String stateString;
    /**
     * Primitive booleans such as autoPad and hd read false when their key is absent, so a missing
     * key and an explicit false look the same to callers.
     */
    @SerializedName("auto_pad") private boolean autoPad;
    @SerializedName("image_file_name") private String imageFileName;
    @SerializedName("user_language") private String userLanguage;
    /**
     * approved, autoCrop, expirationDays, ratings and tags are kept as raw strings; nothing here
     * parses them into booleans, numbers or lists.
     */
    @SerializedName("approved") private String approved;
    /**
     * The created, updated, submitted and resubmission dates are stored as strings exactly as
     * received, unlike submission_date, which is a long.
     */
    @SerializedName("updated") private String updated;
    @SerializedName("auto_crop") private String autoCrop;
    @SerializedName("title") private String title;
    @SerializedName("hd") private boolean hd;
    @SerializedName("application_id") private String applicationId;
    @SerializedName("facebook_shares") private int facebookShares;
    @SerializedName("average_rating") private int averageRating;
    @SerializedName("created") private String created;
    @SerializedName("submitted") private String submitted;
    @SerializedName("resubmission_date") private String resubmissionDate;
    @SerializedName("ratings") private String ratings;
    @SerializedName("description") private String description;
    @SerializedName("key") private String key;
    /**
     * The stream-related fields hold ids and a date as strings; this class keeps them but does not
     * turn them into stream objects.
     */
    @SerializedName("delete_old_streams") private String deleteOldStreams;
    @SerializedName("default_stream_id") private String defaultStreamId;
    @SerializedName("stream_submission_date") private String streamSubmissionDate;
    /**
     * data is a single string, so any structured payload under that key must arrive as a JSON
     * string; a JSON object here makes Gson fail to read the record.
     */
    @SerializedName("data") private String data;
    /**
     * The numeric state and stateString are separate fields; setting one never updates the other.
     */
    @SerializedName("state") private int state;
    @SerializedName("comments") private String comments;
    @SerializedName("original_stream_id") private String originalStreamId;
    @SerializedName("expiration_days") private String expirationDays;
    @SerializedName("token") private String token;
    @SerializedName("_id") private String id;
    @SerializedName("tags") private String tags;
    /**
     * image_source is read as a double, so an integer value like 2 comes back as 2.0.
     */
    @SerializedName("image_source") private double imageSource;
    /**
     * Parsed as a nested DeviceInfo object, or left null when the key is missing.
     */
    @SerializedName("device_info") private DeviceInfo deviceInfo;
    /**
     * The only date held as a number; it backs getDate, the date that ContentModel callers see.
     */
    @SerializedName("submission_date") private long submissionDate;

    /**
     * Builds a new Gson on each call and maps the JSON object onto the annotated fields. Keys with
     * no matching field are ignored, and missing keys leave Java defaults. Malformed JSON makes
     * Gson throw JsonSyntaxException, and an empty string yields null rather than an Image.
     */
    public static Image fromJson(@NonNull String json) {
        return new Gson().fromJson(json, Image.class);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Overrides ContentModel's getter, while setToken below is a plain method of this class.
     */
    @Override
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDeleteOldStreams() {
        return deleteOldStreams;
    }

    public void setDeleteOldStreams(String deleteOldStreams) {
        this.deleteOldStreams = deleteOldStreams;
    }

    public String getDefaultStreamId() {
        return defaultStreamId;
    }

    public void setDefaultStreamId(String defaultStreamId) {
        this.defaultStreamId = defaultStreamId;
    }

    public String getStreamSubmissionDate() {
        return streamSubmissionDate;
    }

    public void setStreamSubmissionDate(String streamSubmissionDate) {
        this.streamSubmissionDate = streamSubmissionDate;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getOriginalStreamId() {
        return originalStreamId;
    }

    public void setOriginalStreamId(String originalStreamId) {
        this.originalStreamId = originalStreamId;
    }

    public String getExpirationDays() {
        return expirationDays;
    }

    public void setExpirationDays(String expirationDays) {
        this.expirationDays = expirationDays;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public boolean isHd() {
        return hd;
    }

    public double getImageSource() {
        return imageSource;
    }

    public void setImageSource(double imageSource) {
        this.imageSource = imageSource;
    }

    /**
     * Written with the fully qualified name, which is the same DeviceInfo type imported above.
     */
    public com.syrovik.androidsdk.net.models.DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(com.syrovik.androidsdk.net.models.DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setHd(boolean hd) {
        this.hd = hd;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getSubmitted() {
        return submitted;
    }

    public void setSubmitted(String submitted) {
        this.submitted = submitted;
    }

    public String getResubmissionDate() {
        return resubmissionDate;
    }

    public void setResubmissionDate(String resubmissionDate) {
        this.resubmissionDate = resubmissionDate;
    }

    public String getRatings() {
        return ratings;
    }

    public void setRatings(String ratings) {
        this.ratings = ratings;
    }

    public int getFacebookLikes() {
        return facebookLikes;
    }

    public void setFacebookLikes(int facebookLikes) {
        this.facebookLikes = facebookLikes;
    }

    public int getFacebookShares() {
        return facebookShares;
    }

    public void setFacebookShares(int facebookShares) {
        this.facebookShares = facebookShares;
    }

    public int getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(int averageRating) {
        this.averageRating = averageRating;
    }

    /**
     * Answers ContentModel's date with submissionDate, not with the created or submitted strings,
     * so a record without submission_date reports 0.
     */
    @Override
    public long getDate() {
        return submissionDate;
    }

    /**
     * Sets the field behind getDate; there is no getSubmissionDate.
     */
    public void setSubmissionDate(long submissonDate) {
        this.submissionDate = submissonDate;
    }

    public String getModerationReason() {
        return moderationReason;
    }

    public void setModerationReason(String moderationReason) {
        this.moderationReason = moderationReason;
    }

    public String getCreationAuthSessionId() {
        return creationAuthSessionId;
    }

    public void setCreationAuthSessionId(String creationAuthSessionId) {
        this.creationAuthSessionId = creationAuthSessionId;
    }

    /**
     * Returns the state_string value as received, not a text form derived from getState.
     */
    @Override
    public String getStateString() {
        return stateString;
    }

    @Override
    public void setStateString(String stateString) {
        this.stateString = stateString;
    }

    public boolean isAutoPad() {
        return autoPad;
    }

    public void setAutoPad(boolean autoPad) {
        this.autoPad = autoPad;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public String getUserLanguage() {
        return userLanguage;
    }

    public void setUserLanguage(String userLanguage) {
        this.userLanguage = userLanguage;
    }

    public String getApproved() {
        return approved;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public String getAutoCrop() {
        return autoCrop;
    }

    public void setAutoCrop(String autoCrop) {
        this.autoCrop = autoCrop;
    }
}
