/*
 * Tests the form screen with two local HTML pages copied into the app's document path and the
 * WebView shadowed to a 600 px page. Helpers play what a real WebView and touch screen would do.
 * showPage reports a load finished at 100% and returns the signature pad; sign sends a down, a
 * batched move and an up. Assertions then read the CurrentScreenData singleton, the stored
 * SignatureFile.xml, view states and the intent that sends the user home. Setup clears the
 * singleton and the undo flag before each test.
 */
package com.garnenor.v11.homeloader.app;

import static com.garnenor.v11.Looping.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.utils.PreferenceStorage;
import com.garnenor.v11.homeloader.utils.ZSUtils;
import com.garnenor.v11.signing.data.CurrentScreenData;
import com.garnenor.v11.webPages.WebDocument;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInPc;

/**
 * RenderedWebView gives the page a height of 600 at scale 1, which the scroll and Next/Submit
 * logic measure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RenderedWebView.class)
public class ZSFormViewActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Each test is a fresh app process: no screen data, no undo under way.
		CurrentScreenData.getInstance().destroyAll();
		ZSFormViewActivity_Alternate.mUndoPressed = false;
		for (int n = 0; n < 2; n++) {
			// Files.copy with no options throws if the target exists, so this relies on each test
			// starting with an empty files directory.
			Files.copy(Paths.get("stubs/pages/Form_" + n + ".html"), Paths.get(WebDocument.returnFilePath(app, "Form_" + n + ".html")));
		}
	}

	@Test
	public void strokesAreStoredPerPageAndRestoredOnReturn() throws Exception {
		ZSFormViewActivity_Alternate form = Robolectric.buildActivity(ZSFormViewActivity_Alternate.class, formIntent()).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(12.5);
		fix.setLongitude(-3.25);
		// The simulated fix is stored as "latitude,longitude", checked once the page is shown.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		View pad = showPage(form, "Form_0.html");
		assertEquals("12.5,-3.25", CurrentScreenData.getInstance().getCurrentGPSLocation());
		// The stroke runs from (20, 30) through the midpoint (40, 50) to (60, 70).
		sign(pad, MotionEvent.TOOL_TYPE_FINGER, 20, 30, 60, 70);
		assertTrue(form.findViewById(R.id.undo).isEnabled());
		// The move's batched sample and its current one are both kept, then the pen-up separator.
		assertEquals(Arrays.asList(new PointF(20, 30), new PointF(40, 50), new PointF(60, 70), new PointF(-1, -1)),
				CurrentScreenData.getInstance().getPlottedCoordinates());

		// Next stores the first page's data in SignatureFile.xml under the encoded page name and
		// loads the next page.
		form.findViewById(R.id.next).performClick();
		showPage(form, "Form_1.html");
		// On the last page, Next is disabled.
		assertFalse(form.findViewById(R.id.next).isEnabled());
		String stored = new String(Files.readAllBytes(Paths.get(app.getFilesDir() + "/SignatureFile.xml")));
		assertTrue(stored, stored.contains(ZSUtils.encode("Form_0.html").trim()));

		form.findViewById(R.id.back).performClick();
		showPage(form, "Form_0.html");
		// Back reloads Form_0, and its four stored entries are read back into the singleton.
		until(() -> CurrentScreenData.getInstance().getSignatureDataListSize() == 4);
	}

	@Test
	public void undoRemovesTheLastStrokeAndTheToggleMovesTheSideBar() throws Exception {
		ZSFormViewActivity_Alternate form = Robolectric.buildActivity(ZSFormViewActivity_Alternate.class, formIntent()).setup().get();
		View pad = showPage(form, "Form_0.html");
		sign(pad, MotionEvent.TOOL_TYPE_FINGER, 20, 30, 60, 70);
		sign(pad, MotionEvent.TOOL_TYPE_FINGER, 80, 30, 120, 70);
		form.findViewById(R.id.undo).performClick();
		// Two strokes make eight entries; undo drops the last stroke with its separator, leaving
		// four.
		until(() -> CurrentScreenData.getInstance().getSignatureDataListSize() == 4);

		// Two toggles return the side bar to its start: aligned left and not selected.
		form.findViewById(R.id.left_right_toggle).performClick();
		form.findViewById(R.id.left_right_toggle).performClick();
		RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) form.findViewById(R.id.scroll_layout).getLayoutParams();
		assertEquals(RelativeLayout.TRUE, bar.getRules()[RelativeLayout.ALIGN_PARENT_LEFT]);
		assertFalse(form.findViewById(R.id.left_right_toggle).isSelected());
	}

	@Test
	public void upAndDownScrollAPageTallerThanTheScreen() throws Exception {
		// no_scroll all false makes the 600 px page need scrolling.
		ZSFormViewActivity_Alternate form = Robolectric.buildActivity(ZSFormViewActivity_Alternate.class, formIntent(new boolean[2])).setup().get();
		showPage(form, "Form_0.html");
		assertEquals(View.VISIBLE, form.findViewById(R.id.down).getVisibility());
		// Next stays disabled while the page still has to be scrolled.
		assertFalse(form.findViewById(R.id.next).isEnabled());
		form.findViewById(R.id.down).performClick();
		form.findViewById(R.id.down).performClick();
		assertEquals(20, form.findViewById(R.id.scrollView).getScrollY());
	}

	@Test
	public void submitOnTheLastPageFinishesToTheHomeScreen() throws Exception {
		ZSFormViewActivity_Alternate form = Robolectric.buildActivity(ZSFormViewActivity_Alternate.class, formIntent()).setup().get();
		showPage(form, "Form_0.html");
		// Submit is enabled only on the last page.
		assertFalse(form.findViewById(R.id.submit).isEnabled());
		form.findViewById(R.id.next).performClick();
		showPage(form, "Form_1.html");
		form.findViewById(R.id.submit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Submit opens a review fragment tagged "dialog"; its finishForms button ends the form.
		DialogFragment review = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("dialog");
		review.getView().findViewById(R.id.finishForms).performClick();
		assertSubmittedHome(form);
	}

	@Test
	public void stylusModeDrawsWithTheStylusOnly() throws Exception {
		// The preference is persisted before the activity is built, so the pad starts in stylus
		// mode.
		PreferenceStorage.persistData(app, "useStylus", true);
		ZSFormViewActivity_Alternate form = Robolectric.buildActivity(ZSFormViewActivity_Alternate.class, formIntent()).setup().get();
		View pad = showPage(form, "Form_0.html");
		sign(pad, MotionEvent.TOOL_TYPE_FINGER, 20, 30, 60, 70);
		// The finger stroke adds nothing, not even a separator.
		assertTrue(CurrentScreenData.getInstance().isEmpty());
		sign(pad, MotionEvent.TOOL_TYPE_STYLUS, 20, 30, 60, 70);
		assertEquals(4, CurrentScreenData.getInstance().getSignatureDataListSize());

		// A palm resting on the screen beside the stylus adds no points.
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, 80, 30));
		MotionEvent.PointerProperties stylus = new MotionEvent.PointerProperties();
		stylus.toolType = MotionEvent.TOOL_TYPE_STYLUS;
		MotionEvent.PointerProperties palm = new MotionEvent.PointerProperties();
		palm.id = 1;
		palm.toolType = MotionEvent.TOOL_TYPE_FINGER;
		// Pointer 0 is the stylus and pointer 1 a finger far away. Both current and batched
		// samples carry the palm, and only the stylus's coordinates may be recorded.
		MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 2, new MotionEvent.PointerProperties[] { stylus, palm },
				new MotionEvent.PointerCoords[] { coords(90, 40), coords(300, 300) }, 0, 0, 1f, 1f, 0, 0, 0, 0);
		move.addBatch(t + 20, new MotionEvent.PointerCoords[] { coords(100, 50), coords(301, 301) }, 0);
		pad.dispatchTouchEvent(move);
		pad.dispatchTouchEvent(touch(t + 30, MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_STYLUS, 100, 50));
		// Entries 4 to 7 are the second stroke, after the four from the first; the palm's (300,
		// 300) and (301, 301) are absent.
		assertEquals(Arrays.asList(new PointF(80, 30), new PointF(90, 40), new PointF(100, 50), new PointF(-1, -1)),
				CurrentScreenData.getInstance().getPlottedCoordinates().subList(4, 8));
	}

	@Test
	public void idleTimeoutReportsToThePcAndSubmits() throws Exception {
		StandInPc pc = new StandInPc();
		pc.httpsPort = 0;
		pc.startHttps();
		try {
			ZSFormViewActivity_Alternate form = Robolectric.buildActivity(ZSFormViewActivity_Alternate.class,
					formIntent(pc.baseUrl() + "progress")).setup().get();
			showPage(form, "Form_0.html");
			// Advancing the looper clock by one minute passes the max_idle_time of 1 set in
			// formIntent.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			until(() -> pc.posts().contains("/progress DisconnectedSessionAutoSubmissionCallback"));
			assertSubmittedHome(form);
		} finally {
			// The server is stopped even when an assertion fails, so no listener outlives the
			// test.
			pc.stopHttps();
		}
	}

	@Test
	public void restartBroadcastClosesTheForm() {
		ZSFormViewActivity_Alternate form = Robolectric.buildActivity(ZSFormViewActivity_Alternate.class, formIntent()).setup().get();
		// This action is the restart broadcast the form listens for; idle() delivers it.
		form.sendBroadcast(new Intent("com.garnenor.v11.homeloader.app.restartGarnenorHomeloader"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());
	}

	private static void assertSubmittedHome(ZSFormViewActivity_Alternate form) {
		Intent[] home = new Intent[1];
		// A one-element array lets the lambda keep the intent it polled for;
		// getNextStartedActivity is read until it returns one.
		until(() -> (home[0] = shadowOf(form).getNextStartedActivity()) != null);
		assertEquals(ZSHomeLoaderActivity.class.getName(), home[0].getComponent().getClassName());
		assertTrue(home[0].getBooleanExtra("Submit", false));
		// page_count comes from the form's own intent bundle, 2 here.
		assertEquals(2, home[0].getIntExtra("page_count", 0));
		assertTrue(form.isFinishing());
	}

	/** Plays the page's part of a load: started, then finished at 100%; returns the signature pad. */
	private static View showPage(ZSFormViewActivity_Alternate form, String page) {
		ViewGroup layout = (ViewGroup) form.findViewById(R.id.form_layout);
		// The page's WebView is the first child of form_layout, and the pad is added last.
		WebView web = (WebView) layout.getChildAt(0);
		// The test waits until this page's load has been requested before reporting it started.
		until(() -> shadowOf(web).getLastLoadedUrl().endsWith(page));
		shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		// Progress 100 stands for the finished load that makes the activity add the pad.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		until(() -> layout.getChildAt(layout.getChildCount() - 1) instanceof ZSFormViewActivity_Alternate.SignatureView);
		// One second of looper time runs work the activity posts with a delay after the load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return layout.getChildAt(layout.getChildCount() - 1);
	}

	/** A stroke of the given tool from (x1, y1) through the middle to (x2, y2). */
	private static void sign(View pad, int tool, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, tool, x1, y1));
		MotionEvent move = touch(t + 10, MotionEvent.ACTION_MOVE, tool, (x1 + x2) / 2, (y1 + y2) / 2);
		// addBatch makes (x2, y2) the current sample and moves the midpoint into the history, so a
		// handler reading history then current sees down, middle and end. The up event at the same
		// point adds only the separator.
		move.addBatch(t + 20, x2, y2, 1f, 1f, 0);
		pad.dispatchTouchEvent(move);
		pad.dispatchTouchEvent(touch(t + 30, MotionEvent.ACTION_UP, tool, x2, y2));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MotionEvent touch(long time, int action, int tool, float x, float y) {
		MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
		pointer.toolType = tool;
		// A single pointer with the given tool type; its coordinates carry pressure 1 from coords.
		return MotionEvent.obtain(time, time, action, 1, new MotionEvent.PointerProperties[] { pointer },
				new MotionEvent.PointerCoords[] { coords(x, y) }, 0, 0, 1f, 1f, 0, 0, 0, 0);
	}

	private static MotionEvent.PointerCoords coords(float x, float y) {
		MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
		at.x = x;
		at.y = y;
		at.pressure = 1f;
		return at;
	}

	private Intent formIntent() {
		// The default progress link points at a fixed local address that these tests never read
		// from.
		return formIntent("https://127.0.0.1:8443/progress");
	}

	private Intent formIntent(boolean[] noScroll) {
		Intent intent = formIntent();
		// getBundleExtra returns the bundle held in the intent, so changing it changes the
		// intent's extras.
		intent.getBundleExtra("DownloadedData").putBooleanArray("no_scroll", noScroll);
		return intent;
	}

	private Intent formIntent(String progressUrl) {
		Bundle data = new Bundle();
		data.putBoolean("show_help", false);
		// By default neither page needs scrolling, so Next and Submit depend only on the page
		// position.
		data.putBooleanArray("no_scroll", new boolean[] { true, true });
		data.putStringArrayList("html_fileNames", new ArrayList<String>(Arrays.asList("Form_0.html", "Form_1.html")));
		data.putString("authority_url", "https://127.0.0.1:8443/Form_0.html");
		data.putString("ProgressUpdateLink", progressUrl);
		// The first page is opened from the file copied in setUp.
		data.putString("form_url", Uri.fromFile(new File(WebDocument.returnFilePath(app, "Form_0.html"))).toString());
		data.putInt("page_count", 2);
		// The idle timeout the idle test runs past.
		data.putInt("max_idle_time", 1);
		return new Intent(app, ZSFormViewActivity_Alternate.class).putExtra("DownloadedData", data);
	}
}
