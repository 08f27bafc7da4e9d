/*
 * Stand-in for ML Kit text recognition (not usable off a phone): the image is handed to Debian's
 * tesseract, whose word boxes (tsv output) become the blocks and lines of a Text.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() { }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return image -> new Task<>(() -> Tesseract.read(image.bytes()));
    }
}
