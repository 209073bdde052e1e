/*
 * Routes Cordova plugin actions to one store-specific IMarketplace implementation: loading
 * products, starting a purchase and reporting fulfillment. The implementation is chosen on first
 * initialize by GetCurrentMarketplace. That check tries the Nokia enabler package first, then the
 * installer package name, and falls back to "Google". initialize must run before execute, because
 * execute, onActivityResult and onDestroy all use or cast the stored provider. Purchase results
 * return through onActivityResult, which checks the marketplace again and passes the result to the
 * NokiaX provider or to the GooglePlay billing helper.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class InAppPurchasements extends CordovaPlugin {

    /**
     * Created once by GetCurrentInAppPurchaseProvider. Its concrete class must match the string
     * GetCurrentMarketplace returns later, because onActivityResult and onDestroy cast it based on
     * that string.
     */
    private IMarketplace currentInAppPurchaseProvider;
    private final static String GOOGLE_PACKAGENAME = "com.android.vending";
    /**
     * Installer package name that GetCurrentMarketplace compares against to choose "Amazon".
     */
    private final static String AMAZON_PACKAGENAME = "com.amazon.venezia";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webview) {
    	// The provider is created only on the first initialize, so later calls reuse the same
    	// instance and its state.
    	if(currentInAppPurchaseProvider == null)
    		GetCurrentInAppPurchaseProvider(cordova.getActivity());
    
    	// The NokiaX provider starts binding its billing service here.
    	currentInAppPurchaseProvider.initialize(cordova.getActivity());
    	this.cordova = cordova;
    	// Registers this plugin to receive onActivityResult, which carries purchase results back.
    	this.cordova.setActivityResultCallback(this);
	}
	
    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext) throws JSONException {
    	
    	boolean useraction = false;
    	
    	// Every action is refused without an active, connected network: the callback gets an error
    	// and false is returned.
    	if(!CheckInternetConnection()) { callbackContext.error("No internet available."); return false;}
    	
    	// data[0] must be a JSON array of SKU strings. For example, [["a","b"]] becomes the list
    	// a, b.
    	if (action.equals("LoadProducts")) {
    		JSONArray marketplaceProductSkus = data.getJSONArray(0);
    		useraction = true;
    		List<String> productSkus = new ArrayList<String>();
    		
    		for(int i = 0; i < marketplaceProductSkus.length(); i++)
    			productSkus.add(marketplaceProductSkus.getString(i));
    		
    		currentInAppPurchaseProvider.LoadProducts(callbackContext, productSkus);
        }
    	else if (action.equals("StartProductPurchase")) {
    		String productSku = data.getString(0);
    		useraction = true;
    		
    		// Registered again before each purchase so the purchase activity's result reaches this
    		// plugin.
    		cordova.setActivityResultCallback(this);
    		currentInAppPurchaseProvider.StartProductPurchase(cordova.getActivity(), callbackContext, productSku);
        }
    	else if(action.equals("ReportProductFulfillment")) {
    		String productSku = data.getString(0);
    		useraction = true;
    		
    		currentInAppPurchaseProvider.ReportFulfillment(callbackContext, productSku);
        }
    
        // True only for the three known actions; false tells Cordova the action was not handled.
        return useraction; 
    }
    
    @Override
    public void onDestroy() {
    	// Unbinds the same connection object that NokiaX.initialize passed to bindService.
    	if(GetCurrentMarketplace(cordova.getActivity()).equals("NokiaX")) {
    		NokiaX currentPlugin = (NokiaX)currentInAppPurchaseProvider;
    		cordova.getActivity().unbindService(currentPlugin.getmServiceConnection());
    	}
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	String marketplace = GetCurrentMarketplace(this.cordova.getActivity());
    	
    	if(marketplace.equals("NokiaX")) {
    		NokiaX currentPlugin = (NokiaX)currentInAppPurchaseProvider;
    		// Activity.RESULT_OK is passed in as the value CompletePurchase compares the result
    		// code against.
    		currentPlugin.CompletePurchase(requestCode, resultCode, Activity.RESULT_OK, data);
    	}
    	else if(marketplace.equals("Google")) {
    		GooglePlay currentPlugin = (GooglePlay)currentInAppPurchaseProvider;
    		
    		if(currentPlugin.inAppBillingHelper != null) {
    			// Results the helper does not handle go to the base CordovaPlugin handling.
    			if (!currentPlugin.inAppBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.d("IAB", "onActivityResult handled by IABUtil.");
                }
    		}
    	}
    }
	
	/**
	 * Any marketplace other than "NokiaX" or "Amazon" gets a GooglePlay provider.
	 */
	private void GetCurrentInAppPurchaseProvider(Context context) {
		String currentMarketplace = GetCurrentMarketplace(context);
		
		if(currentMarketplace.equals("NokiaX"))
			currentInAppPurchaseProvider = new NokiaX();
		else if(currentMarketplace.equals("Amazon"))
			currentInAppPurchaseProvider = new Amazon();
		else
			currentInAppPurchaseProvider = new GooglePlay();
	}

	private boolean CheckInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active, and that counts as offline.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * Checks the enabler package first, then the installer name. A null context, a null installer
	 * name or any other installer all give "Google".
	 */
	private String GetCurrentMarketplace(Context context) {
		if(context != null) {
			if(NokiaX.isNokiaNIAPAvailable(context))
				return "NokiaX";
			else {
				String marketplace = context.getPackageManager().getInstallerPackageName(context.getPackageName());
				
				if(marketplace != null && marketplace.equals(AMAZON_PACKAGENAME))
					return "Amazon";
			}
		}
		
		return "Google";
	}
}
