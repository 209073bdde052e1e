/*
 * Tests the NokiaX provider, which the plugin picks once a package named as the Nokia enabler is
 * installed. That package's signature fails the plugin's fingerprint check, so the first test sees
 * every action refused. The second test connects the Nokia store by hand. That store's one
 * product, added under a Nokia id, reaches the Play store under its mapped SKU.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.android.vending.billing.StandInPlayStore;
import com.nokia.payment.iap.aidl.StandInNokiaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NokiaXTest {
	private static final String LOAD = "[[\"level_1\",\"coins_3\"]]";
	private final PluginHost host = new PluginHost();
	private final StandInPlayStore store = new StandInPlayStore(host.activity);
	private final StandInNokiaStore nokiaStore = new StandInNokiaStore(store);
	private NokiaX nokia;

	@Before
	public void setUp() throws Exception {
		PackageInfo enabler = new PackageInfo();
		enabler.packageName = "com.nokia.payment.iapenabler";
		enabler.signatures = new Signature[] { new Signature("0123456789abcdef") };
		shadowOf(host.activity.getPackageManager()).installPackage(enabler);
		host.start();
		nokia = (NokiaX) host.provider();
		nokiaStore.addProduct("1023609", "Coins", "$0.99");
	}

	@Test
	public void theFingerprintCheckRefusesAnUnknownEnabler() {
		// All three actions give the same refusal, so none of them reaches the store.
		for (String action : new String[] { "LoadProducts", "StartProductPurchase", "ReportProductFulfillment" })
			assertEquals("ERROR:\"Nokia IAP not supported, abborting\"", host.exec(action, LOAD));
	}

	@Test
	public void behindTheCheckTheJobsRunOnTheStore() {
		nokia.getmServiceConnection().onServiceConnected(null, nokiaStore); // as Android connects a bound service
		// Only coins_3 is listed although level_1 is requested, because the Nokia store holds just
		// one product.
		host.assertJobs(store, 1001, LOAD, "OK:[{\"Sku\":\"coins_3\",\"Title\":\"Coins\",\"Price\":\"$0.99\",\"IsConsumable\":true,\"IsPurchased\":false,\"ImageCssClass\":\"\"}]");
	}

	@Test
	public void onDestroyUnbindsTheService() {
		// The unbound connection must be the same object that the provider bound with.
		host.pluginManager.onDestroy();
		assertTrue(shadowOf(host.activity.getApplication()).getUnboundServiceConnections().contains(nokia.getmServiceConnection()));
	}
}
