/*
 * Declares the calls that every store provider answers through a Cordova callback: initialize with
 * a context first, then load products, start a purchase and report fulfillment by SKU.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import org.apache.cordova.CallbackContext;

public interface IMarketplace {

	void initialize(Context context);

	void LoadProducts(CallbackContext callbackContext, List<String> productSkus);

	void StartProductPurchase(Activity activity, CallbackContext callbackContext, String productSku);

	void ReportFulfillment(CallbackContext callbackContext, String productSku);
}
