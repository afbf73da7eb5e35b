/*
 * Shows one event: an image with tap-to-zoom, the date, locality and description, and a tappable
 * list of partners. The event arrives either as a serialized "event" extra, which is shown at
 * once, or as an "id" extra. In the second case GetEventTask fetches it and keeps the content
 * hidden behind a progress view until the response arrives. showEvent fills every view from the
 * event field and runs again when editing returns a changed event. Partner rows open
 * PartnerDetailActivity, the edit action opens EventEditActivity, and the map action opens
 * LocationActivity.
 */
package org.fenrovik.partner.tracker.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import httpimage.HttpImageManager;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.responses.GetEventResponse;
import org.fenrovik.partner.tracker.tools.Helper;

public class EventDetailActivity extends PTActivity {

	private ImageView image;
	private ImageView image_border;
	private ImageView zoom;
	private LinearLayout zoom_bg;
	private TextView text1;
	private TextView text2;
	private TextView text3;
	private LinearLayout layout;
	private View progress;
	private View mainLayout;
	
	private Event event;

	private HttpImageManager mHttpImageManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a logged-in user this returns before setContentView, so no views are bound and
		// no event is loaded.
		if (getMyApplication().getLoggedUser() == null) {
			return;
		}


		mHttpImageManager = ((MyApplication) getApplicationContext()).getHttpImageManager();

		setContentView(R.layout.event_detail);

		showBack();

		image = (ImageView) findViewById(R.id.image);
		zoom = (ImageView) findViewById(R.id.zoom);
		zoom_bg = (LinearLayout) findViewById(R.id.zoom_bg);
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		text3 = (TextView) findViewById(R.id.text3);
		layout = (LinearLayout) findViewById(R.id.layout);
		mainLayout = findViewById(R.id.main_layout);
		progress = findViewById(R.id.progress);
		image_border = (ImageView) findViewById(R.id.image_border);

		// A full "event" extra takes priority; "id" is read only when it is absent.
		event = (Event) getIntent().getSerializableExtra("event");

		if (event != null) {
			showEvent();
		} else {
			String id = getIntent().getStringExtra("id");
			new GetEventTask().execute(id);
		}

	}
	
	private void showEvent() {

		// "F" gives a pink border, "M" gives a blue one, and any other value gives the neutral
		// circle.
		if (event.getGender().equals("F")) {
			image_border.setBackgroundResource(R.drawable.grid_item_circle_pink);
		} else if (event.getGender().equals("M")) {
			image_border.setBackgroundResource(R.drawable.grid_item_circle_blue);
		} else {
			image_border.setBackgroundResource(R.drawable.grid_item_circle);
		}

		if (!Helper.nullOrEmpty(event.getImageUrl())) {
			Uri uri = Uri.parse(event.getImageUrl());
			if (uri != null) {
				// Only a non-null bitmap returned here is set directly; the view is also handed to
				// the manager inside the LoadRequest.
				Bitmap b = mHttpImageManager.loadImageCrop(new HttpImageManager.LoadRequest(uri, image) );
				if (b != null) {
					image.setImageBitmap(b);		
				}
				
				if (!Helper.nullOrEmpty(event.getImageUrlZoom())) {
					Uri zoomUri = Uri.parse(event.getImageUrlZoom());
					if (uri != null) {
						Bitmap zoomBitmap = mHttpImageManager.loadImage(new HttpImageManager.LoadRequest(zoomUri, zoom) );
						if (zoomBitmap != null) {
							zoom.setImageBitmap(zoomBitmap);		
						}
					}
				}

				// Tapping the image toggles the zoom overlay, and tapping the overlay hides it.
				// Both listeners are set only when the event has an image URL.
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						if (zoom_bg.getVisibility() == View.VISIBLE) {
							zoom_bg.setVisibility(View.GONE);
						} else {
							zoom_bg.setVisibility(View.VISIBLE);
						}
					}
				});
				
				zoom_bg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						zoom_bg.setVisibility(View.GONE);
					}
				});
				
				
			}
		} 

		// Date and description go through setTextOrHide, while the locality is set directly even
		// when it is empty.
		Helper.setTextOrHide(text1, Helper.getDateStr(event.date));
		text2.setText(event.getLocality());
		Helper.setTextOrHide(text3, event.description);

		// Clearing first is needed because showEvent runs again after an edit; otherwise the
		// partner rows would be added twice.
		layout.removeAllViews();
		for (int i = 0; i < event.partners.size(); i++) {
			addPartnerView(event.partners.get(i));
		}


		// Undoes the GONE that GetEventTask.onPreExecute sets, so the fetched content appears.
		mainLayout.setVisibility(View.VISIBLE);
		
		
		showEdit();
	}
	

	private void addPartnerView(Partner partner) {
		TextView v = (TextView) getLayoutInflater().inflate(R.layout.partner_list_item, layout, false);

		v.setText(partner.getFullName());
		// The tag carries the Partner, so the one shared listener knows which row was tapped.
		v.setTag(partner);
		v.setOnClickListener(partnerClickListener);
		
		layout.addView(v);
	}

	public void socialClick(View v) {
		Helper.toast(this, R.string.not_implemented);
	}

	public void addClick(View v) {
		Helper.toast(this, R.string.not_implemented);
	}
	public void editClick(View v) {
		Intent intent = new Intent(this, EventEditActivity.class);
		intent.putExtra("event", event);
		// REQ_EDIT is matched in onActivityResult to pick up the edited event.
		startActivityForResult(intent, REQ_EDIT);
	}
	public void mapClick(View v) {
		// When the event has no locality, the map action does nothing.
		if (event.hasLocality()) {
			Intent intent = new Intent(this, LocationActivity.class);
			intent.putExtra("event", event);
			startActivity(intent);
		}
	}

	private View.OnClickListener partnerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Partner partner = (Partner) v.getTag();

			Intent intent = new Intent(EventDetailActivity.this, PartnerDetailActivity.class);
			// Only the partner's id is passed, not the Partner object.
			intent.putExtra("id", partner.id);

			startActivity(intent);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_REFRESH from the edit request marks a change and is passed on to this screen's
		// caller. A null "event" closes the screen.
		if (requestCode == REQ_EDIT && resultCode == RESULT_REFRESH) {
			setResult(RESULT_REFRESH);

			event = (Event) data.getSerializableExtra("event");

			if (event != null) {
				showEvent();
			} else {
				finish();
			}
		}
	}


	// ---------------------------------------------------------------------------------------------

	private class GetEventTask extends AsyncTask<String, Void, GetEventResponse> {

		@Override
		protected GetEventResponse doInBackground(String... params) {
			String id = params[0];

			// Runs off the main thread, using the application's current user for the request.
			return Server.getEvent(getMyApplication().getLoggedUser(), id);
		}

		@Override
		protected void onPreExecute() {
			// Hides the content until the response arrives, so no stale or empty fields are shown
			// while loading.
			progress.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(GetEventResponse response) {
			progress.setVisibility(View.GONE);
			// On an error the method stops here, so mainLayout stays hidden and only the progress
			// view is removed.
			if (isErrorAndShow(response)) {
				return;
			}

			// showEvent reads from this field, so it has to be assigned before the call.
			event = response.event;
			showEvent();
		}
	}

	// ---------------------------------------------------------------------------------------------

}
