/*
 * Shows one partner's details, taken from a serialized "partner" extra or fetched by its "id"
 * extra in a background task. showPartner draws the whole screen from the partner field and can
 * run again after a fetch or an edit. The "hideInfo" extra gives a reduced view: only the short
 * name, a blurred photo, no social buttons and no edit button. After a successful edit the new
 * partner comes back through onActivityResult, and RESULT_REFRESH is passed on to this screen's
 * caller.
 */
package org.fenrovik.partner.tracker.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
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
import org.fenrovik.partner.tracker.data.responses.GetPartnerResponse;
import org.fenrovik.partner.tracker.tools.Helper;

public class PartnerDetailActivity extends PTActivity {
	
	private Partner partner;
	
	private TextView textName;
	private TextView textLocation;
	private TextView textCall;
	private TextView textDescription;
	private TextView textEventCount;
	private ImageView image;
	
	
	private ImageView starGrid;
	private TextView starGridText;
	
	private LinearLayout layout;
	private View mainLayout;
	private View progress;
	private ImageView azetBtn;
	private ImageView fbBtn;
	private ImageView image_border;
	private LinearLayout zoom_bg;
	private ImageView zoom;
	private boolean hide;
	private HttpImageManager mHttpImageManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
	    // The base onCreate calls finish() without a user, but execution still continues here, so
	    // this guard skips building the screen.
	    if (getMyApplication().getLoggedUser() != null) {
			setContentView(R.layout.partner_detail);
	        showBack();
	        
	        mHttpImageManager = ((MyApplication) getApplicationContext()).getHttpImageManager();
	        
	        azetBtn = (ImageView) findViewById(R.id.azetButton);
	        fbBtn = (ImageView) findViewById(R.id.fbButton);
			textName = (TextView) findViewById(R.id.text_name);
			textLocation = (TextView) findViewById(R.id.text_location);
			textCall = (TextView) findViewById(R.id.text_call);
			textDescription = (TextView) findViewById(R.id.text_description);
			textEventCount = (TextView) findViewById(R.id.text_event_count);
			layout = (LinearLayout) findViewById(R.id.layout);
			
			mainLayout = findViewById(R.id.main_layout);
			progress = findViewById(R.id.progress);
			
			image = (ImageView) findViewById(R.id.image);
			image_border = (ImageView) findViewById(R.id.image_border);
			
			zoom = (ImageView) findViewById(R.id.zoom);
			zoom_bg = (LinearLayout) findViewById(R.id.zoom_bg);
			
			starGridText = (TextView) findViewById(R.id.starGridText);
			starGrid = (ImageView) findViewById(R.id.starGrid);
			
			hide = getIntent().getExtras().getBoolean("hideInfo");
			if(hide) {
				
				fbBtn.setVisibility(View.GONE);
				azetBtn.setVisibility(View.GONE);
				textDescription.setVisibility(View.GONE);
				textEventCount.setVisibility(View.GONE);
				textLocation.setVisibility(View.GONE);
				findViewById(R.id.label1).setVisibility(View.GONE);
			}
			
			// A passed partner is shown at once; otherwise the screen waits for the server fetch.
			partner = (Partner) getIntent().getSerializableExtra("partner");
			if (partner != null) {
				showPartner();
				
	        } else {
	        	String partnerId = getIntent().getStringExtra("id");
	        	new GetPartnerTask().execute(partnerId);
	        	
	        }
			
	    }
	}
	
	/**
	 * Can be called more than once, so the event list is cleared before it is refilled.
	 */
	private void showPartner() {
		if(!hide)
		textName.setText(Helper.joinStrings(partner.getFullName(), partner.getAge()));
		else
			textName.setText(Helper.joinStrings(partner.name, partner.getAge()));
		
		// "F" gives the pink frame and any other value gives the blue one; with null the frame
		// from the layout stays.
		if(partner.Gender!=null)
		{
			if(partner.Gender.equals("F"))
				image_border.setBackgroundResource(R.drawable.grid_item_circle_pink);
			else
				image_border.setBackgroundResource(R.drawable.grid_item_circle_blue);
		}
		// A rating of zero or less hides both the star and its number.
		if(partner.Rating>0) 
		{
		starGridText.setText(Integer.toString(partner.Rating));
		}
		else 
		{
			
			starGrid.setVisibility(View.GONE);
			starGridText.setVisibility(View.GONE);
		}
		
		if(!hide)
		{
		textLocation.setText(partner.getLocality());
		
		// An inline Base64 image comes before the thumbnail URL. The avatar is a 100x100 rounded
		// copy, and the zoom view gets the full bitmap.
		if(!Helper.nullOrEmpty(partner.image)) {
			byte[] decodedString = Base64.decode(partner.image, Base64.DEFAULT);
			Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			image.setImageBitmap(Helper.getRoundedShape(decodedByte, 100, 100));
			zoom.setImageBitmap(decodedByte);
		
		} else if (!Helper.nullOrEmpty(partner.ImageThumbUrl)) {
			Uri uri = Uri.parse(partner.ImageThumbUrl);
			if (uri != null) {
				
				// A non-null result is shown at once in rounded form. The request also gives the
				// manager the target view.
				Bitmap b = mHttpImageManager.loadImageCrop(new HttpImageManager.LoadRequest(uri, image));
				
				if (b != null) {
					image.setImageBitmap(Helper.getRoundedShape(b, 100, 100));
				}
				if (!Helper.nullOrEmpty(partner.imageUrl)) {
					Uri zoomUri = Uri.parse(partner.imageUrl);
					if (zoomUri != null) {
						Bitmap zoomBitmap = mHttpImageManager.loadImage(new HttpImageManager.LoadRequest(zoomUri, zoom));
						if (zoomBitmap != null) {
							zoom.setImageBitmap(zoomBitmap);
						}
					}
				}
				
				image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
				
						// Tapping the avatar switches the zoom overlay on or off; tapping the
						// overlay only hides it.
						if(zoom_bg.getVisibility()==View.VISIBLE)
						zoom_bg.setVisibility(View.GONE);
						else
						zoom_bg.setVisibility(View.VISIBLE);
					}
				});
				
				zoom_bg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {	
						
						zoom_bg.setVisibility(View.GONE);
					}
				});
			
			}
		}
		}
		else
		{
		
			// The reduced view uses the blurred image, shown without rounding.
			if (!Helper.nullOrEmpty(partner.BluredImageUrl)) {
				Uri uri = Uri.parse(partner.BluredImageUrl);
				if (uri != null) {
					
					Bitmap b = mHttpImageManager.loadImageCrop(new HttpImageManager.LoadRequest(uri, image));
					
					if (b != null) {
						image.setImageBitmap(b);
					}
				}
			}
		}
		
		Helper.setTextOrHide(textCall, partner.telephone);
		Helper.setTextOrHide(textDescription, partner.description);
		// partner.events must not be null here and in the loop below.
		textEventCount.setText("" + partner.events.size());
		
		layout.removeAllViews();
		layout.setVisibility(partner.events.size() > 0 ? View.VISIBLE : View.GONE);
		
		if(Helper.nullOrEmpty(partner.azetName)) {
			azetBtn.setVisibility(View.GONE);
		}
		
		if(Helper.nullOrEmpty(partner.facebookName)) {
			fbBtn.setVisibility(View.GONE);
		}
		
		LayoutInflater inflater = getLayoutInflater();
		// Separators go only between rows: with 3 events there are 3 rows and 2 separators.
		for(int i = 0; i < partner.events.size(); i++) {
			View view = inflater.inflate(R.layout.event_list_item, layout, false);
			prepareEventView(view, partner.events.get(i));
			layout.addView(view);
			if(i < partner.events.size() - 1 ) {
				inflater.inflate(R.layout.list_delimiter, layout);
			}
		}
		mainLayout.setVisibility(View.VISIBLE);
		
		if(!hide)
		showEdit();
	}
	
	private void prepareEventView(View view, final Event event) {
		TextView text1 = (TextView) view.findViewById(R.id.text1);
		TextView text2 = (TextView) view.findViewById(R.id.text2);
		text1.setText(Helper.getDateStr(event.date));
		text2.setText(event.getLocality());
		// The event is stored in the tag, so one shared listener serves every row.
		view.setTag(event);
		view.setOnClickListener(eventClickListener);
	}
	
	private View.OnClickListener eventClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			Event event = (Event)v.getTag();
			Intent intent = new Intent(PartnerDetailActivity.this, EventDetailActivity.class);
			intent.putExtra("id", event.id);
			// The detail screen gets only the event id and loads the event itself.
			startActivityForResult(intent, PTActivity.REQ_BACK);
	    }
	};
	
	public void callClick(View view) {
		Helper.makeCall(this, partner.telephone);
	}
	
	public void socialClick(View view) {
		// The profile address is the partner's account name appended to a fixed base address.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://pokec.azet.sk/" + partner.azetName)); 
		   startActivityForResult(browserIntent, PTActivity.REQ_BACK);
	}
	
	public void socialClickFb(View view) {

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + partner.facebookName)); 
		   startActivityForResult(browserIntent, PTActivity.REQ_BACK);
	}
	
	public void editClick(View view) {
		Intent intent = new Intent(this, PartnerEditActivity.class);
		intent.putExtra("partner", partner);
		startActivityForResult(intent, PTActivity.REQ_EDIT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a refresh from the edit screen causes a redraw; other results are ignored. data
		// must not be null in this case. If it holds no partner, the screen closes.
		if(requestCode == PTActivity.REQ_EDIT && resultCode == PTActivity.RESULT_REFRESH) {
			setResult(PTActivity.RESULT_REFRESH);
			partner = (Partner) data.getSerializableExtra("partner");
			if (partner != null) {
				showPartner();
	        } else {
	        	finish();
	        }
		}
	}
	
	// ======================== inner classes =============================
	
	private class GetPartnerTask extends AsyncTask<String, Void, GetPartnerResponse> {
		
		@Override
		protected GetPartnerResponse doInBackground(String... params) {
			String id = params[0];
			// Runs off the main thread; params[0] is the id taken from the intent.
			return Server.getPartner(getMyApplication().getLoggedUser(), id);
		}
		@Override
		protected void onPostExecute(GetPartnerResponse response) {
			progress.setVisibility(View.GONE);
			// On error the message goes to empty_text and the main layout stays hidden, as set in
			// onPreExecute.
			if (!isErrorAndShow(response)) {
				partner = response.partner;
				showPartner();
	        }
		}
		@Override
		protected void onPreExecute() {
			
			progress.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.GONE);
		}
	}
	
}
