/*
 * Exercises the registration form opened from the login screen: field checks, the policy checkbox,
 * a name the backend already holds, and the policy page. fill() sets every field, presses the
 * female button, and picks the place by answering the LocationActivity request with a city and
 * country. It leaves the policy unticked, so each test decides when to tick it. A successful
 * registration is confirmed three ways: MainActivity starts, the app holds the new user, and the
 * backend accepts the chosen password and returns the entered details.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends JobTest {

	@Test
	public void registerChecksTheFormThenLogsInAUserTheBackendKnows() {
		RegisterActivity reg = openRegister();
		// nanoTime keeps the name unique across runs, so this registration does not collide with
		// an earlier user.
		String name = "reg" + System.nanoTime();
		fill(reg, "not-an-email", name);
		click(reg, "Register");
		assertEquals("Enter valid e-mail", ShadowToast.getTextOfLatestToast());
		((TextView) reg.findViewById(R.id.text1)).setText(name + "@mail.example");
		((TextView) reg.findViewById(R.id.text4)).setText("other");
		click(reg, "Register");
		assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
		((TextView) reg.findViewById(R.id.text4)).setText("pw1");
		// Without this tick the next press would stop at the policy toast, as the second test
		// shows.
		click(reg, "I agree with the policy");
		click(reg, "Register");

		Intent main = shadowOf(reg).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(name, app().getLoggedUser().name);
		User known = Server.login(null, name, "pw1").user;
		assertEquals(name + "@mail.example", known.email);
		// F comes from the female button pressed in fill, and Prague and Czechia come from the
		// location result faked there.
		assertEquals("F", known.Gender);
		assertEquals("Prague", known.city);
		assertEquals("Czechia", known.country);
	}

	@Test
	public void aTakenNameShowsTheServersMessageAndThePolicyMustBeAccepted() {
		String taken = newUser("Brno", "Czechia").name;
		RegisterActivity reg = openRegister();
		fill(reg, "x@mail.example", taken);
		click(reg, "Register");
		// With every field valid but the policy unticked, the policy toast comes first, so the
		// taken name is only reported after ticking.
		assertEquals("You have to agree with the policy", ShadowToast.getTextOfLatestToast());
		click(reg, "I agree with the policy");
		assertTrue(((CheckBox) reg.findViewById(R.id.checkbox)).isChecked());
		click(reg, "Register");
		assertEquals("User name " + taken + " is already taken", ShadowToast.getTextOfLatestToast());
		// A refused name starts no MainActivity and leaves no logged-in user.
		assertNull(shadowOf(reg).getNextStartedActivity());
		assertNull(app().getLoggedUser());
	}

	@Test
	public void policyPageLoadsInItsWebViewAndBackLeaves() {
		RegisterActivity reg = openRegister();
		click(reg, "Read the policy");
		Intent intent = shadowOf(reg).getNextStartedActivity();
		PolicyActivity policy = start(PolicyActivity.class, intent);
		WebView web = policy.findViewById(R.id.webView);
		assertEquals("http://sample-site.example/index.php?section=about&mobile=1",
				shadowOf(web).getLastLoadedUrl());
		click(policy, "Back");
		assertTrue(policy.isFinishing());
	}

	private static RegisterActivity openRegister() {
		// The register screen is built from the intent that the login screen's Register button
		// starts, so it opens the way a person reaches it.
		Activity login = LoginActivityTest.laterStart();
		click(login, "Register");
		return start(RegisterActivity.class, shadowOf(login).getNextStartedActivity());
	}

	/** Fills the form as a person would, the place picked on the map, the policy left unchecked. */
	private static void fill(RegisterActivity reg, String email, String name) {
		reg.findViewById(R.id.btnFemale).performClick();
		((TextView) reg.findViewById(R.id.text1)).setText(email);
		((TextView) reg.findViewById(R.id.text2)).setText(name);
		((TextView) reg.findViewById(R.id.text3)).setText("pw1");
		((TextView) reg.findViewById(R.id.text4)).setText("pw1");
		// Tapping the place field starts LocationActivity instead of taking typed text. The reply
		// delivered through receiveResult has to put "city, country" into the field.
		reg.findViewById(R.id.text5).performClick();
		Intent pick = shadowOf(reg).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(reg).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("city", "Prague").putExtra("country", "Czechia"));
		assertEquals("Prague, Czechia", ((TextView) reg.findViewById(R.id.text5)).getText().toString());
	}
}
