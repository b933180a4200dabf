/*
 * Captures the generic type ArrayList of Audio so that Gson can turn a JSON array into that list.
 */
package com.syrovik.androidsdk.net.services.audios;

import com.google.gson.reflect.TypeToken;
import com.syrovik.androidsdk.net.models.audios.Audio;

import java.util.ArrayList;

class AudiosListTypeToken extends TypeToken<ArrayList<Audio>> {
    AudiosListTypeToken() {}
}
