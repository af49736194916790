/*
 * Drives the image pick from AndroidBridge.PickImage through MainActivity's chooser result to the
 * Base64 JPEG answer sent to Unity. picked() writes a red JPEG and serves it at a content URI with
 * the MediaStore cursor a query gets; UnityExample.pickImage starts MainActivity and returns the
 * result, and pickedImage() decodes the last success answer. The tests fix the size rules, the
 * turn by the orientation column, and the failure codes. Native graphics mode is needed so Bitmaps
 * hold real pixels through compress and decode.
 */
package com.EvnoFen.SpasNative;

import static com.EvnoFen.SpasNative.UnityExample.answers;
import static com.EvnoFen.SpasNative.UnityExample.orientation;
import static com.EvnoFen.SpasNative.UnityExample.pickImage;
import static com.EvnoFen.SpasNative.UnityExample.pickedImage;
import static com.EvnoFen.SpasNative.UnityExample.servePicked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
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
import java.nio.file.Files;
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
        MainActivity main = pickImage(Activity.RESULT_OK, picked("com.example.picker", 300, 200, orientation(0)));
        Bitmap image = pickedImage();
        assertSize(300, 200, image);
        int pixel = image.getPixel(150, 100);
        // JPEG is lossy, so the centre pixel is only checked to be near red.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
        assertTrue(main.isFinishing());
    }

    @Test
    public void sidesOver1024AreShrunkByTheNearestPowerOfTwo() throws IOException {
        // 3000/1024 is about 2.9, whose nearest power of two is 4, so 3000x1500 is expected at
        // 750x375.
        pickImage(Activity.RESULT_OK, picked("com.example.picker", 3000, 1500, orientation(0)));
        assertSize(750, 375, pickedImage());
        // 1400/1024 is about 1.4, nearest power 1, so a side over 1024 is kept as is.
        pickImage(Activity.RESULT_OK, picked("com.example.picker", 1400, 700, orientation(0)));
        assertSize(1400, 700, pickedImage());
    }

    @Test
    public void aPositiveOrientationTurnsTheImage() throws IOException {
        pickImage(Activity.RESULT_OK, picked("com.example.picker", 300, 200, orientation(90)));
        // A 90 degree turn swaps the sides.
        assertSize(200, 300, pickedImage());
    }

    @Test
    public void aDriveUriSkipsTheOrientationQuery() throws IOException {
        // The cursor says 90 degrees, yet the size is unchanged, so the orientation is not applied
        // for this authority.
        pickImage(Activity.RESULT_OK, picked("com.google.android.apps.docs.storage", 300, 200, orientation(90)));
        assertSize(300, 200, pickedImage());
    }

    @Test
    public void aProviderWithoutTheOrientationKeepsTheImage() throws IOException {
        // No cursor, an empty cursor and a row without the column must all leave the image
        // unturned.
        pickImage(Activity.RESULT_OK, picked("com.example.picker", 300, 200, null));
        assertSize(300, 200, pickedImage());
        pickImage(Activity.RESULT_OK, picked("com.example.picker", 300, 200, new MatrixCursor(new String[] {"orientation"})));
        assertSize(300, 200, pickedImage());
        MatrixCursor noColumn = new MatrixCursor(new String[] {"_display_name"});
        noColumn.addRow(new Object[] {"photo.jpg"});
        pickImage(Activity.RESULT_OK, picked("com.example.picker", 300, 200, noColumn));
        assertSize(300, 200, pickedImage());
    }

    @Test
    public void failuresAnswerTheirCodeAndFinish() throws IOException {
        // Expected codes, in order: cancel answers 1, a user result code 3, and each OK result
        // that yields no image 2: no data, a missing file, and a file that is not an image.
        assertTrue(pickImage(Activity.RESULT_CANCELED, null).isFinishing());
        assertTrue(pickImage(Activity.RESULT_FIRST_USER, null).isFinishing());
        assertTrue(pickImage(Activity.RESULT_OK, null).isFinishing());
        assertTrue(pickImage(Activity.RESULT_OK, Uri.fromFile(new File(folder.getRoot(), "missing.jpg"))).isFinishing());
        File corrupt = folder.newFile();
        Files.write(corrupt.toPath(), "not an image".getBytes());
        assertTrue(pickImage(Activity.RESULT_OK, servePicked("com.example.picker", corrupt, orientation(0))).isFinishing());
        assertEquals(List.of("SpasNative.OnPickImageFailed: 1", "SpasNative.OnPickImageFailed: 3",
                "SpasNative.OnPickImageFailed: 2", "SpasNative.OnPickImageFailed: 2", "SpasNative.OnPickImageFailed: 2"), answers());
    }

    /** Serves a red JPEG of the given size as the picker's pick, with the cursor that a query gets. */
    private Uri picked(String authority, int width, int height, Cursor query) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // A new file per call gives each pick its own URI, since servePicked names the URI after
        // the file.
        File file = folder.newFile();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return servePicked(authority, file, query);
    }

    private static void assertSize(int width, int height, Bitmap image) {
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }
}
