/*
 * Every call opens the same "vpn_saver" preferences. Writes go through apply, so they reach disk
 * later, but a read in the same process already sees them.
 */
package com.valtavo.vpnlib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept across runs (sync time, chosen country, last session traffic) in one
 * SharedPreferences file.
 */
public class Saver {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("vpn_saver", Context.MODE_PRIVATE);
    }

    public static long readLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static void write(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    /**
     * Reading a key stored as a long through readString throws ClassCastException, as
     * SharedPreferences does, and the reverse also throws.
     */
    public static String readString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void write(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }
}
