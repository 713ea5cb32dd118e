/*
 * Drives a WebView through a series of form pages; when a page calls showSignaturePad through the
 * JavaScript bridge, that page's stored signature data is read from an XML file and injected with
 * javascript: calls before the page is asked to post it. The counter field tracks the current
 * page: showSignaturePad advances it, error pages move it back, and the session-end page sets it
 * to the total. Page starts and data posts schedule a PageTimeoutTask, whose expiry reloads the
 * page and adds strikes per URL through ifExpiryFatal. init must follow construction to load the
 * first page and set the XML path.
 */
package com.garnenor.v11.homeloader.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garnenor.v11.broadcastReceivers.HomeLoaderBroadcastListener;
import com.garnenor.v11.webPages.LogEvents;
import com.garnenor.v11.webPages.WebDocument;
import com.garnenor.v11.webPages.ZSUncaughtExceptionHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SignatureDataUploader {

    /**
     * Every assignment inside this class sets it true; only the public setter can clear it.
     */
    private boolean isUploadUnderway;

    /**
     * Set by notifyAppRelaunch; once true, onReceivedError stops scheduling reloads of failing
     * URLs.
     */
    private boolean isNotifiedToRelaunch;

    private WebView mWebView;

    private Context mContext;

    /**
     * Current page URL, set at each page start; timeouts, error pages, showSignaturePad and
     * restartUpload all act on it.
     */
    protected String mUrlToLoad;
    private String mSetConfigXmlpath;
    private int eventType;
    private FileInputStream inputStream;
    /**
     * URLs seen at page start, keyed by the counter value at that moment, so a later start with
     * the same counter overwrites the entry.
     */
    private SparseArray<String> mUrlList;

    /**
     * One Timer thread runs every PageTimeoutTask; mTimeoutTask is the only one kept pending.
     */
    private Timer mTimer = new Timer();
    private PageTimeoutTask mTimeoutTask;

    private Handler mHandler;

    /**
     * Last failing URL for which the network-error message 8 was sent, or empty; it suppresses
     * repeat messages for that URL and is cleared when a different page starts.
     */
    private String mURLError;

    /**
     * Side result of decode: the character length of the string it last returned, read by
     * postActions straight after each call.
     */
    private int length = 0;
    private long totalLength = 0;

    /**
     * Data-post timeout; ifExpiryFatal weighs its later expiries as three strikes instead of one.
     */
    private static final int DATA_POST_TIME_OUT = 180000; // 3 minutes
    private static final int PAGE_LOAD_TIME_OUT = 60000; // 1 minute

    private static final String SESSION_END_URL = "user_is_finished.html";
    private static final String ERROR_LINK_PATTERN = "Error";
    private static final String DATA_LOSS_ERROR_END_POINT = "EError";

    /**
     * Strike count per URL kept by ifExpiryFatal; five or more counts as fatal.
     */
    private HashMap<String, Integer> mFatalErrorUrls;
    protected String mFileName = "";
    /**
     * Index of the current page, starting at 0; compared with mTotalPageCount to decide whether
     * progress alerts and error retries still apply.
     */
    private int counter;
    private int mTotalPageCount;
    int simulationCounter = 0;

    public SignatureDataUploader(Context ctx, Handler handler, TextView tv, int totalPages) {

        // Installs a process-wide default handler for uncaught exceptions on every thread, not
        // only this object's.
        if (ZSUncaughtExceptionHandler.sCatchException) {
            Thread.setDefaultUncaughtExceptionHandler(new ZSUncaughtExceptionHandler(ctx));
        }

        mFatalErrorUrls = new HashMap<String, Integer>();
        mUrlList = new SparseArray<String>();
        mURLError = "";
        mContext = ctx;
        mWebView = new WebView(mContext);
        mHandler = handler;
        // One more than the page count given, so counter values 0 to totalPages - 1 are real
        // pages, and doTerminateSession sets counter to this value to mark the end. Example:
        // totalPages 5 gives 6.
        mTotalPageCount = totalPages + 1;
        setUploadUnderway(true);
        isNotifiedToRelaunch = false;
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            public void onLoadResource(WebView view, String url) {
                // Every resource load while counter is still 0 reports app state 7; the context
                // must implement HomeLoaderBroadcastListener or the cast throws
                // ClassCastException.
                if (counter == 0) {
                    ((HomeLoaderBroadcastListener) mContext).alertAppState(7, null);
                }
            }

            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {

                Log.e("", ">>>>>>>>>>>Error>>>>>>>>>>>>" + url);
                // Message 9 goes out for every page start except a reload of the URL that last
                // failed, and clearing mURLError lets a later failure of any URL report again.
                if (!mURLError.equalsIgnoreCase(url)) {
                    mURLError = "";
                    Message msg = new Message();
                    msg.what = 9;
                    mHandler.sendMessage(msg);
                }

                // The session-end page records nothing and schedules no timeout;
                // doTerminateSession has already set counter to the total, which stops retries and
                // progress alerts.
                if (!doTerminateSession(url, 100)) {
                    mUrlToLoad = url;
                    mUrlList.put(counter, url);
                    initiatePageTimeOut(url, mTimeoutTask, PAGE_LOAD_TIME_OUT);
                }
                super.onPageStarted(view, url, favicon);
            }

            public void onReceivedError(final WebView view, final int errorCode,
                    final String description, final String failingUrl) {

                // Retries only while pages remain and no relaunch was announced; each failed
                // reload triggers this callback again, so retries repeat roughly every 100 ms plus
                // load time until a load succeeds or those conditions change.
                if (counter < mTotalPageCount && !isNotifiedToRelaunch) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (!mURLError.equalsIgnoreCase(failingUrl)) {
                                // Authentication, proxy-authentication, unsupported-scheme and SSL
                                // handshake failures are still retried but show no network
                                // message.
                                if (isNotSecurityError(errorCode)) {
                                    Message msg = new Message();
                                    msg.what = 8;
                                    msg.obj = "Network Error ! Please Check Your Network Connection.";
                                    mHandler.sendMessage(msg);
                                    mURLError = failingUrl;
                                }
                            }
                            // The reload happens whether or not a message was sent.
                            mWebView.loadUrl(failingUrl);
                        }
                    }, 100);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL certificate error aborts the load instead of proceeding.
                handler.cancel();
            };

            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                    String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            };

            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            };

            // Always returns true, so the WebView never follows a link on its own and pages change
            // only through loadUrl calls here. URLs are inspected only while a timeout is pending.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (mTimeoutTask != null) {
                    System.out.println("==" + counter + "======" + url + "============"
                            + mUrlToLoad);
                    URL urlToCheck;
                    try {
                        urlToCheck = new URL(url);
                        String file = urlToCheck.getFile();// -> /pathtofile/filename
                        // getFile gives the path plus query with a leading slash, which
                        // substring(1) drops; a path containing EError also contains Error, so the
                        // data-loss case is a subset of the error case.
                        if (file != null && file.length() > 0
                                && file.substring(1).contains(ERROR_LINK_PATTERN)) {
                            mWebView.stopLoading();
                            mWebView.clearView();
                            int index = mUrlList.indexOfValue(mUrlToLoad);
                            if (file.substring(1).contains(DATA_LOSS_ERROR_END_POINT)) {
                                // showSignaturePad has already advanced counter past the current
                                // page. A data-loss page steps back two and reloads the entry
                                // before it in mUrlList, or the first page again when there is none
                                // before it. Any other error page steps back one and reloads the
                                // current page. Example: counter 3 becomes 1, or 2.
                                counter = Math.max(counter - 2, 0);
                                mUrlToLoad = mUrlList.get(Math.max(index - 1, 0));
                            } else {
                                counter--;
                            }

                            // The error page counts as one page-load strike on the URL of the
                            // pending timeout. When that reaches five, the count resets to 0,
                            // message 12 is sent and the timeout is dropped, which also disables
                            // this check until a new timeout is scheduled; otherwise the chosen
                            // page is reloaded.
                            if (mTimeoutTask != null
                                    && ifExpiryFatal(0, mTimeoutTask.getBrowsedUrl())) {
                                mFatalErrorUrls.put(mTimeoutTask.getBrowsedUrl(), 0);
                                Message msg = new Message();
                                msg.what = 12;
                                mHandler.sendMessage(msg);
                                mTimeoutTask.cancel();
                                mTimer.purge();
                                mTimeoutTask = null;
                            } else {
                                mWebView.loadUrl(mUrlToLoad);
                                setUploadUnderway(true);
                            }
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                }
                return true;
            };

            public void onReceivedLoginRequest(WebView view, String realm, String account,
                    String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
            };
        });
    }

    /**
     * this method is used for creating timer to redirect on the current page which is being loaded,
     * termed to be time out
     * 
     * @param url
     *            - url
     * @param timeoutTask
     *            -PageTimeoutTask
     * @param timeOut
     *            - delay in milliseconds
     */
    private void initiatePageTimeOut(String url, PageTimeoutTask timeoutTask, int timeOut) {
        // The field is what gets replaced. Cancelling the old task first keeps at most one
        // timeout pending.
        if (url != null && !url.endsWith(SESSION_END_URL)) {
            // Every caller passes the field itself as timeoutTask, so the task cancelled here is
            // always the pending one; purge then removes cancelled tasks from the Timer queue.
            if (timeoutTask != null) {
                timeoutTask.cancel();
                this.mTimeoutTask = null;
            }
            mTimer.purge();
            this.mTimeoutTask = new PageTimeoutTask(url, timeOut);
            mTimer.schedule(this.mTimeoutTask, timeOut);
        }
    }

    /**
     * The only caller passes progress 100, so the URL suffix alone decides; on a match counter
     * jumps to mTotalPageCount.
     */
    private boolean doTerminateSession(String url, int progress) {
        boolean isLastPage = false;
        if (url != null && url.endsWith(SESSION_END_URL) && progress == 100) {
            isLastPage = true;
            counter = mTotalPageCount;
        }

        return isLastPage;
    }

    /**
     * Loads the first page, applies settings, exposes JSInterface to page scripts as the global
     * object garnenor, and sets the XML path that parseByName opens.
     */
    public void init(String url, Context context) {
        mWebView.loadUrl(url);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadsImagesAutomatically(false);
        mWebView.getSettings().setSaveFormData(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.addJavascriptInterface(new JSInterface(), "garnenor");

        mSetConfigXmlpath = WebDocument.returnFilePath(context, "SignatureFile.xml");
    }

    /**
     * @param htmlFileName
     * @return ParsedData pojo
     */
    private ParsedData parseByName(String htmlFileName) {
        // True only between a page tag whose name attribute matches htmlFileName, ignoring case,
        // and the next page tag, so child elements of other pages are skipped.
        boolean isRequiredTag = false;
        XmlPullParser parser = Xml.newPullParser();
        ParsedData parsedData = new ParsedData();

        try {
            // Reopens and rescans the whole file on every call.
            inputStream = new FileInputStream(mSetConfigXmlpath);
            parser.setInput(inputStream, "UTF-8");
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {

                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if ("pages".equalsIgnoreCase(name)) {
                            // do nothing
                        } else if ("page".equalsIgnoreCase(name)) {
                            String fileName = parser.getAttributeValue("", "name");
                            if (fileName.equalsIgnoreCase(htmlFileName)) {
                                isRequiredTag = true;
                                parsedData.setPageName(fileName);
                            } else {
                                isRequiredTag = false;
                            }
                        } else if ("SignatureFieldColor".equalsIgnoreCase(name) && isRequiredTag) {

                        } else if ("SignatureFieldCoordinates".equalsIgnoreCase(name)
                                && isRequiredTag) {
                            // Assumes the value text follows the start tag directly; for an empty
                            // element next() lands on the end tag, getText returns null, and the
                            // setter receives null.
                            eventType = parser.next();
                            parsedData.setSignatureFieldCoordinates(parser.getText());
                        } else if ("SignatureFields".equalsIgnoreCase(name) && isRequiredTag) {

                        } else if ("SignatureFieldPressure".equalsIgnoreCase(name) && isRequiredTag) {
                            eventType = parser.next();
                            parsedData.setSignatureFieldPressure(parser.getText());
                        } else if ("SignatureFieldSpeed".equalsIgnoreCase(name) && isRequiredTag) {
                            eventType = parser.next();
                            parsedData.setSignatureFieldSpeed(parser.getText());
                        } else if ("WebViewHeight".equalsIgnoreCase(name) && isRequiredTag) {
                            eventType = parser.next();
                            parsedData.setWebViewHeight(parser.getText());
                        } else if ("WebViewWidth".equalsIgnoreCase(name) && isRequiredTag) {
                            eventType = parser.next();
                            parsedData.setWebViewWidth(parser.getText());
                        } else if ("CapturedImage".equalsIgnoreCase(name) && isRequiredTag) {

                        } else if ("GPSCoordinates".equalsIgnoreCase(name) && isRequiredTag) {
                            eventType = parser.next();
                            parsedData.setGPSCoordinates(parser.getText());
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Returning at the matching page's end tag yields the first matching page;
                        // later pages with the same name are never read.
                        if (parser.getName().equalsIgnoreCase("page") && isRequiredTag) {
                            return parsedData;
                        }
                        break;

                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, including the early return inside the loop.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when no page matched or reading failed; postActions then skips the six value
        // calls and posts with total 0.
        return null;
    }

    /**
     * this method is used to decode the base64 encoded value into its readable form.
     * 
     * @param base64
     *            encoded value
     * @return the base64 decoded value for any encoded string if value is null or blank then its
     *         return NA as a result
     */
    private String decode(String value) {
        String data = "";
        // Null or empty input becomes the placeholder NA, so length is 2.
        if (value == null || value.equalsIgnoreCase("")) {
            data = "NA";
            length = data.length();
        } else {

            byte[] base64Data = value.getBytes();
            // Decoded bytes become a string in the platform default charset; length counts
            // characters, not bytes.
            String decodedString = new String(Base64.decode(base64Data, Base64.DEFAULT));
            data = decodedString;
            length = decodedString.length();
        }
        return data;
    }

    /**
     * @param parsedData
     * @param pageName
     */
    private void postActions(ParsedData parsedData, String pageName) {

        Random randomGenerator = new Random();
        simulationCounter = randomGenerator.nextInt(1000);

        // Reset on each post so the total covers only this page.
        totalLength = 0;

        if (parsedData != null) {

            // Java evaluates the concatenation left to right, so decode runs and updates length
            // before length is appended; each call passes one value in single quotes with its own
            // length, and totalLength sums them. Example: a page whose six values are all empty
            // sends NA six times and posts a total of 12.
            mWebView.loadUrl("javascript:setSignatureCoordinatesFromDevice('"
                    + decode(parsedData.getSignaturePathSvgData()) + "'," + length + ")");
            totalLength += length;

            mWebView.loadUrl("javascript:setGPSCoordinatesFromDevice('"
                    + decode(parsedData.getGPSCoordinates()) + "'," + length + ")");
            totalLength += length;

            mWebView.loadUrl("javascript:setSignatureSpeedFromDevice('"
                    + decode(parsedData.getSignatureSpeedSvgData()) + "'," + length + ")");
            totalLength += length;

            mWebView.loadUrl("javascript:setSignaturePressureFromDevice('"
                    + decode(parsedData.getSignaturePressureSvgData()) + "'," + length + ")");
            totalLength += length;

            mWebView.loadUrl("javascript:setWebviewHeightFromDevice('"
                    + decode(parsedData.getWebViewHeight()) + "'," + length + ")");
            totalLength += length;

            mWebView.loadUrl("javascript:setWebviewWidthFromDevice('"
                    + decode(parsedData.getWebViewWidth()) + "'," + length + ")");
            totalLength += length;

        }

        // Sent even when parsedData is null, in which case the page is told to post with total 0.
        mWebView.loadUrl("javascript:postFormDataForDevice(" + totalLength + ")");
    }

    /**
     * Uniquely named android interface to be called from javascript
     */
    final class JSInterface {
        @SuppressWarnings("unused")
        public void gotoSplash() {
        }

        @SuppressWarnings("unused")
        public void nextButtonPress(String value) {

        }

        /**
         * Posts the stored signature data of the current page to the loaded form.
         */
        @SuppressWarnings("unused")
        public void showSignaturePad(String height, int left, int top, int right, int bottom,
                String color, String actualHeight) {
            // JavaScript bridge methods run on a background thread of the WebView, so the work is
            // posted to mHandler instead of touching the WebView directly.
            mHandler.post(new Runnable() {
                public void run() {

                    // Replaces the page-load timeout with the three-minute data-post timeout on
                    // the same URL.
                    initiatePageTimeOut(mUrlToLoad, mTimeoutTask, DATA_POST_TIME_OUT);
                    // The last path segment names the page; it is Base64-encoded before the
                    // lookup, so the XML must store page names in that encoded form.
                    String path = mUrlToLoad.substring(mUrlToLoad.lastIndexOf("/") + 1);
                    if (counter < mTotalPageCount) {

                        setUploadUnderway(true);

                        // Progress alert 11 carries the 1-based page number and the page total.
                        // Example: totalPages 5 makes mTotalPageCount 6, so counter 0 sends {1,
                        // 5}, counter 4 sends {5, 5}, and counter 5 sends nothing.
                        if (counter < mTotalPageCount - 1 && counter >= 0) {
                            ((HomeLoaderBroadcastListener) mContext).alertAppState(
                                    11, new int[] {
                                            counter + 1, mTotalPageCount - 1
                                    });
                        }
                    }
                    ParsedData parsedData = parseByName(Base64.encodeToString(path.getBytes(),
                            Base64.DEFAULT));
                    postActions(parsedData, path);
                    // Advanced after posting, so counter now points past the page just posted; the
                    // rollback in shouldOverrideUrlLoading relies on that.
                    counter++;
                }
            });
        }
    }

    public boolean isUploadUnderway() {
        return isUploadUnderway;
    }

    private boolean wasUploadUnderway() {
        return isUploadUnderway && mURLError != null;
    }

    public void setUploadUnderway(boolean uploadUnderway) {
        isUploadUnderway = uploadUnderway;
    }

    @SuppressWarnings("unused")
    private void reattemptUpload() {
        if (mURLError != null) {
            LogEvents.logAppExecution(mContext,
                    "REATTEMPTING UPLOAD AFTER URL ERROR: " + mURLError);
            mWebView.stopLoading();
            mWebView.loadUrl(mURLError);
        }
    }

    /**
     * Runs on the Timer thread when a page-load or data-post timeout expires, unless it was
     * cancelled, and posts its work to the UI thread, which owns the strikes and the WebView.
     */
    class PageTimeoutTask extends TimerTask {

        /**
         * URL that was current when the task was scheduled; compared on expiry with mUrlToLoad.
         */
        private String mBrowsedUrl;
        /**
         * Either PAGE_LOAD_TIME_OUT or DATA_POST_TIME_OUT, passed to ifExpiryFatal to choose the
         * strike weight.
         */
        private int mExecutionTime;

        public PageTimeoutTask(String url, int exeTime) {
            this.mBrowsedUrl = url;
            this.mExecutionTime = exeTime;
        }

        public String getBrowsedUrl() {
            return mBrowsedUrl;
        }

        @Override
        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    // Counts a strike even when the page has moved on; message 12 is sent each
                    // time the count is five or more, and the reload below still happens.
                    if (ifExpiryFatal(mExecutionTime, mBrowsedUrl)) {
                        Message msg = new Message();
                        msg.what = 12;
                        mHandler.sendMessage(msg);
                    }
                    // Reloads only if this URL is still the current page, which starts a fresh
                    // page-load timeout through onPageStarted; a stale timeout only adds its
                    // strike.
                    if (mUrlToLoad.equalsIgnoreCase(mBrowsedUrl)) {
                        Log.i("", "=========Error====timertask============");
                        mWebView.loadUrl(mBrowsedUrl);
                    }
                }
            });
        }
    }

    public void notifyAppRelaunch() {
        isNotifiedToRelaunch = true;
    }

    /**
     * Reloads the last started page, if any; onPageStarted then schedules a new page-load timeout.
     */
    public void restartUpload() {
        if (mUrlToLoad != null) {
            System.out.println("=Error======URL AFTER UPLOAD======" + mUrlToLoad);
            mWebView.loadUrl(mUrlToLoad);
            setUploadUnderway(true);
        }
    }

    /**
     * The first strike for a URL always stores 1 whatever the time; later strikes add 3 for a
     * data-post timeout and 1 otherwise, including the 0 passed for error pages. Examples: five
     * page-load timeouts reach 5 on the fifth; a load timeout then a data-post timeout reaches 4,
     * and one more of either reaches at least 5.
     */
    public boolean ifExpiryFatal(int time, String url) {
        boolean isReachingFatal = false;
        Integer executionCount = mFatalErrorUrls.get(url);
        if (executionCount == null) {
            executionCount = 1;
            mFatalErrorUrls.put(url, executionCount);
        } else {
            if (time == DATA_POST_TIME_OUT) {
                executionCount += 3;
                mFatalErrorUrls.put(url, executionCount);
            } else {
                executionCount += 1;
                mFatalErrorUrls.put(url, executionCount);
            }
        }
        if (executionCount >= 5) {
            isReachingFatal = true;
        }

        return isReachingFatal;
    }

    private boolean isNotSecurityError(final int errorCode) {
        return errorCode != WebViewClient.ERROR_AUTHENTICATION && errorCode != WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                && errorCode != WebViewClient.ERROR_PROXY_AUTHENTICATION && errorCode != WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME;
    }
}
