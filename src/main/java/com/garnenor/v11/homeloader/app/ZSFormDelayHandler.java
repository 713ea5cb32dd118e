/*
 * Idle watchdog built on one delayed Runnable posted to the main looper. Every reset removes the
 * pending check and posts it again, so only the latest reset counts. Blocking removes the check
 * and stops resets from posting it, and continuing posts it afresh. When the check runs with a
 * view registered and observation open, it marks the form inactive and calls formInactive once,
 * and the next reset clears that mark.
 */
package com.garnenor.v11.homeloader.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Idle watchdog of a form screen: after the given minutes with no touch, and while
 * observation is not blocked, it tells the registered view once that the form is inactive.
 */
public class ZSFormDelayHandler {

	/** A form screen that the watchdog observes. */
	public interface FormView {
		void formInactive();

		void notifyViewActive();
	}

	private final long mIdleMillis;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private FormView mFormView;
	private boolean mBlocked;
	private boolean mInactive;

	private final Runnable mIdleCheck = new Runnable() {
		@Override
		public void run() {
			if (mFormView != null && !mBlocked) {
				mInactive = true;
				mFormView.formInactive();
			}
		}
	};

	public ZSFormDelayHandler(int idleMinutes) {
		// Minutes become milliseconds in long arithmetic, e.g. 5 gives 300000.
		mIdleMillis = idleMinutes * 60000L;
	}

	public void registerFormView(FormView formView) {
		mFormView = formView;
		resetTimer();
	}

	/** Stops observing; with stopTimer the pending idle check is dropped too. */
	public void unRegisterFormView(boolean stopTimer) {
		// Without stopTimer a pending check still runs, but it finds no view and does nothing.
		mFormView = null;
		if (stopTimer) {
			mHandler.removeCallbacks(mIdleCheck);
		}
	}

	public void blockObservation() {
		mBlocked = true;
		mHandler.removeCallbacks(mIdleCheck);
	}

	public void continueObservation() {
		mBlocked = false;
		resetTimer();
	}

	/** A touch on the given screen starts the idle time again. */
	public void resetTimerOnTouch(Activity activity) {
		resetTimer();
	}

	public boolean isFormViewInactive() {
		return mInactive;
	}

	public void resetTimer() {
		mInactive = false;
		mHandler.removeCallbacks(mIdleCheck);
		if (!mBlocked) {
			mHandler.postDelayed(mIdleCheck, mIdleMillis);
		}
	}
}
