/*
 * Drives a sales record's detail screen through the tap, type and shows helpers inherited from
 * AppCase. Each test signs in and opens a record by tapping visible labels. It then checks
 * on-screen text, the stored record returned by record, and the intents the screen launches. For
 * activities started for a result, the test feeds an answer back through the Robolectric activity
 * shadow and calls AppHost.settle before asserting, so the app has handled the result first. The
 * last two tests cover the PDF actions: opening the document in a viewer, saving it to a picked
 * file, sharing it, and falling back to printing when no PDF viewer exists.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import standin.AppHost;
import standin.PrintSpooler;

public class DetailTest extends AppCase {
    /**
     * Signs in first, because the sales menu is reachable only after sign-in. Then it walks the
     * menu to the sales list and opens the record whose visible name is given, such as S00031.
     */
    private void openQuote(String name) {
        signInAsManager();
        tap("Satış");
        tap("Satışlar");
        tap(name);
    }

    @Test
    public void detailTabsAndLinkedDocuments() {
        openQuote("S00031");
        shows("Teklif gönderildi", "S00031", "Toplam", "1.850,00 ₺", "Müşteri", "Yıldız Market", "Bağlı belgeler");
        tap("Kalemler");
        shows("Beyaz Peynir 500 g", "Miktar: 10,00");
        tap("Yazışmalar");
        shows("Yıldız Market", "Teklif için teşekkürler, çarşamba teslim olur mu?", "Ayşe Demir · İç not");
        tap("Özet");
        // Goes back to the sales list, because the linked invoice tested next hangs off a
        // different record.
        tap("‹");
        tap("S00034");
        shows("Bağlı belgeler", "FAT/2026/0043");
        tap("FAT/2026/0043");
        shows("Ödenmedi", "FAT/2026/0043", "Kalan", "1.920 ₺");
    }

    @Test
    public void kargoDetailOpensTrackingAndWhatsApp() {
        signInAsManager();
        tap("Satış");
        tap("Kargolar");
        tap("KRG0063");
        shows("Kargoda", "Takip no", "4711000063");
        tap("Takip sayfasını aç");
        // The tracking page opens as an external intent whose data string holds the shipment's
        // tracking number as the no parameter.
        assertEquals("https://firma.localhost/kargo/takip?no=4711000063", started().getDataString());
        tap("Takip linkini WhatsApp'tan gönder");
        // Only the prefix is checked: the recipient number, then the URL-encoded greeting (%2C is
        // the comma, %20 the space) and the shipment code.
        assertTrue(started().getDataString().startsWith("https://wa.me/905321112233?text=Merhaba%2C%20KRG0063"));
    }

    @Test
    public void confirmedActionChangesTheRecordAndANoteIsKept() {
        openQuote("S00032");
        tap("Siparişi onayla");
        shows("Siparişi onayla", "Onayla");
        tap("Onayla");
        shows("İşlem tamamlandı.", "Onaylı sipariş", "Fatura oluştur");
        // After confirmation, the stored state of sales record 32 must read sale, not just the
        // label on screen.
        assertEquals("sale", record("sales", 32).get("state"));
        tap("Diğer ▾");
        tap("İç not ekle");
        type("Yalnız işletme ekibinizin göreceği not", "Müşteri cuma teslim istiyor");
        tap("Onayla");
        tap("Yazışmalar");
        shows("Ayşe Demir · İç not", "Müşteri cuma teslim istiyor");
        // Creating an invoice from the confirmed order needs its own confirmation. The new invoice
        // opens as a draft that names the order as its source document.
        tap("Fatura oluştur");
        tap("Onayla");
        shows("Taslak", "Faturayı onayla", "Kaynak belge", "S00032");
    }

    @Test
    public void staleRecordIsRefusedAndRemoveIsOfferedOnce() {
        openQuote("S00031");
        tap("Kalemler");
        tap("Yazışmalar");
        tap("Diğer ▾");
        // Switching between tabs must not add the remove action to the menu twice, so it must
        // appear exactly once.
        assertEquals(1, Collections.frequency(screen(), "Kaldır…"));
        back();
        // Changes the stored record after the screen has loaded it, so the screen's copy is out of
        // date. The confirm must then be refused, and the state must stay sent.
        record("sales", 31).put("updated", "7");
        tap("Siparişi onayla");
        tap("Onayla");
        shows("Bu kayıt siz açtıktan sonra değişti. Kaydı yenileyip tekrar deneyin.", "Teklif gönderildi");
        assertEquals("sent", record("sales", 31).get("state"));
    }

    @Test
    public void deletingAQuoteGoesBackToTheListAndCanBeUndone() {
        openQuote("S00032");
        tap("Diğer ▾");
        tap("Kaldır…");
        shows("S00032 kaldırılsın mı?", "Kalıcı olarak sil");
        // A quote is offered permanent deletion but no archive option.
        assertFalse(screen().contains("Arşivle"));
        tap("Kalıcı olarak sil");
        type("Sebep (isteğe bağlı) · ör. yanlış giriş", "Mükerrer teklif");
        tap("Evet, kaldır");
        shows("Satışlar", "S00032 silindi.", "GERİ AL");
        assertFalse(screen().contains("S00032"));
        // Deletion removes the stored record outright. After undo, record must return a record
        // again, restored as a draft quote.
        assertNull(record("sales", 32));
        tap("GERİ AL");
        shows("S00032 geri getirildi.", "Taslak teklif", "S00032");
        assertNotNull(record("sales", 32));
    }

    @Test
    public void cancellingAnOrderStaysOnItAndPaidInvoicesCannotBeRemoved() {
        openQuote("S00033");
        tap("Diğer ▾");
        tap("Kaldır…");
        tap("İptal et");
        type("Sebep (isteğe bağlı) · ör. yanlış giriş", "Müşteri vazgeçti");
        tap("Onayla");
        shows("S00033 iptal edildi.", "İptal", "S00033");
        // Cancelling keeps the order on screen and sets the stored state to cancel. Undo then
        // brings back the confirmed-order label.
        assertEquals("cancel", record("sales", 33).get("state"));
        tap("GERİ AL");
        shows("Onaylı sipariş");
        tap("☰");
        tap("Tüm bölümler");
        tap("Faturalar");
        tap("FAT/2026/0042");
        tap("Diğer ▾");
        tap("Kaldır…");
        // The remove action on an invoice with a recorded payment shows a refusal instead of a
        // confirmation.
        shows("Kaldırılamıyor", "Ödemesi alınmış fatura kaldırılamaz; önce ödemeyi geri alın.");
    }

    @Test
    public void recordPdfOpensSavesAndShares() throws Exception {
        openQuote("S00031");
        tap("PDF · Aç / Kaydet / Paylaş");
        tap("Ekranda aç / yazdır");
        Intent view = started();
        assertEquals("application/pdf", view.getType());
        assertTrue(pdf(view.getData()).contains("S00031"));
        tap("PDF · Aç / Kaydet / Paylaş");
        tap("Telefona kaydet");
        // Saving starts an activity for a result with the file name suggested in EXTRA_TITLE. The
        // test answers it below with a temporary file.
        ShadowActivity.IntentForResult save = Shadows.shadowOf(app).getNextStartedActivityForResult();
        assertEquals("S00031.pdf", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        File picked = File.createTempFile("picked", ".pdf");
        // A successful result carrying the picked file's URI is delivered; settle lets the app
        // write the PDF before the checks that follow.
        Shadows.shadowOf(app).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppHost.settle(app);
        shows("PDF kaydedildi.");
        assertTrue(new String(Files.readAllBytes(picked.toPath()), "ISO-8859-1").startsWith("%PDF"));
        tap("PDF · Aç / Kaydet / Paylaş");
        tap("E-posta / WhatsApp ile paylaş");
        // The share action starts a chooser, and the actual ACTION_SEND intent travels inside it
        // as EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared PDF carries the customer name written with a plain i instead of the Turkish
        // dotless ı, so the check uses that spelling.
        assertTrue(pdf(share.getParcelableExtra(Intent.EXTRA_STREAM)).contains("Yildiz Market"));
    }

    @Test
    public void withoutAPdfViewerTheDocumentGoesToPrint() {
        openQuote("S00031");
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents that
        // no activity resolves. This simulates a phone without a PDF viewer, so the open action
        // must hand the document to PrintSpooler instead.
        Shadows.shadowOf(app.getApplication()).checkActivities(true);
        tap("PDF · Aç / Kaydet / Paylaş");
        tap("Ekranda aç / yazdır");
        assertEquals(List.of("S00031.pdf"), PrintSpooler.NAMES);
        assertTrue(new String(PrintSpooler.DOCUMENTS.get(0), java.nio.charset.StandardCharsets.ISO_8859_1).contains("S00031"));
    }

    /**
     * Reads a content URI fully and decodes it as ISO-8859-1, which maps every byte to one
     * character, so binary PDF bytes never fail to decode. It asserts the %PDF header and returns
     * the text for substring checks.
     */
    private String pdf(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            String text = new String(in.readAllBytes(), "ISO-8859-1");
            assertTrue(text.startsWith("%PDF"));
            return text;
        }
    }
}
