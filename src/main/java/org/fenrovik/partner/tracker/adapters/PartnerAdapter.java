/*
 * Binds partners to grid cells with a gender ring, rating stars, short name and thumbnail,
 * treating a null entry as an "Add new" tile. Binding the last position asks the hosting
 * PartnersActivity to load more. reload swaps the list that getCount and getItem read, so the grid
 * shows the new list rather than the one given to the superclass.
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
import org.fenrovik.partner.tracker.activities.PartnersActivity;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.tools.Helper;

public class PartnerAdapter extends ArrayAdapter<Partner> {

	private Context c;
	private ArrayList<Partner> items;

	private LayoutInflater inflater;
	private HttpImageManager mHttpImageManager;

	public PartnerAdapter(Context context, ArrayList<Partner> items) {
		super(context, 0, items);
		this.c = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mHttpImageManager = ((MyApplication) context
				.getApplicationContext()).getHttpImageManager();
		this.items = items;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ItemHolder holder;

		// Views are looked up once per new cell and kept in its tag, so recycled cells skip
		// findViewById.
		if (v == null) {
			v = inflater.inflate(R.layout.grid_item, null);
			holder = new ItemHolder();
			holder.text = (TextView) v.findViewById(R.id.text);

			holder.image = (ImageView) v.findViewById(R.id.image);
			holder.image_border = (ImageView) v.findViewById(R.id.image_border);
			holder.starGridText = (TextView) v.findViewById(R.id.starGridText);
			holder.starGrid = (ImageView) v.findViewById(R.id.starGrid);

			v.setTag(holder);
		} else {
			holder = (ItemHolder) v.getTag();
		}

		// Reset because a recycled cell may still show the previous partner's photo, ring and
		// stars.
		holder.image.setImageResource(R.drawable.grid_item_empty);
		holder.image_border
				.setBackgroundResource(R.drawable.grid_item_circle);
		holder.starGridText.setVisibility(View.GONE);
		holder.starGrid.setVisibility(View.GONE);

		Partner p = items.get(position);
		if (p != null) {
			// "F" gives pink, any other non-null value blue, and null keeps the neutral ring.
			if (p.Gender != null) {
				if (p.Gender.equals("F")) {
					holder.image_border
							.setBackgroundResource(R.drawable.grid_item_circle_pink);
				} else {
					holder.image_border
							.setBackgroundResource(R.drawable.grid_item_circle_blue);
				}
			}

			if (p.Rating > 0) {
				holder.starGridText.setText(Integer.toString(p.Rating));
				holder.starGridText.setVisibility(View.VISIBLE);
				holder.starGrid.setVisibility(View.VISIBLE);
			} else {
				holder.starGrid.setVisibility(View.GONE);
				holder.starGridText.setVisibility(View.GONE);
			}

			holder.text.setText(p.getShortName());

			// Without a thumbnail URL the empty placeholder set above stays.
			if (!Helper.nullOrEmpty(p.ImageThumbUrl)) {
				Uri uri = Uri.parse(p.ImageThumbUrl);
				if (uri != null) {
					Bitmap bitmap = mHttpImageManager
							.loadImageCrop(new HttpImageManager.LoadRequest(uri, holder.image));
					if (bitmap != null)
						holder.image.setImageBitmap(bitmap);
				}
			}

		} else {
			holder.text.setText("Add new");
			holder.image.setImageResource(R.drawable.grid_item_add);
		}

		// Runs on every bind of the last position; the constructor's context must be a
		// PartnersActivity, or this cast throws ClassCastException.
		if (position == getCount() - 1) {
			((PartnersActivity) c).loadMore();
		}

		return v;
	}

	/**
	 * Only the field changes; the list passed to the superclass is not what the grid reads.
	 */
	public void reload(ArrayList<Partner> _items) {
		this.items = _items;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Partner getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ItemHolder {
		TextView text;

		ImageView image;
		ImageView image_border;
		
		ImageView starGrid;
		TextView starGridText;
	}

}
