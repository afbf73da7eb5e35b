package org.fenrovik.partner.tracker;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;

import org.fenrovik.partner.tracker.activities.MainActivity;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.BackendServer;

/**
 * Base of the job tests: points BL at the backend stand-in, started once in this JVM on a
 * loopback port, and runs each AsyncTask's background part in line so that idling the main
 * looper finishes it. Each test makes its own users, so tests share no data.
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
		Places.answer();
	}

	protected static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Registers a new user living in the given place, through the app's own Server call. */
	protected static User newUser(String city, String country) {
		User u = new User();
		u.name = "user" + System.nanoTime();
		u.password = "secret";
		u.email = u.name + "@mail.example";
		u.Gender = "M";
		u.setLocation(city, country);
		return Server.register(u).user;
	}

	/** A new user, logged in as LoginActivity leaves one. */
	protected static User loggedIn() {
		User u = newUser("Brno", "Czechia");
		app().setUser(u);
		return u;
	}

	/** Starts the screen as the given intent would, and lets its first loads finish. */
	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	protected static <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Taps the grid's cell, as a person would, and gives the intent of the screen it starts. */
	protected static Intent tapCell(Activity screen, int position) {
		GridView cells = screen.findViewById(R.id.grid_view);
		cells.performItemClick(cells.getChildAt(position), position, position);
		idle();
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	/** Switches MainActivity to the tab, as a person would, and gives the intent it starts. */
	protected static Intent tab(String tag) {
		TabHost tabs = start(MainActivity.class).getTabHost();
		tabs.setCurrentTabByTag(tag);
		return shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
	}

	/** The URL with the backend's service path swapped for one that serves no operation: calls get no answer. */
	protected static String broken(String url) {
		return url.replace("/ServiceImplementation/Service.svc/", "/images/");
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
