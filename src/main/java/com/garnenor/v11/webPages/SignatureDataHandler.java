/*
 * Plain holders for page data. PageTagData keeps a page's name, captured image, GPS text, web view
 * size and a list of SignatureData. Each SignatureData holds a field name and the field's colour,
 * coordinates, pressure and speed. Most values are wrapped in TextData by their setters, so the
 * getters return null until the matching setter has run.
 */
package com.garnenor.v11.webPages;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature data of a page as PageDataHelper builds it and PageDataXmlHelper writes it.
 */
public class SignatureDataHandler {

	/** A stored text value, as written into an XML text node. */
	public static class TextData {
		private final String mText;

		/**
		 * Package-private, so outside this package a TextData comes only from the setters here.
		 */
		TextData(String text) {
			mText = text;
		}

		public String getText() {
			return mText;
		}
	}

	/** One signature field of a page. */
	public static class SignatureData {
		/**
		 * The name is kept as a plain String, while the other four values are wrapped in TextData.
		 */
		private String mSignatureFieldName;
		private TextData mSignatureFieldColor;
		private TextData mSignatureFieldCoordinates;
		private TextData mSignatureFieldPressure;
		private TextData mSignatureFieldSpeed;

		public String getmSignatureFieldName() {
			return mSignatureFieldName;
		}

		public void setmSignatureFieldName(String name) {
			mSignatureFieldName = name;
		}

		public TextData getmSignatureFieldColor() {
			return mSignatureFieldColor;
		}

		public void setmSignatureFieldColor(String color) {
			// Each setter makes a new TextData, whose text is final, so a stored value never
			// changes in place.
			mSignatureFieldColor = new TextData(color);
		}

		public TextData getmSignatureFieldCoordinates() {
			return mSignatureFieldCoordinates;
		}

		public void setmSignatureFieldCoordinates(String coordinates) {
			mSignatureFieldCoordinates = new TextData(coordinates);
		}

		public TextData getmSignatureFieldPressure() {
			return mSignatureFieldPressure;
		}

		public void setmSignatureFieldPressure(String pressure) {
			mSignatureFieldPressure = new TextData(pressure);
		}

		public TextData getmSignatureFieldSpeed() {
			return mSignatureFieldSpeed;
		}

		public void setmSignatureFieldSpeed(String speed) {
			mSignatureFieldSpeed = new TextData(speed);
		}
	}

	/** A page with its signature fields and page-level data. */
	public static class PageTagData {
		/**
		 * Page name and captured image are plain Strings; the GPS and size values are TextData.
		 */
		private String mPageName;
		private String mCapturedImage;
		private TextData mGPSCoordinates;
		private TextData mWebViewHeight;
		private TextData mWebViewWidth;
		/**
		 * Final and created here, so getmSignatureData never returns null and gives the live list,
		 * not a copy.
		 */
		private final List<SignatureData> mSignatureData = new ArrayList<SignatureData>();

		public String getmPageName() {
			return mPageName;
		}

		public void setmPageName(String pageName) {
			mPageName = pageName;
		}

		public String getmCapturedImage() {
			return mCapturedImage;
		}

		public void setmCapturedImage(String capturedImage) {
			mCapturedImage = capturedImage;
		}

		public TextData getmGPSCoordinates() {
			return mGPSCoordinates;
		}

		public void setmGPSCoordinates(String gpsCoordinates) {
			mGPSCoordinates = new TextData(gpsCoordinates);
		}

		public TextData getmWebViewHeight() {
			return mWebViewHeight;
		}

		public void setmWebViewHeight(String webViewHeight) {
			mWebViewHeight = new TextData(webViewHeight);
		}

		public TextData getmWebViewWidth() {
			return mWebViewWidth;
		}

		public void setmWebViewWidth(String webViewWidth) {
			mWebViewWidth = new TextData(webViewWidth);
		}

		public List<SignatureData> getmSignatureData() {
			return mSignatureData;
		}

		/** Adds a signature field to the page. */
		public void setmSignatureData(SignatureData signatureData) {
			// This appends: two calls leave two fields, and nothing here removes one.
			mSignatureData.add(signatureData);
		}
	}
}
