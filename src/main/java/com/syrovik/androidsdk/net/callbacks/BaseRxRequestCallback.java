/*
 * Turns an OkHttp callback into a reactive stream of one parsed model, with subclasses supplying
 * onNext and onError for the base class to drive. A successful response first goes through the
 * processSuccessfulResponse hook. If that hook returns false, parseModel turns the body into a raw
 * byte stream, a whole string, a recording-format video model or a plain Gson object, in that
 * order of preference. Transport failures, non-2xx replies, parse errors and null models all reach
 * onError through onFailure.
 */
package com.syrovik.androidsdk.net.callbacks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.syrovik.androidsdk.net.exceptions.ResponseException;
import com.syrovik.androidsdk.net.models.ZRecordingModelConverter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

public abstract class BaseRxRequestCallback<T> implements Callback {
    /**
     * A single shared instance is passed on every null model, whether the body was missing or Gson
     * found no content in it.
     */
    protected static final IOException EMPTY_JSON_EXCEPTION = new IOException("json is null or empty");

    protected Gson gson;
    protected Type modelClass;

    public BaseRxRequestCallback(Gson gson, Type modelClass) {
        this.gson = gson;
        this.modelClass = modelClass;
    }

    protected abstract void onError(Throwable e);

    protected abstract void onNext(T model);

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        onError(e);
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        if (response.isSuccessful()) {
            // Returning true here skips parsing and closing entirely, so an override that returns
            // true owns the response body and closes it.
            if (processSuccessfulResponse(response)) {
                return;
            }
            try {
                T responseModel = parseModel(response.body());
                if (responseModel != null) {
                    onNext(responseModel);
                } else {
                    onFailure(call, EMPTY_JSON_EXCEPTION);
                }
            } catch (JsonSyntaxException | IOException e) {
                // The wrapper carries only the cause's toString text (its class name and message),
                // not the cause object itself.
                onFailure(call, new IOException(e.toString()));
            } finally {
                // A byte stream model is the subscriber's to read and close; every other model is
                // read by now, so the response is closed.
                if (!modelClass.equals(InputStream.class)) {
                    Util.closeQuietly(response);
                }
            }
        } else {
            Util.closeQuietly(response);
            // A non-2xx reply surfaces as a ResponseException that carries the HTTP status code
            // and reason text.
            onFailure(call, new ResponseException(response.code(), response.message()));
        }
    }


    /**
     * Hook that runs before parsing; the default false lets every successful response reach
     * parseModel.
     */
    protected boolean processSuccessfulResponse(@NonNull Response response) {
        return false;
    }

    @Nullable
    protected T parseModel(@Nullable ResponseBody body) throws IOException, JsonSyntaxException {
        if (body == null) {
            return null;
        } else if (modelClass.equals(InputStream.class)) {
            return (T) body.byteStream();
        } else if (modelClass.equals(String.class)) {
            return (T) body.string();
        }
        String jsonStr = body.string();
        //inside ONLY videoModel
        Object videoModel = ZRecordingModelConverter.fromJson(jsonStr, modelClass);
        // The converter returns null for any type other than VideoModel and for JSON without a
        // video key, so those cases fall through to plain Gson.
        if (videoModel == null) {
            return gson.fromJson(jsonStr, modelClass);
        }
        return (T) videoModel;
    }

}
