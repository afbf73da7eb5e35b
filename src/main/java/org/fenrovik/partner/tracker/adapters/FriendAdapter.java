/*
 * Lists friends with name, partner count, place, id and private flag, and filters them by name.
 * origin holds the full list and items the one shown. filter always rebuilds items from origin,
 * and reload replaces both, which drops any filter.
 */
package org.fenrovik.partner.tracker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.data.Friend;

public class FriendAdapter extends ArrayAdapter<Friend> {
	private Context c;

	private ArrayList<Friend> items;

	private ArrayList<Friend> origin;

	private LayoutInflater inflater;

	public FriendAdapter(Context context, ArrayList<Friend> items) {
		super(context, 0, items);
		this.c = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.origin = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.user_list_item, null);

			holder = new ItemHolder(convertView);
			convertView.setTag(holder);

		}

		Friend f = items.get(position);

		// Read after the null branch, so new and recycled rows both get their holder from the tag.
		holder = (ItemHolder) convertView.getTag();

		if (f != null) {
			holder.text1.setText(f.userName);
			holder.text2.setText(Integer.toString(f.PartnersCount));
			// For example, City "Oslo" and Country "Norway" show "Oslo, Norway".
			holder.city.setText(f.City + ", " + f.Country);
			// The id and Private flag are written into the row's own views so they can be read
			// back from the row.
			holder.userId.setText(f.id);
			holder.arrow.setVisibility(View.VISIBLE);
			holder.buyFriendBtn.setVisibility(View.GONE);
			holder.userPrivate.setText(Boolean.toString(f.Private));
		}

		return convertView;
	}

	public void reload(ArrayList<Friend> _items) {
		this.items = _items;
		this.origin = _items;
		this.notifyDataSetChanged();
	}

	/**
	 * Each userName is lowercased before the contains check while text is used as passed; an empty
	 * text keeps every friend. Because matching starts from origin, a shorter text widens the
	 * result again.
	 */
	public void filter(String text) {
		ArrayList<Friend> filtered = new ArrayList<Friend>();
		for (Friend f : origin) {
			if (f.userName.toLowerCase().contains(text))
				filtered.add(f);
		}
		this.items = filtered;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Friend getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ItemHolder {
		TextView text1;
		TextView text2;
		TextView userId;
		TextView buyFriendBtn;
		TextView city;
		TextView userPrivate;

		ImageView arrow;

		public ItemHolder(View view) {
			text1 = (TextView) view.findViewById(R.id.text1);
			text2 = (TextView) view.findViewById(R.id.text2);

			userId = (TextView) view.findViewById(R.id.userId);

			buyFriendBtn = (TextView) view.findViewById(R.id.buyFriendBtn);
			
			arrow = (ImageView) view.findViewById(R.id.friendArrow);
			city = (TextView) view.findViewById(R.id.city);
			userPrivate = (TextView) view.findViewById(R.id.userPrivate);
		}
	}

}
