/*
 * Stand-in for Nokia's in-app payment AIDL interface, which no registry serves: only the methods that NokiaX
 * calls, and a Stub for a local Binder. A real Nokia X build puts Nokia's own AIDL in its place.
 */
package com.nokia.payment.iap.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface INokiaIAPService {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	void setProductMappings(int apiVersion, String packageName, Bundle productMappings) throws RemoteException;

	Bundle getProductDetails(int apiVersion, String packageName, String type, Bundle products) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, Bundle products, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String productSku, String type, String developerPayload) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String productSku, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements INokiaIAPService {

		public static INokiaIAPService asInterface(IBinder binder) {
			return (INokiaIAPService) binder;
		}
	}
}
