/*
 * Stands in for the Play Store's in-app billing service (billing API v3), which can't be had
 * here. Only the calls the game makes are declared; whatever binder the service connection
 * hands over, Stub.asInterface gives the one StandInStore.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub {
		private Stub() {
		}

		/** The stand-in store, for any binder (null included). */
		public static IInAppBillingService asInterface(IBinder binder) {
			// A null binder also gets the store here, where an AIDL-generated Stub.asInterface
			// returns null for it.
			return StandInStore.getInstance();
		}
	}
}
