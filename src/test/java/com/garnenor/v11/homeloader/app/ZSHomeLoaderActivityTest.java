/*
 * Drives ZSHomeLoaderActivity under Robolectric through its first launch, its two admin log-in
 * paths and its Wi-Fi reminder. Each test writes the state it needs (PreferenceStorage flags,
 * Settings.System values, Wi-Fi off) before it builds the activity, so that state is already in
 * place for setup(). The main looper is idled after each step that posts work, so that dialogs,
 * toasts and started activities are there for the assertions that follow. A log-in counts as
 * successful when the next started activity is ZSConfigurationActivity, and as failed when a toast
 * appears and nothing is started.
 */
package com.garnenor.v11.homeloader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garnenor.v11.Looping;
import com.garnenor.v11.dialogs.AdminLogIn;
import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.utils.PreferenceStorage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ZSHomeLoaderActivityTest {

	/**
	 * The MAIN plus LAUNCHER intent that every test starts the activity with.
	 */
	private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	@Test
	public void firstRunShowsStatusLineAndAdminLogIn() {
		// Nothing is persisted beforehand in this test, so this is the first-run case; idling lets
		// the AdminLogIn fragment transaction under tag "dialog" run.
		ZSHomeLoaderActivity home = Robolectric.buildActivity(ZSHomeLoaderActivity.class, LAUNCH).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, home.findViewById(R.id.chapserver_state).getVisibility());
		AdminLogIn dialog = (AdminLogIn) home.getSupportFragmentManager().findFragmentByTag("dialog");
		// Both the fragment's own visible flag and the real Dialog are checked; the flag is the
		// one that cancel clears in the next test.
		assertTrue(dialog.isDialogVisible());
		assertTrue(dialog.getDialog().isShowing());
	}

	@Test
	public void adminLogInOpensConfigurationOnlyWithTheStoredPair() {
		// The stored user name and password are the pair the dialog must accept; with
		// SetUpConfigured stored, the dialog is opened here by clicking adminSettings.
		PreferenceStorage.persistData(RuntimeEnvironment.getApplication(), "SetUpConfigured", true);
		PreferenceStorage.persistData(RuntimeEnvironment.getApplication(), "deviceUserName", "operator");
		PreferenceStorage.persistData(RuntimeEnvironment.getApplication(), "devicePassword", "s3cret");
		ActivityController<ZSHomeLoaderActivity> controller = Robolectric.buildActivity(ZSHomeLoaderActivity.class, LAUNCH).setup();
		ZSHomeLoaderActivity home = controller.get();
		home.findViewById(R.id.adminSettings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AdminLogIn dialog = (AdminLogIn) home.getSupportFragmentManager().findFragmentByTag("dialog");
		View form = dialog.getView();

		((EditText) form.findViewById(R.id.admin)).setText("operator");
		// A wrong password and one that differs from the stored one only in case must both fail,
		// so the comparison is case-sensitive; each try shows the same toast and starts nothing.
		for (String wrong : new String[] { "wrong", "S3CRET" }) {
			((EditText) form.findViewById(R.id.password)).setText(wrong);
			form.findViewById(R.id.submit).performClick();
			assertEquals("Please enter valid credentials.", ShadowToast.getTextOfLatestToast());
			// getNextStartedActivity also removes the intent it returns, so null here means
			// nothing was started since the last check.
			assertNull(shadowOf(home).getNextStartedActivity());
		}

		((EditText) form.findViewById(R.id.password)).setText("s3cret");
		form.findViewById(R.id.submit).performClick();
		assertEquals(ZSConfigurationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Cancel clears the visible flag, so coming back to the home screen leaves the gone dialog alone.
		form.findViewById(R.id.cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isDialogVisible());
		// No assertion follows, so this step fails only if the resume path throws on the dismissed
		// dialog.
		controller.pause().resume();
	}

	@Test
	public void wifiOffReminderShowsOnEveryResume() {
		PreferenceStorage.persistData(RuntimeEnvironment.getApplication(), "SetUpConfigured", true);
		// td_first_boot is written as 0 and Wi-Fi is switched off before setup(); this is the
		// state in which the reminder text is expected.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "td_first_boot", 0);
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		ActivityController<ZSHomeLoaderActivity> controller = Robolectric.buildActivity(ZSHomeLoaderActivity.class, LAUNCH).setup();
		TextView tips = (TextView) controller.get().findViewById(R.id.txt_msg);
		String reminder = controller.get().getString(R.string.msg_config_tips);
		// The reminder may arrive after setup() returns, so the test polls for it instead of
		// asserting once.
		Looping.until(() -> reminder.contentEquals(tips.getText()));

		// Clearing the text first shows that the second appearance comes from the new resume, not
		// from the first showing.
		tips.setText("");
		controller.pause().resume();
		Looping.until(() -> reminder.contentEquals(tips.getText()));
	}

	@Test
	public void legacyLogInChecksTheSystemSettingsPair() {
		// The legacy path is checked against td_uname and td_password in Settings.System, not
		// against the PreferenceStorage pair that AdminLogIn uses.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "td_uname", "keeper");
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "td_password", "pw");
		ZSHomeLoaderActivity home = Robolectric.buildActivity(ZSHomeLoaderActivity.class, LAUNCH).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog with id 1 is made before the key press, so the two showings below reuse it.
		createManagedDialog(home, 1);

		// The key event goes straight to the activity's onKeyDown and does not pass through a
		// window.
		home.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		logIn("keeper", "nope");
		assertEquals(home.getString(R.string.msg_login_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		// The SHOW_ADMIN_LOGIN broadcast is the second way to open the dialog; idling delivers it
		// before the dialog is looked up.
		home.sendBroadcast(new Intent("com.garnenor.v11.intent.action.SHOW_ADMIN_LOGIN"));
		shadowOf(Looper.getMainLooper()).idle();
		logIn("keeper", "pw");
		assertEquals(ZSConfigurationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Android's showDialog creates a managed dialog (onCreateDialog, then its onCreate) before
	 * onPrepareDialog; Robolectric's skips the dialog's onCreate, so this does the first showing's
	 * creation as Android does.
	 */
	@SuppressWarnings("unchecked")
	private static void createManagedDialog(ZSHomeLoaderActivity activity, int id) {
		Dialog dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id));
		dialog.create();
		((Map<Integer, Dialog>) ReflectionHelpers.getField(shadowOf(activity), "dialogForId")).put(id, dialog);
	}

	/**
	 * Fills the admin and password fields of the latest AlertDialog, presses its positive button
	 * and idles, so that the toast or started activity from the check is in place for the caller.
	 * It fails at once if that dialog is not showing.
	 */
	private static void logIn(String user, String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.admin)).setText(user);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
