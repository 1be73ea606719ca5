/*
 * TextView that sizes from its own minimum width and height, ignoring the background's. It centers
 * itself vertically on a sibling it is constrained to at both top and bottom, and it keeps its
 * padding when the background resource changes.
 */
package com.privotix.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class StateTextView extends TextView {
    @SuppressWarnings("unused")
    public StateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // Leaves out the background drawable's minimum, so only the view's own minimum size
        // applies.
        return getMinimumWidth();
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return getMinimumHeight();
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        final ViewGroup.LayoutParams lp = getLayoutParams();
        if (getParent() instanceof View && lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
            // Center vertically on a sibling anchored at both top and bottom.
            if (clp.topToTop != ConstraintLayout.LayoutParams.UNSET &&
                    clp.topToTop != ConstraintLayout.LayoutParams.PARENT_ID &&
                    clp.topToTop == clp.bottomToBottom &&
                    clp.verticalBias == 0.5f) {
                final View parent = (View) getParent();
                final View sibling = parent.findViewById(clp.topToTop);
                if (sibling != null) {
                    final int h = b - t;
                    // The offset is clamped at zero. A 40 px sibling at top 100 with this view 20
                    // px tall gives t = 100 + 10 = 110. A view taller than the sibling stays at
                    // 100 and extends downward.
                    t = sibling.getTop() + Math.max(0, (sibling.getHeight() - h) / 2);
                    b = t + h;
                }
            }
        }

        super.layout(l, t, r, b);
    }

    @Override
    public void setBackgroundResource(int resid) {
        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        final int right = getPaddingRight();
        final int bottom = getPaddingBottom();

        super.setBackgroundResource(resid);
        // Setting a background resource can replace the padding with the drawable's own, so the
        // saved values are applied again afterward.
        setPadding(left, top, right, bottom);
    }
}
