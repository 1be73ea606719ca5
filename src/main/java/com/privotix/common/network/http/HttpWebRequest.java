/*
 * Public entry point for an HTTP request that forwards each configuration call, and also begin,
 * end and cancel, to a MyOkHttpWebRequest built from the URL. When mDEBUG is true, the constructor
 * also builds a MyHttpURLConnectionWebRequest whose tag carries mDEBUGTAG, and every call is
 * repeated on it with the same arguments. In that mode, begin hands both requests one wrapping
 * callback. That callback logs an error when two consecutive results differ in code, and it passes
 * on only results whose tag lacks mDEBUGTAG. Configure the request before begin; end clears the
 * stored callback and the comparison state.
 */
package com.privotix.common.network.http;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public final class HttpWebRequest implements IWebRequest {
    private static final String TAG = "HttpWebRequest";
    private IWebRequest mRequest = null;
    private IAsyncCallback mCallback = null;

    /**
     * Read in the constructor and in every call; the mirror request exists only if this was true
     * at construction.
     */
    private boolean mDEBUG = false;
    /**
     * Appended to the mirror's tag by its constructor, e.g. MyHttpURLConnectionWebRequest[DEBUG],
     * and searched for in onResult to hold the mirror's results back, so both uses depend on this
     * one value.
     */
    private String mDEBUGTAG = "[DEBUG]";
    private IWebRequest mRequestDebug = null;
    private IAsyncCallback mCallbackDebug = null;
    private IWebResponse mResponseDebug = null;

    public HttpWebRequest(String url) {
        mRequest = new MyOkHttpWebRequest(url);
        if (mDEBUG) {
            mRequestDebug = new MyHttpURLConnectionWebRequest(mDEBUGTAG, url);
        }
    }

    @Override
    public void setLoggable(boolean loggable) {
        // Each setter has this shape: the main request first, then the mirror with the same value,
        // so both are configured alike before begin.
        mRequest.setLoggable(loggable);
        if (mDEBUG) {
            mRequestDebug.setLoggable(loggable);
        }
    }

    @Override
    public void setBufferSize(int bytes) {
        mRequest.setBufferSize(bytes);
        if (mDEBUG) {
            mRequestDebug.setBufferSize(bytes);
        }
    }

    @Override
    public void setMethod(String method) {
        mRequest.setMethod(method);
        if (mDEBUG) {
            mRequestDebug.setMethod(method);
        }
    }

    @Override
    public void setUseCaches(boolean use) {
        mRequest.setUseCaches(use);
        if (mDEBUG) {
            mRequestDebug.setUseCaches(use);
        }
    }

    @Override
    public void setInstanceFollowRedirects(boolean follow) {
        mRequest.setInstanceFollowRedirects(follow);
        if (mDEBUG) {
            mRequestDebug.setInstanceFollowRedirects(follow);
        }
    }

    @Override
    public void setContentType(String contentType) {
        mRequest.setContentType(contentType);
        if (mDEBUG) {
            mRequestDebug.setContentType(contentType);
        }
    }

    @Override
    public void setContentLengthLong(long contentLength) {
        mRequest.setContentLengthLong(contentLength);
        if (mDEBUG) {
            mRequestDebug.setContentLengthLong(contentLength);
        }
    }

    @Override
    public void addHeader(String key, String value) {
        mRequest.addHeader(key, value);
        if (mDEBUG) {
            mRequestDebug.addHeader(key, value);
        }
    }

    @Override
    public void setConnectTimeoutMS(int timeoutMS) {
        mRequest.setConnectTimeoutMS(timeoutMS);
        if (mDEBUG) {
            mRequestDebug.setConnectTimeoutMS(timeoutMS);
        }
    }

    @Override
    public void setReadTimeoutMS(int timeoutMS) {
        mRequest.setReadTimeoutMS(timeoutMS);
        if (mDEBUG) {
            mRequestDebug.setReadTimeoutMS(timeoutMS);
        }
    }

    @Override
    public void setWriteTimeoutMS(int timeoutMS) {
        mRequest.setWriteTimeoutMS(timeoutMS);
        if (mDEBUG) {
            mRequestDebug.setWriteTimeoutMS(timeoutMS);
        }
    }

    @Override
    public void begin(IAsyncCallback callback) {
        if (mDEBUG) {
            // The wrapper reads the caller's callback through this field, so once end() nulls it,
            // forwarding stops and getInputStream and getOutputStream return null to any request
            // still running.
            mCallback = callback;
            callback = new IAsyncCallback() {
                @Override
                public InputStream getInputStream() {
                    if (mCallback != null) {
                        return mCallback.getInputStream();
                    }
                    return null;
                }

                @Override
                public OutputStream getOutputStream(int code) {
                    if (mCallback != null) {
                        return mCallback.getOutputStream(code);
                    }
                    return null;
                }

                @Override
                public void onResult(IWebResponse response) {
                    if (mResponseDebug == null) {
                        mResponseDebug = response;
                    } else {
                        // Only codes are compared; e.g. the main request reporting 200 and the
                        // mirror -1 logs both tags, URLs, codes and messages, in whichever order
                        // they arrived.
                        if (response.getCode() != mResponseDebug.getCode()) {
                            Log.e(TAG, TAG + ", begin, onResult"
                                    + ", response: \n[tag: " + response.getTag() + ", url: " + response.getUrl() + ", code: " + response.getCode() + ", message: " + response.getMessage() + "]"
                                    + "\nnot equals to last response: \n[tag: " + mResponseDebug.getTag() + ", url: " + mResponseDebug.getUrl() + ", code: " + mResponseDebug.getCode() + ", message: " + mResponseDebug.getMessage() + "]");
                        }
                        mResponseDebug = response;
                    }
                    // onResult
                    if (mCallback != null) {
                        // Results from the mirror carry mDEBUGTAG in their tag, so they feed the
                        // comparison only and never reach the caller.
                        if (response.getTag().contains(mDEBUGTAG)) {
                            // no callback
                        } else {
                            mCallback.onResult(response);
                        }
                    }
                }
            };
            mCallbackDebug = callback;
        }
        mRequest.begin(callback);
        if (mDEBUG) {
            mRequestDebug.begin(callback);
        }
    }

    @Override
    public void end() {
        mRequest.end();
        mCallback = null;
        if (mDEBUG) {
            mRequestDebug.end();
            mCallbackDebug = null;
            // Clearing the last result keeps the next begin from comparing its first result with
            // one from this run.
            mResponseDebug = null;
        }
    }

    @Override
    public void cancel() {
        mRequest.cancel();
        if (mDEBUG) {
            mRequestDebug.cancel();
        }
    }
}
