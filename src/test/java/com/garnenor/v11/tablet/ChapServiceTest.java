/*
 * Runs ChapService under Robolectric and talks to its port with StandInPc as the client, covering
 * log-in, GetConfig, SetConfig and RESET. setUp empties CurrentScreenData, sets GetConfigHandler's
 * static mCurrentUrl and mError back to NONE, creates the service, registers its binder for
 * bindService and starts the HTTPS pages. Most tests start the server through the
 * ChapServiceStartup binder in start() and wait for its port in awaitServer(). Client calls that
 * wait for an answer go through Looping.whileIdling rather than being called directly.
 */
package com.garnenor.v11.tablet;

import static com.garnenor.v11.Looping.until;
import static com.garnenor.v11.Looping.whileIdling;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.app.ZSHomeLoaderActivity;
import com.garnenor.v11.homeloader.utils.PreferenceStorage;
import com.garnenor.v11.pcdetect.ResetObserver;
import com.garnenor.v11.progress.HtmlPageDownload;
import com.garnenor.v11.signing.data.CurrentScreenData;
import com.garnenor.v11.tablet.chap.GetConfigHandler;
import com.garnenor.v11.webPages.WebDocument;

import java.io.File;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInPc;

/** The CHAP server on port 50050, with the stand-in PC program as its client. */
@RunWith(RobolectricTestRunner.class)
public class ChapServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final StandInPc pc = new StandInPc();
	private ServiceController<ChapService> chap;

	@Before
	public void setUp() throws Exception {
		CurrentScreenData.getInstance().destroyAll();
		// Both fields are static and outlive the service, so every test starts them at NONE.
		GetConfigHandler.mCurrentUrl = "NONE";
		GetConfigHandler.mError = "NONE";
		chap = Robolectric.buildService(ChapService.class).create();
		bindable(ChapService.class, chap.get().onBind(new Intent()));
		pc.startHttps();
	}

	/**
	 * The server thread lets go of its port once its selector wakes up after the service's end,
	 * so the port is waited for before the next test binds it again.
	 */
	@After
	public void tearDown() throws Exception {
		chap.destroy();
		pc.stopHttps();
		// Up to 100 polls; a connect that succeeds, with a 200 ms timeout, means the port is still
		// held, and a refused one ends the wait.
		for (int i = 0; i < 100; i++) {
			try (Socket poke = new Socket()) {
				poke.connect(new InetSocketAddress(pc.tabletHost, pc.chapPort), 200);
				Thread.sleep(50);
			} catch (IOException released) {
				return;
			}
		}
	}

	@Test
	public void homeScreenStartsTheServerWhenWifiConnectsAndFollowsIt() throws Exception {
		PreferenceStorage.persistData(app, "SetUpConfigured", true);
		// A sticky battery broadcast at level 64 and a fixed ANDROID_ID are in place before the
		// home screen is built; GetConfig later reports them as Battery 64% and as SerialNum.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 64));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e7a1a1d");
		ZSHomeLoaderActivity home = Robolectric.buildActivity(ZSHomeLoaderActivity.class).setup().get();
		// In this test no startChapService call is made: the server is started by the home screen
		// after this broadcast of a connected Wi-Fi network.
		Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		home.sendBroadcast(wifi);
		shadowOf(Looper.getMainLooper()).idle();
		awaitServer();

		Map<String, String> config = whileIdling(pc::getConfig);
		assertEquals("64%", config.get("Battery"));
		assertEquals("5e7a1a1d", config.get("SerialNum"));
		// Only the <UID> ending of DeviceName is checked here.
		assertTrue(config.get("DeviceName").endsWith("<UID>"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Garnenor Home Loader Status: Connecting with nForm Connect server, Please wait ...",
				((TextView) home.findViewById(R.id.chapserver_state)).getText().toString());
	}

	@Test
	public void loginThenSetConfigIsAcceptedAndBindsTheDownload() throws Exception {
		// HtmlPageDownload's binder is registered first, so the bind that follows SetConfig finds
		// it.
		bindable(HtmlPageDownload.class, Robolectric.buildService(HtmlPageDownload.class).create().get().onBind(new Intent()));
		start();
		// setConfig logs in on one connection, then sends SetConfig for 2 pages of Form, with help
		// off, 5 idle minutes and no-scrolling value S.
		String answer = whileIdling(() -> pc.setConfig("Form", 2, false, 5, "S"));
		assertEquals("Success", StandInPc.tag(answer, "Status"));
		Intent bound = null;
		// Drains the queue of started services and keeps the last one, which must be the download
		// service.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			bound = started;
		}
		assertEquals(HtmlPageDownload.class.getName(), bound.getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		// The reset link is the base URL of the configured pages followed by ResetConnection?.
		assertEquals(pc.baseUrl() + "ResetConnection?", CurrentScreenData.getInstance().getResetRequestLink());
	}

	@Test
	public void wrongResponseOrRequestOutOfOrderClosesOnlyThatConnection() throws Exception {
		start();
		// With a wrong device secret the phase-2 response does not match, so the server closes the
		// connection instead of answering, and the read fails with an IOException.
		pc.deviceSecret = "not the device secret";
		assertEquals("closed", whileIdling(() -> closedWithoutAnswer(session -> session.login())));
		pc.deviceSecret = StandInPc.DEFAULT_DEVICE_SECRET;
		// Fifteen failed sessions in a row: the server starts afresh and still serves.
		for (int i = 0; i < 15; i++) {
			// A GetConfig sent without any log-in is out of order, so each of these sessions is
			// closed too.
			assertEquals("closed", whileIdling(() -> closedWithoutAnswer(session -> session.request(StandInPc.requestXml("GetConfig", "")))));
		}
		// awaitServer waits out the restart before a full log-in is expected to get Accept.
		awaitServer();
		assertEquals("Accept", whileIdling(pc::getConfig).get("Status"));
	}

	@Test
	public void aRequestThatPausesHalfwayIsWaitedForWithoutSpinning() throws Exception {
		start();
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		// mThread, read by reflection, is the server's thread; its CPU time is measured, not the
		// wall-clock time.
		long server = ((Thread) ReflectionHelpers.getField(chap.get(), "mThread")).getId();
		String request = StandInPc.requestXml("GetConfig", "");
		try (Socket client = new Socket(pc.tabletHost, pc.chapPort)) {
			// Only the first 60 characters are sent, so the request stays incomplete.
			client.getOutputStream().write(request.substring(0, 60).getBytes(StandardCharsets.US_ASCII));
			// After 200 ms to settle, the server thread's CPU time over the next second must stay
			// below 0.3 s; a loop that kept polling the half-read socket would use most of that
			// second.
			Thread.sleep(200);
			long busy = threads.getThreadCpuTime(server);
			Thread.sleep(1000);
			busy = threads.getThreadCpuTime(server) - busy;
			assertTrue("server thread busy for " + busy + " ns", busy < 300_000_000L);
			// The rest of the request is then sent on the same connection.
			client.getOutputStream().write(request.substring(60).getBytes(StandardCharsets.US_ASCII));
			// Out of order, so the whole request is answered by closing the connection.
			assertEquals(-1, client.getInputStream().read());
		}
	}

	@Test
	public void aBusyPortIsTriedAgainOnTheNextStart() throws Exception {
		// While the ServerSocket holds the port, the first startChapService cannot bind it; once
		// the socket is closed, start() calls it again and must get a working server.
		try (ServerSocket busy = new ServerSocket(pc.chapPort)) {
			ChapServiceStartup.Stub.asInterface(chap.get().onBind(new Intent())).startChapService("90%", "serial-7", "Lobby");
		}
		start();
		assertEquals("Accept", whileIdling(pc::getConfig).get("Status"));
	}

	@Test
	public void getConfigReportsWhatDisplayUrlServiceSets() throws Exception {
		start();
		// The UpdateURL binder of DisplayUrlService sets the URL that GetConfig then reports as
		// CurrentUrl.
		UpdateURL displayed = UpdateURL.Stub.asInterface(Robolectric.buildService(DisplayUrlService.class).create().get().onBind(new Intent()));
		String page = pc.baseUrl() + "Form_1.html";
		// With the flag false, SNError reads "Error: " followed by the URL.
		displayed.updateDisplaingUrl(page, false);
		Map<String, String> config = whileIdling(pc::getConfig);
		// SerialNum and DeviceName are the serial and name that start() passed to
		// startChapService.
		assertEquals("serial-7", config.get("SerialNum"));
		assertEquals("Lobby<UID>7<UID>", config.get("DeviceName"));
		assertEquals(page, config.get("CurrentUrl"));
		assertEquals("Error: " + page, config.get("SNError"));
		// With mError holding the same URL and the flag true, SNError goes back to NONE.
		GetConfigHandler.mError = page;
		displayed.updateDisplaingUrl(page, true);
		assertEquals("NONE", whileIdling(pc::getConfig).get("SNError"));
		// An answer longer than the 4 KB send buffer goes out whole.
		String longPage = page + "?" + "q".repeat(5000);
		displayed.updateDisplaingUrl(longPage, true);
		assertEquals(longPage, whileIdling(pc::getConfig).get("CurrentUrl"));
	}

	@Test
	public void resetAnswersDoneWipesTheFilesAndRelaunches() throws Exception {
		// ResetObserver's binder is registered for bindService before the reset is asked for.
		bindable(ResetObserver.class, Robolectric.buildService(ResetObserver.class).create().get().onBind(new Intent()));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 64));
		PreferenceStorage.persistData(app, "SetUpConfigured", true);
		ZSHomeLoaderActivity home = Robolectric.buildActivity(ZSHomeLoaderActivity.class).setup().get();
		// A file is created where WebDocument stores Form_0.html; once it is gone, the reset has
		// wiped the stored pages.
		File page = new File(WebDocument.returnFilePath(app, "Form_0.html"));
		assertTrue(page.createNewFile());
		start();

		assertEquals("<RESET>DONE<RESET>", whileIdling(pc::reset));
		until(() -> !page.exists());
		shadowOf(Looper.getMainLooper()).idle();
		// ShadowProcess records a kill of the app's own pid, and the next scheduled alarm must
		// carry an intent for ZSHomeLoaderActivity, which is the relaunch.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		ScheduledAlarm relaunch = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(ZSHomeLoaderActivity.class.getName(), shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * One step on an open session that may throw; closedWithoutAnswer turns any IOException from
	 * it into "closed".
	 */
	interface Exchange {
		Object with(StandInPc.Session session) throws Exception;
	}

	private String closedWithoutAnswer(Exchange exchange) throws Exception {
		try (StandInPc.Session session = pc.open()) {
			exchange.with(session);
			return "answered";
		} catch (IOException closed) {
			return "closed";
		}
	}

	private void start() throws Exception {
		// Battery 90%, serial serial-7 and name Lobby<UID>7<UID> are the values that
		// getConfigReportsWhatDisplayUrlServiceSets reads back through GetConfig.
		ChapServiceStartup.Stub.asInterface(chap.get().onBind(new Intent())).startChapService("90%", "serial-7", "Lobby<UID>7<UID>");
		awaitServer();
	}

	private void awaitServer() throws Exception {
		// Up to 100 tries 50 ms apart; after the first connect that succeeds, the probe is closed
		// and 200 ms pass before the method returns, and if no connect succeeds the test fails.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket(pc.tabletHost, pc.chapPort)) {
				probe.close();
				Thread.sleep(200);
				return;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
		fail("CHAP server did not start");
	}

	/**
	 * Tells Robolectric which binder to hand out for a bindService intent naming that component,
	 * so binds made inside the app reach the services built in the test.
	 */
	private void bindable(Class<?> service, android.os.IBinder binder) {
		ComponentName name = new ComponentName(app, service.getName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
	}
}
