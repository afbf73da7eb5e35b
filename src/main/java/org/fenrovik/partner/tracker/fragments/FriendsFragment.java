package org.fenrovik.partner.tracker.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.adapters.FriendAdapter;
import org.fenrovik.partner.tracker.data.City;
import org.fenrovik.partner.tracker.data.Country;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.data.responses.GetFriendsResponse;
import org.fenrovik.partner.tracker.tools.Helper;

/**
 * Shows the list of the user's friends.
 *
 * Activities that contain this fragment must implement the
 * {@link FriendsFragment.FriendsFragmentInterface} interface
 * to handle interaction events.
 * 
 */
public class FriendsFragment extends Fragment  {
	
	/** The list. */
	private ListView list;
	private View progress;
	private User user;
	/** The friend adapter. */
	FriendAdapter mFriendAdapter;
	/** The search. */
	EditText search;
	
	private ArrayList<String> cities = new ArrayList<String>();
	private ArrayList<String> countries = new ArrayList<String>();
	
	private Spinner spinnerCity;
	private Spinner spinnerCountry;
	
	private ArrayList<City> allCities = new ArrayList<City>();
	private ArrayList<Country> allCountries = new ArrayList<Country>();
	
	private String currentCountryId;
	private String currentCityId;
	
	private int currentCityPos = 0;
	private int currentCountryPos = 0;
	
	/** The listener. */
	FriendsFragmentInterface mListener;

	/**
	 * Default constructor
	 */
	public FriendsFragment() {

	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_friends, container, false);
		progress = v.findViewById(R.id.progress);
		search = (EditText) v.findViewById(R.id.search);
		list = (ListView) v.findViewById(R.id.listFriends);
		
		user = ((MyApplication) getActivity().getApplication()).getLoggedUser();
		
		// The adapter is a field, so it survives when the view is recreated. Reuse it only if it
		// has rows; a missing or empty adapter triggers a new fetch.
		if (mFriendAdapter == null || mFriendAdapter.getCount() == 0) {
			new FriendsTask().execute();
		} else {
			list.setAdapter(mFriendAdapter);
		}
		
		search.addTextChangedListener(new TextWatcher() {

		    public void afterTextChanged(Editable s) {
		    }

		    public void beforeTextChanged(CharSequence s, int start, 
		                                  int count, int after) {
		    }

		    // The adapter exists only after a fetch that returned at least one friend. Until then,
		    // typing filters nothing.
		    public void onTextChanged(CharSequence s, int start, 
		                                  int before, int count) {
		        // filter the list with the search input
		        if(mFriendAdapter != null)
		            mFriendAdapter.filter(s.toString().toLowerCase());
		    }
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                // Friend data is read back from the row's views, so the row layout must contain
                // userId, text1 and userPrivate.
                TextView id = (TextView) view.findViewById(R.id.userId);
                TextView name = (TextView) view.findViewById(R.id.text1);
                TextView privacy = (TextView) view.findViewById(R.id.userPrivate);

                // parseBoolean yields true only for the text "true" (any case). Any other privacy
                // text counts as not private.
                mListener.showFriendNetStats(id.getText().toString(), name.getText().toString(), Boolean.parseBoolean(privacy.getText().toString()));
            }
        });

		return v;
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// FriendsFragmentInterface.
		mListener = (FriendsFragmentInterface) activity;
	}

    /**
     * Starts another fetch every time it is called; earlier tasks are not cancelled.
     */
    public void refresh() {
        new FriendsTask().execute();
    }
	
	/**
	 async task for load Friends
	 */
	private class FriendsTask extends AsyncTask<Void, Void, GetFriendsResponse> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected GetFriendsResponse doInBackground(Void... params) {
			return Server.getFriends(user, 500, 0, "asc", "FriendshipId");
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(GetFriendsResponse result) {
			// A fetch that ends after the screen was left has nothing to show.
			if (getActivity() == null)
				return;
			// The spinner is hidden whatever the outcome. A null or unacknowledged result leaves
			// the list as it was.
			progress.setVisibility(View.GONE);
			
			if (result != null && result.acknowledge != null && result.acknowledge == 1) {
				// Assumes Friends is present whenever Acknowledge is 1.
				if (result.friends.size() > 0) {
					mFriendAdapter = new FriendAdapter(getActivity(), result.friends);
					list.setAdapter(mFriendAdapter);
				} else {
					mFriendAdapter = null;
					list.setAdapter(null);
					Helper.toast(getActivity(), "No friends yet.");
				}
			}
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}
	}



	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 * <p>
	 * See the Android Training lesson <a href=
	 * "http://developer.android.com/training/basics/fragments/communicating.html"
	 * >Communicating with Other Fragments</a> for more information.
	 */
	public interface FriendsFragmentInterface {

        /**
         * Shows the statistics of the selected friend.
         *
         * @param friendId the friend's id
         * @param friendName the friend's name
         * @param isPrivate the friend's privacy flag
         */
        public void showFriendNetStats(String friendId, String friendName, boolean isPrivate);
	}
}
