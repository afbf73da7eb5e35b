/*
 * Shows a list of partners in a CircleView, loaded on a background task either for the logged-in
 * user or, once friendId is set, for that friend. onCreateView picks the load from friendId, and
 * refreshFriend switches to another friend and reloads. Both loads show the progress view while
 * they run, then hide it and give the list a new adapter built from the response. The friend load
 * also passes friendId, price and Private and keeps its adapter in cAdapter.
 */
package org.fenrovik.partner.tracker.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.activities.PTActivity;
import org.fenrovik.partner.tracker.adapters.CircleAdapter;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.responses.GetPartnersResponse;
import org.fenrovik.partner.tracker.tools.CircleView;

public class NetFragment extends Fragment {

	private ArrayList<Partner> partners;

	private CircleView list;

	private View progress;

	MyApplication app;

	/**
	 * Set only by the friend load; the own-partners load gives the list an adapter without storing
	 * it here.
	 */
	public CircleAdapter cAdapter;

	/**
	 * Stays null unless set from outside; only the friend load's adapter receives it.
	 */
	public String price = null;
	public String friendId; // id do amigo
	public boolean Private;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_net, container, false);
		
		progress = rootView.findViewById(R.id.progress);

		app = (MyApplication) getActivity().getApplication();

		list = (CircleView) rootView.findViewById(R.id.list);
		
		// friendId has to be set before the view is created for the friend list to load first;
		// with null the user's own partners load.
		if (friendId == null) {
			new UpdateTask().execute();
		} else {
			new GetFriendPartnersTask().execute();
		}

		return rootView;
	}

	/**
	 * Each call starts a new load, and the list's adapter is replaced when it finishes. The null
	 * check covers a call made before any load has filled partners.
	 */
	public void refreshFriend(String friendId, boolean priv) {
		this.friendId = friendId;
		Private = priv;
		if(partners!=null)
		{
		partners.clear();
		}
		new GetFriendPartnersTask().execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class UpdateTask extends AsyncTask<Void, Void, GetPartnersResponse> {

		@Override
		protected GetPartnersResponse doInBackground(Void... params) {
			return Server.getPartners(app.getLoggedUser(), 999, 0, "desc", "DateOfInsertion");
		}

		@Override
		protected void onPreExecute() {
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(GetPartnersResponse result) {
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
			// A load that ends after the screen was left shows nothing; a failed one is told.
			if (getActivity() == null || PTActivity.isErrorAndToast(getActivity(), result))
				return;
			
			partners = result.partners;
			list.setAdapter(new CircleAdapter(getActivity(), partners, null, null,false));
			
		}
	}

	private class GetFriendPartnersTask extends AsyncTask<Void, Void, GetPartnersResponse> {

		@Override
		protected GetPartnersResponse doInBackground(Void... params) {
			// Same query as UpdateTask's plus friendId, read when the background work runs rather
			// than when the task was created.
			return Server.getFriendPartners(app.getLoggedUser(), 999, 0, "desc",
					"DateOfInsertion", friendId);
		}

		@Override
		protected void onPreExecute() {
			// progress is null until onCreateView runs, so a load started early by refreshFriend
			// skips the progress view instead of failing.
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onPostExecute(GetPartnersResponse result) {
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
			// A load that ends after the screen was left shows nothing; a failed one is told.
			if (getActivity() == null || PTActivity.isErrorAndToast(getActivity(), result))
				return;
			
			partners = result.partners;
			cAdapter = new CircleAdapter(getActivity(), partners, friendId, price, Private);
			list.setAdapter(cAdapter);
			
		}
	}

}
