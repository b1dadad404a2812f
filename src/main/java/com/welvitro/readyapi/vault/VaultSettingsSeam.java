package com.welvitro.readyapi.vault;

import java.util.Map;

/**
 * The cross-provider slice of a provider's settings: the address and namespace, plus any other named fields in {@link #fields()}.
 */
public interface VaultSettingsSeam {

    String address();

    String namespace();

    /** Named provider-specific field values; empty for a provider with no extra fields. */
    default Map<String, String> fields() {
        return Map.of();
    }

    /** The value of the named field, or {@code null} when this provider has no such field. */
    default String field(String key) {
        // With the default empty map, every name yields null, and a null name throws
        // NullPointerException.
        return fields().get(key);
    }
}
