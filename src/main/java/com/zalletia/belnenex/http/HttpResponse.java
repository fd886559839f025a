/*
 * Holds the parts of an HTTP response until they are written out: a status code that starts at
 * 200, a version of "1.1", a mutable header map, and a body stream with its length. A body given
 * as bytes is wrapped in a stream and its length is taken from the array, while a stream body
 * needs its length passed with it. The Date header value comes from one GMT formatter shared by
 * all instances.
 */
package com.zalletia.belnenex.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpResponse {
    /**
     * Shared by every instance. SimpleDateFormat keeps internal state while it formats, so
     * getDateHeader locks on it. The static block sets its zone to GMT so the literal 'GMT' suffix
     * matches the time shown.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    private InputStream body;
    private int statusCode = 200;
    private String version = "1.1";
    private final Map<String, String> headers = new HashMap<>();
    /**
     * Stays 0 until a body is set, so a response with no body reports length 0.
     */
    private long contentLength = 0;

    public HttpResponse(){
    }

    public HttpResponse(int statusCode){
        this.statusCode = statusCode;
    }

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public InputStream getBody() {
        return body;
    }

    public void setStatusCode(int statusCode){
        this.statusCode = statusCode;
    }

    public void setBody(InputStream body, long contentLength) {
        this.body = body;
        this.contentLength = contentLength;
    }

    public void setContentType(String contentType) {
        headers.put("Content-Type", contentType);
    }

    public void setHeader(String key, String value){
        headers.put(key, value);
    }

    /**
     * A null array is ignored, so any earlier body and length stay in place.
     */
    public void setBody(byte[] body){
        if (body != null){
            this.body = new ByteArrayInputStream(body);
            this.contentLength = body.length;
        }
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getDateHeader() {
        // The lock keeps two threads from formatting with the shared formatter at the same time.
        synchronized (dateFormat) {
            return dateFormat.format(new Date());
        }
    }

    public Map<String, String> getHeaders() {
        // Returns the live map, so a caller's changes to it show up in this response.
        return headers;
    }

    public String getVersion() {
        return version;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
