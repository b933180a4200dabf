/*
 * Maps one audio record from the API's JSON onto fields through Gson's SerializedName keys and
 * exposes them with plain getters and setters, several of which satisfy ContentModel. fromJson
 * builds a fresh Gson per call and returns the populated object. A key absent from the JSON leaves
 * its field at null, 0 or false. getDate and getSubmissionDate read the same submission_date
 * field, so both see a change made through setSubmissionDate.
 */
package com.syrovik.androidsdk.net.models.audios;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;
import com.syrovik.androidsdk.net.models.ContentModel;
import com.syrovik.androidsdk.net.models.DeviceInfo;

import java.math.BigDecimal;

public class Audio extends BaseApiModel implements ContentModel {

    @SerializedName("_id")
    private String audioId;
    @SerializedName("token")
    private String token;
    @SerializedName("state_string")
    private String stateString;
    @SerializedName("submitted")
    private boolean submitted;
    /**
     * Ratings, comments and approved are strings even though averageRating is an int. Gson's
     * string reader also accepts a bare JSON number, turning 4 into "4", but an object or array
     * under these keys fails the parse.
     */
    @SerializedName("ratings")
    private String ratings;
    /**
     * An int, so a fractional JSON value such as 4.5 makes Gson throw JsonSyntaxException and
     * fromJson fails as a whole; a JSON null leaves it at 0.
     */
    @SerializedName("average_rating")
    private int averageRating;
    @SerializedName("comments")
    private String comments;
    @SerializedName("approved")
    private String approved;
    @SerializedName("moderation_reason")
    private String moderationReason;
    @SerializedName("description")
    private String description;
    @SerializedName("key")
    private String key;
    @SerializedName("title")
    private String title;
    @SerializedName("meta_profile_id")
    private String metaProfileId;
    @SerializedName("audio_profile_id")
    private String audioProfileId;
    /**
     * The two bounds have different types, a double for the minimum and a string for the maximum.
     * Comparing them needs the string parsed first, for example "60" to 60.0.
     */
    @SerializedName("min_duration")
    private double minDuration;
    @SerializedName("max_duration")
    private String maxDuration;
    @SerializedName("enforce_duration")
    private boolean enforceDuration;
    @SerializedName("application_id")
    private String applicationId;
    /**
     * Numeric state code; its readable counterpart is stateString, and nothing here keeps the two
     * in step.
     */
    @SerializedName("state")
    private int state;
    @SerializedName("tags")
    private String tags;
    /**
     * Created and updated timestamps stay raw strings with no parsing, so their format is whatever
     * the JSON holds.
     */
    @SerializedName("created")
    private String createdAt;
    @SerializedName("updated")
    private String updatedAt;
    @SerializedName("original_stream_id")
    private String originalStreamId;
    @SerializedName("default_stream_id")
    private String defaultStreamId;
    /**
     * Typed Object, so Gson fills in whatever shape arrives: a JSON object becomes a map, an array
     * a list, a number a Double. Callers must cast.
     */
    @SerializedName("default_stream")
    private Object defaultStream;
    /**
     * Same untyped handling as the default stream.
     */
    @SerializedName("original_stream")
    private Object originalStream;
    /**
     * BigDecimal keeps the JSON number's decimal digits exactly, so 12.345 stays 12.345 instead of
     * becoming a binary double approximation.
     */
    @SerializedName("duration")
    private BigDecimal duration;
    /**
     * volatile is a reserved word in Java and cannot name a field, so the field is volatileFlag
     * and only SerializedName ties it to the JSON key.
     */
    @SerializedName("volatile")
    private boolean volatileFlag;
    @SerializedName("data")
    private String data;
    /**
     * Nested object parsed through DeviceInfo's own field mappings; it is null when the key is
     * missing.
     */
    @SerializedName("device_info")
    private DeviceInfo deviceInfo;
    /**
     * Whole-number long returned by getDate for ContentModel; a fractional JSON value fails the
     * parse.
     */
    @SerializedName("submission_date")
    private long submissionDate;
    /**
     * Expiration days and resubmission date stay strings, unlike the long submission dates, so
     * numeric use needs a parse.
     */
    @SerializedName("expiration_days")
    private String expirationDays;
    @SerializedName("resubmission_date")
    private String resubmissionDate;
    @SerializedName("stream_submission_date")
    private long streamSubmissionDate;
    /**
     * Gson reads true or false here. A quoted string goes through Boolean.parseBoolean, so
     * anything other than "true", ignoring case, gives false.
     */
    @SerializedName("user_language")
    private boolean userLanguage;
    @SerializedName("delete_old_streams")
    private boolean deleteOldStreams;
    @SerializedName("auto_crop")
    private boolean autoCrop;
    @SerializedName("creation_auth_session_id")
    private String creationAuthSessionId;

    /**
     * Creates a new Gson for each call, so no custom adapters apply; malformed JSON raises
     * JsonSyntaxException rather than returning a partial object.
     */
    public static Audio fromJson(@NonNull String json) {
        return new Gson().fromJson(json, Audio.class);
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApproved() {
        return approved;
    }

    public String getAudioProfileId() {
        return audioProfileId;
    }

    public boolean getAutoCrop() {
        return autoCrop;
    }

    public int getAverageRating() {
        return averageRating;
    }

    public String getComments() {
        return comments;
    }

    public String getCreationAuthSessionId() {
        return creationAuthSessionId;
    }

    public String getData() {
        return data;
    }

    @Override
    public long getDate() {
        return submissionDate;
    }

    public String getDefaultStreamId() {
        return defaultStreamId;
    }

    public boolean getDeleteOldStreams() {
        return deleteOldStreams;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Returns null when the key is absent, unlike the primitive fields, so arithmetic on it needs
     * a null check first.
     */
    public BigDecimal getDuration() {
        return duration;
    }

    public String getExpirationDays() {
        return expirationDays;
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getMaxDuration() {
        return maxDuration;
    }

    public String getMetaProfileId() {
        return metaProfileId;
    }

    public double getMinDuration() {
        return minDuration;
    }

    public String getModerationReason() {
        return moderationReason;
    }

    public String getOriginalStreamId() {
        return originalStreamId;
    }

    public String getRatings() {
        return ratings;
    }

    public String getResubmissionDate() {
        return resubmissionDate;
    }

    public int getState() {
        return state;
    }

    @Override
    public String getStateString() {
        return stateString;
    }

    public long getStreamSubmissionDate() {
        return streamSubmissionDate;
    }

    public long getSubmissionDate() {
        return submissionDate;
    }

    public boolean getSubmitted() {
        return submitted;
    }

    public String getTags() {
        return tags;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getToken() {
        return token;
    }

    public String getUpdated() {
        return updatedAt;
    }

    public boolean getUserLanguage() {
        return userLanguage;
    }

    public boolean isEnforceDuration() {
        return enforceDuration;
    }

    public boolean isVolatile() {
        return volatileFlag;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setApproved(String approved) {
        this.approved = approved;
    }

    public void setAudioProfileId(String audioProfileId) {
        this.audioProfileId = audioProfileId;
    }

    public void setAutoCrop(boolean autoCrop) {
        this.autoCrop = autoCrop;
    }

    public void setAverageRating(int averageRating) {
        this.averageRating = averageRating;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setCreationAuthSessionId(String creationAuthSessionId) {
        this.creationAuthSessionId = creationAuthSessionId;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDefaultStreamId(String defaultStreamId) {
        this.defaultStreamId = defaultStreamId;
    }

    public void setDeleteOldStreams(boolean deleteOldStreams) {
        this.deleteOldStreams = deleteOldStreams;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Stores the reference as given; passing null makes getDuration return null.
     */
    public void setDuration(BigDecimal duration) {
        this.duration = duration;
    }

    public void setEnforceDuration(boolean enforceDuration) {
        this.enforceDuration = enforceDuration;
    }

    public void setExpirationDays(String expirationDays) {
        this.expirationDays = expirationDays;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    public void setMaxDuration(String maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setMetaProfileId(String metaProfileId) {
        this.metaProfileId = metaProfileId;
    }

    public void setMinDuration(double minDuration) {
        this.minDuration = minDuration;
    }

    public void setModerationReason(String moderationReason) {
        this.moderationReason = moderationReason;
    }

    public void setOriginalStreamId(String originalStreamId) {
        this.originalStreamId = originalStreamId;
    }

    public void setRatings(String ratings) {
        this.ratings = ratings;
    }

    public void setResubmissionDate(String resubmissionDate) {
        this.resubmissionDate = resubmissionDate;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public void setStateString(String stateString) {
        this.stateString = stateString;
    }

    public void setStreamSubmissionDate(long streamSubmissionDate) {
        this.streamSubmissionDate = streamSubmissionDate;
    }

    public void setSubmissionDate(long submissionDate) {
        this.submissionDate = submissionDate;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Changes the value that ContentModel's getToken reports.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public void setUpdated(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUserLanguage(boolean userLanguage) {
        this.userLanguage = userLanguage;
    }

    /**
     * Sets the flag serialized under the volatile key.
     */
    public void setVolatile(boolean volatileFlag) {
        this.volatileFlag = volatileFlag;
    }
}
