/*
 * Tests the partner (cari) screens. These cover the customer list, each customer's tabs for sales,
 * invoices, report, messages, payments and ledger, the phone, mail, web and WhatsApp links, and
 * new documents started from a customer. Most tests open a customer through openCustomer, change
 * workspace records or the company directly where a case needs it, and check both the screen texts
 * and the stored maps. The default period hides the older invoice FAT/2026/0041 until a full-year
 * range is picked with pickDate.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import standin.AppHost;

public class PartnersTest extends AppCase {
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> records(String section) { return ((Map<String, List<Map<String, Object>>>) workspace().get("records")).get(section); }

    private Map<String, Object> last(String section) { return records(section).get(records(section).size() - 1); }

    private void openCustomer(String name) {
        signInAsManager();
        tap("Cari");
        tap("Müşteriler");
        tap(name);
    }

    @Test
    public void customersListAndTheWorkspaceTabsFollowThePeriod() {
        signInAsManager();
        tap("Cari");
        tap("Müşteriler");
        shows("Müşteriler", "Yıldız Market", "Kaya Lokanta", "Elif Şahin");
        // Deniz Toptan Gıda must not appear among the customers.
        assertFalse(screen().contains("Deniz Toptan Gıda"));
        tap("Yıldız Market");
        // The info tab shows Yıldız Market's receivable as 3.770,00.
        shows("Alacağımız", "3.770,00", "Net");
        tap("Satış");
        // The sales tab splits the partner's records into one quotation and two orders.
        shows("Satış kayıtları", "Teklifler · 1", "Siparişler · 2", "S00034", "S00036");
        tap("Teklifler · 1");
        shows("S00031", "Teklif gönderildi", "1.850,00 ₺");
        tap("Faturalar");
        shows("Satış faturaları · 1", "FAT/2026/0043");
        // The default period leaves out invoice 0041. Picking the whole year adds it, raising the
        // count from 1 to 2, and the label shows the company and the chosen range.
        assertFalse(screen().contains("FAT/2026/0041"));
        tap("Dönem seç");
        tap("Tarih aralığı seç");
        pickDate(2026, 1, 1);
        pickDate(2026, 12, 31);
        shows("Satış faturaları · 2", "FAT/2026/0041", "Anadolu Gıda Ltd. · 01.01.2026 – 31.12.2026");
        tap("FAT/2026/0041");
        // Invoice 0041 is shown as 10 days overdue.
        shows("10 gün gecikti");
        back();
        // Back from the invoice returns to the invoice tab.
        shows("Fatura kayıtları", "FAT/2026/0041");
    }

    @Test
    public void partnerChannelsOpenAndRefusedValuesSayWhy() {
        openCustomer("Yıldız Market");
        tap("Telefon · +90 532 111 22 33");
        // Spaces are dropped from the phone number for the tel URI, and the same digits without
        // the + form the WhatsApp link.
        assertEquals("tel:+905321112233", started().getDataString());
        tap("E-posta · siparis@yildizmarket.example");
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:siparis@yildizmarket.example", mail.getDataString());
        tap("Web · https://yildizmarket.example");
        assertEquals("https://yildizmarket.example", started().getDataString());
        tap("WhatsApp");
        assertEquals("https://wa.me/905321112233", started().getDataString());
        // Setting Kaya Lokanta's phone to text that is not a number makes both the call link and
        // WhatsApp refuse, each with its own message.
        record("contacts", 12).put("phone", "ara beni");
        tap("‹");
        tap("Kaya Lokanta");
        tap("Telefon · ara beni");
        shows("Bağlantı açılamadı. Karttaki adresi kontrol edin.");
        tap("WhatsApp");
        shows("WhatsApp bağlantısı açılamadı. Telefon numarasını kontrol edin.");
    }

    @Test
    public void whatsAppNumbersWithoutACountryCodeTakeTheCompanys() {
        // A phone with a leading 0 and no country code takes the company's country code, so 0533
        // 222 33 44 becomes 905332223344.
        record("contacts", 12).put("phone", "0533 222 33 44");
        openCustomer("Kaya Lokanta");
        tap("WhatsApp");
        assertEquals("https://wa.me/905332223344", started().getDataString());
        @SuppressWarnings("unchecked")
        Map<String, Object> company = ((List<Map<String, Object>>) workspace().get("companies")).get(0);
        // Without a company country there is no code to add, so WhatsApp asks for an international
        // number.
        company.remove("country");
        tap("‹");
        tap("Kaya Lokanta");
        tap("WhatsApp");
        shows("WhatsApp için uluslararası kodlu telefon numarası girin.");
    }

    @Test
    public void reportTabSavesItsSummaryAsCsv() throws Exception {
        openCustomer("Yıldız Market");
        tap("Rapor");
        shows("Cari raporu", "Siparişler · 2", "Hesap hareketleri · Cari ekstre");
        tap("Özet raporu CSV olarak kaydet");
        ShadowActivity.IntentForResult save = Shadows.shadowOf(app).getNextStartedActivityForResult();
        // The report period starts on the first day of the current month. The file title joins the
        // partner, the period start and today's date, both dates as yyyy-MM-dd.
        String month = java.time.LocalDate.now().withDayOfMonth(1).toString();
        assertEquals("Cari-Yıldız Market-" + month + "-" + java.time.LocalDate.now() + ".csv", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        File picked = File.createTempFile("rapor", ".csv");
        // The create-document request is answered with a temporary file URI, so the app writes the
        // CSV there.
        Shadows.shadowOf(app).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppHost.settle(app);
        shows("Rapor kaydedildi.");
        String csv = new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8);
        // The CSV uses ; as the separator and starts with a header row. Each section then gets one
        // row with its count and its amount, written with a dot and two decimals, such as 2 orders
        // for 3460.00.
        assertTrue(csv, csv.startsWith("Cari;Bölüm;Kayıt sayısı;Tutar\nYıldız Market;Teklifler;1;1850.00\nYıldız Market;Siparişler;2;3460.00\nYıldız Market;Satış faturaları;1;1920.00\n"));
    }

    @Test
    public void messagesAndInternalNotes() {
        openCustomer("Yıldız Market");
        tap("Mesajlar");
        shows("Ödemeleri ay sonunda topluca yapıyorlar.");
        tap("+ Mesaj yaz");
        EditText box = field("Mesajınızı yazın");
        // The message box must allow several lines, which the multi-line input flag shows.
        assertNotEquals(0, box.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        type("Mesaj", "Fatura vadesini hatırlattım.\nCuma ödeyecekler.");
        tap("Mesajı kaydet / gönder");
        tap("Gönder");
        // The saved message keeps its line break.
        shows("Fatura vadesini hatırlattım.\nCuma ödeyecekler.");
        tap("+ Mesaj yaz");
        type("Mesaj", "Ekstreniz ektedir.");
        tap("Müşteriye / tedarikçiye e-posta olarak gönder");
        tap("Mesajı kaydet / gönder");
        tap("Gönder");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> messages = (List<Map<String, Object>>) record("contacts", 11).get("messages");
        // The card already holds one message, so index 2 is the e-mail sent here. It is not
        // internal and goes to the customer's address.
        assertEquals(false, messages.get(2).get("internal"));
        assertEquals("siparis@yildizmarket.example", messages.get(2).get("recipient"));
        tap("‹");
        tap("Kaya Lokanta");
        tap("Mesajlar");
        tap("+ Mesaj yaz");
        type("Mesaj", "Merhaba");
        tap("Müşteriye / tedarikçiye e-posta olarak gönder");
        tap("Mesajı kaydet / gönder");
        tap("Gönder");
        // Kaya Lokanta has no e-mail address, so sending by e-mail is refused and only an internal
        // note can be saved.
        shows("Kişinin e-posta adresi yok; mesaj yalnız iç not olarak kaydedilebilir.");
    }

    /**
     * Searches every window returned by AppHost.windows for the first EditText with this hint, and
     * fails the test when none has it.
     */
    private EditText field(String hint) {
        for (android.view.View window : AppHost.windows(app)) {
            EditText found = field(window, hint);
            if (found != null) return found;
        }
        throw new AssertionError("no field " + hint);
    }

    private static EditText field(android.view.View view, String hint) {
        // A missing hint counts as empty text, so contentEquals never gets null. The search goes
        // depth first through child views.
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint() == null ? "" : ((EditText) view).getHint())) return (EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((android.view.ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void newDocumentsForThePartnerStartWithThePartner() {
        openCustomer("Elif Şahin");
        tap("Faturalar");
        tap("+ Satış faturası");
        shows("Elif Şahin", "Taslak faturayı oluştur");
        tap("+ Ürün ekle");
        tap("Bal 850 g");
        tap("Taslak faturayı oluştur");
        tap("Oluştur");
        shows("Kayıt oluşturuldu. Ayrıntıları kontrol edebilirsiniz.", "Taslak", "Elif Şahin");
        assertEquals("out_invoice", last("invoices").get("kind"));
        // The invoice is a sales invoice (out_invoice) tied to Elif Şahin as partner 15.
        assertEquals(15L, last("invoices").get("partner"));
        tap("‹");
        tap("Satış");
        tap("+ Teklif");
        // The quotation form also starts with the partner already chosen.
        shows("Yeni satış teklifi", "Elif Şahin");
        back();
        // After leaving with Çık, the Kargo action opens a new kargo with the partner filled in.
        tap("Çık");
        tap("Kargo");
        shows("Yeni kargo");
        assertTrue(screen().toString(), screen().toString().contains("Elif Şahin"));
    }

    @Test
    public void collectionsPaymentsAndAdjustmentsChangeTheBalances() {
        openCustomer("Yıldız Market");
        tap("Tahsilat");
        tap("Müşteriden tahsilat");
        // Before any amount is entered, the form shows 3.770 ₺ receivable and nothing owed.
        shows("Müşteriden tahsilat", "Güncel durum: alacağımız 3.770 ₺, borcumuz 0 ₺");
        tap("Kontrol et ve kaydet");
        // Saving without an amount is refused.
        shows("Geçerli bir tutar girin.");
        type("Tutar · ₺", "1000");
        tap("Kontrol et ve kaydet");
        tap("Kaydet");
        shows("Muhasebe kaydı oluşturuldu.", "2.770,00");
        // Collecting 1000 lowers the balance from 3.770 to 2.770 and is recorded as paid on
        // invoice 41.
        assertEquals(1000.0, ((Number) record("invoices", 41).get("paid")).doubleValue(), 0);
        tap("Borç / Alacak");
        tap("Müşteriyi borçlandır");
        type("Tutar · ₺", "250");
        tap("Kontrol et ve kaydet");
        tap("Kaydet");
        // A charge needs a counter account and is refused without one.
        shows("Karşı hesap seçin.");
        tap("Karşı hesap seçin");
        tap("679 Diğer olağan gelir ve kârlar");
        tap("Kontrol et ve kaydet");
        tap("Kaydet");
        shows("3.020,00");
        // Charging 250 raises the balance from 2.770 to 3.020. The entry stores the picked counter
        // account by its id, 5.
        assertEquals(5L, last("entries").get("counterpart"));
    }

    @Test
    public void ledgerShowsPositionMovementsAndReturnsWhereItWasOpened() {
        openCustomer("Yıldız Market");
        tap("Hesap");
        shows("Cari hesap", "Yıldız Market", "Müşteri alacağı", "3.770,00", "Net bakiye · Alacaklıyız");
        tap("Dönem seç");
        tap("Tarih aralığı seç");
        pickDate(2026, 1, 1);
        pickDate(2026, 12, 31);
        // With the whole year chosen, the ledger lists both invoices and closes at 3.770,00 in the
        // company's favour.
        shows("FAT/2026/0041", "FAT/2026/0043", "Kapanış bakiyesi", "3.770,00 · Alacaklıyız");
        back();
        shows("Bilgiler", "Alacağımız");
        tap("Rapor");
        tap("Hesap hareketleri · Cari ekstre");
        // Opening a document from the ledger, then pressing back twice, walks back through the
        // ledger to the report it was opened from.
        tap("Belgeyi aç ›");
        shows("FAT/2026/0041");
        back();
        shows("Cari hesap");
        back();
        shows("Cari raporu");
        tap("Cari");
        tap("Borç · Alacak · Bakiye");
        shows("Tüm cariler", "Tedarikçi borcu");
        tap("Cari seç");
        tap("Ege Ambalaj");
        // The all-partners ledger can switch to another partner; Ege Ambalaj shows as balanced.
        shows("Ege Ambalaj", "Net bakiye · Dengede");
    }
}
