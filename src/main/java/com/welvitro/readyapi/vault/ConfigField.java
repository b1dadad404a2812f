package com.welvitro.readyapi.vault;

/**
 * One configuration input a vault provider needs, together with where its value
 * comes from.
 *
 * A vault provider declares its fields alongside its auth methods
 * ({@link VaultProviderAuthMethod#fields()}).
 *
 * @param source how the value is sourced - read from an environment variable, typed in manually,
 *               or typed in manually with the environment variable as a fallback
 * @param envVar the environment variable that reads the field; equals the key unless named
 *               explicitly
 * @param hint   optional hint text for the field, or {@code null}
 */
public record ConfigField(String key, String label, FieldSource source, String envVar, String hint) {

    /** Key of the vault address field. */
    public static final String ADDRESS = "address";

    /** How a field's value is obtained. */
    public enum FieldSource {
        /** Taken from the environment variable named by {@link ConfigField#envVar()}. */
        ENV_VAR,
        /** Typed in by the user. */
        MANUAL_INPUT,
        /** Typed in by the user, or taken from the environment variable named by {@link ConfigField#envVar()}. */
        MANUAL_ENV_FALLBACK
    }

    /** Field whose environment variable is named like the key. */
    public ConfigField(String key, String label, FieldSource source) {
        // The environment variable defaults to the key, so a field keyed "address" reads the
        // variable named "address". The hint is left null.
        this(key, label, source, key, null);
    }

    /** Field whose environment variable is named explicitly, rather than by the key. */
    public ConfigField(String key, String label, FieldSource source, String envVar) {
        // The hint is left null; use the canonical constructor to supply one.
        this(key, label, source, envVar, null);
    }

    /** Whether the user can type a value for this field interactively. */
    public boolean isEditable() {
        // MANUAL_ENV_FALLBACK counts as both editable and environment-reading. ENV_VAR alone is
        // not editable, and a null source is neither.
        return source == FieldSource.MANUAL_INPUT || source == FieldSource.MANUAL_ENV_FALLBACK;
    }

    /** Whether the field can take its value from an environment variable. */
    public boolean readsEnvironment() {
        // Taken together with isEditable, each non-null source lands in at least one of the two
        // groups.
        return source == FieldSource.ENV_VAR || source == FieldSource.MANUAL_ENV_FALLBACK;
    }
}
