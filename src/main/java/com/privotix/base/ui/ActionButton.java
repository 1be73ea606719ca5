/*
 * Button that moves its drawn text away from the default centered position by offsets worked out
 * from the free space inside the padding, using a fixed ratio on each axis.
 */
package com.privotix.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.Button;

public class ActionButton extends Button {
    private int textHorizontalOffset;

    @SuppressWarnings("unused")
    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int availWidth =
                getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        final int desiredTextWidth = (int) Math.ceil(Layout.getDesiredWidth(getText(), getPaint()));
        final int textWidth = Math.min(availWidth, desiredTextWidth);
        final float horizontalRatio = 0.5f;
        // Measured from the centered position. With availWidth 101 and textWidth 40: round(61 *
        // 0.5) = 31, minus (50 - 20) = 30, gives 1. At ratio 0.5 only rounding shifts the text.
        textHorizontalOffset =
                Math.round((availWidth - textWidth) * horizontalRatio) -
                        (availWidth / 2 - textWidth / 2);
    }

    private int getTextVerticalOffset() {
        final Layout layout = getLayout();
        if (layout == null)
            return 0;

        final int availHeight = Math.max(0,
                getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom() -
                        layout.getHeight());

        final float verticalRatio = 0.4f;
        // A ratio of 0.4 lifts the text above center. availHeight 50 gives round(20) - 25 = -5,
        // which moves the text up 5 pixels.
        return Math.round(availHeight * verticalRatio) - availHeight / 2;
    }

    @Override
    public int getBaseline() {
        // The baseline moves by the same vertical offset so that baseline-aligned siblings line up
        // with the text as drawn.
        return super.getBaseline() + getTextVerticalOffset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Save and restore keep the translation from leaking into later drawing on the shared
        // canvas.
        final int sc = canvas.save();
        canvas.translate(textHorizontalOffset, getTextVerticalOffset());
        super.onDraw(canvas);
        canvas.restoreToCount(sc);
    }
}
