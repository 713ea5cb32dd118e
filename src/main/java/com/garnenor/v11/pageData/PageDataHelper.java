package com.garnenor.v11.pageData;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.garnenor.v11.homeloader.app.ParsedData;
import com.garnenor.v11.homeloader.utils.ZSLog;
import com.garnenor.v11.homeloader.utils.ZSUtils;
import com.garnenor.v11.signing.data.CurrentScreenData;
import com.garnenor.v11.signing.data.SigningMetadata;
import com.garnenor.v11.webPages.SignatureDataHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * Helper class used to handle the interaction between our base PageData and
 * storage mechanism.
 */
public class PageDataHelper {

    private static final String TAG = "PageDataHelper";
    private PageDataXmlHelper xmlHelper = null;
    private static final String SEPARATOR = ",";
    private static final String DELIMITER = " ";

    /**
     * Errors from creating the xml file are only printed. The helper is still built, and later xml
     * calls report their own failures.
     */
    public PageDataHelper(Context context, boolean isFreshRun) {
        // Intialize xml helper for the signature storage.
        xmlHelper = new PageDataXmlHelper();
        try {
            xmlHelper.createXmlFile(context, isFreshRun);
        } catch (ParserConfigurationException exception) {
            exception.printStackTrace();
        } catch (TransformerException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Condition : Pagedata.CurrentPageData must have been updated for the current
     * screen. After the page hierarchy has been loaded. Loads the signature
     * details. Its just an equip method. It requires pagedata to equipped with
     * page object.
     *
     * @param context  Caller context.
     * @param pageData Page data into which the stored values are loaded.
     */
    public void loadSignatureDetails(Context context, CurrentPageData pageData) {

        // Load the page data to supervisor pageData.
        ParsedData parsedData = xmlHelper.parseByName(context, pageData.getCurrentPageName());
        Log.i(TAG, "===>loading Data For" + pageData.getCurrentPageName());
        // A null result leaves the lists untouched. A parse error stops partway, so lists filled
        // by earlier calls keep their points.
        if (parsedData != null) {
            try {
                // Fill the page data with values.
                setSignaturePathCoordinates(parsedData.getSignaturePathSvgData(), pageData.getFifoRestored());
                setSignaturePressureCoordinates(parsedData.getSignaturePressureSvgData(), pageData.getFifoPressure());
                setSignatureSpeedCoordinates(parsedData.getSignatureSpeedSvgData(), pageData.getLLSpeed());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Condition : Pagedata.CurrentPageData must have been updated for the current
     * screen. After the page hierarchy has been loaded. Loads the signature
     * details. Its just an equip method. It requires pagedata to equipped with
     * page object.
     *
     * @param context Caller context.
     */
    public void loadSignatureDetails(Context context) {

        // Pull in the currentScreenData instance for fetching the current
        // fileName.
        CurrentScreenData currentScreenData = CurrentScreenData.getInstance();

        // Load the page data to pageData object.
        ParsedData parsedData = xmlHelper.parseByName(context, currentScreenData.getFileNameOfCurrentPage());
        //Reset all previous signatures of screen data.
        currentScreenData.clearSignatureValues();
        if (parsedData != null) {
            // Width and height must be decimal integer strings, otherwise Integer.parseInt throws. The
            // screen values were cleared just before, so parsed points append to empty lists.
            SigningMetadata signatureMetadata = currentScreenData.createMetadataFromXml(
                    Integer.parseInt(parsedData.getWebViewWidth()), Integer.parseInt(parsedData.getWebViewHeight()));
            try {
                // Fill the page data with values.
                setSignaturePathCoordinates(parsedData.getSignaturePathSvgData(),
                        currentScreenData.getPlottedCoordinates(), signatureMetadata);
                setSignaturePressureCoordinates(parsedData.getSignaturePressureSvgData(),
                        currentScreenData.getPressureValues());
                setSignatureSpeedCoordinates(parsedData.getSignatureSpeedSvgData(),
                        currentScreenData.getVelocityCoordinates());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores pageTags associated with each of the signature fields. And the
     * specifics like capturedImage, GPS coordinates/at file level, along with
     * webview's width and height are stored as immediate children of the pageTag
     * nodes. Their corresponding signature fields are appended as its children.
     *
     */
    public void storePageData(CurrentPageData pageData) {
        // Step 1 . Create SignatureData object and add them to the PageTagData.
        SignatureDataHandler.SignatureData mSignatureData = new SignatureDataHandler.SignatureData();
        // Step 2. Add SVG Encodings and clear the linked list to free the
        // resource.

        // No color set. Considering only one signature field.
        mSignatureData.setmSignatureFieldColor(null);

        // Using encoded string for storing co-ordinates.
        mSignatureData.setmSignatureFieldCoordinates(ZSUtils.encode(pageData
                .getFifoRestoredSvg()));
        // Each SVG is encoded before its list is cleared and its string nulled, so a second store
        // without new data has nothing to encode.
        pageData.getFifoRestored().clear();
        pageData.setFifoRestoredSvg(null);

        mSignatureData.setmSignatureFieldPressure(ZSUtils.encode(pageData
                .getFifoPressureSvg()));
        pageData.getFifoPressure().clear();
        pageData.setFifoPressureSvg(null);

        // Using encoded string for storing speed.
        mSignatureData.setmSignatureFieldSpeed(ZSUtils.encode(pageData
                .getLLSpeedSvg()));
        pageData.getLLSpeed().clear();
        pageData.setLLSpeedSvg(null);

        // Default name field.
        mSignatureData.setmSignatureFieldName(ZSUtils.encode("Field 1"));

        // Step 3. Create the pageTagData element.
        SignatureDataHandler.PageTagData mPageTagData = new SignatureDataHandler.PageTagData();

        // Step 4. Set an empty captured image.
        mPageTagData.setmCapturedImage("");

        // Step 5. Set other immediate attributes of the pagetagdata object.
        mPageTagData.setmGPSCoordinates(ZSUtils.encode(pageData.getPageLocation()));
        mPageTagData.setmPageName(ZSUtils.encode(pageData.getCurrentPageName()));
        mPageTagData.setmSignatureData(mSignatureData);
        mPageTagData.setmWebViewHeight(ZSUtils.encode(pageData.getWebViewHeight()));
        mPageTagData.setmWebViewWidth(ZSUtils.encode(pageData.getWebViewWidth()));

        // Step 6. Add the signature details to the xmlHelper.
        try {
            ZSLog.i(TAG, "Adding Node Data: " + pageData.getCurrentPageName());
            // Failures are only printed, so callers cannot tell whether the node was added.
            xmlHelper.addNode(mPageTagData);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the page data of the given page as a node in the xml.
     *
     * @param pageName Name of the page whose data needs to be stored.
     */
    public void storePageData(String pageName) {

        try {
            // IndexOutOfBoundsException is swallowed as well, so SignatureLoader's storePageData
            // still reports true after such a failure.
            xmlHelper.addNode(pageName);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a stored node from the xml.
     *
     * @param pageName Name of the page which needs to be deleted.
     * @return status of deletion, True on success and false on failure.
     */
    public boolean deleteStoredPageData(String pageName) {

        // Stays false both when deleteNode reports failure and when any exception is thrown.
        boolean status = false;

        try {
            status = xmlHelper.deleteNode(pageName);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Uses the value of CurrentScreenData to do a unconditional delete for the
     * current element.
     *
     * @return status of the delete operation. True on success and false on
     * failure.
     */
    public boolean deleteCurrentPageNodeData() {

        boolean status = false;

        try {
            String pageName = CurrentScreenData.getInstance().getFileNameOfCurrentPage();
            status = xmlHelper.deleteNode(pageName);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }

        return status;
    }

    public boolean[] isPageDataAvailable(String pageName) {
        try {
            return xmlHelper.testNodeAvailability(pageName);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        // Both flags false on error, the same as when the node is absent.
        return new boolean[]{false, false};
    }

    /**
     * Uses the current file name to determine the data availability of the
     * current page.
     *
     * @return Availability flags of the node; both false if they cannot be
     * fetched.
     */
    public boolean[] isDataAvailableForCurrentPage() {
        try {
            String pageName = CurrentScreenData.getInstance().getFileNameOfCurrentPage();
            return xmlHelper.testNodeAvailability(pageName);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return new boolean[]{false, false};
    }

    /**
     * Formats the Encoded signature and regenerates the Coordinates on the
     * linkedList reference.
     *
     * @param svgData Encoded signature Svg data from the mStorageHandler.
     * @return void.
     */
    private static void setSignaturePathCoordinates(String svgData, LinkedList<PointF> fifoFinal) {
        // Break the data by splitting around spaces.
        LinkedList<String> svgTokens = new LinkedList<String>(Arrays.asList(svgData.split(DELIMITER)));
        String[] coordinateArray;

        // Tokens are space-separated, each with one leading marker character before "x,y". A token
        // containing "|" has two leading characters and opens a new stroke after a (-1,-1)
        // separator. The last token is never parsed. Example: "M10,20 L12,22 |M30,40 E" gives
        // (10,20) (12,22) (-1,-1) (30,40) (-1,-1). An empty string yields only the closing
        // (-1,-1).
        while (svgTokens.size() > 1) {
            if (svgTokens.get(0).indexOf("|") != -1) {
                // Append negative points if a stroke separator is encountered.
                fifoFinal.add(new PointF(-1, -1));

                // Chop off | and the next characters from string.
                coordinateArray = svgTokens.get(0).substring(2).split(SEPARATOR);
            } else {
                // Chop off the leading character from string.
                coordinateArray = svgTokens.get(0).substring(1).split(SEPARATOR);
            }
            fifoFinal.add(new PointF(Float.parseFloat(coordinateArray[0]), Float
                    .parseFloat(coordinateArray[1])));
            svgTokens.remove(0);
        }
        // Add final element of -1,-1.
        fifoFinal.add(new PointF(-1, -1));
    }

    /**
     * Formats the Encoded signature and regenerates the Coordinates on the
     * linkedList reference.
     *
     * @param svgData Encoded signature Svg data from the mStorageHandler.
     * @return void.
     */
    private static void setSignaturePathCoordinates(String svgData, LinkedList<PointF> fifoFinal,
                                                    SigningMetadata signatureMetadata) {
        long timeStampStart = System.currentTimeMillis();

        // Break the data by splitting around spaces.
        LinkedList<String> svgTokens = new LinkedList<String>(Arrays.asList(svgData.split(DELIMITER)));
        String[] coordinateArray;

        // The first stroke starts at index 0.
        signatureMetadata.initializeRect(0);

        while (svgTokens.size() > 1) {

            if (svgTokens.get(0).indexOf("|") != -1) {
                // Append negative points if a stroke separator is encountered.
                fifoFinal.add(new PointF(-1, -1));
                // Classify the stroke as per its number of points.
                signatureMetadata.classifyStrokes(fifoFinal.size() - 1);
                // Both calls receive the index of the separator just appended. Example: after two
                // points the separator sits at index 2, so classifyStrokes(2) and
                // initializeRect(2) are called and the next point lands at index 3.
                coordinateArray = svgTokens.get(0).substring(2).split(SEPARATOR);
                signatureMetadata.initializeRect(fifoFinal.size() - 1);
            } else {
                // Chop off the leading character from string.
                coordinateArray = svgTokens.get(0).substring(1).split(SEPARATOR);
            }

            PointF ptToAdd = new PointF(Float.parseFloat(coordinateArray[0]), Float.parseFloat(coordinateArray[1]));
            signatureMetadata.setEnclosingRect(ptToAdd);
            fifoFinal.add(ptToAdd);
            svgTokens.remove(0);
        }
        // Add final element of -1,-1.
        fifoFinal.add(new PointF(-1, -1));
        //Classify the final stroke as per its number of points.
        signatureMetadata.classifyStrokes(fifoFinal.size() - 1);
        signatureMetadata.printRectInfo();
        long timeStampFinal = System.currentTimeMillis();
        // Logs the elapsed parse time in milliseconds.
        Log.e("TimeCapture", "TimeCapture : " + (timeStampFinal - timeStampStart));
    }

    /**
     * Formats the Encoded speed values and regenerates the Coordinates on the
     * referenced Linked list.
     *
     * @param svgData   Encoded speed Svg data from the mStorageHandler.
     * @param fifoFinal List receiving the velocity coordinates.
     * @return void.
     */
    private static void setSignatureSpeedCoordinates(String svgData, LinkedList<PointF> fifoFinal) {
        // Speed data uses the same token format as the path data.
        setSignaturePathCoordinates(svgData, fifoFinal);
    }

    /**
     * Formats the Encoded pressure values and regenerates them on the
     * referenced Linked list.
     *
     * @param svgData Encoded pressure Svg data from the mStorageHandler.
     * @return void.
     */
    public static void setSignaturePressureCoordinates(String svgData, LinkedList<Float> fifoFinal) {
        String coordinateString;
        // Break the data by splitting around spaces.
        LinkedList<String> svgTokens = new LinkedList<String>(Arrays.asList(svgData.split(DELIMITER)));

        // Same token layout as the path data, but each token holds a single float, with -1 as the
        // stroke separator and closing marker.
        while (svgTokens.size() > 1) {
            if (svgTokens.get(0).indexOf("|") != -1) {
                // Append negative points if a stroke separator is encountered.
                fifoFinal.add((float) -1);
                // Chop off | and the next characters from string.
                coordinateString = svgTokens.get(0).substring(2);
            } else {
                // Chop off the leading character from string.
                coordinateString = svgTokens.get(0).substring(1);
            }
            fifoFinal.add(Float.parseFloat(coordinateString));
            svgTokens.remove(0);
        }
        // Add final element of -1.
        fifoFinal.add((float) -1);
    }

    /**
     * Checks if a node with the given name is present in the xml.
     *
     * @param name Name of the node.
     * @return True if present, false otherwise or on errors.
     */
    public boolean isNodePresent(String name) {

        try {
            // An error also returns false, so the timeout loop in SignatureLoader stores that page
            // as if it had no node.
            return xmlHelper.isNodeAvailable(name);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
