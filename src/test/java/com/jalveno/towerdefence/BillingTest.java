/*
 * Checks how the activity's in-app billing decides which purchases reach the game, using
 * StandInStore as the store and reading results from the BillingHelper log tag and the engine's
 * lines. Most tests call start() first, so three frames run and billing setup finishes. Each test
 * then launches a buy flow, delivers a result, seeds an owned purchase, or calls the activity's
 * completion hooks directly. A grant is detected by a "recordPurchase" or "removeAdsPurchased"
 * engine line. StandInStore is a singleton, so purchases a test wants found on restore are added
 * before start().
 */
package com.jalveno.towerdefence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StandInStore;
import com.jalveno.engine.util.Inventory;
import com.jalveno.engine.util.Purchase;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** In-app billing as the game uses it: buy flow, purchase results, restore, and the app's rewards. */
public class BillingTest extends AppTestCase {

	/**
	 * The product id the game treats as ad removal; the purchase data below names it as its
	 * productId.
	 */
	static final String REMOVE_ADS = "jalveno_towerdefence_removeads";
	static final String REMOVE_ADS_DATA = "{\"productId\":\"" + REMOVE_ADS + "\",\"purchaseToken\":\"t1\"}";

	/** Frame 2 runs checkLoginOnStart -> initCocos -> initBilling; the looper finishes setup. */
	private void start() throws Exception {
		// The Host constructor performs surface creation first, then the frames start the engine,
		// and the looper wait lets billing setup post its result.
		new Host(activity).drawFrames(3);
		assertTrue("billing set up", Host.idleUntil(() -> billingLog().stream().anyMatch(l -> l.startsWith("Setup finished"))));
	}

	/**
	 * Messages come back in log order and include everything logged under the tag since the test
	 * began.
	 */
	private static List<String> billingLog() {
		return ShadowLog.getLogsForTag("BillingHelper").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	private static void assertNothingGranted() {
		// Either line means the game rewarded a purchase, so neither may appear when a purchase is
		// refused.
		assertFalse(engine().stream().anyMatch(l -> l.startsWith("recordPurchase") || l.equals("removeAdsPurchased")));
	}

	@Test
	public void launchPurchase() throws Exception {
		start();
		// A buy only records the request in StandInStore; nothing is granted until a result comes
		// back.
		activity.launchPurchase(REMOVE_ADS);
		Host.idleFor(1000);
		assertEquals(List.of(REMOVE_ADS), StandInStore.getInstance().buyRequests);
		assertNothingGranted();
	}

	@Test
	public void forgedPurchaseResultIsRefused() throws Exception {
		start();
		activity.launchPurchase(REMOVE_ADS);
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", REMOVE_ADS_DATA)
				.putExtra("INAPP_DATA_SIGNATURE", "forged");
		// onActivityResult is protected, so it is called reflectively with the extras a store
		// reply carries and a signature that cannot verify.
		Method m = CustomMainActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		m.setAccessible(true);
		m.invoke(activity, 101, Activity.RESULT_OK, data);
		Host.idleFor(1000);
		// the result reached the pending flow and failed verification there
		assertTrue(billingLog().stream().anyMatch(l -> l.startsWith("Purchase finished") && l.contains("-1003")));
		assertNothingGranted();
	}

	@Test
	public void restoreRefusesUnverifiedPurchase() throws Exception {
		// Seeded before start() so the inventory query made on start-up finds it, with a signature
		// that fails verification.
		StandInStore.getInstance().addOwnedPurchase(REMOVE_ADS, REMOVE_ADS_DATA, "invalid");
		start();
		// Runs the looper past the 16 s delay after which the inventory query is made.
		Host.idleFor(16000);
		assertTrue(Host.idleUntil(() -> billingLog().stream().anyMatch(l -> l.startsWith("Inventory query finished"))));
		assertTrue(StandInStore.getInstance().purchaseQueries > 0);
		// The helper logs each purchase it drops from the inventory as "<sku> left out".
		assertTrue(billingLog().stream().anyMatch(l -> l.contains(REMOVE_ADS + " left out")));
		assertNothingGranted();
	}

	@Test
	public void removeAdsPurchaseTurnsInterstitialsOff() throws Exception {
		start();
		assertTrue("interstitials on before", interstitialsShown());
		// Calling onPurchaseCompleted directly skips verification, so this checks only the reward
		// handling for the remove-ads product id.
		activity.onPurchaseCompleted(new Purchase(REMOVE_ADS_DATA, "invalid"));
		List<String> lines = engine();
		assertTrue(lines.contains("recordPurchase " + REMOVE_ADS));
		assertTrue(lines.contains("removeAdsPurchased"));
		assertFalse(interstitialsShown());
	}

	@Test
	public void otherSkuIsRecordedAndConsumed() throws Exception {
		String data = "{\"productId\":\"coins\",\"purchaseToken\":\"t2\"}";
		// The store must own the coins purchase for the consume that follows the reward to return
		// response 0.
		StandInStore.getInstance().addOwnedPurchase("coins", data, "invalid");
		start();
		activity.onPurchaseCompleted(new Purchase(data, "invalid"));
		assertTrue(Host.idleUntil(() -> billingLog().stream().anyMatch(l -> l.startsWith("Consume finished"))));
		assertTrue(engine().contains("recordPurchase coins"));
		assertFalse(engine().contains("removeAdsPurchased"));
		assertTrue(billingLog().stream().anyMatch(l -> l.startsWith("Consume finished") && l.contains("(response: 0)")));
	}

	@Test
	public void ownedRemoveAdsInInventoryRemovesAds() throws Exception {
		start();
		Inventory inventory = new Inventory();
		// addPurchase is not public, so the inventory is filled by reflection.
		Method add = Inventory.class.getDeclaredMethod("addPurchase", Purchase.class);
		add.setAccessible(true);
		add.invoke(inventory, new Purchase(REMOVE_ADS_DATA, "invalid"));
		activity.onInventoryLoaded(inventory);
		assertTrue(engine().contains("removeAdsPurchased"));
		assertFalse(interstitialsShown());
	}

}
