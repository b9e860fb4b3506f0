/*
 * Compresses a bitmap to JPEG bytes at the given quality, from 0 to 100, and returns them as
 * Base64 text.
 */
package com.dradavex.simplesalon.ui.common;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

    public static String encodeImage(Bitmap bitmap, int quality) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        // Base64.DEFAULT inserts line breaks into long output, so the returned string contains
        // newlines.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
