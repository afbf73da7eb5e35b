/*
 * Fills in the partner edit screen for a new partner and checks what reaches the grid and the
 * server. The fields come from typing, a date picker, LocationActivity, a gallery photo and picked
 * events, and in the second test from the phone's contacts. The nested Provider serves the photo
 * and the contacts once it is registered under the gallery's or the contacts' authority. Every
 * screen the editor starts for a result gets its answer through receiveResult with the intent it
 * was started with, and the finished editor's own result reaches the grid the same way.
 */
package org.fenrovik.partner.tracker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;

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

public class PartnerEditActivityTest extends JobTest {

	private User user;
	private PartnersActivity grid;
	private Intent addIntent;
	private PartnerEditActivity edit;

	/** The gallery's and the contacts app's data, as their providers hand them out. */
	public static class Provider extends ContentProvider {
		/**
		 * pickPhoto writes this PNG file, and openFile serves it for any URI.
		 */
		static File photo;
		/**
		 * Each row holds a contact id, a given name, a family name, then one or more phone
		 * numbers; the first contact has two phones, which shows which one the editor takes.
		 */
		static final String[][] CONTACTS = { { "7", "Jana", "Mala", "+420 111", "+420 222" }, { "8", "Petra", "Nova", "+420 333" } };

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			for (String[] c : CONTACTS) {
				// The contact URI is answered with the contact's id alone.
				if (uri.getPath().equals("/contacts/" + c[0])) {
					return rows(cols, c[0]);
				} else if (uri.getPath().equals("/data/phones") && args[0].equals(c[0])) {
					return rows(cols, (Object[]) Arrays.copyOfRange(c, 3, c.length));
				} else if (uri.getPath().equals("/data") && sel.endsWith(" = " + c[0]) && args[0].equals(StructuredName.CONTENT_ITEM_TYPE)) {
					MatrixCursor m = new MatrixCursor(new String[] { StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME,
							StructuredName.DISPLAY_NAME });
					m.addRow(new Object[] { c[1], c[2], c[1] + " " + c[2] });
					return m;
				}
			}
			// Gallery URIs get one row holding 0; any other URI gets no cursor.
			return uri.getAuthority().equals("test.gallery") ? rows(cols, 0) : null;
		}

		/**
		 * Builds one row per value, each row carrying only that value.
		 */
		private static Cursor rows(String[] cols, Object... values) {
			MatrixCursor c = new MatrixCursor(cols);
			for (Object v : values) {
				c.addRow(new Object[] { v });
			}
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void addPartnerWithAllFieldsRefusingMissingNameAndPhone() throws IOException {
		openAdd();
		Event e1 = event("Praha"), e2 = event("Brno");
		click(edit, "Done");
		assertEquals("Required fields: name, phone", ShadowToast.getTextOfLatestToast());

		type(R.id.text1, "Eva");
		type(R.id.text1s, "Kral");
		type(R.id.text4, "+420 777");
		type(R.id.text5, "tall");
		type(R.id.textAzet, "evka");
		((RatingBar) edit.findViewById(R.id.ratingBar)).setRating(4);
		edit.findViewById(R.id.btnMale).performClick();
		edit.findViewById(R.id.text2).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months here count from zero, so 4 is May and the field shows 12.05.1990.
		date.updateDate(1990, 4, 12);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("12.05.1990", text(R.id.text2));

		edit.findViewById(R.id.text3).performClick();
		Intent place = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The place given to Places.answer is the one the map search yields here, as the saved
		// city and the coordinates 49.6 and 17.25 show.
		Places.answer(Places.place("Main 1", "Olomouc", "Czechia", 49.6, 17.25));
		LocationActivity map = start(LocationActivity.class, place);
		((TextView) map.findViewById(R.id.search)).setText("Olomouc");
		click(map, "Find");
		click(map, "Done");
		shadowOf(edit).receiveResult(place, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		assertEquals("Olomouc, Czechia", text(R.id.text3));

		pickPhoto();
		for (Event e : new Event[] { e1, e2 }) {
			click(edit, "Add event");
			Intent events = shadowOf(edit).getNextStartedActivityForResult().intent;
			// The editor opens the events list in pick mode, and each picked event comes back as
			// an extra.
			assertTrue(events.getBooleanExtra("pick", false));
			shadowOf(edit).receiveResult(events, Activity.RESULT_OK, new Intent().putExtra("event", e).putExtra("refreshEvents", false));
		}
		assertEquals("2", text(R.id.text6));

		click(edit, "Done");
		// Handing the editor's result to the grid makes it show the count and put the new partner
		// in cell 1, after the add tile in cell 0.
		shadowOf(grid).receiveResult(addIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		idle();
		assertEquals("1 partner", ((TextView) grid.findViewById(R.id.top_text)).getText().toString().trim());
		assertEquals("Eva", ((Partner) ((GridView) grid.findViewById(R.id.grid_view)).getItemAtPosition(1)).name);

		Partner p = Server.getPartners(user, 10, 0, "desc", "DateOfInsertion").partners.get(0);
		// The stored partner carries every field entered above, with the rating and the
		// coordinates turned into text so one comparison covers them all.
		assertEquals("Eva Kral +420 777 tall evka 4 M 12.05.1990 Olomouc Czechia 49.6 17.25", String.join(" ", p.name, p.surname,
				p.telephone, p.description, p.azetName, "" + p.Rating, p.Gender, new SimpleDateFormat("dd.MM.yyyy").format(p.dateOfBirth),
				p.city, p.country, "" + p.latitude, "" + p.longitude));
		for (String url : new String[] { p.imageUrl, p.ImageThumbUrl }) {
			// Both the full image URL and the thumbnail URL must open and give at least one byte,
			// since read returns -1 only at end of stream.
			assertTrue(new URL(url).openStream().read() >= 0);
		}
		// The events keep the order they were picked in.
		assertEquals(e1.id + " " + e2.id, p.events.get(0).id + " " + p.events.get(1).id);
	}

	@Test
	public void eachPhoneContactFillsNameSurnameFirstPhoneAndNoPhoto() {
		openAdd();
		// Registers Provider under the contacts authority so that picked contact URIs reach it.
		Robolectric.setupContentProvider(Provider.class, Contacts.CONTENT_URI.getAuthority());
		for (String[] c : Provider.CONTACTS) {
			click(edit, "From contacts");
			Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
			assertEquals(Contacts.CONTENT_URI, pick.getData());
			// Answers the pick with the contact's URI, built from the id in column 0.
			shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, c[0])));
			// Only the first phone, c[3], is taken, even for the contact that has two.
			assertEquals(c[1] + " " + c[2] + " " + c[3], text(R.id.text1) + " " + text(R.id.text1s) + " " + text(R.id.text4));
			// Filling from a contact leaves the photo empty.
			assertNull(((ImageView) edit.findViewById(R.id.image)).getDrawable());
		}
	}

	private void openAdd() {
		user = loggedIn();
		grid = start(PartnersActivity.class, tab("partners"));
		// With no partners yet, tapping the add tile gives the editor's intent, which is kept so
		// the editor's result can go back to the grid.
		addIntent = tapCell(grid, 0);
		edit = start(PartnerEditActivity.class, addIntent);
	}

	private void pickPhoto() throws IOException {
		// Each call makes a new temporary file, which Provider.openFile later reads.
		Provider.photo = File.createTempFile("photo", ".png");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream o = new FileOutputStream(Provider.photo)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// A separate authority sends gallery URIs to the same Provider class.
		Robolectric.setupContentProvider(Provider.class, "test.gallery");
		edit.findViewById(R.id.image).performClick();
		Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The gallery pick asks for any image type.
		assertEquals("image/*", gallery.getType());
		// The returned URI uses the test.gallery authority, which Provider answers with one row
		// and the PNG.
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/1")));
		assertNotNull(((ImageView) edit.findViewById(R.id.image)).getDrawable());
	}

	private Event event(String city) {
		Event e = new Event();
		e.city = city;
		e.country = "Czechia";
		// The event is saved first, so it has a server id the editor can attach.
		return Server.updateEvent(user, e).event;
	}

	private void type(int id, String value) {
		((TextView) edit.findViewById(id)).setText(value);
	}

	private String text(int id) {
		return ((TextView) edit.findViewById(id)).getText().toString();
	}
}
