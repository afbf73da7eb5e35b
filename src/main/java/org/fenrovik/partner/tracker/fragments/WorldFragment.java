/*
 * Shows a paged list of users from the server, filtered by a country spinner, a city spinner and a
 * gender choice. When the view is created, a CountriesTask fills the country spinner and
 * preselects the logged user's country. If the user has a country, a CitiesTask then fills the
 * city spinner, preselects the user's city and starts a UsersTask. Each filter change resets the
 * paging state and replaces the current UsersTask with a new one, while loadMore fetches the next
 * page with the same filters. The tasks share the fragment's fields: doInBackground reads the
 * current ids, gender and page, and onPostExecute appends results and updates the page and loading
 * flags on the UI thread.
 */
package org.fenrovik.partner.tracker.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.adapters.UserAdapter;
import org.fenrovik.partner.tracker.data.City;
import org.fenrovik.partner.tracker.data.Country;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.data.responses.GetCitiesResponse;
import org.fenrovik.partner.tracker.data.responses.GetCountriesResponse;
import org.fenrovik.partner.tracker.data.responses.GetWorldStatsResponse;
import org.fenrovik.partner.tracker.tools.Helper;

public class WorldFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Footer spinner shown while a page of users loads; it is hidden by reset, by a completed page
     * and once AllLoaded is set.
     */
    ProgressBar progressList;
    private User user;
    /**
     * City spinner labels: position 0 is "All" and position i names allCities.get(i - 1).
     */
    private ArrayList<String> cities = new ArrayList<String>();
    /**
     * Country spinner labels: position 0 is "Whole world" and position i names allCountries.get(i
     * - 1).
     */
    private ArrayList<String> countries = new ArrayList<String>();
    private ArrayList<City> allCities = new ArrayList<City>();
    private ArrayList<Country> allCountries = new ArrayList<Country>();
    private Spinner spinnerCity;
    private Spinner spinnerCountry;

    /**
     * Spinner positions to select after a list loads; they stay 0, the all entry, when the logged
     * user's country or city is not matched.
     */
    private int currentCityPos = 0;
    private int currentCountryPos = 0;

    private ListView list;
    private ImageView maleBtn;

    private ImageView femaleBtn;
    private ImageView genderAll;


    private View progress;
    /**
     * Ids sent with each users request; each is null while its spinner is on the all entry.
     */
    private String currentCityId;
    private String currentCountryId;

    /**
     * Each new request cancels the previous one first, since a cancelled AsyncTask runs
     * onCancelled instead of onPostExecute and so does not append its page.
     */
    private UsersTask usersTask;
    /**
     * Zero-based page index sent with perPage; it advances only after a full page arrives.
     */
    private int page = 0;
    private int perPage = 5;
    /**
     * loading blocks overlapping loadMore calls; AllLoaded is set once a short page or a failed
     * response shows there is nothing more to fetch.
     */
    private boolean loading = false;
    private boolean AllLoaded = false;

    /**
     * Created by the first showUsers call and kept when the view is recreated.
     */
    private UserAdapter mUserAdapter = null;
    private ArrayList<User> users = new ArrayList<User>();
    UserFragmentInterface mListener;

    /**
     * Passed to UserAdapter only when the adapter is first built, so reassigning this field later
     * does not change the reference the adapter already holds.
     */
    public String friendPrice=null;

    /**
     * Gender filter sent to the server: "All", "M" or "F", set by the three setters below.
     */
    private String gender="All";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement UserFragmentInterface; otherwise this cast throws
        // ClassCastException.
        mListener = (UserFragmentInterface)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_world, container, false);

        progressList = (ProgressBar) rootView.findViewById(R.id.progressBarUsers);

        progress = rootView.findViewById(R.id.progress);
        this.maleBtn = (ImageView)rootView.findViewById(R.id.btnMale);
        this.femaleBtn = (ImageView) rootView.findViewById(R.id.btnFemale);
        this.genderAll = (ImageView) rootView.findViewById(R.id.btnAllGenders);


        // The full-screen progress stays up until the country list has loaded, and also the city
        // list when the user has a country.
        progress.setVisibility(View.VISIBLE);

        this.spinnerCity = (Spinner) rootView.findViewById(R.id.spinnerCity);
        this.spinnerCountry = (Spinner) rootView.findViewById(R.id.spinnerState);
        this.list = (ListView) rootView.findViewById(R.id.listUsers);
        // A kept adapter goes on the new list; showUsers only refills it.
        if (mUserAdapter != null)
            list.setAdapter(mUserAdapter);

        // These lists are fields and survive view recreation, so they are cleared before
        // refilling; the fixed first entry keeps position 0 for the whole world.
        countries.clear();
        allCountries.clear();
        countries.add("Whole world");

        this.spinnerCountry.setOnItemSelectedListener(this);
        this.spinnerCity.setOnItemSelectedListener(this);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows whose buy button is shown do not open stats; for the others, the user id
                // and name are read back from the row's own text views.
                if(view.findViewById(R.id.buyFriendBtn).getVisibility()==View.GONE) {
                    TextView userId = (TextView) view.findViewById(R.id.userId);
                    TextView name = (TextView) view.findViewById(R.id.text1);
                    mListener.showUserStats(userId.getText().toString(),name.getText().toString(),false);
                }
            }
        });

        // The logged user is passed to every server call and supplies the country and city to
        // preselect.
        user= ((MyApplication) getActivity().getApplication()).getLoggedUser();

        new CountriesTask().execute();

        // Created but not run, so the cancel checks in onItemSelected, loadMore and the gender
        // setters always have a task to act on.
        usersTask = new UsersTask();

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Country position 0 means the whole world and loads users at once; any other position
        // first loads that country's cities, and CitiesTask starts the users request. For example,
        // position 3 picks allCountries.get(2).
        if(adapterView.getId()==R.id.spinnerState) {
            if(i==0) {
                this.spinnerCity.setClickable(false);
                this.spinnerCity.setVisibility(View.INVISIBLE);
                this.currentCountryId = null;
                this.currentCityId = null;
                reset();

                if(!usersTask.isCancelled())
                    usersTask.cancel(true);

                usersTask = new UsersTask();
                usersTask.execute();
            } else {
                this.spinnerCity.setClickable(true);
                this.spinnerCity.setVisibility(View.VISIBLE);
                this.currentCountryId = allCountries.get(i - 1).countryId;
                new CitiesTask().execute();
            }
        } else if(adapterView.getId()==R.id.spinnerCity) {
            // City position 0 clears the city filter and leaves only the country id.
            if (i>0)
                this.currentCityId = allCities.get(i - 1).id;
            else
                this.currentCityId = null;

            reset();

            if(!usersTask.isCancelled())
                usersTask.cancel(true);

            usersTask = new UsersTask();
            usersTask.execute();
        }
    }

    /**
     * Hands the shared users list to the adapter: the first call builds the adapter, and later
     * calls reload it with the pages gathered so far.
     */
    private void showUsers() {

        if (mUserAdapter == null) {
            mUserAdapter = new UserAdapter(getActivity(),  users,friendPrice);
            list.setAdapter(mUserAdapter);
        } else {
            mUserAdapter.reload(users);
        }

        if(AllLoaded)
            progressList.setVisibility(View.GONE);
    }

    private class UsersTask extends AsyncTask<Void, Void, GetWorldStatsResponse> {
        @Override
        protected GetWorldStatsResponse doInBackground(Void... voids) {
            // Runs off the UI thread and reads the fragment's filter fields as they are at that
            // moment.
            return Server.getWorldStats(user, currentCityId, currentCountryId,perPage,page,gender);
        }

        @Override
        protected void onPostExecute(GetWorldStatsResponse result) {
            // A load that ends after the screen was left has nothing to show.
            if (getActivity() == null)
                return;
            // A missing result or an acknowledge other than 1 empties the list state and sets
            // AllLoaded, so loadMore stops asking.
            if (result != null && result.acknowledge != null) {
                if (result.acknowledge != 1) {
                    reset();
                    AllLoaded=true;
                } else {
                    users.addAll(result.users);
                    // With perPage 5, a page of 5 moves page from 0 to 1 for the next loadMore,
                    // while a page of 3 or 0 sets AllLoaded.
                    if((result.users.size()<perPage)||(result.users.size()==0)) {
                        AllLoaded=true;
                    } else
                        page+=1;

                    progressList.setVisibility(View.GONE);
                    loading=false;

                    showUsers();
                }
            } else {
                reset();
                AllLoaded=true;
            }
        }

        @Override
        protected void onPreExecute() {
            progressList.setVisibility(View.VISIBLE);
        }
    }

    private class CitiesTask extends AsyncTask<Void, Void, GetCitiesResponse> {
        @Override
        protected GetCitiesResponse doInBackground(Void... voids) {
            return Server.getCities(user, currentCountryId);
        }

        @Override
        protected void onPostExecute(GetCitiesResponse result) {
            if (getActivity() == null)
                return;
            if(result != null && result.acknowledge != null) {
                if(result.acknowledge == 1) {
                    // The city lists are rebuilt from scratch for each selected country.
                    allCities.clear();
                    cities.clear();
                    cities.add(0,"All");
                    // Like the countries, position 0 is taken, so the first city sits at 1.
                    int cityIndex = 1;
                    currentCityPos = 0;

                    for (City c : result.cities) {

                        cities.add(c.cityName);

                        allCities.add(c);

                        // The user's city is preselected only when the user has a country, matched
                        // by id; without a match the all entry stays selected.
                        if (!Helper.nullOrEmpty(user.countryId)) {
                            if (c.id != null && user.cityId != null && c.id.compareTo(user.cityId) == 0) {
                                currentCityPos = cityIndex;
                                currentCityId = c.id;
                            }
                        }
                        cityIndex++;
                    }
                    spinnerCity.setAdapter(new ArrayAdapter<String>(getActivity(),
                            R.layout.spinner_item, cities));
                    spinnerCity.setSelection(currentCityPos);

                    // Cities are in place, so the main progress hides and the users request
                    // restarts with the new country and any preselected city.
                    if(!usersTask.isCancelled())
                        usersTask.cancel(true);

                    progress.setVisibility(View.GONE);

                    usersTask = new UsersTask();
                    usersTask.execute();

                }
            }

        }

        @Override
        protected void onPreExecute() {

        }
    }

    private class CountriesTask extends AsyncTask<Void, Void, GetCountriesResponse> {
        @Override
        protected GetCountriesResponse doInBackground(Void... voids) {
            return Server.getCountries(user);
        }

        @Override
        protected void onPostExecute(GetCountriesResponse result) {
            if (getActivity() == null)
                return;
            if(result != null && result.acknowledge != null) {
                if(result.acknowledge == 1) {

                    // Spinner position of each country, starting at 1 after "Whole world"; it only
                    // matters when the user has a country and is only advanced then.
                    int countryIndex = 1;

                    for (Country c : result.countries) {

                        allCountries.add(c);
                        countries.add(c.countryName);

                        if (!Helper.nullOrEmpty(user.countryId)) {
                            if (c.countryId.compareTo(user.countryId) == 0) {
                                currentCountryPos = countryIndex;
                                currentCountryId = c.countryId;
                            }
                            countryIndex++;
                        }
                    }

                    spinnerCountry.setAdapter(new ArrayAdapter<String>(getActivity(),
                            R.layout.spinner_item, countries));

                    spinnerCountry.setSelection(currentCountryPos);

                    // Without a user country there is no city to preselect and loading of the
                    // filters ends here; otherwise the cities of the preselected country load
                    // next.
                    if(Helper.nullOrEmpty(user.countryId))
                        progress.setVisibility(View.GONE);
                    else
                        new CitiesTask().execute();
                }
            }

        }

        @Override
        protected void onPreExecute() {

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Fetches the next page with the current filters without clearing users; it does nothing while
     * a page is loading or after the last page.
     */
    public void loadMore() {
        if(!loading&&!AllLoaded) {
            progressList.setVisibility(View.VISIBLE);
            loading=true;
            if(!usersTask.isCancelled())
                usersTask.cancel(true);

            usersTask = new UsersTask();
            usersTask.execute();
        }
        if(AllLoaded)
            progressList.setVisibility(View.GONE);
    }

    /**
     * Returns paging to page 0 with an empty list; it does not touch the adapter, so the shown
     * rows stay until the next showUsers.
     */
    public void reset() {
        progressList.setVisibility(View.GONE);
        users.clear();AllLoaded=false;loading=false;page=0;
    }

    /**
     * Each gender setter marks its own icon active and the other two inactive, then restarts the
     * listing from page 0.
     */
    public void setMale() {
        gender="M";
        maleBtn.setBackgroundResource(R.drawable.male);
        femaleBtn.setBackgroundResource(R.drawable.female_inactive);
        genderAll.setBackgroundResource(R.drawable.genders_inactive);
        reset();
        if(!usersTask.isCancelled())
            usersTask.cancel(true);
        usersTask = new UsersTask();
        usersTask.execute();
    }

    public void setFemale() {
        gender = "F";
        femaleBtn.setBackgroundResource(R.drawable.female);
        maleBtn.setBackgroundResource(R.drawable.male_inactive);
        genderAll.setBackgroundResource(R.drawable.genders_inactive);
        reset();
        if(!usersTask.isCancelled())
            usersTask.cancel(true);
        usersTask = new UsersTask();
        usersTask.execute();
    }
    public void setAllGenders() {
        gender = "All";
        genderAll.setBackgroundResource(R.drawable.genders);
        femaleBtn.setBackgroundResource(R.drawable.female_inactive);
        maleBtn.setBackgroundResource(R.drawable.male_inactive);
        reset();
        if(!usersTask.isCancelled())
            usersTask.cancel(true);
        usersTask = new UsersTask();
        usersTask.execute();
    }

    /**
     * Passes a completed purchase to the adapter, which exists only after showUsers has run once.
     */
    public void afterBuy(User friend) {
        mUserAdapter.afterBuy(friend);
    }

    /**
     * Implemented by the host activity; this fragment always passes isPrivate as false.
     */
    public interface UserFragmentInterface {
        void showUserStats(String userId,String displayName,boolean isPrivate);
    }
}
