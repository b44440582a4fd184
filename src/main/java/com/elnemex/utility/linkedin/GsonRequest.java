/*
 * Wraps a Volley request so that its response body is decoded by Gson into the type given at
 * construction. Both outcomes reach one GsonCallbackResponse, together with the request URL and a
 * caller-chosen tag. Callers add headers, form params or a raw body string before queueing, and
 * Volley later reads them through getHeaders, getParams and getBody. parseNetworkResponse turns
 * the bytes into the object, or into a ParseError that goes to the same listener's onError. A type
 * equal to LinkedinUserV2.class gets LinkedinUserDeserializer; every other type uses Gson's
 * default field mapping.
 */
package com.elnemex.utility.linkedin;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.elnemex.utility.PLog;
import com.elnemex.utility.linkedin.model.LinkedinUserV2;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GsonRequest<T> extends Request<T> {
    private GsonCallbackResponse listener;
    private String tag = "";
    private Map<String, String> headers = new HashMap<>();
    private Map<String, String> params = new HashMap<>();
    private Gson gson;
    private Type typeToken;
    private String body;
    private boolean jsonBody = false;

    /**
     * The error listener passed to super captures the constructor parameter, so network errors and
     * parse errors alike reach listener.onError with this url and tag.
     */
    public GsonRequest(int method, final String url, final GsonCallbackResponse listener, Type typeToken, String tag) {
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error, url, tag);
            }
        });
        this.listener = listener;
        this.tag = tag;
        this.typeToken = typeToken;
        // Every request starts with a 30-second timeout, so 30 becomes 30000 ms. Callers may
        // replace it afterwards, as sharePost does with 60.
        this.setTimeout(30);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // The check is by identity, so it matches only when the Type passed is the LinkedinUserV2
        // Class object itself.
        if (typeToken == LinkedinUserV2.class) {
            gsonBuilder.registerTypeAdapter(LinkedinUserV2.class, new LinkedinUserDeserializer());
        }
        gson = gsonBuilder.create();
    }

    public void setTimeout(int seconds) {
        this.setRetryPolicy(
                new DefaultRetryPolicy(
                        (int) TimeUnit.SECONDS.toMillis(seconds),
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
    }

    public void addHeader(String key, String value) {
        this.headers.put(key, value);
    }

    public void addParams(String key, String value) {
        this.params.put(key, value);
    }

    /**
     * Form encoding is the default; setJsonBody(true) switches the header to JSON for a body set
     * through addBody.
     */
    public String getBodyContentType() {
        if (!jsonBody) {
            return "application/x-www-form-urlencoded; charset=UTF-8";
        } else {
            return "application/json";
        }
    }
    public void setJsonBody(boolean jsonBody) {
        this.jsonBody = jsonBody;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        if (params == null) {
            return super.getParams();
        } else {
            return params;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (headers == null) {
            return super.getHeaders();
        } else {
            return headers;
        }
    }

    /**
     * A string set with addBody takes precedence. Otherwise Volley's default builds a form-encoded
     * body from getParams, so key a with value b becomes a=b.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        if (body != null) {
            return body.getBytes();
        } else {
            return super.getBody();
        }
    }

    public void addBody(String body) {
        this.body = body;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (volleyError != null && volleyError.networkResponse != null) {
            PLog.d("error: " + volleyError.networkResponse.statusCode);
        }
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and Volley's parser falls back to
            // ISO-8859-1 when none is named.
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            PLog.d("response json:" + json);
            return Response.success(
                    gson.fromJson(json, typeToken),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // The object is passed on as Object, so each callback checks its type with instanceof
        // before casting.
        listener.onSuccess(response, getUrl(), tag);
    }

    public interface GsonCallbackResponse {
        void onSuccess(Object response, String url, String tag);

        void onError(VolleyError error, String url, String tag);
    }
}
