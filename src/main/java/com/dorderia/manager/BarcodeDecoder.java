/*
 * Decodes one grayscale frame with ZXing, limited to common 1D product codes plus QR and Data
 * Matrix. It tries the frame as given and then rotated 90 degrees. Text comes back only when it
 * has 1 to 120 characters and no control characters; bad dimensions, a short buffer or no match
 * give null.
 */
package com.dorderia.manager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

final class BarcodeDecoder {
    static String decode(byte[] luminance, int width, int height) {
        // Öncelikle normal yön, olmazsa 90° çevrilmiş kare daha okunur.
        if (width < 1 || height < 1 || width > 2048 || height > 2048 || luminance == null ||
                luminance.length < width * height)
            return null;
        // A new reader per call, so concurrent calls share no decoder state.
        MultiFormatReader reader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE,
                BarcodeFormat.DATA_MATRIX));
        reader.setHints(hints);
        int w = width, h = height;
        byte[] data = luminance;
        try {
            for (int pass = 0; pass < 2; pass++) {
                try {
                    // Reads the first w*h bytes as luminance over the whole frame, with no crop
                    // and no mirroring.
                    Result result = reader.decodeWithState(new BinaryBitmap(
                            new HybridBinarizer(new PlanarYUVLuminanceSource(
                                    data, w, h, 0, 0, w, h, false))));
                    String text = result.getText();
                    // A decoded value that fails these checks returns null at once, without trying
                    // the rotated pass.
                    if (text == null || text.isEmpty() || text.length() > 120)
                        return null;
                    for (int i = 0; i < text.length(); i++) {
                        if (Character.isISOControl(text.charAt(i)))
                            return null;
                    }
                    return text;
                } catch (ReaderException e) {
                    // Not-found, checksum and format failures reset the reader and fall through to
                    // the rotation.
                    reader.reset();
                }
                if (pass == 0) {
                    byte[] rotated = new byte[w * h];
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++)
                            rotated[x * h + (h - y - 1)] = data[y * w + x];
                    }
                    data = rotated;
                    int oldWidth = w; w = h; h = oldWidth;
                }
            }
            return null;
        } finally {
            // Runs on every exit, including the early returns.
            reader.reset();
        }
    }
}
