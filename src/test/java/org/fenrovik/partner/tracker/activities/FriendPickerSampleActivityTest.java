/*
 * Walks from a partner edit screen to FriendPickerSampleActivity and then PickFriendsActivity with
 * nobody signed in to Facebook. It checks that the login button stays shown and that the picker
 * toasts an exception. It then sets a selected friend on the application directly, passes both
 * results back by hand, and checks the partner form's name, birthday and gender.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class FriendPickerSampleActivityTest extends JobTest {

	@Test
	public void withNobodySignedInShowsLoginThenPickedFriendFillsPartner() throws JSONException {
		// A logged-in app user is needed before the partners tab opens.
		loggedIn();
		PartnersActivity grid = start(PartnersActivity.class, tab("partners"));
		PartnerEditActivity edit = start(PartnerEditActivity.class, tapCell(grid, 0));

		click(edit, "From Facebook");
		Intent fbIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
		FriendPickerSampleActivity fb = start(FriendPickerSampleActivity.class, fbIntent);
		click(fb, "Log in with Facebook");
		assertEquals(View.VISIBLE, fb.findViewById(R.id.login_button).getVisibility());
		View pickButton = fb.findViewById(R.id.pickFriendsButton);
		// The pick button is hidden, but performClick still runs its listener, which is how the
		// picker is reached here.
		assertEquals(View.GONE, pickButton.getVisibility());

		pickButton.performClick();
		Intent pickIntent = shadowOf(fb).getNextStartedActivityForResult().intent;
		start(PickFriendsActivity.class, pickIntent);
		assertEquals("Exception: Facebook is not available here: no user is signed in", ShadowToast.getTextOfLatestToast());

		// The friend is placed on the application where the picker result is read from. The
		// birthday "05/12/1990" is expected to show as 12.05.1990.
		app().setSelectedUsers(Arrays.asList(new JSONObject().put("first_name", "Jana").put("last_name", "Mala")
				.put("id", "1001").put("name", "Jana Mala").put("birthday", "05/12/1990").put("gender", "male")));
		shadowOf(fb).receiveResult(pickIntent, Activity.RESULT_OK, null);
		// the friend's picture download from Facebook can't be had here: it is left unrun
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		// The edit screen now gets the friend screen's result, which fills the form.
		shadowOf(edit).receiveResult(fbIntent, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
		assertEquals("Jana Mala 12.05.1990", text(edit, R.id.text1) + " " + text(edit, R.id.text1s) + " " + text(edit, R.id.text2));
		// The male button's background is built from the male drawable after the friend's "gender"
		// of "male".
		assertEquals(R.drawable.male, shadowOf(edit.findViewById(R.id.btnMale).getBackground()).getCreatedFromResId());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
