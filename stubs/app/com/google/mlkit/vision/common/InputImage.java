/* Stand-in for ML Kit's InputImage (not usable off a phone): the image's bytes, read through the app's content resolver. */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InputImage {
    private final byte[] bytes;

    private InputImage(byte[] bytes) { this.bytes = bytes; }

    /**
     * Keeps the bytes undecoded, whereas ML Kit decodes the file into a bitmap.
     */
    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Cannot open " + uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return new InputImage(out.toByteArray());
        }
    }

    /** The encoded image (PNG, JPEG, …). */
    public byte[] bytes() { return bytes; }
}
