/*
 * Implements each vault failure callback by writing one WARN line through a shared class-level
 * SLF4J logger and then returning normally.
 */
package com.welvitro.readyapi.vault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link VaultErrorHandler} that logs vault failures at WARN level.
 *
 * <p>It logs all vault errors without throwing exceptions.</p>
 */
public class LoggingVaultErrorHandler implements VaultErrorHandler {

    private static final Logger log = LoggerFactory.getLogger(LoggingVaultErrorHandler.class);

    @Override
    public void onNotConfigured(String projectName, String secretPath) {
        // Placeholders are filled in order, so secretPath is passed before projectName to match
        // the wording of the message.
        log.warn("Secret '{}' referenced in project '{}' but vault is not configured",
                secretPath, projectName);
    }

    @Override
    public void onAuthenticationFailure(String projectName, String providerType, Exception cause) {
        // Only the cause's message is logged, not its stack trace; a null message prints as null.
        log.warn("Authentication failed for project '{}' using provider '{}': {}",
                projectName, providerType, cause.getMessage());
    }

    @Override
    public void onSecretFetchFailure(String projectName, String secretPath, Exception cause) {
        log.warn("Failed to fetch secret '{}' in project '{}': {}",
                secretPath, projectName, cause.getMessage());
    }
}
