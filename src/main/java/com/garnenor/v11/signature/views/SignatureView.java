package com.garnenor.v11.signature.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.garnenor.v11.homeloader.utils.ZSLog;

import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * The {@link SignatureView} customizes {@link SurfaceView}. It is
 * responsible for capturing the touch events and displaying those events to the
 * user as a signature.
 */
public class SignatureView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Logging Tag.
     */
    private static final String TAG = SignatureView.class.getSimpleName();
    /**
     * Handler used to post callbacks to the UI thread.
     */
    private Handler mUiHandler = new Handler();
    /**
     * An instance of {@link SketchThread} to manage the draw method
     */
    private SketchThread mThread;
    /**
     * An instance of {@link VelocityTracker} class is needed in order to track
     * the speed and acceleration of the pointer as the user touches.
     */
    private VelocityTracker mVelocityTracker;
    /**
     * Stores the maximum velocity to be tracked.
     */
    private int mMaxVelocity;
    /**
     * One second as standard for pixels per second speed.
     */
    private static final int PIXELS_PER_SECOND = 1000;

    private LinkedList<PointF> deletedFifo;
    /**
     * fifo is what the drawing thread draws. After surfaceChanged or undo it is the shared plotted
     * list itself; after pen-down or the sentinel reset it is a separate list.
     */
    private LinkedList<PointF> fifo;

    /**
     * Member variable defining to accept callbacks for signature related events
     */
    private SignatureListener mSignatureListener = null;

    private static final String DELIMITER = "|";
    /**
     * M/L and P/Q mark the first and following samples of a stroke; the V formats are the same for
     * both.
     */
    private static final String SVG_MFORMAT = "M%.2f,%.2f ";
    private static final String SVG_LFORMAT = "L%.2f,%.2f ";
    private static final String XYS_MFORMAT = "V%.1f,%.1f ";
    private static final String XYS_LFORMAT = "V%.1f,%.1f ";

    private static final String P_MFORMAT = "P%.2f ";
    private static final String P_LFORMAT = "Q%.2f ";

    /**
     * The singleton shared with every other user of CurrentScreenData.
     */
    private CurrentScreenData mScreenData = CurrentScreenData.getInstance();
    volatile Paint mPaint;
    volatile Paint mEraserPaint;

    private Canvas myCanvas = null;

    private Bitmap mBitmap = null;

    /**
     * This flag indicates that the client requires a callback when
     * signatures are drawn.
     */
    private boolean mIsNotificationRequiredWhenSignaturesDrawn = false;

    /**
     * This flag indicates that the last point is now drawn.
     */
    private boolean mIsLastPointDrawn = false;

    /**
     * This counter enables double buffer drawing to avoid partial drawing.
     */
    private int doubleBufferCounter = 0;

    private String pathFinal, speedFinal, pressureFinal;

    int myCanvas_w, myCanvas_h;


    boolean ACTION_UP, ACTION_DOWN, ACTION_MOVE;


    /**
     * class constructor where width and height values are accepted from the
     * activity and then assigns to the newly created Bitmap instance along with
     * the activity instance context to this class.
     *
     * @param context activity context for the newly created signature bitmap instance.
     * @param width   screen width of the device.
     * @param height  screen height of the device.
     */

    public SignatureView(Context context, int width, int height) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);

        // The context must implement SignatureListener, or this cast throws ClassCastException.
        mSignatureListener = (SignatureListener) context;

        /** create the bitmap with the width and height of the screen */
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A translucent surface placed above the window lets the content behind it show wherever
        // the bitmap is transparent.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);

        setZOrderOnTop(true);

        fifo = new LinkedList<PointF>();

        // Retrieve the maximum fling velocity from the ViewConfiguration.
        mMaxVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();

        /**create color paint object for drawing signature*/
        mPaint = new Paint(Paint.DITHER_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);

        mPaint.setColor(Color.BLUE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Field initializers such as STROKE_WIDTH run right after super() and before this body, so
        // the width is already 3f here.
        mPaint.setStrokeWidth(STROKE_WIDTH);

        /**create transparent paint object for eraser while undoing*/
        // this helps to erase real time on bitmap canvas
        mEraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // CLEAR mode sets every pixel it touches to fully transparent regardless of the source,
        // which is how the surface is wiped on undo.
        mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mEraserPaint.setColor(Color.TRANSPARENT);
        mEraserPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        getHolder().addCallback(this);
        mThread = new SketchThread(getHolder());
        setFocusable(true);

    }

    public SurfaceHolder getSketchThreadSurfaceHolder() {
        return mThread == null ? null : mThread.getSurfaceHolder();
    }

    public void destroyBitmap() {
        // Leaves mBitmap null, and run() and clearSurface both draw from or recycle it, so call
        // this only once drawing has stopped.
        mBitmap.recycle();
        mBitmap = null;
    }

    /**
     * Upper bound on fifo. At this size the oldest sample is dropped from fifo and from the three
     * shared lists.
     */
    int MAX_QUEUE_SIZE = 50000;
    float STROKE_WIDTH = 3f;

    private boolean temp = false;


    public class SketchThread extends Thread {
        private SurfaceHolder mSurfaceHolder;
        private boolean mRun = false;
        // The surface canvas of the current frame; myCanvas stays the off-screen canvas.
        private Canvas c;
        private int clearCounterDoubleBufferedDrawing = 0;

        private int factor = 1;

        public SketchThread(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
        }

        /**
         * Stopping sleeps 10 ms, about one loop pause, giving run() time to see the flag.
         */
        public void setRunning(boolean run) {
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
            // Runs until stopped or until the form is submitted. While the form scrolls, the loop
            // only re-checks.
            while (mRun && !mSignatureListener.isFormSubmitted()) {

                if (!mSignatureListener.isFormScrolling()) {
                    try {
                        // The same holder object guards onTouchEvent and svgUndoLast, so fifo
                        // isn't changed while a frame is drawn.
                        synchronized (mSurfaceHolder) {

                            // myCanvas stays null until surfaceCreated.
                            if (myCanvas != null) {
                                boolean undoRequested = mSignatureListener.isUndoRequested();

                                // Each frame first draws fifo onto the off-screen bitmap through
                                // myCanvas. While undo is pending that step is skipped, since the
                                // bitmap is wiped and redrawn below.
                                myCanvas.setBitmap(mBitmap);
                                if (!undoRequested) {

                                    drawPoints(myCanvas);
                                }
                                // c holds the surface canvas. lockCanvas returns null when the
                                // surface isn't available, and then nothing is drawn or posted.
                                c = mSurfaceHolder.lockCanvas(null);

                                if (c != null) {

                                    if (undoRequested) {

                                        // Undo clears the bitmap to transparent and clears the
                                        // surface by drawing it with the CLEAR eraser. It then
                                        // draws the remaining points straight onto the surface.
                                        mBitmap.eraseColor(Color.TRANSPARENT);
                                        c.drawBitmap(mBitmap, 0, 0, mEraserPaint);

                                        drawPoints(c);

                                        // Completion is reported on the third undo frame (counter
                                        // 0, 1, 2), so both buffers of the double-buffered surface
                                        // have been redrawn. svgUndoLast resets the counter to 0.
                                        if (clearCounterDoubleBufferedDrawing == 2) {
                                            mSignatureListener.setUndoComplete();
                                        }
                                        clearCounterDoubleBufferedDrawing++;
                                    }

                                    /**
                                     * When the last point has been drawn, wait for the double
                                     * buffer to be filled before notifying the listener.
                                     */
                                    if (mIsLastPointDrawn) {
                                        // doubleBufferCounter cycles 0, 1, 2. On the frame where
                                        // it is 2, fifo is reset to sentinels, the flag is cleared
                                        // and the listener is told.
                                        if (doubleBufferCounter == 2) {
                                            initializeFifoForSentinelPoint();
                                            mIsLastPointDrawn = false;

                                            // mUiHandler was created on the thread that
                                            // constructed the view, so the callback runs there and
                                            // not on this drawing thread.
                                            mUiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mSignatureListener.notifySignaturesDrawingComplete();
                                                }
                                            });
                                        }
                                        doubleBufferCounter++;
                                        if (doubleBufferCounter > 2) {
                                            doubleBufferCounter = 0;
                                        }
                                    }
                                    c.drawBitmap(mBitmap, 0, 0, mPaint);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The locked surface canvas is posted even when drawing threw.
                        if (c != null) {
                            mSurfaceHolder.unlockCanvasAndPost(c);
                            c = null;
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }


        public void setClearCounterDoubleBufferedDrawing(
                int clearCounterDoubleBufferedDrawing) {
            this.clearCounterDoubleBufferedDrawing = clearCounterDoubleBufferedDrawing;
        }

        public int getClearCounterDoubleBufferedDrawing() {
            return clearCounterDoubleBufferedDrawing;
        }
    }

    /**
     * Hides the signature drawing area and recycles the Bitmap; the Bitmap
     * object will be null after this.
     */
    public void clearSurface() {
        /** Make the signature view invisible */
        setVisibility(View.INVISIBLE);
        mBitmap.recycle();
        mBitmap = null;
    }

    /**
     * Callback invoked when the Surface has been created and is ready to be
     * used. This method is used to initialize various member variables along-
     * with creating class instance of {@link Canvas}
     */
    public void surfaceCreated(SurfaceHolder holder) {

        myCanvas_w = getWidth();
        myCanvas_h = getHeight();
        // A canvas without a bitmap; run() attaches mBitmap each frame. The thread is started only
        // when it isn't already running, and one that has ended is replaced.
        myCanvas = new Canvas();

        if (!mThread.isAlive()) {
            if (mThread.getState() == Thread.State.TERMINATED) {
                mThread = new SketchThread(getHolder());
            }
            ZSLog.i("mThread ", "to be started .. ");
            mThread.setRunning(true);
            mThread.start();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // From here fifo is the shared plotted list itself, so every recorded stroke is drawn.
        // recordSignatureData then skips its own fifo.add, because the list equality check holds.
        fifo = mScreenData.getPlottedCoordinates();
    }

    /**
     * Callback invoked when the surface is being destroyed.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // The surface must not be drawn on once this returns.
        mThread.setRunning(false);
        try {
            mThread.join();
        } catch (InterruptedException e) {
            ZSLog.d(TAG, "Destroying Thread" + e.toString());
        }
    }

    /**
     * Returns false only when a notification was already requested and the last point has already
     * been drawn. Otherwise it sets the request flag and returns true.
     */
    public boolean notifyWhenSignaturesDrawn() {
        boolean result = false;

        if (mIsNotificationRequiredWhenSignaturesDrawn == true
                && mIsLastPointDrawn == true) {
            result = false;
        } else {
            result = mIsNotificationRequiredWhenSignaturesDrawn = true;
        }

        return result;
    }

    /**
     * Clears the last drawn signature on the canvas with the normal canvas drawing mode.
     */
    public void svgUndoLast() {
        synchronized (mThread.getSurfaceHolder()) {

            // Restart the frame count so run() reports undo completion after the redraw.
            mThread.setClearCounterDoubleBufferedDrawing(0);

            fifo = mScreenData.getPlottedCoordinates();
            // Removes up to 25 samples from the end of the three shared lists, stopping early at a
            // stroke boundary. With 40 samples and no sentinel among the last 25, 15 remain before
            // the new pen-up is added.
            int maxDeletedPoints = 25;
            int fifolistSize = fifo.size();

            int deletionListSize = fifolistSize > maxDeletedPoints ? maxDeletedPoints : fifolistSize;

            if (deletionListSize > 0) {
                /**
                 * Delete up to the last 25 recorded points of the stroke.
                 */
                for (int itr = 0; itr < deletionListSize; itr++) {

                    fifo.removeLast();
                    mScreenData.getPressureValues().removeLast();
                    mScreenData.getVelocityCoordinates().removeLast();

                    /**
                     * When the remaining last point is a sentinel point, the
                     * stroke has been removed completely. Remove the sentinel
                     * as well and stop.
                     */
                    if (deletionListSize - 1 > itr) {
                        // The check is skipped on the final pass. On earlier passes at least one
                        // entry remains, so getLast() can't throw. A trailing pen-up sentinel
                        // means the stroke is gone; it is removed too and the loop ends.
                        if (fifo.getLast().x == -1 && fifo.getLast().y == -1) {
                            fifo.removeLast();
                            mScreenData.getPressureValues().removeLast();
                            mScreenData.getVelocityCoordinates().removeLast();
                            // If reached, end the loop.
                            itr = deletionListSize;
                        }
                    }
                }

                // Appends a fresh (-1,-1) sentinel so the remaining data again ends with a pen-up.
                recordPenUpEvent();
            }

            // One or no points are left.
            if (fifo.size() <= 1) {
                mSignatureListener.enableUndo();
            }
        }
    }

    /**
     * Draws the signature strokes using drawLine and drawPoint APIs. It is
     * called from the {@link SketchThread}.
     *
     * @param canvas object of Canvas for drawing
     */
    private void drawPoints(Canvas canvas) {
        int size;

        try {
            size = fifo.size();
            // Three or more points are drawn as segments, and segments touching a (-1,-1) sentinel
            // are skipped so separate strokes aren't joined. With one or two points, only the
            // first is drawn, as a dot, unless it is a sentinel.
            if (size >= 3) {
                for (int iter = 1; iter < size; iter++) {
                    PointF pt1 = fifo.get(iter - 1);
                    PointF pt2 = fifo.get(iter);

                    if ((pt1.x != -1 || pt1.y != -1) && (pt2.x != -1 || pt2.y != -1)) {

                        // While a notification is pending, each segment end is compared with the
                        // last drawn point; once matched, the check stops.
                        if (mIsNotificationRequiredWhenSignaturesDrawn) {
                            mIsLastPointDrawn = isLastSegmentDrawn(pt2);
                            mIsNotificationRequiredWhenSignaturesDrawn = !mIsLastPointDrawn;
                        }
                        canvas.drawLine(pt1.x, pt1.y, pt2.x, pt2.y, mPaint);

                    }
                }
            } else if (size > 0) {
                PointF pt = fifo.get(0);

                if (pt.x != -1 || pt.y != -1) {
                    canvas.drawPoint(pt.x, pt.y, mPaint);
                }
            }
        } catch (NullPointerException npe) {

        } catch (IndexOutOfBoundsException e) {

        }

        draw(canvas);
    }

    /**
     * Matches by coordinates, so an earlier point at the same position as the last one also
     * counts.
     */
    private boolean isLastSegmentDrawn(PointF segmentEndPoint) {
        PointF pointF = mScreenData.getLastDrawnPoint();
        return pointF != null
                && (segmentEndPoint.x == pointF.x && segmentEndPoint.y == pointF.y);
    }


    private void AddNewPoint(float x, float y) {
    }

    /**
     * This method is invoked whenever the touch events like DOWN,UP and MOVE
     * performed by user on screen using stylus.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mSignatureListener.isSignatureInputToBeRejected()) {
            int idScreenTouch = -1;
            int idStylus = -1;
            // Uses the first pointer whose tool type is 2. idScreenTouch ends up holding the tool
            // type of the last pointer examined.
            for (int i = 0; i < event.getPointerCount(); i++) {
                idScreenTouch = event.getToolType(i);
                if (idScreenTouch == 2) {
                    idStylus = i;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                }
            }

            // No pointer had tool type 2: show the message and consume the event without recording
            // anything.
            if (idScreenTouch != 2) {
                Toast.makeText(getContext(), "You device must support stylus for input.", Toast.LENGTH_SHORT).show();
                return true;
            }

            /** If a button is pressed, keep the parent from intercepting the touch events*/
            if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY || event.getButtonState() == MotionEvent.BUTTON_BACK
                    || event.getButtonState() == MotionEvent.BUTTON_FORWARD || event.getButtonState() == MotionEvent.BUTTON_PRIMARY
                    || event.getButtonState() == MotionEvent.BUTTON_TERTIARY) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            acquireVelocityTracker(event);

            // getAction() includes the pointer index for secondary pointers, so their down and up
            // events match no case below.
            int action = event.getAction();

            synchronized (mThread.getSurfaceHolder()) {

                switch (action) {

                    // A new fifo holds only the current stroke. Earlier strokes stay in mBitmap
                    // until undo wipes it, and fifo is now a separate list from the shared plotted
                    // coordinates.
                    case MotionEvent.ACTION_DOWN: {
                        /** MotionEvent.ACTION_DOWN as a PEN DOWN event and creates the newfifo object for int the pooled points*/
                        fifo = new LinkedList<PointF>();
                        recordSignatureData(idStylus, event);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        /**
                         * MotionEvent.ACTION_UP as a PEN UP event and adds the sentinel point in the last for genuine input of signature
                         */
                        recordSignatureData(-1, null);
                        releaseVelocityTracker();
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // The batched historical samples, then the event's current position, are
                        // recorded for the stylus pointer only, with velocity and pressure taken
                        // from idStylus.
                        int N = event.getHistorySize();
                        for (int i = 0; i < N; i++) {
                            for (int j = 0; j < event.getPointerCount(); j++) {
                                if (j != idStylus) {
                                    continue;
                                }
                                float x = event.getHistoricalX(j, i);
                                float y = event.getHistoricalY(j, i);
                                recordSignatureData(idStylus, x, y, event);
                            }
                        }
                        recordSignatureData(idStylus, event.getX(idStylus), event.getY(idStylus), event);
                        break;
                    }
                }
            }
            try {
                Thread.sleep(4);
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Adds a special sentinel point to the pool point o Linked List data
     * structure.
     */
    private void recordPenUpEvent() {
        recordSignatureData(-1, null);
    }

    /**
     * This method will capture the {@link MotionEvent} into the pool point.
     */
    private void recordSignatureData(int pointerId, MotionEvent motionEvent) {

        boolean isPenUpEvent = pointerId == -1 || motionEvent == null;

        if (isPenUpEvent) {
            recordSignatureData(-1, -1, -1, null);
        } else {

            recordSignatureData(pointerId, motionEvent.getX(), motionEvent.getY(), motionEvent);
        }
    }

    private void recordSignatureData(int pointerId, float x, float y, MotionEvent motionEvent) {
        boolean isPenUpEvent = pointerId == -1 || motionEvent == null;
        float x_velocity = -1;
        float y_velocity = -1;
        float pressure = -1;


        // Checked before this sample is added, so enableUndo is called while the first or second
        // sample is being recorded.
        if (mScreenData.isEmpty()) {
            mSignatureListener.enableUndo();
        }

        // Pen-up keeps -1 for velocity and pressure, matching the (-1,-1) point sentinel.
        if (!isPenUpEvent) {
            /**
             * Get the velocity in pixels per second along X and Y axis.
             */
            mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND, mMaxVelocity);
            x_velocity = mVelocityTracker.getXVelocity(pointerId);
            y_velocity = mVelocityTracker.getYVelocity(pointerId);

            pressure = motionEvent.getPressure(pointerId);

            /**
             * Place the coordinate in fifo, unless fifo holds the same points
             * as the plotted coordinates, which are updated below.
             */

            if (!mScreenData.isPlottedCoordinatesListEquals(fifo)) {
                fifo.add(new PointF(x, y));
            }
        }

        // All three shared lists get one entry per call, pen-up included, which keeps them
        // aligned.
        mScreenData.setPlottedCoordinates(new PointF(x, y));
        mScreenData.setVelocityCoordinates(new PointF(x_velocity, y_velocity));
        mScreenData.setPressureValue(pressure);

        // fifo's size is checked, and the oldest entry is dropped from fifo, unless fifo is the
        // plotted list itself, and from each shared list.
        if (fifo.size() >= MAX_QUEUE_SIZE) {

            if (!mScreenData.isPlottedCoordinatesListEquals(fifo)) {
                fifo.remove();
            }

            mScreenData.removeLastOnOverflow();

        }

    }

    /**
     * Provides a string data of points in SVG format.It used the afterPenUpFormat and
     * generalFormat to format the fifo points data.
     *
     * <code>e.g. M105.00,194.00 L105.00,195.00 L106.00,200.00 |M120.00,270.00 L221.00,217.00 |</code>
     * Notes "|" indicate the PEN UP event of the pen.
     *
     * @param coordinatesList fifo points which are plotted on the screen.
     * @return SVG string formatted fifo points.
     * @throws NullPointerException     when a point in the list is null.
     * @throws NoSuchElementException   when there is no fifo points data for
     *                                  CurrentScreenData.getInstance().
     * @throws IllegalFormatException   when format provided of is invalid in Formatter instance.
     * @see CurrentScreenData#getPlottedCoordinates()
     */
    private static String getFormattedPath(LinkedList<PointF> coordinatesList, String afterPenUpFormat,
                                           String generalFormat) throws NullPointerException, NoSuchElementException, IllegalFormatException {
        StringBuffer fifoFinal = new StringBuffer();

        if (coordinatesList == null || coordinatesList.size() == 0) {
            return "";
        }

        // A lone sentinel, for example after undo removed everything else, yields "" and leaves
        // the list untouched.
        if (coordinatesList.size() == 1 && coordinatesList.get(0).x == -1 && coordinatesList.get(0).y == -1) {
            /**
             * This is a check added for the undo. If undo makes all except the last item to get deleted, then this
             * segment of code kicks and returns back.
             */
            return "";
        }
        // The last element, taken to be the closing pen-up sentinel, is removed from a copy, so the
        // caller's list keeps it.
        coordinatesList = new LinkedList<PointF>(coordinatesList);
        coordinatesList.removeLast();

        PointF coordinate = coordinatesList.getFirst();
        PointF nextCoordinate;

        int itemCount = coordinatesList.size();

        int iterator = 0;

        fifoFinal.append(String.format(Locale.US, afterPenUpFormat, coordinate.x, coordinate.y));

        // Each stroke opens with afterPenUpFormat and continues with generalFormat; a (-1,-1)
        // becomes "|" and the point after it opens the next stroke. With the SVG formats,
        // [(105,194), (105,195), (-1,-1), (120,270), (-1,-1)] gives "M105.00,194.00 L105.00,195.00
        // |M120.00,270.00 |".
        for (iterator = 1; iterator < itemCount; iterator++) {

            nextCoordinate = coordinatesList.get(iterator);
            if (nextCoordinate.x == -1 && nextCoordinate.y == -1) {
                fifoFinal.append("|");
                iterator++;
                nextCoordinate = coordinatesList.get(iterator);
                fifoFinal.append(String.format(Locale.US, afterPenUpFormat, nextCoordinate.x, nextCoordinate.y));
            } else {
                fifoFinal.append(String.format(Locale.US, generalFormat, nextCoordinate.x, nextCoordinate.y));
            }
        }
        // Marks the end of the final stroke, whose sentinel was removed above.
        fifoFinal.append("|");
        return fifoFinal.toString();
    }

    /**
     * Provides a string data of points in SVG format.It used the MFORMAT and
     * LFORMAT to format the fifo points data.
     *
     * <code>e.g. M105.00,194.00 L105.00,195.00 L106.00,200.00 |M120.00,270.00 L221.00,217.00 |</code>
     * Notes "|" indicate the PEN UP event of the pen.
     *
     * @param coordinatesList fifo points which are plotted on the screen.
     * @return SVG string formatted fifo points.
     * @throws NullPointerException     when a point in the list is null.
     * @throws NoSuchElementException   when there is no fifo points data for
     *                                  CurrentScreenData.getInstance().
     * @throws IllegalFormatException   when format provided of is invalid in Formatter instance.
     * @see CurrentScreenData#getPlottedCoordinates()
     */
    public static String getSvgPath(LinkedList<PointF> coordinatesList) throws NullPointerException,
            NoSuchElementException, IllegalFormatException {
        return getFormattedPath(coordinatesList, SVG_MFORMAT, SVG_LFORMAT);
    }

    /**
     * Provides a string data of speed in SVG format.It used the MFORMAT and
     * LFORMAT to format the fifo points data.
     *
     * @param speedCoordinates fifo points which contains the speed values
     * @return SVG string formatted fifo points.
     * @throws NullPointerException     when a point in the list is null.
     * @throws NoSuchElementException   when there is no fifo points data for
     *                                  CurrentScreenData.getInstance().
     * @throws IllegalFormatException   when format provided of is invalid in Formatter instance.
     * @see CurrentScreenData#getVelocityCoordinates()
     */
    public static String getSvgSpeed(LinkedList<PointF> speedCoordinates) throws NullPointerException,
            NoSuchElementException, IllegalFormatException {
        // Pen-up velocity entries are (-1,-1), so the same stroke splitting applies. Both formats
        // write V with one decimal.
        return getFormattedPath(speedCoordinates, XYS_MFORMAT, XYS_LFORMAT);
    }

    /**
     * Provides a string data of pressure in SVG format.It used the MFORMAT and
     * LFORMAT to format the fifo points data.
     *
     * @param pressureValues fifo points which contains the pressure values
     * @return SVG string formatted fifo points.
     * @throws NullPointerException     when a value in the list is null.
     * @throws NoSuchElementException   when there is no fifo points data for
     *                                  CurrentScreenData.getInstance().
     * @throws IllegalFormatException   when format provided of is invalid in Formatter instance.
     * @see CurrentScreenData#getPressureValues()
     */
    public static String getSvgPressure(LinkedList<Float> pressureValues) throws NullPointerException,
            NoSuchElementException, IllegalFormatException {

        StringBuffer fifoPressureFinal = new StringBuffer();

        if (pressureValues == null || pressureValues.size() == 0)
            return "";


        // The Float is unboxed for the comparison with -1.
        if (pressureValues.size() == 1 && pressureValues.get(0) == -1) {
            /**
             * This is a check added for the undo. If undo makes all except the last item to get deleted, then this
             * segment of code kicks and returns back.
             */
            return "";
        }

        // Leaves out the last entry, as in getFormattedPath.
        pressureValues = new LinkedList<Float>(pressureValues);
        pressureValues.removeLast();


        Float pressurePoint = pressureValues.getFirst();
        Float pressure;


        int itemCount = pressureValues.size();

        int iterator = 0;

        fifoPressureFinal.append(String.format(Locale.US, P_MFORMAT, pressurePoint));

        for (iterator = 1; iterator < itemCount; iterator++) {

            pressure = pressureValues.get(iterator);

            // A -1 marks pen-up and the value after it opens the next stroke with P. For example,
            // [0.5, 0.6, -1, 0.4, -1] gives "P0.50 Q0.60 |P0.40 |".
            if (pressure == -1) {

                fifoPressureFinal.append("|");
                iterator++;
                pressure = pressureValues.get(iterator);

                fifoPressureFinal.append(String.format(Locale.US, P_MFORMAT, pressure));
            } else {
                fifoPressureFinal.append(String.format(Locale.US, P_LFORMAT, pressure));
            }
        }
        fifoPressureFinal.append("|");

        return fifoPressureFinal.toString();
    }


    /**
     * Acquire the velocity tracker to get velocity of the stroke.
     */
    private void acquireVelocityTracker(MotionEvent ev) {
        // A tracker is obtained on the first event after pen-up and fed every event until the next
        // pen-up releases it.
        if (mVelocityTracker == null) {
            /**Retrieve a new VelocityTracker object to watch the velocity of a motion.*/
            mVelocityTracker = VelocityTracker.obtain();
        }

        /**Add a user's movement to the tracker.*/
        mVelocityTracker.addMovement(ev);
    }

    /**
     * Releases the velocity tracker after it has been extracted from the signature data.
     */
    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {

            /** Reset the velocity tracker back to its initial state.*/
            mVelocityTracker.clear();
            // Return a VelocityTracker object back to be re-used by others.
            mVelocityTracker.recycle();
            // Nulling lets acquireVelocityTracker obtain a new tracker for the next stroke.
            mVelocityTracker = null;
        }
    }


    /**
     * Initializes the FIFO link list with the sentinel points.
     */
    public void initializeFifoForSentinelPoint() {
        // fifo becomes a new list, detached from the shared plotted coordinates, holding only a
        // (0,0) and a (-1,-1) entry.
        fifo = new LinkedList<PointF>();
        fifo.add(new PointF(0, 0));
        fifo.add(new PointF(-1, -1));
    }

}
