/*
 * Passes debug messages to Android's log only while the enable constant is true.
 */
package com.valtavo.vpnc.ui;

import android.util.Log;

public class MyLog {
    private static final boolean enable = false;

    public static void d(String TAG, String msg) {
        if (enable) {
            Log.d(TAG, msg);
        }
    }
}
