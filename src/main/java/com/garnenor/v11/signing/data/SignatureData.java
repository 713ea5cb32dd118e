/*
 * Base state for a drawn signature: three parallel lists hold points, velocities and pressures,
 * with a pen-up marker at the end of each stroke. The getters return the live lists, which
 * SignatureDataHelper appends to when parsing and reads when formatting. The WebView size is kept
 * as text.
 */
package com.garnenor.v11.signing.data;

import android.graphics.PointF;

import java.util.LinkedList;

/**
 * Holds signature points, velocities and pressure values
 */
public abstract class SignatureData {

    /**
     * A point of (-1, -1) is the pen-up marker that ends a stroke.
     */
    private LinkedList<PointF> mPlottedCoordinates = new LinkedList<>();

    private LinkedList<PointF> mVelocityCoordinates = new LinkedList<>();

    private LinkedList<Float> mPressureValues = new LinkedList<>();

    private String mWebViewHeight = null;

    private String mWebViewWidth = null;

    public LinkedList<PointF> getPlottedCoordinates() {
        return mPlottedCoordinates;
    }

    public void setPlottedCoordinates(PointF plottedCoordinates) {
        this.mPlottedCoordinates.add(plottedCoordinates);
    }

    public void clearSignatureValues() {
        mPlottedCoordinates.clear();
        mVelocityCoordinates.clear();
        mPressureValues.clear();
    }

    public int getSignatureDataListSize() {
        return mPlottedCoordinates.size();
    }

    public boolean isPlottedCoordinatesListEquals(LinkedList<PointF> plottedCoordinates) {
        return mPlottedCoordinates.equals(plottedCoordinates);
    }

    /**
     * Removes the last entry of all three lists so they stay aligned; LinkedList.removeLast throws
     * NoSuchElementException on any empty list.
     */
    public PointF removeLast() {
        mVelocityCoordinates.removeLast();
        mPressureValues.removeLast();

        return mPlottedCoordinates.removeLast();
    }

    public LinkedList<PointF> getVelocityCoordinates() {
        return mVelocityCoordinates;
    }

    public void setVelocityCoordinates(PointF velocityCoordinates) {
        this.mVelocityCoordinates.add(velocityCoordinates);
    }

    public LinkedList<Float> getPressureValues() {
        return mPressureValues;
    }

    public void setPressureValue(Float pressureValues) {
        this.mPressureValues.add(pressureValues);
    }

    /**
     * Walks back from the end and skips (-1, -1) markers and (0, 0) points; for [(4,5), (-1,-1)]
     * it returns (4,5), and it returns null when no other point exists.
     */
    public static PointF getLastDrawnPoint(LinkedList<PointF> data) {
        PointF lastDrawnPoint;
        int size = data.size();
        for (int i = size; i > 0; i--) {
            lastDrawnPoint = data.get(i - 1);
            if ((lastDrawnPoint.x != -1 || lastDrawnPoint.y != -1)
                    && (lastDrawnPoint.x != 0 || lastDrawnPoint.y != 0)) {
                return lastDrawnPoint;
            }
        }
        return null;
    }

    /**
     * A single entry, such as a lone pen-up marker, also counts as empty.
     */
    public boolean isEmpty() {
        return mPlottedCoordinates.size() <= 1;
    }

    public String getWebViewHeight() {
        return mWebViewHeight;
    }

    public void setWebViewHeight(int mWebViewHeight) {
        this.mWebViewHeight = String.valueOf(mWebViewHeight);
    }

    public String getWebViewWidth() {
        return mWebViewWidth;
    }

    public void setWebViewWidth(int mWebViewWidth) {
        this.mWebViewWidth = String.valueOf(mWebViewWidth);
    }

    /**
     * Counts markers as well as drawn points, the same as getSignatureDataListSize.
     */
    public int getSignatureSize() {
        return mPlottedCoordinates.size();
    }

}
