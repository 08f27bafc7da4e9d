package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.AppHost;

public class BarcodeTest extends AppCase {
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> lines(long picking) { return (List<Map<String, Object>>) record("stock", picking).get("lines"); }

    private double number(Object value) { return ((Number) value).doubleValue(); }

    @Test
    public void scannedBarcodeOpensItsProduct() throws Exception {
        signInAsManager();
        tap("Stok");
        tap("Barkod okut");
        AppHost.scan(app, "8690000000029");
        shows("Beyaz Peynir 500 g", "8690000000029", "Stokta 24");
    }

    @Test
    public void unknownBarcodeOffersANewCardAndSharedOnesAChoice() throws Exception {
        signInAsManager();
        tap("Stok");
        tap("Barkod okut");
        AppHost.scan(app, "8690000000098");
        shows("Yeni ürün");
        tap("Stok");
        shows("8690000000098");
        back();
        tap("Çık");
        tap("Stok");
        tap("Barkod okut");
        AppHost.scan(app, "8690000000050");
        shows("Barkod eşleşmesi seçin", "Bal 850 g", "Bal 850 g · kampanya paketi");
        tap("Bal 850 g · kampanya paketi");
        shows("Stokta 3", "390,00 ₺");
    }

    @Test
    public void scannerTakesATypedBarcodeAndTurnsTheTorchOn() throws Exception {
        signInAsManager();
        tap("Stok");
        tap("Barkod okut");
        Activity scanner = AppHost.openScanner(app);
        Camera camera = AppHost.camera(scanner);
        Camera.Parameters parameters = camera.getParameters();
        Shadows.shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        AppHost.tap(scanner, "Flaş");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        AppHost.tap(scanner, "Barkodu elle gir");
        AppHost.type(scanner, "Ürün barkodu", "8690000000043");
        AppHost.tap(scanner, "Ürünü bul");
        AppHost.finish(app, scanner);
        shows("Karton Koli");
    }

    @Test
    public void deniedCameraIsAskedForOnceAndLeavesTypingTheBarcode() throws Exception {
        signInAsManager();
        tap("Stok");
        tap("Barkod okut");
        ActivityController<BarcodeActivity> scanner = Robolectric.buildActivity(BarcodeActivity.class, Shadows.shadowOf(app).getNextStartedActivityForResult().intent).setup();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(scanner.get()).getLastRequestedPermission();
        scanner.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        scanner.pause().resume();
        assertSame(asked, Shadows.shadowOf(scanner.get()).getLastRequestedPermission());
        assertTrue(AppHost.screen(scanner.get()).contains("Kamera izni verilmedi. Barkodu ürün aramasına elle girebilirsiniz."));
    }

    @Test
    public void barcodeIsScannedIntoTheProductCard() throws Exception {
        signInAsManager();
        quick("Ürün");
        tap("Stok");
        tap("Kameradan barkod oku");
        AppHost.scan(app, "8690000000081");
        shows("8690000000081");
    }

    @Test
    public void shipmentQuantitiesByScanAndTyping() throws Exception {
        signInAsManager();
        tap("Sevk bekliyor, 1");
        tap("WH/OUT/00051");
        tap("Barkod / İşlenen miktarlar");
        shows("Sevkiyat miktarları", "Çay 1 kg", "Talep: 1 Adet", "Beyaz Peynir 500 g", "Talep: 2 Adet");
        tap("Barkod okut");
        AppHost.scan(app, "8690000000036");
        shows("Ürün bulundu. İşlenen miktarı girin.");
        type("İşlenen miktar", "1");
        tap("Miktarları kaydet");
        tap("Kaydet");
        shows("İşlenen miktarlar kaydedildi.");
        assertEquals(1.0, number(lines(51).get(0).get("done")), 0);
        assertEquals(0.0, number(lines(51).get(1).get("done")), 0);
        assertEquals("assigned", record("stock", 51).get("state"));
        assertFalse(screen().contains("0,00 ₺"));
        tap("Kalemler");
        shows("Miktar: 1,00", "Miktar: 0,00");
    }

    @Test
    public void failedSaveIsRetriedAsItWasSent() {
        signInAsManager();
        tap("Sevk bekliyor, 1");
        tap("WH/OUT/00051");
        tap("Barkod / İşlenen miktarlar");
        type("İşlenen miktar", "1");
        tap("Miktarları kaydet");
        server.offline = true;
        tap("Kaydet");
        server.offline = false;
        tap("Barkod / İşlenen miktarlar");
        shows("Aynı kaydı yeniden dene");
        type("İşlenen miktar", "5");
        tap("Aynı kaydı yeniden dene");
        tap("Kaydet");
        shows("İşlenen miktarlar kaydedildi.");
        assertEquals(1.0, number(lines(51).get(0).get("done")), 0);
    }

    @Test
    public void shortShipmentAsksAboutTheRemainder() {
        signInAsManager();
        tap("Sevk bekliyor, 1");
        tap("WH/OUT/00051");
        tap("Barkod / İşlenen miktarlar");
        type("İşlenen miktar", "1");
        tap("Miktarları kaydet");
        tap("Kaydet");
        tap("Doğrula");
        tap("Doğrula");
        shows("Kalan miktar ne olsun?");
        tap("Kalanı beklet");
        shows("Sevkiyat tamamlandı. Otomatik çıktı masaüstünden alınabilir.", "Tamamlandı", "Bağlı belgeler");
        assertEquals(24.0, number(record("products", 22).get("qty")), 0);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> pickings = ((Map<String, List<Map<String, Object>>>) workspace().get("records")).get("stock");
        Map<String, Object> backorder = pickings.get(pickings.size() - 1);
        assertEquals("WH/OUT/00051", backorder.get("origin"));
        assertEquals(2.0, number(((List<Map<String, Object>>) backorder.get("lines")).get(0).get("quantity")), 0);
    }

    @Test
    public void remainderCanBeCancelledAndStaleShipmentsAreRefused() {
        signInAsManager();
        tap("Sevk bekliyor, 1");
        tap("WH/OUT/00051");
        tap("Barkod / İşlenen miktarlar");
        type("İşlenen miktar", "1.000,5");
        tap("Miktarları kaydet");
        shows("0–100000000 aralığında geçerli miktar girin.");
        type("İşlenen miktar", "1");
        tap("Miktarları kaydet");
        tap("Kaydet");
        record("stock", 51).put("updated", "9");
        tap("Doğrula");
        tap("Doğrula");
        shows("Bu kayıt siz açtıktan sonra değişti. Kaydı yenileyip tekrar deneyin.");
        tap("↻");
        tap("Doğrula");
        tap("Doğrula");
        tap("Kalanı iptal et");
        tap("İptali onayla");
        shows("Sevkiyat tamamlandı. Otomatik çıktı masaüstünden alınabilir.");
        assertEquals(-1.0, number(record("products", 23).get("qty")), 0);
    }

    @Test
    public void countsByProductLineAndLocationAreSavedAndApplied() throws Exception {
        signInAsManager();
        tap("Stok");
        tap("Barkodla sayım");
        AppHost.scan(app, "8690000000029");
        shows("Sayılacak stok satırı", "WH/Stok/Soğuk oda · 20", "WH/Stok/Raf A · 4", "+ Konum seçerek sayım");
        tap("WH/Stok/Raf A · 4");
        shows("Depo / ürün sayımı", "Sistemde: 4.0 Adet");
        type("Fiilen sayılan miktar", "6");
        shows("Fark: 2,00 Adet");
        tap("Sayımı kaydet");
        tap("Onayla");
        shows("Sayım kaydedildi; stok farkı uygulanmadı.", "Sayıldı: 6");
        assertEquals(24L, record("products", 22).get("qty"));
        tap("Sayım gir / Uygula");
        shows("6");
        tap("Sayımı uygula");
        tap("Onayla");
        shows("Sayım uygulandı.", "Eldeki: 6");
        assertEquals(26.0, number(record("products", 22).get("qty")), 0);
        tap("Beyaz Peynir 500 g");
        tap("Stok");
        tap("+ Konum seçerek sayım");
        tap("WH/Stok");
        type("Fiilen sayılan miktar", "2,5");
        tap("Sayımı uygula");
        tap("Onayla");
        assertEquals(28.5, number(record("products", 22).get("qty")), 0);
        tap("Beyaz Peynir 500 g");
        shows("Eldeki miktar", "28.5");
    }

    @Test
    public void decoderReadsTurnedFramesAndRefusesBadOnes() throws Exception {
        byte[] frame = standinFrame("8690000000029", 640, 480);
        byte[] turned = new byte[640 * 480];
        for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++) turned[x * 480 + (479 - y)] = frame[y * 640 + x];
        assertEquals("8690000000029", BarcodeDecoder.decode(frame, 640, 480));
        assertEquals("8690000000029", BarcodeDecoder.decode(turned, 480, 640));
        assertNull(BarcodeDecoder.decode(frame, 4096, 10));
        assertNull(BarcodeDecoder.decode(new byte[640 * 480], 640, 480));
        assertNull(BarcodeDecoder.decode(standinFrame("satır\u0007sonu", 640, 480), 640, 480));
    }

    private static byte[] standinFrame(String text, int width, int height) throws Exception {
        java.lang.reflect.Method frame = AppHost.class.getDeclaredMethod("frame", String.class, int.class, int.class);
        frame.setAccessible(true);
        return (byte[]) frame.invoke(null, text, width, height);
    }
}
