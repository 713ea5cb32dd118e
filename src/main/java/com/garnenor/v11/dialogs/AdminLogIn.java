/*
 * Dialog fragment that checks an admin user name and password against values read from
 * PreferenceStorage, which fall back to built-in defaults. It serves two hosts: normally a valid
 * entry asks ZSHomeLoaderActivity to open configuration, and before setup it also prefills the
 * fields; after homePressRequested(true) it runs inside ZSConfigurationActivity, hiding and later
 * re-showing that activity's background view. homePressRequested must be called before the view is
 * created, since onCreateView reads the flag. Cancel can finish the host and sets a flag read
 * through doNavigateToParentActivity.
 */
package com.garnenor.v11.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.app.ZSConfigurationActivity;
import com.garnenor.v11.homeloader.app.ZSHomeLoaderActivity;
import com.garnenor.v11.homeloader.content.ZSConstants;
import com.garnenor.v11.homeloader.utils.PreferenceStorage;
import com.garnenor.v11.webPages.LogEvents;

/**
 * Admin log-in dialog. Valid credentials open the configuration
 * activity.
 */
public class AdminLogIn extends DialogFragment implements ZSConstants
{
	private boolean isDialogVisible;

	private boolean isHomeButtonPressed;

	/**
	 * Expected user name, loaded in onCreateView and matched ignoring case.
	 */
	private String mUsername;
	
	/**
	 * Expected password, loaded in onCreateView and matched case-sensitively.
	 */
	private String mPassword;

	/** Flag set when the log-in is cancelled after a home button press. */
	private boolean navigateToParentActivity;

	@Override
	public void onCreate(Bundle savedBundleInstance)
	{
		isDialogVisible = false;
		setStyle(STYLE_NO_TITLE, R.style.dialog_light);
		super.onCreate(savedBundleInstance);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedBundleInstance)
	{
		View loginView = inflater.inflate(R.layout.credentialdialog, container,
				false);

		// Credentials are reread each time the view is created, so stored changes apply to the
		// next dialog.
		mUsername = (String) PreferenceStorage.retrieveData(
				getActivity(), "deviceUserName", "deviceadmin");
		
		mPassword = (String) PreferenceStorage.retrieveData(
				getActivity(), "devicePassword", "<DEFAULT_ADMIN_PASSWORD>");


		final EditText account = (EditText) loginView.findViewById(R.id.admin);
		final EditText password = (EditText) loginView
				.findViewById(R.id.password);
		
		boolean isSetupCompleted = (Boolean) PreferenceStorage.retrieveData(getActivity(), "SetUpConfigured",false);
		
		// Until SetUpConfigured is stored true, the fields are prefilled with the expected
		// credentials.
		if(!isSetupCompleted)
		{
			account.setText(mUsername);
			password.setText(mPassword);
		}
		else if (isHomeButtonPressed)
		{
			((ZSConfigurationActivity) getActivity()).hideBackgroundView();
		}
		
		
		Button submitButton = (Button) loginView.findViewById(R.id.submit);
		Button cancelLoginButton = (Button) loginView.findViewById(R.id.cancel);

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The home-press path is tried first and casts the host to
				// ZSConfigurationActivity; otherwise the host must be ZSHomeLoaderActivity. When
				// home was pressed and input is invalid, validation runs twice and logs the user
				// name twice.
				if (isHomeButtonPressed && isLogInValid(account, password))
				{
					((ZSConfigurationActivity) getActivity()).showBackgroundView();
					dismiss();
				} else if (isLogInValid(account, password))
					((ZSHomeLoaderActivity) getActivity()).startConfigActivity();
				else
					Toast.makeText(getActivity(), "Please enter valid credentials.", Toast.LENGTH_SHORT).show();

			}
		});
		
		isDialogVisible = true;

		cancelLoginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// The dialog closes first; the host is then finished only when setup is incomplete
				// or a home press is pending.
				AdminLogIn.this.dismiss();
				
				boolean isSetUpCompleted = (Boolean) PreferenceStorage.retrieveData(getActivity(), "SetUpConfigured", false);
				
				if( !isSetUpCompleted || isHomeButtonPressed)
				{
					getActivity().finish();
					// The flag is set after finish and only for the home-press case, so other
					// cancels leave it false.
					if (isHomeButtonPressed)
						navigateToParentActivity = true;
				}
			}
		});
		
		return loginView;
	}
	
	/** DialogFragment is its dialog's dismiss listener, so the flag clears here. */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		isDialogVisible = false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog =  super.onCreateDialog(savedInstanceState);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				Log.e("KEY PRESS", "Key Press: " + keyCode);
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					Log.e("KEY PRESS", "Key Press: IS BACK PRESS " + keyCode);
					result = true;
				}
				return result;
			}
		});
		
		return dialog;
	}

	public boolean isLogInValid(EditText account, EditText password)
	{
		boolean result = false;
		// Empty fields fail without logging; otherwise the entered user name is logged before
		// comparison.
		if (account.length() != 0 && password.length() != 0)
		{
			LogEvents.logAppExecution(getActivity(), "Username: " + account.getText());
			result = isSuperUserLogIn(account, password);
		}

		return result;
	}

	private boolean isSuperUserLogIn(EditText account, EditText password)
	{
		// E.g. a stored user name 'Admin' matches an entered 'admin', but the password must match
		// exactly.
		if (account.getText().toString().equalsIgnoreCase(mUsername)
						&& password.getText().toString().equals(mPassword))
			return true;

		return false;
	}

	public boolean isDialogVisible()
	{
		return isDialogVisible;
	}

	/**
	 * Lets callers override the visibility flag that onCreateView sets and onDismiss clears.
	 */
	public void setDialogVisible(boolean isDialogVisible)
	{
		this.isDialogVisible = isDialogVisible;
	}

	public void homePressRequested(boolean isHomePressed)
	{
		this.isHomeButtonPressed = isHomePressed;
	}

	/**
	 * Returns true if the cancel button was pressed 
	 * after a home button press.
	 * 
	 * @return true to navigate user to Last Activity.
	 * 
	 */
	public boolean doNavigateToParentActivity()
	{
		return navigateToParentActivity;
	}
}
