/*
 * Runs the Amazon provider inside the Cordova host and plays the store's part by calling the
 * provider's listener methods with responses made by the SDK's builders. Marking the app as
 * installed by the Amazon appstore makes the plugin choose this provider, which setUp reads back
 * from the plugin. Tests feed responses in the order the SDK sends them and compare the answers
 * that the app's callbacks get.
 */
package de.valrivo.cordova.plugins.inAppPurchasements;

import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
	private static final UserData USER = new UserDataBuilder().setUserId("user").setMarketplace("US").build();
	private final PluginHost host = new PluginHost();
	private PurchasingListener appstore;

	@Before
	public void setUp() throws Exception {
		host.activity.getPackageManager().setInstallerPackageName(host.activity.getPackageName(), "com.amazon.venezia");
		host.start();
		appstore = (PurchasingListener) host.provider();
	}

	/**
	 * A null cancel date gives a live receipt, and any date gives a canceled one.
	 */
	private static Receipt receipt(String sku, Date cancelDate) {
		return new ReceiptBuilder().setReceiptId("r-" + sku).setSku(sku).setProductType(ProductType.ENTITLED)
				.setPurchaseDate(new Date()).setCancelDate(cancelDate).build();
	}

	private static Product product(String sku, ProductType type) {
		return new ProductBuilder().setSku(sku).setProductType(type).setTitle(sku).setPrice("$1").setDescription("").setSmallIconUrl("").build();
	}

	/**
	 * One page holding one receipt; hasMore true makes the provider ask for another page rather
	 * than for product data.
	 */
	private void updates(boolean hasMore, Receipt receipt) {
		appstore.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setUserData(USER)
				.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setHasMore(hasMore).setReceipts(List.of(receipt)).build());
	}

	private void productData(ProductDataResponse.RequestStatus status) {
		// Whatever was requested, the data holds coins as consumable and level as entitled.
		appstore.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
				.setProductData(Map.of("coins", product("coins", ProductType.CONSUMABLE), "level", product("level", ProductType.ENTITLED))).build());
	}

	private String purchase(String sku, PurchaseResponse.RequestStatus status) {
		// This exec has no answer yet; the answer appears once the purchase response below
		// arrives, so it is read afterwards.
		host.exec("StartProductPurchase", "[\"" + sku + "\"]");
		appstore.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(USER)
				.setRequestStatus(status).setReceipt(receipt(sku, null)).build());
		return host.answer();
	}

	@Test
	public void loadProductsAnswersTypesAndPurchasesFromTheStore() {
		host.exec("LoadProducts", "[[\"coins\",\"level\"]]");
		// The canceled coins page and the live level page give IsPurchased false for coins and
		// true for level.
		updates(true, receipt("coins", new Date()));
		updates(false, receipt("level", null));
		productData(ProductDataResponse.RequestStatus.SUCCESSFUL);
		assertEquals("OK:[{\"Sku\":\"coins\",\"Title\":\"coins\",\"Price\":\"$1\",\"IsConsumable\":true,\"IsPurchased\":false,\"ImageCssClass\":\"\"},"
				+ "{\"Sku\":\"level\",\"Title\":\"level\",\"Price\":\"$1\",\"IsConsumable\":false,\"IsPurchased\":true,\"ImageCssClass\":\"\"}]", host.answer());
		host.exec("LoadProducts", "[[\"coins\"]]");
		// No updates are needed here, because a failed status answers before any receipt is read.
		productData(ProductDataResponse.RequestStatus.FAILED);
		assertEquals("ERROR:\"Request to the amazon store was not successful\"", host.answer());
	}

	@Test
	public void purchaseAnswersTheStoresStatusAndFulfillmentNeedsItsReceipt() {
		assertEquals("OK:\"OK\"", purchase("coins", PurchaseResponse.RequestStatus.SUCCESSFUL));
		assertEquals("ERROR:\"Item is already owned\"", purchase("level", PurchaseResponse.RequestStatus.ALREADY_PURCHASED));
		// Only the successful coins purchase stored a receipt, so fulfilling coins succeeds, while
		// level, refused as already owned, has none.
		assertEquals("OK:\"OK\"", host.exec("ReportProductFulfillment", "[\"coins\"]"));
		assertEquals("ERROR:\"Could not find the purchase token for the productsku (no purchase found)\"",
				host.exec("ReportProductFulfillment", "[\"level\"]"));
	}
}
