/*
 * Drives sign-in, pairing and account flows through the UI, with AppCase helpers and a server
 * whose sessions the test can clear. The tests check what the screen shows, and read the device's
 * stored session through stored(). Several tests call start() again to relaunch and check whether
 * the remembered session resumes or the sign-in form appears. Server-side changes, such as
 * clearing sessions or moving a user to another company, are made directly on the workspace or
 * server before the relaunch.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.AppHost;
import standin.Totp;

public class SignInTest extends AppCase {
    private static final String PAIR_LINK = "https://firma.localhost/yonetim/baglan?k=Pk7wQ2mZr4Ty9uXc3VbN8sLd";

    /**
     * Reads the saved session for "localhost", the same key SessionStoreTest uses. It returns null
     * once the session is forgotten or ends.
     */
    private SessionStore.Saved stored() { return SessionStore.get(RuntimeEnvironment.getApplication()).load("localhost"); }

    private void openAccount() {
        tap("☰");
        tap("Hesap ve ayarlar");
    }

    @Test
    public void managerSignsInWithTheWorkspaceNameAndSeesTheTrialNotice() {
        signInAsManager();
        shows("Bugün", "Sizi bekleyenler", "Deneme sürenizin bitmesine 5 gün kaldı. Kesintisiz kullanım için aboneliğinizi başlatın.");
        // A plain workspace name must be stored as the full https origin of that workspace.
        assertEquals("https://firma.localhost", stored().origin);
    }

    @Test
    public void signInRefusalsAndTheFullAddress() {
        start();
        type("Çalışma alanı (firma adınız veya sunucu adresi)", "firma");
        type("E-posta", MANAGER);
        tap("Giriş yap");
        // The password is left empty, so the first refusal is the missing-credentials message.
        shows("E-posta ve parolanızı girin.");
        // An address with a path is rejected. The error is shown on the field itself, not as
        // screen text, so the test walks every window with hasError.
        signIn("https://firma.localhost/giris", MANAGER, MANAGER_PASSWORD);
        boolean flagged = false;
        for (android.view.View view : AppHost.windows(app)) flagged |= hasError(view);
        assertTrue("workspace field not flagged", flagged);
        signIn("firma", MANAGER, "yanlis");
        shows("Giriş bilgilerinizi veya doğrulama kodunu kontrol edin.");
        signIn("https://firma.localhost", MANAGER, MANAGER_PASSWORD);
        shows("Anadolu Gıda Ltd.", "Bugün");
    }

    private static boolean hasError(android.view.View view) {
        // String.valueOf keeps a null error from matching. Only an EditText whose error equals
        // this exact text counts.
        if (view instanceof EditText && "Sunucu adresini https:// ile ve tam yazın (ör. https://erp.firmaniz.com).".equals(String.valueOf(((EditText) view).getError()))) return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (hasError(((android.view.ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    @Test
    public void twoStepSignInChecksTheTimeBasedCode() {
        start();
        signIn("firma", "muhasebe@anadolu.example", "Muhasebe2026!");
        shows("Hesabınızı doğrulayın");
        String secret = "JBDUJ6KNLOQU7WGFHDTLU1RE", right = Totp.code(secret, System.currentTimeMillis());
        // The wrong code is picked so it can never equal the current right code: 654321 is used
        // only when the right code happens to be 123456.
        type("Doğrulama kodu", right.equals("123456") ? "654321" : "123456");
        tap("Doğrula");
        shows("Giriş bilgilerinizi veya doğrulama kodunu kontrol edin.");
        // The code is computed again at typing time, so a time-step boundary passed since the
        // first computation cannot fail the test.
        type("Doğrulama kodu", Totp.code(secret, System.currentTimeMillis()));
        tap("Doğrula");
        shows("Anadolu Gıda Ltd.", "Bugün");
    }

    @Test
    public void demoWorkspaceWelcomesWithoutTrialNotice() {
        start();
        tap("Örnek işletmeyle dene · hesap gerekmez");
        shows("Örnek işletmeye hoş geldiniz", "Örnek Market");
        assertFalse(screen().toString().contains("Deneme süreniz"));
        // The demo path must also store a session, under its own demo origin.
        assertEquals("https://demo.localhost", stored().origin);
    }

    @Test
    public void pairingByScanningTheComputersQr() throws Exception {
        start();
        tap("QR ile bağlan");
        AppHost.scan(app, PAIR_LINK);
        AppHost.settle(app);
        shows("Telefon bağlansın mı?");
        tap("Bağlan");
        shows("Telefon bağlandı. Hoş geldiniz, Ayşe Demir.", "Anadolu Gıda Ltd.");
    }

    @Test
    public void pairingLinksOpenedFromOtherApps() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(PAIR_LINK)));
        tap("Bağlan");
        shows("Telefon bağlandı. Hoş geldiniz, Ayşe Demir.");
        ((ManagerActivity) app).onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://firma.localhost/yonetim/baska?k=Pk7wQ2mZr4Ty9uXc3VbN8sLd")));
        AppHost.settle(app);
        shows("Bu bir DORDERIA bağlantı kodu değil");
    }

    @Test
    public void usedPairingLinkWhileSignedInEndsOnTheSignInForm() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(PAIR_LINK)));
        tap("Bağlan");
        ((ManagerActivity) app).onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PAIR_LINK)));
        AppHost.settle(app);
        tap("Bağlan");
        // The pairing link was used by the first tap, so the second attempt fails and lands on the
        // sign-in form.
        shows("Bağlantı kodu geçersiz ya da kullanılmış. Bilgisayarda yeni bir QR oluşturun.", "Giriş yap", "Parolanız");
    }

    @Test
    public void rememberedSessionResumesUntilRememberingIsTurnedOff() {
        signInAsManager();
        start();
        shows("Anadolu Gıda Ltd.", "Bugün");
        // On the resumed launch the password field must be absent, which shows that no sign-in was
        // needed.
        assertFalse(screen().contains("Parolanız"));
        openAccount();
        tap("Oturumumu bu cihazda açık tut");
        // Turning remembering off removes the stored session at once, before any relaunch.
        assertNull(stored());
        start();
        shows("Giriş yap", "Parolanız");
    }

    @Test
    public void aUserTakenOffTheCompanyResumesInOneOfTheirs() {
        signInAsManager();
        @SuppressWarnings("unchecked")
        Map<String, Object> manager = ((List<Map<String, Object>>) workspace().get("users")).get(0);
        // The first user may now only use company 2, so the resumed session must fall back to it.
        manager.put("companies", new java.util.ArrayList<>(List.of(2L)));
        start();
        shows("Anadolu Toptan A.Ş.");
        assertFalse(screen().contains("Anadolu Gıda Ltd."));
    }

    @Test
    public void sessionEndedOnTheServerLeadsToSignIn() {
        signInAsManager();
        server.sessions.clear();
        start();
        // The server no longer knows the session, so the app asks for sign-in again with the
        // workspace name already filled in, and drops the stored session.
        shows("Oturumunuz sona erdi. Yeniden giriş yapın.", "Parolanız", "firma");
        assertNull(stored());
    }

    @Test
    public void signingOutEndsTheSessionOnServerAndDevice() {
        signInAsManager();
        openAccount();
        tap("Güvenli çıkış");
        tap("Çıkış yap");
        shows("Parolanız");
        // Server sign-out is asynchronous, so the test polls for up to 10 s for its session list
        // to empty.
        assertTrue(AppHost.await(server.sessions::isEmpty, 10_000));
        start();
        shows("Parolanız");
    }

    @Test
    public void forgettingTheDeviceSessionLeadsToSignIn() {
        signInAsManager();
        openAccount();
        tap("Bu cihazdaki oturumu unut");
        tap("Sil");
        shows("Parolanız");
        assertNull(stored());
        start();
        shows("Parolanız");
    }

    @Test
    public void switchingCompanyShowsTheOtherCompanysHome() {
        signInAsManager();
        openAccount();
        tap("Şirket değiştir");
        tap("Anadolu Toptan A.Ş.");
        shows("Anadolu Toptan A.Ş.", "Bugün");
        // Switching company is saved into the stored session as company 2.
        assertEquals(2, stored().company);
    }

    @Test
    public void accountDeletionRequestIsRecordedWithItsReason() {
        signInAsManager();
        openAccount();
        tap("Hesabımı sil");
        type("Sebep (isteğe bağlı)", "Dükkanı kapattık");
        tap("Talebi gönder");
        shows("Talebiniz alındı", "Hesap silme talebiniz alındı. Hesabınız ve kişisel verileriniz 30 gün içinde silinecek; size e-posta ile bilgi verilecek.");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> requests = (List<Map<String, Object>>) workspace().get("deletion_requests");
        // The optional reason is recorded exactly as typed on the first deletion request.
        assertEquals("Dükkanı kapattık", requests.get(0).get("reason"));
    }

    @Test
    public void accountScreenShowsTheUserAndRedrawsAtTheChosenTextSize() {
        signInAsManager();
        openAccount();
        shows("Hesap", "Ayşe Demir", "Anadolu Gıda Ltd.", "https://firma.localhost", "0.17", "Görünüm");
        tap("Gizlilik ve uygulama kapsamı");
        shows("DORDERIA Yönetim 0.17");
        tap("Tamam");
        tap("Büyük yazı (okuması kolay)");
        // The activity is read again from controller after the text size change, so the following
        // checks run on the activity now showing.
        app = controller.get();
        AppHost.settle(app);
        // Large text must set fontScale to 1.30, within 0.001.
        assertEquals(1.30f, app.getResources().getConfiguration().fontScale, 0.001f);
        shows("Hesap", "Ayşe Demir");
    }
}
