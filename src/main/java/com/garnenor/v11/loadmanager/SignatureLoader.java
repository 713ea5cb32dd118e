package com.garnenor.v11.loadmanager;

import android.content.Context;
import android.os.AsyncTask;

import com.garnenor.v11.pageData.PageDataHelper;
import com.garnenor.v11.signing.data.CurrentScreenData;
import com.garnenor.v11.webPages.LogEvents;

/**
 * Stores or loads signature data in the background depending on the load
 * choice, and reports completion to the LoaderListener.
 */
public class SignatureLoader extends AsyncTask<Void, Void, Boolean> {

    /**
     * Tells other components if any storing of data is in progress.
     */
    public static boolean isStoringData = false;

    /**
     * Enum like integer value representing the load choice for load on back
     * operation.
     */
    public static final int LOAD_TO_XML_ONBACK = 1;

    /**
     * Enum like integer value representing the load choice for load on Next
     * operation.
     */
    public static final int LOAD_TO_XML_ONNEXT = 2;

    /**
     * Enum like integer value representing the load choice for load on Page load
     * operation.
     */
    public static final int LOAD_TO_PAGE = 3;

    /**
     * Enum like integer value representing the load choice for load on Submit
     * operation.
     */
    public static final int LOAD_TO_XML_ONSUBMIT = 4;

    /**
     * Enum like integer value representing the load choice for load on Timeout.
     */
    public static final int LOAD_TO_XML_ONTIMEOUT = 5;

    private PageDataHelper mPageDataHelper;
    private Context mContext;
    private int mLoadChoice;
    private LoaderListener mLoaderListener;

    private String mFileName;
    private CurrentScreenData mCurrentScreenData;

    /**
     * The context is captured from the listener here, so the listener must already be able to
     * supply it.
     */
    public SignatureLoader(PageDataHelper pageDataHelper,
                           LoaderListener loaderListener, int loadType) {
        mPageDataHelper = pageDataHelper;
        mLoadChoice = loadType;
        mContext = loaderListener.getContext();
        mLoaderListener = loaderListener;
        mCurrentScreenData = CurrentScreenData.getInstance();
    }

    /**
     * Used only by the back, next and submit choices, so it must be set before execute() for
     * those.
     */
    public void setValuesToStore(String mFileName) {
        this.mFileName = mFileName;
    }

    @Override
    protected void onPreExecute() {
        // Set on the UI thread before the background work starts, and cleared in onPostExecute.
        isStoringData = true;
        super.onPreExecute();
    }

    /**
     * Executed in the background.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        // Only the back, next and submit choices change this, so page load, timeout and unknown
        // choices always report false.
        boolean stored = false;
        switch (mLoadChoice) {
            case LOAD_TO_PAGE:
                // Test the node availability.
                boolean[] value = mPageDataHelper.isDataAvailableForCurrentPage();
                // The node is deleted whenever the first flag is set, even when the second flag
                // suppressed the load.
                if (value[0]) {
                    if (value[1]) {
                        mPageDataHelper.loadSignatureDetails(mContext);
                    }
                    // Unconditional delete.
                    mPageDataHelper.deleteCurrentPageNodeData();
                }
                break;
            case LOAD_TO_XML_ONBACK:
            case LOAD_TO_XML_ONNEXT:
            case LOAD_TO_XML_ONSUBMIT:

                stored = storePageData(mFileName);

                break;

            case LOAD_TO_XML_ONTIMEOUT:
                //Loop till you reach the end of the pages.
                while (!mCurrentScreenData.hasFlippedPastLast()) {

                    String fileName = mCurrentScreenData.getFileNameOfCurrentPage();
                    //Store only if data is not available
                    if (!mPageDataHelper.isNodePresent(fileName)) {
                        mPageDataHelper.storePageData(fileName);
                        //Cycle this page.
                        mCurrentScreenData.clearSignatureValues();
                    }
                    mCurrentScreenData.requestNavigationToNext(true);
                    mCurrentScreenData.flipPage();
                }
                break;
        }

        return stored;
    }

    /**
     * Executed after background task is executed.
     *
     * @param stored True/false boolean depending on the success of load operation
     */
    @Override
    protected void onPostExecute(Boolean stored) {
        isStoringData = false;
        // Runs on the UI thread with the result and the original load choice.
        mLoaderListener.onLoadComplete(stored, mLoadChoice);
        super.onPostExecute(stored);
    }

    /**
     * Stores the page data.
     *
     * @param pageName Name of the page whose data needs to be stored.
     * @return Status of insert.
     */
    private boolean storePageData(String pageName) {
        boolean storeStatus = true;

        // Only OutOfMemoryError is caught here. PageDataHelper.storePageData already swallows its
        // checked exceptions, so true does not prove that a node was written.
        try {
            mPageDataHelper.storePageData(pageName);
        } catch (OutOfMemoryError err) {
            //Handles any crash due to memory error.
            LogEvents.logAppExecution(mContext, err + "");
            storeStatus = false;
        }
        return storeStatus;
    }
}
