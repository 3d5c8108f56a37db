package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the pull-to-refresh library (the served one lacks isShownHeader()): a view that
 * holds a refreshable view and, in Mode.BOTH, calls its listener when the user pulls down at the
 * top or up at the end and lets go. isShownHeader() tells which; onRefreshComplete() ends it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public enum Mode { BOTH }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float PULL_DISTANCE_DP = 40;
    private final T mRefreshableView;
    private Mode mMode;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing, mShownHeader, mReadyForStart, mReadyForEnd;
    private float mStartY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /** True while the refresh that runs was started by a pull down at the top. */
    public boolean isShownHeader() {
        return mShownHeader;
    }

    public void onRefreshComplete() {
        mRefreshing = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mStartY = event.getY();
            mReadyForStart = isReadyForPullStart();
            mReadyForEnd = isReadyForPullEnd();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && mMode == Mode.BOTH
                && !mRefreshing && mOnRefreshListener != null) {
            float pulled = event.getY() - mStartY;
            float needed = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
            if ((pulled >= needed && mReadyForStart) || (-pulled >= needed && mReadyForEnd)) {
                mRefreshing = true;
                mShownHeader = pulled > 0;
                mOnRefreshListener.onRefresh(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
