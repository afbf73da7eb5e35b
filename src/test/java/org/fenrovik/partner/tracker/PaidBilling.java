/*
 * Test double of the Play in-app billing service that answers every call with response code 0.
 * getBuyIntent records each requested sku in bought, and getPurchases reports those skus, each
 * with a token made from its sku. consumePurchase records each token it receives in consumed, so a
 * test can check what the app bought and consumed. bind must run before the app binds to billing,
 * because Robolectric hands the registered service to binds made with that intent.
 */
package org.fenrovik.partner.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * A paid Play billing service for the tests alone: it sells every item at one price and keeps
 * what was bought and consumed. bind() puts it in place of the stand-in's unpaid service.
 */
public class PaidBilling extends IInAppBillingService.Stub {

	public final ArrayList<String> bought = new ArrayList<String>();
	public final ArrayList<String> consumed = new ArrayList<String>();

	public static PaidBilling bind() {
		PaidBilling paid = new PaidBilling();
		// The action and package must match the intent the app binds with, or this registration is
		// not used.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "Billing"), paid);
		return paid;
	}

	/** The result Play hands back for a finished purchase. */
	public static Intent purchased() {
		return new Intent().putExtra("RESPONSE_CODE", 0);
	}

	@Override
	public Bundle getSkuDetails(int version, String pkg, String type, Bundle skus) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
			// For sku "gold" the detail is {"productId":"gold","price":"1,00 €"}.
			details.add("{\"productId\":\"" + sku + "\",\"price\":\"1,00 €\"}");
		}
		Bundle b = answer();
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
		// Recorded as soon as a buy intent is asked for, so bought lists requests even if the
		// purchase flow is never finished.
		bought.add(sku);
		Bundle b = answer();
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				new Intent("buy " + sku), PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public Bundle getPurchases(int version, String pkg, String type, String token) {
		ArrayList<String> data = new ArrayList<String>();
		for (String sku : bought) {
			// For sku "gold" the token is "token gold", which is the token consumePurchase
			// receives if the app passes it back.
			data.add("{\"purchaseToken\":\"token " + sku + "\"}");
		}
		Bundle b = answer();
		// A copy, so the returned list does not change with later purchases.
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(bought));
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return b;
	}

	@Override
	public int consumePurchase(int version, String pkg, String token) {
		consumed.add(token);
		// Every token succeeds, including one consumed before; duplicates are recorded again.
		return 0;
	}

	private static Bundle answer() {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		return b;
	}
}
