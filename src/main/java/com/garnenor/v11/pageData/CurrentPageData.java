package com.garnenor.v11.pageData;

import android.graphics.PointF;

import java.util.LinkedList;

/**
 * Current page information holder. Will get updated with it's modifications.
 */

public class CurrentPageData {

	//This structure holds the X,Y coordinates of the plotted points.
	private LinkedList<PointF> mFifoRestored = null;

	//This structure holds the velocity coordinates of the plotted points.
	private LinkedList<PointF> mLLSpeed = null;

	// This structure holds the pressure readings of the plotted points.
	private LinkedList<Float> mFifoPressure = null;

	/**
	 * Width and height are kept as strings and are encoded as-is into the stored page node.
	 */
	private String mWebViewHeight = null;
	private String mWebViewWidth = null;
	private String mPageLocation = null;
	private String mCurrentPageName = null;
	private String mCurrentPageLocalUri = null;

	//Holds the pageUrl.
	private String mCurrentPageUrl = null;

	//Store the SVG of the mFifoRestored data set.
	private String mFifoRestoredSvg = null;

	//Store the SVG of the mLLSpeed data set.
	private String mLLSpeedSvg = null;

	//Store the SVG of the mFifoPressure data set.
	private String mFifoPressureSvg = null;

	private int currentCounter;

	/**
	 * The SVG strings are nulled by PageDataHelper.storePageData after they are encoded.
	 */
	public String getFifoRestoredSvg() {
		return mFifoRestoredSvg;
	}

	public void setFifoRestoredSvg(String mFifoRestoredSvg) {
		this.mFifoRestoredSvg = mFifoRestoredSvg;
	}

	public String getLLSpeedSvg() {
		return mLLSpeedSvg;
	}

	public void setLLSpeedSvg(String mLLSpeedSvg) {
		this.mLLSpeedSvg = mLLSpeedSvg;
	}

	public String getFifoPressureSvg() {
		return mFifoPressureSvg;
	}

	public void setFifoPressureSvg(String mFifoPressureSvg) {
		this.mFifoPressureSvg = mFifoPressureSvg;
	}

	public String getCurrentPageName() {
		return mCurrentPageName;
	}

	public void setCurrentPageName(String mCurrentPageName) {
		this.mCurrentPageName = mCurrentPageName;
	}

	public String getCurrentPageLocalUri() {
		return mCurrentPageLocalUri;
	}

	public void setCurrentPageLocalUri(String mCurrentPageLocalUri) {
		this.mCurrentPageLocalUri = mCurrentPageLocalUri;
	}

	public String getWebViewHeight() {
		return mWebViewHeight;
	}

	public void setWebViewHeight(String mWebViewHeight) {
		this.mWebViewHeight = mWebViewHeight;
	}

	public String getWebViewWidth() {
		return mWebViewWidth;
	}

	public void setWebViewWidth(String mWebViewWidth) {
		this.mWebViewWidth = mWebViewWidth;
	}

	public String getPageLocation() {
		return mPageLocation;
	}

	public void setPageLocation(String mPageLocation) {
		this.mPageLocation = mPageLocation;
	}

	/**
	 * Returns the live list. loadSignatureDetails appends into it and storePageData clears it, so
	 * it must be non-null before either call.
	 */
	public LinkedList<PointF> getFifoRestored() {
		return mFifoRestored;
	}

	public void setFifoRestored(LinkedList<PointF> mFifoRestored) {
		this.mFifoRestored = mFifoRestored;
	}

	public LinkedList<PointF> getLLSpeed() {
		return mLLSpeed;
	}

	public void setLLSpeed(LinkedList<PointF> mLLSpeed) {
		this.mLLSpeed = mLLSpeed;
	}

	public LinkedList<Float> getFifoPressure() {
		return mFifoPressure;
	}

	public void setFifoPressure(LinkedList<Float> mFifoPressure) {
		this.mFifoPressure = mFifoPressure;
	}

	public String getCurrentPageUrl() {
		return mCurrentPageUrl;
	}

	public void setCurrentPageUrl(String mCurrentPageUrl) {
		this.mCurrentPageUrl = mCurrentPageUrl;
	}

	public int getCurrentCounter() {
		return currentCounter;
	}

	public void setCurrentCounter(int currentCounter) {
		this.currentCounter = currentCounter;
	}
	
	
}
