/*
 * Stand-in for the Play Store's billing service: it answers from the products a test adds and what was paid,
 * nothing until a test's own pay(sku). Methods that the library never calls answer 3, not supported.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class StandInPlayStore extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String[]> products = new LinkedHashMap<String, String[]>();
	private final Map<String, String> owned = new LinkedHashMap<String, String>();

	public StandInPlayStore(Context context) {
		this.context = context;
	}

	public void addProduct(String sku, String title, String price) {
		products.put(sku, new String[] { title, price });
	}

	public boolean owns(String sku) {
		return owned.containsKey(sku);
	}

	public Intent pay(String sku) {
		String token = UUID.randomUUID().toString();
		owned.put(sku, token);
		// The signature is empty in this stub, unlike Play, which signs each purchase's data.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "")
				.putExtra("INAPP_PURCHASE_DATA", purchaseData(sku, token));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if ("inapp".equals(type) && products.containsKey(sku))
				details.add(new JSONObject(Map.of("productId", sku, "type", type,
						"title", products.get(sku)[0], "price", products.get(sku)[1])).toString());
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (owned.containsKey(sku))
			return answer(7);
		Bundle answer = answer(0);
		// This intent opens no purchase screen, unlike Play's, and a purchase completes only
		// through pay.
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent().putExtra("productId", sku), PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> purchases = new ArrayList<String>();
		if ("inapp".equals(type))
			for (Map.Entry<String, String> purchase : owned.entrySet())
				purchases.add(purchaseData(purchase.getKey(), purchase.getValue()));
		Bundle answer = answer(0);
		// Only the data list is filled here, unlike Play, which also returns item and signature
		// lists and a continuation token for paging.
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().remove(purchaseToken) ? 0 : 8;
	}

	@Override
	public int stub(int apiVersion, String packageName, String type) {
		return 3;
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
		return answer(3);
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
		return answer(3);
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
		return answer(3);
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		return 3;
	}

	private static String purchaseData(String sku, String token) {
		return new JSONObject(Map.of("productId", sku, "purchaseToken", token, "purchaseState", 0)).toString();
	}

	private static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
