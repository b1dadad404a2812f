package com.welvitro.readyapi.vault.openbao;

import com.welvitro.readyapi.vault.VaultProviderAuthMethod;

/// HashiCorp Vault flavour of {@link TokenAuthenticator}. Reuses the
/// vault-family base logic unchanged; only the {@code hashicorp}
/// provider id for the registry and the provider label surfaced
/// in the picker dropdown differ.
public class HashicorpTokenAuthenticator extends TokenAuthenticator {

    public HashicorpTokenAuthenticator(String address, String namespace, String token) {
        super(address, namespace, token);
    }

    /**
     * Only the descriptor and the created type differ from the parent factory; load() is
     * inherited.
     */
    public static final class Factory extends TokenAuthenticator.Factory {

        @Override
        public VaultProviderAuthMethod authMethod() {
            return describe(HASHICORP, AUTH_METHOD, "Token ", AUTHENTICATION_INPUT);
        }

        @Override
        protected TokenAuthenticator create(String address, String namespace, String token) {
            return new HashicorpTokenAuthenticator(address, namespace, token);
        }
    }
}
