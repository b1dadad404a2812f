package com.welvitro.readyapi.vault;

import java.util.List;

/**
 * Describes a supported vault provider and authentication method pair.
 *
 * <p>
 * These descriptors expose provider- and auth-method-specific options such as UI
 * labels and provider-specific configuration fields.
 * </p>
 */
public record VaultProviderAuthMethod(
        String providerType,
        String providerLabel,
        String authMethod,
        String authMethodLabel,
        String addressLabel,
        VaultMode mode,
        boolean interactive,
        List<ConfigField> fields) {

    public VaultProviderAuthMethod{
        // The immutable copy stops later changes to the caller's list from reaching the record. A
        // null list or null element throws NullPointerException.
        fields=List.copyOf(fields);
    }

    public boolean matches(String providerType, String authMethod) {
        // Both values must match exactly, case included. Null arguments simply do not match.
        return this.providerType.equals(providerType) && this.authMethod.equals(authMethod);
    }

    /**
     * Fields the user can type a value for.
     */
    public List<ConfigField> editableFields() {
        // This keeps the declared field order.
        return fields.stream().filter(ConfigField::isEditable).toList();
    }

    /**
     * Fields that can take their value from an environment variable.
     */
    public List<ConfigField> environmentVariables() {
        return fields.stream()
                .filter(ConfigField::readsEnvironment)
                .toList();
    }
}
