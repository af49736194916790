/*
 * Static entry points that Unity calls to read country codes, set the clipboard and pick an image.
 * Each reply goes back through UnityPlayer.UnitySendMessage to the object "SpasNative", and the
 * method name tells Unity which result it is. Every call goes through UnityPlayer.currentActivity,
 * so a Unity activity must be running. Image picking is handed to MainActivity, which later sends
 * OnPickImageSuccess or OnPickImageFailed itself.
 */
package com.EvnoFen.SpasNative;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class AndroidBridge {

    public static void Test(String data)
    {
        Log.e("SpasNative",data);
        UnityPlayer.UnitySendMessage("SpasNative","Test","Success");
    }

    public static void GetDeviceCountryIso()
    {
        // Reports the region of the default locale, not the SIM or network country; a locale
        // without a region gives an empty string.
        UnityPlayer.UnitySendMessage("SpasNative","OnDeviceCountryIso", Locale.getDefault().getCountry());
        Log.e("SpasNative", Locale.getDefault().getCountry());
    }

    public static void GetSimCountryIso()
    {
        TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty string comes back when no SIM country is available.
        UnityPlayer.UnitySendMessage("SpasNative","OnSimCountryIso", telephonyManager.getSimCountryIso());
    }

    public static void GetNetworkCountryIso()
    {
        TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        UnityPlayer.UnitySendMessage("SpasNative","OnNetworkCountryIso", telephonyManager.getNetworkCountryIso());
        Log.e("SpasNative", telephonyManager.getNetworkCountryIso());
    }

    public static void SetClipboard(final String text)
    {
        // The clipboard is set on the UI thread, and text is final so the anonymous Runnable can
        // capture it.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("label", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    public static void PickImage() {
        Intent i = new Intent(UnityPlayer.currentActivity, MainActivity.class);
        // MainActivity indexes ActionType.values() with this extra.
        i.putExtra("action", ActionType.PickImage.ordinal());
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(UnityPlayer.currentActivity, i);
    }

    /**
     * Logs the call, then returns without starting anything when intent is null, so no picker
     * opens and Unity gets no pick reply.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
