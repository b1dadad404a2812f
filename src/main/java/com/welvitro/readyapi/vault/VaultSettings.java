package com.welvitro.readyapi.vault;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public record VaultSettings(
        String providerType, String authMethod, String address, String namespace,
        Map<String, String> fields
) implements VaultSettingsSeam {

    private static final String VALUE_SEPARATOR = "\u0000";
    private static final String SHARED_SESSION_OWNER = "shared";

    public VaultSettings {
        fields = (fields == null) ? Map.of() : Map.copyOf(fields);
    }

    public VaultSettings(String providerType, String authMethod, String address, String namespace) {
        this(providerType, authMethod, address, namespace, Map.of());
    }

    public boolean isConfigured() {
        if (StringUtils.isNotBlank(providerType) &&
            StringUtils.isNotBlank(authMethod) &&
            StringUtils.isNotBlank(address)) {
            return true;
        }
        return false;
    }

    /**
     * Whether the selected auth method is interactive. Decides the session-key owner — see {@link #sessionKey(String)}.
     * An unknown type resolves to non-interactive.
     */
    public boolean isInteractive() {
        return ServiceLoader.findAuthMethod(providerType, authMethod)
                            .map(VaultProviderAuthMethod::interactive)
                            .orElse(false);
    }

    public String sessionKey(String projectId) {
        String values = String.join(VALUE_SEPARATOR,
                String.valueOf(address),
                String.valueOf(namespace),
                new TreeMap<>(fields).toString());
        String owner = isInteractive() ? SHARED_SESSION_OWNER : projectId;
        return owner + ":" + providerType + ":" + authMethod + ":" +
               UUID.nameUUIDFromBytes(values.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Whether the key denotes a session shared by every project with the same configuration (interactive auth methods) rather than one bound to a single project.
     */
    public static boolean isSharedSessionKey(String sessionKey) {
        return sessionKey.startsWith(SHARED_SESSION_OWNER + ":");
    }

    public static VaultSettings unconfigured() {
        return new VaultSettings(null, null, null, null);
    }
}
