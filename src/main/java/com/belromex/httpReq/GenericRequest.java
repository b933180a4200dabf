/*
 * Sends a Volley request whose body is a string, either given or made by serializing an object
 * with Gson, and turns the response body into T with Gson. Every public constructor ends in one of
 * two private ones. Each of those records either a Class<T> or a reflective Type and leaves the
 * other null, and parseNetworkResponse uses whichever is set. Headers given at construction
 * replace Volley's defaults, while null headers fall back to them. With headersOnly set, the
 * response body is ignored and a 2xx status gives a success carrying null.
 */
package com.belromex.httpReq;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GenericRequest<T> extends JsonRequest<T> {

        private static final String logTag = GenericRequest.class.getSimpleName();

        /**
         * Sent as the request's whole header map. Null means Volley's default headers are used
         * instead, which is what the copy constructor sets.
         */
        private final Map<String, String> headers;
        private final Gson gson;
        /**
         * The private constructors set only one of type and clazz. Type serves generic targets
         * such as a list of some class, which a Class object cannot describe.
         */
        private final Type type;
        private final Class<T> clazz;
        /**
         * Not final, because the constructors that take this flag assign it after delegating. The
         * delegated constructors leave it false.
         */
        private boolean headersOnly = false;

        public GenericRequest(String url, Class<T> clazz, Response.Listener<T> listener,
                                            Response.ErrorListener errorListener, Map<String, String> headers) {
            // GET defaults to an empty body string, and the given headers replace Volley's
            // defaults.
            this(Method.GET, clazz, url, "", listener, errorListener, headers);
        }

        public GenericRequest(String url, Type type, Response.Listener<T> listener,
                              Response.ErrorListener errorListener, Map<String, String> headers) {
            this(Method.GET, type, url, "", listener, errorListener, headers);
        }

        public GenericRequest(String url, Class<T> clazz, Response.Listener<T> listener,
                                            Response.ErrorListener errorListener) {
            // Goes through the overload that takes a method, which supplies an empty header map,
            // so no extra headers are sent.
            this(Method.GET, url, clazz, "", listener, errorListener);
        }
        public GenericRequest(String url, Type type, Response.Listener<T> listener,
                              Response.ErrorListener errorListener) {
            this(Method.GET, url, type, "", listener, errorListener);
        }

        public GenericRequest(int method, String url, Class<T> clazz, String body, Response.Listener<T> listener,
                                            Response.ErrorListener errorListener, Map<String, String> headers) {
            this(method, clazz, url, body, listener, errorListener, headers);
        }

        /**
         * Takes no body argument and always sends an empty body string, unlike the other Type
         * overloads that take a method.
         */
        public GenericRequest(int method, String url, Type type, Response.Listener<T> listener,
                              Response.ErrorListener errorListener, Map<String, String> headers) {
            this(method, type, url, "", listener, errorListener, headers);
        }

        public GenericRequest(int method, String url, Class<T> clazz, String body, Response.Listener<T> listener,
                                            Response.ErrorListener errorListener) {
            this(method, clazz, url, body, listener, errorListener, new HashMap<String, String>());
        }

        public GenericRequest(int method, String url, Type type, String body, Response.Listener<T> listener,
                              Response.ErrorListener errorListener) {
            this(method, type, url, body, listener, errorListener, new HashMap<String, String>());
        }

        public GenericRequest(int method, String url, Class<T> clazz, Object body, Response.Listener<T> listener,
                                            Response.ErrorListener errorListener) {
            // Gson serializes the body object here, once, so later changes to that object are not
            // sent. A null body becomes the JSON text null.
            this( method,  clazz,  url, new Gson().toJson(body), listener, errorListener, new HashMap<String, String>());
        }

        public GenericRequest(int method, String url, Class<T> clazz, Object body, Response.Listener<T> listener,
                                            Response.ErrorListener errorListener, boolean headersOnly) {
            this( method,  clazz,  url, new Gson().toJson(body), listener, errorListener, new HashMap<String, String>());

            // Set after delegation because the this(...) call must come first in a constructor.
            this.headersOnly = headersOnly;
        }


        public GenericRequest(int method, String url, Class<T> clazz, Object body, Response.Listener<T> listener,
                                            Response.ErrorListener errorListener, Map<String, String> headers) {
            this( method,  clazz,  url, new Gson().toJson(body), listener, errorListener, headers);
        }

        public GenericRequest(int method, String url, Class<T> clazz, Object body, Response.Listener<T> listener,
                              Response.ErrorListener errorListener, Map<String, String> headers, boolean headersOnly) {
            this( method,  clazz,  url, new Gson().toJson(body), listener, errorListener, headers);
            this.headersOnly = headersOnly;
        }

        public GenericRequest(int method, String url, Class<T> clazz, String body, Response.Listener<T> listener,
                                            Response.ErrorListener errorListener, boolean headersOnly) {
            this( method,  clazz,  url, body, listener, errorListener, new HashMap<String, String>());
            this.headersOnly = headersOnly;
        }
        public GenericRequest(int method, String url, Type type, Object body, Response.Listener<T> listener,
                                            Response.ErrorListener errorListener, Map<String, String> headers) {
            // Type-based overload that serializes an object body, for replies whose target type is
            // generic.
            this( method,  type,  url, new Gson().toJson(body), listener, errorListener, headers);
        }

        /**
         * Copies method, URL, body, error listener, clazz and type from another request, with a new
         * listener. Headers are not copied.
         */
        public GenericRequest(GenericRequest<T> request, Response.Listener<T> listener) {
            // The source request's body bytes are turned back into a string so the superclass can
            // store and re-encode it. The headersOnly flag is not copied and starts false.
            super(request.getMethod(), request.getUrl(), new String(request.getBody()), listener, request.getErrorListener());
            this.headers = null;
            this.gson = new Gson();
            this.clazz = request.getClazz();
            // Read directly from the field because type has no getter.
            this.type = request.type;
        }

        private GenericRequest(int method, Class<T> clazz, String url, String body, Response.Listener<T> listener,
                               Response.ErrorListener errorListener, Map<String, String> headers) {
            // The superclass keeps the body string and encodes it when Volley asks for the body
            // bytes.
            super(method, url, body, listener, errorListener);
            this.gson = new Gson();
            this.clazz = clazz;
            this.type = null;
            this.headers = headers;
            init();
        }

        private GenericRequest(int method, Type type, String url, String body, Response.Listener<T> listener,
                               Response.ErrorListener errorListener, Map<String, String> headers) {
            super(method, url, body, listener, errorListener);
            this.gson = new Gson();
            this.type = type;
            this.clazz = null;
            this.headers = headers;
            init();
        }


        private void init() {}

        public Class<T> getClazz() {
            return clazz;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // A null map defers to the superclass's headers rather than sending none.
            return headers != null ? headers : super.getHeaders();
        }

        @Override
        public void deliverError(VolleyError error) {
            super.deliverError(error);
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            // Used when the caller only needs to know the call succeeded. A status such as 204
            // gives a success with a null result, which the listener must accept.
            if (this.headersOnly) {
                // Not sending any data, just headers:
                if (response.statusCode >= 200 && response.statusCode <= 299) {
                    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                }
                else return null;
            }
            try {
                // The charset comes from the Content-Type header, with JSON's UTF-8 when none is
                // given.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

                Log.d(logTag, json);
                // When clazz is null the Type path is taken. For Object.class, Gson builds its
                // generic maps, lists, strings and numbers. Cache headers are parsed so Volley can
                // cache the response by the server's rules.
                return Response.success(
                        (clazz == null) ? gson.fromJson(json, type) : gson.fromJson(json, clazz),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                // Both failures become a ParseError, so they reach the error listener rather than
                // the success listener.
                return Response.error(new ParseError(e));
            } catch (JsonSyntaxException e) {
                return Response.error(new ParseError(e));
            }
        }

    }
