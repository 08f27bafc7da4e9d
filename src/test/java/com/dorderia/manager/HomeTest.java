/*
 * Checks the home screen and the section hubs against the seeded workspace: the figures, the
 * pending-work tiles and the lists they open, the menus, refresh and back navigation, search, and
 * settings toggles. It also covers the reminder, reorder and shipment-sending flows started from
 * the home screen. Each test signs in as manager, taps visible labels, and compares on-screen text
 * with the expected numbers. Some tests change workspace records before a refresh, or add records
 * before sign-in, to show that the screens read current data.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class HomeTest extends AppCase {
    @Test
    public void homeShowsTodayAndPendingWorkThatOpensItsSummaryList() {
        signInAsManager();
        // The figures come from the seeded workspace of the default company, shown as whole lira
        // with a dot as the thousands separator.
        shows("Bugün satış", "630 ₺", "Açık alacak", "4.910 ₺", "2 fatura gecikmiş", "Kasa + banka", "17.630 ₺", "Açık borç", "2.600 ₺",
                "Son 7 gün satış", "6.720 ₺", "Teklif", "2 bekliyor", "Kargo", "2 taslak", "2 yolda");
        shows("Geciken fatura", "Stokta kalmadı", "Sevk bekliyor", "Bekleyen teklif", "Gönderilmedi", "Pazaryeri işlenecek");
        tap("Geciken fatura, 2");
        shows("Faturalar", "Geciken fatura", "FAT/2026/0041", "FAT/2026/0042");
        // The overdue tile opens the invoice list filtered to overdue invoices, so an invoice that
        // is not overdue is left out.
        assertFalse(screen().contains("FAT/2026/0043"));
        tap("Filtrele ve sırala");
        tap("Ada göre");
        tap("Uygula");
        shows("Geciken fatura", "Ada göre", "FAT/2026/0041");
        assertFalse(screen().contains("FAT/2026/0043"));
        // A changed sort keeps the overdue filter. Clearing it removes the filter, so non-overdue
        // invoices and supplier bills appear again.
        tap("Temizle ×");
        shows("FAT/2026/0043", "ALIŞ/2026/0045");
    }

    @Test
    public void salesHubShowsTilesStoresAndKargoAndSharesTheAddressForm() {
        signInAsManager();
        tap("Satış");
        shows("Teklif, sipariş, fatura, satış kanalları ve kargo", "Bekleyen teklif", "Pazaryeri işlenecek", "Geciken fatura",
                "Anadolu Gıda Mağaza", "● Bağlı · 4 ürün satışta", "Anadolu Toptan Mağaza", "⚠ Oturum yenilenmeli", "Web sitesi",
                "Kargolar", "Yeni kargo", "Adres formu gönder", "Kargoda", "Transferde");
        tap("Adres formu gönder");
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // The address-form share wraps a send intent in a chooser. Its text is a fixed greeting
        // followed by the form link.
        assertEquals("Merhaba, kargonuz için adresinizi bu formdan yazar mısınız? https://firma.localhost/adres/ak7Q2", share.getStringExtra(Intent.EXTRA_TEXT));
        tap("Gönderilmedi, 2");
        shows("Kargo", "KRG0061", "KRG0062");
        // The tile opens the shipment list filtered to unsent ones, so a shipment already in
        // transit is left out.
        assertFalse(screen().contains("KRG0063"));
    }

    @Test
    public void stockAndPartnerHubsShowTheirFigures() {
        signInAsManager();
        tap("Stok");
        shows("Ürün, stok, sevkiyat ve satın alma", "Barkod okut", "Stokta kalmadı", "3", "Sevk bekliyor", "Barkodla sayım", "Sevkiyatlar", "Satın alma");
        // The tile label includes its count, and tapping it lists only out-of-stock products.
        tap("Stokta kalmadı, 3");
        shows("Zeytinyağı 1 L", "Çay 1 kg", "Bez Çanta");
        assertFalse(screen().contains("Bal 850 g"));
        tap("Cari");
        shows("Müşteriler, tedarikçiler, borç ve alacak", "Açık alacak", "4.910 ₺", "Kasa + banka", "17.630 ₺",
                "Müşteriler", "Tedarikçiler", "Borç · Alacak · Bakiye", "Vadesi geçenler", "Ödemeler");
    }

    @Test
    public void menusAndQuickSheetOpenTheirScreens() {
        signInAsManager();
        tap("☰");
        shows("Ayşe Demir", "Raporlar", "Tüm bölümler", "Görevlerim", "Ekip ve roller", "Hesap ve ayarlar");
        tap("Görevlerim");
        shows("Görevlerim", "Fiyat listesini güncelle");
        tap("☰");
        tap("Tüm bölümler");
        shows("Tüm bölümler", "Satışlar", "Faturalar", "Ürünler", "Stok durumu", "Kişiler", "Ödemeler", "Görevlerim", "Ekip ve roller");
        tap("Kişiler");
        shows("Yıldız Market", "Deniz Toptan Gıda");
        tap("Bugün");
        tap("Hızlı işlem: barkod okut veya yeni kayıt");
        shows("Ne yapalım?", "Barkod okut", "Mesajdan aktar", "Satış teklifi", "Satın alma", "Kargo", "Ürün", "Müşteri / kişi", "Görev", "Web siparişleri");
    }

    @Test
    public void refreshAndBackReturnToTheRightPlace() {
        signInAsManager();
        tap("Stok");
        tap("Ürünler");
        shows("Beyaz Peynir 500 g");
        tap("Beyaz Peynir 500 g");
        shows("8690000000029", "Eldeki miktar");
        record("products", 22).put("qty", 30);
        // After the stored quantity changes, the refresh button must reload the detail screen to
        // show 30.
        tap("↻");
        shows("30");
        tap("‹");
        shows("Ürünler", "Bal 850 g");
        // The header arrow leads from the detail to its list, and the system back from the list
        // leads to the stock hub.
        back();
        shows("Ürün, stok, sevkiyat ve satın alma");
        tap("Bugün");
        tap("Bekleyen teklif, 2");
        back();
        shows("Sizi bekleyenler");
        // Confirming one of the two pending quotes behind the screen's back leaves one pending
        // after a refresh.
        record("sales", 32).put("state", "sale");
        tap("↻");
        shows("Bekleyen teklif");
        assertTrue(screen().contains("Son 7 gün satış"));
        // The count is drawn just before its label in the screen's text list, so the element
        // before the label must now read 1 instead of 2.
        assertEquals("1", screen().get(screen().indexOf("Bekleyen teklif") - 1));
    }

    @Test
    public void searchGroupsResultsOpensARecordAndComesBack() {
        signInAsManager();
        tap("🔍  Müşteri, ürün, barkod, sipariş ara…");
        type("Aramak istediğinizi yazın", "yıldız");
        // Search results appear asynchronously after typing, so the test settles before checking
        // them.
        standin.AppHost.settle(app);
        shows("Kişiler", "Yıldız Market", "Satışlar", "S00031", "Faturalar", "FAT/2026/0041");
        tap("Yıldız Market");
        shows("Kadıköy / İstanbul", "Telefon · +90 532 111 22 33");
        tap("‹");
        // Coming back from a result returns to the search screen, which still holds the earlier
        // query and its results.
        shows("Ara", "Yıldız Market");
        type("Aramak istediğinizi yazın", "8690000000029");
        standin.AppHost.settle(app);
        shows("Ürünler", "Beyaz Peynir 500 g");
    }

    @Test
    public void aHubDropsTheSearchItCameFrom() {
        signInAsManager();
        tap("🔍  Müşteri, ürün, barkod, sipariş ara…");
        type("Aramak istediğinizi yazın", "S000");
        standin.AppHost.settle(app);
        tap("S00033");
        tap("Stok");
        tap("Ürünler");
        tap("Çay 1 kg");
        // Opening a hub from a search result starts a new back stack, so back from the product
        // returns to the product list and never to the earlier search.
        back();
        shows("Ürünler", "Beyaz Peynir 500 g");
        assertFalse(screen().contains("S00033"));
    }

    @Test
    public void morningSummaryIsTurnedOnAndOff() {
        signInAsManager();
        tap("☰");
        tap("Hesap ve ayarlar");
        tap("Sabah 09:00 özeti (sesli bildirim)");
        shows("Sabah özeti açık. Her gün 09:00'da.");
        // The toggle's state is stored per company under the key 1 in the workspace's morning map,
        // and turning it off stores false rather than removing the key.
        assertEquals(true, ((java.util.Map<?, ?>) workspace().get("morning")).get("1"));
        tap("Sabah 09:00 özeti (sesli bildirim)");
        shows("Sabah özeti kapatıldı.");
        assertEquals(false, ((java.util.Map<?, ?>) workspace().get("morning")).get("1"));
    }

    @Test
    public void overdueReceivablesOfferWhatsAppAndThePartnerCard() {
        signInAsManager();
        tap("Hatırlat");
        shows("Vadesi geçen alacaklar", "Yıldız Market", "1.850,00 ₺", "1 fatura · en eskisi 10 gün geçti", "Kaya Lokanta", "1.140,00 ₺");
        tap("WhatsApp'tan hatırlat");
        Intent whatsapp = started();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        // The reminder opens a view intent to a chat link for the customer's number; the text
        // begins with a URL-encoded greeting and the customer's name.
        assertTrue(whatsapp.getDataString(), whatsapp.getDataString().startsWith("https://wa.me/905321112233?text=Merhaba%20Y"));
        tap("Cari kart");
        shows("Yıldız Market", "E-posta · siparis@yildizmarket.example", "3.770,00");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void remindersAreSignedWithTheCompanysName() {
        // The invoice dates are counted back from today, so it stays 5 days overdue whatever day
        // the test runs. It belongs to company 2, which is why the test switches companies.
        java.time.LocalDate today = java.time.LocalDate.now();
        ((java.util.Map<String, java.util.List<java.util.Map<String, Object>>>) workspace().get("records")).get("invoices").add(new java.util.HashMap<>(java.util.Map.of(
                "id", 47L, "company", 2L, "name", "FAT/2026/0047", "kind", "out_invoice", "partner", 16L, "state", "posted", "date", today.minusDays(20).toString(),
                "due", today.minusDays(5).toString(), "paid", 0, "lines", java.util.List.of(java.util.Map.of("product", 27L, "quantity", 1.0, "price", 540.0)))));
        signInAsManager();
        tap("☰");
        tap("Hesap ve ayarlar");
        tap("Şirket değiştir");
        tap("Anadolu Toptan A.Ş.");
        tap("Hatırlat");
        shows("Karadeniz Şarküteri");
        tap("WhatsApp'tan hatırlat");
        String url = started().getDataString();
        // The reminder text ends with the active company's name, percent-encoded, so it is signed
        // by the company now selected.
        assertTrue(url, url.endsWith("Anadolu%20Toptan%20A.%C5%9E."));
    }

    @Test
    public void reorderMakesPurchaseDraftsForProductsOutOfStock() {
        signInAsManager();
        tap("Sipariş taslağı");
        shows("Tedarikçilere sipariş taslağı");
        // Out-of-stock products are grouped by supplier, each line reading quantity × product with
        // a comma decimal.
        assertTrue(screen().toString(), screen().toString().contains("• Deniz Toptan Gıda\n    12,00 × Zeytinyağı 1 L\n    20,00 × Çay 1 kg"));
        // A product with no supplier cannot be reordered, so it is reported instead of drafted.
        assertTrue(screen().toString().contains("Tedarikçisi tanımlı olmayan 1 ürün için taslak açılmaz"));
        tap("Taslakları oluştur");
        // All products share one supplier, so a single purchase draft is made, dated today in
        // dd.MM.yyyy.
        shows("1 satın alma taslağı hazır. Kontrol edip onaylayın.", "Satın alma", "Deniz Toptan Gıda · " + java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")), "Taslak", "6.680,00 ₺");
    }

    @Test
    public void draftShipmentsAreSentToDhlAndMarkedSent() {
        signInAsManager();
        tap("DHL'e gönder");
        shows("DHL'e gönderilecekler", "Elif Şahin · Nilüfer / Bursa", "KRG0061 · Kapıda ödeme 450,00 ₺", "Seçilenleri DHL'e gönder (2)");
        tap("Seçilenleri DHL'e gönder (2)");
        shows("2 kargo DHL'e gönderilsin mi?");
        tap("Evet, gönder");
        // The 2 draft shipments get tracking numbers and turn sent, so the counts go from 2 drafts
        // and 2 in transit to 0 and 4.
        shows("2 kargo DHL'e gönderildi.\nKRG0062: gönderildi · takip 4711000062\nKRG0061: gönderildi · takip 4711000061", "0 taslak", "4 yolda");
        assertEquals("sent", record("kargo", 61).get("state"));
        assertFalse(screen().contains("Gönderilmedi"));
    }

    @Test
    public void emptyStatesWhenNothingWaits() {
        signInAsManager();
        tap("☰");
        tap("Hesap ve ayarlar");
        tap("Şirket değiştir");
        tap("Anadolu Toptan A.Ş.");
        // The second company has no pending work, so the home screen shows its empty-state text.
        shows("Bekleyen iş yok", "Yeni sipariş, sevkiyat veya geciken fatura olduğunda burada görünür.");
        tap("Stok");
        // Zero-count tiles still appear, labelled with their count.
        assertNotNull(standin.AppHost.control(app, "Stokta kalmadı, 0"));
        assertNotNull(standin.AppHost.control(app, "Sevk bekliyor, 0"));
        tap("Cari");
        shows("Müşteriler", "1");
        // The overdue tile is left out when nothing is overdue.
        assertFalse(screen().contains("Vadesi geçenler"));
    }
}
