/*
 * Checks image intake rules under Robolectric. Pictures read through a content resolver are
 * decoded, bounded and checked. Bitmaps are encoded as JPEG or PNG within a byte limit.
 * BackgroundMask cuts a plain background away from a pixel array. Two private helpers feed bytes
 * in through a content URI and assert the exact message of a refusal.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {
    /**
     * fail throws an AssertionError, which this catch does not take, so work that returns normally
     * fails the test. Only an IllegalArgumentException with exactly this message passes.
     */
    private static void refused(Runnable work, String message) {
        try { work.run(); fail("accepted"); } catch (IllegalArgumentException expected) { assertEquals(message, expected.getMessage()); }
    }

    private static String read(byte[] bytes) throws Exception {
        // System.nanoTime makes each URI distinct, so a second read in the same test gets its own
        // registered stream and not one that is already consumed.
        Uri uri = Uri.parse("content://media/test/" + System.nanoTime());
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return ImageTools.read(RuntimeEnvironment.getApplication().getContentResolver(), uri);
    }

    @Test
    public void readPicturesAreBoundedAndNonPicturesRefused() throws Exception {
        Bitmap wide = Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // A 3000 by 1000 JPEG is read back and decoded. The result must be no wider than MAX_EDGE
        // and at least 750 wide, and its 3:1 shape must hold within 0.05, so the picture is scaled
        // down and not cropped.
        Bitmap read = ImageTools.decode(read(out.toByteArray()));
        assertTrue(read.getWidth() <= ImageTools.MAX_EDGE && read.getWidth() >= 750);
        assertEquals(3.0, read.getWidth() / (double) read.getHeight(), 0.05);
        // Plain UTF-8 text is not a picture, so read must refuse it with the "Geçerli bir fotoğraf
        // seçin." message.
        try { read("bu bir fotoğraf değil".getBytes("UTF-8")); fail("accepted"); }
        catch (IllegalArgumentException expected) { assertEquals("Geçerli bir fotoğraf seçin.", expected.getMessage()); }
        // MAX_BYTES + 1 zero bytes, Base64 encoded without line breaks, must be refused with the
        // size message rather than as an invalid picture.
        refused(() -> ImageTools.decode(Base64.encodeToString(new byte[ImageTools.MAX_BYTES + 1], Base64.NO_WRAP)), "Görsel çok büyük.");
    }

    @Test
    public void encodingKeepsTransparencyAsPngAndFitsTheLimit() {
        Bitmap noisy = Bitmap.createBitmap(1280, 1280, Bitmap.Config.ARGB_8888);
        java.util.Random random = new java.util.Random(3);
        int[] pixels = new int[1280 * 1280];
        // Seeded random RGB with full alpha gives noise that compresses poorly, a hard case for
        // fitting under MAX_BYTES. Seed 3 keeps every run the same.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        noisy.setPixels(pixels, 0, 1280, 0, 0, 1280, 1280);
        noisy.setHasAlpha(false);
        byte[] jpeg = Base64.decode(ImageTools.encode(noisy), Base64.DEFAULT);
        assertTrue(jpeg.length <= ImageTools.MAX_BYTES);
        // A JPEG stream starts with the bytes 0xFF 0xD8, so 0xd8 at byte 1 shows that the opaque
        // bitmap was written as JPEG.
        assertEquals(0xd8, jpeg[1] & 0xff);
        Bitmap clear = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        clear.setHasAlpha(true);
        byte[] png = Base64.decode(ImageTools.encode(clear), Base64.DEFAULT);
        // A PNG signature has 'P' at byte 1, so a bitmap flagged with alpha must come out as PNG,
        // which keeps its transparency.
        assertEquals('P', png[1]);
    }

    @Test
    public void backgroundMaskRules() {
        int white = 0xffffffff, red = 0xffff0000, grey = 0xffd0d0d0;
        int[] box = new int[25];
        java.util.Arrays.fill(box, white);
        box[12] = red;
        // On a 5 by 5 white grid, index 12 is the centre (row 2, column 2). With tolerance 30 the
        // white corner must become fully transparent (alpha byte 0), while the red centre stays
        // exactly as it was.
        int[] cut = BackgroundMask.remove(box, 5, 5, 30);
        assertEquals(0, cut[0] >>> 24);
        assertEquals(red, cut[12]);
        int[] soft = box.clone();
        soft[7] = grey;
        // Index 7 is row 1, column 2, next to the centre. With tolerance 5 this light grey lies
        // too far from white to be removed fully, so some alpha must remain.
        assertTrue((BackgroundMask.remove(soft, 5, 5, 5)[7] >>> 24) > 0);
        int[] plain = new int[25];
        java.util.Arrays.fill(plain, white);
        // An all-white image has nothing to tell apart from its background, so remove refuses it
        // and points the user to the manual erase and repaint tool.
        refused(() -> BackgroundMask.remove(plain, 5, 5, 30), "Ürün fondan ayırt edilemedi. Elle sil / geri boya aracını kullanın.");
        int[] transparent = box.clone();
        transparent[0] = 0;
        // When the input already holds a transparent pixel, remove must return the pixels
        // unchanged.
        assertArrayEquals(transparent, BackgroundMask.remove(transparent, 5, 5, 30));
        // Four pixels cannot fill a 3 by 3 image of nine, so the size check refuses the input.
        refused(() -> BackgroundMask.remove(new int[4], 3, 3, 30), "Görsel boyutu uygun değil.");
    }
}
