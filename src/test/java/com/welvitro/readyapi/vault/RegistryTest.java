/*
 * Checks the provider and auth-method registry that ServiceLoader discovers, and the guards
 * VaultProvider.createFrom applies before it builds a provider. The first test reduces the
 * discovered methods to "type:method" strings, filters them by mode and looks up single pairs. The
 * second test passes blank, null and unknown settings and expects fixed messages. It then points
 * user.home at a temporary directory that holds a token file, so that a hashicorp token provider
 * can be built.
 */
package com.welvitro.readyapi.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvitro.readyapi.vault.openbao.HashicorpTokenAuthenticator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistryTest {

    /**
     * Collecting into a set ignores order and would hide duplicates, so the size check on the raw
     * list next to it is what catches a pair registered twice.
     */
    private static Set<String> pairs(List<VaultProviderAuthMethod> methods) {
        return methods.stream().map(m -> m.providerType() + ":" + m.authMethod()).collect(Collectors.toSet());
    }

    @Test
    void discoversTheNinePairsAndFiltersByMode() {
        Set<String> all = Set.of("aws:default", "aws:profile", "aws:static-credentials",
                "openbao:token", "openbao:approle", "openbao:oidc",
                "hashicorp:token", "hashicorp:approle", "hashicorp:oidc");
        assertEquals(9, ServiceLoader.registeredAuthMethods().size());
        assertEquals(all, pairs(ServiceLoader.registeredAuthMethods()));
        assertEquals(all, pairs(ServiceLoader.authMethodsSelectableIn(VaultMode.GUI)));
        // GUI offers all nine pairs and HEADLESS offers seven: both oidc pairs drop out.
        Set<String> headless = pairs(ServiceLoader.authMethodsSelectableIn(VaultMode.HEADLESS));
        assertEquals(7, headless.size());
        assertFalse(headless.contains("openbao:oidc") || headless.contains("hashicorp:oidc"));

        assertEquals("HashiCorp", ServiceLoader.findAuthMethod("hashicorp", "approle").orElseThrow().providerLabel());
        // An unknown method gives an empty Optional, not an exception.
        assertTrue(ServiceLoader.findAuthMethod("hashicorp", "kerberos").isEmpty());
    }

    @Test
    void createFromRefusesBlankOrUnknownPairsAndLoadsAToken(@TempDir Path home) throws Exception {
        // A blank type " " is refused the same way as a missing one, so the check is on blankness,
        // not only on null.
        assertEquals("No vault provider type specified", assertThrows(VaultException.class,
                () -> VaultProvider.createFrom(new VaultSettings(" ", "token", "http://x", null))).getMessage());
        assertEquals("No vault authentication method specified", assertThrows(VaultException.class,
                () -> VaultProvider.createFrom(new VaultSettings("openbao", null, "http://x", null))).getMessage());
        assertEquals("Unsupported vault provider type 'openbao' with authentication method 'kerberos'",
                assertThrows(VaultException.class,
                        () -> VaultProvider.createFrom(new VaultSettings("openbao", "kerberos", "http://x", null))).getMessage());

        // The token method reads .vault-token under user.home, so the home property is redirected
        // here. Only the type of the created provider is asserted.
        Files.writeString(home.resolve(".vault-token"), "s.from-file\n");
        String previous = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            assertInstanceOf(HashicorpTokenAuthenticator.class,
                    VaultProvider.createFrom(new VaultSettings("hashicorp", "token", "http://127.0.0.1:1", null)));
        } finally {
            // Restoring in finally keeps later tests in the same JVM on the real home directory.
            System.setProperty("user.home", previous);
        }
    }
}
