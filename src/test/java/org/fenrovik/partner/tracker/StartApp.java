/*
 * Launches LoginActivity with the launcher's MAIN intent, then drains the main looper so that work
 * posted during setup runs. It then dumps the text of every visible view to standard output. If a
 * tutorial dialog is showing over the screen, that dialog is printed and cancelled first, and the
 * activity's own view tree is printed after it.
 */
package org.fenrovik.partner.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.fenrovik.partner.tracker.activities.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its launcher would, under Robolectric as the Android host, and prints what
 * its first screen shows. Not part of the test run: README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		// Runs the tasks posted to the main looper, so that a dialog shown after setup already
		// exists when it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the last dialog created during this test, or null. The isShowing check skips a
		// dialog that was already dismissed.
		Dialog video = ShadowDialog.getLatestDialog();
		if (video != null && video.isShowing()) {
			System.out.println("== tutorial video dialog");
			print(video.getWindow().getDecorView());
			video.cancel();
		}
		System.out.println("== " + login.getClass().getSimpleName());
		print(login.getWindow().getDecorView());
	}

	/**
	 * Depth-first walk that prints one line per visible leaf. An invisible or gone view skips its
	 * whole subtree. TextView is tested before ViewGroup so that subclasses such as EditText print
	 * their text. Example: an EditText with empty text and the hint "Name" prints "EditText:
	 * (Name)".
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String hint = t.getHint() == null ? "" : " (" + t.getHint() + ")";
			System.out.println(v.getClass().getSimpleName() + ": " + t.getText() + hint);
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i));
			}
		} else {
			// A visible leaf that is not a TextView, such as an image, is printed by class name
			// only.
			System.out.println(v.getClass().getSimpleName());
		}
	}
}
