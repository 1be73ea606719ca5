/*
 * Performs a ByteBench HTTP request with HttpURLConnection: it joins the configured base URL with
 * the request path, copies headers, optionally streams a body, records the status code into the
 * response object and returns the whole reply body as an in-memory buffer. Any failure yields
 * null, with details logged only when SDKByteBench's sandbox flag, set during its Init, is true.
 * File downloads are not performed, and that call reports false.
 */
package com.weltara.sdk.bytebench;

import android.util.Log;

import com.evnoza.network.ByteBenchRequest;
import com.evnoza.network.ByteBenchResponse;
import com.evnoza.network.IByteBenchNetWorker;
import com.evnoza.port.ByteBench;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * ByteBench网络请求的实现
 */
public class ByteBenchNetWorkImp implements IByteBenchNetWorker {
    private static final String TAG = "ByteBenchNetWorkImp";

    @Override
    public ByteArrayOutputStream execute(ByteBenchRequest request, ByteBenchResponse response) throws IOException {
        // Plain string concatenation adds no slash, so either the base URL or the request path
        // must supply it.
        String url = ByteBench.getConfiguration().getBaseUrl() + request.mUrl;
        HttpURLConnection connection = null;
        ByteArrayOutputStream outputStream = null;
        OutputStream os = null;
        InputStream inputStream = null;
        try {
            URL httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl.openConnection();

            Map<String, String> headers = request.mHeaders;
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // method 1 sends the request body
            if (request.mHttpMethod == 1) {
                connection.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size, so the body is streamed
                // without a Content-Length header.
                connection.setChunkedStreamingMode(0);
                os = connection.getOutputStream();
                os.write(request.mRequestBody.getBytes(Charset.defaultCharset()));
            }
            // The status code is stored before the body is read, so it stays set even when
            // getInputStream below throws for an error status and null is returned.
            response.mHttpCode = connection.getResponseCode();
            inputStream = connection.getInputStream();
            outputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, length);
            }
        } catch (Exception e) {
            // Discarding a partly filled buffer means callers see null for any failure, never a
            // truncated body.
            outputStream = null;
            if (SDKByteBench.sandbox) {
                Log.e(TAG, "execute, Exception: " + e.toString());
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    if (SDKByteBench.sandbox) {
                        e.printStackTrace();
                    }
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    if (SDKByteBench.sandbox) {
                        e.printStackTrace();
                    }
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return outputStream;
    }

    @Override
    public boolean downloadFile(String url, String path, String filename) {
        return false;
    }
}
