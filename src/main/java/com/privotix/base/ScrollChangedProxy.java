/*
 * Forwards a view's vertical scroll offset to native code, identified by a long handle, and sends
 * nothing when a callback arrives but the offset has not changed.
 */
package com.privotix.base;

import android.view.View;
import android.view.ViewTreeObserver;

public final class ScrollChangedProxy implements ViewTreeObserver.OnScrollChangedListener {
    private final long mNativeWrapper;
    private final View mScrollView;
    /**
     * Starts at Integer.MIN_VALUE, so the first callback is forwarded for any ordinary offset.
     */
    private int mLastScrollY = Integer.MIN_VALUE;

    public ScrollChangedProxy(long nativeWrapper, View scrollView) {
        mNativeWrapper = nativeWrapper;
        mScrollView = scrollView;
    }

    @Override
    public void onScrollChanged() {
        // A null view is reported as offset 0.
        int scrollY = mScrollView != null ? mScrollView.getScrollY() : 0;

        if(scrollY == mLastScrollY)
            return;

        mLastScrollY = scrollY;
        nativeScrollChanged(mNativeWrapper, scrollY);
    }

    private static native void nativeScrollChanged(long nativeWrapper, int newScrollY);
}
