/* Part of the ML Kit stand-in: runs Debian's tesseract on an image and groups its words into lines. */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Tesseract {
    private Tesseract() { }

    static Text read(byte[] image) throws IOException, InterruptedException {
        File file = File.createTempFile("ocr", ".img");
        try {
            Files.write(file.toPath(), image);
            // Recognition needs the tesseract program installed. ProcessBuilder.start throws
            // IOException when it cannot run it, and a nonzero exit also becomes an IOException.
            Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("tesseract failed");
            return parse(tsv);
        } finally {
            file.delete();
        }
    }

    /** Columns: level page block paragraph line word left top width height confidence text. */
    static Text parse(String tsv) {
        Map<String, List<Text.Line>> blocks = new LinkedHashMap<>();
        Map<String, StringBuilder> words = new LinkedHashMap<>();
        Map<String, Rect> boxes = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cell = row.split("\t", -1);
            if (cell.length < 12 || !"5".equals(cell[0]) || cell[11].trim().isEmpty()) continue;
            String line = cell[2] + "/" + cell[3] + "/" + cell[4];
            int left = Integer.parseInt(cell[6]), top = Integer.parseInt(cell[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cell[8]), top + Integer.parseInt(cell[9]));
            StringBuilder text = words.computeIfAbsent(line, key -> new StringBuilder());
            text.append(text.length() > 0 ? " " : "").append(cell[11].trim());
            boxes.merge(line, box, (a, b) -> { a.union(b); return a; });
            blocks.computeIfAbsent(cell[2], key -> new ArrayList<>());
        }
        for (Map.Entry<String, StringBuilder> line : words.entrySet())
            blocks.get(line.getKey().split("/")[0]).add(new Text.Line(line.getValue().toString(), boxes.get(line.getKey())));
        List<Text.TextBlock> result = new ArrayList<>();
        for (List<Text.Line> lines : blocks.values()) result.add(new Text.TextBlock(lines));
        return new Text(result);
    }
}
