/*
 * Exercises the configuration screen end to end under Robolectric. Wi-Fi state, scan results and
 * connection info are set on the WifiManager shadow before the activity is built or a button is
 * clicked. The tests then click through the real views and check toasts, visibilities, saved
 * configurations and stored preferences. Other tests cover the add-network dialog, device name and
 * login that send the home screen its SetUpConfigured intent, the app drawer, and the home-press
 * path that opens this screen behind the admin dialog.
 */
package com.garnenor.v11.homeloader.app;

import static com.garnenor.v11.Looping.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnenor.v11.dialogs.AddNetwork;
import com.garnenor.v11.dialogs.AdminLogIn;
import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.utils.PreferenceStorage;
import com.garnenor.v11.pcdetect.DeviceDetector;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ZSConfigurationActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private WifiManager wifi;

	@Before
	public void setUp() {
		wifi = app.getSystemService(WifiManager.class);
		// One secured and one open network; both must appear in the spinner (count 2 below).
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
				ShadowScanResult.newInstance("Guest", "00:11:22:33:44:66", "[ESS]", -60, 2437)));
	}

	@Test
	public void turnsWifiOnListsNetworksAndConnects() {
		// With Wi-Fi off, the activity shows only the turn-on button and hides the network form.
		wifi.setWifiEnabled(false);
		ZSConfigurationActivity config = Robolectric.buildActivity(ZSConfigurationActivity.class).setup().get();
		assertEquals(View.VISIBLE, config.findViewById(R.id.turn_on_wifi).getVisibility());
		assertEquals(View.GONE, config.findViewById(R.id.parent_wifi_config).getVisibility());

		config.findViewById(R.id.turn_on_wifi).performClick();
		until(wifi::isWifiEnabled);
		// The state-change and scan-result broadcasts are sent by hand, and the looper is drained
		// so the activity's receivers run before the form is checked.
		config.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		config.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, config.findViewById(R.id.parent_wifi_config).getVisibility());
		Spinner networks = config.findViewById(R.id.networkName);
		assertEquals(2, networks.getAdapter().getCount());

		EditText password = config.findViewById(R.id.login_psd);
		config.findViewById(R.id.login_testnetwork).performClick();
		// An empty password is rejected with a toast before any connect attempt.
		assertEquals("Please enter the password.", ShadowToast.getTextOfLatestToast());

		password.setText("letmein");
		config.findViewById(R.id.showPassword).performClick();
		// Masking with TYPE_MASK_VARIATION drops the class and flag bits. For example,
		// TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD masked leaves just the
		// visible-password variation.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
		// Connection info is faked before the click, so the connect attempt finds HomeNet already
		// at COMPLETED.
		connectTo("HomeNet");
		config.findViewById(R.id.login_testnetwork).performClick();
		until(() -> config.findViewById(R.id.wifi_connected_layout).getVisibility() == View.VISIBLE);
		// The connecting progress dialog was shown during the attempt and is dismissed once the
		// connected layout appears.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(config.getString(R.string.msg_wifi_connecting), shadowOf(progress).getMessage());
		assertFalse(progress.isShowing());
		assertEquals("Connected to \"HomeNet\"", ((TextView) config.findViewById(R.id.wifi_ssid)).getText().toString());
		WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
		// The passphrase is stored in double quotes, the form WifiConfiguration uses for an ASCII
		// pre-shared key.
		assertEquals("\"letmein\"", saved.preSharedKey);
		assertTrue(shadowOf(wifi).isNetworkEnabled(saved.networkId));

		config.findViewById(R.id.btn_disconnect_wifi).performClick();
		// Disconnect disables the saved network without removing its configuration.
		assertFalse(shadowOf(wifi).isNetworkEnabled(saved.networkId));
	}

	@Test
	public void refusedConnectionReportsFailure() {
		// addNetwork is made to fail, so the connect attempt gets no network id and must report
		// failure.
		shadowOf(wifi).setAddNetworkFailure();
		ZSConfigurationActivity config = Robolectric.buildActivity(ZSConfigurationActivity.class).setup().get();
		((EditText) config.findViewById(R.id.login_psd)).setText("letmein");
		config.findViewById(R.id.login_testnetwork).performClick();
		until(() -> "Connection Failed ... Try again !".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure, the connected layout stays hidden.
		assertEquals(View.GONE, config.findViewById(R.id.wifi_connected_layout).getVisibility());
	}

	@Test
	public void addNetworkSavesConnectsAndCloses() {
		ZSConfigurationActivity config = Robolectric.buildActivity(ZSConfigurationActivity.class).setup().get();
		// The "network not found" link opens the AddNetwork fragment under the tag "dialog";
		// idle() lets the fragment transaction run.
		config.findViewById(R.id.network_notfound).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AddNetwork dialog = (AddNetwork) config.getSupportFragmentManager().findFragmentByTag("dialog");
		View form = dialog.getView();

		form.findViewById(R.id.addNetwork_btn_add).performClick();
		// With an empty SSID, nothing is saved and a toast is shown.
		assertEquals("Add a valid network SSID.", ShadowToast.getTextOfLatestToast());

		((EditText) form.findViewById(R.id.addNetwork_edt_networkSsid)).setText("HomeNet");
		((Spinner) form.findViewById(R.id.addNetwork_spinner_security)).setSelection(2);
		form.findViewById(R.id.addNetwork_btn_add).performClick();
		WifiConfiguration saved = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"HomeNet\"", saved.SSID);
		assertTrue(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		// The connect button appears only after the network has been saved.
		assertEquals(View.VISIBLE, form.findViewById(R.id.addNetwork_btn_connect).getVisibility());

		((EditText) form.findViewById(R.id.addNetwork_edt_password)).setText("letmein");
		connectTo("HomeNet");
		form.findViewById(R.id.addNetwork_btn_connect).performClick();
		// The connect click ends when the dialog's connecting indicator goes away; the test polls
		// for that.
		until(() -> !dialog.isConnectionDialogVisible());
		assertEquals(View.VISIBLE, config.findViewById(R.id.wifi_connected_layout).getVisibility());
	}

	@Test
	public void stylusDeviceNameAndSubmitReturnHomeSetUp() {
		// The home activity is built first so it can take the intent the configuration screen
		// starts at the end.
		ActivityController<ZSHomeLoaderActivity> home = Robolectric.buildActivity(ZSHomeLoaderActivity.class).setup();
		ActivityController<ZSConfigurationActivity> controller = Robolectric.buildActivity(ZSConfigurationActivity.class).setup();
		ZSConfigurationActivity config = controller.get();
		// After a pause and resume, useStylus reads FALSE, not null, although this test never sets
		// it.
		controller.pause().resume();
		assertEquals(Boolean.FALSE, PreferenceStorage.retrieveData(app, "useStylus", null));

		config.findViewById(R.id.device_name_submit).performClick();
		config.findViewById(R.id.device_name_submit).performClick();
		// Two clicks with an empty name each produce the same toast; only the latest is read.
		assertEquals("Set a valid device name.", ShadowToast.getTextOfLatestToast());
		((EditText) config.findViewById(R.id.device_name)).setText("Lobby");
		config.findViewById(R.id.device_name_submit).performClick();
		assertEquals("Lobby", PreferenceStorage.retrieveData(app, "DeviceName", null));
		// The stored name is shown in double quotes.
		assertEquals("\"Lobby\"", ((TextView) config.findViewById(R.id.current_device_name)).getText().toString());

		((EditText) config.findViewById(R.id.login_usrname)).setText(" ");
		config.findViewById(R.id.login_submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(config.getString(R.string.msg_username_tips), ShadowToast.getTextOfLatestToast());

		((EditText) config.findViewById(R.id.login_usrname)).setText("operator");
		((EditText) config.findViewById(R.id.login_password)).setText("s3cret");
		// A valid login stores both credentials, finishes the screen and starts home with
		// SetUpConfigured true.
		config.findViewById(R.id.login_submit).performClick();
		assertEquals("operator", PreferenceStorage.retrieveData(app, "deviceUserName", null));
		assertEquals("s3cret", PreferenceStorage.retrieveData(app, "devicePassword", null));
		assertTrue(config.isFinishing());
		Intent back = shadowOf(config).getNextStartedActivity();
		assertTrue(back.getBooleanExtra("SetUpConfigured", false));

		// Handling that intent, home persists the flag and starts the DeviceDetector service.
		home.newIntent(back);
		assertEquals(Boolean.TRUE, PreferenceStorage.retrieveData(app, "SetUpConfigured", null));
		assertEquals(DeviceDetector.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void cancelOnFirstRunReturnsHomeSetUp() {
		// Nothing marks setup as done before this test, so this is the first-run case.
		ZSConfigurationActivity config = Robolectric.buildActivity(ZSConfigurationActivity.class).setup().get();
		config.findViewById(R.id.login_cancel).performClick();
		assertTrue(config.isFinishing());
		assertTrue(shadowOf(config).getNextStartedActivity().getBooleanExtra("SetUpConfigured", false));
	}

	@Test
	public void appDrawerListsLaunchableAppsAndStartsOne() {
		// A launcher activity is registered for MAIN/LAUNCHER so the drawer's query returns it.
		ResolveInfo notes = new ResolveInfo();
		notes.activityInfo = new ActivityInfo();
		notes.activityInfo.packageName = "org.example.notes";
		notes.activityInfo.name = "org.example.notes.NotesActivity";
		notes.activityInfo.applicationInfo = new ApplicationInfo();
		notes.activityInfo.applicationInfo.packageName = "org.example.notes";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), notes);
		ZSConfigurationActivity config = Robolectric.buildActivity(ZSConfigurationActivity.class).setup().get();

		// callAllApps is a click handler called directly with a null view; it starts the drawer
		// activity.
		config.callAllApps(null);
		Intent drawerIntent = shadowOf(config).getNextStartedActivity();
		// The drawer is built from the exact intent the configuration screen started.
		ZSApplicationsListActivity drawer = Robolectric.buildActivity(ZSApplicationsListActivity.class, drawerIntent).setup().get();
		GridView grid = drawer.findViewById(R.id.app_grid);
		// The search runs by package name because other launcher entries may come before the
		// registered one.
		int position = 0;
		while (!"org.example.notes".equals(((ResolveInfo) grid.getAdapter().getItem(position)).activityInfo.packageName)) {
			position++;
		}
		// The item is clicked with no view and with the position as its id.
		grid.performItemClick(null, position, position);
		assertEquals("org.example.notes.NotesActivity", shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homePressOpensConfigurationBehindTheAdminDialog() {
		PreferenceStorage.persistData(app, "SetUpConfigured", true);
		// The sticky status broadcast, sent once setup is done, makes the app start the
		// configuration screen with HomePress set.
		app.sendStickyBroadcast(new Intent("com.garnenor.v11.NotifyHomeloaderStatus"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent gate = shadowOf(app).getNextStartedActivity();
		assertEquals(ZSConfigurationActivity.class.getName(), gate.getComponent().getClassName());
		assertTrue(gate.getBooleanExtra("HomePress", false));

		// Built from that intent, the screen opens the AdminLogIn fragment at once and hides its
		// own settings behind it.
		ZSConfigurationActivity config = Robolectric.buildActivity(ZSConfigurationActivity.class, gate).setup().get();
		AdminLogIn dialog = (AdminLogIn) config.getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull(dialog.getDialog());
		assertEquals(View.INVISIBLE, config.findViewById(R.id.scrollChild).getVisibility());
		// Cancelling the admin dialog closes the configuration screen.
		dialog.getView().findViewById(R.id.cancel).performClick();
		assertTrue(config.isFinishing());
	}

	/** Wi-Fi (the device) reports the network as connected. */
	private void connectTo(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// COMPLETED is the supplicant state of a finished association, the state the activity
		// treats as connected.
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(info);
	}
}
