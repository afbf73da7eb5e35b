/*
 * Drives a statistics screen that switches between the user's own numbers, net and map views, a
 * friends list, a world list, and one friend's numbers or net view. It does this by toggling the
 * visibility of FrameLayout containers and adding fragments into them the first time they are
 * needed. Three spinners steer it: spinner1 picks Mine, Friends or World, spinner2 picks the
 * user's own view, and spinner3 picks a friend's view. It also binds to the Play in-app billing
 * service to sell "friend" and "partner" items. addFriend and buyPartner launch a purchase,
 * onActivityResult checks the outcome, and only then do the server call and consumeItem run.
 * Fields such as friendId, Private, idPartnerBuy, idFriendBuy and backPress carry state between
 * these steps, so a purchase must be started by its launcher before its result arrives.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenrovik.partner.tracker.MyApplication;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.adapters.ImageArrayAdapter;
import org.fenrovik.partner.tracker.data.Friend;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.User;
import org.fenrovik.partner.tracker.data.responses.AddFriendResponse;
import org.fenrovik.partner.tracker.data.responses.BuyPartnerResponse;
import org.fenrovik.partner.tracker.data.responses.GetEventsResponse;
import org.fenrovik.partner.tracker.data.responses.UpdateUserResponse;
import org.fenrovik.partner.tracker.fragments.FriendsFragment;
import org.fenrovik.partner.tracker.fragments.MapFragment;
import org.fenrovik.partner.tracker.fragments.NetFragment;
import org.fenrovik.partner.tracker.fragments.NumbersFragment;
import org.fenrovik.partner.tracker.fragments.WorldFragment;
import org.fenrovik.partner.tracker.tools.Helper;

public class StatsActivity extends FragmentActivity implements MapFragment.MapsFragmentInterface, FriendsFragment.FriendsFragmentInterface, WorldFragment.UserFragmentInterface {

    /**
     * Bound billing interface, null until onServiceConnected runs and again after
     * onServiceDisconnected. Every billing call here goes through it without waiting for the
     * connection.
     */
    IInAppBillingService mService;
    MyApplication       app;
    private FrameLayout fragmentMyNet;
    private FrameLayout fragmentMyNum;
    private FrameLayout fragmentMap;
    private FrameLayout fragmentFriendNet;
    private FrameLayout fragmentFriendNum;
    private FrameLayout fragmentFriends;
    private FrameLayout fragmentWorld;
    private Spinner     spinner1;
    private Spinner     spinner2;
    private Spinner     spinner3;

    /**
     * Label shown beside spinner2 or spinner3 and hidden with them on the Friends and World pages.
     */
    View spinnerLabel;

    /**
     * Positions 0, 1 and 2 are handled in statsUserSelecterListener as its default case, case 1
     * and case 2.
     */
    private final String[]  items         = new String[] {"Mine", "Friends", "World"};
    /**
     * Icons for spinner2: position 0 is numbers, 1 is net and 2 is map, matching the cases in
     * statsTypeSelecterListener.
     */
    private final Integer[] types         = {R.drawable.numbers_icon, R.drawable.net_icon, R.drawable.map_icon_stats};
    /**
     * Icons for spinner3, only numbers (0) and net (1), matching statsFriendTypeSelecterListener.
     */
    private final Integer[] types_friend  = {R.drawable.numbers_icon, R.drawable.net_icon};


    /**
     * Set only when spinner2 picks the map and no "fragment_map_mine" exists yet; UpdateTask draws
     * events through it.
     */
    MapFragment         mf;


    /**
     * Built but not started by addFriend; onActivityResult runs it for request code 1002. An
     * AsyncTask can execute only once, so each addFriend call builds a fresh one.
     */
    AsyncTask<Void, Void, AddFriendResponse> BuyFriendTask;
    /**
     * Set only when spinner1 first opens World; loadMore, the gender setters and the friend
     * purchase result all call into it.
     */
    WorldFragment       wf;

    private ProgressBar progressMap;
    private Button      backBtn;
    private TextView    topText;
    private TextView    tooltip;

    /**
     * True while a friend's stats are on screen, so the system back key replays backBtn's click
     * instead of leaving the activity.
     */
    private boolean backPress=false;

    /**
     * Friend-scoped fragments are created on first need and then reused through their refresh
     * methods.
     */
    private NumbersFragment numbersFragmentFriend = null;
    private NetFragment netFragmentFriend = null;
    private FriendsFragment friendListFragment = null;

    /**
     * Partner and friend ids saved by buyPartner so that onActivityResult can pass them to
     * buyPartnerPaid after the purchase screen returns.
     */
    String              idPartnerBuy;
    String              idFriendBuy;
    /**
     * Privacy flag of the friend being viewed, handed to netFragmentFriend.
     */
    boolean				Private;
    /**
     * Id of the friend being viewed; null on the user's own views, which is how showDetail decides
     * whether to add hideInfo.
     */
    String          	friendId;
    private FragmentManager   fm;
    /**
     * Reused for each change; every use begins a fresh transaction on fm, so it only ever holds
     * the latest one.
     */
    private FragmentTransaction ft;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(getApplicationContext(), "YOUR_BUGSENSE_API_KEY");
        app = (MyApplication) getApplication();
        setContentView(R.layout.activity_stats);
        // Looked up in the framework FragmentManager, not in fm; the task built by addFriend
        // refreshes it after a friend purchase.
        friendListFragment = (FriendsFragment) getFragmentManager().findFragmentById(R.id.FriendListFrag);
        if (friendListFragment == null) {
            // support-v4's FragmentActivity inflates every <fragment> tag as a support fragment,
            // so this framework fragment goes in by a transaction.
            friendListFragment = new FriendsFragment();
            getFragmentManager().beginTransaction().add(R.id.FriendListFrag, friendListFragment).commit();
        }
        // Bound through the application context and unbound through the same context in onDestroy.
        // setPackage makes the intent explicit, which bindService requires on newer platform
        // releases. The connection arrives asynchronously, so mService may still be null right
        // after onCreate.
        getApplicationContext().bindService(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                mServiceConn, Context.BIND_AUTO_CREATE);

        backBtn = (Button) findViewById(R.id.back_button);
        topText = (TextView) findViewById(R.id.top_text);
        tooltip = (TextView) findViewById(R.id.tooltip);

        progressMap = (ProgressBar) findViewById(R.id.progressBarMapStats);

        fragmentMyNet = (FrameLayout) findViewById(R.id.MineNetFrag);
        fragmentMyNum = (FrameLayout) findViewById(R.id.MineNumbersFrag);
        fragmentMap = (FrameLayout) findViewById(R.id.MineMapFrag);

        fragmentFriendNet = (FrameLayout) findViewById(R.id.FriendNetFrag);
        fragmentFriendNum = (FrameLayout) findViewById(R.id.FriendNumbersFrag);
        fragmentFriends = (FrameLayout) findViewById(R.id.FriendListFrag);

        fragmentWorld = (FrameLayout) findViewById(R.id.WorldFrag);

        spinner1 = (Spinner) findViewById(R.id.top_spinner1);
        spinner2 = (Spinner) findViewById(R.id.top_spinner2);
        spinner3 = (Spinner) findViewById(R.id.top_spinner3);

        spinnerLabel = findViewById(R.id.top_spinner_label);
        // Mine is the starting page, so its label and spinner2 start visible, while spinner3 stays
        // hidden until a friend is opened.
        spinnerLabel.setVisibility(View.VISIBLE);

        spinner1.setVisibility(View.VISIBLE);
        spinner2.setVisibility(View.VISIBLE);
        spinner1.setAdapter(new ArrayAdapter(this, R.layout.spinner_item_big, items));
        spinner2.setAdapter(new ImageArrayAdapter(this, types));
        spinner2.setOnItemSelectedListener(statsTypeSelecterListener);

        spinner3.setAdapter(new ImageArrayAdapter(this, types_friend));
        spinner3.setOnItemSelectedListener(statsFriendTypeSelecterListener);

        // The spinner1 listener is attached on a later pass of the message loop rather than here,
        // so it is not in place while the adapter is first set. spinner2's listener is set
        // directly and can receive its initial position 0.
        spinner1.post(new Runnable() {
            public void run() {
                spinner1.setOnItemSelectedListener(statsUserSelecterListener);
            }
        });
        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        // Default page is the user's own numbers; this NumbersFragment gets no friendId, unlike
        // the friend copy built in statsFriendTypeSelecterListener.
        ft.add(R.id.MineNumbersFrag, new NumbersFragment(), "fragment_mine_num");
        ft.commit();

        // Tooltip==1 shows the hint; the first spinner1 selection, or a switch to net or map,
        // hides it and calls disableTooltips.
        if(((MyApplication)getApplication()).getLoggedUser().Tooltip==1)
            tooltip.setVisibility(View.VISIBLE);
    }
	
	/**
	 * Clears the tooltip flag on the in-memory logged user first, so later checks see 0 at once.
	 * It then sends that user to Server.updateUser on a background thread, passing the same object
	 * as both arguments; the response is not checked.
	 */
	public void disableTooltips()
	{
        ((MyApplication)getApplication()).getLoggedUser().Tooltip=0;
        new AsyncTask<Void, Void, UpdateUserResponse>() {
            @Override
            protected void onPreExecute()
            {

            }

            @Override
            protected UpdateUserResponse doInBackground(Void... params)
            {
                return Server.updateUser(((MyApplication)getApplication()).getLoggedUser(), ((MyApplication)getApplication()).getLoggedUser());
            }

            @Override
            protected void onPostExecute(UpdateUserResponse response)
            {

            }

        }.execute();

	}

    @Override
    public void onClickMap(LatLng point) {

    }


    /**
     * Called by MapFragment. It relies on mf having been set by the map case of
     * statsTypeSelecterListener, since UpdateTask passes the events to mf.
     */
    @Override
    public void showEvents() {
        new UpdateTask().execute();
    }

    @Override
    public void mapReady() {

    }


    /**
     * Opens a friend's net view from the World list. It stores the id and privacy flag, creates
     * netFragmentFriend once with the partner price read from billing, and refreshes that fragment
     * on later calls. It then hides every other container and spinner1, selects net in spinner3
     * and arms backPress. Example: showUserStats("42", name, false) followed by showUserStats("7",
     * name, true) adds one NetFragment for "42", then calls refreshFriend("7", true) on it.
     */
    @Override
    public void showUserStats(String id, String name, boolean pPrivate) {
        friendId = id;
        Private=pPrivate;


        if(netFragmentFriend==null) {
            netFragmentFriend = new NetFragment();
            netFragmentFriend.friendId=friendId;
            netFragmentFriend.Private=Private;
            // getPartnerPrice calls the billing service synchronously and returns "" if the query
            // fails.
            netFragmentFriend.price=getPartnerPrice();
            ft = fm.beginTransaction();
            ft.add(R.id.FriendNetFrag, netFragmentFriend,"friend_net_fragment");
            ft.commit();
        }
        else
            netFragmentFriend.refreshFriend(friendId,Private);

        fragmentFriendNet.setVisibility(View.VISIBLE);
        fragmentFriendNum.setVisibility(View.GONE);
        fragmentMyNum.setVisibility(View.GONE);
        fragmentFriends.setVisibility(View.GONE);
        fragmentWorld.setVisibility(View.GONE);
        fragmentMap.setVisibility(View.GONE);
        fragmentMyNet.setVisibility(View.GONE);

        spinner1.setVisibility(View.GONE);

        backBtn.setVisibility(View.VISIBLE);
        topText.setText(name);
        topText.setPadding(50,0,0,0);
        spinner3.setVisibility(View.VISIBLE);
        // Position 1 is net; case 1 of the spinner3 listener keeps FriendNetFrag shown.
        spinner3.setSelection(1);
        spinnerLabel.setVisibility(View.VISIBLE);
        backPress=true;

        // Replaces any earlier click listener. This one returns to the World page, while the one
        // in showFriendNetStats returns to the Friends list.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPress=false;
                // friendId is cleared before spinner3 goes back to numbers, so showDetail stops
                // adding hideInfo once the friend page is left.
                friendId=null;
                spinner3.setSelection(0);
                fragmentWorld.setVisibility(View.VISIBLE);
                fragmentFriends.setVisibility(View.GONE);
                fragmentFriendNum.setVisibility(View.GONE);
                fragmentMyNum.setVisibility(View.GONE);
                fragmentFriendNet.setVisibility(View.GONE);
                fragmentMap.setVisibility(View.GONE);
                fragmentMyNet.setVisibility(View.GONE);
                topText.setText("");
                backBtn.setVisibility(View.GONE);
                spinner3.setVisibility(View.GONE);
                spinnerLabel.setVisibility(View.GONE);
                spinner1.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Runs the same steps as showUserStats but is reached from the friends list; the only
     * difference is that the back button returns to FriendListFrag instead of WorldFrag.
     */
    @Override
    public void showFriendNetStats(String id, String name, boolean pPrivate) {
        friendId = id;
        Private = pPrivate;


        if(netFragmentFriend==null) {
            netFragmentFriend = new NetFragment();
            netFragmentFriend.friendId=friendId;
            netFragmentFriend.Private=Private;
            netFragmentFriend.price=getPartnerPrice();
            ft = fm.beginTransaction();
            ft.add(R.id.FriendNetFrag, netFragmentFriend,"friend_net_fragment");
            ft.commit();
        }
        else
            netFragmentFriend.refreshFriend(friendId,Private);

        fragmentFriendNet.setVisibility(View.VISIBLE);
        fragmentFriendNum.setVisibility(View.GONE);
        fragmentMyNum.setVisibility(View.GONE);
        fragmentFriends.setVisibility(View.GONE);
        fragmentWorld.setVisibility(View.GONE);
        fragmentMap.setVisibility(View.GONE);
        fragmentMyNet.setVisibility(View.GONE);

        spinner1.setVisibility(View.GONE);

        backBtn.setVisibility(View.VISIBLE);
        topText.setText(name);
        topText.setPadding(50, 0, 0, 0);
        spinner3.setVisibility(View.VISIBLE);
        spinner3.setSelection(1);
        spinnerLabel.setVisibility(View.VISIBLE);
        backPress = true;

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPress = false;
                friendId = null;
                spinner3.setSelection(0);
                fragmentFriends.setVisibility(View.VISIBLE);
                fragmentFriendNum.setVisibility(View.GONE);
                fragmentMyNum.setVisibility(View.GONE);
                fragmentFriendNet.setVisibility(View.GONE);
                fragmentWorld.setVisibility(View.GONE);
                fragmentMap.setVisibility(View.GONE);
                fragmentMyNet.setVisibility(View.GONE);
                topText.setText("");
                backBtn.setVisibility(View.GONE);
                spinner3.setVisibility(View.GONE);
                spinnerLabel.setVisibility(View.GONE);
                spinner1.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Fetches events for the logged user, passing 100, 0, "desc" and "Date" to Server.getEvents,
     * and draws them on mf.
     */
    private class UpdateTask extends AsyncTask<Void, Void, GetEventsResponse> {

        @Override
        protected void onPreExecute()
        {
            progressMap.setVisibility(View.VISIBLE);
        }

        @Override
        protected GetEventsResponse doInBackground(Void... params)
        {

            return Server.getEvents(((MyApplication)getApplication()).getLoggedUser(), 100, 0, "desc", "Date");

        }

        @Override
        protected void onPostExecute(GetEventsResponse response)
        {

            // Only a non-null response with acknowledge 1 hides the progress bar and adds the
            // overlay; any other outcome leaves the bar showing and mf untouched.
            if(response!=null)
                if(response.acknowledge!=null)
                    if(response.acknowledge==1)
                    {
                    	progressMap.setVisibility(View.GONE);
                        mf.addEventOverlay(response.events);
                    }


        }

    }

    /**
     * Consumes every owned purchase whose SKU equals item, so that in-app item can be bought
     * again. It asks the billing service (API version 3) for owned "inapp" purchases and walks the
     * SKU list and the purchase data list side by side, where index i of one matches index i of
     * the other. It runs on the calling thread and needs mService to be connected.
     */
    public void	consumeItem(String item){

        try {
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            // 0 is the billing success code; any other code skips consuming.
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String sku=ownedSkus.get(i);
                    if(sku.equals(item)) {
                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            // purchaseToken identifies the purchase for consumePurchase; a JSON
                            // parse failure only skips that one entry.
                            String token = jo.getString("purchaseToken");

                            if (token != null)
                                mService.consumePurchase(3, getPackageName(), token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }


            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps mService in step with the binding started in onCreate.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };


    /**
     * Starts a paid "friend" purchase for the user id stored in the clicked view's tag, then
     * builds BuyFriendTask for onActivityResult to run; a view with no tag does nothing. The
     * developer payload joins the target id and the logged user's id with "--", e.g. "17--5" for
     * target 17 and user 5. A RemoteException or a missing BUY_INTENT skips the launch, but
     * BuyFriendTask is still built.
     */
    public void addFriend(final View v)
    {
        final String id = (String)v.getTag();
        if(id!=null)
        {


            try {
                String developerPayload = id+"--"+((MyApplication)getApplication()).getLoggedUser().id;
                Bundle buyIntentBundle = mService.getBuyIntent(3, getApplication().getPackageName(), "friend", "inapp", developerPayload);

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent != null) {

                    try {
                        // Request code 1002 routes the result to the friend branch of
                        // onActivityResult.
                        startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }

                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }




            // Executed from onActivityResult once the purchase succeeds
            BuyFriendTask = new AsyncTask<Void, Void, AddFriendResponse>() {
                @Override
                protected void onPreExecute()
                {

                }

                @Override
                protected AddFriendResponse doInBackground(Void... params)
                {
                    Friend friend = new Friend();
                    friend.id = id;
                    friend.PartnerId = null;
                    friend.friendshipId = null;

                    return Server.addFriend(((MyApplication)getApplication()).getLoggedUser(), friend);
                }

                @Override
                protected void onPostExecute(AddFriendResponse response)
                {
                    // On acknowledge 1 the new friend's stats open through showUserStats, so back
                    // returns to World. The clicked button is hidden, its sibling friendArrow is
                    // shown, and wf.afterBuy receives a User carrying only the id.
                    if (response.acknowledge == 1)
                    {
                        if(friendListFragment!=null)
                            friendListFragment.refresh();

                        showUserStats(response.friend.id, response.friend.userName, response.friend.Private);

                        if(friendListFragment!=null)
                            friendListFragment.refresh();

                        v.setVisibility(View.GONE);
                        ((View) v.getParent()).findViewById(R.id.friendArrow).setVisibility(View.VISIBLE);

                        User u=new User();
                        u.id=id;
                        wf.afterBuy(u);

                    } else
                    {
                        Helper.toast(getApplicationContext(), response.message);
                    }
                }
            };
        }
    }

    /**
     * Starts a paid "partner" purchase. The clicked view's tag must be a String array holding the
     * partner id at index 0 and the friend id at index 1. The ids go into fields because
     * onActivityResult needs them for buyPartnerPaid; the payload is the friend id, "--", then the
     * partner id. Failures show a toast with the exception message.
     */
    public void buyPartner(View v)
    {

        String[] ids = (String[])v.getTag();

        idPartnerBuy=ids[0];
        idFriendBuy=ids[1];

        String developerPayload = idFriendBuy+"--"+idPartnerBuy;

        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "partner", "inapp", developerPayload);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                try {
                    // Request code 1003 routes the result to the partner branch of
                    // onActivityResult.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1003, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                } catch (IntentSender.SendIntentException e) {
                    Helper.toast(getApplication(), e.getMessage());
                    e.printStackTrace();
                }

            }
        } catch (RemoteException e) {
            Helper.toast(getApplication(), e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Records the paid partner on the server after the billing purchase succeeded, sending a
     * Friend with the friend id, the partner id and Paid set. On acknowledge 1 it updates
     * netFragmentFriend's adapter, so a friend's net view must already have been opened. It then
     * shows the partner in PartnerDetailActivity with hideInfo set.
     */
    public void buyPartnerPaid(final String idFriend, final String idPartner)
    {

        AsyncTask<Void, Void, BuyPartnerResponse> buyPartnerTask = new AsyncTask<Void, Void, BuyPartnerResponse>() {
            @Override
            protected void onPreExecute()
            {
                progressMap.setVisibility(View.VISIBLE);
            }

            @Override
            protected BuyPartnerResponse doInBackground(Void... params)
            {
                Friend friend = new Friend();
                friend.PartnerId = idPartner;
                friend.id = idFriend;
                friend.Paid = true;

                return Server.buyPartner(((MyApplication)getApplication()).getLoggedUser(), friend);
            }

            @Override
            protected void onPostExecute(BuyPartnerResponse response)
            {
                if (response != null)
                {
                    if (response.acknowledge != null)
                    {
                        if (response.acknowledge == 1)
                        {
                            progressMap.setVisibility(View.GONE);


                            netFragmentFriend.cAdapter.afterBuy(response.partner);
                            Intent intent = new Intent(StatsActivity.this, PartnerDetailActivity.class);
                            intent.putExtra("partner", response.partner);
                            intent.putExtra("hideInfo", true);
                            startActivity(intent);

                        }
                    }
                }

            }
        };

        buyPartnerTask.execute();

    }

    /**
     * Passes through to wf, which exists only once World has been opened.
     */
    public void loadMore()
    {
        wf.loadMore();
    }

    /**
     * The partner comes from the tag of the clicked row's R.id.image child; hideInfo is added only
     * while a friend's stats are shown, that is, while friendId is non-null.
     */
    public void showDetail(View v)
    {
        Intent intent = new Intent(StatsActivity.this, PartnerDetailActivity.class);
        Partner p = (Partner)(v.findViewById(R.id.image).getTag());
        intent.putExtra("partner",p);
        if (friendId != null){
            intent.putExtra("hideInfo", true);
        }
        startActivityForResult(intent, PTActivity.REQ_BACK);
        
    }

    /**
     * Handles spinner1: position 1 shows the friends list, 2 shows the World list, and anything
     * else shows the user's own numbers. Every selection first dismisses the tooltip if it is
     * showing.
     */
    private AdapterView.OnItemSelectedListener statsUserSelecterListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            if(tooltip.getVisibility()==View.VISIBLE)
            {
                tooltip.setVisibility(View.GONE);
                disableTooltips();
            }


            switch (position) {
                case 1:
                    fragmentFriends.setVisibility(View.VISIBLE);
                    fragmentMyNum.setVisibility(View.GONE);
                    fragmentFriendNet.setVisibility(View.GONE);
                    fragmentFriendNum.setVisibility(View.GONE);
                    fragmentWorld.setVisibility(View.GONE);
                    fragmentMap.setVisibility(View.GONE);
                    fragmentMyNet.setVisibility(View.GONE);
                    spinner2.setVisibility(View.GONE);
                    spinner3.setVisibility(View.GONE);
                    spinnerLabel.setVisibility(View.GONE);
                    break;
                case 2:
                    // WorldFragment is added once and found again by its tag; its friend price is
                    // read synchronously from billing when it is created.
                    if (fm.findFragmentByTag("fragment_wolrd") == null) {
                        wf = new WorldFragment();
                        wf.friendPrice=getFriendPrice();
                        ft = fm.beginTransaction();
                        ft.add(R.id.WorldFrag, wf,"fragment_wolrd");
                        ft.commit();
                    }

                    fragmentWorld.setVisibility(View.VISIBLE);
                    fragmentFriends.setVisibility(View.GONE);
                    fragmentMyNum.setVisibility(View.GONE);
                    fragmentFriendNet.setVisibility(View.GONE);
                    fragmentFriendNum.setVisibility(View.GONE);
                    fragmentMap.setVisibility(View.GONE);
                    fragmentMyNet.setVisibility(View.GONE);
                    spinner2.setVisibility(View.GONE);
                    spinner3.setVisibility(View.GONE);
                    spinnerLabel.setVisibility(View.GONE);
                    break;
                default:
                    fragmentMyNum.setVisibility(View.VISIBLE);
                    fragmentFriends.setVisibility(View.GONE);
                    fragmentFriendNet.setVisibility(View.GONE);
                    fragmentFriendNum.setVisibility(View.GONE);
                    fragmentWorld.setVisibility(View.GONE);
                    fragmentMap.setVisibility(View.GONE);
                    fragmentMyNet.setVisibility(View.GONE);
                    spinner2.setVisibility(View.VISIBLE);
                    // Returning to Mine always resets spinner2 to numbers.
                    spinner2.setSelection(0);
                    spinnerLabel.setVisibility(View.VISIBLE);
                    spinner3.setVisibility(View.GONE);
                    break;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Handles spinner3 for the friend being viewed. Position 0 shows numbers, creating the friend
     * NumbersFragment once and refreshing it with the current friendId afterwards. Position 1
     * shows the net view built by showUserStats or showFriendNetStats.
     */
    private AdapterView.OnItemSelectedListener statsFriendTypeSelecterListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            switch (position) {
                case 0:
                    if(numbersFragmentFriend==null) {
                        numbersFragmentFriend = new NumbersFragment();
                        numbersFragmentFriend.friendId=friendId;
                        ft = fm.beginTransaction();
                        ft.add(R.id.FriendNumbersFrag, numbersFragmentFriend,"fragment_num_friend");
                        ft.commit();
                    }
                    else
                        numbersFragmentFriend.refreshFriend(friendId);

                    fragmentFriendNum.setVisibility(View.VISIBLE);
                    fragmentFriendNet.setVisibility(View.GONE);
                    break;
                case 1:
                    fragmentFriendNet.setVisibility(View.VISIBLE);
                    fragmentFriendNum.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Handles spinner2 for the user's own stats: 0 is numbers, 1 is net, 2 is map. Leaving the map
     * removes "fragment_map_mine", so the next map choice builds a new MapFragment and reassigns
     * mf, while the net fragment is added once and kept.
     */
    private AdapterView.OnItemSelectedListener statsTypeSelecterListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            switch (position) {
                case 0:
                    fragmentMyNum.setVisibility(View.VISIBLE);
                    fragmentMyNet.setVisibility(View.GONE);
                    fragmentMap.setVisibility(View.GONE);
                    if (fm.findFragmentByTag("fragment_map_mine") != null)
                    {
                        ft = fm.beginTransaction();
                        ft.remove(fm.findFragmentByTag("fragment_map_mine"));
                        ft.commit();
                    }
                    break;
                case 1:
                    if(tooltip.getVisibility()==View.VISIBLE)
                    {
                        tooltip.setVisibility(View.GONE);
                        disableTooltips();
                    }
                    fragmentMyNet.setVisibility(View.VISIBLE);
                    fragmentMyNum.setVisibility(View.GONE);
                    fragmentMap.setVisibility(View.GONE);

                    if (fm.findFragmentByTag("fragment_mine_net") == null)
                    {
                        ft = fm.beginTransaction();
                        ft.add(R.id.MineNetFrag, new NetFragment(), "fragment_mine_net");
                        ft.commit();
                    }
                    if (fm.findFragmentByTag("fragment_map_mine") != null)
                    {
                        ft = fm.beginTransaction();
                        ft.remove(fm.findFragmentByTag("fragment_map_mine"));
                        ft.commit();
                    }

                    break;
                case 2:
                    if(tooltip.getVisibility()==View.VISIBLE)
                    {
                        tooltip.setVisibility(View.GONE);
                        disableTooltips();
                    }
                    fragmentMap.setVisibility(View.VISIBLE);
                    fragmentMyNum.setVisibility(View.GONE);
                    fragmentMyNet.setVisibility(View.GONE);

                    if (fm.findFragmentByTag("fragment_map_mine") == null)
                    {
                        ft = fm.beginTransaction();
                        // showAllEvents is set before the fragment is added, so it is in place
                        // when the fragment starts.
                        mf = new MapFragment();
                        mf.showAllEvents=true;

                        ft.add(R.id.MineMapFrag, mf,"fragment_map_mine");
                        ft.commit();
                    }

                    break;
                default:
                    break;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    };

    /**
     * Gender filter buttons forward to wf, which must already exist.
     */
    public void setFemale(View view)
    {
        wf.setFemale();
    }

    public void setAllGenders(View view)
    {
        wf.setAllGenders();
    }

    public void setMale(View view)
    {
        wf.setMale();
    }

    /**
     * While a friend's stats are shown, back goes through backBtn's current listener instead of
     * finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if(backPress)
            backBtn.performClick();
        else
            super.onBackPressed();

    }

    /**
     * Reads the localised price of the "friend" item from the billing service on the calling
     * thread. It returns "" when the service reports a nonzero code, throws, or returns an empty
     * DETAILS_LIST; with several entries the last parsed price wins. Example: a single entry
     * {"productId":"friend","price":"$0.99"} gives "$0.99".
     */
    public String getFriendPrice()
    {
        String price="";

        ArrayList<String> skuList = new ArrayList<String> ();
        skuList.add("friend");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                for (String thisResponse : responseList) {
                    try {
                        JSONObject object = new JSONObject(thisResponse);
                        object.getString("productId");
                        price=object.getString("price");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return price;

    }

    /**
     * Same query as getFriendPrice but for the "partner" item; the result goes to
     * netFragmentFriend.price.
     */
    public String getPartnerPrice()
    {
        String price="";

        ArrayList<String> skuList = new ArrayList<String> ();
        skuList.add("partner");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                for (String thisResponse : responseList) {
                    try {
                        JSONObject object = new JSONObject(thisResponse);
                        object.getString("productId");
                        price=object.getString("price");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return price;

    }

    /**
     * Handles the two billing flows; askPinOnResume is cleared for every returning result,
     * including results from PartnerDetailActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        app.askPinOnResume = false;
        if (requestCode == 1002) {
            // RESPONSE_CODE defaults to 0 when absent, so only resultCode can reject such a
            // result.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK && responseCode==0) {
                // The server call runs in the background while the consumes run here.
                // "android.test.purchased" is the reserved billing test SKU, consumed too so test
                // purchases can repeat.
                BuyFriendTask.execute();
                consumeItem("friend");
                consumeItem("android.test.purchased");
            }
        }


        if (requestCode == 1003) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK && responseCode==0) {
                // Uses the ids saved by buyPartner, so a second buyPartner call before this result
                // would replace them.
                buyPartnerPaid(idFriendBuy,idPartnerBuy);
                consumeItem("partner");
            }
        }



    }


    /**
     * Unbinds through the application context, matching the bind in onCreate.
     */
    @Override
    public void onDestroy() {
        if (mServiceConn != null) {
            getApplicationContext().unbindService(mServiceConn);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics tracking starts and stops with the visible lifetime of the activity.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }



}
