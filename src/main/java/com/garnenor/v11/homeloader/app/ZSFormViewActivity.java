/*
 * Runs one page-by-page form inside a WebView and lays a stylus signature pad over it, feeding the
 * page's signature fields through a JavaScript bridge named "garnenor". Page JavaScript calls
 * JSInterface to place the pad and to read back what was drawn. Touches on the pad fill three
 * static lists in step: points, speed vectors and pressures. SketchThread repaints the points on
 * the pad's surface. Every user action restarts the ZSFormDelayHandler idle timer, and when it
 * reports the form idle, formInactive posts the current page itself. The static lists and flags
 * outlive a recreated activity and are cleared only when the page reports that a page or the whole
 * form is done.
 */
package com.garnenor.v11.homeloader.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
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
import android.widget.Toast;

import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.content.ZSConstants;
import com.garnenor.v11.homeloader.utils.ZSLog;
import com.garnenor.v11.homeloader.utils.ZSWifiState;
import com.garnenor.v11.homeloader.views.CustomScrollView;
import com.garnenor.v11.tablet.UpdateURL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Works as the FormView that ZSFormDelayHandler calls back: formInactive runs when the idle time
 * runs out. The UI-thread Handler below carries work from JavaScript bridge calls onto the main
 * thread.
 */
public class ZSFormViewActivity extends Activity implements ZSConstants, ZSFormDelayHandler.FormView {

    private static final String TAG = ZSFormViewActivity.class.getSimpleName();
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * The URL of the last page that began loading. It is static, and onServiceConnected reports it
     * together with whether any page has finished.
     */
    public static String mCurrentDisplaingUrl = "";
    /**
     * Set by gotoSplash when the form is done. While false, onPause treats leaving the screen as
     * leaving the form unfinished.
     */
    public static boolean okPressed = false;
    /**
     * Set to false by nextButtonPress("submit"). The next onPageStarted then collapses the scroll
     * column and sets this back to true.
     */
    public static boolean showScroll = true;
    /**
     * Every stylus point of the current signature, with (-1,-1) marking the end of each stroke. It
     * is static so it survives a recreated activity. getSvgPath serialises it and svgUndoLast
     * trims it.
     */
    public static LinkedList<PointF> fifoRestored = new LinkedList<PointF>();
    /**
     * One (vx, vy) entry per point in fifoRestored, at the same index, with (-1,-1) at each stroke
     * end. svgUndoLast removes from it in step with the points.
     */
    public static LinkedList<PointF> mLLSpeed = new LinkedList<PointF>();
    /**
     * One pressure per point, with -1 at each stroke end. It is kept the same length as mLLSpeed.
     */
    public static LinkedList<Float> fifoPressure = new LinkedList<Float>();
    /**
     * Set by gotoSplash. The next time a page reaches 100% progress, the activity opens
     * ZSHomeLoaderActivity and finishes.
     */
    private boolean isGoToSplashCalled  = false;
    private boolean isPageLoadingFinished  = false;

    /**
     * Set to true on every interaction. Nothing in this class reads it back.
     */
    private boolean isActive = false;
    private boolean mErrorDiscovered;
    private String mErrorString;

    private String mErrUrl = "";

    private UpdateURL mUpdateURL;

    private WebView mWebView;
    private WebViewClient mWebViewClient;
    private WebChromeClient mWebChromeClient;

    private Handler mHandler = new Handler();

    private boolean submitNextEnabled;

    private ImageView mLeftRightToggleButton;
    private boolean toRightShift;
    private RelativeLayout mLayout;

    /**
     * The strings that fillSignatureData sends to the page. No code here assigns them after their
     * empty start values.
     */
    private String signatureData = "";
    private String svgInfo = "";
    private String svgStrokeSpeed = "";
    private String svgStrokeAvgPressure = "";

    private Intent serviceIntent = new Intent();
    /**
     * The web view's last vertical scroll offset, recorded in onScrollChanged. While it is
     * non-zero, the scroll buttons step from it instead of from the scroll view's own position.
     */
    public int restoredOffset= 0;
    /**
     * The bottom scroll limit for the down button's auto-repeat. showSignaturePad sets it to the
     * pad's bottom minus the scroll view's height.
     */
    public int endScrollPosition = 0;


    public SignatureView mView = null;
    /**
     * The top coordinate the page gave for the pad. moveSignaturePad subtracts the scroll offset
     * from it so the pad moves with the content.
     */
    private int signaturePadTop;

    private ImageView next_submitButton;
    private RelativeLayout.LayoutParams formParams;
    private RelativeLayout.LayoutParams scrollParams;
    private RelativeLayout formRelativeLayout;
    private RelativeLayout scrollRelativeLayout;
	private boolean mpageDisplayed = false;
	private ImageView undo;
	private boolean undoPressed = false;
	private CustomScrollView mScrollView;
	private ImageView upScroll;
	private ImageView downScroll;

	private int mMaxVelocity;
	private VelocityTracker mVelocityTracker;

	// Pick Location code
	private ZSLocationHelper mLocationHelper;
	private String longitude;
	private String latitude;
	/**
	 * pageCount comes from the "page_count" extra, and counter is the 1-based page now shown. When
	 * they are equal, the button shows submit art instead of next art.
	 */
	private int pageCount = 0;
	private int counter = 1;


	public static boolean isLeftUnfinished = false;
	private ZSFormDelayHandler mFormDelayHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// FLAG_SECURE keeps the window's content out of screenshots and non-secure displays while
		// a form is open. The idle limit falls back to 60 when the launching intent has no
		// "max_idle_time" extra.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.form_group);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		submitNextEnabled = false;
		mFormDelayHandler = new ZSFormDelayHandler(getIntent().getIntExtra("max_idle_time", 60));
		mFormDelayHandler.registerFormView(this);
		mManager = (WifiManager) getSystemService(WIFI_SERVICE);
		mLocationHelper = new ZSLocationHelper(this);
		scrollRelativeLayout = (RelativeLayout)findViewById(R.id.scroll_layout);
		formRelativeLayout = (RelativeLayout)findViewById(R.id.form_layout);
		// True means the form sits on the default side. The first toggle click always takes the
		// first branch, so formParams and scrollParams are saved before the second branch reads
		// them.
		toRightShift = true;

		mLayout = (RelativeLayout) findViewById(R.id.form_layout);

		// Left or Right option code


		upScroll = (ImageView) findViewById(R.id.up);
		upScroll.setEnabled(false);
		mLeftRightToggleButton = (ImageView) findViewById(R.id.left_right_toggle);
		mLeftRightToggleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {


				isActive = true;
				mFormDelayHandler.resetTimerOnTouch(ZSFormViewActivity.this);

				// Copies the current layout params before adding alignment rules to the live ones.
				// The else branch then puts those copies back plus its own right-side rules, which
				// swaps the form and the scroll column between sides.
				if (toRightShift) {
					toRightShift = false;
					mLeftRightToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.right_selected));
					// Rule for scroll button
					RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams) scrollRelativeLayout.getLayoutParams();
					scrollParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)lparam);
					lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					scrollRelativeLayout.setLayoutParams(lparam);
					// Rule for Form Layout
					lparam = (RelativeLayout.LayoutParams) formRelativeLayout.getLayoutParams();
					formParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams)lparam);
					lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lparam.addRule(RelativeLayout.LEFT_OF, R.id.scroll_layout);

					formRelativeLayout.setLayoutParams(lparam);
				}
				else {
					toRightShift = true;
					mLeftRightToggleButton.setImageDrawable(getResources().getDrawable(R.drawable.left_selected));
					formParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					formParams.addRule(RelativeLayout.RIGHT_OF, R.id.scroll_layout);
					formRelativeLayout.setLayoutParams(formParams);
					scrollRelativeLayout.setLayoutParams(scrollParams);
				}
			}
		});

		downScroll = (ImageView) findViewById(R.id.down);
		undo = (ImageView) findViewById(R.id.undo);
		next_submitButton = (ImageView) findViewById(R.id.next);
		// The next/submit button starts disabled. onScrollChanged enables it once the reader has
		// scrolled to at least 95% of the page.
		next_submitButton.setEnabled(false);


		// webview
		mWebView = new CustomWebView(this);
		mScrollView = (CustomScrollView) findViewById(R.id.scrollView);

		// Returning true for ACTION_MOVE consumes drags, so the page cannot be scrolled by finger.
		// Scrolling goes through the scroll view and its buttons. Taps are not consumed, so form
		// fields still get them.
		mWebView.setOnTouchListener(new View.OnTouchListener() {


			public boolean onTouch(View arg0, MotionEvent arg1) {
				isActive = true;
				mFormDelayHandler.resetTimerOnTouch(ZSFormViewActivity.this);
				if (arg1.getAction() == MotionEvent.ACTION_MOVE)
					return true;

				return false;
			}
		});
		downScroll.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				isActive = true;
				mFormDelayHandler.resetTimerOnTouch(ZSFormViewActivity.this);
				float toneTwenty = 10;
				// Each click moves 10 pixels. The step starts from restoredOffset when the web
				// view has reported a scroll, and otherwise from the scroll view's scrollY.
				int oldY = restoredOffset == 0 ? mScrollView.getScrollY() : restoredOffset;
				mScrollView.scrollTo(mScrollView.getScrollX(), (int) (oldY+toneTwenty));
			}
		});

		upScroll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isActive = true;
				mFormDelayHandler.resetTimerOnTouch(ZSFormViewActivity.this);
				float toneTwenty = 10;
				int oldY = restoredOffset == 0 ? mScrollView.getScrollY() : restoredOffset;
				float newY = oldY-toneTwenty;
				mScrollView.scrollTo(mScrollView.getScrollX(), (int) newY);
			}
		});
		// Holding the down button starts repeating after 300 ms and then steps 10 pixels every 20
		// ms. It stops at endScrollPosition or when the finger lifts.
		downScroll.setOnTouchListener(new OnTouchListener() {


			private Handler mHandler;
			private long mInitialDelay = 300;
			private long mRepeatDelay = 20;

			Runnable upAction = new Runnable() {

				@Override
				public void run() {
					float toneTwenty = 10;
					isActive = true;
					int oldY = restoredOffset == 0 ? mScrollView.getScrollY() : restoredOffset;
					if (oldY >= endScrollPosition)
						mHandler.removeCallbacks(upAction);
					else {
						mScrollView.scrollTo(mScrollView.getScrollX(), (int) (oldY+toneTwenty));
						mHandler.postDelayed(upAction, mRepeatDelay);
					}


				}
			};

			public boolean onTouch(View arg0, MotionEvent arg1) {
				isActive = true;
				mFormDelayHandler.resetTimerOnTouch(ZSFormViewActivity.this);
				switch (arg1.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// A new Handler on each press. ACTION_UP removes the pending step and
						// clears the reference, so a second release returns early.
						mHandler = new Handler();
						mHandler.postDelayed(upAction, mInitialDelay);
						break;
					case MotionEvent.ACTION_UP:
						if (mHandler == null) return true;
						mHandler.removeCallbacks(upAction);
						mHandler = null;
						break;
					case MotionEvent.ACTION_MOVE:

					default:
						break;
				}
				return false;
			}
		});
		// The same press-and-hold repeat as the down button, but moving up. It reads the scroll
		// view's own scrollY, and when the next step would reach 0 or less it stops and disables
		// the up button.
		upScroll.setOnTouchListener(new OnTouchListener() {


			private Handler mHandler;
			private long mInitialDelay = 300;
			private long mRepeatDelay = 20;

			Runnable downAction = new Runnable() {

				@Override
				public void run() {
					float toneTwenty = 10;
					int oldY = mScrollView.getScrollY();
					float newY = oldY-toneTwenty;

					if (newY <=0) {
						updateAtStart(false);
						mHandler.removeCallbacks(downAction);
					}
					else {
						mScrollView.scrollTo(mScrollView.getScrollX(), (int) newY);
						mHandler.postDelayed(downAction, mRepeatDelay);
					}

				}
			};


			public boolean onTouch(View arg0, MotionEvent arg1) {
				isActive = true;
				mFormDelayHandler.resetTimerOnTouch(ZSFormViewActivity.this);
				switch (arg1.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						mHandler = new Handler();
						mHandler.postDelayed(downAction, mInitialDelay);
						break;
					case MotionEvent.ACTION_UP:
						if (mHandler == null) return true;
						mHandler.removeCallbacks(downAction);
						mHandler = null;
						break;
				}
				return false;
			}
		});

		undo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isActive = true;
				mFormDelayHandler.resetTimerOnTouch(ZSFormViewActivity.this);
				try{
				      mView.svgUndoLast();
				}
				catch(Exception e)
				{
					// This was a case of no touch event was there but undo clicked
				}
			}
		});
		// Swaps the pressed and normal images. Returning false lets the click listener above still
		// run the undo.
		undo.setOnTouchListener(new OnTouchListener() {


			public boolean onTouch(View arg0, MotionEvent arg1) {
				isActive = true;
				mFormDelayHandler.resetTimerOnTouch(ZSFormViewActivity.this);
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					undo.setImageDrawable(getResources().getDrawable(R.drawable.undo_nform_pressed));
					break;
				case MotionEvent.ACTION_UP:
					undo.setImageDrawable(getResources().getDrawable(R.drawable.undo_nform_main));
					break;
				default:
					break;
				}
				return false;
			}
		});

		// Posting needs a connection. When one is up, the device location goes to the page first,
		// then the page's post is triggered and counter moves to the next page. The button is then
		// disabled until the reader scrolls near the bottom again.
		next_submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isConnected = ZSWifiState.isConnectionAvailable(ZSFormViewActivity.this);

				if(!isConnected)
				{
					Toast.makeText(ZSFormViewActivity.this, "Connection is lost. Kindly connect!", Toast.LENGTH_SHORT).show();
				}
				else
				{

					String temp = mLocationHelper.getLocationString();

					mWebView.loadUrl("javascript:sendGPSCoordinatesFromAndroid('"+temp+"')");
					mWebView.loadUrl("javascript:postFormDataForAndroid()");

					counter++;
					isActive = true;
					mFormDelayHandler.resetTimerOnTouch(ZSFormViewActivity.this);
					submitNextEnabled = false;
					SetSubmitButton(false);
				}
			}
		});
		// Only changes the pressed image. SetSubmitButton also reapplies the enabled state from
		// submitNextEnabled. Returning false lets the click listener fire.
		next_submitButton.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent arg1) {
				isActive = true;
				mFormDelayHandler.resetTimerOnTouch(ZSFormViewActivity.this);
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					SetSubmitButton(true);
					break;
				case MotionEvent.ACTION_UP:
					SetSubmitButton(false);
					break;
				default:
					break;
				}
				return false;
			}
		});

		// Raises the priority of the thread that runs onCreate, which is the UI thread, to the
		// display level.
		Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);

		initWidget(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		return; // block back button, so disable it.
	}

	@Override
	protected void onResume()
	{
		// Clears the tab-setting flag while the form is in front. A full wake lock keeps the
		// screen on and is taken on every resume. onPause releases it, so the two calls stay
		// paired.
		super.onResume();
		ZSConfigurationActivity.isTabSettingEnabled = false;
		mPowerManager =  (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Tag");
		mWakeLock.acquire();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving before gotoSplash has set okPressed triggers keepRunning, which re-enables tab
		// settings and broadcasts the home-loader status.
		if (!okPressed)
			mHandler.postDelayed(keepRunning, 1);
		isLeftUnfinished = !okPressed;
		mWakeLock.release();
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Runtime.getRuntime().gc();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mFormDelayHandler.unRegisterFormView(true);
		super.onDestroy();
	}


	/**
	 * Sends a sticky broadcast, so receivers that register later still get the last status intent.
	 */
	Runnable keepRunning = new Runnable() {
		@Override
		public void run() {
			Intent intentEnableTabReset = new Intent();
			intentEnableTabReset.setAction("com.garnenor.v11.NotifyHomeloaderStatus");
			ZSConfigurationActivity.isTabSettingEnabled = true;
			sendStickyBroadcast(intentEnableTabReset);
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Saves the web view's state and the scroll position. onRestoreInstanceState and
		// initWidget read them back under the same key and bundle.
		mWebView.saveState(outState);
		isLeftUnfinished = !okPressed;
		outState.putInt("SCROLL_POSITION", mScrollView.getScrollY());


	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		final int position = savedInstanceState.getInt("SCROLL_POSITION");
		// Waits 300 ms before scrolling so the restored content has been laid out. An earlier
		// scroll would be clamped to a shorter view. The log line after this runs before the
		// scroll does.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mScrollView.scrollTo(0, position);
			}
		}, 300); // here time is important
		ZSLog.i("TAG ", position + "  "+mScrollView.getScrollY());
	}

	/**
	 * Picks the image from three inputs. Last page (counter == pageCount) means submit art,
	 * otherwise next art. If submitNextEnabled is true, "on" chooses pressed or normal art. If it
	 * is false, disabled art is used and "on" is ignored. Example: counter 3, pageCount 3, enabled
	 * and pressed gives submit_pressed.
	 */
	private void SetSubmitButton(boolean on) {
		next_submitButton.setEnabled(submitNextEnabled);

		if (submitNextEnabled) {
			if (counter == pageCount) {
				if (on) {
					next_submitButton.setImageDrawable(getResources().getDrawable(R.drawable.submit_pressed));
				} else {
					next_submitButton.setImageDrawable(getResources().getDrawable(R.drawable.submit_main));
				}
			} else {
				if (on) {
					next_submitButton.setImageDrawable(getResources().getDrawable(R.drawable.next_pressed));
				} else {
					next_submitButton.setImageDrawable(getResources().getDrawable(R.drawable.next_nform_main1));
				}
			}
		} else {
			if (counter == pageCount) {
				next_submitButton.setImageDrawable(getResources().getDrawable(R.drawable.submit_disabled_main));
			} else {
				next_submitButton.setImageDrawable(getResources().getDrawable(R.drawable.next_disabled));
			}
		}
	}


	public void updateAtEnd(boolean buttonState) {
		downScroll.setEnabled(buttonState);
	}
	public void updateAtStart(boolean buttonState) {
		upScroll.setEnabled(buttonState);
	}

	/**
	 * Draws the view into a new ARGB_8888 bitmap of its current size. A view that has not been
	 * laid out (width or height 0) makes Bitmap.createBitmap throw.
	 */
	public  static Bitmap getBitmapFromView(View view) {
		Log.i("SvenDebug","Get bitmap from view : "+view.getWidth()+" x "+view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * Writes the bitmap as a PNG named bitName in the root of external storage. A failed
	 * createNewFile is ignored because opening the stream creates the file. A failed open logs and
	 * returns without writing.
	 */
	public void saveMyBitmap (String bitName, Bitmap mBitmap) {

			String path = Environment.getExternalStorageDirectory().getPath() + "/" + bitName;
			File file = new File(path);
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}

			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	/**
	 * Base64.DEFAULT breaks lines every 76 characters. Callers strip the "\n" characters so the
	 * result fits inside a single-quoted JavaScript literal.
	 */
	public String getBitmapStrBase64( Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Builds the web view's clients and loads the form. A missing, empty or "demo" URL falls back
	 * to the bundled HTML asset. Session cookies, the cache and history are cleared before
	 * loading. A saved bundle restores the page instead of loading the URL again.
	 */
	public void initWidget(Bundle savedInstanceState) {

		ViewConfiguration.get(this);
		mLayout.addView(mWebView);
		mMaxVelocity = ViewConfiguration.getMaximumFlingVelocity();

		Intent i = getIntent();
		String url = i.getStringExtra("form_url");
		pageCount = i.getIntExtra("page_count", 0);
		SetSubmitButton(false);

		serviceIntent.setClassName("com.garnenor.v11.tablet", "com.garnenor.v11.tablet.DisplayUrlService");

		// if we come from server with valid url, we display this url.
		if (url == null || "".equals(url) || "demo".equals(url)){
			url = "file:///android_asset/Htmlhipaaimage_1.html";
		}

		// onLoadResource marks the page unfinished on every resource request. onProgressChanged
		// sets it back to finished only at 100%.
		mWebViewClient = new WebViewClient() {

			@Override
			public void onLoadResource(WebView arg0, String arg1) {
				isPageLoadingFinished = false;
				super.onLoadResource(arg0, arg1);
			}

			// Hides the web view until progress reaches 100% and removes any signature pads from
			// the last page. After a submit it also shrinks the scroll spacer to 1x10 and hides
			// the scroll column.
			@Override
			public void onPageStarted(WebView view, final String url,
					Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
				if (!showScroll) {
					final View mScrollChild  = findViewById(R.id.scrollChild);
					mScrollChild.setLayoutParams(new RelativeLayout.LayoutParams(1, 10));
					final RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.scroll_layout);
					mRelativeLayout.setVisibility(View.GONE);
					showScroll = true;
				}
				mWebView.setVisibility(View.GONE);
				mCurrentDisplaingUrl = url;
				ZSLog.i("url", url);
				clearSignaturePad();
			}


			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// Only records the error. The next formInactive call shows it and restarts the
				// timer instead of posting.
				super.onReceivedError(view, errorCode, description, failingUrl);
				mErrorDiscovered = true;
				mErrorString = description;
			}

			// Every certificate error cancels the load. getSslErrStr is used only for the log
			// line.
			public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
				ZSLog.i(TAG, "onReceivedSslError >>> "+getSslErrStr(error)+error);
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mpageDisplayed = true;
				ZSLog.i("url", url);
				super.onPageFinished(view, url);
				ZSLog.i("Height_onPageFinished", view.getContentHeight()+"-----------"+ mWebView.getContentHeight());
			}
			// Reuses saved credentials only when the handler allows it and exactly a
			// username/password pair is stored. Otherwise the default WebViewClient handling
			// applies.
			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				ZSLog.i(TAG, "onReceivedHttpAuthRequest >>> host, realm: ["+host+", "+realm+"]");
				String username = null;
				String password = null;

				boolean reuseHttpAuthUsernamePassword = handler
						.useHttpAuthUsernamePassword();

				if (reuseHttpAuthUsernamePassword && view != null) {
					String[] credentials = view.getHttpAuthUsernamePassword(host,
							realm);
					if (credentials != null && credentials.length == 2) {
						username = credentials[0];
						password = credentials[1];
						ZSLog.i(TAG, "onReceivedHttpAuthRequest >>> username: ["+username+"]");
					}
				}
				ZSLog.i(TAG, "onReceivedHttpAuthRequest >>> reuseHttpAuthUsernamePassword: "+reuseHttpAuthUsernamePassword);
				if (username != null && password != null) {
					handler.proceed(username, password);
				} else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return super.shouldOverrideKeyEvent(view, event);
			}

			// Always returning true stops the WebView from following links or redirects by itself.
			// Pages change only through loadUrl and page script.
			@SuppressLint("NewApi")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}

			@Override
			public void onReceivedLoginRequest(WebView view, String realm,
					String account, String args) {
				super.onReceivedLoginRequest(view, realm, account, args);
			}
		};

		mWebChromeClient = new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				ZSLog.d(TAG, " web loading progress >>> "+newProgress);
				// At full progress the page is shown. An idle timeout that ran out during loading
				// is acted on now, but only while pages remain. A pending gotoSplash moves to
				// ZSHomeLoaderActivity only after the final page has loaded.
				if (newProgress >= 100) {
					ZSLog.i("onProgressChanged_height", "-----------"+view.getContentHeight());
					mWebView.setVisibility(View.VISIBLE);


					isPageLoadingFinished = true;

					if(mFormDelayHandler.isFormViewInactive() && counter <= pageCount) {
						formInactive();
					}

					// GOTO SPLASH when page load finished after onGotoSplash triggerred
					if(isGoToSplashCalled) {
						isGoToSplashCalled  = false;
						Intent splashIntent = new Intent();
						splashIntent.setClass(ZSFormViewActivity.this, ZSHomeLoaderActivity.class);
						startActivity(splashIntent);
						Log.e("GotoSplash", "===GOTO SPLASH===");
						finish();
					}
				} else if(newProgress < 100){
					isPageLoadingFinished = false;
				}
			}

		};

		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setHorizontalScrollBarEnabled(false);

		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeSessionCookie();

		mWebView.clearCache(true);
		mWebView.clearHistory();


		if (savedInstanceState == null) {
			ZSLog.i("savedInstanceState", "savedInstanceState is null url is loading ");
			mWebView.loadUrl(url);
		} else {
			mWebView.restoreState(savedInstanceState);
		}

        // Page script reaches JSInterface under the name "garnenor". The bridge calls those
        // methods off the UI thread, which is why the methods that touch views post to mHandler.
        mWebView.addJavascriptInterface(new JSInterface (), "garnenor");
	}

	/**
	 * Every matching flag is checked in turn, so when several are set the last match decides the
	 * text. With no match the result is null.
	 */
	String getSslErrStr(SslError error)  {
		String ret = null;
		if (error.hasError(SslError.SSL_UNTRUSTED)) {
			ret = getString(R.string.ssl_untrusted);
		}
		if (error.hasError(SslError.SSL_IDMISMATCH)) {
			ret = getString(R.string.ssl_mismatch);
		}
		if (error.hasError(SslError.SSL_EXPIRED)) {
			ret = getString(R.string.ssl_expired);
		}
		if (error.hasError(SslError.SSL_NOTYETVALID)) {
			ret = getString(R.string.ssl_not_yet_valid);
		}
		if (error.hasError(SslError.SSL_DATE_INVALID)) {
			ret = getString(R.string.ssl_date_invalid);
		}
		if (error.hasError(SslError.SSL_INVALID)) {
			ret = getString(R.string.ssl_date_invalid);
		}
		return ret;
	}

	public class CustomWebView extends WebView {

		public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public CustomWebView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Turns off zoom and wide viewport, fixes the scale at 100% and enables JavaScript. Page
		 * layout therefore maps one-to-one onto the pad coordinates the page reports.
		 */
		public CustomWebView(Context context) {
					super(context);
			getSettings().setBuiltInZoomControls(false);

			getSettings().setSupportZoom(false);
			getSettings().setLoadWithOverviewMode(false);
			getSettings().setUseWideViewPort(false);
			getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			getSettings().setJavaScriptEnabled(true);
			this.setInitialScale(100);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			isActive = true;
			mFormDelayHandler.resetTimerOnTouch(ZSFormViewActivity.this);
			final int scrollBarTopPos = computeVerticalScrollOffset();
			int height = (int) Math.floor(getContentHeight() * getScale());
			getScale();
			int webViewHeight = getMeasuredHeight();
			int webViewTopPos = getScrollY();
			int webViewBottomPos = webViewTopPos + webViewHeight;
			float pos = (float) webViewBottomPos / height;
			if (pos >= 0.95) {
				submitNextEnabled = true;
				SetSubmitButton(false);
			}

			// Down is disabled once the offset reaches endScrollPosition. Up is disabled at offset
			// 0 or less.
			restoredOffset = scrollBarTopPos;
			int diff = endScrollPosition - restoredOffset;

			if(diff<=0)
			{
				updateAtEnd(false);
			}
			else
			{
				updateAtEnd(true);
			    next_submitButton.setEnabled(true);
			    ZSLog.i("position..", getContentHeight()+"       "+t+"         "+oldt+"     "+scrollBarTopPos+getWidth());
			}
			if (restoredOffset<=0)
			{
				updateAtStart(false);
			}
			else {
				updateAtStart(true);
			}
			moveSignaturePad(scrollBarTopPos);
		}
		/**
		 * Keeps the pad pinned to its place in the page. Example: padTop 900 and scroll 300 put
		 * the pad at y = 600. Before showSignaturePad has created a pad, mView is null and the
		 * call does nothing.
		 */
		public void moveSignaturePad(float y) {
			try {
				float sum_y = signaturePadTop - y;
				mView.setY(sum_y);

			} catch (java.lang.NullPointerException ne){
			}
		}
	}

	/**
	 * The methods called by page JavaScript through addJavascriptInterface. They look up pads by
	 * the hash of the id the page passed to showSignaturePad.
	 */
	final class JSInterface {
        
        public void showErrUrl() {
            mHandler.post(new Runnable () {

                @Override
                public void run () {
                    // mErrUrl stays empty in this class, so the page's showUrl function is called
                    // with an empty string.
                    mWebView.loadUrl("javascript:"+ "showUrl" +"('"+mErrUrl+"')");

                }
            });
        }

		/**
		 * The page's signal that the form is done. It clears the shared stroke lists and marks
		 * okPressed so leaving is not treated as unfinished. The move to the home loader happens
		 * once the next page reaches 100% progress.
		 */
		public void gotoSplash() {
			okPressed = true;
			fifoRestored.clear();
			mLLSpeed.clear();
			fifoPressure.clear();
			ZSConfigurationActivity.isTabSettingEnabled = false;
			isGoToSplashCalled = true;
			isPageLoadingFinished = false;
		}
		/**
		 * Places the one shared pad from the page's rectangle. Example: layout width 800,
		 * right-left = 400, bottom 300 gives ratio 2.0 and a pad height of (300+20)*2 = 640. The
		 * scroll spacer's height becomes bottom-300, which is 0 here.
		 */
		public void showSignaturePad(final String id, final int left, final int top, final int right, final int bottom,
				final String bgColor, final String fgColor ) {
			mHandler.post(new Runnable () {

				@Override
				public void run() {

					signaturePadTop = top;
		    		okPressed = false;
					float contentHeight = mWebView.getContentHeight();
					mWebView.getScale();
					int bottomUpdated = (int) Math.floor(contentHeight);
					int w = mLayout.getWidth();

					float ratio = (float) w / (right - left);

					bottomUpdated = bottom;
				int sigHeight = (int) ( (float) (bottom + 20) * ratio);
					final int unusedSignHeight = bottomUpdated - 200;
					final int scrollHeight = unusedSignHeight - 100;


	                   final View mScrollChild  = findViewById(R.id.scrollChild);
	                   mScrollChild.setLayoutParams(new RelativeLayout.LayoutParams(1, scrollHeight));




					mScrollChild.setOverScrollMode(View.OVER_SCROLL_NEVER);
					endScrollPosition = bottom - mScrollView.getHeight();
					mWebView.setBottom(scrollHeight);
					mScrollView.setWebView(mWebView);


					if(mView==null)
					{
						mView = new SignatureView(getApplicationContext());
					}

					// The pad's view id is id.hashCode(), so the get*ById methods find it with
					// findViewById. Two field ids with the same hash would reach the same view.
					mView.setId(id.hashCode());
					mView.setDrawingCacheEnabled(true);
					mView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
					mView.setLayerType(View.LAYER_TYPE_HARDWARE, null); // for hardware acceleration.

					RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(Math.abs(mLayout.getWidth() - 20), sigHeight);

					p.setMargins(10, 10, 10, sigHeight);
					mView.setLayoutParams(p);

					// One pad serves every field the page declares; it is added only once.
					if (mView.getParent() == null)
						mLayout.addView(mView);

					ZSLog.d(String.valueOf(mLayout.getHeight()) + TAG
							+ mLayout.getWidth(), String.format(
							"new signauture area: [id,left,top,right,bottom,bgcolor,fgcolor],[%1$s,%2$d,%3$d,%4$d,%5$d,%6$s,%7$s]", id, left, bottom,
							right, bottomUpdated, bgColor, fgColor));
				}
			});
		}

        /**
         * Called before the page moves on. The stroke lists are cleared so the next page starts
         * with an empty signature. "submit" also sets the flag that makes the next onPageStarted
         * hide the scroll column.
         */
        public void nextButtonPress(String buttonName) {
	        if (buttonName.equals("submit")) {
		        showScroll = false;
	        }
			fifoRestored.clear();
			mLLSpeed.clear();
			fifoPressure.clear();
        }

		/**
		 * Returns null when no pad has that id, or when the path is empty or one character long.
		 * The lookup also replaces mView with the pad that was found or with null.
		 */
		public String getSvgPathById(String id) {
			mView = (SignatureView) findViewById(id.hashCode());
			String svgPath;
			if (mView != null) {
				ZSLog.d(TAG, "sig path id: [" + id + "]");
				svgPath = mView.getSvgPath();
                if(svgPath == null || svgPath.length() <= 1) {
                    ZSLog.d (TAG, "sig path id: ["+id+"] sign nothing, can't get path");
                    svgPath = null;
                }
			} else {
				ZSLog.d(TAG, "sig path id: [" + id + "] is undefined");
				svgPath = null;
			}
			return svgPath;
		}

		public String getSvgSpeedById (String id) {
			mView = (SignatureView) findViewById(id.hashCode());
			String svgSpeed;
			if (mView != null) {
				ZSLog.d(TAG, "sig speed id: [" + id + "]");
				svgSpeed = mView.getSvgSpeed();
                if(svgSpeed == null || svgSpeed.length() <= 1) {
                    ZSLog.d (TAG, "sig speed id: ["+id+"] sign nothing, can't get speed");
                    svgSpeed = null;
                }
			} else {
				ZSLog.d(TAG, "sig speed id: [" + id + "] is undefined");
				svgSpeed = null;
			}
			return svgSpeed;
		}

		/**
		 * Uses a length of 0 or less as its empty test, where the path and speed getters use 1 or
		 * less.
		 */
		public String getSvgPressureById (String id) {
			mView = (SignatureView) findViewById(id.hashCode());
			String svgPressure;
			if (mView != null) {
				ZSLog.d(TAG, "sig pressure id: [" + id + "]");
		        svgPressure = mView.getSvgPressure();
                if(svgPressure == null || svgPressure.length() <= 0) {
                    ZSLog.d (TAG, "sig pressure id: ["+id+"] sign nothing, can't get pressure");
                    svgPressure = null;
                }
			} else {
				ZSLog.d (TAG, "sig pressure id: ["+id+"] is undefined");
	            svgPressure = null;
			}
	        return svgPressure;
		}

        /**
         * Ignores id and reports the size of the pad last stored in mView. It throws if no pad has
         * been created yet.
         */
        public String getWebviewHeightById(String id) {
			ZSLog.i(TAG,"      H    "+mView.getHeight());
			return String.valueOf(mView.getHeight());
		}


        public String getWebviewWidthById(String id) {
			ZSLog.i(TAG,"    W      "+mView.getWidth());
			return String.valueOf(mView.getWidth());
		}

		public String sendGPSCoordinatesFromAndroid () {
			ZSLog.i("Location _FOrm", "Latitude:------------"+ latitude+
					", Longitude:-----------"+ longitude);

			return latitude +","+longitude;
		}
		/**
		 * Returns the pad's current rendering as a single-line Base64 PNG, or null when no pad has
		 * that id.
		 */
		public String getPngDataById(String id) {

			mView = (SignatureView) findViewById(id.hashCode());
			String pngInfo = null;
			if (mView != null) {
				Bitmap b = getBitmapFromView(mView);
                pngInfo = getBitmapStrBase64(b).replace("\n" , "");
                ZSLog.d(TAG, "sig area id: [" + id + "]");

				ZSLog.d(TAG, "sig png info: ["+pngInfo+"]");
			} else {
				ZSLog.d(TAG, "sig area id: [" + id + "] is undefined");
			}
			return pngInfo;
		}

		public void clearSignatureById(final String id) {
				mHandler.post(new Runnable () {

                    @Override
                    public void run() {
        				mView = (SignatureView) findViewById(id.hashCode());
        				if(mView == null) {
                            ZSLog.d(TAG, "sig area id: [" + id+"] is undefined");
        				}
		            }
        		});
		}

	} // JSInterface

	// This custom view will embed into form. We control its desc in html e.g. left, right, bottom...etc.
	public class SignatureView extends SurfaceView implements SurfaceHolder.Callback {
		/**
		 * When fifo reaches 50000 points, the oldest point is dropped from fifo and from
		 * fifoRestored. The speed and pressure lists are not trimmed here.
		 */
		int MAX_QUEUE_SIZE = 50000;
		float STROKE_WIDTH = 3;

        private String pathFinal;
        private String speedFinal;
        private String pressureFinal;

		/**
		 * The list the drawing thread renders. A stylus down starts it as a new list, while
		 * surfaceChanged and svgUndoLast set it back to the shared fifoRestored.
		 */
		private LinkedList<PointF> fifo;
        volatile Paint mPaint;

		private Canvas myCanvas = null;
		int myCanvas_w;
		int myCanvas_h;

		private SketchThread mThread;


		/**
		 * A transparent, translucent surface ordered above the window, so strokes show over the
		 * web view. Drawing happens on SketchThread, which starts when the surface is created.
		 */
		public SignatureView(Context context) {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
			// important to stay on top of WebView.
			setZOrderOnTop(true);

			fifo = new LinkedList<PointF>();
	        mPaint = new Paint(Paint.DITHER_FLAG);
            mPaint.setAntiAlias(true);
	        mPaint.setDither(true);
	        mPaint.setColor(Color.BLUE);
	        mPaint.setStyle(Paint.Style.STROKE);
	        mPaint.setStrokeJoin(Paint.Join.ROUND);
	        mPaint.setStrokeCap(Paint.Cap.ROUND);
	        mPaint.setStrokeWidth(STROKE_WIDTH);
    		getHolder().addCallback(this);

	        mThread = new SketchThread(getHolder());
			setFocusable(true);

		}

		/**
		 * A thread that surfaceDestroyed stopped and joined can't be restarted, so a new one takes
		 * over the same holder.
		 */
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			myCanvas_w = getWidth();
			myCanvas_h = getHeight();
			myCanvas = new Canvas();
			if (!mThread.isAlive()) {
				// A thread that surfaceDestroyed ended cannot start again, so it is replaced.
				if (mThread.getState() == Thread.State.TERMINATED)
					mThread = new SketchThread(getHolder());
				ZSLog.i("mThread ",  "to be started .. ");
				mThread.setRunning(true);
				mThread.start();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
			fifo = fifoRestored;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Clears the run flag, then join waits for the loop to finish its current frame before
			// the surface goes away.
			mThread.setRunning(false);
			try {
				mThread.join();
			} catch (InterruptedException e) {
				ZSLog.d(TAG, "Destroying Thread" + e.toString());
			}
		}

		/**
		 * Removes up to 25 samples from the end of the signature. It stops early after also
		 * removing a stroke separator, then adds a new separator to all three lists. Example: 10
		 * points of one stroke after a separator, so size is 10. Ten removals leave the separator
		 * at the end, and it is removed too. The counter reset makes the thread clear three
		 * frames.
		 */
		public void svgUndoLast() {
			// The drawing thread reads the lists under the same lock.
			synchronized (mThread.getSurfaceHolder()) {
			undoPressed = true;
			mThread.setClearCounterDoubleBufferedDrawing(0);
			ZSLog.i("ListSize", fifo.size()+" ........................."+fifoRestored.size());
			fifo = fifoRestored;

			// The three lists must be the same length here. removeLast throws on whichever list
			// empties first.
			int size = fifoRestored.size() > 25 ? 25 : fifoRestored.size();

			if(size>0) {
				for (int i = 0; i < size; ++i) {
					fifo.removeLast();
					fifoPressure.removeLast();
					mLLSpeed.removeLast();
					if ((size - 1) > i) {
						PointF lastPoint = fifo.getLast();
						if (lastPoint.equals(-1, -1)) {
							fifo.removeLast();
							fifoPressure.removeLast();
							mLLSpeed.removeLast();
							break;
						}
					}
				}
				fifoRestored.add(new PointF(-1, -1)); // as a separator
				recordInfo(-1, -1, -1);
			}
			ZSLog.e("ListSize", fifo.size()+" ........................."+fifoRestored.size());
			}
				}

		@SuppressLint("WrongCall")
		private void drawPoints(Canvas canvas) {

			if(undoPressed) {
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				myCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			}

			int size = fifo.size();
			if (size >= 2) { 
				for (int i = 1; i < size; ++i) {
					PointF pt1 = fifo.get(i -1);
					PointF pt2 = fifo.get(i );
					if (pt1.equals(-1, -1) || pt2.equals(-1, -1)) {
						continue;
					}
					canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, mPaint);
				}
			}
			else {
				if (size > 0) {
					PointF pt = fifo.get(0);
					if (!pt.equals(-1, -1)) {
						canvas.drawPoint(pt.x, pt.y, mPaint);
					}
				}
			}
			onDraw(canvas);

		}


        /**
         * Adds the point to both fifo and fifoRestored. When fifo has been set to fifoRestored,
         * both adds go to that one list.
         */
        private void AddNewPoint(float x, float y) {

	        fifo.add(new PointF(x, y));

	        fifoRestored.add(new PointF(x, y));

	        if (fifo.size() >= MAX_QUEUE_SIZE) {
		        fifo.remove();
		        fifoRestored.remove();
	        }
        }



		/**
		 * Any touch resets the idle timer and is consumed. Only a stylus draws, and it stops the
		 * parent from taking the gesture. Each point gets a speed in pixels per second, capped at
		 * the maximum fling velocity, and the pressure of pointer 0. This keeps the three lists
		 * index-aligned. ACTION_UP adds a separator to all three.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			isActive = true;
			mFormDelayHandler.resetTimerOnTouch(ZSFormViewActivity.this);
			int id_screenToch =  event.getToolType(0);
			
			if (id_screenToch==MotionEvent.TOOL_TYPE_STYLUS)
				getParent().requestDisallowInterceptTouchEvent(true);
			
			if (event.getButtonState()== MotionEvent.BUTTON_PRIMARY) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (event.getButtonState()== MotionEvent.BUTTON_TERTIARY) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (event.getButtonState()== MotionEvent.BUTTON_SECONDARY) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (event.getButtonState()== MotionEvent.BUTTON_BACK) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (event.getButtonState()== MotionEvent.BUTTON_FORWARD ) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}

			acquireVelocityTracker(event);

			if (id_screenToch==MotionEvent.TOOL_TYPE_STYLUS) {


				final float x = event.getX();
				final float y = event.getY();
				synchronized (mThread.getSurfaceHolder()) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						fifo = new LinkedList<PointF>();
						AddNewPoint(x, y);
						mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
						recordInfo( mVelocityTracker.getXVelocity(0),
								mVelocityTracker.getYVelocity(0),
								event.getPressure(0));
						break;
					case MotionEvent.ACTION_MOVE:
						// Batched historical samples come first, oldest first, followed by the
						// current sample. Fast strokes would lose detail if only the current
						// sample were recorded.
						for (int h = 0; h < event.getHistorySize(); h++) {
							for (int i = 0; i < event.getPointerCount(); i++) {
								// Only pointer 0, the stylus checked above, draws.
								if (i != 0)
									continue;
								final float historical_x = event.getHistoricalX(i,h);
								final float historical_y = event.getHistoricalY(i,h);
								AddNewPoint(historical_x, historical_y);

								mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
								recordInfo( mVelocityTracker.getXVelocity(0),
										mVelocityTracker.getYVelocity(0),
										event.getPressure(0));
							}
						}
						// Then the current sample of the move.
						AddNewPoint(x, y);
						mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
						recordInfo( mVelocityTracker.getXVelocity(0),
								mVelocityTracker.getYVelocity(0),
								event.getPressure(0));
						break;
					case MotionEvent.ACTION_UP:
						fifoRestored.add(new PointF(-1, -1)); // as a separator
						recordInfo(-1, -1, -1);

						releaseVelocityTracker();

						try{
						Thread.sleep(10);
						}catch(Exception e){}
						break;
					}
				} // synchronized
	
				try{
				Thread.sleep(4);
				}catch(Exception e){}
			}
			return true;
		}

		public void setSvgPathById(String mId, String mPath) {
			mPath.split(",");

		}

		public void setSvgPressureById(String mId, String mPressures) {
			mPressures.split(",");

		}

		public void setSvgSpeedById(String mId, String mSpeed) {

			mSpeed.split(",");
		}

        /**
         * Saves the three strings and sends each to its page setter, in the order coordinates,
         * speed, pressure.
         */
        public void updateSurfaceData( String fifoFinal, String fifoPressureFinal,String mLLSpeedFinal) {

            pathFinal = fifoFinal;
            speedFinal = mLLSpeedFinal;
            pressureFinal = fifoPressureFinal;

			mWebView.loadUrl("javascript:setSignatureCoordinatesFromiOS('"+fifoFinal+"')");
			mWebView.loadUrl("javascript:setSignatureSpeedFromiOS('"+mLLSpeedFinal+"')");
			mWebView.loadUrl("javascript:setSignaturePressureFromiOS('"+fifoPressureFinal+"')");
        }

		/**
		 * Builds the SVG-like path from fifoRestored, which spans all strokes, not from fifo. The
		 * first point and each point after a separator start with M, and all others with L. Every
		 * separator becomes "|". Example: (4,3), (5,4), (-1,-1) gives "M4.00,3.00 L5.00,4.00 |".
		 */
		public String getSvgPath() {
            StringBuffer fifoFinal = new StringBuffer();
			try{

				if(fifoRestored.size()==0){return "";}
				PointF p;
				p = fifoRestored.getFirst();
				// The trailing separator is left out; the list itself keeps it.
				int size = fifoRestored.size() - 1;

				// output like [M4.00,3.23 L5.00,3.62 L6.00,2.46 |M7.00,2.66 L8.00,1.48 |]
				fifoFinal.append(String.format(Locale.US, "M%.2f,%.2f ", p.x, p.y));
				for (int i = 1; i < size; ++i) {
					p = fifoRestored.get(i);
					if(p.equals(-1, -1)) {
						fifoFinal.append("|");
						// Jumps over the separator to the point that starts the next stroke. Two
						// separators in a row would make that "point" (-1,-1).
						p = fifoRestored.get(++i);
						fifoFinal.append(String.format(Locale.US, "M%.2f,%.2f ", p.x, p.y));
					}
					else {
						fifoFinal.append(String.format(Locale.US, "L%.2f,%.2f ", p.x, p.y));
					}
				}
				fifoFinal.append("|");
			}
			catch(NullPointerException ee1){
				ZSLog.d("Error", "Error collecting pen data:  "+ee1.toString());
			}
			pathFinal = fifoFinal.toString();
			return pathFinal;
		}

		/**
		 * The same layout as getSvgPath, except every sample is written as V with one decimal
		 * place.
		 */
		public String getSvgSpeed() {
            StringBuffer mLLSpeedFinal = new StringBuffer();
			try{
				if(mLLSpeed.size()==0){return "";}
				PointF s = mLLSpeed.getFirst();
				int size = mLLSpeed.size() - 1;

				// output like [V149.2,208.0 V12.5,30.1 |V4.0,4.0 |]
				mLLSpeedFinal.append(String.format(Locale.US, "V%.1f,%.1f ", s.x, s.y));
				for (int i = 1; i < size; ++i) {
					s = mLLSpeed.get(i);
					if(s.equals(-1, -1)) {
						mLLSpeedFinal.append("|");
						s = mLLSpeed.get(++i);
						mLLSpeedFinal.append(String.format(Locale.US, "V%.1f,%.1f ", s.x, s.y));
					}
					else {
						mLLSpeedFinal.append(String.format(Locale.US, "V%.1f,%.1f ", s.x, s.y));
					}
				}
				mLLSpeedFinal.append("|");
			}
			catch(NullPointerException ee1){
				ZSLog.d("Error", "Error collecting pen data:  "+ee1.toString());
			}
			speedFinal = mLLSpeedFinal.toString();
			return speedFinal;
		}

		/**
		 * P starts each stroke and Q marks each later pressure. Example: 0.40, 0.22, -1 gives
		 * "P0.40 Q0.22 |".
		 */
		public String getSvgPressure() {
            StringBuffer fifoPressureFinal = new StringBuffer();
			try{
				if(fifoPressure.size()==0){return "";}
				Float fl = fifoPressure.getFirst();
				int size = fifoPressure.size() - 1;

				// below svgStrokeAvgPressure formating :  [P0.40 Q0.22 Q0.15 Q0.13 Q0.13 Q0.18...
				//   Q0.20 | P0.20 Q0.15 Q0.15 Q0.15]
				fifoPressureFinal.append(String.format(Locale.US, "P%.2f ", fl));
				for (int i = 1; i < size; ++i) {
					fl = fifoPressure.get(i);
					if(fl == -1) {
						fifoPressureFinal.append("|");
						fl = fifoPressure.get(++i);
						fifoPressureFinal.append(String.format(Locale.US, "P%.2f ", fl));
					}
					else {
						fifoPressureFinal.append(String.format(Locale.US, "Q%.2f ", fl));
					}
				}
				fifoPressureFinal.append("|");
			}
			catch(NullPointerException ee1){
				ZSLog.d("Error", "Error collecting pen data:  "+ee1.toString());
			}
			pressureFinal = fifoPressureFinal.toString();
			return pressureFinal;
		}

	    /**
	     * Called once per point and once per separator with -1 values, which keeps mLLSpeed and
	     * fifoPressure the same length as the points.
	     */
	    private void recordInfo(float velocityX, float velocityY, float pressure ) {
			fifoPressure.add(pressure);
			LinkedList<PointF> fifoSpeed = mLLSpeed;
			fifoSpeed.add(new PointF(velocityX, velocityY));
		}

	    /**
	     * The tracker is created on first use and fed every event. releaseVelocityTracker recycles
	     * it on stylus up, so the next stroke starts fresh.
	     */
	    private void acquireVelocityTracker(final MotionEvent event) {
	        if(null == mVelocityTracker) {
	            mVelocityTracker = VelocityTracker.obtain();
	        }
	        mVelocityTracker.addMovement(event);
	    }

	    private void releaseVelocityTracker() {
	        if(null != mVelocityTracker) {
	            mVelocityTracker.clear();
	            mVelocityTracker.recycle();
	            mVelocityTracker = null;
	        }
	    }

	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		isActive = true;
		return super.onTouchEvent(ev);
	}


	/**
	 * This Thread will draw the SVG signature information on the Surface.
	 */
	class SketchThread extends Thread {
		/**
		 * mRun is set from the UI thread and polled by run(). The holder is also the lock the
		 * touch and undo code take when they change the point lists.
		 */
		private boolean mRun = false;
		private SurfaceHolder mSurfaceHolder;
		private Canvas canvas;
		private int clearCounterDoubleBufferedDrawing = 0;

		public SketchThread(SurfaceHolder surfaceHolder) {
			mSurfaceHolder = surfaceHolder;
		}

		/**
		 * set running thread flag
		 */
		public void setRunning(boolean run) {
			// When stopping, the 10 ms pause gives the loop time to see the flag. The caller still
			// joins.
			mRun = run;
			if (!mRun) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					ZSLog.d(TAG, "Destroying Thread" + e.toString());
				}
			}
		}

		public SurfaceHolder getSurfaceHolder() {
			return mSurfaceHolder;
		}

		@Override
		public void run() {
			// About one frame per 10 ms. After an undo, three frames in a row (counter 0, 1, 2)
			// are cleared before undoPressed goes false. This clears each buffer of the
			// double-buffered surface.
			while (mRun) {
				try {
					canvas = mSurfaceHolder.lockCanvas(null);
					if(undoPressed && canvas != null ) {
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						if(clearCounterDoubleBufferedDrawing == 2)
							undoPressed = false;
						++clearCounterDoubleBufferedDrawing;
					}


					// Drawing holds the holder lock, so touch and undo changes to the lists never
					// happen in the middle of a frame.
					synchronized (mSurfaceHolder) {
                        if (canvas != null) {
                            mView.drawPoints(canvas);
                        }
					}
				}
				catch (Exception e) {
				}
				finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (canvas != null) {
						// Posting in finally releases a locked canvas even if drawing threw.
						// Otherwise later lockCanvas calls would fail.
						mSurfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
				try{
					Thread.sleep(10);
				}catch(Exception e){};
			}
		}

		public void setClearCounterDoubleBufferedDrawing(int clearCounterDoubleBufferedDrawing) {
			this.clearCounterDoubleBufferedDrawing = clearCounterDoubleBufferedDrawing;
		}

		public int getClearCounterDoubleBufferedDrawing() {
			return clearCounterDoubleBufferedDrawing;
		}

	}


	protected WifiManager mManager;

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}

		// Sends the service the current URL and whether any page has finished. On RemoteException
		// the interface is dropped.
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			mUpdateURL = UpdateURL.Stub.asInterface(arg1);
			try {
				mUpdateURL.updateDisplaingUrl(mCurrentDisplaingUrl, mpageDisplayed);
			} catch (RemoteException e) {
				mUpdateURL = null;
			}
		}
	};

	/**
	 * For the HOME view only: attach the signature and submit the page, then open the launcher's
	 * home screen.
	 */
	private OnClickListener homeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.HOME:

				fillSignatureData();
				Intent startHomeScreen = new Intent("android.intent.action.MAIN");
				startHomeScreen.addCategory("android.intent.category.HOME");
				startActivity(startHomeScreen);
				break;
			}
		}
	};

	/**
	 * Runs on the UI thread. The data, image and SVG strings go to the page before submit(), so
	 * the submit runs after they are attached. It throws if no pad has been created.
	 */
	public void fillSignatureData() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				mWebView.loadUrl("javascript:attachSignatureData('"+signatureData+"')");

                Bitmap b = getBitmapFromView(mView);
                Log.d ("SvenDebug", "bitmap is null ? "+ (b==null));

                String savedImg = getBitmapStrBase64(b).replace("\n", "");

				mWebView.loadUrl("javascript:attachSignatureImg('"+savedImg+"')");
				mWebView.loadUrl("javascript:attachSignatureSvg('"+svgInfo+"','"+svgStrokeSpeed+"','"+svgStrokeAvgPressure+"')");

				mWebView.loadUrl("javascript:submit()");
			}
		});
	}

	/**
	 * Posted because onPageStarted runs on the UI thread while the layout is changing. The loop
	 * walks from the end down to index 1, so removing a child never shifts an index still to be
	 * visited.
	 */
	public void clearSignaturePad()
	{
		mHandler.post(new Runnable () {
			@Override
			public void run() {
				int count = mLayout.getChildCount();
				ZSLog.d(TAG, "there are " + (count - 1) + " signature area " + "will to be hidden");

				for (int i = count; i > 0; --i) {
					if (mLayout.getChildAt(i) instanceof SignatureView) {
						mLayout.removeViewAt(i);
					}
				}
			}
		});
	}

	@Override
	public void formInactive() {


		if(!ZSWifiState.isConnectionAvailable(ZSFormViewActivity.this))
		{
			Toast.makeText(this, "Connection is lost. Kindly Connect!", Toast.LENGTH_SHORT).show();
			mFormDelayHandler.resetTimer();
		}
		else if(mErrorDiscovered)
		{
			mErrorDiscovered = false;
			mFormDelayHandler.resetTimer();

			Toast.makeText(this, "Connection is lost with the server. " +
					"Ensure that the server has good internet connectivity\n\n"+
					mErrorString, Toast.LENGTH_LONG).show();
		}
		else {

			String temp = mLocationHelper.getLocationString();
			mWebView.loadUrl("javascript:sendGPSCoordinatesFromAndroid('"+temp+"')");




			Log.e("Counter value", "===FORM INACTIVE==at==" + temp +"=======>" + counter);
			if(counter <= pageCount) {
				mWebView.loadUrl("javascript:postFormDataForAndroid()");
				if(counter == pageCount)
					counter = counter + 1;
				else
					counter = counter + 1;
			}


		}



	}

	@Override
	public void notifyViewActive() {

	}

}
