// Stand-in for Google Play's In-App Billing v3 service interface: answers that nothing is paid for.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** The stand-in service: billing works, nothing has been bought and nothing can be. */
    class Stub extends Binder implements IInAppBillingService {

        /** Response code for "billing unavailable". */
        static final int BILLING_UNAVAILABLE = 3;

        /**
         * Ignores the binder and returns a fresh local Stub, even for null, where the real
         * asInterface returns null for a null binder and otherwise a proxy to the billing service.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub();
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Ignores its arguments, while the real service can refuse an apiVersion.
            return 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            return result;
        }
    }
}
