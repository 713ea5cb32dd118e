/*
 * One long test drives the app from the main looper. Setup registers the service binders and posts
 * the device broadcasts before the first activity is built, so they are already in place when the
 * home screen starts. Each pass then idles the looper, runs queued IntentServices, syncs the
 * screens stack with finished and newly started activities, prints the top screen's summary if it
 * changed, and optionally taps the setup buttons. The screens stack and the last printed line are
 * the only state shared between passes.
 */
package com.garnenor.v11;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.app.ZSHomeLoaderActivity;
import com.garnenor.v11.pcdetect.ResetObserver;
import com.garnenor.v11.progress.HtmlPageDownload;
import com.garnenor.v11.tablet.ChapService;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example (README): plays the host device around the app. It launches the home screen
 * as the launcher does, with Wi-Fi on and connected, hands each service that the app binds its
 * binder, runs each IntentService that the app starts on a thread of its own, follows the
 * activities that the app starts, keeps the main looper turning for -Dstart.seconds and prints
 * what the screen shows as it changes. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHomeLoader {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Activity stack with the top first; the top controller is the screen being driven and
	 * printed.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	/**
	 * Last printed summary; a new line is printed only when it differs from this one.
	 */
	private String shown = "";

	@Test
	public void start() throws Exception {
		// Long.getLong reads a system property, so an unset or non-numeric value gives 30.
		long seconds = Long.getLong("start.seconds", 30);
		for (Class<? extends Service> bound : new Class[] { ChapService.class, HtmlPageDownload.class, ResetObserver.class }) {
			Service service = Robolectric.buildService(bound).create().get();
			ComponentName name = new ComponentName(app, bound);
			// A bindService call with an intent naming this component then gets this service's
			// binder, created once here and shared by every bind.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, service.onBind(new Intent()));
		}
		((WifiManager) app.getSystemService(WifiManager.class)).setWifiEnabled(true);
		Intent wifiState = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiState.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Sticky, so receivers that the app registers later still get the connected Wi-Fi state at
		// once.
		app.sendStickyBroadcast(wifiState);
		// Battery level 80, for code that reads the sticky battery broadcast.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
		// A fixed ANDROID_ID, so reads of the device id return a value.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e7a1a1d");

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup runs create, start, resume and the rest of the launch steps.
		screens.push(Robolectric.buildActivity(ZSHomeLoaderActivity.class, launch).setup());
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			// Advances the looper's clock by 100 ms and runs the tasks that fell due; the real
			// sleep below lets background threads make progress between passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			followStartedServices();
			followStartedActivities();
			printScreen();
			if (Boolean.getBoolean("start.completeSetUp")) {
				completeSetUp();
			}
			Thread.sleep(100);
		}
	}

	private void followStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// Only IntentServices are run; other started services are taken off the queue and
			// ignored.
			if (IntentService.class.isAssignableFrom(type)) {
				// As the system does: the service's work then runs on its own thread.
				Robolectric.buildService(type.asSubclass(Service.class), intent).create().get().onStartCommand(intent, 0, 1);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void followStartedActivities() throws Exception {
		// Finished screens are popped and destroyed first, and the screen they uncover is brought
		// back to the foreground, as when returning from a screen.
		while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
			screens.pop().pause().stop().destroy();
			if (!screens.isEmpty()) {
				screens.peek().restart().start().resume();
			}
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// Intents with no component, or for another package, are only printed.
			if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
				System.out.println("[host] started outside the app: " + intent);
				continue;
			}
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// A launch of the home screen while the stack is not empty clears every screen above
			// the bottom one and hands the intent to the bottom screen through newIntent.
			if (type == ZSHomeLoaderActivity.class && !screens.isEmpty()) {
				while (screens.size() > 1) {
					screens.pop().pause().stop().destroy();
				}
				screens.peek().newIntent(intent).resume();
			} else {
				if (!screens.isEmpty()) {
					// The covered screen is paused and stopped but kept, so finishing the new
					// screen resumes it.
					screens.peek().pause().stop();
				}
				screens.push(Robolectric.buildActivity(type, intent).setup());
			}
		}
	}

	/**
	 * -Dstart.completeSetUp=true plays the operator of a first run: "Log in" on the admin
	 * dialog, then "Submit" on the configuration screen, both as the app fills them in.
	 */
	private void completeSetUp() {
		Activity top = screens.peek().get();
		if (top instanceof ZSHomeLoaderActivity) {
			Fragment login = ((FragmentActivity) top).getSupportFragmentManager().findFragmentByTag("dialog");
			// The dialog is tapped only once its view exists and it is resumed; because this runs
			// every pass, the tap repeats for as long as the dialog stays.
			if (login != null && login.getView() != null && login.isResumed()) {
				System.out.println("[operator] taps Log in");
				login.getView().findViewById(R.id.submit).performClick();
			}
		} else if (top.findViewById(R.id.login_submit) != null) {
			System.out.println("[operator] taps Submit");
			top.findViewById(R.id.login_submit).performClick();
		}
	}

	private void printScreen() {
		if (screens.isEmpty()) {
			return;
		}
		Activity top = screens.peek().get();
		StringBuilder now = new StringBuilder("[screen] " + top.getClass().getSimpleName());
		View status = top.findViewById(R.id.chapserver_state);
		if (status instanceof TextView) {
			now.append(" | status: ").append(((TextView) status).getText());
		}
		View message = top.findViewById(R.id.txt_msg);
		// The message counts only while it is shown, while the status is reported even when
		// hidden.
		if (message instanceof TextView && message.isShown()) {
			now.append(" | message: ").append(((TextView) message).getText());
		}
		if (top instanceof FragmentActivity) {
			Fragment fragment = ((FragmentActivity) top).getSupportFragmentManager().findFragmentByTag("dialog");
			if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
					&& ((DialogFragment) fragment).getDialog().isShowing()) {
				now.append(" | dialog: ").append(fragment.getClass().getSimpleName());
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A plain Dialog is added only when no dialog fragment was reported.
		if (dialog != null && dialog.isShowing() && !now.toString().contains("| dialog: ")) {
			now.append(" | alert: ").append(shadowOf(dialog).getTitle());
		}
		// The latest toast's text stays set after the toast disappears, so it keeps appearing in
		// the line.
		if (ShadowToast.getTextOfLatestToast() != null) {
			now.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		if (!now.toString().equals(shown)) {
			shown = now.toString();
			System.out.println(shown);
		}
	}
}
