/*
 * Stand-in for androidx.constraintlayout's ConstraintLayout (an AAR). It lays its children out by
 * the constraints of their layout attributes: each side tied to the parent or to an earlier
 * sibling (layout_constraint{Start,End,Top,Bottom}_to{Start,End,Top,Bottom}Of, "parent" or an id),
 * a child tied on both sides of an axis placed between them by its bias (0.5 unless
 * layout_constraint{Horizontal,Vertical}_bias says otherwise), margins kept. Children are sized by
 * their own width and height (no 0dp match-constraint), and the layout wraps them.
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ConstraintLayout extends ViewGroup {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        setMeasuredDimension(
                resolveSize(Math.max(width + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Start is always taken as left here, so right-to-left layouts are not mirrored. The
            // real ConstraintLayout resolves start and end by layout direction.
            int left = place(anchor(lp.startToStart, lp.startToEnd, getPaddingLeft(), true, true),
                    anchor(lp.endToEnd, lp.endToStart, width - getPaddingRight(), false, true),
                    w, lp.leftMargin, lp.rightMargin, lp.horizontalBias, getPaddingLeft());
            int top = place(anchor(lp.topToTop, lp.topToBottom, getPaddingTop(), true, false),
                    anchor(lp.bottomToBottom, lp.bottomToTop, height - getPaddingBottom(), false, false),
                    h, lp.topMargin, lp.bottomMargin, lp.verticalBias, getPaddingTop());
            child.layout(left, top, left + w, top + h);
        }
    }

    /**
     * Where a side is tied: to the parent's edge, or to the near or far side of a sibling (near =
     * the sibling's same side). Integer.MIN_VALUE when it is not tied.
     */
    private int anchor(int sameSide, int otherSide, int parentEdge, boolean startSide, boolean horizontal) {
        if (sameSide == LayoutParams.PARENT_ID) {
            return parentEdge;
        }
        View sibling = sameSide != LayoutParams.UNSET ? findViewById(sameSide) : null;
        if (sibling != null) {
            return edge(sibling, startSide, horizontal);
        }
        if (otherSide == LayoutParams.PARENT_ID) {
            return parentEdge;
        }
        sibling = otherSide != LayoutParams.UNSET ? findViewById(otherSide) : null;
        if (sibling != null) {
            return edge(sibling, !startSide, horizontal);
        }
        return Integer.MIN_VALUE;
    }

    /** A laid-out sibling's start (left or top) or end (right or bottom). */
    private static int edge(View sibling, boolean start, boolean horizontal) {
        return horizontal ? (start ? sibling.getLeft() : sibling.getRight()) : (start ? sibling.getTop() : sibling.getBottom());
    }

    private int place(int start, int end, int size, int startMargin, int endMargin, float bias, int fallback) {
        if (start != Integer.MIN_VALUE && end != Integer.MIN_VALUE) {
            int from = start + startMargin;
            int room = end - endMargin - from - size;
            return from + Math.round(room * bias);
        }
        if (start != Integer.MIN_VALUE) {
            return start + startMargin;
        }
        if (end != Integer.MIN_VALUE) {
            return end - endMargin - size;
        }
        return fallback + startMargin;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends MarginLayoutParams {
        public static final int UNSET = -1;
        public static final int PARENT_ID = 0;

        public int startToStart = UNSET;
        public int startToEnd = UNSET;
        public int endToEnd = UNSET;
        public int endToStart = UNSET;
        public int topToTop = UNSET;
        public int topToBottom = UNSET;
        public int bottomToBottom = UNSET;
        public int bottomToTop = UNSET;
        public float horizontalBias = 0.5f;
        public float verticalBias = 0.5f;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /** Reads the constraint attributes by name: an id (a reference) or "parent" (0). */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if (!name.startsWith("layout_constraint")) {
                    continue;
                }
                int target = attrs.getAttributeResourceValue(i, UNSET);
                if (target == UNSET) {
                    target = attrs.getAttributeIntValue(i, UNSET);
                }
                switch (name) {
                    case "layout_constraintStart_toStartOf": startToStart = target; break;
                    case "layout_constraintStart_toEndOf": startToEnd = target; break;
                    case "layout_constraintEnd_toEndOf": endToEnd = target; break;
                    case "layout_constraintEnd_toStartOf": endToStart = target; break;
                    case "layout_constraintTop_toTopOf": topToTop = target; break;
                    case "layout_constraintTop_toBottomOf": topToBottom = target; break;
                    case "layout_constraintBottom_toBottomOf": bottomToBottom = target; break;
                    case "layout_constraintBottom_toTopOf": bottomToTop = target; break;
                    case "layout_constraintHorizontal_bias": horizontalBias = attrs.getAttributeFloatValue(i, 0.5f); break;
                    case "layout_constraintVertical_bias": verticalBias = attrs.getAttributeFloatValue(i, 0.5f); break;
                    // Any other constraint attribute is ignored in this stub, including baseline,
                    // left and right, dimension ratio, chains and gone margins. The real
                    // ConstraintLayout applies them.
                    default: break;
                }
            }
        }
    }
}
