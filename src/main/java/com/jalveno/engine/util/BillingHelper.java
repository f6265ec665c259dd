/*
 * Drives in-app purchases through the store's billing service. startSetup binds the service and
 * checks in-app support; afterwards queryInventoryAsync, launchPurchaseFlow and consumeAsync go
 * through requireService, which throws until setup has succeeded and again after dispose. Queries
 * and consumes run on their own threads, while buy-screen results come back through the activity
 * and handleActivityResult, matched on the stored request code and listener. Every store answer is
 * checked for a bundle, a response code and its required fields before use, and the volatile flags
 * let worker threads see a dispose or a disconnect.
 */
package com.jalveno.engine.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

/**
 * Client of the Play Store's in-app billing service (billing API v3, "inapp" items).
 *
 * Every purchase the store reports, from an inventory query or from the buy screen, is checked
 * against the app's public key (SHA1withRSA over the purchase data) before it reaches the app; one
 * that does not check out is dropped. Listeners are called on the main thread. The inner steps
 * throw EngineException; the public methods turn it into a failed BillingResult for the listener.
 */
public class BillingHelper {
	// Response codes of the store (billing API v3)
	public static final int RESPONSE_OK = 0;
	/**
	 * Code 3 is also what the helper reports when the billing service cannot be bound at all.
	 */
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;

	// Response codes of the helper itself
	public static final int HELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * These negative helper codes stay apart from the store's own codes, which are non-negative,
	 * since listeners receive both kinds in the same BillingResult.
	 */
	public static final int HELPER_BAD_RESPONSE = -1002;
	public static final int HELPER_VERIFICATION_FAILED = -1003;
	public static final int HELPER_SEND_INTENT_FAILED = -1004;
	public static final int HELPER_USER_CANCELLED = -1005;
	public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int HELPER_MISSING_TOKEN = -1007;
	/**
	 * HELPER_NOT_READY comes from requireService before setup or after dispose, and from a second
	 * startSetup call.
	 */
	public static final int HELPER_NOT_READY = -1008;

	/**
	 * Passed in every service call; isBillingSupported checks that this version supports "inapp"
	 * items.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	// Bundle and extra keys of the billing protocol
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String BUY_INTENT = "BUY_INTENT";
	static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Non-empty in a getPurchases answer while more owned items remain; queryPurchases passes it
	 * back to fetch the next page.
	 */
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private static final String TAG = "BillingHelper";

	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface ConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	private final Context mContext;
	private final String mPublicKeyBase64;
	/**
	 * Main-looper handler, so listeners run on the UI thread whichever thread finishes the work.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;

	/**
	 * Volatile because worker threads and posted runnables read these flags written on other
	 * threads; once mDisposed is true, no later delivery runs.
	 */
	private volatile boolean mDisposed = false;
	private volatile boolean mSetupDone = false;
	/**
	 * Set once and never cleared, even when binding fails, so one helper can be set up only once;
	 * retrying needs a new helper.
	 */
	private boolean mSetupStarted = false;
	/**
	 * Set only after isBillingSupported answers OK; cleared on disconnect and on dispose.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/** The purchase flow waiting for its activity result, if any. */
	private int mRequestCode;
	/**
	 * Null means no flow is pending; handleActivityResult ignores results until launchPurchaseFlow
	 * sets this together with mRequestCode.
	 */
	private PurchaseFinishedListener mPurchaseListener;

	/**
	 * @param base64PublicKey the app's X.509 RSA public key, base64, against which every
	 *        purchase's signature is verified.
	 */
	public BillingHelper(Context ctx, String base64PublicKey) {
		// Uses the application context when there is one, so the binding is not tied to an
		// activity's lifetime; the given context is the fallback when getApplicationContext
		// returns null.
		Context app = ctx.getApplicationContext();
		mContext = app != null ? app : ctx;
		mPublicKeyBase64 = base64PublicKey;
	}

	public void setDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the store's billing service and checks that it supports in-app items; the listener
	 * gets the outcome.
	 */
	public void startSetup(final SetupFinishedListener listener) {
		// A second call, or one after dispose, fails through the listener instead of binding
		// another connection.
		if (mDisposed || mSetupStarted) {
			deliver(() -> listener.onSetupFinished(new BillingResult(HELPER_NOT_READY, "Billing setup was already started.")));
			return;
		}
		mSetupStarted = true;
		final String packageName = mContext.getPackageName();
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is dropped without calling the listener.
				if (mDisposed) return;
				logDebug("Billing service connected.");
				BillingResult result;
				try {
					IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
					if (service == null) throw new EngineException(HELPER_BAD_RESPONSE, "No billing service interface.");
					int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					// The store's own non-zero code, such as 3 for billing unavailable, reaches
					// the listener as it is.
					if (response != RESPONSE_OK) throw new EngineException(response, "In-app billing v3 is not supported.");
					// The service is stored before mSetupDone turns true; requireService needs
					// both.
					mService = service;
					mSetupDone = true;
					result = new BillingResult(RESPONSE_OK, "Setup successful.");
				} catch (EngineException e) {
					result = e.getError();
				} catch (RemoteException e) {
					result = new BillingResult(HELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
				}
				logDebug("Setup finished: " + result);
				// Called straight from the connection callback, which the platform delivers on the
				// main thread, and called again each time the service reconnects.
				listener.onSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Until onServiceConnected runs again, every call fails with HELPER_NOT_READY.
				mService = null;
				mSetupDone = false;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, so only the store package's service can
		// be bound.
		intent.setPackage("com.android.vending");
		boolean bound;
		try {
			// bindService returns false when no service is found; the connection is then dropped
			// so dispose does not try to unbind it.
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			logError("Not allowed to bind the billing service: " + e);
			bound = false;
		}
		if (!bound) {
			mServiceConn = null;
			logDebug("Billing service unavailable.");
			deliver(() -> listener.onSetupFinished(new BillingResult(RESPONSE_BILLING_UNAVAILABLE,
					"Billing service unavailable on device.")));
		}
	}

	/**
	 * Unbinds the billing service and forgets every listener; nothing is reported after this.
	 */
	public void dispose() {
		logDebug("Disposing.");
		// Set first so that callbacks already posted to the main thread, or still running on
		// workers, skip their listeners.
		mDisposed = true;
		mSetupDone = false;
		if (mServiceConn != null) {
			try {
				// unbindService throws IllegalArgumentException for a connection that is not
				// bound; that is logged and ignored.
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				logDebug("Billing service was not bound: " + e);
			}
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Asks the store what the user owns, on a worker thread. Only verified purchases go into the
	 * inventory. The listener gets a null inventory on failure.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(() -> {
			BillingResult result = new BillingResult(RESPONSE_OK, "Inventory refresh successful.");
			Inventory inventory = new Inventory();
			try {
				// Before setup, requireService throws HELPER_NOT_READY, which reaches the listener
				// as a failed result with a null inventory.
				queryPurchases(requireService(), inventory);
			} catch (EngineException e) {
				result = e.getError();
				inventory = null;
			}
			final BillingResult r = result;
			final Inventory inv = inventory;
			logDebug("Inventory query finished: " + r);
			// Goes through postToMain, so nothing reaches the listener after dispose.
			postToMain(() -> listener.onQueryInventoryFinished(r, inv));
		}, "billing-query").start();
	}

	/**
	 * Opens the store's buy screen for an sku. The result comes back through the activity's
	 * onActivityResult, which must hand it to handleActivityResult. A new flow replaces one still
	 * pending.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			PurchaseFinishedListener listener, String extraData) {
		try {
			PendingIntent buyIntent = getBuyIntent(requireService(), sku, extraData);
			logDebug("Launching buy screen for " + sku + ", request code " + requestCode);
			// The pending flow is recorded only once the buy intent is in hand, so a failure above
			// leaves a different pending listener as it was.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The empty fill-in intent and zero flags add nothing to the store's intent; the
			// result returns to the activity under requestCode.
			act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (EngineException e) {
			// finishPurchase delivers at once on the main thread, so the listener may run before
			// launchPurchaseFlow returns.
			finishPurchase(listener, e.getError(), null);
		} catch (IntentSender.SendIntentException e) {
			finishPurchase(listener, new BillingResult(HELPER_SEND_INTENT_FAILED, "Failed to send the buy intent."), null);
		}
	}

	/**
	 * Handles the buy screen's result. Returns false if it belongs to no pending purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		PurchaseFinishedListener listener = mPurchaseListener;
		// A result with a foreign or stale request code returns false so the activity can handle
		// it itself.
		if (listener == null || requestCode != mRequestCode) return false;
		// Cleared before the result is built, so a second result for the same code returns false.
		mPurchaseListener = null;

		BillingResult result;
		Purchase purchase = null;
		// A missing RESPONSE_CODE extra counts as OK. The checks below run in order, so a null
		// intent wins over the result code and a cancel wins over the store's code:
		// RESULT_CANCELED with response 7 still gives HELPER_USER_CANCELLED.
		int response = data == null ? RESPONSE_OK : data.getIntExtra(RESPONSE_CODE, RESPONSE_OK);
		if (data == null) {
			result = new BillingResult(HELPER_BAD_RESPONSE, "Null data in the purchase result.");
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new BillingResult(HELPER_USER_CANCELLED, "Purchase canceled.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result code " + resultCode);
		} else if (response != RESPONSE_OK) {
			result = new BillingResult(response, "Problem purchasing the item.");
		} else {
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
			try {
				// A purchase that fails verification gives HELPER_VERIFICATION_FAILED and purchase
				// stays null, so the listener never receives an unverified purchase.
				purchase = verifiedPurchase(purchaseData, signature);
				result = new BillingResult(RESPONSE_OK, "Purchase successful.");
			} catch (EngineException e) {
				result = e.getError();
			}
		}
		finishPurchase(listener, result, purchase);
		return true;
	}

	/**
	 * Consumes a purchase on a worker thread, so that its sku can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
		new Thread(() -> {
			BillingResult result;
			try {
				// consume rejects a null purchase or an empty token before any store call.
				consume(requireService(), purchase);
				result = new BillingResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku());
			} catch (EngineException e) {
				result = e.getError();
			}
			final BillingResult r = result;
			logDebug("Consume finished: " + r);
			postToMain(() -> listener.onConsumeFinished(purchase, r));
		}, "billing-consume").start();
	}

	// ---- inner steps ----

	private IInAppBillingService requireService() throws EngineException {
		IInAppBillingService service = mService;
		// Read once into a local, so a disconnect between the check and the return cannot hand
		// back null.
		if (mDisposed || !mSetupDone || service == null) {
			throw new EngineException(HELPER_NOT_READY, "Billing is not set up.");
		}
		return service;
	}

	/** Puts every owned purchase that passes verification into the inventory. */
	private void queryPurchases(IInAppBillingService service, Inventory inventory) throws EngineException {
		String continuationToken = null;
		// Pages until the store stops sending a continuation token; a null token and an empty one
		// both end the loop.
		do {
			Bundle owned;
			try {
				owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			} catch (RemoteException e) {
				throw new EngineException(HELPER_REMOTE_EXCEPTION, "Remote exception while querying purchases.", e);
			}
			if (owned == null) throw new EngineException(HELPER_BAD_RESPONSE, "No answer to the purchases query.");
			int response = owned.getInt(RESPONSE_CODE, RESPONSE_OK);
			if (response != RESPONSE_OK) throw new EngineException(response, "Error querying owned items.");

			ArrayList<String> skus = owned.getStringArrayList(INAPP_PURCHASE_ITEM_LIST);
			ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			// skus only feeds log messages, so its length may differ; the data and signature lists
			// must pair up index by index.
			if (skus == null || dataList == null || signatures == null
					|| dataList.size() != signatures.size()) {
				throw new EngineException(HELPER_BAD_RESPONSE, "Purchases answer lacks the required lists.");
			}
			// A bad item is logged and skipped instead of failing the whole query: with three
			// items where the second fails verification, the inventory holds the first and the
			// third.
			for (int i = 0; i < dataList.size(); i++) {
				try {
					Purchase purchase = verifiedPurchase(dataList.get(i), signatures.get(i));
					logDebug("Owned: " + purchase.getSku());
					inventory.addPurchase(purchase);
				} catch (EngineException e) {
					// Falls back to the index when the sku list is shorter, so the log line itself
					// never throws.
					logError("Owned item " + (i < skus.size() ? skus.get(i) : "#" + i) + " left out: " + e.getMessage());
				}
			}
			continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continuationToken != null && !continuationToken.isEmpty());
	}

	private PendingIntent getBuyIntent(IInAppBillingService service, String sku, String extraData) throws EngineException {
		Bundle bundle;
		try {
			bundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		} catch (RemoteException e) {
			throw new EngineException(HELPER_REMOTE_EXCEPTION, "Remote exception while asking to buy " + sku, e);
		}
		if (bundle == null) throw new EngineException(HELPER_BAD_RESPONSE, "No answer to the buy request.");
		int response = bundle.getInt(RESPONSE_CODE, RESPONSE_OK);
		if (response != RESPONSE_OK) throw new EngineException(response, "Unable to buy " + sku);
		// The single-argument getParcelable is deprecated on newer platforms; the suppression
		// covers only this declaration.
		@SuppressWarnings("deprecation")
		PendingIntent buyIntent = bundle.getParcelable(BUY_INTENT);
		if (buyIntent == null) throw new EngineException(HELPER_BAD_RESPONSE, "No buy intent for " + sku);
		return buyIntent;
	}

	private void consume(IInAppBillingService service, Purchase purchase) throws EngineException {
		// Checked here so the store is never called with an empty token.
		if (purchase == null || purchase.getToken() == null || purchase.getToken().isEmpty()) {
			throw new EngineException(HELPER_MISSING_TOKEN, "No purchase token to consume.");
		}
		int response;
		try {
			response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
		} catch (RemoteException e) {
			throw new EngineException(HELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku(), e);
		}
		if (response != RESPONSE_OK) throw new EngineException(response, "Error consuming " + purchase.getSku());
	}

	/** A Purchase from the store's data, only if its signature verifies against the app's key. */
	private Purchase verifiedPurchase(String purchaseData, String signature) throws EngineException {
		// Verification comes before parsing, so data that fails verification is never parsed.
		if (!verifySignature(purchaseData, signature)) {
			throw new EngineException(HELPER_VERIFICATION_FAILED, "Signature verification failed");
		}
		try {
			// Purchase throws JSONException when productId or purchaseToken is missing; that is
			// reported as HELPER_BAD_RESPONSE.
			return new Purchase(purchaseData, signature);
		} catch (JSONException e) {
			throw new EngineException(HELPER_BAD_RESPONSE, "Failed to parse the purchase data.", e);
		}
	}

	/** SHA1withRSA over the purchase data's bytes, with the X.509 RSA public key given at construction. */
	private boolean verifySignature(String signedData, String signature) {
		// Any empty input fails verification without touching the crypto classes.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mPublicKeyBase64)) {
			logError("Purchase data, signature or public key missing.");
			return false;
		}
		try {
			// The key is decoded and built on every call; a malformed key ends in the catch below
			// and fails verification.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKeyBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the string as received, so the
			// original text is checked, not a parsed copy.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return true;
			logError("Signature does not match the purchase data.");
		} catch (Exception e) {
			logError("Signature verification error: " + e);
		}
		return false;
	}

	// ---- plumbing ----

	/** Ends the listener's purchase flow and reports to it. */
	private void finishPurchase(PurchaseFinishedListener listener, BillingResult result, Purchase purchase) {
		// Clears the pending flow only if it belongs to this listener, so an early failure does
		// not cancel a different flow still waiting.
		if (mPurchaseListener == listener) mPurchaseListener = null;
		logDebug("Purchase finished: " + result);
		deliver(() -> listener.onPurchaseFinished(result, purchase));
	}

	/** Runs r on the main thread: now if already there, else posted. */
	private void deliver(Runnable r) {
		// On the main thread the task runs at once, inside the caller's stack; from any other
		// thread it is posted.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (!mDisposed) r.run();
		} else {
			postToMain(r);
		}
	}

	private void postToMain(Runnable r) {
		mMainHandler.post(() -> {
			// Checked when the task runs, not when it is posted, so a dispose in between still
			// silences it.
			if (!mDisposed) r.run();
		});
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	private void logError(String msg) {
		Log.e(TAG, msg);
	}
}
