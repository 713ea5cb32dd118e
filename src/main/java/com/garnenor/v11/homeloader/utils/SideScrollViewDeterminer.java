/*
 * Resizes the side scroll image to a twelfth of the screen width and the full screen height.
 */
package com.garnenor.v11.homeloader.utils;

import android.app.Activity;
import android.graphics.Point;
import android.view.ViewGroup;

import com.garnenor.v11.homeloader.R;

/**
 * Sizes the form screen's side scroll bar to the screen.
 */
public class SideScrollViewDeterminer {

	/** The side bar takes this share of the screen width. */
	private static final int WIDTH_DIVISOR = 12;

	public static void resizeSideScrollLayout(Activity activity) {
		Point screenSize = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
		ViewGroup.LayoutParams params = activity.findViewById(R.id.backgroundScrollImage).getLayoutParams();
		// Integer division: a 1280-pixel-wide screen gives 106.
		params.width = screenSize.x / WIDTH_DIVISOR;
		params.height = screenSize.y;
		// Setting the params back requests a new layout, which editing them in place does not do.
		activity.findViewById(R.id.backgroundScrollImage).setLayoutParams(params);
	}
}
