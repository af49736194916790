/*
 * Holds the helpers the tests share and a run() that prints every answer for inputs given on the
 * command line. startUnity() must run first, because AndroidBridge and pickImage() work from
 * UnityPlayer.currentActivity; servePicked() must register a URI before pickImage() returns it as
 * the pick. Answers are the UnityPlayer log lines under the tag Unity, which answers() reads back
 * and pickedImage() decodes.
 */
package com.EvnoFen.SpasNative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Plays Unity's part: calls each AndroidBridge job with the input given as system properties
 * (text, device, sim, network, image, orientation) and prints each message sent to Unity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {

    @Test
    public void run() {
        Activity unity = startUnity();
        // An empty language with the device property as country; unset, the country is empty.
        Locale.setDefault(new Locale("", System.getProperty("device", "")));
        TelephonyManager telephony = (TelephonyManager) unity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimCountryIso(System.getProperty("sim", ""));
        shadowOf(telephony).setNetworkCountryIso(System.getProperty("network", ""));

        AndroidBridge.Test(System.getProperty("text", ""));
        AndroidBridge.GetDeviceCountryIso();
        AndroidBridge.GetSimCountryIso();
        AndroidBridge.GetNetworkCountryIso();
        AndroidBridge.SetClipboard(System.getProperty("text", ""));
        // image has no default and must name a readable file; orientation must parse as an int.
        pickImage(Activity.RESULT_OK, servePicked("com.example.picker",
                new File(System.getProperty("image")), orientation(Integer.parseInt(System.getProperty("orientation", "0")))));

        for (String answer : answers()) {
            System.out.println(answer);
        }
        ClipboardManager clipboard = (ClipboardManager) unity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Read after SetClipboard, so the clip holds the text property.
        System.out.println("clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
        Bitmap picked = pickedImage();
        System.out.println("picked image: " + picked.getWidth() + "x" + picked.getHeight() + " JPEG");
    }

    /** Sets UnityPlayer.currentActivity to a running activity, as the Unity player is. */
    static Activity startUnity() {
        // setup() takes the activity through create, start and resume, so it is running when calls
        // start from it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return UnityPlayer.currentActivity;
    }

    /** Each UnitySendMessage so far, as "object.method: message". */
    static List<String> answers() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Decodes the Base64 JPEG of the last OnPickImageSuccess. */
    static Bitmap pickedImage() {
        String prefix = "SpasNative.OnPickImageSuccess: ";
        // reduce keeps the last match; with no success answer get() throws, failing the test here.
        String answer = answers().stream().filter(a -> a.startsWith(prefix)).reduce((a, b) -> b).get();
        byte[] jpeg = Base64.decode(answer.substring(prefix.length()), Base64.DEFAULT);
        // Gives null when the bytes are not an image.
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** A MediaStore answer: one row with the orientation column. */
    static Cursor orientation(int degrees) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.ORIENTATION});
        cursor.addRow(new Object[] {degrees});
        return cursor;
    }

    /** Serves the file at a content URI as a picker app would, and unless null the cursor that a query gets. */
    static Uri servePicked(String authority, File file, Cursor query) {
        // The URI ends in the file name, so files with different names get different URIs.
        Uri uri = Uri.parse("content://" + authority + "/" + file.getName());
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // The supplier opens a new stream each time the URI is opened; Supplier cannot throw
        // checked exceptions, so FileNotFoundException is rethrown unchecked.
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        if (query != null) {
            // setCursor takes a BaseCursor, so the given cursor is wrapped, forwarding only the
            // five calls below.
            resolver.setCursor(uri, new BaseCursor() {
                @Override public int getCount() { return query.getCount(); }
                @Override public int getColumnIndex(String name) { return query.getColumnIndex(name); }
                @Override public boolean moveToFirst() { return query.moveToFirst(); }
                @Override public int getInt(int column) { return query.getInt(column); }
                @Override public void close() { query.close(); }
            });
        }
        return uri;
    }

    /**
     * Follows PickImage as Android would: launches the started MainActivity and answers its
     * chooser with the result code and, unless null, the picked URI. Like Android, it
     * starts only an activity that the manifest declares.
     */
    static MainActivity pickImage(int resultCode, Uri picked) {
        AndroidBridge.PickImage();
        // The intent PickImage started from the Unity activity.
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        // null means no manifest entry matches the started intent.
        if (UnityPlayer.currentActivity.getPackageManager().resolveActivity(started, 0) == null) {
            throw new ActivityNotFoundException(started.toString());
        }
        // Building from the started intent hands MainActivity that intent with its extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        // The chooser MainActivity started for a result during setup.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // receiveResult calls onActivityResult; a null pick sends no intent at all, the
        // OK-without-data case.
        shadowOf(main).receiveResult(chooser.intent, resultCode, picked == null ? null : new Intent().setData(picked));
        return main;
    }
}
