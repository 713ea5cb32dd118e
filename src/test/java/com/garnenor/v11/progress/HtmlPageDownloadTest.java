/*
 * Drives HtmlPageDownload through its DownloadHtmlPages binder against pages that StandInPc serves
 * over HTTPS, with a ZSHomeLoaderActivity built to follow the progress. setUp copies two form
 * pages into a temporary folder, starts the HTTPS server on a free port, stores SetUpConfigured
 * and builds the home screen; tearDown stops the server. Each test then waits, through
 * Looping.until, for the result on the home screen: a started ZSFormViewActivity_Alternate with
 * the downloaded file names, the help page, or an error dialog.
 */
package com.garnenor.v11.progress;

import static com.garnenor.v11.Looping.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.app.ZSFormViewActivity_Alternate;
import com.garnenor.v11.homeloader.app.ZSHomeLoaderActivity;
import com.garnenor.v11.homeloader.utils.PreferenceStorage;
import com.garnenor.v11.signing.data.CurrentScreenData;
import com.garnenor.v11.tablet.DownloadHtmlPages;
import com.garnenor.v11.webPages.WebDocument;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInPc;

/** The HTTPS download of the form pages from the stand-in PC, as the home screen follows it. */
@RunWith(RobolectricTestRunner.class)
public class HtmlPageDownloadTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final StandInPc pc = new StandInPc();
	private ZSHomeLoaderActivity home;

	@Before
	public void setUp() throws Exception {
		// CurrentScreenData is a process-wide singleton, so values left by another test are
		// cleared before the download reads it.
		CurrentScreenData.getInstance().destroyAll();
		pc.pages = Files.createTempDirectory("pages");
		for (int n = 0; n < 2; n++) {
			// The pages are copied into the temporary folder, so a test can overwrite one of them
			// without changing the source folder.
			Files.copy(Paths.get("stubs/pages/Form_" + n + ".html"), pc.pages.resolve("Form_" + n + ".html"));
		}
		// Port 0 lets the system choose a free port; startHttps writes the bound port back, and
		// baseUrl() builds its URLs from it.
		pc.httpsPort = 0;
		pc.startHttps();
		PreferenceStorage.persistData(app, "SetUpConfigured", true);
		home = Robolectric.buildActivity(ZSHomeLoaderActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		pc.stopHttps();
	}

	@Test
	public void downloadsEveryPageThenOpensTheForm() throws Exception {
		download(false);
		Intent form = awaitStartedActivity();
		assertEquals(ZSFormViewActivity_Alternate.class.getName(), form.getComponent().getClassName());
		// The status line ends at 2/2, matching the page count of 2 passed as the fourth argument
		// of downloadConfigData.
		assertEquals("Downloading : 2/2", status());
		Bundle data = form.getBundleExtra("DownloadedData");
		assertEquals(2, data.getStringArrayList("html_fileNames").size());
		for (String page : data.getStringArrayList("html_fileNames")) {
			// Each stored file, located through WebDocument.returnFilePath, must equal the served
			// page when both are read as UTF-8 text.
			String stored = new String(Files.readAllBytes(Paths.get(WebDocument.returnFilePath(app, page))), StandardCharsets.UTF_8);
			assertEquals(new String(Files.readAllBytes(pc.pages.resolve(page)), StandardCharsets.UTF_8), stored);
		}
	}

	@Test
	public void showHelpOpensTheHelpPageWhoseOkOpensTheForm() throws Exception {
		download(true);
		until(() -> home.findViewById(R.id.helpScreen).getVisibility() == View.VISIBLE);
		// The regular expression accepts either HelpPage1200.html or HelpPage1280.html from the
		// assets.
		assertTrue(shadowOf((WebView) home.findViewById(R.id.helpScreenWebView)).getLastLoadedUrl().matches("file:///android_asset/HelpPage12[08]0.html"));
		// The latest wake lock is expected to be held while the help page shows and to be released
		// once OK opens the form.
		PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screenOn.isHeld());
		home.findViewById(R.id.okHelp).performClick();
		assertEquals(ZSFormViewActivity_Alternate.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertFalse(screenOn.isHeld());
	}

	@Test
	public void relaunchFromTheHelpPageLetsTheScreenSleep() throws Exception {
		download(true);
		until(() -> home.findViewById(R.id.helpScreen).getVisibility() == View.VISIBLE);
		// What the restart broadcast runs; the CHAP service it then binds again is not played here.
		home.notifyrelaunch();
		// After notifyrelaunch the help view is gone and the wake lock is released, so the screen
		// may turn off.
		assertEquals(View.GONE, home.findViewById(R.id.helpScreen).getVisibility());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void malformedPageIsReportedAndRetriedUntilWhole() throws Exception {
		Path second = pc.pages.resolve("Form_1.html");
		byte[] whole = Files.readAllBytes(second);
		// Form_1 is cut down to a partial document, so every fetch of it is malformed while Form_0
		// stays whole.
		Files.write(second, "<html><body>cut short".getBytes(StandardCharsets.UTF_8));
		download(false);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		long firstFailure = System.currentTimeMillis();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Cannot download documents"));
		// No form is opened while a page is malformed.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		// Seven malformed fetches of the page in a row, each after a pause, bring the offer to reset.
		until(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("It is taking too long"));
		// Only a lower bound on the wait is checked, five times IO_RETRY_DELAY, so a slow machine
		// cannot make this assertion fail.
		assertTrue(System.currentTimeMillis() - firstFailure >= 5 * HtmlPageDownload.IO_RETRY_DELAY);

		// Restoring the page lets a later retry succeed, and the form then opens without a new
		// download request.
		Files.write(second, whole);
		awaitStartedActivity();
	}

	@Test
	public void downloadAfterAResetRunsToTheEnd() throws Exception {
		HtmlPageDownload service = Robolectric.buildService(HtmlPageDownload.class).create().get();
		// The reset receiver is read from the private field mResetReceiver and called directly, so
		// the download that follows runs on the same service instance that was reset.
		BroadcastReceiver reset = ReflectionHelpers.getField(service, "mResetReceiver");
		reset.onReceive(app, new Intent("com.garnenor.v11.homeloader.app.restartGarnenorHomeloader"));
		download(false, service);
		assertEquals(2, awaitStartedActivity().getBundleExtra("DownloadedData").getStringArrayList("html_fileNames").size());
	}

	/**
	 * Builds a new HtmlPageDownload for every call.
	 */
	private void download(boolean showHelp) throws Exception {
		download(showHelp, Robolectric.buildService(HtmlPageDownload.class).create().get());
	}

	private void download(boolean showHelp, HtmlPageDownload downloader) throws Exception {
		// The binder is used in-process through the AIDL stub; the arguments are showHelp, a
		// two-entry boolean array, the first page URL, the page count 2, the value 5, the URLs of
		// both pages and the progress URL.
		DownloadHtmlPages service = DownloadHtmlPages.Stub.asInterface(downloader.onBind(new Intent()));
		String first = pc.baseUrl() + "Form_0.html";
		service.downloadConfigData(showHelp, new boolean[2], first, 2, 5,
				new String[] { first, pc.baseUrl() + "Form_1.html" }, pc.baseUrl() + "progress");
	}

	private Intent awaitStartedActivity() {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the lambda keeps the intent it
		// found in the array instead of calling the method a second time.
		until(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
		return started[0];
	}

	private String status() {
		return ((TextView) home.findViewById(R.id.chapserver_state)).getText().toString();
	}
}
