/*
 * Sends name-value pairs to the backend over HttpURLConnection and parses the answer body as one
 * JSON object. get and post both go through fetch, which builds the URL-encoded form and puts it
 * in the query string for GET or in the request body for POST. The answer is read from the input
 * stream below status 400 and from the error stream from 400 up. serverURL is static state shared
 * by every call, so setServerURL must run before the first request.
 */
package com.fenvevel.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP to the chat backend: form-encoded parameters in, a JSON object out. Call it off the main
 * thread. An error answer of the backend becomes a {@link KESNetworkException}; a failed
 * connection stays an IOException.
 */
public class DataFetcher {

    public static class KESError {
        public int code;
        public String message;
    }

    public static class KESNetworkException extends Exception {
        public final KESError error = new KESError();

        public KESNetworkException(int code, String message) {
            super(message);
            error.code = code;
            error.message = message;
        }

        /**
         * The backend's text for the error.
         */
        public String getError() {
            return error.message;
        }
    }

    /**
     * Prefix of every request URL; fetch appends path to it without adding a separator.
     */
    private static String serverURL;

    public static void setServerURL(String url) {
        serverURL = url;
    }

    /**
     * params are name, value pairs; a name may repeat, a null value is left out.
     */
    public static JSONObject get(String path, String... params) throws KESNetworkException, IOException {
        return fetch(false, path, params);
    }

    public static JSONObject post(String path, String... params) throws KESNetworkException, IOException {
        return fetch(true, path, params);
    }

    private static JSONObject fetch(boolean post, String path, String[] params) throws KESNetworkException, IOException {
        StringBuilder form = new StringBuilder();
        // Walks the pairs two at a time: get("user", "token", "a b", "x", null) gives the form
        // token=a+b, since the null-valued pair is skipped and URLEncoder turns the space into a
        // plus.
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] == null) continue;
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        String url = serverURL + path + (!post && form.length() > 0 ? "?" + form : "");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            JSONObject answer = new JSONObject(read(status < 400 ? connection.getInputStream() : connection.getErrorStream()));
            // An error answer must still be a JSON object. Its code field wins over the HTTP
            // status: a 401 with {"error":"Bad token"} gives code 401 and that text, and a missing
            // error field gives an empty message.
            if (status >= 400) throw new KESNetworkException(answer.optInt("code", status), answer.optString("error"));
            return answer;
        } catch (JSONException e) {
            // A body that does not parse, on success or on error, is reported as an IOException
            // naming the path.
            throw new IOException("Unreadable answer from " + path, e);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
