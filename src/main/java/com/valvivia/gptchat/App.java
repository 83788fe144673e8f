/*
 * Holds app-wide state created in onCreate: the application context, one shared OkHttpClient, and
 * an in-memory settings map that starts with default values for the three string keys. Other
 * classes reach all of it through static methods, so each getter returns null, and each setting
 * call fails, until onCreate has run. Settings live only in memory and are lost when the process
 * ends.
 */
package com.valvivia.gptchat;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public class App extends Application {

    /** String settings: the OpenAI-style API's base URL and key, and where new versions are published. */
    public static final String API_BASE_URL = "api_base_url";
    public static final String API_KEY = "api_key";
    public static final String UPDATE_BASE_URL = "update_base_url";

    private static OkHttpClient okHttpClient;

    private static Context context;
    private static Map<String, Object> settingsMap;
    @Override
    public void onCreate() {
        super.onCreate();
        // The defaults are written here, before any other code of the app runs, so the string
        // getters find the three keys present.
        settingsMap = new HashMap<>(24);
        setStringSetting(API_BASE_URL, "https://api.openai.com/v1");
        setStringSetting(API_KEY, "");
        setStringSetting(UPDATE_BASE_URL, "https://downloads.example/release");
        context = getApplicationContext();
        // One client is built once and reused for every request; the pool keeps up to 5 idle
        // connections for 5 minutes, and connect and read each time out after 10 seconds.
        okHttpClient = new OkHttpClient.Builder().connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS).build();
    }

    public static Context getAppContext() {
        return context;
    }

    public static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Overwrites any earlier value for the key, whatever its type.
     */
    public static void setSettingValue(String key, Object value) {
        settingsMap.put(key, value);
    }

    public static Object getSettingValue(String key) {
        return settingsMap.get(key);
    }

    public static void setBooleanSetting(String key, boolean value) {
        setSettingValue(key, value);
    }

    public static void setIntSetting(String key, int value) {
        setSettingValue(key, value);
    }

    public static void setLongSetting(String key, long value) {
        setSettingValue(key, value);
    }

    public static void setStringSetting(String key, String value) {
        setSettingValue(key, value);
    }

    /**
     * The typed getters only cast: a missing key throws NullPointerException on unboxing, and a
     * value stored under another type (an int read as long, for example) throws
     * ClassCastException.
     */
    public static boolean getBooleanSetting(String key) {
        return (Boolean) getSettingValue(key);
    }

    public static int getIntSetting(String key) {
        return (Integer) getSettingValue(key);
    }

    public static long getLongSetting(String key) {
        return (Long) getSettingValue(key);
    }

    public static String getStringSetting(String key) {
        return (String) getSettingValue(key);
    }

}
