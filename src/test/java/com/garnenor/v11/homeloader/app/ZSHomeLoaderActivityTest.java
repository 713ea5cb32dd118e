package com.garnenor.v11.homeloader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.garnenor.v11.dialogs.AdminLogIn;
import com.garnenor.v11.homeloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZSHomeLoaderActivityTest {

	@Test
	public void firstRunShowsStatusLineAndAdminLogIn() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ZSHomeLoaderActivity home = Robolectric.buildActivity(ZSHomeLoaderActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, home.findViewById(R.id.chapserver_state).getVisibility());
		AdminLogIn dialog = (AdminLogIn) home.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(dialog.isDialogVisible());
		assertTrue(dialog.getDialog().isShowing());
	}
}
