package com.welvitro.readyapi.vault.openbao;

import com.welvitro.readyapi.vault.ConfigField;
import com.welvitro.readyapi.vault.ServiceLoader;
import com.welvitro.readyapi.vault.SessionTTL;
import com.welvitro.readyapi.vault.VaultAuthenticationException;
import com.welvitro.readyapi.vault.VaultProvider;
import com.welvitro.readyapi.vault.VaultProviderAuthMethod;
import com.welvitro.readyapi.vault.VaultSettingsSeam;

import io.github.jopenlibs.vault.Vault;
import io.github.jopenlibs.vault.VaultException;
import io.github.jopenlibs.vault.response.AuthResponse;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/// AppRole authentication for an OpenBao vault. The role id identifies
/// the calling machine identity; the secret id arrives as a response-
/// wrapping token and must be unwrapped before it can be used.
///
/// `roleId` comes from the vault settings, falling back to the
/// `VAULT_ROLE_ID` environment variable. The wrapping token is read from
/// the `VAULT_SECRET_ID_WRAPPING_TOKEN` environment variable.
public class AppRoleAuthenticator extends AbstractOpenBaoProvider {

    /// Short id used as the wire value for this auth method in the
    /// {@link VaultProviderAuthMethod} descriptor.
    static final String AUTH_METHOD = "approle";

    private static final String ROLE_ID = "roleId";
    private static final String VAULT_ROLE_ID = "VAULT_ROLE_ID";
    private static final String SECRET_ID_WRAPPING_TOKEN = "VAULT_SECRET_ID_WRAPPING_TOKEN";
    private static final String SECRET_ID_FIELD = "secret_id";

    /**
     * The role id can be typed in or taken from VAULT_ROLE_ID. The wrapping token only ever comes
     * from the environment.
     */
    static final List<ConfigField> AUTHENTICATION_INPUT = List.of(
            new ConfigField(ROLE_ID, "Role ID",
                    ConfigField.FieldSource.MANUAL_ENV_FALLBACK, VAULT_ROLE_ID),
            new ConfigField(SECRET_ID_WRAPPING_TOKEN, "Secret ID Wrapping Token",
                    ConfigField.FieldSource.ENV_VAR));

    /**
     * Null until authenticate() succeeds. sessionToken() returns this value so the client can be
     * rebuilt after a proxy change.
     */
    String sessionToken;
    private final String roleId;
    private final String secretIdWrappingToken;

    public AppRoleAuthenticator(String address, String namespace, String roleId, String secretIdWrappingToken) {
        super(address, namespace);
        // Both values are checked before any network call. A missing environment variable
        // therefore surfaces as IllegalArgumentException when the factory loads the provider.
        if (StringUtils.isBlank(roleId)) {
            throw new IllegalArgumentException("roleId is required");
        }
        if (StringUtils.isBlank(secretIdWrappingToken)) {
            throw new IllegalArgumentException("secretIdWrappingToken is required");
        }
        this.roleId = roleId;
        this.secretIdWrappingToken = secretIdWrappingToken;
    }

    /// The OpenBao-flavoured entry point. Provider id is {@code openbao},
    /// auth method is {@code approle}. The {@code hashicorp} flavour
    /// subclasses this factory (see {@link HashicorpAppRoleAuthenticator.Factory}).
    public static class Factory implements ServiceLoader {

        @Override
        public VaultProviderAuthMethod authMethod() {
            return describe(OPENBAO, AUTH_METHOD, "AppRole ", AUTHENTICATION_INPUT);
        }

        @Override
        public VaultProvider load(VaultSettingsSeam config) {
            // Stored role id first, VAULT_ROLE_ID as the fallback.
            return create(config.address(), config.namespace(),
                    StringUtils.defaultIfBlank(config.field(ROLE_ID), System.getenv(VAULT_ROLE_ID)),
                    System.getenv(SECRET_ID_WRAPPING_TOKEN));
        }

        /// Overridden by the {@code hashicorp} subclass factory to produce a
        /// {@link HashicorpAppRoleAuthenticator}.
        protected AppRoleAuthenticator create(String address, String namespace, String roleId,
                                              String secretIdWrappingToken) {
            return new AppRoleAuthenticator(address, namespace, roleId, secretIdWrappingToken);
        }
    }

    @Override
    public SessionTTL authenticate() throws VaultAuthenticationException {
        try {
            // Unwrap on a throwaway client rather than the future
            // session client.
            String secretId = resolveSecretId();
            // The login request carries no token; the role id and secret id are the credentials.
            AuthResponse response = Vault.create(baseConfig().build())
                    .auth()
                    .loginByAppRole(roleId, secretId);
            sessionToken = response.getAuthClientToken();
            // The session client is built only after login succeeds, and it carries the new token.
            vault = Vault.create(baseConfig().token(sessionToken).build());
            // The login's lease duration becomes the session TTL.
            return new SessionTTL(response.getAuthLeaseDuration());
        } catch (VaultException e) {
            throw new VaultAuthenticationException("AppRole authentication failed: " + e.getMessage(), e);
        }
    }

    @Override
    public List<ConfigField> needs() {
        return AUTHENTICATION_INPUT;
    }

    private String resolveSecretId() throws VaultAuthenticationException {
        try {
            // The wrapping token acts as the client token for the unwrap call.
            return Vault.create(baseConfig().token(secretIdWrappingToken).build())
                    .sys()
                    .wrapping()
                    .unwrap()
                    .getData()
                    .get(SECRET_ID_FIELD)
                    .asString();
        } catch (VaultException e) {
            throw new VaultAuthenticationException(
                    "Wrapping token expired or already consumed: " + e.getMessage(), e);
        }
    }

    @Override
    protected String sessionToken() {
        return sessionToken;
    }

}
