/*
 * Binds events to grid cells, treating a null entry as an "Add new" tile and asking the hosting
 * EventsActivity to load more whenever the last position is bound. reload swaps the items field,
 * and getCount and getItem read that field rather than the list given to the superclass, so the
 * swapped list is what the grid shows.
 */
package org.fenrovik.partner.tracker.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import httpimage.HttpImageManager;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.activities.EventsActivity;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.tools.Helper;

public class EventAdapter extends ArrayAdapter<Event> {
	private Context c;

	private ArrayList<Event> items;

	private HttpImageManager mHttpImageManager;

	private LayoutInflater inflater;

	public EventAdapter(Context context, ArrayList<Event> _items) {
		super(context, 0, _items);
		this.c = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mHttpImageManager = ((MyApplication) context
				.getApplicationContext()).getHttpImageManager();
		this.items = _items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_item, null);

			holder = new ItemHolder(convertView);
			convertView.setTag(holder);

		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		Event e = items.get(position);

		// Defaults are restored before the event is applied because cells are recycled.
		convertView.setBackgroundResource(R.drawable.grid_item_bg);

		holder.image.setImageResource(R.drawable.grid_item_empty);

		holder.image_border
				.setBackgroundResource(R.drawable.grid_item_circle);

		holder.alert.setVisibility(View.GONE);

		if (e != null) {
			
			// An event with more than one partner gets the alternate background.
			if (e.partners.size() > 1) {
				convertView.setBackgroundResource(R.drawable.grid_item_bg2);
			}

			// getGender must not return null; values other than "F" and "M" keep the neutral ring.
			if (e.getGender().equals("F")) {
				holder.image_border
						.setBackgroundResource(R.drawable.grid_item_circle_pink);
			} else if (e.getGender().equals("M")) {
				holder.image_border
						.setBackgroundResource(R.drawable.grid_item_circle_blue);
			}

			holder.text.setText(e.getName());

			if (!Helper.nullOrEmpty(e.getImageUrl())) {

				Uri uri = Uri.parse(e.getImageUrl());
				if (uri != null) {
					Bitmap bitmap = mHttpImageManager
							.loadImageCrop(new HttpImageManager.LoadRequest(uri, holder.image));
					if (bitmap != null)
						holder.image.setImageBitmap(bitmap);
				}

			}
			
			// The alert marker shows only when the event has no locality.
			holder.alert.setVisibility(e.hasLocality() ? View.GONE : View.VISIBLE);

		} else {
			holder.text.setText("Add new");
			holder.image.setImageResource(R.drawable.grid_item_add);
		}

		// Fires on every bind of the last position, including rebinds of the same cell. The
		// constructor's context must be an EventsActivity, or this cast throws ClassCastException.
		if (position == getCount() - 1) {
			((EventsActivity) c).loadMore();
		}

		return convertView;
	}

	public void reload(ArrayList<Event> _items) {
		this.items = _items;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Event getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ItemHolder {
		TextView text;

		ImageView image;
		View alert;
		ImageView image_border;

		public ItemHolder(View view) {
			text = (TextView) view.findViewById(R.id.text);

			image = (ImageView) view.findViewById(R.id.image);
			alert = view.findViewById(R.id.alert);
			image_border = (ImageView) view.findViewById(R.id.image_border);
		}
	}

}
