/*
 * Removes a near-solid background from an ARGB image by finding the most common opaque border
 * colour, then flood-filling four-connected pixels from the border that are close to it. Matched
 * pixels become fully or partly transparent in a copy. The copy is returned unless the size is
 * invalid, no dominant colour is found, or every pixel ends transparent.
 */
package com.dorderia.manager;

/** Edge-connected near-solid-colour background removal for product images. */
final class BackgroundMask {
    private BackgroundMask() {}
    /**
     * The tolerance is clamped to 5..100, so 3 becomes 5 and 150 becomes 100.
     */
    static int[] remove(int[] source, int width, int height, int toleranceValue) {
        // The long cast keeps width * height from overflowing int. The 2,000,000 cap bounds the
        // queue and visited arrays.
        if (width < 1 || height < 1 || source.length != (long) width * height || source.length > 2_000_000) throw new IllegalArgumentException("Görsel boyutu uygun değil.");
        // A queue the size of the image is enough because the visited flags let each index enter
        // it only once.
        int[] pixels = source.clone(); int[] queue = new int[source.length]; boolean[] visited = new boolean[source.length];
        // A fully transparent top-left pixel returns the copy untouched.
        if (source[0] >>> 24 == 0) return pixels;
        int background = dominantBorder(source, width, height), tolerance = Math.max(5, Math.min(100, toleranceValue)); int write = 0;
        // Seed the flood fill with every matching border pixel.
        for (int x = 0; x < width; x++) {
            int top = x, bottom = (height - 1) * width + x;
            if (matches(source[top], background, tolerance + 12) && !visited[top]) { visited[top] = true; queue[write++] = top; }
            if (matches(source[bottom], background, tolerance + 12) && !visited[bottom]) { visited[bottom] = true; queue[write++] = bottom; }
        }
        // Corner pixels appear in both border loops, and a one-row image has the same top and
        // bottom index; the visited check stops duplicates.
        for (int y = 0; y < height; y++) {
            int left = y * width, right = left + width - 1;
            if (matches(source[left], background, tolerance + 12) && !visited[left]) { visited[left] = true; queue[write++] = left; }
            if (matches(source[right], background, tolerance + 12) && !visited[right]) { visited[right] = true; queue[write++] = right; }
        }
        // Breadth-first queue: write keeps growing as neighbours are added, and read chases it.
        for (int read = 0; read < write; read++) {
            // With tolerance 20 and distance 26, the alpha 255 becomes round(255 * 6 / 12) = 128.
            // Only distances below 32 are ever queued, so the factor stays under 1.
            int index = queue[read]; double distance = distance(source[index], background); int alpha = source[index] >>> 24;
            // Fully clear within tolerance, soft edge over the next 12 units.
            int output = distance <= tolerance ? 0 : (int) Math.round(alpha * Math.min(1, (distance - tolerance) / 12.0));
            // Only alpha is replaced; the RGB bits are kept.
            pixels[index] = (output << 24) | (pixels[index] & 0xffffff); int x = index % width, y = index / width;
            if (x > 0 && !visited[index - 1] && matches(source[index - 1], background, tolerance + 12)) { visited[index - 1] = true; queue[write++] = index - 1; }
            if (x + 1 < width && !visited[index + 1] && matches(source[index + 1], background, tolerance + 12)) { visited[index + 1] = true; queue[write++] = index + 1; }
            if (y > 0 && !visited[index - width] && matches(source[index - width], background, tolerance + 12)) { visited[index - width] = true; queue[write++] = index - width; }
            if (y + 1 < height && !visited[index + width] && matches(source[index + width], background, tolerance + 12)) { visited[index + width] = true; queue[write++] = index + width; }
        }
        for (int pixel : pixels) if (pixel >>> 24 > 0) return pixels;
        throw new IllegalArgumentException("Ürün fondan ayırt edilemedi. Elle sil / geri boya aracını kullanın.");
    }
    /**
     * Root-mean-square channel difference, from 0 to 255, ignoring alpha: white against black
     * gives 255.
     */
    private static double distance(int a, int b) {
        int dr = ((a >> 16) & 255) - ((b >> 16) & 255), dg = ((a >> 8) & 255) - ((b >> 8) & 255), db = (a & 255) - (b & 255);
        return Math.sqrt((dr * dr + dg * dg + db * db) / 3.0);
    }
    /**
     * Fully transparent pixels always match, so the fill passes through them.
     */
    private static boolean matches(int pixel, int background, int tolerance) { return pixel >>> 24 == 0 || distance(pixel, background) < tolerance; }
    /** Average colour of the most common 3-bit-per-channel bucket among opaque border pixels. */
    private static int dominantBorder(int[] pixels, int width, int height) {
        // 512 buckets give eight levels per channel.
        int[] counts = new int[512], red = new int[512], green = new int[512], blue = new int[512]; int max = 0, sampled = 0;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            if (y != 0 && y != height - 1 && x != 0 && x != width - 1) continue;
            int p = pixels[y * width + x]; if (p >>> 24 < 240) continue;
            // For example, r=255, g=128, b=0 falls in bucket 7*64 + 4*8 + 0 = 480.
            int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255, bucket = (r >> 5) * 64 + (g >> 5) * 8 + (b >> 5);
            counts[bucket]++; red[bucket] += r; green[bucket] += g; blue[bucket] += b; sampled++;
        }
        // Ties keep the lower bucket index.
        for (int i = 1; i < counts.length; i++) if (counts[i] > counts[max]) max = i;
        // The winner needs at least a tenth of the samples, so 400 samples need 40. With no opaque
        // border pixels the threshold is 1 and the count is 0, so it throws.
        if (counts[max] < Math.max(1, sampled / 10)) throw new IllegalArgumentException("Tek renk fon belirlenemedi. Elle düzeltmeyi veya telefon düzenleyicisini kullanın.");
        return 0xff000000 | ((red[max] / counts[max]) << 16) | ((green[max] / counts[max]) << 8) | (blue[max] / counts[max]);
    }
}
