/*
 * Runs the app's create and edit forms end to end: quick-action forms, quotes with steppers and
 * new inline cards, quote line edits, payments, product and contact cards, vendor prices, and
 * picker limits. Each test fills fields by their visible hint or label, and often taps a check
 * button and then a final confirm. It then asserts the on-screen message and the stored workspace
 * records. The records and last helpers read a section's list straight from the workspace, so a
 * newly created item is checked as the last entry of that list. Several tests also seed or change
 * the workspace before sign-in to set up edge cases.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FormsTest extends AppCase {
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> records(String section) {
        return ((Map<String, List<Map<String, Object>>>) workspace().get("records")).get(section);
    }

    /**
     * Returns the newest record of a section. An empty section throws IndexOutOfBoundsException,
     * because size() - 1 is -1.
     */
    private Map<String, Object> last(String section) { List<Map<String, Object>> all = records(section); return all.get(all.size() - 1); }

    /**
     * Backing out of a form with a draft in progress asks for confirmation; the prompt is answered
     * only if it appeared, so the helper works for forms that never ask.
     */
    private void leave() {
        back();
        if (screen().contains("Taslak ekranından çıkılsın mı?")) tap("Çık");
    }

    @Test
    public void everyKindTheAccountMayCreateOpensItsForm() {
        signInAsManager();
        // Pairs each quick-action label with a text that only its form shows, so every form is
        // opened and then left before the next one.
        String[][] kinds = {{"Ürün", "Yeni ürün"}, {"Müşteri / kişi", "Yeni kişi"}, {"Satış teklifi", "Yeni satış teklifi"}, {"Satın alma", "Yeni satın alma"},
                {"Kargo", "Yeni kargo"}, {"Fırsat", "Yeni fırsat"}, {"Görev", "Görev başlığı"}, {"Proje görevi", "Yeni proje görevi"}};
        for (String[] kind : kinds) {
            quick(kind[0]);
            shows(kind[1]);
            leave();
        }
        // Quotes can also be started from the sales list's new button, not only from quick
        // actions.
        tap("Satış");
        tap("Satışlar");
        tap("+ Yeni");
        shows("Yeni satış teklifi");
    }

    @Test
    public void plainRecordsAreCreatedThroughTheDraftRoute() {
        signInAsManager();
        quick("Fırsat");
        tap("Kontrol et ve oluştur");
        shows("Bir başlık girin.");
        type("Fırsat başlığı", "Düğün salonu tedariki");
        tap("Kişi ekle (isteğe bağlı)  ▾");
        tap("Kaya Lokanta");
        tap("Kontrol et ve oluştur");
        tap("Oluştur");
        shows("Kayıt oluşturuldu. Ayrıntıları kontrol edebilirsiniz.", "Düğün salonu tedariki", "Açık", "Kaya Lokanta");
        // The opportunity stores the picked contact as its partner id, 12.
        assertEquals(12L, last("crm").get("partner"));
        quick("Proje görevi");
        type("Görev başlığı", "Tabela siparişi");
        tap("Kontrol et ve oluştur");
        shows("Bir proje seçin.");
        tap("Proje seçin  ▾");
        tap("Yeni şube açılışı");
        tap("Kontrol et ve oluştur");
        tap("Oluştur");
        shows("Tabela siparişi", "Yapılacak", "Yeni şube açılışı");
        // A project task needs a project, so the first check fails until one is picked. The stored
        // project id is then 141.
        assertEquals(141L, last("project_tasks").get("project"));
    }

    @Test
    public void contactWithoutCatalogCardsIsCreatedAndEdited() {
        signInAsManager();
        tap("☰");
        tap("Hesap ve ayarlar");
        tap("Şirket değiştir");
        tap("Anadolu Toptan A.Ş.");
        quick("Müşteri / kişi");
        type("Ad / şirket unvanı", "Rize Çay Evi");
        type("Telefon", "+90 464 111 00 00");
        tap("Kontrol et ve oluştur");
        tap("Oluştur");
        shows("Rize Çay Evi", "+90 464 111 00 00");
        // After switching companies, a new contact belongs to company 2, the one now active.
        assertEquals(2L, last("contacts").get("company"));
        tap("Kişi bilgilerini düzenle");
        type("E-posta", "siparis@rizecay.example");
        tap("Kaydet");
        shows("Kişi bilgileri güncellendi.", "siparis@rizecay.example");
        assertEquals("siparis@rizecay.example", last("contacts").get("email"));
    }

    @Test
    public void quoteWithNewCustomerNewProductAndSteppers() {
        signInAsManager();
        quick("Satış teklifi");
        tap("Müşteri seçin");
        tap("+ Yeni kişi");
        type("Ad / unvan *", "Çınar Kafe");
        tap("Kaydet");
        // The first Kaydet saves the new card and the second confirms it. The card is then created
        // and selected as the quote's customer in one step.
        tap("Kaydet");
        shows("Kart oluşturuldu ve seçildi.", "Çınar Kafe");
        tap("+ Ürün ekle");
        type("İsim ara", "bal");
        tap("Ara");
        shows("Bal 850 g");
        // The name search narrows the product list, so an unrelated product must disappear.
        assertFalse(screen().contains("Çay 1 kg"));
        tap("Bal 850 g");
        tap("Miktarı artır");
        // One tap on the stepper raises the quantity from 1 to 2, so a unit price of 410 gives 2 ×
        // 410,00 = 820,00 ₺. The stored quantity below is 2.0.
        shows("820,00 ₺");
        tap("+ Ürün ekle");
        tap("+ Yeni ürün");
        type("Ürün adı *", "Tahin 300 g");
        tap("Kaydet");
        tap("Kaydet");
        // The new product is saved without a price, so the estimated total stays at 820,00 ₺.
        shows("Tahin 300 g", "≈ 820,00 ₺");
        tap("Taslak teklifi oluştur");
        tap("Oluştur");
        shows("Taslak teklif", "Çınar Kafe");
        Map<String, Object> quote = last("sales");
        assertEquals("draft", quote.get("state"));
        List<Map<String, Object>> lines = (List<Map<String, Object>>) quote.get("lines");
        assertEquals(2.0, ((Number) lines.get(0).get("quantity")).doubleValue(), 0);
        // The second line's product id must resolve to the product created inline, so the quote
        // points at the new card.
        assertEquals("Tahin 300 g", record("products", ((Number) lines.get(1).get("product")).longValue()).get("name"));
    }

    @Test
    public void fractionalThousandsSurviveARedrawAndAreSent() {
        signInAsManager();
        quick("Satış teklifi");
        tap("Müşteri seçin");
        tap("Kaya Lokanta");
        tap("+ Ürün ekle");
        tap("Bal 850 g");
        type("Miktar, Bal 850 g", "1000,5");
        // Typing a comma decimal gives 1000,5 × 410,00 = 410.205,00 ₺, shown with a dot as the
        // thousands separator.
        shows("410.205,00 ₺");
        tap("+ Ürün ekle");
        tap("Karton Koli");
        // Adding another product redraws the lines. The typed 1000,5 must survive that redraw
        // rather than be re-parsed or rounded, and it is later stored as 1000.5.
        shows("1000,5", "410.205,00 ₺");
        tap("Taslak teklifi oluştur");
        tap("Oluştur");
        shows("Taslak teklif");
        assertEquals(1000.5, ((Number) ((List<Map<String, Object>>) last("sales").get("lines")).get(0).get("quantity")).doubleValue(), 0);
    }

    @Test
    public void quoteLinesAreEdited() {
        signInAsManager();
        tap("Satış");
        tap("Satışlar");
        tap("S00035");
        // Record S00035 offers no line-edit control, so control returns null. Record S00031 offers
        // one.
        assertNull(standin.AppHost.control(app, "Teklif satırlarını düzenle"));
        tap("‹");
        tap("S00031");
        tap("Teklif satırlarını düzenle");
        shows("Teklif düzenle", "S00031 · Yıldız Market", "Beyaz Peynir 500 g");
        type("Miktar · Adet", "12");
        tap("+ Ürün ekle");
        tap("Çay 1 kg");
        tap("Kontrol et ve kaydet");
        tap("Kaydet");
        shows("Teklif güncellendi.", "2.480,00 ₺");
        List<Map<String, Object>> lines = (List<Map<String, Object>>) record("sales", 31).get("lines");
        assertEquals(12.0, ((Number) lines.get(0).get("quantity")).doubleValue(), 0);
        // Product 23 is the one added to the quote, appended as the second line after the original
        // one.
        assertEquals(23L, lines.get(1).get("product"));
    }

    @Test
    public void orderLinesShowTheProductsUnitAndTaxAndTheDiscountCounts() {
        signInAsManager();
        tap("Satış");
        tap("Satışlar");
        tap("S00032");
        tap("Teklif satırlarını düzenle");
        // The line shows the product's tax label. The discount typed below must count toward the
        // total, so the saved total differs from quantity times price alone.
        shows("KDV %1");
        type("İndirim %", "5");
        type("Miktar · Kavanoz", "2");
        tap("Kontrol et ve kaydet");
        tap("Kaydet");
        shows("Teklif güncellendi.", "779,00 ₺");
    }

    @Test
    public void paymentOnAnInvoiceIsRefusedAboveTheBalanceThenRecorded() {
        signInAsManager();
        tap("Geciken fatura, 2");
        tap("FAT/2026/0042");
        tap("Tahsilat / ödeme kaydı");
        // The form is pre-filled with the remaining balance of 1.140 ₺ (1140.00 in the amount
        // field) and with the default journal and method.
        shows("Tahsilat / ödeme", "Müşteriden alınacak kalan: 1.140 ₺", "Günlük: Banka · …4410", "Yöntem: Havale / EFT", "1140.00");
        type("Tutar · ₺", "2000");
        tap("Kontrol et ve kaydet");
        tap("Kaydet");
        // An amount of 2000 is over the 1.140 ₺ balance, so the save is refused and the form stays
        // open for correction.
        shows("Tutar kalan borçtan (1.140 ₺) büyük olamaz.", "Kontrol et ve kaydet");
        type("Tutar · ₺", "1140");
        tap("Kontrol et ve kaydet");
        tap("Kaydet");
        shows("Ödeme kaydı oluşturuldu. Faturanın güncel durumunu kontrol edin.", "Ödendi");
        // Paying the exact balance marks the invoice paid. The stored paid total goes to 1640, so
        // 500 had already been paid before.
        assertEquals(1640.0, ((Number) record("invoices", 42).get("paid")).doubleValue(), 0);
        assertEquals("FAT/2026/0042", last("payments").get("origin"));
    }

    @Test
    public void vendorBillPaidFromItsScreenLowersWhatWeOweTheSupplier() {
        signInAsManager();
        tap("☰");
        tap("Tüm bölümler");
        tap("Faturalar");
        tap("ALIŞ/2026/0045");
        tap("Tahsilat / ödeme kaydı");
        shows("Tedarikçiye ödenecek kalan: 2.600 ₺");
        // For a supplier bill, the receiving account must be chosen from the supplier's bank
        // accounts; it is not filled in by default.
        tap("Alıcı hesabı: Seçin");
        shows("İş Bankası · …0199", "Ziraat Bankası · …4410");
        tap("Ziraat Bankası · …4410");
        type("Tutar · ₺", "500");
        tap("Kontrol et ve kaydet");
        tap("Kaydet");
        tap("‹");
        tap("‹");
        tap("Cari");
        tap("Tedarikçiler");
        tap("Deniz Toptan Gıda");
        shows("Alacağımız", "0,00", "Borcumuz", "100,00");
        // The payment made from the bill's screen is stored on the supplier side.
        assertEquals("supplier", last("payments").get("side"));
    }

    @Test
    public void paymentJournalWithoutManualMethodCannotBeSaved() {
        signInAsManager();
        tap("Geciken fatura, 2");
        tap("FAT/2026/0041");
        tap("Tahsilat / ödeme kaydı");
        tap("Günlük: Banka · …4410");
        tap("POS (kredi kartı)");
        // A journal without a manual payment method gets a warning as soon as it is picked.
        shows("Bu günlükte manuel ödeme yöntemi tanımlı değil.");
        tap("Kontrol et ve kaydet");
        // Saving with that journal is refused with the general field-check message.
        shows("Miktar, fiyat, indirim ve ödeme alanlarını kontrol edin.");
    }

    @Test
    public void productCardWithEveryFieldKind() {
        signInAsManager();
        quick("Ürün");
        tap("Kaydet");
        shows("Ürün adı zorunludur.");
        type("Ürün adı *", "Pekmez 700 g");
        tap("Ürün  ▾");
        tap("Hizmet");
        tap("Seçin  ▾");
        tap("Kahvaltılık");
        tap("Fiyat / vergi");
        // A non-numeric price is rejected before saving with a field-specific message.
        type("Satış fiyatı (₺)", "abc");
        tap("Kaydet");
        shows("Satış fiyatı için geçerli bir sayı girin.");
        type("Satış fiyatı (₺)", "149,90");
        tap("Seçin  ▾");
        tap("KDV %1");
        tap("KDV %10");
        tap("Seçimi uygula");
        shows("KDV %1, KDV %10  ▾");
        tap("Stok");
        tap("Tarih seç");
        pickDate(2027, 3, 31);
        shows("31.03.2027");
        type("Barkod", "8690000000050");
        tap("Kaydet");
        tap("Kaydet");
        // The barcode already belongs to another product, so saving is refused and the message
        // names that product.
        shows("Bu barkod başka bir üründe kayıtlı: Bal 850 g");
        type("Barkod", "8690000000074");
        tap("Kaydet");
        tap("Kaydet");
        shows("Kart kaydedildi.", "Pekmez 700 g", "149,90 ₺");
        Map<String, Object> product = last("products");
        assertEquals("service", product.get("type"));
        // Each picked option is stored as its id: category 3, taxes 1 and 2 in the order picked,
        // and the date as ISO yyyy-MM-dd, though it is shown as dd.MM.yyyy.
        assertEquals(3L, product.get("categ"));
        assertEquals(List.of(1L, 2L), product.get("taxes"));
        assertEquals("2027-03-31", product.get("expires"));
        assertEquals(149.9, ((Number) product.get("price")).doubleValue(), 0);
    }

    @Test
    public void editingCardsSavesOnlyChangesAndSaysWhenThereAreNone() {
        signInAsManager();
        tap("Stok");
        tap("Ürünler");
        tap("Beyaz Peynir 500 g");
        tap("Düzenle");
        tap("Kaydet");
        // Saving without any edits writes nothing and says so.
        shows("Kaydedilecek değişiklik yok.");
        tap("Fiyat / vergi");
        type("Satış fiyatı (₺)", "199");
        tap("Kaydet");
        tap("Kaydet");
        shows("Kart kaydedildi.", "199,00 ₺");
        assertEquals(199.0, ((Number) record("products", 22).get("price")).doubleValue(), 0);
        tap("Cari");
        tap("Kişiler");
        tap("Ege Ambalaj");
        tap("✎");
        tap("Adres");
        tap("Seçin  ▾");
        tap("Türkiye");
        tap("Seçin  ▾");
        tap("Manisa");
        tap("Kaydet");
        tap("Kaydet");
        // Picking the country first fills the province list, so the second picker offers the
        // province, stored as id 45.
        assertEquals(45L, record("contacts", 14).get("province"));
        tap("☰");
        tap("Tüm bölümler");
        tap("Pazaryeri ilanları");
        tap("Beyaz Peynir 500 g · Pazar Merkezi");
        tap("Kişiyi düzenle");
        type("Pazaryeri fiyatı (KDV dahil) * (₺)", "205");
        tap("Stok ve fiyatı otomatik gönder");
        tap("Kaydet");
        tap("Kaydet");
        shows("205,00 ₺");
        assertEquals(205.0, ((Number) record("mp_listings", 121).get("price")).doubleValue(), 0);
        // Turning on automatic stock and price sending and saving leaves the listing stored with
        // state manual, along with the new price.
        assertEquals("manual", record("mp_listings", 121).get("state"));
    }

    @Test
    public void vendorPricesAreAddedEditedAndRemoved() {
        signInAsManager();
        tap("Stok");
        tap("Ürünler");
        tap("Zeytinyağı 1 L");
        shows("Tedarikçi fiyatları", "Deniz Toptan Gıda");
        tap("+ Ekle");
        tap("Seçin  ▾");
        tap("Ege Ambalaj");
        type("Fiyat *", "228");
        tap("Kaydet");
        tap("Kaydet");
        shows("Ege Ambalaj", "228,00 ₺ · en az 1.0 · 1 gün");
        List<Map<String, Object>> vendors = (List<Map<String, Object>>) record("products", 21).get("vendors");
        assertEquals(2, vendors.size());
        // The 2 selects the second Düzenle button on the screen, which edits the newly added
        // vendor price rather than the existing one.
        tap("Düzenle", 2);
        type("Fiyat *", "230");
        tap("Kaydet");
        tap("Kaydet");
        // The vendors list read earlier is checked again after the edit. This works because the
        // edit changes the item in that list rather than replacing it.
        assertEquals(230.0, ((Number) vendors.get(1).get("price")).doubleValue(), 0);
        tap("Düzenle", 2);
        tap("Tedarikçi fiyatını kaldır");
        tap("Kaldır");
        shows("Deniz Toptan Gıda");
        assertFalse(screen().contains("Ege Ambalaj"));
        // Only the vendor price for partner 13 remains after the removal.
        assertEquals(1, vendors.size());
        assertEquals(13L, vendors.get(0).get("partner"));
    }

    @Test
    public void pickersSayWhenOnlyTheFirstThirtyAreShown() {
        // Seeds 31 customers named Müşteri 0 to Müşteri 30 for company 1 before sign-in, one more
        // than the picker's limit of 30, so the notice about showing only the first results
        // appears.
        for (int i = 0; i < 31; i++) records("contacts").add(new java.util.HashMap<>(Map.of("id", 3000 + i, "company", 1, "name", "Müşteri " + i, "kind", "customer")));
        signInAsManager();
        quick("Satış teklifi");
        tap("Müşteri seçin");
        shows("İlk 30 sonuç gösteriliyor. Daha belirgin bir adla arayın.");
        type("İsim ara", "Müşteri 3");
        tap("Ara");
        // Searching for Müşteri 3 matches only Müşteri 3 and Müşteri 30. With 2 results, well
        // under 30, the notice must be gone.
        shows("Müşteri 3", "Müşteri 30");
        assertFalse(screen().contains("İlk 30 sonuç gösteriliyor. Daha belirgin bir adla arayın."));
    }
}
