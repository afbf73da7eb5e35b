/*
 * Edits a Partner passed in the launching intent, or builds a new one when the "addPartner" extra
 * is set, and saves it to the server on a background task. The activity fills its views from the
 * partner while the initializing flag is set, so the text watchers skip those calls. After that,
 * each watcher, picker result and button writes straight into the shared partner object and sets
 * partnerChanged. Contact, Facebook and photo picks arrive through onActivityResult, and the *From
 * fields decide whether a pick may overwrite a field. Saving or removing ends through
 * finishWithPartner, which returns the result to the caller.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;

import httpimage.HttpImageManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.data.responses.Response;
import org.fenrovik.partner.tracker.data.responses.UpdatePartnerResponse;
import org.fenrovik.partner.tracker.tools.Helper;

public class PartnerEditActivity extends PTActivity implements DatePickerDialog.OnDateSetListener
{
	/**
	 * The object being edited; every edit is written into it at once, and UpdatePartnerTask sends
	 * it as it stands.
	 */
	private Partner partner;
	/**
	 * True when the screen creates a new partner. It hides the remove button, titles the screen
	 * "Add Partner", shifts the date picker back 18 years and makes a successful save increment
	 * partnersCount.
	 */
	private boolean addPartner;
	/**
	 * Set by the "pick" extra. It hides the Add Event button and is returned as "refreshPartners".
	 */
	private boolean createForPick;

	private ImageView maleBtn;
	private ImageView femaleBtn;
	private ImageView image;
	private TextView text1;
	private TextView text1s;
	private TextView text2;
	private TextView text3;
	private TextView text4;
	private TextView text5;
	private TextView text6;
	private TextView textAzet;
	private TextView tooltip;
	private LinearLayout layout;
	private View mainLayout;
	private View progress;

	/**
	 * Holds the date shown in the picker. showPartner loads the stored birth date into it, and
	 * onDateSet writes the chosen date back.
	 */
	private Calendar cal;
	/**
	 * Contacts row id taken from the picked contact. The name, number and photo lookups all read
	 * it, so it must be set before they run.
	 */
	private String contactID;
	private Uri uriContact;
	/**
	 * Set from the Facebook pick result and read later by the photo download task on its
	 * background thread.
	 */
	private String userFacebookId;

	/**
	 * Stays true until showPartner finishes filling the views, so the setText calls there do not
	 * count as user edits.
	 */
	private boolean initializing = true;
	/**
	 * Any real edit sets this. doneClick and onBackPressed only save or ask to save when it is
	 * true.
	 */
	private boolean partnerChanged = false;
	/**
	 * Copied from the event picker's result and passed to MyApplication only after a successful
	 * save.
	 */
	private boolean refreshEvents = false;

	private HttpImageManager mHttpImageManager;

	// 1 = user entered, 2 = retrieved from facebook, 3 = default value or phone contact
	private int photoFrom = 3;
	private int nameFrom = 3;
	private int SurnameFrom = 3;
	private int DateFrom = 3;
	private int PhoneFrom = 3;

	/**
	 * Fills every view from partner, then clears initializing as its last step. If initializing
	 * were cleared earlier, the setText calls here would run the watchers, mark every field as
	 * user-entered and set partnerChanged.
	 */
	private void showPartner()
	{
		if(!Helper.nullOrEmpty(partner.imageUrl))
		{
			Uri uri = Uri.parse(partner.imageUrl);
			if(uri != null)
			{
				// The image manager may return null when the image is not yet cached, and then the
				// photo is left unset here.
				Bitmap photo = mHttpImageManager.loadImage(new HttpImageManager.LoadRequest(uri));
				if(photo != null)
				{
					photo = Helper.getRoundedShape(photo, 100, 100);
					image.setImageBitmap(photo);
				}
			}
		}

		text1.setText(partner.name);
		text1s.setText(partner.surname);
		if(partner.dateOfBirth != null)
		{
			// Seeds the date picker with the stored birthday. Without a stored birthday, cal keeps
			// its current-time value.
			cal.setTime(partner.dateOfBirth);
			text2.setText(Helper.getDateStr(partner.dateOfBirth));
		}
		if(!Helper.nullOrEmpty(partner.city))
		{
			text3.setText(partner.getLocality());
		}
		if(!Helper.nullOrEmpty(partner.telephone))
		{
			text4.setText(partner.telephone);
		}
		if(!Helper.nullOrEmpty(partner.description))
		{
			text5.setText(partner.description);
		}

		// Shows the count and sets the list's visibility even when there are no events, because
		// addEventView, which also does this, is never called for an empty list.
		updateEventsLayout();
		for(int i = 0; i < partner.events.size(); i++)
		{
			addEventView(partner.events.get(i));
		}

		mainLayout.setVisibility(View.VISIBLE);

		showDone();

		initializing = false;
	}

	/**
	 * text6 shows the number of events. The list view is hidden when the count is zero.
	 */
	private void updateEventsLayout()
	{
		text6.setText(partner.events.size() + "");
		layout.setVisibility(partner.events.size() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Appends one row for event, with a delimiter before it unless it is the first child. Children
	 * therefore alternate row, delimiter, row, and removeEventView depends on that order.
	 */
	private void addEventView(Event event)
	{
		if(layout.getChildCount() > 0)
		{
			getLayoutInflater().inflate(R.layout.list_delimiter, layout, true);
		}

		View eventView = getLayoutInflater().inflate(R.layout.event_list_item_removable, layout, false); // get event view
		TextView text1 = (TextView) eventView.findViewById(R.id.text1); // get text1
		TextView text2 = (TextView) eventView.findViewById(R.id.text2); // get text2

		text1.setText(Helper.getDateStr(event.date));
		text2.setText(event.getLocality());
		// The tag links the row back to its Event. The click listener and removeEventView both
		// find the event through it.
		eventView.setTag(event);

		eventView.setOnClickListener(eventClickListener);

		layout.addView(eventView);

		updateEventsLayout();
	}

	/**
	 * Called after the event has left partner.events, so updateEventsLayout already shows the
	 * lower count.
	 */
	private void removeEventView(Event event)
	{
		updateEventsLayout();

		for(int i = 0; i < layout.getChildCount(); i++)
		{
			View view = layout.getChildAt(i);
			// Compares by reference, so only the exact Event object stored in the tag matches.
			if(view.getTag() == event)
			{
				layout.removeViewAt(i); // remove event view

				// Removes the delimiter next to the removed row. With children [E1, D, E2],
				// removing E2 at index 2 also removes D at index 1, leaving [E1]. Removing E1 at
				// index 0 leaves [D, E2], so index 0 is removed, leaving [E2].
				if(i > 0)
					layout.removeViewAt(i - 1); // remove delimiter
				else if(layout.getChildCount() > 0)
					layout.removeViewAt(0); // remove delimiter

				break;
			}
		}
	}

	private View.OnClickListener eventClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Event event = (Event) v.getTag();
			showRemoveEventDialog(event);
		}
	};

	private void showRemoveEventDialog(final Event event)
	{
		new AlertDialog.Builder(this).setTitle(Helper.getDateStr(event.date)).setMessage("Exclude event from partner?").setPositiveButton("Yes",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						removeEvent(event);
					}
				}).setNegativeButton("No", null).create().show();
	}

	/**
	 * Drops the event from the model before removing its view, so the count shown by
	 * removeEventView is already correct.
	 */
	private void removeEvent(Event event)
	{
		partner.events.remove(event);
		removeEventView(event);
		partnerChanged = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.partner_edit);
		
		showBack();
		
		maleBtn = (ImageView) findViewById(R.id.btnMale);
		femaleBtn = (ImageView) findViewById(R.id.btnFemale);
		image = (ImageView) findViewById(R.id.image);
		text1 = (TextView) findViewById(R.id.text1);
		text1s = (TextView) findViewById(R.id.text1s);
		text2 = (TextView) findViewById(R.id.text2);
		text3 = (TextView) findViewById(R.id.text3);
		text4 = (TextView) findViewById(R.id.text4);
		text5 = (TextView) findViewById(R.id.text5);
		text6 = (TextView) findViewById(R.id.text6);
		textAzet = (TextView) findViewById(R.id.textAzet);
		tooltip = (TextView) findViewById(R.id.tooltip);
		layout = (LinearLayout) findViewById(R.id.layout);
		mainLayout = findViewById(R.id.main_layout);
		progress = findViewById(R.id.progress);

		cal = Calendar.getInstance();

		text1.addTextChangedListener(textWatcher1);
		text1s.addTextChangedListener(textWatcher1s);
		text4.addTextChangedListener(textWatcher4);
		text5.addTextChangedListener(textWatcher5);
		textAzet.addTextChangedListener(textWatcherAzet);

		// May be null when creating a partner. In that case a new Partner is built below.
		partner = (Partner) getIntent().getSerializableExtra("partner");
		final RatingBar rating = (RatingBar) findViewById(R.id.ratingBar);

		// show tooltip
		try
		{
			// A logged-in user with no partners yet sees the tooltip. A missing user shows up as
			// the caught NullPointerException, which is reported to BugSense and does not stop the
			// screen.
			if(((MyApplication) getApplicationContext()).getLoggedUser().partnersCount == 0)
			{
				tooltip.setVisibility(View.VISIBLE);
			}
		}
		catch(NullPointerException e)
		{
			BugSenseHandler.sendException(e);
		}

		mHttpImageManager = ((MyApplication) getApplicationContext()).getHttpImageManager();

		addPartner = getIntent().getBooleanExtra("addPartner", false);
		createForPick = getIntent().getBooleanExtra("pick", false);
		if(createForPick)
		{
			// hide Add Event button when the partner is created for picking
			findViewById(R.id.addEvent).setVisibility(View.GONE);
		}

		// With neither a partner to edit nor the add flag set, there is nothing to show, so the
		// activity closes.
		if(partner == null && !addPartner)
		{
			finish();
		}
		else
		{
			if(addPartner)
			{
				TextView textPartner = (TextView) findViewById(R.id.text0);
				textPartner.setText("Add Partner");
				partner = new Partner();
				// A new partner starts as female, which matches the initial button backgrounds.
				partner.Gender = "F";
			}
			else
			{
				// A rating of 0 leaves the bar at its layout default.
				if(partner.Rating > 0)
				{
					rating.setRating(partner.Rating);
				}
				if(partner.Gender != null)
				{
					// Any gender other than "F" is shown as male.
					if(partner.Gender.equals("F"))
					{
						maleBtn.setBackgroundResource(R.drawable.male_inactive);
						femaleBtn.setBackgroundResource(R.drawable.female);
					}
					else
					{
						maleBtn.setBackgroundResource(R.drawable.male);
						femaleBtn.setBackgroundResource(R.drawable.female_inactive);
					}
				}
			}

			// Attached after the initial setRating, so loading the stored rating does not count as
			// a change. The float is truncated, so 3.5 stars is stored as 3.
			rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
			{
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
				{
					partnerChanged = true;
					partner.Rating = (int) rating;
				}
			});

			findViewById(R.id.remove_button).setVisibility(addPartner ? View.GONE : View.VISIBLE);

			showPartner();
		}
	}

	/**
	 * Each watcher below copies its field into partner on every keystroke once initializing is
	 * false. Programmatic setText calls trigger it too, and the contact and Facebook code rely on
	 * that and reset the *From value afterwards.
	 */
	private TextWatcher textWatcher1 = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if(!initializing)
			{
				partner.name = text1.getText().toString();
				// Marks the name as user-entered. Later Facebook or contact picks then leave the
				// name alone.
				nameFrom = 1;
				partnerChanged = true;
			}
		}
	};

	private TextWatcher textWatcherAzet = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if(!initializing)
			{
				partner.azetName = textAzet.getText().toString();
				partnerChanged = true;
			}
		}
	};

	private TextWatcher textWatcher1s = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if(!initializing)
			{
				partner.surname = text1s.getText().toString();
				SurnameFrom = 1;
				partnerChanged = true;
			}
		}
	};

	private TextWatcher textWatcher4 = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if(!initializing)
			{
				partner.telephone = text4.getText().toString();
				PhoneFrom = 1;
				partnerChanged = true;
			}
		}
	};

	private TextWatcher textWatcher5 = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			if(!initializing)
			{
				partner.description = text5.getText().toString();
				partnerChanged = true;
			}
		}
	};

	/**
	 * Opens the event list in pick mode. The chosen event comes back in onActivityResult under
	 * REQ_PICK_EVENT.
	 */
	public void addClick(View view)
	{
		Intent intent = new Intent(this, EventsActivity.class);
		intent.putExtra("pick", true);
		startActivityForResult(intent, REQ_PICK_EVENT);
	}

	/**
	 * For a new partner the picker opens 18 years before cal's year. If cal holds year Y, the
	 * picker opens at Y − 18 with the same month and day.
	 */
	public void dateClick(View view)
	{
		int diff = 0;
		if(addPartner)
		{
			diff = 18;
		}
		// Calendar.DATE is the day of the month, which is what the picker expects.
		new DatePickerDialog(this, this, cal.get(Calendar.YEAR) - diff, cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DATE, dayOfMonth);
							
		text2.setText(Helper.getDateStr(cal.getTime()));
		// Stores the birth date as a Date taken from cal, so the time of day comes from cal's
		// current fields.
		partner.dateOfBirth = cal.getTime();
		// Marks the date as user-entered, so a later Facebook birthday no longer overwrites it.
		DateFrom = 1;
		partnerChanged = true;
	}

	public void pickFromFB(View view)
	{
		Intent intent = new Intent(this, FriendPickerSampleActivity.class);
		startActivityForResult(intent, REQ_PICK_FB);
	}

	public void pickFromPhone(View view)
	{
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, REQ_PICK_PHONE);
	}

	public void setMale(View view)
	{
		maleBtn.setBackgroundResource(R.drawable.male);
		femaleBtn.setBackgroundResource(R.drawable.female_inactive);
		// The button always updates its look, but a click on the gender already selected does not
		// count as a change.
		if(!"M".equals(partner.Gender))
		{
			partnerChanged = true;
		}
		partner.Gender = "M";
	}

	public void setFemale(View view)
	{
		femaleBtn.setBackgroundResource(R.drawable.female);
		maleBtn.setBackgroundResource(R.drawable.male_inactive);
		if(!"F".equals(partner.Gender))
		{
			partnerChanged = true;
		}
		partner.Gender = "F";
	}

	public void pickPhoto(View view)
	{
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	}

	public void mapClick(View view)
	{
		Intent intent = new Intent(this, LocationActivity.class);
		startActivityForResult(intent, REQ_PICK_LOCATION);
	}

	/**
	 * Rejects an event the list already contains, judged by List.contains. Only a new event is
	 * added to the model and view and marks the partner changed.
	 */
	private void addEvent(Event event)
	{
		if(partner.events.contains(event))
		{
			Helper.toast(this, "Partner already contains this event.");
		}
		else
		{
			partner.events.add(event);
			addEventView(event);
			partnerChanged = true;
		}
	}

	/**
	 * Looks up the structured-name rows of the picked contact. It is called on every contact pick,
	 * but changes the name and surname only while they still come from a default or contact (value
	 * 3).
	 */
	private void retrieveContactName()
	{
		String contactName = null;
		String givenName = null;
		String familyName = null;
		String WhereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = " + contactID;
		String[] WhereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
		Cursor names = getContentResolver()
				.query(ContactsContract.Data.CONTENT_URI, null, WhereName, WhereNameParams,
						ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
		final int GivenNameCol = names.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
		final int FamilyNameCol = names.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
		final int ContactNameCol = names.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
		
		// Every row overwrites the previous values, so the last row in GIVEN_NAME order wins.
		while(names.moveToNext())
		{
			givenName = names.getString(GivenNameCol);
			familyName = names.getString(FamilyNameCol);
			contactName = names.getString(ContactNameCol);
		}
		names.close();
		
		// Without a given name, the display name becomes the name and the surname is left as it
		// is.
		if (Helper.nullOrEmpty(givenName))
		{
			if(nameFrom > 2)
			{
				partner.name = contactName;
				// setText runs textWatcher1, which marks the name user-entered and sets
				// partnerChanged. The next line puts the source back to 3.
				text1.setText(contactName);
				nameFrom = 3;
			}
		}
		else
		{
			if(nameFrom > 2)
			{
				partner.name = givenName;
				text1.setText(givenName);
				nameFrom = 3;
			}
			// When the contact has a given name but no family name, the surname is cleared rather
			// than left from an earlier pick.
			if (SurnameFrom > 2)
			{
				if (!Helper.nullOrEmpty(familyName))
				{
					partner.surname = familyName;
					text1s.setText(familyName);
					SurnameFrom = 3;
				}
				else
				{
					partner.surname = "";
					text1s.setText("");
					SurnameFrom = 3;
				}
			}
		}
	}

	/**
	 * Reads the contact's photo stream. The full-size image is stored Base64-encoded as JPEG at
	 * quality 100 in partner.image, and only a rounded 150×150 copy is shown. When the contact has
	 * no photo, the stored and shown image are cleared and the placeholder background is shown.
	 */
	private void retrieveContactPhoto()
	{
		String photo = null;

		try
		{
			InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactID)));

			if(inputStream != null)
			{
				final Bitmap photoBitmap = BitmapFactory.decodeStream(inputStream);
				Bitmap photoScaled = Helper.getRoundedShape(photoBitmap, 150, 150);
				image.setImageBitmap(photoScaled);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				photoBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] photobyte = baos.toByteArray();
				photo = Base64.encodeToString(photobyte, Base64.DEFAULT);
				partner.image = photo;
				photoFrom = 3;
				inputStream.close();
			}
			else
			{
				partner.image = null;
				photoFrom = 3;
				image.setImageDrawable(null);
				image.setBackgroundResource(R.drawable.grid_item_add);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only the first phone number found is kept; the loop reads the remaining rows but ignores
	 * them. If the contact has no number, telephone becomes null and the field is cleared.
	 */
	private void retrieveContactNumber()
	{
		String contactNumber = null;
		Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ", new String[] { contactID }, null);

		if(cursorPhone.moveToFirst())
		{
			do
			{
				if(contactNumber == null)
				{
					contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
			}
			while(cursorPhone.moveToNext());
		}
		cursorPhone.close();
		partner.telephone = contactNumber;
		text4.setText(contactNumber);
		// After setText, whose watcher marks the phone as user-entered (1).
		PhoneFrom = 3;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed picks are ignored.
		if(resultCode == RESULT_OK)
		{
			if(requestCode == REQ_PICK_EVENT)
			{
				Event event = (Event) data.getSerializableExtra("event");
				// Kept until the partner is saved, then passed to MyApplication in
				// UpdatePartnerTask.
				refreshEvents = data.getExtras().getBoolean("refreshEvents");// refresh event list
				addEvent(event);
			}
			else if(requestCode == REQ_PICK_LOCATION)
			{
				partner.city = data.getStringExtra("city");
				partner.country = data.getStringExtra("country");
				// Missing coordinates default to 0. The locality text is refreshed only when a
				// city came back.
				partner.latitude = data.getDoubleExtra("lat", 0);
				partner.longitude = data.getDoubleExtra("lon", 0);
				partnerChanged = true;
				if (!Helper.nullOrEmpty(partner.city))
				{
					text3.setText(partner.getLocality());
				}
			}
			else if(requestCode == REQ_PICK_PHONE)
			{
				// The contact id is read first, because the three lookups below all use contactID.
				uriContact = data.getData();
				Cursor idCursor = getContentResolver().query(uriContact, new String[] { ContactsContract.Contacts._ID }, null, null, null);
				if(idCursor.moveToFirst())
				{
					contactID = idCursor.getString(idCursor.getColumnIndex(ContactsContract.Contacts._ID));
				}
				idCursor.close();

				// Number and photo come from the contact only while their source is still 3, so
				// values from the user (1) or Facebook (2) are kept.
				if(PhoneFrom > 2)
				{
					retrieveContactNumber();
				}
				
				if(photoFrom > 2)
				{
					retrieveContactPhoto();
				}
				
				retrieveContactName();
			}

			else if(requestCode == REQ_PICK_FB)
			{
				String genderStr = data.getStringExtra("gender");
				// Only the exact string "female" selects female; every other value, including a
				// missing one, falls to male.
				if(genderStr.equals("female"))
				{
					maleBtn.setBackgroundResource(R.drawable.male_inactive);
					femaleBtn.setBackgroundResource(R.drawable.female);
					partner.Gender = "F";
				}
				else
				{
					maleBtn.setBackgroundResource(R.drawable.male);
					femaleBtn.setBackgroundResource(R.drawable.female_inactive);
					partner.Gender = "M";
				}
				// Facebook names replace anything not typed by the user. setText triggers the
				// watcher, which sets the source to 1 and partnerChanged; the source is then set
				// to 2.
				if(nameFrom > 1)
				{
					text1.setText(data.getStringExtra("FirstName"));
					partner.name = data.getStringExtra("FirstName");
					nameFrom = 2;
				}
				if(SurnameFrom > 1)
				{
					text1s.setText(data.getStringExtra("LastName"));
					partner.surname = data.getStringExtra("LastName");
					SurnameFrom = 2;
				}

				userFacebookId = data.getStringExtra("userID");
				partner.facebookName = data.getStringExtra("userName");

				if(DateFrom > 1)
				{
					if(data.getStringExtra("bday") != null)
					{
						String bDay = data.getStringExtra("bday");
						// Facebook birthdays are parsed as month/day/year, so "07/04/1990" becomes
						// 4 July 1990. A parse failure leaves the stored date unchanged.
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
						Date date;
						try
						{
							date = sdf.parse(bDay);
							partner.dateOfBirth = date;
		
							DateFrom = 2;
							text2.setText(Helper.getDateStr(partner.dateOfBirth));
						}
						catch(ParseException e1)
						{
							e1.printStackTrace();
						}
					}
					else
					{
						// When no birthday comes back, only the shown text is cleared;
						// partner.dateOfBirth keeps its value.
						text2.setText("");
					}
				}

				String city = data.getStringExtra("city");
				// City and country are replaced only when the pick supplies them.
				if(city != null)
				{
					partner.city = city;
				}
				String country = data.getStringExtra("country");
				if(country != null)
				{
					partner.country = country;
				}
				if (!Helper.nullOrEmpty(partner.city))
				{
					text3.setText(partner.getLocality());
				}
				
				if(photoFrom > 1)
				{
					// Downloads the profile picture off the main thread. onPostExecute runs on the
					// main thread and applies it only if a bitmap arrived and the activity is not
					// finishing.
					AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>()
					{
						protected Bitmap doInBackground(Void... params)
						{
							if(userFacebookId == null)
							{
								return null;
							}

							String imageURL = String.format("https://graph.facebook.com/%s/picture?width=500", userFacebookId);

							InputStream is = null;
							try
							{
								is = new URL(imageURL).openStream();
							}
							catch(IOException e)
							{
								e.printStackTrace();
							}
	
							return BitmapFactory.decodeStream(is);
						}

						protected void onPostExecute(Bitmap bitmap)
						{
							if(bitmap != null && !PartnerEditActivity.this.isFinishing())
							{
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// The stored copy is a JPEG at quality 95; the display gets a
								// rounded 150×150 version.
								bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
								byte[] photobyte = baos.toByteArray();
								String photo = Base64.encodeToString(photobyte, Base64.DEFAULT);
								Bitmap photoScaled = Helper.getRoundedShape(bitmap, 150, 150);
	
								image.setImageBitmap(photoScaled);
								photoFrom = 2;
								partner.image = photo;
							}
						}
					};
	
					task.execute();
				}
			}
			else if(requestCode == SELECT_PHOTO)
			{
				final String ROTATION_KEY = MediaStore.Images.ImageColumns.ORIENTATION;
				Uri selectedImage = data.getData();
				try
				{
					int orientation = -1;

					ContentResolver cr = getApplicationContext().getContentResolver();
					Cursor cur = cr.query(selectedImage, new String[] { ROTATION_KEY }, null, null, null);

					// The rotation is used only when the media query returns exactly one row;
					// otherwise it stays −1 and the image is not rotated.
					if(cur.getCount() == 1)
					{
						cur.moveToFirst();
						orientation = cur.getInt(0);
					}
					cur.close();

					ExifInterface exif = null;

					try
					{
						exif = new ExifInterface(selectedImage.getPath());
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}

					// First decode with inJustDecodeBounds=true to check
					// dimensions
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					InputStream inputStream = getContentResolver().openInputStream(selectedImage);
					BitmapFactory.decodeStream(inputStream, null, o);
					inputStream.close();

					// The new size we want to scale to
					final int REQUIRED_SIZE = 512;

					// Find the correct scale value. It should be the power of 2.
					int width_tmp = o.outWidth;
					int scale = 1;
					// Halves the width until another halving would drop below 512. A 3000 px wide
					// image gives 1500 (scale 2), then 750 (scale 4), and stops because 375 < 512,
					// so it decodes about 750 px wide.
					while(width_tmp / 2 >= REQUIRED_SIZE)
					{
						width_tmp /= 2;
						scale *= 2;
					}

					// Decode with inSampleSize
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = scale;
					inputStream = getContentResolver().openInputStream(selectedImage);
					Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, options);
					inputStream.close();

					// Rotates by the stored orientation in degrees, so a value of 90 turns the
					// bitmap a quarter turn.
					if(orientation > 0)
					{
						Matrix matrix = new Matrix();
						matrix.postRotate(orientation);
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
					}
					Bitmap dstBmp = Helper.getBitmapSquare(bmp);
			
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// The uploaded JPEG, at quality 80, is made from the rotated full bitmap. Only
					// the on-screen copy is squared and rounded to 100×100.
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
					String photo = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
					
					image.setImageBitmap(null);
					Bitmap photoScaled = Helper.getRoundedShape(dstBmp, 100, 100);
					image.setImageBitmap(photoScaled);
					partner.image = photo;
					// Marks the photo as user-chosen, so later Facebook or contact picks keep it.
					photoFrom = 1;
					partnerChanged = true;
				}
				catch(IOException e)
				{
				}
			}
		}
	}

	/**
	 * Picks a power-of-two sample size that keeps both sides at 240 or more. For 1000×600, one
	 * halving gives 500×300; a second would give 150 in height, so the scale is 2.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException
	{
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);

		// The new size we want to scale to
		final int REQUIRED_SIZE = 240;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while(true)
		{
			if(width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
			{
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
	}

	@Override
	public void onBackPressed()
	{
		// Unsaved changes trigger a prompt. Save runs the update task, which finishes the screen
		// when it succeeds. No leaves through the normal back handling.
		if(partnerChanged)
		{
			new AlertDialog.Builder(this).setTitle("Partner").setMessage("Save changes?").setPositiveButton("Save",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							new UpdatePartnerTask().execute();
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					PartnerEditActivity.super.onBackPressed();
				}
			}).create().show();
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Name and phone must both be non-empty before anything is sent, and an unchanged partner is
	 * not sent at all.
	 */
	public void doneClick(View view)
	{
		if(!Helper.nullOrEmpty(partner.name) && !Helper.nullOrEmpty(partner.telephone))
		{
			if(partnerChanged)
			{
				new UpdatePartnerTask().execute();
			}
			else
			{
				Helper.toast(this, "Nothing changed");
			}
		}
		else
		{
			Helper.toast(this, "Required fields: name, phone");
		}
	}

	private void finishWithPartner(Partner newPartner)
	{
		Intent data = new Intent();

		data.putExtra("partner", newPartner);
		data.putExtra("refreshPartners", createForPick);

		// Callers receive RESULT_REFRESH, not RESULT_OK. "refreshPartners" is true only when this
		// screen was opened for picking.
		setResult(RESULT_REFRESH, data);
		finish();
	}

	/**
	 * Sends the partner for the logged-in user on a background thread. The progress view is shown
	 * before the call and hidden when it returns.
	 */
	private class UpdatePartnerTask extends AsyncTask<Void, Void, UpdatePartnerResponse>
	{
		@Override
		protected UpdatePartnerResponse doInBackground(Void... params)
		{
			return Server.updatePartner(getMyApplication().getLoggedUser(), partner);
		}

		@Override
		protected void onPostExecute(UpdatePartnerResponse response)
		{
			progress.setVisibility(View.GONE);

			// isErrorAndToast shows any error, and the screen then stays open with the user's
			// edits kept.
			if(!isErrorAndToast(getApplicationContext(), response))
			{
				if(addPartner)
				{
					User user = getMyApplication().getLoggedUser();
					// Counts the new partner locally, which also stops the first-partner tooltip
					// from showing next time.
					user.partnersCount++;
				}

				getMyApplication().refreshEvents = refreshEvents;
				// Returns the partner sent back by the server, not the local object.
				finishWithPartner(response.partner);
			}
		}

		protected void onPreExecute()
		{
			progress.setVisibility(View.VISIBLE);
		}
	}

	public void removeClick(View v)
	{
		new AlertDialog.Builder(this).setMessage("Remove partner?\n" + partner.getFullName()).setPositiveButton("Remove", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				new RemovePartnerTask().execute();
			}
		}).setNegativeButton("Cancel", null).create().show();
	}

	/**
	 * Deletes the partner on the server. On success it decrements the local partner count and
	 * finishes with a null partner.
	 */
	private class RemovePartnerTask extends AsyncTask<Void, Void, Response>
	{
		@Override
		protected Response doInBackground(Void... params)
		{
			return Server.removePartner(getMyApplication().getLoggedUser(), partner);
		}

		@Override
		protected void onPostExecute(Response response)
		{
			progress.setVisibility(View.GONE);

			if(!isErrorAndToast(getApplicationContext(), response))
			{
				MyApplication app = getMyApplication();
				User user = app.getLoggedUser();
				user.partnersCount--;

				finishWithPartner(null);
			}
		}

		protected void onPreExecute()
		{
			progress.setVisibility(View.VISIBLE);
		}
	}
}
