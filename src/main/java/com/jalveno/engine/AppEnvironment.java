/*
 * Gives the native engine one Java object for device facts and for posting work. The lazily made
 * singleton reads paths, locale, version and audio sessions through the current MainActivity, and
 * its native methods carry events and settings back into the engine. Tasks go either to
 * MainActivity's handler or to the renderer's pending list, which runs before each engine step.
 * Every context-based getter needs MainActivity.getInstance() to be non-null, and prepareAssets
 * must run before any sound under basePath/sound is played.
 */
package com.jalveno.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The Java side's door to the engine and the device. Facts about the device are computed here;
 * events and questions for the engine are native calls.
 */
public class AppEnvironment {

	private static AppEnvironment _instance = null;

	public static AppEnvironment getInstance() {
		if (_instance == null) {
			_instance = new AppEnvironment();
		}
		return _instance;
	}

	private Context getContext() {
		return MainActivity.getInstance();
	}

	/**
	 * Posts to MainActivity's handler, so the task runs on that handler's looper thread, not
	 * between engine steps as queueTask's tasks do.
	 */
	public void runOnMainThread(Runnable task) {
		MainActivity.handler.post(task);
	}

	/**
	 * Hands the task to the renderer, which runs the pending tasks before each engine step.
	 */
	public void queueTask(Runnable task) {
		MainActivity.getInstance()._pendingTasks.add(task);
	}

	/**
	 * Same as queueTask: a task posted here runs on the renderer, not on the main thread.
	 */
	public void post(Runnable task) {
		queueTask(task);
	}

	public String getBasePath() {
		return getContext().getFilesDir().getAbsolutePath();
	}

	/**
	 * The files directory's absolute path with a trailing separator, so a file name can be
	 * appended straight to it.
	 */
	public String getDownloadPath() {
		return getBasePath() + File.separator;
	}

	/**
	 * mkdirs also makes missing parents, and its false result for an existing directory is
	 * ignored, so repeated calls change nothing.
	 */
	public void prepareDirectory(String name) {
		new File(getBasePath(), name).mkdirs();
	}

	/**
	 * Copies the APK's sound/ assets to basePath/sound/, where SoundManager plays them from.
	 */
	public void prepareAssets() {
		AssetManager assets = getContext().getAssets();
		// The directory is made before copying so each FileOutputStream has a parent; files of the
		// same name already there are overwritten.
		File dir = new File(getBasePath(), "sound");
		dir.mkdirs();
		try {
			for (String name : assets.list("sound")) {
				InputStream in = assets.open("sound/" + name);
				FileOutputStream out = new FileOutputStream(new File(dir, name));
				byte[] buffer = new byte[4096];
				// Copies in 4096-byte chunks until read returns -1; only the n bytes actually read
				// are written, so a short last chunk is not padded.
				for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			}
		} catch (Exception e) {
		}
	}

	public String getSeparator() {
		return ".";
	}

	/** Language and country alone, such as "zh_TW", without the script a device may add. */
	public String getLocaleTag() {
		Locale locale = Locale.getDefault();
		// For a zh_TW locale this gives "zh_TW"; with no country, such as plain "en", only the
		// language comes back, with no trailing underscore.
		return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public int getVersionCode() {
		try {
			// Any failed lookup, such as missing package info, gives 0 instead of an exception.
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public String getLogTag() {
		return "TowerDefence";
	}

	public String getBaseUrl() {
		return GameEngine.getInstance().getGameDataUrl();
	}

	public String getSoundSuffix() {
		return ".sd";
	}

	/**
	 * generateAudioSessionId makes a new id on every call; nothing is cached here.
	 */
	public int getAudioSessionId() {
		return ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
	}

	/**
	 * Serialises the array and hands the JSON text to the native String overload.
	 */
	public void setAdConfig(JSONArray promotionList) {
		setAdConfig(promotionList.toString());
	}

	public native void grantReward();

	public native void onInputSubmitted(String text);

	public native void onExit();

	public native void registerAction(String action);

	public native void recordAdShown(String action);

	public native void recordPurchase(String sku);

	public native void recordVideoStart(String packageName);

	public native void recordVideoEnd(String packageName);

	public native void removeAdsPurchased();

	public native void loadBinFile(String fileName);

	public native void prepareAds();

	public native void setAdConfig(String promotionList);

	public native void setAdRates(int initStep, int step);

	public native void setPrioritized(boolean prioritized);

	public native void setMaxCount(int count);

	public native void setAdDelay(int delay);

	public native void reportFailure();

	public native void onRewardShown();

	public native void onRewardFailed();

	public native void resumeSession();

	public native void pauseSession();

	public native void shutdown();

	public native void onContextDestroyed();

	public native void onRenderStarted();

	public native void onConfigLoadFailed();

	public native int[] getSoundIds();

	public native int getStoreCode();
}
