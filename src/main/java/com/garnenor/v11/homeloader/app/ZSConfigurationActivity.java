/*
 * Drives the setup screen where the device joins a Wi-Fi network, gets a device name, chooses
 * stylus input and stores admin credentials, then hands off to ZSHomeLoaderActivity. onCreate may
 * open the admin login dialog and then calls initWidget, which binds the views and routes every
 * button through one click listener. Wi-Fi broadcasts, the AddNetwork dialog and the background
 * connection task all report back as messages to mHandler, which swaps the connected and
 * disconnected layouts and shows toasts. onResume registers the receivers and onPause unregisters
 * them, so the two must stay paired. onPause may also post a sticky relaunch broadcast, and
 * onDestroy can kill the whole process.
 */
package com.garnenor.v11.homeloader.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garnenor.v11.dialogs.AddNetwork;
import com.garnenor.v11.dialogs.AdminLogIn;
import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.content.ZSConstants;
import com.garnenor.v11.homeloader.utils.EnableBackGroundNetwork;
import com.garnenor.v11.homeloader.utils.PreferenceStorage;
import com.garnenor.v11.homeloader.utils.WifiHelper;
import com.garnenor.v11.homeloader.utils.ZSLog;
import com.garnenor.v11.homeloader.utils.ZSUtils;
import com.garnenor.v11.homeloader.utils.ZSWifiAdmin;
import com.garnenor.v11.homeloader.utils.ZSWifiState;
import com.garnenor.v11.webPages.LogEvents;
import com.garnenor.v11.webPages.WebDocument;

/*
 * An Activity that displays the Wifi Connectivity status of the ZSHomeLoader.
 * Also , displays the SSID and status message when connectivity is succesfully established. 
 * */
public class ZSConfigurationActivity extends FragmentActivity implements
		ZSConstants, ZSConstants.Msg {

	/**
	 * Log tag passed to LogEvents when either dialog is opened.
	 */
	private static final String TAG = ZSConfigurationActivity.class
			.getSimpleName();
	private Button mSetUpCancelBtn;

	private Button mDisconnectBtn;
	private Button mConnectBtn;
	private Button mSubmitBtn;
	private Button mNetworkNotFoundBtn;
	private Button mTurnOnWifiBtn;
	private TextView mSsidTxv;
	private EditText mSsidPasswordEdt;
	private EditText mDeviceNameEdt;
	private Button mAddDeviceNameBtn;

	private ProgressDialog mConnectingDlg;
	private String mUsername;
	private String mPassword;
	private EditText mUserNameEditEdt;
	private EditText mPasswordEditEdt;

	private RelativeLayout mWifiConfigParentRlv;

	/**
	 * Set true by message 10 and by the disconnect button, and false by message 11 and the
	 * network-not-found button; while true, a connected message leaves the layouts unchanged.
	 */
	private boolean mIsConnectionAttempt;

	/**
	 * Created in initWidget and shared with the AddNetwork dialog and the background connection
	 * task; onDestroy stops its scan.
	 */
	private ZSWifiAdmin mWifiAdmin;

	private Spinner mNetworkSpinner;

	private LinearLayout mWifiConnectedLin;
	private LinearLayout mWifiDisconnectedLin;
	private CheckBox mShowPasswordChk;

	private TextView mStylusPresentText;
	private CheckBox mStylusChoice;
	private TextView mCurrentDeviceNameTxv;
	/**
	 * Blocking progress dialog shown for message 10 and dismissed and cleared for message 11.
	 */
	protected ProgressDialog mProgressDialog;
	/**
	 * Read from the "HomePress" intent extra; together with a completed setup it opens the admin
	 * dialog, and on submit it decides whether the process is killed on destroy.
	 */
	private boolean mIsInvokedAfterHomePress;

	/**
	 * Non-null while a background connection runs; createConnection starts a task only when this
	 * is null, and message 11 clears it.
	 */
	private EnableBackGroundNetwork enableBackGroundNetwork;

	/**
	 * Whether the process is killed when this activity is destroyed
	 */
	private boolean mIsToExitOnDestroy = false;

	/**
	 * Broadcast receiver for confirming the close of the socket
	 */
	private BroadcastReceiver mClientSocketCloseReceiver = new BroadcastReceiver() {

		// Clears the tab-setting flag and sets blockRelaunch before finishing, so the onPause that
		// follows does not post the relaunch broadcast.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				isTabSettingEnabled = false;
				blockRelaunch = true;
				ZSConfigurationActivity.this.finish();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

	};

	/**
	 * Set by submit, cancel and the socket-close receiver; once true, onPause no longer posts
	 * keepRunning.
	 */
	protected boolean blockRelaunch;

	/**
	 * Loaded from the "SetUpConfigured" preference; while false, submit and cancel pass
	 * SetUpConfigured=true to the home loader.
	 */
	private boolean mIsSetUpConfigured;

	/**
	 * Posted from onPause through mHandler; it sets isTabSettingEnabled and sends the status
	 * broadcast.
	 */
	Runnable keepRunning = new Runnable() {
		@Override
		public void run() {
			Log.e("", "<<<<<<com.ambir.NotifyHomeloaderStatus>>>>>");
			Intent notifyHomeloaderStatus = new Intent();
			notifyHomeloaderStatus
					.setAction("com.garnenor.v11.NotifyHomeloaderStatus");
			isTabSettingEnabled = true;
			// Sent sticky, so a receiver registered later still gets the last status.
			// isTabSettingEnabled is set to true just before it.
			sendStickyBroadcast(notifyHomeloaderStatus);
		}
	};

	/**
	 * Static, so it is shared with other classes in the process; set true only in keepRunning and
	 * reset by doSubmit and the socket-close receiver.
	 */
	public static boolean isTabSettingEnabled = false;

	/**
	 * The most recent AddNetwork dialog; isConnectionBeingAttempted asks it whether its connection
	 * dialog is showing.
	 */
	private AddNetwork dialogFragment;

	/**
	 * Exists only when the screen was opened after a home press with setup done; onPause considers
	 * relaunching only in that case.
	 */
	private AdminLogIn adminDialogFragment;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Custom title must be requested before setContentView, and setFeatureInt can only follow
		// it; Android rejects a feature request made after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.configuration_new);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitle);

		sendBroadcast(new Intent("com.android.action.DISPLAY_BAR"));
		mIsInvokedAfterHomePress = getIntent().getBooleanExtra("HomePress",
				false);
		// Find out if we need to display setup wizard
		mIsSetUpConfigured = (Boolean) PreferenceStorage.retrieveData(this,
				"SetUpConfigured", false);
		// The admin dialog is queued before the widgets are bound, and only for a home-press
		// launch of an already configured device.
		if (mIsInvokedAfterHomePress && mIsSetUpConfigured) {
			displayAdminDialog();
		}
		initWidget();
	}

	/**
	 * INVISIBLE keeps the scroll child's space in the layout, so showBackgroundView restores it
	 * without a relayout.
	 */
	public void hideBackgroundView() {
		findViewById(R.id.scrollChild).setVisibility(View.INVISIBLE);

	}

	public void showBackgroundView() {
		findViewById(R.id.scrollChild).setVisibility(View.VISIBLE);

	}

	/**
	 * Initialize all the view widgets
	 */
	private void initWidget() {
		// mWifiManager is assigned here and onResume dereferences it, so initWidget must run in
		// onCreate before the first onResume.
		mWifiAdmin = new ZSWifiAdmin(this);
		mWifiAdmin.startScan();
		mWifiConfigParentRlv = (RelativeLayout) findViewById(R.id.parent_wifi_config);
		mTurnOnWifiBtn = (Button) findViewById(R.id.turn_on_wifi);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mNetworkNotFoundBtn = (Button) findViewById(R.id.network_notfound);
		mConnectBtn = (Button) findViewById(R.id.login_testnetwork);
		mDisconnectBtn = (Button) findViewById(R.id.btn_disconnect_wifi);
		mSubmitBtn = (Button) findViewById(R.id.login_submit);
		mSsidPasswordEdt = (EditText) findViewById(R.id.login_psd);
		mUserNameEditEdt = (EditText) findViewById(R.id.login_usrname);
		mPasswordEditEdt = (EditText) findViewById(R.id.login_password);
		mShowPasswordChk = (CheckBox) findViewById(R.id.showPassword);

		mStylusPresentText = (TextView) findViewById(R.id.device_config_stylusPresence);
		// The stylus checkbox is enabled only when a stylus input device exists.
		boolean isStylusPresent = detectStylus();
		int stylusTextRes = isStylusPresent ? R.string.config_inputChoice_stylusPresent
				: R.string.config_inputChoice_stylusAbsent;
		mStylusPresentText.setText(stylusTextRes);

		mStylusChoice = (CheckBox) findViewById(R.id.stylusChoice);
		mStylusChoice.setEnabled(isStylusPresent);

		Object stylusUseInfo = PreferenceStorage.retrieveData(this,
				"useStylus", null);
		// A stored "useStylus" value overrides the default only when a stylus is present; with no
		// stylus the box is unchecked and disabled whatever was stored.
		if (isStylusPresent && (stylusUseInfo != null))
			isStylusPresent = (Boolean) stylusUseInfo;
		mStylusChoice.setChecked(isStylusPresent);

		mWifiDisconnectedLin = (LinearLayout) findViewById(R.id.wifi_connect_layout);
		mWifiConnectedLin = (LinearLayout) findViewById(R.id.wifi_connected_layout);
		mSsidTxv = (TextView) findViewById(R.id.wifi_ssid);

		// Device name
		mAddDeviceNameBtn = (Button) findViewById(R.id.device_name_submit);
		mDeviceNameEdt = (EditText) findViewById(R.id.device_name);
		mCurrentDeviceNameTxv = (TextView) findViewById(R.id.current_device_name);
		String deviceName = ZSUtils.findDeviceName(this);
		// Only the text before the "<UID>" marker is shown; for example "Tablet<UID>42" displays
		// as "Tablet". Passing false means this initial display is not written back to
		// preferences.
		int splitIndex = deviceName.indexOf("<UID>");
		if (splitIndex != -1)
			deviceName = deviceName.substring(0, splitIndex);

		setDeviceName(this, deviceName, false);
		mAddDeviceNameBtn.setOnClickListener(clicklistener);

		mSetUpCancelBtn = (Button) findViewById(R.id.login_cancel);
		mConnectBtn.setOnClickListener(clicklistener);
		mDisconnectBtn.setOnClickListener(clicklistener);
		mSubmitBtn.setOnClickListener(clicklistener);
		mNetworkNotFoundBtn.setOnClickListener(clicklistener);
		mTurnOnWifiBtn.setOnClickListener(clicklistener);
		mSetUpCancelBtn.setOnClickListener(clicklistener);

		mShowPasswordChk
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Switching between visible and masked password input keeps the text;
						// setSelection then puts the cursor back at the end.
						if (isChecked) {
							mSsidPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						} else {
							mSsidPasswordEdt.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}

						mSsidPasswordEdt
								.setSelection(mSsidPasswordEdt.length());

					}
				});

		mNetworkSpinner = (Spinner) findViewById(R.id.networkName);
		// The spinner lists the names from mWifiAdmin's scan, and the same adapter instance is
		// handed back to mWifiAdmin so both work on one list.
		ArrayAdapter<String> scanResultsAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item,
				mWifiAdmin.getScannedNetworks());
		scanResultsAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mNetworkSpinner.setAdapter(scanResultsAdapter);
		mNetworkSpinner.setPrompt("Available Networks");

		mWifiAdmin.setNetworksAdapter(scanResultsAdapter);
		// The credential fields are prefilled from the keys that doSubmit writes, with fixed
		// defaults used when nothing has been saved yet.
		String storedUserName = (String) PreferenceStorage.retrieveData(this,
				"deviceUserName", "admin");
		String storedPassword = (String) PreferenceStorage.retrieveData(this,
				"devicePassword", "DEFAULT_PASSWORD_PLACEHOLDER");
		mUserNameEditEdt.setText(storedUserName);
		mPasswordEditEdt.setText(storedPassword);
	}

	/**
	 * OnClick Listener for all the button.
	 */
	private OnClickListener clicklistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.turn_on_wifi:
				// Wi-Fi is switched on off the UI thread; the layout changes only when the
				// WIFI_STATE_ENABLED broadcast reaches handleWifiStateChange.
				new WifiEnableTask().execute();
				break;
			case R.id.network_notfound:
				mIsConnectionAttempt = false;
				displayDialog();
				break;
			case R.id.btn_disconnect_wifi:
				// The flag is raised before disabling, so the connected messages that may still
				// arrive do not switch the layout back to connected.
				mIsConnectionAttempt = true;
				disconnectWifi();
				break;
			case R.id.login_testnetwork:
				// When Wi-Fi is off, this press only enables it, and the user has to press connect
				// again.
				if (mWifiManager.isWifiEnabled()) {
					createConnection();
				} else {
					new WifiEnableTask().execute();
				}
				break;
			case R.id.login_submit:
				// blockRelaunch is set before validation, so even a rejected submit stops onPause
				// from posting the relaunch broadcast.
				blockRelaunch = true;
				if (doSubmit())
					navigateToParentActivity();
				break;
			case R.id.login_cancel:
				// Cancel never kills the process, opens the home loader only during first-time
				// setup, and always finishes this screen.
				mIsToExitOnDestroy = false;
				blockRelaunch = true;
				if (!mIsSetUpConfigured) {
					Intent intent = new Intent();
					intent.putExtra("SetUpConfigured", true);
					intent.setClassName(getApplicationContext(),
							ZSHomeLoaderActivity.class.getName());
					startActivity(intent);
				}
				finish();
				break;
			case R.id.device_name_submit:
				// The button's label selects the mode: "Change" reveals the edit box and relabels
				// it "Submit", while "Submit" saves the name, and setDeviceName sets the label
				// back to "Change". A name made only of spaces is rejected with a toast.
				if (mAddDeviceNameBtn.getText().toString()
						.equalsIgnoreCase("Change")) {
					mCurrentDeviceNameTxv.setVisibility(View.GONE);
					mDeviceNameEdt.setVisibility(View.VISIBLE);
					mAddDeviceNameBtn.setText("Submit");
				} else {
					if (mDeviceNameEdt.length() > 0
							&& mDeviceNameEdt.getEditableText().toString()
									.trim().length() > 0) {
						setDeviceName(ZSConfigurationActivity.this,
								mDeviceNameEdt.getText().toString(), true);
					} else
						Toast.makeText(ZSConfigurationActivity.this,
								"Set a valid device name.", Toast.LENGTH_SHORT)
								.show();
				}
				break;
			}
		}

	};

	/**
	 * Overridden method on click on Android BACK button
	 */
	@Override
	public void onBackPressed() {
		/*
		 * The BACK button is ignored on this screen
		 */
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// The Wi-Fi state is checked on every resume because the radio may have been switched off
		// while the screen was in the background.
		if (!mWifiManager.isWifiEnabled()) {
			mTurnOnWifiBtn.setVisibility(View.VISIBLE);
			mWifiConfigParentRlv.setVisibility(View.GONE);
		}
		IntentFilter filter;
		filter = new IntentFilter("com.garnenor.v11.homeloader.app.restartGarnenorHomeloader");
		// Both receivers are registered here and unregistered in onPause; moving one side without
		// the other leaks a receiver or makes the unregister call throw.
		registerReceiver(mClientSocketCloseReceiver, filter);

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		registerReceiver(mWifiConnectReceiver, mIntentFilter);

		// Start a wifi scan
		mWifiManager.startScan();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		// The stylus choice is saved on every pause, so it survives even when the user never
		// submits.
		PreferenceStorage.persistData(this, "useStylus",
				mStylusChoice.isChecked());
		unregisterReceiver(mWifiConnectReceiver);
		unregisterReceiver(mClientSocketCloseReceiver);
		// The relaunch broadcast goes out only when setup is done, an admin dialog exists, that
		// dialog did not navigate away and nothing has set blockRelaunch; it is posted with a 1 ms
		// delay rather than sent directly.
		if (mIsSetUpConfigured && adminDialogFragment != null
				&& !adminDialogFragment.doNavigateToParentActivity()
				&& !blockRelaunch) {

			mHandler.postDelayed(keepRunning, 1);
		}

	}

	/**
	 * Validates the entered username and password and stores them.
	 * 
	 * @return true , if wifi is connected and both username and password are
	 *         filled in.
	 */
	public boolean doSubmit() {

		// Checks run in order (network first, then username, then password), and only the first
		// failure is sent to mHandler as message 6 with a string id in arg1. Whitespace-only input
		// counts as empty, and credentials are saved only when every check passes.
		boolean isValidated = false;

		Message msg = new Message();
		isTabSettingEnabled = false;
		msg.what = 6;
		if (!isWifiConnected()) {
			msg.arg1 = R.string.msg_network_tips;
			mHandler.sendMessage(msg);
		} else {
			mUsername = mUserNameEditEdt.getText().toString();
			mPassword = mPasswordEditEdt.getText().toString();
			if (TextUtils.isEmpty(mUsername.trim())) {
				msg.arg1 = R.string.msg_username_tips;
				mHandler.sendMessage(msg);
			} else if (TextUtils.isEmpty(mPassword.trim())) {
				msg.arg1 = R.string.msg_password_tips;
				mHandler.sendMessage(msg);
			} else {
				PreferenceStorage.persistData(this, "deviceUserName",
						mUsername);
				PreferenceStorage.persistData(this, "devicePassword",
						mPassword);

				isValidated = true;
			}
		}

		return isValidated;

	}

	private void navigateToParentActivity() {
		// The process is marked for a kill in onDestroy only when the screen was launched by a
		// home press.
		mIsToExitOnDestroy = mIsInvokedAfterHomePress;
		Intent intent = new Intent();
		if (!mIsSetUpConfigured) {
			intent.putExtra("SetUpConfigured", true);
		}
		intent.setClassName(getApplicationContext(),
				ZSHomeLoaderActivity.class.getName());
		startActivity(intent);
		finish();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The scan is stopped before the optional kill; when the process is killed, the web
		// document files are deleted first.
		mWifiAdmin.stopScan();
		if (mIsToExitOnDestroy) {
			WebDocument.deleteAllFiles(this);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only dialog id 2 builds a dialog (an indeterminate connecting spinner); any other id
		// returns null.
		Dialog dialog = null;

		switch (id) {
		case 2:
			dialog = ProgressDialog.show(this, "",
					getString(R.string.msg_wifi_connecting), true);
			break;

		default:
			break;
		}
		return dialog;
	}

	/**
	 * Connect to scanned wifi
	 * 
	 * @param ssid
	 *            SSID of the scanned network
	 * @param password
	 *            {@link String} object
	 * @return {@link Boolean} object
	 */
	private Boolean connectScannedWifi(String ssid, String password) {
		// An IllegalAccessException from validation is logged, and the method then returns false.
		Boolean result = false;
		try {
			result = WifiHelper.validateConnection(
					mWifiAdmin.getScanInfo(ssid), password, this);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Empty input gives "", and a string already wrapped in double quotes is returned unchanged;
	 * for example MyNet becomes "MyNet". A lone quote character also counts as wrapped, because
	 * its first and last characters are the same.
	 */
	public static String convertToQuotedString(String string) {
		if (TextUtils.isEmpty(string)) {
			return "";
		}

		final int lastPos = string.length() - 1;
		if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
			return string;
		}

		return "\"" + string + "\"";
	}

	/**
	 * return true if it is a hex string
	 * 
	 * @param key
	 * @return
	 */
	private static boolean isHex(String key) {
		// Scans from the end and fails on the first non-hex character; an empty string returns
		// true.
		for (int i = key.length() - 1; i >= 0; i--) {
			char c = key.charAt(i);
			if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a'
					&& c <= 'f')) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Handles the wifi state messages posted by the receivers, dialogs and
	 * background connection task.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message inputMsg) {
			switch (inputMsg.what) {
			case 6:
				// Wifi connection state
				System.out.println("=========1===========" + inputMsg.arg1);
				// Each what-6 message first closes the connecting dialog if it is showing.
				if (mConnectingDlg != null && mConnectingDlg.isShowing()) {
					mConnectingDlg.dismiss();
				}

				if (inputMsg.arg1 == R.string.status_connected) {
					Log.e("ERROR",
							"Message: CONNECTED " + isConnectionBeingAttempted());
					// During an attempt the connected message is ignored; otherwise the connected
					// layout shows the current SSID and the typed password is cleared.
					if (!isConnectionBeingAttempted()) {
						mWifiDisconnectedLin.setVisibility(View.GONE);
						mWifiConnectedLin.setVisibility(View.VISIBLE);
						WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
						String ssidString = String
								.format(getString(R.string.config_wifi_title_connected),
										wifiInfo.getSSID());
						mSsidTxv.setText(ssidString);
						mSsidPasswordEdt.setText(null);
					}
				} else if (inputMsg.arg1 == R.string.msg_username_tips
						|| inputMsg.arg1 == R.string.msg_network_tips) {
					Toast.makeText(
							ZSConfigurationActivity.this,
							getResources().getString(
									inputMsg.arg1),
							Toast.LENGTH_SHORT).show();
				} else if (inputMsg.arg1 == R.string.msg_password_tips) {
					Toast.makeText(
							ZSConfigurationActivity.this,
							getResources().getString(
									R.string.msg_password_tips),
							Toast.LENGTH_SHORT).show();
				} else if (inputMsg.arg1 == R.string.failed_to_connect) {
					// A failure toast appears only while the disconnected form is on screen and a
					// password has been typed.
					if (mWifiDisconnectedLin != null
							&& mWifiDisconnectedLin.isShown()
							&& mSsidPasswordEdt.length() > 0) {
						Toast.makeText(ZSConfigurationActivity.this,
								"Connection Failed ... Try again !",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Any other status id, such as wifi_enable_failed from handleWifiStateChange,
					// falls through to the disconnected layout.
					mWifiDisconnectedLin.setVisibility(View.VISIBLE);
					mWifiConnectedLin.setVisibility(View.GONE);
				}
				break;
			case 10:
				// Connection attempt started
				mIsConnectionAttempt = true;
				// The dialog cannot be cancelled, so the screen stays blocked until message 11
				// arrives.
				mProgressDialog = new ProgressDialog(
						ZSConfigurationActivity.this);
				mProgressDialog.setMessage(getResources().getString(
						R.string.msg_wifi_connecting));
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
				break;
			case 11:
				// Connection attempt finished
				mIsConnectionAttempt = false;
				// Clearing the task reference lets the next connect press start a new background
				// connection.
				enableBackGroundNetwork = null;
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * BroadcastReceiver for wifi network, state and supplicant changes
	 */
	private BroadcastReceiver mWifiConnectReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				// The detailed network state is passed to ZSWifiState together with mHandler.
				NetworkInfo info = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				ZSWifiState.checkStatus(mHandler, info.getDetailedState());
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int mWifiState = intent.getIntExtra(
						WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				handleWifiStateChange(mWifiState);
			}
			/*
			 * Report a failed connection when the supplicant signals an
			 * authentication error
			 */
			else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				// The error extra defaults to -1 when it is absent, so only an explicit
				// authentication error produces a failed_to_connect message.
				int cause = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				if(cause == WifiManager.ERROR_AUTHENTICATING && mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(
							6,
							R.string.failed_to_connect, 0));
				}
			}
		}

	};
	private WifiManager mWifiManager;

	/**
	 * @param v
	 *            {@link View} object
	 */
	public void callAllApps(View v) {
		startActivity(new Intent(this, ZSApplicationsListActivity.class));
	}

	/**
	 * Turns Wi-Fi on through mWifiAdmin on a background thread; it returns no result, and the UI
	 * follows the Wi-Fi state broadcasts instead.
	 */
	private class WifiEnableTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			mWifiAdmin.openWifi();
			return null;
		}

	}

	/**
	 * Shows its own progress dialog on the UI thread in onPreExecute and dismisses it in
	 * onPostExecute, running the connection in between.
	 */
	private class WiFiConnectTask extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog mProgressDialog;

		@Override
		protected Boolean doInBackground(String... params) {
			return connectScannedWifi(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismiss the Dialog
			mProgressDialog.dismiss();
			mProgressDialog = null;
			if (result) {
			} else {
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(ZSConfigurationActivity.this);
			mProgressDialog.setMessage(getResources().getString(
					R.string.msg_wifi_connecting));
			mProgressDialog.show();
			super.onPreExecute();
		}

	}

	public boolean isWifiConnected() {
		// Checks the active default network whatever its transport type, not only the Wi-Fi
		// interface.
		ConnectivityManager connManager = (ConnectivityManager) getApplicationContext()
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getActiveNetworkInfo();

		if (mWifi != null && mWifi.isConnected()) {
			ZSLog.d(ZSHomeLoaderActivity.class.getSimpleName(),
					"=====> connected");
			return true;
		} else {
			ZSLog.d(ZSHomeLoaderActivity.class.getSimpleName(),
					"=====> disconnected");
			return false;
		}
	}

	/**
	 * Accepts only hex strings of 10, 26 or 58 characters; for example "0123456789" passes, while
	 * a 10-character key containing 'G' fails in isHex.
	 */
	public static boolean isHexWepKey(String wepKey) {
		final int len = wepKey.length();

		// Hex key lengths for WEP-40, WEP-104 and 232-bit WEP
		if (len != 10 && len != 26 && len != 58) {
			return false;
		}

		return isHex(wepKey);
	}

	/**
	 * to handle wifi State Change
	 * 
	 * @param state
	 */
	private void handleWifiStateChange(int state) {
		// On ENABLED it starts a scan unless one already started and shows the config form. On
		// DISABLED it resets the scan flag, posts wifi_enable_failed (which shows the disconnected
		// layout) and shows the turn-on button. The transitional states do nothing.
		switch (state) {
		case WifiManager.WIFI_STATE_ENABLING:
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			// Start the scan
			if (mWifiAdmin != null && !mWifiAdmin.getScanSuccessfullyStarted()) {
				mWifiAdmin.startScan();
			}
			if (mTurnOnWifiBtn != null && mWifiConfigParentRlv != null) {
				mTurnOnWifiBtn.setVisibility(View.GONE);
				mWifiConfigParentRlv.setVisibility(View.VISIBLE);
			}
			break;
		case WifiManager.WIFI_STATE_DISABLING:
			break;
		case WifiManager.WIFI_STATE_DISABLED:
			if (mWifiAdmin != null) {
				mWifiAdmin.setScanSuccessfullyStarted(false);
			}
			mHandler.sendMessage(mHandler.obtainMessage(6,
					R.string.wifi_enable_failed, -1));
			if (mTurnOnWifiBtn != null && mWifiConfigParentRlv != null) {
				mTurnOnWifiBtn.setVisibility(View.VISIBLE);
				mWifiConfigParentRlv.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Create a Secured connection based on the password
	 */
	private void createConnection() {
		// An empty password field stops the attempt with a toast; otherwise the selected SSID and
		// the typed password go to a new background task, and repeat presses are ignored while one
		// is running.
		if (mSsidPasswordEdt == null || mSsidPasswordEdt.length() == 0) {
			Toast.makeText(this, "Please enter the password.",
					Toast.LENGTH_SHORT).show();
		} else {
			String ssid = (String) mNetworkSpinner.getSelectedItem();
			String _ssid = mSsidPasswordEdt.getText().toString();

			LogEvents.logAppExecution(this,
					"Connecting To Wifi: " + ssid);

			if (enableBackGroundNetwork == null && mWifiAdmin != null
					&& mHandler != null) {
				enableBackGroundNetwork = new EnableBackGroundNetwork(this,
						mWifiAdmin, mHandler);

				enableBackGroundNetwork.execute(ssid, _ssid);

			}
		}
	}

	private boolean isConnectionBeingAttempted() {
		// An attempt counts as running if the flag is set or the AddNetwork dialog reports that
		// its connection dialog is visible.
		return mIsConnectionAttempt
				|| (dialogFragment != null && dialogFragment
						.isConnectionDialogVisible());

	}

	/**
	 * Disconnect Wifi.
	 */
	private void disconnectWifi() {
		// Disables only the current network's configuration; the Wi-Fi radio stays on.
		mWifiManager
				.disableNetwork(mWifiManager.getConnectionInfo().getNetworkId());
	}

	/**
	 * Display the Wifi Credentials Dialog to the User
	 */
	private void displayDialog() {

		LogEvents.e(TAG, "DISPLAY DIALOG");

		// Both dialogs use the tag "dialog", so opening one removes whichever is showing, and the
		// transaction is added to the back stack.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		dialogFragment = new AddNetwork();
		// The dialog gets the same admin and handler, so its results arrive as the same messages
		// as this screen's own attempts.
		dialogFragment.setWifiAdmin(mWifiAdmin);
		dialogFragment.setUIHandler(mHandler);
		dialogFragment.show(ft, "dialog");
	}
	private void displayAdminDialog() {

		LogEvents.e(TAG, "DISPLAY DIALOG");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		adminDialogFragment = new AdminLogIn();
		adminDialogFragment.homePressRequested(true);
		adminDialogFragment.show(ft, "dialog");
	}
	

	public void onNetworkAdded() {
		// Starts a fresh scan through mWifiAdmin.
		mWifiAdmin.startScan();
	}

	/**
	 * Assign the device name
	 */
	public void setDeviceName(Context context, String deviceName,
			boolean isChanged) {

		// The name is persisted only when isChanged is true; in every case it is shown in quotes
		// and the widget returns to view mode.
		if (isChanged)
			PreferenceStorage.persistData(context,
					"DeviceName", deviceName);

		mCurrentDeviceNameTxv.setText("\"" + deviceName + "\"");

		mAddDeviceNameBtn.setText("Change");
		mDeviceNameEdt.setVisibility(View.GONE);
		mCurrentDeviceNameTxv.setVisibility(View.VISIBLE);

	}

	public boolean detectStylus() {

		// Returns true at the first input device whose source flags include all the SOURCE_STYLUS
		// bits, and false when no device matches or no ids are returned.
		int[] deviceIds = InputDevice.getDeviceIds();
		if (deviceIds != null) {
			for (int i = 0; i < deviceIds.length; i++) {
				InputDevice dev = InputDevice.getDevice(deviceIds[i]);

				// check if SOURCE_STYLUS flag is available
				if ((dev.getSources() & InputDevice.SOURCE_STYLUS) == InputDevice.SOURCE_STYLUS) {
					return true;
				}
			}
		}
		return false;
	}

}
