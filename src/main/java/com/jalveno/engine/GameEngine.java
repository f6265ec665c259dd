/*
 * A process-wide singleton that holds the current activity and a request type, and starts HTTP
 * work on background threads. downloadFile and postRequest each fill an inner Request with a
 * sequential id, a URL and a callback target plus method name, then call execute. The thread
 * compares the request type with values from SoundManager: one type is skipped, the download type
 * streams the reply into a file, and any other type posts form parameters and reads the reply.
 * Download and post both end by calling the named one-String-argument method on the callback
 * target, through reflection, on the main thread.
 */
package com.jalveno.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class GameEngine {

	private MainActivity activity = null;
	private String requestType = "";
	
	/**
	 * Shared by every Request as its id source; the first request gets id 0 and leaves the counter
	 * at 1.
	 */
	public static int requestCounter = 0;
	public static GameEngine instance = null;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static GameEngine getInstance(){
		if (instance==null){
			instance = new GameEngine();
		}
		return instance;
	}
	
	public void setActivity(MainActivity a){
		activity = a;
	}
	
	public void setRequestType(String type){
		requestType = type;
	}
	
	// Invokes the activity method whose name comes from the config, returning its result as text.
	public String getPromotionList(){
		String ret = "";
		try{
			String binPath = ConfigLoader.getBinPath();
			// With no activity set, or no public no-argument method of that name, or a null
			// result, the exception is swallowed and "" is returned.
			ret  = activity.getClass()
					.getMethod(binPath)
					.invoke(activity)
					.toString();
		}catch (Exception e){}
		return ret;
	}
	
	public String getRequestType(){
		return requestType;
	}
	
	public MainActivity getActivity(){
		return activity;
	}
	
	/**
	 * Inner, non-static class, so each instance belongs to a GameEngine; its fields are set by
	 * downloadFile or postRequest before execute runs.
	 */
	public class Request{
		int requestId;
		String url;
		String callbackMethod;
		Object callbackTarget;
		String requestType;
		Map<String,String> postParams;
		String fileName;
		
		/**
		 * Starts as "" so postForm can append lines to it; it is also the value passed to the
		 * callback.
		 */
		String responseBody    = "";
		BufferedReader reader;
		
		public void execute(){
			// The thread name is the tag followed by the id, so request 3 runs on a thread named
			// tag + "3".
			Thread t = new Thread(LogUtil.getHttpConnectionTag() + requestId){
				@Override
				public void run(){
					try{
						// The request-method type is checked first, then the download type;
						// everything else posts, and exceptions in the thread are dropped.
						if (requestType.equals(SoundManager.getInstance().getRequestMethod())){
							skipRequest();
						}else if (requestType.equals(SoundManager.getInstance().getHttpDownloadAction())){
							downloadToFile();
						}else{
							postForm();
						}
					}catch (Exception e){}
				}
			};
			t.start();
		}
		/**
		 * Does nothing and does not call back, so a request of this type never reaches its
		 * callback.
		 */
		private void skipRequest(){}
		
		// Delivers the response body to the callback method on the main thread.
		private void notifyCallback(){
			try{
				AppEnvironment.getInstance().runOnMainThread(new Runnable(){
					@Override
					public void run(){
						try{
							// getDeclaredMethod only sees methods declared on the target's own
							// class, so an inherited callback is not found and the failure is
							// swallowed.
							Method m = callbackTarget.getClass().getDeclaredMethod(
									callbackMethod, new Class[]{String.class});
							m.invoke(callbackTarget, responseBody);
						}catch (Exception e){}
					}
				});
			}catch (Exception e){}
		}
		
		// Calls back with the written file's path, or with "" when the download failed.
		private void downloadToFile() {
			File file = null;
			FileOutputStream out = null;
			try{
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				InputStream is = conn.getInputStream();
				// The file name is appended with no separator, so the download path needs its own
				// trailing separator.
				String path = AppEnvironment.getInstance().getDownloadPath() + fileName;
				file = new File(path);
				// If the file already exists this returns false, and the FileOutputStream below
				// then truncates it.
				file.createNewFile();
				out = new FileOutputStream(file);
				byte[] b = new byte[4096];

				int n = is.read(b);

				while (n != -1) {
					out.write(b, 0, n);
					out.flush();
					n = is.read(b);
				}

				out.close();
				is.close();
				// Set only after both streams close, so on any failure the callback receives the
				// initial "".
				responseBody = path;
			}catch (Exception e){
				// A download that fails once writing has begun leaves no partial file behind.
				if (out != null){
					try{ out.close(); }catch (Exception e2){}
					file.delete();
				}
			}
			notifyCallback();
		}
		
		private void postForm(){
			try{
				URL url = new URL(this.url);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				
				// 设置通用的请求属性
				conn.setRequestProperty("accept",      "*/*");
				conn.setRequestProperty("connection",   "Keep-Alive");
				conn.setRequestProperty("user-agent",  "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestMethod("POST");
				conn.setUseCaches(false);
				PrintWriter out = new PrintWriter(conn.getOutputStream());
				// Pairs are joined as key=value&, leaving a trailing '&'. Keys and values are
				// URL-encoded as UTF-8. An empty map sends an empty body.
				String postPara = "";
				for (Map.Entry<String,String> entry:postParams.entrySet()){
					postPara = postPara + URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8") + "&";
				}
				out.print(postPara);
				out.flush();
				out.close();
				// Lines are joined with no separator, so a reply of "a\nb" becomes "ab".
				reader    = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					responseBody += line;
				}
				reader.close();
			}catch (Exception e){
				// A failed request, an error status included, calls back with an empty reply.
				responseBody = "";
			}
			// The callback fires only after the whole response has been read, or the request failed.
			notifyCallback();
		}
		
	}
	
	/**
	 * Tagging the request with SoundManager's download action routes it to downloadToFile.
	 */
	public void downloadFile(String url, String fileName,Object callbackTarget, String callbackMethod){
		Request req = new Request();
		req.requestId = GameEngine.requestCounter;
		GameEngine.requestCounter++;
		req.url = url;
		req.callbackMethod = callbackMethod;
		req.callbackTarget = callbackTarget;
		req.requestType = SoundManager.getInstance().getHttpDownloadAction();
		req.fileName = fileName;
		req.execute();
	}
	
	public String getServerUrl(){
		// Result is prefix + device code + ":" + server port + login path.
		String server = SoundManager.getInstance().getHttpPrefix() 
				+ MainActivity.getInstance().getDeviceCode() 
				+ ":" + MainActivity.getInstance().getServerPort()
				+ MainActivity.getInstance().getLoginPath();
		return server;
	}
	
	/**
	 * Built like getServerUrl but ends with the "/gamedatas/" path.
	 */
	public String getGameDataUrl(){
		String server = SoundManager.getInstance().getHttpPrefix()
				+ MainActivity.getInstance().getDeviceCode()
				+ ":" + MainActivity.getInstance().getServerPort()
				+ "/gamedatas/";
		return server;
	}

	/**
	 * The literal "post" type falls through to postForm unless it equals one of SoundManager's two
	 * values.
	 */
	public void postRequest(String url, Map<String, String> paramMap, Object callbackTarget, String callbackMethod){
		Request req = new Request();
		req.requestId = GameEngine.requestCounter;
		GameEngine.requestCounter++;
		req.url = url;
		req.callbackMethod = callbackMethod;
		req.callbackTarget = callbackTarget;
		req.requestType = "post";
		req.postParams = paramMap;
		req.execute();
	}

	/**
	 * This and the getters below return fixed values and touch no state.
	 */
	public String getSoundKey(){
		return "sound";
	}
	
	public int getConstant52(){
		return 52;
	}
	
	public int getConstant23(){
		return 23;
	}
	
	public int getConstant194(){
		return 194;
	}
	
	public int getConstant208(){
		return 208;
	}

	public String getActiveVersionCodeKey(){
		return "ActiveVersionCode";
	}
	
	public String getNoneValue(){
		return "none";
	}

	public String getHttpGetMethod(){
		return "get";
	}
	
	public String getNameKey(){
		return "Name";
	}
	
	public String getVersionKey(){
		return "Version";
	}
	
	public String getPlatformName(){
		return "googleplay";
	}
	
	public String getCountryKey(){
		return "Country";
	}
	
	public String getLangKey(){
		return "Lang";
	}
	
	public String getRewardVideoFailedKey(){
		return "ShowRewardVideoFailed";
	}
	
	public String getInterstitialFailedKey(){
		return "showInterstitialADFailed";
	}
	
	public String getGameIdKey(){
		return "GameID";
	}
	
	public String getPriorityKey(){
		return "Priority";
	}
	
	public String getUrlKey(){
		return "URL";
	}
	
	public String getGameNameKey(){
		return "GameName";
	}
	
	/**
	 * Ends in "?" so callers append the query string directly.
	 */
	public String getStoreUrlPrefix(){
		return "http://play.google.com/store/apps/details?";
	}
	
	public String getPromotionListMethodName() {
		return "GamePromotionList";
	}
	
}
