package com.garnenor.v11.signature.views;

import android.graphics.PointF;

import java.util.LinkedList;

/**
 * Class for singleton for storing current screen data of the signature
 */
public class CurrentScreenData {

    /**
     * An instance of {@link CurrentScreenData} singleton class. This is the
     * shared instance returned by {@link CurrentScreenData#getInstance()} and
     * holds the signature displayed on screen.
     *
     * @see {@link CurrentScreenData#getInstance()} method.
     */
    private static CurrentScreenData mCurrentScreenData;

    /**
     * {@link LinkedList} which stores the x,y coordinates of the signature on
     * screen for vector drawing of the signature in SVG(Scalable Vector
     * Graphics) format.
     */
    private LinkedList<PointF> mPlottedCoordinates;

    /**
     * {@link LinkedList} which stores the speed of writing the signature on
     * screen along with the captured coordinates.
     */
    private LinkedList<PointF> mVelocityCoordinates;

    /**
     * {@link LinkedList} which stores the pressure of pen while writing the
     * signature on screen along with the captured coordinates.
     */
    private LinkedList<Float> mPressureValues;

    /**
     * Allocates the {@link LinkedList} objects for the coordinates, speed
     * values and pressure values.
     */
    public CurrentScreenData() {
        // The three lists run in parallel: entry i of each belongs to the same recorded sample, so
        // every add and remove must touch all three.
        mPlottedCoordinates = new LinkedList<PointF>();
        mVelocityCoordinates = new LinkedList<PointF>();
        mPressureValues = new LinkedList<Float>();
    }

    /**
     * This static method creates the instance of singleton
     * {@link CurrentScreenData} class if
     * {@link CurrentScreenData#mCurrentScreenData} is null. If it is not null
     * ,it returns the same instance of singleton.
     *
     * @return the instance of the singleton {@link CurrentScreenData} class.
     */
    public static CurrentScreenData getInstance() {

        // Created on first use; every later call returns the same object, so all views share one
        // set of lists.
        if (mCurrentScreenData == null) {
            mCurrentScreenData = new CurrentScreenData();
        }

        return mCurrentScreenData;
    }

    /**
     * Returns the {@link LinkedList} object containing the x,y coordinates of
     * the signature.
     *
     * @return {@link LinkedList<PointF>} {@link LinkedList} containing the x,y
     * coordinates of the signature drawn.
     */
    public LinkedList<PointF> getPlottedCoordinates() {
        // Returns the live list, not a copy, so changes made through it alter the stored
        // signature.
        return mPlottedCoordinates;
    }

    /**
     * Setter method for {@link #mPlottedCoordinates} variable. This method
     * accepts {@link PointF} object encapsulating the x,y coordinates of the
     * signature.These coordinates are used to store in
     * {@link #mPlottedCoordinates} {@link LinkedList}.
     *
     * @param point {@link PointF} object to store the x,y coordinates to the {@link #mPlottedCoordinates} {@link LinkedList}.
     */
    public void setPlottedCoordinates(PointF point) {
        mPlottedCoordinates.add(point);
    }

    /**
     * This method check for the {@link #mPlottedCoordinates} {@link LinkedList} if it matches
     * with the other {@link LinkedList} object.If both {@link LinkedList} x,y coordinate
     * matches it returns true otherwise return false.
     *
     * @return boolean returns true if both {@link LinkedList} objects are same else return
     * false.
     */
    public boolean isPlottedCoordinatesListEquals(LinkedList<PointF> coordinatesList) {
        // List equality: true when the argument has the same size and every pair of points is
        // equal by PointF.equals, and always true for the same list object. SignatureView uses
        // this to avoid adding a point twice when its fifo is this very list.
        return this.mPlottedCoordinates.equals(coordinatesList);
    }

    /**
     * This method removes the oldest x,y coordinate, speed value and pressure value,when
     * {@link LinkedList} overflows .
     */
    public void removeLastOnOverflow() {
        // remove() takes the head of each list, the oldest sample, and throws
        // NoSuchElementException on an empty list. All three drop together to keep them aligned.
        mPlottedCoordinates.remove();
        mVelocityCoordinates.remove();
        mPressureValues.remove();
    }

    /**
     * Returns the {@link LinkedList} object containing the speed of x,y
     * coordinates of the signature.
     *
     * @return {@link LinkedList<PointF>} {@link LinkedList} containing the speed of x,y
     * coordinates of the signature.
     */
    public LinkedList<PointF> getVelocityCoordinates() {
        return mVelocityCoordinates;
    }

    /**
     * Setter method for {@link #mVelocityCoordinates} variable. This method
     * accepts {@link PointF} object encapsulating the speed of x,y coordinates
     * of the signature.This {@link PointF} objet is stored in
     * {@link #mVelocityCoordinates} {@link LinkedList}.
     *
     * @param point {@link PointF} object to store the speed of x,y coordinates to the {@link #mVelocityCoordinates} {@link LinkedList}.
     */
    public void setVelocityCoordinates(PointF point) {
        mVelocityCoordinates.add(point);
    }

    /**
     * Returns the {@link LinkedList} object containing the pressure of x,y
     * coordinates of the signature.
     *
     * @return {@link LinkedList<Float>} {@link LinkedList} containing the pressure of x,y
     * coordinates of the signature.
     */
    public LinkedList<Float> getPressureValues() {
        return mPressureValues;
    }

    /**
     * Setter method for {@link #mPressureValues} variable. This method accepts
     * Float object encapsulating the pen pressure at a coordinate of the
     * signature.This {@link Float} objet is stored in {@link #mPressureValues}
     * {@link LinkedList}.
     *
     * @param pressure float object to store the pressure  value.
     */
    public void setPressureValue(Float pressure) {
        mPressureValues.add(pressure);
    }

    /**
     * Returns the last drawn point in the current signature, skipping the
     * (-1,-1) and (0,0) sentinel points.
     *
     * @return Returns the last drawn point in the current signature, or null if there is none.
     */
    public PointF getLastDrawnPoint() {

        PointF lastPoint;

        // Walks from the newest point backwards.
        for (int iterator = mPlottedCoordinates.size(); iterator > 0; iterator--) {
            lastPoint = mPlottedCoordinates.get(iterator - 1);
            // A point is skipped only when both coordinates match a sentinel, so (-1, 5) or (0, 7)
            // still count as drawn.
            if ((lastPoint.x != -1 || lastPoint.y != -1)
                    && (lastPoint.x != 0 || lastPoint.y != 0)) {
                return lastPoint;
            }
        }

        // Reached when the list is empty or holds only sentinel points.
        return null;
    }

    /**
     * Check if there are no points (a single remaining point is treated as empty).
     *
     * @return true if there are one or no points, false otherwise.
     */
    public boolean isEmpty() {
        // A single entry counts as empty, for example a lone pen-up sentinel left after undo.
        if (mPlottedCoordinates.size() > 1) {
            return false;
        }
        return true;
    }
}
