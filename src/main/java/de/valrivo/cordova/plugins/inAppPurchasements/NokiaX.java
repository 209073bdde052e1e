/*
 * Implements IMarketplace on top of a bound INokiaIAPService. initialize binds only after the
 * enabler's signing certificate matches a fixed SHA-1 fingerprint. The connection callback then
 * sets mService and isSupported, and each public operation refuses to run while isSupported is
 * false. LoadProducts chains three steps: product mappings, owned purchases, then product details
 * filtered to the requested SKUs. StartProductPurchase launches the buy intent with request code
 * 1001 for CompletePurchase, and ReportFulfillment consumes a purchase using its stored token; all
 * share one callbackContext field.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.nokia.payment.iap.aidl.INokiaIAPService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NokiaX implements IMarketplace {
	
	/**
	 * Package whose presence marks the marketplace as NokiaX and whose signature is checked before
	 * binding.
	 */
	private static final String ENABLER_PACKAGENAME = "com.nokia.payment.iapenabler";
	private static final String IAP_NOKIA_BUNDLE_KEY = "ITEM_ID_LIST";
	private final static String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Hex form of the digest the enabler's single signature must match; verifyFingerprint converts
	 * it with hexStringToByteArray.
	 */
	private static final String EXPECTED_SHA1_FINGERPRINT = "C476A7D71C4CB92641A699C1F1CAC93CA81E0396";

	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect.
	 */
	private INokiaIAPService mService;
	/**
	 * Compared against the service's RESPONSE_CODE values; RESULT_OK is also the default when an
	 * activity result carries no code.
	 */
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_OK = 0;
	/**
	 * Every public call overwrites this field, so asynchronous results such as CompletePurchase go
	 * to the most recent caller's callback.
	 */
	private CallbackContext callbackContext;
	private Context context;
	public static final String LOG_TAG = "NOKIA_X IAP";
	/**
	 * SKUs from the last LoadProducts call; HandleLoadProductsResponse returns only details whose
	 * Sku appears in this list.
	 */
	private ArrayList<String> requestedProductSkus;
	/**
	 * Owned purchases as JSON objects. HandleLoadPurchasesResponse fills the list and
	 * CompletePurchase appends to it; IsPurchased and GetPurchaseToken search it by productId.
	 */
	private ArrayList<JSONObject> purchasedItems;
	private String currentProductSku;
	/**
	 * Written only in onServiceConnected, so it is false until the service binds and reports
	 * billing support.
	 */
	private boolean isSupported;
	
	private static boolean isNokiaIAPValueCached = false; // caches whether Nokia IAP is available
	/**
	 * Static, so every instance shares the single package scan done by isNokiaNIAPAvailable.
	 */
	private static boolean isNokiaIAPInstalled  = false;
	
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = INokiaIAPService.Stub.asInterface(service);
            
            if(mService != null)
            {
            	try {
					// The response decides isSupported. On a RemoteException the flag keeps its
					// previous value, which is false on the first bind.
					int response = mService.isBillingSupported(3, context.getPackageName(), ITEM_TYPE_INAPP);
					isSupported = (response == RESULT_OK);
				} catch (RemoteException e) {
					Log.e(LOG_TAG, "Remote exception occured on binding to the nokia service");
				}
            }
        }
    };
    
    /**
     * Exposed so the plugin's onDestroy can unbind this exact connection.
     */
    public ServiceConnection getmServiceConnection() {
    	return mServiceConnection;
    }
    
	@Override
	public void initialize(Context context) {
		this.context = context;

		if(verifyFingerprint()) { //checks the authencity/integrity of the in app billing service
			// bindService returns before the connection exists, so calls made right after
			// initialize still see isSupported false and are refused.
			Intent paymentEnabler = new Intent("com.nokia.payment.iapenabler.InAppBillingService.BIND");
			paymentEnabler.setPackage(ENABLER_PACKAGENAME);
			context.bindService(paymentEnabler, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			Log.e(LOG_TAG, "Could not verify the authencity/integrity of the in app billing service");
		}
	}

	@Override
	public void LoadProducts(CallbackContext callbackContext, List<String> productSkus) {
		if(!isSupported) {
			callbackContext.error("Nokia IAP not supported, abborting");
			return;
		}
		
		requestedProductSkus = (ArrayList<String>) productSkus;
		this.callbackContext = callbackContext;
		
		try {
			// Mappings come first, then owned purchases, then product details. This order lets
			// IsPurchased consult purchasedItems while the product objects are built.
			SetProductMappings(requestedProductSkus);
			Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, null, null);
			
			HandleLoadPurchasesResponse(ownedItems);

		} catch (RemoteException e) {
			this.callbackContext.error("Remote Exception occured while loading product.");
		} catch (JSONException e) {
			this.callbackContext.error("JSON Exception occured while loading product.");
		}
	}

	@Override
	public void StartProductPurchase(Activity activity, CallbackContext callbackContext, String productSku) {
		if(!isSupported){
			callbackContext.error("Nokia IAP not supported, abborting");
			return;
		}
		
		this.callbackContext = callbackContext;
		this.currentProductSku = productSku;
		
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), productSku, ITEM_TYPE_INAPP, null);
			// The buy intent is launched only when the bundle's RESPONSE_CODE is OK; the outcome
			// arrives later through CompletePurchase.
			StartPurchaseFlow(buyIntentBundle, activity);
			
		} catch (RemoteException e) {
			callbackContext.error("Remote Exception occured while buying product.");
		} catch (IntentSender.SendIntentException e) {
			callbackContext.error("SendIntent Exception occured while buying product.");
		}
	}
	

	@Override
	public void ReportFulfillment(CallbackContext callbackContext, String productSku) {
		if(!isSupported) {
			callbackContext.error("Nokia IAP not supported, abborting");
			return;
		}
		
		this.callbackContext = callbackContext;
		
		// The token comes from purchases loaded by LoadProducts or added by CompletePurchase, so
		// one of those must have run first.
		String purchaseToken = GetPurchaseToken(productSku);
		
		if(purchaseToken == null )
			this.callbackContext.error("Could not find the purchase token for the productsku (no purchase found)");
		else
			ConsumePurchase(productSku, purchaseToken);
	}

	/**
	 * Called from the plugin's onActivityResult and ignores request codes other than the 1001 used
	 * by StartPurchaseFlow. A missing RESPONSE_CODE extra counts as OK, and a non-OK activity
	 * result reports nothing.
	 */
	public void CompletePurchase(int requestCode, int activityResultCode, int activityResultOK, Intent data) {
		if (requestCode != 1001)
            return;

        int responseCode = data.getIntExtra("RESPONSE_CODE", RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

        if (activityResultCode == activityResultOK) {
        	if(responseCode == RESULT_OK) {
        		try {
            		JSONObject nokiaPurchaseResult = new JSONObject(purchaseData);
            		String product = nokiaPurchaseResult.getString("productId");
            		// The purchase counts only if the returned productId equals the SKU saved by
            		// StartProductPurchase. For example, buying "x" but receiving data for "y"
            		// gives "Product is not purchased".
            		boolean isPurchased = currentProductSku.equals(product);
            		
            		if(isPurchased) {
            			callbackContext.success();
            			// Storing the purchase lets a later ReportFulfillment find its token
            			// without reloading products.
            			purchasedItems.add(nokiaPurchaseResult);
            		}
            		else
            			callbackContext.error("Product is not purchased");
            	} catch (JSONException e) {
            		callbackContext.error("Failed to parse purchase data");
    				e.printStackTrace();
    			}
        	}
        	else if(responseCode == RESULT_ITEM_ALREADY_OWNED){
        		callbackContext.error("Item is already owned");
        	}
        	else
            	callbackContext.error("Purchase unsuccessful");
        }
	}
	
	
	/**
	 * Sends a Bundle of SKUs to the service; a RemoteException propagates to LoadProducts' catch.
	 */
	private void SetProductMappings(List<String> productSkus) throws RemoteException {
		Bundle productMappings = new Bundle();
		
		for(String sku : productSkus)
			productMappings.putString("1023609", sku);
		
		mService.setProductMappings(3, context.getPackageName(), productMappings);
	}
	
	/**
	 * Passes null for the item list; HandleLoadProductsResponse then filters the returned details
	 * against requestedProductSkus.
	 */
	private void LoadProductDetails() {
		try {
			Bundle skuDetails = mService.getProductDetails(3, context.getPackageName(), ITEM_TYPE_INAPP, null);				
			HandleLoadProductsResponse(skuDetails);
		
		} catch (RemoteException e) {
			callbackContext.error("Remote Exception occured while loading product.");
		} 
	}
	
	/**
	 * On OK, replaces purchasedItems with the parsed purchases and then loads details. A
	 * JSONException from any entry stops before details load and reaches LoadProducts' catch.
	 */
	private void HandleLoadPurchasesResponse(Bundle ownedItems) throws JSONException {
		int response = ownedItems.getInt("RESPONSE_CODE");

		if (response == RESULT_OK) {
			ArrayList<String> purchasedItems = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			this.purchasedItems = new ArrayList<JSONObject>();
			
			for(String jsonPurchase : purchasedItems) {
				JSONObject jsonObjectPurchase = new JSONObject(jsonPurchase);
				this.purchasedItems.add(jsonObjectPurchase);
			}
			
			LoadProductDetails(); //now load all product details
		}
		else
			callbackContext.error("Could not load the owned items");
	}
	
	/**
	 * Entries that fail to parse, or lack productId, title or price, are logged and skipped. For
	 * example, requesting [a] when details arrive for a and b yields a one-element array.
	 */
	private void HandleLoadProductsResponse(Bundle productDetails) { 
		JSONArray responseArray = new JSONArray();
		int response = productDetails.getInt("RESPONSE_CODE");

		if (response == RESULT_OK) {
			ArrayList<String> responseList = productDetails.getStringArrayList("DETAILS_LIST");
			
			for (String product : responseList) {
				try {
					JSONObject productObject = new JSONObject(product);
					
					productObject = ProductToJsonObject(productObject);
					
					if(requestedProductSkus.contains(productObject.optString("Sku")))
						responseArray.put(productObject);
					
				} 
				catch (JSONException e) {
					Log.e(LOG_TAG, "JSON-Exception occured while parsing response from nokia x store");
				}
			}
			
			callbackContext.success(responseArray);
		}
		else
			callbackContext.error("Request to the nokia store was not successful");
	}
	
	/**
	 * Maps the store fields productId, title and price onto the Sku, Title and Price shape built
	 * below.
	 */
	private JSONObject ProductToJsonObject(JSONObject jsonObject) throws JSONException {
		String sku = jsonObject.getString("productId");
		return ProductToJsonObject(sku, jsonObject.getString("title"), jsonObject.getString("price"), IsConsumable(sku), IsPurchased(sku));
	}

	/**
	 * ImageCssClass is always set to an empty string here.
	 */
	static JSONObject ProductToJsonObject(String sku, String title, String price, boolean isConsumable, boolean isPurchased) throws JSONException {
		JSONObject productResult = new JSONObject();

		productResult.put("Sku", sku);
		productResult.put("Title", title);
		productResult.put("Price", price);
		productResult.put("IsConsumable", isConsumable);
		productResult.put("IsPurchased", isPurchased);
		productResult.put("ImageCssClass", "");
		
		return productResult;
	}
	
	/**
	 * Consumable exactly when the SKU's last character is '3': "gold3" is consumable, "gold" is
	 * not.
	 */
	static boolean IsConsumable(String sku) {
	
		return sku.endsWith("3");
	}
	
	/**
	 * Linear search by productId; returns false when purchases were never loaded.
	 */
	private boolean IsPurchased(String sku) {
		if(this.purchasedItems != null)
		for(JSONObject purchaseItem : this.purchasedItems) {
			if(sku.equals(purchaseItem.optString("productId")))
				return true;
		}
		
		return false;
	}

	/**
	 * Returns the purchaseToken of the first purchase whose productId matches, or an empty string
	 * if that purchase has no token. When nothing matches, it reports an error on the callback
	 * itself and returns null.
	 */
	private String GetPurchaseToken(String productSku) {
		if(this.purchasedItems != null) {
			for(JSONObject purchaseItem : this.purchasedItems) {
				if(productSku.equals(purchaseItem.optString("productId"))) 
					return purchaseItem.optString("purchaseToken");
				
			}
			
			callbackContext.error("Either no purchases available - or the specified sku has not been bought");
			return null;
		}
		else {
			callbackContext.error("Either no purchases available - or the specified sku has not been bought");
			return null;
		}
	}

	/**
	 * A non-OK code is passed through in the error text. For example, a response of 5 gives
	 * "Consumption failed with response: 5".
	 */
	private void ConsumePurchase(String productSku, String purchaseToken) {
		try {
				int response = mService.consumePurchase(3, context.getPackageName(), productSku, purchaseToken);
			
				if(response == RESULT_OK) {
					Log.v(LOG_TAG, "Consumption completed successfully.");
					callbackContext.success();
				}
				else {
					Log.w(LOG_TAG, "Consumption failed with response: " + response);
					callbackContext.error("Consumption failed with response: " + response);
				}
			
		} catch (RemoteException e) {
			callbackContext.error("Remote Exception occured while reporting fulfillment.");
		}
	}
	

	/**
	 * Uses request code 1001 with no extra flags; the activity result reaches CompletePurchase
	 * through the plugin's onActivityResult.
	 */
	private void StartPurchaseFlow(Bundle buyIntentBundle, Activity activity) throws IntentSender.SendIntentException {
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		
		if(response == RESULT_OK) {
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
			            		1001, new Intent(), 0, 0, 0);
		}

	}
	
	
	/**
	 * Passes only when the enabler has exactly one signature and its SHA-1 digest equals the
	 * expected bytes. A missing package, several signatures or a mismatch return false, and
	 * binding is skipped.
	 */
	private boolean verifyFingerprint() {
	    try {
	        PackageInfo info = context.getPackageManager().getPackageInfo(ENABLER_PACKAGENAME, PackageManager.GET_SIGNATURES);
	        if (info.signatures.length == 1) {
	            byte[] cert = info.signatures[0].toByteArray();
	            MessageDigest digest = MessageDigest.getInstance("SHA1");
	            byte[] ENABLER_FINGERPRINT = digest.digest(cert);
	            byte[] EXPECTED_FINGERPRINT = hexStringToByteArray(EXPECTED_SHA1_FINGERPRINT);

	            if (Arrays.equals(ENABLER_FINGERPRINT, EXPECTED_FINGERPRINT)) {
	                Log.i("isBillingAvailable", "NIAP signature verified");
	                return true;
	            }
	        }

	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }

	    return false;
	}

	/**
	 * Turns each pair of hex digits into one byte, high digit first. For example, "A1" gives (10
	 * << 4) + 1 = 161; the input must have even length.
	 */
	private static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * Scans all installed packages on the first call and caches the result in static fields, so
	 * the first context decides the answer for every later call.
	 */
	public static boolean isNokiaNIAPAvailable(Context context) {
        if(!isNokiaIAPValueCached) {
        	PackageManager packageManager = context.getPackageManager();
	        List<PackageInfo> infoList = packageManager.getInstalledPackages(0);

	        // The cached flag is set before scanning, and both exit paths store
	        // isNokiaIAPInstalled.
	        isNokiaIAPValueCached = true;
	        
	        for (PackageInfo info : infoList) {
	        	if (ENABLER_PACKAGENAME.equals(info.packageName)) {
	        		Log.d(LOG_TAG, "Nokia IAP found");
	        		isNokiaIAPInstalled = true;
	        		return isNokiaIAPInstalled;
	        		}
	        }

	        isNokiaIAPInstalled = false;
	        return isNokiaIAPInstalled;
        }
        else
        	return isNokiaIAPInstalled;
    }

}
