/*
 * A Robolectric shadow for WebView, enabled through a test's @Config. Code that compares the page
 * size with the screen gets these fixed numbers instead of the shadow's defaults.
 */
package com.garnenor.v11.homeloader.app;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Plays a page that the WebView rendered 600 px high at scale 1, which Robolectric's does not do. */
@Implements(WebView.class)
public class RenderedWebView extends ShadowWebView {

	@Implementation
	protected int getContentHeight() {
		return 600;
	}

	@Implementation
	protected float getScale() {
		return 1f;
	}
}
