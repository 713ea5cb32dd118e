/*
 * Serializes captured pen data off the UI thread into three text buffers: stroke coordinates as
 * path-like "M"/"L" commands, pressure values as "P"/"Q" tokens and speed vectors as "V" tokens,
 * with each stroke closed by "|". The constructor stores the caller's three lists by reference and
 * creates the buffers. doInBackground drops the last entry of each list, then walks each list,
 * treating a -1 sentinel as the start of a new stroke. onPostExecute runs afterwards on the main
 * thread and writes the lists' sizes and the three strings to the log.
 */
package com.garnenor.v11.homeloader.utils;

import android.graphics.PointF;
import android.os.AsyncTask;

import com.garnenor.v11.homeloader.content.ZSConstants;

import java.util.LinkedList;

public class ZSSignatureStorage extends AsyncTask<Void, Void, Void> implements
		ZSConstants {

	/**
	 * Points in capture order; an entry equal to (-1, -1) separates two strokes.
	 */
	private LinkedList<PointF> fifo;
	private LinkedList<PointF> mLLSpeed;
	/**
	 * Pressure per captured sample, with -1 as the stroke separator.
	 */
	private LinkedList<Float> fifoPressure;
	/**
	 * Output buffers filled by doInBackground and read by onPostExecute.
	 */
	private StringBuffer fifoFinal, mLLSpeedFinal , fifoPressureFinal;
	private final static String SVGMFORMAT = "M%.2f,%.2f ";
	private final static String SVGLFORMAT = "L%.2f,%.2f ";
	private final static String XYSLFORMAT = "V%.1f,%.1f "; // XYSpeed String
	private final static String XYSMFORMAT = "V%.1f,%.1f "; // XYSpeed String
	
	private final static String PLFORMAT = "Q%.2f ";
	private final static String PMFORMAT = "P%.2f ";

	
	public void setFifo(LinkedList<PointF> fifo) {
		this.fifo = fifo;
	}

	public void setmLLSpeed(LinkedList<PointF> mLLSpeed) {
		this.mLLSpeed = mLLSpeed;
	}

	public void setFifoPressure(LinkedList<Float> fifoPressure) {
		this.fifoPressure = fifoPressure;
	}

	public ZSSignatureStorage(LinkedList<PointF> fifo,
			LinkedList<PointF> mLLSpeed, LinkedList<Float> fifoPressure) {
		setFifo(fifo);
		setmLLSpeed(mLLSpeed);
		setFifoPressure(fifoPressure);
		
		fifoFinal = new StringBuffer();
		mLLSpeedFinal = new StringBuffer();
		fifoPressureFinal = new StringBuffer();
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			// These calls shorten the caller's own lists, since only references are held; a null
			// list lands in the NullPointerException handler below.
			fifo.removeLast();
			fifoPressure.removeLast();
			mLLSpeed.removeLast();
			
			int counter;

			int pointCount = fifo.size();
			PointF point = fifo.getFirst();
			fifoFinal.append(String.format(SVGMFORMAT, point.x, point.y));
			// Trace: points (1,2), (3,4), (-1,-1), (5,6) give "M1.00,2.00 L3.00,4.00 |M5.00,6.00 "
			// before the closing "|".
			for (counter = 1; counter < pointCount; counter++) {
				point = fifo.get(counter);
				// (-1, -1) separates strokes
				if (point.equals(-1.0f, -1.0f)) {
					fifoFinal.append("|");
					// Skips past the separator so the point after it opens the new stroke with an
					// "M" command instead of "L".
					counter++;
					point = fifo.get(counter);
					fifoFinal.append(String.format(SVGMFORMAT, point.x, point.y));
				} else {
					fifoFinal.append(String.format(SVGLFORMAT, point.x, point.y));
				}
			}
			fifoFinal.append("|");

			int pressureCount = fifoPressure.size();
			float pressure = fifoPressure.getFirst();
			
			fifoPressureFinal.append(String.format(PMFORMAT,
					pressure));
			// Same walk as for points: the first pressure of each stroke gets "P" and the rest get
			// "Q", so 0.5, 0.7, -1, 0.4 give "P0.50 Q0.70 |P0.40 ".
			for (counter = 1; counter < pressureCount; counter++) {
				pressure = fifoPressure.get(counter);
				if (pressure == -1.0f) {
					fifoPressureFinal.append("|");
					counter++;
					pressure = fifoPressure.get(counter);
					fifoPressureFinal.append(String.format(PMFORMAT,
							pressure));
				} else {
					fifoPressureFinal
							.append(String.format(PLFORMAT, pressure));
				}
			}
			fifoPressureFinal.append("|");

			PointF speed = mLLSpeed.getFirst();
			int speedCount = mLLSpeed.size();
				mLLSpeedFinal.append(String.format(XYSMFORMAT,
						speed.x, speed.y));
				for (counter = 1; counter < speedCount; counter++) {
						speed = mLLSpeed.get(counter);
						// Both speed formats print "V", so a stroke boundary shows only as the "|"
						// mark.
						if (speed.equals(-1.0f, -1.0f)) {
								mLLSpeedFinal.append("|");
								counter++;
								speed = mLLSpeed.get(counter);
								mLLSpeedFinal.append(String.format(
										XYSLFORMAT, speed.x, speed.y));
						} else {
								mLLSpeedFinal.append(String.format(XYSLFORMAT,
										speed.x, speed.y));
						}
				}
			mLLSpeedFinal.append("|");
		} catch (NullPointerException e) {
			ZSLog.d("Error", "Error collecting pen data:  " + e.toString());
		}
		return null;
	}

	protected void onProgressUpdate(Void... progress) {
		super.onProgressUpdate(progress);

	}

	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// Sizes reflect the lists after the removeLast calls.
		ZSLog.i("getSvgPathById",
				fifo.size() + "fifo------------" + fifoFinal);
		ZSLog.i("getSvgPathById",
				fifoPressure.size() + "fifoPressure------------"
						+ fifoPressureFinal);
		
		ZSLog.i("getSvgSpeed", mLLSpeed.size()
				+ "mLLSpeed-----------" + mLLSpeedFinal);
		
		
	
	}
}
