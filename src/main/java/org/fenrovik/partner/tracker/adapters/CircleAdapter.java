/*
 * Binds a list of partners to circular grid cells, either the user's own list (friendId null) or a
 * friend's (friendId set). In a friend's list an unpaid partner shows a buy button tagged with the
 * partner and friend ids, or a disabled "Private" label when the viewer is private, and its photo
 * comes only from the blurred URL. The user's own list uses the thumbnail instead. afterBuy marks
 * a bought partner as paid in the shared list and redraws the grid.
 */
package org.fenrovik.partner.tracker.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import httpimage.HttpImageManager;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.tools.CircleItemView;
import org.fenrovik.partner.tracker.tools.Helper;

public class CircleAdapter extends BaseAdapter {
	Context c;
	private ArrayList<Partner> partners;

	private HttpImageManager mHttpImageManager;

	private String friendId;

	private String price;

	private boolean Private;

	/**
	 * Keeps a reference to the given list, so afterBuy's changes and any outside changes show on
	 * the next redraw.
	 */
	public CircleAdapter(Context context, ArrayList<Partner> _partners,
			String _friendId, String partnerPrice, boolean _priv) {
		this.c = context;
		this.friendId = _friendId;
		this.partners = _partners;
		this.price = partnerPrice;
		this.mHttpImageManager = ((MyApplication) context
				.getApplicationContext()).getHttpImageManager();

		this.Private = _priv;
	}

	@Override
	public int getCount() {
		return partners.size();
	}

	@Override
	public Partner getItem(int position) {
		return partners.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;

		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.circle_item, null);

			holder = new ItemHolder(convertView);
			convertView.setTag(holder);

		} else {
			holder = (ItemHolder) convertView.getTag();
		}

		// Runs on every bind, so a recycled cell picks up the parent's current height.
		holder.view.setParentHeight(parent.getHeight());

		if (price != null) {
			holder.buy.setText("Buy for " + price);
		}

		// Everything is reset first because a recycled cell still carries the previous partner's
		// buy button, stars, border and text.
		holder.buy.setVisibility(View.GONE);
		holder.starGrid.setVisibility(View.GONE);
		holder.starGridText.setVisibility(View.GONE);
		holder.text2.setVisibility(View.VISIBLE);
		holder.image_border.setBackgroundResource(R.drawable.grid_item_circle);
		Partner p = partners.get(position);
		if (p != null) {

			// set buy
			if (friendId != null) {
				// A null Paid leaves the buy button hidden, as it stays for every partner in the
				// user's own list.
				if (p.Paid != null) {
					if (!p.Paid) {
						holder.buy.setVisibility(View.VISIBLE);
						holder.text2.setVisibility(View.INVISIBLE);

						if (Private) {
							holder.buy.setText("Private");
							holder.buy.setClickable(false);
							holder.buy.setEnabled(false);
						} else {
							// Tag layout for the buy button's handler: index 0 is the partner id,
							// index 1 the friend id.
							String[] tagObj = { p.id, friendId };
							holder.buy.setTag(tagObj);
						}

					} else {
						holder.buy.setVisibility(View.GONE);
					}
				}
			}

			// For example, name "Sam" with age "29" shows "Sam 29"; a null or empty age shows the
			// name alone.
			if (Helper.nullOrEmpty(p.getAge())) {
				holder.text.setText(p.name);
			} else {
				holder.text.setText(p.name + " " + p.getAge());
			}

			if (p.Gender != null) {
				// Any non-null gender other than "F" gets the blue ring; a null gender keeps the
				// neutral ring set above.
				if (p.Gender.equals("F")) {
					holder.image_border
							.setBackgroundResource(R.drawable.net_circle_pink);
				} else {
					holder.image_border
							.setBackgroundResource(R.drawable.net_circle_blue);
				}
			}

			if (p.Rating > 0) {
				holder.starGrid.setVisibility(View.VISIBLE);
				holder.starGridText.setVisibility(View.VISIBLE);
				holder.starGridText.setText(Integer.toString(p.Rating));
			}

			// p.events must not be null.
			holder.text2.setText("Events: " + Integer.toString(p.events.size()));

			holder.image.setImageResource(R.drawable.grid_item_empty);

			// In the user's own list a thumbnail is used when present, otherwise the blurred URL;
			// in a friend's list only the blurred URL is used. With neither URL the empty
			// placeholder stays.
			if (!Helper.nullOrEmpty(p.ImageThumbUrl) && friendId == null) {

				Uri uri = Uri.parse(p.ImageThumbUrl);
				if (uri != null) {
					Bitmap bitmap = mHttpImageManager
							.loadImageCrop(new HttpImageManager.LoadRequest(uri, holder.image));
					if (bitmap != null)
						holder.image.setImageBitmap(bitmap);
				}

			} else if (!Helper.nullOrEmpty(p.BluredImageUrl)) {

				Uri uri = Uri.parse(p.BluredImageUrl);
				if (uri != null) {
					Bitmap bitmap = mHttpImageManager
							.loadImageCrop(new HttpImageManager.LoadRequest(uri, holder.image));
					if (bitmap != null)
						holder.image.setImageBitmap(bitmap);
				}
			}

			holder.image.setTag(p);

		}

		return convertView;
	}

	/**
	 * Finds the first partner with the same id, copies its gender and blurred URL, marks it paid,
	 * and ends the loop by setting i to the list size. An id not in the list changes nothing but
	 * still triggers a redraw.
	 */
	public void afterBuy(Partner p) {
		for (int i = 0; i < partners.size(); i++) {
			if (partners.get(i).id.equals(p.id)) {
				partners.get(i).Gender = p.Gender;
				partners.get(i).Paid = true;
				partners.get(i).BluredImageUrl = p.BluredImageUrl;
				i = partners.size();
			}
		}
		this.notifyDataSetChanged();
	}

	static class ItemHolder {
		CircleItemView view;
		TextView buy;

		TextView text2;
		TextView text;

		ImageView image;
		ImageView image_border;
		ImageView starGrid;
		TextView starGridText;

		public ItemHolder(View view) {
			this.view = (CircleItemView) view;
			text = (TextView) view.findViewById(R.id.textC);
			text2 = (TextView) view.findViewById(R.id.textEvents);

			image = (ImageView) view.findViewById(R.id.image);
			image_border = (ImageView) view.findViewById(R.id.image_border);

			buy = (TextView) view.findViewById(R.id.buyPartnerBtn);

			starGridText = (TextView) view.findViewById(R.id.starGridText);
			starGrid = (ImageView) view.findViewById(R.id.starGrid);

		}
	}

	private static final String TAG = CircleAdapter.class.getSimpleName();
}
