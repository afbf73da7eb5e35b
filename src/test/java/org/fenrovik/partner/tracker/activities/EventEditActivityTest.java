/*
 * Exercises EventEditActivity reached from the grid's add tile and from an event's Edit button.
 * Every child screen's result is passed back by hand with receiveResult. The add test sets the
 * date, place, photo, description and partners, then checks the saved event on the server. That
 * includes the stored image turned by the orientation that Gallery reports, and the event
 * appearing on the partner's side. The edit tests check the no-change toast, a saved description,
 * and removal after confirming.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.fenrovik.partner.tracker.JobTest;
import org.fenrovik.partner.tracker.Places;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.User;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EventEditActivityTest extends JobTest {

	/** A saved event's detail screen, and the intent its Edit button started. */
	private EventDetailActivity detail;
	/**
	 * Set together with detail by editFromDetail and read by backToDetail, so those two calls must
	 * run in that order within a test.
	 */
	private Intent editAsked;

	/** The gallery's side: one 40x20 PNG, stored turned by 90 degrees. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by pickPhoto before the provider is registered. openFile opens whatever file this
		 * holds, for any URI.
		 */
		static File png;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Answers every query with one row holding 90. addRow rejects a row whose length
			// differs from the column count, so only a one-column projection is accepted.
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { 90 });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * Writes are not supported: insert gives no URI, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static Partner partner(User u, String name) {
		Partner p = new Partner();
		p.name = name;
		p.telephone = "123";
		return Server.updatePartner(u, p).partner;
	}

	/**
	 * An event with only a description and no date, saved so that it has an id.
	 */
	private static Event savedEvent(User u) {
		Event e = new Event();
		e.description = "first";
		return Server.updateEvent(u, e).event;
	}

	/** Starts the screen the calling one asked for, with the intent it built. */
	private static <T extends Activity> T follow(Activity caller, Class<T> screen) {
		// Pops the caller's next for-result start, checks its target class, and starts that class
		// with the same intent so that its extras reach the child.
		Intent next = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return start(screen, next);
	}

	private static void pickPlace(EventEditActivity edit) {
		edit.findViewById(R.id.text2).performClick();
		// peek leaves the intent queued for follow to pop, and this copy is kept to deliver the
		// result.
		Intent asked = shadowOf(edit).peekNextStartedActivityForResult().intent;
		LocationActivity location = follow(edit, LocationActivity.class);
		// The answer is queued before the search, which consumes it.
		Places.answer(Places.place("Main 1", "Vienna", "Austria", 48.2, 16.37));
		EditText search = (EditText) location.findViewById(R.id.search);
		search.setText("Vienna");
		// The search action starts the lookup. idle runs it, so a place is chosen before Done is
		// pressed.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		click(location, "Done");
		shadowOf(edit).receiveResult(asked, shadowOf(location).getResultCode(), shadowOf(location).getResultIntent());
	}

	private static void pickPhoto(EventEditActivity edit) throws IOException {
		// The temp file is removed when the JVM exits. A blank 40x20 RGB image is enough, because
		// only its size is checked later.
		Gallery.png = File.createTempFile("photo", ".png");
		Gallery.png.deleteOnExit();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", Gallery.png);
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		edit.findViewById(R.id.image).performClick();
		Intent asked = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, asked.getAction());
		// The picked item's URI comes back as the data of an OK result.
		shadowOf(edit).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
	}

	private static void addPartner(EventEditActivity edit, Partner p) {
		click(edit, "Add partner");
		Intent asked = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The partner screen is asked with the "pick" flag set, and the chosen partner is returned
		// in the "partner" extra.
		assertTrue(asked.getBooleanExtra("pick", false));
		shadowOf(edit).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("partner", p));
	}

	@Test
	public void addTileSavesDatePlacePhotoDescriptionAndPartnersRefusingAPartnerTwice() throws IOException {
		User u = loggedIn();
		Partner anna = partner(u, "Anna"), eva = partner(u, "Eva");
		EventsActivity grid = start(EventsActivity.class);
		GridView view = (GridView) grid.findViewById(R.id.grid_view);
		// Position 0 is the add tile, which opens the edit screen for a new event.
		view.performItemClick(view.getChildAt(0), 0, 0);
		Intent asked = shadowOf(grid).peekNextStartedActivityForResult().intent;
		EventEditActivity edit = follow(grid, EventEditActivity.class);

		edit.findViewById(R.id.text1).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are zero-based, so MARCH with day 14 gives the name 14.03.2021.
		date.updateDate(2021, Calendar.MARCH, 14);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		pickPlace(edit);
		pickPhoto(edit);
		((EditText) edit.findViewById(R.id.text3)).setText("dinner");
		addPartner(edit, anna);
		addPartner(edit, eva);
		// Adding Anna a second time is refused with a toast, so only two partners are saved.
		addPartner(edit, anna);
		assertEquals("Event already contains this partner.", ShadowToast.getTextOfLatestToast());
		click(edit, "Done");
		// The grid gets the edit screen's result and reloads. idle lets that reload finish before
		// the reads below.
		shadowOf(grid).receiveResult(asked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle();

		Event saved = Server.getEvents(u, 10, 0, "desc", "Date").events.get(0);
		assertEquals("1 event ", ((TextView) grid.findViewById(R.id.top_text)).getText().toString());
		// The new event takes cell 1, just behind the add tile.
		assertEquals(saved, view.getItemAtPosition(1));
		assertEquals("14.03.2021", saved.getName());
		assertEquals("Vienna", saved.city);
		assertEquals("Austria", saved.country);
		assertEquals(48.2, saved.latitude, 1e-9);
		assertEquals("dinner", saved.description);
		assertEquals(2, saved.partners.size());
		assertNotNull(saved.ImageThumbUrl);
		// The source was 40 wide and 20 high. A stored width of 20 and height of 40 show the
		// 90-degree turn was applied when saving.
		BufferedImage stored = ImageIO.read(new URL(saved.imageUrl));
		assertEquals(20, stored.getWidth());
		assertEquals(40, stored.getHeight());
		// Saving also links the event to each of its partners, so Eva's first event is this one.
		assertEquals(saved, Server.getPartner(u, eva.id).partner.events.get(0));
	}

	private EventEditActivity editFromDetail(Event e) {
		// The detail screen is given the event object itself in "event", not an id.
		detail = start(EventDetailActivity.class, new Intent(app(), EventDetailActivity.class).putExtra("event", e));
		click(detail, "Edit");
		// Same peek-then-follow pattern as in pickPlace, so backToDetail can answer this intent.
		editAsked = shadowOf(detail).peekNextStartedActivityForResult().intent;
		return follow(detail, EventEditActivity.class);
	}

	private void backToDetail(EventEditActivity edit) {
		shadowOf(detail).receiveResult(editAsked, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle();
	}

	@Test
	public void editFromDetailSaysNothingChangedThenSavesTheNewDescription() {
		User u = loggedIn();
		Event e = savedEvent(u);
		EventEditActivity edit = editFromDetail(e);

		// Done with no edits toasts instead of saving. The second Done below is the one whose
		// result goes back.
		click(edit, "Done");
		assertEquals("Nothing changed", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.text3)).setText("second");
		click(edit, "Done");
		backToDetail(edit);

		assertEquals("second", ((TextView) detail.findViewById(R.id.text3)).getText().toString());
		assertEquals("second", Server.getEvent(u, e.id).event.description);
		// Editing updates the existing event rather than adding a second one.
		assertEquals(1, Server.getEvents(u, 10, 0, "desc", "Date").events.size());
	}

	@Test
	public void removeAfterConfirmationDeletesTheEventOnTheBackend() {
		User u = loggedIn();
		EventEditActivity edit = editFromDetail(savedEvent(u));

		click(edit, "Remove event");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		backToDetail(edit);

		// The detail screen finishes because its event is gone.
		assertTrue(detail.isFinishing());
		assertEquals(0, Server.getEvents(u, 10, 0, "desc", "Date").events.size());
	}
}
