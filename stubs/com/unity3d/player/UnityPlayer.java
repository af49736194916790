// Stand-in for Unity's UnityPlayer, which the game's Unity build supplies: it holds the current
// activity and logs each message under the tag "Unity" as "object.method: message".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Only logs here; Unity instead calls that method on the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
