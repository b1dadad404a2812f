package com.welvitro.readyapi.vault;

import java.util.List;
import java.util.Optional;

/**
 * Creates a fully-initialized {@link VaultProvider} from validated vault settings.
 *
 * <p>The {@link #DISCOVERED_LOADERS} list is computed once at class initialization time
 * via {@link java.util.ServiceLoader#load(Class)}. All methods delegate to this list.</p>
 */
public interface ServiceLoader {

    /**
     * Immutable list of discovered loaders, loaded once during class initialization.
     */
    List<ServiceLoader> DISCOVERED_LOADERS = java.util.ServiceLoader.load(ServiceLoader.class)
            .stream()
            .map(java.util.ServiceLoader.Provider::get)
            .toList();

    /**
     * Interface fields initialize in textual order, so this must follow DISCOVERED_LOADERS. It
     * calls authMethod() on every loader during initialization.
     */
    List<ServiceLoader> HEADLESS_VAULT_LOADERS = DISCOVERED_LOADERS.stream().filter(serviceLoader -> serviceLoader.authMethod().mode() == VaultMode.HEADLESS).toList();

    /**
     * This keeps discovery order, so findAuthMethod and findLoader settle on the same first match.
     */
    List<VaultProviderAuthMethod> REGISTERED_AUTH_METHODS = DISCOVERED_LOADERS.stream().map(ServiceLoader::authMethod).toList();

    /**
     * Describes the auth method this loader creates the provider for.
     */
    VaultProviderAuthMethod authMethod();

    /**
     * Creates a fully-initialized {@link VaultProvider} from validated vault settings.
     */
    VaultProvider load(VaultSettingsSeam settings);

    static List<VaultProviderAuthMethod> registeredAuthMethods() {
        return REGISTERED_AUTH_METHODS;
    }

    static List<VaultProviderAuthMethod> authMethodsSelectableIn(VaultMode section) {
        if (section == VaultMode.HEADLESS) {
            // HEADLESS gets only headless loaders. GUI or any other value gets every registered
            // method, headless ones included.
            return HEADLESS_VAULT_LOADERS.stream().map(ServiceLoader::authMethod).toList();
        }
        return registeredAuthMethods();
    }

    static Optional<VaultProviderAuthMethod> findAuthMethod(String providerType, String authMethod) {
        // When several loaders match the same pair, the first discovered one wins.
        return REGISTERED_AUTH_METHODS.stream()
                .filter(providerAuthMethod -> providerAuthMethod.matches(providerType, authMethod))
                .findFirst();
    }

    static Optional<ServiceLoader> findLoader(String providerType, String authMethod) {
        return DISCOVERED_LOADERS.stream()
                .filter(loader -> loader.authMethod().matches(providerType, authMethod))
                .findFirst();
    }
}
