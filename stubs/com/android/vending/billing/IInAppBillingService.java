// Stand-in for the Play in-app billing service interface: without a real service,
// Stub.asInterface gives an unpaid service that answers "billing unavailable".
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken)
			throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		/** RESPONSE_CODE for "billing unavailable". */
		private static final int BILLING_UNAVAILABLE = 3;

		@Override
		public IBinder asBinder() {
			return this;
		}

		/** Returns the binder itself if it is a billing service, else the unpaid stand-in. */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj instanceof IInAppBillingService) {
				return (IInAppBillingService) obj;
			}
			return new Unavailable();
		}

		/** Answers every call with billing unavailable; never paid. */
		private static class Unavailable extends Stub {
			private static Bundle unavailable() {
				Bundle b = new Bundle();
				b.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
				return b;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type,
					Bundle skusBundle) {
				return unavailable();
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) {
				return unavailable();
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type,
					String continuationToken) {
				return unavailable();
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return BILLING_UNAVAILABLE;
			}
		}
	}
}
