/*
 * Serializable value holder for the data captured from one page or form, with every value kept as
 * a String. Each field has its own getter and setter that store or return the value unchanged,
 * with no validation or conversion. The web view width and height match the strings built by
 * SignatureDataHelper, which gives null when its view is missing.
 */
package com.garnenor.v11.homeloader.app;

import java.io.Serializable;

/**
 * Model class holding the data captured for a page/form.
 *
 */
public class ParsedData implements Serializable {
		
		/**
		 * Fixed at 1, so serialized instances still read back after compatible changes; an
		 * incompatible field change without raising it makes deserialization of older data fail.
		 */
		private static final long serialVersionUID = 1L;
		private String mSignatureFieldCoordinates;
		private String mSignatureFieldPressure;
		private String mSignatureFieldSpeed;
		private String mSignatureFieldColor;
		private String mWebViewWidth;
		private String mWebViewHeight;
		private String mGPSCoordinates;
		private String mCapturedImage;
		private String mPageName;
		private String mPageURL;
		
		/**
		 * Returns the value stored by setSignatureFieldCoordinates; getter and setter names differ
		 * for this field.
		 */
		public String getSignaturePathSvgData() {
			return mSignatureFieldCoordinates;
		}
		
		public void setSignatureFieldCoordinates(String mSignatureFieldCoordinates) {
			this.mSignatureFieldCoordinates = mSignatureFieldCoordinates;
		}
		
		/**
		 * Returns the value stored by setSignatureFieldPressure.
		 */
		public String getSignaturePressureSvgData() {
			return mSignatureFieldPressure;
		}
		
		public void setSignatureFieldPressure(String mSignatureFieldPressure) {
			this.mSignatureFieldPressure = mSignatureFieldPressure;
		}
		
		/**
		 * Returns the value stored by setSignatureFieldSpeed.
		 */
		public String getSignatureSpeedSvgData() {
			return mSignatureFieldSpeed;
		}
		
		public void setSignatureFieldSpeed(String mSignatureFieldSpeed) {
			this.mSignatureFieldSpeed = mSignatureFieldSpeed;
		}

		public String getSignatureFieldColor() {
			return mSignatureFieldColor;
		}

		public void setSignatureFieldColor(String mSignatureFieldColor) {
			this.mSignatureFieldColor = mSignatureFieldColor;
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
		
		public String getGPSCoordinates() {
			return mGPSCoordinates;
		}

		public void setGPSCoordinates(String mGPSCoordinates) {
			this.mGPSCoordinates = mGPSCoordinates;
		}

		public String getCapturedImage() {
			return mCapturedImage;
		}

		public void setCapturedImage(String mCapturedImage) {
			this.mCapturedImage = mCapturedImage;
		}

		public String getPageName() {
			return mPageName;
		}

		public void setPageName(String mPageName) {
			this.mPageName = mPageName;
		}
		
		public String getPageURL() {
			return mPageURL;
		}

		/**
		 * Only the second argument is stored; authority does not affect the saved URL.
		 */
		public void setPageURL(String authority, String mPageURL) {
			this.mPageURL = mPageURL;
		}
		
	}
