package com.welvitro.readyapi.vault.openbao;

import com.welvitro.readyapi.vault.ConfigField;
import com.welvitro.readyapi.vault.ProxyChangeSubscriber;
import com.welvitro.readyapi.vault.SessionTTL;
import com.welvitro.readyapi.vault.VaultAuthenticationException;
import com.welvitro.readyapi.vault.VaultException;
import com.welvitro.readyapi.vault.VaultMode;
import com.welvitro.readyapi.vault.VaultProvider;
import com.welvitro.readyapi.vault.VaultProviderAuthMethod;
import com.welvitro.readyapi.vault.VaultUtils;

import io.github.jopenlibs.vault.Vault;
import io.github.jopenlibs.vault.VaultConfig;
import io.github.jopenlibs.vault.json.Json;
import io.github.jopenlibs.vault.json.JsonObject;
import io.github.jopenlibs.vault.json.JsonValue;

import java.nio.charset.StandardCharsets;
import java.util.List;

/// Common machinery behind the openbao auth methods: holding the
/// authenticated {@link Vault} client and reading secrets by address and path.
///
/// Subclasses fill in the specific auth flow (token, AppRole, ...).
abstract class AbstractOpenBaoProvider implements VaultProvider, ProxyChangeSubscriber {

    /**
     * Provider ids carried in the descriptor. Only HASHICORP is checked by name; any other id is
     * labelled as OpenBao.
     */
    static final String HASHICORP = "hashicorp";
    static final String OPENBAO = "openbao";

    /// Provider labels as shown to the user.
    static final String HASHICORP_LABEL = "HashiCorp";
    private static final String ADDRESS_LABEL = "Vault Address";
    private static final String OPENBAO_LABEL = "OpenBao";

    private static final String MISSING_FIELD_MESSAGE =
            "Secret at path '%s' does not contain field '%s'";

    protected final String address;
    protected final String namespace;

    private final VaultMode mode;
    /**
     * Null until a subclass signs in. While it is null, getSecret refuses to read and
     * onProxyChanged skips the rebuild. Each sign-in or proxy change replaces the whole client.
     */
    protected Vault vault;

    /// Describes a headless, non-interactive openbao-family auth method
    /// to the registry.
    static VaultProviderAuthMethod describe(String providerType, String authMethod,
                                            String authMethodLabel, List<ConfigField> fields) {
        // Token, AppRole and similar flows run without a GUI and without user interaction.
        return describe(providerType, authMethod, authMethodLabel, fields,
                VaultMode.HEADLESS, false);
    }

    /// Full description, with the mode and interactivity given explicitly.
    static VaultProviderAuthMethod describe(String providerType, String authMethod,
                                            String authMethodLabel, List<ConfigField> fields,
                                            VaultMode mode, boolean interactive) {
        String providerLabel = HASHICORP.equals(providerType) ? HASHICORP_LABEL : OPENBAO_LABEL;
        return new VaultProviderAuthMethod(providerType, providerLabel,
                authMethod, authMethodLabel, ADDRESS_LABEL, mode, interactive, fields);
    }

    protected AbstractOpenBaoProvider(String address, String namespace) {
        this(address, namespace, VaultMode.HEADLESS);
    }

    protected AbstractOpenBaoProvider(String address, String namespace, VaultMode mode) {
        this.address = address;
        this.namespace = namespace;
        this.mode = mode;
    }

    @Override
    public final VaultMode getMode() {
        return mode;
    }

    @Override
    public final String getSecret(String path) throws VaultException {
        if (vault == null) {
            throw new VaultException("authenticate() must be called before getSecret()");
        }
        // The text after '#' names the field to read, and the part before it is the vault path.
        // For example, "kv/app#password" reads field "password" at "kv/app".
        VaultUtils.SplitPath splitPath = VaultUtils.split(path, VaultUtils.PATH_DELIMITER);
        String vaultPath = splitPath.name();
        // KV v1 stores fields directly under "data"; KV v2 nests the real
        // content under "data.data" (and adds "data.metadata"). When the
        // suffix is omitted, default to "value".
        String field = splitPath.suffix() != null ? splitPath.suffix() : "value";
        try {
            // The raw body is parsed here so that both the KV v1 layout (data) and the KV v2
            // layout (data.data) can be handled.
            byte[] body = vault.logical().read(vaultPath).getRestResponse().getBody();
            JsonObject root = Json.parse(new String(body, StandardCharsets.UTF_8)).asObject();
            JsonValue dataVal = root.get("data");
            if (dataVal == null || !dataVal.isObject()) {
                throw new VaultException(MISSING_FIELD_MESSAGE.formatted(vaultPath, field));
            }
            JsonObject dataObj = dataVal.asObject();
            JsonValue nestedData = dataObj.get("data");
            // A "data" object inside "data" selects the KV v2 layout. Otherwise the fields are
            // read directly from the outer "data".
            JsonObject secretObj = nestedData != null && nestedData.isObject()
                    ? nestedData.asObject()
                    : dataObj;
            JsonValue fieldVal = secretObj.get(field);
            if (fieldVal == null) {
                throw new VaultException(MISSING_FIELD_MESSAGE.formatted(vaultPath, field));
            }
            return fieldVal.asString();
        } catch (io.github.jopenlibs.vault.VaultException e) {
            // Only the library's exception is wrapped here. The missing-field errors above are
            // already this package's VaultException and pass through unchanged.
            throw new VaultException(
                    "Failed to read secret at path '%s': %s".formatted(vaultPath, e.getMessage()), e);
        }
    }

    @Override
    public SessionTTL onProxyChanged() throws VaultAuthenticationException {
        // After proxy settings change, rebuild the client from the cached
        // address + session token so the next request picks up the new proxy.
        String token = sessionToken();
        // There is nothing to rebuild before sign-in or without a token. EMPTY is returned on
        // every path, so a proxy change never reports a new session lifetime.
        if (vault == null || token == null) {
            return SessionTTL.EMPTY;
        }
        try {
            // This reuses the existing token without logging in again, so the lease is neither
            // renewed nor extended.
            vault = Vault.create(baseConfig().token(token).build());
        } catch (io.github.jopenlibs.vault.VaultException e) {
            throw new VaultAuthenticationException(
                    "Failed to rebuild Vault client for address '" + address + "': " + e.getMessage(), e);
        }
        return SessionTTL.EMPTY;
    }

    /// Returns the current token usable to build a fresh {@link Vault} client,
    /// or {@code null} if no session is available, which skips the
    /// proxy-change rebuild.
    protected abstract String sessionToken();

    /// Builds a fresh {@link VaultConfig} pre-wired with the cached
    /// address, namespace, and engine version. Subclasses call this
    /// from {@code authenticate()} and layer a token onto the result.
    ///
    /// Always pins {@code engine_version=1}.
    protected final VaultConfig baseConfig() throws io.github.jopenlibs.vault.VaultException {
        // The address is checked here rather than in the constructor. A provider without an
        // address can still be built, and it fails at its first sign-in or rebuild.
        if (address == null || address.isBlank()) {
            throw new io.github.jopenlibs.vault.VaultException("address is required");
        }
        VaultConfig config = new VaultConfig()
                .address(address)
                .engineVersion(1);
        // A blank namespace is not sent at all.
        if (namespace != null && !namespace.isBlank()) {
            config.nameSpace(namespace);
        }
        return config;
    }

}
