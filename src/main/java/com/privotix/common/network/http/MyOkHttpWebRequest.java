/*
 * Sends one HTTP request per begin() through OkHttp's asynchronous API. Setters collect the
 * method, headers, content type and the client's timeouts and redirect policy, and begin() builds
 * the request from them. A POST body comes from the callback's input stream: a JSON content type
 * reads it whole into a string, and any other type streams it while OkHttp sends. The response
 * status and message go into an IWebResponse passed to the callback's onResult, and the body is
 * copied into an output stream the callback picks by status code. end() cancels and clears the
 * call so the object can run another request.
 */
package com.privotix.common.network.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

class MyOkHttpWebRequest implements IWebRequest {
    private static final String TAG = "MyOkHttpWebRequest";

    /**
     * Gates only the debug and warning logs; errors at Log.e outside an mLoggable check are always
     * written.
     */
    private boolean mLoggable;
    private String mTag;
    private String mUrl;
    /**
     * Chunk size in bytes for every stream copy; it is read each time a buffer is allocated, so a
     * later change affects later copies.
     */
    private int mBufferSize;
    private String mMethod;
    private boolean mUseCaches;
    private String mContentType;
    private long mContentLengthLong;
    private HashMap<String, String> mHeaders;
    /**
     * Collects client options until the first begin(), which builds mClient from it once and
     * reuses that client afterwards.
     */
    private OkHttpClient.Builder mBuilder;
    private OkHttpClient mClient;
    /**
     * Non-null while a request is outstanding; begin() returns early while it is set, and end()
     * clears it.
     */
    private Call mCall;
    /**
     * Listener for the running request, read by the body writer and the response callbacks; end()
     * sets it to null.
     */
    private IAsyncCallback mCallback;

    /**
     * The tag is appended to the class tag, so "Upload" gives the log tag
     * "MyOkHttpWebRequestUpload", and null or "" gives the class tag alone.
     */
    public MyOkHttpWebRequest(final String tag, final String url) {
        mLoggable = false;
        mTag = TAG + (tag == null ? "" : tag);
        mUrl = "";
        // Default buffer of 4096 bytes.
        mBufferSize = 1024 * 4;
        mMethod = "GET";
        mUseCaches = false;
        mContentType = "";
        mContentLengthLong = 0L;
        mHeaders = new HashMap<>();
        mBuilder = null;
        mClient = null;
        mCall = null;
        mCallback = null;

        mUrl = url;
        mBuilder = new OkHttpClient.Builder();
    }

    public MyOkHttpWebRequest(final String url) {
        this("", url);
    }

    @Override
    public void setLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    @Override
    public void setBufferSize(int bufferSize) {
        // Zero or negative sizes are rejected with an error log and the old size kept, since a
        // zero-length buffer could never make progress in the read loops.
        if (bufferSize <= 0) {
            Log.e(mTag, "setBufferSize, value: " + bufferSize + " <= 0, current: " + mBufferSize);
            return;
        }

        if (mLoggable) {
            Log.d(mTag, "setBufferSize: " + bufferSize);
        }
        mBufferSize = bufferSize;
    }

    @Override
    public void setMethod(String method) {
        if (mLoggable) {
            Log.d(mTag, "setMethod: " + method);
        }
        // A null method is ignored; any other value is upper-cased, so "post" becomes "POST" and
        // matches the exact check in begin(). An empty string is stored and then rejected by
        // begin().
        if (method != null) {
            mMethod = method.toUpperCase();
        }
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        if (mLoggable) {
            Log.d(mTag, "setUseCaches: " + useCaches);
        }
        mUseCaches = useCaches;
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        if (mLoggable) {
            Log.d(mTag, "setInstanceFollowRedirects: " + followRedirects);
        }
        // Goes into the client builder, so it only takes effect if called before the first begin()
        // builds mClient.
        mBuilder.followRedirects(followRedirects);
    }

    @Override
    public void setContentType(String type) {
        if (mLoggable) {
            Log.d(mTag, "setContentType: " + type);
        }
        // Used both to pick the JSON path in begin() (case-insensitive substring match) and as the
        // media type of the POST body.
        mContentType = type;
    }

    @Override
    public void setContentLengthLong(long length) {
        if (mLoggable) {
            Log.d(mTag, "setContentLengthLong: " + length);
        }
        mContentLengthLong = length;
    }

    @Override
    public void addHeader(final String key, final String value) {
        if (mLoggable) {
            Log.d(mTag, "addHeader, key: " + key + ", value: " + value);
        }
        // Keys are held in a HashMap, so a repeated key replaces the earlier value, and headers
        // reach the request in no fixed order; null keys or values are kept here but skipped in
        // begin().
        mHeaders.put(key, value);
    }

    @Override
    public void setConnectTimeoutMS(int connectTimeoutMS) {
        if (mLoggable) {
            Log.d(mTag, "setConnectTimeoutMS: " + connectTimeoutMS);
        }
        // Like the other timeouts, this changes only the builder and is ignored if mClient was
        // already built by an earlier begin().
        mBuilder.connectTimeout(connectTimeoutMS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void setReadTimeoutMS(int readTimeoutMS) {
        if (mLoggable) {
            Log.d(mTag, "setReadTimeoutMS: " + readTimeoutMS);
        }
        mBuilder.readTimeout(readTimeoutMS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void setWriteTimeoutMS(int writeTimeoutMS) {
        if (mLoggable) {
            Log.d(mTag, "setWriteTimeoutMS: " + writeTimeoutMS);
        }
        mBuilder.writeTimeout(writeTimeoutMS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void begin(IAsyncCallback callback) {
        // The client is built on the first call only, freezing the timeouts and redirect setting
        // from that point on.
        if (mClient == null) {
            mClient = mBuilder.build();
        }

        // A second begin() while a call is outstanding does nothing, and its callback is never
        // invoked.
        if (mCall != null) {
            if (mLoggable) {
                Log.w(mTag, "begin, call...");
            }
            return;
        }

        if (mUrl == null || mUrl.isEmpty()) {
            Log.e(mTag, "begin, url null or empty");
            if (callback != null) {
                // On these early failures the callback gets code -1, with the reason text passed
                // where the callbacks below pass the URL.
                IWebResponse resp = new HttpWebResponse(mTag, "url null or empty");
                resp.setCode(-1);
                callback.onResult(resp);
            }
            return;
        }

        if (mMethod == null || mMethod.isEmpty()) {
            Log.e(mTag, "begin, method null or empty");
            if (callback != null) {
                IWebResponse resp = new HttpWebResponse(mTag, "method null or empty");
                resp.setCode(-1);
                callback.onResult(resp);
            }
            return;
        }

        // Stored before the request is built, because the body writer and the response handlers
        // read mCallback rather than the parameter.
        mCallback = callback;
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(mUrl);
            if (mHeaders != null) {
                for (Map.Entry<String, String> item : mHeaders.entrySet()) {
                    final String key = item.getKey();
                    final String value = item.getValue();
                    if (key == null || value == null) {
                        continue;
                    }
                    builder.addHeader(key, value);
                }
            }

            RequestBody requestBody = null;
            // Only the exact string "POST" gets a body; every other method is built with a null
            // body.
            if (mMethod.contentEquals("POST")) {
                // Matching is case-insensitive and by substring, so "Application/JSON;
                // charset=utf-8" takes this path.
                if (mContentType != null && mContentType.toLowerCase().contains("application/json")) {
                    String content = "";
                    InputStream callbackInput = null;
                    if (mCallback != null) {
                        callbackInput = mCallback.getInputStream();
                    }
                    if (callbackInput != null) {
                        try {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            byte[] buffer = new byte[mBufferSize];
                            // Rewinds the callback's stream to its mark before copying, so reading
                            // starts there rather than at the current position.
                            callbackInput.reset();
                            for (int totalLen = 0; ; ) {
                                int len = callbackInput.read(buffer);
                                if (len == -1) {
                                    break;
                                }
                                bytes.write(buffer, 0, len);
                                if (mLoggable) {
                                    totalLen += len;
                                    Log.d(mTag, "begin, callback input write len: " + len + ", totalLen: " + totalLen);
                                }
                            }
                            bytes.flush();
                            // Decodes with the platform default charset; content is only assigned
                            // after the whole read, so any failure above leaves it as "" and an
                            // empty body is sent.
                            content = bytes.toString();
                            bytes.close();
                        } catch (Throwable tr) {
                            if (mLoggable) {
                                Log.e(mTag, "begin, callback input write Throwable: " + tr.toString());
                            }
                        }
                    }
                    if (mLoggable) {
                        Log.d(mTag, "begin, callback input json length: " + content.length() + ", content: " + content);
                    }
                    requestBody = RequestBody.create(MediaType.parse(mContentType), content);
                } else {
                    // Streams the callback input straight into the request body
                    requestBody = new RequestBody() {
                        @Override
                        public MediaType contentType() {
                            if (mLoggable) {
                                Log.d(mTag, "begin, callback contentType: " + mContentType);
                            }
                            return MediaType.parse(mContentType);
                        }

                        @Override
                        public void writeTo(BufferedSink bufferedSink) throws IOException {
                            InputStream callbackInput = null;
                            if (mCallback != null) {
                                callbackInput = mCallback.getInputStream();
                            }
                            if (callbackInput != null) {
                                try {
                                    byte[] buffer = new byte[mBufferSize];
                                    // Same rewind as the JSON path; if the stream cannot be reset
                                    // the exception is caught below and becomes an IOException.
                                    callbackInput.reset();
                                    while (true) {
                                        int len = callbackInput.read(buffer);
                                        if (len == -1) {
                                            break;
                                        }
                                        bufferedSink.write(buffer, 0, len);
                                    }
                                    bufferedSink.flush();
                                    bufferedSink.close();
                                } catch (Throwable tr) {
                                    // Read or write errors are logged and rethrown, so the request
                                    // fails instead of going out with a partial body.
                                    Log.e(mTag, "begin, callback write to request, Throwable: " + tr.toString());
                                    throw new IOException(tr);
                                } finally {
                                    // The callback's input stream is closed here whether the copy
                                    // succeeded or failed.
                                    if (callbackInput != null) {
                                        try {
                                            callbackInput.close();
                                        } catch (Throwable tr) {
                                            if (mLoggable) {
                                                Log.e(mTag, "begin, callback input close, Throwable: " + tr.toString());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    };
                }
            }
            // OkHttp checks method and body together here, and builder.url() checks the URL above;
            // a value it rejects throws into the outer catch, which reports code -1.
            builder.method(mMethod, requestBody);
            Request request = builder.build();
            mCall = mClient.newCall(request);
            if (mLoggable) {
                Log.d(mTag, "begin, call: " + mCall.toString());
            }
            // The request runs asynchronously; onFailure and onResponse are invoked on an OkHttp
            // worker thread, not the thread that called begin().
            mCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException error) {
                    if (mLoggable) {
                        Log.w(mTag, "begin, onFailure, call: " + call.toString() + ", exception: " + error.toString());
                    }

                    // Transport failures report code -1 with the exception text as the message,
                    // then end() clears the call so begin() can run again.
                    IWebResponse resp = new HttpWebResponse(mTag, mUrl);
                    resp.setCode(-1);
                    resp.setMessage(error.toString());
                    if (mCallback != null) {
                        mCallback.onResult(resp);
                    }
                    end();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (mLoggable) {
                        Log.d(mTag, "begin, onResponse, call: " + call.toString() + ", response: " + response.toString());
                    }

                    // Any HTTP status, including 4xx and 5xx, arrives here with its real code;
                    // only transport and copy errors become -1.
                    int code = response.code();
                    String message = response.message();
                    if (message == null) {
                        message = "";
                    }
                    if (mLoggable) {
                        Log.d(mTag, "begin, code: " + code + ", message: " + message);
                    }
                    IWebResponse resp = new HttpWebResponse(mTag, mUrl);
                    resp.setCode(code);
                    resp.setMessage(message);
                    // Copied to a local so the copy and onResult still reach the listener even if
                    // end() nulls mCallback during the copy.
                    final IAsyncCallback resultCallback = mCallback;
                    if (resultCallback != null) {
                        InputStream requestInput = null;
                        OutputStream callbackOutput = null;
                        try {
                            requestInput = response.body().byteStream();
                            if (requestInput != null) {
                                // The callback chooses a stream per status code; returning null
                                // skips reading the body, and onResult still fires with the code
                                // and message.
                                callbackOutput = resultCallback.getOutputStream(code);
                                if (callbackOutput != null) {
                                    byte[] buffer = new byte[mBufferSize];
                                    while (true) {
                                        int len = requestInput.read(buffer);
                                        if (len == -1) {
                                            break;
                                        }
                                        callbackOutput.write(buffer, 0, len);
                                    }
                                    callbackOutput.flush();
                                    if (mLoggable) {
                                        Log.d(mTag, "begin, code: " + code + ", message: " + message + ", outputStream: " + callbackOutput.toString());
                                    }
                                }
                            }
                        } catch (Throwable tr) {
                            Log.e(mTag, "begin, read from request, Throwable: " + tr.toString());
                            // A body cut short is a failed transport, not the status's answer.
                            resp.setCode(-1);
                            resp.setMessage(tr.toString());
                        } finally {
                            if (callbackOutput != null) {
                                try {
                                    callbackOutput.close();
                                } catch (Throwable tr) {
                                    if (mLoggable) {
                                        Log.e(mTag, "begin, callback output close, Throwable: " + tr.toString());
                                    }
                                }
                            }
                            if (requestInput != null) {
                                try {
                                    requestInput.close();
                                } catch (Throwable tr) {
                                    if (mLoggable) {
                                        Log.e(mTag, "begin, request input close, Throwable: " + tr.toString());
                                    }
                                }
                            }
                        }
                        // onResult fires even when the copy failed, then with code -1 and the
                        // error as its message.
                        resultCallback.onResult(resp);
                    }
                    // Closing the response releases the connection even when the body was never
                    // read.
                    response.close();
                    end();
                }
            });
        } catch (Throwable tr) {
            // Catches errors raised while building or enqueuing, before any OkHttp callback
            // exists, and reports them through the parameter with code -1.
            Log.e(mTag, "begin, Throwable: " + tr.toString());
            if (callback != null) {
                IWebResponse resp = new HttpWebResponse(mTag, "Throwable: " + tr.toString());
                resp.setCode(-1);
                callback.onResult(resp);
            }
        }
    }

    @Override
    public void end() {
        if (mLoggable) {
            Log.d(mTag, "end");
        }
        // Cleared first, so a handler that checks mCallback after this finds no listener and
        // reports nothing.
        mCallback = null;
        if (mCall != null) {
            // The call is canceled if it is still running, and mCall is always cleared so a later
            // begin() can start a new call.
            if (!mCall.isCanceled()) {
                mCall.cancel();
            }
            mCall = null;
        }
    }

    @Override
    public void cancel() {
        if (mLoggable) {
            Log.d(mTag, "cancel...");
        }
        if (mCall != null) {
            mCall.cancel();
        }
    }
}
