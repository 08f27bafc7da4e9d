/*
 * Checks SessionStore directly under Robolectric: a saved session comes back intact, it is not
 * kept as plain text in the manager-session preferences, and it is refused when stale. setUp
 * installs the AndroidKeyStore helper before getting the store, then clears the store so every
 * test starts empty. save() takes a version read from store.version(). The tests rely on clear()
 * making an earlier-read version stale.
 */
package com.dorderia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";
    private final Context context = RuntimeEnvironment.getApplication();
    private SessionStore store;
    private long later;

    @Before
    public void setUp() {
        AndroidKeyStore.install();
        store = SessionStore.get(context);
        // The store comes from get(context), so state could carry over between tests. Clearing
        // here keeps each test independent.
        store.clear();
        // Sixty seconds ahead is far enough to stay valid during a test.
        later = System.currentTimeMillis() + 60_000L;
    }

    @Test
    public void keepsTheSessionEncrypted() throws Exception {
        store.save("https://firma.localhost", TOKEN, 2, later, store.version());
        SessionStore.Saved saved = store.load("localhost");
        assertEquals("https://firma.localhost", saved.origin);
        assertEquals(TOKEN, saved.token);
        assertEquals(2, saved.company);
        assertEquals(later, saved.expires);
        // The token must not appear anywhere in the raw preferences dump, which shows it is stored
        // encrypted.
        assertFalse(context.getSharedPreferences("manager-session", 0).getAll().toString().contains(TOKEN));
    }

    @Test
    public void aSaveBegunBeforeClearIsDropped() throws Exception {
        long version = store.version();
        store.clear();
        // The version was read before clear(), so this save belongs to the cleared session and
        // must be dropped.
        store.save("https://firma.localhost", TOKEN, 2, later, version);
        assertNull(store.load("localhost"));
    }

    @Test
    public void expiredOrRefusedSessionsAreNotLoaded() throws Exception {
        // An expiry 1 ms in the past is already stale, so load returns null.
        store.save("https://firma.localhost", TOKEN, 2, System.currentTimeMillis() - 1, store.version());
        assertNull(store.load("localhost"));
        // An origin written as localhost with a port is refused for load("localhost"), even though
        // it has not expired.
        store.save("https://localhost:8443", TOKEN, 2, later, store.version());
        assertNull(store.load("localhost"));
    }
}
