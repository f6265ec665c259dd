/*
 * Reads an asset, decodes it with a repeating key taken from the app's package name, and parses
 * the text as a flat JSON object into a static map of strings. Getters fetch single entries from
 * that map by short keys, and most of them set the shared failed flag when the entry is empty or
 * absent; the renderer in GameSurfaceView reads that flag at frame 200. load must run before any
 * key getter, because lookup reads values, which is null until then. The class also offers JSON
 * accessors that return defaults instead of throwing, and getters for fixed names.
 */
package com.jalveno.engine;

import android.util.JsonReader;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigLoader {
	/**
	 * Only markFailed sets this, and nothing here clears it, so one failure lasts for the rest of
	 * the process.
	 */
	public static boolean failed = false;

    public static int retryCount = 0;
    /**
     * Null until load runs; each load replaces it with a new empty map, so a load that fails keeps
     * only the entries put before the exception.
     */
    public static HashMap values = null;

    static void load() {
        values = new HashMap();
        try {
            InputStream stream = MainActivity.getInstance().getAssetManager().open(getDatFileName());
            int length = stream.available();
            byte[] buffer = new byte[length];
            stream.read(buffer);
            String content = new String(buffer);
            String packageName = GameEngine.getInstance().getActivity().getPackageName();
            // Keeps the text after the last dot, so "com.example.game" gives "game"; a name with
            // no dot gives lastIndexOf -1, and the whole name is kept.
            packageName = packageName.substring(packageName.lastIndexOf(".") + 1);
            // the asset is XOR-encoded with the last segment of the package name
            String decrypted = "";
            int indexKey = 0;
            for (int i = 0; i < content.length(); i++) {
                // The key index wraps, so with a four-character key the fifth content character
                // uses the key's first character again.
                decrypted += (char) (content.charAt(i) ^ packageName.charAt(indexKey));
                indexKey++;
                if (indexKey >= packageName.length()) {
                    indexKey = 0;
                }
            }
            JsonReader reader = new JsonReader(new StringReader(decrypted));
            reader.beginObject();
            // Expects every value to be a string or a number, which nextString returns as text; a
            // nested object or array throws, and the catch below handles it. A repeated key keeps
            // the later value.
            while (reader.hasNext()) {
                String key = reader.nextName();
                String value = reader.nextString();
                values.put(key, value);
            }
            reader.endObject();
        } catch (Exception ex) {
            // A missing asset, bad JSON or any other exception is only recorded in the flag;
            // nothing is thrown to the caller.
            markFailed();
        }
    }

    public static  void markFailed () {
        failed = true;
    }

    private static int callCount = 0;

    /**
     * lookup gives "" when the key is absent, so an absent key and an empty value both set the
     * failed flag here.
     */
    public static String getFp() {
        String value = lookup("FP");
        if (value.equals("")) {
            markFailed();
        }
        callCount++;
        return value;
    }

    public static String getFr() {
        String value = lookup("FR");
        if (value.equals("")) {
            markFailed();
        }
        callCount++;
        return value;
    }

    public static String getVr() {
        // Unlike getFp, an empty result here does not mark failure; getVa, getAb and getUr behave
        // the same way.
        String value = lookup("VR");
        callCount += 2;
        return value;
    }

    public static String getVa() {
        String value = lookup("VA");
        callCount += 2;
        return value;
    }

    public static String getBinPath() {
        // Joins three strings supplied by other singletons, with no empty check.
        String value = GameEngine.getInstance().getHttpGetMethod() + SoundManager.getInstance().getPackageKey() + GameEngine.getInstance().getNameKey();
        return value;
    }

    public static String getVp() {
        String value = lookup("VP");
        if (value.equals("")) {
            markFailed();
        }
        callCount += 3;
        return value;
    }

    public static String getUg() {
        String value = lookup("UG");
        if (value.equals("")) {
            markFailed();
        }
        return value;
    }

    /**
     * Returns an empty array instead of throwing when the key is missing or its value is not an
     * array; the other getJson helpers fall back to 0 or false in the same way.
     */
    public static JSONArray getJsonArray(JSONObject obj, String key) {
        JSONArray array = new JSONArray();
        try {
            array = obj.getJSONArray(key);
        } catch (Exception ex) {
        }
        return array;
    }

    public static double getJsonDouble(JSONObject obj, String key) {
        double value = 0;
        try {
            value = obj.getDouble(key);
        } catch (Exception ex) {
        }
        return value;
    }

    public static boolean getJsonBoolean(JSONObject obj, String key) {
        boolean value = false;
        try {
            value = obj.getBoolean(key);
        } catch (Exception ex) {
        }
        return value;
    }

    public static int getJsonInt(JSONObject obj, String key) {
        int value = 0;
        try {
            value = obj.getInt(key);
        } catch (Exception ex) {
        }
        return value;
    }

    public static String getUi() {
        String value = lookup("UI");
        if (value.equals("")) {
            markFailed();
        }
        callCount += 2;
        return value;
    }

    public static String getAb() {
        String value = lookup("AB");
        return value;
    }

    public static String getAapi() {
        String value = lookup("AAPI");
        if (value.equals("")) {
            markFailed();
        }
        return value;
    }

    public static String getAr() {
        String value = lookup("AR");
        if (value.equals("")) {
            markFailed();
        }
        return value;
    }

    public static String getUr() {
        String value = lookup("UR");
        return value;
    }

    public static String getTa() {
        String value = lookup("TA");
        if (value.equals("")) {
            markFailed();
        }
        return value;
    }

    /**
     * The cast holds because load only puts String values.
     */
    private static String lookup(String name) {
        if (values.containsKey(name)) {
            return (String) values.get(name);
        }
        return "";
    }

    public static String getVideoDir() {
        return "/video/";
    }

    public static String getVideoExtension() {
        return "mp4";
    }

    public static String getErrorTag() {
        return "Error";
    }

    /**
     * load opens the asset named by getDatFileName; getBinFileName only supplies a name for
     * callers.
     */
    public static String getBinFileName() {
        return "data1.bin";
    }

    public static String getDatFileName() {
        return "data2.dat";
    }

    public static String getEnableAdsKey() {
        return "EnableADS";
    }

    public static String getCustomParamIntKey() {
        return "CustomParamInt";
    }

    public static String getMc2Key() {
        return "mc2";
    }

    public static String getCpi2Key() {
        return "CPI2";
    }

    public static String getNotShowKey() {
        return "NotShow";
    }

}
