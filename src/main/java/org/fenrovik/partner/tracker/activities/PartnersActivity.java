/*
 * Shows the logged user's partners in a grid that loads ten at a time from the server, sorted by
 * the spinner choice. A tap either opens a partner's details or, when the activity was started
 * with the "pick" extra, returns that partner to the caller. UpdateTask fetches one page per run
 * and appends it to partners, whose first slot is a null that onItemClick treats as the add entry.
 * The paging state (page, loading, AllLoaded) is shared by loadMore, refresh and the spinner
 * listener. When a non-premium user with five or more partners taps the add entry, prices are read
 * from the Play billing service bound in onCreate and a dialog starts one of two purchases; a
 * successful result marks the user premium and saves that to the server.
 */
package org.fenrovik.partner.tracker.activities;

import android.app.Dialog;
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
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenrovik.partner.tracker.R;
import org.fenrovik.partner.tracker.Server;
import org.fenrovik.partner.tracker.adapters.PartnerAdapter;
import org.fenrovik.partner.tracker.data.Partner;
import org.fenrovik.partner.tracker.data.responses.GetPartnersResponse;
import org.fenrovik.partner.tracker.data.responses.UpdateUserResponse;
import org.fenrovik.partner.tracker.tools.Helper;

public class PartnersActivity extends PTActivity implements AdapterView.OnItemClickListener {
	/**
	 * Billing service interface; set only while bound, and null after a disconnect or when
	 * onCreate skipped binding for a premium user.
	 */
	IInAppBillingService mService;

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
	 * Backing list for the grid; after the first page loads, index 0 holds null for the add entry
	 * and real partners start at index 1.
	 */
	private ArrayList<Partner> partners = new ArrayList<Partner>();
	private PartnerAdapter mPartnerAdapter = null;
	private UpdateTask task;
	private TextView emptyText;
	private GridView gridView;
	private View progress;
	private TextView tooltip;
	private LinearLayout progressMore;
	/**
	 * True when the caller passed the "pick" extra; a tap then returns the partner instead of
	 * opening its details.
	 */
	private boolean pick;
	private boolean premium;
	private TextView topText;
	/**
	 * items, sort_method and sort_type are parallel arrays indexed by the spinner position, e.g.
	 * position 1 (Name) sorts by Name ascending and position 2 by CityId descending.
	 */
	private final String[] items = { "Date", "Name", "City" };
	private Spinner spinner2;
	private final String[] sort_method = { "DateOfInsertion", "Name",
			"CityId" };
	private final String[] sort_type = { "desc", "asc", "desc" };
	/**
	 * Spinner position of the active sort, used to index sort_method and sort_type.
	 */
	private int selected_method = 0;
	/**
	 * Zero-based page number of the next request; it advances only after a full page arrives.
	 */
	private int page = 0;
	private int perPage = 10;
	/**
	 * loading blocks overlapping loadMore calls until onPostExecute resets it; AllLoaded stops
	 * further paging once a short page comes back.
	 */
	private boolean loading = false;
	private boolean AllLoaded = false;
	/**
	 * Partner count cached by updateTopText and read in onPostExecute to decide whether to show
	 * the tooltip.
	 */
	private int cnt;

	boolean pickFriendsWhenSessionOpened;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an application or a logged user nothing can be loaded, so the activity closes
		// before touching any view.
		if (getMyApplication() == null) {
			finish();
		} else if (getMyApplication().getLoggedUser() == null) {
			finish();
		}

		else {
			task = new UpdateTask();
			// Clearing the flag keeps onResume, which runs right after creation, from starting a
			// refresh; the first page comes from the spinner's selection callback instead.
			getMyApplication().refreshPartners = false;
			premium = getMyApplication().getLoggedUser().premium;
			setContentView(R.layout.grid);

			tooltip = (TextView) findViewById(R.id.tooltip);
			gridView = (GridView) findViewById(R.id.grid_view);
			emptyText = (TextView) findViewById(R.id.empty_text);
			progress = findViewById(R.id.progress);
			progressMore = (LinearLayout) findViewById(R.id.loadingMore);

			topText = (TextView) findViewById(R.id.top_text);
			spinner2 = (Spinner) findViewById(R.id.top_spinner2);
			spinner2.setVisibility(View.VISIBLE);
			spinner2.setAdapter(new ArrayAdapter<String>(this,
					R.layout.spinner_item_big, items));
			spinner2.setOnItemSelectedListener(sortTypeSelecterListener);
			View spinnerLabel = findViewById(R.id.top_spinner_label);
			spinnerLabel.setVisibility(View.VISIBLE);
			((TextView) spinnerLabel).setText("");

			pick = getIntent().getBooleanExtra("pick", false);

			updateTopText();

			gridView.setOnItemClickListener(this);

			// Premium users never reach the purchase dialog, so only other users bind the billing
			// service; onDestroy unbinds under the same condition.
			if(!premium){
				Intent serviceIntent =
						new Intent("com.android.vending.billing.InAppBillingService.BIND");
				// Setting the package limits the bind to the Play Store's own billing service.
				serviceIntent.setPackage("com.android.vending");
				getApplicationContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			}
		}
	}	

	/**
	 * Fetches the next page unless one is already in flight or the last page has arrived; any
	 * earlier task is cancelled so its result is not appended as well.
	 */
	public void loadMore() {
		if (!loading && !AllLoaded) {
			progressMore.setVisibility(View.VISIBLE);
			loading = true;
			if (!task.isCancelled())
				task.cancel(true);
			task = new UpdateTask();
			task.execute(sort_method[selected_method],
					sort_type[selected_method]);
		}
		// Keeps the footer indicator hidden when nothing is left to load.
		if (AllLoaded)
			progressMore.setVisibility(View.GONE);
	}

	/**
	 * Creates the adapter on first use, or after refresh has dropped it, and otherwise hands the
	 * grown list to the existing adapter.
	 */
	private void showPartners() {
		if (mPartnerAdapter == null) {
			mPartnerAdapter = new PartnerAdapter(this, partners);
			gridView.setAdapter(mPartnerAdapter);
		} else {
			mPartnerAdapter.reload(partners);
		}
	}

	private void updateTopText() {
		cnt = getMyApplication().getLoggedUser().partnersCount;
		// The singular label is used only for exactly one partner; a count of 0 or 2 gives
		// "partners".
		String s = (cnt == 1) ? "partner " : "partners ";

		Spanned text = Html.fromHtml("<i><big><big>"
				+ "<font color='#e50c3a'>"
				+ cnt
				+ "</font>"
				+ "</big></big> " + s + "</i>");
		topText.setText(text);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the null add entry; other positions index partners directly, because the
		// null shifts the real entries up by one.
		if (position != 0) {
			if (!pick) {
				Intent intent = new Intent(this, PartnerDetailActivity.class);
				intent.putExtra("partner", partners.get(position));
				startActivityForResult(intent, REQ_EDIT);
			} else {
				Intent intent = new Intent();
				intent.putExtra("partner", partners.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		} else {
			// With five or more partners and no premium, the add entry opens the purchase dialog
			// instead of the editor.
			if (getMyApplication().getLoggedUser().partnersCount > 4
					&& !getMyApplication().getLoggedUser().premium) {
				/* buy from play market */
				String price = "2,49";
				String priceFb = "2,00";
				ArrayList<String> skuList = new ArrayList<String> ();
				skuList.add("more_partners");
				skuList.add("more_partners_fb");
				final Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				Bundle skuDetails;
				try {
					// Billing API version 3 query for both products; a RESPONSE_CODE of 0 means
					// DETAILS_LIST holds one JSON object per product.
					skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
					int response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) {
					   ArrayList<String> responseList
					      = skuDetails.getStringArrayList("DETAILS_LIST");
					   
					   for (String thisResponse : responseList) {
					      JSONObject object;
						try {
							object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
						    String price_sku = object.getString("price");
						    // Each product's store price replaces its fallback; an entry that
						    // fails to parse keeps the fallback.
						    if (sku.equals("more_partners")) price = price_sku;
						    else if(sku.equals("more_partners_fb")) priceFb = price_sku;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					   }
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				// When the user's Free field is 1, the discounted product is shown as costing
				// nothing.
				if(getMyApplication().getLoggedUser().Free == 1)
					priceFb = "0,00 €";

				// Copied into final locals so the checkbox listener can switch the displayed
				// price.
				final String discount = priceFb;
				final String full = price;

				final CheckBox ch;
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.dialog_buy);
				TextView textPrice = (TextView)dialog.findViewById(R.id.textPrice);
				textPrice.setText(priceFb);
				ch = (CheckBox)dialog.findViewById(R.id.checkBox);
				ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// A checked box shows the discounted price, an unchecked box the full one.
						if(isChecked)
							((TextView)dialog.findViewById(R.id.textPrice)).setText(discount);
						else
							((TextView)dialog.findViewById(R.id.textPrice)).setText(full);
					}
				});
				dialog.setTitle("Buy premium");

				Button dialogButton = (Button) dialog.findViewById(R.id.buttonCancel);
				// if button is clicked, close the custom dialog
				dialogButton.setOnClickListener(new View.OnClickListener() {

					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				Button buyBtn = (Button) dialog.findViewById(R.id.button);
				// if button is clicked, close the custom dialog
				buyBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Unchecked buys "more_partners" with a developer payload built from the
						// user id; checked hands off to buyPremiumDiscount for the other product.
						if(!ch.isChecked()){
							String purchaseToken = "premium"+getMyApplication().getLoggedUser().id;
							try {
								Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
										"more_partners", "inapp", purchaseToken);
								PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

								try {
									if(pendingIntent != null){
										// Request code 1001 routes the purchase result to the
										// second branch of onActivityResult.
										startIntentSenderForResult(pendingIntent.getIntentSender(),
												1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
									}
									else{
										Helper.toast(PartnersActivity.this, "Error occurred, try again.");
										// No buy intent came back, so the user is told to retry
										// and any owned copy of this product is consumed.
										consumeItem("more_partners");
									}
								}catch (IntentSender.SendIntentException e) {
									e.printStackTrace();
								}
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						} else {
							buyPremiumDiscount();
						}
					}
				});
				dialog.show();

			} else {
				// Below the limit, or premium: opens the editor in add mode and passes pick on, so
				// the editor can hand the new partner back.
				Intent intent = new Intent(this, PartnerEditActivity.class);
				intent.putExtra("addPartner", true);
				intent.putExtra("pick", pick);
				startActivityForResult(intent, REQ_ADD);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_REFRESH is checked before the request code, so a child that changed data is
		// handled the same way whether it was the editor or the detail screen.
		if (resultCode == RESULT_REFRESH) {
			// In pick mode, the partner from the child is passed straight on to this activity's
			// caller, together with the child's refreshPartners flag.
			if (pick) {
				Partner partner = (Partner) data.getSerializableExtra("partner");
				Intent intent = new Intent();
				intent.putExtra("partner", partner);
				intent.putExtra("refreshPartners", data.getExtras()
						.getBoolean("refreshPartners", false));
				setResult(RESULT_OK, intent);
				finish();

			} else {
				// Flags events for reload elsewhere and clears refreshPartners, since refresh
				// below already reloads the list here.
				getMyApplication().refreshEvents = true;
				getMyApplication().refreshPartners = false;
				refresh();
			}
		} else if (requestCode == 1001) { 
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK && responseCode == 0) {
				setPremiumTrue();
			}
		}
	}

	/**
	 * Marks the user premium in memory first, then sends the whole user to the server in the
	 * background, showing the progress view until the response arrives and any error is toasted.
	 */
	public void setPremiumTrue() {
		getMyApplication().getLoggedUser().premium = true;
		new AsyncTask<Void, Void, UpdateUserResponse>() {

			@Override
			protected UpdateUserResponse doInBackground(Void... params) {
				return Server.updateUser(
						getMyApplication().getLoggedUser(),
						getMyApplication().getLoggedUser());
			}

			@Override
			protected void onPostExecute(UpdateUserResponse response) {
				progress.setVisibility(View.GONE);
				isErrorAndToast(getApplicationContext(), response);
			}

			@Override
			protected void onPreExecute() {
				progress.setVisibility(View.VISIBLE);
			}

		}.execute();
	}

	/**
	 * Full reload: cancels any running fetch, empties the list, drops the adapter so showPartners
	 * builds a new one, and restarts from page 0 with the current sort.
	 */
	public void refresh() {
		if (!task.isCancelled())
			task.cancel(true);
		task = new UpdateTask();
		partners.clear();
		mPartnerAdapter = null;
		page = 0;
		loading = false;
		AllLoaded = false;
		updateTopText();
		task.execute(sort_method[selected_method], sort_type[selected_method]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another screen can set refreshPartners; it is cleared before refreshing so the reload
		// happens only once.
		if (getMyApplication().refreshPartners == true){
			getMyApplication().refreshPartners = false;
			refresh();
		}
	}

	/**
	 * Same flow as the unchecked buy button, but for "more_partners_fb" and with the "premiumfb"
	 * payload prefix.
	 */
	public void buyPremiumDiscount() {
		Bundle buyIntentBundle;
		String purchaseToken = "premiumfb"+getMyApplication().getLoggedUser().id;
		try {
			buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
					"more_partners_fb", "inapp", purchaseToken);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

			try {
				if(pendingIntent != null){
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				}
				else{
					Helper.toast(PartnersActivity.this, "Error occurred, try again.");
					consumeItem("more_partners_fb");
				}
			}catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks billing for the owned in-app purchases and consumes each one whose product id equals
	 * item.
	 */
	public void consumeItem(String item){
		Bundle ownedItems;
		try {
			ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus =
						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String>  purchaseDataList =
						ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				// The two lists are parallel, so index i gives both the product id and the
				// purchase JSON that holds the token.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String sku = ownedSkus.get(i);

					if(sku.equals(item)){
						try {
							JSONObject o;
							String token;
							o = new JSONObject(purchaseData);
							token = o.getString("purchaseToken");
							if(token != null)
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
	 * Loads one page using the current page and perPage; params[0] is the sort field and params[1]
	 * the direction, and they are passed to the server in reverse order.
	 */
	private class UpdateTask extends AsyncTask<String, Void, GetPartnersResponse> {

		@Override
		protected GetPartnersResponse doInBackground(String... params) {
			return Server.getPartners(
					getMyApplication().getLoggedUser(), perPage, page,
					params[1], params[0]);
		}

		@Override
		protected void onPostExecute(GetPartnersResponse response) {
			progress.setVisibility(View.GONE);
			progressMore.setVisibility(View.GONE);
			loading = false;
			// On the first page the null add entry goes in front, and the tooltip shows only when
			// the user has no partners.
			if (page == 0) {
				partners.add(0, null);
				if (cnt == 0)
					tooltip.setVisibility(View.VISIBLE);
				else
					tooltip.setVisibility(View.GONE);
			}
			if (response != null) {
				partners.addAll(response.partners);
				// A page shorter than perPage ends paging: with perPage 10, ten results move page
				// from 0 to 1, while seven set AllLoaded. A null response leaves both the list and
				// page unchanged.
				if (response.partners.size() < perPage
						|| response.partners.size() == 0) {
					AllLoaded = true;
				} else {
					page += 1;
				}
				showPartners();
			}

		}

		@Override
		protected void onPreExecute() {
			// The full-screen progress view covers the first page; later pages use the footer
			// indicator.
			if (page == 0)
				progress.setVisibility(View.VISIBLE);
			else
				progressMore.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Mirrors the bind condition in onCreate; unbindService throws IllegalArgumentException
		// for a connection that is not bound, and that exception is ignored.
		if (!premium) {
			if (mServiceConn != null) {
				try{
					getApplicationContext().unbindService(mServiceConn);
				}catch(IllegalArgumentException e){}
			}
		}
	}

	/**
	 * Changing the sort resets paging and the list, then fetches page 0 again; unlike refresh, it
	 * keeps the adapter, so showPartners reloads it. Since onCreate starts no load itself, this
	 * listener also fetches the first page.
	 */
	private AdapterView.OnItemSelectedListener sortTypeSelecterListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			page = 0;
			AllLoaded = false;
			loading = false;
			partners.clear();
			selected_method = position;
			if (!task.isCancelled())
				task.cancel(true);
			task = new UpdateTask();
			task.execute(sort_method[selected_method], sort_type[selected_method]);

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	};
};
