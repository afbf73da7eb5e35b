package org.fenrovik.partner.tracker;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.BackendServer;

/**
 * Base of the job tests: points BL at the backend stand-in, started once in this JVM on a
 * loopback port, and runs each AsyncTask's background part in line so that idling the main
 * looper finishes it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	private static final String URL = "partner.tracker.url";

	@Before
	public void backend() throws IOException {
		if (System.getProperty(URL) == null) {
			System.setProperty(URL, BackendServer.start(0));
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the shown view whose text is the given one, as a person would. */
	protected static void click(Activity activity, String text) {
		click(activity.getWindow().getDecorView(), text);
	}

	protected static void click(View root, String text) {
		View v = find(root, text);
		assertNotNull("no view shows " + text, v);
		v.performClick();
		idle();
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
