/*
 * Covers rules that need no server. These are when VaultSettings counts as configured, how session
 * keys are built and shared, how OidcCallback.parse checks a pasted redirect, VaultUtils path
 * splitting and query parsing, which fields an auth method declares, and the single-slot login
 * handler registration. Inputs are built directly and exact messages are asserted, so any change
 * to the wording must be mirrored here.
 */
package com.welvitro.readyapi.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void settingsAreConfiguredOnlyWithTypeMethodAndAddress() {
        assertTrue(new VaultSettings("aws", "default", "eu-west-1", null).isConfigured());
        // A blank address " " counts as missing, just like a null method.
        assertFalse(new VaultSettings("aws", "default", " ", null).isConfigured());
        assertFalse(new VaultSettings("aws", null, "eu-west-1", null).isConfigured());
        assertFalse(VaultSettings.unconfigured().isConfigured());
    }

    @Test
    void sessionKeyIsSharedForInteractiveMethodsAndIgnoresFieldOrder() {
        // Two maps with the same entries in opposite insertion order show that the key does not
        // depend on field iteration order.
        Map<String, String> ab = new LinkedHashMap<>();
        ab.put("a", "1");
        ab.put("b", "2");
        Map<String, String> ba = new LinkedHashMap<>();
        ba.put("b", "2");
        ba.put("a", "1");
        VaultSettings approle = new VaultSettings("openbao", "approle", "http://vault:8200", "ns", ab);
        String key = approle.sessionKey("project-1");
        // A non-interactive key starts with project, type and method, and also changes with the
        // address, so each project keeps its own session.
        assertTrue(key.startsWith("project-1:openbao:approle:"));
        assertFalse(VaultSettings.isSharedSessionKey(key));
        assertEquals(key, new VaultSettings("openbao", "approle", "http://vault:8200", "ns", ba).sessionKey("project-1"));
        assertNotEquals(key, new VaultSettings("openbao", "approle", "http://other:8200", "ns", ab).sessionKey("project-1"));

        VaultSettings oidc = new VaultSettings("hashicorp", "oidc", "http://vault:8200", null);
        assertTrue(oidc.isInteractive());
        // The oidc key is the same for project-1 and project-2, so one interactive sign-in serves
        // both projects.
        assertTrue(VaultSettings.isSharedSessionKey(oidc.sessionKey("project-1")));
        assertEquals(oidc.sessionKey("project-1"), oidc.sessionKey("project-2"));
    }

    @Test
    void oidcCallbackParseChecksErrorThenStateThenCode() {
        String base = OidcCallback.REDIRECT_URI + "?";
        // The checks run in a fixed order. The error is reported even though the state also
        // mismatches, and a state mismatch is reported before a missing code.
        assertEquals("The identity provider rejected the sign-in: access_denied (user cancelled)",
                assertThrows(VaultAuthenticationException.class, () -> OidcCallback.parse(
                        base + "error=access_denied&error_description=user+cancelled&state=other", "s1")).getMessage());
        assertEquals("The callback belongs to a different sign-in. Sign in again.",
                assertThrows(VaultAuthenticationException.class,
                        () -> OidcCallback.parse(base + "code=c&state=other", "s1")).getMessage());
        assertEquals("The callback has no authorization code.",
                assertThrows(VaultAuthenticationException.class,
                        () -> OidcCallback.parse(base + "state=s1", "s1")).getMessage());
        // A URL other than REDIRECT_URI is refused even when its code and state are correct.
        assertThrows(VaultAuthenticationException.class, () -> OidcCallback.parse("https://example.test/?code=c&state=s1", "s1"));

        // Surrounding spaces, quotes and the newline of a paste are dropped, and the code is
        // percent-decoded: "c%2F1" becomes "c/1".
        var pasted = OidcCallback.parse("  \"" + base + "code=c%2F1&state=s1\"\n", "s1");
        assertEquals("c/1", pasted.code());
        assertEquals("s1", pasted.state());
        // state() only reads the parameter; it does not compare it with anything.
        assertEquals("s1", OidcCallback.state(base + "state=s1").orElseThrow());
    }

    @Test
    void splitAndQueryParameters() {
        // Only the first separator splits, so "a#b#c" gives ("a", "b#c"). With no separator the
        // rest is null, while a trailing separator gives an empty rest.
        assertEquals(new VaultUtils.SplitPath("a", "b#c"), VaultUtils.split("a#b#c", '#'));
        assertEquals(new VaultUtils.SplitPath("a", null), VaultUtils.split("a", '#'));
        assertEquals(new VaultUtils.SplitPath("a", ""), VaultUtils.split("a#", '#'));

        // For a repeated key the first value wins. Both %20 and + decode to spaces, a bare "flag"
        // maps to an empty value, and the fragment is ignored.
        Map<String, String> query = VaultUtils.queryParameters("x://h/p?k=first&k=second&v=a%20b+c&flag#frag=1");
        assertEquals(Map.of("k", "first", "v", "a b c", "flag", ""), query);
        assertTrue(VaultUtils.queryParameters("x://h/p").isEmpty());
    }

    @Test
    void editableFieldsAndEnvironmentVariables() {
        VaultProviderAuthMethod approle = ServiceLoader.findAuthMethod("openbao", "approle").orElseThrow();
        // Only roleId is typed in for approle, while both environment variables come back in
        // declared order.
        assertEquals(List.of("roleId"), approle.editableFields().stream().map(ConfigField::key).toList());
        assertEquals(List.of("VAULT_ROLE_ID", "VAULT_SECRET_ID_WRAPPING_TOKEN"),
                approle.environmentVariables().stream().map(ConfigField::envVar).toList());
        VaultProviderAuthMethod oidc = ServiceLoader.findAuthMethod("openbao", "oidc").orElseThrow();
        assertEquals(2, oidc.editableFields().size());
        assertTrue(oidc.environmentVariables().isEmpty());
    }

    @Test
    void loginHandlerRegistrationReplacesAndClears() {
        InteractiveLoginHandler first = request -> new InteractiveLoginResult.Token("t1");
        InteractiveLoginHandler second = request -> new InteractiveLoginResult.Token("t2");
        try {
            InteractiveLoginHandler.register(first);
            InteractiveLoginHandler.register(second);
            assertEquals(second, InteractiveLoginHandler.registered().orElseThrow());
        } finally {
            InteractiveLoginHandler.register(null);
        }
        assertTrue(InteractiveLoginHandler.registered().isEmpty());
    }
}
