/*
 * Shows partner and event counts for a chosen year, month and quarter of a month, plus overall
 * totals, for the logged-in user or for the friend in friendId. Three spinners write the choice
 * into the shared cal and week, and each update method turns them into a date range and starts
 * GetMyStatsTask or GetFriendStatsTask, picked by whether friendId is null. Each task fills its
 * own pair of layouts and the two totals. The initializing flag stops the spinners' first
 * selection callbacks from starting loads that onCreateView has already started.
 */
package org.fenrovik.partner.tracker.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.activities.PTActivity;
import org.fenrovik.partner.tracker.data.responses.GetFriendStatsResponse;
import org.fenrovik.partner.tracker.data.responses.GetMyStatsResponse;

public class NumbersFragment extends Fragment implements AdapterView.OnItemSelectedListener {

	private boolean initializing;

	private Spinner spinnerYear, spinnerMonth, spinnerWeek;
	private TextView totalText1, totalText2;
	private View totalProgress1, totalProgress2;
	private View layoutYear1, layoutYear2;
	private View layoutMonth1, layoutMonth2;
	private View layoutWeek1, layoutWeek2;

	/**
	 * Holds the chosen year and month, with the day put back to the 1st after any spinner change;
	 * the update methods read their ranges from it.
	 */
	private Calendar cal;
	/**
	 * Index 0 to 3 of the quarter of the month; updateWeekStats and refreshFriend both read it.
	 */
	private int week;
	private MyApplication app;

	private final ArrayList<String> years = new ArrayList<String>();
	/**
	 * Index matches Calendar.MONTH, January being 0, so a spinner position goes straight into cal.
	 */
	private final String[] months = { "January", "February", "March", "April", "May", "June", "July", "August", "September", "October",
			"November", "December" };
	private final String[] weeks = { "Week 1/4", "Week 2/4", "Week 3/4", "Week 4/4" };
	/**
	 * null loads the user's own stats; any other value is sent with the friend queries.
	 */
	public String friendId=null; // id do amigo
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_numbers, container, false);
		// Kept for the loads, which may still run after the fragment has left its activity.
		app = (MyApplication) getActivity().getApplication();

		spinnerYear = (Spinner) rootView.findViewById(R.id.spinner_year);
		spinnerMonth = (Spinner) rootView.findViewById(R.id.spinner_month);
		spinnerWeek = (Spinner) rootView.findViewById(R.id.spinner_week);
		
		// Each total layout holds a TextView as child 0 and a progress view as child 1, the same
		// shape the tasks expect of the year, month and week layouts.
		ViewGroup layoutTotal1 = (ViewGroup) rootView.findViewById(R.id.layout_total1);
		ViewGroup layoutTotal2 = (ViewGroup) rootView.findViewById(R.id.layout_total2);
		totalText1 = (TextView) layoutTotal1.getChildAt(0);
		totalText2 = (TextView) layoutTotal2.getChildAt(0);
		totalProgress1 = layoutTotal1.getChildAt(1);
		totalProgress2 = layoutTotal2.getChildAt(1);

		layoutYear1 = rootView.findViewById(R.id.layout_year1);
		layoutYear2 = rootView.findViewById(R.id.layout_year2);
		layoutMonth1 = rootView.findViewById(R.id.layout_month1);
		layoutMonth2 = rootView.findViewById(R.id.layout_month2);
		layoutWeek1 = rootView.findViewById(R.id.layout_week1);
		layoutWeek2 = rootView.findViewById(R.id.layout_week2);

		// Stays true until the first stats response arrives, so the selection callbacks caused by
		// setSelection below only update cal and week instead of loading a second time.
		initializing = true;
		cal = Calendar.getInstance();
		// cal still holds the present time here, so week becomes today's quarter of the month.
		week = getWeek();
		
		years.clear();
		// Newest first and down to 1951, so position 0 is the current year.
		for (int y = cal.get(Calendar.YEAR); y > 1950; --y) {
			years.add("" + y);
		}
		spinnerYear.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, years));
		spinnerMonth.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, months));
		spinnerWeek.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, weeks));

		// Setup runs when friendId is null or not empty; an empty friendId leaves the spinners
		// without listeners or selection and starts no load.
		if ((friendId == null) || (friendId.compareTo("")!=0)) {
			
		spinnerYear.setOnItemSelectedListener(this);
		spinnerMonth.setOnItemSelectedListener(this);
		spinnerWeek.setOnItemSelectedListener(this);
	
		spinnerYear.setSelection(0);
		spinnerMonth.setSelection(cal.get(Calendar.MONTH));
		spinnerWeek.setSelection(week);

		// The loads are started here directly because initializing keeps onItemSelected from
		// starting them.
		updateYearStats();
		updateMonthStats();
		updateWeekStats();
		}

		return rootView;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if ((friendId == null) || (friendId.compareTo("")!=0))
		{
		
		if (parent.getId() == R.id.spinner_year) {

			// A new year changes every range below it, so all three loads rerun. A new month
			// reruns month and week.
			// The day goes back to the 1st first, so the 29th to 31st cannot roll into the next
			// month of a shorter one.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.YEAR, Integer.parseInt(years.get(position)));
			
			if (!initializing) {
				updateYearStats();
				updateMonthStats();
				updateWeekStats();
			}
		
		
	
		} else if (parent.getId() == R.id.spinner_month) {

			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, position);

			if (!initializing) {
				updateMonthStats();
				updateWeekStats();
			}

		} else if (parent.getId() == R.id.spinner_week) {

			// Only the week range changes, since year and month in cal stay as they were.
			week = position;

			if (!initializing) {
				updateWeekStats();
			}
		}
		
	}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void updateYearStats() {

		// datas do ano
		Date dateFrom = new Date(cal.get(Calendar.YEAR) - 1900, 0, 1);
		// The deprecated Date constructor takes years since 1900 and a 0-based month, so the range
		// runs from local midnight on Jan 1 to the next Jan 1.
		Date dateTo = new Date(cal.get(Calendar.YEAR) - 1900 + 1, 0, 1);
		
		if (friendId != null) {
			new GetFriendStatsTask(layoutYear1, layoutYear2).execute(dateFrom, dateTo);
		} else {
			new GetMyStatsTask(layoutYear1, layoutYear2).execute(dateFrom, dateTo);
		}
	}

	private void updateMonthStats() {

		// datas do mês
		Date dateFrom = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), 1);
		// For December the month argument is 12, which Date rolls over into January of the
		// following year.
		Date dateTo = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH) + 1, 1);

		if (friendId != null) {
			new GetFriendStatsTask(layoutMonth1, layoutMonth2).execute(dateFrom, dateTo);
		} else {
			new GetMyStatsTask(layoutMonth1, layoutMonth2).execute(dateFrom, dateTo);
		}
		
	}

	private void updateWeekStats() {

		// datas da semana
		float daysInWeek = (float) cal.getActualMaximum(Calendar.DAY_OF_MONTH) / 4;

		Date dateFrom = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), 1);
		Calendar tempCal = Calendar.getInstance();
		tempCal.setTime(dateFrom);
		// Offset in whole seconds from the 1st at midnight: in a 31-day month week 2 starts 15.5
		// days in, on the 16th at 12:00, and ends 7.75 days later, on the 24th at 06:00.
		tempCal.add(Calendar.SECOND, (int) (week * daysInWeek * 24 * 60 * 60));
		Date weekStart = tempCal.getTime();
		// For week 3 the end lands exactly on the 1st of the next month, so the four parts cover
		// the month without gaps.
		tempCal.add(Calendar.SECOND, (int) (daysInWeek * 24 * 60 * 60));
		Date weekEnd = tempCal.getTime();

		if (friendId != null) {
			new GetFriendStatsTask(layoutWeek1, layoutWeek2).execute(weekStart, weekEnd);

		} else {
			new GetMyStatsTask(layoutWeek1, layoutWeek2).execute(weekStart, weekEnd);
		}
		
	}

	private int getWeek() {

		// calcular em que semana estamos no mês
		float daysInWeek = (float) cal.getActualMaximum(Calendar.DAY_OF_MONTH) / 4;
		long weekInMs = (long) (24 * daysInWeek * 60 * 60 * 1000);
		long currentTime = cal.getTimeInMillis();
		Date dateFrom = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), 1);
		long timeInMonth = currentTime - dateFrom.getTime();

		// Floor of time since the 1st over a quarter length, always 0 to 3: in a 30-day month the
		// 16th at 12:00 is 15.5 days in, 15.5 / 7.5 gives 2, shown as "Week 3/4".
		return (int) (timeInMonth / weekInMs);
	}

	/**
	 * Built with two layouts of the total-layout shape; it hides their texts and shows their
	 * progress views, queries the user's stats for the given from and to dates, then fills the
	 * texts with the period counts and the totals with the overall counts.
	 */
	private class GetMyStatsTask extends AsyncTask<Date, Void, GetMyStatsResponse> {

		private TextView text1;
		private TextView text2;
		private View progress1;
		private View progress2;

		public GetMyStatsTask(View layout1, View layout2) {
			text1 = (TextView) ((ViewGroup) layout1).getChildAt(0);
			text2 = (TextView) ((ViewGroup) layout2).getChildAt(0);
			progress1 = ((ViewGroup) layout1).getChildAt(1);
			progress2 = ((ViewGroup) layout2).getChildAt(1);
		}

		@Override
		protected GetMyStatsResponse doInBackground(Date... params) {
			Date dateFrom = params[0];
			Date dateTo = params[1];
			return Server.getMyStats(app.getLoggedUser(), dateFrom, dateTo);
		}

		@Override
		protected void onPreExecute() {
			// The total progress views show only while totalText1 is still empty; after the first
			// success, later loads leave the old totals visible.
			if (totalText1.length() == 0) {
				totalProgress1.setVisibility(View.VISIBLE);
				totalProgress2.setVisibility(View.VISIBLE);
			}
			text1.setVisibility(View.GONE);
			text2.setVisibility(View.GONE);
			progress1.setVisibility(View.VISIBLE);
			progress2.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(GetMyStatsResponse result) {
			// Any finished load, failed or not, ends the initializing phase, so later spinner
			// changes reload.
			initializing = false;

			progress1.setVisibility(View.GONE);
			progress2.setVisibility(View.GONE);

			// On failure the period texts stay hidden and the totals keep their earlier values.
			if (!PTActivity.isErrorAndToast(getActivity(), result)) {
				text1.setVisibility(View.VISIBLE);
				text2.setVisibility(View.VISIBLE);
				text1.setText("" + result.statistics.partnersCount);
				text2.setText("" + result.statistics.eventsCount);

				totalText1.setVisibility(View.VISIBLE);
				totalText2.setVisibility(View.VISIBLE);
				// Every successful task writes the totals, so the response that finishes last
				// decides them.
				totalText1.setText("" + result.statistics.totalPartners);
				totalText2.setText("" + result.statistics.totalEvents);
				totalProgress1.setVisibility(View.GONE);
				totalProgress2.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Same as GetMyStatsTask except the query carries friendId, read when the background work
	 * runs.
	 */
	private class GetFriendStatsTask extends AsyncTask<Date, Void, GetFriendStatsResponse> {

		private TextView text1;
		private TextView text2;
		private View progress1;
		private View progress2;

		public GetFriendStatsTask(View layout1, View layout2) {
			text1 = (TextView) ((ViewGroup) layout1).getChildAt(0);
			text2 = (TextView) ((ViewGroup) layout2).getChildAt(0);
			progress1 = ((ViewGroup) layout1).getChildAt(1);
			progress2 = ((ViewGroup) layout2).getChildAt(1);
		}

		@Override
		protected GetFriendStatsResponse doInBackground(Date... params) {
			Date dateFrom = params[0];
			Date dateTo = params[1];
			return Server.getFriendStats(app.getLoggedUser(), dateFrom, dateTo,friendId);
		}

		@Override
		protected void onPreExecute() {
			if (totalText1.length() == 0) {
				totalProgress1.setVisibility(View.VISIBLE);
				totalProgress2.setVisibility(View.VISIBLE);
			}
			text1.setVisibility(View.GONE);
			text2.setVisibility(View.GONE);
			progress1.setVisibility(View.VISIBLE);
			progress2.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(GetFriendStatsResponse result) {
			initializing = false;

			progress1.setVisibility(View.GONE);
			progress2.setVisibility(View.GONE);

			if (!PTActivity.isErrorAndToast(getActivity(), result)) {
				text1.setVisibility(View.VISIBLE);
				text2.setVisibility(View.VISIBLE);
				text1.setText("" + result.statistics.partnersCount);
				text2.setText("" + result.statistics.eventsCount);

				totalText1.setVisibility(View.VISIBLE);
				totalText2.setVisibility(View.VISIBLE);
				totalText1.setText("" + result.statistics.totalPartners);
				totalText2.setText("" + result.statistics.totalEvents);
				totalProgress1.setVisibility(View.GONE);
				totalProgress2.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Needs the view from onCreateView, since it uses the spinners and cal. It points the spinners
	 * back at the first year, cal's month and the stored week, then starts all three loads for the
	 * new friendId directly.
	 */
	public void refreshFriend(String friendId){
		this.friendId=friendId;
		spinnerYear.setOnItemSelectedListener(this);
		spinnerMonth.setOnItemSelectedListener(this);
		spinnerWeek.setOnItemSelectedListener(this);
		
		spinnerYear.setSelection(0);
		spinnerMonth.setSelection(cal.get(Calendar.MONTH));
		spinnerWeek.setSelection(week);

		updateYearStats();
		updateMonthStats();
		updateWeekStats();
	}
	
}
