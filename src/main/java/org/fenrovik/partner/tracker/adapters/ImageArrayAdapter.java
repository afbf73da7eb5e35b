/*
 * Spinner adapter whose closed row and dropdown rows both come from getImageView, which reuses a
 * passed ImageView or makes a new one and shows the drawable at that position.
 */
package org.fenrovik.partner.tracker.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * Spinner rows that show drawables, one per position.
 */
public class ImageArrayAdapter extends ArrayAdapter<Integer> {
	private Context c;

	private Integer[] drawableIds;

	public ImageArrayAdapter(Context context, Integer[] drawableIds) {
		// Resource 0 is passed because both row methods are overridden and nothing is inflated.
		super(context, 0, drawableIds);
		this.c = context;
		this.drawableIds = drawableIds;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getImageView(position, convertView);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getImageView(position, convertView);
	}

	private View getImageView(int position, View convertView) {
		ImageView image;

		// A recycled view of another type is replaced rather than cast.
		if (convertView instanceof ImageView) {
			image = (ImageView) convertView;
		} else {
			image = new ImageView(c);
		}

		image.setImageResource(drawableIds[position]);
		return image;
	}
}
