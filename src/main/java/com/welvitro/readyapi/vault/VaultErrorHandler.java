package com.welvitro.readyapi.vault;

/**
 * Callback interface for handling vault failures.
 *
 * <h3>Failure Categories</h3>
 * <table border="1">
 *   <tr><th>Method</th><th>When Called</th></tr>
 *   <tr><td>{@link #onNotConfigured}</td><td>Project has vault refs but vault not configured</td></tr>
 *   <tr><td>{@link #onAuthenticationFailure}</td><td>Authentication failed</td></tr>
 *   <tr><td>{@link #onSecretFetchFailure}</td><td>Secret fetch failed</td></tr>
 * </table>
 */
public interface VaultErrorHandler {

    /**
     * Called when a project requires vault secrets but vault is not configured.
     *
     * @param projectName  name of the project (for error message)
     * @param secretPath   name of a vault reference (for error message)
     */
    void onNotConfigured(String projectName, String secretPath);

    /**
     * Called when vault authentication fails.
     *
     * @param projectName  name of the project by which authentication is requested (for error message)
     * @param providerType type of vault provider
     * @param cause        exception from authentication
     */
    void onAuthenticationFailure(String projectName, String providerType, Exception cause);

    /**
     * Called when fetching a secret fails.
     *
     * @param projectName name of the project by which a vault reference is requested (for error message)
     * @param secretPath  vault reference path that failed
     * @param cause       exception from the fetch
     */
    void onSecretFetchFailure(String projectName, String secretPath, Exception cause);
}
