/*
 * Creates a new event or edits the one passed in the "event" extra. onCreate picks the mode from
 * the intent extras, and showEvent fills the views. The add-partner, map and photo buttons start
 * other activities, and their choices come back through onActivityResult. Each edit sets
 * eventChanged, which back and done consult before saving. Saving or removing runs on a task that
 * shows the progress view, calls Server, adjusts the logged user's eventsCount on success and
 * closes through finishWithEvent.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import httpimage.HttpImageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.data.responses.Response;
import org.fenrovik.partner.tracker.data.responses.UpdateEventResponse;
import org.fenrovik.partner.tracker.tools.Helper;

/**
 * Screen for creating or editing one event. Edits change the Event object in place and reach the
 * server only through UpdateEventTask.
 */
public class EventEditActivity extends PTActivity implements DatePickerDialog.OnDateSetListener, TextWatcher {

    private HttpImageManager mHttpImageManager;
    private ImageView image;
    private LinearLayout layout;
    private View progress;

    private Event event;
    private Calendar cal;
    private TextView text1, text2, text3;
    private View mainLayout;
    /**
     * True while showEvent fills the views, so onTextChanged ignores the description that
     * showEvent itself writes into text3. It is cleared as the last step of showEvent.
     */
    private boolean initializing = true;
    /**
     * Set by every edit path: date, description, partner add or remove, location and photo.
     * onBackPressed and doneClick use it to decide whether there is anything to send.
     */
    private boolean eventChanged = false;

    /**
     * Read from the "addEvent" extra. When true, a blank Event is created, the remove button is
     * hidden and a successful save increments eventsCount.
     */
    private boolean addEvent;
    /**
     * Read from the "pick" extra. It hides the add-partner control and is returned to the caller
     * as "refreshEvents".
     */
    private boolean createForPick;
    /**
     * Overwritten by each partner pick and handed to the application only after a successful save.
     */
    private boolean refreshPartners = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_edit);
        showBack();
        mHttpImageManager = ((MyApplication) getApplicationContext()).getHttpImageManager();

        image = (ImageView) findViewById(R.id.image);
        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        text3 = (TextView) findViewById(R.id.text3);
        layout = (LinearLayout) findViewById(R.id.layout);
        mainLayout = findViewById(R.id.main_layout);
        progress = findViewById(R.id.progress);

        cal = Calendar.getInstance();
        text3.addTextChangedListener(this);

        event = (Event) getIntent().getSerializableExtra("event");
        addEvent = getIntent().getBooleanExtra("addEvent", false);
        createForPick = getIntent().getBooleanExtra("pick", false);

        if (createForPick)
            findViewById(R.id.addPartner).setVisibility(View.GONE);

        // Without an event to edit and outside add mode there is nothing to show, so the screen
        // closes at once.
        if (event == null && !addEvent) {
            finish();
        } else {
            if (addEvent) {
                ((TextView) findViewById(R.id.text0)).setText("Add Event");
                event = new Event();
            }
            // A new event has nothing on the server to delete, so the remove button appears only
            // when editing.
            findViewById(R.id.remove_button).setVisibility(addEvent ? View.GONE : View.VISIBLE);
            showEvent();
        }
    }

    private void showEvent() {
        if (!Helper.nullOrEmpty(event.getImageUrl())) {
            Uri uri = Uri.parse(event.getImageUrl());
            if (uri != null) {
                // Only a non-null bitmap from the image manager is shown, rounded to 100 by 100.
                // Otherwise the ImageView keeps its layout default.
                Bitmap bitmap = mHttpImageManager.loadImage(new HttpImageManager.LoadRequest(uri));
                if (bitmap != null) {
                    bitmap = Helper.getRoundedShape(bitmap, 100, 100);
                    image.setImageBitmap(bitmap);
                }
            }
        }

        // Syncing cal with the event date makes the date picker open on the event's own day.
        cal.setTime(event.date);
        text1.setText(Helper.getDateStr(event.date));

        // The place line is filled only when a city is present, and it then always includes the
        // country after a comma.
        if (!Helper.nullOrEmpty(event.city)) {
            text2.setText(event.city + ", " + event.country);
        }

        if (!Helper.nullOrEmpty(event.description))
            text3.setText(event.description);

        // Adds one removable row for each partner already linked to the event.
        for (int i = 0; i < event.partners.size(); i++) {
            addPartnerView(event.partners.get(i));
        }

        mainLayout.setVisibility(View.VISIBLE);
        showDone();

        initializing = false;
    }

    private void addPartnerView(Partner partner) {
        TextView view = (TextView) getLayoutInflater().inflate(R.layout.partner_list_item_removable, layout, false);
        view.setText(partner.getFullName());
        // The tag carries the Partner, so the click listener and removePartnerView can find the
        // partner behind a row.
        view.setTag(partner);

        view.setOnClickListener(partnerClickListener);
        layout.addView(view);
    }

    private void removePartnerView(Partner partner) {
        // Tags are compared by identity (==), so only the exact Partner instance added by
        // addPartnerView matches. The loop stops at the first match.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);

            if (view.getTag() == partner) {
                layout.removeViewAt(i);
                break;
            }
        }
    }

    private View.OnClickListener partnerClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // This is the Partner stored as the row's tag in addPartnerView.
            final Partner partner = (Partner) v.getTag();
            showRemovePartnerDialog(partner);
        }
    };

    public void socialClick(View view) {
        Helper.toast(this, R.string.not_implemented);
    }

    private void showRemovePartnerDialog(final Partner partner) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(partner.getFullName());
        builder.setMessage("Exclude partner from event?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removePartner(partner);
            }
        });
        builder.setNegativeButton("No", null);
        builder.create().show();
    }

    private void removePartner(Partner partner) {
        // Removes the row and then the list entry. List.remove(Object) matches by equals, while
        // the row search matches by identity.
        removePartnerView(partner);
        event.partners.remove(partner);
        eventChanged = true;
    }

    public void addClick(View view) {
        // Opens PartnersActivity in pick mode. The chosen partner returns to onActivityResult
        // under REQ_PICK_PARTNER.
        Intent intent = new Intent(EventEditActivity.this, PartnersActivity.class);
        intent.putExtra("pick", true);
        startActivityForResult(intent, REQ_PICK_PARTNER);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // setText in showEvent triggers this callback too, and the flag keeps that from counting
        // as an edit. After that, every keystroke copies the whole text into the event.
        if (!initializing) {
            event.description = text3.getText().toString();
            eventChanged = true;
        }
    }

    public void dateClick(View view) {
        // Opens the picker on cal's day, which showEvent took from event.date or an earlier
        // onDateSet left in place.
        new DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day change, so the time of day already in cal carries over into
        // event.date. Month is zero-based in both DatePicker and Calendar, so it passes through
        // unchanged.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        text1.setText(Helper.getDateStr(cal.getTime()));
        event.date = cal.getTime();
        eventChanged = true;
    }

    public void pickPhoto(View view) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    public void mapClick(View view) {
        Intent intent = new Intent(EventEditActivity.this, LocationActivity.class);
        startActivityForResult(intent, REQ_PICK_LOCATION);
    }

    private void addPartner(Partner partner) {
        // contains matches by Partner equals. A duplicate only shows a toast and leaves
        // eventChanged untouched.
        if (event.partners.contains(partner)) {
            Helper.toast(this, "Event already contains this partner.");
        } else {
            addPartnerView(partner);
            event.partners.add(partner);
            eventChanged = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed returns are ignored for all three request codes.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQ_PICK_PARTNER) {
                Partner partner = (Partner) data.getSerializableExtra("partner");
                refreshPartners = data.getExtras().getBoolean("refreshPartners");
                addPartner(partner);
            } else if (requestCode == REQ_PICK_LOCATION) {
                event.city = data.getStringExtra("city");
                event.country = data.getStringExtra("country");
                // Missing coordinates default to 0.
                event.latitude = data.getDoubleExtra("lat", 0);
                event.longitude = data.getDoubleExtra("lon", 0);
                eventChanged = true;
                // text2 changes only when the event reports a locality. Otherwise it keeps the
                // previous place text, even though city and country were replaced.
                if (event.hasLocality()) {
                    text2.setText(event.getLocality());
                }
            } else if (requestCode == SELECT_PHOTO) {
                Uri selectedImage = data.getData();

                try {
                    Cursor cursor = getApplicationContext().getContentResolver().query(selectedImage, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

                    // Stays -1 unless the orientation query returns exactly one row. In that case
                    // no rotation is applied below.
                    int orientation = -1;
                    if (cursor.getCount() != 1) {
                    } else {

                        cursor.moveToFirst();
                        orientation = cursor.getInt(0);
                    }
                    cursor.close();

                    try {
                        ExifInterface exif = new ExifInterface(selectedImage.getPath());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // This first pass reads only the image dimensions and allocates no pixels. The
                    // stream is then closed and reopened, because decoding consumed it.
                    o.inJustDecodeBounds = true;

                    InputStream imageStream = getContentResolver().openInputStream(selectedImage);

                    BitmapFactory.decodeStream(imageStream, null, o);
                    imageStream.close();
                    int scale = 1;
                    // Halves the decode size while both halves still reach 270. For 2000x1500:
                    // scale 1 gives 1000 and 750, so scale becomes 2. Then 500 and 375 make it 4.
                    // Then 250 is below 270, so decoding uses inSampleSize 4, about 500x375.
                    while (o.outWidth / scale / 2 >= 270 && o.outHeight / scale / 2 >= 270) {
                        scale *= 2;
                    }

                    /* decode with scale */
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = scale;
                    imageStream = getContentResolver().openInputStream(selectedImage);
                    Bitmap srcBmp = BitmapFactory.decodeStream(imageStream, null, o2);
                    imageStream.close();

                    // The MediaStore orientation is in degrees, so a positive value rotates the
                    // decoded bitmap, with filtering, before it is cropped and encoded.
                    if (orientation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);

                        srcBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
                    }

                    //do center crop
                    Bitmap dstBmp = Helper.getBitmapSquare(srcBmp);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The rotated, scaled bitmap is JPEG-encoded at quality 100, and its Base64
                    // text becomes event.image for the next update request.
                    srcBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                    byte[] array = baos.toByteArray();

                    String value = Base64.encodeToString(array, Base64.DEFAULT);

					/* Showing the image */
                    Bitmap bm = Helper.getRoundedShape(dstBmp, 300, 300);
                    image.setImageBitmap(bm);

                    event.image = value;
                    eventChanged = true;

                } catch (IOException e) {
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits the user chooses. Save starts UpdateEventTask, which closes the
        // screen only on success. No calls the superclass handler directly, so this dialog is not
        // shown again.
        if (eventChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Event");
            builder.setMessage("Save changes?");
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new UpdateEventTask().execute();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    EventEditActivity.super.onBackPressed();
                }
            });
            builder.create().show();
        } else {
            super.onBackPressed();
        }
    }

    public void doneClick(View view) {
        // Without edits, nothing is sent and the screen stays open.
        if (eventChanged)
            new UpdateEventTask().execute();
        else
            Helper.toast(this, "Nothing changed");
    }

    /**
     * RESULT_REFRESH, not RESULT_OK, is what EventsActivity checks. A null event follows a
     * removal. "refreshEvents" carries createForPick.
     */
    private void finishWithEvent(Event event) {
        Intent intent = new Intent();
        intent.putExtra("event", event);
        intent.putExtra("refreshEvents", createForPick);
        setResult(RESULT_REFRESH, intent);
        finish();
    }

    public void removeClick(View view) {

        // The confirmation names the event. Only the positive button starts RemoveEventTask.
        new AlertDialog.Builder(this).setMessage("Remove event?" + '\n' + event.getName())
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new RemoveEventTask().execute();
                    }
                }).setNegativeButton("Cancel", null).create().show();
    }

    /**
     * Sends the event as edited so far, including any Base64 image, and finishes with the event
     * the server returns.
     */
    private class UpdateEventTask extends AsyncTask<Void, Void, UpdateEventResponse> {

        protected UpdateEventResponse doInBackground(Void... params) {
            return Server.updateEvent(getMyApplication().getLoggedUser(), event);
        }

        protected void onPostExecute(UpdateEventResponse response) {
            progress.setVisibility(View.GONE);

            // On success, a new event raises the logged user's eventsCount. The partner-refresh
            // flag from the last pick is handed to the application before returning.
            if (!isErrorAndToast(getApplicationContext(), response)) {
                if (addEvent) {
                    User user = getMyApplication().getLoggedUser();
                    user.eventsCount++;
                }

                getMyApplication().refreshPartners = refreshPartners;
                finishWithEvent(response.event);
            }
        }

        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Deletes the event on the server. On success it lowers eventsCount and finishes with a null
     * event.
     */
    private class RemoveEventTask extends AsyncTask<Void, Void, Response> {

        protected Response doInBackground(Void... params) {
            return Server.removeEvent(getMyApplication().getLoggedUser(), event);
        }

        protected void onPostExecute(Response response) {
            progress.setVisibility(View.GONE);

            if (!isErrorAndToast(getApplicationContext(), response)) {
                User user = getMyApplication().getLoggedUser();
                user.eventsCount--;
                finishWithEvent(null);
            }
        }

        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }
    }
}
