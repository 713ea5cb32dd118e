/*
 * Holds at most one error AlertDialog at a time: every show call goes through createDialog, which
 * dismisses any previous dialog before building a new non-cancelable one, and each button handler
 * dismisses it and clears the field. showAlert offers OK only; showResetAlert offers Reset, which
 * starts a NotifyProgress, and No, which sends message 14 to the given Handler.
 */
package com.garnenor.v11.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.garnenor.v11.progress.NotifyProgress;

/**
 * Generic Alert pop-up class to display, change 
 * and dismiss error messages.
 */
public class ErrorAlert
{
	private static final String ERROR_TITLE = "Error";

	private static final String NO_BUTTON = "NO";

	private static final String OK_BUTTON = "OK";

	private static final String RESET_BUTTON = "Reset";

	/**
	 * The dialog currently shown, or null after dismissal; replacing it always dismisses the old
	 * one first.
	 */
	private AlertDialog mAlertDialog;


	/**
	 * Helper method to create an alert dialog 
	 * box with the given context.
	 * 
	 * @param context, Activity Context.
	 * @param message, Error messages to display.
	 */
	private void createDialog(Context context, String message)
	{
		// Dismissing here keeps a second show call from stacking a new dialog over the old one.
		if (mAlertDialog != null)
		{
			mAlertDialog.dismiss();
			this.mAlertDialog = null;
		}

		mAlertDialog = new AlertDialog.Builder(context).create();
		mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		mAlertDialog.setTitle(ERROR_TITLE);
		mAlertDialog.setMessage(message);
		mAlertDialog.setCancelable(false);
		mAlertDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Cleanup any displayed alert dialog.
	 */
	public void dismissAlert()
	{
		if (mAlertDialog != null)
		{
			mAlertDialog.dismiss();
			this.mAlertDialog = null;
		}
	}
	
	/**
	 * Display a alert dialog with 'OK' button. Will be 
	 * dismissed on click of this button.
	 */
	public void showAlert(Context context, String message)
	{
		createDialog(context, message);
		mAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, OK_BUTTON, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which)
			{
				// The field may already be null after dismissAlert, so it is checked first.
				if (mAlertDialog != null)
				{
					mAlertDialog.dismiss();
					mAlertDialog = null;
				}

			}
		});
		mAlertDialog.show();
	}

	/**
	 * Display alert dialog with "Reset" and "No" buttons.
	 */
	public void showResetAlert(final Context context, String message, final Handler mHandler)
	{
		createDialog(context, message);
		mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, RESET_BUTTON, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which)
			{
				// Dismissed before the progress starts; the field is cleared only afterwards.
				mAlertDialog.dismiss();
				NotifyProgress mNotificationProgress = new NotifyProgress(context, "", 3);
				mNotificationProgress.start();
				mAlertDialog = null;

			}
		});

		mAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, NO_BUTTON, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which)
			{
				Message message;
				// A null Handler is allowed; No then only dismisses the dialog.
				if(mHandler != null)
				{
					message = new Message();
					message.what = 14;
					mHandler.sendMessage(message);
				}
				if (mAlertDialog != null)
				{
					mAlertDialog.dismiss();
					mAlertDialog = null;
				}
			}
		});
		mAlertDialog.show();
	}

	
}
