package com.welvitro.readyapi.vault;

/**
 * ServiceProvider for creating custom {@link VaultErrorHandler} instances.
 *
 * <p>Implement this interface to provide a custom vault error handler via Java's
 * ServiceProvider mechanism. The {@link #createVaultErrorHandler()} method should return a handler
 * that implements your desired vault error handling logic.</p>
 *
 * <p>To register your factory, create a file:</p>
 * <pre>
 * META-INF/services/com.welvitro.readyapi.vault.VaultErrorHandlerProvider
 * </pre>
 * <p>with your factory class name as content.</p>
 *
 * @see VaultErrorHandler for the handler interface
 */
public interface VaultErrorHandlerProvider {
    /**
     * Providers listed in the services file are instantiated by java.util.ServiceLoader, so each
     * needs a public no-argument constructor.
     */
    VaultErrorHandler createVaultErrorHandler();
}
