/*
 * Maps the JSON description of a stored image stream onto fields, with a getter and setter for
 * each and no other logic. It does not extend BaseApiModel, unlike Image, and ImageModel reaches
 * it as its image_stream value. Several keys are typed Object, so Gson fills them with whatever
 * the JSON holds (a String, Double, Boolean, map or list), and callers must check the runtime type
 * before use.
 */
package com.syrovik.androidsdk.net.models.images;

import com.google.gson.annotations.SerializedName;

public class ImageStream {
    /**
     * effect_profile and image_profile_transcoding are plain strings passed through as received.
     */
    @SerializedName("effect_profile") private String effectProfile;
    /**
     * An Object field: a JSON string stays a String, while a JSON object becomes Gson's map type.
     */
    @SerializedName("image_static_file") private Object imageStaticFile;
    @SerializedName("parent_stream_id") private String parentStreamId;
    /**
     * Height and width are Object, so a JSON number such as 1080 reads back as the Double 1080.0,
     * not an int, and a cast to Integer would fail.
     */
    @SerializedName("image_height") private Object imageHeight;
    /**
     * volatile is a Java keyword, so the field is named volatileFlag and the annotation restores
     * the JSON key; its accessors are is_volatile and set_volatile.
     */
    @SerializedName("volatile") private boolean volatileFlag;
    /**
     * Durations are stored as long with no unit conversion, and a fractional JSON number here
     * makes Gson reject the payload.
     */
    @SerializedName("image_analysis_duration") private long imageAnalysisDuration;
    @SerializedName("image_file_id") private Object imageFileId;
    /**
     * Boolean flags default to false when their keys are missing.
     */
    @SerializedName("default_stream_failed") private boolean defaultStreamFailed;
    /**
     * rotation is an int with no range check; any integer the JSON holds is kept.
     */
    @SerializedName("rotation") private int rotation;
    @SerializedName("creation_type") private int creationType;
    /**
     * Object-typed, so a JSON true arrives as a Boolean and a number as a Double.
     */
    @SerializedName("push_services_success") private Object pushServicesSuccess;
    @SerializedName("image_type") private String imageType;
    /**
     * imageSize is a long, so sizes past the int limit of 2_147_483_647 still fit.
     */
    @SerializedName("image_size") private long imageSize;
    @SerializedName("image_profile_transcoding") private String imageProfileTranscoding;
    @SerializedName("has_image") private boolean hasImage;
    @SerializedName("image_width") private Object imageWidth;
    @SerializedName("transcoding_duration") private long transcodingDuration;
    @SerializedName("default_definitive") private boolean defaultDefinitive;

    /**
     * These keys repeat names used in Image, such as _id, token, key and title, but the two
     * classes keep separate copies.
     */
    @SerializedName("_id") private String id;
    @SerializedName("application_id") private String applicationId;
    @SerializedName("created") private String created;
    @SerializedName("updated") private String updated;
    @SerializedName("default_stream_id") private String defaultStreamId;
    @SerializedName("token") private String token;
    @SerializedName("key") private String key;
    @SerializedName("title") private String title;
    /**
     * owner_id pairs with owner_id_type; the class stores both but does not check that they agree.
     */
    @SerializedName("owner_id") private String ownerId;
    @SerializedName("owner_id_type") private String ownerIdType;
    /**
     * storage and file_path are strings kept as received; nothing here joins them into a location.
     */
    @SerializedName("storage") private String storage;
    @SerializedName("file_path") private String filePath;
    /**
     * streamable and state are ints rather than booleans or enums, and no mapping of their values
     * is done here.
     */
    @SerializedName("streamable") private int streamable;
    @SerializedName("state") private int state;
    /**
     * submission_date is Object here, whereas Image holds it as a long, so a numeric value arrives
     * as a Double.
     */
    @SerializedName("submission_date") private Object submissionDate;

    public String getApplicationId() {
        return applicationId;
    }

    public String getCreated() {
        return created;
    }

    /**
     * The underscore mirrors the JSON key creation_type rather than the field name creationType;
     * setCreation_type follows the same pattern.
     */
    public int getCreation_type() {
        return creationType;
    }

    public String getDefaultStreamId() {
        return defaultStreamId;
    }

    public String getEffectProfile() {
        return effectProfile;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getId() {
        return id;
    }

    public long getImageAnalysisDuration() {
        return imageAnalysisDuration;
    }

    public Object getImageFileId() {
        return imageFileId;
    }

    public Object getImageHeight() {
        return imageHeight;
    }

    public String getImageProfileTranscoding() {
        return imageProfileTranscoding;
    }

    public long getImageSize() {
        return imageSize;
    }

    public Object getImageStaticFile() {
        return imageStaticFile;
    }

    public String getImageType() {
        return imageType;
    }

    public Object getImageWidth() {
        return imageWidth;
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

    public int getRotation() {
        return rotation;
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

    public Object getSubmissionDate() {
        return submissionDate;
    }

    public String getTitle() {
        return title;
    }

    public String getToken() {
        return token;
    }

    public long getTranscodingDuration() {
        return transcodingDuration;
    }

    public String getUpdated() {
        return updated;
    }

    /**
     * Reads volatileFlag under the name is_volatile, paired with set_volatile below.
     */
    public boolean is_volatile() {
        return volatileFlag;
    }

    public boolean isDefaultDefinitive() {
        return defaultDefinitive;
    }

    public boolean isDefaultStreamFailed() {
        return defaultStreamFailed;
    }

    public boolean isHasImage() { return hasImage; }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setCreated(String created) {
        this.created = created;
    }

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

    public void setEffectProfile(String effectProfile) {
        this.effectProfile = effectProfile;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageAnalysisDuration(long imageAnalysisDuration) {
        this.imageAnalysisDuration = imageAnalysisDuration;
    }

    public void setImageFileId(Object imageFileId) {
        this.imageFileId = imageFileId;
    }

    /**
     * Takes Object, so any value type is accepted; nothing here limits it to a number.
     */
    public void setImageHeight(Object imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setImageProfileTranscoding(String imageProfileTranscoding) {
        this.imageProfileTranscoding = imageProfileTranscoding;
    }

    public void setImageSize(long imageSize) {
        this.imageSize = imageSize;
    }

    public void setImageStaticFile(Object imageStaticFile) {
        this.imageStaticFile = imageStaticFile;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public void setImageWidth(Object imageWidth) {
        this.imageWidth = imageWidth;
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

    public void setPushServicesSuccess(Object pushServicesSuccess) {
        this.pushServicesSuccess = pushServicesSuccess;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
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

    /**
     * Accepts any Object, so a Long set here and a Double read from a parsed copy can both occur
     * for the same key.
     */
    public void setSubmissionDate(Object submissionDate) {
        this.submissionDate = submissionDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTranscodingDuration(long transcodingDuration) {
        this.transcodingDuration = transcodingDuration;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public void set_volatile(boolean volatileFlag) {
        this.volatileFlag = volatileFlag;
    }
}
