/*
 * Sends a single JSON POST and keeps the body of a 200 answer. The response is instance state, set
 * only on success, so each request needs its own instance. connect returns false on a non-200
 * status or an I/O error and leaves response unchanged, which is null for a fresh instance.
 */
package com.velsavex.statistics.utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Posts one JSON request to the stats server.
 */
public class HttpConnection {
    private static String TAG = "HttpConnection";
    private String response;

    /**
     * Posts the params as a JSON object with the given headers. True only when the server answers
     * HTTP 200; then its answer is kept for getResponse.
     */
    public boolean connect(String url, Map<String, Object> params, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            byte[] body = new JSONObject(params).toString().getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Declaring the exact byte length lets the body stream with a Content-Length header,
            // not buffered or chunked.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json");
            // Caller headers are set after Content-Type, so a caller's own Content-Type replaces
            // it.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int code = connection.getResponseCode();
            LogUtils.d(TAG, "POST " + url + " answered " + code);
            // Statuses such as 201 or 204 also count as failure, and the answer body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads to the end of the stream in 4 KB chunks and holds the whole answer in memory.
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            response = answer.toString("UTF-8");
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "POST " + url + " failed: " + e);
            return false;
        } finally {
            // Runs on every return path after the connection was opened, including the failure
            // paths. If the URL could not be opened, there is nothing to release.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The body of the last answer with HTTP 200. */
    public String getResponse() {
        return response;
    }
}
