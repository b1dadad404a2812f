package com.welvitro.readyapi.vault.openbao;

import com.welvitro.readyapi.vault.VaultProviderAuthMethod;

/// HashiCorp Vault flavour of {@link AppRoleAuthenticator}. The only
/// differences are the {@code hashicorp} provider id for the registry
/// and the provider label surfaced in the picker dropdown.
public class HashicorpAppRoleAuthenticator extends AppRoleAuthenticator {

    public HashicorpAppRoleAuthenticator(String address, String namespace,
                                         String roleId, String secretIdWrappingToken) {
        super(address, namespace, roleId, secretIdWrappingToken);
    }

    /**
     * Only the descriptor and the created type differ from the parent factory. Loading,
     * environment fallbacks and the field list are inherited.
     */
    public static final class Factory extends AppRoleAuthenticator.Factory {

        @Override
        public VaultProviderAuthMethod authMethod() {
            return describe(HASHICORP, AUTH_METHOD, "AppRole ", AUTHENTICATION_INPUT);
        }

        @Override
        protected AppRoleAuthenticator create(String address, String namespace, String roleId,
                                              String secretIdWrappingToken) {
            // load() in the parent factory calls this method, so it returns the hashicorp
            // subclass.
            return new HashicorpAppRoleAuthenticator(address, namespace, roleId, secretIdWrappingToken);
        }
    }
}
