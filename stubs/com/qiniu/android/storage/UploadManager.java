/*
 * Stand-in for the Qiniu Android SDK's UploadManager (an Android library no registry here serves).
 * put sends the file to the upload host as Qiniu's form upload does: a multipart POST with the
 * token, the key and the file, written a configured piece (chunkSize) at a time on a thread of
 * its own through OkHttp, with the progress after each piece and the cancellation signal asked before it. The
 * server's answer ends the upload: its JSON body, its X-Reqid, an "error" it names. The SDK's
 * block upload of large files is not rebuilt; every file goes as one form. Callbacks run on the
 * main thread, as the SDK calls them.
 * The upload host is the system property qiniu.upload.url, https://up.qiniup.com by default.
 */
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public final class UploadManager {
    private final Configuration config;
    private final Handler main = new Handler(Looper.getMainLooper());

    public UploadManager(Configuration config) {
        this.config = config;
    }

    public void put(String filePath, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        String host = System.getProperty("qiniu.upload.url", "https://up.qiniup.com");
        File file = new File(filePath);
        if (!file.isFile()) {
            done(handler, key, new ResponseInfo(ResponseInfo.FileError, null, host, "file not exist: " + filePath), null);
        } else {
            new Thread(() -> upload(host, file, key, token, handler, options), "qiniu-upload").start();
        }
    }

    private void upload(String host, File file, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        UpCancellationSignal cancel = options != null ? options.cancellationSignal : null;
        String boundary = UUID.randomUUID().toString();
        Map<String, String> fields = new LinkedHashMap<>();
        if (options != null && options.params != null) {
            fields.putAll(options.params);
        }
        fields.put("token", token);
        if (key != null) {
            fields.put("key", key);
        }
        StringBuilder head = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field.getKey())
                    .append("\"\r\n\r\n").append(field.getValue()).append("\r\n");
        }
        String mime = options != null && options.mimeType != null ? options.mimeType : "application/octet-stream";
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(file.getName()).append("\"\r\nContent-Type: ").append(mime).append("\r\n\r\n");
        byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        UpProgressHandler progress = options != null ? options.progressHandler : null;
        RequestBody form = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("multipart/form-data; boundary=" + boundary);
            }

            @Override
            public long contentLength() {
                return start.length + file.length() + end.length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(start);
                try (InputStream in = new FileInputStream(file)) {
                    byte[] piece = new byte[Math.max(1, config.chunkSize)];
                    long sent = 0;
                    int n;
                    while (true) {
                        if (cancel != null && cancel.isCancelled()) {
                            throw new CancellationException();
                        }
                        if ((n = in.read(piece)) <= 0) {
                            break;
                        }
                        sink.write(piece, 0, n);
                        sink.flush();
                        sent += n;
                        if (progress != null) {
                            double percent = (double) sent / file.length();
                            main.post(() -> progress.progress(key, percent));
                        }
                    }
                }
                sink.write(end);
            }
        };
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(config.responseTimeout, TimeUnit.SECONDS)
                .build();
        try (Response response = client.newCall(new Request.Builder().url(host).post(form).build()).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            JSONObject json = null;
            try {
                json = new JSONObject(text);
            } catch (Exception notJson) {
                // An answer that is not JSON carries no result.
            }
            int status = response.code();
            String error = json != null && json.has("error") ? json.optString("error")
                    : status != 200 ? "status " + status : json == null ? "bad response: " + text : null;
            done(handler, key, new ResponseInfo(status, response.header("X-Reqid"), host, error), json);
        } catch (Exception e) {
            boolean cancelled = e instanceof CancellationException || e.getCause() instanceof CancellationException;
            done(handler, key, cancelled ? new ResponseInfo(ResponseInfo.Cancelled, null, host, "cancelled by user")
                    : new ResponseInfo(ResponseInfo.NetworkError, null, host, e.toString()), null);
        }
    }

    private void done(UpCompletionHandler handler, String key, ResponseInfo info, JSONObject response) {
        main.post(() -> handler.complete(key, info, response));
    }
}
