/*
 * Drives VaultSessionStore with providers defined here that count their calls, so each test can
 * tell how often the store signs in, fetches, renews or notifies. The tests cover that racing
 * lookups under one key share a single sign-in, and that a failed sign-in starts a per-project
 * cooldown. They also check that resolved secrets stay cached until the session is removed, that
 * short TTLs trigger renewal, and that refreshSessions reaches proxy subscribers. The store is one
 * shared instance, so each test uses its own key prefix.
 */
package com.welvitro.readyapi.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SessionStoreTest {

    /**
     * getInstance returns the same store to every test in the JVM; distinct key prefixes such as
     * "race:" and "cool:" keep the tests apart.
     */
    private final VaultSessionStore store = VaultSessionStore.getInstance();

    /** A provider written for these tests: counts its calls, optionally failing its sign-in. */
    static class CountingProvider implements VaultProvider {
        final AtomicInteger authentications = new AtomicInteger();
        final AtomicInteger fetches = new AtomicInteger();
        /**
         * Released on the first authenticate call, so a test can wait for a sign-in that the store
         * starts in the background.
         */
        final CountDownLatch signedIn = new CountDownLatch(1);
        volatile boolean fail;

        @Override
        public SessionTTL authenticate() throws VaultAuthenticationException {
            authentications.incrementAndGet();
            signedIn.countDown();
            try {
                // The 100 ms pause widens the window in which racing lookups overlap, so a second
                // sign-in would show up as a count above one.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The counter is raised before this check, so a failed attempt still counts.
            if (fail) {
                throw new VaultAuthenticationException("bad credentials");
            }
            return new SessionTTL(600);
        }

        @Override
        public String getSecret(String secretPath) {
            fetches.incrementAndGet();
            return "value-of-" + secretPath;
        }

        @Override
        public List<ConfigField> needs() {
            return List.of();
        }

        @Override
        public VaultMode getMode() {
            return VaultMode.HEADLESS;
        }
    }

    /**
     * Each hook releases its own latch so a test can wait for the asynchronous call.
     * onProxyChanged returns SessionTTL.EMPTY, and the proxy test still expects the session to
     * stay live after that.
     */
    static class RenewingProvider extends CountingProvider implements VaultProviderRenewable, ProxyChangeSubscriber {
        final CountDownLatch renewed = new CountDownLatch(1);
        final CountDownLatch proxyChanged = new CountDownLatch(1);

        @Override
        public SessionTTL renew() {
            renewed.countDown();
            return new SessionTTL(600);
        }

        @Override
        public SessionTTL onProxyChanged() {
            proxyChanged.countDown();
            return SessionTTL.EMPTY;
        }
    }

    @Test
    void racingLookupsSignInOnce() throws Exception {
        CountingProvider provider = new CountingProvider();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Boolean>> results = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // Four threads ask for the same key, and each passes a factory that returns the
                // same provider; all must report true while authenticate runs once.
                results.add(pool.submit(() -> store.ensureSessionForLookupUsing("race:k", "race", () -> provider)));
            }
            for (Future<Boolean> result : results) {
                assertTrue(result.get(10, TimeUnit.SECONDS));
            }
        } finally {
            pool.shutdownNow();
        }
        assertEquals(1, provider.authentications.get());
        assertTrue(store.hasLiveSession("race:k"));
    }

    @Test
    void failedSignInCoolsDownWithoutCallingTheProviderAgain() {
        CountingProvider provider = new CountingProvider();
        provider.fail = true;
        assertEquals("bad credentials", assertThrows(VaultAuthenticationException.class,
                () -> store.ensureSessionForLookupUsing("cool:k", "cool", () -> provider)).getMessage());
        // Within the cooldown the same project gets false instead of an exception, and the
        // provider is not called again (the count stays 1).
        assertFalse(store.ensureSessionForLookupUsing("cool:k", "cool", () -> provider));
        assertEquals(1, provider.authentications.get());
        // The cooldown is per project: another project still tries.
        assertThrows(VaultAuthenticationException.class,
                () -> store.ensureSessionForLookupUsing("cool:k", "other", () -> provider));
        assertEquals(2, provider.authentications.get());
    }

    @Test
    void resolveSecretCachesUntilRemovedByPrefix() {
        CountingProvider provider = new CountingProvider();
        store.put("cache:k", provider, 0);
        // The second call is served from the cache entry "cache:k/db", so fetches stays at 1.
        assertEquals("value-of-db#pw", store.resolveSecret("cache:k", "cache:k/db", "db#pw"));
        assertEquals("value-of-db#pw", store.resolveSecret("cache:k", "cache:k/db", "db#pw"));
        assertEquals(1, provider.fetches.get());

        // Removing by prefix drops both the session and its cached values; afterwards
        // resolveSecret returns null without reaching the provider.
        store.removeByPrefix("cache:");
        assertFalse(store.hasLiveSession("cache:k"));
        assertNull(store.resolveSecret("cache:k", "cache:k/db", "db#pw"));
        assertEquals(1, provider.fetches.get());
    }

    @Test
    void shortTtlRenewsThroughRenewOrAuthenticate() throws Exception {
        RenewingProvider renewable = new RenewingProvider();
        // With a one-second TTL the store refreshes in the background. A VaultProviderRenewable
        // gets renew(), never authenticate().
        store.put("renew:a", renewable, 1);
        assertTrue(renewable.renewed.await(5, TimeUnit.SECONDS));
        assertEquals(0, renewable.authentications.get());

        CountingProvider plain = new CountingProvider();
        // A provider without renew is signed in again through authenticate, which releases
        // signedIn.
        store.put("renew:b", plain, 1);
        assertTrue(plain.signedIn.await(5, TimeUnit.SECONDS));
        // 1.5 s passes the original one-second TTL, so the session stays live only because the
        // refresh stored a 600-second TTL.
        Thread.sleep(1500);
        // Both renewals stored a 600 s session, so neither expired at the first TTL.
        assertTrue(store.hasLiveSession("renew:a") && store.hasLiveSession("renew:b"));
        store.removeByPrefix("renew:");
    }

    @Test
    void refreshSessionsReachesProxySubscribers() throws Exception {
        RenewingProvider provider = new RenewingProvider();
        store.put("proxy:k", provider, 0);
        // refreshSessions notifies ProxyChangeSubscriber providers asynchronously, hence the
        // await.
        store.refreshSessions();
        assertTrue(provider.proxyChanged.await(5, TimeUnit.SECONDS));
        assertTrue(store.hasLiveSession("proxy:k"));
        store.remove("proxy:k");
    }
}
