/*
 * Game activity that adds ad mediation, in-app purchase handling and a delayed stats report to the
 * engine's MainActivity lifecycle. onCreate and initEngine create or initialize the Admob,
 * Facebook, Vungle and Unity objects. checkLoginOnStart then starts the first loads on the UI
 * thread and schedules the report, and abc applies a JSON config that can replace the provider
 * priority arrays, the banner rate and the adsOn flag. onCustomInit and onCustomStart pass those
 * arrays to tryShowInterstitial and tryShowReward, which call one show method per provider until
 * one reports success; most show methods request a new load when nothing is ready. Rewards from
 * every provider go through AppEnvironment.grantReward.
 */
package com.jalveno.towerdefence;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.UnityBanners;
import com.unity3d.services.banners.view.BannerPosition;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;
import com.jalveno.engine.MainActivity;
import com.jalveno.engine.ConfigLoader;
import com.jalveno.engine.LogUtil;
import com.jalveno.engine.AppEnvironment;
import com.jalveno.engine.GameEngine;
import com.jalveno.engine.SoundManager;
import com.jalveno.engine.util.Inventory;
import com.jalveno.engine.util.Purchase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomMainActivity extends MainActivity {
    /**
     * Static, so a cleared value outlives a recreated activity for as long as the process lives. A
     * remove-ads purchase or inventory entry clears it, and so does abc when the server disables
     * ads for this version code.
     */
    private static boolean adsOn = true;
    /**
     * Static banner rate written by abc and returned by getAdRate for kind 3. It stays 0.0 until
     * abc sets it, and 0.0 is below 1, so refreshBanner takes the Admob banner path.
     */
    private static double adRate;

    private InterstitialAd admobInterstitial = null;
    private RewardedAd admobRewarded = null;

    private com.facebook.ads.InterstitialAd fbInterstitial = null;
    private RewardedVideoAd fbRewardedVideo = null;

    /**
     * Each flag blocks a second load request while one is in flight. Only the matching load
     * callback, on success or on error, clears it again.
     */
    private boolean fbInterstitialLoading = false, fbRewardedLoading = false, admobRewardedLoading = false;

    /**
     * Only the finish callback acts; ready, start and error are ignored.
     */
    private class UnityAdsListener implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String placementId) { }

        @Override
        public void onUnityAdsStart(String placementId) {
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            // A reward needs both COMPLETED and the rewarded placement from getUr. A finished
            // interstitial placement (getTa) or a skipped or failed view grants nothing.
            if(finishState == UnityAds.FinishState.COMPLETED) {
                if(placementId.equals(ConfigLoader.getUr())) {
                    AppEnvironment.getInstance().grantReward();
                }
            }else if(finishState == UnityAds.FinishState.SKIPPED) {
            }else if(finishState == UnityAds.FinishState.ERROR) {
            }
        }
    }

    private AdView bannerAdView = null;
    private String removeAdsProductId = "", extraProductId = "", thirdProductId = "", fourthProductId = "";
    /**
     * Numeric provider codes used in the priority arrays, so the order arrays in the server config
     * must use the same numbers. A code that matches none of them, such as 0, makes the try
     * methods show nothing and move on to the next entry.
     */
    private int typeNone = 0, typeAdmob = 1, typeFacebook = 2, typeVungle = 3, typeUnity = 4;
    public boolean statsReported = false;

    /**
     * admobInterstitial is created only in initAdmobInterstitial, under this same
     * interstitialEnabled check, so this expects that method to have run first.
     */
    private void loadAdmobInterstitial() {
        if(!interstitialEnabled)return;
        AdRequest adRequest = new AdRequest.Builder().build();
        admobInterstitial.loadAd(adRequest);
    }

    @Override
    public String getDefaultLoginHint() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgQlW+Y5+UhE+k/bejNNlCgjpUrBI/lY35HXFeqMvxPQ045PlPSgE+9hEzPY58iMdd2xfFLsWJCfy+8z+bvfsn0EqJZiI7SCM7GXmDVhKacsZKMrtU/oLVw6K49vbgBxRajxuvY/ReUWYVJEoli1u4hwqp0GV0rOjOYj86le9sntwoZ04rb6y2hhrcZxUHoITaRof/O0fe6hRX31xvmeveOMHbvjd5KKI0Ng3FQ03iIDhcIk+EuAqrrOZPdSsnrpUbSJR4pGL/yjz9uQwCIc1yT7EE72EXZolLjtHA1Jbf+Ehh4WlBxhzt1jSTuzuFpzkzhpersJrRVJGektgnzjBXwIDAQAB";
    }

    /**
     * Default orders, used until abc receives non-empty order arrays. Facebook (2) is in neither
     * default, so Facebook ads are only tried when the server order includes it.
     */
    private int[] rewardPriority = {typeAdmob, typeUnity, typeVungle};
    private int[] interstitialPriority = {typeAdmob, typeUnity, typeVungle};

    /**
     * Switches read by the init, load and show methods. bannerEnabled gates every banner path, and
     * rewardedEnabled gates every rewarded load.
     */
    private boolean interstitialEnabled = true, bannerEnabled = false, rewardedEnabled = true;

    /**
     * Gated by the static adsOn flag. Once that flag is cleared, this and
     * onCustomInit stop doing anything.
     */
    public  void loadVungleInterstitial(){
        if(!adsOn)return;
        // Loading before the SDK is initialized is skipped. initVungle's onSuccess calls this
        // again, so the first load happens once the SDK is ready. Load results and exceptions are
        // ignored; readiness is only seen later through Vungle.canPlayAd in
        // showVungleInterstitial.
        try {
            if (Vungle.isInitialized()) {
                Vungle.loadAd(ConfigLoader.getVp(), new LoadAdCallback() {
                    @Override
                    public void onAdLoad(String placementId) {
                    }

                    @Override
                    public void onError(String placementId, VungleException e) {
                    }
                });
            }
        }catch (Exception ex){
        }
    }

    public void loadVungleVideo() {
        if (!rewardedEnabled) return;

        try {
            if (Vungle.isInitialized()) {
                // Loads the placement from getBinPath, the same id that showVungleVideo checks and
                // plays.
                Vungle.loadAd(ConfigLoader.getBinPath(), new LoadAdCallback() {
                    @Override
                    public void onAdLoad(String placementId) {
                    }

                    @Override
                    public void onError(String placementId, VungleException e) {
                    }
                });
            }
        } catch (Exception ex) {}
    }

    public  void initVungle(){
        // Compared against the engine's none value. A match means no Vungle app id is configured,
        // so init and all later Vungle loads are skipped.
        if (ConfigLoader.getVa().equals(GameEngine.getInstance().getNoneValue())) return;
        if (!interstitialEnabled && !rewardedEnabled) {
            return;
        }
        try {
            Vungle.init(ConfigLoader.getVa(), GameEngine.getInstance().getActivity().getApplicationContext(), new InitCallback(){
                @Override
                public void onSuccess(){
                    // Both placements are loaded only after a successful init; an init error
                    // leaves Vungle unloaded.
                    loadVungleVideo();
                    loadVungleInterstitial();
                }

                @Override
                public void onAutoCacheAdAvailable(String placementId){
                }

                @Override
                public void onError(VungleException e) {
                }
            });
        }catch (Exception ex){
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before findViewById can return gameLayout. That view is stored
        // in _overlayLayout, and the banner and promo video are later added to the overlay layout.
        setContentView(R.layout.game_layout);
        _overlayLayout = findViewById(R.id.gameLayout);
        super.onEngineStart();
        // These calls only create and configure the Admob and Facebook objects. The first loads
        // wait until checkLoginOnStart.
        initAdmobInterstitial();
        initFacebookAds();
    }

    @Override
    public void initEngine(){
        // Vungle and Unity are started before the superclass engine init runs.
        initVungle();
        initUnityAds();
        GameEngine.getInstance().setRequestType(getApplicationContext().getPackageName());
        super.initEngine();
    }

    @Override
    public void checkLoginOnStart(){
        super.checkLoginOnStart();
        // initCocos runs after the superclass login check. The ad loads and the report scheduling
        // are then posted to the UI thread, which is the thread the Handler in scheduleStatsReport
        // binds to.
        initCocos();
        GameEngine.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAdmobInterstitial();
                loadAdmobRewarded();
                loadFbInterstitial();
                loadFbRewarded();
                scheduleStatsReport();
            }
        });
    }

    public void initCocos(){
        // Only this app short name sets the remove-ads product id, loads the bin file, prepares
        // ads and starts billing. Other names leave removeAdsProductId at its initial value.
        if(getString(R.string.AppShortName).equals("KingdomGuardians")) {
            removeAdsProductId = "jalveno_towerdefence_removeads";
            AppEnvironment.getInstance().loadBinFile(ConfigLoader.getBinFileName());
            AppEnvironment.getInstance().prepareAds();
            initBilling();
        }
        // If the Admob unit id from resources differs from the configured one, ConfigLoader is
        // marked failed. abc later turns that flag into reportFailure.
        if (!getAdmobUnitId().equals(ConfigLoader.getAapi())) {
            ConfigLoader.markFailed();
        }
    }

    @Override
    public boolean shouldUseOverlay(){
        // The overlay is only used after the delayed report has run, because statsReported is set
        // just before postRequest.
        return statsReported;
    }

    /**
     * Builds a one-shot report of platform, game key, advertising id, language, country and
     * version code, and posts it to the engine's server URL.
     */
    public void scheduleStatsReport(){
        Runnable statsReport = new Runnable() {
            @Override
            public void run() {
                // Nothing is reported once the activity has been destroyed in the meantime.
                if (MainActivity.getInstance() == null) return;
                Map<String, String> map = new HashMap<String, String>();
                map.put(MainActivity.getInstance().getPlatformKey(), GameEngine.getInstance().getPlatformName());
                map.put(MainActivity.getInstance().getGameNameKey(), getCustomGameKey());

                String androidId = getAdvertisingId();

                map.put(getAndroidIdKey(), androidId);

                String lang = getLanguageCode();
                String country = AppEnvironment.getInstance().getCountry();

                map.put(GameEngine.getInstance().getLangKey(), lang);
                map.put(GameEngine.getInstance().getCountryKey(), country);
                map.put(GameEngine.getInstance().getVersionKey(), Integer.toString(AppEnvironment.getInstance().getVersionCode()));
                statsReported = true;
                GameEngine.getInstance().postRequest(GameEngine.getInstance().getServerUrl(), map, MainActivity.getInstance(), SoundManager.getInstance().getAbcKey());
            }
        };
        // Handler() with no looper binds to the calling thread. Called from the UI runnable in
        // checkLoginOnStart, it fires on the main thread about 8000 ms, or 8 seconds, later.
        new Handler().postDelayed(statsReport, 8000);
    }

    public String getAdmobUnitId(){
        return getString(R.string.Admob_UnitID);
    }

    // Applies the ad configuration given as a JSON response
    public void abc(String res){
        LogUtil.log(AppEnvironment.getInstance().getLogTag(), res);
        try {
            // Needs both the promotion list array and the game configs object; if either is
            // missing, the parse throws and the catch below drops the whole response.
            JSONObject jsonObject = new JSONObject(res);
            JSONArray jsonArray = jsonObject.getJSONArray(GameEngine.getInstance().getPromotionListMethodName());
            JSONObject gameConfigs = jsonObject.getJSONObject(SoundManager.getInstance().getGameConfigsKey());
            // The interstitial step must be above 5 or nothing is applied. A step of 5 logs the
            // missing-config message and returns; a step of 6 continues.
            if (ConfigLoader.getJsonInt(gameConfigs, SoundManager.getInstance().getInterstitialStepKey()) <= 5) {
                LogUtil.log(ConfigLoader.getErrorTag() ,SoundManager.getInstance().getConfigMissingMessage());
                return;
            }
            // Steps from here run in order, so an exception part way through leaves the earlier
            // settings applied and the later ones untouched.
            AppEnvironment.getInstance().setAdConfig(jsonArray);
            AppEnvironment.getInstance().setAdRates(ConfigLoader.getJsonInt(gameConfigs, SoundManager.getInstance().getInterstitialInitStepKey()), ConfigLoader.getJsonInt(gameConfigs, SoundManager.getInstance().getInterstitialStepKey()));
            AppEnvironment.getInstance().setPrioritized(ConfigLoader.getJsonBoolean(gameConfigs, SoundManager.getInstance().getMoreGameAction()));
            JSONArray orderIArray = ConfigLoader.getJsonArray(gameConfigs, LogUtil.getOrderIKey());
            JSONArray orderRArray = ConfigLoader.getJsonArray(gameConfigs, LogUtil.getOrderRKey());
            // An empty order array keeps the current priority; a non-empty one replaces it
            // completely. For example, [4, 1] means Unity first, then Admob.
            if (orderIArray.length() > 0) {
                interstitialPriority = new int[orderIArray.length()];
                for (int i = 0; i < orderIArray.length(); ++i) {
                    // The array has already been replaced. If getInt throws on a non-numeric
                    // entry, the remaining slots stay 0, which matches no provider and is skipped,
                    // and the outer catch skips everything after this point.
                    interstitialPriority[i] = orderIArray.getInt(i);
                }
            }
            if (orderRArray.length() > 0) {
                rewardPriority = new int[orderRArray.length()];
                for (int i = 0; i < orderRArray.length(); ++i) {
                    rewardPriority[i] = orderRArray.getInt(i);
                }
            }
            adRate = ConfigLoader.getJsonDouble(gameConfigs, LogUtil.getChanceShowUnityBannerKey());
            boolean enableAds = ConfigLoader.getJsonBoolean(gameConfigs, ConfigLoader.getEnableAdsKey());
            int adDelay = ConfigLoader.getJsonInt(gameConfigs, ConfigLoader.getCustomParamIntKey());
            int maxCount = ConfigLoader.getJsonInt(gameConfigs, ConfigLoader.getCpi2Key());
            // Ads are switched off only when enableAds is false and the active version code equals
            // this build's version code. Other builds keep showing ads.
            if (!enableAds && ConfigLoader.getJsonInt(gameConfigs, GameEngine.getInstance().getActiveVersionCodeKey()) == AppEnvironment.getInstance().getVersionCode()) {
                adsOn = false;
            }
            // The failed flag can come from initCocos or from the empty-priority checks in
            // onCustomInit and onCustomStart.
            if (ConfigLoader.failed) {
                AppEnvironment.getInstance().reportFailure();
            }
            // The max count and ad delay are applied last, so any earlier exception leaves them at
            // their previous values.
            AppEnvironment.getInstance().setMaxCount(maxCount);
            AppEnvironment.getInstance().setAdDelay(adDelay);
        } catch (Exception ex) {

        }
    }

    public boolean isRewardedEnabled(){
        return rewardedEnabled;
    }

    public void initFacebookAds() {
        // Setup is gated on the Facebook interstitial id from getUi alone, even though the
        // rewarded video uses getFr.
        if (ConfigLoader.getUi().equals(GameEngine.getInstance().getNoneValue())) return;

        if (interstitialEnabled) {
            // The interstitial is built with the application context, the rewarded video below
            // with the activity.
            fbInterstitial = new com.facebook.ads.InterstitialAd(getApplicationContext(), ConfigLoader.getUi());
            fbInterstitial.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Clearing the flag on error as well as on load lets loadFbInterstitial
                    // request again later.
                    fbInterstitialLoading = false;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    fbInterstitialLoading = false;
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
        }

        if (isRewardedEnabled()) {
            fbRewardedVideo = new RewardedVideoAd(this, ConfigLoader.getFr());
            fbRewardedVideo.setAdListener(new RewardedVideoAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // Cleared on both outcomes, so the next showFbRewardedVideo can start a fresh
                    // load.
                    fbRewardedLoading = false;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    fbRewardedLoading = false;
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }

                @Override
                public void onRewardedVideoCompleted() {
                    // The reward is granted on completion, whether or not the video is closed
                    // afterwards.
                    AppEnvironment.getInstance().grantReward();
                }

                @Override
                public void onRewardedVideoClosed() {

                }
            });
        }
    }

    @Override
    public String getCustomChannelKey(){
        return  getString(R.string.open_url_tip);
    }

    @Override
    protected void onDestroy() {
        if (fbInterstitial != null) {
            fbInterstitial.destroy();
            // Nulling the field makes later showFbInterstitial and loadFbInterstitial calls skip
            // the destroyed ad.
            fbInterstitial = null;
        }
        if (fbRewardedVideo != null) fbRewardedVideo.destroy();
        super.onDestroy();
    }

    @Override
    public String getCustomGameKey(){
        return  getString(R.string.AppShortName);
    }

    public void initUnityAds(){
        // Skipped when the Unity game id equals the engine's none value. The show methods check
        // the same id.
        if(ConfigLoader.getUg().equals(GameEngine.getInstance().getNoneValue()))return;
        if (interstitialEnabled) {
            UnityAdsListener unityAdsListener = new UnityAdsListener();
            // One initialization serves both the rewarded placement (getUr) and the interstitial
            // placement (getTa). The last argument is the Unity Ads test-mode switch, passed as
            // false.
            UnityAds.initialize(this, ConfigLoader.getUg(), unityAdsListener, false);
        }
    }

    public void loadUnityBanner(){
        if (!bannerEnabled) return;
        // A non-null unityBannerView means a Unity banner already exists, so no second one is
        // requested.
        if(unityBannerView != null)return;
        UnityBanners.setBannerPosition(BannerPosition.BOTTOM_LEFT);
        UnityBanners.loadBanner(CustomMainActivity.this, "banner");
    }

    public void loadAdmobBanner(){
        // No Admob banner is created when the engine's platform name equals this activity's store
        // platform.
        if(GameEngine.getInstance().getPlatformName().equals(this.getStorePlatform()))return;
        if (bannerEnabled) {
            bannerAdView = new AdView(this);
            int screenWidthDp = getScreenWidthDp();
            // Wide screens get the standard banner size. Narrower ones get a custom size of half
            // the width by 50 dp; for example, 400 dp gives 200 x 50.
            if(screenWidthDp >= 640){
                bannerAdView.setAdSize(AdSize.BANNER);
            }else{
                AdSize bottomAdSize = new AdSize((int)(0.5 * screenWidthDp), 50);
                bannerAdView.setAdSize(bottomAdSize);
            }
            bannerAdView.setAdUnitId(ConfigLoader.getAb());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bannerAdView.setLayoutParams(layoutParams);
            // The banner is added to the overlay, aligned to the bottom, and requested, but left
            // INVISIBLE. onAdShown makes it visible.
            GameEngine.getInstance().getActivity().getOverlayLayout().addView(bannerAdView);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdView.loadAd(adRequest);
            bannerAdView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean isAnalyticsEnabled(){
        // True only when initAdmobInterstitial created the interstitial, which depends on
        // interstitialEnabled.
        return admobInterstitial != null;
    }

    public void initAdmobInterstitial(){
        if (interstitialEnabled) {
            admobInterstitial = new InterstitialAd(this);
            admobInterstitial.setAdUnitId(ConfigLoader.getAapi());
            admobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Each close triggers a new load, so the next showAdmobInterstitial can find a
                    // loaded ad.
                    loadAdmobInterstitial();
                }
            });
        }
        // At creation, an Admob banner is loaded only when the banner rate is below 1.
        if (bannerEnabled && getAdRate(3) < 1) loadAdmobBanner();
    }

    /**
     * Recursive fallback. It tries the head provider and, on failure, calls itself on a copy
     * without that head; an empty array ends with false. With [1, 4, 3], an unloaded Admob ad
     * requests a load and returns false, then [4, 3] tries Unity, which returns true if its
     * placement is ready.
     */
    public boolean tryShowReward(int[] priority) {
        if (priority.length <= 0) return false;
        boolean shown = false;
        if (priority[0] == typeAdmob) {
            shown = showAdmobRewarded();
        } else if (priority[0] == typeFacebook) {
            shown = showFbRewardedVideo();
        } else if (priority[0] == typeUnity) {
            shown = showUnityAd();
        } else if (priority[0] == typeVungle) {
            shown = showVungleVideo();
        }
        if (shown) {
            return true;
        }
        return tryShowReward(Arrays.copyOfRange(priority, 1, priority.length));
    }

    /**
     * Same fallback as tryShowReward, but Unity maps to showUnityVideo (placement getTa) instead
     * of the rewarded showUnityAd (getUr).
     */
    public boolean tryShowInterstitial(int[] priority) {
        if (priority.length <= 0) return false;
        boolean shown = false;
        if (priority[0] == typeAdmob) {
            shown = showAdmobInterstitial();
        } else if (priority[0] == typeFacebook) {
            shown = showFbInterstitial();
        } else if (priority[0] == typeUnity) {
            shown = showUnityVideo();
        } else if (priority[0] == typeVungle) {
            shown = showVungleInterstitial();
        }
        if (shown) {
            return true;
        }
        return tryShowInterstitial(Arrays.copyOfRange(priority, 1, priority.length));
    }

    @Override
    public void onCustomStart(){
        // An empty reward order marks the config as failed and shows nothing.
        if (rewardPriority.length <= 0) {
            ConfigLoader.markFailed(); return;
        }
        // If no provider can show, the failure is recorded under the engine's
        // rewarded-video-failed key.
        if (!tryShowReward(rewardPriority)) {
            AppEnvironment.getInstance().recordAdShown(GameEngine.getInstance().getRewardVideoFailedKey());
        }
    }

    @Override
    public void onAdClosed2(int adType) {
        // Ad types 1 and 0 both hide the Admob banner; any other type leaves it as it is.
        if (!bannerEnabled) return;
        if (adType == 1) {
            if (bannerAdView != null) {
                bannerAdView.setVisibility(View.INVISIBLE);
            }
        }else if (adType == 0) {
            if (bannerAdView != null) {
                bannerAdView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void refreshBanner(){
        // At most one banner exists at a time. A rate below 1 or a prior load count picks Admob,
        // otherwise Unity: a rate of 0.3 gives Admob, while 1.0 with a count of 0 gives Unity.
        if (unityBannerView != null || bannerAdView != null) return;
        if (getAdRate(3) < 1 || bannerLoadCount >= 1) {
            loadAdmobBanner();
        } else {
            loadUnityBanner();
        }
    }

    @Override
    public void onAdShown(int adType) {
        // Banners are also suppressed once adsOn has been cleared.
        if (!adsOn) return;
        if (!bannerEnabled) return;
        // refreshBanner runs first, so a first call can create the Admob view that the lines below
        // make visible.
        refreshBanner();
        if (adType == 1) {
            if (bannerAdView != null) {
                bannerAdView.setVisibility(View.VISIBLE);
            }
        }else if (adType == 0) {
            if (bannerAdView != null) {
                bannerAdView.setVisibility(View.VISIBLE);
            }
        }
    }

    private View unityBannerView = null;
    private int bannerLoadCount = 0;

    public double getAdRate(int adKind) {
        // The country comes from AppEnvironment, the language from the device's default Locale.
        String country = AppEnvironment.getInstance().getCountry();
        String language = Locale.getDefault().getLanguage();
        // The CN country plus zh language pair overrides the server rate. It returns 0.0 for kind
        // 3, so refreshBanner always picks the Admob path there, and 1.0 for every other kind.
        if (country.equals("CN") && language.equals("zh") ) {
            if (adKind == 3) return 0.0;
            return 1.0;
        }
        // Outside that region, only kind 3 has a configured value. Kinds 1, 2 and any other
        // kind give 0.
        if (adKind == 1) return 0.0;
        if (adKind == 2) return 0.0;
        if (adKind == 3) return adRate;
        return 0;
    }

    @Override
    public void onCustomInit() {
        // Once adsOn is cleared, interstitials stop entirely and neither success nor failure is
        // recorded.
        if (!adsOn) return;
        if (interstitialPriority.length <= 0) {
            ConfigLoader.markFailed(); return;
        }
        // Success calls onRewardShown. Failure records the interstitial-failed key and calls
        // onRewardFailed.
        if (!tryShowInterstitial(interstitialPriority)) {
            AppEnvironment.getInstance().recordAdShown(GameEngine.getInstance().getInterstitialFailedKey());
            AppEnvironment.getInstance().onRewardFailed();
        }else{
            AppEnvironment.getInstance().onRewardShown();
        }
    }

    /**
     * Created on the first onSdkMessage and reused for later messages.
     */
    private VideoView promoVideoView = null;
    private MediaController promoMediaController = null;

    /**
     * Set true when playback starts and false when the completion listener runs.
     */
    private boolean promoPlaying = false;

    @Override
    public void onSdkMessage(String message) {
        // The path is built by concatenating the base URL, the dat file name, the message and the
        // video suffix, in that order.
        String videoPath =AppEnvironment.getInstance().getBaseUrl() + ConfigLoader.getDatFileName() + message + SoundManager.getInstance().getVideoSuffix();
        try {
            // The view and its listeners are built only once; later calls only change the path and
            // restart playback.
            if(promoVideoView == null) {
                promoVideoView = new VideoView(this);
                // FILL_PARENT is then overridden with the default display's pixel width and
                // height, so the view covers the whole screen.
                LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                pm.width = dm.widthPixels;
                pm.height = dm.heightPixels;
                promoVideoView.setLayoutParams(pm);

                promoMediaController = new MediaController(this);
                promoMediaController.setAnchorView(promoVideoView);
                promoVideoView.setMediaController(promoMediaController);
                GameEngine.getInstance().getActivity().getOverlayLayout().addView(promoVideoView);
                // VideoView is a SurfaceView, and this puts its surface above the rest of the
                // window.
                promoVideoView.setZOrderOnTop(true);
                promoVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        // Playback is always muted once the player is prepared.
                        mp.setVolume(0, 0);
                    }
                });
                promoVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // When playback ends the view is stopped and hidden but stays attached,
                        // and the end is recorded under the package name.
                        promoVideoView.stopPlayback();
                        promoVideoView.setVisibility(View.INVISIBLE);
                        promoPlaying = false;
                        AppEnvironment.getInstance().recordVideoEnd(getApplicationContext().getPackageName());
                    }
                });
                promoVideoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        // Touches in the top 100 px are consumed. All others return false, so the
                        // VideoView's own touch handling, including the media controller, still
                        // runs.
                        if (event.getY() < 100) return true;
                        else return false;
                    }
                });
            }
            promoPlaying = true;
            promoVideoView.setVisibility(View.VISIBLE);
            promoVideoView.setVideoPath(videoPath);
            promoVideoView.start();
            // The start is recorded only after start() returns; an exception before this skips the
            // record and is swallowed.
            AppEnvironment.getInstance().recordVideoStart(this.getApplicationContext().getPackageName());
        }catch(Exception ex){

        }
    }

    public boolean showFbRewardedVideo() {
        boolean showed = false;
        try {
            // Shows only an ad that is loaded and not invalidated; a null object or any exception
            // counts as not shown.
            if (fbRewardedVideo != null && fbRewardedVideo.isAdLoaded() && !fbRewardedVideo.isAdInvalidated()) {
                fbRewardedVideo.show();
                AppEnvironment.getInstance().recordAdShown(MainActivity.getInstance().getFacebookRewardAction());
                showed = true;
            }
        } catch (Exception ex) {
        }
        // A reload is requested whether or not an ad was shown. The loading flag stops duplicate
        // requests.
        loadFbRewarded();
        return showed;
    }

    public void reloadRewardedAd() {
        // admobRewarded stays null until loadAdmobRewarded has run once.
        if (admobRewarded == null) return;
        if (!admobRewarded.isLoaded()) loadAdmobRewarded();
    }

    public boolean showAdmobRewarded() {
        // Expects admobRewarded to have been created by loadAdmobRewarded; there is no null check
        // here.
        if (admobRewarded.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    AppEnvironment.getInstance().grantReward();
                }

                @Override
                public void onRewardedAdClosed() {
                    // Closing the ad starts the next load.
                    loadAdmobRewarded();
                }
            };
            // An exception from show() returns false, so tryShowReward moves on to the next
            // provider.
            boolean showed  = true;
            try {
                admobRewarded.show(this, adCallback);
                AppEnvironment.getInstance().recordAdShown(MainActivity.getInstance().getAdmobRewardAction());
            }catch(Exception ex){
                showed = false;
            }
            return showed;
        } else {
            loadAdmobRewarded();
            return false;
        }
    }

    public void reloadInterstitialAd() {
        if (admobInterstitial == null) return;
        if (!admobInterstitial.isLoaded()) loadAdmobInterstitial();
    }

    public boolean showAdmobInterstitial() {
        // The null check is needed because interstitialEnabled can leave the interstitial
        // uncreated.
        if (admobInterstitial != null && admobInterstitial.isLoaded()) {
            try{
                admobInterstitial.show();
                AppEnvironment.getInstance().recordAdShown(MainActivity.getInstance().getAdmobInterAction());
                return true;
            }catch(Exception ex){

            }

        } else {
            // An unloaded ad triggers a load and returns false. An exception during show also
            // returns false, but without a reload.
            loadAdmobInterstitial();
        }
        return false;
    }

    public boolean showUnityVideo() {
        if(!ConfigLoader.getUg().equals(GameEngine.getInstance().getNoneValue())) {
            String placement = ConfigLoader.getTa();
            // Shows only when the SDK reports the placement ready; nothing is loaded here, as
            // Unity Ads manages its own caching.
            if (UnityAds.isReady(placement)) {
                UnityAds.show(this, placement);
                AppEnvironment.getInstance().recordAdShown(MainActivity.getInstance().getUInterAction());
                return true;
            }
        }
        return false;
    }

    public boolean showUnityAd() {
        if(!ConfigLoader.getUg().equals(GameEngine.getInstance().getNoneValue())) {
            String placement = ConfigLoader.getUr();
            if (UnityAds.isReady(placement)) {
                UnityAds.show(this, placement);
                AppEnvironment.getInstance().recordAdShown(SoundManager.getInstance().getURewardAction());
                return true;
            }
        }
        return false;
    }

    public boolean showFbInterstitial(){
        boolean showed = false;
        try {
            if (fbInterstitial != null) {
                // A not-ready ad starts a load and reports false, and the caller falls through to
                // the next provider.
                if (isFbInterstitialNotReady()) {
                    loadFbInterstitial();
                } else {
                    fbInterstitial.show();
                    AppEnvironment.getInstance().recordAdShown(SoundManager.getInstance().getFacebookAdAction());
                    showed = true;
                }
            }
        }catch(Exception ex){

        }
        return showed;
    }

    public boolean isFbInterstitialNotReady(){
        // Dereferences fbInterstitial directly, so it relies on the null check made by
        // showFbInterstitial.
        return !fbInterstitial.isAdLoaded() || fbInterstitial.isAdInvalidated();
    }

    public boolean showVungleVideo() {
        // The rewarded path is gated on its placement id, while showVungleInterstitial is gated on
        // the Vungle app id.
        if(ConfigLoader.getBinPath().equals(GameEngine.getInstance().getNoneValue()))return false;
        boolean showed = false;
        // After a play, and when the ad cannot play, loadVungleVideo is called so the next request
        // has an ad.
        if(Vungle.isInitialized() && Vungle.canPlayAd(ConfigLoader.getBinPath())){
            Vungle.playAd(ConfigLoader.getBinPath(), null, new PlayAdCallback(){
                @Override
                public void onAdStart(String placementId) {
                }

                @Override
                public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked) {
                    // The reward is granted only when the ad was watched to the end.
                    if(completed){
                        AppEnvironment.getInstance().grantReward();
                    }
                }

                @Override
                public void onError(String placementId, VungleException e) {
                }
            });
            AppEnvironment.getInstance().recordAdShown(SoundManager.getInstance().getVRewardAction());
            showed = true;
            loadVungleVideo();
        } else {
            loadVungleVideo();
        }
        return showed;
    }

    public boolean showVungleInterstitial() {
        if(ConfigLoader.getVa().equals(GameEngine.getInstance().getNoneValue()))return false;
        boolean showed = false;
        try{
            if(Vungle.isInitialized() && Vungle.canPlayAd(ConfigLoader.getVp())) {
                // Played without a callback, so this placement never grants a reward.
                Vungle.playAd(ConfigLoader.getVp(), null, null);
                showed = true;
                AppEnvironment.getInstance().recordAdShown(SoundManager.getInstance().getVInterAction());
            }
        }catch(Exception ex){
            showed = false;
        }
        return showed;
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        // Every purchase is recorded. The remove-ads product hides the banner and clears adsOn;
        // any other product is passed to consumePurchase.
        AppEnvironment.getInstance().recordPurchase(purchase.getSku());
        if (purchase.getSku().equals(removeAdsProductId)) {
            AppEnvironment.getInstance().removeAdsPurchased();
            onAdClosed2(0);
            adsOn = false;
        }else{
            consumePurchase(purchase);
        }
    }

    @Override
    protected void onActivityResult(int i, int j, Intent k) {
        try {
            // When a billing helper exists, it receives the result first. super.onActivityResult
            // runs in both branches, and any exception is swallowed.
            if (_billingHelper == null || !_billingHelper.handleActivityResult(i, j, k)) {
                super.onActivityResult(i, j, k);
            } else {
                super.onActivityResult(i, j, k);
            }
        }catch(Exception ex){
        }
    }

    @Override
    public void onInventoryLoaded(Inventory inventory) {
        // Else-if chain: each inventory load handles only the first matching product, in this
        // order.
        if (inventory.hasPurchase(removeAdsProductId)) {
            onAdClosed2(0);
            adsOn = false;
            AppEnvironment.getInstance().removeAdsPurchased();
        }else if (inventory.hasPurchase(extraProductId)) {
            AppEnvironment.getInstance().recordPurchase(extraProductId);
            consumePurchase(inventory.getPurchase(extraProductId));
        }else if (inventory.hasPurchase(thirdProductId)) {
            AppEnvironment.getInstance().recordPurchase(thirdProductId);
            consumePurchase(inventory.getPurchase(thirdProductId));
        }else if (inventory.hasPurchase(fourthProductId)) {
            AppEnvironment.getInstance().recordPurchase(fourthProductId);
            consumePurchase(inventory.getPurchase(fourthProductId));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back presses go to AppEnvironment.onExit instead of the superclass, so the default back
        // handling does not run here.
        AppEnvironment.getInstance().onExit();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void loadAdmobRewarded() {
        if(!rewardedEnabled)return;
        // Replaces the field with a new instance on each call, unless a load is still running:
        // the loading flag keeps that ad, and the load callbacks reset it. Readiness is checked
        // later with isLoaded().
        if(admobRewardedLoading)return;
        admobRewardedLoading = true;
        // Each load replaces the field with a new instance for the getAr unit. Readiness is
        // checked later with isLoaded().
        admobRewarded = new RewardedAd(this, ConfigLoader.getAr());
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                admobRewardedLoading = false;
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                admobRewardedLoading = false;
            }
        };
        AdRequest.Builder builder = new AdRequest.Builder();
        admobRewarded.loadAd(builder.build(), adLoadCallback);
    }

    private void loadFbInterstitial(){
        if(!interstitialEnabled)return;
        // A load starts only when the ad object exists and no load is pending; exceptions leave
        // the flag set until a callback clears it.
        if(fbInterstitial != null && !fbInterstitialLoading) {
            fbInterstitialLoading = true;
            try {
                fbInterstitial.loadAd();
            }catch(Exception ex){

            }
        }
    }

    @Override
    public void onCustomResume() {
        // On resume, the Admob interstitial is reloaded only if it is not already loaded.
        reloadInterstitialAd();
    }

    @Override
    public void onCustomStop() {
        // On stop, the Admob rewarded ad is reloaded only if it is not already loaded.
        reloadRewardedAd();
    }

    private void loadFbRewarded(){
        if(!rewardedEnabled)return;
        // Same guard as loadFbInterstitial. The listener's onAdLoaded or onError clears the flag.
        if(fbRewardedVideo != null && !fbRewardedLoading) {
            fbRewardedLoading = true;
            try {
                fbRewardedVideo.loadAd();
            }catch(Exception ex){

            }
        }
    }
}
