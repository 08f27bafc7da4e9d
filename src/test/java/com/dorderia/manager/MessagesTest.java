/*
 * Tests how shared text and pictures become customer cards, order drafts and kargo records. Shares
 * arrive either as ACTION_SEND or ACTION_SEND_MULTIPLE intents passed straight to onNewIntent and
 * then settled, or through start before sign-in. The app then asks what to do with the message.
 * Pictures are drawn in the test and stored as media, and the tests check the prompts, forms and
 * workspace records that follow.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.AppHost;

public class MessagesTest extends AppCase {
    static final String MESSAGE = "Ayşe Yılmaz\n0532 123 45 67\nModa Cad. No:12 Kadıköy/İstanbul\n2 adet Bal 850 g\n1 adet lokum\nKapıda ödeme 450 TL";

    /** A screenshot of a message: black lines on white. */
    static byte[] picture(String... lines) {
        // Each line gets 70 pixels of height plus a 60 pixel margin. Four lines therefore make a
        // 900 by 340 image with baselines at 70, 140, 210 and 280.
        Bitmap bitmap = Bitmap.createBitmap(900, 60 + 70 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(44);
        // Text starts 30 pixels from the left edge, in Paint's default black.
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 30, 70 + 70 * i, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the drawn text is stored without compression artefacts.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> records(String section) { return ((Map<String, List<Map<String, Object>>>) workspace().get("records")).get(section); }

    private Map<String, Object> last(String section) { return records(section).get(records(section).size() - 1); }

    /**
     * Hands a text share to the running activity as a new intent, then calls AppHost.settle before
     * the test looks at the screen.
     */
    private void share(String text) {
        ((ManagerActivity) app).onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
        AppHost.settle(app);
    }

    @Test
    public void textSharedBeforeSigningInIsOfferedAfterIt() {
        // The share comes with the launching intent before sign-in. After signing in, the choice
        // prompt must still appear with all three options.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, MESSAGE));
        signIn("firma", MANAGER, MANAGER_PASSWORD);
        shows("Bu mesajla ne yapılsın?", "Sipariş taslağı (müşteri + ürünler)", "Kargo", "Yalnız müşteri kartı");
    }

    @Test
    public void textSharedWhileLoadingIsOfferedOnceLoaded() {
        signInAsManager();
        tap("Satış");
        // AppHost.tap is called directly and the share follows at once. Both the e-commerce page
        // and the prompt must end up on screen.
        AppHost.tap(app, "Web sitesi");
        share(MESSAGE);
        shows("E-ticaret", "Bu mesajla ne yapılsın?");
    }

    @Test
    public void contactCardFromAMessageIsCreatedOnceThenFound() {
        signInAsManager();
        share(MESSAGE);
        tap("Yalnız müşteri kartı");
        shows("Yeni müşteri kartı açıldı.", "Ayşe Yılmaz", "Telefon · 0532 123 45 67");
        assertEquals("Moda Cad. No:12", last("contacts").get("address"));
        // The second share has a different text and writes the same phone number as +90 (532)
        // 123-45-67. It must find the card made before rather than create another one.
        share("Merhaba, ben yine Ayşe\n+90 (532) 123-45-67");
        tap("Yalnız müşteri kartı");
        shows("Kayıtlı müşteri bulundu.", "Ayşe Yılmaz");
    }

    @Test
    public void orderDraftFromAMessage() {
        signInAsManager();
        share(MESSAGE);
        tap("Sipariş taslağı (müşteri + ürünler)");
        shows("Mesajdan sipariş taslağı");
        String preview = screen().toString();
        // The draft preview lists the matched product as 2,00 × Bal 850 g, keeps the unmatched
        // lokum line as a bullet, and says a new card will be opened.
        assertTrue(preview, preview.contains("Müşteri: Ayşe Yılmaz  · yeni kart açılacak") && preview.contains("2,00 × Bal 850 g") && preview.contains("• 1 adet lokum"));
        // The preview alone creates no sale for the customer; only Taslağı oluştur does.
        assertEquals(0, records("sales").stream().filter(s -> "Ayşe Yılmaz".equals(s.get("partner"))).count());
        tap("Taslağı oluştur");
        shows("Taslak teklif", "Ayşe Yılmaz");
        tap("Yazışmalar");
        // The original message is kept in the order's correspondence.
        shows(MESSAGE);
    }

    @Test
    public void kargoCardFilledFromAMessageIsSavedAndSent() {
        signInAsManager();
        share(MESSAGE);
        tap("Kargo");
        // The kargo form is filled from the message lines: name, phone, street, district and
        // province.
        shows("Yeni kargo", "Ayşe Yılmaz", "0532 123 45 67", "Moda Cad. No:12", "Kadıköy", "İstanbul  ▾");
        tap("Kargoyu kaydet");
        tap("Kaydet");
        shows("Kart kaydedildi.", "Gönderilmedi", "Müşteri");
        Map<String, Object> kargo = last("kargo"), customer = last("contacts");
        assertEquals("Ayşe Yılmaz", customer.get("name"));
        assertEquals(customer.get("id"), kargo.get("partner"));
        // The province is compared as 34L because the record holds a Long, and an Integer 34 would
        // not be equal.
        assertEquals(34L, customer.get("province"));
        assertEquals(450.0, ((Number) kargo.get("cod")).doubleValue(), 0);
        assertEquals("Kadıköy / İstanbul", kargo.get("city"));
        // Sending after confirming moves the kargo to Kargoda and offers the tracking page.
        tap("DHL'e gönder");
        tap("Onayla");
        shows("Kargoda", "Takip sayfasını aç");
    }

    @Test
    public void sharedPictureIsReadOnThePhoneThenByTheServerForKargo() {
        signInAsManager();
        // The picture text has no Turkish letters. The form must still show the customer as Elif
        // Şahin and the cash-on-delivery amount as 300,0, while the district Nilufer stays as
        // written.
        Uri shot = AppHost.media(app, picture("Elif Sahin", "0535 777 88 99", "Gul Sok. No:4 Nilufer/Bursa", "Kapida odeme 300 TL"));
        ((ManagerActivity) app).onNewIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shot));
        AppHost.settle(app);
        shows("Bu mesajla ne yapılsın?");
        tap("Kargo");
        shows("Yeni kargo", "Müşteri: Elif Şahin  ▾", "0535 777 88 99", "Bursa  ▾", "300,0");
        assertTrue(screen().toString().contains("Nilufer"));
    }

    @Test
    public void severalPicturesBecomeDraftKargosAndFallBackToThePhone() {
        signInAsManager();
        int before = records("kargo").size();
        // Two pictures in one multiple share open one draft kargo each, giving before + 2 records
        // and one new customer card.
        ArrayList<Uri> shots = new ArrayList<>(List.of(AppHost.media(app, picture("Elif Sahin", "0535 777 88 99", "Nilufer/Bursa")),
                AppHost.media(app, picture("Kerem Aksoy", "0533 444 55 66", "Cankaya/Ankara"))));
        ((ManagerActivity) app).onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shots));
        AppHost.settle(app);
        shows("Toplu kargo");
        String summary = screen().toString();
        assertTrue(summary, summary.contains("2 taslak kargo açıldı, 1 yeni müşteri kartı.") && summary.contains("Kerem Aksoy"));
        assertEquals(before + 2, records("kargo").size());
        tap("Kapat");
        // ai_enabled is turned off before picking. The blank second picture must be reported as
        // unreadable, while the first still opens a kargo, for before + 3 in all.
        workspace().put("ai_enabled", false);
        tap("Satış");
        tap("Mesajdan giriş");
        tap("Görselden oku");
        AppHost.pickMany(app, picture("Deniz Kaya", "0542 111 22 33", "Ortahisar/Trabzon"), picture("   "));
        AppHost.settle(app);
        String fallback = screen().toString();
        assertTrue(fallback, fallback.contains("1 taslak kargo açıldı, 1 yeni müşteri kartı.") && fallback.contains("✕ 2. görsel: Görsel okunamadı."));
        assertEquals(before + 3, records("kargo").size());
    }

    @Test
    public void kargoCardSelectsSegmentsAndCashOnDelivery() {
        signInAsManager();
        tap("Satış");
        tap("Yeni kargo");
        tap("Kayıtlı müşteri seç (isteğe bağlı)  ▾");
        tap("Kaya Lokanta");
        type("Ad soyad *", "Hasan Kaya");
        type("Cep telefonu", "0533 222 33 44");
        type("İlçe", "Çankaya");
        tap("Seçin  ▾");
        tap("Ankara");
        tap("Zarf");
        type("Kapıda ödeme (TL)", "125,5");
        tap("Kargoyu kaydet");
        tap("Kaydet");
        Map<String, Object> kargo = last("kargo");
        // The Zarf segment is stored as envelope, and "125,5" with a comma is read as 125.5.
        assertEquals("envelope", kargo.get("packaging"));
        assertEquals(125.5, ((Number) kargo.get("cod")).doubleValue(), 0);
        assertEquals("Çankaya / Ankara", kargo.get("city"));
        // Choosing Kaya Lokanta links the kargo to partner 12, even though a different name is
        // typed afterwards.
        assertEquals(12L, kargo.get("partner"));
    }

    @Test
    public void messageRules() {
        signInAsManager();
        share("x".repeat(5000));
        tap("Yalnız müşteri kartı");
        // A 5000-character share becomes a card whose name is cut to 4000 characters.
        assertEquals(4000, ((String) last("contacts").get("name")).length());
        ArrayList<Uri> many = new ArrayList<>();
        // 31 URIs is one over the limit of 30. The URIs point to no content, so only the count is
        // being tested.
        for (int i = 0; i < 31; i++) many.add(Uri.parse("content://media/picker/0/none" + i));
        ((ManagerActivity) app).onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, many));
        AppHost.settle(app);
        shows("Tek seferde en çok 30 görsel seçin.");
        share("Kerem\n0 (533) 444 55 66\nkapida odeme: 99,90");
        tap("Kargo");
        // The phone written as 0 (533) 444 55 66 becomes 0533 444 55 66, and "kapida odeme: 99,90"
        // without Turkish letters still gives 99,9. The bare first name Kerem must not bring in
        // Kerem Aksoy.
        shows("0533 444 55 66", "99,9");
        assertFalse(screen().contains("Kerem Aksoy"));
    }
}
