package com.welvitro.readyapi.vault;

/**
 * Implemented by providers whose sessions depend on the proxy settings, so that changing the
 * proxy can take effect on existing sessions.
 */
public interface ProxyChangeSubscriber {

    /**
     * Re-applies the proxy settings on existing sessions.
     *
     * @return the new sessions' time-to-live, or {@link SessionTTL#EMPTY} when there is none
     */
    SessionTTL onProxyChanged() throws VaultAuthenticationException;
}
