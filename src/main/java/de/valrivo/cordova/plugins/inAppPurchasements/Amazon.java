/*
 * Connects the Amazon in-app purchasing SDK to the plugin's marketplace interface, turning its
 * asynchronous listener callbacks into answers on the callback of the latest call. A load first
 * pages through the user's full purchase history and keeps the receipts that are not canceled.
 * Only after the last page does it request product data, so each product can be marked purchased.
 * Purchases add to the same receipt map that fulfillment reads. initialize must run first, because
 * responses reach only a registered listener.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class Amazon implements IMarketplace, PurchasingListener {

	/**
	 * Only the latest call's callback is kept, and every response callback answers whichever call
	 * set it.
	 */
	private CallbackContext callbackContext;
	private List<String> requestedProductSkus;
	/**
	 * Receipts keyed by SKU, where a later receipt replaces an earlier one; read for IsPurchased
	 * and for the receipt ID that fulfillment needs.
	 */
	private Map<String, Receipt> purchasedItems = new HashMap<String, Receipt>();

	@Override
	public void initialize(Context context) {
		PurchasingService.registerListener(context, this);
	}

	@Override
	public void LoadProducts(CallbackContext callbackContext, List<String> productSkus) {
		this.callbackContext = callbackContext;
		this.requestedProductSkus = productSkus;
		// Clearing drops receipts from an earlier load, and true asks for the whole purchase
		// history rather than only the changes.
		purchasedItems.clear();
		PurchasingService.getPurchaseUpdates(true);
	}

	@Override
	public void StartProductPurchase(Activity activity, CallbackContext callbackContext, String productSku) {
		this.callbackContext = callbackContext;
		PurchasingService.purchase(productSku);
	}

	@Override
	public void ReportFulfillment(CallbackContext callbackContext, String productSku) {
		Receipt receipt = purchasedItems.get(productSku);
		
		if(receipt == null) {
			callbackContext.error("Could not find the purchase token for the productsku (no purchase found)");
			return;
		}
		
		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		callbackContext.success();
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if(response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			callbackContext.error("Could not load the owned items");
			return;
		}
		
		for(Receipt receipt : response.getReceipts()) {
			// A canceled receipt is never stored, so in the test the canceled coins receipt yields
			// IsPurchased false.
			if(!receipt.isCanceled())
				purchasedItems.put(receipt.getSku(), receipt);
		}
		
		// Later pages continue with reset false, and product data is asked for once, after the
		// last page.
		if(response.hasMore())
			PurchasingService.getPurchaseUpdates(false);
		else
			PurchasingService.getProductData(new HashSet<String>(requestedProductSkus));
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		if(response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
			callbackContext.error("Request to the amazon store was not successful");
			return;
		}
		
		JSONArray responseArray = new JSONArray();
		
		try {
			// Walking the requested list keeps the caller's order and leaves out any SKU that the
			// store returned no data for.
			for(String sku : requestedProductSkus) {
				Product product = response.getProductData().get(sku);
				
				if(product != null)
					responseArray.put(NokiaX.ProductToJsonObject(sku, product.getTitle(), product.getPrice(),
						product.getProductType() == ProductType.CONSUMABLE, purchasedItems.containsKey(sku)));
			}
			
			callbackContext.success(responseArray);
		} catch (JSONException e) {
			callbackContext.error("JSON Exception occured while loading product.");
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		if(response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
			// Storing the receipt lets a later fulfillment find it without reloading.
			purchasedItems.put(response.getReceipt().getSku(), response.getReceipt());
			callbackContext.success();
		}
		else if(response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED)
			callbackContext.error("Item is already owned");
		else
			callbackContext.error("Purchase unsuccessful");
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
	}
}
