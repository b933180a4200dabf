package com.syrovik.androidsdk.db.impl.room;

import androidx.annotation.Nullable;
import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.HashMap;

/**
 * Stores the SDK's values as text: extra-argument maps as JSON objects, files as their paths.
 */
public class RoomConverters {
    /**
     * One shared instance, since Gson is thread-safe.
     */
    private static final Gson gson = new Gson();

    /**
     * @return the map, or null for null or empty text
     */
    @Nullable
    @TypeConverter
    public static HashMap<String, String> stringToMap(@Nullable String json) {
        // The anonymous TypeToken keeps the generic type, so the values come back as Strings.
        return gson.fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    /**
     * @return the map as a JSON object, "null" for a null map
     */
    @TypeConverter
    public static String mapToString(@Nullable HashMap<String, String> map) {
        return gson.toJson(map);
    }

    @Nullable
    @TypeConverter
    public static File stringToFile(@Nullable String path) {
        // Null stays null both ways; otherwise the text is the File's path as given, so a relative
        // path stays relative.
        return path == null ? null : new File(path);
    }

    @Nullable
    @TypeConverter
    public static String fileToString(@Nullable File file) {
        return file == null ? null : file.getPath();
    }
}
