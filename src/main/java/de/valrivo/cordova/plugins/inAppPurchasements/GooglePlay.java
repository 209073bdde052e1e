/*
 * Connects the anjlab BillingProcessor library to the plugin's marketplace interface. A load runs
 * synchronously: it refreshes owned purchases, fetches listing details and answers at once. A
 * purchase finishes later in onProductPurchased or onBillingError, on the callback stored by the
 * latest call. initialize must run before any other method, because all of them use the processor
 * it creates.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import android.app.Activity;
import android.content.Context;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class GooglePlay implements IMarketplace, BillingProcessor.IBillingHandler {

	public BillingProcessor inAppBillingHelper;
	private CallbackContext callbackContext;

	@Override
	public void initialize(Context context) {
		inAppBillingHelper = new BillingProcessor(context, null, this);
	}

	@Override
	public void LoadProducts(CallbackContext callbackContext, List<String> productSkus) {
		// The processor reports initialized only after the billing service is bound, so the test's
		// first load, made before the main looper runs, gets this error.
		if(!inAppBillingHelper.isInitialized()) {
			callbackContext.error("Google Play IAP not supported, abborting");
			return;
		}
		
		this.callbackContext = callbackContext;
		
		if(!inAppBillingHelper.loadOwnedPurchasesFromGoogle()) {
			callbackContext.error("Could not load the owned items");
			return;
		}
		
		List<SkuDetails> productDetails = inAppBillingHelper.getPurchaseListingDetails(new ArrayList<String>(productSkus));
		
		if(productDetails == null) {
			callbackContext.error("Request to the google store was not successful");
			return;
		}
		
		JSONArray responseArray = new JSONArray();
		
		try {
			for(SkuDetails product : productDetails) {
				// Consumable comes from NokiaX.IsConsumable on the SKU, not from the store; the
				// tests get true for coins_3 and false for level_1.
				responseArray.put(NokiaX.ProductToJsonObject(product.productId, product.title, product.priceText,
					NokiaX.IsConsumable(product.productId), inAppBillingHelper.isPurchased(product.productId)));
			}
			
			callbackContext.success(responseArray);
		} catch (JSONException e) {
			callbackContext.error("JSON Exception occured while loading product.");
		}
	}

	@Override
	public void StartProductPurchase(Activity activity, CallbackContext callbackContext, String productSku) {
		this.callbackContext = callbackContext;
		inAppBillingHelper.purchase(activity, productSku);
	}

	@Override
	public void ReportFulfillment(CallbackContext callbackContext, String productSku) {
		this.callbackContext = callbackContext;
		
		// A false result, as for the unowned gems in the tests, answers the error.
		if(inAppBillingHelper.consumePurchase(productSku))
			callbackContext.success();
		else
			callbackContext.error("Could not find the purchase token for the productsku (no purchase found)");
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {
		callbackContext.success();
	}

	@Override
	public void onBillingError(int errorCode, Throwable error) {
		// A billing error can arrive before any call has stored a callback, hence the null check.
		if(callbackContext != null)
			callbackContext.error("Billing error " + errorCode);
	}

	@Override
	public void onPurchaseHistoryRestored() {
	}

	@Override
	public void onBillingInitialized() {
	}
}
