/*
 * Holds the state of one multi-page signing session in a single shared instance, and inherits the
 * stroke lists that SignatureDataHelper fills and formats through getInstance().
 * initializeWithServerData copies the page list, links and limits out of a server Bundle and
 * builds a 1-based page-to-URI map. flipPage then moves the current page index in the direction
 * last set by requestNavigationToNext. The home-press fields save the page, URI and scroll so a
 * later load can resume where the user left. Page queries index the list and arrays set by
 * initializeWithServerData, so they expect it to have run first.
 */
package com.garnenor.v11.signing.data;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garnenor.v11.webPages.WebDocument;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class CurrentScreenData extends SignatureData {
    /**
     * The one shared instance, created on the first getInstance call; destroyAll clears it so the
     * next call starts with fresh state.
     */
    private static CurrentScreenData mCurrentScreenData;

    private ArrayList<String> mFileNamesList = new ArrayList<String>();
    /**
     * Keyed by 1-based page number, so it can be read directly with mCurrentPageIndex.
     */
    private SparseArray<String> mFileUriList = new SparseArray<String>();
    private String mCurrentDisplayingPageUri = "";
    /**
     * 1-based: 1 is the first page, and a value above mPageCount means the user flipped past the
     * last page.
     */
    private int mCurrentPageIndex = 1;
    /**
     * -1 means no page was saved; any value above 0 becomes the starting page in
     * initializeWithServerData.
     */
    private int mPageIndexDuringMidwayHomePress = -1;
    private String mProgressUpdateLink = "";
    private String mResetRequestLink = "";
    private int mPageCount = 0;
    /**
     * In minutes; initializeWithServerData uses 60 when the Bundle has no "max_idle_time".
     */
    private int mMaxIdleMinute = 0; 
    private String mFirstWebUrlToLoad = "";
    private String mFirstPageUriToLoad = "";
    /**
     * -1 means no scroll position is stored.
     */
    private int mScrollDuringMidwayHomePress = -1;
    private boolean mIsFreshRun = true;
    private boolean mIsHomePressHandlingActive = false;
    private String mMachineIp;

    private String mCurrentGPSLocation = null;

    /**
     * One flag per page, read at mCurrentPageIndex - 1; it stays null until
     * initializeWithServerData runs.
     */
    private boolean[] mDisableScrolling;

    private SigningMetadata mSigningMetadata;
    /**
     * Read by flipPage: true moves forward, false moves back.
     */
    private boolean mIsFlipToNextRequested = true;

    private CurrentScreenData() {
    }

    public static CurrentScreenData getInstance() {
        if (mCurrentScreenData == null) {
            mCurrentScreenData = new CurrentScreenData();
        }
        return mCurrentScreenData;
    }

    public void createMetadata(int widthMax, int heightMax) {
        mSigningMetadata = new SigningMetadata(widthMax, heightMax);
    }

    /**
     * Same as createMetadata, but returns the new object so the caller can fill it in.
     */
    public SigningMetadata createMetadataFromXml(int widthMax, int heightMax) {
        mSigningMetadata = new SigningMetadata(widthMax, heightMax);
        return mSigningMetadata;
    }

    public boolean isSigningMetaDataSet() {
        return mSigningMetadata != null;
    }

    /**
     * Needs metadata from createMetadata first, because a null mSigningMetadata throws here;
     * isSigningMetaDataSet tells whether it exists.
     */
    public RectF getNextRect(int signatureIndex) {
        return mSigningMetadata.returnRect(signatureIndex);
    }

    /**
     * Only clears the static reference; callers that still hold the old object keep seeing its
     * state.
     */
    public void destroyAll() {
        mCurrentScreenData = null;
    }

    public void activateHomePressHandling() {
        mIsHomePressHandlingActive = true;
    }

    public void initializeWithServerData(Bundle data, Context context) {
        // Resumes at the page saved on a home press, else page 1; for example a saved index of 3
        // starts the session on page 3.
        mCurrentPageIndex = (mPageIndexDuringMidwayHomePress > 0) ? mPageIndexDuringMidwayHomePress : 1;
        mPageCount = data.getInt("page_count", 0);
        mDisableScrolling = data.getBooleanArray("no_scroll");
        mFileNamesList = data.getStringArrayList("html_fileNames");
        mFirstWebUrlToLoad = data.getString("authority_url");
        mFirstPageUriToLoad = data.getString("form_url");
        mProgressUpdateLink = data.getString("ProgressUpdateLink");
        mResetRequestLink = createResetLink(mProgressUpdateLink);
        mMaxIdleMinute = data.getInt("max_idle_time", 60);
        // From here the session counts as running, which turns on getProgressString and
        // isScreenToBeReInvoked.
        mIsFreshRun = false;

        // Must follow the assignment of mFileNamesList above, since the loop walks that list.
        setNavigationUrls(context);
    }

    private String createResetLink(String progressLink) {
        if (progressLink != null) {
            int urlTrimPoint = progressLink.lastIndexOf("/");
            if (urlTrimPoint != -1) {
                progressLink = progressLink.substring(0, urlTrimPoint + 1) + "ResetConnection?";
            }
        }
        return progressLink;
    }

    public void requestNavigationToNext(boolean isFlippingToNext) {
        mIsFlipToNextRequested = isFlippingToNext;
    }

    /**
     * Maps page i + 1 to the file URI of the i-th file name; existing entries are overwritten, not
     * cleared first.
     */
    private void setNavigationUrls(Context context) {
        for (int i = 0; i < mFileNamesList.size(); i++) {
            String filePath = WebDocument.returnFilePath(context, mFileNamesList.get(i));
            Uri fileUri = Uri.fromFile(new File(filePath));
            if (fileUri != null) {
                mFileUriList.put(i + 1, fileUri.toString());
            }
        }
    }

    public int getMaxIdleLimit() {
        return mMaxIdleMinute;
    }

    public String getFirstPageUrl() {
        return mFirstWebUrlToLoad;
    }

    public void setCurrentlyDisplayedPageUri(String pageUrl) {
        mCurrentDisplayingPageUri = pageUrl;
    }

    public String getCurrentlyDisplayedPageUri() {
        return mCurrentDisplayingPageUri;
    }

    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    public int getTotalPageCount() {
        return mPageCount;
    }

    public int getScrollWhenHomePressed() {
        return mScrollDuringMidwayHomePress;
    }

    public void resetStoredScroll() {
        mScrollDuringMidwayHomePress = -1;
    }

    public boolean isFirstPage() {
        return mCurrentPageIndex == 1;
    }

    public boolean isLastPage() {
        return mCurrentPageIndex == mPageCount;
    }

    public String getPageUriOfFirstPageToLoad() {
        return mCurrentDisplayingPageUri;
    }

    /**
     * Returns true at most once per saved home press: when the page being loaded is the one saved
     * and a scroll was stored. The saved page index is then reset so later loads do not scroll
     * again, but the scroll value stays until resetStoredScroll.
     */
    public boolean isScreenToBeScrolledOnLoad() {
        boolean isScrollRequested;
        if ((mPageIndexDuringMidwayHomePress == mCurrentPageIndex) && (mScrollDuringMidwayHomePress != -1)) {
            mPageIndexDuringMidwayHomePress = -1; // reset
            isScrollRequested = true;
        } else {
            isScrollRequested = false;
        }
        return isScrollRequested;
    }

    public String getUriOfPageToLoad() {
        return mFileUriList.get(mCurrentPageIndex);
    }

    public String getFileNameOfCurrentPage() {
        // Returns null once past the last page; the list is 0-based, so page n is at index n - 1.
        return (mCurrentPageIndex > mPageCount) ? null : mFileNamesList.get(mCurrentPageIndex - 1);
    }

    public boolean isScrollDisabled() {
        // Expects the current index to lie in 1..mPageCount and the array to be set.
        return mDisableScrolling[mCurrentPageIndex - 1];
    }

    public void setScrollDisabled(boolean disableScrolling) {
        mDisableScrolling[mCurrentPageIndex - 1] = disableScrolling;
    }

    public boolean isFreshRun() {
        return mIsFreshRun;
    }

    public boolean hasFlippedPastLast() {
        return mCurrentPageIndex > mPageCount;
    }

    public String getProgressUpdateLink() {
        return mProgressUpdateLink;
    }

    /**
     * No bounds are checked: the index can go above mPageCount, which hasFlippedPastLast reports,
     * or below 1.
     */
    public void flipPage() {

        if (mIsFlipToNextRequested) {

            mCurrentPageIndex++;
        } else {
            // Back to previous page

            mCurrentPageIndex--;
        }

    }

    /**
     * The helper reads the plotted list of this same shared instance.
     */
    public String returnPlottedCoordinatesFormattedAsSvg() {
        return SignatureDataHelper.getSvgPath();
    }

    public String returnVelocityCoordinatesFormattedAsSvg() {
        return SignatureDataHelper.getSvgSpeed();
    }

    public String returnPressureValuesFormattedAsSvg() {
        return SignatureDataHelper.getSvgPressure();
    }

    public String getCurrentGPSLocation() {
        return mCurrentGPSLocation;
    }

    public void setCurrentGPSLocation(String mCurrentGPSLocation) {
        this.mCurrentGPSLocation = mCurrentGPSLocation;
    }

    /**
     * True while a session that is not fresh has home-press handling turned on, which is the state
     * setSessionOld sets and setFormSubmitted ends.
     */
    public boolean isScreenToBeReInvoked() {
        return !mIsFreshRun && mIsHomePressHandlingActive;
    }

    /**
     * Ends the session: the next run counts as fresh and home-press resumption is switched off.
     */
    public void setFormSubmitted() {
        mIsFreshRun = true;
        mIsHomePressHandlingActive = false;
    }

    public void setSessionOld() {
        mIsFreshRun = false;
        mIsHomePressHandlingActive = true;
    }

    public void setPageIndexAtHomePress(int pageIndexDuringMidwayHomePress) {
        this.mPageIndexDuringMidwayHomePress = pageIndexDuringMidwayHomePress;
    }

    public void setPageUriAtHomePress(String pageUri) {
        this.mCurrentDisplayingPageUri = pageUri;
    }

    public void setPageScrollPositionAtHomePress(int scrollY) {
        this.mScrollDuringMidwayHomePress = scrollY;
    }

    public String getResetRequestLink() {
        return mResetRequestLink;
    }

    public void setResetAppRequestUrl(String progressLink) throws MalformedURLException {
        mResetRequestLink = createResetLink(progressLink);

        URL url = new URL(progressLink);
        String host = url.getHost();
        int index = host.indexOf(":");
        if (index != -1) {
            host = host.substring(0, index);
        }
        mMachineIp = host;
    }

    /**
     * Gives "#" plus the host, or an empty string when no host is stored.
     */
    public String getConnectIpString() {
        String ipString = "";
        if (!TextUtils.isEmpty(mMachineIp)) {
            ipString = "#" + mMachineIp;
        }
        return ipString;
    }

    public String getMachineIp() {
        return mMachineIp;
    }

    /**
     * On page 2 of 5 gives "#2/5"; empty when no pages are known or the run is fresh.
     */
    public String getProgressString() {
        String progressString = "";
        if (mPageCount != 0 && !isFreshRun()) {
            progressString = "#" + mCurrentPageIndex + "/" + mPageCount;
        }
        return progressString;

    }

    /**
     * Does nothing when no metadata is set, so it can be called more than once.
     */
    public void clearSignatureMetaData() {
        if (mSigningMetadata != null) {
            mSigningMetadata.clearAll();
            mSigningMetadata = null;
        }
    }

    public void determineEnclosingRect(float x, float y) {
        mSigningMetadata.setEnclosingRect(new PointF(x, y));
    }

    public void finalizeEnclosingRect() {
        // Passes the index of the last plotted point, so the stroke just drawn is included.
        mSigningMetadata.classifyStrokes(getSignatureDataListSize() - 1);
    }

    public void initializeEnclosingRect() {
        mSigningMetadata.initializeRect(getSignatureDataListSize() - 1);
    }

    public void printRectInfo() {
        if (mSigningMetadata != null)
            mSigningMetadata.printRectInfo();
    }

    public ArrayList<SigningMetadata.StrokeRect> getIntersectedRects(RectF newRect) {
        return mSigningMetadata.getIntersectedRects(newRect);
    }
}
