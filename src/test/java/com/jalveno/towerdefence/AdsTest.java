/*
 * Checks how the activity picks, shows and reports ads by calling its engine callbacks and reading
 * the lines logged for the engine. A test sets config values, starts the engine frames so the ad
 * networks load, and may override server configs through abc. It then calls onCustomStart for a
 * rewarded ad or onCustomInit for an interstitial and looks for recordAdShown, grantReward,
 * onRewardShown or onRewardFailed lines. Reflection swaps private ad fields and resets static
 * Vungle state, because the shared sandbox keeps statics between tests; the default locale is
 * restored after each test.
 */
package com.jalveno.towerdefence;

import static org.junit.Assert.*;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.jalveno.engine.ConfigLoader;
import com.vungle.warren.Vungle;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AdsTest extends AppTestCase {

	/**
	 * Captured when the test instance is made, before any test changes it, so restoreLocale puts
	 * back the default.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@SuppressWarnings("unchecked")
	private void config(String... pairs) {
		// Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < pairs.length; i += 2) ConfigLoader.values.put(pairs[i], pairs[i + 1]);
	}

	/** Starts the engine (Vungle/Unity init, then the ad loads) and idles. */
	private void start() throws Exception {
		new Host(activity).drawFrames(3);
		Host.idleFor(100);
	}

	private void abc(String configs) {
		// Wraps the given fields in a payload with an empty GamePromotionList and
		// InterstitialADStep 6, so callers pass only the fields they test; an empty argument would
		// leave a trailing comma in the JSON.
		activity.abc("{\"GamePromotionList\":[],\"GameConfigs\":{\"InterstitialADStep\":6," + configs + "}}");
	}

	/** A fresh process: Vungle not initialised, nothing cached (its state is static). */
	private static void resetVungle() throws Exception {
		setStatic(Vungle.class, "initialized", false);
		// readyPlacements is cleared in place, not replaced.
		Field f = Vungle.class.getDeclaredField("readyPlacements");
		f.setAccessible(true);
		((Set<?>) f.get(null)).clear();
	}

	private void unloadRewarded() throws Exception {
		// A newly made RewardedAd that has never been loaded replaces the loaded one, so the
		// rewarded slot reports not ready.
		setField("admobRewarded", new RewardedAd(activity, "ar"));
	}

	private boolean rewardedLoaded() throws Exception {
		return ((RewardedAd) getField(activity, "admobRewarded")).isLoaded();
	}

	@Test
	public void rewardedShowsAdmobFirst() throws Exception {
		start();
		activity.onCustomStart();
		assertTrue(engine().contains("recordAdShown ShowAdmobRewardAD"));
		assertTrue(engine().contains("grantReward"));
		assertFalse(engine().contains("recordAdShown ShowUReward"));
	}

	@Test
	public void rewardedFailsWhenNoNetworkIsReady() throws Exception {
		// With every other network configured none and the rewarded ad unloaded, nothing can show,
		// so the engine hears ShowRewardVideoFailed and no reward.
		resetVungle();
		config("UG", "none", "VA", "none", "UI", "none");
		start();
		unloadRewarded();
		activity.onCustomStart();
		assertTrue(engine().contains("recordAdShown ShowRewardVideoFailed"));
		assertFalse(engine().contains("grantReward"));
	}

	@Test
	public void emptyRewardOrderMarksConfigFailed() throws Exception {
		start();
		// An empty priority array leaves no network to try, so the activity must flag the config
		// as failed and report no ad at all.
		setField("rewardPriority", new int[0]);
		// Reset so the assertion sees only this call's effect.
		ConfigLoader.failed = false;
		activity.onCustomStart();
		assertTrue(ConfigLoader.failed);
		assertFalse(engine().stream().anyMatch(l -> l.startsWith("recordAdShown")));
	}

	@Test
	public void serverOrderIsFollowed() throws Exception {
		config("UG", "game", "UR", "rewarded", "TA", "video");
		start();
		// The order [4,1] must try network 4 before 1, which here shows ShowUReward instead of
		// Admob.
		abc("\"EnableADS\":true,\"OrderR\":[4,1],\"OrderI\":[4,1]");
		activity.onCustomStart();
		assertTrue(engine().contains("recordAdShown ShowUReward"));
		assertTrue(engine().contains("grantReward"));
		assertFalse(engine().contains("recordAdShown ShowAdmobRewardAD"));
		// the interstitial placement is not the rewarded one: shown, no reward
		activity.onCustomInit();
		assertTrue(engine().contains("recordAdShown ShowUInter"));
		assertEquals(1, engine().stream().filter("grantReward"::equals).count());
	}

	@Test
	public void networkConfiguredNoneIsPassedOver() throws Exception {
		// Same order as above, but with UG set to none the first entry is skipped and Admob, next
		// in the order, shows.
		config("UG", "none");
		start();
		abc("\"EnableADS\":true,\"OrderR\":[4,1]");
		activity.onCustomStart();
		assertFalse(engine().contains("recordAdShown ShowUReward"));
		assertTrue(engine().contains("recordAdShown ShowAdmobRewardAD"));
	}

	@Test
	public void interstitialShownIsReported() throws Exception {
		start();
		activity.onCustomInit();
		// A shown interstitial is reported twice: as a recordAdShown line and as onRewardShown.
		assertTrue(engine().contains("recordAdShown ShowAdmobInter"));
		assertTrue(engine().contains("onRewardShown"));
	}

	@Test
	public void interstitialFailsWhenNoneIsReady() throws Exception {
		// before the engine's frames nothing is loaded; Unity and Vungle are off
		config("UG", "none", "VA", "none");
		activity.onCustomInit();
		// Failure is likewise reported twice: as a recordAdShown line and as onRewardFailed.
		assertTrue(engine().contains("recordAdShown showInterstitialADFailed"));
		assertTrue(engine().contains("onRewardFailed"));
		assertFalse(engine().contains("onRewardShown"));
	}

	@Test
	public void interstitialOffOnceServerDisablesAds() throws Exception {
		start();
		abc("\"EnableADS\":false,\"ActiveVersionCode\":1");
		// Cleared after the server answer so only what onCustomInit logs is checked; an empty
		// engine log means it neither showed nor reported anything.
		ShadowLog.clear();
		activity.onCustomInit();
		assertTrue(engine().isEmpty());
	}

	@Test
	public void stopReloadsRewardedWhenNotReady() throws Exception {
		start();
		unloadRewarded();
		// onCustomStop must start a new rewarded load when the slot is not ready.
		activity.onCustomStop();
		assertTrue(rewardedLoaded());
	}

	@Test
	public void resumeReloadsInterstitialWhenNotReady() throws Exception {
		// Read before any engine frames, so the ad starts unloaded.
		InterstitialAd ad = (InterstitialAd) getField(activity, "admobInterstitial");
		assertFalse(ad.isLoaded());
		activity.onCustomResume();
		assertTrue(ad.isLoaded());
	}

	@Test
	public void bannerStaysOffWhileDisabled() throws Exception {
		start();
		// Counted after start, so only views added by the banner callbacks would change it.
		int views = activity.getOverlayLayout().getChildCount();
		activity.onAdShown(1);
		activity.onAdClosed2(1);
		assertEquals(views, activity.getOverlayLayout().getChildCount());
		assertNull(getField(activity, "bannerAdView"));
	}

	@Test
	public void adRateInChinaIgnoresServerRate() throws Exception {
		Locale.setDefault(Locale.CHINA);
		// A server rate of 0.5 is set, yet under Locale.CHINA type 3 gives 0 and type 1 gives 1,
		// so the rate is not read there.
		setStatic(CustomMainActivity.class, "adRate", 0.5);
		assertEquals(0.0, activity.getAdRate(3), 0);
		assertEquals(1.0, activity.getAdRate(1), 0);
	}

	@Test
	public void adRateElsewhereIsServerRateForBanners() throws Exception {
		Locale.setDefault(Locale.US);
		// Outside China only type 3 takes ChanceShowUnityBanner's 0.5; types 1 and 2 get 0.
		abc("\"EnableADS\":true,\"ChanceShowUnityBanner\":0.5");
		assertEquals(0.5, activity.getAdRate(3), 0);
		assertEquals(0.0, activity.getAdRate(1), 0);
		assertEquals(0.0, activity.getAdRate(2), 0);
	}

	/**
	 * Looks only at CustomMainActivity's own declared fields, unlike getField, which also searches
	 * superclasses.
	 */
	private void setField(String name, Object value) throws Exception {
		Field f = CustomMainActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(activity, value);
	}
}
