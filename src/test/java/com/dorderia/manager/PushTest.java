/*
 * Checks push-notification wiring: that the device is registered and unregistered with the server,
 * that settings change it, and that the messaging service shows notifications. Most tests sign in,
 * wait up to 10 s for the workspace's push_devices list to change, and then act through the
 * account menu. Results are read from that list, from the workspace "pushes" entry, or from the
 * latest toast. The service tests build ManagerMessagingService directly with Robolectric and call
 * its callbacks.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.AppHost;

public class PushTest extends AppCase {
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> devices() { return (List<Map<String, Object>>) workspace().computeIfAbsent("push_devices", k -> new java.util.ArrayList<>()); }

    private void openAccount() {
        tap("☰");
        tap("Hesap ve ayarlar");
    }

    @Test
    public void rememberedSessionRegistersTheDeviceAndSignOutUnregistersIt() {
        signInAsManager();
        // Registration is asynchronous, so the test polls for up to 10 s instead of asserting at
        // once. The one entry must belong to user 1.
        assertTrue(AppHost.await(() -> devices().size() == 1, 10_000));
        assertEquals(1L, devices().get(0).get("user"));
        openAccount();
        tap("Güvenli çıkış");
        tap("Çıkış yap");
        assertTrue(AppHost.await(() -> devices().isEmpty(), 10_000));
    }

    @Test
    public void instantNotificationsSendATestPush() {
        signInAsManager();
        assertTrue(AppHost.await(() -> devices().size() == 1, 10_000));
        openAccount();
        tap("Anlık bildirimler");
        shows("Bu cihaz işletmenizin bildirimlerini alıyor.");
        tap("Test bildirimi gönder");
        assertTrue(AppHost.await(() -> "Test bildirimi gönderildi.".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // One test push must add exactly one entry to the workspace's pushes list.
        assertEquals(1, ((List<?>) workspace().get("pushes")).size());
    }

    @Test
    public void turnedOffStaysOffUntilTurnedOnAgain() {
        signInAsManager();
        assertTrue(AppHost.await(() -> devices().size() == 1, 10_000));
        openAccount();
        tap("Anlık bildirimler");
        tap("Bildirimleri kapat");
        assertTrue(AppHost.await(() -> "Bildirimler kapatıldı.".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // Visiting another screen and coming back checks that the off state persists and that
        // navigation does not register the device again.
        tap("Satış");
        tap("Satışlar");
        openAccount();
        tap("Anlık bildirimler");
        shows("Bu cihaz henüz bildirim almıyor.");
        assertTrue(devices().isEmpty());
        tap("Bildirimleri aç");
        // The device entry and the confirmation toast must both appear in the same polling window.
        assertTrue(AppHost.await(() -> devices().size() == 1 && "Bildirim ayarları kaydedildi.".equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    @Test
    public void screensDoNotRegisterTheDeviceAgain() {
        signInAsManager();
        assertTrue(AppHost.await(() -> devices().size() == 1, 10_000));
        // The list is emptied after the first registration, so any later registration would show
        // up here.
        devices().clear();
        tap("Satış");
        tap("Satışlar");
        tap("Stok");
        // The wait's result is ignored: it only gives a re-registration 1 s to happen before the
        // list is asserted still empty.
        AppHost.await(() -> !devices().isEmpty(), 1_000);
        assertTrue(devices().isEmpty());
    }

    @Test
    public void turningOnWithoutARememberedSessionSaysWhy() {
        start();
        // The session-keeping box is tapped before signing in, and the expected toast says that
        // notifications need the session kept on this device.
        tap("Oturumumu açık tut");
        signIn("firma", MANAGER, MANAGER_PASSWORD);
        openAccount();
        tap("Anlık bildirimler");
        tap("Bildirimleri aç");
        assertTrue(AppHost.await(() -> "Bildirimler için oturumun bu cihazda açık tutulması gerekir.".equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    @Test
    public void storeAnnouncementsChooseTheTopics() {
        signInAsManager();
        assertTrue(AppHost.await(() -> devices().size() == 1, 10_000));
        openAccount();
        tap("Mağaza bildirimleri");
        tap("Pazaryeri siparişleri");
        tap("Kaydet");
        // List.equals compares order too, so the topics must be exactly web_orders then
        // form_orders after the marketplace option is toggled.
        assertTrue(AppHost.await(() -> List.of("web_orders", "form_orders").equals(devices().get(0).get("topics")), 10_000));
    }

    @Test
    public void dataMessageShowsANotificationThatOpensTheApp() {
        ManagerMessagingService service = Robolectric.buildService(ManagerMessagingService.class).create().get();
        // The message carries only data keys (title, body, id). The service has to build the
        // notification from them itself.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Yeni web siparişi", "body", "S00041 · 820 ₺", "id", "S00041")));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Yeni web siparişi", Shadows.shadowOf(shown.get(0)).getContentTitle());
        // The notification's tap intent must target ManagerActivity, so opening it opens the app.
        assertEquals(ManagerActivity.class.getName(), Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void renewedTokenIsRegisteredAgain() {
        signInAsManager();
        assertTrue(AppHost.await(() -> devices().size() == 1, 10_000));
        devices().clear();
        // A renewed token, delivered after the list was emptied, must bring back exactly one
        // device entry.
        Robolectric.buildService(ManagerMessagingService.class).create().get().onNewToken("renewed");
        assertTrue(AppHost.await(() -> devices().size() == 1, 10_000));
    }
}
