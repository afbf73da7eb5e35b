/*
 * Base fragment that builds its view in code: an optional title bar with the subclass's title and
 * a Done button, above a ListView whose choice mode follows isMultiSelect. Data and view can
 * arrive in either order. setItems stores the objects and onCreateView builds the list, and both
 * call showItems, which acts only once the list and the items both exist. getSelection maps the
 * list's checked positions back to the stored objects. Errors and Done clicks go to listeners the
 * host sets.
 */
package org.fenrovik.partner.tracker.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * A list of graph objects to pick from, shown by "name", with an optional title bar and Done
 * button. Subclasses load the objects and hand them to setItems.
 */
public abstract class PickerFragment extends Fragment {

	public static final String SHOW_TITLE_BAR_BUNDLE_KEY = "com.facebook.scrumptious.widget.PickerFragment.ShowTitleBar";

	public interface OnErrorListener {
		void onError(PickerFragment fragment, FacebookException error);
	}

	public interface OnDoneButtonClickedListener {
		void onDoneButtonClicked(PickerFragment fragment);
	}

	private OnErrorListener onErrorListener;
	private OnDoneButtonClickedListener onDoneButtonClickedListener;

	/**
	 * Graph fields the subclass requests; setExtraFields stores a copy of the given collection.
	 */
	protected Collection<String> extraFields = new ArrayList<String>();

	/** The loaded objects; null until the first load finishes. */
	protected List<JSONObject> items;

	private ListView list;

	public abstract void loadData(boolean forceReload);

	protected abstract String getTitleText();

	protected abstract boolean isMultiSelect();

	public void setExtraFields(Collection<String> fields) {
		this.extraFields = new ArrayList<String>(fields);
	}

	public void setOnErrorListener(OnErrorListener listener) {
		this.onErrorListener = listener;
	}

	public void setOnDoneButtonClickedListener(OnDoneButtonClickedListener listener) {
		this.onDoneButtonClickedListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		Bundle args = getArguments();
		// The title bar is shown unless the arguments set ShowTitleBar to false.
		if (args == null || args.getBoolean(SHOW_TITLE_BAR_BUNDLE_KEY, true)) {
			LinearLayout titleBar = new LinearLayout(getActivity());
			titleBar.setOrientation(LinearLayout.HORIZONTAL);

			TextView title = new TextView(getActivity());
			title.setText(getTitleText());
			// Width 0 with weight 1 lets the title take whatever width the Done button leaves.
			titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			Button done = new Button(getActivity());
			done.setText("Done");
			done.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click with no listener set does nothing.
					if (onDoneButtonClickedListener != null) {
						onDoneButtonClickedListener.onDoneButtonClicked(PickerFragment.this);
					}
				}
			});
			titleBar.addView(done);

			layout.addView(titleBar);
		}

		list = new ListView(getActivity());
		list.setChoiceMode(isMultiSelect() ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
		// Height 0 with weight 1 gives the list all the height below the title bar.
		layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		// Items loaded before the view existed are shown here.
		showItems();
		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so that showItems and getSelection skip a destroyed view; items set after this
		// are kept and shown by the next onCreateView.
		list = null;
	}

	/**
	 * The checked objects, in list order.
	 */
	public List<JSONObject> getSelection() {
		List<JSONObject> selection = new ArrayList<JSONObject>();
		// Without a view or data the result is an empty list, never null.
		if (list == null || items == null) {
			return selection;
		}

		// Positions line up with items because showItems builds one row per item, in the same
		// order.
		SparseBooleanArray checked = list.getCheckedItemPositions();
		for (int i = 0; i < items.size(); i++) {
			// A null array is treated as no checked rows.
			if (checked != null && checked.get(i)) {
				selection.add(items.get(i));
			}
		}
		return selection;
	}

	/**
	 * Keeps the loaded objects and shows them once the view exists.
	 */
	protected void setItems(List<JSONObject> items) {
		this.items = items;
		showItems();
	}

	protected void reportError(FacebookException error) {
		if (onErrorListener != null) {
			onErrorListener.onError(this, error);
		}
	}

	private void showItems() {
		if (list == null || items == null) {
			return;
		}

		List<String> names = new ArrayList<String>();
		for (JSONObject item : items) {
			// An item without a name gives an empty row instead of an exception.
			names.add(item.optString("name"));
		}

		int rowLayout = isMultiSelect() ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_single_choice;
		list.setAdapter(new ArrayAdapter<String>(getActivity(), rowLayout, names));
	}
}
