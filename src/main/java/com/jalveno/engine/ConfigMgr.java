/*
 * Reads a flat JSON object from the app's assets file config.json into a static map of string keys
 * to string values, and answers lookups from that map. loadConfig must run before getConfig,
 * because getConfig reads m_configs directly and it stays null until the first load.
 */
package com.jalveno.engine;

import android.util.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConfigMgr {
    private static final String TAG = "ConfigMgr";

    public static int m_nextValidID = 0;
    public static HashMap m_configs;

    //load config.json to memory
    static void loadConfig() {
        DebugUtil.TraceError(TAG, "try loadConfig");
        // A fresh map is made on every load, so reloading drops keys that were removed from the
        // file.
        m_configs = new HashMap();

        // The reader and the asset stream are closed whether the parse succeeds or fails.
        try (InputStream inputStream = MainActivity.getInstance().getAssets().open("config.json");
             JsonReader reader = new JsonReader(new InputStreamReader(inputStream))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                // Every value must be a string or a number. A nested object or array throws here,
                // which ends the parse but keeps the pairs already read.
                String val = reader.nextString();
                m_configs.put(key, val);
            }
            reader.endObject();
        } catch(Exception e) {
            DebugUtil.TraceError(TAG, "loadConfig exception:" + e.toString());
        }

        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) m_configs.entrySet()) {
            DebugUtil.TraceError(TAG, entry.getKey() + ":" + entry.getValue());
        }
    }

    public static String getConfig(String key) {
        if (m_configs.containsKey(key)) {
            return (String)m_configs.get(key);
        }

        // A missing key yields an empty string, so callers can't tell it from a key set to "".
        return "";
    }
}
