/*
 * Runs HTTP requests on their own threads and hands each result to a named callback method on the
 * main thread. newPostRequest and newHttpDownloadRequest fill a new HttpRequestProxy with a
 * sequential ID, URL, request type and callback, then start it. The proxy's thread dispatches on
 * the type, leaves the response body or the saved file's path in m_result, and onResult posts that
 * string to the callback through reflection. The callback must be declared on the callback
 * object's own class and take one String.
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

public class HttpUtil {
    private static final String TAG = "HttpUtil";
    /**
     * Each new request takes the current value as its ID, which appears in its thread name, and
     * then increments it.
     */
    public static int m_nextValidID = 0;
    public static HttpRequestProxy m_proxys[];

    public static HttpUtil m_instance = null;
    public static HttpUtil getInstance() {
        if(m_instance == null) {
            m_instance = new HttpUtil();
        }

        return m_instance;
    }

    /**
     * Holds one request's state, and is used for a single request on its own thread.
     */
    public class HttpRequestProxy {

        String m_downloadFilePath;
        String m_URL;
        String m_requestType;
        String m_callbackFuncName;
        Object m_callbackObj;
        Map<String, String> m_postParams;
        int m_ID;
        /**
         * Starts empty so that a failed request reports an empty string.
         */
        String m_result = "";
        BufferedReader m_in;
        PrintWriter m_out;

        public void start() {
            // Threads are named from the ID, for example HttpConnection3.
            Thread t = new Thread("HttpConnection" + m_ID) {
                public void run() {
                    // Exceptions from the request are swallowed here. The request methods call
                    // back themselves, a failed request with an empty result.
                    try {
                        // Any type other than get or httpDownload is sent as a POST.
                        if (m_requestType == "get") {
                            startGet();
                        } else if (m_requestType == "httpDownload") {
                            startHttpDownload();
                        } else {
                            startPost();
                        }
                    } catch (Exception e) {

                    }


                }
            };

            t.start();
        }

        /**
         * m_result is copied into a final local before posting, so the main-thread runnable
         * delivers the value as of this call. getDeclaredMethod finds private methods but not
         * inherited ones. A missing method or a throwing callback is only traced.
         */
        private void onResult() {
            DebugUtil.LogDebug(TAG, "onResult:" + m_result);
            try {
                final String result = m_result;
                GameUtils.runInMainThread(new Runnable() {
                    public void run() {
                        try {
                            Method callback = m_callbackObj.getClass().getDeclaredMethod(m_callbackFuncName, String.class);
                            callback.invoke(m_callbackObj, result);
                        } catch (Exception e) {
                            DebugUtil.TraceError(TAG, "run onResult exception:" + e.toString());
                        }
                    }
                });
            } catch (Exception e) {
                DebugUtil.TraceError(TAG, "onResult exception:" + e.toString());
            }
            DebugUtil.LogDebug(TAG, "onResult over");
        }

        private void startHttpDownload() {
            DebugUtil.LogDebug(TAG, "startHttpDownload:" + m_URL);
            File file = null;
            FileOutputStream outputStream = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) ((new URL(m_URL)).openConnection());
                InputStream inputStream = connection.getInputStream();

                // The file path is joined to the document path exactly as given, with no separator
                // added. The callback gets this path, or "" when the download failed.
                String absoluteName = GameUtils.getDocPath() + m_downloadFilePath;
                
                DebugUtil.LogDebug(TAG, "HttpDownload write to file:" + absoluteName);
                file = new File(absoluteName);
                // createNewFile doesn't create missing parent directories; the stream below then
                // fails and the callback gets "". An existing file is truncated by the
                // FileOutputStream.
                file.createNewFile();

                outputStream = new FileOutputStream(file);
                // Copies the body in 4 KB chunks until read returns -1.
                byte[] buff = new byte[4096];
                int len = inputStream.read(buff);

                while(len != -1) {
                    outputStream.write(buff, 0, len);
                    outputStream.flush();

                    len = inputStream.read(buff);
                }

                outputStream.close();
                inputStream.close();
                // The path is set only after the whole body has been written and both streams
                // closed.
                m_result = absoluteName;

                DebugUtil.LogDebug(TAG, "HttpDownload complete");
            } catch(Exception e) {
                DebugUtil.TraceError(TAG, "startHttpDownload exception:" + e.toString());
                // A download that fails once writing has begun leaves no partial file behind.
                if (outputStream != null) {
                    try { outputStream.close(); } catch (Exception e2) {}
                    file.delete();
                }
            }
            onResult();
        }

        private void startPost() {
            try {
                DebugUtil.LogDebug(TAG, "startPost:" + m_URL);
                URL realUrl = new URL(m_URL);
                HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();

                conn.setRequestProperty("accept",
                        "*/*");
                conn.setRequestProperty("connection",
                        "Keep-Alive");
                conn.setRequestProperty("user-agent",
                        "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                // Opening the output stream connects, so every request property has to be set
                // above this line.
                PrintWriter out = new PrintWriter(conn.getOutputStream());

                String result = "";

                for (Map.Entry<String, String> entry : m_postParams.entrySet()) {
                    String key = entry.getKey();
                    String val = entry.getValue();

                    // Each pair is sent URL-encoded as UTF-8, as key=val&, so the body ends with
                    // a trailing ampersand. An empty map sends an empty body.
                    result += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(val, "UTF-8") + "&";
                }

                out.print(result);
                out.flush();
                out.close();
                // readLine drops line breaks, so a multi-line body arrives joined into one line.
                m_in = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));

                String line;
                String resultR = "";
                while ((line = m_in.readLine()) != null) {
                    resultR += line;
                }
                m_in.close();

                this.m_result = resultR;
            }  catch(Exception e) {
                DebugUtil.TraceError(TAG, "startPost exception:" + e.toString());
            }
            // A failed request, an error status included, reaches the callback with an empty
            // result.
            onResult();
        }

        private void startGet() {

        }
    }

    //start a new post request
    public void newPostRequest(String URL, Map<String, String> postParams, Object obj, String funcName) {
        HttpRequestProxy proxy = new HttpRequestProxy();

        proxy.m_ID = m_nextValidID;
        m_nextValidID++;

        proxy.m_URL = URL;
        proxy.m_callbackFuncName = funcName;
        proxy.m_callbackObj = obj;
        proxy.m_requestType = "post";
        proxy.m_postParams = postParams;

        proxy.start();
    }

    /**
     * On success the callback receives the absolute path of the written file.
     */
    public void newHttpDownloadRequest(String URL, String downloadFilePath, Object obj, String funcName) {
        DebugUtil.LogDebug(TAG, "newHttpDownloadRequest:"+ URL);
        HttpRequestProxy proxy = new HttpRequestProxy();

        proxy.m_ID = m_nextValidID;
        m_nextValidID++;

        proxy.m_URL = URL;
        proxy.m_callbackFuncName = funcName;
        proxy.m_callbackObj = obj;
        proxy.m_requestType = "httpDownload";
        proxy.m_downloadFilePath = downloadFilePath;

        proxy.start();
    }

    public void newGetRequest(String URL, Object obj, String funcName) {
        HttpRequestProxy proxy = new HttpRequestProxy();

        proxy.m_ID = m_nextValidID;
        m_nextValidID++;

        proxy.m_URL = URL;
        proxy.m_callbackFuncName = funcName;
        proxy.m_callbackObj = obj;
        proxy.m_requestType = "get";

        proxy.start();
    }
}
