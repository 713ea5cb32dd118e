package com.garnenor.v11.homeloader.views;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garnenor.v11.homeloader.app.SignatureHostActivity;
import com.garnenor.v11.homeloader.app.ZSFormViewActivity_Alternate;

/**
 * Fully reusable custom scrollView which supports scrolling based on the
 * height of the parent layout and maximum permissible scrolling height.
 */
public class CustomScrollView extends ScrollView {

    /**
     * Last vertical scroll offset reported by onScrollChanged. The watcher tasks poll it from a
     * background thread.
     */
    private volatile int mCurrentY = 0;
    /**
     * Value of mCurrentY at the watcher's previous poll. Scrolling counts as ended once the two
     * are equal.
     */
    private int mScrollTop = 0;
    /**
     * Zero means no extent has been configured. onScrollChanged then derives it from the web
     * view's scaled content height.
     */
    private int mMaxPermissibleHeight = 0;
    /**
     * Guards onTouchEvent so that only one watcher task runs at a time.
     */
    private boolean isThreadStarted;
    private TextView mScrollExtentView;
    private SignatureHostActivity mSignatureHostActivity;

    private WebView mWebView;
    private int mScreenDisplayHeight;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds the webview to be scrolled by this custom layout.
     *
     * @param webView
     *            Webview that need to be scrolled.
     */
    public void setWebView(WebView webView) {
        mWebView = webView;
    }

    /**
     * Adds a dummy childView to the scrollview to determine the scrolling
     * extent.
     */
    private void setScrollingExtentDeterminer() {
        mScrollExtentView = new TextView(getContext());

        // A ScrollView accepts a single direct child, so any earlier child is removed and the
        // RelativeLayout wrapper becomes that one child.
        removeAllViews();
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.addView(mScrollExtentView);

        addView(relativeLayout);
    }

    /**
     * Adds a child view to the scrollview which gives the scrolling extent.
     *
     * @param scrollHeight
     *            Maximum scrolling height.
     * @param scrollWidth
     *            Width of the extent child view.
     */
    public void configureScrollingExtentDeterminer(int scrollHeight, int scrollWidth) {
        if (mScrollExtentView == null) {
            setScrollingExtentDeterminer();
        }
        mMaxPermissibleHeight = scrollHeight;
        // The dummy child's height is the scroll view's content height, so it alone sets how far
        // this view can scroll.
        mScrollExtentView.setLayoutParams(new RelativeLayout.LayoutParams(scrollWidth,
                mMaxPermissibleHeight));
        mScrollExtentView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
    }

    /**
     * Disables the scroll. Removes the child component of scrollview.
     */
    public void disableScroll() {
        // Cleared so that the next configureScrollingExtentDeterminer call rebuilds the child
        // instead of resizing a detached view.
        mScrollExtentView = null;
        removeAllViews();
    }

    public void requestScroll() {

        // Request a thread to determine the end of scrolls and to update the
        // value of mIsScrolling accordingly.
        AsyncTask<Void, Void, Void> mWatcherThread = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

                ZSFormViewActivity_Alternate.mIsScrolling = true;
                isThreadStarted = true;
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Polls every 100 ms until mCurrentY is unchanged between two polls. If both
                // values already match when the task starts (e.g. both 0), the loop ends at once.
                while (mScrollTop - mCurrentY != 0) {

                    mScrollTop = mCurrentY;
                    // Object.wait must be called while holding that object's monitor, otherwise it
                    // throws IllegalMonitorStateException.
                    synchronized (Thread.currentThread()) {
                        try {
                            Thread.currentThread().wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                ZSFormViewActivity_Alternate.mIsScrolling = false;
                isThreadStarted = false;
            }
        };
        mWatcherThread.execute();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Every touch marks the view as scrolling. Only a watcher's onPostExecute clears the flag
        // again.
        ZSFormViewActivity_Alternate.mIsScrolling = true;

        // The watcher starts only on finger lift, and not while another watcher is still running.
        // Fling motion after the lift is covered by the polling.
        if (ev.getAction() == MotionEvent.ACTION_UP && !isThreadStarted) {

            // Request a thread to determine the end of scrolls and to update
            // the value of mIsScrolling accordingly.
            AsyncTask<Void, Void, Void> mWatcherThread = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {

                    // mIsScrolling was already set to true above, so only the guard flag is set
                    // here.
                    isThreadStarted = true;
                }

                @Override
                protected Void doInBackground(Void... params) {

                    while (mScrollTop - mCurrentY != 0) {

                        mScrollTop = mCurrentY;
                        synchronized (Thread.currentThread()) {
                            try {
                                Thread.currentThread().wait(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    ZSFormViewActivity_Alternate.mIsScrolling = false;
                    isThreadStarted = false;
                }
            };
            mWatcherThread.execute();
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Provides the parent layout(Scrolling layout)'s display height.
     *
     * @return Parent layout's display height.
     */
    private int getWebViewParentHeight() {
        // Returns 0 while no web view is set. onScrollChanged then keeps retrying on later
        // scrolls.
        return mWebView != null ? ((View) mWebView.getParent()).getHeight()
                : 0;
    }

    public int getCurrentVerticalScroll() {
        return mCurrentY;
    }

    /**
     * Provides the maximum permissible scrolling height.
     *
     * @return Maximum permissible scrolling height.
     */
    public int getScrollUpperLimit() {
        // Example: extent 3000 and display height 800 give 2200 as the highest scroll Y.
        return (mMaxPermissibleHeight - mScreenDisplayHeight);
    }

    @Override
    protected void onScrollChanged(int currentX, int currentY, int oldX,
                                   int oldY) {
        super.onScrollChanged(currentX, currentY, oldX, oldY);

        mCurrentY = currentY;

        // Cached once a non-zero height is read. A zero result is read again on the next scroll.
        if (mScreenDisplayHeight == 0) {
            mScreenDisplayHeight = getWebViewParentHeight();
        }

        int currentHeight = mCurrentY + mScreenDisplayHeight;

        if (mMaxPermissibleHeight == 0) {
            // Example: content height 1500 at scale 2.0 gives an extent of 3000.
            mMaxPermissibleHeight = (int) (mWebView.getContentHeight() * mWebView
                    .getScale());

        }

        // Clamps the Y passed on to the web view. Example: Y 2300, display 800, extent 3000 give
        // 3100, an excess of 100, and a Y of 2200, which equals getScrollUpperLimit().
        if (currentHeight >= mMaxPermissibleHeight) {

            int excessScroll = currentHeight - mMaxPermissibleHeight;

            currentY = currentY - excessScroll;
            mSignatureHostActivity.manageNavigationButtons(true);
        }

        // The clamp above makes the bottom case produce exact equality with the upper limit. The
        // host activity must be set before the first scroll change.
        if (currentY == 0) {

            mSignatureHostActivity.enableScrollUpButton(false);
            mSignatureHostActivity.enableScrollDownButton(true);

        } else if (currentY == getScrollUpperLimit()) {

            mSignatureHostActivity.enableScrollUpButton(true);
            mSignatureHostActivity.enableScrollDownButton(false);
        } else {

            mSignatureHostActivity.enableScrollDownButton(true);
            mSignatureHostActivity.enableScrollUpButton(true);
        }

        // The web view follows the clamped Y, so it never goes past the extent minus the display
        // height.
        if (mWebView != null)
            mWebView.scrollTo(currentX, currentY);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While undo is pressed, every touch is consumed here with false, so neither children nor
        // onTouchEvent receive it.
        if (!ZSFormViewActivity_Alternate.mUndoPressed) {
            return super.dispatchTouchEvent(ev);
        }

        return false;
    }

    /**
     * Sets the host activity whose navigation and scroll buttons are updated
     * while scrolling.
     *
     * @param signatureHostActivity Host activity.
     */
    public void setSignatureHostActivity(
            SignatureHostActivity signatureHostActivity) {
        mSignatureHostActivity = signatureHostActivity;
    }
}
