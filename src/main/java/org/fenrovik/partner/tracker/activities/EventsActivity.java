/*
 * Shows the logged user's events in a grid, fetched from Server by UpdateTask in pages of perPage
 * items. With the first page, a null placeholder is inserted at position 0 that acts as the add
 * tile. Tapping it opens EventEditActivity in add mode. Tapping any other item opens
 * EventDetailActivity or, in pick mode, returns that event to the caller. refresh clears the list
 * and paging state and reloads from page 0. It runs when an edit returns RESULT_REFRESH, or on
 * resume when the application's refreshEvents flag is set.
 */
package org.fenrovik.partner.tracker.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.adapters.EventAdapter;
import org.fenrovik.partner.tracker.data.Event;
import org.fenrovik.partner.tracker.data.responses.GetEventsResponse;

public class EventsActivity extends PTActivity implements AdapterView.OnItemClickListener {

    /**
     * Index of the next page to request. It advances only after a full page arrives.
     */
    private int page = 0;
    private int perPage = 10;
    /**
     * Set once a page comes back shorter than perPage. It stops loadMore until refresh clears it.
     */
    private boolean AllLoaded = false;
    /**
     * True from loadMore until the task's onPostExecute, so overlapping page loads are refused.
     */
    private boolean loading = false;
    private ArrayList<Event> events = new ArrayList<Event>();
    private EventAdapter mEventAdapter = null;
    private GridView gridView;
    private TextView tooltip;
    private TextView emptyText;
    private View progress;
    private LinearLayout progressMore;
    private TextView topText;
    /**
     * The eventsCount shown by updateTopText. The first page uses it to decide whether the
     * empty-state tooltip appears.
     */
    private int cnt;
    private boolean pick;
    /**
     * The most recent page task, cancelled before refresh or loadMore starts a replacement.
     */
    private UpdateTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything here reads the logged user, so the screen sets up only when one exists.
        if (getMyApplication().getLoggedUser() != null) {
            task = new UpdateTask();
            setContentView(R.layout.grid);
            gridView = (GridView) findViewById(R.id.grid_view);
            tooltip = (TextView) findViewById(R.id.tooltip);
            emptyText = (TextView) findViewById(R.id.empty_text);
            progress = findViewById(R.id.progress);
            topText = (TextView) findViewById(R.id.top_text);
            progressMore = (LinearLayout) findViewById(R.id.loadingMore);
            pick = getIntent().getBooleanExtra("pick", false);
            updateTopText();

            gridView.setOnItemClickListener(this);

            // The load started below already gives fresh data, so any pending refresh request is
            // dropped.
            getMyApplication().refreshEvents = false;

            new UpdateTask().execute();
        }
    }

    private void showEvents() {

        // The first call builds the adapter over the shared list, and later calls reload it.
        // refresh sets the adapter to null so the next page builds a new one.
        if (mEventAdapter == null) {
            mEventAdapter = new EventAdapter(this, events);
            gridView.setAdapter(mEventAdapter);
        } else {
            mEventAdapter.reload(events);
        }
    }

    private void updateTopText() {
        cnt = getMyApplication().getLoggedUser().eventsCount;
        String s = cnt == 1 ? "event " : "events ";
        // The count is rendered large and coloured inside italics. Only a count of exactly 1 uses
        // "event", so 0 reads "0 events".
        Spanned text = Html.fromHtml("<i><big><big><font color='#e50c3a'>" + cnt + "</font></big></big> " + s + "</i>");
        topText.setText(text);
    }

    public void loadMore() {
        if (!loading && !AllLoaded) {
            progressMore.setVisibility(View.VISIBLE);
            loading = true;
            // Cancels the previous task and starts one for the page currently stored in page.
            if (!task.isCancelled()) task.cancel(true);
            task = new UpdateTask();
            task.execute();
        }

        if (AllLoaded) {
            progressMore.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the null placeholder, so item positions match indexes in events directly.
        if (position != 0) {
            if (!pick) {
                Intent intent = new Intent(this, EventDetailActivity.class);
                intent.putExtra("event", events.get(position));
                startActivityForResult(intent, REQ_EDIT);
            } else {
                Intent intent = new Intent();
                intent.putExtra("event", events.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            Intent intent = new Intent(this, EventEditActivity.class);
            intent.putExtra("addEvent", true);
            // The pick flag is forwarded, so an event created during a pick flow comes back
            // through onActivityResult and is returned to the caller.
            intent.putExtra("pick", pick);
            startActivityForResult(intent, REQ_ADD);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_REFRESH is set by EventEditActivity after both a save and a removal.
        if (resultCode == RESULT_REFRESH) {
            // In pick mode, the saved event is handed straight back as RESULT_OK along with the
            // editor's "refreshEvents" flag. After a removal that event is null.
            if (pick) {
                Event event = (Event) data.getSerializableExtra("event");
                Intent intent = new Intent();
                intent.putExtra("event", event);
                intent.putExtra("refreshEvents", data.getExtras().getBoolean("refreshEvents", false));
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // Outside pick mode, the partner screens are told to reload and this list is
                // rebuilt. refreshEvents is cleared because refresh already covers it.
                getMyApplication().refreshPartners = true;
                getMyApplication().refreshEvents = false;
                refresh();
            }
        }
    }

    public void refresh() {
        events.clear();
        mEventAdapter = null;
        page = 0;
        loading = false;
        AllLoaded = false;
        updateTopText();

        if (!task.isCancelled()) task.cancel(true);
        task = new UpdateTask();
        task.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is application-wide, so any screen can request a reload. It is consumed on the
        // first resume that sees it.
        if (getMyApplication().refreshEvents) {
            getMyApplication().refreshEvents = false;
            refresh();
        }
    }

    private class UpdateTask extends AsyncTask<Void, Void, GetEventsResponse> {

        protected GetEventsResponse doInBackground(Void... params) {
            // Requests page number page of perPage events, passing the ordering arguments "desc"
            // and "Date".
            return Server.getEvents(getMyApplication().getLoggedUser(), perPage, page, "desc", "Date");
        }

        protected void onPostExecute(GetEventsResponse response) {
            progress.setVisibility(View.GONE);
            progressMore.setVisibility(View.GONE);
            // Cleared whatever the outcome, so a failed page is asked for again by the next loadMore.
            loading = false;

            // A missing response or acknowledge is treated as a connection failure. Any
            // acknowledge other than 1 shows the server's message instead. Both cases blank the
            // count line and add nothing to the list.
            if (response == null || response.acknowledge == null) {
                emptyText.setText("Failed to load events. Check your Internet connection.");
                emptyText.setVisibility(View.VISIBLE);
                topText.setText("");
            } else {
                if (response.acknowledge != 1) {
                    emptyText.setText(response.message);
                    emptyText.setVisibility(View.VISIBLE);
                    topText.setText("");
                } else {

                    // The placeholder is added only with page 0. refresh has just cleared the list
                    // then, so it always lands at index 0.
                    if (page == 0) {
                        events.add(0, null);

                        if (cnt == 0) {
                            tooltip.setText("Create an event, link it to place, date and partner");
                            tooltip.setVisibility(View.VISIBLE);
                        } else {
                            tooltip.setVisibility(View.GONE);
                        }
                    }

                    events.addAll(response.events);

                    // With perPage 10, a page of 10 advances page so loadMore can continue. A page
                    // of 7 marks everything loaded. When the total is a multiple of 10, one extra
                    // request returns 0 items and ends paging.
                    if (response.events.size() < perPage || response.events.size() == 0) {
                        AllLoaded = true;
                    } else {
                        page++;
                    }

                    showEvents();
                }
            }
        }

        protected void onPreExecute() {
            // The first page uses the full-screen spinner, and later pages use the footer spinner.
            if (page == 0) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progressMore.setVisibility(View.VISIBLE);
            }
            emptyText.setVisibility(View.GONE);
        }
    }
}
