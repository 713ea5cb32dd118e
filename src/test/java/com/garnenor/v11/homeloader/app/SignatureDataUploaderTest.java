/*
 * Drives the home activity's signature uploader against a local HTTPS server started per test. A
 * submit intent makes the uploader load the first live page. Each test then plays the page's
 * script calling garnenor.showSignaturePad and checks the status line and the next loaded URL.
 * Setup order matters: the screen-data singleton is cleared and one page's signature is stored
 * before the activity is built, and the server is stopped after every test.
 */
package com.garnenor.v11.homeloader.app;

import static com.garnenor.v11.Looping.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.utils.PreferenceStorage;
import com.garnenor.v11.pageData.PageDataHelper;
import com.garnenor.v11.signing.data.CurrentScreenData;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInPc;

/** The upload of the stored signatures into the PC's live pages, and the error alert around it. */
@RunWith(RobolectricTestRunner.class)
public class SignatureDataUploaderTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * StandInPc is the server the uploader talks to; the tests read its base URL and the posts it
	 * received.
	 */
	private final StandInPc pc = new StandInPc();
	private ActivityController<ZSHomeLoaderActivity> controller;
	private WebView page;
	/**
	 * The object the uploader's WebView exposes to page scripts under the name "garnenor", held as
	 * Object and called through reflection.
	 */
	private Object garnenor;

	@Before
	public void setUp() throws Exception {
		// Port 0 is set before startHttps, and every URL in these tests is built from baseUrl()
		// rather than from a fixed port.
		pc.httpsPort = 0;
		pc.startHttps();
		// storeSignature fills this same singleton, so anything left in it would end up in the
		// stored page data.
		CurrentScreenData.getInstance().destroyAll();
		// Only Form_0 gets stored strokes. In the first test the first page's post call therefore
		// carries a nonzero argument, and the second page's carries 0.
		storeSignature("Form_0.html");
		PreferenceStorage.persistData(app, "SetUpConfigured", true);
		// The preference is persisted above so it is already in place when the activity reads it
		// during setup.
		controller = Robolectric.buildActivity(ZSHomeLoaderActivity.class).setup();
		// The extras match what the form screen sends home on submit (Submit and page_count, as
		// assertSubmittedHome checks), plus the first live page to load.
		controller.newIntent(new Intent(app, ZSHomeLoaderActivity.class).putExtra("Submit", true)
				.putExtra("authority_url", pc.baseUrl() + "Form_0.html").putExtra("page_count", 2));
		// Both fields are private and read by name, so renaming either one makes setUp fail before
		// any test runs.
		Object uploader = ReflectionHelpers.getField(controller.get(), "mSignatureDataUploader");
		page = ReflectionHelpers.getField(uploader, "mWebView");
		garnenor = shadowOf(page).getJavascriptInterface("garnenor");
	}

	@After
	public void tearDown() {
		pc.stopHttps();
	}

	@Test
	public void pushesEachPagesStoredDataAsThePageAsksForIt() throws Exception {
		assertEquals(pc.baseUrl() + "Form_0.html", shadowOf(page).getLastLoadedUrl());
		pageAsksForTheSignaturePad(pc.baseUrl() + "Form_0.html");
		// The status shows the position of the page that just asked against page_count; here 1 of
		// 2.
		assertEquals("Uploading : 1/2", status());
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().matches("javascript:postFormDataForDevice\\([1-9][0-9]*\\)"));

		pageAsksForTheSignaturePad(pc.baseUrl() + "Form_1.html");
		assertEquals("Uploading : 2/2", status());
		assertEquals("javascript:postFormDataForDevice(0)", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void errorPagesReloadTheCurrentPageOrStepBack() throws Exception {
		pageAsksForTheSignaturePad(pc.baseUrl() + "Form_0.html");
		pageAsksForTheSignaturePad(pc.baseUrl() + "Form_1.html");
		// Error pages are fed straight to shouldOverrideUrlLoading, as a navigation from the page
		// would be; only the URL loaded next is checked, not the return value.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, pc.baseUrl() + "PageError.html");
		assertEquals(pc.baseUrl() + "Form_1.html", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, pc.baseUrl() + "DataLossEError.html");
		assertEquals(pc.baseUrl() + "Form_0.html", shadowOf(page).getLastLoadedUrl());

		// Data lost right after the first page: there is no page before it, so the first is loaded again.
		pageAsksForTheSignaturePad(pc.baseUrl() + "Form_0.html");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, pc.baseUrl() + "DataLossEError.html");
		assertEquals(pc.baseUrl() + "Form_0.html", shadowOf(page).getLastLoadedUrl());
		pageAsksForTheSignaturePad(pc.baseUrl() + "Form_0.html");
		// After the step back to Form_0, the count restarts at 1 rather than going on to 3.
		assertEquals("Uploading : 1/2", status());
	}

	@Test
	public void errorAlertResetsThePcConnectionOrRestartsTheUpload() throws Exception {
		// The reset request goes to the server's path, so the negative button's post shows up in
		// pc.posts().
		CurrentScreenData.getInstance().setResetAppRequestUrl(pc.baseUrl() + "progress");
		pageAsksForTheSignaturePad(pc.baseUrl() + "Form_0.html");

		// Message 12 on the activity handler brings up the alert these buttons belong to; idle()
		// runs the message so the dialog exists before it is looked up.
		controller.get().getActivityHandler().sendEmptyMessage(12);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The neutral button restarts the upload by loading the current page again.
		assertEquals(pc.baseUrl() + "Form_0.html", shadowOf(page).getLastLoadedUrl());

		controller.get().getActivityHandler().sendEmptyMessage(12);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// This is polled with until rather than asserted, because the post is expected to reach
		// the server after the click returns.
		until(() -> pc.posts().contains("/ResetConnection ResetConnection"));
	}

	/** Plays the PC's live page: it starts loading, then its script calls garnenor.showSignaturePad. */
	private void pageAsksForTheSignaturePad(String url) throws Exception {
		// onPageStarted comes first so the uploader knows which page is asking before the script
		// call arrives.
		shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
		Method show = garnenor.getClass().getMethod("showSignaturePad", String.class, int.class, int.class, int.class, int.class,
				String.class, String.class);
		// setAccessible lets invoke succeed even when the method's declaring class is not public.
		show.setAccessible(true);
		// The arguments are fixed values; the tests check only what the uploader loads and shows
		// afterwards.
		show.invoke(garnenor, "200", 0, 0, 0, 0, "#000000", "200");
		// Draining the main looper runs the work the call posts, including the status update and
		// the next load.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores a stroke for the page in SignatureFile.xml as the form screen does on Next. */
	private void storeSignature(String pageName) {
		CurrentScreenData screen = CurrentScreenData.getInstance();
		PageDataHelper helper = new PageDataHelper(app, true);
		// Two real points at pressure 1 followed by (-1, -1) at pressure -1, the pen-up separator
		// that ends a stroke.
		for (PointF point : new PointF[] { new PointF(20, 30), new PointF(40, 50), new PointF(-1, -1) }) {
			screen.setPlottedCoordinates(point);
			screen.setPressureValue(point.x < 0 ? -1f : 1f);
			screen.setVelocityCoordinates(new PointF(0, 0));
		}
		// Location and page size are stored with the strokes, as the form screen records them for
		// each page.
		screen.setCurrentGPSLocation("12.5,-3.25");
		screen.setWebViewHeight(400);
		screen.setWebViewWidth(300);
		helper.storePageData(pageName);
		// Clearing after storing keeps the singleton's strokes out of the next page's data.
		screen.clearSignatureValues();
	}

	private String status() {
		return ((TextView) controller.get().findViewById(R.id.chapserver_state)).getText().toString();
	}
}
