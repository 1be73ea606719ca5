/*
 * Stand-in for the Facebook SDK's GraphRequest (an AAR no registry here serves). executeAsync
 * makes the Graph API call over HTTP on a thread of its own: GET and DELETE with the parameters
 * and the access token in the query, POST with them as a form; the callback gets the JSON answer
 * or the error the Graph API names ({"error":{"message":...}}) on the main thread.
 * The Graph API host is the system property facebook.graph.url, https://graph.facebook.com by
 * default.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public void executeAsync() {
        new Thread(() -> {
            GraphResponse response = execute();
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
            }
        }, "GraphRequest").start();
    }

    private GraphResponse execute() {
        Uri.Builder query = new Uri.Builder();
        for (String key : parameters.keySet()) {
            query.appendQueryParameter(key, String.valueOf(parameters.get(key)));
        }
        if (accessToken != null) {
            query.appendQueryParameter("access_token", accessToken.getToken());
        }
        String form = query.build().getEncodedQuery();
        String url = System.getProperty("facebook.graph.url", "https://graph.facebook.com") + "/" + graphPath.replaceFirst("^/", "");
        try {
            boolean post = httpMethod == HttpMethod.POST;
            HttpURLConnection connection = (HttpURLConnection) new URL(post || form == null ? url : url + "?" + form).openConnection();
            connection.setRequestMethod(httpMethod.name());
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write((form != null ? form : "").getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(body);
                }
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            if (json.has("error")) {
                JSONObject error = json.optJSONObject("error");
                return new GraphResponse(null, new FacebookRequestError(error != null ? error.optString("message") : json.optString("error")));
            }
            return status < 400 ? new GraphResponse(json, null) : new GraphResponse(null, new FacebookRequestError("HTTP " + status));
        } catch (Exception e) {
            return new GraphResponse(null, new FacebookRequestError(e.toString()));
        }
    }
}
