/*
 * Drives the app's start screen: it shows server and transfer status in one text line, binds the
 * Chap service, and hands downloaded data to the form view activity. A stored "SetUpConfigured"
 * flag gates most behaviour. Until it is true, broadcast registration is skipped, status text is
 * never written, and the admin login fragment is shown on every resume. Timers, service callbacks
 * and the broadcast listener post integer-coded messages to mHandler, which does the UI work on
 * the main thread. A login dialog, opened by the camera key or a broadcast, gates the
 * configuration activity. Loading state is not stored here; it is derived from the uploader and
 * the shared download flag.
 */
package com.garnenor.v11.homeloader.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnenor.v11.alarmmanager.AlarmManagerHelper;
import com.garnenor.v11.broadcastReceivers.HomeLoaderBroadcastListener;
import com.garnenor.v11.broadcastReceivers.HomeLoaderBroadcastReceivers;
import com.garnenor.v11.dialogs.AdminLogIn;
import com.garnenor.v11.dialogs.ErrorAlert;
import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.content.ZSConstants;
import com.garnenor.v11.homeloader.utils.PreferenceStorage;
import com.garnenor.v11.homeloader.utils.ZSLog;
import com.garnenor.v11.homeloader.utils.ZSUtils;
import com.garnenor.v11.pcdetect.DeviceRecognitionManager;
import com.garnenor.v11.progress.HtmlPageDownload;
import com.garnenor.v11.signing.data.CurrentScreenData;
import com.garnenor.v11.tablet.ChapServiceStartup;
import com.garnenor.v11.webPages.LogEvents;
import com.garnenor.v11.webPages.WebDocument;
import com.garnenor.v11.webPages.ZSUncaughtExceptionHandler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the HomeLoaderBroadcastListener given to HomeLoaderBroadcastReceivers, so download,
 * upload, relaunch and network-loss callbacks land here. getActivityHandler exposes mHandler so
 * other components can post the same message codes.
 */
public class ZSHomeLoaderActivity extends FragmentActivity implements ZSConstants, ZSConstants.Msg, HomeLoaderBroadcastListener, View.OnClickListener {

	private static final String TAG = ZSHomeLoaderActivity.class.getSimpleName();
	/**
	 * Shared delay in milliseconds for both the tip-hiding timer and the delayed login check.
	 */
	private static final int HIDE_DELAY = 2000;
	private ChapServiceStartup mChapServiceStartup;
	private Animation mShowAnimation, mHideAnimation;
	/**
	 * Holds the "td_first_boot" system setting as read by initWidget. -1 means a first boot: the
	 * login task then opens the dialog instead of showing a tip, and startConfigActivity writes 0.
	 */
	private int mShowLogin = -1;
	private Timer mShowLoginTimer, mTimer;
	private TimerTask mShowLoginTask, mTimerTask;
	private TextView mTvMsg, chapServerState;
	private HomeLoaderBroadcastReceivers mBroadCastReceivers;
	private WifiManager mWifiManager;
	private ErrorAlert mErrorAlert;
	private ImageView mloadingImg, mAdminSettings;
	private AnimationDrawable loadingAnimation;
	private SignatureDataUploader mSignatureDataUploader;
	/**
	 * isServiceConnected is set only by mServiceConnection and read by alertAppState state 9.
	 * isHelpScreenOn stops onResume from hiding a help overlay that is still waiting for OK.
	 */
	private boolean isServiceConnected, isHelpScreenOn;
	private WifiManager.MulticastLock multicastLock;
	private WebView mWebView;
	private RelativeLayout mHelpScreenRlv;
	private AdminLogIn dialogFragment;
	/**
	 * Held only while the help overlay is up; see releaseHelpWakeLock.
	 */
	private PowerManager.WakeLock mHelpWakeLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		setContentView(R.layout.main);
		if (ZSUncaughtExceptionHandler.sCatchException) {
			Thread.setDefaultUncaughtExceptionHandler(new ZSUncaughtExceptionHandler(this));
		}
		LogEvents.checkFlow(this, "LOGGING STARTED: ");
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		chapServerState = (TextView) findViewById(R.id.chapserver_state);
		chapServerState.setTextColor(Color.BLUE);
		mAdminSettings = (ImageView) findViewById(R.id.adminSettings);
		mAdminSettings.setOnClickListener(this);

		// Sets the disconnected status text, but alertAppState ignores it until setup is
		// configured.
		alertAppState(5, null);
		mBroadCastReceivers = new HomeLoaderBroadcastReceivers(this);
		mErrorAlert = new ErrorAlert();
		// Clears the process-wide download flag so isLoadingUnderway starts false for this
		// instance.
		HtmlPageDownload.setDownloadUnderway(false);
		ZSUtils.secureWindowContents(this);

		boolean isSetupConfigured = (Boolean) PreferenceStorage.retrieveData(this, "SetUpConfigured", false);

		if (isSetupConfigured) {
			DeviceRecognitionManager.initiateDeviceRecognition(this);
			// The same five receiver codes are registered in onNewIntent when setup completes, so
			// a configured device gets them at creation and a newly configured one gets them at
			// once.
			mBroadCastReceivers.registerToReceive(2);
			mBroadCastReceivers.registerToReceive(6);
			mBroadCastReceivers.registerToReceive(1);
			mBroadCastReceivers.registerToReceive(7);
			mBroadCastReceivers.registerToReceive(8);
		}

		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Acquired for the activity's lifetime and released in onDestroy. Without it, Wi-Fi
		// multicast packets are normally filtered out.
		multicastLock = manager.createMulticastLock("multicast.test");
		multicastLock.acquire();

	}

	@Override
	public void onBackPressed() {
		// Back navigation is disabled on the home screen.
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogEvents.checkFlow(this, "Its New Intent :" + intent);

		// An intent takes one of three paths: setup completion, a form submission, or any other
		// re-entry, which only stops the spinner and refreshes the status through state 9.
		if (intent.getBooleanExtra("SetUpConfigured", false)) {
			// Persisted so that later onCreate and onResume calls see the device as configured.
			PreferenceStorage.persistData(this, "SetUpConfigured", true);
			DeviceRecognitionManager.initiateDeviceRecognition(this);
			mBroadCastReceivers.registerToReceive(2);
			mBroadCastReceivers.registerToReceive(6);
			mBroadCastReceivers.registerToReceive(1);
			mBroadCastReceivers.registerToReceive(7);
			mBroadCastReceivers.registerToReceive(8);
		} else if (intent.getBooleanExtra("Submit", false)) {

			if (mHelpScreenRlv == null) {
				mHelpScreenRlv = (RelativeLayout) findViewById(R.id.helpScreen);
			}
			mHelpScreenRlv.setVisibility(View.GONE);
			LogEvents.checkFlow(this, "Inside POST FORM DATA Is Help Screen Visible :" + mHelpScreenRlv.getVisibility());

			showLoading();
			alertAppState(7, null);
			// Replaces any earlier uploader reference, so isLoadingUnderway now tracks only this
			// upload. page_count defaults to 0 when the extra is absent.
			mSignatureDataUploader = new SignatureDataUploader(this, mHandler, chapServerState, intent.getIntExtra("page_count", 0));
			mSignatureDataUploader.init(intent.getStringExtra("authority_url"), this);
		} else {
			stopShowingLoad();
			alertAppState(9, null);
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		LogEvents.checkFlow(this, "Is Loading Error Underway :" + isLoadingUnderway());

		// The help overlay survives a pause only while it is still open; otherwise it is forced
		// hidden on every resume.
		if (!isHelpScreenOn) {
			if (mHelpScreenRlv == null) {
				mHelpScreenRlv = (RelativeLayout) findViewById(R.id.helpScreen);
			}
			mHelpScreenRlv.setVisibility(View.GONE);
		}

		boolean isSetupConfigured = (Boolean) PreferenceStorage.retrieveData(this, "SetUpConfigured", false);
		// After setup completes, an admin login fragment left over from before is dismissed.
		if (isSetupConfigured && dialogFragment != null) {
			if (dialogFragment.isDialogVisible()) {
				dialogFragment.dismiss();
			}
		}

		// Restores the spinner and "Loading ..." status if an upload or download outlived the
		// pause.
		if (isLoadingUnderway()) {
			showLoading();
			alertAppState(8, null);
		} else {
			stopShowingLoad();
		}
		// Must run before showLogin, because the login task reads the mShowLogin value loaded
		// here.
		initWidget();
		ZSUtils.handleDontKeepActivities(this);

		IntentFilter adminLoginFilter = new IntentFilter();
		adminLoginFilter.addAction("com.garnenor.v11.intent.action.SHOW_ADMIN_LOGIN");
		// Registered here and unregistered in onPause, so admin-login broadcasts open the dialog
		// only while this screen is in the foreground. The pair must stay balanced, because
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		registerReceiver(mShowAdminDlgReceiver, adminLoginFilter);
		
		this.sendBroadcast(new Intent("com.android.action.HIDE_BAR"));

		// A configured device, or one already showing the login fragment, checks Wi-Fi: if Wi-Fi
		// is not enabled, showLogin runs after HIDE_DELAY. Any other device gets the admin login
		// fragment. Example: unconfigured with no fragment leads to displayDialog; configured with
		// Wi-Fi off shows, 2 s later, either the login dialog on first boot or the config tip.
		if ((dialogFragment != null && dialogFragment.isDialogVisible()) || (Boolean) PreferenceStorage.retrieveData(this, "SetUpConfigured", false)) {
			if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				showLogin();
			}
		} else {
			displayDialog();
		}

		if (CurrentScreenData.getInstance().isScreenToBeReInvoked() && !isLoadingUnderway()) {
			LogEvents.checkFlow(this, "LAUNCHING FORM VIEW ");
			Intent intent = new Intent(getBaseContext(), ZSFormViewActivity_Alternate.class);
			// REORDER_TO_FRONT brings an existing form view instance forward instead of stacking a
			// new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}

	}

	@Override
	protected void onPause() {
		unregisterReceiver(mShowAdminDlgReceiver);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void updateServerstatus(String status) {
		try {
			if (!isLoadingUnderway()) {
				chapServerState.setText(status);
			}
		} catch (NullPointerException ne) {

		}

	}

	@Override
        protected void onDestroy() {
                super.onDestroy();
                Log.e("Application Is Destroyed", "App Destroyed");
                // Unbinding below throws IllegalArgumentException if the bind in mHandler case 2
                // never ran.
                mBroadCastReceivers.unregisterReceivers(6);
                mBroadCastReceivers.unregisterReceivers(2);
                mBroadCastReceivers.unregisterReceivers(1);

                if (multicastLock != null && multicastLock.isHeld()) {
                        multicastLock.release();
                }
                releaseHelpWakeLock();
                try {
                        unbindService(mServiceConnection);
                } catch (IllegalArgumentException e) {
                        // The CHAP service was never bound.
                }
                
                // Announces the end of this screen to any component listening for the
                // EndDetectionService action.
                Intent intent = new Intent("com.garnenor.v11.homeloader.app.EndDetectionService");
                this.sendBroadcast(intent);
        }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void initWidget() {
		mShowAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
		mHideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
		mTvMsg = (TextView) findViewById(R.id.txt_msg);
		mTvMsg.setBackgroundColor(Color.parseColor("#333333"));
		mTvMsg.setTextColor(Color.WHITE);
		if (Build.DEVICE.equals("teton_ebook")) {
		}
		// Reads -1 when the setting is absent, which the code treats as a first boot.
		mShowLogin = Settings.System.getInt(getContentResolver(), "td_first_boot", -1);
	}

	/**
	 * A one-shot task posts message 3 after HIDE_DELAY, which hides the tip line. hideTips nulls
	 * the task, so the next call builds a fresh one. Timer rejects a task that was already
	 * scheduled, and the catch logs that instead of crashing.
	 */
	private void startTimer() {
		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {

				@Override
				public void run() {
					mHandler.sendEmptyMessage(3);
				}
			};
		}
		mTimer = new Timer();
		try {
			mTimer.schedule(mTimerTask, HIDE_DELAY);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void showLogin() {
		if (mShowLoginTask == null) {
			// Runs on the Timer thread, so it must not touch views and only posts to mHandler:
			// code 4 opens the login dialog, code 1 shows the config tip whose string resource is
			// in arg1.
			mShowLoginTask = new TimerTask() {

				@Override
				public void run() {
					if (mShowLogin == -1) {
						mHandler.sendEmptyMessage(4);
						ZSLog.d(TAG, "show login dialog, because device first bootup");
					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = R.string.msg_config_tips;
						mHandler.sendMessage(msg);
					}
				}
			};
		}
		mShowLoginTimer = new Timer();
		try {
			mShowLoginTimer.schedule(mShowLoginTask, HIDE_DELAY);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void hideTips() {
		mTvMsg.setVisibility(View.GONE);
		mTvMsg.startAnimation(mHideAnimation);

		// Nulling both lets the next startTimer create a new task and timer.
		mTimerTask = null;
		mTimer = null;
	}

	private void cancelLoginTask() {
		// Cleared so the next showLogin builds a task that has not been scheduled yet.
		mShowLoginTask = null;
		mShowLoginTimer = null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		EditText account;
		EditText password;
		switch (id) {
		case 1:
			account = (EditText) dialog.findViewById(R.id.admin);
			password = (EditText) dialog.findViewById(R.id.password);
			String name = Settings.System.getString(getContentResolver(), "td_uname");
			if (TextUtils.isEmpty(name)) {
				account.setText("defaultadmin");
				account.setEnabled(false);
			} else {
				account.setText("");
				account.setEnabled(true);
			}
			password.setText("");

			break;

		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {

		case 1:
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.logindailog, null);

			final EditText account = (EditText) view.findViewById(R.id.admin);
			final EditText password = (EditText) view.findViewById(R.id.password);

			String name = Settings.System.getString(getContentResolver(), "td_uname");
			if (TextUtils.isEmpty(name)) {
				account.setText("defaultadmin");
				account.setEnabled(false);
			} else {
				account.setText(name);
				account.setEnabled(true);
			}

			dialog = new AlertDialog.Builder(this).setTitle(R.string.dlg_login_title).setView(view).setCancelable(false)
					.setPositiveButton(R.string.btn_login, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							doLogin(account.getText().toString(), password.getText().toString());

						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();

			break;

		default:
			break;
		}
		return dialog;
	}

	/**
	 * Credentials are tried in order: the service account, then, if no user name is stored in
	 * system settings, the default admin account, otherwise the stored name and password. Each
	 * success dismisses dialog 1 before starting configuration. A failure posts message 6, which
	 * reopens the dialog and toasts. Example: with stored "ops"/"x", entering "ops"/"y" fails and
	 * entering "ops"/"x" opens configuration.
	 */
	private void doLogin(String name, String psw) {
		String def_name = Settings.System.getString(getContentResolver(), "td_uname");
		if ("serviceuser".equals(name) && "<SERVICE_PASSWORD>".equals(psw)) {
			dismissDialog(1);
			startConfigActivity();
		} else {
			Message msg = new Message();
			msg.what = 6;
			msg.arg1 = R.string.msg_login_failed;
			if (def_name == null) {
				if ("defaultadmin".equals(name) && "<DEFAULT_ADMIN_PASSWORD>".equals(psw)) {
					dismissDialog(1);
					startConfigActivity();
				} else {
					mHandler.sendMessage(msg);
				}
			} else {
				String key = Settings.System.getString(getContentResolver(), "td_uname");
				String password = Settings.System.getString(getContentResolver(), "td_password");
				if (password != null && password.equals(psw) && key.equals(name)) {
					dismissDialog(1);
					startConfigActivity();
				} else {
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	public void startConfigActivity() {
		// The first successful login clears the first-boot marker. From the next resume on, the
		// login task then shows a tip instead of opening the dialog.
		if (mShowLogin == -1) {
			Settings.System.putInt(getContentResolver(), "td_first_boot", 0);
		}
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), ZSConfigurationActivity.class.getName());
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ZSLog.d(TAG, "key code >>> " + keyCode);
		boolean ret = true;
		switch (keyCode) {
		// The camera key is the hardware shortcut to the admin login dialog.
		case KeyEvent.KEYCODE_CAMERA:
			ZSLog.d(TAG, "the power key was pressed");
			showDialog(1);
			break;

		// Back is consumed by returning true, which matches the empty onBackPressed.
		case KeyEvent.KEYCODE_BACK:
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * Created during construction on the main thread, so every message is handled on the UI
	 * thread. Worker threads and other components post here instead of touching views. A failing
	 * message is caught and logged so that it cannot end the activity.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				switch (msg.what) {
				case 1:
					// Fades in only from GONE, so a tip that is already visible does not restart
					// its animation. arg1 is a string resource id.
					if (mTvMsg.getVisibility() == View.GONE) {
						mTvMsg.startAnimation(mShowAnimation);
					}
					mTvMsg.setVisibility(View.VISIBLE);
					mTvMsg.setText(msg.arg1);
					cancelLoginTask();

					break;

				case 7:
					// A relaunch schedules an alarm, stops the spinner and drops the current
					// binding. The unbind throws if no binding exists, and the catch lets the flow
					// continue into case 2.
					AlarmManagerHelper.setSingleTimeAlarm(ZSHomeLoaderActivity.this);
					try {
						LogEvents.logAppExecution(ZSHomeLoaderActivity.this, " RELAUNCHING APPLICATION");
						stopShowingLoad();
						unbindService(mServiceConnection);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					// Falls through to bind the Chap service again after the relaunch.
				case 2:

					// Binding is skipped while an upload or download is running. BIND_AUTO_CREATE
					// creates the service if needed, and startTimer hides the "will start" tip
					// after HIDE_DELAY.
					if (!isLoadingUnderway()) {
						if (mTvMsg.getVisibility() == View.GONE) {
							mTvMsg.startAnimation(mShowAnimation);
						}
						mTvMsg.setVisibility(View.VISIBLE);
						mTvMsg.setText("will start Chap service");
						Intent intent = new Intent();
						intent.setClassName("com.garnenor.v11.homeloader", "com.garnenor.v11.tablet.ChapService");
						boolean status = bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
						LogEvents.logAppExecution(ZSHomeLoaderActivity.this, "CHAP SERVICE INVOKED: " + status);
						startTimer();
					}
					break;
				case 3:
					hideTips();
					break;

				case 4:
					cancelLoginTask();
					showDialog(1);
					break;

				case 6:
					showDialog(1);
					// arg1 carries the failure message's string resource id.
					Toast.makeText(getApplicationContext(), msg.arg1, Toast.LENGTH_SHORT).show();
					break;

				case 8:
					// obj must be a String, as posted by notifyNetworkLoss.
					mErrorAlert.showAlert(ZSHomeLoaderActivity.this, (String) msg.obj);
					break;

				case 9:
					cleanUpAlertDialog();
					break;

				case 12:
					// The reset variant of the alert receives mHandler, so ErrorAlert can post
					// back to it.
					alertError(true, "Connection is very weak ! Do you wish to reset?");
					break;
				case 14:
					if (mSignatureDataUploader != null) {
						mSignatureDataUploader.restartUpload();
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public Activity getHostActivity() {
		return this;
	}

	@Override
	public Handler getActivityHandler() {
		return mHandler;
	}

	@Override
	public void alertError(boolean allowReset, String errorMsg) {
		if (allowReset) {
			mErrorAlert.showResetAlert(this, errorMsg, mHandler);
		} else {
			mErrorAlert.showAlert(this, errorMsg);
		}

	}

	@Override
	public void cleanUpAlertDialog() {
		mErrorAlert.dismissAlert();
	}

	@Override
	public void alertAppState(int state, int[] progress) {
		boolean isSetupConfigured = (Boolean) PreferenceStorage.retrieveData(this, "SetUpConfigured", false);
		if (isSetupConfigured) {
			switch (state) {
			case 1:
				chapServerState.setText("Download Complete");

				break;
			case 2:
				chapServerState.setText("Download Error");
				break;

			case 3:
				chapServerState.setText("Download Started");
				break;
			case 4:
				if (progress != null && progress.length == 2) {
					chapServerState.setText("Downloading : " + progress[0] + "/" + progress[1]);
				}
				break;
			case 5:
				chapServerState.setText(UiMessages.DISCONNECTED_FROM_SERVER);
				break;

			case 9:
				if (isServiceConnected) {
					chapServerState.setText(UiMessages.CONNECTED_TO_SERVER);
				} else {
					chapServerState.setText(UiMessages.DISCONNECTED_FROM_SERVER);
				}

				break;

			case 10:
				chapServerState.setText(UiMessages.CONNECTED_TO_SERVER);
				break;

			case 8:
				chapServerState.setText("Loading ...");
				break;

			case 7:
				chapServerState.setText("Upload Started");
				break;

			case 11:
				if (progress != null && progress.length == 2) {
					chapServerState.setText("Uploading : " + progress[0] + "/" + progress[1]);
				}
				break;

			}
		}
	}

	@Override
	public void showLoading() {
		// Looked up lazily. stopShowingLoad does nothing until this has run once.
		if (mloadingImg == null) {
			mloadingImg = (ImageView) findViewById(R.id.load_progress);
		}
		// The admin button is hidden so login cannot start during a transfer.
		mAdminSettings.setVisibility(View.INVISIBLE);
		mloadingImg.setBackgroundResource(R.drawable.loading_frame_animation);
		((View) mloadingImg.getParent()).setVisibility(View.VISIBLE);
		// The background must be an animation-list drawable for this cast to succeed.
		loadingAnimation = (AnimationDrawable) mloadingImg.getBackground();
		loadingAnimation.start();
	}

	@Override
	public void stopShowingLoad() {
		if (mloadingImg != null) {
			mAdminSettings.setVisibility(View.VISIBLE);
			((View) mloadingImg.getParent()).setVisibility(View.GONE);
			loadingAnimation = (AnimationDrawable) mloadingImg.getBackground();
			loadingAnimation.stop();
			mloadingImg.clearAnimation();

		}
	}

	/**
	 * With an intent, the overlay holds a full wake lock that turns the screen on, and its OK
	 * button blanks the page, hides the overlay, starts the intent and releases the lock. Without
	 * an intent, only the overlay is shown. Any earlier lock is released first so that it is never
	 * lost unreleased.
	 */
	private void showHelpScreen(final Intent intent) {
		LogEvents.logAppExecution(ZSHomeLoaderActivity.this, "Show Help Function ! ");
		if (mAdminSettings != null) {
			mAdminSettings.setVisibility(View.GONE);
		}
		if (intent != null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			releaseHelpWakeLock();
			mHelpWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK, "My Tag");

			mHelpWakeLock.acquire();

			Button ok = (Button) findViewById(R.id.okHelp);
			final WebView webView = (WebView) findViewById(R.id.helpScreenWebView);
			Point screenSize = new Point(0, 0);
			Display display = getWindowManager().getDefaultDisplay();

			if (display != null) {
				display.getSize(screenSize);
			}

			// A 1280-pixel-wide display gets its own page. Any other width, including 0 when no
			// display is returned, gets the 1200 page.
			if (screenSize.x == 1280) {
				webView.loadUrl("file:///android_asset/HelpPage1280.html");
			} else {
				webView.loadUrl("file:///android_asset/HelpPage1200.html");
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ok.getLayoutParams();

			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					webView.loadUrl("about:blank");
					isHelpScreenOn = false;
					mHelpScreenRlv.setVisibility(View.GONE);
					mAdminSettings.setVisibility(View.VISIBLE);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right_nofade, R.anim.slide_out_left_nofade);
					releaseHelpWakeLock();
				}
			});

		}
		isHelpScreenOn = true;
		if (mHelpScreenRlv == null) {
			mHelpScreenRlv = (RelativeLayout) findViewById(R.id.helpScreen);
		}

		mHelpScreenRlv.setVisibility(View.VISIBLE);
		mHelpScreenRlv.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
	}

	/** The help screen keeps the screen on until OK, a relaunch or destroy. */
	private void releaseHelpWakeLock() {
		if (mHelpWakeLock != null && mHelpWakeLock.isHeld()) {
			mHelpWakeLock.release();
		}
	}

	@Override
	public void onDownloadComplete(Bundle bReturned) {
		Intent viewIntent = new Intent(this, ZSFormViewActivity_Alternate.class);
		LogEvents.logAppExecution(ZSHomeLoaderActivity.this, "SHOWING HELP SCREEN " + bReturned.getBoolean("show_help", false));
		stopShowingLoad();
		viewIntent.putExtra("DownloadedData", bReturned);
		if (!bReturned.getBoolean("show_help", false)) {
			startActivity(viewIntent);
			overridePendingTransition(R.anim.slide_in_right_nofade, R.anim.slide_out_left_nofade);
			mActivateHomePressHandling.start();
		} else {
			CurrentScreenData.getInstance().activateHomePressHandling();
			showHelpScreen(viewIntent);
		}
	}

	@Override
	public void onUploadComplete(Bundle bReturned) {

	}

	@Override
	public void notifyrelaunch() {
		WebDocument.deleteAllFiles(this);
		stopShowingLoad();
		if (mSignatureDataUploader != null) {
			mSignatureDataUploader.notifyAppRelaunch();
			mSignatureDataUploader = null;
		}
		if (mHelpScreenRlv != null) {
			mHelpScreenRlv.setVisibility(View.GONE);
		}
		releaseHelpWakeLock();

		Message msg = new Message();
		msg.what = 7;
		msg.arg1 = R.string.status_connected;
		mHandler.sendMessage(msg);

	}

	private boolean isLoadingUnderway() {
		// Loading means either a live upload through the current uploader or the process-wide
		// download flag.
		if ((mSignatureDataUploader != null && mSignatureDataUploader.isUploadUnderway()) || HtmlPageDownload.isDownloadUnderway()) {
			return true;
		}
		return false;
	}

	/**
	 * Counts down 3 s in total; only onFinish does work. As a single instance, calling start()
	 * again restarts the countdown.
	 */
	private CountDownTimer mActivateHomePressHandling = new CountDownTimer(3000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			CurrentScreenData.getInstance().activateHomePressHandling();
		}
	};
	private BroadcastReceiver mShowAdminDlgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Opens the same login dialog as the camera key.
			if ("com.garnenor.v11.intent.action.SHOW_ADMIN_LOGIN".equals(action)) {
				showDialog(1);
			}
		}
	};
	/**
	 * Both callbacks run on the main thread. A disconnect normally comes from the service process
	 * dying; the binding stays in place and may reconnect.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			ZSLog.i("service disconnected ", "Chapservice is closed by now ...");
			isServiceConnected = false;
			alertAppState(5, null);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			isServiceConnected = true;
			alertAppState(10, null);
			// Converts the binder into the remote interface, then passes battery level, device id
			// and device name to start the service. If that call fails, the screen goes back to
			// showing disconnected.
			mChapServiceStartup = ChapServiceStartup.Stub.asInterface(service);
			try {
				String batPer = ZSUtils.getBatteryLife(ZSHomeLoaderActivity.this);
				String serialNo = ZSUtils.getDeviceID(ZSHomeLoaderActivity.this);
				String deviceName = ZSUtils.findDeviceName(ZSHomeLoaderActivity.this);
				mChapServiceStartup.startChapService(batPer, serialNo, deviceName);
			} catch (RemoteException e) {
				isServiceConnected = false;
				alertAppState(5, null);
			}
		}
	};

	@Override
	public void notifyNetworkLoss() {
		// Alerts only while an upload is running; losing the network during a download is not
		// reported here.
		if (mSignatureDataUploader != null && mSignatureDataUploader.isUploadUnderway()) {
			Message msg = new Message();
			msg.what = 8;
			msg.obj = "Network Error ! Please Check Your Network Connection.";
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mAdminSettings) {
			displayDialog();
		}
	}

	/**
	 * Removes any earlier "dialog" fragment first so that only one admin login fragment exists at
	 * a time, then shows a new one in the same transaction.
	 */
	private void displayDialog() {
		LogEvents.e(TAG, "DISPLAY DIALOG");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		dialogFragment = new AdminLogIn();
		dialogFragment.show(ft, "dialog");
	}
}
