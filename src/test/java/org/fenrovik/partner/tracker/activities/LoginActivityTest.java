package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends JobTest {

	@Test
	public void firstStartShowsTheVideoThenTheLoginFormRefusingAnEmptyId() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Dialog video = ShadowDialog.getLatestDialog();
		assertTrue(video.isShowing());
		video.findViewById(R.id.skip).performClick();
		assertFalse(video.isShowing());
		assertEquals(View.VISIBLE, login.findViewById(R.id.text1).getVisibility());

		click(login, "Log in");
		assertEquals("Enter your id", ShadowToast.getTextOfLatestToast());
	}
}
