/*
 * Keeps one signed-in vault provider per session key in a Guava cache, each with an absolute
 * expiry time, and caches secrets read through those sessions. Lookups go through get and
 * hasLiveSession, which drop expired entries when they are read. signIn makes concurrent callers
 * share a single authentication through a per-key future in pendingSignIns. put schedules a
 * renewal at 80% of the TTL and an expiry at the full TTL on one daemon thread. Failed sign-ins
 * and failed secret reads start a 30-second cooldown, during which lookups return false or null
 * instead of retrying.
 */
package com.welvitro.readyapi.vault;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VaultSessionStore {

    public record CachedSession(VaultProvider provider, long expiresAt) {

        public boolean isExpired() {
            // An expiresAt of 0, which put stores for a TTL of zero or less, means the session
            // never expires; otherwise it counts as expired from that millisecond on.
            if (expiresAt > 0 && System.currentTimeMillis() >= expiresAt) {
                return true;
            }
            return false;
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(VaultSessionStore.class);

    /**
     * For example, a 3600-second TTL gets its renewal scheduled after 2880 seconds.
     */
    private static final double RENEWAL_THRESHOLD = 0.8;
    private static final int FAILURE_COOLDOWN_SECONDS = 30;

    /**
     * Upper bound on how long a lookup waits for a sign-in that another thread has in progress.
     */
    static final Duration SIGN_IN_WAIT_LIMIT = Duration.ofMinutes(10);

    private static final VaultSessionStore INSTANCE = new VaultSessionStore();

    /**
     * The cache has no size or time bound, so entries leave only through get, expireIfStale or the
     * remove methods; the listener only logs.
     */
    private final Cache<String, CachedSession> sessionCache = CacheBuilder.newBuilder()
                                                                                   .removalListener(VaultSessionStore::onRemoval)
                                                                                   .recordStats()
                                                                                   .build();

    /**
     * Each secret carries its own expiry, which is checked only in resolveSecret.
     */
    private final Cache<String, CachedSecret> secretCache = CacheBuilder.newBuilder()
                                                                                 .build();

    /**
     * Holds the last failure time in milliseconds, keyed either by "projectId:sessionKey" from
     * ensureSessionForLookupUsing or by the bare session key from fetchSecret.
     */
    private final Map<String, Long> failureTimestamps = new ConcurrentHashMap<>();
    private final Map<String, Long> secretFailureTimestamps = new ConcurrentHashMap<>();
    /**
     * Holds the renewal and expiry futures per key, so that a later put or a removal can cancel
     * them.
     */
    private final Map<String, List<ScheduledFuture<?>>> scheduledTasks = new ConcurrentHashMap<>();
    /**
     * Holds one future per key while a sign-in runs; other callers wait on it instead of signing
     * in again.
     */
    private final Map<String, CompletableFuture<Void>> pendingSignIns = new ConcurrentHashMap<>();

    /**
     * This random per-instance key is XOR-ed with every cached secret's bytes.
     */
    private final byte[] obfuscationKey = new byte[32];
    /**
     * A single thread runs renewals, expiry checks and refreshSessions one at a time. It is a
     * daemon so it does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "vault-session-renewer");
        t.setDaemon(true);
        return t;
    });

    private VaultSessionStore() {
        new SecureRandom().nextBytes(obfuscationKey);
    }

    public static VaultSessionStore getInstance() {
        return INSTANCE;
    }

    /**
     * If authentication throws, nothing is stored.
     */
    public void authenticate(String key, VaultProvider provider) throws VaultAuthenticationException {
        SessionTTL ttl = provider.authenticate();
        put(key, provider, ttl.seconds());
    }

    public void ensureSession(String key, VaultSettings settings) throws VaultAuthenticationException {
        ensureSessionUsing(key, () -> VaultProvider.createFrom(settings));
    }

    /**
     * Because this always waits, a false result can only mean the other thread's sign-in ended
     * without leaving a live session.
     */
    void ensureSessionUsing(String key, Supplier<VaultProvider> providerFactory) throws VaultAuthenticationException {
        if (!signIn(key, providerFactory, true)) { // wait for a sign-in running on another thread
            throw new VaultAuthenticationException("The vault sign-in finished without a session");
        }
    }

    /**
     * Ensures a live session exists for the given key, running the sign-in at most once even when lookups race.
     *
     * @param key         session key
     * @param mayWait     whether to block for a sign-in running on another thread
     * @return {@code true} when a live session is available; {@code false} when another thread is signing in and {@code mayWait} is {@code false}
     */
    private boolean signIn(String key, Supplier<VaultProvider> providerFactory, boolean mayWait) throws VaultAuthenticationException {
        if (hasLiveSession(key))
            return true;

        // putIfAbsent picks the one thread that signs in: the thread whose fresh future gets
        // stored.
        CompletableFuture<Void> signIn = new CompletableFuture<>();
        CompletableFuture<Void> pending = pendingSignIns.putIfAbsent(key, signIn);
        if (pending != null) {
            if (!mayWait)
                return false;
            // This blocks for up to ten minutes, and the other thread's failure is rethrown here.
            awaitSignIn(pending, SIGN_IN_WAIT_LIMIT);
            return hasLiveSession(key);
        }

        try {
            // The session is checked again because another sign-in may have finished and removed
            // its future between the first check and putIfAbsent.
            if (!hasLiveSession(key))
                authenticate(key, providerFactory.get());
            signIn.complete(null); // guarantee that pending future is completed
        } catch (VaultAuthenticationException e) {
            // Waiters get the same failure through their own awaitSignIn.
            signIn.completeExceptionally(e);
            throw e;
        } catch (RuntimeException | Error e) {
            signIn.completeExceptionally(e);
            throw e;
        } finally {
            // The two-argument remove clears only this call's own future. Running it in finally
            // lets the next caller start a fresh sign-in after either success or failure.
            pendingSignIns.remove(key, signIn);
        }
        return true;
    }

    /** Waits out a sign-in started by another thread, translating its failure into {@link VaultAuthenticationException}. */
    static void awaitSignIn(CompletableFuture<Void> pending, Duration limit) throws VaultAuthenticationException {
        try {
            pending.get(limit.toMillis(), TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // Unchecked failures are rethrown unchanged. Checked ones, including the signing
            // thread's VaultAuthenticationException, are wrapped with it as the cause.
            if (e.getCause() instanceof RuntimeException runtimeCause) {
                throw runtimeCause;
            }
            throw new VaultAuthenticationException("Vault sign-in failed: " + e.getCause(), e.getCause());
        } catch (TimeoutException e) {
            throw new VaultAuthenticationException(
                    "Gave up waiting for a vault sign-in in progress after " + limit.toMinutes() + " minutes", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared.
            Thread.currentThread().interrupt();
            throw new VaultAuthenticationException("Interrupted while waiting for a vault sign-in in progress", e);
        }
    }

    public boolean ensureSessionForLookup(String key, String projectId, VaultSettings settings) throws VaultException {
        return ensureSessionForLookupUsing(key, projectId, () -> VaultProvider.createFrom(settings));
    }

    boolean ensureSessionForLookupUsing(String key, String projectId, Supplier<VaultProvider> providerFactory) throws VaultException {
        if (hasLiveSession(key)) {
            return true;
        }
        // The cooldown is per project, so one project's failure on a shared key does not block
        // another project. For example, project "p1" with key "shared:x" gives "p1:shared:x".
        String cooldownKey = projectId + ":" + key;
        if (isInFailureCooldown(failureTimestamps, cooldownKey)) {
            return false;
        }
        // With no registered handler the caller waits; a handler can declare that this thread must
        // not block.
        boolean mayWait = InteractiveLoginHandler.registered().map(InteractiveLoginHandler::canWaitForSignIn)
                                                 .orElse(true);
        try {
            // A false result means another thread is signing in; no cooldown is recorded because
            // nothing failed.
            if (!signIn(key, providerFactory, mayWait)) {
                logger.debug("Vault sign-in for '{}' is in progress on another thread; not waiting on this one", key);
                return false;
            }
            failureTimestamps.remove(cooldownKey);
            return true;
        } catch (VaultException | IllegalArgumentException e) {
            failureTimestamps.put(cooldownKey, System.currentTimeMillis());
            throw e instanceof VaultException ve ? ve : new VaultAuthenticationException(e.getMessage(), e);
        }
    }

    /**
     * Stores a session without running the login flow and schedules its renewal and expiry.
     *
     * @param key        the session key
     * @param provider   the provider to store
     * @param ttlSeconds the session TTL
     */
    public void put(String key, VaultProvider provider, long ttlSeconds) {
        // For example, a TTL of 600 at time T gives expiresAt T+600000, a renewal after 480 s and
        // an expiry check after 600 s.
        long expirationTimestamp = ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1_000L : 0L;

        sessionCache.put(key, new CachedSession(provider, expirationTimestamp));

        if (ttlSeconds > 0) {
            // The cast truncates, so a 1-second TTL gives a delay of 0 and the renewal runs at
            // once.
            long renewalDelaySeconds = (long) (ttlSeconds * RENEWAL_THRESHOLD);

            ScheduledFuture<?> renewal = scheduler.schedule(
                    () -> renewSession(key),
                    renewalDelaySeconds, TimeUnit.SECONDS);

            ScheduledFuture<?> expiry = scheduler.schedule(
                    () -> expireIfStale(key, expirationTimestamp),
                    ttlSeconds, TimeUnit.SECONDS);
            // Replacing the list cancels the previous put's timers for this key.
            replaceScheduledTasks(key, List.of(renewal, expiry));
        } else {
            replaceScheduledTasks(key, List.of());
        }
    }

    private void replaceScheduledTasks(String key, List<ScheduledFuture<?>> tasks) {
        // An empty list removes the entry rather than storing it. Displaced tasks are cancelled
        // without interrupting one that is already running.
        List<ScheduledFuture<?>> displaced = tasks.isEmpty() ? scheduledTasks.remove(key) : scheduledTasks.put(key, tasks);
        if (displaced != null) {
            displaced.forEach(task -> task.cancel(false));
        }
    }

    private void expireIfStale(String key, long expirationTimestamp) {
        CachedSession cachedSession = sessionCache.getIfPresent(key);
        // Eviction happens only if the stored session still has the expiry this task was scheduled
        // for; a session replaced by a later put carries a different expiresAt and is kept.
        if (cachedSession != null && cachedSession.expiresAt() == expirationTimestamp) {
            logger.debug("Vault session '{}' reached TTL boundary; evicting stale cachedSession.", key);
            sessionCache.invalidate(key);
        }
    }

    public CachedSession get(String key) {
        CachedSession cachedSession = sessionCache.getIfPresent(key);
        if (cachedSession != null && cachedSession.isExpired()) {
            sessionCache.invalidate(key);
            return null;
        }
        return cachedSession;
    }

    public boolean hasLiveSession(String key) {
        return (get(key) != null);
    }

    /**
     * This is synchronized with putUnlessRemoved, so a renewal in flight cannot restore the
     * session between its check and its put.
     */
    public synchronized void remove(String key) {
        sessionCache.invalidate(key);
        replaceScheduledTasks(key, List.of());
    }

    public void removeSecretsByPrefix(String prefix) {
        secretCache.asMap().keySet().removeIf(k -> k.startsWith(prefix));
    }

    public synchronized void removeByPrefix(String prefix) {
        sessionCache.asMap().keySet().removeIf(k -> k.startsWith(prefix));
        // The loop walks a copy because replaceScheduledTasks removes entries from the map.
        for (String key : List.copyOf(scheduledTasks.keySet())) {
            if (key.startsWith(prefix)) {
                replaceScheduledTasks(key, List.of());
            }
        }
        removeSecretsByPrefix(prefix);
        // Cooldown keys written as "projectId:sessionKey" match a prefix beginning with the
        // project id.
        failureTimestamps.keySet().removeIf(k -> k.startsWith(prefix));
        secretFailureTimestamps.keySet().removeIf(k -> k.startsWith(prefix));
    }

    public String resolveSecret(String sessionKey, String cacheKey, String secretPath)
            throws VaultException {

        // An expired secret is dropped first so that the load below fetches it again.
        CachedSecret existing = secretCache.getIfPresent(cacheKey);
        if (existing != null && existing.isExpired()) {
            secretCache.invalidate(cacheKey);
        }

        // During a cooldown on the session or the secret, only an already cached value is
        // returned; with none, null is returned without a fetch.
        if (isInFailureCooldown(failureTimestamps, sessionKey) || isInFailureCooldown(secretFailureTimestamps, cacheKey)) {
            // Failure cooldown still active; check if we have a cached value to return
            if (secretCache.getIfPresent(cacheKey) != null) {
                // Will be served from cache below
            } else {
                return null;
            }
        }

        try {
            // Guava runs fetchSecret at most once per key at a time, and concurrent callers wait
            // for that result. A checked exception from the loader arrives wrapped in
            // ExecutionException.
            CachedSecret entry = secretCache.get(cacheKey, () -> fetchSecret(sessionKey, cacheKey, secretPath));
            logger.debug("Resolved secret (key: '{}')", cacheKey);
            return entry.secret();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof VaultException ve)
                throw ve;
            if (e.getCause() instanceof NoSecretException)
                return null;
            throw new VaultException("Failed to read secret '%s': %s".formatted(secretPath, e.getCause()), e.getCause());
        } catch (UncheckedExecutionException e) {
            throw new VaultException("Failed to read secret '%s': %s".formatted(secretPath, e.getCause()), e.getCause());
        }
    }

    private CachedSecret fetchSecret(String sessionKey, String cacheKey, String secretPath)
            throws VaultException, NoSecretException {

        // The cooldown is checked again inside the loader because another thread may have started
        // it after resolveSecret's check.
        if (isInFailureCooldown(failureTimestamps, sessionKey)
            || isInFailureCooldown(secretFailureTimestamps, cacheKey)) {
            throw new NoSecretException();
        }

        CachedSession session = get(sessionKey);
        if (session == null) {
            logger.warn("No active vault session for key '{}' — vault was not initialized at project load", sessionKey);
            // Shared sessions cool down per secret; project-bound sessions cool down per session key.
            if (VaultSettings.isSharedSessionKey(sessionKey)) {
                secretFailureTimestamps.put(cacheKey, System.currentTimeMillis());
            } else {
                failureTimestamps.put(sessionKey, System.currentTimeMillis());
            }
            throw new NoSecretException();
        }

        try {
            logger.info("Fetching secret '{}' via session '{}'", secretPath, sessionKey);
            String secret = session.provider().getSecret(secretPath);
            // The secret inherits the session's expiry, so it is fetched again once that session
            // expires. With a session that has no TTL, the secret never expires.
            return new CachedSecret(secret, session.expiresAt());
        } catch (VaultException e) {
            // Provider failures cool down only this secret, not the whole session.
            secretFailureTimestamps.put(cacheKey, System.currentTimeMillis());
            logger.error("Secret fetch failed — path: '{}', session: '{}'", secretPath, sessionKey, e);
            throw e;
        }
    }

    private static final class NoSecretException extends Exception {

        NoSecretException() {
            // With no message, cause, suppression or stack trace, this only signals a skipped
            // fetch and is cheap to throw.
            super(null, null, false, false);
        }
    }

    private static boolean isInFailureCooldown(Map<String, Long> timestamps, String key) {
        Long lastFailure = timestamps.get(key);
        // For example, a failure recorded at t ms blocks retries up to t+29999 and clears at
        // t+30000.
        if (lastFailure != null && System.currentTimeMillis() - lastFailure < FAILURE_COOLDOWN_SECONDS * 1000L) {
            return true;
        }
        return false;
    }

    public void refreshSessions() {
        // Running on the scheduler thread keeps this serialized with renewals. It walks a copy of
        // the keys and skips sessions removed in the meantime.
        scheduler.execute(() -> {
            for (String key : List.copyOf(sessionCache.asMap().keySet())) {
                CachedSession cachedSession = sessionCache.getIfPresent(key);
                if (cachedSession == null) {
                    continue;
                }
                VaultProvider provider = cachedSession.provider();
                if (provider instanceof ProxyChangeSubscriber subscriber) {
                    try {
                        SessionTTL newTtl = subscriber.onProxyChanged();
                        // An absent TTL keeps the current expiry and timers; a present one
                        // restores the session with fresh timers.
                        if (newTtl.isPresent()) {
                            putUnlessRemoved(key, cachedSession, newTtl.seconds());
                        }
                        logger.debug("Vault session '{}' rebuilt after proxy settings change (new TTL: {})", key,
                                newTtl.isPresent() ? newTtl.seconds() + "s" : "unchanged");
                    } catch (RuntimeException e) {
                        logger.warn("Failed to refresh vault session '{}' after proxy settings change: {}", key, e.getMessage());
                    }
                }
            }
        });
    }

    private void renewSession(String key) {
        CachedSession cachedSession = sessionCache.getIfPresent(key);
        if (cachedSession == null) {
            return;
        }
        try {
            VaultProvider provider = cachedSession.provider();
            final SessionTTL newTtl;
            // Providers without renewal support are authenticated again instead.
            if (provider instanceof VaultProviderRenewable renewable) {
                logger.debug("Proactively renewing vault session for key '{}'", key);
                newTtl = renewable.renew();
            } else {
                logger.debug("Provider does not support renewal; re-authenticating session for key '{}'", key);
                newTtl = provider.authenticate();
            }
            // The put reschedules renewal and expiry from the new TTL, so renewals chain while
            // they succeed; a TTL of 0 ends the chain with a session that never expires.
            putUnlessRemoved(key, cachedSession, newTtl.seconds());
            logger.debug("Vault session '{}' renewed; new TTL = {}s", key, newTtl.seconds());
        } catch (VaultAuthenticationException e) {
            logger.warn("Failed to renew vault session '{}': {}. Session will expire.", key, e.getMessage());
        }
    }

    /**
     * Stores the renewed session only while the session that was renewed is still the stored one,
     * so a remove or removeByPrefix that ran during the renewal is not undone.
     */
    private synchronized void putUnlessRemoved(String key, CachedSession renewed, long ttlSeconds) {
        // This compares references: if a put or remove replaced or dropped the instance in the
        // meantime, the renewal is discarded.
        if (sessionCache.getIfPresent(key) == renewed) {
            put(key, renewed.provider(), ttlSeconds);
        }
    }

    private static void onRemoval(RemovalNotification<String, CachedSession> notification) {
        RemovalCause cause = notification.getCause();
        // Invalidation reports EXPLICIT, while a replacing put reports REPLACED and is logged at
        // info.
        if (cause == RemovalCause.EXPLICIT) {
            logger.debug("Vault session '{}' removed explicitly.", notification.getKey());
        } else {
            logger.info("Vault session '{}' evicted (cause={}).", notification.getKey(), cause);
        }
    }

    /**
     * The class is non-static so it can read the enclosing store's key.
     */
    private final class CachedSecret {

        private final byte[] obfuscatedBytes;
        private final long expiresAt;

        CachedSecret(String secret, long expiresAt) {
            byte[] plain = secret.getBytes(StandardCharsets.UTF_8);
            this.obfuscatedBytes = xor(plain);
            // The plain bytes are zeroed once they have been encoded.
            Arrays.fill(plain, (byte) 0);
            this.expiresAt = expiresAt;
        }

        boolean isExpired() {
            if (expiresAt > 0 && System.currentTimeMillis() >= expiresAt) {
                return true;
            }
            return false;
        }

        String secret() {
            // XOR with the same key reverses the encoding, and a fresh plain copy is decoded on
            // each call.
            byte[] plain = xor(obfuscatedBytes);
            String result = new String(plain, StandardCharsets.UTF_8);
            Arrays.fill(plain, (byte) 0);
            return result;
        }

        private byte[] xor(byte[] input) {
            byte[] result = new byte[input.length];
            for (int i = 0; i < input.length; i++) {
                // The key repeats every 32 bytes, so index 32 uses key byte 0.
                result[i] = (byte) (input[i] ^ obfuscationKey[i % obfuscationKey.length]);
            }
            return result;
        }
    }
}
