/*
 * Exercises the reports screen and the web-shop screens against the seeded workspace: period
 * cards, period switching, drill-down lists, paging, site settings and web-order details. Each
 * test signs in, navigates by tapping visible labels, and asserts on screen text. Sometimes it
 * first adds rows to the workspace records to force paging. Dates shown on screen are built with
 * shown(), so expectations follow the current day.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReportsTest extends AppCase {
    /**
     * Matches the on-screen day.month.year format, e.g. 2026-12-10 becomes "10.12.2026".
     */
    private static String shown(LocalDate date) { return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")); }

    private void openReports() {
        signInAsManager();
        tap("☰");
        tap("Raporlar");
    }

    @Test
    public void reportCardsCompareWithThePreviousPeriod() {
        openReports();
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // The default period runs from the first of the current month to today. The card figures
        // follow from the seed: 7,130 minus the previous 370 gives the +6,760 difference, written
        // with dot thousands and comma decimals.
        shows("Raporlar", shown(first) + " – " + shown(LocalDate.now()), "Onaylı siparişler", "5 kayıt · önceki 1", "7.130,00 ₺", "Önceki 370,00 · fark +6.760,00 ₺",
                "Vadesi geçen alacaklar", "2.990,00 ₺", "Stokta kalmayan ürünler", "3 kayıt");
        tap("ⓘ");
        shows("Rapor kapsamı");
        tap("Tamam");
    }

    @Test
    public void periodsResolveOnTheServer() {
        openReports();
        LocalDate lastMonth = LocalDate.now().withDayOfMonth(1).minusMonths(1);
        tap("Dönem seç");
        tap("Geçen ay");
        // Last month is computed here as the 1st through lengthOfMonth(), e.g. February 2026 would
        // run to the 28th, and must match what the server resolved.
        shows(shown(lastMonth) + " – " + shown(lastMonth.withDayOfMonth(lastMonth.lengthOfMonth())), "1 kayıt · önceki 0");
        tap("Dönem seç");
        tap("Tarih aralığı seç");
        pickDate(2026, 12, 10);
        pickDate(2026, 12, 12);
        // A three-day range from 10 to 12 December is compared with the three days just before it,
        // 7 to 9 December.
        shows("10.12.2026 – 12.12.2026", "Önceki dönem: 07.12.2026 – 09.12.2026");
        tap("Dönem seç");
        tap("Tarih aralığı seç");
        pickDate(2026, 12, 12);
        pickDate(2026, 12, 10);
        // Picking the end before the start is rejected with a message, and the previous range
        // stays shown.
        shows("Başlangıç bitiş tarihinden sonra olamaz.", "10.12.2026 – 12.12.2026");
    }

    @Test
    public void reportCardOpensItsAnalysisListAndBack() {
        openReports();
        tap("Vadesi geçen alacaklar");
        shows("Faturalar", "Vadesi geçen alacaklar", "Raporlara dön", "FAT/2026/0041", "FAT/2026/0042");
        // Only the overdue invoices may be listed, so an invoice that is not overdue must be
        // absent.
        assertFalse(screen().contains("FAT/2026/0043"));
        tap("Raporlara dön");
        shows("Raporlar", "Onaylı siparişler");
        tap("Onaylı siparişler");
        shows("S00033", "S00038");
        assertFalse(screen().contains("S00031"));
        back();
        shows("Raporlar");
    }

    @Test
    public void webShopCountsKindsSearchAndOrderDetail() {
        signInAsManager();
        tap("Satış");
        tap("Web sitesi");
        shows("E-ticaret", "Tüm kayıtlar", "Onaylı siparişler", "Terk edilmiş sepetler", "1.040,00 ₺", "S00033 · Onaylı sipariş", "S00040 · Taslak teklif");
        tap("Terk edilmiş sepetler");
        shows("S00040 · Taslak teklif");
        assertFalse(screen().contains("S00033 · Onaylı sipariş"));
        tap("Tüm kayıtlar");
        type("Web siparişi ara", "kaya");
        tap("Ara");
        shows("S00038 · Onaylı sipariş", "S00039 · İptal");
        // Searching "kaya" narrows the list to the two matching orders, so the draft quote must
        // drop out.
        assertFalse(screen().contains("S00040 · Taslak teklif"));
        tap("S00038 · Onaylı sipariş");
        shows("Web siparişi takibi", "Teslimat: Bekliyor · Fatura: Fatura yok", "Web ödeme girişimi: Bekliyor");
        back();
        shows("E-ticaret");
    }

    @Test
    public void webOrdersArePagedByThirty() {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> sales = ((Map<String, List<Map<String, Object>>>) workspace().get("records")).get("sales");
        // Thirty new web-site sales on top of the seeded ones make 34 in all, so page two shows
        // 31–34.
        for (int i = 0; i < 30; i++)
            sales.add(new HashMap<>(Map.of("id", 5000 + i, "company", 1L, "name", "W" + i, "partner", 11L, "state", "sale", "date", LocalDate.now().toString(),
                    "website", 1L, "delivery", "full", "invoice_status", "invoiced", "payment_state", "done")));
        signInAsManager();
        tap("Satış");
        tap("Web sitesi");
        shows("1–30", "Sonraki ›");
        tap("Sonraki ›");
        shows("31–34");
    }

    @Test
    public void websitesArePagedByThirty() {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> websites = (List<Map<String, Object>>) workspace().get("websites");
        // Zero-padding makes the names order like their numbers as text. The assertions expect
        // Şube 28 on the first page and Şube 31 only after "Sonraki ›".
        for (int i = 1; i <= 31; i++) websites.add(new java.util.HashMap<>(Map.of("id", 100L + i, "name", String.format("Şube %02d", i), "domain", "sube" + i + ".example", "company", 1L)));
        signInAsManager();
        tap("Satış");
        tap("Web sitesi");
        tap("Bu şirketin siteleri");
        shows("Şube 28");
        assertFalse(screen().contains("Şube 31"));
        tap("Sonraki ›");
        shows("Şube 31");
    }

    @Test
    public void websiteSettingsAreSavedAndAnotherCompanysSiteSwitchesCompany() {
        signInAsManager();
        tap("Satış");
        tap("Web sitesi");
        tap("Bu şirketin siteleri");
        shows("Web siteleri", "Anadolu Gıda Mağaza", "Anadolu Toptan B2B");
        tap("Anadolu Gıda Mağaza");
        tap("Web sitesi ayarları");
        shows("Web sitesi ayarları", "Site adı *");
        // An empty site name must be refused with its message before anything is saved.
        type("Site adı *", "");
        tap("Kaydet");
        shows("Site adı zorunludur.");
        type("Site adı *", "Anadolu Gıda Online");
        tap("Kaydet");
        // Save is tapped twice: once on the form, once more to confirm. The following shows()
        // checks the confirmation message.
        tap("Kaydet");
        shows("E-ticaret", "Anadolu Gıda Online", "Web sitesi ayarları kaydedildi.");
        @SuppressWarnings("unchecked")
        Map<String, Object> site = ((List<Map<String, Object>>) workspace().get("websites")).get(0);
        assertEquals("Anadolu Gıda Online", site.get("name"));
        tap("Anadolu Gıda Online");
        // Choosing a site that belongs to the other company must switch the active company and
        // show that site's orders.
        tap("Anadolu Toptan B2B");
        shows("Anadolu Toptan A.Ş.", "E-ticaret", "S00037 · Onaylı sipariş");
    }

    @Test
    public void webOrderInfoIsEditedFromTheSalesOrder() {
        signInAsManager();
        tap("Satış");
        tap("Satışlar");
        tap("S00033");
        shows("Web siparişi takibi", "Anadolu Gıda Mağaza", "Web ödeme girişimi: Tamamlandı", "Teslimat: WH/OUT/00051");
        tap("Web siparişi bilgilerini düzenle");
        type("Müşteri referansı", "ELF-7781");
        tap("Kaydet");
        tap("Kaydet");
        shows("Müşteri referansı", "ELF-7781");
        // The edited customer reference must reach the stored sales record 33, not only the
        // screen.
        assertEquals("ELF-7781", record("sales", 33).get("client_ref"));
        assertTrue(screen().contains("Web siparişi takibi"));
    }
}
