/*
 * Runs a full-screen, multi-page form in a WebView with a SurfaceView signature pad laid over it,
 * and keeps page and stroke state in the shared CurrentScreenData singleton. onCreate locks down
 * the window, keeps the screen awake and wires the buttons, then initWidget loads the first page.
 * When that page reports 100% progress, loadPageData requests a LOAD_TO_PAGE load, and
 * onLoadComplete builds the pad through loadSignaturePad. Next, back, submit and idle timeout each
 * go through notifyToLoad, which runs one SignatureLoader at a time; onLoadComplete then either
 * loads the now-current page URI or returns to ZSHomeLoaderActivity. Pad touches append points to
 * the stroke lists under the surface-holder lock, and the SketchThread redraws those lists into an
 * off-screen bitmap about every 10 ms and copies it to the surface; undo and replay are
 * coordinated through the static mUndoPressed flag and the rendering flags.
 */
package com.garnenor.v11.homeloader.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garnenor.v11.dialogs.ActivityCircleDialog;
import com.garnenor.v11.dialogs.SubmitReviewForm;
import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.content.ZSConstants;
import com.garnenor.v11.homeloader.utils.PreferenceStorage;
import com.garnenor.v11.homeloader.utils.SideScrollViewDeterminer;
import com.garnenor.v11.homeloader.utils.ZSLog;
import com.garnenor.v11.homeloader.utils.ZSUtils;
import com.garnenor.v11.homeloader.views.CustomScrollView;
import com.garnenor.v11.loadmanager.LoaderListener;
import com.garnenor.v11.loadmanager.SignatureLoader;
import com.garnenor.v11.pageData.PageDataHelper;
import com.garnenor.v11.progress.NotifyProgress;
import com.garnenor.v11.signing.data.CurrentScreenData;
import com.garnenor.v11.signing.data.SigningMetadata;
import com.garnenor.v11.webPages.LogEvents;
import com.garnenor.v11.webPages.ZSUncaughtExceptionHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves at once as the click listener for all seven buttons, the loader listener, the
 * idle-timeout target and the signature host. The inner CustomWebView and SignatureView classes
 * read and write this activity's fields directly, so their behavior depends on the state kept
 * here.
 */
public class ZSFormViewActivity_Alternate extends FragmentActivity implements ZSConstants, ZSFormDelayHandler.FormView,
        LoaderListener, SignatureHostActivity, View.OnClickListener
{

    /**
     * The tag is built from ZSFormViewActivity, not from this class, so ZSLog lines written here
     * appear under that class's name.
     */
    private final static String TAG = ZSFormViewActivity.class.getSimpleName();
    /**
     * Static, so the value is shared by every instance and outlives this one; in this file it is
     * only ever reset to false, in the submit and timeout branch of onLoadComplete.
     */
    public static boolean mIsScrolling = false;
    /**
     * Static undo-in-progress flag shared by the UI thread and the SketchThread. svgUndoLast sets
     * it and the thread clears it on its third erase frame. While it is set, onTouchEvent drops
     * pad input and onClick ignores further undo presses.
     */
    public static boolean mUndoPressed = false;
    /**
     * Set in onPause when an undo is cut short while a progress dialog is up. onResume then
     * reloads the current page, and loadPageData shows its dialog without a circle and clears the
     * flag.
     */
    private static boolean mIsUndoAbortedOnPause = false;
    /**
     * SubmitReviewForm dialog opened by the submit button; it is kept so the submit and timeout
     * branch of onLoadComplete can dismiss it before leaving.
     */
    private DialogFragment dialogFragment;
    /**
     * Holds one int per screen pixel and is never written, so every entry stays 0, a fully
     * transparent ARGB value; eraseColor copies from it to blank a region of the pad bitmap. A
     * 1280x800 screen gives 1,024,000 entries.
     */
    private int[] mPixelArray;

    /**
     * mIsCoordinateRenderingOn is true while stored strokes are replayed onto a freshly built pad
     * or an undo redraw is pending. drawPoints only sets lastPointDrawn while it is on, and the
     * SketchThread turns it off once replay ends. mShiftToRight is the side the scroll bar moves
     * to on the next toggle press.
     */
    private boolean mIsCoordinateRenderingOn = false, mShiftToRight = false;

    // when bottom of page is reached, the back navigation must not be disabled
    private boolean mIsPageScrolledToBottom = false;

    // ensures that scrollView becomes eligible
    // to scroll only when data to be rendered gets loaded
    private boolean mIsDataRequestedOnPageLoad = false;

    /**
     * Re-read from preferences on every onResume, defaulting to false. When true the pad accepts
     * stylus input only; when false it accepts anything except a stylus.
     */
    private boolean mIsStylusToBeUsed = false;

    /**
     * URL reported by the latest onPageStarted. It is emptied on page change, so the about:blank
     * load in between never reaches loadPageData through onProgressChanged.
     */
    private String mLoadingUrl = "";
    /**
     * Last scale reported by onScaleChanged. It stays 0 until one is reported, and
     * loadSignaturePad treats 0 as meaning use the WebView's current scale.
     */
    private float mWebViewScale;

    // Common instance of CurrentScreenData{user/client, page info}
    private CurrentScreenData mCurrentScreenData = CurrentScreenData.getInstance();

    // Instance of Page Data Helper Class
    private PageDataHelper mPageDataHelper = null;

    // Instance for Handling Delay in IDLE
    private ZSFormDelayHandler mFormDelayHandler = null;

    // Instance for Location of the Device
    private ZSLocationHelper mLocationHelper = null;

    /**
     * Each of these buttons is wired to onClick. Up and down also carry press-and-hold touch
     * listeners, and submit, next, up and undo start disabled until a page has loaded.
     */
    private ImageView mUpScrollImv = null, mDownScrollImv = null, mUndoImv = null, // undo Image view
    mNextImv = null, mBackImv = null, mSubmitImv = null, mLeftRightToggleButton = null,
            mScrollBarBackgroundImage = null;

    // layout for Signable View
    private RelativeLayout mSignableViewRlv = null, mScrollSideBarRlv = null;

    // Interactive SignaturePad
    private SignatureView mSignatureView = null;
    // ScrollView to scroll the Web View
    private CustomScrollView mScrollView = null;
    /**
     * Built in code rather than from the layout. initWidget adds it to mSignableViewRlv, and it
     * sits under the signature pads that loadSignaturePad later adds to the same layout.
     */
    private CustomWebView mWebView = null;

    // Client to detect url loading status
    private WebViewClient mWebViewClient = null;

    // variables to hold power and WakeLock Object
    private PowerManager mPowerManager = null;
    /**
     * Acquired once in onCreate and released in onDestroy, so the screen stays on for the whole
     * lifetime of the form.
     */
    private PowerManager.WakeLock mWakeLock = null;

    // local UI handler to post chores to Main Thread
    private Handler mHandler = new Handler();

    /**
     * True on API 19 and later. It chooses how the WebView is reset between pages, whether the
     * next page URI is loaded after a delay, and which loadSignaturePad overload builds the pad.
     * It must be set before initWidget runs.
     */
    private boolean mIsKitKat;
    /**
     * Non-null exactly while a dialog from showProgress is up, so it also serves as the shown
     * flag: showProgress does nothing while it is set, and hideProgress sets it back to null.
     */
    private ActivityCircleDialog mProgressDialog;

    // keeps collapsing the status bar
    Thread mStatusBarCollapseThread = new Thread(new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                // The status bar service and its collapse method are looked up by reflection once,
                // outside the loop, and the method is made accessible before use.
                Object statusbarService = getSystemService("statusbar");
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                Method mInvokeCollapse = statusbarManager.getMethod("collapse");
                mInvokeCollapse.setAccessible(true);
                boolean mCollapseStatusBar = true;
                // collapse is invoked back to back with no pause. The local flag never turns
                // false, so the loop ends only when onDestroy interrupts the thread or an
                // invocation throws.
                while (mCollapseStatusBar && !mStatusBarCollapseThread.isInterrupted())
                {
                    mInvokeCollapse.invoke(statusbarService);
                }

            } catch (Exception e)
            {
                // If the reflective lookup or a call fails, the exception is printed and the
                // thread ends, leaving the status bar alone from then on.
                e.printStackTrace();
            }
        }
    });

    /**
     * Registered in onCreate for the restart action and unregistered in onDestroy. On that
     * broadcast it clears all shared screen data and then finishes this activity.
     */
    private BroadcastReceiver mClientSocketCloseReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                CurrentScreenData.getInstance().destroyAll();
                ZSFormViewActivity_Alternate.this.finish();
            } catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }

    };

    /**
     * Builds everything the form needs before the first page loads: window flags, wake lock, idle
     * timer, receiver, buttons and their listeners. It then hands over to initWidget.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Point size = new Point();
        ZSFormViewActivity_Alternate.this.getWindowManager().getDefaultDisplay().getSize(size);
        mPixelArray = new int[size.x * size.y];

        LogEvents.e("START","STARTING FUNCTION IS NEW SESSION : " );

        // The uncaught-exception handler is installed only when the static sCatchException switch
        // is on.
        if(ZSUncaughtExceptionHandler.sCatchException)
            Thread.setDefaultUncaughtExceptionHandler(new ZSUncaughtExceptionHandler(this));
        // disable screen capture and record option
        ZSUtils.secureWindowContents(this);

        // Disable Sleep
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT and FULL keep the screen and keyboard lit, ACQUIRE_CAUSES_WAKEUP turns the
        // screen on when the lock is acquired, and ON_AFTER_RELEASE keeps it on briefly after
        // release.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "My Tag");
        mWakeLock.acquire();

        // Initialize Page Data Helper instance
        mPageDataHelper = new PageDataHelper(this, mCurrentScreenData.isFreshRun());

        // Only a fresh run reads the server bundle from the intent extra. A re-invoked session
        // keeps the page, stroke and scroll data already held by the CurrentScreenData singleton,
        // and the PageDataHelper above gets the same fresh-run flag.
        if (mCurrentScreenData.isFreshRun())
        {
            Bundle packet = getIntent().getBundleExtra("DownloadedData");
            mCurrentScreenData.initializeWithServerData(packet, this);
        }

        // Creates UI
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // setContentView comes after requestWindowFeature, as Android requires, and before every
        // findViewById below.
        setContentView(R.layout.form_group);
        SideScrollViewDeterminer.resizeSideScrollLayout(this);

        // Initialize Idle delay handler and set a callback
        mFormDelayHandler = new ZSFormDelayHandler(mCurrentScreenData.getMaxIdleLimit());
        // The idle handler is created with the session's maximum idle time and reports to this
        // activity. formInactive is the path taken when that limit passes, and notifyViewActive
        // restarts the count.
        mFormDelayHandler.registerFormView(this);

        mScrollBarBackgroundImage = ((ImageView) findViewById(R.id.backgroundScrollImage));

        // Starts the status bar collapsing loop, which onDestroy interrupts.
        mStatusBarCollapseThread.start();
        View fDecorView = findViewById(R.id.layout);
        // Low-profile mode dims the system bar icons on the root layout.
        fDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        IntentFilter mFilter = new IntentFilter(
                "com.garnenor.v11.homeloader.app.restartGarnenorHomeloader");
        // The receiver is registered here and unregistered in onDestroy, so the two calls stay
        // paired over the activity lifetime.
        registerReceiver(mClientSocketCloseReceiver, mFilter);
        mIsPageScrolledToBottom = false;

        // Initialize location helper to start GPS
        mLocationHelper = new ZSLocationHelper(this);

        mScrollSideBarRlv = (RelativeLayout) findViewById(R.id.scroll_layout);
        // Starting at true means the first toggle press moves the scroll bar to the right edge.
        mShiftToRight = true;

        mSignableViewRlv = (RelativeLayout) findViewById(R.id.form_layout);

        // initialize action buttons
        mUpScrollImv = (ImageView) findViewById(R.id.up);
        mBackImv = (ImageView) findViewById(R.id.back);
        mSubmitImv = (ImageView) findViewById(R.id.submit);
        // Submit stays disabled until manageNavigationButtons sees the last page read to its
        // bottom.
        mSubmitImv.setEnabled(false);
        mUpScrollImv.setEnabled(false);
        mLeftRightToggleButton = (ImageView) findViewById(R.id.left_right_toggle);
        mDownScrollImv = (ImageView) findViewById(R.id.down);

        mUndoImv = (ImageView) findViewById(R.id.undo);
        mUndoImv.setImageResource(R.drawable.undo_disabled);
        // Undo starts disabled. It is enabled by the first new point drawn, or by the LOAD_TO_PAGE
        // branch when stored strokes exist.
        mUndoImv.setEnabled(false);

        mNextImv = (ImageView) findViewById(R.id.next);
        // Next stays disabled until the current page has been read to its bottom or needs no
        // scrolling.
        mNextImv.setEnabled(false);

        mWebView = new CustomWebView(this);
        mScrollView = (CustomScrollView) findViewById(R.id.scrollView);

        // pass instance of scrollView and signature host activity
        mScrollView.setSignatureHostActivity(this);
        // The scroll view keeps references to this activity and to the WebView, so it can move the
        // WebView and call back into the host.
        mScrollView.setWebView(mWebView);

        mNextImv.setOnClickListener(this);
        mBackImv.setOnClickListener(this);
        mUndoImv.setOnClickListener(this);
        mSubmitImv.setOnClickListener(this);
        mUpScrollImv.setOnClickListener(this);
        mDownScrollImv.setOnClickListener(this);
        mLeftRightToggleButton.setOnClickListener(this);

        // raise priority of the current thread
        android.os.Process.setThreadPriority(-4);

        // On pages delivered with scrolling disabled, both scroll buttons are disabled at once,
        // before any page content loads.
        if (mCurrentScreenData.isScrollDisabled())
        {
            mUpScrollImv.setEnabled(false);
            mDownScrollImv.setEnabled(false);
        }

        // Press and hold on the down button. ACTION_DOWN schedules upAction after 300 ms; it then
        // moves the scroll view 10 px down every 20 ms until release, or until the next step would
        // reach the upper limit. Returning false lets the button's own click handling run as well,
        // so a short tap also triggers onClick's single 10 px step.
        mDownScrollImv.setOnTouchListener(new View.OnTouchListener()
        {

            private Handler mHandler;
            private long mInitialDelay = 300, mRepeatDelay = 20;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Each touch restarts the idle timer, including every event of a hold.
                notifyViewActive();
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        // A new Handler is made on the UI thread for each press; ACTION_UP removes
                        // its pending step and drops it.
                        mHandler = new Handler();
                        mHandler.postDelayed(upAction, mInitialDelay);
                        break;
                    case MotionEvent.ACTION_UP:
                        // An ACTION_UP with no handler, meaning this listener saw no matching
                        // ACTION_DOWN, is consumed so that no click follows.
                        if (mHandler == null)
                            return true;
                        mHandler.removeCallbacks(upAction);
                        mHandler = null;
                        break;
                }

                return false;
            }

            Runnable upAction = new Runnable()
            {
                @Override
                public void run()
                {
                    int incrementScroll = mScrollView.getScrollY() + 10;
                    // Example: scrollY 500 gives 510, which is applied if it is below the upper
                    // limit. Once scrollY + 10 reaches the limit, repetition stops without moving,
                    // so the view rests less than 10 px short of the limit.
                    if (incrementScroll >= mScrollView.getScrollUpperLimit())
                    {
                        mHandler.removeCallbacks(upAction);
                        return;
                    }
                    mScrollView.scrollTo(mScrollView.getScrollX(), incrementScroll);
                    mHandler.postDelayed(upAction, mRepeatDelay);
                }
            };
        });

        // Mirror of the down button: after 300 ms, downAction moves the scroll view 10 px up every
        // 20 ms until release or until the top is near.
        mUpScrollImv.setOnTouchListener(new View.OnTouchListener()
        {

            private Handler mHandler;
            private long mInitialDelay = 300, mRepeatDelay = 20;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                notifyViewActive();
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        mHandler = new Handler();
                        mHandler.postDelayed(downAction, mInitialDelay);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (mHandler == null)
                            return true;
                        mHandler.removeCallbacks(downAction);
                        mHandler = null;
                        break;
                }

                return false;
            }

            Runnable downAction = new Runnable()
            {
                @Override
                public void run()
                {
                    int decrementScroll = mScrollView.getScrollY() - 10;
                    // Example: scrollY 25 steps to 15 and then to 5. From 5 the next value would
                    // be -5, so repetition stops and the view stays at 5 rather than 0.
                    if (decrementScroll <= 0)
                    {
                        mHandler.removeCallbacks(downAction);
                        return;
                    }
                    mScrollView.scrollTo(mScrollView.getScrollX(), decrementScroll);
                    mHandler.postDelayed(downAction, mRepeatDelay);
                }
            };
        });

        // Set before initWidget, which reads it.
        mIsKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        this.initWidget(savedInstanceState);
    }

    /**
     * Handles all seven buttons. Every click first restarts the idle timer, and no click is acted
     * on while a finger or stylus is still down on the pad.
     */
    @Override
    public void onClick(View view)
    {
        notifyViewActive();
        // view touches (scroll up/down; page next/previous....etc) must be disabled if signaturePad is
        // still in drawing state
        if (mSignatureView != null && mSignatureView.mIsTouchedDown)
            return;
        switch (view.getId())
        {
            case R.id.submit:
                // Submit only opens the SubmitReviewForm dialog; the save and exit happen later
                // through submitForm.
                displayDialog();
                break;
            case R.id.undo:
                try
                {
                    // Undo is refused while stored strokes are still being replayed or while a
                    // previous undo is still erasing.
                    if (mIsCoordinateRenderingOn || mUndoPressed)
                        return;
                    mSignatureView.svgUndoLast();
                    // After svgUndoLast, the current stroke list holds only the strokes to redraw.
                    // More than 35 points, say 36, turn on coordinate rendering and show a dialog
                    // without a circle; the SketchThread hides that dialog once the redraw reaches
                    // its last point.
                    if (mSignatureView.getCurrentStrokeLength() > 35)
                    {
                        mIsCoordinateRenderingOn = true;
                        showProgress(false);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

            case R.id.next:
                // Next is ignored on the last page. Otherwise a dialog is shown and a
                // LOAD_TO_XML_ONNEXT load is requested, which notifyToLoad drops if another load
                // is still running.
                if (!mCurrentScreenData.isLastPage())
                {
                    showProgress(true);
                    notifyToLoad(SignatureLoader.LOAD_TO_XML_ONNEXT);
                }
                break;

            case R.id.back:
                // Back is ignored on the first page, even when the button itself is enabled.
                if (!mCurrentScreenData.isFirstPage())
                {
                    time = System.currentTimeMillis();
                    showProgress(true);
                    notifyToLoad(SignatureLoader.LOAD_TO_XML_ONBACK);
                }
                break;

            case R.id.up:
            case R.id.down:
                int updatePos = 0;

                if (view.getId() == R.id.up)
                    updatePos = -10;
                else
                    updatePos = 10;

                // One tap moves the scroll view 10 px from the WebView's current vertical
                // position: at 200, up gives 190 and down gives 210.
                int oldPos = mWebView.getVerticalScrollPosition();
                int newPos = oldPos + updatePos;
                // scroll simultaneously both webview and scrollview must scroll synchronously
                mScrollView.scrollTo(mScrollView.getScrollX(), newPos);
                mScrollView.requestScroll();
                break;
            case R.id.left_right_toggle:
                // The current side is applied and then flipped, so presses alternate: true moves
                // the bar right, and the next press moves it left.
                toggleSideBar(mShiftToRight);
                mShiftToRight = !mShiftToRight ? true : false;
                break;
        }

    }

    long time = 0;
    /**
     * Posted from onPause when the screen will be re-invoked. It turns the tab setting flag on and
     * sends a sticky broadcast with the status action, so the broadcast stays available to
     * receivers registered later.
     */
    private Runnable keepRunning = new Runnable()
    {
        @Override
        public void run()
        {
            Log.e("", "<<<<<<com.ambir.NotifyHomeloaderStatus>>>>>");
            Intent fIntent = new Intent();
            fIntent.setAction("com.garnenor.v11.NotifyHomeloaderStatus");
            ZSConfigurationActivity.isTabSettingEnabled = true;
            sendStickyBroadcast(fIntent);
        }
    };

    /**
     * Not calling super keeps the system back key from finishing the form; leaving goes through
     * the submit, timeout or restart paths.
     */
    @Override
    public void onBackPressed()
    {
        // prevent back navigation
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mIsStylusToBeUsed = (Boolean) PreferenceStorage.retrieveData(this, "useStylus", false);
        notifyViewActive();
        // An undo cut short by onPause left the pad cleared. Reloading the displayed page replays
        // the stored strokes through the normal page-load path.
        if (mIsUndoAbortedOnPause)
        {
            mWebView.loadUrl(mCurrentScreenData.getCurrentlyDisplayedPageUri());
        }

        // Idle observation, blocked in onPause, resumes here. The tab setting flag that
        // keepRunning turned on is turned off again while the form is in front.
        mFormDelayHandler.continueObservation();
        ZSConfigurationActivity.isTabSettingEnabled = false;

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The idle timer is blocked while the activity is not in front, so time spent away does
        // not count toward the timeout.
        mFormDelayHandler.blockObservation();

        if (mCurrentScreenData.isScreenToBeReInvoked())
        {
            // An undo interrupted by the pause is abandoned. Whether its dialog was up is
            // remembered for onResume, the flags are reset, the sketch loop's running flag is
            // cleared directly, and all pads are removed.
            if (mUndoPressed)
            {
                mIsUndoAbortedOnPause = (mProgressDialog != null);
                hideProgress();
                mUndoPressed = false;
                mIsCoordinateRenderingOn = false;
                mSignatureView.mThread.mThreadIsRunning = false;
                clearSignaturePadAndMetaData();
            }
            // keepRunning is posted rather than run inline, so it executes after onPause has
            // returned.
            mHandler.postDelayed(keepRunning, 1);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // This is only a request; the runtime may ignore it.
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onDestroy()
    {
        // Errors from releasing the wake lock or unregistering the receiver are printed, and the
        // cleanup after the try still runs.
        try
        {
            mWakeLock.release();
            unregisterReceiver(mClientSocketCloseReceiver);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        mFormDelayHandler.unRegisterFormView(true);
        // Interrupting the collapse thread ends its loop, which checks isInterrupted on every
        // pass.
        mStatusBarCollapseThread.interrupt();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // saving page uri, page index and scroll position so the screen can be re-invoked

        if (mCurrentScreenData.isScreenToBeReInvoked())
        {
            int fCounter = mCurrentScreenData.getCurrentPageIndex();
            mCurrentScreenData.setSessionOld();
            mCurrentScreenData.setPageIndexAtHomePress(fCounter);
            mCurrentScreenData.setPageUriAtHomePress(mCurrentScreenData.getCurrentlyDisplayedPageUri());
            // The saved offset is the scroll view's scrollY, the same coordinate the scroll
            // buttons and surfaceChanged work in.
            mCurrentScreenData.setPageScrollPositionAtHomePress(mScrollView.getScrollY());
        }
    }

    /**
     * Sets back, next and submit from two facts: whether the page counts as read (bottom reached
     * or scrolling disabled) and where the page sits. Read last page: submit and back on, next
     * off. Read other page: next on, submit off, back on unless it is the first page. Unread page:
     * next and submit off. The back image is disabled on the first page and on a one-page form
     * while back itself may stay enabled; onClick's isFirstPage check is what stops it there.
     */
    @Override
    public void manageNavigationButtons(boolean bottomReached)
    {
        // Once the bottom of a page is reached it stays reached, because the value is ORed in,
        // until the LOAD_TO_PAGE case of onLoadComplete resets it.
        mIsPageScrolledToBottom |= bottomReached;

        // A page with scrolling disabled fits on screen, so it counts as read from the start.
        if (mIsPageScrolledToBottom || mCurrentScreenData.isScrollDisabled())
        {

            if (mCurrentScreenData.isLastPage())
            {

                mSubmitImv.setEnabled(true);
                mSubmitImv.setImageDrawable(getResources().getDrawable(R.drawable.submitselector));

                mBackImv.setImageResource(R.drawable.backselector);
                mBackImv.setEnabled(true);

                mNextImv.setEnabled(false);
                mNextImv.setImageDrawable(getResources().getDrawable(R.drawable.next_disabled));
            }
            else
            {

                if (mCurrentScreenData.isFirstPage())
                    mBackImv.setImageResource(R.drawable.back_disabled);
                else
                {
                    mBackImv.setImageResource(R.drawable.backselector);
                    mBackImv.setEnabled(true);
                }
                mNextImv.setEnabled(true);

                mSubmitImv.setEnabled(false);
                mSubmitImv.setImageResource(R.drawable.submit_disabled_new);
                mNextImv.setImageResource(R.drawable.nextselector);
            }
        }
        else
        {

            if (mCurrentScreenData.isLastPage())
            {

                mSubmitImv.setImageDrawable(getResources().getDrawable(R.drawable.submit_disabled_new));
                mBackImv.setImageResource(R.drawable.backselector);
                mSubmitImv.setEnabled(false);

                mNextImv.setEnabled(false);

                mNextImv.setImageDrawable(getResources().getDrawable(R.drawable.next_disabled));

            }
            else
            {

                if (mCurrentScreenData.isFirstPage())
                    mBackImv.setImageResource(R.drawable.back_disabled);
                else
                    mBackImv.setImageResource(R.drawable.backselector);
                mSubmitImv.setEnabled(false);
                mSubmitImv.setImageResource(R.drawable.submit_disabled_new);
                mNextImv.setEnabled(false);
                mNextImv.setImageResource(R.drawable.next_disabled);
            }
        }

        // A one-page form is first and last at once, so the back image is forced to disabled after
        // the branches above.
        if (mCurrentScreenData.getTotalPageCount() == 1)
        {
            mBackImv.setImageResource(R.drawable.back_disabled);
        }
    }

    @Override
    public void enableScrollDownButton(boolean down)
    {
        // The scroll arrows' enabled states change only through these two callbacks and the checks
        // in onCreate.
        mDownScrollImv.setEnabled(down);
    }

    @Override
    public void enableScrollUpButton(boolean up)
    {
        mUpScrollImv.setEnabled(up);
    }

    /**
     * Attaches the WebView, installs its clients, clears cookies, cache and history, and schedules
     * the first page load after the medium animation time. After that, the chrome client's 100%
     * progress drives loadPageData.
     */
    public void initWidget(Bundle savedInstanceState)
    {
        mSignableViewRlv.addView(mWebView);
        // On API 19 and later the WebView starts at full width and zero height on a blank page;
        // loadSignaturePad later sizes it from the content height.
        if(mIsKitKat)
        {
            RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) mWebView.getLayoutParams();
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.height = 0;
            mWebView.setLayoutParams(layoutParams);
            mWebView.loadUrl("about:blank");
        }
        
        manageNavigationButtons(false);
        mWebView.setVisibility(View.INVISIBLE); // view required to invisible in the beginning

        System.out.println("----kk");
        mWebView.setWebChromeClient(new WebChromeClient()
        {

            public void onProgressChanged(WebView view, int progress)
            {
                super.onProgressChanged(view, progress);
                Log.e("Signable", "----------kk***---" + progress + "------------>");

                // Progress can report 100 more than once per load. isLoadedAlready, reset in
                // onPageStarted, lets only the first one through. Empty and about:blank URLs never
                // load page data.
                if (progress == 100 && !isLoadedAlready && !TextUtils.isEmpty(mLoadingUrl)
                        && !mLoadingUrl.equalsIgnoreCase("about:blank"))
                {
                    isLoadedAlready = true;
                    Log.e("Signable", "-------------" + progress + "------------>");
                    // Page data is loaded half a second after the first 100% report, on the
                    // WebView's own handler.
                    mWebView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadPageData();
                        }
                    }, 500);
                }

            }
        });

        mWebViewClient = new WebViewClient()
        {

            @Override
            public void onLoadResource(WebView view, String url)
            {
                super.onLoadResource(view, url);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale)
            {
                // This scale is used on KitKat and later to size the signature pad in the
                // LOAD_TO_PAGE case of onLoadComplete.
                mWebViewScale = newScale;
                super.onScaleChanged(view, oldScale, newScale);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Each page start scrolls the wrapper back to the top, re-arms the single 100%
                // trigger, and records the URL as the displayed page, which onResume reloads and
                // onSaveInstanceState stores.
                super.onPageStarted(view, url, favicon);
                mLoadingUrl = url;
                mScrollView.scrollTo(0, 0);
                isLoadedAlready = false;
                mCurrentScreenData.setCurrentlyDisplayedPageUri(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // After a load error, the navigation buttons are enabled so the user can leave the
                // page.
                mNextImv.setEnabled(true);
                mBackImv.setEnabled(true);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {

                // Every SSL error cancels the load; no path here proceeds past one.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Undo is turned off on each finished page load. The LOAD_TO_PAGE branch or the
                // first new point turns it back on.
                mUndoImv.setImageResource(R.drawable.undo_disabled);
                mUndoImv.setEnabled(false);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
            {

                String username = null;
                String password = null;

                // Stored credentials are used only when the handler allows reuse, the WebView is
                // present, and exactly two values, username and password, come back for this host
                // and realm. Only the username is logged.
                boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

                if (reuseHttpAuthUsernamePassword && view != null)
                {
                    String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                    if (credentials != null && credentials.length == 2)
                    {
                        username = credentials[0];
                        password = credentials[1];

                        ZSLog.i(TAG, "onReceivedHttpAuthRequest >>>! username: [" + username + "]");
                    }
                }

                ZSLog.i(TAG, "onReceivedHttpAuthRequest >>>! reuseHttpAuthUsernamePassword: "
                        + reuseHttpAuthUsernamePassword);

                if (username != null && password != null)
                {
                    handler.proceed(username, password);
                }
                else
                {
                    // Without both values, the request falls to the default WebViewClient
                    // handling, which cancels it.
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
        };

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setHorizontalScrollBarEnabled(false);
        // createInstance must come before getInstance on CookieSyncManager. Session cookies, cache
        // and history are cleared before the first page, so each form run starts from an empty web
        // state.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();
        mWebView.clearCache(true);
        mWebView.clearHistory();

        showProgress(true);// Show Progress while loading initial web page
        // The first page URI is loaded after the system's medium animation time, with the progress
        // dialog already up; the script interface is added in the same step.
        mWebView.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                mWebView.loadUrl(mCurrentScreenData.getUriOfPageToLoad());
                mWebView.addJavascriptInterface(new JSInterface(), "garnenor");
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime));

    }

    /**
     * Returns the factor that shrinks the first size to fit the second and never enlarges:
     * createScale(1500, 1000) gives 0.667, while createScale(800, 1000) gives 1.
     */
    private float createScale(float original, float expected)
    {
        if (original > expected)
            return expected / original;
        return 1f;
    }

    /**
     * Guards the 100% progress trigger so loadPageData runs once per page start; onPageStarted
     * sets it back to false.
     */
    private boolean isLoadedAlready = false;

    /**
     * Pad builder used on API 19 and later, run 100 ms later on the UI handler. It turns the
     * WebView content height into a pixel height, decides whether the page scrolls, sizes the
     * WebView, adds a new SignatureView of matching size above it, and records the pad size in the
     * shared screen data.
     */
    public void loadSignaturePad(final Context context, final float scale)
    {

        mHandler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                float scaleFactor = 1;

                // A scale of 0 (none reported yet) or one equal to the current scale uses the
                // WebView's own scale. Example: scale 1.5 and content height 1000 give a projected
                // height of 1500 px.
                if (scale == 0 || scale == mWebView.getScale())
                    scaleFactor = mWebView.getScale();
                else
                    scaleFactor = scale;

                int signableViewHeight = (int) (scaleFactor * mWebView.getContentHeight());
                int scrollWallWidth = findViewById(R.id.backgroundScrollImage).getWidth();

                System.out.println("cCURRENT SCREEN ");
                // The previous pad's bitmap is recycled and its view hidden before the new pad is
                // built. The old view stays in the layout until clearSignaturePadAndMetaData
                // removes it.
                if (mSignatureView != null)
                    mSignatureView.clearSurface();

                // 10 px margins take 20 px off the width and 30 px off the height. Math.abs keeps
                // the width positive if the layout is narrower than 20 px.
                int signatureViewWidth = Math.abs(mSignableViewRlv.getWidth() - 20);
                int signatureViewHeight = signableViewHeight - 30;

                /* To avoid negative dimension issue */
                if (signatureViewHeight > 0 && signatureViewWidth > 0)
                {
                    Log.e("SignableViewHeight", signableViewHeight + " cCURRENT SCREEN HEIGHT :"
                            + mSignableViewRlv.getHeight() + " : "
                            + (signableViewHeight < mSignableViewRlv.getHeight()));

                    // Scroll-disabled is computed only while it is still false. A page shorter
                    // than its container, say 1500 against 1600, turns it on, and once on it is
                    // never turned off here.
                    if (!mCurrentScreenData.isScrollDisabled())
                    {
                        /*
                         * if invisible web view get sliced,
                         * then pack delivered with scroll disabled still has to be operated with scroll
                         * disabled even when WebView contents are without this property !
                         */
                        mCurrentScreenData.setScrollDisabled(signableViewHeight < mSignableViewRlv.getHeight());
                    }

                    // On a scrolling page the WebView keeps its projected height, the scroll view
                    // learns the scroll extent, and the arrows are shown.
                    if (!mCurrentScreenData.isScrollDisabled())
                    {

                        manageNavigationButtons(false);

                        mWebView.setVisibility(View.VISIBLE);

                        mScrollView.configureScrollingExtentDeterminer(signableViewHeight, scrollWallWidth);

                        mScrollBarBackgroundImage.setImageResource(R.drawable.srollbarbackgrnd_toggle_image);
                        mUpScrollImv.setVisibility(View.VISIBLE);
                        mDownScrollImv.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) mWebView
                                .getLayoutParams();
                        params.height = LayoutParams.WRAP_CONTENT;
                        params.width = LayoutParams.WRAP_CONTENT;
                        mWebView.setLayoutParams(params);
                    }
                    else
                    {
                        // disable scroll related views
                        mScrollView.disableScroll();
                        // With no scrolling the page counts as read as soon as it shows, so the
                        // navigation buttons are set as if the bottom had been reached.
                        manageNavigationButtons(true);

                        // A scroll-disabled page taller than its container is shrunk to fit.
                        // Projected 1500 in a 1000 x 800 container gives scale 0.667, a WebView of
                        // 533 x 1000, and a pad of 513 x 970 before edge trimming. A page that
                        // already fits keeps scale 1.
                        float scale = createScale(signableViewHeight, mSignableViewRlv.getHeight());
                        int newH = (int) (scale * signableViewHeight);
                        int newW = (int) (scale * mSignableViewRlv.getWidth());
                        RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) mWebView
                                .getLayoutParams();

                        params.height = newH;
                        params.width = newW;

                        System.out
                                .println(newW + "===kki==lcCURRENT SCREEN=" + scale + "=====" + newH);

                        mWebView.setLayoutParams(params);
                        mWebView.setVisibility(View.VISIBLE);
                        signatureViewWidth = newW - 20;
                        signatureViewHeight = newH - 30;
                        mScrollBarBackgroundImage.setImageResource(R.drawable.srollbarbackgrnd_toggle_image_disabled);
                        mUpScrollImv.setVisibility(View.GONE);
                        mDownScrollImv.setVisibility(View.GONE);
                    }

                    // reduce for cropped boundary/edges
                    signatureViewHeight -= (1 * 4 * scaleFactor);
                    // With scaleFactor 1.5 the edge trim takes 6 px from each dimension, so 513 x
                    // 970 becomes 507 x 964.
                    signatureViewWidth -= (1 * 4 * scaleFactor);

                    // The projected height and the visible extent feed isViewNearBottom, which
                    // compares them with the scroll offset.
                    mWebView.setProjectedWebViewHeight(signableViewHeight);
                    mWebView.setWebViewVisibleExtent(mSignableViewRlv.getHeight());

                    try
                    {
                        // A pad allocation that runs out of memory is retried once; a second
                        // OutOfMemoryError propagates.
                        mSignatureView = new SignatureView(context, signatureViewWidth, signatureViewHeight);
                    } catch (OutOfMemoryError e)
                    {
                        e.printStackTrace();
                        // The previous page's pad, if any, gives its bitmap back before the retry.
                        if (mSignatureView != null)
                            mSignatureView.clearSurface();
                        mSignatureView = new SignatureView(context, signatureViewWidth, signatureViewHeight);
                    }
                    // Every new pad gets a high-quality drawing cache and a hardware layer.
                    mSignatureView.setDrawingCacheEnabled(true);

                    mSignatureView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    mSignatureView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                            signatureViewWidth, signatureViewHeight);
                    // Margins grow with scale as 10 + 2 x scaleFactor, so 13 px at 1.5. The bottom
                    // margin is the parent's height less that inset, plus 1: 1000 - 13 + 1 = 988.
                    int bottomMargin = ((ViewGroup) mWebView.getParent()).getHeight() - (int) (10 + (1 * 2 * scaleFactor));
                    params.setMargins((int) (10 + (1 * 2 * scaleFactor)),
                            (int) (10 + (1 * 2 * scaleFactor)), (int) (10 + (1 * 2 * scaleFactor)),
                            bottomMargin + 1);

                    mSignatureView.setLayoutParams(params);
                    mSignableViewRlv.addView(mSignatureView);
                    // The pad size is stored through the WebView-size setters. Signing metadata is
                    // created from it only when none exists yet, and clearSignaturePadAndMetaData
                    // clears that metadata on page change.
                    mCurrentScreenData.setWebViewHeight(signatureViewHeight);
                    mCurrentScreenData.setWebViewWidth(signatureViewWidth);

                    if (!mCurrentScreenData.isSigningMetaDataSet())
                        mCurrentScreenData.createMetadata(signatureViewWidth, signatureViewHeight);

                }
            }
        }, 100);
    }

    /**
     * Pad builder used before API 19. Unlike the scaled overload, it always uses the WebView's
     * current scale, reserves 20 px of height instead of 30, leaves the WebView's layout size and
     * the buttons alone on scrolling pages, trims only 4 px of height, and uses fixed 10 px
     * margins.
     */
    public void loadSignaturePad(final Context context)
    {

        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {

                Log.e("--kk-Current-SignableViewHeight", mWebView.getContentHeight() + ": --kk-Current-Scale:"
                        + mWebView.getScale());

                // Example: scale 2.0 and content height 900 give 1800 px, which keeps scrolling on
                // in a 1400 px container unless it was already off.
                int signableViewHeight = (int) (mWebView.getScale() * mWebView.getContentHeight());
                int scrollWallWidth = findViewById(R.id.backgroundScrollImage).getWidth();

                if (mSignatureView != null)
                    mSignatureView.clearSurface();

                int signatureViewWidth = Math.abs(mSignableViewRlv.getWidth() - 20);
                int signatureViewHeight = signableViewHeight - 20;

                /* To avoid negative dimension issue */
                if (signatureViewHeight > 0 && signatureViewWidth > 0)
                {
                    Log.e("SignableViewHeight",
                            signableViewHeight + ":" + mSignableViewRlv.getHeight());

                    if (!mCurrentScreenData.isScrollDisabled())
                    {
                        /*
                         * if invisible web view get sliced,
                         * then pack delivered with scroll disabled still has to be operated with scroll
                         * disabled even when WebView contents are without this property !
                         */
                        mCurrentScreenData.setScrollDisabled(signableViewHeight < mSignableViewRlv.getHeight());
                    }

                    if (!mCurrentScreenData.isScrollDisabled())
                    {
                        mWebView.setVisibility(View.VISIBLE);

                        mScrollView.configureScrollingExtentDeterminer(signableViewHeight, scrollWallWidth);

                        mScrollBarBackgroundImage.setImageResource(R.drawable.srollbarbackgrnd_toggle_image);
                        mUpScrollImv.setVisibility(View.VISIBLE);
                        mDownScrollImv.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // disable scroll related views

                        mScrollView.disableScroll();
                        manageNavigationButtons(true);

                        float scale = createScale(signableViewHeight, mSignableViewRlv.getHeight());
                        int newH = (int) (scale * signableViewHeight);
                        int newW = (int) (scale * mSignableViewRlv.getWidth());

                        RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) mWebView
                                .getLayoutParams();

                        params.height = newH;
                        params.width = newW;

                        mWebView.setLayoutParams(params);
                        mWebView.setVisibility(View.VISIBLE);
                        signatureViewWidth = newW - 20;
                        signatureViewHeight = newH - 20;
                        mScrollBarBackgroundImage.setImageResource(R.drawable.srollbarbackgrnd_toggle_image_disabled);
                        mUpScrollImv.setVisibility(View.GONE);
                        mDownScrollImv.setVisibility(View.GONE);
                    }

                    // reduce for cropped boundary/edges
                    signatureViewHeight -= 1 * 4;

                    mWebView.setProjectedWebViewHeight(signableViewHeight);
                    mWebView.setWebViewVisibleExtent(mSignableViewRlv.getHeight());

                    try
                    {
                        mSignatureView = new SignatureView(context, signatureViewWidth, signatureViewHeight);
                    } catch (OutOfMemoryError e)
                    {
                        e.printStackTrace();
                        if (mSignatureView != null)
                            mSignatureView.clearSurface();
                        mSignatureView = new SignatureView(context, signatureViewWidth, signatureViewHeight);
                    }
                    mSignatureView.setDrawingCacheEnabled(true);

                    mSignatureView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    mSignatureView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                            signatureViewWidth, signatureViewHeight);
                    // With a parent 1000 px high, the bottom margin is 1000 - 10 + 1 = 991.
                    params.setMargins(10, 10, 10,
                            ((ViewGroup) mWebView.getParent()).getHeight() - 10 + 1);

                    mSignatureView.setLayoutParams(params);
                    mSignableViewRlv.addView(mSignatureView);

                    mCurrentScreenData.setWebViewHeight(signatureViewHeight);
                    mCurrentScreenData.setWebViewWidth(signatureViewWidth);

                    if (!mCurrentScreenData.isSigningMetaDataSet())
                        mCurrentScreenData.createMetadata(signatureViewWidth, signatureViewHeight);

                }
            }
        }, 100);
    }

    /**
     * Runs once per page after the 100% progress trigger. It stores the current GPS location,
     * decides whether stored strokes must be replayed, and requests the LOAD_TO_PAGE load that
     * leads to the pad being built.
     */
    private void loadPageData()
    {

        mCurrentScreenData.setCurrentGPSLocation(mLocationHelper.getLocationString());
        String fileName = mCurrentScreenData.getFileNameOfCurrentPage();
        boolean[] dataInfo = mPageDataHelper.isPageDataAvailable(fileName);
        // evaluate if coordinate data is available and allocate to current page
        mIsCoordinateRenderingOn = (dataInfo[0] && dataInfo[1]) || !mCurrentScreenData.isEmpty();

        // mIsDataRequestedOnPageLoad holds back the SketchThread's direct surface drawing until
        // the replay cycle ends. The dialog shows a circle unless this load follows an aborted
        // undo.
        mIsDataRequestedOnPageLoad = mIsCoordinateRenderingOn;
        if (mIsCoordinateRenderingOn)
            showProgress(mIsUndoAbortedOnPause ? false : true);
        mIsUndoAbortedOnPause = false;

        notifyToLoad(SignatureLoader.LOAD_TO_PAGE);
    }

    // Removes the signature views and clears the signature metadata
    public void clearSignaturePadAndMetaData()
    {
        // Posted to the UI thread, so onPause and load completion can both call it. Children are
        // walked from the end down to index 1, so a removal never shifts a child not yet visited.
        // The first pass, at childCount, gets null from getChildAt and does nothing. Each pad's
        // sketch loop is told to stop before its view is removed.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // remove all current signatureViews and clear corresponding data
                RelativeLayout signaturePadLayout = mSignableViewRlv;
                int childCount = signaturePadLayout.getChildCount();

                ZSLog.d(TAG, "there are " + (childCount - 1) + " signature area will to be hidden");

                for (int index = childCount; index > 0; index--)
                {
                    if (signaturePadLayout.getChildAt(index) instanceof SignatureView)
                    {
                        ((SignatureView) signaturePadLayout.getChildAt(index)).stopThread();
                        signaturePadLayout.removeViewAt(index);
                    }
                }
                // Metadata is cleared after every pad is gone, so the next loadSignaturePad
                // creates it afresh.
                mCurrentScreenData.clearSignatureMetaData();
            }
        });
    }

    @Override
    public void formInactive()
    {
        // On idle timeout, a NotifyProgress task is started with the current page index, and a
        // LOAD_TO_XML_ONTIMEOUT load is requested; it ends in the same exit branch as submit.
        NotifyProgress task = new NotifyProgress(this, "" + mCurrentScreenData.getCurrentPageIndex(), 2);
        task.start();

        showProgress(true);
        notifyToLoad(SignatureLoader.LOAD_TO_XML_ONTIMEOUT);
    }

    /*
     * Alert Dialog to display options to user getting out of form
     */
    private void displayDialog()
    {
        dialogFragment = new SubmitReviewForm();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        dialogFragment.show(fragmentTransaction, "dialog");
    }

    public void submitForm()
    {
        // Completes in onLoadComplete's submit branch, which dismisses the SubmitReviewForm dialog
        // and returns to the home loader.
        showProgress(true);
        notifyToLoad(SignatureLoader.LOAD_TO_XML_ONSUBMIT);
    }

    private void showProgress(boolean circleEnabled)
    {
        // Only one dialog is shown at a time. While it is up the idle timer is blocked, so a slow
        // load never counts as inactivity, and circleEnabled is passed to showDistinctly before
        // showing.
        if (mProgressDialog == null)
        {
            mFormDelayHandler.blockObservation();

            mProgressDialog = new ActivityCircleDialog();
            mProgressDialog.showDistinctly(circleEnabled);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            mProgressDialog.show(ft, "dialog");
        }
    }

    private void hideProgress()
    {
        Log.e("LastProgress", "LastProgress" + ">>" + "HIDE PROGRESS" + "<<");
        // Idle observation resumes even when no dialog was showing.
        mFormDelayHandler.continueObservation();
        if (mProgressDialog != null)
        {
            try
            {
                // dismiss can throw, for example after the activity state is saved. The field is
                // cleared anyway, so showProgress can open a new dialog.
                mProgressDialog.dismiss();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            mProgressDialog = null;
        }
    }

    public void reviewForm()
    {
    }

    /**
     * Called at the start of every load completion; the LOAD_TO_PAGE branch re-enables the buttons
     * that apply.
     */
    private void disableNavigationWidgets()
    {
        mNextImv.setEnabled(false);
        mBackImv.setEnabled(false);
        mUndoImv.setImageResource(R.drawable.undo_disabled);
        mUndoImv.setEnabled(false);
    }

    private void notifyPageProgress(int pageIndex)
    {
    }

    /**
     * Non-null while a load runs. notifyToLoad refuses new loads meanwhile, and onLoadComplete
     * sets it back to null first.
     */
    private SignatureLoader mSignatureLoader = null;

    long timetrace;

    @Override
    public void notifyToLoad(int loadType)
    {
        // Start time for the next and back timing log in onLoadComplete.
        timetrace = System.currentTimeMillis();

        Log.e("TimeConsumption", "TIME CONSUMPTION STARTS: ");
        // A request made while another load is running is dropped, not queued.
        if (mSignatureLoader == null)
        {
            mSignatureLoader = new SignatureLoader(mPageDataHelper, this, loadType);
            // The loader gets the current page's file name before execute starts it.
            mSignatureLoader.setValuesToStore(mCurrentScreenData.getFileNameOfCurrentPage());

            mSignatureLoader.execute();
        }
    }

    /**
     * Dispatches on the finished load type. Next and back move to the neighbouring page and start
     * loading its URI, a page load builds the pad, and submit or timeout leave for the home
     * loader.
     */
    @Override
    public void onLoadComplete(boolean status, int type)
    {
        // Cleared before anything else, so later loads can start, such as the one loadPageData
        // requests once the new page finishes.
        mSignatureLoader = null;
        disableNavigationWidgets();
        notifyViewActive();
        switch (type)
        {
            case SignatureLoader.LOAD_TO_XML_ONBACK:
            case SignatureLoader.LOAD_TO_XML_ONNEXT:
                timetrace = (System.currentTimeMillis() - timetrace);
                Log.e("TimeConsumption", "TIME CONSUMPTION ENDS: " + timetrace);
                mCurrentScreenData.requestNavigationToNext(type == 2);
                // The page is flipped and its stroke values, pads and metadata are cleared before
                // any new URI loads, so nothing from the old page carries over.
                mCurrentScreenData.flipPage();
                mCurrentScreenData.clearSignatureValues();
                clearSignaturePadAndMetaData();
                mWebView.clearCache(true);
                mWebView.clearHistory();
                // Emptying mLoadingUrl keeps the about:blank load below from passing the 100%
                // check.
                mLoadingUrl = "";
                mWebView.clearView();
                
                
                android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) mWebView
                        .getLayoutParams();
                // The WebView is reset to its pre-measure size: full width and zero height on API
                // 19 and later, wrap content on lower API levels.
                if (mIsKitKat)
                {
                    params.width = LayoutParams.MATCH_PARENT;
                    params.height = 0;
                }
                else
                {
                    params.width = LayoutParams.WRAP_CONTENT;
                    params.height = LayoutParams.WRAP_CONTENT;
                }
                
                mWebView.setLayoutParams(params);
                mWebView.loadUrl("about:blank");

                // Hidden until loadSignaturePad sizes and shows it again.
                mWebView.setVisibility(View.INVISIBLE);

                int fCounterToDisplay = mCurrentScreenData.getCurrentPageIndex();

                notifyPageProgress(fCounterToDisplay);

                // On API 19 and later the next URI is loaded after the medium animation time;
                // lower API levels load it at once.
                if(mIsKitKat)
                {
                    mWebView.postDelayed(new Runnable()
                    {
                        
                        @Override
                        public void run()
                        {
                            mWebView.loadUrl(mCurrentScreenData.getUriOfPageToLoad());
                        }
                    }, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                }
                else
                    mWebView.loadUrl(mCurrentScreenData.getUriOfPageToLoad());
                break;

            case SignatureLoader.LOAD_TO_PAGE:
                if (mCurrentScreenData.getCurrentPageIndex() == 1)
                    notifyPageProgress(1);
                // More than one stored entry means strokes exist: undo is enabled, and the dialog
                // stays up for the SketchThread to close after replay. Otherwise there is nothing
                // to replay, and the dialog is hidden now.
                if (mCurrentScreenData.getSignatureDataListSize() > 1)
                {
                    mUndoImv.setImageResource(R.drawable.undoselector);
                    mUndoImv.setEnabled(true);
                }
                else
                    hideProgress();
                mNextImv.setEnabled(true);
                mBackImv.setEnabled(true);
                // The new page starts unread, so the sticky bottom flag is cleared before the
                // buttons are recomputed.
                mIsPageScrolledToBottom = false;
                manageNavigationButtons(false);

                // Get Webview's scale and load signature pad
                if (mIsKitKat)
                    loadSignaturePad(this, mWebViewScale);
                else
                    loadSignaturePad(ZSFormViewActivity_Alternate.this);
                break;

            case SignatureLoader.LOAD_TO_XML_ONSUBMIT:
            case SignatureLoader.LOAD_TO_XML_ONTIMEOUT:
                LogEvents.checkFlow(this, "<<<<<<LOAD TO XML ON SUBMIT>>>>>>");
                // Both dialogs are dismissed and the undo and scrolling flags reset before the
                // form is marked submitted and left.
                hideProgress();
                if (dialogFragment != null)
                {
                    dialogFragment.dismiss();
                    dialogFragment = null;
                }

                mIsScrolling = false;
                mIsUndoAbortedOnPause = false;
                clearSignaturePadAndMetaData();
                ZSConfigurationActivity.isTabSettingEnabled = false;
                mCurrentScreenData.setFormSubmitted();

                // Return to the home loader
                Intent intent = new Intent();
                intent.setClass(this, ZSHomeLoaderActivity.class);
                // CLEAR_TOP brings back an existing home loader instance and finishes the
                // activities above it. The extras carry the submit flag, the first page URL and
                // the page count.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                intent.putExtra("Submit", true);
                intent.putExtra("authority_url", mCurrentScreenData.getFirstPageUrl());
                intent.putExtra("page_count", mCurrentScreenData.getTotalPageCount());
                startActivity(intent);
                finish();
                break;
        }

    }

    @Override
    public Context getContext()
    {
        return this;
    }

    // call when any view is touched/ signaturePad is drawn upon
    @Override
    public void notifyViewActive()
    {
        // The button, scroll and pad touch handlers, the WebView's scroll callback, and each
        // resume and load completion restart the idle timer through here.
        mFormDelayHandler.resetTimerOnTouch(this);
    }

    /**
     * Moves the scroll bar to one side and the form to the other. True aligns the bar to the
     * parent's right with the form left of it, and false mirrors both. The selected state lets the
     * toggle and bar background images switch.
     */
    private void toggleSideBar(boolean atRight)
    {
        mLeftRightToggleButton.setSelected(atRight);

        mScrollBarBackgroundImage.setSelected(atRight);

        int absolutePos = atRight ? RelativeLayout.ALIGN_PARENT_RIGHT
                : RelativeLayout.ALIGN_PARENT_LEFT;
        int toPos = atRight ? RelativeLayout.LEFT_OF : RelativeLayout.RIGHT_OF;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.addRule(absolutePos);
        mScrollSideBarRlv.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(toPos, R.id.scroll_layout);
        mSignableViewRlv.setLayoutParams(params);

    }

    /**
     * Blanks a rectangle of the bitmap by copying transparent zeros from mPixelArray, with the
     * rectangle's width as the stride. Example: (97,197)-(303,263) is 206 x 66, so 13,596 pixels
     * are cleared. The rectangle must lie inside the bitmap, and the bitmap must be mutable.
     */
    public void eraseColor(Bitmap myBitmap, Rect rect)
    {
        Bitmap bitmap = myBitmap;
        int w = rect.right - rect.left;
        int h = rect.bottom - rect.top;

        bitmap.setPixels(mPixelArray, 0/* offset */, w/* stride */, rect.left, rect.top, w, h);
    }

    /**
     * WebView subclass that keeps the signature overlay and the outer scroll view in step with its
     * own scrolling, and judges when the page has been read to its bottom.
     */
    public class CustomWebView extends WebView
    {

        private int mScrollPosition = 0;
        private int mProjectedWebViewHeight = 0;
        private int mWebViewVisibleExtent = 0;
        private Canvas myCanvas;

        public CustomWebView(Context context)
        {
            super(context);

            // Zoom, overview mode and wide viewport are off, and the initial scale is 100%;
            // JavaScript is on for the page scripts.
            getSettings().setBuiltInZoomControls(false);
            getSettings().setSupportZoom(false);
            getSettings().setLoadWithOverviewMode(false);
            getSettings().setUseWideViewPort(false);

            getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            getSettings().setJavaScriptEnabled(true);

            setInitialScale(100);
        }

        /**
         * The attribute constructors skip the settings above; this activity builds its WebView
         * with the single-argument constructor.
         */
        public CustomWebView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public CustomWebView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt)
        {
            super.onScrollChanged(l, t, oldl, oldt);
            notifyViewActive();

            // The new vertical offset is cached for getVerticalScrollPosition and
            // isViewNearBottom.
            mScrollPosition = computeVerticalScrollOffset();

            /* keep the signature overlay aligned with the scrolled web content */
            scrollOverlyingSignatureSurface(mScrollPosition);
            int currentScrollPosition = mScrollView.getCurrentVerticalScroll();
            // The scroll view only follows forward: a WebView offset of 600 against a scroll view
            // at 550 scrolls it by 50, and the bottom check then updates the buttons. Scrolling
            // back up does not move the scroll view here.
            if (mScrollPosition > currentScrollPosition)
            {
                mScrollView.scrollBy(0, mScrollPosition - currentScrollPosition);
                manageNavigationButtons(isViewNearBottom());
            }
        }

        public void setProjectedWebViewHeight(int projectedHeight)
        {
            mProjectedWebViewHeight = projectedHeight;
        }

        public void setWebViewVisibleExtent(int visibleExtent)
        {
            mWebViewVisibleExtent = visibleExtent;
        }

        // indicates if webview's opaque part has reached near it's bottom
        private boolean isViewNearBottom()
        {
            // Measures the read fraction of the projected height: a visible extent of 1000 plus an
            // offset of 900, over 2100, is 0.905, which counts as near bottom. Before
            // setProjectedWebViewHeight runs the divisor is 0, so a positive numerator gives
            // Infinity and also counts.
            float ratio = (float) (mWebViewVisibleExtent + mScrollPosition) / mProjectedWebViewHeight;
            return ratio >= 0.9;
        }

        public void lockCanvas()
        {
            // Locks the pad's surface into this WebView's canvas field, and unlockCanvas must
            // follow to post it. Both need a pad with a sketch thread.
            myCanvas = mSignatureView.getSketchThreadSurfaceHolder().lockCanvas(null);
        }

        public void unlockCanvas()
        {
            mSignatureView.getSketchThreadSurfaceHolder().unlockCanvasAndPost(myCanvas);
        }

        private void scrollOverlyingSignatureSurface(float scrollY)
        {
            // Shifts the pad by translation so it moves with the content: a pad with top 13 at
            // scroll 200 is drawn at y = -187.
            if (mSignatureView != null)
                mSignatureView.setY(mSignatureView.getTop() - scrollY);
        }

        public int getVerticalScrollPosition()
        {
            // Falls back to getScrollY while no positive offset has been cached.
            int position = mScrollPosition > 0 ? mScrollPosition : this.getScrollY();
            return position;
        }
    }

    /**
     * Exposed to page scripts under the name "garnenor".
     */
    final class JSInterface
    {
        /**
         * Only logs the position, height and colours a page script reports; nothing on screen
         * changes.
         */
        public void showSignaturePad(String screenID, int offsetLeft, int offsetFromTop, int offsetRight, int height,
                String backgroundColor, String foregroundColor)
        {
            Log.e("Info", "Height Reported :" + height);
            Log.e("Info", "Left Offset Reported :" + offsetLeft);
            Log.e("Info", "Right Offset Reported :" + offsetRight);
            Log.e("Info", "BackGround Color :" + backgroundColor);
            Log.e("Info", "ForeGround Color:" + foregroundColor);
            
        }
    }

    /**
     * Sketching Area. Allows the user to write his digital signature using his finger or a stylus
     * over a canvas laid on top of the web form.
     */
    public class SignatureView extends SurfaceView implements SurfaceHolder.Callback
    {
        /**
         * Transparent drawing surface laid above the WebView. Touches append points to the stroke
         * lists under the holder lock, and a SketchThread redraws those lists into mBitmap and
         * onto the surface. Undo shrinks the stored stroke data and redraws what overlaps the
         * removed stroke.
         */
        private static final float STROKE_WIDTH_THICK = 6f,
                STROKE_WIDTH = 3f;
        /**
         * Cap on points kept in the current stroke list; once it is reached, AddNewPoint drops the
         * oldest point.
         */
        private static final int MAX_QUEUE_SIZE = 50000;

        /**
         * Drawing loop for one pad. On each pass, about every 10 ms, it draws pending points into
         * the bitmap, locks all or part of the surface, copies the bitmap to it and posts it.
         */
        class SketchThread extends Thread
        {

            private SurfaceHolder mSurfaceHolder;
            private boolean mThreadIsRunning = false;
            // The surface canvas of the current frame, held apart from the off-screen myCanvas.
            private Canvas mSurfaceCanvas = null;
            /**
             * Counts the erase frames of an undo. Frames with the counter at 0, 1 and 2 erase, and
             * the frame at 2 also clears mUndoPressed. The increment then leaves it at 3, which
             * the replay-finished branch takes as the cue to reset the deletion box.
             */
            private int clearCounterDoubleBufferedDrawing = 0;
            boolean mIsCanvasLocked = false;
            private Rect rect;

            public SketchThread(SurfaceHolder surfaceHolder)
            {
                mSurfaceHolder = surfaceHolder;

            }

            /**
             * Stopping sleeps 10 ms, one loop period, which gives a pass already in progress time
             * to finish before the caller goes on.
             */
            public void setRunning(boolean run)
            {
                mThreadIsRunning = run;
                if (!mThreadIsRunning)
                {
                    try
                    {
                        Thread.sleep(10);
                    } catch (Exception ex)
                    {
                        ZSLog.d(TAG, "Destroying Thread" + ex.toString());
                    }
                }
            }

            public SurfaceHolder getSurfaceHolder()
            {
                return mSurfaceHolder;
            }

            @Override
            public void run()
            {
                while (mThreadIsRunning)
                {
                	
                    try
                    {
                        // The holder is the lock shared with onTouchEvent and svgUndoLast, so the
                        // stroke lists are not swapped in the middle of a frame.
                        synchronized (mSurfaceHolder)
                        {

                            // myCanvas here is the SignatureView field, the off-screen canvas.
                            // surfaceCreated sets it, so nothing is drawn before the surface exists.
                            if (myCanvas != null)
                            {
                            	
                                myCanvas.setBitmap(mBitmap);
                                // Normal frames draw the pending points into the bitmap first,
                                // then lock the whole surface.
                                if (!mUndoPressed)
                                {

                                    drawPoints(myCanvas);

                                    mSurfaceCanvas = mSurfaceHolder.lockCanvas(null);
                                }
                                else
                                {
                                    // During undo only the bounding box of the removed stroke is
                                    // locked, padded by 3 px on each side to cover the stroke
                                    // width. For points spanning (100,200)-(300,260) the locked
                                    // rect is (97,197)-(303,263).
                                    // rect is kept inside the bitmap, so a stroke at the pad's edge
                                    // can still be erased.
                                    rect = new Rect((int) mTopPoint.x - 3, (int) mTopPoint.y - 3, (int) mLastPoint.x + 3,
                                            (int) mLastPoint.y + 3);
                                    rect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

                                    mSurfaceCanvas = mSurfaceHolder.lockCanvas(rect);
                                }

                                if (mSurfaceCanvas != null)
                                {
                                    if (mUndoPressed)
                                    {
                                        // The region is blanked in the bitmap, and the bitmap is
                                        // drawn with the CLEAR eraser paint so the same region of
                                        // the surface is emptied too.
                                        eraseColor(mBitmap, rect);
                                        mSurfaceCanvas.drawBitmap(mBitmap, 0, 0, mEraserPaint);
                                        if (clearCounterDoubleBufferedDrawing == 2)
                                        {
                                            mUndoPressed = false;
                                        }
                                        clearCounterDoubleBufferedDrawing++;

                                    }
                                    else if (lastPointDrawn)
                                    {
                                        // After an undo's three erase frames, the deletion box is
                                        // reset: the top point to the bitmap's size and the last
                                        // point to the origin, so the next
                                        // constructDeletionRectangle call starts a fresh box.
                                        if (clearCounterDoubleBufferedDrawing > 2)
                                        {
                                            mRectToDelete = new RectF(0, 0, 0, 0);
                                            mTopPoint = new PointF(mBitmap.getWidth(), mBitmap.getHeight());
                                            mLastPoint = new PointF(0, 0);
                                            mIntersectedRects = new ArrayList<SigningMetadata.StrokeRect>();
                                        }
                                        mIsCoordinateRenderingOn = false;

                                        // doubleBufferCounter cycles 0, 1, 2, 0, and the reset
                                        // happens only on the pass where it is 2. Until then the
                                        // finished replay keeps being composited; then the current
                                        // stroke becomes a two-entry list ending in a separator,
                                        // lastPointDrawn is cleared, and the dialog is dismissed.
                                        if (doubleBufferCounter == 2)
                                        {
                                            mCurrentStroke = new LinkedList<PointF>();
                                            mCurrentStroke.add(new PointF(0, 0));
                                            mCurrentStroke.add(new PointF(-1, -1));
                                            
                                            mCurrentStrokePressure = new LinkedList<Float>();
                                            mCurrentStrokePressure.add(0f);
                                            mCurrentStrokePressure.add(-1f);

                                            lastPointDrawn = false;

                                            // Ending the replay also lifts the page-load hold on
                                            // direct surface drawing.
                                            if (mIsDataRequestedOnPageLoad)
                                            {
                                                mIsDataRequestedOnPageLoad = false;
                                            }

                                            // hideProgress works with the fragment manager, so it
                                            // is posted to the UI thread.
                                            runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    hideProgress();
                                                }
                                            });
                                        }
                                        doubleBufferCounter++;
                                        if (doubleBufferCounter > 2)
                                            doubleBufferCounter = 0;
                                    }

                                    // During undo or right after a replay, the points are also
                                    // drawn straight onto the surface, unless the page-load replay
                                    // is still holding that back.
                                    if ((mUndoPressed || lastPointDrawn) && !mIsDataRequestedOnPageLoad)
                                    {
                                        drawPoints(mSurfaceCanvas);

                                        // An undo with no replay running marks lastPointDrawn, so
                                        // the following frames take the reset branch above.
                                        if (mUndoPressed && !mIsCoordinateRenderingOn)
                                            lastPointDrawn = true;
                                    }

                                    // The whole bitmap is composited over the surface on every
                                    // frame with the stroke paint.
                                    mSurfaceCanvas.drawBitmap(mBitmap, 0, 0, mPaint);

                                }

                            }

                        }// End of synchronized
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();

                    } finally
                    {
                        // Whatever was locked is posted in finally, even when drawing threw, so
                        // the surface is not left locked.
                        if (mSurfaceCanvas != null)
                        {
                            mSurfaceHolder.unlockCanvasAndPost(mSurfaceCanvas);
                            mSurfaceCanvas = null;
                        }
                    }
                    try
                    {
                        // The 10 ms pause caps the loop at about 100 passes a second; an interrupt
                        // only cuts one pause short.
                        Thread.sleep(10);
                    } catch (InterruptedException e)
                    {
                    }

                }
            }

            public void setClearCounterDoubleBufferedDrawing(int clearCounter)
            {
                clearCounterDoubleBufferedDrawing = clearCounter;
            }

            public int getClearCounterDoubleBufferedDrawing()
            {
                return clearCounterDoubleBufferedDrawing;
            }
        }

        // thread that draws onto the surface
        private SketchThread mThread = null;
        // canvas paint objects
        private volatile Paint mPaint = null;
        private volatile Paint mEraserPaint = null;
        /**
         * The velocity tracker lives from ACTION_DOWN, where it is obtained on demand, to
         * ACTION_UP, where it is recycled; maxVelocity caps the computed velocities.
         */
        private VelocityTracker velocityTracker;
        private int maxVelocity;

        /**
         * Off-screen canvas rebound to mBitmap on every frame. surfaceCreated creates it, and the
         * sketch loop draws nothing while it is null.
         */
        private Canvas myCanvas = null;
        /**
         * Bounding box of the points removed by undo: top-left in mTopPoint, bottom-right in
         * mLastPoint. Starting them at (width, height) and (0, 0) lets the first point set both
         * corners.
         */
        public PointF mTopPoint, mLastPoint;

        /**
         * Stroke rectangles that meet the deletion box; after erasing, only these strokes are
         * redrawn.
         */
        ArrayList<SigningMetadata.StrokeRect> mIntersectedRects = new ArrayList<SigningMetadata.StrokeRect>();

        /**
         * Set by drawPoints when replay reaches the stored last point, and by the sketch loop
         * after an undo; it starts the replay-finished branch.
         */
        private boolean lastPointDrawn = false;
        /**
         * Base stroke width in pixels, scaled per point by pressure in drawPoints.
         */
        private float mStrokeWidth;

        RectF mRectToDelete;

        private int doubleBufferCounter = 0;
        /**
         * Points and pressures are kept in parallel, with (-1,-1) and -1 marking the end of a
         * stroke; drawPoints reads the pressure at the same index as the point. surfaceChanged
         * points both at the stored lists, while ACTION_DOWN gives them fresh lists for the new
         * stroke.
         */
        private LinkedList<PointF> mCurrentStroke = null;
        private LinkedList<Float> mCurrentStrokePressure = null;

        // bitmap the strokes are drawn on
        private Bitmap mBitmap = null;

        private Paint mSectorPaint = null;

        public SurfaceHolder getSketchThreadSurfaceHolder()
        {
            // Returns null when no sketch thread exists.
            return mThread == null ? null : mThread.getSurfaceHolder();
        }

        public Bitmap getBitmap()
        {
            return mBitmap;
        }

        public int getCurrentStrokeLength()
        {
            return (mCurrentStroke != null ? mCurrentStroke.size() : 0);
        }

        public SignatureView(Context context, int width, int height)
        {
            super(context);

            setBackgroundColor(Color.TRANSPARENT);

            // ARGB_8888 uses 4 bytes per pixel, so a 507 x 964 pad allocates 1,954,992 bytes. A
            // failure here is the OutOfMemoryError that loadSignaturePad retries once.
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            maxVelocity = ViewConfiguration.getMaximumFlingVelocity();
            // Translucent format, a transparent background and top z-order let the WebView show
            // through wherever nothing has been drawn.
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setZOrderOnTop(true);

            mCurrentStroke = new LinkedList<PointF>();
            mCurrentStrokePressure = new LinkedList<Float>();
            mTopPoint = new PointF(width, height);
            mLastPoint = new PointF(0, 0);
            mSectorPaint = new Paint();
            mSectorPaint.setColor(0xffff0000);
            mSectorPaint.setStyle(Paint.Style.STROKE);

            // creates a Paint object and sets the appropriate parameters
            mPaint = new Paint(Paint.DITHER_FLAG);
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);

            mPaint.setColor(Color.BLUE);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The stroke width is half a millimetre in pixels: 320 dpi / 25.4 is about 12.6 px per
            // mm, so the base width is about 6.3 px.
            mStrokeWidth = metrics.densityDpi;
            mStrokeWidth = (mStrokeWidth / 25.4f) * .5f;

            mPaint.setStrokeWidth(mStrokeWidth);

            mEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The eraser paint clears whatever it covers, and a blur of radius 15 softens its
            // edge.
            mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mEraserPaint.setColor(Color.TRANSPARENT);
            mEraserPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

            // The thread is created here but started only in surfaceCreated, once there is a
            // surface to draw on.
            getHolder().addCallback(this);
            mThread = new SketchThread(getHolder());
            setFocusable(true);
        }

        public void destroyBitmap()
        {
            mBitmap.recycle();
            mBitmap = null;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // A fresh off-screen canvas on each surface creation lets the sketch loop start
            // drawing.
            myCanvas = new Canvas();
            // A thread can be started only once, so it is started only while it is not alive, and
            // one that surfaceDestroyed ended is replaced.
            if (!mThread.isAlive())
            {
                if (mThread.getState() == Thread.State.TERMINATED)
                    mThread = new SketchThread(getHolder());
                ZSLog.i("mThread ", "to be started .. ");
                mThread.setRunning(true);
                mThread.start();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            int scroll;
            // A stored scroll offset, with -1 meaning none, is applied once and then reset, so
            // later surface changes do not jump back.
            if ((scroll = mCurrentScreenData.getScrollWhenHomePressed()) != -1)
            {
                System.out.println(">onScroll : " + scroll);
                mScrollView.scrollTo(0, scroll);
                mCurrentScreenData.resetStoredScroll();
            }

            // Both stroke lists are pointed at the stored lists, so the loop replays everything
            // recorded for this page. recordInfo checks for this sharing so a pressure is not
            // added twice.
            mCurrentStroke = mCurrentScreenData.getPlottedCoordinates();
            mCurrentStrokePressure = mCurrentScreenData.getPressureValues();

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder arg0)
        {
            // The surface must not be drawn on once this returns.
            stopThread();
            try
            {
                // stopThread only clears the running flag; join waits here until the loop has
                // actually ended.
                mThread.join();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Grows the deletion box to include a point and skips separators: box (100,200)-(300,260)
         * plus (90,270) becomes (90,200)-(300,270).
         */
        public void constructDeletionRectangle(PointF points)
        {
            if (points.x != -1 && points.y != -1)
            {
                mTopPoint.x = mTopPoint.x > points.x ? points.x : mTopPoint.x;
                mTopPoint.y = mTopPoint.y > points.y ? points.y : mTopPoint.y;

                mLastPoint.x = mLastPoint.x < points.x ? points.x : mLastPoint.x;
                mLastPoint.y = mLastPoint.y < points.y ? points.y : mLastPoint.y;
            }
        }

        /**
         * Removes the last stroke from the stored data and prepares the redraw, all under the
         * holder lock, so the sketch loop sees a consistent state. The sketch thread does the rest
         * of the undo: it erases the box and redraws the overlapping strokes.
         */
        public void svgUndoLast()
        {
            synchronized (mThread.getSurfaceHolder())
            {
                
                mUndoPressed = true;

                mThread.setClearCounterDoubleBufferedDrawing(0);

                mCurrentStroke = mCurrentScreenData.getPlottedCoordinates();
                int strokeListSize = mCurrentScreenData.getSignatureDataListSize();
                if (strokeListSize > 0)
                {
                    // Entries come off the end one at a time, each growing the deletion box, until
                    // the tail of mCurrentStroke, the list from getPlottedCoordinates, is a
                    // separator, which is removed too. For [a, b, S, c, d, S] this removes S, d, c
                    // and the inner S, and the separator appended below leaves [a, b, S].
                    for(int increment = 0; increment < strokeListSize ; increment ++)
                    {
                        PointF points = mCurrentScreenData.removeLast();
                        constructDeletionRectangle(points);
                        if (strokeListSize - 1 > increment) // avoid last point -1
                        {
                            PointF lastPoints = mCurrentStroke.getLast();

                            if (lastPoints.equals(-1, -1))
                            {
                                mCurrentScreenData.removeLast();
                                increment = strokeListSize;
                            }
                        }
                    }
                    mCurrentStroke.add(new PointF(-1, -1));
                    System.out.println("--RECORD----->");
                    // A separator point and a -1 pressure close the stroke list again after the
                    // removal.
                    recordInfo(-1, -1, -1);

                }
                
                long l = System.currentTimeMillis();

                // The box spans the removed points, and the stored strokes whose rectangles meet
                // it are fetched for the redraw.
                mRectToDelete = new RectF(mTopPoint.x, mTopPoint.y, mLastPoint.x, mLastPoint.y);

                mIntersectedRects = mCurrentScreenData.getIntersectedRects(mRectToDelete);

                LinkedList<PointF> tempList = new LinkedList<PointF>();
                LinkedList<Float> tempPressureList = new LinkedList<Float>();

                for (int index = 0; index < mIntersectedRects.size(); index++)
                {
                    SigningMetadata.StrokeRect strokeRect = mIntersectedRects.get(index);
                    // Only strokes whose end index still lies inside the stored list are copied:
                    // with 50 entries, an end index of 49 is kept and 50 is skipped.
                    if (mCurrentScreenData.getSignatureDataListSize() > strokeRect.mEndIndex)
                    {
                        // Each stroke's point and pressure sublists, end index included, are
                        // appended. mCurrentStroke then holds just the strokes the sketch loop
                        // must redraw over the erased box.
                        List<PointF> subStroke = mCurrentScreenData.getPlottedCoordinates().subList(
                                strokeRect.mStartIndex, strokeRect.mEndIndex + 1);

                        List<Float> subStrokePressure = mCurrentScreenData.getPressureValues().subList(
                                strokeRect.mStartIndex, strokeRect.mEndIndex + 1);

                        tempList.addAll(subStroke);
                        tempPressureList.addAll(subStrokePressure);
                    }
                }

                mCurrentStroke = tempList;
                mCurrentStrokePressure = tempPressureList;

                l = System.currentTimeMillis() - l;

                // One stored entry or fewer leaves nothing to undo, so the button is turned off.
                if (mCurrentScreenData.getSignatureDataListSize() <= 1)
                {
                    mUndoImv.setImageResource(R.drawable.undo_disabled);
                    mUndoImv.setEnabled(false);
                }

            }
        }

        // renders the current stroke points onto the canvas
        @SuppressLint("WrongCall")
        private void drawPoints(Canvas canvas)
        {

            // With three or more entries, draws a line between each pair of neighbouring points
            // and skips any pair that touches a separator. With one or two entries, draws only the
            // first as a dot. During replay it sets lastPointDrawn when it reaches the stored last
            // point.
            try
            {

                PointF fLastPositionToBeDrawn = CurrentScreenData.getLastDrawnPoint(mCurrentStroke);
                int sizeOfQueue = mCurrentStroke.size();
                if (sizeOfQueue >= 3)
                {

                    for (int iterator = 1; iterator < sizeOfQueue; iterator++)
                    {
                        PointF pt1 = mCurrentStroke.get(iterator - 1);
                        PointF pt2 = mCurrentStroke.get(iterator);

                        if (!pt1.equals(-1, -1) && !pt2.equals(-1, -1))
                        {

                            if ((mIsCoordinateRenderingOn && fLastPositionToBeDrawn != null)
                                    && (pt2.x == fLastPositionToBeDrawn.x && pt2.y == fLastPositionToBeDrawn.y))
                            {
                                lastPointDrawn = true;
                            }

                            // The width factor is 2.71 raised to the pressure, divided by 2.71:
                            // pressure 1 gives 1, 0.5 gives about 0.61, and 0 gives about 0.37. If
                            // the pressure lookup fails, the factor stays 0.3.
                            float strokeWidth = 0.3f;

                            try
                            {
                                double denominator = 2.71f;
                                strokeWidth = (float) (Math.pow(denominator, mCurrentStrokePressure.get(iterator))/denominator);
                            } catch (Exception ex)
                            {
                                    ex.printStackTrace();
                            }
                                mPaint.setStrokeWidth(mStrokeWidth * strokeWidth);

                                
                                canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, mPaint);
                        }
                        else
                        {
                            // A point that follows a separator and sits just before the final
                            // entry never forms a segment, but reaching it during replay still
                            // counts as the last point drawn.
                            if ((sizeOfQueue - 2) == iterator)
                            {

                                if (!pt2.equals(-1, -1) && mIsCoordinateRenderingOn)
                                {

                                    if (mIsCoordinateRenderingOn && fLastPositionToBeDrawn != null
                                            && (pt2.x == fLastPositionToBeDrawn.x && pt2.y == fLastPositionToBeDrawn.y))
                                    {
                                        lastPointDrawn = true;
                                        Log.e("LastPointDrawn", "LastPointDrawn1 " + lastPointDrawn);
                                    }
                                }

                            }
                        }
                    }

                }
                else if (sizeOfQueue > 0)
                {
                    // Fewer than three entries draw only the first entry, as a dot sized by its
                    // pressure.
                    PointF pt = mCurrentStroke.get(0);

                    /* a single point is drawn as a dot on the canvas */
                    if (!pt.equals(-1, -1))
                    {

                        if (mIsCoordinateRenderingOn && fLastPositionToBeDrawn != null
                                && (pt.x == fLastPositionToBeDrawn.x && pt.y == fLastPositionToBeDrawn.y))
                        {
                            lastPointDrawn = true;
                        }

                        try
                        {
                            double denominator = 2.71f;

                            float strokeWidth = (float) (Math.pow(denominator, mCurrentStrokePressure.get(0))/denominator);
                            mPaint.setStrokeWidth(mStrokeWidth * strokeWidth);
                            

                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        canvas.drawPoint(pt.x, pt.y, mPaint);
                    }

                }
            } catch (NullPointerException ex)
            {
                /* ignored: the stroke lists are read without synchronization */
            } catch (IndexOutOfBoundsException ex)
            {
            }

            // onDraw is called directly on the given canvas after the points, which is why the
            // WrongCall lint check is suppressed.
            onDraw(canvas);
        }

        /**
         * Appends a point to the current stroke and to the stored data. The first point of a
         * session, when the stored size is 1 or less, turns undo on. At 50,000 points the oldest
         * point is dropped from both lists.
         */
        private void AddNewPoint(float nextX, float nextY)
        {

            if (mCurrentScreenData.getSignatureSize() <= 1)
            {
                mUndoImv.setImageResource(R.drawable.undoselector);
                mUndoImv.setEnabled(true);
            }

            mCurrentStroke.add(new PointF(nextX, nextY));
            mCurrentScreenData.setPlottedCoordinates(new PointF(nextX, nextY));

            if (mCurrentStroke.size() >= MAX_QUEUE_SIZE)
            {
                mCurrentStroke.remove();
                mCurrentScreenData.getPlottedCoordinates().remove();
            }

        }

        /**
         * Pointer that started the stroke; ACTION_MOVE records samples of this pointer only.
         */
        private int mPointerId = MotionEvent.INVALID_POINTER_ID;
        /**
         * True from ACTION_DOWN until 10 ms after ACTION_UP; onClick ignores the buttons in the
         * meantime.
         */
        public boolean mIsTouchedDown = false;

        // records the touched coordinates of a single pointer into the current stroke
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // While an undo runs, input is swallowed without drawing. Otherwise the idle timer
            // restarts and the tool type is filtered. In stylus mode only a stylus draws, and a
            // stylus or a pressed button stops the parent from taking the gesture as a scroll. In
            // finger mode a stylus or any multi-touch event is dropped.
            if (!mUndoPressed)
            {
                notifyViewActive();

                final int toolType = event.getToolType(0);
                if (mIsStylusToBeUsed)
                {
                    // --to disable scrolling --
                    if (toolType == MotionEvent.TOOL_TYPE_STYLUS)
                        getParent().requestDisallowInterceptTouchEvent(true);

                    if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY
                            || event.getButtonState() == MotionEvent.BUTTON_BACK
                            || event.getButtonState() == MotionEvent.BUTTON_FORWARD
                            || event.getButtonState() == MotionEvent.BUTTON_PRIMARY
                            || event.getButtonState() == MotionEvent.BUTTON_TERTIARY)
                        getParent().requestDisallowInterceptTouchEvent(true);
                    if (toolType != MotionEvent.TOOL_TYPE_STYLUS)
                        return true;
                }
                else if (toolType == MotionEvent.TOOL_TYPE_STYLUS || event.getPointerCount() > 1)
                    return true;

                float touchX = event.getX();
                float touchY = event.getY();

                if (touchX == 0 && touchY == 0)
                    return true;
                acquireVelocityTracker(event);

                // The stroke lists change only inside the holder lock, the same lock the sketch
                // loop holds for each frame.
                synchronized (mThread.getSurfaceHolder())
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:

                            /* Sketch begins to render */
                            mPointerId = event.getPointerId(0);
                            mIsTouchedDown = true;
                            // Fresh lists hold just the new stroke. Earlier strokes are already
                            // painted into the bitmap, so the loop only has to draw what is new.
                            mCurrentStroke = new LinkedList<PointF>();
                            mCurrentStrokePressure = new LinkedList<Float>();
                            AddNewPoint(touchX, touchY);
                            // The stroke's enclosing rectangle is started here, grown by each
                            // point and finalized on ACTION_UP.
                            mCurrentScreenData.initializeEnclosingRect();
                            mCurrentScreenData.determineEnclosingRect(touchX, touchY);

                            // Velocities are in pixels per second, capped at the maximum fling
                            // velocity, and recorded with the pressure for each point.
                            velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                            recordInfo(velocityTracker.getXVelocity(0), velocityTracker.getYVelocity(0),
                                    event.getPressure(0));
                            break;

                        case MotionEvent.ACTION_UP:
                            // ACTION_UP adds the separator to the stored list only, with a -1
                            // pressure, which closes the stroke for undo and replay.
                            mCurrentScreenData.setPlottedCoordinates(new PointF(-1, -1));

                            recordInfo(-1, -1, -1);

                            releaseVelocityTracker();
                            mCurrentScreenData.finalizeEnclosingRect();

                            mPointerId = MotionEvent.INVALID_POINTER_ID;

                            try
                            {
                                Thread.sleep(10);
                                // mIsTouchedDown is cleared on both paths, after a 10 ms pause on
                                // the UI thread.
                                mIsTouchedDown = false;
                            } catch (Exception e)
                            {
                                mIsTouchedDown = false;
                                e.printStackTrace();
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:

                            // Each batched sample, then the current one (bufSize equal to the
                            // history size), is added for the pointer that went down only.
                            // Velocities are in pixels per second (units 1000) and capped at the
                            // maximum fling velocity.
                            for (int bufSize = 0; bufSize <= event.getHistorySize(); bufSize++)
                            {
                                for (int iterator = 0; iterator < event.getPointerCount(); iterator++)
                                {
                                    if (mPointerId == event.getPointerId(iterator))
                                    {
                                        boolean current = bufSize == event.getHistorySize();
                                        touchX = current ? event.getX(iterator) : event.getHistoricalX(iterator, bufSize);
                                        touchY = current ? event.getY(iterator) : event.getHistoricalY(iterator, bufSize);
                                        AddNewPoint(touchX, touchY);
                                        mCurrentScreenData.determineEnclosingRect(touchX, touchY);
                                        velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                                        recordInfo(velocityTracker.getXVelocity(0), velocityTracker.getYVelocity(0),
                                                event.getPressure(0));
                                    }
                                }
                            }
                            break;
                    }
                }

                try
                {
                    // Every accepted event pauses the UI thread for 4 ms.
                    Thread.sleep(4);
                } catch (Exception ex)
                {

                }
            }

            return true;
        }

        private void initializeFiFo(LinkedList<PointF> fiFo)
        {
            int numberOfPressurePointsToOperate = 20;
            int bufferSize = mCurrentScreenData.getSignatureDataListSize();

            if (bufferSize <= numberOfPressurePointsToOperate)
                numberOfPressurePointsToOperate = bufferSize;

            for (int index = numberOfPressurePointsToOperate; index > 0; index--)
            {
                PointF pt = mCurrentScreenData.getPlottedCoordinates().get(bufferSize - index);
                fiFo.add(pt);
                mCurrentStrokePressure.add(mCurrentScreenData.getPressureValues().get(bufferSize - index));
            }

        }

        /**
         * Adds the pressure to the local list only when that list is a different object from the
         * stored one; after surfaceChanged they are the same list, and adding to both would record
         * the value twice. Pressure and velocity always go to the stored data.
         */
        private void recordInfo(float velX, float velY, float pressure)
        {
            if (mCurrentStrokePressure != mCurrentScreenData.getPressureValues())
            {
                mCurrentStrokePressure.add(pressure);
            }

            mCurrentScreenData.setPressureValue(pressure);
            mCurrentScreenData.setVelocityCoordinates(new PointF(velX, velY));
        }

        /**
         * Obtains a velocity tracker if needed and adds the movement to it
         */
        private void acquireVelocityTracker(MotionEvent event)
        {
            if (null == velocityTracker)
            {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(event);
        }

        /**
         * Release memory for the speed tracker,
         * use the recycle() method when the touch is released
         */
        private void releaseVelocityTracker()
        {
            // Cleared, recycled and set to null on ACTION_UP, so the next stroke obtains a fresh
            // tracker.
            if (null != velocityTracker)
            {
                velocityTracker.clear();
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }

        public void clearSurface()
        {
            // Hides the view and frees the bitmap; once the bitmap is null, further calls do
            // nothing.
            if (mBitmap != null)
            {
                setVisibility(View.INVISIBLE);
                mBitmap.recycle();
                mBitmap = null;
            }
        }

        public void stopThread()
        {
            // Only clears the running flag, after setRunning's short pause; surfaceDestroyed is
            // what waits for the loop to end.
            if (mThread != null)
                mThread.setRunning(false);
        }
    }

}
