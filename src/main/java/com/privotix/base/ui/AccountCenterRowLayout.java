/*
 * Tints the background from the layout attributes with a fixed opaque color using SRC_ATOP;
 * mutate() keeps the tint off other views that share the same drawable.
 */
package com.privotix.base.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class AccountCenterRowLayout extends ConstraintLayout {
    public AccountCenterRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Drawable bg = getBackground();
        if (bg != null) {
            bg.mutate().setColorFilter(0xffeef1fb, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
