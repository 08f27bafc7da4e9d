/*
 * UI tests for order intake. A pasted message is turned into a customer, a confirmed order and a
 * draft kargo. The intake report approves or rejects pending form orders and exports a PDF.
 * Address form settings are saved and previewed. Each test signs in as manager, drives the screens
 * through the AppCase helpers, and then checks the records stored in the workspace map.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IntakeTest extends AppCase {
    /**
     * Serves as the hint that finds the message box in type; the text actually typed into it is
     * MessagesTest.MESSAGE.
     */
    static final String HINT = "Ayşe Yılmaz\n0532 123 45 67\nModa Cad. No:12 Kadıköy/İstanbul\n2 adet zeytinyağı\nKapıda ödeme 450 TL";

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> records(String section) { return ((Map<String, List<Map<String, Object>>>) workspace().get("records")).get(section); }

    /**
     * New records are appended, so the last element of a section is the one the test just caused.
     * An empty section throws.
     */
    private Map<String, Object> last(String section) { return records(section).get(records(section).size() - 1); }

    private Map<String, Object> intake(long id) {
        // Returns the intake whose id matches, or null when none does.
        for (Object each : (List<?>) workspace().get("intakes")) if (((Number) ((Map<?, ?>) each).get("id")).longValue() == id) return (Map<String, Object>) each;
        return null;
    }

    @Test
    public void messageIntakeCreatesCustomerOrderAndKargo() {
        signInAsManager();
        tap("Satış");
        tap("Mesajdan giriş");
        type(HINT, MessagesTest.MESSAGE);
        tap("Devam");
        // Before saving, the preview must show that a new customer card will be opened, the
        // matched product, the unmatched "lokum" line in quotes, the parsed province and the 450
        // cash-on-delivery amount.
        shows("Mesajdan giriş", "● Yeni müşteri kartı açılacak", "Bal 850 g", "“lokum”", "İstanbul  ▾", "450");
        tap("Kaydet");
        // Saving is stopped while a line is still unmatched. Atla skips that line, so the order
        // keeps only the matched one.
        shows("Bulunamayan satırlar için seçim yapın: listeden ürün, yeni ürün ya da atla.");
        tap("Atla");
        tap("Siparişi hemen onayla");
        tap("Kaydet");
        shows("Yeni müşteri kartı, sipariş, taslak kargo kaydedildi.", "Onaylı sipariş", "Ayşe Yılmaz");
        Map<String, Object> order = last("sales"), kargo = last("kargo");
        assertEquals("sale", order.get("state"));
        // The "2 adet" line becomes quantity 2 on the first order line.
        assertEquals(2.0, ((Number) ((List<Map<String, Object>>) order.get("lines")).get(0).get("quantity")).doubleValue(), 0);
        assertEquals("k_draft", kargo.get("state"));
        assertEquals(450.0, ((Number) kargo.get("cod")).doubleValue(), 0);
        // "Kadıköy/İstanbul" is stored as district and province joined by " / ", while the street
        // part goes to the customer's address.
        assertEquals("Kadıköy / İstanbul", kargo.get("city"));
        // The kargo points back to its order through the order's name.
        assertEquals(order.get("name"), kargo.get("origin"));
        assertEquals("sender", kargo.get("payment"));
        assertEquals("address", kargo.get("delivery"));
        Map<String, Object> customer = last("contacts");
        assertEquals("Moda Cad. No:12", customer.get("address"));
        assertEquals("Kadıköy / İstanbul", customer.get("city"));
    }

    @Test
    public void intakeReportDecidesPendingFormOrdersAndOpensEntries() throws Exception {
        signInAsManager();
        tap("Satış");
        tap("1 form siparişi onay bekliyor");
        // Before the decision the pending total reads 1.040 ₺. Rejecting the 410,00 ₺ order S00038
        // leaves 630 ₺, which a later check confirms.
        shows("1.040 ₺");
        shows("Giriş raporu", "Onay bekleyen form siparişleri (1)", "Kaya Lokanta", "S00038 · 410,00 ₺ · " + Records_date(-1) + " · Kapıda ödeme", "Not: Akşam teslim");
        // Opening a linked order and going back must return to the report.
        tap("Sipariş S00033 · Onaylı sipariş · 630,00 ₺\nKargo KRG0061 · Gönderilmedi");
        shows("S00033", "Onaylı sipariş");
        back();
        shows("Giriş raporu");
        tap("Reddet");
        // The first Reddet asks for confirmation and the second confirms it.
        tap("Reddet");
        shows("S00038 reddedildi; sipariş iptal edildi.", "630 ₺");
        assertEquals("rejected", intake(1).get("approval"));
        // Rejecting the intake also cancels sales record 38.
        assertEquals("cancel", record("sales", 38).get("state"));
        tap("Adres formu");
        tap("PDF olarak al");
        tap("Ekranda aç / yazdır");
        Intent view = started();
        assertEquals("application/pdf", view.getType());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            // The PDF bytes are read as ISO-8859-1, so each byte maps to one char. The content
            // must contain the byte 0x96 between spaces, followed by today's ISO date.
            assertTrue(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1).contains(" \u0096 " + java.time.LocalDate.now()));
        }
    }

    /**
     * Formats today shifted by the given number of days as dd.MM.yyyy; -1 gives yesterday's date.
     */
    private static String Records_date(int days) { return java.time.LocalDate.now().plusDays(days).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")); }

    @Test
    public void addressFormSettingsAreSavedAndPreviewed() {
        signInAsManager();
        tap("Satış");
        tap("Form ayarları");
        shows("Adres formu ayarları", "Formda ürün seçimi");
        tap("Formda ürün seçimi");
        // The approver starts unset. The choices must include three users and leave out Selin
        // Arslan.
        tap("Seçilmedi (ilk satış yöneticisi)  ▾");
        shows("Ayşe Demir", "Mehmet Kaya", "Can Öztürk");
        assertTrue(!screen().contains("Selin Arslan"));
        tap("Mehmet Kaya");
        tap("Kaydet");
        // Saving with the product choice turned on stores ask_products as true in form_settings.
        assertEquals(true, ((Map<?, ?>) workspace().get("form_settings")).get("ask_products"));
        tap("Formu önizle");
        // The preview opens the form's public address as a view intent.
        assertEquals("https://firma.localhost/adres/ak7Q2", started().getDataString());
        tap("Satış");
        shows("Müşteri adresini yazar, isterse ürün seçer", "Ürün seçimi açık");
        tap("1 form siparişi onay bekliyor");
        // The pending intake now names the approver that was chosen.
        shows("Onaylayacak: Mehmet Kaya");
    }
}
