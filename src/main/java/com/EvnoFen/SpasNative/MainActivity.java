/*
 * Runs one image pick for Unity. onCreate reads the "action" extra and opens a chooser for image
 * content, using the action's ordinal as the request code; onActivityResult maps that code back to
 * the action. For a picked image it reads the bounds, decodes a power-of-two downsample and
 * rotates it by any MediaStore orientation it finds. It then sends the image to Unity as Base64
 * JPEG. Both outcomes end in finish(), so the activity lasts for one pick.
 */
package com.EvnoFen.SpasNative;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity {

    /**
     * Longest side, in pixels, above which an image is downsampled by a power of two, so the
     * result only roughly meets this size.
     */
    private static int minImageSize = 1024;

    private static Intent createGetContentIntent(String type)
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * Matches the Drive document provider's authority; such URIs skip the orientation query below.
     */
    public static boolean isGoogleDriveUri(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority());
    }

    /**
     * Starts the chooser for a result unless intent is null, in which case onActivityResult never
     * runs.
     */
    public static void safedk_MainActivity_startActivityForResult_92dc95703b72380ed12e24efafbd8502(MainActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/EvnoFen/SpasNative/MainActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is the ordinal that onCreate passed, so it indexes back to the same
        // action; a code outside the enum range would throw.
        ActionType action = ActionType.values()[requestCode];

        if (Activity.RESULT_OK != resultCode)
        {
            if (action == ActionType.PickImage)
            {
                // Failure codes sent to Unity: "1" cancelled, "3" any other non-OK result, "2"
                // missing data, a read error or an image that does not decode.
                UnityPlayer.UnitySendMessage("SpasNative", "OnPickImageFailed", resultCode == RESULT_CANCELED ? "1" : "3");
            }

            finish();

            return;
        }

        if (action == ActionType.PickImage)
        {
            if(data != null && data.getData() != null) {

                Uri uri = data.getData();
                // Requests a garbage collection before the full decode allocates a large bitmap.
                System.gc();

                try {

                    // This first stream is read only for dimensions, since inJustDecodeBounds
                    // returns no bitmap; that pass consumes it, so a second stream is opened for
                    // the real decode.
                    InputStream boundsStream =
                            getContentResolver().openInputStream(uri);

                    BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
                    boundsOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(boundsStream, null, boundsOptions);

                    Log.e("SpasNative", "height : " + boundsOptions.outHeight + " width : " + boundsOptions.outWidth);

                    int scale = 1;
                    if (boundsOptions.outHeight > minImageSize || boundsOptions.outWidth > minImageSize)
                    {
                        // Rounds, in log space, to the power of two nearest the ratio of the
                        // longer side to minImageSize. For 4000x3000: 1024/4000 = 0.256, log base
                        // 0.5 is about 1.97, which rounds to 2, so scale 4 and a decode near
                        // 1000x750. A side of 2048 gives scale 2. A side under about 1448 rounds
                        // to 0, so scale stays 1 and the image keeps full size.
                        scale = (int)Math.pow(2, Math.round(Math.log(minImageSize / (double) Math.max(boundsOptions.outHeight, boundsOptions.outWidth)) / Math.log(0.5)));
                    }

                    Log.e("SpasNative", "scale : " + scale);

                    BitmapFactory.Options imageOptions = new BitmapFactory.Options();
                    imageOptions.inSampleSize = scale;
                    boundsStream.close();

                    InputStream inputStream =
                            getContentResolver().openInputStream(uri);

                    Bitmap bitmap = BitmapFactory.decodeStream(
                            inputStream, null, imageOptions);

                    inputStream.close();

                    // decodeStream returns null for data it cannot decode; throwing here sends
                    // failure code "2".
                    if (bitmap == null) {
                        throw new IOException("Cannot decode " + uri);
                    }

                    // -1 means unknown orientation. Drive URIs skip the MediaStore query, a provider
                    // without a row or the column leaves it unknown, and only positive angles rotate
                    // the bitmap.
                    int rotation = -1;
                    if(!isGoogleDriveUri(uri))
                    {
                        String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
                        Cursor cur = getContentResolver().query(uri, orientationColumn, null, null, null);
                        if (cur != null) {
                            try {
                                cur.getCount();
                                int column = cur.getColumnIndex(orientationColumn[0]);
                                if (column >= 0 && cur.moveToFirst()) {
                                    rotation = cur.getInt(column);
                                }
                            } finally {
                                cur.close();
                            }
                        }
                    }

                    Log.e("SpasNative", "orientation : " + rotation);

                    if(rotation > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        // Rotating by 90 or 270 degrees gives a bitmap with width and height
                        // swapped; filter true smooths the resampling.
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }

                    Log.e("SpasNative", "height : " + imageOptions.outHeight + " width : " + imageOptions.outWidth);

                    Log.e("SpasNative", bitmap.toString());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // JPEG at quality 100, then Base64.DEFAULT, which breaks the output into
                    // lines; Unity gets the whole image as one message string.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] b = byteArrayOutputStream.toByteArray();
                    String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
                    byteArrayOutputStream.close();
                    UnityPlayer.UnitySendMessage("SpasNative", "OnPickImageSuccess", encodedImage);
                    bitmap.recycle();
                }
                catch (IOException e) {
                    e.printStackTrace();

                    UnityPlayer.UnitySendMessage("SpasNative", "OnPickImageFailed", "2");
                }
            }
            else
            {
                UnityPlayer.UnitySendMessage("SpasNative", "OnPickImageFailed", "2");
            }
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras, as AndroidBridge.PickImage sets them; a bundle
        // without the key gives 0 from getInt, and so the first enum constant.
        ActionType action = ActionType.values()[bundle.getInt("action")];

        Intent intent = null;
        if (action == ActionType.PickImage)
        {
            intent = createGetContentIntent("image/*");
            Intent chooserIntent = Intent.createChooser(intent, "Select an image");
            safedk_MainActivity_startActivityForResult_92dc95703b72380ed12e24efafbd8502(this, chooserIntent, action.ordinal());
        }
    }
}
