/*
 * Stand-in for the VK SDK's API manager (an AAR no registry here serves; VK's sign-in is not
 * rebuilt, so the manager is made with the signed-in user's access token). execute calls the
 * method over HTTP, GET <host>/method/<method>?<args>&v=<version>&access_token=<token>, and hands
 * the answer to the parser; an answer naming an "error" throws it, as the SDK does. The API host
 * is the system property vk.api.url, https://api.vk.com by default.
 */
package com.vk.api.sdk;

import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class VKApiManager {
    private final String accessToken;

    public VKApiManager(String accessToken) {
        this.accessToken = accessToken;
    }

    public <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser) throws Exception {
        Uri.Builder url = Uri.parse(System.getProperty("vk.api.url", "https://api.vk.com")).buildUpon()
                .appendPath("method").appendPath(call.method);
        for (Map.Entry<String, String> arg : call.args.entrySet()) {
            url.appendQueryParameter(arg.getKey(), arg.getValue());
        }
        url.appendQueryParameter("v", call.version).appendQueryParameter("access_token", accessToken);
        HttpURLConnection connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(body);
            if (json.has("error")) {
                throw new IllegalStateException("VK API error: " + json.get("error"));
            }
            return parser.parse(body);
        } finally {
            connection.disconnect();
        }
    }
}
