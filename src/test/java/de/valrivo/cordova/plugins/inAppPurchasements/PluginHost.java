/*
 * Hosts the plugin in a real Cordova PluginManager on a Robolectric activity and turns each result
 * into a string answer that tests compare directly. Each exec uses a new callback id, and answer
 * reads the result for the latest id, so a test can feed a store response after exec and read the
 * answer then. start must follow a test's device setup, because the plugin is loaded on init.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.billing.StandInPlayStore;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;

/** The plugin in its Cordova host; an answer is "OK:" or "ERROR:" and the message that the app's callback gets. */
class PluginHost {
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
	final Map<String, String> answers = new HashMap<String, String>();
	PluginManager pluginManager;
	private int calls;

	void start() {
		pluginManager = new PluginManager(new CordovaWebViewImpl(new SystemWebViewEngine(activity, new CordovaPreferences())) {
			@Override
			public void sendPluginResult(PluginResult result, String callbackId) {
				// putIfAbsent keeps the first result for each callback id, and later results for
				// the same call are dropped.
				answers.putIfAbsent(callbackId, (result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK:" : "ERROR:") + result.getMessage());
			}
		}, cordova, List.of(new PluginEntry("InAppPurchasements", InAppPurchasements.class.getName(), true)));
		pluginManager.init();
	}

	String exec(String action, String args) {
		// The pre-increment makes ids start at id1, and answer reads the same counter, so it
		// refers to this call until the next exec.
		pluginManager.exec("InAppPurchasements", action, "id" + ++calls, args);
		return answer();
	}

	String answer() {
		return answers.get("id" + calls);
	}

	/** The three jobs: unpaid products load, two purchases complete and show, a fulfilment consumes one. */
	void assertJobs(StandInPlayStore store, int requestCode, String load, String products) {
		assertEquals(products, exec("LoadProducts", load));
		for (String sku : new String[] { "coins_3", "level_1" }) {
			exec("StartProductPurchase", "[\"" + sku + "\"]");
			// The request code routes the store's paid intent to the provider waiting on its
			// purchase, as a returning purchase screen would.
			cordova.onActivityResult(requestCode, Activity.RESULT_OK, store.pay(sku));
			assertEquals("OK:\"OK\"", answer());
		}
		// After both purchases every product shows as purchased, so the expected list is the first
		// one with each flag set.
		assertEquals(products.replace("\"IsPurchased\":false", "\"IsPurchased\":true"), exec("LoadProducts", load));
		assertEquals("OK:\"OK\"", exec("ReportProductFulfillment", "[\"coins_3\"]"));
		assertFalse(store.owns("coins_3"));
		// gems was never paid for, so its fulfillment must fail, and only the ERROR prefix is
		// checked.
		assertTrue(exec("ReportProductFulfillment", "[\"gems\"]").startsWith("ERROR:"));
	}

	IMarketplace provider() throws Exception {
		Field field = InAppPurchasements.class.getDeclaredField("currentInAppPurchaseProvider");
		// Reflection reads the plugin's private provider field so that tests can call the store's
		// listener methods on it directly.
		field.setAccessible(true);
		return (IMarketplace) field.get(pluginManager.getPlugin("InAppPurchasements"));
	}
}
