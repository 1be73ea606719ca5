/*
 * Runs one HTTP exchange over an HttpURLConnection opened in the constructor and never replaced.
 * Setters write straight onto that connection and so belong before begin, since HttpURLConnection
 * rejects most request changes once connected. After checking the URL, begin moves the work to a
 * new thread. That thread connects, copies the callback's input stream into the body of a POST,
 * reads the status, copies the response body into a stream the callback picks by status code, and
 * calls onResult. Connection failures and cancellation report code -1; every path inside the
 * thread then calls end(), which drops the callback, disconnects and clears the cancel flag.
 */
package com.privotix.common.network.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

class MyHttpURLConnectionWebRequest implements IWebRequest {
    private static final String TAG = "MyHttpURLConnectionWebRequest";

    /**
     * Gates the trace logging; the main failure logs are written regardless.
     */
    private boolean mLoggable = false;
    private String mTag = TAG;
    private String mUrl = "";
    /**
     * Read when each copy loop allocates its buffer, so the value in effect at that moment is used
     * for that direction.
     */
    private int mBufferSize = 4 * 1024;// 默认一个缓存数据块是4KB
    private HttpURLConnection mConnection = null;
    private IAsyncCallback mCallback = null;
    /**
     * Set by cancel() from any thread and read by the worker before and after connect; atomic so
     * the worker sees the change.
     */
    private AtomicBoolean mIsCancelled = new AtomicBoolean(false);

    public MyHttpURLConnectionWebRequest(String tagPostfix, String url) {
        // A null postfix yields TAG alone; "[DEBUG]" yields MyHttpURLConnectionWebRequest[DEBUG],
        // which tags every response and, with -begin, names the worker thread.
        mTag = TAG + (tagPostfix == null ? "" : tagPostfix);
        mUrl = url;
        try {
            URL mURL = new URL(mUrl);
            mConnection = (HttpURLConnection) mURL.openConnection();
        } catch (Throwable t) {
            Log.e(mTag, TAG + ", Throwable: " + t.toString());
        }
    }

    public MyHttpURLConnectionWebRequest(String url) {
        this("", url);
    }

    @Override
    public void setLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    @Override
    public void setBufferSize(int bytes) {
        // Zero or negative sizes are refused and the current size kept, e.g. setBufferSize(0) logs
        // and leaves 4096.
        if (bytes <= 0){
            Log.e(mTag, "setBufferSize, value: " + bytes + " <= 0, current: " + mBufferSize);
            return;
        }
        if (mLoggable) {
            Log.d(mTag, "setBufferSize: " + bytes);
        }
        mBufferSize = bytes;
    }

    @Override
    public void setMethod(String method) {
        if (mLoggable) {
            Log.d(mTag, "setMethod: " + method);
        }
        try {
            // setRequestMethod throws ProtocolException for an unknown method or after connecting;
            // the failure is only logged and the previous method stays.
            mConnection.setRequestMethod(method);// by default GET
        } catch (Throwable t) {
            Log.e(mTag, "setMethod, Throwable: " + t.toString());
        }
    }

    @Override
    public void setUseCaches(boolean use) {
        if (mLoggable) {
            Log.d(mTag, "setUseCaches: " + use);
        }
        mConnection.setUseCaches(use);// default true
    }

    @Override
    public void setInstanceFollowRedirects(boolean follow) {
        if (mLoggable) {
            Log.d(mTag, "setInstanceFollowRedirects: " + follow);
        }
        mConnection.setInstanceFollowRedirects(follow);// by default true
    }

    @Override
    public void setContentType(String contentType) {
        if (mLoggable) {
            Log.d(mTag, "setContentType: " + contentType);
        }
        // Stored as a request property, so a later addHeader with the same key replaces it.
        mConnection.setRequestProperty("Content-Type", contentType);
    }

    @Override
    public void setContentLengthLong(long contentLength) {
        if (mLoggable) {
            Log.d(mTag, "setContentLengthLong: " + contentLength);
        }
        // The long is sent as its decimal text, e.g. 1024 becomes "1024".
        mConnection.setRequestProperty("Content-Length", "" + contentLength);
    }

    @Override
    public void addHeader(String key, String value) {
        if (mLoggable) {
            Log.d(mTag, "addHeader, key: " + key + ", value: " + value);
        }
        // setRequestProperty overwrites any earlier value for the key, so calling this twice with
        // one key keeps only the second value.
        mConnection.setRequestProperty(key, value);
    }

    @Override
    public void setConnectTimeoutMS(int timeoutMS) {
        if (mLoggable) {
            Log.d(mTag, "setConnectTimeoutMS: " + timeoutMS);
        }
        // Zero means wait without limit, and HttpURLConnection throws IllegalArgumentException for
        // a negative value, which reaches the caller.
        mConnection.setConnectTimeout(timeoutMS);// by default 0
    }

    @Override
    public void setReadTimeoutMS(int timeoutMS) {
        if (mLoggable) {
            Log.d(mTag, "setReadTimeoutMS: " + timeoutMS);
        }
        mConnection.setReadTimeout(timeoutMS);// by default 0
    }

    @Override
    public void setWriteTimeoutMS(int timeoutMS) {
        // Only logged: HttpURLConnection offers connect and read timeouts but no write timeout, so
        // the value is not applied.
        if (mLoggable) {
            Log.d(mTag, "setWriteTimeoutMS: " + timeoutMS);
        }
    }

    @Override
    public void begin(IAsyncCallback callback) {
        // Checked on the caller's thread, so for a null or empty URL onResult runs synchronously
        // before begin returns, with the message carried in the response's URL field and no end()
        // call.
        if (mUrl == null || mUrl.isEmpty()) {
            Log.e(mTag, "begin, url null or empty");
            if (callback != null) {
                IWebResponse response = new HttpWebResponse(mTag, "url null or empty");
                response.setCode(-1); // -1, Error
                callback.onResult(response);
            }
            return;
        }
        // Kept in a field so end() can drop it; a null callback still runs the exchange but skips
        // both body copies and the result.
        mCallback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A cancel() made before this point, even before begin, ends the run without
                    // connecting.
                    if (mIsCancelled.get()) {
                        if (mLoggable) {
                            Log.d(mTag, "begin, cancelled before connect");
                        }
                        if (mCallback != null) {
                            IWebResponse response = new HttpWebResponse(mTag, "cancelled before connect");
                            response.setCode(-1); // -1, Error
                            mCallback.onResult(response);
                        }
                        end();
                        return;
                    }

                    String method = mConnection.getRequestMethod();
                    // Only the method POST gets a request body; any other method, PUT included,
                    // sends none.
                    if (method.contentEquals("POST")) {
                        // setDoOutput must precede connect(), and getOutputStream later fails
                        // without it.
                        mConnection.setDoOutput(true);
                    }
                    // Connect failures such as an unknown host or a timeout go to the outer catch
                    // and report code -1.
                    mConnection.connect();

                    // Last cancellation check; a cancel() after this point does not stop the
                    // transfer, and end() then clears the flag.
                    if (mIsCancelled.get()) {
                        if (mLoggable) {
                            Log.d(mTag, "begin, cancelled after connect");
                        }
                        if (mCallback != null) {
                            IWebResponse response = new HttpWebResponse(mTag, "cancelled after connect");
                            response.setCode(-1); // -1, Error
                            mCallback.onResult(response);
                        }
                        end();
                        return;
                    }

                    if (method.contentEquals("POST")) {
                        if (mCallback != null) {
                            InputStream callbackInputStream = null;
                            OutputStream connectionOutputStream = null;
                            try {
                                // The stream handed over here is closed by this class in the
                                // finally block below; a null stream means no body is written.
                                callbackInputStream = mCallback.getInputStream();// 回调输入给谁呢，本地文件、剪切板，动态
                                if (callbackInputStream != null) {
                                    connectionOutputStream = mConnection.getOutputStream();// 连接输出，扔给服务器呢
                                    if (connectionOutputStream != null) {
                                        // With the default 4096, a 10000-byte body takes at least
                                        // three read-write rounds.
                                        byte[] buf = new byte[mBufferSize];
                                        // reset() rewinds the callback's stream to its mark, so a
                                        // stream that was already read is sent from its start. A
                                        // stream that cannot be reset is sent from its current
                                        // position.
                                        try {
                                            callbackInputStream.reset();
                                        } catch (IOException ignore) {
                                            if (mLoggable) {
                                                Log.d(mTag, "begin, callback input not reset: " + ignore.toString());
                                            }
                                        }
                                        int len = 0;
                                        int totalLen = 0;
                                        while (true) {
                                            len = callbackInputStream.read(buf);
                                            if (len == -1) {
                                                break;
                                            }
                                            connectionOutputStream.write(buf, 0, len);
                                            if (mLoggable) {
                                                totalLen += len;
                                                Log.d(mTag, "begin, request output write len: " + len + ", totalLen: " + totalLen);
                                            }
                                        }
                                        connectionOutputStream.flush();
                                    } else {
                                        if (mLoggable) {
                                            Log.e(mTag, "begin, request output write null");
                                        }
                                    }
                                }// @else if null ignore
                            } catch (Throwable t) {
                                // An upload failure is only logged; the exchange goes on to ask
                                // for the response code.
                                Log.e(mTag, "begin, write to request, Throwable: " + t.toString());
                            } finally {
                                if (connectionOutputStream != null) {
                                    try {
                                        connectionOutputStream.close();
                                    } catch (Throwable ignore) {
                                        if (mLoggable) {
                                            Log.e(mTag, "begin, request output close, Throwable: " + ignore.toString());
                                        }
                                    }
                                }
                                if (callbackInputStream != null) {
                                    try {
                                        callbackInputStream.close();
                                    } catch (Throwable ignore) {
                                        if (mLoggable) {
                                            Log.e(mTag, "begin, callback input close, Throwable: " + ignore.toString());
                                        }
                                    }
                                }
                            }
                        }// @else if false ignore
                    }

                    // HttpURLConnection returns -1 here when the reply is not valid HTTP, and
                    // throws on a broken connection, which lands in the outer catch.
                    int code = mConnection.getResponseCode();
                    String message = mConnection.getResponseMessage();
                    if (message == null) {
                        message = "";
                    }
                    if (mLoggable) {
                        Log.d(mTag, "begin, code: " + code + ", message: " + message);
                    }

                    // Built before the body copy so a failure during it can still mark this
                    // response.
                    IWebResponse response = new HttpWebResponse(mTag, mUrl);
                    response.setCode(code);
                    response.setMessage(message);

                    // onResult
                    if (mCallback != null) {
                        InputStream connectionOutputStream = null;
                        OutputStream callbackOutputStream = null;
                        try {
                            // For error statuses such as 404, getInputStream throws before any
                            // stream is assigned, so the catch keeps the server's code (404 stays
                            // 404) and no sink is asked for.
                            connectionOutputStream = mConnection.getInputStream();// 连接输入，收回服务器响应呢
                            if (connectionOutputStream != null) {
                                // The callback chooses a sink from the code; returning null leaves
                                // the body unread.
                                callbackOutputStream = mCallback.getOutputStream(code);// 回调输出给谁呢，本地文件、剪切板，动态
                                if (callbackOutputStream != null) {
                                    byte[] buf = new byte[mBufferSize];
                                    int len = 0;
                                    while (true) {
                                        len = connectionOutputStream.read(buf);
                                        if (len == -1) {
                                            break;
                                        }
                                        callbackOutputStream.write(buf, 0, len);
                                    }
                                    callbackOutputStream.flush();
                                    if (mLoggable) {
                                        Log.d(mTag, "begin, code: " + code + ", message: " + message + ", outputStream: " + callbackOutputStream.toString());
                                    }
                                }// @else if null ignore
                            }// @else if null ignore
                        } catch (Throwable t) {
                            Log.e(mTag, "begin, read from request, Throwable: " + t.toString());
                            // Once the body was open, a failure is a cut-short transport.
                            if (connectionOutputStream != null) {
                                response.setCode(-1); // -1, Error
                                response.setMessage(t.toString());
                            }
                        } finally {
                            if (callbackOutputStream != null) {
                                try {
                                    callbackOutputStream.close();
                                } catch (Throwable ignore) {
                                    if (mLoggable) {
                                        Log.e(mTag, "begin, callback output close, Throwable: " + ignore.toString());
                                    }
                                }
                            }
                            if (connectionOutputStream != null) {
                                try {
                                    connectionOutputStream.close();
                                } catch (Throwable ignore) {
                                    if (mLoggable) {
                                        Log.e(mTag, "begin, request input close, Throwable: " + ignore.toString());
                                    }
                                }
                            }
                        }

                        // Runs only after both streams are closed, so the sink is complete when
                        // the callback sees the result.
                        mCallback.onResult(response);
                    }
                    // end() clears mCallback before disconnecting, so if disconnect throws here
                    // the outer catch finds no callback and sends no second result.
                    end();
                } catch (Throwable t) {
                    // Any failure not caught above, including one from onResult itself, reports
                    // code -1 with the error text in the URL field.
                    Log.w(mTag, "begin, Throwable: " + t.toString());
                    if (mCallback != null) {
                        IWebResponse response = new HttpWebResponse(mTag, "Throwable: " + t.toString());
                        response.setCode(-1); // -1, Error
                        mCallback.onResult(response);
                    }
                    // Guarded because mConnection may be null when the constructor failed, and
                    // nothing catches beyond this point.
                    try {
                        end();
                    } catch (Throwable t2) {
                        Log.w(mTag, "begin, end, Throwable: " + t2.toString());
                    }
                }
            }
        }, mTag + "-begin").start();
    }

    @Override
    public void end() {
        if (mLoggable) {
            Log.d(mTag, "end");
        }
        // The callback is dropped first, before anything that can throw.
        mCallback = null;
        mConnection.disconnect();
        // Clearing the flag means a cancel() made during this run does not cancel a later begin.
        mIsCancelled.set(false);
    }

    @Override
    public void cancel() {
        if (mLoggable) {
            Log.d(mTag, "cancel...");
        }
        // Only sets the flag: it is seen at the two checks in the worker and cannot interrupt a
        // connect or copy already under way.
        mIsCancelled.set(true);
    }
}
