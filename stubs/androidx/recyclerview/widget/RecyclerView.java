/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView (androidx.recyclerview, an AAR that the
 * build cannot use), with its nested Adapter, ViewHolder, LayoutManager, LayoutParams,
 * ItemDecoration, State and OnItemTouchListener. A plain ViewGroup: setAdapter and
 * notifyDataSetChanged create and bind one ViewHolder per item and add its view; the layout
 * manager's span count arranges them in rows (one column when it is 1), item decorations add
 * their offsets, and a vertical drag scrolls. No recycling, no animations.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Every adapter item stays a live child view, and scrolling moves the group itself through
 * View.scrollTo, whereas the library's RecyclerView keeps only the views its layout manager needs
 * and ignores scrollTo apart from logging a warning.
 */
public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final List<ItemDecoration> mItemDecorations = new ArrayList<>();
    private final List<OnItemTouchListener> mOnItemTouchListeners = new ArrayList<>();
    private OnItemTouchListener mActiveOnItemTouchListener;
    private final State mState = new State();
    private final Rect mTmpRect = new Rect();
    private final int mTouchSlop;
    private float mLastTouchY;
    private boolean mDragging;
    private int mContentHeight;
    private int mPendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        requestLayout();
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Every change rebuilds and re-measures the items, so the hint changes nothing here.
    }

    public void addItemDecoration(ItemDecoration decor) {
        mItemDecorations.add(decor);
        requestLayout();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        mOnItemTouchListeners.add(listener);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        rebuild();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = getHolder(child);
        return holder == null ? NO_POSITION : holder.mPosition;
    }

    public void scrollToPosition(int position) {
        mPendingScrollPosition = position;
        requestLayout();
    }

    private static ViewHolder getHolder(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).mViewHolder : null;
    }

    /**
     * Drops every item view and creates, binds and adds a fresh one per adapter position.
     */
    @SuppressWarnings("unchecked")
    void rebuild() {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder old = getHolder(getChildAt(i));
            if (old != null) {
                old.mPosition = NO_POSITION;
            }
        }
        removeAllViews();
        if (mAdapter != null) {
            int count = mAdapter.getItemCount();
            for (int position = 0; position < count; position++) {
                // onCreateViewHolder runs once for every item here, and every holder stays bound,
                // whereas the library creates holders only for items it lays out and reuses them
                // through its recycled view pool.
                ViewHolder holder = mAdapter.onCreateViewHolder(this, mAdapter.getItemViewType(position));
                holder.mPosition = position;
                mAdapter.onBindViewHolder(holder, position);
                View itemView = holder.itemView;
                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                LayoutParams rlp;
                if (lp instanceof LayoutParams) {
                    rlp = (LayoutParams) lp;
                } else if (lp != null) {
                    rlp = new LayoutParams(lp);
                } else {
                    rlp = generateDefaultLayoutParams();
                }
                rlp.mViewHolder = holder;
                addView(itemView, rlp);
            }
        }
        requestLayout();
        invalidate();
    }

    private int spanCount() {
        return mLayout == null ? 1 : Math.max(1, mLayout.getSpanCount());
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Every item is measured, not only those that fit, and the measure never goes through the
        // layout manager as it does in the library.
        int span = spanCount();
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(widthSpec);
        int cellWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight()) / span;
        int content = 0;
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect insets = lp.mDecorInsets;
            insets.set(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
            for (ItemDecoration decor : mItemDecorations) {
                mTmpRect.set(0, 0, 0, 0);
                decor.getItemOffsets(mTmpRect, child, this, mState);
                insets.left += mTmpRect.left;
                insets.top += mTmpRect.top;
                insets.right += mTmpRect.right;
                insets.bottom += mTmpRect.bottom;
            }
            int avail = Math.max(0, cellWidth - insets.left - insets.right);
            int childWidthSpec;
            if (lp.width >= 0) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            } else if (width == 0) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else {
                childWidthSpec = MeasureSpec.makeMeasureSpec(avail,
                        lp.width == LayoutParams.MATCH_PARENT || span > 1 ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }
            int childHeightSpec = lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
            widest = Math.max(widest, child.getMeasuredWidth() + insets.left + insets.right);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + insets.top + insets.bottom);
            if (i % span == span - 1 || i == getChildCount() - 1) {
                content += rowHeight;
                rowHeight = 0;
            }
        }
        mContentHeight = content + getPaddingTop() + getPaddingBottom();
        int w = width == 0 ? widest * span + getPaddingLeft() + getPaddingRight() : width;
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(mContentHeight, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int span = spanCount();
        int cellWidth = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / span;
        int y = getPaddingTop();
        int rowHeight = 0;
        int pendingTop = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            int x = getPaddingLeft() + (i % span) * cellWidth + insets.left;
            child.layout(x, y + insets.top, x + child.getMeasuredWidth(), y + insets.top + child.getMeasuredHeight());
            if (i == mPendingScrollPosition) {
                pendingTop = y - getPaddingTop();
            }
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + insets.top + insets.bottom);
            if (i % span == span - 1) {
                y += rowHeight;
                rowHeight = 0;
            }
        }
        if (mPendingScrollPosition != NO_POSITION) {
            mPendingScrollPosition = NO_POSITION;
            scrollTo(0, clampScroll(Math.max(0, pendingTop)));
        } else {
            scrollTo(0, clampScroll(getScrollY()));
        }
    }

    private int clampScroll(int y) {
        return Math.max(0, Math.min(y, Math.max(0, mContentHeight - getHeight())));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mActiveOnItemTouchListener = null;
        }
        for (OnItemTouchListener listener : mOnItemTouchListeners) {
            if (listener.onInterceptTouchEvent(this, e)) {
                mActiveOnItemTouchListener = listener;
                return true;
            }
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = e.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(e.getY() - mLastTouchY) > mTouchSlop && mContentHeight > getHeight()) {
                    mDragging = true;
                    mLastTouchY = e.getY();
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mActiveOnItemTouchListener != null) {
            mActiveOnItemTouchListener.onTouchEvent(this, e);
            return true;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The scroll offset is clamped to the content height here, whereas in the library
                // getScrollY stays zero and a drag shifts the children instead.
                scrollTo(0, clampScroll(getScrollY() + (int) (mLastTouchY - e.getY())));
                mLastTouchY = e.getY();
                mDragging = true;
                break;
            default:
                mDragging = false;
                break;
        }
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        for (OnItemTouchListener listener : mOnItemTouchListeners) {
            listener.onRequestDisallowInterceptTouchEvent(disallowIntercept);
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView mRecyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                // Every holder is thrown away and re-created at once, whereas the library marks
                // its holders invalid and rebinds them on its next layout pass.
                mRecyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mPosition;
        }
    }

    /**
     * Arranges the items in rows of getSpanCount() cells, from top to bottom.
     */
    public abstract static class LayoutManager {
        /**
         * The library's LayoutManager declares no span count; GridLayoutManager supplies one
         * there.
         */
        int getSpanCount() {
            return 1;
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        ViewHolder mViewHolder;
        final Rect mDecorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /**
     * Empty in this stub, whereas the library's State reports values such as getItemCount to
     * decorations and layout managers.
     */
    public static class State {
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }
}
