/*
 * Runs the Google Play provider against StandInPlayStore, which Robolectric hands out when the
 * billing intent is bound. setUp registers two products and that binding before the plugin starts.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.vending.billing.StandInPlayStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
	private static final String LOAD = "[[\"coins_3\",\"level_1\"]]";
	private final PluginHost host = new PluginHost();
	private final StandInPlayStore store = new StandInPlayStore(host.activity);

	@Before
	public void setUp() {
		store.addProduct("coins_3", "Coins", "$0.99");
		store.addProduct("level_1", "Level", "$1.99");
		shadowOf(host.activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		host.start();
	}

	@Test
	public void withoutNetworkAnActionAnswersAnError() {
		// With no active network, the action answers this error instead of reaching the store.
		shadowOf((ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("ERROR:\"No internet available.\"", host.exec("LoadProducts", LOAD));
	}

	@Test
	public void theJobsRunOnceTheServiceIsBound() {
		// The binding completes only when the main looper runs, so the first load finds the
		// processor uninitialized; after idling, the full cycle succeeds.
		assertEquals("ERROR:\"Google Play IAP not supported, abborting\"", host.exec("LoadProducts", LOAD));
		ShadowLooper.idleMainLooper();
		host.assertJobs(store, 32459, LOAD, "OK:[{\"Sku\":\"coins_3\",\"Title\":\"Coins\",\"Price\":\"$0.99\",\"IsConsumable\":true,\"IsPurchased\":false,\"ImageCssClass\":\"\"},"
				+ "{\"Sku\":\"level_1\",\"Title\":\"Level\",\"Price\":\"$1.99\",\"IsConsumable\":false,\"IsPurchased\":false,\"ImageCssClass\":\"\"}]");
	}
}
