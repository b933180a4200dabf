/*
 * Reads and writes the envelope format in which a VideoModel sits under a video key, either as a
 * nested object or as an escaped JSON string. fromJson yields a model only for VideoModel targets
 * whose JSON has that key. Every other case returns null, which BaseRxRequestCallback takes as the
 * cue to parse with its own Gson. toJson is the inverse for VideoModel instances.
 */
package com.syrovik.androidsdk.net.models;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.net.models.videos.VideoModel;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZRecordingModelConverter {
    private static final Gson gson = new Gson();

    @Nullable
    public static <T> T fromJson(@Nullable String json, Type type) {
        // Compares the Type by identity, so a generic type or a subclass type skips the converter.
        if (type == VideoModel.class && json != null) {
            JSONObject originalJson;
            try {
                originalJson = new JSONObject(json);
                if (originalJson.has("video")) {
                    if (originalJson.has("effect_profile")) {
                        // A text value needs no rewriting; only an object is read as one.
                        if (originalJson.get("effect_profile") instanceof JSONObject) {
                            json = originalJson.getJSONObject("effect_profile").toString();
                            originalJson.put("effect_profile", gson.fromJson(json, type));
                        }
                        if (originalJson.get("effect_profile") instanceof List) {
                            json = originalJson.getJSONObject("effect_profile").toString();
                            List<String> list = Collections.singletonList(json);
                            originalJson.put("effect_profile", gson.fromJson(list.toString(), type));
                        }

                    }
                    // Only the nested "video" value is deserialized, an object or the escaped string
                    // toJson writes; the effect_profile rewriting above does not affect the result.
                    json = originalJson.get("video").toString();
                    return gson.fromJson(json, type);
                }
            } catch (JSONException e) {
                // A malformed body is logged and falls through to null, leaving the caller's Gson
                // to try it.
                ZLog.e(e);
            }

        }

        return null;
    }

    @Nullable
    public static <T> String toJson(T model) {
        if (model instanceof VideoModel) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject();
                // Stores the model's JSON as a string value, so a model serialized as {"a":1} is
                // written as {"video":"{\"a\":1}"}; fromJson unwraps it by reading that string
                // back.
                jsonObject.put("video", gson.toJson(model));
                return jsonObject.toString();
            } catch (JSONException e) {
                ZLog.e(e);
            }
        }
        // Non-VideoModel input and JSON errors both return null.
        return null;
    }
}
