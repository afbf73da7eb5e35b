/*
 * Binds a list of User records to list rows, showing name, partner count, id and city, with a buy
 * button that is swapped for an arrow once the user is a friend. Rows are recycled: the ItemHolder
 * built when a row is first inflated is kept in the view's tag, so later binds skip the view
 * lookups. Drawing the last row calls loadMore on the context, which must therefore be a
 * StatsActivity. reload swaps in a new list and afterBuy marks a user as a friend in the current
 * one.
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
import org.fenrovik.partner.tracker.activities.StatsActivity;
import org.fenrovik.partner.tracker.data.User;

public class UserAdapter extends ArrayAdapter<User> {

	private Context context;
	private LayoutInflater inflater;
	
	private ArrayList<User> items;
	/**
	 * Text appended to "Buy for " on each button; when null, the button's text is left as it was.
	 */
	private String price;
	
	public UserAdapter(Context context, ArrayList<User> items, String price) {
		super(context, 0, items);
		
		this.price = price;
		
		this.context = context;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.items = items;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		if (convertView == null) {
			view = inflater.inflate(R.layout.user_list_item, null);
			ItemHolder holder = new ItemHolder(view);
			
			view.setTag(holder);
		} else {
			view = convertView;
		}
		
		User item = items.get(position);

		ItemHolder holder = (ItemHolder)view.getTag();
		
		// Both visibilities are reset on every bind because a recycled row may still carry the
		// friend state of the user it showed before.
		holder.arrow.setVisibility(View.GONE);
		
		if (this.price != null) {
			holder.buyFriendBtn.setText("Buy for " + this.price);
		}
		holder.buyFriendBtn.setVisibility(View.VISIBLE);
		
		if (item != null) {
			holder.text1.setText(item.name);
			holder.text2.setText(item.partnersCount.toString());
			holder.userId.setText(item.id);
			holder.city.setText(item.city + ", " + item.country);

			// The user id travels in the button's tag, so whatever handles the button can read
			// which user the row shows.
			holder.buyFriendBtn.setTag(item.id);

			if (item.isfriend) {
				holder.arrow.setVisibility(View.VISIBLE);
				holder.buyFriendBtn.setVisibility(View.GONE);
			}
		}
		
		// Reaching the last row asks the activity for the next page
		if (position == getCount() - 1)
			((StatsActivity)context).loadMore();
		
		return view;
	}
	
	public void reload(ArrayList<User> users) {
		this.items = users;
		
		this.notifyDataSetChanged();
	}
	
	public void afterBuy(User item) {
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).id.equals(item.id)) {
				this.items.get(i).isfriend = true;
				
				// Setting i to the size ends the loop after the first match; a list with no
				// matching id is left unchanged.
				i = this.items.size();
			}
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public User getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ItemHolder {
		TextView text1, text2, userId, city;
		TextView buyFriendBtn;
		ImageView arrow;
		
		public ItemHolder(View view) {
			text1 = (TextView) view.findViewById(R.id.text1);
			text2 = (TextView) view.findViewById(R.id.text2);
			city = (TextView) view.findViewById(R.id.city);
			userId = (TextView) view.findViewById(R.id.userId);
			buyFriendBtn = (TextView) view.findViewById(R.id.buyFriendBtn);
			arrow = (ImageView)view.findViewById(R.id.friendArrow);
		}
	}
}
