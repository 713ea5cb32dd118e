/*
 * Checks that a boot-completed broadcast deletes the stored signature file. The test creates
 * SignatureFile.xml at the path WebDocument gives, sends the broadcast, drains the main looper so
 * the receiver runs, and then expects the file to be gone.
 */
package com.garnenor.v11.broadcastReceivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garnenor.v11.webPages.WebDocument;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RebootReceiverTest {

	@Test
	public void bootWipesTheStoredDocuments() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File signatures = new File(WebDocument.returnFilePath(app, "SignatureFile.xml"));
		// createNewFile returns false if the file already exists, so this assert also proves the
		// file was absent before the boot.
		assertTrue(signatures.createNewFile());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(signatures.exists());
	}
}
