/*
 * Starts DeviceDetector and DeviceAvailability by hand and queries their ports through StandInPc,
 * checking the answers against ZSUtils and CurrentScreenData. It then ends detection with a
 * broadcast and checks that both ports refuse connections and stay shut.
 */
package com.garnenor.v11.pcdetect;

import static com.garnenor.v11.Looping.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.garnenor.v11.homeloader.utils.ZSUtils;
import com.garnenor.v11.signing.data.CurrentScreenData;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInPc;

/** PC detection on ports 50052 and 50051, probed by the stand-in PC program. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final StandInPc pc = new StandInPc();

	@Test
	public void answersNameVersionAndAvailability() throws Exception {
		// CurrentScreenData is a singleton shared across tests, so it is emptied first; with no
		// reset-app URL set, the availability answer is the bare DONE.
		CurrentScreenData.getInstance().destroyAll();
		run(Robolectric.buildService(DeviceDetector.class).create().get());
		run(Robolectric.buildService(DeviceAvailability.class).create().get());

		assertEquals(ZSUtils.findDeviceName(app), retry(pc::deviceName));
		assertEquals(ZSUtils.findVersionName(app), retry(pc::version));
		assertEquals("<AVAILABILITY>DONE<AVAILABILITY>", retry(pc::availability));
		CurrentScreenData.getInstance().setResetAppRequestUrl("https://127.0.0.1:8443/progress");
		// Once a reset-app request URL is set, the answer adds '#' and that URL's host after DONE.
		assertEquals("<AVAILABILITY>DONE#127.0.0.1<AVAILABILITY>", retry(pc::availability));

		// The home screen's end of detection stops both services: their ports stay shut.
		Thread.sleep(200);
		app.sendBroadcast(new Intent("com.garnenor.v11.homeloader.app.EndDetectionService"));
		until(() -> refused(SocketOperations.PORT_RECOGNISE_DEVICE) && refused(SocketOperations.PORT_DETECT_DEVICE_AVAILABILITY));
		// The second pause and the repeated check make sure that neither port opens again after it
		// was seen shut.
		Thread.sleep(200);
		assertTrue(refused(SocketOperations.PORT_RECOGNISE_DEVICE) && refused(SocketOperations.PORT_DETECT_DEVICE_AVAILABILITY));
	}

	/**
	 * Returns true when a TCP connect to the port on pc.tabletHost throws any IOException; a
	 * connect that succeeds is closed at once by try-with-resources.
	 */
	private boolean refused(int port) {
		try (Socket probe = new Socket(pc.tabletHost, port)) {
			return false;
		} catch (IOException closed) {
			return true;
		}
	}

	/** Starts the service as the system does: its work runs on the service's own thread. */
	private static void run(IntentService service) {
		// IntentService passes the intent to its worker thread, so this call returns before the
		// service's work is done.
		service.onStartCommand(new Intent(), 0, 1);
	}

	/** Each answer reopens the port, so a probe may come before it listens again. */
	private static String retry(Callable<String> probe) throws Exception {
		// Up to 100 tries 50 ms apart, about 5 s in all; only IOException is retried, and any
		// other exception ends the test.
		for (int i = 0; i < 100; i++) {
			try {
				return probe.call();
			} catch (IOException notListening) {
				Thread.sleep(50);
			}
		}
		fail("no answer");
		return null;
	}
}
