package com.welvitro.readyapi.vault;

/**
 * Classifies each vault provider auth method by the context in which it can be selected or used.
 */
public enum VaultMode {
    /**
     * Auth method may be used in headless/CLI authentication contexts.
     */
    HEADLESS,

    /**
     * Auth method may only be selected and configured in GUI (desktop) authentication contexts.
     */
    GUI
}
