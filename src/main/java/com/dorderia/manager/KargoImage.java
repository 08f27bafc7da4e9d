/*
 * Reads an image from a URI into a base64 JPEG of at most 1 MB with its longer edge at most 1600
 * px. The URI is opened three times: for the bounds, for the subsampled decode and for EXIF. Only
 * the three rotation orientations are applied. Compression lowers the quality first and shrinks
 * the bitmap when quality gets low.
 */
package com.dorderia.manager;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class KargoImage {
    private static final int MAX_BYTES = 1024 * 1024, EDGE = 1600;

    private KargoImage() {
    }

    static String read(ContentResolver resolver, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IOException("Görsel açılamadı.");
        BitmapFactory.Options sampling = new BitmapFactory.Options();
        sampling.inSampleSize = 1;
        // The sample size doubles only while one more halving would still leave at least 1600 px.
        // For example, 6000 px stops at sample 2 and decodes to 3000 px, which the matrix then
        // scales down.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampling.inSampleSize * 2) >= EDGE)
            sampling.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream input = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, sampling);
        }
        if (bitmap == null)
            throw new IOException("Görsel açılamadı.");
        int angle = 0;
        // Any failure while reading EXIF leaves the angle at 0.
        try (InputStream exifInput = resolver.openInputStream(uri)) {
            int orientation = new ExifInterface(exifInput).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                angle = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                angle = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                angle = 270;
        } catch (Exception ignored) {
        }
        float scale = Math.min(1f, EDGE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Scaling and rotation are done in one createBitmap call. For example, 3000x2000 scales by
        // 0.533 to 1600x1067.
        if (scale < 1f || angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(angle);
            Bitmap fitted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            if (fitted != bitmap)
                bitmap.recycle();
            bitmap = fitted;
        }
        // lower JPEG quality step by step; once it gets too low, shrink the image and start over
        int quality = 85;
        while (true) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            if (output.size() <= MAX_BYTES) {
                // The bitmap is a private copy here, so it is recycled before returning.
                bitmap.recycle();
                return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            }
            if (quality <= 40) {
                Bitmap smaller = Bitmap.createScaledBitmap(bitmap, Math.max(64, bitmap.getWidth() * 3 / 4),
                        Math.max(64, bitmap.getHeight() * 3 / 4), true);
                bitmap.recycle();
                bitmap = smaller;
                // Setting 100 makes the next pass use 85 after the subtraction, so each size tries
                // qualities 85, 70, 55 and 40.
                quality = 100;
            }
            quality -= 15;
        }
    }
}
