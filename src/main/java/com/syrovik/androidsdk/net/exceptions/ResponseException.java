/*
 * IOException that carries the HTTP status code and reason text of a non-2xx reply.
 */
package com.syrovik.androidsdk.net.exceptions;

import androidx.annotation.NonNull;

import java.io.IOException;

public class ResponseException extends IOException {
    private String message;
    private int statusCode;

    public ResponseException(int statusCode, String message) {
        this.statusCode = statusCode;
        // The superclass gets no message, so getMessage is overridden to return this field
        // instead.
        this.message = message;
    }

    @Override
    @NonNull
    public String toString() {
        // For status 404 with message Not Found, this gives Code:404 Message:Not Found.
        return "Code:" + statusCode + " Message:" + message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * @deprecated Use getMessage instead
     */
    @Deprecated
    public String getResponse() {
        return message;
    }

    /**
     * @deprecated Use setMessage instead
     */
    @Deprecated
    public void setResponse(String message) {
        this.message = message;
    }
}
