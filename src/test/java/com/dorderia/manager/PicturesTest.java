/*
 * Drives the product-picture screens end to end and then reads the stored records to check the
 * pixels. Pictures are made in memory by picture() or built inline, passed to AppHost as a gallery
 * pick, a camera shot or a phone-editor result, then saved through the UI. Each test checks the
 * result by decoding the Base64 "image" value from the workspace records, through lastPicture()
 * for a new card or record(...) for an existing product. The brush test locates the cutout view
 * with find() and drives it with stroke().
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.AppHost;

public class PicturesTest extends AppCase {
    /** A 300×200 picture: a red box on a white background, or on stripes when not plain. */
    static byte[] picture(boolean plain, Bitmap.CompressFormat format) {
        // The box spans x 100–200 and y 50–150, so (150, 100) is always red and (5, 5) is always
        // background, whatever the format or plain flag.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        // Seed 7 makes the noisy background identical on every run, so the busy-background message
        // is reproducible.
        java.util.Random noise = new java.util.Random(7);
        // Each pixel gets a random opaque colour, so no single background colour exists. The red
        // box is drawn afterwards and stays intact on top.
        if (!plain) for (int y = 0; y < 200; y++) for (int x = 0; x < 300; x++) bitmap.setPixel(x, y, 0xff000000 | noise.nextInt(0x1000000));
        paint.setColor(Color.RED);
        canvas.drawRect(100, 50, 200, 150, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 has no effect on PNG. For JPEG it keeps the red centre close enough to pass
        // the red > 240, green < 16 checks.
        bitmap.compress(format, 95, out);
        return out.toByteArray();
    }

    /**
     * Record values come back as Object, so String.valueOf yields the Base64 text. Base64.DEFAULT
     * also accepts the NO_WRAP text written by the tests.
     */
    static Bitmap decoded(Object base64) {
        byte[] bytes = Base64.decode(String.valueOf(base64), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The picture of the product saved last. */
    @SuppressWarnings("unchecked")
    private Bitmap lastPicture() {
        // A card saved through the UI is expected to be the last entry in records.products, so it
        // is read from size() - 1.
        List<Map<String, Object>> products = ((Map<String, List<Map<String, Object>>>) workspace().get("records")).get("products");
        return decoded(products.get(products.size() - 1).get("image"));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> photos(long product) { return (List<Map<String, Object>>) record("products", product).get("photos"); }

    private void openProduct(String name) {
        signInAsManager();
        tap("Stok");
        tap("Ürünler");
        tap(name);
    }

    private void newProductWithPicture(byte[] picture) {
        signInAsManager();
        quick("Ürün");
        type("Ürün adı *", "Nar ekşisi");
        tap("Fotoğraf ekle");
        tap("Galeriden seç");
        AppHost.pick(app, picture);
        AppHost.settle(app);
    }

    @Test
    public void phoneSizePhotosStillOpenInListsAndDetails() {
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[1200 * 900];
        java.util.Random noise = new java.util.Random(7);
        // Masking with 0x7f7f7f keeps each channel at 0–127 and the alpha at 0xff. The per-pixel
        // noise resists JPEG compression, which is what produces a phone-sized file.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | noise.nextInt(0x1000000) & 0x7f7f7f;
        bitmap.setPixels(pixels, 0, 1200, 0, 0, 1200, 900);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
        // 1200×900 noise at quality 75 must land between 400,000 and 524,288 bytes (512 KiB). The
        // failure message reports the actual size if the encoder drifts.
        assertTrue(out.size() + " bytes", out.size() > 400_000 && out.size() < 512 * 1024);
        String photo = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        // Products 21–24 all carry the large photo, so any list showing them has to decode it.
        for (long id : new long[] {21, 22, 23, 24}) record("products", id).put("image", photo);
        List<Map<String, Object>> shelf = new java.util.ArrayList<>();
        // Map.of is immutable, so each photo map is copied into a HashMap. Only photo 1 is marked
        // as the cover.
        for (long id = 1; id <= 3; id++) shelf.add(new java.util.HashMap<>(Map.of("id", id, "name", "Raf " + id, "image", photo, "cover", id == 1)));
        record("products", 22).put("photos", shelf);
        openProduct("Beyaz Peynir 500 g");
        // Product 22 is the only one given three photos, so "Fotoğraflar · 3" shows that the
        // opened product's detail decoded all of them and still rendered its stock row.
        shows("Fotoğraflar · 3", "Eldeki miktar");
    }

    @Test
    public void galleryPhotosAreAddedMadeCoverViewedAndDeleted() {
        openProduct("Zeytinyağı 1 L");
        shows("Fotoğraflar · 0");
        tap("+ Fotoğraf");
        tap("Galeriden seç");
        AppHost.pick(app, picture(true, Bitmap.CompressFormat.JPEG));
        AppHost.settle(app);
        tap("Fotoğrafı kaydet");
        tap("Kaydet");
        shows("Fotoğraf kaydedildi.", "Fotoğraflar · 1", "Ana fotoğraf");
        // The first saved photo also becomes the product image, so its centre pixel must be the
        // red box.
        int center = decoded(record("products", 21).get("image")).getPixel(150, 100);
        assertTrue(Color.red(center) > 240 && Color.green(center) < 16);
        tap("+ Fotoğraf");
        type("Fotoğraf adı", "Arka etiket");
        tap("Galeriden seç");
        AppHost.pick(app, picture(false, Bitmap.CompressFormat.PNG));
        AppHost.settle(app);
        tap("Fotoğrafı kaydet");
        tap("Kaydet");
        shows("Fotoğraflar · 2", "Fotoğraf 2");
        tap("Fotoğraf 2");
        tap("Ana fotoğraf yap");
        tap("Onayla");
        // Making photo 2 the cover must copy its exact Base64 text into the product's image field.
        assertEquals(photos(21).get(1).get("image"), record("products", 21).get("image"));
        tap("Fotoğraf 1");
        tap("Görüntüle");
        shows("Görsel");
        back();
        tap("Fotoğraf 1");
        tap("Fotoğrafı sil");
        tap("Onayla");
        shows("Fotoğraflar · 1", "Ana fotoğraf");
        // After deleting photo 1, the remaining photo moves to index 0 and keeps its given name.
        assertEquals("Arka etiket", photos(21).get(0).get("name"));
        tap("‹");
        assertTrue(AppHost.control(app, "Ürün görseli") != null);
    }

    @Test
    public void takenPhotoIsSetOnTheCard() throws Exception {
        signInAsManager();
        quick("Ürün");
        type("Ürün adı *", "Kuru kayısı");
        tap("Fotoğraf ekle");
        tap("Fotoğraf çek");
        AppHost.camera(app, picture(true, Bitmap.CompressFormat.JPEG));
        AppHost.settle(app);
        shows("Görseli düzenle", "Arka planı düzelt");
        back();
        shows("Fotoğrafı düzenle");
        tap("Kaydet");
        tap("Kaydet");
        shows("Kart kaydedildi.", "Kuru kayısı", "Fotoğraflar · 1");
        Bitmap stored = lastPicture();
        // Width 300 shows that the taken photo was stored at its original size.
        assertEquals(300, stored.getWidth());
    }

    @Test
    public void plainBackgroundIsMadeTransparent() {
        newProductWithPicture(picture(true, Bitmap.CompressFormat.PNG));
        tap("Arka planı düzelt");
        tap("Basit fon temizle");
        tap("Önizle");
        AppHost.settle(app);
        shows("Görseli düzenle");
        back();
        tap("Kaydet");
        tap("Kaydet");
        Bitmap cut = lastPicture();
        // The corner pixel, taken from the plain white background, must become fully transparent,
        // while the red centre stays exactly opaque red.
        assertEquals(0, Color.alpha(cut.getPixel(5, 5)));
        assertEquals(Color.RED, cut.getPixel(150, 100));
    }

    @Test
    public void busyBackgroundGivesItsMessage() {
        newProductWithPicture(picture(false, Bitmap.CompressFormat.PNG));
        tap("Arka planı düzelt");
        tap("Basit fon temizle");
        tap("Önizle");
        // The noisy picture has no single background colour, so the simple cleaner refuses with
        // this message and does not guess.
        shows("Tek renk fon belirlenemedi. Elle düzeltmeyi veya telefon düzenleyicisini kullanın.");
    }

    @Test
    public void brushErasesRestoresAndUndoes() {
        newProductWithPicture(picture(true, Bitmap.CompressFormat.PNG));
        tap("Arka planı düzelt");
        tap("Elle sil / geri boya");
        shows("Arka planı elle düzelt");
        View cutout = AppHost.control(app, "Arka plan silme ve geri boyama alanı");
        // If AppHost.control finds no view, the search falls back to content descriptions across
        // all windows.
        cutout = cutout == null ? find("Arka plan silme ve geri boyama alanı") : cutout;
        stroke(cutout, 0.5f);
        // The 0.15 stroke is undone by "Geri al" on the next line. That is why the pixel at 0.15 ×
        // 300 = 45 must stay opaque below.
        stroke(cutout, 0.15f);
        tap("Geri al");
        tap("Geri boya");
        stroke(cutout, 0.5f);
        tap("Sil");
        // Erase mode is back on, so this stroke clears the pixel at 0.85 × 300 = 255, which is
        // asserted transparent below.
        stroke(cutout, 0.85f);
        tap("Uygula");
        AppHost.settle(app);
        back();
        tap("Kaydet");
        tap("Kaydet");
        Bitmap painted = lastPicture();
        // The restore-mode stroke at 0.5 passed over the centre, so (150, 100) must still be exact
        // red.
        assertEquals(Color.RED, painted.getPixel(150, 100));
        assertEquals(0xff, Color.alpha(painted.getPixel(45, 100)));
        assertEquals(0, Color.alpha(painted.getPixel(255, 100)));
    }

    @Test
    public void phoneEditorChangesThePictureInPlace() throws Exception {
        newProductWithPicture(picture(true, Bitmap.CompressFormat.JPEG));
        AppHost.installEditor(app);
        tap("Arka planı düzelt");
        tap("Telefonun fotoğraf düzenleyicisi");
        AppHost.edit(app, bytes -> {
            // Decoded bitmaps may be immutable, and a Canvas needs a mutable one, so the edit
            // works on an ARGB_8888 copy. Filling it blue makes any pixel prove that the edited
            // bytes replaced the picture.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length).copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(bitmap).drawColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        });
        AppHost.settle(app);
        back();
        tap("Kaydet");
        tap("Kaydet");
        int pixel = lastPicture().getPixel(10, 10);
        // Bounds instead of exact equality allow for colour loss. The hex value is shown if the
        // check fails.
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 240 && Color.red(pixel) < 16 && Color.green(pixel) < 16);
    }

    private View find(String description) {
        for (View window : AppHost.windows(app)) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            // Matches by content description, not visible text. The first match in window order
            // wins.
            window.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (!found.isEmpty()) return found.get(0);
        }
        // Reaching here means no window holds such a view, so the test fails with the description
        // named.
        throw new AssertionError("no " + description);
    }

    /** A finger drawn down the picture at a fraction of its width. */
    private void stroke(View view, float across) {
        long now = SystemClock.uptimeMillis();
        // The stroke is vertical at one x, from 40% to 60% of the view's height, so it covers only
        // one narrow column at the chosen fraction.
        float x = view.getWidth() * across, top = view.getHeight() * 0.4f, bottom = view.getHeight() * 0.6f;
        // Every event shares downTime now and is 10 ms apart, which keeps DOWN, MOVE and UP one
        // gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, top, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, bottom, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, bottom, 0));
    }
}
