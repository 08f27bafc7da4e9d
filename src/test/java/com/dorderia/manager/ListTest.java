/*
 * Tests list screens: sales search, filtering and sorting; ordering by most recent change; kargo
 * status tabs; and paging by thirty rows. The indexOf comparisons treat screen() as the visible
 * texts in display order.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.AppHost;

public class ListTest extends AppCase {
    private void openSales() {
        signInAsManager();
        tap("Satış");
        tap("Satışlar");
    }

    @Test
    public void salesListSearchesFiltersAndSorts() {
        openSales();
        shows("S00033", "Elif Şahin · " + java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")), "Onaylı sipariş", "630,00 ₺", "S00036", "Tamamlandı");
        // Searching "kaya" keeps S00032 and S00035 and drops S00031.
        type("Ara", "kaya");
        tap("Ara");
        shows("S00032", "S00035");
        assertFalse(screen().contains("S00031"));
        // An empty search restores the full list before the filter is tried.
        type("Ara", "");
        tap("Ara");
        tap("Filtrele ve sırala");
        tap("Ada göre");
        tap("Yalnız devam eden kayıtlar");
        tap("Uygula");
        shows("Devam eden kayıtlar · Ada göre");
        List<String> shown = screen();
        // Sorting by name puts S00031 before S00035, and the in-progress filter hides the
        // completed S00036.
        assertTrue(shown.indexOf("S00031") < shown.indexOf("S00035"));
        assertFalse(shown.contains("S00036"));
        tap("S00031");
        // Coming back from an order with ‹ keeps the chosen filter and sort.
        tap("‹");
        shows("Devam eden kayıtlar · Ada göre", "S00031");
        assertFalse(screen().contains("S00036"));
        back();
        // Reopening Satışlar from the menu starts from the default list, so the filter label is
        // gone and S00036 is back.
        tap("Satışlar");
        shows("S00036");
        assertFalse(screen().contains("Devam eden kayıtlar · Ada göre"));
    }

    @Test
    public void recentOrderPutsTheLastChangedFirst() {
        openSales();
        tap("S00029");
        tap("İç not ekle");
        type("Yalnız işletme ekibinizin göreceği not", "İade sordu");
        tap("Onayla");
        tap("‹");
        List<String> shown = screen();
        // Adding an internal note changes S00029, so ordering by recent change must put it above
        // S00033. The screen list doubles as the failure message.
        assertTrue(shown.toString(), shown.indexOf("S00029") >= 0 && shown.indexOf("S00029") < shown.indexOf("S00033"));
    }

    @Test
    public void kargoListHasTabs() {
        signInAsManager();
        tap("Satış");
        tap("Kargolar");
        // Tümü shows 5, the count of all kargos. Each tab label carries its record count, as in
        // "Kargoda, 1 kayıt".
        shows("Tümü", "5", "Gönderilmedi", "Kargoda", "Transferde", "Ulaştı", "KRG0061", "KRG0065");
        tap("Kargoda, 1 kayıt");
        shows("KRG0063");
        assertFalse(screen().contains("KRG0061"));
        // After switching tabs, the Tümü tab must still be found by its label with its count.
        assertNotNull(AppHost.control(app, "Tümü, 5 kayıt"));
    }

    @Test
    public void pagesOfThirty() {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> tasks = ((Map<String, List<Map<String, Object>>>) workspace().get("records")).get("tasks");
        // Adds 35 open tasks with ids 1001 to 1035 and zero-padded names. Map.of is immutable, so
        // each map is wrapped in a HashMap that the app can change.
        for (int i = 1; i <= 35; i++) tasks.add(new java.util.HashMap<>(Map.of("id", 1000 + i, "company", 1, "name", String.format("Görev %02d", i), "state", "open", "date", "2026-01-01")));
        signInAsManager();
        tap("☰");
        tap("Görevlerim");
        shows("1–30", "Sonraki ›");
        // The first page has no previous link.
        assertFalse(AppHost.control(app, "‹ Önceki") != null);
        tap("Sonraki ›");
        // The second page ends at 37, so the list holds 37 tasks in all: the 35 added plus those
        // already there.
        shows("31–37");
        // The last page has no next link.
        assertEquals(null, AppHost.control(app, "Sonraki ›"));
        tap("‹ Önceki");
        shows("1–30");
    }
}
