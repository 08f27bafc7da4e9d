/*
 * Converts picked photos and edited bitmaps to base64 strings of at most 512 KB, and back. read
 * loads the stream (up to 20 MB), checks the image size, subsamples it, applies the EXIF
 * orientation and hands the result to encode. decode rejects payloads over MAX_BYTES. background
 * runs BackgroundMask.remove over the pixels. encode shrinks the image until it compresses under
 * the byte limit.
 */
package com.dorderia.manager;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ImageTools {
    static final int MAX_BYTES = 512 * 1024;
    static final int MAX_EDGE = 1280;

    private ImageTools() {
    }

    static String read(ContentResolver resolver, Uri uri) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null)
                throw new IOException("Görsel açılamadı.");
            byte[] block = new byte[16 * 1024];
            int read;
            while ((read = input.read(block)) != -1) {
                // The size is checked before each write, so at most 20 MB is ever buffered.
                if (data.size() + read > 20 * 1024 * 1024)
                    throw new IllegalArgumentException("Fotoğraf 20 MB'den küçük olmalı.");
                data.write(block, 0, read);
            }
        }
        byte[] bytes = data.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without allocating pixels. Images with no positive
        // size, or with more than 160 million pixels, are rejected.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > 160_000_000L)
            throw new IllegalArgumentException("Geçerli bir fotoğraf seçin.");
        BitmapFactory.Options sampling = new BitmapFactory.Options();
        sampling.inSampleSize = 1;
        // The sample size doubles until the longer edge divided by it is at most 1280. For
        // example, 4000 px passes through 2000 and stops at sample 4, giving 1000 px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampling.inSampleSize > MAX_EDGE)
            sampling.inSampleSize *= 2;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, sampling);
        if (decoded == null)
            throw new IllegalArgumentException("Bu görsel biçimi açılamadı.");
        int orientation;
        try {
            // Orientation is read from the same buffered bytes. An IOException falls back to
            // normal orientation.
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bytes));
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            // Transpose is a 90° rotation followed by a horizontal mirror; transverse uses 270°
            // the same way.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
        }
        // An identity matrix means no correction, so the decoded bitmap is used as is.
        Bitmap corrected = matrix.isIdentity() ? decoded : Bitmap.createBitmap(decoded, 0, 0,
                decoded.getWidth(), decoded.getHeight(), matrix, true);
        return encode(corrected);
    }

    static Bitmap decode(String data) {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        if (bytes.length > MAX_BYTES)
            throw new IllegalArgumentException("Görsel çok büyük.");
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null)
            throw new IllegalArgumentException("Görsel açılamadı.");
        return bitmap;
    }

    static String rotate(String current) {
        Bitmap bitmap = decode(current);
        Matrix matrix = new Matrix();
        // Rotates 90° clockwise; the swapped dimensions go back through encode.
        matrix.setRotate(90);
        return encode(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true));
    }

    static String background(String source, int tolerance) {
        Bitmap input = bounded(decode(source));
        int width = input.getWidth();
        int height = input.getHeight();
        // The pixel array is row-major with a stride of width, which is the layout
        // BackgroundMask.remove receives along with the dimensions.
        int[] pixels = new int[width * height];
        input.getPixels(pixels, 0, width, 0, 0, width, height);
        Bitmap output = Bitmap.createBitmap(BackgroundMask.remove(pixels, width, height, tolerance),
                width, height, Bitmap.Config.ARGB_8888);
        // Marking the output as having alpha makes encode choose PNG, so removed areas stay
        // transparent.
        output.setHasAlpha(true);
        return encode(output);
    }

    private static Bitmap bounded(Bitmap source) {
        // Example: a 2560x1440 input gives scale 0.5 and 1280x720, while images within 1280 px are
        // returned unchanged.
        float scale = Math.min(1f, MAX_EDGE / (float) Math.max(source.getWidth(), source.getHeight()));
        if (scale >= 1f)
            return source;
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
    }

    static String encode(Bitmap source) {
        Bitmap bitmap = bounded(source);
        // Images with alpha are saved as PNG so transparency survives, others as JPEG at quality
        // 88; PNG ignores the quality value.
        boolean transparent = bitmap.hasAlpha();
        int quality = 88;
        for (int attempt = 0; attempt < 9; attempt++) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(transparent ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    quality, output);
            if (output.size() <= MAX_BYTES)
                return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            // Each failed attempt scales by 3/4 with a 64 px floor, for example 1280, 960, 720 and
            // so on. After nine attempts the method throws.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(64, bitmap.getWidth() * 3 / 4),
                    Math.max(64, bitmap.getHeight() * 3 / 4), true);
        }
        throw new IllegalArgumentException("Görsel küçültülemedi. Daha sade bir fotoğraf seçin.");
    }
}
