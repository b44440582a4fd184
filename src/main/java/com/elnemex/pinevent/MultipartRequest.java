/*
 * Volley request that uploads one image file as a multipart/form-data POST and adds a few values
 * from the headers map as extra form parts. The constructor builds the multipart entity once.
 * getBodyContentType and getBody both read that entity, so the boundary in the content type
 * matches the body written. The server reply is turned into a String and passed to the listener.
 */
package com.elnemex.pinevent;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.elnemex.utility.PLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * MultiPart
 */
public class MultipartRequest extends Request {

    /**
     * Built once in the constructor, so every call to getBody writes the same parts with the same
     * boundary.
     */
    private HttpEntity mHttpEntity;

    /**
     * Form field name of the image part.
     */
    private static final String KEY_PICTURE = "picture";

    private final Gson gson;
    private final Class mClass;
    private Response.Listener mListener;
    private Map<String, String> mHeaders;
    private String url;

    /**
     * headers must be non-null and assigned before buildMultipartEntity runs, because that method
     * reads the receiver, uid, token, type and tw_url keys from it.
     */
    public MultipartRequest(String url, File file, Class cls, Map<String, String> headers, Response.Listener listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        mHeaders = headers;
        mClass = cls;
        this.url =url;
        mListener = listener;
        gson = new Gson();
        mHttpEntity = buildMultipartEntity(file);
    }


    /**
     * Same as the File constructor, but takes a path that is wrapped in a File.
     */
    public MultipartRequest(String url, String userimage, Class cls, Map<String, String> headers, Response.Listener listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);

        mHeaders = headers;
        mClass = cls;

        mListener = listener;
        gson = new Gson();
        mHttpEntity = buildMultipartEntity(userimage);
    }


    private HttpEntity buildMultipartEntity(String imageFilePath) {
        return buildMultipartEntity(new File(imageFilePath));
    }

    private HttpEntity buildMultipartEntity(File file) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        String fileName = file.getName();
        // The image part is always labelled image/jpeg whatever the file's extension, and the
        // file's own name is sent as the part's file name.
        builder.addBinaryBody(KEY_PICTURE, file, ContentType.create("image/jpeg"), fileName);

        // Each of these five keys becomes a part only when present. Values are encoded with
        // String.getBytes(), which uses the platform default charset.
        if (mHeaders.get("receiver")!=null)
            builder.addBinaryBody("receiver",mHeaders.get("receiver").getBytes());

        if (mHeaders.get("uid")!=null)
            builder.addBinaryBody("uid",mHeaders.get("uid").getBytes());

        if (mHeaders.get("token")!=null)
            builder.addBinaryBody("token",mHeaders.get("token").getBytes());

        if (mHeaders.get("type")!=null)
            builder.addBinaryBody("type",mHeaders.get("type").getBytes());

        if (mHeaders.get("tw_url")!=null)
            builder.addBinaryBody("tw_url",mHeaders.get("tw_url").getBytes());

        // Logs the token only as "***" or null, never its value.
        PLog.d("buildMultipartEntity-  "+url+" -  receiver:"+mHeaders.get("receiver")+", uid: "+mHeaders.get("uid")+", token: "+(mHeaders.get("token")!=null ? "***" : null));
        return builder.build();
    }

    /**
     * The same map serves as the HTTP headers and as the source of the form fields above, so a
     * value such as token is sent both ways. A null map falls back to Volley's default headers.
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (mHeaders == null) {
            return super.getHeaders();
        } else {
            return mHeaders;
        }
    }

    @Override
    public String getBodyContentType() {
        // The entity's content type carries the generated boundary that separates the parts in
        // getBody.
        return mHttpEntity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            mHttpEntity.writeTo(bos);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        // Decodes the bytes with the platform default charset; response headers are not used.
        return Response.success(new String(response.data), getCacheEntry());
    }

    @Override
    protected void deliverResponse(Object object) {
        mListener.onResponse(object);
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }
}
