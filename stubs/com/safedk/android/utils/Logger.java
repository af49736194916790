// Stand-in for SafeDK's Logger, which the app's build injects with the ad-SDK monitor: it logs.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String message)
    {
        Log.d("SafeDK", message);
    }
}
