package com.jalvetix.bespoke.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.Gallery;
import android.widget.Scroller;

public class CrawlGallery extends Gallery {

    private static final String LOG_TAG = CrawlGallery.class.getSimpleName();

    private Scroller mScroller;

    public static final int CRAWL_NONE = 0;
    public static final int CRAWL_RIGHT_TO_LEFT = 1;
    public static final int CRAWL_LEFT_TO_RIGHT = -1;

    /* 0 : Do nothing
     * 1 : Right to Left
     * -1: Left to Right
     */
    private int mCrawlDirection;

    private boolean mCrawlingStopped;

    public CrawlGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrawlGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The linear interpolator keeps scroll speed constant.
        mScroller = new Scroller(context, new LinearInterpolator());
    }

    /** Crawl speed in pixels per second, and the pause between two steps in milliseconds. */
    private static final int CRAWL_SPEED = 30;
    private static final int CRAWL_STEP_MS = 40;

    private int mLastCrawlX;

    /** One step: scrolls by what the scroller advanced since the last step, as a drag would. */
    private final Runnable mCrawlStep = new Runnable() {
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int x = mScroller.getCurrX();
                onScroll(null, null, x - mLastCrawlX, 0);
                // onScroll, made for drags, bars the parents from intercepting; a crawl is no drag.
                getParent().requestDisallowInterceptTouchEvent(false);
                mLastCrawlX = x;
                postDelayed(this, CRAWL_STEP_MS);
            } else if (!mCrawlingStopped) {
                startCrawling();
            }
        }
    };

    /**
     * Crawls steadily in the crawl direction, one second's distance at a time, until
     * stopCrawling() aborts the scroller.
     */
    public void startCrawling() {
        if (mScroller.isFinished()) {
            mLastCrawlX = 0;
            mScroller.startScroll(0, 0, mCrawlDirection * CRAWL_SPEED, 0, 1000);
            postDelayed(mCrawlStep, CRAWL_STEP_MS);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Visible count is inclusive: first 2 and last 5 give 4 items, so a gallery of 10 still
        // crawls.
        final int lastPosition = getLastVisiblePosition();
        final int firstPosition = getFirstVisiblePosition();
        // Crawl only when not all items fit on screen
        if (!mCrawlingStopped
                && mCrawlDirection != CRAWL_NONE
                && (lastPosition - firstPosition + 1) < getCount()) {
            startCrawling();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any touch, including one that starts on a child, ends crawling. Returning false leaves
        // the gesture to normal handling, and the stopped flag is never cleared, so later layouts
        // no longer start crawling.
        stopCrawling();
        return false;
    }

    public void stopCrawling() {
        mScroller.abortAnimation();
        mCrawlingStopped = true;
    }

    public void setToAutoCrawl(int direction) {
        mCrawlDirection = direction;
    }
}
