/*
 * Stand-in for Nokia's enabler service. Nokia answers in Google's Bundles: it hands on to the Play stand-in,
 * showing each product under the sku that its Nokia id is mapped to.
 */
package com.nokia.payment.iap.aidl;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.StandInPlayStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInNokiaStore extends INokiaIAPService.Stub {
	private final StandInPlayStore store;
	private final Map<String, String[]> products = new LinkedHashMap<String, String[]>();
	private final Map<String, String> mappings = new LinkedHashMap<String, String>();

	public StandInNokiaStore(StandInPlayStore store) {
		this.store = store;
	}

	public void addProduct(String id, String title, String price) {
		products.put(id, new String[] { title, price });
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
		return store.isBillingSupported(apiVersion, packageName, type);
	}

	@Override
	public void setProductMappings(int apiVersion, String packageName, Bundle productMappings) {
		for (String id : productMappings.keySet())
			if (products.containsKey(id)) {
				mappings.put(id, productMappings.getString(id));
				store.addProduct(productMappings.getString(id), products.get(id)[0], products.get(id)[1]);
			}
	}

	@Override
	public Bundle getProductDetails(int apiVersion, String packageName, String type, Bundle products) throws RemoteException {
		Bundle skus = new Bundle();
		skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(mappings.values()));
		return store.getSkuDetails(apiVersion, packageName, type, skus);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, Bundle products, String continuationToken) throws RemoteException {
		return store.getPurchases(apiVersion, packageName, type, continuationToken);
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String productSku, String type, String developerPayload) throws RemoteException {
		return store.getBuyIntent(apiVersion, packageName, productSku, type, developerPayload);
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String productSku, String purchaseToken) throws RemoteException {
		return store.consumePurchase(apiVersion, packageName, purchaseToken);
	}
}
