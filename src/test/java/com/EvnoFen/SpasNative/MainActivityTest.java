package com.EvnoFen.SpasNative;

import static com.EvnoFen.SpasNative.UnityExample.answers;
import static com.EvnoFen.SpasNative.UnityExample.pickImage;
import static com.EvnoFen.SpasNative.UnityExample.pickedImage;
import static com.EvnoFen.SpasNative.UnityExample.servePicked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startUnity() {
        UnityExample.startUnity();
    }

    @Test
    public void pickImageSendsTheImageAsBase64Jpeg() throws IOException {
        MainActivity main = pickImage(Activity.RESULT_OK, picked("com.example.picker", 300, 200, 0));
        Bitmap image = pickedImage();
        assertSize(300, 200, image);
        int pixel = image.getPixel(150, 100);
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
        assertTrue(main.isFinishing());
    }

    @Test
    public void sidesOver1024AreShrunkByTheNearestPowerOfTwo() throws IOException {
        pickImage(Activity.RESULT_OK, picked("com.example.picker", 3000, 1500, 0));
        assertSize(750, 375, pickedImage());
        pickImage(Activity.RESULT_OK, picked("com.example.picker", 1400, 700, 0));
        assertSize(1400, 700, pickedImage());
    }

    @Test
    public void aPositiveOrientationTurnsTheImage() throws IOException {
        pickImage(Activity.RESULT_OK, picked("com.example.picker", 300, 200, 90));
        assertSize(200, 300, pickedImage());
    }

    @Test
    public void aDriveUriSkipsTheOrientationQuery() throws IOException {
        pickImage(Activity.RESULT_OK, picked("com.google.android.apps.docs.storage", 300, 200, 90));
        assertSize(300, 200, pickedImage());
    }

    @Test
    public void failuresAnswerTheirCodeAndFinish() {
        assertTrue(pickImage(Activity.RESULT_CANCELED, null).isFinishing());
        assertTrue(pickImage(Activity.RESULT_FIRST_USER, null).isFinishing());
        assertTrue(pickImage(Activity.RESULT_OK, null).isFinishing());
        assertTrue(pickImage(Activity.RESULT_OK, Uri.fromFile(new File(folder.getRoot(), "missing.jpg"))).isFinishing());
        assertEquals(List.of("SpasNative.OnPickImageFailed: 1", "SpasNative.OnPickImageFailed: 3",
                "SpasNative.OnPickImageFailed: 2", "SpasNative.OnPickImageFailed: 2"), answers());
    }

    /** Serves a red JPEG of the given size as the picker's pick. */
    private Uri picked(String authority, int width, int height, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return servePicked(authority, file, orientation);
    }

    private static void assertSize(int width, int height, Bitmap image) {
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }
}
