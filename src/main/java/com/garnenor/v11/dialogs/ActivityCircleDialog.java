/*
 * Blocking progress dialog whose view is built once from the progressbar layout. showDistinctly
 * must be called before the view is created, because onCreateView reads the flag only then to show
 * or hide the progress bar, its message and its background text together. setCancelable(false)
 * keeps back presses and outside touches from closing it, so only the owning screen's dismiss ends
 * it.
 */
package com.garnenor.v11.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnenor.v11.homeloader.R;

/**
 * Modal progress dialog of the form screen: it holds the screen while pages and signatures
 * load, with or without its spinning circle.
 */
public class ActivityCircleDialog extends DialogFragment
{
	/**
	 * Read only in onCreateView, so changing it after the view exists has no effect.
	 */
	private boolean mWithSpinner = true;

	/**
	 * @param withSpinner whether the circle and its message show, or only the blocking frame.
	 */
	public void showDistinctly(boolean withSpinner)
	{
		mWithSpinner = withSpinner;
	}

	@Override
	public void onCreate(Bundle savedBundleInstance)
	{
		super.onCreate(savedBundleInstance);
		setStyle(STYLE_NO_TITLE, R.style.NewDialog);
		setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundleInstance)
	{
		View progressView = inflater.inflate(R.layout.progressbar, container, false);
		int visibility = mWithSpinner ? View.VISIBLE : View.INVISIBLE;
		progressView.findViewById(R.id.progressBar).setVisibility(visibility);
		progressView.findViewById(R.id.progressbar_txv_message).setVisibility(visibility);
		progressView.findViewById(R.id.progressbar_txv_background).setVisibility(visibility);
		return progressView;
	}
}
