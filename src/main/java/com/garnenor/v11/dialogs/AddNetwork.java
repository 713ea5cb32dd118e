/*
 * Dialog fragment for adding a wifi network by SSID and security type and, when that SSID is in
 * scan range, connecting to it with a password. Add saves the network through WifiHelper and
 * either reveals the password controls or dismisses; Connect starts an EnableBackGroundNetwork
 * task, which reports back through notifyNetworkCreation. The ZSWifiAdmin and Handler given by
 * setWifiAdmin and setUIHandler are handed to that task, and without a ZSWifiAdmin the range check
 * fails so Add always dismisses. A flag tracks visibility from view creation until dismissal.
 */
package com.garnenor.v11.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.app.ZSConfigurationActivity;
import com.garnenor.v11.homeloader.utils.EnableBackGroundNetwork;
import com.garnenor.v11.homeloader.utils.WifiHelper;
import com.garnenor.v11.homeloader.utils.ZSWifiAdmin;

/**
 * Tap Add button to add a network. Network SSID and Security type can be setup
 * here. If the added network is in range, a Password can be entered to connect.
 */

public class AddNetwork extends DialogFragment implements View.OnClickListener, EnableBackGroundNetwork.NetworkCreateListener
{
	// **************** INSTANCE VARIABLES
	private boolean isConnectionDialogVisible;

	private Spinner mWifiCipherSpinner;

	private Button mAddBtn;

	private Button mCancelBtn;

	private Button mConnectBtn;

	private EditText mSsidEdt;

	private EditText mPasswordEdt;

	private TextView mPasswordTxv;

	private CheckBox mShowPasswordChk;
	
	/**
	 * Non-null while a connect task runs, so repeated Connect taps start no second task; cleared
	 * in notifyNetworkCreation.
	 */
	private EnableBackGroundNetwork enableBackGroundNetwork;
	
	private ZSWifiAdmin mZSWifiAdmin;
	
	private Handler mHandler;
	
	public void setWifiAdmin(ZSWifiAdmin zsWifiAdmin)
	{
		mZSWifiAdmin = zsWifiAdmin;
	}
	
	public void setUIHandler(Handler handler)
	{
		mHandler = handler;
	}
	
	@Override
	public void onCreate(Bundle savedBundleInstance)
	{
		isConnectionDialogVisible = false;
		// The untitled light style applies because it is set before onCreateDialog builds the
		// dialog.
		setStyle(STYLE_NO_TITLE, R.style.dialog_light);
		super.onCreate(savedBundleInstance);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedBundleInstance)
	{
		// Visibility is counted from view creation, not from the dialog actually appearing on
		// screen.
		isConnectionDialogVisible = true;
		
		View addNetworkDialogView = inflater.inflate(R.layout.addnetworkdialog, container, false);

		mPasswordEdt = (EditText) addNetworkDialogView.findViewById(R.id.addNetwork_edt_password);
		mPasswordTxv = (TextView)addNetworkDialogView.findViewById(R.id.addNetwork_txv_password);
		mSsidEdt = (EditText) addNetworkDialogView.findViewById(R.id.addNetwork_edt_networkSsid);
		mShowPasswordChk = (CheckBox) addNetworkDialogView.findViewById(R.id.addNetwork_chk_showPassword);

		mShowPasswordChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
					mPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				else
					mPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

				// Changing the input type moves the cursor, so it is put back at the end of the
				// password.
				mPasswordEdt.setSelection(mPasswordEdt.length());
			}
		});
		mWifiCipherSpinner = (Spinner) addNetworkDialogView.findViewById(R.id.addNetwork_spinner_security);
		mCancelBtn = (Button) addNetworkDialogView.findViewById(R.id.addNetwork_btn_cancel);
		mAddBtn = (Button) addNetworkDialogView.findViewById(R.id.addNetwork_btn_add);
		mConnectBtn = (Button) addNetworkDialogView.findViewById(R.id.addNetwork_btn_connect);

		mCancelBtn.setOnClickListener(this);
		mAddBtn.setOnClickListener(this);
		mConnectBtn.setOnClickListener(this);

		// Spinner items come from R.array.security; the selected string is passed to WifiHelper as
		// the security type.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.security, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mWifiCipherSpinner.setAdapter(adapter);


		return addNetworkDialogView;
	}
	
	/** DialogFragment is its dialog's dismiss listener, so the flag clears here. */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		isConnectionDialogVisible = false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Neither back nor an outside touch cancels, so the dialog closes only through its own
		// buttons or a successful connection.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener( new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				Log.e("KEY PRESS", "Key Press: " + keyCode);
				boolean result = false;
				// Back is consumed by returning true; other keys return false and get default
				// handling.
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

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onClick(View btnView)
	{
	/*
	 * If OnClickListener is for Add button, then add the network. If the network SSID is in the current scan range then show the password fields to connect
	 */
	if (btnView == mAddBtn)
	{
		// The SSID needs a non-blank character; e.g. three spaces has length 3 but trims to 0 and
		// shows the invalid-SSID toast.
		if (mSsidEdt.length() > 0 && mSsidEdt.getText().toString().trim().length() > 0)
		{
			// The untrimmed SSID is saved with no password yet, and a ZSConfigurationActivity host
			// is then told through onNetworkAdded.
			WifiHelper.addNetwork(mSsidEdt.getText().toString(), (String) mWifiCipherSpinner.getSelectedItem(), null, getActivity());
			if (getActivity() instanceof ZSConfigurationActivity)
				((ZSConfigurationActivity) getActivity()).onNetworkAdded();

			// With a null ZSWifiAdmin the range check is skipped and the not-in-range branch runs,
			// dismissing the dialog.
			if (mZSWifiAdmin != null &&  mZSWifiAdmin.isSsidInRange(mSsidEdt.getText().toString()))
			{
				// Swaps Add for Connect and shows the password controls, moving the same dialog to
				// its connect step.
				mAddBtn.setVisibility(View.GONE);
				mConnectBtn.setVisibility(View.VISIBLE);
				mPasswordTxv.setVisibility(View.VISIBLE);
				mPasswordEdt.setVisibility(View.VISIBLE);
				mShowPasswordChk.setVisibility(View.VISIBLE);
			} 
			else
			{
				// Let the user know the added network is not in range
				Toast.makeText(getActivity(), "Added network not in Range!", Toast.LENGTH_SHORT).show();
				dismiss();	
			}
		} else
		{
			Toast.makeText(getActivity(), "Add a valid network SSID.", Toast.LENGTH_SHORT).show();
		}
	} else if (btnView == mCancelBtn)
	{
		dismiss();
	} 
	else if (btnView == mConnectBtn)
	{
		// Connect is ignored when the password is empty or a task is already running.
		if (mPasswordEdt.length() > 0 && enableBackGroundNetwork == null)
		{
			enableBackGroundNetwork = new EnableBackGroundNetwork(getActivity(), mZSWifiAdmin, mHandler);
			// Parameters are SSID then password, both exactly as typed.
			enableBackGroundNetwork.execute(mSsidEdt.getText().toString(), mPasswordEdt.getText().toString());
		}
	}

}
	
	public boolean isConnectionDialogVisible()
	{
		return isConnectionDialogVisible;
	}

	@Override
	public void notifyNetworkCreation(boolean isNetworkConnectionSuccessful)
	{
		// Cleared whether or not the attempt succeeded, so Connect can retry after a failure; only
		// success closes the dialog.
		enableBackGroundNetwork = null;
		
		if (isNetworkConnectionSuccessful)
			dismiss();
	}

	
}
