/*
 * Robolectric tests of what ManagerActivity shows at launch for each state of the saved session,
 * and of what then happens to that session. keystore() runs before each test: it installs
 * AndroidKeyStore and empties SessionStore, so a test sees only the session it saves itself.
 * start() then builds the activity and returns its visible texts.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStore;
import standin.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private SessionStore store;

    @Before
    public void keystore() {
        AndroidKeyStore.install();
        store = SessionStore.get(RuntimeEnvironment.getApplication());
        // The store is cleared before every test so that a session saved by one test never decides
        // what the next one sees.
        store.clear();
    }

    private List<String> start() {
        Activity activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        // Polls for up to 30_000 ms. Every launch screen tested here, even the one reporting a
        // server error, must show this label, or the assertion fails.
        assertTrue(AppHost.await(() -> AppHost.texts(activity.getWindow().getDecorView()).contains("QR ile bağlan"), 30_000));
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void withoutSavedSessionTheSignInFormShows() {
        List<String> screen = start();
        assertTrue(screen.containsAll(List.of("Giriş yap", "E-posta", "Parola", "QR ile bağlan", "Örnek işletmeyle dene · hesap gerekmez")));
    }

    @Test
    public void unreachableServerKeepsTheSessionAndSaysSo() throws Exception {
        long expires = System.currentTimeMillis() + 3_600_000L;
        store.save("https://nowhere.localhost", "a".repeat(40), 1, expires, store.version());
        List<String> screen = start();
        assertTrue(screen.contains("Sunucuya ulaşılamadı. Bağlantınızı kontrol edip yeniden deneyin."));
        assertTrue(screen.contains("nowhere"));
        // The session is looked up by "localhost". Its unchanged expiry shows that the failed
        // connection neither dropped the session nor renewed it.
        SessionStore.Saved kept = store.load("localhost");
        assertNotNull(kept);
        assertEquals(expires, kept.expires);
    }

    @Test
    public void expiredSessionIsClearedAndTheFormShows() throws Exception {
        store.save("https://demo.localhost", "a".repeat(40), 1, System.currentTimeMillis() - 1, store.version());
        List<String> screen = start();
        assertTrue(screen.contains("Giriş yap"));
        // Reads the "manager-session" preferences directly, because the expired session must leave
        // no entry at all.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("manager-session", 0).getAll().isEmpty());
    }
}
