/*
 * Covers features that depend on the device: the app lock, which relies on the phone's own
 * credential prompt, and in-app updates through PackageInstaller. The lock tests send the activity
 * to the background and bring it back while moving the Robolectric clock forward, then answer the
 * credential prompt with a chosen result. The update tests first allow package installs through
 * the package-manager shadow. They then wait for an installer session, or for a refusal message,
 * before asserting. The last test marks the app as installed from the Play Store and expects no
 * update to be offered.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import standin.AppHost;

public class DeviceTest extends AppCase {
    private void secureLockScreen() {
        Shadows.shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
    }

    /** The phone's credential prompt answers. */
    private void credential(int result) {
        // Takes the next activity started for a result and asserts that it is the
        // device-credential confirmation, so a prompt that never opened fails here.
        ShadowActivity.IntentForResult prompt = Shadows.shadowOf(app).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.intent.getAction());
        // No data intent is needed; only the result code decides whether the app unlocks.
        Shadows.shadowOf(app).receiveResult(prompt.intent, result, null);
        AppHost.settle(app);
    }

    private void away(Duration time) {
        // Runs pause and stop before the clock moves, and start and resume after. The app sees a
        // real trip to the background, and its timer is measured across the skipped time.
        controller.pause().stop();
        ShadowSystemClock.advanceBy(time);
        controller.start().resume();
        AppHost.settle(app);
    }

    @Test
    public void appLockNeedsAScreenLockThenLocksAfterAMinute() {
        signInAsManager();
        tap("☰");
        tap("Hesap ve ayarlar");
        tap("Uygulama kilidi (parmak izi / ekran kilidi)");
        shows("Önce telefonun ayarlarından ekran kilidi (PIN, desen veya parmak izi) tanımlayın.");
        secureLockScreen();
        tap("Uygulama kilidi (parmak izi / ekran kilidi)");
        credential(Activity.RESULT_OK);
        shows("Uygulama kilidi açıldı.");
        // Thirty seconds away is under the one-minute limit, so the lock screen must not appear.
        away(Duration.ofSeconds(30));
        assertFalse(screen().contains("Uygulama kilitli"));
        // Sixty-one seconds passes the limit, so returning shows the lock. A cancelled prompt
        // keeps the lock, and only an OK result from the Kilidi aç button clears it.
        away(Duration.ofSeconds(61));
        shows("Uygulama kilitli", "Kilidi aç");
        credential(Activity.RESULT_CANCELED);
        shows("Uygulama kilitli");
        tap("Kilidi aç");
        credential(Activity.RESULT_OK);
        assertFalse(screen().contains("Uygulama kilitli"));
    }

    @Test
    public void newerBuildIsDownloadedCheckedAndInstalled() {
        signInAsManager();
        shows("✨ Yeni sürüm hazır · 0.18", "Kargo girişinde hızlanma ve yeni raporlar.");
        Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        tap("Güncelle");
        // The download runs in the background, so the test polls for up to 10,000 ms until an
        // installer session exists.
        assertTrue(AppHost.await(() -> !app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty(), 10_000));
        PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals(app.getPackageName(), session.getAppPackageName());
        // Simulates the installer's status callback by sending an ACTION_STATUS intent with an
        // aborted status straight to onNewIntent. The app must turn it into a cancelled-update
        // message.
        Intent status = new Intent(app, ManagerActivity.class).setAction(AppUpdater.ACTION_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED);
        ((ManagerActivity) app).onNewIntent(status);
        AppHost.settle(app);
        shows("Güncelleme iptal edildi.");
    }

    @Test
    public void aBuildWhoseHashDiffersIsRefused() {
        ((java.util.Map<String, Object>) workspace().get("release")).put("sha256", "00".repeat(32));
        signInAsManager();
        Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        tap("Güncelle");
        assertTrue(AppHost.await(() -> screen().toString().contains("İndirilen dosya doğrulanamadı; güncelleme yapılmadı."), 10_000));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void playStoreBuildsAreNotOfferedUpdates() {
        start();
        // The installer source is set after start and before sign-in, so the update check made at
        // sign-in sees a Play Store install and hides the new-version banner.
        Shadows.shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        signIn("firma", MANAGER, MANAGER_PASSWORD);
        shows("Bugün");
        assertFalse(screen().contains("✨ Yeni sürüm hazır · 0.18"));
    }
}
