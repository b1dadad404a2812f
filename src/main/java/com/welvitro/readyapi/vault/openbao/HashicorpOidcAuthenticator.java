package com.welvitro.readyapi.vault.openbao;

import com.welvitro.readyapi.vault.VaultMode;
import com.welvitro.readyapi.vault.VaultProviderAuthMethod;

/// HashiCorp Vault flavour of the OIDC sign-in: it reuses
/// {@link OidcAuthenticator} unchanged and only gets its own provider id
/// in the descriptor.
public class HashicorpOidcAuthenticator extends OidcAuthenticator {

    public HashicorpOidcAuthenticator(String address, String namespace, String mount, String role) {
        super(address, namespace, mount, role);
    }

    /**
     * Keeps the parent's GUI mode and interactive flag; only the provider id in the descriptor
     * changes.
     */
    public static final class Factory extends OidcAuthenticator.Factory {

        @Override
        public VaultProviderAuthMethod authMethod() {
            return describe(HASHICORP, AUTH_METHOD, AUTH_METHOD_LABEL, AUTHENTICATION_INPUT,
                    VaultMode.GUI, true);
        }

        @Override
        protected OidcAuthenticator create(String address, String namespace, String mount, String role) {
            // load() in the parent factory calls this method, so it returns the hashicorp
            // subclass.
            return new HashicorpOidcAuthenticator(address, namespace, mount, role);
        }
    }
}
