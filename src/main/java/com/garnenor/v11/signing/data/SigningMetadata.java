/*
 * Indexes drawn strokes by where they lie on an area split into twelve equal sectors, so a query
 * near a rectangle scans only the strokes filed under nearby sectors. While a stroke is drawn, its
 * points widen a running bounding box. When the stroke ends, that box is filed with its start and
 * end point indices under every sector it overlaps. A query walks the sectors the target overlaps,
 * drops any stroke whose box exactly equals the target, and returns the rest with the
 * latest-ending stroke last. For each stroke, callers call initializeRect, then setEnclosingRect
 * for each point, then classifyStrokes.
 */
package com.garnenor.v11.signing.data;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class SigningMetadata {

    /**
     * Twelve sectors in row-major order, so index n is column n % 3 of row n / 3.
     */
    private ArrayList<RectF> mRects = new ArrayList<>();
    /**
     * Keys are RectF values compared by their edges, so sectors must not be changed after
     * insertion, and a zero width and height make all twelve keys equal and share one list.
     */
    private HashMap<RectF, ArrayList<StrokeRect>> mMap = new HashMap<>();

    /**
     * Stroke being built; its box grows with each point until classifyStrokes files it and
     * replaces it.
     */
    private StrokeRect mTempRect;
    private int mWidth = 0, mHeight = 0;

    /**
     * Bounding box of one stroke plus the range of point indices it covers, set by initializeRect
     * and classifyStrokes.
     */
    public static class StrokeRect {
        public RectF mEnclosingRect;
        public int mStartIndex;
        public int mEndIndex;

        public StrokeRect(int width, int height) {
            // Starts inverted so the first point narrows every edge
            mEnclosingRect = new RectF(width, height, 0, 0);
        }

        public StrokeRect() {

        }

        /**
         * Copies the indices but keeps the same RectF instance, so a change to the box through
         * either object shows in both.
         */
        public StrokeRect createNew() {
            StrokeRect mStrokeRect = new StrokeRect();
            mStrokeRect.mEnclosingRect = this.mEnclosingRect;
            mStrokeRect.mStartIndex = this.mStartIndex;
            mStrokeRect.mEndIndex = this.mEndIndex;
            return mStrokeRect;
        }
    }


    /**
     * Sectors are built once here from the given size; nothing rebuilds them, even after clearAll.
     */
    public SigningMetadata(int width, int height) {
        mTempRect = new StrokeRect(width, height);
        this.mWidth = width;
        this.mHeight = height;
        createSectors();
    }

    // Splits the area into a grid of 3 columns and 4 rows
    private void createSectors() {
        // Example: width 300 and height 400 give 100 by 100 cells, so sector 4 is (100, 100, 200,
        // 200).
        float heightRatio = mHeight / 4f;
        float widthRatio = mWidth / 3f;

        // top-left
        mRects.add(new RectF(0, 0, widthRatio, heightRatio));
        mMap.put(mRects.get(0), new ArrayList<StrokeRect>());

        // top-middle
        mRects.add(new RectF(widthRatio, 0, widthRatio * 2, heightRatio));
        mMap.put(mRects.get(1), new ArrayList<StrokeRect>());

        // top-right
        mRects.add(new RectF(widthRatio * 2, 0, widthRatio * 3, heightRatio));
        mMap.put(mRects.get(2), new ArrayList<StrokeRect>());

        // second row, left
        mRects.add(new RectF(0, heightRatio, widthRatio, heightRatio * 2));
        mMap.put(mRects.get(3), new ArrayList<StrokeRect>());

        // second row, middle
        mRects.add(new RectF(widthRatio, heightRatio, widthRatio * 2, heightRatio * 2));
        mMap.put(mRects.get(4), new ArrayList<StrokeRect>());

        // second row, right
        mRects.add(new RectF(widthRatio * 2, heightRatio, widthRatio * 3, heightRatio * 2));
        mMap.put(mRects.get(5), new ArrayList<StrokeRect>());

        // third row, left
        mRects.add(new RectF(0, heightRatio * 2, widthRatio, heightRatio * 3));
        mMap.put(mRects.get(6), new ArrayList<StrokeRect>());

        // third row, middle
        mRects.add(new RectF(widthRatio, heightRatio * 2, widthRatio * 2, heightRatio * 3));
        mMap.put(mRects.get(7), new ArrayList<StrokeRect>());

        // third row, right
        mRects.add(new RectF(widthRatio * 2, heightRatio * 2, widthRatio * 3, heightRatio * 3));
        mMap.put(mRects.get(8), new ArrayList<StrokeRect>());

        // bottom-left
        mRects.add(new RectF(0, heightRatio * 3, widthRatio, heightRatio * 4));
        mMap.put(mRects.get(9), new ArrayList<StrokeRect>());

        // bottom-middle
        mRects.add(new RectF(widthRatio, heightRatio * 3, widthRatio * 2, heightRatio * 4));
        mMap.put(mRects.get(10), new ArrayList<StrokeRect>());

        // bottom-right
        mRects.add(new RectF(widthRatio * 2, heightRatio * 3, widthRatio * 3, heightRatio * 4));
        mMap.put(mRects.get(11), new ArrayList<StrokeRect>());
    }

    /**
     * noOfPoints becomes the end index, and every overlapping sector gets the same StrokeRect
     * object. RectF.intersects uses strict comparisons, so a box never widened stays inverted and
     * joins no sector, as does a tap lying exactly on a sector border.
     */
    public void classifyStrokes(int noOfPoints) {
        mTempRect.mEndIndex = noOfPoints;
        StrokeRect strokeRect = mTempRect.createNew();
        for (RectF rect : mRects) {
            if (RectF.intersects(strokeRect.mEnclosingRect, rect)) {
                mMap.get(rect).add(strokeRect);
            }
        }
        // A fresh stroke is needed because the filed copy shares the old box, and widening that
        // box further would move the filed stroke.
        mTempRect = new StrokeRect(mWidth, mHeight);
    }

    public void setEnclosingRect(PointF point) {
        // Points with a coordinate of -1 leave the box unchanged.
        if (point.x == -1 || point.y == -1) {
            return;
        }
        // Each edge only moves outward: from the inverted start (300, 400, 0, 0), a point (50, 80)
        // gives (50, 80, 50, 80), then a point (120, 30) gives (50, 30, 120, 80).
        mTempRect.mEnclosingRect.left = mTempRect.mEnclosingRect.left > point.x ? point.x : mTempRect.mEnclosingRect.left;
        mTempRect.mEnclosingRect.top = mTempRect.mEnclosingRect.top > point.y ? point.y : mTempRect.mEnclosingRect.top;
        mTempRect.mEnclosingRect.right = mTempRect.mEnclosingRect.right < point.x ? point.x : mTempRect.mEnclosingRect.right;
        mTempRect.mEnclosingRect.bottom = mTempRect.mEnclosingRect.bottom < point.y ? point.y : mTempRect.mEnclosingRect.bottom;
    }

    /**
     * position is the row-major sector index from 0 to 11; other values make ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public RectF returnRect(int position) {
        return mRects.get(position);
    }

    /**
     * Logs the whole map, then each sector's stroke count in row-major order.
     */
    public void printRectInfo() {
        RectF rect;
        Log.e("SignatureMetadata", ">>>>>Size>>>>>>>>" + mMap);
        for (int position = 0; position < mRects.size(); position++) {
            rect = mRects.get(position);
            int count = mMap.get(rect).size();
            Log.e("SignatureMetadata", ">>>>>Size>>>>>>>>" + count);
        }
    }

    public ArrayList<StrokeRect> getIntersectedRects(RectF targetRect) {
        Log.e("SignatureMetadata", ">>>>>FINDING INTERSECTING RECTS>>>>>>>>");
        RectF tempRect, memberRect;
        ArrayList<StrokeRect> mShortlistedRects = new ArrayList<>();
        // Placeholder with end index 0 that the first shortlisted stroke replaces, since the test
        // uses >=. If nothing is shortlisted, it never enters the list and the final move does
        // nothing.
        StrokeRect mShortlistedStrokeRect = new StrokeRect();
        mShortlistedStrokeRect.mEndIndex = 0;
        StrokeRect mStrokeRect;
        for (RectF rect : mRects) {
            if (RectF.intersects(targetRect, rect)) {
                ArrayList<StrokeRect> mStrokeRectList = mMap.get(rect);
                // An index loop, because entries are removed mid-walk; the decrement after each
                // removal keeps the next entry from being skipped.
                for (int strokeRect = 0; strokeRect < mStrokeRectList.size(); strokeRect++) {
                    boolean isRemoved = false;
                    mStrokeRect = mStrokeRectList.get(strokeRect);
                    memberRect = mStrokeRect.mEnclosingRect;
                    // Only a rect emptied below by setEmpty marks an erased stroke; a tap or a
                    // straight line has zero width or height and stays.
                    if (memberRect.equals(new RectF())) {
                        isRemoved = mStrokeRectList.remove(mStrokeRect);
                        if (isRemoved) {
                            strokeRect--;
                        }
                        System.out.println(">z>z>z>>>>>>>>>------>" + isRemoved);
                        continue;
                    }
                    // Truncates the box to whole numbers and pads each side by 3, so near misses
                    // still count: (10.7, 20.2, 50.5, 60.9) becomes (7, 17, 53, 63).
                    tempRect = new RectF((int) memberRect.left - 3, (int) memberRect.top - 3,
                            (int) memberRect.right + 3, (int) memberRect.bottom + 3);
                    if (RectF.intersects(targetRect, tempRect)) {
                        // A box equal to the target edge for edge is taken out of this sector
                        // instead of being returned.
                        if (memberRect.top == targetRect.top &&
                                memberRect.left == targetRect.left &&
                                memberRect.right == targetRect.right &&
                                memberRect.bottom == targetRect.bottom) {
                            isRemoved = mStrokeRectList.remove(mStrokeRect);
                            if (isRemoved) {
                                strokeRect--;
                            }
                            // The enclosing RectF is shared by every sector list holding this
                            // stroke, so emptying it here makes later visits to other sectors drop
                            // the stroke through the erased branch above.
                            memberRect.setEmpty();
                        } else {
                            // A stroke spanning several sectors turns up once per sector;
                            // StrokeRect does not override equals, so contains compares identity
                            // and lists each stroke once.
                            if (!mShortlistedRects.contains(mStrokeRect)) {
                                mShortlistedRects.add(mStrokeRect);
                                // With >=, a tie in end index goes to the stroke met last.
                                if (mStrokeRect.mEndIndex >= mShortlistedStrokeRect.mEndIndex) {
                                    mShortlistedStrokeRect = mStrokeRect;
                                }
                            }
                        }
                        System.out.println(">>>>>>>>>>>>------>" + isRemoved);
                    }
                }
                Log.e("SignatureMetadata", ">>>>>>>>>>>>>>" + mShortlistedRects.size());
            }
        }
        // Moves the stroke with the greatest end index to the end of the result.
        if (mShortlistedStrokeRect != null && mShortlistedRects.remove(mShortlistedStrokeRect)) {
            mShortlistedRects.add(mShortlistedStrokeRect);
        }
        return mShortlistedRects;
    }

    /**
     * Starts a new stroke at point index startPoint and discards any box that classifyStrokes has
     * not yet filed.
     */
    public void initializeRect(int startPoint) {
        mTempRect = new StrokeRect(mWidth, mHeight);
        mTempRect.mStartIndex = startPoint;
    }

    /**
     * Leaves no sectors and a null current stroke, so setEnclosingRect and classifyStrokes throw
     * NullPointerException until initializeRect runs, and queries return an empty list.
     */
    public void clearAll() {
        mRects.clear();
        mMap.clear();
        mTempRect = null;
    }
}
