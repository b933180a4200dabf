/*
 * Maps one audio stream from JSON; Gson fills it as the audio_stream part of AudioModel.fromJson.
 * Unlike Audio it has no parse method of its own and does not extend BaseApiModel. Absent keys
 * leave strings and the untyped push result at null, and numbers and flags at 0 or false.
 */
package com.syrovik.androidsdk.net.models.audios;

import com.google.gson.annotations.SerializedName;

public class AudioStream {

    /**
     * Stream id under the _id key, distinct from the parent and default stream ids held below.
     */
    @SerializedName("_id")
    private String id;
    @SerializedName("token")
    private String token;
    /**
     * Named volatileFlag because volatile is a reserved word; the JSON key is still volatile.
     */
    @SerializedName("volatile")
    private boolean volatileFlag;
    @SerializedName("key")
    private String key;
    @SerializedName("title")
    private String title;
    /**
     * A whole-number int here, unlike Audio's BigDecimal; a fractional JSON value such as 12.5
     * makes the whole parse throw.
     */
    @SerializedName("duration")
    private int duration;
    @SerializedName("state")
    private int state;
    @SerializedName("application_id")
    private String applicationId;
    /**
     * Created and updated are raw strings; no date parsing happens here.
     */
    @SerializedName("created")
    private String created;
    @SerializedName("updated")
    private String updated;
    @SerializedName("owner_id")
    private String ownerId;
    @SerializedName("owner_id_type")
    private String ownerIdType;
    /**
     * An int here, while MediaModel sends its creation type as the string mobile. Its accessors
     * use the underscore names getCreation_type and setCreation_type.
     */
    @SerializedName("creation_type")
    private int creationType;
    /**
     * Storage and file path are strings copied from the JSON as they are.
     */
    @SerializedName("storage")
    private String storage;
    /**
     * Stored as an int, not a boolean, so Gson rejects a JSON true or false here.
     */
    @SerializedName("streamable")
    private int streamable;
    @SerializedName("file_path")
    private String filePath;
    @SerializedName("default_definitive")
    private boolean defaultDefinitive;
    @SerializedName("parent_stream_id")
    private String parentStreamId;
    @SerializedName("default_stream_id")
    private String defaultStreamId;
    /**
     * A plain boolean; a JSON null leaves it false, the same as an explicit false.
     */
    @SerializedName("default_stream_failed")
    private boolean defaultStreamFailed;
    /**
     * Untyped, so Gson supplies a map, list, Double, String or Boolean depending on the JSON
     * shape, and callers must cast before use.
     */
    @SerializedName("push_services_success")
    private Object pushServicesSuccess;
    /**
     * Transcoding duration is an int while the transcription duration below is a string, so the
     * two need different handling.
     */
    @SerializedName("transcoding_duration")
    private int transcodingDuration;
    @SerializedName("audio_analysis")
    private String audioAnalysis;
    @SerializedName("audio_transcription")
    private String audioTranscription;
    /**
     * Kept as a string even though it names a duration, so numeric use needs a parse, for example
     * "3.5" to 3.5.
     */
    @SerializedName("audio_transcription_duration")
    private String audioTranscriptionDuration;
    @SerializedName("audio_keywords")
    private String audioKeywords;
    @SerializedName("audio_profile_transcoding")
    private String audioProfileTranscoding;
    @SerializedName("audio_type")
    private String audioType;
    /**
     * An int capped at 2,147,483,647; a larger JSON value makes Gson throw rather than wrap.
     */
    @SerializedName("audio_size")
    private int audioSize;


    public String getApplicationId() {
        return applicationId;
    }

    public String getAudioAnalysis() {
        return audioAnalysis;
    }

    public String getAudioKeywords() {
        return audioKeywords;
    }

    public String getAudioProfileTranscoding() {
        return audioProfileTranscoding;
    }

    public int getAudioSize() {
        return audioSize;
    }

    public String getAudioTranscription() {
        return audioTranscription;
    }

    public String getAudioTranscriptionDuration() {
        return audioTranscriptionDuration;
    }

    public String getAudioType() {
        return audioType;
    }

    public String getCreated() {
        return created;
    }

    public int getCreation_type() {
        return creationType;
    }

    public String getDefaultStreamId() {
        return defaultStreamId;
    }

    public int getDuration() {
        return duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerIdType() {
        return ownerIdType;
    }

    public String getParentStreamId() {
        return parentStreamId;
    }

    public Object getPushServicesSuccess() {
        return pushServicesSuccess;
    }

    public int getState() {
        return state;
    }

    public String getStorage() {
        return storage;
    }

    public int getStreamable() {
        return streamable;
    }

    public String getTitle() {
        return title;
    }

    public String getToken() {
        return token;
    }

    public int getTranscodingDuration() {
        return transcodingDuration;
    }

    public String getUpdated() {
        return updated;
    }

    public boolean isDefaultDefinitive() {
        return defaultDefinitive;
    }

    public boolean isDefaultStreamFailed() {
        return defaultStreamFailed;
    }

    public boolean isVolatile() {
        return volatileFlag;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setAudioAnalysis(String audioAnalysis) {
        this.audioAnalysis = audioAnalysis;
    }

    public void setAudioKeywords(String audioKeywords) {
        this.audioKeywords = audioKeywords;
    }

    public void setAudioProfileTranscoding(String audioProfileTranscoding) {
        this.audioProfileTranscoding = audioProfileTranscoding;
    }

    public void setAudioSize(int audioSize) {
        this.audioSize = audioSize;
    }

    public void setAudioTranscription(String audioTranscription) {
        this.audioTranscription = audioTranscription;
    }

    public void setAudioTranscriptionDuration(String audioTranscriptionDuration) {
        this.audioTranscriptionDuration = audioTranscriptionDuration;
    }

    public void setAudioType(String audioType) {
        this.audioType = audioType;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * Writes the creationType field despite the underscore in the method name.
     */
    public void setCreation_type(int creationType) {
        this.creationType = creationType;
    }

    public void setDefaultDefinitive(boolean defaultDefinitive) {
        this.defaultDefinitive = defaultDefinitive;
    }

    public void setDefaultStreamFailed(boolean defaultStreamFailed) {
        this.defaultStreamFailed = defaultStreamFailed;
    }

    public void setDefaultStreamId(String defaultStreamId) {
        this.defaultStreamId = defaultStreamId;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerIdType(String ownerIdType) {
        this.ownerIdType = ownerIdType;
    }

    public void setParentStreamId(String parentStreamId) {
        this.parentStreamId = parentStreamId;
    }

    /**
     * Accepts any object, so nothing checks that it matches a shape Gson would produce.
     */
    public void setPushServicesSuccess(Object pushServicesSuccess) {
        this.pushServicesSuccess = pushServicesSuccess;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStorage(String storage) {
        this.storage = storage;
    }

    public void setStreamable(int streamable) {
        this.streamable = streamable;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTranscodingDuration(int transcodingDuration) {
        this.transcodingDuration = transcodingDuration;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    /**
     * Sets the flag that maps to the JSON key volatile.
     */
    public void setVolatile(boolean volatileFlag) {
        this.volatileFlag = volatileFlag;
    }
}
