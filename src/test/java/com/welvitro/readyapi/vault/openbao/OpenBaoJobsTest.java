/*
 * Exercises the openbao and hashicorp token, AppRole and OIDC methods against a VaultStub server
 * seeded from stubs/vault-seed.json, and the session store running on a token provider. For the
 * whole class, user.home points at a temporary directory, so token providers read the .vault-token
 * file that the tests write there; the home is restored at the end. OIDC tests register
 * InteractiveLoginHandler callbacks, and clearHandler removes them after every test so no handler
 * leaks into the next.
 */
package com.welvitro.readyapi.vault.openbao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.readyapi.vault.InteractiveLoginHandler;
import com.welvitro.readyapi.vault.InteractiveLoginResult;
import com.welvitro.readyapi.vault.OidcCallback;
import com.welvitro.readyapi.vault.VaultAuthenticationException;
import com.welvitro.readyapi.vault.VaultException;
import com.welvitro.readyapi.vault.VaultProvider;
import com.welvitro.readyapi.vault.VaultSessionStore;
import com.welvitro.readyapi.vault.VaultSettings;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.VaultStub;

/** The token, AppRole and OIDC jobs against the Vault stand-in in stubs/. */
class OpenBaoJobsTest {

    @TempDir
    static Path home;
    private static String previousHome;
    private static VaultStub vault;

    @BeforeAll
    static void startStandIn() throws IOException {
        vault = VaultStub.start(0, Path.of("stubs/vault-seed.json"));
        previousHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void stopStandIn() {
        vault.close();
        System.setProperty("user.home", previousHome);
    }

    @AfterEach
    void clearHandler() {
        InteractiveLoginHandler.register(null);
    }

    /**
     * Overwrites the token file before createFrom, so the new provider picks up this token.
     */
    private static VaultProvider tokenProvider(String token, String namespace) throws IOException {
        Files.writeString(home.resolve(".vault-token"), token + "\n");
        return VaultProvider.createFrom(new VaultSettings("openbao", "token", vault.address(), namespace));
    }

    @Test
    void tokenSignsInReadsKvV1AndV2AndRenews() throws Exception {
        VaultProvider provider = tokenProvider("demo-token", null);
        // authenticate reports the token's remaining TTL, just under 3600 once time has passed,
        // while renew below reports the full 3600.
        long ttl = provider.authenticate().seconds();
        assertTrue(ttl > 3500 && ttl < 3600, "remaining TTL " + ttl);
        assertEquals("kv1-password", provider.getSecret("secret/app#password"));
        // kv v2 paths carry the data/ segment, and a path without "#field" still returns a value.
        assertEquals("kv2-password", provider.getSecret("kv/data/app#password"));
        assertEquals("kv1-default", provider.getSecret("secret/app"));
        assertEquals("Secret at path 'secret/app' does not contain field 'nope'",
                assertThrows(VaultException.class, () -> provider.getSecret("secret/app#nope")).getMessage());
        assertEquals(3600, provider.renew().seconds());

        // The namespace given in the settings makes the same token read team-a's secrets.
        VaultProvider namespaced = tokenProvider("demo-token", "team-a");
        namespaced.authenticate();
        assertEquals("team-a-value", namespaced.getSecret("secret/team"));

        VaultProvider rejected = tokenProvider("not-a-token", null);
        // The failure message starts with the address that refused the token.
        assertTrue(assertThrows(VaultAuthenticationException.class, rejected::authenticate).getMessage()
                .startsWith("Token authentication failed for address '" + vault.address() + "'"));
    }

    @Test
    void appRoleUnwrapsOnceAndLogsIn() {
        // VAULT_SECRET_ID_WRAPPING_TOKEN is set for the test JVM by the build (pom.xml).
        VaultProvider provider = VaultProvider.createFrom(new VaultSettings("hashicorp", "approle", vault.address(), null,
                Map.of("roleId", "demo-role-id")));
        // The first authenticate unwraps the wrapping token and logs in. A second authenticate
        // fails because the wrapping token has already been consumed.
        assertTrue(provider.authenticate().seconds() > 1100);
        assertEquals("approle-api-key", provider.getSecret("secret/approle-app#api_key"));
        assertTrue(assertThrows(VaultAuthenticationException.class, provider::authenticate).getMessage()
                .startsWith("Wrapping token expired or already consumed"));
    }

    private static VaultProvider oidcProvider(String address) {
        return VaultProvider.createFrom(new VaultSettings("openbao", "oidc", address, null, Map.of("role", "reader")));
    }

    @Test
    void oidcSignsInThroughTheLoginHandlerUntilTheMaximumTtl() {
        // The handler plays the browser. HttpClient does not follow redirects by default, so the
        // Location header of the sign-in page is the callback that gets parsed against the
        // request's state.
        InteractiveLoginHandler.register(request -> {
            try (HttpClient http = HttpClient.newHttpClient()) {
                HttpResponse<Void> page = http.send(HttpRequest.newBuilder(request.authUrl()).build(),
                        HttpResponse.BodyHandlers.discarding());
                return OidcCallback.parse(page.headers().firstValue("Location").orElseThrow(), request.state());
            } catch (IOException | InterruptedException e) {
                throw new VaultAuthenticationException("identity provider unreachable", e);
            }
        });
        VaultProvider provider = oidcProvider(vault.address());
        assertTrue(provider.authenticate().seconds() > 800);
        assertEquals("oidc-value", provider.getSecret("secret/oidc-app"));
        // Renewal is refused with a sign-in-again message once the OIDC session reaches its
        // maximum TTL.
        assertEquals("The OIDC session reached its maximum TTL; sign in again.",
                assertThrows(VaultAuthenticationException.class, provider::renew).getMessage());
    }

    @Test
    void oidcChecksAPastedTokenAndNeedsAHandler() {
        // A handler may return a token instead of a callback. The provider checks it with the
        // server, which accepts "demo-token" and rejects "forged".
        InteractiveLoginHandler.register(request -> new InteractiveLoginResult.Token("demo-token"));
        assertTrue(oidcProvider(vault.address()).authenticate().seconds() > 3500);
        InteractiveLoginHandler.register(request -> new InteractiveLoginResult.Token("forged"));
        assertTrue(assertThrows(VaultAuthenticationException.class, oidcProvider(vault.address())::authenticate)
                .getMessage().startsWith("The pasted token was rejected"));

        InteractiveLoginHandler.register(null);
        // Nothing listens on port 1, so reaching the network would fail with another message.
        assertTrue(assertThrows(VaultAuthenticationException.class, oidcProvider("http://127.0.0.1:1")::authenticate)
                .getMessage().startsWith("OIDC sign-in needs"));
    }

    @Test
    void sessionStoreResolvesAndSurvivesAProxyChange() throws Exception {
        Files.writeString(home.resolve(".vault-token"), "demo-token");
        VaultSettings settings = new VaultSettings("openbao", "token", vault.address(), null);
        String key = settings.sessionKey("project");
        VaultSessionStore store = VaultSessionStore.getInstance();
        // true means a live session now exists under key for this project.
        assertTrue(store.ensureSessionForLookup(key, "project", settings));
        // The cache key is the session key plus "/" plus the path, the same form VaultExample
        // uses.
        assertEquals("kv1-password", store.resolveSecret(key, key + "/secret/app#password", "secret/app#password"));
        // The proxy-change notification runs asynchronously, and the 300 ms sleep gives it time
        // before the next lookup resolves a new path through the same session.
        store.refreshSessions();
        Thread.sleep(300);
        assertEquals("kv2-default", store.resolveSecret(key, key + "/kv/data/app", "kv/data/app"));
        // The store is shared, so this session is removed to keep it from other tests.
        store.removeByPrefix(key);
    }
}
