/*
 * Hosts the game as an Android activity and connects the native engine to platform services:
 * Google sign-in and leaderboards, in-app billing, advertising ID lookup, analytics, a text input
 * overlay and sound lifecycle. onCreate publishes the live instance in the static _instance field
 * and cleanupResources clears it, so static callers such as SoundManager reach the activity
 * through getInstance only between those points. Startup runs in stages: initEngine prepares
 * analytics, assets and the native side; onEngineStart sets up the game, the sound players and the
 * sign-in client; initBilling connects billing and later queries inventory. Lifecycle callbacks
 * pause and resume the GL view, SoundManager and the AppEnvironment session. The many small
 * getters return default keys, actions and flags that a subclass can override.
 */
package com.jalveno.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;
import com.jalveno.engine.util.BillingHelper;
import com.jalveno.engine.util.BillingResult;
import com.jalveno.engine.util.Inventory;
import com.jalveno.engine.util.Purchase;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends Activity {
	
	/**
	 * Loads the 'Cocos' native library
	 */
	static {
		// The native method sa is bound from this library, so it is loaded in the static
		// initializer, before any instance can call it.
		System.loadLibrary("Cocos");
	}

	/**
	 * Shared handler instance
	 */
	
	public static Handler handler = new Handler()
	{
        @Override 
        public void handleMessage(Message msg){
            super.handleMessage(msg);
        }
    };
    
	/**
	 * Main activity instance
	 */
	public static MainActivity _instance = null;
	
	/**
	 * Used to keep a reference to the OpenGL view
	 */
	public GameSurfaceView _glView = null;
	
	public String lastMessage = "";
	
	/**
	 * Filled asynchronously by AdvertisingIdTask. It stays empty when Play services are missing,
	 * ad tracking is limited, the lookup fails, or initEngine skips the lookup.
	 */
	public String googleAdvertiseId = "";
	
	public boolean _started = false;
	
	/**
	 * Only enableTouch sets this, and nothing in this class sets it back to false.
	 */
	public boolean _touchEnabled = false;
	
	 /** The GoogleSignInClient instance for communication with Google Play Services and Google Play Games services. */
	 public GoogleSignInClient _signInClient;

	/**
	 * Created by initBilling, disposed and nulled in onDestroy. launchPurchase, consumePurchase
	 * and the purchase and consume listeners return early while it is null.
	 */
	public BillingHelper _billingHelper = null;
	
	public GameSurfaceView getGlView()
	{
		return _glView;
	}		
	
	public static MainActivity getInstance(){
		return _instance;
	}
	
	private AssetManager _assetManager;
	
	/**
	 * Only sign-in results are acted on. A failed or cancelled sign-in triggers nothing, and
	 * leaderboard results pass through untouched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == RC_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

			if (result.isSuccess()) {
				onSignInResult(result.getSignInAccount(), intent);
			}
		}
	}
	
	/**
	 * Written by signIn together with _pendingScore and read by onSignInResult to choose the
	 * follow-up.
	 */
	private boolean _showLeaderboardAfterSignIn = false;

	/**
	 * Runs the advertising ID lookup on a background thread, because
	 * AdvertisingIdClient.getAdvertisingIdInfo blocks. The String argument passed to execute is
	 * not read.
	 */
	private class AdvertisingIdTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			String ret = "";

			if (GoogleApiAvailability.getInstance()
					.isGooglePlayServicesAvailable(MainActivity.this.getApplicationContext()) == ConnectionResult.SUCCESS) {
				AdvertisingIdClient.Info adInfo = null;

				// If the lookup throws, adInfo stays null, so the getId call below throws inside
				// its own try and ret stays empty.
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.this.getApplicationContext());

					// With limited ad tracking the result is empty rather than the ID.
					if (adInfo.isLimitAdTrackingEnabled())
						return "";
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					ret = adInfo.getId();
				}catch (Exception e) {
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String ret) {
			// Runs on the UI thread, on the activity that started the lookup, even if it has been
			// destroyed since. Until it runs, getAdvertisingId returns the initial "".
			MainActivity.this.googleAdvertiseId = ret;
		}
	}

	public String getAdvertisingId()
	{
		return googleAdvertiseId;
	}

	/**
	 * Submits a score to the leaderboard.
	 */
	public void submitScore(int score) {
		try{
			LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this));

			leaderboardsClient.submitScore(getLeaderboardId(), score);
		}catch(Exception e){}
	}
	ArrayList<Runnable> _pendingTasks = new ArrayList<Runnable>();
	/**
	 * Runs the queued tasks in insertion order, then clears the queue. The size is re-read on each
	 * pass, so a task that appends another makes that one run in the same drain, before the clear.
	 */
	public void runPendingTasks(){
		for(int i = 0; i < _pendingTasks.size(); i++){
			_pendingTasks.get(i).run();
		}
		_pendingTasks.clear();
	}
	
	/**
	 * The leaderboard intent is fetched asynchronously. The success listener checks isFinishing so
	 * the screen is not launched over a closing activity. The task has no failure listener, so a
	 * failed fetch does nothing.
	 */
	public void showLeaderboard(){
		LeaderboardsClient leaderboardsClient = Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this));

		leaderboardsClient.getLeaderboardIntent(getLeaderboardId())
				.addOnSuccessListener(new OnSuccessListener<Intent>() {
					@Override
					public void onSuccess(Intent intent) {

						if (!isFinishing()){
							try {
								startActivityForResult(intent, RC_LEADERBOARD_UI);
							} catch (Exception e) {
							}
						}
					}
				});
	}
	
	 /**
	  * Google sign-in request code.
	  */
	 private static final int RC_SIGN_IN = 9001;
	 /**
	  * Request code of the leaderboard screen; onActivityResult does nothing for it.
	  */
	 private static final int RC_LEADERBOARD_UI = 9004;
	/**
	 * -1 means no score to submit. signIn stores whatever score it is given, so callers pass -1
	 * for none.
	 */
	private int _pendingScore = -1;
	 
	 /**
	  * Called whenever sign-in is successful.
	  *
	  * @param googleSignInAccount A representation of a Google account holding the currently signed-in
	  *     player.
	  */
	 public void onSignInResult(GoogleSignInAccount googleSignInAccount, final Intent data) {
		 
		 // Showing the leaderboard takes priority: signIn(true, 500) shows the leaderboard and
		 // leaves 500 unsubmitted. The methods called here read the last signed-in account from
		 // GoogleSignIn rather than the account parameter.
		 if(_showLeaderboardAfterSignIn){
			 this.showLeaderboard();
		 }else{
			 if(_pendingScore != -1){
				 submitScore(_pendingScore);
			 }
		 }
	 }
	 
	 /**
	  * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the named package.
	  */
	 public int checkPackagePermission(String permission, String packageName)
	 {
		 return getPackageManager().checkPermission(permission, packageName);
     }
	 
	 /**
	  * Has no effect before onEngineStart has created _signInClient, or when Play services are
	  * unavailable. In those cases the flag and score from any earlier call stay as they were.
	  * Exceptions are swallowed.
	  */
	 public void signIn(boolean showLeaderboard, int score) {
		 
		 if(_signInClient == null){
			 return;
		 }
		 
		 try {

			 int googleAvailable = GoogleApiAvailability.getInstance()
					 .isGooglePlayServicesAvailable(getInstance().getApplicationContext());
			 if (googleAvailable == ConnectionResult.SUCCESS) {
				 Intent intent = this._signInClient.getSignInIntent();
				 _showLeaderboardAfterSignIn = showLeaderboard;
				 _pendingScore = score;
				 startActivityForResult(intent, RC_SIGN_IN);
			 }
		 }catch(Exception e ){
			 
		 }
	 }	 
	 
	 /**
	  * True only when Play services are available and GoogleSignIn has a cached account.
	  */
	 public boolean isSignedIn(){
		 int googleAvailable = GoogleApiAvailability.getInstance()
				 .isGooglePlayServicesAvailable(getInstance().getApplicationContext());
		 if (googleAvailable == ConnectionResult.SUCCESS) {
			 return GoogleSignIn.getLastSignedInAccount(this) != null;
		 }
		 
		 return false;
	 }
	
	/**
	 * Joins four engine values with the AppEnvironment separator. Values 1, 2, 3 and 4 with
	 * separator S give 1S2S3S4.
	 */
	public String getDeviceCode(){
		return Integer.toString(GameEngine.getInstance().getConstant52()) + AppEnvironment.getInstance().getSeparator() +
		Integer.toString(GameEngine.getInstance().getConstant194()) + AppEnvironment.getInstance().getSeparator() +
		Integer.toString(GameEngine.getInstance().getConstant208()) + AppEnvironment.getInstance().getSeparator() +
		Integer.toString(GameEngine.getInstance().getConstant23());
	}
	/**
	 * Created on the first showInputField call and reused afterwards. It is hidden rather than
	 * removed.
	 */
	private EditText _inputField = null;
	
	public void hideInputField(){
		if(_inputField != null){
			_inputField.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * The first call builds a single-line field aligned to the top of the overlay layout, so
	 * getOverlayLayout must be non-null by then. Later calls only make it visible again, and every
	 * call replaces its text with the placeholder.
	 */
	public void showInputField(String placeHolderContent){
		
		if(_inputField == null){
		
			_inputField = new EditText(this);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			_inputField.setLayoutParams(params);
			_inputField.setWidth(3000);
			_inputField.setMaxLines(1);
			
			MainActivity.getInstance().getOverlayLayout().addView(_inputField);
		}else{
			
			_inputField.setVisibility(View.VISIBLE);
		}
		_inputField.setCursorVisible(true);
		_inputField.bringToFront();
		_inputField.setText(placeHolderContent);
		// Focus and caret placement are posted 50 ms later on the view's queue rather than done at
		// once. The caret goes after the placeholder text, so typing appends to it.
		_inputField.postDelayed(new Runnable( ) {
		    public void run( ) {
		    	_inputField.requestFocus();
		    	 _inputField.setSelection(_inputField.getText().length());
		    }
		}, 50);
		
        // Each call installs a new listener in place of the old one. On Done the text goes to
        // AppEnvironment and the field hides. Returning false leaves the action unconsumed.
        _inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_DONE) {
					AppEnvironment.getInstance().onInputSubmitted(_inputField.getText().toString());
		    		_inputField.setVisibility(View.INVISIBLE);
		    		return false;
				}
				return false;
			}
		});
	}

	/**
	 * Debug logging is always on. After a successful setup, the inventory query is posted 16000 ms
	 * later on a Handler bound to the calling thread's looper, so this must be called on a thread
	 * with a Looper. A failed setup schedules nothing.
	 */
	public void initBilling() {

		_billingHelper = new BillingHelper(this, getDefaultLoginHint());

		_billingHelper.setDebugLogging(true);
		_billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(BillingResult result) {
				if (result.isSuccess()) {
					
					Runnable r = new Runnable() {
						public void run() {
							try {
								_billingHelper.queryInventoryAsync(_inventoryListener);
							} catch (Exception e) {
							}
						}
					};
					new Handler().postDelayed(r, 16000);
				}
			}
		});	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Publishing the instance first lets GameEngine and the static callers reach this
		// activity. No content view is set here.
		_instance = this;
		GameEngine.getInstance().setActivity(_instance);
	}

	/**
	 * Ignored before initBilling. It passes request code 101 and an empty payload, and the result
	 * goes to _purchaseFinishedListener.
	 */
	public void launchPurchase(String sku){
		
		if(_billingHelper == null){
			return;
		}
		
		try{
			_billingHelper.launchPurchaseFlow(this, sku, 101, _purchaseFinishedListener, "");
		}catch(Exception e){}
	}
 
	/**
	 * Initializes analytics with ConfigLoader's key and the game name key, then registers the
	 * analytics device ID as the account.
	 */
	public void initTalkingData(){
		TalkingDataGA.init(this, ConfigLoader.getTa(), GameEngine.getInstance().getGameNameKey()); 

		setTalkingDataAccount();
	}
	
	public void setTalkingDataAccount(){
		TDGAAccount.setAccount(TalkingDataGA.getDeviceId(this)); 
	}
	
	/**
	 * Divides the pixel width by the density and truncates. For example, 1080 px at density 2.625
	 * gives 411.
	 */
	public int getScreenWidthDp(){
		  
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();     
		DisplayMetrics metrics = new DisplayMetrics();    
		display.getMetrics(metrics);     
		int mWidthPixels = metrics.widthPixels;    
		float scaleDensity=metrics.density;     
		return (int) (mWidthPixels/scaleDensity);
	}
	
	/**
	 * Calls Activity.onBackPressed directly, which finishes the activity by default and bypasses
	 * any override of onBackPressed.
	 */
	public void callSuperBackPressed(){
		super.onBackPressed();
	}
	
	/**
	 * Returns the lowercased language of the default locale. Only zh combined with the
	 * AppEnvironment tag zh_TW is changed, so zh with tag zh_CN stays zh.
	 */
	public String getLanguageCode(){
		String lang = Locale.getDefault().getLanguage();
		
		// Traditional Chinese (zh_TW) is reported as "tw".
		if(lang.equals("zh") && AppEnvironment.getInstance().getLocaleTag().equals("zh_TW")){
			lang = "tw";
		}
		return lang.toLowerCase();
	}
	
	/**
	 * Calls onPlatformMatched only when the engine's game name key equals getStorePlatform; both
	 * hooks are defaults that a subclass may override.
	 */
	public void checkLoginOnStart(){
		if(GameEngine.getInstance().getGameNameKey().equals(getStorePlatform())){
			onPlatformMatched();
		}
	}
	
	public void onPlatformMatched(){
	}
	
	/**
	 * Order: analytics first, then the native sa call with the asset manager, base path, language
	 * code and package name, then the icons directory, the advertising ID lookup, asset
	 * preparation and registration of the play action.
	 */
	public void initEngine(){
		
		initTalkingData();

		_assetManager = getAssetManager();
		
		sa(_assetManager, AppEnvironment.getInstance().getBasePath(), getLanguageCode(), getApplicationContext().getPackageName());
		AppEnvironment.getInstance().prepareDirectory("icons");
		
		try{
			// This braceless if guards only the execute statement below it, and errors from
			// starting the task are swallowed.
			if(AppEnvironment.getInstance().getStoreCode() != 23)
			
			new MainActivity.AdvertisingIdTask().execute(new String[0]);
		}catch(Exception e){}
		
		AppEnvironment.getInstance().prepareAssets();
		
		AppEnvironment.getInstance().registerAction(getPlayGameAction());
	}
	
	/**
	 * Sets up the game, the sound players and the sign-in client. The overlay layout must be in
	 * place first.
	 */
	public void onEngineStart(){
		// _signInClient is created last, so signIn returns without effect until this method has
		// run.
		setupGame();
		SoundManager.getInstance().initPlayers();
		_signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
	}
	
	public void setupGame(){
		// Native components are set up before the configuration is loaded.
		initNativeComponents();
		ConfigLoader.load();
	}
	
	private void initNativeComponents(){
		GameUtils.init();
		AudioEngine.init();
		GL2JNILib.createView();
		// Makes the hardware volume keys adjust the music stream, which the sound players and pool
		// use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		enableHardwareAcceleration();
	}
	
	private void enableHardwareAcceleration(){
		if(Build.VERSION.SDK_INT >= 11){
			// -1 marks a failed lookup, and then the window flags stay unchanged. The same happens
			// below SDK 11.
			int flag = -1;
			try{
				// Looked up by reflection so older SDKs without the field still work
				flag = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED").getInt(null);
			}catch(Exception e){}
			if(flag != -1){
				getWindow().setFlags(flag, flag);
			}
		}
	}
	
	public String getAppPackageName(){
		return getApplicationContext().getPackageName();
	}
	
	public CustomRelativeLayout getOverlayLayout(){
		return _overlayLayout;
	}

	/**
	 * Always false here, so SoundManager.resumeAll never skips on this check unless a subclass
	 * overrides it.
	 */
	public boolean isGamePaused(){
		return false;
	}
	
	@Override
	public void onStart() {
		
		// The session resumes only once the GL view exists, and before super.onStart.
		if(this._glView != null){
			AppEnvironment.getInstance().resumeSession();
		}
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Resumes the GL view first, then every busy or looping sound player.
		resumeGlView();
		
		SoundManager.getInstance().resumeAll();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
		
		if(_glView != null){
        	
			// Regaining focus resumes the GL view, as onResume does; losing focus does nothing
			// here.
			if(hasFocus){
				resumeGlView();
			}
	    }
	}
	
	void enableTouch(){
		_touchEnabled = true;
	}
	
	boolean isTouchEnabled(){
		return _touchEnabled;
	}
	
	private void resumeGlView(){
		if(this._glView != null){
			
			_glView.onResume();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onPause() {
		
		// Sounds and the GL view pause only when the view exists. Each step has its own try, so a
		// failure in one does not skip the other or super.onPause.
		if(_glView != null){
	        try{
	        	SoundManager.getInstance().pauseAll();
	        }catch(Exception e){}
	        try{
	        	
				_glView.onPause();
	        }catch(Exception e){}
		}
		super.onPause();
    }
	
    @Override
    public void onStop() {
	    // The error is swallowed so super.onStop is always reached, which Android requires.
	    try{
	    	
	    	AppEnvironment.getInstance().pauseSession();
	    }catch(Exception e){}
	    
	    super.onStop();
	}
 
    @Override
    protected void onDestroy() {
    	
		// Resources are released before super.onDestroy and before billing disposal and the
		// AppEnvironment shutdown that follow.
		cleanupResources();
		super.onDestroy();
		
		if(_billingHelper != null) 
		try {
			_billingHelper.dispose();
		}catch(Exception e){}
		
		_billingHelper = null;
		
		try{
			AppEnvironment.getInstance().shutdown();
		}catch(Exception e){}
    }
    
    public AssetManager getAssetManager(){
    	
    	return this.getAssets();
    }
    
	private void cleanupResources()
	{
		// Unload preloaded sounds
		try{
	    // SoundManager.releaseAll reaches the GL view through getInstance, so it has to run before
	    // _instance is nulled below.
	    SoundManager.getInstance().releaseAll();
		}catch(Exception e){}
		try{
	    com.jalveno.engine.GameUtils.purge();
		}catch(Exception e){}
	    
	    // Release view
	    _instance = null;
	    this._glView = null;
	    
	    this._overlayLayout = null;
	    
	    try{
	    	
		    // Empties the first child of the window's decor view and drops its drawing cache. Any
		    // failure is swallowed.
		    ViewGroup viewGroup = (ViewGroup) (((ViewGroup) getWindow().getDecorView()).getChildAt(0));
		    viewGroup.destroyDrawingCache();
		    viewGroup.removeAllViews();
	    }catch(Exception e){}
	    
	    // Only a hint to the runtime to collect garbage.
	    System.gc();
	}

    /**
     * Null until assigned; showInputField adds its field to this layout.
     */
    public CustomRelativeLayout _overlayLayout = null;
    
    
    BillingHelper.ConsumeFinishedListener mConsumeFinishedListener = new BillingHelper.ConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
        	if(_billingHelper == null){
        		return;
        	}
        	result.isSuccess();
        }
    };
    
    /**
     * Any result that is not a failure hands the inventory to onInventoryLoaded, which does
     * nothing in this class.
     */
    BillingHelper.QueryInventoryFinishedListener _inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
        	if(!result.isFailure()){
        		onInventoryLoaded(inventory);
        	}
        }
    };
    
    BillingHelper.PurchaseFinishedListener _purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        // Ignored after disposal, on failure, or when shouldConsumePurchase declines; otherwise
        // onPurchaseCompleted runs. The purchase is not consumed here; that takes a separate
        // consumePurchase call.
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        	if(_billingHelper == null){
        		return;
        	}
        	if(result.isFailure()){
        		return;
        	}
        	if(!shouldConsumePurchase(purchase)){
        		return;
        	}
        	onPurchaseCompleted(purchase);
        }
    };
    
    /**
     * Asynchronous; the result goes to mConsumeFinishedListener, and errors starting the consume
     * are swallowed.
     */
    public void consumePurchase(Purchase purchase){
    	
    	if(_billingHelper == null){
    		return;
    	}
    	
		try {
			_billingHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}catch(Exception e){}
    }
    
    private static native void sa(AssetManager assetManager, String basePath, String languageCode, String packageName);

    /**
     * The methods from here on return fixed defaults. A subclass changes behaviour by overriding
     * them.
     */
    public String getLoginPath(){
    	return "/login";
    }
    
    public String getCustomGameKey(){
    	return "should override in " + "Custom" + "MainActivity";
    }
    
    public String getCustomChannelKey(){
    	return "should override in " + "Custom" + "MainActivity";
    }
    
    /**
     * False here, so SoundManager.initPlayers skips loadSounds and every sound is streamed through
     * a MediaPlayer.
     */
    public boolean isCustomFeatureEnabled(){
    	return false;
    }
    
    public void onCustomInit(){
    	return;
    }
    
    public boolean isCustomMode(){
    	return false;
    }
    
    public void onCustomStart(){
    	
    	return;
    }
    
    public void onCustomStop(){
    	
    	return;
    }
    
    public void onCustomResume(){
    	
    	return;
    }

    public void onInventoryLoaded(Inventory inventory){
    	return;
    }
    
    public void onPurchaseCompleted(Purchase purchase){
    	return;
    }
    
    public String getPlatformKey(){
    	return "platform";
    }
    
    public String getGameNameKey(){
    	return "gameName";
    }
    
    public String getAndroidIdKey(){
    	return "AndroidID";
    }
    
    
    /**
     * Registered with AppEnvironment at the end of initEngine.
     */
    public String getPlayGameAction(){
    	return "PlayGame";
    }
    
    public String getAdmobInterAction(){
    	return "ShowAdmobInter";
    }
    
    public String getAdmobRewardAction(){
    	return "ShowAdmobRewardAD";
    }
    
    public String getFacebookRewardAction(){
    	return "ShowFacebookRewardAD";
    }
    
    public int getServerPort(){ 
    	return 9092;
    }
    
    /**
     * Used by submitScore and showLeaderboard.
     */
    public String getLeaderboardId(){
    	return "";
    }
    
    public boolean shouldUseOverlay(){
    	return false;
    }
    
    /**
     * Passed to the BillingHelper constructor in initBilling.
     */
    public String getDefaultLoginHint(){
    	return "";
    }
     
    public String getUInterAction(){
    	return "ShowUInter";
    }
    
    /**
     * Both policies return true here, so in SoundManager any sound is silenced whenever muted or
     * effectsEnabled is set.
     */
    public boolean isSoundMutedFor(int soundId) {
		return true;
	}
	
    public boolean isSoundBlockedFor(int soundId){
		return true;
	}
    
    /**
     * Compared with the engine's game name key in checkLoginOnStart.
     */
    public String getStorePlatform(){
    	return "amazon";
    }
    
    public void onSdkMessage(String data){
   		
   	}
    
    public boolean isAnalyticsEnabled(){
    	return true;
    }
    
    /**
     * True here, so every successful purchase reaches onPurchaseCompleted.
     */
    boolean shouldConsumePurchase(Purchase purchase)
    {
    	return true;
    }
    
    public void onAdShown(int adPosition)
    {
    }
    
    public void onAdClosed2(int adPosition)
    {
    }
}
