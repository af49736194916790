/*
 * Checks that each AndroidBridge call answers Unity with the expected UnitySendMessage, read back
 * through answers(), or changes the clipboard. Every test first makes a fresh activity the
 * UnityPlayer.currentActivity, and Robolectric clears the log between tests, so each list holds
 * only that test's answers.
 */
package com.EvnoFen.SpasNative;

import static com.EvnoFen.SpasNative.UnityExample.answers;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {

    private Activity unity;

    @Before
    public void startUnity() {
        unity = UnityExample.startUnity();
    }

    @Test
    public void testAnswersSuccess() {
        // The argument is not echoed: the one expected answer is a fixed Success.
        AndroidBridge.Test("ping");
        assertEquals(List.of("SpasNative.Test: Success"), answers());
    }

    @Test
    public void deviceCountryIsTheLocales() {
        // The device answer is the default locale's country, here AT, not its language.
        Locale.setDefault(new Locale("de", "AT"));
        AndroidBridge.GetDeviceCountryIso();
        assertEquals(List.of("SpasNative.OnDeviceCountryIso: AT"), answers());
    }

    @Test
    public void simAndNetworkCountriesComeFromTelephony() {
        TelephonyManager telephony = (TelephonyManager) unity.getSystemService(Context.TELEPHONY_SERVICE);
        // Lowercase codes come back unchanged, so sim and network are read from telephony, not
        // from the locale.
        shadowOf(telephony).setSimCountryIso("fr");
        shadowOf(telephony).setNetworkCountryIso("jp");
        AndroidBridge.GetSimCountryIso();
        AndroidBridge.GetNetworkCountryIso();
        assertEquals(List.of("SpasNative.OnSimCountryIso: fr", "SpasNative.OnNetworkCountryIso: jp"), answers());
    }

    @Test
    public void setClipboardCopiesTheText() {
        AndroidBridge.SetClipboard("copied text");
        ClipData clip = ((ClipboardManager) unity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("label", clip.getDescription().getLabel());
        assertEquals("copied text", clip.getItemAt(0).getText());
    }
}
