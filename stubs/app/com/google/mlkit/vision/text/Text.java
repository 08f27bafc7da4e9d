/* Stand-in for ML Kit's Text result (see TextRecognition): blocks of lines with their text and boxes. */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

public final class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) { this.blocks = blocks; }

    public List<TextBlock> getTextBlocks() { return blocks; }

    public static final class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) { this.lines = lines; }

        public List<Line> getLines() { return lines; }
    }

    /**
     * Only text and box; ML Kit's Line also gives its elements and corner points.
     */
    public static final class Line {
        private final String text;
        private final Rect box;

        Line(String text, Rect box) { this.text = text; this.box = box; }

        public String getText() { return text; }

        public Rect getBoundingBox() { return box; }
    }
}
