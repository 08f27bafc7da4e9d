/*
 * UI tests of the team and roles screens, driven through AppCase's helpers (start, signIn, tap,
 * type, shows, screen). Each test checks the result twice: once in the texts on screen and once in
 * the workspace data the server holds. user() finds a member's map by id, and tests also write
 * into that map so the app sees the change on its next start. The error() pair walks every
 * window's view tree to read the error shown on the field whose hint matches.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.AppHost;

public class TeamTest extends AppCase {
    @SuppressWarnings("unchecked")
    private Map<String, Object> user(long id) {
        // Compares ids through Number.longValue, so the stored id may be any numeric type. It
        // returns null when no member has the id.
        for (Map<String, Object> user : (List<Map<String, Object>>) workspace().get("users")) if (((Number) user.get("id")).longValue() == id) return user;
        return null;
    }

    /** The message a field shows on itself. */
    private String error(String hint) {
        // Searches every window AppHost.windows lists, not only the activity's, so a field inside
        // a dialog is found too.
        for (android.view.View window : AppHost.windows(app)) {
            String found = error(window, hint);
            if (found != null) return found;
        }
        return null;
    }

    private static String error(android.view.View view, String hint) {
        // The hint must match exactly. A field with no error gives the string "null", because
        // String.valueOf turns a null CharSequence into that text.
        if (view instanceof android.widget.EditText && hint.contentEquals(String.valueOf(((android.widget.EditText) view).getHint())))
            return String.valueOf(((android.widget.EditText) view).getError());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                String found = error(((android.view.ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Signs in as the manager and opens the team screen from the menu, so the tests that call it
     * begin on that screen.
     */
    private void openTeam() {
        signInAsManager();
        tap("☰");
        tap("Ekip ve roller");
    }

    @Test
    public void rolesOnTheTeamScreenOfAWorkspaceWithoutTeamTwo() {
        // Works in the demo workspace, reached without an account. The final assertion expects the
        // second user's sales role kept and stock added by the Stok toggle.
        start();
        tap("Örnek işletmeyle dene · hesap gerekmez");
        tap("Başla");
        tap("☰");
        tap("Ekip ve roller");
        shows("Ekip ve roller", "Deneme Kullanıcısı", "Örnek Çalışan");
        type("Ad veya e-posta", "çalışan");
        tap("Kullanıcı ara", 1);
        shows("Örnek Çalışan");
        // Filtering must hide the members who don't match, not just show the one who does.
        assertFalse(screen().contains("Deneme Kullanıcısı"));
        tap("Roller");
        tap("Stok");
        tap("Değişikliği incele");
        shows("Rol değişikliğini onaylayın");
        tap("Rolleri güncelle");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> users = (List<Map<String, Object>>) server.workspace("demo").get("users");
        // Reads the demo workspace straight from the server, so the role change is checked as
        // saved there, in the order sales, stock.
        assertEquals(List.of("sales", "stock"), users.get(1).get("roles"));
    }

    @Test
    public void eachUserSeesTheSectionsOfTheirRole() {
        start();
        signIn("firma", "depo@anadolu.example", "Depo2026!");
        tap("☰");
        tap("Tüm bölümler");
        shows("Sevkiyatlar", "Stok durumu");
        assertFalse(screen().contains("Faturalar"));
        // Member 3's template is changed on the server, and start() reopens the app without
        // signing in again. The sections menu must therefore follow the new role from the kept
        // session.
        user(3).put("template", "accounting");
        start();
        tap("☰");
        tap("Tüm bölümler");
        shows("Faturalar", "Ödemeler");
        assertFalse(screen().contains("Sevkiyatlar"));
    }

    @Test
    public void signingOutTakesThePhoneOffTheMembersDevices() {
        start();
        signIn("firma", "depo@anadolu.example", "Depo2026!");
        // Signing in adds this phone to member 3's devices, making two. Signing out must remove
        // only this phone, which the count of one below checks.
        assertEquals(2, ((List<?>) user(3).get("devices")).size());
        tap("☰");
        tap("Hesap ve ayarlar");
        tap("Güvenli çıkış");
        tap("Çıkış yap");
        assertEquals(1, ((List<?>) user(3).get("devices")).size());
        // With the devices list emptied, the team screen must still show a last-seen time from the
        // earlier sign-in rather than "henüz giriş yok".
        user(3).put("devices", new java.util.ArrayList<>());
        signIn("firma", MANAGER, MANAGER_PASSWORD);
        tap("☰");
        tap("Ekip ve roller");
        // screen().toString() is the failure message, so a failing run prints every text on the
        // screen.
        assertTrue(screen().toString(), screen().stream().anyMatch(line -> line.startsWith("depo@anadolu.example · son: ") && !line.endsWith("henüz giriş yok")));
    }

    @Test
    public void teamHomeShowsMembersAndFormerMembers() {
        openTeam();
        shows("Ekip", "Anadolu Gıda Ltd.", "+ Çalışan davet et", "Ekip (3)", "Ayşe Demir (siz)", "Mehmet Kaya", "Can Öztürk", "Ayrılanlar", "Selin Arslan");
    }

    @Test
    public void invitingAnEmployeeSharesTheLink() {
        openTeam();
        tap("+ Çalışan davet et");
        tap("Davet et");
        // Empty fields are refused one at a time, name first and then contact. The invite is only
        // created once both are filled.
        assertEquals("Adı yazın.", error("Çalışanın adı"));
        type("Çalışanın adı", "Zeynep Ak");
        tap("Davet et");
        // The contact field is found by its hint, which differs from the "Telefon veya e-posta"
        // label that type() uses on the next line.
        assertEquals("Telefon veya e-posta yazın.", error("Giriş için kullanılır"));
        type("Telefon veya e-posta", "0537 222 11 00");
        tap("Davet et");
        shows("Davet bağlantısı hazır");
        tap("WhatsApp");
        // The number 0537 222 11 00 reaches WhatsApp as 905372221100. The spaces are dropped and
        // the leading 0 is replaced by the country code 90.
        assertTrue(started().getDataString().startsWith("https://wa.me/905372221100?text="));
        // The invitation creates member 5 on the server, with sales as the template when no role
        // is picked.
        assertEquals("Zeynep Ak", user(5).get("name"));
        assertEquals("sales", user(5).get("template"));
    }

    @Test
    public void memberRoleDevicesLinkRemovalAndReturn() {
        openTeam();
        tap("Can Öztürk");
        shows("Depo", "Android · Depo", "Sevkiyatı doğruladı");
        tap("Rolü değiştir");
        tap("Satış temsilcisi — Teklif, sipariş, müşteri ve kargo");
        shows("Rol güncellendi: Satış temsilcisi");
        assertEquals("sales", user(3).get("template"));
        tap("Çıkış yaptır");
        // The same label is tapped twice, the second tap confirming; "Ekipten çıkar" below works
        // the same way.
        tap("Çıkış yaptır");
        shows("Açık oturum yok.");
        assertTrue(((List<?>) user(3).get("devices")).isEmpty());
        tap("Şifre belirleme bağlantısı gönder");
        shows("Davet bağlantısı hazır");
        tap("Başka uygulama");
        // "Başka uygulama" launches a chooser, so the share intent with the text is carried in the
        // chooser's EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://firma.localhost/yonetim/davet?t="));
        tap("Ekipten çıkar");
        tap("Ekipten çıkar");
        shows("Ayrılanlar", "Can Öztürk");
        // Removal keeps the member but marks them inactive. That is why they are listed under
        // Ayrılanlar and can be taken back.
        assertEquals(false, user(3).get("active"));
        tap("Can Öztürk");
        tap("Ekibe geri al");
        assertEquals(true, user(3).get("active"));
    }

    @Test
    public void ownPageHasTheCurrentDeviceAndNoRoleChange() {
        openTeam();
        tap("Ayşe Demir (siz)");
        shows("Kendi rolünüzü değiştiremezsiniz.", "Tablet · Mağaza", "Android · DORDERIA Yönetim · bu cihaz");
        // The check passes only if no control with this label is found, so the role change must be
        // absent from one's own page.
        assertTrue(AppHost.control(app, "Rolü değiştir") == null);
    }

    @Test
    public void activityShowsWhoDidWhat() {
        signInAsManager();
        quick("Fırsat");
        type("Fırsat başlığı", "Kafe zinciri");
        tap("Kontrol et ve oluştur");
        tap("Oluştur");
        tap("Satış");
        tap("Satışlar");
        tap("S00033");
        tap("Diğer ▾");
        tap("İç not ekle");
        type("Yalnız işletme ekibinizin göreceği not", "Kapıda teslim");
        tap("Onayla");
        tap("☰");
        tap("Ekip ve roller");
        tap("Kim ne yaptı · son 30 gün");
        // The note is logged under its record's name with "İç not ekle", the label Actions.label
        // gives for the note operation.
        shows("S00033", "İç not ekle");
        shows("Kim ne yaptı", "Ayşe Demir", "Kafe zinciri", "Taslak oluşturdu", "Can Öztürk", "Sevkiyatı doğruladı");
    }
}
